/*
 * Draws the image through three matrices. baseMatrix fits the drawable in resetZoom, zoomMatrix
 * gathers pinch scaling and drags, and drawMatrix, base followed by zoom, goes to setImageMatrix.
 * Touches reach the scale detector first and reach the gesture detector only when no pinch is
 * under way. zoomBy and onScroll change zoomMatrix and then call applyMatrix, which moves the
 * image back inside the view. resetZoom clears the zoom whenever the drawable or the view size
 * changes.
 */
package com.telvorio.api.widgets.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for document pages: the image is fitted and centred, can be zoomed with a pinch
 * (1x to MAX_SCALE) and, when zoomed, dragged within its bounds. A tap is a click. Each change of
 * zoom is reported to the OnScaleChangedListener. A new image starts again at 1x.
 */
public class GestureImageView extends ImageView {

    public interface OnScaleChangedListener {
        void onScaleChanged(float scale);
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    /**
     * Fits the drawable into the view; the user's zoom and pan are applied on top of it.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Post-multiplied after baseMatrix, in view coordinates; its total scale always equals the
     * scale field.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Reused for each draw so no Matrix is allocated per gesture.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF imageBounds = new RectF();

    /**
     * Kept between MIN_SCALE and MAX_SCALE by zoomBy; onScroll and onTouchEvent use it to test
     * whether the image is zoomed.
     */
    private float scale = MIN_SCALE;

    private OnScaleChangedListener onScaleChangedListener;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The ImageView applies setImageMatrix only with ScaleType.MATRIX.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous event, so steps compound, and the focus
                // point stays under the fingers.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x the image fits the view, so drags are ignored. The distances are old minus
                // new position, so they are negated to move the image with the finger.
                if (scale > MIN_SCALE) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap is passed on as a click, so click listeners still fire.
                return performClick();
            }
        });
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        onScaleChangedListener = listener;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // During a pinch the gesture detector gets nothing, so two fingers don't also pan.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (scale > MIN_SCALE && getParent() != null) {
            // While zoomed, drags pan the image rather than scroll a parent.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Every event is consumed so the rest of the gesture keeps arriving.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // With scale 4 and factor 1.5 the result is 6, which clamps to 5.
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        if (newScale == scale) {
            return;
        }
        // The ratio (5/4 = 1.25 in that case) brings the total zoom to exactly newScale.
        zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        applyMatrix();
        if (onScaleChangedListener != null) {
            onScaleChangedListener.onScaleChanged(scale);
        }
    }

    private void resetZoom() {
        // Called from ImageView's constructor before the fields are set.
        if (zoomMatrix == null) {
            return;
        }
        // The listener is told only when the scale actually returns to 1x.
        boolean wasZoomed = scale != MIN_SCALE;
        scale = MIN_SCALE;
        zoomMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // Before layout the size is zero, so baseMatrix stays identity until onSizeChanged calls
        // this again.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER scales uniformly and centres: a 1000x500 drawable in a 400x400 area becomes
            // 400x200, shifted down 100.
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
        if (wasZoomed && onScaleChangedListener != null) {
            onScaleChangedListener.onScaleChanged(scale);
        }
    }

    /**
     * Keeps the image inside the view: an edge may not come away from the view's edge, and a side
     * smaller than the view is centred.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            // The drawable's bounds are mapped through the full current matrix to where they
            // appear in the padded area.
            imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(imageBounds);
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // The correction goes into zoomMatrix, so later gestures start from the clamped
            // position.
            zoomMatrix.postTranslate(correction(imageBounds.left, imageBounds.right, viewWidth),
                    correction(imageBounds.top, imageBounds.bottom, viewHeight));
        }
        // Rebuilt after the correction. With no drawable it is base (reset to identity) followed
        // by zoom.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Returns the shift for one axis. Start 10 and end 210 in 400 is centred with +90. Start 20
     * and end 820 gives -20. Start -500 and end 300 gives +100.
     */
    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
