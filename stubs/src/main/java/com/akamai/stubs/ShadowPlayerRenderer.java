package com.akamai.stubs;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library android_player's software player engine (the natives of
 * com.akamai.media.PlayerRenderer), applied as a Robolectric shadow. It keeps the engine's state from the
 * commands it is given (the URL, size and position it was started at, pause, seek, full screen, the bitrate
 * asked for, stop) and answers from it; nothing is loaded, decoded or drawn. What the engine would learn from
 * the stream at a URL (its length, a stall of its download) is the host's part, given with addMedia, as
 * Robolectric's MediaPlayer is given media information: while playing, the position follows the clock, held
 * during the stall; a URL with no media is an error. Natives not written here do nothing.
 */
@Implements(className = "com.akamai.media.PlayerRenderer")
public class ShadowPlayerRenderer {

	private static final Map<String, int[]> sMedia = new HashMap<String, int[]>();

	private String mUrl;
	private int[] mMedia;
	private int mWidth;
	private int mHeight;
	private long mPosition;
	private long mSince;
	private boolean mPaused;
	private boolean mFullScreen;
	private int mBitrate;

	/** The stream at url lasts duration seconds; its download stalls at stallAt for stallFor seconds. */
	public static void addMedia(String url, int duration, int stallAt, int stallFor) {
		sMedia.put(url, new int[] {duration, stallAt, stallFor});
	}

	public String getUrl() {
		return mUrl;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/** The position in ms, with the time played since the last command, less the part of the stall in it. */
	private long position() {
		if (mMedia == null) {
			return mPosition;
		}
		long at = mPosition + (mPaused ? 0 : SystemClock.uptimeMillis() - mSince);
		long stallAt = mMedia[1] * 1000L;
		if (mPosition <= stallAt && at > stallAt) {
			at = Math.max(stallAt, at - mMedia[2] * 1000L);
		}
		return Math.min(at, mMedia[0] * 1000L);
	}

	private void moveTo(long position) {
		mPosition = position;
		mSince = SystemClock.uptimeMillis();
	}

	@Implementation
	protected int initPlayerEngine(int width, int height, String url, int initialPosition) {
		mUrl = url;
		mMedia = sMedia.get(url);
		mWidth = width;
		mHeight = height;
		mPaused = false;
		moveTo(Math.max(initialPosition, 0) * 1000L);
		return 0;
	}

	@Implementation
	protected int terminatePlayerEngine() {
		mUrl = null;
		mMedia = null;
		mPaused = false;
		return 0;
	}

	@Implementation
	protected void togglePauseCommand() {
		moveTo(position());
		mPaused = !mPaused;
	}

	@Implementation
	protected void toggleFullscreen() {
		mFullScreen = !mFullScreen;
	}

	@Implementation
	protected void seek(int position, int direction) {
		moveTo(Math.max(position + direction, 0) * 1000L);
	}

	/** The live point; for a stream of known length, its end. */
	@Implementation
	protected void seekToLive() {
		if (mMedia != null) {
			moveTo(mMedia[0] * 1000L);
		}
	}

	@Implementation
	protected void setBitrateToPlay(int bitrate) {
		mBitrate = bitrate;
	}

	@Implementation
	protected boolean isPlaying() {
		return mMedia != null && !mPaused && !isFinished();
	}

	@Implementation
	protected boolean isPaused() {
		return mUrl != null && mPaused;
	}

	@Implementation
	protected boolean isFinished() {
		return mMedia != null && position() >= mMedia[0] * 1000L;
	}

	@Implementation
	protected boolean isError() {
		return mUrl != null && mMedia == null;
	}

	@Implementation
	protected boolean isRebuffering() {
		return isPlaying() && mMedia[2] > 0 && position() == mMedia[1] * 1000L;
	}

	@Implementation
	protected boolean isFullScreen() {
		return mFullScreen;
	}

	@Implementation
	protected double getTimePosition() {
		return position() / 1000.0;
	}

	@Implementation
	protected int getDuration() {
		return mMedia != null ? mMedia[0] : 0;
	}

	@Implementation
	protected int getCurrentBitrate() {
		return mBitrate;
	}
}
