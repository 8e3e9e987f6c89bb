/*
 * Mutable notice filled through setters. It records the speaker's current and new versions, the
 * release date and note, the file addresses, whether the speaker reboots, and the OtaEntity behind
 * it. Every field has a setter, and every field but dspUrl also has a getter. toString covers the
 * plain fields and leaves out releaseNote and otaEntity.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * An update notice: the speaker's versions, the newer ones found and where the files are.
 */
public class OtaNotifyEntity {

    private String type;
    private String mainVersion;
    private String subVersion;
    private String newMainVersion;
    private String newSubVersion;
    private String releaseDate;
    /**
     * A single address here, unlike OtaEntity's firmwareUrl list, from which getDownloadUrl picks
     * one.
     */
    private String firmwareUrl;
    /**
     * Has no getter; toString is the one place in this class that reads it.
     */
    private String dspUrl;
    private boolean reboot;
    /**
     * Uses OtaEntity's note type, so a note from the check's answer can be set here as it is, with
     * zhHans and en kept together.
     */
    private OtaEntity.ReleaseNoteBean releaseNote;
    /**
     * Null until setOtaEntity is called; none of this notice's own fields is derived from it here.
     */
    private OtaEntity otaEntity;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public void setSubVersion(String subVersion) {
        this.subVersion = subVersion;
    }

    public String getNewMainVersion() {
        return newMainVersion;
    }

    public void setNewMainVersion(String newMainVersion) {
        this.newMainVersion = newMainVersion;
    }

    public String getNewSubVersion() {
        return newSubVersion;
    }

    public void setNewSubVersion(String newSubVersion) {
        this.newSubVersion = newSubVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getFirmwareUrl() {
        return firmwareUrl;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    public void setDspUrl(String dspUrl) {
        this.dspUrl = dspUrl;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public OtaEntity.ReleaseNoteBean getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(OtaEntity.ReleaseNoteBean releaseNote) {
        this.releaseNote = releaseNote;
    }

    public OtaEntity getOtaEntity() {
        return otaEntity;
    }

    public void setOtaEntity(OtaEntity otaEntity) {
        this.otaEntity = otaEntity;
    }

    @Override
    public String toString() {
        // releaseNote and otaEntity are left out, so a printed notice shows neither the note text
        // nor the full answer.
        return "OtaNotifyEntity{type=" + type + ", mainVersion=" + mainVersion + ", subVersion=" + subVersion
                + ", newMainVersion=" + newMainVersion + ", newSubVersion=" + newSubVersion + ", releaseDate=" + releaseDate
                + ", firmwareUrl=" + firmwareUrl + ", dspUrl=" + dspUrl + ", reboot=" + reboot + "}";
    }
}
