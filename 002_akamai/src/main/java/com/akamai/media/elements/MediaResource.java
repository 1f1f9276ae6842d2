/*
 * Exposes feed item values under player-facing names. Title and GUID come from inherited getters,
 * while poster and temporal type are read by fixed property paths into the feed.
 */
package com.akamai.media.elements;

import com.akamai.media.AMPFeed;

/**
 * A media item read from a feed (see AMPFeed), under the names the JS variables use.
 */
public class MediaResource extends AMPFeed {

	public String getTitle() {
		return getClipTitle();
	}

	public String getGuid() {
		return getMediaGUID();
	}

	public String getPoster() {
		return getStringPropertyByPath("media.media-group.media-thumbnail.@attributes.url");
	}

	public String getTemporalType() {
		return getStringPropertyByPath("media.temporalType");
	}
}
