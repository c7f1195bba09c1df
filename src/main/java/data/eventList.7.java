package data;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Vector;

import utils.dvCore;

/** Contains a list of events, as well as stat data and so on
 */
public final class eventList {

	/** All the data now in a vector **/
	public Vector<event> events = new Vector<event>();

	/** Lowest KP **/
	public float minKP;
	
	/** Highest KP**/
	public float maxKP;

	/**
	 * Start reversed so that the first real easting replaces both.
	 */
	public double minE = 1E09;
	public double maxE = -1E09;

	private int surveySections = 1;
	private double surveyLength = 0.0;
	private double spanLength = 0.0;
	private double exposureLength = 0.0;
	private int numSpans = 0;
	private int numDebris = 0;
	private int numDamage = 0;
	private int numFJ = 0;
	private int numAnode = 0;
	private int numInterv = 0;
	private int numAnomSpans = 0;
	private int numAnomDebris = 0;
	private int numAnomDamage = 0;
	private int numAnoms = 0;
	private int numFeature = 0;
	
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
				event ev = (event)item(lp);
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
						if (((String)anoms.elementAt(vec)).equals(((event)item(lp)).anomaly)) found = true;
					}
					if (!found) {
						numAnoms++;
						if (code.isSpan()) numAnomSpans++;
						if (code.isDebris()) numAnomDebris++;
						if (code.isDamage()) numAnomDamage++;
						anoms.add(((event)item(lp)).anomaly);
					}
				}
				if (lp>0) {
					event ev2 = (event)item(lp-1);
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
								exposureLength+=ev2.kp-((event)item(lastSectionStart)).kp;
							} else if (lastExposureStart > lastExposureEnd) {
								exposureLength+=ev2.kp-((event)item(lastExposureStart)).kp;
							}
						} else {
							// With only a burial code the logic is inverted: burial start closes
							// an exposure and burial end opens one.
							if (!burialCode.equals("-1")) {
								if (lastExposureStart == lastSectionStart) {
									// buried is at start of section
									exposureLength+=ev2.kp-((event)item(lastSectionStart)).kp;
								} else if (lastExposureStart > lastExposureEnd) {
									exposureLength+=ev2.kp-((event)item(lastExposureStart)).kp;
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
							if (lastExposureEnd > lastExposureStart) {
								lastExposureStart = lp;
							}
						} else if (code.isEnd()) {
							exposureLength+=ev.kp-((event)item(lastExposureStart)).kp;
							lastExposureEnd = lp;
						}
					}
				} else if (!burialCode.equals("-1")) {
					if (code.getPri().equals(burialCode)) {
						if (code.isStart()) {
							exposureLength+=ev.kp-((event)item(lastExposureStart)).kp;
							lastExposureEnd = lp;
						} else if (code.isEnd()) {
							lastExposureStart = lp;
						}
					}
				}
			}

			if (!exposureCode.equals("-1")) {
				// find last exposure event
				if (lastExposureStart == 0) {
					// everything is exposed
					exposureLength = surveyLength;
				} else {
					// An exposure still open after the last event runs on to maxKP.
					if (lastExposureStart > lastExposureEnd) {
						exposureLength+=(double)(maxKP-((event)item(lastExposureStart)).kp);
					}
				}
			} else if (!burialCode.equals("-1")) {
				// find last exposure event
				if (lastExposureStart == 0) {
					// everything is exposed
					exposureLength = surveyLength;
				} else {
					if (lastExposureStart > lastExposureEnd) {
						exposureLength+=(double)(maxKP-((event)item(lastExposureStart)).kp);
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
			float lastKP = (float)item(start).kp;
			for (int lp = start;lp<events.size();lp++) {
				// For example, events at 1.000 and 1.012 with a gap of 10 m count as a gap.
				if (((double)(item(lp).kp-lastKP))*1000 > gap) {
					gapsFound = true;
				}
				if (item(lp).kp>=maxKP) {
					end = lp;
					break;
				}
				lastKP = (float)item(lp).kp;
			}
			if (end == -1) {
				// survey not completed
				lastKP = (float)((event)item(events.size()-1)).kp;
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
				event evt = (event)item(lp);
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
				event ev = (event)elist.item(lp);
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
		

		private String filename;
		
		/** The type of navigation file, taken from the filename extension:
		 *   dat (default), str, gpx, kml, shp, lfs, sss, div or pig
		 */
		private String type = "dat";
		
		private int year = 1970;
		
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
						if (firstTick == 0) firstTick = tick;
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
								computeEN(evt);
								// The first valid fix keeps KP 0; later fixes add straight-line
								// distance in km.
								if (lastE > 0) {
									kp += Math.sqrt((lastE - evt.e)*(lastE - evt.e)+(lastN - evt.n)*(lastN - evt.n))/1000;
									evt.kp = (float)kp; 
								}
								evt.bathy = (float)(dvCore.readLEFloat(decoded,0x10)/10.0);
								evt.code = eCodes.getCode(0);
								events.add(evt);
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
			
	}
