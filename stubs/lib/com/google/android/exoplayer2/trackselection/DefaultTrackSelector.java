/*
 * Stand-in for ExoPlayer 2's DefaultTrackSelector (not served by any registry here): stream
 * selection is left to android.media.MediaPlayer, so this carries no settings.
 */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
