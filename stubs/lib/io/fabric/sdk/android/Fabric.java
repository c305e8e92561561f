/*
 * Stand-in for Fabric (io.fabric.sdk.android; not served by any registry here): Fabric.with starts
 * the given kits. Here that only records them; the kits write what they get to android.util.Log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "Initialized " + kit.getClass().getSimpleName());
        }
    }
}
