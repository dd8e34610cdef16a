/*
 * Holds one static Base64 helper and cannot be instantiated. tob64 turns null into an empty string
 * instead of throwing, so callers can concatenate its result directly.
 */
package com.motorola.blur.service.blur;

import android.util.Base64;

/**
 * Encoding helpers shared by the web-service requests and responses (body signatures and
 * hashes).
 */
public class SRPUtil {

    private SRPUtil() {
    }

    /**
     * Standard Base64 of the bytes on one line (no wrapping), "" for null.
     */
    public static String tob64(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
