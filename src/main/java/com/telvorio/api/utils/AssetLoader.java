package com.telvorio.api.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the platform
     * default charset. Exceptions from opening the asset propagate.
     */
    public static String LoadAssetAsString(Resources res, String assetName) throws IOException {
        String content;
        InputStream is = res.getAssets().open(assetName);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(buffer);
        os.close();
        is.close();
        content = os.toString();
        return content;
    }


    /**
     * Reads the named asset from the context's resources as a string.
     *
     * @param context
     * @param assetName - name of the asset
     * @return
     * @throws IOException with the item is not found
     */

    public static String LoadAssetAsString(Context context, String assetName) throws IOException {
        // Same as the Resources overload, using the context's resources.
        String content;
        Resources res = context.getResources();
        InputStream is = res.getAssets().open(assetName);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(buffer);
        os.close();
        is.close();
        content = os.toString();
        return content;
    }


}
