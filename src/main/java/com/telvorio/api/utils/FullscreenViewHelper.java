package com.telvorio.api.utils;

import android.graphics.Rect;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * Animates a view between a thumbnail's on-screen bounds and the view's resting fullscreen
 * position. The fullscreen position is captured once by initialize; call resetInitialization after
 * the layout changes so it is captured again.
 */
public class FullscreenViewHelper
{
	float startScale;
	float startX;
	float startY;
	float finalX;
	float finalY;
	Rect finalBounds = new Rect();
	Animator animator;
	boolean isInitialized = false;

	public boolean isInitialized()
	{
		return isInitialized;
	}
	
	public void resetInitialization()
	{
		isInitialized = false;
	}

	public void refreshStartValues(View thumbView)
	{
		Rect startBounds = new Rect();
		// Picks one scale so the scaled fullscreen view covers the thumbnail along the tighter
		// axis. For example, a 1000x500 final rect and a 200x200 thumb give 200/500 = 0.4, which
		// yields 400x200. A zero width or height makes the float division give Infinity or NaN
		// rather than throw.
		thumbView.getGlobalVisibleRect(startBounds);

		// Calculate the starting scale, such that thumbnail's scale on the
		// post-fullscreen animation remains the same as the thumbnail's
		// pre-animation layout size.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height())
		{
			// Extend start bounds horizontally
			startScale = (float) startBounds.height() / finalBounds.height();
		}
		else
		{
			// Extend start bounds vertically
			startScale = (float) startBounds.width() / finalBounds.width();
		}

		// Scaling pivots about the view's center, so the start position is shifted by the
		// difference between the two centers. That way the scaled view lands centered on the
		// thumbnail.

		// Offset the X and Y values so they are animated towards the correct
		// final position.
		startX = finalX + startBounds.centerX() - finalBounds.centerX();
		startY = finalY + startBounds.centerY() - finalBounds.centerY();
	}

	public void initialize(View thumbView)
	{
		// Only the first call records the final values until resetInitialization is called, so
		// later calls cannot overwrite them with mid-animation positions.
		if (isInitialized)
			return;

		finalX = ViewHelper.getX(thumbView);
		finalY = ViewHelper.getY(thumbView);
		thumbView.getGlobalVisibleRect(finalBounds);
		isInitialized = true;
	}

	/**
	 * "Zooms" the fullscreen view in from the bounds of the container view,
	 * running animations to change its size from the container size to its
	 * full size.
	 * 
	 * @param containerView
	 * @param fullscreenView
	 */
	public void zoomView(final View containerView, final View fullscreenView)
	{
		// end() jumps a running animation to its final values and runs its end listener. That
		// listener can hide the view after a zoomBack, so VISIBLE must be set after this.
		if (animator != null)
		{
			animator.end();
			animator = null;
		}
		fullscreenView.setVisibility(View.VISIBLE);
		// Records the fullscreen view's resting position before start values are derived from the
		// container.
		initialize(fullscreenView);
		refreshStartValues(containerView);

		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(fullscreenView, "x", startX, finalX))
				.with(ObjectAnimator.ofFloat(fullscreenView, "y", startY, finalY)).with(ObjectAnimator.ofFloat(fullscreenView, "scaleX", startScale, 1f))
				.with(ObjectAnimator.ofFloat(fullscreenView, "scaleY", startScale, 1f));
		set.setDuration(250);
		set.setInterpolator(new FastOutSlowInInterpolator());
		set.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				animator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				animator = null;
			}
		});
		animator = set;
		set.start();
	}

	/**
	 * Zoom out from a presumed fullscreen view back into a normal sized view. A
	 * refreshStartValues call can be made if the views size or location has
	 * changed, otherwise it's not necessary.
	 * 
	 * @param thumbView
	 */
	public void zoomBack(final View thumbView)
	{
		if (animator != null)
		{
			animator.end();
			animator = null;
		}

		// initialize records only final values. The start fields come from an earlier
		// refreshStartValues; if none ran, they are 0 and the view shrinks to scale 0 at (0, 0).
		initialize(thumbView);

		float currentX = ViewHelper.getX(thumbView);
		float currentY = ViewHelper.getY(thumbView);
		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(thumbView, "x", currentX, startX)).with(ObjectAnimator.ofFloat(thumbView, "y", currentY, startY))
				.with(ObjectAnimator.ofFloat(thumbView, "scaleX", 1f, startScale)).with(ObjectAnimator.ofFloat(thumbView, "scaleY", 1f, startScale));
		set.setDuration(250);
		set.setInterpolator(new FastOutSlowInInterpolator());
		set.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The view is hidden on both end and cancel, so it never stays visible at
				// thumbnail scale.
				thumbView.setVisibility(View.INVISIBLE);
				animator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				thumbView.setVisibility(View.INVISIBLE);
				animator = null;
			}
		});
		animator = set;
		set.start();
	}
}
