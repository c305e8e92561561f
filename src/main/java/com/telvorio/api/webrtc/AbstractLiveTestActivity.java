/*
 * Runs a connection check before the user enters a live lobby. Each onResume builds a new
 * ErizoClient with a local stream and starts RefreshTokens, which fetches a test token in the
 * background and connects with it. Once connected, the local stream is published; two seconds
 * after it is added, checkStats judges signal strength and peak audio level and shows success or
 * failure. The lobby button normally sets allowEnterLobby and disconnects, and onRoomDisconnected
 * then calls onEnterLobbyClicked. onPause detaches every listener, cancels the token task and
 * disconnects, so each resume starts a fresh test.
 */
package com.telvorio.api.webrtc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.telvorio.api.R;
import com.telvorio.api.fragments.errors.LiveContactSupportOptionsFragment;
import com.telvorio.api.fragments.errors.LiveWarningDialogFragment;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.views.VolumeView;
import com.telvorio.api.webrtc.erizo.ErizoClient;
import com.telvorio.api.webrtc.erizo.ErizoStream;
import com.telvorio.api.widgets.StyleableButton;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Technical check activity lets user audition their connection prior to entering the lobby.
 */
@SuppressWarnings("unused")
public abstract class AbstractLiveTestActivity extends FragmentActivity implements View.OnClickListener, ErizoClient.ErizoClientListener, ErizoStream.ErizoStreamListener, ErizoStream.AudioListener {
    /**
     * EGL context shared by the local preview renderer and ErizoClient.init; created in onCreate
     * and released in onDestroy, after the renderer that uses it.
     */
    private EglBase rootEglBase;
    private static final String TAG = "LiveTestActivity";
    private SurfaceViewRenderer localRender;
    private Button testSoundButton;
    private ViewGroup connectionProgressView;
    private ViewGroup connectionSuccessGroup;
    private ViewGroup connectionFailureGroup;
    private VolumeView audioMeter;
    /**
     * Set only by a lobby click made without the latency warning; onRoomDisconnected reads it to
     * turn the requested disconnect into lobby entry.
     */
    private boolean allowEnterLobby;
    /**
     * Set to true only by showSuccess when the latency warning applies; while set, the lobby
     * button shows the warning dialog instead of disconnecting.
     */
    private boolean highLatency;
    /**
     * A new instance is made in every onResume and disconnected in onPause, so it only exists for
     * the foreground period of the activity.
     */
    private ErizoClient erizoClient;
    private WebRTCAudioHelper audioHelper = new WebRTCAudioHelper();
    private StyleableButton enterLobbyButton;
    private MediaPlayer mediaPlayer;
    /**
     * Guards mediaPlayer across onPlaySound, the player's completion callback and onDestroy, which
     * may each replace or release it.
     */
    private final Object mediaPlayerLock = new Object();
    /**
     * Highest volume reported to onAudioUpdated; checkStats counts the audio test as passed only
     * when this exceeds 0.0001.
     */
    private float maxAudioLevel = 0f;
    /**
     * Token task started in onResume; onPause cancels it without interrupting, and AsyncTask then
     * skips onPostExecute, so a stale result never connects the client.
     */
    private RefreshTokens refreshTokens;

    /**
     * Hooks for subclasses: getCode names the session (the token URL adds "-test" to it), getHost
     * the API host, and onEnterLobbyClicked and onInterviewTaken receive the two ways out of this
     * screen.
     */
    protected abstract String getCode();
    protected abstract String getHost();
    protected abstract LiveServerLogger getServerLogger();
    protected abstract String getUserFullName();
    protected abstract boolean isAudioOnly();
    protected abstract boolean isCandidate();
    protected abstract void onEnterLobbyClicked();
    protected abstract void onInterviewTaken();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_test);
        localRender = (SurfaceViewRenderer) findViewById(R.id.local_render);
        testSoundButton = (Button) findViewById(R.id.test_sound);
        connectionProgressView = (ViewGroup) findViewById(R.id.connection_progress);
        connectionSuccessGroup = (ViewGroup) findViewById(R.id.connection_success);
        connectionFailureGroup = (ViewGroup) findViewById(R.id.connection_failure);
        enterLobbyButton = (StyleableButton) findViewById(R.id.button_enter_lobby);
        audioMeter = (VolumeView) findViewById(R.id.volume_view);
        testSoundButton.setOnClickListener(this);
        enterLobbyButton.setOnClickListener(this);
        findViewById(R.id.contact_support).setOnClickListener(this);
        rootEglBase = EglBase.create();
        localRender.init(rootEglBase.getEglBaseContext(), null);
        localRender.setMirror(true);
        // Runs here, before onResume constructs any client, so the client is set up with the same
        // EGL context as the preview.
        ErizoClient.init(this, rootEglBase.getEglBaseContext());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (isAudioOnly()) {
            findViewById(R.id.live_mute_overlay).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioHelper.init(this, getServerLogger());
        Log.d(TAG, "Setting up erizo client");
        erizoClient = new ErizoClient(getUserFullName(), isCandidate(), !isAudioOnly());
        erizoClient.setListener(this);
        erizoClient.getLocalStream().setListener(this);
        erizoClient.getLocalStream().setAudioListener(this);
        if (!isAudioOnly()) {
            // The track list is checked because a stream can have no video track; only the first
            // track is drawn in the preview.
            if (erizoClient.getLocalStream().getMediaStream().videoTracks.size() > 0) {
                Log.d(TAG, "Registering local video track");
                erizoClient.getLocalStream().getMediaStream().videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
            }
        }
        Log.d(TAG, "Requesting test token");
        refreshTokens = new RefreshTokens();
        refreshTokens.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        audioHelper.close(this);
        erizoClient.getLocalStream().setListener(null);
        erizoClient.getLocalStream().setAudioListener(null);
        erizoClient.setListener(null);
        refreshTokens.cancel(false);
        erizoClient.disconnect();
        showTesting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (mediaPlayerLock) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        localRender.release();
        rootEglBase.release();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.test_sound) {
            onPlaySound();
        } else if (view.getId() == R.id.button_enter_lobby) {
            // With the latency warning set, the dialog fragment is shown instead;
            // onConfirmEnterInterviewLobby is the path that enters the lobby from there.
            if (highLatency) {
                LiveWarningDialogFragment.getInstance(getCode(), "High latency").show(getSupportFragmentManager(), "frag_live_confirm_enter");
            } else {
                // Lobby entry does not happen here; it happens in onRoomDisconnected once this
                // disconnect is reported.
                allowEnterLobby = true;
                erizoClient.disconnect();
            }
        } else if (view.getId() == R.id.contact_support) {
            onContactSupport("TODO");
        }
    }

    public void onContactSupport(String topic) {
        LiveContactSupportOptionsFragment.getInstance(getCode(), topic).show(getSupportFragmentManager(), "frag_live_contact_support");
    }

    /**
     * Enters the lobby directly, without disconnecting the test client first, after logging that
     * the warning was ignored.
     */
    public void onConfirmEnterInterviewLobby() {
        getServerLogger().log("Bad network ignored.  Continuing to enter lobby.");
        onEnterLobbyClicked();
    }

    /**
     * Stops and releases any player still present, so a repeated tap restarts the sound, then
     * builds a new player from the raw resource. An IOException, IllegalArgumentException or
     * SecurityException is only logged, and no sound plays.
     */
    public void onPlaySound() {
        synchronized (mediaPlayerLock) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            try {
                AssetFileDescriptor soundDescriptor = getResources().openRawResourceFd(R.raw.ascending);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(soundDescriptor.getFileDescriptor(), soundDescriptor.getStartOffset(), soundDescriptor.getLength());
                // The descriptor can be closed once setDataSource has taken its file range; the
                // player keeps its own reference.
                soundDescriptor.close();

                if (mediaPlayer != null) {
                    // Play through the voice call stream
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    // Prepared synchronously before start; the completion listener later releases
                    // the player and clears the field under the same lock.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            synchronized (mediaPlayerLock) {
                                AbstractLiveTestActivity.this.mediaPlayer.release();
                                AbstractLiveTestActivity.this.mediaPlayer = null;
                            }
                        }
                    });
                    mediaPlayer.start();
                }
            } catch (IOException e) {
                if (Log.isE) {
                    Log.d(TAG, "Play sound failed:", e);
                }
            } catch (IllegalArgumentException e) {
                if (Log.isE) {
                    Log.d(TAG, "Play sound failed:", e);
                }
            } catch (SecurityException e) {
                if (Log.isE) {
                    Log.d(TAG, "Play sound failed:", e);
                }
            }
        }
    }

    /**
     * Resets to the progress state with both result groups hidden, as onPause does before the next
     * test.
     */
    public void showTesting() {
        connectionProgressView.setVisibility(View.VISIBLE);
        connectionFailureGroup.setVisibility(View.GONE);
        connectionSuccessGroup.setVisibility(View.GONE);
    }

    /**
     * Logs the failure to the server logger and swaps the progress view for the failure group.
     */
    public void showFailure() {
        getServerLogger().log("Connection test failed!");
        connectionProgressView.setVisibility(View.GONE);
        connectionFailureGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the success group, plus the warning icon when latencyWarning is true; in that case
     * highLatency is set so the lobby button asks for confirmation.
     */
    public void showSuccess(boolean latencyWarning) {
        getServerLogger().log("Connection test succeeded");
        connectionProgressView.setVisibility(View.GONE);
        connectionSuccessGroup.setVisibility(View.VISIBLE);
        findViewById(R.id.warning_icon).setVisibility(latencyWarning ? View.VISIBLE : View.GONE);
        if (latencyWarning) {
            highLatency = true;
            getServerLogger().log("High latency warning");
        }
    }

    @Override
    public void onRoomConnected(ErizoClient client) {
        client.getLocalStream().publish();
    }

    @Override
    public void onRoomDisconnected(ErizoClient client, ErizoClient.ErizoError error) {
        client.setListener(null);
        if (error != null) {
            getServerLogger().log("Room disconnected: " + error);
            showFailure();
        }
        if (allowEnterLobby) {
            onEnterLobbyClicked();
        }
    }

    @Override
    public void onInterviewStarting(ErizoClient client) {

    }

    @Override
    public void onInterviewStarted(ErizoClient client) {

    }

    @Override
    public void onInterviewEnded(ErizoClient client) {

    }

    @Override
    public void onVideoMuted(ErizoClient client, boolean muted, String reason) {

    }

    @Override
    public void onStreamAdded(ErizoClient client, ErizoStream stream) {
        if (stream.isLocal()) {
            // Wait 2 seconds then check stats.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkStats();
                }
            }, 2000L);
        }
    }

    /**
     * Fails when signal strength is 0 or less, or when the peak audio never exceeded 0.0001;
     * otherwise succeeds, with the warning when strength is under 25. Example: strength 20 and
     * peak 0.02 gives success with a warning; strength 30 and peak 0 gives failure despite the
     * good signal.
     */
    public void checkStats() {
        Log.d(TAG, erizoClient.getLocalStream().getStats().toString());
        boolean latencyWarning = erizoClient.getLocalStream().getSignalStrength() < 25;
        boolean latencyError = erizoClient.getLocalStream().getSignalStrength() <= 0;
        boolean audioLevelSuccess = maxAudioLevel > 0.0001;
        if (latencyError || !audioLevelSuccess) {
            showFailure();
        } else {
            showSuccess(latencyWarning);
        }
    }

    @Override
    public void onStreamRemoved(ErizoClient client, ErizoStream stream) {
        if (stream.isLocal()) {
            getServerLogger().log("Local stream removed");
            showFailure();
        }
    }

    @Override
    public void onMediaStreamAdded(ErizoStream stream, MediaStream mediaStream) {

    }

    @Override
    public void onMediaStreamRemoved(ErizoStream stream, MediaStream mediaStream) {

    }

    @Override
    public void onPublishFailed(ErizoStream stream) {
        getServerLogger().log("Publish failed");
        showFailure();
    }

    @Override
    public void onSubscribeFailed(ErizoStream stream) {
        getServerLogger().log("Subscribe failed");
        showFailure();
    }

    @Override
    public void onSignalStrengthChanged(ErizoStream stream, int strength) {
        Log.i(TAG, "Signal strength: " + strength);
    }

    @Override
    public void onAudioMuted(ErizoStream stream, boolean muted) {

    }

    @Override
    public void onAudioUpdated(ErizoStream stream, float volume) {
        if (volume > maxAudioLevel) {
            maxAudioLevel = volume;
            Log.i(TAG, "Audio level max: " + volume);
        }
        audioMeter.setVolume(volume);
    }

    /**
     * Fetches the test token off the UI thread, storing the response or the error in fields that
     * onPostExecute reads on the UI thread.
     */
    public class RefreshTokens extends AsyncTask<Void, Void, Void> {
        String response = null;
        boolean success = false;

        int error = 0;
        String errorMessage = null;
        String errorReason = null;

        @Override
        protected Void doInBackground(Void... params) {
            final String host = getHost();
            final String code = getCode();
            String url;

            // Tokens are fetched for the test variant of the session code
            url = Endpoints.fetchTokensUrl(host, code + "-test");

            // The callback only records results in the task's fields; all decisions are left to
            // onPostExecute.
            TelvoRioApi.BaseCallback cb = new TelvoRioApi.BaseCallback() {
                @Override
                public void onSuccess(TelvoRioApi.Response apiResponse) {
                    response = apiResponse.text;
                    success = true;
                }

                @Override
                public void onError(int status, String message, String reason) {
                    super.onError(status, message, reason);
                    getServerLogger().log("Test token refresh error: " + status + " msg=" + message + " reason=" + reason);
                    error = status;
                    errorMessage = message;
                    errorReason = reason;
                }
            };
            TelvoRioApi api = (new ApiProvider()).getInstance();
            // A non-null code is passed along with the request; when it is null, the overload
            // without a code is used.
            if (code != null) {
                api.executeRequest(AbstractLiveTestActivity.this, new GetRequest(url), code, cb);
            } else {
                api.executeRequest(AbstractLiveTestActivity.this, new GetRequest(url), cb);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On success, the JSON must hold a string "authToken" and a "turnServers" array; bad
            // JSON or a missing key shows failure instead of connecting.
            if (success) {
                getServerLogger().log("Test token refresh success.  Attempting to connect.");
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    String authToken = responseJSON.getString("authToken");
                    JSONArray turnServers = responseJSON.getJSONArray("turnServers");
                    erizoClient.connect(authToken, turnServers);
                } catch (JSONException e) {
                    getServerLogger().log("Test token response invalid: " + e);
                    showFailure();
                }
            } else {
                // The failure log records whether any network is active or connecting, alongside
                // the failure view.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                getServerLogger().log("Test token refresh failed.  Network connected? " + isConnected);
                showFailure();
            }
            // Only the already-taken error code gets extra handling: a non-cancelable dialog whose
            // OK button calls onInterviewTaken, skipped when the activity is finishing. Other
            // errors only show failure.
            if (!success) {
                switch (error) {
                    case Constants.TOKEN_REFRESH_ALREADY_TAKEN_ERROR:
                        if (!isFinishing()) {
                            new AlertDialog.Builder(AbstractLiveTestActivity.this)
                                    .setTitle(R.string.errorDownloadInterviewTakenTitle)
                                    .setMessage(R.string.errorDownloadInterviewTakenMsg)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onInterviewTaken();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                        break;
                }
            }
        }
    }
}
