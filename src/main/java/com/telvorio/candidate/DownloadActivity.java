/*
 * Runs the download step of the interview state machine. It asks DownloadService for an interview
 * by code and host, then shows progress from the status codes the service sends back through a
 * TelvoRioResultReceiver. From there it either moves on with the parsed Interview or shows one
 * error dialog that leads back through the cancel action. The receiver is shared with the service:
 * while paused it points at a NotificationReceiver so status still reaches the user, and on resume
 * it points back here and replays any result that receiver stored. A saved last status in AppState
 * lets a recreated or relaunched activity rejoin a download instead of requesting a new one.
 */
package com.telvorio.candidate;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.logging.SegmentIOFramework;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.network.TelvoRioResultReceiver;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.network.NotificationReceiver;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.DownloadService;
import com.telvorio.candidate.utils.Timer;

import org.json.JSONException;

public class DownloadActivity extends StateMachineActivity implements TelvoRioResultReceiver.Receiver {
	private static final String TAG = "DownloadActivity";
	/**
	 * Action strings passed to transitionToNextState; getNextState maps ACTION_CONTINUE to
	 * DOCUMENT_WARNING or WELCOME, and anything else, including ACTION_CANCEL, to GETTING_STARTED.
	 */
	private static final String ACTION_CANCEL = "cancel";
	private static final String ACTION_CONTINUE = "continue";
	private TelvoRioResultReceiver mReceiver;
	/**
	 * Set by finish(); onPause reads it to detach the receiver entirely instead of building a
	 * notification for a screen that is going away.
	 */
	private boolean mFinished = false;
	/**
	 * True only between a successful bindService and the first unbind; both onServiceConnected and
	 * onDestroy check and clear it, so unbindService runs at most once.
	 */
	private boolean mBound = false;
	/**
	 * Remembers whether the progress ticker should run, because onPause stops the timer without
	 * clearing this flag and onResume restarts the timer only when it is set.
	 */
	private boolean mTickerRunning = false;
	/**
	 * Set once a dialog is shown and never cleared here, so each activity instance shows at most
	 * one error dialog.
	 */
	private boolean isShowingErrorDialog = false;
	/**
	 * Created by getBackgroundReceiver on each pause; onResume reads the result it stored while
	 * the activity was hidden.
	 */
	private NotificationReceiver mNotificationReceiver = null;
	
	/**
	 * Error dialogs should be uniquely numbered here and handled in the showErrorDialog method
	 */
	private static final int DIALOG_INTERVIEW_TAKEN 		= 1;
	private static final int DIALOG_PARSING_ERROR 			= 2;
	private static final int DIALOG_OLD_VERSION 			= 3;
	private static final int DIALOG_CODEVUE_ERROR 			= 4;
	private static final int DIALOG_INTERVIEW_CANCELED_ERROR= 5;
	private static final int DIALOG_INVALID_CONTENT 		= 6;
	private static final int DIALOG_INTERVIEW_UNAVAILABLE 	= 7;
	private static final int DIALOG_LIVE_INTERVIEW 			= 8;
	private static final int DIALOG_UNSUPPORTED_QUESTION 	= 9;
	private static final int DIALOG_PAST_DUE_ERROR          = 10;
	private static final int DIALOG_UNSUPPORTED_MULTI_SESSION = 11;
	private static final int DIALOG_ANDROID_TOO_OLD = 12;
	private static final int DIALOG_INTERVIEW_REQUIRES_CAMERA = 13;
	private static final int DIALOG_INTERVIEW_REQUIRES_MIC = 14;
	private static final int DIALOG_PHONE_BRIDGE_ERROR = 15;
	private static final int DIALOG_INTERVIEW_NO_LONGER_VALID = 16;
	private static final int DIALOG_INTERVIEW_NOT_READY = 17;

	/**
	 * Either a back or a front camera counts; a video interview also needs hasMicrophone, checked
	 * separately in onReceiveResult.
	 */
	public boolean hasCamera() {
		final PackageManager pm = getPackageManager();
		return (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
	}

	public boolean hasMicrophone() {
		final PackageManager pm = getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Even when validation fails, super.onCreate must still run before returning; layout,
		// receiver setup and the download are skipped.
		if (!onValidateActivity()) {
			super.onCreate(savedInstanceState);
			return;
		}
		initWindowBackground();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		Utils.keepScreenOn(this);
		// Code and host are the two extras DownloadService needs, so a missing one stops creation
		// here rather than sending a request without it.
		if (getState().getCode() == null) {throw new RuntimeException("Interview code was null");}
		if (getState().getHost() == null) {throw new RuntimeException("Host was null");}
		
		// Disable hardware acceleration on the progress bar
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressDownload);
		Utils.disableHardwareAcceleration(progressBar);	
		
		// Initialize the receiver which can update our UI
		mReceiver = new TelvoRioResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		
		AppState.DownloadState downloadState = getState().getDownloadState();
		
		// A saved status means a download was already requested, so it is replayed instead of
		// starting another; for example a saved STATUS_FINISHED goes straight to parsing in
		// onReceiveResult.
		if (downloadState.hasLastSendStatus()) {
			onProgressIntentReceived(downloadState.getLastStatus(), downloadState.getLastBundle());
		} else {
			beginDownload();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Reached when a notification brings back an existing instance; only the saved status is
		// replayed, and no download is ever started from here.
		super.onNewIntent(intent);
		AppState.DownloadState downloadState = getState().getDownloadState();
			
		if (downloadState.hasLastSendStatus()) {
			onProgressIntentReceived(downloadState.getLastStatus(), downloadState.getLastBundle());
		}
	}	

	private void onProgressIntentReceived(int resultCode, Bundle bundle) {
		// Called before handling the status so the notification for this download does not stay
		// visible once the screen is showing it.
		NotificationReceiver.cancelNotification(this);
		// Binding only matters while the download is still in flight; a finished or failed status
		// is final, so it is simply handled below.
		if(resultCode != DownloadService.STATUS_FINISHED && resultCode != DownloadService.STATUS_ERROR) {
			Log.v(TAG,"Binding to service...");
			// The bind intent carries mReceiver so the service can send later updates to this
			// instance; flags of 0 mean the service is not created by this call.
			Intent intent = new Intent("com.telvorio.candidate.generic.ACTION_UPDATE_RECEIVER", null, this, DownloadService.class);
 			intent.putExtra("receiver", mReceiver);
 			// mBound is set only on a true return, so onDestroy never unbinds a connection that
 			// was not made.
 			if (bindService(intent, mConnection, 0)) {
 				mBound = true;
 			}
		}
	    onReceiveResult(resultCode, bundle);
	}
	
	/**
	 * Used for a server-supplied message; both the OK button and cancelling lead to ACTION_CANCEL,
	 * that is GETTING_STARTED.
	 */
	protected synchronized void showErrorDialog(String errorMessage) {
		if(isShowingErrorDialog) return;
		new AlertDialog.Builder(this)
			.setTitle(com.telvorio.api.R.string.errorDownloadTitle)
			.setMessage(errorMessage)
			.setPositiveButton(android.R.string.ok, closeActivityClickListener)
			.setOnCancelListener(closeActivityOnDismissListener)
			.show();
		isShowingErrorDialog = true;
	}
	
	/**
	 * Maps each DIALOG_ constant to a title, message and buttons; most cases close through the
	 * shared cancel listeners.
	 */
	protected synchronized void showErrorDialog(int whichDialog) {
		// Make sure not to show the dialog if it has already been shown
		if(isShowingErrorDialog) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch(whichDialog) {
		case DIALOG_INTERVIEW_TAKEN:
			builder
				.setTitle(R.string.errorDownloadInterviewTakenTitle)
				.setMessage(R.string.errorDownloadInterviewTakenMsg)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_PARSING_ERROR: 
			builder.setTitle(com.telvorio.api.R.string.errorDownloadTitle)
				.setMessage(com.telvorio.api.R.string.errorParsingMsg)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
		    break;
		case DIALOG_OLD_VERSION:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadOldVersionTitle)
				.setMessage(com.telvorio.api.R.string.errorDownloadOldVersionMsg)
				.setPositiveButton(com.telvorio.api.R.string.errorDownloadUpdate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Utils.startUpdateAppActivity(DownloadActivity.this);
					}
				})
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_CODEVUE_ERROR:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadCodeVueTitle)
				.setMessage(com.telvorio.api.R.string.errorDownloadCodeVueMsg)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_INTERVIEW_CANCELED_ERROR:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadCanceledTitle)
				.setMessage(com.telvorio.api.R.string.errorDownloadCanceledMessage)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_INTERVIEW_NO_LONGER_VALID:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadArchivedTitle)
				.setMessage(com.telvorio.api.R.string.errorDownloadArchivedMessage)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_INTERVIEW_NOT_READY:
			builder.setTitle(com.telvorio.api.R.string.interview_not_ready)
				.setMessage(com.telvorio.api.R.string.interview_not_ready_message)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_INVALID_CONTENT:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadTitle)
				.setMessage(com.telvorio.api.R.string.errorDownloadInvalidContentMsg)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_INTERVIEW_UNAVAILABLE:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadInterviewUnavailableTitle)
				.setMessage(com.telvorio.api.R.string.errorDownloadInterviewUnavailableMessage)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_LIVE_INTERVIEW:
			builder.setTitle(com.telvorio.api.R.string.errorLiveInterviewTitle)
				.setMessage(com.telvorio.api.R.string.errorLiveInterviewMsg)
				.setPositiveButton(com.telvorio.api.R.string.errorLiveInterviewInstall, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Redirect to Google Play, in case they don't have the TelvoRio Live app installed
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Opens the store listing for the separate live-interview app, the same
						// package checked in onReceiveResult.
						intent.setData(Uri.parse("market://details?id=air.com.telvorio.live.generic"));
						try {
							startActivity(intent);
				        } catch (Exception e) {
				           Log.e(TAG, "Unable to connect to Google Play Marketplace: " + e.getMessage());
				        }	
						// Finishes whether or not the store could be opened, and does so directly
						// rather than through a state transition.
						finish();
					}
				})
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_UNSUPPORTED_QUESTION:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadBadQuestionTitle)
				.setMessage(com.telvorio.api.R.string.errorDownloadBadQuestionMsg)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_PAST_DUE_ERROR:
			builder.setTitle(com.telvorio.api.R.string.errorInterviewPastDueTitle)
				.setMessage(com.telvorio.api.R.string.errorInterviewPastDueMsg)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_UNSUPPORTED_MULTI_SESSION:
			builder.setTitle(com.telvorio.api.R.string.unsupported_interview)
				.setMessage(com.telvorio.api.R.string.error_multi_session)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_ANDROID_TOO_OLD:
			builder.setTitle(com.telvorio.api.R.string.unsupported_interview)
				.setMessage(com.telvorio.api.R.string.error_android_version)
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_INTERVIEW_REQUIRES_CAMERA:
			// Used when a video question exists and the device lacks a camera or a microphone,
			// hence the message naming both.
			builder.setTitle(com.telvorio.api.R.string.errorDownloadBadQuestionTitle)
				.setMessage("Device does not have a camera and microphone.")
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_INTERVIEW_REQUIRES_MIC:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadBadQuestionTitle)
				.setMessage("Device does not have a microphone.")
				.setPositiveButton(android.R.string.ok, closeActivityClickListener)
				.setOnCancelListener(closeActivityOnDismissListener);
			break;
		case DIALOG_PHONE_BRIDGE_ERROR:
			builder.setTitle(com.telvorio.api.R.string.errorDownloadCodeVueTitle)
			.setMessage(com.telvorio.api.R.string.errorPhoneBridgeInterview)
			.setPositiveButton(android.R.string.ok, closeActivityClickListener)
			.setOnCancelListener(closeActivityOnDismissListener);
		break;
		
		default:
			Log.e(TAG, "Unexpected dialog request: " + whichDialog);
			
		}
		
		builder.show();
		// The flag is set right after show(), and both overloads are synchronized on the activity,
		// so a second caller waits for the first and then returns at the guard.
		isShowingErrorDialog = true;
	}
				
	@Override
	protected void onPause() {
		// Only the timer is stopped; mTickerRunning keeps its value so onResume can restart the
		// ticker.
		mSecondTimer.stop();
		// After finish() no receiver is kept; otherwise results go to a new NotificationReceiver
		// that is displayed at once.
		mReceiver.setReceiver(mFinished ? null : getBackgroundReceiver());
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reattaches before replaying a stored result so that later service updates also reach the
		// UI again.
		mReceiver.setReceiver(this);
		if (mTickerRunning) {
			mSecondTimer.restart();
		}
		if (mNotificationReceiver != null) {
			int resultCode = mNotificationReceiver.getResultCode();
			Bundle resultData = mNotificationReceiver.getResultData();
			NotificationReceiver.cancelNotification(this);
			// A result code of 0 is treated as nothing received; any other code that arrived while
			// paused is handled now, so a finish or an error is not lost.
			if (resultCode != 0) {
		        onReceiveResult(resultCode, resultData);
			}
		}
	}
	
	@Override
	public void finish() {
		// Set before super.finish() so an onPause that follows sees the activity as finished.
		mFinished = true;
		super.finish();	
	}
	
	@Override
	protected void onDestroy() {
		if (mBound) {
			mBound = false;
			// Unbinds only if onServiceConnected has not already done so.
			unbindService(mConnection);
		}
		super.onDestroy();
	}
	
	/**
	 * Each tick adds 1 to the bar; ProgressBar clamps progress to its max, so a long download
	 * leaves the bar full until STATUS_FINISHED sets it to max.
	 */
	protected Timer.Callback mProgressIncrementer = new Timer.Callback() {
        public void tick() {
        	ProgressBar bar = ((ProgressBar)findViewById(R.id.progressDownload));
        	bar.setProgress(bar.getProgress()+1);
        }    	
    };

	/**
	 * The ticker period is 100L; it is started on 2001 and again on resume while the download
	 * runs, and stopped on pause, finish or error.
	 */
	private Timer mSecondTimer = new Timer(mProgressIncrementer, 100L);
		
	
	/**
	 * Clears the flag as well as stopping the timer, so a later onResume does not restart the
	 * ticker after a finish or an error.
	 */
	protected void stopProgressBarIncrementer() {
		mTickerRunning = false;
		mSecondTimer.stop();
	}
	
	/**
	 * restart() is used, so repeated STATUS_RUNNING messages do not start a second ticker.
	 */
	protected void startProgressBarIncrementer() {
		mTickerRunning = true;
		mSecondTimer.restart();
	}
	
	protected DialogInterface.OnClickListener closeActivityClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			transitionToNextState(ACTION_CANCEL);
		}
	};
	
	protected DialogInterface.OnCancelListener closeActivityOnDismissListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			transitionToNextState(ACTION_CANCEL);
		}
	};
	
	/**
	 * The interview is stored before the transition because getNextState reads it back from the
	 * shared state to decide whether a document warning comes next.
	 */
	protected void finishWithInterview(Interview newInterview) {
		getState().setInterview(newInterview);		
		transitionToNextState(ACTION_CONTINUE);
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Unbinds as soon as the connection is made, so the binding lasts only long enough to
			// reach the service with the intent carrying mReceiver.
			if (mBound) {
				mBound = false;
				unbindService(this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) { }
	};
	
	protected void beginDownload() {
		Log.e(TAG, "Requesting download");
		// Started rather than bound, so the request lives on if this activity is paused or
		// destroyed; results return through the receiver passed in the extras.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, DownloadService.class);	
		intent.putExtra("code", getState().getCode());
		intent.putExtra("host", getState().getHost());
		intent.putExtra("receiver", mReceiver);
		startService(intent);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressDownload);
		TextView messageLabel = (TextView) findViewById(R.id.lblDownloading);
		
		switch (resultCode) {
		case DownloadService.STATUS_WAITING_FOR_NETWORK:
			Log.d(TAG,"Received message: waiting for network");
			// While waiting for network the bar resets to 0, and the ticker, if running, keeps
			// counting up from there.
			progressBar.setProgress(0);
			messageLabel.setText(getString(com.telvorio.api.R.string.waitingForNetwork));
			break;
		case DownloadService.STATUS_RUNNING:
			Log.d(TAG,"Received message: running");
			startProgressBarIncrementer();
			messageLabel.setText(getString(com.telvorio.api.R.string.lblDownloading));
			break;
		case DownloadService.STATUS_FINISHED:
			Log.d(TAG,"Received message: finished");
			stopProgressBarIncrementer();
			progressBar.setProgress(progressBar.getMax());
			// The payload is the interview JSON; host from the bundle is only logged, while code
			// and host below come from the app state.
			String interviewData = resultData.getString("interview");
			String host = resultData.getString("host");
			Log.d(TAG, "Host: " + host);
			try {
				Interview interview = new Interview(this, interviewData);
				interview.code = getState().getCode();
				interview.host = getState().getHost();				
				// Marks existing answers as uploaded before any check, so a passing interview
				// reaches the next state with them already marked.
				interview.markAnswersAsUploaded();
				
				// Initialize the Analytics object
				Analytics.with(SegmentIOFramework.getInstance(this, interview.host.contains("telvorio.com")));
				Analytics.getInstance().logEvent(
						new AnalyticsEvent("Interview Downloaded")
								.addProperty("success", true)
								.addProperty("uuid", interview.code)
								.addProperty("method", getState().getLoginMethod()));
				// Checks run in order and the first match wins; for example an interview that is
				// both taken and expired shows only the taken dialog. Server-side state comes
				// first, then question types, device hardware, support and the live cases.
				if (interview.isTaken) {
					showErrorDialog(DIALOG_INTERVIEW_TAKEN);
				} else if (interview.isCanceled) {
					showErrorDialog(DIALOG_INTERVIEW_CANCELED_ERROR);
				} else if (!interview.isAvailable) {
					showErrorDialog(DIALOG_INTERVIEW_NO_LONGER_VALID);
				} else if (interview.isExpired()) {
					showErrorDialog(DIALOG_PAST_DUE_ERROR);
				} else if (!interview.isReady) {
					showErrorDialog(DIALOG_INTERVIEW_NOT_READY);
				} else if (interview.containsQuestionType(Question.Type.CODEVUE)) {
					showErrorDialog(DIALOG_CODEVUE_ERROR);
				} else if (interview.isPhoneBridgeInterview()) {
					showErrorDialog(DIALOG_PHONE_BRIDGE_ERROR);
				} else if (interview.containsQuestionType(Question.Type.VIDEO) && (!hasCamera() || !hasMicrophone())) {
					showErrorDialog(DIALOG_INTERVIEW_REQUIRES_CAMERA);
				} else if (interview.containsQuestionType(Question.Type.AUDIO) && !hasMicrophone()) {
					showErrorDialog(DIALOG_INTERVIEW_REQUIRES_MIC);
				} else if (!interview.isSupported()) {
					showErrorDialog(DIALOG_UNSUPPORTED_QUESTION);
				} else if (interview.isLiveInterview() && !interview.isWebRTC()) { 
					if (Utils.isPackageInstalled(this, "air.com.telvorio.live.generic")) {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage("air.com.telvorio.live.generic");
						launchIntent.setData(Uri.parse(Endpoints.liveCandidateUrl("hvlive://www.telvorio.com", getState().getCode() )));
						startActivity(launchIntent);
						finish();
					} else {
						showErrorDialog(DIALOG_LIVE_INTERVIEW);
					}			
				} else if (interview.isLiveInterview() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {	
					showErrorDialog(DIALOG_ANDROID_TOO_OLD);
				} else {
					finishWithInterview(interview);
				}				
			} catch (JSONException e) {
				// JSON and parse failures both show the invalid-content dialog, which leads to the
				// cancel transition.
				Log.e(TAG, "Received JSON exception during parse: " + e.getMessage());
				showErrorDialog(DIALOG_INVALID_CONTENT);
			} catch (ParseException e) {
				Log.e(TAG, "Received Parse exception: " + e.getMessage());
				showErrorDialog(DIALOG_INVALID_CONTENT);
			}
			break;
		case DownloadService.STATUS_ERROR:
			stopProgressBarIncrementer();
			progressBar.setProgress(0);
			// The failure event carries no uuid, because no interview was parsed.
			Analytics.getInstance().logEvent(
					new AnalyticsEvent("Interview Downloaded")
							.addProperty("success", new Boolean(false))
							.addProperty("method", getState().getLoginMethod()));
			// Bundle.getInt returns 0 when error_code is absent, so any other or missing code
			// falls through to the server message string.
			if (resultData.getInt("error_code") == DownloadService.ERROR_OUT_OF_DATE) { // App too old
				showErrorDialog(DIALOG_OLD_VERSION);
			} else if (resultData.getInt("error_code") == DownloadService.ERROR_ACCOUNT_MAINTENANCE) { // Interview unavailable
				showErrorDialog(DIALOG_INTERVIEW_UNAVAILABLE);
			} else {
				showErrorDialog(resultData.getString("message"));
			}
			break;
		default:
			Log.e(TAG,"Received unexpected message: " + resultCode);
		}
	}
	
	@Override
	protected State getNextState(String action) {
		if(action.equals(ACTION_CONTINUE)) {
			// The document warning appears only when the interview contains a document and the
			// show_document_warning resource is true; otherwise the flow goes straight to WELCOME.
			if (getState().getInterview().containsDocument() && getResources().getBoolean(R.bool.show_document_warning)) {
				return State.DOCUMENT_WARNING;
			} else {
				return State.WELCOME;
			}
		} else {
			return State.GETTING_STARTED;	
		}
	}
	
	@Override
	protected State getStateId() {
		return State.DOWNLOAD;
	}

	protected NotificationReceiver getBackgroundReceiver() {
		// All three notification states reopen this activity, where onNewIntent or onResume
		// replays the stored status.
		Intent intent = new Intent(this, DownloadActivity.class);
		String titleMsg = getResources().getString(com.telvorio.api.R.string.downloadMsg);
		String titleSuccess = getResources().getString(com.telvorio.api.R.string.downloadSuccess);
		String titleInprogress = getResources().getString(com.telvorio.api.R.string.downloadingInterview);
		String titleFailure = getResources().getString(com.telvorio.api.R.string.errorDownloadTitle);
		// Replaces the previous receiver on every pause, so onResume always reads the result from
		// the most recent one.
		mNotificationReceiver = new NotificationReceiver(this)
				.setInProgressIntent(intent, titleInprogress, titleMsg)
				.setSuccessIntent(intent, titleSuccess, titleMsg)
				.setFailureIntent(intent, titleFailure, titleMsg)
				.showNow();
		return mNotificationReceiver;
	}	
}
