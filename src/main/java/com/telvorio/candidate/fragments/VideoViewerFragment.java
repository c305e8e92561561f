/*
 * A retained fragment that resolves a video URL with a loader and plays it as an HLS stream,
 * showing a spinner while loading and an error layout with a retry button on failure. Subclasses
 * supply the layout and the loader. onResume starts or restarts loader 0, onLoadFinished stores
 * the URL and calls startVideo, and player state callbacks hide the spinner and seek back to a
 * saved position. The loader reports progress and download errors through the fragment's Handler.
 * The player is released on pause, destroy and retry, and its position is saved first.
 */
package com.telvorio.candidate.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.telvorio.accelerate.R;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.video.VideoPlayer;
import com.telvorio.candidate.interfaces.ExceptionHandler;

public abstract class VideoViewerFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<String>, View.OnClickListener, VideoPlayer.VideoPlayerListener {

    private static final String TAG = "VideoViewerFragment";
    /**
     * Message.what values the loader sends to handler: progress shows the spinner, and a download
     * error shows the error layout.
     */
    protected static final int MSG_PROGRESS_UPDATE = 0;
    protected static final int MSG_DOWNLOAD_ERROR = 1;
    View mRoot;
    ProgressBar mProgressBar;
    SimpleExoPlayerView playerView;
    ViewGroup playerFrame;
    View fullscreenFade;
    boolean isFullscreen;

    String mUrl = null;
    /**
     * Position to resume from after a new player becomes ready; -1 means none, and any value not
     * above zero skips the seek in onPlayerReady.
     */
    long mCurrentPosition = -1;
    ApiProvider apiProvider = new ApiProvider();
    VideoPlayer videoPlayer;

    public VideoViewerFragment() {
        // Retaining the instance keeps fields such as mCurrentPosition across configuration
        // changes like rotation.
        setRetainInstance(true);
    }

    protected abstract int getLayoutId();
    protected abstract VideoUrlAsyncTask getUrlLoader();

    /**
     * The handler is built when the fragment is constructed, so these view updates run on that
     * thread's looper whichever thread the loader callbacks come from.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS_UPDATE:
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;

                case MSG_DOWNLOAD_ERROR:
                    onDownloadError();
                    break;
            }
        }
    };

    protected void setupMediaPlayer(SimpleExoPlayerView playerView) {
        videoPlayer = new VideoPlayer(getActivity(), playerView, true);
    }

    /**
     * The position is saved before release so onPlayerReady can seek back after the next
     * startVideo. Nulling the field lets startVideo create a new player.
     */
    protected void releaseMediaPlayer() {
        if (videoPlayer != null) {
            mCurrentPosition = videoPlayer.getCurrentPosition();
            videoPlayer.release();
        }
        videoPlayer = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        mRoot = inflater.inflate(getLayoutId(), container, false);
        mProgressBar = (ProgressBar)mRoot.findViewById(R.id.progressSpinner);
        mRoot.findViewById(R.id.retry).setOnClickListener(this);

        playerView = (SimpleExoPlayerView)mRoot.findViewById(R.id.player_view);
        playerFrame = (ViewGroup) mRoot.findViewById(R.id.player_frame);
        fullscreenFade = mRoot.findViewById(R.id.full_screen_match_view);
        // The fade view starts transparent, and toggleFullScreen makes it opaque only in
        // fullscreen.
        fullscreenFade.setAlpha(0f);
        final View fullScreenButton = mRoot.findViewById(R.id.hv_exo_fullscreen);
        // The button is optional; layouts without it get no fullscreen toggle.
        if (fullScreenButton != null) {
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFullScreen();
                }
            });
        }

        return mRoot;
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: " + mUrl);

        // onResume reloads the URL, and startVideo then builds a new player.
        releaseMediaPlayer();

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume: " + mUrl);
        super.onResume();
        // Clearing the URL makes it come from onLoadFinished again rather than from the last run.
        mUrl = null;
        LoaderManager loaderManager = getLoaderManager();
        Loader<String> urlLoader = loaderManager.getLoader(0);
        // A reset loader holds no result, so it is restarted. Otherwise initLoader reuses the
        // existing loader and its delivered result, or creates one through onCreateLoader.
        if (urlLoader != null && urlLoader.isReset()) {
            loaderManager.restartLoader(0, null, this);
        } else {
            loaderManager.initLoader(0, null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy");
        releaseMediaPlayer();
    }

    public void onBackButtonPressed() {
        // Back only leaves fullscreen and does nothing in the normal layout.
        if (isFullscreen) {
            toggleFullScreen();
        }
    }

    protected void retryDownload() {
        releaseMediaPlayer();

        // This is zero, not the position saved by the release above. onPlayerReady seeks only when
        // the value is above zero, so a retried video starts from the beginning.
        mCurrentPosition = 0;

        // Destroying the loader first makes initLoader create a fresh one through onCreateLoader
        // instead of returning the old one with its result.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, this);
        mProgressBar.setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.errorLayout).setVisibility(View.GONE);
    }

    protected void toggleFullScreen() {
        isFullscreen = !isFullscreen;

        if (isFullscreen) {
            // The cast requires playerFrame to sit in a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerFrame.getLayoutParams();
            params.setMargins(0,0,0,0);

            // Detach from the banner and bottom group so the player fills the parent
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.ABOVE, 0);
            playerFrame.setLayoutParams(params);
            playerFrame.requestLayout();

            fullscreenFade.setAlpha(1f);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerFrame.getLayoutParams();
            // Converts 5 dp to pixels for the current density, for example 10 px at a density of
            // 2.0.
            final int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            params.setMargins(border, border, border, border);
            // Restores the anchors cleared on entering fullscreen, so the frame sits between the
            // banner and the bottom group again.
            params.addRule(RelativeLayout.BELOW, R.id.banner);
            params.addRule(RelativeLayout.ABOVE, com.telvorio.api.R.id.bottom_group);

            playerFrame.setLayoutParams(params);
            playerFrame.requestLayout();
            fullscreenFade.setAlpha(0f);
        }
        // The icon switches between the enter and return images to match the new state, and is
        // skipped when the layout has no such view.
        final ImageView fullScreenButton = (ImageView) mRoot.findViewById(R.id.toggle_full_screen);
        if (fullScreenButton != null) {
            int drawable = isFullscreen ? com.telvorio.api.R.drawable.ic_action_return_from_full_screen : com.telvorio.api.R.drawable.ic_action_full_screen;
            fullScreenButton.setImageResource(drawable);
        }
    }

    protected void startVideo() {
        // Only one player may exist, so callers release the current one first, as onPause and
        // retryDownload do.
        if (videoPlayer != null) {
            Log.e(TAG, "startVideo called while video player is not null.");
            return;
        }
        Log.v(TAG, "startVideo");

        setupMediaPlayer(playerView);
        mProgressBar.setVisibility(View.VISIBLE);

        // The listener is added before prepare so the first state changes reach
        // onPlayerStateChange.
        videoPlayer.addListener(this);
        videoPlayer.prepareHls(Uri.parse(mUrl));
    }

    protected void onDownloadError() {
        mProgressBar.setVisibility(View.GONE);
        mRoot.findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        // Each call gets a new loader from the subclass and wires it to the handler so its
        // progress and errors reach this fragment.
        VideoUrlAsyncTask loader = getUrlLoader();
        loader.setProgressHandler(handler);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String url) {
        // An exception stored by the loader is rethrown here, in the LoaderManager callback,
        // instead of being lost in the background load.
        if (loader instanceof ExceptionHandler) {
            RuntimeException ex = ((ExceptionHandler) loader).getException();
            if (ex != null) {
                throw ex;
            }
        }
        Log.i(TAG, "onUrlDetermined: " + url);
        // A null URL counts as a failed download and shows the error layout.
        if (url == null) {
            onDownloadError();
        } else {
            mUrl = url;
            startVideo();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        Log.v(TAG, "Document loading reset...");
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void onPlayerStateChange(VideoPlayer videoPlayer, int playbackState) {
        // Other states, such as idle, are ignored.
        if (playbackState == SimpleExoPlayer.STATE_BUFFERING) {
            onPlayerBuffering(videoPlayer);
        } else if (playbackState == SimpleExoPlayer.STATE_READY) {
            onPlayerReady(videoPlayer);
        } else if (playbackState == SimpleExoPlayer.STATE_ENDED) {
            onPlayerFinished(videoPlayer);
        }
    }

    protected void onPlayerBuffering(VideoPlayer videoPlayer) {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    protected void onPlayerReady(VideoPlayer videoPlayer) {
        mProgressBar.setVisibility(View.GONE);
        // Only a positive saved position triggers a seek. It is then cleared so later ready
        // states, such as after buffering, do not jump back.
        if (mCurrentPosition > 0) {
            videoPlayer.seekTo(mCurrentPosition);
            mCurrentPosition = -1;
        }
    }

    protected void onPlayerFinished(VideoPlayer videoPlayer) {
        Log.v(TAG, "Video finished playing");
    }

    @Override
    public void onPlayerError(VideoPlayer videoPlayer, ExoPlaybackException e) {
        Log.v(TAG, "MediaPlayer Error: " + e);
        // Playback errors share the download error layout, so the retry button also covers them.
        onDownloadError();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.retry) {
            retryDownload();
        }
    }

    /**
     * Base URL loader whose subclasses implement loadInBackground. It also receives TelvoRioApi
     * callbacks and forwards begin and error events to the fragment's handler as messages.
     */
    protected abstract static class VideoUrlAsyncTask extends AsyncTaskLoader<String> implements ExceptionHandler, TelvoRioApi.Callback {

        private RuntimeException exception;
        private Handler handler;
        String result;

        public VideoUrlAsyncTask(Context context) {
            super(context);
        }

        public void setProgressHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void setException(RuntimeException error) {
            this.exception = error;
        }

        @Override
        public RuntimeException getException() {
            return this.exception;
        }

        @Override
        protected void onStartLoading() {
            // A new load is started on every start, even when result is already set.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // A reset also cancels any running load and drops the stored result.
            onStopLoading();
            if (result != null) {
                result = null;
            }
        }

        @Override
        public void onWaitingForNetwork() {
            Log.v(TAG, "onWaitingForNetwork...");
        }

        @Override
        public void onBegin(int totalSize, int contentRangeStart) {
            Log.v(TAG, "onBegin...");

            // The handler is set only by setProgressHandler, so before onCreateLoader wires it
            // these callbacks only log.
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_PROGRESS_UPDATE, 0, 0));
            }
        }

        @Override
        public void onError(int code, String type, String traceId) {
            Log.e(TAG, "Video error on download: " + code + "  --  " + type);

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
            }
        }

        @Override
        public void onRetry(long retryCount) {
        }

        @Override
        public void onLogout() {
            Log.e(TAG, "onLogout");
        }
    }
}
