package com.akamai.analytics;

import static org.junit.Assert.assertNotNull;

import android.graphics.PixelFormat;

import com.akamai.media.VideoPlayerViewNativeBasic;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A local server on 127.0.0.1 that takes the analytics beacons sent to url("/beacon").
 */
public class BeaconServer {

    private final BlockingQueue<String> beacons = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public BeaconServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/beacon", exchange -> {
            beacons.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The query of the next beacon. */
    public String next() throws InterruptedException {
        String query = beacons.poll(10, TimeUnit.SECONDS);
        assertNotNull("no beacon", query);
        return query;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * No licence can be had, so playUrl stops at its check: the Native Basic player's load of a 10 s
     * stream (Robolectric's MediaPlayer) runs from behind it, in the player's own objects.
     */
    public static void playBehindTheLicenceCheck(VideoPlayerViewNativeBasic player, String stream) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Field url = VideoPlayerViewNativeBasic.class.getDeclaredField("mStreamUrl");
        url.setAccessible(true);
        url.set(player, stream);
        Method start = VideoPlayerViewNativeBasic.class.getDeclaredMethod("requestPlaybackStart");
        start.setAccessible(true);
        start.invoke(player);
        player.surfaceChanged(player.getHolder(), PixelFormat.RGBA_8888, 640, 360);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
}
