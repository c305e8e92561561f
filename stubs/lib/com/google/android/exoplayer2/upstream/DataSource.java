/*
 * Stand-in for ExoPlayer 2's DataSource (not served by any registry here): only the Factory type is
 * named; android.media.MediaPlayer loads the media itself.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
