package com.akamai.analytics;

/**
 * Base of the data objects that hold a tracker's settings (see AnalyticsTracker).
 */
public abstract class AnalyticsTrackerData {
}
