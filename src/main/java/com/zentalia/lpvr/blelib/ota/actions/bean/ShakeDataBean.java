/*
 * Builds the handshake and package payloads of an Actions firmware update from a copy of the part
 * list, indexed from 0 by the part number passed in. The part helpers count up from 0 to
 * parts.size() − 1; within a part, packages run from 0 to getPackageCount − 1.
 */
package com.zentalia.lpvr.blelib.ota.actions.bean;

import com.zentalia.lpvr.blelib.ota.actions.utils.ActionsOTADataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The payloads of an Actions update, part by part. Handshake: partIndex(1) partSize(4)
 * packageSize(2) packageCount(2) checksum(4). Package: partIndex(1) packageIndex(2) length(2)
 * bytes. All little-endian.
 */
public class ShakeDataBean {

    public static final int PACKAGE_SIZE = 256;

    private final List<PartInfo> parts;

    public ShakeDataBean(List<PartInfo> parts) {
        this.parts = new ArrayList<>(parts);
    }

    public byte getFirstPartIndex() {
        return 0;
    }

    public byte getNextPartIndex(byte partNum) {
        return (byte) (partNum + 1);
    }

    public boolean isLastPart(byte partNum) {
        // With no parts, size − 1 is −1, so even part 0 counts as the last.
        return partNum >= parts.size() - 1;
    }

    public int getPackageCount(byte partNum) {
        // Ceiling division: a 600-byte part needs (600 + 255) / 256 = 3 packages.
        return (parts.get(partNum).getData().length + PACKAGE_SIZE - 1) / PACKAGE_SIZE;
    }

    public byte[] getShakeData(byte partIndex) {
        byte[] data = parts.get(partIndex).getData();
        int checksum = 0;
        for (byte b : data) {
            // Sums the unsigned byte values; past the int range the sum wraps modulo 2^32.
            checksum += b & 0xFF;
        }
        byte[] shake = new byte[13];
        shake[0] = partIndex;
        putInt(shake, 1, data.length);
        ActionsOTADataUtil.putShort(shake, 5, PACKAGE_SIZE);
        ActionsOTADataUtil.putShort(shake, 7, getPackageCount(partIndex));
        putInt(shake, 9, checksum);
        return shake;
    }

    public byte[] getPackageData(byte partNum, short packageIndex) {
        byte[] data = parts.get(partNum).getData();
        int offset = packageIndex * PACKAGE_SIZE;
        // The final package is short: for 600 bytes, package 2 starts at 512 and carries 88 bytes,
        // 93 in all with its 5-byte header.
        int length = Math.min(PACKAGE_SIZE, data.length - offset);
        byte[] pkg = new byte[5 + length];
        pkg[0] = partNum;
        ActionsOTADataUtil.putShort(pkg, 1, packageIndex);
        ActionsOTADataUtil.putShort(pkg, 3, length);
        System.arraycopy(data, offset, pkg, 5, length);
        return pkg;
    }

    /**
     * Lets go of the firmware once the update is over.
     */
    public void reset() {
        parts.clear();
    }

    /**
     * Writes the value as two 16-bit halves, low half first, at offset and offset + 2.
     */
    private static void putInt(byte[] bytes, int offset, int value) {
        ActionsOTADataUtil.putShort(bytes, offset, value);
        ActionsOTADataUtil.putShort(bytes, offset + 2, value >> 16);
    }
}
