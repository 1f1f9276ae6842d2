package com.akamai.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerViewNativeBasic;
import com.akamai.utils.AMPConfig;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A config file and its JSON feed, loaded into the player through VideoPlayerContainer.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerConfigTest {

    private final BlockingQueue<String> beacons = new LinkedBlockingQueue<>();
    private final HttpServer server = startServer();
    private final String base = "http://127.0.0.1:" + server.getAddress().getPort();

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void xmlAndJsonConfigGiveTheDimensionsAndVariablesThePlayerReports() throws Exception {
        String stream = base + "/vod/clip.mp4";
        String feed = "{\"channel\":{\"item\":{\"show\":{\"name\":\"Evening\"},\"media-group\":{\"media-title\":\"Clip\","
                + "\"media-content\":[{\"@attributes\":{\"type\":\"video/mp4\",\"url\":\"" + stream + "\"}}]}}}}";
        // The controls element lacks its autoHide attribute.
        AMPConfig config = new AMPConfig(base + "/app/config.xml", "<config><feed><url>feeds/clip.json</url></feed>"
                + "<view><element id=\"controls\"/></view><mediaanalytics><config>" + base + "/beacon</config><dimensions>"
                + "<title>#{media.title}</title><show>#{media.metadata.show.name} on #{player.mode}</show>"
                + "</dimensions></mediaanalytics></config>");
        config.parseJson(feed);
        VideoPlayerContainer container = new VideoPlayerContainer(RuntimeEnvironment.getApplication());
        container.setMode(VideoPlayerContainer.MODE_NATIVE_BASIC);
        container.loadConfig(config);

        ConfigModel model = ConfigModel.getInstance();
        assertEquals(base + "/app/feeds/clip.json", model.getFeedUrl());
        assertTrue(model.getIsJsonUrl());
        assertEquals(stream, model.getStreamUrl());
        assertEquals("video/mp4", model.getStreamType());
        assertEquals("Clip", model.getClipTitle());
        assertFalse(model.getAutoHideControlBar());
        assertEquals(5000, model.getControlBarShowtime());

        // The player plays the feed; with no licence to be had, the play goes on from behind the check.
        VideoPlayerViewNativeBasic player = (VideoPlayerViewNativeBasic) container.getVideoPlayer();
        player.playFeedFromJson(feed);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Field url = VideoPlayerViewNativeBasic.class.getDeclaredField("mStreamUrl");
        url.setAccessible(true);
        url.set(player, stream);
        Method start = VideoPlayerViewNativeBasic.class.getDeclaredMethod("requestPlaybackStart");
        start.setAccessible(true);
        start.invoke(player);
        player.surfaceChanged(player.getHolder(), PixelFormat.RGBA_8888, 640, 360);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        String query;
        do {
            query = beacons.poll(10, TimeUnit.SECONDS);
            assertNotNull(query);
        } while (!query.startsWith("event=play&"));
        assertTrue(query, List.of(query.split("&")).containsAll(List.of("title=Clip", "show=Evening+on+Android+SDK")));
    }

    private HttpServer startServer() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/beacon", exchange -> {
                beacons.add(exchange.getRequestURI().getRawQuery());
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            s.start();
            return s;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
