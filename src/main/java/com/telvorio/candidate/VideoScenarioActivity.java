/*
 * Shows the video scenario in a single fragment, keeps the screen on while it plays, and always
 * moves to the interview start state afterwards. The fragment is found again by its tag so that
 * back presses reach it.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.telvorio.accelerate.R;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.VideoScenarioViewerFragment;
import com.telvorio.candidate.fragments.VideoViewerFragment;

public class VideoScenarioActivity extends BaseActivity {

	private static final String VIDEO_VIEWER_FRAGMENT = "VideoViewerFragment";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If validation fails, only the base onCreate runs and no content is set.
		if ( !onValidateActivity() ) {
			super.onCreate(savedInstanceState);
			return;
		}
		
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.frag_frame_no_style);
		
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one under the same tag, so no duplicate is added.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frag_root, new VideoScenarioViewerFragment(), VIDEO_VIEWER_FRAGMENT);
			ft.commit();
		}
	} 

	@Override
	public void onBackPressed() {
		// The base back handling runs first, and the fragment is told afterwards, but only if the
		// tagged fragment is a VideoViewerFragment.
		super.onBackPressed();
		
		Fragment frag = getSupportFragmentManager().findFragmentByTag(VIDEO_VIEWER_FRAGMENT);
		if(frag instanceof VideoViewerFragment) {
			((VideoViewerFragment) frag).onBackButtonPressed();
		}
		
	}

	@Override
	protected StateMachineActivity.State getStateId() {return StateMachineActivity.State.VIDEO_SCENARIO;}

	@Override
	protected StateMachineActivity.State getNextState(String intentAction) {
		return getInterviewStartState(intentAction, true);
	}
}
