/*
 * Text view that keeps a checked flag, starting checked, and exposes it as the state_checked
 * drawable state so state-list drawables and colors can react to it.
 */
package com.telvorio.api.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class CheckableTextView extends TextView implements Checkable {

    private boolean mChecked = true;

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public CheckableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Applies the initial checked state to the drawables.
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the single checked state merged below fits.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged value returns early, so the drawable state is not rebuilt needlessly.
        if (mChecked == checked) {
            return;
        }

        mChecked = checked;

        refreshDrawableState();
    }
}
