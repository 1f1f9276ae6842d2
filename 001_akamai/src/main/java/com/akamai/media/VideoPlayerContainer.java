package com.akamai.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.akamai.model.ConfigModel;
import com.akamai.utils.AMPConfig;
import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

/** 
 * Container of the Video Player View modes.
 * Exposes the public methods and propagates them to the player object.
 */
public class VideoPlayerContainer extends FrameLayout { 
	
	/** VideoPlayerContainer modes. No player running */
	public static final int MODE_NONE = 0;
	/** VideoPlayerContainer modes. Software decoding */
	public static final int MODE_SOFTWARE = 1;
	/** VideoPlayerContainer modes. Hardware decoding */
	public static final int MODE_HARDWARE = 2;
	/** VideoPlayerContainer modes. Advanced Hardware decoding */
	public static final int MODE_HARDWARE_ADVANCED = 3;
	/** VideoPlayerContainer modes. Basic Native player */
	public static final int MODE_NATIVE_BASIC = 4;

	/** Auto (Platform) will choose the optimal mode for the device */
	public static final int MODE_AUTOMATIC = 10;

	/** The video player object used by the VideoPlayerContainer. */
	private VideoPlayerView mVideoPlayerObject = null; 
	/** The mode that the VideoPlayerContainer is running. */
	private int mCurrentMode = MODE_NONE;
	
	public VideoPlayerContainer(Context context) {
		super(context);
	}
	
	public VideoPlayerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    	
	/**
	 * Loads {@link AMPConfig} into the VideoPlayer. 
	 * @param config The configuration object.
	 */	
	public void loadConfig(AMPConfig config) {
		ConfigModel.getInstance().loadConfig(config);
		// The beacon URL is forwarded only when the config has one. Null leaves the player's
		// analytics URL untouched.
		if(config.getMediaAnalyticsBeaconUrl() != null)
			getVideoPlayer().setMediaAnalyticsConfigUrl(config.getMediaAnalyticsBeaconUrl());
	}	
	
	/**
	 * Returns the player object. If no mode has been set yet, MODE_AUTOMATIC is selected.
	 * @return The video player object.
	 */	
	public VideoPlayerView getVideoPlayer() {
		// The player is created lazily on first access, so callers never have to call setMode
		// before using it.
		if(mCurrentMode == MODE_NONE)
			setMode(MODE_AUTOMATIC);

		return mVideoPlayerObject;
	}
	
	/**
	 * Returns the player object. If no mode has been set yet, MODE_AUTOMATIC is selected.
	 * @return The audioplayer object.
	 */	
	public VideoPlayerView getAudioPlayer() {
		if(mCurrentMode == MODE_NONE)
			setMode(MODE_AUTOMATIC);
		
		// Switching modes here replaces the player object, so any VideoPlayerView obtained earlier
		// from getVideoPlayer stops being the one in the container.
		if(mCurrentMode == MODE_HARDWARE_ADVANCED && Utils.isAndrodoi403rBelow()) {
			Log.w("VideoPlayerContainer", "Hardware Advanced audio-only mode is not compatible with SDKs 14 & 15: setting HARDWARE mode");
			setMode(MODE_HARDWARE);
		}
		return mVideoPlayerObject;
	}
	
	/**
	 * Sets the current mode of playback. It will cause the loss of any {@link VideoPlayerView} objects previously returned .
	 * @param newMode The mode in which the {@link VideoPlayerContainer} will work. Auto (Platform) will select the optimal mode based on device capabilities.
	 */
	public void setMode(int newMode) {
		// NONE is never a valid target mode, so it is turned into AUTOMATIC instead of leaving the
		// container with no player.
		if(newMode == MODE_NONE) {
			LogManager.error("Incorrect NONE mode selected: setting to AUTOMATIC");
			newMode = MODE_AUTOMATIC;
		}
		
		// Resolution rules: AUTOMATIC or HARDWARE_ADVANCED on Android 4.0 or above gives
		// HARDWARE_ADVANCED. HARDWARE_ADVANCED on an older OS gives HARDWARE. AUTOMATIC on an
		// older OS picks by CPU cores. SOFTWARE, HARDWARE and NATIVE_BASIC pass through unchanged.
		if(newMode == MODE_AUTOMATIC || newMode == MODE_HARDWARE_ADVANCED) {
			// On Android 4.0 or above the hardware advanced player is used
			if(Utils.isAndroid40rAbove()) {
				newMode = MODE_HARDWARE_ADVANCED;
			} else if(newMode == MODE_HARDWARE_ADVANCED) {
				// Hardware advanced requested on an older OS: fall back to hardware decoding
				newMode = MODE_HARDWARE;
			} else {
				// Decision based on CPU Cores
				int CPUCores = Utils.getCPUCores();
				//If the device has 2 or more CPU cores select the Multhithreaded player version
				if(CPUCores > 1) {
					// Two or more cores, e.g. a dual-core device, gets the software player. A
					// single core gets hardware decoding.
					newMode = MODE_SOFTWARE;
				} else {
					newMode = MODE_HARDWARE;
				}
			}
		}
		
		// Compared after resolution, so AUTOMATIC on a 4.0 device matches a running
		// HARDWARE_ADVANCED player. Returning here keeps the existing player, and references from
		// getVideoPlayer stay valid.
		if(newMode == mCurrentMode) {
			Log.d ("VideoPlayerContainer", "Player already running in the selected mode");
			return;
		}
		
		// The old player is stopped and its view removed before the new one is created, so the
		// container holds a single VideoPlayerView child.
		if(mVideoPlayerObject != null) {
			mVideoPlayerObject.stop();
			removeVideoViews();
			mVideoPlayerObject = null;
		}
				
		if(newMode == MODE_SOFTWARE) {
			setSoftwareDecoding();
		} else if (newMode == MODE_HARDWARE) {
			setHardwareDecoding();
		} else if (newMode == MODE_NATIVE_BASIC) {
			setNativeBasic();
		} else if (newMode == MODE_HARDWARE_ADVANCED) {
			setHardwareAdvancedDecoding();
		}
		
		// Makes the container lay out the newly added player view.
		requestLayout();
	    forceLayout();
	}
	
	/**
	 * @internal 
	 * Method for osmo-Android internal use.
	 * Removes existing VideoPlayerViews from the container.
	 */
	private void removeVideoViews() {
		for (int i = 0; i < getChildCount(); ++i) { 
		    View nextChild = getChildAt(i);
		    if(nextChild instanceof VideoPlayerView) {
		    	removeViewAt(i);
		    }
		}
	}
	
	/**
	 * Plays the URL on the container's player.
	 * @param url The stream URL.
	 */
	public void prepareResource(String url) {
		getVideoPlayer().playUrl(url);
	}

	/**
	 * Retrieves the current mode of operation.
	 * @return The current mode of operation.
	 */
	public int getMode() {
		return mCurrentMode;
	}
	
	/** 
	 * @internal 
	 * Method for osmo-Android internal use.
	 * Creates the Multithreaded player (software decoding) instance and adds it to the layout.
	 */
	private void setSoftwareDecoding() {
		mCurrentMode = MODE_SOFTWARE;
		
		mVideoPlayerObject = new VideoPlayerViewSoftware(this.getContext());
		
    	// Add the VideoPlayerView to this container 
    	FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	// The view fills the container and is centred in it.
    	videoLayoutParams.gravity = Gravity.CENTER;
    	// The cast is needed because addView takes a View and VideoPlayerView is an interface.
    	// Each concrete player class is therefore also a View.
    	this.addView((VideoPlayerViewSoftware)mVideoPlayerObject, videoLayoutParams);
    	Log.d ("VideoPlayerContainer", "Created Software version of the player");
	}
	
	/**
	 * @internal 
	 * Method for osmo-Android internal use.
	 * Creates the hardware decoding player instance and adds it to the layout.
	 */
	private void setHardwareDecoding() {
		mCurrentMode = MODE_HARDWARE;
		
		mVideoPlayerObject = new VideoPlayerViewHardware(this.getContext());
		
    	// Add the VideoPlayerView to this container 
    	FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	videoLayoutParams.gravity = Gravity.CENTER;
    	this.addView((VideoPlayerViewHardware)mVideoPlayerObject, videoLayoutParams);
    	Log.d ("VideoPlayerContainer", "Created Hardware version of the player");
	}
	
	/**
	 * @internal 
	 * Method for osmo-Android internal use.
	 * Creates the Native Basic player instance and adds it to the layout.
	 */
	private void setNativeBasic() {
		mCurrentMode = MODE_NATIVE_BASIC;		
		
		mVideoPlayerObject = new VideoPlayerViewNativeBasic(this.getContext());
	
    	// Add the VideoPlayerView to this container 
    	FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	videoLayoutParams.gravity = Gravity.CENTER;
    	this.addView((VideoPlayerViewNativeBasic)mVideoPlayerObject, videoLayoutParams);
    	Log.d ("VideoPlayerContainer", "Created Native Basic version of the player");
	}
	
	/**
	 * @internal 
	 * Method for osmo-Android internal use.
	 * Creates the Hardware Advanced player instance and adds it to the layout.
	 */
	private void setHardwareAdvancedDecoding() {
		mCurrentMode = MODE_HARDWARE_ADVANCED;
		
		mVideoPlayerObject = new VideoPlayerViewHardwareAdvanced(this.getContext());
		
    	// Add the VideoPlayerView to this container 
    	FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	videoLayoutParams.gravity = Gravity.CENTER;
    	this.addView((VideoPlayerViewHardwareAdvanced)mVideoPlayerObject, videoLayoutParams);
    	Log.d ("VideoPlayerContainer", "Created Hardware Advanced version of the player");
	}
}
