package com.akamai.stubs;

import android.view.Surface;

import java.util.ArrayDeque;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library androidsdk-native (the natives of com.akamai.media.NativeMediaPlayerHelper),
 * applied as a Robolectric shadow. It keeps the buffers it is given in a queue, the surface, the pause state
 * and the quality of the last buffer, and answers from them; nothing is decoded.
 */
@Implements(className = "com.akamai.media.NativeMediaPlayerHelper")
public class ShadowNativeMediaPlayerHelper {

	private final ArrayDeque<String> mBuffers = new ArrayDeque<String>();
	private Surface mSurface;
	private boolean mPaused;
	private boolean mLastSegmentQueued;
	private int mLastQuality;

	@Implementation
	protected void setSurface(Surface surface) {
		mSurface = surface;
	}

	@Implementation
	protected boolean initNativeEngine() {
		return true;
	}

	@Implementation
	protected boolean createStreamingMediaPlayer() {
		return true;
	}

	@Implementation
	protected void setPlayingPauseState(boolean isPlaying) {
		mPaused = !isPlaying;
	}

	@Implementation
	protected synchronized void releasePlayer() {
		mBuffers.clear();
		mSurface = null;
	}

	@Implementation
	protected synchronized boolean enqueueBuffer(String filename, byte[] buffer, boolean isHeaderBuffer,
			boolean isFormatChange, int segmentQualityIndex, boolean isLastSegment, int segDownNum) {
		if (buffer == null) {
			return false;
		}
		mBuffers.add(filename);
		mLastQuality = segmentQualityIndex;
		mLastSegmentQueued = isLastSegment;
		return true;
	}

	@Implementation
	protected synchronized int getBufferInQueue() {
		return mBuffers.size();
	}

	@Implementation
	protected synchronized void clearBuffer() {
		mBuffers.clear();
		mLastSegmentQueued = false;
	}

	@Implementation
	protected synchronized int getBitrateOfLastSegmentPushed() {
		return mLastQuality;
	}

	@Implementation
	protected synchronized boolean isRebuffering() {
		return !mPaused && !mLastSegmentQueued && mBuffers.isEmpty();
	}

	@Implementation
	protected synchronized int getCurrentPosition(@ClassName("com.akamai.media.hls.PlayingSegmentInfo") Object plsi) {
		if (mBuffers.isEmpty()) {
			return -1;
		}
		return NativeState.fillSegmentInfo(plsi, mBuffers.peek());
	}

	@Implementation
	protected boolean isAudioOnly() {
		return mSurface == null;
	}

	@Implementation
	protected boolean isSurfaceAvailable() {
		return mSurface != null;
	}
}
