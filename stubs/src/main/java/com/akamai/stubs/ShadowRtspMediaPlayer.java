package com.akamai.stubs;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the RTSP client of the platform MediaPlayer, applied as a Robolectric shadow over Robolectric's
 * MediaPlayer: when the MediaPlayer playing the local stream server's URL (rtsp://localhost:port/...) pauses or
 * starts, it tells the server's stand-in (ShadowNativeHelper), as the client's PAUSE and PLAY hold and release
 * the server on a device. Nothing is sent.
 */
@Implements(MediaPlayer.class)
public class ShadowRtspMediaPlayer extends ShadowMediaPlayer {

	/** The port of the local server whose URL is played; -1 for other media. */
	private int mServerPort = -1;

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		Uri uri = Uri.parse(path);
		mServerPort = "rtsp".equals(uri.getScheme()) && "localhost".equals(uri.getHost()) ? uri.getPort() : -1;
		super.setDataSource(path);
	}

	@Implementation
	@Override
	protected void start() {
		super.start();
		tellTheServer();
	}

	@Implementation
	@Override
	protected void _pause() {
		super._pause();
		tellTheServer();
	}

	/** A started MediaPlayer sends PLAY to the server, a paused one PAUSE. */
	private void tellTheServer() {
		if (getState() == State.STARTED || getState() == State.PAUSED) {
			ShadowNativeHelper.clientPaused(mServerPort, getState() == State.PAUSED);
		}
	}
}
