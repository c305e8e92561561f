/*
 * Models an account parsed from a JSON object by the JSONifiable base, which reads the fields
 * listed in a per-class key table built once in a static block. Besides its id and a nested
 * Features block, an account owns two linked maps, one of custom interview states and one of tags.
 * A flag fixed at construction decides whether its preferences are keyed by id.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Account extends JSONifiable {

    /**
     * Shared by all accounts; the static block fills it once from Account.class, and
     * getJsonKeyArray hands it to the base parser.
     */
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    static {
        generateJsonVariables(Account.class, jsonKeys, null, null);
    }

    /**
     * Final, so getCustomStates and getTags return the same map instance for the life of the
     * account.
     */
    @JsonLink
    private final JSONifiableMap<Interview.CustomState> customStates = new JSONifiableMap<Interview.CustomState>(null, Interview.CustomState.class);
    @JsonLink
    private final JSONifiableMap<Tag> tags = new JSONifiableMap<Tag>(null, Tag.class);

    private final boolean isMainAccount;

    public String id;

    public Features features;


    public static class Features extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
        static {
            generateJsonVariables(Features.class, jsonKeys, null);
        }


        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }


        public Boolean tagsAccountAdmin;


        public Features(JSONObject json) {
            parseAllKeys(json);
        }

        /**
         * For the purposes of Preferences, we will assume the ID of a given Features object to be this constant.
         */
        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Account$Features";
        }

    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }



    /**
     * Treats the account as not the main one, so its preferences are keyed by id.
     */
    public Account(JSONObject json) {
        this.isMainAccount = false;
        parseAllKeys(json);
    }

    public Account(JSONObject json, boolean isMainAccount) {
        this.isMainAccount = isMainAccount;
        parseAllKeys(json);
    }

    /**
     * Resets only id and features; the tag and custom state maps and isMainAccount are left as
     * they are.
     */
    public void clear() {
        id = null;
        features = null;
    }

    @Override
    public synchronized JSONifiable parseAllKeys(JSONObject json) {
        return super.parseAllKeys(json);
    }

    /**
     * Only accounts other than the main account key their preferences by id.
     */
    @Override
    protected boolean useIdForPrefKey() {
        return !isMainAccount;
    }


    public JSONifiableMap<Tag> getTags() {
        return tags;
    }
    public JSONifiableMap<Interview.CustomState> getCustomStates() {
        return customStates;
    }



    /**
     * False unless features exists and its tagsAccountAdmin was set; for example, a null flag
     * gives false and Boolean.TRUE gives true.
     */
    public boolean isTagAdmin() {
        return features != null && features.tagsAccountAdmin != null ? features.tagsAccountAdmin : false;
    }

}
