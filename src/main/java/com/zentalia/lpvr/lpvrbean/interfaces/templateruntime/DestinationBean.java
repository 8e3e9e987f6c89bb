/*
 * Holds a destination as a name, two address forms and a coordinate. It has no constructor
 * arguments or setters, so its values can only be filled by reflection, as a JSON parser does.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * A navigation destination (Navigation.SetDestination, local search items).
 */
public class DestinationBean {

    private String name;
    private String singleLineDisplayAddress;
    private String multipleLineDisplayAddress;
    /**
     * Null unless it was filled in, so check it before reading the latitude and longitude.
     */
    private CoordinateBean coordinate;

    public String getName() {
        return name;
    }

    public String getSingleLineDisplayAddress() {
        return singleLineDisplayAddress;
    }

    public String getMultipleLineDisplayAddress() {
        return multipleLineDisplayAddress;
    }

    public CoordinateBean getCoordinate() {
        return coordinate;
    }

    public static class CoordinateBean {
        /**
         * Plain degrees, and a value never set reads as 0.0.
         */
        private double latitudeInDegrees;
        private double longitudeInDegrees;

        public double getLatitudeInDegrees() {
            return latitudeInDegrees;
        }

        public double getLongitudeInDegrees() {
            return longitudeInDegrees;
        }
    }
}
