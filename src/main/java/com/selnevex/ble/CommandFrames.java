/*
 * Builds the byte frames the app writes to the device: fixed query frames with no parameters, and
 * build methods that place caller values into a per-command template. A frame starts with 00 70,
 * then the command code low byte first (01 80 is command 0x8001), then the parameter length low
 * byte first, with parameters from index 6.
 */
package com.selnevex.ble;

// 帧格式：0x00 0x70 + 命令（2字节）+ 参数长度（2字节，低位在前）+ 参数。
// build 方法直接把参数写入共享的模板数组并返回该数组。
public class CommandFrames {
    // 主动上报指令的 code
    public static final String[] activeCodes = {
            "0C80"
    };

    /**
     * Length bytes 02 00 mean two parameters, so bass lands at index 6 and treble at index 7.
     */
    private static final byte[] setEqTemplate = new byte[]{0x00, 0x70, 0x01, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};

    /**
     * Every call returns the same array, so a later call changes the bytes of a frame already
     * returned if that frame has not yet been written out.
     */
    public static byte[] buildSetEq(byte bass, byte treble) {
        setEqTemplate[6] = bass;
        setEqTemplate[7] = treble;
        return setEqTemplate;
    }

    /**
     * Query frames end at the zero length field and are six bytes long.
     */
    public static final byte[] getEqTemplate = {0x00, 0x70, 0x02, (byte) 0x80, 0x00, 0x00};

    private static final byte[] setVolumeTemplate = new byte[]{0x00, 0x70, 0x03, (byte) 0x80, 0x03, 0x00, 0x00, 0x00, 0x00};

    public static byte[] buildSetVolume(byte sync, byte left, byte right) {
        setVolumeTemplate[6] = sync;
        setVolumeTemplate[7] = left;
        setVolumeTemplate[8] = right;
        return setVolumeTemplate;
    }

    public static final byte[] getVolumeTemplate = {0x00, 0x70, 0x04, (byte) 0x80, 0x00, 0x00};

    private static final byte[] setSoundModeTemplate = new byte[]{0x00, 0x70, 0x05, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};

    public static byte[] buildSetSoundMode(byte soundMode, byte soundDevice) {
        setSoundModeTemplate[6] = soundMode;
        setSoundModeTemplate[7] = soundDevice;
        return setSoundModeTemplate;
    }

    public static final byte[] getSoundModeTemplate = {0x00, 0x70, 0x06, (byte) 0x80, 0x00, 0x00};

    private static final byte[] setAudioSourceTemplate = new byte[]{0x00, 0x70, 0x07, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};

    public static byte[] buildSetAudioSource(byte audioSource, byte mix) {
        setAudioSourceTemplate[6] = audioSource;
        setAudioSourceTemplate[7] = mix;
        return setAudioSourceTemplate;
    }

    public static final byte[] getAudioSourceTemplate = {0x00, 0x70, 0x08, (byte) 0x80, 0x00, 0x00};

    public static final byte[] getDeviceInfoTemplate = {0x00, 0x70, 0x09, (byte) 0x80, 0x00, 0x00};

    private static final byte[] startOtaTemplate = new byte[]{0x00, 0x70, 0x0A, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};

    public static byte[] buildStartOta(byte otaStartType, byte otaWriteType) {
        startOtaTemplate[6] = otaStartType;
        startOtaTemplate[7] = otaWriteType;
        return startOtaTemplate;
    }

    public static final byte[] getDeviceFeatureTemplate = {0x00, 0x70, 0x0B, (byte) 0x80, 0x00, 0x00};

    private static final byte[] powerOnOffTemplate = {0x00, 0x70, 0x0E, (byte) 0x80, 0x01, 0x00, 0x00};

    public static byte[] buildPowerOnOff(byte powerOnOff) {
        powerOnOffTemplate[6] = powerOnOff;
        return powerOnOffTemplate;
    }

    public static final byte[] getPowerOnOffTemplate = {0x00, 0x70, 0x0F, (byte) 0x80, 0x00, 0x00};


}
