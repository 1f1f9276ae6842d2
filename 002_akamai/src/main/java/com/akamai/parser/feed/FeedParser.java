/*
 * A static helper that hands a dotted property path to the given media resource's own lookup and
 * returns its string.
 */
package com.akamai.parser.feed;

import com.akamai.media.elements.MediaResource;

/**
 * Reads values of a parsed feed.
 */
public class FeedParser {

	/**
	 * Gives the value at a path such as "media.metadata.show.name" in the media's feed item.
	 */
	public static String getStringPropertyByPath(String path, MediaResource mediaResource) {
		return mediaResource.getStringPropertyByPath(path);
	}
}
