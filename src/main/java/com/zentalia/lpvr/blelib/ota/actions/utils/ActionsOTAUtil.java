/*
 * Static helpers that decode fields of a received update packet and render bytes as hex for
 * logging. They keep no state and index the array directly, so the caller must pass offsets that
 * leave enough bytes.
 */
package com.zentalia.lpvr.blelib.ota.actions.utils;

/**
 * Reads the fields of an Actions update packet: head and key big-endian, the other fields
 * little-endian.
 */
public class ActionsOTAUtil {

    public static short readHeaderShort(byte[] bytes, int offset) {
        // Bytes A2 80 give (0xA2 << 8) | 0x80 = 0xA280, which casts to a negative short and still
        // equals a short constant of the same bits.
        return (short) ((bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF));
    }

    public static short readShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8);
    }

    public static char[] readChars(byte[] bytes, int offset, int count) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // Each byte becomes a char from 0 to 255 on its own, with no multi-byte decoding.
            chars[i] = (char) (bytes[offset + i] & 0xFF);
        }
        return chars;
    }

    public static String formatBytes(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // For a negative byte, %02X prints the unsigned value, so -1 prints FF.
            builder.append(String.format("%02X ", bytes[i]));
        }
        return builder.toString().trim();
    }
}
