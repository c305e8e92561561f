/*
 * Holds an evaluation's insights status and scaled ranking, parsed from JSON with a custom parser
 * for the status key. The JSONifiable constructor that takes a parent and json does the
 * construction.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class EvaluationInfo extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();


    public static enum InsightsStatus {
        PROCESSING,
        WAITING,
        UNUSABLE,
        SUCCESS,
        UNKNOWN;
    }

    /**
     * Matches exact lowercase strings only, so "Processing", an unlisted value or a missing key
     * all give UNKNOWN.
     */
    private static JsonObjectParser<InsightsStatus> statusParser = new JsonObjectParser<EvaluationInfo.InsightsStatus>() {

        @Override
        public InsightsStatus parseObject(Object varFinder, JSONObject json, String key) throws ParseException {
            String statusString = json.optString(key);
            if("processing".equals(statusString)) {
                return InsightsStatus.PROCESSING;
            }
            if("waiting".equals(statusString)) {
                return InsightsStatus.WAITING;
            }
            if("unusable".equals(statusString)) {
                return InsightsStatus.UNUSABLE;
            }
            if("success".equals(statusString)) {
                return InsightsStatus.SUCCESS;
            }
            return InsightsStatus.UNKNOWN;
        }

    };



    static {
        generateJsonVariables(EvaluationInfo.class, jsonKeys, jsonLinks, new HashSet<String>());
        // Must run after generateJsonVariables has created the "insightsStatus" entry, which
        // matches the field name below.
        jsonKeys.get("insightsStatus").setJsonParser(statusParser);
    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }
    @Override
    protected Map<String, JsonKey> getJsonLinkArray() {
        return jsonLinks;
    }

    /**
     * Initial value before parsing; the parser itself returns UNKNOWN, never this default, for
     * unmatched input.
     */
    public InsightsStatus insightsStatus = InsightsStatus.SUCCESS;
    public Integer insightsRankingScaled;

    public EvaluationInfo(JSONifiable parent, JSONObject json) {
        super(parent, json);
    }

}
