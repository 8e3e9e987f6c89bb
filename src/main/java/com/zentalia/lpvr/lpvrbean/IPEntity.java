package com.zentalia.lpvr.lpvrbean;

/**
 * Location by IP address, as the lookup service answers it.
 */
public class IPEntity {

    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
