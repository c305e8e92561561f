/*
 * Provides a NetworkCache that keeps nothing. Its SharedPreferences answers every read with the
 * caller's default, reports no keys and returns a null editor, while every write method is
 * overridden to do nothing. It can stand in wherever a NetworkCache is expected, but values read
 * back are always the defaults.
 */
package com.telvorio.api.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.Set;

public class ThrowAwayNetworkCache extends NetworkCache {
    public ThrowAwayNetworkCache(Context context) {
        // edit() on these prefs returns null. Any NetworkCache method that reaches the editor must
        // therefore stay overridden here, or the base put methods would dereference a null editor.
        super(context, new SharedPreferences() {
            @Override
            public Map<String, ?> getAll() {
                // Returns null rather than an empty map, so callers must check for null before
                // iterating.
                return null;
            }

            @Nullable
            @Override
            public String getString(String s, String s2) {
                // Each getter echoes its default argument; for example, getInt("count", 5) gives
                // 5.
                return s2;
            }

            @Nullable
            @Override
            public Set<String> getStringSet(String s, Set<String> set) {
                return set;
            }

            @Override
            public int getInt(String s, int i) {
                return i;
            }

            @Override
            public long getLong(String s, long l) {
                return l;
            }

            @Override
            public float getFloat(String s, float v) {
                return v;
            }

            @Override
            public boolean getBoolean(String s, boolean b) {
                return b;
            }

            @Override
            public boolean contains(String s) {
                return false;
            }

            @Override
            public Editor edit() {
                return null;
            }

            @Override
            public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {

            }

            @Override
            public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {

            }
        });
    }

    /**
     * The hooks are emptied too, so no base-class path stores or uses the null editor.
     */
    @Override
    protected synchronized void onPrePut() {
        // No-Op
    }

    @Override
    protected synchronized void onPutAndCommit() {
        // No-Op
    }

    @Override
    protected synchronized void onPut() {
        // No-Op
    }

    /**
     * The covariant return type keeps chained calls typed as ThrowAwayNetworkCache.
     */
    @Override
    public ThrowAwayNetworkCache clear() {
        // No-Op
        return this;
    }

    @Override
    public ThrowAwayNetworkCache remove(String key) {
        // No-Op
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putStringSet(@Nullable String key, @Nullable Set<String> value) {
        // No-Op
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putBoolean(@Nullable String key, boolean value) {
        // No-Op
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putFloat(@Nullable String key, float value) {
        // No-Op
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putLong(@Nullable String key, long value) {
        // No-Op
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putInt(@Nullable String key, int value) {
        // No-Op
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putString(@Nullable String key, @Nullable String value) {
        // No-Op
        return this;
    }

    /**
     * Returns false, the same value the base class gives when it has no editor.
     */
    @Override
    public boolean commit() {
        // No-Op
        return false;
    }

    @Override
    public void apply() {
        // No-Op
    }
}
