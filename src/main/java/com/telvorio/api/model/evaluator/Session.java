/*
 * Models a session built through the parent-taking JSONifiable constructor, with the interview key
 * excluded from generated keys. It derives cancellation, completion and a status icon from its
 * status string. Answers are held in a JSONifiableArray bound to the session, and participants are
 * matched by username.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.R;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.Video;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Session extends JSONifiable {
    private static Set<String> ignoredKeys = new HashSet<>();

    static {
        // Added before generateJsonVariables runs, so the interview field gets no generated key.
        ignoredKeys.add("interview");
        generateJsonVariables(Session.class, ignoredKeys);
    }

    public String id;
    public String code;
    public String name;
    public Boolean usedWhiteboard;
    public List<Participant> participants;
    public List<Question> questions;
    public String startTime;
    public Video video;
    public String status;
    @JsonLink
    private JSONifiableArray<Answer> answers = new JSONifiableArray<>(this, Answer.class);
    public Interview interview;

    public Session(JSONifiable parent, JSONObject json) {
        super(parent, json);
    }

    @Override
    public String getId() {
        return id;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public Answer[] getAnswers() {
        return answers.get();
    }

    public JSONifiableArray<Answer> getAnswersArray() {
        return answers;
    }

    public boolean isCanceled() {
        return "canceled".equals(status);
    }

    /**
     * Only not-started and in-progress count as unfinished; any other value, including canceled or
     * a null status, counts as finished.
     */
    public boolean isFinished() {
        return !("not-started".equals(status) || "in-progress".equals(status));
    }

    /**
     * Compares against participant usernames; false when no participants were parsed.
     */
    public boolean hasParticipant(String participantId) {
        if (participants != null) {
            for (Participant participant : participants) {
                if (participantId.equals(participant.username)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clock for not-started, the progress icon for in-progress, and the complete icon for every
     * other status, null included.
     */
    public int getStatusIcon() {
        return "not-started".equals(status) ? R.drawable.live_sched_clock :
                "in-progress".equals(status) ? R.drawable.live_sched_in_progress :
                        R.drawable.live_sched_complete;
    }

    /**
     * A missing whiteboard value reads as false.
     */
    public boolean didLiveInterviewUsedWhiteboard() {
        return usedWhiteboard != null ? usedWhiteboard : false;
    }

    public static class Participant extends JSONifiable {
        public String username;
        public String fullName;
    }
}
