package com.akamai.android.analytics;

import android.content.Context;

/**
 * Stand-in for the maker's media analytics library (com.akamai.android.analytics), which cannot be had here:
 * the older front class 001's players use. The session and its beacons are MediaAnalyticsSession's; the
 * viewer ids set here go with the beacons of every plugin.
 */
public class AnalyticsPlugin extends MediaAnalyticsSession {

	public AnalyticsPlugin(Context context, String configUrl) {
		super(context, configUrl);
	}

	public static void setViewerId(String viewerId) {
		sViewerId = viewerId;
	}

	public static void setViewerDiagnosticsId(String viewerDiagnosticsId) {
		sViewerDiagnosticsId = viewerDiagnosticsId;
	}

	/** @param isResume true when a session closed earlier goes on */
	public void handleSessionInit(PluginCallBacks callBacks, boolean isResume) {
		handleSessionInit(callBacks);
	}

	public void handlePlay() {
		handlePlaying();
	}

	public void handleSwitchedTo(int bitrate) {
		handleBitRateSwitch(bitrate);
	}

	public void handleEnterBackground() {
		beacon("enterBackground", null);
	}

	public void handleExitBackground() {
		beacon("exitBackground", null);
	}
}
