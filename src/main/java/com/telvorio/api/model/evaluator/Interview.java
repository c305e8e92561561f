/*
 * Models an interview parsed from JSON through the key tables built in the static initializer,
 * holding candidate fields plus answers, sessions, comments and assessments in linked arrays. The
 * inner Cache tracks offline copies of the interview's videos. Each copy is a file named from the
 * interview id and a slot index, inside a directory set through setCacheDir. The cache state is
 * worked out lazily from the request flag, the failure flag and which files exist. Status strings
 * go through a tolerant parser that maps several spellings to InterviewStatus. The owning Position
 * comes from the constructor's parent or from initGraph, which looks it up by positionId.
 */
package com.telvorio.api.model.evaluator;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.Video;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.views.TabQuoteSpan;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Interview extends JSONifiable implements VideoCacheable{

    /**
     * Shared by every interview and null until setCacheDir runs, so any Cache method that builds a
     * file path needs it set first.
     */
    private static File interviewCacheDir;

    /**
     * Each linked array is created with this interview as its owner and the element class it
     * holds.
     */
    @JsonLink
    private JSONifiableArray<ThirdPartyAssessment> assessments = new JSONifiableArray<ThirdPartyAssessment>(this,ThirdPartyAssessment.class);

    @JsonLink
    private JSONifiableArray<Answer> answers = new JSONifiableArray<Answer>(this,Answer.class);

    @JsonLink
    private JSONifiableArray<Comment> comments = new JSONifiableArray<>(this,Comment.class);

    @JsonLink
    private JSONifiableArray<Session> sessions = new JSONifiableArray<Session>(this,Session.class);

    /**
     * Snapshot of the cache at one moment: how many slot files exist, their summed size in bytes,
     * and the state at that time.
     */
    public static class CacheStats {
        public final int videoCount;
        public final long cacheSizeInBytes;
        public final CacheState state;

        public CacheStats(int videoCount, long cacheSizeInBytes, CacheState state) {
            this.videoCount = videoCount;
            this.cacheSizeInBytes = cacheSizeInBytes;
            this.state = state;
        }
    }

    public interface OnCacheStatsAvailable {
        void onCacheStatsAvailable(CacheStats stats);
    }

    /**
     * Inner (non-static) class, so it reads and writes the enclosing interview's
     * isOfflineCacheRequested and hasCacheRequestFailed flags; state holds the last result of
     * refreshStatus.
     */
    public class Cache{
        private CacheState state = null;

        /**
         * When caching was never requested this returns NONE without touching the stored state;
         * otherwise the state is computed on first use and reused until refreshStatus,
         * onDownloadComplete or delete replaces it.
         */
        public CacheState getState(){
            if(!Interview.this.isOfflineCacheRequested)
                return CacheState.NONE;
            if(state == null)
                refreshStatus();
            return state;
        }


        public boolean isCached(){
            return getState() == CacheState.COMPLETE;
        }

        public boolean isAbleToCache(){
            // Only interviews whose parsed status is COMPLETE qualify for caching.
            return status == InterviewStatus.COMPLETE;
        }

        /**
         * True when every slot up to getAnswerCount has a video object; a count of zero gives
         * true.
         */
        public boolean interviewVideosReadyForCaching() {
            int answerCount = getAnswerCount();
            for (int i = 0; i < answerCount; i++) {
                if (getVideoToCache(i) == null)
                    return false;
            }
            return true;
        }

        public Video getVideoToCache(int index) {
            Answer[] ans = getAnswers();
            List<Session> sessions = getSessions();
            // An answer at the index wins when the answers cover it; otherwise the session at the
            // same index is used, so sessions must reach any index past the answers.
            return (ans != null && index < ans.length) ? ans[index].video : sessions.get(index).video;
        }

        /**
         * Setting the request either way clears the failure flag, so a new attempt does not start
         * in the error state; the stored state is left as is until refreshStatus.
         */
        public void setRequested(boolean requested){
            isOfflineCacheRequested = requested;
            hasCacheRequestFailed = false;
        }

        public boolean isRequested(){
            return isOfflineCacheRequested;
        }
        
        public boolean isVideoCached(int index){
            return getFile(index).exists();
        }

        /**
         * Answers take precedence; a slot past the answers needs caching only if its session has a
         * video, and with neither list the slot counts as required.
         */
        public boolean isCacheRequired(int index){
            Answer[] ans = getAnswers();
            if(ans != null && index < ans.length)
                return ans[index].isVideoAnswer();
            List<Session> sessions = getSessions();
            if(sessions != null)
                return sessions.get(index).video != null;
            return true;
        }

        public String getVideoName(int index){
            // For example, id "abc" and index 2 give "abc_2.mp4", one file per interview and slot.
            return id+"_"+index+".mp4";
        }

        public boolean hasAnswerCount(){
            return getAnswers() != null || getSessions() != null;
        }

        public int getAnswerCount(){
            Answer[] ans = getAnswers();
            List<Session> sessions = getSessions();
            int a1 = 0, a2 = 0;
            if(ans != null)
                a1 = ans.length;
            if(sessions != null)
                a2 = sessions.size();
            // The larger list sets the slot count, so index loops cover both answers and sessions;
            // 3 answers and 5 sessions give 5 slots.
            return Math.max(a1,a2);
        }

        public File getFile(int index){
            return new File(getCacheDir(),getVideoName(index));
        }

        /**
         * Removes every slot's file, resets the stored state to NONE and clears the request, then
         * persists through save only when a request had been recorded.
         */
        public void delete(NetworkCache cache){
            int answerCount = getAnswerCount();
            for(int i=0; i<answerCount; i++)
                getFile(i).delete();
            // Captured before the flag is cleared, so the save decision reflects the state before
            // deletion.
            boolean wasRequested = isOfflineCacheRequested;

            state = CacheState.NONE;
            isOfflineCacheRequested = false;

            if(wasRequested)
                save(cache);
        }

        public void onDownloadComplete(){
            refreshStatus();
        }

        public void onRequestFailed(){
            hasCacheRequestFailed = true;
        }

        /**
         * NONE when there is no answer or session list, or no request; otherwise COMPLETE only if
         * every required slot has its file, with slots that need no caching skipped.
         */
        public void refreshStatus() {
            boolean cacheComplete = false;
            int answerCount = getAnswerCount();
            if (hasAnswerCount() && isOfflineCacheRequested) {
                cacheComplete = true;
                for (int i = 0; i < answerCount; i++) {
                    if (isCacheRequired(i))
                        cacheComplete &= getFile(i).exists();
                }
            } else {
                state = CacheState.NONE;
                return;
            }

            // For example, with 3 slots where slot 1 needs no video: files 0 and 2 present give
            // COMPLETE; file 2 missing gives INCOMPLETE_HAS_ERROR if a failure was flagged, else
            // INCOMPLETE.
            if (cacheComplete)
                state = CacheState.COMPLETE;
            else if (!cacheComplete && hasCacheRequestFailed)
                state = CacheState.INCOMPLETE_HAS_ERROR;
            else
                state = CacheState.INCOMPLETE;
        }

        /**
         * Computes the stats on a new background thread and calls the listener on that same
         * thread, so a caller that touches views must switch threads itself.
         */
        public void getStatsThreaded(final OnCacheStatsAvailable onCacheStatsAvailable) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    onCacheStatsAvailable.onCacheStatsAvailable(getStatsSerially());
                }
            }.start();
        }

        /**
         * Counts every existing slot file, including slots that do not need caching, and sums
         * their lengths as a long.
         */
        public CacheStats getStatsSerially() {
            int fileCount = 0;
            long size = 0;
            int answerCount = getAnswerCount();
            for (int i = 0; i < answerCount; i++) {
                File f = getFile(i);
                if (f.exists()) {
                    fileCount++;
                    size += f.length();
                }
            }

            return new CacheStats(fileCount, size, getState());
        }
    }


    /**
     * Nested result block with its own key table, filled from the JSON passed to the constructor.
     */
    public static class Results extends JSONifiable {
        public String takenDate;
        public Double averageCodevueScore;

        private static Map<String, JsonKey> jsonKeys = new HashMap<>();
        static {
            generateJsonVariables(Results.class, jsonKeys, null, null);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        public Results(JSONObject json) {
            parseAllKeys(json);
        }
    }

    public enum InterviewStatus {
        NOT_STARTED,INCOMPLETE,PROCESSING,COMPLETE,IN_PROGRESS,INVALID
    }

    public String code = null;

    public String id = null;

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    @Override
    protected Map<String, JsonKey> getJsonLinkArray() {
        return jsonLinks;
    }

    public static class CustomState extends JSONifiable implements Serializable {
        public String id;
        public String name;
        public String color;
        public String icon;

        public CustomState(JSONObject json) {
            parseAllKeys(json);
        }

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        static {
            generateJsonVariables(CustomState.class, jsonKeys, null, null);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        /**
         * A null or unparseable color string yields 0, which as an ARGB int is fully transparent.
         */
        public int getColor() {
            if (color == null)
                return 0; //Color.TRANSPARENT;

            try {
                return Color.parseColor(this.color);
            } catch (IllegalArgumentException e) {
                return 0; //Color.TRANSPARENT;
            }
        }
    }

    /**
     * Tries the exact enum name first, then case-insensitive lowercase forms with or without a
     * hyphen; "in-progress" and "InProgress" both give IN_PROGRESS, and anything unrecognised,
     * including a missing key, gives INVALID.
     */
    static private JsonObjectParser<InterviewStatus> statusParser = new JsonObjectParser<InterviewStatus>() {
        @Override
        public InterviewStatus parseObject(Object parent, JSONObject json, String key) throws ParseException {
            String statusStr = json.optString(key);
            try {
                return InterviewStatus.valueOf(statusStr);
            } catch (IllegalArgumentException e) {
                if ("complete".equalsIgnoreCase(statusStr))
                    return InterviewStatus.COMPLETE;
                if ("incomplete".equalsIgnoreCase(statusStr))
                    return InterviewStatus.INCOMPLETE;
                if ("processing".equalsIgnoreCase(statusStr))
                    return InterviewStatus.PROCESSING;
                if ("not-started".equalsIgnoreCase(statusStr) || "notstarted".equalsIgnoreCase(statusStr))
                    return InterviewStatus.NOT_STARTED;
                if ("in-progress".equalsIgnoreCase(statusStr) || "inprogress".equalsIgnoreCase(statusStr))
                    return InterviewStatus.IN_PROGRESS;
                return InterviewStatus.INVALID;
            }
        }
    };

    public static JsonObjectParser<InterviewStatus> getStatusParser() {
        return statusParser;
    }



    /**
     * Each Evaluation is built with the parent cast to Interview, so this parser only works for
     * Interview owners; any JSON error is printed and rethrown as ParseException.
     */
    static private JsonObjectParser<Evaluation[]> evaluationsParser = new JsonObjectParser<Evaluation[]>() {
        @Override
        public Evaluation[] parseObject(Object parent, JSONObject json, String key) throws ParseException{
            try {
                JSONArray evaluationsJson = json.getJSONArray(key);
                Evaluation[] array = new Evaluation[evaluationsJson.length()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = new Evaluation((Interview)parent,evaluationsJson.getJSONObject(i));
                }
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ParseException("Could not parse evaluations.");
            }
        }
    };

    static{
        // Builds the key and link tables from this class's fields, then attaches the custom
        // parsers; the get calls need keys named "status" and "evaluations" to be present in the
        // table.
        generateJsonVariables(Interview.class, jsonKeys, jsonLinks,new HashSet<String>());
        jsonKeys.get("status").setJsonParser(statusParser);
        jsonKeys.get("evaluations").setJsonParser(evaluationsParser);
    }

    public ArrayList<Session> getSessions() {
        // Returns a new list copied from the stored array, so changes to it leave the sessions
        // untouched; null when no sessions are set.
        return (this.sessions.get() != null) ? new ArrayList<Session>(Arrays.asList(sessions.get())) : null;
    }

    /**
     * Matches on question id; answers with no question are skipped, and a null question or empty
     * array gives null.
     */
    public Answer getAnswerForQuestion(Question question) {
        Answer[] answerArray = getAnswersArray().get();
        int n;
        if (question == null || answerArray == null || answerArray.length == 0)
            return null;

        n = answerArray.length;

        for (int i = 0; i < n; i++) {
            if ((answerArray[i].question != null) && answerArray[i].question.id.equals(question.id))
                return answerArray[i];
        }
        return null;
    }

    /**
     * Finds the first finished session strictly after sessionPos, so passing -1 searches from the
     * start; with sessions [unfinished, finished], getNextSession(-1) returns 1, and no match
     * gives -1.
     */
    public int getNextSession(int sessionPos) {
        List<Session> sessions = getSessions();
        Session temp;
        while (sessions != null && ++sessionPos < sessions.size())
            if ((temp = sessions.get(sessionPos)) != null && temp.isFinished())
                return sessionPos;
        return -1;
    }

    public JSONifiableArray<Session> getSessionArray(){
        return sessions;
    }

    public JSONifiableArray<Answer> getAnswersArray() {
        return answers;
    }

    
    public Answer getAnswer(String answerId) {
        if(getAnswersArray() == null)
            return null;
        if(getAnswersArray().size() == 0)
            return null;
        return getAnswersArray().get(answerId);
    }

    public int getIndexOf(Answer answer){
        // Returns -1 when the answer is absent or the array is null.
        return ArrayUtils.indexOf(getAnswersArray().get(), answer);
    }

    /**
     * Needs a non-null answer array and answerId; because answerId.equals is used, answers with a
     * null id never match.
     */
    public int getIndexOfAnswerId(String answerId){
        Answer[] answerArray = getAnswersArray().get();
        int i = 0;
        for(Answer a : answerArray){
            if(answerId.equals(a.id))
                return i;
            i++;
        }
        return -1;
    }

    public JSONifiableArray<Comment> getComments() {
        return comments;
    }

    public JSONifiableArray<ThirdPartyAssessment> getThirdPartyAssessmentsArray() {
        return assessments;
    }

    /**
     * Shared with Cache: the request flag gates every state computation, and the failure flag
     * picks INCOMPLETE_HAS_ERROR.
     */
    public boolean isOfflineCacheRequested = false;
    public boolean hasCacheRequestFailed = false;
    private Cache offlineCache = new Cache();


    public Cache getCache(){
        return offlineCache;
    }

    public ThirdPartyAssessment[] getThirdPartyAssessments() {
        return assessments.get();
    }

    public String firstName;
    public String lastName;
    public String fullName;
    public String email;
    public String resumeId;
    public String positionId;
    public String phone;
    public String website;
    public boolean videoEnabled;
    public boolean hasShakerIntegration;
    public boolean isShakerIntegrationDisabled;
    public boolean isOpenvue;
    public EvaluationInfo evaluationInfo;
    public Position position;
    public Document documents[];
    public Video video;

    public CustomState customState;
    public InterviewStatus status;
    public String createDate;
    public String startTime;
    public String publicLink;
    public Evaluation[] evaluations;
    public Evaluation myEvaluation;
    public Tag tags[];
    public Results results;
    public Boolean liveInterviewChatRecorded;
    public Boolean liveInterviewUsedWhiteboard;

    public Interview(JSONObject json) {
        parseAllKeys(json);
    }

    public static File getCacheDir() {
        return interviewCacheDir;
    }

    /**
     * Creates the directory, including any missing parents, if it does not exist yet.
     */
    public static void setCacheDir(File dir) {
        Interview.interviewCacheDir = dir;
        if(!Interview.interviewCacheDir.exists())
            Interview.interviewCacheDir.mkdirs();
    }

    public Interview(JSONifiable parent, @SuppressWarnings("SameParameterValue") JSONObject json) {
        prefParent = parent;
        // Keeps the parent's id so initGraph can reattach the position later from the graph.
        positionId = parent.getId();
        parseAllKeys(json);
    }

    @Override
    public void initGraph(JsonGraphBase graph) {
        // Replaces the parent with the graph's position for positionId; a null positionId yields a
        // null parent.
        prefParent = graph.getPosition(positionId);

    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Joins tag names with ", "; empty when there are no tags.
     */
    public String getTagString() {
        String tagString = "";
        if (tags != null) {
            StringBuilder tagSB = new StringBuilder();
            for (Tag tag : tags) {
                if (tagSB.length() > 0)
                    tagSB.append(", ");
                tagSB.append(tag.name);
            }
            tagString = tagSB.toString();
        }
        return tagString;
    }

    public boolean hasTagString(String tagString) {
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag.name.equals(tagString))
                    return true;
            }
        }
        return false;
    }

    public String getTakenDate() {
        return (results != null) ? results.takenDate : null;
    }

    /**
     * Pairs answers and questions by index up to the shorter list and counts only multiple-choice
     * pairs whose answer carries a correct value; 4 pairs with 2 qualifying and 1 correct give
     * 0.5, and no qualifying pair gives null.
     */
    public Double getCorrectPercentage() {
        Question[] questions = getPrefParent().getQuestions();
        if (getAnswers() != null && questions != null) {
            int realCorrect = 0, maxCorrect = 0;
            for (int i=0; (i < getAnswers().length) && (i < questions.length); i++) {
                if (questions[i].type == Question.Type.MULTIPLE_CHOICE
                        && getAnswers()[i].hasCorrect(questions[i])) {
                    if (getAnswers()[i].isCorrect(questions[i]))
                        realCorrect++;
                    maxCorrect++;
                }
            }
            return (maxCorrect == 0) ? null : ((double) realCorrect) / maxCorrect;
        } else {
            return null;
        }
    }

    public Date getStartTime(Context context) {
        return (startTime != null) ? ViewUtils.getDate(context, startTime) : null;
    }

    public boolean isLiveJoinable() {
        // Needs a Position parent; only not-started, in-progress and incomplete interviews of a
        // live position can be joined.
        return (status == InterviewStatus.NOT_STARTED || status == InterviewStatus.IN_PROGRESS || status == InterviewStatus.INCOMPLETE) && getPrefParent().isLiveInterview();
    }

    public String getAnswerId(int num) {
        Answer answer = getAnswer(num);
        return (answer != null) ? answer.id : null;
    }

    public Answer getAnswer(int position) {
        Answer[] answerArray = getAnswersArray().get();
        // Out-of-range or negative positions give null instead of throwing.
        return (answerArray != null && position >= 0 && position < answerArray.length) ?
                answerArray[position] : null;
    }

    public String getThumbnailUri(int position) {
        Answer a = getAnswer(position);
        return (a != null && a.video != null) ? a.video.thumbnailUrl : null;
    }

    public Spanned getResponseText(int num, Html.TagHandler tagHandler) {
        Answer a = getAnswer(num);
        // A missing answer or answer text passes null on to the span converter.
        return TabQuoteSpan.convertQuoteSpansToTabQuoteSpans((a != null && a.answer != null)
                ? Html.fromHtml(a.answer, null, tagHandler) : null);
    }

    public double getRating(int num) {
        Answer a = getAnswer(num);
        return (a != null) ? a.getRating() : 0;
    }

    public void setPrefParent(Position position) {
        prefParent = position;
    }

    /**
     * The answers held in the answers array; null when there are none, or when the array itself
     * was never set (as for an instance built by Gson).
     */
    public Answer[] getAnswers() {
        return answers != null ? answers.get() : null;
    }

    public void setAnswers(Answer[] answers) {
        this.answers.set(answers);
    }

    public void setSessions(Session[] sessions) {
        this.sessions.set(sessions);
    }

    @Override
    public Position getPrefParent() {
        return (Position) prefParent;
    }

    public boolean isMultiSession() {
        return (sessions.size() > 1);
    }

    public Session getSessionById(String id) {
        if (id == null)
            return null;
        // Looks sessions up by id, and only when at least one session is present.
        return (sessions.size() > 0) ? sessions.get(id) : null;
    }

    public boolean hasSession(String sessionId) {
        if (sessionId == null)
            return false;
        return (sessions.size() > 0) && (sessions.get(sessionId) != null);
    }


    public boolean hasEvaluatedCustomAssessment() {
        return myEvaluation != null && myEvaluation.customAssessmentEvaluations != null
                && myEvaluation.customAssessmentEvaluations.length > 0;
    }

    public Evaluation.CustomAssessment getCustomAssessment() {
        // Returns the first custom assessment of this evaluator's own evaluation, or null when
        // there is none.
        return  hasEvaluatedCustomAssessment()? myEvaluation.customAssessmentEvaluations[0]:null;
    }


    @Override
    public String getLogTag() {
        return "Interview";
    }

}
