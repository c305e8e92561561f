/*
 * Builds the terms screen from the current interview and records the candidate's answer on the
 * server. onCreate shows the HTML terms text and adds one required checkbox for each enabled
 * custom term when explicit consent is needed. It then adds GDPR controls based on euDataSubject:
 * a visible accept/decline radio panel for "yes", or an optional EU checkbox that reveals a hidden
 * panel for "maybe". Every checkbox or radio change calls isAllChecked again to enable or grey out
 * the agree button. Agree and the confirmed exit both start a background PUT built from the shared
 * flags areTermsAccepted, isGdprUser and isGdprAllowed, and then move the state machine on.
 */
package com.telvorio.candidate;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Terms;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPutRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.candidate.widgets.JellybeanSpanFixTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Handle the terms a candidate agrees to when applying for an interview
public class TermsAgreementActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * True only while the accept radio button is selected; the request sends the inverse as
     * assessmentsGdprOptOut.
     */
    private boolean isGdprAllowed = false;
    /**
     * When true, the request includes the opt-out flag. It is set for "yes" users while the screen
     * is built, and the EU checkbox toggles it for "maybe" users.
     */
    private boolean isGdprUser = false;
    /**
     * Stays false unless acceptTerms passes its check, so a post from the exit dialog sends
     * allTermsAccepted as false.
     */
    private boolean areTermsAccepted = false;
    LinearLayout mainLayout;
    ScrollView scrollView;
    /**
     * Every inflated term row and GDPR panel, in creation order; isAllChecked walks only this
     * list, so a view left out of it is never validated.
     */
    List<View> customViews = new ArrayList<>();


    /**
     * Passed to transitionToNextState and compared in getNextState, where any action other than
     * accept is handled as a decline.
     */
    public static final String ACTION_ACCEPT_TERMS = "accept_terms";
    public static final String ACTION_DECLINE_TERMS = "decline_terms";

    /**
     * When something is still missing, it scrolls to the bottom, where the GDPR controls are
     * added, instead of posting.
     */
    public void acceptTerms() {
        if (!isAllChecked()) {
            // Guide candidate to the gdpr form if they haven't filled it out.
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        } else {
            // Set before the post starts so the JSON body built in the background task reads true.
            areTermsAccepted = true;
            acceptTermsAndConditions();
            transitionToNextState(ACTION_ACCEPT_TERMS);
        }
    }

    /**
     * Returns false at the first unchecked "required" box. It also returns false when no radio in
     * gdprAcceptButtons is selected (id -1) while either the EU checkbox is checked or
     * euDataSubject is "yes". An empty list returns true. Example: "yes" with one custom term
     * ticked but no radio chosen returns false.
     */
    public boolean isAllChecked() {
        for (View view : customViews) {
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            if (checkbox != null && checkbox.getTag().equals("required") && !checkbox.isChecked()) {
                return false;
            } else {
                if ((checkbox != null && checkbox.getTag().equals("notRequired") && checkbox.isChecked()) ||
                        ("yes".equals(getState().getInterview().terms.euDataSubject))) {
                    // Activity-wide lookup, so the first radio group with this id in the hierarchy
                    // is the one checked.
                    if (((RadioGroup) findViewById(com.telvorio.accelerate.R.id.gdprAcceptButtons)).getCheckedRadioButtonId() == -1) {
                        return false;
                    }
                }
            }
        }
        return true;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any layout is set when the base class rejects the activity.
        if (!onValidateActivity())
            return;

        setContentView(com.telvorio.accelerate.R.layout.terms);
        setDisableBack(false);
        Interview interview = getState().getInterview();
        { // setup ui
            ((TextView) findViewById(com.telvorio.accelerate.R.id.banner_name)).setText(R.string.termsTitle);
            final JellybeanSpanFixTextView text = (JellybeanSpanFixTextView) findViewById(com.telvorio.accelerate.R.id.txtTerms);
            text.setTextThatWillBeHtmlFormatted(interview.getTerms());
            Linkify.addLinks(text, Pattern.compile("^https?://"), null);

            findViewById(com.telvorio.accelerate.R.id.btnAgree).setOnClickListener(this);
        }

        mainLayout = (LinearLayout) findViewById(R.id.LinearLayout);
        scrollView = (ScrollView) findViewById(com.telvorio.accelerate.R.id.ScrollView);

        customViews.clear();
        // Insertion offset. Each custom term is inserted at index i, so later terms land above
        // earlier ones: terms A then B end up with B at 1 and A at 2.
        int i = 1;

        final boolean hasJellybean42OrLater = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        float font = 38;
        // Extra left padding in dp, 3 on API 17 and later and 38 before that; below it is
        // multiplied by density and rounded, e.g. 3 × 2.0 + 0.5 = 6.5, which truncates to 6 px.
        if (hasJellybean42OrLater) font = 3;

        final Button btn_accept = ((Button) findViewById(com.telvorio.accelerate.R.id.btnAgree));
        final Button btn_decline = ((Button) findViewById(com.telvorio.accelerate.R.id.btnDisagree));

        btn_accept.setOnClickListener(this);
        btn_decline.setOnClickListener(this);

        final float scale = getResources().getDisplayMetrics().density;
        // Used when the brand has no color. Its alpha byte is zero, so the masked tint in
        // setCheckboxBackground comes out fully transparent.
        int primaryColor = 0xFFFF90;

        if (interview.brand != null && interview.brand.primaryColor != null)
            primaryColor = interview.brand.primaryColor;


            // Custom term checkboxes exist only when explicit consent is required, and disabled
            // terms are skipped.
            if (interview.isExplicitConsentRequired()) {
                for (Terms.CustomTerms customTerms : getState().getInterview().terms.customTerms) {
                    if (customTerms.enable) {
                        final LayoutInflater vi = getLayoutInflater();
                        final View v = vi.inflate(com.telvorio.accelerate.R.layout.terms_checkbox, mainLayout, false);
                        CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
                        checkbox.setText(customTerms.text);
                        // The string tag is what isAllChecked and onCheckedChanged compare
                        // against, so it must match exactly.
                        checkbox.setTag("required");
                        checkbox.setOnCheckedChangeListener(this);
                        setCheckboxBackground(checkbox, primaryColor);
                        checkbox.setPadding(checkbox.getPaddingLeft() + (int) (font * scale + 0.5f), checkbox.getPaddingTop(), checkbox.getPaddingRight(), checkbox.getPaddingBottom());

                        mainLayout.addView(v, i);
                        customViews.add(v);

                    }
                }

                // Disabled while the boxes start unchecked; the check at the end of onCreate sets
                // the button state again.
                btn_accept.setEnabled(false);
                btn_accept.setAlpha(0.5f);
            }


            int customTermCount = customViews.size();


            // "yes": the panel is shown at once, and isGdprUser is true from the start, so the
            // opt-out flag is always sent.
            if ("yes".equals(interview.terms.euDataSubject)) {

                final LayoutInflater vi = getLayoutInflater();
                final View v = vi.inflate(com.telvorio.accelerate.R.layout.terms_gdpr_view, mainLayout, false);
                setCheckboxBackground(v, primaryColor);


                TextView gdpr = (TextView) v.findViewById(com.telvorio.accelerate.R.id.textViewGDPR);
                gdpr.setPadding(0, 0, 0, 40);
                // create default text
                if (interview.terms.gdprTermsText == null) {
                    // With no custom GDPR text, a default string is formatted with the interviewer
                    // name.
                    String message = String.format(getString(R.string.gdpr_default_string), interview.interviewer);
                    gdpr.setText(message);
                } else {
                    gdpr.setText(interview.terms.gdprTermsText);
                }

                v.setPadding(100, 0, 0, 80);

                RadioGroup rg = (RadioGroup) v.findViewById(com.telvorio.accelerate.R.id.gdprAcceptButtons);
                rg.setOnCheckedChangeListener(this);
                // Placed directly after the custom term rows.
                mainLayout.addView(v, customTermCount + i);
                customViews.add(v);
                isGdprUser = true;


            } else if ("maybe".equals(interview.terms.euDataSubject)) {
                //CREATE CHECKBOX FOR EU user consent
                 {
                    final LayoutInflater vi = getLayoutInflater();
                    // "maybe": an optional EU checkbox whose state decides whether the GDPR panel
                    // below it is shown and validated.
                    final View v = vi.inflate(com.telvorio.accelerate.R.layout.terms_checkbox, mainLayout, false);

                    CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
                    checkbox.setText(R.string.euPrompt);
                    // The "notRequired" tag makes onCheckedChanged toggle the panel and makes
                    // isAllChecked require a radio choice only while the box is checked.
                    checkbox.setTag("notRequired");


                     setCheckboxBackground(checkbox, primaryColor);

                    checkbox.setPadding(checkbox.getPaddingLeft() + (int) (font * scale + 0.5f),
                            checkbox.getPaddingTop(), checkbox.getPaddingRight(),
                            checkbox.getPaddingBottom());

                    checkbox.setOnCheckedChangeListener(this);

                    v.setPadding(0, 0, 0, 40);
                    mainLayout.addView(v, customTermCount + i);
                    customViews.add(v);

                }
                //CREATE GDPR PANEL
                {

                    final LayoutInflater vi = getLayoutInflater();
                    final View v = vi.inflate(com.telvorio.accelerate.R.layout.terms_gdpr_view, mainLayout, false);
                    setCheckboxBackground(v, primaryColor);

                    TextView gdpr = (TextView) v.findViewById(com.telvorio.accelerate.R.id.textViewGDPR);
                    gdpr.setPadding(0, 0, 0, 40);
                    // create default text
                    if (interview.terms.gdprTermsText == null) {
                        String message = String.format(getString(R.string.gdpr_default_string), interview.interviewer);
                        gdpr.setText(message);
                    } else {
                        gdpr.setText(interview.terms.gdprTermsText);
                    }

                    v.setPadding(100, 0, 0, 80);

                    RadioGroup rg = (RadioGroup) v.findViewById(com.telvorio.accelerate.R.id.gdprAcceptButtons);
                    rg.setOnCheckedChangeListener(this);

                    // Goes one slot after the EU checkbox and starts GONE until that box is
                    // checked.
                    mainLayout.addView(v, customTermCount + i + 1);
                    customViews.add(v);
                    v.setVisibility(View.GONE);
                }
            }
        // Sets the initial button state. For example, with no custom terms and "maybe", nothing is
        // unchecked, so agree starts enabled.
        if (isAllChecked()) {
            btn_accept.setEnabled(true);
            btn_accept.setAlpha(1f);
        } else {
            btn_accept.setEnabled(false);
            btn_accept.setAlpha(0.5f);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only the EU checkbox carries this tag. Checking it marks the user as GDPR and shows the
        // view with id gdpr_view, and unchecking reverses both.
        if (buttonView.getTag().equals("notRequired")) {
            View gdpr = findViewById(com.telvorio.accelerate.R.id.gdpr_view);

            if (isChecked == true) {
                isGdprUser = true;

                if (gdpr != null)
                    gdpr.setVisibility(View.VISIBLE);
            } else {
                isGdprUser = false;
                if (gdpr != null)
                    gdpr.setVisibility(View.GONE);
            }
        }
       // Any checkbox change, required or not, recomputes the agree button.
       final Button btn_accept = ((Button) findViewById(com.telvorio.accelerate.R.id.btnAgree));
        if (isAllChecked()) {
            btn_accept.setEnabled(true);
            btn_accept.setAlpha(1f);
        } else {
            btn_accept.setEnabled(false);
            btn_accept.setAlpha(0.5f);
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the accept button, including -1 after a cleared group, counts as not
        // allowed.
        if (checkedId == com.telvorio.accelerate.R.id.rdBtnAccept) {
            isGdprAllowed = true;
        } else {
            isGdprAllowed = false;
        }
        final Button btn_accept = ((Button) findViewById(com.telvorio.accelerate.R.id.btnAgree));
        if (isAllChecked()) {
            btn_accept.setEnabled(true);
            btn_accept.setAlpha(1f);
        } else {
            btn_accept.setEnabled(false);
            btn_accept.setAlpha(0.5f);
        }
    }

    /**
     * Draws a tint with a zero-length cross-fade toward a transparent layer behind the given view.
     */
    @TargetApi(16)
    private void setCheckboxBackground(View v, int primaryColor) {
        final Drawable[] layers = new Drawable[2];
        // The mask caps the alpha at 0x60 and keeps the RGB, e.g. 0xFF3366CC becomes 0x603366CC.
        layers[0] = new ColorDrawable(primaryColor & 0x60ffffff);
        layers[1] = new ColorDrawable(Color.argb(0, 0, 0, 0));
        final TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
        transitionDrawable.startTransition(0);
        transitionDrawable.setCrossFadeEnabled(true);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(transitionDrawable);
        } else {
            v.setBackground(transitionDrawable);
        }
    }

    @Override
    public void onClick(View v) {
        // Agree validates and posts; disagree only opens the confirmation dialog.
        switch (v.getId()) {
            case com.telvorio.accelerate.R.id.btnAgree:
                acceptTerms();
                break;
            case com.telvorio.accelerate.R.id.btnDisagree:
                showExitInterviewAlert();
                break;
        }
    }

    @Override
    protected State getStateId() {
        return State.TERMS_AGREEMENT;
    }

    @Override
    protected State getNextState(String action) {
        // Acceptance goes to the opening video if there is one, otherwise to tips when available,
        // otherwise to the ready state.
        if (action.equals(ACTION_ACCEPT_TERMS)) {
            if (getState().getInterview().hasOpeningVideo)
                return State.OPENING_VIDEO;
            else {
                return isTipsAvailable() ? State.INTERVIEW_TIPS : getInterviewReadyState();
            }
        }
        // Any other action drops the interview and its downloaded flag and returns to the getting
        // started screen.
        getState().setInterview(null);
        getState().setInterviewIsDownloaded(false);
        return State.GETTING_STARTED;
    }

    /**
     * Starts a new task each call; the body uses the flag values at the moment the background step
     * runs.
     */
    public void acceptTermsAndConditions() {
        (new PostTermsAndConditionsAcceptence()).execute();
    }

    public void showExitInterviewAlert() {
        String exitString;
        // Uses the interview's custom decline text, or a default formatted with the interviewer
        // name.
        if (getState().getInterview().terms.termsDeclinedText == null) {
            exitString = String.format(getString(R.string.terms_exit_string), getState().getInterview().interviewer);
        } else {
            exitString = getState().getInterview().terms.termsDeclinedText;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_interview_question)
                .setMessage(exitString)
                .setNegativeButton(R.string.do_not_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(com.telvorio.accelerate.R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posts with areTermsAccepted still false; leaving the screen happens in
                        // the success callback, not here.
                        acceptTermsAndConditions();
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Builds and sends the PUT off the UI thread, then reacts to the result through the API
     * callback.
     */
    private class PostTermsAndConditionsAcceptence extends AsyncTask<Void, Void, Void> {
        private final String TAG = TermsAgreementActivity.class.getSimpleName();

        @Override
        protected Void doInBackground(Void... params) {
            final Interview interview = getState().getInterview();
            final JsonPutRequest request;
            try {
                JSONObject message = new JSONObject();
                // Always present; the GDPR field is added only for GDPR users.
                message.put("allTermsAccepted", areTermsAccepted);

                if (isGdprUser)
                    message.put("assessmentsGdprOptOut", !isGdprAllowed);

                Log.v(TAG, "Message: " + message.toString());
                // The endpoint is derived from the interview's host and code.
                request = new JsonPutRequest(Endpoints.termsAndConditions(interview.host, interview.code), message);
            } catch (JSONException e) {
                // A JSON build failure is rethrown unchecked, which ends the task with an
                // exception.
                throw new RuntimeException("Couldn't create JSON request");
            }

            final ApiProvider provider = new ApiProvider();
            final TelvoRioApi api = provider.getInstance();
            api.executeRequest(getApplicationContext(), request, interview.code, new TelvoRioApi.BaseCallback() {

                @Override
                public void onSuccess(TelvoRioApi.Response response) {
                    // On success the local interview mirrors what was sent; only a decline moves
                    // the state here, since acceptance already transitioned in acceptTerms.
                    interview.allTermsAccepted = areTermsAccepted;
                    if (!areTermsAccepted) {
                        transitionToNextState(ACTION_DECLINE_TERMS);
                    }
                }

                @Override
                public void onError(int statusCode, String message, String detail) {
                    // The error dialog is built on the UI thread; the screen stays as it is so the
                    // candidate can press a button again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(TermsAgreementActivity.this)
                                    .setTitle(com.telvorio.accelerate.R.string.connection_error)
                                    .setMessage("Could not connect, try again")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            });
            return null;
        }
    }
}
