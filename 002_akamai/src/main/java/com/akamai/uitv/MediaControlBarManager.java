package com.akamai.uitv;

import android.app.Activity;
import android.app.FragmentManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;

import com.akamai.ads.AdsCount;
import com.akamai.ads.AdsInfo;
import com.akamai.ads.IAdsComponentListener;
import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.PlayerEvents;
import com.akamai.media.VideoPlayerView;
import com.akamai.ui.UIController;
import com.akamai.ui.UIEventsListener;
import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

/**
 * The MediaControlBarManager is responsible for all the logic in media controller.
 * INSTRUCTIONS FOR CREATION:
 * declare an instance of MediaControlBarManager in your activity
 * initialise it.
 * controlBarManager = new MediaControlBarManager(this, remoteActionsListener, mediaPlayerController);
 * To hide the controlBar use the following:
 * controlBarManager.hideControls();
 * To show the control bar use:
 * controlBarManager.showControls()
 * First pass all key commands to the controlbar:
 * Example:
 * @Override
 * public boolean onKeyUp(int keyCode, KeyEvent event) {
 * return controlBarManager.onKeyUp(keyCode) || super.onKeyUp(keyCode, event);
 * }
 * Next, setVideoContentType to set the ad status.
 * Example:
 * controlBarManager.setVideoContentType(videoView.getVideoContentType());
 */
public class MediaControlBarManager implements MediaPlayerController.OnPlayPauseClickedListener, IPlayerEventsListener, IAdsComponentListener {
    private static final String TAG = "MediaControlBarManager";

    /**
     * Static, so the jump lengths are shared by every instance. The default is 15 seconds, held in
     * milliseconds.
     */
    private static int FF_JUMP_MILLIS = 15000;
    private static int REW_JUMP_MILLIS = 15000;

    public static final String VERSION = "6.118.2";

    private VideoPlayerView mVideoView;
    private Activity activity;

    private boolean isDVRLive = false;
    private boolean isVOD = false;
    private boolean isVideoContent = true;

    // Turns off the control changes made while ads play
    private boolean disableAdBreakBehavior = false;
    private boolean hideControlsWhenLive = false;

    // Advertisement logic flag (to disable or enable remote control functions)
    private boolean isAdPlaying = false;
    private boolean prerollPlayed = false;

    private boolean disableRemoteControlOnAds = false;    // Lets the app ignore remote control while ads play

    private boolean showControlsAtStart = true;    // For disabling controls on activity start
    private boolean hasPrerollAds = false;        // Remember if there are preroll ads

    private AdsUIContainer adsUI;

    public interface StopCountDownProgress {
        void stopCountdown();
    }

    // Controls fragment (Rewind, play/pause, fastforwardbar)
    private MediaPlayerController mediaplayerControlBarFragment;

    /* UI Controller that is notified when scrubbing ends */
    private UIController uiController;

    private String controlBarTitle;
    private String controlbarSubtitle;
    private int progressBarColor;
    private int controlBarBackgroundColor;

    /**
     * The OnRemoteControlActionsListener receives the remote control actions
     */
    public interface OnRemoteControlActionsListener {
        boolean onRemoteActionReceived(RemoteControlAction action);
    }

    private OnRemoteControlActionsListener remoteActionListener;

    // Remembers when playback has started
    private boolean playbackStarted = false;

    /**
     * @param title Sets the title on the top left hand corner of the control bar.
     */
    public void setTitle(String title) {
        this.controlBarTitle = title;
    }

    /**
     * @param subtitle Sets the subtitle on the top left hand corner of the control bar.
     */
    public void setSubtitle(String subtitle) {
        this.controlbarSubtitle = subtitle;
    }

    /**
     * @param backgroundColor Sets the backgroundcolor of the control bar.
     */
    public void setPlayerControllerBackgroundColor(int backgroundColor) {
        this.controlBarBackgroundColor = backgroundColor;
    }

    /**
     * Allow/disallow hiding time-stamps over the rewind and fast-forward icons.
     *
     * @param allowHideTimeStamps
     */
    public void allowHideTimeStamps(boolean allowHideTimeStamps) {
        LogManager.log(TAG, "allowHideTimeStamps " + allowHideTimeStamps);
        mediaplayerControlBarFragment.setAllowHideTimeStamps(allowHideTimeStamps);
    }

    /**
     * Set the Colour of the progress bar.
     *
     * @param progressBarColor The colour of the progressbar.
     */
    public void setPlayerControllerProgressBarColor(int progressBarColor) {
        LogManager.log(TAG, "setPlayerControllerProgressBarColor " + progressBarColor);
        this.progressBarColor = progressBarColor;
    }

    /**
     * Sets the videoview.
     * This is used to receive the state of the video to set the UI correctly.
     *
     * @param videoView VideoPlayerView instance
     */
    public void setVideoPlayerView(VideoPlayerView videoView) {
        LogManager.log(TAG, "setVideoPlayerView " + videoView);
        this.mVideoView = videoView;

        if (mVideoView != null)
            mVideoView.addEventsListener(this);

        // Call this before the ads listener is registered; otherwise the preroll key gate stays
        // off until onAdsLoaded sets it.
        hasPrerollAds = false;
    }

    /**
     * Disable the standard behavior wich disables certain controlls when an ad plays.
     *
     * @param disableAdBreakBehavior if set to true the standard behavior will not apply.
     */
    public void disableAdBreakBehavior(boolean disableAdBreakBehavior) {
        LogManager.log(TAG, "disableAdBreakBehavior " + disableAdBreakBehavior);
        this.disableAdBreakBehavior = disableAdBreakBehavior;
    }

    public void setAdsUIContainer(AdsUIContainer adsUIContainer) {
        this.adsUI = adsUIContainer;
    }

    /**
     * Closed-Captions
     *
     * @param enabled         If true, display the Closed-Captions button on the controls
     * @param isCurrentlyOnCC
     */
    public void CCActionEnabled(boolean enabled, boolean isCurrentlyOnCC) {
        LogManager.log(TAG, "CCActionEnabled enabled: " + enabled + " captionsON: " + isCurrentlyOnCC);
        mediaplayerControlBarFragment.setCCEnabled(enabled, isCurrentlyOnCC);
    }

    /**
     * SelectOtherVideo Actions
     *
     * @param enabled If true, display the Next and Prev buttons on the controls
     */
    public void selectOtherVideoEnabled(boolean enabled) {
        LogManager.log(TAG, "selectOtherVideoEnabled " + enabled);
        mediaplayerControlBarFragment.setPreviousNextEnabled(enabled);
    }


    /**
     * PictureInPicture
     *
     * @param enabled
     */
    public void pictureInPictureEnabled(boolean enabled) {
        LogManager.log(TAG, "pictureInPictureEnabled " + enabled);
        mediaplayerControlBarFragment.setPictureInPictureEnabled(enabled);
    }


    /**
     * Repeat
     *
     * @param enabled
     */
    public void repeatEnabled(boolean enabled) {
        LogManager.log(TAG, "repeatEnabled " + enabled);
        mediaplayerControlBarFragment.setRepeatEnabled(enabled);
    }

    /**
     * Policy to show controls at start.
     *
     * @param showControls If true, the controls are shown, otherwise the controls overlay is hidden.
     */
    public void setShowControlsAtStart(boolean showControls) {
        LogManager.log(TAG, "setShowControlsAtStart " + showControls);
        showControlsAtStart = showControls;
        if (showControlsAtStart) {     //Tickle always, regardless have ads or not
            mediaplayerControlBarFragment.tickle();
        } else {
            mediaplayerControlBarFragment.hideControlsOverlay(false);
        }
    }

    public void hideControlsWhenLive() {
        LogManager.log(TAG, "hideControlsWhenLive()");
        hideControlsWhenLive = true;
    }

    public MediaControlBarManager(final Activity activity, OnRemoteControlActionsListener onRemoteCtrListener, MediaPlayerController mediaPlayerController) {
        Utils.checkModuleVersion(TAG, VERSION);
        uiController = new UIController();
        uiController.clearListeners();
        this.activity = activity;
        remoteActionListener = onRemoteCtrListener;

        mediaplayerControlBarFragment = mediaPlayerController;
        mediaplayerControlBarFragment.setOnPlayPauseClickedListener(this);
        // Resource colours are defaults. The setters replace them, and the new values are read by
        // setupControlsPresenter at the next start event.
        progressBarColor = ContextCompat.getColor(activity, R.color.progressBarColor);
        controlBarBackgroundColor = ContextCompat.getColor(activity, R.color.backgroundColor);
        initMediaSession();
    }

    public void addUIEventListener(UIEventsListener eventListener) {
        LogManager.log(TAG, "addUIEventListener " + eventListener);
        uiController.addEventsListener(eventListener);

    }

    public void disableRemoteControlOnAds() {
        LogManager.log(TAG, "disableRemoteControlOnAds()");
        disableRemoteControlOnAds = true;
    }

    /**
     * Checks run in a fixed order: ads playing with disableRemoteControlOnAds, then prerolls
     * announced but not yet started, then hideControlsWhenLive. Caption events are exempt only
     * from the last. hasPrerollAds is set by onListenerRegistered or onAdsLoaded and cleared by
     * setVideoPlayerView. Only onAdsStarted or onAdsError set prerollPlayed, so keys stay ignored
     * until one of those arrives.
     */
    private boolean reactOnKeyEvent(final String info, boolean isCaptionEvent) {
        // For ads:
        /**
         * ControlBar is disabled on ads only if disableRemoteControlOnAds was called
         */
        if (disableRemoteControlOnAds && isAdPlaying) {
            LogManager.log(TAG, String.format("%s disableRemoteControlOnAds(%b) isAdPlaying(%b) RETURNING FALSE", info, disableRemoteControlOnAds, isAdPlaying));
            return false;
        }

        /**
         * If there are preroll ads, wait until they have started before remote control events take effect
         */
        if (hasPrerollAds && !prerollPlayed) {
            LogManager.log(TAG, String.format("%s showControlsAtStart(%b) prerollPlayed(%b) RETURNING FALSE", info, showControlsAtStart, prerollPlayed));
            return false;
        }

        /**
         * When controls are hidden for live, only caption events are handled
         */
        if (hideControlsWhenLive && !isCaptionEvent) {
            LogManager.log(TAG, String.format("%s hideControlsWhenLive(%b) forceCaptions(%b) RETURNING FALSE", info, hideControlsWhenLive, isCaptionEvent));
            return false;
        }

        LogManager.log(TAG, String.format("%s RETURNING TRUE", info));
        return true;
    }

    /**
     * Returns true if the key event was consumed.
     *
     * @param keycode
     * @return
     */
    public boolean onKeyUp(int keycode) {
        // When gated, key up is consumed while onKeyDown lets the key down pass, so the activity
        // still sees the down event but not its matching up.
        if (!reactOnKeyEvent("onKeyUp " + KeyEvent.keyCodeToString(keycode), false)) {
            return true;    //Eat keyup() just checked in keydown()
        }

        // Play/pause, fast-forward and rewind key-ups are left unconsumed, and fast-forward and
        // rewind also end scrubbing. Every other key-up restarts auto-hide and is consumed, so
        // super.onKeyUp never sees it.
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // Play/Pause is handled in onKeyDown()
                return false;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                uiController.onScrubbingEnded();
                return false;
        }
        mediaplayerControlBarFragment.startAutoHide();
        return true;    // Remote control event received - Eat the event
    }

    /**
     * Returns true if the key event was consumed.
     *
     * @param keycode
     * @return
     */
    public boolean onKeyDown(int keycode) {
        if (!reactOnKeyEvent("onKeyDown " + KeyEvent.keyCodeToString(keycode), false)) {
            return false;    //Don't eat keyDown
        }

        // Media keys are consumed even before the start event sets playbackStarted; until then
        // they only restart auto-hide. Play/pause picks its direction from mPlaybackState, which
        // this method does not change.
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mediaplayerControlBarFragment.startAutoHide();
                if (playbackStarted) {
                    if (mPlaybackState == LeanbackPlaybackState.PLAYING) {
                        mediaplayerControlBarFragment.togglePlayback(false);
                    } else {
                        mediaplayerControlBarFragment.togglePlayback(true);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                mediaplayerControlBarFragment.startAutoHide();
                if (playbackStarted) {
                    mediaplayerControlBarFragment.toggleFastForward();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                mediaplayerControlBarFragment.startAutoHide();
                if (playbackStarted) {
                    mediaplayerControlBarFragment.toggleRewind();
                }
                return true;
        }
        return false;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public boolean handleRemoteControlActions(int keycode) {
        // onKeyUp runs first, and any key it consumes skips onKeyDown. So only the three media
        // keys reach onKeyDown here, and fast-forward and rewind end scrubbing before they do.
        return onKeyUp(keycode) || onKeyDown(keycode);
    }

    @Override
    public void onActionReceived(int playerPosition, RemoteControlAction action) {
        // Caption actions pass the hideControlsWhenLive gate; the other gates apply to every
        // action.
        if (!reactOnKeyEvent("onActionReceived " + action.name(), action.isCaptionEvent())) {
            return;
        }

        if (action == RemoteControlAction.PLAY) {
            handlePlayPauseBehavior(playerPosition, true);
        } else if (action == RemoteControlAction.PAUSE) {
            handlePlayPauseBehavior(playerPosition, false);
        }

        // Seeking is allowed only in content mode; play and pause still work while an ad is
        // flagged.
        if (isVideoContent) {
            if (action == RemoteControlAction.FAST_FORWARD) {
                handleFastForwardBehavior(playerPosition);
            } else if (action == RemoteControlAction.REWIND) {
                handleRewindBehavior(playerPosition);
            }
        }

        // The listener is told after local handling and its return value is ignored. The session
        // playback state and metadata are refreshed for every action that passed the gate.
        if (remoteActionListener != null)
            remoteActionListener.onRemoteActionReceived(action);

        MediaSessionManager.getSession().updatePlaybackState(playerPosition);
        updateMetadata();
    }

    /**
     * Returns fast-forward jump duration in milliseconds
     *
     * @return
     */
    public static int getFastForwardJumpMillis() {
        return FF_JUMP_MILLIS;
    }

    /**
     * Sets fast-forward jump duration in seconds
     * NOTE: Will not jump beyond the end of the stream if playing VOD or DVR Linear. Will seek to "live" if it's DVR Live and the jump reaches the end of the stream.
     *
     * @param ffJumpSeconds
     */
    public static void setFastForwardJumpSeconds(int ffJumpSeconds) {
        LogManager.log(TAG, "setFastForwardJumpSeconds " + ffJumpSeconds);
        // Seconds are stored as milliseconds in an int, so 30 becomes 30000 and values above
        // 2147483 seconds overflow. Applies to all instances.
        FF_JUMP_MILLIS = ffJumpSeconds * 1000;
    }

    /**
     * Gets rewind jump duration in milliseconds
     *
     * @return
     */
    public static int getRewindJumpMillis() {
        return REW_JUMP_MILLIS;
    }

    /**
     * Sets rewind jump duration in seconds
     * NOTE: Will not jump beyond the beginning of the stream
     *
     * @param rewJumpSeconds
     */
    public static void setRewindJumpSeconds(int rewJumpSeconds) {
        LogManager.log(TAG, "setRewindJumpSeconds " + rewJumpSeconds);
        // Same conversion as the fast-forward setter, shared by all instances.
        REW_JUMP_MILLIS = rewJumpSeconds * 1000;
    }

    private void handleFastForwardBehavior(int playerPosition) {
        LogManager.log(TAG, "handleFastForwardBehavior " + playerPosition);

        if (isDVRLive || isVOD) {
            // Positions here are milliseconds, while getStreamDuration() is multiplied by 1000 and
            // so is treated as seconds. The target is clamped to the stream end, then cut to whole
            // seconds before getTimelineStreamPosition. Example: position 100000, jump 15000 and
            // duration 110 give 115000, which is clamped to 110000 and passed as 110.
            int newPosition = mVideoView.getTimelineStreamPosition(
                    (playerPosition + FF_JUMP_MILLIS > ((mVideoView.getStreamDuration()) * 1000)
                            ? (mVideoView.getStreamDuration()) * 1000
                            : playerPosition + FF_JUMP_MILLIS) / 1000);

            // The progress bar takes milliseconds, so the whole-second result is scaled back up
            // and any fraction of a second is lost.
            mediaplayerControlBarFragment.updateProgressAutomation(newPosition * 1000);

            // Landing exactly on the stream duration of a DVR live stream jumps to the live edge
            // instead of seeking; VOD seeks to the clamped end.
            if (newPosition == (mVideoView.getStreamDuration()) && isDVRLive) {
                mVideoView.seekToLive();
            } else {
                mVideoView.seek(newPosition);
            }
        }
    }

    private void handleRewindBehavior(int playerPosition) {
        LogManager.log(TAG, "handleRewindBehavior " + playerPosition);

        if (isDVRLive || isVOD) {
            // The target never drops below zero. Example: position 10000 minus a 15000 jump clamps
            // to 0, while 40500 gives 25500 and is passed as 25 after integer division.
            int newPosition = mVideoView.getTimelineStreamPosition((playerPosition - REW_JUMP_MILLIS < 0 ? 0 : playerPosition - REW_JUMP_MILLIS) / 1000);
            mediaplayerControlBarFragment.updateProgressAutomation(newPosition * 1000);
            mVideoView.seek(newPosition);
        }
    }

    private void handlePlayPauseBehavior(int playerPosition, Boolean playPause) {
        LogManager.log(TAG, "handlePlayPauseBehavior " + playerPosition + " playPause " + playPause);

        if (playPause) {
            mPlaybackState = LeanbackPlaybackState.PLAYING;
            resumeVideo();
        } else {
            mPlaybackState = LeanbackPlaybackState.PAUSED;
            pauseVideo();
        }
        MediaSessionManager.getSession().setSessionState(mPlaybackState == LeanbackPlaybackState.PLAYING ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
    }

    private void pauseVideo() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    private void resumeVideo() {
        if (mVideoView != null) {
            mVideoView.resumeAndRequestAudioFocus();
        }
    }

    private void updateMetadata() {

        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, controlBarTitle);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, controlBarTitle);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, controlbarSubtitle);

        MediaSessionManager.getSession().setSessionMedadata(metadataBuilder.build());
    }

    /**
     * Hides the controlbar.
     * This can be used for when you want only the videoplayer to be visble to the user.
     */
    public void hideControls() {
        LogManager.log(TAG, "hideControls()");
        if (mediaplayerControlBarFragment != null) {
            FragmentManager fm = activity.getFragmentManager();
            // commit() throws if the activity has already saved its instance state, and the change
            // is applied asynchronously.
            fm.beginTransaction().hide(mediaplayerControlBarFragment).commit();
        }
    }

    /**
     * Sets the videoContentType of the ad instance.
     * This enables/disables the correct buttons for when Ads are playing.
     *
     * @param isVideoContent enables (true) or disables (false) the UI buttons.
     */
    public void setVideoContentType(boolean isVideoContent) {
        LogManager.log(TAG, "setVideoContentType " + isVideoContent);
        // Besides the buttons, this flag gates fast-forward and rewind in onActionReceived and the
        // ad countdown checks.
        this.isVideoContent = isVideoContent;

        if (mediaplayerControlBarFragment != null) {
            mediaplayerControlBarFragment.setControlsActionEnabled(isVideoContent);
        }

    }

    public boolean isVideoContent() {
        return isVideoContent;
    }

    /**
     * Show the controlbar.
     */
    public void showControls() {
        LogManager.log(TAG, "showControls()");
        if (mediaplayerControlBarFragment != null) {
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction().show(mediaplayerControlBarFragment).commit();
        }
    }

    /* State Variables to know if we are playing or not */
    public enum LeanbackPlaybackState {
        PLAYING, PAUSED, IDLE
    }


    /**
     * Starts IDLE; initMediaSession turns it to PLAYING and endMediaSession back to IDLE.
     */
    private LeanbackPlaybackState mPlaybackState = LeanbackPlaybackState.IDLE;

    /**
     * @param event player event id, named by PlayerEvents.toString().
     * @return `true`
     */
    public boolean onPlayerEvent(int event) {
        LogManager.log(TAG, "onPlayerEvent " + PlayerEvents.toString(event));
        switch (event) {
            // DVR live progress is left alone on this event; for VOD the ad timer is also updated.
            case PLAYER_EVENT_TYPE_POSITION_UPDATE:
                if (!isDVRLive) {
                    mediaplayerControlBarFragment.updateProgressAutomation(mVideoView.getCurrentTimelinePosition() * 1000);
                }
                if (adsUI != null && isVOD) {
                    adsUI.updateTimer();
                }
                break;

            case PLAYER_EVENT_TYPE_FINISHED:
                endMediaSession();
                break;

            case PLAYER_EVENT_TYPE_STARTED://When play starts, passes the length of the stream to the scrollbar
                // DVR live means live with a positive timeline duration. Plain live gets a
                // duration of 0 and no seek to the live edge.
                isDVRLive = mVideoView.isLive() && mVideoView.getTimelineDuration() > 0;
                isVOD = !mVideoView.isLive();
                if (hideControlsWhenLive)
                    mediaplayerControlBarFragment.hideControlsWhenLive();
                mediaplayerControlBarFragment.setLive(!isVOD);
                int duration = (isVOD || isDVRLive ? mVideoView.getTimelineDuration() : 0);

                if (isDVRLive) {
                    mVideoView.seekToLive();
                }

                // Must run before setupControlsPresenter so the "Live" subtitle reaches the
                // presenter. For any non-VOD stream it replaces a subtitle set by the app.
                setDefaultTitle();
                mediaplayerControlBarFragment.setupControlsPresenter(duration, controlBarTitle, controlbarSubtitle, controlBarBackgroundColor, progressBarColor);
                // For live streams, this sets the progress to the full timeline duration after the
                // presenter has been built.
                setScrollBarBehavior();
                // Enables media keys in onKeyDown; endMediaSession clears it again.
                playbackStarted = true;

                // The countdown is restarted here only for non-VOD streams already in ad mode at
                // start.
                if (!isVideoContent && adsUI != null && !isVOD) {    //Before really starting content, but with ads
                    adsUI.resetCountDown();
                }

                break;

            case PLAYER_EVENT_TYPE_ERROR:
            case PLAYER_EVENT_TYPE_STOP_PLAYING:
                handleUIwhenAdEnded();
                break;

            case PLAYER_EVENT_TYPE_START_REBUFFERING:
                // Countdown events act only on non-VOD streams in ad mode. For these two events
                // they also wait for the start event.
                if (adsUI != null && !isVideoContent && !isVOD && playbackStarted) {
                    adsUI.stopCountdown();
                }
                break;

            case PLAYER_EVENT_TYPE_END_REBUFFERING:
                if (adsUI != null && !isVideoContent && !isVOD && playbackStarted) {
                    adsUI.resetCountDown();
                }
                break;

            case PLAYER_EVENT_TYPE_RESUME_REQUESTED:
                if (adsUI != null && !isVideoContent && !isVOD) {
                    adsUI.resetCountDown();
                }
                break;

            case PLAYER_EVENT_TYPE_PAUSE_REQUESTED:
                if (adsUI != null && !isVideoContent && !isVOD) {
                    adsUI.stopCountdown();
                }
                break;

            case PLAYER_EVENT_APP_SENT_TO_FOREGROUND:
                setUiPlayState();
                break;
        }

        return true;
    }

    /**
     * Depending on the state of the player,
     * forces UI State to toggle between PLAY and PAUSE state,
     * so external viewers know the state of the video.
     */
    private void setUiPlayState() {
        if (mVideoView == null) {
            return;
        }

        boolean isPaused = mVideoView.isPaused();
        // Keeps the play/pause button in step with a pause or resume that did not come through
        // this class.
        mediaplayerControlBarFragment.togglePlayback(!isPaused);

        LogManager.log(TAG, "The player is " + toString(isPaused) + " by external reasons, setting the UI accordingly");
    }

    private String toString(boolean isPaused) {
        return (isPaused) ? "paused" : "playing";
    }

    private void setScrollBarBehavior() {
        if (!isVOD) {
            mediaplayerControlBarFragment.updateProgressAutomation(mVideoView.getTimelineDuration() * 1000);
        }
    }

    private void setDefaultTitle() {
        if (!isVOD) {
            setSubtitle("Live");
        }
        setTitle(controlBarTitle);
    }

    @Override
    public boolean onPlayerExtendedEvent(int type, int whatType, int subtype) {
        /** Not interested in any extended events */
        return true;
    }

    /**
     * Registration alone assumes prerolls until onAdsLoaded reports the real count, so keys are
     * gated from this point.
     */
    @Override
    public void onListenerRegistered() {
        hasPrerollAds = true;
    }

    @Override
    public void onAdsError(String message) {
        // An ad error restores content mode and lifts the preroll gate, so remote keys are not
        // blocked for good.
        handleUIwhenAdEnded();
        isAdPlaying = false;
        prerollPlayed = true;
    }

    @Override
    public void onAdsInitialized() {
        /** Not interested in */
    }

    @Override
    public void onPauseContentRequested() {
        /** Not interested in */
    }

    @Override
    public void onResumeContentRequested() {
        /** Not interested in */
    }

    @Override
    public void onAdsStarted(final AdsInfo ad) {
        prerollPlayed = true;
        isAdPlaying = true;

        handleUIwhenAdStarted(ad);
    }

    @Override
    public void onAdsEnded() {
        handleUIwhenAdEnded();
        isAdPlaying = false;
    }

    @Override
    public void onAdBreakStarted() {
        /** Not interested in */
    }

    @Override
    public void onAdBreakEnded() {
        /** Not interested in */
    }

    @Override
    public void onAdsPlayheadUpdate(int progress) {
        /** Not interested in */
    }

    @Override
    public void onAdsPaused() {
        if (adsUI != null && !isVOD) {
            adsUI.stopCountdown();
        }
    }

    @Override
    public void onAdsResumed() {
        if (adsUI != null && !isVOD) {
            adsUI.resetCountDown();
        }
    }

    @Override
    public void onAllPostrollsEnded() {
        /** Not interested in */
    }

    @Override
    public void onAdEvent() {
        /** Not interested in */
    }

    @Override
    public void onAdsTapped() {
        /** Not interested in */
    }

    @Override
    public void onAdsLoaded(AdsCount adsCount) {
        // Overwrites the assumption made in onListenerRegistered; with no prerolls the key gate
        // opens at once.
        hasPrerollAds = adsCount.hasPrerolls();
    }

    @Override
    public void onAdsTrackProgress(int progress) {
        // Progress arriving while still in content mode switches the UI to ad mode. This also
        // covers ads whose onAdsStarted carried a null AdsInfo, which handleUIwhenAdStarted skips.
        validateAdPlaybackAtStart();
    }


    private void validateAdPlaybackAtStart() {
        // Acts once per break, since setVideoContentType(false) makes this check fail until
        // content mode returns.
        if (!disableAdBreakBehavior && isVideoContent()) {
            mediaplayerControlBarFragment.setStopUpdateProgress(true);
            setVideoContentType(false);
        }
    }

    private void handleUIwhenAdStarted(AdsInfo ad) {
        // A null AdsInfo leaves the UI in content mode. The countdown restarts only for a non-VOD
        // stream whose playback has already started.
        if (!disableAdBreakBehavior && ad != null) {
            mediaplayerControlBarFragment.setStopUpdateProgress(true);
            setVideoContentType(false);
            if (adsUI != null) {
                adsUI.adStarted(ad);
                if (!isVOD && playbackStarted) {    //Live playing
                    adsUI.resetCountDown();
                }
            }
        }
    }

    private void handleUIwhenAdEnded() {
        // Content mode is restored even if no ad start was handled; disableAdBreakBehavior skips
        // the whole switch.
        if (!disableAdBreakBehavior) {
            mediaplayerControlBarFragment.setStopUpdateProgress(false);
            setVideoContentType(true);
            if (adsUI != null) {
                adsUI.adEnded();
            }
        }
    }

    /**
     * Initializes MediaSession
     */
    public void initMediaSession() {
        LogManager.log(TAG, "initMediaSession()");

        // Also runs from the constructor. Calling it again clears title and subtitle and disables
        // media keys until the next start event.
        controlBarTitle = "";
        controlbarSubtitle = "";
        playbackStarted = false;

        // The session comes from the shared MediaSessionManager and is initialised only when not
        // already active.
        if (!MediaSessionManager.getSession().isSessionActive()) {
            MediaSessionManager.getSession().init(activity);
            MediaSessionManager.getSession().setSessionActive(true);
        }

        // IDLE is taken as playing, so the first play/pause key after the start event pauses.
        if (mPlaybackState == LeanbackPlaybackState.IDLE) {
            mPlaybackState = LeanbackPlaybackState.PLAYING;
        }
    }

    /**
     * end MediaSession
     */
    public void endMediaSession() {
        LogManager.log(TAG, "endMediaSession()");

        // After this, media keys are ignored until the next start event, and play/pause state is
        // back to IDLE.
        playbackStarted = false;
        mPlaybackState = LeanbackPlaybackState.IDLE;

        // The session is released only while active, so a second call just resets the flags.
        if (MediaSessionManager.getSession().isSessionActive()) {
            MediaSessionManager.getSession().setSessionState(PlaybackState.STATE_STOPPED);
            MediaSessionManager.getSession().setSessionActive(false);
            MediaSessionManager.getSession().releseSession();
        }
    }


    public enum RemoteControlAction {
        PLAY,
        PAUSE,
        FAST_FORWARD,
        REWIND,
        CAPTION_ON,
        CAPTION_OFF,
        SKIP_PREVIOUS,
        SKIP_NEXT,
        REPEAT,
        PICTURE_IN_PICTURE;


        public boolean isCaptionEvent() {
            return this == CAPTION_ON || this == CAPTION_OFF;
        }
    }

}
