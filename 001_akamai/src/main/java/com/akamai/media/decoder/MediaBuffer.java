/*
 * An immutable record of a downloaded segment: its bytes, its URL, flags for discontinuity, format
 * change and end of stream, a type code, and the segment's start and bitrate. Every field is final
 * and set once in the constructor, while the byte array is kept by reference rather than copied.
 */
package com.akamai.media.decoder;

/**
 * One downloaded segment and its flags. The same object goes to every worker that takes its type,
 * so it is never changed once made.
 */
public class MediaBuffer {

	/**
	 * The combined code 3 equals 1 | 2, the audio bit and the video bit both set.
	 */
	public static final int MEDIA_BUFFER_TYPE_AUDIO = 1;
	public static final int MEDIA_BUFFER_TYPE_VIDEO = 2;
	public static final int MEDIA_BUFFER_TYPE_AUDIO_VIDEO = 3;
	public static final int MEDIA_BUFFER_TYPE_DATA = 4;

	private final byte[] _data;
	private final String _segmentUrl;
	private final boolean _discontinuity;
	private final boolean _formatChange;
	private final boolean _lastSegment;
	private final int _type;
	private final int _segmentPosition;
	private final int _bitrate;

	/**
	 * @param segmentPosition segment start in seconds
	 * @param bitrate the variant's bitrate in bps
	 * @param offset seek offset within the segment (not kept: nothing reads it)
	 */
	public MediaBuffer(byte[] data, String segmentUrl, boolean discontinuity, boolean formatChange,
			boolean lastSegment, int type, int segmentPosition, int bitrate, int offset) {
		_data = data;
		_segmentUrl = segmentUrl;
		_discontinuity = discontinuity;
		_formatChange = formatChange;
		_lastSegment = lastSegment;
		_type = type;
		_segmentPosition = segmentPosition;
		_bitrate = bitrate;
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it changes what every holder
	 * of this buffer sees.
	 */
	public byte[] getData() {
		return _data;
	}

	public String getSegmentUrl() {
		return _segmentUrl;
	}

	public boolean isDiscontinuity() {
		return _discontinuity;
	}

	public boolean isFormatChange() {
		return _formatChange;
	}

	public boolean isLastSegment() {
		return _lastSegment;
	}

	public int getType() {
		return _type;
	}

	public int getSegmentPosition() {
		return _segmentPosition;
	}

	public int getBitrateIndex() {
		return _bitrate;
	}
}
