/*
 * Shows a dialog listing a support phone number and email address as tappable text. The code and
 * reason given to getInstance are stored in the fragment arguments, so they are still there when
 * the dialog is recreated. A tap on the number logs to the server and opens a call-confirmation
 * dialog, or shows a toast when no app can place the call. A tap on the email logs and starts a
 * support email that carries the code and reason.
 */
package com.telvorio.api.fragments.errors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.fragments.LiveInfoVerifyEmailFragment;
import com.telvorio.api.fragments.LiveInfoVerifyPhoneCallFragment;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveContactSupportOptionsFragment extends DialogFragment implements View.OnClickListener  {
	public static final String TAG = "LiveErrorFragment";
	/**
	 * Argument keys that getCode and getReason read back.
	 */
	private static final String ARG_CODE   = "code";
	private static final String ARG_REASON = "reason";

	public static LiveContactSupportOptionsFragment getInstance(String code, String reason) {
		LiveContactSupportOptionsFragment frag = new LiveContactSupportOptionsFragment();

		Bundle args = new Bundle();
		args.putString(ARG_CODE, code);
		args.putString(ARG_REASON, reason);
		frag.setArguments(args);

		return frag;
	}

	public String getCode() {
		// The arguments are set in getInstance, so this relies on the fragment being created
		// through that factory.
		return getArguments().getString(ARG_CODE);
	}

	public String getReason() {
		return getArguments().getString(ARG_REASON);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity act = getActivity();

		// Inflated with no parent because the AlertDialog supplies the container through setView.
		View customView = act.getLayoutInflater().inflate(R.layout.view_call_or_email_support, null, false);
		TextView callView = (TextView) customView.findViewById(R.id.call);
		callView.setOnClickListener(this);
		// The same literal is used again in onClick; changing only one of them would show one
		// number and act on another.
		String supportPhone = "18005550100";
		callView.setText(supportPhone);
		TextView emailView = (TextView) customView.findViewById(R.id.email);
		emailView.setOnClickListener(this);
		String supportEmail = "support@helpdesk.example";
		emailView.setText(supportEmail);

		return new AlertDialog.Builder(act)
				.setView(customView)
				.setTitle(R.string.contact_support)
				.setNegativeButton(R.string.close, null)
				.setCancelable(false)
				.create();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.call) {
			String supportPhone = "18005550100";
			// When Utils.isCallable reports false, the server log records that no dialer was found
			// and a toast is shown instead of the call dialog.
			if (Utils.isCallable(getActivity(), supportPhone)) {
				ApiState.getInstance().serverLog(v.getContext(), "Call support clicked");
				LiveInfoVerifyPhoneCallFragment.getInstance(supportPhone).show(getFragmentManager(), "live_info_verify_phone_call_frag");
			} else {
				ApiState.getInstance().serverLog(v.getContext(), "Call support clicked (no dialer found)");
				Utils.showNoCallableAppToast(getActivity());
			}
		} else if (viewId == R.id.email) {
			ApiState.getInstance().serverLog(v.getContext(), "Email support clicked");
			String supportEmail = "support@helpdesk.example";
			// Code and reason from the arguments are passed along so the email identifies the
			// failure.
			LiveInfoVerifyEmailFragment.emailSupport(getActivity(), supportEmail, getCode(), getReason());
		}
	}
}
