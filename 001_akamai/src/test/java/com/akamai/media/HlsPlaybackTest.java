/*
 * Drives HlsClient against a local HlsTestServer with a RecordingProcessor taking the segments,
 * then checks each segment's URL, bytes, order and last flag. A BitrateSelector built on the
 * loaded variants picks the start and carries out a switch mid-stream.
 */
package com.akamai.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.HlsTestServer;
import com.akamai.media.hls.RecordingProcessor;
import com.akamai.media.hls.VariantItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HLS client as the in-process player drives it: main playlist, BitrateSelector, start, and the
 * segments handed to the MemoryBufferProcessor.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsPlaybackTest
{
	private HlsTestServer server;
	private RecordingProcessor processor;
	private HlsClient client;
	private BitrateSelector selector;

	@Before
	public void startPlayback() throws Exception
	{
		server = new HlsTestServer();
		processor = new RecordingProcessor();
		client = new HlsClient(processor);
		VariantItem[] variants = client.loadMainPlaylist(server.url("/hls/master.m3u8"));
		assertEquals(2, variants.length);
		// With these arguments the selector starts on the 150000 variant, which the first test
		// shows is served from high_enc.
		selector = new BitrateSelector(client, variants, 8000000, 1, 300000);
		assertEquals(150000, selector.getStartingBitrate());
	}

	@After
	public void stop()
	{
		client.stop(true);
		server.stop();
	}

	@Test
	public void handsOnEachSegmentOfTheStartingVariantDecryptedAndInOrder() throws Exception
	{
		assertTrue(client.start(selector.getStartingBitrate(), -1, -1, -1, true));
		for (int i = 0; i < 4; i++)
		{
			RecordingProcessor.Segment segment = processor.next();
			assertEquals(server.url("/hls/high_enc/seg" + i + ".ts"), segment.url);
			// The encrypted variant's segments arrive decrypted, each equal to the clear resource,
			// and only index 3 carries the last flag.
			assertArrayEquals(HlsTestServer.resource("/hls/high/seg" + i + ".ts"), segment.data);
			assertEquals(i == 3, segment.last);
		}
	}

	@Test
	public void bitrateSwitchCarriesOnAfterThePlayedSegment() throws Exception
	{
		// The limit is raised again only after doSwitchBitrate, so the segment taken next,
		// low/seg2, already follows the switch made at the second segment played.
		processor.limit = 2;
		client.start(selector.getStartingBitrate(), -1, -1, -1, true);
		processor.next();
		String played = processor.next().url;

		selector.switchBitrateDown();
		// switchBitrateDown makes the selector report a switch at the played segment, and
		// doSwitchBitrate continues on the low variant from the following segment up to seg3.
		assertTrue(selector.isBitrateSwitchNeeded(played, 0));
		selector.doSwitchBitrate(played, -1);
		processor.limit = Integer.MAX_VALUE;

		assertEquals(server.url("/hls/low/seg2.ts"), processor.next().url);
		RecordingProcessor.Segment last = processor.next();
		assertEquals(server.url("/hls/low/seg3.ts"), last.url);
		assertArrayEquals(HlsTestServer.resource("/hls/low/seg3.ts"), last.data);
		assertTrue(last.last);
	}
}
