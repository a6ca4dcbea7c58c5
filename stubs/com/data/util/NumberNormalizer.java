/*
 * Stand-in for the phone number normalizer library that the app names, which no registry serves:
 * a number becomes the value of its digits, so "+1 (555) 010-2000" and "15550102000" are one.
 * See README.md.
 */
package com.data.util;

public class NumberNormalizer {

    /** The digits need no tables, so there is nothing to load. */
    public static void init() {
    }

    public long normalize(String number) {
        long value = 0;
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
            }
        }
        return value;
    }
}
