/*
 * Declares the five callbacks of a cast session: device selection and deselection, then cast app
 * start, connection and disconnection.
 */
package com.akamai.cast;

/**
 * Receives the events of a cast session. No cast service is built here: apps hand its events to
 * these listeners.
 */
public interface ICastEventsListener {

    void onDeviceSelected();

    void onDeviceUnselected();

    void onCastAppInit();

    void onCastAppConnected();

    void onCastAppDisconnected();
}
