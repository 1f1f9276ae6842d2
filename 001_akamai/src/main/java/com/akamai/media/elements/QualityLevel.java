/*
 * An immutable wrapper around one bitrate value, set at construction and read back unchanged.
 */
package com.akamai.media.elements;

/**
 * A quality level of the stream: one of its bitrates.
 */
public class QualityLevel {

	private final int mBitrate;

	public QualityLevel(int bitrate) {
		mBitrate = bitrate;
	}

	/** The bitrate in bits per second. */
	public int getBitrate() {
		return mBitrate;
	}
}
