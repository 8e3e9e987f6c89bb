/*
 * Token refresh body holding a refresh token and a username, each set separately, with no getters.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class RefreshTokenUpload {
    private String refreshToken;
    private String username;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
