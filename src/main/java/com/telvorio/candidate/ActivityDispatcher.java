package com.telvorio.candidate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.FabricFramework;
import com.telvorio.api.logging.Log;
import com.telvorio.api.logging.SegmentIOFramework;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.UploadService;
import com.telvorio.candidate.utils.AppInfoProvider;

import java.io.File;

/**
 * Redirects to the correct activity based on the current state of the app.
 */
public class ActivityDispatcher extends StateMachineActivity {
	/**
	 * Stays true from show() until a button is pressed or the dialog is cancelled, so onResume
	 * does not dispatch while the user is still choosing.
	 */
	private static final String TAG = ActivityDispatcher.class.getSimpleName();
	boolean interviewInProgressDialogIsShown = false;

	protected void showInterviewInProgressDialog() {
		new AlertDialog.Builder(this).setTitle(com.telvorio.api.R.string.interviewInProgress)
				.setMessage(com.telvorio.api.R.string.interviewInProgressMsg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						interviewInProgressDialogIsShown = false;
						transitionToNextState("continue");
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared before any dispatch, so a later onResume can dispatch normally
						// again.
						interviewInProgressDialogIsShown = false;
						Analytics.getInstance().logEvent(
								new AnalyticsEvent("Interview Abandoned"));
						// reset to erase all state
						getState().reset();
						// With the state erased, init() reads the launch intent again and can now
						// store its code and host.
						init();
						// re-dispatch
						transitionToNextState("continue");
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						interviewInProgressDialogIsShown = false;
						transitionToNextState("continue");
					}
				}).show();
		// show() does not wait for an answer. The buttons and a cancel run later and clear the flag
		// themselves.
		interviewInProgressDialogIsShown = true;
	}

	@Override
	protected void onResume() {
		// While the dialog is open, the buttons do the dispatching instead.
		if (!interviewInProgressDialogIsShown) {
			this.transitionToNextState("continue");
		}
		super.onResume();
	}

	/**
	 * Determines what activity we should navigate to next given the current progress of the interview. 
	 */
	@Override
	protected State getNextState(String input) {
		// this is the only exit for this state.
		if (input.equals("continue")) {
			boolean interviewIsComplete = false;
			State pageToDisplay;
			State currentStateId = getState().getCurrentPage();

			// No page is recorded yet. A stored code means init() took one from the intent, so go
			// straight to the download.
			if (currentStateId == null) {
				if (getState().getCode() != null)
					return State.DOWNLOAD;
				else
					return State.GETTING_STARTED;
			} else {
				Log.d(TAG, "Current state: " + currentStateId.toString());
				// all recording is done and every completed question has been
				// uploaded, so the interview is over
				if (currentStateId == State.UPLOAD_STATUS
						&& getState().getInterview() != null
						&& !getState().getInterview()
								.hasCompleteQuestionsNotUploaded()) {
					// Only this path marks the interview as complete. A COMPLETE page reached any
					// other way is reset below.
					currentStateId = State.COMPLETE;
					interviewIsComplete = true;
				}
				// A transition state wins over everything below, including the section check.
				pageToDisplay = getTransitionState(this, getState());
				if (pageToDisplay != null) {
					return pageToDisplay;
				}

				switch (currentStateId) {
				case ERROR_DETAILS:
					// no transition from the error details screen
					pageToDisplay = null;
					break;
				case DISPATCHER:
				case QR_CODE_READER:
					// we are basically going to reset the experience
					pageToDisplay = State.GETTING_STARTED;
					break;
				case DOWNLOAD:
					if (getState().getDownloadState().hasLastSendStatus()) {
						// keep showing the download screen
						pageToDisplay = currentStateId;
					} else {
						// redirect to first screen and just wait for the
						// download to start
						pageToDisplay = State.GETTING_STARTED;
					}
					break;
				default:
					pageToDisplay = currentStateId;
					break;
				}

				// A stored COMPLETE page always lands here, because interviewIsComplete is only
				// set from UPLOAD_STATUS. A finished interview is therefore wiped on the next
				// dispatch.
				if (pageToDisplay == State.COMPLETE && !interviewIsComplete) {
					// reset state and start over
					getState().reset();
					pageToDisplay = State.GETTING_STARTED;
				}
			}

			// While a section is active, every result except SECTION_END becomes SECTION_START.
			// This includes a null result from ERROR_DETAILS.
			if (getState().getInterview() != null
					&& getState().getInterview().hasSections()
					&& getState().getSection() != null
					&& pageToDisplay != State.SECTION_END) {
				return State.SECTION_START;
			} else {
				if (pageToDisplay != null)
					Log.d(TAG, "Next state: " + pageToDisplay.toString());
				return pageToDisplay;
			}
		}
		// Any input other than "continue" has no next state.
		return null;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.with(new FabricFramework(this));
		Log.d(TAG, "Creating activity dispatcher");
		TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
		AppInfoProvider.init(getApplicationContext());
		this.listPrivateFiles();
		init();
	}

	void setupAnalytics() {
		// init() runs again after a "No" answer, so analytics setup starts from a reset each time.
		Analytics.reset();
		Analytics.with(new FabricFramework(this));
	}

	void init() {
		setupAnalytics();

		Intent launchIntent = this.getIntent();
		if (launchIntent != null) {
			Uri data = launchIntent.getData();
			String code = launchIntent.getStringExtra("interviewCode");
			String host = null;
			String dataCode = null;
			if (data != null) {
				dataCode = new InterviewCode(data).getCode();
				if (dataCode != null) {
					host = InterviewCode.getHostByInterviewCode(dataCode);
				}
			}

			// the code from the extra takes precedence over the one from the data uri
			if (code != null) {
				// The host is always derived from the code that is finally used. A data-URI host
				// never pairs with an extra's code.
				host = InterviewCode.getHostByInterviewCode(code);
			} else {
				code = dataCode;
			}
			// if we have a new interview
			if (code != null && host != null) {
				Log.d(TAG, "Intent supplied code and host: " + code + "; "
						+ host);
				// an interview is already in progress or its download has finished
				boolean hasInterviewInProgress = getState().getInterview() != null
						&& !getState().getInterview().isSample;
				boolean isInDownload = getState().getCurrentPage() == State.DOWNLOAD
						&& getState().getDownloadState()
								.hasLastSendStatus();

				// An existing interview or a started download is kept. The intent's code is never
				// applied here, and the return also skips the sample check and uploads below.
				if (hasInterviewInProgress || isInDownload) {
					boolean hasNewInterview = false;
					// A different host or a different code counts as new. Nothing stored counts as
					// no change.
					hasNewInterview |= getState().getHost() != null
							&& !getState().getHost().equals(host);
					hasNewInterview |= getState().getCode() != null
							&& !getState().getCode().equals(code);
					// show the in progress dialog if it's a new interview
					if (hasNewInterview
							&& getState().getCurrentPage() != State.COMPLETE) {
						this.showInterviewInProgressDialog();
					}
					return; // don't continue with overriding state in the lines
							// below this
				} else if (this.getState().canReset()) {
					Log.d(TAG,
							"Resetting state with supplied code and host");
					// wipe existing code, host, logintype, etc and allow the
					// user to enter new info
					getState().reset();
					// set the code we got
					getState().setCode(code);
					getState().setHost(host);
					// make certain that we use web login for this. Override the
					// existing login method
					getState().setLoginMethod(AppState.LoginMethod.WEB);
				}
			}
		}

		Interview interview = getState().getInterview();
		if (interview != null) {

			// A sample interview is discarded on every init. The return skips identification and
			// uploads.
			if (interview.isSample) {
				// reset state if we enter into a sample interview and we
				// resume, just clear everything out in this case
				Log.d(TAG,
						"Resetting state since current interview is a sample");
				this.getState().reset();
				return; // don't continue with upload
			} else {
				// The second argument is true when the host contains the domain literal. With no
				// host, it is checked on the host derived from the code. It is also true when the
				// code is null or "SAMPLE_INTERVIEW".
				Analytics.with(SegmentIOFramework.getInstance(this,
						interview.host != null ? interview.host
								.contains("quillbright.example") : interview.code != null
								&& !interview.code.equals("SAMPLE_INTERVIEW")
								? InterviewCode.getHostByInterviewCode(
										interview.code).contains("quillbright.example")
								: true));
				Analytics.getInstance().identify(interview.code);
			}
			// Uploads are skipped on playback and retry pages, and after an earlier upload error.
			boolean unPlayedStates = getState().getCurrentPage() == State.PRACTICE_AUDIO_PLAYBACK;
			unPlayedStates |= getState().getCurrentPage() == State.PRACTICE_VIDEO_PLAYBACK;
			unPlayedStates |= getState().getCurrentPage() == State.VIDEO_RETRY;
			unPlayedStates |= getState().getCurrentPage() == State.AUDIO_RETRY;

			if (!getState().getHadErrorUploading() && !unPlayedStates) {
				// check upload status of questions
				if (interview.hasSections()) {
					for (Section s : interview.sections) {
						for (Question q : s.questions) {
							// exclude questions that don't have answers
							if (q.answer != null && !q.isUploaded) {
								// try to upload the question if the answer
								// exists and it hasn't been uploaded
								q.upload(this, UploadService.class);
							}
						}
					}
				} else {
					for (Question q : interview.questions) {
						// exclude questions that don't have answers
						if (q.answer != null && !q.isUploaded) {
							// try to upload the question if the answer exists
							// and it hasn't been uploaded
							q.upload(this, UploadService.class);
						}
					}
				}
			}
		}
	}

	protected void listPrivateFiles() {
		Log.d(TAG, "Private files:");
		for (File f : this.getFilesDir().listFiles()) {
			Log.d(TAG, f.getName() + " - " + Utils.formatBytes(f.length()));
		}
	}

	@Override
	protected State getStateId() {
		return State.DISPATCHER;
	}
}
