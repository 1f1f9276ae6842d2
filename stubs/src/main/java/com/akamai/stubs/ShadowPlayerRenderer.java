package com.akamai.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library android_player's software player engine (the natives of
 * com.akamai.media.PlayerRenderer), applied as a Robolectric shadow. It keeps the engine's state from the
 * commands it is given (the URL and position it was started at, pause, seek, full screen, the bitrate asked
 * for, stop) and answers from it; nothing is loaded, decoded or drawn. Natives not written here do nothing.
 */
@Implements(className = "com.akamai.media.PlayerRenderer")
public class ShadowPlayerRenderer {

	private String mUrl;
	private int mPosition;
	private boolean mPaused;
	private boolean mFullScreen;
	private int mBitrate;

	@Implementation
	protected int initPlayerEngine(int width, int height, String url, int initialPosition) {
		mUrl = url;
		mPosition = Math.max(initialPosition, 0);
		mPaused = false;
		return 0;
	}

	@Implementation
	protected int terminatePlayerEngine() {
		mUrl = null;
		mPaused = false;
		return 0;
	}

	@Implementation
	protected void togglePauseCommand() {
		mPaused = !mPaused;
	}

	@Implementation
	protected void toggleFullscreen() {
		mFullScreen = !mFullScreen;
	}

	@Implementation
	protected void seek(int position, int direction) {
		mPosition = Math.max(position, 0);
	}

	@Implementation
	protected void setBitrateToPlay(int bitrate) {
		mBitrate = bitrate;
	}

	@Implementation
	protected boolean isPlaying() {
		return mUrl != null && !mPaused;
	}

	@Implementation
	protected boolean isPaused() {
		return mUrl != null && mPaused;
	}

	@Implementation
	protected boolean isFullScreen() {
		return mFullScreen;
	}

	@Implementation
	protected double getTimePosition() {
		return mPosition;
	}

	@Implementation
	protected int getCurrentBitrate() {
		return mBitrate;
	}
}
