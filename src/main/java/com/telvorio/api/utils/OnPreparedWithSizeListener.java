/*
 * Turns MediaPlayer's prepared event into two callbacks on a wrapped listener: prepare-complete
 * first, then the video size. If the size is not yet known at prepare time, the object registers
 * itself as the player's size listener and unregisters on the first size event, so each prepare
 * yields at most one size callback. It works only if set as the player's OnPreparedListener.
 */
package com.telvorio.api.utils;

import android.media.MediaPlayer;

public class OnPreparedWithSizeListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

  protected OnPreparedCompleteListener onPreparedListener;

  public interface OnPreparedCompleteListener {
    void onPrepareComplete(MediaPlayer mp);
    void onVideoSizeModified(MediaPlayer mediaPlayer, int width, int height);
  }

  public OnPreparedWithSizeListener(OnPreparedCompleteListener listener) {
    onPreparedListener = listener;
  }

  /**
   * Leaves onPreparedListener null; a subclass must assign it before any callback, or the trigger
   * methods throw NullPointerException.
   */
  protected OnPreparedWithSizeListener() {

  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    int videoWidth = mediaPlayer.getVideoWidth();
    int videoHeight = mediaPlayer.getVideoHeight();
    // A zero in either dimension means the size is unknown, so delivery waits for
    // onVideoSizeChanged.
    boolean sizeKnown = videoWidth != 0 && videoHeight != 0;
    triggerOnPrepared(mediaPlayer);
    if (sizeKnown) {
      triggerOnSizeChanged(mediaPlayer, videoWidth, videoHeight);
    } else {
      mediaPlayer.setOnVideoSizeChangedListener(this);
    }
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    // Unregistering first means later size changes on this player are not forwarded.
    mediaPlayer.setOnVideoSizeChangedListener(null);
    triggerOnSizeChanged(mediaPlayer, width, height);
  }

  private void triggerOnPrepared(MediaPlayer mediaPlayer) {
    onPreparedListener.onPrepareComplete(mediaPlayer);
  }

  private void triggerOnSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    onPreparedListener.onVideoSizeModified(mediaPlayer, width, height);
  }
}
