/*
 * Warns about a bad connection before entering the interview lobby. The user can continue or ask
 * for support. The code and reason are stored in the arguments. onAttach rejects any host that is
 * not an AbstractLiveTestActivity, so the Continue handler can cast its activity. Contact Support
 * opens LiveContactSupportOptionsFragment with the same code and reason.
 */
package com.telvorio.api.fragments.errors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.api.webrtc.AbstractLiveTestActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveWarningDialogFragment extends DialogFragment {
	public static final String TAG = "LiveErrorFragment";
	private static final String ARG_CODE   = "code";
	private static final String ARG_REASON = "reason";

	public static LiveWarningDialogFragment getInstance(String code, String reason) {
		LiveWarningDialogFragment frag = new LiveWarningDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARG_CODE, code);
		args.putString(ARG_REASON, reason);
		frag.setArguments(args);

		return frag;
	}

	public String getCode() {
		return getArguments().getString(ARG_CODE);
	}

	public String getReason() {
		return getArguments().getString(ARG_REASON);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Enforced when the fragment attaches, so the cast in the Continue handler holds.
		if (!(activity instanceof AbstractLiveTestActivity)) {
			throw new RuntimeException("Must connect to an AbstractLiveTestActivity.");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity act = getActivity();
		setCancelable(false);
		// Two string resources joined with two spaces make up the message body.
		String reasonMessage = act.getString(R.string.liveBadConnectionWarning2) + "  " + act.getString(R.string.liveBadConnectionWarning3);

		return new AlertDialog.Builder(act)
				.setTitle(R.string.liveBadConnectionWarning1)
				.setMessage(reasonMessage)
				.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						((AbstractLiveTestActivity) act).onConfirmEnterInterviewLobby();
					}
				})
				.setNegativeButton(R.string.contact_support, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The warning closes, as AlertDialog buttons dismiss by default, and the
						// support options dialog opens with this dialog's code and reason.
						LiveContactSupportOptionsFragment.getInstance(getCode(), getReason()).show(getFragmentManager(), "frag_live_contact_support");
					}
				})
				.setCancelable(false)
				.create();
	}
}
