package com.akamai.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.akamai.ads.AdsCount;
import com.akamai.ads.AdsInfo;
import com.akamai.ads.AlternativeTimelineListener;
import com.akamai.ads.IAdsComponentListener;
import com.akamai.ads.TimelineData;
import com.akamai.config.Config;
import com.akamai.exoplayer2.source.TrackGroupArray;
import com.akamai.media.audio.AudioFocusManager;
import com.akamai.media.elements.MediaResource;
import com.akamai.media.elements.QualityLevel;
import com.akamai.media.elements.loaders.DASHFactoryLoader;
import com.akamai.media.elements.loaders.HLSFactoryLoader;
import com.akamai.media.elements.loaders.IFactoryLoader;
import com.akamai.media.elements.loaders.PMDFactoryLoader;
import com.akamai.media.elements.loaders.SmoothStreamingFactoryLoader;
import com.akamai.media.errors.IErrorBeacon;
import com.akamai.media.errors.IErrorsReporter;
import com.akamai.media.exowrapper2.SideloadedCaptionsData;
import com.akamai.media.hls.LRUCache;
import com.akamai.media.mute.IMuteable;
import com.akamai.media.mute.MuteHelper;
import com.akamai.media.octoshape.OctoSystemBuilder;
import com.akamai.media.octoshape.OctoshapeAdapter;
import com.akamai.tracker.AMPTracker;
import com.akamai.utils.AbortListener;
import com.akamai.utils.LicenseManager;
import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class VideoPlayerView extends GLSurfaceView implements IMuteable, IAdsComponentListener {

    private static final String TAG               = "VideoPlayerView"; //$NON-NLS-1$

    @Deprecated
    public static final String VERSION_2          = "6.118.2"; //$NON-NLS-1$
    public static final int FULLSCREEN_MODE_NONE                        = 1;
    public static final int FULLSCREEN_MODE_KEEP_ASPECT_RATIO           = 2;
    public static final int FULLSCREEN_MODE_TOTAL                       = 3;

    public static final int MEDIA_VIDEO_QUALITY_LOW                     = 0;
    public static final int MEDIA_VIDEO_QUALITY_MEDIUM                  = 1;
    public static final int MEDIA_VIDEO_QUALITY_HIGH                    = 2;
    public static final int MEDIA_VIDEO_QUALITY_AUTO                    = 3;

    public static final int MEDIA_REBUFFERING_MODE_MANUAL               = 0;
    public static final int MEDIA_REBUFFERING_MODE_AUTOMATIC            = 1;

    public static final int HLS_STARTING_ALGORITHM_AKAMAI               = 0;
    public static final int HLS_STARTING_ALGORITHM_APPLE                = 1;

    public static final int NETSESSION_MODE_DISABLED                    = 0;
    public static final int NETSESSION_MODE_ALLOWED                     = 1;
    public static final int NETSESSION_MODE_REQUIRED                    = 2;

    public static final int DROP_WRONG_TIMESTAMP_PACKETS_NEVER      = 0;
    public static final int DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD   = 1;
    public static final int DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS     = 2;

    public final static int ERROR_SUCCESS                            = 0;
    public final static int ERROR_NETWORK_UNAVAILABLE                = 1;
    public final static int ERROR_NETWORK_RESOURCE_DONT_EXIST        = 2;
    public final static int ERROR_NETWORK_SECURITY_ISSUE             = 3;
    public final static int ERROR_FORMAT_UNKNOWN                     = 4;
    public final static int ERROR_RESOURCES_ISSUE                    = 5;
    public final static int ERROR_TS_SEGMENT_INVALID                 = 6;
    public final static int EXO2_ERROR_BASE                          = 7;

    protected int mFullscreenMode = FULLSCREEN_MODE_KEEP_ASPECT_RATIO;

    /**
     * A copy-on-write set lets a listener add or remove listeners from inside its callback without
     * breaking the loop in fireEvent. The loop sees the set as it was when it started.
     */
    private Set<IPlayerEventsListener> mListeners = new CopyOnWriteArraySet<IPlayerEventsListener>();
    private ArrayList<ISegmentInfoListener> mSegmentInfoListeners = new ArrayList<ISegmentInfoListener>();

    protected boolean mLoadWasInterruptedByPlugin     = false;
    protected boolean mNeedToRestorePlayingVideo      = false;
    protected boolean mResumingAfterActivityResume    = false;

    protected boolean mAutomaticResume                = false;

    //Audio ducking fields
    protected boolean shouldUnMuteAfterDucking        = true;
    /**
     * Set by a full or transient focus loss, and cleared only when a gain resumes a paused player.
     */
    protected boolean lostFullAudioFocus              = false;

    protected int     mLastPlayingPosition            = -1;

    private LogManager.Logs logger;

    protected View mProgressBar = null;

    private IErrorBeacon errorBeacon;

    //License stuff
    protected LicenseManager mLicenseManager;
    protected String mLicense = "";

    protected Context bindingContextForReceivers;

    public MediaResource mMediaResource;
    private String      mServerIp                   = "";
    private int         mServerPort                 = 80;
    protected int       mDropFramesCount            = 0;

    protected int       mVideoWidth                 = 0;
    protected int       mVideoHeight                = 0;
    protected int       scaledWidth                 = 0;
    protected int       scaledHeight                = 0;
    protected int       rawWidth                    = 0;
    protected int       rawHeight                   = 0;
    protected int       mVideoContainerWidth        = 0;
    protected int       mVideoContainerHei          = 0;

    protected int       mLastReportedBandwidth      = -1;

    private Surface     surface;

    protected int       mLastErrorCode                = 0;
    protected int       mLastHttpErrorCode            = 0;

    /**
     * Holds IErrorsReporter.NO_EXCEPTION rather than null when nothing is recorded. Each play
     * resets it.
     */
    protected Exception mLastException                = IErrorsReporter.NO_EXCEPTION;

    protected boolean isDVREnabled                    = false;

    protected boolean reactToAudioFocusInTheBackground = false;

    protected TimelineData timelineData;

    public IErrorBeacon getErrorBeacon() {
        return errorBeacon;
    }

    public void setErrorBeacon(IErrorBeacon errorBeacon) {
        this.errorBeacon = errorBeacon;
    }

    public void setBindingContextForReceivers( Context context){
        bindingContextForReceivers = context;
    }

    public void setLogger( LogManager.Logs _logger ){
        logger = _logger;
    }

    public void log(String _str){
        if(logger != null) {
            logger.log(_str);
        }
    }

    /**
     * This only records the flag and the listener; nothing here stops playback.
     */
    public void sendAbortRequest(boolean abortStatus, AbortListener abortListener) {
        // set abort status
        setAbortPlayback(abortStatus);

        // set listener
        setAbortListener(abortListener);
    }

    private void setAbortListener(AbortListener abortListener) {
        this.abortListener = abortListener;
    }

    public boolean isAdPlaying() {
        return isAdPlaying;
    }

    public void setAdPlaying(boolean adPlaying) {
        isAdPlaying = adPlaying;
    }

    private void setAbortPlayback(boolean abortStatus) {
        this.abortPlayback = abortStatus;
    }

    protected boolean abortPlayback;
    protected AbortListener abortListener;

    protected Boolean mDebuggingActive = false;
    protected String mDebugUrl;

    private boolean isInBackground = false;

    public OctoshapeAdapter octoAdapter;
    protected OctoSystemBuilder osb;

    private AudioFocusManager audioFocusManager;
    private boolean isAdPlaying;

    protected AMPTracker ampTracker;

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ampTracker = new AMPTracker(VERSION_2);
        initialize(context);
    }

    public VideoPlayerView(Context context) {
        super(context);
        ampTracker = new AMPTracker(VERSION_2);
        initialize(context);
    }

    /**
     * Both constructors call this after super(). An override runs before the subclass's own field
     * initializers, so it must not rely on them.
     */
    protected void initialize(Context context){

        audioFocusManager = new AudioFocusManager(context);
        this.timelineData = new TimelineData();

        // LRUCache is reached through getInstance(), so this clear reaches every user of that
        // instance, not only this view.
        LRUCache.getInstance().clear();

        mLicenseManager = new LicenseManager(context);
    }

    public void setSurface(Surface surface){
        this.surface = surface;
    }


    public Surface getSurface() {
        return surface;
    }

    //==========================================================================

    //region Timeline Data

    /**
     * Set an {@link AlternativeTimelineListener} for custom timeline positions for live streams.
     * @param alternativeTimelineListener custom listener
     */
    public void setTimelineListener(AlternativeTimelineListener alternativeTimelineListener) {
        this.timelineData.setTimelineListener(alternativeTimelineListener);
    }

    /**
     * Set the SDK method to use internal timestamps or custom timestamps.
     * @param useContentTimeline when set to <b>true</b>, the SDK will use custom timestamps if an Alternative Timeline Listener has been set with setTimelineListener
     */
    public void useContentTimeline(boolean useContentTimeline) {
        this.timelineData.setUseContentData(useContentTimeline);
    }


    //endregion

    //==========================================================================

    //region Playing controls
    /**
     * Start playback of the given media resource
     */
    public void play(MediaResource mediaResource) {
        play(mediaResource, -1);
    }

    /**
     * Start playback of the given media resource
     * 
     * @param position start position
     */
    public void play(MediaResource mediaResource, int position) {
        doPlay(mediaResource);
    }

    /**
     * Start audio playback of the given media resource
     */
    public void playAudio(MediaResource mediaResource) {
        playAudio(mediaResource, -1);
    }

    /**
     * Start audio playback of the given media resource
     *
     * @param position start position
     */
    public void playAudio(MediaResource mediaResource, int position) {
        doPlay(mediaResource);
    }

    /**
     * Every play resets the last exception, takes focus and unmutes. Callers that want sound off
     * must mute after this returns.
     */
    private void doPlay(MediaResource mediaResource){
        mLastException       = IErrorsReporter.NO_EXCEPTION;
        mMediaResource  = mediaResource;

        requestAudioFocus();

        if (mDebuggingActive) {
            Utils.resetLog();
        }

        unmute();
    }

    public abstract TrackGroupArray getAvailableAudioTracks();

    public abstract void switchAudioTrack(int iIndex);

    public abstract int getCurrentAudioTrackIndex();

    /**
     * Stop the streaming. Playing will not be able to be resumed.
     */
    public void stop() {
        stopAudioFocus();
    }

    /**
     * Pause current stream from playing
     */
    public abstract void pause();

    public void resumeAndRequestAudioFocus() {
        requestAudioFocus();
        resume();
    }

    public void pauseAndReleaseAudioFocus(){
        stopAudioFocus();
        pause();
    }

    /**
     * Resume playing current stream.
     */
    public abstract void resume();

    public void signalLogicalPause() {

    }

    public void signalLogicalResume() {

    }

    /**
     * Seek to the passed location in seconds
     * 
     * @param seconds location
     */
    public abstract void seek(int seconds);

    //endregion

    /**
     * Seek to the live position. It's valid only for live streams.
     */
    public abstract void seekToLive();

    //==========================================================================

    //region Bitrate
    /**
     * Switch bitrate to higher level.
     */
    public abstract void switchBitrateUp() throws Exception;

    /**
     * Switch bitrate to lower level.
     */
    public abstract void switchBitrateDown() throws Exception;

    /**
     * Set maximum allowed bitrate. Depending on the client network and stream bitrate levels, the switch to
     * and from this bitrate will be done automatically.
     * @param iMaxBitrate in Kbps
     */
    public abstract void setMaxBitrate(int iMaxBitrate);

    /**
     * Set bitrate level to play.
     * @param iLevel index of bitrate level
     */
    public abstract void setBitrateToPlay(int iLevel) throws Exception;

    /**
     * Set which bitrate the player should play during initial buffering
     * @param iIndex index of bitrate level
     */
    public abstract void setStartingBitrateIndex(int iIndex);

    /**
     * Return the total number of bitrates.
     * 
     * @return count of bitrates
     */
    public abstract int getBitratesCount();

    /**
     * Return the bitrate of passed index
     * 
     * @param iIndex bitrate index
     * @return bitrate value or -1 when failed
     */
    public abstract int getBitrateByIndex(int iIndex);

    /**
     * Return the index for passed bitrate
     * 
     * @param iBitrate bitrate
     * @return index of bitrate or -1 when failed
     */
    public abstract int getIndexByBitrate(int iBitrate);

    /**
     * The method will return if stream with specified bitrate supports vot, vob or aot quality level
     * @param iBitrateIndex bitrate index
     * @return the specified bitrate contains those
     */
    public Boolean isBitrateSupported(int iBitrateIndex)
    {
        return true;
    }

    //endregion

    //==========================================================================

    //region State
    /**
     * Checks if the player is playing
     * 
     * @return playing state
     */
    public abstract boolean isPlaying();

    /**
     * Checks if the player is pause
     * 
     * @return paused state
     */
    public abstract boolean isPaused();

    /**
     * Checks if the player is error state
     * 
     * @return error state
     */
    public abstract boolean isError();

    /**
     * Checks if the player is finished state
     * 
     * @return finished state
     */
    public abstract boolean isFinished();

    /**
     * Checks if the player is in seek state
     * 
     * @return seeking state
     */
    public abstract boolean isSeeking();

    /**
     * Checks if the player is playing audio only
     * 
     * @return playing audio only state
     */
    public abstract boolean isAudioOnly();

    /**
     * Checks if the player is on full screen
     *
     * @return state of fullscreen
     */
    public boolean isFullScreen() {

        // Every mode other than FULLSCREEN_MODE_NONE, including values outside the constants,
        // counts as full screen.
        if (mFullscreenMode == FULLSCREEN_MODE_NONE) {
            return false;
        }
        else {
            // FULLSCREEN_MODE_KEEP_ASPECT_RATIO  or
            // FULLSCREEN_MODE_TOTAL
            return true;
        }
    }

    /**
     * Checks if the player plays a live stream
     * 
     * @return live state
     */
    public abstract boolean isLive();

    /**
     * Check if playback activity was interrupted when external plugin was
     * ativated.
     * 
     * @return external plugin state
     */
    public boolean isPlaybackProcessInterrupted() {

        return mLoadWasInterruptedByPlugin;
    }

    /**
     * Check if the player is reactivating from activity background
     *
     * @return resuming state
     */
    public boolean isResumingAfterActivityResume() {

        return mResumingAfterActivityResume;
    }
    //endregion

    //==========================================================================

    //region Position

    /**
     * Get the current play position of stream in seconds
     * 
     * @return playback position
     */

    @Deprecated
    public int getTimePosition() {
        return getCurrentStreamPosition();
    }

    public abstract int getCurrentStreamPosition();

    public abstract long getCurrentPositionPeriod();

    /**
     * Get the current play position on the player's timeline, in seconds.
     * @return playback position
     */
    public int getCurrentTimelinePosition() {
        int pos = getCurrentStreamPosition();
        int timelinePosition = this.timelineData.getTimelinePosition(pos);
        return timelinePosition;
    }

    /**
     * Get the stream position on the stream's timeline, in seconds.
     * @return stream position
     * @param atContentPosition - position on player's timeline to transform
     */
    public int getTimelineStreamPosition(int atContentPosition) {
        int streamPosition = this.timelineData.getStreamPosition(atContentPosition);
        return streamPosition;
    }

    /**
     * Get the current play position of stream in milliseconds
     * 
     * @return playback position
     */

    @Deprecated
    public long getTimePositionMS() {
        return getCurrentStreamPositionMS();
    }

    public abstract long getCurrentStreamPositionMS();

    /**
     * Get the current play position on the player's timeline, in milliseconds.
     * @return playback position
     */
    public int getCurrentTimelinePositionMS() {
        return this.timelineData.getTimelinePosition(getCurrentStreamPosition()) * 1000;
    }

    /**
     * Get the current play position of stream as a {@link Date}
     * 
     * @return playback Date
     */
    public abstract Date getCurrentStreamPositionAsDate();

    /**
     * Get the current position in the SeekWindow for live streams with DVR
     * 
     * @return seek window position
     */
    public abstract int getPositionInDVR();

    /**
     * Get the seek window duration for live streams with DVR
     * 
     * @return seek window length
     */
    public abstract long getDVRLength();

    public long getLastPTS(){
        return 0;
    }

    /**
     * Set the SDK method to adjust timestamps or not.
     * @param adjust when set to <b>true</b>, the SDK will adjust ts segment for seconds based timeline
     */
    public void setAdjustTimestamps(boolean adjust) {

    }

    //endregion

    /**
     * Reduce HW resources if multiple players are used.
     * The change will take effect together with the next new stream to be set into the player.
     *
     * @param disable when set to <b>true</b>, the SDK will use HW resources provided by Datamodel API
     */
    public void setDisableDynamicAudioFeature(boolean disable) {

    }

    /**
     * Drop wrong timestamp packets
     *
     * @param mode can take any values from DROP_WRONG_TIMESTAMP_PACKETS_XXX constants
     */
    public void setDropWrongTimestampPacketsMode(int mode) {
    }

    //==========================================================================

    //region Events

    public void onDestroy() {

        // Event 23 is fired before the listeners are cleared, so they still receive it. After this
        // the view fires to no one until listeners are added again.
        Config.getConfig().clearConfig();
        
        fireEvent(23);

        mListeners.clear();
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    @Override
    public void onResume() {
        doOnResumeParent();
    }

    @Override
    public void onPause() {
        doOnPauseParent();
    }

    /**
     * Executes {@link #onPause()}
     */
    public void doOnPauseParent() {
        // The background flag is set before focus is released, so focus callbacks that follow are
        // ignored unless background reaction is enabled.
        isInBackground = true;
        stopAudioFocus();
        fireEvent(17);
    }

    /**
     * Executes {@link #onResume()}
     */
    public void doOnResumeParent() {
        // The flag is cleared before the focus request, so the callbacks that request produces are
        // acted on. MuteHelper then reapplies the stored mute state to this view.
        isInBackground = false;
        fireEvent(18);
        requestAudioFocus();
        MuteHelper.setCurrentMuteState(this);
    }

    /**
     * @return string with all possible measurements for the player being used
     */
    public abstract String getStreamsInfo();

    //endregion

    //==========================================================================


    //region Size
    /**
     * Get the video's width in pixels
     * 
     * @return width
     */
    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * Get the video's height in pixels
     * 
     * @return height
     */
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * @return the streams duration in seconds
     */

    @Deprecated
    public int getDuration() {
        return getStreamDuration();
    }
    public abstract int getStreamDuration();

    /**
     * @return the duration of the stream on the player's timeline.
     * */
    public int getTimelineDuration() {
        return this.timelineData.getTimelinePosition(getStreamDuration());
    }

    public long getCurrentBitrate() {
        return BITRATE_NOT_REPORTED;
    }

    //endregion

    //==========================================================================
    /**
     * Set the fullscreen mode using FULLSCREEN_MODE_XXX const. Default mode is
     * FULLSCREEN_MODE_KEEP_ASPECT_RATIO
     * 
     * @param iMode fullscreen mode
     */
    public abstract void setFullScreenMode(int iMode);

    /**
     * Turn on/off the fullscreen mode
     * 
     * @param value fullscreen state
     */
    public abstract void setFullScreen(boolean value);

    /**
     * Get the current fullscreen mode
     * 
     * @return mode
     */
    public int getFullScreenMode() {
        return mFullscreenMode;
    }

    /**
     * Get the buffering state in percents [0-100]
     * 
     * @return buffering percent
     */
    public abstract int getBufferingPercentage();

    public void setRebufferingMode(int iInMode) {

    }

    /**
     * Set the buffer size in seconds
     * 
     * @param iInRebufferSize interval in seconds
     */
    public void setRebufferingSize(int iInRebufferSize) {
    }

    /**
     * Add listener for player events
     * 
     * @param listener to add. If listener is already added will be ignored
     */
    public void addEventsListener(IPlayerEventsListener listener) {
        // Null and duplicate listeners are logged and ignored. The set would drop duplicates on
        // its own; the contains check is what produces the log line.
        if (null == listener) {
            LogManager
                    .error(TAG,
                            "IPlayerEventsListener Error: Listener cannot be null"); //$NON-NLS-1$

        }
        else {
            boolean isAlreadyContained = mListeners.contains(listener);
            if (isAlreadyContained) {
                LogManager
                        .error(TAG,
                                "IPlayerEventsListener Error: listener was already added " //$NON-NLS-1$
                                        + listener);
            }
            else {
                mListeners.add(listener);
                LogManager.log(TAG, "IPlayerEventsListener added: " //$NON-NLS-1$
                        + listener);
            }
        }
    }

    /**
     * Remove listener for player events
     * 
     * @param listener to remove
     */
    public void removeEventsListener(IPlayerEventsListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Set a listener to get notifications about segment information
     * 
     * @param segInfoListener to add
     */
    public void setSegmentInfoListener(ISegmentInfoListener segInfoListener) {
        // This adds rather than replaces. A listener added twice is called twice, and one remove
        // drops only one copy.
        mSegmentInfoListeners.add(segInfoListener);
    }

    /**
     * Remove a listener for segment information
     * 
     * @param segInfoListener to remove
     */
    public void removeSegmentInfoListener(ISegmentInfoListener segInfoListener) {
        mSegmentInfoListeners.remove(segInfoListener);
    }

    public abstract int getBitratesSwitchesUp();
    public abstract int getBitratesSwitchesDown();
    public abstract int getRebuffers();
    public abstract double getRebufferingTime();
    public float getFPS() {
        return FPS_NOT_REPORTED;
    }

    @Deprecated
    public float getAvgFPS() {
        return getFPS();
    }
    /**
     * Get the average FPS for the current sream/bitrate
     * 
     * @return fps
     */
    @Deprecated
    public float getEncodedFPS() {
        return getFPS();
    }

    /**
     * Returns "Unknown" when there is no resource or the loader is none of the four known types.
     */
    public final String getProtocol() {
        String res = "Unknown";
        if (mMediaResource != null) {
            IFactoryLoader loader = mMediaResource.getLoader();
            if (loader instanceof HLSFactoryLoader)
            {
                res = "HLS";
            }
            else if (loader instanceof DASHFactoryLoader) {
                res = "DASH";
            }
            else if (loader instanceof SmoothStreamingFactoryLoader) {
                res = "Smooth Streaming";
            }
            else if (loader instanceof PMDFactoryLoader)
            {
                res = "PMD";
            }
        }
        return res;
    }

    public final String getServerIp() {
        return mServerIp;
    }

    public final int getServerPort() {
        return mServerPort;
    }

    public final int getLastHttpErrorCode() {
        return mLastHttpErrorCode;
    }


    /**
     * NOTE: For internal use only
     * @return last exception.
     */
    public final Exception getLastException() {
        return mLastException;
    }

    public int getLastMeasuredBandwidth()
    {
        return mLastReportedBandwidth;
    }

    public void setDropFrames(boolean value) {
    }

    /**
     * @param iInQuality video quality
     */
    public void setVideoQuality(int iInQuality) {
    }

    public void setAvoidAudioOnlyStreams(boolean bInValue) {
    }

    /**
     * @param value use buffering when start playback
     */
    public void setUseBufferingWhenStarting(boolean value) {
    }

    /**
     * Sets method to use for starting fragment switching
     *
     * @param mode method to use for starting fragment switching
     */
    public void setHLSStartingAlgorithm(int mode) {
    }

    public final void setLogEnabled(boolean value) {
        LogManager.setLogEnabled(value);
    }

    /**
     * Decode segments on separated thread for live streams. 
     * VOD streams are always decoded on separated thread
     * 
     * @param value use multi-thread decoding
     */
    public void setUseMultiThread(boolean value) {
    }

    public abstract void setManualSwitching(boolean value);

    public void setAvoidIncompatibleVideoProfiles(boolean bInValue) {
    }

    public void setAvoidIncompatibleVideoResolutions(boolean bInValue) {
    }

    public void setAutoResume(boolean enable) {
        mAutomaticResume = enable;
    }

    public abstract long getBytesLoaded();

    /**
     * @return full version name of the SDK
     */

    @Deprecated
    public String about() {
        return "Android AMP SDK - v" + VERSION_2; //$NON-NLS-1$
    }

    /**
     * Set progress bar control that will be show/hide when playing starts ECXTERNAL USAGE
     * 
     * @param progressBar progrerss bar view
     */
    public final void setProgressBarControl(View progressBar) {
        mProgressBar = progressBar;
    }

    public final View getProgressBarControl() {
        return mProgressBar;
    }

    public final void setDebugUrl(String value) {
        mDebugUrl = value;
    }

    public final void setDebugingActive(Boolean value) {
        mDebuggingActive = value;
    }

    public void clearRenderBuffer() {
    }

    public final void setLicense(String license){
        // Null is ignored and the previous value kept. The value reaches the tracker on event 22.
        if(license != null) {
            mLicense = license;
        }
    }

    public final String getLicensePackageName() {

        return mLicenseManager.getLicensePackageName();
    }

    public final Date getLicenseExpirationDate() {

        return mLicenseManager.getLicenseExpirationDate();
    }

    public String getVersionDescription() {
        return "Java Lib Version: " + VERSION_2; //$NON-NLS-1$
    }

    public void setDefaultAudioConfig(int sample_rate, int channels) {
    }

    public final String getStreamUrl() {
        if (mMediaResource != null) {
            return mMediaResource.getResourceUrl();
        }
        // Returns "" rather than null when no resource is set.
        return ""; //$NON-NLS-1$
    }

    public final MediaResource getMediaResource() {
        return mMediaResource;
    }

    public final int getLastErrorCode() {
        return mLastErrorCode;
    }

    /**
     * On any failure this returns {0, 0} rather than throwing.
     */
    public final int[] getLocationOnScreen() {
        try {
            int[] videoLocation = new int[2];
            super.getLocationOnScreen(videoLocation);
            return videoLocation;
        } catch (Exception ex) {
            return new int[] {0, 0};
        }
    }

    /**
     * NOTE: For internal use only
     * 
     */
    public final void onSegmentProgress(String segmentUrl, int segmentOffset) {
        fireExtendedEvent(2, segmentUrl, segmentOffset);
    }

    public String getCurrentSegmentUrl() {
        return null;
    }

    public void setForceFormatChange(boolean value) {
    }

    public void setHardwareSeekingProtection(boolean value) {
    }

    public void setAkamaiAlgorithmValue(int bitrate) {

    }

    public abstract void setNetSessionMode(int mode);

    public void setForceOMXdecoding(boolean value) {
    }

    public boolean isMuted() {
        return MuteHelper.isMuted();
    }

    @Override
    public void mute() {
        MuteHelper.mute(this);
    }

    @Override
    public void unmute() {
        MuteHelper.unmute(this);
    }

    @Override
    public void setVolume(float iiVolumePercentage) {
        MuteHelper.setVolume(this,iiVolumePercentage);
    }

    public void setMuteState(boolean isMuted) {
        MuteHelper.setMuteState(this, isMuted);
    }
    
    /**
     * Play the given media resource in muted state
     */
    public void playMuted(MediaResource mediaResource) {
        // mute must come after play, because play unmutes through doPlay.
        play(mediaResource);
        mute();
    }
    
    /**
     * Play the given media resource from the given start position in muted state
     * 
     * @param startPosition start position
     */
    public void playMuted(MediaResource mediaResource, int startPosition) {
        play(mediaResource, startPosition);
        mute();
    }

    /**
     * Returns true only if every listener returned true; with no listeners it returns true. The UI
     * handler only gets the event while a progress bar is set, so the "ready" and "create"
     * tracking and the event-2 audio focus release need setProgressBarControl to have been called
     * first.
     */
    public final boolean fireEvent(int iEventType) {

        if (null != mProgressBar) {
            mUIEventsHandler.sendEmptyMessage(iEventType);
        }

        boolean bRes = true;

        for (IPlayerEventsListener l : mListeners) {
            boolean b = l.onPlayerEvent(iEventType);
            // The listener is called before the AND, so every listener still gets the event after
            // one of them has returned false.
            bRes = bRes && b;
        }

        handleBecomeNoisyReceiver(iEventType);
        validateTriggeringErrorBeacon(iEventType);
        return bRes;
    }

    private void validateTriggeringErrorBeacon(int iEventType) {

        if(errorBeacon == null){
            return;
        }

        // Event 4 reports an error to the beacon and event 20 reports a return to normal. Other
        // events leave the beacon untouched.
        if (4 == iEventType){
            errorBeacon.onErrorTriggered();
        } else if (20 == iEventType){
            errorBeacon.onPlaybackBackNormal();
        }
    }

    // Updates the progress bar and tracking on the main thread
    private Handler mUIEventsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 2: {
                stopAudioFocus();

                // Event 28 is sent back through fireEvent. It has no case below, so it does not
                // loop back into this handler.
                fireAllPlaybackCompleteIfNoPostrolls();
            }
            break;

            case 3: {
                ampTracker.trackEvent("ready");
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
            break;

            case 4: {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
            break;

            case 5: {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
            break;

            case 6: {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
            break;

            case 14: {
                // The bar stays hidden while a plugin has interrupted the load, even when event 14
                // asks to show it.
                if (mProgressBar != null && !mLoadWasInterruptedByPlugin) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
            break;

            case 22: {
                // The license must be handed to the tracker before "create" is tracked. Event 22
                // also registers the becoming-noisy receiver in fireEvent.
                ampTracker.setLicense(mLicense, mLicenseManager.getLicensePackageName());
                ampTracker.trackEvent("create");
            }
            break;

            default:
                break;
            }
            super.handleMessage(msg);
        }

    };


    /**
     * Every not-reported sentinel is -1. isCurrentBitrateNotReported compares against this one.
     */
    public static final int BITRATE_NOT_REPORTED = -1;

    public static final int FPS_NOT_REPORTED = -1;

    public static final int BANDWIDTH_NOT_REPORTED = -1;

    /**
     * Use this method to fire events not coming from outside
     * */
    protected final boolean fireExtendedEvent(int iEventType, int arg1, int arg2) {

        boolean bRes = true;
        for (IPlayerEventsListener listener : mListeners) {
            if(listener == null) {
                continue;
            }
            // As in fireEvent, every listener is called before the AND.
            bRes = listener.onPlayerExtendedEvent(iEventType, arg1, arg2) && bRes;
        }
        return bRes;
    }

    protected boolean fireExtendedEvent(int iEventType, String url, byte[] data) {

        boolean bRes = true;

        for (int i = 0; i < mSegmentInfoListeners.size(); i++) {

            // Every segment listener is called before the AND as well.
            bRes = mSegmentInfoListeners.get(i).onPlayerExtendedEvent(
                            iEventType, url, data) && bRes;
        }

        return bRes;
    }

    protected boolean fireExtendedEvent(int iEventType, String url, int offset) {

        boolean bRes = true;

        for (int i = 0; i < mSegmentInfoListeners.size(); i++) {

            bRes = mSegmentInfoListeners.get(i).onPlayerExtendedEvent(
                            iEventType, url, offset) && bRes;
        }
        return bRes;
    }

    /**
     * DNS lookup is a network call, which Android rejects on the main thread, so it runs on its
     * own thread. Until it finishes, the IP stays "" and the port stays 80.
     */
    protected void loadServerParameters() {

        new Thread() {

            @Override
            public void run() {

                try {
                    URL url = new URL(mMediaResource.getResourceUrl());
                    String host = url.getHost();

                    InetAddress address = InetAddress.getByName(host);
                    mServerIp = address.getHostAddress();
                    mServerPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }


    /**
     * The report is always logged; it is uploaded only when setDebugUrl gave a URL. All of this
     * runs off the calling thread.
     */
    protected final void postDebugData() {

        Thread t = new Thread() {
            @Override
            public void run() {

                String sDeviceId = Utils.getDeviceId(VideoPlayerView.this
                        .getContext());

                // getAvgFPS returns a float but %d takes only integer types, hence the int cast.
                // An unreported rate prints as "Avg FPS: -1".
                String sInfo = String
                        .format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", //$NON-NLS-1$
                                new Object[] {
                                        sDeviceId,
                                        Build.DEVICE,
                                        Build.MODEL,
                                        Build.VERSION.RELEASE,
                                        Build.CPU_ABI,
                                        VideoPlayerView.this.getWidth(),
                                        VideoPlayerView.this.getHeight(),
                                        (int) VideoPlayerView.this.getAvgFPS(),
                                        VideoPlayerView.this.mMediaResource != null ? VideoPlayerView.this.mMediaResource
                                                .getResourceUrl() : "", //$NON-NLS-1$
                                        VideoPlayerView.this.getStreamsInfo(), VideoPlayerView.this
                                                .getLastHttpErrorCode() });

                LogManager.log("Android Player Report", sInfo); //$NON-NLS-1$

                if (mDebugUrl == null) {
                    return;
                }

                try {
                    final String lineEnd = "\r\n"; //$NON-NLS-1$
                    final String twoHyphens = "--"; //$NON-NLS-1$
                    final String boundary = "*****"; //$NON-NLS-1$

                    String sUrl = mDebugUrl;

                    // String.replace swaps every literal occurrence without regex. For example
                    // "r?d=%DEVICE&e=%ERRORCODE" with last HTTP code 404 becomes "r?d=<device
                    // id>&e=404", and %TIME becomes epoch milliseconds.
                    sUrl = sUrl.replace("%DEVICE", sDeviceId); //$NON-NLS-1$
                    sUrl = sUrl.replace("%TIME", System.currentTimeMillis() + ""); //$NON-NLS-1$ //$NON-NLS-2$
                    sUrl = sUrl.replace("%ERRORCODE", VideoPlayerView.this.getLastHttpErrorCode() + ""); //$NON-NLS-1$ //$NON-NLS-2$

                    URL url = new URL(sUrl);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Allow Inputs & Outputs
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    // Enable POST method
                    connection.setRequestMethod("POST"); //$NON-NLS-1$

                    connection.setRequestProperty("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
                    connection.setRequestProperty("Content-Type", //$NON-NLS-1$
                            "multipart/form-data;boundary=" + boundary); //$NON-NLS-1$

                    DataOutputStream outputStream = new DataOutputStream(
                            connection.getOutputStream());

                    // The body opens with "--*****", then a blank line, the report, and the log
                    // lines. It closes with "--*****--", using the boundary declared in
                    // Content-Type.
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(sInfo);

                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes("\n\n\n********* LOG **********\n"); //$NON-NLS-1$

                    outputStream.writeBytes(Utils.getLogLines());

                    // Closing boundary of the multipart body
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens
                            + lineEnd);
                    outputStream.flush();
                    // Reading the response message is what completes the request, so the server's
                    // answer is logged before the stream is closed.
                    LogManager.log("Android Player Report", //$NON-NLS-1$
                            connection.getResponseMessage());

                    LogManager.log("Android Player Report", //$NON-NLS-1$
                            connection.getResponseCode() + ""); //$NON-NLS-1$

                    outputStream.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        t.start();
    }

    public boolean isCurrentBitrateNotReported() {
        long bitrate = getCurrentBitrate();
        // The base getCurrentBitrate always returns the sentinel, so this is true unless a
        // subclass reports a bitrate.
        final boolean bitrateNotReported = (BITRATE_NOT_REPORTED == bitrate);
        return bitrateNotReported;
    }

    public boolean isOctoshapeDeliveryMode() {

        if (getMediaResource() == null) {

            return false;
        } else {
            return getMediaResource().isOctoshapeDeliveryMode();
        }
    }

    public boolean isOctoUnicast() {

        // With no resource or no stream this reports unicast (true), unlike the neighbouring
        // checks, which report false.
        if ((getMediaResource() == null)
                || (getMediaResource().getOctoshapeStream() == null)) {

            return true;
        } else {
            return getMediaResource().getOctoshapeStream().isUnicast;
        }
    }


    public boolean isOctoMultiStream() {

        if (getMediaResource() == null) {

            return false;
        } else {

            return getMediaResource().isOctoMultiStream();
        }
    }

    public String[] getOctoMultiStreamSources() {

        // Returns empty arrays rather than null when no resource is set.
        if (getMediaResource() == null) {

            return new String[0];
        } else {

            return getMediaResource().getMultiStreamSources();
        }
    }

    public int[] getOctoMultiStreamBitrates() {

        if (getMediaResource() == null) {

            return new int[0];
        } else {

            return  getMediaResource().getMultiStreamBitrates();
        }
    }

    public abstract void setVideoBufferSize(int bufferSize);

    public void setOctoSystemBuilder(OctoSystemBuilder osbParam) {
        osb = osbParam;
    }

    /**
     * The unit depends on the stream. Live returns wall-clock seconds since the epoch; on demand
     * returns seconds into the stream, for example 125 at 2:05.
     */
    public long getPlayheadPosition() {

        long currentPlayheadPosition = 0;

        if (isLive()) {

            // accurate timestamp in seconds
            long tmpCurrentTimestamp = System.currentTimeMillis() / 1000;

            currentPlayheadPosition = tmpCurrentTimestamp;

        } else {
            // on demand

            int playbackSeconds = getCurrentStreamPosition();
            currentPlayheadPosition = playbackSeconds;
        }

        return currentPlayheadPosition;
    }

    public int getDropFramesCount(){
        return mDropFramesCount;
    }

    public void enableDVRfeatures(boolean enabled) {

        isDVREnabled = enabled;
    }

    public Map<String, List<String>> getResponseHeader() {

        return null;
    }

    public CaptioningManager getCaptioningManager(){
        // Context.CAPTIONING_SERVICE exists from API level 19.
        return (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
    }

    //==========================================================================

    public void setReactToAudioFocusInTheBackground(boolean react){
        reactToAudioFocusInTheBackground = react;
    }

    /**
     * Enabling background reaction overrides the background flag. Otherwise focus changes count
     * only while the view is in the foreground.
     */
    private boolean reactToAudioFocus(){
        if(reactToAudioFocusInTheBackground) {
            return reactToAudioFocusInTheBackground;
        }

        return !isInBackground;
    }

    //==========================================================================
    //region Audio focus

    private void requestAudioFocus(){
        // Requests only when no request is outstanding, so repeated play, resume and ad-start
        // calls do not stack requests.
        if(!audioFocusManager.isAudioFocusRequested()) {
            audioFocusManager.requestAudioFocus(getAudioFocusListener());
        }
    }

    private void stopAudioFocus() {
        audioFocusManager.abandonAudioFocus();
    }

    private boolean isAudioFocusGained(){
        return audioFocusManager.isAudioFocusGranted();
    }

    /**
     * Expects abortListener to have been set through sendAbortRequest, because it is called
     * without a null check. The flag is cleared before the listener is told. stop then releases
     * focus and onDestroy drops all listeners.
     */
    protected void abortPlayback() {
        LogManager.log(TAG, "Playback aborted!");

        // End the playback here
        setAbortPlayback(false);
        abortListener.abortActionCompleted();

        stop();
        onDestroy();
    }

    public HashMap<Integer, Integer> getAvalialeBitrtaes() {
        return new HashMap<Integer, Integer>();
    }

    public abstract List<QualityLevel> getQualityLevels();

    public abstract void setQualityLevel(int quality);

    public int getSelectionOverride() {
        return -1;
    }

    /**
     * A new listener is built on every call. Focus changes are ignored while an ad plays, and in
     * the background unless background reaction was enabled.
     */
    public AudioManager.OnAudioFocusChangeListener getAudioFocusListener(){
        return new AudioManager.OnAudioFocusChangeListener(){

            public void onAudioFocusChange(int focusChange) {
                if(!isAdPlaying && reactToAudioFocus()){

                    switch(focusChange)
                    {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            LogManager.log(TAG,"Audio focus gain");
                            // Resumes only when the pause came from a focus loss, so a pause the
                            // user made is not undone when focus comes back.
                            if(isPaused() && lostFullAudioFocus){
                                resume();
                                lostFullAudioFocus = false;
                            }
                            // This flag starts true and is cleared only when a duck found the
                            // player already muted. Any gain unmutes unless that happened.
                            if(shouldUnMuteAfterDucking){
                                unmute();
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            LogManager.log(TAG,"Audio focus loss");
                            // A full loss gives up focus, so a later play, resume or onResume has
                            // to request it again.
                            stopAudioFocus();
                            lostFullAudioFocus = lostFullAudioFocus || !isPaused();
                            if(!isPaused()){
                                pause();
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            LogManager.log(TAG,"Audio focus loss transient");

                            // Both branches set lostFullAudioFocus when the player was playing, so
                            // a later gain resumes the player if it is paused, but not a pause the
                            // user made. The muting branch relies on the unmute in the gain case
                            // instead.
                            lostFullAudioFocus = lostFullAudioFocus || !isPaused();
                            if (Utils.isFireTV(getContext())) {
                                mute();
                            } else {
                                pause();
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            LogManager.log(TAG,"Audio focus loss transient can duck");
                            // Ducks only an unmuted player, and records whether the gain should
                            // unmute. A mute that was already on when the duck arrived then
                            // survives the gain.
                            if(!isMuted()){
                                setVolume(MuteHelper.DUCK_VOLUME);
                                shouldUnMuteAfterDucking = true;
                            }else{
                                shouldUnMuteAfterDucking = false;
                            }

                            break;


                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            LogManager.log(TAG,"Audio focus gain transient may duck");
                            break;

                        default:
                            break;
                    }
                }
            }
        };
    }

    public void setMediaResource(MediaResource mediaResource) {
        mMediaResource = mediaResource;
    }
    //endregion


    //==========================================================================

    //region Become Noisy receiver

    private void handleBecomeNoisyReceiver(int e) {
        // Event 22 registers the receiver and event 21 unregisters it. The null checks keep at
        // most one registration, so a repeated 22 does not register twice and a 21 without an
        // earlier 22 never calls unregisterReceiver, which throws for an unregistered receiver.
        switch (e){
            case 21:{
                if(myNoisyAudioStreamReceiver != null){
                    if(bindingContextForReceivers == null) {
                        bindingContextForReceivers = getContext();
                    }
                    // This uses whatever binding context is stored now. If
                    // setBindingContextForReceivers changed it after registration, the unregister
                    // goes to a different context than the register did.
                    bindingContextForReceivers.unregisterReceiver(myNoisyAudioStreamReceiver);

                    myNoisyAudioStreamReceiver = null;
                }
                break;
            }

            case 22:{
                if(myNoisyAudioStreamReceiver == null){
                    intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                    myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();
                    if(bindingContextForReceivers == null){
                        bindingContextForReceivers = getContext();
                    }
                    bindingContextForReceivers.registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
                }
                break;
            }

            default:
                break;

        }
    }

    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // The platform sends this broadcast when audio output is about to switch back to
                // the speaker, for example when headphones are unplugged.
                pause();
            }
        }
    }

    private BecomingNoisyReceiver myNoisyAudioStreamReceiver;
    private IntentFilter intentFilter;

    //endregion

    public void loadExternalVTTResources(SideloadedCaptionsData... args){

    }

    //==========================================================================

    //region UTC conversion

    public abstract long toUTC(int timelinePosition);
    public abstract long fromUTC(int utcTime);

    //endregion

    //==========================================================================

    //region Ads

    private AdsCount adsCount;

    private AdsInfo latestAdInfo;

    @Override
    public void onListenerRegistered() {
        // Resets the ad state on registration, so a postroll count or last ad from an earlier
        // session cannot hold back or fire event 28.
        adsCount = null;
        latestAdInfo = null;
    }

    @Override public void onAdsInitialized() {

    }

    /**
     * The latest ad is kept so onAdBreakEnded can tell whether the last postroll has finished.
     */
    @Override public void onAdsStarted(AdsInfo adsInfo) {
        latestAdInfo = adsInfo;
        requestAudioFocus();
    }

    @Override public void onAdsLoaded(AdsCount count) {
        this.adsCount = count;
    }

    @Override public void onAdsTrackProgress(int totalAdsPlayTime) {

    }

    @Override public void onAdsEnded() {
        stopAudioFocus();
    }

    /**
     * Focus is released while an ad is paused and requested again when it resumes, matching
     * onAdsEnded and onAdsStarted.
     */
    @Override public void onAdsPaused() {
        stopAudioFocus();
    }

    @Override public void onAdsResumed() {
        requestAudioFocus();
    }

    @Override public void onAdsPlayheadUpdate(int currentAdPlayheadPositionInSeconds) {

    }

    @Override public void onAdBreakStarted() {

    }

    @Override public void onAllPostrollsEnded() {

    }

    @Override
    public void onAdsError(String messageOrEmpty) {

    }

    @Override
    public void onPauseContentRequested() {

    }

    @Override
    public void onResumeContentRequested() {

    }

    @Override
    public void onAdsTapped() {

    }

    @Override
    public void onAdEvent() {

    }

    @Override public void onAdBreakEnded() {
        LogManager.log(TAG, "onAdsEnded() ");

        // Clearing it below makes a second break-end for the same ad a no-op, so event 28 fires at
        // most once per started ad.
        if (latestAdInfo == null) return;

        if (latestAdInfo.isLastPostroll()) {
            fireEvent(28);
            LogManager.log(TAG, "onAdBreakEnded() fired PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED");
        }

        latestAdInfo = null;
    }

    /**
     * Runs when content completes (handler case 2). If postrolls were announced, event 28 is left
     * to onAdBreakEnded after the last one.
     */
    private void fireAllPlaybackCompleteIfNoPostrolls() {
        LogManager.log(TAG, "fireAllPlaybackCompleteIfNoPostrolls() ");
        // If no ads were ever loaded, adsCount is null, this is false, and event 28 fires at once.
        boolean sessionHasPostrolls = adsCount != null && adsCount.hasPostrolls();
        if (sessionHasPostrolls) return;
        fireEvent(28);
        LogManager.log(TAG, "fireAllPlaybackCompleteIfNoPostrolls() fired PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED");
    }

    //endregion
}
