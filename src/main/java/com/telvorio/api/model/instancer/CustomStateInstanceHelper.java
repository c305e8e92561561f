/*
 * Builds Interview.CustomState objects from JSON for a JSONifiableMap.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Interview;

import org.json.JSONObject;

public class CustomStateInstanceHelper implements JSONifiableMap.InstanceHelper<Interview.CustomState> {

    final Account account;

    public CustomStateInstanceHelper(Account account){
        this.account = account;
    }

    @Override
    public Class getInstanceType() {
        // The returned class is the key JsonGraphBase.getMapForClass uses to find the map that
        // holds these objects.
        return Interview.CustomState.class;
    }

    @Override
    public Interview.CustomState newInstance(JSONObject jsonObject) {
        final Interview.CustomState customState = new Interview.CustomState(jsonObject);
        return customState;
    }
}
