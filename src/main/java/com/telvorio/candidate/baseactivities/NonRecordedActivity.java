/*
 * Base for timed question screens whose answer is a string supplied by the subclass.
 * onCreate(bundle, layoutId) inflates through the overridden setContentView, which wires the
 * submit and previous buttons and fills the banner, then sets up the reference document.
 * Submitting goes through submitAnswerWithConfirmDialog, which either shows a confirmation
 * fragment or calls submitAnswer; that validates, optionally escapes, logs and hands off to
 * answerQuestion. The draft answer, index, skipped-questions flag and question start time are
 * saved to shared preferences on pause and restored on resume. The timer reads its limits from the
 * section or question and submits when it expires.
 */
package com.telvorio.candidate.baseactivities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.fragments.SubmitAnswerConfirmation;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;
import com.telvorio.candidate.widgets.StickyProgressScrollView;

import java.util.Arrays;

public abstract class NonRecordedActivity extends TimerActivity {
    private static final String TAG = RecordedQuestionActivity.class.getSimpleName();
    private static final String KEY_CURRENT_INDEX = "current-index";


    /**
     * These preference keys hold per-question state that must survive the activity being paused or
     * recreated.
     */
    private static final String KEY_UNFINAL_ANSWER = "unfinal-answer";
    private static final String KEY_IS_SKIPPED_Q_DIALOG_SHOWING = "SkippedQuestionsDialogShowing";
    private static final String KEY_QUESTION_START_TIME = "RecordedQuestionActivity.questionStartTime";

    /**
     * Set once an answer passes validation. It blocks resubmission in strict modes and makes
     * onPause drop the saved draft.
     */
    private boolean mAnswerSubmitted = false;

    protected TextView mOverlayText;

    /**
     * Epoch milliseconds at which the question started. It is read back from, or written to,
     * preferences in getStartingSeconds.
     */
    long mQuestionStartTime;


    /**
     * Subclasses must use this overload to get their layout inflated and the document set up. The
     * 0 passed as seconds makes the document viewer show the total time, stopped.
     */
    public void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        initDocument(0, getTotalSeconds());
    }

    /**
     * Exposed through useSkipDialog; recomputed on every submit attempt.
     */
    boolean showSkipDialog = false;
    public boolean skippedQShowing = false;

    protected void submitAnswerWithConfirmDialog() {
        String answer = getCurrentAnswer();
        // Only an empty answer in a sectioned interview whose section does not force a response
        // asks for the skip variant of the dialog.
        if (answer == null || answer.length() == 0) {
            if (getState().getInterview().hasSections() && !getState().getSection().forceQuestionResponse) {
                showSkipDialog = true;
            } else {
                showSkipDialog = false;
            }
        } else {
            showSkipDialog = false;
        }
        // Confirmation is required when there are no sections, when the section forces a response
        // or restricts navigation, or when the answer is empty. For example, answer "abc" in a
        // sectioned interview with free navigation submits directly as "continue".
        if (
            !getState().getInterview().hasSections()
            || getState().getSection().forceQuestionResponse
            || getState().getSection().restrictNavigation
            || answer == null
            || answer.length() == 0
        ) {
            new SubmitAnswerConfirmation().show(getSupportFragmentManager(), "frag_answer_confirm");
        } else {
            submitAnswer("continue");
        }
    }

    public boolean useSkipDialog() {
        return showSkipDialog;
    }

    public void confirmSubmitAnswer() {
        submitAnswer("continue");
    }

    @SuppressWarnings("WeakerAccess")
    protected void submitAnswer(final String action) {
        // Double submission is blocked only in strict modes. In free-navigation sections the same
        // question can be submitted again, for example by skipping and then continuing.
        if (mAnswerSubmitted &&
                (!getState().getInterview().hasSections() || getState().getSection().forceQuestionResponse || getState().getSection().restrictNavigation)) {
            return;
        }
        // A one-element array lets validateAnswer replace the text in place before it is stored.
        String[] text = new String[1];
        text[0] = getCurrentAnswer();
        final boolean isTimeUp = (getCurrentSeconds() <= 0);
        if (!validateAnswer(text, isTimeUp))  {
            return;
        }
        // Escaping runs after validation, so validation sees the raw text.
        if (sanitizeHtml()) {
            text[0] = Html.escapeHtml(text[0]);
        }
        // The finish is logged and the flag set before answerQuestion, because that call may
        // transition away from this activity.
        getState().logQuestionFinished();
        mAnswerSubmitted = true;
        answerQuestion(text[0], action);
    }

    protected boolean isAnswerSubmitted() {
        return mAnswerSubmitted;
    }

    protected abstract boolean validateAnswer(String[] text, boolean isTimeExpired);

    protected abstract String getCurrentAnswer();

    protected abstract void setCurrentAnswer(String answer);

    protected abstract int getCurrentIndex();

    protected abstract void setCurrentIndex(int idx);

    protected abstract void showSkippedQuestions();

    protected abstract void hideSkippedQuestions();

    /**
     * Off by default; subclasses override it to get HTML-escaped answers.
     */
    protected boolean sanitizeHtml() {
        return false;
    }

    @Override
    protected void onDocumentClicked(String documentId) {
        // Elapsed 0 opens the viewer with its timer stopped, showing the current remaining
        // seconds.
        onOpenDocument(documentId, true, 0, getCurrentSeconds());
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences.Editor ed = getState().getPrefs().edit();
        // After submission the draft is saved as null and the index as 0. The next onResume then
        // falls back to the question's stored answer and the first index.
        String val = isAnswerSubmitted() ? null : getCurrentAnswer();    // Capture text
        ed.putBoolean(KEY_IS_SKIPPED_Q_DIALOG_SHOWING, skippedQShowing);
        ed.putString(KEY_UNFINAL_ANSWER, val);
        ed.putInt(KEY_CURRENT_INDEX, isAnswerSubmitted() ? 0 : getCurrentIndex());

        // Dropping the start time lets getStartingSeconds record a fresh one for the next
        // question.
        if (isAnswerSubmitted() || getState().getInterview() == null) {
            ed.remove(KEY_QUESTION_START_TIME);
        }
        ed.apply();
        // Hidden only after skippedQShowing was written, so the open state is restored on resume.
        hideSkippedQuestions();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getState().getPrefs();
        // With no saved draft, the question's existing answer is shown.
        setCurrentAnswer(prefs.getString(KEY_UNFINAL_ANSWER, getState().getQuestion().answer));
        setCurrentIndex(prefs.getInt(KEY_CURRENT_INDEX, 0));
        if (prefs.getBoolean(KEY_IS_SKIPPED_Q_DIALOG_SHOWING, false)) {
            skippedQShowing = true;
            showSkippedQuestions();
        }

        // Paired with logQuestionFinished in submitAnswer. It runs on every resume, not only the
        // first.
        getState().logQuestionStarted();

        StickyProgressScrollView sv = (StickyProgressScrollView)findViewById(R.id.ScrollView);
        if (sv != null) {
            sv.flashScrollIndicators();
        }
    }

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        // Every layout passed here must contain btnSubmit, or this lookup fails with a null
        // reference.
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitAnswerWithConfirmDialog();
            }
        });

        // When the superclass has a progress bar overlay, the inline skipped-questions fragment
        // view is removed from timer_inline, which must then exist.
        if (progressBarOverlay != null) {
            View fView = findViewById(R.id.timer_inline).findViewById(R.id.skipped_frag);
            if (fView != null) {
                ((ViewGroup)fView.getParent()).removeView(fView);
            }
        }

        Question q = getState().getQuestion();
        TextView tvBannerName = (TextView)findViewById(R.id.banner_name);
        if (getState().getInterview().hasSections()) {
            final Section s = getState().getSection();

            // Section position is found by equality in the array and shown 1-based: index 1 of 3
            // sections gives arguments 2 and 3. An absent section gives indexOf -1, shown as 0.
            final int curSection = Arrays.asList(getState().getInterview().sections).indexOf(s);
            final int totalSections = getState().getInterview().sections.length;

            tvBannerName.setText(getString(com.telvorio.api.R.string.section_x_of_y, curSection + 1, totalSections));
            // The previous button appears only in sections that allow free navigation, and it
            // submits with action "previous".
            if (!(s.forceQuestionResponse || s.restrictNavigation)) {
                ((StyleableButton) findViewById(R.id.btnPrev)).changeButtonStyle(true);
                findViewById(R.id.btnPrev).setVisibility(View.VISIBLE);
                findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitAnswer("previous");
                    }
                });
            }

            //Set Next button word to Next instead of Submit
            ((Button) findViewById(R.id.btnSubmit)).setText(com.telvorio.api.R.string.next);
        } else {
            // getQuestionIndex is 0-based, so 1 is added for display.
            final int curQuestion = getState().getInterview().getQuestionIndex(q) + 1;
            final int totalQuestions = getState().getInterview().questions.length;
            final boolean isSample = getState().getInterview().isSample;
            final boolean isPractice = (q != null && q.isPractice);
            // The practice label takes precedence over the sample label.
            final String questionString = getString(isPractice ? com.telvorio.api.R.string.practice_question : (isSample ? com.telvorio.api.R.string.sample_question : com.telvorio.api.R.string.question));
            tvBannerName.setText(Html.fromHtml(getString(com.telvorio.api.R.string.question_x_of_y, questionString, curQuestion, totalQuestions)));
        }

        final String questionText = q.text;

        TextView tv = (TextView)findViewById(R.id.lblQuestion);
        tv.setText(questionText);

        // Standardize the timer label, to be "Essay Response Time"
        setTimerTitleText(getString(com.telvorio.api.R.string.essayResponseTime));
    }


    @Override
    protected void sectionLinkPressed(final boolean isLastQuestion) {
        // The "skip" action makes answerQuestion store the answer without transitioning, so this
        // method decides what happens next.
        submitAnswer("skip");
        if (isLastQuestion) {
            // Clearing the question makes getNextState route "skip" to SECTION_END.
            getState().setQuestion(null);
            transitionToNextState("skip");
        } else {
            // On a question that is not the last, each press toggles the unanswered-questions
            // list.
            UnansweredQuestionsFragment unansweredFragment = UnansweredQuestionsFragment.findInstance(this);
            if (unansweredFragment != null && unansweredFragment.isVisible()) {
                skippedQShowing = false;
                hideSkippedQuestions();
            } else {
                skippedQShowing = true;
                showSkippedQuestions();
            }
        }
    }

    @Override
    protected int getTotalSeconds() {
        // A positive section time limit takes precedence over the question's own limit.
        if (getState().getSection() != null && getState().getSection().maxDuration > 0) {
            return getState().getSection().maxDuration;
        } else {
            return getState().getQuestion().getMaxDuration();
        }
    }

    @Override
    protected int getStartingSeconds() {
        final SharedPreferences prefs = getState().getPrefs();
        // The first call stores the current time. Later calls, for example after recreation, reuse
        // the stored start, so time keeps counting across pauses.
        mQuestionStartTime = prefs.getLong(KEY_QUESTION_START_TIME, System.currentTimeMillis());
        prefs.edit().putLong(KEY_QUESTION_START_TIME, mQuestionStartTime).apply();
        // Integer.MAX_VALUE is returned unchanged, with no elapsed time taken off.
        if (getTotalSeconds() == Integer.MAX_VALUE) {
            return getTotalSeconds();
        }
        if (getState().getSection() != null && getState().getSection().maxDuration > 0) {
            // The section's remaining time is clamped to at least 1, so the timer never starts
            // already expired.
            return Math.max((int)getState().getSection().getSecondsRemaining(), 1);
        } else {
            // Example: limit 300 and start 125,400 ms ago gives elapsed 125 and returns 175. With
            // 400 s elapsed, max(-100, 1) returns 1.
            int timeElapsed = ((int) (System.currentTimeMillis() - mQuestionStartTime)) / 1000;

            return Math.max(getTotalSeconds() - timeElapsed, 1);
        }
    }

    @Override
    protected void timerTick() {
        // Elapsed 0 keeps the viewer's timer stopped while its displayed remaining time is
        // refreshed on each tick.
        updateDocumentViewerTime(0, getCurrentSeconds());
    }

    @Override
    protected void timerExpired() {
        submitAnswer("continue");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void showOverlayText() {
        // Below Lollipop the overlay is shown at once without an animation.
        boolean hasAnimation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        Animator anim = null;
        if (hasAnimation) {
            // get the center for the clipping circle
            int cx = (mOverlayText.getRight() - mOverlayText.getLeft()) / 2;
            // The reveal is centred horizontally in the overlay and vertically at half the
            // question group height.
            int cy = (int)(getResources().getDimension(com.telvorio.api.R.dimen.vue_question_group_height) / 2);

            // get the final radius for the clipping circle
            int finalRadius = Math.max(mOverlayText.getWidth(), mOverlayText.getHeight()) * 2;

            // create the animator for this view (the start radius is zero)
            anim = ViewAnimationUtils.createCircularReveal(mOverlayText, cx, cy, 0, finalRadius);
        }
        mOverlayText.setVisibility(View.VISIBLE);
        if (anim != null) {
            anim.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void hideOverlayText() {
        boolean hasAnimation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (hasAnimation) {
            // get the center for the clipping circle
            int cx = (mOverlayText.getRight() - mOverlayText.getLeft()) / 2;
            int cy = (int)(getResources().getDimension(com.telvorio.api.R.dimen.vue_question_group_height) / 2);

            // get the initial radius for the clipping circle
            int initialRadius = mOverlayText.getWidth();

            // create the animation (the final radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(mOverlayText, cx, cy, initialRadius, 0);

            // make the view invisible when the animation is done
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The overlay is hidden only when the shrink finishes, so the animation stays
                    // visible.
                    mOverlayText.setVisibility(View.INVISIBLE);
                }
            });

            // start the animation
            anim.start();
        } else {
            mOverlayText.setVisibility(View.INVISIBLE);
        }
    }

    protected CharSequence getQuestionTextWithPrefix(String question, int number) {
        // Example: number 0 with "Pick one" gives a bold "A." followed by " Pick one".
        return TextUtils.concat(Html.fromHtml("<b>" + getPrefix(number) + ".</b>"), new SpannedString(" " + question));
    }

    /**
     * Spreadsheet-style letters: 0 gives A, 25 gives Z, 26 gives AA. For 27, 27 % 26 = 1 adds "B"
     * and id becomes 0; then 0 adds "A", giving "AB", and id becomes -1, which ends the loop.
     */
    protected String getPrefix(int id) {
        String prefix = "";
        while (true) {
            prefix = (char)('A' + (id % 26)) + prefix;
            id = (id / 26) - 1;
            if (id < 0) {
                break;
            }
        }
        return prefix;
    }

    @Override
    public int getReasonStringId() {
        // No permissions are needed, so the reason id is 0 and the permission list is empty.
        return 0; // Will not be asking for permissions
    }
    @Override
    public String[] getRequiredPermissions() {
        return new String[0];
    }
    @Override
    public void onPermissionsGranted() {
        // do nothing
    }

}
