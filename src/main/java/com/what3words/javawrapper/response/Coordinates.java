package com.what3words.javawrapper.response;

/**
 * This class represents a coordinates object of a response.
 */

public class Coordinates {

    /**
     * No method here assigns lat or lng; they are filled from the response.
     */
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
