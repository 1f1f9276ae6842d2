/*
 * Tests MediaControlBarManager, the TV control bar, in a MediaPlayerController fragment, mostly on
 * the Native Basic player with Robolectric's MediaPlayer and in one case on the hardware-advanced
 * player. setUp adds the fragment, builds the manager with a listener that records each
 * RemoteControlAction the app hears, registers a 60-second clip, and sets jumps of 20 s forward
 * and 5 s back. Tests then play, move the looper, press media keys, and read the bar's visible
 * texts, its progress bar and the shared MediaSessionManager session. tearDown ends the media
 * session after each test.
 */
package com.akamai.uitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.akamai.ads.AdsInfo;
import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.PlayerTestSupport;
import com.akamai.media.VideoPlayerViewHardwareAdvanced;
import com.akamai.media.VideoPlayerViewNativeBasic;
import com.akamai.media.hls.HlsTestServer;
import com.akamai.uitv.MediaControlBarManager.RemoteControlAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaControlBarManagerTest {

    private static final String URL = "http://127.0.0.1:8080/vod/clip.mp4";

    private MediaPlayerController controller;
    private MediaControlBarManager manager;
    private VideoPlayerViewNativeBasic player;
    private final List<RemoteControlAction> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new MediaPlayerController();
        // commitNow attaches the fragment at once, so its view exists when the manager and texts
        // use it.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, controller).commitNow();
        // Every RemoteControlAction the manager passes to the app is added to heard.
        manager = new MediaControlBarManager(activity, heard::add, controller);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = new VideoPlayerViewNativeBasic(activity);
        // These static jumps apply to every manager: 20 s forward and 5 s back, so from 9 s,
        // fast-forward goes to 29 s and rewind then to 24 s.
        MediaControlBarManager.setFastForwardJumpSeconds(20);
        MediaControlBarManager.setRewindJumpSeconds(5);
    }

    @After
    public void tearDown() {
        // Ends the media session after each test, because all managers share MediaSessionManager's
        // single session.
        manager.endMediaSession();
    }

    private void play(int seconds) throws Exception {
        PlayerTestSupport.playBehindTheLicenceCheck(player, URL);
        // Starts the clip from the step after the licence check, then moves the main looper
        // forward by the given number of seconds.
        idle(seconds);
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The shown texts and the progress bar of the control bar. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Keeps only visible texts, so a hidden LIVE label is not counted.
        for (TextView text : views(controller.getView(), TextView.class, new ArrayList<>())) {
            if (text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private ProgressBar progressBar() {
        // The first progress bar in the bar's view tree, in depth-first order.
        return views(controller.getView(), ProgressBar.class, new ArrayList<>()).get(0);
    }

    /**
     * A depth-first walk that adds each view of the given type to found, a parent before its
     * children.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static MediaSession session() {
        // Reads the private mSession of the shared MediaSessionManager.
        return (MediaSession) PlayerTestSupport.get(MediaSessionManager.getSession(), "mSession");
    }

    @Test
    public void startEventSetsUpTheBarPositionsMoveItAndTheEndEndsTheSession() throws Exception {
        manager.setTitle("Clip");
        manager.setVideoPlayerView(player);

        // Before the start event the media keys do not act on the player.
        assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(heard.isEmpty());
        play(5);
        assertTrue(texts().contains("Clip"));
        // 1:00 is the 60000 ms duration shown as m:ss.
        assertTrue(texts().contains("1:00"));
        assertFalse(texts().contains("LIVE"));
        assertEquals(60000, progressBar().getMax());
        // The bar's max and progress are in milliseconds and getTimePosition is in seconds, so the
        // progress equals the position times 1000.
        assertEquals(player.getTimePosition() * 1000, progressBar().getProgress());
        assertTrue(progressBar().getProgress() > 0);

        idle(3);
        assertEquals(player.getTimePosition() * 1000, progressBar().getProgress());

        MediaSession session = session();
        assertTrue(session.isActive());
        // Idling past the end finishes the clip, which also deactivates the session.
        idle(60);
        assertTrue(player.isFinished());
        assertFalse(session.isActive());
        assertFalse(MediaSessionManager.getSession().isSessionActive());
    }

    @Test
    public void overTheHardwareAdvancedPlayerTheStartSetsUpTheBarAndAKeyPauses() throws Exception {
        PlayerTestSupport.addDecoders();
        HlsTestServer server = new HlsTestServer();
        VideoPlayerViewHardwareAdvanced hardwareAdvanced = new VideoPlayerViewHardwareAdvanced(controller.getActivity());
        PlayerTestSupport.Events events = new PlayerTestSupport.Events(true);
        manager.setTitle("Clip");
        manager.setVideoPlayerView(hardwareAdvanced);
        hardwareAdvanced.addEventsListener(events);
        try {
            // The player fires the start event on its own worker thread.
            PlayerTestSupport.playBehindTheLicenceCheck(hardwareAdvanced, server.url("/hls/master.m3u8"));
            PlayerTestSupport.await(() -> events.received.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED));

            assertTrue(texts().contains("Clip"));
            // The 4-second stream shows 0:04 and a 4000 ms bar, and the play/pause key pauses the
            // advanced player.
            assertTrue(texts().contains("0:04"));
            assertEquals(4000, progressBar().getMax());
            assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            assertTrue(hardwareAdvanced.isPaused());
        } finally {
            // Done in finally so a failed assertion still destroys the player, stops the server
            // and clears the codecs.
            hardwareAdvanced.onDestroy();
            server.stop();
            ShadowMediaCodec.clearCodecs();
        }
    }

    @Test
    public void remoteKeysPauseResumeAndSeekByTheJumpsAndTheAppHearsEachAction() throws Exception {
        manager.setVideoPlayerView(player);
        play(10);
        // The starting position in whole seconds, taken from the bar's progress in milliseconds.
        int position = progressBar().getProgress() / 1000;
        assertTrue(position > 0);

        assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(player.isPaused());
        // Seeking works while paused: fast-forward adds 20 s and rewind then takes 5 s, so 9 s
        // becomes 29 s and then 24 s.
        assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        idle(1);
        assertEquals(position + 20, player.getTimePosition());
        assertEquals((position + 20) * 1000, progressBar().getProgress());
        assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND));
        idle(1);
        assertEquals(position + 15, player.getTimePosition());
        assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player.isPaused());

        // Each key press gives the app exactly one action, in the order of the presses.
        assertEquals(List.of(RemoteControlAction.PAUSE, RemoteControlAction.FAST_FORWARD, RemoteControlAction.REWIND,
                RemoteControlAction.PLAY), heard);
    }

    @Test
    public void aPlayActionResumesAPlayerPausedOutsideTheBar() throws Exception {
        manager.setVideoPlayerView(player);
        play(5);
        // The player is paused directly rather than through the bar, and a PLAY action still
        // resumes it.
        player.pause();
        manager.onActionReceived(progressBar().getProgress(), RemoteControlAction.PLAY);
        assertFalse(player.isPaused());
    }

    @Test
    public void keysAreIgnoredBeforePrerollsDuringAdsAndWithHideControlsWhenLive() throws Exception {
        manager.setVideoPlayerView(player);
        play(10);
        int position = player.getTimePosition();

        // Ads announced: keys wait until the preroll starts.
        manager.onListenerRegistered();
        assertFalse(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(manager.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player.isPaused());

        // While an ad plays, play/pause still works but fast-forward does not seek.
        manager.onAdsStarted(new AdsInfo());
        assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(player.isPaused());
        assertTrue(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        idle(1);
        assertEquals(position, player.getTimePosition());
        manager.onAdsEnded();

        // With disableRemoteControlOnAds, an ad makes every key pass to the app.
        manager.disableRemoteControlOnAds();
        manager.onAdsStarted(new AdsInfo());
        assertFalse(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        manager.onAdsEnded();

        // hideControlsWhenLive ignores every key and action but the captions.
        manager.hideControlsWhenLive();
        assertFalse(manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        manager.onActionReceived(0, RemoteControlAction.REWIND);
        manager.onActionReceived(0, RemoteControlAction.CAPTION_ON);
        assertTrue(player.isPaused());
        assertEquals(List.of(RemoteControlAction.PAUSE, RemoteControlAction.FAST_FORWARD, RemoteControlAction.CAPTION_ON), heard);
    }

    @Test
    public void mediaSessionFollowsPlayAndPauseCarriesTitleAndSubtitleAndIsReleasedAtTheEnd() throws Exception {
        // The manager built in setUp has already made the shared session active.
        MediaSession session = session();
        assertTrue(session.isActive());
        // Robolectric's session service keeps nothing: what the session sends it is recorded here.
        Map<String, Object> sent = new HashMap<>();
        // Replaces the session's binder with a proxy that stores the first argument of each call
        // under the method's name, so the last playback state and the last metadata can be read
        // back.
        PlayerTestSupport.set(session, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class},
                (proxy, method, args) -> sent.put(method.getName(), args == null ? null : args[0])));
        manager.setTitle("Clip");
        manager.setSubtitle("Episode 1");
        manager.setVideoPlayerView(player);
        play(5);

        // Pausing publishes STATE_PAUSED at the bar's current progress in milliseconds; the
        // metadata carries the title and subtitle as display fields.
        manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        PlaybackState state = (PlaybackState) sent.get("setPlaybackState");
        assertEquals(PlaybackState.STATE_PAUSED, state.getState());
        assertEquals(progressBar().getProgress(), state.getPosition());
        MediaMetadata metadata = (MediaMetadata) sent.get("setMetadata");
        assertEquals("Clip", metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Episode 1", metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE));
        manager.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) sent.get("setPlaybackState")).getState());

        // Stopping the player publishes STATE_STOPPED and deactivates the session, and the binder
        // receives a destroySession call.
        player.stop();
        assertEquals(PlaybackState.STATE_STOPPED, ((PlaybackState) sent.get("setPlaybackState")).getState());
        assertFalse(session.isActive());
        assertTrue(sent.containsKey("destroySession"));
    }
}
