/*
 * Ties camera setup for a SurfaceView preview to lifecycle calls, surface callbacks and permission
 * grants. Each trigger updates flags under mCameraLock and calls startCameraSetupIfReady. That
 * method builds the camera only when the object is running, a surface is ready and permissions are
 * granted. The camera is built by a VideoCameraSetup task, whose callback either hands the camera
 * to the listener or releases it if setup was cancelled or the object was paused. An existing
 * camera is reused unless a resize is needed or the orientation or surface changed; then it is
 * stopped, released and built again.
 */
package com.telvorio.candidate.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.recorders.VideoCamera;
import com.telvorio.candidate.recorders.VideoCameraSetup;

public class SafeCameraSetup implements SurfaceHolder.Callback
{
    private static final String TAG = "SafeCameraSetup";
    private Context mContext;
    private VideoCamera mCamera = null;
    private VideoCameraSetup mCameraSetup = null;
    private SurfaceView mPreview;
    private boolean mSurfaceReady = false;
    /**
     * Starts true, so setup can begin before the first onResume once a surface and permissions are
     * both present.
     */
    private boolean mIsRunning = true;
    private boolean mIsRecording = false;
    /**
     * Forces a rebuild even when the sizes still fit. It is cleared by onResume and when a rebuild
     * releases the old camera.
     */
    private boolean mOrientationChanged = false;
    /**
     * Once set, this is never reset.
     */
    private boolean mHasPermissions = false;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    OnCameraSetupListener onCameraSetup;

    VideoCamera.Facing mCameraFacing = VideoCamera.Facing.Front;
    /**
     * Guards the flags and both camera references, which are shared by lifecycle, surface and
     * setup callbacks.
     */
    Object mCameraLock = new Object();

    public SafeCameraSetup(Context context)
    {
        mContext = context;
    }

    public SafeCameraSetup setCameraFacing(VideoCamera.Facing cameraFacing)
    {
        mCameraFacing = cameraFacing;
        return this;
    }

    public void setOnCameraSetupListener(OnCameraSetupListener cameraSetupListener)
    {
        onCameraSetup = cameraSetupListener;
    }

    public void setPreview(SurfaceView preview)
    {
        mPreview = preview;
    }

    public void onOrientationChanged()
    {
        synchronized (mCameraLock)
        {
            // Changing orientations always requires a rebuild of the camera
            mOrientationChanged = true;
        }
    }

    public void onStartRecording()
    {
        synchronized (mCameraLock)
        {
            mIsRecording = true;
        }
    }

    public void onStopRecording()
    {
        synchronized (mCameraLock)
        {
            mIsRecording = false;
        }
    }

    /**
     * Camera setup cannot continue until desired permissions have been granted. Call this function
     * INSTEAD of onResume if mHasPermissions condition has changed.
     */
    public void onPermissionsGranted()
    {
        synchronized (mCameraLock)
        {
            mHasPermissions = true;
            startCameraSetupIfReady();
        }
    }

    public void onPause()
    {
        synchronized (mCameraLock)
        {
            // Cleared before the release, so a setup that finishes later sees the object paused
            // and releases its own camera.
            mIsRunning = false;
            if (onCameraSetup != null)
            {
                onCameraSetup.onCameraStopped();
            }
        }
        // stopCameraPreview cancels any pending setup task, so that task's late callback finds
        // mCameraSetup null and releases what it opened.
        stopCameraPreview();
        releaseHardware();
    }

    public void onResume()
    {
        Log.d(TAG, "Video question onResume");
        synchronized (mCameraLock)
        {
            // The camera was released in onPause, so a new one is built anyway. Leaving the flag
            // set would force a needless rebuild on a later surface change.
            mOrientationChanged = false;
            mIsRunning = true;
            startCameraSetupIfReady();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Only 0x0 is skipped; a surface with just one zero dimension still goes on to setup.
        if (width == 0 && height == 0)
        {
            Log.d(TAG, "Dimensions of surface are 0,0.  Not settings up camera");
            return;
        }
        Log.d(TAG, String.format("Surface changed - width (%d), height(%d)", width, height));
        synchronized (mCameraLock)
        {
            mSurfaceReady = true;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            startCameraSetupIfReady();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        synchronized (mCameraLock)
        {
            mSurfaceReady = false;
            // A new surface needs the camera to be rebuilt, as with an orientation change
            mOrientationChanged = true;
        }
        // Only stops the preview and keeps the camera open. Release comes with onPause or with the
        // rebuild that the next surfaceChanged triggers.
        stopCameraPreview();
    }

    private void startCameraSetupIfReady()
    {
        synchronized (mCameraLock)
        {
            if (mIsRunning && mSurfaceReady && mHasPermissions)
            {
                startCameraSetupUnsafe();
            }
        }
    }

    private void startCameraSetupUnsafe()
    {
        Log.v(TAG, "startCameraSetupUnsafe");
        // startCameraSetupIfReady checks these flags first, so this throw only guards against
        // direct calls.
        if (!mIsRunning || !mSurfaceReady)
        {
            throw new RuntimeException("Cannot start camera unless running and surface is ready.");
        }

        // While recording, surface changes never rebuild the camera, even with mOrientationChanged
        // set. The flag stays set, so a rebuild can happen on the next trigger.
        if (mCamera != null && mIsRecording)
        {
            Log.v(TAG, "Ignore camera resize, recording in progress.");
            return;
        }
        // If a setup task is still running and accepts the new size, no second task starts. A
        // false result falls through to the checks below.
        if (mCameraSetup != null && mCameraSetup.setUpdatedSize(mSurfaceWidth, mSurfaceHeight))
        {
            // Camera setup is in progress, update the sizes.
            return;
        }

        if (mCamera != null)
        {
            boolean isResizeRequired = mCamera.isResizeRequired(mSurfaceWidth, mSurfaceHeight, true);
            if (isResizeRequired || mOrientationChanged)
            {
                Log.v(TAG, "startCameraSetupUnsafe restarting... sizes aren't compatible.");
                if (onCameraSetup != null)
                {
                    onCameraSetup.onCameraStopped();
                }
                stopCameraPreview();
                releaseHardware();
                // Cleared here because the rebuild below takes care of the orientation change.
                mOrientationChanged = false;
            }
            else
            {
                // Nothing to do, the existing camera is set up for the correct size
                return;
            }
        }
        if (onCameraSetup != null)
        {
            onCameraSetup.onCameraInitializing();
        }
        // These copies fix the size handed to the task. Later surface changes reach it through
        // setUpdatedSize or through a rebuild.
        final int surfaceWidth = mSurfaceWidth;
        final int surfaceHeight = mSurfaceHeight;

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mCameraSetup = new VideoCameraSetup(windowManager, mPreview, surfaceWidth, surfaceHeight, true, mCameraFacing, new VideoCameraSetup.Callback()
        {
            public void onFinished(VideoCamera camera)
            {
                // mCameraSetup is read when the callback runs. It is null if stopCameraPreview
                // cancelled the task, which gives false here, and onCameraSetup then releases the
                // camera.
                boolean inverted = mCameraSetup != null ? mCameraSetup.doInvertAspectRatio() : false;
                onCameraSetup(camera, inverted);
            }
        });
        mCameraSetup.execute((Void) null);
    }

    public void stopCameraPreview()
    {
        synchronized (mCameraLock)
        {
            if (mCameraSetup != null)
            {
                // Setting mCameraSetup to null is how onCameraSetup later recognises a setup that
                // finished too late.
                mCameraSetup.destroy(10);
                mCameraSetup = null;
            }
            if (mCamera != null)
            {
                mCamera.stopPreview();
            }
        }
    }

    /**
     * Both callers run stopCameraPreview first, so the preview is stopped before the camera is
     * released.
     */
    protected void releaseHardware()
    {
        Log.d(TAG, "Releasing hardware");
        if (mCamera != null)
        {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The caller holds mCameraLock. If the object is paused, the new camera is released. Otherwise
     * the task reference is cleared, so later sizes don't go to it, the camera becomes mCamera,
     * and the listener receives the finished task.
     */
    private void onCameraSetupUnsafe(VideoCamera camera, boolean invertAspectRatio)
    {
        if (!mIsRunning)
        {
            Log.d(TAG, "Activity is paused.  Releasing camera");
            camera.release();
        }
        else
        {
            Log.d(TAG, "Camera has been set up");
            VideoCameraSetup cameraSetup = mCameraSetup;
            mCameraSetup = null;
            mCamera = camera;
            mCamera.setErrorCallback(new Camera.ErrorCallback()
            {
                @Override
                public void onError(int error, Camera camera)
                {
                    // A camera-server death maps to the retry message; every other error code maps
                    // to the unknown-error message.
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED)
                    {
                        showError(R.string.retry_or_contact_support);
                    }
                    else
                    {
                        showError(R.string.videoCameraErrorUnknown);
                    }
                }
            });
            if (onCameraSetup != null)
            {
                onCameraSetup.onCameraSetup(cameraSetup, camera, invertAspectRatio);
            }
        }
    }

    private void showError(int resourceId)
    {
        if (onCameraSetup != null)
        {
            onCameraSetup.onCameraError(resourceId);
        }
    }

    /**
     * A null camera means setup failed. Only an error is reported, and no fields change.
     */
    protected void onCameraSetup(VideoCamera camera, boolean invertAspectRatio)
    {
        if (camera == null)
        {
            showError(com.telvorio.accelerate.R.string.videoCameraErrorCannotSetUp);
        }
        else
        {
            synchronized (mCameraLock)
            {
                if (mCameraSetup == null)
                {
                    // Setup was cancelled after the camera had already been opened; release it.
                    if (Log.isV)
                    {
                        Log.v(TAG, "Cancelled too late.  Releasing camera.");
                    }
                    camera.release();
                }
                else
                {
                    onCameraSetupUnsafe(camera, invertAspectRatio);
                }
            }
        }
    }

    /**
     * Every callback except onCameraError runs while mCameraLock is held, so a listener reaching
     * this object from another thread would wait for it.
     */
    public interface OnCameraSetupListener
    {

        void onCameraSetup(VideoCameraSetup cameraSetup, VideoCamera camera, boolean invertAspectRatio);

        void onCameraStopped();

        void onCameraInitializing();

        void onCameraError(int resourceError);

    }
}
