/*
 * Turns bytes into hex text, two digits per byte, in lower case by default or in upper case on
 * request; an empty array gives an empty string.
 */
package com.zentalia.lpvr.utils;

public class HexUtil {
    private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] DIGITS_UPPER = "0123456789ABCDEF".toCharArray();

    public static String encodeHexStr(byte[] data) {
        return encodeHexStr(data, true);
    }

    public static String encodeHexStr(byte[] data, boolean toLowerCase) {
        char[] digits = toLowerCase ? DIGITS_LOWER : DIGITS_UPPER;
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first: byte 0xA5 (-91) masks to 0xA0 and shifts to 10, giving
            // 'a', and the low nibble 5 gives '5', so the result is "a5".
            out[2 * i] = digits[(data[i] & 0xF0) >>> 4];
            out[2 * i + 1] = digits[data[i] & 0x0F];
        }
        return new String(out);
    }
}
