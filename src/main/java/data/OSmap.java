/*
 * Loads map features for a square area from a SQLite database and renders them into an image. Each
 * addLayer call finds row ids through the table's R-tree, decodes each row's geometry blob into a
 * mapFeature and appends it to features. drawOSmap sets the view state (offsets, zoom, image size)
 * that the pixel conversions and getColour read. It then fills the background and draws the
 * features in the order they were added, so later layers paint over earlier ones. getColour
 * samples the last image drawn, so it needs a drawOSmap call first.
 */
package data;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import utils.dvCore;

public class OSmap {

    private Vector<mapFeature> features;
    /**
     * Query centre and width from the constructor; they bound what addLayer loads, not what is
     * drawn.
     */
    private double cE, cN, size;
    /**
     * View state set by drawOSmap: the negated view centre, plus the zoom in pixels per map unit
     * below, shared by getXpix, getYpix, getEasting and getNorthing.
     */
    private double navXoff, navYoff;
    private String filename; 
    /**
     * Every geometry blob goes through this one shared 512 KiB buffer. Reads fill it up to its
     * size, so at most that many bytes per blob are used.
     */
    private byte[] bytes = new byte[512*1024];
    /**
     * Image size and its halves. They stay 0 until drawOSmap runs, so getColour returns OSwhite
     * before then.
     */
    private int xsize, ysize, xsize2, ysize2;
    private double navZoom = 1D;
    private BufferedImage image = null;

    public static final Color osGridColour = new Color(8, 183, 232);
    public static final Color OSwhite = new Color(252, 252, 250);
    public static final Color OSwaterColor = new Color(216, 248, 248);

    /**
     * Constructor
     * @param fname filename
     * @param e centre easting
     * @param n centre northing
     * @param squareSize size of area (m)
     */
    public OSmap(String fname, double e, double n, double squareSize) {
        // Nothing is opened here; exists and addLayer use the path later.
        filename = dvCore.codebase + "system/" + fname;
        cE = e; cN = n; size = squareSize;
        features = new Vector<mapFeature>();
    }
    /**
     * Does database exist
     * @return true though if exists
     */
    public boolean exists() {
        // Only logs and returns false when the file is missing; addLayer does not call this.
        File fl = new File(filename);
        if (!fl.exists()) {
            dvCore.logger.severe("SQL database not found : " + filename);
            return false;
        }
        return true;
    }
    /**
     * Add items
     * @param tableName name of table
     * @param fType What feature type is it
     * @param pType what point type is it 
     */
    public void addLayer(String tableName, mapFeature.featureType fType, mapFeature.pointType pType) {
        // Reads one table whose R-tree index is named rtree_ followed by the table name and _geom.
        // Errors are logged with the stack trace and leave any features already added.
        Vector<Integer> id = new Vector<Integer>();
        Connection sqlConn = null;
        Statement sqlStmt = null;
        ResultSet results;
        String sql, rtreeName = "rtree_" + tableName + "_geom";
        // The window reaches 2000 past half the square each way: size 10000 at easting 400000
        // gives 393000 to 407000.
        double size2 = size / 2.0 + 2000.0;
        float lowE = (float)(cE - size2); float highE = (float)(cE + size2);
        float lowN = (float)(cN - size2); float highN = (float)(cN + size2);
        float llowE, lhighE, llowN, lhighN;
        try {
            sqlConn = DriverManager.getConnection("jdbc:sqlite:" + filename);
            sqlStmt = sqlConn.createStatement();
            // Woodland also drops any item whose box spans 9000 or more in either direction.
            if (tableName.equals("woodland")) {
                sql = "SELECT id FROM " + rtreeName + " WHERE (minx <= " +
                    highE + " AND " + lowE + " <= maxx) AND" +
                    " (miny <= " + highN + " AND " + lowN + " <= maxy) AND " +
                    " (maxy-miny < 9000) AND (maxx-minx < 9000)";
            }
            else if (tableName.equals("land")) {
                // Land uses a much wider window of size plus 20000 on each side, so size 10000
                // gives plus or minus 30000 around the centre.
                llowE = (float)(cE - (size + 20000.0)); 
                lhighE = (float)(cE + size + 20000.0);
                llowN = (float)(cN - (size + 20000.0)); 
                lhighN = (float)(cN + size + 20000.0);
                sql = "SELECT id FROM " + rtreeName + " WHERE (minx <= " +
                    lhighE + " AND " + llowE + " <= maxx) AND" +
                    " (miny <= " + lhighN + " AND " + llowN + " <= maxy)";
            }
            else {
                sql = "SELECT id FROM " + rtreeName + " WHERE (minx <= " +
                    highE + " AND " + lowE + " <= maxx) AND" +
                    " (miny <= " + highN + " AND " + lowN + " <= maxy)";
            }
            results = sqlStmt.executeQuery(sql);

            boolean valid;
            // All ids are collected before any geometry query, because executing another query on
            // the same Statement closes this ResultSet.
            do {
                valid = results.next();
                if (valid) id.add(results.getInt(1));
            }
            while (valid);
            for (int lp=0; lp < id.size(); lp++) {
                sql = "SELECT geom FROM " + tableName + " WHERE (id=" + 
                    (id.elementAt(lp)) + ")";
                results = sqlStmt.executeQuery(sql);
                valid = results.next();
                if (valid) { // we have the geom column
                    int offset;
                    InputStream input = results.getBinaryStream("geom");
                    int length = 0, got;
                    // Copies the blob into the shared buffer until it is full or the stream ends.
                    while ((length < bytes.length) &&
                        ((got = input.read(bytes, length, bytes.length - length)) > 0)) length += got;
                    if (length > 16) {
                        int numCoords;
                        // The coordinate count is a little-endian unsigned short. For polygons it
                        // sits at byte 49 with coordinates from 53; otherwise it sits at byte 45
                        // with coordinates from 49. Each coordinate is two little-endian doubles,
                        // 16 bytes.
                        if (pType == mapFeature.pointType.Polygon) {
                            numCoords = dvCore.readLEushort(bytes, 49); 
                            offset = 53;
                        }
                        else {
                            numCoords = dvCore.readLEushort(bytes, 45); 
                            offset = 49;
                        }
                        // A blob too short for its declared count is logged and skipped, so
                        // decoding never reads past the bytes copied.
                        if (offset + numCoords * 16 > length) {
                            dvCore.logger.severe("short SQL OS blob");
                            continue;
                        }
                        float e, n;
                        float[][] pts = new float[numCoords][2];
                        mapFeature mf;
                        // Polygons keep every vertex, including those outside the query window.
                        if (pType == mapFeature.pointType.Polygon) {
                            for (int pos = 0; pos < numCoords; pos++) {
                                e = (float)dvCore.readLEDouble(bytes, offset);
                                n = (float)dvCore.readLEDouble(bytes, offset+8);
                                offset += 16;
                                pts[pos][0] = e; pts[pos][1] = n;
                            }
                            mf = new mapFeature(fType, pType, pts);
                        }
                        else {
                            int posn = 0;
                            for (int pos = 0; pos < numCoords; pos++) {
                                e = (float)dvCore.readLEDouble(bytes, offset);
                                n = (float)dvCore.readLEDouble(bytes, offset+8);
                                offset += 16;
                                // Line points outside the window are dropped, and the array is
                                // then shrunk: 5 points with 3 inside become an array of 3.
                                if ((e >= lowE) && (e <= highE) &&
                                    (n >= lowN) && (n <= highN)) {
                                    pts[posn][0] = e;
                                    pts[posn++][1] = n;
                                }
                                // a negative easting marks a break in the line
                                else if ((posn > 0) && (pts[posn-1][0] > 0))
                                    pts[posn-1][0] = -pts[posn-1][0];
                            }
                            if (posn < numCoords) {
                                float[][] pts2 = new float[posn][2];
                                for (int p = 0; p < posn; p++) {
                                    pts2[p][0] = pts[p][0];
                                    pts2[p][1] = pts[p][1];
                                }
                                mf = new mapFeature(fType, pType, pts2);
                            }
                            else mf = new mapFeature(fType, pType, pts);
                        }			
                        features.add(mf);
                    }
                    else dvCore.logger.severe("short SQL OS blob");
                }
            }
            sqlStmt.close(); sqlConn.close();
            id.clear();
        }
        catch (Exception ex) {
            dvCore.logger.severe("SQL OS error " + tableName + " " + fType + ", " + pType);
            ex.printStackTrace();
        }
        finally {
            try {
                if (sqlStmt != null) sqlStmt.close();
                if (sqlConn != null) sqlConn.close();
            }
            catch (Exception ex) { }
        }
    }

    /**
     * Get colour of polygon
     * @param e OS easting
     * @param n OS northing
     * @return color 
     */
    public Color getColour(double e, double n) {
        // Reads the pixel drawn at (e,n) in the last image; points off the image give OSwhite.
        int px = getXpix(e);
        if ((px < 0) || (px >= xsize)) return OSwhite;
        int py = getYpix(n);
        if ((py < 0) || (py >= ysize)) return OSwhite;
        // Only the red, green and blue bytes are kept, so the returned colour is opaque.
        int c = image.getRGB(px,py);
        int  r = (c >> 16) & 0x000000ff;
        int  g = (c >>  8) & 0x000000ff;
        int  b =  c        & 0x000000ff;
        return new Color(r, g, b);
    }

    /**
     * draw map
     * @return image of part
     */
    public BufferedImage drawOSmap(boolean antiAliasing, int xpix, int ypix,
        double ce, double cn, double zoom) {
        // This uses the zoom of this call.
        boolean showDetail = zoom > 0.04;
        // Draws into a new xpix by ypix image centred on (ce,cn), with zoom in pixels per map
        // unit. Any earlier image is flushed, and this view state stays in force for later
        // getColour calls.
        navXoff = -ce; navYoff = -cn; navZoom = zoom;
        xsize = xpix; ysize = ypix; xsize2 = xsize / 2; ysize2 = ysize / 2; 
        if (image != null) image.flush();
        image = new BufferedImage(xsize, ysize, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // The drawing bounds are the image corners converted back to easting/northing and widened
        // by 6000, so features starting just off screen still draw.
        double margin = 6000;
        mapFeature mf;
        float OSminE = (float)(getEasting(0) - margin);
        float OSmaxE = (float)(getEasting(xsize) + margin);
        float OSminN = (float)(getNorthing(ysize) - margin);
        float OSmaxN = (float)(getNorthing(0) + margin);
        Graphics2D g2d = (Graphics2D)g;
        int px, py;
        float e, n;
        Stroke defaultStroke = g2d.getStroke();   
        Stroke thickStroke = new BasicStroke(3f);
        boolean thicker;
        if (antiAliasing) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        }

        g.setColor(OSwaterColor);
        g.fillRect(0, 0, xsize, ysize);

        for (int lp=0 ; lp < features.size(); lp++) {
            mf = features.elementAt(lp);
            if (mf.pType == mapFeature.pointType.Line) {
                thicker = ((mf.fType == mapFeature.featureType.RoadA) ||
                    (mf.fType == mapFeature.featureType.RoadB) || 
                    (mf.fType == mapFeature.featureType.RoadC) || 
                    (mf.fType == mapFeature.featureType.Railway) || 
                    (mf.fType == mapFeature.featureType.Water));
                // Roads, railways and water get the 3-pixel stroke only when showDetail is set;
                // without it, contours are skipped altogether.
                if (thicker && showDetail) g2d.setStroke(thickStroke);
                else g2d.setStroke(defaultStroke);

                for (int p=0; p < mf.points.length-1; p++) {
                    if ((showDetail) || (mf.fType != mapFeature.featureType.Countour)) {
                        e = mf.points[p][0];
                        // A segment is drawn only if its start lies inside the bounds. Its end is
                        // taken through Math.abs, so it still reaches a point whose easting was
                        // negated as a break. A segment starting from a negated easting is skipped
                        // whenever that value is at or below OSminE.
                        if ((e > OSminE) && (e < OSmaxE)) {
                            n = mf.points[p][1];
                            if ((n > OSminN) && (n < OSmaxN)) {
                                g.setColor(mf.getColor()); 
                                g2d.setColor(mf.getColor());
                                int ePix = getXpix(e), nPix = getYpix(n);
                                int ePix2 = getXpix(Math.abs(mf.points[p+1][0])),
                                nPix2 = getYpix(mf.points[p+1][1]);
                                g.drawLine(ePix, nPix, ePix2, nPix2);
                            }
                        }
                    }
                }
            }
            else { // polygon
                int[] xp, yp;
                e = mf.points[0][0];
                // Land polygons skip the bounds test and are always filled.
                if (mf.fType == mapFeature.featureType.Land) {
                    n = mf.points[0][1];
                    px = getXpix(e); 
                    py = getYpix(n);
                    xp = new int[mf.points.length];
                    yp = new int[mf.points.length];
                    for (int p=0; p < mf.points.length; p++) {
                        xp[p] = getXpix(mf.points[p][0]); 
                        yp[p] = getYpix(mf.points[p][1]);
                    }
                    g.setColor(mf.getColor());
                    g.fillPolygon(xp, yp, mf.points.length);
                    continue;
                }
                else if ((e <= OSminE) || (e >= OSmaxE)) continue;
                else {
                    n = mf.points[0][1];
                    if ((n <= OSminN) || (n >= OSmaxN)) continue;
                    else {
                        px = getXpix(e); 
                        py = getYpix(n);
                        xp = new int[mf.points.length];
                        yp = new int[mf.points.length];
                        for (int p=0; p < mf.points.length; p++) {
                            xp[p] = getXpix(mf.points[p][0]); 
                            yp[p] = getYpix(mf.points[p][1]);
                        }
                        g.setColor(mf.getColor());
                        g.fillPolygon(xp, yp, mf.points.length);
                    }
                }
            }
        }
        g2d.setStroke(defaultStroke);
        return image;
    }
    /**
     * Get X pixel position
     * @return get pixel position
     */
    private int getXpix(double e) { 
        // Example: centre easting 400000, zoom 0.05 and width 800 give xsize2 400, so easting
        // 401000 maps to 50 + 400 = 450.
        return (int)((e + navXoff) * navZoom) + xsize2;
        }
    /**
     * Get Y pixel position
     * @return get pixel position
     */
    private int getYpix(double n) { 
        // Northing grows upward on the map while pixel rows grow downward, hence the subtraction
        // from the centre row.
        return ysize2 - (int)((n + navYoff) * navZoom);
        }
    /**
     * Get easting for pixel position
     * @return easting
     */
    private double getEasting(int x) { 
        // Inverse of getXpix apart from truncation: x 450 in the example above gives
        // (450-400)/0.05 + 400000 = 401000.
        return   (x - xsize/2) / navZoom - navXoff;
        }
    /**
     * Get northing for pixel position
     * @return northing
     */
    private double getNorthing(int y) { 
        return (ysize/2 - y) / navZoom - navYoff;
        }

    /**
     * Get vector of features
     * @return features - as Vector 
     */
    public Vector getFeatures() {
        // Returns the list itself, so changes made through it reach drawOSmap.
        return features;
    }


}
