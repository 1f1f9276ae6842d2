/*
 * Draws the usual seek bar, then a thin yellow bar across the track at each ad cue point, placed
 * in proportion to the bar's max.
 */
package com.akamai.uimobile.generic.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.akamai.ads.AdsInfo;

import java.util.List;

/**
 * A scrub bar that marks where the ad breaks (cue points) are.
 */
public class CuePointSeekBar extends SeekBar {

    private final Paint cuePointPaint = new Paint();
    private List<AdsInfo> cuePoints;

    public CuePointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        cuePointPaint.setColor(Color.YELLOW);
    }

    public void setCuePoints(List<AdsInfo> cuePoints) {
        this.cuePoints = cuePoints;
        // Redraws so the new marks appear without waiting for a progress change.
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // There is nothing to mark without cue points, and a max of 0 or less would make the
        // division below meaningless.
        if (cuePoints == null || getMax() <= 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (AdsInfo cuePoint : cuePoints) {
            // Maps the cue point linearly onto the track: width 1000, max 200 and cue point 50
            // give paddingLeft + 250. Cue points must therefore use the same unit as max.
            float x = getPaddingLeft() + (float) width * cuePoint.cuePoint / getMax();
            canvas.drawRect(x - 2, getPaddingTop(), x + 2, getHeight() - getPaddingBottom(), cuePointPaint);
        }
    }
}
