package com.akamai.android.analytics;

/**
 * Stand-in for the maker's media analytics library (com.akamai.android.analytics), which cannot be had here:
 * what the session asks the player while it runs. A player overrides what it can tell; the rest reads as
 * unknown.
 */
public abstract class PluginCallBacks {

	public String viewSize() {
		return null;
	}

	public String videoSize() {
		return null;
	}

	public String streamURL() {
		return null;
	}

	public float streamLength() {
		return 0;
	}

	public float streamHeadPosition() {
		return 0;
	}

	public String serverIP() {
		return null;
	}

	public float playBackRate() {
		return 0;
	}

	public boolean isLive() {
		return false;
	}

	public float getFps() {
		return 0;
	}

	public int droppedFrames() {
		return 0;
	}

	public long bytesLoaded() {
		return 0;
	}

	public boolean isPlaying() {
		return false;
	}
}
