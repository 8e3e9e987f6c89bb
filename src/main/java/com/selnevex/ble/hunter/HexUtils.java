package com.selnevex.ble.hunter;

public class HexUtils {

    /**
     * Two hex digits per byte, no separators: 0A 80 gives "0A80", or "0a80" in lower case.
     */
    public static String bytesToHex(byte[] bytes, boolean lowerCase) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(lowerCase ? "%02x" : "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
