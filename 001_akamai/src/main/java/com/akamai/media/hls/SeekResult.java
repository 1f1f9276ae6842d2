/*
 * Public fields only, written by the seek code and read by its caller.
 */
package com.akamai.media.hls;

/**
 * Result of a seek: the URL key of the segment playback moves to and that segment's start time (s).
 */
public class SeekResult
{
	public String SegmentUrl;
	public int Offset;
}
