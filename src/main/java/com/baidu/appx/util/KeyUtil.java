/*
 * Turns bytes into a key of 32 lowercase hex characters, using MD5.
 */
package com.baidu.appx.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class KeyUtil {

    /**
     * The lowercase hex MD5 of the bytes.
     */
    public static String toKey(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // %02x prints a negative byte as its unsigned value with two digits, so -1 gives
                // ff and 10 gives 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this exception is not expected here.
            throw new IllegalStateException(e);
        }
    }
}
