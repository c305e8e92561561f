/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException (not served by any registry here): the error
 * handed to EventListener.onPlayerError when the underlying android.media.MediaPlayer fails.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
