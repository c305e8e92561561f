/*
 * Creates Position objects from JSON for a JSONifiableMap, passing along the graph given at
 * construction.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.Position;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionInstanceHelper implements JSONifiableMap.InstanceHelper<Position> {

    public final static String TAG = "PositionInstanceHelper";

    private final JsonGraphBase graph;

    public PositionInstanceHelper(final JsonGraphBase graph){
        this.graph = graph;
    }

    @Override
    public Class getInstanceType() {
        return Position.class;
    }

    @Override
    public Position newInstance(JSONObject jsonObject) {

        final Position element;
        try {
            element = new Position(graph, jsonObject);
        } catch (final JSONException exception) {
            // A parse failure is logged when error logging is on, and null is returned rather than
            // an exception being thrown.
            if (Log.isE) {
                Log.e(TAG, "Error parsing position json.", exception);
            }
            return null;
        }
        return element;
    }
}
