package com.akamai.android.analytics;

import android.content.Context;

/**
 * Stand-in for the maker's media analytics library (com.akamai.android.analytics), which cannot be had here:
 * the front class 002's MediaAnalyticsTracker uses. The session and its beacons are MediaAnalyticsSession's.
 */
public class AkamaiMediaAnalytics extends MediaAnalyticsSession {

	public AkamaiMediaAnalytics(Context context, String beaconUrl) {
		super(context, beaconUrl);
	}

	public void setViewerId(String viewerId) {
		sViewerId = viewerId;
	}

	public void setViewerDiagnosticsId(String viewerDiagnosticsId) {
		sViewerDiagnosticsId = viewerDiagnosticsId;
	}
}
