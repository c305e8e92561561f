/*
 * Stand-in: part of stubs/server, the stand-in of the app's REST host (not the real service). The
 * live interview's REST calls, and the room server behind them (live/LiveRooms over
 * live/SocketIoServer, at /socket.io/ on the same port):
 *
 *   GET  /api/v1/media/auth/?room=ROOM        session. ROOM is one of the interview's session codes
 *        or "{code}-test" (the connection test); no session for a session code of the evaluator
 *        data (EvaluatorApi), whose interviewer ("me") joins its room. {"authToken": base64
 *        {tokenId, host, secure, signature}, "turnServers": [{url, username, password}]}; host
 *        names this server, so the app's socket.io client comes here. 412 InterviewTaken when the
 *        data says so (_stub.liveTaken) or the room's interview was stopped (the test room: every
 *        session's).
 *   GET  /api/v1/sharejs/auth/?document=chat:CODE|logistics:CODE&authorizations=..   session.
 *        {"server": this server, "token"}.
 *   POST /api/internal/mean-opinion-score/    session. {"interviewCode", "isParticipant", "shown": true}
 *        or {.., "score": 1..5, "comments"}; kept among the interview's events. A second score
 *        is refused with 400 MosScoreAlreadySet, a score outside 1..5 with 400 InvalidScore.
 *
 * Playing the interviewer from the command line (no session; ROOM may also be an interview code,
 * meaning its first session, or a session code of the evaluator data):
 *   GET  /stub/live[/ROOM]                     the rooms: members, streams, state, what happened
 *   POST /stub/live/ROOM/join[?name=..]        the interviewer joins with a camera stream
 *   POST /stub/live/ROOM/broadcast?msg=interview-starting-soon|interview-started|interview-stopped
 *                                  |video-mute|audio-mute[&enable=true|false]
 *   POST /stub/live/ROOM/leave                 the interviewer leaves
 *   POST /stub/live/ROOM/shutdown?code=4|6     every socket in the room is put out with that code
 */
package com.telvorio.stubserver;

import com.sun.net.httpserver.HttpServer;
import com.telvorio.stubserver.live.LiveRooms;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LiveRest {

    /** Checks that the request holds a session of that interview, as StubServer.requireSession does. */
    interface Auth {
        Store.Interview require(String code) throws StubServer.Refusal;
    }

    private static final Pattern STUB_LIVE = Pattern.compile("/stub/live(?:/([^/]+))?(?:/(join|leave|broadcast|shutdown))?");

    private final Store store;
    private final EvaluatorApi evaluator;
    private final LiveRooms rooms = new LiveRooms();

    LiveRest(Store store, EvaluatorApi evaluator, HttpServer http) {
        this.store = store;
        this.evaluator = evaluator;
        http.createContext("/socket.io/", rooms.socketIo());
    }

    /** The reply for a live call, or null when the path is none of them. */
    StubServer.Reply route(String method, String path, Map<String, String> query, byte[] body, String base, Auth auth)
            throws StubServer.Refusal {
        Matcher m;
        switch (path) {
            case "/api/v1/media/auth":
                allow(method, "GET");
                return mediaAuth(query.get("room"), base, auth);
            case "/api/v1/sharejs/auth":
                allow(method, "GET");
                return shareJsAuth(query.get("document"), base, auth);
            case "/api/internal/mean-opinion-score":
                allow(method, "POST");
                return meanOpinionScore(body, auth);
            default:
                if ((m = STUB_LIVE.matcher(path)).matches()) {
                    return stubLive(method, m.group(1), m.group(2), query);
                }
                return null;
        }
    }

    private static void allow(String method, String allowed) throws StubServer.Refusal {
        if (!allowed.equals(method)) {
            throw refuse(405, "MethodNotAllowed", "Method " + method + " not allowed.");
        }
    }

    private static StubServer.Refusal refuse(int status, String reason, String message) {
        return new StubServer.Refusal(StubServer.Reply.error(status, reason, message));
    }

    // ---------------------------------------------------------------- rooms of an interview

    private static boolean isLive(Store.Interview iv) {
        return iv.doc.containsKey("liveAllowMobile");
    }

    private static List<String> sessionRooms(Store.Interview iv) {
        List<String> out = new ArrayList<>();
        List<Object> sessions = Json.asList(iv.doc.get("sessions"));
        if (sessions != null) {
            for (Object o : sessions) {
                Map<String, Object> s = Json.asObject(o);
                if (s != null && s.get("code") != null) {
                    out.add(Json.idOf(s.get("code")));
                }
            }
        }
        return out;
    }

    /** The live interview a room belongs to: a session code of it, or its code + "-test". */
    private Store.Interview interviewOfRoom(String room) {
        for (Store.Interview iv : store.interviews.values()) {
            if (isLive(iv) && (room.equalsIgnoreCase(iv.code + "-test") || sessionRooms(iv).contains(room))) {
                return iv;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- media token

    private StubServer.Reply mediaAuth(String room, String base, Auth auth) throws StubServer.Refusal {
        if (room == null || room.isEmpty()) {
            throw refuse(400, "MissingRoom", "room is required.");
        }
        Store.Interview iv = interviewOfRoom(room);
        String mine = iv == null ? evaluator.interviewOfRoom(room) : null;
        if (mine != null) {
            return token(room, mine, evaluator.myName(), false, base);
        }
        if (iv == null) {
            throw refuse(404, "RoomNotFound", "No live interview has the room " + room + ".");
        }
        auth.require(iv.code);
        boolean test = room.equalsIgnoreCase(iv.code + "-test");
        boolean taken = Json.truthy(iv.stub.get("liveTaken"));
        if (test) {
            boolean allStopped = !sessionRooms(iv).isEmpty();
            for (String r : sessionRooms(iv)) {
                allStopped &= rooms.isStopped(r);
            }
            taken |= allStopped;
        } else {
            taken |= rooms.isStopped(room);
        }
        if (taken) {
            throw refuse(412, "InterviewTaken", "This interview has already been taken.");
        }
        String candidate = iv.doc.get("candidate") == null ? "Candidate" : iv.doc.get("candidate").toString();
        return token(test ? iv.code + "-test" : room, iv.code, candidate, true, base);
    }

    private StubServer.Reply token(String room, String code, String user, boolean candidate, String base) {
        String host = base.substring(base.indexOf("://") + 3);
        String token = rooms.issueToken(room, code, user, candidate, host);
        String turnHost = host.substring(0, host.lastIndexOf(':'));
        return StubServer.Reply.json(200, Json.obj("authToken", token, "turnServers", List.of(
                Json.obj("url", "turn:" + turnHost + ":3478?transport=udp", "username", code.toLowerCase(Locale.ROOT),
                        "password", StubServer.randomHex(12)))));
    }

    // ---------------------------------------------------------------- ShareJS token

    private StubServer.Reply shareJsAuth(String document, String base, Auth auth) throws StubServer.Refusal {
        int colon = document == null ? -1 : document.indexOf(':');
        String kind = colon < 0 ? null : document.substring(0, colon);
        if (!"chat".equals(kind) && !"logistics".equals(kind)) {
            throw refuse(400, "InvalidDocument", "document must be chat:CODE or logistics:CODE.");
        }
        Store.Interview iv = store.interview(document.substring(colon + 1));
        if (iv == null || !isLive(iv)) {
            throw refuse(404, "InterviewNotFound", "No live interview with that code.");
        }
        auth.require(iv.code);
        return StubServer.Reply.json(200, Json.obj("server", base, "token", StubServer.randomHex(16)));
    }

    // ---------------------------------------------------------------- video quality survey

    private StubServer.Reply meanOpinionScore(byte[] bytes, Auth auth) throws StubServer.Refusal {
        Map<String, Object> body;
        try {
            body = Json.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw refuse(400, "InvalidJson", "The request body is not a JSON object.");
        }
        Object code = body.get("interviewCode");
        Store.Interview iv = code instanceof String ? store.interview((String) code) : null;
        if (iv == null) {
            throw refuse(404, "InterviewNotFound", "No interview with that code.");
        }
        auth.require(iv.code);
        boolean shown = Json.truthy(body.get("shown"));
        if (!shown) {
            Object score = body.get("score");
            if (!(score instanceof Long) || (Long) score < 1 || (Long) score > 5) {
                throw refuse(400, "InvalidScore", "score must be 1 to 5.");
            }
            for (Object o : iv.events) {
                Map<String, Object> e = Json.asObject(o);
                if (e != null && "mean opinion score".equals(e.get("event"))
                        && Boolean.valueOf(Json.truthy(body.get("isParticipant"))).equals(e.get("isParticipant"))) {
                    throw refuse(400, "MosScoreAlreadySet", "A score has already been given.");
                }
            }
        }
        Map<String, Object> record = Json.obj("event", shown ? "mean opinion score survey shown" : "mean opinion score",
                "isParticipant", Json.truthy(body.get("isParticipant")));
        if (!shown) {
            record.put("score", body.get("score"));
            record.put("comments", body.get("comments"));
        }
        record.put("at", Instant.now().toString());
        iv.events.add(record);
        store.save(iv);
        return StubServer.Reply.json(201, record);
    }

    // ---------------------------------------------------------------- the interviewer from outside

    private StubServer.Reply stubLive(String method, String roomOrCode, String action, Map<String, String> query)
            throws StubServer.Refusal {
        if (action == null) {
            allow(method, "GET");
            return StubServer.Reply.json(200, rooms.state(roomOrCode == null ? null : roomName(roomOrCode)));
        }
        allow(method, "POST");
        String room = roomName(roomOrCode);
        Store.Interview iv = room == null ? null : interviewOfRoom(room);
        String ivCode = iv != null ? iv.code : room == null ? null : evaluator.interviewOfRoom(room);
        if (ivCode == null) {
            throw refuse(404, "RoomNotFound", "No live interview has the room " + roomOrCode + ".");
        }
        String name = query.get("name") != null ? query.get("name")
                : iv != null && iv.doc.get("interviewer") != null ? iv.doc.get("interviewer").toString() : "Interviewer";
        switch (action) {
            case "join": {
                Long id = rooms.interviewerJoin(room, ivCode, name);
                if (id == null) {
                    throw refuse(409, "AlreadyInRoom", name + " is already in " + room + ".");
                }
                return StubServer.Reply.json(200, Json.obj("room", room, "joined", name, "streamId", id));
            }
            case "leave":
                if (!rooms.interviewerLeave(room)) {
                    throw refuse(409, "NotInRoom", "No interviewer is in " + room + ".");
                }
                return StubServer.Reply.json(200, Json.obj("room", room, "left", true));
            case "broadcast": {
                String msg = query.get("msg");
                boolean enable = !"false".equals(query.get("enable"));
                if (msg == null || !rooms.interviewerSends(room, ivCode, msg, enable, name)) {
                    throw refuse(400, "UnknownMessage", "msg must be interview-starting-soon, interview-started,"
                            + " interview-stopped, video-mute or audio-mute.");
                }
                return StubServer.Reply.json(200, Json.obj("room", room, "sent", msg, "enable", enable));
            }
            default: {
                int code;
                try {
                    code = Integer.parseInt(query.getOrDefault("code", ""));
                } catch (NumberFormatException e) {
                    throw refuse(400, "InvalidCode", "code must be a number (4: room full, 6: connected elsewhere).");
                }
                return StubServer.Reply.json(200, Json.obj("room", room, "shutdown", (long) code,
                        "sockets", (long) rooms.shutdown(room, code)));
            }
        }
    }

    /** A room name as given, or for an interview code its first session's room. */
    private String roomName(String roomOrCode) {
        Store.Interview iv = store.interview(roomOrCode);
        if (iv != null && isLive(iv) && !sessionRooms(iv).isEmpty()) {
            return sessionRooms(iv).get(0);
        }
        return roomOrCode;
    }

}
