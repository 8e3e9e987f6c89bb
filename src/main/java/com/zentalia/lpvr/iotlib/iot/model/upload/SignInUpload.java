/*
 * Sign-in body of username and password; it has setters only and no getters.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class SignInUpload {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
