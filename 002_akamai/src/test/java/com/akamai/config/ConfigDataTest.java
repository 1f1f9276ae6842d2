/*
 * Tests three configuration pieces on their own. The first is the shared RequestPreSettings
 * instance and how flush resets it. The second is JsEvaluator's expansion of #{...} variables
 * against a MediaResource loaded from FEED, and the third is the beacon and dimensions of
 * MediaAnalyticsData. The RequestPreSettings test ends with flush, so it leaves a fresh default
 * instance behind.
 */
package com.akamai.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.akamai.config.data.MediaAnalyticsData;
import com.akamai.config.js.JsEvaluator;
import com.akamai.media.elements.MediaResource;
import com.akamai.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest {

    /**
     * A small JSON feed with one item: a guid, a show name, a title with a literal $1 and one HLS
     * media content. The $1 must come through unchanged in the expanded string.
     */
    static final String FEED = "{\"channel\":{\"item\":{\"guid\":\"g1\",\"show\":{\"name\":\"ShowName\"},"
            + "\"media-group\":{\"media-title\":\"Clip $1\",\"media-content\":["
            + "{\"@attributes\":{\"type\":\"application/x-mpegURL\",\"url\":\"http://127.0.0.1/m.m3u8\"}}]}}}}";

    @Test
    public void requestPreSettingsHoldHeadersAndUserAgentUntilFlushed() {
        RequestPreSettings settings = RequestPreSettings.getPresettingsInstance();
        assertEquals(Utils.getDefaultUserAgent(), settings.getUserAgent());
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc");
        settings.setHttpHeaders(headers);
        // Changing the map after setHttpHeaders does not reach the settings: the assertion below
        // expects only X-Token.
        headers.put("X-Later", "ignored");
        settings.setUserAgent("TestAgent/1.0");

        RequestPreSettings shared = RequestPreSettings.getPresettingsInstance();
        assertSame(settings, shared);
        assertEquals(Collections.singletonMap("X-Token", "abc"), shared.getHttpHeaders());
        assertEquals("TestAgent/1.0", shared.getUserAgent());

        // After flush, the next getPresettingsInstance builds a new instance with empty headers
        // and the default user agent.
        settings.flush();
        RequestPreSettings fresh = RequestPreSettings.getPresettingsInstance();
        assertNotSame(settings, fresh);
        assertTrue(fresh.getHttpHeaders().isEmpty());
        assertEquals(Utils.getDefaultUserAgent(), fresh.getUserAgent());
    }

    @Test
    public void jsEvaluatorExpandsEachVariableOfAString() {
        MediaResource media = new MediaResource();
        media.loadFeedFromString(FEED);
        // Mixes media fields, a nested metadata path, player fields and an unknown name; the
        // unknown name expands to itself without the #{ }.
        String value = "#{media.title} of #{media.metadata.show.name} (#{media.guid}) in #{player.mode}, #{player.version}, #{no.such}";

        assertTrue(JsEvaluator.containsJSExpression(value));
        assertEquals("Clip $1 of ShowName (g1) in Android SDK, Akamai Android SDK 6.118.2 player, no.such",
                JsEvaluator.evaluateVariable(RuntimeEnvironment.getApplication(), media, value));
        // Without media the media variables stay as their names; digits are never an expression.
        assertEquals("media.title #{1}", JsEvaluator.evaluateVariable(null, null, "#{media.title} #{1}"));
    }

    @Test
    public void mediaAnalyticsDataCarriesBeaconAndDimensions() {
        MediaAnalyticsData data = new MediaAnalyticsData();
        // A new object reports an empty beacon, not null.
        assertEquals("", data.getMediaAnalyticsBeacon());
        Map<String, String> dimensions = new HashMap<>();
        // The map given here is the one that gets used: putValue writes into it, as dimensions.get
        // shows below.
        data.setMediaAnalyticsDimensions(dimensions);
        data.putValue("title", "Clip");
        data.setMediaAnalyticsBeacon("http://127.0.0.1/beacon.xml");

        assertEquals("http://127.0.0.1/beacon.xml", data.getMediaAnalyticsBeacon());
        assertEquals("Clip", dimensions.get("title"));
        assertTrue(data.containsValue("title"));
        try {
            // A null beacon throws NullPointerException and leaves the earlier beacon in place.
            data.setMediaAnalyticsBeacon(null);
            throw new AssertionError("a null beacon is refused");
        } catch (NullPointerException expected) {
            assertEquals("http://127.0.0.1/beacon.xml", data.getMediaAnalyticsBeacon());
        }
    }
}
