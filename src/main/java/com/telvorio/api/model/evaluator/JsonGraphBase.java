/*
 * Resolves parsed objects by id through per-class maps. Subclasses supply the maps by overriding
 * getMapForClass, which in this base class throws for any class. Evaluations, interviews per
 * position and the schedule return null here unless a subclass overrides them.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;

import java.util.List;

public abstract class JsonGraphBase {
    public JSONifiableMap getMapForClass(Class c) {
        throw new RuntimeException("Must be a valid class that we have a map for.");
    }

    public <T extends JSONifiable> T get(Class<T> c, String objectId) {
        // Unchecked cast: the map must hold objects of class c.
        return (T)getMapForClass(c).get(objectId);
    }

    public JSONifiableMap<Position> getPositions() {
        return getMapForClass(Position.class);
    }

    public Position getPosition(String id) {
        // A null id returns null before the map is used.
        if(id == null)
            return null;
        else   
            return getPositions().get(id);
    }

    public JSONifiableMap<Interview> getInterviews() {
        return getMapForClass(Interview.class);
    }

    public Interview getInterview(String id) {
        return getInterviews().get(id);
    }

    public JSONifiableMap<Evaluation> getEvaluations() {
        return null;
    }

    public List<Interview> getInterviews(Position position) {
        return null;
    }

    public JSONifiableMap<ScheduledInterview> getSchedule() {
        return null;
    }
}
