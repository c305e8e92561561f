/*
 * Stand-in for the native WebRTC library's org.webrtc.Logging (not served by any registry here):
 * writes to android.util.Log.
 */
package org.webrtc;

import android.util.Log;

public class Logging {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
