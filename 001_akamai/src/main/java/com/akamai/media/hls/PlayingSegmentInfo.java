/*
 * A plain holder with public fields and no logic; a caller passes one in and reads path and offset
 * back.
 */
package com.akamai.media.hls;

/**
 * The segment being played (its URL key) and the offset within it. Filled by the codec helpers,
 * native ones included, so the field names and types must stay.
 */
public class PlayingSegmentInfo
{
	public String path;
	public int offset;
}
