/*
 * Models one question parsed from JSON. The static block generates its key map, leaves out the
 * QUESTION_TYPE_COUNT constant, and installs a parser that turns the server's type strings into
 * the Type enum. CodeVueSample, which Input and Output reuse, holds sample inputs with matching
 * result slots and keeps results entered earlier when it is parsed again. The constructor stores
 * the given prefParent before parsing.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.Video;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Question extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<>();

    /**
     * Exact enum names go through valueOf; otherwise known hyphen and underscore spellings map
     * case-insensitively, so "Prog-Challenge" becomes CODEVUE and "verbal" becomes AUDIO.
     * "invalid" matches only in lowercase. Any unlisted string throws ParseException rather than
     * falling back, unlike the parsers in Position.
     */
    private static JsonObjectParser<Type> typeParser =
            new JsonObjectParser<Type>() {
                @Override
                public Type parseObject(Object saveableObject,
                                        JSONObject json, String key)
                        throws ParseException {
                    String type = json.optString(key);

                    try {
                        return Type.valueOf(type);
                    } catch (IllegalArgumentException e) {
                        if (type == null || type.equals("invalid")) {
                            return Type.INVALID;
                        } else if (type.equalsIgnoreCase("essay")) {
                            return Type.ESSAY;
                        } else if (type.equalsIgnoreCase("multiple-choice")) {
                            return Type.MULTIPLE_CHOICE;
                        } else if (type.equalsIgnoreCase("multiple_choice")) {
                            return Type.MULTIPLE_CHOICE;
                        } else if (type.equalsIgnoreCase("multiple-selection")) {
                            return Type.MULTIPLE_SELECTION;
                        } else if (type.equalsIgnoreCase("multiple_selection")) {
                            return Type.MULTIPLE_SELECTION;
                        } else if (type.equalsIgnoreCase("short-answer")) {
                            return Type.SHORT_ANSWER;
                        } else if (type.equalsIgnoreCase("video")) {
                            return Type.VIDEO;
                        } else if (type.equalsIgnoreCase("prog-challenge")) {
                            return Type.CODEVUE;
                        } else if (type.equalsIgnoreCase("prog_challenge")) {
                            return Type.CODEVUE;
                        } else if (type.equalsIgnoreCase("verbal")) {
                            return Type.AUDIO;
                        } else if (type.equalsIgnoreCase("screen-share")) {
                            return Type.SCREEN_SHARE;
                        } else if (type.equalsIgnoreCase("ranking")) {
                            return Type.RANKING;
                        } else {
                            throw new ParseException("Unhandled type: " + type);
                        }
                    }
                }
            };

    static {
        // Excluded so that the static count constant is not treated as a JSON key.
        Set<String> ignoredJsonKeys = new HashSet<>();
        ignoredJsonKeys.add("QUESTION_TYPE_COUNT");

        generateJsonVariables(Question.class, jsonKeys, null, ignoredJsonKeys);

        // Must follow generateJsonVariables, which fills the map this get reads; an absent "type"
        // entry would make the chained call throw.
        jsonKeys.get("type").setJsonParser(typeParser);
    }

    /**
     * Number of Type constants, 10 as the enum stands; the value follows the enum if constants are
     * added or removed.
     */
    public static final int QUESTION_TYPE_COUNT = Type.values().length;
    public String id;
    public String category;
    public String description;
    public String title;
    public Integer maxDuration;
    public boolean isRatable;
    public Video video;
    public String text;
    public Type type;
    public Document document;
    public Input input;
    public Output output;
    public String[] options;
    public String[] optionTargets;
    public Integer correctOptionIndex;

    /**
     * prefParent is assigned before parseAllKeys, so it is already set while the keys are parsed.
     */
    public Question(JSONifiable prefParent, JSONObject json) {
        this.prefParent = prefParent;

        parseAllKeys(json);
    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    @Override
    public String getLogTag() {
        return "Question";
    }


    public enum Type {
        INVALID,
        VIDEO,
        ESSAY,
        CODEVUE,
        SCREEN_SHARE,
        MULTIPLE_CHOICE,
        MULTIPLE_SELECTION,
        SHORT_ANSWER,
        AUDIO,
        RANKING
    }

    public static class Input extends CodeVueSample {
        public Input(JSONObject json) {
            super(json);
        }
    }

    public static class Output extends CodeVueSample {
        public Output(JSONObject json) {
            super(json);
        }
    }

    /**
     * Keys are generated from CodeVueSample itself, so Input and Output share this one key map.
     */
    public static class CodeVueSample extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys;

        static {
            jsonKeys = new HashMap<>();

            generateJsonVariables(CodeVueSample.class, jsonKeys, null);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        public String[] samples;
        public String[] sampleResults;
        public String description;

        public CodeVueSample(JSONObject json) {
            parseAllKeys(json);
        }

        // Keeps previously entered sample results across a re-parse
        @Override
        public synchronized JSONifiable parseAllKeys(JSONObject json) {
            // Captured before the super call, which may replace sampleResults with parsed values.
            String[] oldSampleResults = sampleResults;
            JSONifiable j = super.parseAllKeys(json);
            // When samples exist and results are missing or of a different length, a fresh array
            // of samples.length replaces them.
            if (samples != null &&
                    (sampleResults == null ||
                            samples.length != sampleResults.length)) {
                sampleResults = new String[samples.length];
            }

            // Old results are copied over the overlapping indexes and override parsed ones.
            // Example: old [a, b] with 3 new samples and no results gives [a, b, null]; old [a, b,
            // c] with 2 samples gives [a, b]. On the first parse from the constructor the old
            // array is null, so nothing is copied.
            if (oldSampleResults != null) {
                for (int i = 0; i < sampleResults.length &&
                        i < oldSampleResults.length; i++) {
                    sampleResults[i] = oldSampleResults[i];
                }
            }
            return j;
        }

        @Override
        public String getId() {
            return "CodeVueSample";
        }

        @Override
        protected String getLogTag() {
            return "CodeVueSample";
        }

    }
}
