/*
 * Implements IPlayerCodecHelper on the Java side by handing playback to a MediaEngine. The engine
 * is built on demand from the stored surface and is given this helper. setSurface must come before
 * createStreamingMediaPlayer, because the engine takes the surface only when it is constructed.
 * enqueueBuffer wraps each segment in a MediaBuffer for the engine. The on* callbacks pass events
 * to the registered IStreamPropertiesChange listener. Most queries return a fixed default while no
 * engine exists. onError and releasePlayer both discard the engine, so the next
 * createStreamingMediaPlayer builds a fresh one.
 */
package com.akamai.media;

import android.util.Log;
import android.view.Surface;

import com.akamai.media.decoder.MediaBuffer;
import com.akamai.media.decoder.MediaEngine;
import com.akamai.media.hls.PlayingSegmentInfo;

public class MediaCodecHelper implements IPlayerCodecHelper {
	
	private final String TAG = "MediaCodecHelper";
	
	/**
	 * Set by setOnStreamPropertiesChange and cleared by close. Every callback checks it for null,
	 * so events that arrive after close are dropped.
	 */
	private IStreamPropertiesChange mEventsListener;
	/**
	 * Null until createStreamingMediaPlayer runs, and null again after releasePlayer or onError.
	 */
	private MediaEngine _mediaEngine;
	private Surface _surface;
	/**
	 * Holds nMaxBitrate from the most recent onVideoPropertiesChange. It is 0 until the first such
	 * call, and releasePlayer does not reset it.
	 */
	private int _lastBitrate = 0;
	
	@Override
	public void initEventCallbacks() {
		Log.d(TAG,"initEventCallbacks");
	}

	@Override
	public boolean isResettingTimestamps() {
		// Always returns true, unlike NativeMediaPlayerHelper, which returns false.
		return true;
	}

	@Override
	public boolean initNativeEngine() {
		Log.d(TAG,"initNativeEngine");
		return true;
	}
	
	@Override
	public void setOnStreamPropertiesChange(IStreamPropertiesChange listener) {
		Log.d(TAG,"setOnStreamPropertiesChange");
		mEventsListener = listener;
	}

	@Override
	public void setSurface(Surface surface) {
		Log.d(TAG,"setSurface");
		_surface = surface;
	}

	@Override
	public boolean createStreamingMediaPlayer() {
		Log.d(TAG,"createStreamingMediaPlayer");
		// Only one engine exists at a time: a repeat call while one is running just returns true.
		// A surface set after this point never reaches the running engine.
		if(_mediaEngine == null)
		{
			_mediaEngine = new MediaEngine(this, _surface);
			_mediaEngine.start();
		}
		return true;
	}
	
	@Override
	public int getBufferInQueue()
	{
		if(_mediaEngine != null)
		{
			return _mediaEngine.getBufferCount();
		}
		return Integer.MAX_VALUE;
	}
	
	@Override
	public void setPlayingPauseState(boolean isPlaying)
	{
		Log.d(TAG,"setPlayingPauseState: " + isPlaying);
		if(_mediaEngine != null)
		{
			_mediaEngine.setMediaState(isPlaying? MediaEngine.MEDIA_STATE_PLAYING : MediaEngine.MEDIA_STATE_PAUSED);
		}
	}

	
	@Override
	public boolean enqueueBuffer(String path, byte[] buffer, boolean isHeader,
			boolean formatChanged, int segmentQuality, boolean lastSegment,
			int contentIndex, int offset) 
	{
		
		Log.d(TAG,"enqueueBuffer: " + path);
		if(_mediaEngine != null)
		{
			// Every buffer is tagged audio-video. The MediaBuffer constructor takes lastSegment
			// before contentIndex, and segmentQuality after it. If no engine exists, nothing is
			// queued, yet the method still returns true.
			_mediaEngine.enqueueBuffer(new MediaBuffer(buffer, path, isHeader, formatChanged, lastSegment, MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO, contentIndex, segmentQuality, offset));
		}
		
		return true;
	}
	
	@Override
	public long getTimePosition() 
	{
		if(_mediaEngine != null)
		{
			return _mediaEngine.masterSampleTime;
		}
		return 0;
	}

	@Override
	public void clearBuffer()
	{
		Log.d(TAG,"clearBuffer");
		if(_mediaEngine != null)
		{
			// The engine is paused first and then its buffers are emptied. Nothing here resumes
			// playback, so the caller must call setPlayingPauseState(true) again.
			_mediaEngine.setMediaState(MediaEngine.MEDIA_STATE_PAUSED);
			_mediaEngine.clearBuffers();
		}
	}

	@Override
	public int getBitrateOfLastSegmentPushed()
	{
		return _lastBitrate;
	}

	@Override
	public boolean isRebuffering() {
		Log.d(TAG,"isRebuffering");
		if(_mediaEngine != null && _mediaEngine.isRebuffering())
		{
			return true;
		}
		return false;
	}

	@Override
	public int getCurrentPosition(PlayingSegmentInfo info) 
	{
		if(_mediaEngine != null)
		{
			// Without an engine, info.path keeps whatever value the caller left in it, and the
			// return value depends on that value. The result is 0 when a path is set and -1 when
			// it is null.
			info.path = _mediaEngine.getCurrentSegmentURL();
		}
		info.offset = 0;
		
		return info.path != null ? 0 : -1;
	}

	@Override
	public boolean isAudioOnly() {
		Log.d(TAG,"isAudioOnly");
		// Audio-only is judged only by whether a surface was supplied, not by the stream itself.
		if(_surface == null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isSurfaceAvailable() {
		Log.d(TAG,"isSurfaceAvailable");
		if(_surface != null)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void releasePlayer() {
		Log.d(TAG,"releasePlayer");
		if(_mediaEngine != null)
		{
			// Clearing the reference after terminate lets a later createStreamingMediaPlayer build
			// a new engine.
			_mediaEngine.terminate();
			_mediaEngine = null;
		}
	}

	@Override
	public void shutdownNativeMediaEngine() {
		Log.d(TAG,"shutdownNativeMediaEngine");
	}

	@Override
	public void close() {
		Log.d(TAG,"close");
		// Only detaches the listener. The engine keeps running until releasePlayer is called.
		mEventsListener = null;
	}
	
	@Override 
	public int onVideoPropertiesChange(int nMaxWidth, int nMaxHeight, int nFrameRate, int nMaxBitrate)
	{
		Log.d(TAG,"onVideoPropertiesChange");
		if(mEventsListener != null) 
		{
			mEventsListener.onVideoPropertiesChange(nMaxWidth, nMaxHeight, nFrameRate, nMaxBitrate);			
		}
		
		// The bitrate is stored after the listener is told, and it is stored whether or not a
		// listener exists. getBitrateOfLastSegmentPushed returns this value.
		_lastBitrate = nMaxBitrate;
		
		return 0;
	}

	@Override
	public int onAudioPropertiesChange(int nChannels, int nSampleRate, int nBitrate)
	{
		Log.d(TAG,"onAudioPropertiesChange");
		if(mEventsListener != null) 
		{
			mEventsListener.onAudioPropertiesChange(nChannels, nSampleRate, nBitrate);
		}
		return 0;
	}

	@Override
	public int onStartBuffering()
	{
		Log.d(TAG,"onStartBuffering");
		if(mEventsListener != null) {
			mEventsListener.onStartBuffering();
		}
		return 0;
	}

	@Override
	public int onEndBuffering()
	{
		Log.d(TAG,"onEndBuffering");
		if(mEventsListener != null) {
			mEventsListener.onEndBuffering();
		}
		return 0;
	}

	@Override
	public int onPlaybackFinished()
	{
		Log.d(TAG,"onPlaybackFinished");
		if(mEventsListener != null) {
			mEventsListener.onPlaybackFinished();
		}
		return 0;
	}

	public int onError()
	{
		Log.d(TAG,"onError");
		if(mEventsListener != null) {
			mEventsListener.onError();
		}
		
		// After the listener hears of the error, the engine is paused, emptied and terminated.
		// Until createStreamingMediaPlayer is called again, getTimePosition returns 0 and
		// getBufferInQueue returns Integer.MAX_VALUE.
		this.clearBuffer();
		this.releasePlayer();
		return 0;
	}
}
