package com.akamai.uimobile.generic.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerView;
import com.akamai.uimobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The overlay over a VideoPlayerContainer whose player is the library's Native Basic player (the
 * platform MediaPlayer, Robolectric's here), with a controls layout made in code as an app would.
 * Playback is driven behind the licence check: the player's own post-check steps are run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsOverlayTest {

    private static final String URL = "http://127.0.0.1/clip.mp4";

    private Activity activity;
    private VideoPlayerContainer container;
    private VideoPlayerView player;
    private PlayerControlsOverlay overlay;
    private ImageButton playPause, replayTo, skipTo, volume, quality, cc, fullScreen;
    private SeekBar scrubBar;
    private TextView position, duration, remaining, live;
    private final List<Integer> codes = new ArrayList<>();
    private final List<Integer> playerEvents = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new VideoPlayerContainer(activity);
        container.setMode(VideoPlayerContainer.MODE_NATIVE_BASIC);
        overlay = new PlayerControlsOverlay(activity, null);

        LinearLayout controls = new LinearLayout(activity);
        playPause = add(controls, new ImageButton(activity));
        replayTo = add(controls, new ImageButton(activity));
        skipTo = add(controls, new ImageButton(activity));
        volume = add(controls, new ImageButton(activity));
        quality = add(controls, new ImageButton(activity));
        cc = add(controls, new ImageButton(activity));
        fullScreen = add(controls, new ImageButton(activity));
        scrubBar = add(controls, new SeekBar(activity));
        position = add(controls, new TextView(activity));
        duration = add(controls, new TextView(activity));
        remaining = add(controls, new TextView(activity));
        live = add(controls, new TextView(activity));
        overlay.addView(controls);

        FrameLayout root = new FrameLayout(activity);
        root.addView(container);
        root.addView(overlay);
        activity.setContentView(root);

        // The device's music volume is up.
        ((AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        overlay.setVideoPlayerContainer(container);
        overlay.managePlayPause(playPause.getId());
        overlay.manageScrubbing(scrubBar.getId(), live.getId());
        overlay.manageCurrentPosition(position.getId());
        overlay.manageVideoDuration(duration.getId());
        overlay.manageTimeRemaining(remaining.getId());
        overlay.manageReplayToPosition(replayTo.getId(), 10);
        overlay.manageSkipToPosition(skipTo.getId(), 10);
        overlay.manageVolume(volume.getId(), android.R.drawable.ic_lock_silent_mode_off, android.R.drawable.ic_lock_silent_mode);
        overlay.manageQualityLevels(quality.getId());
        overlay.manageClosedCaptions(cc.getId(), android.R.drawable.checkbox_on_background, android.R.drawable.checkbox_off_background);
        overlay.manageFullScreen(fullScreen.getId());
        overlay.addEventsListener(codes::add);

        player = container.getVideoPlayer();
        player.addEventsListener(new IPlayerEventsListener() {
            @Override
            public boolean onPlayerEvent(int event) {
                playerEvents.add(event);
                return true;
            }

            @Override
            public boolean onPlayerExtendedEvent(int eventID, int whatType, int subtype) {
                return true;
            }
        });
    }

    private <T extends View> T add(LinearLayout layout, T view) {
        view.setId(View.generateViewId());
        layout.addView(view);
        return view;
    }

    /** Plays a clip of the given length on the player from the step after its licence check. */
    private void play(int durationMs) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        set(player, "mStreamUrl", URL);
        ((SurfaceHolder.Callback) player).surfaceChanged(null, 0, 320, 240);
        Method start = player.getClass().getDeclaredMethod("requestPlaybackStart");
        start.setAccessible(true);
        start.invoke(player);
        idle(2000);
        codes.clear();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer mediaPlayer() throws Exception {
        return (MediaPlayer) get(player, "mMediaPlayer");
    }

    private int iconOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void attachStartPositionFinishedAndReplay() throws Exception {
        assertTrue(((List<?>) get(player, "mListeners")).contains(overlay));
        assertSame(overlay, shadowOf((View) player).getOnTouchListener());
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        play(60000);
        assertTrue(playerEvents.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("01:00", duration.getText().toString());
        assertEquals(60, scrubBar.getMax());

        idle(20000);
        assertTrue(scrubBar.getProgress() >= 20 && scrubBar.getProgress() >= player.getTimePosition() - 1);
        assertEquals(PlayerControlUtils.getStringFromSeconds(scrubBar.getProgress()), position.getText().toString());

        idle(45000);
        assertTrue(playerEvents.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED));
        assertEquals(R.mipmap.amp_replay, iconOf(playPause));

        // Replay plays the URL again through the container: with no licence set, that load ends
        // in the error event.
        playerEvents.clear();
        playPause.performClick();
        assertEquals(List.of(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR), playerEvents);
        assertEquals(List.of(8, 0), codes);
        assertEquals(0, scrubBar.getProgress());
    }

    @Test
    public void playPausePausesAndResumesThePlayer() throws Exception {
        play(60000);
        assertEquals(R.mipmap.amp_pause, iconOf(playPause));

        playPause.performClick();
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(R.mipmap.amp_play, iconOf(playPause));
        assertEquals(activity.getString(R.string.play), playPause.getContentDescription());

        playPause.performClick();
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(R.mipmap.amp_pause, iconOf(playPause));
        assertEquals(activity.getString(R.string.pause), playPause.getContentDescription());
        assertEquals(List.of(1, 0), codes);
    }

    @Test
    public void scrubbingAndSkipsSeekThePlayer() throws Exception {
        play(60000);
        final List<String> scrubs = new ArrayList<>();
        overlay.addUIEventListener(() -> scrubs.add("ended"));

        scrubBar.setProgress(30);
        overlay.onStopTrackingTouch(scrubBar);
        idle(0);
        assertEquals(30000, mediaPlayer().getCurrentPosition());
        assertEquals(List.of("ended"), scrubs);

        replayTo.performClick();
        idle(0);
        assertEquals(20000, mediaPlayer().getCurrentPosition());
        skipTo.performClick();
        idle(0);
        skipTo.performClick();
        idle(0);
        assertEquals(40000, mediaPlayer().getCurrentPosition());
        assertEquals("00:40", position.getText().toString());
        assertEquals(List.of(2, 2, 2, 2), codes);
    }

    @Test
    public void muteCaptionsAndFullScreenButtons() throws Exception {
        play(60000);
        assertTrue(overlay.getCurrentOverlayState().isVolumeOn());

        volume.performClick();
        assertEquals(0f, ((ShadowMediaPlayer) shadowOf(mediaPlayer())).getLeftVolume(), 0f);
        assertTrue(player.isMuted());
        assertEquals(activity.getString(R.string.unmute), volume.getContentDescription());
        volume.performClick();
        assertEquals(1f, ((ShadowMediaPlayer) shadowOf(mediaPlayer())).getLeftVolume(), 0f);
        assertFalse(player.isMuted());

        cc.performClick();
        cc.performClick();
        fullScreen.performClick();
        assertEquals(List.of(7, 6, 4, 5, 3), codes);
        assertEquals(R.mipmap.amp_non_fullscreen_btn, iconOf(fullScreen));
    }

    @Test
    public void controlsHideAfterTheDelayAndATouchShowsThem() throws Exception {
        play(60000);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        idle(AutoHideEffectHandler.AUTO_HIDE_DELAY_MS);
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        long now = SystemClock.uptimeMillis();
        ((View) player).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
