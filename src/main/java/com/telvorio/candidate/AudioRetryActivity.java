/*
 * Reuses the practice audio playback screen to review a recorded answer, swapping in the review
 * banner text and its own layout, and reporting AUDIO_RETRY as its state.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.candidate.baseactivities.StateMachineActivity;

public class AudioRetryActivity extends PracticeAudioPlaybackActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((TextView)findViewById(com.telvorio.accelerate.R.id.banner_name)).setText(R.string.reviewYourResponse);
	}

	@Override
	protected State getStateId() {
		return State.AUDIO_RETRY;
	}

	@Override
	protected int getLayoutId() {
		return com.telvorio.accelerate.R.layout.audio_response_playback;
	}
}
