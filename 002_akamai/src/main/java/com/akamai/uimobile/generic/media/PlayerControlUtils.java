/*
 * Static helpers that set a button's icon when the button exists and format a count of seconds as
 * a clock string.
 */
package com.akamai.uimobile.generic.media;

import android.widget.ImageButton;

import java.util.Locale;

/**
 * Helpers for the overlay's controls.
 */
public class PlayerControlUtils {

    /** Shows the icon on the button, if the button is in the layout. */
    public static void changeButtonIcon(ImageButton button, int iconId) {
        if (button != null) {
            button.setImageResource(iconId);
        }
    }

    /** Seconds as "mm:ss", or "h:mm:ss" from an hour on. */
    public static String getStringFromSeconds(int seconds) {
        // For 3725 s this gives hours 1, minutes 2 and seconds 5, so the result is 1:02:05; 125 s
        // gives 02:05, with both fields padded.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }
}
