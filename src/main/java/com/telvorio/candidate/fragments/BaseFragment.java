package com.telvorio.candidate.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.AppState;

public class BaseFragment extends Fragment {

	/**
	 * Fragments can communicate with their owning activity by using this interface.
	 */
	public interface OnCloseRequest {		
		void onCloseRequest(Fragment frag);
	}
	
	public BaseFragment() {
		// Retaining the instance keeps this fragment and its fields across configuration changes
		// such as rotation, while the host activity is recreated.
		setRetainInstance(true);
	}
	
	/**
	 * Get reference to shared application state
	 * @return app state
	 */
 	protected AppState getState() {
 		FragmentActivity activity = getActivity();
 		if (activity == null) {
 			throw new RuntimeException("Fragment must be attached to get app state.");
 		}
		return AppState.getInstance(activity);
	}
	
 	/**
 	 * Causes the application state machine to advance from the current
 	 * state to a new one via the specified transition name. 
 	 * 
 	 * @param transitionName name of state machine transition (e.g. "continue", "skip")
 	 */
	public void transitionToNextState(String transitionName) {
		FragmentActivity activity = getActivity();
		// Only a StateMachineActivity can advance the state machine. A detached fragment, or one
		// hosted by any other activity, throws here.
		if (activity == null || !(activity instanceof StateMachineActivity)) {
			throw new RuntimeException("Fragment must be attached to get app state.");
		}
		((StateMachineActivity)activity).transitionToNextState(transitionName);
	}
	
}
