/*
 * Stand-in for ExoPlayer 2's TimeBar (not served by any registry here): the progress bar interface
 * of the player's controls, implemented by DefaultTimeBar.
 */
package com.google.android.exoplayer2.ui;

public interface TimeBar {

    /** Told when the user drags the bar. */
    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar);

        void onScrubMove(TimeBar timeBar, long position);

        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }

    void setListener(OnScrubListener listener);

    void setEnabled(boolean enabled);
}
