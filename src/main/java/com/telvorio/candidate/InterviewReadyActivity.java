/*
 * Builds the "are you ready" screen shown before the interview's questions. The layout text
 * depends on whether the interview is a practice, a sample or a real one, and on the question,
 * section and retry counts read from the interview in AppState. The begin button logs an analytics
 * event and sends "continue". The practice button sends ACTION_BEGIN_PRACTICE, and getNextState
 * turns either action into the next section or question state.
 */
package com.telvorio.candidate;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.widgets.StyleableButton;

public class InterviewReadyActivity extends ReadyActivity {

    private static final String TAG = "InterviewReadyActivity";

    public static final String ACTION_BEGIN_PRACTICE = "begin_practice";

    boolean isPractice = false;
    boolean isSample = false;
    @Override
    protected void beginQuestion() {

        // Tags the start event as Live or OnDemand before leaving the screen.
        String analyticsName = getState().getInterview().isLiveInterview() ? "Live" : "OnDemand";
        Analytics.getInstance().logEvent(new AnalyticsEvent("Interview Started")
                .addProperty("type", analyticsName));
        transitionToNextState("continue");
    }

    @Override
    protected void initLayout() {
        Section[] sections = getState().getInterview().sections;
        Question[] questions = getState().getInterview().questions;
        // The practice flag comes from the first question only; an empty question list counts as
        // not practice.
        this.isPractice = questions.length > 0 ? questions[0].isPractice : false;
        this.isSample = getState().getInterview().isSample;
        int questionCount = getState().getInterview().questionCount();
        int sectionCount = sections != null ? sections.length : 0;
        boolean hasSeenPracticeQuestion = getState().getInterview().getHasSeenPracticeQuestion();

        boolean hasRecordingQuestions = getState().getInterview().containsQuestionType(Question.Type.VIDEO)
                || getState().getInterview().containsQuestionType(Question.Type.AUDIO);

        // The practice button appears only for non-sample interviews that have at least one video
        // or audio question.
        boolean showPracticeButton =  !isSample && hasRecordingQuestions;

        {
            StyleableButton btnBegin = findViewById(R.id.btnBegin);
            btnBegin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    beginQuestion();
                }
            });
            btnBegin.setText(com.telvorio.api.R.string.im_ready);

            // Evaluates to true only when the practice button is shown and practice has not been
            // seen yet. For example, showPractice true and hasSeen false gives true; hasSeen true
            // gives false.
            btnBegin.changeButtonStyle(!(hasSeenPracticeQuestion || !showPracticeButton));
        }

        {
            StyleableButton btnPracticeQuestion = findViewById(R.id.btnPracticeQuestion);

            btnPracticeQuestion.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    beginPracticeQuestion();
                }
            });

            // Once the practice question has been seen, the practice button gets the changed style
            // instead.
            btnPracticeQuestion.changeButtonStyle(hasSeenPracticeQuestion);

            btnPracticeQuestion.setVisibility(showPracticeButton ? View.VISIBLE : View.GONE);
        }

        TextView bannerName = findViewById(R.id.banner_name);
        TextView ready = findViewById(R.id.lblReady);
        TextView retriesMessage = findViewById(R.id.lblRegardingRetries);
        TextView subTitle = findViewById(R.id.subTitle);

        String prefix;
        // Practice takes precedence over sample when both flags are set.
        if (isPractice) {
            prefix = getString(com.telvorio.api.R.string.practice_interview);
        } else if(isSample) {
            prefix = getString(com.telvorio.api.R.string.sample_interview);
        } else {
            prefix = getString(com.telvorio.api.R.string.interview);
        }

        bannerName.setText(com.telvorio.api.R.string.are_you_ready_);
        subTitle.setText(getSubTitleString(prefix, questionCount, sectionCount));
        retriesMessage.setText(getMainContent(prefix));
        ready.setText(getString(com.telvorio.api.R.string.tap_the_button_below_to_begin));
    }

    @Override
    protected State getNextState(String action) {
        // "continue" matches case-insensitively. Any action other than continue or practice resets
        // the flow.
        if (action.equalsIgnoreCase("continue")) {
            return getNextSectionState(isPractice);
        } else if(action.equals(ACTION_BEGIN_PRACTICE)) {
            return getNextQuestionState(true);
        } else {
            return resetAndGetNextState();
        }
    }

    protected Spanned getMainContent(String prefix) {
        Spanned notice;
        if (getState().getInterview().containsQuestionType(Question.Type.VIDEO) ||
                getState().getInterview().containsQuestionType(Question.Type.AUDIO)
            ) {

            // The retry allowance selects the notice text and is also passed as a format argument,
            // after a 0.
            int retryOption = getState().getInterview().retryAllowance;

            int res = getRetryInformation(retryOption);
            notice = Html.fromHtml(getString(res, 0, retryOption));
        } else {
            // Interviews without recording questions get an empty notice.
            notice = Html.fromHtml("");
        }
        return notice;
    }

    protected void beginPracticeQuestion() {
        transitionToNextState(ACTION_BEGIN_PRACTICE);
    }

    protected String getSubTitleString(String prefix, int questionCount, int sectionCount) {
        // The sections phrase is added only for more than one section; zero, one or a null section
        // array use the shorter text.
        if (sectionCount > 1) {
            String sections = getString(com.telvorio.api.R.string.x_sections, sectionCount);
            return getString(com.telvorio.api.R.string.this_interview_contains_x_questions_y_sections, prefix, questionCount, sections);
        } else {
            return getString(com.telvorio.api.R.string.this_interview_contains_x_questions, prefix, questionCount);
        }
    }

    @Override
    protected State getStateId() {
        return InterviewReadyActivity.State.INTERVIEW_READY;
    }

    /**
     * Unlimited, 0 and 1 each have their own text; any other value, such as 3, falls back to the
     * multiple-retries text.
     */
    private int getRetryInformation(int retryOption) {
        int res = com.telvorio.api.R.string.vue_retry_notice_multiple;
        switch(retryOption) {
            case Interview.UNLIMITED_RETRY_ALLOWANCE:
                res = com.telvorio.api.R.string.vue_retry_notice_unlimited;
                break;
            case 0:
                res = com.telvorio.api.R.string.vue_retry_notice_0;
                break;
            case 1:
                res = com.telvorio.api.R.string.vue_retry_notice_1;
                break;
        }
        return res;
    }
}
