package com.telvorio.candidate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.fragments.SubmitSectionConfirmation;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;
import com.telvorio.candidate.utils.Timer;

import java.util.Arrays;

/**
 * Screen at the end of a section. It lists the questions left unanswered (a chosen one is opened
 * with "skip"), offers Previous in freely navigable sections, counts down a timed section, and
 * submits the section after SubmitSectionConfirmation, or by itself when the time runs out.
 * Submitting goes to the upload screen, which finishes the section once every answer is up.
 */
public class SectionEndActivity extends BaseActivity {

    private static final String TAG = "SectionEndActivity";

    private boolean mSubmitted = false;

    private Timer secondTimer;
    private Timer.Callback timerHandler = new Timer.Callback() {
        @Override
        public void tick() {
            updateTime(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);

        secondTimer = new Timer(timerHandler);

        // Nothing to end without a section; getNextState then finds where the flow goes on.
        if (getState().getSection() == null) {
            confirmSubmitAnswer();
            return;
        }

        // Reaching the end reaches every question: the count and the skipped list take them all.
        getState().getSection().setFurthestQuestionIndex(getState().getSection().questions.length);
        setContentView(R.layout.section_end);
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getState().getSection() != null && !mSubmitted) {
            updateTime(false);
            if (isTimed()) {
                secondTimer.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (secondTimer != null) {
            secondTimer.stop();
        }
    }

    protected void initLayout() {
        final Section section = getState().getSection();

        final int curSection = Arrays.asList(getState().getInterview().sections).indexOf(section);
        final int totalSections = getState().getInterview().sections.length;
        ((TextView) findViewById(R.id.banner_name)).setText(
                getString(com.telvorio.api.R.string.section_x_of_y, curSection + 1, totalSections));

        ((TextView) findViewById(R.id.lblSectionName)).setText(section.name);

        final boolean freeNavigation = !section.forceQuestionResponse && !section.restrictNavigation;

        // As in the question screens, the skipped questions are offered only where the candidate
        // may go back to them.
        TextView skippedLink = (TextView) findViewById(R.id.unansweredQuestionsButton);
        int unansweredQuestions = section.getUnansweredQuestionCount();
        if (freeNavigation && unansweredQuestions > 0) {
            skippedLink.setVisibility(View.VISIBLE);
            skippedLink.setText(getString(com.telvorio.api.R.string.x_skipped_questions, unansweredQuestions));
            skippedLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSkippedQuestions();
                }
            });
        } else {
            skippedLink.setVisibility(View.GONE);
        }

        StyleableButton btnPrev = (StyleableButton) findViewById(R.id.btnPrev);
        if (freeNavigation) {
            btnPrev.changeButtonStyle(true);
            btnPrev.setVisibility(View.VISIBLE);
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transitionToNextState(ACTION_PREVIOUS);
                }
            });
        } else {
            btnPrev.setVisibility(View.GONE);
        }

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SubmitSectionConfirmation().show(getSupportFragmentManager(), Constants.FRAG_SECTION_CONFIRM);
            }
        });

        updateTime(false);
    }

    private boolean isTimed() {
        return getState().getSection().maxDuration > 0;
    }

    /**
     * Shows what is left of a timed section. On a tick that finds the time used up, the section
     * is submitted.
     */
    private void updateTime(boolean fromTick) {
        TextView time = (TextView) findViewById(R.id.lblSectionTime);
        if (time == null) {
            return;
        }
        if (!isTimed()) {
            time.setVisibility(View.GONE);
            return;
        }
        int secondsRemaining = (int) getState().getSection().getSecondsRemaining();
        time.setVisibility(View.VISIBLE);
        time.setText(getString(R.string.section_time_remaining, Utils.formatTime(secondsRemaining, false)));
        if (fromTick && secondsRemaining == 0) {
            secondTimer.stop();
            confirmSubmitAnswer();
        }
    }

    private void toggleSkippedQuestions() {
        UnansweredQuestionsFragment fragment = UnansweredQuestionsFragment.findInstance(this);
        if (fragment != null && fragment.isVisible()) {
            fragment.close(this);
        } else {
            UnansweredQuestionsFragment.openFragment(this, findViewById(R.id.skipped_frag));
        }
    }

    /**
     * Called by SubmitSectionConfirmation once the candidate confirms, and when the time runs
     * out.
     */
    public void confirmSubmitAnswer() {
        if (mSubmitted) {
            return;
        }
        mSubmitted = true;
        transitionToNextState(ACTION_CONTINUE);
    }

    @Override
    protected State getNextState(String action) {
        if (action.equals(ACTION_SKIP)) {
            // A question chosen from the skipped list is opened; without one the section ends.
            if (getState().getQuestion() != null) {
                return getInterviewStartState(ACTION_CONTINUE, false);
            } else {
                return State.SECTION_END;
            }
        } else if (action.equals(ACTION_PREVIOUS)) {
            return getPrevQuestionState();
        } else if (action.equals(ACTION_CONTINUE)) {
            Interview interview = getState().getInterview();
            Section section = getState().getSection();
            // The upload screen goes back to READY while a question is current.
            getState().setQuestion(null);
            // As after the last question: answers still to upload go through the upload screen,
            // which finishes the section when they are all up. Otherwise (and for a sample,
            // which uploads nothing) the section is finished here.
            if (interview.hasCompleteQuestionsNotUploaded() && !interview.isSample) {
                return State.UPLOAD_STATUS;
            }
            if (section != null) {
                section.finish(this);
                getState().markInterviewDirty();
            }
            return getNextSectionState(false);
        }
        return null;
    }

    @Override
    protected State getStateId() {
        return State.SECTION_END;
    }
}
