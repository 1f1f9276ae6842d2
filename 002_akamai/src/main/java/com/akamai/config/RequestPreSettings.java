package com.akamai.config;

import com.akamai.exoplayer2.DefaultLoadControl;
import com.akamai.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of request settings, shared through getPresettingsInstance.
 */
public class RequestPreSettings {
	
	// Request HTTP headers to be passed to all player HTTP/HTTPS requests
	private HashMap<String, String> httpHeaders = new HashMap<String, String>();
	
	// User agent to identify app that requests the media
	private String userAgent = Utils.getDefaultUserAgent();

	// Custom default load control for video player buffering configuration
	private DefaultLoadControl defaultLoadControl;
	
	// flag to allow preparation when having 0-chunks
	private boolean allowChunklessPreparation;
	
	// singleton object
	public static RequestPreSettings preSettingsInstance;
	
	// use getter to get presettings instance, as it is a singleton
	public static RequestPreSettings getPresettingsInstance() {
		if (preSettingsInstance == null) {
			preSettingsInstance = new RequestPreSettings();
		}
		return preSettingsInstance;
	}
	
	public void flush() {
		this.httpHeaders = null;
		this.userAgent = null;
		this.defaultLoadControl = null;
		// Clearing the static reference makes the next getPresettingsInstance call build a new
		// instance with the default user agent and no headers.
		preSettingsInstance = null;
	}
	
	/**
	 * Returns the map of HTTP request headers
	 *
	 * @return map of headers to be added to HTTP requests
	 */
	public HashMap<String, String> getHttpHeaders() {
		// Returns a copy, so callers editing the map do not change the stored headers.
		return new HashMap<String, String>(this.httpHeaders);
	}
	
	/**
	 * Sets map with headers to be passed to HTTP requests
	 *
	 * @param httpHeaders Map containing request headers
	 */
	public void setHttpHeaders(Map<String, String> httpHeaders) {
		// Copies the argument, so later edits to the caller's map are not seen; a null map throws
		// NullPointerException.
		this.httpHeaders = new HashMap<String, String>(httpHeaders);
	}
	
	/**
	 * Returns the user agent value passed to HTTP requests
	 *
	 * @return userAgent for HTTP requests
	 */
	public String getUserAgent() {
		return this.userAgent;
	}
	
	/**
	 * Sets the user agent to be added to requests HTTP request headers
	 *
	 * @param userAgent User agent value to be added to requests
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * Get the custom video player load control configuration
	 *
	 * @return Custom load control for the DefaultLoadControl for video player
	 */
	public DefaultLoadControl getDefaultLoadControl() {
		return defaultLoadControl;
	}
	
	/**
	 * Sets load control object to be passed to the video player
	 *
	 * @param defaultLoadControl Load control configuration object
	 */
	public void setDefaultLoadControl(DefaultLoadControl defaultLoadControl) {
		this.defaultLoadControl = defaultLoadControl;
	}

	public boolean allowChunklessPreparation() {
		return allowChunklessPreparation;
	}

	public void setAllowChunklessPreparation(boolean allow) {
		allowChunklessPreparation = allow;
	}
}
