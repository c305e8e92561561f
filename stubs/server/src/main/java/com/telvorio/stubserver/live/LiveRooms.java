/*
 * Stand-in: part of stubs/server's room server, the stand-in of the live interview's media server
 * (an Erizo/Licode-like room server; not the real service). The room logic the app's ErizoClient
 * expects, over SocketIoServer. It relays and carries no media; it answers SDP offers itself, as a
 * media server would.
 *
 * Client events (socket.io "5:" frames) and what the room does:
 *   token {tokenId}            joins the room the token (from GET /api/v1/media/auth/) was issued
 *                              for; ack ["success", {id, streams, defaultVideoBW, maxVideoBW,
 *                              stunServerUrl, turnServers, applicationInfo: {interviewState:
 *                              {running, mute}}}], or ["error", why] for a bad or used token.
 *                              The same user already in the room gets onConnectionShutdown
 *                              {code: 6} (connected elsewhere); a full room gives the newcomer
 *                              onConnectionShutdown {code: 4}.
 *   publish_v2 {offer, audio, video, attributes}   ack ["success", {streamId, sdp: answer}], then
 *                              onAddStream {id, audio, video, attributes} to everyone in the room,
 *                              the publisher included (that is how it learns the publish took).
 *   subscribe_v2 {streamId, offer}  ack ["success", {streamId, sdp: answer with the stream's
 *                              msid}], or ["error", why] for a stream not in the room.
 *   signaling_message [{streamId, msg: {type: candidates|candidate, ..}}, null]   the candidates
 *                              are taken (and counted); the stream gets signaling_message
 *                              {streamId, mess: "ready"} once.
 *   broadcast {name, value}    onBroadcast {name, value} to everyone in the room, the sender too.
 *   application-message {name, value}   interviewStarted: the room runs, onBroadcast
 *                              interview-event "interview-started"; interviewStopped: the room
 *                              ends, "interview-stopped"; videoMute {enable, username}: onBroadcast
 *                              video-mute {enable, changedBy}; each to everyone, the state kept for
 *                              later joiners.
 *   unpublish / unsubscribe [streamId]   ack ["success"]; an unpublished stream is removed.
 * A socket that leaves ("0::", or silence past the close timeout) takes its streams with it:
 * onRemoveStream {id} to the others.
 *
 * The interviewer can be played from outside (LiveRest's /stub/live/... calls): a member without
 * a socket who joins with a published stream, broadcasts interview events, mutes the candidate's
 * video, leaves, or shuts the room's sockets out with a code.
 */
package com.telvorio.stubserver.live;

import com.telvorio.stubserver.Json;
import com.telvorio.stubserver.StubServer;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LiveRooms implements SocketIoServer.Handler {

    /** Kilobits per second: the rooms' video bandwidth, and the b=AS line of every answer. */
    public static final int VIDEO_BW = 300;
    /** Members a room takes before it refuses more with shutdown code 4. */
    public static final int ROOM_CAPACITY = 6;
    public static final int SHUTDOWN_ROOM_FULL = 4;
    public static final int SHUTDOWN_CONNECTED_ELSEWHERE = 6;

    private final Object lock = new Object();
    private final SocketIoServer socketIo;
    private final Map<String, Grant> grants = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private long nextStreamId = 100000L + new SecureRandom().nextInt(800000);

    /** A media token handed out by GET /api/v1/media/auth/. */
    private static final class Grant {
        String tokenId;
        String room;
        String user;
        boolean candidate;
        boolean used;
    }

    private static final class Room {
        final String name;
        final String interviewCode;
        boolean running;
        boolean stopped;
        Map<String, Object> mute;
        final List<Member> members = new ArrayList<>();
        final List<Object> log = new ArrayList<>();

        Room(String name, String interviewCode) {
            this.name = name;
            this.interviewCode = interviewCode;
        }
    }

    private static final class Member {
        final Room room;
        final String user;
        final boolean candidate;
        /** null for the interviewer played from outside. */
        final SocketIoServer.Client client;
        final Map<String, Stream> published = new LinkedHashMap<>();
        final List<String> subscribed = new ArrayList<>();
        final List<String> ready = new ArrayList<>();

        Member(Room room, String user, boolean candidate, SocketIoServer.Client client) {
            this.room = room;
            this.user = user;
            this.candidate = candidate;
            this.client = client;
        }
    }

    private static final class Stream {
        final long id;
        final Member owner;
        final boolean audio;
        final boolean video;
        final Map<String, Object> attributes;
        int candidates;

        Stream(long id, Member owner, boolean audio, boolean video, Map<String, Object> attributes) {
            this.id = id;
            this.owner = owner;
            this.audio = audio;
            this.video = video;
            this.attributes = attributes;
        }

        Map<String, Object> json() {
            return Json.obj("id", id, "audio", audio, "video", video, "attributes", Json.copy(attributes));
        }
    }

    public LiveRooms() {
        socketIo = new SocketIoServer(lock, this, 25, 60, 20000);
    }

    /** The HTTP handler for /socket.io/. */
    public SocketIoServer socketIo() {
        return socketIo;
    }

    // ---------------------------------------------------------------- tokens (media/auth)

    /**
     * A single-use token for the room, as media/auth hands it out: base64 of {tokenId, host,
     * secure, signature}; host ("name:port") is where the client opens its socket.
     */
    public String issueToken(String room, String interviewCode, String user, boolean candidate, String host) {
        synchronized (lock) {
            room(room, interviewCode);
            Grant g = new Grant();
            g.tokenId = StubServer.randomHex(12);
            g.room = room;
            g.user = user;
            g.candidate = candidate;
            grants.put(g.tokenId, g);
            String json = Json.write(Json.obj("tokenId", g.tokenId, "host", host, "secure", false,
                    "signature", StubServer.randomHex(20)));
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Whether the room's interview was stopped (so the session is over). */
    public boolean isStopped(String room) {
        synchronized (lock) {
            Room r = rooms.get(room);
            return r != null && r.stopped;
        }
    }

    private Room room(String name, String interviewCode) {
        Room r = rooms.get(name);
        if (r == null) {
            r = new Room(name, interviewCode);
            rooms.put(name, r);
        }
        return r;
    }

    // ---------------------------------------------------------------- socket events

    @Override
    public void onEvent(SocketIoServer.Client client, String name, List<Object> args, String ackId) {
        Member me = (Member) client.attachment;
        Map<String, Object> arg = args.isEmpty() ? null : Json.asObject(args.get(0));
        if ("token".equals(name)) {
            token(client, arg, ackId);
            return;
        }
        if (me == null) {
            client.ack(ackId, "error", "Not in a room: send token first");
            return;
        }
        Room room = me.room;
        switch (name) {
            case "publish_v2": {
                if (arg == null) {
                    client.ack(ackId, "error", "publish_v2 needs {offer, audio, video, attributes}");
                    return;
                }
                Map<String, Object> attributes = Json.asObject(arg.get("attributes"));
                Stream s = new Stream(nextStreamId++, me, Json.truthy(arg.get("audio")), Json.truthy(arg.get("video")),
                        attributes != null ? attributes : new LinkedHashMap<>());
                me.published.put(String.valueOf(s.id), s);
                String answer = Sdp.publishAnswer(String.valueOf(arg.get("offer")), VIDEO_BW);
                client.ack(ackId, "success", Json.obj("streamId", s.id, "sdp", answer));
                log(room, me.user + " published stream " + s.id);
                emitAll(room, "onAddStream", s.json());
                break;
            }
            case "subscribe_v2": {
                Stream s = arg == null ? null : stream(room, Json.idOf(arg.get("streamId")));
                if (s == null) {
                    client.ack(ackId, "error", "No such stream in the room");
                    return;
                }
                String label = String.valueOf(s.id);
                me.subscribed.add(label);
                String answer = Sdp.subscribeAnswer(String.valueOf(arg.get("offer")), label, s.audio, s.video, VIDEO_BW);
                client.ack(ackId, "success", Json.obj("streamId", s.id, "sdp", answer));
                log(room, me.user + " subscribed to stream " + s.id);
                break;
            }
            case "signaling_message": {
                String id = arg == null ? null : Json.idOf(arg.get("streamId") != null ? arg.get("streamId") : arg.get("peerId"));
                Stream s = stream(room, id);
                Map<String, Object> msg = arg == null ? null : Json.asObject(arg.get("msg"));
                if (s == null || msg == null) {
                    return;
                }
                List<Object> list = Json.asList(msg.get("candidates"));
                s.candidates += list != null ? list.size() : msg.get("candidate") != null ? 1 : 0;
                if (!me.ready.contains(id)) {
                    me.ready.add(id);
                    client.emit("signaling_message", Json.obj("streamId", s.id, "mess", "ready"));
                }
                break;
            }
            case "broadcast":
                if (arg != null) {
                    log(room, me.user + " broadcast " + Json.write(arg));
                    emitAll(room, "onBroadcast", Json.obj("name", arg.get("name"), "value", arg.get("value")));
                }
                break;
            case "application-message":
                if (arg != null) {
                    Map<String, Object> value = Json.asObject(arg.get("value"));
                    applicationMessage(room, me.user, String.valueOf(arg.get("name")), value != null ? value : new LinkedHashMap<>());
                }
                break;
            case "unpublish": {
                String id = args.isEmpty() ? null : Json.idOf(args.get(0));
                Stream s = id == null ? null : me.published.get(id);
                if (s != null) {
                    removeStream(room, s);
                }
                client.ack(ackId, "success");
                break;
            }
            case "unsubscribe":
                me.subscribed.remove(args.isEmpty() ? null : Json.idOf(args.get(0)));
                client.ack(ackId, "success");
                break;
            default:
                log(room, me.user + " sent an unknown event " + name);
                client.ack(ackId, "error", "Unknown event " + name);
        }
    }

    private void token(SocketIoServer.Client client, Map<String, Object> arg, String ackId) {
        Grant g = arg == null ? null : grants.get(String.valueOf(arg.get("tokenId")));
        if (client.attachment != null || g == null || g.used) {
            client.ack(ackId, "error", client.attachment != null ? "Already in a room" : "Invalid or used token");
            return;
        }
        g.used = true;
        Room room = rooms.get(g.room);
        for (Member other : new ArrayList<>(room.members)) {
            if (other.client != null && other.user != null && other.user.equals(g.user)) {
                // The same person joined from somewhere else: the older socket is put out.
                other.client.emit("onConnectionShutdown", Json.obj("code", SHUTDOWN_CONNECTED_ELSEWHERE));
                removeMember(other, "connected elsewhere");
            }
        }
        if (room.members.size() >= ROOM_CAPACITY) {
            client.emit("onConnectionShutdown", Json.obj("code", SHUTDOWN_ROOM_FULL));
            log(room, g.user + " refused: room full");
            return;
        }
        Member me = new Member(room, g.user, g.candidate, client);
        client.attachment = me;
        room.members.add(me);
        List<Object> streams = new ArrayList<>();
        for (Member m : room.members) {
            for (Stream s : m.published.values()) {
                streams.add(s.json());
            }
        }
        Map<String, Object> state = Json.obj("running", room.running);
        if (room.mute != null) {
            state.put("mute", Json.copy(room.mute));
        }
        client.ack(ackId, "success", Json.obj("id", room.name, "streams", streams,
                "defaultVideoBW", VIDEO_BW, "maxVideoBW", VIDEO_BW,
                "stunServerUrl", "stun:127.0.0.1:3478", "turnServers", new ArrayList<>(),
                "applicationInfo", Json.obj("interviewState", state)));
        log(room, g.user + " joined" + (g.candidate ? " (candidate)" : ""));
    }

    private void applicationMessage(Room room, String from, String name, Map<String, Object> value) {
        log(room, from + " application-message " + name + " " + Json.write(value));
        switch (name) {
            case "interviewStarted":
                room.running = true;
                emitAll(room, "onBroadcast", Json.obj("name", "interview-event", "value", "interview-started"));
                break;
            case "interviewStopped":
                room.running = false;
                room.stopped = true;
                emitAll(room, "onBroadcast", Json.obj("name", "interview-event", "value", "interview-stopped"));
                break;
            case "videoMute":
                room.mute = Json.obj("video", Json.truthy(value.get("enable")), "changedBy", value.get("username"));
                emitAll(room, "onBroadcast", Json.obj("name", "video-mute",
                        "value", Json.obj("enable", Json.truthy(value.get("enable")), "changedBy", value.get("username"))));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClose(SocketIoServer.Client client, String reason) {
        Member me = (Member) client.attachment;
        if (me != null && me.room.members.contains(me)) {
            removeMember(me, reason);
        }
    }

    private void removeMember(Member m, String reason) {
        Room room = m.room;
        room.members.remove(m);
        for (Stream s : new ArrayList<>(m.published.values())) {
            removeStream(room, s);
        }
        log(room, m.user + " left (" + reason + ")");
    }

    private void removeStream(Room room, Stream s) {
        s.owner.published.remove(String.valueOf(s.id));
        for (Member m : room.members) {
            m.subscribed.remove(String.valueOf(s.id));
        }
        emitAll(room, "onRemoveStream", Json.obj("id", s.id));
    }

    private Stream stream(Room room, String id) {
        if (id == null) {
            return null;
        }
        for (Member m : room.members) {
            Stream s = m.published.get(id);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    private void emitAll(Room room, String name, Object arg) {
        for (Member m : room.members) {
            if (m.client != null) {
                m.client.emit(name, arg);
            }
        }
    }

    private void log(Room room, String line) {
        room.log.add(Instant.now() + " " + line);
        if (room.log.size() > 500) {
            room.log.remove(0);
        }
    }

    // ---------------------------------------------------------------- the interviewer, played from outside

    /**
     * The interviewer joins the room and publishes a camera stream (audio and video), which every
     * socket in the room gets as onAddStream. Returns the stream id, or null when that name is
     * already in the room.
     */
    public Long interviewerJoin(String roomName, String interviewCode, String name) {
        synchronized (lock) {
            socketIo.reap();
            Room room = room(roomName, interviewCode);
            for (Member m : room.members) {
                if (m.client == null && m.user.equals(name)) {
                    return null;
                }
            }
            Member me = new Member(room, name, false, null);
            room.members.add(me);
            Stream s = new Stream(nextStreamId++, me, true, true, Json.obj("isCandidate", false,
                    "userFullName", name, "audioMuted", false, "videoMuted", false));
            me.published.put(String.valueOf(s.id), s);
            log(room, name + " joined (interviewer, played from outside) with stream " + s.id);
            emitAll(room, "onAddStream", s.json());
            return s.id;
        }
    }

    /** The interviewer played from outside leaves; its stream goes with it. False if none was in. */
    public boolean interviewerLeave(String roomName) {
        synchronized (lock) {
            Room room = rooms.get(roomName);
            if (room == null) {
                return false;
            }
            for (Member m : new ArrayList<>(room.members)) {
                if (m.client == null) {
                    removeMember(m, "left");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * What the interviewer's app would send: interview-starting-soon (a broadcast),
     * interview-started and interview-stopped (application messages), video-mute (enable), or
     * audio-mute (enable: the interviewer's own microphone, as attributes-updated). Returns false
     * for an unknown message.
     */
    public boolean interviewerSends(String roomName, String interviewCode, String message, boolean enable, String name) {
        synchronized (lock) {
            socketIo.reap();
            Room room = room(roomName, interviewCode);
            switch (message) {
                case "interview-starting-soon":
                    log(room, name + " broadcast interview-starting-soon");
                    emitAll(room, "onBroadcast", Json.obj("name", "interview-event", "value", message));
                    return true;
                case "interview-started":
                    applicationMessage(room, name, "interviewStarted", new LinkedHashMap<>());
                    return true;
                case "interview-stopped":
                    applicationMessage(room, name, "interviewStopped", new LinkedHashMap<>());
                    return true;
                case "video-mute":
                    applicationMessage(room, name, "videoMute", Json.obj("enable", enable, "username", name));
                    return true;
                case "audio-mute":
                    for (Member m : room.members) {
                        if (m.client == null) {
                            for (Stream s : m.published.values()) {
                                s.attributes.put("audioMuted", enable);
                                emitAll(room, "onBroadcast", Json.obj("name", "attributes-updated",
                                        "value", Json.obj("streamId", s.id, "attributes", Json.copy(s.attributes))));
                            }
                        }
                    }
                    log(room, name + " audio " + (enable ? "muted" : "unmuted"));
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Every socket in the room gets onConnectionShutdown {code} and is put out. Returns how many. */
    public int shutdown(String roomName, int code) {
        synchronized (lock) {
            Room room = rooms.get(roomName);
            int n = 0;
            if (room != null) {
                for (Member m : new ArrayList<>(room.members)) {
                    if (m.client != null) {
                        m.client.emit("onConnectionShutdown", Json.obj("code", code));
                        removeMember(m, "shutdown " + code);
                        n++;
                    }
                }
            }
            return n;
        }
    }

    /** The rooms as GET /stub/live shows them: members, streams, interview state, and what happened. */
    public Map<String, Object> state(String roomName) {
        synchronized (lock) {
            socketIo.reap();
            Map<String, Object> out = new LinkedHashMap<>();
            for (Room room : rooms.values()) {
                if (roomName != null && !roomName.equals(room.name)) {
                    continue;
                }
                List<Object> members = new ArrayList<>();
                for (Member m : room.members) {
                    List<Object> streams = new ArrayList<>();
                    for (Stream s : m.published.values()) {
                        Map<String, Object> sj = s.json();
                        sj.put("candidates", (long) s.candidates);
                        streams.add(sj);
                    }
                    members.add(Json.obj("user", m.user, "candidate", m.candidate,
                            "socket", m.client == null ? "(played from outside)" : m.client.sid,
                            "published", streams, "subscribed", new ArrayList<>(m.subscribed)));
                }
                out.put(room.name, Json.obj("interviewCode", room.interviewCode, "running", room.running,
                        "stopped", room.stopped, "mute", room.mute == null ? null : Json.copy(room.mute),
                        "members", members, "log", new ArrayList<>(room.log)));
            }
            return out;
        }
    }
}
