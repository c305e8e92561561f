/*
 * Runs a short post-interview quality survey on the host activity: the user picks a score from a
 * radio group, may add comments, and then submits or skips. onCreate inflates the screen and at
 * once posts a shown notice. A click on submit builds a JSON score and posts it from a background
 * thread to the address Endpoints.netOpinionScore derives from host. On success a candidate moves
 * straight to the next state, while other users get a toast and the submit button switches to the
 * exit text, guarded by hasSubmitted. After that, submit or skip calls
 * listener.transitionToNextState. Callbacks may run off the UI thread, so every view change is
 * posted with runOnUiThread.
 */
package com.telvorio.api.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.model.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.utils.Endpoints;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoQualityAdapter implements View.OnClickListener {

    public static final String ACTION_SUBMIT = "submit";
    /**
     * Set only on the non-candidate success path; once true, submit stops posting and acts as the
     * exit action.
     */
    boolean hasSubmitted = false;
    TextView submit, comments;
    boolean isCandidate;
    String host;
    String exitString;
    Interview interview;
    /**
     * Held weakly so the adapter does not keep a finished activity alive; each method checks it
     * again and gives up when it is gone.
     */
    WeakReference<Activity> weakActivity;
    RadioGroup scoreGroup;
    View skip;
    AdapterListener listener;

    public VideoQualityAdapter(Activity activity, AdapterListener listener) {
        weakActivity = new WeakReference<Activity>(activity);
        this.listener = listener;
    }

    /**
     * Fields are stored before the shown notice goes out, because notifyOfOpinionSurveyShown reads
     * isCandidate and interview.code.
     */
    public void onCreate(Bundle savedInstanceState, String host, Interview interview,
                         boolean isCandidate) {
        Activity activity = weakActivity.get();
        if (activity == null) {
            throw new RuntimeException("Must be called from the parent's onCreate.");
        }
        this.interview = interview;
        this.isCandidate = isCandidate;
        this.host = host;

        activity.setContentView(R.layout.live_video_quality_survey);
        // Audio-only interviews keep the same layout but swap the heading text.
        if (!interview.liveInterviewVideoEnabled) {
            ((TextView)activity.findViewById(R.id.video_quality_text)).setText(R.string.audio_quality_text);
        }
        submit = (TextView) activity.findViewById(R.id.submit);
        submit.setOnClickListener(this);

        skip = activity.findViewById(R.id.skip);
        skip.setOnClickListener(this);

        scoreGroup = (RadioGroup) activity.findViewById(R.id.scoreGroup);
        comments = (TextView) activity.findViewById(R.id.comments);

        notifyOfOpinionSurveyShown(activity);
    }

    /**
     * Called from a network callback, so the text and visibility changes are posted to the UI
     * thread.
     */
    public void refreshButtons() {
        final Activity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submit.setText(R.string.exit);
                skip.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Activity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.submit && !hasSubmitted) {
            // The score is the 1-based position of the checked button: the third button has index
            // 2 and scores 3. With nothing checked the id is -1, no view is found, indexOfChild
            // returns -1 and the score becomes 0.
            int selectedId = scoreGroup.getCheckedRadioButtonId();
            View selected = scoreGroup.findViewById(selectedId);
            int score = scoreGroup.indexOfChild(selected) + 1;

            String comments = this.comments.getText().toString();

            Endpoints.netOpinionScore(host);

            JSONObject json = new JSONObject();
            try {
                // isParticipant is the inverse of isCandidate.
                json.put("isParticipant", !isCandidate);
                json.put("interviewCode", interview.code);
                json.put("score", score);
                json.put("comments", comments);
            } catch (JSONException e) {
                throw new RuntimeException("Json create exception.");
            }

            SubmitThread submitThread = new SubmitThread(activity, interview.code, json);
            submitThread.start();

        } else if (id == R.id.skip || (id == R.id.submit && hasSubmitted)) {
            // Reached by skip at any time, or by submit once a non-candidate submission has
            // succeeded.
            listener.transitionToNextState(ACTION_SUBMIT);
        }
    }

    /**
     * Shows the success toast on the UI thread, and does nothing if the activity is already gone.
     */
    private void sendSuccessMessage() {
        final Activity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = weakActivity.get();
                Toast.makeText(activity, R.string.submit_success, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendErrorMessage(final String message) {
        final Activity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String error = activity.getString(R.string.error_submitting, message);
                Toast.makeText(weakActivity.get(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each instance performs one request on its own thread. The activity is held strongly for the
     * thread's lifetime. The URL is built from host when the thread is constructed, not when it
     * runs.
     */
    private abstract class AbstractSubmitThread extends Thread {

        final String url;
        final String code;
        final JSONObject json;
        final Activity activity;

        public AbstractSubmitThread(Activity activity, String code, JSONObject json) {
            this.activity = activity;
            this.url = Endpoints.netOpinionScore(host);
            this.code = code;
            this.json = json;
        }

        @Override
        public void run() {
            super.run();
            new ApiProvider().getInstance().executeRequest(activity, new JsonPostRequest(url, json),
                    code, getBaseCallback());
        }

        /**
         * Lets each subclass decide what happens with the response; executeRequest reports the
         * outcome to this callback.
         */
        public abstract TelvoRioApi.BaseCallback getBaseCallback();
    }

    private class ShownThread extends AbstractSubmitThread {

        public ShownThread(Activity activity, String code, JSONObject json) {
            super(activity, code, json);
        }

        @Override
        public TelvoRioApi.BaseCallback getBaseCallback() {
            // A plain callback: the result of the shown notice gets no handling beyond what the
            // base class does.
            return new TelvoRioApi.BaseCallback();
        }
    }

    private class SubmitThread extends AbstractSubmitThread {

        public SubmitThread(Activity activity, String code, JSONObject json) {
            super(activity, code, json);
        }

        @Override
        public TelvoRioApi.BaseCallback getBaseCallback() {
            return new TelvoRioApi.BaseCallback() {
                @Override
                public void onSuccess(TelvoRioApi.Response result) {
                    // Candidates skip the toast and the exit button, and leave the survey as soon
                    // as the score is accepted.
                    if (isCandidate) {
                        listener.transitionToNextState(ACTION_SUBMIT);
                        return;
                    }

                    sendSuccessMessage();
                    hasSubmitted = true;
                    refreshButtons();
                }

                @Override
                public void onError(int responseCode, String message, String reason) {
                    super.onError(responseCode, message, reason);
                    // When an already-set score is reported, it counts as success, so a second
                    // submission still unlocks Exit. The match is exact and case-sensitive on the
                    // error reason.
                    if (!"MosScoreAlreadySet".equals(reason)) {
                        sendErrorMessage(reason);
                        return;
                    }
                    // Passes null as the result, which the success path never reads.
                    onSuccess(null);
                }
            };
        }
    }

    /**
     * Reports that the survey appeared. It uses the same payload keys as a submission, but with
     * shown in place of score and comments.
     */
    private void notifyOfOpinionSurveyShown(Activity activity) {
        JSONObject json = new JSONObject();
        try {
            json.put("isParticipant", !isCandidate);
            json.put("interviewCode", interview.code);
            json.put("shown", true);
        } catch (JSONException e) {
            throw new RuntimeException("Json create exception.");
        }

        ShownThread shownThread = new ShownThread(activity, interview.code, json);
        shownThread.start();
    }
}
