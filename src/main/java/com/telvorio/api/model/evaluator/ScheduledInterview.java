/*
 * Holds a scheduled interview built by the JSONifiable constructor, with a start-time helper.
 * Inside this file, the nested Position and Interview types shadow the package classes of the same
 * names, so the interview field here is the small nested type.
 */
package com.telvorio.api.model.evaluator;

import android.content.Context;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.utils.ViewUtils;

import java.util.Date;

import org.json.JSONObject;

public class ScheduledInterview extends JSONifiable {
    public Interview interview;
    public String id;
    public String startTime;
    public String startTimeUtc;
    public String participantCode;

    public ScheduledInterview(JSONObject json) {
        super(json);
    }

    /**
     * Returns null when startTime is absent; otherwise it converts startTimeUtc through
     * ViewUtils.getDate with the given context.
     */
    public Date getStartTime(Context ctx) {
        if (startTime != null) {
            return ViewUtils.getDate(ctx, startTimeUtc);
        } else {
            return null;
        }
    }

    @Override
    protected String getLogTag() {
        return "ScheduledInterview";
    }

    public static class Position extends JSONifiable {
        public String id;
        public String title;
        public boolean isArchived;
    }

    public static class Interview extends JSONifiable {
        public Position position;
        public String id;
        public String code;
        public String fullName;
    }
}
