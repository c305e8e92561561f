/*
 * One-shot bridge from camera preview frames to a Handler: the next frame is sent as the
 * configured message, with width and height in arg1 and arg2 and the raw bytes as obj. The handler
 * is then cleared, so later frames are only logged until setPreviewHandler is called again.
 */
package com.telvorio.candidate.recorders;

import android.hardware.Camera;
import android.os.Handler;

import com.telvorio.api.logging.Log;

public class CameraPreviewCallback implements Camera.PreviewCallback{

    private static final String TAG = "PreviewCallback";
    private Handler previewHandler = null;
    private int previewMessage = 0;
    private int width = 0;
    private int height = 0;

    public void setPreviewHandler(Handler handler, int message) {
        previewHandler = handler;
        previewMessage = message;
    }

    public void setCameraResolution(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (previewHandler != null) {
            previewHandler.obtainMessage(previewMessage, width, height, bytes).sendToTarget();
            previewHandler = null;
        } else {
            Log.e(TAG, "Received preview frame with a null handler");
        }
    }
}
