package com.telvorio.api.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telvorio.api.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A layout that scales itself to a video's aspect ratio and can zoom to full screen.
 */
public class ScaledAspectRatioLayout extends RelativeLayout implements MediaPlayer.OnVideoSizeChangedListener, IAspectRatio {
	WeakReference<View> zoomToView;
	WeakReference<View> blackOutView;
	/**
	 * The order here fixes the indices read in init: 0 is max width, 1 is max height, 2 is the
	 * children to ignore. Reordering this array breaks those reads.
	 */
	private static final int[] DEFAULT_ATTRS = new int[]{android.R.attr.maxWidth, android.R.attr.maxHeight, R.attr.children_to_ignore_scaling};
	private static final String TAG = ScaledAspectRatioLayout.class.getSimpleName();

	/** The actual (desired) scale factors, in the range [0,1]. These determine the video's aspect ratio. */
	private double scaleX = 1;
	/**
	 * Only the ratio scaleX / scaleY matters, so 1 and 0.75 give a 4:3 default (1.33).
	 */
	private double scaleY = 3.0/4.0; // 4:3 by default.
	/** The aspect ratio of this view. */
	private double layoutAspectRatio = 1;
	/** The scales used when aspect ratio scaling is disabled. */
	private double defaultScaleX = 1, defaultScaleY = 3.0/4.0;
	/** Tells whether to even bother with scaling at all. */
	private boolean mEnabled = true;
    /** The maximum width this view can be set to. (-1 means no maximum). */
	private int maxWidth = -1;
    /** The maximum height this view can be set to. (-1 means no maximum). */
	private int maxHeight = -1;
	private View fullScreenView;
    private boolean isZoomedIn = false; //Toggle between normal and full screen size.
    private boolean doZoomInOnLayout = false; //Set on a configuration change while zoomed in; we zoom in again once laid out.
	// Stored values from before scaling to full screen:
	private float beforeScaleX = 1, beforeScaleY = 1, beforeX = 1, beforeY = 1;
	RememberClipState clipState = new RememberClipState();
	/**
	 * Child indices, from the children_to_ignore_scaling attribute, of children that get
	 * counter-scaled so they are not stretched.
	 */
	List<Integer> ignoreScaling = new ArrayList<Integer>();
	Animator currentAnimSet;

	public ScaledAspectRatioLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, DEFAULT_ATTRS);
		if (a != null) {
			maxWidth = a.getDimensionPixelSize(0, -1);
			maxHeight = a.getDimensionPixelSize(1, -1);
			final String wontScale = a.getString(2);
			if (wontScale != null && wontScale.length() > 0) {
				// The attribute must be comma-separated integers with no spaces. Integer.parseInt
				// throws on " 2" or on any other non-number.
				final String[] strings = a.getString(2).split(",");
				for (String str : strings) {
					ignoreScaling.add(Integer.parseInt(str));
				}
			}
		}

		a.recycle();
	}

    public boolean isZoomedIn() {
        return isZoomedIn;
    }


	public void setFullScreenButton(View fullScreenView) {
		this.fullScreenView = fullScreenView;
	}

	public void setEnableAspectRatio(boolean enable) {
			mEnabled = enable;
			refreshScales();
	}

	@Override
	public double getAspectRatio() {
		return scaleX / scaleY;
	}

	@Override
	public void setAspectRatio(double aspectRatio) {
		if (fullScreenView != null) {
			fullScreenView.setVisibility(VISIBLE);
		}
		// The larger scale is always 1. For example, 16:9 (1.78) gives 1 x 0.5625, and 3:4 (0.75)
		// gives 0.75 x 1. An unchanged ratio skips the refresh.
		if (aspectRatio != scaleX / scaleY) {
			Log.d(TAG, "Setting layout's aspect ratio to " + aspectRatio);
			if (aspectRatio > 1) {
				scaleX = 1.0;
				scaleY = 1.0f / (float) aspectRatio;
			}
			else {
				scaleX = aspectRatio;
				scaleY = 1.0;
			}
			refreshScales();
		}
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Only the size is capped and the measure mode is kept. Any value of 0 or less means no
		// limit.
		if (maxWidth > 0 && maxWidth < width) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
		}

		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (maxHeight > 0 && maxHeight < height) {
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// A zero height gives Infinity or NaN here rather than throwing, because this is
			// double division.
			layoutAspectRatio = (double) (r - l) / (b - t);
            // This restores the zoom after a configuration change, so refreshScales below zooms
            // again using the new bounds.
            if (doZoomInOnLayout) {
                isZoomedIn = true;
                doZoomInOnLayout = false;
            }
			refreshScales();
		}
	}

    /** Tells this view that the configuration (portrait/landscape) has changed. */
    @Override
    public void onConfigurationChanged() {
        // This only records the zoom. It is applied in onLayout once the new bounds are known.
        if (isZoomedIn) {
            doZoomInOnLayout = true;
        }
    }

	/**
	 * When zoomed, the order matters. First the zoom is undone instantly, which restores the
	 * stored pre-zoom values. Then the base scales are recomputed for the current size. Finally
	 * the view zooms again, storing fresh pre-zoom values.
	 */
	private void refreshScales() {
		if (mEnabled) {
			if (isZoomedIn) {
				final View zoomTo = zoomToView.get();
				final View blackOut = blackOutView.get();
				// If the zoom target has been garbage collected, the current scales are left as
				// they are.
				if (zoomTo == null) {
					return;
				}
				scaleBackFromFullscreen(0);
				refreshInitialScales();
				scaleToFullscreen(zoomTo, null, blackOut, 0);
			}
			else {
                refreshInitialScales();
			}
		}
		else { //Scaling is disabled.
			// When scaling is disabled, fixed scales are used regardless of the video or layout
			// ratio, and the ignored children are not counter-scaled.
			ViewHelper.setScaleX(this, (float) defaultScaleX);
			ViewHelper.setScaleY(this, (float) defaultScaleY);
		}
	}

	/**
	 * For example, a 16:9 view (1.78) with a 4:3 video (1.33) gets scaleX = 0.75 and scaleY = 1. A
	 * 2.0 video in the same view gets scaleX = 1 and scaleY = 0.889.
	 */
	private void refreshInitialScales() {
		double viewAR = layoutAspectRatio;
		double videoAR = scaleX / scaleY;
		double newScaleX = 1.0, newScaleY = 1.0;

		// If video is narrower than view, scale video down horizontally.
		if (videoAR < viewAR)
			newScaleX = videoAR / viewAR;
		else
			newScaleY = viewAR / videoAR;
		ViewHelper.setScaleX(this, (float) newScaleX);
		ViewHelper.setScaleY(this, (float) newScaleY);

		// Show the original aspect ratio by scaling down views that would otherwise be stretched.
		for (Integer i : ignoreScaling) {
			final View child = getChildAt(i);
			if (child != null) {
				final RelativeLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.getRules()[ALIGN_PARENT_RIGHT] != 0) {
					ViewHelper.setPivotX(child, child.getWidth());
				}
				if (lp.getRules()[ALIGN_PARENT_BOTTOM] != 0) {
                    ViewHelper.setPivotY(child, child.getHeight());
				}
				ViewHelper.setScaleX(child, 1 / (float) newScaleX);
				ViewHelper.setScaleY(child, 1 / (float) newScaleY);
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d(TAG, String.format("Video dimensions: %d x %d", width, height));
		// Zero dimensions are ignored, which also avoids dividing by zero.
		if (width > 0 && height > 0) {
			final double actualAR = (double) width / (double) height;
			setAspectRatio(actualAR);
		}
	}

    /**
     * The targets are held weakly so refreshScales can zoom again after a relayout. Returns the
     * new zoom state.
     */
    public synchronized boolean toggleFullScreen(View zoomTo, View blackOut) {
	    zoomToView = new WeakReference<View>(zoomTo);
	    blackOutView = new WeakReference<View>(blackOut);

        if (!isZoomedIn) {
            scaleToFullscreen(zoomTo, null, blackOut, 250);
        }
        else {
            scaleBackFromFullscreen(250);
        }
        return isZoomedIn;
    }

    // Animates this view so that it fills the zoomTo view, keeping the video's aspect ratio.
    // If a background view is given, clipping of the parents up to it is disabled first.
    private synchronized void scaleToFullscreen(final View zoomTo, final View background, final View blackOut, long duration) {
        // end() jumps the running animation to its final values and runs its end listener, so the
        // new animation starts from settled values.
        if (currentAnimSet != null) {
            currentAnimSet.end();
            currentAnimSet = null;
        }

        // The previous zoom is undone first, so the stored before-values always describe the
        // unzoomed state.
        if (isZoomedIn) {
            scaleBackFromFullscreen(0);
        }

        isZoomedIn = true;

        if (background != null) { //Setting a certain background here means that it is supposed to be fullscreen when this view is fullscreen.
            clipState.goFullScreen(this, background);
        }

        //Measure the final scale
        final Rect layoutGlobalRect = new Rect();
        final Rect targetRect = new Rect();
        final Point layoutGlobalOffset = new Point();
        final Point targetOffset = new Point();
        getGlobalVisibleRect(layoutGlobalRect, layoutGlobalOffset);
        zoomTo.getGlobalVisibleRect(targetRect, targetOffset);

        //Make both rects relative to the target's offset.
        layoutGlobalRect.offset(-targetOffset.x,-targetOffset.y);
        targetRect.offset(-targetOffset.x,-targetOffset.y);

        //Now get the proportion of target.
        final double viewAR = scaleX / scaleY;
        float tWidth =  zoomTo.getMeasuredWidth(), tHeight = zoomTo.getMeasuredHeight();
        double tAR = tWidth / tHeight;
        //Shrink the target dimensions to fit the scale of this view. E.g, we only want to see 16:9.
        if (viewAR < tAR) { //Scale horizontally
            tWidth *= viewAR / tAR;
        }
        else {
            tHeight *= tAR / viewAR;
        }
        float thisWidth =  getMeasuredWidth(), thisHeight = getMeasuredHeight();
        double thisAR = thisWidth / thisHeight;
        //Shrink for the same reason:
        if (viewAR < thisAR) { //Shrink horizontally
            thisWidth *= viewAR / thisAR;
        }
        else {
            thisHeight *= thisAR / viewAR;
        }
        //Now get ratio between these two, to use as Scale.
        float scale;
        // The dimension that runs out first is used. For example, a 400x300 fitted video into a
        // 1440x1080 fitted target gives scale 3.6.
        if (tWidth / tHeight > thisWidth / thisHeight) {
            scale = tHeight / thisHeight;
        }
        else {
            scale = tWidth / thisWidth;
        }

        final float beforeScaleX = ViewHelper.getScaleX(this);
        final float beforeScaleY = ViewHelper.getScaleY(this);

        final float currentX = ViewHelper.getX(this);
        final float currentY = ViewHelper.getY(this);
        final int deltaX = targetRect.centerX() - layoutGlobalRect.centerX();
        final int deltaY = targetRect.centerY() - layoutGlobalRect.centerY();

        // scaleBackFromFullscreen reverses the zoom by subtracting these deltas and returning to
        // these scales.
        this.beforeScaleX = beforeScaleX;
        this.beforeScaleY = beforeScaleY;
        this.beforeX = (float) deltaX;
		this.beforeY = (float) deltaY;

        AnimatorSet animSet = new AnimatorSet();
        AnimatorSet.Builder builder = animSet
                .play(ObjectAnimator.ofFloat(this, "x", currentX, currentX + deltaX))
                .with(ObjectAnimator.ofFloat(this, "y", currentY, currentY + deltaY))
                .with(ObjectAnimator.ofFloat(this, "scaleX", beforeScaleX, beforeScaleX * scale))
                .with(ObjectAnimator.ofFloat(this, "scaleY", beforeScaleY, beforeScaleY * scale));
        // Show the original aspect ratio by scaling down the views that would otherwise be stretched.
        for (Integer i : ignoreScaling) {
            final View child = getChildAt(i);
            if (child != null) {
	            final float reverseScaleX = 1 / beforeScaleX;
	            final float reverseScaleY = 1 / beforeScaleY;
                final float thisReverseScaleX = 1 / (beforeScaleX * scale);
                final float thisReverseScaleY = 1 / (beforeScaleY * scale);
                builder.with(ObjectAnimator.ofFloat(child, "scaleX", reverseScaleX, thisReverseScaleX))
		                .with(ObjectAnimator.ofFloat(child, "scaleY", reverseScaleY, thisReverseScaleY));
            }
        }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Animate the elevation to its full screen value.
			float elevationStart = getResources().getDimension(R.dimen.video_elevation_start);
			float elevationFullScreen = getResources().getDimension(R.dimen.video_elevation_full_screen);
			builder.with(ObjectAnimator.ofFloat(this, "elevation", elevationStart, elevationFullScreen));
		}

		if (blackOut != null) {
			builder.with(ObjectAnimator.ofFloat(blackOut, "alpha", 0, 1));
		}
        animSet.setDuration(duration);
		animSet.setInterpolator(new FastOutSlowInInterpolator());
		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				currentAnimSet = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				currentAnimSet = null;
			}

		});
		currentAnimSet = animSet;
		currentAnimSet.start();
		// With zero duration, the values are applied before this method returns, which the
		// ordering in refreshScales relies on.
		if (duration == 0) {
			currentAnimSet.end();
			currentAnimSet = null;
		}
    }

	// This takes the view from full screen back to the scale stored before zooming in, with a smooth animation.
	private synchronized void scaleBackFromFullscreen(long duration) {
		if (currentAnimSet != null) {
			currentAnimSet.end();
			currentAnimSet = null;
		}
		isZoomedIn = false;

		final float beforeScaleX = ViewHelper.getScaleX(this);
		final float beforeScaleY = ViewHelper.getScaleY(this);
		final float currentX = ViewHelper.getX(this);
		final float currentY = ViewHelper.getY(this);

		// This requires toggleFullScreen to have run first, because it sets blackOutView.
		final View blackOut = blackOutView.get();

		AnimatorSet animSet = new AnimatorSet();
		final AnimatorSet.Builder b = animSet
				.play(ObjectAnimator.ofFloat(this, "x", currentX, currentX - beforeX))
				.with(ObjectAnimator.ofFloat(this, "y", currentY, currentY - beforeY))
				.with(ObjectAnimator.ofFloat(this, "scaleX", beforeScaleX, this.beforeScaleX))
				.with(ObjectAnimator.ofFloat(this, "scaleY", beforeScaleY, this.beforeScaleY));
		for (Integer i : ignoreScaling) {
			final View child = getChildAt(i);
			if (child != null) {
				float oldScaleX = ViewHelper.getScaleX(child);
				float oldScaleY = ViewHelper.getScaleY(child);
				// Children go back to the counter-scale that refreshInitialScales gives them.
				b.with(ObjectAnimator.ofFloat(child, "scaleX", oldScaleX, 1 / this.beforeScaleX))
						.with(ObjectAnimator.ofFloat(child, "scaleY", oldScaleY, 1 / this.beforeScaleY));
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Animate the elevation back to its starting value.
			float elevationStart = getResources().getDimension(R.dimen.video_elevation_start);
			float elevationFullScreen = getResources().getDimension(R.dimen.video_elevation_full_screen);
			b.with(ObjectAnimator.ofFloat(this, "elevation", elevationFullScreen, elevationStart));
		}
		if (blackOut != null) {
			b.with(ObjectAnimator.ofFloat(blackOut, "alpha", 1, 0));
		}
		animSet.setDuration(duration);
		animSet.setInterpolator(new FastOutSlowInInterpolator());
		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Clipping comes back only after the view has shrunk, so it can draw outside its
				// parents while animating.
				clipState.restoreFromFullScreen();
				currentAnimSet = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				clipState.restoreFromFullScreen();
				currentAnimSet = null;
			}
		});
		currentAnimSet = animSet;
		currentAnimSet.start();
		if (duration == 0) {
			currentAnimSet.end();
			currentAnimSet = null;
		}
	}

	/**
	 * Temporarily disables clipping of this view's parents, so a zoomed-in view can draw outside of them.
	 * The parents' clipping is restored by restoreFromFullScreen.
	 */
	@TargetApi(18)
	public static class RememberClipState {
		/**
		 * The values are first in, first out. Saving and restoring walk the same path from the
		 * view up to the root, so the values come back in matching order.
		 */
		private Queue<Boolean> isClipping = new LinkedList<>();
		WeakReference<View> zoomLayout;
		WeakReference<View> rootLayout;

		/**
		 * Disable clipping in any parents of view until root.
		 * Use restoreFromFullScreen to go back.
		 */
		public void goFullScreen(View view, View root) {
			// getClipChildren needs API 18.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}

			zoomLayout = new WeakReference<View>(view);
			rootLayout = new WeakReference<View>(root);
			// The root must be the view itself or one of its ancestors. The walk includes the root
			// and stops at its parent.
			while (view != root.getParent()) {
				if (view instanceof ViewGroup) {
					isClipping.add(((ViewGroup) view).getClipChildren());
					((ViewGroup) view).setClipChildren(false);
				}

				view = (View) view.getParent();
			}

		}

		public void restoreFromFullScreen() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}
			View view = zoomLayout != null ? zoomLayout.get() : null;
			View root = rootLayout != null ? rootLayout.get() : null;
			if (view == null || root == null) return;
			// Nothing was recorded, so there is nothing to restore.
			if (isClipping.size() == 0) {
				return;
			}
			// The tree must be unchanged since goFullScreen, so the number of ViewGroups matches
			// the number of saved values.
			while (view != root.getParent()) {
				if (view instanceof ViewGroup) {
					((ViewGroup) view).setClipChildren(isClipping.poll());
				}
				view = (View) view.getParent();
			}
		}
	}
}
