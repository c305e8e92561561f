/*
 * Tells the candidate that storage is full and offers one exit button. That button moves to the
 * next state, and doing so clears the stored interview and its downloaded flag before returning to
 * GETTING_STARTED.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;

public class OutOfStorageActivity extends BaseActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(!onValidateActivity()) {
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.out_of_memory);

		((TextView) findViewById(R.id.banner_name)).setText(com.telvorio.api.R.string.out_of_memory_title);

		findViewById(R.id.btnExitInterview).setOnClickListener(this);
	}

	@Override
	protected StateMachineActivity.State getNextState(String which) {
		// Clearing the interview and the downloaded flag means the flow restarts without the
		// stored interview.
		getState().setInterview(null);
		getState().setInterviewIsDownloaded(false);

		return StateMachineActivity.State.GETTING_STARTED;
	}

	@Override
	protected StateMachineActivity.State getStateId() {
		return StateMachineActivity.State.OUT_OF_STORAGE;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnExitInterview:
			// The "back" argument is ignored by getNextState, which always returns
			// GETTING_STARTED.
			transitionToNextState("back");
			break;
		}
	}
}
