/*
 * Live interview step of the state machine: after base validation it opens LiveInterviewActivity
 * and finishes itself, so this screen never stays on the back stack.
 */
package com.telvorio.candidate;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import com.telvorio.candidate.baseactivities.StateMachineActivity;

/**
 * Empty activity that starts the live interview screen and finishes.
 */
@TargetApi(12)
public class TrackingLiveInterviewActivity extends StateMachineActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!onValidateActivity())
            return;

        startActivity(new Intent(this, LiveInterviewActivity.class));
        finish();
    }

    @Override
    protected State getStateId() {
        return State.LIVE_CONNECTION;
    }

    @Override
    protected State getNextState(String action) {
        // Returns no next state.
        return null;
    }
}
