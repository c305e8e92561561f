/*
 * Parses an interview description from JSON into public fields and typed Question, Section, Brand
 * and Terms objects, then fills defaults and links each parsed question back to this interview.
 * Construction runs in a fixed order: the superclass's generic key mapping, then the hand-written
 * key loop, then defaulting, linking and practice-question typing. That order lets the later steps
 * rely on questions and practiceQuestions being non-null. The query methods walk sections when any
 * exist and fall back to the flat questions array otherwise, keeping practice questions apart.
 * serializeToJson writes fields back under the same keys the constructor reads.
 */
package com.telvorio.api.model;

import android.content.Context;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.live.TurnServer;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Interview extends JSONifiable {
    // Interview Attributes
    private static final String KEY_POSITION = "position";
    private static final String KEY_CANDIDATE = "candidate";
    private static final String KEY_INTERVIEWER = "interviewer";
    private static final String KEY_QUESTIONS = "questions";

    private static final String KEY_EULA = "EULA";
    private static final String KEY_TERMS = "terms";

    // JSON Attributes
    private static final String KEY_HAS_OPENING_VIDEO = "hasOpeningVideo";
    private static final String KEY_HAS_CLOSING_VIDEO = "hasClosingVideo";
    private static final String KEY_MIN_DURATION = "minDuration";
    private static final String KEY_ESTIMATED_MIN_TO_COMPLETE = "estimatedMinutesToComplete";
    private static final String KEY_SECONDS_TO_PREPARE = "secondsToPrepare";
    /**
     * Sentinel value for retryAllowance; its field name is added to ignoredKeys in the static
     * block.
     */
    public static final int UNLIMITED_RETRY_ALLOWANCE = -1;
    private static final String KEY_RETRY_ALLOWANCE = "retryAllowance";

    private static final String KEY_CODE = "code";
    private static final String KEY_QUESTION_COUNT = "questionCount";
    private static final String KEY_UNFINISHED_QUESTION_COUNT = "unfinishedQuestionCount";
    private static final String KEY_PRACTICE_QUESTIONS = "practiceQuestions";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_LAST_MODIFIED = "lastModified";

    private static final String KEY_IS_CANCELED = "isCancelled";
    private static final String KEY_IS_TAKEN = "isTaken";
    private static final String KEY_IS_SAMPLE = "isSample";
    private static final String KEY_LIVE_ALLOW_MOBILE = "liveAllowMobile";
    private static final String KEY_USE_WEBRTC = "useWebrtc";
    private static final String KEY_NPS_SURVEY_URL = "npsSurveyUrl";
    private static final String KEY_HOST = "host";
    private static final String KEY_DUE_DATE = "dueDate";
    private static final String KEY_TERMS_ACCEPTANCE_REQUIRED = "termsAcceptanceRequired";
    private static final String KEY_EU_CONSENT_REQUIRED = "termsEuConsentRequired";
    private static final String KEY_SECTIONS = "sections";
    private static final String KEY_CANDIDATE_REQUESTED_MORE_TIME = "candidateRequestedMoreTime";
    private static final String KEY_SPECIAL_ACCOMMODATIONS_APPLIED = "specialAccommodationsApplied";

    private static final String TAG = "Interview";

    public String code = null;
    public String host = null;
    public String eula = null;
    public String position = null;
    public String candidate = null;
    public String interviewer = null;
    public Question[] questions = null;
    public Question[] practiceQuestions = null;

    public String streamServer = null;
    public String authToken = null;
    public String testAuthToken = null;
    public Integer secondsToPrepare = null;
    public Integer minDuration = null;
    public Integer estimatedMinutesToComplete = null;
    public Integer interviewDurationMinutes = null;
    /**
     * Null until the constructor runs, where a missing key becomes 0. Each question without its
     * own attemptsAvailable then gets retryAllowance + 1 attempts.
     */
    public Integer retryAllowance = null;
    public Boolean hasOpeningVideo = null;
    public Boolean hasClosingVideo = null;
    public Boolean isCanceled = null;
    public Boolean isTaken = null;
    public Boolean isPastDue = null;
    public Boolean isAvailable = null;
    public Boolean allTermsAccepted = null;
    public Brand brand = null;
    public boolean isSample = false;
    /**
     * Assigned only when the liveAllowMobile key is present, so a non-null value, even false, is
     * what isLiveInterview treats as a live interview.
     */
    public Boolean liveAllowMobile = null;
    public boolean useWebrtc = false;
    public boolean allowChat = false;
    public String npsSurveyUrl = null;
    public String dueDate = null;
    public String liveInterviewStartTime = null;
    public String liveInterviewRoomName = null;

    public String liveInterviewAudioMode;
    public boolean termsAcceptanceRequired = false;
    public boolean termsEuConsentRequired = false;
    public Terms terms = null;
    public TurnServer[] turnServers = null;
    public boolean isReady = false;
    public boolean candidateRequestedMoreTime = false;
    public boolean allowNeedMoreTime;
    public boolean specialAccommodationsApplied = false;

    public boolean maybe_recommendations_allowed = false;
    public boolean notes_allowed = false;
    public boolean recommendations_allowed = false;
    public boolean ratings_allowed = false;
    public int grading_scale = 5;
    public Section[] sections;
    public Accessibility accessibilityModalConfig;

    public Integer liveInterviewDurationMinutes = null;
    public Integer liveInterviewParticipantCount = null;
    public boolean liveInterviewVideoEnabled = true;
    public Boolean askParticipantsForMos = false;
    public Session[] sessions = null;
    private boolean hasSeenPracticeQuestion;

    // JSON Mapping Variables
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    private static Set<String> ignoredKeys = new HashSet<String>();

    // Static Variable Block
    static {
        // These keys are parsed by hand in the constructor into Question arrays and a Terms
        // object, so they go into the ignored set passed to generateJsonVariables alongside
        // jsonKeys.
        ignoredKeys.add(KEY_QUESTIONS);
        ignoredKeys.add(KEY_PRACTICE_QUESTIONS);
        ignoredKeys.add(KEY_TERMS);
        ignoredKeys.add("UNLIMITED_RETRY_ALLOWANCE");
        generateJsonVariables(Interview.class, jsonKeys, ignoredKeys);
    }

    /**
     * Returns the shared static map, so all Interview instances use one mapping.
     */
    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    /**
     * Round out the Interview object by connecting the children question objects to the interview
     * @param json the cached interview data
     * @throws JSONException
     */
    public Interview(Context androidContext, JSONObject json) throws JSONException, ParseException {
        Integer questionCount = null;
        Integer unfinishedQuestionCount = null;

        Iterator<String> keys = json.keys();

        // parseAllKeys runs before the loop, so for a key handled both there and below, the loop's
        // assignment is the one that remains. Fields with no branch below, such as sections, can
        // only be set by this call during construction.
        parseAllKeys(json);

        while (keys.hasNext()) {
            String key = keys.next();
            // optBoolean and optInt return false or 0 rather than throwing when a value cannot be
            // read as that type. The getJSONArray and getJSONObject calls below do throw
            // JSONException, which aborts construction.
            if (key.equals(KEY_IS_TAKEN)) {
                this.isTaken = json.optBoolean(key);
            } else if (key.equals(KEY_IS_CANCELED)) {
                this.isCanceled = json.optBoolean(key);
            } else if (key.equals(KEY_LIVE_ALLOW_MOBILE)) {
                this.liveAllowMobile = json.optBoolean(key);
            } else if (key.equals(KEY_USE_WEBRTC)) {
                this.useWebrtc = json.optBoolean(key);
            } else if (key.equals(KEY_HAS_CLOSING_VIDEO)) {
                this.hasClosingVideo = json.optBoolean(key);
            } else if (key.equals(KEY_HAS_OPENING_VIDEO)) {
                this.hasOpeningVideo = json.optBoolean(key);
            } else if (key.equals(KEY_IS_SAMPLE)) {
                this.isSample = json.optBoolean(key);
            } else if (key.equals(KEY_INTERVIEWER)) {
                interviewer = json.optString(key);
            } else if (key.equals(KEY_CANDIDATE)) {
                candidate = json.optString(key);
            } else if (key.equals(KEY_POSITION)) {
                position = json.optString(key);
            } else if (key.equals(KEY_EULA)) {
                eula = json.optString(key);
            } else if (key.equals(KEY_CODE)) {
                code = json.optString(key);
            } else if (key.equals(KEY_QUESTION_COUNT)) {
                questionCount = json.optInt(key);
            } else if (key.equals(KEY_SECONDS_TO_PREPARE)) {
                secondsToPrepare = json.optInt(key);
            } else if (key.equals(KEY_UNFINISHED_QUESTION_COUNT)) {
                unfinishedQuestionCount = json.optInt(key);
            } else if (key.equals(KEY_MIN_DURATION)) {
                minDuration = json.optInt(key);
            } else if (key.equals(KEY_ESTIMATED_MIN_TO_COMPLETE)) {
                estimatedMinutesToComplete = json.optInt(key);
            } else if (key.equals(KEY_PRACTICE_QUESTIONS)) {
                practiceQuestions = parsePracticeQuestions(json.getJSONArray(key));
            } else if (key.equals(KEY_LAST_MODIFIED)) {
                // do nothing currently
            } else if (key.equals(KEY_QUESTIONS)) {
                questions = parseQuestions(json.getJSONArray(key));
            } else if (key.equals(KEY_BRAND)) {
                brand = new Brand(json.getJSONObject(key));
            } else if (key.equals(KEY_HOST)) {
                host = json.optString(key);
            } else if (key.equals(KEY_NPS_SURVEY_URL)) {
                npsSurveyUrl = json.optString(key);
            } else if (key.equals(KEY_DUE_DATE)) {
                dueDate = json.optString(key);
            } else if (key.equals(KEY_TERMS_ACCEPTANCE_REQUIRED)) {
                termsAcceptanceRequired = json.optBoolean(key);
            } else if (key.equals(KEY_EU_CONSENT_REQUIRED)) {
                termsEuConsentRequired = json.optBoolean(key);
            } else if (key.equals(KEY_TERMS)) {
                // optJSONObject yields null when the value is not an object, and that null is
                // passed to Terms as is.
                terms = new Terms(json.optJSONObject(key));
            } else if (key.equals(KEY_RETRY_ALLOWANCE)) {
                retryAllowance = json.optInt(key);
            } else if (key.equals(KEY_CANDIDATE_REQUESTED_MORE_TIME)) {
                candidateRequestedMoreTime = json.optBoolean(key);
            } else if (key.equals(KEY_SPECIAL_ACCOMMODATIONS_APPLIED)) {
                specialAccommodationsApplied = json.optBoolean(key);
            } else if (Log.doK) {
                Log.i(TAG, "Unhandled json key: " + key);
            }
        }

        // Must be defaulted before the linking loops below, which add 1 to it. For example, a
        // missing key gives 0 and so 1 attempt per question, while retryAllowance 2 gives 3.
        if (retryAllowance == null) {
            retryAllowance = 0;
        }

        // An empty array lets the later loops and length checks run without null checks.
        if (practiceQuestions == null) {
            practiceQuestions = new Question[0];
        }

        // A missing questions key is fatal even when sections are present, because the estimate
        // below, serialization and several lookups read this array.
        if (questions == null) {
            throw new ParseException("Interview doesn't have any questions");
        }
        // With sections, only the section questions are linked and counted. In that case the
        // top-level questions array is not linked to this interview.
        int countedUnfinishedQuestions = 0;
        if (hasSections()) {
            for (Section section : sections) {
                for (Question q : section.questions) {
                    q.interview = this;
                    if (q.attemptsAvailable == null) {
                        q.attemptsAvailable = retryAllowance + 1;
                    }
                    if (q.answer == null) {
                        countedUnfinishedQuestions++;
                    }
                }
            }
        } else {
            for (Question q : questions) {
                q.interview = this;
                if (q.attemptsAvailable == null) {
                    q.attemptsAvailable = retryAllowance + 1;
                }
                if (q.answer == null) {
                    countedUnfinishedQuestions++;
                }
            }
        }

        // Practice questions are linked and given attempts but are never counted as unfinished.
        for (Question q : practiceQuestions) {
            q.interview = this;
            if (q.attemptsAvailable == null) {
                q.attemptsAvailable = retryAllowance + 1;
            }
        }

        // A mismatch with the server-sent count is only logged and the parsed questions are kept.
        // For example, a sent count of 3 with two answerless questions logs (3) against (2).
        if (unfinishedQuestionCount != null && unfinishedQuestionCount != countedUnfinishedQuestions) {
            if (Log.isE) {
                Log.e(TAG, String.format("Unfinished question count (%d) " +
                        "does not match the parsed questions (%d)",
                        unfinishedQuestionCount,
                        countedUnfinishedQuestions));
            }
        }

        // Fall back to the bundled default EULA when none was provided.
        if (eula == null || eula.equals("")) {
            // Runs after the key loop, so interviewer is already parsed when getDefaultEula
            // formats it into the text.
            eula = getDefaultEula(androidContext);
        }

        if (secondsToPrepare == null) {
            secondsToPrepare = 30;
        }

        if (minDuration == null) {
            minDuration = 10;
        }

        if (isTaken == null) {
            isTaken = false;
        }

        if (isCanceled == null) {
            isCanceled = false;
        }

        if (estimatedMinutesToComplete == null) {
            // Three minutes per entry in the top-level questions array, even when sections exist.
            // For example, 8 questions give 24.
            estimatedMinutesToComplete = questions.length * 3;
        }

        // Practice questions take the media type used by the interview's questions.
        Question.Type questionType = Question.Type.INVALID;
        // VIDEO wins when both types occur. With neither, practice questions get INVALID, and
        // allowPractice returns false in that case anyway.
        if (containsQuestionType(Question.Type.VIDEO)) {
            questionType = Question.Type.VIDEO;
        } else if (containsQuestionType(Question.Type.AUDIO)) {
            questionType = Question.Type.AUDIO;
        }
        for (Question q: practiceQuestions) {
            q.type = questionType;
        }

    }

    /**
     * Most queries use this to choose between walking sections and the flat array; a non-null but
     * empty array counts as no sections.
     */
    public boolean hasSections() {
        return sections != null && sections.length > 0;
    }

    /**
     * Returns the first section in array order whose isFinalSubmission is false, or null when all
     * are final or there are no sections.
     */
    public Section getNextUnfinishedSection() {
        if (hasSections()) {
            for (Section section : sections) {
                if (!section.isFinalSubmission) {
                    return section;
                }
            }
        }

        return null;
    }

    /**
     * With sections, sums their question arrays, e.g. sections of 3 and 4 questions give 7.
     * Otherwise returns the flat array length, which the constructor guarantees is non-null.
     */
    public int questionCount() {
        if (hasSections()) {
            int questionCount = 0;
            for (Section section : sections) {
                questionCount += section.questions.length;
            }
            return questionCount;
        } else {
            return questions.length;
        }
    }

    /**
     * A null section searches the flat questions array. A question is unanswered only if
     * isAnswered is false and it has no answer object, so either one marks it done. Returns null
     * when all are done.
     */
    public Question getNextUnansweredQuestion(Section section) {
        Question[] questionList = questions;
        if (section != null) {
            questionList = section.questions;
        }

        for (Question q : questionList) {
            if (!q.isAnswered && (q.answer == null)) {
                return q;
            }
        }
        return null;
    }

    /**
     * Walks sections without a hasSections check, so callers need a non-null sections array.
     * Returns the first match by id, or null.
     */
    public Section getSectionById(String sectionId) {
        for (Section section : sections) {
            if (section.id.equals(sectionId)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Searches graded questions before practice questions, so when an id is shared the graded
     * question is returned; null if nothing matches.
     */
    public Question getQuestionById(String id) {
        if (hasSections()) {
            for (Section section : sections) {
                for (Question q : section.questions) {
                    if (q.id.equals(id)) {
                        return q;
                    }
                }
            }
        } else {
            for (Question q : questions) {
                if (q.id.equals(id)) {
                    return q;
                }
            }
        }

        for (Question q : practiceQuestions) {
            if (q.id.equals(id)) {
                return q;
            }
        }

        return null;
    }

    /**
     * Always true, whatever the terms hold.
     */
    public boolean isExplicitTermsRequired() {
        return true;
    }

    /**
     * True only when terms carries at least one custom term entry.
     */
    public boolean isExplicitConsentRequired() {
        return (terms != null && terms.customTerms != null && terms.customTerms.length > 0);
    }

    /**
     * Comparing from the literal side makes a null liveInterviewAudioMode yield false instead of
     * throwing.
     */
    public boolean isPhoneBridgeInterview() {
        return "Phone".equals(liveInterviewAudioMode);
    }

    /**
     * Base terms text from the server wins. Otherwise returns the EULA, which the constructor has
     * replaced with the default when it was missing or empty.
     */
    public String getTerms() {
        if (terms != null && terms.baseTermsText != null) {
            return terms.baseTermsText;
        } else {
            return eula;
        }
    }

    /**
     * A null value, meaning nothing has been recorded, counts as not accepted.
     */
    public boolean isAllTermsAccepted() {
        return allTermsAccepted != null ? allTermsAccepted : false;
    }

    /**
     * Returns the first practice question without an answer. Once all are answered it clears every
     * answer and recurses, restarting the cycle at the first question, and after the reset the
     * first one matches, so recursion goes one level deep. The empty check is required: with no
     * practice questions the reset would clear nothing and the recursion would never end.
     */
    public Question getNextUnansweredPracticeQuestion() {
        if (practiceQuestions.length == 0) {
            return null;
        }

        for (Question q : practiceQuestions) {
            if (q.answer == null) {
                return q;
            }
        }

        // If all of the questions are answered, reset them
        for (Question q : practiceQuestions) {
            q.answer = null;
        }

        return getNextUnansweredPracticeQuestion();
    }

    /**
     * Marks each answered question as uploaded. When sections exist, both loops run, so section
     * questions and the flat array are both marked; unanswered questions keep their flag.
     */
    public void markAnswersAsUploaded() {
        if (hasSections()) {
            for (Section section : sections) {
                for (Question question : section.questions) {
                    if (question.answer != null) {
                        question.isUploaded = true;
                    }
                }
            }
        }

        for (Question q : questions) {
            if (q.answer != null) {
                q.isUploaded = true;
            }
        }
    }

    /**
     * Checks only the flat questions array, not section questions, and returns true for an empty
     * array.
     */
    public boolean isFullyUploaded() {
        for (Question q : questions) {
            if (!q.isUploaded) return false;
        }
        return true;
    }

    /**
     * A single session does not count as multi-session.
     */
    public boolean isMultiSession() {
        return sessions != null && sessions.length > 1;
    }

    /**
     * Unboxes isPastDue, which this class never assigns itself, so it must be set before the call
     * or a NullPointerException is thrown.
     */
    public boolean isExpired() {
        return this.isPastDue;
    }

    /**
     * True as soon as one question has an answer whose isUploaded is still false. With sections,
     * the flat array is not checked.
     */
    public boolean hasCompleteQuestionsNotUploaded() {
        if (hasSections()) {
            for (Section section : sections) {
                for (Question question : section.questions) {
                    if (question.answer != null && !question.isUploaded) {
                        return true;
                    }
                }
            }
        } else {
            for (Question question : questions) {
                if (question.answer != null && !question.isUploaded) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Live and sample interviews and an empty practice list rule practice out before question
     * types are scanned; after that, only interviews with audio or video questions allow practice.
     */
    public boolean allowPractice() {
        if (isLiveInterview()) {
            return false;
        }
        if (isSample) {
            return false;
        }
        if (practiceQuestions.length == 0) {
            return false;
        }
        return containsQuestionType(Question.Type.AUDIO) || containsQuestionType(Question.Type.VIDEO);
    }

    /**
     * Section checks are delegated to Section.containsQuestionType; in the flat array, types are
     * compared with == as enum constants.
     */
    public boolean containsQuestionType(Question.Type type) {
        if (hasSections()) {
            for (Section section : sections) {
                if (section.containsQuestionType(type)) {
                    return true;
                }
            }
        } else {
            for (Question q : questions) {
                if (q.type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any question carries a document with a non-empty id; a document whose id is null
     * or empty is not counted.
     */
    public boolean containsDocument() {
        if (hasSections()) {
            for (Section section : sections) {
                for (Question q : section.questions) {
                    if (q.document != null) {
                        if (q.document.id != null && !q.document.id.isEmpty()) {
                            return true;
                        }
                    }
                }
            }
        } else {
            for (Question q : questions) {
                if (q.document != null) {
                    if (q.document.id != null && !q.document.id.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Supported only if every question reports itself supported; with no questions the result is
     * true.
     */
    public boolean isSupported() {
        if (hasSections()) {
            for (Section section : sections) {
                for (Question question : section.questions) {
                    if (!question.isSupported()) {
                        return false;
                    }
                }
            }
        } else {
            for (Question question : questions) {
                if (!question.isSupported()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Whether the liveAllowMobile key was present, not its value, decides live mode.
     */
    public boolean isLiveInterview() {
        return liveAllowMobile != null;
    }

    public boolean isWebRTC() {
        return useWebrtc;
    }

    /**
     * Only live interviews qualify, and then only when the caller passes true or
     * askParticipantsForMos is true. askParticipantsForMos is unboxed, so it must not be null.
     */
    public boolean isMosSurveyEnabled(boolean mosPurpose) {
        return isLiveInterview() && (mosPurpose || askParticipantsForMos);
    }

    public boolean getHasSeenPracticeQuestion() {
        return hasSeenPracticeQuestion;
    }

    public void setHasSeenPracticeQuestion(boolean hasSeen) {
        hasSeenPracticeQuestion = hasSeen;
    }

    /**
     * Builds an interview from the bundled sample_interview raw resource; returns null if that
     * resource fails to parse.
     */
    public static Interview getSampleInterview(Context context) {
        Interview interview = getInterview(context, R.raw.sample_interview);
        return interview;
    }

    /**
     * Parse failures are logged when error logging is enabled and turned into a null return, so
     * callers must check for null.
     */
    public static Interview getInterview(Context context, int resId) {
        try {
            Interview interview = new Interview(context, Utils.getJsonFromRaw(context, resId));
            return interview;
        } catch (JSONException e) {
            if (Log.isE) {
                Log.e(TAG, "Could not parse: "+e.getMessage(), e);
            }
        } catch (ParseException e) {
            if (Log.isE) {
                Log.e(TAG, "Error in parse: "+e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Each element may be a full question object or a plain string. When getJSONObject throws for
     * a string, the string becomes a practice question with an index-based id, e.g. index 2 gets
     * practice-2. If getString also fails, that JSONException propagates.
     */
    protected static Question[] parsePracticeQuestions(JSONArray jsonArray)
            throws JSONException, ParseException {
        List<Question> questions = new ArrayList<Question>(jsonArray.length());
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                questions.add(new Question(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                Question question = Question.createPracticeQuestion(jsonArray.getString(i));
                question.id = String.format("practice-%d", i);
                questions.add(question);
            }
        }
        Question[] questionArray = new Question[questions.size()];
        return questions.toArray(questionArray);
    }

    /**
     * Unlike the practice parser, every element must be a JSON object; the first element that is
     * not aborts with JSONException.
     */
    protected static Question[] parseQuestions(JSONArray jsonArray) throws JSONException, ParseException {
        List<Question> questions = new ArrayList<Question>(jsonArray.length());
        for (int i=0; i<jsonArray.length(); i++) {
            Question q = new Question(jsonArray.getJSONObject(i));
            questions.add(q);
        }
        Question[] questionArray = new Question[questions.size()];
        return questions.toArray(questionArray);
    }

    /**
     * Loads the default_eula.html asset and fills it with four localized strings through
     * Utils.format. It then passes interviewer to String.format as the single argument. An
     * IOException yields an empty string rather than null.
     */
    protected String getDefaultEula(Context context) {
        String eula = null;

        try {
            String rawEula = AssetLoader.LoadAssetAsString(context, "default_eula.html");
            eula = Utils.format(rawEula, context,
                    R.string.default_eula_1,
                    R.string.default_eula_2,
                    R.string.default_eula_3,
                    R.string.default_eula_4);
            eula = String.format(eula, interviewer);
        } catch (IOException e) {
            eula = "";
            if (Log.isE) {
                Log.e(TAG, "Error loading default EULA");
            }
        }

        return eula;
    }

    /**
     * Parses the string into a JSONObject first, so malformed JSON throws JSONException before any
     * field is set.
     */
    public Interview(Context context, String json) throws JSONException, ParseException {
        this(context, new JSONObject(json));
    }

    /**
     * Matches by id rather than by reference and returns -1 when absent; like getSectionById, it
     * needs a non-null sections array.
     */
    public int getSectionIndex(Section section) {
        for (int i=0; i<sections.length; i++) {
            if (sections[i].id.equals(section.id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The isPractice flag picks the array. The result indexes practiceQuestions or the flat
     * questions array, never a section; -1 when no id matches.
     */
    public int getQuestionIndex(Question question) {
        if (question.isPractice) {
            for (int i=0; i<practiceQuestions.length; i++) {
                if (practiceQuestions[i].id.equals(question.id)) {
                    return i;
                }
            }
        } else {
            for (int i=0; i<questions.length; i++) {
                if (questions[i].id.equals(question.id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Live interviews format liveInterviewDurationMinutes; all others use the on-demand duration.
     */
    public String getFormattedDuration(Context context) {
        return isLiveInterview() ? getFormattedLiveDuration(context) : getFormattedODDuration(context);
    }

    /**
     * interviewDurationMinutes wins when set. Otherwise uses the estimate, which the constructor
     * always fills, e.g. 24 for eight questions.
     */
    public String getFormattedODDuration(Context context) {
        int minutes = interviewDurationMinutes != null ? interviewDurationMinutes : estimatedMinutesToComplete;

        return formatDurationFromMinutes(context, minutes);
    }

    /**
     * liveInterviewDurationMinutes is unboxed for the call, so it must be non-null.
     */
    public String getFormattedLiveDuration(Context context) {
        return formatDurationFromMinutes(context, liveInterviewDurationMinutes);
    }

    /**
     * Up to 90 minutes is shown in minutes, singular only for exactly 1, so 0 and 45 use the
     * plural. Above 90 it shows whole hours by integer division, e.g. 150 becomes 2 hours and the
     * remaining 30 minutes are dropped.
     */
    private String formatDurationFromMinutes(Context context, int minutes) {
        String duration;

        if (minutes <= 90) {
            int unitId = minutes == 1 ? R.string.minute : R.string.minutes;
            duration = (minutes + " " + context.getResources().getString(unitId));
        } else {
            minutes = minutes / 60;
            String unitString = context.getString(R.string.hours);
            duration = minutes + " " + unitString;
        }

        return duration;
    }

    @Override
    protected void serializeToJson(JSONObject json, boolean includeNull) throws JSONException, IllegalAccessException {
        // The superclass writes the mapped fields first, and each put below replaces any value
        // under the same key. In org.json, putting a null value removes the key, so null fields
        // such as brand or dueDate are left out whatever includeNull says.
        super.serializeToJson(json, includeNull);
        json.put(KEY_HOST, host);
        json.put(KEY_CODE, code);
        json.put(KEY_EULA, eula);
        json.put(KEY_POSITION, position);
        json.put(KEY_CANDIDATE, candidate);
        json.put(KEY_INTERVIEWER, interviewer);
        json.put(KEY_MIN_DURATION, minDuration);
        json.put(KEY_ESTIMATED_MIN_TO_COMPLETE, estimatedMinutesToComplete);
        json.put(KEY_SECONDS_TO_PREPARE, secondsToPrepare);
        json.put(KEY_HAS_OPENING_VIDEO, hasOpeningVideo);
        json.put(KEY_HAS_CLOSING_VIDEO, hasClosingVideo);
        json.put(KEY_IS_CANCELED, isCanceled);
        json.put(KEY_IS_TAKEN, isTaken);
        json.put(KEY_IS_SAMPLE, isSample);
        json.put(KEY_BRAND, brand != null ? brand.toJson() : null);
        json.put(KEY_LIVE_ALLOW_MOBILE, liveAllowMobile);
        json.put(KEY_USE_WEBRTC, useWebrtc);
        json.put(KEY_NPS_SURVEY_URL, npsSurveyUrl);
        json.put(KEY_DUE_DATE, dueDate);
        json.put(KEY_TERMS, terms != null ? terms.toJson() : null);
        json.put(KEY_EU_CONSENT_REQUIRED, termsEuConsentRequired);
        json.put(KEY_TERMS_ACCEPTANCE_REQUIRED, termsAcceptanceRequired);
        json.put(KEY_RETRY_ALLOWANCE, retryAllowance);
        json.put(KEY_CANDIDATE_REQUESTED_MORE_TIME, candidateRequestedMoreTime);
        json.put(KEY_SPECIAL_ACCOMMODATIONS_APPLIED, specialAccommodationsApplied);

        // Add questions
        JSONArray qArray = new JSONArray();
        // questions is non-null after construction, so this key is always written, and the
        // constructor requires it when reading the JSON back.
        for (Question q : questions) {
            qArray.put(q.toJson());
        }
        json.put(KEY_QUESTIONS, qArray);

        // Add sections
        if (hasSections()) {
            // Sections are written only when present, matching hasSections.
            JSONArray sArray = new JSONArray();
            for (Section s : sections) {
                sArray.put(s.toJson());
            }
            json.put(KEY_SECTIONS, sArray);
        }

        // Add practice questions
        JSONArray pArray = new JSONArray();
        // practiceQuestions is non-null after construction, so the key is written even when the
        // array is empty.
        for (Question p : practiceQuestions) {
            pArray.put(p.toJson());
        }
        json.put(KEY_PRACTICE_QUESTIONS, pArray);
    }
}
