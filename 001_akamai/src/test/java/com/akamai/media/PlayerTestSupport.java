/*
 * Helpers shared by the player tests. They start playback past the licence check by calling
 * private player members through reflection, provide the HLS service binding and Robolectric
 * decoders, reset the process-wide config, and pump the paused main looper until a condition
 * holds. get and set reach private fields by name and turn any reflection failure into an
 * AssertionError, so a renamed field fails the test at once. Events records what a player listener
 * hears.
 */
package com.akamai.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.model.ConfigModel;
import com.akamai.utils.AMPConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;

/**
 * What the player tests of both parts share: the start of a play behind the licence check, the host's
 * part for the HLS service and the decoders, waits on the main looper, and an event recorder.
 */
public class PlayerTestSupport
{
	/** How long a wait for a whole playback may take. */
	public static final long TIMEOUT_MS = 60000;

	/**
	 * No licence can be had, so playUrl stops at its check: the load of a Native Basic or Hardware
	 * player runs from behind it, in the player's own objects, and the surface then gets its size.
	 */
	public static void playBehindTheLicenceCheck(VideoPlayerView player, String url) throws Exception
	{
		set(player, "mStreamUrl", url);
		// The method is looked up on the runtime class with getDeclaredMethod, so the player's own
		// class must declare requestPlaybackStart. surfaceChanged then gives the surface a 640x360
		// size.
		Method start = player.getClass().getDeclaredMethod("requestPlaybackStart");
		start.setAccessible(true);
		start.invoke(player);
		((SurfaceHolder.Callback) player).surfaceChanged(((SurfaceView) player).getHolder(), PixelFormat.RGBA_8888, 640, 360);
	}

	/**
	 * Hardware Advanced: a play call posts mPlayTask, whose playInternal checks the licence first. The
	 * task is awaited without letting the main looper's clock reach it and taken off, and what
	 * playInternal runs after the check is run in the player's own objects: the surface (the one
	 * Robolectric's holder lacks) and the engine on the codec helper, then MainPlaylistLoader on the
	 * stream URL the task would play.
	 */
	@SuppressWarnings("unchecked")
	public static void startBehindTheLicenceCheck(VideoPlayerViewHardwareAdvanced player, boolean audioOnly) throws Exception
	{
		Handler handler = (Handler) get(player, "mPlayHandler");
		Runnable task = (Runnable) get(player, "mPlayTask");
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// The timeout uses real time, and idleMainLooper only runs tasks that are already due, so
		// a delayed task shows up as posted but never runs. removeCallbacks then takes it off
		// before playInternal can reach its licence check.
		while (!handler.hasCallbacks(task))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		handler.removeCallbacks(task);
		IPlayerCodecHelper helper = (IPlayerCodecHelper) get(player, "mPlayerCodecHelper");
		// An audio-only play gets no surface, as with playAudioUrl.
		if (!audioOnly)
		{
			helper.setSurface(new Surface(new SurfaceTexture(0)));
		}
		helper.createStreamingMediaPlayer();
		// The first declared constructor of the inner class is used; its first parameter is the
		// enclosing player, and the player is also passed as the second argument. The task then
		// loads the stream URL the player holds at that moment.
		Constructor<?> loader = Class.forName(VideoPlayerViewHardwareAdvanced.class.getName() + "$MainPlaylistLoader")
				.getDeclaredConstructors()[0];
		loader.setAccessible(true);
		((AsyncTask<String, Void, String>) loader.newInstance(player, player)).execute(player.getStreamUrl());
	}

	/** Hardware Advanced: the surface gets its size, the URL is played and the play goes on from behind the licence check. */
	public static void playBehindTheLicenceCheck(VideoPlayerViewHardwareAdvanced player, String url) throws Exception
	{
		// The surface is sized first to 160x90, the test stream's picture size, before playUrl
		// posts the play task.
		player.surfaceChanged(player.getHolder(), PixelFormat.RGBA_8888, 160, 90);
		player.playUrl(url);
		startBehindTheLicenceCheck(player, false);
	}

	/** The host's part for the hardware player: the real AkamaiHLSService handed on bind, and the media its stream server's URL carries. */
	public static AkamaiHLSService bindTheHlsService()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, AkamaiHLSService.class);
		// Binding the intent to the service's onBind binder lets the player's bindService reach
		// the real service. The MediaPlayer shadow is told that the local RTSP URL holds 4000 ms
		// of media.
		AkamaiHLSService service = Robolectric.setupService(AkamaiHLSService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://localhost:7655/hls_stream.mp4"),
				new ShadowMediaPlayer.MediaInfo(4000, 0));
		return service;
	}

	/** Robolectric's decoders for the test stream: input buffers that hold a whole sample; the AAC decoder gives 1024 mono 16-bit frames each. */
	public static void addDecoders()
	{
		// Video gets 32768-byte input and output buffers and copies input to output. AAC gets
		// 8192-byte buffers, consumes the whole input and writes 2048 zero bytes, which is 1024
		// two-byte frames, whatever the input.
		ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(32768, 32768, (in, out) -> out.put(in)));
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new CodecConfig(8192, 8192, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[2048]);
		}));
	}

	/** ConfigModel is one for the whole process: an empty config leaves no beacon URL or dimensions to the next test. */
	public static void clearConfig()
	{
		ConfigModel.getInstance().loadConfig(new AMPConfig(null, "<config/>"));
	}

	/** Runs the main looper (where the service's and the player's handlers live) until done. */
	public static void await(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round first polls for up to 20 ms, letting other threads post, then moves the
			// main looper's clock on by 50 ms and runs what falls due.
			ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
			looper.poll(20);
			looper.idleFor(50, TimeUnit.MILLISECONDS);
		}
	}

	public static Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void set(Object target, String name, Object value)
	{
		try
		{
			field(target, name).set(target, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException
	{
		// getDeclaredField looks only at the target's own runtime class, so a field declared in a
		// superclass is not found.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Records the events, and the extended ones as "event,arg1,arg2"; answers the load request with allowLoad. */
	public static class Events implements IPlayerEventsListener
	{
		/**
		 * Copy-on-write lists, so threads other than the test's can add events while the test
		 * reads them.
		 */
		public final List<Integer> received = new CopyOnWriteArrayList<Integer>();
		public final List<String> extended = new CopyOnWriteArrayList<String>();
		private final boolean mAllowLoad;

		public Events(boolean allowLoad)
		{
			mAllowLoad = allowLoad;
		}

		@Override
		public boolean onPlayerEvent(int eventType)
		{
			received.add(eventType);
			// Answers false only for PLAYER_EVENT_TYPE_LOAD_REQUESTED when built with allowLoad
			// false; VideoPlayerContainerTest shows that this answer holds the load until resume.
			return mAllowLoad || eventType != PLAYER_EVENT_TYPE_LOAD_REQUESTED;
		}

		@Override
		public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2)
		{
			extended.add(eventType + "," + arg1 + "," + arg2);
			return true;
		}
	}
}
