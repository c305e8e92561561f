/*
 * Turns a 0 to 100 value into a ring drawn as two stroked arcs on one rectangle. setProgress
 * clamps the value and calls invalidate(), and onDraw then works out the sweep and paints the grey
 * remainder under the blue finished arc. Both paints share one stroke width, which also sets how
 * far the ring sits inside the padding.
 */
package com.telvorio.api.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 100, used for each
 * question's upload progress.
 */
public class DonutProgress extends View {

    private static final int MAX = 100;

    private int progress = 0;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The width is 4dp in pixels: at density 2 it is 8px.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;

        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        finishedPaint.setColor(Color.rgb(66, 165, 245));

        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(Color.rgb(204, 204, 204));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so half its width is inset to stop the outer edge being
        // clipped by the view bounds.
        float inset = finishedPaint.getStrokeWidth() / 2;
        ringBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);

        // The 360f keeps the maths in float, so 25 gives 90 degrees and 1 gives 3.6 degrees.
        float sweep = 360f * progress / MAX;
        // -90 degrees is the top and angles grow clockwise; at 25 the grey arc starts at 0 (the
        // right) and covers the remaining 270 degrees.
        canvas.drawArc(ringBounds, -90 + sweep, 360 - sweep, false, unfinishedPaint);
        canvas.drawArc(ringBounds, -90, sweep, false, finishedPaint);
    }
}
