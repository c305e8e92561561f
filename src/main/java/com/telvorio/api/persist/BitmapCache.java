/*
 * Keeps decoded bitmaps in an in-memory LRU cache measured in kilobytes and backed by files in a
 * cache directory. On a miss, LruCache calls create, which decodes the file named by the key from
 * that directory and crops it to a 128 by 128 circle. saveBitmap writes or deletes those files,
 * which decides what later misses can load.
 */
package com.telvorio.api.persist;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.BitmapUtils;

import java.io.File;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class BitmapCache extends LruCache<String, Bitmap> {

    public static final String TAG = "BitmapCache";

    final String cachePath;

    /**
     * Both values are in kilobytes to match sizeOf. For example, a 256 MB heap gives 262144 KB and
     * a cache of 32768 KB. They are computed once per class and shared by all instances.
     */
    final static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

    final static int cacheSize = maxMemory / 8;

    /**
     * Create a LRU cache for bitmaps.
     */
    public BitmapCache(String path) {
        super(cacheSize);
        cachePath = path;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    @Override
    protected Bitmap create(String key) {
        if (Log.doBC) Log.v(TAG, "Creating bitmap: " + key);
        Bitmap bmp = loadBitmap(key);
        // A missing or undecodable file gives null, which LruCache does not store, so the next get
        // for that key tries the disk again.
        if (bmp != null) {
            bmp = BitmapUtils.cropCircleBitmap(bmp, 128, 128, 0.8f);
        }
        return bmp;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    public void saveBitmap(Bitmap bmp, String filename) {
        String localFilename = cachePath + "/" + filename;

        if (bmp != null) {
            BitmapUtils.saveBitmapToFile(bmp, localFilename);
        } else {
            File file = new File(localFilename);
            file.delete();
        }
    }

    protected Bitmap loadBitmap(String filename) {
        String localFilename = cachePath + "/" + filename;

        if (Log.doCS) Log.v(TAG, "Loading bitmap from: " + localFilename);

        File file = new File(localFilename);

        if (file.exists()) {
            return BitmapFactory.decodeFile(localFilename);
        }

        return null;
    }

}
