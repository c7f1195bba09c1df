package data;

import com.elnevia.javawrapper.ElneViaV3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import utils.dvCore;

/*
 * Class   eventList.java
 *
 * Loads event files of several formats into a vector of event objects.
 */

public final class eventList {


	public enum ftype {PRISM, PIDMS, Sitras, IBIS, UKOOA, VisualSoft, Shapefile, GPX, TCX, KML};
	public enum geodesyType {AUTOMATIC, UKOS, EIRE, WGS84};

	private String filename;
	private String asset="";
	private String directory;
	private String identifier;
	private String type = "dat";
	private long loadTime = 0; //the time the event list was loaded

	private int year = 1970;
	private boolean unsavedChanges = false;
	private boolean isUmbilical = false;
	private boolean hasAnoms = false;
	private boolean hasHR = false;
	private boolean hasCAD = false;
	private ftype filetype;

	public float minKP, maxKP, minCP, maxCP;
	public float minDepth = 1000f, maxDepth = -1000f;
	public float minDoB = 1000f, 
			maxDoB = -1000f;
			public float maxSpeed = 0.0f;
			public double minE = 1e9, maxE = -1e9, minN = 1e9, maxN = -1e9;
			public double cesiumAngle = 0.0;
			public double cesiumLat = 0.0, cesiumLong = 0.0;
			public boolean hasYouTube = false;

			private String epsgHeader = "";

			private String header = "";
			private SitrasHeader sitrasHead;
			public   Vector <event> events = new Vector<event>();   
			private int surveySections = 1; 

			private double surveyLength = 0.0;
			private double spanLength = 0.0;
			private double exposureLength = 0.0;
			private int numSpans = 0, numDebris = 0, numDamage = 0;
			private int numFJ = 0, numAnode = 0, numInterv = 0;
			private int numAnomSpans = 0, numAnomDebris = 0, numAnomDamage = 0, numAnoms = 0;
			private int numFeature = 0;

			public geodesyType geodesy = geodesyType.AUTOMATIC;	
			public int longZone = -1;

			public char latZone = ' '; 	

			private final String elneviaKey = "YOUR_ELNEVIA_API_KEY";
			private ElneViaV3 w3wAPI = null;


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
					FileReader fr = new FileReader(assetDir+fname);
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
							is.skip((int)rec_bytes-1);
						else { // 
							try {
								check_len = is.read(inp_line,0,((int)rec_bytes)-1);
								if (check_len < ((int)rec_bytes)-1)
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
			    	  // Any line over six characters containing a comma is read as longitude,
			    	  // latitude and an optional height. Lines that fail to parse are dropped.
			    	  if (str.length() > 6 && str.contains(",")) {
			    		  try {
			    			  evt = new event();
			    			  str = str.replace("<coordinates>", "");
			    			  str = str.replace("</coordinates>", "");
			    			  String [] bits = str.split(",");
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
	
		}
