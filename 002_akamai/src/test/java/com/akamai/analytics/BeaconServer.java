/*
 * Runs a local test server that records the raw query of every request to /beacon so a test can
 * read the beacons in the order they arrived. It also has a helper that starts the Native Basic
 * player on Robolectric's MediaPlayer.
 */
package com.akamai.analytics;

import static org.junit.Assert.assertNotNull;

import com.akamai.media.PlayerTestSupport;
import com.akamai.media.VideoPlayerViewNativeBasic;
import com.akamai.media.hls.HlsTestServer;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A local server on 127.0.0.1 that takes the analytics beacons sent to url("/beacon").
 */
public class BeaconServer extends HlsTestServer {

    /**
     * The request handler puts beacons in this blocking queue, and next waits on it for them.
     */
    private final BlockingQueue<String> beacons = new LinkedBlockingQueue<>();

    public BeaconServer() throws IOException {
        put("/beacon", exchange -> {
            // Only the raw, still URL-encoded query is kept, so tests compare encoded pairs such
            // as title=Clip.
            beacons.add(exchange.getRequestURI().getRawQuery());
            send(exchange, 204, new byte[0]);
        });
    }

    /** The query of the next beacon. */
    public String next() throws InterruptedException {
        // Waits at most 10 seconds; a null result fails the test with "no beacon" instead of
        // leaving it hanging.
        String query = beacons.poll(10, TimeUnit.SECONDS);
        assertNotNull("no beacon", query);
        return query;
    }

    /** The Native Basic player's load of a 10 s stream (Robolectric's MediaPlayer), from behind the licence check. */
    public static void playBehindTheLicenceCheck(VideoPlayerViewNativeBasic player, String stream) throws Exception {
        // Gives the shadow player a 10000 ms clip for this URL before the load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(10000, 0));
        PlayerTestSupport.playBehindTheLicenceCheck(player, stream);
        // Three seconds of main-looper time let the prepare and start callbacks reach the player.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
}
