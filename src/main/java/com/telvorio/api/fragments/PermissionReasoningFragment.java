/*
 * Shows a dialog that cannot be cancelled, explaining why permissions are needed, with a single
 * retry button that runs the permission check again. The reason message is a string resource
 * passed as an argument and formatted with the app's label. The host must be a FragmentActivity
 * and must either be a PermissionsChecker itself or supply one as a PermissionsCheckerProvider.
 * onAttach enforces both, so the casts in getPermissionsChecker and onClick hold.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.R;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.utils.Utils.PermissionsChecker;
import com.telvorio.api.utils.Utils.PermissionsCheckerProvider;

public class PermissionReasoningFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_REASON_STRING_ID = "reason_string_id";

    /**
     * The reason id travels in the arguments bundle so it survives re-creation.
     */
    public static PermissionReasoningFragment getInstance(final int reasonStringId) {
        final PermissionReasoningFragment frag = new PermissionReasoningFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_REASON_STRING_ID, reasonStringId);
        frag.setArguments(args);
        return frag;
    }

    public PermissionReasoningFragment() {
        // Back presses and outside taps do not dismiss it; only the retry button closes it.
        setCancelable(false);
    }

    @StringRes
    public int getReasonStringId() {
        // Falls back to the video reason message when no id was stored.
        return getArguments()
                .getInt(ARG_REASON_STRING_ID, R.string.permissions_reason_msg_video);
    }

    public PermissionsChecker getPermissionsChecker(final Activity activity) {
        // Uses the activity itself when it is a checker; otherwise it takes the one from the
        // provider.
        if (activity instanceof PermissionsChecker) {
            return (PermissionsChecker)activity;
        } else {
            return ((PermissionsCheckerProvider)activity).getPermissionsChecker();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof PermissionsChecker) && !(activity instanceof PermissionsCheckerProvider))
            throw new RuntimeException("This dialog is only valid with question types.");
        if (!(activity instanceof FragmentActivity))
            throw new RuntimeException("This is only intended to be used with the AppCompat version of Fragments.");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The app label resource fills the format argument of the reason string.
        final int appNameId = getActivity().getApplicationInfo().labelRes;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permissions_reason_title)
                .setMessage(getString(getReasonStringId(), getString(appNameId)))
                .setPositiveButton(R.string.retry, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final Activity activity = getActivity();
            // Null when the dialog outlives its activity, in which case nothing is checked.
            if (null != activity) {
                Utils.checkAndroidPermissions((FragmentActivity)activity, getPermissionsChecker(activity));
            }
        }
    }
}
