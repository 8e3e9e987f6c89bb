package com.zentalia.lpvr.lpvrbean;

/**
 * The pairing server's answer about a speaker.
 */
public class CheckMacBean {

    private int status;
    private boolean valid;
    private String type;

    public int getStatus() {
        return status;
    }

    public boolean isValid() {
        return valid;
    }

    public String getType() {
        return type;
    }
}
