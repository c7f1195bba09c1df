/*
 * Reads KP records from a text file into an ordered list, and converts between KP with
 * cross-course offset and easting/northing. The constructor loads the file once. calcEN
 * interpolates between consecutive records. calcKPDCC projects a point onto each pair of records
 * through interPoint and keeps the nearest foot. doQC checks KP order and spacing. The bounds
 * fields widen as records load, and both conversions only give results between consecutive records
 * whose KP rises.
 */
package data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.NumberFormat;
import java.util.Vector;

import utils.dvCore;

public class KPfile {

    private Vector<kpSegment> segments;	
    private String filename;
    private String destination;
    public double minE, maxE, minN, maxN;
    public double minKP, maxKP;

    /**
     * A relative fl is resolved against the KPZ directory from dvCore, and filename keeps fl as
     * passed. Load errors are only logged, leaving an empty list.
     */
    public KPfile(String asset, String fl) {
        segments = new Vector<kpSegment>();
        // These are sentinels that the first loaded record replaces; with no records minE stays
        // above maxE.
        minE = minN = 100000000D;
        maxE = maxN = -100000000D;
        minKP = 10000D;
        maxKP = -10000D;

        String dirname = dvCore.getDirectory(asset, dvCore.filetypes.KPZ,
                0, null, false);
        filename = fl;
        loadKPfile(new java.io.File(fl).isAbsolute() ? fl : dirname + fl);
    }

    /**
     * Load file
     */
    private void loadKPfile(String myFile) {
        kpSegment k; 
        BufferedReader br = null;

        try { br = new BufferedReader(new FileReader(myFile));
        } catch (Exception e) {
            dvCore.logger.severe("could not find " + myFile);
            return;
        }

        try {
            // Names ending .uka, in any case, are parsed by kpSegment in its other format.
            boolean ukooa = myFile.toLowerCase().endsWith(".uka");
            String str = "";
            // reading stops at the end of the file or at the first empty line
            while (((str = br.readLine()) != null) && (str.length() > 0)) {
                // Any line containing the letter e, in either case, is skipped without parsing.
                if (!str.toLowerCase().contains("e")) {
                    k = new kpSegment(str, ukooa);
                    // Records with an easting or northing of -999.0 are dropped and leave the
                    // bounds untouched.
                    if ((k.e != -999.0) && (k.n != -999.0)) {
                        segments.addElement(k);
                        if (k.kp < minKP) minKP = k.kp;
                        if (k.kp > maxKP) maxKP = k.kp;
                        if (k.e < minE) minE = k.e;
                        if (k.e > maxE) maxE = k.e;
                        if (k.n < minN) minN = k.n;
                        if (k.n > maxN) maxN = k.n;
                    }

                }
            }
        } catch (Exception e) {
            dvCore.logger.severe("error reading " + myFile + ": " + e);
        } finally {
            try { br.close(); } catch (Exception e) {}
        }
        br = null;
    }

    /**
     * Get an item
     */
    public kpSegment item(int i) {
        if ((i >= 0) && (i < segments.size())) return segments.elementAt(i);
        else return null;
    }

    /**
     * Simple QC on data
     * @return String list of errors
     */
    public String doQC(double kpTolerance) {
        // Each record is checked against the one before. A KP that does not rise, or a repeated
        // position, is reported; otherwise the E/N distance is compared with 1000 times the KP
        // step. Each finding appends "kp;message;", so an empty result means no findings or no
        // records. Example: KP 1.0 to 1.5 over a distance of 480 gives a difference of 20, and
        // 20/480 = 4.17% is reported at kpTolerance 2.
        double dist, difference;
        if (segments.isEmpty()) return "";
        kpSegment kseg = segments.elementAt(0);
        double lastE = kseg.e;
        double lastN = kseg.n;
        double lastKP = kseg.kp;
        String retval = "";
        NumberFormat form = NumberFormat.getInstance();
        form.setMaximumFractionDigits(2);
        for (int lp = 1 ; lp < segments.size(); lp++) {
            kseg = segments.elementAt(lp);
            dist = Math.sqrt((lastE - kseg.e) * (lastE - kseg.e) + 
                    (lastN - kseg.n) * (lastN - kseg.n));
            if (lastKP >= kseg.kp) retval += kseg.kp + ";KPs not in ascending order;";
            if (dist == 0) {
                retval += kseg.kp + ";Same E/N values for two records;";
            }
            else {
                difference = Math.abs(dist - 1000D * (kseg.kp - lastKP));
                if (difference/dist > kpTolerance/100D) {
                    retval += kseg.kp + ";KP vs E/N distance disgree by " + 
                    form.format(100D*difference/dist) + "%;";
                }
            }
            lastE = kseg.e;
            lastN = kseg.n;
            lastKP = kseg.kp;
        }
        return retval;
    }

    /**
     * Get number of items
     */
    public int size() {
        return segments.size();
    }

    /**
     * Return filename
     */
    public String getFilename() {
        return filename;
    }
	
    /**
     * Calculate E/N based on KP
     * @return  position object
     */
    public position calcEN(float kp, float dcc) {
        // Takes the first pair of records whose KPs bracket kp and interpolates linearly; an empty
        // list or a kp outside every pair returns posn as constructed. Example: (0,0) at KP 0 and
        // (1000,0) at KP 1 with kp 0.25 give ratio 0.25 and (250,0).
        position posn = new position();
        if (segments.size()==0) return posn;
        double angle, dn, de, ratio;
        for (int lp=0; lp < segments.size() - 1; lp++) {
            if ((kp >= item(lp).kp) && (kp <= item(lp+1).kp)) {
                ratio = (kp - item(lp).kp)/(item(lp+1).kp-item(lp).kp);
                de = item(lp+1).e - item(lp).e; dn=item(lp+1).n - item(lp).n;
                posn.valid = true;
                posn.e = item(lp).e + (ratio * de);
                posn.n = item(lp).n + (ratio * dn);
                // dcc moves the point perpendicular to the segment, positive to the right of
                // travel. In the example, dcc 10 gives angle 0, so n drops by 10 to -10.
                if (dcc != 0) {
                    // A north or south segment would divide by zero in atan, so the offset goes
                    // straight along easting.
                    if (de==0) {
                        if (dn >= 0) posn.e += dcc;
                        else posn.e -= dcc;
                    }
                    else {
                        angle = Math.atan(dn/ de);
                        double dc = (double)dcc;
                        // atan spans only half a turn, so westward segments flip the sign to keep
                        // a positive dcc on the right.
                        if (de < 0) dc = (double)-dcc;
                        posn.e += dc * Math.sin(angle);
                        posn.n -= dc * Math.cos(angle);
                        if (kp < 0.50) {
                            System.out.println(kp + ", " + (angle*180D/Math.PI) + 
                                    " " + de + " " + dn);
                        }
                    }
                }
                return posn;
            }
        }
        return posn;
    }

    /**
     * Calculate KP and DCC based on E/N
     * @return  position object
     */

    public position calcKPDCC(double e, double n) {
        // Projects (e,n) onto each pair of consecutive records, skipping zero-length pairs and
        // pairs with equal KPs, and keeps the nearest foot whose KP lies within its pair. The DCC
        // returned is that unsigned distance. valid stays false when no foot qualifies, and a
        // point 1000000 or farther from every segment is never accepted.
        boolean valid = false;
        double distance, dx, dy, kp;
        double bestDCC = 1000000;
        double bestKP = 0;
        double dccgrad;
        position p;
        kpSegment startPt, endPt;

        for (int lp=0 ; lp < segments.size() - 1; lp++) {
            startPt = item(lp);
            endPt = item(lp+1);
            dx = (endPt.e - startPt.e); 
            dy = (endPt.n - startPt.n);
            if ((dx != 0) || (dy != 0)) {
                if (startPt.kp != endPt.kp) {
                    // The direction (100, 100/dccgrad) equals (100, -100*dx/dy), which is
                    // perpendicular to (dx,dy). A north-south segment uses dx 0.1 here, nearly
                    // vertical, to avoid dividing by zero; interPoint gets its true dx.
                    dccgrad = -dy/((dx == 0) ? 0.1 : dx);
                    if (dccgrad == 0) dccgrad = 0.00001;
                    // The second line runs through (e,n) perpendicular to the segment, so the
                    // intersection is the foot of the perpendicular, rounded to whole units.
                    p = interPoint(startPt.e, startPt.n, dx, dy, 
                            e, n, 100, 100/dccgrad);
                    if (p.valid) {
                        distance = Math.sqrt((e - p.e) * (e - p.e) +
                                (n - p.n) * (n - p.n));
                        // KP is taken from whichever axis the foot moved along, so a foot at the
                        // start easting, or a north-south segment, uses northing instead.
                        if ((p.e != startPt.e) && (endPt.e != startPt.e)) {
                            if (dx==0) kp = startPt.kp;
                            else kp = startPt.kp + (endPt.kp - 
                                    startPt.kp) * (p.e - startPt.e) / dx;
                        }
                        else {
                            if (dy==0) kp = startPt.kp;
                            else kp = startPt.kp + (endPt.kp - 
                                    startPt.kp) * (p.n - startPt.n) / dy;
                        }
                        // A foot beyond either end of its pair is rejected, so that pair gives no
                        // result for points past its ends.
                        if ((kp >= startPt.kp) && (kp <= endPt.kp)) {
                            if (distance < bestDCC) {
                                bestDCC = distance;
                                bestKP = kp;
                                valid = true;
                            }
                        }
                    }
                }
            }
        }
        return new position(bestKP, bestDCC, valid);
    }
    /**
     * Calculate intercept between two lines
     * @return  position object
     */
    private position interPoint(double xa, double ya, double dxa, double dya, 
            double xb, double yb, double dxb, double dyb) {

        // Each line is written as dx*y - dy*x = c through its point, and both are solved together,
        // rounding by adding 0.5 and truncating. Example: a from (0,0) along (10,0) and b from
        // (5,7) along (100, 10000000) give ca 0, cb -49999300 and det -1e8. So xi = 5.49993
        // truncates to 5, and yi = 0.
        double ca = dxa * ya - dya * xa;
        double cb = dxb * yb - dyb * xb;
        double det = (dxb * dya - dxa * dyb);
        double xi,yi;
        // With det 0 the result is point b truncated to whole units, still flagged valid.
        if (det == 0) {
            // lines are parallel
            xi = (int)xb;
            yi = (int)yb;
        }
        else if (dxa == 0) {
            if ((dya == 0) || (dxb == 0)) return new position(-1,-1,false);
            xi = (int)(-ca/dya + 0.5);
            yi = (int)((cb + dyb * xi)/dxb + 0.5);
        }	
        else if ((dxa == 0) || (det == 0)) return new position(-1,-1,false);
        else {
            xi = (int)((dxa*cb - dxb*ca)/det + 0.5);
            yi = (int)((ca + dya*xi)/dxa + 0.5);
        }
        return new position(xi,yi,true);		
    }

    /**
     * finish
     */
    @Override
    public void finalize() {
        segments.clear();
        segments = null;
    }
    
    /**
     * Return destinatiion of line
     * @return destination text
     */
    public String getDestination() {
        return destination;
    }
    
    /**
     * Set destinatiion of line
     * @param dest new destination
     */
    public void setDestination(String dest) {
        destination = dest;
    }

}
