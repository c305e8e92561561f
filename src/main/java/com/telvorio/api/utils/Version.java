package com.telvorio.api.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Version {

    /**
     * The versionName of the app's package, or "" when it cannot be read. Never null, since
     * callers test it with endsWith.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
