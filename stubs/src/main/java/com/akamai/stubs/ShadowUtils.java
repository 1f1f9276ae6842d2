package com.akamai.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library android_player's CPU queries (com.akamai.utils.Utils' natives), applied as a
 * Robolectric shadow: the core count is the host's. getCPUBogoMips, which nothing calls, answers 0.
 */
@Implements(className = "com.akamai.utils.Utils")
public class ShadowUtils {

	@Implementation
	protected static int getCPUCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
