/*
 * Stand-in for ExoPlayer 2's PlaybackParameters (not served by any registry here): only a listener
 * parameter type; the MediaPlayer-based stand-in always plays at normal speed.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
