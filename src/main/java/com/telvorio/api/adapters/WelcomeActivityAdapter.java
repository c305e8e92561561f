/*
 * Fills the welcome screen shown before an interview. It sets a title that differs for candidates
 * and professionals, and three info rows for the schedule or question count, the duration and the
 * upload size. It also wires a terms link, help, and entry points to a tips fragment and a
 * special-accommodations fragment. onCreate must run first, since it stores the interview that
 * viewTerms, the click handlers and onBackStackChanged read. When the interview records that the
 * candidate asked for more time, applySpecialAccommodations rewrites question and section timings
 * once and refreshes the affected rows. The adapter listens to the back stack, so each push or pop
 * reruns that check against the interview's current flag.
 */
package com.telvorio.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.fragments.InterviewTipsFragment;
import com.telvorio.api.fragments.SpecialAccommodationsFragment;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Scanner;

public class WelcomeActivityAdapter implements FragmentManager.OnBackStackChangedListener {

    public static final String ACTION_ACCEPT_TERMS = "accept_terms";
    Interview interview;
    WeakReference<Activity> weakActivity;
    /**
     * Set only when the activity is a FragmentActivity; the tips and accommodations handlers
     * depend on it.
     */
    WeakReference<FragmentActivity> weakFragmentActivity;
    AdapterListener listener;

    /**
     * Back stack listening is set up only for FragmentActivity hosts, and it starts before
     * onCreate has stored the interview.
     */
    public WelcomeActivityAdapter(Activity activity, AdapterListener listener) {
        weakActivity = new WeakReference<Activity>(activity);

        if (activity instanceof FragmentActivity) {
            weakFragmentActivity = new WeakReference<FragmentActivity>((FragmentActivity) activity);
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            fragmentActivity.getSupportFragmentManager().addOnBackStackChangedListener(this);
        }

        this.listener = listener;
    }

    /**
     * Both helpers return null once the activity has been collected, so onCreate relies on the
     * activity being alive while it runs.
     */
    public View findViewById(int id) {
        Activity activity = weakActivity.get();
        return activity != null ? activity.findViewById(id) : null;
    }

    public String getString(int id) {
        Activity activity = weakActivity.get();
        return activity != null ? activity.getString(id) : null;
    }

    public void acceptTerms() {
        listener.transitionToNextState(ACTION_ACCEPT_TERMS);
    }

    /**
     * Renders the EULA as HTML inside an inflated view and shows it in a dialog whose OK button
     * only dismisses it.
     */
    public void viewTerms() {
        Activity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        View terms = LayoutInflater.from(activity)
                .inflate(R.layout.terms_dialog, null);

        ((TextView) terms.findViewById(R.id.txtTerms)).setText(
                Html.fromHtml(interview.eula));

        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula)
                .setPositiveButton(R.string.ok, null)
                .setView(terms).show();
    }

    public void help(View v) {
        Activity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        Utils.openOnDemandHelpUrl(activity);
    }

    public void onCreate(Bundle savedInstanceState, Interview interview, boolean isCandidate,
                         String prettyName) {

        final Activity activity = weakActivity.get();
        if (activity == null) {
            throw new RuntimeException("Must be called from the parent's onCreate.");
        }
        activity.setContentView(R.layout.welcome);
        // Lays an extra full-size frame on top of the welcome layout.
        activity.addContentView(activity.getLayoutInflater().inflate(R.layout.empty_frame, null, false),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        this.interview = interview;

        boolean isLive = interview.isLiveInterview();

        final String candidate = interview.candidate;
        final String candidateFormatted = "<b>" + interview.candidate + "</b>";
        final String positionFormatted = "<b>" + interview.position + "</b>";
        String interviewerFormatted = "<b>" + interview.interviewer + "</b>";
        String professionalFormatted = "<b>" + prettyName + "</b>";

        // Candidates see the sample or normal title, with their own name in plain text and the
        // position and interviewer in bold. Professionals see a title with prettyName in bold,
        // followed by a second line naming the position and the bolded candidate.
        String welcomeTitle1 = isCandidate
                ? activity.getString(interview.isSample ? R.string.sample_welcome_title : R.string.welcome_title,
                candidate, positionFormatted, interviewerFormatted)
                : activity.getString(R.string.welcome_title_pro_1, professionalFormatted);

        // Professionals get a second title line; candidates get none
        String welcomeTitle2 = isCandidate ? "" :
                "<br/>" + activity.getString(R.string.welcome_title_pro_2, positionFormatted, candidateFormatted);

        ((TextView) findViewById(R.id.lblWelcome)).setText(
                Html.fromHtml(
                        welcomeTitle1
                                + welcomeTitle2));

        // Exactly one question uses the singular string; every other count, including zero, is
        // formatted into the plural string.
        String interviewLength = interview.questionCount() == 1
                ? getString(R.string.singleQuestion)
                : String.format(getString(R.string.multiQuestions), interview.questionCount());

        // When terms must be accepted explicitly, or the viewer is not a candidate, the terms line
        // is hidden and the button shows the continue text instead.
        if (interview.isExplicitTermsRequired() || !isCandidate) {
            findViewById(R.id.welcomeTermsText).setVisibility(View.GONE);
            ((Button)findViewById(R.id.btnAgree)).setText(R.string.continue_);
        }

        View infoCalendar = activity.findViewById(R.id.info_calendar);
        View infoTimer = activity.findViewById(R.id.info_timer);
        View infoData = activity.findViewById(R.id.info_data);

        // Live interviews lead with the scheduled start time in an unbolded row; recorded ones
        // lead with the question count in bold.
        int row1Drawable = isLive ? R.drawable.live_calendar : R.drawable.live_questions;
        String row1Text = isLive ? ViewUtils.makeDateTime(activity, interview.liveInterviewStartTime)
                : interviewLength;
        boolean boldRowOne = !isLive;

        // Adding 0.5 before the int cast rounds a non-negative estimate to the nearest whole
        // megabyte: 12.6 becomes 13.1 and prints 13 MB, while 12.4 becomes 12.9 and prints 12 MB.
        String dataEstimate = (int)(Utils.estimateMegabytesNeeded(interview) + 0.5f) + " MB";

        String uploadEstimate = activity.getString(R.string._upload, dataEstimate);
        String durationEstimate = activity.getString(R.string.about_, interview.getFormattedDuration(activity));

        setupInfoGroup(infoCalendar, row1Drawable, row1Text, boldRowOne);
        // Both rows are bolded, so their text must contain a digit, or boldTheNumber throws.
        setupInfoGroup(infoTimer, R.drawable.live_timer, durationEstimate, true);
        setupInfoGroup(infoData, R.drawable.live_data, uploadEstimate, true);

        activity.findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTerms();
            }
        });

        TextView termsText = (TextView) activity.findViewById(R.id.welcomeTermsText);
        // Keeps the label's layout text but styles it as a link; clicking it opens the terms
        // dialog.
        makeLinky(activity, termsText.getText().toString(), termsText);
        activity.findViewById(R.id.welcomeTermsText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTerms();
            }
        });

        activity.findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help(v);
            }
        });

        View tipsLabel = activity.findViewById(R.id.lblTips);
        // Tips are offered only to professionals, not to candidates.
        tipsLabel.setVisibility(isCandidate ? View.GONE : View.VISIBLE);
        tipsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = weakActivity.get();

                FragmentActivity fragmentActivity = weakFragmentActivity.get();
                if (fragmentActivity == null && activity != null) {
                    throw new RuntimeException("Must be a fragment activity to use fragment version " +
                            "of tips");
                }

                // Both weak references point at the same object, so they clear together; once it
                // is gone the click is ignored.
                if (fragmentActivity != null) {
                    boolean liveInterview = interview.isLiveInterview();
                    boolean allowPractice = interview.allowPractice();
                    boolean audioOnly = !interview.liveInterviewVideoEnabled;
                    // setCustomAnimations is called before replace so the animations apply to it.
                    // addToBackStack lets back pop the fragment, and that pop also triggers
                    // onBackStackChanged.
                    fragmentActivity.getSupportFragmentManager()
                            .beginTransaction().addToBackStack(null)
                            .setCustomAnimations(R.anim.document_in,
                                    R.anim.document_in, R.anim.document_out, R.anim.document_out)
                            .replace(R.id.fragRoot, InterviewTipsFragment.getInstance(true,
                                    liveInterview, allowPractice, audioOnly))
                            .commit();
                }
            }
        });

        View accommodationsLabel = activity.findViewById(R.id.lblSpecialAccommodations);
        // Offered only to candidates on a recorded, non-sample interview that allows extra time.
        accommodationsLabel.setVisibility(isCandidate
                        && !isLive
                        && !interview.isSample
                        && interview.allowNeedMoreTime
                ? View.VISIBLE : View.GONE);
        accommodationsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = weakActivity.get();
                FragmentActivity fragmentActivity = weakFragmentActivity.get();
                if (fragmentActivity == null && activity != null) {
                    throw new RuntimeException("Must be a fragment activity");
                }

                if (fragmentActivity != null) {
                    fragmentActivity.getSupportFragmentManager()
                            .beginTransaction().addToBackStack(null)
                            .setCustomAnimations(R.anim.document_in,
                                    R.anim.document_in, R.anim.document_out, R.anim.document_out)
                            .replace(R.id.fragRoot, SpecialAccommodationsFragment.getInstance())
                            .commit();
                }
            }
        });

        // Handles an interview that already carries the request when the screen opens.
        if (interview.candidateRequestedMoreTime) {
            applySpecialAccommodations();
        }
    }

    @Override
    public void onBackStackChanged() {
        // Runs on every push and pop. updateInterviewValues changes a given Interview at most
        // once, so repeated calls only refresh the rows.
        if (interview.candidateRequestedMoreTime) {
            applySpecialAccommodations();
        }
    }

    /**
     * The flag is set before any change and is stored on the Interview, so a second call on the
     * same object returns at once. Without it, section durations would double again, 300 becoming
     * 600 and then 1200.
     */
    public void updateInterviewValues(Interview interview) {
        if (!interview.specialAccommodationsApplied) {
            interview.specialAccommodationsApplied = true;
            // Add time to the experience if the candidate requested special accommodations.

            // Section style interviews
            if (interview.hasSections()) {
                for (Section section : interview.sections) {
                    section.maxDuration *= 2;
                }
            }

            // Recorded questions lose their preparation time and get a maxDuration of 600; every
            // other question gets 0. Sectioned interviews update the questions inside each
            // section, others the top-level question list.
            if (interview.hasSections()) {
                for (Section section : interview.sections) {
                    for (Question question : section.questions) {
                        if (question.isRecorded()) {
                            question.secondsToPrepare = 0;
                            question.maxDuration = 600;
                        } else {
                            question.maxDuration = 0;
                        }
                    }
                }
            } else {
                // Interviews without sections
                for (Question question : interview.questions) {
                    if (question.isRecorded()) {
                        question.secondsToPrepare = 0;
                        question.maxDuration = 600;
                    } else {
                        question.maxDuration = 0;
                    }
                }
            }
        }
    }

    /**
     * The model is updated before the activity check, so the change holds even when there is no
     * screen to refresh.
     */
    private void applySpecialAccommodations() {
        updateInterviewValues(interview);
        final Activity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        View infoTimer = activity.findViewById(R.id.info_timer);
        View infoData = activity.findViewById(R.id.info_data);

        // The upload estimate is recomputed because it is derived from the timings that were just
        // changed.
        String dataEstimate = (int)(Utils.estimateMegabytesNeeded(interview) + 0.5f) + " MB";
        String uploadEstimate = activity.getString(R.string._upload, dataEstimate);

        setupInfoGroup(infoData, R.drawable.live_data, uploadEstimate, true);
        // Passed unbolded because the text has no digits, and boldTheNumber would throw on it.
        setupInfoGroup(infoTimer, R.drawable.live_timer, "No estimate available", false);

        TextView accommodationsLabel = (TextView) activity.findViewById(R.id.lblSpecialAccommodations);
        accommodationsLabel.setVisibility(View.VISIBLE);
        accommodationsLabel.setText(R.string.special_accommodations_requested);
        // Removing the listener stops the accommodations fragment from being opened again once the
        // request is shown.
        accommodationsLabel.setOnClickListener(null);
    }

    private void setupInfoGroup(View view, int iconResId, String text, boolean bold) {
        ((TextView)view.findViewById(R.id.info_text)).setText(Html.fromHtml(bold ? boldTheNumber(text) : text));
        ((ImageView)view.findViewById(R.id.info_icon)).setImageResource(iconResId);
    }

    /**
     * Underlines the whole text and colors it blue, so a plain TextView looks like a link.
     */
    private void makeLinky(Activity activity, String input, TextView textView) {
        SpannableString content = new SpannableString(input);
        content.setSpan(new UnderlineSpan(), 0, input.length(), 0);
        textView.setText(content);
        textView.setTextColor(activity.getResources().getColor(R.color.blue_link));
    }

    /**
     * Finds the first run of digits and wraps every occurrence of it in bold tags, so About 15
     * minutes becomes About <b>15</b> minutes. Text without digits throws NoSuchElementException,
     * and a run too large for an int throws InputMismatchException.
     */
    private String boldTheNumber(String input) {
        Scanner s = new Scanner(input);
        int number = s.useDelimiter("\\D+").nextInt();
        return input.replace(String.valueOf(number), "<b>" + String.valueOf(number) + "</b>");
    }

}
