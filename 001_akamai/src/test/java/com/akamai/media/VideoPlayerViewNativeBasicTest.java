/*
 * Checks the native basic view on Robolectric's ShadowMediaPlayer, which plays only media
 * registered for a data source and runs on the simulated clock that idling the main looper
 * advances. Each test registers a MediaInfo for one fixed URL and starts playback through the
 * licence bypass. It then checks events and state through play, pause, seek and end, through a
 * scheduled error, and through a detach before any playback.
 */
package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Native Basic plays the URL with the platform MediaPlayer, here Robolectric's, which knows the media by its URL. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewNativeBasicTest {

    /**
     * Nothing listens at this address; ShadowMediaPlayer uses it only as the key for the
     * registered media.
     */
    private static final String URL = "http://127.0.0.1:8080/vod/clip.mp4";

    private VideoPlayerViewNativeBasic player;
    private final PlayerTestSupport.Events heard = new PlayerTestSupport.Events(true);
    private final List<Integer> events = heard.received;

    @Before
    public void setUp() {
        player = new VideoPlayerViewNativeBasic(RuntimeEnvironment.getApplication());
        player.setEventsListener(heard);
    }

    private void playBehindTheLicenceCheck(ShadowMediaPlayer.MediaInfo media) throws Exception {
        // The shadow looks up media info when the data source is set, so the info has to be
        // registered before playback starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
        PlayerTestSupport.playBehindTheLicenceCheck(player, URL);
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void playsPausesResumesSeeksToTheEndAndStops() throws Exception {
        // MediaInfo(10000, 0) is a 10-second clip with no preparation delay, so getDuration
        // reports 10.
        playBehindTheLicenceCheck(new ShadowMediaPlayer.MediaInfo(10000, 0));
        idle(3);
        assertEquals(List.of(PLAYER_EVENT_TYPE_LOADING, PLAYER_EVENT_TYPE_SIZE_CHANGE), events.subList(0, 2));
        assertTrue(events.contains(PLAYER_EVENT_TYPE_STARTED));
        assertTrue(events.contains(PLAYER_EVENT_TYPE_POSITION_UPDATE));
        assertTrue(player.isPlaying());
        assertEquals(10, player.getDuration());

        player.pause();
        // The position read right after pause must stay the same through two idle seconds.
        int paused = player.getTimePosition();
        idle(2);
        assertTrue(player.isPaused());
        assertEquals(paused, player.getTimePosition());
        player.resume();
        assertTrue(player.isPlaying());

        events.clear();
        // Seeking to 8 leaves 2 of the 10 seconds, so the three idle seconds below run past the
        // end.
        player.seek(8, 0);
        assertTrue(player.isSeeking());
        ShadowLooper.idleMainLooper();
        // The player's seek-complete callback ends the seek at once, not the next moves of the position.
        assertFalse(player.isSeeking());
        assertEquals(List.of(PLAYER_EVENT_TYPE_START_REBUFFERING, PLAYER_EVENT_TYPE_END_REBUFFERING), events);
        assertEquals(8, player.getTimePosition());

        idle(3);
        assertTrue(player.isFinished());
        // Exactly one FINISHED event: running the clock past the end must not repeat it.
        assertEquals(1, events.stream().filter(e -> e == PLAYER_EVENT_TYPE_FINISHED).count());

        player.stop();
        assertFalse(player.isPlaying());
        // After stop the position reads -1.
        assertEquals(-1, player.getTimePosition());
    }

    @Test
    public void anErrorOfTheMediaPlayerGivesTheErrorEvent() throws Exception {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The shadow raises the server-died error two seconds into playback; with no preparation
        // delay, four idle seconds cover it, after STARTED.
        media.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        playBehindTheLicenceCheck(media);
        idle(4);
        assertTrue(events.lastIndexOf(PLAYER_EVENT_TYPE_ERROR) > events.indexOf(PLAYER_EVENT_TYPE_STARTED));
    }

    @Test
    public void aDetachWhileIdleReleasesThePlayerAndAfterItASeekIsIgnoredAndAPlayPlays() throws Exception {
        // A device's MediaPlayer throws on stop() before it is prepared.
        MediaPlayer unprepared = new MediaPlayer() {
            @Override
            public void stop() {
                throw new IllegalStateException("stop called in state 1");
            }
        };
        // The throwing player replaces the view's own by reflection, so detaching runs the release
        // path with a stop that fails.
        PlayerTestSupport.set(player, "mMediaPlayer", unprepared);
        player.onDetachedFromWindow();
        // The END state shows release() was still called although stop() threw.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(unprepared).getState());

        // With no prepared player the seek must do nothing, and the play after it must still work,
        // showing the detach left the view usable.
        player.seek(5, 0);
        playBehindTheLicenceCheck(new ShadowMediaPlayer.MediaInfo(10000, 0));
        idle(3);
        assertTrue(player.isPlaying());
    }
}
