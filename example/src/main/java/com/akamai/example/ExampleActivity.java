/*
 * Builds a video player screen from the intent's extras and plays a stream on it. The container's
 * mode is set first. The controls overlay is then told which views of its layout drive play/pause,
 * scrubbing with the live label, position, duration, mute and full screen, and is attached to the
 * container. Last, the container's player gets this activity as its events listener and the
 * licence, and only after that starts playing. Because the listener is set before playback starts,
 * events raised while starting already reach onPlayerEvent. onDestroy stops the same player.
 */
package com.akamai.example;

import android.app.Activity;
import android.os.Bundle;

import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.PlayerEvents;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerView;
import com.akamai.uimobile.generic.media.PlayerControlsOverlay;

/**
 * A player with the mobile controls over it: sets the licence it is given, plays the URL it is given
 * (a feed when the URL ends in .json) and prints each player event by name.
 */
public class ExampleActivity extends Activity implements IPlayerEventsListener {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_LICENSE = "license";
    /**
     * Read with getIntExtra, so an intent without it falls back to
     * VideoPlayerContainer.MODE_AUTOMATIC.
     */
    public static final String EXTRA_MODE = "mode";

    private VideoPlayerView mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);

        VideoPlayerContainer container = findViewById(R.id.player_container);
        container.setMode(getIntent().getIntExtra(EXTRA_MODE, VideoPlayerContainer.MODE_AUTOMATIC));

        PlayerControlsOverlay overlay = findViewById(R.id.controls_overlay);
        overlay.setControlsLayout(R.layout.example_controls);
        overlay.managePlayPause(R.id.play_pause);
        overlay.manageScrubbing(R.id.scrub_bar, R.id.live_label);
        overlay.manageCurrentPosition(R.id.position);
        overlay.manageVideoDuration(R.id.duration);
        overlay.manageVolume(R.id.mute, android.R.drawable.ic_lock_silent_mode_off, android.R.drawable.ic_lock_silent_mode);
        overlay.manageFullScreen(R.id.full_screen);
        overlay.setVideoPlayerContainer(container);

        mPlayer = container.getVideoPlayer();
        mPlayer.setEventsListener(this);
        // A missing licence extra gives null here, and that null is handed on as it is.
        mPlayer.setLicense(getIntent().getStringExtra(EXTRA_LICENSE));
        String url = getIntent().getStringExtra(EXTRA_URL);
        // The URL extra is required, since a null url throws here. The test is case-sensitive:
        // "list.json" plays as a feed, while "list.JSON" goes to playUrl.
        if (url.endsWith(".json")) {
            mPlayer.playFeedFromUrl(url);
        } else {
            mPlayer.playUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // mPlayer is set in onCreate, so it is non-null here whenever onCreate completed.
        mPlayer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onPlayerEvent(int event) {
        // Only position updates also print the player's time, read from mPlayer when the event
        // arrives.
        if (event == PLAYER_EVENT_TYPE_POSITION_UPDATE) {
            System.out.println("event " + PlayerEvents.toString(event) + " at " + mPlayer.getTimePosition() + " s");
        } else {
            System.out.println("event " + PlayerEvents.toString(event));
        }
        return true;
    }

    @Override
    public boolean onPlayerExtendedEvent(int eventID, int whatType, int subtype) {
        // The two extra values are printed as raw integers next to the event's name.
        System.out.println("event " + PlayerEvents.toString(eventID) + " (" + whatType + ", " + subtype + ")");
        return true;
    }
}
