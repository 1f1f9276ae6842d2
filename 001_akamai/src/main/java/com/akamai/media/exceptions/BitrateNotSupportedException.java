/*
 * A checked exception that folds the reason code and the bitrate index into its message text;
 * neither is kept as a field, so getMessage is the only way to read them.
 */
package com.akamai.media.exceptions;

/**
 * Thrown by setBitrateToPlay when the bitrate asked for cannot be played on this device.
 */
public class BitrateNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message What is not supported
	 * @param reason 0: the video profile is not Baseline; 1: the resolution is larger than the screen
	 * @param bitrateIndex Index of the bitrate asked for
	 */
	public BitrateNotSupportedException(String message, int reason, int bitrateIndex) {
		// For example, message "Too large" with reason 1 and index 3 gives "Too large (reason 1,
		// bitrate index 3)".
		super(message + " (reason " + reason + ", bitrate index " + bitrateIndex + ")");
	}
}
