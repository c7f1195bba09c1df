package data;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import utils.dvCore;

public final class eventList {

	private String filename;
	private String directory;
	private String identifier;
	private long loadTime = 0L;
	private boolean unsavedChanges = false;

	public float minKP;
	public float maxKP;
	public float minDepth = 1000;
	public float maxDepth = -1000;
	public double minE = 1e9;
	public double maxE = -1e9;
	public double minN = 1e9;
	public double maxN = -1e9;
	private String epsgHeader = "";
	private String header = "";
	private SitrasHeader sitrasHead;

	private int year = 1970;

	public Vector<event> events = new Vector<event>();
	public geodesyType geodesy = geodesyType.AUTOMATIC;
	public int longZone = -1;
	public char latZone = ' ';
	private static int[] $SWITCH_TABLE$data$eventList$geodesyType;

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
			int wordSize = 98 + events.size() * 16;
			if (shapeType == 13) {
				wordSize += 4;
			}
			byte[] shape = new byte[wordSize * 2];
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
			dvCore.writeLEDouble(shape, posn, minE);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, minN);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, maxE);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, maxN);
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
			int recLength = 48 + events.size() * 16;
			if (shapeType == 13) {
				recLength += 4;
			}
			dvCore.writeBEInt(shape, posn, recLength);
			posn += 4;
			dvCore.writeLEInt(shape, posn, shapeType);
			posn += 4;
			dvCore.writeLEDouble(shape, posn, minE);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, minN);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, maxE);
			posn += 8;
			dvCore.writeLEDouble(shape, posn, maxN);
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
			switch ($SWITCH_TABLE$data$eventList$geodesyType()[geodesy.ordinal()]) {
			case 2:
				fw.write("#Geodesy UKOS\n");
				break;
			case 3:
				fw.write("#Geodesy Eire\n");
				break;
			case 4:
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
		String header = getIBISheader(this.events.size());

		try {
			FileWriter fw = new FileWriter(new File(directory + filename));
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
				if (evtCode.isStart() || evtCode.isContinuing()) {
					return true;
				}
				if (evtCode.isEnd()) {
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

}
