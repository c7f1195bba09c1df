package data;

import java.io.BufferedWriter;
import java.util.Date;

import utils.dvCore;

/**
 * One record of an event list. The list's loaders hand each record's text to one of the
 * constructors below, and the writers here give back the same layouts.
 */
public class event
{
	/**
	 * How a point joins the one before it when drawn. NORMAL is joined to the previous point,
	 * END_PT and POLYGON_END start a new part of a shapefile polyline or polygon, and SINGLE_PT
	 * stands alone.
	 */
	public enum ptType {NORMAL, SINGLE_PT, END_PT, POLYGON_END};

	public float kp = 0f;
	public float endkp = 0f;
	public ecode code = null;
	public Date dateTime = new Date();
	public double e = 0.0, n = 0.0;
	public double latitude = 0.0, longitude = 0.0;
	public double sitrasE = 0.0, sitrasN = 0.0;
	public float bathy = 0f;
	public float dcc = 0f;
	public float dob = 0f;
	public float sd = 0f;
	public float coverLocal = 0f, coverMSB = 0f;
	public float cpContact = 0f, cpContinuous = 0f;
	public float dimx = 0f, dimy = 0f, dimz = 0f;
	public float distance = 0f;
	public float spanLength = 0f, spanHeight = 0f;
	public float speed = 0f;
	public float dummy2 = 0f;
	public int clockPosition = 0;
	public int videoChannel = 0;
	public int numPictures = 0;
	public String pictures = "";
	public String location = "";
	public String anomaly = "";
	public String comments = "";
	public String iconName = "";
	public int iconX = 0, iconY = 0;
	public String icon3DName = "";
	public double x3d = 0.0, y3d = 0.0, z3d = 0.0;
	public ptType join = ptType.NORMAL;
	// null when the record read cleanly, otherwise what could not be read
	public String loadErrors = null;

	// Column order of the list's own text record, as written by saveASCII. Comments come last and
	// take the rest of the line, so they may hold commas.
	private static final String[] prismCols = {"kp", "pri", "sec", "ter", "time", "e", "n", "depth", "dcc",
			"dob", "lat", "long", "coverLocal", "coverMSB", "cpContact", "cpContinuous", "dimx", "dimy",
			"dimz", "distance", "spanLength", "spanHeight", "speed", "heading", "endkp", "clock", "channel",
			"sd", "endE", "endN", "numPictures", "join", "location", "anomaly", "pictures", "comments"};

	// Sitras data line: separator first, then these columns, each closed by the separator.
	private static final String[] sitrasCols = {"kp", "endkp", "pri", "sec", "ter", "date", "time",
			"e", "n", "endE", "endN", "depth", "dob", "dcc", "dimx", "dimy", "dimz", "spanLength",
			"spanHeight", "cpContact", "cpContinuous", "clock", "location", "anomaly", "comments"};

	public event()
	{
		// new events carry the navigation marker code, the first code of the list
		if (eCodes.codes != null && eCodes.getSize() > 0) code = eCodes.getCode(0);
	}

	/**
	 * A shapefile point: kp is the M value and bathy the Z value.
	 */
	public event(double e, double n, float kp, float bathy, ptType join)
	{
		this();
		this.e = e;
		this.n = n;
		this.kp = kp;
		this.bathy = bathy;
		this.join = join;
	}

	/**
	 * The list's own text record, as written by saveASCII. Fields missing from the end of a
	 * shorter line keep their defaults; a field that can't be read is noted in loadErrors.
	 */
	public event(String fname, String line)
	{
		this();
		String[] bits = line.split(",", prismCols.length);
		String pri = "-1", sec = "-1", ter = "-1";
		for (int lp = 0; lp < bits.length; lp++) {
			String s = bits[lp].trim();
			try {
				switch (lp) {
				case 0: kp = Float.parseFloat(s); break;
				case 1: pri = s; break;
				case 2: sec = s; break;
				case 3: ter = s; break;
				case 4: dateTime = readDate(s); break;
				case 5: e = Double.parseDouble(s); break;
				case 6: n = Double.parseDouble(s); break;
				case 7: bathy = Float.parseFloat(s); break;
				case 8: dcc = Float.parseFloat(s); break;
				case 9: dob = Float.parseFloat(s); break;
				case 10: latitude = Double.parseDouble(s); break;
				case 11: longitude = Double.parseDouble(s); break;
				case 12: coverLocal = Float.parseFloat(s); break;
				case 13: coverMSB = Float.parseFloat(s); break;
				case 14: cpContact = Float.parseFloat(s); break;
				case 15: cpContinuous = Float.parseFloat(s); break;
				case 16: dimx = Float.parseFloat(s); break;
				case 17: dimy = Float.parseFloat(s); break;
				case 18: dimz = Float.parseFloat(s); break;
				case 19: distance = Float.parseFloat(s); break;
				case 20: spanLength = Float.parseFloat(s); break;
				case 21: spanHeight = Float.parseFloat(s); break;
				case 22: speed = Float.parseFloat(s); break;
				case 23: dummy2 = Float.parseFloat(s); break;
				case 24: endkp = Float.parseFloat(s); break;
				case 25: clockPosition = Integer.parseInt(s); break;
				case 26: videoChannel = Integer.parseInt(s); break;
				case 27: sd = Float.parseFloat(s); break;
				case 28: sitrasE = Double.parseDouble(s); break;
				case 29: sitrasN = Double.parseDouble(s); break;
				case 30: numPictures = Integer.parseInt(s); break;
				case 31: join = ptType.valueOf(s); break;
				case 32: location = s; break;
				case 33: anomaly = s; break;
				case 34: pictures = s; break;
				case 35: comments = bits[lp]; break;
				}
			} catch (Exception ex) {
				addError(fname, prismCols[lp], s);
			}
		}
		setCode(fname, pri, sec, ter);
	}

	/**
	 * A VisualSoft event line: VWTimestamp (yyyy-mm-dd hh:mm:ss), KP, Easting, Northing, Depth,
	 * Primary, Secondary, Tertiary, Anomaly, Comment (the rest of the line).
	 */
	public event(String fname, int lineNo, String line)
	{
		this();
		String[] bits = line.split(",", 10);
		String[] names = {"VWTimestamp", "KP", "Easting", "Northing", "Depth"};
		String pri = "-1", sec = "-1", ter = "-1";
		for (int lp = 0; lp < bits.length; lp++) {
			String s = bits[lp].trim();
			try {
				switch (lp) {
				case 0: dateTime = readDate(s.substring(8, 10) + "/" + s.substring(5, 7) + "/" + s.substring(0, 4) + " " + s.substring(11, 19)); break;
				case 1: kp = Float.parseFloat(s); break;
				case 2: e = Double.parseDouble(s); break;
				case 3: n = Double.parseDouble(s); break;
				case 4: bathy = Float.parseFloat(s); break;
				case 5: pri = s; break;
				case 6: sec = s; break;
				case 7: ter = s; break;
				case 8: anomaly = s; break;
				case 9: comments = bits[lp].trim(); break;
				}
			} catch (Exception ex) {
				addError(fname + " line " + lineNo, names[lp], s);
			}
		}
		setCode(fname + " line " + lineNo, pri, sec, ter);
	}

	/**
	 * A Sitras data line; the separator is its first character (see sitrasCols). dummy2 keeps the
	 * line number, which marks the record as read from the file (end events made by the list get
	 * 0 and are not written back).
	 */
	public event(String line, String fname, int lineNo)
	{
		this();
		String sep = line.substring(0, 1);
		String[] bits = line.substring(1).split(java.util.regex.Pattern.quote(sep), -1);
		String pri = "-1", sec = "-1", ter = "-1", date = "", time = "";
		for (int lp = 0; lp < bits.length && lp < sitrasCols.length; lp++) {
			String s = bits[lp].trim();
			try {
				switch (lp) {
				case 0: kp = Float.parseFloat(s); break;
				case 1: endkp = readFloat(s); break;
				case 2: pri = s; break;
				case 3: sec = s; break;
				case 4: ter = s; break;
				case 5: date = s; break;
				case 6: time = s; dateTime = readDate(date + " " + time); break;
				case 7: e = readDouble(s); break;
				case 8: n = readDouble(s); break;
				case 9: sitrasE = readDouble(s); break;
				case 10: sitrasN = readDouble(s); break;
				case 11: bathy = readFloat(s); break;
				case 12: dob = readFloat(s); break;
				case 13: dcc = readFloat(s); break;
				case 14: dimx = readFloat(s); break;
				case 15: dimy = readFloat(s); break;
				case 16: dimz = readFloat(s); break;
				case 17: spanLength = readFloat(s); break;
				case 18: spanHeight = readFloat(s); break;
				case 19: cpContact = readFloat(s); break;
				case 20: cpContinuous = readFloat(s); break;
				case 21: clockPosition = s.length() == 0 ? 0 : Integer.parseInt(s); break;
				case 22: location = s; break;
				case 23: anomaly = s; break;
				case 24: comments = s; break;
				}
			} catch (Exception ex) {
				addError(fname + " line " + lineNo, sitrasCols[lp], s);
			}
		}
		dummy2 = lineNo;
		setCode(fname + " line " + lineNo, pri, sec, ter);
	}

	/**
	 * An IBIS dBase record after its delete flag; leng holds the field widths in the order
	 * written by eventList.getIBISheader. INC_TYPE, STATUS and CLASS carry the primary,
	 * secondary and tertiary codes (blank for -1); KP is in metres.
	 */
	public event(int[] leng, String record)
	{
		this();
		String[] f = new String[25];
		int posn = 0;
		for (int lp = 0; lp < 25; lp++) {
			f[lp] = record.substring(posn, Math.min(posn + leng[lp], record.length())).trim();
			posn += leng[lp];
		}
		String[] names = {"INSPECTION", "LINE_CODE", "KP", "INC_TYPE", "STATUS", "CLASS", "ANOMALY_NO",
				"HEIGHT", "LENGTH", "WIDTH", "DIST_OFF", "DEPTH", "LOCATION", "DATE", "TIME", "DIVE_NUM",
				"EASTING", "NORTHING", "DCC", "VIDEO_NUM", "VIDEO_CNT", "PHOTO", "BURIED", "CP", "COMMENTS"};
		for (int lp = 0; lp < 25; lp++) {
			String s = f[lp];
			try {
				switch (lp) {
				case 2: kp = (float) (readDouble(s) / 1000.0); break;
				case 6: anomaly = s; break;
				case 7: dimz = readFloat(s); break;
				case 8: dimx = readFloat(s); break;
				case 9: dimy = readFloat(s); break;
				case 10: distance = readFloat(s); break;
				case 11: bathy = readFloat(s); break;
				case 12: location = s; break;
				case 14: dateTime = readDate(f[13].substring(6, 8) + "/" + f[13].substring(4, 6) + "/" + f[13].substring(0, 4) + " " + s); break;
				case 16: e = readDouble(s); break;
				case 17: n = readDouble(s); break;
				case 18: dcc = readFloat(s); break;
				case 19: videoChannel = s.length() == 0 ? 0 : Integer.parseInt(s); break;
				case 21: numPictures = s.equals("T") ? 1 : 0; break;
				case 23: cpContact = readFloat(s); break;
				case 24: comments = s; break;
				}
			} catch (Exception ex) {
				addError("IBIS", names[lp], s);
			}
		}
		setCode("IBIS", blankCode(f[3]), blankCode(f[4]), blankCode(f[5]));
	}

	/**
	 * A PIDMS dBase record (after its delete flag). Fields: KP, EASTING, NORTHING, DEPTH, DATE
	 * (yyyymmdd), TIME (hhmmss), DOB, DCC, then groups of PRI, SEC, TER, ANOMALY, COMMENTS, one
	 * group per event the record holds (groups with a blank PRI hold none). With moreLeft[1] == -1
	 * the first event is built and moreLeft[0] set to the number of events in the record,
	 * otherwise the event of group moreLeft[1] is built.
	 */
	public event(String filename, int[] leng, String record, int[] moreLeft)
	{
		this();
		int posn = 0;
		String[] f = new String[leng.length];
		int numFields = 0;
		for (int lp = 0; lp < leng.length && leng[lp] > 0; lp++) {
			f[lp] = record.substring(posn, Math.min(posn + leng[lp], record.length())).trim();
			posn += leng[lp];
			numFields++;
		}
		String[] names = {"KP", "EASTING", "NORTHING", "DEPTH", "DATE", "TIME", "DOB", "DCC"};
		for (int lp = 0; lp < 8 && lp < numFields; lp++) {
			String s = f[lp];
			try {
				switch (lp) {
				case 0: kp = Float.parseFloat(s); break;
				case 1: e = readDouble(s); break;
				case 2: n = readDouble(s); break;
				case 3: bathy = readFloat(s); break;
				case 5: dateTime = readDate(f[4].substring(6, 8) + "/" + f[4].substring(4, 6) + "/" + f[4].substring(0, 4) + " "
						+ s.substring(0, 2) + ":" + s.substring(2, 4) + ":" + s.substring(4, 6)); break;
				case 6: dob = readFloat(s); break;
				case 7: dcc = readFloat(s); break;
				}
			} catch (Exception ex) {
				addError(filename, names[lp], s);
			}
		}

		// find the wanted group among those holding an event
		int want = moreLeft[1] < 0 ? 0 : moreLeft[1];
		int found = 0, group = -1;
		for (int g = 8; g + 4 < numFields; g += 5) {
			if (f[g].length() == 0) continue;
			if (found == want) group = g;
			found++;
		}
		if (moreLeft[1] < 0) moreLeft[0] = found;
		if (group >= 0) {
			anomaly = f[group + 3];
			comments = f[group + 4];
			setCode(filename, f[group], blankCode(f[group + 1]), blankCode(f[group + 2]));
		}
	}

	/**
	 * Copies every field of src, then sets kp and code.
	 */
	public void copy(event src, float kp, ecode code)
	{
		this.endkp = src.endkp;
		this.dateTime = new Date(src.dateTime.getTime());
		this.e = src.e;
		this.n = src.n;
		this.latitude = src.latitude;
		this.longitude = src.longitude;
		this.sitrasE = src.sitrasE;
		this.sitrasN = src.sitrasN;
		this.bathy = src.bathy;
		this.dcc = src.dcc;
		this.dob = src.dob;
		this.sd = src.sd;
		this.coverLocal = src.coverLocal;
		this.coverMSB = src.coverMSB;
		this.cpContact = src.cpContact;
		this.cpContinuous = src.cpContinuous;
		this.dimx = src.dimx;
		this.dimy = src.dimy;
		this.dimz = src.dimz;
		this.distance = src.distance;
		this.spanLength = src.spanLength;
		this.spanHeight = src.spanHeight;
		this.speed = src.speed;
		this.dummy2 = src.dummy2;
		this.clockPosition = src.clockPosition;
		this.videoChannel = src.videoChannel;
		this.numPictures = src.numPictures;
		this.pictures = src.pictures;
		this.location = src.location;
		this.anomaly = src.anomaly;
		this.comments = src.comments;
		this.iconName = src.iconName;
		this.iconX = src.iconX;
		this.iconY = src.iconY;
		this.icon3DName = src.icon3DName;
		this.x3d = src.x3d;
		this.y3d = src.y3d;
		this.z3d = src.z3d;
		this.join = src.join;
		this.loadErrors = src.loadErrors;
		this.kp = kp;
		this.code = code;
	}

	/**
	 * "", "0" and "0.0" mean no anomaly.
	 */
	public boolean isAnomaly()
	{
		return !(anomaly.length() < 1 || anomaly.equals("0") || anomaly.equals("0.0"));
	}

	public void set3Dposn(String modelName, double x, double y, double z)
	{
		icon3DName = modelName;
		x3d = x;
		y3d = y;
		z3d = z;
	}

	/**
	 * Checks the fields against the mandatory-field flags of the event's code. Each finding is
	 * "kp;date time;code name;message;", and "" means nothing to report.
	 */
	public String doQC(boolean mandatoryFields)
	{
		if (!mandatoryFields || code == null) return "";
		String s = "";
		s += checkField(code.MNDtime, dateTime.getTime() != 0, "time");
		s += checkField(code.MNDen, e != 0 || n != 0, "E,N");
		s += checkField(code.MNDkp, kp != 0, "KP");
		s += checkField(code.MNDendkp, endkp != 0, "end KP");
		s += checkField(code.MNDsideofpipe, location.trim().length() > 0, "side of pipe");
		s += checkField(code.MNDdist, distance != 0, "distance");
		s += checkField(code.MNDx, dimx != 0, "X dimension");
		s += checkField(code.MNDy, dimy != 0, "Y dimension");
		s += checkField(code.MNDz, dimz != 0, "Z dimension");
		s += checkField(code.MNDspanleng, spanLength != 0, "span length");
		s += checkField(code.MNDspanhgt, spanHeight != 0, "span height");
		s += checkField(code.MNDdepth, bathy != 0, "depth");
		s += checkField(code.MNDdob, dob != 0, "depth of burial");
		s += checkField(code.MNDclock, clockPosition != 0, "clock position");
		s += checkField(code.MNDcp, cpContact != 0 || cpContinuous != 0, "CP");
		s += checkField(code.MNDcomments, comments.trim().length() > 0, "comments");
		s += checkField(code.MNDextraEN, sitrasE != 0 || sitrasN != 0, "end E,N");
		return s;
	}

	private String checkField(byte flag, boolean isSet, String name)
	{
		String msg = null;
		if (flag == code.NEEDED && !isSet) msg = "Mandatory " + name + " missing";
		if (flag == code.NEVER && isSet) msg = "Unexpected " + name;
		if (msg == null) return "";
		return kp + ";" + dvCore.niceDate(dateTime) + " " + dvCore.niceTime(dateTime) + ";" + code.longName() + ";" + msg + ";";
	}

	/**
	 * A UKOOA P1/90 position record (fixed columns, 1-based): 26-35 latitude DDMMSS.SS + N/S,
	 * 36-46 longitude DDDMMSS.SS + E/W, 47-55 easting, 56-64 northing, 65-70 water depth,
	 * 71-73 day of year, 74-79 time HHMMSS. The year is the event's own.
	 */
	public void loadUKOOA_P1_90(String line, ecode navMarker)
	{
		code = navMarker;
		readUKOOApos(line, "P1/90");
	}

	/**
	 * A UKOOA P5/84 pipeline position record: as P1/90, with the KP (km) in columns 14-25.
	 */
	public void loadUKOOA_P5_84(String line, ecode navMarker)
	{
		code = navMarker;
		try {
			kp = Float.parseFloat(line.substring(13, 25).trim());
		} catch (Exception ex) {
			addError("P5/84", "KP", line);
		}
		readUKOOApos(line, "P5/84");
	}

	private void readUKOOApos(String line, String type)
	{
		try {
			latitude = readDMS(line.substring(25, 35), 2);
			longitude = readDMS(line.substring(35, 46), 3);
			e = Double.parseDouble(line.substring(46, 55).trim());
			n = Double.parseDouble(line.substring(55, 64).trim());
		} catch (Exception ex) {
			addError(type, "position", line);
		}
		try {
			String depth = line.substring(64, 70).trim();
			if (depth.length() > 0) bathy = Float.parseFloat(depth);
			int day = Integer.parseInt(line.substring(70, 73).trim());
			String t = line.substring(73, 79);
			Date d = new Date(dateTime.getYear(), 0, day, Integer.parseInt(t.substring(0, 2)),
					Integer.parseInt(t.substring(2, 4)), Integer.parseInt(t.substring(4, 6)));
			dateTime = d;
		} catch (Exception ex) {
			addError(type, "depth/time", line);
		}
	}

	// DDMMSS.SSH or DDDMMSS.SSH, degree digits given; S and W are negative
	private static double readDMS(String s, int degDigits) throws Exception
	{
		double deg = Integer.parseInt(s.substring(0, degDigits).trim());
		double min = Integer.parseInt(s.substring(degDigits, degDigits + 2).trim());
		double sec = Double.parseDouble(s.substring(degDigits + 2, s.length() - 1).trim());
		double val = deg + min / 60.0 + sec / 3600.0;
		char h = s.charAt(s.length() - 1);
		if (h == 'S' || h == 'W') val = -val;
		else if (h != 'N' && h != 'E') throw new Exception("bad hemisphere");
		return val;
	}

	/**
	 * Writes the list's own text record (see prismCols), one line.
	 */
	public boolean saveASCII(BufferedWriter bw)
	{
		try {
			String s = kp + "," + codeParts(",") + "," + dvCore.niceDate(dateTime) + " " + dvCore.niceTime(dateTime) + ","
					+ e + "," + n + "," + bathy + "," + dcc + "," + dob + "," + latitude + "," + longitude + ","
					+ coverLocal + "," + coverMSB + "," + cpContact + "," + cpContinuous + ","
					+ dimx + "," + dimy + "," + dimz + "," + distance + "," + spanLength + "," + spanHeight + ","
					+ speed + "," + dummy2 + "," + endkp + "," + clockPosition + "," + videoChannel + ","
					+ sd + "," + sitrasE + "," + sitrasN + "," + numPictures + "," + join + ","
					+ noSep(location, ",") + "," + noSep(anomaly, ",") + "," + noSep(pictures, ",") + ","
					+ comments.replace("\r", " ").replace("\n", " ") + "\n";
			bw.write(s);
			return true;
		} catch (Exception ex) {
			dvCore.logger.severe("error saving event at KP " + kp);
			return false;
		}
	}

	/**
	 * Writes one Sitras data line (see sitrasCols), ';' separated.
	 */
	public boolean saveSITRAS(BufferedWriter bw)
	{
		try {
			String s = ";" + kp + ";" + endkp + ";" + codeParts(";") + ";" + dvCore.niceDate(dateTime) + ";"
					+ dvCore.niceTime(dateTime) + ";" + e + ";" + n + ";" + sitrasE + ";" + sitrasN + ";"
					+ bathy + ";" + dob + ";" + dcc + ";" + dimx + ";" + dimy + ";" + dimz + ";"
					+ spanLength + ";" + spanHeight + ";" + cpContact + ";" + cpContinuous + ";" + clockPosition + ";"
					+ noSep(location, ";") + ";" + noSep(anomaly, ";") + ";"
					+ noSep(comments, ";").replace("\r", " ").replace("\n", " ") + ";\n";
			bw.write(s);
			return true;
		} catch (Exception ex) {
			dvCore.logger.severe("error saving Sitras event at KP " + kp);
			return false;
		}
	}

	/**
	 * Writes one IBIS dBase record: delete flag, the 25 fields of eventList.getIBISheader and one
	 * filler character, 370 in all.
	 */
	public boolean saveIBIS(BufferedWriter bw, String inspection, String lineCode, String filename, boolean exposed)
	{
		try {
			String ter = code.getTer().equals("-1") ? "" : code.getTer();
			String sec = code.getSec().equals("-1") ? "" : code.getSec();
			String s = " " + left(inspection, 5) + left(lineCode, 5) + right("" + Math.round(kp * 1000.0), 6)
					+ left(code.getPri(), 3) + left(sec, 1) + left(ter, 1)
					+ right(isAnomaly() ? anomaly : "", 6) + right(fix(dimz, 2), 5) + right(fix(dimx, 2), 8)
					+ right(fix(dimy, 2), 5) + right(fix(distance, 2), 5) + right(fix(bathy, 1), 5)
					+ left(location, 2) + dvCore.getYYYYMMDD(dateTime) + left(dvCore.niceTime(dateTime), 8) + left("", 6)
					+ right("" + Math.round(e), 6) + right("" + Math.round(n), 7) + right("" + Math.round(dcc), 3)
					+ left("" + videoChannel, 4) + left("", 8) + (numPictures > 0 ? "T" : "F") + (exposed ? "F" : "T")
					+ right("" + Math.round(cpContact), 4) + left(comments.replace("\r", " ").replace("\n", " "), 255) + " ";
			bw.write(s);
			return true;
		} catch (Exception ex) {
			dvCore.logger.severe("error saving IBIS event at KP " + kp + " in " + filename);
			return false;
		}
	}

	private String codeParts(String sep)
	{
		if (code == null) return "-1" + sep + "-1" + sep + "-1";
		return code.getPri() + sep + code.getSec() + sep + code.getTer();
	}

	// The code is looked up in the event codes; one that isn't there leaves the default and is noted.
	private void setCode(String fname, String pri, String sec, String ter)
	{
		if (eCodes.codes == null) return;
		ecode c = eCodes.getCode(pri, sec, ter);
		if (c != null) code = c;
		else addError(fname, "code", pri + " " + sec + " " + ter);
	}

	private void addError(String where, String field, String value)
	{
		String msg = "bad " + field + " '" + value + "'";
		if (loadErrors == null) loadErrors = msg;
		else loadErrors += ", " + msg;
		dvCore.logger.warning(where + ": " + msg);
	}

	private static String blankCode(String s)
	{
		return s.length() == 0 ? "-1" : s;
	}

	private static String noSep(String s, String sep)
	{
		return s.replace(sep, " ");
	}

	private static float readFloat(String s)
	{
		return s.length() == 0 ? 0f : Float.parseFloat(s);
	}

	private static double readDouble(String s)
	{
		return s.length() == 0 ? 0.0 : Double.parseDouble(s);
	}

	// dd/mm/yyyy hh:mm:ss, as dvCore.niceDate and niceTime write it
	private static Date readDate(String s) throws Exception
	{
		return new Date(Integer.parseInt(s.substring(6, 10)) - 1900, Integer.parseInt(s.substring(3, 5)) - 1,
				Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(11, 13)),
				Integer.parseInt(s.substring(14, 16)), Integer.parseInt(s.substring(17, 19)));
	}

	private static String fix(float val, int decimals)
	{
		return String.format(java.util.Locale.UK, "%." + decimals + "f", val);
	}

	private static String left(String s, int width)
	{
		if (s.length() > width) return s.substring(0, width);
		return String.format("%-" + width + "s", s);
	}

	private static String right(String s, int width)
	{
		if (s.length() > width) return s.substring(0, width);
		return String.format("%" + width + "s", s);
	}
}
