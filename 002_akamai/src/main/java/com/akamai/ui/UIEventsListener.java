/*
 * Declares the single callback fired when the user's scrubbing ends.
 */
package com.akamai.ui;

/**
 * Receives what the user did on a player's controls.
 */
public interface UIEventsListener {

    void onScrubbingEnded();
}
