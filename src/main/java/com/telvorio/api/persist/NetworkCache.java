package com.telvorio.api.persist;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;

import java.util.Set;

/**
 * A collection of useful network cache utilities.
 */
public class NetworkCache {

    /**
     * Set how often to commit changes to the underlying prefs store.
     */
    enum CommitPolicy {
        /**
         * ALWAYS applies after every put. AFTER_TIME applies at most once per commitInterval.
         * NEVER writes only on an explicit commit() or apply(), or on clear().
         */
        ALWAYS,
        AFTER_TIME,
        NEVER
    }

    /**
     * Default is always (same as SharedPreferences).
     */
    CommitPolicy policy = CommitPolicy.ALWAYS;

    /**
     * Default read/write interval if policy is enabled.
     */
    long commitInterval = 10000;    // 10 seconds

    /**
     * Ignored when policy is ALWAYS or NEVER.
     */
    long lastCommit = 0;

    final SharedPreferences prefs;
    /**
     * Created lazily on the first put and reused afterwards. It is never reset, so all pending
     * changes accumulate in this one editor.
     */
    SharedPreferences.Editor editor;

    final BitmapCache bitmapCache;

    final Context context;

    public NetworkCache(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;

        // Bitmap files are stored under the app cache directory.
        this.bitmapCache = new BitmapCache(context.getCacheDir().getAbsolutePath());
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The same editor is reused across puts so that changes under AFTER_TIME and NEVER pile up
     * until they are written.
     */
    protected synchronized void onPrePut() {
        if (editor == null) {
            this.editor = prefs.edit();
        }
    }

    /**
     * clear() writes synchronously here, regardless of the policy.
     */
    protected synchronized void onPutAndCommit() {
        commit();
    }

    /**
     * lastCommit starts at 0, so the first AFTER_TIME put always applies. With 10000 ms, puts at 3
     * s and 9 s after an apply at 0 s stay pending; one at 10.5 s applies all three. The check is
     * strict, so exactly 10 s does not apply.
     */
    protected synchronized void onPut() {
        if (policy == CommitPolicy.ALWAYS) {
            apply();
            return;
        }

        if (policy == CommitPolicy.AFTER_TIME) {
            long now = System.currentTimeMillis();

            if (now-lastCommit > commitInterval) {
                apply();
                lastCommit = now;
            }
        }
    }

    /**
     * @return The same cache instance.
     */
    public NetworkCache putString(@Nullable String key, @Nullable String value) {
        // The put methods themselves are not synchronized; only onPrePut and onPut are.
        onPrePut();
        editor.putString(key, value);
        onPut();
        return this;
    }

    /**
     * @return The same cache instance.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NetworkCache putStringSet(@Nullable String key, @Nullable Set<String> value) {
        onPrePut();
        editor.putStringSet(key, value);
        onPut();
        return this;
    }

    /**
     * @return The same cache instance.
     */
    public NetworkCache putInt(@Nullable String key, int value) {
        onPrePut();
        editor.putInt(key, value);
        onPut();
        return this;
    }

    /**
     * @return The same cache instance.
     */
    public NetworkCache putLong(@Nullable String key, long value) {
        onPrePut();
        editor.putLong(key, value);
        onPut();
        return this;
    }

    /**
     * @return The same cache instance.
     */
    public NetworkCache putFloat(@Nullable String key, float value) {
        onPrePut();
        editor.putFloat(key, value);
        onPut();
        return this;
    }

    /**
     * @return The same cache instance.
     */
    public NetworkCache putBoolean(@Nullable String key, boolean value) {
        onPrePut();
        editor.putBoolean(key, value);
        onPut();
        return this;
    }

    /**
     * @return The same cache instance.
     */
    public NetworkCache remove(String key) {
        onPrePut();
        editor.remove(key);
        onPut();
        return this;
    }

    /**
     * @return The same cache instance.
     */
    public NetworkCache clear() {
        onPrePut();
        editor.clear();
        onPutAndCommit();
        return this;
    }

    /**
     * @return The result of the commit, or false if there is no editor.
     */
    public boolean commit() {
        // Blocks until written. Returns false when nothing has been put yet.
        if (editor == null) { return false; }
        return editor.commit();
    }

    /**
     * Applies pending changes; does nothing if there is no editor.
     */
    public void apply() {
        // Asynchronous write. Nothing happens when nothing has been put yet.
        if (editor == null) { return ; }
        editor.apply();
    }

}
