/*
 * Wraps a private SharedPreferences file with typed get, set and remove calls under keys the
 * caller chooses. Every write is committed synchronously before returning, so a stored value is in
 * place before the caller's next step. Missing keys read as 0 or null.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The state of activation location reporting (the provisioning timestamp and the cached
 * payload), kept in its own preferences file so it survives restarts.
 */
final class ActivationLocationSettings {

    private static final String PREFS_NAME = "activation_location";

    private final SharedPreferences mPrefs;

    private ActivationLocationSettings(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * The preferences behind it are shared by the process, so each caller may hold its own
     * instance.
     */
    static ActivationLocationSettings getInstance(Context context) {
        // Returns a new wrapper on each call; all wrappers see the same stored values through the
        // shared preferences.
        return new ActivationLocationSettings(context);
    }

    /**
     * @return the value stored under key, or 0 if none is stored.
     */
    long getLong(String key) {
        return mPrefs.getLong(key, 0);
    }

    void setLong(String key, long value) {
        // commit writes synchronously on the calling thread; its success result is not passed back
        // to the caller.
        mPrefs.edit().putLong(key, value).commit();
    }

    /**
     * @return the value stored under key, or null if none is stored.
     */
    String getString(String key) {
        // A stored value and a missing key are told apart only by null; the same holds for remove
        // followed by a read.
        return mPrefs.getString(key, null);
    }

    void setString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    void remove(String key) {
        mPrefs.edit().remove(key).commit();
    }
}
