/*
 * Wraps one SharedPreferences file as a string store. Reads give null or the given default when a
 * key is absent, and writes go through apply.
 */
package com.pelverio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String preferences in the app's private "edp" file.
 */
public class Prefs {

    private final SharedPreferences mPrefs;

    public Prefs(Context context) {
        mPrefs = context.getSharedPreferences("edp", Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent.
     */
    public String get(String key) {
        return mPrefs.getString(key, null);
    }

    public String get(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public void set(String key, String value) {
        // apply updates the values in memory at once, so a get right after sees them, and writes
        // to disk later.
        mPrefs.edit().putString(key, value).apply();
    }

    public void clear() {
        mPrefs.edit().clear().apply();
    }

}
