/*
 * Stand-in for ExoPlayer 2's DefaultLoadControl (not served by any registry here): buffering is
 * left to android.media.MediaPlayer, so this carries no settings.
 */
package com.google.android.exoplayer2;

public final class DefaultLoadControl {

    public DefaultLoadControl() {
    }
}
