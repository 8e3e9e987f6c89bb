/*
 * Request body for finishing a password reset: the received code, the new password and the
 * username.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class ForgetPasswordVerificationUpload {
    private String code;
    private String newPassword;
    private String username;

    public void setCode(String code) {
        this.code = code;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
