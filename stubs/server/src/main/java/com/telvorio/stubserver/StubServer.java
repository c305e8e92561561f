/*
 * Stand-in: stubs/server, the stand-in of the app's REST host (the interview service the candidate
 * app talks to), on the JDK's own HTTP server. It is not the real service: it answers the REST
 * calls the app makes (see stubs/server/README.md) from the interviews in a data folder, and keeps
 * what the app sends so that it shows in what the app gets next.
 *
 * Standalone:  stubs/server/run.sh PORT DATA_DIR [STATE_DIR]
 * In a test:   StubServer server = StubServer.start(0, new File("stubs/server/data"));
 *              System.setProperty("telvorio.server", server.getBaseUrl()); ... server.stop();
 */
package com.telvorio.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer implements AutoCloseable {

    /** The header the app reads an error's reason from. */
    static final String ERROR_HEADER = "X-HvApi-Error";
    static final String SESSION_COOKIE = "sessionid";
    static final String CSRF_COOKIE = "csrftoken";
    static final String CSRF_HEADER = "X-CSRFToken";
    /** How long an upload grant (the temp-upload url and fields) stays valid. */
    static final long UPLOAD_GRANT_MILLIS = 60L * 60L * 1000L;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final boolean verbose;
    private final byte[] signingKey = new byte[32];
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private final Map<String, Integer> logins = new LinkedHashMap<>();
    private final List<String[]> refusals = new ArrayList<>();
    private final Map<String, CountDownLatch> holds = new LinkedHashMap<>();
    private final boolean ownsStateDir;
    private final EvaluatorApi evaluatorApi;
    private final LiveRest liveRest;

    private static final class Session {
        final String code;
        final String csrf;

        Session(String code, String csrf) {
            this.code = code;
            this.csrf = csrf;
        }
    }

    // ---------------------------------------------------------------- starting and stopping

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free port) with the interviews in dataDir and
     * its state in a new temporary folder, which stop() deletes.
     */
    public static StubServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, null);
    }

    /**
     * As {@link #start(int, File)}, keeping state in stateDir (made if missing). A state folder
     * from an earlier run brings back what the app had sent then.
     */
    public static StubServer start(int port, File dataDir, File stateDir) throws IOException {
        return new StubServer(port, dataDir, stateDir, false);
    }

    private StubServer(int port, File dataDir, File stateDir, boolean verbose) throws IOException {
        // A state folder the server made itself is removed again by stop() when started in-process.
        if (stateDir == null) {
            stateDir = Files.createTempDirectory("stub-server-state").toFile();
            ownsStateDir = !verbose;
        } else {
            ownsStateDir = false;
        }
        this.store = new Store(dataDir, stateDir);
        this.evaluatorApi = new EvaluatorApi(dataDir, stateDir);
        this.verbose = verbose;
        RANDOM.nextBytes(signingKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        liveRest = new LiveRest(store, evaluatorApi, http);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the value for the app's telvorio.server setting. */
    public String getBaseUrl() {
        return "http://" + hostText(http.getAddress().getAddress()) + ":" + getPort();
    }

    public File getStateDir() {
        return store.stateDir;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (ownsStateDir) {
            deleteTree(store.stateDir);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: StubServer PORT DATA_DIR [STATE_DIR]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File stateDir = args.length == 3 ? new File(args[2]) : null;
        StubServer server = new StubServer(port, new File(args[1]), stateDir, true);
        System.out.println("Stand-in REST server on " + server.getBaseUrl());
        System.out.println("  data:  " + new File(args[1]).getAbsolutePath());
        System.out.println("  state: " + server.getStateDir().getAbsolutePath());
        System.out.println("  interviews: " + String.join(" ", server.store.interviews.keySet()));
        System.out.println("  point the app at it with -Dtelvorio.server=" + server.getBaseUrl());
    }

    // ---------------------------------------------------------------- for tests

    /** The interview as the app would download it now (answers and sections included). */
    public synchronized String interviewJson(String code) {
        Store.Interview iv = store.interview(code);
        return iv == null ? null : Json.write(store.clientInterview(iv, getBaseUrl(), true, true));
    }

    /** All the server keeps about one interview, as GET /stub/interviews/{code} shows it. */
    public synchronized Map<String, Object> state(String code) {
        Store.Interview iv = store.interview(code);
        return iv == null ? null : stateOf(iv);
    }

    /** "METHOD /path?query STATUS" for every request so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    /** How many logins with this interview code succeeded. */
    public synchronized int loginCount(String code) {
        Integer n = logins.get(code.toUpperCase(Locale.ROOT));
        return n == null ? 0 : n;
    }

    /** Holds a deep link for a device: keys os.name, os.version, screen.width, screen.height (each optional) and interviewCode. */
    public synchronized Map<String, Object> addDeepLink(Map<String, Object> link) {
        return store.addDeepLink(link);
    }

    /**
     * A failing service, for tests: the next {@code times} requests "METHOD /path" (path without
     * query or trailing slash, e.g. "POST /upload/answers") get this status and reason, as an
     * S3-style error on the upload endpoint, else in X-HvApi-Error; they are logged, nothing else.
     */
    public synchronized void refuseNext(String request, int times, int status, String reason) {
        for (int i = 0; i < times; i++) {
            refusals.add(new String[] {request, Integer.toString(status), reason});
        }
    }

    /**
     * A slow service, for tests: the next request "METHOD /path" (as for refuseNext) waits, before
     * it is handled, until the returned latch is counted down (or the server stops).
     */
    public synchronized CountDownLatch holdNext(String request) {
        CountDownLatch release = new CountDownLatch(1);
        holds.put(request, release);
        return release;
    }

    private void waitIfHeld(Req r) {
        CountDownLatch release;
        synchronized (this) {
            release = holds.remove(r.method + " " + r.path);
        }
        try {
            if (release != null) {
                release.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Reply refused(Req r) {
        for (String[] f : refusals) {
            if (f[0].equals(r.method + " " + r.path)) {
                refusals.remove(f);
                int status = Integer.parseInt(f[1]);
                return UPLOAD.matcher(r.path).matches() ? Reply.s3Error(status, f[2], "Refused for the test.")
                        : Reply.error(status, f[2], "Refused for the test.");
            }
        }
        return null;
    }

    /** A file the app uploaded, by the key its upload fields named. */
    public File uploadedFile(String key) {
        return new File(new File(store.stateDir, "uploads"), key);
    }

    // ---------------------------------------------------------------- replies

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Headers headers = new Headers();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        /** An error as the app reads it: the status, the reason in X-HvApi-Error, the message as body text. */
        static Reply error(int status, String reason, String message) {
            Reply r = new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
            r.headers.add(ERROR_HEADER, reason);
            return r;
        }

        /** An error of the S3-style upload endpoint, as S3 words it. */
        static Reply s3Error(int status, String code, String message) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                    + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message><RequestId>"
                    + Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT) + "</RequestId></Error>";
            return new Reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }
    }

    /** Thrown to end a request with a reply. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        Refusal(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private static Refusal refuse(int status, String reason, String message) {
        return new Refusal(Reply.error(status, reason, message));
    }

    // ---------------------------------------------------------------- requests

    private final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final String base;
        byte[] body;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            String p = uri.getPath() == null ? "/" : uri.getPath();
            while (p.length() > 1 && p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            this.path = p;
            this.query = parseQuery(uri.getRawQuery());
            InetSocketAddress local = ex.getLocalAddress();
            this.base = "http://" + hostText(local.getAddress()) + ":" + local.getPort();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                body = ex.getRequestBody().readAllBytes();
            }
            return body;
        }

        Map<String, Object> jsonBody() throws IOException, Refusal {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new LinkedHashMap<>();
            }
            try {
                return Json.parseObject(text);
            } catch (Json.ParseError e) {
                throw refuse(400, "InvalidJson", "The request body is not a JSON object: " + e.getMessage());
            }
        }

        String cookie(String name) {
            List<String> values = ex.getRequestHeaders().get("Cookie");
            if (values == null) {
                return null;
            }
            for (String v : values) {
                for (String pair : v.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                        return pair.substring(eq + 1).trim();
                    }
                }
            }
            return null;
        }

        boolean includes(String what) {
            String include = query.get("include");
            if (include == null) {
                return false;
            }
            for (String s : include.split(",")) {
                if (s.trim().equals(what)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    /** Percent-decoding only: a '+' stays a '+' (the deep-link filter is not form-encoded). */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String hostText(InetAddress a) {
        String h = a.getHostAddress();
        return h.contains(":") ? "[" + h + "]" : h;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = new Req(ex);
            req.body(); // read what the client sent before taking the lock
            waitIfHeld(req);
            synchronized (this) {
                reply = refused(req);
                if (reply == null) {
                    reply = route(req);
                }
            }
        } catch (Refusal r) {
            reply = r.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "ServerError", "Stand-in server error: " + e);
        }
        // Logged before the reply goes out, so a client that has its answer finds it logged.
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + reply.status;
        synchronized (this) {
            requestLog.add(line);
            if (requestLog.size() > 10000) {
                requestLog.remove(0);
            }
        }
        if (verbose) {
            System.out.println(line);
        }
        try {
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        Headers h = ex.getResponseHeaders();
        for (Map.Entry<String, List<String>> e : reply.headers.entrySet()) {
            for (String v : e.getValue()) {
                h.add(e.getKey(), v);
            }
        }
        if (reply.contentType != null) {
            h.set("Content-Type", reply.contentType);
        }
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (reply.body == null || reply.status == 204 || reply.status == 304) {
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        if (head) {
            h.set("Content-Length", Integer.toString(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
    }

    // ---------------------------------------------------------------- routing

    private static final String IV = "/api/v1/candidates/interviews/([^/]+)";
    private static final Pattern LOGIN = Pattern.compile("/api/v1/login");
    private static final Pattern DEEPLINKS = Pattern.compile("/api/v1/candidates/deeplinks");
    private static final Pattern INTERVIEW = Pattern.compile(IV);
    private static final Pattern INTERVIEW_VIDEOS = Pattern.compile(IV + "/videos");
    private static final Pattern LOGS = Pattern.compile(IV + "/logs");
    private static final Pattern EVENTS = Pattern.compile(IV + "/events");
    private static final Pattern ANSWER = Pattern.compile(IV + "/questions/([^/]+)/answer");
    private static final Pattern TEMP_UPLOAD = Pattern.compile(IV + "/questions/([^/]+)/answer/video/tempupload");
    private static final Pattern NOTIFY = Pattern.compile(IV + "/questions/([^/]+)/answer/video");
    private static final Pattern VIDEO = Pattern.compile("/api/v1/videos/([^/]+)");
    private static final Pattern PLAYBACK = Pattern.compile("/api/v1/videos/([^/]+)/playback");
    private static final Pattern DOCUMENT = Pattern.compile("/api/v1/documents/([^/]+)");
    private static final Pattern SECTION_IMAGE = Pattern.compile("/api/v1/interview-sections/([^/]+)/image");
    private static final Pattern UPLOAD = Pattern.compile("/upload/answers");
    private static final Pattern HLS = Pattern.compile("/media/videos/([^/]+)/index\\.m3u8");
    private static final Pattern MEDIA = Pattern.compile("/media/([^/]+)");
    private static final Pattern EXIT = Pattern.compile("/interviews/([^/]+)/exit");
    private static final Pattern STUB_INDEX = Pattern.compile("/stub");
    private static final Pattern STUB_INTERVIEWS = Pattern.compile("/stub/interviews");
    private static final Pattern STUB_INTERVIEW = Pattern.compile("/stub/interviews/([^/]+)");
    private static final Pattern STUB_DEEPLINKS = Pattern.compile("/stub/deeplinks");

    private Reply route(Req r) throws IOException, Refusal {
        Matcher m;
        if ((m = LOGIN.matcher(r.path)).matches()) {
            allow(r, "POST");
            return login(r);
        }
        if ((m = DEEPLINKS.matcher(r.path)).matches()) {
            allow(r, "GET");
            return deepLinkProbe(r);
        }
        if ((m = INTERVIEW.matcher(r.path)).matches()) {
            allow(r, "GET", "PUT");
            return "GET".equals(r.method) ? getInterview(r, m.group(1)) : putInterview(r, m.group(1));
        }
        if ((m = INTERVIEW_VIDEOS.matcher(r.path)).matches()) {
            allow(r, "GET");
            return interviewVideos(r, m.group(1));
        }
        if ((m = LOGS.matcher(r.path)).matches()) {
            allow(r, "POST");
            return postLog(r, m.group(1));
        }
        if ((m = EVENTS.matcher(r.path)).matches()) {
            allow(r, "POST");
            return postEvent(r, m.group(1));
        }
        if ((m = ANSWER.matcher(r.path)).matches()) {
            allow(r, "POST");
            return postAnswer(r, m.group(1), m.group(2));
        }
        if ((m = TEMP_UPLOAD.matcher(r.path)).matches()) {
            allow(r, "GET");
            return tempUpload(r, m.group(1), m.group(2));
        }
        if ((m = NOTIFY.matcher(r.path)).matches()) {
            allow(r, "POST");
            return notifyUploaded(r, m.group(1), m.group(2));
        }
        if ((m = VIDEO.matcher(r.path)).matches()) {
            allow(r, "GET");
            return getVideo(r, m.group(1));
        }
        if ((m = PLAYBACK.matcher(r.path)).matches()) {
            allow(r, "GET");
            return playback(r, m.group(1));
        }
        if ((m = DOCUMENT.matcher(r.path)).matches()) {
            allow(r, "GET");
            return getDocument(r, m.group(1));
        }
        if ((m = SECTION_IMAGE.matcher(r.path)).matches()) {
            allow(r, "GET");
            return sectionImage(r, m.group(1));
        }
        if ((m = UPLOAD.matcher(r.path)).matches()) {
            allow(r, "POST");
            return receiveUpload(r);
        }
        if ((m = HLS.matcher(r.path)).matches()) {
            allow(r, "GET", "HEAD");
            Map<String, Object> v = store.videos.get(m.group(1));
            if (v == null) {
                throw refuse(404, "NotFound", "No such video.");
            }
            return playlist(r, v);
        }
        if ((m = MEDIA.matcher(r.path)).matches()) {
            allow(r, "GET", "HEAD");
            return fileReply(new File(store.dataDir, "media"), m.group(1));
        }
        if ((m = EXIT.matcher(r.path)).matches()) {
            allow(r, "GET");
            return exitPage(m.group(1));
        }
        if (STUB_INDEX.matcher(r.path).matches()) {
            allow(r, "GET");
            return stubIndex(r);
        }
        if (STUB_INTERVIEWS.matcher(r.path).matches()) {
            allow(r, "GET");
            List<Object> list = new ArrayList<>();
            for (Store.Interview iv : store.interviews.values()) {
                list.add(Json.obj("code", iv.code, "about", iv.stub.get("about"),
                        "state", r.base + "/stub/interviews/" + iv.code));
            }
            return Reply.json(200, list);
        }
        if ((m = STUB_INTERVIEW.matcher(r.path)).matches()) {
            allow(r, "GET");
            Store.Interview iv = store.interview(m.group(1));
            if (iv == null) {
                throw refuse(404, "InterviewNotFound", "No interview with that code.");
            }
            return Reply.json(200, stateOf(iv));
        }
        if (STUB_DEEPLINKS.matcher(r.path).matches()) {
            allow(r, "GET", "POST");
            if ("GET".equals(r.method)) {
                return Reply.json(200, store.deepLinks);
            }
            Map<String, Object> link = r.jsonBody();
            if (!(link.get("interviewCode") instanceof String) || store.interview((String) link.get("interviewCode")) == null) {
                throw refuse(400, "InterviewNotFound", "interviewCode must name an interview of the data folder.");
            }
            return Reply.json(201, store.addDeepLink(link));
        }
        Reply evaluatorReply = evaluatorApi.route(r.method, r.path, r.query, r.body());
        if (evaluatorReply != null) {
            return evaluatorReply;
        }
        Reply liveReply = liveRest.route(r.method, r.path, r.query, r.body(), r.base, code -> requireSession(r, code));
        if (liveReply != null) {
            return liveReply;
        }
        throw refuse(404, "NotFound", "The stand-in server has no " + r.path);
    }

    private static void allow(Req r, String... methods) throws Refusal {
        for (String m : methods) {
            if (m.equals(r.method)) {
                return;
            }
        }
        Reply reply = Reply.error(405, "MethodNotAllowed", "Method " + r.method + " not allowed.");
        reply.headers.set("Allow", String.join(", ", methods));
        throw new Refusal(reply);
    }

    // ---------------------------------------------------------------- sessions

    /** The interview of the request's session, which must be the interview named in the path. */
    private Store.Interview requireSession(Req r, String code) throws Refusal {
        Session s = session(r);
        if (s == null || !s.code.equalsIgnoreCase(code)) {
            throw refuse(401, "NotAuthenticated", "Authentication credentials were not provided.");
        }
        Store.Interview iv = store.interview(code);
        if (iv == null) {
            throw refuse(404, "InterviewNotFound", "No interview with that code.");
        }
        checkCsrf(r, s);
        return iv;
    }

    /** The interview of the request's session, whatever the path names. */
    private Store.Interview requireAnySession(Req r) throws Refusal {
        Session s = session(r);
        Store.Interview iv = s == null ? null : store.interview(s.code);
        if (iv == null) {
            throw refuse(401, "NotAuthenticated", "Authentication credentials were not provided.");
        }
        checkCsrf(r, s);
        return iv;
    }

    private Session session(Req r) {
        String id = r.cookie(SESSION_COOKIE);
        return id == null ? null : sessions.get(id);
    }

    /** Unsafe methods in a session carry the csrftoken cookie's value in X-CSRFToken. */
    private static void checkCsrf(Req r, Session s) throws Refusal {
        if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
            return;
        }
        String token = r.header(CSRF_HEADER);
        if (token == null || !token.equals(s.csrf)) {
            throw refuse(403, "CsrfFailed", "CSRF Failed: CSRF token missing or incorrect.");
        }
    }

    private String newToken() {
        return randomHex(24);
    }

    /** n random bytes in hex: tokens, ids and secrets. */
    public static String randomHex(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- 2.1 login

    private Reply login(Req r) throws IOException, Refusal {
        Map<String, Object> body = r.jsonBody();
        Object code = body.get("interviewCode");
        Store.Interview iv = code instanceof String ? store.interview((String) code) : null;
        if (iv == null) {
            throw refuse(400, "BadCredentials", "Invalid interview code.");
        }
        Object token = body.get("applicationToken");
        if (!(token instanceof String) || ((String) token).isEmpty()) {
            throw refuse(400, "InvalidApplication", "applicationToken is required.");
        }
        Object min = iv.stub.get("minAppVersion");
        if (min != null) {
            Object version = body.get("version");
            if (!(version instanceof String) || compareVersions((String) version, min.toString()) < 0) {
                Object message = iv.stub.get("minAppVersionMessage");
                throw refuse(403, "AppVersionTooOld", message != null ? message.toString()
                        : "This version of the app is no longer supported. Please update the app.");
            }
        }

        String sessionId = newToken();
        String csrf = newToken();
        sessions.put(sessionId, new Session(iv.code, csrf));
        logins.merge(iv.code, 1, Integer::sum);

        Reply reply = Reply.json(200, Json.obj("interviewCode", iv.code));
        reply.headers.add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
        reply.headers.add("Set-Cookie", CSRF_COOKIE + "=" + csrf + "; Path=/");
        return reply;
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("[^0-9]+");
        String[] pb = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- 2.3 deep-link probe

    private static final Pattern FILTER = Pattern.compile("\\[([^:\\]]+):exact:([^\\]]*)\\]");

    private Reply deepLinkProbe(Req r) {
        Map<String, String> device = new LinkedHashMap<>();
        String qf = r.query.get("qf");
        if (qf != null) {
            Matcher m = FILTER.matcher(qf);
            while (m.find()) {
                device.put(m.group(1), m.group(2));
            }
        }
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> link : new ArrayList<>(store.deepLinks)) {
            boolean match = true;
            for (Map.Entry<String, Object> e : link.entrySet()) {
                String k = e.getKey();
                if ("id".equals(k) || "interviewCode".equals(k) || e.getValue() == null) {
                    continue;
                }
                if (!e.getValue().toString().equals(device.get(k))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                // A deep link is handed out once, to the first probe that matches it.
                store.deepLinks.remove(link);
                found.add(Json.obj("id", link.get("id"),
                        "target", Json.obj("interviewCode", link.get("interviewCode")),
                        "device", device));
                break;
            }
        }
        return Reply.json(200, found);
    }

    // ---------------------------------------------------------------- 2.4 interview, 2.8 PUT

    private Reply getInterview(Req r, String code) throws Refusal {
        Store.Interview iv = requireSession(r, code);
        Map<String, Object> refusal = Json.asObject(iv.stub.get("refuseDownload"));
        if (refusal != null) {
            int status = refusal.get("status") instanceof Number ? ((Number) refusal.get("status")).intValue() : 410;
            throw refuse(status, String.valueOf(refusal.getOrDefault("reason", "Unavailable")),
                    String.valueOf(refusal.getOrDefault("message", "This interview is unavailable.")));
        }
        return Reply.json(200, store.clientInterview(iv, r.base, r.includes("answers"), r.includes("sections")));
    }

    private static final String[] WRITABLE = {"allTermsAccepted", "assessmentsGdprOptOut", "candidateRequestedMoreTime"};

    private Reply putInterview(Req r, String code) throws IOException, Refusal {
        Store.Interview iv = requireSession(r, code);
        Map<String, Object> body = r.jsonBody();
        Map<String, Object> applied = new LinkedHashMap<>();
        for (String key : WRITABLE) {
            if (body.containsKey(key)) {
                if (!(body.get(key) instanceof Boolean)) {
                    throw refuse(400, "InvalidValue", key + " must be true or false.");
                }
                applied.put(key, body.get(key));
            }
        }
        iv.doc.putAll(applied);
        iv.changes.add(Json.obj("at", now(), "request", body, "applied", applied));
        store.save(iv);
        return Reply.json(200, store.clientInterview(iv, r.base, true, true));
    }

    // ---------------------------------------------------------------- 2.5, 2.6 videos

    private Reply interviewVideos(Req r, String code) throws Refusal {
        Store.Interview iv = requireSession(r, code);
        Map<String, Object> out = new LinkedHashMap<>();
        addVideo(r, out, "intro", iv.stub.get("openingVideo"));
        addVideo(r, out, "closing", iv.stub.get("closingVideo"));
        return Reply.json(200, out);
    }

    private void addVideo(Req r, Map<String, Object> out, String prefix, Object id) {
        if (id == null || !store.videos.containsKey(Json.idOf(id))) {
            return;
        }
        String vid = Json.idOf(id);
        out.put(prefix + "HLSURL", r.base + "/api/v1/videos/" + vid + "/playback/?format=hls");
        out.put(prefix + "VideoId", vid.matches("\\d+") ? (Object) Long.valueOf(vid) : vid);
        if (r.includes("downloadUrls")) {
            Map<String, Object> rec = store.videoRecord(vid, r.base, true, false);
            out.put(prefix + "DownloadUrls", rec.get("downloadUrls"));
        }
    }

    private Map<String, Object> videoOfSession(Req r, String id) throws Refusal {
        Store.Interview iv = requireAnySession(r);
        if (!Store.videoIds(iv).contains(id) || !store.videos.containsKey(id)) {
            throw refuse(404, "VideoNotFound", "No such video in this interview.");
        }
        return store.videos.get(id);
    }

    private Reply getVideo(Req r, String id) throws Refusal {
        videoOfSession(r, id);
        return Reply.json(200, store.videoRecord(id, r.base, r.includes("downloadUrls"), r.includes("downloadHeadUrls")));
    }

    private Reply playback(Req r, String id) throws Refusal {
        Map<String, Object> v = videoOfSession(r, id);
        return playlist(r, v);
    }

    /** An HLS playlist of the video's one MPEG-TS segment in the media folder. */
    private Reply playlist(Req r, Map<String, Object> v) throws Refusal {
        if (v.get("ts") == null) {
            throw refuse(404, "NotFound", "This video has no HLS segment.");
        }
        double seconds = v.get("seconds") instanceof Number ? ((Number) v.get("seconds")).doubleValue() : 2.0;
        String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXT-X-TARGETDURATION:" + (long) Math.ceil(seconds) + "\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + String.format(Locale.ROOT, "#EXTINF:%.3f,\n", seconds)
                + r.base + "/media/" + v.get("ts") + "\n#EXT-X-ENDLIST\n";
        return Reply.bytes("application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- 2.7 documents, section images

    private Reply getDocument(Req r, String id) throws Refusal {
        Store.Interview iv = requireAnySession(r);
        if (!Store.usesDocument(iv.doc, id)) {
            throw refuse(404, "DocumentNotFound", "No such document in this interview.");
        }
        return fileReply(new File(store.dataDir, "documents"), id);
    }

    private Reply sectionImage(Req r, String sectionId) throws Refusal {
        Store.Interview iv = requireAnySession(r);
        Map<String, Object> section = Store.findSection(iv.doc, sectionId);
        Object image = section == null ? null : section.get("image");
        if (!(image instanceof String) || ((String) image).isEmpty()) {
            throw refuse(404, "ImageNotFound", "This section has no image.");
        }
        String name = (String) image;
        name = name.substring(name.lastIndexOf('/') + 1);
        return fileReply(new File(store.dataDir, "media"), name);
    }

    private static Reply fileReply(File dir, String name) throws Refusal {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw refuse(404, "NotFound", "No such file.");
        }
        File f = new File(dir, name);
        if (!f.isFile()) {
            throw refuse(404, "NotFound", "No such file: " + name);
        }
        try {
            return Reply.bytes(contentType(name), Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            throw refuse(500, "ServerError", "Could not read " + name);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".ts")) return "video/mp2t";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- 2.11 logs and events

    private Reply postLog(Req r, String code) throws IOException, Refusal {
        // Logs are taken with or without a session: the app sends them without logging in.
        Store.Interview iv = store.interview(code);
        if (iv == null) {
            throw refuse(404, "InterviewNotFound", "No interview with that code.");
        }
        Map<String, Object> body = r.jsonBody();
        if (!(body.get("text") instanceof String)) {
            throw refuse(400, "InvalidLog", "text is required.");
        }
        Session s = session(r);
        iv.logs.add(Json.obj("at", now(), "text", body.get("text"), "magicId", body.get("magicId"),
                "inSession", s != null && s.code.equals(iv.code)));
        store.save(iv);
        return Reply.json(201, Json.obj("logged", true));
    }

    private Reply postEvent(Req r, String code) throws IOException, Refusal {
        Store.Interview iv = requireSession(r, code);
        Map<String, Object> body = r.jsonBody();
        Object event = body.get("event");
        long now = System.currentTimeMillis();
        if ("question started".equals(event) || "question finished".equals(event)) {
            String qid = Json.idOf(body.get("question"));
            Store.Located l = qid == null ? null : Store.findQuestion(iv.doc, qid);
            if (l == null && !Store.isPracticeId(iv.doc, qid)) {
                throw refuse(400, "UnknownQuestion", "question must name a question of this interview.");
            }
            if (l != null && "question started".equals(event)) {
                l.question.put("isStarted", true);
            }
        } else if ("interview section started".equals(event) || "interview section finished".equals(event)) {
            String sid = Json.idOf(body.get("interviewSection"));
            Map<String, Object> section = sid == null ? null : Store.findSection(iv.doc, sid);
            if (section == null) {
                throw refuse(400, "UnknownSection", "interviewSection must name a section of this interview.");
            }
            if ("interview section started".equals(event)) {
                if (!iv.sectionStarts.containsKey(sid)) {
                    long already = section.get("secondsElapsed") instanceof Number
                            ? ((Number) section.get("secondsElapsed")).longValue() : 0;
                    iv.sectionStarts.put(sid, now - already * 1000);
                }
            } else if (!Json.truthy(section.get("isFinalSubmission"))) {
                Object start = iv.sectionStarts.get(sid);
                if (start instanceof Number) {
                    section.put("secondsElapsed", (now - ((Number) start).longValue()) / 1000);
                }
                section.put("isFinalSubmission", true);
            }
        } else {
            throw refuse(400, "UnknownEvent", "Unknown event: " + event);
        }
        Map<String, Object> record = new LinkedHashMap<>(body);
        record.put("at", now());
        iv.events.add(record);
        store.save(iv);
        return Reply.json(201, record);
    }

    // ---------------------------------------------------------------- 2.9 non-recorded answers

    private Store.Located answerableQuestion(Store.Interview iv, String qid) throws Refusal {
        Store.Located l = Store.findQuestion(iv.doc, qid);
        if (l == null) {
            throw refuse(404, "QuestionNotFound", "No question " + qid + " in this interview.");
        }
        if (l.section != null && Json.truthy(l.section.get("isFinalSubmission"))) {
            throw refuse(403, "AlreadySubmittedSection", "This section has already been submitted.");
        }
        return l;
    }

    private Reply postAnswer(Req r, String code, String qid) throws IOException, Refusal {
        Store.Interview iv = requireSession(r, code);
        Store.Located l = answerableQuestion(iv, qid);
        Map<String, Object> q = l.question;
        if (Store.isRecorded(q)) {
            throw refuse(400, "RecordedQuestion", "This question takes a recording: use answer/video/tempupload/.");
        }
        Map<String, Object> body = r.jsonBody();
        String qtype = String.valueOf(q.get("type"));
        List<Object> options = Json.asList(q.get("options"));
        int optionCount = options == null ? 0 : options.size();
        String answer;
        switch (qtype) {
            case "multiple-choice":
            case "short-answer":
            case "essay": {
                expectType(body, "non-video");
                Object a = body.get("answer");
                if (a != null && !(a instanceof String)) {
                    throw refuse(400, "InvalidAnswer", "answer must be text or null.");
                }
                answer = (String) a;
                if (answer != null && "multiple-choice".equals(qtype) && (options == null || !options.contains(answer))) {
                    throw refuse(400, "InvalidAnswer", "answer must be one of the question's options.");
                }
                if (answer != null && q.get("maxCharacters") instanceof Number
                        && ((Number) q.get("maxCharacters")).intValue() > 0
                        && answer.length() > ((Number) q.get("maxCharacters")).intValue()) {
                    throw refuse(400, "AnswerTooLong", "The answer is longer than " + q.get("maxCharacters") + " characters.");
                }
                break;
            }
            case "multiple-selection": {
                expectType(body, "multiple-selection");
                List<Object> picked = answers(body);
                if (picked == null) {
                    answer = null;
                    break;
                }
                List<String> parts = new ArrayList<>();
                for (Object o : picked) {
                    int index = intValue(o);
                    if (index < 0 || index >= optionCount) {
                        throw refuse(400, "InvalidAnswer", "Each selection must be an option index.");
                    }
                    parts.add(Integer.toString(index));
                }
                answer = String.join(",", parts);
                break;
            }
            case "ranking": {
                expectType(body, "ranking");
                List<Object> ranked = answers(body);
                if (ranked == null) {
                    answer = null;
                    break;
                }
                List<Object> targets = Json.asList(q.get("optionTargets"));
                int targetCount = targets == null ? optionCount : targets.size();
                for (Object o : ranked) {
                    Map<String, Object> entry = Json.asObject(o);
                    if (entry == null || intValue(entry.get("option")) < 0 || intValue(entry.get("option")) >= optionCount
                            || intValue(entry.get("optionTarget")) < 0 || intValue(entry.get("optionTarget")) >= targetCount) {
                        throw refuse(400, "InvalidAnswer", "Each ranking entry needs an option and an optionTarget index.");
                    }
                }
                answer = Json.write(ranked);
                break;
            }
            default:
                throw refuse(400, "UnsupportedQuestion", "Questions of type " + qtype + " take no answer here.");
        }

        q.put("answer", answer);
        q.put("uploaded", answer != null);
        Map<String, Object> previous = Json.asObject(iv.answers.get(qid));
        long submissions = previous != null && previous.get("submissions") instanceof Number
                ? ((Number) previous.get("submissions")).longValue() + 1 : 1;
        iv.answers.put(qid, Json.obj("type", qtype, "answer", answer, "request", body,
                "submissions", submissions, "at", now()));
        store.save(iv);
        return Reply.json(201, Json.obj("question", qid, "type", qtype, "answer", answer));
    }

    private static void expectType(Map<String, Object> body, String type) throws Refusal {
        if (!type.equals(body.get("type"))) {
            throw refuse(400, "InvalidAnswerType", "This question takes answers of type \"" + type + "\".");
        }
    }

    private static List<Object> answers(Map<String, Object> body) throws Refusal {
        Object a = body.get("answers");
        if (a == null) {
            return null;
        }
        if (!(a instanceof List)) {
            throw refuse(400, "InvalidAnswer", "answers must be a list or null.");
        }
        return Json.asList(a);
    }

    private static int intValue(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o instanceof String) {
            try {
                return Integer.parseInt(((String) o).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- 2.10 recorded answers

    private Store.Located recordedQuestion(Store.Interview iv, String qid) throws Refusal {
        Store.Located l = answerableQuestion(iv, qid);
        if (!Store.isRecorded(l.question)) {
            throw refuse(400, "NotRecordedQuestion", "This question takes no recording.");
        }
        if (Store.hasAnswer(l.question)) {
            throw refuse(409, "AnswerAlreadySubmitted", "This question already has an answer.");
        }
        return l;
    }

    private Reply tempUpload(Req r, String code, String qid) throws Refusal {
        Store.Interview iv = requireSession(r, code);
        recordedQuestion(iv, qid);
        String ext = r.header("X-HvApi-MediaExtension");
        if (ext == null || !ext.matches("[A-Za-z0-9]{1,8}")) {
            throw refuse(400, "MissingMediaExtension", "X-HvApi-MediaExtension is required.");
        }
        long declared = -1;
        String length = r.header("X-HvApi-UploadContentLength");
        if (length != null) {
            try {
                declared = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                throw refuse(400, "InvalidContentLength", "X-HvApi-UploadContentLength must be a number.");
            }
        }

        long issued = System.currentTimeMillis();
        String expires = Instant.ofEpochMilli(issued + UPLOAD_GRANT_MILLIS).toString();
        String key = iv.code + "/" + qid + "/" + newToken().substring(0, 16) + "." + ext.toLowerCase(Locale.ROOT);
        long max = declared > 0 ? declared : 1L << 30;
        String policyJson = Json.write(Json.obj("expiration", expires, "conditions", List.of(
                Json.obj("key", key),
                List.of("content-length-range", 1L, max))));
        String policy = Base64.getEncoder().encodeToString(policyJson.getBytes(StandardCharsets.UTF_8));

        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("key", key);
        fields.put("x-amz-algorithm", "AWS4-HMAC-SHA256");
        // The credential and the date fields below are handed out as S3 would send them, but
        // receiveUpload never reads them back. S3 uses them to derive the key it checks the
        // signature with.
        fields.put("x-amz-credential", "STANDIN/" + Instant.ofEpochMilli(issued).toString().substring(0, 10).replace("-", "")
                + "/local/s3/aws4_request");
        fields.put("x-amz-date", Instant.ofEpochMilli(issued).toString().replace("-", "").replace(":", "").replaceAll("\\.\\d+", ""));
        fields.put("policy", policy);
        fields.put("x-amz-signature", sign(policy));

        iv.uploads.add(Json.obj("key", key, "question", qid, "extension", ext, "declaredLength", declared,
                "issuedAt", Instant.ofEpochMilli(issued).toString(), "expiresAt", expires,
                "received", null, "notified", false));
        store.save(iv);
        return Reply.json(200, Json.obj("url", r.base + "/upload/answers/", "fields", fields));
    }

    /**
     * Signs the base64 policy text directly with HMAC-SHA256 under signingKey, which is filled
     * with fresh random bytes each time the server starts. S3 instead signs with a key derived by
     * chaining HMACs over the secret, the date, the region, the service and "aws4_request". As a
     * result, a grant issued before a restart fails with SignatureDoesNotMatch even when the state
     * folder is reused.
     */
    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return hex(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The S3-style form POST: fields as the temp-upload gave them, then the file. */
    private Reply receiveUpload(Req r) throws IOException {
        String boundary = Multipart.boundary(r.header("Content-Type"));
        if (boundary == null) {
            return Reply.s3Error(400, "MalformedPOSTRequest", "The body of your POST request is not well-formed multipart/form-data.");
        }
        List<Multipart.Part> parts;
        try {
            parts = Multipart.parse(r.body(), boundary);
        } catch (Multipart.MalformedException e) {
            return Reply.s3Error(400, "MalformedPOSTRequest", "The body of your POST request is not well-formed multipart/form-data.");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Multipart.Part file = null;
        for (Multipart.Part p : parts) {
            if ("file".equals(p.name)) {
                file = p; // fields after the file are ignored, as S3 does
                break;
            }
            fields.put(p.name.toLowerCase(Locale.ROOT), p.text());
        }
        if (file == null) {
            return Reply.s3Error(400, "InvalidArgument", "POST requires exactly one file upload per request.");
        }
        String key = fields.get("key");
        String policy = fields.get("policy");
        String signature = fields.get("x-amz-signature");
        if (key == null || policy == null || signature == null) {
            return Reply.s3Error(400, "InvalidArgument", "Bucket POST must contain the fields key, policy and x-amz-signature.");
        }
        if (!sign(policy).equals(signature)) {
            return Reply.s3Error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        Map<String, Object> policyDoc;
        try {
            policyDoc = Json.parseObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return Reply.s3Error(400, "InvalidPolicyDocument", "Invalid Policy: Invalid JSON.");
        }
        if (Instant.parse(String.valueOf(policyDoc.get("expiration"))).isBefore(Instant.now())) {
            return Reply.s3Error(403, "AccessDenied", "Invalid according to Policy: Policy expired.");
        }
        long max = Long.MAX_VALUE;
        String allowedKey = null;
        // Only the key condition and the upper bound of content-length-range are taken from the
        // policy; any other condition is skipped. S3 enforces every condition of the policy on the
        // form's fields.
        for (Object c : Json.asList(policyDoc.get("conditions"))) {
            Map<String, Object> eq = Json.asObject(c);
            List<Object> range = Json.asList(c);
            if (eq != null && eq.get("key") != null) {
                allowedKey = eq.get("key").toString();
            } else if (range != null && range.size() == 3 && "content-length-range".equals(range.get(0))) {
                // Only the maximum (index 2) is read here. The minimum (index 1) is ignored, and
                // the check below always requires at least one byte, whereas S3 applies the
                // policy's own lower bound.
                max = ((Number) range.get(2)).longValue();
            }
        }
        if (!key.equals(allowedKey)) {
            return Reply.s3Error(403, "AccessDenied", "Invalid according to Policy: Policy Condition failed: [\"eq\", \"$key\", \"" + allowedKey + "\"]");
        }
        if (file.body.length < 1) {
            return Reply.s3Error(400, "EntityTooSmall", "Your proposed upload is smaller than the minimum allowed size.");
        }
        if (file.body.length > max) {
            return Reply.s3Error(400, "EntityTooLarge", "Your proposed upload exceeds the maximum allowed size.");
        }

        Map<String, Object> grant = null;
        Store.Interview owner = null;
        for (Store.Interview iv : store.interviews.values()) {
            for (Object o : iv.uploads) {
                Map<String, Object> g = Json.asObject(o);
                if (g != null && key.equals(g.get("key"))) {
                    grant = g;
                    owner = iv;
                }
            }
        }
        if (grant == null) {
            return Reply.s3Error(403, "AccessDenied", "Access Denied");
        }

        File target = uploadedFile(key);
        Files.createDirectories(target.getParentFile().toPath());
        Files.write(target.toPath(), file.body);
        String md5 = md5(file.body);
        grant.put("received", Json.obj("bytes", (long) file.body.length, "md5", md5,
                "filename", file.filename, "contentType", file.contentType(), "at", now(),
                "path", target.getAbsolutePath()));
        store.save(owner);

        Reply reply = Reply.empty(204);
        reply.headers.set("ETag", "\"" + md5 + "\"");
        reply.headers.set("Location", r.base + "/upload/answers/" + key);
        return reply;
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply notifyUploaded(Req r, String code, String qid) throws IOException, Refusal {
        Store.Interview iv = requireSession(r, code);
        Store.Located l = recordedQuestion(iv, qid);
        r.jsonBody();

        Map<String, Object> grant = null;
        for (Object o : iv.uploads) {
            Map<String, Object> g = Json.asObject(o);
            if (g != null && qid.equals(g.get("question")) && g.get("received") != null && !Json.truthy(g.get("notified"))) {
                grant = g; // the newest one wins
            }
        }
        if (grant == null) {
            throw refuse(400, "UploadNotFound", "No uploaded file was found for this question.");
        }
        grant.put("notified", true);
        Map<String, Object> received = Json.asObject(grant.get("received"));
        String filename = received.get("filename") != null ? received.get("filename").toString()
                : grant.get("key").toString().substring(grant.get("key").toString().lastIndexOf('/') + 1);

        l.question.put("answer", filename);
        l.question.put("uploaded", true);
        iv.answers.put(qid, Json.obj("type", l.question.get("type"), "answer", filename, "key", grant.get("key"),
                "bytes", received.get("bytes"), "md5", received.get("md5"),
                "mediaExtension", r.header("X-HvApi-MediaExtension"),
                "retryCount", r.header("X-HvApi-RetryCount"),
                "uploadBitrate", r.header("X-HvApi-UploadBitrate"),
                "at", now()));
        store.save(iv);
        return Reply.json(201, Json.obj("question", qid, "answer", filename, "key", grant.get("key")));
    }

    // ---------------------------------------------------------------- pages

    private Reply exitPage(String code) {
        Store.Interview iv = store.interview(code);
        String body = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Interview complete</title></head>"
                + "<body><h1>Thank you</h1><p>" + (iv == null ? "Unknown interview." : "Interview " + iv.code
                + " is complete.") + "</p><p>(Stand-in server page.)</p></body></html>\n";
        return new Reply(iv == null ? 404 : 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply stubIndex(Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("about", "Stand-in of the app's REST host (stubs/server). Point the app at it with -Dtelvorio.server=" + r.base);
        out.put("interviews", new ArrayList<>(store.interviews.keySet()));
        out.put("state", r.base + "/stub/interviews/{code}");
        out.put("deeplinks", r.base + "/stub/deeplinks");
        out.put("stateDir", store.stateDir.getAbsolutePath());
        return Reply.json(200, out);
    }

    private Map<String, Object> stateOf(Store.Interview iv) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", iv.code);
        out.put("about", iv.stub.get("about"));
        out.put("logins", (long) loginCount(iv.code));
        out.put("answers", Json.copy(iv.answers));
        out.put("changes", Json.copy(iv.changes));
        out.put("events", Json.copy(iv.events));
        out.put("uploads", Json.copy(iv.uploads));
        out.put("logs", Json.copy(iv.logs));
        out.put("interview", store.clientInterview(iv, getBaseUrl(), true, true));
        return out;
    }

    private static String now() {
        return Instant.now().toString();
    }

}
