/*
 * Holds the single capability flag that getDecoderInfo reports for a decoder, fixed at
 * construction.
 */
package com.akamai.media.decoder;

/**
 * A decoder found for a MIME type: whether it plays adaptive (resolution changes without a new
 * codec).
 */
public class DecoderInfo {
	public final boolean adaptive;

	public DecoderInfo(boolean adaptive) {
		this.adaptive = adaptive;
	}
}
