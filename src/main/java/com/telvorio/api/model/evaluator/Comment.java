/*
 * Models a comment parsed from JSON, with text, creation date, an optional time offset, an author
 * block and a category. The category key goes through a custom parser installed in the static
 * block, which maps any unrecognised value to GENERAL. The binder passed in becomes the preference
 * parent before parsing.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Comment extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();

    /**
     * Tries the exact enum name first, so "GOOD" maps directly, then "good" or "bad" in any case,
     * so "Bad" gives BAD. Everything else, including "general" in lower case or a missing key,
     * falls through to GENERAL.
     */
    private static JsonObjectParser<CommentCategory> categoryJsonObjectParser = new JsonObjectParser<CommentCategory>() {

        @Override
        public CommentCategory parseObject(Object varFinder, JSONObject json, String key) throws ParseException {
            String jsonStringValue = json.optString(key);

            // Try to parse normally
            try {
                return CommentCategory.valueOf(jsonStringValue);
            } catch(IllegalArgumentException e) {}


            // Try to parse case-insensitively
            if("good".equalsIgnoreCase(jsonStringValue)) {
                return CommentCategory.GOOD;
            }
            if("bad".equalsIgnoreCase(jsonStringValue)) {
                return CommentCategory.BAD;
            }

            // Default to general
            return CommentCategory.GENERAL;

        }

    };

    static {
        generateJsonVariables(Comment.class, jsonKeys, jsonLinks, null);
        // Must follow generateJsonVariables, which creates the "category" entry; if the table had
        // no such key, get would return null and class initialisation would fail.
        jsonKeys.get("category").setJsonParser(categoryJsonObjectParser);
    }


    public static enum CommentCategory {
        BAD,
        GOOD,
        GENERAL;
    }

    public Long offsetMillis;
    public Author author;

    public CommentCategory category = CommentCategory.GENERAL;

    public String id;
    public String text;
    public String createDate;


    /**
     * Nested author block; only fullName is read from its JSON.
     */
    public static class Author extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
        static {
            generateJsonVariables(Author.class, jsonKeys, null);
        }


        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }


        public String fullName;

        public Author(JSONObject json) {
            parseAllKeys(json);
        }

        /**
         * For preference normalization, we will assume the ID of a given Comment.Author to be this
         * constant.
         */
        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Comment$Author";
        }


    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }
    @Override
    protected Map<String, JsonKey> getJsonLinkArray() {
        return jsonLinks;
    }



    public Comment(JSONifiable jsonBinder, JSONObject json) {
        this.prefParent = jsonBinder;
        parseAllKeys(json);
    }


    @Override
    public String getId() {
        return id;
    }


    @Override
    public String getLogTag() {
        return "Comment";
    }



}
