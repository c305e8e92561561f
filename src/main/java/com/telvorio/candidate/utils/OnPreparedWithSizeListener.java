/*
 * Splits MediaPlayer preparation into two events for one client listener. onPreparedToStart fires
 * as soon as the player is prepared. onPreparedToSeek fires only after a video size is known, just
 * after that size is passed to the optional size listener. If the size is ready in onPrepared, all
 * three calls happen at once. Otherwise this object registers itself for size changes and finishes
 * in onVideoSizeChanged.
 */
package com.telvorio.candidate.utils;

import android.media.MediaPlayer;

/**
 * Triggers onPreparedListener when the MediaPlayer is ready to play AND when the
 * video size is known. Some devices do not have the size prepared immediately so we have
 * to wait for it.
 */
public class OnPreparedWithSizeListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener
{
    OnPreparedCompleteListener onPreparedListener;
    MediaPlayer.OnVideoSizeChangedListener onSizeChangedListener;
    boolean isPrepared = false;
    Object prepareLock = new Object();

    public interface OnPreparedCompleteListener
    {
        public void onPreparedToStart(MediaPlayer mp);

        public void onPreparedToSeek(MediaPlayer mp);
    }

    public OnPreparedWithSizeListener(OnPreparedCompleteListener onPrepared, MediaPlayer.OnVideoSizeChangedListener onChanged)
    {
        this.onPreparedListener = onPrepared;
        this.onSizeChangedListener = onChanged;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        // A zero in either dimension counts as unknown. For example, 640x0 waits for a size-change
        // event.
        boolean sizeIsAvailable = width != 0 && height != 0;
        // Start is signalled before the size check, so a listener can start playback while the
        // size is still unknown.
        triggerOnPrepared(mp);
        if (sizeIsAvailable)
        {
            triggerOnSizeChanged(mp, width, height);
            triggerOnReadyToSeek(mp);
        }
        else
        {
            // This replaces any size listener set on the player before. Forwarding to the size
            // listener happens only through triggerOnSizeChanged.
            mp.setOnVideoSizeChangedListener(this);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        // Unregisters first, so only the first reported size triggers onPreparedToSeek; later size
        // changes do not repeat it.
        mp.setOnVideoSizeChangedListener(null);
        triggerOnSizeChanged(mp, width, height);
        triggerOnReadyToSeek(mp);
    }

    private void triggerOnReadyToSeek(MediaPlayer mp)
    {
        if (onPreparedListener != null)
        {
            onPreparedListener.onPreparedToSeek(mp);
        }
    }

    private void triggerOnPrepared(MediaPlayer mp)
    {
        if (onPreparedListener != null)
        {
            onPreparedListener.onPreparedToStart(mp);
        }
    }

    private void triggerOnSizeChanged(MediaPlayer mp, int width, int height)
    {
        if (onSizeChangedListener != null)
        {
            onSizeChangedListener.onVideoSizeChanged(mp, width, height);
        }
    }

}
