/*
 * Forwards playback, buffering, seek, error and ad events from a video player view to a Media
 * Analytics session object, and feeds that object labels and dimensions.
 * setMediaAnalyticsConfigUrl opens a session: it builds a new analytics object from a beacon
 * config, re-applies location support, then fills in default dimensions and pushes them. trackInit
 * then starts the session with the stream URL, plugin callbacks and duration. Most calls return
 * early while the analytics object is null or sessionClosed is set, so after trackStopPlaying or
 * cleanup, events are ignored until another config URL opens a new session. The analytics object
 * sits in a static field, so all tracker instances share it.
 */
package com.akamai.analytics.akamaimedia;

import com.akamai.ads.AdsCount;
import com.akamai.ads.AdsInfo;
import com.akamai.analytics.AnalyticsTracker;
import com.akamai.android.analytics.AkamaiMediaAnalytics;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.config.Config;
import com.akamai.config.data.MediaAnalyticsData;
import com.akamai.media.VideoPlayerView;
import com.akamai.utils.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class sends analytics data to MediaAnalytics dashboard.
 */
public class MediaAnalyticsTracker extends AnalyticsTracker<MediaAnalyticsData> {

    // MediaAnalyticsTracker SDK Version
    public static final String VERSION = "6.118.2";

    // LOG TAG
    private static final String LOG_TAG = "AkamaiMediaAnalyticsTracker";

    //AkamaiAnalytics network layer reference.
    private static AkamaiMediaAnalytics akamaiMediaAnalytics;

    /**
     * Created lazily by getPluginCallBacks and then kept, so repeated trackInit calls hand the
     * same callbacks object to each new session.
     */
    private PluginCallBacks mMediaAnalyticsCallbacks = null;

    /**
     * Kept apart from the analytics object so setMediaAnalyticsConfigUrl can re-apply the choice
     * to each newly created object.
     */
    private boolean locationSupport = false;

    /**
     * Set by cleanup and cleared only by setMediaAnalyticsConfigUrl; while true, nearly every
     * label and tracking call returns without touching the analytics object.
     */
    private boolean sessionClosed = false;

    public MediaAnalyticsTracker(VideoPlayerView videoPlayerView, MediaAnalyticsData data) {
        super(videoPlayerView, data, LOG_TAG, VERSION);
    }

    /**
     * Without a player view, trackInit returns before starting a session, and addDefaultDimensions
     * leaves deliveryType unset.
     */
    public MediaAnalyticsTracker(MediaAnalyticsData data){
        super(null, data, LOG_TAG, VERSION);
    }

    /**
     * Label setters write straight to the current analytics object and store nothing in
     * MediaAnalyticsData, so a label set before a session opens or after it closes is dropped and
     * is not re-sent when a new object is created.
     */
    public void setContentLabel(String key, String value){
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        akamaiMediaAnalytics.setData(key, value);
    }

    public void setContentLabels(Map<String, String> labels){
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        // Entries are sent in the map's iteration order, one setData call each; an empty map sends
        // nothing.
        for(Map.Entry<String, String> e : labels.entrySet()){
            akamaiMediaAnalytics.setData(e.getKey(), e.getValue());
        }
    }

    /**
     * Ad labels use the same setData call as content labels, so a key used for both keeps
     * whichever value was set last.
     */
    public void setAdLabel(String key, String value){
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        akamaiMediaAnalytics.setData(key, value);
    }

    public void setAdLabels(Map<String, String> labels){
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        for(Map.Entry<String, String> e : labels.entrySet()){
            akamaiMediaAnalytics.setData(e.getKey(), e.getValue());
        }
    }


    @Override
    protected void init() {
        // read media analytics config url from data object and use it to initialize media analytics
        String mediaAnalyticsBeacon = data.getMediaAnalyticsBeacon();
        // The beacon comes from the instance data, but setMediaAnalyticsConfigUrl stores it in
        // whichever data object getMediaAnalyticsData selects, which may be the global config's.
        setMediaAnalyticsConfigUrl(mediaAnalyticsBeacon);
    }

    @Override
    protected MediaAnalyticsData loadDataFromConfig() {
        return Config.getConfig().mediaAnalyticsData;
    }

    @Override
    protected void cleanup() {
        // The guard sends session cleanup at most once per session; a repeated call only sets the
        // flag again.
        if(akamaiMediaAnalytics != null && !sessionClosed){
            akamaiMediaAnalytics.handleSessionCleanup();
        }
        sessionClosed = true;
    }


    @Override
    public void onDestroy(){
        super.removeFromPlayerListeners();
        // The field is static, so this disables every tracker instance until
        // setMediaAnalyticsConfigUrl creates a new object.
        akamaiMediaAnalytics = null;
    }

    @Override
    public String getExternalLibVersion() {
        return "3.2";
    }

    public PluginCallBacks getPluginCallBacks() {
        if (mMediaAnalyticsCallbacks == null) {
            mMediaAnalyticsCallbacks = initPluginCallBacks();
        }

        return mMediaAnalyticsCallbacks;
    }

    private PluginCallBacks initPluginCallBacks() {

        return new PluginCallBacks() {
            @Override
            public float streamHeadPosition() {
                // Reported in milliseconds, through getCurrentPosition.
                return getCurrentPosition();
            }

            @Override
            public int droppedFrames() {
                // Always reports zero dropped frames.
                return 0;
            }

            @Override
            public long bytesLoaded() {
               // trackInit hands these callbacks to the session only after it has checked that a
               // player view exists.
               return mVideoPlayerView.getBytesLoaded();
            }
        };
    }

    public void setMediaAnalyticsConfigUrl(String configXML){

        // tracker objects are reusable. start over here.
        sessionClosed = false;

        LogManager.log(LOG_TAG, "MediaAnalytics Config XML: " + configXML);

        // If the global config already has a non-empty beacon, that config object is the one
        // overwritten here, not the instance data.
        MediaAnalyticsData maData = getMediaAnalyticsData();
        maData.setMediaAnalyticsBeacon(configXML);

        // prepare media analytics object with config url
        akamaiMediaAnalytics = new AkamaiMediaAnalytics(getOwner(), configXML);

        // re-apply location support to the new media analytics object.
        setLocationSupport(locationSupport);

        // Defaults are added after the new object exists and before the push below, so the first
        // push already includes them.
        addDefaultDimensions(maData);

        // push all dimensions to the media analytics object.
        setDimensionsToAnalyticsController(maData);

    }

    public void setLocationSupport(boolean locationSupport) {
        // Stored even when no session is open, so it takes effect when the next session is opened.
        this.locationSupport = locationSupport;
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        if (this.locationSupport == true) {
            akamaiMediaAnalytics.enableLocationSupport();
        } else {
            akamaiMediaAnalytics.disableLocationSupport();
        }
    }

    @Deprecated
    public void enableLocationSupport(boolean enabled){
        setLocationSupport(enabled);
    }

    private MediaAnalyticsData getMediaAnalyticsData() {
        MediaAnalyticsData configData = Config.getConfig().mediaAnalyticsData;
        // Example: a config beacon of "" counts as unset, so the instance data is used; if that is
        // null too, a fresh empty object is returned and no field holds it, so each such call
        // yields a new one.
        if (configData != null && configData.getMediaAnalyticsBeacon() != null && !"".equals(configData.getMediaAnalyticsBeacon())) {
            //if config already had a beacon set, then use it and ignore instance data
        } else if (data == null) {
            //if no instance data passed, start with an empty data object.
            configData = new MediaAnalyticsData();
        } else {
            //config data has no beacon set, so use instance data
            configData = data;
        }
        return configData;
    }

    /**
     * Only keys not already set are filled, so values supplied by the caller always win.
     * deliveryType is "L" for live streams and "0" otherwise; without a player view it is left
     * unset until the view is set.
     */
    private void addDefaultDimensions(MediaAnalyticsData maData) {

        // With the current VERSION, device becomes "Akamai Android SDK 6.118.2 player".
        if (!maData.containsValue("device"))
            maData.putValue("device", "Akamai Android SDK " + VERSION + " player");
        // format defaults to "L" whether or not the stream is live; only deliveryType looks at
        // isLive.
        if (!maData.containsValue("format"))
            maData.putValue("format", "L");
        if (!maData.containsValue("os"))
            maData.putValue("os", "Android");
        if (!maData.containsValue("playerId"))
            maData.putValue("playerId", "Akamai AMP SDK Android version " + VERSION);
        if (!maData.containsValue("deliveryType") && mVideoPlayerView != null)
            maData.putValue("deliveryType", mVideoPlayerView.isLive()? "L" : "0");
    }

    public void setDimensionsToAnalyticsController(MediaAnalyticsData mediaAnalyticsData) {

        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }

        // A null dimension map sends nothing; keys come from this map but each value is read
        // through getValue.
        Map<String, String> dims = mediaAnalyticsData.getMediaAnalyticsDimensions();
        if (dims == null)
            return;

        for (String key: dims.keySet()) {
            String value = mediaAnalyticsData.getValue(key);
            akamaiMediaAnalytics.setData(key, value);
            LogManager.log(LOG_TAG, "dimension: " + key + ": " + value);
        }
    }

    public void setMediaAnalyticsViewerDiagnosticsId(String viewerDiagnosticsId) {
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        LogManager.log(LOG_TAG, "setMediaAnalyticsViewerDiagnosticsId: " + viewerDiagnosticsId);
        akamaiMediaAnalytics.setViewerDiagnosticsId(viewerDiagnosticsId);
    }


    public void setMediaAnalyticsViewerId(String viewerId) {
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        LogManager.log(LOG_TAG, "setMediaAnalyticsViewerId: " + viewerId);
        akamaiMediaAnalytics.setViewerId(viewerId);
    }

    /**
     * Only stores the value in the data object; it reaches the analytics object on the next
     * setMediaAnalyticsConfigUrl or an explicit setDimensionsToAnalyticsController call.
     */
    public void setMediaAnalyticsData(String key, String value){
        MediaAnalyticsData mediaAnalyticsData = getMediaAnalyticsData();
        mediaAnalyticsData.putValue(key, value);
    }

    @Override
    public void trackInit() {
        LogManager.log(LOG_TAG, "trackInit");

        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }

        if (mVideoPlayerView == null) {
            return;
        }

        // The stream URL is set before handleSessionInit, and the duration after it.
        akamaiMediaAnalytics.setStreamURL(mVideoPlayerView.getStreamUrl(), true);
        akamaiMediaAnalytics.handleSessionInit(getPluginCallBacks());

        // stream duration is set after the session is initialized
        akamaiMediaAnalytics.setStreamDuration(mVideoPlayerView.getTimelineDuration());

        // flag a successful session start
        isSessionInitialized = true;

    }

    @Override
    public void trackVideoLoad()  {
        // A video load runs the same path as trackInit, so it starts the session with the same
        // URL, callbacks and duration.
        trackInit();
    }


    @Override
    public void trackStartRebuffering(){
        LogManager.log(LOG_TAG, "trackStartRebuffering");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        akamaiMediaAnalytics.handleBufferStart();
    }

    @Override
    public void trackStopRebuffering(){
        LogManager.log(LOG_TAG, "trackStopRebuffering");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        akamaiMediaAnalytics.handleBufferEnd();
        // Bitrate is reported right after buffering ends and after play starts, so the session
        // records the rate in use when playback resumes.
        trackABR();
    }

    @Override
    public void trackPlayEvent() {
        LogManager.log(LOG_TAG, "trackPlayEvent");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        akamaiMediaAnalytics.handlePlaying();
        trackABR();
    }

    @Override
    public void trackStopPlaying() {
        LogManager.log(LOG_TAG, "trackStopPlaying");
        // Only sessionClosed is checked here; trackFinish checks for a null object itself, and
        // cleanup marks the session closed even when there is no object.
        if (sessionClosed)
            return;
        trackFinish();
        cleanup();
    }

    @Override
    public void trackPauseEvent() {
        LogManager.log(LOG_TAG, "trackPauseEvent");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        akamaiMediaAnalytics.handlePause();
    }

    @Override
    public void trackResumeEvent() {
        LogManager.log(LOG_TAG, "trackResumeEvent");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        // Passes false to handleResume.
        akamaiMediaAnalytics.handleResume(false);
    }

    @Override
    public void trackSendToBackground() {
        LogManager.log(LOG_TAG, "trackSendToBackground");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }

        // Going to the background ends the session fully; trackSendToForeground opens a fresh one.
        trackStopPlaying();
    }

    @Override
    public void trackSendToForeground() {
        LogManager.log(LOG_TAG, "trackSendToForeground");
        // sessionClosed is not checked here because setMediaAnalyticsConfigUrl clears it; after
        // onDestroy the object is null, so returning to the foreground does nothing.
        if(akamaiMediaAnalytics == null){
            return;
        }

        // start a new session from the instance data, then initialize tracking.
        if (data == null)
            return;

        // Reopens from the instance data's beacon, then trackInit starts the new session with the
        // current stream.
        String mediaAnalyticsBeacon = data.getMediaAnalyticsBeacon();
        setMediaAnalyticsConfigUrl(mediaAnalyticsBeacon);
        trackInit();
    }

    @Override
    public void trackSeekStarted() {
        LogManager.log(LOG_TAG, "trackSeekStarted");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }

        // Milliseconds from getCurrentPosition; trackSeekComplete reads the same way, so start and
        // end are in one unit.
        float position = getCurrentPosition();
        akamaiMediaAnalytics.handleSeekStart(position);
    }

    @Override
    public void trackSeekComplete(){
        LogManager.log(LOG_TAG, "trackSeekComplete");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }

        float position = getCurrentPosition();
        akamaiMediaAnalytics.handleSeekEnd(position);
    }

    @Override
    public void trackError(String message) {
        LogManager.error(LOG_TAG, "trackError: " + message);
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        // After the error is reported, isSessionInitialized is cleared so the session counts as
        // not successfully loaded.
        akamaiMediaAnalytics.handleError(message);

        // flag an unsuccessful loading
        isSessionInitialized = false;
    }

    @Override
    public void trackFinish() {
        LogManager.log(LOG_TAG, "trackFinish");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        // A visit is sent before play end; the end reason code is turned into a string by
        // concatenating it onto "".
        akamaiMediaAnalytics.handleVisit();
        akamaiMediaAnalytics.handlePlayEnd("" + EndReasonCodes.Play_End_Detected);
    }

    // Reports the current bitrate to Media Analytics
    public void trackABR() {
        LogManager.log(LOG_TAG, "trackABR");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        // The bitrate is cast to int, so any fractional part is dropped.
        akamaiMediaAnalytics.handleBitRateSwitch((int) mVideoPlayerView.getCurrentBitrate());
    }

    public void trackFullScreen() {
        LogManager.log(LOG_TAG, "trackFullScreen");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        akamaiMediaAnalytics.handleFullScreen(mVideoPlayerView.isFullScreen());
    }

    public void trackAdsError(String message) {
        LogManager.error(LOG_TAG, "trackAdsError: " + message);
        if (akamaiMediaAnalytics == null || sessionClosed) {
            return;
        }
        akamaiMediaAnalytics.handleAdError();
    }

    @Override
    public void trackAdsLoaded(AdsCount ads) {
        LogManager.log(LOG_TAG, "trackAdsLoaded " + ads);
        if (akamaiMediaAnalytics == null || sessionClosed) {
            return;
        }
        // The ad count is only logged; the session receives an empty map.
        HashMap<String, String> adObject = new HashMap<String, String>();

        akamaiMediaAnalytics.handleAdLoaded(adObject);
    }

    @Override
    public void trackAdsStarted(AdsInfo ad) {
        LogManager.log(LOG_TAG, "trackAdsStarted: " + ad);
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        HashMap<String, String> adInfo = new HashMap<String, String>();
        // Id, name and type are copied from the ad under fixed keys.
        adInfo.put("adId", ad.adId);
        adInfo.put("adName", ad.name);
        adInfo.put("adType", ad.type);

        akamaiMediaAnalytics.handleAdStarted(adInfo);
    }

    @Override
    public void trackAdsEnded() {
        LogManager.log(LOG_TAG, "trackAdsEnded");
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }
        // trackAdsTrackProgress with progress 3 makes the same handleAdComplete call.
        akamaiMediaAnalytics.handleAdComplete();

    }

    @Override
    public void trackPauseContentRequested() {

    }

    @Override
    public void trackResumeContentRequested() {

    }

    @Override
    public void onListenerRegistered() {

    }

    @Override
    public void onAdsInitialized() {
        LogManager.log(LOG_TAG, "onAdsInitialized()");
    }

    @Override
    public void onAdsLoaded(AdsCount adsCount) {
        LogManager.log(LOG_TAG, "onAdsLoaded() " + adsCount);
    }

    @Override
    public void trackAdsPlayheadUpdate(int currentMillis) {
    }

    @Override
    public void trackAdsTrackProgress(int progress) {
        LogManager.log(LOG_TAG, "trackAdsTrackProgress " + progress);
        if(akamaiMediaAnalytics == null || sessionClosed){
            return;
        }

        // Example: progress 1 sends the midpoint; 3 sends completion; -1 or 4 falls to default and
        // sends nothing.
        switch (progress) {
            case 0:
                akamaiMediaAnalytics.handleAdFirstQuartile();
                break;
            case 1:
                akamaiMediaAnalytics.handleAdMidPoint();
                break;
            case 2:
                akamaiMediaAnalytics.handleAdThirdQuartile();
                break;
            case 3:
                akamaiMediaAnalytics.handleAdComplete();
                break;
            default: //do nothing
                break;

        }
    }

    @Override
    public void trackAdsPaused() {
    }

    @Override
    public void trackAdsResumed() {
    }


    /**
     * Every event, including the bitrate switch, is still passed on to the superclass handler.
     */
    @Override
    public boolean onPlayerEvent(int iInEventType){

        // bitrate change
        if (PLAYER_EVENT_TYPE_SWITCH == iInEventType)  {
            // Only a switch event reports bitrate here; every event, this one included, then goes
            // on to the superclass.
            trackABR();
        }

        return super.onPlayerEvent(iInEventType);
    }

    private float getCurrentPosition() {
        // Example: a timeline position of 12 seconds returns 12000.0F milliseconds; positions are
        // whole seconds, so sub-second progress is not reported.
        int currentPositionSeconds = mVideoPlayerView.getCurrentTimelinePosition();
        return currentPositionSeconds * 1000.0F;
    }

}
