/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (r2.5.x shape; the library is not served by any
 * registry here). Playback is handed on to android.media.MediaPlayer: its prepare, buffering,
 * completion, error, size and first-frame callbacks become the player's states and listener calls
 * (STATE_BUFFERING while preparing, STATE_READY when prepared, STATE_ENDED on completion,
 * onPlayerError and STATE_IDLE on an error). Events come on the thread that created the player.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    /** Video events, called on the thread that created the player. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    /** ExoPlayer's value for an unknown time (C.TIME_UNSET). */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private VideoListener videoListener;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    /** True while the MediaPlayer is prepared (prepared, started, paused or completed). */
    private boolean prepared;
    /** A position asked for before the media was prepared; applied once it is. */
    private long pendingSeekMs;

    SimpleExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
        // MediaPlayer delivers its callbacks on the looper of the thread that creates it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeekMs > 0) {
                    mp.seekTo((int) pendingSeekMs);
                }
                pendingSeekMs = 0;
                setPlaybackState(STATE_READY);
                if (playWhenReady) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setPlaybackState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setPlaybackState(STATE_READY);
                } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && videoListener != null) {
                    videoListener.onRenderedFirstFrame();
                }
                return false;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (videoListener != null) {
                    // Always reports rotation 0 and pixel ratio 1, unlike the real player, which
                    // passes on the decoder's rotation and aspect ratio.
                    videoListener.onVideoSizeChanged(width, height, 0, 1f);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setPlaybackState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new ExoPlaybackException("MediaPlayer error what=" + what + " extra=" + extra, null));
                return true;
            }
        });
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /** Replaces any current media; the player buffers, then becomes ready (or reports an error). */
    public void prepare(MediaSource mediaSource) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.reset();
        prepared = false;
        setPlaybackState(STATE_BUFFERING);
        try {
            // Only a DefaultDataSourceFactory contributes, and only its user agent as a header;
            // MediaPlayer then fetches the URI itself, whereas the real library loads all media
            // through the data source factory it is given.
            Map<String, String> headers = null;
            if (mediaSource.getDataSourceFactory() instanceof DefaultDataSourceFactory) {
                headers = Collections.singletonMap("User-Agent",
                    ((DefaultDataSourceFactory) mediaSource.getDataSourceFactory()).getUserAgent());
            }
            mediaPlayer.setDataSource(context, mediaSource.getUri(), headers);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            final ExoPlaybackException error = new ExoPlaybackException("Source error: " + mediaSource.getUri(), e);
            // Like the real player, source errors are reported after prepare returns.
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    fail(error);
                }
            });
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playbackState = STATE_IDLE;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        positionMs = Math.max(0, positionMs);
        if (!prepared) {
            pendingSeekMs = positionMs;
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (playbackState == STATE_ENDED) {
            // Seeking away from the end makes the media playable again.
            setPlaybackState(STATE_READY);
            if (playWhenReady) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    @Override
    public long getDuration() {
        if (!prepared) {
            return TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? TIME_UNSET : duration;
    }

    private void setPlaybackState(int state) {
        if (mediaPlayer == null || playbackState == state) {
            return;
        }
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void fail(ExoPlaybackException error) {
        if (mediaPlayer == null) {
            return;
        }
        prepared = false;
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setPlaybackState(STATE_IDLE);
    }
}
