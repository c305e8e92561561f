/*
 * Creates Evaluation objects from JSON for a JSONifiableMap and derives each one's map id from the
 * position and interview it belongs to.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.JsonGraphBase;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationInstanceHelper implements JSONifiableMap.InstanceHelper<Evaluation>, JSONifiableMap.InstanceIdProvider<Evaluation> {

    public final static String TAG = "EvaluationInstanceHelper";

    final JsonGraphBase jsonGraph;

    public EvaluationInstanceHelper(JsonGraphBase jsonGraph){
        this.jsonGraph = jsonGraph;
    }

    @Override
    public Class getInstanceType() {
        return Evaluation.class;
    }

    @Override
    public Evaluation newInstance(JSONObject jsonObject) {
        final Evaluation element;
        try {
            element = new Evaluation(jsonGraph, jsonObject);
        } catch (final JSONException exception) {
            // Parse errors are logged only when error logging is on, and null is returned instead
            // of throwing.
            if (Log.isE) {
                Log.e(TAG, "Error parsing evaluator json.", exception);
            }
            return null;
        }
        return element;
    }

    @Override
    public String getId(JSONObject jsonObject) throws JSONException {
        // The id joins the nested position and interview ids, so position "p1" and interview "i9"
        // give "Evaluation_p1_i9_eval"; if either object or id is missing, a JSONException goes to
        // the caller.
        return "Evaluation_" + jsonObject.getJSONObject("position").getString("id") + "_"
                + jsonObject.getJSONObject("interview").getString("id") + "_eval";
    }
}
