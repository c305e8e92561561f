/*
 * Holds interview counts parsed into a generated key map. Position reads evaluatedInterviewCount
 * and completedInterviewCount from it and gives 0 when no summary is present.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Summary extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys;

    static {
        jsonKeys = new HashMap<>();

        generateJsonVariables(Summary.class, jsonKeys, null, null);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    public int evaluatedInterviewCount;
    public int completedInterviewCount;
    public int totalInterviewCount;

    public Summary(JSONObject json) {
        parseAllKeys(json);
    }

}
