/*
 * Holds one lazily created Config for the process. The first getConfig call creates it and later
 * calls return that same object, whose mediaAnalyticsData field callers read and write directly.
 */
package com.akamai.config;

import com.akamai.config.data.MediaAnalyticsData;

/**
 * Process-wide configuration of the trackers, shared through getConfig. A tracker created without
 * data of its own reads it from here.
 */
public class Config {

	private static Config config;

	// Media Analytics beacon and dimensions; null until the app sets them
	public MediaAnalyticsData mediaAnalyticsData;

	public static Config getConfig() {
		if (config == null) {
			config = new Config();
		}
		return config;
	}
}
