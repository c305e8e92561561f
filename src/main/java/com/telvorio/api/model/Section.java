/*
 * Tracks one timed section of an interview. The constructor fills fields from JSON and rebuilds a
 * start time, start and finish move the section from untimed to timed to final, and the question
 * helpers find questions by id or by identity and track how far the user has gone.
 */
package com.telvorio.api.model;

import android.content.Context;

import com.telvorio.api.persist.ApiState;

import java.util.Arrays;

import org.json.JSONObject;

public class Section extends JSONifiable {

    public String id;
    public String name;
    public String questionFormName;
    public int furthestQuestionIndex;
    public String instructions;
    public String image;
    public long secondsElapsed;
    public int maxDuration;
    public boolean restrictNavigation;
    public boolean forceQuestionResponse;
    public Question[] questions;
    public boolean isFinalSubmission;
    public long startTime = -1;

    public Section(JSONObject json) {
        parseAllKeys(json);

        // Rebuilds the start only when JSON set none but reports progress; for secondsElapsed 90
        // the start lands 90000 ms before now, so the clock resumes rather than restarting.
        if (startTime == -1 && secondsElapsed > 0) {
            startTime = System.currentTimeMillis() - (secondsElapsed * 1000);
        }
    }

    @Override
    public String getLogTag() {
        return "Section";
    }

    public boolean isStarted() {
        return startTime != -1;
    }

    public boolean isFinished() {
        return isFinalSubmission;
    }

    public void start() {
        // Keeps the first start time on repeat calls, so reopening the section does not reset its
        // clock.
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
    }

    public void finish(Context context) {
        ApiState.getInstance().logSectionFinished(context, this);

        isFinalSubmission = true;
    }

    public long getSecondsRemaining() {
        // Example: maxDuration 600 and 650 seconds since startTime give -50, which is clamped to
        // 0.
        long remaining = maxDuration - ((System.currentTimeMillis() - startTime) / 1000);

        // clamp to 0
        return (remaining < 0) ? 0 : remaining;
    }

    public int getQuestionIndex(Question question) {
        // Matches by id with a null-aware comparison, unlike accessQuestion, which uses indexOf
        // and so the Question's equals; returns -1 when no id matches.
        for (int i = 0; i < questions.length; ++i) {
            String questionId = questions[i].id;
            if (questionId == null ? question.id == null : questionId.equals(question.id)) {
                return i;
            }
        }
        return -1;
    }

    public int getFurthestQuestionIndex() {
        return furthestQuestionIndex;
    }

    public void setFurthestQuestionIndex(int index) {
        furthestQuestionIndex = index;
    }
    
    public void accessQuestion(Question question) {
        int index = Arrays.asList(questions).indexOf(question);
        if (index == -1) {
            return; // not found
        }
        // Only moves the mark forward, so going back to an earlier question keeps the furthest
        // index.
        if (index > furthestQuestionIndex) {
            furthestQuestionIndex = index;
        }
    }

    public boolean hasCompleteQuestionsNotUploaded() {
        for (Question question : questions) {
            if (question.answer != null && question.isUploaded == false) {
                return true;
            }
        }
        return false;
    }

    public boolean containsQuestionType(Question.Type type) {
        for (Question question : questions) {
            if (question.type == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * NOTE: Only use to detect if the user has skipped questions in this section. (All questions after the current one,
     * don't have responses)
     * @return
     */
    public int getUnansweredQuestionCount() {

        int count = 0;
        // Counts answered questions before furthestQuestionIndex and returns the rest; with
        // furthest 3 and non-empty answers at 0 and 2, count is 2 and the result is 1.
        for (int i = 0; i < furthestQuestionIndex; ++i) {

            Question question = questions[i];

            // ignore empty responses
            if (question.answer != null && question.answer.length() > 0) {
                count++;
            }
        }

        return furthestQuestionIndex - count;
    }
}
