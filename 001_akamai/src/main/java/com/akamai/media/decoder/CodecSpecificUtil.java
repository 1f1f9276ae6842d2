package com.akamai.media.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;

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
	 * the query fails, never returns null.
	 */
	public static DecoderInfo getDecoderInfo(String mimeType, boolean secure) throws DecoderQueryException {
		try {
			for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
				if (info.isEncoder()) {
					continue;
				}
				for (String type : info.getSupportedTypes()) {
					if (type.equalsIgnoreCase(mimeType)) {
						CodecCapabilities capabilities = info.getCapabilitiesForType(type);
						if (secure && !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback)) {
							continue;
						}
						return new DecoderInfo(capabilities.isFeatureSupported(CodecCapabilities.FEATURE_AdaptivePlayback));
					}
				}
			}
		} catch (RuntimeException e) {
			throw new DecoderQueryException("Decoder query failed for " + mimeType, e);
		}
		throw new DecoderQueryException("No decoder for " + mimeType, null);
	}
}
