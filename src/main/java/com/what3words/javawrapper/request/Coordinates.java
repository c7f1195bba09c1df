package com.what3words.javawrapper.request;

/**
 * This class represents the coordinates of a point sent with a request.
 */

public class Coordinates {

    private double lat;
    private double lng;

    /**
     * @param lat latitude in degrees
     * @param lng longitude in degrees
     */
    public Coordinates(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
