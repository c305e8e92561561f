/*
 * Stand-in: part of stubs/server, the stand-in of the app's REST host (not the real service). It
 * answers the interviewer-side calls of the api library (TelvoRio.Live: positions, own account,
 * interviews by tag and own evaluation, sessions, schedule, answers, comments, and the rating and
 * decision PUTs) from data/evaluator/evaluator.json, and keeps the ratings and decisions sent so
 * that they show in the answers and interviews fetched next. No login: every caller is the one
 * interviewer of the data ("me"). GET /stub/evaluator shows what the server holds.
 */
package com.telvorio.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EvaluatorApi {

    private static final String P = "/api/v1/positions/([^/]+)";
    private static final String PI = P + "/interviews/([^/]+)";
    private static final Pattern POSITION = Pattern.compile(P);
    private static final Pattern ACCOUNT = Pattern.compile("/api/v1/accounts/self");
    private static final Pattern BETA_INTERVIEWS = Pattern.compile("/api/beta/interviews");
    private static final Pattern MY_SESSIONS = Pattern.compile("/api/v1/users/([^/]+)/interview-sessions");
    private static final Pattern SCHEDULE = Pattern.compile(PI + "/sessions");
    private static final Pattern ANSWERS = Pattern.compile(PI + "/sessions/([^/]+)/answers");
    private static final Pattern COMMENTS = Pattern.compile(PI + "/comments");
    private static final Pattern ANSWER_COMMENTS = Pattern.compile(PI + "/answers/([^/]+)/comments");
    private static final Pattern RATING = Pattern.compile(PI + "/ratings");
    private static final Pattern ANSWER_RATING = Pattern.compile(PI + "/answers/([^/]+)/ratings");
    private static final Pattern DECISION = Pattern.compile(PI + "/decision");
    private static final Pattern STUB = Pattern.compile("/stub/evaluator");
    /** A qf filter term: [key:op:value], e.g. [id:eq:iv-201] or [interview.code:iexact:CODE]. */
    private static final Pattern FILTER = Pattern.compile("\\[([^:\\]]+):([a-z]+):([^\\]]*)\\]");

    private final File stateFile;
    /** The data, with the ratings and decisions sent so far; null when the data folder has none. */
    private final Map<String, Object> data;

    EvaluatorApi(File dataDir, File stateDir) throws IOException {
        stateFile = new File(stateDir, "evaluator.json");
        File dataFile = new File(dataDir, "evaluator/evaluator.json");
        File from = stateFile.isFile() ? stateFile : dataFile;
        data = from.isFile() ? Json.parseObject(new String(Files.readAllBytes(from.toPath()), StandardCharsets.UTF_8)) : null;
    }

    /** The reply to an evaluator call, or null when the path is none of them. */
    StubServer.Reply route(String method, String path, Map<String, String> query, byte[] body) throws StubServer.Refusal {
        Matcher m;
        if (data == null) {
            return null;
        }
        if ((m = POSITION.matcher(path)).matches()) {
            allow(method, "GET");
            return ok(out(position(m.group(1))));
        }
        if (ACCOUNT.matcher(path).matches()) {
            allow(method, "GET");
            return ok(out(Json.asObject(data.get("account"))));
        }
        if (BETA_INTERVIEWS.matcher(path).matches()) {
            allow(method, "GET");
            return betaInterviews(query);
        }
        if ((m = MY_SESSIONS.matcher(path)).matches()) {
            allow(method, "GET");
            return mySessions(m.group(1), query);
        }
        if ((m = SCHEDULE.matcher(path)).matches()) {
            allow(method, "GET");
            Map<String, Object> iv = interview(m.group(1), m.group(2));
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> s : records("sessions", "_interview", iv.get("id"))) {
                list.add(out(s));
            }
            return ok(list);
        }
        if ((m = ANSWERS.matcher(path)).matches()) {
            allow(method, "GET");
            Map<String, Object> s = session(interview(m.group(1), m.group(2)), m.group(3));
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> a : records("answers", "_session", s.get("id"))) {
                list.add(out(a));
            }
            return ok(list);
        }
        if ((m = COMMENTS.matcher(path)).matches()) {
            allow(method, "GET");
            return comments(interview(m.group(1), m.group(2)), null);
        }
        if ((m = ANSWER_COMMENTS.matcher(path)).matches()) {
            allow(method, "GET");
            Map<String, Object> iv = interview(m.group(1), m.group(2));
            return comments(iv, answer(iv, m.group(3)));
        }
        if ((m = RATING.matcher(path)).matches()) {
            allow(method, "PUT");
            Map<String, Object> iv = interview(m.group(1), m.group(2));
            Json.asObject(iv.get("myEvaluation")).put("rating", rating(body));
            save();
            return ok(evaluation(iv));
        }
        if ((m = ANSWER_RATING.matcher(path)).matches()) {
            allow(method, "PUT");
            Map<String, Object> iv = interview(m.group(1), m.group(2));
            Map<String, Object> a = answer(iv, m.group(3));
            Map<String, Object> ev = Json.asObject(a.get("myEvaluation"));
            if (ev == null) {
                a.put("myEvaluation", ev = Json.obj());
            }
            ev.put("rating", rating(body));
            save();
            return ok(out(a));
        }
        if ((m = DECISION.matcher(path)).matches()) {
            allow(method, "PUT");
            Map<String, Object> iv = interview(m.group(1), m.group(2));
            Object decision = object(body).get("decision");
            if (!"yes".equals(decision) && !"no".equals(decision) && !"maybe".equals(decision)) {
                throw refuse(400, "InvalidDecision", "decision must be \"yes\", \"no\" or \"maybe\".");
            }
            Json.asObject(iv.get("myEvaluation")).put("decision", decision);
            save();
            return ok(evaluation(iv));
        }
        if (STUB.matcher(path).matches()) {
            allow(method, "GET");
            return ok(data);
        }
        return null;
    }

    // ---------------------------------------------------------------- reads

    /** GET /api/beta/interviews/?include=tags|my_evaluation&qf=[id:eq:ID]: the interviews matching qf. */
    private StubServer.Reply betaInterviews(Map<String, String> query) {
        List<Object> list = new ArrayList<>();
        for (Object o : Json.asList(data.get("interviews"))) {
            Map<String, Object> iv = Json.asObject(o);
            if (!matches(iv, query.get("qf"))) {
                continue;
            }
            Map<String, Object> item = Json.obj("id", iv.get("id"), "code", iv.get("code"),
                    "positionId", iv.get("positionId"), "fullName", iv.get("fullName"));
            if (includes(query, "tags")) {
                item.put("tags", Json.copy(iv.get("tags")));
            }
            if (includes(query, "my_evaluation")) {
                item.put("myEvaluation", evaluation(iv));
            }
            list.add(item);
        }
        return ok(list);
    }

    /** GET /api/v1/users/{username}/interview-sessions/?include=position,interview&qf=...: that user's sessions. */
    private StubServer.Reply mySessions(String username, Map<String, String> query) {
        List<Object> list = new ArrayList<>();
        for (Object o : Json.asList(data.get("sessions"))) {
            Map<String, Object> s = Json.asObject(o);
            if (!hasParticipant(s, username)) {
                continue;
            }
            Map<String, Object> iv = record("interviews", s.get("_interview"));
            Map<String, Object> item = Json.obj("id", s.get("id"), "code", s.get("code"), "name", s.get("name"),
                    "status", s.get("status"), "startTime", s.get("startTime"),
                    "interview", Json.obj("id", iv.get("id"), "code", iv.get("code"),
                            "position", Json.obj("id", iv.get("_position"))));
            if (matches(item, query.get("qf"))) {
                list.add(item);
            }
        }
        return ok(list);
    }

    private StubServer.Reply comments(Map<String, Object> iv, Map<String, Object> answer) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : records("comments", "_interview", iv.get("id"))) {
            if (answer == null ? c.get("_answer") == null : answer.get("id").equals(c.get("_answer"))) {
                list.add(out(c));
            }
        }
        return ok(list);
    }

    /**
     * The interviewer's own evaluation of an interview as the server reports it. averageRating is
     * the average of the own answer ratings when the position rates per question, else the own
     * interview rating.
     */
    private Map<String, Object> evaluation(Map<String, Object> iv) {
        Map<String, Object> ev = Json.asObject(iv.get("myEvaluation"));
        Object average = ev.get("rating");
        Object mode = record("positions", iv.get("_position")).get("ratingMode");
        if ("per-question".equalsIgnoreCase(String.valueOf(mode)) || "PER_QUESTION".equals(mode)) {
            double sum = 0;
            int n = 0;
            for (Map<String, Object> s : records("sessions", "_interview", iv.get("id"))) {
                for (Map<String, Object> a : records("answers", "_session", s.get("id"))) {
                    Map<String, Object> aev = Json.asObject(a.get("myEvaluation"));
                    if (aev != null && aev.get("rating") instanceof Number) {
                        sum += ((Number) aev.get("rating")).doubleValue();
                        n++;
                    }
                }
            }
            average = n == 0 ? null : sum / n;
        }
        return Json.obj("positionId", iv.get("_position"), "interviewId", iv.get("id"),
                "rating", ev.get("rating"), "averageRating", average, "decision", ev.get("decision"));
    }

    /** The interview code of the session whose code is room (LiveRest: its live room), or null. */
    String interviewOfRoom(String room) {
        List<Map<String, Object>> sessions = data == null ? List.of() : records("sessions", "code", room);
        return sessions.isEmpty() ? null : String.valueOf(record("interviews", sessions.get(0).get("_interview")).get("code"));
    }

    /** The full name of the one interviewer ("me"). */
    String myName() {
        return String.valueOf(Json.asObject(data.get("me")).get("fullName"));
    }

    // ---------------------------------------------------------------- records

    private Map<String, Object> position(String id) throws StubServer.Refusal {
        Map<String, Object> p = record("positions", id);
        if (p == null) {
            throw refuse(404, "NotFound", "No position " + id + ".");
        }
        return p;
    }

    /** The interview, which must belong to the position. */
    private Map<String, Object> interview(String positionId, String id) throws StubServer.Refusal {
        position(positionId);
        Map<String, Object> iv = record("interviews", id);
        if (iv == null || !positionId.equals(iv.get("_position"))) {
            throw refuse(404, "NotFound", "No interview " + id + " in position " + positionId + ".");
        }
        return iv;
    }

    private Map<String, Object> session(Map<String, Object> iv, String id) throws StubServer.Refusal {
        Map<String, Object> s = record("sessions", id);
        if (s == null || !iv.get("id").equals(s.get("_interview"))) {
            throw refuse(404, "NotFound", "No session " + id + " in interview " + iv.get("id") + ".");
        }
        return s;
    }

    /** The answer, which must belong to one of the interview's sessions. */
    private Map<String, Object> answer(Map<String, Object> iv, String id) throws StubServer.Refusal {
        Map<String, Object> a = record("answers", id);
        Map<String, Object> s = a == null ? null : record("sessions", a.get("_session"));
        if (s == null || !iv.get("id").equals(s.get("_interview"))) {
            throw refuse(404, "NotFound", "No answer " + id + " in interview " + iv.get("id") + ".");
        }
        return a;
    }

    private Map<String, Object> record(String kind, Object id) {
        for (Object o : Json.asList(data.get(kind))) {
            Map<String, Object> r = Json.asObject(o);
            if (r.get("id").equals(id)) {
                return r;
            }
        }
        return null;
    }

    private List<Map<String, Object>> records(String kind, String link, Object id) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.asList(data.get(kind))) {
            Map<String, Object> r = Json.asObject(o);
            if (id != null && id.equals(r.get(link))) {
                out.add(r);
            }
        }
        return out;
    }

    private static boolean hasParticipant(Map<String, Object> session, String username) {
        for (Object p : Json.asList(session.get("participants"))) {
            if (username.equals(Json.asObject(p).get("username"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether every [key:op:value] term of qf holds; key may be dotted (interview.code). */
    private static boolean matches(Map<String, Object> item, String qf) {
        if (qf == null) {
            return true;
        }
        Matcher f = FILTER.matcher(qf);
        while (f.find()) {
            Object v = item;
            for (String k : f.group(1).split("\\.")) {
                Map<String, Object> m = Json.asObject(v);
                v = m == null ? null : m.get(k);
            }
            String value = v == null ? null : v.toString();
            boolean ok = "iexact".equals(f.group(2)) ? f.group(3).equalsIgnoreCase(value) : f.group(3).equals(value);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean includes(Map<String, String> query, String what) {
        String include = query.get("include");
        return include != null && ("," + include + ",").contains("," + what + ",");
    }

    /** A copy without the linking keys (those starting with _). */
    private static Map<String, Object> out(Map<String, Object> record) {
        Map<String, Object> copy = Json.asObject(Json.copy(record));
        copy.keySet().removeIf(k -> k.startsWith("_"));
        return copy;
    }

    // ---------------------------------------------------------------- writes

    private static Map<String, Object> object(byte[] body) throws StubServer.Refusal {
        try {
            return Json.parseObject(new String(body, StandardCharsets.UTF_8));
        } catch (Json.ParseError e) {
            throw refuse(400, "InvalidJson", "The request body is not a JSON object: " + e.getMessage());
        }
    }

    private static Number rating(byte[] body) throws StubServer.Refusal {
        Object rating = object(body).get("rating");
        if (!(rating instanceof Number)) {
            throw refuse(400, "InvalidRating", "rating must be a number.");
        }
        return (Number) rating;
    }

    private void save() {
        try {
            File tmp = new File(stateFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), Json.pretty(data).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("stub server: could not save the evaluator state: " + e);
        }
    }

    // ---------------------------------------------------------------- replies

    private static StubServer.Reply ok(Object value) {
        return StubServer.Reply.json(200, value);
    }

    private static StubServer.Refusal refuse(int status, String reason, String message) {
        return new StubServer.Refusal(StubServer.Reply.error(status, reason, message));
    }

    private static void allow(String method, String... methods) throws StubServer.Refusal {
        for (String m : methods) {
            if (m.equals(method)) {
                return;
            }
        }
        StubServer.Reply reply = StubServer.Reply.error(405, "MethodNotAllowed", "Method " + method + " not allowed.");
        reply.headers.set("Allow", String.join(", ", methods));
        throw new StubServer.Refusal(reply);
    }
}
