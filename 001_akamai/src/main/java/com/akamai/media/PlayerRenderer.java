/*
 * Drives a native media engine through a GL surface renderer and turns its polled state into
 * player events. Public methods such as playUrl, pause, resume, stop and seekInternal call into
 * the engine and update shared flags. A 400 ms handler loop then compares the engine's state with
 * those flags and fires STARTED, FINISHED, ERROR, rebuffering, position, seek-end and bitrate
 * events. fireEvent forwards each event to the analytics plugin when one is configured, to a UI
 * handler that shows or hides the progress view, and to every registered listener. Playback waits
 * for a nonzero surface size unless audio only is requested, and a listener can hold a load until
 * resume().
 */
package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.model.ConfigModel;
import com.akamai.utils.LogManager;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class PlayerRenderer implements GLSurfaceView.Renderer {
	/**
	 * Set once STARTED has been fired for the current load and cleared on finish, error or a new
	 * engine start, so STARTED fires once per load.
	 */
	private Boolean mPlayingSent = false;
	/**
	 * Starts true so that no FINISHED is forced before anything has played; it is cleared when
	 * STARTED fires.
	 */
	private Boolean mFinishSent = true;
	private AudioController mAudioController = new AudioController();
	private String mUrl = "";
	/**
	 * Frames drawn since the last FPS sample; onDrawFrame resets it every 15 frames.
	 */
	private int mFrameCount = 0;
	private long mFPS = 0;
	private long mAvgFPS = 0;
	private long mAvgFPSCount = 0;
	private long mStartTime = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Last rebuffering state seen by the poll loop, so START and END rebuffering events fire only
	 * on transitions.
	 */
	private boolean mBuffering = false;
	/**
	 * Set when a video play is requested before the surface has a size; onSurfaceChanged then
	 * starts it.
	 */
	private boolean mPendingPlay = false;
	/**
	 * Nonzero after ERROR has fired; it stops the poll loop from checking for STARTED or ERROR
	 * again until playInternal resets it.
	 */
	private int mError = 0;
	private ArrayList<IPlayerEventsListener> mListeners;

	/**
	 * -1 means no bitrate has been sampled yet, so the first sample does not fire SWITCH.
	 */
	private long mLastBitrate = -1;
	private Date mInitPlaybackDate;
	/**
	 * Last whole-second position reported; -1 right after STARTED so the first position poll
	 * always reports.
	 */
	private int mLastTimeReported;
	/**
	 * Set by seekInternal and cleared by the poll loop once the engine stops reporting seeking.
	 */
	private boolean mSeekingPending = false;
	private int mSeekingPosition = 0;
	private boolean mStopped = false; // for force event fire
	/**
	 * Start position handed to the engine; it is kept here because the start may be deferred until
	 * the surface is sized or resume() is called.
	 */
	private int mInitialPosition = -1;
	private boolean mAudioOnlyRequested = false;
	/**
	 * True while a listener has vetoed LOAD_REQUESTED; resume() then starts playback instead of
	 * unpausing.
	 */
	private boolean mLoadWasInterruptedByPlugin = false;
	
	/**
	 * Key/value pairs pushed to the analytics plugin each time STARTED fires.
	 */
	private Hashtable<String, String> mAnalyticsDimensions = null;
    private String mAnalyticsConfigUrl = null;
    /**
     * Set after a play or stop has been reported to analytics, so the next playUrl first ends that
     * session and rebuilds the plugin.
     */
    private boolean mAnalyticsForceResume = false;
	
	private View mProgressBar = null;
	
	/**
	 * True from playUrl until STARTED, ERROR or stop.
	 */
	private boolean mIsLoading = false;

	// playback request or stop deferred until the engine reports playing
	private String mDelayedUrl = null;
	private boolean mDelayedAudioOnly = false;
	private int mDelayedPosition = 0;
	private boolean mDelayedStop = false;

	private static final String TAG = "PlayerRenderer";

	/**
	 * We will load the native library in class body.
	 */
	static {
		// If the library fails to load, only the stack trace is printed, and each native method
		// then throws UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("android_player");
		} catch (UnsatisfiedLinkError exc) {
			exc.printStackTrace();
		}
	}
	
	public AnalyticsPlugin mAnalyticsPlugin = null;
	
	private Context mContext = null;

	/**
	 * Must be created on a thread with a Looper, because both Handler fields bind to the
	 * constructing thread; the events timer starts here and keeps posting until onDestroy.
	 */
	public PlayerRenderer(Context ctx) {
		mContext = ctx;
		mListeners = new ArrayList<IPlayerEventsListener>();
		
		mAudioController.InitializeAudioInterface();
		setUserAgent(getUserAgentString());
		startEventsTimer();
		mThis = this;
	}
	
	/**
	 * Stopping only clears the flag, so at most one further tick runs and then stops re-posting
	 * itself.
	 */
	public void onDestroy() {
		stopEventsTimer();
	}	

	public void setEventsListener(IPlayerEventsListener player) {
		mListeners.add(player);
	}

	public void removeEventsListener(IPlayerEventsListener player) {
		mListeners.remove(player);
	}

	public void setMuted(boolean muted) {
		mAudioController.setMuted(muted);
	}

	public boolean isMuted() {
		return mAudioController.isMuted();
	}

	/**
	 * Refers to this renderer; the analytics callbacks use it to read engine state.
	 */
	private PlayerRenderer mThis = null;
	
	private AMPFeed mAMPFeed = null;
	
	public void setAMPFeed(AMPFeed feed) {
		mAMPFeed = feed;
	}

	/**
	 * Returns the AND of all listener results; each listener is still called even after one has
	 * returned false, because the call comes before the && with bRes.
	 */
	public boolean fireEvent(int iEventType) {

		Log.d("Android SDK", "Fire event: " + iEventType);

		if (mAnalyticsPlugin != null) {
		    
			switch(iEventType) {
            case PLAYER_EVENT_TYPE_FINISHED:
                mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
                break;
            case PLAYER_EVENT_TYPE_STARTED:

                // Dimensions exist only after setMediaAnalyticsConfigUrl or setMediaAnalyticsData;
                // the config-side dimensions are evaluated only when they do.
                if (mAnalyticsDimensions != null) {
                    for (Map.Entry<String, String> pair : mAnalyticsDimensions.entrySet()) {
                        mAnalyticsPlugin.setData(pair.getKey().toString(), pair.getValue().toString());
                    }
                    
                    // evaluate config dimension stuff also
                    Hashtable<String, String> configDims = ConfigModel.getInstance().getMediaAnalyticsDimensions();
                    if (configDims != null) {
                        for (Map.Entry<String, String> pair : configDims.entrySet()) {
                            // Each config value is passed through evaluateVariable with the
                            // current context and feed before it is sent.
                            String value = ConfigModel.getInstance().evaluateVariable(mContext, mAMPFeed, pair.getValue()
                                    .toString());
                            mAnalyticsPlugin.setData(pair.getKey().toString(), value);
                        }
                    }
                }

                // deliveryType is "L" when the engine reports live and "O" otherwise.
                mAnalyticsPlugin.setData("deliveryType", this.isLive() ? "L" : "O");
                mAnalyticsPlugin.handlePlay();
                // Marks that a session is open, so the next playUrl ends it first.
                mAnalyticsForceResume = true;
                break;
            case PLAYER_EVENT_TYPE_ERROR:
                // The error text combines the engine's last SDK error code and its last HTTP error
                // code.
                mAnalyticsPlugin.handleError("SDK:" + String.valueOf(this.getLastErrorCode()) + " HTTP:"
                        + String.valueOf(this.getLastHttpErrorCode()));
                break;
            case PLAYER_EVENT_TYPE_START_REBUFFERING:
                mAnalyticsPlugin.handleBufferStart();
                break;
            case PLAYER_EVENT_TYPE_END_REBUFFERING:
                mAnalyticsPlugin.handleBufferEnd();
                break;
            case PLAYER_EVENT_TYPE_SWITCH:
                mAnalyticsPlugin.handleSwitchedTo(this.getCurrentBitrate());
            }
		}
		
		// The UI handler is used only when a progress view is attached; it runs on the handler's
		// thread, not the caller's.
		if (mProgressBar != null) {
			mUIEventsHandler.sendEmptyMessage(iEventType);
		}
				
		boolean bRes = true;		
		for (int i = 0; i < mListeners.size(); i++) {
			// chain results => if one of the listeners returns false => false as result 
			bRes = mListeners.get(i).onPlayerEvent(iEventType) && bRes;
		}
		
		return bRes;
	}
	
	/**
	 * Keeps the progress view in step with playback: shown on load request (unless a listener
	 * vetoed it) and on rebuffer start, hidden on start, error, rebuffer end, and on resume when
	 * no seek is running.
	 */
	private Handler mUIEventsHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			Log.i(TAG, "SPINNER handleMessage: " + msg.what);
			Log.i(TAG, "SPINNER isSeeking: " + isSeeking());
			switch(msg.what) {
			case PLAYER_EVENT_TYPE_STARTED:
			case PLAYER_EVENT_TYPE_ERROR:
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
			case PLAYER_EVENT_TYPE_LOAD_REQUESTED:
				if (mProgressBar != null && !mLoadWasInterruptedByPlugin) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				break;
			// Resume hides the view only when it is showing and no seek is in progress, so a
			// spinner during a seek stays up.
			case PLAYER_EVENT_TYPE_RESUME_REQUESTED:
				if (mProgressBar != null && 
						mProgressBar.getVisibility() == View.VISIBLE &&
						!PlayerRenderer.this.isSeeking()) {
					mProgressBar.setVisibility(View.GONE);
				}
				break;
			}
			if (mProgressBar != null) {
				Log.i(TAG, "SPINNER mProgressBar.getVisibility: " + mProgressBar.getVisibility());
			}
			super.handleMessage(msg);  
        }
	};
	
	/**
	 * Works like fireEvent but for events with two integer arguments; only seek success is
	 * forwarded to analytics.
	 */
	private boolean fireExtendedEvent(int iEventType, int p1, int p2) {

		Log.d("Android SDK", "Fire extended event: " + iEventType);
		
		if (iEventType == PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED && mAnalyticsPlugin != null) {
		    // The first argument, the seek value stored by seekInternal, is scaled by 1000 before
		    // it goes to the plugin.
		    mAnalyticsPlugin.handleSeekEnd(p1 * 1000f);
		}
				
		boolean bRes = true;
		
		for (int i = 0; i < mListeners.size(); i++) {
			// chain results => if one of the listeners returns false => false as result
			bRes = mListeners.get(i).onPlayerExtendedEvent(iEventType, p1, p2) && bRes;
		}
				
		return bRes;
	}	
	
	public void setProgressBarControl(View control) {
		mProgressBar = control;
	}
	
	public View getProgressBarControl() {
		return mProgressBar;
	}
	
	public String getUrl() {
		return mUrl;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * Every 15th call samples the FPS over the frames since the last sample, then resets the
	 * counter and the start time before rendering.
	 */
	public void onDrawFrame(GL10 glUnused) {

		if (mFrameCount % 15 == 0) {
			// On the very first call the count is 0, so this branch is skipped and only the start
			// time is set.
			if (mFrameCount > 1) {
				float time = System.currentTimeMillis() - mStartTime;

				if (time > 0) {
					// The interval over 15 draws spans 14 frame gaps; for example 700 ms elapsed
					// gives 700/14 = 50 ms per frame, so 1000/50 = 20 FPS.
					mFPS = (long) (1000 / (time / (mFrameCount - 1)));
				}
				
				// Each sample is summed so that getAvgFPS can return the mean of all samples
				// taken.
				mAvgFPS += mFPS;
				mAvgFPSCount++;
			}
			
			mFrameCount = 0;
			mStartTime = System.currentTimeMillis();
		}
		
	    renderFrame();		

		mFrameCount++;
	}	
	
	/* Native methods controlling the media player engine. */
	protected native int initPlayerEngine(int width, int height,
			String sInUrl, int initialPosition);

	protected native int renderFrame();

	public native int terminatePlayerEngine();

	public native void togglePauseCommand();
	public native void toggleFullscreen();

	public native void seek(int percent, int direction);

	public native void captureFrame(ShortBuffer pixels, int width, int height);

	public native void switchBitrateUp();
	public native void switchBitrateDown();
	public native void seekToLive();
	
	public native void clearRenderBuffer();

	/** Native check method for elements. */
	public native boolean isFinished();
	public native boolean isPlaying();
	public native boolean isSeeking();
	public native boolean isError();
	public native boolean isAudioOnly();
	public native boolean isPaused();
	public native boolean isRebuffering();
	public native boolean isFullScreen();
	public native boolean isLive();

	/** Native methods for player configuration elements */
	public native void setManualSwithing(boolean isManual);
	public native void setRebufferingMode(int mode);	
	public native void setVideoQuality(int quality);
	public native void setAvoidAudioOnlyStreams(boolean isAvoid);
	public native void setRebufferingSize(int seconds);
	public native void setDropFrames(boolean dropSwitch);
	public native void setNetSessionMode(int iMode);
	public native void setLogEnabled(boolean isEnabled);
	public native void setUseBufferingWhenStarting(boolean useBuffering);
	public native void setMaxBitrate(long bitrate);
	public native void setBitrateToPlay(int bitrate);
	public native void setAdjustTimestamps(boolean adjust);
	public native void setDisableDynamicAudioFeature(boolean disable);
	public native void setDropWrongTimestampPacketsMode(int mode);
	public native void setDefaultAudioConfig(int sampleRate, int channels);
	public native void setUseMultiThread(boolean useMultiThread);

	/** Native gets method. */
	public native double getTimePosition();
	public native int getDuration();
	public native int getVideoWidth();
	public native int getVideoHeight();
	public native int getCurrentBitrate();
	public native double getBufferingPercentage();
	public native int getBitratesSwitchesUp();
	public native int getBitratesSwitchesDown();
	public native int getRebuffers();
	public native double getRebufferingTime();
	public native int getBytesLoaded();
	public native double getEncodedFPS();
	public native String getProtocol();
	public native String getServerIp();
	public native int getServerPort();
	public native void setHLSStartingAlgorithm(int algorithm);
	public native void setAkamaiAlgorithmValue(int value);
	public native int getLastHttpErrorCode();
	public native int getLastErrorCode();
	public native String getNativeComponentVersion();
	public native int getLastMeasuredBandwidth();
	public native long getDVRLength();
	public native String getStreamsInfo();
	
	public native int getBitratesCount();
	public native int getBitrateByIndex(int index);
	public native int getIndexByBitrate(int bitrate);


	public long getFPS() {
		return mFPS;
	}

	public long getAvgFPS() {
		// Returns 0 until at least one sample exists, which avoids dividing by zero.
		if (mAvgFPSCount == 0) {
			return 0;
		} else {
			return mAvgFPS / mAvgFPSCount;
		}
	}

	/**
	 * Built from the SDK version text and the platform release, device and CPU ABI, then handed to
	 * the engine in the constructor.
	 */
	private String getUserAgentString() {
		String localUA = String.format("Android SDK SW (%s; %s; %s; %s)",
				"5.26.0", Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI);
		return localUA;
	}
	
	public native void setUserAgent(String userAgent);
	
	public native void onSurfaceChanged(int width, int height);
	
	/**
	 * Each call builds a new plugin and adds the default device, format, os and playerId
	 * dimensions only where the caller has not set them already.
	 */
	public void setMediaAnalyticsConfigUrl(String url) {
        mAnalyticsConfigUrl = url;
		mAnalyticsPlugin = new AnalyticsPlugin(mContext, mAnalyticsConfigUrl);
		if (mAnalyticsDimensions == null) {
		    mAnalyticsDimensions = new Hashtable<String,String>();
		}
		// set metadata default fields from SDK side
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
	 * A null key or value is ignored; otherwise put replaces any earlier value for the key.
	 */
	public void setMediaAnalyticsData(String key, String value) {
	    if (mAnalyticsDimensions == null) {
	        mAnalyticsDimensions = new Hashtable<String,String>();
	    }
	    if (key != null && value != null) {
	        if (mAnalyticsDimensions.contains(key)) {
	            mAnalyticsDimensions.remove(key);
	        }
	        mAnalyticsDimensions.put(key, value);
	    }	    
	}
	
	public void setMediaAnalyticsViewerDiagnosticsId(String viewerDiagnosticsId) {
	    AnalyticsPlugin.setViewerDiagnosticsId(viewerDiagnosticsId);
	}
	
	public void setMediaAnalyticsViewerId(String viewerId) {
	    AnalyticsPlugin.setViewerId(viewerId);
	}

    /**
     * Supplies live playback state to the analytics plugin when it polls; sizes are reported as
     * "WxH" and times are converted from seconds to milliseconds.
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
            return mUrl;
        }
        
        @Override
        public float streamLength() {
            // Duration is in whole seconds; 90 becomes 90000.0.
            return mThis.getDuration() * 1000.0f;
        }
        
        @Override
        public float streamHeadPosition() {
            return (float)mThis.getTimePosition() * 1000.0f;
        }
        
        @Override
        public String serverIP() {
            return mThis.getServerIp() + ":" + mThis.getServerPort();
        }
        
        @Override
        public float playBackRate() {
            return mThis.getCurrentBitrate();
        }
        
        @Override
        public boolean isLive() {
            // A zero duration is treated as live here, independently of the engine's isLive flag.
            if (mThis.getDuration() == 0) {
                return true;
            }
            return false;
        }
        
        @Override
        public float getFps() {
            return mThis.getFPS();
        }
        
        @Override
        public int droppedFrames() {
            // dropped frames are not tracked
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

	private boolean mEventsTimerActived = false;
	
	/**
	 * Guarded by the flag, so repeated starts never queue a second chain of ticks.
	 */
	private void startEventsTimer() {
		synchronized(this) {
			if (!mEventsTimerActived) {
				mEventsHandler.sendEmptyMessageDelayed(0, EVENTS_TIMER_PERIOD);
				mEventsTimerActived = true;
			}
		}
	}
	
	private void stopEventsTimer() {
		synchronized(this) {
			mEventsTimerActived = false;
		}		
	}
	
	/**
	 * One polling tick runs in this order: forced finish, position update, finish or start or
	 * error, rebuffer transitions, seek completion and bitrate change; then the next tick is
	 * queued.
	 */
	private Handler mEventsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

		    long bitrate = -1;
		    // After stop() the engine is terminated and won't report finished, so the finish event
		    // (FINISHED) is forced once here.
		    if (mStopped && !mFinishSent) { // force finish after stop
                mPlayingSent = false;
                mFinishSent = true;
		        fireEvent(PLAYER_EVENT_TYPE_FINISHED);
		    }
		    
			// Report playback time updates
			if (mPlayingSent && !isFinished() && !isPaused()) {
				int timePos = (int)getTimePosition();
				if (mLastTimeReported != timePos) {
					// A jump from beyond 1 back to 1 is skipped without updating the stored value;
					// for example 37 then 1 fires nothing, and the next value 2 is reported.
					if (mLastTimeReported > 1 && timePos == 1) {
						// ignore timestamp reset while switching
						Log.d("Android SDK", "PTS disadjusment while switching");
					} else {
						mLastTimeReported = timePos;
						fireEvent(PLAYER_EVENT_TYPE_POSITION_UPDATE);						
					}
				}
			}			
			
			// Finish takes priority, so no start or error check runs on the same tick.
			if (isFinished() && !mFinishSent) {
				mPlayingSent = false;
				mFinishSent = true;
				fireEvent(PLAYER_EVENT_TYPE_FINISHED);
			
			} else if (!mPlayingSent && mError == 0) {				
				
				// Start detection waits for the engine to report playing, and a deferred stop or
				// URL is handled before STARTED fires.
				if (isPlaying()) { 
					// A deferred stop wins over a deferred URL. The playing event (STARTED) is not sent
					// while either is pending, so the loop checks again on the next tick.
					if (mDelayedStop) {
						stop();
						mDelayedStop = false;
					} else if (mDelayedUrl != null) {
						playUrl(mDelayedUrl, mDelayedAudioOnly, mDelayedPosition);
						mDelayedUrl = null;
					} else {
						mPlayingSent = true;
						mIsLoading = false;
						mFinishSent = false;
						
						// Pushes the current surface size to the engine again now that playback
						// has begun.
						onSurfaceChanged(mWidth, mHeight);
						fireEvent(PLAYER_EVENT_TYPE_STARTED);					
						// This start time is the base for getTimePositionAsDate.
						mInitPlaybackDate = new Date();
						mLastTimeReported = -1;
					}
				} else if (isError()) {
					// Only the first error of a load fires ERROR, because mError blocks this
					// branch afterwards.
					mError = 1;
					mIsLoading = false;
					mPlayingSent = false;
					fireEvent(PLAYER_EVENT_TYPE_ERROR);
				}
			}				

			if (isRebuffering()) {
				if (!mBuffering) {
					mBuffering = true;
					fireEvent(PLAYER_EVENT_TYPE_START_REBUFFERING);
				}
			} else {
				if (mBuffering) {
					mBuffering = false;
					fireEvent(PLAYER_EVENT_TYPE_END_REBUFFERING);
				}
			}
		    
		    // The seek-end event fires on the first tick after the engine stops seeking, and then
		    // the pending state is cleared.
		    if (mSeekingPending && !isSeeking()) {
		        fireExtendedEvent(PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, mSeekingPosition, 0);
		        mSeekingPending = false;
		        mSeekingPosition = 0;
		    }		    
		    
		    bitrate = getCurrentBitrate();
			// The first sample only records the bitrate. Later changes fire the bitrate event (SWITCH).
			if (mLastBitrate == -1) {
				mLastBitrate = bitrate;
			} else if (mLastBitrate != bitrate) {
				mLastBitrate = bitrate;
				fireEvent(PLAYER_EVENT_TYPE_SWITCH);
			}
		    		    
		    // Re-posts only while the timer is active; after stopEventsTimer, the chain stops
		    // here.
		    if (mEventsTimerActived) {
		    	mEventsHandler.sendEmptyMessageDelayed(0, EVENTS_TIMER_PERIOD);
		    }
		}
	};

	/**
	 * Poll interval in milliseconds between event ticks.
	 */
	private static int EVENTS_TIMER_PERIOD = 400;

	public boolean isLoading() {
		return  mIsLoading;
	}
	
	/**
	 * Stores a play request that the poll loop runs once the engine reports playing; it cancels
	 * any deferred stop.
	 */
	public void delayedPlayback(String url, boolean audioOnly, int initialPosition) {
		mDelayedUrl = url;
		mDelayedAudioOnly = audioOnly;
		mDelayedPosition = initialPosition;
		mDelayedStop = false;
	}
	
	/**
	 * A deferred stop drops any deferred URL, so at most one deferred action is pending.
	 */
	public void delayedStop() {
		mDelayedUrl = null;
		mDelayedStop = true;
	}
	
	/**
	 * Resets the per-load seek and stop state before anything fires, so a seek pending from the
	 * previous stream never fires for this one.
	 */
	public void playUrl(String url, boolean audioOnly, int initialPosition) {
		mIsLoading = true;
		mUrl = url;
		mSeekingPending = false;
		mSeekingPosition = 0;
		mInitialPosition = initialPosition;
		mAudioOnlyRequested = audioOnly;
		mStopped = false;
		
		
		if (mAnalyticsPlugin != null) {
		    // The earlier session is ended and the plugin rebuilt with the stored config URL
		    // before the new session starts.
		    if (mAnalyticsForceResume) {
		        mAnalyticsForceResume = false;
		        mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
		        // setup again all parameters, init is as begin
		        setMediaAnalyticsConfigUrl(mAnalyticsConfigUrl);
		    }
			mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
		}
		
		// A false result from any listener to the load event (LOAD_REQUESTED) holds the start until resume()
		// is called.
		mLoadWasInterruptedByPlugin = !fireEvent(PLAYER_EVENT_TYPE_LOAD_REQUESTED);
		
		// With no veto the start goes ahead now, or as soon as the surface has a size.
		if (!mLoadWasInterruptedByPlugin) {
			requestPlaybackStart();	
		}
	}
	
	/**
	 * Synchronized with onSurfaceChanged, so a pending play cannot be missed between the size
	 * check and the flag being set.
	 */
	private synchronized void requestPlaybackStart() {
		// Video needs a nonzero surface; for example a 0x0 surface sets mPendingPlay instead of
		// starting the engine.
		if (!mAudioOnlyRequested && (mWidth == 0 || mHeight == 0)) {
			mPendingPlay = true;
		} else {
			playInternal(mWidth, mHeight, mUrl, mInitialPosition);
		}
	}
	
	
	private void playInternal(int width, int height, String url, int initPosition) {

		Log.d("playInternal", "Url to play: " + url);
		
		// An empty URL, as left by stop(), starts nothing and fires no LOADING.
		if (url.length() > 0) {
			fireEvent(PLAYER_EVENT_TYPE_LOADING);
			initPlayerEngine(width, height, url, initPosition);
			
			// These are reset after the engine starts, so the poll loop looks again for STARTED or
			// ERROR.
			mPlayingSent = false;
			mError = 0;
		}
	}
	
	public Date getTimePositionAsDate() {
		if (mInitPlaybackDate == null) {
			return null;
		}
		
		Date res = new Date();
		// Wall-clock start plus the position truncated to whole seconds; for example 12.7 s adds
		// 12000 ms.
		res.setTime(mInitPlaybackDate.getTime() + ((long)getTimePosition() * 1000));
		
		return res;
	}

	/**
	 * The seek-end event (SEEKING_SUCCEDEED) fires from the poll loop once the engine stops reporting seeking.
	 */
	public void seekInternal(int percent, int direction) {
		// Marks the seek pending only after the engine call; the percent is kept for the seek-end
		// event.
		seek(percent, direction);
		mSeekingPending = true;
		mSeekingPosition = percent;
	}

	public void resume() {		
		// A load held by a listener takes priority over unpausing.
		if (mLoadWasInterruptedByPlugin) {
			LogManager.log("AkamaiPlayer", "Calling resume after plugin paused load request. Intializing playback...");
			mLoadWasInterruptedByPlugin = false;
			requestPlaybackStart();
		}
		else if (isPaused()) {
			// The engine toggles pause, so it is called only when it reports paused.
			togglePauseCommand();
			fireEvent(PLAYER_EVENT_TYPE_RESUME_REQUESTED);
			if (mAnalyticsPlugin != null) {
			    mAnalyticsPlugin.handleResume(false);
			}
		}

	}

	public void stop() {
		// Clearing the URL makes a later pending start do nothing until playUrl sets a new one.
		mUrl = "";
		Log.d("stop", "Url reset");
		if (mAnalyticsPlugin != null) {
		    mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
		    mAnalyticsForceResume = true;
		}
		// The engine is terminated and does not report finished, so mStopped lets the poll loop
		// force FINISHED.
		terminatePlayerEngine();
		mIsLoading = false;
		mStopped = true;
	}

	public void pause() {
		// Only pauses when the engine is not already paused, since the engine command toggles.
		if (!isPaused()) {
			togglePauseCommand();
			fireEvent(PLAYER_EVENT_TYPE_PAUSE_REQUESTED);
			if (mAnalyticsPlugin != null) {
			    mAnalyticsPlugin.handlePause();
			}
		}
	}

	/**
	 * Called by the GL view when the surface is sized; it records the size and either starts a
	 * deferred play or passes the new size to the engine.
	 */
	public synchronized void onSurfaceChanged(GL10 glUnused, int width, int height) {
		Log.d("AkamaiPlayer", "Surface Change!");
		if (mWidth != width || mHeight != height) {
			mWidth = width;
			mHeight = height;
		}

		// A pending play starts the engine at the new size, so the native resize call is skipped
		// for that change.
		if (mPendingPlay) {
			mPendingPlay = false;
			playInternal(mWidth, mHeight, mUrl, mInitialPosition);
		} else {
			Log.d("AkamaiPlayer", "Updating surface");
			onSurfaceChanged(width, height);
		}

		// SIZE_CHANGE fires on every surface change, even when the size is unchanged.
		fireEvent(PLAYER_EVENT_TYPE_SIZE_CHANGE);
	}
	
	/**
	 * Nothing has to be set up when the surface is created; all sizing happens in
	 * onSurfaceChanged.
	 */
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {

	}
	
}
