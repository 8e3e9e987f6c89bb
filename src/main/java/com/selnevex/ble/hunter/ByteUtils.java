/*
 * Formats byte arrays as hex text, upper case unless asked otherwise, by delegating to HexUtils.
 */
package com.selnevex.ble.hunter;

public class ByteUtils {

    public static String toHex(byte[] bytes) {
        return toHex(bytes, false);
    }

    public static String toHex(byte[] bytes, boolean lowerCase) {
        return HexUtils.bytesToHex(bytes, lowerCase);
    }
}
