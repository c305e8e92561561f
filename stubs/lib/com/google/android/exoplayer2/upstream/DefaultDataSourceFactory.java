/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (not served by any registry here): keeps the
 * user agent, which the MediaPlayer-based player sends as its User-Agent header.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
