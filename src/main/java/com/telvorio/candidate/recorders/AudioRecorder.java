/*
 * Records microphone audio with MediaRecorder. It writes either into a given file descriptor or,
 * for listening, to /dev/null, so that only the input level is used. startRecording builds a
 * recorder only when none exists, configures it through setupRecorder, then prepares and starts
 * it; on failure, retryRecording releases it and tries again up to MAX_RETRIES times.
 * stopRecording stops a started recorder, releases any existing one and clears both flags, so the
 * next start creates a fresh recorder. getAmplitude averages the recorder's peak readings over a
 * three-slot ring buffer and scales the result to the range 0 to 1.
 */
package com.telvorio.candidate.recorders;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.persist.AppState;

import java.io.FileDescriptor;
import java.io.IOException;

public class AudioRecorder {

    /**
     * Snapshot of the audio values setupRecorder last applied. toString also sets each value as an
     * Analytics int, so logging it records them as a side effect.
     */
    public static class CameraProfileSettings {
        int fileFormat;
        int channels;
        int sampleRate;
        int bitrate;
        int encoder;

        @Override
        public String toString() {
            Analytics.getInstance().setInt("fileFormat", this.fileFormat);
            Analytics.getInstance().setInt("channels", this.channels);
            Analytics.getInstance().setInt("sampleRate", this.sampleRate);
            Analytics.getInstance().setInt("bitrate", this.bitrate);
            Analytics.getInstance().setInt("encoder", this.encoder);

            return "fileFormat: " + this.fileFormat + "\n" +
                    "channels: " + this.channels + "\n" +
                    "sampleRate: " + this.sampleRate + "\n" +
                    "bitrate: " + this.bitrate + "\n" +
                    "encoder: " + this.encoder;
        }
    }

    private static final String TAG = "AudioRecorder";

    private static final int SMOOTH_AMOUNT = 3;
    /**
     * Ring buffer of the last SMOOTH_AMOUNT amplitude readings; mSampleIndex is the slot the next
     * reading overwrites.
     */
    private float[] mSamples;
    private int mSampleIndex;
    private static final int MAX_RETRIES = 3;
    /**
     * Static, so the count is shared by all instances. A successful start and running out of
     * retries both reset it to 0.
     */
    private static int retryCount;

    /**
     * Null until setupRecorder first runs, then replaced on every setup.
     */
    CameraProfileSettings currentProfileSettings;

    protected boolean mIsRecording = false;
    protected boolean mIsListening = false;
    protected float lastAmplitude = 0f;

    protected MediaRecorder mMediaRecorder = null;

    public AudioRecorder() {
        mIsRecording = false;
        mIsListening = false;

        lastAmplitude = 0;
        mSampleIndex = 0;
        mSamples = new float[SMOOTH_AMOUNT];

        for (int i = 0; i < SMOOTH_AMOUNT; i++) {
            mSamples[i] = 0f;
        }
    }

    public CameraProfileSettings getCameraProfileSettings() {
        return currentProfileSettings;
    }

    /**
     * Uses the QUALITY_HIGH profile of the first camera id that has one. With no cameras or no
     * profile, it falls back to 1 channel, 8000 Hz and 12200 bps. Calls follow the order
     * MediaRecorder requires: audio source first, then output format, then output file and
     * encoding settings.
     */
    protected void setupRecorder(MediaRecorder recorder, FileDescriptor descriptor, int fileFormat) {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        int numberOfCameras = Camera.getNumberOfCameras();
        CamcorderProfile profile = null;
        for (int i = 0; i < numberOfCameras; i++) {
            profile = CamcorderProfile.get(i, CamcorderProfile.QUALITY_HIGH);
            if (profile != null) {
                break;
            }
        }
        if (profile == null) {
            Log.e(TAG, "Profile was null.  Falling back to defaults");
        }

        Log.d(TAG, "Setting file format: " + fileFormat);
        recorder.setOutputFormat(fileFormat);

        // A null descriptor sends output to /dev/null, which is how startListening samples the
        // microphone without keeping a file.
        if (descriptor == null)
            recorder.setOutputFile("/dev/null");
        else
            recorder.setOutputFile(descriptor);

        int channels = (AppState.isHackEnabled(AppState.Hack.SINGLE_CHANNEL_AUDIO) || profile == null) ? 1 : profile.audioChannels;
        Log.d(TAG, "Setting audio channels: " + channels);
        recorder.setAudioChannels(channels);

        // Note: XT910 is Motorola Droid RAZR
        int sampleRate = profile != null ? profile.audioSampleRate : 8000;
        // When Build.MODEL equals the string compared here, the rate is forced to 48000 whatever
        // the profile says.
        sampleRate = "XT910".equals(Build.MODEL) ? sampleRate = 48000 : sampleRate;
        Log.d(TAG, "Setting audio sample rate: " + sampleRate);
        recorder.setAudioSamplingRate(sampleRate);

        int audioBitrate = profile != null ? profile.audioBitRate : 12200;
        Log.d(TAG, "Setting audio bit rate: " + audioBitrate);
        recorder.setAudioEncodingBitRate(audioBitrate);

        Log.d(TAG, "Setting audio codec: " + MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        currentProfileSettings = new CameraProfileSettings();
        currentProfileSettings.fileFormat = fileFormat;
        currentProfileSettings.channels = channels;
        currentProfileSettings.sampleRate = sampleRate;
        currentProfileSettings.bitrate = audioBitrate;
        currentProfileSettings.encoder = MediaRecorder.AudioEncoder.AAC;
    }

    public boolean startListening(Context context, int fileFormat) {
        mIsListening = startRecording(null, fileFormat);
        return mIsListening;
    }

    public void stopListening() {
        stopRecording();
    }

    /**
     * Called from startRecording's catch blocks, so the two methods recurse. With MAX_RETRIES at
     * 3, a recorder that keeps failing is tried four times in total (the first attempt plus three
     * retries) before false is returned and the count resets.
     */
    public Boolean retryRecording(FileDescriptor fd, int fileFormat) {
        // The failed recorder is released, so startRecording builds a new one.
        mMediaRecorder.release();
        mMediaRecorder = null;
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            Log.d(TAG, "Attempting to startRecording again");
            return startRecording(fd, fileFormat);
        } else {
            Log.d(TAG, "Failed to restart recording");
            retryCount = 0;
        }
        return false;
    }

    /**
     * Does nothing and returns false if a recorder already exists, so stopRecording must come
     * first. On failure, the result is whatever the retry chain returns.
     */
    public boolean startRecording(FileDescriptor file, int fileFormat) {
        Boolean isRecording = false;

        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            setupRecorder(mMediaRecorder, file, fileFormat);

            try {
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                isRecording = true;
                mIsRecording = true;
            } catch (IOException ex) {
                Log.e(TAG, "Error recording: " + ex.getMessage());
                return retryRecording(file, fileFormat);
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Error recording: " + ex.getMessage());
                return retryRecording(file, fileFormat);
            } catch (RuntimeException ex) {
                Log.e(TAG, "Error recording: " + ex.getMessage());
                return retryRecording(file, fileFormat);
            }

            // Reached only after a successful start; a success inside a retry resets the count in
            // that nested call instead.
            retryCount = 0;

        } else {
            Log.e(TAG, "Cannot start recording since recorder is already set up");
        }

        return isRecording;
    }

    public void stopRecording() {
        if (mMediaRecorder != null) {
            // stop is only called on a started recorder. A RuntimeException from stop, such as
            // when no usable data was captured, is logged, and the recorder is still released.
            if (mIsRecording) {
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Invalid audio file: " + e.getMessage());
                }
            }

            mMediaRecorder.release();
            mMediaRecorder = null;
            mIsRecording = false;
            mIsListening = false;
        } else {
            Log.d(TAG, "No recording is currently happening");
        }
    }

    public MediaRecorder getRecorder() {
        return mMediaRecorder;
    }

    /**
     * Example: with an empty buffer, a first reading of 6000 gives 6000 / 3 / 10000 = 0.2;
     * readings of 12000, 15000 and 18000 give 1.5, which is capped to 1. Unfilled slots count as 0
     * until three readings have been taken. Returns 0 when no recorder exists.
     */
    public float getAmplitude() {

        if (mMediaRecorder != null) {
            float amplitude = (float) (mMediaRecorder.getMaxAmplitude());

            // A zero reading repeats the previous amplitude
            if (amplitude == 0)
                amplitude = lastAmplitude;

            mSamples[mSampleIndex] = amplitude;
            lastAmplitude = amplitude;
            mSampleIndex = ((mSampleIndex + 1) % SMOOTH_AMOUNT);

            float total = 0;

            for (int i = 0; i < SMOOTH_AMOUNT; i++) {
                total += mSamples[i];
            }

            float volume = 10000;

            // limit to 1;
            return Math.min(1f, total / (float) SMOOTH_AMOUNT / volume);

        } else {
            return 0;
        }

    }

    protected static int getMaxAmplitude() {
        return 50;
    }

    public boolean isListening() {
        return mIsListening;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

}
