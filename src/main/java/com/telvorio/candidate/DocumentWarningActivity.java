/*
 * Warns the candidate before the interview starts and lets them either continue or exit. Each
 * button passes an action string to transitionToNextState, and getNextState maps it to WELCOME or,
 * after clearing the interview, to GETTING_STARTED.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.candidate.baseactivities.BaseActivity;

public class DocumentWarningActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On failed validation super.onCreate still runs but no layout or click handlers are set
        // up.
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_warning);
        ((TextView) findViewById(R.id.banner_name))
                .setText(com.telvorio.api.R.string.document_warning_title);
        findViewById(R.id.btnExitInterview).setOnClickListener(this);
        findViewById(R.id.btnContinue).setOnClickListener(this);
    }

    /**
     * Every action other than "continue", including "back", drops the interview and its downloaded
     * flag before returning to GETTING_STARTED.
     */
    @Override
    protected State getNextState(String action) {
        if(action.equals("continue")) {
            return State.WELCOME;
        } else {
            getState().setInterview(null);
            getState().setInterviewIsDownloaded(false);
            return State.GETTING_STARTED;
        }
    }

    @Override
    protected State getStateId() {
        return State.DOCUMENT_WARNING;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContinue:
                transitionToNextState("continue");
                break;
            case R.id.btnExitInterview:
                transitionToNextState("back");
                break;
        }
    }

}
