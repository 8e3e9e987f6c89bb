/*
 * Gson model of a speaker's info reply. Every field but mac is filled only by parsing, while
 * setMac lets a caller write the mac afterwards. toString prints every field.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.annotations.SerializedName;

/**
 * The device-information JSON a speaker answers to the get-info frame.
 */
public class DeviceInformation {

    /**
     * For the five annotated fields, Gson accepts either the capitalised key or the lower-case
     * alternate and writes the capitalised one. If a reply held both spellings, the one read last
     * is kept.
     */
    @SerializedName(value = "DeviceName", alternate = {"deviceName"})
    private String deviceName;
    @SerializedName(value = "MainVersion", alternate = {"mainVersion"})
    private String mainVersion;
    @SerializedName(value = "SubVersion", alternate = {"subVersion"})
    private String subVersion;
    @SerializedName(value = "Project", alternate = {"project"})
    private String project;
    @SerializedName(value = "Hardware", alternate = {"hardware"})
    private String hardware;
    /**
     * These four fields have no annotation, so only exact lower-case keys fill them; a capitalised
     * key such as Uuid is not read.
     */
    private String uuid;
    private String mac;
    private String dsp;
    private String profile;

    public String getDeviceName() {
        return deviceName;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public String getProject() {
        return project;
    }

    public String getHardware() {
        return hardware;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    /**
     * The only setter: it lets mac be filled or replaced after parsing, for example when the reply
     * had none.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDsp() {
        return dsp;
    }

    public String getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        // Null fields print as null rather than being skipped.
        return "DeviceInformation{DeviceName=" + deviceName + ", MainVersion=" + mainVersion + ", SubVersion=" + subVersion
                + ", Project=" + project + ", Hardware=" + hardware + ", uuid=" + uuid + ", mac=" + mac + ", dsp=" + dsp + ", profile=" + profile + "}";
    }
}
