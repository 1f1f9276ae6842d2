package com.akamai.media.decoder;

/**
 * A decoder found for a MIME type: its name and whether it plays adaptive (resolution changes
 * without a new codec).
 */
public class DecoderInfo {
	public final String name;
	public final boolean adaptive;

	public DecoderInfo(String name, boolean adaptive) {
		this.name = name;
		this.adaptive = adaptive;
	}
}
