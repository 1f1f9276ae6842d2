/*
 * Walks the platform codec list, skipping encoders, and returns a DecoderInfo for the first
 * decoder whose supported types match the MIME type, ignoring case; runtime failures during the
 * query are wrapped in DecoderQueryException.
 */
package com.akamai.media.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Looks up the platform decoders.
 */
public class CodecSpecificUtil {

	public static class DecoderQueryException extends Exception {
		public DecoderQueryException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The first decoder for the MIME type (a secure one when asked). Throws when there is none or
	 * the query fails, never returns null. Only calls of Android 4.1 are made before their version.
	 */
	public static DecoderInfo getDecoderInfo(String mimeType, boolean secure) throws DecoderQueryException {
		try {
			for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				if (info.isEncoder()) {
					continue;
				}
				for (String type : info.getSupportedTypes()) {
					if (type.equalsIgnoreCase(mimeType)) {
						CodecCapabilities capabilities = info.getCapabilitiesForType(type);
						// Secure playback is only checked from API 21, so a secure request below
						// that level skips every decoder and ends in the no-decoder exception.
						if (secure && (Build.VERSION.SDK_INT < 21 || !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback))) {
							continue;
						}
						// Below API 19 adaptive is false without the capabilities being asked.
						return new DecoderInfo(Build.VERSION.SDK_INT >= 19 && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_AdaptivePlayback));
					}
				}
			}
		} catch (RuntimeException e) {
			// Wrapping runtime errors from the codec list leaves callers one checked exception
			// type to handle.
			throw new DecoderQueryException("Decoder query failed for " + mimeType, e);
		}
		throw new DecoderQueryException("No decoder for " + mimeType, null);
	}
}
