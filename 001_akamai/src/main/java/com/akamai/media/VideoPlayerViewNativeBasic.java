/*
 * Plays a stream through Android's MediaPlayer on this SurfaceView and turns player callbacks into
 * numbered events for registered listeners, an optional analytics plugin and an optional
 * progress-bar view. A load runs from the public play methods through playUrlInternal(), which
 * checks the license, resets per-load state and lets listeners veto the load. It then goes to
 * requestPlaybackStart() and mPlayTask, which sets the data source, calls prepareAsync() and
 * starts the progress loop in mPlayHandler; onPrepared() then starts playback. A video load waits
 * until surfaceChanged() reports a non-zero surface size. The progress loop and the MediaPlayer
 * info and seek callbacks decide when playback counts as started and when a seek or rebuffer ends,
 * and all of it goes out through fireEvent(), while onPause() and onResume() can stop the stream
 * and reload it at the saved position.
 */
package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.ErrorCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.media.hls.VariantItem;
import com.akamai.model.ConfigModel;
import com.akamai.utils.LicenseManager;
import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * AMP player view.
 * 
 */
public class VideoPlayerViewNativeBasic extends SurfaceView implements VideoPlayerView, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener, AMPFeedLoader.AMPFeedLoaderListener {
    private static final String TAG = "Android SDK Native Basic - VideoPlayerView";

    /**
     * Message code of the progress loop; it is the only code mPlayHandler acts on, and each tick
     * reposts it.
     */
    private static final int MSG_PROGRESS = 1;

    /**
     * Holder of this view's own surface: mPlayTask gives it to the player for video loads, and
     * onPrepared(), startVideoPlayback() and onMeasure() set its fixed buffer size.
     */
    private SurfaceHolder mVideoSurfaceHolder;
    /**
     * Set to null by stop() and recreated by requestPlaybackStart() on the next load, so most
     * methods check it for null before use.
     */
    private MediaPlayer mMediaPlayer;
    private boolean mMuted = false;

    /**
     * Surface size from the last surfaceChanged() call; while either value is zero, a video load
     * is parked in mPendingPlay instead of starting.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Decoder's video size in pixels, set in onPrepared() and onVideoSizeChanged(); onMeasure()
     * and the FULLSCREEN_MODE_NONE layout size the view from it, and 0 means not known yet.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Default display size, read once in initialize() and logged there.
     */
    private int mMaxScreenWidth = 0;
    private int mMaxScreenHeight = 0;
    /**
     * Set by requestPlaybackStart() when a video load finds no surface size; surfaceChanged()
     * clears it and posts mPlayTask. Both sides read and write it inside synchronized(this).
     */
    private	boolean	mPendingPlay = false;

    private boolean mIsVideoSizeKnown = false;
    private boolean mIsLiveStream = false;
    /**
     * The initial mode keeps the aspect ratio, so onMeasure() letterboxes the surface until
     * another mode is chosen.
     */
    private int		mFullscreenMode = FULLSCREEN_MODE_KEEP_ASPECT_RATIO;

    /**
     * URL actually handed to MediaPlayer, which may differ from the caller's URL because of the
     * scheme rewrite in playUrlInternal(); getStreamUrl() and onResume() use this stored form.
     */
    private String mStreamUrl = "";
    /**
     * Written by the lookup thread in loadServerParameters(); a failed lookup leaves the values
     * from an earlier load or these initial ones.
     */
    private String mServerIp = "";
    private int mServerPort = 80;
    /**
     * While this is null, every bitrate getter returns 0 and getIndexByBitrate() returns index 0.
     */
    private VariantItem[] mAvailableBandwidths;
    /**
     * Index into mAvailableBandwidths, not a bitrate; getCurrentBitrate() turns it into one.
     */
    private int mCurrentBitrate = 0;
    private int mCurrentBufferingProgress = 0;

    private boolean mQuit = false;

    private int mDuration = 0;
    private int mDVRLength = 0;
    /**
     * Rebuffer accounting: mRebuffering is raised by seek() and mPlayTask and cleared by the
     * progress loop once the position moves, mRebuffersCount counts BUFFERING_START infos after
     * playback started, and mRebufferingTime adds the elapsed whole seconds since
     * mLastRebufferEvent.
     */
    private boolean mRebuffering = false;
    private int mRebuffersCount;
    private Date mLastRebufferEvent;
    private double mRebufferingTime = 0.0;
    private boolean mErrors = false;
    private int mLastHttpErrorCode = 0;

    private Context mContext = null;

    /**
     * fireEvent() and fireExtendedEvent() call these in list order; a listener added twice is
     * called twice, and removeEventsListener() takes out one entry per call.
     */
    private ArrayList<IPlayerEventsListener> mListeners = new ArrayList<IPlayerEventsListener>();

    /**
     * While either flag is set, pause() does nothing and a STARTED event opens no analytics
     * session.
     */
    private boolean mIsSeeking = false;
    private boolean mIsSwitchingBitrate = false;

    private int mPositionInDVR = 0;
    private Date mPositionAsDate = null;

    private long mBytesDownloaded = 0;
    private boolean mPlaybackFinished = false;
    private int mLastReportedBandwidth;
    /**
     * -1 sentinels set on each load: the first progress tick then always reports a position, and
     * the first seek tick only samples the position.
     */
    private int mLastReportedPosition;
    private int mLastSeekingPos;
    /**
     * Start offset in whole seconds applied by startVideoPlayback() after start(); -1 means play
     * from the beginning.
     */
    private int mStartPosition = -1;
    private AMPFeed mAMPFeed = null;
    /**
     * Dimensions given through the API; they are sent to the analytics plugin each time a STARTED
     * event opens a session.
     */
    private Hashtable<String, String> mAnalyticsDimensions = null;

    private Boolean mDebuggingActive = false;
    private String mDebugUrl;
    private LicenseManager mLicenseManager;
    private String mLicense = "";
    private boolean mIsLicenseValid = false;
    private boolean mAudioOnlyStream = false;
    /**
     * resume() consumes this flag to start the vetoed load; while it is set, onPause() and
     * onResume() skip their save and restore.
     */
    private boolean mLoadWasInterruptedByPlugin = false;
    private AnalyticsPlugin mAnalyticsPlugin = null;
    /**
     * Reference to this view for the anonymous analytics callbacks below.
     */
    private VideoPlayerViewNativeBasic mThis;
    private boolean mPlaybackStartedEventSend = false;

    // This variable controls if view should save/resume current playback when
    // app is in background (via calling resume/pause methods in activity)
    private boolean mAutomaticResume = false;
    /**
     * State saved by onPause() for onResume(): whether a reload is due and the whole-second
     * position to resume at, -1 when there is nothing to resume.
     */
    private boolean mNeedToRestorePlayingVideo = false;
    private int mLastPlayingPosition = -1;
    /**
     * When set, fireEvent() also passes each event type to mUIEventsHandler, which shows or hides
     * this view.
     */
    private View mProgressBar = null;

    private boolean mResumingAfterActivityResume = false;

    /**
     * Handler on the context's main looper; setBackgroundColor() posts through it so the call may
     * come from any thread.
     */
    Handler mainHandler;
	 
    /**
     * Each constructor ends in initialize(), so a MediaPlayer exists as soon as the view is built.
     */
    public VideoPlayerViewNativeBasic(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public VideoPlayerViewNativeBasic(Context context) {
        super(context);
        initialize(context);
    }

    public VideoPlayerViewNativeBasic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Must run before any load: it creates the surface callback registration, the license manager
     * and the first MediaPlayer that every load path relies on.
     */
    private void initialize(Context context) {
        mContext = context;
        mainHandler = new Handler(mContext.getMainLooper());

        mThis = this;
        // Registering as the holder's callback is what lets surfaceChanged() release a parked
        // load.
        mVideoSurfaceHolder = getHolder();
        mVideoSurfaceHolder.addCallback(this);
        mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mLicenseManager = new LicenseManager(mContext);

        WindowManager wndManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wndManager != null) {
            Display display = wndManager.getDefaultDisplay();
            if (display != null) {
                mMaxScreenWidth = display.getWidth();
                mMaxScreenHeight = display.getHeight();

                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
            }
            LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
        }

        // The view takes focus so it can receive key and touch focus; touches are then declined by
        // onTouchEvent().
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        initializeMediaPlayer();
    }

    /**
     * Builds a fresh player wired to every callback of this view; setMuted() reapplies the stored
     * mute state, so a player recreated after stop() keeps it.
     */
    private void initializeMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        setMuted(mMuted);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setScreenOnWhilePlaying(true);

        setKeepScreenOn(true);
    }

    /**
     * Every public play method follows this pattern: point a loaded feed at the new URL, set the
     * start offset, then run the common load in playUrlInternal().
     */
    @Override
    public void playUrl(String sInUrl) {
        if (mAMPFeed != null) {
            mAMPFeed.setStreamUrl(sInUrl);
        }
        mStartPosition = -1;

        playUrlInternal(sInUrl, false);
    }
    
    /**
     * position is in whole seconds; e.g. 42 makes startVideoPlayback() call seekTo(42000) once
     * playback has started.
     */
    @Override
    public void playUrl(String sInUrl, int position) {
        if (mAMPFeed != null) {
            mAMPFeed.setStreamUrl(sInUrl);
        }
        mStartPosition = position;

        playUrlInternal(sInUrl, false);
    }

    /**
     * The audio-only form makes mPlayTask pass no display, and requestPlaybackStart() starts it
     * without waiting for a surface size.
     */
    @Override
    public void playAudioUrl(String sInUrl) {
        if (mAMPFeed != null) {
            mAMPFeed.setStreamUrl(sInUrl);
        }
        mStartPosition = -1;

        playUrlInternal(sInUrl, true);
    }

    @Override
    public void playAudioUrl(String sInUrl, int position) {
        if (mAMPFeed != null) {
            mAMPFeed.setStreamUrl(sInUrl);
        }
        mStartPosition = position;

        playUrlInternal(sInUrl, true);
    }

    /**
     * The loader hands its result back through feedLoaded(), the AMPFeedLoaderListener method this
     * view implements.
     */
    @Override
    public void playFeedFromUrl(String sInUrl) {
        AMPFeedLoader feedLoader = new AMPFeedLoader(this);
        feedLoader.execute(sInUrl);
    }

    @Override
    public void feedLoaded(AMPFeed feed) {
        // A null result clears the stored feed and raises ERROR, which analytics records as stream
        // not found.
        if (feed == null) {
            mAMPFeed = null;

            fireEvent(PLAYER_EVENT_TYPE_ERROR);
            return;
        }

        // A feed without a stream URL is ignored: the previous feed stays stored and nothing
        // plays.
        if (feed.getStreamUrl() != null) {
            mAMPFeed = feed;
            playUrl(feed.getStreamUrl());
        }
    }

    /**
     * Unlike feedLoaded(), the parsed feed is stored even when it has no stream URL; playUrl()
     * then writes that same URL back into it.
     */
    @Override
    public void playFeedFromJson(String sJsonData) {
        AMPFeed feed = new AMPFeed();
        feed.loadFeedFromString(sJsonData);
        mAMPFeed = feed;
        if (feed.getStreamUrl() != null) {
            playUrl(feed.getStreamUrl());
        }
    }

    /**
     * Common load path for every play method; callers set mStartPosition before calling it,
     * because nothing here changes it.
     */
    private void playUrlInternal(String sInUrl, boolean audioOnly) {
        Log.d(TAG, "Android SDK 5.26.0. Url: " + sInUrl);
        Log.d(TAG, "Using Native Basic Decoding Module");
		
        // Clears logcat so that a debug report sent by stop() holds log lines from this load only.
        if(mDebuggingActive)
            resetLog();
        
        // The license is checked again on every load. A failure raises the error event and leaves the
        // previous load's state as it was.
        mIsLicenseValid = mLicenseManager.checkLicense(mLicense);
        if (!mIsLicenseValid) {
            LogManager.error("AkamaiPlayer", "There was an error while checking the license");
            fireEvent(PLAYER_EVENT_TYPE_ERROR);
            return;
        }

        if (!Utils.isAndroid31rAbove() && sInUrl.contains(".m3u8"))
            mStreamUrl = sInUrl.replace("http://", "httplive://");
        else
            mStreamUrl = sInUrl;

        // Per-load reset: counters, seek and rebuffer flags and the STARTED guard go back to their
        // initial values so nothing from the previous stream leaks into this one's events or
        // analytics.
        mIsVideoSizeKnown = false;
        mCurrentBufferingProgress = 0;

        mRebuffering = false;
        mRebuffersCount = 0;
        mRebufferingTime = 0.0;
        mLastRebufferEvent = null;
        mErrors = false;
        mIsSeeking = false;
        mIsSwitchingBitrate = false;
        mBytesDownloaded = 0;
        mPlaybackFinished = false;
        mLastReportedBandwidth = 0;
        mLastReportedPosition = -1;
        mPlaybackStartedEventSend = false;
        mLastHttpErrorCode = 0;
        mLastSeekingPos = -1;
        mAudioOnlyStream = audioOnly;
        
        // fireEvent() returns false when any listener returns false for the load request. That vetoes the
        // load: nothing starts until resume() sees the flag and calls requestPlaybackStart().
        mLoadWasInterruptedByPlugin = !fireEvent(PLAYER_EVENT_TYPE_LOAD_REQUESTED);
        if (mLoadWasInterruptedByPlugin == false) {
        	requestPlaybackStart();
        }
        
        // This is cleared at the end of every load, and onResume() sets it just before calling
        // playUrl(), so it reads true only while that load runs. Listeners handling the load request (and
        // the loading event, if the load is not vetoed) during an automatic resume can tell it apart from a
        // load the user started.
        mResumingAfterActivityResume = false;
    }

    /**
     * Fires LOADING, starts the server lookup, gets a clean player and then either schedules
     * mPlayTask or parks the load until the surface has a size. resume() also calls it to start a
     * load that a listener vetoed.
     */
    private void requestPlaybackStart() {
        mQuit = false;
        fireEvent(PLAYER_EVENT_TYPE_LOADING);
        loadServerParameters();

        // reset() returns an existing player to the idle state so that the setDataSource() call in
        // mPlayTask is accepted; after stop() there is no player and a new one is built.
        if (mMediaPlayer == null)
            initializeMediaPlayer();
        else
            mMediaPlayer.reset();

        // Uses the same lock as surfaceChanged(), so the surface size check and the pending flag
        // are handed over between the two under one monitor.
        synchronized (this) {
            if (!mAudioOnlyStream && (mWidth == 0 || mHeight == 0)) {
                mPendingPlay = true;
            } else {
                mPendingPlay = false;
                // E.g. an audio-only load, or a surface already sized 1080x1920, starts after 50
                // ms; a 0x0 surface for video waits for surfaceChanged().
                mPlayHandler.postDelayed(mPlayTask, 50);
            }
        }
    }
        
    /**
     * Resolves the stream host on a new thread so the DNS lookup does not block the caller; any
     * failure is only printed and leaves the previous values.
     */
    private void loadServerParameters() {
        Thread t = new Thread() {
            public void run() {
                try {
                    URL url = new URL(mStreamUrl);
                    String host = url.getHost();
                    InetAddress address = InetAddress.getByName(host);
                    mServerIp = address.getHostAddress();
                    mServerPort = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        };

        t.start();
    }

    /**
     * The player is released and dropped, and the finished event fires even if stop() throws, but only when a
     * player existed.
     */
    public void stop() {
        LogManager.log(TAG, "stop");

        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
            } finally {
                mMediaPlayer.release();
                mMediaPlayer = null;
                fireEvent(PLAYER_EVENT_TYPE_FINISHED);
            }
        }

        // With debugging active, each stop also sends a report on a background thread through
        // postDebugData().
        if (mDebuggingActive) {
            postDebugData();
        }
        
        // Analytics hears an application-close end on every stop, whether or not a player existed.
        if (mAnalyticsPlugin != null) {
            mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
        }
    }

    /**
     * Only acts on a playing player outside a seek or bitrate switch; in every other case no event
     * and no analytics pause are sent.
     */
    public void pause() {
        LogManager.log(TAG, "Calling pause");

        if (mMediaPlayer != null && isPlaying()) {
            if (!mIsSeeking && !mIsSwitchingBitrate) {
                mMediaPlayer.pause();
                fireEvent(PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
                if (mAnalyticsPlugin != null) {
                    mAnalyticsPlugin.handlePause();
                }
            }
        }
    }
    
    public boolean isPlaybackProcessInterrupted() {
        return mLoadWasInterruptedByPlugin;
    }

    /**
     * Has two roles: after a vetoed load it starts that load, and otherwise it restarts a player
     * that exists but is not playing.
     */
    public void resume() {
        if (mLoadWasInterruptedByPlugin) {
            LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
            mLoadWasInterruptedByPlugin = false;
            requestPlaybackStart();
        }
        else {
            LogManager.log(TAG, "Calling resume");            
            if (mMediaPlayer != null && !isPlaying()) {
                mMediaPlayer.start();
                // RESUME_REQUESTED lets mUIEventsHandler hide a visible spinner unless a seek is
                // still running.
                fireEvent(PLAYER_EVENT_TYPE_RESUME_REQUESTED);      
                if (mAnalyticsPlugin != null) {
                    mAnalyticsPlugin.handleResume(false);
                }
            }
        }
    }

    /**
     * iInNewPos is in whole seconds, e.g. 90 becomes seekTo(90000) and an analytics seek start at
     * 90000 ms.
     */
    public void seek(int iInNewPos, int iInRelPos) {
        LogManager.log(TAG, "seek");
        if (mMediaPlayer == null)
            return;
        mMediaPlayer.seekTo(iInNewPos * 1000);
        // The seek is treated as buffering: the spinner shows and mLastRebufferEvent stamps the
        // start for rebuffering time; onSeekComplete() or the progress loop ends it.
        fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING);
        mLastRebufferEvent = new Date();
        if (mAnalyticsPlugin != null) {
            mAnalyticsPlugin.handleSeekStart(iInNewPos * 1000.0F);
        }

        // A finished stream is restarted through resume() so playback continues from the seek
        // target; the finished flag is cleared after, so a later completion can fire FINISHED
        // again.
        if (mPlaybackFinished) {
            resume();
            mPlaybackFinished = false;
        }

        // From here the progress loop samples the position on its next tick and ends the seek once
        // the whole-second position changes.
        mRebuffering = true;
        mIsSeeking = true;
    }

    public void seekToLive() {
        if (mMediaPlayer != null)
            seek(mMediaPlayer.getDuration(), 0);
    }

    public void switchBitrateUp() throws Exception {
    }

    public void switchBitrateDown() throws Exception {
    }

    @Override
    public void setMaxBitrate(int iMaxBitrate) {
    }

    @Override
    public void setBitrateToPlay(int bitrateIndex) throws Exception {
    }
    
    @Override
    public void setStartingBitrateIndex(int iIndex) {
    }

    @Override
    public int getBitratesCount() {
        return (mAvailableBandwidths != null) ? mAvailableBandwidths.length : 0;
    }

    @Override
    public int getBitrateByIndex(int index) {
        // When a list exists, index must lie within 0 to getBitratesCount()-1.
        return (mAvailableBandwidths != null) ? mAvailableBandwidths[index].getBitrate() : 0;
    }
    
    /**
     * Scans every entry and keeps the last index whose bitrate is at or below the value: with 300,
     * 800 and 1500 and a value of 1000, index 0 then 1 match and 1 is returned; with no match or
     * no list the result is 0.
     */
    @Override
    public int getIndexByBitrate(int bitrate) {
        int res = 0;
        if (mAvailableBandwidths != null) {
            for (int i=0; i<mAvailableBandwidths.length; i++) {
                if (bitrate >= mAvailableBandwidths[i].getBitrate())
                    res = i;
            }
        }
        return res;
    }

    @Override
    public boolean isPlaying() {
        return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
    }

    /**
     * True whenever the player is not playing, including before any load and after stop().
     */
    @Override
    public boolean isPaused() {
        return !isPlaying();
    }

    public boolean isError() {
        return mErrors;
    }

    /**
     * Without a player this returns false, so after onPause() has stopped the stream it reads as
     * not finished.
     */
    public boolean isFinished() {
        if (mMediaPlayer == null)
            return false;
        else
            return mPlaybackFinished || mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration();
    }

    @Override
    public boolean isSeeking() {
        return mIsSeeking;
    }

    @Override
    public boolean isAudioOnly() {
        return false;
    }

    /**
     * Every mode except NONE counts as fullscreen, including the initial KEEP_ASPECT_RATIO mode.
     */
    @Override
    public boolean isFullScreen() {
        return mFullscreenMode != FULLSCREEN_MODE_NONE;
    }

    public boolean isLive() {
        return mIsLiveStream;
    }
    
    public boolean isResumingAfterActivityResume() {
    	return mResumingAfterActivityResume;
    }

    /**
     * Whole seconds, truncated: a position of 12999 ms reads 12; -1 when no player exists.
     */
    @Override
    public int getTimePosition() {
        int pos = -1;

        if (mMediaPlayer != null) {
            pos = mMediaPlayer.getCurrentPosition() / 1000;
        }

        return pos;
    }

    @Override
    public long getTimePositionMS() {
        long pos = -1;

        if (mMediaPlayer != null) {
            pos = mMediaPlayer.getCurrentPosition();
        }

        return pos;
    }

    /**
     * retrives the actual stream position as a Date.
     * 
     * @return the actual date position.
     */
    public Date getTimePositionAsDate() {
        return mPositionAsDate;
    }

    /**
     * retrives the actual stream position in the DVR.
     * 
     * @return the time position form the start of the DVR.
     */
    public int getPositionInDVR() {
        return mPositionInDVR;
    }

    /**
     * retrives the total length of the DVR segment.
     * 
     * @return the DVR length.
     */
    public long getDVRLength() {
        return mDVRLength;
    }

    public void setAdjustTimestamps(boolean adjust) {
    }

    public void setDisableDynamicAudioFeature(boolean disable) {
    }

    @Override
    public void setDropWrongTimestampPacketsMode(int mode) {
    }

    /**
     * Enables the save-and-reload cycle of onPause() and onResume().
     */
    public void setAutoResume(boolean enable) {
        mAutomaticResume = enable;
    }

    public void setProgressBarControl(View progressBar) {
        mProgressBar = progressBar;
    }

    public View getProgressBarControl() {
        return mProgressBar;
    }
    
    /**
     * Reloads the saved stream only with auto-resume on, a saved state and no vetoed load; the
     * resume flag is raised before the position check, and the next load clears it.
     */
    public void onResume() {
        Log.d(TAG, "Automatic resume=" + mAutomaticResume + ", Restore=" + mNeedToRestorePlayingVideo + ", Load Int=" + mLoadWasInterruptedByPlugin);
        if (mAutomaticResume && mNeedToRestorePlayingVideo && !mLoadWasInterruptedByPlugin) {
        	mResumingAfterActivityResume = true;
            if (mLastPlayingPosition != -1) {
                Log.d(TAG, "Resuming from last pos. Pos=" + mLastPlayingPosition);
                // Reloads through the public playUrl(), so the saved second becomes the start
                // offset and the whole load path, license check and veto included, runs again.
                playUrl(getStreamUrl(), mLastPlayingPosition);
            }
        }
        else {
            Log.d(TAG, "No need of resuming");
        }
        if (mAnalyticsPlugin != null) {
            mAnalyticsPlugin.handleExitBackground();
        }
    }

    /**
     * When auto-resume applies, saves the whole-second position and stops the player; otherwise it
     * drops any saved position so onResume() does not reload.
     */
    public void onPause() {
        Log.d(TAG, "onPause. Auto resume="+mAutomaticResume + ", LoadInterrupted=" + mLoadWasInterruptedByPlugin);
        if (mAutomaticResume && !mLoadWasInterruptedByPlugin && !isFinished()) {
            mNeedToRestorePlayingVideo = true;
            mLastPlayingPosition = getTimePosition();
            Log.d(TAG, "Storing last playback pos. Pos = " + mLastPlayingPosition);
            // stop() releases the player, fires FINISHED and reports an application-close end to
            // analytics before the app goes to the background.
            stop();
        }
        else {
            Log.d(TAG, "No need of saving last position");
            mLastPlayingPosition = -1;
        }
        if (mAnalyticsPlugin != null) {
            mAnalyticsPlugin.handleEnterBackground();
        }
    }

    public void onDestroy() {
    }
    
    /**
     * Builds one "Bandwidth: ... Kbps; " part per entry from each VariantItem's string form; empty
     * when no list exists.
     */
    public String getStreamsInfo() {
        String res = "";
        if (mAvailableBandwidths != null) {
            for (int i=0; i<mAvailableBandwidths.length; i++) {
                res += "Bandwidth: " + mAvailableBandwidths[i] + " Kbps; ";
            }
        }
        return res;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * Guarded lookup: 0 without a list or when the stored index is past its end, otherwise that
     * entry's bitrate.
     */
    @Override
    public long getCurrentBitrate() {
        return (mAvailableBandwidths == null || mCurrentBitrate >= mAvailableBandwidths.length) ?
                0 : mAvailableBandwidths[mCurrentBitrate].getBitrate();
    }

    /**
     * NONE sizes the layout to the video's pixel size; any other mode fills the parent, and
     * onMeasure() then applies the mode's sizing rule. setLayoutParams() requests a new layout, so
     * onMeasure() runs again.
     */
    @Override
    public void setFullScreenMode(int mode) {
        Log.i(TAG, "Calling setFullScreen: " + mode);

        mFullscreenMode = mode;

        if (mode == FULLSCREEN_MODE_NONE) {
            ViewGroup.LayoutParams layout = getLayoutParams();
            layout.width = mVideoWidth;
            layout.height = mVideoHeight;
            setLayoutParams(layout);
        } else {
            ViewGroup.LayoutParams layout = getLayoutParams();
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(layout);
        }
        fireEvent(PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
    }

    /**
     * true maps to TOTAL, not KEEP_ASPECT_RATIO, so setFullScreen(true) stretches instead of
     * letterboxing.
     */
    @Override
    public void setFullScreen(boolean fullscreen) {
        if (fullscreen)
            setFullScreenMode(FULLSCREEN_MODE_TOTAL);
        else
            setFullScreenMode(FULLSCREEN_MODE_NONE);
    }

    @Override
    public int getFullScreenMode() {
        return mFullscreenMode;
    }

    /**
     * Last percentage from onBufferingUpdate(), reset to 0 on each load.
     */
    @Override
    public int getBufferingPercentage() {
        return mCurrentBufferingProgress;
    }

    public int getBitratesSwitchesUp() {
        return 0;
    }

    public int getBitratesSwitchesDown() {
        return 0;
    }

    public int getRebuffers() {
        return mRebuffersCount;
    }

    public double getRebufferingTime() {
        return mRebufferingTime;
    }

    public long getFPS() {
        return 0;
    }

    public long getAvgFPS() {
        return 0;
    }

    public double getEncodedFPS() {
        return 0;
    }

    /**
     * The same protocol is reported for every stream, including audio-only loads.
     */
    public String getProtocol() {
        return "HLS";
    }

    public String getServerIp() {
        return mServerIp;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public int getLastHttpErrorCode() {
        return mLastHttpErrorCode;
    }

    public int getLastMeasuredBandwidth() {
        return mLastReportedBandwidth;
    }

    public void setDropFrames(boolean value) {
        LogManager.error(TAG, "SetDropFrames not implemented");
    }

    @Override
    public void setVideoQuality(int iInQuality) {
        LogManager.error(TAG, "setVideoQuality not available in hardware decoding mode");
    }

    @Override
    public void setAvoidAudioOnlyStreams(boolean bInValue) {
        LogManager.error(TAG, "setAvoidAudioOnlyStreams not available in hardware decoding mode");
    }

    @Override
    public void setUseBufferingWhenStarting(boolean value) {
        LogManager.error(TAG, "setUseBufferingWhenStarting not available in hardware decoding mode");
    }
    
    @Override
    public void setHLSStartingAlgorithm(int mode) {
    }

    @Override
    public void setNetSessionMode(int mode) {
    }

    @Override
    public void setLogEnabled(boolean value) {
        LogManager.setLogEnabled(value);
    }

    @Override
    public void setRebufferingMode(int iInMode) {
        LogManager.error(TAG, "setRebufferingMode not implemented");
    }

    @Override
    public void setRebufferingSize(int iInRebufferSize) {
        LogManager.error(TAG, "setRebufferingSize not implemented");
    }

    @Override
    public void setUseMultiThread(boolean value) {
        LogManager.error(TAG, "setUseMultiThread not available in hardware decoding mode");
    }

    public void setManualSwitching(boolean bInValue) {
        LogManager.error(TAG, "setManualSwitching not available in hardware decoding mode");
    }

    @Override
    public void setAvoidIncompatibleVideoProfiles(boolean bInValue) {
    }
    
    @Override
    public void setAvoidIncompatibleVideoResolutions(boolean bInValue) {
    }

    public long getBytesLoaded() {
        return mBytesDownloaded;
    }

    public String about() {
        return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
    }

    /**
     * Method to clean Log file.
     */
    private void resetLog() {
        try {
            // Runs logcat -c as a separate process; exec() returns without waiting for it, and
            // failures are ignored.
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (IOException e) {
            
        }
    }    
    
    /**
     * Logs a device and stream summary; when a debug URL is set, it also POSTs that summary with
     * the filtered log as a multipart body. The work runs on a new thread.
     */
    private void postDebugData() {
        Thread t = new Thread() {
            public void run() {
                String deviceID = Utils.getDeviceId(mContext);
                String info = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\n" +
                               "Android Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\n" +
                               "Url: %s\r\nStreams:\r\n%s\r\nError: %d",
                               deviceID, Build.DEVICE,
                               Build.MODEL,
                               Build.VERSION.RELEASE, Build.CPU_ABI,
                               getWidth(), getHeight(), getAvgFPS(), mStreamUrl, getStreamsInfo(), getLastHttpErrorCode());
                LogManager.log("Android Player Report", info);
                
                if (mDebugUrl == null) {
                    return;
                }
                
                HttpURLConnection connection = null;
                try {
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "*****";
                    String sUrl = mDebugUrl;
                    
                    // Placeholders in the debug URL are filled in: %DEVICE with the device id,
                    // %TIME with the current epoch milliseconds and %ERRORCODE with the last HTTP
                    // error code.
                    sUrl = sUrl.replace("%DEVICE", deviceID);
                    sUrl = sUrl.replace("%TIME", "" + System.currentTimeMillis());
                    sUrl = sUrl.replace("%ERRORCODE", "" + getLastHttpErrorCode());
                    
                    URL url = new URL(sUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    
                    // The body is the opening boundary, a blank line, the summary, a log banner,
                    // the log lines and then the closing boundary.
                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(info);
                    outputStream.writeBytes(lineEnd);
                    
                    outputStream.writeBytes("\n\n\n********* LOG **********\n");
                    outputStream.writeBytes(getLogLines());
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    
                    outputStream.flush();
                    
                    // Reading the response is what completes the request and waits for the
                    // server's answer.
                    LogManager.log("Android Player Report", connection.getResponseMessage());
                    LogManager.log("Android Player Report", connection.getResponseCode() + "");
                    
                    outputStream.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        };
        
        t.start();
    }
    
    /**
     * Dumps the log once and returns, since -d makes logcat exit instead of following, keeping
     * runtime errors and this player's log tag; a read error returns the lines read so far.
     */
    private String getLogLines() {
        Process mLogcatProc = null;
        BufferedReader reader = null;
        StringBuilder log = new StringBuilder();
        try {
            mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});
            reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
            
            String line;
            String separator = System.getProperty("line.separator");
            
            while ((line = reader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
        } catch (IOException e) {
        } finally {
           if (reader != null) {
               try {
                reader.close();
            } catch (IOException e) {
                // Nothing to do
            }
           }
        }
        
        return log.toString();
    }

    public void setDebugUrl(String value) {
        mDebugUrl = value;
    }

    public void setDebugingActive(Boolean value) {
        mDebuggingActive = value;
    }

    public void setLicense(String license) {
        // A null license is ignored and the previous one stays; the result here only feeds
        // isLicenseExpired() until the next load checks again.
        if (license != null) {
            mLicense = license;
            mIsLicenseValid = mLicenseManager.checkLicense(license);
        }
    }

    public String getLicensePackageName() {
        return mLicenseManager.getLicensePackageName();
    }

    public Date getLicenseExpirationDate() {
        return mLicenseManager.getLicenseExpirationDate();
    }

    public boolean isLicenseExpired() {
        return !mIsLicenseValid;
    }

    public String getVersionDescription() {
        return "Java Lib Version: 5.26.0";
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        LogManager.log(TAG, "View Detached");
        // Must come before stop(): stop() sets the player to null, and a play task still queued
        // must not reach setDataSource() on it.
        mQuit = true;
        stop();
        super.onDetachedFromWindow();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are never consumed here, so they pass on to the parent views.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
     * , int, int, int)
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Fires SIZE_CHANGE only when the size really changed, then starts a parked load 200 ms
        // later; a changed size with nothing parked is only logged.
        LogManager.log(TAG, "Surface Change!");
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            fireEvent(PLAYER_EVENT_TYPE_SIZE_CHANGE);
        }
        synchronized (this) {
            if ( mPendingPlay) {
                mPendingPlay = false;
                mPlayHandler.postDelayed(mPlayTask, 200);
            } else {
                LogManager.log("OnSurfaceChanged", "Updating surface");
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
     * )
     */
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
     * )
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(android
     * .media.MediaPlayer, int, int)
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero dimension is logged and the whole update is dropped, so the stored size and
        // layout stay as they were.
        LogManager.log(TAG, "onVideoSizeChanged called: width(" + width + "), height(" + height + ")");
        if (width == 0 || height == 0) {
            LogManager.error(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }

        // Runs before the new size is stored, so it applies the previous size; setFullScreenMode()
        // below lays out again with the new one.
        calculateVideoSize();
        Log.i(TAG, "Video Widht: " + width + " Video Height: " + height);
        mIsVideoSizeKnown = true;

        mVideoWidth = width;
        mVideoHeight = height;

        // Reapplying the current mode resizes the layout for the new video size, and it fires
        // FULLSCREEN_MODE_CHANGE on every valid size report.
        setFullScreenMode(mFullscreenMode);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer
     * )
     */
    public void onPrepared(MediaPlayer mp) {
        LogManager.log(TAG, "onPrepared called");
        mVideoWidth = mMediaPlayer.getVideoWidth();
        mVideoHeight = mMediaPlayer.getVideoHeight();
        // getVideoWidth() and getVideoHeight() give 0 when the stream has no video, so audio
        // streams skip the fixed size here.
        if (mVideoWidth != 0 && mVideoHeight != 0)
            mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        LogManager.log(TAG, "Starting video from onPrepared - " + mIsVideoSizeKnown);
        LogManager.log(TAG, "Duration: " + mMediaPlayer.getDuration());
        startVideoPlayback();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer
     * , int, int)
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only the three known error kinds raise the error event; other codes are just logged.
        String sInfo;
        // Only the event is raised here; the error flag read by isError() is left as it is.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                sInfo = "Media not valid for progressive playback";
                fireEvent(PLAYER_EVENT_TYPE_ERROR);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sInfo = "Server died";
                fireEvent(PLAYER_EVENT_TYPE_ERROR);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sInfo = "Unknown media error";
                fireEvent(PLAYER_EVENT_TYPE_ERROR);
                break;
            default:
                sInfo = "Unknown";
        }

        LogManager.error(TAG, "Error while playing. Error code: " + sInfo);
        // Returning false makes MediaPlayer call onCompletion() next. onCompletion() then raises
        // the finished event only if playback had already started.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaPlayer.OnInfoListener#onInfo(android.media.MediaPlayer, int
     * , int)
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Maps info codes onto rebuffer counting and the started state; BUFFERING_START counts
        // only after playback started, so initial buffering is never counted as a rebuffer.
        String sInfo;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                sInfo = "Bad interleaving";
                break;
            // The count rises on every BUFFERING_START after start; rebuffering time is measured
            // only by the progress loop, not here.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                LogManager.log(TAG, "Rebuffering start event received");
                if (mPlaybackStartedEventSend)
                    mRebuffersCount++;
                sInfo = "Start Buffering";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                sInfo = "End Buffering";
                setPlaybackAsStarted();
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                sInfo = "Metadata update";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                sInfo = "Media not seekable";
                break;
            // The first rendered frame ends buffering for analytics and the spinner and marks
            // playback as started.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                sInfo = "Media Info rendering start";
                fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
                setPlaybackAsStarted();
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                sInfo = "Media Info unknown";
                // MEDIA_INFO_UNKNOWN returns true and skips the log line below.
                return true;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                sInfo = "Video track lagging";
                break;
            default:
                sInfo = "Unknown";
        }
        LogManager.log(TAG, "MediaPlayerEvent: " + sInfo + " Code: " + what);

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer
     * )
     */
    public void onCompletion(MediaPlayer mp) {
        // Paranoic hack
        if (!this.mPlaybackStartedEventSend) {
            return;
        }

        // Keeps FINISHED to once per load even if completion repeats; seek() clears it when it
        // restarts a finished stream.
        if (!mPlaybackFinished) {
            mPlaybackFinished = true;
            LogManager.log(TAG, "OnCompletion");
            fireEvent(PLAYER_EVENT_TYPE_FINISHED);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize() takes the spec size for AT_MOST and EXACTLY, and the video size for
        // UNSPECIFIED.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO) {
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Shrinks the side that is too long for the video's ratio: video 1280x720 in
                // 1080x1080 gives 1280*1080 > 1080*720, so the height becomes 1080*720/1280 = 607
                // and the width stays 1080.
                if (mVideoWidth * height > width * mVideoHeight)
                    height = width * mVideoHeight / mVideoWidth;
                else if (mVideoWidth * height < width * mVideoHeight)
                    width = height * mVideoWidth / mVideoHeight;
            }
        } else if (mFullscreenMode == FULLSCREEN_MODE_NONE) {
            // NONE uses the raw video size whatever the parent offers; TOTAL keeps the default
            // size and stretches.
            width = mVideoWidth;
            height = mVideoHeight;
        }
        Log.i(TAG, "Setting size: " + width + 'x' + height);
        setMeasuredDimension(width, height);
        // The surface buffers follow the measured size, replacing the size set in onPrepared().
        mVideoSurfaceHolder.setFixedSize(width, height);
    }

    /**
     * Starts video playback.
     */
    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        mMediaPlayer.start();
        // The start offset is applied after start(), in milliseconds, and only when a load asked
        // for one.
        if (mStartPosition != -1) {
            mMediaPlayer.seekTo(mStartPosition * 1000);
        }
    }

    /**
     * Calculates the video size.
     */
    private void calculateVideoSize() {
        if (mVideoWidth != 0 && mVideoHeight != 0)
            mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
    }

    /**
     * Events go to analytics first, then to the spinner handler, then to the listeners; only the
     * listeners' answers form the result.
     */
    private boolean fireEvent(int iEventType) {
        Log.d("Android SDK", "Fire event: " + iEventType);

        if (mAnalyticsPlugin != null) {
            switch (iEventType) {
                case PLAYER_EVENT_TYPE_START_REBUFFERING:
                    mAnalyticsPlugin.handleBufferStart();
                    break;

                case PLAYER_EVENT_TYPE_END_REBUFFERING:
                    mAnalyticsPlugin.handleBufferEnd();
                    break;

                case PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE:
                    mAnalyticsPlugin.handleFullScreen(isFullScreen());
                    break;

                case PLAYER_EVENT_TYPE_ERROR:
                    // Every ERROR, whether a license failure, a null feed or a player error,
                    // reaches analytics with the same stream-not-found code.
                    mAnalyticsPlugin.handleError(ErrorCodes.Stream_Not_Found.toString());
                    break;
 
                case PLAYER_EVENT_TYPE_FINISHED:
                    mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
                    break;

                case PLAYER_EVENT_TYPE_SWITCH:
                    mAnalyticsPlugin.handleSwitchedTo((int)getCurrentBitrate());
                    break;

                case PLAYER_EVENT_TYPE_STARTED:
                    // A STARTED event during a seek or bitrate switch opens no session and sends
                    // no play; since STARTED fires once per load, that load then has no session.
                    if (!mIsSeeking && !mIsSwitchingBitrate) {
                        // Use media analytics callbacks instance
                        mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
                        
                        // Data from API
                        if (mAnalyticsDimensions != null) {
                            // API dimensions go first and config dimensions after; each config
                            // value is passed through evaluateVariable() with the context and the
                            // current feed before it is sent.
                            for (Iterator<Map.Entry<String, String>> it = mAnalyticsDimensions.entrySet().iterator(); it.hasNext();) {
                                Map.Entry<String, String> entry = it.next();
                                mAnalyticsPlugin.setData(entry.getKey().toString(), entry.getValue().toString());
                            }
                        }
        
                        // Dimensions from config file
                        Hashtable<String, String> dims = ConfigModel.getInstance().getMediaAnalyticsDimensions();
                        if (dims != null) {
                            for (Iterator<Map.Entry<String, String>> it = dims.entrySet().iterator(); it.hasNext();) {
                                Map.Entry<String, String> entry = it.next();
                                String key = entry.getKey();
                                String value = ConfigModel.getInstance().evaluateVariable(mContext, mAMPFeed, entry.getValue().toString());
                                mAnalyticsPlugin.setData(key, value);
                            }
                        }
        
                        // The delivery type is "L" for live streams and "O" otherwise.
                        mAnalyticsPlugin.setData("deliveryType", (isLive()) ? "L" : "O");
                        mAnalyticsPlugin.handlePlay();                        
                    }
                    break;
                    
                default:
                    break;
            }
        }
        
        // Show Spinner
        if (mProgressBar != null) {
            // The event type itself is the message code, so the UI handler switches on it; this
            // runs spinner changes on the handler's thread, not inside fireEvent().
            mUIEventsHandler.sendEmptyMessage(iEventType);
        }

        boolean bRes = true;
        // Every listener is told and their answers are ANDed. With no listeners the result is true.
        for (int i = 0; i < mListeners.size(); i++) {
            // The call sits left of && so that a false from one listener does not skip the
            // listeners after it.
            bRes = mListeners.get(i).onPlayerEvent(iEventType) && bRes;
        }
        return bRes;
    }

    /**
     * Created with the looper of the thread that constructs the view; events without a case here
     * leave the spinner as it is.
     */
    private Handler mUIEventsHandler = new Handler() {
        public void handleMessage(Message msg) {

            Log.i(TAG, "SPINNER handleMessage: " + msg.what);
            Log.i(TAG, "SPINNER isSeeking: " + isSeeking());

            switch (msg.what) {
                // This runs after fireEvent(PLAYER_EVENT_TYPE_LOAD_REQUESTED) has returned and playUrlInternal() has stored the
                // veto flag. So a vetoed load does not show the spinner, even though the message
                // was sent before the flag was set.
                case PLAYER_EVENT_TYPE_LOAD_REQUESTED:
                    if (mProgressBar != null) {
                        if (!mLoadWasInterruptedByPlugin)
                            mProgressBar.setVisibility(View.VISIBLE);
                    }
                    break;

                // Hides only a visible spinner while no seek is in flight, so resuming during a
                // seek keeps it shown.
                case PLAYER_EVENT_TYPE_RESUME_REQUESTED:
                    if (mProgressBar != null) {
                        if (mProgressBar.getVisibility() == View.VISIBLE) {
                            if (!isSeeking()) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;

                case PLAYER_EVENT_TYPE_ERROR:
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    break;

                case PLAYER_EVENT_TYPE_END_REBUFFERING:
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    break;

                case PLAYER_EVENT_TYPE_START_REBUFFERING:
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    break;

                case PLAYER_EVENT_TYPE_STARTED:
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    break;
            }

            Log.i(TAG, "SPINNER mProgressBar.getVisibility: " + mProgressBar.getVisibility());

            super.handleMessage(msg);
        };
    };

    /**
     * Uses the same voting as fireEvent() but has no spinner step; only the seek-succeeded event
     * reaches analytics.
     */
    private boolean fireExtendedEvent(int iEventType, int iArg1, int iArg2) {
        Log.d("Android SDK", "Fire extended event: " + iEventType);
        
        // The seek-succeeded event passes its first argument in seconds; the seek end is reported in milliseconds.
        if (iEventType == PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED && mAnalyticsPlugin != null) {
            mAnalyticsPlugin.handleSeekEnd(iArg1 * 1000.0F);
        }

        boolean bRes = true;
        for (int i = 0; i < mListeners.size(); i++) {
            bRes = mListeners.get(i).onPlayerExtendedEvent(iEventType, iArg1, iArg2) && bRes;
        }
        return bRes;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LogManager.log(TAG, "MediaPlayerEvent - OnBuffering: " + percent);
        // Stored as reported, 0 to 100, for getBufferingPercentage().
        mCurrentBufferingProgress = percent;
    }

    /**
     * Each call builds a new plugin in place of the earlier one; defaults are added only for keys
     * not yet present, so values set earlier through setMediaAnalyticsData() are kept.
     */
    @Override
    public void setMediaAnalyticsConfigUrl(String configUrl) {
        mAnalyticsPlugin = new AnalyticsPlugin(mContext, configUrl);

        if (mAnalyticsDimensions == null) {
            mAnalyticsDimensions = new Hashtable<String, String>();
        }

        if (!mAnalyticsDimensions.containsKey("device")) {
            mAnalyticsDimensions.put("device", "Android SDK");
        }

        if (!mAnalyticsDimensions.containsKey("format")) {
            mAnalyticsDimensions.put("format", "L");
        }

        if (!mAnalyticsDimensions.containsKey("os")) {
            mAnalyticsDimensions.put("os", "Android");
        }

        if (!mAnalyticsDimensions.containsKey("playerId")) {
            mAnalyticsDimensions.put("playerId", "Akamai Android SDK 5.26.0 player");
        }
    }

    /**
     * A null key or value is ignored; otherwise put() stores the value, replacing any earlier
     * value for that key, to be sent when the next session opens.
     */
    @Override
    public void setMediaAnalyticsData(String key, String value) {
        if (mAnalyticsDimensions == null) {
            mAnalyticsDimensions = new Hashtable<String, String>();
        }

        if (key != null && value != null) {
            if (mAnalyticsDimensions.contains(key)) {
                mAnalyticsDimensions.remove(key);
            }
            mAnalyticsDimensions.put(key, value);
        }
    }

    /**
     * Passed to a static AnalyticsPlugin setter, so it does not depend on this view's plugin
     * existing.
     */
    @Override
    public void setMediaAnalyticsViewerDiagnosticsId(String viewerId) {
        AnalyticsPlugin.setViewerDiagnosticsId(viewerId);        
    }

    @Override
    public void setMediaAnalyticsViewerId(String viewerId) {
        AnalyticsPlugin.setViewerId(viewerId);        
    }

    /**
     * The analytics plugin queries these for live values; each call reads the view's state at that
     * moment, not at session start.
     */
    private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks() {
        @Override
        public String viewSize() {
            return mThis.getWidth() + "x" + mThis.getHeight();
        }

        @Override
        public String videoSize() {
            return mThis.getVideoWidth() + "x" + mThis.getVideoHeight();
        }

        @Override
        public String streamURL() {
            return mStreamUrl;
        }

        // The duration is kept in whole seconds, so the reported length is a multiple of 1000,
        // e.g. 125 s gives 125000.
        @Override
        public float streamLength() {
            return mThis.getDuration() * 1000.0F;
        }

        @Override
        public float streamHeadPosition() {
            // Position in whole seconds times 1000, e.g. 12999 ms becomes 12000, or -1000 without
            // a player.
            return mThis.getTimePosition() * 1000.0F;
        }

        @Override
        public String serverIP() {
            // The port part is the protocol's default when the URL names no port.
            return mThis.getServerIp() + ":" + mThis.getServerPort();
        }

        // Reports the current bitrate as the playback rate; 0 when no bitrate list exists.
        @Override
        public float playBackRate() {
            return mThis.getCurrentBitrate();
        }

        @Override
        public boolean isLive() {
            return mIsLiveStream;
        }

        @Override
        public float getFps() {
            return 25;
        }

        @Override
        public int droppedFrames() {
            return 0;
        }

        @Override
        public long bytesLoaded() {
            return mThis.getBytesLoaded();
        }

        @Override
        public boolean isPlaying() {
            return mThis.isPlaying();
        }        
    };

    @Override
    public void setDefaultAudioConfig(int sample_rate, int channels) {
    }

    @Override
    public String getStreamUrl() {
        return mStreamUrl;
    }

    /**
     * Adds without checking for duplicates; listeners stay registered across loads.
     */
    @Override
    public void setEventsListener(IPlayerEventsListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeEventsListener(IPlayerEventsListener listener) {
        mListeners.remove(listener);
    }

    public void mute() { setMuted(true); }

    public void unmute() { setMuted(false); }

    public boolean isMuted() { return mMuted; }

    // The volume is kept for the MediaPlayer that the next load creates.
    private void setMuted(boolean muted) {
        mMuted = muted;
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
    }

    @Override
    public void setSegmentInfoListener(ISegmentInfoListener listener) {
        // Not used for native implementation
    }

    @Override
    public AMPFeed getFeed() {
        return mAMPFeed;
    }
    
    @Override
    public int getLastErrorCode() {
        return getErrorCode(getLastHttpErrorCode());
    }
    
    /**
     * 403 maps to a security issue, any other code from 400 to 599 to a missing resource, and
     * everything else, including 0 after a reset, to network unavailable.
     */
    private int getErrorCode(int httpErrorCode) {
        int errorCode = ERROR_NETWORK_UNAVAILABLE;
        if (httpErrorCode == 403) {
            errorCode = ERROR_NETWORK_SECURITY_ISSUE;
        }
        else if (httpErrorCode>=400 && httpErrorCode<=599) {
            errorCode = ERROR_NETWORK_RESOURCE_DONT_EXIST;
        }
        return errorCode;
    }

    @Override
    public Boolean isBitrateSupported(int iBitrateIndex) {
        return null;
    }

    /**
     * Progress loop: each tick reposts itself 500 ms later while a player exists; once stop() sets
     * the player to null, the next tick returns without reposting and the loop ends.
     */
    private Handler mPlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PROGRESS:
                if (mMediaPlayer == null) {
                    return;
                }

                if (isPlaying()) {
                    // The position update fires at most once per change of the whole-second position.
                    if (mLastReportedPosition != getTimePosition()) {
                        mLastReportedPosition = getTimePosition();
                        fireEvent(PLAYER_EVENT_TYPE_POSITION_UPDATE);
                        LogManager.log(TAG, "Duration: " + mMediaPlayer.getDuration());
                    }
                
                    // A seek or rebuffer ends when the position moves: the first tick samples it,
                    // and a later tick with a different second ends it, e.g. sampled 30 and then
                    // 31.
                    if (mIsSeeking || mRebuffering) {
                        if (mLastSeekingPos == -1) {
                            mLastSeekingPos = getTimePosition();
                        }
                        else {
                            if (mLastSeekingPos != getTimePosition()) {
                                if (mLastRebufferEvent != null) {
                                    Date mStopEvent = new Date();
                                    // Adds whole seconds since the last seek or rebuffer stamp; a
                                    // missing stamp, as for initial buffering, adds nothing.
                                    mRebufferingTime += (mStopEvent.getTime() - mLastRebufferEvent.getTime()) / 1000;
                                }
                                mRebuffering = false;
                                // The first end of buffering in a load becomes the playback-start
                                // event (STARTED) instead of buffer-end (END_REBUFFERING).
                                if (mPlaybackStartedEventSend) {
                                    fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
                                }
                                else {
                                    setPlaybackAsStarted();
                                }
                                mIsSeeking = false;                    
                                mLastSeekingPos = -1;
                            }
                        }
                        LogManager.log(TAG, "Out of rebuffering. Is this ok?");
                    }
                }
                
                // Reposted whether or not the player is playing, so a paused stream keeps the loop
                // running.
                msg = obtainMessage(MSG_PROGRESS);
                sendMessageDelayed(msg, 500);
                break;
            }
        }
    };
    
    /**
     * Sets up the reset player and calls prepareAsync(); onPrepared() starts playback later. Bad
     * arguments and IO failures raise ERROR, while an IllegalStateException is only printed.
     */
    private Runnable mPlayTask = new Runnable() {        
        @Override
        public void run() {
            // Set on detach, so a task posted with a delay before the view left its window does
            // nothing; the next load clears it.
            if (mQuit)
                return;
            
            try {
                mMediaPlayer.setDataSource(mStreamUrl);
                
                // Audio-only loads give the player no display, so nothing is drawn on this view.
                if (!mAudioOnlyStream)
                    mMediaPlayer.setDisplay(mVideoSurfaceHolder);
                else
                    mMediaPlayer.setDisplay(null);
                
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.prepareAsync();
                
                // Marks initial buffering, so the progress loop sends STARTED at the first
                // position change.
                mRebuffering = true;
                
                final Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS);
                // The first tick is sent at once; the handler reposts it from then on.
                mPlayHandler.sendMessage(msg);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                fireEvent(PLAYER_EVENT_TYPE_ERROR);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                fireEvent(PLAYER_EVENT_TYPE_ERROR);
            }
        }
    };

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        LogManager.log(TAG, "MediaPlayerEvent. Seeking completed");
        // END_REBUFFERING ends buffering in analytics and hides the spinner.
        mIsSeeking = false;
        fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
    }
    
    /**
     * Called from BUFFERING_END, RENDERING_START and the progress loop. The flag limits the STARTED event,
     * which opens the analytics session, to once per load, and playUrlInternal() resets it. The
     * duration is refreshed in whole seconds on every call.
     */
    void setPlaybackAsStarted() {
        mDuration = mMediaPlayer.getDuration() / 1000;
        if (!mPlaybackStartedEventSend) {
            fireEvent(PLAYER_EVENT_TYPE_STARTED);
            mPlaybackStartedEventSend = true;
        }
    }

    @Override
    public void clearRenderBuffer() {
    }

    /**
     * Fills the array form of View.getLocationOnScreen(); on any exception it returns {0, 0}.
     */
    @Override
    public int[] getLocationOnScreen() {
        try {
            int[] location = new int[2];
            super.getLocationOnScreen(location);
            return location;
        } catch (Exception ex) {
            Log.w(TAG, "getLocationOnScreen: " + ex.getMessage());
            return new int[2];
        }
    }

    @Override
    public void setInitialSeekingPosition(int iInNewPos) {
    }

    @Override
    public long getLastPTS() {
        return 0;
    }

    @Override
    public void onSegmentProgress(String segmentUrl, int segmentOffset) {
    }

    @Override
    public void setForceFormatChange(boolean value) {
    }

    @Override
    public String getCurrentSegmentUrl() {
        return null;
    }

    @Override
    public void setHardwareSeekingProtection(boolean value) {        
    }

    @Override
    public void setAkamaiAlgorithmValue(int bitrate) {        
    }

    @Override
    public void setForceOMXdecoding(boolean val) {
    }

    /**
     * Posted to the main looper, so the color is applied later, not when this returns, and the
     * call may come from any thread.
     */
    @Override
    public void setBackgroundColor(final int color) {   
       Runnable myRunnable = new Runnable() {
         public void run() {
             VideoPlayerViewNativeBasic.super.setBackgroundColor(color); 
         }
       };
       mainHandler.post(myRunnable);
    }

}
