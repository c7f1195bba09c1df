/*
 * Holds an easting and northing with a flag saying whether they are set; the empty constructor
 * gives (0, 0) marked invalid.
 */
package data;

public class position {

    public double e;
    public double n;
    public boolean valid;

    public position() {
        this.n = 0;
        this.e = 0;
        this.valid = false;
    }

    public position(double ee, double nn, boolean ok) {
        this.e = ee;
        this.n = nn;
        this.valid = ok;
    }
}
