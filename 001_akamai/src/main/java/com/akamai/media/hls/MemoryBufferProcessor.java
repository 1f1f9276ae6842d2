/*
 * The interface a segment download loop calls into. The queue queries decide when to fetch,
 * processBuffer takes each segment, and setLastErrorCode reports failures, keeping an error code
 * apart from the last HTTP status.
 */
package com.akamai.media.hls;

/**
 * Receives the downloaded (and decrypted) segments in playback order, and the errors of the
 * download. Implemented by the service and by the in-process player.
 */
public interface MemoryBufferProcessor
{
	/**
	 * Hands on one segment. Returning false ends the thread that processes segments.
	 */
	boolean processBuffer(String url, byte[] data, int bitrate, boolean lastSegment, boolean forceDiscontinuity, int segmentPosition, int segmentOffset, boolean segmentAfterSeek);

	/**
	 * Number of segments waiting to be played; no new segment is fetched while it is at the cap.
	 */
	int getBuffersInQueue();

	/**
	 * True to fetch the next segment even when the queue is full.
	 */
	boolean forceBufferProcessing();

	void setLastErrorCode(int errorCode, int lastHttpErrorCode);

	/**
	 * 0 = direct download, 1 = NetSession until it fails, 2 = always NetSession.
	 */
	int getNetsessionMode();

	/**
	 * Bitrate of the variant being downloaded, passed on with each segment.
	 */
	int getBandwidth();
}
