/*
 * One-shot bridge from camera autofocus to a Handler: the next callback posts MSG_AUTOFOCUS, with
 * the success flag as obj, after 1500 ms. It then clears the handler, so later callbacks are
 * dropped until setHandler is called again.
 */
package com.telvorio.candidate.recorders;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

public class AutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {

    public static final int MSG_AUTOFOCUS = 1000;
    private Handler autoFocusHandler = null;

    public void setHandler(Handler handler) {
        autoFocusHandler = handler;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (autoFocusHandler != null) {
            Message msg = autoFocusHandler.obtainMessage(MSG_AUTOFOCUS, success);
            autoFocusHandler.sendMessageDelayed(msg, 1500);
            autoFocusHandler = null;
        }
    }
}
