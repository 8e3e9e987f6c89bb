package com.zentalia.lpvr.lpvrbean;

/**
 * Do-not-disturb state of one voice speaker, kept by its mac address.
 */
public class DoNotDisturbEntity {

    private String mac;
    private int state;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
