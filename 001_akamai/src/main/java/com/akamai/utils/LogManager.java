/*
 * Sends the library's messages to logcat under one fixed tag, at debug or error level, and drops
 * every one of them while the process-wide switch is off.
 */
package com.akamai.utils;

import android.util.Log;

/**
 * The library's log. Messages go to logcat under the tag "AkamaiPlayer" (the tag that the players'
 * debug report filters on), with the caller's tag inside the text, while logging is enabled.
 */
public class LogManager {

	private static final String LOG_TAG = "AkamaiPlayer";

	/**
	 * Shared by the whole process and on from the start; setLogEnabled(false) silences all later
	 * calls of the three methods.
	 */
	private static boolean mLogEnabled = true;

	public static void setLogEnabled(boolean enabled)
	{
		mLogEnabled = enabled;
	}

	public static void log(String tag, String msg)
	{
		if (mLogEnabled) {
			Log.d(LOG_TAG, tag + ": " + msg);
		}
	}

	public static void error(String tag, String msg)
	{
		if (mLogEnabled) {
			Log.e(LOG_TAG, tag + ": " + msg);
		}
	}

	public static void error(String msg)
	{
		if (mLogEnabled) {
			Log.e(LOG_TAG, msg);
		}
	}
}
