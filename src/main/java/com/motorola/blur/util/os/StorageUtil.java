/*
 * Holds one static helper that broadcasts the storage-full action; the private constructor keeps
 * the class from being instantiated.
 */
package com.motorola.blur.util.os;

import android.content.Context;
import android.content.Intent;

/**
 * Storage helpers.
 */
public class StorageUtil {

    /** Broadcast when a write failed because the device storage is full. */
    public static final String ACTION_STORAGE_FULL = "com.motorola.blur.util.os.Actions.STORAGE_FULL";

    private StorageUtil() {
    }

    /**
     * Tells the device (and the user, through whoever listens) that a write failed because storage
     * is full.
     */
    public static void sendStorageFullIntent(Context context) {
        // A null context sends nothing and raises no error.
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_STORAGE_FULL));
        }
    }
}
