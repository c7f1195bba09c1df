package data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

import utils.dvCore;
import utils.prefs;

/**
 * Holds the events of one loaded survey, with its summary counts and lengths, and writes the video
 * overlay.
 */
public final class eventList {

    private String asset                   = "";              // Asset name
    private String directory;                                 // Directory file was loaded from
    private String identifier;                                // Differentiat sections of multi section surveys
    private String type                    = "dat";           // Survey type
    private long loadTime                  = 0;               // Load duration
    private int year                       = 1970;            // Survey year
    private boolean unsavedChanges         = false;           // Unsaved flag
    private boolean isUmbilical            = false;           // Umbilical survey
    private boolean hasAnoms               = false;           // Survey has anomalies
    private boolean hasHR                  = false;           // Survey has Heart Rate data
    private boolean hasCAD                 = false;           // Survey has Cadence data
    private ftype filetype;                                   // File type,0 = PRISM, 1 = PIDMS, 2 = Sitras, 3 = IBIS
    public float maxSpeed                  = 0f;              // Maximum vessel survey speed

    public Vector<event> events            = new Vector<>();  // Vector containing all the events processed
    private int surveySections             = 1;               // Number of distict parts to survey. eg re-terms, halfcycles.
    private double surveyLength            = 0.0d;            // Length of survey track
    private double spanLength              = 0.0d;            // Length of span track
    private double exposureLength          = 0.0d;            // Length of anode marked track
    private int numSpans                   = 0;               // Number of spans
    private int numDebris                  = 0;               // Number of Debris features
    private int numDamage                  = 0;               // Number of pipeline damage features
    private int numFJ                      = 0;               // Number of Field Joint features
    private int numAnode                   = 0;               // Number of Anode features
    private int numInterv                  = 0;               // Number of Sample interval features
    private int numAnomSpans               = 0;               // Number of span anomalies
    private int numAnomDebris              = 0;               // Number of Debris anomalies
    private int numAnomDamage              = 0;               // Number of pipeline damage anomalies
    private int numAnoms                   = 0;               // Number of anomalies
    private int numFeature                 = 0;               // Number of features

    /**
     * Known survey file formats
     */
    public enum ftype {
        PRISM,
        PIDMS,
        Sitras,
        IBIS,
        UKOOA,
        VisualSoft,
        Shapefile,
        GPX,
        TCX,
        KML }

    public enum geodesyType {
        AUTOMATIC,
        UKOS,
        EIRE,
        WGS84 }

    /**
     * Writes an ASS subtitle file that overlays event values on a video starting at startTime. The
     * lines argument sets how many text rows the overlay block is raised by.
     */
    public void makeASSfile(Date startTime, String filename, int lines) {

        int startEvt = -1;
        String stStr = "0:00:00.00";
        int vidWidth;
        // PlayResX is the 16:9 width for the chosen frame height. Any other height falls back to
        // 1920.
        switch (prefs.ovlyVidPix) {
            case 720 -> vidWidth = 1280;
            case 1080 -> vidWidth = 1920;
            case 2160 -> vidWidth = 3840;
            default -> vidWidth = 1920;
        }

        for (int lp = 0; lp < events.size(); lp++) {
            if (!(this.item(lp).dateTime.before(startTime))) {
                startEvt = lp;
                break;
            }
        }
        System.out.println("start " + dvCore.niceDate(startTime) + " " + dvCore.niceTime(startTime));
        System.out.println("evnt0 " + dvCore.niceDate(this.item(0).dateTime) + " " + dvCore.niceTime(this.item(0).dateTime));

        try {
            FileWriter fw = new FileWriter(new File(filename));
            BufferedWriter bw = new BufferedWriter(fw);

            bw.write("[Script Info]\nPlayResX: " + vidWidth + "\nPlayResY: " + prefs.ovlyVidPix + "\nWrapStyle: 1\n");
            bw.write("[V4+ Styles]\nFormat: Name, Fontname, Fontsize, PrimaryColour, Alignment, Encoding\n");
            // Alignment 7 with \pos(20,y) places each line by its top-left corner. The colour is
            // written after the &H hex prefix.
            bw.write("Style: F1, arial," + prefs.ovlyHgt +",&H" + prefs.ovlyColour + ",7,0\n");
            bw.write("[Fonts]\narial: arial.ttf\n");
            bw.write("[Events]\nFormat: Start, End, Style, Text\n");

            // Each Dialogue line runs from the previous event's time to this event's time and
            // shows this event's values, so the first line starts at 0:00:00.00. The first event
            // at or after startTime only sets the start point and is not shown.
            for (int lp = startEvt + 1; lp < events.size(); lp++) {
                event evt = this.item(lp);

                // The offset is in whole seconds, so milliseconds are dropped. For example, 3725 s
                // gives hh=1, mm=2, ss=5, written as "1:02:05.00".
                long tDiff = (evt.dateTime.getTime() - startTime.getTime()) / 1000;
                int hh = (int)(tDiff / 3600L);
                int mm = (int)((tDiff - (3600 * hh)) / 60L);
                int ss = (int)(tDiff - (3600 * hh) - (60 *mm));
                String endStr = hh + ":";
                if (mm < 10) endStr += "0";
                endStr += mm + ":";
                if (ss < 10) endStr += "0";
                endStr += ss + ".00";

                // The block sits at the bottom of the frame with a 60 px margin, one ovlyHgt per
                // line. For example, 1080 - 60 - 3*40 = 900. Each row written below adds ovlyHgt
                // to y.
                int y = prefs.ovlyVidPix - 60 - (lines * prefs.ovlyHgt);

                // A title of one character or less is not written.
                if (prefs.ovlyTitle.length() > 1) {
                    String str = "Dialogue: " + stStr + "," + endStr + ",F1,{\\pos(20," + y + ")}" + prefs.ovlyTitle + "\n";

                    bw.write(str);
                }

                // The eight selections form two rows of four. A row is written only if at least
                // one of its four is non-zero. Blank entries still add their two-space separator.
                if (prefs.ovlySels[0] != 0 || prefs.ovlySels[1] != 0 || prefs.ovlySels[2] != 0 || prefs.ovlySels[3] != 0) {
                    y +=  prefs.ovlyHgt;
                    String str = "Dialogue: " + stStr + "," + endStr + ",F1,{\\pos(20," + y + ")}";
                    for (int lp2 = 0; lp2 < 4; lp2++) {
                        str += getOverlayValue(evt, prefs.ovlySels[lp2]) + "  ";
                    }
                    str += "\n";
                    bw.write(str);
                }

                if (prefs.ovlySels[4] != 0 || prefs.ovlySels[5] != 0 || prefs.ovlySels[6] != 0 || prefs.ovlySels[7] != 0) {
                    y +=  prefs.ovlyHgt;
                    String str = "Dialogue: " + stStr + "," + endStr + ",F1,{\\pos(20," + y + ")}";
                    for (int lp2 = 4; lp2 < 8; lp2++) {
                        str += getOverlayValue(evt, prefs.ovlySels[lp2]) + "  ";
                    }
                    str += "\n";
                    bw.write(str);
                }

                stStr = endStr;
            }

            bw.close();
            fw.close();
        }

        catch (Exception e) {
            dvCore.logger.severe("Error writing ASS file " + filename);
        }
    }

    private String getOverlayValue(event evt, int selection) {
        // A new formatter is built on each call because each case changes its fraction digits.
        // Grouping is off, so 512345.6 is not split with separators. The decimal mark follows the
        // default locale.
        NumberFormat form = NumberFormat.getInstance();
        form.setGroupingUsed(false);

        switch(selection) {
            case 0: // "Blank";
                return "";

            case 1: // "Clock Time";
                return dvCore.niceDate(evt.dateTime) + " " + dvCore.niceTime(evt.dateTime);

            case 2: // "Easting / Northing";
                form.setMinimumFractionDigits(1);
                form.setMaximumFractionDigits(1);
                return "E:" + form.format(evt.e) + " N:" + form.format(evt.e);

            case 3: // "Lat / Long";
                form.setMinimumFractionDigits(7);
                form.setMaximumFractionDigits(7);
                return "Lat:" + form.format(evt.latitude) + " Long:" + form.format(evt.longitude);

            case 4: // "KP";
                form.setMinimumFractionDigits(3);
                form.setMaximumFractionDigits(3);
                return "KP:" + form.format(evt.kp);

            case 5: // "DCC";
                form.setMinimumFractionDigits(1);
                form.setMaximumFractionDigits(1);
                return "DCC:" + form.format(evt.dcc);

            case 6: // "Altitude";
                return "Hgt:" + (int)evt.bathy + "m";

            case 7: // "Bathymetry (Depth)";
                form.setMinimumFractionDigits(2);
                form.setMaximumFractionDigits(2);
                return "Depth:" + form.format(evt.bathy) + "m";

            // Speed is held in m/s and truncated to a whole number. For example, 5 m/s gives 18
            // km/h.
            case 8: // "Speed (km/h)";
                return (int)(3.6 * evt.speed) + "km/h";

            // For example, 5 m/s gives 11 mph, since 11.18 is truncated.
            case 9: // "Speed (mph)";
                return (int)(2.23694 * evt.speed) + "mph";

            case 10: // "Speed (m/s)";
                form.setMinimumFractionDigits(1);
                form.setMaximumFractionDigits(1);
                return form.format(evt.speed) + "m/s";

            case 11: // "Heading";
                return "Hdg:" + (int)evt.dummy2 + "\u00b0";
        }
        // Any selection outside 0 to 11 shows the text "error" in the overlay.
        return "error";
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * The checks run in order, and a later match overrides an earlier one, so a type containing
     * both "dat" and "str" maps to "structs". The default type "dat" maps to "gvi". A type
     * matching none of them is passed on unchanged.
     */
    public String getPictureDir() {
        String surveyType = type;

        if (surveyType.toLowerCase().contains("sss"))
            surveyType = "gi";

        if (surveyType.toLowerCase().contains("dat"))
            surveyType = "gvi";

        if (surveyType.toLowerCase().contains("str"))
            surveyType = "structs";

        return dvCore.getDirectory(asset, dvCore.filetypes.IMAGE, year, surveyType, false);
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setDirectory(String dir) {
        directory = dir;
    }

    public String getDirectory() {
        return directory;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isUmbilical() {
        return isUmbilical;
    }

    public boolean hasAnomalies() {
        return hasAnoms;
    }

    public boolean hasHeartRate() {
        return hasHR;
    }

    public boolean hasCadence() {
        return hasCAD;
    }

    public boolean getModified() {
        return unsavedChanges;
    }

    public ftype getFileType() {
        return filetype;
    }

    public void setFileType(ftype newType) {
        filetype = newType;
    }

    public void setModified(boolean modified) {
        unsavedChanges = modified;
    }

    public double getSpanLength() {
        return spanLength;
    }

    public double getSurveyLength() {
        return surveyLength;
    }

    public double getExposureLength() {
        return exposureLength;
    }

    public int getNumSpans() {
        return numSpans;
    }

    public int getNumDebris() {
        return numDebris;
    }

    public int getNumDamage() {
        return numDamage;
    }

    public int getNumFJ() {
        return numFJ;
    }

    public int getNumFeature() {
        return numFeature;
    }

    public int getNumInterv() {
        return numInterv;
    }

    public int getNumAnode() {
        return numAnode;
    }

    public int getNumAnoms() {
        return numAnoms;
    }

    public int getNumAnomSpans() {
        return numAnomSpans;
    }

    public int getNumAnomDebris() {
        return numAnomDebris;
    }

    public int getNumAnomDamage() {
        return numAnomDamage;
    }

    public int getSurveySections() {
        return surveySections;
    }

    @Override
    public void finalize() {
        events.clear();
        events = null;
    }
}
