/*
 * Checks that a tracker receives the Native Basic player's events and that MediaAnalyticsTracker
 * turns them into beacons that carry the configured dimensions. The first test drives one play
 * through the licence error, the start, a pause, a resume and a late seek. It maps each call a
 * Recorder heard to the beacon events that call should produce, reads beacons from BeaconServer
 * until playEnd, and compares the two lists. The second test checks the defaults of a tracker
 * built without a player.
 */
package com.akamai.analytics.akamaimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.analytics.BeaconServer;
import com.akamai.analytics.TrackerBase;
import com.akamai.config.data.MediaAnalyticsData;
import com.akamai.media.VideoPlayerViewNativeBasic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The trackers on a real player: Native Basic, which plays with the platform MediaPlayer (Robolectric's).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaAnalyticsTrackerTest {

    // What MediaAnalyticsTracker sends for each call TrackerBase makes.
    private static final String[] CALLS = { "error", "start", "pause", "play", "rebuffering", "rebuffered", "finish" };
    /**
     * Matches CALLS by index, and each entry lists the beacon events its call produces, separated
     * by spaces; for example play maps to the play event and then bitrateSwitch.
     */
    private static final String[] BEACONS = { "error", "init", "pause", "play bitrateSwitch", "bufferStart",
            "bufferEnd bitrateSwitch", "visit playEnd" };

    private final BeaconServer server = new BeaconServer();

    public MediaAnalyticsTrackerTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void trackersReportThePlayersEventsAndTheBeaconsCarryTheDimensions() throws Exception {
        String stream = server.url("/vod/clip.mp4");
        VideoPlayerViewNativeBasic player = new VideoPlayerViewNativeBasic(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        recorder.setVideoPlayerView(player);
        // Beacons go to the local server, and the title dimension set here must appear in every
        // beacon query read below.
        MediaAnalyticsData data = new MediaAnalyticsData(server.url("/beacon"));
        data.putValue("title", "Clip");
        new MediaAnalyticsTracker(player, data);

        // No licence can be had: playUrl ends in the error event, and the play runs from behind the check.
        player.playUrl(stream);
        BeaconServer.playBehindTheLicenceCheck(player, stream);
        player.pause();
        player.resume();
        // The seek near the end of the clip brings the rebuffering calls and then, within the idle
        // that follows, the finish call.
        player.seek(8, 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // The player may end a rebuffering more than once (its seek callback and its position loop).
        List<String> told = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        // Consecutive repeats are merged in told, but expected still gets beacons for every raw
        // call; for example, rebuffered heard twice adds bufferEnd and bitrateSwitch twice.
        for (String call : recorder.calls) {
            if (told.isEmpty() || !call.equals(told.get(told.size() - 1)))
                told.add(call);
            // Only the first word of a call selects its CALLS index, because the start entry
            // carries its arguments after a space.
            expected.addAll(List.of(BEACONS[List.of(CALLS).indexOf(call.split(" ")[0])].split(" ")));
        }
        assertEquals(List.of(CALLS), told.stream().map(c -> c.split(" ")[0]).collect(Collectors.toList()));
        // The 10000 ms clip registered by BeaconServer is reported as 10, with false for live and
        // the stream URL.
        assertEquals("start 10 false " + stream, told.get(1));
        List<String> events = new ArrayList<>();
        String query;
        // Reads beacons until the one that begins with event=playEnd; each must carry the title,
        // delivery type and device dimensions, and its first pair gives the event name.
        do {
            query = server.next();
            List<String> params = List.of(query.split("&"));
            assertTrue(query, params.containsAll(List.of("title=Clip", "deliveryType=0",
                    "device=Akamai+Android+SDK+6.118.2+player")));
            events.add(params.get(0).substring("event=".length()));
        } while (!query.startsWith("event=playEnd"));
        assertEquals(expected, events);
    }

    @Test
    public void aTrackerWithoutAPlayerTakesItsBeaconUrlAndDefaultDimensions() {
        MediaAnalyticsData data = new MediaAnalyticsData();
        new MediaAnalyticsTracker(data).setMediaAnalyticsConfigUrl(server.url("/beacon"));
        // Even with no player, the tracker fills the os dimension with Android.
        assertEquals("Android", data.getValue("os"));
    }

    /** A tracker of the kind apps write on TrackerBase, recording what it is told. */
    private static class Recorder extends TrackerBase {
        /**
         * Each entry is the call name; the start entry also has its duration, live flag and URL
         * appended.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void trackStartPlaying(int duration, boolean isLive, String url) { calls.add("start " + duration + " " + isLive + " " + url); }
        @Override public void trackPauseEvent() { calls.add("pause"); }
        @Override public void trackPlayEvent() { calls.add("play"); }
        @Override public void trackFinish() { calls.add("finish"); }
        @Override public void trackError(String error) { calls.add("error"); }
        @Override public void trackStartRebuffering() { calls.add("rebuffering"); }
        @Override public void trackStopRebuffering() { calls.add("rebuffered"); }
    }
}
