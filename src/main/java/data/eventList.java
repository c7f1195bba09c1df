package data;

import com.what3words.javawrapper.What3WordsV3;
import com.what3words.javawrapper.request.Coordinates;
import com.what3words.javawrapper.response.ConvertTo3WA;

import geodesy.IrishRef;
import geodesy.LatLng;
import geodesy.OSRef;
import geodesy.UTMRef;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import utils.dvCore;
import utils.prefs;

/*
 * Class   eventList.java
 *
 * Loads event files of several formats into a vector of event objects.
 */

// @formatter:off

/**
 * This class holds a list of event objects and is intended to model a single pipeline with all events linked to that
 * one filename.
 */

// @formatter:on

//*******************************************************************
//* Event List.java
//* This encapsulates a Vector of events
//* 
//*******************************************************************

/** Contains a list of events, as well as stat data and so on
 */

/**
 * Holds a track of events with running depth, speed and easting/northing limits; maxE and maxN
 * start at -1e9 so any loaded point replaces them.
 */

/**
 * Holds the events of one loaded survey, with its summary counts and lengths, and writes the video
 * overlay.
 */
public final class eventList {


	/**
	 * Known survey file formats
	 */
	public enum ftype {PRISM, PIDMS, Sitras, IBIS, UKOOA, VisualSoft, Shapefile, GPX, TCX, KML};
	public enum geodesyType {AUTOMATIC, UKOS, EIRE, WGS84};

	// private file variables
	// Members ==========================================================
	private String filename;
	// Asset name
	private String asset="";
	// Directory file was loaded from
	private String directory;
	// Differentiat sections of multi section surveys
	private String identifier;
	/** The type of navigation file, taken from the filename extension:
	 *   dat (default), str, gpx, kml, shp, lfs, sss, div or pig
	 */
	// Survey type
	private String type = "dat";
	// Load duration
	private long loadTime = 0; //the time the event list was loaded

	// Survey year
	private int year = 1970;
	// Unsaved flag
	private boolean unsavedChanges = false;
	// Umbilical survey
	private boolean isUmbilical = false;
	// Survey has anomalies
	private boolean hasAnoms = false;
	// Survey has Heart Rate data
	private boolean hasHR = false;
	// Survey has Cadence data
	private boolean hasCAD = false;
	// File type,0 = PRISM, 1 = PIDMS, 2 = Sitras, 3 = IBIS
	private ftype filetype;

	/**
	 * minKP and maxKP are passed to updateLimits for each added event and decide whether nth
	 * filtering runs.
	 */
	/** Lowest KP **/
	/** Highest KP**/
	public float minKP, maxKP, minCP, maxCP;
	public float minDepth = 1000f, maxDepth = -1000f;
	public float minDoB = 1000f, 
			maxDoB = -1000f;
			// Maximum vessel survey speed
			public float maxSpeed = 0.0f;
			/**
			 * Start reversed so that the first real easting replaces both.
			 */
			public double minE = 1e9, maxE = -1e9, minN = 1e9, maxN = -1e9;
			public double cesiumAngle = 0.0;
			public double cesiumLat = 0.0, cesiumLong = 0.0;
			public boolean hasYouTube = false;

			private String epsgHeader = "";

			private String header = "";
			private SitrasHeader sitrasHead;
			/**
			 * Import keeps this ordered by kp where possible, inserting rows whose kp is lower than the
			 * row added before them.
			 */
			/** All the data now in a vector **/
			// Vector containing all the events processed
			public   Vector <event> events = new Vector<event>();   
			// Number of distict parts to survey. eg re-terms, halfcycles.
			private int surveySections = 1; 

			// Length of survey track
			private double surveyLength = 0.0;
			// Length of span track
			private double spanLength = 0.0;
			// Length of anode marked track
			private double exposureLength = 0.0;
			// Number of spans
			// Number of Debris features
			// Number of pipeline damage features
			private int numSpans = 0, numDebris = 0, numDamage = 0;
			// Number of Field Joint features
			// Number of Anode features
			// Number of Sample interval features
			private int numFJ = 0, numAnode = 0, numInterv = 0;
			// Number of span anomalies
			// Number of Debris anomalies
			// Number of pipeline damage anomalies
			// Number of anomalies
			private int numAnomSpans = 0, numAnomDebris = 0, numAnomDamage = 0, numAnoms = 0;
			// Number of features
			private int numFeature = 0;

			// geodesy depends on where this log was loaded/written in the world
			public geodesyType geodesy = geodesyType.AUTOMATIC;	
			// longitudinal zone
			public int longZone = -1;

			public char latZone = ' '; 	

			private final String w3wKey = "YOUR_W3W_API_KEY";
			private What3WordsV3 w3wAPI = null;


			public eventList() {
				loadTime = (new Date()).getTime();
				clearLimits();
				filename = null;
				directory = null;
				type = "dat";
				events = new Vector<event>();
				year = 1970; 
				filetype = ftype.PRISM;
			}

			public void reset() {
				events.clear();
				clearLimits();
				minDoB = 1000f;
				maxDoB = -1000f;
				spanLength = 0.0;
				exposureLength = 0.0;

				numSpans = numDebris = numDamage = 0;
				numFJ = numAnode = numInterv = 0;
				numAnomSpans = numAnomDebris = numAnomDamage = numAnoms = numFeature = 0;
				year = 1970; 
			}

			public eventList(String asst, String fname, boolean newFile) {
				// no requirement to load the file here
				asset = asst;
				loadTime = (new Date()).getTime(); 

				filetype = ftype.PRISM;
				filename = fname;
				directory = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, null, false);
				if (filename.length() > 5)
					identifier = filename.substring(0,5);
				else
					identifier = filename;
				// Longer names keep everything before the last dot, then drop a trailing "_NN"
				// two-digit suffix: "ABCDE_route_03.dat" gives "ABCDE_route". Names of 12 or fewer
				// characters keep their first five.
				if (filename.length() > 12) {
					identifier = filename.substring(0, filename.lastIndexOf("."));
					if (identifier.substring(identifier.length() -3).startsWith("_")) {
						try {
							Integer i = new Integer(identifier.substring(identifier.length()-2));
							i.intValue();
							identifier = identifier.substring(0,identifier.length()-3);
						} catch (Exception e) {
							// ignore
						}
					}
				}
				type = "dat";
				// The first extension found after position 0 wins; all others stay "dat".
				if (fname.toLowerCase().indexOf(".sss") > 0) 
					type = "sss";
				else
					if (fname.toLowerCase().indexOf(".lfs") > 0) 
						type = "lfs";
					else
						if (fname.toLowerCase().indexOf(".pig") > 0) 
							type = "pig";
						else
							if (fname.toLowerCase().indexOf(".div") > 0) 
								type = "div";
							else
								if (fname.toLowerCase().indexOf(".str") > 0) 
									type = "str";                         
								clearLimits();


			}

			public eventList(String asst, String fname) {
				asset = asst;
				loadTime = (new Date()).getTime();
				directory = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, null, false);
				// These early returns leave filename null and the list empty.
				if (fname == null)
					return;
				if (fname.length() < 3)
					return;

				if (eCodes.codes == null) {
					dvCore.logger.severe("null event codes - aborting.");
					return;
				}
				filename = fname;
				type = "dat";
				clearLimits();
				filetype = ftype.PRISM;
				isUmbilical = (filename.substring(3,5).toLowerCase().contains("um"));
				if (filename.toLowerCase().contains("cable"))
					isUmbilical = true;
				// year is still its initial 1970 at this point.
				dataFile df = dataFileList.files.findFile(filename, year, false);
				if ((df != null) && (df.contents.contains("cable") || df.contents.contains("umb"))) {
					isUmbilical = true;
				}

				try {
					// work out filetype.
					// check the extension first to guide the load

					String suffix = fname.substring(fname.indexOf(".")+1).toLowerCase();
					if (suffix.startsWith("uk"))
						filetype = ftype.UKOOA;
					else
						if (suffix.equals("obs"))
							filetype = ftype.Sitras;
						else
							if (suffix.equals("shp"))
								filetype = ftype.Shapefile;
							else
								if (suffix.equals("kml"))
									filetype = ftype.KML;
								else
									if (suffix.equals("gpx"))
										filetype = ftype.GPX;
									else
										if (suffix.equals("tcx"))
											filetype = ftype.TCX;
					// check for IBIS
					try {
						// A purely numeric suffix from 0 to 999, such as "017", marks IBIS and
						// overrides any match above; "1234" parses but falls outside the range.
						Short s = new Short(suffix);
						if ((s.shortValue() >= 0) && (s.shortValue() <= 999))
							filetype = ftype.IBIS;
					} catch (Exception e) {
					}

					// check the first line for a VisualSoft header
					if (filetype != ftype.IBIS) {
						try {
							FileReader fr = new FileReader(directory+fname);
							BufferedReader is = new BufferedReader(fr);
							// An empty file gives null here; the resulting exception is caught and
							// the type is left unchanged.
							String str = is.readLine();
							if (str.contains("VWTimestamp"))
								filetype = ftype.VisualSoft;
							is.close();
							fr.close();
							fr = null;
						} catch (Exception e) {							
							// do nothing
						}					
					}

					// older files starting with byte 3 or 4 are PIDMS dBase files
					if (filetype == ftype.PRISM) {
						// Local variable; the field year is not changed by this probe.
						int year = 1996;
						try {
							// Characters 6-7 hold a two-digit year: "99" gives 1999, "03" gives
							// 1903 and then 2003. Unparsable names default to 1996, so they are
							// still probed.
							Integer y = new Integer(fname.substring(6,8));
							year = y.intValue()+1900;
							if (year < 1950)
								year += 100;
						} catch (Exception eer) {
							year = 1996;
						}
						if (year < 2004)
							try {
								FileReader fr = new FileReader(directory+fname);
								try {
									int by1 = fr.read();
									if ((by1 == 3) || (by1 == 4))
										filetype = ftype.PIDMS;
								} finally {
									// closes FileReader even in the event of an exception
									fr.close();
									fr = null;
								}
							} catch (Exception e) {
								// do nothing
							}
					}     

					switch (filetype) {
					case PRISM : loadPRISMfile(directory, fname);
					break;
					case PIDMS : loadPIDMS(directory, fname);
					break;
					case Sitras : loadSitrasFile(directory, fname);
					break;
					case IBIS   : loadIBISfile(directory, fname);
					break;
					case UKOOA  : loadUKOOAfile(directory, fname);
					break;
					case VisualSoft : loadVisualSoftFile(directory, fname);
					break;
					case Shapefile: loadShapefile(directory, fname);
					break;
					case GPX : loadGPX(directory, fname);
					break;
					case TCX : loadTCX(directory, fname);
					break;
					case KML : loadKML(directory, fname);
					}    

					// .str files carry the year in their name
					if (filename.contains(".str")) {
						try {
							// The two characters before the last four: "abcd07.str" has posn 4, so
							// "07" gives 2007. "70" gives 2070, which fails the range test and
							// falls back to the first event.
							int posn = filename.length()-6;
							Integer i = new Integer(filename.substring(posn,posn+2));
							year = i.intValue();
							if (year > 70)
								year += 1900;
							else
								year += 2000;
						} catch (Exception e) {
							year = -1000;
						}
						if ((year < 1990) || (year > 2060))
							if (item(0) != null)
								year = 1900 + item(0).dateTime.getYear();
					} 
					else
						if (item(0) != null)
							year = 1900 + item(0).dateTime.getYear();

				} catch (Exception e) {
					// Any failure during loading is logged, and the events read so far are kept.
					dvCore.logger.log(Level.SEVERE,"fatal error in "+fname, e); //error while reading events file
				}
			}


			public synchronized void loadUKOOAfile(String directory, String fname) { 
				filename = fname;
				type = "dat";
				identifier = filename.substring(2,7);
				ecode navMarker = eCodes.getCode(0);
				if (eCodes.getClient().toLowerCase().contains("statoil"))
					navMarker = eCodes.getCode("OTHER", "OTHE", "-1");

				String myASCIIFile = directory+fname;
				double lastE = -1.0, lastN = -1.0;
				double lastKP = -1.0, dx, dy;
				clearLimits();

				// read in the file
				if (fname == null) {
					dvCore.logger.severe("eventlist: filename is null"); //ASCII events file is null
					return;
				}
				try {
					FileReader fr = new FileReader(myASCIIFile);
					BufferedReader is = new BufferedReader(fr);

					String str = is.readLine();
					while (str != null) {
						// Lines of three characters or fewer, header lines starting "H", and the
						// "EOF" line are skipped.
						if ((str.length() > 3) && !(str.startsWith("H"))  && !(str.startsWith("EOF")))  {
							event evt = new event();
							if (str.startsWith("P"))
								evt.loadUKOOA_P5_84(str, navMarker);
							else {
								evt.loadUKOOA_P1_90(str, navMarker);
								// -1.0 marks that no P1/90 fix has been seen yet, so the first one
								// starts at kp 0. P5/84 records never move this chain.
								if (lastKP == -1.0) {
									evt.kp = 0.0f;
								} else {
									// calc the kp from the distance to the previous fix
									dx = lastE - evt.e;
									dy = lastN - evt.n;
									// Straight-line distance to the previous fix divided by 1000:
									// a step of 300 east and 400 north adds 0.5.
									evt.kp = (float) (lastKP + Math.sqrt(dx*dx + dy*dy)/1000.0);
								} 
								lastE = evt.e;
								lastN = evt.n;
								lastKP = evt.kp;
							}
							events.addElement(evt);
							updateLimits(evt);
						}
						str = is.readLine(); // read the next line
					}
					is.close();
					fr.close();
					is = null;
					fr = null;
				} catch (Exception e) {
					dvCore.logger.log(Level.SEVERE,"fatal error in "+fname, e); //error while reading ASCII events file
					e.printStackTrace();
				}
				reindexKP();
			}


			/**
			 * Clockwise from north, using easting and northing. dx=1, dy=-1 gives atan(-1)+π =
			 * 3π/4, and dx=-1, dy=1 gives -π/4, so results fall in (-π/2, 3π/2].
			 */
			public double getHeading(int n) {
				// return heading for nth event of the list
				if (events.size() < 2)
					return 0.0;
				// The last event takes the heading of the segment leading into it.
				if (n >= events.size()-1)
					n = events.size()-2;

				double dx = item(n+1).e - item(n).e;
				double dy = item(n+1).n - item(n).n;
				if (dy == 0.0) {
					if (dx >= 0.0)
						return Math.PI/2.0;
					else
						return 3.0*Math.PI/2.0;
				}
				double angle = Math.atan(dx/dy);
				if (dy < 0.0)
					angle += Math.PI;
				return angle;
			}

			/**
			 * An out-of-range index returns null instead of throwing, and callers test for it.
			 */
			public event item(int i) {
				// return ith event
				try {
					return events.elementAt(i);
				} catch (Exception e) {
					return null;
				}
			}

			/**
			 * Minimums start high and maximums low so that the first updateLimits call replaces
			 * both. Depth and DoB limits are not touched here.
			 */
			private void clearLimits() {
				minKP = 1e5f;
				maxKP = -1e5f;
				minE = 1e9;
				maxE = -1e9;
				minN = 1e9;
				maxN = -1e9;
				minCP =  1e4f;
				maxCP = 0.0f;
			}

			public void updateLimits(event evt){
				if (evt.kp < minKP)
					minKP = evt.kp;
				if (evt.kp > maxKP)
					maxKP = evt.kp;

				if (evt.bathy > maxDepth)
					maxDepth = evt.bathy;

				if (evt.bathy < minDepth)
					minDepth = evt.bathy;

				if (evt.dob > maxDoB)
					maxDoB = evt.dob;

				if (evt.dob < minDoB)
					minDoB = evt.dob;

				// A zero easting or northing is treated as a missing position and kept out of the
				// bounds.
				if (evt.e != 0.0)
					if (evt.e < minE)
						minE = evt.e;

				if (evt.e != 0.0)
					if (evt.e > maxE)
						maxE = evt.e;

				if (evt.n != 0.0)
					if (evt.n < minN)
						minN = evt.n;

				if (evt.n != 0.0)
					if (evt.n > maxN)
						maxN = evt.n;

				// check for CP limits - represented as positive!
				if (evt.cpContact != 0f) {
					if (Math.abs(evt.cpContact) < minCP)
						minCP =  Math.abs(evt.cpContact);
					if (Math.abs(evt.cpContact) > maxCP)
						maxCP =  Math.abs(evt.cpContact);
				}

				if (evt.cpContinuous != 0f) {
					if (Math.abs(evt.cpContinuous) < minCP)
						minCP =  Math.abs(evt.cpContinuous);
					if (Math.abs(evt.cpContinuous) > maxCP)
						maxCP =  Math.abs(evt.cpContinuous);
				}
			}




			private synchronized void loadPIDMS(String assetDir, String fname) {
				char[] inp_line = new char[512];
				int[] leng = new int[41];
				int[] more_left = new int[2];

				directory = assetDir; 
				identifier = filename.substring(0,5);
				type = "dat";
				if (fname.toLowerCase().indexOf(".sss") > 0) 
					type = "sss";
				else
					if (fname.toLowerCase().indexOf(".lfs") > 0) 
						type = "lfs";
					else
						if (fname.toLowerCase().indexOf(".pig") > 0) 
							type = "pig";
						else
							if (fname.toLowerCase().indexOf(".div") > 0) 
								type = "div";
							else
								if (fname.toLowerCase().indexOf(".str") > 0) 
									type = "str";  
				// PIDMS files are dBase files
				filename = fname; 
				try {
					FileReader fr = new FileReader(assetDir+fname, StandardCharsets.ISO_8859_1);
					BufferedReader is = new BufferedReader(fr);
					is.skip(4); // not interested in rec4modified  - takes Year/Month/date
					int by1 = is.read();
					int by2 = is.read();
					// Bytes 4 and 5 form a little-endian count, e.g. 0x10 then 0x01 gives 16+1*256
					// = 272 records; only these two low bytes of the four-byte field are used.
					int num_recs = by1+by2*256; // rec4recCount  - takes 4 bytes
					is.read(); // skip rest of record count
					is.read(); // skip rest of record count
					by1 = is.read();
					by2 = is.read();                          
					// Header size less the 32-byte file header, divided by the 32-byte field
					// descriptors; a header of 161 gives (161-32)/32 = 4, with the trailing
					// terminator byte lost to integer division.
					int num_fields = (by1+by2*256-32)/32; // rec4hdrSize
					by1 = is.read();
					by2 = is.read();   
					int rec_bytes = by1+by2*256; // rec4recSize
					is.skip(20); // not interested in rest of header - takes 20 bytes
					char del;
					int check_len;
					int totLengths = 0;
					try {
						// leng has 41 slots, so a larger field count throws here; that is caught
						// and logged, and loading carries on.
						for (int fld=0; fld<num_fields; fld++) {  // for each of the defined fields, read its length
							is.skip(16); // not interested in first 16 bytes which are ASCII fld names _ takes 16 bytes
							leng[fld] = is.read(); // read 1 byte into lengths - 1 byte		    	 
							totLengths = totLengths + leng[fld];
							is.skip(15); // not interested in rest of data - takes 15 bytes
						}
						// Adds the one-byte delete flag that starts every record, so the sum
						// matches a full record size.
						totLengths++;
					} catch (Exception e) {
						dvCore.logger.severe("Error reading dBase header "+filename);
					}
					is.skip(1);
					// if rec_bytes is not correct, then use totLengths
					if (rec_bytes > 20000)
						rec_bytes = totLengths;

					// Reads at most num_recs-1 records, and stops early on a short read.
					for (int lp = 0; lp < (num_recs-1); lp++) {
						// all the work is done in event() method
						del = (char)is.read();
						// The flag is already consumed, so a deleted record needs only its
						// remaining rec_bytes-1 bytes skipped.
						if (del == '*')  // 	rec delimiter is * if event deleted
							is.skip(rec_bytes-1);
						else { // 
							try {
								check_len = is.read(inp_line,0,rec_bytes-1);
								if (check_len < rec_bytes-1)
									break;
							} catch (Exception e) {
								dvCore.logger.severe("dBase error record "+lp+" in "+filename);
								break;
							}
							String str = new String(inp_line);
							// more_left[1] = -1 asks for the record's first event; afterwards
							// more_left[0] is read as the number of events the record holds.
							more_left[0] = 0;     // add just one event from this dBase rec
							more_left[1] = -1;
							event evt = new event(filename, leng, str, more_left);
							if (!evt.anomaly.equals(""))                      // check for anoms
								hasAnoms = true; 

							// skip nonsensical records and a first record with null position
							if ((evt.kp >= -9f) && (evt.kp != 9.999) && !((lp == 0) && (evt.e == 0.0) && (evt.n == 0.0))) {
								events.addElement(evt);
								// update limits
								updateLimits(evt);

								// add the remaining events held in this record
								int evt_left = more_left[0] - 1;
								if (evt_left > 0)     // add rest of events from this PIDMS rec
									for (int lp2 = 1; lp2 <= evt_left; lp2++) {
										more_left[0] = 0;
										more_left[1] = lp2;
										evt = new event(filename, leng, str, more_left);
										events.addElement(evt);
										// update limits
										updateLimits(evt);
									}
							}
						}
					}
					is.close();
					fr.close();
					is = null;
					fr = null;
					reindexKP();
				} catch (Exception e) {
					dvCore.logger.log(Level.SEVERE,"error reading "+assetDir+fname, e); 
				}
			}

			private synchronized void loadVisualSoftFile(String assetDir, String fname) { // Visual Soft format

				int line = 1;
				filename = fname;
				directory = assetDir; 
				identifier = filename.substring(0,5);
				if (filename.length() > 12) {
					identifier = filename.substring(0, filename.lastIndexOf("."));
					if (identifier.substring(identifier.length() -3).startsWith("_")) {
						try {
							Integer i = new Integer(identifier.substring(identifier.length()-2));
							i.intValue();
							identifier = identifier.substring(0,identifier.length()-3);
						} catch (Exception e) {
							// ignore
						}
					}
				}
				type = "dat";

				try {
					FileReader fr = new FileReader(assetDir+fname);
					BufferedReader is = new BufferedReader(fr);

					// extract title record to table header
					header = is.readLine();
					if (header == null) {
						is.close();
						fr.close();
						is = null;
						fr = null;
						return;
					}

					String str = is.readLine();
					// A line of 12 characters or fewer, including a blank line, ends the load.
					while ((str != null) && (str.length() > 12)) {
						event evt = new event(fname, line++, str);
						if (!evt.anomaly.equals(""))                      // check for anoms
							hasAnoms = true;                    
						events.addElement(evt);
						updateLimits(evt);
						// The year is taken only from the first event, while it still holds the
						// initial 1970.
						if (year == 1970)
							year = 1900 + evt.dateTime.getYear();
						str = is.readLine();	// read the next line
					}
					is.close();
					fr.close();
					is = null;
					fr = null;
					reindexKP();

				} catch (Exception e) { 
					dvCore.logger.log(Level.SEVERE,"error reading "+assetDir+fname, e);
					e.printStackTrace();
				}
			}

			private void loadKML(String assetDir, String fname){
			    event evt = null;
			    Date now = new Date(); 

			    filename = fname;
			    directory = assetDir; 
			    type = "kml";
			    filetype = ftype.KML;
			    geodesy = geodesyType.AUTOMATIC;
			    identifier = filename.substring(0, filename.lastIndexOf("."));
			    clearLimits();

			    try {
			      File fl = new File(directory+fname);
			      if (!fl.exists())
			    	  return; 
			      FileReader fr = new FileReader(fl);
			      // The buffer is the file length with a floor of 2048 characters.
			      int size = (int)fl.length(); 
			      if (size < 2048) {
			    	  size = 2048;
			      }
			      BufferedReader is = new BufferedReader(fr, size);

			      String str = is.readLine();
			      while (str != null) {       // Read the file line by line
			    	  // Any line over six characters containing a comma is read as tuples of longitude,
			    	  // latitude and an optional height, apart by white space. Tuples that fail to
			    	  // parse are dropped.
			    	  if (str.length() > 6 && str.contains(",")) {
			    		  str = str.replace("<coordinates>", "");
			    		  str = str.replace("</coordinates>", "");
			    		  for (String tuple : str.trim().replaceAll("\\s*,\\s*", ",").split("\\s+")) {
			    			  try {
			    				  evt = new event();
			    				  String [] bits = tuple.split(",");
			    				  Double d = new Double(bits[0].trim());
			    				  evt.longitude = d;
			    				  d = new Double(bits[1].trim());
			    				  evt.latitude = d;
			    				  if (bits.length > 2) {
			    					  d = new Double(bits[2].trim());
			    					  evt.bathy = d.floatValue();
			    				  }
			    				  // These points carry no time, so every one is stamped with the load
			    				  // time.
			    				  evt.dateTime = now; 
			    				  evt.code = eCodes.getCode(0); 
			    				  events.addElement(evt);
			    			  } catch (Exception e) {
			    				  // do nothing event not loaded
			    			  }
			    		  }
			    	  }
			    	  str = is.readLine();       // read the next line
			      } 
			      is.close();
			      fr.close();
			      is = null; 
			      fr = null; 
			      // An empty list makes item(0) null; the exception is caught below, and the
			      // geodesy and kp steps are skipped.
			      year = 1900 + item(0).dateTime.getYear();


			      // Runs once over all loaded points, before any conversion in the loop below.
			      findGeodesyType();    // figure out whether these are lat/longs or e/n.

			      // now we need to compute the e's and n's, the kp and the limits in the table.
			      double lastE = 0.0, lastN = 0.0;
			      for (int elp = 0; elp < events.size(); elp++) {
			    	  evt = item(elp);
			    	  computeEN(evt);
			    	  // update kp and end
			    	  if (elp>0)
			    		  evt.kp = (item(elp-1)).kp + (float)(Math.sqrt(Math.pow((evt.e-lastE), 2.0) + 
			    				  Math.pow((evt.n-lastN), 2.0))/1000.0);
			    	  updateLimits(evt);

			    	  lastE = evt.e;
			    	  lastN = evt.n;
			      }
			    } catch (Exception e) { 
			    	e.printStackTrace();
			    	dvCore.logger.log(Level.SEVERE,"error reading "+assetDir+fname, e);
			    }
			}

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
									timeZone = tz.getRawOffset() / 3600000;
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
		
	// Work out if we appear to be UKOS or EIRE - this will be overridden by user choice -
	// only the first (or middle) position is checked, so data across borders is not handled.
	public void findGeodesyType()
	{
		geodesy = geodesyType.WGS84;
		double lat = item(0).latitude;
		double lng = item(0).longitude;
		
		// A 0,0 position is taken as no fix, and the middle event is tried instead.
		if (lat == 0.0 && lng == 0) // 0,0 is in the atlantic!
		{
			int pos = (int)(events.size()/2.0);
			lat = item(pos).latitude;
			lng = item(pos).longitude;
		}
		if (lng > -8 && lng < 2.0 && lat > 49.8 && lat < 60.0)
			geodesy = geodesyType.UKOS;
		
		// This overrides the UKOS box. EIRE is tested last, so it wins where its box overlaps
		// UKOS.
		if (lng > 1.0 && lng < 2.0 && lat > 49.0 && lat < 51.0)
			geodesy = geodesyType.WGS84; // northern France
		
		if (lng > -11 && lng < -5.9 && lat > 50.7 && lat < 55.0)
			geodesy = geodesyType.EIRE;
	}
	
	public void setGeodesy(int g)
	{
		// 0 and any unknown value both select AUTOMATIC.
		switch (g)
		{
			case 1 : geodesy = geodesyType.UKOS; break;
			case 2 : geodesy = geodesyType.EIRE; break;
			case 3 : geodesy = geodesyType.WGS84; break;
			case 0 : 
			default : geodesy = geodesyType.AUTOMATIC; break;
		}
	}
	
	public boolean hasLatLong()
	{
		double lat = item(0).latitude;
		double lng = item(0).longitude;
		if (lat == 0.0 && lng == 0) // 0,0 is in the atlantic!
		{
			int pos = (int)(events.size()/2.0);
			lat = item(pos).latitude;
			lng = item(pos).longitude;
		   // Both the first and the middle event have to be 0,0 before the list counts as having
		   // no positions.
		   if (lat == 0.0 && lng == 0) return false;
		}
		return true;
	}
	
	public void computeEN(event evt)
	{
		try
		{
			LatLng ll2 = new LatLng(evt.latitude, evt.longitude);
			// AUTOMATIC is resolved on the first call, and every later call uses that result.
			// asciiImport converts each event before adding it, so an empty list is given this one.
			if (geodesy == geodesyType.AUTOMATIC && events.isEmpty()) { events.add(evt); findGeodesyType(); events.clear(); }
			if (geodesy == geodesyType.AUTOMATIC) findGeodesyType();
			
			switch (geodesy)
			{
				case UKOS :
					ll2.toOSGB36();
					OSRef os2 = ll2.toOSRef();
					evt.e = os2.getEasting();
					evt.n = os2.getNorthing();
					break;

				case EIRE :
					IrishRef ir = new IrishRef(ll2);
					evt.e = ir.getEasting();
					evt.n = ir.getNorthing();
					break;
					
				case WGS84 : 
				default :
					// The UTM zone is taken from the first position converted and
					// reused for all later positions
					UTMRef uref;
					// -1 means no zone is fixed yet. The first conversion sets both zones, and
					// computeLatLong reuses them for WGS84. Reset longZone to -1 before converting
					// unrelated data.
					if (longZone == -1)
					{
						uref = ll2.toUTMRef();
						latZone = uref.getLatZone();
						longZone = (byte)uref.getLngZone();
					}
					else uref = ll2.toUTMRef(latZone, longZone);
					evt.e = uref.getEasting();
					evt.n = uref.getNorthing();
					break;
			}
		}
		catch (Exception enav)
		{
			 System.out.println("bad nav "+evt.latitude + ", "+evt.longitude);
			 enav.printStackTrace();
		}
	}
	
	public void computeW3W(event evt)
	{
		if (w3wAPI == null)
			w3wAPI = new What3WordsV3("YOUR_W3W_API_KEY");
		
		ConvertTo3WA words = w3wAPI
				.convertTo3wa(new Coordinates(evt.latitude, evt.longitude))
				.language("en")
				.execute();
		// A space separator is added only when comments already has text.
		if (evt.comments.length() > 0) evt.comments += " ";
		evt.comments += "W3W "+words.getWords();
	}
	
	public void computeLatLong(event evt)
	{
		try
		{
			switch (geodesy)
			{
				case UKOS :
					OSRef os = new OSRef(evt.e, evt.n);
					LatLng ll = os.toLatLng();
					ll.toWGS84();
				   evt.latitude = ll.getLatitude();  
					evt.longitude = ll.getLongitude();
					break;

				case EIRE :
					IrishRef iref = new IrishRef(evt.e, evt.n);
					ll = iref.toLatLng();
				   evt.latitude = ll.getLatitude();  
					evt.longitude = ll.getLongitude();
					break;
					
				case WGS84 :
				default :
					UTMRef uref = new UTMRef(evt.e, evt.n, latZone, longZone);
					ll = uref.toLatLng();
				   evt.latitude = ll.getLatitude();  
					evt.longitude = ll.getLongitude();
					break;
			}
		}
		catch (Exception enav)
		{
			 System.out.println("bad nav "+evt.e + ", "+evt.n);
		}
	}
	
	public boolean checkFRMSnotInFRIN(int FRMSplace)
	{
		event frmsEvt = item(FRMSplace);
		// item(FRMSplace) is read before this test, so the index must already be valid.
		if (FRMSplace == 0) return true; // no frin preceeding
		int lp = FRMSplace-1;
		
		// Check for last FRIN start - or END may have gone before left event file
		while (lp >= 0)
		{
			event frinEvt = item(lp);
			if (frinEvt.code.getSec().equals("FRIN") && frinEvt.code.isStart())
			{
				// For kp 1.200 and spanLength 50, the end is 1.250. An FRMS exactly at the end
				// counts as inside.
				double frinEndKP = frinEvt.kp + (frinEvt.spanLength/1000.0);
				if (frinEndKP < frmsEvt.kp) return true;
				else return false; // within frin span
			}
			lp--;
		}
		return true;
	}

	// Load an IBIS file; the third character of the file name gives its type
	private synchronized void loadIBISfile(String assetDir, String fname)
	{
		char[] inp_line = new char[512];
		int[] leng = new int[41];
		int num_recs, num_fields, rec_bytes, lp, fld;

		filename = fname;
		directory = assetDir;
		filetype = ftype.IBIS;
		// The file name needs at least 8 characters. This runs outside the try blocks, so a
		// shorter name throws to the caller.
		identifier = filename.substring(3,8);
		type = "dat";
		char c = fname.charAt(2);
		if (c == 's' || c == 'S') type = "sss";
		else if (c == 'd' || c == 'D') type = "div"; 
		
		try
		{
			File fl = new File(assetDir+fname);
			FileReader fr = new FileReader(fl, StandardCharsets.ISO_8859_1);
			// The buffer is sized to hold the whole file.
			BufferedReader is = new BufferedReader(fr, (int)fl.length());
			
			// Catch reading errors and dont process the file
			// Read TEGDATA line header length -1 byte - 3 integers, length, num-recs and total-blocks
			try
			{
				is.skip(4);
				int by1, by2;
				by1 = is.read();
				by2 = is.read();
				is.read();
				is.read();
			
				// Counts are two-byte little-endian values. For example, bytes 16 and 2 give 16 +
				// 2*256 = 528.
				num_recs = by1 + by2*256;
			
				by1 = is.read();
				by2 = is.read();

				// The header length less a 32-byte leading block, divided by 32 bytes per field
				// descriptor (16 + 1 + 15 read below). For example, a header length of 352 gives
				// (352 - 32) / 32 = 10 fields.
				num_fields = (by1 + by2*256 - 32)/32; // delimiter (spaces), fldnum, fldname, fldlen, fldstart, dups, last
			
				by1 = is.read();
				by2 = is.read();
				rec_bytes = by1 + by2*256;

				is.skip(20); // type dups noncr lastrec, byte order, int rec len, total bytes
				try // in case we run out of records headrs or can't handle TSTART/TSTOP
				{
					for (fld=0; fld < num_fields; fld++)
					{
						is.skip(16); // name of field, not needed
						leng[fld] = is.read();
						is.skip(15); // start, dups, last
					}
				}
				catch (Exception e)
				{
					dvCore.logger.severe("Error reading IBIS header "+fname);
				}
			
				is.skip(1); // skip nul at end of header
				int check_len;
			
				for (lp = 0; lp < num_recs; lp++)
				{
					char del;
					try
					{
						del = (char)is.read();
					}
					catch (Exception e)
					{
						dvCore.logger.severe("IBIS Error at record "+ lp+" "+fname);
						break;
					}
			
					// A '*' delimiter marks a record to drop. Only rec_bytes-1 is skipped because
					// the delimiter is already consumed, which keeps the stream on record
					// boundaries.
					if (del == '*') is.skip(rec_bytes-1); // skip record - we still have the delimiter read
					else
					{
						try
						{
							inp_line = new char[rec_bytes];
							// The delimiter was already read, so only rec_bytes-1 characters
							// remain in this record.
							check_len = is.read(inp_line, 0, rec_bytes-1);

							// Don't want to continue if events will be affected. Could recover by adding 
							// nul but best to stop.
							if (check_len < rec_bytes-1)
							{
								dvCore.logger.severe("IBIS Abort record "+fname+" "+lp+" (length "+check_len+" should be "+rec_bytes+"-1)");
								break;
							}
						}
						catch (Exception e)
						{
							dvCore.logger.severe("IBIS Error record "+lp+" "+fname);
							break;
						}
						
						event evt = new event(leng, new String(inp_line));
						if (!evt.anomaly.equals("")) hasAnoms = true;
						// Records with kp below -9 or equal to 9.999F are not kept and do not
						// widen the limits.
						if (evt.kp >= -9 && evt.kp != 9.999F) 
						{
							events.addElement(evt); 
							updateLimits(evt);
						}
					}		
				} 
			}
			catch (Exception e) 
			{
				dvCore.logger.log(Level.SEVERE, "IBIS early abort "+fname, e);
				is.close(); fr.close();
				is = null; fr = null;
				return;
			}
			// This runs only after a complete parse. An early abort returns without span ends or
			// reindexing.
			createSpanEnds();
			is.close(); fr.close();
			is = null; fr = null;
		}
		catch (Exception ib)
		{
			dvCore.logger.log(Level.SEVERE, "IBIS read error "+fname);
			return;
		}
		reindexKP();
	}
	
	public void createSpanEnds()
	{
		int lp = 0;
		reindexKP();
		
		do
		{
			if (item(lp).code.isSpan() && item(lp).code.isStart())
			{
				event evt = item(lp);
				event ev2 = new event();
				// A dimx of 2500 gives spanLength 25 and an end event 0.025 kp past the start.
				// checkFRMSnotInFRIN uses the same /1000 scaling.
				float length = (float)(item(lp).dimx / 100.0);
				float newkp = item(lp).kp + (float)(length/1000.0);
				item(lp).spanLength = length;
				ev2.copy(evt, newkp, eCodes.getCode( "8", "2", "-1" ));
			   ev2.anomaly = "";
			   // Insert in KP order so that easting and northing can be interpolated
			   int posn = getInsertPosition(newkp);
			   events.insertElementAt(ev2, posn);
			   interpolateEN(posn);
			}
			lp++;
		} while (lp < events.size());
	}
	
	// Add navigation mark code events for imadgine and paint and kml output
	public void addNavMarkers(float interval)
	{
		int lp = 0;
		// Converts the interval to kp units, so 50 becomes 0.05.
		interval = (float)(interval/1000.0); // use KP
		ecode navMarker = eCodes.getCode(0);
		reindexKP();
		
		do
		{
			// The marker goes in at lp+1 and becomes the next lp, so a long gap gets repeated
			// markers. For example, kp 0.00 to 0.12 with interval 0.05 gives markers at 0.05 and
			// 0.10. At least two events are needed.
			if (item(lp+1).kp - item(lp).kp > interval)
			{
				event evt = item(lp);
				event ev2 = new event();
				ev2.copy(evt, item(lp).kp + interval, navMarker);
			   ev2.anomaly = "";
			   events.insertElementAt(ev2, lp+1);
			   interpolateEN(lp+1);
			}
			lp++;
		} while (lp < events.size()-1);
	}
	
	public boolean save()
	{
		switch (filetype)
		{
			case Sitras : 
				return saveSitrasFile();
			case IBIS : 
				return saveIBISfile();
			case Shapefile : 
				return saveShapeFile(directory+filename, -1, false);
			// Other input types are written back as PRISM.
			default : // all other types are re-saved as PRISM
				return savePRISMfile();			
		}
	}
	
	// Save in GPX format
	public boolean saveGPXFile(String fname)
	{
		try
		{
			FileWriter fw = new FileWriter(new File(fname));
			BufferedWriter bw = new BufferedWriter(fw);
			event evt;
			int lp;
			fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			fw.write("<gpx>\n");
			fw.write("<trk>\n");
			fw.write("<name>DataVerse track</name>\n");
			fw.write("<trkseg>\n");
			for (lp = 0; lp < events.size(); lp++)
			{
				evt = item(lp);
				fw.write("<trkpt lat=\""+evt.latitude+"\" lon=\""+evt.longitude+"\">\n");
				// The elevation element is left out when bathy is 0.
				if (evt.bathy != 0) fw.write("<ele>"+evt.bathy+"</ele>\n");
				fw.write("<time>"+dvCore.gpxTime(evt.dateTime)+"</time>\n");
				fw.write("</trkpt>\n");
			}
			fw.write("</trkseg>\n");
			fw.write("</trk>\n");
			fw.write("</gpx>\n");
			bw.close();
			fw.close();
			return true;
		}
		catch (Exception e)
		{
			dvCore.logger.log(Level.SEVERE, "Error saving "+filename, e);
			return false;
		}
	}

	
	// Save KML file with the track as a line string
	public boolean saveKMLFile(String fname)
	{
		try
		{
			FileWriter fw = new FileWriter(new File(fname));
			BufferedWriter bw = new BufferedWriter(fw);
			event evt;	
			int lp;
			
			fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			fw.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
				fw.write("<Document>\n");
					fw.write("<description>DataVerse track</description>\n");
					fw.write("<Style id=\"DVstyle\">\n");
					fw.write("<LineStyle>\n"); 
					fw.write("<color>7f00ffff</color>\n");
					fw.write("<width>2</width>\n");
					fw.write("</LineStyle>\n");
			 		fw.write("</Style>\n");
				    fw.write("<Placemark>\n");
				    fw.write("<name>DataVerse track</name>\n");
			        fw.write("<description>DataVerse track</description>\n");
			        fw.write("<styleUrl>#DVstyle</styleUrl>\n");
  					fw.write("<LineString>\n<tessellate>1</tessellate>\n<coordinates>");
	
			for (lp = 0; lp < events.size(); lp++)
			{
				evt = item(lp);
				// KML coordinates are in longitude, latitude, altitude order.
				fw.write(evt.longitude+","+evt.latitude+","+evt.bathy+"\n");
			}
			
			fw.write("</coordinates>\n</LineString>\n");
            fw.write("</Placemark>\n");
            fw.write("</Document>\n");
            fw.write("</kml>\n");
            
			bw.close();
			fw.close();
			return true;
		}
		catch (Exception e)
		{
			dvCore.logger.log(Level.SEVERE, "Error saving "+filename, e);
			return false;
		}
	}
	
	public void findCesiumStartPoint()
	{
		// Place the view 500 m behind the start point, facing towards the
		// furthest extent of the track so the whole track is in view
		double startE = item(0).e;
		double startN = item(0).n;
		// Heads toward whichever extent is farther from the start in each axis.
		double dx = maxE - startE;
		double dy = maxN - startN;
		if (startE - minE > dx) dx = minE - startE;
		if (startN - minN > dy) dy = minN - startN;
		// Avoids 0/0 when the start is also at both maxima. With dy 0, atan of infinity still
		// gives 90 degrees.
		if (dx == 0) dx = 1.0;
		cesiumAngle = Math.atan(dx/dy)*180/Math.PI;
		// atan covers only -90..90, so a southward dy is turned round. For example, dx 300 and dy
		// -400 give -36.87 + 180 = 143.13.
		if (dy < 0) cesiumAngle += 180;
		if (cesiumAngle < 0) cesiumAngle += 360;
		event tmpEvt = new event();
		// Steps 500 back along the heading so that the start point lies ahead of the view.
		tmpEvt.e = startE - 500*Math.sin(cesiumAngle * Math.PI / 180);
		tmpEvt.n = startN - 500*Math.cos(cesiumAngle * Math.PI / 180);
		computeLatLong(tmpEvt);
		cesiumLat = tmpEvt.latitude;
		cesiumLong = tmpEvt.longitude;
	}
 	
	// coordinate system is WGS84 (geograhical 2D) (SRID 4326)
	public String saveCesiumASCII(boolean hideSpeed)
	{
		String ascii = "";
		float lastKP = -1000, speed = 0;
		boolean ok = true;
																																									
		for (int lp = 0; lp < events.size(); lp++)
		{
			event evt = item(lp);
			// Events less than 0.005 kp past the last written row are dropped, unless they are not
			// nav markers or carry comments.
			ok = (evt.kp - lastKP) > 0.005;
			if (!ok) ok = !evt.code.isNavMarker() || evt.comments.length() > 1; // need events in to trace line
			
			if (ok)
			{
				String video = "no";
				long offset = 0;
				videoFile vf = videoList.videos.findVideo(evt.dateTime, 1, 0, 0);
				if (vf != null && vf.getYouTube() != null)
				{
					try
					{
						video = vf.getYouTube().substring(vf.getYouTube().lastIndexOf("=")+1);
						// Seconds into the video, started 1.5 s early and clamped at zero.
						offset = (evt.dateTime.getTime() - vf.getStartTime().getTime()- 1500)/1000;
						if (offset < 0) offset = 0;
						hasYouTube = true;
					}
					catch (Exception e2)
					{
					}
				}
				if (hideSpeed) speed = 0;
				else speed = evt.speed;
				ascii += dvCore.niceDate(evt.dateTime) + ", "+dvCore.niceTime(evt.dateTime) + ", " + evt.latitude + ", " + evt.longitude+
						  ", "+speed+", "+evt.bathy+", "+evt.coverLocal+", "+evt.coverMSB+", "+video+", "+offset+"\n";
				lastKP = evt.kp;
			}
		}
		return ascii;
	}
	
	
	// coordinate system is WGS84 (geograhical 2D) (SRID 4326)
	public String saveCesiumKML()
	{
		
		String kml = "";
		kml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		kml += "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n";
		kml += "<Document>\n";
		kml += "<description>Northwind "+identifier+"</description>\n";
		kml += "<Style id=\"style1\"><LineStyle>\n";
		kml += "<color>7f00ffff</color><width>4</width>\n";
		kml += "</LineStyle></Style>\n";
		
		// Can't end track on a navigation marker
		if (item(0).code.isNavMarker()) item(0).code = eCodes.getCode("12", "1", "-1"); 
		if (item(events.size()-1).code.isNavMarker()) item(events.size()-1).code = eCodes.getCode("12", "2", "-1"); 
		
		for (int lp = 0; lp < events.size(); lp++)
		{
			event evt = item(lp);
			
			boolean hasLabel = evt.comments.startsWith("LABEL:");
			if (!hasLabel)
			{
				 // Unlabelled nav markers with two or fewer comment characters get no placemark.
				 if (evt.code.isNavMarker() && evt.comments.length() <= 2) continue;
			}
			String html = "";
			
			if (!evt.code.isNavMarker()) 
				html += "<P>"+evt.code.longName()+"</P>";
			
			html += "<P>Time "+dvCore.niceDate(evt.dateTime)+" "+dvCore.niceTime(evt.dateTime)+"</P>";

			if (!hasLabel && evt.comments.length() > 2) html += "<P>"+escapeHtml(evt.comments)+"</P>";
			videoFile vf = videoList.videos.findVideo(evt.dateTime, 1, 0, 0);
			if (vf != null && vf.getYouTube() != null)
			{
				try
				{
					long offset = evt.dateTime.getTime() - vf.getStartTime().getTime() - 1500;
					if (offset < 0) offset = 0;
					html += "<a target=video href=https://www.video-host.example/youtube.php?args=";
					html += vf.getYouTube().substring(vf.getYouTube().indexOf("v=")+2)+"&t="+(offset/1000)+">View video</a>";
				}
				catch (Exception e2)
				{
				}
			}
			
			kml += "\n<Placemark>\n";
				
			// Escape the label so it cannot break the XML
			if (hasLabel) kml += "<name>"+evt.comments.substring(6).trim()
					.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</name>\n";
			
			// The CDATA block carries the HTML; comments were already escaped above.
			kml += "<description><![CDATA[\n"+html+"\n]]>\n</description>\n";
			
			kml += "<Point>\n<coordinates>"+evt.longitude+","+evt.latitude+"</coordinates>\n</Point>\n";
			kml += "</Placemark>\n";
		}
		
		kml += "</Document>\n</kml>\n";

		return kml;
	}
	
	private static String escapeHtml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	public boolean saveShapeFile(String fname, int stype, boolean latLong) {
		try {
			int shapeType = 13;
			if (item(0).join == event.ptType.SINGLE_PT) {
				shapeType = 18;
			}
			// stype 0 forces type 13 and stype 1 forces type 18. Any other value keeps the choice
			// made from the first event's join.
			if (stype == 0) {
				shapeType = 13;
			}
			if (stype == 1) {
				shapeType = 18;
			}
			// Lengths are counted in 16-bit words. Each event adds 16 words: X, Y, depth and KP as
			// four doubles. Type 13 adds 4 words for its part count and single part index.
			int wordSize = 90 + events.size() * 16;
			if (shapeType == 13) {
				wordSize += 4;
			}
			byte[] shape = new byte[wordSize * 2];
			// The bounding boxes are in the units the points are written in.
			double boxMinX = minE, boxMinY = minN, boxMaxX = maxE, boxMaxY = maxN;
			if (latLong) {
				boxMinX = boxMinY = 1e9;
				boxMaxX = boxMaxY = -1e9;
				for (int lp = 0; lp < events.size(); lp++) {
					boxMinX = Math.min(boxMinX, item(lp).longitude);
					boxMinY = Math.min(boxMinY, item(lp).latitude);
					boxMaxX = Math.max(boxMaxX, item(lp).longitude);
					boxMaxY = Math.max(boxMaxY, item(lp).latitude);
				}
			}
			// file code
			shape[2] = 39;
			shape[3] = 10;
			int posn = 24;
			// The file length is big-endian, while the following version and shape type are
			// little-endian.
			dvCore.writeBEInt(shape, posn, wordSize);
			posn += 4;
			dvCore.writeLEInt(shape, posn, 1000);
			posn += 4;
			dvCore.writeLEInt(shape, posn, shapeType);
			posn += 4;
			dvCore.writeLEDouble(shape, posn, boxMinX);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, boxMinY);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, boxMaxX);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, boxMaxY);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, minDepth);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, maxDepth);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, minKP);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, maxKP);
			posn += 8;

			dvCore.writeBEInt(shape, posn, 1);
			posn += 4;
			int recLength = 36 + events.size() * 16;
			if (shapeType == 13) {
				recLength += 4;
			}
			dvCore.writeBEInt(shape, posn, recLength);
			posn += 4;
			dvCore.writeLEInt(shape, posn, shapeType);
			posn += 4;
			dvCore.writeLEDouble(shape, posn, boxMinX);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, boxMinY);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, boxMaxX);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, boxMaxY);
			posn += 8;
			if (shapeType == 13) {
				dvCore.writeLEInt(shape, posn, 1);
				posn += 4;
			}
			dvCore.writeLEInt(shape, posn, events.size());
			posn += 4;
			if (shapeType == 13) {
				dvCore.writeLEInt(shape, posn, 0);
				posn += 4;
			}
			for (int lp = 0; lp < events.size(); lp++) {
				if (latLong) {
					dvCore.writeLEDouble(shape, posn, item(lp).longitude);
					posn += 8;
					dvCore.writeLEDouble(shape, posn, item(lp).latitude);
					posn += 8;
				} else {
					dvCore.writeLEDouble(shape, posn, item(lp).e);
					posn += 8;
					dvCore.writeLEDouble(shape, posn, item(lp).n);
					posn += 8;
				}
			}
			dvCore.writeLEDouble(shape, posn, minDepth);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, maxDepth);
			posn += 8;
			for (int lp = 0; lp < events.size(); lp++) {
				dvCore.writeLEDouble(shape, posn, item(lp).bathy);
				posn += 8;
			}
			dvCore.writeLEDouble(shape, posn, minKP);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, maxKP);
			posn += 8;
			for (int lp = 0; lp < events.size(); lp++) {
				dvCore.writeLEDouble(shape, posn, item(lp).kp);
				posn += 8;
			}
			FileOutputStream out = new FileOutputStream(new File(fname));
			final FileChannel fileOut = out.getChannel();
			int bufflen = wordSize * 2;

			ByteBuffer byteBuffer = ByteBuffer.allocate(bufflen);
			byteBuffer.put(shape);
			byteBuffer.flip();
			fileOut.write(byteBuffer);
			out.close();
			return true;
		} catch (Exception e) {
			dvCore.logger.log(Level.SEVERE, "Error saving shape file" + fname, e);
		}
		return false;
	}

	private boolean savePRISMfile() {
		int failures = 0;
		try {
			FileWriter fw = new FileWriter(new File(directory + filename));
			BufferedWriter bw = new BufferedWriter(fw);
			// Header and geodesy lines go straight to fw before any buffered bw output reaches it,
			// so they land ahead of the events. A header containing "VWTime" is left out.
			if (header.length() > 1 && header.contains("VWTime") == false) {
				fw.write(header);
			}
			switch (geodesy) {
			case UKOS:
				fw.write("#Geodesy UKOS\n");
				break;
			case EIRE:
				fw.write("#Geodesy Eire\n");
				break;
			case WGS84:
				fw.write("#Geodesy WGS84" + latZone + longZone + "\n");
				break;
			default:
				break;
			}
			if (epsgHeader.length() > 1) {
				fw.write(epsgHeader);
			}
			for (int lp = 0; lp < events.size(); lp++) {
				event evt = item(lp);
				// Events that fail to save get no ICON lines and count as failures. Names of 2
				// characters or fewer get no ICON lines.
				boolean valid = evt.saveASCII(bw);
				if (valid == false) {
					failures++;
				} else {
					if (evt.iconName.length() > 2) {
						bw.write("ICON " + evt.iconName + ", " + evt.iconX + ", " + evt.iconY + "\n");
					}
					if (evt.icon3DName.length() > 2) {
						bw.write("ICON3D " + evt.icon3DName + ", " + evt.x3d + ", " + evt.y3d + ", " + evt.z3d + "\n");
					}
					
				}

			}
			bw.close();
		} catch (Exception e) {
			dvCore.logger.log(Level.SEVERE, "Error saving " + filename, e);
			return false;
		}
		// If any event failed, the file is still written, but unsavedChanges and loadTime stay as
		// they were and false is returned.
		if (failures > 0) {
			dvCore.logger.severe("Saved " + filename + " with " + failures + " errors");
			return false;
		}
		unsavedChanges = false;
		dvCore.logger.fine("Saved " + filename + " OK");
		loadTime = (new Date()).getTime();
		return true;
	}

	private boolean saveSitrasFile() {
		int failures = 0;
		try {
			FileWriter fw = new FileWriter(new File(directory + filename));
			BufferedWriter bw = new BufferedWriter(fw);
			if (this.sitrasHead != null) {
				bw.write(sitrasHead.getHeader());
			}
			for (int lp = 0; lp < this.events.size(); lp++) {
				// Only events with a nonzero dummy2 are written.
				if (this.item(lp).dummy2 != 0) {
					boolean valid = this.item(lp).saveSITRAS(bw);
					if (valid == false) {
						failures++;
					}
				}
			}
			bw.close();
		} catch (Exception e) {
			dvCore.logger.log(Level.SEVERE, "error saving " + filename, e);
			return false;
		}
		if (failures > 0) {
			dvCore.logger.severe("Saved " + filename + " with " + failures + " errors");
			return false;
		}
		unsavedChanges = false;
		loadTime = (new Date()).getTime();
		return true;

	}

	public boolean saveIBISfile() {
		int failures = 0;
		// Exposure state starts from the first burial or exposure event. A burial start means not
		// exposed and a burial end means exposed; exposure codes work the opposite way.
		boolean exposed = isStartExposed();
		int records = 0;
		for (int lp = 0; lp < this.events.size(); lp++) {
			// Span ends get no record of their own (see below).
			if (!this.item(lp).code.isSpan() || !this.item(lp).code.isEnd()) {
				records++;
			}
		}
		String header = getIBISheader(records);

		try {
			FileWriter fw = new FileWriter(new File(directory + filename), StandardCharsets.ISO_8859_1);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(header);
			for (int lp = 0; lp < this.events.size(); lp++) {
				ecode evtCode = this.item(lp).code;
				if (evtCode.isBurial()) {
					if (evtCode.isStart()) {
						exposed = false;
					}
					if (evtCode.isEnd()) {
						exposed = true;
					}
				}
				if (evtCode.isExposure()) {
					if (evtCode.isStart()) {
						exposed = true;
					}
					if (evtCode.isEnd()) {
						exposed = false;
					}
				}
				// For example, year 2012 gives "12ROV".
				String inspection = (this.year - 2000) + "ROV";
				// The end of a span is not written as a record of its own.
				if (!evtCode.isSpan() || !evtCode.isEnd()) {
					boolean valid = this.item(lp).saveIBIS(bw, inspection, identifier, filename, exposed);
					if (valid == false) {
						failures++;
					}
				}
			}
			bw.close();
		} catch (Exception e) {
			dvCore.logger.severe("error saving " + filename);
			e.printStackTrace();
			return false;
		}
		if (failures > 0) {
			dvCore.logger.severe("Saved " + filename + " with " + failures + " errors");
			return false;
		}
		unsavedChanges = false;
		loadTime = (new Date()).getTime();
		return true;
	}

	/**
	 * Builds a dBase III style header: 32 fixed bytes, then one 32-byte descriptor per field, then
	 * a 13 terminator. Each descriptor is the name zero-padded to 11 bytes, the type letter, 4
	 * zero bytes, the length, the decimal count and 14 zero bytes.
	 */
	private String getIBISheader(int num_recs) {
		char x = 0;
		char dbase_ver = (char) 3; // 03h
		char year = (char) 108; // yy l
		char month = (char) 8; // mm 08
		char day = (char) 1; // dd 01

		String z4 = x + "" + x + "" + x + "" + x;
		String z14 = x + "" + x + "" + x + "" + x + "" + x + "" + x + "" + x + "" + x + "" + x + "" + x + "" + x + ""
				+ x + "" + x + "" + x;

		String result = "" + dbase_ver + year + month + day;

		// The record count is split into little-endian bytes, e.g. 70000 gives by2=1, by1=17,
		// by0=112. The fourth byte is always zero, so counts of 16777216 or more do not fit.
		int by2 = num_recs / 65536;
		num_recs = num_recs - (by2 * 65536);
		int by1 = num_recs / 256;
		num_recs = num_recs - (by1 * 256);
		int by0 = num_recs;
		// no. records
		result += "" + (char) by0 + "" + (char) by1 + "" + (char) by2 + "" + x;

		// header length and record length
		result += "" + (char) 65 + "" + (char) 3 + "" + (char) 114 + "" + (char) 1;

		// reserved bytes
		result += z14;

		result += z4 + x + x;

		char h1 = (char) 1;
		char h2 = (char) 2;
		char h3 = (char) 3;
		char h4 = (char) 4;
		char h5 = (char) 5;
		char h6 = (char) 6;
		char h7 = (char) 7;
		char h8 = (char) 8;
		char hd = (char) 13;
		char hff = (char) 255;

		// field descriptors: name, type, length, decimal count
		result += "INSPECTION" + x + "C" + z4 + h5 + x + z14 +
				"LINE_CODE" + x + x + "C" + z4 + h5 + x + z14 +
				"KP" + z4 + z4 + x + "N" + z4 + h6 + x + z14 +
				"INC_TYPE" + x + x + x + "C" + z4 + h3 + x + z14 +
				"STATUS" + z4 + x + "C" + z4 + h1 + x + z14 +
				"CLASS" + z4 + x + x + "C" + z4 + h1 + x + z14 +
				"ANOMALY_NO" + x + "N" + z4 + h6 + x + z14 +
				"HEIGHT" + z4 + x + "N" + z4 + h5 + h2 + z14 +
				"LENGTH" + z4 + x + "N" + z4 + h8 + h2 + z14 +
				"WIDTH" + z4 + x + x + "N" + z4 + h5 + h2 + z14 +
				"DIST_OFF" + x + x + x + "N" + z4 + h5 + h2 + z14 +
				"DEPTH" + z4 + x + x + "N" + z4 + h5 + h1 + z14 +
				"LOCATION" + x + x + x + "C" + z4 + h2 + x + z14 +
				"DATE" + z4 + x + x + x + "D" + z4 + h8 + x + z14 +
				"TIME" + z4 + x + x + x + "C" + z4 + h8 + x + z14 +
				"DIVE_NUM" + x + x + x + "C" + z4 + h6 + x + z14 +
				"EASTING" + z4 + "N" + z4 + h6 + x + z14 +
				"NORTHING" + x + x + x + "N" + z4 + h7 + x + z14 +
				"DCC" + z4 + z4 + "N" + z4 + h3 + x + z14 +
				"VIDEO_NUM" + x + x + "C" + z4 + h4 + x + z14 +
				"VIDEO_CNT" + x + x + "C" + z4 + h8 + x + z14 +
				"PHOTO" + z4 + x + x + "L" + z4 + h1 + x + z14 +
				"BURIED" + z4 + x + "L" + z4 + h1 + x + z14 +
				"CP" + z4 + z4 + x + "N" + z4 + h4 + x + z14 +
				"COMMENTS" + x + x + x + "C" + z4 + hff + x + z14;
		result += hd;

		return result;

	}

	/**
	 * The first burial or exposure event decides. A burial that starts here means the line was
	 * exposed before it. With no such event the line is taken as exposed.
	 */
	public boolean isStartExposed() {
		for (int lp = 0; lp < this.events.size(); lp++) {
			ecode evtCode = this.item(lp).code;
			if (evtCode.isBurial()) {
				if (evtCode.isStart()) {
					return true;
				}
				if (evtCode.isEnd() || evtCode.isContinuing()) {
					return false;
				}
			}
			if (evtCode.isExposure()) {
				if (evtCode.isEnd() || evtCode.isContinuing()) {
					return true;
				}
				if (evtCode.isStart()) {
					return false;
				}
			}
		}
		System.out.println("assuming " + filename + " is exposed.");
		return true;
	}

	public int findAnom(String anomStr) {
		for (int lp = 0; lp < this.events.size(); lp++) {
			if (this.item(lp).anomaly != null && this.item(lp).anomaly.equalsIgnoreCase(anomStr)) {
				return lp;
			}
		}
		return -1;
	}

	/**
	 * An exact KP match wins at once. Otherwise the nearest event is taken, with the difference in
	 * thousandths of KP. For example, 1.2345 against 1.2350 is 0.5, which is within a tolerance of
	 * 1. On ties the later index wins.
	 */
	public int findByKP(float kp, double tolerance) {
		int bestMatch = -1;
		double bestDiff = 99999;
		for (int lp = 0; lp < this.events.size(); lp++) {
			if (this.item(lp).kp == kp) {
				return lp;
			}
			if (Math.abs(this.item(lp).kp - kp) * 1000.0 <= bestDiff) {
				bestMatch = lp;
				bestDiff = Math.abs(this.item(lp).kp - kp) * 1000.0;
			}
		}
		if (bestMatch != -1 && bestDiff <= tolerance) {
			return bestMatch;
		} else {
			return -1;
		}
	}

	public int findEvent(event evt) {
		for (int lp = 0; lp < this.events.size(); lp++) {
			if (this.item(lp) == evt) {
				return lp;
			}
		}
		return -1;
	}

	public void filterNthKP(double separation) {
		if (events.size() < 3) {
			return;
		}
		// separation is in the same thousandths as findByKP's tolerance, so 100 steps the target
		// KP by 0.1.
		separation = separation / 1000d;
		float deskp = this.item(0).kp + (float) separation;
		int posn = 1;

		do {
			if (this.item(posn).kp < deskp) {
				if (this.item(posn + 1).kp > deskp) {
					do {
						deskp += (float) separation;
					} while (deskp < this.item(posn + 1).kp);
					posn++;
				} else {
					// Nav markers short of the next target are dropped. Other events are kept, and
					// they take out an immediately preceding nav marker within 0.0015 KP.
					if (this.item(posn).code.isNavMarker()) {
						this.events.remove(posn);
					} else {
						// remove the previous nav marker if it lies within 1.5m
						if (Math.abs(this.item(posn).kp - this.item(posn - 1).kp) <= 0.0015 && this.item(posn - 1).code.isNavMarker()) {
							this.events.remove(posn - 1);
							posn--;
						}
						posn++;
					}
				}
			} else {
				do {
					deskp += (float) separation;
				} while (deskp < this.item(posn + 1).kp);
				posn++;
			}
		} while (posn < this.events.size() - 1);
	}

	public void reindexKP() {
		int posn = 0;
		if (events.size() < 2) {
			return;
		}
		do {
			// This is a single pass. Each event found lower than its predecessor is moved to where
			// getInsertPosition puts it, after any events of equal KP.
			if (this.item(posn).kp > this.item(posn + 1).kp) {
				event evt = this.item(posn + 1);
				events.remove(posn + 1);
				int newPosn = getInsertPosition(evt.kp);
				events.insertElementAt(evt, newPosn);
			}
			posn++;
		} while (posn < (this.events.size() - 1));
	}

	public void reindexTime() {
		if (events.size() < 2) {
			return;
		}
		Vector<event> temp = new Vector<event>();
		temp.addElement(this.item(0));
		this.events.remove(0);
		int size = this.events.size();
		for (int lp = 0; lp < size; lp++) {
			boolean added = false;
			for (int lp2 = 0; lp2 < temp.size(); lp2++) {
				// before() is strict, so events with equal times keep their original order.
				if (this.events.elementAt(0).dateTime.before(temp.elementAt(lp2).dateTime)) {
					temp.insertElementAt(this.events.elementAt(0), lp2);
					added = true;
					break;
				}
			}
			if (added == false) {
				temp.addElement(this.events.elementAt(0));
			}
			this.events.remove(0);
		}
		// The field now refers to a new Vector. Any reference taken earlier to the old one sees it
		// emptied.
		this.events = temp;
	}

	public void reindexDepth() {
		if (events.size() < 2) {
			return;
		}
		int posn = 0;

		do {

			if (this.item(posn).bathy > this.item(posn + 1).bathy) {
				event evt = this.item(posn + 1);
				events.remove(posn + 1);
				int newPosn = getDepthInsertPosition(evt.bathy);
				events.insertElementAt(evt, newPosn);
			}
			posn++;
		} while (posn < (this.events.size() - 1));
	}

	public int countEvents(String priCode) {
		int count = 0;
		for (int lp = 0; lp < this.events.size(); lp++) {
			ecode code = this.item(lp).code;
			if (code.getPri().equals(priCode)) {
				// Only starting or single events are counted. Ends, continuations and touchdowns
				// are left out.
				if (!code.isEnd() && !code.isContinuing() && !code.longName().toLowerCase().contains("touchdown")) {
					count++;
				}
			}
		}
		return count;

	}

	public void delete(int index) {
		try {
			// An out-of-range index is ignored without notice.
			events.remove(index);
		} catch (Exception e) {
		}
	}

	public void delete(event e) {
		for (int lp = 0; lp < events.size(); lp++) {
			// Only the first equal event is removed.
			if (this.item(lp).equals(e)) {
				events.remove(lp);
				return;
			}
		}
	}

	public int getInsertPosition(float kp) {
		// Shortcut for a KP beyond the last event: append without scanning.
		if (this.events.size() > 1 && kp > this.item(this.events.size() - 1).kp) {
			return this.events.size();
		}
		for (int lp = 0; lp < this.events.size(); lp++) {
			if (this.item(lp).kp > kp) {
				return lp;
			}
		}
		return this.events.size();
	}

	public int getInsertPosition(Date time) {
		long lTime = time.getTime();
		if (events.size() > 1 && lTime > this.item(events.size() - 1).dateTime.getTime()) {
			return this.events.size();
		}
		for (int lp = 0; lp < this.events.size(); lp++) {
			if (this.item(lp).dateTime.getTime() > lTime) {
				return lp;
			}
		}
		return this.events.size();
	}

	public void append(eventList e2) {
		for (int lp = 0; lp < e2.events.size(); lp++) {
			int posn = this.getInsertPosition(e2.item(lp).kp);
			// The events of e2 are inserted as the same objects, each after any existing events of
			// equal KP.
			this.events.insertElementAt(e2.item(lp), posn);
		}
	}

	public int getDepthInsertPosition(float depth) {
		for (int lp = 0; lp < this.events.size(); lp++) {
			if (this.item(lp).bathy > depth) {
				return lp;
			}
		}
		return this.events.size();
	}
	
	// do a linear interpolation of eastings and northings from the neighbours
	// if there AREN'T any, just give it the value from the one we DO have...
	private void interpolateEN(int posn)
	{
		if (events.size() < 2) { return; }
		if (posn < 0 || posn >= events.size()) { return; }
		
		// End points have only one neighbour, so they take its position.
		if (posn == 0) // no neighbour before
		{
			item(posn).e = item(1).e;
			item(posn).n = item(1).n;
			return;
		}
		if (posn == events.size()-1) // no neighbour after
		{
			item(posn).e = item(posn-1).e;
			item(posn).n = item(posn-1).n;
			return;
		}
		double de = item(posn+1).e - item(posn-1).e;
		double dn = item(posn+1).n - item(posn-1).n;
		// This is the fraction of the KP distance between the neighbours, e.g. 5.0, 5.2, 6.0 gives
		// 0.2.
		double ratio = (item(posn).kp - item(posn-1).kp)/(item(posn+1).kp - item(posn-1).kp );
		item(posn).e = item(posn-1).e + (de * ratio);
		item(posn).n = item(posn-1).n + (dn * ratio);
	}
	
	/**
	 * Each problem found is appended as "kp;date time;code name;message;", and an empty string
	 * means nothing was flagged.
	 */
	public String doQC(double kpGapLimit, double maxNavVel, double maxBathyJump, boolean mandFieldChk)
	{
		// The very low start KP means the first event can never fail the ascending check.
		float lastBathy=0,previousKP=-1000000;
		double lastE=0, lastN=0;
		double tdiff, vel, kpGap;
		int timeSame = 0;
		int bathySame = 0;
		Date lastDate = null;
		String s = "";
		int lastSeen=0;
		float lengthMetres;
		
		NumberFormat form = NumberFormat.getInstance();
		form.setMinimumFractionDigits(3);
		form.setMaximumFractionDigits(3);
		
		for (int lp=0;lp<events.size();lp++)
		{
			event evt = item(lp);

			s = s + item(lp).doQC(mandFieldChk);

			if (evt.kp < previousKP)
			{
				s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";KPs not in ascending order;";
			}
			if (lp> 0)
			{
				tdiff = Math.abs(lastDate.getTime() - evt.dateTime.getTime())/1000.0;
				if (tdiff == 0)
				{
					++timeSame;
				}
				else
				{
					// A run of identical timestamps is reported, at the first record with a new
					// time, only when it is longer than 2. Velocity is computed only for a
					// non-zero gap.
					if (timeSame > 2)
					{
						s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";No time difference for " + timeSame + " records;";
					}
					timeSame = 0;
					
					// This is plan distance from the previous event's easting and northing,
					// divided by seconds.
					vel = Math.sqrt((((lastE - evt.e)*(lastE - evt.e)) + ((lastN - evt.n)*(lastN - evt.n))))/tdiff;
					if (vel > maxNavVel)
					{
						s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Velocity " + form.format(vel) + "m/s;";
					}
				}
				// A depth of zero never counts towards a run of repeated bathy values.
				if ((evt.bathy == lastBathy)&&(evt.bathy != 0))
				{
					++bathySame;
				}
				else
				{
					if (bathySame > 10)
					{
						s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";No bathy difference for " + bathySame + " records;";
					}
					bathySame = 0;
				}
				// KP is in kilometres, so 12.345 to 12.350 gives a 5 m gap.
				kpGap = Math.abs(evt.kp - previousKP)*1000.0;
				if (kpGap > kpGapLimit)
				{
					s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";KP gap " + form.format(kpGap) + "m;";
				}
				// Depth jumps are only judged between events less than 100 m of KP apart.
				if ( ((Math.abs(evt.bathy - lastBathy)) > maxBathyJump) && (kpGap < 100) )
				{
					s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Bathy difference " + form.format(Math.abs(evt.bathy - lastBathy)) + "m;";
				}
			}
			lastDate = evt.dateTime;
			lastBathy = evt.bathy;
			previousKP = evt.kp;
			lastE = evt.e;
			lastN = evt.n;
			
			// A start or end event is paired with the nearest earlier start or end with the same
			// primary code, and with the same secondary code or both tertiary codes "-1".
			if (evt.code.isStart() || evt.code.isEnd())
			{
				lastSeen = -1;
				if (lp > 0)
				{
					for (int last=lp-1;((last >= 0) && (lastSeen == -1));--last)
					{
						// from back, find first start or end event with the same primary code and the same secondary code (or both tertiary codes "-1")
						if ( (item(last).code.getPri().equals(evt.code.getPri())) && (item(last).code.isStart() || item(last).code.isEnd()) && ((item(last).code.getSec().equals(evt.code.getSec())) || ((item(last).code.getTer().equals("-1")) && (evt.code.getTer().equals("-1")))))
						{
							lastSeen = last;
						}
					}
				}
				if (lastSeen != -1)
				{
					if (evt.code.isStart())
					{
						// look for two start events in a row
						if (item(lastSeen).code.isStart() && evt.code == item(lastSeen).code)
						{
							s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Two start events in a row;";
						}
					}
					if (evt.code.isEnd())
					{
						// look for two end events in a row
						if (item(lastSeen).code.isEnd() && evt.code == item(lastSeen).code)
						{
							s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Two end events in a row;";
						}
						// we are looking at an end event
						if (item(lastSeen).code.isStart())
						{
							// For example, a start at 10.000 and an end at 10.025 give 25 m.
							lengthMetres = (float) (1000.0 *  (evt.kp - item(lastSeen).kp));
							if (evt.code.isSpan())
							{
								// span differences
								if ((Math.abs(lengthMetres - item(lastSeen).spanLength) > 1) && (item(lastSeen).spanLength != 0))
								{
									s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";KP difference and span length disagree;";
								}
								// Paired values are compared only when both are non-zero, with a
								// 0.1 tolerance.
								if ((evt.spanLength != 0) && (item(lastSeen).spanLength != 0))
								{
									if (Math.abs(item(lastSeen).spanLength - evt.spanLength) > 0.1)
									{
										s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Span lengths disagree in event pair;";
									}
								}
								if ((evt.spanHeight != 0) && (item(lastSeen).spanHeight != 0))
								{
									if (Math.abs(item(lastSeen).spanHeight - evt.spanHeight) > 0.1)
									{
										s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Span heights disagree in event pair;";
									}
								}
							}
							else
							{
								if (Math.abs(lengthMetres - item(lastSeen).dimx) > 1)
								{
									s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";KP difference and dimX disagree in event pair;";
								}
							}
							if ((item(lastSeen).dimy != 0) && (evt.dimy != 0))
							{
								if (Math.abs(item(lastSeen).dimy - evt.dimy) > 0.1)
								{
									s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";dimY values disagree in event pair;";
								}
							}
							if ((item(lastSeen).dimz != 0) && (evt.dimz != 0))
							{
								if (Math.abs(item(lastSeen).dimz - evt.dimz) > 0.1)
								{
									s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";dimZ values disagree in event pair;";
								}
							}
						}
					}
				}
			}
		}
		return s;
	}
	
	public String doVideoQC(int camera, int vidType)
	{
		String s = "";
		videoFile vid = null;
		String cameraStr = "error";
		
		// Camera 0, 1 and 2 are port, centre and starboard, and 9 means any camera. Other values
		// only change the text in the message.
		if (camera == 0)
		{
			cameraStr = "port";
		}
		else if (camera == 1)
		{
			cameraStr = "centre";
		}
		else if (camera == 2)
		{
			cameraStr = "starboard";
		}
		else if (camera == 9)
		{
			cameraStr = "any";
		}

		for (int lp=0;lp<events.size();lp++)
		{
			event evt = item(lp);
			// vidType 1 and 2 pass 2 and 1 respectively as the third argument to findVideo.
			switch (vidType)
			{
				case 0: vid = videoList.videos.findVideo(evt.dateTime, camera, 0, evt.videoChannel);
						break;
				case 1: vid = videoList.videos.findVideo(evt.dateTime, camera, 2, evt.videoChannel);
						break;
				case 2: vid = videoList.videos.findVideo(evt.dateTime, camera, 1, evt.videoChannel);
						break;
			}
			if (vid == null)
			{
				s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + "; no video from " + cameraStr + " camera;";
			}
		}
		return s;
	}

	public String mergeBathByTime(String filename)
	{
		String line;
		String bits[];
		String bits2[];
		int dd, mm, yy, hh, mn, ss;
		int merged = 0;
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			while (line != null)
			{
				try
				{
					// Expected line: "date time depth", separated by single spaces, with the date
					// year first using "/" or "-".
					bits = line.split(" ");
					bits2 = bits[0].split("/");
					if (bits2.length != 3)
					{
						bits2 = bits[0].split("-");
					}
					Integer i = new Integer(bits2[2]);
					dd = i;
					i = new Integer(bits2[1]);
					mm = i;
					i = new Integer(bits2[0]);
					yy = i;
					bits2 = bits[1].split(":");
					i = new Integer(bits2[0]);
					hh = i;
					i = new Integer(bits2[1]);
					mn = i;
					// Only the first two characters of the seconds are kept, so fractional seconds
					// are dropped.
					bits2[2] = bits2[2].substring(0,2);
					i = new Integer(bits2[2]);
					ss = i;
					// The date is built in whole seconds, so it only matches events whose time has
					// no milliseconds.
					Date date = new Date(yy-1900,mm-1,dd,hh,mn,ss);
					long dateLong = date.getTime();
					Float f = new Float(bits[2]);
					float depth = f;
		
					for (int lp=0;lp<events.size();++lp)
					{
						// One bathy line can update several events that share the same time.
						if (item(lp).dateTime.getTime() == dateLong)
						{
							item(lp).bathy = depth;
							++merged;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				line = br.readLine();
			}
			br.close();
			br = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "Error merging bathy by time";
		}
		// The change flag is only set when at least one event was updated.
		if (merged > 0)
		{
			unsavedChanges = true;
		}
		return "Merged for " + merged + " out of " + events.size() + " events.";
	}

	public String mergeBathyByKP(String filename)
	{
		Vector BathyData = new Vector();
		
		String line;
		String bits[];
		float kp, dob, depth;
		int merged = 0;
		int linesRead = 0;
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			while (line != null)
			{
				try
				{
					// Columns 2, 3 and 5 hold KP, DOB and depth, stored as flat triples.
					bits = line.split(",");
					Float f = new Float(bits[2]);
					kp = f;
					f = new Float(bits[3]);
					dob = f;
					f = new Float(bits[5]);
					depth = f;
		
					BathyData.addElement(kp);
					BathyData.addElement(dob);
					BathyData.addElement(depth);
					++linesRead;
				}
				catch (Exception e)
				{
				}
				line = br.readLine();
			}
			br.close();
			br = null;
		}
		catch (Exception e)
		{
			BathyData.clear();
			BathyData = null;
			return "Error reading file after " + linesRead + " lines";
		}
		if (linesRead == 0)
		{
			return "No good values found in file.";
		}
		
		for (int lp=0;lp<events.size();++lp)
		{
			int posn = 0;
			int bestMatch = -1;
			float KPdiff;
			float bestDiff = 999999;
			do
			{
				KPdiff = Math.abs(((Float)BathyData.elementAt(posn)) - item(lp).kp);
				if (KPdiff < 0.005)
				{
					if (KPdiff < bestDiff)
					{
						bestDiff = KPdiff;
						bestMatch = posn;
					}
				}
				posn = posn + 3;
			} while ((bestMatch == -1 || !(KPdiff>0.005))&&(posn < BathyData.size()));
			
			if (bestMatch != -1)
			{
				item(lp).dob = (Float)BathyData.elementAt(bestMatch+1);
				item(lp).bathy = (Float)BathyData.elementAt(bestMatch+2);
				++merged;
			}
		}
		BathyData.clear();
		BathyData = null;
		
		if (merged > 0)
		{
			unsavedChanges = true;
		}
		return "Merged for " + merged + " out of " + events.size() + " events.";
	}
	
	public String mergeNavByKP(String filename)
	{
		Vector BathyData = new Vector();
		
		String line;
		String bits[];
		double kp, e, n, dcc;
		double lastKP=-9000;
		int merged = 0;
		int linesRead = 0;
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			while (line != null)
			{
				try
				{
					bits = line.split(",");
					Double d = new Double(bits[0]);
					kp = d;
					d = new Double(bits[1]);
					e = d;
					d = new Double(bits[2]);
					n = d;
					d = new Double(bits[3]);
					dcc = d;
		
					BathyData.addElement(kp);
					BathyData.addElement(e);
					BathyData.addElement(n);
					BathyData.addElement(dcc);
					// The search below relies on ascending KPs to stop after the match window, so
					// any out-of-order row abandons the whole merge.
					if (lastKP > kp)
					{
						return "data not in ascending KP order, abort.";
					}
					lastKP = kp;
					++linesRead;
				}
				catch (Exception e1)
				{
				}
				line = br.readLine();
			}
			br.close();
			br = null;
		}
		catch (Exception e2)
		{
			BathyData.clear();
			BathyData = null;
			return "Error reading file after " + linesRead + " lines";
		}
		if (linesRead == 0)
		{
			return "No good values found in file.";
		}
		
		for (int lp=0;lp<events.size();++lp)
		{
			int posn = 0;
			int bestMatch = -1;
			float KPdiff;
			float bestDiff = 999999;
			do
			{
				KPdiff = Math.abs(((Double)BathyData.elementAt(posn)).floatValue() - item(lp).kp);
				if (KPdiff < 0.005) // KPs match digitally
				{
					if (KPdiff < bestDiff)
					{
						bestDiff = KPdiff;
						bestMatch = posn;
					}
				}
				posn = posn + 4;
			} while ((bestMatch == -1 || !(KPdiff>0.01))&&(posn < BathyData.size()));
			
			if (bestMatch != -1)
			{
				double kp1 = ((Double)BathyData.elementAt(bestMatch));
				// Each row holds four values, so the row after the match starts four elements on.
				int bestMatch2 = bestMatch+4;
				boolean doChop = true;
				if (bestMatch2 < 0)
				{
					doChop = false;
				}
				else if (bestMatch2+3 > BathyData.size())
				{
					doChop = false;
				}
				else if (item(lp).kp - kp1 < 0.0005)
				{
					doChop = false;
				}
				if (doChop)
				{
					double e1 = ((Double)BathyData.elementAt(bestMatch+1));
					double n1 = ((Double)BathyData.elementAt(bestMatch+2));
					double dcc1 = ((Double)BathyData.elementAt(bestMatch+3)).floatValue();
					double kp2 = ((Double)BathyData.elementAt(bestMatch2));
					double e2 = ((Double)BathyData.elementAt(bestMatch2+1));
					double n2 = ((Double)BathyData.elementAt(bestMatch2+2));
					double dcc2 = ((Double)BathyData.elementAt(bestMatch2+3)).floatValue();
					// The fraction of the way from kp1 to kp2, e.g. kp1 1.000, kp2 1.010, event
					// 1.004 gives 0.4, so e = e1 + 0.4*(e2-e1).
					double ratio = (item(lp).kp - kp1)/(kp2 - kp1);
					double de = e2 - e1;
					double dn = n2 - n1;
					double ddcc = dcc2 - dcc1;
					item(lp).e = e1 + (de * ratio);
					item(lp).n = n1 + (dn * ratio);
					item(lp).dcc = (float)(dcc1 + (ddcc * ratio));
				}
				else // if not, just snap to nearest point
				{
					item(lp).e = ((Double)BathyData.elementAt(bestMatch+1));
					item(lp).n = ((Double)BathyData.elementAt(bestMatch+2));
					item(lp).dcc = ((Double)BathyData.elementAt(bestMatch+3)).floatValue();
				}
				++merged;
			}
		}
		BathyData.clear();
		BathyData = null;
		
		if (merged > 0)
		{
			unsavedChanges = true;
		}
		return "Merged for " + merged + " out of " + events.size() + " events.";
	}
	
	public String mergeCP(int mergeType, String filename)
	{
		Vector CPdata = new Vector();
		
		String line;
		String bits[];
		float kp, cp;
		int merged = 0;
		int cpLinesRead = 0;
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			while (line != null)
			{
				try
				{
					// Columns 0 and 1 hold KP and CP, stored as flat pairs.
					bits = line.split(",");
					Float f = new Float(bits[0]);
					kp = f;
					f = new Float(bits[1]);
					cp = f;
					CPdata.addElement(kp);
					CPdata.addElement(cp);
					++cpLinesRead;
				}
				catch (Exception e)
				{
				}
				line = br.readLine();
			}
			br.close();
			br = null;
		}
		catch (Exception e)
		{
			CPdata.clear();
			CPdata = null;
			return "Error reading CP file after " + cpLinesRead + " lines";
		}
		if (cpLinesRead == 0)
		{
			return "No good values found in CP file.";
		}
		
		for (int lp=0;lp<events.size();++lp)
		{
			int posn = 0;
			int bestMatch = -1;
			float KPdiff;
			float bestDiff = 999999;
			do
			{
				KPdiff = Math.abs(((Float)CPdata.elementAt(posn)) - item(lp).kp);
				if (KPdiff < 0.005)
				{
					if (KPdiff < bestDiff)
					{
						bestDiff = KPdiff;
						bestMatch = posn;
					}
				}
				posn = posn + 2;
			} while ((bestMatch == -1 || !(KPdiff>0.005))&&(posn < CPdata.size()));
			
			if (bestMatch != -1)
			{
				// CP is stored as a magnitude, and the min and max are only ever widened.
				float cpVal = Math.abs(((Float)CPdata.elementAt(bestMatch+1)).floatValue());
				if (cpVal < minCP)
				{
					minCP = cpVal;
				}
				if (cpVal > maxCP)
				{
					maxCP = cpVal;
				}
				// mergeType 0 fills the continuous CP, and any other value fills the contact CP.
				if (mergeType == 0)
				{
					item(lp).cpContinuous = cpVal;
				}
				else
				{
					item(lp).cpContact = cpVal;
				}
				++merged;
			}
		}
		CPdata.clear();
		CPdata = null;
		
		if (merged > 0)
		{
			unsavedChanges = true;
		}
		return "CP merged for " + merged + " out of " + events.size() + " events.";
	}

//*******************************************************************
//* Method: asciiImport
//* Parse in an ASCII or Excel event file and store the events in this list
//*******************************************************************

	public Vector<String> asciiImport(String inputFile, String[] colNames, String separator, 
										int startLine, ecode importCode,
										boolean isExcel, boolean doKP, boolean doNthFiltering, double nthVal, 
										boolean doEastings, int geoDatum) 
	{
// local variables

		String currentFilename = null;
		String suffix = null;
		event lastEvent = null;
		// Fallback when a primary/secondary/tertiary lookup fails. For one client it is replaced
		// just below, before any parsing.
		ecode defaultCode = eCodes.getCode(0);
		int dd=0, mm=0, yy=0, hh=0, mn=0, ss=0;
		// curLine goes up before each read, so with startLine 3 the first data line is reported as
		// line 4, matching the line count in the file.
		int curLine = startLine;
		int numCols = colNames.length;

		// lastE and lastN are never read for the first kp row, because of the lastKP sentinel.
		double lastE = 0, lastN = 0, lastKP = -1;
		boolean badDate = false;

		// The datum is set once, before any row, because computeEN runs on every row.
		setGeodesy(geoDatum);
		// Cleared at the start of every import, before computeEN runs for any row.
		longZone = -1;

		Vector<String> errors = new Vector<String>();

// work out default before it gets lost...

		if (eCodes.getClient().toLowerCase().contains("statoil"))
			defaultCode = eCodes.getCode("OTHER", "OTHE", "-1");

		// isExcel chooses spreadsheet over text. Then only a name ending ".xlsx" is read as XLSX,
		// and every other name goes to the XLS reader.
		if (!isExcel)
		{

		// parse in ASCII data

			try
			{
				FileReader fr = new FileReader(inputFile);
				BufferedReader is = new BufferedReader (fr);

			// skip header lines

				for (int lp=0; lp<startLine; lp++)
					is.readLine();

			// work through data

				String str;
				do
				{
				// update line number - to make error reporting better

					curLine++;

				// reset date and time state
					
					badDate = false;
					// Only hh and yy are reset per line; dd, mm, mn and ss keep the previous
					// line's values until overwritten. yy left at -1 means no date was read, and
					// dateTime stays at the import time set below.
					hh = -1;
					yy = -1;
					
				// get line
					
					str = is.readLine();
					if (str == null)
						break;

				// remove any quotes & double spaces
					
					str = str.replace("\"", "");
					// Collapses runs of spaces so a space separator splits padded columns.
					// Example: five spaces become one space plus one, then one. Seven become four,
					// then two, then one.
					str = str.trim().replace("    "," ");
					str = str.replace("   "," ");
					str = str.replace("  "," ");
					str = str.replace("  "," ");
					// String.split drops trailing empty fields, so "a,b," gives two fields but
					// "a,b, " gives three. The added space keeps an empty last column from turning
					// into a short line.
					if (str.endsWith(","))
						str += " ";

                    try    
                    {

                    // split & sanitise line into a vector

                            String[] bits = str.split(separator);

                            // Extra trailing fields are ignored. A line with fewer fields than
                            // colNames is skipped and reported as short.
                            if (colNames.length <= bits.length)
                            {

                                    // create a new event

                                    event evt = new event();
                                    evt.iconY = -9999;
                                    evt.iconX = -9999;
                                    // Default date is the moment of import, kept when no date
                                    // column parses.
                                    evt.dateTime = new Date();
                                    evt.code = importCode;

                                    // "-1" marks an absent code part. If pri stays "-1" no triple
                                    // lookup is done, and the code from importCode or a lookup
                                    // column stands.
                                    String ter = "-1";
                                    String sec = "-1";
                                    String pri = "-1";

                                    for (int lp=0; lp<colNames.length; lp++)
                                    {
                                            // trim the bits

                                            bits[lp] = bits[lp].trim();

                                            // One input file can hold several output files,
                                            // grouped by runs of the same prefix. The first row
                                            // takes the current filename as a suffix shared by all
                                            // groups. A prefix that comes back later, after
                                            // another one, starts a fresh group with the same
                                            // name.
                                            if (colNames[lp].equals("Filename prefix"))
                                            {
                                                    // check we have a current filename

                                                    if (currentFilename == null)
                                                    {
                                                            suffix = filename;
                                                            currentFilename = bits[lp] + suffix;
                                                            filename = bits[lp] + suffix;
                                                    }
                                                    else if (!currentFilename.equals(bits[lp] + suffix))
                                                    {
                                                            // finished current file

                                                            createSpanEnds();
                                                            save();
                                                            reset();

                                                            // start the next file

                                                            currentFilename = bits[lp] + suffix;
                                                            filename = bits[lp] + suffix;
                                                    }
                                            }
                                            else if (colNames[lp].equals("Primary event code"))
                                            {
                                                // Some packages interpret codes as numbers, so strip a trailing .0

                                                    if (bits[lp].endsWith(".0"))
                                                            bits[lp] = bits[lp].replace(".0", "");

                                                    pri = bits[lp];
                                            }
                                            else if (colNames[lp].equals("Secondary event code"))
                                            {
                                                // no secondary code specified, so put in default

                                                    if (bits[lp].equals("-"))
                                                            bits[lp] = "-1";

                                                    if (bits[lp].equals(""))
                                                            bits[lp] = "-1";

                                                // Some packages interpret codes as numbers, so strip a trailing .0

                                                    if (bits[lp].endsWith(".0"))
                                                            bits[lp] = bits[lp].replace(".0", "");

                                                    sec = bits[lp];
                                            }
                                            else if (colNames[lp].equals("Tertiary event code"))
                                            {
                                                // no tertiary code specified, so put in default

                                                    if (bits[lp].equals("-"))
                                                            bits[lp] = "-1";

                                                    if (bits[lp].equals(""))
                                                            bits[lp] = "-1";

                                                // Some packages interpret codes as numbers, so strip a trailing .0

                                                    if (bits[lp].endsWith(".0"))
                                                            bits[lp] = bits[lp].replace(".0", "");

                                                    ter = bits[lp];
                                            }
                                            else if (colNames[lp].equals("Time"))
                                            {
                                                try
                                                {
                                                    // split date and time to prevent odd time import errors

                                                    if (bits[lp].indexOf(" ") != -1)
                                                            bits[lp] = bits[lp].substring(bits[lp].indexOf(" ")).trim();

                                                    String[] bits2 = bits[lp].split(":");
                                                    hh = (new Integer(bits2[0])).intValue();
                                                    mn = (new Integer(bits2[1])).intValue();
                                                    // Seconds take the first two characters, so "30.5"
                                                    // gives 30. A single digit second throws and drops
                                                    // to the HHmmss form.
                                                    ss = (new Integer(bits2[2].substring(0,2))).intValue();
                                                }
                                                catch (Exception e)
                                                {
                                                    try
                                                    {

                                                    // HHmmss format
                                                            String HHmmss = bits[lp];

                                                    // they obviously forgot a leading 0!

                                                            if (HHmmss.length() < 6)
                                                                    HHmmss = "0" + HHmmss;

                                                            hh = (new Integer(HHmmss.substring(0,2))).intValue();
                                                            mn = (new Integer(HHmmss.substring(2,4))).intValue();
                                                            ss = (new Integer(HHmmss.substring(4,6))).intValue();
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                            hh = mm = ss = 0;
                                                            badDate = true;
                                                            errors.add("can't parse time " + bits[lp] + " line " + curLine);
                                                        }
                                                    }
                                            }
                                            else if (colNames[lp].equals("Date"))
                                            {
                                                try
                                                {
                                                    // split date and time to prevent odd time import errors

                                                    if (bits[lp].indexOf(" ") != -1)
                                                            bits[lp] = bits[lp].substring(0, bits[lp].indexOf(" ")).trim();

                                                    String[] bits2 = bits[lp].split("/");

                                                    if (bits2.length != 3)
                                                    {
                                                            // try dash separated, moving a leading year to the end

                                                            bits2 = bits[lp].split("-");
                                                            // A dash date with a four character first part is
                                                            // taken as year first and reordered. Example:
                                                            // "2020-03-12" becomes 12, 03, 2020.
                                                            if (bits2.length == 3 && bits2[0].length() == 4)
                                                            {
                                                                    String y = bits2[0];
                                                                    bits2[0] = bits2[2];
                                                                    bits2[2] = y;
                                                            }
                                                    }

                                                    if (bits2.length != 3)
                                                    {
                                                            // try dot separated

                                                            bits2 = bits[lp].split("\\.");
                                                    }

                                                    // A first part longer than three characters keeps
                                                    // only its last two.
                                                    if (bits2[0].length() > 3)
                                                            bits2[0] = bits2[0].substring(bits2[0].length()-2);

                                                    dd = (new Integer(bits2[0])).intValue();
                                                    mm = (new Integer(bits2[1])).intValue();

                                                    // A year part longer than four characters keeps its
                                                    // first four.
                                                    if (bits2[2].length() > 4)
                                                            bits2[2] = bits2[2].substring(0,4);

                                                    yy = (new Integer(bits2[2])).intValue();
                                                    // Two digit years up to 60 map to 2000 onwards, and
                                                    // 61 to 199 get 1900 added. Examples: 05 is 2005, 99
                                                    // is 1999, 120 is 2020.
                                                    if (yy <= 60)
                                                            yy += 2000;

                                                    if (yy > 60 && yy < 200)
                                                            yy += 1900;
                                                }
                                                catch (Exception e)
                                                {
                                                    try
                                                    {
                                                    // DDMMYYYY format
                                                            String DDMMYYYY = bits[lp];

                                                    // they obviously forgot a leading 0!

                                                            if (DDMMYYYY.length() < 8)
                                                                    DDMMYYYY = "0" + DDMMYYYY;

                                                            dd = (new Integer(DDMMYYYY.substring(0,2))).intValue();
                                                            mm = (new Integer(DDMMYYYY.substring(2,4))).intValue();
                                                            yy = (new Integer(DDMMYYYY.substring(4,8))).intValue();
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                            hh = mm = ss = 0;
                                                            badDate = true;
                                                            errors.add("can't parse date " + bits[lp] + " line " + curLine);
                                                        }
                                                    }
                                            }
                                            else if (colNames[lp].equals("Date & Time"))
                                            {
                                                try
                                                {
                                                        String[] bits2;

                                                    // date format

                                                        bits2 = bits[lp].substring(0, bits[lp].indexOf(" ")).trim().split("/");

                                                        if (bits2.length != 3)
                                                            bits2 = bits[lp].substring(0, bits[lp].indexOf(" ")).trim().split("-");

                                                        if (bits2.length != 3)
                                                            bits2 = bits[lp].substring(0, bits[lp].indexOf(" ")).trim().split("\\.");

                                                        yy = (new Integer(bits2[0])).intValue();
                                                        mm = (new Integer(bits2[1])).intValue();
                                                        dd = (new Integer(bits2[2])).intValue();
                                                        if (yy <= 60)
                                                            yy += 2000;

                                                        if (yy > 60 && yy < 200)
                                                            yy += 1900;
                                                }
                                                catch (Exception e)
                                                {
                                                    try
                                                    {

                                                        // try date field

                                                            String DDMMYYYY = bits[lp];

                                                        // they obviously forgot a leading 0!

                                                            if (DDMMYYYY.length() < 8)
                                                                    DDMMYYYY = "0" + DDMMYYYY;

                                                            dd = (new Integer(DDMMYYYY.substring(0,2))).intValue();
                                                            mm = (new Integer(DDMMYYYY.substring(2,4))).intValue();
                                                            yy = (new Integer(DDMMYYYY.substring(4,8))).intValue();

                                                    }

                                                    catch (Exception ex)
                                                    {
                                                            hh = mm = ss = 0;
                                                            badDate = true;
                                                            errors.add("can't parse date " + bits[lp] + " line " + curLine);
                                                    }
                                                }

                                                // Time is parsed in its own try, so a good date with
                                                // a bad time, or the reverse, still keeps the part
                                                // that parsed.
                                                try
                                                {
                                                        String[] bits2;

                                                // time format

                                                            bits2 = bits[lp].substring(bits[lp].indexOf(" ")).trim().split(":");
                                                            hh = (new Integer(bits2[0])).intValue();
                                                            mn = (new Integer(bits2[1])).intValue();
                                                            ss = (new Integer(bits2[2].substring(0,2))).intValue();
                                                }
                                                catch (Exception e)
                                                {
                                                    try
                                                    {

                                                    // try time field

                                                            String HHmmss = bits[lp];

                                                    // they obviously forgot a leading 0!

                                                            if (HHmmss.length() < 6)
                                                                    HHmmss = "0" + HHmmss;

                                                            hh = (new Integer(HHmmss.substring(0,2))).intValue();
                                                            mn = (new Integer(HHmmss.substring(2,4))).intValue();
                                                            ss = (new Integer(HHmmss.substring(4,6))).intValue();
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                            hh = mm = ss = 0;
                                                            badDate = true;
                                                            errors.add("can't parse time " + bits[lp] + " line " + curLine);
                                                        }

                                                    }
                                            }
                                            else if (colNames[lp].equals("Event code for lookup"))
                                            {
                                                // load in the clut table

                                                    if (clut.clutTable == null)
                                                    {
                                                            clut.clutTable = new clut();
                                                            clut.clutTable.load(dvCore.codebase + "system/clut.csv");
                                                    }

                                                // do cool lookup

                                                    ecode lookupCode = clut.clutTable.lookup(bits[lp].trim());
                                                    if (lookupCode != null)
                                                            evt.code = lookupCode;
                                                    else
                                                    {
                                                            dvCore.logger.severe("can't find code " + bits[lp] + " line " + curLine);
                                                            errors.add("can't find code " + bits[lp] + " line " + curLine);
                                                    }
                                            }
                                            else if (colNames[lp].equals("VisualSoft code"))
                                            {
                                                    try
                                                    {
                                                        ecode code = null;

                                                    // Work out code states

                                                        String vcode = bits[lp].trim();
                                                        // Dot separated, with missing parts sent as "-1" and
                                                        // anything after a third part ignored. Example:
                                                        // "12.3" looks up 12, 3, -1.
                                                        String[] bits2 = vcode.split("\\.");
                                                        if (bits2.length == 1)
                                                            code = eCodes.getCode(bits2[0], "-1", "-1");
                                                        else if (bits2.length == 2)
                                                            code = eCodes.getCode(bits2[0], bits2[1], "-1");
                                                        else
                                                            code = eCodes.getCode(bits2[0], bits2[1], bits2[2]);

                                                        if (code == null)
                                                        {
                                                            code = eCodes.getCode(0);
                                                            errors.add("can't find code " + vcode);
                                                        }
                                                        else
                                                            evt.code = code;
                                                    }
                                                    catch (Exception e)
                                                    {
                                                            errors.add("can't find code " + bits[lp]);
                                                    }
                                            }
                                            else
                                            {
                                                    // Every other column is handled by
                                                    // asciiImportColumn, which returns null on success
                                                    // or an error text.
                                                    String errStr = asciiImportColumn(colNames[lp], bits[lp].trim(), evt);
                                                    if (errStr != null)
                                                    {
                                                            errStr += " line " + curLine;
                                                            errors.add(errStr);
                                                    }
                                            }
                                    }

                            // add the date to an event

                                    if (yy != -1)
                                            evt.dateTime = new Date(yy - 1900, mm - 1, dd, hh, mn, ss);

                            // resolve the code from primary, secondary and tertiary parts

                                    if (!pri.equals("-1"))
                                    {
                                            // A primary code column wins over any code set by the
                                            // lookup or VisualSoft columns. A failed triple gets
                                            // defaultCode, not importCode.
                                            evt.code = eCodes.getCode(pri, sec, ter);
                                            if (evt.code == null)
                                            {
                                                    evt.code = defaultCode;
                                                    errors.add("can't find code " + pri + " " + sec + " " + ter + " line " + curLine);
                                            }
                                    }

                            // find N and E

                                    if (doEastings)
                                            computeEN(evt);

                            // do kp if required

                                    if (doKP)
                                    {
                                            // lastKP starts at -1, so only the first row with doKP
                                            // set takes this branch. Its kp is 0 whatever its
                                            // position, and every later row adds to it.
                                            if (lastKP < 0)
                                            {
                                                    evt.kp = 0;
                                                    lastKP = 0;
                                            }
                                            else
                                                    evt.kp = (float)(lastKP + (Math.sqrt(Math.pow(lastE-evt.e, 2) + Math.pow(lastN-evt.n, 2)))/1000.0);

                                            // Store this row's kp and position as the base for the
                                            // next row's step. Without it every row after the
                                            // first would measure from e 0, n 0.
                                            lastKP = evt.kp;
                                            lastE = evt.e;
                                            lastN = evt.n;
                                    }

                            // add the current event to the events list, but only if there is a date

                                    if (!badDate)
                                    {
                                            if (lastEvent != null)
                                            {
                                                    // may need to insert

                                                    if (evt.kp < lastEvent.kp)
                                                    {
                                                            int insertPosition = getInsertPosition(evt.kp);
                                                            events.insertElementAt(evt, insertPosition);
                                                    }
                                                    else
                                                            events.addElement(evt);
                                            }
                                            else
                                                    events.addElement(evt);

                                            lastEvent = evt;

                                    // update limits

                                            updateLimits(evt);	
                                    }
                            }
                            else
                                    errors.add("short line #" + curLine);

                        }  // try..
                        catch (Exception e)
                        {
                                // just in case bad split!
                                errors.add("error parsing line " + curLine);
                                // One bad line, for example a split with too few parts, is
                                // reported and skipped, and reading goes on.
                                e.printStackTrace();
                            }
                    }
                while (str != null);

                is.close();
                is = null;

        }
        catch (Exception e)
        {
                // A file level failure returns at once and skips the filtering below. Events added
                // before the failure stay in the list.
                errors.add("major error parsing file");
                return errors;
            }
    }
    else
    {
    //================================================================================
    //= XLSX import ==================================================================
    //================================================================================
            
    if (inputFile.endsWith(".xlsx"))
    {
        try {
                String cellVal;
                int cellType;

                FileInputStream fis = new FileInputStream(inputFile);
                XSSFWorkbook workbook = new XSSFWorkbook(fis);
                XSSFSheet worksheet = workbook.getSheetAt(0);

                // POI rows are counted from 0, so startLine is the number of rows skipped. Only
                // the first sheet is read.
                int rowNum = startLine;
                XSSFRow row;
                while (true) {
                    row = worksheet.getRow(rowNum++);
                    // Reading stops at the first missing or empty row, so a blank row in the
                    // middle ends the import.
                    if (row != null && row.getPhysicalNumberOfCells() > 0) {
                    //---------------------------------------------------------------------------------	

                    // create a new event

                        event evt = new event();
                        evt.iconY = -9999;
                        evt.iconX = -9999;
                        // Default date for spreadsheet rows is 1 January 2014, year 114 counted
                        // from 1900. Unlike the text path, rows with unparsed dates are still
                        // added with this date.
                        evt.dateTime = new Date(114,0,1);
                        evt.code = importCode;

                    // setup temp variables	

                        String ter = "-1";
                        String sec = "-1";
                        String pri = "-1";
                        hh = -1;
                        yy = -1;

                    // read the cells of the row

                        for (int col=0; col<numCols; col++)
                        {

                        // get cell

                            XSSFCell cell = row.getCell(col);
                            if (cell != null) 
                            {
                                // POI cell types as ints: 0 numeric, 1 text, 2 formula. Blank,
                                // boolean and error cells give a null cellVal. A null that reaches
                                // a code column throws and ends the whole import.
                                cellType = cell.getCellType();
                                if (cellType == 1)  // text
                                {
                                    cellVal = cell.getStringCellValue();

                                // strip line breaks in cell

                                    cellVal = cellVal.replaceAll("(\\r|\\n)", "");
                                }
                                else if (cellType == 0)  // numeric
                                {

                                // check for date format


                                    if (DateUtil.isCellDateFormatted(cell)) 
                                    {  
                                        Date date = DateUtil.getJavaDate(cell.getNumericCellValue());
                                        // Date formatted numbers become text through the niceDate
                                        // and niceTime helpers so they go through the same parsing
                                        // as typed values.
                                        cellVal = dvCore.niceDate(date)+ " " + dvCore.niceTime(date);
                                    }  
                                    else 
                                        cellVal = cell.getNumericCellValue() + "";
                                }  
                                else if (cellType == 2)  // formula
                                    cellVal = cell.getNumericCellValue() + "";
                                else
                                    cellVal = null;

                                if (colNames[col].equals("Filename prefix"))
                                {

                                    // check we have a current filename

                                    if (currentFilename == null)
                                    {
                                        suffix = filename;
                                        // Here the group key is the prefix alone; the suffix is
                                        // only added to filename.
                                        currentFilename = cellVal;
                                        filename = cellVal+suffix;
                                    }
                                    else if (!currentFilename.equals(cellVal))
                                    {
                                        // finished current file

                                        save();
                                        reset();

                                        // start the next file

                                        currentFilename = cellVal;
                                        filename = cellVal+suffix;
                                    }
                                }
                                else if (colNames[col].equals("Primary event code"))
                                {
                                    pri = cellVal;

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (pri.endsWith(".0"))
                                        pri = pri.replace(".0", "");
                                }
                                else if (colNames[col].equals("Secondary event code"))
                                {
                                    // no secondary code specified, so put in default

                                    sec = cellVal;
                                    if (sec.equals("-"))
                                        sec = "-1";

                                    if (sec.equals(""))
                                        sec = "-1";

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (sec.endsWith(".0"))
                                        sec = sec.replace(".0", "");

                                }
                                else if (colNames[col].equals("Tertiary event code"))
                                {
                                    // no tertiary code specified, so put in default

                                    ter = cellVal;
                                    if (ter.equals("-"))
                                        ter = "-1";

                                    if (ter.equals(""))
                                        ter = "-1";

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (ter.endsWith(".0"))
                                        ter = ter.replace(".0", "");

                                }
                                else if (colNames[col].equals("Time"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split(":");

                                        // drop any date part

                                        if (bits[0].contains(" "))
                                            bits[0] = bits[0].substring(bits[0].indexOf(" ")).trim();

                                        // Splitting on ":" first leaves any date in the first
                                        // piece, so "12/03/2020 14:05:30" gives hour "14" after
                                        // the space cut.
                                        hh = (new Integer(bits[0])).intValue();
                                        mn = (new Integer(bits[1])).intValue();
                                        ss = (new Integer(bits[2].substring(0,2))).intValue();
                                     }
                                    catch (Exception e)
                                    {
                                        // A failed time leaves hh at -1 and the row is still
                                        // added.
                                        hh = -1;
                                    }
                                }
                                else if (colNames[col].equals("Date"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split("/");
                                        if (bits.length != 3)
                                            bits = cellVal.split("-");

                                        if (bits.length != 3)
                                            bits = cellVal.split("\\.");

                                        // Day first only. There is no year first reordering and no
                                        // unseparated fallback here.
                                        dd = (new Integer(bits[0])).intValue();
                                        mm = (new Integer(bits[1])).intValue();
                                        if (bits[2].length() > 4)
                                                bits[2] = bits[2].substring(0,4);

                                        yy = (new Integer(bits[2])).intValue();
                                        if (yy <= 60)
                                            yy += 2000;

                                        if (yy > 60 && yy < 200)
                                            yy += 1900;
                                    }
                                    catch (Exception e)
                                    {
                                        yy = -1;
                                    }
                                }

                                else if (colNames[col].equals("Date & Time"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split("/");
                                        if (bits.length != 3)
                                            bits = cellVal.split("-");

                                        if (bits.length != 3)
                                            bits = cellVal.split("\\.");

                                        // The day is the last two characters of the first piece,
                                        // and the hour is the last two of the text before the
                                        // first ":".
                                        dd = (new Integer(bits[0].substring(bits[0].length()-2))).intValue();
                                        mm = (new Integer(bits[1])).intValue();

                                        if (bits[2].length() > 4)
                                            bits[2] = bits[2].substring(0,4);

                                        try
                                        {
                                            yy = (new Integer(bits[2])).intValue();
                                        }
                                        catch (Exception e)
                                        {
                                            // A two digit year followed by a time fails the four
                                            // character parse. Example: "20 14:05:30" cut to "20
                                            // 1" fails, then "20" is used and becomes 2020.
                                            yy = (new Integer(bits[2].substring(0,2))).intValue();
                                        }

                                        if (yy <= 60)
                                            yy += 2000;

                                        if (yy > 60 && yy < 200)
                                            yy += 1900;

                                        bits = cellVal.split(":");
                                        hh = (new Integer(bits[0].substring(bits[0].length()-2))).intValue();
                                        mn = (new Integer(bits[1])).intValue();
                                        ss = (new Integer(bits[2].substring(0,2))).intValue();            
                                     }
                                    catch (Exception e)
                                    {
                                        // Any failure drops the whole value to the default date,
                                        // even if the date part had parsed.
                                        yy = -1;
                                    }
                                }
                                else if (colNames[col].equals("Event code for lookup"))
                                {
                                    // load in the clut table

                                    if (clut.clutTable == null)
                                    {
                                        clut.clutTable = new clut();
                                        clut.clutTable.load(dvCore.codebase + "system/clut.csv");
                                    }

                                    // do cool lookup

                                    ecode lookupCode = clut.clutTable.lookup(cellVal);
                                    if (lookupCode != null)
                                        evt.code = lookupCode;		
                                }
                                else
                                {
                                    String errStr = asciiImportColumn(colNames[col], cellVal, evt);
                                    if (errStr != null)
                                    {
                                        errStr += " line " + curLine;
                                        errors.add(errStr);
                                    }
                                }	
                            }
                        }

                    // clear an anomaly that was read as a numeric zero

                        if (evt.anomaly.equals("0.0"))
                            evt.anomaly = "";

                    // add the date to an event

                        if (yy != -1)
                            evt.dateTime = new Date(yy - 1900, mm - 1, dd, hh, mn, ss);

                    // find N and E

                       if (doEastings)
                           computeEN(evt);

                    // resolve the code from primary, secondary and tertiary parts

                        if (!pri.equals("-1"))
                        {
                            evt.code = eCodes.getCode(pri, sec, ter);
                            if (evt.code == null)
                            {
                                evt.code = defaultCode;
                                errors.add("can't find event code " + pri + " " + sec + " " + ter + " line " + curLine);
                            }
                        }

                    // do kp if required

                        if (doKP)
                        {
                            if (lastKP < 0)
                            {
                                evt.kp = 0;
                                lastKP = 0;
                            }
                            else
                                evt.kp = (float)(lastKP + (Math.sqrt(Math.pow(lastE-evt.e, 2) + Math.pow(lastN-evt.n, 2)))/1000.0);

                            lastKP = evt.kp;
                            lastE = evt.e;
                            lastN = evt.n;
                        }

                    // add the current event to the events list

                        if (lastEvent != null)
                        {
                            // may need to insert

                            if (evt.kp < lastEvent.kp)
                            {
                                int insertPosition = getInsertPosition(evt.kp);	
                                events.insertElementAt(evt, insertPosition);
                            }
                            else
                                events.addElement(evt);

                        }
                        else
                            events.addElement(evt);

                    // update limits

                        updateLimits(evt);	

                    //---------------------------------------------------------------------------------
                    } else {
                        break;
                    }
                }
                // Stream and workbook are closed only after a normal finish.
                fis.close();
                workbook.close();
            } catch (Exception e) {
                dvCore.logger.log(Level.SEVERE, "error parsing excel file.", e);
                errors.add("major error parsing excel file");
                e.printStackTrace();
                return errors;
            }
        
    }
    else
    {

    //=====================================================================            
    //= XLS import ======================================================== 
    //=====================================================================            
        try
        {
                String cellVal;
                int cellType;

                FileInputStream fis = new FileInputStream(inputFile);
                HSSFWorkbook workbook = new HSSFWorkbook(fis);
                HSSFSheet worksheet = workbook.getSheetAt(0);

                int rowNum = startLine;
                HSSFRow row;
                while (true) {
                    row = worksheet.getRow(rowNum++);
                    if (row != null && row.getPhysicalNumberOfCells() > 0) {
                    //---------------------------------------------------------------------------------	

                    // create a new event

                        event evt = new event();
                        evt.iconY = -9999;
                        evt.iconX = -9999;
                        evt.dateTime = new Date(114,0,1);
                        evt.code = importCode;

                    // setup temp variables	

                        String ter = "-1";
                        String sec = "-1";
                        String pri = "-1";
                        hh = -1;
                        yy = -1;

                    // read the cells of the row

                        for (int col=0; col<numCols; col++)
                        {

                        // get cell

                            HSSFCell cell = row.getCell(col);
                            if (cell != null) 
                            {
                                cellType = cell.getCellType();
                                if (cellType == 1)  // text
                                {
                                    cellVal = cell.getStringCellValue();

                                // strip line breaks in cell

                                    cellVal = cellVal.replaceAll("(\\r|\\n)", "");
                                }
                                else if (cellType == 0)  // numeric
                                {

                                // check for date format

                                    if (DateUtil.isCellDateFormatted(cell)) 
                                    {  
                                        Date date = DateUtil.getJavaDate(cell.getNumericCellValue());
                                        cellVal = dvCore.niceDate(date)+ " " + dvCore.niceTime(date);
                                    }  
                                    else 
                                        cellVal = cell.getNumericCellValue() + "";
                                }  

                                else if (cellType == 2)  // formula
                                    cellVal = cell.getNumericCellValue() + "";
                                else
                                    cellVal = null;
                                // This branch has no "Filename prefix" case, so such a column is
                                // handed to asciiImportColumn.
                                if (colNames[col].equals("Primary event code"))
                                {
                                    pri = cellVal;

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (pri.endsWith(".0"))
                                        pri = pri.replace(".0", "");
                                }
                                else if (colNames[col].equals("Secondary event code"))
                                {
                                    // no secondary code specified, so put in default

                                    sec = cellVal;
                                    if (sec.equals("-"))
                                        sec = "-1";

                                    if (sec.equals(""))
                                        sec = "-1";

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (sec.endsWith(".0"))
                                        sec = sec.replace(".0", "");

                                }
                                else if (colNames[col].equals("Tertiary event code"))
                                {
                                    // no tertiary code specified, so put in default

                                    ter = cellVal;
                                    if (ter.equals("-"))
                                        ter = "-1";

                                    if (ter.equals(""))
                                        ter = "-1";

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (ter.endsWith(".0"))
                                        ter = ter.replace(".0", "");

                                }
                                else if (colNames[col].equals("Time"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split(":");

                                        // drop any date part

                                        if (bits[0].contains(" "))
                                            bits[0] = bits[0].substring(bits[0].indexOf(" ")).trim();

                                        hh = (new Integer(bits[0])).intValue();
                                        mn = (new Integer(bits[1])).intValue();
                                        ss = (new Integer(bits[2].substring(0,2))).intValue();
                                     }
                                    catch (Exception e)
                                    {
                                        hh = -1;
                                    }
                                }
                                else if (colNames[col].equals("Date"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split("/");
                                        if (bits.length != 3)
                                            bits = cellVal.split("-");

                                        if (bits.length != 3)
                                            bits = cellVal.split("\\.");

                                        dd = (new Integer(bits[0])).intValue();
                                        mm = (new Integer(bits[1])).intValue();
                                        if (bits[2].length() > 4)
                                                bits[2] = bits[2].substring(0,4);

                                        yy = (new Integer(bits[2])).intValue();
                                        if (yy <= 60)
                                            yy += 2000;

                                        if (yy > 60 && yy < 200)
                                            yy += 1900;
                                    }
                                    catch (Exception e)
                                    {
                                        yy = -1;
                                    }
                                }

                                else if (colNames[col].equals("Date & Time"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split("/");
                                        if (bits.length != 3)
                                            bits = cellVal.split("-");

                                        if (bits.length != 3)
                                            bits = cellVal.split("\\.");

                                        dd = (new Integer(bits[0].substring(bits[0].length()-2))).intValue();
                                        mm = (new Integer(bits[1])).intValue();

                                        if (bits[2].length() > 4)
                                            bits[2] = bits[2].substring(0,4);

                                        try
                                        {
                                            yy = (new Integer(bits[2])).intValue();
                                        }
                                        catch (Exception e)
                                        {
                                            yy = (new Integer(bits[2].substring(0,2))).intValue();
                                        }

                                        if (yy <= 60)
                                            yy += 2000;

                                        if (yy > 60 && yy < 200)
                                            yy += 1900;

                                        bits = cellVal.split(":");
                                        hh = (new Integer(bits[0].substring(bits[0].length()-2))).intValue();
                                        mn = (new Integer(bits[1])).intValue();
                                        ss = (new Integer(bits[2].substring(0,2))).intValue();            
                                     }
                                    catch (Exception e)
                                    {
                                        yy = -1;
                                    }
                                }
                                else if (colNames[col].equals("Event code for lookup"))
                                {
                                    // load in the clut table

                                    if (clut.clutTable == null)
                                    {
                                        clut.clutTable = new clut();
                                        clut.clutTable.load(dvCore.codebase + "system/clut.csv");
                                    }

                                    // do cool lookup

                                    ecode lookupCode = clut.clutTable.lookup(cellVal);
                                    if (lookupCode != null)
                                        evt.code = lookupCode;		
                                }
                                else
                                {
                                    String errStr = asciiImportColumn(colNames[col], cellVal, evt);
                                    if (errStr != null)
                                    {
                                        errStr += " line " + curLine;
                                        errors.add(errStr);
                                    }
                                }	
                            }
                        }

                    // clear an anomaly that was read as a numeric zero

                        if (evt.anomaly.equals("0.0"))
                            evt.anomaly = "";

                    // find N and E

                       if (doEastings)
                           computeEN(evt);

                    // add the date to an event

                        if (yy != -1)
                            evt.dateTime = new Date(yy - 1900, mm - 1, dd, hh, mn, ss);

                    // resolve the code from primary, secondary and tertiary parts

                        if (!pri.equals("-1"))
                        {
                            evt.code = eCodes.getCode(pri, sec, ter);
                            if (evt.code == null)
                            {
                                evt.code = defaultCode;
                                errors.add("can't find event code " + pri + " " + sec + " " + ter + " line " + curLine);
                            }
                        }

                    // do kp if required

                        if (doKP)
                        {
                            if (lastKP < 0)
                            {
                                evt.kp = 0;
                                lastKP = 0;
                            }
                            else
                                evt.kp = (float)(lastKP + (Math.sqrt(Math.pow(lastE-evt.e, 2) + Math.pow(lastN-evt.n, 2)))/1000.0);

                            lastKP = evt.kp;
                            lastE = evt.e;
                            lastN = evt.n;
                        }

                    // add the current event to the events list

                        if (lastEvent != null)
                        {
                            // may need to insert

                            if (evt.kp < lastEvent.kp)
                            {
                                int insertPosition = getInsertPosition(evt.kp);	
                                events.insertElementAt(evt, insertPosition);
                            }
                            else
                                events.addElement(evt);

                        }
                        else
                            events.addElement(evt);

                    // update limits

                        updateLimits(evt);	

                    //---------------------------------------------------------------------------------
                    } else {
                        break;
                    }
                }
                fis.close();
                workbook.close();
            } catch (Exception e) {
                dvCore.logger.log(Level.SEVERE, "error parsing excel file.", e);
                errors.add("major error parsing excel file");
                return errors;
        }
    }
    }

// do auto filter if required

        if (doNthFiltering && Math.abs(maxKP-minKP)>0.4)
        {
                // Filtering only runs when the kp range spans more than 0.4. Example: minKP 10.0
                // and maxKP 10.3 skips it.
                filterNthKP(nthVal);
        }
        
        // An empty vector means no problem was recorded. Rows dropped for bad dates are among
        // those that were reported.
        return errors;
    }
	
		/** Routines for importing ASCII files **/
		private String asciiImportColumn(String colName, String value, event evt) {
			// parse column - returns string in case of unexpected error
			if (value == null) return null;
			// An empty value is not an error; the event is left unchanged.
			if (value.length() < 1) return null;
			try {
				if (colName.equals("KP")) {
					Float f = new Float(value);
					evt.kp = f.floatValue();
				} else if (colName.equals("KP in metres")) {
					Double d = new Double(value);
					// For example, 1250 m is stored as KP 1.25.
					evt.kp = (float)(d.doubleValue()/1000.0);
				} else if (colName.equals("Easting")) {
					Double d = new Double(value);
					evt.e = d.doubleValue();
				} else if (colName.equals("Northing")) {
					Double d = new Double(value);
					evt.n = d.doubleValue();
				} else if (colName.equals("Latitude")) {
					Double d = new Double(value);
					evt.latitude = d.doubleValue();
				} else if (colName.equals("Longitude")) {
					Double d = new Double(value);
					evt.longitude = d.doubleValue();
				} else if (colName.equals("Time UTC seconds")) {
					// Appending "000" multiplies by 1000, so a fractional value such as "12.5"
					// fails to parse and returns the error text.
					Long l = new Long(value + "000");			// times 1000 to get ms
					evt.dateTime = new Date(l.longValue());
				} else if (colName.equals("Time UTC milliseconds")) {
					Long l = new Long(value.substring(0,value.length()));
					evt.dateTime = new Date(l.longValue());
				} else if (colName.equals("Time UTC microseconds")) {
					// Cuts the last three digits, so "1500000123456" becomes 1500000123 ms. Values
					// shorter than three characters throw and return the error text.
					Long l = new Long(value.substring(0,value.length()-3)); // drop the last three digits to get ms
					evt.dateTime = new Date(l.longValue());
				} else if (colName.equals("Depth")) {
					Double d = new Double(value);
					evt.bathy = (float)d.doubleValue();
				} else if (colName.equals("Depth -ve")) {
					Double d = new Double(value);
					evt.bathy = (float)-d.doubleValue();
				} else if (colName.equals("DCC")) {
					Double d = new Double(value);
					evt.dcc = (float)d.doubleValue();
				} else if (colName.equals("DoB")) {
					Float f = new Float(value);
					evt.dob = f.floatValue();
				} else if (colName.equals("Distance")) {
					Float f = new Float(value);
					evt.distance = f.floatValue();
				} else if (colName.equals("Span Length")) {
					Double d = new Double(value);
					evt.spanLength = (float)d.doubleValue();
				} else if (colName.equals("Span Height")) {
					Double d = new Double(value);
					evt.spanHeight = (float)d.doubleValue();
				} else if (colName.equals("CP Contact")) {
					Double d = new Double(value);
					evt.cpContact = (float)d.doubleValue();
				} else if (colName.equals("CP Continuous")) {
					Double d = new Double(value);
					evt.cpContinuous = (float)d.doubleValue();
				} else if (colName.equals("Length")) {
					Double d = new Double(value);
					evt.dimx = (float)d.doubleValue();
				} else if (colName.equals("Width")) {
					Double d = new Double(value);
					evt.dimy = (float)d.doubleValue();
				} else if (colName.equals("Height")) {
					Double d = new Double(value);
					evt.dimz = (float)d.doubleValue();
				} else if (colName.equals("Anomaly")) {
					// "-", "0" and "n/a" mean no anomaly and leave any earlier value in place.
					if ((!value.equals("-")) && (!value.equals("0")) && (!value.toLowerCase().equals("n/a"))) {
						evt.anomaly = value;
					}
				} else if (colName.equals("Comment")) {
					// Adds a separator only once the comment holds more than one character.
					if (evt.comments.length() > 1) evt.comments += "; ";
					evt.comments+=value;
				}
				return null;
			} catch (Exception e) {
				// Each branch assigns only after parsing succeeds, so a failed column leaves its
				// field untouched.
				return "error parsing " + colName;
			}
		}
		
	
		/** Uses ecodes to work out stats **/
		public void computeStatistics() {
			
			// Anomaly names already counted, so several events sharing one anomaly add only one to
			// the totals.
			Vector anoms = new Vector();
			
			// A code of "-1" means none was found. The exposure code is used in preference to the
			// burial code.
			String exposureCode = eCodes.findPrimaryCode("exposure");
			String burialCode = eCodes.findPrimaryCode("burial");
			
			// Count up some stuff...
			numSpans = 0;
			numDebris = 0;
			numDamage = 0;		
			numFJ = 0;
			numInterv = 0;
			numAnode = 0;
			numAnoms = 0;
			numAnomSpans = numAnomDebris = numAnomDamage = 0;
			numFeature = 0;
				
			spanLength = 0f;
			exposureLength = 0f;
			// Begins as the whole KP range and loses each gap found below.
			surveyLength = maxKP - minKP;
			surveySections = 1;
							
			int lastSectionStart = 0;
			
			int lastExposureStart = 0;
			int lastExposureEnd = 0;
			
			for (int lp = 0;lp<events.size();lp++) {
				event ev = item(lp);
				ecode code = ev.code;
				// Only start events are counted, so a start/end pair or continuing events count
				// once. One long name can match several of the word tests below.
				if (!code.isEnd() && ! code.isContinuing()) { // Count start events
					if (code.longName().toLowerCase().contains("field joint")) numFJ++;
					if (code.longName().toLowerCase().contains("anode")) numAnode++;
					if (code.longName().toLowerCase().contains("feature")) numFeature++;
					if (code.longName().toLowerCase().contains("intervention")) numInterv++;
					if (code.isDebris()) {
						numDebris++;
					} else if (code.isDamage()) {
						numDamage++;
					} else if ((code.isSpan()) && (!code.longName().toLowerCase().contains("touchdown")) && (!code.longName().toLowerCase().contains("scour"))) {
						numSpans++;
						if (ev.spanLength > 0f) {
							spanLength += ev.spanLength;
						}
					}
				}
			
				if (item(lp).isAnomaly()) {
					// check list of anomalies we have already found
					boolean found = false;
					for (int vec = 0;vec<anoms.size();vec++) {
						if (((String)anoms.elementAt(vec)).equals(item(lp).anomaly)) found = true;
					}
					if (!found) {
						numAnoms++;
						if (code.isSpan()) numAnomSpans++;
						if (code.isDebris()) numAnomDebris++;
						if (code.isDamage()) numAnomDamage++;
						anoms.add(item(lp).anomaly);
					}
				}
				if (lp>0) {
					event ev2 = item(lp-1);
					// Assumes events are in KP order. A jump of more than 0.2 km between
					// neighbours starts a new section, and the jump is taken out of the survey
					// length. For example, 10.0 to 10.5 removes 0.5 km.
					if ((ev.kp-ev2.kp)>0.2) { // 200m discrepancy = new section
						surveySections++;
						surveyLength-=ev.kp-ev2.kp;
						if (!exposureCode.equals("-1")) {
							// Closes an exposure still open at the gap, measuring only up to the
							// last event before the jump.
							if (lastExposureStart == lastSectionStart) {
								// exposure is at start of section
								exposureLength+=ev2.kp-item(lastSectionStart).kp;
							} else if (lastExposureStart > lastExposureEnd) {
								exposureLength+=ev2.kp-item(lastExposureStart).kp;
							}
						} else {
							// With only a burial code the logic is inverted: burial start closes
							// an exposure and burial end opens one.
							if (!burialCode.equals("-1")) {
								if (lastExposureStart == lastSectionStart) {
									// buried is at start of section
									exposureLength+=ev2.kp-item(lastSectionStart).kp;
								} else if (lastExposureStart > lastExposureEnd) {
									exposureLength+=ev2.kp-item(lastExposureStart).kp;
								}
							}
						}
						// After a gap the new section counts as an exposure start, so it is
						// measured from its first event.
						lastSectionStart = lp;
						lastExposureStart = lp;
					}
				}	
				
				if (!exposureCode.equals("-1")) {
					if (code.getPri().equals(exposureCode)) {
						if (code.isStart()) {
							// A repeated exposure start keeps the earlier start until an end has
							// been seen.
							if (lastExposureEnd >= lastExposureStart) {
								lastExposureStart = lp;
							}
						} else if (code.isEnd()) {
							exposureLength+=ev.kp-item(lastExposureStart).kp;
							lastExposureEnd = lp;
						}
					}
				} else if (!burialCode.equals("-1")) {
					if (code.getPri().equals(burialCode)) {
						if (code.isStart()) {
							exposureLength+=ev.kp-item(lastExposureStart).kp;
							lastExposureEnd = lp;
						} else if (code.isEnd()) {
							lastExposureStart = lp;
						}
					}
				}
			}

			if (!exposureCode.equals("-1")) {
				// find last exposure event
				if (lastExposureStart == 0 && lastExposureEnd == 0) {
					// everything is exposed
					exposureLength = surveyLength;
				} else {
					// An exposure still open after the last event runs on to maxKP.
					if (lastExposureStart > lastExposureEnd) {
						exposureLength+=(double)(maxKP-item(lastExposureStart).kp);
					}
				}
			} else if (!burialCode.equals("-1")) {
				// find last exposure event
				if (lastExposureStart == 0 && lastExposureEnd == 0) {
					// everything is exposed
					exposureLength = surveyLength;
				} else {
					if (lastExposureStart > lastExposureEnd) {
						exposureLength+=(double)(maxKP-item(lastExposureStart).kp);
					}
				}
			}
			
		}
	
		/** checks to see if area beween two KPs is surveyed, gap and tolerance are in metres. Returns:
		 *    0 - not surveyed
		 *    1 - partially surveyed
		 *    2 - fully surveyed
		 */  
		public int checkSurveyed(float minKP, float maxKP, double gap, double tolerance) {		
			// look for first item after minKP
			int start = -1;
			int end = -1;
			boolean gapsFound = false;
			boolean tolerancesOK = true;
			for (int lp = 0;lp<events.size();lp++) {
				if (item(lp).kp>=minKP) {
					start = lp;
					break;
				}
			}
			if (start == -1) return 0;			
			// KPs are in km while gap and tolerance are in metres, hence the factor of 1000. The
			// start still passes if the event just before minKP lies within tolerance of it.
			if (((double)(item(start).kp-minKP))*1000 >= tolerance) tolerancesOK = false;
			if (start>0) if (((double)(minKP-item(start-1).kp))*1000 <= tolerance) tolerancesOK = true;
			float lastKP = item(start).kp;
			for (int lp = start;lp<events.size();lp++) {
				// For example, events at 1.000 and 1.012 with a gap of 10 m count as a gap.
				if (((double)(item(lp).kp-lastKP))*1000 > gap) {
					gapsFound = true;
				}
				if (item(lp).kp>=maxKP) {
					end = lp;
					break;
				}
				lastKP = item(lp).kp;
			}
			if (end == -1) {
				// survey not completed
				lastKP = item(events.size()-1).kp;
				// When the data stops before maxKP, the result is 2 whenever the last event is
				// within tolerance, whatever gaps were found.
				if (((double)(maxKP-lastKP))*1000 <= tolerance) {
					return 2;
				}
				return 1;
			}
			if ((!gapsFound) && (tolerancesOK)) {
				if (Math.abs(item(end).kp - maxKP)*1000.0 <= tolerance) {
					return 2;
				}
				if (Math.abs(maxKP - item(end-1).kp)*1000.0 <= tolerance) {
					return 2;
				}
				return 1;
			}
			return 1;
		}
	
		
		/** Creates DoB records for runs of DoB < shallow at least 4m long and exposure records for DoB <= 0
		 * @param shallow
		 */
		public void createDoBevents(double shallow) {
			// New events are gathered separately so the loop over events is not disturbed by
			// insertions.
			eventList elist = new eventList();
			int stExposure = -1;
			int stShallow = -1;
			double minDoB = 9.0;
			for (int lp = 0;lp<events.size();lp++) {
				event evt = item(lp);
				if (evt.dob < shallow) {
					if (evt.dob < minDoB) {
						minDoB = evt.dob;
					}
					if (stShallow == -1) {
						stShallow = lp;
						minDoB = evt.dob; 
					}
				} else {
					if (stShallow != -1) {
						float length = (float)((evt.kp-item(stShallow).kp)*1000.0);
						// Runs shorter than 4 m are dropped. Length runs from the first shallow
						// event to the first event back above shallow, e.g. KP 2.000 to 2.0045
						// gives 4.5 m.
						if (length >= 4f) {
							event newevt = new event();
							newevt.copy(item(stShallow),item(stShallow).kp,new ecode("10","7","1"));
							newevt.dimx = length;
							// Truncated to whole centimetres, so 0.237 m gives 23cm.
							newevt.comments = "Minimum DoB " + (int)(minDoB * 100) + "cm";
							elist.events.add(newevt);
							newevt = new event();
							newevt.copy(evt,evt.kp,new ecode("10","7","2"));
							newevt.comments = "Minimum DoB " + (int)(minDoB * 100) + "cm";
							newevt.dimx = length;
							elist.events.add(newevt);
							minDoB = 9.0;
						}
					}
					stShallow = -1;
				}
				// Exposure runs have no minimum length. A run still open at the end of the list
				// produces no events.
				if (evt.dob<=0) {
					if (stExposure == -1) stExposure = lp;
				} else {
					if (stExposure != -1) {
						float length = (float)((evt.kp-item(stExposure).kp)*1000.0);
						event newevt = new event();
						newevt.copy(item(stExposure),item(stExposure).kp,new ecode("7","1","-1"));
						newevt.dimx = length;
						elist.events.add(newevt);
						newevt = new event();
						newevt.copy(evt,evt.kp,new ecode("7","2","-1"));
						newevt.dimx = length;
						elist.events.add(newevt);
						stExposure = -1;
					}
				}
			}
			for (int lp = 0;lp<elist.events.size();lp++) {
				event ev = elist.item(lp);
				// Each new event goes where getInsertPosition places its KP.
				int insPosn = getInsertPosition(ev.kp);
				events.insertElementAt(ev,insPosn);
			} 	
			System.out.println("Made " + elist.events.size() + " events.");
		}
		
		/** returns true if start and end eastings are less than 10,000 km in distance from each other 
		 */
		public boolean navDataValid() {
			// Eastings are in metres, so 10,000 km is 10,000,000. With no data, minE and maxE keep
			// their starting values and this returns false.
			if (Math.abs(maxE - minE) < 10000000) return true;
			return false;
		}
		
		public int getYear() {return year;}
		public void setYear(int yr) {year = yr;}
		public String getType() {return type;}
		public String getFilename() {return filename;}
		public void setFilename(String flStr) {
			filename = flStr;
			// A null name leaves the previous type. The extension test ignores case.
			if (filename != null) {
				type = "dat";
				if (filename.toLowerCase().endsWith(".str")) type = "str";
				if (filename.toLowerCase().endsWith(".gpx")) type = "gpx";
				if (filename.toLowerCase().endsWith(".kml")) type = "kml";
				if (filename.toLowerCase().endsWith(".shp")) type = "shp";
				if (filename.toLowerCase().endsWith(".lfs")) type = "lfs";
				if (filename.toLowerCase().endsWith(".sss")) type = "sss";
				if (filename.toLowerCase().endsWith(".div")) type = "div";
				if (filename.toLowerCase().endsWith(".pig")) type = "pig";
				
			}
		}
		

		
		// Routine to load a Mavic drone .dat flight log
		public boolean loadMavicDrone(File fl, long startTime) {
			int posn = 0x80;
			int firstTick = 0;
			int recLen;
			int recType;
			int tickNum;
			int tick;
			byte[] decoded = new byte[40];			
			double kp = 0;
			try {
				if (!fl.getName().toLowerCase().endsWith(".dat")) return false;
				FileInputStream in = new FileInputStream(fl);
				FileChannel fileIn = in.getChannel();
				int bufflen = (int)fl.length();
				byte[] arr = new byte[bufflen];
				ByteBuffer byteBuffer = ByteBuffer.allocate(bufflen);
				fileIn.read(byteBuffer);
				byteBuffer.flip();
				byteBuffer.get(arr);
				fileIn.close();
				in.close();
				// header must contain "BUILD"
				if (!((arr[0x10]==0x42)&&(arr[0x11]==0x55)&&(arr[0x12]==0x49)&&(arr[0x13]==0x4c)&&(arr[0x14]==0x44))) {
					return false;
				}
				double lastE = -1;
				double lastN = -1;
				// Stops 0xa0 bytes short of the end so the header and payload reads stay inside
				// the buffer.
				while (posn<bufflen-0xa0) {
					if (arr[posn] != 0x55) {
						// skip forward to the next record marker
						try {
							// Running off the end of the buffer throws here and ends the load as a
							// success with the events read so far.
							for (int lp=1;lp<1000000;lp++) {
								if (arr[posn+lp] == 0x55) {
									posn = posn + lp;
									break;
								}
							}
						} catch (Exception e) {
							return true;
						}
					}
					recLen = (0xff & arr[posn+1]);
					recType = (0xff & arr[posn+3]);
					tickNum = dvCore.readLEInt(arr,posn+6);
					if (recType==0xcf) {
						tick = (0xff & tickNum);
						if (firstTick == 0) firstTick = tickNum;
						// payload is XOR-encoded with the low byte of the tick number
						for (int lp=0;lp<0x20;lp++) {
							int tmp = (0xff & arr[0xa+posn+lp]);
							decoded[lp] = (byte)(tmp ^ tick);
						}
						event evt = new event();
						// Ticks run at 600 per second, counted from the first position record, so
						// 1200 ticks later gives 2000 ms after startTime.
						long ms = (1000 * (tickNum - firstTick)) / 600;
						evt.dateTime = new Date(startTime+ms);						
						// Stored in radians. A zero or out-of-range value skips the record.
						evt.longitude = dvCore.readLEDouble(decoded,0) * 180 / Math.PI;
						if ((Math.abs(evt.longitude)>0) && (Math.abs(evt.longitude)<360)) {
							evt.latitude = dvCore.readLEDouble(decoded,8) * 180 / Math.PI;
							if ((Math.abs(evt.latitude)>0) && (Math.abs(evt.latitude)<360)){
								events.add(evt);
								computeEN(evt);
								// The first valid fix keeps KP 0; later fixes add straight-line
								// distance in km.
								if (lastE > 0) {
									kp += Math.sqrt((lastE - evt.e)*(lastE - evt.e)+(lastN - evt.n)*(lastN - evt.n))/1000;
									evt.kp = (float)kp; 
								}
								evt.bathy = (float)(dvCore.readLEFloat(decoded,0x10)/10.0);
								evt.code = eCodes.getCode(0);
								lastE = evt.e;
								lastN = evt.n;
								
							}							
						}						
					}
					posn += recLen;
				}
			} catch (Exception e) {
				// Events added before the failure stay in the list.
				e.printStackTrace();
				return false;
			}
			return true;
		}

// load events from a shape file and its dbf attributes, if any
private void loadShapefile(String directory, String myFile)
{
	int posn = 0;
	int part = 0;
	int contentLength = 0;
	double z = 0.0;
	double m = 0.0;
	event evt = null;

	geodesy = geodesyType.AUTOMATIC;
	if (eCodes.getClient().equals("ESB")) geodesy = geodesyType.EIRE;

	try
	{
		type = "shp";
		File fl = new File(directory + myFile);
		FileInputStream in = new FileInputStream(fl);
		FileChannel fileIn = in.getChannel();
		int bufflen = (int) fl.length();
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufflen);
		fileIn.read(byteBuffer);
		byteBuffer.flip();
		byte[] arr = new byte[byteBuffer.remaining()];
		byteBuffer.get(arr);
		int shapeType = 0;

		// The shape type is at byte 32 of the file header; the skips below pass the XY box (32), Z
		// range (16) and M range (16), so records start at byte 100.
		posn = 32;
		shapeType = dvCore.readLEInt(arr, posn);
		posn += 4;
		posn += 32;
		posn += 16;
		posn += 16;

		do
		{
			// Skip the big-endian record number.
			posn += 4;
			// Content length is stored big-endian in 16-bit words; doubling gives bytes, which the
			// M-block test below compares against.
			contentLength = dvCore.readBEInt(arr, posn) * 2;
			posn += 4;
			shapeType = dvCore.readLEInt(arr, posn);
			posn += 4;
			switch (shapeType)
			{
				case 0:
					posn += contentLength - 4;
					break;
				case 1:
					double e = dvCore.readLEDouble(arr, posn);
					posn += 8;
					double n = dvCore.readLEDouble(arr, posn);
					posn += 8;
					evt = new event(e, n, 0f, 0f, event.ptType.SINGLE_PT);
					events.addElement(evt);
					break;
				case 3:
				case 5: // polyline or polygon 
					posn += 32;
					int parts = dvCore.readLEInt(arr, posn);
					posn += 4;
					int reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					// Entries are the starting point index of each part; the extra trailing zero
					// keeps partSizes[part] in range once every part start has been matched, and
					// it equals no later p.
					int[] partSizes = new int[parts + 1];
					for (int p = 0; p < parts; p++)
					{
						partSizes[p] = dvCore.readLEInt(arr, posn);
						posn += 4;
					}
					part = 0;
					for (int p = 0; p < reclen; p++)
					{
						e = dvCore.readLEDouble(arr, posn);
						posn += 8;
						n = dvCore.readLEDouble(arr, posn);
						posn += 8;
						event.ptType ptType1;
						if (partSizes[part] != p) ptType1 = event.ptType.NORMAL;
						else
						{
							part++;
							if (shapeType == 3) ptType1 = event.ptType.END_PT;
							else ptType1 = event.ptType.POLYGON_END;
						}
						evt = new event(e, n, 0f, 0f, ptType1);
						events.addElement(evt);
					}
					break;
				case 8:
					posn += 32;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					for (int lp = 0; lp < reclen; lp++)
					{
						e = dvCore.readLEDouble(arr, posn);
						posn += 8;
						n = dvCore.readLEDouble(arr, posn);
						posn += 8;
						evt = new event(e, n, 0f, 0f, event.ptType.SINGLE_PT);
						events.addElement(evt);
					}
					break;
				case 11:
					e = dvCore.readLEDouble(arr, posn);
					posn += 8;
					n = dvCore.readLEDouble(arr, posn);
					posn += 8;
					z = dvCore.readLEDouble(arr, posn);
					posn += 8;
					m = dvCore.readLEDouble(arr, posn);
					posn += 8;
					evt = new event(e, n, (float) m, (float) z, event.ptType.SINGLE_PT);
					events.addElement(evt);
					break;
				case 13:
				case 15: // PolyLineZ or PolygonZ
					posn += 32;
					parts = dvCore.readLEInt(arr, posn);
					posn += 4;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					// Part start indices are skipped; only the record's final point gets an end
					// marker.
					posn += 4 * parts;
					double[] eVals = new double[reclen];
					double[] nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 16;
					double[] zVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						zVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					// Content size of a Z record without its M block: 4 type + 32 box + 4 + 4
					// counts + 4 per part + 16 per point + 16 Z range + 8 per Z. For example, 1
					// part and 2 points gives 60 + 4 + 48 = 112 bytes, so a longer record carries
					// M values.
					int size = 60 + (4 * parts) + (reclen * 24);

					// M values are optional, present only if the record is long enough
					double[] mVals = new double[reclen];
					if (contentLength > size)
					{
						posn += 16;
						for (int lp = 0; lp < reclen; lp++)
						{
							mVals[lp] = dvCore.readLEDouble(arr, posn);
							posn += 8;

						}
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						event.ptType ptType1;
						if (lp < reclen - 1) ptType1 = event.ptType.NORMAL;
						else
						{
							if (shapeType == 13) ptType1 = event.ptType.END_PT;
							else ptType1 = event.ptType.POLYGON_END;
						}
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], (float) zVals[lp], ptType1);
						events.addElement(evt);
					}
					break;
				case 18:
					posn += 32;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					eVals = new double[reclen];
					nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 16;
					zVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						zVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 16;
					mVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						mVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], (float) zVals[lp], event.ptType.SINGLE_PT);
						events.addElement(evt);
					}
					break;
				case 21:
					e = dvCore.readLEDouble(arr, posn);
					posn += 8;
					n = dvCore.readLEDouble(arr, posn);
					posn += 8;
					m = dvCore.readLEDouble(arr, posn);
					posn += 8;
					evt = new event(e, n, (float) m, 0f, event.ptType.SINGLE_PT);
					events.addElement(evt);
					break;
				case 23:
				case 25:
					posn += 32;
					parts = dvCore.readLEInt(arr, posn);
					posn += 4;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					posn += 4 * parts;
					eVals = new double[reclen];
					nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 16;
					mVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						mVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						event.ptType ptType1;
						if (lp < reclen - 1) ptType1 = event.ptType.NORMAL;
						else
						{
							if (shapeType == 23) ptType1 = event.ptType.END_PT;
							else ptType1 = event.ptType.POLYGON_END;
						}
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], 0f, ptType1);
						events.addElement(evt);
					}
					break;
				case 28:
					posn += 32;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					eVals = new double[reclen];
					nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 16;
					mVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						mVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], 0f, event.ptType.SINGLE_PT);
						events.addElement(evt);
					}
					break;
				case 31: // MultiPatch
					posn += 32;
					parts = dvCore.readLEInt(arr, posn);
					posn += 4;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					posn += 4 * parts;
					// MultiPatch stores a part-start array and a part-type array, both skipped.
					posn += 4 * parts;
					eVals = new double[reclen];
					nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 16;
					zVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						zVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 16;
					mVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						mVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], (float) zVals[lp], event.ptType.SINGLE_PT);
						events.addElement(evt);
					}
					break;
				default:
					dvCore.logger.severe("Error loading " + myFile + " bad shape type " + shapeType);
					return;
			}
			// Each record's last event updates the limits here, enough for the lat/long test
			// below; a null record passes the previous record's event again.
			if (evt != null) updateLimits(evt);
		} while (posn < bufflen);

		byteBuffer.clear();
		fileIn.close();
		in.close();

		// coordinates look like lat and long, so compute eastings and northings
		if (Math.abs(maxE) < 180.0 && Math.abs(maxN) < 180.0)
		{
			for (int lp = 0; lp < events.size(); lp++)
			{
				item(lp).latitude = item(lp).n;
				item(lp).longitude = item(lp).e;
			}
			findGeodesyType();
			for (int lp = 0; lp < events.size(); lp++)
			{
				computeEN(item(lp));
			}
			clearLimits();  // the degrees give way to the eastings and northings below
		}
		// every event, not only each record's last, is taken into the limits
		for (int lp = 0; lp < events.size(); lp++) updateLimits(item(lp));

		// now load the DBF file if it exists
		String dbf = filename.substring(0, filename.length() - 3) + "dbf";
		File dbfFile = new File(directory + dbf);
		if (dbfFile.exists() == false) return;
		Vector dbVec = dvCore.loaddBaseFile(directory + dbf);
		if (dbVec == null) return;
		// Element 0 is the field count; values follow row after row and are handed out `fields`
		// per event in event order, so the nth event receives the nth group whether or not a
		// record produced several events.
		int fields = (Integer) dbVec.elementAt(0);
		int vposn = 1;
		int dbSize = dbVec.size();
		for (int lp = 0; lp < events.size(); lp++)
		{
			evt = item(lp);
			for (int fld = 0; fld < fields; fld++)
			{
				if (vposn < dbSize)
				{
					String str = (String) dbVec.elementAt(vposn++);
					// Exponent text is rewritten by Double, for example "1.5e+03" becomes
					// "1500.0".
					if (str.contains("e+"))
					{
						Double d = new Double(str);
						str = "" + d;
					}
					evt.comments += str;
					if (fld < fields - 1) evt.comments += ", ";
				}
			}
		}
	}
	catch (Exception ee)
	{
		ee.printStackTrace();
		dvCore.logger.severe("Error loading " + myFile);
		return;
	}
}
/**
 * Anomaly values that do not parse are skipped; with none parsed, or none above zero, this returns
 * 1.
 */
public int getNextUnusedNumber()
{
	int highAnom = 0;
	for (int lp = 0; lp < events.size(); lp++)
		try
		{
			Integer i = new Integer(item(lp).anomaly);
			if (highAnom < i) highAnom = i;
		}
		catch (Exception e)
		{
		}
	return highAnom + 1;
}
public long getFileTime()
{
	File fl = new File(directory + filename);
	try
	{
		// lastModified gives 0 for a missing file; -1 is returned only if the call throws.
		return fl.lastModified();
	}
	catch (Exception e)
	{
		return -1L;
	}
}
public boolean hasBathy()
{
	// The 1000 and -1000 defaults are non-zero, so this returns true unless both limits have been
	// set to zero.
	if (minDepth != 0f) return true;
	if (maxDepth != 0f) return true;
	return false;
}
public boolean hasDoB()
{
	for (int lp = 0; lp < events.size(); lp++)
		if (item(lp).dob != 0f) return true;
	return false;
}
public event findEndOfPair(int startIndex)
{
	try
	{
		event startEvt = item(startIndex);
		String pri = startEvt.code.getPri();
		String sec = startEvt.code.getSec();
		// A start code whose short name contains "start" pairs on the primary code alone; any
		// other code also needs the secondary code to match. Any exception yields null.
		boolean matchSecondary = !startEvt.code.shortName().toLowerCase().contains("start");

		for (int lp = startIndex + 1; lp < events.size(); lp++)
		{
			event evt = item(lp);
			if (evt.code.isEnd() && evt.code.getPri().equals(pri))
			{
				if (!matchSecondary) return evt;
				if (evt.code.getSec().equals(sec)) return evt;
			}
		}
		return null;
	}
	catch (Exception e)
	{
		return null;
	}
}
public int importDXF(File inputFile, int year)
{
	int polylines = 1;
	boolean doneHeader = false;
	boolean eDone = false;
	double e = 0;
	double n = 0;
	double lastE = 0;
	double lastN = 0;
	double kp = 0;

	try
	{
		FileReader fr = new FileReader(inputFile);
		BufferedReader is = new BufferedReader(fr);

		String str = is.readLine();
		while (str != null)
		{
			if (doneHeader)
			{
				try
				{
					Double d = new Double(str.trim());
					double val = (double) d;
					// Values of 1000 or less are dropped, so pairing relies on each larger number
					// alternating easting, then northing.
					if (val > 1000) // ignore small numbers
					{
						if (eDone == false)
						{
							e = val;
							eDone = true;
						}
						else
						{
							n = val;
							eDone = false;
							event evt = new event();
							evt.e = e;
							evt.n = n;
							evt.kp = (float) kp;
							if (events.size() > 0) // add distance from last one
							{
								// Adds straight-line distance in km, for example 3000 m east and
								// 4000 m north gives 5 km.
								evt.kp += (float) Math.sqrt((lastE - e) * (lastE - e) + (lastN - n) * (lastN - n)) / 1000f;
							}
							kp = evt.kp;
							lastE = evt.e;
							lastN = evt.n;
							events.add(evt);
						}
					}
				}
				catch (Exception e1)
				{

				}

			}
			if (str.contains("POLYLINE")) // new polyline
			{
				// The first POLYLINE only ends the header; each later one saves the current line
				// and starts a new file.
				if (!doneHeader) doneHeader = true; // ignore first reference to polyline
				else
				// if not header then create new file
				if (events.size() > 0)
				{
					save();
					reset();
					lastE = 0;
					lastN = 0;
					kp = 0;
					// we now need to make up a new .dat file name
					filename = filename.substring(0, filename.length() - 8);
					filename = filename.substring(0, filename.lastIndexOf("_"));
					filename += "_" + (++polylines) + "_" + year + ".dat"; // name of new file
				}
			}

			str = is.readLine();
		}
		// save the current polyline
		save();
		is.close();
		fr.close();
		// Also returned, with the count reached so far, after a read error.
		return polylines;
	}
	catch (Exception ex)
	{
		dvCore.logger.severe("Error reading DXF file " + inputFile.getName());
		ex.printStackTrace();
	}
	return polylines;
}

public void mergeTimeOrder(eventList elist)
{
	for (int lp = 0; lp < elist.events.size(); lp++)
	{
		int pos = getInsertPosition(elist.item(lp).dateTime);
		events.insertElementAt(elist.item(lp), pos);
	}
	// Inserted events carry their old KP, so KP is rebuilt from zero over the merged order.
	recomputeKP(0f);
}
public void recomputeKP(float startKP)
{
	double dx, dy;
	double lastE = item(0).e;
	double lastN = item(0).n;
	float lastKP = startKP;
	item(0).kp = startKP;
	for (int lp = 1; lp < events.size(); lp++)
	{
		event evt = item(lp);
		dx = lastE - evt.e;
		dy = lastN - evt.n;
		// KP is in km: 600 m between points adds 0.6.
		lastKP = evt.kp = (float) (lastKP + Math.sqrt(dx * dx + dy * dy) / 1000.0);
		lastE = evt.e;
		lastN = evt.n;
	}

}
public void computeSpeedsHeading()
{
	double dx, dy;

	for (int lp = 0; lp < events.size() - 1; lp++)
	{
		event e1 = item(lp);
		event e2 = item(lp + 1);
		double dt = (e2.dateTime.getTime() - e1.dateTime.getTime()) / 1000.0; // in seconds
		// Equal timestamps would divide by zero; two seconds is used instead.
		if (dt == 0) dt = 2;

		// KP difference in km times 1000 over seconds gives metres per second: 0.01 km in 5 s is 2
		// m/s. The last event's speed is never set here.
		float speed = (float) Math.abs(1000.0 * (e2.kp - e1.kp) / dt);
		e1.speed = speed;
		if (speed > maxSpeed) maxSpeed = speed;

		dx = e2.e - e1.e;
		dy = e2.n - e1.n;
		if (dy == 0)
		{
			e1.dummy2 = 90f;
			if (dx < 0) e1.dummy2 = 270f;
		}
		else
		{
			// Heading in degrees clockwise from north: dx 1, dy -1 gives atan(-1) = -45, plus 180
			// = 135.
			e1.dummy2 = (float) (Math.atan(dx / dy) * 180 / Math.PI);
			if (dy < 0) e1.dummy2 += 180f;
		}
		if (e1.dummy2 < 0) e1.dummy2 += 360f;
	}
	// smooth out single-point speed spikes
	for (int lp = 0; lp < events.size() - 2; lp++)
	{
		// A middle speed differing by more than 4 from both neighbours becomes their average;
		// earlier replacements feed later tests, and maxSpeed was already taken before smoothing.
		if ( (Math.abs(item(lp).speed - item(lp + 1).speed)) > 4.0f && (Math.abs(item(lp + 1).speed - item(lp + 2).speed)) > 4.0f)
			item(lp + 1).speed = (item(lp).speed + item(lp + 2).speed) / 2f;
	}
}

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
            // Alignment 7 with \pos(20,y) places each line by its top-left corner. The RRGGBB colour
            // is written as ASS's &HBBGGRR.
            String c = prefs.ovlyColour;
            bw.write("Style: F1, arial," + prefs.ovlyHgt +",&H" + c.substring(4, 6) + c.substring(2, 4) + c.substring(0, 2) + ",7,0\n");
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
                return "E:" + form.format(evt.e) + " N:" + form.format(evt.n);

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
