/*
 * Stand-in for ExoPlayer 2's TrackSelectionArray (not served by any registry here): only a listener
 * parameter type.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
