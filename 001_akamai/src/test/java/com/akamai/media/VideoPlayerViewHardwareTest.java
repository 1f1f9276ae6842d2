package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;

import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.media.hls.HlsTestServer;
import com.akamai.media.hls.NativeHelper;
import com.akamai.media.hls.PlayingSegmentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
	private final List<Integer> events = new CopyOnWriteArrayList<Integer>();
	private final List<String> extendedEvents = new CopyOnWriteArrayList<String>();

	@Before
	public void bindTheRealService() throws Exception
	{
		server = new HlsTestServer();
		// The host's part: the binder handed on bind and the media the server's URL carries.
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AkamaiHLSService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AkamaiHLSService.class),
				service.onBind(new Intent(app, AkamaiHLSService.class)));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://localhost:7655/hls_stream.mp4"),
				new ShadowMediaPlayer.MediaInfo(4000, 0));
		player = new VideoPlayerViewHardware(app);
		player.setEventsListener(new IPlayerEventsListener()
		{
			@Override
			public boolean onPlayerEvent(int event)
			{
				events.add(event);
				return true;
			}

			@Override
			public boolean onPlayerExtendedEvent(int eventID, int whatType, int subtype)
			{
				extendedEvents.add(eventID + "," + whatType + "," + subtype);
				return true;
			}
		});
	}

	@After
	public void stopPlayer()
	{
		player.stop();
		idle();
		server.stop();
	}

	/** No licence can be had, so playUrl stops at its check: the load runs from behind it, in the player's own objects. */
	private void play(String url) throws Exception
	{
		set(player, "mStreamUrl", url);
		Method start = VideoPlayerViewHardware.class.getDeclaredMethod("requestPlaybackStart");
		start.setAccessible(true);
		start.invoke(player);
		player.surfaceChanged(player.getHolder(), PixelFormat.RGBA_8888, 320, 180);
	}

	/** Runs the main looper (where the service's and the player's handlers live) until done, for at most 20 s. */
	private static void await(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
			looper.poll(20);
			looper.idleFor(50, TimeUnit.MILLISECONDS);
		}
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	private NativeHelper streamServer()
	{
		return (NativeHelper) get(service, "mNativeHelper");
	}

	private String servedSegment()
	{
		PlayingSegmentInfo info = new PlayingSegmentInfo();
		return streamServer().getCurrentPosition(info) == 0 ? info.path : null;
	}

	private static Object get(Object target, String name)
	{
		try
		{
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void playsTheServersStreamOnceTheServiceHasLoadedTheVariantsAndStartedIt() throws Exception
	{
		play(server.url("/hls/master.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_STARTED));

		// The variants came back sorted, the first listed one plays, the server started after the second segment.
		assertEquals(2, player.getBitratesCount());
		assertEquals(100000, player.getBitrateByIndex(0));
		assertEquals(150000, player.getCurrentBitrate());
		assertEquals(4, player.getDuration());
		assertFalse(player.isLive());
		assertTrue(player.isPlaying());
		assertEquals(server.url("/hls/high_enc/seg0.ts"), servedSegment());
		await(() -> streamServer().getBuffersInQueue() == 4);
		await(() -> server.url("/hls/high_enc/seg0.ts").equals(player.getCurrentSegmentUrl()));
		assertEquals(List.of(PLAYER_EVENT_TYPE_LOADING, PLAYER_EVENT_TYPE_SIZE_CHANGE, PLAYER_EVENT_TYPE_STARTED,
				PLAYER_EVENT_TYPE_SWITCH), events.subList(0, 4));

		await(() -> player.getTimePosition() == 2);
		assertTrue(events.contains(PLAYER_EVENT_TYPE_POSITION_UPDATE));
		// Loopback is far faster than either variant: the higher one is recommended.
		assertTrue(extendedEvents.toString(), extendedEvents.stream().anyMatch(e -> e.startsWith(PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE + ",") && e.endsWith(",1")));
		assertFalse(player.isError());
	}

	/** The test stream served as live (media playlists without their end tag) under /live/. */
	private void serveLive()
	{
		server.put("/live/", exchange -> {
			server.log(exchange);
			String name = exchange.getRequestURI().getPath().substring("/live/".length());
			byte[] data = HlsTestServer.resource("/hls/" + name);
			if (name.endsWith("index.m3u8"))
				data = new String(data).replace("#EXT-X-ENDLIST", "").replace("#EXT-X-PLAYLIST-TYPE:VOD", "").getBytes();
			HlsTestServer.send(exchange, 200, data);
		});
	}

	@Test
	public void pauseAndResumeOfALiveStreamTellTheServiceAndStopUnbindsAndStopsTheServer() throws Exception
	{
		serveLive();
		play(server.url("/live/low/index.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_STARTED));
		assertTrue(player.isLive());

		player.pause();
		idle();
		assertTrue(player.isPaused());
		assertTrue(events.contains(PLAYER_EVENT_TYPE_PAUSE_REQUESTED));
		// The pause reached the service while it was playing: it keeps the stream's length at the pause (on
		// Android 3 and later the server itself is paused by its RTSP client, not by the service).
		assertEquals(4, get(service, "mStreamDuration"));
		player.resume();
		idle();
		assertTrue(player.isPlaying());
		assertTrue(events.contains(PLAYER_EVENT_TYPE_RESUME_REQUESTED));

		player.stop();
		idle();
		assertEquals(PLAYER_EVENT_TYPE_FINISHED, (int) events.get(events.size() - 1));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(get(player, "mConnection")));
		assertNull(get(service, "mClient"));
		assertEquals(0, streamServer().getBuffersInQueue());
		assertNull(servedSegment());
	}

	@Test
	public void seekAndBitrateSwitchGoThroughTheServiceAndPlaybackCarriesOnFromTheRightSegment() throws Exception
	{
		play(server.url("/hls/master.m3u8"));
		await(() -> streamServer().getBuffersInQueue() == 4 && player.isPlaying());

		player.seek(2, 0);
		assertTrue(player.isSeeking());
		await(() -> extendedEvents.contains(PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED + ",2,0"));
		await(() -> server.url("/hls/high_enc/seg2.ts").equals(player.getCurrentSegmentUrl()));
		assertEquals(2, player.getTimePosition());
		assertEquals(server.url("/hls/high_enc/seg2.ts"), servedSegment());

		player.switchBitrateDown();
		assertEquals(100000, player.getCurrentBitrate());
		await(() -> server.url("/hls/low/seg2.ts").equals(player.getCurrentSegmentUrl()));
		assertTrue(events.lastIndexOf(PLAYER_EVENT_TYPE_SWITCH) > events.lastIndexOf(PLAYER_EVENT_TYPE_START_REBUFFERING));
		assertEquals(2, player.getTimePosition());
		assertEquals("/hls/low/seg2.ts null null", server.requests.stream().filter(r -> r.startsWith("/hls/low/seg")).findFirst().get());
		await(() -> player.getTimePosition() == 3);
	}

	@Test
	public void aLiveStreamWhoseServerStreamCompletesIsRecoveredAtTheBitrateItPlayed() throws Exception
	{
		serveLive();
		play(server.url("/live/master.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_STARTED));
		assertEquals(150000, player.getCurrentBitrate());
		events.clear();
		server.requests.clear();

		player.onCompletion((MediaPlayer) get(player, "mMediaPlayer"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_END_REBUFFERING));
		assertEquals(PLAYER_EVENT_TYPE_START_REBUFFERING, (int) events.get(0));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/live/high_enc/seg")));
		assertTrue(player.isPlaying());
	}

	@Test
	public void anUnreachablePlaylistEndsInTheErrorEventWithTheErrorCodeSet() throws Exception
	{
		HlsTestServer gone = new HlsTestServer();
		gone.stop();
		play(gone.url("/hls/master.m3u8"));
		await(() -> events.contains(PLAYER_EVENT_TYPE_ERROR));
		assertEquals(VideoPlayerView.ERROR_NETWORK_UNAVAILABLE, player.getLastErrorCode());
		assertEquals(0, player.getLastHttpErrorCode());
		assertFalse(player.isPlaying());
	}
}
