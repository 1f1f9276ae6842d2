package com.akamai.analytics;

import android.content.Context;

import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.VideoPlayerView;

/**
 * This class is the base class for all trackers.
 */
public class TrackerBase implements IPlayerEventsListener {
    /**
     * Keys of the values reported by the SDK
     */
    public static final String APPLICATION_VERSION = "ak_sdk_app_version"; // App Version
    /**
     * These key strings are sent as they stand, so renaming one changes what reports receive; the
     * Java names stay the same for subclasses.
     */
    public static final String AD_ENABLE = "ak_sdk_ad_enable_preroll"; // Ad enable
    public static final String CLIP_TITLE = "ak_sdk_clip_title"; // Clip Title
    public static final String CLIP_DURATION = "ak_sdk_clip_duration";  // Clip duration
    public static final String CLIP_IS_LIVE = "ak_sdk_clip_type";
    public static final String BUFFER_COUNT = "ak_sdk_rebuffers_count"; //Number of rebuffers
    public static final String BUFFER_TIME = "ak_sdk_rebuffers_time";  // Total rebuffer time
    public static final String PAUSE_COUNT = "ak_sdk_pause_count"; // Pause Count
    public static final String PLAY_TIME = "ak_sdk_play_time";  // Playtime passed
    public static final String PLAY_CONTROL_EVENT = "ak_sdk_play_event"; //Event for Play Control category. Stores last event.
    public static final String ERROR_EVENT = "ak_sdk_error_event"; // Event for Error category. Stores last event.
    public static final String SETTINGS_EVENT = "app_captions_display"; //Event for Settings category. Stores last event.
    public static final String PRESET_CATEGORY = "ak_sdk_app_captions_preset";
    public static final String FONT_SIZE = "ak_sdk_app_captions_fontsize";
    public static final String FONT_NAME_CHANGED_ROOT_NODE = "ak_sdk_app_captions_fontname";
    public static final String TEXT_STYLE_CHANGED_ROOT_NODE = "ak_sdk_app_captions_textstyle";
    public static final String SCROLLING_ROOT_NODE = "ak_sdk_app_captions_scrolling";
    public static final String TEXT_SCREEN_POSITION_ROOT_NODE = "ak_sdk_app_captions_textposition";
    public static final String TEXT_COLOR = "ak_sdk_app_captions_textcolor"; // Stores last chosen font color.
    public static final String BACKGROUND_COLOR = "ak_sdk_app_captions_backgroundcolor"; // Stores last chosen background color.
    public static final String WINDOW_COLOR = "ak_sdk_app_captions_windowcolor"; // Stores last chosen caption window color.
    public static final String NEW_ACTIVITY_CATEGORY = "ak_sdk_app_window_opened"; // Stores activity name.

    /**
     * Enumeration of events for the Play control category
     */
    public static final String PLAY_CONTROL_EVENT_PLAY = "play"; // Play Event
    public static final String PLAY_CONTROL_EVENT_PAUSE = "pause"; // Pause Event
    public static final String PLAY_CONTROL_EVENT_END = "end"; // End Event

    /**
     * Enumeration of events for Settings category
     */
    public static final String SETTINGS_EVENT_DISABLED = "disabled";
    public static final String SETTINGS_EVENT_ENABLED = "enabled";

    /**
     * Enumeration of categories
     */
    public static final String PLAY_CONTROL_CATEGORY = "ak_sdk_play_cat";
    public static final String SETTINGS_CATEGORY = "ak_sdk_settings_category";



    /**
     * Stays null until init is called, so getOwner returns null before that.
     */
    private Context mOwner;
    protected VideoPlayerView mVideoPlayerView;
    /**
     * Set on the first stream-start event and cleared on stream end, so trackStartPlaying is
     * reported once per playback.
     */
    private boolean mPlaying = false;
    private boolean mEnabledReporting = true; // Enabled by default

    /**
     * Initiates specific tracker's object.
     *
     * @param owner - owner context
     **/

    public void init(Context owner) {
        mOwner = owner;
    }

    protected Context getOwner() {
        return mOwner;
    }

    /**
     * Sets the instance of the player view on the tracker in order to be able to analyze player events
     *
     * @param videoView - VideoPlayerView object
     */
    public void setVideoPlayerView(VideoPlayerView videoView) {
        mVideoPlayerView = videoView;
        // videoView must not be null. From here on, player events reach onPlayerEvent on this
        // tracker.
        mVideoPlayerView.setEventsListener(this);
    }


    /**
     * Fires MediaStarted event
     *
     * @param duration - clip duration time
     * @param isLive   - whether it is live
     * @param url      - Stream' Url
     */
    public void trackStartPlaying(int duration, boolean isLive, String url) {/* Override in sub class */}

    /**
     * Fires application start event
     * @param app_name - name of observed view
     */
    public void trackOnStart(String app_name) {/* Override in sub class */}

    /**
     * Fires MediaPause event
     */
    public void trackPauseEvent() {/* Override in sub class */}

    /**
     * Fires MediaPlay event
     */
    public void trackPlayEvent() {/* Override in sub class */}

    /**
     * Fires MediaFinish event
     */
    public void trackFinish() {/* Override in sub class */}

    /**
     * Fires MediaError event
     *
     * @param error - Error text information
     */
    public void trackError(String error) {/* Override in sub class */}

    /**
     * Fires MediaBuffer event when rebuffering is started
     */
    public void trackStartRebuffering() {/* Override in sub class */}

    /**
     * Fires MediaBuffer event when rebuffering is stopped
     */
    public void trackStopRebuffering() {/* Override in sub class */}

    /**
     * Fires MediaCC event when captions are disabled
     */
    public void trackSubtitlesDisabled() { /* Override in sub class */ }

    /**
     * Fires MediaCC event when captions are enabled
     */
    public void trackSubtitlesEnabled() { /* Override in sub class */ }

    /**
     * Fires MediaCC event when text size has been changed
     * @param size new text size
     */

    public void trackTextSizeChanged(int size) { /* Override in sub class */}

    /**
     * Fires MediaCC event when screen position has been changed
     * @param screenPosition - new text position
     */
    public void trackScreenPositionChanges(String screenPosition) { /* Override in sub class */}

    /**
     * Fires MediaCC event when text style has been changed
     * @param textStyle - new text style
     */
    public void trackTextStyleChanges(String textStyle) { /* Override in sub class */}

    /**
     * Fires MediaCC event when font has been changed
     * @param fontType - new font type
     */
    public void trackFontChanges(String fontType) { /* Override in sub class */ }

    /**
     * Fires MediaCC event when scrolling has been changed
     * @param scrolling - scrolling type
     */
    public void trackScrollingChanges(String scrolling) { /* Override in sub class */ }

    /**
     * Fires MediaCC event when window color has been changed
     * @param hexRGBAEncodedColor - window color
     */
    public void trackWindowColorChanges(int hexRGBAEncodedColor) { /* Override in sub class */ }

    /**
     * Fires MediaCC event when background color has been changed
     * @param hexRGBAEncodedColor - background color
     */
    public void trackBackgroundColorChanges(int hexRGBAEncodedColor) { /* Override in sub class */ }

    /**
     * Fires MediaCC event when text color has been changed
     * @param hexRGBAEncodedColor - text color
     */
    public void trackFontColorChanges(int hexRGBAEncodedColor) { /* Override in sub class */ }

    /**
     * Fires MediaCC event when the customization preset has been changed
     * @param preset - preset name
     */
    public void trackPresetChanges(String preset)  { /* Override in sub class */ }

    /**
     * Enable the tracker for reports
     * @param value true to enable and false - for disable it
     */
    public void enableReporting(Boolean value) {
        // value must not be null, because unboxing a null Boolean throws NullPointerException.
        mEnabledReporting = value;
    }

    /**
     * Determines whether tracker enabled to report events
     * @return true if enabled and false if disabled
     */
    public boolean isReportingEnabled() {
        // This class never checks the flag itself: onPlayerEvent forwards every event, so each
        // subclass has to check it before sending.
        return  mEnabledReporting;
    }

    @Override
    public boolean onPlayerEvent(int iInEventType) {

        // Codes that are not listed are ignored. The comments next to each case give what the code
        // means.
        switch (iInEventType) {
            case PLAYER_EVENT_TYPE_START_REBUFFERING: // rebuffering started
                trackStartRebuffering();
                break;

            case PLAYER_EVENT_TYPE_END_REBUFFERING: // rebuffering ended
                trackStopRebuffering();
                break;

            case PLAYER_EVENT_TYPE_FINISHED: // stream ended
                trackFinish();
                // Cleared after trackFinish so the next stream-start event is reported as a new
                // playback.
                mPlaying = false;
                break;

            case PLAYER_EVENT_TYPE_STARTED: // stream started
                // Repeated start events are ignored until an end event resets mPlaying.
                // setVideoPlayerView must have been called first, or the calls below throw
                // NullPointerException.
                if (!mPlaying) {
                    mPlaying = true;
                    int duration = mVideoPlayerView.getDuration();

                    trackStartPlaying(duration, mVideoPlayerView.isLive(), mVideoPlayerView.getStreamUrl());
                }
                break;

            case PLAYER_EVENT_TYPE_ERROR: // error
                // Produces text such as "Error code: 7, last HTTP code: 404". Both values are read
                // from the player when the event arrives.
                trackError("Error code: " + mVideoPlayerView.getLastErrorCode() + ", last HTTP code: "
                        + mVideoPlayerView.getLastHttpErrorCode());
                break;

            case PLAYER_EVENT_TYPE_PAUSE_REQUESTED: // pause
                trackPauseEvent();
                break;

            case PLAYER_EVENT_TYPE_RESUME_REQUESTED: // play
                trackPlayEvent();
                break;

            default:
                break;
        }

        // Always reports the event as handled, whether or not any tracking happened.
        return true;
    }

    /**
     * Extended events are accepted and ignored. Subclasses override this method to use them.
     */
    @Override
    public boolean onPlayerExtendedEvent(int iInEventType, int iInEventData, int iInMoreEventData) {
        return true;
    }
}
