/*
 * Shows a yes/no dialog that only a NonRecordedActivity may host. The activity's useSkipDialog
 * chooses skip or submit wording, and Yes calls the activity's confirmSubmitAnswer.
 */
package com.telvorio.candidate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;

/**
 * Asks the user to confirm submitting or skipping the current answer.
 */
public class SubmitAnswerConfirmation extends DialogFragment implements DialogInterface.OnClickListener {

	public NonRecordedActivity getNonRecordedActivity() {
		// The cast depends on the type check in onAttach having already passed.
		return (NonRecordedActivity)getActivity();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof NonRecordedActivity)) {
			throw new RuntimeException("Must be used by a NonRecordedActivity");
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The wording is fixed when the dialog is built, so a later change of useSkipDialog does
		// not update an open dialog.
		boolean isSkipping = getNonRecordedActivity().useSkipDialog();

		// No has a null listener, so it only dismisses the dialog without calling back.
		return (new AlertDialog.Builder(getActivity())
				.setTitle(isSkipping ? R.string.skip_title : R.string.submit_title)
                .setMessage(isSkipping ? R.string.skip_message : R.string.submit_message)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null)
                .create()); 
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts, since No dismisses without a listener.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			getNonRecordedActivity().confirmSubmitAnswer();
		}
	}	
	
}
