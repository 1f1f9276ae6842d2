/*
 * Plays the HLS test stream through VideoPlayerViewHardwareAdvanced with Robolectric's decoders
 * and records what both listeners hear as strings in one ordered list. Tests can then check both
 * that an event happened and what came before it. The segment-info listener can park the player's
 * thread at a chosen segment until the test releases it, so pause, seek and bitrate switches land
 * at a known point. Because the main looper is paused, every wait pumps it until the condition
 * holds or the real-time timeout passes. tearDown frees any parked thread before destroying the
 * player.
 */
package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.akamai.media.decoder.TSExtractorTest;
import com.akamai.media.hls.HlsTestServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * VideoPlayerViewHardwareAdvanced playing the test stream (src/test/resources/hls) served on
 * 127.0.0.1, heard through a listener on the player. No licence can be had, so each play starts
 * at the public play call and goes on from behind the licence check in playInternal.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewHardwareAdvancedTest {

	/** In the order heard: "e<event>", "x<event>:<arg1>:<arg2>", and "s<path>" for segment event 1. */
	final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * The decrypted bytes handed to the segment-info listener, keyed by path relative to the
	 * server root.
	 */
	final Map<String, byte[]> segmentData = new ConcurrentHashMap<>();
	/** Segment event 2: "<path> <ms>". */
	final List<String> progress = new CopyOnWriteArrayList<>();
	/** getTimePositionMS at each position event. */
	final List<Long> positions = new CopyOnWriteArrayList<>();

	/** The segment-info listener holds the segment whose URL ends so (and with it processBuffer) until release(). */
	volatile String holdAt;
	/**
	 * reached is released when the listener parks, and proceed is what the listener waits on. A
	 * release() with nothing parked stays as a permit and lets the next hold pass at once.
	 */
	volatile String held;
	final Semaphore reached = new Semaphore(0);
	final Semaphore proceed = new Semaphore(0);

	HlsTestServer server;
	VideoPlayerViewHardwareAdvanced player;

	@Before
	public void setUp() throws Exception {
		PlayerTestSupport.addDecoders();
		server = new HlsTestServer();
		player = new VideoPlayerViewHardwareAdvanced(RuntimeEnvironment.getApplication());
		player.setEventsListener(new IPlayerEventsListener() {
			public boolean onPlayerEvent(int event) {
				events.add("e" + event);
				// The position is read inside the callback, so each entry matches the event that
				// reported it.
				if (event == PLAYER_EVENT_TYPE_POSITION_UPDATE) {
					positions.add(player.getTimePositionMS());
				}
				return true;
			}

			public boolean onPlayerExtendedEvent(int event, int arg1, int arg2) {
				events.add("x" + event + ":" + arg1 + ":" + arg2);
				return true;
			}
		});
		player.setSegmentInfoListener(new ISegmentInfoListener() {
			public boolean onPlayerExtendedEvent(int event, String url, byte[] data) {
				// Paths are kept relative to the server root, for example "hls/high_enc/seg0.ts",
				// the form the tests compare against.
				String path = url.substring(server.url("/").length());
				events.add("s" + path);
				segmentData.put(path, data);
				// holdAt is cleared before parking, so only one segment is held per setting. The
				// wait on proceed is bounded at 30 s, so a test that never releases does not block
				// the player's thread for good.
				if (holdAt != null && path.endsWith(holdAt)) {
					holdAt = null;
					held = path;
					reached.release();
					try {
						proceed.tryAcquire(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				return true;
			}

			public boolean onPlayerExtendedEvent(int event, String url, int offset) {
				// An empty path before the space means the progress named no segment.
				progress.add(url.replace(server.url("/"), "") + " " + offset);
				return true;
			}
		});
	}

	@After
	public void tearDown() {
		// Ten permits let any parked thread go on before onDestroy.
		proceed.release(10);
		player.onDestroy();
		server.stop();
		ShadowMediaCodec.clearCodecs();
	}

	Object field(String name) {
		return PlayerTestSupport.get(player, name);
	}

	void play(String path) throws Exception {
		PlayerTestSupport.playBehindTheLicenceCheck(player, server.url(path));
	}

	/** Runs the main looper (the progress loop, posted tasks) until the condition holds. */
	void await(BooleanSupplier condition) {
		await(condition, 100);
	}

	/** The same, moving the main looper's clock on by the given milliseconds each round. */
	void await(BooleanSupplier condition, long step) {
		// A failure lists the events heard so far. Each round moves the main looper's clock by
		// step ms and runs what falls due, then sleeps 10 ms of real time so the player's threads
		// can move; a step of 0 runs only what is already due.
		long end = System.currentTimeMillis() + PlayerTestSupport.TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out; heard " + events, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void awaitEvent(String event) {
		await(() -> events.contains(event));
	}

	/** Waits for the held segment and returns its path. */
	String awaitHeld() {
		// Using tryAcquire as the condition uses up the one permit the listener released, so the
		// next awaitHeld waits for a new hold.
		await(reached::tryAcquire);
		return held;
	}

	void release() {
		proceed.release();
	}

	/** Waits for the event, then for the segment to be heard after it. */
	void awaitSegmentAfter(String event, String segment) {
		awaitEvent(event);
		// Compares the last occurrence of the segment with the first of the event, so a segment
		// also heard before the event still has to be heard again after it.
		await(() -> events.lastIndexOf(segment) > events.indexOf(event));
	}

	@Test
	public void playsTheStreamToTheEnd() throws Exception {
		play("/hls/master.m3u8");
		awaitEvent("e" + PLAYER_EVENT_TYPE_STARTED);
		assertTrue(player.isPlaying());
		assertFalse(player.isLive());
		// Four 1-second segments give 4 here, which agrees with positions up to 4000 ms and
		// getTimePosition up to 4.
		assertEquals(4, player.getDuration());
		// The decoder's clock, from the first position on.
		await(() -> player.getTimePositionMS() > 0);
		awaitEvent("e" + PLAYER_EVENT_TYPE_FINISHED);

		// LOAD_REQUESTED is the very first event, and LOADING, STARTED and the first
		// POSITION_UPDATE follow in that order.
		assertEquals(0, events.indexOf("e" + PLAYER_EVENT_TYPE_LOAD_REQUESTED));
		assertTrue(events.indexOf("e" + PLAYER_EVENT_TYPE_LOADING) < events.indexOf("e" + PLAYER_EVENT_TYPE_STARTED));
		assertTrue(events.indexOf("e" + PLAYER_EVENT_TYPE_STARTED) < events.indexOf("e" + PLAYER_EVENT_TYPE_POSITION_UPDATE));
		for (long position : positions) {
			assertTrue(position >= 0 && position <= 4000);
		}
		assertTrue(player.getTimePosition() >= 0 && player.getTimePosition() <= 4);
		// What the decoder found in the segments: the picture and the variant they came from.
		assertTrue(events.contains("e" + PLAYER_EVENT_TYPE_SIZE_CHANGE));
		assertEquals(160, player.getVideoWidth());
		assertEquals(90, player.getVideoHeight());
		assertEquals(10.0, player.getEncodedFPS(), 0);
		// The starting variant is the 150000 one, whose high_enc segments are checked below.
		assertEquals(150000, player.getCurrentBitrate());
		assertTrue(player.isFinished());
		assertFalse(player.isPlaying());
		assertFalse(events.contains("e" + PLAYER_EVENT_TYPE_ERROR));
		// The segment-info listener heard each segment, decrypted: the clear one the encrypted one was made from.
		for (int i = 0; i < 4; i++) {
			String path = "hls/high_enc/seg" + i + ".ts";
			assertTrue(events.contains("s" + path));
			assertArrayEquals(HlsTestServer.resource("/hls/high/seg" + i + ".ts"), segmentData.get(path));
		}
		// Progress in the playing segment; it is named while the decoder holds it (Robolectric's
		// decoder drains each segment at once, so often it is not).
		assertFalse(progress.isEmpty());
		for (String entry : progress) {
			String segment = entry.split(" ")[0];
			assertTrue(segment.isEmpty() || segmentData.containsKey(segment));
		}
	}

	@Test
	public void pausesResumesAndStops() throws Exception {
		// The player is parked while handing over seg2, so pause, resume and stop all happen
		// mid-stream.
		holdAt = "seg2.ts";
		play("/hls/master.m3u8");
		awaitHeld();
		assertTrue(player.isPlaying());

		player.pause();
		assertTrue(events.contains("e" + PLAYER_EVENT_TYPE_PAUSE_REQUESTED));
		assertTrue(player.isPaused());
		assertFalse(player.isPlaying());

		player.resume();
		assertTrue(events.contains("e" + PLAYER_EVENT_TYPE_RESUME_REQUESTED));
		assertFalse(player.isPaused());
		assertTrue(player.isPlaying());

		player.stop();
		assertTrue(events.contains("e" + PLAYER_EVENT_TYPE_FINISHED));
		assertTrue(player.isFinished());
		assertFalse(player.isPlaying());
		assertEquals(-1, player.getTimePositionMS());
		// The parked thread goes on only after the player has stopped.
		release();
	}

	@Test
	public void seekResumesFromTheSegmentOfThePosition() throws Exception {
		// With manual switching on, the segment after the seek is expected on the same high_enc
		// variant.
		player.setManualSwitching(true);
		holdAt = "seg1.ts";
		play("/hls/master.m3u8");
		awaitHeld();
		await(() -> player.getTimePositionMS() > 0);

		// The seek is requested while the player is parked on seg1. After release the success
		// event carries 3 and 0, and the next segment heard is seg3: one 1-second segment per
		// second of position.
		player.seek(3, 0);
		assertTrue(player.isSeeking());
		release();
		awaitSegmentAfter("x" + PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED + ":3:0", "shls/high_enc/seg3.ts");
		assertTrue(events.indexOf("e" + PLAYER_EVENT_TYPE_START_REBUFFERING) < events.indexOf("x11:3:0"));
		// The decoder's clock is not read here: Robolectric's AudioTrack counts the frames written
		// as played, so across a seek that clock jumps as a device's does not.
		awaitEvent("e" + PLAYER_EVENT_TYPE_FINISHED);
		assertFalse(player.isSeeking());
	}

	@Test
	public void seeksInAndToTheLiveEdgeOfALivePlaylist() throws Exception {
		// The low variant's playlist without its end: a live window of 4 segments; the live point,
		// where playback starts, is 3 segments from the end (1 s into the window).
		server.serveLive();
		play("/live/low/index.m3u8");
		awaitEvent("e" + PLAYER_EVENT_TYPE_STARTED);
		// In a 4-segment window with the live point 3 segments from the end, the first segment
		// played is index 4 − 3 = 1.
		assertEquals("slive/low/seg1.ts", events.stream().filter(e -> e.startsWith("s")).findFirst().get());
		assertTrue(player.isLive());
		assertEquals(0, player.getDuration());
		assertEquals(1, player.getDVRLength());
		await(() -> player.getTimePositionMS() > 0);

		// Seeking to 0 goes to the window's first segment, seg0. seekToLive then reports 1, the
		// live point, and plays seg1 again.
		player.seek(0, 0);
		awaitSegmentAfter("x" + PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED + ":0:0", "slive/low/seg0.ts");
		await(() -> !player.isSeeking());
		player.seekToLive();
		awaitSegmentAfter("x" + PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED + ":1:0", "slive/low/seg1.ts");
	}

	@Test
	public void switchesBetweenTheVariants() throws Exception {
		player.setManualSwitching(true);
		// Under this ceiling the player starts on the low variant.
		player.setMaxBitrate(120000);
		holdAt = "seg0.ts";
		play("/hls/master.m3u8");
		assertEquals("hls/low/seg0.ts", awaitHeld());
		assertEquals(2, player.getBitratesCount());
		assertEquals(100000, player.getBitrateByIndex(0));
		assertEquals(150000, player.getBitrateByIndex(1));
		assertEquals(0, player.getIndexByBitrate(120000));
		assertEquals(1, player.getIndexByBitrate(150000));

		// Four switch calls are made, but only three SWITCH_REQUESTED events are counted at the
		// end. Raising the ceiling between the two ups lets seg1 come from high_enc.
		player.switchBitrateUp();
		player.setMaxBitrate(8000000);
		player.switchBitrateUp();
		// Each new holdAt is set before release(), so the next segment handed over is parked and
		// the switch can be checked on it.
		holdAt = "seg1.ts";
		release();
		assertEquals("hls/high_enc/seg1.ts", awaitHeld());
		// The reported bitrate is awaited, not asserted, because it need not change at the moment
		// the new variant's segment is handed over.
		await(() -> player.getCurrentBitrate() == 150000);

		player.switchBitrateDown();
		holdAt = "seg2.ts";
		release();
		assertEquals("hls/low/seg2.ts", awaitHeld());
		await(() -> player.getCurrentBitrate() == 100000);

		// Picks the variant by index; index 1 is 150000.
		player.setBitrateToPlay(1);
		release();
		awaitEvent("shls/high_enc/seg3.ts");
		await(() -> player.getCurrentBitrate() == 150000);
		awaitEvent("e" + PLAYER_EVENT_TYPE_FINISHED);
		assertEquals(3, events.stream().filter(("e" + PLAYER_EVENT_TYPE_SWITCH_REQUESTED)::equals).count());
		assertTrue(events.contains("e" + PLAYER_EVENT_TYPE_SWITCH));
	}

	@Test
	public void playsAudioOnlyWithoutASurface() throws Exception {
		// playAudioUrl posts the task before the surface has a size, and audioOnly true leaves the
		// surface unset, so the picture size stays 0x0.
		player.playAudioUrl(server.url("/hls/master.m3u8"));
		// The play task was posted although the surface has no size yet.
		PlayerTestSupport.startBehindTheLicenceCheck(player, true);
		awaitEvent("e" + PLAYER_EVENT_TYPE_STARTED);
		awaitEvent("e" + PLAYER_EVENT_TYPE_FINISHED);
		assertTrue(events.contains("shls/high_enc/seg3.ts"));
		assertEquals(0, player.getVideoWidth());
		assertEquals(0, player.getVideoHeight());
		assertFalse(events.contains("e" + PLAYER_EVENT_TYPE_ERROR));
	}

	@Test
	public void playsTheHlsUrlOfAFeed() throws Exception {
		// The MP4 entry comes before the HLS one, and the player must still take the HLS URL, as
		// AMPFeed prefers it.
		String feed = AMPFeedTest.feed(AMPFeedTest.content("video/mp4", server.url("/clip.mp4")) + ","
				+ AMPFeedTest.content("application/x-mpegURL", server.url("/hls/master.m3u8")));
		server.put("/feed.json", exchange -> HlsTestServer.send(exchange, 200, feed.getBytes()));
		player.surfaceChanged(player.getHolder(), PixelFormat.RGBA_8888, 160, 90);
		player.playFeedFromUrl(server.url("/feed.json"));
		PlayerTestSupport.startBehindTheLicenceCheck(player, false);
		assertEquals(server.url("/hls/master.m3u8"), player.getStreamUrl());
		assertEquals("Clip title", player.getFeed().getClipTitle());
		awaitEvent("shls/high_enc/seg0.ts");

		// The JSON is parsed at once, so the new stream URL is already set before the play is
		// started past the licence check again.
		player.playFeedFromJson(AMPFeedTest.feed(AMPFeedTest.content("application/x-mpegURL", server.url("/hls/low/index.m3u8"))));
		assertEquals(server.url("/hls/low/index.m3u8"), player.getStreamUrl());
		assertEquals(server.url("/hls/low/index.m3u8"), player.getFeed().getStreamUrl());
		PlayerTestSupport.startBehindTheLicenceCheck(player, false);
		awaitEvent("shls/low/seg0.ts");
	}

	@Test
	public void fullScreenModesSetTheMeasuredSize() throws Exception {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.addView(player, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		play("/hls/master.m3u8");
		// The measurements below depend on the picture size, so the test waits until the decoder
		// has reported a width of 160.
		await(() -> player.getVideoWidth() == 160);

		// Mode 2 (the default) keeps the picture's aspect ratio in the space given.
		measure();
		// 160x90 fitted to the 640 width offered gives 640 × 90 / 160 = 360 in height.
		assertEquals(640, player.getMeasuredWidth());
		assertEquals(360, player.getMeasuredHeight());
		assertTrue(player.isFullScreen());

		// Mode 1 sets the layout width to the picture's own 160, so the view measures 160x90 and
		// no longer counts as full screen.
		player.setFullScreenMode(1);
		assertEquals(160, player.getLayoutParams().width);
		measure();
		assertEquals(160, player.getMeasuredWidth());
		assertEquals(90, player.getMeasuredHeight());
		assertFalse(player.isFullScreen());

		// Full screen switches to mode 3, which takes the whole 640x480 offered; the two
		// FULLSCREEN_MODE_CHANGE events counted are one for each change.
		player.setFullScreen(true);
		assertEquals(3, player.getFullScreenMode());
		assertEquals(LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
		measure();
		assertEquals(640, player.getMeasuredWidth());
		assertEquals(480, player.getMeasuredHeight());
		assertEquals(2, events.stream().filter(("e" + PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE)::equals).count());
	}

	void measure() {
		// Offers exactly 640x480, as a parent would.
		player.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
	}

	@Test
	public void aMissingPlaylistOrFeedEndsInTheErrorEvent() throws Exception {
		play("/hls/missing.m3u8");
		awaitEvent("e" + PLAYER_EVENT_TYPE_ERROR);
		assertEquals(2, player.getLastErrorCode());
		assertEquals(404, player.getLastHttpErrorCode());
		assertFalse(player.isPlaying());

		// Cleared so that the second wait sees only the feed's error.
		events.clear();
		player.playFeedFromUrl(server.url("/missing.json"));
		awaitEvent("e" + PLAYER_EVENT_TYPE_ERROR);
		assertEquals(4, player.getLastErrorCode());
		assertNull(player.getFeed());
	}

	void serveABrokenSegment() throws Exception {
		byte[] broken = TSExtractorTest.segment(0);
		// Breaks segment 0 at offset 564, the start of its fourth packet, as in
		// MediaCodecHelperTest.
		broken[188 * 3] = 0;
		server.put("/broken/seg0.ts", exchange -> HlsTestServer.send(exchange, 200, broken));
		// Every segment URI is pointed back at the clear low variant except seg0, which stays
		// relative to /broken/ and so resolves to the broken copy.
		String playlist = new String(HlsTestServer.resource("/hls/low/index.m3u8"))
				.replace("seg", "../hls/low/seg").replace("../hls/low/seg0", "seg0");
		server.put("/broken/index.m3u8", exchange -> HlsTestServer.send(exchange, 200, playlist.getBytes()));
	}

	@Test
	public void aSegmentTheDecoderCannotReadIsPlayedAgainOnTheNativeHelper() throws Exception {
		// The native library's stand-in is there (IS_LOADED): the player asks to play the stream
		// again on the native helper, and no error or end is heard. The replay starts behind the
		// licence check again.
		serveABrokenSegment();
		play("/broken/index.m3u8");
		// A step of 0 runs only tasks already due, so the replay is caught as a second
		// LOAD_REQUESTED without moving the looper's clock.
		await(() -> events.indexOf("e" + PLAYER_EVENT_TYPE_LOAD_REQUESTED) != events.lastIndexOf("e" + PLAYER_EVENT_TYPE_LOAD_REQUESTED), 0);
		// For the replay, the player's helper field now holds a NativeMediaPlayerHelper.
		assertTrue(field("mPlayerCodecHelper") instanceof NativeMediaPlayerHelper);
		PlayerTestSupport.startBehindTheLicenceCheck(player, false);
		// Hearing the broken segment a second time shows that the replay fetched the stream again
		// from its start.
		await(() -> events.indexOf("sbroken/seg0.ts") != events.lastIndexOf("sbroken/seg0.ts"), 0);
		assertFalse(events.contains("e" + PLAYER_EVENT_TYPE_ERROR));
		assertFalse(events.contains("e" + PLAYER_EVENT_TYPE_FINISHED));
	}

	@Test
	public void withoutTheNativeLibraryASegmentTheDecoderCannotReadEndsInTheErrorEvent() throws Exception {
		serveABrokenSegment();
		// IS_LOADED is static, so its value is saved and restored in finally, leaving the other
		// tests unaffected.
		boolean loaded = NativeMediaPlayerHelper.IS_LOADED;
		NativeMediaPlayerHelper.IS_LOADED = false;
		try {
			play("/broken/index.m3u8");
			awaitEvent("e" + PLAYER_EVENT_TYPE_ERROR);
			// With IS_LOADED false, the failure reports error code 6, and playback still reaches
			// FINISHED.
			assertEquals(6, player.getLastErrorCode());
			awaitEvent("e" + PLAYER_EVENT_TYPE_FINISHED);
			assertFalse(player.isPlaying());
		} finally {
			NativeMediaPlayerHelper.IS_LOADED = loaded;
		}
	}
}
