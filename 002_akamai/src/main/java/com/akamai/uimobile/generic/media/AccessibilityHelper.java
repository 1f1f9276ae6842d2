/*
 * Builds an announcement event that carries the text, the source class name and the app's package,
 * and sends it only when accessibility is enabled.
 */
package com.akamai.uimobile.generic.media;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Speaks messages through the accessibility service (TalkBack), when one is on.
 */
public class AccessibilityHelper {

    public static void announce(String text, Context context, Class<?> source) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With no manager, or with accessibility off, nothing is sent, so callers can announce
        // without checking first.
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setClassName(source.getName());
        event.setPackageName(context.getPackageName());
        event.getText().add(text);
        manager.sendAccessibilityEvent(event);
    }
}
