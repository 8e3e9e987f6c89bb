/*
 * Immutable request body holding a location type, coordinates and an address, all set once in the
 * constructor.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

public class DefaultLocationUpload {
    private String locationType;
    private double latitude;
    private double longitude;
    private String address;

    public DefaultLocationUpload(String locationType, double latitude, double longitude, String address) {
        this.locationType = locationType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }
}
