/*
 * Runs the start screen of the candidate flow, where an interview can begin from a typed code, a
 * referral code, a deep link or the built-in sample. Typing swaps a begin-interview button in and
 * out of the button group. onResume either consumes a stored referral code or probes several hosts
 * at once for a deep link. onPause saves the typed code. Every start path writes the code, host
 * and login method into the shared AppState before calling transitionToNextState, and getNextState
 * maps the action to the next screen.
 */
package com.telvorio.candidate;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.ResumeNotificationService;
import com.telvorio.candidate.utils.AppInfoProvider;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GettingStartedActivity extends StateMachineActivity {

    static final String TAG = GettingStartedActivity.class.getSimpleName();

    protected static final String ACTION_BEGIN_INTERVIEW = "begin_interview";
    protected static final String ACTION_BEGIN_SAMPLE_INTERVIEW = "begin_sample_interview";
    protected static final String ACTION_SCAN_QR = "scan_qr";
    /** Broadcast Intent to notify that a referral code was received */
    public static final String REFERRER_CODE_SENT = "referrer_code_sent";

    ObjectAnimator codeVisibleAnimator;
    CustomTheme customTheme;

    /**
     * Asks one host whether a deep link matches this device's OS and screen size, and returns its
     * interview code or null. Several instances run in parallel, one per host.
     */
    private class DeepLinkTask extends AsyncTask<String, Void, String> {

        private String osName;
        private String osVersion;

        /**
         * Runs on the main thread before doInBackground, so the OS fields are set before the
         * request URL is built.
         */
        @Override
        protected void onPreExecute() {
            osName = "Android";
            osVersion = Build.VERSION.RELEASE;
        }

        @Override
        protected String doInBackground(String... params) {
            // Params must be given in the order host, width, height, as onResume passes them.
            String host = params[0];
            String screenWidth = params[1];
            String screenHeight = params[2];

            String deepLinkUrl = Endpoints.deepLinkUrl(host, osName, osVersion, screenWidth, screenHeight);
            Log.v(TAG, "Probing for deep link with " + deepLinkUrl);

            RestClient client = AppInfoProvider.getAppInfo().newRestClientInstance();
            try {
                // Only a 200 response is parsed; any other code or a null response falls through
                // to return null.
                RestClient.Response response = client.doGet(GettingStartedActivity.this, new GetRequest(deepLinkUrl));
                if (response != null && response.getCode() == 200) {
                    JSONArray jsonResponse = new JSONArray(response.getContent());
                    // optJSONObject(0) yields null for an empty array, which counts as no link. A
                    // present entry lacking target or interviewCode throws JSONException instead.
                    JSONObject jsonLink = jsonResponse.optJSONObject(0);
                    if (jsonLink != null) {
                        JSONObject jsonTarget = jsonLink.getJSONObject("target");
                        return jsonTarget.getString("interviewCode");
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "Deep link timeout: " + host);
            } catch (JSONException e) {
                Log.d(TAG, "Deep link JSON error: " + host);
            }

            Log.v(TAG, "No deep link found on " + host);
            return null;
        }

        /**
         * Runs on the main thread, so deepLinkFound is read and set without races between the
         * parallel tasks. The first non-null code wins and later results are ignored.
         */
        @Override
        protected void onPostExecute(String code) {
            if (code != null && !deepLinkFound) {
                Log.v(TAG, "Deep link found, code: " + code);
                deepLinkFound = true;
                beginWithDeepLink(code);
            }
        }
    }

    /**
     * Shared by all DeepLinkTask instances; once set it stays true for the life of this activity.
     */
    boolean deepLinkFound = false;

    /**
     * Reads the referral code from AppState rather than from the broadcast intent, so a broadcast
     * that arrives after the code was consumed does nothing.
     */
    private class LocalReferrerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getState().getReferrerCode() != null) {
                beginWithReferrerCode(getState().getReferrerCode());
            }
        }
    }

    private LocalReferrerBroadcastReceiver lBroadcast;
    boolean referrerFound = false;

    protected void setCode(String code) {
        EditText txtInterviewCode = (EditText)findViewById(R.id.txtInterviewCode);
        txtInterviewCode.setText(code);
    }

    /**
     * Trimmed, so surrounding spaces never reach validation or the saved state.
     */
    protected String getCode() {
        EditText txtInterviewCode = (EditText)findViewById(R.id.txtInterviewCode);
        return txtInterviewCode.getText().toString().trim();
    }

    /**
     * Derives the host from the field text as typed, before any prefix is removed.
     */
    protected String getHost() {
        return InterviewCode.getHostByInterviewCode(getCode());
    }

    /**
     * Shows a dialog and stays on this screen when the code fails validation. Otherwise it stores
     * the code with any leading T removed, together with the host, and moves to the download
     * state.
     */
    protected void beginInterview() {
        if (!InterviewCode.isValidInterviewCode(getCode())) {
            new AlertDialog.Builder(this)
                    .setTitle(com.telvorio.api.R.string.dlgInvalidCodeTitle)
                    .setMessage(com.telvorio.api.R.string.dlgInvalideCodeMsg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        String code = getCode();
        if (code.startsWith("T")) { // drop the leading "T" prefix
            code = code.substring(1);
        }
        getState().setCode(code);
        // getHost reads the field again, so the host comes from the unstripped text even though
        // the stored code has lost its prefix.
        getState().setHost(getHost());

        transitionToNextState(ACTION_BEGIN_INTERVIEW);
    }

    protected void beginSampleInterview() {
        // clear interview information
        getState().setCode(null);
        getState().setHost(null);
        // The sample interview is built locally, so it is marked as downloaded and the download
        // state is skipped.
        getState().setInterviewIsDownloaded(true);
        getState().setInterview(Interview.getSampleInterview(this));

        transitionToNextState(ACTION_BEGIN_SAMPLE_INTERVIEW);
    }

    protected void readQrCode() {
        transitionToNextState(ACTION_SCAN_QR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When validation fails, only super.onCreate runs and no view is set up.
        if (onValidateActivity()) {
            // Runs before super.onCreate, so the window background is already in place when the
            // base class starts.
            initWindowBackground();

            super.onCreate(savedInstanceState);
            setContentView(R.layout.getting_started);

            // Hide the code title label
            findViewById(R.id.lblCodeTitle).setVisibility(View.GONE);

            // Set the OnClickListener handler for the begin sample button
            findViewById(R.id.btnBeginSample).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beginSampleInterview();
                }
            });

            // Set the IME action and text watcher for the interview code text view
            EditText txtInterviewCode = (EditText)findViewById(R.id.txtInterviewCode);
            txtInterviewCode.setImeOptions(txtInterviewCode.getImeOptions() | EditorInfo.IME_ACTION_NEXT);

            txtInterviewCode.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // An empty field removes the begin-interview button; any text adds it. Setting
                    // text from code, as onResume does, also triggers this.
                    if (editable.length() > 0) {
                        onCodeExists();
                    } else {
                        onCodeMissing();
                    }
                }
            });

            Intent activityIntent = getIntent();
            if (activityIntent != null && activityIntent.hasExtra("code")) {
                setCode(activityIntent.getStringExtra("code"));
            }

            // Opening this screen clears any pending resume-interview notification.
            ResumeNotificationService.hideResumeInterviewNotification(this);

            // reset theme to default
            int accentColor = getResources().getColor(com.telvorio.api.R.color.vue_red);
            customTheme = new CustomTheme(null, accentColor);
            customTheme.applyTheme(this);

            Utils.setupOnDemandHelpUrl(this);
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Any non-empty text marks the login as manual, including text restored from state. The button
     * is added at index 0 only when it is absent, so repeated edits never add a second one.
     */
    private void onCodeExists() {

        getState().setLoginMethod(AppState.LoginMethod.MANUAL);

        ViewGroup buttonGroup = findViewById(R.id.begin_button_group);
        if (buttonGroup.findViewById(R.id.btnBeginInterview) == null) {

            View beginInterviewButton = getLayoutInflater().inflate(R.layout.view_start_interview_buttons, buttonGroup, false);
            buttonGroup.addView(beginInterviewButton,0);
            customTheme.applyTheme(beginInterviewButton);

            findViewById(R.id.btnBeginInterview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beginInterview();
                }
            });

            ((StyleableButton)buttonGroup.findViewById(R.id.btnBeginSample)).animateButtonStyleChange(true);
        }
    }

    /**
     * Removes index 0, which relies on onCodeExists having inserted the button at that position.
     */
    private void onCodeMissing() {
        ViewGroup buttonGroup = findViewById(R.id.begin_button_group);

        if (buttonGroup.findViewById(R.id.btnBeginInterview) != null) {
            buttonGroup.removeViewAt(0);
            ((StyleableButton)buttonGroup.findViewById(R.id.btnBeginSample)).animateButtonStyleChange(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the saved code. Through the text watcher this also shows or hides the
        // begin-interview button.
        setCode(getState().getCode());

        // Listen for incoming broadcasts
        IntentFilter onActionFilter = new IntentFilter();
        onActionFilter.addAction(REFERRER_CODE_SENT);
        // The receiver is kept in lBroadcast so onPause can unregister this same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(lBroadcast = new LocalReferrerBroadcastReceiver(), onActionFilter);

        // A pending referral code takes priority and no deep-link probe starts. Otherwise every
        // host below is probed.
        if (getState().getReferrerCode() != null) {
            beginWithReferrerCode(getState().getReferrerCode());
        } else {

            // Initiate a search for deep link.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            // Screen size is sent in density-independent units, rounded up. For example, 1080x2160
            // pixels at density 2.625 gives 411.43 and 822.86, sent as "412" and "823".
            float screenHeight = metrics.heightPixels / metrics.density;
            String screenWidth = Integer.toString((int)(Math.ceil(metrics.widthPixels / metrics.density)));
            screenHeight = (int)Math.ceil(screenHeight);
            String screenHeightStr = Integer.toString((int)screenHeight);

            String hardware = Build.HARDWARE;
            Log.v(TAG, hardware);

            String[] baseUrls = {
                    "https://app.interviews.example",
                    "https://eu.interviews.example",
                    "https://usonly.interviews.example",
                    "https://app.staging-interviews.example",
                    "https://app.dev-interviews.example"
            };

            // All hosts are probed at once on the thread pool. Only the first code to return is
            // used, through deepLinkFound.
            for (String baseUrl : baseUrls) {
                DeepLinkTask deepLinkTask = new DeepLinkTask();
                deepLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, screenWidth, screenHeightStr);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Typed text is saved only while no login method or the manual one is set, so another
        // method's code is not overwritten, and only on a pause that keeps this screen; a
        // transition has already stored its own code.
        if (!isFinishing() && (getState().getLoginMethod() == null
                || getState().getLoginMethod() == AppState.LoginMethod.MANUAL)) {
            getState().setCode(getCode());
            getState().setHost(getHost());
        }

        /* Remove onReceive bindings */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lBroadcast);
        // Cleared so a stale receiver is not kept after the pause.
        lBroadcast = null;
    }

    @Override
    protected State getNextState(String action) {
        switch (action) {
            case ACTION_BEGIN_INTERVIEW:
                // Download state is cleared before a new real interview is fetched. Unknown
                // actions return null.
                getState().clearDownloadState();
                return State.DOWNLOAD;
            case ACTION_BEGIN_SAMPLE_INTERVIEW:
                return State.WELCOME;
            case ACTION_SCAN_QR:
                return State.QR_CODE_READER;
        }

        return null;
    }

    @Override
    protected State getStateId() {
        return State.GETTING_STARTED;
    }

    /**
     * Auto begin interview upon receiving a referral code. Will skip the
     * optional getting started page.
     *
     * @param referrerCode the referrer code used to fast track candidates
     */
    public void beginWithReferrerCode(String referrerCode) {
        // referrerFound makes this run only once per activity instance, even if both onResume and
        // the receiver call it.
        if (!referrerFound) {

            referrerFound = true;

            getState().setLoginMethod(AppState.LoginMethod.REFERRER_CODE);
            getState().setCode(referrerCode);
            // The stored referral code is cleared once used, so a later onResume does not start it
            // again.
            getState().setReferrerCode(null);
            getState().setHost(InterviewCode.getHostByInterviewCode(referrerCode));

            transitionToNextState(ACTION_BEGIN_INTERVIEW);
        }
    }

    public void beginWithDeepLink(String code) {

        // Proceeds only while AppState still says this screen is current, so a deep link that
        // returns after the user has moved on is dropped.
        if (getState().getCurrentPage() == State.GETTING_STARTED) {

            getState().setLoginMethod(AppState.LoginMethod.DEEP_LINK);
            getState().setCode(code);
            getState().setHost(InterviewCode.getHostByInterviewCode(code));

            transitionToNextState(ACTION_BEGIN_INTERVIEW);
        }
    }
}
