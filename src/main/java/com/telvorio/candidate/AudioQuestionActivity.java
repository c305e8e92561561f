/*
 * Records an audio answer to the current question. onCreate creates the AudioRecorder, a
 * one-stream SoundPool holding the record beep, and the waveform view. onResume hands the recorder
 * to that view, starts the countdown and checks permissions. startRecording stops listening, plays
 * the beep, locks rotation and opens either an internal stream or a media file as output;
 * stopRecording undoes those steps before delegating to the base class. Start failures go through
 * onHandleRecordingError, and a failed or missing GLES 2.0 shader switches the screen to the
 * fallback icon.
 */
package com.telvorio.candidate;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.QuestionActivity;
import com.telvorio.candidate.baseactivities.RecordedQuestionActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.recorders.AudioRecorder;
import com.telvorio.candidate.waveform.WaveformVisualizer;
import com.telvorio.candidate.waveform.WaveformVisualizerRendererES2;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AudioQuestionActivity extends RecordedQuestionActivity implements WaveformVisualizerRendererES2.OnShaderFailed {
	public static String TAG = AudioQuestionActivity.class.getSimpleName();
	AudioRecorder mRecorder;
	SoundPool soundPool;
	/**
	 * Reapplied in every onResume, so a rotation locked when recording starts survives a pause and
	 * resume until stopRecording sets it back to full sensor.
	 */
	private int lockedRotation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
	/**
	 * Stays -1 until the SoundPool load callback supplies the sample id; playBeep passes whatever
	 * value is held at that moment.
	 */
	int beepHandle = -1;
	/**
	 * Set only by onShaderFailed; onRecordingStart reads it to decide whether the extra audio icon
	 * is shown.
	 */
	boolean isFallbackMethod = false;
	private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// When validation fails, the plain super.onCreate still runs and no layout, recorder or
    	// beep is set up.
    	if(!onValidateActivity()) {
    		super.onCreate(savedInstanceState);
    		return;
    	}
    	
    	super.onCreate(savedInstanceState, R.layout.audio_question);
        if(mRecorder == null)
        	mRecorder = new AudioRecorder();
        
        // Together with mIsAudioFormat this marks the output as audio only; mCurrentFormat is the
        // format later passed to mRecorder.startRecording.
        mCurrentFormat = MediaRecorder.OutputFormat.MPEG_4;
        mIsAudioFormat = true;
        
        //initialize the beep
        soundPool = new SoundPool(1,1,0);
        // The listener is registered before load because loading is asynchronous and the sample id
        // only arrives through this callback.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				beepHandle = sampleId;
			}
		});
        soundPool.load(this, R.raw.record_beep,1);
        
        findViewById(R.id.btnHideVideo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleHideVideo();
			}
		});
        
		WaveformVisualizer rv = (WaveformVisualizer) findViewById(R.id.Visualization);
		rv.setOnShaderFailedCallback(this);
		rv.setBackgroundColor(Color.BLACK);
		rv.setLineColor(Color.WHITE);
		// With no GLES 2.0 the fallback path is taken directly, exactly as if the shader had
		// failed.
		if (!rv.isGLES20()) {
			onShaderFailed();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		WaveformVisualizer rv = (WaveformVisualizer) findViewById(R.id.Visualization);
		// The recorder is stopped directly here, without the rotation and waveform-sample handling
		// that stopRecording does.
		rv.stop();
        if(mRecorder != null)
            mRecorder.stopRecording();
	}

	@Override
    public void onResume() {
        super.onResume();
        
        this.setRequestedOrientation(lockedRotation);

        WaveformVisualizer v = (WaveformVisualizer) findViewById(R.id.Visualization);
        // display the preparation and recording time together
        v.setAudioRecorder(mRecorder, this.getSecondsToPrepare() + this.getSecondsToRecord());
        startCountdownTimer();
        
        // The permissions checked are the ones returned by getRequiredPermissions below, so they
        // follow the storage choice.
        getState().checkAndroidPermissions(AudioQuestionActivity.this,
				AudioQuestionActivity.this);

		//set the audio icon as visible
        findViewById(R.id.audio_icon).setVisibility(View.VISIBLE);
    }

	@Override
	public void onDestroy() {
		if (soundPool != null)
			soundPool.release();
		super.onDestroy();
	}
	
	protected void playBeep(){
		soundPool.play(beepHandle, 1.0f, 1.0f, 0, 0, 1.0f);
	}
	
	/**
	 * Resets the counters to the question's full length (a maxDuration of 60 gives 60 to record, 0
	 * recorded), stops a running recording with IGNORE, drops the saved recordedSeconds, and shows
	 * the dialog only while the activity is running.
	 */
	void onHandleRecordingError(RecordingError e) {
		stopCountdownTimer();
		
		//update the error store
		ErrorStore.getInstance(this).addError(e.toGenericError());
		
		if( getState().getQuestion() !=null){
			this.mSecondsToRecord = getState().getQuestion().maxDuration;
			this.mSecondsRecorded = 0;
		}

		if( this.isRecording() && mRecorder != null )
			this.stopRecording(QuestionActivity.StopResult.IGNORE);
		
		getState().getPrefs().edit().remove("recordedSeconds").commit();
		
		e.logAsCrashlyticsError();
		
		if ( this.isActivityRunning() ) {
			new AlertDialog.Builder(this)
		    	.setTitle(e.getErrorTitle())
		    	.setMessage(e.getErrorMessage())
		    	.setPositiveButton(android.R.string.ok, new ErrorReportListener())
		    	.show();
		}
	}

	@Override
	protected void startRecording() {
		super.startRecording();
		
		mRecorder.stopListening();
		this.playBeep();

        Log.d(TAG, "Start Recording");
        //start recording at this point
        lockedRotation = Utils.lockRotation(this);
        
        // The storage choice here must match getRequiredPermissions, which asks for external
        // storage only when internal storage is not used.
        FileOutputStream output = null;
        FileNotFoundException ex = null;
        try {
        	if( getState().useInternalStorage() )
        		output = this.getFileOutputStream();
        	else
		        output = new FileOutputStream(getState().getQuestion().getOutputMediaFile(getRecordedFileName()));
		}
		catch (FileNotFoundException e){
			if ( e != null )
				Log.e(TAG, "startRecording error", e);
			ex = e;
		}
		
		// On an open failure the recorder is never started.
		if (ex != null){
			this.onHandleRecordingError(
        			new RecordingError(RecordingErrorType.AUDIO_START_RECORDING_FAILED, "Recording failed.  Could not open file for saving."));
			return;
		}
		
        FileDescriptor fd = getFileDescriptor(output);
    	if ( !mRecorder.startRecording(fd, mCurrentFormat) ) {
    		Log.e(TAG, "Could not start recording");
    		this.onHandleRecordingError(
			new RecordingError(RecordingErrorType.AUDIO_START_RECORDING_FAILED, "Recording failed.  Please contact Quillbright support"));
    		return;
    	}
    	// Stored only after the recorder has accepted the descriptor.
    	mOutputStream = output;
    	
    	// record waveform samples for practice questions and questions with retries left
    	if (getState().getQuestion().isPractice
        		|| getState().getQuestion().getNumberOfRetriesRemaining() != 0){
			WaveformVisualizer rv = (WaveformVisualizer) findViewById(R.id.Visualization);
            rv.startRecordingSamples();
        }
    }

	@Override
	protected synchronized void stopRecording(QuestionActivity.StopResult result) {
		Log.d(TAG, "Stop Recording");
		// The recorder stops before the stream closes so the descriptor stays open while recording
		// ends.
		mRecorder.stopRecording();
		closeOutputStream();
		
		//reset the locked orientation to the default
		Utils.unlockRotation(this);
		lockedRotation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

		// Same condition as in startRecording, with a null check because the question may be
		// absent by the time recording stops.
		if (getState().getQuestion() != null && (getState().getQuestion().isPractice
				|| getState().getQuestion().getNumberOfRetriesRemaining() != 0)) {
			WaveformVisualizer rv = (WaveformVisualizer) findViewById(R.id.Visualization);
			rv.stopRecordingSamples();
		}

		super.stopRecording(result);
	}

	@Override
	protected void updateCountdownTime() {
		super.updateCountdownTime();
		
		//hide the audio icons while counting down
		if ( mSecondsToCountdown > 0) {
			findViewById(R.id.audio_icon).setVisibility(View.GONE);
			findViewById(R.id.audio_icon_extra).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRecordingStart() {
		super.onRecordingStart();
		findViewById(R.id.audio_icon).setVisibility(View.VISIBLE);

		//this will show up if using fallback audio method
		if( isFallbackMethod )
			findViewById(R.id.audio_icon_extra).setVisibility(View.VISIBLE);
	}

	@Override
	protected State getStateId() {
		return State.AUDIO_QUESTION;
	}

	@Override
	public void onShaderFailed() {
		// View changes are posted to the UI thread; onCreate also calls this method directly.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				isFallbackMethod = true;
				findViewById(R.id.audio_icon_extra).setVisibility(View.VISIBLE);
			}});
	}
	
	@Override
	public String[] getRequiredPermissions() {
		String[] permissions;
		
		// RECORD_AUDIO is always required; WRITE_EXTERNAL_STORAGE is added only when recordings go
		// to a media file.
		if( getState().useInternalStorage() ){
			permissions = new String[]{
					Manifest.permission.RECORD_AUDIO
			};
		}
		else {
			permissions = new String[]{
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
		}
		
		return permissions;
	}
	@Override
	public int getReasonStringId() {
		return com.telvorio.api.R.string.permissions_reason_msg_audio;
	}
}
