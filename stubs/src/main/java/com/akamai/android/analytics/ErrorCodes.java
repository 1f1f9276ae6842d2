package com.akamai.android.analytics;

/**
 * Stand-in for the maker's media analytics library (com.akamai.android.analytics), which cannot be had here:
 * the error a session ends with, sent as its decimal code.
 */
public enum ErrorCodes {
	Application_Close, Stream_Not_Found;

	@Override
	public String toString() {
		return String.valueOf(ordinal());
	}
}
