/*
 * Holds the account's feature switches, each a nested Feature whose Boolean allow flag is read
 * from JSON. Every isXEnabled or isXRequired accessor funnels through isAllowed, which treats a
 * missing feature or a missing flag as off. clear nulls every switch, after which isLoaded reports
 * false until the next parse.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Features extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    static {
        generateJsonVariables(Features.class, jsonKeys, null);
    }


    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }


    public static class Feature extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
        static {
            generateJsonVariables(Feature.class, jsonKeys, null);
        }


        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }


        /**
         * Boxed so an absent flag stays null, which isAllowed reads as off.
         */
        public Boolean allow;


        public Feature(JSONObject json) {
            parseAllKeys(json);
        }

        /**
         * For the purposes of Preferences, we will assume the ID of a given Feature object to be this constant.
         */
        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Features$Feature";
        }


    }


    /**
     * Each switch stays null until parsing supplies it, and a null switch counts as disabled.
     */
    public Feature candidate_thumbnails;
    public Feature recommendations;
    public Feature ratings;
    public Feature notes;
    public Feature codevue;
    public Feature codevue_scoring;
    public Feature on_demand;
    public Feature public_link;
    public Feature maybe_recommendations;

    public Feature require_ratings;
    public Feature require_recommendations;

    public Feature tags_accountadmin;

    public Feature insights_show_scores;

    public Features(JSONObject json) {
        parseAllKeys(json);
    }

    /**
     * Nulls all thirteen switch fields, so every accessor then returns false.
     */
    public void clear() {
        candidate_thumbnails = null;
        recommendations = null;
        ratings = null;
        notes = null;
        codevue = null;
        codevue_scoring = null;
        public_link = null;
        on_demand = null;
        maybe_recommendations = null;
        require_ratings = null;
        require_recommendations = null;
        tags_accountadmin = null;
        insights_show_scores = null;
    }

    /**
     * Counts as loaded when any of notes, ratings or recommendations is present; JSON holding only
     * other switches still reads as not loaded.
     */
    public boolean isLoaded() {
        return notes != null || ratings != null || recommendations != null;
    }

    /**
     * Synchronized on this object, so two parses into the same instance run one after the other.
     */
    @Override
    public synchronized JSONifiable parseAllKeys(JSONObject json) {
        return super.parseAllKeys(json);
    }

    /**
     * For the purposes of Preferences, we will assume the ID of a given Features object to be this constant.
     */
    @Override
    public String getId() {
        return "self";
    }



    public boolean isThumbnailsEnabled() {
        return isAllowed(candidate_thumbnails);
    }
    public boolean isNotesEnabled() {
        return isAllowed(notes);
    }
    public boolean isRatingsEnabled() {
        return isAllowed(ratings);
    }
    public boolean isRecommendationsEnabled() {
        return isAllowed(recommendations);
    }
    public boolean isPublicLinkEnabled() {
        return isAllowed(public_link);
    }
    public boolean isOnDemandEnabled() {
        return isAllowed(on_demand);
    }
    public boolean isMaybeEnabled() {
        return isAllowed(maybe_recommendations);
    }
    public boolean isRatingRequired() {
        return isAllowed(require_ratings);
    }
    public boolean isRecommendationRequired() {
        return isAllowed(require_recommendations);
    }
    /**
     * Backed by the tags_accountadmin switch.
     */
    public boolean isTagsEnabled() {
        return isAllowed(tags_accountadmin);
    }
    public boolean isInsightsScoreEnabled() {
        return isAllowed(insights_show_scores);
    }


    /**
     * For example, {allow: true} gives true; {allow: false}, a Feature without allow, or a null
     * Feature all give false.
     */
    private boolean isAllowed(Feature f) {
        return f != null && f.allow != null ? f.allow.booleanValue() : false;
    }

    @Override
    protected String getLogTag() {
        return "Features";
    }


}
