/*
 * Implements IPlayerCodecHelper almost entirely through native methods in a library loaded once,
 * when the class is initialized. The Java side keeps only the listener: the on* callbacks pass
 * events to the listener set by setOnStreamPropertiesChange, and close removes it. The public
 * enqueueBuffer adapts the interface's eight-argument form to a private seven-argument native
 * method.
 */
package com.akamai.media;

import android.view.Surface;

import com.akamai.media.hls.PlayingSegmentInfo;

class NativeMediaPlayerHelper implements IPlayerCodecHelper {
	/**
	 * Becomes true only if System.loadLibrary succeeded during class initialization. While it is
	 * false, calling any native method here throws UnsatisfiedLinkError.
	 */
	public static boolean IS_LOADED = false;

	static {
		try {
			System.loadLibrary("androidsdk-native");
			IS_LOADED = true;
		} catch (UnsatisfiedLinkError exc) {
			// The load failure is printed and swallowed, so the class still initializes and
			// IS_LOADED records the outcome.
			exc.printStackTrace();
		}
	}

	@Override
	public native void initEventCallbacks();

	@Override
	public native void setSurface(Surface surface);

	@Override
	public native boolean initNativeEngine();

	@Override
	public native boolean createStreamingMediaPlayer();

	@Override
	public native void setPlayingPauseState(boolean isPlaying);
	
	@Override
	public native void shutdownNativeMediaEngine();

	@Override
	public native void releasePlayer();

	/**
	 * This private native form is reached only through the public eight-argument override further
	 * down.
	 */
	private native boolean enqueueBuffer(String filename, byte[] buffer,
			boolean isHeaderBuffer, boolean isFormatChange, int segmentQualityIndex,
			boolean isLastSegment, int segDownNum);

	@Override
	public native long getTimePosition();

	@Override
	public native int getBufferInQueue();

	@Override
	public native void clearBuffer();
	
	@Override
	public native int getBitrateOfLastSegmentPushed();
	
	@Override
	public native boolean isRebuffering();
	
	@Override
	public native int getCurrentPosition(PlayingSegmentInfo plsi);
	
	@Override
	public native boolean isAudioOnly();
	
	@Override
	public native boolean isSurfaceAvailable();
	
	/**
	 * Set by setOnStreamPropertiesChange and nulled by close. Once it is null, the callbacks below
	 * do nothing.
	 */
	private IStreamPropertiesChange mEventsListener;	
	
	@Override
	public boolean isResettingTimestamps() {
		// Returns false, unlike MediaCodecHelper, which returns true.
		return false;
	}
	
	@Override
	public void setOnStreamPropertiesChange(IStreamPropertiesChange listener) {
		mEventsListener = listener;		
	}

	// The native engine takes no segment offset
	@Override
	public boolean enqueueBuffer(String filename, byte[] buffer, boolean isHeaderBuffer, boolean isFormatChange, int segmentQualityIndex, boolean isLastSegment, int segDownNum, int offset) {
		// The seventh argument, which MediaCodecHelper names contentIndex, arrives here as
		// segDownNum.
		return enqueueBuffer(filename, buffer, isHeaderBuffer, isFormatChange, segmentQualityIndex, isLastSegment, segDownNum);
	}

	@Override
	public int onVideoPropertiesChange(int nMaxWidth, int nMaxHeight, int nFrameRate, int nMaxBitrate) {
		if(mEventsListener != null) 
		{
			mEventsListener.onVideoPropertiesChange(nMaxWidth, nMaxHeight, nFrameRate, nMaxBitrate);			
		}
		return 0;
	}

	@Override
	public int onAudioPropertiesChange(int nChannels, int nSampleRate, int nBitsPerSample) {
		if(mEventsListener != null) 
		{
			// The third value is named bits per sample here but bitrate in MediaCodecHelper. It is
			// passed through unchanged.
			mEventsListener.onAudioPropertiesChange(nChannels, nSampleRate, nBitsPerSample);
		}
		return 0;
	}

	@Override
	public int onStartBuffering() {
		if(mEventsListener != null) {
				mEventsListener.onStartBuffering();
		}
		return 0;
	}

	@Override
	public int onEndBuffering() {
		if(mEventsListener != null) {
			mEventsListener.onEndBuffering();
	    }
		return 0;
	}

	@Override
	public int onPlaybackFinished() {
		if(mEventsListener != null) {
			mEventsListener.onPlaybackFinished();
		}
		return 0;
	}

	@Override
	public void close() {
		// Only drops the listener; native player state is not touched here.
		mEventsListener = null;
		
	}
}
