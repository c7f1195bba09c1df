/*
 * Stores a point's easting, northing, radius and z value, built either from numbers or from a
 * comma-separated text line.
 */
package data;

public class divot {

    public double e;

    public double n;

    public double radius;

    public double z;

    public divot(double de, double dn, double rad, double dz) {
        e = de;
        n = dn;
        radius = rad;
        z = dz;
    }

    /**
     * Expects e,n,radius,z. On a bad or short line it prints the text; fields parsed before the
     * failure keep their values and the rest stay zero.
     */
    public divot(String text) {

        try {

            String[] bits = text.split(",");

            Double d = new Double(bits[0]);

            e = d.doubleValue();

            d = new Double(bits[1]);

            n = d.doubleValue();

            d = new Double(bits[2]);

            radius = d.doubleValue();

            d = new Double(bits[3]);

            z = d.doubleValue();

        } catch (Exception e) {

            System.out.println("Bad divot " + text);

        }

    }

}
