/*
 * Sizes a single child to a fixed width-to-height ratio and fits it inside the space offered,
 * optionally capped by a maximum width and height. The ratio can be set directly or derived from
 * video dimensions reported through the MediaPlayer size-change callback. onMeasure and onLayout
 * both call calculateAdjustedSize: onMeasure takes the resulting width and height for this view
 * and measures the child to exactly that size. onLayout then uses the resulting offsets to place
 * the child according to its gravity.
 */
package com.telvorio.api.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Custom layout that maintains a particular aspect ratio
 * <p/>
 * The actual ratio is set via {@link #setAspectRatio}
 */
public class AspectRatioLayout extends FrameLayout implements
        MediaPlayer.OnVideoSizeChangedListener, IAspectRatio {

    private static final String TAG = AspectRatioLayout.class.getSimpleName();

    /**
     * Width divided by height; the default 16/12 is about 1.333 until setAspectRatio or a video
     * size report replaces it.
     */
    private double mAspectRatio = 16.0 / 12.0;
    /**
     * When false, both onMeasure and onLayout defer entirely to FrameLayout.
     */
    private boolean mEnabled = true;

    /**
     * When false while enabled, measuring is left to FrameLayout but onLayout still places the
     * child in the ratio-adjusted rectangle.
     */
    private boolean mOverrideMeasure = true;

    private static final int[] DEFAULT_ATTRS = new int[]{android.R.attr.maxWidth,
            android.R.attr.maxHeight};

    /**
     * A value of -1 means no cap; otherwise calculateAdjustedSize clamps the available size to
     * these pixel values, read from android:maxWidth/maxHeight or set by the setters.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;

    /**
     * Reused and returned directly by every calculateAdjustedSize call, so a caller must read its
     * values before the next call.
     */
    private Rect tmpRect = new Rect();

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Indexes 0 and 1 below follow the order of DEFAULT_ATTRS.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, DEFAULT_ATTRS);
        if (mTypedArray != null) {
            maxWidth = mTypedArray.getDimensionPixelSize(0, -1);
            maxHeight = mTypedArray.getDimensionPixelSize(1, -1);
        }

        mTypedArray.recycle();
    }

    public void setEnableAspectRatio(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public double getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Sets ratio between width and height (e.g. 4:3 -> 4.0/3.0)
     */
    @Override
    public void setAspectRatio(double aspectRatio) {
        // Only a changed ratio triggers a relayout.
        if (aspectRatio != mAspectRatio) {
            Log.d(TAG, "Setting layout's aspect ratio to " + aspectRatio);
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    public void onConfigurationChanged() {
    }

    public void setOverrideMeasure(boolean override) {
        mOverrideMeasure = override;
    }

    public void setMaxWidth(int w) {
        maxWidth = w;
    }

    public void setMaxHeight(int h) {
        maxHeight = h;
    }

    @Override
    public void addView(View child) {
        // Measuring and layout handle only child 0, so each addView overload here refuses a second
        // child.
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }

        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }

        super.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }

        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mEnabled && mOverrideMeasure) {
            if (getChildCount() == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // For EXACTLY and AT_MOST specs this takes the full size offered. The child is
                // measured to the adjusted size, which onLayout gives it.
                int maxWidth = resolveSize(Integer.MAX_VALUE, widthMeasureSpec);
                int maxHeight = resolveSize(Integer.MAX_VALUE, heightMeasureSpec);
                // NO_GRAVITY produces centered offsets, but only the width and height of the
                // result are used here.
                Rect targetSize = calculateAdjustedSize(maxWidth, maxHeight, Gravity.NO_GRAVITY);
                setMeasuredDimension(targetSize.width(), targetSize.height());
                getChildAt(0).measure(MeasureSpec.makeMeasureSpec(targetSize.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(targetSize.height(), MeasureSpec.EXACTLY));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) {
            return;
        }

        View child = getChildAt(0);

        if (!mEnabled) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

        // The bounds are reduced to this view's own size, so the rectangle comes out relative to
        // this layout, which is what child.layout expects.
        int maxWidth = right - left;
        int maxHeight = bottom - top;
        // The child's gravity decides which side gets the leftover space.
        int gravity = lp.gravity;
        Rect targetSize = calculateAdjustedSize(maxWidth, maxHeight, gravity);

        child.layout(
                targetSize.left,
                targetSize.top,
                targetSize.right,
                targetSize.bottom);
    }

    Rect calculateAdjustedSize(int maxWidth, int maxHeight, int gravity) {


        if (this.maxWidth != -1) {
            maxWidth = Math.min(this.maxWidth, maxWidth);
        }

        if (this.maxHeight != -1) {
            maxHeight = Math.min(this.maxHeight, maxHeight);
        }

        double width;
        double height;

        // A positive layout height is a fixed pixel height that replaces maxHeight as the starting
        // height; MATCH_PARENT and WRAP_CONTENT are negative and fall through.
        int requestHeight = getLayoutParams().height;

        if (requestHeight > 0) {
            height = requestHeight;
        } else {
            height = maxHeight;
        }

        width = height * mAspectRatio;

        // Example: with room of 1000x600 at 16:9, height 600 gives width 1066.7, which is too
        // wide, so the height becomes 1000/1.778 = 562.5 and the width becomes 1000.
        if (width > maxWidth) {
            // width exceeds maximum width
            height = maxWidth / mAspectRatio;
            width = maxWidth;
        }

        // Rounds to the nearest pixel; in the example targetH is 563, so diffH is 37 and the
        // centered offset is 18.
        int targetW = (int) (width + 0.5);
        int targetH = (int) (height + 0.5);
        int diffW = maxWidth - targetW;
        int diffH = maxHeight - targetH;

        int centeredW = diffW / 2;
        int centeredH = diffH / 2;

        int anchorX = centeredW;
        int anchorY = centeredH;

        int gravityHorizontalPart = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (gravityHorizontalPart) {
            // Right or bottom gravity pushes the rectangle to the far edge (anchorY 37 in the
            // example), while left or top uses 0; anything else stays centered.
            case Gravity.RIGHT:
                anchorX = diffW;
                break;

            case Gravity.LEFT:
                anchorX = 0;
            default:
                break;
        }

        int gravityVerticalPart = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (gravityVerticalPart) {
            case Gravity.BOTTOM:
                anchorY = diffH;
                break;

            case Gravity.TOP:
                anchorY = 0;
            default:
                break;
        }

        tmpRect.left = anchorX;
        tmpRect.right = tmpRect.left + targetW;
        tmpRect.top = anchorY;
        tmpRect.bottom = tmpRect.top + targetH;

        return tmpRect;

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        onVideoSizeChanged(width, height);
    }

    public void onVideoSizeChanged(int width, int height) {
        Log.d(TAG, String.format("Video dimensions: %d x %d", width, height));
        // Zero or negative sizes are skipped, so the ratio never becomes 0, infinite or NaN;
        // 1920x1080 gives about 1.778.
        if (width > 0 && height > 0) {
            setAspectRatio((double) width / height);
        }
    }
}
