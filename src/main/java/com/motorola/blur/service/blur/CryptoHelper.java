/*
 * Turns a credential string into Base64 text for the settings db and back. encryptString draws a
 * fresh IV for each call, encrypts with AES in CBC mode and puts the IV in front, and
 * decryptString splits it off again. Both rebuild the same key from a fixed source on every call,
 * so anything encryptString wrote can be read back by decryptString in any later run.
 */
package com.motorola.blur.service.blur;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the device credentials that are backed up to the common settings db, so that
 * _restoreDeviceCredsFromSettings can bring them back after the service's own data is gone.
 * AES/CBC with a random IV put in front of the cipher text, Base64 without line breaks. The key
 * is the SHA-256 of the service's package, so it outlives the service's data.
 */
public class CryptoHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SOURCE = "com.motorola.ccc.cce";
    /**
     * One AES block; CBC needs an IV of exactly this size.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Shared by all calls; each call draws fresh IV bytes from it.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    private CryptoHelper() {
    }

    private static SecretKeySpec _key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes and only the first 16 are kept, so the key is AES-128.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * @throws NullPointerException for a null value, so that a missing credential never
     *         replaces a backed-up one
     */
    public static String encryptString(String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV per call means the same value encrypts to different text each time, so two
        // stored copies can't be compared as strings.
        sRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, _key(), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // For example, a 5-byte value pads to one 16-byte block, giving 32 bytes with the IV and
        // 44 Base64 characters.
        byte[] out = new byte[IV_LENGTH + enc.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * @throws GeneralSecurityException when the value was not made by encryptString
     */
    public static String decryptString(String value) throws GeneralSecurityException {
        byte[] in;
        try {
            in = Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        // A valid value holds the 16-byte IV plus at least one cipher block, so 16 bytes or fewer
        // can't be one.
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, _key(), new IvParameterSpec(in, 0, IV_LENGTH));
        // Padding that doesn't check out, as with wrong or altered input, throws
        // BadPaddingException, which is a GeneralSecurityException.
        byte[] dec = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(dec, StandardCharsets.UTF_8);
    }
}
