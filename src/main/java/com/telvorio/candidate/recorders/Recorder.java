/*
 * Records video and audio through one MediaRecorder tied to a VideoCamera. The expected sequence
 * is setCamera, optional error and info handlers, then startRecording. startRecording runs
 * setupRecorder (camera registration, sources, encoding via setupEncoding, orientation, output
 * file, preview surface, prepare) and then starts the recorder. stopRecording stops a started
 * recorder and releases it; reInit must create a new MediaRecorder before the object is used
 * again. setCamera, reInit, release and the setup methods are synchronized; startRecording and
 * stopRecording are not.
 */
package com.telvorio.candidate.recorders;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.telvorio.api.exceptions.RecorderException;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.persist.AppState;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

/**
 * Facilitates the recording of video.
 */
@SuppressWarnings("javadocs")
public class Recorder {
    
    /**
     * Snapshot of the values setupEncoding applied, sent to the server log. toString also sets
     * most of them as Analytics ints, so building the string records them.
     */
    public static class CameraProfileSettings {
        int outputFormat;
        int frameRate;
        int width;
        int height;
        int videoBitRate;
        int videoEncoder;
        int audioBitRate;
        int audioChannels;
        int audioSampleRate;
        int audioEncoder;

        @Override
        public String toString() {
            Analytics.getInstance().setInt("outputFormat", this.outputFormat);
            Analytics.getInstance().setInt("frameRate", this.frameRate);
            Analytics.getInstance().setInt("width", this.width);
            Analytics.getInstance().setInt("height", this.height);
            Analytics.getInstance().setInt("videoBitRate", this.videoBitRate);
            Analytics.getInstance().setInt("videoEncoder", this.videoEncoder);
            Analytics.getInstance().setInt("audioBitRate", this.audioBitRate);
            Analytics.getInstance().setInt("audioChannels", this.audioChannels);
            Analytics.getInstance().setInt("audioSampleRate", this.audioSampleRate);

            return "outputFormat: " + this.outputFormat + "\n" +
                    "frameRate: " + this.frameRate + "\n" +
                    "width: " + this.width + "\n" +
                    "height: " + this.height + "\n" +
                    "videoBitRate: " + this.videoBitRate + "\n" +
                    "videoEncoder: " + this.videoEncoder + "\n" +
                    "audioBitRate: " + this.audioBitRate + "\n" +
                    "audioChannels: " + this.audioChannels + "\n" +
                    "audioSampleRate: " + this.audioSampleRate;

        }
    }

    /**
     * Null until setupEncoding first runs, then replaced on every setup.
     */
    CameraProfileSettings currentProfileSettings;

    protected VideoCamera mCamera = null;
    protected MediaRecorder mediaRecorder = null;
    protected Handler errorHandler;
    protected Handler infoHandler;
    private static final String TAG = "Recorder";
    /** Whether the media recorder has been started. */
    private boolean isRecording = false;

    /** Maximum file size of recordings in bytes. */
    public static final long MAX_RECORD_SIZE = 100 * 1024 * 1024;

    public static final int ERROR_OPENING_CAMERA = -9457;
    public static final int ERROR_STARTING_RECORDING = -9568;

    boolean throwOne = true;

    /**
     * The recorder exists from construction, so the error and info listeners can be attached
     * before any recording starts.
     */
    public Recorder() {
        mediaRecorder = new MediaRecorder();
    }

    public CameraProfileSettings getCameraProfileSettings() {
        return currentProfileSettings;
    }
    //--------------------------------------------------------------------------------------------------

    /**
     * Set the camera.
     * 
     * @param camera The camera controller to use.
     */
    public synchronized void setCamera(VideoCamera camera) {
        mCamera = camera;
    }

    /** Prepare the recorder for reuse. */
    public synchronized void reInit() {
        // Replacing a live recorder here would drop it without releasing it, so this method
        // requires release to have run first.
        if (mediaRecorder != null) {
            throw new RuntimeException("Cannot reInit unless already released");
        }
        mediaRecorder = new MediaRecorder();
    }

    /** Release the recorder. Must call {@link #reInit} before it can be used again. */
    public synchronized void release() {
        Log.d(TAG, "Releasing media recorder: " + mCamera);
        if (mediaRecorder == null) {
            Log.d(TAG, "Media recorder is already null, doing nothing");
            return;
        }
        // The released instance is still passed to the camera for unregistering. Setting the field
        // to null afterwards makes a second release a no-op and allows reInit.
        mediaRecorder.release();
        if (mCamera != null) {
            mCamera.unregisterWithMediaRecorder(mediaRecorder);
        }
        mediaRecorder = null;
    }

    /**
     * Set the error handler
     * 
     * @param errorHandler
     */
    public void setErrorHandler(Handler errorHandler) {
        this.errorHandler = errorHandler;
        // Only the what code reaches the handler; extra is only logged. This dereferences
        // mediaRecorder, so it needs a live recorder, either after construction or after reInit.
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "What: " + what + "  Extra: " + extra);
                sendErrorToHandler(what);
            }
        });
    }

    /**
     * Set the info handler
     * 
     * @param infoHandler
     */
    public void setInfoHandler(Handler infoHandler) {
        this.infoHandler = infoHandler;
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.w(TAG, "What: " + what + "  Extra: " + extra);
                sendInfoToHandler(what);
            }
        });
    }

    public void startRecording(
            final AppState appState,
            final FileDescriptor file,
            final int fileFormat,
            WindowManager wm,
            boolean hasSurfaces
    )
    throws IllegalStateException, IOException, RecorderException {
        Log.d(TAG, "Starting recording");
        // setupRecorder leaves the recorder prepared, so start is the only step left.
        setupRecorder(appState, file, fileFormat, wm, hasSurfaces);

        try {
            mediaRecorder.start();
            isRecording = true;
        }
        catch (RuntimeException e) {
            Log.e(TAG, "Could not start recording: " + e.getMessage(), e);
            throw new RecorderException("Could not start recording: " + e.getMessage(), e);
        }
    }

    public void stopRecording(final AppState appState, boolean throwOnError) {
        Log.d(TAG, "Stop recording");

        RuntimeException stopException = null;
        // MediaRecorder throws if stop is called on a recorder that was never started, hence the
        // isRecording check.
        if (mediaRecorder != null && isRecording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                stopException = e;
                Log.e(TAG, "Video file was not finalized: " + e.getMessage());
                appState.serverLog("--- Error ---  " + "Video file was not finalized.  More details: " + e.getMessage());
            } finally {
                // The flag is cleared even when stop throws, so a repeated stopRecording will not
                // call stop again.
                isRecording = false;
            }
        }

        // Release happens whatever stop did, so the caller must call reInit before the next
        // startRecording.
        release();

        // The stop failure is rethrown only after release, so throwing never leaves the recorder
        // held. With throwOnError false, it is only logged locally and to the server.
        if (throwOnError && stopException != null) {
            throw stopException;
        }
    }

    /**
     * Hands off the details of angle to the camera controller and then returns the result.
     * 
     * @param windowManager The window manager
     * @return The rotation angle for the camera.
     */
    protected int getRecordingRotationAngle(WindowManager windowManager) {
        // Requires setCamera to have been called, because mCamera is dereferenced directly.
        return mCamera.getRecordRotationAngle(windowManager);
    }

    /**
     * Only arg1 carries the code, and the message's what stays 0. errorHandler must be set,
     * because it is dereferenced without a check.
     */
    protected void sendErrorToHandler(int what) {
        Message msg = new Message();
        msg.arg1 = what;
        errorHandler.sendMessage(msg);
    }

    protected void sendInfoToHandler(int what) {
        Message msg = new Message();
        msg.arg1 = what;
        infoHandler.sendMessage(msg);
    }

    protected void setupEncoding(
            AppState appState,
            Camera.Parameters parameters,
            final int fileFormat,
            Camera.Size defaultRecordingSize,
            CamcorderProfile camProfile
    ) {
        Log.d(TAG, "Setting up encoding parameters");
        // The video codec comes from the profile. Audio is AAC unless the FORCE_AMR_AUDIO hack
        // selects AMR_WB.
        int videoEncoder = camProfile.videoCodec;
        int audioEncoder = MediaRecorder.AudioEncoder.AAC;
        if (AppState.isHackEnabled(AppState.Hack.FORCE_AMR_AUDIO)) {
            audioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
        }

        Log.d(TAG, "Setting output format: " + fileFormat);
        // MediaRecorder also requires the output format before any encoder, size, rate or output
        // file setting.
        mediaRecorder.setOutputFormat(fileFormat); // After video/audio source.
        int frameRate = camProfile.videoFrameRate;
        // The supported preview fps ranges are only logged; the frame rate used is always the
        // profile's.
        List<int[]> fpsRanges = parameters == null ? null : parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null) {
            for (int[] range : fpsRanges) {
                Log.d(TAG, "Available FPS Ranges:");
                StringBuilder sb = new StringBuilder();
                sb.append("Range: ");
                for (int i =0; i < range.length; i++) {
                    sb.append(range[i]);
                    sb.append(", ");
                }

                Log.d(TAG, sb.toString());
            }
        }

        Log.d(TAG, "Setting frame rate: " + frameRate);
        mediaRecorder.setVideoFrameRate(frameRate); // After video/audio source
        
        // Falls back to 640 x 480 when the camera returns no optimal recording size.
        int frameWidth = defaultRecordingSize != null ? defaultRecordingSize.width : 640;
        int frameHeight = defaultRecordingSize != null ? defaultRecordingSize.height : 480;
        Log.d(TAG, String.format("Setting video size: %d x %d", frameWidth, frameHeight));
        mediaRecorder.setVideoSize(frameWidth, frameHeight); // After video/audio source

        // The video bitrate is fixed rather than taken from the profile, as is the 96000 audio
        // bitrate below.
        int videoBitrate = 768000; // 768kbps
        Log.d(TAG, "Setting video bitrate: " + videoBitrate);
        mediaRecorder.setVideoEncodingBitRate(videoBitrate); // After video/audio source

        Log.d(TAG, "Setting video encoder: " + videoEncoder);
        mediaRecorder.setVideoEncoder(videoEncoder); // After video/audio source

        int audioBitrate = 96000; // 96kbps
        Log.d(TAG, "Setting audio bitrate: " + audioBitrate);
        mediaRecorder.setAudioEncodingBitRate(audioBitrate);

        // With SINGLE_CHANNEL_AUDIO enabled, audio is mono; otherwise the profile's channel count
        // is used.
        int channels = AppState.isHackEnabled(AppState.Hack.SINGLE_CHANNEL_AUDIO) ? 1 : camProfile.audioChannels;
        Log.d(TAG, "Setting audio channels: " + channels);
        mediaRecorder.setAudioChannels(channels);

        int sampleRate = camProfile.audioSampleRate;
        Log.d(TAG, "Setting audio sample rate: " + sampleRate);
        mediaRecorder.setAudioSamplingRate(sampleRate);

        Log.d(TAG, "Setting audio encoder: " + audioEncoder);
        mediaRecorder.setAudioEncoder(audioEncoder); // After video/audio source

        // At 104857600 bytes, MediaRecorder stops and reports the limit through the info listener,
        // so infoHandler receives that code.
        mediaRecorder.setMaxFileSize(MAX_RECORD_SIZE);

        currentProfileSettings = new CameraProfileSettings();
        currentProfileSettings.audioBitRate = audioBitrate;
        currentProfileSettings.audioChannels = channels;
        currentProfileSettings.audioEncoder = audioEncoder;
        currentProfileSettings.audioSampleRate = sampleRate;
        currentProfileSettings.frameRate = frameRate;
        currentProfileSettings.width = frameWidth;
        currentProfileSettings.height = frameHeight;
        currentProfileSettings.outputFormat = fileFormat;
        currentProfileSettings.videoBitRate = videoBitrate;
        currentProfileSettings.videoEncoder = videoEncoder;

        // Calling toString here is also what pushes the settings to Analytics.
        appState.serverLog("Initialized Camera Profile Settings: "+getCameraProfileSettings().toString());
    }

    /**
     * The inner catches only log the three declared exception types before rethrowing. The outer
     * catch sees every failure, including those rethrows, detaches the camera and rethrows. Java
     * allows rethrowing the Throwable without declaring it, because the try can only throw the
     * declared checked types.
     */
    protected synchronized void setupRecorder(
            AppState appState,
            FileDescriptor file,
            int fileFormat,
            WindowManager wm,
            boolean forceRotate
    )
    throws IllegalStateException, IOException, RecorderException {
        try {
            try {
                setupRecorderUnsafe(appState, file, fileFormat, wm, forceRotate);
            }
            catch (IOException e) {
                Log.e(TAG, "setupRecorder", e);
                throw e;
            }
            catch (RecorderException e) {
                Log.e(TAG, "setupRecorder", e);
                throw e;
            }
            catch (IllegalStateException e) {
                Log.e(TAG, "setupRecorder", e);
                throw e;
            }
        }
        catch (Throwable e) {
            // Detach the camera from the recorder when setup fails
            try {
                // A failure to unregister is logged and swallowed, so the original setup error is
                // the one that propagates.
                mCamera.unregisterWithMediaRecorder(mediaRecorder);
            } catch (RuntimeException e1) {
                Log.e(TAG, "setupRecorder finally", e1);
            }
            throw e;
        }
    }

    private synchronized void setupRecorderUnsafe(
            final AppState appState,
            FileDescriptor file,
            final int fileFormat,
            WindowManager wm,
            boolean forceRotate
    )
    throws IllegalStateException, IOException, RecorderException {
        Log.d(TAG, "Setting up recorder");
        Camera.Size defaultRecordingSize = mCamera.getOptimalRecordingSize();
        Camera.Parameters parameters = mCamera.getParameters();
        // The camera is registered before the sources are set; the sources in turn must precede
        // setOutputFormat in setupEncoding.
        mCamera.registerWithMediaRecorder(mediaRecorder);

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // setupEncoding reads fields of this profile without a null check, so the camera must
        // return one.
        CamcorderProfile camProfile = mCamera.getOptimalRecordingProfile();
        setupEncoding(appState, parameters, fileFormat, defaultRecordingSize, camProfile);

        int rotationAngle = getRecordingRotationAngle(wm);
        Log.d(TAG, "Recording angle: " + rotationAngle);
        // The hint is applied when forceRotate (startRecording's hasSurfaces) is true or the angle
        // is 180. For example, an angle of 90 with forceRotate false sets no hint.
        if (forceRotate || rotationAngle == 180) {
            Log.d(TAG, "Setting recording angle...");
            try {
                mediaRecorder.setOrientationHint(rotationAngle);
            } catch (RuntimeException e) {
                Log.e(TAG, "Doesn't support recording angle when we thought it did.");
            }
        } else {
            Log.d(TAG, "Camera doesn't support rotation, not setting orientation hint");
        }

        // file must be non-null. An invalid descriptor fails here, before prepare, and
        // setupRecorder then detaches the camera.
        if (!file.valid()) {
            throw new RecorderException("The file descriptor is no longer valid");
        }
        mediaRecorder.setOutputFile(file); // After setOutputFormat
        mediaRecorder.setPreviewDisplay(mCamera.getPreviewSurface().getHolder().getSurface()); // After setOutputFormat

        // Any setter failure earlier in this method propagates to setupRecorder before prepare is
        // reached.
        mediaRecorder.prepare(); // After all parameters
    }

    //--------------------------------------------------------------------------------------------------

    /** Interface for invoking callbacks. */
    public interface Callback {
        /** The action to perform when being given a callback. */
        void onFinished();
    }

}
