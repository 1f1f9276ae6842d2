/*
 * Passes control events on to the registered listeners. addEventsListener skips null and repeats,
 * and the copy-on-write list lets listeners be added or cleared while an event is being
 * dispatched.
 */
package com.akamai.ui;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the controls' UI events on to the listeners the app registered.
 */
public class UIController {

    private final CopyOnWriteArrayList<UIEventsListener> mListeners = new CopyOnWriteArrayList<>();

    public void addEventsListener(UIEventsListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void clearListeners() {
        mListeners.clear();
    }

    public void onScrubbingEnded() {
        for (UIEventsListener listener : mListeners) {
            listener.onScrubbingEnded();
        }
    }
}
