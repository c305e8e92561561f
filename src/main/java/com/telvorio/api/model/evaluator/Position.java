/*
 * Models a position parsed from JSON, with nested permission, custom assessment and option types,
 * and answers the questions callers ask about it from its interview type, rating mode, feature
 * flags and permissions. The static block builds the key and link maps from the class and installs
 * two string parsers for ratingMode and interviewType. These parsers map the server's hyphenated
 * strings onto the enums and fall back to UNKNOWN. Questions and sections are kept in
 * JSONifiableArray holders bound to this object. The inner Cache reads this position's interviews
 * from a JsonGraphBase, folds their cache states into one state, and persists the two offline
 * flags through save on a NetworkCache. The navigation helpers step through question and interview
 * lists to find the next video question or the next interview that is not live-joinable.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.persist.NetworkCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Position extends JSONifiable implements VideoCacheable {

    private static Map<String, JsonKey> jsonKeys;
    private static Map<String, JsonKey> jsonLinks;
    /**
     * Set only through Cache.setRequested and cleared by Cache.delete; getState needs it true
     * before it can report COMPLETE or INCOMPLETE.
     */
    public boolean isOfflineCacheRequested = false;
    // This isn't set from the server - only after saving the data to disk
    // after completing a cache request. This helps determine if we should
    // show the "download more" option.
    public boolean hasCacheSucceededBefore = false;

    /**
     * Starts as a Features built from null, so the is...Enabled delegates below have an object to
     * call before parseAllKeys runs in the constructor.
     */
    public Features features = new Features(null);
    public String title;
    public String modifyDate;
    public String timezone;
    public Summary summary;
    public boolean isDraft;
    public boolean isSample;
    public boolean isBulkUploadInProgress;
    public boolean isExpired;
    public boolean isArchived;
    public String dueDate;
    public String openvueCode;
    public RatingMode ratingMode;
    public String createDate;
    public boolean isOpenvue;
    public int ratingMax;
    public CustomAssessment[] customAssessments;
    public Creator creator;
    public Permissions permissions;
    public boolean audioOnly;
    public InterviewType interviewType;
    public Team team;
    public Account account;
    public String id;
    /**
     * An inner-class instance, so its methods read and write this position's offline flags and
     * call save on this position.
     */
    private Cache offlineCache = new Cache();
    /**
     * Held in a JSONifiableArray bound to this position; callers read and replace the Question
     * array through getQuestions and setQuestions.
     */
    @JsonLink
    private JSONifiableArray<Question> questions =
            new JSONifiableArray<>(this, Question.class);
    /**
     * Same holder pattern as questions, read and replaced through getSections and setSections.
     */
    @JsonLink
    private JSONifiableArray<Section> sections =
            new JSONifiableArray<>(this, Section.class);

    /**
     * Both flags are boxed and may be null; isEditEnabled and isInsightsScoreEnabled read a null
     * flag as false.
     */
    public static class Permissions extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<>();

        static {
            generateJsonVariables(Permissions.class, jsonKeys, null);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        public Boolean canEdit;
        public Boolean canSeeInsightsScores;

        public Permissions(JSONObject json) {
            parseAllKeys(json);
        }

        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Position$Permissions";
        }
    }

    public static class CustomAssessment extends JSONifiable {
        public String name;
        public CustomAssessmentOption[] options;
        public String id;

        public CustomAssessment(JSONObject json) {
            parseAllKeys(json);
        }

        /**
         * Scans options in order and returns the value of the first option whose id matches, or
         * null when none matches; equals is called on the argument, so it must be non-null.
         */
        public String getValue(String id) {
            for (int i = 0; i < options.length; i++) {
                if (id.equals(options[i].id)) return options[i].value;
            }
            return null;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        protected String getLogTag() {
            return "Position$CustomAssessment";
        }
    }

    public static class CustomAssessmentOption extends JSONifiable {
        public String value;
        public String id;

        public CustomAssessmentOption(JSONObject json) {
            parseAllKeys(json);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        protected String getLogTag() {
            return "Position$CustomAssessmentOption";
        }
    }

    /**
     * Tries the exact enum name first, such as "PER_QUESTION", then the hyphenated forms
     * case-insensitively, so "Per-Interview" gives PER_INTERVIEW; any other value gives UNKNOWN
     * instead of throwing.
     */
    private static JsonObjectParser<RatingMode> ratingModeParser =
            new JsonObjectParser<RatingMode>() {
                @Override
                public RatingMode parseObject(Object saveableObject,
                                              JSONObject json, String key)
                        throws ParseException {
                    String ratingMode = json.optString(key);
                    try {
                        return RatingMode.valueOf(ratingMode);
                    } catch (IllegalArgumentException e) {
                        if ("per-question".equalsIgnoreCase(ratingMode)) {
                            return RatingMode.PER_QUESTION;
                        } else if ("per-interview".equalsIgnoreCase(ratingMode)) {
                            return RatingMode.PER_INTERVIEW;
                        }

                        return RatingMode.UNKNOWN;
                    }
                }
            };

    /**
     * Same scheme as the rating parser: the exact enum name first, then "on-demand",
     * "live-recorded" or "live-non-recorded" in any case, else UNKNOWN.
     */
    private static JsonObjectParser<InterviewType> interviewTypeParser =
            new JsonObjectParser<InterviewType>() {
                @Override
                public InterviewType parseObject(Object saveableObject,
                                                 JSONObject json, String key)
                        throws ParseException {
                    String interviewType = json.optString(key);
                    try {
                        return InterviewType.valueOf(interviewType);
                    } catch (IllegalArgumentException e) {
                        if ("on-demand".equalsIgnoreCase(interviewType)) {
                            return InterviewType.ON_DEMAND;
                        } else if ("live-recorded".equalsIgnoreCase(interviewType)) {
                            return InterviewType.LIVE_RECORDED;
                        } else if ("live-non-recorded".equalsIgnoreCase(interviewType)) {
                            return InterviewType.LIVE_NON_RECORDED;
                        }

                        return InterviewType.UNKNOWN;
                    }
                }
            };

    static {
        // The maps must be filled before the two setJsonParser calls. HashMap.get returns null for
        // a name generateJsonVariables did not produce, and the chained call would then throw
        // during class initialization.
        jsonKeys = new HashMap<>();
        jsonLinks = new HashMap<>();

        generateJsonVariables(Position.class, jsonKeys, jsonLinks,
                new HashSet<String>());

        jsonKeys.get("ratingMode").setJsonParser(ratingModeParser);
        jsonKeys.get("interviewType").setJsonParser(interviewTypeParser);
    }

    public Position(JsonGraphBase graph, JSONObject json) throws JSONException {
        parseAllKeys(json);
    }

    public Position(JSONObject json) {
        parseAllKeys(json);
    }

    public Cache getCache() {
        return offlineCache;
    }

    public Question[] getQuestions() {
        return questions.get();
    }

    public JSONifiableArray<Question> getQuestionsArray() {
        return questions;
    }

    public void setQuestions(Question[] questions) {
        this.questions.set(questions);
    }

    public Section[] getSections() {
        return sections.get();
    }

    public JSONifiableArray<Section> getSectionsArray() {
        return sections;
    }

    public void setSections(Section[] sections) {
        this.sections.set(sections);
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    /**
     * True for either live type; ON_DEMAND and UNKNOWN count as not live.
     */
    public boolean isLiveInterview() {
        return interviewType == InterviewType.LIVE_RECORDED
                || interviewType == InterviewType.LIVE_NON_RECORDED;
    }

    public boolean isLiveRecorded() {
        return interviewType == InterviewType.LIVE_RECORDED;
    }

    public boolean isPerInterviewRating() {
        return ratingMode == RatingMode.PER_INTERVIEW;
    }

    public boolean isPerQuestionRating() {
        return ratingMode == RatingMode.PER_QUESTION;
    }

    public boolean isThumbnailsEnabled() {
        return features.isThumbnailsEnabled();
    }

    public boolean isNotesEnabled() {
        return features.isNotesEnabled();
    }

    public boolean isRatingsEnabled() {
        return features.isRatingsEnabled();
    }

    public boolean isRecommendationsEnabled() {
        return features.isRecommendationsEnabled();
    }

    /**
     * Needs both that this position belongs to myAccount and that the feature is on; a null
     * account on either side gives false.
     */
    public boolean isPublicLinkEnabled(Account myAccount) {
        return isFromMyAccount(myAccount) && features.isPublicLinkEnabled();
    }

    public boolean isOnDemandEnabled() {
        return features.isOnDemandEnabled();
    }

    public boolean isMaybeEnabled() {
        return features.isMaybeEnabled();
    }

    public boolean isTagsEnabled() {
        return features.isTagsEnabled();
    }

    /**
     * Needs the feature flag and the canSeeInsightsScores permission; missing permissions or a
     * null flag count as no permission.
     */
    public boolean isInsightsScoreEnabled() {
        boolean canSeeScores = false;
        if (permissions != null && permissions.canSeeInsightsScores != null)
            canSeeScores = permissions.canSeeInsightsScores;

        return features.isInsightsScoreEnabled() && canSeeScores;
    }

    /**
     * Combines the static edit check on this position with account ownership.
     */
    public boolean canEditCustomState(Account myAccount) {
        return isEditEnabled(this) && isFromMyAccount(myAccount);
    }

    /**
     * The required flag counts only while recommendations are enabled, so required with
     * recommendations off gives false.
     */
    public boolean isRecommendationRequired() {
        return features.isRecommendationsEnabled()
                && features.isRecommendationRequired();
    }

    /**
     * Same rule for ratings: required counts only while ratings are enabled.
     */
    public boolean isRatingRequired() {
        return features.isRatingsEnabled() && features.isRatingRequired();
    }

    /**
     * Compares account ids; false when either account object is null.
     */
    public boolean isFromMyAccount(Account myAccount) {
        return myAccount != null && account != null && account.id.equals(myAccount.id);
    }

    /**
     * On-demand is checked on the passed-in Features rather than this position's own, together
     * with edit permission and a non-live interview type.
     */
    public boolean isAddButtonEnabled(Features extFeatures) {
        return isEditEnabled(this) && !isLiveInterview()
                && extFeatures.isOnDemandEnabled();
    }

    public boolean hasCodeVueQuestions() {
        return hasQuestionsOfType(Question.Type.CODEVUE);
    }

    /**
     * Returns false while questions are not loaded (null); otherwise returns true at the first
     * question whose type matches.
     */
    public boolean hasQuestionsOfType(Question.Type type) {
        Question[] questions = getQuestions();
        if (questions == null) return false;

        for (Question q : questions) {
            if (q.type == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasQuestionsOfType, an unloaded question array counts as a match, so the answer is
     * true until questions arrive and then reflects their real types.
     */
    public boolean hasQuestionsOfTypeOrNotLoadedYet(Question.Type type) {
        if (getQuestions() == null) return true;

        return hasQuestionsOfType(type);
    }

    public List<Interview> getInterviews(JsonGraphBase graph) {
        return graph.getInterviews(this);
    }

    /**
     * Both counts read from summary and give 0 when no summary was parsed.
     */
    public int getEvaluatedCount() {
        return summary != null ? summary.evaluatedInterviewCount : 0;
    }

    public int getInterviewCount() {
        return summary != null ? summary.completedInterviewCount : 0;
    }

    /**
     * Null-safe on the position, its permissions and the boxed canEdit; any missing piece gives
     * false.
     */
    public static boolean isEditEnabled(Position p) {
        boolean isEditEnabled = false;
        if (p != null && p.permissions != null && p.permissions.canEdit != null)
            isEditEnabled = p.permissions.canEdit;

        return isEditEnabled;
    }

    /**
     * Searches strictly after qIdx, so passing -1 finds the first video question. With types
     * [ESSAY, VIDEO, VIDEO], qIdx 0 gives 1, qIdx 1 gives 2 and qIdx 2 gives -1. Null entries and
     * null types are skipped, and an unloaded array gives -1.
     */
    public int getNextVideoQuestion(int qIdx) {
        Question[] qs = getQuestions();
        qIdx++;

        while (qs != null && qIdx < qs.length) {
            Question q = qs[qIdx];
            if (q != null && q.type != null
                    && q.type == Question.Type.VIDEO) {
                return qIdx;
            }
            qIdx++;
        }

        return -1;
    }

    /**
     * Steps from currentIdx by direction, skipping live-joinable interviews, and returns the first
     * other index. With 4 interviews, currentIdx 1, direction 1, index 2 joinable and 3 not, the
     * result is 3. Running off the end gives -1, and running off the start with direction -1 ends
     * at -1.
     */
    public int getNextPlayableInterviewIdx(List<Interview> interviews, int currentIdx, int direction) {
        // An empty list returns -1 before any stepping.
        if (interviews.size() == 0) {
            return -1;
        }

        int nextIndex = currentIdx + direction;

        while (nextIndex >= 0 && nextIndex < interviews.size()) {
            if (!interviews.get(nextIndex).isLiveJoinable()) {
                return nextIndex;
            }
            nextIndex += direction;
        }

        if (nextIndex >= interviews.size()) {
            return -1;
        }

        return nextIndex;
    }

    /**
     * Wraps the index search, turning -1 into null.
     */
    public Interview getNextPlayableInterview(List<Interview> interviews, int currentIdx, int direction) {
        int nextIndex = getNextPlayableInterviewIdx(interviews, currentIdx, direction);

        if (nextIndex != -1) {
            return interviews.get(nextIndex);
        }

        return null;
    }

    public boolean hasCustomAssessment() {
        return customAssessments != null && customAssessments.length > 0;
    }

    /**
     * Only the first assessment is returned; null when none were parsed.
     */
    public CustomAssessment getCustomAssessment() {
        if (customAssessments == null) {
            return null;
        }

        return customAssessments[0];
    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    @Override
    protected Map<String, JsonKey> getJsonLinkArray() {
        return jsonLinks;
    }

    @Override
    public String getLogTag() {
        return "Position";
    }

    public enum RatingMode {
        PER_QUESTION,
        PER_INTERVIEW,
        UNKNOWN
    }

    public enum InterviewType {
        ON_DEMAND,
        LIVE_RECORDED,
        LIVE_NON_RECORDED,
        UNKNOWN
    }

    public class Cache {

        /**
         * Folds the states of interviews that are able to cache. Interviews that cannot cache are
         * skipped, so allComplete stays true when none can. Precedence is: any error, then all
         * complete while requested, then an earlier success, then requested, then some complete,
         * else NONE. Example: requested, two interviews COMPLETE and one INCOMPLETE, with no
         * earlier success, gives INCOMPLETE; after onDownloadComplete the same mix gives
         * COMPLETE_HAS_MORE.
         */
        public CacheState getState(JsonGraphBase graph) {
            List<Interview> interviews = getInterviews(graph);

            // No interviews at all gives NONE, whatever the request flags say.
            if (interviews.size() == 0) {
                return CacheState.NONE;
            }

            boolean allComplete = true;
            boolean hasError = false;
            boolean hasComplete = false;

            for (Interview i : interviews) {
                if (i.getCache().isAbleToCache()) {
                    CacheState state = i.getCache().getState();
                    hasError |= state == CacheState.INCOMPLETE_HAS_ERROR;
                    hasComplete |= state == CacheState.COMPLETE;
                    allComplete &= state == CacheState.COMPLETE;
                }
            }

            if (hasError) {
                return CacheState.INCOMPLETE_HAS_ERROR;
            } else if (allComplete && isOfflineCacheRequested) {
                return CacheState.COMPLETE;
            } else if (hasCacheSucceededBefore) {
                return CacheState.COMPLETE_HAS_MORE;
            } else if (isOfflineCacheRequested) {
                return CacheState.INCOMPLETE;
            } else if (hasComplete) {
                return CacheState.UNSTARTED_HAS_MORE;
            } else {
                return CacheState.NONE;
            }
        }

        /**
         * Any state other than NONE, including an error state, counts as having data.
         */
        public boolean hasData(JsonGraphBase graph) {
            return getState(graph) != CacheState.NONE;

        }

        public boolean isComplete(JsonGraphBase graph) {
            return getState(graph) == CacheState.COMPLETE;
        }

        public boolean isRequested() {
            return isOfflineCacheRequested;
        }

        /**
         * Turning the request on or off clears the earlier-success flag, so COMPLETE_HAS_MORE is
         * not reported until the next onDownloadComplete; both flags are saved at once.
         */
        public void setRequested(NetworkCache networkCache, boolean isRequested) {
            isOfflineCacheRequested = isRequested;
            hasCacheSucceededBefore = false;
            Position.this.save(networkCache);
        }

        /**
         * Records a finished download and persists it; setRequested and delete clear this flag
         * again.
         */
        public void onDownloadComplete(NetworkCache networkCache) {
            hasCacheSucceededBefore = true;
            Position.this.save(networkCache);
        }

        /**
         * Deletes each interview's cache first, then clears both flags and saves; afterwards
         * getState depends only on what the interviews themselves still report.
         */
        public void delete(JsonGraphBase graph, NetworkCache networkCache) {
            for (Interview interview : getInterviews(graph)) {
                interview.getCache().delete(networkCache);
            }
            hasCacheSucceededBefore = false;
            isOfflineCacheRequested = false;

            Position.this.save(networkCache);
        }

        /**
         * Runs on a new background thread. It computes the combined state first, then sums each
         * interview's byte size and video count, and calls the listener on that same background
         * thread rather than the caller's.
         */
        public void getStatsThreaded(
                final JsonGraphBase jsonGraph,
                final Interview.OnCacheStatsAvailable onCacheStatsAvailable) {
            (new Thread() {
                @Override
                public void run() {
                    super.run();

                    long cacheSize = 0;
                    int videoCount = 0;
                    CacheState state = Cache.this.getState(jsonGraph);

                    for (Interview i : getInterviews(jsonGraph)) {
                        Interview.CacheStats stats = i.getCache().getStatsSerially();
                        cacheSize += stats.cacheSizeInBytes;
                        videoCount += stats.videoCount;
                    }

                    onCacheStatsAvailable.onCacheStatsAvailable(new Interview.CacheStats
                            (videoCount, cacheSize, state));
                }
            }).start();
        }
    }
}
