package com.obvefen.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the rewards SDK's hash helper: the digest of a text as lower-case hex, so it can
 * be a disk cache key.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * @param algorithm a MessageDigest name such as "MD5"; an unknown one is a programming error
     *            and throws IllegalArgumentException
     */
    public static String hash(String text, String algorithm) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
