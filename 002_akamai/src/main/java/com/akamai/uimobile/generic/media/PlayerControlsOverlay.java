/*
 * Implements a control overlay laid over a video player: the host inflates a layout, calls the
 * manage* methods to bind buttons, scrub bar and labels by view id, and attaches a player
 * container so the overlay receives player events and video touches. Player events update the
 * shared ControlOverlayState and the widgets (icons, scrub bar range and progress, live label),
 * while clicks act on the player or ad plugin and are reported to listeners through fireEvent with
 * an integer code. Ad callbacks set an ad-playing flag that hides the controls during ads, and a
 * pre-roll wait freezes the overlay's visibility until an ad starts or fails. A volume broadcast
 * receiver lives from play request to stop, cast callbacks move play/pause off the local player,
 * and the auto-hide countdown restarts on each interaction.
 */
package com.akamai.uimobile.generic.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.ads.AdsCount;
import com.akamai.ads.AdsInfo;
import com.akamai.ads.IAdsComponentListener;
import com.akamai.cast.ICastEventsListener;
import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerView;
import com.akamai.plugins.VideoBasedPlugin;
import com.akamai.ui.UIController;
import com.akamai.ui.UIEventsListener;
import com.akamai.ui.UserInterfacePlugin;
import com.akamai.uimobile.R;
import com.akamai.uimobile.generic.dialog.QualityPickerDialog;
import com.akamai.uimobile.generic.listeners.IMediaPlayerControllerListener;
import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Overlay with the player controls.
 * The manage* methods wire up the individual buttons and labels of the inflated layout.
  */

public class PlayerControlsOverlay extends FrameLayout implements
        SeekBar.OnSeekBarChangeListener,
        IAdsComponentListener,
        IPlayerEventsListener, 
        View.OnTouchListener,
        ICastEventsListener,
        UserInterfacePlugin {

    /**
     * Passed with TAG to Utils.checkModuleVersion, both after inflation and in the constructor.
     */
    public static final String VERSION = "6.118.2";

	protected Context mContext;
	/**
	 * Copy-on-write list, so a listener may add or remove listeners from inside onButtonClicked
	 * while fireEvent iterates without a ConcurrentModificationException.
	 */
	protected List<IMediaPlayerControllerListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * When false, checkPlayButtonVisibilityOnAds hides the play/pause button at setup and when an
     * ad starts or resumes; onAdsEnded shows it again.
     */
    protected boolean playButtonVisibilityOnAds = true;
	/**
	 * Default icon resources; the longer managePlayPause and manageFullScreen overloads replace
	 * them before the button is set up.
	 */
	private int playIconId = R.mipmap.amp_play;
	private int pauseIconId = R.mipmap.amp_pause;
	private int replayIconId = R.mipmap.amp_replay;
	private int fullscreenIconId = R.mipmap.amp_fullscreen_btn;
	private int inlineScreenIconId = R.mipmap.amp_non_fullscreen_btn;
	/**
	 * No defaults: these stay 0 until manageClosedCaptions, manageVolume or the four-argument
	 * manageSkipToPosition supplies them.
	 */
	private int CCOnIconId, CCOffIconId;
	private int volumeOnIconId, volumeOffIconId;
	private int fwdIconOnId, fwdIconOffId;

	// Buttons
	protected ImageButton playPauseButton;
	protected ImageButton fullscreenButton;
	protected ImageButton replayToButton;
	protected ImageButton skipToButton;
	protected ImageButton CCButton;
	protected ImageButton volumeButton;
	protected ImageButton qualityLevelsButton;
	/**
	 * Set only through setChromecastButton; stays null otherwise, so every use is null-checked.
	 */
	protected View castButton;

	// Scrub bar and TextViews
	protected SeekBar scrubBar;
	protected TextView currentPositionTextView;
	protected TextView videoDurationTextView;
	protected TextView timeRemainingTextView;
	protected TextView liveNotificationTextView;

	// Video and Ads
	protected VideoPlayerContainer mVideoContainer;
	protected VideoPlayerView mVideoView;
	protected VideoBasedPlugin mAdsPlugin;
	/**
	 * Kept so cue points set before manageScrubbing can be applied once the scrub bar exists.
	 */
	private List<AdsInfo> cuePoints;

	// Volume Receiver
	private VolumeReceiver volumeLevelReceiver;
	/**
	 * Non-null receiver means it is currently registered; registerVolumeReceiver and
	 * unregisterVolumeReceiver rely on that to avoid double registration or unregistration.
	 */
	private IntentFilter volumeChangeIntentFilter;

	// states
	protected ControlOverlayState currentOverlayState;
	/**
	 * True while a cast device is selected; handlePlayPause then flips state and fires events
	 * without calling the local player.
	 */
	private boolean isDeviceSelected = false;

    // pre-roll
    private boolean waitForPreroll = false;
	/**
	 * Set by onAdsStarted or onAdsError; together with waitForPreroll it gates setOverlayReady.
	 */
	private boolean prerollPlayed = false;

    // events interface
    private UIController uiController;

	// quality levels
	private QualityPickerDialog qualityPickerDialog;
	private final static String TAG = PlayerControlsOverlay.class.getSimpleName();

	// auto hide handler
	protected AutoHideEffectHandler autohideEffectHandler;

	/**
	 * Remembered at ad start so onAdsEnded can announce the end of the same ad, then cleared.
	 */
	private AdsInfo latestAd;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Utils.checkModuleVersion(TAG, VERSION);
    }

    /**
     * Builds the state, UI controller and quality dialog, then hides the overlay; the controls
     * only become visible later through setOverlayReady(true). The screen is kept on from the
     * start and cleared only when a pause is requested.
     */
    public PlayerControlsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        Utils.checkModuleVersion(TAG, VERSION);

        uiController = new UIController();
		currentOverlayState = new ControlOverlayState();
		qualityPickerDialog = new QualityPickerDialog(context);
		mContext = context;
		// Runs before waitForPreroll can be set, so the overlay always starts invisible.
		setOverlayReady(false);
		setKeepScreenOn(true);
		bringToFront();
		autohideEffectHandler = new AutoHideEffectHandler(this);
	}

    /**
     * Applies the ready flag to the state and the view visibility together. While a pre-roll is
     * awaited and has not started or failed, the call is dropped entirely, so neither the flag nor
     * the visibility change; e.g. a STARTED player event before the ad begins leaves the overlay
     * hidden.
     */
    private  void setOverlayReady(boolean isReady){

        // don't do anything while still waiting for the pre-roll
        if(waitForPreroll && !prerollPlayed){
            return;
        }

        currentOverlayState.setOverlayReady(isReady);
        if (isReady) {
            // Raising the overlay keeps it above the video surface, which is in the same parent.
            bringToFront();
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    public void addUIEventListener(UIEventsListener eventsListener){
        uiController.addEventsListener(eventsListener);
    }

    public ControlOverlayState getCurrentOverlayState() {
        return currentOverlayState;
    }

	/**
	 * Inflates into this view and attaches the result; existing children are kept, so call it once
	 * before the manage* methods look up their ids.
	 */
	public void setControlsLayout(int playerControlsOverlayId) {
		LayoutInflater.from(mContext).inflate(playerControlsOverlayId, this, true);
	}

	/**
	 * Clears the widget fields before removing the old views, so old references are not used with
	 * the new layout; the manage* methods must be called again to rebind the new widgets.
	 */
	public void overrideControlsLayout(int playerControlsOverlayId) {
		nullifyWidgets();
		removeAllViews();
		LayoutInflater.from(mContext).inflate(playerControlsOverlayId, this, true);
		bringToFront();
	}

	public void setShowControlsAtStart(boolean showControlsAtStart) {
		if (showControlsAtStart)
			manageControlBarVisibility(true);
		else
			manageControlBarVisibility(false);
	}

	/**
	 * Stores the rewind step in the state and wires the click; the layout must contain the id or
	 * findViewById returns null and the listener call fails.
	 */
	public void manageReplayToPosition(int replayToButtonId, int replayToDuration) {
		currentOverlayState.setReplaytToInSeconds(replayToDuration);
        replayToButton = (ImageButton) findViewById(replayToButtonId);
        replayToButton.setOnClickListener(getReplayToButtonClickEvent());
	}

	public void manageSkipToPosition(int skipToButtonId, int skipToDuration) {
        currentOverlayState.setSkipToInSeconds(skipToDuration);
        skipToButton = (ImageButton) findViewById(skipToButtonId);
        skipToButton.setOnClickListener(getSkipToButtonClickEvent());
    }

	/**
	 * Wires the button first, then records the enabled and disabled icons and shows the enabled
	 * one.
	 */
	public void manageSkipToPosition(int skipToButtonId, int skipToDuration, int iconEnable, int iconDisable) {
		manageSkipToPosition(skipToButtonId, skipToDuration);
		fwdIconOnId = iconEnable;
		fwdIconOffId = iconDisable;
		confirmSkipToButtonState(true);
	}

    /**
     * The overloads differ only in which icon ids they replace; all end in setupPlayPause.
     */
    public void managePlayPause(int playPauseButtonId) {
        playPauseButton = (ImageButton) findViewById(playPauseButtonId);
        setupPlayPause();
    }

	public void managePlayPause(int buttonId, int playIcon, int pauseIcon) {
		playPauseButton = (ImageButton) findViewById(buttonId);
		playIconId = playIcon;
		pauseIconId = pauseIcon;
        setupPlayPause();
	}
	
	public void managePlayPause(int buttonId, int playIcon, int pauseIcon, int replayIcon) {
		playPauseButton = (ImageButton) findViewById(buttonId);
		playIconId = playIcon;
		pauseIconId = pauseIcon;
		replayIconId = replayIcon;
        setupPlayPause();
	}


	public void setCuePoints(List<AdsInfo> cuePoints) {
		this.cuePoints = cuePoints;
		setCurrentCuePoints();
	}

	/**
	 * Only a CuePointSeekBar can draw cue points; with a plain SeekBar the list is kept but not
	 * shown.
	 */
	private void setCurrentCuePoints() {
		if(cuePoints == null)
			return;

		if (scrubBar instanceof CuePointSeekBar) {
			CuePointSeekBar cuePointSeekBar = (CuePointSeekBar) scrubBar;
			cuePointSeekBar.setCuePoints(cuePoints);
		} 
	}
	/**
	 * The live label must be bound before resetScrubBar, because setupScruBarAfterPlaybackStarted
	 * changes its visibility without a null check.
	 */
	public void manageScrubbing(int scrubBarId, int liveNotificationId) {
		scrubBar = (SeekBar) findViewById(scrubBarId);
		scrubBar.setOnSeekBarChangeListener(this);
		
		if(cuePoints != null) {
			setCurrentCuePoints();
		}
		setupLiveNotification(liveNotificationId);
        resetScrubBar();
	}

	/**
	 * Starts hidden; resetScrubBar shows it for non-live streams.
	 */
	public void manageCurrentPosition(int currentPositionTextViewId) {
		currentPositionTextView = (TextView) findViewById(currentPositionTextViewId);
		currentPositionTextView.setVisibility(View.GONE);
	}

	/**
	 * If a player is already attached, the duration label is filled immediately; otherwise it
	 * waits for playback to start.
	 */
	public void manageVideoDuration(int videoDurationTextViewId) {
		videoDurationTextView = (TextView) findViewById(videoDurationTextViewId);
		if (mVideoView != null) {
		    int timelineDuration = mVideoView.getTimelineDuration();
            setVideoDuration(PlayerControlUtils.getStringFromSeconds(timelineDuration));
        }
	}

	/**
	 * Starts hidden; resetScrubBar shows it for live streams.
	 */
	public void manageTimeRemaining(int timeRemainingTextViewId) {
        timeRemainingTextView = (TextView) findViewById(timeRemainingTextViewId);
        timeRemainingTextView.setVisibility(View.GONE);
	}

	/**
	 * Reads the current media stream volume into the state and treats a level of 0 as muted before
	 * drawing the button.
	 */
	public void manageVolume(int muteButtonId, int volumeOnIconId,
			int volumeOffIconId) {
		this.volumeOffIconId = volumeOffIconId;
		this.volumeOnIconId = volumeOnIconId;

		volumeButton = (ImageButton) findViewById(muteButtonId);
		volumeButton.setOnClickListener(getVolumeButtonClickEvent());
		setNewVolumeLevel(getContext());
		if (currentOverlayState.getPreviousVolumeLevel() == 0) {
			currentOverlayState.setVolumeOn(false);
		}
		confirmVolumeButtonState();
	}

	public void manageQualityLevels(int qualityLevelsButtonId) {
		qualityLevelsButton = (ImageButton) findViewById(qualityLevelsButtonId);
		qualityLevelsButton.setOnClickListener(getQualityLevelsButtonClickEvent());
	}

	/**
	 * The CC button starts hidden; confirmCCButtonState only sets its icon from the current CC
	 * flag.
	 */
	public void manageClosedCaptions(int CCButtonId, int CCOnId, int CCOffId) {
		CCButton = (ImageButton) findViewById(CCButtonId);
		CCOnIconId = CCOnId;
		CCOffIconId = CCOffId;
		CCButton.setOnClickListener(getCCButtonClickEvent());
        CCButton.setVisibility(View.GONE);
		confirmCCButtonState();
	}

	public void manageFullScreen(int fullScreenButtonId) {
		fullscreenButton = (ImageButton) findViewById(fullScreenButtonId);
        setupFullScreenButton();
	}
	
	public void manageFullScreen(int fullScreenButtonId, int inlineIconId, int fullscreenIconId) {
		this.fullscreenIconId = fullscreenIconId;
		this.inlineScreenIconId = inlineIconId;
		fullscreenButton = (ImageButton) findViewById(fullScreenButtonId);
		setupFullScreenButton();
	}

	/**
	 * Null listeners are ignored, so fireEvent never has to check for them.
	 */
	public void addEventsListener(IMediaPlayerControllerListener listener) {
		if (listener == null) {
			return;		
		}
		mListeners.add(listener);		
	}

	public void removeEventListener(IMediaPlayerControllerListener listener) {
	    mListeners.remove(listener);
	}

	/**
	 * Also clears the UI controller's listeners, so both listener sets are emptied together.
	 */
	public void removeAllEventListener() {
	    mListeners.clear();
        uiController.clearListeners();
    }
	
	/**
	 * Registers this overlay for player events and for touches on the video view; with a null
	 * container the call only clears the container field and leaves the old view reference.
	 */
	public void setVideoPlayerContainer(VideoPlayerContainer container) {
		mVideoContainer = container;
		if (mVideoContainer == null) {
		    return;
        }
		mVideoView = mVideoContainer.getVideoPlayer();
		if (mVideoView != null) {
			mVideoView.addEventsListener(this);
			mVideoView.setOnTouchListener(this);
		} else {
            LogManager.error("UI", "Video player View is not ready");
		}
	}
	
	public void setVideoAdsPlayerView(VideoBasedPlugin adsPlugin) {
		mAdsPlugin = adsPlugin;
	}

    /**
     * Controls are shown only when no ad is playing; showing restarts the auto-hide countdown.
     */
    public void updateOverlayDuringAds() {
        manageControlBarVisibility(!currentOverlayState.isAdPlaying());
    }

    /**
     * Unregisters from the player and drops every listener before clearing the references, so no
     * more player events reach this overlay.
     */
    public void removeVideoPlayerViewReference() {
        removeAllEventListener();
        if (mVideoView != null) {
            mVideoView.removeEventsListener(this);
        }
        mVideoContainer = null;
        mVideoView = null;
    }

    public SeekBar getSeekBar() {
        return scrubBar;
    }


	// region Private Implementation

    private void nullifyWidgets() {

        // Only widget fields are cleared; the cast button, state and listeners are kept.
        playPauseButton = null;
        scrubBar = null;
        currentPositionTextView = null;
        videoDurationTextView = null;
        timeRemainingTextView = null;
        liveNotificationTextView = null;
        fullscreenButton = null;
        replayToButton = null;
        skipToButton = null;
        qualityLevelsButton = null;
        CCButton = null;
        volumeButton = null;
    }

    /**
     * Called on the STARTED event; for audio-only streams the dialog gets the player but no
     * quality levels.
     */
    private void updateQualityLevels() {
        qualityPickerDialog.setVideoPlayerView(mVideoView);
        if(!mVideoView.isAudioOnly()) {
            qualityPickerDialog.setQualityLevels(mVideoView.getQualityLevels());
        }
    }

	public void showQualityPicker(boolean value) {
		if (qualityPickerDialog != null) {
			if(value)
				qualityPickerDialog.show();
			else
				qualityPickerDialog.hide();
		}
	}
	
	public boolean isQualityPickerShowing() {
		if (qualityPickerDialog != null) {
			return qualityPickerDialog.isShowing();
		} else {
		    return false;
        }
	}

	public void setQualityLevel(int index) {
		if (qualityPickerDialog == null) {
		    return;
        }

		qualityPickerDialog.setCheckedItem(index);
	}

	/**
	 * Sets both icon and accessibility description; setPlayButtonState changes the icon alone.
	 */
	private void confirmPlayPauseState() {
		if (currentOverlayState.isPaused()) {
			PlayerControlUtils.changeButtonIcon(playPauseButton, playIconId);
			playPauseButton
					.setContentDescription(mContext.getString(R.string.play));
		} else {
			PlayerControlUtils.changeButtonIcon(playPauseButton, pauseIconId);
			playPauseButton.setContentDescription(mContext.getString(R.string.pause));
		}
	}
	
	private void confirmFullScreenButtonState() {
		if (currentOverlayState.isFullScreen()) {
			PlayerControlUtils.changeButtonIcon(fullscreenButton, inlineScreenIconId);
			fullscreenButton.setContentDescription(mContext.getString(R.string.exit_fullscreen));
		} else {
			PlayerControlUtils.changeButtonIcon(fullscreenButton, fullscreenIconId);
			fullscreenButton.setContentDescription(mContext.getString(R.string.enable_fullscreen));
		}
	}

	public void confirmVolumeButtonState() {
        if (volumeButton == null) {
            return;
        }

		if (currentOverlayState.isVolumeOn()) {
			PlayerControlUtils.changeButtonIcon(volumeButton, volumeOnIconId);
			volumeButton.setContentDescription(mContext.getString(R.string.mute));
		} else {
			PlayerControlUtils.changeButtonIcon(volumeButton, volumeOffIconId);
			volumeButton.setContentDescription(mContext.getString(R.string.unmute));
		}
	}
	
	/**
	 * Once the user has pressed the CC button, programmatic changes are ignored, so the user's
	 * choice wins.
	 */
	public void setCCButtonState(boolean enabled) {
		if (currentOverlayState.hasCCButtonBeenPressed()) {
			return;		
		}

		currentOverlayState.setCCOn(enabled);
       confirmCCButtonState();
	}

	private void confirmCCButtonState() {
		if (currentOverlayState.isCCOn()) {
			PlayerControlUtils.changeButtonIcon(CCButton, CCOnIconId);
		} else {
			PlayerControlUtils.changeButtonIcon(CCButton, CCOffIconId);
		}
	}

	/**
	 * Uses the icons given to the four-argument manageSkipToPosition; with the two-argument form
	 * both ids are 0.
	 */
	private void confirmSkipToButtonState(boolean enable) {
		if (enable) {
			PlayerControlUtils.changeButtonIcon(skipToButton, fwdIconOnId);
		} else {
			PlayerControlUtils.changeButtonIcon(skipToButton, fwdIconOffId);
		}
	}
	
	private void setupLiveNotification(int liveLabelId) {
    	liveNotificationTextView = (TextView) findViewById(liveLabelId);
    	liveNotificationTextView.setOnClickListener(getLiveDVRNotificationClickEvent());
    }

    /**
     * The icon is drawn from the state first, then corrected if the attached player is already
     * paused.
     */
    private void setupPlayPause() {
        confirmPlayPauseState();
        // A player that is already paused shows the play icon, and the first tap resumes it.
        if ((mVideoView != null) && mVideoView.isPaused()) {
            currentOverlayState.setPaused(true);
            setPlayButtonState(false);
        }
        playPauseButton.setOnClickListener(getPlayPauseButtonClickEvent());
        checkPlayButtonVisibilityOnAds();
    }

    private void setupFullScreenButton() {
        fullscreenButton.setOnClickListener(getFullScreenButtonClickEvent());
        confirmFullScreenButtonState();
    }

	/**
	 * Marks playback ended and shows the replay icon; a later tap on play/pause goes through
	 * handlePlayPause, which replays when the player reports finished.
	 */
	protected void setPlaybackEndedState() {
        currentOverlayState.setHasPlaybackEnded(true);
		PlayerControlUtils.changeButtonIcon(playPauseButton, replayIconId);
		if (replayToButton != null) {
			replayToButton.setVisibility(View.INVISIBLE);
		}
		
		if (skipToButton != null) {
			skipToButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Restarts auto-hide and re-enables play/pause, then sizes the scrub bar from the current
	 * timeline position. Rewind and skip buttons are shown again only outside ads.
	 */
	protected void setPlaybackStartedState() {
	    currentOverlayState.setHasPlaybackEnded(false);
		autohideEffectHandler.startAutoHideCountDown();
    	enablePlayPauseButton(true);
		if (!currentOverlayState.isPaused()) {
			setPlayButtonState(true);
		}

		if (mVideoView != null) {
		    int position = mVideoView.getCurrentTimelinePosition();
		    setupScruBarAfterPlaybackStarted(position);
        }

        if (!currentOverlayState.isAdPlaying()) {
            if (replayToButton != null) {
                replayToButton.setVisibility(View.VISIBLE);
            }

            if (skipToButton != null) {
                skipToButton.setVisibility(View.VISIBLE);
            }
        }
	}

    public void setPlayButtonVisibilityOnAds(boolean visible) {
        playButtonVisibilityOnAds = visible;
    }
	
	/**
	 * Changes only the icon; the paused flag in the state is set separately by callers.
	 */
	private void setPlayButtonState(Boolean playing) {
		if (playPauseButton == null) {
		    return;
		}

		if (playing) {
			PlayerControlUtils.changeButtonIcon(playPauseButton, pauseIconId);
		} else {
			PlayerControlUtils.changeButtonIcon(playPauseButton, playIconId);
		}
	}

	/**
	 * Resets the bar, reloads the same stream through the container, then fires 8 followed by 0,
	 * the code a resume also fires.
	 */
	private void replay() {
        setScrubBarProgress(0);
        mVideoContainer.prepareResource(mVideoView.getStreamUrl());
        fireEvent(8);
        fireEvent(0);
    }
	
	/**
	 * Each listener receives the code in registration order; the codes fired here run from 0 to 8.
	 */
	protected void fireEvent(int btn) {
		for(IMediaPlayerControllerListener listener : mListeners) {
			listener.onButtonClicked(btn); 
		}
	}

	/**
	 * Sets the bar's maximum to the timeline duration in seconds and, for live streams, decides
	 * whether the playhead is at the live edge. Example: duration 600 and position 600 moves to
	 * the live point, while position 450 turns the label gray and sets progress to 450. A duration
	 * of 0 shows the live label with a full, disabled bar (max and progress 100).
	 */
	private void setupScruBarAfterPlaybackStarted(int currentPosition) {
		if (scrubBar != null && mVideoView != null) {
			int timelineDuration = mVideoView.getTimelineDuration();
			setVideoDuration(PlayerControlUtils.getStringFromSeconds(timelineDuration));
			if (timelineDuration > 0) {
					scrubBar.setMax(timelineDuration);
					enableScrubBar(true);				
	                if (mVideoView.isLive()) {
	                    liveNotificationTextView.setVisibility(View.VISIBLE);
	                	scrubBar.setProgress(mVideoView.getPositionInDVR());
						setCurrentPosition(PlayerControlUtils.getStringFromSeconds(currentPosition));
						setTimeRemaining();
						if (currentPosition == timelineDuration) {
	                		moveToLivePoint();
	                	} else { 
	                		updateLiveNotificationStatus(currentPosition);
	                		scrubBar.setProgress(currentPosition);
                            setScrubBarProgress(currentPosition);
	                	}			                
	                } else {
	                    liveNotificationTextView.setVisibility(View.GONE);
	                }
			} else {
				liveNotificationTextView.setVisibility(View.VISIBLE);	
				scrubBar.setMax(100);
				scrubBar.setProgress(100);
				enableScrubBar(false);
			}
		}
	}
	
	/**
	 * Live streams hide the position label here; resetScrubBar shows it again only for non-live
	 * streams.
	 */
	private void setCurrentPosition(String position) {
		if (currentPositionTextView == null) {
			return;
		}

		if (mVideoView != null && mVideoView.isLive()) {
			currentPositionTextView.setVisibility(View.GONE);
		}
		currentPositionTextView.setText(position);
	}
	
	/**
	 * Remaining time is the timeline duration minus the bar's progress, e.g. 600 - 450 = 150
	 * seconds, prefixed with "-" when the state asks for negative display and the value is not 0.
	 */
	private void setTimeRemaining() {
		if (timeRemainingTextView == null) {
			return; }

		if (mVideoView == null) {
			return;
        }

		if (!mVideoView.isLive()) {
			timeRemainingTextView.setVisibility(View.GONE);
		}
		
		int remaining = mVideoView.getTimelineDuration() - scrubBar.getProgress();
		String remainingText;
		if (currentOverlayState.isShowingNegativeTimeRemaining() && remaining != 0) {
			remainingText = String.format("-%s", PlayerControlUtils.getStringFromSeconds(remaining));
		} else {
		    remainingText = PlayerControlUtils.getStringFromSeconds(remaining);
		}
		timeRemainingTextView.setText(remainingText);
	}
	
	private void setVideoDuration(String duration) {
		if (videoDurationTextView == null) {
			return;
        }	
		videoDurationTextView.setVisibility(View.VISIBLE);
		videoDurationTextView.setText(duration);
	}
	
	private void enableScrubBar(boolean enabled) {
		if (scrubBar != null) {
			scrubBar.setEnabled(enabled);
		}
	}
	
	private void enablePlayPauseButton(boolean enabled) {
		if (playPauseButton != null) {
			playPauseButton.setEnabled(enabled);
		}
	}
	
	/**
	 * Does nothing unless the state marks the stream live. Jumping to the edge turns the label
	 * white and disables skip forward, then records the timeline duration as the DVR position and
	 * redraws bar and labels from it.
	 */
	private void moveToLivePoint() {
		if(currentOverlayState.isLive()) {
			if (liveNotificationTextView != null) {
				liveNotificationTextView.setTextColor(Color.WHITE);
				enableSkipForwardButton(false);
			}
			mVideoView.seekToLive();
            currentOverlayState.setCurrentDVRPosition(mVideoView.getTimelineDuration());
			if (scrubBar != null) {
                scrubBar.setProgress(currentOverlayState.getCurrentDVRPosition());
            }

			setCurrentPosition(PlayerControlUtils.getStringFromSeconds(currentOverlayState.getCurrentDVRPosition()));
            setTimeRemaining();
		}
	}

	protected void enableSkipForwardButton(boolean enable) {
		if (skipToButton != null) {
			skipToButton.setEnabled(enable);
            confirmSkipToButtonState(enable);
		}
	}

	/**
	 * Only ACTION_DOWN toggles the controls: visible ones are hidden, hidden ones shown, which is
	 * refused while an ad plays.
	 */
	protected void manageTouchEvents(int eventAction) {
		if (eventAction == MotionEvent.ACTION_DOWN) {
			int visibility = getVisibility();
			if (visibility == View.VISIBLE) {
				manageControlBarVisibility(false);
			} else {
				manageControlBarVisibility(true);
			}
		}
	}

	/**
	 * Hiding is unconditional, but showing needs no ad playing and still passes through the
	 * pre-roll gate in setOverlayReady.
	 */
	protected void manageControlBarVisibility(boolean visible) {
        boolean setOverlay = (visible && !currentOverlayState.isAdPlaying());
		if (setOverlay) {
			setOverlayReady(true);
			autohideEffectHandler.startAutoHideCountDown();
		} else{
			setOverlayReady(false);
		}
	}
	
	/**
	 * At the live edge the label is white and skip forward is disabled; anywhere behind it the
	 * label is gray and skip forward is enabled.
	 */
	private void updateLiveNotificationStatus(int position) {
		boolean enableSkipButton = false;
		if (position == mVideoView.getTimelineDuration()) {
			liveNotificationTextView.setTextColor(Color.WHITE);
		} else {
			liveNotificationTextView.setTextColor(Color.GRAY);
			enableSkipButton = true;
		}

		enableSkipForwardButton(enableSkipButton);
	}

	/**
	 * Records the request time first, so setScrubBarProgress ignores player updates for the next
	 * second and the bar does not jump back. For live streams with no timeline duration, the
	 * position is a percentage of the DVR length: 50 with a DVR length of 600 gives 50*600/100 =
	 * 300.
	 */
	private void seekToPosition(int position) {
		if (mVideoView == null) {
		    return;
        }

		currentOverlayState.setLastTimeUpdateRequested();
		if (mVideoView.isLive()) {
			if (mVideoView.getTimelineDuration() == 0) {
				position = position*(int)mVideoView.getDVRLength()/100;
			} else {
				updateLiveNotificationStatus(position);
			}
		    currentOverlayState.setCurrentDVRPosition(position);
		}

		// A finished player with a stream URL is reloaded rather than seeked; otherwise the
		// timeline position is mapped to a stream position before seeking.
		if (mVideoView.isFinished() && mVideoView.getStreamUrl() != null && mVideoView.getStreamUrl().length() > 0) {
			mVideoContainer.prepareResource(mVideoView.getStreamUrl());
		} else {
			int timelineStreamPosition = mVideoView.getTimelineStreamPosition(position);
			mVideoView.seek(timelineStreamPosition);
		}

		setCurrentPosition(PlayerControlUtils.getStringFromSeconds(position));
		setTimeRemaining();
		fireEvent(2);
	}
	
	/**
	 * Skipped during ads, while the user holds the bar, within 1000 ms of the last seek request,
	 * and when progress exceeds the bar's maximum. Example: a seek requested 400 ms ago leaves the
	 * bar where the user put it.
	 */
	private void setScrubBarProgress(int progress) {
		if (scrubBar != null && !currentOverlayState.isAdPlaying()) {
			if (scrubBar.isPressed()) {
			    return;
            }

            boolean timeHasPassed = System.currentTimeMillis()-currentOverlayState.getLastTimeUpdateRequested() > 1000;
			if (timeHasPassed) {
				boolean doProgress = progress <= scrubBar.getMax();
				if (doProgress) {
					scrubBar.setProgress(progress);
					setCurrentPosition(PlayerControlUtils.getStringFromSeconds(progress));
					setTimeRemaining();
				}
			}
		}
	}
	
	/**
	 * When finished, replays only if a non-empty stream URL exists. Otherwise toggles paused:
	 * resuming fires 0 and pausing fires 1, and the local player is called only when no cast
	 * device is selected.
	 */
	private void handlePlayPause() {
		if (mVideoView == null) {
		    return;
        }

		boolean finished = mVideoView.isFinished();
		if (finished) {
			String streamUrl = mVideoView.getStreamUrl();
			if(streamUrl != null && !streamUrl.isEmpty()) {
				replay();
			}
		} else {
			// play/pause
			boolean playPauseState;
			if (currentOverlayState.isPaused()) {
				if (!isDeviceSelected) {
					mVideoView.resumeAndRequestAudioFocus();
				}
				playPauseState = false;
				fireEvent(0);
				playPauseButton.setContentDescription(mContext.getString(R.string.pause));
			} else {
				if (!isDeviceSelected) {
					mVideoView.pause();
				}
				playPauseState = true;
				fireEvent(1);
				playPauseButton.setContentDescription(mContext.getString(R.string.play));
			}
			currentOverlayState.setPaused(playPauseState);
		}
		// Runs in both branches, so the icon always follows the paused flag after a tap.
		setPlayButtonState(!currentOverlayState.isPaused());
	}
	
	/**
	 * Toggles the ad plugin's own playback; the content player's paused flag is not touched.
	 */
	private void handleAdsPlayPause() {
		if (mAdsPlugin != null && mAdsPlugin.isPluginActive()) {
			boolean pluginPlaying = mAdsPlugin.isPluginPlaying();
			if (pluginPlaying) {
				mAdsPlugin.pausePluginContent();
			} else {
				mAdsPlugin.resumePluginContent();
			}
			setPlayButtonState(!pluginPlaying);
		}
	}
	
	/**
	 * Toggles mute from the state: on mutes and fires 7, off unmutes and fires 6. Without a player
	 * the state is unchanged but the button is still redrawn.
	 */
	public void handleVolume() {
		if (mVideoView != null) {
			boolean volumeState;
			if (currentOverlayState.isVolumeOn()) {
				fireEvent(7);
				volumeState = false;
				mVideoView.mute();
				if (volumeButton != null) {
					volumeButton.setContentDescription(mContext.getString(R.string.volume_disabled));
				}
			} else {
				fireEvent(6);
				volumeState = true;
				mVideoView.unmute();
				if (volumeButton != null) {
					volumeButton.setContentDescription(mContext.getString(R.string.volume_enabled));
				}
			}
			currentOverlayState.setVolumeOn(volumeState);
		}
		confirmVolumeButtonState();
	}
	
	/**
	 * Stores the device's current media stream volume in the state.
	 */
	private void setNewVolumeLevel(Context context) {
		int newVolumeLevel = getCurrentVolumeLevel(context);

		if (currentOverlayState.getPreviousVolumeLevel() != newVolumeLevel) {
			currentOverlayState.setPreviousVolumeLevel(newVolumeLevel);
		}
	}

    // endregion

    // region Listeners

	private View.OnClickListener getReplayToButtonClickEvent() {
		// Moves back by the configured step from the bar's progress, clamped at 0: progress 5 with
		// a 10-second step seeks to 0.
		return new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				autohideEffectHandler.startAutoHideCountDown();
				if (mVideoView != null) {
					int targetPosition =  scrubBar.getProgress() - currentOverlayState.getReplaytToInSeconds();
					targetPosition = targetPosition < 0 ? 0 : targetPosition;
					scrubBar.setProgress(targetPosition);
					setScrubBarProgress(targetPosition);
					seekToPosition(targetPosition);
				}
			  }
		};
	}

    private View.OnClickListener getSkipToButtonClickEvent() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autohideEffectHandler.startAutoHideCountDown();
                if (mVideoView != null) {
                    // Moves forward by the configured step, clamped to the stream duration:
                    // progress 590 plus 30 with a duration of 600 seeks to 600.
                    int targetPosition = scrubBar.getProgress() + currentOverlayState.getSkipToInSeconds();
                    targetPosition = (targetPosition > mVideoView.getStreamDuration()) ? mVideoView.getStreamDuration() : targetPosition;
                    scrubBar.setProgress(targetPosition);
                    setScrubBarProgress(targetPosition);
                    seekToPosition(targetPosition);
                }
            }
        };
    }

	private View.OnClickListener getQualityLevelsButtonClickEvent() {
		return  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the quality dialog on each tap.
				if (qualityPickerDialog.isShowing()) {
					qualityPickerDialog.hide();
				} else {
					qualityPickerDialog.show();
				}
			}
		};
	}

	private View.OnClickListener getVolumeButtonClickEvent() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autohideEffectHandler.startAutoHideCountDown();
				handleVolume();
			}			
		};
	}

    private View.OnClickListener getCCButtonClickEvent() {
        return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				autohideEffectHandler.startAutoHideCountDown();
				// Marking the button as pressed makes later setCCButtonState calls no-ops.
				currentOverlayState.setHasCCButtonBeenPressed(true);
                onCaptionsButton();
			}
		};
    }
    
    /**
     * Flips the CC flag, firing 4 when turning on and 5 when turning off, then redraws the icon.
     */
    private void onCaptionsButton() {
		boolean ccState;
		if (currentOverlayState.isCCOn()) {
			ccState = false;
			fireEvent(5);
		} else {
			ccState = true;
			fireEvent(4);
		}
		currentOverlayState.setCCOn(ccState);
		confirmCCButtonState();
    }

    /**
     * Empty hook called when playback starts; subclasses may override it to check caption
     * availability.
     */
    protected void validateCaptionsAvailable() {}

    @Override
    public boolean onPlayerEvent(int eventType) {
		// Runs for every event so the volume receiver follows play requests and stops.
		handleVolumeChanges(eventType);
        switch (eventType) {

			case PLAYER_EVENT_TYPE_POSITION_UPDATE:
                if (mVideoView != null) {
                    int progress = mVideoView.getCurrentTimelinePosition();
                    // Position updates move the bar only for non-live content that is playing.
                    if (!mVideoView.isPaused() && !mVideoView.isLive()) {
                        setScrubBarProgress(progress);
                        setupScruBarAfterPlaybackStarted(progress);
                    }
                }
                break;

			case PLAYER_EVENT_TYPE_START_PLAYING:
                moveToLivePoint();
                resetScrubBar();
                validateCaptionsAvailable();
				break;

			case PLAYER_EVENT_TYPE_FINISHED:
				setPlaybackEndedState();
				break;

			// On start the overlay is shown (subject to the pre-roll gate), the live flag is taken
			// from the player, the bar and captions are reset, and live streams jump to the edge.
			case PLAYER_EVENT_TYPE_STARTED:
                setOverlayReady(true);
                confirmVolumeButtonState();
				setPlaybackStartedState();
                currentOverlayState.setLive(mVideoView != null ? mVideoView.isLive() : false);
                resetScrubBar();
                resetCaptions();
                if(currentOverlayState.isLive()) {
                    moveToLivePoint();
                }
				updateQualityLevels();
				break;
				
			case PLAYER_EVENT_TYPE_LOAD_REQUESTED:
                enableScrubBar(false);
                enablePlayPauseButton(true);
				setPlayButtonState(true);
				break;

			case PLAYER_EVENT_TYPE_RESUME_REQUESTED:
				setPlayButtonState(true);
                resetScrubBar();
                currentOverlayState.setPaused(false);
                setKeepScreenOn(true);
                break;

			case PLAYER_EVENT_TYPE_PAUSE_REQUESTED:
				setPlayButtonState(false);
                currentOverlayState.setPaused(true);
                // Keeping the screen on is dropped only on pause and restored on resume.
                setKeepScreenOn(false);
				break;

            case PLAYER_EVENT_APP_SENT_TO_FOREGROUND:
                moveToLivePoint();
                if (!currentOverlayState.isAdBreakBehaviorDisabled()) {
                    updateOverlayDuringAds();
                }
                break;
        }
        // Every event is reported as handled, whether or not it matched a case.
        return true;
    }

    /**
     * Inverts the CC flag, then onCaptionsButton inverts it back, so the flag ends unchanged but
     * the matching event fires again: CC on goes off, then on again and fires 4.
     */
    private void resetCaptions() {
        boolean CCState = !currentOverlayState.isCCOn();
        currentOverlayState.setCCOn(CCState);
        onCaptionsButton();
    }

    /**
     * Shows the time-remaining label for live and the position label otherwise. A DVR position of
     * 0 is seeded with the timeline duration, then the bar is sized and moved to the current
     * timeline position.
     */
    private void resetScrubBar() {
        if (mVideoView != null) {
            if(mVideoView.isLive()) {
                if (timeRemainingTextView != null) {
                    timeRemainingTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (currentPositionTextView != null) {
                    currentPositionTextView.setVisibility(View.VISIBLE);
                }
            }

            if (currentOverlayState.getCurrentDVRPosition() == 0) {
                currentOverlayState.setCurrentDVRPosition(mVideoView.getTimelineDuration());
            }

            setupScruBarAfterPlaybackStarted(mVideoView.getCurrentTimelinePosition());
            setScrubBarProgress(mVideoView.getCurrentTimelinePosition());
        }
    }

    @Override
    public boolean onPlayerExtendedEvent(int eventType, int whatType, int subtype) {
        return false;
    }
    
	/**
	 * Each tap restarts the auto-hide countdown before acting.
	 */
	private View.OnClickListener getPlayPauseButtonClickEvent() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autohideEffectHandler.startAutoHideCountDown();
				// While the ads plugin is active the click goes to the ad only, not to the content
				// player.
				if (mAdsPlugin != null && mAdsPlugin.isPluginActive()) {
					handleAdsPlayPause();
				} else {
					handlePlayPause();
				}
			}			
		};
	}
	
	private View.OnClickListener getLiveDVRNotificationClickEvent() {
		return  new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				autohideEffectHandler.startAutoHideCountDown();
				int timelineDuration = mVideoView != null ? mVideoView.getTimelineDuration() : 0;
				// A tap on the live label jumps to the live edge only when a player is attached and
				// the timeline has a length.
				if (timelineDuration > 0) {
					moveToLivePoint();
				}
			}
		};
	}
	
	/**
	 * Fires 3 and flips the stored fullscreen flag; the overlay only redraws its button, leaving
	 * the actual layout change to listeners.
	 */
	private View.OnClickListener getFullScreenButtonClickEvent() {
		return new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				autohideEffectHandler.startAutoHideCountDown();
				fireEvent(3);
				fullScreenActionTriggered(!currentOverlayState.isFullScreen());
			}
		};
	}

    /**
     * Public so the host can report a fullscreen change made elsewhere and keep the icon in sync.
     */
    public void fullScreenActionTriggered(boolean isFullScreenNewValue) {
        currentOverlayState.setFullScreen(isFullScreenNewValue);
        confirmFullScreenButtonState();
    }
    
	// endregion

	// region View's Listeners
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a press on the attached video view is consumed; other touches pass on.
		int action = event.getAction();
        boolean doAction = ((action == MotionEvent.ACTION_DOWN) && (v == mVideoView));
		if (doAction) {
			manageTouchEvents(action); 
			return true;			
		}
		return false;
	}

	/**
	 * Seeking waits for onStopTrackingTouch, so dragging does not seek on each step.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
	      boolean fromUser) {
		//Do nothing
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Keeps the controls visible while the user drags the bar.
		autohideEffectHandler.cancelAutoHide();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Restarts auto-hide, seeks to where the thumb was released, then tells the UI controller
		// scrubbing ended.
		autohideEffectHandler.startAutoHideCountDown();
        seekToPosition(seekBar.getProgress());
        uiController.onScrubbingEnded();
	}

    // endregion

	//region events

	@Override
	public void onAdEvent() {
        // Only the first ad event marks an ad as playing; later ones are ignored until the flag is
        // cleared.
        if (!currentOverlayState.isAdBreakBehaviorDisabled() && !currentOverlayState.isAdPlaying()) {
            currentOverlayState.setAdPlaying(true);
            updateOverlayDuringAds();
        }
	}

	@Override
	@SuppressWarnings("unused")
	public void onListenerRegistered() {		
	}

	@Override
	@SuppressWarnings("unused")
	public void onAdsInitialized() {		
	}

	@Override
	@SuppressWarnings("unused")
	public void onAdsLoaded(AdsCount adsCount) {
	}

	@Override
	@SuppressWarnings("unused")
	public void onAdsPaused() {
	}

	@Override
    @SuppressWarnings("unused")
	public void onAdsResumed() {
		checkPlayButtonVisibilityOnAds();
	}

    /**
     * Both content callbacks re-evaluate visibility from the ad-playing flag unless ad-break
     * behavior is disabled.
     */
    @Override
    public void onPauseContentRequested() {
		if (!currentOverlayState.isAdBreakBehaviorDisabled()) {
			updateOverlayDuringAds();
        }
    }

    @Override
    public void onResumeContentRequested() {
        if (!currentOverlayState.isAdBreakBehaviorDisabled()) {
            updateOverlayDuringAds();
        }
    }

    @Override
    public void onAdBreakStarted() {
    }

    @Override
    public void onAdBreakEnded() {
    }

    @Override
	@SuppressWarnings("unused")
	public void onAdsStarted(AdsInfo adsInfo) {
		// Set before the checks, so even a disabled ad-break behavior or null info releases the
		// pre-roll gate.
		prerollPlayed = true;
		if (!currentOverlayState.isAdBreakBehaviorDisabled() && adsInfo != null) {
			currentOverlayState.setAdPlaying(true);
			updateOverlayDuringAds();
			latestAd = adsInfo;
            accessibilityAdStarted(adsInfo);
            checkPlayButtonVisibilityOnAds();
        }
    }

    private void accessibilityAdStarted(AdsInfo adsInfo) {
        accessibilityAnnounce(adsInfo, R.string.ad_start_message);
    }

	@Override
    @SuppressWarnings("unused")
    public void onAdsPlayheadUpdate(int playhead) {

	}

	/**
	 * Clears the ad flag, re-evaluates visibility, announces the end of the stored ad and forgets
	 * it, then shows play/pause again in case it was hidden for ads.
	 */
	@Override
	public void onAdsEnded() {
		if (!currentOverlayState.isAdBreakBehaviorDisabled()) {
			currentOverlayState.setAdPlaying(false);
			updateOverlayDuringAds();
			accessibilityAdEnded(latestAd);
			latestAd = null;
			// show play / pause again
            playPauseButton.setVisibility(VISIBLE);
        }
	}

    @Override
    public void onAllPostrollsEnded() {

    }

    private void accessibilityAdEnded(AdsInfo adsInfo) {
        accessibilityAnnounce(adsInfo, R.string.ad_end_message);
    }

    /**
     * Formats the message with the ad's position in the break and the break size, e.g. 2 and 3;
     * nothing is announced when no ad is known.
     */
    private void accessibilityAnnounce(AdsInfo adsInfo, int resourceID) {
        if (adsInfo == null) {
            return;
        }

        String text = mContext.getString(resourceID, adsInfo.positionInAdBreak, adsInfo.adBreakTotal);
        AccessibilityHelper.announce(text, mContext, getClass());
    }

    @Override
    @SuppressWarnings("unused")
	public void onAdsTapped() {
    	// A tap on the ad toggles the controls as a press on the video would, which stays hidden
    	// while an ad is playing.
    	manageTouchEvents(MotionEvent.ACTION_DOWN); 
	}

	@Override
	@SuppressWarnings("unused")
    public void onAdsError(String message) {
		// A failed ad also releases the pre-roll gate and clears the ad flag, so later visibility
		// calls can show the controls.
		prerollPlayed = true;
		currentOverlayState.setAdPlaying(false);
    }

	@Override
	@SuppressWarnings("unused")
	public void onAdsTrackProgress(int percentage) {		
	}

	private void checkPlayButtonVisibilityOnAds() {
        if (!playButtonVisibilityOnAds) {
            playPauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Registers on play request and unregisters on stop, both with this view's context so the same
	 * context registers and unregisters.
	 */
	private void handleVolumeChanges(int eventType) {
		switch (eventType) {
			case PLAYER_EVENT_TYPE_STOP_PLAYING:
				unregisterVolumeReceiver(getContext());
				break;
			case PLAYER_EVENT_TYPE_PLAY_REQUESTED:
				registerVolumeReceiver(getContext());
				break;
		}
	}

	/**
	 * Registers only when no receiver exists, so repeated play requests do not add duplicates.
	 */
	protected void registerVolumeReceiver(Context context) {
		if (volumeLevelReceiver == null) {
			volumeChangeIntentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
			volumeLevelReceiver = new VolumeReceiver();
			context.registerReceiver(volumeLevelReceiver, volumeChangeIntentFilter);
		}
	}

	protected void unregisterVolumeReceiver(Context context) {
		if (volumeLevelReceiver != null) {
			context.unregisterReceiver(volumeLevelReceiver);
			volumeLevelReceiver = null;
		}
	}

	// endregion events

	// region VolumeReceiver
	
	private class VolumeReceiver extends BroadcastReceiver {
		/**
		 * On a volume change the state is set to on when the new level is 0 and off otherwise, and
		 * handleVolume then inverts it: level 0 mutes the player, a nonzero level unmutes it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
				setNewVolumeLevel(context);
				boolean volumeState = false;
				if (currentOverlayState.getPreviousVolumeLevel() == 0) {
					volumeState = true;
				} 
				currentOverlayState.setVolumeOn(volumeState);
				handleVolume();
			}
		}	
	}

	/**
	 * Reads the media stream volume, where 0 means silent.
	 */
	private int getCurrentVolumeLevel(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

    // endregion

    // region Cast Support

    @Override
    public void onDeviceSelected() {
		// While casting, the local player is treated as playing and the button shows pause.
		isDeviceSelected = true;
		currentOverlayState.setPaused(false);
        confirmPlayPauseState();
	}
	
	@Override
	public void onDeviceUnselected() {
		isDeviceSelected = false;
	}

    /**
     * Shows the controls with play/pause and the cast button, hides the scrub bar and fullscreen
     * button, and cancels auto-hide so the controls stay up.
     */
    @Override
    public void onCastAppInit() {
        LogManager.log("PlayerControlsOverlay", "onCastAppConnected");
        manageControlBarVisibility(true);
        scrubBar.setVisibility(View.INVISIBLE);
        fullscreenButton.setVisibility(View.INVISIBLE);
        setPlayButtonState(false);
        playPauseButton.setVisibility(View.VISIBLE);
        if(castButton != null) {
            castButton.setVisibility(View.VISIBLE);
        }
        autohideEffectHandler.cancelAutoHide();
    }

    /**
     * Replaces the built-in play/pause handler, so taps no longer reach handlePlayPause or the ad
     * plugin.
     */
    public void setPlayButtonClickListener(OnClickListener onClickListener){
        playPauseButton.setOnClickListener(onClickListener);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public ICastEventsListener getCastEventsListener() {
        return this;
    }

    @Override
    public void onCastAppConnected() {
        LogManager.log("PlayerControlsOverlay", "onCastAppConnected");
    }

    @Override
    public void onCastAppDisconnected() {
        LogManager.log("PlayerControlsOverlay", "onCastAppDisconnected");
    }

    /**
     * Changes only the scrub bar, fullscreen and cast button; both widgets must be bound first.
     */
    @Override
    public void setControlsVisibility(int visibility) {
        scrubBar.setVisibility(visibility);
        fullscreenButton.setVisibility(visibility);

        if(castButton != null) {
            castButton.setVisibility(visibility);
        }
    }

    /**
     * A null view is ignored; a given button starts hidden until onCastAppInit or
     * setControlsVisibility shows it.
     */
    public void setChromecastButton(View castButton) {
        if (castButton == null) {
            return;
        }

        this.castButton = castButton;
        this.castButton.setVisibility(View.GONE);
    }

    /**
     * Call before the player starts: while true and no ad has started or failed, setOverlayReady
     * leaves the overlay as it is.
     */
    public void waitForPreroll(boolean prerollAvailable) {
        waitForPreroll = prerollAvailable;
    }
	//endregion
}
