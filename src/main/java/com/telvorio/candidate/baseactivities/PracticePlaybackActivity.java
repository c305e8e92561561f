/*
 * Base for screens that play back a recorded practice answer. onResume resolves the question's
 * answer file and passes its path to the subclass through resumePlayback; onPause calls
 * pausePlayback before the superclass pause. The three buttons drive the state machine: continue
 * setup, submit (upload and go to the next question), or re-record (delete the files, clear the
 * answer and go to the next question). getNextState maps the action strings to states and falls
 * back to resetAndGetNextState for unknown actions.
 */
package com.telvorio.candidate.baseactivities;

import android.support.annotation.Nullable;

import butterknife.OnClick;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.services.UploadService;

import java.io.File;

public abstract class PracticePlaybackActivity extends BaseActivity {

	public static final String EXTRA_MEDIA_PATH = "mediaPath";
	public static final String ACTION_CONTINUE_SETUP  = "continueSetup";
	public static final String ACTION_BEGIN_INTERVIEW = "beginInterview";
	public static final String ACTION_NEXT_QUESTION   = "nextQuestion";
	public static final String ACTION_REPEAT_PRACTICE = "repeatPractice";

	private static final String TAG = PracticePlaybackActivity.class.getSimpleName();

	protected abstract void pausePlayback();

	protected abstract void resumePlayback(String path);

// -------------------------------------------------------------------------------------------
// EVENT HANDLERS
// -------------------------------------------------------------------------------------------

	@Nullable
	@OnClick(R.id.btnContinueSetup)
	public void continueSetup() {
		// This literal equals ACTION_CONTINUE_SETUP, which getNextState maps to INTERVIEW_READY.
		transitionToNextState("continueSetup");
	}

	@Nullable
	@OnClick(R.id.btnSubmit)
	public void submitAnswer() {
		// With no current question, the press does nothing.
		if (getState().getQuestion() != null) {
			getState().getQuestion().upload(this, UploadService.class);
			transitionToNextState(ACTION_NEXT_QUESTION);
		}
	}

	@Nullable
	@OnClick(R.id.btnReRecord)
	protected void reRecordAnswer() {
		// Files are removed and the answer cleared before the transition.
		// getNextQuestionState(false) then leads back to the question with no answer recorded.
		getState().getQuestion().removeFiles(this);
		getState().getQuestion().answer = null;
		transitionToNextState(ACTION_NEXT_QUESTION);
	}

// -------------------------------------------------------------------------------------------
// PLAYBACK STUFF
// -------------------------------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();

		if (getState().getQuestion() != null) {
			// Path to media to be played
			final File file = getState().getQuestion().getAnswerFile(this);
			if (file != null) {
				Log.d(TAG, "File exists: " + file.exists());
				// getFilePath is used only for this log line; it resolves the stored answer
				// against the app's files directory.
				Log.d(TAG, "File path: " + getFilePath());
				Log.d(TAG, "File length: " + Utils.formatBytes(file.length()));

				resumePlayback(file.toString());
			}
		}
	}

	@Override
	protected void onPause() {
		// Playback is paused before the superclass pause.
		pausePlayback();
		super.onPause();
	}

	private String getFilePath() {
		final String mediaPath = getState().getQuestion().answer;
		return new File(getFilesDir(), mediaPath).getAbsolutePath();
	}

// -------------------------------------------------------------------------------------------
// STATE MACHINE STUFF
// -------------------------------------------------------------------------------------------

	@Override
	protected State getNextState(String action) {
		if (action.equals(ACTION_BEGIN_INTERVIEW)) {
			return State.WELCOME;
		} else if (action.equals(ACTION_CONTINUE_SETUP)) {
			return State.INTERVIEW_READY;
		} else if (action.equals(ACTION_REPEAT_PRACTICE)) {
			// Repeat practice differs from next question only in the true flag passed to
			// getNextQuestionState.
			return getNextQuestionState(true);
		} else if (action.equals(ACTION_NEXT_QUESTION)) {
			return getNextQuestionState(false);
		} else {
			return resetAndGetNextState();
		}
	}
}
