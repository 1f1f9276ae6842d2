/*
 * Loads an XML config into a VideoPlayerContainer in Native Basic mode. The config points to a
 * relative JSON feed and declares analytics dimensions. The test checks what ConfigModel then
 * holds, plays the feed, and checks that the play beacon carries the dimensions with their #{...}
 * variables expanded. tearDown stops the server and clears the loaded config after each test.
 */
package com.akamai.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.analytics.BeaconServer;
import com.akamai.media.PlayerTestSupport;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerViewNativeBasic;
import com.akamai.utils.AMPConfig;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A config file and its JSON feed, loaded into the player through VideoPlayerContainer.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerConfigTest {

    private final BeaconServer server = new BeaconServer();
    /**
     * The server's root URL; the config, feed, stream and beacon URLs are all built from it.
     */
    private final String base = server.url("");

    public ContainerConfigTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
        PlayerTestSupport.clearConfig();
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
        // The feed's content is handed to the config directly as a string.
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
        // Without an autoHide attribute the control bar does not auto-hide, and its show time is
        // 5000.
        assertFalse(model.getAutoHideControlBar());
        assertEquals(5000, model.getControlBarShowtime());

        // The player plays the feed; with no licence to be had, the play goes on from behind the check.
        VideoPlayerViewNativeBasic player = (VideoPlayerViewNativeBasic) container.getVideoPlayer();
        player.playFeedFromJson(feed);
        BeaconServer.playBehindTheLicenceCheck(player, stream);

        String query;
        do {
            query = server.next();
        } while (!query.startsWith("event=play&"));
        // The show dimension expands to the feed's show name plus the player mode, URL-encoded
        // with + for spaces.
        assertTrue(query, List.of(query.split("&")).containsAll(List.of("title=Clip", "show=Evening+on+Android+SDK")));
    }
}
