package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.akamai.android.analytics.ErrorCodes;
import com.akamai.utils.LicenseManager;
import com.akamai.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Date;

/**
 * This class is implementing the SDK android view support for software decoding, wrapping the
 * android view implementation as GLSurfaceView.
 */
public class VideoPlayerViewSoftware extends GLSurfaceView implements VideoPlayerView, AMPFeedLoader.AMPFeedLoaderListener {
    //Constructor vars
    private Context                        mContext           = null;
    private PlayerRenderer                 mPlayerRenderer;


    private Boolean  mDebuggingActive = false;
    private String   mDebugUrl;
    private LicenseManager mLicenseManager;
    private String   mLicense = "";
    private boolean  mIsLicenseValid = false;
    private String   mStreamUrl = "";
    private boolean  mLoadWasInterruptedByPlugin = false;
    private boolean  mAutomaticResume = false;
    private boolean  mNeedToRestorePlayingVideo = false;
    private int mLastPlayingPosition = -1;
    private AMPFeed mAMPFeed = null;
    private boolean mResumingAfterActivityResume = false;
    private Object  mLock = new Object();

    Handler mainHandler;

    public VideoPlayerViewSoftware(Context context) {
        super(context);
        initialize(context);
    }

    public VideoPlayerViewSoftware(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {

        mContext = context;

        // This handler posts UI work onto the main thread.
        mainHandler = new Handler(mContext.getMainLooper());

        // The surface uses 16-bit RGB 565 with no alpha, depth or stencil bits.
        setEGLConfigChooser(5, 6, 5, 0, 0, 0);
        setDebugFlags(0);

        mPlayerRenderer = new PlayerRenderer(mContext);
        // GLSurfaceView requires the EGL config chooser to be set before setRenderer, and
        // setRenderer may be called only once per view, so this order must stay.
        setRenderer(mPlayerRenderer);
        mLicenseManager = new LicenseManager(context);
    }

    /**
     * Start video playback for the given URL.
     *
     * @param sInUrl URL of the stream to be played.
     *
     * @return void
     */
    @Override
    public void playUrl(String sInUrl) {
        // The feed keeps the URL actually played, including URLs passed directly by the caller.
        if (mAMPFeed != null) mAMPFeed.setStreamUrl(sInUrl);
        playUrlInternal(sInUrl, false, 0);
    }

    @Override
    public void playUrl(String sInUrl, int position) {
        if (mAMPFeed != null) mAMPFeed.setStreamUrl(sInUrl);
        playUrlInternal(sInUrl, false, position);
    }

    @Override
    public void playAudioUrl(String sInUrl) {
        if (mAMPFeed != null) mAMPFeed.setStreamUrl(sInUrl);
        playUrlInternal(sInUrl, true, 0);
    }

    @Override
    public void playAudioUrl(String sInUrl, int position) {
        if (mAMPFeed != null) mAMPFeed.setStreamUrl(sInUrl);
        playUrlInternal(sInUrl, true, position);
    }

    @Override
    public void playFeedFromUrl(String sInUrl) {
        // The feed loads asynchronously, and its result arrives through feedLoaded.
        AMPFeedLoader feedLoader = new AMPFeedLoader(this);
        feedLoader.execute(sInUrl);
    }

    @Override
    public void feedLoaded(AMPFeed feed) {
        // A null feed clears any previous feed in both the view and the renderer and fires the
        // error event without playing.
        if (feed == null) {
            mAMPFeed = feed;
            mPlayerRenderer.setAMPFeed(mAMPFeed);
            mPlayerRenderer.fireEvent(PLAYER_EVENT_TYPE_ERROR);
            return;
        }
        // A feed without a stream URL is ignored entirely; the previous feed stays in place.
        if (feed.getStreamUrl() != null) {
            mAMPFeed = feed;
            mPlayerRenderer.setAMPFeed(mAMPFeed);
            playUrl(feed.getStreamUrl());
        }
    }

    @Override
    public void playFeedFromJson(String sJsonData) {
        AMPFeed jsonFeed = new AMPFeed();
        jsonFeed.loadFeedFromString(sJsonData);
        // Unlike feedLoaded, a JSON feed is stored even when it has no stream URL; only the
        // playback is skipped then.
        mAMPFeed = jsonFeed;
        if (mPlayerRenderer !=null) mPlayerRenderer.setAMPFeed(mAMPFeed);
        if (jsonFeed.getStreamUrl() != null) {
            playUrl(jsonFeed.getStreamUrl());
        }
    }

    /**
     *  Stops the video playback of the current stream (if any).
     *
     *  @return void
     */
    @Override
    public void stop() {
        synchronized(mLock) {
            // While loading, the stop is queued in the renderer instead of cutting the load short.
            if ( mPlayerRenderer.isLoading() == true )
            {
                Log.d("Android SDK SW", "Media is loading: delaying stop");
                mPlayerRenderer.delayedStop();
            }

            else
            {
                mPlayerRenderer.stop();
            }
            if (mDebuggingActive)
            {
                postDebugData();
            }
        }
    }

    /**
     * Pauses the video playback of the current stream (if any).
     *
     * @return void
     */
    @Override
    public void pause() {
        mPlayerRenderer.pause();
    }

    /**
     * Resumes the video playback of the current stream if the stream is not playing (only if any
     * has already been running).
     *
     * @return void
     */
    @Override
    public void resume() {
        mPlayerRenderer.resume();
    }

    /**
     * Sets the playback position to the specified time and seek forward as many seconds as
     * specified. Playback can start again while a seek is in progress.
     *
     * @param iInNewPos Absolute position in seconds at which playback will continue.
     * @param iInRelPos Relative position in seconds to playback from newPos.
     *
     * @return void
     */
    @Override
    public void seek(int iInNewPos, int iInRelPos) {
        Log.d("playUrl", "seek:  "+iInNewPos);

        if (isLive()) {

            long iDuration = getDVRLength();

            // A live position further back than the DVR window is ignored without a log line.
            if (iInNewPos > iDuration) {
                return;
            } else {
                // Live seek: the position is passed negated, as an offset back from the live point
                iInNewPos = -iInNewPos;
                // Live seeks ignore the relative offset.
                iInRelPos = 0;
            }
        }
        else {
            int iDuration = getDuration();
            int position = getTimePosition();

            // VOD seeks are rejected when either the absolute target or the current position plus
            // the offset passes the end. For example, duration 600, position 590 and offset 20
            // give 610, which is rejected.
            if (iInNewPos > iDuration || position+iInRelPos > iDuration) {
                 Log.d("playUrl", "Seeking error (" + iInNewPos + ", " + iInRelPos + "): " + "Duration: " + iDuration + ", position: " + position);
                return;
            }
        }
        mPlayerRenderer.seekInternal(iInNewPos, iInRelPos);
    }

    @Override
    public void seekToLive() {
        Log.d("playUrl", "seek to live!!!");
        mPlayerRenderer.seekToLive();
    }

    /**
     * Switch to the next quality stream index (greater bitrate than the current used one) of
     * the current stream playback.
     *
     * @return void
     */
    @Override
    public void switchBitrateUp() throws Exception {
        mPlayerRenderer.switchBitrateUp();
        // The switch-requested event fires after every requested switch. If the switch throws, the exception
        // propagates and no event fires.
        mPlayerRenderer.fireEvent(PLAYER_EVENT_TYPE_SWITCH_REQUESTED);
    }

    /**
     * Switch to the previous quality stream index (less bitrate than the current used one) of the
     * current stream playback.
     *
     * @return void
     */
    @Override
    public void switchBitrateDown() throws Exception {
        mPlayerRenderer.switchBitrateDown();
        mPlayerRenderer.fireEvent(PLAYER_EVENT_TYPE_SWITCH_REQUESTED);
    }

    /**
     * Sets the maximum bitrate to use.
     * @param bitrate max bitrate to use.
     */
    @Override
    public void setMaxBitrate(int bitrate) {
        mPlayerRenderer.setMaxBitrate(bitrate);
    }

    @Override
    public void setBitrateToPlay(int bitrate) throws Exception {
        mPlayerRenderer.setBitrateToPlay(bitrate);
    }

    /**
     * Sets the first stream bitrate index to be played. The value is @link VideoPlayerView.AUTO_FORMAT in case
     * of selecting one automatically
     */
    @Override
    public void setStartingBitrateIndex(int iIndex) {
        // Not supported yet.
    }

    /**
     *  Gets the number of video stream bitrates available for the stream.
     *
     *  @return int
     */
    @Override
    public int getBitratesCount() {
        return mPlayerRenderer.getBitratesCount();
    }

    /**
     *  Gets the bitrate value for the given stream bitrate index.
     *
     *  @param index Index of the stream bitrate to check.
     *
     *  @return int
     */
    @Override
    public int getBitrateByIndex(int index) {
        return mPlayerRenderer.getBitrateByIndex(index);
    }

    /**
     *  Gets the stream bitrate index for the given bitrate value.
     *
     *  @param bitrate bitrate value to check.
     *
     *  @return int
     */
    @Override
    public int getIndexByBitrate(int bitrate) {
        return mPlayerRenderer.getIndexByBitrate(bitrate);
    }

    /**
     *  Method to check if a stream is being played.
     *
     *  @return True if getting a stream it is playing. False otherwise.
     */
    @Override
    public boolean isPlaying() {
        return mPlayerRenderer.isPlaying();
    }

    /**
     *  Method to check if a stream is paused.
     *
     *  @return True if getting a stream is paused.False otherwise.
     */
    @Override
    public boolean isPaused() {
        return mPlayerRenderer.isPaused();
    }

    /**
     *  Method to check if a stream threw an error.
     *
     *  @return True if a stream threw an error. False otherwise.
     */
    @Override
    public boolean isError() {
        return mPlayerRenderer.isError();
    }

    /**
     *  Method to check if a stream is finished.
     *
     *  @return True if a stream is finished. False otherwise.
     */
    @Override
    public boolean isFinished() {
        return mPlayerRenderer.isFinished();
    }

    /**
     *  Method used to know if the video playback is currently seeking.
     *
     *  @return True if a seek is in progress. False otherwise.
     */
    @Override
    public boolean isSeeking() {
        return mPlayerRenderer.isSeeking();
    }

    /**
     *  Method used to detect if the current stream has an unreal video stream (for instance, audio only).
     *
     *  @return True if there are no video streams. False otherwise.
     */
    @Override
    public boolean isAudioOnly(){
        return mPlayerRenderer.isAudioOnly();
    }

    /**
     *  Method used to know if the video playback is currently in full screen or if the video playback is not playing.
     *
     *  @return True if it is in full screen. False otherwise.
     */
    @Override
    public boolean isFullScreen() {
        return  mPlayerRenderer.isFullScreen();
    }

    /**
     *  Method to check if a stream is live.
     *
     *  @return True if the current stream is live. False otherwise.
     */
    @Override
    public boolean isLive() {
        return  mPlayerRenderer.isLive();
    }

    /**
     *  Method to check if the player is resuming a playback after activity resume.
     *
     *  @return True if it is resuming. False otherwise.
     */
    @Override
    public boolean isResumingAfterActivityResume() {
        return mResumingAfterActivityResume;
    }

    /**
     *  Gets the absolute current position in seconds of the current stream playing if any or 0 in other case.
     *
     *  @return int The absolute current position in seconds of the current stream playing if any or 0 in other case.
     */
    @Override
    public int getTimePosition() {
        double position = mPlayerRenderer.getTimePosition();
        // The cast drops fractional seconds: 12.9 becomes 12.
        return (int)position;
    }

    /**
     *  Gets the absolute current position in milliseconds the current stream playing if any or 0 in other case.
     *
     *  @return long The absolute current position in milliseconds of the current stream playing if any or 0 in other case.
     */
    @Override
    public long getTimePositionMS() {
        double position = mPlayerRenderer.getTimePosition();
        // Converted before truncating, so 12.3456 s becomes 12345 ms.
        position*=1000;
        return (long)position;
    }

    /**
     * Gets the current time position as a date object
     *
     * @return Date object corresponding to the current video frame. In case it is unknown, the method
     * will return null.
     */
    @Override
    public Date getTimePositionAsDate(){
        return mPlayerRenderer.getTimePositionAsDate();
    }

    /**
     *  If this is a live stream returns the current position inside the DVR window in seconds,
     *  rounded down to a multiple of 10.
     *
     *  @return int The position inside the DVR window in seconds. 0 if it is a VOD.
     */
    @Override
    public int getPositionInDVR() {

        if (!isLive()) return 0;

        Date currentPosition = getTimePositionAsDate();
        // A live stream whose frame date is unknown reports 0, the same value as VOD.
        if (currentPosition == null) return 0;

        Date currentTime = new Date();
        // Seconds the current frame lags the device clock, from the difference of two millisecond
        // timestamps. A frame dated 125 400 ms ago gives 125.
        long positionInDVR = (currentTime.getTime() -currentPosition.getTime()) / 1000;

        // Integer division truncates toward zero, so a non-negative result is rounded down to a
        // multiple of 10. For example, a DVR length of 3600 with the frame 125 s behind now gives
        // (3600 - 125) / 10 * 10 = 3470.
        return (int)((getDVRLength() - positionInDVR)/10)*10;
    }

    /**
     *  If this is a live stream returns  the size in seconds of the available DVR window. 0 if it is a VOD.
     *
     *  @return long The size in seconds of the available DVR window. 0 if it is a VOD.
     */
    @Override
    public long getDVRLength() {
        return  mPlayerRenderer.getDVRLength();
    }

    /**
     *  Sets a value to enable or disable the timestamps adjustment feature (for ELF output).
     *
     *  @return void
     */
    @Override
    public void setAdjustTimestamps(boolean adjust) {
        mPlayerRenderer.setAdjustTimestamps(adjust);
    }

    @Override
    public void setDisableDynamicAudioFeature(boolean disable){
    	mPlayerRenderer.setDisableDynamicAudioFeature(disable);
	}
	
	@Override
	public void setDropWrongTimestampPacketsMode(int mode) {
		mPlayerRenderer.setDropWrongTimestampPacketsMode(mode);
	}

    /**
     *  Unloads the video player removing it from the current stage. It is called when an
     *  activity that uses the player will be destroyed. All child resources are released,
     *  to appropriately clear memory and resources.
     *
     *  @return void
     */
    @Override
    public void onDestroy() {
        // Analytics gets the close notice before the renderer is destroyed.
        if (mPlayerRenderer.mAnalyticsPlugin != null){
            mPlayerRenderer.mAnalyticsPlugin.handleError(ErrorCodes.Application_Close.toString());
        }
        mPlayerRenderer.onDestroy();
    }

    /**
     * Gets a string description with some basic information about the current playing streams.
     */
    @Override
    public String getStreamsInfo() {
        return mPlayerRenderer.getStreamsInfo();
    }

    /**
     *  Gets displayed video total width to the screen in pixels.
     *
     *  @return int The video shown width size in pixels.
     */
    @Override
    public int getVideoWidth() {
        return mPlayerRenderer.getVideoWidth();
    }

    /**
     *  Gets displayed video total height to the screen in pixels.
     *
     *  @return int The video shown height size in pixels.
     */
    @Override
    public int getVideoHeight() {
        return  mPlayerRenderer.getVideoHeight();
    }

    /**
     *  Gets total length of the current stream playing in seconds if any or 0 in other case.
     *
     *  @return int Total length in seconds of the current stream playing if any or 0 in other case.
     */
    @Override
    public int getDuration() {
        return mPlayerRenderer.getDuration();
    }

    /**
     *  Gets current stream bitrate in bytes/second of the current stream if any is playing and 0 in other case.
     *
     *  @return long Current stream bitrate in bytes/second of the current stream if any is playing and 0 in other case.
     */
    @Override
    public long getCurrentBitrate() {
        return mPlayerRenderer.getCurrentBitrate();
    }

    /**
     *  Modifies the current video playback window size to enter or get out form full screen (if
     *  available in platform, it does not apply to web or mobile platform).
     *
     *  @param mode Enter in full screen or get out values: MODE_FULLSCREEN_ASPECT_RATIO or
     *              MODE_NON_FULLSCREEN_ASPECT_RATIO constants.
     *
     *  @return void
     */
    @Override
    public void setFullScreenMode(int mode){
        // Only mode 1 leaves full screen; every other value enters it.
        if(mode == FULLSCREEN_MODE_NONE) {
            setFullScreen(false);
        }
        else {
            setFullScreen(true);
        }
    }

    /**
     *  Set if the video playback will be running in full screen or not by using the previos set full screen method.
     *
     *  @param bInFullScreen If true video player is put in full screen.
     *                       If false video player is set in normal mode.
     *
     *  @return void
     */
    @Override
    public void setFullScreen(boolean bInFullScreen){
        // The renderer only offers a toggle, so it is flipped only when the requested state
        // differs from the current one.
        if (bInFullScreen == !isFullScreen())
        {
            mPlayerRenderer.toggleFullscreen();
        }
        else if (!bInFullScreen == isFullScreen())
        {
            mPlayerRenderer.toggleFullscreen();
        }
        // Analytics receives the state as read after any toggle.
        if (mPlayerRenderer.mAnalyticsPlugin != null) mPlayerRenderer.mAnalyticsPlugin.handleFullScreen(isFullScreen());
    }

    /**
     *  Gets the display window size mode to enter or get out of full screen.
     *
     *  @return Enter in full screen or get out values: MODE_FULLSCREEN_ASPECT_RATIO or
     *          MODE_NON_FULLSCREEN_ASPECT_RATIO constants.
     */
    @Override
    public int getFullScreenMode(){
        return 0;
    }

    /**
     *  Gets the available buffer percentage of the current stream playing if any or 0 in other case (Desktop only).
     *
     *  @return int
     */
    @Override
    public int getBufferingPercentage() {
        return (int)mPlayerRenderer.getBufferingPercentage();
    }


    /**
     *  Enables / disables paused rebuffering with the given mode type.
     *
     *  @param iInMode Paused Rebuffering mode. @see PAUSED_REBUFFERING_OFF.
     *
     *  @return void
     */
    @Override
    public void setRebufferingMode(int iInMode) {
        mPlayerRenderer.setRebufferingMode(iInMode);
    }


    /**
     *  If paused rebuffering is enabled, it set the buffer size needed to resume the playback.
     *  If not set, a default size will be used.
     *
     *  @param iInRebufferSize Size of the buffer measured in bytes / bitrate.
     *
     *  @return void
     */
    @Override
    public void setRebufferingSize(int iInRebufferSize) {
        mPlayerRenderer.setRebufferingSize(iInRebufferSize);
    }

    /**
     *  Sets an object, implementing IPlayerEventsListener interface, as the class handling the video
     *  player events.
     *
     *  @param oInPlayer IPlayerEventsListener object handling video player events.
     *
     *  @return void
     */
    @Override
    public void setEventsListener(IPlayerEventsListener oInPlayer) {
        mPlayerRenderer.setEventsListener(oInPlayer);
    }

    @Override
    public void removeEventsListener(IPlayerEventsListener oInPlayer) {
        mPlayerRenderer.removeEventsListener(oInPlayer);
    }

    public void mute() { mPlayerRenderer.setMuted(true); }

    public void unmute() { mPlayerRenderer.setMuted(false); }

    public boolean isMuted() { return mPlayerRenderer.isMuted(); }

    @Override
    public void setSegmentInfoListener(ISegmentInfoListener listener) {
        // TODO implement feature
    }

    /* ****************  DEBUGGING AND INTERNAL LOGGING **************** */



    /**
     *  Gets the number of detected video resolution switches up done.
     *
     *  @return int
     */
    @Override
    public int getBitratesSwitchesUp() {
        return mPlayerRenderer.getBitratesSwitchesUp();
    }

    @Override
    public long getBytesLoaded() {
        return 0;
    }

    /**
     *  Gets the number of detected video resolution switches down done.
     *
     *  @return int
     */
    @Override
    public int getBitratesSwitchesDown() {
        return  mPlayerRenderer.getBitratesSwitchesDown();
    }

    /**
     *  Gets the number of detected rebuffers.
     *
     *  @return int
     */
    @Override
    public int getRebuffers() {
        return mPlayerRenderer.getRebuffers();
    }

    /**
     *  Gets the total rebuffering time "in seconds".
     *
     *  @return double
     */
    @Override
    public double getRebufferingTime() {
        return mPlayerRenderer.getRebufferingTime();
    }

    /**
     *  Gets current average video frames per second.
     *
     *  @return long
     */
    @Override
    public long getFPS(){
        return mPlayerRenderer.getFPS();
    }

    /**
     *  Gets current last N seconds average video frames per second.
     *
     *  @return long
     */
    @Override
    public long getAvgFPS(){
        return mPlayerRenderer.getAvgFPS();
    }

    /**
     *  Gets current average video encoded frames per second (without taking into consideration
     *  framedropping, if it is active).
     *
     *  @return double
     */
    @Override
    public double getEncodedFPS(){
        return mPlayerRenderer.getEncodedFPS();
    }

    /**
     *  Gets current using protocol name: HLS, HDS, etc.
     *
     *  @return String
     */
    @Override
    public String getProtocol() {
        return mPlayerRenderer.getProtocol();
    }

    /**
     *  Gets current server IP.
     *
     *  @return String
     */
    @Override
    public String getServerIp() {
        return mPlayerRenderer.getServerIp();
    }

    /**
     *  Gets current server port.
     *
     *  @return int
     */
    @Override
    public int getServerPort() {
        return mPlayerRenderer.getServerPort();
    }

    /**
     *  Gets last Http request error code.
     *
     *  @return int
     */
    @Override
    public int getLastHttpErrorCode() {
        return mPlayerRenderer.getLastHttpErrorCode();
    }

    /**
     *  Gets last measured bandwidth in Bt/s.
     *
     *  @return int
     */
    @Override
    public int getLastMeasuredBandwidth() {
        return mPlayerRenderer.getLastMeasuredBandwidth();
    }

    /**
     *  Sets if the frame dropping is allowed when the playing is falling behind.
     *
     *  @return void
     */
    @Override
    public void setDropFrames(boolean value) {
        mPlayerRenderer.setDropFrames(value);
    }

    /**
     *  Selects between software decoding (deblocking) and hardware decoding according to the given value.
     *  Note: Hardware decoding is only supported by IOS and Android devices.
     *
     *  @param iInQuality int Can be HARDWARE_DECODING or SOFTWARE_DECODING
     *
     *  @return void
     */
    @Override
    public void setVideoQuality(int iInQuality) {
        mPlayerRenderer.setVideoQuality(iInQuality);
    }

    /**
     *  Allows to choose if audio only stream will be automatically avoided or not.
     *
     *  @param bInValue True or False.
     *
     *  @return void
     */
    @Override
    public void setAvoidAudioOnlyStreams(boolean bInValue) {
        mPlayerRenderer.setAvoidAudioOnlyStreams(bInValue);
    }

    /**
     * Set if the player should use or not buffering time to start the playing of the HLS stream
     * @param value true if player has to use buffering time
     */
    @Override
    public void setUseBufferingWhenStarting(boolean value){
        mPlayerRenderer.setUseBufferingWhenStarting(value);
    }

    /**
     * Set the HLS starting method : to first segment or to number of segments keeping to DVR length
     * @param mode USE_FIRST_SEGMENT_FOR_START or USE_N_LAST_SEGMENTS_FOR_START
     */

    @Override
    public void setHLSStartingAlgorithm(int mode) {
        mPlayerRenderer.setHLSStartingAlgorithm(mode);
    }

    /**
     * Set mode of net session: regular or debugging
     * @param mode can be regular or debugging
     */
    @Override
    public void setNetSessionMode(int mode) {
        mPlayerRenderer.setNetSessionMode(mode);
    }

    /**
     * Set value to enable or disable player log.
     * @param value true or false
     */
    @Override
    public void setLogEnabled(boolean value) {
        mPlayerRenderer.setLogEnabled(value);
    }

    /**
     * Sets whether the player uses multiple threads.
     * @param useMultiThread True to enable, false otherwise.
     */
    @Override
    public void setUseMultiThread(boolean useMultiThread) {
        mPlayerRenderer.setUseMultiThread(useMultiThread);
    }

    /**
     *  Sets automatic or manual bitrate switching.
     *
     *  @param bInValue
     *
     *  @return void
     */
    @Override
    public void setManualSwitching(boolean bInValue) {
        mPlayerRenderer.setManualSwithing(bInValue);
    }

    @Override
    public void setAvoidIncompatibleVideoProfiles(boolean bInValue) {
        //TODO Not implementd
    }

    @Override
    public void setAvoidIncompatibleVideoResolutions(boolean bInValue) {
        //TODO Not implementd
    }

    /*******************************************/
    /*******************************************/

    @Override
    public String about() {
        return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
    }

    @Override
    public void setDebugUrl(String value) {
        mDebugUrl = value;
    }

    @Override
    public void setDebugingActive(Boolean value) {
        mDebuggingActive = value;
    }

    @Override
    public void setLicense (String license){
        // A null license leaves the previous license and its validity unchanged.
        if( license != null ) {
            mLicense = license;
            mIsLicenseValid = mLicenseManager.checkLicense(license);
        }
    }

    @Override
    public String getLicensePackageName() {
        return mLicenseManager.getLicensePackageName();
    }

    @Override
    public Date getLicenseExpirationDate() {
        return mLicenseManager.getLicenseExpirationDate();
    }

     @Override
     public boolean isLicenseExpired() {
        // "Expired" means the last license check failed, whatever the reason.
        return !mIsLicenseValid;
    }

    @Override
    public String getVersionDescription(){
        return "Java Lib Version: 5.26.0 - Native Library Version: " + mPlayerRenderer.getNativeComponentVersion();
    }

    @Override
    public void setDefaultAudioConfig(int sample_rate, int channels) {
        mPlayerRenderer.setDefaultAudioConfig(sample_rate, channels);
    }

    /**
     * Sets a URL path where the Json file is located containing the configuration data (as groupmap,
     * average bitrate, height and width...) in order to report the analytics.
     * @param configUrl url where the Json file is located.
     */
    @Override
    public void setMediaAnalyticsConfigUrl(String configUrl) {
        mPlayerRenderer.setMediaAnalyticsConfigUrl(configUrl);
    }

    /**
     * Sets a key/value optional parameter used for the collection of analytics reports.
     * @param key key associated to the value to be set
     * @param value value to be set
     */
    @Override
    public void setMediaAnalyticsData(String key, String value) {
        mPlayerRenderer.setMediaAnalyticsData(key, value);
    }

    /**
     * Sets the diagnostic viewer id to be used. To be used in debugging todebug a service.
     * @param viewerId analytic viewer id
     */
    @Override
    public void setMediaAnalyticsViewerDiagnosticsId(String viewerId) {
        mPlayerRenderer.setMediaAnalyticsViewerDiagnosticsId(viewerId);
    }

    /**
     * Sets the custom viewer id used to identify the stored analytics data.
     * @param viewerId analytic viewer id
     */
    @Override
    public void setMediaAnalyticsViewerId(String viewerId) {
        mPlayerRenderer.setMediaAnalyticsViewerId(viewerId);
    }

    @Override
    public void setForceFormatChange(boolean value) {
        // TODO implement feature
    }


    @Override
    public String getCurrentSegmentUrl() {
        // TODO implement this feature
        return null;
    }

    @Override
    public void setHardwareSeekingProtection(boolean value) {
        // TODO implement this feature
    }

    @Override
    public void setAkamaiAlgorithmValue(int bitrate) {
        // Negative values are ignored.
        if (bitrate >= 0 ) mPlayerRenderer.setAkamaiAlgorithmValue(bitrate);
    }

    @Override
    public void setForceOMXdecoding(boolean value) {
        // TODO implement this feature
    }

    @Override
    public void setBackgroundColor (final int color) {

       // The colour change is posted to the main looper, so this method may be called from any
       // thread while the view itself is only touched on the UI thread.
       Runnable myRunnable = new Runnable() {
            public void run() {
                // The qualified super call reaches the GLSurfaceView implementation. A plain
                // setBackgroundColor here would re-enter this override and post itself again
                // without end.
                VideoPlayerViewSoftware.super.setBackgroundColor(color);
            }
        };
        mainHandler.post(myRunnable);
    }

    public  Bitmap captureFrame(int iInCaptureWidth, int iInCaptureHeight){

        Bitmap capturedBmp = null;
        Bitmap resizedBmp = null;

        int width = mPlayerRenderer.getVideoWidth();
        int height = mPlayerRenderer.getVideoHeight();

        // With no decoded video size yet (0 or negative), nothing is captured and null is
        // returned.
        if ((width > 0) && (height > 0)) {

            capturedBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            // RGB_565 takes 2 bytes per pixel, so the buffer holds exactly one frame. For example,
            // 1280x720 needs 1 843 200 bytes.
            ShortBuffer buffer = ByteBuffer.allocateDirect(width * height * 2).asShortBuffer();

            if (capturedBmp != null && buffer != null) {
                mPlayerRenderer.captureFrame(buffer, width, height);
                capturedBmp.copyPixelsFromBuffer(buffer);
                // Width and height are scaled independently, so the requested size wins over the
                // aspect ratio.
                resizedBmp = getResizedBitmap(capturedBmp, iInCaptureWidth, iInCaptureHeight);
            }
        }

        return resizedBmp;
    }

    @Override
    public boolean isPlaybackProcessInterrupted() {
        return mLoadWasInterruptedByPlugin;
    }

    private void playUrlInternal(String sInUrl, boolean audioOnly, int position){

        // mLock serialises play and stop, so the isLoading check and the choice between the
        // delayed and the immediate action cannot interleave with each other.
        synchronized(mLock) {

            Log.d("AkamaiPlayer", "Android SDK 5.26.0. Url: " + sInUrl);
            Log.d("AkamaiPlayer", "Using Software Decoding Module");

            // While the renderer is still loading, the request is queued as a delayed playback and
            // nothing else here runs. The log is not reset, the license is not checked, and
            // mStreamUrl and the saved position stay as they were.
            if (mPlayerRenderer.isLoading() == true)
            {
                Log.d("Android SDK SW", "Media is loading: delaying playback");
                mPlayerRenderer.delayedPlayback(sInUrl, audioOnly, position);
                return;
            }

            if (mDebuggingActive)
            {
                // Reset Android log file
                resetLog();
            }

            // The license is checked again on every start, not only when setLicense was called.
            mIsLicenseValid = mLicenseManager.checkLicense(mLicense);

            if (!mIsLicenseValid) {
                Log.d("AkamaiPlayer", "There was an error while checking the license");
                // On a failed check, the error event is fired, the same event feedLoaded fires for a
                // null feed, and playback is not started.
                mPlayerRenderer.fireEvent(PLAYER_EVENT_TYPE_ERROR);
                return;
            }

            mStreamUrl = sInUrl;
            // The saved position is dropped so that a later onResume cannot replay an older
            // position over this new stream.
            mLastPlayingPosition = -1;
            mPlayerRenderer.playUrl(sInUrl, audioOnly, position);
            // Cleared only after the renderer got the URL. On the delayed and license-failure
            // paths, the flag keeps the value onResume may have set.
            mResumingAfterActivityResume = false;
        }
    }

    private Bitmap getResizedBitmap(Bitmap bm, int desiredWidth, int desiredHeight) {

        int width = bm.getWidth();
        int height = bm.getHeight();

        // Float division keeps fractional factors. For example, 640/1280 gives 0.5 where integer
        // division would give 0.
        float scaleFactorW = (float)desiredWidth/(float)width;
        float scaleFactorH = (float)desiredHeight/(float)height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactorW, scaleFactorH);

        // The matrix applies to the whole source rectangle, so the result is about desiredWidth x
        // desiredHeight pixels.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /* ====================================== DEBUG ====================================== */

    private void resetLog(){
        try {
            // Clearing logcat at playback start limits a later report to lines from this playback
            // onward. Failures to run logcat are ignored.
            Runtime.getRuntime().exec( new String[]{"logcat", "-c"}  ) ;
        } catch (IOException e) {}
    }

    private void postDebugData(){
        // The report is sent on its own thread because Android rejects network I/O on the main
        // thread. stop() therefore returns before the upload ends.
        Thread t = new Thread(){
            public void run() {
                String sDeviceId = Utils.getDeviceId(mContext);
                String sInfo =
                        String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d",
                        sDeviceId,
                        Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE, Build.CPU_ABI,
                                getWidth(), getHeight(),
                        getAvgFPS(), mPlayerRenderer.getUrl(),
                        getStreamsInfo(),
                        mPlayerRenderer.getLastErrorCode());

                Log.d( "Android Player Report", sInfo );

                // Sending as http post
                if ( mDebugUrl == null )
                {
                    // Don't post data
                    return;
                }

                HttpURLConnection connection = null;
                try
                {
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    String boundary =  "*****";

                    // Replace url placeholders
                    String sUrl = mDebugUrl;
                    // Placeholders in the debug URL are filled per report, so each upload can
                    // carry the device, the current time in milliseconds and the last error code.
                    sUrl = sUrl.replace("%DEVICE", sDeviceId);
                    sUrl = sUrl.replace("%TIME", Long.toString(System.currentTimeMillis()));
                    sUrl = sUrl.replace("%ERRORCODE", Integer.toString(mPlayerRenderer.getLastErrorCode()));

                    URL url = new URL(sUrl);

                    connection = (HttpURLConnection) url.openConnection();

                    // Allow Inputs & Outputs
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    // Enable POST method
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    // The body is one boundary line, a blank line, the report text, the captured
                    // log and a closing boundary that ends with "--".
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes(lineEnd);

                    outputStream.writeBytes(sInfo);
                    outputStream.writeBytes(lineEnd);

                    // Log of current execution
                    outputStream.writeBytes("\n\n\n********* LOG **********\n");
                    outputStream.writeBytes(getLogLines());

                    // Ending multipart boundary
                    outputStream.writeBytes( twoHyphens + boundary + twoHyphens + lineEnd);

                    // Flush buffer
                    outputStream.flush();

                    // Reading the response message is what sends the request and waits for the
                    // server reply.
                    Log.d("Android Player Report", connection.getResponseMessage());
                    Log.d("Android Player Report", Integer.toString(connection.getResponseCode()));

                    // Close the stream
                    outputStream.close();
                }
                catch( MalformedURLException ex )
                {
                    ex.printStackTrace();
                }
                catch( IOException ex )
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // Closes the connection's socket, and with it the output stream, on every path.
                    if (connection != null)
                        connection.disconnect();
                }
            }
        };

        t.start();
    }

    private String getLogLines() {

        Process mLogcatProc = null;
        BufferedReader reader = null;
        StringBuilder log = new StringBuilder();

        try{

            // -d makes logcat dump the current buffer and exit, so the read loop below ends at end
            // of stream.
            mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});
            reader = new BufferedReader( new InputStreamReader(mLogcatProc.getInputStream()) );

            String line;
            String separator = System.getProperty("line.separator");

            while ( (line = reader.readLine()) != null ) {
                log.append(line);
                log.append(separator);
            }

        }
        catch( IOException ex ){
        }
        finally {

            if(reader != null){
                try{
                    reader.close();
                }
                catch(IOException e){}
            }
        }

        return log.toString();
    }

    @Override
    public void setAutoResume(boolean enable) {
        mAutomaticResume = enable;
    }

    @Override
    public void setProgressBarControl(View progressBar) {
        mPlayerRenderer.setProgressBarControl(progressBar);
    }

    @Override
    public View getProgressBarControl() {
        return mPlayerRenderer.getProgressBarControl();
    }

    /*
    * Auto-resume controller
    * */

    @Override
    public void onResume() {
        // The GLSurfaceView pause and resume calls must be forwarded so the rendering thread stops
        // and restarts with the activity.
        super.onResume();
       // A restore needs auto-resume, an earlier pause that stopped playback, and no plugin
       // interruption. The replay itself also needs a saved position other than -1.
       if (mAutomaticResume == true && mNeedToRestorePlayingVideo == true && !mLoadWasInterruptedByPlugin) {
            mResumingAfterActivityResume = true;
            if  (mLastPlayingPosition!=-1) playUrl(this.getStreamUrl(), mLastPlayingPosition);
        }
        // Analytics
        if (mPlayerRenderer.mAnalyticsPlugin != null) mPlayerRenderer.mAnalyticsPlugin.handleExitBackground();
    }

    @Override
    public void onPause (){
        // Analytics is told about the background after the playback state has been saved and
        // stopped.
        super.onPause();

        // The position is saved before stop(), because stopping ends the stream it is read from. A
        // finished stream, a plugin interruption or disabled auto-resume stores -1 instead.
        if (mAutomaticResume == true && mLoadWasInterruptedByPlugin == false && this.isFinished() == false) {
            mNeedToRestorePlayingVideo = true;
            mLastPlayingPosition = this.getTimePosition();
            // With debugging active, this stop also posts a debug report.
            stop();
        }
        else mLastPlayingPosition=-1;

        // Analytics
        if (mPlayerRenderer.mAnalyticsPlugin != null) mPlayerRenderer.mAnalyticsPlugin.handleEnterBackground();
    }

    @Override
    public String getStreamUrl() {
        return mStreamUrl;
    }

    @Override
    public AMPFeed getFeed(){
        return mAMPFeed;
    }

    @Override
    public int getLastErrorCode(){
        return mPlayerRenderer.getLastErrorCode();
    }

    @Override
    public Boolean isBitrateSupported(int iBitrateIndex) {
        return true;
    }
    @Override
    public void clearRenderBuffer() {

        mPlayerRenderer.clearRenderBuffer();
    }

    @Override
    public int[] getLocationOnScreen()
    {
        try {
            //get the image location
            int[] videoLocation = new int[2];
            // The array receives x then y. On an exception, {0, 0} is returned.
            super.getLocationOnScreen(videoLocation);

            return videoLocation;
        }
        catch (Exception ex)
        {
            Log.w("", "getLocationOnScreen: " + ex.getMessage());
            return new int[2];
        }
    }

    @Override
    public void setInitialSeekingPosition(int iInNewPos)
    {
        // Not implemented yet
    }

    @Override
    public long getLastPTS()
    {
        // Not implemented yet
        return 0;
    }

    @Override
    public void onSegmentProgress(String segmentUrl, int segmentOffset) {
        // not supported in software mode
    }
}
