/*
 * Feeds playlist text straight to PlayListParser.load, with no network. A master playlist yields
 * stream variants whose URLs are resolved against the playlist URL, with codec and resolution
 * details. A media playlist yields timed segments, and a failed load keeps the earlier playlist as
 * history.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayListParserTest
{
	@Test
	public void masterPlaylistGivesVariantsAndMediaPlaylistGivesTimedSegments()
	{
		PlayListParser parser = new PlayListParser();
		parser.load("http://127.0.0.1/a/master.m3u8", "#EXTM3U\n"
				+ "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",URI=\"audio.m3u8\"\n"
				+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,CODECS=\"avc1.42001e,mp4a.40.2\",BANDWIDTH=300000,RESOLUTION=320x180\n"
				+ "low/index.m3u8\n"
				+ "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=50000,URI=\"iframes.m3u8\"\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=300000\n"
				+ "http://127.0.0.1/b/backup.m3u8\n", null);
		assertTrue(parser.isValid());
		assertTrue(parser.isMasterPlaylist());
		ArrayList<MediaSegmentsInfo> variants = parser.items();
		// Only the EXT-X-STREAM-INF entries count: the EXT-X-MEDIA and I-frame lines add no
		// variant, and an equal bandwidth does not merge two variants.
		assertEquals(2, variants.size());
		assertEquals("http://127.0.0.1/a/low/index.m3u8", variants.get(0).getUrl());
		assertEquals(300000, variants.get(0).getBandwidth());
		assertEquals(320, variants.get(0).getVideoResolutionWidth());
		// avc1.42001e maps to the Baseline profile, and mp4a.40.2 to AAC-LC.
		assertEquals("Baseline", variants.get(0).getVideoCodecProfile());
		assertEquals("AAC-LC", variants.get(0).getAudioCodec());
		assertEquals("http://127.0.0.1/b/backup.m3u8", variants.get(1).getUrl());
		assertEquals(300000, variants.get(1).getBandwidth());

		PlayListParser media = new PlayListParser();
		media.load("http://127.0.0.1/a/low/index.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n"
				+ "#EXTINF:1.5,\ns0.ts\n#EXTINF:2.0,title\ns1.ts\n#EXTINF:0.6,\n/c/s2.ts\n#EXT-X-ENDLIST\n", null);
		assertTrue(media.isValid());
		assertFalse(media.isMasterPlaylist());
		assertTrue(media.isComplete());
		// The durations 1.5, 2.0 and 0.6 sum to 4.1 s, reported as 5. The third segment starts
		// after 3.5 s, reported as position 4, and its sequence is 7 + 2 = 9.
		assertEquals(5, media.getDuration());
		MediaSegmentsInfo last = media.items().get(2);
		assertEquals("http://127.0.0.1/c/s2.ts", last.getUrl());
		assertEquals(9, last.getMediaSequence());
		assertEquals(4, last.getPosition());
		assertEquals(0.6f, last.getDuration(), 0.001f);
		// Lookup by URL ignores case.
		assertSame(last, media.getItemByUrl("HTTP://127.0.0.1/c/S2.ts"));

		// the next load keeps this one as history; a text without #EXTM3U is no playlist
		ArrayList<MediaSegmentsInfo> before = media.items();
		media.load("http://127.0.0.1/a/low/index.m3u8", "#EXTINF:1.0,\ns3.ts\n", null);
		assertFalse(media.isValid());
		assertSame(before, media.getLastPlaylist().items());
		// A parser built from another one holds no items of its own.
		assertNull(new PlayListParser(media).items());
	}
}
