/*
 * Parses one text line into a survey point holding a KP value with easting and northing, using
 * fixed columns for UKOOA lines and otherwise comma, space or tab separated fields. A line that
 * cannot be read leaves kp, e and n at -999, which callers can test for. Depth is never read from
 * the line and stays 0.
 */
package data;

public class kpSegment {

    public double e;
    public double n;
    public double kp;
    public double depth;

    /**
     * The -999 values are set first so that every early return and every failed parse leaves the
     * same sentinels.
     */
    public kpSegment(String str, boolean isUKOOA) {
        this.n = -999;
        this.e = -999;
        this.kp = -999;
        this.depth = 0;

        str = str.trim();
        if (isUKOOA) {
            try {
                // UKOOA fields sit at fixed character ranges of the trimmed line: KP at zero-based
                // characters 17 to 24, easting at 46 to 54 and northing at 55 to 63. A short line
                // throws from substring and falls to the catch.
                Double d = new Double(str.substring(17, 25).trim());
                this.kp = d.doubleValue();
                d = new Double(str.substring(46, 55).trim());
                this.e = d.doubleValue();
                d = new Double(str.substring(55, 64).trim());
                this.n = d.doubleValue();
            } catch (Exception e) {
                this.n = -999;
                this.e = -999;
                this.kp = -999;
            }
        } else {
            String bits[] = null;
            boolean isCsv = false;
            int posn1 = -1;
            int posn2 = -1;
            // Commas take priority over spaces, and tabs are only looked for when neither appears.
            // Fewer than three fields returns with the sentinels still set.
            if (str.contains(",")) {
                bits = str.split(",");
                isCsv = true;
                if (bits.length < 3) {
                    return;
                }
            } else if (str.contains(" ")) {
                bits = str.split(" ");
                isCsv = true;
                if (bits.length < 3) {
                    return;
                }
            } else {
                // The tab branch needs two tabs: KP comes before the first, easting between them
                // and northing after the second.
                posn1 = str.indexOf('\t');
                posn2 = str.indexOf('\t', posn1 + 1);
                if ((posn1 == -1) || (posn2 == -1)) {
                    return;
                }
            }
            if (isCsv) {
                int offset = 0;
                // Only comma separated lines may carry a leading extra column
                if (bits.length == 4 && str.contains(",")) {
                    offset=1;
                }

                try {
                    Double d = new Double(bits[0+offset].trim());
                    this.kp = d.doubleValue();
                    d = new Double(bits[1+offset].trim());
                    this.e = d.doubleValue();
                    d = new Double(bits[2+offset].trim());
                    this.n = d.doubleValue();

                    // A KP above 100000 is taken to mean the columns run easting, northing, KP, so
                    // they are re-read in that order. For example "512345.6,6789012.3,12.5" first
                    // gives kp 512345.6, which triggers the swap to e 512345.6, n 6789012.3, kp
                    // 12.5.
                    if (this.kp > 100000) {
                        d = new Double(bits[0+offset].trim());
                        this.e = d.doubleValue();
                        d = new Double(bits[1+offset].trim());
                        this.n = d.doubleValue();
                        d = new Double(bits[2+offset].trim());
                        this.kp = d.doubleValue();
                    }
                } catch (Exception e) {
                    this.n = -999;
                    this.e = -999;
                    this.kp = -999;
                }
            } else {
                try {
                    Double d = new Double(str.substring(0, posn1).trim());
                    this.kp = d.doubleValue();
                    d = new Double(str.substring(posn1 + 1, posn2).trim());
                    this.e = d.doubleValue();
                    d = new Double(str.substring(posn2 + 1).trim());
                    this.n = d.doubleValue();
                } catch (Exception e) {
                    this.n = -999;
                    this.e = -999;
                    this.kp = -999;
                }
            }
        }
    }
}
