/*
 * Builds an ErizoClient whose socket has no handshake transport and no timeout handler. It feeds
 * socket.io frames straight into Socket.onData and idles the main looper so the client's posted
 * work runs. Sent packets are kept as "type:id:data" in sent, and listener calls as text in heard.
 * The tests assert these things: the token ack sets state and video mute; a refused token, a
 * shutdown code or a server disconnect ends in the matching error; broadcast events move the
 * state; and an onAddStream that carries the published stream id is reported as the local stream.
 */
package com.telvorio.api.webrtc.erizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.telvorio.api.webrtc.socketio.Socket;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The Erizo client's state as the room's frames move it: the token ack, interview events, shutdown
 * codes, socket drops, and the echo of its own published stream. Frames are handed to its socket
 * as the polling transport would; what the socket sends is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ErizoClientStateTest {
    /**
     * Entries read "typeIndex:pId:data"; every disconnect asserted here ends with "0:null:null" as
     * the last packet sent.
     */
    private final List<String> sent = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private Socket socket;
    private ErizoClient client;

    @Before
    public void setUp() {
        // Init runs before each new client, including the extra setUp calls inside the
        // shutdown-code loop.
        ErizoClient.init(RuntimeEnvironment.getApplication(), EglBase.create().getEglBaseContext());
        client = new ErizoClient("Jordan Avery", true, true) {
            @Override
            protected Socket getSocket() {
                // Kept in a field so frame() can hand data to the socket the client actually uses.
                socket = new Socket(this) {
                    @Override
                    protected Handler getTimeoutHandler() {
                        return null;
                    }

                    @Override
                    protected void makeHandshakeRequest(String url, long timeOutInSeconds) {
                        // no transport: frames are handed to onData, and sends are only kept
                    }

                    @Override
                    protected void send(com.telvorio.api.webrtc.socketio.Packet packet) {
                        // Records the packet and then lets the socket send it as usual, so its own
                        // bookkeeping still runs.
                        sent.add(packet.getTypeIndex() + ":" + packet.pId + ":" + packet.data);
                        super.send(packet);
                    }
                };
                return socket;
            }
        };
        // Each callback records the state the client reports at that moment, so the tests can see
        // that the state was set before the listener was called.
        client.setListener(new ErizoClient.ErizoClientListener() {
            @Override
            public void onRoomConnected(ErizoClient c) {
                heard.add("connected " + c.getState());
            }

            @Override
            public void onInterviewStarting(ErizoClient c) {
                heard.add("starting " + c.getState());
            }

            @Override
            public void onInterviewStarted(ErizoClient c) {
                heard.add("started " + c.getState());
            }

            @Override
            public void onInterviewEnded(ErizoClient c) {
                heard.add("ended " + c.getState());
            }

            @Override
            public void onVideoMuted(ErizoClient c, boolean muted, String mutedBy) {
                heard.add("video muted " + muted + " by " + mutedBy);
            }

            @Override
            public void onStreamAdded(ErizoClient c, ErizoStream stream) {
                heard.add("added " + (stream.isLocal() ? "local" : stream.getUserFullName()));
            }

            @Override
            public void onStreamRemoved(ErizoClient c, ErizoStream stream) {
                heard.add("removed " + (stream.isLocal() ? "local" : stream.getUserFullName()));
            }

            @Override
            public void onRoomDisconnected(ErizoClient c, ErizoClient.ErizoError error) {
                heard.add("disconnected " + error);
            }
        });
    }

    /** Connects and answers the token with this room info. */
    private void join(String roomInfo) {
        String token = "{\"tokenId\":\"t1\",\"host\":\"127.0.0.1:8080\",\"secure\":false}";
        // The token JSON is passed to connect as Base64, with an empty second argument.
        client.connect(Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)), new JSONArray());
        // "1::" is the socket.io connect frame; once connected, the client's first packet must be
        // the token event.
        frame("1::");
        // Type 5 is an event, and pId 1 marks it as waiting for the ack that follows.
        assertTrue(sent.get(0), sent.get(0).startsWith("5:1:{\"name\":\"token\",\"args\":[{\"tokenId\":\"t1\""));
        // "6:::1+" acks id 1, handing the room info to the token callback.
        frame("6:::1+" + roomInfo);
    }

    private void frame(String frame) {
        socket.onData(frame);
        // Idling after each frame runs whatever the client posted to the main thread before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String name, String value) {
        // Wraps a name and a raw JSON value as the args of an onBroadcast event.
        frame("5:::{\"name\":\"onBroadcast\",\"args\":[{\"name\":\"" + name + "\",\"value\":" + value + "}]}");
    }

    private static String room(String interviewState) {
        // A successful token answer with no streams or TURN servers; an empty interviewState
        // string leaves the applicationInfo object empty.
        return "[\"success\",{\"id\":\"R1\",\"streams\":[],\"turnServers\":[],\"applicationInfo\":{" + interviewState + "}}]";
    }

    @Test
    public void theTokenAckSetsTheInterviewStateAndVideoMute() {
        join(room("\"interviewState\":{\"running\":true,\"mute\":{\"video\":true,\"changedBy\":\"Dana Reyes\"}}"));
        assertEquals(ErizoClient.State.STARTED, client.getState());
        // The mute callback comes first, and the state is already STARTED when onRoomConnected
        // fires, because running was true in the ack.
        assertEquals(List.of("video muted true by Dana Reyes", "connected STARTED"), heard);
    }

    @Test
    public void aRefusedTokenEndsTheConnectionAsAnErizoError() {
        join("[\"error\",\"Invalid or used token\"]");
        assertEquals("disconnected ERIZO_ERROR", heard.get(0));
        // An error answer to the token ends as ERIZO_ERROR, and the last packet sent is the type 0
        // disconnect.
        assertEquals("0:null:null", sent.get(sent.size() - 1));
    }

    @Test
    public void interviewEventsMoveTheState() {
        join(room(""));
        assertEquals(ErizoClient.State.NOT_STARTED, client.getState());
        broadcast("interview-event", "\"interview-starting-soon\"");
        broadcast("interview-event", "\"interview-paused\"");
        // "interview-paused" after "starting-soon" leaves the state at STARTING and calls no
        // listener method, since heard has no entry for it.
        assertEquals(ErizoClient.State.STARTING, client.getState());
        broadcast("interview-event", "\"interview-started\"");
        broadcast("video-mute", "{\"enable\":true,\"changedBy\":\"Dana Reyes\"}");
        broadcast("interview-event", "\"interview-stopped\"");
        assertEquals(List.of("connected NOT_STARTED", "starting STARTING", "started STARTED",
                "video muted true by Dana Reyes", "ended ENDED"), heard);
    }

    @Test
    public void shutdownCodesAndSocketDropsBecomeTheirErrors() {
        // Paired by index with errors below: shutdown code 4 gives ROOM_FULL, 6 gives
        // CONNECTED_ELSEWHERE and 1 gives ERIZO_ERROR.
        String[] codes = {"4", "6", "1"};
        String[] errors = {"ROOM_FULL", "CONNECTED_ELSEWHERE", "ERIZO_ERROR"};
        for (int i = 0; i < codes.length; i++) {
            // Builds a new client and socket for each code, so an earlier disconnect does not
            // carry over; sent is cleared so that join checks the token as packet 0 again.
            setUp();
            sent.clear();
            join(room(""));
            heard.clear();
            frame("5:::{\"name\":\"onConnectionShutdown\",\"args\":[{\"code\":" + codes[i] + "}]}");
            assertEquals("disconnected " + errors[i], heard.get(0));
            assertEquals("0:null:null", sent.get(sent.size() - 1));
        }
        setUp();
        join(room(""));
        heard.clear();
        // A server disconnect frame arriving without a shutdown event becomes SOCKET_ERROR.
        frame("0::");
        assertEquals(List.of("disconnected SOCKET_ERROR"), heard);
    }

    @Test
    public void theEchoOfItsOwnStreamConfirmsThePublishOthersAreRemoteStreams() throws Exception {
        join(room(""));
        client.getLocalStream().publish();
        long end = System.currentTimeMillis() + 10000;
        // The offer is sent without the test idling the looper, so the loop polls sent for up to
        // 10 s instead.
        while (sent.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(sent.get(1), sent.get(1).startsWith("5:2:{\"name\":\"publish_v2\",\"args\":[{\"offer\":\"v=0"));
        // Acks pId 2 with stream id 41, the id the client takes for its published stream.
        frame("6:::2+[\"success\",{\"streamId\":41,\"sdp\":\"v=0\\r\\n\"}]");
        String dana = "{\"id\":42,\"audio\":true,\"video\":true,\"attributes\":{\"isCandidate\":false,\"userFullName\":\"Dana Reyes\"}}";
        // An added stream whose id is 41, the published one, is reported as local rather than kept
        // as a remote stream.
        frame("5:::{\"name\":\"onAddStream\",\"args\":[{\"id\":41}]}");
        frame("5:::{\"name\":\"onAddStream\",\"args\":[" + dana + "]}");
        // A second add of id 42 is reported as a removal followed by a new add of the same stream.
        frame("5:::{\"name\":\"onAddStream\",\"args\":[" + dana + "]}");
        frame("5:::{\"name\":\"onRemoveStream\",\"args\":[{\"id\":42}]}");
        assertEquals(List.of("connected NOT_STARTED", "added local", "added Dana Reyes", "removed Dana Reyes",
                "added Dana Reyes", "removed Dana Reyes"), heard);
        // After the removal of 42 no remote stream is left, so the duplicate add did not leave a
        // second entry.
        assertEquals(0, client.getRemoteStreams().size());
    }
}
