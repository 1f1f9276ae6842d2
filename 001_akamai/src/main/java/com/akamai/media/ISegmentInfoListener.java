/*
 * One overloaded callback carries both events: the byte array form for a finished download, the
 * int form for progress through a playing segment.
 */
package com.akamai.media;

/**
 * Receives segment information from the player: event 1 when a segment was downloaded (its URL and
 * bytes), event 2 while a segment plays (its URL and the milliseconds played in it).
 */
public interface ISegmentInfoListener {

	boolean onPlayerExtendedEvent(int eventType, String url, byte[] data);

	boolean onPlayerExtendedEvent(int eventType, String url, int offset);
}
