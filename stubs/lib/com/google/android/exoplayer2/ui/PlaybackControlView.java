/*
 * Stand-in for ExoPlayer 2's PlaybackControlView (not served by any registry here): a plain
 * FrameLayout holding the controls a layout puts in it. While it has a player and is attached to a
 * window, a DefaultTimeBar inside it shows the player's position and duration (updated every
 * 200 ms), and a finished drag on the bar seeks the player (setting the bar's listener to null, as
 * the app does, turns seeking off).
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;

public class PlaybackControlView extends FrameLayout {

    private static final long PROGRESS_UPDATE_MS = 200;

    private ExoPlayer player;

    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            DefaultTimeBar timeBar = findTimeBar(PlaybackControlView.this);
            if (player == null || timeBar == null) {
                return;
            }
            long duration = player.getDuration();
            if (duration > 0) {
                timeBar.setMax((int) duration);
                timeBar.setProgress((int) player.getCurrentPosition());
            }
            if (isAttachedToWindow()) {
                postDelayed(this, PROGRESS_UPDATE_MS);
            }
        }
    };

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
        removeCallbacks(updateProgress);
        DefaultTimeBar timeBar = findTimeBar(this);
        if (timeBar != null) {
            timeBar.setListener(player == null ? null : new TimeBar.OnScrubListener() {
                @Override
                public void onScrubStart(TimeBar bar) {
                }

                @Override
                public void onScrubMove(TimeBar bar, long position) {
                }

                @Override
                public void onScrubStop(TimeBar bar, long position, boolean canceled) {
                    if (!canceled && PlaybackControlView.this.player != null) {
                        PlaybackControlView.this.player.seekTo(position);
                    }
                }
            });
        }
        if (player != null && isAttachedToWindow()) {
            post(updateProgress);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (player != null) {
            post(updateProgress);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(updateProgress);
    }

    private static DefaultTimeBar findTimeBar(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DefaultTimeBar) {
                return (DefaultTimeBar) child;
            }
            if (child instanceof ViewGroup) {
                DefaultTimeBar found = findTimeBar((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
