/*
 * Live connection test step that requires camera and microphone permission before going on. Each
 * time it resumes, it asks Utils to check the permissions this class lists. When they are granted,
 * it opens LiveConnectionTestActivity and finishes, so the permission flow can repeat when the
 * user comes back.
 */
package com.telvorio.candidate;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.telvorio.api.R;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;

public class TrackingLiveTestActivity extends BaseActivity implements Utils.PermissionsChecker {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!onValidateActivity())
            return;

        // Notifications are disabled while this step is active.
        setDisableNotifications(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.checkAndroidPermissions(this, this);
    }

    @Override
    protected State getStateId() {
        return State.LIVE_CONNECTION_TEST;
    }

    @Override
    protected State getNextState(String action) {
        // Every action leads to the live connection state.
        return State.LIVE_CONNECTION;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
    }

    @Override
    public void onPermissionsGranted() {
        startActivity(new Intent(this, LiveConnectionTestActivity.class));
        finish();
    }

    @Override
    public int getReasonStringId() {
        // Explanation shown when permission is needed for the live session.
        return R.string.permissions_reason_msg_live;
    }

    @Override
    public int getRequestCode() {
        return 0;
    }
}
