package com.akamai.stubs;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library android_player's audio part (com.akamai.media.AudioController's
 * InitAudioJavaCallbacks), applied as a Robolectric shadow: with no native audio engine there are no
 * callbacks to register, so the native does nothing.
 */
@Implements(className = "com.akamai.media.AudioController")
public class ShadowAudioController {
}
