/*
 * Shows the welcome screen for the current interview through an adapter and decides where the
 * interview goes next. Accepting moves on, in order of checks, to out of storage, terms agreement,
 * the opening video, tips, or the ready state. Any other action drops the interview and goes back
 * to getting started. Destroying the activity marks the interview as dirty.
 */
package com.telvorio.candidate;

import android.os.Bundle;

import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.adapters.WelcomeActivityAdapter;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.network.NotificationReceiver;

public class WelcomeActivity extends BaseActivity implements AdapterListener {

	WelcomeActivityAdapter welcomeActivityAdapter = new WelcomeActivityAdapter(this,this);
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if ( !onValidateActivity() ) {
			super.onCreate(savedInstanceState);
			return;
		}
		
		super.onCreate(savedInstanceState);
		// Any pending notification is cancelled as soon as the welcome screen is shown.
		NotificationReceiver.cancelNotification(this);
		
		welcomeActivityAdapter.onCreate(savedInstanceState, getState().getInterview(), true, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/* mark the interview for refresh */
		getState().markInterviewDirty();
	}

	@Override
	protected StateMachineActivity.State getNextState(String intentAction) {
		// The checks run in order, so a storage shortfall comes before terms. A sample interview
		// never goes to terms, even if terms are required and not yet accepted.
		if (intentAction.equals("accept_terms")) {
			
			if (!hasSufficientStorage()) {
				return StateMachineActivity.State.OUT_OF_STORAGE;
			}
			
		    if (!getState().getInterview().isSample && getState().getInterview().isExplicitTermsRequired() && !getState().getInterview().isAllTermsAccepted()) {
				return StateMachineActivity.State.TERMS_AGREEMENT;
			} else if (getState().getInterview().hasOpeningVideo) {
				return StateMachineActivity.State.OPENING_VIDEO;
			} else {
				return isTipsAvailable() ? StateMachineActivity.State.INTERVIEW_TIPS : getInterviewReadyState();
			}
		} else {
			// Clearing the interview and its downloaded flag means the getting started state works
			// without a loaded interview.
			getState().setInterview(null);
			getState().setInterviewIsDownloaded(false);
			return StateMachineActivity.State.GETTING_STARTED;
		}
	}  
	
	/**
	 * Live interviews always pass. Other interviews need at least the estimated byte count to be
	 * free; on a shortfall both numbers are logged in MiB, e.g. 209715200 bytes as 200.0.
	 */
	private boolean hasSufficientStorage() {
		/* live interviews are not checked */
		if (getState().getInterview().isLiveInterview()) {
			return true;
		} else {
			long mem = getState().getAvailableStorage();
			long est = Utils.estimateBytesNeeded(getState().getInterview());
			
    		if (mem < est) {
    			Log.e(TAG, "Interview estimate: " + est/1024f/1024f + "  available: " + mem/1024f/1024f);
    			return false;
    		} else {
    			return true;
    		}
		}
	}
	
	@Override
	protected StateMachineActivity.State getStateId() {return StateMachineActivity.State.WELCOME;}
}
