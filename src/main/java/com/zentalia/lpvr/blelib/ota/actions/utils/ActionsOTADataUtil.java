package com.zentalia.lpvr.blelib.ota.actions.utils;

/**
 * Builds and checks Actions update packets. A packet is a 16-byte header and the payload:
 * head (A1 80 app to speaker, A2 80 speaker to app), the length of what follows (LE), key
 * (group, id), total length (LE), payload length (LE), reserved0 (LE), payload checksum (LE,
 * the sum of the payload bytes), reserved1 (LE). Groups: 3 query, 4 command, 5 answer; ids 112..116.
 */
public class ActionsOTADataUtil {

    public static final short HEAD_SEND = (short) 0xA180;
    public static final short HEAD_RECEIVE = (short) 0xA280;
    public static final int HEADER_LENGTH = 16;

    public static boolean isValidHead(short head) {
        return head == HEAD_SEND || head == HEAD_RECEIVE;
    }

    public static boolean isValidKey(short key) {
        int group = key >> 8 & 0xFF;
        int id = key & 0xFF;
        return group >= 3 && group <= 5 && id >= 112 && id <= 116;
    }

    public static int makeKey(int group, int id) {
        return group << 8 | id;
    }

    public static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFF;
    }

    public static byte[] buildPacket(int key, int reserved0, int reserved1, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        int total = HEADER_LENGTH + dataLength;
        byte[] packet = new byte[total];
        putHeaderShort(packet, 0, HEAD_SEND);
        putShort(packet, 2, total - 4);
        putHeaderShort(packet, 4, key);
        putShort(packet, 6, total);
        putShort(packet, 8, dataLength);
        putShort(packet, 10, reserved0);
        putShort(packet, 12, data == null ? 0 : checksum(data));
        putShort(packet, 14, reserved1);
        if (data != null) {
            System.arraycopy(data, 0, packet, HEADER_LENGTH, dataLength);
        }
        return packet;
    }

    private static void putHeaderShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    public static void putShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
    }
}
