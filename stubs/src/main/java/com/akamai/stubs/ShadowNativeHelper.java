package com.akamai.stubs;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library android_player's local stream server (the natives of
 * com.akamai.media.hls.NativeHelper), applied as a Robolectric shadow. It keeps the segments it is given in
 * a queue and serves them in order while it runs and neither it nor the RTSP client playing its URL
 * (ShadowRtspMediaPlayer) is paused, each for its own playing time (the span
 * of the timestamps its MPEG-2 TS packets carry), on SystemClock, the clock the MediaPlayer playing the
 * server's URL runs on. A served segment leaves the queue; nothing is sent or decoded.
 */
@Implements(className = "com.akamai.media.hls.NativeHelper")
public class ShadowNativeHelper {

	/** The running servers by port, for the RTSP clients that play their URLs. */
	private static final Map<Integer, ShadowNativeHelper> sServers = new HashMap<Integer, ShadowNativeHelper>();

	private final ArrayDeque<String> mSegments = new ArrayDeque<String>();
	/** The playing time of each queued segment, in ms. */
	private final ArrayDeque<Long> mDurationsMs = new ArrayDeque<Long>();
	private boolean mServerStarted;
	private boolean mPaused;
	private int mPort;
	/** The RTSP client's PAUSE holds the server until its PLAY. */
	private boolean mClientPaused;
	/** The clock's time the queue was served up to, and how long the oldest segment has been served. */
	private long mServedUntilMs;
	private long mServingMs;

	@Implementation
	protected synchronized int startServer(int port, long bufferingSize) {
		synchronized (sServers) {
			sServers.put(port, this);
		}
		mPort = port;
		mServerStarted = true;
		mClientPaused = false;
		mServedUntilMs = SystemClock.uptimeMillis();
		return 0;
	}

	@Implementation
	protected synchronized int stopServer() {
		synchronized (sServers) {
			sServers.remove(mPort, this);
		}
		mServerStarted = false;
		mSegments.clear();
		mDurationsMs.clear();
		mServingMs = 0;
		return 0;
	}

	@Implementation
	protected synchronized int processSegment(String url, byte[] data, boolean continuity) {
		if (url == null || data == null) {
			return -1;
		}
		serve();
		// The flag marks the first segment after a seek: the stream restarts there, so what was queued goes.
		if (continuity) {
			mSegments.clear();
			mDurationsMs.clear();
			mServingMs = 0;
		}
		mSegments.add(url);
		mDurationsMs.add(durationMs(data));
		return 0;
	}

	@Implementation
	protected synchronized int getBuffersInQueue() {
		serve();
		return mSegments.size();
	}

	/** Fills in the segment being served (the oldest queued); 0 when there is one. */
	@Implementation
	protected synchronized int getCurrentPosition(@ClassName("com.akamai.media.hls.PlayingSegmentInfo") Object segmentInfo) {
		serve();
		if (!mServerStarted || mSegments.isEmpty()) {
			return -1;
		}
		return NativeState.fillSegmentInfo(segmentInfo, mSegments.peek());
	}

	@Implementation
	protected synchronized boolean isPlaybackFinished() {
		serve();
		return mServerStarted && !mPaused && mSegments.isEmpty();
	}

	@Implementation
	protected synchronized void forcePause() {
		serve();
		mPaused = true;
	}

	@Implementation
	protected synchronized void forceResume() {
		serve();
		mPaused = false;
	}

	/** The RTSP client of the server on the port paused (PAUSE) or started (PLAY). */
	static void clientPaused(int port, boolean paused) {
		ShadowNativeHelper server;
		synchronized (sServers) {
			server = sServers.get(port);
		}
		if (server != null) {
			server.holdForClient(paused);
		}
	}

	private synchronized void holdForClient(boolean paused) {
		serve();
		mClientPaused = paused;
	}

	/** Serves the queue up to the clock's time: the segments whose playing time has passed leave it. */
	private void serve() {
		long now = SystemClock.uptimeMillis();
		if (mServerStarted && !mPaused && !mClientPaused) {
			mServingMs += now - mServedUntilMs;
			while (!mDurationsMs.isEmpty() && mServingMs >= mDurationsMs.peek()) {
				mServingMs -= mDurationsMs.poll();
				mSegments.poll();
			}
			// With nothing queued, the server waits for the next segment.
			if (mSegments.isEmpty()) {
				mServingMs = 0;
			}
		}
		mServedUntilMs = now;
	}

	/**
	 * The span of the presentation timestamps (90 kHz) in the headers of the audio and video PES packets
	 * that start in the segment's 188-byte TS packets, in ms.
	 */
	private static long durationMs(byte[] ts) {
		long first = Long.MAX_VALUE;
		long last = Long.MIN_VALUE;
		for (int i = 0; i + 188 <= ts.length; i += 188) {
			// A PES packet starts only where the payload unit start flag is set, after any adaptation field.
			if (ts[i] != 0x47 || (ts[i + 1] & 0x40) == 0) {
				continue;
			}
			int p = i + 4 + ((ts[i + 3] & 0x20) != 0 ? 1 + (ts[i + 4] & 0xff) : 0);
			if (p + 14 > i + 188 || ts[p] != 0 || ts[p + 1] != 0 || ts[p + 2] != 1 || (ts[p + 3] & 0xff) < 0xc0
					|| (ts[p + 7] & 0x80) == 0) {
				continue;
			}
			long pts = ((ts[p + 9] & 0x0eL) << 29) | ((ts[p + 10] & 0xffL) << 22) | ((ts[p + 11] & 0xfeL) << 14)
					| ((ts[p + 12] & 0xffL) << 7) | ((ts[p + 13] & 0xffL) >> 1);
			first = Math.min(first, pts);
			last = Math.max(last, pts);
		}
		return first > last ? 0 : (last - first) / 90;
	}
}
