/*
 * Implements the long-polling link. open starts a background thread that repeatedly GETs the
 * session's polling URL, and each non-empty reply is split into frames that reach the listener's
 * onData one at a time. Outgoing frames are POSTed asynchronously with up to three retries, and
 * their replies may also carry frames. close only sets a volatile flag, so the loop stops after
 * its current request returns. parseResponse drops data while the listener is null.
 */
package com.telvorio.api.webrtc.socketio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class XHRTransport implements Transport {

    private static final String TAG = "XHRTransport";

    private String pollingUrl;
    /**
     * Set by close on another thread and read by the polling loop, hence volatile.
     */
    private volatile boolean closed;
    private Transport.TransportListener listener;
    private Thread pollingThread;
    private OkHttpClient client;
    private Object requestTag = new Object();
    private long timeout;

    XHRTransport() {
    }

    @Override
    public void open(String host, int port, String sessionId, long timeout, boolean secure) {
        this.timeout = timeout;
        // The read timeout equals the heartbeat seconds Socket passes in, so a poll that gets no
        // data times out after that long, and the loop polls again.
        client = new OkHttpClient.Builder().readTimeout(timeout, TimeUnit.SECONDS).build();

        // ------- OPENING ------
        if (host != null && sessionId != null) {
            pollingUrl = getPollingUrl(host, port, sessionId, secure);
            pollingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "Socket.io XHR polling thread");
            pollingThread.start();
        } else if (listener != null) {
            // no proper connection data to use
            listener.onDisconnect(Socket.SocketError.CONNECTION_ERROR);
        }
    }

    private String getPollingUrl(String host, int port, String sessionId, boolean secure) {
        StringBuilder polling_uri_builder = new StringBuilder();
        if (secure) {
            polling_uri_builder.append("https://");
        } else {
            polling_uri_builder.append("http://");
        }
        polling_uri_builder.append(host);
        if (port != 0) {
            polling_uri_builder.append(":" + port);
        }
        polling_uri_builder.append("/socket.io/1/xhr-polling/").append(sessionId);
        return polling_uri_builder.toString();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isReady() {
        // Always true, so Socket's own connection flags decide whether frames are sent.
        return true;
    }

    @Override
    public void send(String data) {
        send(data, 0);
    }

    // retry it few times
    private void send(final String data, final int retryCount) {
        // Each attempt adds a fresh ?t= timestamp. A failure, including a non-2xx status, retries
        // until retryCount reaches 3, which makes four attempts in all, and then reports
        // SEND_DATA_ERROR.
        Request request = new Request.Builder()
                .url(pollingUrl + "?t=" + System.currentTimeMillis())
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(RequestBody.create(MediaType.parse("text/plain"), data))
                .tag(requestTag)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (retryCount < 3) {
                    send(data, retryCount + 1);
                } else {
                    if (listener != null) {
                        listener.onError(Socket.SocketError.SEND_DATA_ERROR);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.body().close();
                    onFailure(call, new IOException("Unexpected status " + response.code()));
                    return;
                }
                String body = response.body().string();
                // A body of "1" is the plain acknowledgement of a POST; any other body is parsed
                // as frames.
                if (!body.equals("1")) {
                    parseResponse(body);
                }
            }
        });
    }

    @Override
    public void setTransportListener(TransportListener listener) {
        this.listener = listener;
    }

    // -------- PRIVATE ----------

    /**
     * actual thread giving polling support to socket io
     */
    private void poll() {
        Response response;

        // Runs blocking GETs back to back; a failed or non-2xx poll reports POLLING_ERROR, and the
        // loop goes on.
        while (!closed) {
            try {
                Request request = new Request.Builder()
                        .url(pollingUrl + "?t=" + System.currentTimeMillis())
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .tag(requestTag)
                        .build();

                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // Empty bodies carry no frames and are skipped.
                    String body = response.body().string();
                    if (!body.isEmpty()) {
                        parseResponse(body);
                    }
                } else {
                    response.body().close();
                    if (listener != null) {
                        listener.onError(Socket.SocketError.POLLING_ERROR);
                    }
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(Socket.SocketError.POLLING_ERROR);
                }
            }
        }
    }

    protected void parseResponse(String response) {
        if (listener == null) {
            return;
        }
        // Runs on the polling thread or on an OkHttp callback thread, so onData can arrive from
        // either.
        List<String> payloads = parsePackets(response);
        for (String payload : payloads) {
            listener.onData(payload);
        }
    }

    /**
     * parse the packet to see if there is more one socket io payload
     */
    private List<String> parsePackets(String response) {
        // Batched replies repeat the pattern U+FFFD, length, U+FFFD, frame. Writing F for U+FFFD,
        // "F3F2::F7F3:::hey" loses its first F and splits into ["3","2::","7","3:::hey"]; the odd
        // indexes give "2::" and "3:::hey", and the lengths are not checked.
        if (response.startsWith("\ufffd")) {
            //more than one packet
            //parse intelligently

            //"\ufffd" + packet.data.length + "\ufffd" + data

            String[] data = response.substring(1).split("\\ufffd");
            //payload count is half the size of the split data array
            List<String> payloads = new ArrayList<String>(data.length / 2);

            for (int i = 1; i < data.length; i++) {
                if (i % 2 != 0) {
                    payloads.add(data[i]);
                }
            }
            return payloads;
        } else {
            //only one packet
            List<String> payloads = new ArrayList<String>(1);
            payloads.add(response);
            return payloads;
        }

    }

}
