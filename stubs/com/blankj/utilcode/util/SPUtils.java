// Stand-in for utilcode's SPUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtils {
    private final SharedPreferences sp;

    private SPUtils(String name) {
        sp = Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new wrapper and uses the name as given; utilcode caches one instance per
     * name and maps a blank name to a default file.
     */
    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    public void put(String key, String value) {
        put(key, value, false);
    }

    public void put(String key, String value, boolean isCommit) {
        done(sp.edit().putString(key, value), isCommit);
    }

    public void put(String key, int value) {
        done(sp.edit().putInt(key, value), false);
    }

    public void put(String key, long value) {
        done(sp.edit().putLong(key, value), false);
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public void remove(String key) {
        remove(key, false);
    }

    public void remove(String key, boolean isCommit) {
        done(sp.edit().remove(key), isCommit);
    }

    public void clear() {
        done(sp.edit().clear(), false);
    }

    private static void done(SharedPreferences.Editor editor, boolean isCommit) {
        if (isCommit) editor.commit();
        else editor.apply();
    }
}
