/*
 * User record whose fields, plus a nested interview-assignment context, are filled from a JSON
 * object; the key maps for both classes are built once per class at load time, and clear resets
 * the record to empty values.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A datamodel object for the user record.
 *
 */
public class User extends JSONifiable {
    public String username;
    public String firstName;
    public String lastName;
    public String fullName;
    public String language;
    public String title;
    public String uuid;
    public Boolean isDisabled;
    public InterviewContext interviewContext;

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    static {
        generateJsonVariables(User.class, jsonKeys, null, null);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    /**
     * Nested context read from its own JSON object; it keeps a separate key map from User's.
     */
    public static class InterviewContext extends JSONifiable {
        public Boolean isAssigned;

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
        static {
            generateJsonVariables(InterviewContext.class, jsonKeys, null);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        public InterviewContext(JSONObject json) {
            parseAllKeys(json);
        }

        @Override
        public String getId() {
            // Returns the same constant for every instance rather than an id from the data.
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "User$InterviewContext";
        }
    }

    public User(JSONObject json) {
        parseAllKeys(json);
    }

    public void clear() {
        username = null;
        firstName = null;
        lastName = null;
        fullName = null;
        language = null;
        title = null;
        uuid = null;
        // Reset to false rather than null, so after clear the flag reads as not disabled.
        isDisabled = false;
        interviewContext = null;
    }

    @Override
    protected String getLogTag() {
        return "User";
    }
}
