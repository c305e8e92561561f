/*
 * Stand-in: part of stubs/server, the stand-in of the app's REST host (not the real service).
 * Holds the interviews read from the data folder and everything the app has sent since: answers,
 * terms and accommodation choices, section and question events, logs, upload grants and uploaded
 * files. Each interview's state is written to the state folder after every change and read back
 * from there when the server starts again with the same state folder.
 */
package com.telvorio.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class Store {

    /** The token that interview data uses for this server's own base url. */
    static final String SERVER_TOKEN = "{{server}}";

    /** A data file name that is an interview: its 14-character code, then .json. */
    static final Pattern INTERVIEW_FILE = Pattern.compile("^[A-Za-z0-9]{14}\\.json$");

    final File dataDir;
    final File stateDir;
    final Map<String, Interview> interviews = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
    final List<Map<String, Object>> deepLinks = new ArrayList<>();
    long nextDeepLinkId = 1;

    /** One interview: its data (changed by what the app sends) and the server's records of it. */
    static final class Interview {
        String code;
        /** The interview JSON as the app gets it, before per-request additions. */
        Map<String, Object> doc;
        /** The data file's "_stub" block: settings for the server, never sent to the app. */
        Map<String, Object> stub;
        List<Object> logs = new ArrayList<>();
        List<Object> events = new ArrayList<>();
        List<Object> uploads = new ArrayList<>();
        /** question id -> what the server recorded about its answer. */
        Map<String, Object> answers = new LinkedHashMap<>();
        /** section id -> start time in epoch millis (from the "interview section started" event). */
        Map<String, Object> sectionStarts = new LinkedHashMap<>();
        List<Object> changes = new ArrayList<>();
    }

    /** A question and the section holding it (null for interviews without sections). */
    static final class Located {
        final Map<String, Object> question;
        final Map<String, Object> section;

        Located(Map<String, Object> question, Map<String, Object> section) {
            this.question = question;
            this.section = section;
        }
    }

    Store(File dataDir, File stateDir) throws IOException {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
        if (!dataDir.isDirectory()) {
            throw new IOException("Data folder not found: " + dataDir);
        }
        Files.createDirectories(stateDir.toPath());
        load();
    }

    // ---------------------------------------------------------------- loading and saving

    private void load() throws IOException {
        File[] files = dataDir.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && INTERVIEW_FILE.matcher(f.getName()).matches()) {
                    loadInterview(f);
                }
            }
        }

        File videosFile = new File(dataDir, "videos.json");
        if (videosFile.isFile()) {
            Map<String, Object> root = readObject(videosFile);
            List<Object> list = Json.asList(root.get("videos"));
            if (list != null) {
                for (Object o : list) {
                    Map<String, Object> v = Json.asObject(o);
                    if (v != null && v.get("id") != null) {
                        videos.put(Json.idOf(v.get("id")), v);
                    }
                }
            }
        }

        File linksFile = new File(dataDir, "deeplinks.json");
        if (linksFile.isFile()) {
            Map<String, Object> root = readObject(linksFile);
            List<Object> list = Json.asList(root.get("deeplinks"));
            if (list != null) {
                for (Object o : list) {
                    Map<String, Object> link = Json.asObject(o);
                    if (link != null) {
                        addDeepLink(link);
                    }
                }
            }
        }
    }

    private void loadInterview(File f) throws IOException {
        String code = f.getName().substring(0, 14).toUpperCase(Locale.ROOT);
        Map<String, Object> parsed;
        try {
            parsed = readObject(f);
        } catch (Json.ParseError e) {
            throw new IOException("Bad JSON in " + f + ": " + e.getMessage(), e);
        }
        Interview iv = new Interview();
        iv.code = code;
        iv.stub = Json.asObject(parsed.get("_stub"));
        if (iv.stub == null) {
            iv.stub = new LinkedHashMap<>();
        }
        iv.doc = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : parsed.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                iv.doc.put(e.getKey(), e.getValue());
            }
        }

        File saved = stateFile(code);
        if (saved.isFile()) {
            Map<String, Object> state = readObject(saved);
            Map<String, Object> doc = Json.asObject(state.get("interview"));
            if (doc != null) {
                iv.doc = doc;
            }
            iv.logs = listOr(state.get("logs"));
            iv.events = listOr(state.get("events"));
            iv.uploads = listOr(state.get("uploads"));
            iv.changes = listOr(state.get("changes"));
            Map<String, Object> answers = Json.asObject(state.get("answers"));
            if (answers != null) {
                iv.answers = answers;
            }
            Map<String, Object> starts = Json.asObject(state.get("sectionStarts"));
            if (starts != null) {
                iv.sectionStarts = starts;
            }
        }
        interviews.put(code, iv);
    }

    private static List<Object> listOr(Object o) {
        List<Object> l = Json.asList(o);
        return l != null ? l : new ArrayList<>();
    }

    private static Map<String, Object> readObject(File f) throws IOException {
        return Json.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    File stateFile(String code) {
        return new File(stateDir, code + ".json");
    }

    /** Writes one interview's state; called after every change the app makes. */
    void save(Interview iv) {
        Map<String, Object> state = Json.obj(
                "_comment", "Stand-in server state for " + iv.code + ": what the app has sent so far.",
                "interview", iv.doc,
                "answers", iv.answers,
                "sectionStarts", iv.sectionStarts,
                "changes", iv.changes,
                "events", iv.events,
                "uploads", iv.uploads,
                "logs", iv.logs);
        try {
            File tmp = new File(stateDir, iv.code + ".json.tmp");
            Files.write(tmp.toPath(), Json.pretty(state).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), stateFile(iv.code).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("stub server: could not save state of " + iv.code + ": " + e);
        }
    }

    // ---------------------------------------------------------------- lookups

    Interview interview(String code) {
        return code == null ? null : interviews.get(code.toUpperCase(Locale.ROOT));
    }

    static List<Map<String, Object>> sections(Map<String, Object> doc) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> list = Json.asList(doc.get("sections"));
        if (list != null) {
            for (Object o : list) {
                Map<String, Object> s = Json.asObject(o);
                if (s != null) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    static List<Map<String, Object>> questionsOf(Object list) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> l = Json.asList(list);
        if (l != null) {
            for (Object o : l) {
                Map<String, Object> q = Json.asObject(o);
                if (q != null) {
                    out.add(q);
                }
            }
        }
        return out;
    }

    /** The interview's questions: those of its sections when it has sections, as the app reads them. */
    static List<Located> allQuestions(Map<String, Object> doc) {
        List<Located> out = new ArrayList<>();
        List<Map<String, Object>> sections = sections(doc);
        if (!sections.isEmpty()) {
            for (Map<String, Object> s : sections) {
                for (Map<String, Object> q : questionsOf(s.get("questions"))) {
                    out.add(new Located(q, s));
                }
            }
        } else {
            for (Map<String, Object> q : questionsOf(doc.get("questions"))) {
                out.add(new Located(q, null));
            }
        }
        return out;
    }

    static Located findQuestion(Map<String, Object> doc, String questionId) {
        for (Located l : allQuestions(doc)) {
            if (questionId.equals(Json.idOf(l.question.get("id")))) {
                return l;
            }
        }
        return null;
    }

    static Map<String, Object> findSection(Map<String, Object> doc, String sectionId) {
        for (Map<String, Object> s : sections(doc)) {
            if (sectionId.equals(Json.idOf(s.get("id")))) {
                return s;
            }
        }
        return null;
    }

    /** Whether a document id is used by one of the interview's questions (practice ones too). */
    static boolean usesDocument(Map<String, Object> doc, String documentId) {
        List<Map<String, Object>> qs = new ArrayList<>();
        for (Located l : allQuestions(doc)) {
            qs.add(l.question);
        }
        qs.addAll(questionsOf(doc.get("practiceQuestions")));
        for (Map<String, Object> q : qs) {
            Map<String, Object> d = Json.asObject(q.get("document"));
            if (d != null && documentId.equals(Json.idOf(d.get("id")))) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the videos the interview shows: opening, closing and question videos. */
    static List<String> videoIds(Interview iv) {
        List<String> ids = new ArrayList<>();
        if (iv.stub.get("openingVideo") != null) {
            ids.add(Json.idOf(iv.stub.get("openingVideo")));
        }
        if (iv.stub.get("closingVideo") != null) {
            ids.add(Json.idOf(iv.stub.get("closingVideo")));
        }
        List<Map<String, Object>> qs = new ArrayList<>();
        for (Located l : allQuestions(iv.doc)) {
            qs.add(l.question);
        }
        qs.addAll(questionsOf(iv.doc.get("practiceQuestions")));
        for (Map<String, Object> q : qs) {
            Map<String, Object> v = Json.asObject(q.get("video"));
            if (v != null && v.get("id") != null) {
                ids.add(Json.idOf(v.get("id")));
            }
        }
        return ids;
    }

    /** Whether an id is a practice question's: its own id, or "practice-N" for one given as text. */
    static boolean isPracticeId(Map<String, Object> doc, String id) {
        List<Object> practice = Json.asList(doc.get("practiceQuestions"));
        if (practice == null || id == null) {
            return false;
        }
        for (int i = 0; i < practice.size(); i++) {
            Map<String, Object> q = Json.asObject(practice.get(i));
            String own = q == null ? "practice-" + i : Json.idOf(q.get("id"));
            if (id.equals(own) || (q != null && own == null && "practice".equals(id))) {
                return true;
            }
        }
        return false;
    }

    static boolean isRecorded(Map<String, Object> question) {
        Object type = question.get("type");
        return "video".equals(type) || "verbal".equals(type);
    }

    static boolean hasAnswer(Map<String, Object> question) {
        Object a = question.get("answer");
        return a != null && !"null".equals(a) && !"no-response".equals(a);
    }

    // ---------------------------------------------------------------- what the app gets

    /**
     * The interview as GET /api/v1/candidates/interviews/{code}/ returns it: the stored document
     * with the counts and flags that follow from what was sent, the server's url filled in, and
     * keys starting with "_" left out.
     */
    Map<String, Object> clientInterview(Interview iv, String base, boolean includeAnswers, boolean includeSections) {
        @SuppressWarnings("unchecked")
        Map<String, Object> out = (Map<String, Object>) Json.copy(iv.doc);
        out.put("code", iv.code);

        long now = System.currentTimeMillis();
        List<Map<String, Object>> sections = sections(out);
        for (Map<String, Object> s : sections) {
            String sid = Json.idOf(s.get("id"));
            Object start = iv.sectionStarts.get(sid);
            if (start instanceof Number && !Json.truthy(s.get("isFinalSubmission"))) {
                s.put("secondsElapsed", (now - ((Number) start).longValue()) / 1000);
            }
        }

        // Attempts per question follow the interview's retry allowance (-1: unlimited) unless the
        // question gives its own; the app reads attemptsAvailable from each question.
        Object allowance = out.get("retryAllowance");
        Long attempts = null;
        if (allowance instanceof Number) {
            long a = ((Number) allowance).longValue();
            attempts = a < 0 ? -1L : a + 1;
        }

        int count = 0;
        int unfinished = 0;
        for (Located l : allQuestions(out)) {
            count++;
            if (!hasAnswer(l.question)) {
                unfinished++;
            }
            fillVideo(l.question, base);
            if (attempts != null) {
                l.question.putIfAbsent("attemptsAvailable", attempts);
            }
        }
        for (Map<String, Object> q : questionsOf(out.get("practiceQuestions"))) {
            fillVideo(q, base);
            if (attempts != null) {
                q.putIfAbsent("attemptsAvailable", attempts);
            }
        }
        if (!sections.isEmpty()) {
            // With sections, the top-level list holds the same questions as the sections.
            List<Object> flat = new ArrayList<>();
            for (Located l : allQuestions(out)) {
                flat.add(Json.copy(l.question));
            }
            out.put("questions", flat);
        }
        out.put("questionCount", (long) count);
        out.put("unfinishedQuestionCount", (long) unfinished);
        // The app reads the survey link as a string on its completion screen; "" when there is none.
        out.putIfAbsent("npsSurveyUrl", "");

        // Taken once every section was submitted, or (without sections) every question answered.
        boolean complete;
        if (!sections.isEmpty()) {
            complete = true;
            for (Map<String, Object> s : sections) {
                complete &= Json.truthy(s.get("isFinalSubmission"));
            }
        } else {
            complete = count > 0 && unfinished == 0;
        }
        out.put("isTaken", Json.truthy(out.get("isTaken")) || complete);

        if (!out.containsKey("hasOpeningVideo")) {
            out.put("hasOpeningVideo", iv.stub.get("openingVideo") != null);
        }
        if (!out.containsKey("hasClosingVideo")) {
            out.put("hasClosingVideo", iv.stub.get("closingVideo") != null);
        }

        if (!includeAnswers) {
            for (Located l : allQuestions(out)) {
                l.question.remove("answer");
            }
            for (Map<String, Object> q : questionsOf(out.get("questions"))) {
                q.remove("answer");
            }
        }
        if (!includeSections) {
            out.remove("sections");
        }
        return fill(out, base);
    }

    private void fillVideo(Map<String, Object> question, String base) {
        Map<String, Object> v = Json.asObject(question.get("video"));
        if (v == null || v.get("id") == null) {
            return;
        }
        Map<String, Object> record = videoRecord(Json.idOf(v.get("id")), base, true, true);
        if (record != null) {
            for (Map.Entry<String, Object> e : record.entrySet()) {
                v.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    /** A video as GET /api/v1/videos/{id}/ returns it, or null when the data has no such video. */
    Map<String, Object> videoRecord(String id, String base, boolean downloadUrls, boolean headUrls) {
        Map<String, Object> v = videos.get(id);
        if (v == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("type", v.get("type"));
        out.put("name", v.get("name"));
        out.put("transcript", v.get("transcript"));
        if (v.get("thumbnail") != null) {
            out.put("thumbnailUrl", base + "/media/" + v.get("thumbnail"));
        }
        out.put("hlsUrl", base + "/media/videos/" + id + "/index.m3u8");
        if (downloadUrls && v.get("mp4") != null) {
            out.put("downloadUrls", Json.obj("mp4", base + "/media/" + v.get("mp4")));
        }
        if (headUrls && v.get("mp4") != null) {
            out.put("downloadHeadUrls", Json.obj("mp4", base + "/media/" + v.get("mp4")));
        }
        return out;
    }

    /** Fills in the server's url and drops keys starting with "_", throughout. */
    @SuppressWarnings("unchecked")
    static <T> T fill(T value, String base) {
        if (value instanceof String) {
            return (T) ((String) value).replace(SERVER_TOKEN, base);
        }
        if (value instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) value;
            m.keySet().removeIf(k -> k.startsWith("_"));
            for (Map.Entry<String, Object> e : m.entrySet()) {
                e.setValue(fill(e.getValue(), base));
            }
            return value;
        }
        if (value instanceof List) {
            List<Object> l = (List<Object>) value;
            for (int i = 0; i < l.size(); i++) {
                l.set(i, fill(l.get(i), base));
            }
            return value;
        }
        return value;
    }

    // ---------------------------------------------------------------- deep links

    Map<String, Object> addDeepLink(Map<String, Object> link) {
        Map<String, Object> copy = new LinkedHashMap<>();
        copy.put("id", nextDeepLinkId++);
        for (Map.Entry<String, Object> e : link.entrySet()) {
            if (!e.getKey().startsWith("_") && !"id".equals(e.getKey())) {
                copy.put(e.getKey(), e.getValue());
            }
        }
        deepLinks.add(copy);
        return copy;
    }
}
