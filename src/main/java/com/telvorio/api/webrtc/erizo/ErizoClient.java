/*
 * Runs a client for a media room over a socket. The constructor describes the local stream.
 * connect decodes a Base64 JSON token and opens the socket to its host and port. onConnect sends
 * that token, and the reply callback records room settings, builds the ICE server list and
 * constraints, and hands them to the local stream. It then creates remote streams for those
 * already in the room and notifies the listener. Incoming socket events are routed by
 * onReceiveEvent. Every listener notification is posted to the main-thread handler, and
 * getPeerConnectionFactory returns null until the static init has run.
 */
package com.telvorio.api.webrtc.erizo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.telvorio.api.logging.Log;
import com.telvorio.api.webrtc.socketio.Packet;
import com.telvorio.api.webrtc.socketio.Socket;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * Registers itself as the socket's listener in getSocket, so every socket callback in the lower
 * half of the class arrives here.
 */
public class ErizoClient implements Socket.SocketListener {
    private static final String TAG = "ErizoClient";
    /**
     * Static, so the global WebRTC setup in init runs once per process no matter how many clients
     * are created.
     */
    private static boolean globalsInitialized = false;

    public enum ErizoError {
        ERIZO_ERROR,
        SOCKET_ERROR,
        WEBRTC_ERROR,
        ROOM_FULL,
        CONNECTED_ELSEWHERE
    }
    /**
     * Starts as DISCONNECTED. checkInterviewState sets it from the login reply, and
     * interview-event broadcasts move it later.
     */
    public enum State {
        DISCONNECTED,
        NOT_STARTED,
        STARTING,
        STARTED,
        ENDED
    }
    public enum BroadcastMessage {
        INTERVIEW_STARTING_SOON
    }
    public enum ApplicationMessage {
        INTERVIEW_STARTED,
        INTERVIEW_STOPPED,
        VIDEO_MUTE
    }

    private String username;
    /**
     * Decoded in connect; its host field picks the server, and the whole object is sent unchanged
     * as the token event in onConnect.
     */
    private JSONObject token;
    private JSONObject applicationInfo;
    private Socket socket;
    /**
     * Set in connect and replaced by an empty array when null, so formatIceServers can always call
     * length on it.
     */
    private JSONArray turnServers;
    private String roomId;
    private List<PeerConnection.IceServer> iceServers;
    private MediaConstraints constraints;
    private ErizoStream localStream;
    /**
     * Keyed by stream id; the local stream is never stored here, so lookups for the local id must
     * check localStream first.
     */
    private Map<String, ErizoStream> remoteStreams = new HashMap<>();
    private Handler mainThreadHandler;

    private int defaultVideoBw;
    /**
     * Both bandwidth values come from the login reply, falling back to 300 when a key is missing.
     */
    private int maxVideoBw;

    private boolean useVideo;
    /**
     * Written by setVideoMuted, checkInterviewState and video-mute broadcasts; read by
     * updateVideoMute, sendApplicationMessage and sendVideoMuted.
     */
    private boolean isVideoMuted;
    private String videoMutedBy;

    private State state = State.DISCONNECTED;
    /**
     * Recorded before a deliberate disconnect so onDisconnect can report why; once set it is
     * preferred over SOCKET_ERROR.
     */
    private ErizoError disconnectError;

    private static PeerConnectionFactory peerConnectionFactory;

    private static Context applicationContext;

    private ErizoClientListener listener;

    public interface ErizoClientListener {
        // Called on the main thread
        void onRoomConnected(ErizoClient client);
        void onInterviewStarting(ErizoClient client);
        void onInterviewStarted(ErizoClient client);
        void onInterviewEnded(ErizoClient client);
        void onVideoMuted(ErizoClient client, boolean muted, String mutedBy);
        void onStreamAdded(ErizoClient client, ErizoStream stream);
        void onStreamRemoved(ErizoClient client, ErizoStream stream);
        void onRoomDisconnected(ErizoClient client, ErizoError error);
    }



    /**
     * Only builds the local stream description here; nothing touches the network until connect is
     * called.
     */
    public ErizoClient(String username, boolean isCandidate, boolean useVideo) {
        this.username = username;
        this.useVideo = useVideo;
        this.mainThreadHandler = createMainHandler();

        try {
            JSONObject stream = new JSONObject();
            JSONObject attributes = new JSONObject();
            attributes.put("isCandidate", isCandidate);
            attributes.put("userFullName", username);
            attributes.put("audioMuted", false);
            attributes.put("videoMuted", false);
            stream.put("attributes", attributes);
            stream.put("video", useVideo);
            stream.put("audio", true);

            // The ICE servers and constraints are not known yet, so they are passed as null and
            // filled in by setIceServers once the login reply arrives.
            localStream = new ErizoStream(this, null /* iceServers */, null /* constraints */, stream, true /* outgoing */);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error composing signal strength message", e);
        }
    }

    /**
     * Protected so a subclass can supply a different handler; all listener notifications go
     * through whatever it returns.
     */
    protected Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The first call stores the context and creates the shared factory; later calls skip that
     * block.
     */
    public static void init(Context context, EglBase.Context eglContext) {
        if (!globalsInitialized) {
            globalsInitialized = true;

            applicationContext = context;
            PeerConnectionFactory.initializeAndroidGlobals(context.getApplicationContext(), true, true, true);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            peerConnectionFactory = new PeerConnectionFactory(options);
        }

        // Runs on every call, including repeats, so a later call can swap in a new EGL context for
        // hardware video.
        peerConnectionFactory.setVideoHwAccelerationOptions(eglContext, eglContext);
    }

    static PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    public ErizoStream getLocalStream() {
        return localStream;
    }

    /**
     * Returns a copy, so callers such as disconnect can close streams while the map itself is
     * cleared.
     */
    public List<ErizoStream> getRemoteStreams() {
        return new ArrayList<>(remoteStreams.values());
    }

    public State getState() {
        return state;
    }

    /**
     * Only records the flag and tells the room; the local video track is changed in
     * updateVideoMute, which runs on server mute state.
     */
    public void setVideoMuted(boolean muted) {
        isVideoMuted = muted;
        sendApplicationMessage(ApplicationMessage.VIDEO_MUTE);
    }

    public boolean isVideoMuted() { return isVideoMuted; }

    public String getVideoMutedBy() {
        return videoMutedBy;
    }

    public boolean isUsingVideo() {
        return useVideo;
    }

    public void setUseVideo(boolean useVideo) {
        this.useVideo = useVideo;
    }

    /**
     * Does nothing, not even a listener call, when video is off. Otherwise it enables the first
     * video track only when not muted, then notifies the listener.
     */
    private void updateVideoMute() {
        if (useVideo) {
            if (localStream != null && localStream.getMediaStream().videoTracks.size() > 0) {
                localStream.getMediaStream().videoTracks.get(0).setEnabled(!isVideoMuted);
            }
            sendVideoMuted();
        }
    }

    /**
     * Returns silently without opening a socket if the token is not valid JSON, so no listener
     * callback follows in that case.
     */
    public void connect(String tokenString, JSONArray turnServers) {
        byte[] data = Base64.decode(tokenString, Base64.DEFAULT);
        String decoded = new String(data, Charset.forName("UTF-8"));
        Log.d(TAG, "Decoded token");

        try {
            token = new JSONObject(decoded);
        } catch (JSONException e) {
            Log.e(TAG, "Bad JSON in token", e);
            return;
        }

        // The host must have the form name:port; for example "media:8443" splits into "media" and
        // 8443.
        String[] tokens = token.optString("host").split(":");

        this.turnServers = turnServers;
        if (this.turnServers == null) {
            this.turnServers = new JSONArray();
        }

        socket = getSocket();
        // The secure flag defaults to false when the token has no such key.
        socket.connect(tokens[0], Integer.parseInt(tokens[1]), token.optBoolean("secure", false));
    }

    /**
     * Protected factory so a subclass can provide its own socket; connect assigns the result to
     * the socket field.
     */
    protected Socket getSocket() {
        return new Socket(this);
    }

    /**
     * Reads interview state from the login reply. If it is absent or not running, the state ends
     * as NOT_STARTED, overwriting any earlier value.
     */
    private void checkInterviewState() {
        if (applicationInfo != null && applicationInfo.has("interviewState")) {
            JSONObject state = applicationInfo.optJSONObject("interviewState");

            // A mute block in the reply brings the local mute flag and track in line with the room
            // before the listener hears of the connection.
            JSONObject muteState = state.optJSONObject("mute");
            if (muteState != null) {
                videoMutedBy = muteState.optString("changedBy");
                isVideoMuted = muteState.optBoolean("video");
                updateVideoMute();
            }

            if (state.optBoolean("running")) {
                this.state = State.STARTED;
                return;
            }
        }

        this.state = State.NOT_STARTED;
    }

    /**
     * Builds the list in a fixed order: the STUN server from the login reply, then its turn
     * servers, then those given to connect. Two login entries and one connect entry give four
     * servers; capacity is sized for exactly that total plus one.
     */
    private void formatIceServers(JSONObject loginInfo, JSONArray iceServers) {
        this.iceServers = new ArrayList<>(turnServers.length() + iceServers.length() + 1);
        PeerConnection.IceServer stunServer = new PeerConnection.IceServer(loginInfo.optString("stunServerUrl", null));
        this.iceServers.add(stunServer);

        for (int i = 0; i < iceServers.length(); i++) {
            JSONObject iceServerObject = iceServers.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (iceServerObject == null) {
                continue;
            }

            // optString yields an empty string for a missing key, so servers without credentials
            // get empty username and password.
            String username = iceServerObject.optString("username");
            String password = iceServerObject.optString("password");
            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(iceServerObject.optString("url", null), username, password);
            this.iceServers.add(iceServer);
        }

        for (int i = 0; i < turnServers.length(); i++) {
            JSONObject iceServerObject = turnServers.optJSONObject(i);
            if (iceServerObject == null) {
                continue;
            }

            String username = iceServerObject.optString("username");
            String password = iceServerObject.optString("password");
            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(iceServerObject.optString("url", null), username, password);
            this.iceServers.add(iceServer);
        }
    }

    private void formatConstraints() {
        constraints = new MediaConstraints();

        // Added as optional, so the peer connection may still proceed if DTLS-SRTP key agreement
        // is unavailable.
        MediaConstraints.KeyValuePair pair = new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true");
        constraints.optional.add(pair);
    }

    /**
     * Each entry of the login reply's streams array becomes an incoming stream, using the ICE
     * servers and constraints built just before, and the listener is notified of it.
     */
    private void addStreamsInRoom(JSONObject args) {
        if (args.has("streams")) {
            JSONArray remoteStreams = args.optJSONArray("streams");
            for (int i = 0; i < remoteStreams.length(); i++) {
                JSONObject jsonStream = remoteStreams.optJSONObject(i);
                ErizoStream stream = new ErizoStream(this, iceServers, constraints, jsonStream, false);
                this.remoteStreams.put(stream.getStreamId(), stream);
                sendStreamAdded(stream);
            }
        }
    }

    /**
     * Closes the local and all remote peer connections, empties the map and closes the socket. The
     * listener is then told of the disconnection with a null error; the recorded reason reaches it
     * only through onDisconnect.
     */
    public void disconnect() {
        if (localStream != null) {
            localStream.closeAndResetPeerConnection();
        }

        for (ErizoStream stream : getRemoteStreams()) {
            stream.closeAndResetPeerConnection();
        }
        remoteStreams.clear();

        if (socket != null) {
            socket.disconnect(false);
        }

        sendRoomDisconnected(null);
    }

    /**
     * Used by streams to signal; quietly drops the event when connect has not created a socket.
     */
    void sendEvent(String event, Object args, Socket.SocketCallback callback) {
        if (socket != null) {
            socket.sendEvent(event, args, callback);
        }
    }

    /**
     * The ICE state is not inspected; any failure is recorded as WEBRTC_ERROR and leads to full
     * teardown.
     */
    void iceConnectionFailed(PeerConnection.IceConnectionState state) {
        disconnectError = ErizoError.WEBRTC_ERROR;
        disconnect();
    }

    /**
     * Broadcasts name stream-status with the local stream id and strength; other clients apply it
     * in onBroadcast to their matching remote stream.
     */
    void sendLocalSignalStrength(int signalStrength) {
        if (localStream == null) {
            Log.d(TAG, "Can't send signal strength; no local stream");
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("name", "stream-status");

            JSONObject value = new JSONObject();
            value.put("streamId", localStream.getStreamId());
            value.put("signalStrength", signalStrength);

            obj.put("value", value);
            socket.sendEvent("broadcast", obj, null);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error composing signal strength message", e);
        }
    }

    /**
     * Sends attributes-updated with audioMuted from the argument and videoMuted always false;
     * receivers in onBroadcast read only audioMuted.
     */
    void sendLocalMuteStatus(boolean muted) {
        if (localStream == null) {
            Log.d(TAG, "Can't send mute status; no local stream");
            return;
        }

        if (socket != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("name", "attributes-updated");

                JSONObject value = new JSONObject();
                value.put("streamId", localStream.getStreamId());

                JSONObject attributes = new JSONObject();
                attributes.put("isCandidate", localStream.isCandidate());
                attributes.put("userFullName", localStream.getUserFullName());
                attributes.put("audioMuted", muted);
                attributes.put("videoMuted", false);

                value.put("attributes", attributes);
                obj.put("value", value);
                socket.sendEvent("broadcast", obj, null);
            }
            catch (JSONException e) {
                Log.e(TAG, "Error composing signal strength message", e);
            }
        }
    }

    Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    /**
     * Maps the enum to its wire text and broadcasts it as an interview-event; other clients handle
     * it in onBroadcast.
     */
    public void sendBroadcastMessage(BroadcastMessage message) {
        String messageValue = "";
        switch (message) {
            case INTERVIEW_STARTING_SOON:
                messageValue = "interview-starting-soon";
                break;
        }

        if (socket != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("name", "interview-event");
                obj.put("value", messageValue);
                socket.sendEvent("broadcast", obj, null);
            }
            catch (JSONException e) {
                Log.e(TAG, "Error composing broadcast message", e);
            }
        }
    }

    /**
     * Sends an application-message whose value is empty except for videoMute. For example, when
     * muted it sends name videoMute with value enable true plus the username.
     */
    public void sendApplicationMessage(ApplicationMessage message) {
        String messageType = "";
        JSONObject value = new JSONObject();
        try {
            switch (message) {
                case INTERVIEW_STARTED:
                    messageType = "interviewStarted";
                    break;
                case INTERVIEW_STOPPED:
                    messageType = "interviewStopped";
                    break;
                case VIDEO_MUTE:
                    messageType = "videoMute";
                    value.put("enable", isVideoMuted);
                    value.put("username", username);
                    break;
            }

            // With no socket nothing is sent and no error is reported.
            if (socket != null) {
                JSONObject obj = new JSONObject();
                obj.put("name", messageType);
                obj.put("value", value);
                socket.sendEvent("application-message", obj, null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error composing application message", e);
        }
    }

    /**
     * The listener field is read when each posted task runs, so a listener set after an event was
     * queued still receives it.
     */
    public void setListener(ErizoClientListener listener) {
        this.listener = listener;
    }

    /*
     Calls to send events to listeners. Always send on main thread.
     */
    private void sendRoomConnect() {
        // Posting rather than calling directly keeps listener code on the main thread whatever
        // socket thread raised the event.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRoomConnected(ErizoClient.this);
                }
            }
        });
    }

    private void sendRoomDisconnected(final ErizoError error) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRoomDisconnected(ErizoClient.this, error);
                }
            }
        });
    }

    private void sendInterviewStarting() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterviewStarting(ErizoClient.this);
                }
            }
        });
    }

    private void sendInterviewStarted() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterviewStarted(ErizoClient.this);
                }
            }
        });
    }

    private void sendInterviewEnded() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterviewEnded(ErizoClient.this);
                }
            }
        });
    }

    private void sendStreamAdded(final ErizoStream stream) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStreamAdded(ErizoClient.this, stream);
                }
            }
        });
    }

    private void sendStreamRemoved(final ErizoStream stream) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStreamRemoved(ErizoClient.this, stream);
                }
            }
        });
    }

    private void sendVideoMuted() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Mute values are read when the task runs, so the listener sees the latest
                    // flags rather than those at posting time.
                    listener.onVideoMuted(ErizoClient.this, isVideoMuted, videoMutedBy);
                }
            }
        });
    }

    // SocketListener

    public void onConnect(Socket socket) {
        // Logs from the field set in connect rather than the parameter; both refer to the socket
        // returned by getSocket.
        Log.v(TAG, "Socket connected to " + this.socket.getHost() + ":" + this.socket.getPort());

        final Socket.SocketCallback callback = new Socket.SocketCallback() {
            @Override
            public void callback(String data) {
                try {
                    // The reply is a JSON array whose element at index 1 holds the login info; a
                    // shorter or malformed reply throws and ends in ERIZO_ERROR.
                    JSONArray jsonData = new JSONArray(data);
                    JSONObject loginInfo = jsonData.getJSONObject(1);
                    Log.d(TAG, loginInfo.toString());

                    roomId = loginInfo.optString("id", null);
                    defaultVideoBw = loginInfo.optInt("defaultVideoBW", 300);
                    maxVideoBw = loginInfo.optInt("maxVideoBW", 300);

                    // These servers from the login reply are placed before the ones passed to
                    // connect in formatIceServers.
                    JSONArray iceServers = loginInfo.optJSONArray("turnServers");
                    if (iceServers == null) {
                        iceServers = new JSONArray();
                    }
                    ErizoClient.this.applicationInfo = loginInfo.optJSONObject("applicationInfo");
                    // Runs before the ICE servers are built; it may already change the local video
                    // track through updateVideoMute.
                    checkInterviewState();

                    ErizoClient.this.formatIceServers(loginInfo, iceServers);
                    ErizoClient.this.formatConstraints();
                    // Only from here does the local stream have the ICE servers and constraints it
                    // was built without.
                    localStream.setIceServers(ErizoClient.this.iceServers, constraints);

                    // Stream notifications are posted before the room-connected one, and the
                    // handler runs them in order, so the listener sees existing streams before
                    // onRoomConnected.
                    ErizoClient.this.addStreamsInRoom(loginInfo);
                    ErizoClient.this.sendRoomConnect();
                }
                catch (JSONException e) {
                    disconnectError = ErizoError.ERIZO_ERROR;
                    disconnect();
                }
            }
        };

        // Sends the decoded token; the whole room setup happens in the callback above when the
        // server replies.
        this.socket.sendEvent("token", token, callback);
    }

    /**
     * A recorded disconnectError wins; without one, any socket error becomes SOCKET_ERROR, and if
     * both are null the listener gets a null error.
     */
    public void onDisconnect(Socket socket, Socket.SocketError error) {
        Log.v(TAG, "Socket disconnected: " + error);
        ErizoError localError = disconnectError;
        if ((localError == null) && (error != null)) {
            localError = ErizoError.SOCKET_ERROR;
        }
        sendRoomDisconnected(localError);
    }

    public void onReceiveMessage(Socket socket, Packet packet) {
        Log.v(TAG, "didReceiveMessage >>> data: " + packet.data);
    }

    public void onReceiveJson(Socket socket, Packet packet) {
        Log.v(TAG, "didReceiveJson >>> data: " + packet.data);
    }

    /**
     * Every handled event expects a JSON object as its first argument; anything else is logged and
     * dropped before dispatch.
     */
    public void onReceiveEvent(Socket socket, Packet packet) {
        Log.v(TAG, "didReceiveEvent >>> data: " + packet.data);

        JSONObject msgArgs;
        try {
            msgArgs = packet.args.getJSONObject(0);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing event JSON", e);
            return;
        }

        switch (packet.name) {
            case "onAddStream":
                onStreamAdded(msgArgs);
                break;
            case "onRemoveStream":
                onStreamRemoved(msgArgs);
                break;
            case "onBroadcast":
                onBroadcast(msgArgs);
                break;
            case "onConnectionShutdown":
                // Code 4 means ROOM_FULL and 6 means CONNECTED_ELSEWHERE; any other value,
                // including a missing code read as 0, becomes ERIZO_ERROR.
                int code = msgArgs.optInt("code");
                if (code == 4) {
                    disconnectError = ErizoError.ROOM_FULL;
                } else if (code == 6) {
                    disconnectError = ErizoError.CONNECTED_ELSEWHERE;
                } else {
                    disconnectError = ErizoError.ERIZO_ERROR;
                }
                disconnect();
                break;
            case "signaling_message":
                onSignalingMessage(msgArgs);
                break;
            default:
                Log.e(TAG, "Received unknown event: " + packet.name);
        }
    }

    /**
     * When the id matches the local stream, the listener is told the local stream was added.
     * Otherwise any remote stream with that id is closed, removed and reported before a fresh one
     * replaces it.
     */
    private void onStreamAdded(JSONObject args) {
        if (args == null) {
            Log.e(TAG, "onStreamAdded: null args");
            return;
        }

        String id = args.optString("id");
        if (id != null && localStream != null && id.equals(localStream.getStreamId())) {
            sendStreamAdded(localStream);
        } else {
            ErizoStream stream = remoteStreams.get(id);
            if (stream != null) {
                stream.closeAndResetPeerConnection();
                remoteStreams.remove(id);
                sendStreamRemoved(stream);
            }

            // New remote streams use the current ICE servers and constraints, which are null until
            // the login reply has been processed.
            stream = new ErizoStream(this, iceServers, constraints, args, false /* outgoing */);
            remoteStreams.put(stream.getStreamId(), stream);
            sendStreamAdded(stream);
        }
    }

    /**
     * Removing the local stream reports it once and nulls the field. Later removals with the same
     * id fall to the remote branch, find nothing and do nothing.
     */
    private void onStreamRemoved(JSONObject args) {
        if (args == null) {
            Log.e(TAG, "onStreamRemoved: null args");
            return;
        }

        String id = args.optString("id");
        // Make sure local stream is still around otherwise this may be called multiple times
        if (id != null && localStream != null && id.equals(localStream.getStreamId())) {
            sendStreamRemoved(localStream);
            // With localStream null, later signal-strength and mute sends return early and
            // signaling for that id finds no stream.
            localStream = null;
        } else {
            ErizoStream stream = remoteStreams.get(id);
            if (stream != null) {
                stream.closeAndResetPeerConnection();
                remoteStreams.remove(id);
                sendStreamRemoved(stream);
            }
        }
    }

    /**
     * Handles room-wide broadcasts, including ones this client's own send methods produce. Unknown
     * names are only logged.
     */
    private void onBroadcast(JSONObject args) {
        String name = args.optString("name");
        switch (name) {
            case "stream-status":
                JSONObject value = args.optJSONObject("value");
                if (value != null) {
                    String streamId = value.optString("streamId");
                    // Only remote streams are looked up, so a broadcast about the local stream id
                    // is ignored.
                    ErizoStream stream = remoteStreams.get(streamId);
                    if (stream != null) {
                        stream.setSignalStrength(value.optInt("signalStrength"));
                    }
                }
                break;
            case "attributes-updated":
                value = args.optJSONObject("value");
                if (value != null) {
                    String streamId = value.optString("streamId");
                    ErizoStream stream = remoteStreams.get(streamId);
                    JSONObject attributes = value.optJSONObject("attributes");
                    if ((stream != null) && (attributes != null)) {
                        // Only audioMuted is applied; the videoMuted attribute in the same message
                        // is not read.
                        stream.updateMuteStatus(attributes.optBoolean("audioMuted"));
                    }
                }
                break;
            case "interview-event":
                String interviewEvent = args.optString("value");
                // Each known value sets the state and posts the matching callback; unknown values
                // leave the state unchanged.
                switch (interviewEvent) {
                    case "interview-starting-soon":
                        state = State.STARTING;
                        sendInterviewStarting();
                        break;
                    case "interview-started":
                        state = State.STARTED;
                        sendInterviewStarted();
                        break;
                    case "interview-stopped":
                        state = State.ENDED;
                        sendInterviewEnded();
                        break;
                }
                break;
            case "video-mute":
                value = args.optJSONObject("value");
                if (value != null) {
                    // Mute changes from others update the local flags and, through
                    // updateVideoMute, the local track and listener.
                    videoMutedBy = value.optString("changedBy");
                    isVideoMuted = value.optBoolean("enable");
                    updateVideoMute();
                }
                break;
            default:
                Log.d(TAG, "Ignoring broadcast: " + name);
                break;
        }
    }

    /**
     * Takes streamId, falling back to peerId when it is missing; an id of "0" is rejected
     * outright.
     */
    private void onSignalingMessage(JSONObject args) {
        String streamId = args.optString("streamId", args.optString("peerId"));
        if (streamId == null || streamId.equals("0")) {
            Log.e(TAG, "Invalid signalling message: " + args);
            return;
        }

        ErizoStream stream;
        // The local stream is checked first, since it is never stored in the remote map.
        if (localStream != null && streamId.equals(localStream.getStreamId())) {
            stream = localStream;
        } else {
            stream = remoteStreams.get(streamId);
        }

        if (stream != null) {
            String message = args.optString("mess");
            switch (message) {
                // ready needs no action here; only publish and subscribe failures are passed on to
                // the stream.
                case "ready":
                    break;
                case "failed_publish":
                    stream.publishFailed();
                    break;
                case "failed_subscribe":
                    stream.subscribeFailed();
                    break;
                default:
                    Log.e(TAG, "Unknown signalling event: " + args);
            }
        }
    }

    public void onSendMessage(Socket socket, Packet packet) {
        Log.v(TAG, "didSendMessage >>> data: " + packet.data);
    }

    /**
     * Records SOCKET_ERROR before tearing down, so a following onDisconnect reports it as the
     * reason.
     */
    public void onError(Socket socket, Socket.SocketError error) {
        Log.e(TAG, "Socket error: " + error);
        disconnectError = ErizoError.SOCKET_ERROR;
        disconnect();
    }
}
