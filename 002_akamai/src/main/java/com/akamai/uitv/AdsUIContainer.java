/*
 * The label text is rebuilt from the current ad and a seconds counter. The counter resets for each
 * ad. The self-posting tick starts only through resetCountDown and stops through stopCountdown or
 * adEnded, regardless of when ads start.
 */
package com.akamai.uitv;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.akamai.ads.AdsInfo;

import java.util.Locale;

/**
 * The ad label over the TV player: which ad of the break plays and how long it has played. The time moves
 * one second with each updateTimer (a position event of the stream), or on its own once the count is
 * (re)started with resetCountDown, until stopCountdown or adEnded.
 */
public class AdsUIContainer extends FrameLayout implements MediaControlBarManager.StopCountDownProgress {
    private static final int TICK_MILLIS = 1000;

    private final TextView mLabel;
    private AdsInfo mAd;
    private int mSeconds = 0;

    /**
     * Reposts itself after each tick, so the chain runs every second until removeCallbacks drops
     * the pending post.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            updateTimer();
            postDelayed(this, TICK_MILLIS);
        }
    };

    public AdsUIContainer(Context context) {
        this(context, null);
    }

    public AdsUIContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setBackgroundColor(0xCC000000);
        mLabel.setPadding(16, 8, 16, 8);
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setVisibility(GONE);
    }

    public void adStarted(AdsInfo ad) {
        mAd = ad;
        // The counter restarts at 0 for each ad. adStarted does not start the tick; resetCountDown
        // does.
        mSeconds = 0;
        showTime();
        setVisibility(VISIBLE);
    }

    public void adEnded() {
        // Stopping first keeps a pending tick from firing after the ad is dropped. updateTimer
        // also ignores ticks when there is no ad, because showTime reads mAd.
        stopCountdown();
        mAd = null;
        setVisibility(GONE);
    }

    public void updateTimer() {
        if (mAd != null) {
            mSeconds++;
            showTime();
        }
    }

    public void resetCountDown() {
        // Removing first keeps a single tick chain, so repeated resets do not speed up the count.
        stopCountdown();
        postDelayed(mTick, TICK_MILLIS);
    }

    @Override
    public void stopCountdown() {
        removeCallbacks(mTick);
    }

    private void showTime() {
        // For example, ad 2 of a 3-ad break after 75 s reads "Ad 2 of 3  1:15".
        mLabel.setText(String.format(Locale.US, "Ad %d of %d  %d:%02d", mAd.positionInAdBreak, mAd.adBreakTotal, mSeconds / 60, mSeconds % 60));
    }
}
