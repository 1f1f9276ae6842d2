/*
 * Exercises VideoPlayerContainer as an app would. It checks that a loaded config reaches the
 * player's analytics beacon, that a mode change replaces and stops the child player, and how each
 * player type ends when its licence check fails. A local HlsTestServer serves the stream and the
 * beacon and records requests. The HLS service is bound before each test, and the process-wide
 * config is cleared after each.
 */
package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.akamai.media.PlayerTestSupport.Events;
import com.akamai.media.hls.HlsTestServer;
import com.akamai.model.ConfigModel;
import com.akamai.utils.AMPConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player as an app reaches it: through VideoPlayerContainer.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerContainerTest
{
	/**
	 * Field initialisers run for each test instance, so every test gets its own container and
	 * server.
	 */
	private final VideoPlayerContainer container = new VideoPlayerContainer(RuntimeEnvironment.getApplication());
	private final HlsTestServer server = startServer();

	/** The hardware player binds the HLS service, as declared in the manifest. */
	@Before
	public void declareService()
	{
		PlayerTestSupport.bindTheHlsService();
	}

	@After
	public void stopServer()
	{
		server.stop();
		PlayerTestSupport.clearConfig();
	}

	@Test
	public void eachModeGivesItsPlayerAndStopsTheOldOneAndConfigReachesThePlayersAnalytics() throws Exception
	{
		final CountDownLatch beacon = new CountDownLatch(1);
		// Every request gets an empty 200, and the latch opens only for a fullScreen event, which
		// setFullScreen(true) must send.
		server.put("/beacon", exchange -> {
			if (exchange.getRequestURI().getQuery().contains("event=fullScreen"))
				beacon.countDown();
			HlsTestServer.send(exchange, 200, new byte[0]);
		});
		AMPConfig config = new AMPConfig(null, "<config><mediaanalytics><config>" + server.url("/beacon")
				+ "</config></mediaanalytics></config>");
		container.loadConfig(config);
		assertEquals(server.url("/beacon"), ConfigModel.getInstance().getMediaAnalyticsBeacon());
		container.getVideoPlayer().setFullScreen(true);
		assertTrue(beacon.await(10, TimeUnit.SECONDS));

		// Each row pairs the requested mode with the mode that results. AUTOMATIC and NONE both
		// end in HARDWARE_ADVANCED, so after the AUTOMATIC step the NONE step is the only one that
		// keeps its player.
		int[][] modes = {
				{ VideoPlayerContainer.MODE_SOFTWARE, VideoPlayerContainer.MODE_SOFTWARE },
				{ VideoPlayerContainer.MODE_HARDWARE, VideoPlayerContainer.MODE_HARDWARE },
				{ VideoPlayerContainer.MODE_HARDWARE_ADVANCED, VideoPlayerContainer.MODE_HARDWARE_ADVANCED },
				{ VideoPlayerContainer.MODE_NATIVE_BASIC, VideoPlayerContainer.MODE_NATIVE_BASIC },
				{ VideoPlayerContainer.MODE_AUTOMATIC, VideoPlayerContainer.MODE_HARDWARE_ADVANCED },
				{ VideoPlayerContainer.MODE_NONE, VideoPlayerContainer.MODE_HARDWARE_ADVANCED } };
		Class<?>[] players = { VideoPlayerViewSoftware.class, VideoPlayerViewHardware.class,
				VideoPlayerViewHardwareAdvanced.class, VideoPlayerViewNativeBasic.class,
				VideoPlayerViewHardwareAdvanced.class, VideoPlayerViewHardwareAdvanced.class };
		for (int i = 0; i < modes.length; i++)
		{
			VideoPlayerView old = container.getVideoPlayer();
			// A fresh listener on the outgoing player records whether the change stopped it.
			Events oldEvents = new Events(true);
			old.setEventsListener(oldEvents);

			container.setMode(modes[i][0]);
			VideoPlayerView player = container.getVideoPlayer();
			assertEquals(modes[i][1], container.getMode());
			assertSame(players[i], player.getClass());
			assertEquals(1, container.getChildCount());
			assertSame(player, container.getChildAt(0));
			// The old player was stopped (the software one reports it only after playing).
			boolean changed = player != old;
			// Worked through: step 2 replaces the software player, and nothing is expected from
			// it. Step 5 replaces NATIVE_BASIC, which must hear FINISHED. Step 6 keeps the same
			// player, so changed is false.
			assertEquals(changed && !(old instanceof VideoPlayerViewSoftware),
					oldEvents.received.contains(PLAYER_EVENT_TYPE_FINISHED));
			assertEquals(i != modes.length - 1, changed);
		}
	}

	@Test
	public void aForgedLicenceEndsEveryPlayerInTheErrorEventWithNothingLoaded()
	{
		int[] modes = { VideoPlayerContainer.MODE_SOFTWARE, VideoPlayerContainer.MODE_HARDWARE,
				VideoPlayerContainer.MODE_NATIVE_BASIC, VideoPlayerContainer.MODE_HARDWARE_ADVANCED };
		for (int mode : modes)
		{
			container.setMode(mode);
			VideoPlayerView player = container.getVideoPlayer();
			Events events = playWithForgedLicence(player, new Events(true));

			assertTrue(mode + ": " + events.received, events.received.contains(PLAYER_EVENT_TYPE_ERROR));
			assertTrue(player.isLicenseExpired());
			assertFalse(player.isPlaying());
		}
		// No mode sent any request to the server, so the failed licence stopped every play before
		// the playlist was fetched.
		assertEquals(new ArrayList<String>(), server.requests);
	}

	@Test
	public void aListenerHearsTheLoadRequestAndCanHoldTheLoadUntilResume()
	{
		VideoPlayerView player = container.getVideoPlayer();
		// With allowLoad false, the listener's false answer holds the load, so LOAD_REQUESTED is
		// the only event heard.
		Events events = playWithForgedLicence(player, new Events(false));
		assertEquals(List.of(PLAYER_EVENT_TYPE_LOAD_REQUESTED), events.received);

		// resume lets the held load go on. Once the surface arrives it reaches LOADING and then
		// the error event, still without any request.
		player.resume();
		surfaceArrives(player);
		assertEquals(List.of(PLAYER_EVENT_TYPE_LOAD_REQUESTED, PLAYER_EVENT_TYPE_LOADING, PLAYER_EVENT_TYPE_ERROR),
				events.received);
		assertEquals(new ArrayList<String>(), server.requests);
	}

	private Events playWithForgedLicence(VideoPlayerView player, Events events)
	{
		player.setEventsListener(events);
		player.setLicense("forged-licence");
		player.playUrl(server.url("/hls/master.m3u8"));
		surfaceArrives(player);
		return events;
	}

	/** The platform gives the player's surface its size, and the main looper runs what that starts. */
	private static void surfaceArrives(VideoPlayerView player)
	{
		// Players that are not a SurfaceHolder.Callback skip the size step. One second of looper
		// time lets the play task they posted run.
		if (player instanceof SurfaceHolder.Callback)
			((SurfaceHolder.Callback) player).surfaceChanged(null, PixelFormat.RGBA_8888, 640, 360);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static HlsTestServer startServer()
	{
		try
		{
			// The constructor throws IOException, which a field initialiser cannot pass on, so it
			// is rethrown unchecked.
			return new HlsTestServer();
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
