/*
 * Reuses the practice playback screen so a recorded response can be reviewed. It swaps in the
 * response playback layout and a review banner title and registers as the VIDEO_RETRY state.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.candidate.baseactivities.StateMachineActivity;

public class VideoRetryActivity extends PracticeVideoPlaybackActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        TextView tvName = (TextView) findViewById(com.telvorio.accelerate.R.id.banner_name);
		tvName.setText(R.string.reviewYourResponse);
	}

	@Override
	protected StateMachineActivity.State getStateId() {return StateMachineActivity.State.VIDEO_RETRY;}

	@Override
	protected int getLayoutId() {
		return com.telvorio.accelerate.R.layout.video_response_playback;
	}	
}
