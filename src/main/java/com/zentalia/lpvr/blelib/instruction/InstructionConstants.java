/*
 * Defines fixed byte arrays as public constants with no logic around them, so each frame is
 * written out in full and editing a value changes exactly what is used.
 */
package com.zentalia.lpvr.blelib.instruction;

public class InstructionConstants {

    /**
     * Every array here has the same layout: a leading byte, then -128, then a count, then 0. The
     * count equals the number of bytes after those four, so resetCommand carries 8 followed by
     * eight zeros. Keep the count in step when editing a payload.
     */
    public static final byte[] ackVersionRequest = new byte[] {4, -128, 1, 0, 2};
    /**
     * Same as the array above except for its final byte.
     */
    public static final byte[] ackVersionRequestAlt = new byte[] {4, -128, 1, 0, 6};
    public static final byte[] resetCommand = new byte[] {1, -128, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] setModeCommand = new byte[] {0, -128, 6, 0, 1, -128, 0, 0, 0, 0};
    public static final byte[] stopCommand = new byte[] {5, -128, 0, 0};
    public static final byte[] setModeWithParamsCommand = new byte[] {0, -128, 7, 0, 4, -128, 0, 0, 1, 0, 2};
    public static final byte[] setModeSimpleCommand = new byte[] {0, -128, 6, 0, 4, -128, 0, 0, 0, 0};
    public static final byte[] pauseCommand = new byte[] {6, -128, 0, 0};
    /**
     * The longest array; its count of 14 matches the fourteen payload bytes that follow.
     */
    public static final byte[] deviceAndroidCommand = new byte[] {8, -128, 14, 0, 100, 101, 118, 105, 99, 101, 58, 97, 110, 100, 114, 111, 105, 100};
    public static final byte[] queryStatusCommand = new byte[] {12, -128, 1, 0, 8};
    public static final byte[] enableNotifyCommand = new byte[] {4, -128, 1, 0, 1};
    /**
     * Differs from the array above only in its leading byte.
     */
    public static final byte[] disableNotifyCommand = new byte[] {5, -128, 1, 0, 1};
    public static final byte[] setModeOneCommand = new byte[] {0, -128, 7, 0, 4, -128, 0, 0, 1, 0, 1};
    /**
     * Identical to resetCommand apart from the leading byte.
     */
    public static final byte[] resetExtendedCommand = new byte[] {10, -128, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] volumeUpCommand = new byte[] {7, -128, 1, 0, 0};
    public static final byte[] playCommand = new byte[] {20, -128, 1, 0, 0};
    public static final byte[] nextCommand = new byte[] {18, -128, 1, 0, 0};
    public static final byte[] previousCommand = new byte[] {21, -128, 1, 0, 0};
    public static final byte[] muteCommand = new byte[] {23, -128, 1, 0, 0};
    public static final byte[] volumeDownCommand = new byte[] {26, -128, 1, 0, 0};
    public static final byte[] sourceSwitchCommand = new byte[] {29, -128, 1, 0, 1};
    public static final byte[] sourceSelectCommand = new byte[] {30, -128, 1, 0, 1};
}
