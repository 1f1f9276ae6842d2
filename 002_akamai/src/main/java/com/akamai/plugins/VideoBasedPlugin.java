/*
 * Lets the player ask whether a plugin's own video is active or playing, and pause or resume it.
 */
package com.akamai.plugins;

/**
 * A plugin that plays its own video content beside the main content (an ads player, say).
 */
public interface VideoBasedPlugin {

    boolean isPluginActive();

    boolean isPluginPlaying();

    void pausePluginContent();

    void resumePluginContent();
}
