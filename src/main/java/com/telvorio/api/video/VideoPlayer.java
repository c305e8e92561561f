/*
 * Owns one ExoPlayer built with adaptive track selection and a default data source, exposes simple
 * playback controls, and relays state, error and video-size events to registered listeners. The
 * player calls the onPlayerStateChanged, onPlayerError and onVideoSizeChanged overrides, and each
 * of them posts a task to a Handler. That task walks a copy-on-write list, so listeners may be
 * added or removed during delivery. Media must be loaded with prepareMp4 or prepareHls before
 * playback starts. The player view, the surface and any control view all attach to the same
 * player.
 */
package com.telvorio.api.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer instance for video playback and forwards its events
 * to registered listeners.
 */

public class VideoPlayer implements ExoPlayer.EventListener, SimpleExoPlayer.VideoListener {
  private static final String TAG = "VideoPlayer";

  private SimpleExoPlayer player;
  private Surface surface;
  private DataSource.Factory dataSourceFactory;
  private Context applicationContext;

  /**
   * The view currently bound to the player; updatePlayerView unbinds it before binding a
   * replacement.
   */
  private SimpleExoPlayerView playerView;

  /**
   * Iteration runs over a snapshot, so a listener removing itself inside a callback does not
   * disturb the loop.
   */
  private CopyOnWriteArrayList<VideoPlayerListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Created with the constructing thread's Looper, so that thread must have one and all listener
   * callbacks run on it.
   */
  private Handler listenerHandler = new Handler();

  public interface VideoPlayerListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    void onPlayerStateChange(VideoPlayer player, int state);
    void onPlayerError(VideoPlayer player, ExoPlaybackException error);
  }

  /**
   * playOnStart sets play-when-ready before any media is prepared, so when it is true playback
   * begins as soon as preparation completes.
   */
  public VideoPlayer(Context context, SimpleExoPlayerView playerView, boolean playOnStart) {
    // The player and the data source factory keep the application context rather than the one
    // passed in.
    applicationContext = context.getApplicationContext();

    // 1. Create a default TrackSelector
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
            new AdaptiveTrackSelection.Factory(bandwidthMeter);
    DefaultTrackSelector trackSelector =
            new DefaultTrackSelector(videoTrackSelectionFactory);

    // 2. Create the player
    dataSourceFactory = new DefaultDataSourceFactory(applicationContext, "User-Agent");
    player = ExoPlayerFactory.newSimpleInstance(applicationContext, trackSelector, new DefaultLoadControl());
    player.setPlayWhenReady(playOnStart);
    player.addListener(this);

    player.setVideoListener(this);

    // this.playerView is still null here, so this only binds the given view.
    updatePlayerView(playerView);

  }

  public void updatePlayerView(SimpleExoPlayerView playerView) {
    // Unbinding the old view stops it from showing or controlling this player.
    if (this.playerView != null) {
      this.playerView.setPlayer(null);
    }
    this.playerView = playerView;
    if (playerView != null) {
      playerView.setPlayer(player);
      // Re-seek near the current position after attaching the new view
      player.seekTo(player.getCurrentPosition() - 1);
    }
  }

  public void setSurface(Surface surface) {
    // Stored only so getSurface can return it.
    this.surface = surface;
    player.setVideoSurface(surface);
  }

  public Surface getSurface() { return this.surface; }

  public void setControlView(PlaybackControlView controlView) {
    // The control view is not stored, so no later call unbinds it.
    controlView.setPlayer(player);
  }

  public void addListener(VideoPlayerListener listener) {
    // Null is ignored, and contains() keeps an equal listener from being added twice.
    if (listener == null) return;
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(VideoPlayerListener listener) {
    listeners.remove(listener);
  }

  /**
   * Arguments are final so the posted task delivers the values from the time of the event, later,
   * on the handler's thread.
   */
  private void notifyVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
    listenerHandler.post(new Runnable() {
      @Override
      public void run() {
        for(VideoPlayerListener listener : listeners) {
          listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
      }
    });
  }

  private void notifyStateChange(final int state) {
    listenerHandler.post(new Runnable() {
      @Override
      public void run() {
        for(VideoPlayerListener listener : listeners) {
          listener.onPlayerStateChange(VideoPlayer.this, state);
        }
      }
    });
  }

  private void notifyPlayerError(final ExoPlaybackException exception) {
    listenerHandler.post(new Runnable() {
      @Override
      public void run() {
        for(VideoPlayerListener listener : listeners) {
          listener.onPlayerError(VideoPlayer.this, exception);
        }
      }
    });
  }

  public void prepareMp4(Uri uri) {
    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    // An extractor-based source for progressive files; the null handler and listener mean no load
    // events are reported.
    ExtractorMediaSource videoSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
    player.prepare(videoSource);
  }

  public void prepareHls(Uri uri) {
    // The null handler and listener mean no load events are reported.
    HlsMediaSource hlsMediaSource = new HlsMediaSource(uri, dataSourceFactory, null, null);
    player.prepare(hlsMediaSource);
  }

  public void release(){
    player.release();
  }

  public void play(){ player.setPlayWhenReady(true); }

  public void pause(){
    player.setPlayWhenReady(false);
  }

  public void restart() {
    // Seeking before setting play-when-ready restarts from the start even after playback has
    // ended.
    player.seekTo(0);
    player.setPlayWhenReady(true);
  }

  public void seekTo (long time) {player.seekTo(time);}

  /**
   * Reports play intent, not progress: it stays true while buffering or after the end if play was
   * requested.
   */
  public boolean isPlaying(){return player.getPlayWhenReady();}

  public long getCurrentPosition(){return player.getCurrentPosition();}

  public long getDuration(){return player.getDuration();}

  public int getState(){return player.getPlaybackState();}

  /**
   * Timeline, track, loading, repeat, discontinuity, parameter and first-frame events are accepted
   * and ignored.
   */
  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest) {

  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

  }

  @Override
  public void onLoadingChanged(boolean isLoading) {

  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // playWhenReady is dropped; listeners get only the state and can read isPlaying for intent.
    notifyStateChange(playbackState);
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {

  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    notifyPlayerError(error);
  }

  @Override
  public void onPositionDiscontinuity() {

  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

  }

  @Override
  public void onRenderedFirstFrame() {

  }


  // VideoListener

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    // Values are passed unchanged, including the rotation not yet applied and the pixel aspect
    // ratio.
    notifyVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
  }
}
