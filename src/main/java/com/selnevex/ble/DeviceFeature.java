/*
 * Decodes the device's capability reply into flags and two counters: each feature is one bit in
 * bytes 0 to 4, and bytes 5 and 6 are read as unsigned numbers. fromBytes builds a new object from
 * the raw bytes through the setters, and the rest of the class holds and prints those values.
 */
package com.selnevex.ble;

class DeviceFeature {

    /**
     * Flags default to false and the counters to zero until fromBytes or a setter sets them.
     */
    private boolean supportEQ;
    private boolean supportSyncVolume;
    private boolean supportIndependentVolume;
    private boolean supportDualStereo;
    private boolean supportLeftRightChannel;
    private boolean supportDualStereoConnect;
    private boolean supportDualStereoDisconnect;
    private boolean supportAudioSourceBluetooth;
    private boolean supportMix;
    private boolean supportAuxInOrOptical;
    private boolean supportLineIn;
    private boolean supportOptical;
    private boolean supportPowerOnOff;
    /**
     * Read from byte 5 without sign, so it ranges from 0 to 255.
     */
    private int twsNumber;
    /**
     * Read from byte 6 without sign; this class stores the number without interpreting it.
     */
    private int deviceType;

    /**
     * Each mask is a bit position inside the byte it is applied to, so equal values in different
     * bytes do not clash: bit 0 is EQ in byte 0, sync volume in byte 1, dual stereo in byte 2,
     * Bluetooth source in byte 3 and power in byte 4.
     */
    private static byte OPTICAL_MASK = 1 << 4;
    private static byte POWER_MASK = 1 << 0;
    private static byte EQ_MASK = 1 << 0;
    private static byte SYNC_VOLUME_MASK = 1 << 0;
    private static byte INDEPENDENT_VOLUME_MASK = 1 << 1;
    private static byte DUAL_STEREO_MASK = 1 << 0;
    private static byte LEFT_RIGHT_MASK = 1 << 1;
    private static byte DUAL_STEREO_CONNECT_MASK = 1 << 2;
    private static byte DUAL_STEREO_DISCONNECT_MASK = 1 << 3;
    /**
     * Byte 3 holds the audio-source bits 0 to 4; the optical bit 4 is the mask declared first.
     */
    private static byte AUDIO_SOURCE_BT_MASK = 1 << 0;
    private static byte MIX_MASK = 1 << 1;
    private static byte AUX_OPTICAL_MASK = 1 << 2;
    private static byte LINE_IN_MASK = 1 << 3;

    /**
     * Needs at least seven bytes: a shorter array throws ArrayIndexOutOfBoundsException at the
     * first missing index and no object is returned, and bytes after index 6 are ignored.
     */
    public static DeviceFeature fromBytes(byte[] bytes) {
        DeviceFeature feature = new DeviceFeature();
        // Each test masks one bit and compares the result with the mask, so other bits in the same
        // byte have no effect; the sign bits that appear when the byte is widened to int are
        // cleared by the mask.
        feature.setSupportEQ((bytes[0] & EQ_MASK) == EQ_MASK);
        feature.setSupportSyncVolume((bytes[1] & SYNC_VOLUME_MASK) == SYNC_VOLUME_MASK);
        feature.setSupportIndependentVolume((bytes[1] & INDEPENDENT_VOLUME_MASK) == INDEPENDENT_VOLUME_MASK);
        feature.setSupportDualStereo((bytes[2] & DUAL_STEREO_MASK) == DUAL_STEREO_MASK);
        feature.setSupportLeftRightChannel((bytes[2] & LEFT_RIGHT_MASK) == LEFT_RIGHT_MASK);
        feature.setSupportDualStereoConnect((bytes[2] & DUAL_STEREO_CONNECT_MASK) == DUAL_STEREO_CONNECT_MASK);
        feature.setSupportDualStereoDisconnect((bytes[2] & DUAL_STEREO_DISCONNECT_MASK) == DUAL_STEREO_DISCONNECT_MASK);
        // Example: byte 3 = 0x15 (binary 10101) sets Bluetooth source, aux-or-optical and optical,
        // and leaves mix and line-in false.
        feature.setSupportAudioSourceBluetooth((bytes[3] & AUDIO_SOURCE_BT_MASK) == AUDIO_SOURCE_BT_MASK);
        feature.setSupportMix((bytes[3] & MIX_MASK) == MIX_MASK);
        feature.setSupportAuxInOrOptical((bytes[3] & AUX_OPTICAL_MASK) == AUX_OPTICAL_MASK);
        feature.setSupportLineIn((bytes[3] & LINE_IN_MASK) == LINE_IN_MASK);
        feature.setSupportOptical((bytes[3] & OPTICAL_MASK) == OPTICAL_MASK);
        feature.setSupportPowerOnOff((bytes[4] & POWER_MASK) == POWER_MASK);
        // Masking with 0xFF keeps the unsigned value, so a byte of 0xFF gives 255 instead of -1.
        feature.setTwsNumber(bytes[5] & 0xFF);
        feature.setDeviceType(bytes[6] & 0xFF);
        return feature;
    }

    public boolean isSupportEQ() {
        return supportEQ;
    }

    /**
     * The setters are public and do no checking, so decoded values can be changed after fromBytes.
     */
    public void setSupportEQ(boolean supportEQ) {
        this.supportEQ = supportEQ;
    }

    public boolean isSupportSyncVolume() {
        return supportSyncVolume;
    }

    public void setSupportSyncVolume(boolean supportSyncVolume) {
        this.supportSyncVolume = supportSyncVolume;
    }

    public boolean isSupportIndependentVolume() {
        return supportIndependentVolume;
    }

    public void setSupportIndependentVolume(boolean supportIndependentVolume) {
        this.supportIndependentVolume = supportIndependentVolume;
    }

    public boolean isSupportDualStereo() {
        return supportDualStereo;
    }

    public void setSupportDualStereo(boolean supportDualStereo) {
        this.supportDualStereo = supportDualStereo;
    }

    public boolean isSupportLeftRightChannel() {
        return supportLeftRightChannel;
    }

    public void setSupportLeftRightChannel(boolean supportLeftRightChannel) {
        this.supportLeftRightChannel = supportLeftRightChannel;
    }

    public boolean isSupportDualStereoConnect() {
        return supportDualStereoConnect;
    }

    public void setSupportDualStereoConnect(boolean supportDualStereoConnect) {
        this.supportDualStereoConnect = supportDualStereoConnect;
    }

    public boolean isSupportDualStereoDisconnect() {
        return supportDualStereoDisconnect;
    }

    public void setSupportDualStereoDisconnect(boolean supportDualStereoDisconnect) {
        this.supportDualStereoDisconnect = supportDualStereoDisconnect;
    }

    public boolean isSupportAudioSourceBluetooth() {
        return supportAudioSourceBluetooth;
    }

    public void setSupportAudioSourceBluetooth(boolean supportAudioSourceBluetooth) {
        this.supportAudioSourceBluetooth = supportAudioSourceBluetooth;
    }

    public boolean isSupportMix() {
        return supportMix;
    }

    public void setSupportMix(boolean supportMix) {
        this.supportMix = supportMix;
    }

    public boolean isSupportAuxInOrOptical() {
        return supportAuxInOrOptical;
    }

    public void setSupportAuxInOrOptical(boolean supportAuxInOrOptical) {
        this.supportAuxInOrOptical = supportAuxInOrOptical;
    }

    public boolean isSupportLineIn() {
        return supportLineIn;
    }

    public void setSupportLineIn(boolean supportLineIn) {
        this.supportLineIn = supportLineIn;
    }

    public boolean isSupportOptical() {
        return supportOptical;
    }

    public void setSupportOptical(boolean supportOptical) {
        this.supportOptical = supportOptical;
    }

    public boolean isSupportPowerOnOff() {
        return supportPowerOnOff;
    }

    public void setSupportPowerOnOff(boolean supportPowerOnOff) {
        this.supportPowerOnOff = supportPowerOnOff;
    }

    public int getTwsNumber() {
        return twsNumber;
    }

    public void setTwsNumber(int twsNumber) {
        this.twsNumber = twsNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        // Prints all fifteen fields in declaration order on one line; twsNumber appears under the
        // label isSupportTWSNumber.
        return "DeviceFeature{" +
                "isSupportEQ=" + supportEQ +
                ", isSupportSyncVolme=" + supportSyncVolume +
                ", isSupportIndepentVolume=" + supportIndependentVolume +
                ", isSupportDualStereo=" + supportDualStereo +
                ", isSupportLeftRightChanel=" + supportLeftRightChannel +
                ", isSupportDualStereoConnect=" + supportDualStereoConnect +
                ", isSupportDualStereoDisconnect=" + supportDualStereoDisconnect +
                ", isSupportAudioSourceBlutooth=" + supportAudioSourceBluetooth +
                ", isSupportMIX=" + supportMix +
                ", isSupportAuxInOrOptical=" + supportAuxInOrOptical +
                ", isSupportLineIn=" + supportLineIn +
                ", isSupportOptical=" + supportOptical +
                ", isSupportPowerOnOff=" + supportPowerOnOff +
                ", isSupportTWSNumber=" + twsNumber +
                ", deviceType=" + deviceType +
                '}';
    }
}
