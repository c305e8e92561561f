package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import org.json.JSONObject;

/**
 * Datamodel object for a third-party assessment.
 */
public class ThirdPartyAssessment extends JSONifiable{

    /**
     * a unique identifier
     */
    public String id;
    /**
     * a name to display for the assessment.
     */
    public String displayName;
    /**
     * a url to view the third-party assessment results.
     */
    public String detailedScoreUrl;
    /**
     * a value representing the candidate's score in the assessment.
     */
    public String aggregateScore;

    /**
     * Parsing is done entirely by the JSONifiable constructor.
     */
    public ThirdPartyAssessment(JSONObject json) {
        super(json);
    }

    /**
     * Same as above, but passes the owning object along with the JSON.
     */
    public ThirdPartyAssessment(JSONifiable parent, JSONObject json) {
        super(parent, json);
    }
}
