/*
 * Collects what the HLS client hands a MemoryBufferProcessor: each segment with its flags and each
 * error, in blocking queues that the test thread drains with timeouts. limit lets a test make
 * getBuffersInQueue report a full queue after a chosen number of segments.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A MemoryBufferProcessor that keeps what it is handed: each segment with its flags, and each
 * error as "error,http".
 */
public class RecordingProcessor implements MemoryBufferProcessor
{
	public static class Segment
	{
		public String url;
		public byte[] data;
		public boolean last;
		public boolean afterSeek;
		public int offset;
	}

	/**
	 * Filled by processBuffer and setLastErrorCode, and drained by the test thread with a timeout.
	 */
	public final LinkedBlockingQueue<Segment> segments = new LinkedBlockingQueue<Segment>();
	public final LinkedBlockingQueue<String> errors = new LinkedBlockingQueue<String>();
	/** Once this many segments have come, getBuffersInQueue answers a full queue. */
	public volatile int limit = Integer.MAX_VALUE;
	private volatile int mReceived = 0;

	public Segment next() throws InterruptedException
	{
		Segment segment = segments.poll(20, TimeUnit.SECONDS);
		assertNotNull("no segment", segment);
		return segment;
	}

	@Override
	public boolean processBuffer(String url, byte[] data, int bitrate, boolean lastSegment, boolean forceDiscontinuity, int segmentPosition, int segmentOffset, boolean segmentAfterSeek)
	{
		Segment segment = new Segment();
		segment.url = url;
		segment.data = data;
		segment.last = lastSegment;
		segment.afterSeek = segmentAfterSeek;
		segment.offset = segmentOffset;
		segments.add(segment);
		mReceived++;
		// Always accepts the segment; bitrate, discontinuity and position are not recorded.
		return true;
	}

	@Override
	public int getBuffersInQueue()
	{
		// Gives 0 until mReceived reaches limit and 4 from then on; for example, limit 1 gives 0
		// before the first segment and 4 after it.
		return mReceived >= limit ? 4 : 0;
	}

	@Override
	public boolean forceBufferProcessing()
	{
		return false;
	}

	@Override
	public void setLastErrorCode(int errorCode, int lastHttpErrorCode)
	{
		errors.add(errorCode + "," + lastHttpErrorCode);
	}

	@Override
	public int getNetsessionMode()
	{
		return 0;
	}

	@Override
	public int getBandwidth()
	{
		return 0;
	}
}
