/*
 * Declares what a player overlay must supply: its root view, a cast events listener, and a way to
 * set its controls' visibility.
 */
package com.akamai.ui;

import android.view.View;

import com.akamai.cast.ICastEventsListener;

/**
 * A user interface that sits over the player: its view, the listener for cast events, and the
 * visibility of its controls.
 */
public interface UserInterfacePlugin {

    View getView();

    ICastEventsListener getCastEventsListener();

    void setControlsVisibility(int visibility);
}
