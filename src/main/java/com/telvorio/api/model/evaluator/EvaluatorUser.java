/*
 * Describes an evaluator's names, username and assignment flag, either parsed from JSON or copied
 * from a User.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EvaluatorUser extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    static {
        generateJsonVariables(EvaluatorUser.class, jsonKeys, null, null);
    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }



    public Boolean isAssigned;
    public String evaluatorUsername;
    public String evaluatorFullName;
    public String evaluatorLastName;
    public String evaluatorFirstName;


    public EvaluatorUser(JSONObject json) {
        parseAllKeys(json);
    }

    /**
     * No JSON is parsed here; the result holds only the four name fields copied from the user plus
     * the given flag.
     */
    public EvaluatorUser(User user, boolean isAssigned) {
        evaluatorFirstName = user.firstName;
        evaluatorLastName = user.lastName;
        evaluatorFullName = user.fullName;
        evaluatorUsername = user.username;
        this.isAssigned = isAssigned;
    }

}
