package com.akamai.config.data.streamsense;

import com.akamai.analytics.AnalyticsTrackerData;
import com.akamai.media.VideoPlayerView;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class StreamsenseData extends AnalyticsTrackerData {

	/** Contains settings/config for Streamsense. */
	private StreamsenseAppData appData;
	
	/** Persistent stream labels reside between clips. */
	private StreamsensePersistentLabels persistentLabels;
	
	/** Playlist labels are scoped to a whole playlist. */
	private StreamsensePlaylistLabels playlistLabels;

	/** Video metadata associated with the stream. */
	private StreamsenseClipLabels videoLabels;
	
	/** Ad metadata associated with the stream. */
	private StreamsenseClipLabels adLabels;
	
	public StreamsenseData() {};
	
	/**
	 * The view goes into the inherited field read by getPersistentLabels; without a view the
	 * labels carry only player name and version.
	 */
	public StreamsenseData(VideoPlayerView videoPlayerView) {
		this.videoPlayerView = videoPlayerView;
	}
	
	public StreamsenseAppData getStreamsenseData() {
		return appData;
	}

	public void setAppData(StreamsenseAppData appData) {
		this.appData = appData;
	}
	
	/**
	 * Built once and cached: bitrate, window state and volume are sampled on the first call, so
	 * later player changes are not reflected unless setPersistentLabels(null) clears the cache.
	 */
	public StreamsensePersistentLabels getPersistentLabels() {
		if(persistentLabels != null){
			return persistentLabels;
		}
		
		// extract persistent labels from media data
		Map<String,String> labelLeys = new LinkedHashMap<String,String>();		
		labelLeys.put("ns_st_mp", "Akamai AMP SDK Android"); // media player
		labelLeys.put("ns_st_mv", "6.118.2"); // media player version
		
		// initialize values with player stats
		if(videoPlayerView != null){			
			// Bitrate is turned into its decimal string, e.g. 1500000 becomes "1500000".
			labelLeys.put("ns_st_br", videoPlayerView.getCurrentBitrate() + ""); // current player bitrate
			labelLeys.put("ns_st_ws", videoPlayerView.isFullScreen() ? "full" : "norm"); // window state
			// Volume is 0 when muted and 100 otherwise, never an intermediate level.
			labelLeys.put("ns_st_vo", videoPlayerView.isMuted() ? "0" : "100"); // volume - 0(muted) or 100					
		}			
			
		// Create a StreamsensePersistentLabels object with the obtained values
		StreamsensePersistentLabels labels = new StreamsensePersistentLabels();
		labels.addValues(labelLeys);
		this.persistentLabels = labels;
		return persistentLabels;
	}

	public void setPersistentLabels(StreamsensePersistentLabels persistentLabels) {
		this.persistentLabels = persistentLabels;
	}

	public StreamsensePlaylistLabels getPlaylistLabels() {
		return playlistLabels;
	}

	public void setPlaylistLabels(StreamsensePlaylistLabels playlistLabels) {
		this.playlistLabels = playlistLabels;
	}

	public StreamsenseClipLabels getVideoLabels() {
		return videoLabels;
	}

	public void setVideoLabels(StreamsenseClipLabels videoLabels) {
		this.videoLabels = videoLabels;
	}

	public StreamsenseClipLabels getAdLabels() {
		return adLabels;
	}

	public void setAdLabels(StreamsenseClipLabels adLabels) {
		this.adLabels = adLabels;
	}
}
