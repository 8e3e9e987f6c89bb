package com.selnevex.ble;

// 帧格式：0x00 0x70 + 命令（2字节）+ 参数长度（2字节，低位在前）+ 参数。
// build 方法直接把参数写入共享的模板数组并返回该数组。
public class CommandFrames {
    // 主动上报指令的 code
    public static final String[] activeCodes = {
            "0C80"
    };

    /**
     * Byte 4 is 0x02 and byte 5 is zero, so two parameter bytes follow at 6 and 7. The command
     * bytes are 0x01 0x80.
     */
    private static final byte[] frame1Template = new byte[]{0x00, 0x70, 0x01, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};

    /**
     * Returns the shared template itself, so a second call overwrites bytes 6-7 of the array
     * returned earlier. Send or copy it before building again.
     */
    public static byte[] buildFrame1(byte first, byte second) {
        frame1Template[6] = first;
        frame1Template[7] = second;
        return frame1Template;
    }

    /**
     * The parameter length is zero, so this frame is only the six header bytes.
     */
    public static final byte[] frame2Template = {0x00, 0x70, 0x02, (byte) 0x80, 0x00, 0x00};

    private static final byte[] frame3Template = new byte[]{0x00, 0x70, 0x03, (byte) 0x80, 0x03, 0x00, 0x00, 0x00, 0x00};

    public static byte[] buildFrame3(byte first, byte second, byte third) {
        frame3Template[6] = first;
        frame3Template[7] = second;
        frame3Template[8] = third;
        return frame3Template;
    }

    public static final byte[] frame4Template = {0x00, 0x70, 0x04, (byte) 0x80, 0x00, 0x00};

    private static final byte[] frame5Template = new byte[]{0x00, 0x70, 0x05, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};

    public static byte[] buildFrame2(byte first, byte second) {
        frame5Template[6] = first;
        frame5Template[7] = second;
        return frame5Template;
    }

    public static final byte[] frame6Template = {0x00, 0x70, 0x06, (byte) 0x80, 0x00, 0x00};

    private static final byte[] frame7Template = new byte[]{0x00, 0x70, 0x07, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};

    public static byte[] buildFrame4(byte first, byte second) {
        frame7Template[6] = first;
        frame7Template[7] = second;
        return frame7Template;
    }

    public static final byte[] frame8Template = {0x00, 0x70, 0x08, (byte) 0x80, 0x00, 0x00};

    public static final byte[] frame9Template = {0x00, 0x70, 0x09, (byte) 0x80, 0x00, 0x00};

    private static final byte[] frame10Template = new byte[]{0x00, 0x70, 0x0A, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};

    public static byte[] buildFrame6(byte first, byte second) {
        frame10Template[6] = first;
        frame10Template[7] = second;
        return frame10Template;
    }

    public static final byte[] frame11Template = {0x00, 0x70, 0x0B, (byte) 0x80, 0x00, 0x00};

    /**
     * One parameter byte, so the frame is seven bytes long.
     */
    private static final byte[] frame14Template = {0x00, 0x70, 0x0E, (byte) 0x80, 0x01, 0x00, 0x00};

    public static byte[] buildFrame14(byte param) {
        frame14Template[6] = param;
        return frame14Template;
    }

    public static final byte[] frame15Template = {0x00, 0x70, 0x0F, (byte) 0x80, 0x00, 0x00};


}
