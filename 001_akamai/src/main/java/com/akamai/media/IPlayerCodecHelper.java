package com.akamai.media;

import android.view.Surface;

import com.akamai.media.hls.PlayingSegmentInfo;

/**
 * Every member of an interface is public and abstract, so adding a method here breaks every
 * implementation.
 */
public interface IPlayerCodecHelper {

	void initEventCallbacks();

	boolean initNativeEngine();

	void setOnStreamPropertiesChange(IStreamPropertiesChange l);

	void setSurface(Surface surface);

	boolean createStreamingMediaPlayer();

	int getBufferInQueue();

	void setPlayingPauseState(boolean b);

	boolean enqueueBuffer(String urlToPlay, byte[] wData,
			boolean startFromPacketZeroZero, boolean hasSps, int bitrate,
			boolean isAudioOnly, int discontinuitySequence, int duration);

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
			int frameRateNumerator, int frameRateDenominator);

	int onAudioPropertiesChange(int arg4, int arg3, int arg2);

	int onStartBuffering();

	int onEndBuffering();

	int onPlaybackFinished();

	boolean isResettingTimestamps();

}
