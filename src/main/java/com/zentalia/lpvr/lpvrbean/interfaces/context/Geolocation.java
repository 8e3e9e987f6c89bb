/*
 * Builds the geolocation context entry: a timestamp plus a coordinate and an altitude. Both of
 * these are created along with the payload, so callers fill them through the getters and setters
 * without any null checks.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * Geolocation.GeolocationState.
 */
public class Geolocation extends LPAVSContext<Geolocation.Payload> {

    public Geolocation() {
        payload = new Payload();
    }

    public static class Payload {
        /**
         * Null until setTimestamp is called, and its format is whatever string the caller passes.
         */
        private String timestamp;
        /**
         * Created eagerly and with no setter, so getCoordinate and getAltitude never return null.
         * Numbers never set read as 0.0.
         */
        private Coordinate coordinate = new Coordinate();
        private Altitude altitude = new Altitude();

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public Coordinate getCoordinate() {
            return coordinate;
        }

        public Altitude getAltitude() {
            return altitude;
        }
    }

    public static class Coordinate {
        /**
         * Stored exactly as passed, with no conversion or rounding, so a point that was never set
         * reads as 0.0, 0.0.
         */
        private double latitudeInDegrees;
        private double longitudeInDegrees;
        private double accuracyInMeters;

        public void setLatitudeInDegrees(double latitudeInDegrees) {
            this.latitudeInDegrees = latitudeInDegrees;
        }

        public void setLongitudeInDegrees(double longitudeInDegrees) {
            this.longitudeInDegrees = longitudeInDegrees;
        }

        public void setAccuracyInMeters(double accuracyInMeters) {
            this.accuracyInMeters = accuracyInMeters;
        }
    }

    public static class Altitude {
        /**
         * Has its own accuracy field, separate from the coordinate's, so vertical and horizontal
         * accuracy are set independently.
         */
        private double altitudeInMeters;
        private double accuracyInMeters;

        public void setAltitudeInMeters(double altitudeInMeters) {
            this.altitudeInMeters = altitudeInMeters;
        }

        public void setAccuracyInMeters(double accuracyInMeters) {
            this.accuracyInMeters = accuracyInMeters;
        }
    }
}
