/*
 * Exercises Socket with a stub Transport that records each write and the timeout it was opened
 * with; no handshake request is made and no timeout handler is used. connected() plays the
 * handshake in order: connect, handleResponse with four colon-separated fields, then the "1::"
 * connect frame. The tests then push frames through onData, or call sendEvent, and compare
 * listener calls in heard with raw writes in sent. The last test checks XHRTransport on its own:
 * it splits a polling payload into frames and passes a plain frame through unchanged.
 */
package com.telvorio.api.webrtc.socketio;

import static org.junit.Assert.assertEquals;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The socket.io 0.9 client's rules: the handshake answer it takes, the frames it reads and writes,
 * and the acks it matches to callbacks (the transport is replaced by one that keeps what is sent).
 */
@RunWith(RobolectricTestRunner.class)
public class SocketFramesTest {
    private final List<String> sent = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * Set by open; the handshake in connected() ("25:60" in the number fields) makes it 32.
     */
    private long transportTimeout;
    private Socket socket;

    private final Transport transport = new Transport() {
        @Override
        public void open(String host, int port, String sessionId, long timeout, boolean secure) {
            transportTimeout = timeout;
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isReady() {
            // Always ready, so writes go straight to sent.
            return true;
        }

        @Override
        public void send(String data) {
            sent.add(data);
        }

        @Override
        public void setTransportListener(TransportListener listener) {
        }
    };

    @Before
    public void setUp() {
        socket = new Socket(new Socket.SocketListener() {
            @Override
            public void onConnect(Socket s) {
                heard.add("connect");
            }

            @Override
            public void onDisconnect(Socket s, Socket.SocketError error) {
                heard.add("disconnect " + error);
            }

            @Override
            public void onError(Socket s, Socket.SocketError error) {
                heard.add("error " + error);
            }

            @Override
            public void onReceiveMessage(Socket s, Packet packet) {
                heard.add("message " + packet.data);
            }

            @Override
            public void onSendMessage(Socket s, Packet packet) {
            }

            @Override
            public void onReceiveEvent(Socket s, Packet packet) {
                heard.add("event " + packet.name + " " + packet.args);
            }

            @Override
            public void onReceiveJson(Socket s, Packet packet) {
                heard.add("json " + packet.data);
            }
        }) {
            @Override
            protected Handler getTimeoutHandler() {
                return null;
            }

            @Override
            protected void makeHandshakeRequest(String url, long timeOutInSeconds) {
            }

            @Override
            protected Transport getTransport() {
                return transport;
            }
        };
    }

    private void connected() {
        socket.connect("127.0.0.1", 8080, false, null);
        // Session id, two numeric fields and a transport list that includes xhr-polling: the one
        // shape the tests show being accepted.
        socket.handleResponse("8a7f3c2e9b:25:60:xhr-polling");
        socket.onData("1::");
    }

    @Test
    public void handshakeNeedsFourFieldsANumericHeartbeatAndXhrPolling() {
        // The three answers fail in turn on a missing field, a non-numeric heartbeat and no
        // xhr-polling; each ends in a disconnect with its error.
        socket.connect("127.0.0.1", 8080, false, null);
        socket.handleResponse("8a7f3c2e9b:25:xhr-polling");
        socket.connect("127.0.0.1", 8080, false, null);
        socket.handleResponse("8a7f3c2e9b:soon:60:xhr-polling");
        socket.connect("127.0.0.1", 8080, false, null);
        socket.handleResponse("8a7f3c2e9b:25:60:websocket,flashsocket");
        assertEquals(List.of("disconnect BAD_RESPONSE_ERROR", "disconnect BAD_RESPONSE_ERROR",
                "disconnect TRANSPORT_NOT_SUPPORTED"), heard);

        heard.clear();
        connected();
        assertEquals(32, transportTimeout);
        assertEquals(List.of("connect"), heard);
    }

    @Test
    public void eventsAreWrittenWithAnAckIdOnlyWhenACallbackWaits() throws Exception {
        connected();
        // A callback gives the event an ack id written as "1+"; a null callback gives "5:::" with
        // no id.
        socket.sendEvent("token", new JSONObject().put("tokenId", "t1"), data -> { });
        socket.sendEvent("signaling_message", new JSONArray().put(new JSONObject().put("streamId", "7")).put(JSONObject.NULL), null);
        // Gets id 2, not 3, because the event before it had no callback and used no id.
        socket.sendEvent("unpublish", "7", data -> { });
        assertEquals(List.of("5:1+::{\"name\":\"token\",\"args\":[{\"tokenId\":\"t1\"}]}",
                "5:::{\"name\":\"signaling_message\",\"args\":[{\"streamId\":\"7\"},null]}",
                "5:2+::{\"name\":\"unpublish\",\"args\":[\"7\"]}"), sent);
    }

    @Test
    public void acksReachTheirCallbackOnceAndBadAckDataIsAnError() {
        connected();
        List<String> answers = new ArrayList<>();
        socket.sendEvent("token", "a", answers::add);
        socket.sendEvent("publish_v2", "b", answers::add);
        // Acks are matched by id, not by order, so id 2's answer can come first.
        socket.onData("6:::2+[\"success\",{\"streamId\":41}]");
        socket.onData("6:::1+[\"error\",\"used token\"]");
        // Id 2 was already answered, so this repeat reaches no callback; answers stays at two
        // entries.
        socket.onData("6:::2+[\"again\"]");
        assertEquals(List.of("[\"success\",{\"streamId\":41}]", "[\"error\",\"used token\"]"), answers);

        // An ack id that is not a number is reported to the listener as DATA_CONVERSION_ERROR.
        socket.onData("6:::x+[]");
        assertEquals("error DATA_CONVERSION_ERROR", heard.get(heard.size() - 1));
    }

    @Test
    public void serverFramesBecomeEventsHeartbeatsAndDisconnects() {
        connected();
        // The colon inside the JSON attributes does not split the frame; the args arrive intact.
        socket.onData("5:::{\"name\":\"onAddStream\",\"args\":[{\"id\":41,\"attributes\":{\"a\":\"b:c\"}}]}");
        // Cut-off JSON becomes JSON_PARSER_ERROR instead of an event.
        socket.onData("5:::{\"name\":\"onAddStream\"");
        socket.onData("3:::hello");
        // "8::" produces no listener call.
        socket.onData("8::");
        // A heartbeat is answered with "2::", the only thing written in this test.
        socket.onData("2::");
        socket.onData("0::");
        // After the server disconnect this event is not written, so sent still holds only the
        // heartbeat.
        socket.sendEvent("late", "x", null);
        assertEquals(List.of("connect", "event onAddStream [{\"id\":41,\"attributes\":{\"a\":\"b:c\"}}]",
                "error JSON_PARSER_ERROR", "message hello", "disconnect SERVER_DISCONNECT"), heard);
        assertEquals(List.of("2::"), sent);
    }

    @Test
    public void aPayloadOfSeveralFramesIsReadInOrder() {
        XHRTransport xhr = new XHRTransport();
        List<String> frames = new ArrayList<>();
        xhr.setTransportListener(new Transport.TransportListener() {
            @Override
            public void onData(String data) {
                frames.add(data);
            }

            @Override
            public void onDisconnect(Socket.SocketError error) {
            }

            @Override
            public void onError(Socket.SocketError error) {
            }
        });
        xhr.parseResponse("\ufffd25\ufffd6:::1+[\"success\",{\"a\":1}]\ufffd3\ufffd2::");
        // A response without the length markers is passed on whole as one frame.
        xhr.parseResponse("1::");
        assertEquals(List.of("6:::1+[\"success\",{\"a\":1}]", "2::", "1::"), frames);
    }
}
