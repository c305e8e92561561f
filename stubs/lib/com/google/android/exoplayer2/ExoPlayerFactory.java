/*
 * Stand-in for ExoPlayer 2's ExoPlayerFactory (not served by any registry here): makes the
 * MediaPlayer-based SimpleExoPlayer stand-in.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * Must be called on a thread with a Looper (as with the real library); player events come on
     * that thread. Track selection and load control are left to the MediaPlayer.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
