/*
 * Creates Team objects from JSON for a JSONifiableMap and reports Team as their map type.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Team;

import org.json.JSONObject;

public class TeamInstanceHelper implements JSONifiableMap.InstanceHelper<Team> {

    @Override
    public Class getInstanceType() {
        return Team.class;
    }

    @Override
    public Team newInstance(JSONObject jsonObject) {
        return new Team(jsonObject);
    }
}
