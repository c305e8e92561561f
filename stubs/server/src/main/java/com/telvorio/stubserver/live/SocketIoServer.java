/*
 * Stand-in: part of stubs/server's room server, the stand-in of the live interview's media server
 * (not the real service). The socket.io 0.9 (protocol revision 1) server side, over XHR polling
 * only, as the app's webrtc/socketio client speaks it:
 *   GET  /socket.io/1/?t=..                    handshake: "sid:heartbeat:close:xhr-polling"
 *   GET  /socket.io/1/xhr-polling/{sid}?t=..   a poll, held until frames are due or the hold ends
 *                                              (then a heartbeat "2::", which the client answers)
 *   POST /socket.io/1/xhr-polling/{sid}?t=..   frames from the client; answered "1"
 *   GET  /socket.io/1/xhr-polling/{sid}?disconnect   the client leaves at once
 * Frames are "type:id[+]:endpoint[:data]"; several go out as "\ufffd{len}\ufffd{frame}...". The
 * first poll gets "1::" (connected); events "5:[id+]::{name,args}" go to the Handler, and "6:::id+[..]"
 * answers an event that asked for an ack. A socket that neither polls nor posts for the close
 * timeout is dropped, and so is one that sends "0::". Polls and posts for a socket the server does
 * not know (e.g. from before a restart) are answered "0::", which makes the client disconnect.
 */
package com.telvorio.stubserver.live;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.telvorio.stubserver.Json;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SocketIoServer implements HttpHandler {

    /** What the room logic is told; called with the server's lock held. */
    public interface Handler {
        void onEvent(Client client, String name, List<Object> args, String ackId);

        void onClose(Client client, String reason);
    }

    /** One socket.io connection (one handshake). */
    public final class Client {
        public final String sid;
        final List<String> queue = new ArrayList<>();
        long lastSeen = System.currentTimeMillis();
        int polls;
        int pollSeq;
        boolean closed;
        /** The room logic's own data for this socket. */
        public Object attachment;

        Client(String sid) {
            this.sid = sid;
        }

        /** Sends an event: "5:::{"name":..,"args":[..]}". */
        public void emit(String name, Object... args) {
            send("5:::" + clean(Json.write(Json.obj("name", name, "args", new ArrayList<>(Arrays.asList(args))))));
        }

        /** Answers the event that asked for ack id with these arguments: "6:::id+[..]". */
        public void ack(String id, Object... args) {
            if (id != null) {
                send("6:::" + id + "+" + clean(Json.write(new ArrayList<>(Arrays.asList(args)))));
            }
        }

        void send(String frame) {
            if (!closed) {
                queue.add(frame);
                lock.notifyAll();
            }
        }

        public boolean isOpen() {
            return !closed;
        }
    }

    private static final Pattern FRAME = Pattern.compile("^([^:]+):([0-9]+)?(\\+)?:([^:]+)?:?(.*)?$", Pattern.DOTALL);
    private static final Pattern POLL_PATH = Pattern.compile("/socket\\.io/1/xhr-polling/([^/]+)/?");

    private final Object lock;
    private final Handler handler;
    private final long heartbeatSeconds;
    private final long closeTimeoutSeconds;
    private final long pollHoldMillis;
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * heartbeatSeconds and closeTimeoutSeconds are what the handshake tells the client; polls are
     * held for at most pollHoldMillis, which must stay below the client's heartbeat + 7 s read timeout.
     */
    public SocketIoServer(Object lock, Handler handler, long heartbeatSeconds, long closeTimeoutSeconds, long pollHoldMillis) {
        this.lock = lock;
        this.handler = handler;
        this.heartbeatSeconds = heartbeatSeconds;
        this.closeTimeoutSeconds = closeTimeoutSeconds;
        this.pollHoldMillis = pollHoldMillis;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod().toUpperCase(java.util.Locale.ROOT);
            byte[] body = ex.getRequestBody().readAllBytes();
            Matcher m = POLL_PATH.matcher(path);
            if (path.equals("/socket.io/1") || path.equals("/socket.io/1/")) {
                reply(ex, 200, handshake());
            } else if (m.matches() && "GET".equals(method) && query != null && query.matches("(.*&)?disconnect(=[^&]*)?(&.*)?")) {
                synchronized (lock) {
                    Client c = clients.get(m.group(1));
                    if (c != null) {
                        close(c, "disconnect request");
                    }
                }
                reply(ex, 200, "");
            } else if (m.matches() && "GET".equals(method)) {
                reply(ex, 200, poll(m.group(1)));
            } else if (m.matches() && "POST".equals(method)) {
                reply(ex, 200, post(m.group(1), new String(body, StandardCharsets.UTF_8)));
            } else {
                reply(ex, 404, "Not a socket.io 0.9 xhr-polling request.");
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private String handshake() {
        byte[] b = new byte[10];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) {
            sid.append(String.format("%02x", x));
        }
        synchronized (lock) {
            reap();
            Client c = new Client(sid.toString());
            clients.put(c.sid, c);
            // The first poll tells the client it is connected (no endpoint).
            c.queue.add("1::");
        }
        return sid + ":" + heartbeatSeconds + ":" + closeTimeoutSeconds + ":xhr-polling";
    }

    /** A held poll: the frames due, or a heartbeat once the hold is over. */
    private String poll(String sid) {
        synchronized (lock) {
            reap();
            Client c = clients.get(sid);
            if (c == null || c.closed) {
                return "0::";
            }
            int seq = ++c.pollSeq;
            c.polls++;
            try {
                long end = System.currentTimeMillis() + pollHoldMillis;
                long now;
                while (c.queue.isEmpty() && !c.closed && seq == c.pollSeq && (now = System.currentTimeMillis()) < end) {
                    lock.wait(end - now);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "8::";
            } finally {
                c.polls--;
                c.lastSeen = System.currentTimeMillis();
            }
            if (seq != c.pollSeq) {
                return "8::"; // a newer poll of the same socket takes the frames
            }
            if (c.queue.isEmpty()) {
                return c.closed ? "0::" : "2::";
            }
            String out = payload(c.queue);
            c.queue.clear();
            if (c.closed) {
                clients.remove(c.sid);
            }
            return out;
        }
    }

    private String post(String sid, String body) {
        synchronized (lock) {
            Client c = clients.get(sid);
            if (c == null || c.closed) {
                return "0::";
            }
            c.lastSeen = System.currentTimeMillis();
            for (String frame : frames(body)) {
                Matcher m = FRAME.matcher(frame);
                if (!m.matches() || c.closed) {
                    continue;
                }
                switch (m.group(1)) {
                    case "0":
                        close(c, "client disconnected");
                        break;
                    case "5":
                        event(c, m.group(2), m.group(3) != null, m.group(5));
                        break;
                    default:
                        // 1 (connect to an endpoint), 2 (heartbeat answer), 3, 4, 6, 8: nothing to do
                        break;
                }
            }
            return "1";
        }
    }

    private void event(Client c, String id, boolean wantsData, String data) {
        Map<String, Object> json;
        try {
            json = Json.parseObject(data == null ? "" : data);
        } catch (RuntimeException e) {
            return;
        }
        Object name = json.get("name");
        List<Object> args = Json.asList(json.get("args"));
        if (!(name instanceof String)) {
            return;
        }
        handler.onEvent(c, (String) name, args == null ? new ArrayList<>() : args, id);
        if (id != null && !wantsData) {
            c.send("6:::" + id); // an ack without data
        }
    }

    /** Ends a socket from the server side: the room forgets it; a held poll is answered. */
    public void close(Client c, String reason) {
        if (c.closed) {
            return;
        }
        c.closed = true;
        handler.onClose(c, reason);
        if (c.queue.isEmpty()) {
            clients.remove(c.sid);
        }
        lock.notifyAll();
    }

    /** Drops sockets that have not polled or posted within the close timeout. Call with the lock held. */
    public void reap() {
        long now = System.currentTimeMillis();
        Iterator<Client> it = new ArrayList<>(clients.values()).iterator();
        while (it.hasNext()) {
            Client c = it.next();
            if (c.polls == 0 && now - c.lastSeen > closeTimeoutSeconds * 1000) {
                close(c, "timeout");
                clients.remove(c.sid);
            }
        }
    }

    public int clientCount() {
        synchronized (lock) {
            return clients.size();
        }
    }

    // ---------------------------------------------------------------- framing

    /** One frame as is, several as "\ufffd{length}\ufffd{frame}..." (length in UTF-16 units). */
    static String payload(List<String> frames) {
        if (frames.size() == 1) {
            return frames.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (String f : frames) {
            sb.append('\ufffd').append(f.length()).append('\ufffd').append(f);
        }
        return sb.toString();
    }

    /** The frames of a body: a single frame, or a "\ufffd{length}\ufffd{frame}..." payload. */
    static List<String> frames(String body) {
        List<String> out = new ArrayList<>();
        if (!body.startsWith("\ufffd")) {
            if (!body.isEmpty()) {
                out.add(body);
            }
            return out;
        }
        int i = 0;
        while (i < body.length() && body.charAt(i) == '\ufffd') {
            int mark = body.indexOf('\ufffd', i + 1);
            if (mark < 0) {
                break;
            }
            int length;
            try {
                length = Integer.parseInt(body.substring(i + 1, mark));
            } catch (NumberFormatException e) {
                break;
            }
            int end = Math.min(body.length(), mark + 1 + length);
            out.add(body.substring(mark + 1, end));
            i = end;
        }
        return out;
    }

    /**
     * Keeps frames readable by the client: its frame pattern's "." stops at line separators, and
     * its payload split stops at U+FFFD, so those characters (only ever inside JSON strings) are
     * written as escapes.
     */
    static String clean(String json) {
        return json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
                .replace("\u0085", "\\u0085").replace("\ufffd", "\\ufffd");
    }
}
