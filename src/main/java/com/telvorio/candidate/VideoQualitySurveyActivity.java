/*
 * Hosts the video quality survey in the interview flow: creation is handed to a
 * VideoQualityAdapter with the state's host and interview, and the next state is the closing video
 * when the interview has one, otherwise completion.
 */
package com.telvorio.candidate;

import android.os.Bundle;

import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.adapters.VideoQualityAdapter;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;

public class VideoQualitySurveyActivity extends BaseActivity implements AdapterListener {
    VideoQualityAdapter videoQualityAdapter = new VideoQualityAdapter(this, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoQualityAdapter.onCreate(savedInstanceState, getState().getHost(), getState().getInterview(), true);
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.VIDEO_QUALITY_SURVEY;
    }

    @Override
    protected StateMachineActivity.State getNextState(String action) {
        // A missing interview counts as having no closing video, so the flow goes straight to
        // COMPLETE.
        boolean hasClosingVideo = getState().getInterview() != null && getState().getInterview().hasClosingVideo;

        return hasClosingVideo ? StateMachineActivity.State.CLOSING_VIDEO : StateMachineActivity.State.COMPLETE;
    }
}
