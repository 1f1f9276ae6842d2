/*
 * Drives the software view through its PlayerRenderer, whose engine behaviour comes from the
 * shadow extracted for it, and checks how engine state turns into listener events. Setup pulls the
 * renderer out of the view by reflection. It installs a listener that sorts position updates,
 * other events and successful seeks into three lists. Tests call playUrl and onSurfaceChanged on
 * the renderer directly, then advance the main looper in fractions of a second through loading, a
 * download stall, pause, seek, end, error and listener chaining.
 */
package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.akamai.stubs.ShadowPlayerRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Software mode hands playback to PlayerRenderer, whose engine (its stand-in here) is polled for events. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewSoftwareTest {

    /**
     * Only a key into the media registered with ShadowPlayerRenderer.addMedia; an unregistered
     * URL, like the missing one below, has no media for the engine.
     */
    private static final String URL = "http://127.0.0.1:8080/vod/stream.m3u8";

    private VideoPlayerViewSoftware player;
    private PlayerRenderer renderer;
    private ShadowPlayerRenderer engine;
    private final List<Integer> events = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final List<Integer> seeks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        player = new VideoPlayerViewSoftware(RuntimeEnvironment.getApplication());
        Field field = VideoPlayerViewSoftware.class.getDeclaredField("mPlayerRenderer");
        field.setAccessible(true);
        renderer = (PlayerRenderer) field.get(player);
        // Shadow.extract returns the shadow Robolectric attached to this renderer, so the engine
        // getters read what the renderer passed down to it.
        engine = Shadow.extract(renderer);
        player.setEventsListener(new IPlayerEventsListener() {
            public boolean onPlayerEvent(int event) {
                // Position updates go to their own list, with the position read at that moment, so
                // the events list holds only state changes.
                if (event == PLAYER_EVENT_TYPE_POSITION_UPDATE) {
                    positions.add(player.getTimePosition());
                } else {
                    events.add(event);
                }
                return true;
            }

            public boolean onPlayerExtendedEvent(int eventID, int whatType, int subtype) {
                // Only successful seeks are kept, recording whatType, which carries the seek
                // target in seconds.
                if (eventID == PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED) {
                    seeks.add(whatType);
                }
                return true;
            }
        });
    }

    /** No licence can be had, so playUrl stops at its check: the load runs from behind it, in the objects the view made. */
    private void playBehindTheLicenceCheck(String url, int position) {
        // The third argument is the start position in seconds; the first test sees it as the first
        // position update, 2.
        renderer.playUrl(url, false, position);
        // The GL thread's call once the surface has its size.
        renderer.onSurfaceChanged(null, 640, 360);
    }

    private static void idle(double seconds) {
        // Seconds are turned into milliseconds so fractional steps such as 0.4 and 1.5 advance the
        // clock exactly.
        ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsFromTheStartPositionAndTurnsTheEngineStateIntoEvents() {
        // 10 s long; its download stalls at 4 s for 2 s.
        ShadowPlayerRenderer.addMedia(URL, 10, 4, 2);
        // Starting at 2 s, one idle second brings the position to 3.
        playBehindTheLicenceCheck(URL, 2);
        assertEquals(URL, engine.getUrl());
        assertEquals(640, engine.getWidth());
        assertEquals(360, engine.getHeight());

        idle(1);
        assertEquals(List.of(PLAYER_EVENT_TYPE_LOAD_REQUESTED, PLAYER_EVENT_TYPE_LOADING, PLAYER_EVENT_TYPE_SIZE_CHANGE,
                PLAYER_EVENT_TYPE_STARTED), events);
        assertEquals(List.of(2), positions);
        assertTrue(player.isPlaying());
        assertEquals(10, player.getDuration());
        assertEquals(3, player.getTimePosition());

        // The stall: the position holds at 4 s from 2 s to 4 s of play.
        events.clear();
        // From 3 s, 1.5 s of play reaches the stall at 4 s, so rebuffering has started but not
        // ended; the next two seconds outlast the 2 s stall.
        idle(1.5);
        assertEquals(List.of(PLAYER_EVENT_TYPE_START_REBUFFERING), events);
        assertEquals(4, player.getTimePosition());
        idle(2);
        assertEquals(List.of(PLAYER_EVENT_TYPE_START_REBUFFERING, PLAYER_EVENT_TYPE_END_REBUFFERING), events);
        // Each position is reported once, with no repeats while it is held at 4.
        assertEquals(List.of(2, 3, 4), positions);

        events.clear();
        player.pause();
        int paused = player.getTimePosition();
        idle(2);
        assertTrue(player.isPaused());
        assertEquals(paused, player.getTimePosition());
        player.resume();
        assertEquals(List.of(PLAYER_EVENT_TYPE_PAUSE_REQUESTED, PLAYER_EVENT_TYPE_RESUME_REQUESTED), events);
        assertTrue(player.isPlaying());

        player.seek(7, 0);
        idle(0.4);
        // 0.4 s is enough for the seek to complete and report 7 through the extended event.
        assertEquals(List.of(7), seeks);
        assertEquals(7, player.getTimePosition());

        events.clear();
        // On this on-demand media, seeking to live goes to the end, and the only event produced is
        // FINISHED.
        player.seekToLive();
        idle(0.4);
        assertTrue(player.isFinished());
        assertEquals(List.of(PLAYER_EVENT_TYPE_FINISHED), events);
    }

    @Test
    public void anEngineErrorGivesTheErrorEvent() {
        // The engine finds no media at this URL.
        playBehindTheLicenceCheck("http://127.0.0.1:8080/vod/missing.m3u8", 0);
        idle(1);
        // SIZE_CHANGE arrives even when the load never reaches the engine, as the next test shows,
        // so it comes before the error here.
        assertEquals(List.of(PLAYER_EVENT_TYPE_LOAD_REQUESTED, PLAYER_EVENT_TYPE_LOADING, PLAYER_EVENT_TYPE_SIZE_CHANGE,
                PLAYER_EVENT_TYPE_ERROR), events);
        assertTrue(player.isError());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aListenerHoldingTheLoadLeavesTheEventToTheListenersAfterIt() {
        // The first listener, built with false, holds the load, so the engine never gets a URL and
        // LOADING never follows; the listener added after it still receives the events.
        PlayerTestSupport.Events holding = new PlayerTestSupport.Events(false);
        PlayerTestSupport.Events next = new PlayerTestSupport.Events(true);
        player.setEventsListener(holding);
        player.setEventsListener(next);
        playBehindTheLicenceCheck(URL, 0);
        assertNull(engine.getUrl());
        assertEquals(List.of(PLAYER_EVENT_TYPE_LOAD_REQUESTED, PLAYER_EVENT_TYPE_SIZE_CHANGE), next.received);
    }

    @Test
    public void spinnerMessagesQueuedBeforeTheSpinnerIsTakenAwayAreHandledWithoutIt() {
        // The spinner is set before the load and removed right after it, while messages for it are
        // still queued; idling then runs them with no spinner, and the error must still arrive.
        player.setProgressBarControl(new View(RuntimeEnvironment.getApplication()));
        playBehindTheLicenceCheck("http://127.0.0.1:8080/vod/missing.m3u8", 0);
        player.setProgressBarControl(null);
        idle(1);
        assertTrue(events.contains(PLAYER_EVENT_TYPE_ERROR));
    }
}
