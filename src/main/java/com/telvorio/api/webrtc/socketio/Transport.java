package com.telvorio.api.webrtc.socketio;

/**
 * Defines the link Socket uses after the handshake: open starts it, send carries encoded frames,
 * and the listener receives decoded frames and failures.
 */
interface Transport {
    interface TransportListener {
        void onData(String data);

        void onDisconnect(Socket.SocketError error);

        void onError(Socket.SocketError error);
    }

    void open(String host, int port, String sessionId, long timeout, boolean secure);

    void close();

    boolean isReady();

    void send(String data);

    void setTransportListener(TransportListener listener);
}
