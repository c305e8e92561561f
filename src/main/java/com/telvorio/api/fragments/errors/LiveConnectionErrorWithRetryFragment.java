/*
 * Shows a non-cancelable connection-error dialog with Retry and Exit, and passes the choice to the
 * host activity through OnConnectionErrorRetry. onAttach rejects any host that does not implement
 * that interface, so the casts in onClick hold for both buttons.
 */
package com.telvorio.api.fragments.errors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.R;

public class LiveConnectionErrorWithRetryFragment extends DialogFragment implements DialogInterface.OnClickListener {
	public static final String TAG = "LiveConnectionErrorWithRetryFragment";

	public static LiveConnectionErrorWithRetryFragment getInstance() {
		LiveConnectionErrorWithRetryFragment frag = new LiveConnectionErrorWithRetryFragment();
		frag.setArguments(new Bundle());
		// Back and outside taps cannot dismiss it, so the user has to choose Retry or Exit.
		frag.setCancelable(false);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof OnConnectionErrorRetry)) {
			throw new RuntimeException("LiveConnectionErrorWithRetryFragment must attach to an activity that implements OnConnectionErrorRetry");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity act = getActivity();
		String reasonMessage = getString(R.string.live_disconnected_unknown_reason);

		return new AlertDialog.Builder(act)
				.setTitle(R.string.connection_error)
				.setMessage(reasonMessage)
				.setPositiveButton(R.string.retry, this)
				.setNegativeButton(R.string.exit, this)
				.setCancelable(false)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive maps to onRetryConnectionTest and negative to onExitWithoutSurvey; any other
		// button value is ignored.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			((OnConnectionErrorRetry) getActivity()).onRetryConnectionTest();

		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			((OnConnectionErrorRetry) getActivity()).onExitWithoutSurvey();
		}
	}

	/**
	 * Callbacks the host activity must implement to receive the user's choice.
	 */
	public interface OnConnectionErrorRetry {
		void onRetryConnectionTest();
		void onExitWithoutSurvey();
	}
}
