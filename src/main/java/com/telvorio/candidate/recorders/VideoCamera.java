/*
 * Wraps one legacy Android camera chosen by facing direction, opening it in the constructor and
 * switching it to continuous video focus when the device lists that mode. Callers start a preview
 * on a SurfaceView, choose preview and recording sizes through CameraSizeOptimizer, ask for single
 * preview frames, and lend the camera to a MediaRecorder by unlocking it, then lock it again
 * afterwards. Rotation helpers combine the display rotation with the sensor's mounting orientation
 * to get preview and recording angles. All methods share mCamera; once release() nulls it, methods
 * that use it throw, return early, or report that a resize is needed.
 */
package com.telvorio.candidate.recorders;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.telvorio.api.exceptions.RecorderException;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.utils.CameraSizeOptimizer;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class VideoCamera
{
    /**
     * Mapped to the CameraInfo facing constants in getCameraNumber; any value other than Front
     * selects a back camera.
     */
    public enum Facing
    {
        Front, 
        Back
    }

    private static final String TAG = "VideoCamera";

    /**
     * Index given to Camera.open and getCameraInfo; it is 0 when no camera has the requested
     * facing.
     */
    private int mCameraNumber;
    /**
     * Set only by setAutofocusMode; while true, autoFocus returns without sending a focus request.
     */
    private boolean mSupportsContinuousVideoAutofocus = false;
    private Camera mCamera = null; // null after release
    /**
     * Holds the surface last passed to startPreview, even if startPreview then threw or the camera
     * was released.
     */
    private SurfaceView mSurfaceView = null;

    private final AutoFocusCallback mAutofocusCallback = new AutoFocusCallback();
    /**
     * A single instance is reused for every one-shot frame request: setPreviewSize stores the
     * resolution in it, and each requestPreviewFrame replaces its handler.
     */
    private final CameraPreviewCallback mPreviewCallback = new CameraPreviewCallback();

    /**
     * Camera.open throws a RuntimeException if the camera cannot be opened, and getCameraNumber
     * throws one when the device has no cameras.
     */
    public VideoCamera(final Facing facing) throws RuntimeException
    {
        this.mCameraNumber = getCameraNumber(facing);

        this.mCamera = Camera.open(this.mCameraNumber);

        setAutofocusMode();
    }

    public boolean isValid()
    {
        return mCamera != null;
    }

    /**
     * Returns whether the desired viewable size is incompatible with the current camera preview
     * parameters.
     *
     * @param width
     *            in pixels
     * @param height
     *            in pixels
     * @return whether the preview size has to be changed to fit the desired size
     */
    public boolean isResizeRequired(final int width, final int height, final boolean forRecording)
    {
        // A released camera always reports that a resize is needed.
        if (mCamera == null)
        {
            return true;
        }

        final Parameters parameters = mCamera.getParameters();
        if (parameters == null)
        {
            return true;
        }

        try
        {
            final Size desiredSize = getOptimalPreviewSize(width, height, forRecording);
            final Size currentSize = parameters.getPreviewSize();

            // Exact match on both dimensions; nothing to change.
            if ((currentSize != null) && (desiredSize != null) && (currentSize.width == desiredSize.width) &&
                    (currentSize.height == desiredSize.height))
            {
                return false;
            }

            if ((currentSize == null) || (desiredSize == null))
            {
                return true;
            }

            // Sizes with the same aspect ratio count as compatible even when their pixel counts
            // differ. For example, 1280x720 and 1920x1080 both give about 1.7778, so no resize is
            // reported.
            final float desiredRatio = (float) desiredSize.width / (float) desiredSize.height;
            final float currentRatio = (float) currentSize.width / (float) currentSize.height;

            if (Math.abs(desiredRatio - currentRatio) < 0.0001F)
            {
                return false;
            }

            Log.v(TAG, "Resize is required.  Sizes aren't compatible.");

            return true;
        }
        catch (final RecorderException e)
        {
            // Failing to compute the desired size is treated as needing a new size, not as an
            // error for the caller.
            Log.w(TAG, "Could not get size, requesting new size.");

            return true;
        }
    }

    /**
     * After the first call mCamera is null, so later calls do nothing.
     */
    public void release()
    {
        if (mCamera != null)
        {
            mCamera.release();
        }

        mCamera = null;
    }

    public int getId()
    {
        return mCameraNumber;
    }

    public void setErrorCallback(final ErrorCallback errorCallback)
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera was null");
        }

        mCamera.setErrorCallback(errorCallback);
    }

    /**
     * Sets the handler to receive the pre-processed preview frame Message result.  This method
     * requests a frame from the camera stream and supplies a callback to send the result back with.
     *
     * @param frameHandler
     *            is the handler that receives the message callback
     * @param handleToken
     *            is the message handle token
     */
    public void requestPreviewFrame(final Handler frameHandler, final int handleToken)
    {
        // After release the request is dropped, and the handler gets no message.
        if (mCamera != null)
        {
            mPreviewCallback.setPreviewHandler(frameHandler, handleToken);

            // A one-shot callback delivers only the next frame, so each frame needs a new call.
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    public void stopPreview()
    {
        Log.d(TAG, "Stopping preview display");

        if (null != mCamera)
        {
            mCamera.stopPreview();
        }
    }

    public SurfaceView getPreviewSurface()
    {
        return mSurfaceView;
    }

    /**
     * Order: attach the holder, set the display orientation, run the setupCamera hook, then start
     * the preview. setPreviewDisplay can throw IOException, and the null checks throw
     * RecorderException.
     */
    public void startPreview(final SurfaceView surface, final WindowManager windowManager) throws RecorderException, IOException
    {
        mSurfaceView = surface;
        final SurfaceHolder previewDisplay = surface.getHolder();

        if (mCamera == null)
        {
            throw new RecorderException("Camera is null");
        }

        if (previewDisplay == null)
        {
            throw new RecorderException("Camera preview holder is null");
        }

        mCamera.setPreviewDisplay(previewDisplay);

        // Example: a back sensor mounted at 90 degrees with the display at ROTATION_0 gives 90.
        final int rotation = getPreviewRotationAngle(windowManager);

        mCamera.setDisplayOrientation(rotation);

        setupCamera();

        mCamera.startPreview();
    }

    /**
     * Returns the sensor's mounting orientation, not the display rotation. It reads CameraInfo by
     * index, so it still works after release.
     */
    public int getRotation()
    {
        final CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(mCameraNumber, info);

        return info.orientation;
    }

    public void autoFocus(final Handler autofocusHandler)
    {
        Log.d(TAG, "Requesting autofocus");

        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        // With continuous video focus on, the handler is never messaged.
        if (mSupportsContinuousVideoAutofocus)
        {
            return;
        }

        final AutoFocusCallback callback = mAutofocusCallback;

        callback.setHandler(autofocusHandler);

        mCamera.autoFocus(callback);
    }

    /**
     * Unlike the other accessors, a failed parameter read is logged and returned as null instead
     * of thrown.
     */
    public final Parameters getParameters()
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        Parameters parameters = null;

        try
        {
            parameters = mCamera.getParameters();
        }
        catch (final RuntimeException e)
        {
            Log.e(TAG, "Get camera parameters failed:" + e.getMessage());
            parameters = null;
        }

        return parameters;
    }

    public void setParameters(final Parameters parameters)
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        mCamera.setParameters(parameters);
    }

    public void installPreviewCallback(final PreviewCallback previewCallback)
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        mCamera.setPreviewCallback(previewCallback);
    }

    /**
     * Uses 640x480 when the optimizer gives no size, for example when reading parameters failed.
     * The preview callback stores the same size that was applied to the camera.
     */
    public final void setPreviewSize(final int width, final int height, final boolean forRecording) throws RecorderException
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        final Size optimalSize = getOptimalPreviewSize(width, height, forRecording);

        final Parameters parameters = mCamera.getParameters();

        parameters.setPreviewSize((optimalSize != null) ? optimalSize.width : 640,
                ((optimalSize != null) ? optimalSize.height : 480));
        mCamera.setParameters(parameters);

        mPreviewCallback.setCameraResolution((optimalSize != null) ? optimalSize.width : 640,
                ((optimalSize != null) ? optimalSize.height : 480));
    }

    /**
     * The camera must be unlocked before MediaRecorder.setCamera. unregisterWithMediaRecorder
     * relocks it so this class can use it again.
     */
    public void registerWithMediaRecorder(final MediaRecorder mediaRecorder)
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        if (mediaRecorder == null)
        {
            throw new RuntimeException("Recorder is null");
        }

        mCamera.unlock();
        mediaRecorder.setCamera(mCamera);
    }

    /**
     * Only relocks the camera; the recorder argument is not used.
     */
    public void unregisterWithMediaRecorder(final MediaRecorder mediaRecorder)
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        mCamera.lock();
    }

    /**
     * Returns the recommended recording size for the Camera.
     *
     * @return the recommended recording size
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Size getOptimalRecordingSize()
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        Parameters parameters = null;

        try
        {
            parameters = mCamera.getParameters();
        }
        catch (final RuntimeException e)
        {
            Analytics.getInstance().setBool("params_failed", true);
            return null;
        }

        final CameraSizeOptimizer optimizer = new CameraSizeOptimizer(parameters);

        final Size sizeWeLikeButArentGuaranteed = optimizer.setTargetRecordSize(640, 480)
                .setMaxRecordSize(640, 640)
                .printLog()
                .getOptimalRecordSize();

        return sizeWeLikeButArentGuaranteed;
    }

    /**
     * Throws RecorderException after release, and returns null when reading parameters throws.
     * When forRecording is true, the record constraints from getOptimalRecordingSize are added to
     * the preview target.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected Size getOptimalPreviewSize(final int inputWidth, final int inputHeight, final boolean forRecording) throws RecorderException
    {
        if (mCamera == null)
        {
            throw new RecorderException("The camera has been nulled");
        }

        int width = inputWidth;
        int height = inputHeight;

        // Must supply a landscape size
        if (width < height)
        {
            // Example: a request for 480x800 becomes 800x480.
            final int temp = width;
            width = height;
            height = temp;
        }

        Parameters parameters = null;

        try
        {
            parameters = mCamera.getParameters();
        }
        catch (final RuntimeException e)
        {
            Analytics.getInstance().setBool("params_failed", true);
            return null;
        }

        if (parameters == null)
        {
            throw new RuntimeException("Could not find a valid preview size");
        }

        final CameraSizeOptimizer optimizer = new CameraSizeOptimizer(parameters);

        optimizer.setTargetSize(width, height);

        if (forRecording)
        {
            optimizer.setTargetRecordSize(640, 480).setMaxRecordSize(640, 640);
        }

        optimizer.printLog();

        return optimizer.getOptimalPreviewSize();
    }

    public Size getPreviewSize()
    {
        if (mCamera == null)
        {
            throw new RuntimeException("Camera is null");
        }

        return mCamera.getParameters().getPreviewSize();
    }

    /**
     * Prefers 480P, then 720P, then QVGA. It keeps CIF if that is the only one of the four
     * available, and otherwise falls back to QUALITY_HIGH.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CamcorderProfile getOptimalRecordingProfile()
    {
        int cameraQuality = CamcorderProfile.QUALITY_CIF;

        final int cameraId = getId();

        // CamcorderProfile.hasProfile needs API 11, so older devices go straight to QUALITY_HIGH.
        if (Build.VERSION.SDK_INT >= 11)
        {
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P))
            {
                cameraQuality = CamcorderProfile.QUALITY_480P;
            }
            else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P))
            {
                cameraQuality = CamcorderProfile.QUALITY_720P;
            }
            else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA))
            {
                cameraQuality = CamcorderProfile.QUALITY_QVGA;
            }
            else if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF))
            {
                // Reached only when none of 480P, 720P, QVGA or CIF exists for this camera.
                cameraQuality = CamcorderProfile.QUALITY_HIGH;
            }
        }
        else
        {
            cameraQuality = CamcorderProfile.QUALITY_HIGH;
        }

        final CamcorderProfile profile = CamcorderProfile.get(getId(), cameraQuality);

        Log.d(TAG, "Optimal Profile:");
        Log.d(TAG, profileToString(profile));

        return profile;
    }

    /**
     * Builds a multi-line summary of the profile's video and audio fields for the debug log.
     */
    protected static String profileToString(final CamcorderProfile profile)
    {
        return "Frame Rate: " + profile.videoFrameRate + "\n" +
                "Bit Rate: " + profile.videoBitRate + "\n" +
                "Height: " + profile.videoFrameHeight + "\n" +
                "Width: " + profile.videoFrameWidth + "\n" +
                "Video Codec: " + profile.videoCodec + "\n" +
                "File Format: " + profile.fileFormat + "\n" +
                "Audio Sample Rate: " + profile.audioSampleRate + "\n" +
                "Audio Bit Rate: " + profile.audioBitRate + "\n" +
                "Audio Codec: " + profile.audioCodec;
    }

    /**
     * Hook that startPreview calls after setting the orientation and before starting the preview;
     * subclasses can adjust parameters here.
     */
    protected void setupCamera()
    {
        // no-op
    }

    /**
     * Called from the constructor, so mCamera is open here. If the device does not list continuous
     * video focus, the focus mode is left unchanged and the flag stays false.
     */
    protected void setAutofocusMode()
    {
        final Parameters parameters = mCamera.getParameters();
        if (parameters != null)
        {
            final List<String> modes = parameters.getSupportedFocusModes();

            for (final String mode : modes)
            {
                if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                    mCamera.setParameters(parameters);
                    mSupportsContinuousVideoAutofocus = true;
                }
            }
        }
    }

    /**
     * Starts from the preview angle. For a front camera it mirrors that angle back; for example, a
     * sensor at 270 with the display at ROTATION_0 gives a preview angle of 90 and a recording
     * angle of 270. A back camera returns the preview angle unchanged.
     */
    public int getRecordRotationAngle(final WindowManager windowManager)
    {
        final CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(mCameraNumber, info);
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        final int degrees = getPreviewRotationAngle(info, rotation);

        int result = degrees;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
        {
            result = (360 - degrees) % 360;
        }

        return result;
    }

    public int getPreviewRotationAngle(final WindowManager windowManager)
    {
        final CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(mCameraNumber, info);
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        return getPreviewRotationAngle(info, rotation);
    }

    /**
     * Any rotation value other than the four Surface constants counts as 0 degrees.
     */
    private int getPreviewRotationAngle(final CameraInfo info, final int surfaceRotationEnum)
    {
        int degrees = 0;

        switch (surfaceRotationEnum)
        {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
        {
            // Example: a front sensor at 270 with the display at ROTATION_90 gives (270+90)%360 =
            // 0, and mirroring keeps it 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        }
        else
        { // back-facing
            // Example: a back sensor at 90 with the display at ROTATION_90 gives (360-90+90)%360 =
            // 0.
            result = ((360 - degrees) + info.orientation) % 360;
        }

        Log.i(TAG, "Preview Rotation: " + result);

        return result;
    }

    /**
     * Returns the lowest index whose facing matches, 0 when none matches, and throws when the
     * device reports no cameras.
     */
    protected static int getCameraNumber(final Facing facing)
    {
        if (Camera.getNumberOfCameras() == 0)
        {
            throw new RuntimeException("There are no cameras on this device");
        }

        int targetFacing = CameraInfo.CAMERA_FACING_BACK;

        switch (facing)
        {
            case Front: targetFacing = CameraInfo.CAMERA_FACING_FRONT; break;
            default: targetFacing = CameraInfo.CAMERA_FACING_BACK; break;
        }

        for (int x = 0; x < Camera.getNumberOfCameras(); x++)
        {
            final CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(x, info);

            if (info.facing == targetFacing)
            {
                return x;
            }
        }

        // Couldn't find it, return the default
        Camera.getCameraInfo(0, new CameraInfo());
        return 0;
    }
}
