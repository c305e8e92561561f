/*
 * Builds the dialog from string resources. Only the positive button has a listener, which calls
 * back into the host activity; the negative button passes null, so it only closes the dialog.
 */
package com.telvorio.api.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.api.webrtc.AbstractLiveActivity;

/**
 * Asked when the interviewer begins the interview before the candidate has connected. Continue
 * begins it anyway through the host AbstractLiveActivity; cancel keeps waiting.
 */
public class LiveStartWithNoCandidateFragment extends DialogFragment {
	public static final String TAG = "LiveStartWithNoCandidateFragment";

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.waiting_for_candidate)
				.setMessage(R.string.candidate_has_not_connected)
				.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// getActivity is null once the fragment is detached, and the check then
						// skips the call. The cast throws ClassCastException if the host is not an
						// AbstractLiveActivity.
						AbstractLiveActivity activity = (AbstractLiveActivity) getActivity();
						if (activity != null) {
							activity.onBeginInterviewIgnoreNoCandidate();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
