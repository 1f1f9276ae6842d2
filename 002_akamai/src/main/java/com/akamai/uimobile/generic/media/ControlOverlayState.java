/*
 * A plain holder for the overlay's flags and numbers, read and written by whoever drives the
 * overlay. It holds no logic beyond stamping the clock. A new state reads as volume on, with every
 * other flag false and every number zero: not paused, not live, not full screen, no ad, captions
 * off.
 */
package com.akamai.uimobile.generic.media;

/**
 * What the controls overlay knows about the player and its own controls.
 */
public class ControlOverlayState {

    private boolean overlayReady;
    /**
     * Replay and skip targets in seconds, stored exactly as given. The accessors for
     * replayToInSeconds keep the Replayt spelling.
     */
    private int replayToInSeconds;
    private int skipToInSeconds;
    /**
     * The last level stored by setPreviousVolumeLevel; 0 until it is called.
     */
    private int previousVolumeLevel;
    /**
     * Starts true, so a fresh state reads as unmuted.
     */
    private boolean volumeOn = true;
    private boolean adPlaying;
    private boolean paused;
    private boolean fullScreen;
    /**
     * Whether the CC button has been pressed is tracked apart from whether captions are currently
     * on.
     */
    private boolean CCButtonPressed;
    private boolean CCOn;
    private boolean playbackEnded;
    private boolean live;
    /**
     * The DVR position as last set; the class does no conversion or bounds checking.
     */
    private int currentDVRPosition;
    /**
     * Wall-clock milliseconds of the last stamp; 0 until setLastTimeUpdateRequested runs.
     */
    private long lastTimeUpdateRequested;
    private boolean showingNegativeTimeRemaining;
    private boolean adBreakBehaviorDisabled;

    public void setOverlayReady(boolean overlayReady) {
        this.overlayReady = overlayReady;
    }

    public int getReplaytToInSeconds() {
        return replayToInSeconds;
    }

    public void setReplaytToInSeconds(int seconds) {
        replayToInSeconds = seconds;
    }

    public int getSkipToInSeconds() {
        return skipToInSeconds;
    }

    public void setSkipToInSeconds(int seconds) {
        skipToInSeconds = seconds;
    }

    public int getPreviousVolumeLevel() {
        return previousVolumeLevel;
    }

    public void setPreviousVolumeLevel(int level) {
        previousVolumeLevel = level;
    }

    public boolean isVolumeOn() {
        return volumeOn;
    }

    public void setVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
    }

    public boolean isAdPlaying() {
        return adPlaying;
    }

    public void setAdPlaying(boolean adPlaying) {
        this.adPlaying = adPlaying;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean hasCCButtonBeenPressed() {
        return CCButtonPressed;
    }

    public void setHasCCButtonBeenPressed(boolean pressed) {
        CCButtonPressed = pressed;
    }

    public boolean isCCOn() {
        return CCOn;
    }

    public void setCCOn(boolean CCOn) {
        this.CCOn = CCOn;
    }

    public void setHasPlaybackEnded(boolean ended) {
        playbackEnded = ended;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public int getCurrentDVRPosition() {
        return currentDVRPosition;
    }

    public void setCurrentDVRPosition(int position) {
        currentDVRPosition = position;
    }

    /** Stamps now (ms) as the time of the last seek request. */
    public void setLastTimeUpdateRequested() {
        // Wall-clock time, so compare it only with other currentTimeMillis values; a change to the
        // device clock shifts it.
        lastTimeUpdateRequested = System.currentTimeMillis();
    }

    public long getLastTimeUpdateRequested() {
        return lastTimeUpdateRequested;
    }

    /** Whether the time remaining shows with a minus sign. */
    public boolean isShowingNegativeTimeRemaining() {
        return showingNegativeTimeRemaining;
    }

    /** Whether the overlay ignores ad breaks (stays as it is while ads play). */
    public boolean isAdBreakBehaviorDisabled() {
        return adBreakBehaviorDisabled;
    }
}
