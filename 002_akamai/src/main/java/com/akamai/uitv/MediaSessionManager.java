/*
 * Keeps one process-wide Android MediaSession for the TV controls and publishes its playback state
 * to it. init creates the session and resets the cached state to playing at position 0.
 * setSessionState and updatePlaybackState each change one cached field and then republish both
 * through publishPlaybackState, so a new state keeps the last position and a new position keeps
 * the last state. Every call that touches the session does nothing while it is null, which is
 * before init and after releseSession, so init must run before anything can reach the session.
 */
package com.akamai.uitv;

import android.app.Activity;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.akamai.utils.LogManager;

/**
 * Keeps the one Android MediaSession ("now playing") of the TV controls: created by init, made active or not,
 * given the playback state, position and metadata, and released at the end.
 */
public class MediaSessionManager {
    /**
     * Used both as the log tag and as the tag the MediaSession is created with.
     */
    private static final String TAG = "MediaSessionManager";

    /**
     * Created eagerly and returned by getSession, so every caller shares the same session and the
     * same cached state and position.
     */
    private static final MediaSessionManager sSession = new MediaSessionManager();

    /**
     * Null before init and after releseSession; every method that uses it checks for null first.
     */
    private MediaSession mSession;
    /**
     * A PlaybackState.STATE_* value, kept so that a position update can republish it unchanged.
     */
    private int mState;
    private long mPosition;

    public static MediaSessionManager getSession() {
        return sSession;
    }

    /**
     * Creates the session for the activity. Its state starts as playing.
     */
    public void init(Activity activity) {
        LogManager.log(TAG, "init " + activity);
        mSession = new MediaSession(activity, TAG);
        // Because the state starts as playing, the first publish offers the pause action at speed
        // 1.0 unless setSessionState runs before it.
        mState = PlaybackState.STATE_PLAYING;
        mPosition = 0;
    }

    public boolean isSessionActive() {
        // Returns false before init and after release as well as when the session was made
        // inactive.
        return mSession != null && mSession.isActive();
    }

    public void setSessionActive(boolean active) {
        if (mSession != null) {
            mSession.setActive(active);
        }
    }

    /**
     * Sets the playback state (PlaybackState.STATE_*) at the last position given.
     */
    public void setSessionState(int state) {
        mState = state;
        publishPlaybackState();
    }

    /**
     * Publishes the current state at the given position (milliseconds).
     */
    public void updatePlaybackState(int position) {
        // The int position widens into the long field and is published together with the state set
        // last.
        mPosition = position;
        publishPlaybackState();
    }

    public void setSessionMedadata(MediaMetadata metadata) {
        if (mSession != null) {
            mSession.setMetadata(metadata);
        }
    }

    public void releseSession() {
        LogManager.log(TAG, "releseSession()");
        if (mSession != null) {
            mSession.release();
            // Clearing the reference turns later state, metadata and active calls into no-ops
            // until init runs again.
            mSession = null;
        }
    }

    private void publishPlaybackState() {
        if (mSession == null) {
            return;
        }
        // Play/pause, fast-forward and rewind are always offered, plus one action that depends on
        // the state: STATE_PLAYING adds ACTION_PAUSE, and any other state, such as STATE_PAUSED,
        // adds ACTION_PLAY.
        long actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND
                | (mState == PlaybackState.STATE_PLAYING ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY);
        // The speed is 1.0 only while playing and 0 in every other state, so the published
        // position does not advance while paused or stopped.
        mSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(mState, mPosition, mState == PlaybackState.STATE_PLAYING ? 1.0f : 0.0f)
                .build());
    }
}
