/*
 * Checks AMPFeed on a JSON feed built as text: the clip's title and GUID, which media-content URL
 * becomes the stream URL, and how dotted paths into the metadata read. The hardware player's tests
 * reuse the two static builders to serve feeds.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AMPFeedTest {

    static String feed(String contents) {
        // Wraps the given media-content entries in one channel item whose show object holds one
        // filled and one empty value, so a lookup can hit a present, an empty or a missing key.
        return "{\"channel\":{\"item\":{\"guid\":\"g-42\",\"description\":\"A clip\",\"category\":\"news\","
                + "\"show\":{\"name\":\"Evening\",\"empty\":\"\"},"
                + "\"media-group\":{\"media-title\":\"Clip title\",\"media-content\":[" + contents + "]}}}}";
    }

    static String content(String type, String url) {
        return "{\"@attributes\":{\"type\":\"" + type + "\",\"url\":\"" + url + "\"}}";
    }

    @Test
    public void parsesAFeedPreferringHlsOverMp4() {
        AMPFeed feed = new AMPFeed();
        feed.loadFeedFromString(feed(content("video/mp4", "http://h/a.mp4") + ","
                + content("application/x-mpegURL", "http://h/a.m3u8")));

        assertEquals("Clip title", feed.getClipTitle());
        assertEquals("g-42", feed.getMediaGUID());
        assertEquals("http://h/a.m3u8", feed.getStreamUrl());
        assertEquals("Evening", feed.getStringPropertyByPath("media.metadata.show.name"));
        // An empty value, a missing key and a missing parent object all read as "-", while the
        // second test shows that a feed which could not be parsed gives null instead.
        assertEquals("-", feed.getStringPropertyByPath("media.metadata.show.empty"));
        assertEquals("-", feed.getStringPropertyByPath("media.metadata.show.missing"));
        assertEquals("-", feed.getStringPropertyByPath("media.metadata.season.name"));
    }

    @Test
    public void fallsBackToTheFirstMp4AndLeavesABrokenFeedUnparsed() {
        AMPFeed feed = new AMPFeed();
        // With two MP4 entries and no HLS one, the first MP4 in document order is picked.
        feed.loadFeedFromString(feed(content("video/mp4", "http://h/1.mp4") + "," + content("video/mp4", "http://h/2.mp4")));
        assertEquals("http://h/1.mp4", feed.getStreamUrl());

        AMPFeed broken = new AMPFeed();
        broken.loadFeedFromString("{\"channel\":{\"item\":{}}}");
        assertNull(broken.getStreamUrl());
        assertNull(broken.getStringPropertyByPath("media.metadata.show.name"));
    }
}
