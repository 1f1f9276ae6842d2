package com.akamai.media.hls;

/**
 * The segment being played and the offset within it. Native code fills these fields by name.
 */
public class PlayingSegmentInfo {
	public String path;
	public int offset;
}
