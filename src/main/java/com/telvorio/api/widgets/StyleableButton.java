package com.telvorio.api.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.telvorio.api.R;

/**
 * A Button that CustomTheme paints in the brand color. Its normal look is the brand color as the
 * background; its alternate look (changeButtonStyle(true), for secondary actions) is a white
 * background with the brand color (or, with none, the button color) as the text.
 */
public class StyleableButton extends Button {

    private static final long STYLE_CHANGE_DURATION = 300;

    private Integer mColor = null;
    private boolean mAlternate = false;
    private final ColorStateList mDefaultTextColors;
    private ValueAnimator mStyleAnimator;

    public StyleableButton(Context context) {
        super(context);
        mDefaultTextColors = getTextColors();
    }

    public StyleableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultTextColors = getTextColors();
    }

    public StyleableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDefaultTextColors = getTextColors();
    }

    /**
     * Paints the background in the given color, or, in the alternate look, the text.
     */
    public void stylizeButton(int color) {
        mColor = color;
        if (mAlternate) {
            paintBackground(Color.WHITE);
            setTextColor(color);
        } else {
            paintBackground(color);
        }
    }

    /**
     * True gives the alternate (secondary) look, false the normal one.
     */
    public void changeButtonStyle(boolean alternate) {
        if (mStyleAnimator != null) {
            mStyleAnimator.cancel();
            mStyleAnimator = null;
        }
        mAlternate = alternate;
        if (alternate) {
            paintBackground(Color.WHITE);
            setTextColor(mColor != null ? mColor : getResources().getColor(R.color.button));
        } else {
            if (mColor != null) {
                paintBackground(mColor);
            } else if (getBackground() != null) {
                getBackground().clearColorFilter();
            }
            setTextColor(mDefaultTextColors);
        }
    }

    /**
     * As changeButtonStyle, fading the colors from the current look to the new one.
     */
    public void animateButtonStyleChange(final boolean alternate) {
        if (mColor == null || alternate == mAlternate) {
            changeButtonStyle(alternate);
            return;
        }
        final int color = mColor;
        final int fromBackground = mAlternate ? Color.WHITE : color;
        final int toBackground = alternate ? Color.WHITE : color;
        final int fromText = mAlternate ? color : mDefaultTextColors.getDefaultColor();
        final int toText = alternate ? color : mDefaultTextColors.getDefaultColor();
        final ArgbEvaluator evaluator = new ArgbEvaluator();

        if (mStyleAnimator != null) {
            mStyleAnimator.cancel();
        }
        mStyleAnimator = ValueAnimator.ofFloat(0f, 1f);
        mStyleAnimator.setDuration(STYLE_CHANGE_DURATION);
        mStyleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                paintBackground((Integer) evaluator.evaluate(fraction, fromBackground, toBackground));
                setTextColor((Integer) evaluator.evaluate(fraction, fromText, toText));
                if (fraction >= 1f) {
                    mStyleAnimator = null;
                    changeButtonStyle(alternate);
                }
            }
        });
        mAlternate = alternate;
        mStyleAnimator.start();
    }

    private void paintBackground(int color) {
        Drawable background = getBackground();
        if (background != null) {
            background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            invalidate();
        }
    }
}
