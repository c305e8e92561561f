/*
 * Plays the opening or closing video of an interview in a fragment. The intent extra isOpening
 * selects which, and that choice decides both this screen's state ID and where "continue" leads:
 * to tips or the ready screen after the opening, or to completion after the closing.
 */
package com.telvorio.candidate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telvorio.accelerate.R;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.fragments.IntroVideoViewerFragment;
import com.telvorio.candidate.fragments.VideoViewerFragment;

public class IntroClosingVideoActivity extends BaseActivity {

    public static final String EXTRA_IS_OPENING = "isOpening";
    private static final String VIDEO_VIEWER_FRAGMENT = "VideoViewerFragment";
    public static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";

    int mCurrentPosition = 0;
    static final String TAG = IntroClosingVideoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (onValidateActivity()) {
            super.onCreate(savedInstanceState);
            // Keeps the screen awake while the video plays.
            Utils.keepScreenOn(this);
            setContentView(R.layout.frag_frame_no_style);

            // Only on first creation; after recreation the tagged fragment is restored by the
            // fragment manager.
            if (savedInstanceState == null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                VideoViewerFragment videoViewerFragment = IntroVideoViewerFragment.getInstance(isOpeningVideo());
                ft.replace(R.id.frag_root, videoViewerFragment, VIDEO_VIEWER_FRAGMENT);
                ft.commit();
            }
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back handling runs first, and then the video fragment is notified, when the
        // tagged fragment is a VideoViewerFragment.
        super.onBackPressed();

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(VIDEO_VIEWER_FRAGMENT);
        if(f instanceof VideoViewerFragment) {
            ((VideoViewerFragment)f).onBackButtonPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_POSITION, mCurrentPosition);
    }

    /**
     * A missing intent or extra means the closing video.
     */
    private boolean isOpeningVideo() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getBooleanExtra(EXTRA_IS_OPENING, false);
        }
        return false;
    }

    @Override
    protected State getNextState(String action) {
        if (action.equals("continue")) {
            if (isOpeningVideo()) {
                // Tips are shown after the opening video only when available; otherwise it goes
                // straight to the interview-ready state.
                return isTipsAvailable() ? State.INTERVIEW_TIPS : getInterviewReadyState();
            } else {
                return State.COMPLETE;
            }
        } else {
            return resetAndGetNextState();
        }
    }

    @Override
    protected State getStateId() {

        if (isOpeningVideo()) {
            return State.OPENING_VIDEO;
        } else {
            return State.CLOSING_VIDEO;
        }
    }
}
