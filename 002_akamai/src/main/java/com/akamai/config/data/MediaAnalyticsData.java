package com.akamai.config.data;

import com.akamai.analytics.AnalyticsTrackerData;
import com.akamai.utils.Utils;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class MediaAnalyticsData extends AnalyticsTrackerData {

	// the analytics beacon for media analytics
	private String mediaAnalyticsBeacon = null;

	// the property values to determine a specific MediaAnalytics property
	private Map<String, String> mediaAnalyticsDimensions = new HashMap<>();
	
	/**
	 * Starts with an empty beacon rather than null.
	 */
	public MediaAnalyticsData() {
		setMediaAnalyticsBeacon("");
	}

	public MediaAnalyticsData(String beacon) {
		setMediaAnalyticsBeacon(beacon);
	}
	
	/**
	 * Returns identifier string for Media Analytics beacon.
	 * @return beacon
	 */
	public String getMediaAnalyticsBeacon() {
		return mediaAnalyticsBeacon;
	}
	
	/**
	 * Sets analytics beacon string.
	 * @param beacon the beacon identifier
	 */
	public void setMediaAnalyticsBeacon(String beacon) {
		this.mediaAnalyticsBeacon = Utils.requireNonNull(beacon);
	}	
	
	/**
	 * Returns locally stored value for analytic dimensions.
	 * @return map of dimensions
	 */
	public Map<String, String> getMediaAnalyticsDimensions() {
		// Returns the stored map itself, so edits by the caller change these dimensions.
		return this.mediaAnalyticsDimensions;
	}
	
	public void setMediaAnalyticsDimensions(Map<String,String> dimensions) {
		// Keeps the given map by reference; later putValue calls write into the caller's map.
		this.mediaAnalyticsDimensions = dimensions;
	}
	
	/**
	 * Adds a Media Analytics property
	 * @param propName property name
	 * @param value property value
	 */
	public void putValue(String propName,String value) {
		this.mediaAnalyticsDimensions.put(propName, value);
	}
	
	/**
	 * Returns a specific Media Analytics property
	 * @param propName property name
	 * @return the property value, or null if not set
	 */
	public String getValue(String propName) {
		// Null both when the name is absent and when null was stored; containsValue tells these
		// apart.
		return this.mediaAnalyticsDimensions.get(propName);
	}

	/**
	 * Returns true if a specific Media Analytics property exists
	 * @param propName property name
	 * @return true if the property exists
	 */
	public boolean containsValue(String propName) {
		// Checks property names (keys), not values.
		return this.mediaAnalyticsDimensions.containsKey(propName);
	}
}
