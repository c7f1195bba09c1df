/*
 * Static utility hub for the rest of the program, with all state held in public static fields.
 * setCodeBase fills codebase, which getDirectory, cleanLogFiles, setupLogging, checkAntiAliasing
 * and getImage all use to build paths, so it must run before any of them. The same goes for
 * setupLogging, which must run before any method that writes to logger, because many error paths
 * call it directly. Other helpers classify files by extension, parse and format timestamps
 * (including guessing them from file names), drive desktop actions such as file choosers, image
 * pages and video playback, open per-asset PostgreSQL databases, check the licence over HTTP, and
 * pack little- or big-endian binary values.
 */
package utils;

import data.videoFile;
import data.videoList;

import java.awt.Desktop;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class dvCore
{
    /**
     * Base folder for program data, in forward-slash form with a trailing slash; set by
     * setCodeBase and prefixed onto most paths built here.
     */
    public static String codebase = "";
    public static String macCodebase = "";
    /**
     * Current role name, compared against fixed literals by imUser and dpUser; replaced through
     * setUser.
     */
    private static String user = "guest";
    /**
     * Created by setupLogging; stays null until then, so calling a method that logs before that
     * throws a NullPointerException.
     */
    public static Logger logger;    
    public static Object mainScreen; // parent panel for video dialogs
    public static String sessionID = null;
    /**
     * Connection settings read by testSQL and getSQLconnection, joined as dbHeader + dbIP + ":" +
     * dbPort + "/" + database name to form the JDBC URL.
     */
    public static String dbIP = "localhost";
    public static int dbPort = 5432;
    public static String dbUser = "postgres";
    public static String dbPasswd = "postgres";
    public static String dbHeader = "jdbc:postgresql://";
    public static String sqlDriver = "org.postgresql.Driver";
    /**
     * Optional root that replaces codebase + "mbeam" in getDirectory when it is not null; set
     * through setMbeamDir.
     */
    private static String mbeamRoot = null;

    /**
     * Selects the folder layout that getDirectory builds; every constant has its own case there.
     */
    public enum filetypes
    { EVENT, XPS, MBEAM, QC, KPZ, IMAGE, UKOOA, ANOM, REPORT, REP_FMT, HEADER, STRUCT, DRAWING, WORKSCOPE, GEOTIFF, DTS }

    /**
     * Cleared or set by verifySubscription, including the offline grace period.
     */
    public static boolean fullVersion = true;
    /**
     * Set to true by setCodeBase on any operating system whose name lacks "indows", so Linux also
     * counts as true.
     */
    public static boolean isMacOS = false;

    /**
     * Shared by every sendHTTPrequest call and replaced on each one, so two requests running at
     * once would overwrite each other's connection.
     */
    public static HttpURLConnection urlCon = null;


    /**
     * Takes the class-loader description text and pulls out the path that follows "file:". When
     * that fails, it falls back to the canonical working directory. It then normalises the result,
     * and when terraDV is set, it redirects the path to a shared data folder for the platform.
     */
    public static String setCodeBase(String classLoader, boolean terraDV)
    {
        try
        {
            // The +6 skips the five characters of "file:" and one more character. The end index is
            // 13 characters before the next comma. A missing marker or comma gives a bad index,
            // which the catch handles.
            int start = classLoader.indexOf("file:") + 6;
            int end = classLoader.indexOf(",", start) - 13;
            codebase = classLoader.substring(start, end);
        }
        catch(Exception e2)
        {
            File directory = new File(".");
            try {
                codebase = directory.getCanonicalPath() + "/";
            }
            catch (Exception eurl) {
                System.out.println("error creating base url");
            }
        }
        // Removes a leading "file" scheme of six characters (for example "file:/") left over in
        // either branch, comparing without regard to case.
        if (codebase.toLowerCase().startsWith("file"))
            codebase = codebase.substring(6);

		// Decodes URL-escaped spaces one at a time, so "My%20Data/" becomes "My Data/"; no other
		// escapes are decoded.
		while (codebase.contains("%20"))
                {
                    int posn = codebase.indexOf("%20");
                    codebase = codebase.substring(0, posn) + " " + codebase.substring(posn+3);
                }

        // Windows backslashes become forward slashes, so every later concatenation can use "/" as
        // the separator.
        codebase = codebase.replace("\\", "/");

	if(!System.getProperty("os.name").contains("indows"))
	{
            isMacOS = true;                      // MacOS or Linux
        }

        // On macOS and Linux the whole path is replaced by a fixed folder. On Windows only the
        // Program Files segment is swapped for ProgramData, with the "(x86)" form tested first so
        // that its longer text is matched before the shorter one.
        if (terraDV)
        {
            if (isMacOS)
                codebase = "/Library/Application Support/Terra-DV/";
            else
            {                                   // Windows, put them under ProgramData
                if (codebase.contains("Program Files (x86)")) 
                    codebase = codebase.replace("Program Files (x86)","ProgramData");
                else if (codebase.contains("Program Files"))
                    codebase = codebase.replace("Program Files","ProgramData");
                // Removes the install subfolder named in the literal, so the data folder sits
                // directly under ProgramData.
                codebase = codebase.replace("DataVerse-AIM/", "");
            }
        }
        return codebase;
    }

    /**
     * Matches by suffix with no dot, comparing without regard to case, so "report.CSV" and even
     * "xcsv" both count; txt also appears in isDTSfile.
     */
    public static boolean isKPfile(String fname)
    {
        String str = fname.toLowerCase();

        if (str.endsWith("asc"))
            return true;
        if (str.endsWith("csv"))
            return true;
        if (str.endsWith("txt"))
            return true;
        if (str.endsWith("kpz"))
            return true;
        if (str.endsWith("rln"))
            return true;
        return false;
    }

    /**
     * Suffix test for the companion files of a shapefile set, comparing without regard to case and
     * without checking for a dot.
     */
    public static boolean isShapefile(String fname)
    {
        String str = fname.toLowerCase();
        if (str.endsWith("shp"))
            return true;
        if (str.endsWith("shx"))
            return true;
        if (str.endsWith("dbf"))
            return true;
        if (str.endsWith("prj"))
            return true;
        if (str.endsWith("sbn"))
            return true;
        if (str.endsWith("sbx"))
            return true;
        if (str.endsWith("fbn"))
            return true;
        if (str.endsWith("fbx"))
            return true;
        if (str.endsWith("ain"))
            return true;
        if (str.endsWith("aih"))
            return true;
        if (str.endsWith("ixs"))
            return true;
        if (str.endsWith("mxs"))
            return true;
        if (str.endsWith("atx"))
            return true;
        // Redundant with the earlier "xml"-free checks but needed, since no other suffix here
        // matches "shp.xml".
        if (str.endsWith("shp.xml"))
            return true;
        if (str.endsWith("cpq"))
            return true;
        if (str.endsWith("qix"))
            return true;
        return false;
    }

    public static boolean isKMLfile(String fname)
    {
        if (fname.toLowerCase().endsWith(".kml"))
            return true;
        return false;
    }

    public static boolean isGPXfile(String fname)
    {
        if (fname.toLowerCase().endsWith(".gpx"))
            return true;
        return false;
    }

    public static boolean isTCXfile(String fname)
    {
        if (fname.toLowerCase().endsWith(".tcx"))
            return true;
        return false;
    }

    /**
     * Unlike the other type checks this one is case sensitive, so "LINE.DTS" returns false; "txt"
     * also satisfies isKPfile.
     */
    public static boolean isDTSfile(String fname)
    {
        if (fname.endsWith("dts"))
            return true;
        if (fname.endsWith("ddf"))
            return true;
        if (fname.endsWith("txt"))
            return true;
        if (fname.endsWith("bsl"))
            return true;
        return false;
    }

    /**
     * Any name ending in "xp" matches, with or without a dot, and "tpds" is tested separately even
     * though "tpd" alone would not match it.
     */
    public static boolean isXPfile(String fname)
    {
        if (fname.toLowerCase().endsWith("xp"))
            return true;
        if (fname.toLowerCase().endsWith("tpd"))
            return true;
        if (fname.toLowerCase().endsWith("tpds"))
            return true;
        if (fname.toLowerCase().endsWith("cr2"))
            return true;
        if (fname.toLowerCase().endsWith("8pt"))
            return true;
        return false;
    }

    public static boolean isGeoTIFF(String fname)
    {
        if (fname.toLowerCase().endsWith("tif"))
            return true;
        if (fname.toLowerCase().endsWith("tiff"))
            return true;
        return false;
    }


    /**
     * Builds the folder path for one asset and file type under codebase, always ending in "/".
     * With create set, it makes any missing folders. For example, with codebase "/data/", asset
     * "Pipe A", XPS and 2021, the result is "/data/tpds/Pipe A/2021/".
     */
    public static String getDirectory(String asset, filetypes type, int year, String sType, boolean create)
    {
        String retstr = null;

        switch(type)
        {
	        case UKOOA:
                case ANOM:
            case EVENT:
            case STRUCT:
                // These four types share the bare asset folder, the same as HEADER.
                retstr = codebase + asset + "/";
                break;
            case XPS:
                retstr = codebase + "tpds/" + asset + "/" + year + "/";
                break;
            case MBEAM:
                // mbeamRoot has no trailing slash added by setMbeamDir, so one is inserted here; a
                // null or empty sType leaves the path at the year level.
                if (mbeamRoot != null)
                    retstr = mbeamRoot + "/" + asset + "/" + year + "/";
                else
                    retstr = codebase + "mbeam/" + asset + "/" + year + "/";
                if ((sType != null) && (!sType.equals("")))
                    retstr += sType + "/";
                break;
            case QC:
                retstr = codebase + "qc/" + asset + "/" + year + "/";
                break;
            case KPZ:
                retstr = codebase + "kpfiles/" + asset + "/";
                break;
            case IMAGE:
                // Callers pass a year below 1980 to get the asset image root without year or
                // sub-type folders.
                if (year < 1980)
                    retstr = codebase  + "images/" + asset + "/";  // year as sentinal value for some calls
                else
                    retstr = codebase  + "images/" + asset + "/" + year + "/" + sType + "/";
                break;
            case REPORT:
                retstr = codebase + "reports/" + asset + "/" + year + "/";
                break;
            case REP_FMT:
                retstr = codebase + "reports/";
                // A null sType gives the shared reports root, and any other value, even an empty
                // string, gives the per-asset reports folder.
                if (sType != null) {
                	retstr = codebase + "reports/" + asset + "/";
                }
                break;
            case HEADER:
                retstr = codebase + asset + "/";
                break;
            case DRAWING:
                retstr = codebase + "structs/" + asset + "/";
                break;
            case WORKSCOPE:
                retstr = codebase  + "workscope/" + asset + "/";
                break;                
            case GEOTIFF:              
                retstr = codebase  + "geotiff/" + asset + "/" + year + "/";
                break;
            case DTS:              
                retstr = codebase  + "dts/" + asset + "/";
                // A negative year leaves out the year folder, so -1 gives "dts/<asset>/".
                if (year> -1)
                   retstr += year + "/";
                break;
        }
        // mkdirs creates every missing parent as well; its result is not checked, so a folder that
        // fails to be created is only found when something is written into it.
        if ((create) && (retstr!=null))
        {
            File fl = new File(retstr);
            if(!fl.exists())
                fl.mkdirs();
        }
        return retstr;
    }

    /**
     * Picks a whole-number axis step that splits the range from minimum to maximum into about
     * ninvl steps. The rough step is scaled into [1, 10), snapped to a value in nice_values,
     * scaled back, and moved up one value when the axis would still fall short of maximum. The
     * result is never below 1 and is truncated to an int, so a step of 0.5 returns 1.
     */
    public static int autoScale(double minimum, double maximum, int ninvl)
    {
        double factor = 1.0;
        double[] nice_values = new double[]{ 1.0,2.0,5.0,10.0,15.0,20.0 };
        int num_loops = 0;
        int my_ninvl = ninvl;

            //replace all invalid values by default values
        if(my_ninvl < 1)
            my_ninvl = 1;

        // Example: minimum 0, maximum 73, ninvl 5 gives a rough step of 14.6; a zero range exits
        // with 1 next.
        double interval = (maximum-minimum)/(double)my_ninvl;           // calculate data interval

            //if data range is 0 return default interval
        if(interval == 0)
            return 1;

            //let interval be in the interval [1.0 ... 10.0[ by adjusting factor
        while((interval < 1.0)&&(num_loops<50))
        {
            // Scaling up by tens while factor records the inverse, so 0.046 becomes 4.6 with
            // factor 0.01; the 50-pass cap stops a runaway loop on extreme inputs.
            interval *= 10.0;
            factor /= 10.0;
            num_loops++;
        }
        if(num_loops >= 49)           // should never happen, still safety net to prevent infinite loops
            return 1;
        num_loops = 0;

        // Scales down, so 14.6 becomes 1.46 with factor 10; afterwards the value is in [1, 10).
        while((interval >= 10.0)&&(num_loops<50))
        {
            interval /= 10.0;
            factor *= 10.0;
            num_loops++;
        }
        if(num_loops >= 49)           // should never happen, still safety net to prevent infinite loops
            return 1;

            // perform mapping to [1.0,2.0,5.0,10.0,15.0,20.0]
        int picked = 0;
        // Finds the first nice value not below the scaled step, so 1.46 picks index 1 (2.0) and
        // exactly 1.0 picks index 0.
        while((nice_values[picked] < interval)&&(picked < 6))
            picked++;

        if(picked == 6)             // last value not high enough -> use default interval
            return 1;

        // Back to data units: 2.0 × 10 = 20.
        interval = nice_values[picked]*factor;

        // A negative minimum is pushed down one more step before snapping. Java's % keeps the sign
        // of the dividend, so minimum -7 with step 5 becomes -12, and -12 - (-2) = -10, which is
        // at or below -7.
        if(minimum < 0.0)             // not smaller than any negative minimum
            minimum -= interval;
        minimum -= (minimum%interval);              // start at an even interval

        // For the 0..73 example the axis starts at 0 and ends at 0 + 20 × 5 = 100.
        double new_maximum = minimum + (interval * (double)my_ninvl);

            // if we are outside the range, choose the next bigger interval (if there is)
        if(new_maximum > maximum)
        {
            // The axis already reaches past maximum (100 > 73), so the step found is kept and 20
            // is returned.
            if(interval < 1.0)
                interval = 1.0;
            return (int) interval;
        }

        // The axis ends at or below maximum, so the next nice value is used. For 0..100 with 10
        // steps, the step of 10 reaches exactly 100, and 20 is returned. At index 5 the step stays
        // at 20 × factor.
        if(picked < 5)            // last one not high enough
            picked++;

        interval = nice_values[picked]*factor;

        if(interval < 1.0)
            interval = 1.0;

        return (int)interval;
    }

    /**
     * Formats the date in the default time zone as eight digits, so 5 March 2021 gives "20210305".
     * Month and day are padded to two digits.
     */
    public static String getYYYYMMDD(Date aDate)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);

        int days = cal.get(Calendar.DATE);
        int months = cal.get(Calendar.MONTH) + 1;
        int years = cal.get(Calendar.YEAR);
        // Calendar.YEAR is already the full year, so this only affects years before 1900.
        if(years < 1900)
            years += 1900;

        String retVal = years + "";

        if(months < 10)
            retVal += ("0" + months);
        else
            retVal += months;

        if(days < 10)
            retVal += ("0" + days);
        else
            retVal += days;
        return retVal;
    }

    /**
     * Gives six digits in the local time zone through the deprecated Date getters, so 09:05:07
     * becomes "090507"; each part is padded to two digits.
     */
    public static String getHHMMSS(Date dateTime)
    {
        String hh = dateTime.getHours() + "";
        String mm = dateTime.getMinutes() + "";
        String ss = dateTime.getSeconds() + "";

        if(hh.length() <= 1)
            hh = "0" + hh;
        if(mm.length() <= 1)
            mm = "0" + mm;
        if(ss.length() <= 1)
            ss = "0" + ss;

        return hh+mm+ss;
    }

    /**
     * Parses fixed positions of "YYYY-MM-DD HH:MM:SS", such as "2021-03-05 14:30:00". The
     * separator characters are not checked, only the digits at indexes 0-4, 5-7, 8-10, 11-13,
     * 14-16 and 17-19.
     */
    public static Date parseDate2(String dateStr)
    {
        int yy, mn, dd;
        Date date;

        try
        {
            // A short or non-numeric string throws here and reaches the catch. Out-of-range
            // numbers such as month 13 are not rejected, because the deprecated Date constructor
            // rolls them over into the next year.
            yy = (new Integer(dateStr.substring(0,4))).intValue();
            mn = (new Integer(dateStr.substring(5,7))).intValue();
            dd = (new Integer(dateStr.substring(8,10))).intValue();

            int hh = (new Integer(dateStr.substring(11,13))).intValue();
            int mm = (new Integer(dateStr.substring(14,16))).intValue();
            int ss = (new Integer(dateStr.substring(17,19))).intValue();

            date = new Date(yy - 1900, mn - 1, dd, hh, mm, ss);
        }
        catch (Exception e)
        {
            logger.severe("can't parse date >" + dateStr + "<");
            // Fallback when parsing fails: year 117 + 1900 and month index 1 give 1 February 2017
            // at 01:01:00 local time, rather than null. Callers cannot tell it from a real
            // timestamp.
            date = new Date(117,1,1,1,1,0);
        }
        return date;
    }

    /**
     * Fixed positions for "YYYYMMDD?HHMMSS" with any single character at index 8, such as
     * "20210305_143000". On failure it gives the same fallback as parseDate2.
     */
    public static Date parseDate3(String dateStr)
    {
        int yy, mn, dd;
        Date date;

        try
        {
            yy = (new Integer(dateStr.substring(0,4))).intValue();
            mn = (new Integer(dateStr.substring(4,6))).intValue();
            dd = (new Integer(dateStr.substring(6,8))).intValue();

            int hh = (new Integer(dateStr.substring(9,11))).intValue();
            int mm = (new Integer(dateStr.substring(11,13))).intValue();
            int ss = (new Integer(dateStr.substring(13,15))).intValue();

            date = new Date(yy - 1900, mn - 1, dd, hh, mm, ss);
        }
        catch (Exception e)
        {
            logger.severe("can't parse date >" + dateStr + "<");
            date = new Date(117,1,1,1,1,0);
        }
        return date;
    }

    /**
     * Fixed positions for fourteen packed digits "YYYYMMDDHHMMSS", such as "20210305143000". On
     * failure it gives the same fallback as parseDate2.
     */
    public static Date parseDate5(String dateStr)
    {
        int yy, mn, dd;
        Date date;

        try
        {
            yy = (new Integer(dateStr.substring(0,4))).intValue();
            mn = (new Integer(dateStr.substring(4,6))).intValue();
            dd = (new Integer(dateStr.substring(6,8))).intValue();

            int hh = (new Integer(dateStr.substring(8,10))).intValue();
            int mm = (new Integer(dateStr.substring(10,12))).intValue();
            int ss = (new Integer(dateStr.substring(12,14))).intValue();

            date = new Date(yy - 1900, mn - 1, dd, hh, mm, ss);
        }
        catch (Exception e)
        {
            logger.severe("can't parse date >" + dateStr + "<");
            date = new Date(117,1,1,1,1,0);
        }
        return date;
    }

    /**
     * Same field layout as parseDate2, but it starts just after the first "_20" when there is one.
     * For example, "cam1_2021-03-05_14-30-00" reads from index 5. With no "_20" it reads from
     * index 0.
     */
    public static Date parseDate4(String dateStr)
    {
        int yy, mn, dd;
        Date date;
        int start = 0;

        int posn = dateStr.indexOf("_20");
        if (posn != -1)
            start = posn + 1;
        
        try
        {
            yy = (new Integer(dateStr.substring(start, start + 4))).intValue();
            mn = (new Integer(dateStr.substring(start + 5, start + 7))).intValue();
            dd = (new Integer(dateStr.substring(start + 8, start + 10))).intValue();

            int hh = (new Integer(dateStr.substring(start + 11, start + 13))).intValue();
            int mm = (new Integer(dateStr.substring(start + 14, start + 16))).intValue();
            int ss = (new Integer(dateStr.substring(start + 17, start + 19))).intValue();

            date = new Date(yy - 1900, mn - 1, dd, hh, mm, ss);
        }
        catch (Exception e)
        {
            logger.severe("can't parse date >" + dateStr + "<");
            date = new Date(117,1,1,1,1,0);
        }
        return date;
    }

    /**
     * Trims and parses; null, empty or non-numeric text returns -9999, which cannot be told apart
     * from a real value of -9999.
     */
    public static int parseInt(String str)
    {
        try
        {
            Integer i = new Integer(str.trim());
            return i.intValue();
        }
        catch (Exception e)
        {
            return -9999;
        }
    }

    /**
     * Same -9999 marker as parseInt for null or unparseable text; Double also accepts forms like
     * "1e3" and "NaN".
     */
    public static double parseDouble(String str)
    {
        try
        {
            Double i = new Double(str.trim());
            return i.doubleValue();
        }
        catch (Exception e)
        {
            return -9999;
        }
    }

    /**
     * Same -9999 marker as parseInt for null or unparseable text.
     */
    public static float parseFloat(String str)
    {
        try
        {
            Float i = new Float(str.trim());
            return i.floatValue();
        }
        catch (Exception e)
        {
            return -9999;
        }
    }

    /**
     * Day-first fixed positions "DD/MM/YYYY HH:MM:SS", such as "05/03/2021 14:30:00". Separators
     * are not checked, and failure gives the same 2017 fallback as parseDate2.
     */
    public static Date parseDate(String dateStr)
    {
        int yy, mn, dd;
        Date date;

        try
        {
            dd = (new Integer(dateStr.substring(0,2))).intValue();
            mn = (new Integer(dateStr.substring(3,5))).intValue();
            yy = (new Integer(dateStr.substring(6,10))).intValue();

            int hh = (new Integer(dateStr.substring(11,13))).intValue();
            int mm = (new Integer(dateStr.substring(14,16))).intValue();
            int ss = (new Integer(dateStr.substring(17,19))).intValue();

            date = new Date(yy - 1900, mn - 1, dd, hh, mm, ss);
        }
        catch (Exception e)
        {
            logger.severe("can't parse date >" + dateStr + "<");
            date = new Date(117,1,1,1,1,0);
        }
        return date;
    }


    /**
     * Builds "HH:MM:SS" from local-time fields, so 9:05:07 becomes "09:05:07".
     */
    public static String niceTime(Date dateTime)
    {
        String hh = dateTime.getHours() + ":";
        String mm = dateTime.getMinutes() + ":";
        String ss = dateTime.getSeconds() + "";

        // The colon is already attached, so a length of 2 or less means a single digit ("9:"
        // becomes "09:").
        if(hh.length() <= 2)
            hh = "0" + hh;
        if(mm.length() <= 2)
            mm = "0" + mm;
        if(ss.length() < 2)
            ss = "0" + ss;

        return hh+mm+ss;
    }

    /**
     * Builds "DD/MM/YYYY" from local-time fields, so 5 March 2021 becomes "05/03/2021".
     */
    public static String niceDate(Date dateTime)
    {
        String dd = dateTime.getDate() + "/";
        String mm = (dateTime.getMonth()+1) + "/";
        String yyyy = dateTime.getYear() + "";

        // getYear returns the year minus 1900 (121 for 2021), so this branch applies to every year
        // after 1900 and restores the full year.
        if (dateTime.getYear() < 1900)
            yyyy = (dateTime.getYear() + 1900) + "";

        if(dd.length() <= 2)
            dd = "0" + dd;
        if(mm.length() <= 2)
            mm = "0" + mm;

        return dd+mm+yyyy;
    }

    /**
     * Builds an ISO-style stamp such as "2021-03-05T09:05:07Z". The fields come from the
     * local-time Date getters and the literal Z is appended as is.
     */
    public static String gpxTime(Date dateTime)
    {
        String str;

        str = (dateTime.getYear() + 1900) + "-" ;

        String mm = (dateTime.getMonth() + 1) + "";
        if (mm.length() < 2)
            str += "0";
        str += mm + "-";

        String dd = dateTime.getDate() + "";
        if (dd.length() < 2)
            str += "0";
        str += dd;

        str += "T" + niceTime(dateTime) + "Z";

        return str;
    }

    /**
     * Tries a series of file-name timestamp layouts in a fixed order and returns the first that
     * parses. Only some layouts add tzOffset hours. When none matches, it returns 1 January of a
     * year found in path, or of 1970. Order matters because a loose layout tried earlier can claim
     * a name meant for a later one.
     */
    public static Date guessDateFormat(String path, String name, int tzOffset)
    {
        int offset=0;

        // "video_2021..." becomes "2021..."; the 20 check keeps other names beginning with
        // "video_" unchanged.
        if (name.toLowerCase().startsWith("video_20")) // strip the video_ prefix
            name = name.substring(6);

        // Layout "YYYY-MM-DD?HHMMSS" anywhere in the name, such as "2021-03-05_143000.mp4"; the
        // time is packed after one separator, and no tzOffset is applied here.
        Pattern pattern0 = Pattern.compile("20[012][0123456789]-[0123456789][0123456789]-"); // 2000-2029
        Matcher matcher0 = pattern0.matcher(name);
        if (matcher0.find()) {
            int yearPosn = matcher0.start();
            try
            {
                int year = (new Integer(name.substring(yearPosn, yearPosn+4))).intValue();

                int mnth = (new Integer(name.substring(yearPosn+5, yearPosn+7))).intValue();
                int day = (new Integer(name.substring(yearPosn+8, yearPosn+10))).intValue();

                int hh = (new Integer(name.substring(yearPosn+11, yearPosn+13))).intValue();
                int mm = (new Integer(name.substring(yearPosn+13, yearPosn+15))).intValue();
                int ss = (new Integer(name.substring(yearPosn+15, yearPosn+17))).intValue();

        	return new Date(year-1900, mnth-1, day, hh, mm, ss);
            }
            catch (Exception e01) {}
        }

        // try   YYYY-MM-DDTHH-MM-SS..
        try
        {
            // Layout "YYYY-MM-DDTHH-MM-SS" at the start, such as "2021-03-05T14-30-00". The 'T' or
            // 't' at index 10 must be there, and separators elsewhere are not checked.
            if ((name.charAt(4) == '-') && ((name.charAt(10) == 'T') || (name.charAt(10) == 't')))
            {
                int day =  (new Integer(name.substring(8,10).trim())).intValue();
                int mnth =  (new Integer(name.substring(5,7).trim())).intValue();
                int year =  (new Integer(name.substring(0,4).trim())).intValue();
                int hour =  (new Integer(name.substring(11,13).trim())).intValue();
                int min =  (new Integer(name.substring(14,16).trim())).intValue();
                int secs =  (new Integer(name.substring(17,19).trim())).intValue();
                Date startTime = new Date(year-1900, mnth-1, day, hour, min, secs);

                Calendar cal = Calendar.getInstance();
                cal.setTime(startTime);
                // Calendar.HOUR adds the offset in hours, so tzOffset -2 moves 14:30 back to
                // 12:30, crossing into another day if needed.
                cal.add(Calendar.HOUR, tzOffset);
                return cal.getTime();
            }
        }
        catch (Exception dte2) {}

        // try   YYYYMMDDHHMMSS
        try
        {
            // Layout of fourteen packed digits at the start, "YYYYMMDDHHMMSS". Any name whose
            // first 14 characters do not parse falls through to the next try.
            int day =  (new Integer(name.substring(6,8).trim())).intValue();
            int mnth =  (new Integer(name.substring(4,6).trim())).intValue();
            int year =  (new Integer(name.substring(0,4).trim())).intValue();
            int hour =  (new Integer(name.substring(8,10).trim())).intValue();
            int min =  (new Integer(name.substring(10,12).trim())).intValue();
            int secs =  (new Integer(name.substring(12,14).trim())).intValue();
            Date startTime = new Date(year-1900, mnth-1, day, hour, min, secs);

            Calendar cal = Calendar.getInstance();
            cal.setTime(startTime);
            cal.add(Calendar.HOUR, tzOffset);
            return cal.getTime();
        }
        catch (Exception dte2) {}

        // try YYMMDD_HHMMSS
        try
        {
            // Layout "YYMMDD?HHMMSS", such as "210305_143000", where the two-digit year is taken
            // as 20YY.
            int day =  (new Integer(name.substring(4,6).trim())).intValue();
            int mnth =  (new Integer(name.substring(2,4).trim())).intValue();
            int year =  (new Integer(name.substring(0,2).trim()).intValue()) + 2000;
            int hour =  (new Integer(name.substring(7,9).trim())).intValue();
            int min =  (new Integer(name.substring(9,11).trim())).intValue();
            int secs =  (new Integer(name.substring(11,13).trim())).intValue();
            Date startTime = new Date(year-1900, mnth-1, day, hour, min, secs);

            Calendar cal = Calendar.getInstance();
            cal.setTime(startTime);
            cal.add(Calendar.HOUR, tzOffset);
            return cal.getTime();
        }
        catch (Exception dte3) {}

        // try DD-MM-YYYY HH-MM-SS near the end of the name
        try
        {
            // Layout "DD-MM-YYYY HH-MM-SS" with exactly four characters after it, such as
            // "05-03-2021 14-30-00.mp4", where the 23-character tail gives an offset of 0. Shorter
            // names give a negative offset and fail.
            offset = name.length() - 23;

            int day =  (new Integer(name.substring(0+offset,2+offset).trim())).intValue();
            int mnth =  (new Integer(name.substring(3+offset,5+offset).trim())).intValue();
            int year =  (new Integer(name.substring(6+offset,10+offset).trim())).intValue();
            int hh =  (new Integer(name.substring(11+offset,13+offset).trim())).intValue();
            int mm =  (new Integer(name.substring(14+offset,16+offset).trim())).intValue();
            int ss =  (new Integer(name.substring(17+offset,19+offset).trim())).intValue();
            Date startTime = new Date(year-1900, mnth-1, day, hh, mm, ss);

            Calendar cal = Calendar.getInstance();
            cal.setTime(startTime);
            cal.add(Calendar.HOUR, tzOffset);
            return cal.getTime();
        }
        catch (Exception date2)
        {
        }

        // try YYYYMMDDHHMMSS near the end of the name
        try
        {
            // Layout of fourteen packed digits followed by exactly six characters. For example, in
            // "cam_20210305143000_a.mp4" (24 characters) the offset is 4, after the earlier
            // layouts have failed on the "cam_" prefix.
            offset = name.length() - 20;
            int year =  (new Integer(name.substring(0+offset,4+offset).trim())).intValue();
            int mnth =  (new Integer(name.substring(4+offset,6+offset).trim())).intValue();
            int day =  (new Integer(name.substring(6+offset,8+offset).trim())).intValue();
            int hh =  (new Integer(name.substring(8+offset,10+offset).trim())).intValue();
            int mm =  (new Integer(name.substring(10+offset,12+offset).trim())).intValue();
            int ss =  (new Integer(name.substring(12+offset,14+offset).trim())).intValue();

            Date startTime = new Date(year-1900, mnth-1, day, hh, mm, ss);

            Calendar cal = Calendar.getInstance();
            cal.setTime(startTime);
            cal.add(Calendar.HOUR, tzOffset);
            return cal.getTime();
        }
        catch (Exception date4)
        {
        }

        // try _YYYYMMDDHHMMSS
        pattern0 = Pattern.compile("_20[012][0123456789]"); // 2000-2029
        // The regex only confirms that some "_20" followed by a year exists; the parse starts
        // after the last "_20" in the name, which may be a different one.
        matcher0 = pattern0.matcher(name);
        if (matcher0.find()) {
            
            // Layout "_YYYYMMDDHHMMSS", such as "clip_20210305143000.avi", read from just after
            // the underscore.
            int yearPosn = name.lastIndexOf("_20") + 1;

            try
            {
                int year = (new Integer(name.substring(yearPosn, yearPosn+4))).intValue();
                int mnth = (new Integer(name.substring(yearPosn+4, yearPosn+6))).intValue();
                int day = (new Integer(name.substring(yearPosn+6, yearPosn+8))).intValue();
                int hh = (new Integer(name.substring(yearPosn+8, yearPosn+10))).intValue();
                int mm = (new Integer(name.substring(yearPosn+10, yearPosn+12))).intValue();
                int ss = (new Integer(name.substring(yearPosn+12, yearPosn+14))).intValue();
                return new Date(year-1900, mnth-1, day, hh, mm, ss);
            }
            catch (Exception lastDate2) {}
        }

        // try  YY-MM-DD-HH-MM-SS_*.pkt
        if (name.endsWith(".pkt"))          
        {
            try
            {
                // For ".pkt" names the 17-character "YY-MM-DD-HH-MM-SS" stamp must end at the last
                // underscore, so "21-03-05-14-30-00_cam.pkt" gives index 0.
                int yearPosn = name.lastIndexOf("_") - 17;

                int year = (new Integer(name.substring(yearPosn, yearPosn+2))).intValue();
                year += 2000;
                int mnth = (new Integer(name.substring(yearPosn+3, yearPosn+5))).intValue();
                int day =  (new Integer(name.substring(yearPosn+6, yearPosn+8))).intValue();
                int hh =   (new Integer(name.substring(yearPosn+9, yearPosn+11))).intValue();
                int mm =   (new Integer(name.substring(yearPosn+12, yearPosn+14))).intValue();
                int ss =   (new Integer(name.substring(yearPosn+15, yearPosn+17))).intValue();
                
                return new Date(year-1900, mnth-1, day, hh, mm, ss);
            }
            catch (Exception lastDate2) {}
        }

        // try  find yyyy in currentDirectory and use for dd/mm and mm/dd formats if needed
        int defaultYear = 1970;
        // The first year from 1995 to 2034 that appears anywhere in path becomes the fallback
        // year, so "/survey/2019/clips" gives 1 January 2019.
        if (path != null)
        {
            for (int yr=1995; yr<2035; yr++) {
                if (path.contains(yr + ""))
                {
                    defaultYear = yr;
                    break;
                }
            }
        }
                
        // Last stage: it finds the first year from 2000 to 2039 in the name and uses the
        // characters around it to choose a layout. From here on, a failed parse in a recognised
        // layout returns the fallback date rather than trying other layouts.
        Pattern pattern = Pattern.compile("20[0123][0123456789]"); // 2000-2039
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            int yearPosn = matcher.start();
            try
            {
                int year = (new Integer(name.substring(yearPosn, yearPosn+4))).intValue();
                // Dashes one and four characters before the year mean day-first
                // "DD-MM-YYYY-HH-MM-SS", such as "05-03-2021-14-30-00"; yearPosn must exceed 4 so
                // the day digits exist.
                if ((yearPosn > 4)&&(name.substring(yearPosn-1,yearPosn).contains("-")) && (name.substring(yearPosn-4,yearPosn-3).contains("-")))
                {                                                                                                              // DD-MM-YYYY-HH-MM-SS
                    try
                    {
                        int mnth = (new Integer(name.substring(yearPosn-3,yearPosn-1))).intValue();
                        int day = (new Integer(name.substring(yearPosn-6,yearPosn-4))).intValue();
                        int hh = (new Integer(name.substring(yearPosn+5, yearPosn+7))).intValue();
                        int mm = (new Integer(name.substring(yearPosn+8, yearPosn+10))).intValue();
                        int ss = (new Integer(name.substring(yearPosn+11, yearPosn+13))).intValue();
                        return new Date(year-1900, mnth-1, day, hh, mm, ss);
                    }
                    catch (Exception dte3) {}
                    return new Date(defaultYear-1900,0,1);
                }
                // A dash right after the year means "YYYY-MMDD_HHMMSS", such as
                // "2021-0305_143000".
                if (name.substring(yearPosn+4,yearPosn+5).contains("-"))
                {                                                                                                           // YYYY-MMDD_HHMMSS
                    try
                    {
                        int mnth = (new Integer(name.substring(yearPosn+5, yearPosn + 7))).intValue();
                        int day = (new Integer(name.substring(yearPosn+7, yearPosn + 9))).intValue();
                        int hh = (new Integer(name.substring(yearPosn+10, yearPosn+12))).intValue();
                        int mm = (new Integer(name.substring(yearPosn+12, yearPosn+14))).intValue();
                        int ss = (new Integer(name.substring(yearPosn+14, yearPosn+16))).intValue();
                        return new Date(year-1900, mnth-1, day, hh, mm, ss);
                    }
                    catch (Exception year2) {}
                    return new Date(defaultYear-1900,0,1);
                }
                // An underscore eight characters after the year start means "YYYYMMDD_HHMM[SS]";
                // the seconds default to 0 when they are missing or not numeric, so
                // "20210305_1430" parses.
                if(name.substring(yearPosn+8,yearPosn+9).contains("_"))
                {
                    try
                    {
                        int mnth = (new Integer(name.substring(yearPosn+4, yearPosn+6))).intValue();
                        int day = (new Integer(name.substring(yearPosn+6, yearPosn+8))).intValue();
                        int hh = (new Integer(name.substring(yearPosn+9, yearPosn+11))).intValue();
                        int mm = (new Integer(name.substring(yearPosn+11, yearPosn+13))).intValue();
                        int ss;
                        try{
                            ss = (new Integer(name.substring(yearPosn+13, yearPosn+15))).intValue();
                        }
                        catch (Exception s) {
                        	ss = 0;
                        }
                        return new Date(year-1900, mnth-1, day, hh, mm, ss);
                    }
                    catch (Exception dte2) {}
                }

                // Fixed day-first positions from the start of the name, such as "12-12-2011 -
                // 16-08-23.jpg".
                if(name.contains(" - "))
                {                                                         // 12-12-2011 - 16-08-23.jpg
                    try
                    {
                        int mnth = (new Integer(name.substring(3, 5))).intValue();
                        int day = (new Integer(name.substring(0, 2))).intValue();
                        int hh = (new Integer(name.substring(13, 15))).intValue();
                        int mm = (new Integer(name.substring(16, 18))).intValue();
                        int ss = (new Integer(name.substring(19, 21))).intValue();
                        return new Date(year-1900, mnth-1, day, hh, mm, ss);
                    }
                    catch (Exception dte3) {}
                    return new Date(defaultYear-1900,0,1);
                }

                // Day-first with slashes, read from fixed positions from the start, such as
                // "12/07/2012 14:27:37.jpg".
                if(name.substring(2,3).contains("/"))
                {                                                         // 12/07/2012 14:27:37.jpg
                    try
                    {
                        int mnth = (new Integer(name.substring(3, 5))).intValue();
                        int day = (new Integer(name.substring(0, 2))).intValue();
                        int hh = (new Integer(name.substring(11, 13))).intValue();
                        int mm = (new Integer(name.substring(14, 16))).intValue();
                        int ss = (new Integer(name.substring(17, 19))).intValue();
                        return new Date(year-1900, mnth-1, day, hh, mm, ss);
                    }
                    catch (Exception dte3) {}
                    return new Date(defaultYear-1900,0,1);
                }

                // Default: packed "YYYYMMDDHHMMSS" starting at the year found, wherever it sits in
                // the name.
                try
                {
                    int mnth = (new Integer(name.substring(yearPosn+4, yearPosn+6))).intValue();
                    int day = (new Integer(name.substring(yearPosn+6, yearPosn+8))).intValue();
                    int hh = (new Integer(name.substring(yearPosn+8, yearPosn+10))).intValue();
                    int mm = (new Integer(name.substring(yearPosn+10, yearPosn+12))).intValue();
                    int ss = (new Integer(name.substring(yearPosn+12, yearPosn+14))).intValue();
                    return new Date(year-1900, mnth-1, day, hh, mm, ss);
                }
                catch (Exception year2) {}
                return new Date(defaultYear-1900,0,1);
            }
            catch (Exception year3) {}
            return new Date(defaultYear-1900,0,1);
        }
        else
             return new Date(defaultYear-1900,0,1);
    }

    /**
     * Shows a save dialog and returns the chosen path with an extension added, or null on cancel.
     * The dialog starts in the last used report path or, if there is none, in the asset's report
     * folder for the year, which it creates. types lists description and extension pairs separated
     * by commas, such as "CSV file,csv,Excel file,xls", so it must have an even number of entries.
     */
    public static String getSaveFilename(String asst, String title, int year, String types)
    {
        String path = getDirectory(asst, filetypes.REPORT, year, null, true);
        if (prefs.lastReportPath != null)
            path = prefs.lastReportPath;

        JFileChooser jfc = new JFileChooser(path);
        jfc.setDialogTitle(title);

        // Entries are used in pairs: even indexes are descriptions and odd indexes are extensions;
        // the first pair becomes the selected filter.
        String[] filters = types.split(",");

        for(int lp=0;lp<filters.length;lp+=2)
        {
            FileNameExtensionFilter filter = new FileNameExtensionFilter(filters[lp].trim(), filters[lp+1].trim());
            if (lp==0)
                jfc.setFileFilter(filter);
            else
                jfc.addChoosableFileFilter(filter);            
        }

        jfc.setCurrentDirectory(new File(path));

        int retVal = jfc.showSaveDialog(null);
        if(retVal != JFileChooser.APPROVE_OPTION)
            return null;

        File fl = jfc.getSelectedFile();
        if(fl == null)
            return null;

        // The extension comes from words in the chosen filter's description, not from the
        // extension in the pair. Later checks override earlier ones, and csv is kept when none
        // match.
        String extension = "csv";
        if (jfc.getFileFilter().getDescription().contains("Excel"))
            extension = "xls";
        if (jfc.getFileFilter().getDescription().contains("Word"))
            extension = "docx";
        if (jfc.getFileFilter().getDescription().contains("HTML"))
            extension = "html";
        if (jfc.getFileFilter().getDescription().contains("RTF"))
            extension = "rtf";
        if (jfc.getFileFilter().getDescription().contains("Shape"))
            extension = "shp";
        if (jfc.getFileFilter().getDescription().contains("KML"))
            extension = "kml";
        if (jfc.getFileFilter().getDescription().contains("GPX"))
            extension = "gpx";
        // For a description containing "video", the extension of the first pair in types is used,
        // whichever pair was chosen.
        if (jfc.getFileFilter().getDescription().contains("video"))
            extension = filters[1];

        String filename = fl.getAbsolutePath();
        if (!filename.toLowerCase().endsWith(extension))
            filename += "." + extension;

        // Stores the selected file path itself, before the extension is added, and it becomes the
        // chooser's starting point next time.
        prefs.lastReportPath = fl.getAbsolutePath();
        prefs.savePreferences();

        fl = new File(filename);
        // Only an explicit cancel clears the name; OK or closing the prompt keeps it and the file
        // will be overwritten.
        if(fl.exists())
        {
            retVal = JOptionPane.showConfirmDialog(null, "File exists, overwrite it?", "DataVerse", JOptionPane.OK_CANCEL_OPTION);
            if (retVal == JOptionPane.CANCEL_OPTION)
                filename = null;
        }

        return filename;
    }

    /**
     * Opens a file or folder with the system handler and shows an error dialog if the path is
     * missing. It returns true once the launch is handed off, without waiting for or checking the
     * launched program.
     */
    public static boolean openFile(String fName)
    {
        File fl = new File(fName);
        if (!fl.exists())
        {
            logger.severe(fName + " doesn't exist.");
            JOptionPane.showMessageDialog(null,fName + " doesn't exist.","Show File",JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Non-Windows systems use Desktop.open for both files and folders.
        if (!System.getProperty("os.name").contains("indows"))   // cmd and explorer are Windows only
        {
            try { Desktop.getDesktop().open(fl); }
            catch (Exception e) {return false;}
            return true;
        }

        // On Windows, folders go to explorer and files go through "cmd /c start". The first quoted
        // argument to start is taken as the window title, so the file name that follows is opened
        // rather than used as a title.
        if (fl.isDirectory())
        {
            try
            {
                String[] commands = {"explorer", fl.getAbsolutePath()};
                Runtime.getRuntime().exec(commands);
            }
            catch (Exception e) {return false;}
        }
        else
        {
            try
            {
                String[] commands = {"cmd", "/c", "start", "\"DataVerse\"", fName};
                Runtime.getRuntime().exec(commands);
            }
            catch (Exception e) {return false;}
        }
        return true;
    }

    /**
     * Opens a folder in the system file browser. On Windows it first converts to backslashes and
     * creates the folder if missing, while on other systems a missing folder makes Desktop.open
     * fail and false is returned.
     */
    public static boolean openExplorer(String path)        // path has standard unix separators
    {
        if (!dvCore.isMacOS)
        {
            path = path.replace("/","\\");

            File fl = new File(path);
            if (!fl.exists())
                fl.mkdirs();
        }

        try
        {
            Desktop.getDesktop().open(new File(path));
        }
        catch (Exception e) {return false;}
        return true;
    }

    /**
     * Deletes .log and .lck files in codebase/system whose names hold a date older than the age
     * limit. Files whose names do not parse are kept, because the exception is swallowed per file.
     */
    public static void cleanLogFiles()
    {
        Date now = new Date();
        // list() returns null when the folder does not exist or cannot be read, which the next
        // check handles.
        File fileDir = new File(codebase + "system");
        String[] dirlist = fileDir.list();

        if (dirlist == null)        // no files
            return;

        for(int f=0;f<dirlist.length;f++)
        {
            if (dirlist[f].endsWith(".log") || dirlist[f].endsWith(".lck"))
            {
                try
                {
                    // Expects names shaped like the ones setupLogging writes, such as
                    // "dv_20210305_143000.log", where characters 3-10 give the date.
                    int year = (new Integer(dirlist[f].substring(3,7))).intValue();
                    int month = (new Integer(dirlist[f].substring(7,9))).intValue();
                    int day = (new Integer(dirlist[f].substring(9,11))).intValue();
                    Date logDate = new Date(year-1900,month-1,day);

                    long tDiff = now.getTime() - logDate.getTime();
                    // 161280000 ms is 44.8 hours, measured from local midnight of the date in the
                    // name.
                    if (tDiff > 161280000L)
                    {
                        File fl = new File(codebase + "system/" + dirlist[f]);
                        fl.delete();
                    }
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Collects the pictures named in names (separated by spaces) into a temporary HTML page of img
     * tags and opens it in the default viewer. It shows a dialog for each missing picture, and
     * another when nothing at all was found.
     */
    public static void showPictures(String path, String names)
    {
        int picsShown = 0;
        boolean errorShown = false;

        if (names == null)
            names = "";
        names = names.trim();
        // One pass only collapses pairs of spaces, so runs of three or more still leave empty
        // entries; the length check below skips them.
        names = names.replaceAll("  ", " ");
        String[] pics = names.split(" ");

        File fl;
        try
        {
            fl = File.createTempFile("dv_",".html");

            BufferedWriter is = new BufferedWriter(new FileWriter(fl),4096);    // use buffered
            // The page is removed when the JVM exits, so the viewer must have loaded it before
            // then.
            fl.deleteOnExit();

            is.write("<title>DataVerse Images</title>\n");
            is.write("<body>");
            for (int lp=0;lp<pics.length;lp++)
            {
                String imageName = pics[lp].trim();
                if (imageName.length() > 0)
                {

                    imageName = findPicture(path,imageName,false);
                    if (imageName != null)
                    {
                        // findPicture may return a real listing name that differs from what was
                        // asked for, such as "dive12" resolving to "DIVE12_A.JPG"; path must end
                        // with a separator.
                        is.write("<P><img src=\"file://" + path + imageName + "\">");
                        picsShown++;
                    }
                    else
                    {
                        logger.severe("Can't find picture " + path + pics[lp]);

                        JOptionPane.showMessageDialog(null, "Can't find picture " + path + pics[lp], "DataVerse", JOptionPane.ERROR_MESSAGE);
                        errorShown = true;
                    }
                }
            }
            is.write("</body>\n");
            is.close();
        }
        catch (Exception e)
        {
            logger.severe("Write error to temp file");
            JOptionPane.showMessageDialog(null, "Error writing to temp file.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Returns without opening anything when no picture was added, and adds a generic message
        // only if no per-picture error was already shown.
        if (picsShown == 0)
        {
            if (!errorShown)
                JOptionPane.showMessageDialog(null, "No photos found", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try
        {
            String fname = fl.getAbsolutePath();
            fname = "file:///"+ fname.replace("\\","/");

            String[] commands = {"cmd", "/c", "start", "\"DataVerse\"", fname};
            if (!System.getProperty("os.name").contains("indows"))   // cmd is Windows only
                Desktop.getDesktop().open(fl);
            else
                Runtime.getRuntime().exec(commands);
        }
        catch (Exception e)
        {
            logger.severe("URL error opening temp file " + fl.getAbsolutePath());
        }
    }

    /**
     * Resolves a picture name inside path. A name with an image extension is returned as is, and
     * is checked for existence on disk only when check is true. A name without one is matched
     * against the folder listing.
     */
    public static String findPicture(String path, String name, boolean check)
    {
        if (name.toLowerCase().contains(".jpg") || name.toLowerCase().contains(".jpeg") || name.toLowerCase().contains(".gif") || 
            name.toLowerCase().contains(".tif") || name.toLowerCase().contains(".tiff") || name.toLowerCase().contains(".bmp") ||
            name.toLowerCase().contains(".png"))
        {
            // Without check the name is trusted, so a missing file is only noticed by whatever
            // loads it.
            if (!check)
                return name;
            File fl = new File(path + name);
            if (fl.exists())
                return name;

            System.out.println("bad pic " + name);
            return null;
        }
        else
        {
            // no extension given, match against the directory listing
            File fileDir = new File(path);
            // Returns null when the folder is missing or unreadable.
            String[] dirlist = fileDir.list();

            if (dirlist == null)        // no files
                return null;

            name = name.toLowerCase();
            for(int f=0;f<dirlist.length;f++)
            {
                // The match is a case-insensitive substring test, and the first hit in listing
                // order wins; File.list gives no guaranteed order, so "12" could match "112.jpg"
                // before "12.jpg".
                if (dirlist[f].toLowerCase().contains(name))
                {
					return dirlist[f];
                }
            }
            return null;
        }
    }

    /**
     * Finds the videos for the four camera slots (0 to 3) that cover date and works out how far
     * into each to start. If any entry has a hosted link and no local file, it opens that link in
     * the browser and returns null. Otherwise it returns a new videoPlayerMac or videoPlayer for
     * the local files. It also returns null when no video matches or the index cannot be loaded.
     */
    public static Object playVideoLocally(String asset, Date date, int doHD, int channel)
    {
        videoFile vidPort = null;
        videoFile vidCentre = null;
        videoFile vidStbd = null;
        videoFile vidBlue = null;

        long portOffset =0, centreOffset = 0, stbdOffset = 0, blueOffset = 0;
        String portStr = null, stbdStr = null, centreStr = null, blueStr = null;
        Date startTime = new Date();
        boolean usingYouTube = false;       
        Desktop desktop = null;                             // links to YouTube for jumping to correct place


        // The video index is shared and loaded once from the first asset requested; later calls
        // reuse it whatever asset they pass.
        if (videoList.videos == null)
        {
            videoList.videos = new videoList(asset);
            videoList.videos.loadList();
        }

        if (videoList.videos == null)
        {
            logger.severe("Can't load video index.");
            JOptionPane.showMessageDialog((JPanel) mainScreen, "Can't load index, please import videos.",
                                          "DataVerse", JOptionPane.ERROR_MESSAGE);

            return null;
        }

        // Each slot is looked up on its own, so any mix of the four cameras may be missing.
        vidPort = videoList.videos.findVideo(date, 0, doHD, channel);
        vidCentre = videoList.videos.findVideo(date, 1, doHD, channel);
        vidStbd = videoList.videos.findVideo(date, 2, doHD, channel);
        vidBlue = videoList.videos.findVideo(date, 3, doHD, channel);

        if ((vidPort == null) && (vidCentre == null) && (vidStbd == null) && (vidBlue == null))
        {
            JOptionPane.showMessageDialog((JPanel) mainScreen, "No matching videos for this time.", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // A missing local file only produces a message here; the path is still passed to the
        // player below unless a hosted link takes over.
        if (vidPort != null)        // check they have been copied locally
        {
            File fl = new File(vidPort.getDir() + "/" + vidPort.getFilename());
            if (!fl.exists())
            {
                logger.severe("Can't find " + vidPort.getDir() + "/" + vidPort.getFilename());
                JOptionPane.showMessageDialog((JPanel) mainScreen, "Can't find " + vidPort.getDir() + "/" + vidPort.getFilename(), "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
            else
                logger.fine("playing port video " + vidPort.getDir() + " " + vidPort.getFilename());
        }

        if (vidCentre != null)
        {
            File fl = new File(vidCentre.getDir() + "/" + vidCentre.getFilename());
            if (!fl.exists())
            {
                logger.severe("Can't find " + vidCentre.getDir() + "/" + vidCentre.getFilename());
                JOptionPane.showMessageDialog((JPanel) mainScreen, "Can't find " + vidCentre.getDir() + "/" + vidCentre.getFilename(), "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
            else
                logger.fine("playing centre video " + vidCentre.getDir() + " " + vidCentre.getFilename());
        }

        if (vidStbd != null)
        {
            File fl = new File(vidStbd.getDir() + "/" + vidStbd.getFilename());
            if (!fl.exists())
            {
                logger.severe("Can't find " + vidStbd.getDir() + "/" + vidStbd.getFilename());
                JOptionPane.showMessageDialog((JPanel) mainScreen, "Can't find " + vidStbd.getDir() + "/" + vidStbd.getFilename(), "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
            else
                logger.fine("playing stbd video " + vidStbd.getDir() + " " + vidStbd.getFilename());
        }

        if (vidBlue != null)
        {
            File fl = new File(vidBlue.getDir() + "/" + vidBlue.getFilename());
            if (!fl.exists())
            {
                logger.severe("Can't find " + vidBlue.getDir() + "/" + vidBlue.getFilename());
                JOptionPane.showMessageDialog((JPanel) mainScreen, "Can't find " + vidBlue.getDir() + "/" + vidBlue.getFilename(), "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
            else
                logger.fine("playing blueview " + vidBlue.getDir() + " " + vidBlue.getFilename());
        }

        if (vidPort != null)
        {
            // Starts 1.5 s before the requested moment and clamps at the file start, so date
            // 10:00:30 in a file starting 10:00:00 gives 28500 ms.
            portOffset = date.getTime() - vidPort.getStartTime().getTime() - 1500;              // fudge factor choose a frame before point
            if (portOffset < 0) portOffset = 0;
            portStr = vidPort.getDir() + "/" + vidPort.getFilename();
        }

        if (vidCentre != null)
        {
            centreOffset = date.getTime() - vidCentre.getStartTime().getTime() - 1500;
            if (centreOffset < 0) centreOffset = 0;
            centreStr = vidCentre.getDir() + "/" + vidCentre.getFilename();
        }

        if (vidStbd != null)
        {
            stbdOffset = date.getTime() - vidStbd.getStartTime().getTime() - 1500;
            if (stbdOffset < 0) stbdOffset = 0;
            stbdStr = vidStbd.getDir() + "/" + vidStbd.getFilename();
        }

        if (vidBlue != null)
        {
            blueOffset = date.getTime() - vidBlue.getStartTime().getTime() - 1500;
            if (blueOffset < 0) blueOffset = 0;
            blueStr = vidBlue.getDir() + "/" + vidBlue.getFilename();
        }

        // Each later assignment overrides the earlier ones, so the player's start time comes from
        // centre if present, else stbd, else port, else blue, else the current time.
        if (vidBlue != null)
            startTime = vidBlue.getStartTime();

        // order matters: centre takes precedence, then stbd, then port
        if (vidPort != null)
            startTime = vidPort.getStartTime();

        if (vidStbd != null)
            startTime = vidStbd.getStartTime();

        if (vidCentre != null)
            startTime = vidCentre.getStartTime();

       // try youtube if no local copy

        if ((vidPort != null) && (vidPort.getYouTube() != null) && (vidPort.getYouTube().length() > 12))
        {
            // Used only when the link is longer than 12 characters and the local file is missing.
            // The offset is added as "&t=" in whole seconds, so 28500 ms becomes "&t=28s".
            File fl = new File(vidPort.getDir() + "/" + vidPort.getFilename());
            if (!fl.exists())
            {
                usingYouTube = true;
                
                if (desktop == null)
                    desktop = Desktop.getDesktop();

                try
                {
                    // Browser failures are ignored, so the method still returns null as if the
                    // link had opened.
                    desktop.browse(new URI(vidPort.getYouTube() + "&t=" + (portOffset/1000) + "s"));
                }
                catch (Exception ey) {}
            }
        }

        if ((vidCentre != null) && (vidCentre.getYouTube() != null) && (vidCentre.getYouTube().length() > 12))
        {
            File fl = new File(vidCentre.getDir() + "/" + vidCentre.getFilename());
            if (!fl.exists())
            {
                usingYouTube = true;
                
                if (desktop == null)
                    desktop = Desktop.getDesktop();

                try
                {
                    desktop.browse(new URI(vidCentre.getYouTube() + "&t=" + (centreOffset/1000) + "s"));
                }
                catch (Exception ey) {}
            }
        }


        if ((vidStbd != null) && (vidStbd.getYouTube() != null) && (vidStbd.getYouTube().length() > 12))
        {
            File fl = new File(vidStbd.getDir() + "/" + vidStbd.getFilename());
            if (!fl.exists())
            {
                usingYouTube = true;
                
                if (desktop == null)
                    desktop = Desktop.getDesktop();

                try
                {
                    desktop.browse(new URI(vidStbd.getYouTube() + "&t=" + (stbdOffset/1000) + "s"));
                }
                catch (Exception ey) {}
            }
        }

        if ((vidBlue != null) && (vidBlue.getYouTube() != null) && (vidBlue.getYouTube().length() > 12))
        {
            File fl = new File(vidBlue.getDir() + "/" + vidBlue.getFilename());
            if (!fl.exists())
            {
                usingYouTube = true;
                
                if (desktop == null)
                    desktop = Desktop.getDesktop();

                try
                {
                    desktop.browse(new URI(vidBlue.getYouTube() + "&t=" + (blueOffset/1000) + "s"));
                }
                catch (Exception ey) {}
            }
        }


        // One hosted link is enough to skip the local player, even for slots whose local files
        // exist.
        if (usingYouTube)
            return null;

        try
        {

            // The player class depends on isMacOS, which is also true on Linux.
            if (isMacOS)
            {
                return new videoPlayerMac(portStr, centreStr, stbdStr, blueStr, startTime, portOffset, centreOffset, stbdOffset, blueOffset, channel);
            }
            else
            {
                return new videoPlayer(portStr, centreStr, stbdStr, blueStr, startTime, portOffset, centreOffset, stbdOffset, blueOffset, channel);
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "video playback error ", e);
            return null;
        }
    }

    /**
     * Decides whether a name is an event-type data file: names starting with "anoms" are rejected
     * first. After that, any listed suffix (ignoring case) or a numeric extension from 0 to 999
     * makes it one.
     */
    public static boolean isEventFile(String fname)
    {
        // Checked before lowercasing, so "Anoms.dat" is not excluded.
        if (fname.startsWith("anoms"))
            return false;

        fname = fname.toLowerCase();
        if (fname.endsWith("dat"))
            return true;
        if (fname.endsWith("str"))
            return true;
        if (fname.endsWith("sss"))
            return true;
        if (fname.endsWith("lfs"))
            return true;
        if (fname.endsWith("pig"))
            return true;
        if (fname.endsWith("uko"))
            return true;
        if (fname.endsWith("uka"))
            return true;
        if (fname.endsWith("ukooa"))
            return true;
        if (fname.endsWith("obs"))
            return true;
        if (fname.endsWith("ris"))
            return true;
        if (fname.endsWith("kml"))
            return true;
        if (fname.endsWith("gpx"))
            return true;
        if (fname.endsWith("tcx"))
            return true;
        try
        {
            // The text after the first dot must parse as a Short, so "line.042" passes while
            // "line.a.5" fails because "a.5" is not a number.
            Short s = new Short(fname.substring(fname.indexOf(".") + 1));
            if ((s.shortValue() < 0) || (s.shortValue() > 999))
                return false;
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    public static boolean isDatasheet(String fname)
    {
        if (fname.toLowerCase().endsWith(".dsh"))
            return true;
        return false;
    }

    /**
     * Connects to the server with no database named, then closes at once; returns the driver's
     * error message, or null on success.
     */
    public static String testSQL()         // validate connection info and return message
    {
        Connection sqlConn;

        try
        {
            Class.forName(dvCore.sqlDriver);
            sqlConn = DriverManager.getConnection(dvCore.dbHeader + dvCore.dbIP + ":" + dbPort + "/" , dvCore.dbUser, dvCore.dbPasswd);

            sqlConn.close();
        }
        catch (Exception esql)
        {
            return esql.getMessage();
        }

        return null;            // no error
    }

    /**
     * Lists public tables in the asset's database, leaving out the companion tables whose names
     * end in "squares". It returns null when the connection fails, on any query error, and also
     * when no tables remain.
     */
    public static String[] getSQLtablelist(String asset)
    {
        Connection sqlConn;

        sqlConn = getSQLconnection(asset);
        if (sqlConn == null)
            return null;

        try
        {
            Vector<String> results = new Vector<String>();
            Statement sqlStmt = sqlConn.createStatement();
            ResultSet rslt = sqlStmt.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema='public';");

            while (rslt.next())
            {
                String str = rslt.getString(1);
                // deleteTable drops each table together with its "squares" companion, so the
                // companions are kept out of this list.
                if (str.endsWith("squares"))        // hide internal tables
                    continue;
                results.add(str);
            }

            sqlStmt.close();
            sqlConn.close();

            if (results.size() > 0)
            {
                String[] returnStr = new String[results.size()];
                for (int lp=0;lp<results.size();lp++)
                    returnStr[lp] = results.elementAt(lp);
                return returnStr;
            }
        }
        catch (Exception esql)
        {
            return null;
        }

        return null;
    }


     /**
      * Drops a table and then its "squares" companion, logging any failure. If the first drop
      * fails the second is not tried. A null connection shows up as an exception that is logged.
      */
     public void deleteTable(String asset, String tableName)
     {
         try (Connection sqlConn = getSQLconnection(asset);
              Statement sqlStmt = sqlConn.createStatement())
         {
            sqlStmt.executeUpdate("DROP TABLE "+tableName +";");
            sqlStmt.executeUpdate("DROP TABLE "+tableName +"squares;");

            sqlStmt.close();
            sqlConn.close();
         }
         catch (Exception e)
         {
            logger.log(Level.SEVERE, "can't drop table " + tableName, e);
         }
     }


     /**
      * Opens a connection to the asset's own database, creating that database first if it does not
      * exist. The caller owns the returned connection and must close it. The method returns null
      * when any step fails.
      */
     public static Connection getSQLconnection(String asset)
     {
        Connection sqlConn = null;

        try
        {
            Class.forName(dvCore.sqlDriver);
            sqlConn = DriverManager.getConnection(dvCore.dbHeader + dbIP + ":" + dbPort + "/" , dbUser, dbPasswd);

            Statement sqlStmt = sqlConn.createStatement();

            // Database names are normalised, so "North Field" becomes "north_field".
            // getSQLtablelist and deleteTable go through here and get the same name.
            asset = asset.replace(" ", "_");            // SQL spatial db requires no spaces in name
            asset = asset.toLowerCase();

            // A parameter binding is used for the lookup, while CREATE DATABASE takes no
            // parameters, so the name is quoted there instead with embedded double quotes doubled.
            PreparedStatement checkStmt = sqlConn.prepareStatement("SELECT 1 from pg_database WHERE datname=?;");
            checkStmt.setString(1, asset);
            ResultSet rslt = checkStmt.executeQuery();
            if (!rslt.next())
            {
                sqlStmt.close();
                sqlStmt = sqlConn.createStatement();
                sqlStmt.executeUpdate("CREATE DATABASE \"" + asset.replace("\"", "\"\"") + "\";");        // create using asset name
            }
            checkStmt.close();
            sqlStmt.close();
            sqlConn.close();

            // The first connection only served to check and create the database; a new one is
            // opened against the database itself.
            sqlConn = DriverManager.getConnection(dvCore.dbHeader + dbIP + ":" + dbPort + "/" + asset, dbUser, dbPasswd);
            return sqlConn;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "SQL connection error for " + asset, e);
            try { if (sqlConn != null) sqlConn.close(); } catch (Exception ec) {}
        }
        return null;
     }


    /**
     * Straight-line interpolation of a value at insKP between two points (kp1, val1) and (kp2,
     * val2), extrapolating outside them. For example, kp 10→100 and 20→200 gives 125 at 12.5.
     */
    public static double interpolate(float insKP, float kp1, float kp2, double val1, double val2)       // linear interpolation
    {
        if (kp2 == kp1)           // shouldn't happen
            return val1;

        // Equal kp values would divide by zero, which the earlier check avoids by returning val1.
        return val1 + (val2 - val1) * (insKP - kp1) / (kp2 - kp1);
    }

    /**
     * Dotted suffix test, ignoring case, for the video container types the importer handles.
     */
    public static boolean isVideoFile(String filename)
    {
        String lowName = filename.toLowerCase();

        if (lowName.endsWith(".mpg"))
            return true;
        if (lowName.endsWith(".mpeg"))
            return true;
        if (lowName.endsWith(".mkv"))
            return true;
        if (lowName.endsWith(".mts"))
            return true;
        if (lowName.endsWith(".avi"))
            return true;
        if (lowName.endsWith(".wmv"))
            return true;
        if (lowName.endsWith(".asf"))
            return true;
        if (lowName.endsWith(".mp4"))
            return true;
        if (lowName.endsWith(".m4v"))
            return true;
        if (lowName.endsWith(".mov"))
            return true;
        if (lowName.endsWith(".vob"))
            return true;
        // ".pkt" is also the suffix guessDateFormat handles with its own timestamp layout.
        if (lowName.endsWith(".pkt"))
            return true;
        if (lowName.endsWith(".tts"))
            return true;

        return false;
    }

    /**
     * Dotted suffix test, ignoring case; unlike findPicture this list leaves out ".bmp".
     */
    public static boolean isImage(String filename)
    {
        String lowName = filename.toLowerCase();

        if (lowName.endsWith(".jpg"))
            return true;
        if (lowName.endsWith(".jpeg"))
            return true;
        if (lowName.endsWith(".gif"))
            return true;
        if (lowName.endsWith(".tiff"))
            return true;
        if (lowName.endsWith(".tif"))
            return true;
        if (lowName.endsWith(".png"))
            return true;

        return false;
    }
    
    /**
     * Replaces the role that imUser and dpUser compare against; passing null makes both of them
     * throw.
     */
    public static void setUser(String username)
    {
    	user = username;
    }
    
    public static boolean imUser()
    {
    	return user.equals("im");
    }
    
    public static boolean dpUser()
    {
    	return user.equals("dp");
    }


    /**
     * Overrides the multibeam root in getDirectory; pass it without a trailing slash, since one is
     * added there.
     */
    public static void setMbeamDir(String str)
    {
        mbeamRoot = str;
    }

    /**
     * Anti-aliasing is turned on just by the marker file existing in codebase/system; its contents
     * are not read.
     */
    public static boolean checkAntiAliasing()
    {
        File fl = new File(codebase + "system/antialias.cfg");
        return fl.exists();
    }

    /**
     * Copies one file into the folder dest under the source's own name, replacing any file with
     * that name. Folders are ignored without error. With createDir set, dest is created first.
     */
    public static void copyFile(File source, File dest, boolean createDir) throws Exception
    {
        if (source.isDirectory())
            return;

        if (createDir && (!dest.exists()))
            dest.mkdirs();

        // dest is turned from a folder into the target file path here.
        dest = new File(dest.getAbsolutePath() + "/" + source.getName());       // add filename to directory
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest))
        {
            FileChannel sourceChannel = fis.getChannel();
            FileChannel destChannel = fos.getChannel();
            // The channel transfer copies the source size, measured when this line runs, in a
            // single call.
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

            sourceChannel.close();
            destChannel.close();
            fis.close();
            fos.close();
        }
    }

    /**
     * Copies a folder tree into dest, creating folders as needed. When overwrite is false, files
     * that already exist are skipped and reported on stdout. The top-level source must be a
     * folder, otherwise a plain Exception is thrown.
     */
    public static void recursiveCopy(File source, File dest,  boolean overwrite) throws Exception            // overwrite existing files
    {
        // Only the top call can reach this, since recursion below only passes folders.
        if (!source.isDirectory())
             throw new Exception();          // first level only directories

        System.out.println("copy "+source.getAbsolutePath() + " to " + dest.getAbsolutePath());
        
        if (!dest.exists())
            dest.mkdirs();

        File[] dirList = source.listFiles();
        if (dirList == null || dirList.length <= 0)
            return;

        for (int lp=0;lp<dirList.length;lp++)
        {
            if ((dirList[lp].isDirectory()))
            {
                recursiveCopy(dirList[lp], new File(dest.getAbsolutePath() + "/" + dirList[lp].getName()), overwrite);
            }
            else
            {
                File destfl = new File(dest.getAbsolutePath() + "/" + dirList[lp].getName());
                boolean okToCopy = true;
                // With overwrite off a file is copied only when the target name is still free.
                if (!overwrite)
                    okToCopy = !destfl.exists();

                if (okToCopy)
                    copyFile(dirList[lp], dest, true);
                else
                    System.out.println("Ignore duplicate " + destfl.getAbsolutePath());
            }
        }
    }

    /**
     * Loads an icon from the "icons" resources next to this class. A missing resource makes the
     * URL null, so the ImageIcon constructor throws and the fallback is used.
     */
    public static Icon getIcon(String name)
    {
        try
        {
            return new ImageIcon(dvCore.class.getResource("icons/" + name));
        }
        catch (Exception e)
        {
            // The fallback path is relative to the working directory, not codebase, unlike
            // getImage.
            return new ImageIcon("system/" + name);
        }
    }

    /**
     * Loads an image from the class's "icons" resources first, then from codebase/system, and
     * returns null after logging if both fail.
     */
    public static Image getImage(String name)
    {
        try
        {
            URL url = dvCore.class.getResource("icons/" + name);
            // A missing resource gives a null URL, which ImageIO.read rejects with an exception,
            // moving on to the file fallback.
            return ImageIO.read(url);
        }
        catch (Exception e) {}

        try
        {
            // ImageIO.read can also return null without throwing when no reader matches the file
            // format.
            File fl = new File(dvCore.codebase + "system/" + name);
            return ImageIO.read(fl);
        }
        catch (Exception e)
        {
            logger.severe("error loading icon " + name);
            return null;
        }
    }

    /**
     * Runs a three-step exchange with the licensing service: status check, login, then
     * subscription state. Its result sets fullVersion. Being online with no subscription clears
     * fullVersion and resets prefs.lastLogin. Being offline keeps full mode for 90 days after the
     * last good login. Any missing field or error reply counts as offline, because parsing it
     * throws.
     */
    public static void verifySubscription()
    {
        int posn, end;
        String token;
        boolean valid = false;
        boolean failed = false;


        // login sequence
        try
        {

            // A device id shorter than five characters is replaced by a random UUID, which later
            // calls reuse once the preferences are saved.
            if (prefs.guid.length() < 5)
                prefs.guid = UUID.randomUUID().toString();
           // check server status

            String cmd = "?call=scheck&jso&device=" + prefs.guid;
            // sendHTTPrequest returns short error texts instead of throwing. Such a reply has no
            // "rslt" key, so the index arithmetic below throws and the whole check is treated as
            // failed.
            String str = sendHTTPrequest(cmd, null);

            posn = str.indexOf("rslt");
            end = str.indexOf("\"",posn+8);
            // The value starts 7 characters after the key, skipping the key and the quote, colon
            // and quote after it, and ends at the next double quote.
            String rslt = str.substring(posn+7, end);

            posn = str.indexOf("psk");
            end = str.indexOf("\"",posn+6);
            // The "psk" value starts 6 characters after the key for the same reason and is sent
            // back unchanged in the login call.
            String psk = str.substring(posn+6, end);

            // The status value is Base64-decoded as ISO-8859-1, so each byte maps to one
            // character, and then passed back as the vt parameter.
            byte[] decoded = Base64.getDecoder().decode(rslt);
            String decodedStr = new String(decoded, Charset.forName("ISO-8859-1"));

            // check login and return session token
            cmd = "?call=login&jso&user=" + prefs.user + "&pass=" + prefs.passwd + "&device=" + prefs.guid + "&vt=" + decodedStr + "&psk=" + psk;
            str = sendHTTPrequest(cmd,null);

            // The token follows the "tok" key and its quote, colon and quote, six characters in
            // all, and ends at the next quote.
            posn = str.indexOf("tok\":");
            end = str.indexOf("\"",posn+6);
            token = str.substring(posn+6, end);

            // check subscription state
            cmd = "?call=sub-state&user=" + prefs.user + "&token=" + token + "&device=" + prefs.guid;
            str = sendHTTPrequest(cmd,null);

            // The whole subscription-state reply is Base64 text and is decoded before the flags
            // are searched.
            decoded = Base64.getDecoder().decode(str);
            str = new String(decoded, Charset.forName("ISO-8859-1"));

            posn = str.indexOf("subscription_active");
            // Counts as true if ":true" appears anywhere from the key to the end of the text. If
            // the key is missing, indexOf gives -1 and substring throws, which is handled as a
            // failed check.
            valid = str.substring(posn).contains(":true");				// subscription active true, is there a subscription
            if (!valid)		// allow free subscription
            {
                posn = str.indexOf("free_subscription");
                valid = str.substring(posn).contains(":true");			// free subscription true
            }
        }
        catch (Exception e)
        {
            failed = true;
        }

        // A valid reply turns on full mode and records the login time, which sets the start of the
        // offline grace period.
        fullVersion = valid;            // true full version enabled
        if (valid)
        {
            logger.fine("Good login for " + prefs.user);
            prefs.lastLogin = (new Date()).getTime();
            prefs.savePreferences();
        }
        else
        {
            if (!failed)				// connected but no subscription
            {
                logger.fine("No subscription for " + prefs.user);
                // Being reachable but without a subscription resets the last login, so a later
                // offline run gets no grace period.
                prefs.lastLogin = 0;
                prefs.savePreferences();
            }
            else
            {
                // Whole hours since the last good login; 2160 hours is 90 days.
                long tm = (new Date()).getTime() - prefs.lastLogin;
                tm = tm / 3600000;              // hours

                if (tm < 2160)     //  90 days
                {
                    fullVersion = true;
                    logger.fine("No login for " + prefs.user + " but active " + tm);
                }
                else
                {
                    logger.fine("No login for " + prefs.user + " inactive " + tm);
                    JOptionPane.showMessageDialog(null, "Running in free trial mode.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Creates the shared logger with a file handler in codebase/system named from the current
     * local date and time, such as "dv_20210305_143000.log". It must run after setCodeBase. Any
     * failure is ignored, leaving the logger without a file handler.
     */
    public static void setupLogging(String version)
    {
        logger = Logger.getLogger("dataVerse");
        try
        {
            Date now = new Date();
            // The name shape here is what cleanLogFiles parses; FileHandler also creates a
            // matching ".lck" lock file.
            FileHandler fh = new FileHandler(codebase + "system/dv_" + dvCore.getYYYYMMDD(now) + "_" + dvCore.getHHMMSS(now) + ".log" );
            logger.addHandler(fh);

            logger.setLevel(Level.ALL);

            double jversion = Double.parseDouble(System.getProperty("java.specification.version"));
            logger.fine("Starting DataVerse " + version + " Java " + jversion);
        }
        catch (Exception e) {}
    }

    /**
     * Appends each line of file2 to file1, creating file1 if needed, optionally leaving out the
     * first line of file2. Lines are rewritten with "\n" endings. It returns false after logging
     * on any failure, and file1 may then be partly written.
     */
    public static boolean catFiles(String file1, String file2, boolean skipHeader)       // append file2 to file1
    {
        try
        {
            try (FileWriter fw = new FileWriter(new File(file1), true);
                 BufferedWriter bw = new BufferedWriter(fw);
                 FileReader fr = new FileReader(file2);
                 BufferedReader is = new BufferedReader(fr))
            {

		if (skipHeader)
			is.readLine();

            String str;
            // readLine drops the line ending and returns null at end of file, which ends the loop.
            do
            {
                str = is.readLine();
                if (str != null)
                    bw.write(str + "\n");
            } while(str != null);


            is.close();
            fr.close();

            bw.close();
            fw.close();
            }
            return true;
        }
        catch (Exception e)
        {
            logger.severe("can't cat file " + file1 + file2);
            return false;
        }
    }

    /**
     * Reads a dBase table from filename into one flat Vector. The first element is the field count
     * as an Integer, followed by every field of every non-deleted record, trimmed, record by
     * record. For example, two fields and three active records give 1 + 6 elements. It returns
     * null when the header or a record is short or unreadable.
     */
    public static Vector loaddBaseFile(String filename)     // return file
    {
        Vector contents = new Vector();

        try
        {
            BufferedInputStream fr = new BufferedInputStream(new FileInputStream(filename));

            // Skips the version and date bytes at the start of the header.
            fr.skip(4);
            int by1 = fr.read();
            int by2 = fr.read();
            fr.read();
            fr.read();
            // Only the low two bytes of the four-byte little-endian record count are used; bytes 6
            // and 7 are read and dropped.
            int num_recs = by1 + (by2 * 256);

            by1 = fr.read();
            by2 = fr.read();
            // The header length includes a 32-byte fixed part and one 32-byte descriptor per
            // field, and integer division drops the terminator byte. For example, a header of 97
            // bytes gives (97 − 32) / 32 = 2 fields.
            int num_fields = (by1 + (by2 * 256) - 32)/32;
            contents.add(new Integer(num_fields));

            int leng[] = new int[num_fields];

            by1 = fr.read();
            by2 = fr.read();
            // The record length includes the one-byte deletion flag that each record starts with.
            int rec_bytes = by1 + (by2 * 256);

            // Moves to byte 32, where the field descriptors start.
            fr.skip(20);

            try
            {
                // In each 32-byte descriptor only the length byte at offset 16 is kept, so fields
                // are at most 255 characters.
                for (int fld=0;fld<num_fields;fld++)
                {
                    fr.skip(16);
                    leng[fld] = fr.read();
                    fr.skip(15);
                }
            }
            catch (Exception e)
            {
                logger.severe("Error reading dBase header " + filename);
                fr.close();
                return null;
            }

            fr.skip(1);                     // null delimeter after header

            for (int lp=0;lp<num_recs;lp++)
            {
                char del;

                try
                {
                  del = (char) fr.read();
                }
                catch (Exception e)
                {
                    logger.severe("dBase Error at record " + lp + " " + filename);
                    fr.close();
                    return null;
                }

                // A '*' flag marks a deleted record, whose remaining bytes are skipped; a read at
                // end of file gives a character that is not '*', and the short read below then
                // stops the load.
                if (del != '*')
                {
                    byte[] inp_line = new byte[rec_bytes];
                    // Reads the rest of the record after the flag byte; fewer bytes than expected
                    // means a short file, and the whole load returns null.
                    int check_len = fr.read(inp_line, 0, rec_bytes-1);      // one byte read earlier
                    if (check_len < rec_bytes -1)
                    {
                        logger.severe("dBase Abort record " + filename + " " + lp + " (length " + check_len + " should be " + rec_bytes + "-1)");
                        fr.close();
                        return null;
                    }

                    // Decoded with the platform default charset, and fields are cut by character
                    // count, which matches byte offsets only for single-byte text.
                    String str = new String(inp_line);
                    int posn = 0;
                    for (int fld=0;fld<num_fields;fld++)
                    {
                        // Fields sit side by side in descriptor order, so each one is sliced at
                        // the running offset.
                        contents.add(str.substring(posn,posn+leng[fld]).trim());
                        posn += leng[fld];
                    }
                }
                else
                {
                    // Skips the deleted record one byte at a time, stopping early at end of file.
                    int left = rec_bytes - 1;             // remove delimiter
                    while ((left > 0) && (fr.read() != -1))
                        left--;
                }
            }

            fr.close();
            fr = null;
            return contents;
        }
        catch (Exception e)
        {
            logger.severe("Shapefile dBase abort " + filename);
        }
        return null;
    }

    /**
     * Stores val as four bytes, most significant first, and returns 4 so callers can advance their
     * offset by the result; 0x01020304 becomes 01 02 03 04.
     */
    public static int writeBEInt(byte[] b, int off, int val)
    {
        b[off] = (byte)((val >> 24) & 0xFF);
        b[off+1] = (byte)((val >> 16) & 0xFF);
        b[off+2] = (byte)((val >> 8) & 0xFF);
        b[off+3] = (byte)(val & 0xFF);
        return 4;
    }

    /**
     * Four bytes, least significant first: 0x01020304 becomes 04 03 02 01; returns the byte count
     * for advancing offsets.
     */
    public static int writeLEInt(byte[] b, int off, int val)
    {
        b[off] = (byte)(val & 0xFF);
        b[off+1] = (byte)((val >> 8) & 0xFF);
        b[off+2] = (byte)((val >> 16) & 0xFF);
        b[off+3] = (byte)((val >> 24) & 0xFF);
        return 4;
    }

    /**
     * Eight bytes, least significant first; returns 8. writeLEDouble builds on it.
     */
    public static int writeLELong(byte[] b, int off, long val)
    {
        b[off] = (byte) (val & 0xFF);
        b[off+1] = (byte)((val >> 8) & 0xFF);
        b[off+2] = (byte)((val >> 16) & 0xFF);
        b[off+3] = (byte)((val >> 24) & 0xFF);
        b[off+4] = (byte)((val >> 32) & 0xFF);
        b[off+5] = (byte)((val >> 40) & 0xFF);
        b[off+6] = (byte)((val >> 48) & 0xFF);
        b[off+7] = (byte)((val >> 56) & 0xFF);

        return 8;
    }

    /**
     * Writes the IEEE 754 bit pattern of the double in little-endian order; returns 8.
     */
    public static int writeLEDouble(byte[] b, int off, double val)
    {
        return writeLELong(b, off, Double.doubleToLongBits(val));
    }

    /**
     * Each byte is masked with 0xFF before shifting so a negative byte such as -1 adds 0xFF rather
     * than sign-extending across the int.
     */
    public static int readLEInt(byte[] b, int off)
    {
        return (((b[off+3]) & 0xFF) << 24) | (((b[off+2]) & 0xFF) << 16) | (((b[off+1]) & 0xFF) << 8) | ((b[off]) & 0xFF);
    }

    public static int readBEInt(byte[] b, int off)
    {
        return (((b[off]) & 0xFF) << 24) | (((b[off+1]) & 0xFF) << 16) | (((b[off+2]) & 0xFF) << 8) | ((b[off+3]) & 0xFF);
    }

    /**
     * Unsigned 16-bit read, giving 0 to 65535; bytes 0xFF 0xFF give 65535, not -1.
     */
    public static int readLEushort(byte[] b, int off)
    {
        return (((b[off+1]) & 0xFF) << 8) | ((b[off]) & 0xFF);
    }

    public static double readLEDouble(byte[] b, int off)
    {
        return Double.longBitsToDouble(readLELong(b, off));
    }

    public static float readLEFloat(byte[] b, int off)
    {
        return Float.intBitsToFloat(readLEInt(b, off));
    }

    public static float readBEFloat(byte[] b, int off)
    {
        return Float.intBitsToFloat(readBEInt(b, off));
    }

    /**
     * Each byte is widened to long before shifting; shifting an int by 32 or more would wrap the
     * shift count and place bytes wrongly.
     */
    public static long readLELong(byte[] b, int off)
    {
        return (long) ((b[off]) & 0xFF) | (((long) ((b[off+1]) & 0xFF)) << 8) |  (((long) ((b[off+2]) & 0xFF)) << 16) |
               (((long) ((b[off+3]) & 0xFF)) << 24) | (((long) ((b[off+4]) & 0xFF)) << 32) | (((long) ((b[off+5]) & 0xFF)) << 40) |
               (((long) ((b[off+6]) & 0xFF)) << 48) | (((long) ((b[off+7]) & 0xFF)) << 56);
    }

    /**
     * Returns the first free "grab3D_N.jpg" path on the user's desktop for N from 1 to 99. When
     * all 99 exist, it returns the path for 99 anyway.
     */
    public static String getGrabName()
    {
        String str = "";
        String desktop = System.getProperty("user.home") + "/Desktop/";

        for (int lp=1;lp<100;lp++)
        {
            str = desktop + "grab3D_" + lp + ".jpg";
            File fl = new File(str);
            if (!fl.exists())
                return str;
        }
        return str;
    }

    /**
     * Recognises a drone log by the ".dat" suffix and the letters "BUILD" at bytes 16 to 20 of the
     * file.
     */
    public static boolean isDroneFile(File fl)
    {
        try
        {
            if (!fl.getName().toLowerCase().endsWith(".dat"))
                return false;

            FileInputStream in = new FileInputStream(fl);
            FileChannel fileIn = in.getChannel();

            byte[] arr = new byte[128];
            // Reads up to 128 bytes at once; if the file is shorter, get(arr) runs out of data and
            // throws, so the method returns false.
            ByteBuffer byteBuffer = ByteBuffer.allocate(128);
            fileIn.read(byteBuffer);
            byteBuffer.flip();
            byteBuffer.get(arr);

            fileIn.close();
            in.close();

            if ((arr[16] == 'B') && (arr[17] == 'U') && (arr[18] == 'I') && (arr[19] == 'L') && (arr[20] =='D'))
                return true;
        }
        catch (Exception e) { }
        return false;
    }

    /**
     * Tests whether two line segments, each given as a start point plus delta, intersect. The
     * candidate point is where the two infinite lines meet, truncated to whole numbers, and it
     * must lie in both segments' bounding boxes. For example, (0,0)+(10,10) against
     * (0,10)+(10,−10) meets at (5,5) and returns true.
     */
    public static boolean doLinesCross(double xa, double ya, double dxa, double dya, double xb, double yb, double dxb, double dyb)
    {
    	double xi,yi;
    	// Each line is written as dx·y − dy·x = c; for segment a from (0,0) with delta (10,10), ca
    	// is 0.
    	double ca = (dxa*ya - dya*xa);
    	double cb = (dxb*yb - dyb*xb);
    	// det is zero when the deltas are parallel. For the example, det = 10·10 − 10·(−10) = 200.
    	double det = (dxb*dya - dxa*dyb);
    	
    	// Parallel or collinear segments use b's start point as the candidate, so overlapping
    	// collinear segments count as crossing when that point lies in a's box.
    	if (det == 0)		// parallel or a sub line of other
    	{	
         	xi = (int) xb;
         	yi = (int) yb;
    	 } 
    	 else if (dxa == 0)
    	 {
    		 if((dya == 0) || (dxb == 0))
    			 return false;
    		 
    		 // When a is vertical, x comes straight from a's equation and y from b's; a vertical b
    		 // as well is rejected above.
    		 xi = (int) (-ca / dya);
    		 yi = (int) ((cb + dyb * xi) / dxb);
    	 }
    	 else
    	 {
    		 if ((dxa == 0) || (det == 0))
    			 return false;
    		 // Solving both equations gives x = (dxa·cb − dxb·ca)/det; for the example, (10·100 −
    		 // 10·0)/200 = 5, and y = (0 + 10·5)/10 = 5.
    		 xi = (int)((dxa*cb - dxb*ca)/det);
        	 yi = (int)((ca + dya*xi) / dxa);
    	 }
    	 
    	// The point must lie within both segments on both axes; the ends are included and the
    	// endpoints can be given in either order.
    	if (!inRange(xi, xa, xa+dxa))
    		return false;
    	if (!inRange(yi, ya, ya+dya))
    		return false;

    	if (!inRange(xi, xb, xb+dxb))
    		return false;
    	
    	if (!inRange(yi, yb, yb+dyb))
    		return false;
    	
    	return true;
    }
    
    /**
     * Inclusive range test that swaps the bounds when they are reversed, so inRange(5, 10, 0) is
     * true.
     */
    public static boolean inRange(double val, double min, double max)
    {
    	if (max < min)
    	{
    		double temp = max;
    		max = min;
    		min = temp;
    	}
    	
    	if ((val >= min) && (val <= max))
    		return true;
    	return false;
    }


    /**
     * Sends command as a POST to the licensing server, appended after a slash, with data as a
     * plain-text body when it is not null. It returns the reply lines joined without separators.
     * Statuses 400, 403, 404 and 405 return fixed short messages, and any other failure returns
     * "error". Callers get text either way and must tell these apart from real replies.
     */
    public static String sendHTTPrequest(String command, String data)
    {
        String outStr = "", str;
        // The server base address can be overridden with the dv.server system property.
        String server = System.getProperty("dv.server", "https://licensing.example/api");
        int status = -1;

        try
        {
            // The logged copy hides the values of pass and token parameters.
            logger.log(Level.FINE, "HTTP sending: " + command.replaceAll("(pass|token)=[^&]*", "$1=***"));

            URL url = new URL(server + "/" + command);
            // The connection is also kept in the shared static urlCon field.
            urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setDoInput(true);

            urlCon.setDoOutput(true);

            urlCon.setRequestMethod("POST");

            // With no data, no body is written, but the request is still sent as a POST.
            if (data != null)
            {
                urlCon.setRequestProperty("Content-Type", "text/plain");
                urlCon.setRequestProperty("Accept", "text/plain");

                byte[] dataBytes = data.getBytes();

                OutputStream os = urlCon.getOutputStream();
                os.write(dataBytes, 0 , dataBytes.length);
            }

            // Any other error status makes getInputStream throw, which the catch turns into
            // "error".
            status = urlCon.getResponseCode();
            if (status == 400)
                return "invalid parameter 400";
            else if (status == 403)
                return "not logged in 403";
            else if (status == 404)
                return "not found 404";
            else if (status == 405)
                return "invalid call 405";

            DataInputStream ins = new DataInputStream(urlCon.getInputStream());
            do
            {
                str = ins.readLine();
                if (str != null)
                {
                    System.out.println(str);
                    // Line breaks are dropped when joining, so a reply spread over several lines
                    // is read back as one string.
                    outStr += str;
                }
            } while(str != null);

            ins.close();
            urlCon.disconnect();
        }
        catch (Exception e)
        {
            logger.severe("http request error " + status);
            return "error";
        }

        // The logged copy hides the value after a "tok" key; the returned text is not changed.
        logger.log(Level.FINE, "HTTP reply: " + outStr.replaceAll("tok\":\"[^\"]*", "tok\":\"***"));
        return outStr;
    }

    /**
     * GZIP-compresses the string's bytes (platform default charset) and returns the compressed
     * bytes as an ISO-8859-1 string, one character per byte. Null or empty input returns null, as
     * does any error.
     */
    public static String compress(String str)
    {
        if (str == null || str.length() == 0)
            return null;

        try
        {
            ByteArrayOutputStream obj=new ByteArrayOutputStream();

            GZIPOutputStream gzip = new GZIPOutputStream(obj);
            gzip.write(str.getBytes());
            gzip.close();

            // ISO-8859-1 maps every byte 0 to 255 to exactly one character, so the compressed
            // bytes can be recovered with getBytes("ISO-8859-1").
            return obj.toString("ISO-8859-1");
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
