/*
 * Declares one callback per ads event, none returning a value, so an ads component only reports
 * events. AnalyticsTracker implements it by forwarding most calls to its track hooks.
 */
package com.akamai.ads;

/**
 * Receives the events of an ads component (pre-, mid- and post-roll ad breaks) that plays beside the
 * content. No ads component is built here: apps and ad plugins hand their events to these listeners.
 */
public interface IAdsComponentListener {

    void onListenerRegistered();

    void onAdsInitialized();

    void onAdsLoaded(AdsCount adsCount);

    void onAdsStarted(AdsInfo adsInfo);

    void onAdsTrackProgress(int percentage);

    void onAdsPlayheadUpdate(int playhead);

    void onAdsPaused();

    void onAdsResumed();

    void onAdsEnded();

    void onAdBreakStarted();

    void onAdBreakEnded();

    void onAllPostrollsEnded();

    void onAdsError(String message);

    void onPauseContentRequested();

    void onResumeContentRequested();

    void onAdsTapped();

    void onAdEvent();
}
