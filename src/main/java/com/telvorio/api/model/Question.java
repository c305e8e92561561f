package com.telvorio.api.model;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Log;

import java.io.File;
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

public class Question extends JSONifiable {

    private static final String TAG = "Question";
    /**
     * Time limit in seconds given to questions built by createPracticeQuestion.
     */
    public static final int PRACTICE_QUESTION_MAX_DURATION = 180;

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    private static Set<String> ignoredKeys = new HashSet<String>();

    private static final String KEY_ID = "id";
    private static final String KEY_TEXT = "text";
    private static final String KEY_ANSWER = "answer";
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_OPTION_TARGETS = "optionTargets";
    private static final String KEY_MAX_DURATION = "maxDuration";
    private static final String KEY_MAX_CHARACTERS = "maxCharacters";
    private static final String KEY_MIN_SELECTIONS = "minSelections";
    private static final String KEY_PREP_TIME_SECONDS = "prepTimeSeconds";
    private static final String KEY_TYPE = "type";
    private static final String KEY_UPLOADED = "uploaded";
    private static final String KEY_IS_PRACTICE = "isPractice";
    private static final String KEY_IS_STARTED = "isStarted";
    private static final String KEY_DOCUMENT = "document";
    private static final String KEY_VIDEO = "video";

    static {

        // keys to ignore (processed manually by the deserialize() function)
        ignoredKeys.add(KEY_TYPE);
        // Back-links to the parent objects; the constructor sets them from its parent argument,
        // not from JSON.
        ignoredKeys.add("interview");
        ignoredKeys.add("section");
        // The public constant is also a field of this class, so it has to be excluded by name.
        ignoredKeys.add("PRACTICE_QUESTION_MAX_DURATION");

        // generate list (must happen after adding ignoredKeys)
        generateJsonVariables(Question.class, jsonKeys, ignoredKeys);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    public enum Type {

        INVALID, VIDEO, ESSAY, CODEVUE, MULTIPLE_CHOICE, MULTIPLE_SELECTION, SHORT_ANSWER, AUDIO, RANKING;

        private static final String TYPE_INVALID = "invalid";
        private static final String TYPE_VIDEO = "video";
        private static final String TYPE_ESSAY = "essay";
        private static final String TYPE_CODEVUE = "prog-challenge";
        private static final String TYPE_MULTIPLE_CHOICE = "multiple-choice";
        private static final String TYPE_MULTIPLE_SELECTION = "multiple-selection";
        private static final String TYPE_SHORT_ANSWER = "short-answer";
        private static final String TYPE_AUDIO = "verbal";
        private static final String TYPE_RANKING = "ranking";

        /**
         * Check if question type is a recorded question (audio/video)
         *
         * @return True if type is audio or video.
         */
        public boolean isRecorded() {
            switch (this) {
                case INVALID:
                case ESSAY:
                case CODEVUE:
                case MULTIPLE_CHOICE:
                case MULTIPLE_SELECTION:
                case SHORT_ANSWER:
                case RANKING:
                    return false;
                case VIDEO:
                case AUDIO:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Parse passed-in string type into a Type reference
         *
         * @param type Type string
         * @return Matching Type enum value, or INVALID
         */
        public static Type Parse(String type) throws ParseException {

            if (type == null)
                return INVALID;

            else if (type.equals(TYPE_INVALID)) {
                return INVALID;
            } else if (type.equals(TYPE_ESSAY)) {
                return ESSAY;
            } else if (type.equals(TYPE_MULTIPLE_CHOICE)) {
                return MULTIPLE_CHOICE;
            } else if (type.equals(TYPE_MULTIPLE_SELECTION)) {
                return MULTIPLE_SELECTION;
            } else if (type.equals(TYPE_SHORT_ANSWER)) {
                return SHORT_ANSWER;
            } else if (type.equals(TYPE_VIDEO)) {
                return VIDEO;
            } else if (type.equals(TYPE_CODEVUE)) {
                return CODEVUE;
            } else if (type.equals(TYPE_AUDIO)) {
                return AUDIO;
            } else if (type.equals(TYPE_RANKING)) {
                return RANKING;
            } else {

                // just return INVALID, since we shouldn't crash the app just because a question type is unknown.
                return INVALID;
            }
        }

        @Override
        public String toString() {

            if (this == VIDEO) {
                return TYPE_VIDEO;
            } else if (this == ESSAY) {
                return TYPE_ESSAY;
            } else if (this == MULTIPLE_CHOICE) {
                return TYPE_MULTIPLE_CHOICE;
            } else if (this == MULTIPLE_SELECTION) {
                return TYPE_MULTIPLE_SELECTION;
            } else if (this == SHORT_ANSWER) {
                return TYPE_SHORT_ANSWER;
            } else if (this == CODEVUE) {
                return TYPE_CODEVUE;
            } else if (this == AUDIO) {
                return TYPE_AUDIO;
            } else if (this == RANKING) {
                return TYPE_RANKING;
            }

            return TYPE_INVALID;
        }
    }

    // values
    public Type type = null;
    public String id = null;
    public String text = null;
    public String answer = null;
    public String defaultText = null; // filled locally
    public String[] options = null;
    public String[] optionTargets = null;
    public Integer maxCharacters = null; // essay
    public Integer minSelections = null; // multi-select
    public Integer maxDuration = null;
    public Integer secondsToPrepare = null;
    public Integer localAttemptsUsed = null;
    public Integer attemptsAvailable = null;
    public boolean isUploaded = false;
    public boolean isPractice = false;
    public boolean isStarted = false;
    public boolean isAnswered = false;
    public boolean isAnswerInternal = true;

    // links
    public Interview interview = null;
    public Section section = null;
    public Document document = null;
    public Video video = null;

    protected Question() { }

    /**
     * Instantiate Question from remote JSON.
     *
     * @param parent JSONifiable parent of this question.
     * @param json JSON containing question information.
     * @throws JSONException
     * @throws ParseException
     */
    public Question(JSONifiable parent, JSONObject json) throws JSONException, ParseException {

        // parent link, for when uploading
        if (parent instanceof Interview) {
            interview = (Interview) parent;
        }
        else if (parent instanceof Section) {
            section = (Section) parent;
        }

        deserialize(json);
    }

    public Question(String json) throws JSONException, ParseException {
        deserialize(new JSONObject(json));
    }

    public Question(JSONObject json) throws JSONException, ParseException {
        deserialize(json);
    }

    protected static String[] parseOptions(JSONArray array) throws JSONException {
        List<String> options = new ArrayList<String>();

        for (int i = 0; i < array.length(); ++i) {
            options.add(array.getString(i));
        }

        return options.toArray(new String[options.size()]);
    }

    /**
     * Deserialize provided JSON and assign appropriate values.
     *
     * @param json JSON containing question information.
     * @throws JSONException
     * @throws ParseException
     */
    protected void deserialize(JSONObject json) throws JSONException, ParseException {

        // The generic key parse runs first, and the loop below then sets the fields it handles
        // itself. The type key is excluded above, so only this loop ever assigns type.
        parseAllKeys(json);

        // parse known JSON vars
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {

            String key = iter.next();

            if (key.equals(KEY_ID)) {
                id = json.optString(key);
            } else if (key.equals(KEY_TEXT)) {
                text = json.optString(key);
            } else if (key.equals(KEY_ANSWER)) {
                answer = json.optString(key);
            } else if (key.equals(KEY_DOCUMENT)) {
                // getJSONObject throws JSONException when the value is not an object (JSON null
                // included), which fails the whole question.
                document = new Document(json.getJSONObject(key));
            } else if (key.equals(KEY_VIDEO)) {
                video = new Video(json.getJSONObject(key));
            } else if (key.equals(KEY_MAX_DURATION)) {
                // optInt yields 0 for a missing or non-numeric value, and getMaxDuration later
                // treats 0 as no limit.
                maxDuration = Integer.valueOf(json.optInt(key));
            } else if (key.equals(KEY_MAX_CHARACTERS)) {
                maxCharacters = Integer.valueOf(json.optInt(key));
            } else if (key.equals(KEY_MIN_SELECTIONS)) {
                minSelections = Integer.valueOf(json.optInt(key));
            } else if (key.equals(KEY_PREP_TIME_SECONDS)) {
                secondsToPrepare = Integer.valueOf(json.optInt(key));
            } else if (key.equals(KEY_OPTIONS)) {
                options = parseOptions(json.getJSONArray(key));
            } else if (key.equals(KEY_OPTION_TARGETS)) {
                optionTargets = parseOptions(json.getJSONArray(key));
            } else if (key.equals(KEY_TYPE)) {
                // Unknown type strings become INVALID rather than failing. Type stays null, and
                // the parse fails below, only when the key is absent.
                type = Type.Parse(json.optString(key));
            } else if (key.equals(KEY_UPLOADED)) {
                isUploaded = json.optBoolean(key);
            } else if (key.equals(KEY_IS_PRACTICE)) {
                isPractice = json.optBoolean(key);
            } else if (key.equals(KEY_IS_STARTED)) {
                isStarted = json.optBoolean(key);
            } else if (key.equals(KEY_ANSWER)) {
                answer = json.optString(key);
            } else {

                if (Log.doK) {
                    Log.i(TAG, "Unhandled json key: " + key);
                }
            }
        }

        // init defaults
        if (localAttemptsUsed == null) {
            localAttemptsUsed = 0;
        }
        if (attemptsAvailable == null) {
            attemptsAvailable = 1;
        }
        if (text == null) {
            throw new ParseException("Text was null");
        }
        if (type == null) {
            throw new ParseException("Type was null");
        }

        // Because, the api is a little "loose" with its types and says "null" or "no-response"
        // to the string sometimes, I need to clear non-responses to null response.
        if (answer != null &&
                (answer.equals("null") || answer.equals("no-response"))) {
            answer = null;
        }

        // id null check (maybe should only check when the question is assigned to an interview/not a practice?)
        if (id == null) {
            if (isPractice) {
                id = "practice"; // set practice question id
            }
            else {
                throw new ParseException("ID was null");
            }
        }

        // process ranking data field
        if (type == Type.MULTIPLE_SELECTION) {

            if (minSelections == null) {
                minSelections = 0; // set a default of 0, for the remote-only code (where we don't want to crash the app on a null).
            }
        }

        // if no question duration limit, set max to max integer allowed value, so timers behave appropriately
        if (maxDuration == null) {
            maxDuration = Integer.MAX_VALUE;
        }
    }

    /**
     * Bypasses deserialize, so none of its defaults apply: id, type and both attempt counts stay
     * null.
     */
    public static Question createPracticeQuestion(String text) {

        Question q = new Question();
        q.isPractice = true;
        q.text = text;
        q.maxDuration = PRACTICE_QUESTION_MAX_DURATION;

        return q;
    }

    @Override
    protected void serializeToJson(JSONObject json, boolean withLinksOrShouldIncludeIgnores) throws JSONException, IllegalAccessException {

        // The superclass writes first, so the puts below overwrite any keys it also wrote. With
        // org.json, putting a null value removes the key, so null fields are left out.
        super.serializeToJson(json, withLinksOrShouldIncludeIgnores);

        // auto-filled vars
        json.put(KEY_ID, id);
        json.put(KEY_TEXT, text);
        json.put(KEY_MAX_CHARACTERS, maxCharacters);
        json.put(KEY_MIN_SELECTIONS, minSelections);
        json.put(KEY_MAX_DURATION, maxDuration);
        // Requires type to be set.
        json.put(KEY_TYPE, type.toString());
        json.put(KEY_UPLOADED, isUploaded);
        json.put(KEY_IS_PRACTICE, isPractice);
        json.put(KEY_ANSWER, answer);
        json.put(KEY_IS_STARTED, isStarted);
        json.put(KEY_DOCUMENT, (document != null) ? document.toJson() : null);
        json.put(KEY_VIDEO, (video != null) ? video.toJson() : null);
        json.put(KEY_PREP_TIME_SECONDS, secondsToPrepare);

        // Options are written only when present. An empty array is still written as [].
        if (options != null) {
            JSONArray array = new JSONArray();
            for (String option : options) {
                array.put(option);
            }
            json.put(KEY_OPTIONS, array);
        }

        if (optionTargets != null) {
            JSONArray array = new JSONArray();
            for (String option : optionTargets) {
                array.put(option);
            }
            json.put(KEY_OPTION_TARGETS, array);
        }
    }

    public void removeFiles(Context context) {
        if (!type.isRecorded()) {
            return; // no files to remove
        }
        if (answer != null) {
            File file = getAnswerFile(context);
            if (file != null && file.exists()) {

                if (Log.isD) {
                    Log.d(TAG, "Removing file: " + file.getAbsolutePath());
                }

                if (!file.delete() && Log.isE) {
                    Log.e(TAG, "Error deleting file " + answer);
                }
            }
        }
    }

    public File getAnswerFile(Context context) {

        if (answer == null) {
            return null;
        }

        // Only audio and video answers name a file; for every other type, answer is not a path.
        if (type == Type.VIDEO || type == Type.AUDIO) {
            if (isAnswerInternal) {
                File filesDir = context.getFilesDir();
                File file = new File(filesDir, answer);
                // Returns null when the answer resolves outside the files directory, e.g. "../x".
                return isInsideDirectory(filesDir, file) ? file : null;
            } else {
                return getOutputMediaFile(answer);
            }
        }

        return null;
    }

    public String getAnswerFileAsString(Context context) {

        File file = getAnswerFile(context);
        return (file != null) ? file.toString() : null;
    }

    public File getOutputMediaFile(String filename) {

        // Returns null when external storage is not mounted or the folder cannot be created.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "CameraSample");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                android.util.Log.d("CameraSample", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename);

        if (!isInsideDirectory(mediaStorageDir, mediaFile)) {
            return null;
        }

        return mediaFile;
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String dirPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a sibling such as "/a/bc" does not match "/a/b".
            // The directory itself does not match either. An IOException counts as outside.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Upload question data.
     * @param context
     * @param uploadService
     */
    public void upload(Context context, Class uploadService) {

        // The order matters: a sample interview returns after its files are deleted and before the
        // host check. The intent is sent only for a real, answered, non-practice question.
        if (interview == null) {
            throw new RuntimeException("Cannot upload - interview is null");
        }

        if (answer == null) {
            throw new RuntimeException("Cannot upload - answer is null");
        }

        if (isPractice) {
            throw new RuntimeException("Cannot upload - question is practice");
        }

        if (interview.isSample) {

            // sample interviews are never uploaded; just clean up the recorded files
            removeFiles(context);

            return;
        }

        if (interview.host == null || interview.host.equals("")) {
            throw new RuntimeException("Cannot upload - interview host is null");
        }

        if (Log.isD) {
            Log.d(TAG, "Requesting question upload");
        }

        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, uploadService);
        intent.putExtra("code", interview.code);
        intent.putExtra("host", interview.host);

        // support for audio+video questions
        intent.putExtra("question_type", type.toString());
        // This is null for non-recorded types and when the file cannot be resolved;
        // question_response always carries the raw answer.
        intent.putExtra("question_response_path", getAnswerFileAsString(context));
        intent.putExtra("question_response", answer);
        intent.putExtra("question_id", id);

        // Questions inside a section send the section index plus their index within it. All other
        // questions send their index within the interview.
        if (section != null) {
            intent.putExtra("section_index", interview.getSectionIndex(section));
            intent.putExtra("question_index", section.getQuestionIndex(this));
        }
        else {
            intent.putExtra("question_index", interview.getQuestionIndex(this));
        }

        // The count is sent as a string, e.g. 3 local attempts used gives "2".
        intent.putExtra("question_num_retries", String.valueOf(localAttemptsUsed - 1));

        context.startService(intent);
    }

    /**
     * For example, attemptsAvailable 3 gives 2. The unlimited flag -1 is not special-cased here.
     */
    public int getTotalRemainingRetries() {
        // available attempts minus 1 (current attempt accounted for locally)
        return attemptsAvailable - 1;
    }

    /**
     * Check if this question has attempts remaining.
     * @return
     */
    public boolean hasAttemptsRemaining() {
        // -1 is treated as unlimited
        return (localAttemptsUsed < attemptsAvailable) || attemptsAvailable == -1;
    }

    /**
     * INVALID and CODEVUE are the only types not supported.
     */
    public boolean isSupported() {
        return (
                type == Type.AUDIO
                        || type == Type.VIDEO
                        || type == Type.MULTIPLE_CHOICE
                        || type == Type.MULTIPLE_SELECTION
                        || type == Type.ESSAY
                        || type == Type.SHORT_ANSWER
                        || type == Type.RANKING
        );
    }

    public boolean isRecorded() {
        return type == Type.AUDIO || type == Type.VIDEO;
    }

    /**
     * Get the number of attempts remaining.
     * NOTE: If the number of attempts is -1, the number of attempts remaining will be -1 (flag for "unlimited")
     * NOTE: The number of attempts remaining is automatically clamped to 0, so you should always receive a valid
     *       number of remaining attempts if the limit is not -1.
     * @return
     */
    public int getNumberOfAttemptsRemaining() {
        // For example, 3 available and 5 used gives 0, not -2.
        return (attemptsAvailable != -1) ? Math.max(attemptsAvailable - localAttemptsUsed, 0) : -1;
    }

    /**
     * Get the number of retries remaining.
     * NOTE: If the number of attempts is -1, the number of attempts remaining will be -1 (flag for "unlimited")
     * NOTE: The number of attempts remaining is automatically clamped to 0, so you should always receive a valid
     *       number of remaining attempts if the limit is not -1.
     * @return
     */
    public int getNumberOfRetriesRemaining() {
        // For example, 3 available and 1 used gives 2 attempts and 1 retry.
        return (attemptsAvailable != -1) ? Math.max(getNumberOfAttemptsRemaining() - 1, 0) : -1;
    }

    /**
     * Get actual number of seconds to prepare by checking interview settings + question overrides.
     *
     * @param interview Interview containing setting overrides.
     * @return Number of seconds to prepare.
     */
    public int getSecondsToPrepare(Interview interview) {
        // The question's own value overrides the interview's. If both are null, unboxing throws.
        Integer prepTime = (secondsToPrepare == null) ? interview.secondsToPrepare : secondsToPrepare;

        // just return maximum number if returning 0, since we're going to count up instead of count down then
        return (prepTime == 0) ? Integer.MAX_VALUE : prepTime;
    }

    /**
     * Get actual max duration by checking question value (API only)
     *
     * @return Number of seconds this question may be recorded.
     */
    public int getMaxDuration() {
        // just return maximum number if returning 0, since we're going to count up instead of count down then
        return (maxDuration == 0) ? Integer.MAX_VALUE : maxDuration;
    }
}
