/*
 * Posts one delayed hide of the overlay's control bar on the main thread. Each start replaces the
 * pending hide, and cancel drops it.
 */
package com.akamai.uimobile.generic.media;

import android.os.Handler;
import android.os.Looper;

/**
 * Hides the overlay's controls when they have been left alone for a while.
 */
public class AutoHideEffectHandler {

    /** How long the controls stay up after the last use, in ms. */
    static final long AUTO_HIDE_DELAY_MS = 3000;

    private final PlayerControlsOverlay overlay;
    /**
     * The main looper makes the hide run on the UI thread, whichever thread starts the countdown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            overlay.manageControlBarVisibility(false);
        }
    };

    public AutoHideEffectHandler(PlayerControlsOverlay overlay) {
        this.overlay = overlay;
    }

    /** Starts the countdown again from the full delay. */
    public void startAutoHideCountDown() {
        // Removing first keeps at most one hide pending: starts at 0 s and at 2 s give a single
        // hide at 5 s.
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, AUTO_HIDE_DELAY_MS);
    }

    public void cancelAutoHide() {
        handler.removeCallbacks(hideControls);
    }
}
