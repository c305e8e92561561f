/*
 * Creates Interview objects from JSON for a JSONifiableMap, each tied to the Position given at
 * construction.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;

import org.json.JSONObject;

public class InterviewInstanceHelper implements JSONifiableMap.InstanceHelper<Interview> {

    final Position position;

    public InterviewInstanceHelper(Position position){
        this.position = position;
    }

    @Override
    public Class getInstanceType() {
        return Interview.class;
    }

    @Override
    public Interview newInstance(JSONObject jsonObject) {
        return new Interview(position, jsonObject);
    }
}
