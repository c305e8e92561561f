/*
 * Creates Interview objects for a JSONifiableArray, each tied to the Position given at
 * construction, along with typed arrays to hold them.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;

import org.json.JSONObject;

public class InterviewArrayInstanceHelper implements JSONifiableArray.ArrayInstanceHelper<Interview> {

    final Position position;

    public InterviewArrayInstanceHelper(Position position){
        this.position = position;
    }

    @Override
    public Interview newInstance(JSONObject jsonObject) {
        return new Interview(position, jsonObject);
    }

    @Override
    public Interview[] newArrayInstance(int i) {
        // Gives the array helper an Interview[] of length i to fill.
        return new Interview[i];
    }
}
