package com.telvorio.candidate.widgets.gesture;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for com.telvorio.api.widgets.gesture.GestureImageView, which it extends
 * unchanged; its OnScaleChangedListener is reached through this name too.
 */
public class GestureImageView extends com.telvorio.api.widgets.gesture.GestureImageView {

    public GestureImageView(Context context) {
        super(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
