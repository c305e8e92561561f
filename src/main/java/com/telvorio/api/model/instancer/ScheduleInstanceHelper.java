/*
 * Creates ScheduledInterview objects from JSON for a JSONifiableMap and reports that class as
 * their map type.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.ScheduledInterview;

import org.json.JSONObject;

public class ScheduleInstanceHelper implements JSONifiableMap.InstanceHelper<ScheduledInterview> {

    @Override
    public Class getInstanceType() {
        return ScheduledInterview.class;
    }

    @Override
    public ScheduledInterview newInstance(JSONObject jsonObject) {
        return new ScheduledInterview(jsonObject);
    }
}
