/*
 * Callbacks that a codec helper invokes as the stream's properties change or its playback state
 * moves on; each returns an int to the caller.
 */
package com.akamai.media;

/**
 * Stream events a codec helper passes on to the player: video and audio properties, buffering
 * start and end, the end of playback and a decoding error.
 */
public interface IStreamPropertiesChange {

	int onVideoPropertiesChange(int width, int height, int frameRate, int bitrate);

	int onAudioPropertiesChange(int channels, int sampleRate, int bitrate);

	int onStartBuffering();

	int onEndBuffering();

	int onPlaybackFinished();

	int onError();
}
