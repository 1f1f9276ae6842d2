package com.akamai.android.analytics;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's media analytics library (com.akamai.android.analytics), which cannot be had here:
 * the session both of its front classes (AnalyticsPlugin, AkamaiMediaAnalytics) keep. It holds the session's
 * dimensions and state, and sends each event as one beacon: an HTTP GET to the configured URL whose query
 * carries the event, the dimensions and what the player's PluginCallBacks report at that moment.
 */
abstract class MediaAnalyticsSession {

	private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MediaAnalyticsBeacons");
		t.setDaemon(true);
		return t;
	});

	static String sViewerId;
	static String sViewerDiagnosticsId;

	private final String mBeaconUrl;
	private final Map<String, String> mDimensions = new LinkedHashMap<String, String>();
	private PluginCallBacks mCallBacks;
	private boolean mLocationSupport;
	private boolean mSessionOpen;

	MediaAnalyticsSession(Context context, String beaconUrl) {
		mBeaconUrl = beaconUrl;
	}

	public synchronized void setData(String key, String value) {
		mDimensions.put(key, value);
	}

	public void enableLocationSupport() {
		mLocationSupport = true;
	}

	public void disableLocationSupport() {
		mLocationSupport = false;
	}

	public void setStreamURL(String url, boolean isManifest) {
		setData("streamUrl", url);
	}

	public void setStreamDuration(long duration) {
		setData("streamDuration", String.valueOf(duration));
	}

	public void handleSessionInit(PluginCallBacks callBacks) {
		mCallBacks = callBacks;
		mSessionOpen = true;
		beacon("init", null);
	}

	public void handleSessionCleanup() {
		beacon("cleanup", null);
		mSessionOpen = false;
		mCallBacks = null;
	}

	public void handleVisit() {
		beacon("visit", null);
	}

	public void handleBufferStart() {
		beacon("bufferStart", null);
	}

	public void handleBufferEnd() {
		beacon("bufferEnd", null);
	}

	public void handlePlaying() {
		beacon("play", null);
	}

	public void handlePause() {
		beacon("pause", null);
	}

	public void handleResume(boolean isResumeOfSession) {
		beacon("resume", null);
	}

	public void handleSeekStart(float position) {
		beacon("seekStart", String.valueOf(position));
	}

	public void handleSeekEnd(float position) {
		beacon("seekEnd", String.valueOf(position));
	}

	public void handleBitRateSwitch(int bitrate) {
		beacon("bitrateSwitch", String.valueOf(bitrate));
	}

	public void handleFullScreen(boolean fullScreen) {
		beacon("fullScreen", String.valueOf(fullScreen));
	}

	public void handleError(String error) {
		beacon("error", error);
	}

	public void handlePlayEnd(String endReasonCode) {
		beacon("playEnd", endReasonCode);
		mSessionOpen = false;
	}

	public void handleAdError() {
		beacon("adError", null);
	}

	public void handleAdLoaded(Map<String, String> ad) {
		beacon("adLoaded", String.valueOf(ad));
	}

	public void handleAdStarted(Map<String, String> ad) {
		beacon("adStarted", String.valueOf(ad));
	}

	public void handleAdFirstQuartile() {
		beacon("adFirstQuartile", null);
	}

	public void handleAdMidPoint() {
		beacon("adMidPoint", null);
	}

	public void handleAdThirdQuartile() {
		beacon("adThirdQuartile", null);
	}

	public void handleAdComplete() {
		beacon("adComplete", null);
	}

	/** Builds the beacon of one event from the session as it is now and sends it in the background. */
	synchronized void beacon(String event, String value) {
		if (mBeaconUrl == null || mBeaconUrl.length() == 0) {
			return;
		}
		StringBuilder url = new StringBuilder(mBeaconUrl).append(mBeaconUrl.indexOf('?') < 0 ? '?' : '&');
		url.append("event=").append(encode(event));
		if (value != null) {
			url.append("&value=").append(encode(value));
		}
		url.append("&session=").append(mSessionOpen ? "open" : "closed");
		url.append("&location=").append(mLocationSupport);
		appendParam(url, "viewerId", sViewerId);
		appendParam(url, "viewerDiagnosticsId", sViewerDiagnosticsId);
		for (Map.Entry<String, String> d : mDimensions.entrySet()) {
			appendParam(url, d.getKey(), d.getValue());
		}
		PluginCallBacks cb = mCallBacks;
		if (cb != null) {
			appendParam(url, "streamHeadPosition", String.valueOf(cb.streamHeadPosition()));
			appendParam(url, "bytesLoaded", String.valueOf(cb.bytesLoaded()));
			appendParam(url, "droppedFrames", String.valueOf(cb.droppedFrames()));
		}
		final String beaconUrl = url.toString();
		SENDER.execute(() -> send(beaconUrl));
	}

	private static void appendParam(StringBuilder url, String key, String value) {
		if (key != null && value != null) {
			url.append('&').append(encode(key)).append('=').append(encode(value));
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(String beaconUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(beaconUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			// a beacon that cannot be sent is dropped, as analytics must never disturb playback
		}
	}
}
