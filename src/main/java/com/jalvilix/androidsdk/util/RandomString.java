/*
 * Fills one reused buffer with characters chosen uniformly from a 62-symbol alphabet and returns a
 * copy as a String.
 */
package com.jalvilix.androidsdk.util;

import java.security.SecureRandom;

/**
 * Random alphanumeric strings of a fixed length, e.g. request nonces.
 */
public class RandomString {

    private static final char[] SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final char[] buf;

    public RandomString(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }
        buf = new char[length];
    }

    /**
     * Synchronized because all calls share buf; new String copies it, so a returned value is not
     * changed by later calls.
     */
    public synchronized String nextString() {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buf);
    }
}
