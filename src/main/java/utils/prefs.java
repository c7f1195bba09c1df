/*
 * Settings are public static fields that any class reads and writes directly, and they move to and
 * from a java.util.Properties file by reflection under keys equal to the field names. A new public
 * static String, int, long, double or boolean field is therefore saved and restored with no
 * further code. Values go out through toString and come back through the matching parse method,
 * and a null String is written as a marker. Both file methods lock the class, so a load and a save
 * never interleave.
 */
package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * The user's preferences, held in static fields. The values below are the first-run defaults;
 * loadPreferences and savePreferences keep every field in a key/value file under the program's
 * system folder, together with dvCore's SQL settings.
 */
public class prefs {

	// login and licence
	public static String user = "guest";
	public static String passwd = "";
	public static String guid = "";
	public static long lastLogin = 0L;
	public static int startCount = 0;
	public static int rideType = 0;
	public static boolean hideSpeed = false;

	// file choosers
	public static String lastLoadPath = null;
	public static String lastReportPath = null;
	public static String docsLoadDir = "";
	public static String videoLoadDir = "";
	public static String lastTemplatePath = null;
	public static String lastTemplateName = null;
	public static String lastSummaryReportPath = null;
	public static String lastSummaryReportName = null;
	public static String cpMergeFile = null;
	public static int cpMergeType = 0;

	// video import and VisualSoft
	public static String videoPort = "";
	public static String videoCentre = "";
	public static String videoStbd = "";
	public static String videoBlue = "";
	public static String videoClut = "";
	public static int videoEvtType = 0;
	public static boolean isDefault = false;
	public static int vsoftPort = 0;
	public static String ipStr = "127.0.0.1";
	public static int doHD = 0;

	// transcoding
	public static String transIndir = "";
	public static String transOutdir = "";
	public static String transW = "1920";
	public static String transH = "1080";
	public static String transBR = "";
	public static String transCodec = "libx264";
	public static String transExt = "mp4";
	public static boolean transSelected = false;
	public static boolean transRecur = false;
	public static boolean transResize = false;
	public static boolean transdoExt = false;

	// subtitle overlay
	public static String ovlyDir = "";
	public static String ovlyTitle = "";
	public static String ovlyColour = "FFFFFF";
	public static int ovlyHgt = 40;
	public static int ovlyVidPix = 1080;
	public static int[] ovlySels = new int[8];

	// QC viewer
	public static double QCkpGapLimit = 0.1;
	public static double QCmaxNavVel = 5.0;
	public static double QCmaxBathyJump = 2.0;
	public static double QCkpTolerance = 0.01;
	public static double QCxpKPgap = 0.1;
	public static double QCxpMaxDoB = 2.0;
	public static double QCxpMaxDepthChange = 1.0;
	public static int QCxpMinPts = 10;
	public static int QCvidType = 0;
	public static boolean QCdoMandFields = false;
	public static boolean QCdoAnomPics = false;
	public static boolean QCdoDSH = false;
	public static boolean QCdoXPscans = false;
	public static boolean QCdoVideo = false;
	public static boolean QCdoAnyCamera = false;
	public static boolean QCdoPort = false;
	public static boolean QCdoCentre = false;
	public static boolean QCdoStbd = false;
	public static boolean QCdoVidFiles = false;

	// graph export
	public static String graphTemplate = null;
	public static String graphOutput = null;
	public static String graphBathyFile = null;
	public static String graphXPFile = null;
	public static int histBinSize = 10;
	public static double graphMinKP = 0.0;
	public static double graphMaxKP = 0.0;
	public static boolean graphSpanHist = true;
	public static boolean graphSpanScatter = true;
	public static boolean graphExpHist = true;
	public static boolean graphExpScatter = true;
	public static boolean graphLongProfile = true;
	public static boolean graphDoBProfile = true;
	public static boolean graphAutoKP = true;
	public static boolean graphUseBathy = false;
	public static String spanHistTitleTxt = null;
	public static String spanScatTitleTxt = null;
	public static String expHistTitleTxt = null;
	public static String expScatTitleTxt = null;
	public static String slopeTitleTxt = null;
	public static String dobTitleTxt = null;

	// multibeam import
	public static String mbeamInFile = "";
	public static String mbeamTable = "";
	public static String mbeamDesc = "";
	public static int mbeamGridsel = 0;

	// 3D viewer and visualiser display
	public static boolean showScale = true;
	public static boolean show3Dlabels = true;
	public static boolean showzJumps = false;
	public static boolean showPipes = true;
	public static boolean showTextures = true;
	public static boolean useEventBathy = false;
	public static boolean falseColour = false;
	public static boolean visShowClosedAnoms = false;

	// a String field holding this value was null when saved
	private static final String NULL = "<null>";

	/**
	 * The path is built by plain concatenation, so dvCore.codebase must end with a path separator
	 * for the file to land inside the system folder.
	 */
	private static File prefsFile() {
		return new File(dvCore.codebase + "system/preferences.txt");
	}

	/**
	 * Reads every field from the preferences file. A missing file or key leaves the value as it is.
	 */
	public static synchronized void loadPreferences() {
		File fl = prefsFile();
		// On first run there is no file, and every field keeps the default in its declaration.
		if (!fl.exists()) return;
		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(fl);
			p.load(in);
			in.close();
		} catch (Exception e) {
			// A file that can't be read changes nothing: the method returns before any field or
			// database setting is touched.
			dvCore.logger.severe("error reading " + fl.getPath());
			return;
		}
		for (Field f : prefs.class.getDeclaredFields()) {
			int mod = f.getModifiers();
			// Only public static fields count as settings, so the private NULL marker is never
			// read or written as a key.
			if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) continue;
			String val = p.getProperty(f.getName());
			if (val == null) continue;
			// Failures are caught per field, so one bad value doesn't stop the rest loading;
			// booleans never fail, as Boolean.parseBoolean reads any text other than true, in any
			// case, as false.
			try {
				Class<?> t = f.getType();
				// The marker turns back into null, so a path that was never set stays null rather
				// than becoming the text "<null>".
				if (t == String.class) f.set(null, val.equals(NULL) ? null : val);
				else if (t == int.class) f.setInt(null, Integer.parseInt(val));
				else if (t == long.class) f.setLong(null, Long.parseLong(val));
				else if (t == double.class) f.setDouble(null, Double.parseDouble(val));
				else if (t == boolean.class) f.setBoolean(null, Boolean.parseBoolean(val));
				else if (t == int[].class) {
					// ovlySels is the only int[] field, so the value is parsed straight into it:
					// "1,2,3" sets the first three of its eight entries and leaves the other five,
					// and entries past the eighth are ignored.
					String[] bits = val.split(",");
					for (int lp = 0; lp < bits.length && lp < ovlySels.length; lp++) ovlySels[lp] = Integer.parseInt(bits[lp].trim());
				}
			} catch (Exception e) {
				// The field keeps its previous value, except ovlySels, whose entries before the
				// bad number are already set.
				dvCore.logger.warning("bad preference " + f.getName() + "=" + val);
			}
		}
		// Each default argument is dvCore's current value, so a missing database key changes
		// nothing.
		dvCore.dbIP = p.getProperty("dbIP", dvCore.dbIP);
		// This parse sits outside any try, so a dbPort value that is not a whole number throws
		// NumberFormatException out of loadPreferences after every field has been set.
		dvCore.dbPort = Integer.parseInt(p.getProperty("dbPort", "" + dvCore.dbPort));
		dvCore.dbUser = p.getProperty("dbUser", dvCore.dbUser);
		dvCore.dbPasswd = p.getProperty("dbPasswd", dvCore.dbPasswd);
	}

	/**
	 * Writes every field, and dvCore's SQL settings, to the preferences file.
	 */
	public static synchronized void savePreferences() {
		Properties p = new Properties();
		try {
			for (Field f : prefs.class.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) continue;
				Object val = f.get(null);
				String str;
				// A null value is stored as the marker, which loadPreferences turns back into null
				// for String fields.
				if (val == null) str = NULL;
				else if (val instanceof int[]) {
					str = "";
					// Joined without spaces, so eight zeros give "0,0,0,0,0,0,0,0", the form the
					// load side splits on commas.
					for (int lp = 0; lp < ovlySels.length; lp++) str += (lp > 0 ? "," : "") + ovlySels[lp];
				} else str = val.toString();
				p.setProperty(f.getName(), str);
			}
			p.setProperty("dbIP", dvCore.dbIP);
			p.setProperty("dbPort", "" + dvCore.dbPort);
			p.setProperty("dbUser", dvCore.dbUser);
			p.setProperty("dbPasswd", dvCore.dbPasswd);

			File fl = prefsFile();
			// Creates the system folder if needed, so the first save can open the file.
			fl.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(fl);
			// The stream is closed even when store throws; the exception still reaches the outer
			// catch.
			try {
				p.store(out, "preferences");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any failure, reflection or I/O, is only logged, and the settings stay as they are in
			// memory.
			dvCore.logger.severe("error saving preferences");
		}
	}

	/**
	 * Sets dvCore's database settings and stores them with the preferences.
	 */
	public static void saveSQLsetup(String ip, int port, String user, String passwd) {
		dvCore.dbIP = ip;
		dvCore.dbPort = port;
		dvCore.dbUser = user;
		dvCore.dbPasswd = passwd;
		// The whole file is rewritten, so every preference field is saved along with the four
		// database values.
		savePreferences();
	}
}
