package data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;

import utils.dvCore;

// @formatter:off

/**
 * This class holds a list of event objects and is intended to model a single pipeline with all events linked to that
 * one filename.
 */

// @formatter:on

public final class eventList {

	// private file variables
	private String filename, directory, identifier;
	private String type = "dat";
	private int year = 1970;
	private boolean hasAnoms = false, hasHR = false, hasCAD = false;
	private ftype filetype;
	private String epsgHeader = "", header = "";
	private SitrasHeader sitrasHead;

	public Vector<event> events = new Vector<event>();

	// geodesy depends on where this log was loaded/written in the world
	public geodesyType geodesy = geodesyType.AUTOMATIC;
	public int longZone = -1;
	public char latZone = ' ';

	public enum ftype {

		PRISM, PIDMS, Sitras, IBIS, UKOOA, VisualSoft, Shapefile, GPX, TCX, KML,
	};

	public enum geodesyType {

		AUTOMATIC, UKOS, EIRE, WGS84,
	};

	private void loadGPX(String assetDir, String fname) {

		// event variables
		event evt = null;
		int posn;
		String str, remnant = null;
		boolean firstTime = true;
		int timeZone = 0;

		filename = fname;
		directory = assetDir;
		type = "gpx";
		filetype = ftype.GPX;
		geodesy = geodesyType.AUTOMATIC;
		identifier = filename.substring(0, filename.lastIndexOf("."));
		clearLimits();

		try {
			File fl = new File(assetDir + fname);

			if (!fl.exists()) return;
			FileReader fr = new FileReader(fl);
			int size = (int) fl.length();
			if (size < 2048) size = 2048;
			BufferedReader is = new BufferedReader(fr, size);
			str = is.readLine();

			while (str != null) {

				if (str.length() > 8) {

					// split lines holding more than one tag
					posn = str.indexOf("><");
					if (posn != -1) {
						remnant = str.substring(posn + 1);
						str = str.substring(0, posn + 1);
					} else remnant = null;

					// Lowercasing and stripping quotes turns lat="51.2" into lat=51.2, so the
					// attribute value is everything after '='.
					str = str.toLowerCase().replace("\"", "").trim();
					if (str.contains("trkpt")) {
						// A trackpoint is only stored when the next one starts. The final one is
						// stored after the loop.
						if (evt != null) {
							evt.code = eCodes.getCode(0);
							events.addElement(evt);
						}

						// we reached a new trackpoint
						evt = new event();
						// substring(7) drops "<trkpt ", leaving space-separated tokens such as
						// lat=51.2 and lon=-1.3.
						String[] bits = str.substring(7).replace(">", "").trim().split(" ");

						for (int lp = 0; lp < bits.length; lp++) {

							try {
								if (bits[lp].contains("<")) bits[lp] = bits[lp].substring(0, bits[lp].indexOf("<"));
								if (bits[lp].contains("lat")) {
									Double d = new Double(bits[lp].substring(bits[lp].indexOf("=") + 1).trim());
									evt.latitude = d;
								} else if (bits[lp].contains("lon")) {
									Double d = new Double(bits[lp].substring(bits[lp].indexOf("=") + 1).trim());
									evt.longitude = d;
								}
							} catch (Exception e1) {}
						}
					} else if (evt != null) {

						if (str.contains("ele")) {
							// There is no inner catch here, so a bad ele, hr or cad value leaves
							// the read loop for the outer catch. Events already stored are kept.
							Double d = new Double(str.substring(str.indexOf(">") + 1, str.indexOf("<", 6)).trim());
							evt.bathy = d.floatValue();
						} else if (str.contains("hr")) {
							Double d = new Double(str.substring(str.indexOf(">") + 1, str.indexOf("<", 6)).trim());
							evt.coverLocal = d.floatValue();
							hasHR = true;
						} else if (str.contains("cad")) {
							Double d = new Double(str.substring(str.indexOf(">") + 1, str.indexOf("<", 6)).trim());
							evt.coverMSB = d.floatValue();
							hasCAD = true;
						} else if (str.contains("time")) {
							str = str.substring(str.indexOf(">") + 1, str.indexOf("<", 7)).trim();

							// The offset is taken from the first time stamp only and then applied
							// to every point.
							if (firstTime) {
								firstTime = false;

								// look for timezone - fixed offset
								boolean tzOK = false;
								try {
									// The search starts at index 18 to skip the date's hyphens.
									// For "2015-08-25t20:07:00+01:00" the sign is at 19 and "+01"
									// gives 1.
									posn = str.indexOf("+", 18);
									if (posn == -1) posn = str.indexOf("-", 18);
									if (posn != -1) {
										String tz = str.substring(posn, posn + 3);
										Integer I = new Integer(tz);
										timeZone = I;
										tzOK = true;
									}
								} catch (Exception e2) {}

								if (tzOK == false || str.contains("Z") || str.contains("z")) {
									TimeZone tz = Calendar.getInstance().getTimeZone();
									// Raw offset in whole hours, e.g. 3600000 ms gives 1. Integer
									// division drops half-hour parts.
									timeZone = (int) tz.getRawOffset() / 3600000;
								}
							}

							evt.dateTime = dvCore.guessDateFormat("", str, timeZone);
						}
					}
				} else remnant = null;

				if (remnant != null) str = remnant;
				else {

					str = is.readLine();

					// sometimes there are nothing but spaces after the </trkpt>
					if (str != null) {
						// A closing tag line of under 11 characters after trimming is skipped
						// without being parsed.
						if (str.contains("</trkpt>")) {
							if (str.trim().length() < 11) {
								str = is.readLine();
							}
						}
					}
				}
			}

			if (evt != null) {
				evt.code = eCodes.getCode(0);
				events.addElement(evt);
				updateLimits(evt);
			}

			is.close();
			fr.close();
			is = null;
			fr = null;
			year = 1900 + item(0).dateTime.getYear();

			// The geodesy is set from the points before computeEN converts them.
			findGeodesyType();

			// then convert to EN
			double lastE = 0, lastN = 0;
			for (int elp = 0; elp < events.size(); elp++) {
				evt = item(elp);
				computeEN(evt);
				// kp is the running distance in km. A step of 300 m east and 400 m north adds 0.5.
				if (elp > 0) evt.kp = item(elp - 1).kp + (float) (Math.sqrt(Math.pow(evt.e - lastE, 2) + Math.pow(evt.n - lastN, 2)) / 1000f);
				updateLimits(evt);
				lastE = evt.e;
				lastN = evt.n;
			}
		} catch (Exception e) {
			e.printStackTrace();
			dvCore.logger.log(Level.SEVERE, "error reading " + assetDir + fname, e);
		}
	}

	private void loadTCX(String assetDir, String fname) {

		// event variables
		event evt = null;
		String str;

		filename = fname;
		directory = assetDir;
		type = "tcx";
		filetype = ftype.TCX;
		geodesy = geodesyType.AUTOMATIC;
		identifier = filename.substring(0, filename.lastIndexOf("."));
		clearLimits();

		try {
			File fl = new File(assetDir + fname);

			if (!fl.exists()) return;
			FileReader fr = new FileReader(fl);
			int size = (int) fl.length();
			if (size < 2048) size = 2048;
			BufferedReader is = new BufferedReader(fr, size);
			str = is.readLine();

			while (str != null) {

				if (str.length() > 6) {
					str = str.toLowerCase().replace("\"", "").trim();
					if (str.contains("trackpoint")) {
						// Only an opening trackpoint tag starts an event. A closing tag on the
						// same line does not.
						if (!str.contains("/trackpoint")) {
							if (evt != null) {
								evt.code = eCodes.getCode(0);
								events.addElement(evt);
							}
							// we reached a new trackpoint
							evt = new event();
						}
					} else if (evt != null) {

						try {
							if (str.contains("latitude")) {
								Double d = new Double(str.substring(str.indexOf(">") + 1, str.indexOf("<", 6)).trim());
								evt.latitude = d;
							} else if (str.contains("longitude")) {
								Double d = new Double(str.substring(str.indexOf(">") + 1, str.indexOf("<", 6)).trim());
								evt.longitude = d;
							} else if (str.contains("altitude")) {
								Double d = new Double(str.substring(str.indexOf(">") + 1, str.indexOf("<", 6)).trim());
								evt.bathy = d.floatValue();
							} else if (str.contains("heart")) {
								if (!str.contains("/")) {
									// The heart rate value is on the line after the opening tag.
									str = is.readLine().trim();
									Double d = new Double(str.substring(str.indexOf(">") + 1, str.indexOf("<", 6)).trim());
									evt.coverLocal = d.floatValue();
									hasHR = true;
								}
							} else if (str.contains("cadence")) {

								try {
									Double d = new Double(str.substring(str.indexOf(">") + 1, str.indexOf("<", 6)).trim());
									evt.coverMSB = d.floatValue();
									hasCAD = true;
								} catch (Exception e1) {}
							} else if (str.contains("time")) {
								str = str.substring(str.indexOf(">") + 1, str.indexOf("<", 7)).trim();
								evt.dateTime = dvCore.guessDateFormat("", str, 0);
							}
						} catch (Exception e2) {}
					}
				}

				str = is.readLine();

				if (str != null) {
					// A line holding a closing trackpoint tag is read past without being parsed.
					if (str.contains("/trackpoint")) {
						str = is.readLine();
					}
				}
			}

			if (evt != null) {
				evt.code = eCodes.getCode(0);
				events.addElement(evt);
				updateLimits(evt);
			}

			is.close();
			fr.close();
			is = null;
			fr = null;
			year = 1900 + item(0).dateTime.getYear();

			findGeodesyType();

			// then convert to EN
			double lastE = 0, lastN = 0;
			for (int elp = 0; elp < events.size(); elp++) {
				evt = item(elp);
				computeEN(evt);
				if (elp > 0) evt.kp = item(elp - 1).kp + (float) (Math.sqrt(Math.pow(evt.e - lastE, 2) + Math.pow(evt.n - lastN, 2)) / 1000f);
				updateLimits(evt);
				lastE = evt.e;
				lastN = evt.n;
			}
		} catch (Exception e) {
			e.printStackTrace();
			dvCore.logger.log(Level.SEVERE, "error reading " + assetDir + fname, e);
		}
	}

	/**
	 * Private loader for an ASCII file the holds a single pipelines data
	 */
	private synchronized void loadPRISMfile(String assetDir, String fname) {

		// event variables
		event evt;
		String str;
		event lastEvent = null;
		filename = fname;
		directory = assetDir;

		geodesy = geodesyType.AUTOMATIC;
		// One client code makes Eire the default. A #Geodesy header line can still change it.
		if (eCodes.getClient().equals("ESB")) geodesy = geodesyType.EIRE;

		// A filename shorter than 5 characters throws here, before the try block.
		identifier = filename.substring(0, 5);

		if (filename.length() > 12) {
			// long ID's with last two digits as sequential number
			// for multi-pipelines
			identifier = filename.substring(0, filename.lastIndexOf("."));
			// A "_NN" suffix is removed only when NN parses as an integer, e.g. "ABCDEFGHIJ_02"
			// becomes "ABCDEFGHIJ". The parse on the next line is the test.
			if (identifier.substring(identifier.length() - 3).startsWith("_")) {

				try {
					Integer i = new Integer(identifier.substring(identifier.length() - 2));
					i.intValue();
					identifier = identifier.substring(0, identifier.length() - 3);
				} catch (Exception e) {}
			}
		}

		type = "dat";
		// The type is chosen by an extension found anywhere after the first character of the name.
		if (fname.toLowerCase().indexOf(".sss") > 0) type = "sss";
		else if (fname.toLowerCase().indexOf(".lfs") > 0) type = "lfs";
		else if (fname.toLowerCase().indexOf(".pig") > 0) type = "pig";
		else if (fname.toLowerCase().indexOf(".div") > 0) type = "div";
		else if (fname.toLowerCase().indexOf(".str") > 0) type = "str";

		clearLimits();

		try {

			File fl = new File(assetDir + fname);

			if (!fl.exists()) return;
			FileReader fr = new FileReader(fl);
			int size = (int) fl.length();
			if (size < 2048) size = 2048;
			BufferedReader is = new BufferedReader(fr, size);
			str = is.readLine();

			// no actual data read
			if (str == null) {
				is.close();
				fr.close();
				return;
			}

			// handle the header
			if (str.startsWith("#")) {
				header += str + "\r\n";

				// store geodesy in the header
				if (str.startsWith("#Geodesy")) {

					// #Geodesy=UKOS
					// #Geodesy=UKOS 02FEB2011 12:49:43
					if (str.contains("UKOS")) geodesy = geodesyType.UKOS;

					// #Geodesy=Eire
					if (str.contains("Eire")) geodesy = geodesyType.EIRE;

					if (str.contains("WGS84")) {
						geodesy = geodesyType.WGS84;
						try {
							int posn = str.lastIndexOf(" ") + 5;

							// The zone letter is 6 characters past the last space, and the zone
							// number runs from the next character to the end of the line.
							latZone = str.charAt(posn + 1);

							Integer i = new Integer(str.substring(posn + 2));
							longZone = (byte) i.intValue();
						} catch (Exception e) {}
					}
				}

				// Header lines are gathered until the first line not starting with '#'. A file
				// with only a header returns with no events.
				boolean finished = false;
				do {
					str = is.readLine();
					if (str == null) {
						is.close();
						fr.close();
						return;
					} else if (!str.startsWith("#")) finished = true;
					else header += str + "\r\n";
				} while (!finished);
			}

			// extra EPSG header block
			// Text1=RemarksText
			// [EPSG
			// ProjectionName=PROJCS["ED_1950_UTM_Zone_31N",
			// GEOGCS["GCS_European_1950",DATUM["D_European_1950",SPHEROID["International_1924",6378388.0,297.0]],PRIMEM["Greenwich",0.0],UNIT["Degree",0.0174532925199433]],
			// PROJECTION["Transverse_Mercator"],PARAMETER["False_Easting",500000.0],PARAMETER["False_Northing",0.0],PARAMETER["Central_Meridian",3.0],PARAMETER["Scale_Factor",0.9996],
			// PARAMETER["Latitude_Of_Origin",0.0],
			// UNIT["Meter",1.0]]
			// EndText
			if (str.indexOf("[EPSG") != -1) {

				boolean finished = false;
				epsgHeader = str + "\r\n";
				// If end of file comes before EndText, the null line throws into the outer catch.
				do {
					str = is.readLine();
					epsgHeader += str + "\r\n";
					if (str.indexOf("EndText") != -1) finished = true;
				} while (!finished);

				str = is.readLine();
			}

			while (true) {

				// Lines of 6 characters or fewer and KP heading lines are skipped.
				if (str != null && str.length() > 6 && !str.startsWith("kp") && !str.startsWith("KP")) {

					// icon lines attach to the previous event
					// ICON car.mb5
					// ICON3D car.mb5,1.5,1.5,0.5
					if (str.startsWith("ICON") && lastEvent != null) {

						// ICON3D must be tested first because it also starts with ICON.
						if (str.startsWith("ICON3D")) {

							String[] bits = str.substring(7).split(",");
							try {
								lastEvent.icon3DName = bits[0];

								Double d = new Double(bits[1].trim());
								lastEvent.x3d = d;

								d = new Double(bits[2].trim());
								lastEvent.y3d = d;

								d = new Double(bits[3].trim());
								lastEvent.z3d = d;
							} catch (Exception e1) {}
						} else {

							String[] bits = str.substring(5).split(",");
							try {
								lastEvent.iconName = bits[0];

								Integer i = new Integer(bits[1].trim());
								lastEvent.iconX = i;

								i = new Integer(bits[2].trim());
								lastEvent.iconY = i;
							} catch (Exception e2) {}
						}
					} else {

						evt = new event(fname, str);
						if (lastEvent != null) {

							// WCJobs need to be inserted to make kp continuous
							if (evt.kp < lastEvent.kp) events.insertElementAt(evt, getInsertPosition(evt.kp));
							else events.addElement(evt);
						} else events.addElement(evt);

						lastEvent = evt;

						// update data extremes
						updateLimits(evt);

						// any anomalies
						if (!evt.anomaly.equals("")) hasAnoms = true;

						// year if not already set
						if (year == 1970) year = 1900 + evt.dateTime.getYear();
					}
				} else if (str == null) {
					is.close();
					fr.close();
					is = null;
					fr = null;

					// if we have lat/long and geodesy type is auto then
					// try and determine geodesy
					if (geodesy == geodesyType.AUTOMATIC && hasLatLong()) findGeodesyType();

					// has cadence / heart rate? look at middle record
					int mid = events.size() / 2;
					if (item(mid).coverMSB != 0) hasCAD = true;
					if (item(mid).coverLocal != 0) hasHR = true;
					return;
				}

				str = is.readLine();
			}
		} catch (Exception e) {
			dvCore.logger.log(Level.SEVERE, "error reading " + assetDir + fname, e);
			e.printStackTrace();
		}
	}

	/**
	 * Private loader for an ASCII file the holds a single pipelines data - but this file is in SITRAS format
	 */
	private synchronized void loadSitrasFile(String asset, String fname) {

		// event variables
		String str = "";
		event evt;
		clearLimits();

		String myASCIIFile = asset + fname;
		filetype = ftype.Sitras;
		filename = fname;
		directory = asset;
		identifier = "not set";
		int line = 1;

		try {

			// read the file and convert to a vector of events
			FileReader fr = new FileReader(myASCIIFile);
			BufferedReader is = new BufferedReader(fr);
			str = is.readLine();

			// read the header and set the file variables
			sitrasHead = new SitrasHeader(fname, str);
			identifier = sitrasHead.getPipeline() + "_" + sitrasHead.getYear();
			type = "dat";
			if ((sitrasHead.getVehicleType()).equals("TS")) type = "sss";

			// The first line counts as a header only when its year is between 1981 and 2049.
			// Otherwise it is parsed as data too.
			if (sitrasHead.getYear() > 1980 && sitrasHead.getYear() < 2050) str = is.readLine();

			while (str != null) {

				if (str.length() > 5) {

					// we have a valid line of data
					// str is the line and fname is just for debugging
					// purposes
					evt = new event(str, fname, line++);

					// any anomalies
					if (!evt.anomaly.equals("")) hasAnoms = true;

					// add the event to the vector
					events.addElement(evt);

					// keep the extreme values
					updateLimits(evt);
				}

				str = is.readLine();
			}

			is.close();
			fr.close();
			is = null;
			fr = null;
		} catch (Exception e) {
			dvCore.logger.severe("error reading " + myASCIIFile + " @ " + line);
			e.printStackTrace();
		}

		// create additional linked events for each burial/span and insert into
		// correct position

		// as soon as we alter the vector the indexes shift
		int lp = 0;
		event startEvt;
		// The loop reads events.size() on every pass, so inserted end events are visited as well.
		do {
			startEvt = item(lp);
			if (startEvt.code.isSpan() && startEvt.code.isStart()) {

				ecode code = eCodes.getCode((startEvt.code).getPri(), (startEvt.code).getSec(), "1");
				if (code != null) {
					event ev2 = new event();
					ev2.copy(startEvt, startEvt.endkp, code);
					// The copy sits at the start event's end kp. endkp and dummy2 are cleared so
					// it carries no range of its own.
					ev2.endkp = 0;
					ev2.dummy2 = 0;

					int posn = getInsertPosition(ev2.kp);
					events.insertElementAt(ev2, posn);

					// has user assigned COS E,N or just a start and end bound ?
					if (startEvt.sitrasE != 0 && startEvt.sitrasN != 0) {
						ev2.e = startEvt.sitrasE;
						ev2.n = startEvt.sitrasN;
					} else interpolateEN(posn);
				}
			}
			lp++;
		} while (lp < events.size());

		// all burials have an end message inserted into the list
		lp = 0;
		do {
			startEvt = item(lp);
			if ((startEvt.code).isBurial() && (startEvt.code).isStart()) {

				ecode code = eCodes.getCode((startEvt.code).getPri(), (startEvt.code).getSec(), "1");
				if (code != null) {
					event ev2 = new event();
					ev2.copy(startEvt, startEvt.endkp, code);
					ev2.endkp = 0;
					ev2.dummy2 = 0;

					int posn = getInsertPosition(ev2.kp);
					events.insertElementAt(ev2, posn);

					// has user assigned COS E,N or just a start and end bound ?
					if (startEvt.sitrasE != 0 && startEvt.sitrasN != 0) {
						ev2.e = startEvt.sitrasE;
						ev2.n = startEvt.sitrasN;
					} else interpolateEN(posn);
				}
			}
			lp++;
		} while (lp < events.size());

		// and re-index back to zero
		reindexKP();
	}

	public Date loadGoProNav(String filename, int density, int geoDatum) {

		// event variables
		ecode navCode = eCodes.getCode(0);
		ecode videoStartCode = eCodes.getCode("13", "1", "-1");
		ecode videoEndCode = eCodes.getCode("13", "2", "-1");
		event evt;
		Date dt = new Date();
		double kp = 0, lastE = 0, lastN = 0;

		events = new Vector<event>();
		setGeodesy(geoDatum);
		longZone = -1;
		Date startDate = new Date();

		try {

			// read the whole MP4 file into memory
			File fl = new File(filename);

			FileInputStream in = new FileInputStream(fl);
			FileChannel fileIn = in.getChannel();
			// The whole file is held in one array, and its length is cast to int.
			int bufflen = (int) fl.length();
			ByteBuffer byteBuffer = ByteBuffer.allocate(bufflen);

			fileIn.read(byteBuffer);
			byteBuffer.flip();
			byte[] arr = new byte[byteBuffer.remaining()];
			byteBuffer.get(arr);
			fileIn.close();
			in.close();

			// scan keeping an eye out for GPS records
			int offset = 0;
			byte[] dateArr;
			String dateStr;

			do {
				if (arr[offset] == 'G' && arr[offset + 1] == 'P' && arr[offset + 2] == 'S') {

					// time stamp ...
					if (arr[offset + 3] == 'U') {

						// Skips the 4-byte "GPSU" tag and the 4 bytes after it, so the 12 ASCII
						// date digits start here.
						offset += 8;
						dateArr = new byte[12];
						for (int by = 0; by < 12; by++)
							dateArr[by] = arr[offset + by];
						dateStr = new String(dateArr);

						// 150825200700 is the Go Pro time format?
						// 2015 08-25#20:07:00
						dt = dvCore.guessDateFormat("", "20" + dateStr, 0);
					}

					// just some values ...
					else if (arr[offset + 3] == '5') {

						offset += 4;
						// The record count is the fourth byte of the block header, read as a
						// signed byte.
						int numVals = arr[offset + 3];

						// and NOW we can read each individual record
						offset += 4;
						for (int lp = 0; lp < numVals; lp++) {

							// read lat, long and height, scaling the raw values
							double latitude = (double) dvCore.readBEInt(arr, offset) / 10000000d;
							offset += 4;
							double longitude = (double) dvCore.readBEInt(arr, offset) / 10000000d;
							offset += 4;
							double height = (double) dvCore.readBEInt(arr, offset) / 1000d;
							// Each record is 20 bytes: three 4-byte values are read, then 8 more
							// bytes are skipped.
							offset += 12;

							// Only the first record of each block becomes an event, and a zero lat
							// or long is dropped. Each event takes the last GPSU time seen before
							// it.
							if (lp == 0) if (latitude != 0.0 && longitude != 0.0) {
								evt = new event();
								evt.dateTime = dt;
								evt.code = navCode;
								evt.latitude = latitude;
								evt.longitude = longitude;
								evt.bathy = (float) height;
								events.add(evt);
							}
						}
					}
				}

				// The scan always steps 4 bytes, so "GPS" tags are only found at offsets that are
				// multiples of 4.
				offset += 4;
			} while (offset < bufflen);

			if (events.size() > 0) {

				// compute cumulative kp
				for (int lp = 0; lp < events.size(); lp++) {
					evt = item(lp);
					computeEN(evt);

					// Points that convert to a zero E or N get no kp from this loop. The first
					// valid point stays at kp 0 because lastE is still 0.
					if (evt.e != 0 && evt.n != 0) {
						if (lastE != 0) kp += Math.sqrt((lastE - evt.e) * (lastE - evt.e) + (lastN - evt.n) * (lastN - evt.n)) / 1000;
						evt.kp = (float) kp;
						lastE = evt.e;
						lastN = evt.n;
					}
				}

				// filter - set as metres
				filterNthKP(density);
				startDate = item(0).dateTime;
				year = (item(0).dateTime.getYear()) + 1900;
				item(0).code = videoStartCode;
				item(0).comments = "Start of video";
				item(events.size() - 1).code = videoEndCode;
				item(events.size() - 1).comments = "End of video";
				return startDate;
			}
		} catch (Exception e) {
			dvCore.logger.severe("Error loading GoPro nav : " + filename);
			e.printStackTrace();
		}

		// With no GPS events this is the Date created at the start of the method.
		return startDate;
	}
}
