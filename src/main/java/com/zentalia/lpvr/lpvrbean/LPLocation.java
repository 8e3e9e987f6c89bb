/*
 * Mutable holder of four location values. Until its setters run, every field reads 0, so a fresh
 * LPLocation sits at 0,0 and can't be told apart from a real fix there. accuracy is a float, while
 * the other three are doubles.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * The phone's last known location.
 */
public class LPLocation {

    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
