/*
 * Feeds transport-stream and raw AAC segments into MediaCodecHelper using Robolectric's decoders
 * and a surface, and watches the IStreamPropertiesChange callbacks through latches. The set-up
 * registers the decoders, the listener and the surface before createStreamingMediaPlayer. Each
 * test enqueues segments, starts playback with setPlayingPauseState(true) and waits for the end,
 * an error or the stream's properties. The tear-down releases the player and clears the registered
 * decoders.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.akamai.media.decoder.TSExtractorTest;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Segments handed to MediaCodecHelper as VideoPlayerViewHardwareAdvanced.processBuffer hands them
 * are demuxed, decoded by Robolectric's MediaCodec and played through its AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecHelperTest {

	/**
	 * Keeps the last reported video and audio properties in volatile fields, so the test thread
	 * sees values written from another thread. Each event kind opens its own one-shot latch, and
	 * every callback answers 0.
	 */
	static class Events implements IStreamPropertiesChange {
		volatile int width, height, frameRate, channels, sampleRate;
		final CountDownLatch video = new CountDownLatch(1);
		final CountDownLatch bufferingStart = new CountDownLatch(1);
		final CountDownLatch bufferingEnd = new CountDownLatch(1);
		final CountDownLatch finished = new CountDownLatch(1);
		final CountDownLatch error = new CountDownLatch(1);

		public int onVideoPropertiesChange(int width, int height, int frameRate, int bitrate) {
			this.width = width;
			this.height = height;
			this.frameRate = frameRate;
			video.countDown();
			return 0;
		}

		public int onAudioPropertiesChange(int channels, int sampleRate, int bitrate) {
			this.channels = channels;
			this.sampleRate = sampleRate;
			return 0;
		}

		public int onStartBuffering() {
			bufferingStart.countDown();
			return 0;
		}

		public int onEndBuffering() {
			bufferingEnd.countDown();
			return 0;
		}

		public int onPlaybackFinished() {
			finished.countDown();
			return 0;
		}

		public int onError() {
			error.countDown();
			return 0;
		}
	}

	final Events events = new Events();
	final MediaCodecHelper helper = new MediaCodecHelper();

	@Before
	public void setUp() {
		PlayerTestSupport.addDecoders();
		helper.setOnStreamPropertiesChange(events);
		helper.setSurface(new Surface(new SurfaceTexture(0)));
		helper.createStreamingMediaPlayer();
	}

	@After
	public void tearDown() {
		helper.releasePlayer();
		ShadowMediaCodec.clearCodecs();
	}

	@Test
	public void playsSegmentsToTheEnd() throws Exception {
		// Only segment 0 is given at first, so the player runs dry after it: buffering starts, and
		// its end is not heard until the other segments arrive.
		helper.enqueueBuffer("low/seg0.ts", TSExtractorTest.segment(0), false, false, 100000, false, 0, 0);
		helper.setPlayingPauseState(true);

		assertTrue(events.video.await(20, TimeUnit.SECONDS));
		assertTrue(events.bufferingStart.await(20, TimeUnit.SECONDS));
		// Media time in ms: the audio clock starts at the first audio PTS (126000 at 90 kHz).
		long afterFirst = helper.getTimePosition();
		assertTrue(afterFirst >= 1400);
		assertEquals(1, events.bufferingEnd.getCount());

		for (int i = 1; i < 4; i++) {
			// Only segment 3 is flagged as last (i == 3), and the finished latch is awaited only
			// after it has been given.
			helper.enqueueBuffer("low/seg" + i + ".ts", TSExtractorTest.segment(i), false, false, 100000, i == 3, i, 0);
		}
		assertTrue(events.bufferingEnd.await(20, TimeUnit.SECONDS));
		assertTrue(events.finished.await(20, TimeUnit.SECONDS));
		assertTrue(helper.getTimePosition() > afterFirst);

		// These are the test stream's own properties: a 160x90 picture at 10 fps with mono 22050
		// Hz audio. The bitrate passed with each enqueueBuffer comes back as 100000.
		assertEquals(160, events.width);
		assertEquals(90, events.height);
		assertEquals(10, events.frameRate);
		assertEquals(100000, helper.getBitrateOfLastSegmentPushed());
		assertEquals(1, events.channels);
		assertEquals(22050, events.sampleRate);
		assertEquals(1, events.error.getCount());
	}

	@Test
	public void emptyVideoSamplesKeepTheirCodecInputs() throws Exception {
		// 12 video PES (PID 0x100) without payload after segment 0's frames: stuffing, then a 9-byte PES header.
		byte[] seg0 = TSExtractorTest.segment(0);
		// Adds twelve 188-byte packets. Each holds 6 header bytes, then 173 bytes of 0xFF from p+6
		// to p+179, then the 9-byte PES header that fills p+179 up to p+188.
		byte[] data = Arrays.copyOf(seg0, seg0.length + 12 * 188);
		for (int p = seg0.length; p < data.length; p += 188) {
			System.arraycopy(new byte[] { 0x47, 0x41, 0x00, 0x30, (byte) 174, 0 }, 0, data, p, 6);
			Arrays.fill(data, p + 6, p + 179, (byte) 0xFF);
			System.arraycopy(new byte[] { 0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0 }, 0, data, p + 179, 9);
		}
		// Playback must still reach its end with no error after samples that carry a header and no
		// data.
		helper.enqueueBuffer("low/seg0.ts", data, false, false, 100000, false, 0, 0);
		for (int i = 1; i < 4; i++) {
			helper.enqueueBuffer("low/seg" + i + ".ts", TSExtractorTest.segment(i), false, false, 100000, i == 3, i, 0);
		}
		helper.setPlayingPauseState(true);
		assertTrue(events.finished.await(20, TimeUnit.SECONDS));
		assertEquals(1, events.error.getCount());
	}

	@Test
	public void rawAacWithEmptyFramesAfter2147SecondsPlaysAtItsPosition() throws Exception {
		// ADTS 44100 Hz stereo: 12 frames without payload, then one of 3 bytes; the segment starts at 3000 s.
		byte[] data = new byte[12 * 7 + 10];
		for (int p = 0; p < 12 * 7; p += 7) {
			System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x00, (byte) 0xFF, (byte) 0xFC }, 0, data, p, 7);
		}
		System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x01, 0x5F, (byte) 0xFC, 1, 2, 3 }, 0, data, 12 * 7, 10);
		// Given as the last segment and starting at 3000 s, which is 3,000,000,000 µs, more than
		// an int holds (about 2147 s), so the position must stay within the first second after
		// 3,000,000 ms.
		helper.enqueueBuffer("audio.aac", data, true, false, 100000, true, 3000, 0);
		helper.setPlayingPauseState(true);
		assertTrue(events.finished.await(20, TimeUnit.SECONDS));
		assertTrue(helper.getTimePosition() >= 3000000 && helper.getTimePosition() < 3001000);
	}

	@Test
	public void aBrokenSegmentGivesAnError() throws Exception {
		byte[] broken = TSExtractorTest.segment(0);
		// Zeroes the byte at offset 564, the start of the fourth 188-byte packet, which is enough
		// for the helper to report onError.
		broken[188 * 3] = 0;
		helper.enqueueBuffer("low/seg0.ts", broken, false, false, 100000, false, 0, 0);
		helper.setPlayingPauseState(true);
		assertTrue(events.error.await(20, TimeUnit.SECONDS));
	}
}
