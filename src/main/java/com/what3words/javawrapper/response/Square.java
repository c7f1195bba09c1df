package com.what3words.javawrapper.response;

/**
 * This class represents a square object.
 */

public class Square {
    /**
     * No method here assigns either corner, so both getters return whatever was stored, possibly
     * null.
     */
    private Coordinates southwest;
    private Coordinates northeast;

    /**
     * The southwest corner of the square.
     * @return south west corner of square.
     */
    public Coordinates getSouthwest() {
        return southwest;
    }

    /**
     * The northeast corner of the square.
     * @return north east corner of the square.
     */
    public Coordinates getNortheast() {
        return northeast;
    }
}
