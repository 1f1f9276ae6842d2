package com.akamai.stubs;

import java.util.ArrayDeque;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library android_player's local stream server (the natives of
 * com.akamai.media.hls.NativeHelper), applied as a Robolectric shadow. It keeps the segments it is given in
 * a queue and the server's state, and answers from them; nothing is served or decoded.
 */
@Implements(className = "com.akamai.media.hls.NativeHelper")
public class ShadowNativeHelper {

	private final ArrayDeque<String> mSegments = new ArrayDeque<String>();
	private boolean mServerStarted;
	private boolean mPaused;

	@Implementation
	protected synchronized int startServer(int port, long bufferingSize) {
		mServerStarted = true;
		return 0;
	}

	@Implementation
	protected synchronized int stopServer() {
		mServerStarted = false;
		mSegments.clear();
		return 0;
	}

	@Implementation
	protected synchronized int processSegment(String url, byte[] data, boolean continuity) {
		if (url == null || data == null) {
			return -1;
		}
		// The flag marks the first segment after a seek: the stream restarts there, so what was queued goes.
		if (continuity) {
			mSegments.clear();
		}
		mSegments.add(url);
		return 0;
	}

	@Implementation
	protected synchronized int getBuffersInQueue() {
		return mSegments.size();
	}

	/** Fills in the segment being served (the oldest queued); 0 when there is one. */
	@Implementation
	protected synchronized int getCurrentPosition(@ClassName("com.akamai.media.hls.PlayingSegmentInfo") Object segmentInfo) {
		if (!mServerStarted || mSegments.isEmpty()) {
			return -1;
		}
		return NativeState.fillSegmentInfo(segmentInfo, mSegments.peek());
	}

	@Implementation
	protected synchronized boolean isPlaybackFinished() {
		return mServerStarted && !mPaused && mSegments.isEmpty();
	}

	@Implementation
	protected synchronized void forcePause() {
		mPaused = true;
	}

	@Implementation
	protected synchronized void forceResume() {
		mPaused = false;
	}
}
