/*
 * Stand-in for Crashlytics (com.crashlytics.android; not served by any registry here), the crash
 * and event reporting kit: what it is given (user id, log lines, keys, exceptions) is written to
 * android.util.Log under the tag "Crashlytics"; Answers events go out through the answers field.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static volatile Crashlytics instance;

    public final Answers answers = new Answers();

    public Crashlytics() {
        instance = this;
    }

    /** The kit made last (made here if none was). */
    public static Crashlytics getInstance() {
        Crashlytics current = instance;
        return current != null ? current : new Crashlytics();
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setDouble(String key, double value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setFloat(String key, float value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setLong(String key, long value) {
        Log.i(TAG, "key " + key + " = " + value);
    }
}
