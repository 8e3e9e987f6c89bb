/*
 * Sign-up body of username, password and email; each has its own setter, the class requires none
 * of them, and any field left unset stays null.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class SignUpUpload {
    private String username;
    private String password;
    private String email;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
