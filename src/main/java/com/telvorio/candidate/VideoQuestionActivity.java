/*
 * Runs the video recording screen for an interview question by tying a camera setup helper, a
 * Recorder and two message handlers to the activity lifecycle. onResume builds a fresh Recorder
 * and starts camera setup, and onCameraSetup hands the ready camera to the Recorder and starts the
 * countdown. startRecording then tries each container format in turn until the Recorder accepts
 * one. Recorder error and info messages, failed starts, failed stops and camera errors all go
 * through onHandleError, which stops recording, resets the countdown and shows a dialog. onPause
 * releases the Recorder, so every resume needs the new one that onResume builds.
 */
package com.telvorio.candidate;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.RecorderException;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.candidate.baseactivities.QuestionActivity;
import com.telvorio.candidate.baseactivities.RecordedQuestionActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.recorders.Recorder;
import com.telvorio.candidate.recorders.VideoCamera;
import com.telvorio.candidate.recorders.VideoCameraSetup;
import com.telvorio.candidate.utils.SafeCameraSetup;
import com.telvorio.candidate.utils.SupportedDevices;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoQuestionActivity extends
		RecordedQuestionActivity implements SafeCameraSetup.OnCameraSetupListener {

	static final String TAG = VideoQuestionActivity.class.getSimpleName();
	/**
	 * Built in onResume and set to null in releaseHardware, so it is null while the activity is
	 * paused.
	 */
	private Recorder mRecorder = null;

	/** Maximum number of server logs sent for this activity */
	public static final int NUM_SERVER_LOGS_POSSIBLE = 25;
	/**
	 * Counts the messages logMessageToServer has sent; it is never reset while the activity lives.
	 */
	private int numServerLogsUsed = 0;
	
	SafeCameraSetup safeCameraSetup = new SafeCameraSetup(this);
	
    // file formats & codecs to try for recording, in order of preference
    private static final int FILE_FORMATS[] = {  
    	MediaRecorder.OutputFormat.MPEG_4,
    	MediaRecorder.OutputFormat.THREE_GPP
    	};
    	
	/**
	 * Sends at most NUM_SERVER_LOGS_POSSIBLE messages. On the 25th call the counter is 24, so a
	 * notice about ignoring later messages goes out with it; from the 26th call on nothing is
	 * sent.
	 */
	private void logMessageToServer(Message msg, String type) {
		if (numServerLogsUsed < NUM_SERVER_LOGS_POSSIBLE) {
			getState().serverLog("MediaRecorder " + type +": arg1=" + msg.arg1 + " arg2=" + msg.arg2);
			if (numServerLogsUsed == NUM_SERVER_LOGS_POSSIBLE-1)
			{
				getState().serverLog("Ignoring future camera errors/info");
			}
			++numServerLogsUsed;	
		}
	}
		
    /**
     * Receives Recorder error messages. The two size and duration codes only show a toast, and
     * every other code is passed to onCameraError as if it were a camera error number.
     */
    private final Handler mErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		
			logMessageToServer(msg, "Error");
			
			String reason = null;
	        switch (msg.arg1) {
	        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
	        	reason = getString(R.string.endingRecordingMaxDuration);
	        	break;
	        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
	        	reason = getString(R.string.endingRecordingMaxSize);
	        	break;
	        default:
	        	onCameraError(msg.arg1);
	        	break;
	        }
	        
			if (reason != null) {
		       	reason = getString(R.string.endingRecordingDue) + reason;
		    	Toast.makeText(VideoQuestionActivity.this, reason, Toast.LENGTH_LONG).show();
			}
		}
	};
	
    /**
     * Receives Recorder info messages. Only the two limit codes show a toast, and other codes are
     * logged and nothing more.
     */
    private final Handler mInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		
			logMessageToServer(msg, "Info");
			String reason = null;
	        switch (msg.arg1) {
	        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
	        	reason = getString(R.string.endingRecordingMaxDuration);
	        	break;
	        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
	        	reason = getString(R.string.endingRecordingMaxSize);
	        	break;
	        default:
	        	break;
	        }
	        if (reason != null) {
		       	reason = getString(R.string.endingRecordingDue) + reason;
		    	Toast.makeText(VideoQuestionActivity.this, reason, Toast.LENGTH_LONG).show();
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        Log.v(TAG, "onCreate");
        // If validation fails, only the plain base onCreate runs and no layout, preview or
        // listener is set up.
        if ( ! onValidateActivity() ) {
        	super.onCreate(savedInstanceState); 
        	return;
        }
        
        super.onCreate(savedInstanceState, com.telvorio.accelerate.R.layout.video_question);  
        
        safeCameraSetup.setOnCameraSetupListener(this);
        
        SurfaceView cameraPreview = (SurfaceView) findViewById(com.telvorio.accelerate.R.id.camera_preview);
        safeCameraSetup.setPreview(cameraPreview);
        
        // deprecated setting, kept for older Android versions
        cameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                
        // The setup helper receives the surface lifecycle callbacks, so camera opening follows the
        // creation and destruction of the preview surface.
        cameraPreview.getHolder().addCallback(safeCameraSetup);        

        AspectRatioLayout aspectRatioLayout = (AspectRatioLayout) findViewById(com.telvorio.accelerate.R.id.AspectRatioLayout);

        // The aspect ratio stays off until onCameraSetup knows the preview size.
        aspectRatioLayout.setEnableAspectRatio(false);
        aspectRatioLayout.setOverrideMeasure(false);  
        
        View btnHideVideo = findViewById(com.telvorio.accelerate.R.id.btnHideVideo);
        btnHideVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleHideVideo();
			}
		});
                
        // A practice question on a device without playback rotation gets a fixed landscape
        // orientation; startRecording turns off rotation under the same condition, so the
        // recording matches the locked screen.
        if (! SupportedDevices.thisDeviceSupportsVideoPlaybackRotation() && getState().getQuestion().isPractice) {
        	if(Build.MANUFACTURER.toLowerCase(Locale.US).equals("motorola")) {
	        	// Lock landscape for practice playback on devices without playback rotation support
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
        	else {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        	}        	
        }
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // The Recorder is released before the camera helper pauses, and the output stream is
        // closed as part of that release.
        releaseHardware();
        safeCameraSetup.onPause();
        
        // The rotation lock is kept while recording is still marked as running.
        if (!isRecording()) {
            Utils.unlockRotation(this);
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
        Log.d(TAG, "onResume");
        
        // A new Recorder is needed on every resume because onPause sets the previous one to null.
        mRecorder = new Recorder();
        mRecorder.setErrorHandler(mErrorHandler);
        mRecorder.setInfoHandler(mInfoHandler);
        
        // Permissions are checked before camera setup resumes; once granted, onPermissionsGranted
        // forwards the result to the camera helper.
        getState().checkAndroidPermissions(this, this);

        safeCameraSetup.onResume();        
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		 // The layout's aspect ratio is switched off here, and onCameraSetup is where it is turned
		 // back on with a measured ratio.
		 safeCameraSetup.onOrientationChanged();
		 ((AspectRatioLayout) findViewById(com.telvorio.accelerate.R.id.AspectRatioLayout)).setEnableAspectRatio(false);
		 super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void startRecording() {
				
		// Below 104857600 bytes (100 MiB) the user gets a toast; the start attempt below still
		// runs.
		long availableMemory = getState().getAvailableStorage();
		
		// 100 MB
		if (availableMemory < 104857600L) {
			Log.e(TAG, "Device doesn't have enough memory to record!");
			Toast.makeText(this, R.string.out_of_memory_toast, Toast.LENGTH_LONG).show();
		}
		
		super.startRecording();
		
		Log.d(TAG, "Start recording");
		
		try {		
			
			if (mRecorder == null) 
				throw new RecorderException("No valid recorder to start recording.");			

			Exception firstError = null;
			Exception lastError = null;
			
			// False only for a practice question on a device that cannot rotate playback, the same
			// case in which onCreate locks landscape.
			boolean allowRotation = 
					(getState().getQuestion().isPractice && !SupportedDevices.thisDeviceSupportsVideoPlaybackRotation()) ? false : true;
			
			safeCameraSetup.onStartRecording();
			
			// The formats are tried in FILE_FORMATS order, and the loop stops at the first one
			// that starts. For example, if MPEG_4 throws and THREE_GPP starts, lastError ends as
			// null and no error is reported.
			for (int i = 0; i < FILE_FORMATS.length; ++i) {
				
				Log.v(TAG, "Setting up recording, trying file format: " + FILE_FORMATS[i]);				
				
				lastError = startRecording(FILE_FORMATS[i], allowRotation);
				
				if (lastError == null) {
					break;
				}
				else {				
					// keep the first error, it is the most likely/useful one to report
					if (firstError == null) {
						firstError = lastError;
					}	
				}
			}
			
			// lastError is non-null only when every format failed, and the report then carries the
			// error from the first format.
			if (lastError != null) {
				onHandleError(new RecordingError(RecordingErrorType.START_RECORDING_FAILED,firstError));
			} 
		}
		catch(RecorderException ex) {
			onHandleError(new RecordingError(RecordingErrorType.NO_VALID_RECORDER, ex));
		}
	}
	
	/**
	 * Tries one format and returns the caught exception, or null on success. mOutputStream is set
	 * only after the Recorder has started, so a failed attempt leaves no stream behind.
	 */
	protected Exception startRecording(int format, boolean allowRotation) throws RecorderException {
		
		mCurrentFormat = format;
		
		Exception error = null;
		
		FileOutputStream fos = null;		
		
		try {
												
			if (mRecorder == null) {
				throw new RuntimeException("Recorder is null, can not start recording.");				
			}
			
			FileDescriptor fd = null;						
			// The output goes to an internal stream or to the question's media file; the second
			// case is why getRequiredPermissions also asks for external storage.
			if(getState().useInternalStorage()) {
				fos = getFileOutputStream();
			} else {
				fos = new FileOutputStream(getState().getQuestion().getOutputMediaFile(getRecordedFileName()));
			}
			fd = getFileDescriptor(fos);
			mRecorder.startRecording(getState(), fd, mCurrentFormat, getWindowManager(), allowRotation);
			mOutputStream = fos;
			
		}
		catch (IOException e) {error = e;} 
		catch(IllegalStateException e) {error = e;}
		catch(RuntimeException e) {error = e;}
		catch(RecorderException e) {error = e;}		
		finally {
			// After a failure the stream is closed, the Recorder is stopped without saving and
			// then released and reinitialised, so the next format starts from a clean Recorder.
			if (error != null) {
				Log.e(TAG, "startRecording error", error);
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {}
				}
				try {
					mRecorder.stopRecording(getState(),false);
				}
				catch(Exception e2) {/* ignore */}								
				mRecorder.release();
				mRecorder.reInit();
			}
		}		
		
		return error ;
	}
	
	@Override
	protected synchronized void stopRecording(QuestionActivity.StopResult result) {
		Exception logError  = null;
		Log.d(TAG, "Stopping recording");
		
		if (mRecorder != null) {
			try {
				mRecorder.stopRecording(getState(), true);
			} catch (Exception e) {
				logError = e;
				result = QuestionActivity.StopResult.IGNORE;
			}
        }

		// The stream is closed after the Recorder stops, so the Recorder stops writing before its
		// file descriptor goes away.
		closeOutputStream();

		safeCameraSetup.onStopRecording();		
		safeCameraSetup.stopCameraPreview();
		
		super.stopRecording(result);
		
		if (logError != null) {
			onHandleError(new RecordingError(RecordingErrorType.STOP_RECORDING_FAILED,logError));
		}
	}

	protected void releaseHardware() {
		Log.d(TAG, "Releasing hardware");
		
		if (mRecorder != null) {
            mRecorder.release();
            mRecorder=null;
        }
        closeOutputStream();
	}	

	/**
	 * Runs the same cleanup for every recording failure: the error is stored, the countdown is
	 * reset to the question's full maxDuration with zero seconds recorded, any recording is
	 * stopped with IGNORE, and the saved recordedSeconds preference is removed.
	 */
	void onHandleError(final RecordingError error) {
		
		stopCountdownTimer();
		
		// log error
		ErrorStore.getInstance(this).addError(error.toGenericError());
		
		if (getState().getQuestion() != null) {
			mSecondsToRecord = getState().getQuestion().maxDuration;
			mSecondsRecorded = 0;
		}
		
		if (isRecording() && mRecorder != null) {
			stopRecording(QuestionActivity.StopResult.IGNORE);
		}
		
		getState().getPrefs().edit().remove("recordedSeconds").commit();
		
		// log error
		error.logAsCrashlyticsError();

		// The dialog is built on the UI thread and only while the activity is running. It cannot
		// be cancelled, so it closes only through its OK button and ErrorReportListener.
		if ( isActivityRunning() ) {			
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					new AlertDialog.Builder(VideoQuestionActivity.this)
					.setTitle(error.getErrorTitle())
					.setMessage(error.getErrorMessage())
					.setPositiveButton(android.R.string.ok, new ErrorReportListener())
					.setCancelable(false)
					.show();	
				}
			});
			
		}
	}

	@Override
	protected StateMachineActivity.State getStateId() {return StateMachineActivity.State.VIDEO_QUESTION;}

	@Override
	public void onCameraError(int camErrNumber) {
		
		String msg;
		// The number is tried as a string resource id. If the lookup throws, the text falls back
		// to the raw number, e.g. "Error type: 100".
		try {
			msg = getString(camErrNumber);
		} catch (Exception e) {
			msg = "Error type: " + camErrNumber;
		}
		onHandleError(new RecordingError(RecordingErrorType.CAMERA_ERROR,msg));
		
	}

	@Override
	public void onCameraInitializing() {
		showSetupDialog(R.string.videoQuestionSettingUpCamera);
	}

	/**
	 * Takes the camera away from the Recorder once the helper has stopped it; the null check
	 * covers a paused activity.
	 */
	@Override
	public void onCameraStopped() {
		if (mRecorder != null) {
			mRecorder.setCamera(null);
		}		
	}
	
	@Override
	public void onCameraSetup(VideoCameraSetup vcs, VideoCamera vc, boolean isPortraitOrientation) {

        // The ratio is width over height of the preview, inverted in portrait: 640x480 gives 1.333
        // in landscape and 0.75 in portrait. A 0x0 size gives NaN, and the layout then stays as it
        // is.
        Camera.Parameters params = vc.getParameters();
                
        if (params != null) {
        	
            final Camera.Size previewSize = params.getPreviewSize();
            double ratio = ((double) previewSize.width / previewSize.height);
            
            if (isPortraitOrientation)
            	ratio = 1.0/ratio;
            
            if ( !Double.isNaN(ratio) ) {
                AspectRatioLayout aspectRatioLayout = (AspectRatioLayout) findViewById(com.telvorio.accelerate.R.id.AspectRatioLayout);
                aspectRatioLayout.setEnableAspectRatio(true);
                aspectRatioLayout.setAspectRatio(ratio);
                aspectRatioLayout.requestLayout();
            }
        }
    
        // The countdown starts only after the camera has been handed to the Recorder and the setup
        // dialog is gone.
        mRecorder.setCamera(vc);        

        hideSetupDialog();                
        startCountdownTimer();
	}

	@Override
	public String[] getRequiredPermissions() {
		// External storage write permission is asked for only when recording does not use internal
		// storage, matching the file choice in startRecording.
		return
			(getState().useInternalStorage()) ? 
					new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO} :
					new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}
	
	@Override
	public void onPermissionsGranted() {
		// let the parent react to the granted permissions first
		super.onPermissionsGranted();
		safeCameraSetup.onPermissionsGranted();
	}

	@Override
	public int getReasonStringId() {
		return com.telvorio.accelerate.R.string.permissions_reason_msg_video;
	}	
}
