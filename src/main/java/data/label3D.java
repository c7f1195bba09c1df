/*
 * Describes a text label placed at a 3D point with a font height and an RGB colour, built either
 * from values or from a saved "LABEL3D" line. saveString writes the same field order that the
 * string constructor reads, so a label can be written and read back.
 */
package data;

import utils.dvCore;

public class label3D {

    public String text;
    public float x;
    public float y;
    public float z;
    public double fontHeight;
    public int r;
    public int g;
    public int b;

    public label3D(String txt, double height, float xx, float yy, float zz, int red, int green, int blue) {
        this.text = txt;
        this.fontHeight = height;
        this.x = xx;
        this.y = yy;
        this.z = zz;
        this.r = red;
        this.g = green;
        this.b = blue;
    }

    public label3D(String str) {
        // If any field is missing or malformed, the fields set before it keep their values and the
        // rest stay at Java defaults (null text, zeros). Only a log entry marks the failure.
        try {
            // Skips the eight characters of "LABEL3D " that saveString writes before the fields.
            str = str.substring(8); // Trim the header off
            String[] bits = str.split(",");
            this.text = bits[0].trim();
            Double d = new Double(bits[1].trim());
            this.fontHeight = d.doubleValue();
            d = new Double(bits[2].trim());
            this.x = (float) d.doubleValue();
            d = new Double(bits[3].trim());
            this.y = (float) d.doubleValue();
            d = new Double(bits[4].trim());
            this.z = (float) d.doubleValue();
            // Colour parts are parsed as integers, so a decimal value in these fields throws into
            // the catch.
            Integer i = new Integer(bits[5].trim());
            this.r = i.intValue();
            i = new Integer(bits[6].trim());
            this.g = i.intValue();
            i = new Integer(bits[7].trim());
            this.b = i.intValue();
        } catch (Exception e) {
            dvCore.logger.severe("Error loading 3D label from data sheet");
        }
    }

    public String saveString() {
        return "LABEL3D " + this.text + ", " + this.fontHeight + ", " + this.x + ", " + this.y + ", " + this.z + ", " + this.r + ", " + this.g + ", " + this.b + "\n";
    }
}
