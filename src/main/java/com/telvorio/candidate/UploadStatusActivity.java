/*
 * Shows per-question upload progress for the current interview and moves the interview flow on
 * once everything is uploaded. The activity binds to UploadService on resume and reacts to its
 * messages: progress messages update one row of the RecyclerView, status messages change the title
 * text and buttons, remaining-count messages update a counter, and a queue-empty message decides
 * between finishing and showing an error. Rows are read from the shared state's interview each
 * time they are bound. A Handler-driven countdown shows the wait until the next retry and is
 * stopped on each status change, on pause and by the retry button.
 */
package com.telvorio.candidate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.DonutProgress;
import com.telvorio.candidate.baseactivities.ServiceActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.services.StatusCodes;
import com.telvorio.candidate.services.UploadService;

import java.util.List;

public class UploadStatusActivity extends ServiceActivity implements View.OnClickListener {
    public static final String EXTRA_CLOSE_WHEN_DONE = "close_when_done";
    public static final String ACTION_CONTINUE = "continue";
    public static final String ACTION_VIEW_DETACHED = "view_detached";
    private static final String TAG = UploadStatusActivity.class.getSimpleName();
    RecyclerView progressLayout;
    /**
     * Lists the questions of the next unfinished section when the interview has sections,
     * otherwise all interview questions; a row position is the question's index in that list and
     * is compared with the state's upload question index.
     */
    RecyclerView.Adapter<QuestionProgress> adapter = new RecyclerView.Adapter<QuestionProgress>() {

        @Override
        public QuestionProgress onCreateViewHolder(ViewGroup parent, int viewType) {
            View vw = getLayoutInflater().inflate(R.layout.question_progress, parent, false);
            return new QuestionProgress(vw);
        }

        @Override
        public void onBindViewHolder(QuestionProgress holder, int position) {
            // Reads the same list getItemCount counted; a sectioned interview with no unfinished
            // section gives a count of zero, so no row is bound in that case.
            Question question = getInterview().hasSections() ? getInterview().getNextUnfinishedSection().questions[position] : getInterview().questions[position];
            holder.label.setText(getResources().getString(R.string.q_num_, position + 1));
            // Clears any checkmark first because view holders are recycled, and a row that showed
            // an uploaded question may be reused for one that is not.
            holder.label.setCompoundDrawables(null, null, null, null);
            if (question.isUploaded) {
                holder.progress.setProgress(100);
                holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_upload_checkmark);
                // Converts 5 dp to pixels; at a density of 2.0 this gives 10 px of padding.
                holder.label.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density));
            } else if (position == getState().getUploadQuestionIndex()) {
                holder.progress.setProgress(getState().getUploadPercent());
            } else {
                holder.progress.setProgress(0);
            }
        }

        @Override
        public void onBindViewHolder(QuestionProgress holder, int position, List<Object> payloads) {
            // Payloads come from setUploadProgress and carry just the percent, so only the first
            // is applied and the label is left alone; notifyItemChanged(2, 40) sets row 2's ring
            // to 40 without a full rebind.
            if (payloads.size() > 0) {
                Integer percent = (Integer) payloads.get(0);
                holder.progress.setProgress(percent);
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public int getItemCount() {
            if (getInterview() == null) {
                return 0;
            } else if (getInterview().hasSections()) {
                if (getInterview().getNextUnfinishedSection() != null) {
                    return getInterview().getNextUnfinishedSection().questions.length;
                } else {
                    return 0;
                }
            } else {
                return getInterview().questionCount();
            }
        }
    };
    /**
     * Last count reported by the service's remaining-questions message.
     */
    int remainingQuestions = 0;
    Handler countdownHandler = new Handler();
    /**
     * Seconds left in the retry countdown, shown and then decremented on each tick.
     */
    int countdownSeconds = 0;
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            decrementRetryTimer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // When validation fails the base class is still created, but no layout, adapter or
        // listeners are set up.
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upload);
        progressLayout = (RecyclerView) findViewById(R.id.progressLayout);
        progressLayout.setAdapter(adapter);


        // A detached launch allows going back and turns off notifications.
        if (isDetachedFromStateMachine()) {
            Log.d(TAG, "Running in detached state");
            setDisableBack(false);
            setDisableNotifications(true);
        }

        findViewById(R.id.uploadStatusBtnViewDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UploadStatusActivity.this, UploadErrorActivity.class);
                startActivity(i);
            }
        });


        // Cancels the local countdown, hiding this button, and interrupts UploadService's request
        // thread.
        findViewById(R.id.uploadStatusBtnRetryNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRetryTimer();
                UploadService.getRequestThread().interrupt();
            }
        });

        // Hidden until onFullyUploaded shows it for a launch that is not set to close when done.
        findViewById(R.id.uploadStatusBtnContinue).setVisibility(View.GONE);
    }


    @Override
    public void onResume() {

        super.onResume();

        // A failed binding is only logged; the state-based refresh below still runs.
        if (!bindToService(UploadService.class))
            if (Log.isD) Log.d(TAG, "Could not connect to service");

        // ensure that we display the current progress
        if (getState().getUploadQuestionIndex() != -1) {
            // An upload question index of -1 means none is in progress; otherwise the saved index,
            // percent and status are replayed so the screen matches state after being away.
            setUploadProgress(getState().getUploadQuestionIndex(), getState().getUploadPercent());
            onUploadStatusChanged(getState().getUploadStatus());
        }

        Interview i = getState().getInterview();
        // If no complete question is left to upload, finish straight away instead of waiting for a
        // queue-empty message.
        if (i != null && !i.hasCompleteQuestionsNotUploaded()) {
            onQueueEmpty();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the handler from posting further ticks while the activity is paused.
        stopRetryTimer();
    }

    Interview getInterview() {
        return getState().getInterview();
    }

    @Override
    protected boolean isDetachedFromStateMachine() {
        Intent extras = getIntent();
        if (extras != null && extras.getAction() != null)
            return extras.getAction().equals(ACTION_VIEW_DETACHED);
        else
            return false;
    }

    @Override
    protected void onMessageReceived(Message msg) {
        switch (msg.what) {
            case UploadService.MSG_UPLOAD_PROGRESS: // upload progress
                Log.d(TAG, "Received upload progress message: " + msg.arg1);
                // arg1 is the percent and arg2 the question index, so they are passed in reverse
                // order to setUploadProgress(question, percent).
                setUploadProgress(msg.arg2, msg.arg1);
                break;
            case UploadService.MSG_UPLOAD_STATUS: // status changed
                stopRetryTimer();
                // arg1 is the ordinal of an UploadStatus value; the running countdown is stopped
                // first so a WAITING_TO_RETRY status starts it afresh.
                onUploadStatusChanged(StatusCodes.UploadStatus.values()[msg.arg1]);
                break;
            case UploadService.MSG_QUESTIONS_REMAINING: // questions remaining
                Log.d(TAG, "Received questions remaining message: " + msg.arg1);
                this.remainingQuestions = msg.arg1;
                TextView remaining = (TextView) findViewById(R.id.uploadStatusRemainingQuestions);
                // A count of zero hides the label rather than showing zero remaining.
                if (this.remainingQuestions == 0) {
                    remaining.setText("");
                    remaining.setVisibility(View.GONE);
                } else {
                    remaining.setText(String.format(getString(R.string.uploadProgressNotificationRemaningQuestions), this.remainingQuestions));
                    remaining.setVisibility(View.VISIBLE);
                }
                break;
            case UploadService.MSG_QUEUE_EMPTY: // queue empty
                onQueueEmpty();
                break;
            default:
                Log.e(TAG, "Unhandled message: " + msg.what);
        }
    }

    private void startRetryTimer(int question, long milliseconds) {
        // get millis, set up runnable to handle countdown
        countdownSeconds = (int) (Math.max(0, milliseconds) / 1000);
        findViewById(R.id.uploadStatusBtnRetryNow).setVisibility(View.VISIBLE);
        // The first tick runs at once to show the starting value.
        countdownHandler.post(countdownRunnable);
        // Resets the retrying question's ring to zero through a payload update.
        setUploadProgress(question, 0);
    }

    private void decrementRetryTimer() {
        TextView errorText = (TextView) findViewById(R.id.uploadStatus);
        errorText.setText(String.format("Retrying in %1$s", Utils.formatTime(countdownSeconds, false)));
        // Shows the value before decrementing, so a start of 4 displays 4, 3, 2, 1 and 0 over five
        // ticks and then stops rescheduling.
        if (countdownSeconds-- == 0)
            return;
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    private void stopRetryTimer() {
        // Removing pending callbacks ends the countdown whatever value it had reached.
        countdownSeconds = 0;
        findViewById(R.id.uploadStatusBtnRetryNow).setVisibility(View.GONE);
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * Reached from the queue-empty message and from onResume; it reads the interview from state
     * without a null check, so state must hold one.
     */
    private void onQueueEmpty() {
        if (Log.isV) Log.d(TAG, "onQueueEmpty");

        if (!getState().getInterview().hasCompleteQuestionsNotUploaded()) { // all done
            onFullyUploaded();
        } else { // we have questions left, but the queue is empty, so there must be an error
            onUploadStatusChanged(StatusCodes.UploadStatus.ERROR);
        }
    }

    private void onFullyUploaded() {
        if (Log.isD) Log.d(TAG, "onFullyUploaded");

        // RESULT_OK is set in both branches, so the caller sees success whether the screen closes
        // itself or waits for Continue.
        setResult(RESULT_OK);

        if (getIntent().getBooleanExtra(EXTRA_CLOSE_WHEN_DONE, false)) {

            // mark the current section as complete
            if (getState().getInterview().hasSections()) {
                if (getState().getSection() != null) {
                    // The section is finished and the interview marked dirty before transitioning,
                    // and the list is refreshed because the next unfinished section it reads can
                    // now differ.
                    getState().getSection().finish(this);
                    getState().markInterviewDirty();
                    adapter.notifyDataSetChanged();
                }
            }

            transitionToNextState(ACTION_CONTINUE);

        } else {
            View continueButton = findViewById(R.id.uploadStatusBtnContinue);
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setOnClickListener(this);
        }
    }

    private void onUploadStatusChanged(StatusCodes.UploadStatus status) {
        if (Log.isD) Log.d(TAG, "Received status message: " + status.toString());

        TextView titleText = (TextView) findViewById(R.id.uploadStatus);

        // Only ERROR shows the View details button; every other status hides it below.
        boolean viewDetails = false;

        switch (status) {
            case NONE:
                transitionToNextState(ACTION_CONTINUE);
            case WAITING_FOR_NETWORK:
                titleText.setText(getString(R.string.waitingForNetwork));
                break;
            case UPLOADING_QUESTION:
                // Scrolls the list so the row being uploaded is visible.
                progressLayout.smoothScrollToPosition(getState().getUploadQuestionIndex());
                titleText.setText(getString(R.string.lblUploading));
                break;
            case WAITING_TO_RETRY:
                // Time left until the stored next-retry moment; if that moment has passed the
                // value is negative and startRetryTimer clamps it to zero.
                long retryTime = getState().getNextUploadRetry() - System.currentTimeMillis();
                startRetryTimer(getState().getUploadQuestionIndex(), retryTime);
                break;
            case COMPLETE:
                Interview i = getState().getInterview();
                // Shows the complete title only when the interview exists and has no complete
                // questions left to upload; otherwise the uploading title stays.
                boolean isAllUploaded = (i != null && !i.hasCompleteQuestionsNotUploaded());

                titleText.setText(isAllUploaded ? getString(R.string.uploadComplete) : getString(R.string.lblUploading));

                break;
            case ERROR:
                titleText.setText(getString(R.string.uploadProgressNotificationErrorUpload));
                viewDetails = true;
                break;
        }

        Button viewDetailsBtn = (Button) findViewById(R.id.uploadStatusBtnViewDetails);
        viewDetailsBtn.setVisibility(viewDetails ? View.VISIBLE : View.GONE);
    }

    private void setUploadProgress(int question, int percent) {
        // At 100 percent a full rebind is requested so onBindViewHolder can add the checkmark for
        // an uploaded question; other values use a payload for a ring-only update.
        if (percent == 100) {
            adapter.notifyItemChanged(question);
        } else {
            adapter.notifyItemChanged(question, percent);
        }
    }

    @Override
    protected StateMachineActivity.State getNextState(String action) {
        // if there is a current question, go back to the ready state
        if (getState().getQuestion() != null) {
            return StateMachineActivity.State.READY;
        } else if (action.equals(ACTION_CONTINUE)) {
            return getNextSectionState(false);
        } else {
            return null;
        }
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.UPLOAD_STATUS;
    }

    @Override
    public void onClick(View v) {
        // Only the Continue button is given this listener, in onFullyUploaded.
        if (v.getId() == R.id.uploadStatusBtnContinue) {
            transitionToNextState(ACTION_CONTINUE);
        }
    }

    /**
     * Caches the label and donut ring of one question row.
     */
    private static class QuestionProgress extends RecyclerView.ViewHolder {
        TextView label;
        DonutProgress progress;

        public QuestionProgress(View itemView) {
            super(itemView);
            progress = (DonutProgress) itemView.findViewById(R.id.progress);
            label = (TextView) itemView.findViewById(R.id.questionLabel);
        }
    }
}
