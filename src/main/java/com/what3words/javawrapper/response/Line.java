package com.what3words.javawrapper.response;

/**
 * This class represents a line object.
 */

public class Line {

    /**
     * No method here assigns start or end, so both getters return whatever was stored, possibly
     * null.
     */
    private Coordinates start;
    private Coordinates end;

    /**
     * Gets a {@link Coordinates} - the start of line.
     * @return Coordinate object of the line start
     */
    public Coordinates getStart() {
        return start;
    }

    /**
     * Gets a {@link Coordinates} - the end of line.
     * @return Coordinate object of the line end
     */
    public Coordinates getEnd() {
        return end;
    }
}
