/*
 * Stand-in for ExoPlayer 2's DefaultTimeBar (not served by any registry here): the view a controls
 * layout names for R.id.exo_progress. A plain android.widget.SeekBar: the player's position and
 * duration (ms) are shown by PlaybackControlView, and a drag is handed to the scrub listener.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DefaultTimeBar extends SeekBar implements TimeBar {

    private OnScrubListener listener;

    public DefaultTimeBar(Context context) {
        this(context, null);
    }

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onScrubStart(DefaultTimeBar.this);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) {
                    listener.onScrubMove(DefaultTimeBar.this, progress);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onScrubStop(DefaultTimeBar.this, seekBar.getProgress(), false);
                }
            }
        });
    }

    @Override
    public void setListener(OnScrubListener listener) {
        this.listener = listener;
    }
}
