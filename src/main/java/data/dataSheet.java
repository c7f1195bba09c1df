/*
 * Holds one datasheet record: display settings, hotspot links, 3D labels, an event file, event
 * overlays and KP files, plus the view state that maps between screen pixels and world
 * coordinates. Overlay and KP file names are kept as comma-separated strings. loadKPfiles and
 * loadEventOverlayFiles turn those strings into loaded objects, and updateNavExtents then fits
 * offsets and scale around what was loaded. Click handlers convert a pixel through that same
 * offset and scale before searching links, KP files or overlay events, so screen size, offsets and
 * scale must be set first. save writes the record as tagged lines ended by a blank line.
 */
package data;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Vector;

import utils.dvCore;

public class dataSheet {

    /**
     * Four-digit year derived in the constructor from the name; it selects the directory used for
     * event files and for the empty fallback list.
     */
    private int year;

    public String assetName;

    public String name;

    public String longname;

    public String description;

    public String picname = null;

    private boolean navScreen = false;

    private boolean threeDScreen = false;

    private boolean view360 = false;

    /**
     * Levels below -10000000 count as unset, so save writes SEABED and SEALAT only after one has
     * been given a real value.
     */
    public double seabedLevel = -100000000;

    public double seaLevel = -100000000;

    public double x3dOff = 0;

    public double y3dOff = 0;

    public double z3dOff = 0;

    public double drawingScale = 0;

    public double compassAngle = 0;

    /**
     * Zero or below means no compass; save writes COMPASS only when this is positive.
     */
    public double compassSize = -1;

    /**
     * Hotspots; in the 360 view x1,y1 hold angles in thousandths of a degree, and x2,y2 the pixel
     * half-width and half-height of the hit area.
     */
    public Vector<linkSpot> links;

    public Vector<label3D> labels3d;

    private String eventFile = null;

    private eventList events;

    public Vector<eventList> eventOverlays;

    /**
     * Comma-separated overlay file names, parsed by loadEventOverlayFiles and extended by
     * addEventOverlayName.
     */
    private String eventOverlayNames = null;

    public Vector<KPfile> kpfiles;

    /**
     * Comma-separated entries of the form name;destination, parsed by loadKPfiles and kept in step
     * with kpfiles by closeKPfile and setKPdestination, so save writes the current set.
     */
    private String kpFileNames = null;

    public String locations = null;

    /**
     * Offset added to eastings (yoff to northings) before scaling; zero means updateNavExtents has
     * yet to centre the view and will recompute it.
     */
    private int xoff = 0;

    private int yoff = 0;

    /**
     * Screen size in pixels, set by setScreenSize; halved with integer division to find the
     * centre.
     */
    private int xsize = 1;

    private int ysize = 1;

    private double scale = 1.0;

    /**
     * View rotations in radians, used by the 360 angle conversions.
     */
    private double currentRotationY = 0;

    private double currentRotationX = 0;

    /**
     * Horizontal field of view in degrees, kept within 45 to 110 by setFOV.
     */
    private int FOV = 110;

    public dataSheet(String asset, String nm) {

        assetName = new String(asset);

        name = new String(nm);

        longname = "";

        description = "";

        picname = null;

        scale = 1.0;

        events = null;

        eventOverlays = null;

        links = null;

        labels3d = null;

        kpfiles = null;

        navScreen = false;

        threeDScreen = false;

        view360 = false;

        seabedLevel = -100000000;

        seaLevel = -100000000;

        try {
            // Characters 6 and 7 of the name are a two-digit year, split at 50: 17 becomes 2017
            // and 72 becomes 1972.
            Integer yearValue = new Integer(name.substring(6, 8).trim());
            year = yearValue.shortValue();
            if (year < 50) {
                year = year + 2000;
            } else {
                year = year + 1900;
            }
        } catch (Exception e) {
            // A name shorter than eight characters, or with non-digits in those positions, falls
            // back to 2016.
            year = 2016;
            dvCore.logger.severe("year init error");
        }

    }

    /**
     * Removes only the first overlay whose filename matches; expects eventOverlays to have been
     * created.
     */
    public void closeEventOverlay(String filename) {

        for (int lp = 0; lp < eventOverlays.size(); lp++) {
            if (eventOverlays.elementAt(lp).getFilename().equals(filename)) {
                eventOverlays.remove(lp);
                return;
            }
        }

    }

    public void loadEvents(boolean force) {

        // Does nothing without an event file name, and skips reloading an already loaded list
        // unless forced.
        if (eventFile == null || (events != null && (force == false))) {
            return;
        }

        // Only .str files are loaded; any other name leaves events unchanged.
        if (!eventFile.endsWith(".str")) {
            return;
        }

        String path = dvCore.getDirectory(assetName, dvCore.filetypes.EVENT, year, "", false);

        File fl = new File(path + eventFile);

        // A missing file leaves events as it was, so getEvents then builds an empty list.
        if (fl.exists() == true) {
            events = new eventList(assetName, eventFile);
        }

    }

    public linkSpot findLinkSpot(int x, int y) {

        int f;

        double dist;

        double best_dist = 9999999;

        int best_num = -1;

        if (links == null) {
            return null;
        }

        // In the 360 view each link's stored angle is projected to a pixel, and the first link
        // whose box around that pixel contains the click wins; no distance ranking is done.
        if (view360) {
            for (f = 0; f < links.size(); f++) {
                if (links.elementAt(f) != null) {
                    double nx = XangleToPix((int) links.elementAt(f).x1);
                    double ny = YangleToPix((int) links.elementAt(f).y1);
                    if ((Math.abs(nx - x) <= links.elementAt(f).x2) && (Math.abs(ny - y) <= links.elementAt(f).y2)) {
                        return links.elementAt(f);
                    }
                }
            }
        } else {

            double nx, ny;

            // Nav screens measure links in easting/northing and other screens in drawing
            // coordinates, so the click is converted the same way the links were placed.
            if (navScreen) {
                nx = getEasting(x);
                ny = getNorthing(y);
            } else {
                nx = xpixToReal(x);
                ny = ypixToReal(y);
            }

            for (f = 0; f < links.size(); f++) {
                if (links.elementAt(f) != null) {
                    // proximity returns -1 for a miss. The tolerance shrinks as zoom grows, e.g.
                    // 15 / 2.0 = 7.5 units at scale 2, and the closest hit under 12 is kept.
                    dist = links.elementAt(f).proximity(nx, ny, 15.0 / scale, navScreen);
                    if (dist != -1) {
                        if ((dist < best_dist) && (dist < 12.0)) {
                            best_dist = dist;
                            best_num = f;
                        }
                    }
                }
            }
        }

        if (best_num == -1) {
            return null;
        }

        return (links.elementAt(best_num));

    }

    public void loadKPfiles() {

        if (kpFileNames == null) {
            return;
        }

        // A non-empty name must be followed by a semicolon, since bits2[1] is read as its
        // destination. Entries are appended, so calling this again adds the same files twice.
        String[] bits = kpFileNames.split(",");

        if (kpfiles == null && bits.length > 0) {
            kpfiles = new Vector<KPfile>();
        }

        for (int lp = 0; lp < bits.length; lp++) {
            String[] bits2 = bits[lp].split(";");
            String kpzName = bits2[0].trim();
            if (kpzName.length() > 0) {
                KPfile kpf = new KPfile(assetName, kpzName);
                kpf.setDestination(bits2[1].trim());
                kpfiles.add(kpf);
            }
        }

    }

    public void closeKPfile(String name) {

        for (int lp = 0; lp < kpfiles.size(); lp++) {
            if (name.equals(kpfiles.elementAt(lp).getFilename())) {
                kpfiles.removeElementAt(lp);
                // Also drops the entry from kpFileNames, so a later save no longer lists the file.
                updateKPname(name, null);
                return;
            }
        }

    }

    public boolean setKPdestination(String name, String dest) {

        for (int lp = 0; lp < kpfiles.size(); lp++) {
            if (name.equals(kpfiles.elementAt(lp).getFilename())) {
                kpfiles.elementAt(lp).setDestination(dest);
                // Keeps kpFileNames in step so save writes the new destination; false is returned
                // when no loaded file has that name.
                updateKPname(name, dest);
                return true;
            }
        }

        return false;

    }

    /**
     * Replaces the first kpFileNames entry for that file with its new destination, or removes it
     * when dest is null.
     */
    private void updateKPname(String name, String dest) {
        if (kpFileNames == null) {
            return;
        }
        String[] bits = kpFileNames.split(",");
        String result = "";
        boolean done = false;
        for (int lp = 0; lp < bits.length; lp++) {
            String entry = bits[lp];
            if (!done && entry.split(";")[0].trim().equals(name)) {
                done = true;
                if (dest == null) {
                    continue;
                }
                // Rewritten entries start with a space to sit after the ", " joins, e.g. "a; x, b;
                // y" with b set to z gives "a; x, b; z".
                entry = " " + name + "; " + dest;
            }
            result = (result.length() > 0) ? result + "," + entry : entry;
        }
        // Removing the first entry lets a spaced entry lead: dropping a from "a; x, b; y" leaves "
        // b; y", which is trimmed here to "b; y".
        if (result.startsWith(" ")) {
            result = result.substring(1);
        }
        kpFileNames = result;
    }

    public void loadEventOverlayFiles() {

        if (eventOverlayNames == null) {
            return;
        }

        // Names are split on commas and trimmed, matching the ", " joins written by
        // addEventOverlayName and save.
        String[] bits = eventOverlayNames.split(",");

        if (eventOverlays == null && bits.length > 0) {
            eventOverlays = new Vector<eventList>();
        }

        for (int lp = 0; lp < bits.length; lp++) {

            eventList elist = new eventList(assetName, bits[lp].trim());

            eventOverlays.add(elist);

            for (int ev = 0; ev < elist.events.size(); ev++) {

                event evt = elist.item(ev);

                // Events tagged DATASHEET: describe a hotspot leading to another datasheet and are
                // turned into links on this sheet.
                if (evt.comments.startsWith("DATASHEET:")) {

                    // These locals shadow the year and name fields, so the sheet's own year and
                    // name stay untouched; 2019 is used when no dsh part is given.
                    int year = 2019;
                    String dshName = null;
                    String name = null;
                    Double heading = 0.0;
                    Double dimX = 0.0;
                    Double dimY = 0.0;
                    Double radius = -1.0;

                    // substring(11) skips the ten-character tag and the character after it; the
                    // rest is split on "; " into keyed parts.
                    String[] parts = evt.comments.substring(11).trim().split("; ");

                    // Parts are matched by containment, in this order, so a part containing dsh is
                    // taken as the file name even if it also holds another key. Each value starts
                    // one character after its key.
                    for (int part = 0; part < parts.length; part++) {
                        if (parts[part].contains("dsh")) {
                            dshName = parts[part];
                            int posn = dshName.indexOf(".dsh");
                            // The two digits before .dsh give the year, e.g. site19.dsh gives
                            // 2019.
                            year = new Integer(dshName.substring(posn - 2, posn)) + 2000;
                        } else if (parts[part].contains("HDG")) {
                            heading = new Double(parts[part].substring(4));
                        } else if (parts[part].contains("dimX")) {
                            dimX = new Double(parts[part].substring(5));
                        } else if (parts[part].contains("dimY")) {
                            dimY = new Double(parts[part].substring(5));
                        } else if (parts[part].contains("RADIUS")) {
                            radius = new Double(parts[part].substring(7));
                        } else if (parts[part].contains("NAME")) {
                            name = parts[part].substring(5);
                        }
                    }

                    linkSpot link;

                    // A positive radius builds a circle from east minus radius, north plus radius
                    // and a size of twice the radius. Otherwise a box is built from the corners of
                    // a dimX by dimY rectangle centred on the event.
                    if (radius > 0.0) {
                        link = new linkSpot(dshName, name, linkSpot.hstype.CIRCLE, evt.e - radius, evt.n + radius, radius * 2, radius * 2, heading, 4, "");
                    } else {
                        link = new linkSpot(dshName, name, linkSpot.hstype.BOX, evt.e - (dimX / 2.0), evt.n - (dimY / 2.0), evt.e + (dimX / 2.0), evt.n + (dimY / 2.0), heading, 4, "");
                    }

                    if (links == null) {
                        links = new Vector<linkSpot>();
                    }

                    links.addElement(link);

                    // Registers the linked sheet's year with the shared dsList.
                    dsList.dsList.addYear(year);

                }
            }
        }

    }

    public void updateNavExtents() {

        // Start values are inverted so the first file sets the bounds; with no files, min stays
        // above max.
        double minE = +1000000000;

        double maxE = -1000000000;

        double minN = +1000000000;

        double maxN = -1000000000;

        if (kpfiles != null) {
            for (int lp = 0; lp < kpfiles.size(); lp++) {
                KPfile kpl = kpfiles.elementAt(lp);
                if (kpl != null) {
                    if (kpl.minE < minE) {
                        minE = kpl.minE;
                    }
                    if (kpl.maxE > maxE) {
                        maxE = kpl.maxE;
                    }
                    if (kpl.minN < minN) {
                        minN = kpl.minN;
                    }
                    if (kpl.maxN > maxN) {
                        maxN = kpl.maxN;
                    }
                }
            }
        }

        if (eventOverlays != null) {
            for (int lp = 0; lp < eventOverlays.size(); lp++) {
                eventList elist = eventOverlays.elementAt(lp);
                if (elist != null) {
                    if (elist.minE < minE) {
                        minE = elist.minE;
                    }
                    if (elist.maxE > maxE) {
                        maxE = elist.maxE;
                    }
                    if (elist.minN < minN) {
                        minN = elist.minN;
                    }
                    if (elist.maxN > maxN) {
                        maxN = elist.maxN;
                    }
                }
            }
        }

        // Runs only while xoff is zero, so a fitted or user-set offset survives later calls. The
        // centre is negated so getXpix puts it mid-screen: E 1000..1400 and N 5000..5200 give xoff
        // -1200, yoff -5100 and scale 400/400 = 1.0.
        if (xoff == 0) {

            xoff = -(int) ((maxE - minE) / 2 + minE);
            yoff = -(int) ((maxN - minN) / 2 + minN);

            double bigDimension = maxN - minN;

            if (bigDimension < (maxE - minE)) {
                bigDimension = maxE - minE;
            }

            // Empty bounds give a negative span, so 1000 is used instead, giving scale 0.4; the
            // offsets then come out zero.
            if (bigDimension < 0) {
                bigDimension = 1000;
            }

            scale = 400.0 / bigDimension;
        }

    }

    public void save(BufferedWriter out) {

        try {

            // The header is the first five characters of the name. A shorter name throws, and like
            // any write error this is only logged, ending the record early.
            out.write(name.substring(0, 5) + "\n");

            if (longname != null) {
                out.write("NAME " + longname + "\n");
            }
            if (picname != null) {
                out.write("PICT " + picname + "\n");
            }
            if (eventFile != null) {
                out.write("DATA " + eventFile + "\n");
            }
            if (kpFileNames != null) {
                out.write("KPZS " + kpFileNames + "\n");
            }
            if (description != null) {
                out.write("DESC " + description + "\n");
            }

            if (navScreen) {
                out.write("NAVS 1\n");
            }
            if (view360) {
                out.write("360VIEW 1\n");
            }

            if (locations != null && locations.length() > 0) {
                out.write("LOCATIONS " + locations + "\n");
            }

            // Seabed, sea level and 3D offsets are written only for 3D screens.
            if (threeDScreen) {

                out.write("3DVIEW 1\n");

                if (seabedLevel > -10000000) {
                    out.write("SEABED " + seabedLevel + "\n");
                }

                if (seaLevel > -10000000) {
                    out.write("SEALAT " + seaLevel + "\n");
                }

                out.write("X3D " + x3dOff + "\n");
                out.write("Y3D " + y3dOff + "\n");
                out.write("Z3D " + z3dOff + "\n");

            }

            if (drawingScale != 0) {
                out.write("SCALE " + drawingScale + "\n");
            }

            if (compassSize > 0) {
                out.write("COMPASS " + compassAngle + "," + compassSize + "\n");
            }

            int f;

            if (links != null) {
                for (f = 0; f < links.size(); f++) {
                    if (links.elementAt(f) != null) {
                        out.write("HOTS " + links.elementAt(f).saveLine() + "\n");
                    }
                }
            }

            if (labels3d != null) {
                for (f = 0; f < labels3d.size(); f++) {
                    if (labels3d.elementAt(f) != null) {
                        out.write(labels3d.elementAt(f).saveString());
                    }
                }
            }

            if (eventOverlays != null) {
                String evtlist = "";
                for (f = 0; f < eventOverlays.size(); f++) {
                    if (eventOverlays.elementAt(f) != null) {
                        if (f > 0) {
                            evtlist = evtlist + ", ";
                        }
                    }
                    evtlist = evtlist + eventOverlays.elementAt(f).getFilename();
                }
                // Overlay names are joined with ", " so loadEventOverlayFiles can split them back.
                out.write("EVTS " + evtlist + "\n");
            }

            // A blank line ends the record.
            out.write("\n");

        } catch (java.lang.Exception e) {
            dvCore.logger.severe("error saving dsh");
        }

    }

    public String clickedKPfile(int x, int y) {

        int bestFile = 0;

        double bestDCC = 1000000000;

        if (kpfiles == null) {
            return null;
        }

        for (int lp = 0; lp < kpfiles.size(); lp++) {

            KPfile kpf = kpfiles.elementAt(lp);

            // Each file measures the click's easting/northing. The smallest valid p.n is kept and
            // accepted below 100, and the result is returned as name;destination, the same form as
            // kpFileNames entries.
            position p = kpf.calcKPDCC(getEasting(x), getNorthing(y));

            if (p.valid && p.n < bestDCC) {
                bestDCC = p.n;
                bestFile = lp;
            }

        }

        if (bestDCC < 100) {
            KPfile kpf = kpfiles.elementAt(bestFile);
            return kpf.getFilename() + ";" + kpf.getDestination();
        }

        return null;

    }

    public String clickedEventFile(int x, int y) {

        int bestFile = 0;

        double best_dist = 1e20;

        if (eventOverlays == null) {
            return null;
        }

        for (int lp = 0; lp < eventOverlays.size(); lp++) {

            eventList el = eventOverlays.elementAt(lp);

            for (int evlp = 0; evlp < el.events.size(); evlp++) {
                double kx = getXpix(el.item(evlp).e);
                double ky = getYpix(el.item(evlp).n);
                // Squared pixel distance; the limit of 40 allows about 6.3 pixels, and the nearest
                // event decides which overlay file is returned.
                double dist = ((x - kx) * (x - kx)) + ((y - ky) * (y - ky));
                if (dist < best_dist) {
                    best_dist = dist;
                    bestFile = lp;
                }
            }

        }

        if (best_dist < 40) {
            return eventOverlays.elementAt(bestFile).getFilename();
        }

        return null;

    }

    public void addEventOverlayName(String overlayName) {
        if (this.eventOverlayNames == null) {
            this.eventOverlayNames = overlayName;
        } else {
            // Joined with ", " to match the split-and-trim in loadEventOverlayFiles.
            this.eventOverlayNames = eventOverlayNames + ", " + overlayName;
        }
    }

    public void addKPOverlayName(String overlayName) {
        if (this.kpFileNames == null) {
            // Appends an empty destination so loadKPfiles finds a semicolon; the destination then
            // loads as an empty string.
            this.kpFileNames = overlayName + "; ";
        } else {
            this.kpFileNames = kpFileNames + ", " + overlayName + "; ";
        }
    }

    public int realToXpix(double x) {
        // Scales drawing coordinates about the screen centre after removing xoff. Adding 0.5
        // before truncation rounds positive results to the nearest pixel; xpixToReal is the
        // inverse.
        return (int) (((x - xoff - (xsize / 2)) * scale) + (xsize / 2) + 0.5);
    }

    public int realToYpix(double y) {
        return (int) (((y - yoff - (ysize / 2)) * scale) + (ysize / 2) + 0.5);
    }

    public double xpixToReal(int x) {
        return ((x - (xsize / 2)) / scale) + (xsize / 2) + xoff;
    }

    public double ypixToReal(int y) {
        return ((y - (ysize / 2)) / scale) + (ysize / 2) + yoff;
    }

    public int getXpix(double e) // easting to x
    {
        // Adding xoff centres the data. With xsize 800, scale 1 and xoff -1200, easting 1300 maps
        // to pixel 500, and getEasting(500) returns 1300.
        return (int) (((e + xoff) * scale) + (xsize / 2));
    }

    public int getYpix(double e) // northing to y
    {
        // Northing grows upward, so it is subtracted from the centre row; getNorthing inverts
        // this.
        return (int) ((ysize / 2) - ((e + yoff) * scale));
    }

    public double getEasting(int x) // screen x to easting
    {
        return ((x - (xsize / 2)) / scale) - xoff;
    }

    public double getNorthing(int y) // screen y to northing
    {
        return (((ysize / 2) - y) / scale) - yoff;
    }

    public void setScreenSize(int x, int y) {
        xsize = x;
        ysize = y;
    }

    public void zoomWheel(int notches) {
        double oldScale = scale;
        // Scale is multiplied by 1 - 0.15 per notch: two notches give 0.7 (zoom out) and minus one
        // gives 1.15. A result outside 0.004 to 100 is discarded, including the negative factor
        // from seven or more notches.
        scale = scale * (1.0 - (notches * 0.15));
        if (scale > 100.0 || scale < 0.004) {
            scale = oldScale;
        }
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double d) {
        scale = d;
    }

    public void setKpFileNames(String names) {
        kpFileNames = names;
    }

    public void setEventOverlayNames(String names) {
        eventOverlayNames = names;
    }

    public void setEvents(eventList evts) {
        events = evts;
    }

    public eventList getEvents() {

        // When nothing could be loaded, falls back to an empty list in the STRUCT directory named
        // after eventFile, so callers always receive a list.
        if (events == null) {
            this.loadEvents(false);
        }
        if (events == null) {
            events = new eventList();
            events.setDirectory(dvCore.getDirectory(assetName, dvCore.filetypes.STRUCT, year, "", true));
            events.setFilename(eventFile);
        }
        return events;
    }

    public int pixToXangle(int xpix) {
        // Pinhole projection: adjacent is the focal length in pixels for the horizontal FOV. With
        // xsize 800 and FOV 90 it is 400, so pixel 800 gives atan(1) = 45 degrees, returned as
        // 45000 plus the rotation.
        double adjacent = (xsize * 0.5) / Math.tan(0.5 * (double) FOV * Math.PI / 180.0);
        double angle = Math.atan((xpix - (xsize / 2)) / adjacent);
        return (int) (1000.0 * (angle + currentRotationX) * 180.0 / Math.PI);
    }

    public int pixToYangle(int ypix) {
        // xsize / FOV is integer division (800 / 110 gives 7), and the vertical angle is linear in
        // pixels rather than projected.
        double pixelsPerDegree = xsize / FOV;
        double angle = ((ypix) - (ysize / 2)) / pixelsPerDegree;
        return (int) (1000.0 * (angle + ((currentRotationY * 180.0) / Math.PI)));
    }

    public int XangleToPix(int xangle) {
        double adjacent = (xsize * 0.5) / Math.tan(0.5 * (double) FOV * Math.PI / 180.0);
        double angle = ((xangle / 1000.0) * Math.PI / 180.0) - currentRotationX;
        // Inverse of pixToXangle: the angle relative to the current rotation is projected back
        // through the same focal length.
        return (int) (Math.tan(angle) * adjacent + (xsize / 2));
    }

    public int YangleToPix(int yangle) {
        double pixelsPerDegree = xsize / FOV;
        double angle = (((yangle / 1000.0) * Math.PI / 180.0) - currentRotationY);
        // Inverse of pixToYangle, using the same truncated pixels per degree.
        double height = (pixelsPerDegree * angle) * 180.0 / Math.PI;
        return (int) (height + (ysize / 2));
    }

    public void setEventFileName(String fileName) {
        eventFile = new String(fileName);
    }

    public String getEventFileName() {
        return eventFile;
    }

    public String getBackgroundName() {
        return picname;
    }

    public int getXoff() {
        return xoff;
    }

    public int getYoff() {
        return yoff;
    }

    public void setXoff(int x) {
        xoff = x;
    }

    public void setYoff(int y) {
        yoff = y;
    }

    public double getRotationX() {
        return currentRotationX;
    }

    public double getRotationY() {
        return currentRotationY;
    }

    public void setRotationX(double rotX) {
        currentRotationX = rotX;
    }

    public void setRotationY(double rotY) {
        currentRotationY = rotY;
    }

    public int getFOV() {
        return FOV;
    }

    public void setFOV(int fv) {
        FOV = fv;
        if (FOV > 110) {
            FOV = 110;
        }
        if (FOV < 45) {
            FOV = 45;
        }
    }

    public int getYear() {
        return year;
    }

    public boolean isNavScreen() {
        return navScreen;
    }

    public boolean is3DScreen() {
        return threeDScreen;
    }

    public boolean is360Screen() {
        return view360;
    }

    public void setNavScreen(boolean nav) {
        navScreen = nav;
    }

    public void set3DScreen(boolean t3) {
        threeDScreen = t3;
    }

    public void set360Screen(boolean t3) {
        view360 = t3;
    }

    public double getCompassSize() {
        return compassSize;
    }

    public double getCompassAngle() {
        return compassAngle;
    }

}
