/*
 * Stand-in for ExoPlayer 2's DefaultBandwidthMeter (not served by any registry here): bandwidth is
 * left to android.media.MediaPlayer, so this carries nothing.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {

    public DefaultBandwidthMeter() {
    }
}
