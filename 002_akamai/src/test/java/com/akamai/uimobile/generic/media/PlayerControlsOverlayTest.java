/*
 * Tests PlayerControlsOverlay attached to a VideoPlayerContainer. setUp builds a row of controls,
 * puts the container and the overlay in one FrameLayout, registers each control with the overlay's
 * manage methods, and adds a listener that records the overlay's event codes. Each test calls
 * attach to choose the player mode and hook the Events listener, starts playback with play or
 * playOnTheHardwarePlayer, and then checks the views, the player's state and the codes. Time
 * passes only when idle or await moves the main looper. Only the hardware tests start a server, so
 * only they go through the cleanup in tearDown.
 */
package com.akamai.uimobile.generic.media;

import static com.akamai.media.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerView;
import com.akamai.media.VideoPlayerViewHardwareAdvanced;
import com.akamai.media.hls.HlsTestServer;
import com.akamai.uimobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The overlay over a VideoPlayerContainer whose player is one of the library's: Native Basic (the
 * platform MediaPlayer, Robolectric's here), or Hardware (with its HLS service, for bitrates and a live
 * stream), with a controls layout made in code as an app would. Playback is driven behind the licence
 * check: the player's own post-check steps are run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsOverlayTest {

    private static final String URL = "http://127.0.0.1/clip.mp4";

    private HlsTestServer server;
    private Activity activity;
    private VideoPlayerContainer container;
    private VideoPlayerView player;
    private PlayerControlsOverlay overlay;
    private ImageButton playPause, replayTo, skipTo, volume, quality, cc, fullScreen;
    private SeekBar scrubBar;
    private TextView position, duration, remaining, live;
    /**
     * Codes the overlay sends its listeners, in order; play clears this list so each test sees
     * only the codes its own actions cause.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final Events heard = new Events(true);
    /**
     * The same list object as heard.received, so clearing it clears what heard records.
     */
    private final List<Integer> playerEvents = heard.received;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new VideoPlayerContainer(activity);
        // A null attribute set, as for a view built in code.
        overlay = new PlayerControlsOverlay(activity, null);

        // Each control gets a generated id, and the manage calls below refer to the controls only
        // by that id.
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
        overlay.managePlayPause(playPause.getId());
        overlay.manageScrubbing(scrubBar.getId(), live.getId());
        overlay.manageCurrentPosition(position.getId());
        overlay.manageVideoDuration(duration.getId());
        overlay.manageTimeRemaining(remaining.getId());
        // Replay and skip both move by 10 seconds: from 30 s, replay goes to 20 s and skip then
        // returns to 30 s.
        overlay.manageReplayToPosition(replayTo.getId(), 10);
        overlay.manageSkipToPosition(skipTo.getId(), 10);
        // The volume button's icons for sound on and for muted.
        overlay.manageVolume(volume.getId(), android.R.drawable.ic_lock_silent_mode_off, android.R.drawable.ic_lock_silent_mode);
        overlay.manageQualityLevels(quality.getId());
        // The caption button's icons for captions on and captions off.
        overlay.manageClosedCaptions(cc.getId(), android.R.drawable.checkbox_on_background, android.R.drawable.checkbox_off_background);
        overlay.manageFullScreen(fullScreen.getId());
        overlay.addEventsListener(codes::add);
    }

    @After
    public void tearDown() {
        // Only the hardware tests set server, so the Native Basic tests skip this cleanup.
        if (server != null && player != null) {
            player.stop();
            // One second of looper time lets the stop reach the player before its server goes
            // away.
            idle(1000);
            server.stop();
            // Removes the shadow codecs that addDecoders registered, so later tests start without
            // them.
            ShadowMediaCodec.clearCodecs();
        }
    }

    /** Attaches the overlay to the container's player of that mode. */
    private void attach(int mode) {
        container.setMode(mode);
        // The mode is set before the overlay is attached, so the overlay and the player field both
        // use that mode's player.
        overlay.setVideoPlayerContainer(container);

        player = container.getVideoPlayer();
        // heard is added after the overlay, so it records every event the attached player sends
        // from then on.
        player.addEventsListener(heard);
    }

    private <T extends View> T add(LinearLayout layout, T view) {
        view.setId(View.generateViewId());
        layout.addView(view);
        return view;
    }

    /**
     * Attaches to the hardware player, with the real AkamaiHLSService bound to it, and plays the test
     * stream at that path of a server on 127.0.0.1 from the step after the licence check.
     */
    private void playOnTheHardwarePlayer(String path) throws Exception {
        server = new HlsTestServer();
        // The live playlists and the HLS service are prepared before the player is attached and
        // played.
        server.serveLive();
        bindTheHlsService();
        attach(VideoPlayerContainer.MODE_HARDWARE);
        playBehindTheLicenceCheck(player, server.url(path));
        // Returns once the started event has been heard, because the hardware player needs time
        // for its playlists before it starts.
        await(() -> playerEvents.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED));
    }

    /** Plays a clip of the given length on the player from the step after its licence check. */
    private void play(int durationMs) throws Exception {
        // Gives the shadow MediaPlayer a clip length before the load; for example, 60000 ms gives
        // a duration text of 01:00 and a scrub-bar max of 60.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        playBehindTheLicenceCheck(player, URL);
        // Two seconds of looper time let prepare and start finish; the codes are then cleared so
        // setup codes are not counted.
        idle(2000);
        codes.clear();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs every task that falls due, including the
        // overlay's position updates and its hide timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // Reads the player's private mMediaPlayer field to check the shadow player's state.
        return (MediaPlayer) get(player, "mMediaPlayer");
    }

    private int iconOf(ImageButton button) {
        // The resource id the button's drawable was made from, so icon checks compare R ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void attachStartPositionFinishedAndReplay() throws Exception {
        attach(VideoPlayerContainer.MODE_NATIVE_BASIC);
        // Attaching adds the overlay to the player's listeners and makes it the player's touch
        // listener; the overlay stays hidden until playback starts.
        assertTrue(((List<?>) get(player, "mListeners")).contains(overlay));
        assertSame(overlay, shadowOf((View) player).getOnTouchListener());
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        play(60000);
        assertTrue(playerEvents.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED));
        // The start event shows the overlay and sets the duration text and the scrub-bar max in
        // seconds: 60000 ms gives 01:00 and 60.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("01:00", duration.getText().toString());
        assertEquals(60, scrubBar.getMax());

        idle(20000);
        // After 20 seconds the bar has moved at least 20 and is at most one second behind the
        // player; the position text is that progress in mm:ss.
        assertTrue(scrubBar.getProgress() >= 20 && scrubBar.getProgress() >= player.getTimePosition() - 1);
        assertEquals(PlayerControlUtils.getStringFromSeconds(scrubBar.getProgress()), position.getText().toString());

        // Another 45 seconds goes past the 60-second end, so the finished event turns play/pause
        // into the replay button.
        idle(45000);
        assertTrue(playerEvents.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED));
        assertEquals(R.mipmap.amp_replay, iconOf(playPause));

        // Replay plays the URL again through the container: with no licence set, that load ends
        // in the error event.
        playerEvents.clear();
        playPause.performClick();
        assertEquals(List.of(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR), playerEvents);
        assertEquals(List.of(8, 0), codes);
        // The replay sends two codes, 8 and then 0, and puts the scrub bar back at 0.
        assertEquals(0, scrubBar.getProgress());
    }

    @Test
    public void playPausePausesAndResumesThePlayer() throws Exception {
        attach(VideoPlayerContainer.MODE_NATIVE_BASIC);
        play(60000);
        assertEquals(R.mipmap.amp_pause, iconOf(playPause));

        // The first click pauses the shadow player and shows the play icon and label; the second
        // click resumes it and shows pause again.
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
        attach(VideoPlayerContainer.MODE_NATIVE_BASIC);
        play(60000);
        final List<String> scrubs = new ArrayList<>();
        // This UI listener records each time a scrub ends.
        overlay.addUIEventListener(() -> scrubs.add("ended"));

        scrubBar.setProgress(30);
        // Calling onStopTrackingTouch directly acts as the user letting go of the bar; progress is
        // in seconds, so 30 seeks to 30000 ms.
        overlay.onStopTrackingTouch(scrubBar);
        // idle(0) runs the tasks that are already due, so the seek lands before the position is
        // read.
        idle(0);
        assertEquals(30000, mediaPlayer().getCurrentPosition());
        assertEquals(List.of("ended"), scrubs);

        // Replay steps back from 30 s to 20 s, which leaves 00:40 of the 60-second clip; skip then
        // steps forward to 30 s.
        replayTo.performClick();
        idle(0);
        assertEquals(20000, mediaPlayer().getCurrentPosition());
        assertEquals("00:40", remaining.getText().toString());
        skipTo.performClick();
        idle(0);
        assertEquals(30000, mediaPlayer().getCurrentPosition());
        assertEquals("00:30", position.getText().toString());
        // The scrub, the replay and the skip each send the same code once.
        assertEquals(List.of(2, 2, 2), codes);
    }

    @Test
    public void muteCaptionsAndFullScreenButtons() throws Exception {
        attach(VideoPlayerContainer.MODE_NATIVE_BASIC);
        play(60000);
        assertTrue(overlay.getCurrentOverlayState().isVolumeOn());

        // Muting sets the shadow player's left volume to 0 and clicking again sets it back to 1;
        // isMuted and the button's label change with it.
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
        // Each of the five clicks (volume twice, captions twice, full screen once) adds one code,
        // in the order listed.
        assertEquals(List.of(7, 6, 4, 5, 3), codes);
        // In full screen the button shows the icon for leaving full screen.
        assertEquals(R.mipmap.amp_non_fullscreen_btn, iconOf(fullScreen));
    }

    @Test
    public void liveLabelGoesToTheLiveEdge() throws Exception {
        // A live playlist on the hardware player: the scrub bar spans the DVR length and the live
        // label is shown.
        playOnTheHardwarePlayer("/live/low/index.m3u8");
        assertTrue(player.isLive());
        int liveEdge = (int) player.getDVRLength();
        assertTrue(liveEdge > 0);
        assertEquals(View.VISIBLE, live.getVisibility());
        assertEquals(liveEdge, scrubBar.getMax());
        // Waits until the player is playing and not seeking before the test scrubs.
        await(() -> !player.isSeeking() && player.isPlaying());

        // Back from the live edge (the end of the DVR window, as long as the service now reports).
        scrubBar.setProgress(player.getTimelineDuration() - 1);
        overlay.onStopTrackingTouch(scrubBar);
        assertTrue(player.isSeeking());
        assertEquals(Color.GRAY, live.getCurrentTextColor());
        assertEquals("00:01", remaining.getText().toString());
        assertTrue(skipTo.isEnabled());
        await(() -> !player.isSeeking() && player.isPlaying());

        // The live label seeks to the end of the timeline: the label turns white, remaining reads
        // 00:00, skip is disabled and the bar moves to the timeline duration.
        live.performClick();
        assertTrue(player.isSeeking());
        assertEquals(Color.WHITE, live.getCurrentTextColor());
        assertEquals("00:00", remaining.getText().toString());
        assertFalse(skipTo.isEnabled());
        assertEquals(player.getTimelineDuration(), scrubBar.getProgress());
    }

    @Test
    public void qualityPickerListsTheBitratesAndPickingOneSetsIt() throws Exception {
        playOnTheHardwarePlayer("/hls/master.m3u8");
        // The master playlist starts on its 150000 bps rendition. The picker lists both renditions
        // in kbps, lowest first, and picking item 0 switches to 100000 and closes the picker.
        assertEquals(150000, player.getCurrentBitrate());

        quality.performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("100 kbps", "150 kbps"), List.of(picker.getItems()).stream().map(Object::toString).collect(Collectors.toList()));
        picker.clickOnItem(0);
        assertEquals(100000, player.getCurrentBitrate());
        assertFalse(overlay.isQualityPickerShowing());
    }

    @Test
    public void overTheHardwareAdvancedPlayerTheStartSetsUpTheControls() throws Exception {
        // Shadow decoders are registered for the advanced player; tearDown clears them because
        // this test sets server.
        addDecoders();
        server = new HlsTestServer();
        attach(VideoPlayerContainer.MODE_HARDWARE_ADVANCED);
        // The player fires the start event on its own worker thread.
        playBehindTheLicenceCheck((VideoPlayerViewHardwareAdvanced) player, server.url("/hls/master.m3u8"));
        await(() -> playerEvents.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED));

        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(scrubBar.isEnabled());
        // The 4-second test stream gives a scrub max of 4 and a duration of 00:04, and starting it
        // raises no error event.
        assertEquals(4, scrubBar.getMax());
        assertEquals("00:04", duration.getText().toString());
        assertFalse(playerEvents.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR));
    }

    @Test
    public void controlsHideAfterTheDelayAndATouchShowsThem() throws Exception {
        attach(VideoPlayerContainer.MODE_NATIVE_BASIC);
        play(60000);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // With no interaction, the overlay hides after AUTO_HIDE_DELAY_MS.
        idle(AutoHideEffectHandler.AUTO_HIDE_DELAY_MS);
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        long now = SystemClock.uptimeMillis();
        ((View) player).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
