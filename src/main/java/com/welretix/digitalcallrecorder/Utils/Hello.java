/*
 * Static string helpers: two that hand back their input as it is, and a SHA-256 hex digest.
 */
package com.welretix.digitalcallrecorder.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * K and Uns give their argument back unchanged: nothing is decoded. hash is a real hash.
 */
public final class Hello {

    public static String K(String value) {
        return value;
    }

    public static String Uns(String value) {
        return value;
    }

    /**
     * The SHA-256 of the UTF-8 bytes as 64 lower-case hex digits.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0..255 so it prints as two digits,
                // e.g. byte -1 becomes 255, written "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // SHA-256 and UTF-8 are required on every Java platform, so this branch only turns the
            // checked exceptions into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
