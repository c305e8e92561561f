/*
 * Runs the live-interview connection test for a candidate. Host, code, name and audio-only mode
 * are supplied to the shared test screen from AppState. Leaving the screen shows a
 * resume-interview notification, and returning hides it. The test ends either in the lobby state
 * or, when the interview was already taken, with a full reset back to the dispatcher.
 */
package com.telvorio.candidate;

import android.content.Intent;
import android.os.Bundle;

import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.webrtc.AbstractLiveTestActivity;
import com.telvorio.api.webrtc.LiveServerLogger;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.ResumeNotificationService;

public class LiveConnectionTestActivity extends AbstractLiveTestActivity {

    /**
     * Gives this screen the same AppState instance used by the state-machine activities it does
     * not extend.
     */
    public AppState getState() {
        return AppState.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getState().initWindowBackground(this);
        CustomTheme.applyCustomTheme(this, getState().getInterview());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ResumeNotificationService.showResumeInterviewNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResumeNotificationService.hideResumeInterviewNotification(this);
    }

    @Override
    protected String getHost() {
        return getState().getHost();
    }

    @Override
    protected String getCode() {
        return getState().getCode();
    }

    @Override
    protected String getUserFullName() {
        return getState().getInterview().candidate;
    }

    @Override
    protected boolean isAudioOnly() {
        return !getState().getInterview().liveInterviewVideoEnabled;
    }

    @Override
    protected void onInterviewTaken() {
        // State is reset before the dispatcher starts, so the dispatcher routes from a clean
        // state.
        getState().reset();
        Intent i = StateMachineActivity.getIntentFromState(this, StateMachineActivity.State.DISPATCHER);
        startActivity(i);
        finish();
    }

    @Override
    protected void onEnterLobbyClicked() {
        final StateMachineActivity.State ACTIVITY_TYPE = StateMachineActivity.State.LIVE_CONNECTION;
        // Records the lobby as the current page before starting it, keeping AppState in step with
        // the screen that will show.
        getState().setCurrentPage(ACTIVITY_TYPE);
        Intent i = StateMachineActivity.getIntentFromState(this, ACTIVITY_TYPE);
        startActivity(i);
        finish();
    }

    @Override
    protected LiveServerLogger getServerLogger() {
        return new LiveInterviewActivity.TelvoRioApiServerLogger(this, getUserFullName());
    }

    @Override
    protected boolean isCandidate() {
        return true;
    }
}
