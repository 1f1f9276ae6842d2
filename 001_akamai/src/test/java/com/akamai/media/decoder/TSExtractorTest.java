/*
 * Tests the TS demuxer on segments of the HLS test stream and on a hand-built raw AAC buffer. Each
 * extractor is given whole segments with setDataSource, and a track is chosen with selectTrack (1
 * video, 2 audio). Samples are then pulled with readSampleData and advance until a negative size
 * marks the end. Sample times are microseconds after a base that getBaseSampleTime gives in
 * milliseconds (PTS / 90). The base carries across continuous segments until reset, resetBaseTime
 * or resetTime.
 */
package com.akamai.media.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import com.akamai.media.hls.HlsTestServer;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The demuxer on the HLS test stream (low/segN.ts: H.264 160x90 at 10 fps, AAC-LC mono 22050 Hz,
 * first video PTS 130180 and first audio PTS 126000 at 90 kHz).
 */
@RunWith(RobolectricTestRunner.class)
public class TSExtractorTest {

	public static byte[] segment(int n) throws IOException {
		// Segments are read from the test server's resources, not over HTTP.
		return HlsTestServer.resource("/hls/low/seg" + n + ".ts");
	}

	static int countSamples(TSExtractor extractor) {
		ByteBuffer buffer = ByteBuffer.allocate(65536);
		int count = 0;
		// A negative size means the selected track has no more samples in the current data;
		// advance steps to the next one.
		while (extractor.readSampleData(buffer, 0) >= 0) {
			count++;
			extractor.advance();
		}
		return count;
	}

	@Test
	public void findsTheTracksInPatAndPmtReadsTheSpsAndPutsPesPacketsTogether() throws IOException {
		TSExtractor extractor = new TSExtractor();
		extractor.setDataSource(segment(0));
		assertTrue(extractor.hasAudioTrack());
		assertFalse(extractor.isRawAAC());

		// selectTrack returns the track's format, or null when there is no such track, as in the
		// raw AAC test.
		MediaFormat video = extractor.selectTrack(1);
		assertEquals("video/avc", video.getString(MediaFormat.KEY_MIME));
		assertEquals(10, video.getInteger(MediaFormat.KEY_FRAME_RATE));
		// 160x96 coded, cropped to 90, read from the SPS.
		assertEquals(160, video.getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(90, video.getInteger(MediaFormat.KEY_HEIGHT));
		// The SPS goes to the codec with a 4-byte start code, as NALSPSParser reads it.
		assertEquals(ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x67 }), video.getByteBuffer("csd-0").limit(5));
		ByteBuffer sample = ByteBuffer.allocate(65536);
		int size = extractor.readSampleData(sample, 0);
		// One access unit per PES, in Annex-B form, starting with the IDR frame's NAL units.
		assertTrue(size > 1000);
		assertEquals(1, sample.get(3));
		// countSamples starts with the sample already read, so the segment holds 10 video access
		// units, one second at 10 fps.
		assertEquals(10, countSamples(extractor));

		assertEquals("audio/mp4a-latm", extractor.selectTrack(2).getString(MediaFormat.KEY_MIME));
		// Selecting audio reads that track from its start: 23 AAC frames of 1024 samples at 22050
		// Hz, about 1.07 s.
		assertEquals(23, countSamples(extractor));
	}

	@Test
	public void timesSamplesFromTheBaseAcrossSegmentsAndRestartsAtADiscontinuity() throws IOException {
		TSExtractor extractor = new TSExtractor();
		ByteBuffer buffer = ByteBuffer.allocate(65536);
		extractor.setDataSource(segment(0));
		extractor.selectTrack(1);
		extractor.readSampleData(buffer, 0);
		// The first sample read sets the base, so its own time is 0; the base is its PTS in
		// milliseconds, 130180 / 90 = 1446.
		assertEquals(0, extractor.getSampleTime());
		assertEquals(130180 / 90, extractor.getBaseSampleTime());
		extractor.advance();
		extractor.readSampleData(buffer, 0);
		// The next frame comes 9000 ticks later at 10 fps, which is 100000 µs.
		assertEquals(100000, extractor.getSampleTime());

		// A continuous segment keeps the track and the base; advance steps onto its first sample.
		extractor.setDataSource(segment(1));
		extractor.advance();
		assertTrue(extractor.readSampleData(buffer, 0) > 0);
		// Ticks become microseconds by multiplying by 100/9: 220180 - 130180 = 90000 ticks,
		// 1000000 µs.
		assertEquals((220180 - 130180) * 100 / 9, extractor.getSampleTime());

		// The audio of segments 0 and 1 runs on without a gap.
		extractor.reset();
		extractor.setDataSource(segment(0));
		extractor.selectTrack(2);
		long last = 0;
		while (extractor.readSampleData(buffer, 0) >= 0) {
			last = extractor.getSampleTime();
			extractor.advance();
		}
		extractor.setDataSource(segment(1));
		extractor.advance();
		extractor.readSampleData(buffer, 0);
		// One AAC frame of 1024 samples lasts 1024 * 1000000 / 22050 = 46439 µs after segment 0's
		// last sample; the 20 µs tolerance covers PTS rounding.
		assertEquals(last + 1024 * 1000000L / 22050, extractor.getSampleTime(), 20);

		// After a discontinuity the next sample read is the new base.
		extractor.resetBaseTime();
		extractor.setDataSource(segment(3));
		extractor.selectTrack(2);
		extractor.readSampleData(buffer, 0);
		assertEquals(0, extractor.getSampleTime());
		// Segment 3's first audio PTS, 401853, becomes the new base: 401853 / 90 = 4465 ms.
		assertEquals(401853 / 90, extractor.getBaseSampleTime());
	}

	@Test
	public void readsAdtsHeadersOfRawAac() throws IOException {
		// An ID3 tag of 4 bytes, then two AAC-LC frames, 44100 Hz (index 4), stereo, 7-byte headers,
		// payloads of 3 and 2 bytes.
		byte[] raw = new byte[] { 'I', 'D', '3', 4, 0, 0, 0, 0, 0, 4, 1, 2, 3, 4,
				(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x01, 0x5F, (byte) 0xFC, 11, 12, 13,
				(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x01, 0x3F, (byte) 0xFC, 21, 22 };
		TSExtractor extractor = new TSExtractor();
		extractor.setDataSource(raw);
		// Without TS packets the data is taken as raw AAC, which has only an audio track, so
		// asking for video gives null.
		assertTrue(extractor.isRawAAC());
		assertTrue(extractor.hasAudioTrack());
		assertNull(extractor.selectTrack(1));

		MediaFormat format = extractor.selectTrack(2);
		assertEquals(44100, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
		assertEquals(2, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
		// AudioSpecificConfig: object type 2 (LC), rate index 4, 2 channels.
		assertEquals(ByteBuffer.wrap(new byte[] { 0x12, 0x10 }), format.getByteBuffer("csd-0"));

		ByteBuffer buffer = ByteBuffer.allocate(16);
		// Only the payload is returned, with the 7-byte header left out.
		assertEquals(3, extractor.readSampleData(buffer, 0));
		assertArrayEquals(new byte[] { 11, 12, 13 }, java.util.Arrays.copyOf(buffer.array(), 3));
		assertEquals(0, extractor.getSampleTime());
		extractor.advance();
		buffer.clear();
		assertEquals(2, extractor.readSampleData(buffer, 0));
		// Raw AAC is timed by counting frames: 1024 * 1000000 / 44100 = 23219 µs for the second
		// frame.
		assertEquals(1024 * 1000000L / 44100, extractor.getSampleTime());

		// Raw AAC has no timestamps: its clock counts on across segments until resetTime.
		extractor.setDataSource(raw);
		extractor.selectTrack(2);
		extractor.readSampleData(buffer, 0);
		// Reloading the same data carries on after the two frames already read: 2 * 23219.95,
		// truncated to 46439 µs.
		assertEquals(2 * 1024 * 1000000L / 44100, extractor.getSampleTime());
		extractor.resetTime();
		extractor.readSampleData(buffer, 0);
		assertEquals(0, extractor.getSampleTime());
		assertEquals(0, extractor.getBaseSampleTime());
	}

	@Test
	public void refusesACorruptPacketAndAnUnknownSegment() throws IOException {
		byte[] data = segment(0);
		// Offset 188 * 10 is the first byte of the eleventh 188-byte packet, where the 0x47 sync
		// byte belongs; any other value there must make setDataSource throw.
		data[188 * 10] = 0x46;
		try {
			new TSExtractor().setDataSource(data);
			fail("a lost sync byte must throw");
		} catch (IOException expected) {
		}
		try {
			new TSExtractor().setDataSource("<html>not found</html>".getBytes());
			fail("a segment that is neither TS nor ADTS must throw");
		} catch (IOException expected) {
		}
	}
}
