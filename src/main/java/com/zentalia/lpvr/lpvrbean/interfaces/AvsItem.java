package com.zentalia.lpvr.lpvrbean.interfaces;

/**
 * A directive from the voice cloud, ready to be executed.
 */
public abstract class AvsItem {

    private String token;

    public AvsItem(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
