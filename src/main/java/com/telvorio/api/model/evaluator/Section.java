/*
 * Models a section parsed from JSON, with limits, navigation flags and an array of forms that each
 * carry their own questions. Both constructors set prefParent before parsing, so it is already
 * available while keys are parsed.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import org.json.JSONObject;

public class Section extends JSONifiable {

    public String id;
    public String name;
    public String image;
    public String instructions;
    public int maxDuration;
    public boolean forceQuestionResponse;
    public boolean restrictNavigation;
    public Form[] forms;

    public Section(JSONifiable prefParent, JSONObject json) {
        this.prefParent = prefParent;
        parseAllKeys(json);
    }

    @Override
    protected String getLogTag() {
        return "Section";
    }

    public static class Form extends JSONifiable {
        public Question[] questions;
        public String id;
        public String name;

        public Form(JSONifiable prefParent, JSONObject json) {
            this.prefParent = prefParent;
            parseAllKeys(json);
        }
    }
}
