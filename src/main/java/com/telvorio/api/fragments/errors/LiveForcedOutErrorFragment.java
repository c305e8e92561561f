/*
 * Shows a non-cancelable dialog for a connection that the server ended, with a message picked by
 * ErizoError: ROOM_FULL and CONNECTED_ELSEWHERE get their own text and every other value gets the
 * unknown-reason text. Its only button, OK, hands control back to the host through
 * OnBootedOutComplete.onBootedOut.
 */
package com.telvorio.api.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.R;
import com.telvorio.api.webrtc.erizo.ErizoClient;

public class LiveForcedOutErrorFragment extends DialogFragment {
	public static final String TAG = "LiveForcedOutErrorFragment";
	public static final String EXTRA_ERROR_CODE = "code";

	public static LiveForcedOutErrorFragment getInstance(ErizoClient.ErizoError code) {
		LiveForcedOutErrorFragment frag = new LiveForcedOutErrorFragment();

		Bundle args = new Bundle();
		// The enum is stored as a Serializable so getCode can read it back after the fragment is
		// recreated.
		args.putSerializable(EXTRA_ERROR_CODE, code);
		frag.setArguments(args);
		frag.setCancelable(false);

		return frag;
	}

	public ErizoClient.ErizoError getCode() {
		return (ErizoClient.ErizoError) getArguments().getSerializable(EXTRA_ERROR_CODE);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity act = getActivity();
		ErizoClient.ErizoError errorCode = getCode();
		String reasonMessage;
		// The code passed to getInstance must not be null; switching on a null enum throws
		// NullPointerException.
		switch (errorCode) {
			case ROOM_FULL:
				reasonMessage = getString(R.string.max_connection_exceeded);
				break;
			case CONNECTED_ELSEWHERE:
				reasonMessage = getString(R.string.live_another_location);
				break;
			default:
				reasonMessage = getString(R.string.unknown_reason);
				break;
		}

		return new AlertDialog.Builder(act)
				.setTitle(R.string.connection_error)
				.setMessage(reasonMessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// OK is the only way out; the host must implement OnBootedOutComplete or
						// this cast throws.
						OnBootedOutComplete activity = (OnBootedOutComplete) getActivity();
						if (activity != null) {
							activity.onBootedOut();
						}
					}
				})
				.setCancelable(false)
				.create();

	}

	/**
	 * Also used by LiveErrorFragment's Leave button, so both dialogs end in the same host
	 * callback.
	 */
	public static interface OnBootedOutComplete {
		public void onBootedOut();
	}
}
