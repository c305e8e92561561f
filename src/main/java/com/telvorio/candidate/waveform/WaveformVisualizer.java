/*
 * A GL surface that animates an amplitude picked by the device's OpenGL ES version: the ES2
 * renderer draws rings, and the ES1 one only clears. One Handler drives two self-reposting loops
 * every mDelay ms. The recorder loop reads live amplitude and, between startRecordingSamples and
 * stopRecordingSamples, buffers time-stamped samples that are then written to capture.log. The
 * playback loop reads that log in setMediaPlayer and, while the MediaPlayer plays, sends the
 * sample nearest its position. stop removes both loops and flushes any recording in progress.
 */
package com.telvorio.candidate.waveform;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;

import com.telvorio.api.logging.Log;
import com.telvorio.candidate.recorders.AudioRecorder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WaveformVisualizer extends GLSurfaceView {

	private static final String TAG = WaveformVisualizer.class.getSimpleName();
	private static final String LOG_FILE = "capture.log";
	
	// Hand correction (in ms) added to the timestamp of every recorded sample
	private static final int SAMPLE_OFFSET = 153;

	/**
	 * Milliseconds between samples; it serves as both the repost delay and the step used to guess
	 * a sample index during playback.
	 */
	int mDelay = 35;
	WaveformVisualizerRenderer renderer = null;
	long recordStartTimestamp = 0;
	boolean recordSamples = false;

	AudioRecorder mAudioRecorder = null;
	MediaPlayer mMediaPlayer = null;
	Visualizer mVisualizer = null;
	int sampleCounter = 0;
	/**
	 * Each pair is milliseconds since startRecordingSamples plus SAMPLE_OFFSET, with the amplitude
	 * read at that moment.
	 */
	List<Pair<Long, Float>> datapoints = new ArrayList<Pair<Long,Float>>();
	/**
	 * Parallel arrays filled from capture.log; entry i of each comes from the same record.
	 */
	long[] timestamps = null;
	float[] amplitudes = null;

	Handler audioRecorderHandler = new Handler();
	protected Runnable mRecorderSampleRunnable = new Runnable() {
		public void run() {
			float amplitude = mAudioRecorder.getAmplitude();
			renderer.setAmplitude(amplitude);
			if (recordSamples) {
				// A sample read 500 ms after recording started is stored with timestamp 653.
				datapoints.add(new Pair<Long, Float>(SystemClock.uptimeMillis() - recordStartTimestamp + SAMPLE_OFFSET,amplitude));
			}
			audioRecorderHandler.postDelayed(this, mDelay);
		}
	};
	
	protected Runnable mMediaPlayerSampleRunnable = new Runnable() {
		
		public void run() {
			boolean isPlaying = false;
			try {
				isPlaying = mMediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
				// ignore
			}

			if (isPlaying && amplitudes.length > 0) {
				int offset = mMediaPlayer.getCurrentPosition();
				// use offset to calculate the index (in samples)
				int index = offset / mDelay;
				// The first guess assumes one sample per mDelay: at position 1000 ms with mDelay
				// 35 it gives index 28, clamped to the array bounds.
				index = Math.min(amplitudes.length-1, index);
				index = Math.max(0, index);
				// check our initial guess, then step through the samples to get the
				// closest sample to the current time we can find
				while (timestamps[index] > offset && index > 0) {
					index -= 1;
				}
				
				// Samples are written in capture order, so timestamps ascend. The backward walk
				// and then this forward walk end on the first sample at or after the playback
				// position, or on the last sample.
				while (timestamps[index] < offset && index < amplitudes.length-1) {
					index += 1;
				}
				
				float amplitude = amplitudes[index];
				renderer.setAmplitude(amplitude);
            } else {
            	// we don't have a sample, so just assume 0 amplitude
            	renderer.setAmplitude(0f);
            }
            // The loop keeps running while playback is paused or stopped, sending 0 each time.
            audioRecorderHandler.postDelayed(this, mDelay);
			
		}
	};
	

	public WaveformVisualizer(Context context, AttributeSet attrs) {
		super(context, attrs);

		// setEGLContextClientVersion must be called before setRenderer, which GLSurfaceView
		// requires, so the version check comes first.
		if (supportsEs2()) {
			Log.d(TAG, "Device supports ES2");
			// Request an OpenGL ES 2.0 compatible context.
			setEGLContextClientVersion(2);
			renderer = new WaveformVisualizerRendererES2(context);
		} else {
			Log.e(TAG, "Device supports ES1");
			// Request an OpenGL ES 1.0 compatible context.
			setEGLContextClientVersion(1);
			renderer = new WaveformVisualizerRendererES1();
		}
		setRenderer(renderer);
	}

	/** Sample rate in fps */
	public void setSampleRate(int sampleRate){
		// Calculate sleep between samples
		mDelay = (int)((1f / (float) sampleRate) * 1000f);		
	}

	/** Attaches visualizer to {@link AudioRecorder} which will be sampled continuously */
	public void setAudioRecorder(AudioRecorder audioRecorder, int sampleRate) {
		// Posting starts the live loop at once; it keeps running until stop removes it.
		mAudioRecorder = audioRecorder;
		audioRecorderHandler.post(mRecorderSampleRunnable);
	}

	/** Can be called when closing activity or playback has been halted */
	public void stop(){
		// Both loops share one Handler, so stop removes each of them by its own Runnable.
		audioRecorderHandler.removeCallbacks(mRecorderSampleRunnable);
		audioRecorderHandler.removeCallbacks(mMediaPlayerSampleRunnable);
		stopRecordingSamples();
	}
	
	private boolean supportsEs2() {
	    ActivityManager activityManager =
	            (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
	    ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	    // reqGlEsVersion holds the major version in the high 16 bits, so 0x20000 means ES 2.0.
	    return configurationInfo.reqGlEsVersion >= 0x20000;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mMediaPlayer = mediaPlayer;
		DataInputStream data = null;
		try {
			File file = new File(getContext().getFilesDir(), LOG_FILE);
			Log.d(TAG, "Reading log file: " + LOG_FILE + " " + file.length());
			// Each record in the file is an int count, then per sample a long timestamp and a
			// float amplitude, matching what stopRecordingSamples writes.
			data = new DataInputStream(getContext().openFileInput(LOG_FILE));
			Log.d(TAG, data.available() + " bytes available");
			int numSamples = data.readInt();
			timestamps = new long[numSamples];
			amplitudes = new float[numSamples];
			for (int i = 0; i < numSamples; i++) {
				long timestamp = data.readLong();
				float amplitude = data.readFloat();
				timestamps[i] = timestamp;
				amplitudes[i] = amplitude;
			}
			// The playback loop starts only after the whole file has been read; any read error
			// skips it.
			audioRecorderHandler.post(mMediaPlayerSampleRunnable);			
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not open data stream: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Erorr reading data stream: " + e.getMessage());
		} finally {
			if (data != null) {
				try {
					data.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	public void startRecordingSamples() {
		datapoints.clear();
		// Timestamps are stored relative to this moment, so playback positions and sample times
		// share the same zero.
		recordStartTimestamp = SystemClock.uptimeMillis();
		recordSamples = true;
	}
	
	public void stopRecordingSamples() {
		// Runs only while recording, so stop and a second call after the first write nothing. Mode
		// 0 is MODE_PRIVATE, which replaces the previous file.
		if (recordSamples) {
			recordSamples = false;
			Log.d(TAG, "Writing samples to " + LOG_FILE);
			DataOutputStream data;
			try {
				data = new DataOutputStream(getContext().openFileOutput(LOG_FILE, 0));
				data.writeInt(datapoints.size());
				for (Pair<Long, Float> p : datapoints) {
					data.writeLong(p.first);
					data.writeFloat(p.second);
				}
				data.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Could not open file: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Error writing to file: " + e.getMessage());
			}
		}
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		// Forwarded to the renderer rather than the view, because the GL clear colour paints the
		// background.
		renderer.setBackgroundColor(backgroundColor);
	}
	
	public void setLineColor(int lineColor) {
		renderer.setLineColor(lineColor);
	}

	public boolean isGLES20() {
		return renderer instanceof WaveformVisualizerRendererES2;
	}

	public void setOnShaderFailedCallback(WaveformVisualizerRendererES2.OnShaderFailed onShaderFailedCallback) {
		// Only the ES2 renderer compiles shaders, so on ES1 the callback is never stored.
		if (renderer instanceof WaveformVisualizerRendererES2) {
			((WaveformVisualizerRendererES2) renderer).setOnShaderFailedCallback(onShaderFailedCallback);
		}
	}
}
