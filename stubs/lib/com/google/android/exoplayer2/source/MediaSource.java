/*
 * Stand-in for ExoPlayer 2's MediaSource (not served by any registry here): what a source hands the
 * MediaPlayer-based player, i.e. the media's Uri and the data source factory it was built with.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {

    Uri getUri();

    DataSource.Factory getDataSourceFactory();
}
