package com.akamai.android.analytics;

/**
 * Stand-in for the maker's media analytics library (com.akamai.android.analytics), which cannot be had here:
 * why a play ended, sent as its decimal code.
 */
public enum EndReasonCodes {
	Application_Close, Play_End_Detected;

	@Override
	public String toString() {
		return String.valueOf(ordinal());
	}
}
