/*
 * Verification body carrying a username and a code, both strings set through setters, with no
 * getters.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class VerificationUpload {
    private String username;
    private String code;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
