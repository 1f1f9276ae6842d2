/*
 * Sets the order in which trackers are set up and routes ads events to abstract track hooks. The
 * constructor checks the module version, then takes the passed data or loads it from the config,
 * and attaches a player view if one is given. Attaching, whether now or later through
 * setVideoPlayerView, hands the view to TrackerBase and then calls init. Subclasses do the session
 * work in the track methods and the tear-down in cleanup and onDestroy.
 */
package com.akamai.analytics;

import com.akamai.ads.AdsCount;
import com.akamai.ads.AdsInfo;
import com.akamai.ads.IAdsComponentListener;
import com.akamai.media.VideoPlayerView;
import com.akamai.utils.Utils;

/**
 * Base of the trackers that report a playback session with the settings in their data object.
 * Player events reach the hooks through TrackerBase's event handling; the ads component's events
 * reach the ads hooks.
 */
public abstract class AnalyticsTracker<T extends AnalyticsTrackerData> extends TrackerBase implements IAdsComponentListener {

    // the tracker's settings; when none are passed they are read from the config
    protected T data;

    // set when a session has started, cleared when loading failed
    protected boolean isSessionInitialized = false;

    /**
     * Without a player view the tracker is set up when setVideoPlayerView is called.
     */
    public AnalyticsTracker(VideoPlayerView videoPlayerView, T data, String logTag, String version) {
        Utils.checkModuleVersion(logTag, version);
        // Data is settled before a view is attached, so init can read it. When the view is
        // attached here, init runs inside this constructor, before the subclass's own field
        // initializers.
        this.data = (data != null ? data : loadDataFromConfig());
        if (videoPlayerView != null) {
            setVideoPlayerView(videoPlayerView);
        }
    }

    @Override
    public void setVideoPlayerView(VideoPlayerView videoView) {
        super.setVideoPlayerView(videoView);
        // init comes after super so that it sees the new view, and it runs again on every call.
        init();
    }

    protected void removeFromPlayerListeners() {
        // Does nothing when no view was ever attached.
        if (mVideoPlayerView != null) {
            mVideoPlayerView.removeEventsListener(this);
        }
    }

    protected abstract void init();

    protected abstract T loadDataFromConfig();

    protected abstract void cleanup();

    public abstract void onDestroy();

    public abstract String getExternalLibVersion();

    /**
     * The session starts with the stream; trackInit reads the stream's values from the player.
     */
    @Override
    public void trackStartPlaying(int duration, boolean isLive, String url) {
        // The duration, live flag and URL passed in are not used.
        trackInit();
    }

    public abstract void trackInit();

    public abstract void trackVideoLoad();

    public abstract void trackStopPlaying();

    public abstract void trackResumeEvent();

    public abstract void trackSendToBackground();

    public abstract void trackSendToForeground();

    public abstract void trackSeekStarted();

    public abstract void trackSeekComplete();

    /**
     * Unlike the other ad hooks this one has an empty default, so an ads error is ignored unless a
     * subclass overrides it.
     */
    public void trackAdsError(String message) {/* Override in sub class */}

    public abstract void trackAdsLoaded(AdsCount ads);

    public abstract void trackAdsStarted(AdsInfo ad);

    public abstract void trackAdsEnded();

    public abstract void trackPauseContentRequested();

    public abstract void trackResumeContentRequested();

    public abstract void trackAdsPlayheadUpdate(int currentMillis);

    public abstract void trackAdsTrackProgress(int progress);

    public abstract void trackAdsPaused();

    public abstract void trackAdsResumed();

    /**
     * Ad events are forwarded one to one. onAdsLoaded, onAdsInitialized and onListenerRegistered
     * are left to subclasses, so this class never routes onAdsLoaded to trackAdsLoaded.
     */
    @Override
    public void onAdsStarted(AdsInfo adsInfo) {
        trackAdsStarted(adsInfo);
    }

    @Override
    public void onAdsTrackProgress(int percentage) {
        trackAdsTrackProgress(percentage);
    }

    @Override
    public void onAdsPlayheadUpdate(int playhead) {
        trackAdsPlayheadUpdate(playhead);
    }

    @Override
    public void onAdsPaused() {
        trackAdsPaused();
    }

    @Override
    public void onAdsResumed() {
        trackAdsResumed();
    }

    @Override
    public void onAdsEnded() {
        trackAdsEnded();
    }

    @Override
    public void onAdsError(String message) {
        trackAdsError(message);
    }

    @Override
    public void onPauseContentRequested() {
        trackPauseContentRequested();
    }

    @Override
    public void onResumeContentRequested() {
        trackResumeContentRequested();
    }

    /**
     * Ad break, post-roll, tap and generic ad events are accepted and dropped.
     */
    @Override
    public void onAdBreakStarted() {
    }

    @Override
    public void onAdBreakEnded() {
    }

    @Override
    public void onAllPostrollsEnded() {
    }

    @Override
    public void onAdsTapped() {
    }

    @Override
    public void onAdEvent() {
    }
}
