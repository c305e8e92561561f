/*
 * Shows a yes/no dialog that offers to call support and, on yes, opens the phone dialer with the
 * support number filled in. The number travels in the fragment arguments from getInstance to the
 * click handler. The static callIfCallable can also be used directly: it checks first whether a
 * phone app can handle the number and shows a toast when none can.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.api.utils.Utils;

public class LiveInfoVerifyPhoneCallFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String FRAG_NAME = "live_info_verify_phone_call_frag";
    private static final String ARG_PHONE_NUMBER = "number";

    public static LiveInfoVerifyPhoneCallFragment getInstance(String number) {
        LiveInfoVerifyPhoneCallFragment fragment = new LiveInfoVerifyPhoneCallFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, number);
        fragment.setArguments(args);
        return fragment;
    }

    public String getPhoneNumber() {
        // This assumes the fragment was built by getInstance; without arguments the call fails.
        return getArguments().getString(ARG_PHONE_NUMBER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.call_support)
                .setMessage(R.string.call_support_details)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callIfCallable(getActivity(), getPhoneNumber());
        }
    }

    public static void callIfCallable(Activity activity, String phoneNumber) {
        if (Utils.isCallable(activity, phoneNumber)) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
        } else {
            Utils.showNoCallableAppToast(activity);
        }
    }
}
