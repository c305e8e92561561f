package com.telvorio.candidate.utils;

import android.content.Context;
import android.os.Build;

import com.telvorio.api.logging.Log;

import java.util.Locale;

/**
 * Provides a list of supported devices for the app.
 */
public class SupportedDevices
{
    private static final String TAG = SupportedDevices.class.getSimpleName();

    /**
     * List of supported devices.
     */
    private static final String[] SUPPORTED_DEVICES =
    {
        "Galaxy Nexus",
        "HTC One X",
        "PC36100",
        "SAMSUNG-SGH-I777",
        "SAMSUNG-SGH-I727",
        "SPH-L710",
        "GT-P7510",
        "XT910",
        "SCH-I535",
        "Nexus 7",
    };

    /**
     * Check to see if a device is supported.
     */
    public static boolean isDeviceSupported(Context context)
    {
        for (int i = 0; i < SUPPORTED_DEVICES.length; ++i)
        {
            if (Build.MODEL.equals(SUPPORTED_DEVICES[i]))
            {
                Log.i(TAG, "Supported device: " + Build.MODEL);
                return true;
            }
        }
        Log.e(TAG, "Unsupported device: " + Build.MODEL);
        return false;
    }

    /**
     * Does this device support pre-rotating the camera video feed prior to encoding it?
     *
     * @return true if it's ok to preform pre-rotation on the output video feed
     */
    public static boolean thisDeviceSupportsVideoPlaybackRotation()
    {
        if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("motorola") &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Log.d(TAG, "Supported rotation (" + Build.MANUFACTURER + "): False");
            return false;
        }

        return !(Build.MODEL.equals("SAMSUNG-SGH-I777")
        || Build.MODEL.equals("SAMSUNG-SGH-I727"));
    }
}
