/*
 * Stand-in for ExoPlayer 2's AdaptiveMediaSourceEventListener (not served by any registry here):
 * only a parameter type (the app passes null); load events are not reported.
 */
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
