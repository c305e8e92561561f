/*
 * Models one evaluation of an interview for a position, keyed by the pair of parent ids rather
 * than an id of its own. The constructors differ in where those ids come from. A full server
 * object also registers the nested position and interview in the graph's shared maps; the others
 * take them from a parent interview object, from ids carried in the json, or directly as two ids.
 * Small accessors expose the rating and decision read from the server, and the localized decision
 * is looked up among the app's string resources.
 */
package com.telvorio.api.model.evaluator;

import android.content.Context;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.instancer.InterviewInstanceHelper;
import com.telvorio.api.model.instancer.PositionInstanceHelper;
import com.telvorio.api.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Evaluation extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    static {
        generateJsonVariables(Evaluation.class, jsonKeys, null);
    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }



    public static class CustomAssessment extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
        static {
            generateJsonVariables(CustomAssessment.class, jsonKeys, null);
        }


        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }



        public String customAssessmentId;
        public String customAssessmentOptionId;


        public CustomAssessment(JSONObject json) {
            parseAllKeys(json);
        }

        @Override
        public String getId() {
            return customAssessmentId;
        }

        @Override
        protected String getLogTag() {
            return "Evaluation$CustomAssessment";
        }


    }


    public String positionId;
    public String interviewId;

    public boolean isAssigned;
    public boolean isComplete;

    public Double averageRating;
    public String decision;
    public Double rating;
    public String modifyDate;
    public CustomAssessment[] customAssessmentEvaluations;

    public Evaluator evaluator;


    /**
     * Null json leaves every field unset. Otherwise "position" and "interview" must both be
     * objects, or getJSONObject throws JSONException; the position is parsed into the graph's
     * position map first because the interview helper is built from it.
     */
    public Evaluation(JsonGraphBase jsonBinder, JSONObject json) throws JSONException {

        if(json != null) {

            JSONObject positionJson = json.getJSONObject("position");
            JSONifiableMap<Position> positionMap = jsonBinder.getMapForClass(Position.class);

            Position position = positionMap.parseIntoMap(positionJson, new PositionInstanceHelper(jsonBinder));
            this.positionId = position.id;

            JSONObject interviewJson = json.getJSONObject("interview");
            JSONifiableMap<Interview> interviewMap = jsonBinder.getMapForClass(Interview.class);
            Interview interview = interviewMap.parseIntoMap(interviewJson, new InterviewInstanceHelper(position));

            this.interviewId = interview.id;

            // Runs after the two parent ids are set and before modifyDate is copied, since
            // modifyDate only has a value once this has parsed the json.
            parseAllKeys(json);

            // The position is shared through the map, so its modifyDate is written under that
            // map's lock.
            synchronized (positionMap.getLock()) {
                position.modifyDate = modifyDate;
            }

        }

    }



    /**
     * The parent is treated as the interview, and its own preference parent as the position.
     */
    public Evaluation(JSONifiable parent, JSONObject json) {
        this.interviewId  = parent.getId();
        this.positionId = parent.getPrefParent().getId();

        parseAllKeys(json);
    }



    public Evaluation(JSONObject json) {
        parseAllKeys(json);
        if(interviewId == null || positionId == null) {
            throw new RuntimeException("Must supply parent ids via json.");
        }
    }


    public Evaluation(String positionId, String interviewId) {
        this.positionId = positionId;
        this.interviewId = interviewId;
        if(this.interviewId == null || this.positionId == null) {
            throw new RuntimeException("Must supply valid parent ids.");
        }
    }


    @Override
    public String getId() {
        // For position "p1" and interview "i9" this yields "p1_i9eval"; there is no separator
        // before "eval".
        return getId(this.positionId, this.interviewId);
    }


    /**
     * Builds the evaluation id from the position and interview ids.
     */
    public static String getId(String positionId, String interviewId) {
        return positionId + "_" + interviewId + "eval";
    }

    /**
     * Builds the evaluation id from the position and interview ids in the given json.
     */
    public static String getId(JSONObject json) throws JSONException {
        // Gives the same format as getId(String, String), read from the nested objects' "id"
        // fields; a missing object or id throws JSONException.
        return json.getJSONObject("position").getString("id") + "_" + json.getJSONObject("interview").getString("id") + "eval";
    }


    public Position getPosition(JsonGraphBase jsonBinder) {
        return jsonBinder.getPosition(positionId);
    }

    public Interview getInterview(JsonGraphBase jsonBinder) {
        return jsonBinder.getInterview(interviewId);
    }


    /**
     * Reports averageRating, not the rating field; null gives 0.
     */
    public float getRating() {
        return averageRating != null ? averageRating.floatValue() : 0f;
    }

    public String getDecisionRaw(String ifNull) {
        return decision == null ? ifNull : decision;
    }


    public String getDecisionLocalized(Context context, String ifNull) {
        if(decision == null) {
            return ifNull;
        }
        // Lowercasing with Locale.US keeps the resource name the same under any device locale; for
        // decision "Maybe" the name is recommend_maybe_short. A name with no matching resource
        // makes getString throw Resources.NotFoundException.
        String pkgName = context.getPackageName();
        // The string resource name is built from the decision value sent by the server
        return Utils.capitilizeFirstLetter(context.getString(context.getResources().getIdentifier("recommend_" + decision.toLowerCase(Locale.US) + "_short", "string", pkgName)));
    }

    /**
     * Has no effect: getId always derives the id from the two parent ids.
     */
    @Override
    public void setId(String id) {

    }

    @Override
    public String getLogTag() {
        return "Evaluation";
    }



}
