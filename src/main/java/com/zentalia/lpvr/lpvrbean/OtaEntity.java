/*
 * Gson model of the update check's answer. Setters exist only for the firmware and DSP update
 * flags, the download result and the file count. isHasUpdate merges the server's flag with the two
 * settable flags, and getDownloadUrl picks one file address out of firmwareUrl.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The update check's answer for a speaker project, and the local record of its downloaded files.
 */
public class OtaEntity {

    private int status;
    private String project;
    private String remoteMainVersion;
    private String remoteSubVersion;
    private String remoteDspVersion;
    /**
     * hasUpdate comes only from parsing; hasFWUpdate and hasDspUpdate can also be changed through
     * their setters.
     */
    private boolean hasUpdate;
    private boolean hasFWUpdate;
    private boolean hasDspUpdate;
    private String releaseDate;
    private ReleaseNoteBean releaseNote;
    private List<String> firmwareUrl;
    private boolean downloadSuccess;
    private int otaFileCount;

    public int getStatus() {
        return status;
    }

    public String getProject() {
        return project;
    }

    public String getRemoteMainVersion() {
        return remoteMainVersion;
    }

    public String getRemoteSubVersion() {
        return remoteSubVersion;
    }

    public String getRemoteDspVersion() {
        return remoteDspVersion;
    }

    /**
     * The server's verdict, or what the local version comparison found.
     */
    public boolean isHasUpdate() {
        // True if any of the three flags is set. Example: with the server's hasUpdate false,
        // setHasDspUpdate(true) leaves hasFWUpdate false, yet this returns true. It returns false
        // only when all three are false.
        return hasUpdate || hasFWUpdate || hasDspUpdate;
    }

    public boolean isHasFWUpdate() {
        return hasFWUpdate;
    }

    public void setHasFWUpdate(boolean hasFWUpdate) {
        this.hasFWUpdate = hasFWUpdate;
    }

    public boolean isHasDspUpdate() {
        return hasDspUpdate;
    }

    public void setHasDspUpdate(boolean hasDspUpdate) {
        this.hasDspUpdate = hasDspUpdate;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public ReleaseNoteBean getReleaseNote() {
        return releaseNote;
    }

    public List<String> getFirmwareUrl() {
        return firmwareUrl;
    }

    /**
     * The DSP file's address (its name holds cxdish_pack), or the chip firmware's (.ota/.bin).
     */
    public String getDownloadUrl(boolean isDsp) {
        // Returns the first match in list order, or "" when none match; a null firmwareUrl or a
        // null entry throws a NullPointerException. The ternary takes the whole right side as its
        // else branch. In the DSP case only the cxdish_pack test counts; for firmware the name
        // must lack cxdish_pack and end in .ota or .bin, with case ignored. Example:
        // [fw/CXDISH_PACK.bin, fw/main.ota] gives the first entry for isDsp true and the second
        // for false.
        for (String url : firmwareUrl) {
            boolean dsp = url.toLowerCase().contains("cxdish_pack");
            if (isDsp ? dsp : !dsp && (url.toLowerCase().endsWith(".ota") || url.toLowerCase().endsWith(".bin"))) {
                return url;
            }
        }
        return "";
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public void setOtaFileCount(int otaFileCount) {
        this.otaFileCount = otaFileCount;
    }

    public static class ReleaseNoteBean {

        /**
         * The JSON key zh-Hans isn't a legal Java name, so the field is bound to it through the
         * annotation.
         */
        @SerializedName("zh-Hans")
        private String zhHans;
        private String en;

        public String getZhHans() {
            return zhHans;
        }

        public String getEn() {
            return en;
        }
    }
}
