/*
 * Plays the hardware view against a real HLS service and a local HTTP test server, driving
 * Robolectric's main looper. The tests cover playback, pause, seek, bitrate switch, live recovery
 * and failure. Each test starts playback through PlayerTestSupport's licence bypass, then uses
 * await until the listener's recorded events or the service's stream server reach the expected
 * state. The stream server is reached by reflection into a private field of the service, and the
 * segment path it serves is compared with URLs built by the test server. Teardown stops the
 * player, runs the looper work that queues, and only then stops the server.
 */
package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;
import static com.akamai.media.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.media.hls.HlsTestServer;
import com.akamai.media.hls.NativeHelper;
import com.akamai.media.hls.PlayingSegmentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The hardware player with the real AkamaiHLSService bound to it: the service loads the test stream from
 * 127.0.0.1 and hands its segments to the stream server's stand-in, the player plays the server's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewHardwareTest
{
	private HlsTestServer server;
	private AkamaiHLSService service;
	private VideoPlayerViewHardware player;
	/**
	 * One listener records both plain event codes (received) and extended events as strings
	 * (extended); its true flag is the opposite of the listener the software view test builds with
	 * false to hold a load.
	 */
	private final Events heard = new Events(true);
	/**
	 * These are the listener's own list objects, not copies, so clearing them in a test also
	 * clears what the listener has recorded.
	 */
	private final List<Integer> events = heard.received;
	private final List<String> extendedEvents = heard.extended;

	@Before
	public void bindTheRealService() throws Exception
	{
		server = new HlsTestServer();
		// Comes from the statically imported PlayerTestSupport and returns the live service
		// instance whose private fields the tests read.
		service = bindTheHlsService();
		player = new VideoPlayerViewHardware(RuntimeEnvironment.getApplication());
		player.setEventsListener(heard);
	}

	@After
	public void stopPlayer()
	{
		player.stop();
		// Running queued looper work between the two stops lets messages posted by the player's
		// stop run before the server goes away.
		idle();
		server.stop();
	}

	private static void idle()
	{
		// Advances Robolectric's main looper by one simulated second and runs every message due
		// within it; tests call it twice where a late message could still add an event.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	private NativeHelper streamServer()
	{
		// Reflection on a private field of the service; the tests treat the NativeHelper as the
		// local stream server the player reads from.
		return (NativeHelper) get(service, "mNativeHelper");
	}

	private String servedSegment()
	{
		PlayingSegmentInfo info = new PlayingSegmentInfo();
		// getCurrentPosition fills info and returns 0 on success; any other result is reported as
		// null, which the stop test expects once nothing is served.
		return streamServer().getCurrentPosition(info) == 0 ? info.path : null;
	}

	@Test
	public void playsTheServersStreamToTheEndOnceTheServiceHasLoadedTheVariantsAndStartedIt() throws Exception
	{
		playBehindTheLicenceCheck(player, server.url("/hls/master.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_STARTED));

		// The variants came back sorted, the first listed one plays, the server started after the second segment.
		assertEquals(2, player.getBitratesCount());
		assertEquals(100000, player.getBitrateByIndex(0));
		assertEquals(150000, player.getCurrentBitrate());
		// The four-second duration matches the four segments, seg0 to seg3, and the four buffers
		// awaited below.
		assertEquals(4, player.getDuration());
		assertFalse(player.isLive());
		assertTrue(player.isPlaying());
		assertEquals(server.url("/hls/high_enc/seg0.ts"), servedSegment());
		await(() -> streamServer().getBuffersInQueue() == 4);
		await(() -> server.url("/hls/high_enc/seg0.ts").equals(player.getCurrentSegmentUrl()));
		// Only the first four events are fixed; position updates and later events follow in an
		// order this test does not pin down.
		assertEquals(List.of(PLAYER_EVENT_TYPE_LOADING, PLAYER_EVENT_TYPE_SIZE_CHANGE, PLAYER_EVENT_TYPE_STARTED,
				PLAYER_EVENT_TYPE_SWITCH), events.subList(0, 4));

		await(() -> player.getTimePosition() == 2);
		assertTrue(events.contains(PLAYER_EVENT_TYPE_POSITION_UPDATE));
		// Loopback is far faster than either variant: the higher one is recommended.
		assertTrue(extendedEvents.toString(), extendedEvents.stream().anyMatch(e -> e.startsWith(PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE + ",") && e.endsWith(",1")));
		assertFalse(player.isError());

		// The server serves each segment for its playing time; past the last one the service reports the end, once.
		await(() -> events.contains(PLAYER_EVENT_TYPE_FINISHED));
		idle();
		idle();
		// Two more idle seconds give a duplicate end event time to arrive; the check after it
		// proves no position update came after the end.
		assertEquals(1, events.stream().filter(e -> e == PLAYER_EVENT_TYPE_FINISHED).count());
		assertTrue(events.lastIndexOf(PLAYER_EVENT_TYPE_POSITION_UPDATE) < events.indexOf(PLAYER_EVENT_TYPE_FINISHED));
		assertTrue(player.isFinished());
	}

	@Test
	public void aPauseHoldsTheServersStreamAndAfterResumeTheEndComesOnceTheRestHasPlayed() throws Exception
	{
		playBehindTheLicenceCheck(player, server.url("/hls/master.m3u8"));
		await(() -> player.getTimePosition() == 1);
		// Pausing at one second leaves segments 1 to 3 unplayed.
		player.pause();

		// The paused MediaPlayer's RTSP client holds the server: the clock passes the rest of the stream, no end.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertTrue(player.isPaused());
		// Five simulated seconds are longer than the whole stream, yet the position stays at 1.
		assertEquals(1, player.getTimePosition());
		assertFalse(events.contains(PLAYER_EVENT_TYPE_FINISHED));

		player.resume();
		// Under Robolectric uptimeMillis follows the simulated clock, so the difference below
		// counts simulated time advanced while awaiting, not wall time.
		long resumedAt = SystemClock.uptimeMillis();
		await(() -> events.contains(PLAYER_EVENT_TYPE_FINISHED));
		// Segments 1 to 3 are left: at least two seconds of them.
		assertTrue(SystemClock.uptimeMillis() - resumedAt >= 2000);
		idle();
		assertEquals(1, events.stream().filter(e -> e == PLAYER_EVENT_TYPE_FINISHED).count());
	}

	@Test
	public void analyticsIsToldTheOnDemandStreamIsDeliveredOnDemand() throws Exception
	{
		player.setMediaAnalyticsConfigUrl(server.url("/beacon"));
		playBehindTheLicenceCheck(player, server.url("/hls/master.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_STARTED));
		Object plugin = get(player, "mAnalyticsPlugin");
		// The dimensions map is declared in the plugin's superclass, so the field is looked up
		// there and opened by reflection.
		Field dimensions = plugin.getClass().getSuperclass().getDeclaredField("mDimensions");
		dimensions.setAccessible(true);
		assertEquals("O", ((Map<?, ?>) dimensions.get(plugin)).get("deliveryType"));
	}

	@Test
	public void pauseAndResumeOfALiveStreamTellTheServiceAndStopUnbindsAndStopsTheServer() throws Exception
	{
		// serveLive switches the test server to a live stream; this test opens the variant
		// playlist directly, without a master.
		server.serveLive();
		playBehindTheLicenceCheck(player, server.url("/live/low/index.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_STARTED));
		assertTrue(player.isLive());

		// The main looper runs with the clock held: the server serves the window's three segments in 3 s.
		player.pause();
		// Without a duration, idle() runs only messages already due and leaves the clock where it
		// is, so the live window is not used up.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPaused());
		assertTrue(events.contains(PLAYER_EVENT_TYPE_PAUSE_REQUESTED));
		// The pause reached the service while it was playing: it keeps the stream's length at the pause (on
		// Android 3 and later the server itself is paused by its RTSP client, not by the service).
		assertEquals(4, get(service, "mStreamDuration"));
		player.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		assertTrue(events.contains(PLAYER_EVENT_TYPE_RESUME_REQUESTED));

		player.stop();
		idle();
		// Stopping a live stream records FINISHED as its last event.
		assertEquals(PLAYER_EVENT_TYPE_FINISHED, (int) events.get(events.size() - 1));
		// mConnection is the player's service connection; Robolectric lists it as unbound once
		// unbindService has been called with it.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(get(player, "mConnection")));
		// After stop, the service has no client, the stream server's queue is empty and it serves
		// no segment.
		assertNull(get(service, "mClient"));
		assertEquals(0, streamServer().getBuffersInQueue());
		assertNull(servedSegment());
	}

	@Test
	public void seekAndBitrateSwitchGoThroughTheServiceAndPlaybackCarriesOnFromTheRightSegment() throws Exception
	{
		playBehindTheLicenceCheck(player, server.url("/hls/master.m3u8"));
		// The seek starts only once all four segments are queued and playback is running.
		await(() -> streamServer().getBuffersInQueue() == 4 && player.isPlaying());

		// seek(2, 0) asks for second 2, and the extended event awaited below carries the same two
		// arguments.
		player.seek(2, 0);
		assertTrue(player.isSeeking());
		await(() -> extendedEvents.contains(PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED + ",2,0"));
		await(() -> server.url("/hls/high_enc/seg2.ts").equals(player.getCurrentSegmentUrl()));
		assertEquals(2, player.getTimePosition());
		assertEquals(server.url("/hls/high_enc/seg2.ts"), servedSegment());

		player.switchBitrateDown();
		assertEquals(100000, player.getCurrentBitrate());
		await(() -> server.url("/hls/low/seg2.ts").equals(player.getCurrentSegmentUrl()));
		// A bitrate switch rebuffers first, so its SWITCH event must come after the last
		// rebuffering start.
		assertTrue(events.lastIndexOf(PLAYER_EVENT_TYPE_SWITCH) > events.lastIndexOf(PLAYER_EVENT_TYPE_START_REBUFFERING));
		assertEquals(2, player.getTimePosition());
		// The first low-variant request is for seg2, so the switch resumed at the current segment
		// rather than from seg0; the rest of the line is what the test server logs for that
		// request.
		assertEquals("/hls/low/seg2.ts null null", server.requests.stream().filter(r -> r.startsWith("/hls/low/seg")).findFirst().get());
		await(() -> player.getTimePosition() == 3);
	}

	@Test
	public void aLiveStreamWhoseServerStreamCompletesIsRecoveredAtTheBitrateItPlayed() throws Exception
	{
		server.serveLive();
		playBehindTheLicenceCheck(player, server.url("/live/master.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_STARTED));
		assertEquals(150000, player.getCurrentBitrate());
		// With both lists cleared, the checks below see only what the recovery produced.
		events.clear();
		server.requests.clear();

		// Calling onCompletion by hand, with the view's own MediaPlayer fetched by reflection,
		// makes the server stream complete in the middle of a live stream.
		player.onCompletion((MediaPlayer) get(player, "mMediaPlayer"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_END_REBUFFERING));
		assertEquals(PLAYER_EVENT_TYPE_START_REBUFFERING, (int) events.get(0));
		// A request for a high_enc segment shows the recovery reloaded the 150000 variant it was
		// playing, not the lower one.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/live/high_enc/seg")));
		assertTrue(player.isPlaying());
	}

	@Test
	public void anUnreachablePlaylistEndsInTheErrorEventWithTheErrorCodeSet() throws Exception
	{
		// A server started and stopped at once leaves a URL with nothing listening, so loading the
		// playlist fails to connect.
		HlsTestServer gone = new HlsTestServer();
		gone.stop();
		playBehindTheLicenceCheck(player, gone.url("/hls/master.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_ERROR));
		assertEquals(VideoPlayerView.ERROR_NETWORK_UNAVAILABLE, player.getLastErrorCode());
		// No HTTP status came back, so the HTTP error code stays 0.
		assertEquals(0, player.getLastHttpErrorCode());
		assertFalse(player.isPlaying());
	}
}
