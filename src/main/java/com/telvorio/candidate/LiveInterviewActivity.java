/*
 * Runs the candidate side of a live WebRTC interview on top of AbstractLiveActivity, answering its
 * hooks from the interview stored in AppState. The connection settings, sessions and audio, chat
 * and reviewer options all come from that interview. Server log lines go to AppState through a
 * weakly held context. Each exit path (interview complete, booted out, retry connection test, exit
 * without survey) first records the next StateMachineActivity page in AppState, then starts that
 * page's intent and finishes this activity.
 */
package com.telvorio.candidate;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import butterknife.Bind;

import com.telvorio.accelerate.R;
import com.telvorio.api.fragments.errors.LiveErrorFragment;
import com.telvorio.api.fragments.errors.LiveForcedOutErrorFragment;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Session;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveServerLogger;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.ResumeNotificationService;

import java.lang.ref.WeakReference;

public class LiveInterviewActivity extends AbstractLiveActivity implements LiveForcedOutErrorFragment.OnBootedOutComplete {

    public static class TelvoRioApiServerLogger implements LiveServerLogger {
        /**
         * Weak so the logger does not keep the context alive; once it is cleared, log silently
         * drops messages.
         */
        WeakReference<Context> weakContext;
        String fullUserName;

        public TelvoRioApiServerLogger(Context context, String fullUserName) {
            weakContext = new WeakReference<>(context);
            this.fullUserName = fullUserName;
        }

        @Override
        public void log(String msg) {
            Context context = weakContext.get();
            if (context != null) {
                // The name fixed at construction is sent with every message.
                AppState.getInstance(context).liveServerLog(fullUserName, msg);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Clears the resume notification before the base class resumes the live session.
        ResumeNotificationService.hideResumeInterviewNotification(this);
        super.onResume();
    }

    public AppState getState() {
        return AppState.getInstance(this);
    }

    @Override
    protected String getHost() {
        return getState().getHost();
    }

    @Override
    protected String getUsername() {
        return null;
    }

    @Override
    protected String getCode() {
        // Null when no interview is loaded, the same check isInterviewValid uses.
        return getState().getInterview() != null ? getState().getInterview().code : null;
    }

    @Override
    protected boolean isCandidate() {
        return true;
    }

    @Override
    protected String getUserFullName() {
        // Unlike getCode, there is no null check, so an interview must already be loaded when this
        // is called.
        return getState().getInterview().candidate;
    }

    @Override
    protected Session[] getInitialSessions() {
        return getState().getInterview() != null ? getState().getInterview().sessions : null;
    }

    @Override
    protected boolean isInterviewValid() {
        return getState().getInterview() != null;
    }

    @Override
    protected boolean isAudioOnly() {
        // Video is off when the interview disables live video, so the call runs audio only.
        return !getState().getInterview().liveInterviewVideoEnabled;
    }

    @Override
    protected boolean isChatAllowed() {
        return getState().getInterview().allowChat;
    }

    @Override
    protected LiveServerLogger getServerLogger() {
        // Uses the application context and reads the candidate name once, when the logger is
        // built.
        return new TelvoRioApiServerLogger(getApplicationContext(), getUserFullName());
    }

    @Override
    protected void onWebRTCError(int error) {
        // The error dialog appears only while the activity is visible; otherwise the error is
        // dropped here. Its code comes from getLiveInterview, not getInterview.
        if (isActivityVisible) {
            LiveErrorFragment.getInstance(error, getState().getLiveInterview().code, "Live interview WebRTC error: " + error)
                    .show(getSupportFragmentManager(), "frag_live_error");
        }
    }

    @Override
    protected void onInterviewComplete() {
        Interview interview = getState().getInterview();

        StateMachineActivity.State nextPage;
        // The survey takes priority, then the closing video; with neither, the flow goes straight
        // to COMPLETE.
        if (interview.isMosSurveyEnabled(isCandidate())) {
            nextPage = StateMachineActivity.State.VIDEO_QUALITY_SURVEY;

        } else if (interview.hasClosingVideo) {
            nextPage = StateMachineActivity.State.CLOSING_VIDEO;

        } else {
            nextPage = StateMachineActivity.State.COMPLETE;
        }

        // The page is saved before the new activity starts, so a restart resumes at the same step.
        getState().setCurrentPage(nextPage);
        startActivity(StateMachineActivity.getIntentFromState(this, nextPage));
        finish();
    }

    @Override
    public void onBootedOut() {
        // Being forced out sends the candidate back to the start of the flow.
        StateMachineActivity.State nextPage = StateMachineActivity.State.GETTING_STARTED;
        getState().setCurrentPage(nextPage);
        startActivity(StateMachineActivity.getIntentFromState(this, nextPage));
        finish();
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.notification_icon;
    }

    @Bind(R.id.waiting_subtitle)
    TextView interviewDate;

    @Override
    protected Intent getNotificationIntent() {
        // Tapping the notification reopens this activity.
        return new Intent(this, LiveInterviewActivity.class);
    }

    /**
     * A candidate cannot rate, take notes, recommend or choose maybe, so all of these are off and
     * the grading scale is 0.
     */
    @Override
    public boolean isRatingsAllowed() {
        return false;
    }

    @Override
    public boolean isNotesAllowed() {
        return false;
    }

    @Override
    public int getGradingScale() {
        return 0;
    }

    @Override
    public boolean isRecommendationsAllowed() {
        return false;
    }

    @Override
    public boolean isMaybeAllowed() {
        return false;
    }

    @Override
    public void onRetryConnectionTest() {
        // Sends the candidate back to the connection test page instead of staying in the live
        // session.
        StateMachineActivity.State nextPage = StateMachineActivity.State.LIVE_CONNECTION_TEST;
        getState().setCurrentPage(nextPage);
        startActivity(StateMachineActivity.getIntentFromState(this, nextPage));
        finish();
    }

    @Override
    public void onExitWithoutSurvey() {
        StateMachineActivity.State nextPage = StateMachineActivity.State.GETTING_STARTED;
        getState().setCurrentPage(nextPage);
        startActivity(StateMachineActivity.getIntentFromState(this, nextPage));
        finish();
    }
}
