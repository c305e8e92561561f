/*
 * Opens a VideoCamera and starts its preview on an AsyncTask background thread, making up to
 * MAX_RETRIES failed attempts, then passes the camera or null to a Callback in onPostExecute.
 * While setup runs, the UI side may call setUpdatedSize. Once the preview has started, the
 * background loop checks under the object's lock whether the size changed; if so, it releases the
 * camera and starts again at the new size. destroy() sets a cancel flag that the loop checks
 * between steps, releasing any camera it opened, and then waits a bounded time for the task to
 * finish.
 */
package com.telvorio.candidate.recorders;

import android.os.AsyncTask;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.telvorio.api.exceptions.RecorderException;
import com.telvorio.api.logging.Log;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VideoCameraSetup extends AsyncTask<Void, Void, VideoCamera>
{
    public static interface Callback
    {
        public void onFinished(VideoCamera camera);
    }

    private static final String TAG = "VideoCameraSetup";
    /**
     * Counts failed attempts only; restarts caused by a size change are not counted.
     */
    private static final int MAX_RETRIES = 10;

    private final Callback callback;
    private final SurfaceView preview;
    private final WindowManager windowManager;
    private final VideoCamera.Facing facing;
    private final String localTag;
    private final boolean isForRecording;
    /**
     * width and height are the size being set up. The updated values hold the latest request and
     * are copied in when the loop restarts.
     */
    private int width, updatedWidth;
    private int height, updatedHeight;
    private boolean isDestroyed = false;
    /**
     * Set under the lock just before the camera is returned; from then on setUpdatedSize returns
     * false.
     */
    private boolean isFinished = false;
    private boolean isCameraEnabled = false;
    /**
     * Text of the most recent failure. A RecorderException from startPreview leaves it unchanged.
     */
    private String errorMessage;

    /**
     * Shared across instances to give each one a distinct log tag prefix: A, B, C and so on.
     */
    private static char localId = 'A';

    public VideoCameraSetup(final WindowManager windowManager, final SurfaceView preview, final int width, final int height,
            final boolean isForRecording, final VideoCamera.Facing facing,
            final Callback callback)
    {
        this.windowManager = windowManager;
        this.preview = preview;
        this.width = width;
        this.height = height;
        updatedWidth = width;
        updatedHeight = height;
        this.callback = callback;
        this.facing = facing;
        this.isForRecording = isForRecording;

        localTag = String.valueOf(localId++) + "-" + TAG;
    }

    /**
     * True for a portrait size, for example 480x800.
     */
    public boolean doInvertAspectRatio()
    {
        return width < height;
    }

    /**
     * Returns whether the new size can still be picked up; false means the camera was already
     * returned at the old size.
     */
    public synchronized boolean setUpdatedSize(final int updatedWidth, final int updatedHeight)
    {
        this.updatedWidth = updatedWidth;
        this.updatedHeight = updatedHeight;

        return !isFinished;
    }

    /**
     * Only the first call has any effect. It blocks the caller for up to waitSeconds, and ignores
     * interruption and timeout, so it can return while the background work is still running.
     */
    public synchronized void destroy(final int waitSeconds)
    {
        if (isDestroyed)
        {
            return;
        }

        isDestroyed = true;

        // Wait until we've finished
        try
        {
            final VideoCamera old = get(waitSeconds, TimeUnit.SECONDS);

            Log.v(TAG, "Camera setup cancelled, received: " + old);
        }
        catch (final InterruptedException e)
        {
        }
        catch (final ExecutionException e)
        {
            Log.e(TAG, "Execution exception while trying to destroy camera setup.");
        }
        catch (final TimeoutException e)
        {
        }
    }

    @Override
    protected VideoCamera doInBackground(final Void... params)
    {
        int attempt = 0;
        while (attempt < MAX_RETRIES)
        {
            VideoCamera camera = null;

            if (isEarlyOut(camera))
            {
                return null;
            }

            try
            {
                Log.d(localTag, "Attempt " + attempt + " to setup camera in the background");

                camera = new VideoCamera(facing);
                // A RecorderException here is not caught by the inner handlers, so it reaches the
                // Throwable handler and goes through the backoff sleep.
                camera.setPreviewSize(width, height, isForRecording);

                try
                {
                    if (isEarlyOut(camera))
                    {
                        return null;
                    }

                    camera.startPreview(preview, windowManager);

                    if (isEarlyOut(camera))
                    {
                        return null;
                    }

                    // Shares the lock with setUpdatedSize, so a size update is either seen here or
                    // answered with false.
                    synchronized (this)
                    {
                        if ((width != updatedWidth) || (height != updatedHeight))
                        {
                            Log.d(localTag, "Size changed while processing: (" + width + ", " + height + ") to " +
                                    "(" + updatedWidth + ", " + updatedHeight + ")");

                            // Retry with the new size without counting an attempt
                            camera.release();
                            width = updatedWidth;
                            height = updatedHeight;
                            // continue skips both the attempt increment and the sleep.
                            continue;
                        }
                        else
                        {
                            isFinished = true;
                            return camera;
                        }
                    }
                }
                catch (final RecorderException re)
                {
                    Log.e(localTag, "Could not start preview: " + re.getMessage());
                    re.printStackTrace();
                    camera.release();
                    // Startup failures count as an attempt but retry right away, without sleeping.
                    attempt++;
                    continue;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    errorMessage = "Unable to set preview surface";
                    camera.release();
                    attempt++;
                    continue;
                }
            }
            catch (final Throwable t)
            {
                // Also catches failures from the VideoCamera constructor, such as a camera that
                // cannot be opened.
                t.printStackTrace();
                errorMessage = t.getMessage();
                if (camera != null)
                {
                    camera.release();
                }
            }

            attempt++;

            try
            {
                // The wait grows linearly: 750 ms after the first failure, 1500 ms after the
                // second, and 7500 ms after the tenth, before the loop ends.
                Thread.sleep(attempt * 750);
            } catch (final InterruptedException ie) {}
        }

        Log.e(localTag, "Giving up setting up recorder");

        return null;
    }

    /**
     * When setup was cancelled, this releases the given camera and tells the caller to return
     * null.
     */
    private boolean isEarlyOut(final VideoCamera camera)
    {
        if (isDestroyed)
        {
            // Did the camera finish loading before destroy was called
            Log.d(localTag, "Even though the camera was captured the request was cancelled");

            if (camera != null)
            {
                camera.release();
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    @Override
    protected void onPostExecute(final VideoCamera camera)
    {
        // The callback is skipped only for a cancelled run that produced no camera. A camera
        // returned before destroy still reaches it, and so does null after all retries fail.
        final boolean earlyOut = (isDestroyed && (camera == null));
        if ((callback != null) && !earlyOut)
        {
            callback.onFinished(camera);
        }
    }
}
