/*
 * Location body fixed at construction: latitude, longitude and device id are set once, and there
 * are no setters or getters to change or read them.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class LocationUpload {
    private double latitude;
    private double longitude;
    private String deviceUid;

    public LocationUpload(double latitude, double longitude, String deviceUid) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.deviceUid = deviceUid;
    }
}
