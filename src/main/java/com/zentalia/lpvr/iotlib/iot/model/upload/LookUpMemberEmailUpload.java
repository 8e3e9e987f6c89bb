/*
 * Lookup body that pairs a username with an email; setters fill it and the class has no getters.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class LookUpMemberEmailUpload {
    private String username;
    private String email;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
