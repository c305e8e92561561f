/*
 * Stand-in for ExoPlayer 2's Timeline (not served by any registry here): only a listener parameter
 * type; the MediaPlayer-based stand-in never reports a timeline.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
