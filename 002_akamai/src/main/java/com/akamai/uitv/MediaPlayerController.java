/*
 * State lives in the m fields, and every setter calls updateViews, which copies all of it onto the
 * views at once. A setter called before onCreateView is therefore kept and shown once the views
 * exist. onCreateView builds the whole layout in code, and onDestroyView clears mControls, which
 * every view-touching method checks first. Buttons go through onButton either to the toggle
 * methods or straight to report, and each action calls tickle so the bar shows again. Auto-hide is
 * a single Runnable posted on mControls and replaced on each tickle.
 */
package com.akamai.uitv;

import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.akamai.uitv.MediaControlBarManager.RemoteControlAction;

import java.util.Locale;

/**
 * The TV control bar: title and subtitle, a progress bar with position and duration (or "LIVE"), rewind,
 * play/pause and fast-forward with the times they jump to, and the optional closed-captions, previous/next,
 * repeat and picture-in-picture buttons. It shows on tickle() and hides itself after a while. Every action,
 * from its buttons or from the remote keys, is reported to the OnPlayPauseClickedListener with the position
 * shown (milliseconds); the listener seeks or pauses the player and moves the progress back here.
 */
public class MediaPlayerController extends Fragment {
    /**
     * The bar fades out five seconds after the last tickle or startAutoHide.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 5000;
    private static final int TEXT_COLOR = Color.WHITE;

    public interface OnPlayPauseClickedListener {
        /**
         * playerPosition is the position this bar last displayed, not one read from the player.
         */
        void onActionReceived(int playerPosition, RemoteControlAction action);
    }

    private OnPlayPauseClickedListener mListener;

    private String mTitle = "";
    private String mSubtitle = "";
    private int mBackgroundColor = Color.BLACK;
    private int mProgressColor = Color.WHITE;
    /**
     * Both in milliseconds and 0 until setupControlsPresenter and the first progress update. The
     * duration is also the progress bar's max.
     */
    private int mDurationMillis = 0;
    private int mPositionMillis = 0;
    /**
     * Starts true, so the button first shows the pause icon.
     */
    private boolean mPlaying = true;
    private boolean mLive = false;
    private boolean mHideWhenLive = false;
    /**
     * While true, updateProgressAutomation drops positions, so report keeps sending the last
     * position shown.
     */
    private boolean mStopUpdateProgress = false;
    private boolean mActionsEnabled = true;
    private boolean mAllowHideTimeStamps = false;
    private boolean mCCEnabled = false;
    private boolean mCCOn = false;
    private boolean mPreviousNextEnabled = false;
    private boolean mPictureInPictureEnabled = false;
    private boolean mRepeatEnabled = false;

    private LinearLayout mControls;
    private TextView mTitleView, mSubtitleView, mPositionView, mDurationView, mRewindTime, mFastForwardTime;
    private ProgressBar mProgressBar;
    private ImageButton mPlayPauseButton, mRewindButton, mFastForwardButton, mPreviousButton, mNextButton;
    private Button mCCButton, mRepeatButton, mPictureInPictureButton;

    /**
     * Fades the bar out rather than hiding it at once.
     */
    private final Runnable mAutoHide = new Runnable() {
        @Override
        public void run() {
            hideControlsOverlay(true);
        }
    };

    public void setOnPlayPauseClickedListener(OnPlayPauseClickedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        mControls = new LinearLayout(context);
        mControls.setOrientation(LinearLayout.VERTICAL);
        mControls.setPadding(32, 16, 32, 16);
        // The controls column spans the width and is anchored to the bottom of the root.
        root.addView(mControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mTitleView = addText(mControls, 20, -1);
        mSubtitleView = addText(mControls, 14, -1);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mControls.addView(mProgressBar);

        LinearLayout times = new LinearLayout(context);
        mControls.addView(times);
        mPositionView = addText(times, 14, -1);
        View space = new View(context);
        // A zero-width spacer with weight 1 pushes the duration text to the right end.
        times.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
        mDurationView = addText(times, 14, -1);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        mControls.addView(buttons);
        mPreviousButton = addButton(buttons, android.R.drawable.ic_media_previous, RemoteControlAction.SKIP_PREVIOUS);
        mRewindButton = addButton(buttons, android.R.drawable.ic_media_rew, RemoteControlAction.REWIND);
        // The parent is the column made by addButton, and index 0 puts the jump time above the
        // button.
        mRewindTime = addText((ViewGroup) mRewindButton.getParent(), 12, 0);
        // The play/pause button is tagged PLAY; onButton turns that into PLAY or PAUSE from the
        // current state.
        mPlayPauseButton = addButton(buttons, android.R.drawable.ic_media_pause, RemoteControlAction.PLAY);
        mFastForwardButton = addButton(buttons, android.R.drawable.ic_media_ff, RemoteControlAction.FAST_FORWARD);
        mFastForwardTime = addText((ViewGroup) mFastForwardButton.getParent(), 12, 0);
        mNextButton = addButton(buttons, android.R.drawable.ic_media_next, RemoteControlAction.SKIP_NEXT);
        // The CC button is tagged CAPTION_ON, but onButton reports ON or OFF from the state after
        // the flip.
        mCCButton = addTextButton(buttons, "CC", RemoteControlAction.CAPTION_ON);
        mRepeatButton = addTextButton(buttons, "Repeat", RemoteControlAction.REPEAT);
        mPictureInPictureButton = addTextButton(buttons, "PiP", RemoteControlAction.PICTURE_IN_PICTURE);
        // Applies any state set before the view existed.
        updateViews();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Drops the queued hide so the message queue no longer holds the old view.
        mControls.removeCallbacks(mAutoHide);
        // A null here marks the views as gone; the view methods return early on it.
        mControls = null;
        super.onDestroyView();
    }

    public void setupControlsPresenter(int durationSeconds, String title, String subtitle, int backgroundColor, int progressBarColor) {
        // Converts seconds to milliseconds, so 90 becomes 90000.
        mDurationMillis = durationSeconds * 1000;
        mTitle = title;
        mSubtitle = subtitle;
        mBackgroundColor = backgroundColor;
        mProgressColor = progressBarColor;
        // New media starts the progress at 0.
        mPositionMillis = 0;
        updateViews();
    }

    public void setLive(boolean live) {
        mLive = live;
        updateViews();
    }

    /**
     * From now on the controls stay hidden while the stream is live.
     */
    public void hideControlsWhenLive() {
        mHideWhenLive = true;
        updateViews();
    }

    /**
     * Moves the progress to the position, in milliseconds, unless progress updates are stopped (ads).
     */
    public void updateProgressAutomation(int positionMillis) {
        if (!mStopUpdateProgress) {
            mPositionMillis = positionMillis;
            updateViews();
        }
    }

    public void setStopUpdateProgress(boolean stop) {
        mStopUpdateProgress = stop;
    }

    /**
     * Enables or disables the rewind and fast-forward buttons (disabled while ads play).
     */
    public void setControlsActionEnabled(boolean enabled) {
        mActionsEnabled = enabled;
        updateViews();
    }

    /**
     * Lets the times over the rewind and fast-forward buttons hide where there is nothing to jump in (no
     * duration).
     */
    public void setAllowHideTimeStamps(boolean allowHideTimeStamps) {
        mAllowHideTimeStamps = allowHideTimeStamps;
        updateViews();
    }

    public void setCCEnabled(boolean enabled, boolean isCurrentlyOnCC) {
        mCCEnabled = enabled;
        mCCOn = isCurrentlyOnCC;
        updateViews();
    }

    public void setPreviousNextEnabled(boolean enabled) {
        mPreviousNextEnabled = enabled;
        updateViews();
    }

    public void setPictureInPictureEnabled(boolean enabled) {
        mPictureInPictureEnabled = enabled;
        updateViews();
    }

    public void setRepeatEnabled(boolean enabled) {
        mRepeatEnabled = enabled;
        updateViews();
    }

    /**
     * Sets the play/pause button to playing (true) or paused and reports PLAY or PAUSE.
     */
    public void togglePlayback(boolean play) {
        mPlaying = play;
        // tickle shows the bar and restarts its timer before the listener is told.
        tickle();
        // The action follows the argument, not a change of state, so calling togglePlayback(true)
        // twice reports PLAY twice.
        report(play ? RemoteControlAction.PLAY : RemoteControlAction.PAUSE);
    }

    public void toggleFastForward() {
        tickle();
        report(RemoteControlAction.FAST_FORWARD);
    }

    public void toggleRewind() {
        tickle();
        report(RemoteControlAction.REWIND);
    }

    /**
     * Shows the controls (unless they are hidden for live) and hides them again after a while.
     */
    public void tickle() {
        // When the bar is hidden for live, showing is skipped, but the auto-hide timer is still
        // restarted.
        if (mControls != null && !isHiddenForLive()) {
            // Cancelling a running fade keeps its end action from setting GONE after the bar is
            // shown again. The alpha is reset because the fade may have left it near 0.
            mControls.animate().cancel();
            mControls.setAlpha(1);
            mControls.setVisibility(View.VISIBLE);
        }
        startAutoHide();
    }

    public void startAutoHide() {
        if (mControls != null) {
            // Removing first keeps only the latest timer, so the five seconds count from the last
            // call.
            mControls.removeCallbacks(mAutoHide);
            mControls.postDelayed(mAutoHide, AUTO_HIDE_DELAY_MILLIS);
        }
    }

    public void hideControlsOverlay(boolean runAnimation) {
        if (mControls == null) {
            return;
        }
        // The end action captures this local, so the fade still ends in GONE even if mControls is
        // cleared meanwhile.
        final View controls = mControls;
        // A direct hide also drops any pending timed hide.
        controls.removeCallbacks(mAutoHide);
        if (runAnimation) {
            controls.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    controls.setVisibility(View.GONE);
                }
            });
        } else {
            controls.setVisibility(View.GONE);
        }
    }

    private boolean isHiddenForLive() {
        return mHideWhenLive && mLive;
    }

    private void report(RemoteControlAction action) {
        if (mListener != null) {
            // For example, after updateProgressAutomation(65000) a rewind reports 65000.
            mListener.onActionReceived(mPositionMillis, action);
        }
    }

    private void updateViews() {
        if (mControls == null) {
            return;
        }
        // This forces GONE on every update while hidden for live. Turning live off does not show
        // the bar again; the next tickle does.
        if (isHiddenForLive()) {
            mControls.setVisibility(View.GONE);
        }
        mControls.setBackgroundColor(mBackgroundColor);
        mTitleView.setText(mTitle);
        mSubtitleView.setText(mSubtitle);
        mProgressBar.setProgressTintList(ColorStateList.valueOf(mProgressColor));
        // The progress runs from 0 to the duration in milliseconds; with duration 0 the bar stays
        // empty.
        mProgressBar.setMax(mDurationMillis);
        mProgressBar.setProgress(mPositionMillis);
        // Live with no duration leaves the position blank, while live with a duration (a DVR
        // window) still shows it.
        mPositionView.setText(mLive && mDurationMillis == 0 ? "" : formatTime(mPositionMillis));
        // Live always shows LIVE in place of the duration.
        mDurationView.setText(mLive ? "LIVE" : formatTime(mDurationMillis));
        // Shows the pause icon while playing and the play icon while paused.
        mPlayPauseButton.setImageResource(mPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mRewindButton.setEnabled(mActionsEnabled);
        mFastForwardButton.setEnabled(mActionsEnabled);
        // The jump times hide only when hiding is allowed and there is no duration.
        int timeStamps = mAllowHideTimeStamps && mDurationMillis == 0 ? View.GONE : View.VISIBLE;
        mRewindTime.setVisibility(timeStamps);
        // The rewind target is clamped at 0: at 5000 ms with a 10000 ms jump it shows 0:00.
        mRewindTime.setText(formatTime(Math.max(0, mPositionMillis - MediaControlBarManager.getRewindJumpMillis())));
        mFastForwardTime.setVisibility(timeStamps);
        // The fast-forward target is clamped at the duration, so with duration 0 it always reads
        // 0:00.
        mFastForwardTime.setText(formatTime(Math.min(mDurationMillis, mPositionMillis + MediaControlBarManager.getFastForwardJumpMillis())));
        mPreviousButton.setVisibility(mPreviousNextEnabled ? View.VISIBLE : View.GONE);
        mNextButton.setVisibility(mPreviousNextEnabled ? View.VISIBLE : View.GONE);
        mCCButton.setVisibility(mCCEnabled ? View.VISIBLE : View.GONE);
        mCCButton.setSelected(mCCOn);
        mRepeatButton.setVisibility(mRepeatEnabled ? View.VISIBLE : View.GONE);
        mPictureInPictureButton.setVisibility(mPictureInPictureEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * An index of -1 appends the text; 0 inserts it first.
     */
    private TextView addText(ViewGroup parent, int sizeSp, int index) {
        TextView text = new TextView(parent.getContext());
        text.setTextColor(TEXT_COLOR);
        text.setTextSize(sizeSp);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(text, index);
        return text;
    }

    /**
     * An image button in its own column, so that a time can go over it.
     */
    private ImageButton addButton(ViewGroup parent, int icon, final RemoteControlAction action) {
        LinearLayout column = new LinearLayout(parent.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity keeps the button at the base of the column, with the jump time added
        // above it.
        column.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        ImageButton button = new ImageButton(parent.getContext());
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(action);
            }
        });
        column.addView(button);
        parent.addView(column);
        return button;
    }

    private Button addTextButton(ViewGroup parent, String label, final RemoteControlAction action) {
        Button button = new Button(parent.getContext());
        button.setText(label);
        button.setTextColor(TEXT_COLOR);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(action);
            }
        });
        parent.addView(button);
        return button;
    }

    private void onButton(RemoteControlAction action) {
        // The PLAY button flips the current state rather than always playing.
        if (action == RemoteControlAction.PLAY) {
            togglePlayback(!mPlaying);
        } else if (action == RemoteControlAction.FAST_FORWARD) {
            toggleFastForward();
        } else if (action == RemoteControlAction.REWIND) {
            toggleRewind();
        } else {
            // A caption action flips the caption state and reports the new state. The button's
            // selected look is updated here because updateViews is not called.
            if (action.isCaptionEvent()) {
                mCCOn = !mCCOn;
                mCCButton.setSelected(mCCOn);
                action = mCCOn ? RemoteControlAction.CAPTION_ON : RemoteControlAction.CAPTION_OFF;
            }
            // Every other action shows the bar and is reported unchanged.
            tickle();
            report(action);
        }
    }

    private static String formatTime(int millis) {
        // Truncates to whole seconds: 3725000 gives 1:02:05 and 65999 gives 1:05. Minutes are not
        // zero-padded under an hour.
        int seconds = millis / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
