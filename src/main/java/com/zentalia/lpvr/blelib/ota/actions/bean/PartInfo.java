/*
 * Loads one firmware file into memory and splits it into a module number and image bytes. parse()
 * must run before the getters, which return null until then.
 */
package com.zentalia.lpvr.blelib.ota.actions.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One part of an Actions firmware file. A file that starts with "AOTA" carries the module number
 * it is built for (8 ASCII bytes) before the image; any other file is one plain partition.
 */
public class PartInfo {

    public static final String MAGIC = "AOTA";
    public static final String PLAIN_PARTITION = "普通分区";

    private final String firmwarePath;
    private String moduleNum;
    private byte[] data;

    public PartInfo(String firmwarePath) {
        this.firmwarePath = firmwarePath;
    }

    public void parse() throws Exception {
        File file = new File(firmwarePath);
        // The whole file goes into one array sized from its length; read() can return fewer bytes
        // than asked for, hence the loop, and an early end of stream throws.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    throw new IOException("short firmware file " + firmwarePath);
                }
                read += n;
            }
        }
        // A file shorter than 12 bytes can't hold the header and is taken as a plain partition.
        // For example, a 1036-byte AOTA file gives a trimmed module number from bytes 4 to 11 and
        // 1024 image bytes.
        if (bytes.length >= 12 && MAGIC.equals(new String(bytes, 0, 4, StandardCharsets.US_ASCII))) {
            moduleNum = new String(bytes, 4, 8, StandardCharsets.US_ASCII).trim();
            data = Arrays.copyOfRange(bytes, 12, bytes.length);
        } else {
            moduleNum = PLAIN_PARTITION;
            data = bytes;
        }
        // Both branches end here, so a header-only AOTA file and a zero-length file both fail.
        if (data.length == 0) {
            throw new IOException("empty firmware " + firmwarePath);
        }
    }

    public String getModuleNum() {
        return moduleNum;
    }

    public byte[] getData() {
        return data;
    }
}
