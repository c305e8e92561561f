/*
 * Stand-in for Crashlytics Answers (not served by any registry here), the event reporting kit:
 * each event logged is written to android.util.Log under the tag "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";

    public void logLogin(LoginEvent event) {
        Log.i(TAG, "login method=" + event.method + " success=" + event.success
            + " attributes=" + event.customAttributes);
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom " + event.eventName + " attributes=" + event.customAttributes);
    }
}
