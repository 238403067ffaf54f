/*
 * Computes MD5 digests of the UTF-8 bytes of text and renders bytes as lowercase hex, two digits
 * per byte.
 */
package com.wiyun.offer.util;

import java.security.MessageDigest;

/**
 * MD5 digests of text (UTF-8) and their hex text.
 */
public final class HashUtils {

    private HashUtils() {
    }

    public static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf drops the sign bits that shifting a negative byte brings in, so
            // byte 0xAB gives "a" then "b".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
