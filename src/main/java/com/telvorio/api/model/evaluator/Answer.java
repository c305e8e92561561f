/*
 * Models one answer to an interview question parsed from JSON: its text or selected options,
 * score, optional video and a linked array of comments owned by the answer. The binder given at
 * construction becomes the preference parent and is read back as an Interview. An optional
 * evaluation carries this user's rating, and setRating creates it on demand.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.Video;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();
    static {
        generateJsonVariables(Answer.class, jsonKeys, jsonLinks, null);
    }

    public String answer;
    public String id;
    public String language;
    public int score;
    public Integer selectedOptionIndex;
    public int[] selectedOptionIndices;


    public OptionTargetPair[] selectedOptionsAndTargets;
    public Video video;
    public Question question;

    public String publicCode;


    @JsonLink private JSONifiableArray<Comment> comments;
    public Evaluation myEvaluation;



    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }
    @Override
    protected Map<String, JsonKey> getJsonLinkArray() {
        return jsonLinks;
    }


    public Answer(JSONifiable jsonBinder, JSONObject json) {
        // Created with this answer as its owner before parseAllKeys runs, so the linked array is
        // already in place during parsing.
        this.comments = new JSONifiableArray<Comment>(this, Comment.class);
        // getPrefParent casts this to Interview, so passing any other binder ends in a
        // ClassCastException there.
        this.prefParent = jsonBinder;

        parseAllKeys(json);
    }


    public boolean isVideoAnswer() {
        return video != null;
    }




    /**
     * Reads this user's own rating from myEvaluation; a missing evaluation or rating gives 0.0.
     */
    public double getRating() {
        return myEvaluation != null && myEvaluation.rating != null ? myEvaluation.rating : 0.;
    }


    public void setRating(double rating) {
        // The null is cast to JsonGraphBase to select the constructor that does nothing without
        // json; the JSONifiable overload would call getId on the null parent.
        if(myEvaluation == null) {
            try {
                // Without json this leaves every field unset and cannot throw.
                myEvaluation = new Evaluation((JsonGraphBase) null, null);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        myEvaluation.rating = rating;
    }


    public JSONifiableArray<Comment> getComments() {
        return comments;
    }


    @Override
    public String getId() {
        return id;
    }



    public boolean hasCorrect(Question question) {
        // Depends only on the question passed in: null or -1 both mean it has no correct option.
        return question.correctOptionIndex != null && question.correctOptionIndex != -1;
    }

    public boolean isCorrect(Question question) {
        return question.correctOptionIndex == selectedOptionIndex;
    }


    /**
     * Null whenever isVideoAnswer is false.
     */
    public String getThumbnailUri() {
        return video != null ? video.thumbnailUrl : null;
    }


    @Override
    public Interview getPrefParent() {
        return (Interview) super.getPrefParent();
    }

    @Override
    public String getLogTag() {
        return "Answer";
    }


    public static class OptionTargetPair extends JSONifiable {
        public int option;
        public int optionTarget;
    }
}
