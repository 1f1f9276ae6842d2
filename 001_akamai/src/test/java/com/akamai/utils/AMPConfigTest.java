/*
 * Reads an application XML into AMPConfig's feed, stream and control-bar settings. It then loads
 * ConfigModel from that config and evaluates #{...} analytics variables against a JSON feed.
 * ConfigModel is one shared instance, so clearConfig resets it after every test.
 */
package com.akamai.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.akamai.media.AMPFeed;
import com.akamai.media.PlayerTestSupport;
import com.akamai.model.ConfigModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AMPConfigTest {

    /**
     * The feed URL is relative and carries a query; the dimensions mix known variables with
     * #{unknown}.
     */
    static final String CONFIG = "<application>"
            + "<feed><url>feeds/clip.json?x=1</url></feed>"
            + "<view><element id=\"controls\" autoHide=\"3000\"/><element id=\"captionBtn\"/></view>"
            + "<branding><title>Branded</title></branding>"
            + "<mediaanalytics><config>http://beacons/config.xml</config>"
            + "<dimensions><title>#{media.title}</title><show>#{media.metadata.show.name}</show>"
            + "<mode>#{player.mode}</mode><other>#{unknown}</other></dimensions></mediaanalytics>"
            + "</application>";

    @After
    public void clearConfig() {
        PlayerTestSupport.clearConfig();
    }

    @Test
    public void configFillsConfigModelDimensionsAndVariables() {
        AMPConfig config = new AMPConfig("http://host/app/config.xml", CONFIG);
        assertEquals("http://host/app/feeds/clip.json?x=1", config.getFeedUrl());
        assertTrue(config.getIsJsonFeedUrl());
        assertNull(config.getStreamUrl());
        // autoHide="3000" turns auto-hide on with a 3000 show time, and captionBtn turns the
        // settings button on. With no sharing element there is no sharing button.
        assertTrue(config.getAutoHideControlBar());
        assertEquals(3000, config.getControlBarShowTime());
        assertTrue(config.getShowControlBarSettingsButton());
        assertFalse(config.getShowControlBarSharingButton());

        ConfigModel model = ConfigModel.getInstance();
        model.loadConfig(config);
        assertEquals("http://beacons/config.xml", model.getMediaAnalyticsBeacon());
        assertEquals(4, model.getMediaAnalyticsDimensions().size());

        AMPFeed feed = new AMPFeed();
        feed.loadFeedFromString("{\"channel\":{\"item\":{\"show\":{\"name\":\"Evening\"},\"media-group\":"
                + "{\"media-title\":\"Clip\",\"media-content\":[]}}}}");
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder values = new StringBuilder();
        for (String key : new String[] {"title", "show", "mode", "other"}) {
            values.append(model.evaluateVariable(context, feed, model.getMediaAnalyticsDimensions().get(key))).append('|');
        }
        // title comes from media-group's media-title and show from item.show.name, mode is Android
        // SDK, and an unknown variable comes out as its bare name.
        assertEquals("Clip|Evening|Android SDK|unknown|", values.toString());
        assertEquals("plain", model.evaluateVariable(context, feed, "plain"));
        // Text without #{ passes through unchanged, and variables inside longer text are replaced
        // in place.
        assertEquals("Android SDK and Clip", model.evaluateVariable(context, feed, "#{player.mode} and #{media.title}"));
    }

    @Test
    public void anElementWithoutIdAndAPlayerWithoutShowFeatureBarAreSkipped() {
        // An element without an id is skipped without stopping the next one, and a player without
        // showFeatureBar leaves the clip title shown.
        AMPConfig config = new AMPConfig(null, "<config><player/><view><element/><element id=\"captionBtn\"/></view></config>");
        assertTrue(config.getShowClipTitle());
        assertTrue(config.getShowControlBarSettingsButton());
    }

    @Test
    public void aPlainFeedUrlIsTheStreamAndBrokenXmlKeepsWhatWasRead() {
        // The XML breaks off after the title, yet what was read before the break is kept. A feed
        // URL that is not JSON becomes the stream URL.
        AMPConfig config = new AMPConfig("http://host/c.xml",
                "<application><feed><url>http://cdn/live.m3u8</url></feed><branding><title>T</title>");
        assertEquals("http://cdn/live.m3u8", config.getStreamUrl());
        assertFalse(config.getIsJsonFeedUrl());
        assertEquals("T", config.getClipTitle());
    }
}
