/*
 * Plays back a recorded practice answer through a MediaPlayer, with a MediaController driving it
 * via an adapter and a WaveformVisualizer drawn from the same player. The base class calls
 * resumePlayback with a file path and pausePlayback to stop. Resuming builds a fresh player and
 * controller, prepares the file synchronously, attaches the visualizer and starts. Pausing stops
 * and releases the player. The player and controller fields are shared and are only created or
 * released under mMediaPlayerLock.
 */
package com.telvorio.candidate;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.PracticePlaybackActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.waveform.WaveformVisualizer;

import java.io.IOException;

public class PracticeAudioPlaybackActivity extends PracticePlaybackActivity {
	private final static String TAG = PracticeAudioPlaybackActivity.class.getSimpleName();

	MediaPlayer mMediaPlayer;
	/**
	 * Guards creation and release of mMediaPlayer and mMediaController in initMediaPlayer and
	 * destroyMediaPlayer.
	 */
	Object mMediaPlayerLock = new Object();

	/**
	 * Replaced with a new instance each time initMediaPlayer builds a new player.
	 */
	MediaController mMediaController;
	@Nullable
	@Bind(R.id.numResponsesRemaining) TextView numRetries;

	/**
	 * Lets the controller drive whichever player is current. After release the field is null, so
	 * the getters report false or 0 instead of touching a dead player.
	 */
	private MediaController.MediaPlayerControl mediaPlayerControl = new MediaController.MediaPlayerControl() {

		@Override
		public boolean isPlaying() {
			try {
				// A player in the wrong state throws IllegalStateException here, which is reported
				// as not playing.
				return null != mMediaPlayer && mMediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
				return false;
			}
		}

		@Override
		public int getDuration() {
			int duration = 0;
			if (null != mMediaPlayer) {
				duration = mMediaPlayer.getDuration();
			}

			return duration;
		}

		@Override
		public int getCurrentPosition() {
			int currentPosition = 0;
			if (null != mMediaPlayer) {
				currentPosition = mMediaPlayer.getCurrentPosition();
			}

			return currentPosition;
		}
		
		// These four call the player with no null check, so they rely on a player existing between
		// resumePlayback and pausePlayback.
		@Override
		public int getAudioSessionId() {
			return mMediaPlayer.getAudioSessionId();
		}

		@Override
		public int getBufferPercentage() {
			// The player is fully prepared before start, so buffering is always reported as
			// complete.
			return 100;
		}

		@Override
		public void seekTo(int pos) {
			mMediaPlayer.seekTo(pos);
		}

		@Override
		public void start() {
			mMediaPlayer.start();
		}

		@Override
		public void pause() {
			mMediaPlayer.pause();
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public boolean canPause() {
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// When validation fails, the base onCreate still runs, but no layout, bindings or
		// visualizer are set up.
		if (!onValidateActivity()){
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		ButterKnife.bind(this);

		Utils.lockRotation(this);

		((TextView) findViewById(R.id.banner_name)).setText(com.telvorio.api.R.string.lblPracticeReview);

		if(numRetries != null)
		{
			// A value of 1 uses the singular string. A value of -1 puts the infinity_icon text
			// into numResponsesRemaining. Any other value, for example 3, is inserted as "3".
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

		WaveformVisualizer visualizer = (WaveformVisualizer) findViewById(R.id.Visualization);
		visualizer.setBackgroundColor(Color.BLACK);
		visualizer.setLineColor(Color.WHITE);
		// Tapping the waveform brings up the playback controls.
		visualizer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMediaController.show();
			}
		});
	}

	@Override
	protected void resumePlayback(String path) {

		Log.d(TAG, "Playing " + path);
		// Any earlier player is released first, so each call plays the path from the beginning on
		// a new player and controller.
		initMediaPlayer();

		mMediaController.setMediaPlayer(mediaPlayerControl);

		// prepare is synchronous. On any of these failures the trace is printed and the method
		// returns before the visualizer is attached or playback starts.
		try {
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		WaveformVisualizer visualizer = (WaveformVisualizer) findViewById(R.id.Visualization);
		// Attached only after prepare succeeds, so the visualizer reads from a ready player.
		visualizer.setMediaPlayer(mMediaPlayer);

		mMediaPlayer.start();
	}

	@Override
	protected void pausePlayback() {
		Log.e(TAG, "Pausing Playback");

		// The player is released rather than paused, so the next resumePlayback starts over from
		// the beginning.
		destroyMediaPlayer();
	}

	private void initMediaPlayer() {
		// Releases any earlier player, even one whose stop failed, so a new one is made below.
		destroyMediaPlayer();

		synchronized (mMediaPlayerLock) {
			// After destroyMediaPlayer this is null, so both objects are always created here.
			if (null == mMediaPlayer) {
				mMediaPlayer = new MediaPlayer();
				mMediaController = new MediaController(this);
				mMediaController.setAnchorView(findViewById(R.id.RelativeLayout));
			}
		}
	}

	/**
	 * Stops and then releases the player. Nulling it makes the control getters return 0. If stop
	 * throws IllegalStateException, a log entry is written and the player is still released and
	 * nulled.
	 */
	private synchronized void destroyMediaPlayer() {
		synchronized (mMediaPlayerLock) {
			try {
				if (null != mMediaController) {
					// Disables the controller's buttons before the player it drives is released.
					mMediaController.setEnabled(false);
				}
				if (null != mMediaPlayer) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "Couldn't release media player, wrong state.");
				if (null != mMediaPlayer) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}
	}

	@Override
	protected StateMachineActivity.State getStateId() {
		// Tells the state machine which state this screen represents.
		return StateMachineActivity.State.PRACTICE_AUDIO_PLAYBACK;
	}

	protected int getLayoutId(){
		// Layout for the audio review screen, which must contain the views looked up by id here.
		return R.layout.practice_audio_playback;
	}
}
