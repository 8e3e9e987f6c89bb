package com.zentalia.lpvr.lpvrbean;

/**
 * The other party of a call.
 */
public class CallEntity {

    private String displayName;

    public CallEntity(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
