/*
 * Shows a yes/no dialog that only a SectionEndActivity may host. Yes calls the activity's
 * confirmSubmitAnswer to submit the section's answers.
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
import com.telvorio.candidate.SectionEndActivity;

/**
 * Asks the user to confirm submitting the answers of the section.
 */
public class SubmitSectionConfirmation extends DialogFragment implements DialogInterface.OnClickListener {

	public SectionEndActivity getSectionEndActivity() {
		// The cast depends on the onAttach check, which throws for any other host activity.
		return (SectionEndActivity)getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof SectionEndActivity)) {
			throw new RuntimeException("Must be used by a SectionEndActivity");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The message is the same every time, and No has no listener, so it only closes the
		// dialog.
		return (new AlertDialog.Builder(getActivity())
				.setTitle(R.string.are_you_sure_title)
				.setMessage(R.string.section_submit_answers_message)
				.setPositiveButton(android.R.string.yes, this)
				.setNegativeButton(android.R.string.no, null)
				.create());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Other button codes, including dismissal, leave the section unsubmitted.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			getSectionEndActivity().confirmSubmitAnswer();
		}
	}

}
