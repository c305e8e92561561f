/*
 * Plays back a recorded practice answer in a VideoView for review. onCreate shows the
 * attempts-remaining counter and attaches a MediaController anchored to an AspectRatioLayout. An
 * OnPreparedWithSizeListener receives that same container when the video is prepared. The base
 * class calls resumePlayback with a file path, where null brings up an error dialog instead of
 * playback, and calls pausePlayback to stop.
 */
package com.telvorio.candidate;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.accelerate.R;
import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.candidate.baseactivities.PracticePlaybackActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.utils.OnPreparedWithSizeListener;

public class PracticeVideoPlaybackActivity extends PracticePlaybackActivity {

	static final String TAG = PracticeVideoPlaybackActivity.class.getSimpleName();

	@Nullable
	@Bind(R.id.numResponsesRemaining) TextView numRetries;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// When validation fails, only the base onCreate runs, and the views and controller are not
		// set up.
		if (!onValidateActivity()){
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		ButterKnife.bind(this);

		((TextView) findViewById(R.id.banner_name)).setText(com.telvorio.api.R.string.lblPracticeReview);

		if(numRetries != null)
		{
			// A value of 1 uses the singular string. A value of -1 puts the infinity_icon text
			// into numResponsesRemaining. Any other value, for example 2, is inserted as "2".
			int remaining = this.getState().getQuestion().getNumberOfAttemptsRemaining();
			if (remaining == 1)
				numRetries.setText(this.getString(com.telvorio.api.R.string.oneResponseRemaining));
			else {
				String remainingRetries = "";
				if (remaining == -1) {
					remainingRetries = this.getString(com.telvorio.api.R.string.infinity_icon, remaining);
					numRetries.setText(this.getString(com.telvorio.api.R.string.numResponsesRemaining, remainingRetries));
				} else {
					remainingRetries = String.valueOf(remaining);
					numRetries.setText(this.getString(com.telvorio.api.R.string.numResponsesRemaining, remainingRetries));
				}
			}
		}

		// This container is both the controller's anchor and the object handed to the prepared
		// listener.
		AspectRatioLayout videoContainer =(AspectRatioLayout)findViewById(R.id.AspectRatioLayout);
		
		MediaController controller = new MediaController(this);
		controller.setAnchorView(findViewById(R.id.AspectRatioLayout));

		VideoView practicePlaybackVideo = (VideoView) findViewById(R.id.practicePlaybackVideo);
		practicePlaybackVideo.setOnPreparedListener(
				new OnPreparedWithSizeListener(null, videoContainer));
		practicePlaybackVideo.setMediaController(controller);
	}

	@Override
	protected void resumePlayback(String path) {
		// A null path means there is no file to play, so the user sees the file error dialog and
		// nothing starts.
		if (path == null) {
			showFileErrorDialog();
		} else {
			VideoView videoView = ((VideoView) findViewById(R.id.practicePlaybackVideo));
			// Setting the path each time reloads the video, so playback starts from the beginning.
			videoView.setVideoPath(path);
			videoView.requestFocus();
			videoView.start();
		}
	}

	@Override
	protected void pausePlayback() {
		VideoView view = (VideoView) findViewById(R.id.practicePlaybackVideo);
		// stopPlayback runs only while the video is playing. A paused or not-yet-started video is
		// left loaded.
		if (view.isPlaying())
			view.stopPlayback();
	}

	protected void showFileErrorDialog() {
		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(com.telvorio.api.R.string.file_error)
				.setMessage(com.telvorio.api.R.string.file_error_msg)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	@Override
	protected StateMachineActivity.State getStateId() {
		// Tells the state machine which state this screen represents.
		return StateMachineActivity.State.PRACTICE_VIDEO_PLAYBACK;
	}

	protected int getLayoutId(){
		return R.layout.practice_video_playback;
	}
}
