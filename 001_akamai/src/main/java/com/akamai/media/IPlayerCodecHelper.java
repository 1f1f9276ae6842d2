/*
 * Defines the codec layer a player drives: native engine and event setup, the rendering surface,
 * queueing downloaded segment bytes with bitrate, discontinuity and position data, and queries for
 * buffer, position and rebuffering state. It also covers release and shutdown, plus callbacks for
 * video and audio property changes, buffering start and end, and playback finish.
 */
package com.akamai.media;

import android.view.Surface;

import com.akamai.media.hls.PlayingSegmentInfo;

public interface IPlayerCodecHelper {

	void initEventCallbacks();

	boolean initNativeEngine();

	void setOnStreamPropertiesChange(IStreamPropertiesChange listener);

	void setSurface(Surface surface);

	boolean createStreamingMediaPlayer();

	int getBufferInQueue();

	void setPlayingPauseState(boolean isPlaying);

	boolean enqueueBuffer(String urlToPlay, byte[] wData,
			boolean discontinuity, boolean formatChange, int bitrate,
			boolean lastSegment, int segmentPosition, int segmentOffset);

	long getTimePosition();

	void clearBuffer();

	int getBitrateOfLastSegmentPushed();

	boolean isRebuffering();

	int getCurrentPosition(PlayingSegmentInfo curPlayingSegment);

	boolean isAudioOnly();

	boolean isSurfaceAvailable();

	void releasePlayer();

	void shutdownNativeMediaEngine();

	void close();

	int onVideoPropertiesChange(int width, int height,
			int frameRate, int bitrate);

	int onAudioPropertiesChange(int channels, int sampleRate, int bitrate);

	int onStartBuffering();

	int onEndBuffering();

	int onPlaybackFinished();

	boolean isResettingTimestamps();

}
