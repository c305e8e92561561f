/*
 * Shows a yes/no dialog that offers to email support and, on yes, opens an email composer
 * pre-filled with a report. The factory stores the address, interview code and reason in the
 * arguments, and the getters read them back, so they assume the fragment was made through
 * getInstance. The static emailSupport can also be called directly with an activity. It fills an
 * HTML template asset from string resources, inserts device details and the code, appends the
 * reason and sends the result as a mailto intent through a chooser.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.utils.Utils;

import java.io.IOException;

public class LiveInfoVerifyEmailFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String FRAG_NAME = "live_info_verify_email_frag";
    private static final String ARG_PHONE_EMAIL = "email";
    private static final String ARG_CODE = "interview_code";
    private static final String ARG_REASON = "reason";

    public static LiveInfoVerifyEmailFragment getInstance(String email, String code, String reason) {
        LiveInfoVerifyEmailFragment fragment = new LiveInfoVerifyEmailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_EMAIL, email);
        args.putString(ARG_CODE, code);
        args.putString(ARG_REASON, reason);
        fragment.setArguments(args);
        return fragment;
    }

    public String getEmail() {
        return getArguments().getString(ARG_PHONE_EMAIL);
    }

    public String getCode() {
        return getArguments().getString(ARG_CODE);
    }

    public String getReason() {
        return getArguments().getString(ARG_REASON);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.email_support)
                .setMessage(R.string.email_support_details)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            emailSupport(getActivity(), getEmail(), getCode(), getReason());
        }
    }

    public static void emailSupport(Activity activity, String email, String code, String reason) {
        String html;
        try {
            // The template goes through two passes: Utils.format with five string resources, then
            // String.format with the device values below.
            String template = AssetLoader.LoadAssetAsString(activity, "email_support.html");
            html = Utils.format(template,
                    activity,
                    R.string.email_support_1, R.string.email_support_2,
                    R.string.email_support_3, R.string.email_support_4,
                    R.string.email_support_5
            );
        } catch (IOException e) {
            Log.e("LiveInfoFragment", "Error loading HTML template: " + e.getMessage());
            // If the asset cannot be read, a fixed error text is used as the body; String.format
            // ignores the extra arguments it has no specifiers for.
            html = "Error loading HTML template";
        }

        String bodyWithDeviceInfo = String.format(
                html,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.SDK_INT,
                code
        ) + '\n' + reason;
        String subject = "Error Report";
        String emailURI = "mailto:" + email +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(bodyWithDeviceInfo);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(emailURI));
        // SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.email_support)));
    }
}
