/*
 * Turns an integer error code into a message and shows a non-cancelable dialog offering Leave,
 * Email Support and Call Support. The two Constants codes are matched first. Any other code is
 * treated as an ErizoError ordinal when it falls inside the enum's range, and anything else gets
 * the unknown-reason text. Leave calls onBootedOut on the host. The email path, and the call path
 * when no dialer exists, close every activity in the task with finishAffinity.
 */
package com.telvorio.api.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.R;
import com.telvorio.api.fragments.LiveInfoVerifyEmailFragment;
import com.telvorio.api.fragments.LiveInfoVerifyPhoneCallFragment;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.webrtc.erizo.ErizoClient;

public class LiveErrorFragment extends DialogFragment {
	public static final String TAG = "LiveErrorFragment";
	/**
	 * Bundle keys for the three arguments getInstance stores and the getters read.
	 */
	public static final String EXTRA_ERROR_CODE     = "code";
	public static final String EXTRA_INTERVIEW_CODE = "interviewCode";
	public static final String EXTRA_REASON         = "reason";

	public static LiveErrorFragment getInstance(int code, String interviewCode, String reason) {
		LiveErrorFragment frag = new LiveErrorFragment();

		Bundle args = new Bundle();
		args.putInt(EXTRA_ERROR_CODE, code);
		args.putString(EXTRA_INTERVIEW_CODE, interviewCode);
		args.putString(EXTRA_REASON, reason);
		frag.setArguments(args);

		return frag;
	}

	public int getCode() {
		return getArguments().getInt(EXTRA_ERROR_CODE);
	}

	public String getInterviewCode() {
		return getArguments().getString(EXTRA_INTERVIEW_CODE);
	}

	public String getReason() {
		return getArguments().getString(EXTRA_REASON);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity act = getActivity();
		// Set here as well as on the builder, so neither back nor an outside tap dismisses the
		// fragment's dialog.
		setCancelable(false);
		int errorCode = getCode();
		String reasonMessage;
		// Negative codes are local failures; non-negative codes index into ErizoError
		switch (errorCode) {
			// Case labels must be compile-time constants, so these two codes come from Constants
			// and are matched before any ordinal lookup.
			case Constants.ERROR_AUTH_TOKEN_FAILURE:
				reasonMessage = getString(R.string.connection_failure);
				break;
			case Constants.ERROR_CAMERA_SETUP:
				reasonMessage = getString(R.string.videoCameraErrorCannotSetUp);
				break;
			default:
				// The range check keeps the array index valid: a code equal to values().length, or
				// any negative code other than the two above, falls through to the unknown-reason
				// message.
				if (errorCode >= 0 && errorCode < ErizoClient.ErizoError.values().length) {
					// The mapping depends on enum declaration order, so reordering ErizoError
					// constants changes which message a given number shows.
					ErizoClient.ErizoError error = ErizoClient.ErizoError.values()[errorCode];
					switch (error) {
						case SOCKET_ERROR: {
							// These two messages are fixed text, unlike the other branches, which
							// read string resources.
							reasonMessage = "Socket.io connection error";
							break;
						}
						case ERIZO_ERROR: {
							reasonMessage = "Unable to connect to Erizo";
							break;
						}
						default:
							reasonMessage = getString(R.string.unknown_reason);
					}
				} else {
					reasonMessage = getString(R.string.unknown_reason);
				}
				break;
		}

		// Two newlines are appended to every message, whichever branch chose it.
		reasonMessage += "\n\n";

		return new AlertDialog.Builder(act)
				.setTitle(R.string.connection_error)
				.setMessage(reasonMessage)
				.setNegativeButton(R.string.leave_interview, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The host activity must implement OnBootedOutComplete; the cast throws
						// ClassCastException otherwise, because this class has no onAttach check.
						LiveForcedOutErrorFragment.OnBootedOutComplete activity = (LiveForcedOutErrorFragment.OnBootedOutComplete) getActivity();
						if (activity != null) {
							activity.onBootedOut();
						}
					}
				})
				.setNeutralButton(R.string.email_support, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String supportEmail = "support@helpdesk.example";
						LiveInfoVerifyEmailFragment.emailSupport(getActivity(), supportEmail,
																 getInterviewCode(), getReason());
						// Runs right after the email is started and closes every activity in this
						// task.
						ActivityCompat.finishAffinity(getActivity());
					}
				})
				.setPositiveButton(R.string.call_support, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String supportPhone = "18005550100";
						if (Utils.isCallable(getActivity(), supportPhone)) {
							// The call-confirmation dialog is shown in this fragment's manager,
							// and the task is left open on this path.
							LiveInfoVerifyPhoneCallFragment.getInstance(supportPhone).show(getFragmentManager(), "live_info_verify_phone_call_frag");
						} else {
							Utils.showNoCallableAppToast(getActivity());
							// Runs only after the toast; the call dialog needs its host activity.
							ActivityCompat.finishAffinity(getActivity());
						}
					}
				})
				.setCancelable(false)
				.create();

	}
}
