/*
 * Shows the interview tips screen by placing a tips fragment configured from the current
 * interview, for live, practice and audio-only cases. The fragment's begin action leads to the
 * interview-ready state, and anything else resets the flow.
 */
package com.telvorio.candidate;

import android.os.Bundle;

import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.fragments.InterviewTipsFragment;
import com.telvorio.candidate.baseactivities.BaseActivity;

public class InterviewTipsActivity extends BaseActivity implements AdapterListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (onValidateActivity()) {
            super.onCreate(savedInstanceState);

            // The fragment is added only on first creation, because after recreation the fragment
            // manager restores it and adding it again would duplicate it.
            if (savedInstanceState == null) {

                boolean isLiveInterview = getState().getInterview().isLiveInterview();
                boolean allowPractice = getState().getInterview().allowPractice();
                // This screen always shows the pre-interview tips, never the ended variant.
                boolean isInterviewEnded = false;
                boolean isAudioOnly = !getState().getInterview().liveInterviewVideoEnabled;

                getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                        InterviewTipsFragment.getInstance(isInterviewEnded, isLiveInterview, allowPractice, isAudioOnly)).commit();
            }
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    protected State getNextState(String action) {
        if (action.equals(InterviewTipsFragment.ACTION_BEGIN_INTERVIEW)) {
            return getInterviewReadyState();
        }
        return resetAndGetNextState();
    }

    @Override
    protected State getStateId() {
        return State.INTERVIEW_TIPS;
    }
}
