package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.media.exceptions.BitrateNotSupportedException;
import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.media.hls.BandwidthManager;
import com.akamai.media.hls.VariantItem;
import com.akamai.model.ConfigModel;
import com.akamai.utils.LicenseManager;
import com.akamai.utils.LogManager;
import com.akamai.utils.SegmentTimer;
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
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * VideoPlayerViewHardware implementation used by the VideoPlayerView. This module uses the hardware decoder included in the devices
 * Also it introduces the communication between the main application (UI) and the service which handles the stream downloading, segmentation and decryption.
 */
//***************************************************************************************************************************
public class VideoPlayerViewHardware extends SurfaceView implements VideoPlayerView, SurfaceHolder.Callback, 
	MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, 
	MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, AMPFeedLoader.AMPFeedLoaderListener
//***************************************************************************************************************************
{
	private static final String TAG = "Android SDK HW - VideoPlayerView";
	
	private SurfaceHolder mVideoSurfaceHolder;
	
	private MediaPlayer mMediaPlayer;     // Media player to handle the audio and video reproduction
	private boolean mMuted = false;

	private int mWidth = 0;               // Current view width
	private int mHeight = 0;              // View height
	private int mVideoWidth = 0;          // Width of the video resolution
	private int mVideoHeight = 0;         // Height of the video resolution
	private int mMaxScreenWidth = 0;      // This is defined by the device, because is the screen resolution. 
		                                  // Is an important factor when supporting tablets, as the height or width could be used for fullscreen, instead the player dimensions
	private int mMaxScreenHeight = 0;     // Same as the width
	private int mScreenDensity = 0;       // Density of the screen
	
	private boolean mPendingPlay = false;           // Flag to start playing in case that was called when the view wasnt ready yet (waiting for the surface to change)
	private boolean mIsVideoSizeKnown = false;      // Flag to set if the video size is known
	private boolean mIsLiveStream = false;          // Flag to indicate if it is live/on-demand
	
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_LICENSE_TRIAL_EXPIRATION = 2;
	
	private static final String RTSP_PATH = "rtsp://localhost:7655/hls_stream.mp4";  // Due to the service running in a local context we give it a "fake" rtsp path to play video from

	private int mFullscreenMode = FULLSCREEN_MODE_KEEP_ASPECT_RATIO;             // 1: Clip, 2: Keep aspect ratio, 3: Stretch
	
	private String mStreamUrl = "";              // Last stream url handled
	private String mServerIp = "";               // IP address of the server hosting the stream
	private int mServerPort = 80;                // Port of the server hosting the stream
	private int mStartPosition = -1;             // Position to start in the played stream (position in seconds or Date object timestamp)
	
	private Messenger mService  = null;          // Reference to the service
	private boolean mBound      = false;         // Flag used to indicate if the service is started/bounded
	/**
	 * Reply channel handed to the service in every message. Its handler runs on the constructor
	 * thread's looper.
	 */
	final Messenger mMessenger  = new Messenger(new IncomingHandler()); 
	
	private VariantItem[] mAvailableBandwidths;  // Array of the different bitrates available
	private int mFirstBitrateInPlaylist = -1;    // Index in the sorted array of the first bitrate listed in the playlist. It is reseted when the playlist is loaded
	private int mCurrentBitrate = 0;             // Current bitrate played
	
	private int mCurrentBufferingProgress = 0;   // If playing from network, indicates the current buffering progress
	
	private boolean mQuit = false;               // Flag to indicate if the application was closed (it helps to stop the Play runnable)
	
	private int mDuration = 0;                   // Stream duration (for on demand streams)
	private int mDVRLength = 0;                  // Stream duration (for live streams)
	
	private boolean mRebuffering = false;        // Flag to indicate if a rebuffering event started
	private int mLastProcessedBuffers = 0;       // Used to understand if there is rebuffering, it is used to compare with the buffers already processed
	private int mRebuffersCount;                     // Number of rebuffering events
	private Date mLastRebufferEvent;             // Date of the last rebuffering event
	private double mRebufferingTime = 0;         // Gets the time the video was buffering
	
	private int mMaxBitrate = 8000000;           // The max bitrate that will be played
	private int mStartingBitrateIndex = -1;      // The bitrate index that will be used as an starting point (is the index in mAvailableBandwidths)
	
	private boolean mErrors = false;             // Flag used to indicate if an error ocurred
	private int mLastHttpErrorCode = 0;          // The last http error code reported    
	private int mLastErrorCode = 0;              // The last error code reported
	
	private long mPositionBeforeSeek = -1;       // Position in the stream before seeking was performed
	private int mStartPositionOffset = 0;        // Offset from the beginning of the stream (because during a live stream dont know the real beginning, 
	                                             // in this case the timestamp of the first stream downloaded will be 0, but the bitrate passed is a timestamp, so we need to control the offset)
	
	private Context mContext = null;             // Current application context
	
	private ArrayList<IPlayerEventsListener> mListeners = new ArrayList<IPlayerEventsListener>();                // Array containing the VideoPlayer listeners  
	private ArrayList<ISegmentInfoListener> mSegmentInfoListeners = new ArrayList<ISegmentInfoListener>();      // Array containing the Fragment info listeners
	
	private int mSeekOffset = 0;                  // After seeking starts, due to the buffering algorithm, we start playing from the beginning of the new bitrate
	                                              // the seek offset indicates have much downloaded, so we can set correctly the current playing position
	private boolean mIsSeeking = false;           // Flag to indicate if seeking was performed
	private boolean mIsPausedOnSeeking = false;   // Flag to indicate is it was paused and seeking was performed
	private boolean mIsSwitchingBitrate = false;  // Flag to indicate if a bitrate switch was performed
		
	private int mPositionInDVR = 0;               // Property that indicates the elapsed time from the beginning of the downloaded stream, for live streams
	private Date mPositionAsDate = null;          // Property that converts the stream time position in a date object, for live streams
	
	private long mBytesDownloaded = 0;            // Property that indicates the bytes downloaded
	
	private boolean mClosingPreviousSession = false;  // Flag to indicate it is closing/cleaning a playing
	private boolean mPlaybackFinished = false;    // Flag to indicate is playback ended

	private BandwidthManager mBandwidthManager;
	private int mLastReportedBandwidth;
	private int mLastReportedPosition;
	private boolean mAudioOnlyStream = false;
	private boolean mLoadWasInterruptedByPlugin = false;
	
	private Hashtable<String, String> mAnalyticsDimensions = null;  // Analytics plugin dimensions
	private String mAnalyticsConfigUrl = null;                      // Analytics plugin config file url
	private boolean mAnalyticsForceResume = false;
	private String mCurrentSegmentUrl = "";
	
	private int mAkamaiStartingBitrate = 300000;  // Akamai defined algorithm to start playing at. The starting bitrate is the highest one below this bitrate (if possible)
	
	private Boolean mDebuggingActive = false;     // Flag to enable the debug reports
	private String mDebugUrl;

	private LicenseManager mLicenseManager;		  // Android SDK Software license
	private String mLicense = "";
	private boolean mIsLicenseValid = false;


	private int mInitialTime = -1;  // Keeps the first position value reported
	private int mInitialBitrateSelection = HLS_STARTING_ALGORITHM_APPLE;   // Algorithm to select the initial bitrate
	
	private AnalyticsPlugin mAnalyticsPlugin = null;  // Analytics plugin instance
	/**
	 * Lets the anonymous callback classes reach this view's methods.
	 */
	private VideoPlayerViewHardware mThis;
	
	private int mNetSessionMode = NETSESSION_MODE_DISABLED;
	private Boolean mBitrateProfileProtectionEnabled = false;
	private Boolean mBitrateResolutionProtectionEnabled = false;

	private boolean mAutomaticResume = false;
	private boolean mNeedToRestorePlayingVideo = false;
	private int mLastPlayingPosition = -1;
	
	private SegmentTimer mSegmentTimer;
	
	private View mProgressBar = null;    // Spinner view used during loading and seeking
	
	private AMPFeed mAMPFeed = null;     // AMPFeed handler
	
	private boolean mResumingAfterActivityResume = false;  // Used to know if play is resuming from automatic resume after activity resume

	Handler mainHandler;

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor of the view
	 * @param context
	 * @param attrs
	 */
	public VideoPlayerViewHardware(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}	

	/**
	 * Constructor of the view
	 * @param context
	 */
	public VideoPlayerViewHardware(Context context) 
	{
		super(context);
		initialize(context);
	}

	/**
	 * Constructor of the view
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public VideoPlayerViewHardware(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Initializes the View global variables
	 * It also binds to the Hls worker service
	 * @param context
	 */
	private void initialize(Context context)
	{
		mContext = context;

		// Used by setBackgroundColor to reach the main thread from any caller thread.
		mainHandler = new Handler(mContext.getMainLooper());

		mThis = this;
		
		mVideoSurfaceHolder = getHolder();                // Initializes the holder that renders the video in the view
		mVideoSurfaceHolder.addCallback(this);
		// MediaPlayer needs push buffers before Android 3.0. Later versions ignore this setting.
		mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	
		// Initializes the license manager that allows to check if the software is enabled to run
		mLicenseManager = new LicenseManager(mContext);
		
		mBandwidthManager = new BandwidthManager();
		
		// Reads the screen dimensions
		WindowManager wndManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wndManager != null)
		{
			Display display = wndManager.getDefaultDisplay();
			if (display != null)
			{
				// Read once at construction, in the orientation current at that moment.
				// isBitrateResolutionSupported orders the two sides, so a later rotation does not
				// change the check.
				mMaxScreenWidth = display.getWidth();
				mMaxScreenHeight = display.getHeight();
	
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				mScreenDensity = metrics.densityDpi;
			}

			LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
		}
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		// The player exists before the service binds. Playback starts only after the service
		// reports it is ready.
		initializeMediaPlayer();

		
		Intent intent = new Intent(context, AkamaiHLSService.class);     // Starts and binds the HLS service

		// Binding is asynchronous. mBound and mService are set in onServiceConnected, and
		// mPlayTask waits for them.
		if (!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
			LogManager.error(TAG, "Failed to bind a service");

		
		mSegmentTimer = new SegmentTimer(this);   // Timer for segments info (DownloadTime, FirstByteTime and LiveLatency)
				
		mSegmentTimer.start("");
	}
	
	/**
	 * Initialize all the globals used by the MediaPlayer to handle the video.
	 * This method is called each time a MediaPlayer is created 
	 */
	private void initializeMediaPlayer()
	{
		mMediaPlayer = new MediaPlayer();
		setMuted(mMuted);
		mMediaPlayer.setOnPreparedListener(this);    // Indicates the method that will be called when finishing loading and parsing the stream
		mMediaPlayer.setOnVideoSizeChangedListener(this); // Indicates the method that will be called when the video size is obtained
		mMediaPlayer.setOnErrorListener(this);        // Indicates the method called when error occurs in the playback stream
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setScreenOnWhilePlaying(true);    // Avoids clearing the screen when playing the video

		setKeepScreenOn(true);    // Keeps the screen on while playing 
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Starts playing the url received as parameter
	 * @param sInUrl Url to play the stream from
	 */
	@Override
	public void playUrl(String sInUrl)
	{
		if (mAMPFeed != null)
			mAMPFeed.setStreamUrl(sInUrl);
		
		playUrlInternal(sInUrl, false, -1);
	}

	/**
	 * Starts playing the url received as parameter, at the position requested 
	 * @param sInUrl Url to play the stream from
	 * @param offset      Offset in seconds from the beginning to start play. The offset is related to Sequence number for live streams
	 */
	@Override
	public void playUrl(String sInUrl, int offset)
	{
		if (mAMPFeed != null)
			mAMPFeed.setStreamUrl(sInUrl);

		playUrlInternal(sInUrl, false, offset);
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void playAudioUrl(String sInUrl)
	{
		if (mAMPFeed != null)
			mAMPFeed.setStreamUrl(sInUrl);
		
		playUrlInternal(sInUrl, true, -1);
	}	
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Starts playing the url received as parameter, at the position requested 
	 * @param sInUrl Url to play the stream from
	 * @param offset      Offset in seconds from the beginning to start play. The offset is related to Sequence number for live streams
	 */
	@Override
	public void playAudioUrl(String sInUrl, int offset)
	{
		if (mAMPFeed != null)
			mAMPFeed.setStreamUrl(sInUrl);
		
		playUrlInternal(sInUrl, true, offset);
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Starts playing the url received as parameter. The url loaded refers to a JSON AMPFeed metadata
	 * @param sInUrl Url to play the stream from
	 */
	@Override
	public void playFeedFromUrl(String sInUrl)
	{
		// Loads asynchronously. feedLoaded receives the result, or null on failure.
		AMPFeedLoader feedLoader = new AMPFeedLoader(this);  
		feedLoader.execute(sInUrl);
	}	
	
	
	/**
	 * AMPFeed metadata loading completed. We can start playing the stream
	 */
	@Override
	public void feedLoaded(AMPFeed feed)
	{
		if (feed == null)   // There was an error while loading the metadata feed
		{
			mAMPFeed = null;
			mLastErrorCode = ERROR_FORMAT_UNKNOWN;
			fireEvent(PLAYER_EVENT_TYPE_ERROR);
		}
		else
		{
			// A feed without a stream URL is ignored, and the previous feed is kept.
			if (feed.getStreamUrl() != null)
			{
				mAMPFeed = feed;
				playUrl(feed.getStreamUrl());
			}
		}
	}
	
	
	/**
	 * Starts playing the url received as parameter. The json parameter is the metadata of the AMPFeed stream
	 * @param sJsonData Data of an AMPFeed stream
	 */
	@Override
	public void playFeedFromJson(String sJsonData)
	{
		AMPFeed feed = new AMPFeed();
		feed.loadFeedFromString(sJsonData);
		
		// The feed is stored even if it carries no stream URL, in which case nothing starts.
		mAMPFeed = feed;

		if (feed.getStreamUrl() != null)
			playUrl(feed.getStreamUrl());
	}
	
	/**
	 * Start playing the url received as parameter
	 * here we make requests to the backend service to start playing
	 * @param sInUrl Url of the HLS stream. The stream can be VOD or Live, and also can be a playlist or a single bitrate
	 * @param audioOnly True if the stream has no video to render
	 * @param startPosition In VOD streams is the position in seconds to start playing from. In Live streams is the sequence number of the stream.
	 *                      -1 uses the default starting position
	 */
	private void playUrlInternal(String sInUrl, boolean audioOnly, int startPosition)
	{
		// stop() nulls the player, so the next play runs initialize() again. That also rebinds the
		// service and creates a new license manager, bandwidth manager and segment timer.
		if (mMediaPlayer == null)
			initialize(mContext); // Initialize libs

		Log.d(TAG, "Android SDK 5.26.0. Url: " + sInUrl);
        Log.d(TAG, "Using Hardware Decoding Module");

		if (mDebuggingActive)
        	resetLog();
        
        // Checks if the software is enabled to run
		mIsLicenseValid = mLicenseManager.checkLicense(mLicense);
		// An invalid license fires the error event and leaves the previous session state
		// untouched.
		if (!mIsLicenseValid)  // Base license was not found
		{
			LogManager.error("AkamaiPlayer", "There was an error while checking the license");
			fireEvent(PLAYER_EVENT_TYPE_ERROR);
			return;
		}

		// Resets every per-session counter and flag, so nothing from a previous stream leaks into
		// events or stats.
		mStreamUrl                = sInUrl;
		mStartPosition            = startPosition;
		
		mIsVideoSizeKnown         = false;            // It is needed to start normal reproduction from non reproducing mode        
		
		mCurrentBufferingProgress = 0;
		mRebuffering              = false;
		mRebuffersCount           = 0;
		mRebufferingTime          = 0;
		mErrors                   = false;
		mSeekOffset				  = 0;
		mIsSeeking                = false;
		mIsSwitchingBitrate       = false;
		mBytesDownloaded          = 0;              
		mPlaybackFinished         = false;
		mLastReportedBandwidth    = 0;
		mLastReportedPosition     = -1;
		mFirstBitrateInPlaylist   = -1;
		mLastHttpErrorCode        = 0;
		mLastErrorCode            = 0;
		mAudioOnlyStream          = audioOnly;
		// A false answer from any listener to the load request holds the load here. resume() later starts
		// it through requestPlaybackStart.
		mLoadWasInterruptedByPlugin = !fireEvent(PLAYER_EVENT_TYPE_LOAD_REQUESTED);         // Checks with the plugin (if any) if stream load request is allowed at this time
		
		if (!mLoadWasInterruptedByPlugin)
			requestPlaybackStart();

		// onResume sets this to true just before calling playUrl. It therefore reads true only
		// while listeners handle the events fired during that call.
		mResumingAfterActivityResume = false;
	}	

	/**
	 * Starts playing the stream requested for playUrl. 
	 * Code separated from playUrlInternal to allow being called when plugins were loaded
	 */
	private void requestPlaybackStart()
	{
		mBandwidthManager.reset();
		
		fireEvent(PLAYER_EVENT_TYPE_LOADING);

    	loadServerParameters();

		// Clears any previous data source, so the player can be configured again when the service
		// is ready.
		mMediaPlayer.reset();
	  
		synchronized (this) 
		{
			// A video stream needs a sized surface. If surfaceChanged has not reported one yet,
			// the start is left to it through mPendingPlay.
			if (!mAudioOnlyStream && ((mWidth == 0) || (mHeight == 0)))		// Only Audio requires video coordinates
				mPendingPlay = true;
			else
			{
				mPendingPlay = false;
				// mPlayTask itself waits for the service binding, so this delay only needs to
				// cover the surface.
				mPlayHandler.postDelayed(mPlayTask, 50);
			}
		}
	}	

	/**
	 * Load IP and port of the server where the current stream is hosted
	 */
	private void loadServerParameters()
	{
		new Thread()
		{
			public void run()
			{
				URL url;
				try
				{
					// Runs off the UI thread because InetAddress.getByName may block on a DNS
					// lookup. URL.getPort returns -1 when the URL names no port: the protocol's
					// default port is taken then.
					url = new URL(mStreamUrl);
					String host = url.getHost(); 
				
					InetAddress address = InetAddress.getByName(host);
					mServerIp = address.getHostAddress();
					mServerPort = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();

				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}.start();		
	}
	
	/**
	 * Stops playing and releases all resources
	 */
	@Override
	public void stop()
	{
		LogManager.log(TAG, "stop");
		
		mClosingPreviousSession = true; // Sets the flag before sending the message so it is set here

		// Ends MediaPlayer
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		mMediaPlayer = null;  // It will be recreated when calling the play 
		
		// Ends connection with the service
		if (mBound)
		{
			LogManager.log(TAG, "Sending MSG_UNREGISTER_CLIENT message");
			// The unregister message goes out before unbindService, while the connection is still
			// held.
			sendMessageToService(AkamaiHLSService.MSG_UNREGISTER_CLIENT, 0, 0);
			mContext.unbindService(mConnection);
			mBound = false;
		}

		if (mDebuggingActive)
			postDebugData();

		if (mAnalyticsPlugin != null)
		{
			mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
			// Makes the next playInternal close this analytics session and build a new plugin.
			mAnalyticsForceResume = true;
		}
		
		fireEvent(PLAYER_EVENT_TYPE_FINISHED);
	}
	
	/**
	 * Pauses the currently playing video
	 */
	@Override
	public void pause() 
	{
		LogManager.log(TAG, "Calling pause");
		
		// Ignored while seeking or switching, because the player is being rebuilt then.
		if ((mMediaPlayer != null) && (isPlaying() == true) && !mIsSeeking && !mIsSwitchingBitrate)
		{
			// For live streams the service is told to suspend segment downloading while paused.
			// resume() sends the matching message 13.
			if (isLive())
				sendMessageToService(AkamaiHLSService.MSG_PLAYER_PAUSED, 0, 0);
			
	    	mMediaPlayer.pause();
			
			if (mAnalyticsPlugin != null)
				mAnalyticsPlugin.handlePause();
			
	        fireEvent(PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
		}
		// Remembers a pause requested mid-seek, so the player is not started when the seek
		// completes.
		mIsPausedOnSeeking = mIsSeeking;
	} 	
	
	/**
	 * Returns if the plugin interrupted the load request. 
	 * This property allows to know if the application should call resume method after the plugin releases it
	 */
	@Override
	public boolean isPlaybackProcessInterrupted()
	{
		return mLoadWasInterruptedByPlugin;
	}
	
	
	/**
	 * Resumes playing the video if it was paused
	 */
	@Override
	public void resume()
	{
		if (mLoadWasInterruptedByPlugin)  // Playback request was paused while in plugin callback
		{
			LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");

			mLoadWasInterruptedByPlugin = false;
			
			requestPlaybackStart();

			return;    // Ignores resume request at this time, as the playback was not started
		}
		
		LogManager.log(TAG, "Calling resume");
		
		if ((mMediaPlayer != null) && (isPlaying() == false))
		{
			if (isLive())
				sendMessageToService(AkamaiHLSService.MSG_PLAYER_RESUMED, 0, 0);
			
	    	mMediaPlayer.start();
	    	fireEvent(PLAYER_EVENT_TYPE_RESUME_REQUESTED);
	    	if (mAnalyticsPlugin != null)
	    		mAnalyticsPlugin.handleResume(false);
		}
		// A resume always clears a pause that was recorded during a seek.
		mIsPausedOnSeeking = false;
	} 
	
	/**
	 * Performs a seeking in the current stream
	 * @param iInNewPos Position of the stream to be played. Depending if the stream is Live or Ondemand, the parameter will be treated in different ways
	 *                  For ondemand, the parameter is exactly the time offset in seconds
	 *                  For live, the DVR length is subtracted from it before it is sent to the service
	 * @param iInRelPos Not used
	 */
	@Override
	public void seek(int iInNewPos, int iInRelPos)
	{
		LogManager.log(TAG, "seek");
		
		if (mMediaPlayer == null)
		{
			LogManager.log(TAG, "seek: MediaPlayer is null");
			return;
		}
		
		if (isFinished() && (mMediaPlayer.getDuration() != 0))   // Is stream finished and is not a live stream
		{
			LogManager.log(TAG, "Video is finished, seek aborted");  // Disables seeking for on demand streams when the video finished
			 
			return;
		}
		
		if (mIsSwitchingBitrate)
		{
			LogManager.log(TAG, "Seek not allowed while switching bitrate");
			 
			return;
		}		
		
		// Records whether the user had paused, so startVideoPlayback leaves the rebuilt player
		// stopped after the seek.
		mIsPausedOnSeeking           = isPaused();
		mClosingPreviousSession      = true;          // Ignore errors while closing the previous session
		mPlaybackFinished            = false;
		mStartPositionOffset         = 0;
		
		if (mMediaPlayer != null)    // With this, the last frame is kept shown on screen
		{
			// Read by the position getters while mIsSeeking is set.
			mPositionBeforeSeek = mMediaPlayer.getCurrentPosition();
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		initializeMediaPlayer();
		
		fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING);    // Buffer empty while seeking
		
		// For live, the requested position counts from the start of the DVR window and is sent as
		// an offset from the live edge. For example, with a 120 s DVR, seeking to 90 sends -30. On
		// demand, seeking to the exact duration sends one second less, so 300 becomes 299.
		int position = iInNewPos;
		if (isLive())
			position -= getDVRLength();
		else if (position == getDuration())     // Seeking to the very end of on demand streams is moved one second back
			position--;
		
		if (sendMessageToService(AkamaiHLSService.MSG_PLAYER_SEEK, position, 0))
		{
			// mIsSeeking and the analytics seek start happen only if the request reached the
			// service.
			mIsSeeking = true;
			
			if (mAnalyticsPlugin != null)
				mAnalyticsPlugin.handleSeekStart(iInNewPos * 1000.0F);
		}
	} 
	
	// Makes a relative seeking to the last live immediate time (to reduce the latency from the last chunk)
	@Override
	public void seekToLive()
	{
		// Seeking to the DVR length sends an offset of 0, which is the live edge.
		if (isLive())
			seek((int)getDVRLength(), 0);
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Switches to the next higher bitrate
	 * @throws Exception If the selected bitrate is not supported
	 */
	@Override
	public void switchBitrateUp() throws Exception
	{
        if (mCurrentBitrate < mAvailableBandwidths.length-1)
        {
        	int newBitrate = mCurrentBitrate + 1;
        	// Only one duplicate is skipped. For example, with 300000, 600000 and 600000 at index
        	// 1, the next entry equals the current one and is the last, so no switch happens.
        	if (getBitrateByIndex(newBitrate) == getBitrateByIndex(mCurrentBitrate))
        	{
				// Skips a duplicated bitrate (if it is not the last one)
				if (newBitrate < (mAvailableBandwidths.length-1))
					setBitrateToPlay(newBitrate + 1);
        	}
        	else
				setBitrateToPlay(newBitrate);
        }
		else
			LogManager.log(TAG, "Higher bitrate reached");
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	
	/**
	 * Switches to the next lower bitrate
	 * @throws Exception If the selected bitrate is not supported
	 */
	@Override
	public void switchBitrateDown() throws Exception
	{
        if (mCurrentBitrate > 0)
        {
            int newBitrate = mCurrentBitrate - 1;
        	// Mirror of switchBitrateUp. A duplicate at index 0 blocks the step down entirely.
        	if (getBitrateByIndex(newBitrate) == getBitrateByIndex(mCurrentBitrate))
        	{
				// Skips a duplicated bitrate (if it is not the first one)
				if (newBitrate > 0)
					setBitrateToPlay(newBitrate - 1);
        	}
        	else
				setBitrateToPlay(newBitrate);
        }
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Sets the maximum bitrate that can be used
	 * @param iMaxBitrate Bitrate in bps
	 */
	@Override
	public void setMaxBitrate(int iMaxBitrate)
	{
		mMaxBitrate = iMaxBitrate;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	
	/**
	 * Sets a bitrate from an available list. Handles the seeking process
	 * @param bitrateIndex Index of the bitrate to be set
	 * @throws Exception If the selected bitrate is not supported
	 */
	@Override
	public void setBitrateToPlay(int bitrateIndex) throws Exception
	{
		LogManager.log(TAG, "setBitrateToPlay");
		
		// Out-of-range indexes are ignored without an exception.
		if ((bitrateIndex < 0) || (bitrateIndex >= mAvailableBandwidths.length))
		{
			return;
		}		
		
		if (mIsSeeking || mIsSwitchingBitrate)
		{
			LogManager.log(TAG, "Bitrate switching not allowed at this time");
			
			return;
		}		
		
		final VariantItem variant = mAvailableBandwidths[bitrateIndex];

		// The current bitrate and anything above mMaxBitrate are rejected without an exception.
		// Only the profile and resolution checks below throw, with reason 0 and 1 respectively.
		if ((getCurrentBitrate() == variant.getBitrate()) || (variant.getBitrate() > mMaxBitrate))
		{
			LogManager.log(TAG, "Bitrate switching not allowed. Current Bitrate: " + getCurrentBitrate() + ", bitrate: " + variant.getBitrate() + ", Max: " + mMaxBitrate);
			
			return;
		}
		
		// Video codec protection
		// Check that the Video codec of the video is supported by the decoder
		if (mBitrateProfileProtectionEnabled)
		{
			if (!isBitrateVideoCodecSupported(variant))
			{
				LogManager.log(TAG, "Video Profile not supported. Selected bitrate profile: " + variant.getVideoProfile());
				
				throw new BitrateNotSupportedException("Video Profile not supported. Selected bitrate profile: " + variant.getVideoProfile(), 0, bitrateIndex);
			}
		}
		// Density protection
		// Check that the resolution of the video is supported by the decoder
		if (mBitrateResolutionProtectionEnabled)
		{
			if (!isBitrateResolutionSupported(variant))
			{
				LogManager.log(TAG, "Bitrate selected has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() +
									" Screen: " + mMaxScreenWidth +"x" + mMaxScreenHeight + ". Density: " + mScreenDensity);

				throw new BitrateNotSupportedException("Bitrate selected has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() +
																			" Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity, 1, bitrateIndex);
			}
		}
		
		// Stops the player (although the image remains) until seeking finishes and playback starts at the new bitrate
		mClosingPreviousSession = true;          // Ignore errors while closing the previous session
		
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		initializeMediaPlayer();
		
		fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING);    // Buffer empty while switching

		// The index is updated before the service confirms. mIsSwitchingBitrate is raised only if
		// the message was delivered. It then blocks seeks and further switches until
		// startVideoPlayback clears it.
		mCurrentBitrate = bitrateIndex;
		
		LogManager.log(TAG, "setBitrateToPlay. Index: " + bitrateIndex + " Bitrate: " + variant.getBitrate());
		
        if (sendMessageToService(AkamaiHLSService.MSG_SWITCH_BITRATE, variant.getBitrate(), 0))
        	mIsSwitchingBitrate = true;

		LogManager.log(TAG, "SetBitrateToPlay finished");
		
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Sets the bitrate used to start playing the stream
	 * @param iIndex Index of the bitrate
	 */
	@Override
	public void setStartingBitrateIndex(int iIndex)
	{
		mStartingBitrateIndex = iIndex;
	}	
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves the amount of bitrates available to play
	 * @return Number of bitrates
	 */
	@Override
	public int getBitratesCount()
	{
		if (mAvailableBandwidths != null)
			return mAvailableBandwidths.length;
		else
			return 0;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns a bitrate specified by its index
	 * @param index Bitrate index
	 * @return int Bitrate value
	 */
	@Override
	public int getBitrateByIndex(int index)
	{
		if (mAvailableBandwidths != null)
			return mAvailableBandwidths[index].getBitrate();
		else
			return 0;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the index of a bitrate specified
	 * @param bitrate Bitrate value
	 * @return int Index of the bitrate specified
	 */
	@Override
	public int getIndexByBitrate(int bitrate)
	{
		int res = 0;
		
		if (mAvailableBandwidths != null)
		{
			for (int i=0; i < mAvailableBandwidths.length; i++)
			{
				// The loop runs to the end, so on the ascending array it returns the last index
				// whose bitrate does not exceed the value. For example, 700000 against 300000,
				// 600000 and 1200000 gives 1. Anything below the lowest bitrate gives 0.
				if (bitrate >= mAvailableBandwidths[i].getBitrate())
					res = i;
			}

			return res;
		}
		else
			return res;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns is the stream is playing
	 * @return True if playing and false otherwise
	 */
	@Override
	public boolean isPlaying()
	{
		if (mMediaPlayer != null)
			if (mMediaPlayer.isPlaying() &&  !isFinished())
				return true;
			else
				return false;
		else
			return false;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Returns if the video is paused
	 * @return True if paused and false otherwise
	 */
	@Override
	public boolean isPaused()
	{
		if (mRebuffering || mIsSeeking || mIsSwitchingBitrate || isFinished())     // While playback hasnt started, is not considered to be paused
			return false;

		return !isPlaying();
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Returns if an error has occurred
	 * @return True if error ocurred and false otherwise
	 */
	@Override
	public boolean isError()
	{
		return mErrors;
	}	

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Returns if the stream has finished playing
	 * @return True if finished and false otherwise
	 */
	@Override
	public boolean isFinished()
	{
		if (mMediaPlayer == null)
			return false;
		
		// Also true whenever the player's position equals its duration.
		return mPlaybackFinished ||(mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration());
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * If is seeking and has not finished, then means waiting for a buffer. Used to show loading wheels
	 * @return True if seeking and false otherwise
	 */
	@Override
	public boolean isSeeking()
	{
		return mIsSeeking;
	}	
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean isAudioOnly()
	{
		return false;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Verifies is the video playing is in full screen mode
	 * @return True if the video is playing in fullscreen and false otherwise
	 */
	@Override
	public boolean isFullScreen()
	{
		// Any mode other than 1, including values outside 1 to 3, counts as full screen.
		if (mFullscreenMode != FULLSCREEN_MODE_NONE)
			return true;
		else
			return false;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Verifies if the stream playing is live
	 * @return True if it is a live stream and false otherwise (on demand)
	 */
	@Override
	public boolean isLive()
	{
		return mIsLiveStream;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Verifies if playback is being restored by the automatic resume after the activity resumed
	 * @return True if resuming after the activity resume and false otherwise
	 */
	@Override
	public boolean isResumingAfterActivityResume()
	{
		return mResumingAfterActivityResume;
	}
	
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns time from playing in a movie/video in seconds, for ondemand streams. 
	 * For events streams, the total playing time since the event started 
	 * For live streams, it returns the elapsed play time 
	 * @return Elapsed time, in seconds, since play started
	 */
	@Override
	public int getTimePosition()
	{
		int playerCurrentPosition, timePosition = -1;

		if (mMediaPlayer != null)
		{
			if (mPlaybackFinished)
				timePosition = getDuration();
			else
			{
				// While seeking, the position captured before the old player was released is
				// reported instead of the rebuilt player's position.
				if (isSeeking())
					playerCurrentPosition = (int) mPositionBeforeSeek;
				else
					playerCurrentPosition = mMediaPlayer.getCurrentPosition();

				// startVideoPlayback resets mInitialTime to -1. The first reading after each start
				// or restart therefore becomes the base that is subtracted.
				if (mInitialTime < 0)   // First time the player is called
				{
					mInitialTime = playerCurrentPosition/1000;
					LogManager.log(TAG, "Initial Time: " + mInitialTime);
				}

				try { 
					// Example: the player is at 12500 ms (12 s), the seek offset is 30, the
					// initial time is 2 and the start offset is 0, giving 12 + 30 - 2 + 0 = 40 s.
					timePosition  = playerCurrentPosition/1000 + mSeekOffset - mInitialTime + mStartPositionOffset;
				} catch (Exception e) {
					LogManager.error(TAG, "Error trying to get current position");
					e.printStackTrace();
					
					timePosition  = mLastReportedPosition;
				}
			}
		}
		return timePosition;
	}
	
	/**
	 * Returns time from playing in a movie/video in milliseconds, for ondemand streams. 
	 * For events streams, the total playing time since the event started 
	 * For live streams, it returns the elapsed play time 
	 * @return Elapsed time, in ms, since play started
	 */
	@Override
	public long getTimePositionMS()
	{
		int playerCurrentPosition;
		long timePosition = -1;

		if (mMediaPlayer != null)
		{
			if (mPlaybackFinished)
				timePosition = getDuration()*1000;
			else
			{
				if (isSeeking())
					playerCurrentPosition = (int) mPositionBeforeSeek;
				else
					playerCurrentPosition = mMediaPlayer.getCurrentPosition();

				if (mInitialTime < 0)   // First time the player is called
				{
					mInitialTime = playerCurrentPosition/1000;
					LogManager.log(TAG, "Initial Time: " + mInitialTime);
				}
				
				try { 
					// Same sum kept in milliseconds. With the same example values this gives 12500
					// + (30 - 2 + 0) * 1000 = 40500 ms.
					timePosition  = playerCurrentPosition + (mSeekOffset - mInitialTime + mStartPositionOffset) * 1000;
				} catch (Exception e) {
					LogManager.error(TAG, "Error trying to get current position");
					e.printStackTrace();
					
					timePosition  = mLastReportedPosition;
				}
			}
		}
		return timePosition;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Returns Date corresponding to the current time position (if Available).
	 * @return Date with the current position
	 */
	@Override
	public Date getTimePositionAsDate()
	{
		return mPositionAsDate;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Gets the seconds at which the current position is from the beginning of the DVR. 
	 */
	@Override
	public int getPositionInDVR()
	{
		return mPositionInDVR;
	}
	
	/**
	 * Gets the url of the segment currently being played
	 */
	@Override
	public String getCurrentSegmentUrl()
	{
		return mCurrentSegmentUrl;
	}
	
	// This method could be called also from the main activity
	public void requestPositionFromService()
	{
		sendMessageToService(AkamaiHLSService.MSG_GET_POSITION_REQUEST, 0, 0);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Return the length of the DVR in seconds
	 * @return Length of the DVR in seconds
	 */
	@Override
	public long getDVRLength()
	{
		return mDVRLength;
	}	

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Not supported by the hardware decoding module
	 * @param adjust true or false
	 */
	@Override
	public void setAdjustTimestamps(boolean adjust) 
	{
	}

	@Override
	public void setDisableDynamicAudioFeature(boolean disable)
	{
	}

	@Override
	public void setDropWrongTimestampPacketsMode(int mode)
	{
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Sets the property to resume playing video when the application is restarted after being sent to background
	 * @param enable
	 */
	@Override
	public void setAutoResume(boolean enable)
	{
		mAutomaticResume = enable;
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	
	/**
	 * Method used to add an spinner. It is important that the progressbar is centered into the view size, and before entering in playing mode, it would be hidden 
	 * by using its setVisibility(View.GONE);
	 */
	@Override
	public void setProgressBarControl(View progressBar)
	{
		mProgressBar = progressBar;
	}

	@Override
	public View getProgressBarControl()
	{
		return mProgressBar;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		if (mAutomaticResume && mNeedToRestorePlayingVideo && !mLoadWasInterruptedByPlugin)   // If a plugin interrupted play, ignores resume request from activity
		{
			// Set before playUrl, which clears it again on return.
			mResumingAfterActivityResume = true;

			// The stored URL is replayed at the saved position. A value of -1 means onPause saved
			// nothing.
			if (mLastPlayingPosition != -1)
				playUrl(getStreamUrl(), mLastPlayingPosition);
		}
		
		if (mAnalyticsPlugin != null)
			mAnalyticsPlugin.handleExitBackground();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPause()
	{
		// With auto resume on, going to the background stops the session and keeps the position so
		// onResume can replay from it. A finished stream, or a load held by a plugin, is not
		// restored.
		if (mAutomaticResume && !mLoadWasInterruptedByPlugin && !isFinished())     // If a plugin interrupted play, the playback should be stopped by stopping the event request, not by pausing
		{
			mNeedToRestorePlayingVideo = true;
			mLastPlayingPosition = getTimePosition();
			
			stop();  // No need to keep playing while the app is on background	
		}
		else
			mLastPlayingPosition = -1;
		
		if (mAnalyticsPlugin != null)
			mAnalyticsPlugin.handleEnterBackground();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public String getStreamsInfo()
	{
		String res = "";
		
		if (mAvailableBandwidths != null)
		{
			for (int i=0; i < mAvailableBandwidths.length; i++)
			{
				res += "Bandwidth: " + mAvailableBandwidths[i] + " Kbps; ";
			}
			
			return res;
		}
		else
			return res;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Gets the width of the video rendered 
	 * @return Width of the video
	 */
	@Override
	public int getVideoWidth()
	{
		return mVideoWidth;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Gets the height of the video rendered
	 * @return Height of the video
	 */
	@Override
	public int getVideoHeight()
	{
		return mVideoHeight;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Length of the stream.
	 * If it is a live stream (indefinite length) it returns 0.
	 * @return Lengths of the stream in seconds
	 */
	@Override
	public int getDuration()
	{
		return mDuration;
	}
	
	/**
	 * Gets current bitrate being rendered
	 * @return Current stream bitrate, in bps
	 */
	@Override
	public long getCurrentBitrate()
	{
		if ((mAvailableBandwidths != null) && (mCurrentBitrate < mAvailableBandwidths.length))
			return mAvailableBandwidths[mCurrentBitrate].getBitrate();
		else
			return 0;
	}	

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Sets the way the video is displayed in the view
	 * @param mode : 1	Displays the video keeping its original size
	 *               2	Keep aspect ratio setting the video to maximum space in the layout
	 *               3	Stretches the video to fill the whole layout size, losing the aspect ratio of the video
	 */
	@Override
	public void setFullScreenMode(int mode)
	{
		Log.i(TAG, "Calling setFullScreen: " + mode);
		
		mFullscreenMode = mode;
		// Mode 1 sizes the layout to the video. Any other mode fills the parent and leaves aspect
		// handling to onMeasure. getLayoutParams must return params, so the view has to be in a
		// layout.
		if (mode == FULLSCREEN_MODE_NONE)
		{
			ViewGroup.LayoutParams layout = getLayoutParams();
			layout.width  = mVideoWidth;
			layout.height = mVideoHeight;
			setLayoutParams(layout);
		}
		else
		{
			ViewGroup.LayoutParams layout = getLayoutParams();
			layout.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
			setLayoutParams(layout);
		}
		
		// Analytics receives the new state as isFullScreen().
		fireEvent(PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
	}
	
	// For backward compatibility
	@Override
	public void setFullScreen(boolean fullscreen)
	{
		// true maps to stretch (3), not to keep-aspect (2).
		if (fullscreen)
			setFullScreenMode(FULLSCREEN_MODE_TOTAL);
		else
			setFullScreenMode(FULLSCREEN_MODE_NONE);
	}
	
	@Override
	public int getFullScreenMode()
	{
		return mFullscreenMode;
	}
	
	@Override
	public int getBufferingPercentage() 
	{
		return mCurrentBufferingProgress;
	}
	
	@Override
	public void setRebufferingMode(int iInMode) 
	{
		LogManager.error(TAG, "setRebufferingMode not implemented");
	}

	@Override
	public void setRebufferingSize(int iInRebufferSize) 
	{
		LogManager.error(TAG, "setRebufferingSize not implemented");
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void setEventsListener(IPlayerEventsListener player)
	{
		mListeners.add(player);
	}

	@Override
	public void removeEventsListener(IPlayerEventsListener player)
	{
		mListeners.remove(player);
	}

	public void mute() { setMuted(true); }

	public void unmute() { setMuted(false); }

	public boolean isMuted() { return mMuted; }

	// The volume is kept for the MediaPlayer that the next load creates.
	private void setMuted(boolean muted)
	{
		mMuted = muted;
		if (mMediaPlayer != null)
			mMediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void setSegmentInfoListener(ISegmentInfoListener segInfoListener)
	{
		mSegmentInfoListeners.add(segInfoListener);
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	private void playInternal(int iWidth, int iHeight, String sInUrl, int startPosition)
	{
		LogManager.log(TAG, "playInternal");
	
		// Message 3 asks the service to load the main playlist. Replies arrive in IncomingHandler.
		Message msg = Message.obtain(null, AkamaiHLSService.MSG_LOAD_MAIN_PLAYLIST);    // Load main playlist
		Bundle b = new Bundle();
		b.putString("HlsServerUrl", sInUrl);
		b.putInt("StartPositionKey", startPosition);
		msg.setData(b);
		msg.replyTo = mMessenger;
		
		if (mAnalyticsPlugin != null)
		{
			// Set by stop() and by the stream-prepared event. The previous analytics session is
			// ended and a new plugin is built from the stored config URL before the new session
			// starts.
			if (mAnalyticsForceResume)
			{
				mAnalyticsForceResume = false;
				
				// Ends the previous analytics session and starts a new one
				mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
				setMediaAnalyticsConfigUrl(mAnalyticsConfigUrl);
			}
			
	        mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
		}
		
		try {
			LogManager.log(TAG, "Sending MSG_LOAD_MAIN_PLAYLIST message");
			mService.send(msg);
		} catch (RemoteException exc) {
			LogManager.error(TAG, "Failed to send MSG_LOAD_MAIN_PLAYLIST message to the remote server.");
		}
		
		sendNetSessionModeMessage();    // Resends session mode to the service on new Playlist request
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Sending messages to start playing
	private void startVideoPlayback() 
	{
		Log.v(TAG, "startVideoPlayback");
		
		mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);     // Sets the video dimensions in the window

		mLastProcessedBuffers = 0;
		// Makes the next position read become the new time base for this player instance.
		mInitialTime          = -1;
		
		// A seek started while paused leaves the new player prepared but not started.
		if (!mIsPausedOnSeeking)
			mMediaPlayer.start();
		
		// A listener may seek while these events are handled (to the live point on start): only the
		// seek or switch that led here ends here.
		boolean seeking = mIsSeeking, switching = mIsSwitchingBitrate;

		// Stream prepared (STARTED) and bitrate (SWITCH) events are sent only for a fresh play. After a seek
		// or switch, buffer full (END_REBUFFERING) is sent instead, so analytics keeps the same session.
		if (!seeking && !switching)
		{
			fireEvent(PLAYER_EVENT_TYPE_STARTED);
			fireEvent(PLAYER_EVENT_TYPE_SWITCH);
		}
		else
			fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
        
		if (seeking)
		{
			fireExtendedEvent(PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, mSeekOffset, 0);    // Seek end
			mIsSeeking = false;
		}
		
		if (switching)
		{
			fireEvent(PLAYER_EVENT_TYPE_SWITCH);     
			mIsSwitchingBitrate = false;
		}
		
		// Starts the 500 ms progress loop, which keeps rescheduling itself until the player is
		// null.
		Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS);  // Starts the progress events
		mPlayHandler.sendMessage(msg);
	}
	
	// Sets FixedSize
	private void calculateVideoSize()
	{
		if (mVideoWidth != 0 && mVideoHeight != 0)
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);     // Only sets the video resolution if it is set already
	}
	
	
	@Override
	public int getBitratesSwitchesUp()
	{
		// Not implemented
		return 0; 
	}
	
	@Override
	public int getBitratesSwitchesDown()
	{
		// Not implemented
		return 0; 
	}

	@Override
	public int getRebuffers()
	{
		return mRebuffersCount;
	}
	
	@Override
	public double getRebufferingTime()
	{
		return mRebufferingTime;
	}
	
	@Override
	public long getFPS()
	{
		// Not implemented
		return 0; 
	}
	
	/**
	 * Returns the average Frames per seconds rendered
	 * @return Frames per second
	 */
	@Override
	public long getAvgFPS()
	{
		// Not implemented
		return 0; 
	}

	@Override
	public double getEncodedFPS()
	{
		// Not implemented
		return 0; 
	}	

	@Override
	public String getProtocol() 
	{
		return "HLS";
	}
	
	@Override
	public String getServerIp()
	{
		return mServerIp;
	}

	@Override
	public int getServerPort()
	{
		return mServerPort;
	}
	
	@Override
	public int getLastHttpErrorCode()
	{
		return mLastHttpErrorCode;
	}
	
	/**
	 * Gets transfer bitrate for last measured segment
	 */
	@Override
	public int getLastMeasuredBandwidth()
	{
		return mLastReportedBandwidth;
	}	

	@Override
	public void setDropFrames(boolean value) 
	{
		LogManager.error(TAG, "SetDropFrames not implemented");
	}

	@Override
	public void setVideoQuality(int iInQuality)
	{
		LogManager.error(TAG, "setVideoQuality not available in hardware decoding mode");
	}
	
	@Override
	public void setAvoidAudioOnlyStreams(boolean bInValue)
	{
		LogManager.error(TAG, "setAvoidAudioOnlyStreams not available in hardware decoding mode");
	}

	@Override
	public void setUseBufferingWhenStarting(boolean value) 
	{
		LogManager.error(TAG, "setUseBufferingWhenStarting not available in hardware decoding mode");
	}
	
	@Override
	public void setHLSStartingAlgorithm(int mode)
	{
		mInitialBitrateSelection = mode;
	}
	
	@Override
	public void setNetSessionMode(int mode) 
	{
		mNetSessionMode = mode;
		// While not playing, the value is only stored. playInternal sends it with the next
		// playlist request.
		if (isPlaying())
			sendNetSessionModeMessage();
	}
	
	@Override
	public void setLogEnabled(boolean value)
	{
		LogManager.setLogEnabled(value);
	}
	
	@Override
	public void setUseMultiThread(boolean value)
	{
		LogManager.error(TAG, "setUseMultiThread not available in hardware decoding mode");
	}
	
	@Override
	public void setManualSwitching(boolean bInValue)
	{
		LogManager.error(TAG, "setManualSwitching not available in hardware decoding mode");
	}
	
	/**
	 * Allows to protect against the selection of Video Profiles that are not supported by the decoder. 
	 * 		Baseline: Supported
	 * 		Others: Not Supported
	 * @param bInValue If the value is true, it disables the bitrates that use unsupported video profiles. If false it allows them 
	 */
	@Override
	public void setAvoidIncompatibleVideoProfiles(boolean bInValue)
	{
		mBitrateProfileProtectionEnabled = bInValue;
	}
	
	/**
	 * Allows to protect against the selection of Stream bitrates that has a resolution bigger than the screen size or 
	 * in specific cases when having resolution bigger than 800x600 on mobile devices. 
	 * @param bInValue If the value is true, it disables the bitrates that use unsupported video resolutions. If false it allows them 
	 */
	@Override
	public void setAvoidIncompatibleVideoResolutions(boolean bInValue)
	{
		mBitrateResolutionProtectionEnabled = bInValue;
	}

	@Override
	public long getBytesLoaded()
	{
		return mBytesDownloaded;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	@Override
	public String about()
	{
		return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
	}

	// -------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Clears the log stored by logcat
	 */
	private void resetLog()
	{
    	try {
			// Clears logcat when debugging is active, so the report posted at stop() covers only
			// this session.
			Runtime.getRuntime().exec(new String[] {"logcat", "-c"});
		} catch (IOException e) {
		}
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Posts the debug data to the url indicated
	 */
	private void postDebugData()
	{
    	// Runs on its own thread because network access is not allowed on the main thread on
    	// current Android versions.
    	Thread t = new Thread()
    	{
            @Override 
            public void run() 
            {
        		String sDeviceId = Utils.getDeviceId(mContext);
            	
                String sInfo = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", 
                		sDeviceId, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE, Build.CPU_ABI, getWidth(), getHeight(), getAvgFPS(), mStreamUrl, getStreamsInfo(), getLastHttpErrorCode());
                
                LogManager.log("Android Player Report", sInfo);

                // Without a debug URL the report is only logged.
                if (mDebugUrl == null)
                	return;

                HttpURLConnection connection = null;
                try 
                {
	                String lineEnd = "\r\n";
	                String twoHyphens = "--";
	                String boundary =  "*****";

	                String sUrl = mDebugUrl;
	                // %DEVICE, %TIME and %ERRORCODE in the URL are replaced by the device id, the
	                // current time in milliseconds and the last HTTP error code.
	                sUrl = sUrl.replace("%DEVICE", sDeviceId);
	                sUrl = sUrl.replace("%TIME", String.valueOf(System.currentTimeMillis()));
	                sUrl = sUrl.replace("%ERRORCODE", String.valueOf(getLastHttpErrorCode()));
					URL url = new URL(sUrl);

	                connection = (HttpURLConnection) url.openConnection();
	                connection.setDoInput(true);
	                connection.setDoOutput(true);
	                connection.setUseCaches(false);

	                connection.setRequestMethod("POST");
	
	                connection.setRequestProperty("Connection", "Keep-Alive");
	                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	
	                DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
	                // Builds a single multipart part: opening boundary, blank line, the report,
	                // then the log, closed by the boundary followed by two hyphens.
	                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	
	                outputStream.writeBytes(lineEnd);
	
	                // Send form data
	                outputStream.writeBytes(sInfo);

	                outputStream.writeBytes(lineEnd);

	                outputStream.writeBytes("\n\n\n********* LOG **********\n");
	                outputStream.writeBytes(getLogLines());

	                // Send multipart form data necesssary after file data...
	                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	
	                outputStream.flush();
	
	                LogManager.log("Android Player Report", connection.getResponseMessage());
	                LogManager.log("Android Player Report", "" + connection.getResponseCode());
	
	                // Close streams
	                outputStream.close();
                } catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closes the connection's socket, and with it the output stream, on every path.
					if (connection != null)
						connection.disconnect();
				}
            }
    	};		
    	t.start();
	}
	
	/**
	 * Extracts the logcat data in chronological order
	 * @return logcat content
	 */
	private String getLogLines()
	{
		Process logcatProc = null;
		BufferedReader reader = null;
		
		StringBuilder log = new StringBuilder();  
		try 
		{  
	            // -d dumps and exits instead of following. The filter keeps AndroidRuntime errors
	            // and all AkamaiPlayer lines and silences every other tag.
	            logcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});  
	
	            reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));  
	
	            String line;  
	            final String separator = System.getProperty("line.separator");  
	            while ((line = reader.readLine()) != null) {  
	                log.append(line);  
	                log.append(separator);  
	            }  
		} catch (IOException e) {}
		finally 
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e) {}
			}
		    			
		}

		return log.toString();
	}

	@Override
	public void setDebugUrl(String value) 
	{
		mDebugUrl = value;
	}

	@Override
	public void setDebugingActive(Boolean value)
	{
		mDebuggingActive = value;
	}

	@Override
	public void setLicense(String license)
	{
		if (license != null)
		{
			mLicense = license;
		
			// Re-checks the license
			mIsLicenseValid = mLicenseManager.checkLicense(license);
		}
	}
	
	@Override
	public String getLicensePackageName()
	{
		return mLicenseManager.getLicensePackageName();
	}
	
	@Override
	public Date getLicenseExpirationDate()
	{
		return mLicenseManager.getLicenseExpirationDate();
	}

	@Override
	public boolean isLicenseExpired()
	{
		return !mIsLicenseValid;
	}
	
	@Override
	public String getVersionDescription()
	{
		return "Java Lib Version: 5.26.0";
	}

	// -------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Handle the view deattached event. Here we stop the playback and unbind the HLS service
	 */
	@Override
	protected void onDetachedFromWindow() 
	{
		LogManager.log(TAG, "View Detached");
		
		// Stops a pending mPlayTask from sending a play request after detach.
		mQuit = true;

		stop();     // Stops the service
		mSegmentTimer.release();
		
		super.onDetachedFromWindow();
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
       return false;
    }

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------	
	//
	// SurfaceHolder.Callback methods (Lifecycle events)
	//
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------	
	
	// Called when the surface changes
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		LogManager.log(TAG, "Surface Change! Width: " + width + ", Height: " + height);
		
		// The view-rectangle event fires only on a real size change. Repeated callbacks with the
		// same size only check mPendingPlay.
		if ((mWidth != width) || (mHeight != height))
		{
			mWidth  = width;
			mHeight = height;
			
			fireEvent(PLAYER_EVENT_TYPE_SIZE_CHANGE);    // View rectangle changed
		}
		
		synchronized (this) 
		{
			if (mPendingPlay) 
			{
				mPendingPlay = false;
				mPlayHandler.postDelayed(mPlayTask, 200);  // Starts the playing after a short delay to catch the real size
			}
			else
			{
				LogManager.log(TAG, "Updating surface");
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		LogManager.log(TAG, "Surface created");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		LogManager.log(TAG, "Surface destroyed");
		
		// Losing the surface ends video playback. Audio-only streams keep playing without it.
		if (mMediaPlayer != null && !mAudioOnlyStream)
			stop();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------	
	//
	// OnVideoSizeChangedListener methods (Media Player events)
	// 
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------	

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
	{
		LogManager.log(TAG, "onVideoSizeChanged called: width(" + width + "), height(" + height +")");

		// Zero sizes are logged and ignored, keeping the previous dimensions.
		if (width != 0 && height != 0)
		{
			// Runs before the new size is stored, so it applies the previous video size.
			// setFullScreenMode below then relays out with the new one.
			calculateVideoSize();
			
			Log.i(TAG, "Video Widht: " + width + " Video Height: " + height);
			
			mIsVideoSizeKnown = true;
			mVideoWidth  = width;
			mVideoHeight = height;
			setFullScreenMode(mFullscreenMode);
		} 
		else 
		{
			LogManager.error(TAG, "invalid video width(" + width + ") or height(" + height + ")");
		}
	}
	
	// Method called when MediaPlayer finishes loading and parsing the stream.
	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		LogManager.log(TAG, "onPrepared called");
		
		mVideoWidth  = mMediaPlayer.getVideoWidth();
		mVideoHeight = mMediaPlayer.getVideoHeight();
		// Audio-only streams report 0x0, which leaves the surface size untouched.
		if (mVideoWidth != 0 && mVideoHeight != 0)
		{
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		} 

		LogManager.log(TAG, "Starting video from onPrepared - " + mIsVideoSizeKnown);
		
		startVideoPlayback();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion. Errors from a player being torn down are dropped this way.
		if (mClosingPreviousSession)
		{
			LogManager.error(TAG, "Error while closing the previous session");
			return true;
		}
		
		if ((mMediaPlayer != null) && mMediaPlayer.isPlaying())
		{	
			String sInfo;
			switch (what)
			{
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					sInfo = "Media not valid for progressive playback";
					break;
					
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					sInfo = "Server died";
					break;
				
			    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			    	sInfo = "Unknown media error";
			    	break;
				
				default:
					sInfo = "Unknown";
			}
			
	    	fireEvent(PLAYER_EVENT_TYPE_ERROR);

			LogManager.error(TAG, "Error while playing. Error code: " + sInfo);
			
			// Returning false lets MediaPlayer call onCompletion after this error.
			return false;
		}
		else
		{
			LogManager.error(TAG, "Error - Session already stopped");
			// A player that is not playing has its errors swallowed without an error event.
			return true;
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) 
	{
		String sInfo;
		switch (what)
		{
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			sInfo = "Bad interleaving";
			break;
			
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            LogManager.log(TAG, "Rebuffering start event received");

			sInfo = "Start Buffering";
			break;
			
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
			sInfo = "End Buffering";
			break;
			
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			sInfo = "Metadata update";
			break;
			
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			sInfo = "Media not seekable";
			break;

		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			sInfo = "Media Info unknown";
			// Returns without reaching the log below.
			return true;
			
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			sInfo = "Video track lagging";
			break;
			
		default:
			sInfo = "Unknown";
		}	
		
		LogManager.error(TAG, "Media Info: " + sInfo + " Code: " + what);
	
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// A live stream has no end, so a completion here means the local feed stopped. Playback is
		// rebuilt unless a session is being closed.
		if (isLive())
		{
			LogManager.error(TAG, "OnCompletion received for a live stream!");

			// Trying to recover the stream
			if (!mClosingPreviousSession && (mMediaPlayer != null))
			{
				LogManager.log(TAG, "Trying to recover...");

				recoverPlayback();
			}
			else
				return;   

		}
		else
		{
			// On demand, the end event fires only when the service has already reported the end
			// through mPlaybackFinished. Other completions are logged and ignored.
			mClosingPreviousSession = false;
			if (mMediaPlayer != null && mPlaybackFinished)
			{
				LogManager.log(TAG, "OnCompletion");
				
				fireEvent(PLAYER_EVENT_TYPE_FINISHED);      // Stream ended
			}
			else
				LogManager.log(TAG, "OnCompleting called but ignored");
		}
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Selects the higher bitrate in the Playlist at which we should start playing
	 * @return First bitrate position to play the stream in the bitrates list
	 */
	private int calculateStartingBitrate()
	{
	    // Priority order: first an explicit mStartingBitrateIndex that is in range; then, in mode
	    // 1, the first bitrate of the playlist; then the highest bitrate below both
	    // mAkamaiStartingBitrate and mMaxBitrate. The playlist choice returns at once and skips
	    // the protection walk below.
	    int iBitrateIndex = 0;

        if ((mStartingBitrateIndex >= 0) && (mStartingBitrateIndex < mAvailableBandwidths.length))
        {
            iBitrateIndex = mStartingBitrateIndex;
        }
        else
        {
            // Decides initial bitrate to play (1: first bitrate in the playlist)
        	if ((mInitialBitrateSelection == HLS_STARTING_ALGORITHM_APPLE) && (mFirstBitrateInPlaylist != -1))
        		return mFirstBitrateInPlaylist;
        	
        	// Initial bitrate is the one with the closest to the bandwith provided by Akamai, but lower than it
        	// Is up to the application to modify this value if it needs a different one
        	for (int i = 0; i < mAvailableBandwidths.length; i++) 
            {
        		// The array is ascending, so the loop stops at the first bitrate that fails either
        		// limit. For example, with 150000, 250000 and 400000 and a hint of 300000, index 1
        		// is picked. If even the lowest bitrate fails, index 0 is kept.
        		if ((mAvailableBandwidths[i].getBitrate() < mAkamaiStartingBitrate) && (mAvailableBandwidths[i].getBitrate() < mMaxBitrate))
        			iBitrateIndex = i;
        		else
        			break;
           }

        }
        
        // Walks down from the chosen index to the first variant that passes the enabled checks. If
        // none passes, the index chosen above is returned unchanged.
        if (mBitrateProfileProtectionEnabled || mBitrateResolutionProtectionEnabled)
        {
            // Video Codec protection
            // Checks the bitrates selected, and search for one that supports the video codec and the resolution
            for (int i = iBitrateIndex; i >= 0; i--)
            {
                final VariantItem variant = mAvailableBandwidths[i];
                	
    			if (mBitrateProfileProtectionEnabled)
    			{
                    if (!isBitrateVideoCodecSupported(variant))
                    {
                		LogManager.log(TAG, "Video Profile of the starting bitrate (bitrate: " + variant.getBitrate() + ") " +
                				"not supported. Selected bitrate profile: " + variant.getVideoProfile());

                		continue;
                    }
    			}
                
                // Density protection
                if (mBitrateResolutionProtectionEnabled)
                {
                	if (!isBitrateResolutionSupported(variant))
					{
						LogManager.log(TAG, "Bitrate of the starting bitrate (bitrate: " + variant.getBitrate() + ") " +
								"has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() +
								" Screen: " + mMaxScreenWidth +"x" + mMaxScreenHeight + ". Density: " + mScreenDensity);

						continue;
					}
                }
                
                // Both cases passed so we can return that bitrate. If it didnt pass we keep looking for one
                iBitrateIndex = i;
           		
                break;
            }
        }
        
		return iBitrateIndex;
	}
	
	/**
	 * Selects the most proper bitrate for the stream according to the actual bandwidth
	 * @param clientBandwidth Actual measured bandwidth
	 * @return Bitrate position in the loaded list of bitrates according to the bandwidth
	 */
	private int calculateBestBitrate(int clientBandwidth) 
	{
		int iBitrateIndex = 0;
		
		if (mAvailableBandwidths == null)
		{
			Log.e(TAG, "calculateBestBitrate - mAvailableBandwidths == null");
		}
		
		// Highest bitrate below the client bandwidth
		for (int i = 0; i < mAvailableBandwidths.length; i++) 
        {
            // The comparison is strictly below. With 300000, 600000 and 1200000 and 900000 bps
            // measured, index 1 is picked. A bandwidth at or under the lowest bitrate still gives
            // 0.
            if (mAvailableBandwidths[i].getBitrate() < clientBandwidth)
            {
            	iBitrateIndex = i;
            }
            else
            	break;
        }
        
		return iBitrateIndex;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Method to calculate how big the screen should be, according to the video size, the parent layout size and the fullscreen flag
	 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// getDefaultSize returns the video size only for an UNSPECIFIED spec. For AT_MOST and
    	// EXACTLY it returns the parent's size, which mode 3 keeps as is to fill the parent.
    	int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        
        if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO)    // Keeps aspect ratio, causing black lines if the layout is bigger that player. It doesnt affect video resolution
        {
            if (mVideoWidth > 0 && mVideoHeight > 0) 
            {
                // Cross-multiplying compares aspect ratios without fractions. For example,
                // 1280x720 video in a 1080x1920 view gives 1280*1920 > 1080*720, so height becomes
                // 1080*720/1280 = 607 (integer division) and width stays 1080.
                if ( mVideoWidth * height  > width * mVideoHeight ) 
                    height = width * mVideoHeight / mVideoWidth;
                else if ( mVideoWidth * height  < width * mVideoHeight )
                    width = height * mVideoWidth / mVideoHeight;
            } 
        }
        else if (mFullscreenMode == FULLSCREEN_MODE_NONE)  // Sets the same resolution as the video itself. It probably causes black lines/extra distances when the video < layout
        {
        	// Mode 1 ignores the parent's spec. Before the video size is known this measures 0x0.
        	width = mVideoWidth;
        	height = mVideoHeight;
        }

        Log.i(TAG, "Setting size: " + width + 'x' + height);
        
        setMeasuredDimension(width, height);
        // The surface buffer follows the measured size. onPrepared and startVideoPlayback also set
        // it, so the last of these calls decides.
        mVideoSurfaceHolder.setFixedSize(width, height);

        Log.i(TAG, "Setting size: " + width + 'x' + height);
    }
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Generates a client side event (MediaPlayer events) to notify to the UI any change or transition in the playback
     * @param iEventType Type of the event raised. Only basic events are sent from here
     */
    private boolean fireEvent(int iEventType)
    {
    	// Only events without arguments are handled yet
    	if (mAnalyticsPlugin != null)
    	{
    		switch (iEventType)
    		{
    			case PLAYER_EVENT_TYPE_ERROR:    // Error
    				mAnalyticsPlugin.handleError("SDK:" + String.valueOf(mLastErrorCode) + " HTTP:" + String.valueOf(mLastHttpErrorCode));
    				break;
    				
    			case PLAYER_EVENT_TYPE_START_REBUFFERING:    // Buffer empty
    				mAnalyticsPlugin.handleBufferStart();
    				break;
    				
    			case PLAYER_EVENT_TYPE_END_REBUFFERING:    // Buffer full
    				mAnalyticsPlugin.handleBufferEnd();
    				break;

    			case PLAYER_EVENT_TYPE_STARTED:    // Stream prepared
    				if (!mIsSeeking && !mIsSwitchingBitrate)   // Bitrate switching or seeking reuse the old session
    				{
	    				// Dimensions are global and all should be reported every time
	    				if (mAnalyticsDimensions != null)   
	    				{
	    			        // Application dimensions are pushed first, then those from
	    			        // ConfigModel, whose values are expanded through evaluateVariable.
	    			        Iterator<Map.Entry<String, String>> it = mAnalyticsDimensions.entrySet().iterator();
	    			        while (it.hasNext()) 
	    			        {
	    				        Map.Entry<String, String> entry = it.next();
	    				        
	    				        mAnalyticsPlugin.setData(entry.getKey().toString(), entry.getValue().toString());
	    			        }
	    		        
	    			        Hashtable<String, String> configDimensions = ConfigModel.getInstance().getMediaAnalyticsDimensions();
	    			        if (configDimensions != null)
	    			        {
		    			        it = configDimensions.entrySet().iterator();
		    			        while (it.hasNext()) 
		    			        {
		    				        Map.Entry<String, String> entry = it.next();
		    				        
		    				        mAnalyticsPlugin.setData(entry.getKey().toString(), ConfigModel.getInstance().evaluateVariable(mContext, mAMPFeed, entry.getValue().toString()));
		    			        }
	    			        }
	    				}
	    				    				
				        mAnalyticsPlugin.setData("deliveryType", isLive()?"L":"O");
    					
   						mAnalyticsPlugin.handlePlay();
   						// Makes the next playInternal start a fresh analytics session.
   						mAnalyticsForceResume = true;
    				}
    				break;

    			case PLAYER_EVENT_TYPE_SWITCH:    // Bitrate changed
    				mAnalyticsPlugin.handleSwitchedTo((int) getCurrentBitrate());
    				break;

    			case PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE:   // View mode changed
    				mAnalyticsPlugin.handleFullScreen(isFullScreen());

					break;

				case PLAYER_EVENT_TYPE_FINISHED:    // Stream ended
					mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
					break;

				default:
    		}
    	}
    	
    	// Spinner updates run on the UI thread
    	if (mProgressBar != null)
    		mUIEventsHandler.sendEmptyMessage(iEventType);
    	
    	boolean bRes = true;
    	// Every listener is called and their answers are ANDed together. With no listeners the
    	// result is true.
    	for (int i=0; i < mListeners.size(); i++)
    		bRes = mListeners.get(i).onPlayerEvent(iEventType) && bRes;

		return bRes;
    }
    
    
    // Just to catch ui thread jobs
    private Handler mUIEventsHandler = new Handler()
    {
        // Created with the constructor thread's looper, so spinner changes run there even when
        // fireEvent is called from another thread. STARTED, ERROR and END_REBUFFERING hide the spinner and START_REBUFFERING shows
        // it. LOAD_REQUESTED shows it unless a plugin held the load, and RESUME_REQUESTED hides it unless seeking.
        public void handleMessage(Message imsg)
        {
    		Log.i(TAG, "SPINNER handleMessage: " + imsg.what);
    		Log.i(TAG, "SPINNER isSeeking: " + isSeeking());

    		switch (imsg.what)
    		{
    		case PLAYER_EVENT_TYPE_STARTED:    // Stream prepared
    			if (mProgressBar != null)
    				mProgressBar.setVisibility(View.GONE);
    			break;
    		case PLAYER_EVENT_TYPE_ERROR:    // Error
    			if (mProgressBar != null)
    				mProgressBar.setVisibility(View.GONE);
    			break;
    		case PLAYER_EVENT_TYPE_START_REBUFFERING:    // Buffer empty
    			if (mProgressBar != null)
    				mProgressBar.setVisibility(View.VISIBLE);
    			break;
    		case PLAYER_EVENT_TYPE_END_REBUFFERING:    // Buffer full
    			if (mProgressBar != null)
    				mProgressBar.setVisibility(View.GONE);
    			break;
    		case PLAYER_EVENT_TYPE_LOAD_REQUESTED:   // Stream requested
    			if (mProgressBar != null)
    				if (!mLoadWasInterruptedByPlugin)   // Displays the spinner only when the stream starts requesting
    					mProgressBar.setVisibility(View.VISIBLE);
    			break;
    		case PLAYER_EVENT_TYPE_RESUME_REQUESTED:   // Stream resumed
    	    	if (mProgressBar != null)
    	    		if (mProgressBar.getVisibility() == View.VISIBLE)
	    	        	if (!isSeeking())
	    	        		mProgressBar.setVisibility(View.GONE);
    			break;
    		}
    		if (mProgressBar != null)
    			Log.i(TAG, "SPINNER mProgressBar.getVisibility: " + mProgressBar.getVisibility());

    		super.handleMessage(imsg);
        }
    };  

    /**
     * Generates a client side event (MediaPlayer events) to notify to the UI any change or transition in the playback
     * @param iEventType Type of the event raised
     * @param arg1       To send an integer argument to the UI (Typically the time offset when the seeking event started)
     * @param arg2       Second integer argument
     */
    private boolean fireExtendedEvent(int iEventType, int arg1, int arg2)
    {
    	// Seek end reaches analytics in milliseconds, while listeners get the offset in seconds.
    	if ((iEventType == PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED) && (mAnalyticsPlugin != null))    // Seek end
			mAnalyticsPlugin.handleSeekEnd(arg1 * 1000.0F);
    	
    	boolean bRes = true;
    	// Same AND as fireEvent: every listener is called.
    	for (int i=0; i < mListeners.size(); i++)
    		bRes = mListeners.get(i).onPlayerExtendedEvent(iEventType, arg1, arg2) && bRes;

		return bRes;
    }   	

    /**
     * Notifies the segment info listeners
     * @param iEventType Type of the event raised
     * @param url        Url of the segment
     * @param data       Data of the segment
     */
    private boolean fireExtendedEvent(int iEventType, String url, byte[] data)
    {
    	boolean bRes = true;
    	// Same AND over the segment info listeners.
    	for (int i=0; i < mSegmentInfoListeners.size(); i++)
    		bRes = mSegmentInfoListeners.get(i).onPlayerExtendedEvent(iEventType, url, data) && bRes;

		return bRes;
    }
    
    /**
     * Notifies the segment info listeners
     * @param iEventType Type of the event raised
     * @param url        Url of the segment
     * @param iValue     Offset in the segment
     */
    private boolean fireExtendedEvent(int iEventType, String url, int iValue) 
    {
    	boolean bRes = true;
    	// Same AND over the segment info listeners.
    	for (int i=0; i < mSegmentInfoListeners.size(); i++)
    		bRes = mSegmentInfoListeners.get(i).onPlayerExtendedEvent(iEventType, url, iValue) && bRes;

		return bRes;
    } 
    
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// Sends net session mode value to the worker service if it is running
    private void sendNetSessionModeMessage()
    {
    	if (mService == null)
    		return;
		
    	sendMessageToService(AkamaiHLSService.MSG_NETSESSION_MODE, mNetSessionMode, 0);
    }
    
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------
    //
    //
    // Service related code
    //
    //
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------
    
    // Actual runnable used to start playing from UI thread. It handles the race conditions between the bound connection and the view size setting
	private Runnable mPlayTask = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (mQuit)
				return;
			
			if (mBound)    // Starts playing when the connection with the service was established (asynch)
			{
				LogManager.log(TAG, "Playing!!!");
				playInternal(mWidth, mHeight, mStreamUrl, mStartPosition);  // Send a play request to start streaming video
			} 
			else
			{
				// Polls every 300 ms until onServiceConnected sets mBound. mQuit ends the polling
				// after the view is detached.
				mPlayHandler.postDelayed(this, 300);
			}
		} 
	};

	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// Functionality related to the communication with the service
	// Service binding
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			LogManager.log(TAG, "onServiceConnected");
			
			mService = new Messenger(service);     // Sets the global var with the service reference
			mBound = true;
			
			LogManager.log(TAG, "Sending MSG_REGISTER_CLIENT message");
			sendMessageToService(AkamaiHLSService.MSG_REGISTER_CLIENT, 0, 0);
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			LogManager.log(TAG, "onServiceDisconnected");
			
			mService = null;
			mBound = false;
		}
	};
	
	
	// Handler to process the messages received from the service
	class IncomingHandler extends Handler
	{
		@Override
	    public void handleMessage(Message msg) 
		{
            switch (msg.what) 
            {
	            case AkamaiHLSService.MSG_PLAY_IS_STARTED:   // Client was registered, now we can start playing
                {
                	LogManager.log(TAG, "Media service ready. Result: " + msg.arg1);
                	
                	// A value of -1 means the service failed to start, and arg2 then carries the
                	// HTTP status.
                	if (msg.arg1 != AkamaiHLSService.STREAM_RESULT_IS_ERROR)
                	{
                        LogManager.log(TAG, "Service is started successfully. Calling play method");

                        mLastErrorCode = 0;
                        
                        // arg1 0 marks a live stream, with arg2 as the DVR length in seconds. Any
                        // other value means on demand, with arg2 as the duration.
                        if (msg.arg1 == AkamaiHLSService.STREAM_RESULT_IS_LIVE_STREAM)     // Live stream
                        {
	                		mIsLiveStream = true;
	                		mDuration     = 0;
	                		mDVRLength    = msg.arg2;
                        }
                        else
                        {
	                		mIsLiveStream = false;
	                		mDuration     = msg.arg2;
	                		mDVRLength    = 0;
                        }

                		try {
                			
                	    	LogManager.log(TAG, "Starting playback");

                    		// Cleared before the new data source is set, so errors from this
                    		// player are reported again.
                    		mClosingPreviousSession = false;
                        	
    						mMediaPlayer.setDataSource(getMediaServerPath());  // local path
    						
    						// Audio-only streams get no display, so they do not depend on the
    						// surface.
    						if (mAudioOnlyStream)
    							mMediaPlayer.setDisplay(null);
    						else
    							mMediaPlayer.setDisplay(mVideoSurfaceHolder);
    						
    						mMediaPlayer.setScreenOnWhilePlaying(true);
    						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    						mMediaPlayer.prepareAsync(); // prepare async to not block main thread
                		} catch (Exception e) {
                			LogManager.error(TAG, "error: " + e.getMessage());

                			mLastErrorCode = ERROR_RESOURCES_ISSUE;
                    		fireEvent(PLAYER_EVENT_TYPE_ERROR);
                		}
                	}
                	else
                	{
                		mLastHttpErrorCode = msg.arg2;    // Error code sent from the service
                		
                		// 0, 200 and 206 are not HTTP failures, so a start failure carrying one of
                		// them is reported as SDK code 4.
                		if (mLastHttpErrorCode != 0 && mLastHttpErrorCode != 200 && mLastHttpErrorCode != 206)
                			mLastErrorCode = getErrorCode(mLastHttpErrorCode);
                		else
                			mLastErrorCode = ERROR_FORMAT_UNKNOWN;
                		
                		fireEvent(PLAYER_EVENT_TYPE_ERROR);

                		LogManager.error(TAG, "Failed to launch service");
                	}
                	
                    break;
                }
                case AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED:   // Playlist received
                {
	            	LogManager.log(TAG, "Playlist received");

	            	// arg1 0 means the playlist loaded. Any other value carries the HTTP status in
	            	// arg2.
	            	if (msg.arg1 == AkamaiHLSService.NO_ERROR)
	            	{
	            		// The first listed bitrate is recorded before sorting, so its place in the
	            		// sorted array can be found. With duplicates the first sorted match is
	            		// taken. With an empty list it stays -1.
	            		int iFirstBitrate = -1;
	                	mAvailableBandwidths = (VariantItem[]) msg.getData().getParcelableArray("Bandwidths");

	                	if (mAvailableBandwidths.length > 0)
		                	iFirstBitrate = mAvailableBandwidths[0].getBitrate();

	                	// Sorts the array so the bandwidth is accurate. The source could contain the bitrates in different order. We use the modified array for all the bitrates index operations
	                	Arrays.sort(mAvailableBandwidths);

	                	
	                	// Searches for the first bitrate in the sorted list
	                	for (int i=0; i < mAvailableBandwidths.length; i++)
	                	{
	                		if (iFirstBitrate == mAvailableBandwidths[i].getBitrate())
	                		{
	                			mFirstBitrateInPlaylist = i;
	                			break;
	                		}
	                	}
	                	
		            	LogManager.log(TAG, "Number of bitrates: " + mAvailableBandwidths.length);

		            	// From here on every index, including mCurrentBitrate, refers to the
		            	// sorted ascending array.
		            	mCurrentBitrate = calculateStartingBitrate();

		            	LogManager.log(TAG, "Playing bitrate: " + mAvailableBandwidths[mCurrentBitrate]);

		                // Sends the current bitrate once the playlist is received
		                sendMessageToService(AkamaiHLSService.MSG_START_PLAY, mAvailableBandwidths[mCurrentBitrate].getBitrate(), 0);
	            	}
	            	else    // Error from the main playlist
	            	{
	            		mLastHttpErrorCode = msg.arg2;
	            		mLastErrorCode = getErrorCode(mLastHttpErrorCode);

	            		fireEvent(PLAYER_EVENT_TYPE_ERROR);
	            	}
	            	
	                break;
                }
                case AkamaiHLSService.MSG_QUEUED_SEGMENTS:   // Buffering stats. Calculates when is necessary to enable/disable the rebuffering warning in the video
                {
                	// Buffer stats are ignored during a seek or switch, when the player is stopped
                	// on purpose.
                	if (mIsSeeking || mIsSwitchingBitrate)
                	{
                		return;
                	}
                	
        			int buffersInMemory = msg.arg1;
        			int buffersProcessed = msg.arg2;
        			int buffersToDownload = msg.getData().getInt("BuffersToDownloadPositionKey");
        			long lastPts = msg.getData().getLong("LastPtsPositionKey");
                	
        			if (mRebuffering)
        				LogManager.log(TAG, "NotifyNumberOfPendingBuffers. In Memory: " + buffersInMemory + ". Processed: " + buffersProcessed + " (" + (buffersProcessed - mLastProcessedBuffers) + "). Total to download: " + buffersToDownload);

        			// Detect the event
        			if ((mRebuffering == false) && isPlaying() && buffersInMemory == 0)
        			{
        				// In live streams the last available buffer will contain a future PTS, 
        				// so check if the difference with the current position is less than 15 seconds
        				long lPts = mSeekOffset + lastPts/90000;

        				// On demand, an empty memory buffer counts as rebuffering only while
        				// segments remain to download. For live, it counts only when the newest
        				// buffered PTS is less than 15 s ahead of the playhead. For example, lPts
        				// 40 at position 30 is 10 s ahead and starts rebuffering.
        				if ((!isLive() && buffersToDownload > 0) || (isLive() && (lPts - getTimePosition()) < 15))
        				{
        					mLastRebufferEvent = new Date();
        					mRebuffering = true;
        					mLastProcessedBuffers = buffersProcessed; // Avoids leaving rebuffering condition before we resume playing (the number of buffers do not change until processed)
        					mRebuffersCount++;

        					// Playback stays held until one of the two exit paths sees enough
        					// progress. The service is also told below to suspend segment
        					// downloading.
        					mMediaPlayer.pause();
        					fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING);

        					LogManager.log(TAG, "Rebuffering starts" + ". Buffers in Memory: " + buffersInMemory + ". Processed: " + buffersProcessed + ". Total to download: " + buffersToDownload);

        					sendMessageToService(AkamaiHLSService.MSG_PLAYER_PAUSED, 0, 0);    // Suspends the segment downloading
        				}
        			}
        			else if (mRebuffering && ((buffersProcessed - mLastProcessedBuffers) > 3))
        			{
        	        	// Rebuffering ends once more than three buffers have been processed since
        	        	// it started, so at least four are needed. The baseline was frozen on
        	        	// entry, so a stalled count cannot end it early.
        	        	LogManager.log(TAG, "Finishing rebuffering situation");

        				sendMessageToService(AkamaiHLSService.MSG_PLAYER_RESUMED, 0, 0);
        				
        				Date stopEvent = new Date();
        				// Only whole seconds are added, because the millisecond gap is divided as
        				// a long before the addition. For example, a 2500 ms stall adds 2.
        				mRebufferingTime += (stopEvent.getTime() - mLastRebufferEvent.getTime())/1000;
        				mRebuffering = false;
        				mMediaPlayer.start();
        				fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
        			}
                	
                	
                	break;
                }
                case AkamaiHLSService.MSG_BANDWIDTH_INFO:  // Bandwidth stats
                {
                	// Each measurement feeds the BandwidthManager, and its estimate, not the
                	// single measurement, drives the recommendation. The index is only reported to
                	// listeners; no switch is made here.
                	// The service measures in kbps (as HlsClient gives it); the bitrates are in bps.
                	mBandwidthManager.addMeasurement(msg.arg1 * 1000);
                	mLastReportedBandwidth = mBandwidthManager.getEstimatedBandwidth();
                	
                	int recommendedBitrateIndex = calculateBestBitrate(mLastReportedBandwidth); // Calculates which bitrate would be the best using the foundBandwidth value
		            LogManager.log(TAG, "Client Bandwidth: " + mLastReportedBandwidth + " bps. Recommended Index: " + recommendedBitrateIndex);
                	
		        	LogManager.log(TAG, "Instant Bandwidth measure: " + msg.arg1);
                	mBytesDownloaded = msg.getData().getLong("BytesLenPositionKey");
                	
                	// Listeners get the estimate in arg1 and the recommended index in arg2.
                	fireExtendedEvent(PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE, mLastReportedBandwidth, recommendedBitrateIndex); 
                	
	                break;
                }
                case AkamaiHLSService.MSG_SEGMENT_DOWNLOADED:  // Segment downloaded
                {
                    byte[] data = msg.getData().getByteArray("SegmentDownloadedDataKey");
                    String url = msg.getData().getString("SegmentDownloadedUrlKey");
                    fireExtendedEvent(1, url, data);

                    break;
                }
                case AkamaiHLSService.MSG_SEEK_SUCCEEDED:  // Seeking performed
                {
                	LogManager.log(TAG, "Seeking Result: " + msg.arg1);
                	
                	// Only on-demand seeks shift the time base. A value of -1 from the service
                	// keeps the previous offset.
                	if (!isLive() && msg.arg1 != -1)
                		mSeekOffset = msg.arg1;

        			try 
        			{
            			// The player created in seek() is reset and pointed at the local feed
            			// again. Preparing completes in onPrepared, which restarts playback.
            			mMediaPlayer.reset();
                    	
                		mClosingPreviousSession = false;

    					mMediaPlayer.setDataSource(getMediaServerPath());  // local path
    					
    					if (mAudioOnlyStream)
    						mMediaPlayer.setDisplay(null);
    					else
    						mMediaPlayer.setDisplay(mVideoSurfaceHolder);
    					
    					mMediaPlayer.setScreenOnWhilePlaying(true);
    					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    					mMediaPlayer.prepareAsync(); // prepare async to not block main thread
    					
                	} catch (IllegalArgumentException e) {
    					e.printStackTrace();
    				} catch (IllegalStateException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
                	
	                break;
                }
                case AkamaiHLSService.MSG_SWITCH_BITRATE_SUCCEEDED:  // Bitrate switch finished
                {
        			LogManager.log(TAG, "Bitrate changed successfully. New bitrate: " + (msg.arg1 / 1000) + " kbps. Time Offset: " + msg.arg2);
                	
                	// A negative offset leaves mSeekOffset unchanged.
                	if (msg.arg2 >= 0)
                		mSeekOffset = msg.arg2;
                	
        			break;
                }
                case AkamaiHLSService.MSG_GET_POSITION_RESULT:  // Position
                {
                	if (isLive())
                	{
	                	// Updates the parameters just received
	                    int positionInDVR   = msg.getData().getInt("DVRPositionKey");
	                    Date positionAsDate = new Date(msg.getData().getLong("DatePositionKey"));

                    	// Live position events fire only while playing, and only when the DVR
                    	// position or the date changes at second level.
                    	if ((mMediaPlayer != null) && mMediaPlayer.isPlaying())
                    		if ((positionInDVR != mPositionInDVR) || !Utils.equalDatesSecondLevel(positionAsDate, mPositionAsDate))
                    		{
            	                mPositionInDVR  = positionInDVR;
            	                mPositionAsDate = positionAsDate;
            	                
            	                fireEvent(PLAYER_EVENT_TYPE_POSITION_UPDATE);    // Position event
                    		}
                	}
                	
                	// Refreshed for both live and on demand, and added into both position getters.
                	mStartPositionOffset = msg.getData().getInt("StartOffsetPositionKey");
                	mCurrentSegmentUrl   = msg.getData().getString("CurrentSegmentUrlKey");
                	
            		Log.d("--- Test", String.valueOf(mStartPositionOffset));
                	
        			break;
                }
                case AkamaiHLSService.MSG_RESUME_SUCCEEDED:  // Ignored
                    break;
                case AkamaiHLSService.MSG_PLAYBACK_FINISHED:  // Playback finished, informed from the service
                {
                	LogManager.log(TAG, "Playback finished event received");
                	
                	// Marks the end, so isFinished and the position getters report the duration.
                	// The end event fires here only when Utils.isAndroid3OrAbove() returns true.
                	// onCompletion also fires it for on-demand streams once this flag is set.
                	mPlaybackFinished = true;
                	mLastHttpErrorCode = msg.arg1;
                	
                	if (Utils.isAndroid3OrAbove())
                		fireEvent(PLAYER_EVENT_TYPE_FINISHED);
	                break;
                }                
                case AkamaiHLSService.MSG_PLAYBACK_ERROR:  // Player error
                {
                	mLastHttpErrorCode = msg.arg1;
                	
            		// arg2 -1 maps to SDK code 4. arg2 6 keeps the previous SDK code and leaves
            		// the session running. Any other value maps the HTTP code and stops playback.
            		if (msg.arg2 == -1)
            			mLastErrorCode = ERROR_FORMAT_UNKNOWN;
            		else if (msg.arg2 != ERROR_TS_SEGMENT_INVALID)
            			mLastErrorCode = getErrorCode(mLastHttpErrorCode);
            		
            		LogManager.log(TAG, "Playback error message detected. Error: " + mLastErrorCode + ". Http error code: " + mLastHttpErrorCode);
            		fireEvent(PLAYER_EVENT_TYPE_ERROR);           		
            		
            		if (msg.arg2 != ERROR_TS_SEGMENT_INVALID)
            			stop();
            		
        			break;
                }
                default:
                	super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Sends a message from the activity to the HLSService
     * @param msgType Type of the message to be sent
     * @param arg1 First argument
     * @param arg2 Second argument
     * @return True if the message was sent and false if an error occurred
     */
	private boolean sendMessageToService(int msgType, int arg1, int arg2)
	{
		// Only a RemoteException yields false. Every message carries mMessenger so the service can
		// reply.
		boolean bRes = true;
		
		Message msgOwn = Message.obtain(null, msgType);
		msgOwn.arg1 = arg1;
		msgOwn.arg2 = arg2;
		msgOwn.replyTo = mMessenger;
		try {
			mService.send(msgOwn);
		} catch (RemoteException e) {
			e.printStackTrace();
			bRes = false;
		}
		
		return bRes;
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// Local path of the stream served by the service
	private String getMediaServerPath()
	{
		return String.format(RTSP_PATH);
	}
    
	// Handler for the periodic progress updates
	private Handler mPlayHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case MSG_PROGRESS:
			{
				// The loop ends here once the player has been released. The next
				// startVideoPlayback starts it again.
				if (mMediaPlayer == null)
					return;
				
				if (isPlaying()) 
				{
					requestPositionFromService();			// Gets current position from the service if playing
					
					// On-demand position events fire only when the whole-second position changes.
					// Live position events come from the service's position message instead.
					if (!isLive() && (mLastReportedPosition != getTimePosition()))
					{
						mLastReportedPosition = getTimePosition();
						fireEvent(PLAYER_EVENT_TYPE_POSITION_UPDATE);
					}

					// This is the second exit from rebuffering. If the player is found playing
					// while the flag is still set, the stall is closed here and counted in whole
					// seconds as above.
					if (mRebuffering)
					{
						Date stopEvent = new Date();
						mRebufferingTime += (stopEvent.getTime() - mLastRebufferEvent.getTime())/1000;
						mRebuffering = false;
						fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
						LogManager.log(TAG, "Out of rebuffering. Is this ok?");
					}
				}
				
				msg = obtainMessage(MSG_PROGRESS);
			    sendMessageDelayed(msg, 500);  // synch scrollbars every 500ms
				}
			break;
			
			case MSG_LICENSE_TRIAL_EXPIRATION:
			{
				// Acts only while a player exists. After stop() the message is ignored.
				if (mMediaPlayer != null)
				{
					fireEvent(PLAYER_EVENT_TYPE_ERROR);
					
					LogManager.error(TAG, "There was an error while playing the stream. Closing...");
					
					stop();
				}
			}
			break;
			}
		}
	};	
		
	// Used when the content is being buffered from the network
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) 
	{
		mCurrentBufferingProgress = percent;
	}	
	
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------

	
	/**
	 * Sets the analytics plugin config file url to activate plugin
	 */
	@Override
	public void setMediaAnalyticsConfigUrl(String configUrl)
	{
		mAnalyticsConfigUrl = configUrl;
		// A new plugin is created on every call, replacing any earlier instance.
		mAnalyticsPlugin = new AnalyticsPlugin(mContext, mAnalyticsConfigUrl);

		// Defaults are added only for keys not already present, so values set earlier through
		// setMediaAnalyticsData take precedence.
		if (mAnalyticsDimensions == null)
			mAnalyticsDimensions = new Hashtable<String, String>();

		// Adds the defaults dimensions if they were not set already
		if (!mAnalyticsDimensions.containsKey("device"))
			mAnalyticsDimensions.put("device", "Android SDK");

		if (!mAnalyticsDimensions.containsKey("format"))
			mAnalyticsDimensions.put("format", "L");
			
		if (!mAnalyticsDimensions.containsKey("os"))
			mAnalyticsDimensions.put("os", "Android");

		if (!mAnalyticsDimensions.containsKey("playerId"))
			mAnalyticsDimensions.put("playerId", "Akamai Android SDK 5.26.0 player");

	}
	
	/*
	* Sets plugin data about the stream. Use the method just before calling playUrl
	*/
	@Override
	public void setMediaAnalyticsData(String key, String value)
	{
		// Dimensions reach the plugin only at the stream-prepared event, so values must be set
		// before playback starts.
		if (mAnalyticsDimensions == null)
			mAnalyticsDimensions = new Hashtable<String, String>();
		
		// Null keys or values are skipped, since Hashtable rejects nulls with an exception.
		if ((key != null) && (value != null))
		{
			if (mAnalyticsDimensions.contains(key))
				mAnalyticsDimensions.remove(key);
			
			mAnalyticsDimensions.put(key, value);
		}
	}	

	/**
	 * Sets diagnostic viewer Id for MediaAnalytics plugin
	 */
	@Override
	public void setMediaAnalyticsViewerDiagnosticsId(String viewerId) 
	{
		AnalyticsPlugin.setViewerDiagnosticsId(viewerId);
	}

	/*
	 * Sets viewerId for MediaAnalytics plugin
	 */
	@Override
	public void setMediaAnalyticsViewerId(String viewerId) 
	{
		AnalyticsPlugin.setViewerId(viewerId);
	}

    // Callback implementation used in the Plugin reference
    private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks()
	{
    	@Override
		public String viewSize() 
		{
        	return String.valueOf(mThis.getWidth()) + "x" + String.valueOf(mThis.getHeight());
		}

		@Override
		public String videoSize() 
		{
			return String.valueOf(mThis.getVideoWidth()) + "x" + String.valueOf(mThis.getVideoHeight());
		}

		@Override
		public String streamURL() 
		{
			return mStreamUrl;
		}

		@Override
		public float streamLength() 
		{
			return mThis.getDuration() * 1000.0F;		// Duration media SDK value is in secs
		}

		@Override
		public float streamHeadPosition() 
		{
			return mThis.getTimePosition() * 1000.0F;  // Time position is in secs
		}

		@Override
		public String serverIP() 
		{
			String serverIP = mThis.getServerIp();
			if (serverIP != "")
				serverIP += ":" + mThis.getServerPort();

			return serverIP;
		}

		@Override
		public float playBackRate() 
		{
			return mThis.getCurrentBitrate();       // Reports back the bps value
		}

		@Override
		public boolean isLive() 
		{
			return mIsLiveStream;  // Defines if it is live or on demand content (to set PlayType)
		}

		@Override
		public float getFps() 
		{
			return 25;          // Fixed value
		}

		@Override
		public int droppedFrames() 
		{
			return 0;          //  No support from the SDK
		}

		@Override
		public long bytesLoaded() 
		{
			return mThis.getBytesLoaded();
		}


		@Override
		public boolean isPlaying() 
		{
			return mThis.isPlaying();
		}
	};	

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void setDefaultAudioConfig(int sample_rate, int channels)
	{
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public String getStreamUrl() 
	{
		return mStreamUrl;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public AMPFeed getFeed()
	{
		return mAMPFeed;
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the last error captured by the SDK controller or library
	 */
	@Override
	public int getLastErrorCode()
	{
		return mLastErrorCode;
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------

	private void recoverPlayback()
	{
		// Same teardown as a bitrate switch: errors from the old player are ignored, a fresh
		// player is created, and the switch flag makes the next prepare count as a switch rather
		// than a new play.
		mClosingPreviousSession = true;
		
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		initializeMediaPlayer();
		
		fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING);    // Buffer empty while recovering

		// Recovers playing using the same bitrate as before
        if (sendMessageToService(AkamaiHLSService.MSG_SWITCH_BITRATE, mAvailableBandwidths[mCurrentBitrate].getBitrate(), 0))
        	mIsSwitchingBitrate = true;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Selects the correct error code according the last http error received
	 * @param httpErrorCode Http error code informed
	 * @return General SDK error code
	 */
	private int getErrorCode(int httpErrorCode)
	{
		int errorCode;
		
		// 403 gives 3, other 4xx and 5xx codes give 2, and anything else, including 0 or a 3xx,
		// gives 1.
		if (httpErrorCode == 403)
			errorCode = ERROR_NETWORK_SECURITY_ISSUE;
		else if ((httpErrorCode >= 400) && (httpErrorCode < 600))
			errorCode = ERROR_NETWORK_RESOURCE_DONT_EXIST;
		else
			errorCode = ERROR_NETWORK_UNAVAILABLE;
		
		return errorCode;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------	
	/**
	 * Checks if a specific bitrate can be played
	 * @param iBitrateIndex Index of the bitrate to be checked
	 * @return True if the bitrate can be decoded and false otherwise
	 */
	@Override
	public Boolean isBitrateSupported(int iBitrateIndex)
	{
		if ((iBitrateIndex < 0) || (iBitrateIndex >= mAvailableBandwidths.length))
			return false;

		// Receives the VariantItem of the bitrate requested
		final VariantItem variant = mAvailableBandwidths[iBitrateIndex];
		
		// Applies both checks regardless of the two protection flags.
		if (isBitrateResolutionSupported(variant) &&
			isBitrateVideoCodecSupported(variant))
			return true;
		else
			return false;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------	
	/**
	 * Checks if a specific bitrate can be played considering resolution of the bitrate 
	 * @param variant Bitrate to be checked
	 * @return True if the bitrate can be decoded and false otherwise
	 */
	private Boolean isBitrateResolutionSupported(final VariantItem variant)
	{
		int videoWidth  = variant.getWidth();
		int videoHeight = variant.getHeight();

		// If such values are still not loaded, returns true
		if ((mScreenDensity == 0) || (videoHeight == 0) || (videoWidth == 0))
			return true;
		
		// Density 240 and resolutions up to 800x600 are always allowed
		if ((mScreenDensity == 240) || ((videoWidth <= 800) && (videoHeight <= 600)))
			return true;
			
		
		// Checks if video dimensions are bigger than the screen ones
		int screenLongSide, screenShortSide;
		// Screen sides are ordered longest first, so the check does not depend on the orientation
		// at construction. For example, a 1080x1920 portrait reading becomes 1920x1080, which
		// accepts 1280x720 and rejects 2560x1440.
		if (mMaxScreenWidth > mMaxScreenHeight) 
		{
			screenLongSide = mMaxScreenWidth;
			screenShortSide = mMaxScreenHeight;
		} 
		else 
		{
			screenLongSide = mMaxScreenHeight;
			screenShortSide = mMaxScreenWidth;
		}

		// Check if the resolution of the bitrate to be checked is lower or equal to the resolution of the screen which is going to display the video
		if ((videoWidth <= screenLongSide) && (videoHeight <= screenShortSide))
			return true;
		else
			return false;		
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------	
	/**
	 * Checks if a specific bitrate can be played considering video codec of the bitrate 
	 * @param variant Bitrate to be checked
	 * @return True if the bitrate can be decoded and false otherwise
	 */
	private Boolean isBitrateVideoCodecSupported(final VariantItem variant)
	{
		// An empty profile is accepted. Otherwise only the exact, case-sensitive string Baseline
		// passes.
		if ((variant.getVideoProfile().length() > 0) && !variant.getVideoProfile().equals("Baseline"))
			return false;
		else
			return true;
	}

	@Override
	public void clearRenderBuffer()
	{
		// Not implemented
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public int[] getLocationOnScreen()
	{
		try
		{
			int[] videoLocation = new int[2];
			super.getLocationOnScreen(videoLocation);
			
			return videoLocation;
		}
		catch (Exception ex)
		{
			Log.w(TAG, "getLocationOnScreen: " + ex.getMessage());
			
			// Falls back to 0,0 if the view cannot report its location.
			return new int[2];
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void setInitialSeekingPosition(int iInNewPos)
	{
		// Not used by the hardware decoding module
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public long getLastPTS() 
	{
		// Not used by the hardware decoding module
		return 0;
	}

	@Override
	public void setForceFormatChange(boolean value) 
	{	
	}  
	
	// Callback for Segment progress
	@Override
	public void onSegmentProgress(String segmentUrl, int segmentOffset)
	{
        fireExtendedEvent(2, segmentUrl, segmentOffset);
    }
	
    /**
     * Not used by the hardware decoding module
     * @param bInValue Ignored
     */
	@Override
	public void setHardwareSeekingProtection(boolean bInValue)
	{
	}
	
    /**
     * Sets a hint value to the Akamai internal algorithm to select the initial bitrate.
     * @param bitrate Bandwidth value in bps
     */
	@Override
	public void setAkamaiAlgorithmValue(int bitrate) 
	{
		// Negative values are ignored and keep the previous hint.
		if (bitrate >= 0)
			mAkamaiStartingBitrate = bitrate;
	}
	
	
    /**
     * Not used by the hardware decoding module
     * @param value Ignored
     */
	@Override
	public void setForceOMXdecoding(boolean value) 
	{
	}

	// Sets the background color on the main thread
	@Override
    public void setBackgroundColor(final int color) {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				VideoPlayerViewHardware.super.setBackgroundColor(color);
			}
		};
		// The View call is posted to the main looper, so callers on other threads do not touch the
		// view directly.
		mainHandler.post(myRunnable);
	
    }
}
