/*
 * Holds an evaluator's username parsed from JSON through the class's static key table; the
 * constructor stores the given binder as the preference parent before parsing.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Evaluator extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    static {
        generateJsonVariables(Evaluator.class, jsonKeys, null);
    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }



    public String username;

    public Evaluator(JSONifiable jsonBinder, JSONObject json) {
        this.prefParent = jsonBinder;
        parseAllKeys(json);
    }


}
