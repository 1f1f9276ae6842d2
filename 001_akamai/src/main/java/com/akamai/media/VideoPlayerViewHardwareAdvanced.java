package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.media.hls.BandwidthManager;
import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.MemoryBufferProcessor;
import com.akamai.media.hls.PlayingSegmentInfo;
import com.akamai.media.hls.PositionResult;
import com.akamai.media.hls.SeekResult;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SurfaceView that plays HLS through a hardware codec helper. It runs the session state machine,
 * feeds downloaded segments to the decoder, handles seeks and bitrate switches, and relays events
 * to listeners and the analytics plugin.
 */
public class VideoPlayerViewHardwareAdvanced extends SurfaceView implements SurfaceHolder.Callback, MemoryBufferProcessor, VideoPlayerView, IStreamPropertiesChange, AMPFeedLoader.AMPFeedLoaderListener
{
	
		// Logging tag
		private static final String TAG = "VideoPlayerViewHardwareAdvanced";
		
		// Message used for the playback progress loop.
		private static final int MSG_PROGRESS = 1;
		
		// Hardware decoding  
		private IPlayerCodecHelper mPlayerCodecHelper;
		
		// List of player event listeners.
		private ArrayList<IPlayerEventsListener> mListeners = new ArrayList<IPlayerEventsListener>();
		
		// List of segment info listeners.
		private ArrayList<ISegmentInfoListener> mSegmentInfoListeners = new ArrayList<ISegmentInfoListener>();	
		
		// Delay (ms) used by the hardware seeking protection.
		private static final int MULTIPLE_SEEKS_PROTECTION_DELAY = 3000;
		
		// Surface 
		private SurfaceHolder mVideoSurfaceHolder;
		
		// Playing state
		private boolean mPaused = false;
		
		/**
		 * Result of createStreamingMediaPlayer for the current session. It is set even when
		 * creation failed.
		 */
		private boolean mMediaPlayerCreated = false;
		
		/**
		 * True between the first enqueued segment that starts playback and the next stop or
		 * finish. It drives isPlaying and the progress loop.
		 */
		private boolean mMediaPlaybackStarted = false;
	
		// Hls client.
		private HlsClient 	mHlsClient;
		
		// Net session mode.
		private int mNetsessionMode;
		
		// The last error.
		private int mLastErrorCode;
		
		// Last HTTP error code;
		private int mLastHttpErrorCode;
		
		// Stream Url.
		private String mStreamUrl;
				
		private String mServerIp = "";
		private int 	mServerPort = 80;	
		private int 	mWidth = 0;
		private int 	mHeight = 0; 	  
		private int 	mFullscreenMode = FULLSCREEN_MODE_KEEP_ASPECT_RATIO;
		private int 	mVideoWidth = 0;  
		private int 	mVideoHeight = 0; 
		private int 	mVideoFrameRate = 0;
		
		// Playback waits for the surface dimensions.
		private boolean mPendingPlay = false;
		/**
		 * Set once the view is detached. Play and resize tasks already queued on mPlayHandler
		 * check it and return without touching the released codec.
		 */
		private boolean mQuit = false;
		private boolean mIsSegmentProcessing = false;
		
		// Available bandwidths
		private VariantItem[] mAvailableBandwidths;
		/**
		 * Default ceiling handed to the bitrate selector when a master playlist loads.
		 * setMaxBitrate also updates a live selector.
		 */
		private int mMaxBitrate = 8000000;
		private int mInitialBitrateSelection = HLS_STARTING_ALGORITHM_APPLE;
		/**
		 * Counts enqueued segments up to a cap of 10. Seeking resets it to 0.
		 */
		private int mSamplesInCache = 0;
		
		/**
		 * Session states. A new play is only accepted without a prior stop from IS_INITIALIZED or
		 * IS_STOPPED. processBuffer accepts data only in IS_WAITING_FOR_START or IS_PLAYING.
		 */
		private enum ServerState 
		{		
			IS_INITIALIZED,				// Set when the class is initialized.
			IS_STOPPED,					// Set when stop.
			IS_MAIN_PLAY_LIST_OBTAINED,	// Main playlist was retrieved.
			IS_WAITING_FOR_START,		// Server is waiting for the starting.
			IS_PLAYING
		}	
	
	// The server state.
	private ServerState mServerState = ServerState.IS_INITIALIZED;	
		
	/**
	 * -1 makes the first progress tick always report a position, because no real position equals
	 * it.
	 */
	private int    mLastReportedPosition;	
	private int    mLastReportedBandwidth;
	
	// Last seeking operation
	private SeekResult mLastSeekOperation = null;
	/**
	 * Integer.MIN_VALUE means no seek is waiting. Any other value is a seek target held until a
	 * bitrate switch, loading or the timestamp offset allows it to run.
	 */
	private int mDelayedSeekPos = Integer.MIN_VALUE;
	
	// Bitrate management.
		private BitrateSelector mBitrateSelector = null;
	private BandwidthManager mBandwidthManager;
	
	// Bitrate switching
	private enum BitrateSwitchState
	{
		/**
		 * NO_SWITCH -> SWITCH_REQUESTED when processBuffer schedules a switch, -> SWITCH_PROCESSED
		 * when the timer task performs it, -> NO_SWITCH when the next buffer is enqueued as a
		 * format change.
		 */
		NO_SWITCH,
		SWITCH_REQUESTED,
		SWITCH_PROCESSED
	}
	
		private BitrateSwitchState mBitrateSwitchState = BitrateSwitchState.NO_SWITCH;
	
	//Screen maximum dimensions:
	private int mMaxScreenWidth = 0;
	private int mMaxScreenHeight = 0;
	
	//Screen density:
	private int mScreenDensity = 0;
	
	//Audio mode:
	private boolean mAudioMode = false;
		
	//Context
	private Context mContext = null;
		
		// This object.
		private VideoPlayerViewHardwareAdvanced mThis;
		
		// Media Analytics Plugin:
		private AnalyticsPlugin mAnalyticsPlugin = null; 
		
		// License manager.
		private LicenseManager mLicenseManager;
		
		// License.
		private String mLicense = "";
		
		// Is license valid.
		private boolean mIsLicenseValid = false;
		
		// Position to start the playback from.
		private int mStartPosition = -1;			
		
		// Current position in DVR (in seconds).
		private int mPositionInDVR = 0;
		
		// Position as date.
		private Date mPositionAsDate = null;
		
		// Initial live time.
		private int mInitialLiveTime = -1;
		
		// Initial live date.
		private Date mInitialLiveDate = null;
		
		// Is in loading state, and this is checked to delay seeking operations
		private boolean mIsLoading = false;
		
		// Flag to disable the dynamic bitrate switching.
		private boolean mManualBitrateSwitching = false;
		
		// Playback finished flag.
		private boolean mFinished = false;
		
		// Was paused before seeking.
		private boolean mWasPausedBeforeSeeking = false;
		
		// Bitrate before the last switch.
		private long mBitrateBeforeSwitch = -1;
		
		//Flag to identify when the plugin has paused loading of the media URL.
		private boolean mLoadWasInterruptedByPlugin = false;
		
		/**
		 * Decoder timestamp that corresponds to position 0. Zero means not measured yet. Seeks and
		 * scheduled switches wait until it becomes non-zero.
		 */
		private long mSegmentTSoffset = 0;
		
		private long mInitialTSFix = -1;
		
		// Force resets the TS at bitrate switch (and seeking)
		private boolean mForceFormatChange = false;
		
		// Force use of the OpenMax decoding module
		private boolean mForceOMXdecoding = false;
		
		// Hardware seeking protection.
		private boolean mHardwareSeekingProtection = false;
		
		/*** Seeking is not completed until the first packet with the discontinuity flag 
		 * is inserted in the hardware decoder. In the meantime additional seek operations 
		 * cannot be processed. This is used to monitor and correctly decide 
		 * if additional seeks must be discarded ***/ 
		
		private boolean mIsSeekRequested = false;
		
		// Hashtable to hold media analytics dimensions:
		private Hashtable<String, String> mAnalyticsDimensions = null;
		
		// Cached media analytics config url:
		private String mAnalyticsConfigUrl = null;
		
		// Force Resume call to media analytics SDK upon load request:
		private boolean mAnalyticsForceResume = false;
		
		/**
		 * Reentrant, so a thread holding it can call seekInternal or stop, which take it again,
		 * without blocking itself.
		 */
		private final Lock mLock = new ReentrantLock();
		
		private boolean mAutomaticResume = false;
		
		private boolean mNeedToRestorePlayingVideo = false;
		
		private int     mLastPlayingPosition = -1;
		
	// This is used to handle the Akamai algorithm
	private int mAkamaiStartingBitrate = 300000;
	
// ----------------------------------------------------------
// Progress bar.
	
	private View mProgressBar = null;
	
	// ---------------------------------------------------------
	// Multithread support.
	
	private Object mLockObj = new Object();
	
	// Incoming url.
	private String mDelayedUrl = null;
	/**
	 * A play or stop requested while loading is stored here and replayed once playback starts.
	 * Only the latest request survives.
	 */
	private boolean mDelayedAudioOnly = false;
	private int mDelayedPosition = 0;
	private boolean mDelayedStop = false;
	
	// Error analysis
	
	// Force fallback to OpenMax, when MediaCodec fails...
	private boolean mOMXfallback = false;
	
	// ---------------------------------------------------------
	// Internet debug.
	private Boolean mDebuggingActive = false;
	private String mDebugUrl;
	
	// ---------------------------------------------------------
	// AMPFeed.
	private AMPFeed mAMPFeed = null;
	
	// ---------------------------------------------------------
	// Activity resuming
	private boolean mResumingAfterActivityResume = false;
	
	// ---------------------------------------------------------
	// Segment timer.
	private SegmentTimer mSegmentTimer;
	
	// Handler bound to the main looper.
	Handler mainHandler;

	public VideoPlayerViewHardwareAdvanced(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize(context);
		
	}

	public VideoPlayerViewHardwareAdvanced(Context context) 
	{
		super(context);
		initialize(context);
	}
	
	
	/**
	 * Shared by both constructors. The codec helper, HLS client and segment timer must all exist
	 * before any play call, because playInternalUrl and processBuffer use them without null
	 * checks.
	 */
	private void initialize(Context context) 
	{
		mContext = context;
		mainHandler=new Handler(mContext.getMainLooper());
		mThis = this;	
		
		mLastSeekOperation = null;
		mPaused = false;
		mMediaPlaybackStarted = false;
		mAudioMode = false;
		mWasPausedBeforeSeeking = false;
		mIsSeekRequested = false;
		mVideoSurfaceHolder = getHolder();
		mVideoSurfaceHolder.addCallback(this);   // This class will be notified by calls to surfaceChanged, surfaceCreated, surfaceDestroyed.
		
		
		// Create the hardware helper used to interact with the Java layer and the native media engine
		if (Utils.isAndroid412rAbove())  
		{
			// Use MediaCodec if Android 4.1.2 and above
			Log.d(TAG, "Using MediaCodec HW Adv decoding module");
		
			mPlayerCodecHelper = new MediaCodecHelper();
		}
		else
		{
			// Use OMX if Android below 4.1.2
			Log.d(TAG, "Using OMX HW Adv decoding module");
		
			mPlayerCodecHelper = new NativeMediaPlayerHelper();			
		}
		
		
		// Init of callbacks and engine
		mPlayerCodecHelper.initEventCallbacks();
		mPlayerCodecHelper.initNativeEngine();	
		mPlayerCodecHelper.setOnStreamPropertiesChange(this);
		
		//Create License manager.
		mLicenseManager = new LicenseManager(mContext);		
		
		// Create the bandwidth manager.
		mBandwidthManager = new BandwidthManager();
		
		// We create the HLS client.
		mHlsClient = new HlsClient(this);
		
		// Segment timer.
		mSegmentTimer = new SegmentTimer(this);
		mSegmentTimer.start("");
		
		// Obtains the maximum screen dimensions
		WindowManager wndManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    // getWidth and getHeight give the screen size in its current orientation.
	    // isBitrateResolutionSupported compares against the larger and smaller of the two.
	    if (wndManager != null)
	    {
	    	Display display = wndManager.getDefaultDisplay();
	    	if (display != null) 
	    	{
	    		mMaxScreenWidth = display.getWidth();
	    		mMaxScreenHeight = display.getHeight();
	    		
	    		// We also obtain the screen density
	    		DisplayMetrics displayMetrics = new DisplayMetrics();
	    		display.getMetrics(displayMetrics);
	    		mScreenDensity = displayMetrics.densityDpi;
	    	}
	    	
	    	LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
	    }
	}
	
	/**
	 * Forces the OMX decoding module.
	 */
	private void setOMXDecodingEngine()
	{   
		Log.d(TAG, "Forcing OMX HW Adv decoding module");
		
		mPlayerCodecHelper = new NativeMediaPlayerHelper();
		
		// Init of callbacks and engine
		mPlayerCodecHelper.initEventCallbacks();
		mPlayerCodecHelper.initNativeEngine();	
		mPlayerCodecHelper.setOnStreamPropertiesChange(this);
	}

	
	/**
	 * This method is used to start the playback.
	 * @param sInUrl	Url to be played.
	 */
	@Override
	public void playUrl(String sInUrl) 
	{
		// Every public play entry point records the URL in the current feed, so the feed and the
		// playing stream stay in step.
		if (mAMPFeed != null)
		{
			// Save the feed url.
			mAMPFeed.setStreamUrl(sInUrl);
		}
		
		playInternalUrl(sInUrl, false, -1);
	}
	
	/**
	 * This method is used to start the playback.
	 * @param sInUrl	Url to be played.
	 * @param position	Start position.
	 */
	@Override
	public void playUrl(String sInUrl, int position)
	{
		if (mAMPFeed != null)
		{
			// Save the feed url.
			mAMPFeed.setStreamUrl(sInUrl);
		}
		
		playInternalUrl(sInUrl, false, position);
	}
	
	/**
	 * This method is used to start audio only playback.
	 * @param sInUrl	Url to be played.
	 */
	public void playAudioUrl(String sInUrl) 
	{
		if (mAMPFeed != null)
		{
			// Save the feed url.
			mAMPFeed.setStreamUrl(sInUrl);
		}
						
		playInternalUrl(sInUrl, true, -1);
	}
		
	/**
	 * This method is used to start audio only playback.
	 * @param sInUrl	Url to be played.
	 * @param startPosition	Start position.
	 */
	@Override
	public void playAudioUrl(String sInUrl, int startPosition)
	{
		if (mAMPFeed != null)
		{
			// Save the feed url.
			mAMPFeed.setStreamUrl(sInUrl);
		}
				
		playInternalUrl(sInUrl, true, startPosition);
	}
	
	/**
	 * This method is used to start the playback from an AMP feed Url.
	 * @param sInUrl	Feed url.
	 */
	@Override
	public void playFeedFromUrl(String sInUrl) 
	{
		// Loading runs on an AsyncTask, so this returns at once. Playback starts from feedLoaded.
		AMPFeedLoader feedLoader = new AMPFeedLoader(this);
		feedLoader.execute(sInUrl);
	}
	
	/**
	 * This is called when the feed loading finishes.
	 * @param feed		Loaded AMP Feed.
	 */
	public void feedLoaded(AMPFeed feed)
	{
		// A null feed means loading failed. It is reported as error code 4 with the error event, and
		// nothing is played.
		if (feed == null)
		{
			mAMPFeed = null;
			
			// Feed loading error.
			mLastErrorCode = ERROR_FORMAT_UNKNOWN;
			fireEvent(PLAYER_EVENT_TYPE_ERROR); // error
			
			return;
		}
		
		// A feed with no stream URL leaves the previous feed and session untouched.
		if (feed.getStreamUrl() != null)
		{
			mAMPFeed = feed;
			playUrl(feed.getStreamUrl());
		}
	}
	
	/**
	 * This method is used to start the playback from an AMP feed JSON data.
	 * @param sJsonData	Feed data.
	 */
	@Override
	public void playFeedFromJson(String sJsonData)
	{
		// Parse the json data.
		AMPFeed feed = new AMPFeed();
		feed.loadFeedFromString(sJsonData);
		
		// The feed is kept even without a stream URL, unlike feedLoaded.
		mAMPFeed = feed;
		if (feed.getStreamUrl() != null)
		{
			// This will start the playback.
			playUrl(feed.getStreamUrl());
		}
	}	
	
	/**
	 * This method is used to start the playback from an url.
	 * @param sInUrl Url to start the playback.
	 * @param bInOnlyAudio Flag to indicate if the Url is audio-only.
	 */
	public void playInternalUrl(String sInUrl, boolean bInOnlyAudio, int startPosition)
	{		
		// Serialized with stop and the codec teardown paths on mLockObj.
		synchronized(mLockObj)
		{
			LogManager.log(TAG, "Android SDK 5.26.0. URL: " + sInUrl);
		
			// If it is loading, we save the url and wait for the previous playback to stop.
			if (mIsLoading)
			{
				Log.d(TAG, "Media is loading: delaying playback");
				
				// While a previous load is still in progress, only the latest request is
				// remembered. processBuffer replays it once the previous load reaches playback.
				delayedPlayback(sInUrl, bInOnlyAudio, startPosition);
				return;
			}
									
			// Clears any remembered request so it is not replayed after this one starts.
			mDelayedUrl = null;						
			
			// Checks the state.
			if ((mServerState != ServerState.IS_INITIALIZED) && (mServerState != ServerState.IS_STOPPED))
			{						
				// Any other state means a session is still open. It is torn down, with the codec
				// released, before the new one starts.
				LogManager.log(TAG, "playInternalUrl: Invalid service state: " + mServerState);
				
				// First of all, we stop the previous session.
				stop(true);
			}
											
			// We set the server state as loading.
			mIsLoading = true;	
			
			// We reset values stored by the previous playback
			mFinished = false;
			mPaused = false;
			
			mStreamUrl = sInUrl;
			mAudioMode = bInOnlyAudio;
			mLastHttpErrorCode = 0;
			mLastErrorCode = 0;
			mInitialLiveTime = -1;
			mInitialLiveDate = null;				// used for live pos.
			mMediaPlaybackStarted = false;
			mSamplesInCache = 0;
						
			mVideoWidth = 0;
			mVideoHeight = 0;
			mVideoFrameRate = 0;
			
			// Reset so the first progress tick of the new session always fires a position event.
			mLastReportedPosition = -1;
			mLastReportedBandwidth = 0;
			
			mWasPausedBeforeSeeking = false;
			mDelayedSeekPos = Integer.MIN_VALUE;
			
			// -1 starts at the default position chosen by the HLS client.
			mStartPosition = startPosition;
			
			// Reset the initial timestamp (needed for PTS correction)
			mInitialTSFix = -1;
			mSegmentTSoffset = 0;
			
			// If OMX is forced, we reassign the decoding module
			if (mForceOMXdecoding && !mAudioMode && !(mPlayerCodecHelper instanceof NativeMediaPlayerHelper)) 
				setOMXDecodingEngine();
							
			// Send load request to analytics plugin for stream URL
			if (mAnalyticsPlugin != null)
			{
				// Set Media Analytics configurations, if changed
				if (mAnalyticsForceResume)
					setMediaAnalyticsConfigUrl(mAnalyticsConfigUrl);

				// When the previous session ended through stop(true), mAnalyticsForceResume was
				// set. Re-applying the config URL above then creates a fresh plugin before the
				// session init.
				mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
			}
			
			// Fire the loading event.
			mLoadWasInterruptedByPlugin = !fireEvent(PLAYER_EVENT_TYPE_LOAD_REQUESTED);
			// fireEvent returns false if any listener vetoed the loading event. Playback then
			// stays unstarted until resume calls requestPlaybackStart.
			if (mLoadWasInterruptedByPlugin == false)
			{
				requestPlaybackStart();
			}
			
			mResumingAfterActivityResume = false;
		}	
	}
		
	/**
	 * The loading event tells listeners the session is being reset. It is suppressed during an OpenMax retry
	 * so the retry looks like the same session.
	 */
	private void requestPlaybackStart()
	{	
		// Reset the bandwidth manager.
		mBandwidthManager.reset();
		
		// Notify the player of the reset.
		if (!mOMXfallback)
			fireEvent(PLAYER_EVENT_TYPE_LOADING);
				
		loadServerParameters();
		
		synchronized (this) 
		{
			// Video playback needs the surface size. If surfaceChanged has not reported one yet,
			// surfaceChanged starts the play instead. Audio-only playback does not wait.
			if (((mWidth == 0) || (mHeight == 0)) && (!mAudioMode))
    		{
    			// If changes have not yet been applied, playback is delayed until they are done
    			mPendingPlay = true;
    		} 
    		else
    		{	    				    		
    			// We request the playback start.
    			mPendingPlay = false;
    			// Posted rather than called, so playInternal runs on mPlayHandler's thread after
    			// this call returns.
    			mPlayHandler.postDelayed(mPlayTask, 50);    			
    		}
		}
	}
	
	/*
	* This method is called by mPlayTask to start the playback.
	*/
	private void playInternal(int iWidth, int iHeight, String sInUrl)
	{	
		// Runs from mPlayTask. The license is re-checked on every start, and an invalid license
		// ends loading with the error event.
		LogManager.log(TAG, "playInternal");
		
		// Check the license.
		mIsLicenseValid = mLicenseManager.checkLicense(mLicense);
		if (!mIsLicenseValid)
		{
			LogManager.error("AkamaiPlayer", "There was an error while checking the license");
			
			// The error is send and we prevent the start.
			fireEvent(PLAYER_EVENT_TYPE_ERROR);
			
			mIsLoading = false;
			return;
		}
			
		// Code to set the native media player.
		try
		{
			if (!mAudioMode)
			{
				Surface s = mVideoSurfaceHolder.getSurface();
				if (s != null)
				{
					// Sets the surface to the helper object
					mPlayerCodecHelper.setSurface(s);
				}				
			}
			
			// Creates the common native engine level media player object			
			mMediaPlayerCreated = mPlayerCodecHelper.createStreamingMediaPlayer();
			// A creation failure is only logged. The playlist still loads, and problems surface
			// later through processBuffer or onError.
			if (!mMediaPlayerCreated) 
			{
				LogManager.error(TAG, "Error while creating the native media player");
			}
			
			// We start the main playlist loading.
			new MainPlaylistLoader(mThis).execute(sInUrl);		
						
		}
		catch (Exception e)
		{
			LogManager.error(TAG, "Error while creating the native media player: " + e.getMessage());
			
			fireEvent(PLAYER_EVENT_TYPE_ERROR);
			
			mIsLoading = false;
			mOMXfallback = false;
		}					
	}
	
	// Async task for the main playlist retrieval.
	private class MainPlaylistLoader extends AsyncTask<String, Void, String>
	{
		private VideoPlayerViewHardwareAdvanced mHardwareAdv;
		
		public MainPlaylistLoader(VideoPlayerViewHardwareAdvanced hardwareAdv)
		{
			mHardwareAdv = hardwareAdv;
		}
				
		@Override
		protected void onPostExecute(String result) 
		{
	         super.onPostExecute(result);
	    }

		@Override
		protected String doInBackground(String... params) 
		{
			// Runs off the main thread because loadMainPlaylist does network I/O. The result
			// string is not used.
			String url = params[0];
						
			mHardwareAdv.loadMainPlaylist(url);
			
			return url;
		}				
	}
	
	/**
	 * Loads the master playlist from the specified url.
	 * @param url		Url of the master playlist.
	 */
	private void loadMainPlaylist(String url)
	{
		// Load the main playlist.
		LogManager.log(TAG, "Loading the master playlist");
		// Variants are kept in playlist order. calculateBestBitrate and getIndexByBitrate assume
		// that order is ascending by bitrate.
		mAvailableBandwidths = mHlsClient.loadMainPlaylist(url);
		
		if(mAvailableBandwidths != null)
		{
			for (VariantItem bt : mAvailableBandwidths)
			{
				LogManager.log(TAG, "Bitrate: " + bt.getBitrate());
			}
		}
		
		// A null or empty variant list ends loading. The mFinished check stops an error from being
		// reported for a session the user already stopped.
		if (mAvailableBandwidths == null || mAvailableBandwidths.length == 0)
		{
			LogManager.error(TAG, "There was an error while trying to load the master playlists or the playlist was empty");
			
			if (!mFinished)
			{
				mServerState = ServerState.IS_STOPPED;
				
				// The error is send and we prevent the start.
				fireEvent(PLAYER_EVENT_TYPE_ERROR);
			}
			
			mIsLoading = false;
			return;
		}
		else
		{
			mServerState = ServerState.IS_MAIN_PLAY_LIST_OBTAINED;
		}
				
		// Creates the bitrate selector.
		mBitrateSelector = new BitrateSelector(mHlsClient, mAvailableBandwidths, mMaxBitrate, mInitialBitrateSelection, mAkamaiStartingBitrate);
		mBitrateSelector.setManualBitrateSwitching(mManualBitrateSwitching);
		
		// A negative index means no usable starting variant, which is treated like a playlist
		// failure.
		int startingBitrate = mBitrateSelector.getStartingBitrate();
		
		if (startingBitrate < 0)
		{
			LogManager.error(TAG, "There was an error while trying to set the starting bitrate");
			
			if (!mFinished)
			{
				mServerState = ServerState.IS_STOPPED;
				
				// The error is send and we prevent the start.
				fireEvent(PLAYER_EVENT_TYPE_ERROR);
			}
			
			mIsLoading = false;
			return;
		}
		
		LogManager.log(TAG, "Starting playing bitrate: " + startingBitrate);
				
		// Start the client
		mServerState = ServerState.IS_WAITING_FOR_START;
		// From here processBuffer receives segments. The first accepted one moves the state to
		// IS_PLAYING.
		mHlsClient.start(startingBitrate, -1, -1, mStartPosition, true);				
	}
	
	
		/**
		 * Resolves the streaming server IP and port in the background.
		 */
		private void loadServerParameters()
		{
			// Runs on its own thread because of DNS resolution. It writes mServerIp and
			// mServerPort, which are read later for analytics and stay at their old values if
			// resolution fails.
			Thread t = new Thread()
	   		{
	   				@Override
	   				public void run()
	   				{
	   					try 
	   					{
	   						URL url = new URL(mStreamUrl);
	   						String host = url.getHost();
	   						InetAddress address = InetAddress.getByName(host);
	   						mServerIp = address.getHostAddress();
	   						// java.net.URL returns -1 here when the URL has no explicit port; the scheme's
	   						// default port is used then.
	   						mServerPort = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
	   					
	   					} 
	   					catch (UnknownHostException e) 
	   					{
	   						e.printStackTrace();
	   					} catch (MalformedURLException e) {
	   						e.printStackTrace();
	   					}
	   				}
			};
				
			t.start();				
		}
			
		

	/**
	 * This method is used to pause the playback. 
	 */
	public void pause()
	{		    		
		// Any queued or delayed seek is dropped. After a pause a seek must be issued again.
		mPaused = true;
		
		if (mPlayerCodecHelper != null)
		{
			mPlayerCodecHelper.setPlayingPauseState(false);
		}
		
		// Reset the delayed seeking position.
		mDelayedSeekPos = Integer.MIN_VALUE;
		mLastSeekOperation = null;
		mIsSeekRequested = false;
		
		// Send the paused event.
		fireEvent(PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
		
		// Notify Media Analytics Plug-in		
		if (mAnalyticsPlugin != null)
		{
			mAnalyticsPlugin.handlePause();
		}
	}
	
    /**
     * Returns true if loading of the stream has been interrupted by the plugin.
     */
	@Override
	public boolean isPlaybackProcessInterrupted()
	{
		return mLoadWasInterruptedByPlugin;
	}
	
	/**
	 * This method is used to resume the playback. 
	 */
	public void resume()
	{		
		// If a listener vetoed loading, resume starts the load instead of unpausing. Pause state
		// and analytics resume are not touched in that case.
		if (mLoadWasInterruptedByPlugin)
		{	
			LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
			
			// Reset the flags.
			mLoadWasInterruptedByPlugin = false;
										
			requestPlaybackStart();
		}
		else
		{			
			mPaused = false;	
					
			if (mPlayerCodecHelper != null)
			{
				mPlayerCodecHelper.setPlayingPauseState(true);
			}
			
			// Send the resumed event.
			fireEvent(PLAYER_EVENT_TYPE_RESUME_REQUESTED);		
		
			// Notify Media Analytics Plug-in
			if (mAnalyticsPlugin != null)
			{
				mAnalyticsPlugin.handleResume(false);				
			}
		}		
	}
	
	
	/**
	 * This method is used to stop the playback. 
	 */
	public void stop()
	{		
		synchronized(mLockObj)
		{	
			// A stop during loading is deferred. processBuffer performs it once the first segment
			// has started playback, so the half-built session is not torn down mid-load.
			if (mIsLoading)
			{
				Log.d(TAG, "Media is loading: delaying stop");
				
				// The stop is performed once the loading finishes.
				delayedStop();				
			}
			else
			{
				// The stop must be performed if the are valid sessions.
				if (mServerState != ServerState.IS_STOPPED)
				{				
					// Set the finished flag to true.
					mFinished = true;
					// Set before stop(true) so processBuffer, running on another thread, rejects
					// further buffers at once.
					mServerState = ServerState.IS_STOPPED;
			
					// Stopping frees codec resources. A later play must create the native player
					// again.
					stop(true);
					
					// Reset the delayed seeking position.
					mDelayedSeekPos = Integer.MIN_VALUE;
					mLastSeekOperation = null;
					mIsSeekRequested = false;
								
					mServerState = ServerState.IS_STOPPED;
					
					// We post the debugging data.
					if (mDebuggingActive)
						postDebugData();
					
					// No finished event during an OpenMax retry, so listeners do not see the
					// session end.
					if (!mOMXfallback)
						// Send the finished event.
						fireEvent(PLAYER_EVENT_TYPE_FINISHED);
				}
			}	
		}
	}
	
	/**
	 * This stops the player.
	 * This method is used by the public stop and other methods.
	 * @param freeResources	Releases the codec resources.
	 */
	private void stop(boolean freeResources)
	{	
		// Shared by the public stop, new-play teardown and error paths. It does not change
		// mServerState, so callers set it.
		LogManager.log(TAG, "Stopping player (" + freeResources + ")");
				
		// Releases the HLS client.
		mHlsClient.stop(freeResources);
		
		// We release the codec.
		if (freeResources && mPlayerCodecHelper != null)
		{
			// Stops the current playing.
			mPlayerCodecHelper.setPlayingPauseState(false);
			
			// Release the player resources at the native level
			mPlayerCodecHelper.releasePlayer();
		}
		
		// We set the flags.
		mMediaPlaybackStarted = false;
	
		// Notify Media Analytics Plug-in
		if (mAnalyticsPlugin != null)
		{
			mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
			
			// Makes the next playInternalUrl rebuild the analytics plugin, since this session's
			// play end has already been reported.
			mAnalyticsForceResume = true;
		}
	}
		
	
    /**
     * Called when the surface format or size changes; starts a pending playback.
     */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
    	LogManager.log(TAG, "surfaceChanged format=" + format + ", width=" + width + ", height=" + height);
    	
    	synchronized (this) 
    	{    		    		
    	    // Stores the latest surface size. requestPlaybackStart uses it to decide whether a
    	    // video play can start now.
    	    if (((mWidth != width) || (mHeight != height)))
    	    {    	    	    	    	
    	    	mWidth = width;
    	    	mHeight = height;
    	    }
    	    
    	    // Starts a play that requestPlaybackStart deferred for lack of a surface size. It
    	    // waits 200 ms instead of 50 ms.
    	    if (mPendingPlay)
    	    {
    	    	mPendingPlay = false;
    	    	mPlayHandler.postDelayed(mPlayTask, 200); 	
    	    }
		}
    }

    /**
     * Called when the surface is created; passes it to the codec helper for video playback.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
		// Audio-only sessions never attach a surface to the codec.
		if(!mAudioMode)
		{
			if (mPlayerCodecHelper != null)
			{
				Surface surface = holder.getSurface();
				mPlayerCodecHelper.setSurface(surface);
			}
			else
			{
				LogManager.log(TAG, "Surface could not be set. Native Media player not created");
			}
		}
    }
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	Log.v(TAG, "surfaceDestroyed");
    }
    
    /**
     *  method is called by the hls media engine to get the segment data
     */
    public boolean processBuffer(String url, byte[] data, int bitrate, boolean lastSegment, boolean forceDiscontinuity, int segmentPosition, int segmentOffset, boolean segmentAfterSeek)
    {
    	// Called by the HLS client for each downloaded segment. Returning false asks it not to
    	// continue normally, for example when a bitrate switch has been scheduled or the session
    	// is not active.
    	boolean res = true;
    	
    	try
    	{ 
    		// Held for the whole call so seeks and scheduled switches cannot change seek or switch
    		// state while a segment is being enqueued.
    		mLock.lock();	
    	
	    	boolean discontinuity = false;
	    	boolean formatChange = false;
	    	boolean isSeeking = false;
	    	int seekOffset = 0;
	    	
	    	Log.d(TAG, "processBuffer start: " + url);
	    	
	    	// If not initialized, we return.
	    	if (mPlayerCodecHelper == null)
	    	{
	    		// A null helper means the view was destroyed or shut down. A deferred stop is
	    		// honored here, since the normal path to it is no longer reachable.
	    		LogManager.log(TAG, "Process Buffer returning. mNativeMediaPlayer is null");
	    		
	    		// If there is a pending stop, we stop again.
	    		if (mDelayedStop)
		    	{
		    		mIsLoading = false;
		    		stop();
		    		mDelayedStop = false;
	    		}
	    		
	    		return false;
	    	}
	    	
	    	// If we are not playing, we return.
	    	if ((mServerState != ServerState.IS_PLAYING) && (mServerState != ServerState.IS_WAITING_FOR_START))
	    	{
	    		// Late segments arriving after a stop, or before the master playlist started the
	    		// client, are dropped.
	    		LogManager.log(TAG, "Process Buffer returning. State: " + mServerState);
	    		
	    		return false;
	    	}
	    	
	    	// If it is segment after seek and we are using MediaCodec we must first flush the buffer
	    	if (segmentAfterSeek && mPlayerCodecHelper instanceof MediaCodecHelper)
	    	{
	    		// MediaCodec keeps frames from the pre-seek position, so it is flushed before the
	    		// first post-seek segment. Play state is restored unless the user paused.
	    		mPlayerCodecHelper.clearBuffer();
	    		if (!mPaused)
	    		{
			    	mPlayerCodecHelper.setPlayingPauseState(true);
	    		}
	    	}
	    	
	    	// We must check if there is any seek operation.
	    	if (mLastSeekOperation != null)
	    	{	    		
	    		// If not paused, playback is resumed.
		    	if (!mPaused)
		    		mPlayerCodecHelper.setPlayingPauseState(true);	    		
		    	
	    		// The pending seek is consumed by this segment, so only the first buffer after the
	    		// seek carries the seek offset.
	    		isSeeking = true;
	    		seekOffset = mLastSeekOperation.Offset;
	    			
	    		mLastSeekOperation = null;
	    	}
	    	
	    	// We must check if there is any bitrate switch operation going on.
	    	if (getBitrateSwitchState() == BitrateSwitchState.SWITCH_PROCESSED)
	    	{	    	
	    		// First buffer after a completed switch. It is marked as a format change so the
	    		// decoder reinitializes for the new variant.
	    		formatChange = true;
	    		
	    		// Reset the switch state.
	    		setBitrateSwitchState(BitrateSwitchState.NO_SWITCH);
	    	}
	    	
	    	// Discontinuity is processed for seeks
	    	if (isSeeking && !formatChange)
	    	{
	    		// A seek inside the same variant only needs a discontinuity. A switch takes
	    		// precedence and is sent as a format change instead.
	    		discontinuity = true;
			}
	    	
	    	if (forceDiscontinuity)
	    	{
	    		discontinuity = true;
	    	}
	    	
	    	// With setForceFormatChange(true), every discontinuity, including forced ones, is also
	    	// sent as a format change.
	    	if (discontinuity && mForceFormatChange)
	    	{
				formatChange = true; // force format change on discontinuity if flag set
	    	}
	    	
	    	// This enqueues the stream into the decoder.
	    	if (mIsSeekRequested && !segmentAfterSeek) 
	    	{  	
	    		/*** ignores all segments while seek is requested ***/
	    		LogManager.log(TAG, "Enqueue buffer: ignoring segment while seek is requested");
	    		
	    		// Segments still in flight from before a seek are discarded but reported as
	    		// accepted, so the client keeps downloading.
	    		res = true;
	    		
	    	} 
	    	else 
	    	{ 
	    		/*** inserts the segment in the hardware decoder ***/ 
	    		res = mPlayerCodecHelper.enqueueBuffer(url, data, discontinuity, formatChange, bitrate, lastSegment, segmentPosition, segmentOffset);
	    	}
	    	
	    	// We simulate the buffer start to know if we are in the initial buffering process.
	    	if (mSamplesInCache < 10)	    	
	    		mSamplesInCache++;
	    	
	    	// Seek completion: buffering end, then seek end with the offset, then segment
	    	// progress. mIsSeekRequested is cleared only afterwards, so new seeks stay blocked
	    	// until then.
	    	if (isSeeking)
	    	{
	    		fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING); /*** fires a buffering end event ***/
	    	
	    		/*** checks the seeking flag ***/
	    		if(!mHardwareSeekingProtection) 
	    		{ /*** enters when hardware seeking protection flag is false ***/
	    			
	    			/*** fires the seeking end event and then the on segment progress event ***/
	    				fireExtendedEvent(PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, seekOffset, 0);
	    				fireExtendedEvent(1, url, data);
	    			
	    			/*** resets the seeking flag ***/
	    			mIsSeekRequested = false; /*** Processing of a seek is finished ***/
	    		} 
	    		else 
	    		{
	    			/*** hardware seeking protection flag is true. Fires the seeking end event and the on segment
	    			 * progress events in 3 seconds ***/ 
	    			final int seekEndOffset = seekOffset;
	    			
	    			// With hardware seeking protection on, seek end is reported 3000 ms later,
	    			// giving queued packets time to decode. Seeks stay blocked for that time as
	    			// well.
	    			Thread t = new Thread(new Runnable() 
	    			{					
	    				public void run() 
	    				{						
	    					try {
	    						// We wait for the pending packets to be decoded.
	    						Thread.sleep(MULTIPLE_SEEKS_PROTECTION_DELAY);
	    					} catch (InterruptedException e) {
	    						e.printStackTrace();
	    					}
	    					
	    					/*** resets the seeking flag ***/
	    					mIsSeekRequested = false;
	    						
	    					/*** fires seeking end and on segment progress events ***/
	    					fireExtendedEvent(PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, seekEndOffset, 0);
	    					fireExtendedEvent(1, url, data);
	    				}
	    			});	
	    					
	    			t.start();	
	    		}
	    		
	    		/**
	    		 * If it was paused before seeking, we pause again.
	    		 */
	    		if (mWasPausedBeforeSeeking)
	    		{
	    			// A paused player is resumed for the seek. It is paused again once the first
	    			// post-seek segment is queued.
	    			mWasPausedBeforeSeeking = false;	    			
	    			
		    		pause();
	    		}
	    	}
	    	else
	    	{
	    		// fires the on segment progress event
	    		fireExtendedEvent(1, url, data);    	
	    	}
	    	
	    	/**
	    	 * If it is loading, we start it now.
	    	 */
	        if (res && (mServerState == ServerState.IS_WAITING_FOR_START))
	        {        	
	        	LogManager.log(TAG, "Starting playback");
	        	
	        	// Playback starts only when the first segment was accepted, so a failed first
	        	// enqueue leaves the session waiting for the next one.
	        	mPlayerCodecHelper.setPlayingPauseState(true);
	        	
				mServerState = ServerState.IS_PLAYING;
				
				/**
				 * We send the playback start event.
				 */
				mMediaPlaybackStarted = true;	
				
				if (!mOMXfallback)
					fireEvent(PLAYER_EVENT_TYPE_STARTED);
				
				// We reset the OMX Fallback.
				mOMXfallback = false;
				
				// Resets the loading flag.
				mIsLoading = false;
					
				// If there is an incoming playback, we skip this one.
				if (mDelayedUrl != null)
				{
					// A play that arrived during loading replaces this session as soon as loading
					// finishes. The rest of this buffer's handling is skipped.
					playInternalUrl(mDelayedUrl, mDelayedAudioOnly, mDelayedPosition);
					return true;
				}
				
				// If there is a pending stop, we call the stop now.
				if (mDelayedStop)
				{
					// Cleared before stop, which would otherwise defer again if loading were still
					// set.
					mDelayedStop = false;
					stop();
					
					return true;
				}
				
				// We launch the playback progress message.
				Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS);
	            // Starts the 500 ms position loop, which re-posts itself while playback is
	            // started.
	            mPlayHandler.sendMessage(msg);
				
	        }
	        
    		// Processes the current bandwidth.
    		int currentBandwidth = mHlsClient.getClientBandwidth();
    		// The client figure is scaled by 1000 before being fed to the manager and selector.
    		// For example, 1500 becomes 1,500,000.
    		currentBandwidth = currentBandwidth * 1000;
    		
    		Log.d(TAG, "processBuffer: Current bandwidth: " + currentBandwidth);
    		
    		// We feed the bandwidth manager.
    		mBandwidthManager.addMeasurement(currentBandwidth);
    		mLastReportedBandwidth = mBandwidthManager.getEstimatedBandwidth();
    		
    		// Index of the highest variant the estimate supports with a 10% margin. It is reported
    		// to listeners only and does not trigger a switch.
    		int recommendedBitrateIndex = calculateBestBitrate(mLastReportedBandwidth);
    		
    		// Fires the bandwidth measure event.
    		fireExtendedEvent(PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE, mLastReportedBandwidth, recommendedBitrateIndex);
    		
    		// We check if the bitrate must be changed.
    		// The selector judges on the raw measurement, not on the manager's smoothed estimate.
    		boolean isBitrateSwitchNeeded = mBitrateSelector.isBitrateSwitchNeeded(url, currentBandwidth);
    		
	        LogManager.log(TAG, "Bitrate switch needed: " + isBitrateSwitchNeeded);
	        
    		// If a bitrate switch is needed, we request it here.
	        if ((isBitrateSwitchNeeded) || (mDelayedSeekPos != Integer.MIN_VALUE))
	        {  
	        	// We schedule the bitrate change.
	        	final String segmentUrl = url;
	        	
	        	// The switch, or a delayed seek, runs 200 ms later on a timer thread. This keeps
	        	// it out of the download callback that is currently holding mLock.
	        	final Timer switchTimer = new Timer();
	        	switchTimer.schedule( 
	        	        new TimerTask() {
	        	            @Override
	        	            public void run() {
	        	            	try 
	        	                {	
	        	                	// Holds mLock while polling every 20 ms until the timestamp
	        	                	// offset is known or the session finishes. Switching earlier
	        	                	// would lose the position reference.
	        	                	mLock.lock();
	        	      
	        	            		// We wait until the TS offset is calculated.
	        	                	while ((mSegmentTSoffset == 0) && (!mFinished))
	        	                    {
	        	                		try
	        	                		{
	        	                			Thread.sleep(20);
	        	                		}
	        	                		catch (InterruptedException e) 
	        	                		{
	        	                			e.printStackTrace();
	        	                		}
	        	                    }
	        	                	
		        	            	// A delayed seek and a switch are combined by switching to the
		        	            	// new variant at the seek target, instead of seeking
		        	            	// separately.
		        	            	if (isBitrateSwitchNeeded)
		        	            	{		        	            		
		        	            		// This sets the flag informing that the switch is being processed.
		        	            		setBitrateSwitchState(BitrateSwitchState.SWITCH_PROCESSED);
		        	            		
		        	            		if (mDelayedSeekPos != Integer.MIN_VALUE)
		        	            		{
		        	            			LogManager.log(TAG, "Doing bitrate switch with position (" + mDelayedSeekPos + "): " + segmentUrl);			
		        	            			mBitrateSelector.doSwitchBitrate(segmentUrl, mDelayedSeekPos);		
		        	            		}
		        	            		else
		        	            		{
		        	            			LogManager.log(TAG, "Doing bitrate switch: " + segmentUrl);
		        	            			mBitrateSelector.doSwitchBitrate(segmentUrl, -1);
		        	            		}				        	            		
		        	            	}
		        	            	else if (mDelayedSeekPos != Integer.MIN_VALUE)
		        	            	{
		        	            			LogManager.log(TAG, "Doing async seek");
		        	            			
		        	            			// Runs on this thread while mLock is held.
		        	            			// seekInternal takes the same reentrant lock.
		        	            			seekInternal(mDelayedSeekPos);
		        	            	}
	        	            	
	        	            }
	        	        	finally
	        	        	{
	        	        		mLock.unlock();
	        	        		// Ends the timer's thread: each switch or delayed seek has its own timer.
	        	        		switchTimer.cancel();
	        	        	}
	        	           }
	        	        }, 
	        	        200 
	        	);
    	 
	        	// The current bitrate is saved.
	        	mBitrateBeforeSwitch = getCurrentBitrate();	        	
	        	
	        	// This sets the flag informing that the switch has been requested.	        	
	        	setBitrateSwitchState(BitrateSwitchState.SWITCH_REQUESTED);
	        	
	        	LogManager.log(TAG, "Process Buffer returning. Bitrate: " + isBitrateSwitchNeeded);
	        	// When a switch is scheduled, false stops normal progression on the current
	        	// variant. A delayed seek alone returns true.
	        	return !isBitrateSwitchNeeded;
	        }
	        
	    	return res;
        }
    	finally
    	{
    		mLock.unlock();	
    	}
    }
    
    /**
     * Get the number of buffers queued in the codec helper.
     */
    public int getBuffersInQueue()
    {
    	// Zero once the helper is released.
    	if (mPlayerCodecHelper != null)
    		return mPlayerCodecHelper.getBufferInQueue();
    	
    	return 0;
    }
    
    /**
     * Clears the render buffer (not used).
     */
    public void clearRenderBuffer()
    {
    }
    
    /**
     * This method is used to determine if the code status and the VideoPlayerView status require processing of a buffer.
     */
    public boolean forceBufferProcessing()
    {
    	return false;
    }
    
    /**
     * This method is used to get the net session mode.
     */
	public int getNetsessionMode() 
	{
		return mNetsessionMode;
	}

	/**
	 * This method is used to set the player event listener.
	 */
	public void setEventsListener(IPlayerEventsListener player)
	{
		mListeners.add(player);
	}

	@Override
	public void removeEventsListener(IPlayerEventsListener player)
	{
		mListeners.remove(player);
	}

	// The decoder plays the audio on the music stream: that stream is muted and unmuted.
	public void mute() { getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0); }

	public void unmute() { getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0); }

	public boolean isMuted() { return getAudioManager().isStreamMute(AudioManager.STREAM_MUSIC); }

	private AudioManager getAudioManager()
	{
		return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * This method is used to set the segment info listener.
	 */
	public void setSegmentInfoListener(ISegmentInfoListener segInfoListener)
	{
		mSegmentInfoListeners.add(segInfoListener);
	}
	
	/**
	 * Calls the player listeners to inform of an event.
	 * @param iInEventId Identifier of the event.
	 */
	private boolean fireEvent(final int iInEventId)
	{
	    if (mAnalyticsPlugin != null)
	    {
		    switch(iInEventId)
		    {
				case PLAYER_EVENT_TYPE_FINISHED: // finished
					mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
					break;
				
				case PLAYER_EVENT_TYPE_STARTED: // playing
				{
					if (mAnalyticsDimensions != null)
					{
						for (Map.Entry<String, String> entry : mAnalyticsDimensions.entrySet())
						{						    
						    mAnalyticsPlugin.setData(entry.getKey().toString(), entry.getValue().toString());
						}
						
						Hashtable<String, String> configDimensions = ConfigModel.getInstance().getMediaAnalyticsDimensions();						
						if (configDimensions != null)
						{
							for (Map.Entry<String, String> entry : configDimensions.entrySet()) 
							{						    
							    String key = entry.getKey();						   						    
							    String value = ConfigModel.getInstance().evaluateVariable(mContext, mAMPFeed, entry.getValue().toString());						    
							    mAnalyticsPlugin.setData(key, value);
							}
						}
					}
					
					mAnalyticsPlugin.setData("deliveryType", (this.isLive() ? "L" : "O"));
					
					mAnalyticsPlugin.handlePlay();				
				}
				break;
	
				case PLAYER_EVENT_TYPE_ERROR: // error
					mAnalyticsPlugin.handleError("SDK:" + String.valueOf(mLastErrorCode) + " HTTP:" + String.valueOf(mLastHttpErrorCode));
					break;
					
				case PLAYER_EVENT_TYPE_START_REBUFFERING: // buffer start
					mAnalyticsPlugin.handleBufferStart();
					break;				
				
				case PLAYER_EVENT_TYPE_END_REBUFFERING: // buffer end
					mAnalyticsPlugin.handleBufferEnd();
					break;
					
				case PLAYER_EVENT_TYPE_SWITCH: // bitrate changed
					mAnalyticsPlugin.handleSwitchedTo((int)getCurrentBitrate());
					break;
					
				case PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE: // full screen
					mAnalyticsPlugin.handleFullScreen(isFullScreen());
					break;
					
				default:
					break;
		    }
	    }
	    
	    // Updates the progress bar visibility.
	    if (mProgressBar != null)
	    {
			mUIEventsHandler.sendEmptyMessage(iInEventId);
	    }
	    
	    // The listeners update views, so an event from a worker thread reaches them on the main
	    // thread. The load request is answered on the caller's thread.
	    if (iInEventId != PLAYER_EVENT_TYPE_LOAD_REQUESTED && Looper.myLooper() != Looper.getMainLooper())
	    {
	    	mUIEventsHandler.post(new Runnable() { public void run() { callListeners(iInEventId); } });
	    	return true;
	    }
	    return callListeners(iInEventId);
	}

	/**
	 * Calls the player listeners to inform of an event.
	 */
	private boolean callListeners(int iInEventId)
	{
	    // Calls the listeners.
		boolean bRes = true;
		for (int i = 0; i < mListeners.size(); i++)
		{		
			// Every listener is called; their answers are ANDed.
			bRes = mListeners.get(i).onPlayerEvent(iInEventId) && bRes;
		}
		
		return bRes;
	}
	
	/**
	 * Progress bar visibility must change on the thread owning the view, so event ids are
	 * forwarded here as message codes.
	 */
	private Handler mUIEventsHandler = new Handler()
	{
		public void handleMessage(Message m)
	     {			 
			Log.i(TAG, "SPINNER handleMessage: " + m.what);
			
			Log.i(TAG, "SPINNER isSeeking: " + isSeeking());
	    
			switch (m.what) {
				case PLAYER_EVENT_TYPE_STARTED: // playing
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					break;
		
				case PLAYER_EVENT_TYPE_ERROR: // error
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					break;
					
				case PLAYER_EVENT_TYPE_START_REBUFFERING: // buffer start
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.VISIBLE);
					break;
							
				case PLAYER_EVENT_TYPE_END_REBUFFERING: // buffer end
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					break;
		
				case PLAYER_EVENT_TYPE_LOAD_REQUESTED: // loading
					// The loading spinner is not shown when a listener vetoed the load.
					if (mProgressBar != null && ((!mLoadWasInterruptedByPlugin)))
						mProgressBar.setVisibility(View.VISIBLE);
					break;
						
				case PLAYER_EVENT_TYPE_RESUME_REQUESTED: // resumed
					// On resume the spinner is hidden unless a seek is still in progress, whose
					// own buffering end hides it later.
					if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE && !isSeeking())
						mProgressBar.setVisibility(View.GONE);
					break;
					
				default:
					break;
			}
		
			Log.i(TAG, "SPINNER mProgressBar.getVisibility: " + mProgressBar.getVisibility());
			super.handleMessage(m);
	     }
	 };
		

	
	/**
	 * This method is used to fire events containing more data. 
	 */
	private boolean fireExtendedEvent(int iEventId, int arg1, int arg2)
	{
	    // The seek-succeeded event is seek end. arg1 is the seek offset in seconds, converted to milliseconds for
	    // analytics.
	    if ((iEventId == PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED) && (mAnalyticsPlugin != null))
	    {
	        mAnalyticsPlugin.handleSeekEnd(arg1 * 1000f);
	    }
	    
		// Calls the listeners.
		boolean bRes = true;
		for (int i = 0; i < mListeners.size(); i++)
		{		
			bRes = mListeners.get(i).onPlayerExtendedEvent(iEventId, arg1, arg2) && bRes;
		}
		
		return bRes;
	}
	
	/**
	 * This method is used to fire events containing more data. 
	 */
	private boolean fireExtendedEvent(int iEventId, String url, byte[] data)
	{
		// Calls the listeners.
		boolean bRes = true;
		for (int i = 0; i < mSegmentInfoListeners.size(); i++)
		{		
			bRes = mSegmentInfoListeners.get(i).onPlayerExtendedEvent(iEventId, url, data) && bRes;
		}
		
		return bRes;
	}
	
	/**
	 * This method is used to fire events containing more data. 
	 */
	private boolean fireExtendedEvent(int iEventId, String url, int offset)
	{
		// Calls the listeners.
		boolean bRes = true;
		for (int i = 0; i < mSegmentInfoListeners.size(); i++)
		{		
			bRes = mSegmentInfoListeners.get(i).onPlayerExtendedEvent(iEventId, url, offset) && bRes;
		}
		
		return bRes;
	}
	
	/*
	* This method releases the resources of the surface through reflection.
	*/
	private void releaseSurface()
	{
        Surface s;
		if (mVideoSurfaceHolder != null)
		{
			 s = mVideoSurfaceHolder.getSurface();
		}
		else
		{
			return;
		}
		
		if (s == null)
		{
			return;
		}

		try 
		{
		    // The release method is looked up reflectively. Any lookup or call failure is logged
		    // and ignored.
		    Method m = s.getClass().getDeclaredMethod("release");
		    m.invoke(s);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{ 
		LogManager.log(TAG, "View Detached");
		
		// Set first so queued play and resize tasks become no-ops before the codec is shut down.
		mQuit = true;
		
		stop();
		mSegmentTimer.release();
		
		// We release the codec.
		if (mPlayerCodecHelper != null)
		{
			synchronized(mLockObj)
			{
				mPlayerCodecHelper.shutdownNativeMediaEngine();
				mPlayerCodecHelper.close();
				mPlayerCodecHelper = null;
			}
		}
		
		super.onDetachedFromWindow();	
	}

	/**
	 * Performs the seek operation on the HLS client, clearing the codec buffer first.
	 */
	private void seekInternal(int iInNewPos)
	{
		try 
		{		
			// The codec is flushed and the cache count reset before asking the client, so no
			// pre-seek frames are shown at the new position.
			mLock.lock();

			if (mPlayerCodecHelper != null)
			{
				// Clear the current buffer.			
				mPlayerCodecHelper.clearBuffer();
			}
			
			// Reset the caching flag.
			mSamplesInCache = 0;
			
			// We obtain the seek operation result.
			// The error is not set here.
			mLastSeekOperation = mHlsClient.seekTo(iInNewPos);
					    		
			// A successful result stays pending until processBuffer consumes it with the first
			// post-seek segment.
			if (mLastSeekOperation != null)
			{
	    		LogManager.log(TAG, "Seek result. Offset: " + mLastSeekOperation.Offset + ". Url: " + mLastSeekOperation.SegmentUrl);
	    			
	    		mDelayedSeekPos = Integer.MIN_VALUE;
				
	    	}
			else
			{
	    		LogManager.log(TAG, "Seek operation not valid");
	    			
	    		// An invalid seek clears every seek flag, so the next seek request is accepted.
	    		mIsSeekRequested = false;    		
				mLastSeekOperation = null;
	    			
	    		mDelayedSeekPos = Integer.MIN_VALUE;
			}
		}	
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * perform seek operation
	 * iInNewPos -  absolute value to seek in seconds
	 * iInRelPos - relative value to seek, currently not in use
	 */
	public void seek(final int iInNewPos, int iInRelPos)
	{	
		// Only one seek at a time. A request arriving while a previous one is pending or not yet
		// completed is dropped, not queued.
		LogManager.log(TAG, "Seek operation received: " + iInNewPos);
		
		// If the a previous seek operation is being processed, the new one is skipped
		if (mIsSeekRequested || (mLastSeekOperation != null))
		{
			LogManager.log(TAG, "Seek operation ignored: processing a previous seek");
					
			return;
		}		

		// Before the timestamp offset is known the codec is left running, because the seek will be
		// delayed anyway.
		if (mPlayerCodecHelper != null && mSegmentTSoffset != 0)
		{
			mPlayerCodecHelper.setPlayingPauseState(false); // false is paused, true is playing
		}		

		// Set before the delay check, so even a delayed seek blocks later seek requests.
		mIsSeekRequested = true;
				
		// If there is a bitrate switch operation going on we delay the seek
		if ((getBitrateSwitchState() == BitrateSwitchState.SWITCH_PROCESSED) || mIsLoading || mSegmentTSoffset == 0)
		{
			// A seek during a processed switch, during loading, or before the first timestamp is
			// held in mDelayedSeekPos. The next buffer's scheduled task performs it.
			LogManager.log(TAG, "Delaying the seek: " + iInNewPos + ", state=" + getBitrateSwitchState() + ", mIsLoading=" + mIsLoading + ", mSegmentTSoffset=" + mSegmentTSoffset);
			
			mDelayedSeekPos = iInNewPos;
			
			fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING); /*** fires a network buffering event ***/
		}
		else
		{
			if (isPaused())
			{
				// Remembered so processBuffer re-pauses once the seek lands.
				mWasPausedBeforeSeeking = true;
				resume();
			}
			
			LogManager.log(TAG, "Doing the seek: " + iInNewPos);
			
			// Seeking must be done in a separate thread.
			Thread t = new Thread(new Runnable() 
			{	
				public void run() 
				{
					fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING); /*** fires a network buffering event ***/
					
					seekInternal(iInNewPos);
				}
			});
					
			// Seeking runs off the caller's thread because seekInternal can block on mLock while a
			// segment is being enqueued.
			t.start();
			
			// The seek start is reported only for immediate seeks.
			if (mAnalyticsPlugin != null)
		        mAnalyticsPlugin.handleSeekStart(iInNewPos * 1000f);
		}
	}

	@Override
	public void seekToLive() 
	{		
		if (isLive())
		{
			// The DVR length is the live edge position.
			seek((int)getDVRLength(),0);
		}
	}


	/**
	 * Switch bitrate Up. 
	 */
	public void switchBitrateUp()
	{	
		if (mBitrateSelector != null)
		{
			// Do the switch.
			mBitrateSelector.switchBitrateUp();
		}
	}
	
	/**
	 * Switch bitrate Down. 
	 */
	public void switchBitrateDown()
	{
		if (mBitrateSelector != null)
		{
			// Do the switch.
			mBitrateSelector.switchBitrateDown();
		}
	}

	/**
	 * Set max bitrate.
	 * @param iMaxBitrate Max bitrate to set.
	 */
	public void setMaxBitrate(int iMaxBitrate)
	{
		if (mBitrateSelector != null)
		{			
			mBitrateSelector.setMaxBitrate(iMaxBitrate);
		}
		
		// Stored so a selector created by a later playlist load also gets this ceiling.
		mMaxBitrate = iMaxBitrate;
	}

	/**
	 * Sets the bitrate index to play.
	 */
	public void setBitrateToPlay(int index) 
	{
		for(VariantItem bandwidth : this.mAvailableBandwidths)
		{
			Log.d(TAG, "Bitrate:"+bandwidth);
		}
		
		// Requires a loaded master playlist, since both the variant list and the selector are
		// dereferenced directly.
		mBitrateSelector.setBitrateToPlay(index);
	}

	/**
	 * Set the Starting Bitrate index (not used).
	 * @param iIndex Index of the starting bitrate.
	 */
	public void setStartingBitrateIndex(int iIndex) 
	{	
	}

	/**
	 * Get number of different bitrates
	 */
	public int getBitratesCount()
	{
		if (mAvailableBandwidths != null)
		{
			return mAvailableBandwidths.length;
		}
		
		return 0;
	}
	
	/**
	 * Obtain bitrate by index.
	 * @param index Index of the bitrate.
	 * @return Bitrate value.
	 */
	public int getBitrateByIndex(int index)
	{
		if (mAvailableBandwidths != null)
		{
			return mAvailableBandwidths[index].getBitrate();
		}
		
		return 0;
	}
	
	/**
	 * Get the index of a bitrate value.
	 * @param bitrate Bitrate value.
	 * @return Index of the bitrate value.
	 */
	public int getIndexByBitrate(int bitrate)
	{
		if (mAvailableBandwidths != null)
		{
			int index = 0;
			for (int i = 0; i < mAvailableBandwidths.length; i++)
			{
				// Returns the last index whose bitrate is at most the value. With 300000, 800000
				// and 1500000, 1000000 gives 1, and anything below the lowest gives 0.
				if (bitrate >= mAvailableBandwidths[i].getBitrate())
				{
					index = i;
				}
			}
			
			return index;
		}
		
		return 0;
	}

	/**
	 * This method is used to check if we are currently playing (i.e., not paused nor showing an error nor exited)
	 */
	public boolean isPlaying()
	{
		if (mMediaPlaybackStarted && !mPaused)
			return true;
			
		return false;
	}

	/**
	 * This method is used to check if we are currently paused.
	 */
    public boolean isPaused()
    {
    	return mPaused;
    }

    /**
     * This method is used to check if we have currently experienced an error.
     */
	public boolean isError()
	{
		return false;
	}

	/**
	 * This method is used to check if playback is finished
	 */
	public boolean isFinished()
	{
		return mFinished;
	}       

	/**
	 * This method is used to check if seeking operation is in progress.
	 */
	public boolean isSeeking()
	{
		if ((mLastSeekOperation != null) || mIsSeekRequested) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	/**
	 * This is not used anymore
	 */
	public boolean isAudioOnly()
	{
		return false;
	}
	
	
	/**
	 * This method is used to check if the player is in full screen mode. 
	 */
	public boolean isFullScreen()
	{
		// Any mode other than 1, that is 2 or 3, counts as full screen.
		if (mFullscreenMode != FULLSCREEN_MODE_NONE)
			return true;
		 
		return false;
	}
	
	/**
	 * This method is used to check if it is a live stream.
	 */
	public boolean isLive()
	{
		return mHlsClient.isLive();
	}
	
	/**
	 * This method is used to check if active is being resumed after resumeView().
	 */
	@Override
	public boolean isResumingAfterActivityResume()
	{
		return mResumingAfterActivityResume;
	}

 	public int getTimePosition()
 	{
		// The cast applies before the division. A -1 ms position, meaning not playing, becomes 0.
		return (int)getTimePositionMS()/1000;	
    }

	public Date getTimePositionAsDate()
	{	
		 return mPositionAsDate;
		 
	}

	public int getPositionInDVR()
	{
			 return mPositionInDVR;  
	}

	public long getDVRLength()
	{
		  return mHlsClient.getDVRLength();
	}
	
	/**
	 * Function to adjust timestamps (not used).
	 */
	public void setAdjustTimestamps(boolean adjust) 
	{
	}
	
	/**
	 * Function to disable audio features (not used).
	 */
	public void setDisableDynamicAudioFeature(boolean disable) 
	{
	}
	
	
	/**
	 * Function to set drop wrong packets mode (not used).
	 */
	public void setDropWrongTimestampPacketsMode(int mode)
	{
	}
	
	/**
	 * Function to setup resume from pause from onPause() and onResume() of Activity.
	 */
	public void setAutoResume(boolean enable)
	{
		mAutomaticResume = enable;
	}
	
	/**
	 * Function to show progress bar.
	 */
	public void setProgressBarControl(View progressBar)
	{
		mProgressBar = progressBar;
	}
	
	public View getProgressBarControl()
	{
		return mProgressBar;
	}
	
	
	/**
	 *  Methods related to activity resume state
	 */
		
	/**
	 * Call onResume when your activity resumes, e.g., from onResume().
	 */
	public void onResume()
	{
		if ((mAutomaticResume ) && (mNeedToRestorePlayingVideo) && !mLoadWasInterruptedByPlugin)
		{
			mResumingAfterActivityResume = true;
			// Restarts the stream at the position saved by onPause. No saved position means no
			// restart.
			if (mLastPlayingPosition != -1)
				playUrl(getStreamUrl(), mLastPlayingPosition);				
		}
		
		// Resume Media Analytics measurements in any case
		if (mAnalyticsPlugin != null)
		{
			mAnalyticsPlugin.handleExitBackground();
		}
	}
	
	/**
	 * Call onPause when your activity pauses, e.g., from onPause()
	 */
	public void onPause()
	{
		if (mAutomaticResume && !mLoadWasInterruptedByPlugin && !isFinished())
		{
			// With auto resume, the session is fully stopped in the background and replayed from
			// this position in onResume.
			mNeedToRestorePlayingVideo = true;
			mLastPlayingPosition = getTimePosition(); 
						
			// stop the video:
			stop();
			
		} 
		else
		{
			mLastPlayingPosition = -1;
		}
		
		// Pause Media Analytics measurements:
		if (mAnalyticsPlugin != null)
		{
			mAnalyticsPlugin.handleEnterBackground();
		}
	}
	
	public void onDestroy() 
	{			
		// We send the stop in case it is still playing.
		stop();

		// We release the codec.
		if (mPlayerCodecHelper != null)
		{
			synchronized(mLockObj)
			{
				mPlayerCodecHelper.shutdownNativeMediaEngine();
				mPlayerCodecHelper.close();
				mPlayerCodecHelper = null;
			}
		}
		
		// Then we release the surface.
		releaseSurface();
	}
	
	/**
	 * This method is used to get the bitrates of the current stream. 
	 */
	public String getStreamsInfo()
	{
		String res = "";
		
		if (mAvailableBandwidths != null)
		{
			// Gets the bandwidth information.
			for (int i = 0; i < mAvailableBandwidths.length; i++)
			{
				res += "Bandwidth: " + mAvailableBandwidths[i].getBitrate() + " Kbps; ";		
			}
			
			return res;
		}
		else
		{
			return res;
		}
	}
	
	/**
	 * This method gets the video frame width (in pixels)
	 */
	public int getVideoWidth()
	{
		return mVideoWidth;
	}
	
	/**
	 * This method gets the video frame height (in pixels)
	 */
	public int getVideoHeight()
	{
		return mVideoHeight;
	}
	
	/**
	 * This method gets the duration in seconds
	 */
	public int getDuration()
	{		
		// Live streams report no duration.
		if (isLive())
		{
			return 0;
		}
		return mHlsClient.getDuration();
	}
	
	public long getCurrentBitrate()
	{		
		if (mPlayerCodecHelper != null)
		{
			return mPlayerCodecHelper.getBitrateOfLastSegmentPushed();
		}
		
		return 0;
	}
	
	public void setFullScreenMode(int mode)
	{	
		Log.i(TAG, "Calling setFullScreen: " + mode);
		
		mFullscreenMode = mode;
				
		// Mode 1 sizes the view to the decoded video. The other modes fill the parent.
		if (mode == FULLSCREEN_MODE_NONE)
		{
	        ViewGroup.LayoutParams layout = getLayoutParams();
	        
	        layout.width = mVideoWidth;
	        layout.height = mVideoHeight;
	        
	        setLayoutParams(layout);
		}
		else
		{
	        ViewGroup.LayoutParams layout = getLayoutParams();
	        
	        layout.width = ViewGroup.LayoutParams.FILL_PARENT;
	        layout.height = ViewGroup.LayoutParams.FILL_PARENT;
	        
	        setLayoutParams(layout);
		}
		
		fireEvent(PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
	}

	
	/**
	 * Sets full screen mode 3 when "true" is passed, mode 1 otherwise.
	 */
	public void setFullScreen(boolean fullscreen)
	{		
		// true selects mode 3, false selects mode 1. Mode 2 is reachable only through
		// setFullScreenMode.
		if (fullscreen)
			setFullScreenMode(FULLSCREEN_MODE_TOTAL);
		else
			setFullScreenMode(FULLSCREEN_MODE_NONE);
	}
	
	/**
	 * This method gets the full screen mode values
	 */
	public int getFullScreenMode()
	{		
		return this.mFullscreenMode;
	}
	
	/**
	 * This method gets the percent of the buffer that is filled. (AKAMAI)
	 */
	public int getBufferingPercentage()
	{
		return 0;
	}
		
	/**
	 * This method is used to set the rebuffering mode. 
	 */
	public void setRebufferingMode(int iInMode)
	{	
	}
		
	/**
     * This method is used to set the rebuffering size.
	 * @param iInRebufferSize	Buffering size in seconds.
     */
	public void setRebufferingSize(int iInRebufferSize)
	{		
	}

	/**
	 * This method is used to get the number of HLS bitrate switches up
	 * @return int number of switches up
	 */
			 
	public int getBitratesSwitchesUp()
	{		
		return 0;
	}
			 
	public int getBitratesSwitchesDown()
	{		
		return 0;
	}

	
	/**
	 * This method is used to get the number of rebuffer operations that have occurred
	 */
	public int getRebuffers()
	{
		return 0;
	}
	
	/**
	 * This method is used to get the estimated number of seconds left in the buffer
	 */
	public double getRebufferingTime()
	{
		return 0;
	}
	
	public long getFPS()
	{
		return 0l;
	}
	
	/**
	 * This method gets the current URL of the segment which is playing from the Master playlist
	 */
	public String getCurrentSegmentUrl()
	{
		String result = "";
				
		PlayingSegmentInfo info = new PlayingSegmentInfo();
		// Empty string unless the helper returns 0, which means it filled in the segment info.
		int res = mPlayerCodecHelper.getCurrentPosition(info);
		if (res == 0)
		{
			result = info.path;
		}
		
		return result;
	}

	public long getAvgFPS()
	{			
		return 0;
	}
	
	/**
	 * Returns the encoded frame rate of the video.
	 */
	public double getEncodedFPS() 
	{
		return mVideoFrameRate;
	}

	public String getProtocol()
	{
		return "HLS";
	}

	public String getServerIp()
	{
		return mServerIp;
	}

	public int getServerPort()
	{
		return mServerPort;
	}

	public int getLastErrorCode()
	{
		return mLastErrorCode;
	}

	public int getLastHttpErrorCode()
	{    
		return mLastHttpErrorCode;
	}
   
	/**
	 * This method is used to set the drop frames mode (not used).
	 * @param value	True if dropping frames, false otherwise.
	 */
    public void setDropFrames(boolean value) 
    {				    	
    }

	/**
	 * This method is used to setup video quality (not used).
	 */
    public void setVideoQuality(int iInQuality) 
    {
    }

	/**
	 * This method is used to avoid audio only streams (not used).
	 * @param bInValue True if audio only streams must be avoided.
	 */
	public void setAvoidAudioOnlyStreams(boolean bInValue)
	{
	}

	/**
	 * This method is used to enable buffering when starting (not used).
	 * @param value
	 */
	public void setUseBufferingWhenStarting(boolean value)
	{
	}
	
	/**
	 * This method is used to setting the HLS starting algorithm.
	 * @param mode	Start bitrate selection mode.
	 */
	public void setHLSStartingAlgorithm(int mode)
	{
		// Read when a master playlist loads, so it affects only later sessions.
		mInitialBitrateSelection = mode;
	}
	
	
	public void setNetSessionMode(int mode)
	{
		return;
	}
	
	public void setLogEnabled(boolean value)
	{
		LogManager.setLogEnabled(value);
	}
	
	public void setUseMultiThread(boolean value)
	{	
	}
	
	public String about()
	{
		return null;
	}

	/**
	 * This method is used to enable the manual switch.
	 * @param bInValue True if the switching is manual.
	 */
	public void setManualSwitching(boolean bInValue) 
	{
		if (mBitrateSelector != null)
		{
			mBitrateSelector.setManualBitrateSwitching(bInValue);
		}
		
		mManualBitrateSwitching = bInValue;
	}
	
	public long getBytesLoaded() 
	{
		return mHlsClient.getNumberOfBytesDownloaded();
	}
	
	/**
	 * This is called to obtain the debugging data and send it to the specified url.
	 */
	private void postDebugData()
	{
		// It is send via thread.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// This is the information that is send.
				String sDeviceId = Utils.getDeviceId(mContext);
				// The report is always logged. It is posted only when a debug URL is set.
				String sInfo = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\n" +
						"Screen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", 
						sDeviceId,
						Build.DEVICE, 
						Build.MODEL,
						Build.VERSION.RELEASE,
						Build.CPU_ABI,
						getWidth(), getHeight(), getAvgFPS(),
						mStreamUrl,
						getStreamsInfo(),
						getLastHttpErrorCode()
				);
				
				// We just save the information to a log.
				LogManager.log("Android Player Report", sInfo);
				
				// We also try to post the information to a server.
				if (mDebugUrl == null)
						
						return;
				
					HttpURLConnection connection = null;
					try 
						{
							String lineEnd = "\r\n";
							String twoHyphens = "--";
			            	String boundary =  "*****";
			            	
							// %DEVICE, %TIME and %ERRORCODE in the debug URL are replaced with the
							// device id, current milliseconds and last HTTP error code.
							String sUrl = mDebugUrl;
					
							// We replace the values.
							sUrl = sUrl.replace("%DEVICE", sDeviceId);
							sUrl = sUrl.replace("%TIME", "" + System.currentTimeMillis());
							sUrl = sUrl.replace("%ERRORCODE", "" + getLastHttpErrorCode());
							
							URL url = new URL(sUrl);
							connection=(HttpURLConnection)url.openConnection();
							connection.setDoInput(true);
			            	connection.setDoOutput(true);
			            	connection.setUseCaches( false );
			            	
			            	//Use a Post method:
			            	connection.setRequestMethod("POST");
			            	connection.setRequestProperty( "Connection", "Keep-Alive" );
			            	connection.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + boundary);
			            	
			            	DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
			            	// A single multipart part with boundary "*****", holding the report
			            	// followed by the captured log.
			            	outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			            	outputStream.writeBytes(lineEnd);
			            	outputStream.writeBytes(sInfo);
			            	outputStream.writeBytes(lineEnd);
			            	
			            	// Write the log.
			            	outputStream.writeBytes("\n\n\n********* LOG **********\n");
			            	outputStream.writeBytes(getLogLines());
			            	outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			            	
			            	// We are ready to write the data.
			            	outputStream.flush();
			            	
			            	// We get the response message.
			            	LogManager.log("Android Player Report", connection.getResponseMessage());
			            	LogManager.log("Android Player Report", "" + connection.getResponseCode());
			            	
			            	// And we close
			            	outputStream.close();
			        } 
					catch (MalformedURLException e) 
					{
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					finally
					{
						if (connection != null)
							connection.disconnect();
					}
			}					
		};
		
		// We start the thread.
		t.start();					
	}
	
	/**
	 * Obtains the current log lines.
	 * @return Log lines.
	 */
	private String getLogLines()
	{
		Process logcatProc = null;
		BufferedReader reader = null;
		
		StringBuilder log = new StringBuilder();
		
		try
		{
		    // Dumps logcat once, keeping only AndroidRuntime errors and AkamaiPlayer messages.
		    logcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});
		    reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
		
		    String line;
		    String separator = System.getProperty("line.separator");
		
		    while ((line = reader.readLine()) != null)
		    {
		        log.append(line);
		        log.append(separator);
		    }
		}
		catch (IOException e)
		{
			// Nothing here right now.
		}
		finally
		{
			if (reader != null)
		    {
		        try
		        {
		            reader.close();
		        }
		        catch (IOException e)
		        {
		        }
		    }
		}

		return log.toString();
	}
	
	/**
	 * Sets the URL to send debug data to when the playback stops.
	 * @param value	Debug url.
	 */
	public void setDebugUrl(String value)
	{
		mDebugUrl = value;
	}

	/**
	 * Enables or disables posting of debug data.
	 * @param value	True to enable.
	 */
	public void setDebugingActive(Boolean value)
	{
		mDebuggingActive = value;
	}
	
	/**
	 * We pass the license.
	 * @param license	License data.
	 */
	public void setLicense(String license)
	{
		// We do not allow the null.
		if (license != null)
		{
			// First we save it.
			mLicense = license;
			// Then we check it.
			mIsLicenseValid = mLicenseManager.checkLicense(license);
		}
	}

	/**
	 * @return the name of application file package defined on the license file 
	 */
	public String getLicensePackageName()
	{
		return mLicenseManager.getLicensePackageName();
	}
	
	/**
	 * @return Date the current license expiration date
	 */
	public Date getLicenseExpirationDate()
	{
		return mLicenseManager.getLicenseExpirationDate();
	}
	
	/**
	 * @return boolean true if license expired, false otherwise
	 */
	public boolean isLicenseExpired()
	{
		return !mIsLicenseValid;
	}
	
	/**
	 * Returns the Java Lib version description.
	 */
	@Override
	public String getVersionDescription()
	{
		return "Java Lib Version: 5.26.0";
	}
	
	/*
	 * Sets up default audio configuration (not used).
	 */
	public void setDefaultAudioConfig(int sample_rate, int channels)
	{
	}
	/*
	 * Sets up config url to be sent to Media Analytics plugin instance. 
	 */
	public void setMediaAnalyticsConfigUrl(String configUrl)
	{
		mAnalyticsConfigUrl = configUrl;
		mAnalyticsPlugin = new AnalyticsPlugin(mContext, mAnalyticsConfigUrl);
		
		// Defaults are added only for keys not already set, so values given earlier through
		// setMediaAnalyticsData take priority.
		if (mAnalyticsDimensions == null)
			mAnalyticsDimensions = new Hashtable<String, String>();
		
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
	 * Sends arbitrary data to media analytics plugin for reporting upon the video playback session.
	 */
	public void setMediaAnalyticsData(String key, String value)
	{
		if (mAnalyticsDimensions == null)
			mAnalyticsDimensions = new Hashtable<String, String>();
		
		// Null keys or values are ignored, since Hashtable rejects them.
		if ((key != null) && (value != null))
		{
			if (mAnalyticsDimensions.contains(key))
				mAnalyticsDimensions.remove(key);
		
			mAnalyticsDimensions.put(key, value);
		}
	}
	
	public String getStreamUrl()
	{
		return mStreamUrl;
	}
	
	public AMPFeed getFeed()
	{
		return mAMPFeed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		Log.i(TAG, "VideoPlayerHardwareAdv - onMeasure. Width: " + widthMeasureSpec + " Height: " + heightMeasureSpec + " FullScreen: " + mFullscreenMode);
		
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

		Log.i(TAG, "VideoPlayerHardwareAdv - onMeasure 2. Width: " + width + " Height: " + height + " mVideoWidth: " + mVideoWidth + " mVideoHeight: " + mVideoHeight);

		// Mode 2 letterboxes to keep the aspect ratio. For 1280x720 video in a 1080x1080 space,
		// 1280*1080 > 1080*720, so height becomes 1080*720/1280 = 607.
		if (mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO)
		{
			// Keeps the aspect ratio of the video.
			if (mVideoWidth > 0 && mVideoHeight > 0)
			{
				if (mVideoWidth * height  > width * mVideoHeight) 
				{
					height = width * mVideoHeight / mVideoWidth;
				} 
				else if (mVideoWidth * height  < width * mVideoHeight) 
				{
					width = height * mVideoWidth / mVideoHeight;
				}
			}
		}
		else if (mFullscreenMode == FULLSCREEN_MODE_NONE)
		{
			// Mode 1 uses the native video size, which is 0x0 until the decoder reports it.
			width = mVideoWidth;
			height = mVideoHeight;
		}
		
		setMeasuredDimension(width, height);
		
		// Fixed the surface dimensions.
		mVideoSurfaceHolder.setFixedSize(width, height);
		
		Log.i(TAG, "onMeasure - Setting size: " + width + 'x' + height);
	}
	
	private Runnable mPlayTask = new Runnable()
	{
		public void run()
		{
			// Plays whatever URL is current when the task runs, not the one current when it was
			// posted.
			if(mQuit)	return;
			
			LogManager.log(TAG, "Playing!!!");
			
			playInternal(mWidth, mHeight, mStreamUrl);
		}
	};
	
	private Runnable mVideoSize = new Runnable()
	{
		public void run()
		{
			if(mQuit)	return;
			
			LogManager.log(TAG, "setting Video size!!!");
			
			LogManager.log(TAG, "Setting size of the video surface");
			// Applies the size delivered by onVideoPropertiesChange on this handler's thread.
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		}
	};
	
	/**
	 * This calculates the current position of a live feed.
	 */
	private void calculateLivePosition()
	{
		int positionInDVR = 0;
		PositionResult positionRes = null;
	
		// The first call of a live session fixes the reference time and date. Non-positive values
		// are treated as not set.
		if (mInitialLiveTime <= 0)
		{
			mInitialLiveTime = getTimePosition();
			mInitialLiveDate = new Date();
			LogManager.log(TAG, "Time - Initial time position: " + mInitialLiveTime);
			LogManager.log(TAG, "Time - Initial time date: " + mInitialLiveDate);
		}
		
		if (isPlaying())
		{			
			PlayingSegmentInfo info = new PlayingSegmentInfo();
			int res = 0;
			
			// We obtain the segment info form the engine.			
			if (mPlayerCodecHelper != null)
			{
				res = mPlayerCodecHelper.getCurrentPosition(info);
			}
		
			// We obtain the current position in DVR window data.
			if (res == 0)
			{
				// The decoder's current segment path and offset are mapped to a position in the
				// DVR window.
				positionRes = mHlsClient.getPosition(info.path, info.offset);
			}
			
			Date positionAsDate = null;

			if (positionRes != null)
			{
				positionInDVR = positionRes.getPositionInDVR();
				positionAsDate = new Date();
				// The wall-clock time is derived from the distance to the live edge. With DVR
				// length 600 and position 540, the date is 60 s before now.
				positionAsDate.setTime(positionAsDate.getTime() - ((mHlsClient.getDVRLength() - positionInDVR)) * 1000);
			}
			else
			{
				positionInDVR = mHlsClient.getDVRLength();
				positionAsDate = new Date();
			}

			// Position events are sent only on change, and not while a seek is in progress.
			if ((positionInDVR != mPositionInDVR) || !Utils.equalDatesSecondLevel(positionAsDate, mPositionAsDate))
			{
				mPositionInDVR = positionInDVR;
				mPositionAsDate = positionAsDate;
			
				if (!isSeeking())
				{
					fireEvent(PLAYER_EVENT_TYPE_POSITION_UPDATE); // position changed
				}
			}
		}
	}
	
	/**
	 * Sets the state of the bitrate switching process
	 * @param state	New state.
	 */
	private void setBitrateSwitchState(BitrateSwitchState state)
	{
		// Only the request transition notifies listeners, with the switch-requested event.
		mBitrateSwitchState = state;
		
		// We send a notification in case of a bitrate switch request.
		if (mBitrateSwitchState == BitrateSwitchState.SWITCH_REQUESTED)
			fireEvent(PLAYER_EVENT_TYPE_SWITCH_REQUESTED);
	}
	
	/**
	 * Obtains the state of the bitrate switching process
	 * @return BitrateSwitchState
	 */
	private BitrateSwitchState getBitrateSwitchState()
	{
		return mBitrateSwitchState;
	}
	
	/** 
	 * Handles the periodic position and bitrate change notifications.
	 */
	private Handler mPlayHandler = new Handler() 
	{
        public void handleMessage(Message msg) 
        {
             switch (msg.what) 
             {
            	 case MSG_PROGRESS:
            	 {
            		// The loop stops by itself once playback ends, because it re-posts only while
            		// started.
            		if (mMediaPlaybackStarted)
	          		{
            			if (isLive())
            			{
            				calculateLivePosition();
            			}
            			else
            			if (mLastReportedPosition != getTimePosition())
            			{
	            			// Position changed
            				mLastReportedPosition = getTimePosition();
	      		    		fireEvent(PLAYER_EVENT_TYPE_POSITION_UPDATE);
            			}
            				
	   		    		// We loop for playback
            			msg = obtainMessage(MSG_PROGRESS);
	      		    	sendMessageDelayed(msg, 500); 
	          		}
            		
            		// A switch counts as done, and the switch event fires, once the bitrate of the last
            		// pushed segment differs from the one saved when the switch was scheduled.
            		if ((mBitrateBeforeSwitch != -1) && (mBitrateBeforeSwitch != getCurrentBitrate()))
            		{
            			// Reset the bitrate before switch.
            			mBitrateBeforeSwitch = -1;
            			
            			// Fires the bitrate changed event.
            			fireEvent(PLAYER_EVENT_TYPE_SWITCH);
            		}
            	}
                break;
                
            	 default:
            		 break;
             }
        }
	};
	
	@Override
	public int onVideoPropertiesChange(int width, int height, int frameRate, int bitRate) 
	{
		LogManager.log(TAG, "onVideoPropertiesChange java called!");
		
		// Change of measure position and size of user view.
		mVideoWidth = width;
		mVideoHeight = height;
		mVideoFrameRate = frameRate;
		
		// Posts a runnable to change the size of the view.
		mPlayHandler.post(mVideoSize);
		
    	fireEvent(PLAYER_EVENT_TYPE_SIZE_CHANGE);
		
		return 0;
	}

	@Override
	public int onAudioPropertiesChange(int channels, int sampleRate, int bitRate) 
	{
		LogManager.log(TAG, "onAudioPropertiesChange java called!");

		return 0;
	}

	@Override
	public int onStartBuffering() 
	{
		LogManager.log(TAG, "onStartBuffering java called!");
		
		fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING);
		return 0;
	}

	@Override
    public void onSegmentProgress(String segmentUrl, int segmentOffset)
    {
   		fireExtendedEvent(2, segmentUrl, segmentOffset);
    }
	
	@Override
	public int onEndBuffering() 
	{
		LogManager.log(TAG, "onEndBuffering java called!");
		fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
		return 0;
	}


	@Override
	public int onPlaybackFinished() 
	{
		LogManager.log(TAG, "onPlaybackFinished java called!");
	
		mMediaPlaybackStarted = false;
		mFinished = true;
		fireEvent(PLAYER_EVENT_TYPE_FINISHED);
		return 0;
	}

	@Override
    public int onError()
    {
    	// Go back to the OpenMAX implementation for video playback
    	if (mAudioMode == false)
    	{
    		// The position is captured before teardown. Live streams restart at the live edge
    		// instead.
    		boolean isLive = isLive();    		
    		int position = 0;
    		if (!isLive)
    			position = getTimePosition();
    			
    		// This works only if OMX library has been loaded
    		// Otherwise we stop the session
    		if (NativeMediaPlayerHelper.IS_LOADED == false)
    		{
    			// Without the OMX native library there is nothing to fall back to, so the session
    			// ends with error 6.
    			stopPlayback();
    			return 0;
    		}
    		
	    	Log.d(TAG, "onError MediaCodec: using NativeMediaPlayerHelper");

	    	try
	    	{
	    		fallbackToOpenMax();
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.e(TAG, "onError: " + ex.getMessage());
	    		
	    		stopPlayback();
	    		return 0;
	    	}
    		
	    	// Runs after the helper is replaced, so the retried session uses the OpenMax engine.
	    	playWithOpenMax(position, isLive);
    	}
    	else
		{
			Log.d(TAG, "onError MediaCodec: stopping playback");
			stopPlayback();
		}
    	    	
		return 0;
    }


	/**
	 * This is used in the error recovery process, making a retry of the playback.
	 * @param position
	 * @param isLive
	 */
	private void playWithOpenMax(int position, boolean isLive)
	{
		// Retrying with OMX library...
    	mSegmentTSoffset = 0;
    	// Marks the retry so reset, finished and playing events are suppressed. The first started
    	// segment clears the flag.
    	mOMXfallback = true;
    	stop();
    	
    	// Live restarts at the live point. VOD resumes 5 s after the failing position.
    	if (isLive)
    	{
    		// If it is a Live stream, we restart it.
    		playUrl(mStreamUrl);
    	}
    	else
    	{
    		// If it is a VOD stream, we resume the playback.
    		playUrl(mStreamUrl, position + 5);
    	}
	}	
	
	/**
	 * In case of not retrying we just stop the session.
	 */
	private void stopPlayback()
	{
    	// No error is reported for a session already finished or stopped.
    	if (!mFinished)
    	{
    		mLastErrorCode = ERROR_TS_SEGMENT_INVALID;

    		fireEvent(PLAYER_EVENT_TYPE_ERROR);

    		// This is to process the page that needs to be loaded after the current page.
    		mIsLoading = false;
    		
        	stop();
    	}
	}
	
	/**
	 * It tries to instantiate a NativeMediaPlayerHelper, which requires the OMX native library to be loaded
	 */
	private void fallbackToOpenMax()
	{		
		synchronized(mLockObj)
   		{	
			// The failed helper is released as a detach releases it.
			if (mPlayerCodecHelper != null)
			{
				mPlayerCodecHelper.releasePlayer();
				mPlayerCodecHelper.shutdownNativeMediaEngine();
				mPlayerCodecHelper.close();
			}
	    	// We assign it as decoding module.
			mPlayerCodecHelper = new NativeMediaPlayerHelper();
	        
			// Init of callbacks and engine
			mPlayerCodecHelper.initEventCallbacks();
			mPlayerCodecHelper.initNativeEngine();	
			mPlayerCodecHelper.setOnStreamPropertiesChange(this);
   		}
	}
	
	/**
	 * Evaluates with the specified information if a bitrate is supported by the current device or not.
	 * Factors are the resolution of the video stream, the screen resolution and the video profile.
	 */
	public Boolean isBitrateSupported(int iBitrateIndex)
	{
	
		// Out-of-range indexes are never supported.
		if(( iBitrateIndex < 0 ) ||  ( iBitrateIndex >= mAvailableBandwidths.length ))
		{
			return false;
		}
		
		VariantItem variant = mAvailableBandwidths[ iBitrateIndex ];
	
		if(isBitrateResolutionSupported( variant ) && isBitrateVideoCodecSupported( variant ))
			return true;
		else
			return false;
	}
	
	/**
	 * Helper method for isBitrateSupported that evaluates the resolution parameters of the specified variant.
	 */
	private Boolean isBitrateResolutionSupported(VariantItem variant)
	{
		int screenLongSide;
		int screenShortSide;
		
		// Until the screen density and video size are known, every variant is accepted.
		if ((mScreenDensity == 0) || (mVideoHeight == 0) || (mVideoWidth == 0))
			return true;

		// A density of 240, or a video of 800x600 or smaller, is always accepted. The check uses
		// the current decoded size.
		if ((mScreenDensity == 240) || ((mVideoWidth <= 800) && (mVideoHeight <= 600)))
			return true; 

		// The larger screen side is compared with the video width. On a 720x1280 screen, 1920x1080
		// video is rejected because 1080 > 720.
		if( mMaxScreenWidth > mMaxScreenHeight)
		{
			// Landscape: screen width is first
			screenLongSide = mMaxScreenWidth;
			screenShortSide = mMaxScreenHeight;
		} 
		else 
		{
			// Portrait: screen height is first
			screenLongSide = mMaxScreenHeight;
			screenShortSide = mMaxScreenWidth;
		}
		
		if ((mVideoWidth > screenLongSide) ||  
		   (mVideoHeight > screenShortSide)) {
		   return false;
		}
		
		return true;
	}   
	
	/**
	 * Helper method for isBitrateSupported that evaluates the video profile parameter of the specified variant.
	 */
	private Boolean isBitrateVideoCodecSupported(VariantItem variant)
	{
		// If variant has no video codec tag, we treat it as legacy baseline
		if( variant.getVideoProfile().length() > 0 && !variant.getVideoProfile().equals("Baseline") ){
			// Any declared profile other than Baseline is rejected. An empty profile is accepted.
			return false;
		}
		else{
			return true;
		}
	}

	@Override
	public int getLastMeasuredBandwidth() {
		return mLastReportedBandwidth;
	}	

	@Override
	public void setAvoidIncompatibleVideoProfiles(boolean bInValue)
	{		
	}
	
	@Override
	public void setAvoidIncompatibleVideoResolutions(boolean bInValue)
	{
	}
	
	/**
	 * This method is used to set the viewer diagnostics id
	 */
	@Override
	public void setMediaAnalyticsViewerDiagnosticsId(String viewerId)
	{
		AnalyticsPlugin.setViewerDiagnosticsId(viewerId);
	}

	@Override
	public void setMediaAnalyticsViewerId(String viewerId)
	{
		AnalyticsPlugin.setViewerId(viewerId);
	}
	
	/**
	 * Media Analytics Plugin event callbacks object
	 */	
	private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks()
	{
		public String viewSize()
		{   
			return mThis.getWidth() + "x" + mThis.getHeight();
		}
		
		public String videoSize()
		{
			return mThis.getVideoWidth() +"x"+ mThis.getVideoHeight();
		}
		
		public String streamURL()
		{
			return mStreamUrl;
		}				
		
		public float streamLength()
		{
			return mThis.getDuration() * 1000f;
		}			
		
		public float streamHeadPosition()
		{
			return mThis.getTimePosition() * 1000f;
		}		
		
		public String serverIP()
		{
			String serverIp = mThis.getServerIp();
			return (serverIp != "") ? serverIp + ":" + mThis.getServerPort() : ""; 
		}	
		
		public float playBackRate()
		{
			return mThis.getCurrentBitrate();
		}			
		
		public boolean isLive()
		{
			return mThis.isLive();
		}      
		
		public float getFps()
		{
			// A fixed value reported to analytics. The frame rate is not measured.
			return 25; 
		}	

		public int droppedFrames()
		{
			return 0;
		} 
		
		public long bytesLoaded()
		{
			return mThis.getBytesLoaded();
		} 
		
		public boolean isPlaying()
		{
			return mThis.isPlaying();
		}
	};
	
	public void setLastErrorCode(int errorCode, int httpErrorCode) 
	{	
		mLastHttpErrorCode = httpErrorCode;
				
		// -1 marks a non-HTTP failure, stored as code 4. Otherwise the code is derived from the
		// HTTP status.
		if (errorCode == -1)
			mLastErrorCode = ERROR_FORMAT_UNKNOWN; 
		else
		{
			// Code obtained from the message sent by the engine.
			mLastErrorCode = getErrorCode(mLastHttpErrorCode);
		}
		
		// Errors after a stop are recorded but not reported. Loading is cleared so a deferred play
		// or stop is not stuck.
		if (!mFinished)
		{
	        // Send the error notification:
    		fireEvent(PLAYER_EVENT_TYPE_ERROR); 
        	
    		// This is to process the page that needs to be loaded after the current page.
    		mIsLoading = false;  
    		mOMXfallback = false;
		}
	}
	
	private int getErrorCode(int httpErrorCode)
	{
		int errorCode;
		    	
    	// 403 maps to 3, any other 400-599 maps to 2, and everything else, including 0, maps to 1.
    	if (httpErrorCode == 403)
    	{
	    	errorCode = ERROR_NETWORK_SECURITY_ISSUE;
    	}
    	else
    	if ((httpErrorCode >= 400) && (httpErrorCode < 600))
    	{
    		errorCode = ERROR_NETWORK_RESOURCE_DONT_EXIST;
    	}
    	else
    	{
    		errorCode = ERROR_NETWORK_UNAVAILABLE;
    	}
    	
    	return errorCode;
	}
	 
	@Override
	public long getTimePositionMS() 
	{
		long timePosition = -1;
		
		// -1 unless a session is playing.
		if (mServerState == ServerState.IS_PLAYING) 
		{
			if (mPlayerCodecHelper != null)
			{
				// The first non-zero decoder time is taken as the origin. A zero reading leaves
				// the offset unmeasured, and the next call tries again.
				if (mSegmentTSoffset == 0)
				{
					// Obtains the timestamp of the first packet.
					mSegmentTSoffset = mPlayerCodecHelper.getTimePosition();
					
					// The client's start offset in seconds is subtracted, so positions count from
					// the stream start. A reading of 50000 with offset 20 gives an origin of
					// 30000.
					if (mSegmentTSoffset != 0)
					// We correct the timestamp with the offset.
						mSegmentTSoffset = mSegmentTSoffset - mHlsClient.getStartPositionOffset() * 1000;
				}
				
				// With origin 30000 and a decoder time of 62000, the position is 32000 ms.
				timePosition = (mPlayerCodecHelper.getTimePosition() - mSegmentTSoffset);
			}
		}
			
		return timePosition;
	}
	
	/**
	 * Method to return the bandwidth. (AKAMAI)
	 */
	public int getBandwidth()
	{
		if (mAvailableBandwidths != null && mBitrateSelector != null)
		{	
			// We obtain the current bitrate index.
			int iBitrate = mBitrateSelector.getCurrentBitrate();
			
			// Before any switch the current index is negative, so the starting index is used.
			if (iBitrate < 0)
				iBitrate = mBitrateSelector.getStartingBitrate();
			
			if (iBitrate < mAvailableBandwidths.length)
				return mAvailableBandwidths[iBitrate].getBitrate();
		}
		
		return 0;
	}
	
	/**
	 * Obtains the best bitrate based on the specified bandwidth.
	 * @param clientBandwidth	Reference bandwidth.
	 * @return					Bitrate index.
	 */
	private int calculateBestBitrate(int clientBandwidth)
	{
		int iBitrateIndex = 0;
		
		if (mAvailableBandwidths == null)
		{
			Log.e(TAG, "calculateBestBitrate - mAvailableBandwidths == null");
		}
		
		// Calculate the best bitrate
		for (int i = 0; i < mAvailableBandwidths.length; i++) 
		{
			int bitrate = mAvailableBandwidths[i].getBitrate();
			
			// A variant fits when 110% of its bitrate is below the bandwidth. With 300000, 800000
			// and 1500000, a bandwidth of 1000000 gives index 1.
			if ( (bitrate * 1.1) < clientBandwidth ) 
			{
				iBitrateIndex = i;
			}
			else
			{
				// Stops at the first variant that does not fit, which relies on ascending order.
				break;
			}
		}
		
		return iBitrateIndex;
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Returns the location of the Video Frame to be player
	 * 
	 * @returns A two element int array [x,y]
	 */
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
		}
	
		// On failure the location is reported as 0,0.
		return new int[2];
	}
	
	/**
	 * This method is used to set the inital seeking position (not used).
	 * @param iInNewPos Position to be set.
	 */
	public void setInitialSeekingPosition(int iInNewPos) 
	{
	}
	
	/**
	 * This method gets the last PTS (not used, always 0).
	 */
	public long getLastPTS()
	{
		return 0L;
	}	
	
	/**
	 * This method forces additional managing of timestamps at bitrate switch and seek
	 */
	public void setForceFormatChange(boolean value)
	{
		mForceFormatChange = value;
	}
	
	/**
	 * This method enables/disables the management of seeking protection mechanism that is needed when using the hardware decoding module,
     * to avoid situations where multiple seek operations are being triggered and processed.
	 */
	public void setHardwareSeekingProtection(boolean value)
	{
		mHardwareSeekingProtection = value;
	}
	
	
	/**
	 * This method sets the default bitrate of the Akamai algorithm
	 */
	public void setAkamaiAlgorithmValue(int bitrate)
	{
		// Negative values are ignored and keep the previous starting bitrate.
		if (bitrate >= 0)
			mAkamaiStartingBitrate = bitrate;
	}
	
	// ------------------------------------------------------------------------------------------------------------
	// Extra routines to simplify source code
			
	/**
	 * Delays the playback start in case there is already an active playback process.
	 * @param url		Url to be played.
	 * @param audioOnly	Flag indicating that an audio-only stream is requested.
	 * @param position	Position to start the playback.
	 */
	private void delayedPlayback(final String url, final boolean audioOnly, final int position)
	{
		// A new play cancels any deferred stop.
		mDelayedUrl = url;
		mDelayedAudioOnly = audioOnly;
		mDelayedPosition = position;
		mDelayedStop = false;
	}
	
	/**
	 * Delays the stop until the video playback is properly initialized.
	 */
	private void delayedStop()
	{
		// A stop cancels any deferred play.
		mDelayedUrl = null;
		mDelayedStop = true;
	} 
	
	/**
	 * Forces the OMX decoding module.
	 */
	public void setForceOMXdecoding(boolean value)
	{
		mForceOMXdecoding = value;
	}

	public void setBackgroundColor(final int color) {
		 
	      // Posted to the main looper so callers on any thread can change the background. The view
	      // call must run on the UI thread.
	      mainHandler = new Handler(Looper.getMainLooper());
			 
	      Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				VideoPlayerViewHardwareAdvanced.super.setBackgroundColor(color);
			}
		};
	      mainHandler.post(myRunnable);
	}
	
}
