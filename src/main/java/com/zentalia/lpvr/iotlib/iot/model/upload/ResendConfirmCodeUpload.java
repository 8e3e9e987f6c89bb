/*
 * Body holding only a username, written by its setter and never read here.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class ResendConfirmCodeUpload {
    private String username;

    public void setUsername(String username) {
        this.username = username;
    }
}
