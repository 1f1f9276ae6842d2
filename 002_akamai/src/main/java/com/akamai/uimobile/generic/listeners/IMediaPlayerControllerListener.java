/*
 * A single callback receives each pressed control as an int code.
 */
package com.akamai.uimobile.generic.listeners;

/**
 * Receives the controls the user pressed. Codes: 0 play, 1 pause, 2 seek, 3 full screen, 4 captions
 * on, 5 captions off, 6 unmute, 7 mute, 8 replay.
 */
public interface IMediaPlayerControllerListener {

    void onButtonClicked(int buttonCode);
}
