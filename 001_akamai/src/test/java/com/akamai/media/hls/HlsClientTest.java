/*
 * Plays HLS streams end to end with HlsClient against a new loopback HlsTestServer for each test.
 * A RecordingProcessor serves as the client's MemoryBufferProcessor, so each test can read back
 * the URL, bytes and flags of every segment handed on, and any error reported. Tests play the
 * bundled stream under /hls/ or register their own playlists with serve or put. They call
 * loadMainPlaylist before start, because start takes a bitrate from the returned variants. Every
 * wait on the processor times out after 20 seconds, so a stalled client fails the test instead of
 * hanging it.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.akamai.media.decoder.TSExtractorTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules the HLS client's job rests on, against the test stream served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsClientTest
{
	private HlsTestServer server;
	private RecordingProcessor processor;
	private HlsClient client;

	@Before
	public void setUp() throws Exception
	{
		server = new HlsTestServer();
		processor = new RecordingProcessor();
		client = new HlsClient(processor);
	}

	@After
	public void tearDown()
	{
		client.stop(true);
		server.stop();
	}

	/**
	 * Registers a fixed 200 reply at path and logs the request the way the default handler does.
	 * Set-Cookie is added only for a non-null cookie; that is how a test makes a playlist response
	 * set a cookie that later requests must carry.
	 */
	private void serve(String path, final byte[] data, final String cookie)
	{
		server.put(path, new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				server.log(exchange);
				if (cookie != null)
					exchange.getResponseHeaders().add("Set-Cookie", cookie);
				HlsTestServer.send(exchange, 200, data);
			}
		});
	}

	/**
	 * Starts at the first variant's bitrate with the other start arguments at -1, and fails the
	 * test if start refuses.
	 */
	private void play(String url) throws Exception
	{
		VariantItem[] variants = client.loadMainPlaylist(server.url(url));
		assertTrue(client.start(variants[0].getBitrate(), -1, -1, -1, true));
	}

	@Test
	public void aMediaPlaylistIsPlayedAsItsOnlyVariant() throws Exception
	{
		// A media playlist given as the main playlist comes back as a single variant with bitrate
		// 1.
		VariantItem[] variants = client.loadMainPlaylist(server.url("/hls/low/index.m3u8"));
		assertEquals(1, variants.length);
		assertEquals(1, variants[0].getBitrate());
		assertTrue(client.start(1, -1, -1, -1, true));
		assertEquals(server.url("/hls/low/seg0.ts"), processor.next().url);
	}

	@Test
	public void byteRangesAreRequestedWithTheMasterPlaylistCookies() throws Exception
	{
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// The two bundled segments are joined so that the byte ranges below cut them apart again;
		// the data checks hold only if segment(0) is 10528 bytes and segment(1) is 9400.
		joined.write(TSExtractorTest.segment(0));
		joined.write(TSExtractorTest.segment(1));
		final byte[] all = joined.toByteArray();
		serve("/br/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nmedia.m3u8\n".getBytes(), "token=abc; Path=/");
		// The second range has no @offset, so it continues where the first ended: 10528 bytes at 0
		// covers 0-10527, then 9400 bytes at 10528 covers 10528-19927.
		serve("/br/media.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n#EXT-X-BYTERANGE:10528@0\nall.ts\n"
				+ "#EXTINF:1.0,\n#EXT-X-BYTERANGE:9400\nall.ts\n#EXT-X-ENDLIST\n").getBytes(), null);
		server.put("/br/all.ts", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				server.log(exchange);
				// The header reads like bytes=0-10527; dropping the six characters of "bytes="
				// leaves an inclusive start and end, hence the +1 for copyOfRange's exclusive end.
				String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-");
				byte[] part = Arrays.copyOfRange(all, Integer.parseInt(range[0]), Integer.parseInt(range[1]) + 1);
				HlsTestServer.send(exchange, 206, part);
			}
		});

		play("/br/master.m3u8");
		RecordingProcessor.Segment first = processor.next();
		// A byte-range segment reaches the processor as the resource URL plus
		// akSDKRange=length-offset, which gives the two parts of all.ts distinct URLs.
		assertEquals(server.url("/br/all.ts?akSDKRange=10528-0"), first.url);
		assertArrayEquals(TSExtractorTest.segment(0), first.data);
		RecordingProcessor.Segment second = processor.next();
		assertEquals(server.url("/br/all.ts?akSDKRange=9400-10528"), second.url);
		assertArrayEquals(TSExtractorTest.segment(1), second.data);
		assertTrue(second.last);
		// Both range requests carry the cookie from the master playlist's response, although
		// neither the media playlist nor all.ts set one.
		assertTrue(server.requests.contains("/br/all.ts bytes=0-10527 token=abc"));
		assertTrue(server.requests.contains("/br/all.ts bytes=10528-19927 token=abc"));
	}

	@Test
	public void withoutAnIvTheMediaSequenceIsTheIvAndMethodNoneEndsDecryption() throws Exception
	{
		byte[] key = "0123456789abcdef".getBytes();
		// With no IV attribute the IV comes from the media sequence number, so the segment at
		// sequence 5 is encrypted with fifteen zero bytes followed by 5.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5}));
		serve("/iv/s5.ts", cipher.doFinal(TSExtractorTest.segment(0)), null);
		serve("/iv/key", key, null);
		serve("/iv/media.m3u8", ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n"
				+ "#EXTINF:1.0,\ns5.ts\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:1.0,\n../hls/low/seg1.ts\n#EXT-X-ENDLIST\n").getBytes(), null);

		play("/iv/media.m3u8");
		assertArrayEquals(TSExtractorTest.segment(0), processor.next().data);
		assertArrayEquals(TSExtractorTest.segment(1), processor.next().data);
	}

	@Test
	public void liveReloadHandsOnTheSegmentsAddedSinceTheLastLoad() throws Exception
	{
		final AtomicInteger loads = new AtomicInteger();
		server.put("/live/media.m3u8", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// The first two requests list seg0-seg2 at sequence 0, and every later one slides
				// to seg1-seg3 at sequence 1, so seg3 is the only segment a reload can add.
				int first = loads.getAndIncrement() < 2 ? 0 : 1;
				StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
				for (int i = first; i < first + 3; i++)
					playlist.append("#EXTINF:1.0,\n../hls/low/seg" + i + ".ts\n");
				HlsTestServer.send(exchange, 200, playlist.toString().getBytes());
			}
		});

		play("/live/media.m3u8");
		for (int i = 0; i < 3; i++)
			assertEquals(server.url("/hls/low/seg" + i + ".ts"), processor.next().url);
		// the reload is due one segment duration later on Robolectric's paused clock
		RecordingProcessor.Segment segment = null;
		for (int tries = 0; segment == null && tries < 20; tries++)
		{
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			segment = processor.segments.poll(1, TimeUnit.SECONDS);
		}
		assertNotNull("no reload", segment);
		assertEquals(server.url("/hls/low/seg3.ts"), segment.url);
		assertEquals(false, segment.last);
		assertTrue(client.isLive());
		assertTrue(loads.get() >= 3);
	}

	@Test
	public void seekMovesToTheSegmentHoldingThePositionAndThePositionFollows() throws Exception
	{
		// With limit 0 the processor reports a full queue from its first call; the limit is raised
		// only after the seek.
		processor.limit = 0;
		play("/hls/low/index.m3u8");
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms, for up to 20 real seconds, until the client knows the bundled
		// stream's 4-second duration.
		while (client.getDuration() != 4 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("the playlist's duration", 4, client.getDuration());

		// A position past the 4-second duration gives no result; 2 lands on seg2, and seg2's
		// start, 2, comes back as Offset.
		assertNull(client.seekTo(5));
		SeekResult seek = client.seekTo(2);
		assertEquals(server.url("/hls/low/seg2.ts"), seek.SegmentUrl);
		assertEquals(2, seek.Offset);
		processor.limit = Integer.MAX_VALUE;

		RecordingProcessor.Segment segment = processor.next();
		assertEquals(seek.SegmentUrl, segment.url);
		assertTrue(segment.afterSeek);
		assertEquals(2, client.getPosition(segment.url, 0).getPositionInDVR());
	}

	@Test
	public void aSeekToTheEndStartsTheLastSegmentAtItsStart() throws Exception
	{
		serve("/two/media.m3u8", ("#EXTM3U\n#EXTINF:2.0,\n../hls/low/seg0.ts\n#EXTINF:2.0,\n../hls/low/seg1.ts\n"
				+ "#EXT-X-ENDLIST\n").getBytes(), null);
		// Limit 1 lets exactly one segment through before the processor reports a full queue.
		processor.limit = 1;
		play("/two/media.m3u8");
		processor.next();
		// Each segment lasts 2 s: seeking to 1 gives the first segment at 0, and seeking to 4, the
		// very end, gives the second segment's start, 2, instead of no result.
		assertEquals(0, client.seekTo(1).Offset);
		SeekResult end = client.seekTo(4);
		assertEquals(2, end.Offset);
		processor.limit = Integer.MAX_VALUE;
		RecordingProcessor.Segment segment = processor.next();
		assertEquals(end.SegmentUrl, segment.url);
		assertEquals(0, segment.offset);
	}

	@Test
	public void aStartPositionInALivePlaylistOfTwoSegmentsStartsAtTheFirst() throws Exception
	{
		serve("/two/live.m3u8", "#EXTM3U\n#EXTINF:1.0,\n../hls/low/seg0.ts\n#EXTINF:1.0,\n../hls/low/seg1.ts\n".getBytes(), null);
		VariantItem[] variants = client.loadMainPlaylist(server.url("/two/live.m3u8"));
		// No #EXT-X-ENDLIST makes this playlist live; the start position 1 still begins at seg0.
		assertTrue(client.start(variants[0].getBitrate(), -1, -1, 1, true));
		assertEquals(server.url("/hls/low/seg0.ts"), processor.next().url);
	}

	@Test
	public void anHttpErrorReachesTheProcessor() throws Exception
	{
		// The default handler answers 404 for a missing resource, so the processor gets "0,404".
		assertNull(client.loadMainPlaylist(server.url("/hls/missing.m3u8")));
		assertEquals("0,404", processor.errors.poll(20, TimeUnit.SECONDS));
	}
}
