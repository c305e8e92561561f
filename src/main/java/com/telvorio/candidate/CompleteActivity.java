/*
 * Shows the screen that ends an interview. The activity reads the exit URL, survey URL,
 * interviewer, sample flag and brand logo and colour from the shared interview state, passes them
 * to a nested fragment through its argument bundle, and then resets the shared state. Each getter
 * refreshes its cached field from the current interview when one exists and otherwise returns the
 * last cached value, so the values outlive the reset and are saved and restored across recreation.
 * The fragment picks a sample or normal layout, wires its buttons to open a URL in a browser, go
 * home or advance the state machine, and applies the brand theme.
 */
package com.telvorio.candidate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.services.ResumeNotificationService;

public class CompleteActivity extends BaseActivity {

    /**
     * Action sent by the sample-complete view; getNextState maps it to GETTING_STARTED.
     */
    public static final String ACTION_SAMPLE_DONE = "action_sample_done";
    private static final String TAG = "CompleteActivity";
    /**
     * Keys for the activity's own saved bundle, separate from the fragment's keys below.
     */
    private static final String SAVED_SURVEY_URI = "surveyUri";
    private static final String SAVED_EXIT_URI = "exitUri";
    private static final String SAVED_INTERVIEWER = "interviewer";
    private static final String SAVED_IS_SAMPLE = "isSample";
    private static final String SAVED_THEME_LOGO = "themeLogo";
    private static final String SAVED_THEME_COLOR = "themeColor";

    /**
     * Cached copies of interview values, filled by the getters below and by onCreate from the
     * saved bundle, so they stay readable after getState().reset().
     */
    private String exitUri = null;
    private String surveyUri = null;

    private String interviewer = null;
    private boolean isSample = false;
    private String themeLogo;
    private Integer themeColor;

    /**
     * Rebuilds the URL from the interview's host and code on every call while an interview exists;
     * otherwise returns the cached value, which is null if nothing was ever cached or restored.
     */
    protected String getExitUrl() {
        Interview interview = getState().getInterview();
        if (interview != null) {
            this.exitUri = Endpoints.exitUrl(interview.host, getState().getInterview().code);
        }
        return this.exitUri;
    }

    /**
     * Overwrites the cache only when the interview has a non-null survey URL, so a null survey URL
     * on the interview leaves any earlier cached value in place.
     */
    protected String getSurveyUrl() {
        Interview interview = getState().getInterview();
        if (interview != null && interview.npsSurveyUrl != null) {
            this.surveyUri = getState().getInterview().npsSurveyUrl;
        }
        return this.surveyUri;
    }

    /**
     * Falls back to the cached flag, which starts as false, when there is no interview.
     */
    protected boolean getIsSample() {
        if (getState().getInterview() != null) {
            this.isSample = getState().getInterview().isSample;
        }
        return this.isSample;
    }

    /**
     * Needs both an interview and a brand; if either is missing the cached logo is returned
     * unchanged.
     */
    protected String getThemeLogo() {
        Interview interview = getState().getInterview();
        if (interview != null && interview.brand != null) {
            this.themeLogo = interview.brand.localLogo;
        }
        return this.themeLogo;
    }

    /**
     * Boxed Integer so that null can mean no colour; this is why the bundle key is written only
     * when a colour exists.
     */
    protected Integer getThemeColor () {
        Interview interview = getState().getInterview();
        if (interview != null && interview.brand != null) {
            this.themeColor = interview.brand.primaryColor;
        }
        return this.themeColor;
    }

    protected String getInterviewer() {
        Interview interview = getState().getInterview();
        if (interview != null) {
            this.interviewer = interview.interviewer;
        }
        return this.interviewer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onSaveInstanceState always writes the interviewer key, even with a null value, so
        // validation runs only on a fresh start and is skipped on recreation, after the first
        // onCreate has already reset the shared state.
        final boolean needsValidation = savedInstanceState == null ||
                !savedInstanceState.containsKey(SAVED_INTERVIEWER);
        // On failed validation super.onCreate is still called, as Android requires, but no layout
        // is set and nothing is cached.
        if (needsValidation && !onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_frame);

        // Restores the cache before the getters run below, so when no interview is present the
        // getters return these restored values.
        if (savedInstanceState != null) {
            this.exitUri = savedInstanceState.getString(SAVED_EXIT_URI);
            this.surveyUri = savedInstanceState.getString(SAVED_SURVEY_URI);
            this.interviewer = savedInstanceState.getString(SAVED_INTERVIEWER);
            this.isSample = savedInstanceState.getBoolean(SAVED_IS_SAMPLE);
            this.themeLogo = savedInstanceState.getString(SAVED_THEME_LOGO);
            // A missing key restores null rather than a default int.
            this.themeColor = savedInstanceState.containsKey(SAVED_THEME_COLOR) ?
                    savedInstanceState.getInt(SAVED_THEME_COLOR) : null;
        }

        this.setDisableNotifications(true);
        // The fragment is added only on a fresh start; on recreation the fragment manager brings
        // back the existing fragment with its own saved values, and the analytics event is not
        // logged a second time.
        if (savedInstanceState == null) {
            final FragmentTransaction ac = getSupportFragmentManager().beginTransaction();
            // getInstance calls this activity's getters, which also fill the exit, survey and
            // sample caches before the reset below.
            ac.replace(R.id.frag_root, CompleteFragment.getInstance(this));
            ac.commit();
            Analytics.getInstance().logEvent(new AnalyticsEvent("Interview Completed")
                    .addProperty("type", getState().getInterview().isLiveInterview() ? "Live" : "OnDemand"));
        }
        ResumeNotificationService.hideResumeInterviewNotification(this);
        // Called for their side effect of caching the logo, colour and interviewer.
        getThemeLogo();
        getThemeColor();
        getInterviewer();

        // Reset comes last so every value above has been read from the interview first.
        getState().reset();
    }

    /**
     * Writes the cache so the next onCreate can restore it; the colour key is left out when null,
     * matching the containsKey check in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_EXIT_URI, this.exitUri);
        outState.putString(SAVED_SURVEY_URI, this.surveyUri);
        outState.putString(SAVED_INTERVIEWER, this.interviewer);
        outState.putBoolean(SAVED_IS_SAMPLE, this.isSample);
        outState.putString(SAVED_THEME_LOGO, this.themeLogo);
        if (this.themeColor != null) {
            outState.putInt(SAVED_THEME_COLOR, this.themeColor);
        }

    }


    @Override
    protected State getStateId() {
        return State.COMPLETE;
    }

    @Override
    protected State getNextState(String action) {
        // Both the sample-done action and "back" lead to GETTING_STARTED; any other action returns
        // null.
        if (action.equals(ACTION_SAMPLE_DONE)) {
            return State.GETTING_STARTED;
        } else if(action.equals("back")) {
            return State.GETTING_STARTED;
        }
        return null;
    }

    /**
     * Receives its values through the argument bundle built by getInstance; in onCreateView, saved
     * instance state then overrides them.
     */
    public static class CompleteFragment extends Fragment {

        private static final String STATE_SURVEY_URL = "surveyUrl";
        private static final String STATE_EXIT_URL = "exitUrl";
        private static final String STATE_INTERVIEWER = "interviewer";
        private static final String STATE_IS_SAMPLE = "isSample";
        private static final String STATE_THEME_LOGO = "logo";
        private static final String STATE_THEME_COLOR = "color";

        String exitUrl;
        String interviewer;
        String surveyUrl;
        boolean isSample = false;
        String themeLogo;
        Integer themeColor;

        /**
         * Reads every getter once, so a call also refreshes the activity's cache; with a brand
         * colour of, say, 5 the colour key holds 5, and with no colour the key is absent and the
         * fragment reads null.
         */
        public static CompleteFragment getInstance(CompleteActivity activity) {
            CompleteFragment f = new CompleteFragment();

            Bundle args = new Bundle();
            args.putString(STATE_SURVEY_URL, activity.getSurveyUrl());
            args.putString(STATE_EXIT_URL, activity.getExitUrl());
            args.putString(STATE_INTERVIEWER, activity.getInterviewer());
            args.putBoolean(STATE_IS_SAMPLE, activity.getIsSample());
            args.putString(STATE_THEME_LOGO, activity.getThemeLogo());
            if (activity.getThemeColor() != null) {
                args.putInt(STATE_THEME_COLOR, activity.getThemeColor());
            }
            f.setArguments(args);

            return f;
        }

        /**
         * Mirrors the argument keys so onCreateView can read either bundle the same way.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(STATE_SURVEY_URL, this.surveyUrl);
            outState.putString(STATE_EXIT_URL, this.exitUrl);
            outState.putString(STATE_INTERVIEWER, this.interviewer);
            outState.putBoolean(STATE_IS_SAMPLE, this.isSample);
            outState.putString(STATE_THEME_LOGO, this.themeLogo);
            if (this.themeColor != null) {
                outState.putInt(STATE_THEME_COLOR, this.themeColor);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Arguments are read first and saved state second, so on recreation the saved values
            // win.
            if (getArguments() != null) {
                this.surveyUrl = getArguments().getString(STATE_SURVEY_URL);
                this.exitUrl = getArguments().getString(STATE_EXIT_URL);
                this.interviewer = getArguments().getString(STATE_INTERVIEWER);
                this.isSample = getArguments().getBoolean(STATE_IS_SAMPLE);
                this.themeLogo = getArguments().getString(STATE_THEME_LOGO);
                this.themeColor = getArguments().containsKey(STATE_THEME_COLOR) ?
                        getArguments().getInt(STATE_THEME_COLOR) : null;
            }

            if (savedInstanceState != null) {
                this.surveyUrl = savedInstanceState.getString(STATE_SURVEY_URL);
                this.exitUrl = savedInstanceState.getString(STATE_EXIT_URL);
                this.interviewer = savedInstanceState.getString(STATE_INTERVIEWER);
                this.isSample = savedInstanceState.getBoolean(STATE_IS_SAMPLE);
                this.themeLogo = savedInstanceState.getString(STATE_THEME_LOGO);
                this.themeColor = savedInstanceState.containsKey(STATE_THEME_COLOR) ?
                        savedInstanceState.getInt(STATE_THEME_COLOR) : null;
            }

            // The sample flag chooses both the layout and the banner text; because the two layouts
            // hold different views, the lookups below check for null.
            final View v = inflater.inflate(isSample ?
                    R.layout.complete_sample : R.layout.complete, container,false);

            TextView txt = (TextView) v.findViewById(R.id.banner_name);
            txt.setText(isSample ?
                    com.telvorio.api.R.string.sample_interview_complete :
                    com.telvorio.api.R.string.interview_uploaded_);
            if (this.isSample) {
                onCreateSampleView(v);
            } else {
                onCreateNormalView(v, surveyUrl);
            }

            // Present only in the layout that has it; when absent no exit handler is set.
            Button gotoButton = ((Button) v.findViewById(R.id.completeButtonGoToTelvorio));
            if (gotoButton != null) {
                gotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        visitExitUrl();
                    }
                });
            }



            View sampleInterviewComplete = v.findViewById(R.id.sampleInterviewComplete);
            if(sampleInterviewComplete != null) {
                // The activity is captured when the view is created; the cast requires the
                // fragment to be hosted by CompleteActivity.
                final CompleteActivity activity = (CompleteActivity) getActivity();
                sampleInterviewComplete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.transitionToNextState(ACTION_SAMPLE_DONE);
                    }
                });
            }

            final View surveyButton = v.findViewById(R.id.buttonTakeSurvey);
            if (surveyButton != null) {
                // A survey URL that is missing, empty or does not start with "http" hides the survey
                // button, and the go-to button is relabeled Exit since it becomes the only way
                // out.
                if (this.surveyUrl == null || this.surveyUrl.isEmpty() || !this.surveyUrl.startsWith("http")) {
                    surveyButton.setVisibility(View.GONE);
                    if (gotoButton != null) {
                        gotoButton.setText(R.string.exit);
                    }
                }
                else {
                    surveyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            visitSurveyUrl();
                        }
                    });
                }
            }
            // The theme is applied after text and visibility are set on the inflated view.
            CustomTheme theme = new CustomTheme(themeLogo, themeColor);
            theme.applyTheme(v);

            CustomTheme.stylizeButton((Button) v.findViewById(R.id.completeButtonGoToTelvorio), -394759);

            Utils.setupOnDemandHelpUrl(getActivity(), v);

            return v;
        }

        /**
         * The sample label string is parsed as HTML, so markup in it is rendered rather than shown
         * as text.
         */
        private void onCreateSampleView(View v) {
            String labelCompleteText = getString(com.telvorio.api.R.string.this_was_just_a_sample);
            TextView lbl = (TextView) v.findViewById(R.id.lblComplete);
            lbl.setText(Html.fromHtml(labelCompleteText));
        }

        private void onCreateNormalView(View v, String surveyUrl) {
            String labelCompleteText = getString(com.telvorio.api.R.string.your_interview_has_been_submitted, interviewer);
            if (surveyUrl == null || !surveyUrl.contains("http")) {
                labelCompleteText = getString(com.telvorio.api.R.string.your_interview_has_been_submitted_no_survey,interviewer);
            }
            TextView lbl = (TextView) v.findViewById(R.id.lblComplete);
            lbl.setText(labelCompleteText);
        }

        /**
         * Starts the getting-started screen directly and then closes the host activity.
         */
        protected void returnHome() {
            final Intent entry = new Intent(this.getActivity(), GettingStartedActivity.class);
            startActivity(entry);
            finish();
        }

        /**
         * Sample interviews go home instead of opening a URL. Otherwise finish runs only after
         * startActivity succeeds, so when no browser exists a toast is shown and the screen stays
         * open.
         */
        protected void visitExitUrl() {
            if (this.isSample) {
                returnHome();
                return;
            }
            try {
                Uri exitUri = Uri.parse(exitUrl);
                Intent exit = new Intent(Intent.ACTION_VIEW, exitUri);
                startActivity(exit);
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), com.telvorio.api.R.string.no_permission_for_browser,
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Same flow as visitExitUrl but for the survey URL: sample interviews go home, and a
         * missing browser shows the toast and keeps the screen open.
         */
        protected void visitSurveyUrl() {
            if (this.isSample) {
                returnHome();
                return;
            }
            try {
                Uri surveyUri = Uri.parse(surveyUrl);
                Intent take = new Intent(Intent.ACTION_VIEW, surveyUri);
                startActivity(take);
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), com.telvorio.api.R.string.no_permission_for_browser,
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * getActivity returns null once the fragment is detached, so the guard avoids finishing a
         * missing host.
         */
        private void finish() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
