/*
 * Tests for reading and writing event lists in several survey formats, each on a small file the
 * test writes to a temporary directory. setUp must run first: it points the shared dvCore.codebase
 * at the temporary folder, creates the asset folder and loads the shared code table, and the lists
 * built later depend on all three. Most tests either write bytes or text and load them through
 * eventList, or save an eventList and read it back with a fresh one. The same file then gets
 * checked field by field, or by its raw bytes at known offsets. A few tests cover nearby helpers:
 * shapefile and dBase parsing, KP routes, index CSV rows, code files, compression and exclusions.
 */
package data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utils.dvCore;

/**
 * Event list readers and writers, each on a small file written here.
 */
class EventFilesTest {

	/**
	 * Folder name under the codebase where every event file is written, and the asset name passed
	 * to each eventList.
	 */
	static final String ASSET = "A1";
	/**
	 * Set by setUp to the codebase plus the asset folder, ending in a slash, so helpers can append
	 * a bare file name.
	 */
	static String dir;

	/**
	 * Runs once before all tests, so each run works in a new temporary codebase and leaves no
	 * files in the project.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		File base = Files.createTempDirectory("evt").toFile();
		dvCore.codebase = base.getPath() + "/";
		dvCore.logger = Logger.getLogger("test");
		dir = dvCore.codebase + ASSET + "/";
		new File(dir).mkdirs();
		// Relative path, so the tests must run from the project root for the shipped code table to
		// load; later tests compare codes with assertSame against this table.
		eCodes.codes = new eCodes("dist/system/dvCodes.csv");
		dataFileList.files = new dataFileList();
	}

	/**
	 * Writes text to a file in the asset folder, replacing any earlier file of that name.
	 */
	static void write(String name, String text) throws Exception {
		FileWriter fw = new FileWriter(dir + name);
		fw.write(text);
		fw.close();
	}

	/**
	 * Builds a new event with a non-default value in each field it sets, so a round trip that
	 * drops or mangles one of them fails in assertSameFields. Each call returns a fresh object, so
	 * tests may change it freely.
	 */
	static event fullEvent() {
		event ev = new event();
		ev.kp = 1.25f; ev.endkp = 1.5f; ev.code = eCodes.getCode("8", "1", "-1");
		// The deprecated Date constructor counts years from 1900 and months from zero, and uses
		// the local time zone.
		ev.dateTime = new Date(112, 4, 1, 10, 11, 12);
		ev.e = 450000.5; ev.n = 6100000.25; ev.latitude = 55.1; ev.longitude = -1.2;
		ev.sitrasE = 450010.0; ev.sitrasN = 6100020.0; ev.bathy = 35.5f; ev.dcc = 1.2f; ev.dob = 0.3f;
		ev.sd = 0.1f; ev.coverLocal = 0.4f; ev.coverMSB = 0.45f; ev.cpContact = -950f; ev.cpContinuous = -940f;
		ev.dimx = 2f; ev.dimy = 0.5f; ev.dimz = 0.4f; ev.distance = 3.5f; ev.spanLength = 100f;
		ev.spanHeight = 0.6f; ev.speed = 1.1f; ev.dummy2 = 270f; ev.clockPosition = 306; ev.videoChannel = 2;
		ev.numPictures = 2; ev.pictures = "a.jpg b.jpg"; ev.location = "TP"; ev.anomaly = "12";
		ev.comments = "span start, tidy"; ev.iconName = "pipe.png"; ev.iconX = 10; ev.iconY = 20;
		ev.set3Dposn("model1", 1.5, 2.5, 3.5); ev.join = event.ptType.END_PT;
		return ev;
	}

	/**
	 * Compares every public instance field of event by reflection. A new public field is checked
	 * without changing this helper, and object fields must match under their own equals.
	 */
	static void assertSameFields(event a, event b) throws Exception {
		for (Field f : event.class.getDeclaredFields()) {
			// Static and non-public fields are left out, since they are not part of one event's
			// saved state.
			if (Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) continue;
			assertEquals(f.get(a), f.get(b), f.getName());
		}
	}

	/**
	 * Saves a nearly empty event and a full one in the list's own .dat format, then expects both
	 * back with every public field unchanged.
	 */
	@Test
	void ownFormatRoundTripKeepsEveryField() throws Exception {
		eventList out = new eventList(ASSET, "PIPE1_route_12.dat", true);
		event nav = new event();
		nav.kp = 1.0f;
		nav.dateTime = new Date(112, 4, 1, 10, 0, 0);
		out.events.add(nav);
		out.events.add(fullEvent());
		assertTrue(out.save());

		// A second list reads the file from disk, so nothing carries over from the list that saved
		// it.
		eventList in = new eventList(ASSET, "PIPE1_route_12.dat");
		assertEquals(2, in.events.size());
		assertSameFields(nav, in.item(0));
		assertSameFields(fullEvent(), in.item(1));
	}

	@Test
	void badRecordIsReportedInLoadErrors() throws Exception {
		// First line has a non-numeric easting and second an unknown code; both records must still
		// load, with the problem recorded per event.
		write("PIPE2_route_12.dat", "1.0,0,-1,-1,01/05/2012 10:00:00,abc,6100000.0\n"
				+ "2.0,99,-1,-1,01/05/2012 10:00:01,450000.0,6100000.0\n");
		eventList in = new eventList(ASSET, "PIPE2_route_12.dat");
		assertEquals(2, in.events.size());
		assertTrue(in.item(0).loadErrors.contains("bad e 'abc'"));
		// The bad easting does not stop the rest of the line: the northing after it is still read.
		assertEquals(6100000.0, in.item(0).n);
		assertTrue(in.item(1).loadErrors.contains("bad code '99 -1 -1'"));
		// An unknown code falls back to the shared code at index 0, not to null.
		assertSame(eCodes.getCode(0), in.item(1).code);
	}

	@Test
	void visualSoftEvents() throws Exception {
		// Header line first, then one data line whose comment holds a comma; as the last column it
		// must stay whole.
		write("VSOFT_events_12.csv", "VWTimestamp,KP,Easting,Northing,Depth,Primary,Secondary,Tertiary,Anomaly,Comment\n"
				+ "2012-05-01 10:11:12,1.250,450000.5,6100000.25,35.5,8,1,-1,12,span start, tidy\n");
		eventList in = new eventList(ASSET, "VSOFT_events_12.csv");
		assertEquals(1, in.events.size());
		event ev = in.item(0);
		assertEquals(1.25f, ev.kp);
		assertEquals(450000.5, ev.e);
		assertEquals(6100000.25, ev.n);
		assertEquals(35.5f, ev.bathy);
		assertSame(eCodes.getCode("8", "1", "-1"), ev.code);
		assertEquals("12", ev.anomaly);
		assertEquals("span start, tidy", ev.comments);
		assertEquals(new Date(112, 4, 1, 10, 11, 12), ev.dateTime);
		// A record that parses cleanly leaves loadErrors null rather than an empty string.
		assertNull(ev.loadErrors);
	}

	@Test
	void sitrasReadAndWrittenBack() throws Exception {
		// Semicolon-separated: a header line, one full record and one with most fields empty,
		// which must load without errors.
		write("SITR1_12.obs", ";;1.0;PIPE1;2012;0.000;2.000;WGS84;16;WO1;WP1;Contractor;Vessel;ROV;Ref;Area;Note;\n"
				+ ";1.5;1.6;7;1;-1;01/05/2012;10:11:12;450000.0;6100000.0;450010.0;6100020.0;35.5;0.3;1.2;2.0;0.5;0.4;100.0;0.6;-950.0;-940.0;306;TP;12;exposed here;\n"
				+ ";1.7;0.0;0;-1;-1;01/05/2012;10:12:00;450100.0;6100100.0;;;36.0;;;;;;;;;;;;;;\n");
		eventList in = new eventList(ASSET, "SITR1_12.obs");
		assertEquals(2, in.events.size());
		event ev = in.item(0);
		assertSame(eCodes.getCode("7", "1", "-1"), ev.code);
		assertEquals(1.6f, ev.endkp);
		assertEquals(450010.0, ev.sitrasE);
		assertEquals(-940f, ev.cpContinuous);
		assertEquals(306, ev.clockPosition);
		assertEquals("exposed here", ev.comments);
		// dummy2 is expected to be 1 and 2 for the two records, not a value taken from the field
		// list.
		assertEquals(1f, ev.dummy2);
		assertEquals(2f, in.item(1).dummy2);
		assertNull(in.item(1).loadErrors);

		// Saving writes back the same file; reloading must give the same public fields for both
		// records, empty fields included.
		assertTrue(in.save());
		eventList again = new eventList(ASSET, "SITR1_12.obs");
		assertEquals(2, again.events.size());
		assertSameFields(in.item(0), again.item(0));
		assertSameFields(in.item(1), again.item(1));
	}

	@Test
	void ibisWrittenAndReadBack() throws Exception {
		// The IBIS type is chosen with setFileType before saving; the file name alone is not
		// relied on for writing.
		eventList out = new eventList(ASSET, "ABsPIPE1.011", true);
		event ev = fullEvent();
		ev.code = eCodes.getCode("7", "1", "-1");
		// Whole-number positions and values are set, and only the listed fields are checked after
		// reading back.
		ev.e = 450001; ev.n = 6100002; ev.dcc = 3; ev.cpContact = -950;
		out.events.add(ev);
		out.setFileType(eventList.ftype.IBIS);
		assertTrue(out.save());

		eventList in = new eventList(ASSET, "ABsPIPE1.011");
		assertEquals(1, in.events.size());
		event back = in.item(0);
		assertSame(ev.code, back.code);
		assertEquals(1.25f, back.kp);
		assertEquals(450001.0, back.e);
		assertEquals(6100002.0, back.n);
		assertEquals(35.5f, back.bathy);
		assertEquals(2f, back.dimx);
		assertEquals(0.4f, back.dimz);
		assertEquals(3.5f, back.distance);
		assertEquals("TP", back.location);
		assertEquals("12", back.anomaly);
		assertEquals(ev.dateTime, back.dateTime);
		assertEquals(-950f, back.cpContact);
		assertEquals(ev.comments, back.comments);
		assertNull(back.loadErrors);
	}

	@Test
	void ibisIsOneBytePerCharacter() throws Exception {
		// the COMMENTS field length of 255 and the degree sign each take one byte
		eventList out = new eventList(ASSET, "ABsPIPE2.011", true);
		event ev = fullEvent();
		ev.code = eCodes.getCode("7", "1", "-1");
		ev.comments = "bend at 45\u00b0";
		out.events.add(ev);
		out.setFileType(eventList.ftype.IBIS);
		assertTrue(out.save());
		// One 833-byte header plus one 370-byte record: a degree sign stored as two bytes would
		// make the file longer.
		assertEquals(833 + 370, new File(dir + "ABsPIPE2.011").length());
		assertEquals(ev.comments, new eventList(ASSET, "ABsPIPE2.011").item(0).comments);
	}

	@Test
	void pidmsHeaderLengthByteOver127() throws Exception {
		// 13 fields give a 449-byte header (0x01C1)
		int[] len = {10, 10, 10, 6, 8, 6, 5, 5, 3, 3, 3, 6, 40};
		// Header of 32 bytes, 13 field descriptors of 32 bytes and a terminator: 32 + 416 + 1 =
		// 449. Then two records of 116 bytes.
		byte[] b = new byte[449 + 2 * 116];
		// Header length 449 is stored low byte first as 0xC1, 0x01; the low byte is over 127, so
		// it must be read unsigned. Record length 116 is a leading space plus the field widths
		// summed: 10+10+10+6+8+6+5+5+3+3+3+6+40 = 115.
		b[0] = 3; b[4] = 2; b[8] = (byte) 0xC1; b[9] = 1; b[10] = 116; b[448] = 13;
		for (int f = 0; f < len.length; f++) {
			b[32 + f * 32] = (byte) ('A' + f); b[43 + f * 32] = 'C'; b[48 + f * 32] = (byte) len[f];
		}
		// Each record is a space, then the fields padded to their widths, in descriptor order; the
		// empty third code field gives -1 in the expected code.
		byte[] rec = String.format(" %-10s%-10s%-10s%-6s%-8s%-6s%-5s%-5s%-3s%-3s%-3s%-6s%-40s", "1.250", "450000.5", "6100000.2",
				"35.5", "19990501", "101112", "0.3", "1.2", "7", "1", "", "12", "exposed here").getBytes();
		System.arraycopy(rec, 0, b, 449, 116);
		// The same record is written twice, and only the first is checked.
		System.arraycopy(rec, 0, b, 449 + 116, 116);
		Files.write(new File(dir + "PIPE1_99.dat").toPath(), b);
		event ev = new eventList(ASSET, "PIPE1_99.dat").item(0);
		assertEquals(1.25f, ev.kp);
		assertEquals(6100000.2, ev.n);
		assertEquals(new Date(99, 4, 1, 10, 11, 12), ev.dateTime);
		assertSame(eCodes.getCode("7", "1", "-1"), ev.code);
		assertEquals("exposed here", ev.comments);
	}

	@Test
	void ibisBuriedBeforeFirstExposure() throws Exception {
		eventList out = new eventList(ASSET, "ABsPIPE3.011", true);
		// Three events: primary code 0 first, then 7 with secondaries 1 and 2.
		String[] secs = {"-1", "1", "2"};
		for (int lp = 0; lp < 3; lp++) {
			event ev = fullEvent();
			ev.kp = 1 + lp;
			ev.code = eCodes.getCode(lp == 0 ? "0" : "7", secs[lp], "-1");
			out.events.add(ev);
		}
		out.setFileType(eventList.ftype.IBIS);
		assertTrue(out.save());
		// BURIED is byte 109 of each 370-byte record after the 833-byte header
		byte[] b = Files.readAllBytes(new File(dir + "ABsPIPE3.011").toPath());
		// Expects 'T' for the first and third record and 'F' for the second.
		assertEquals("TFT", "" + (char) b[833 + 109] + (char) b[833 + 370 + 109] + (char) b[833 + 740 + 109]);
	}

	@Test
	void ibisRecordCountLeavesOutSpanEnds() throws Exception {
		eventList out = new eventList(ASSET, "ABsPIPE4.011", true);
		out.events.add(fullEvent());
		event end = fullEvent();
		end.kp = 1.5f;
		// Secondary 2 on primary 8 is expected to produce no record of its own.
		end.code = eCodes.getCode("8", "2", "-1");
		out.events.add(end);
		out.setFileType(eventList.ftype.IBIS);
		assertTrue(out.save());
		byte[] b = Files.readAllBytes(new File(dir + "ABsPIPE4.011").toPath());
		// File holds the header and one record, and header byte 4 holds the record count of 1, not
		// 2.
		assertEquals(833 + 370, b.length);
		assertEquals(1, b[4]);
	}

	@Test
	void ukooaPositions() throws Exception {
		// P1/90: lat 26-35, long 36-46, E 47-55, N 56-64, depth 65-70, day 71-73, time 74-79
		String p190a = String.format("%-25s%-10s%-11s%9.1f%9.1f%6.1f%3d%6s", "VLINE1", "550000.00N", "0013000.00W", 450000.0, 6100000.0, 35.5, 122, "101112");
		String p190b = String.format("%-25s%-10s%-11s%9.1f%9.1f%6.1f%3d%6s", "VLINE1", "550001.00N", "0013000.00W", 450300.0, 6100400.0, 36.0, 122, "101212");
		// A thirteen-character name then a 12-wide KP of 2.5 puts the latitude at column 26 again;
		// this line keeps its own KP and the default code.
		String p584 = String.format("%-13s%12.3f%-10s%-11s%9.1f%9.1f%6.1f%3d%6s", "PLINE1", 2.5, "550002.00N", "0013000.00E", 451000.0, 6101000.0, 37.0, 122, "101312");
		write("ABPIPE1.uka", "H0100 header\n" + p190a + "\n" + p190b + "\n" + p584 + "\nEOF\n");
		eventList in = new eventList(ASSET, "ABPIPE1.uka");
		assertEquals(3, in.events.size());
		event a = in.item(0), b = in.item(1), p = in.item(2);
		assertEquals(55.0, a.latitude, 1e-9);
		assertEquals(-1.5, a.longitude, 1e-9);
		assertEquals(450000.0, a.e);
		assertEquals(35.5f, a.bathy);
		// KP starts at 0 and grows by distance: the second point is 300 m east and 400 m north,
		// 500 m on, so 0.5.
		assertEquals(0f, a.kp);
		assertEquals(0.5f, b.kp, 1e-6);
		assertEquals(10, a.dateTime.getHours());
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(a.dateTime);
		// The three-digit day field is a day of the year, checked through Calendar rather than by
		// month and day.
		assertEquals(122, cal.get(java.util.Calendar.DAY_OF_YEAR));
		assertEquals(2.5f, p.kp);
		assertEquals(1.5, p.longitude, 1e-9);
		assertSame(eCodes.getCode(0), p.code);
		assertNull(a.loadErrors);
	}

	@Test
	void kmlPoints() throws Exception {
		// Coordinates are longitude, latitude and then depth, one tuple per line here.
		write("TRACK.kml", "<kml><Placemark><LineString>\n<coordinates>-1.5,55.0,10.5\n-1.4,55.1,11\n</coordinates>\n</LineString></Placemark></kml>\n");
		eventList in = new eventList(ASSET, "TRACK.kml");
		assertEquals(2, in.events.size());
		assertEquals(55.0, in.item(0).latitude);
		assertEquals(-1.4, in.item(1).longitude);
		assertEquals(10.5f, in.item(0).bathy);
		// tuples apart by spaces on one line are each a point
		write("LINE.kml", "<kml><Placemark><LineString>\n<coordinates>\n\t-1.5,55.0,10.5 -1.4,55.1,11 \n</coordinates>\n</LineString></Placemark></kml>\n");
		in = new eventList(ASSET, "LINE.kml");
		assertEquals(2, in.events.size());
		assertEquals(11f, in.item(1).bathy);
	}

	@Test
	void shapefileWrittenAndRead() throws Exception {
		eventList out = new eventList(ASSET, "SHAPE1.shp", true);
		for (int lp = 0; lp < 3; lp++) {
			// Each point gets easting, northing, KP and depth; updateLimits must run per event,
			// since the shapefile's bounding box comes from the list's limits.
			event ev = new event(450000.0 + lp * 10, 6100000.0 + lp * 20, 1.0f + lp, 30f + lp, event.ptType.SINGLE_PT);
			out.events.add(ev);
			out.updateLimits(ev);
		}
		// The last argument false saves in eastings and northings; the reader must return KP and
		// depth as well as the position.
		assertTrue(out.saveShapeFile(dir + "SHAPE1.shp", 0, false));
		eventList in = new eventList(ASSET, "SHAPE1.shp");
		assertEquals(3, in.events.size());
		assertEquals(450020.0, in.item(2).e);
		assertEquals(6100040.0, in.item(2).n);
		assertEquals(3.0f, in.item(2).kp);
		assertEquals(32f, in.item(2).bathy);
		// by latitude and longitude, the bounding boxes are in degrees too
		for (int lp = 0; lp < 3; lp++) {
			out.item(lp).longitude = -1.5 + lp * 0.01;
			out.item(lp).latitude = 55.0 + lp * 0.01;
		}
		assertTrue(out.saveShapeFile(dir + "SHAPE2.shp", 0, true));
		byte[] b = Files.readAllBytes(new File(dir + "SHAPE2.shp").toPath());
		// Shapefile header box starts at byte 36 with minimum X, which must be a longitude when
		// saving by latitude and longitude.
		assertEquals(-1.5, dvCore.readLEDouble(b, 36), "file's min X");
		// Record box begins at byte 112 (100 header, 8 record header, 4 shape type), so maximum Y
		// is at 112 + 24 = 136.
		assertEquals(out.item(2).latitude, dvCore.readLEDouble(b, 136), "record's max Y");
	}

	@Test
	void shapefilePointZkeepsMasKPandZasDepth() throws Exception {
		// one PointZ (type 11) record: X, Y, Z, M
		byte[] b = new byte[100 + 8 + 36];
		// Shapefile file code and, below, version 1000 and shape type 11, the header values the
		// reader checks.
		dvCore.writeBEInt(b, 0, 9994);
		// Lengths in shapefile headers count 16-bit words: 144 bytes gives 72, and the 36-byte
		// record gives 18.
		dvCore.writeBEInt(b, 24, b.length / 2);
		dvCore.writeLEInt(b, 28, 1000);
		dvCore.writeLEInt(b, 32, 11);
		dvCore.writeBEInt(b, 100, 1);
		dvCore.writeBEInt(b, 104, 18);
		dvCore.writeLEInt(b, 108, 11);
		dvCore.writeLEDouble(b, 112, 450000.0);
		dvCore.writeLEDouble(b, 120, 6100000.0);
		dvCore.writeLEDouble(b, 128, 42.0);
		dvCore.writeLEDouble(b, 136, 1.75);
		FileOutputStream fo = new FileOutputStream(dir + "POINT1.shp");
		fo.write(b);
		fo.close();
		eventList in = new eventList(ASSET, "POINT1.shp");
		assertEquals(1, in.events.size());
		assertEquals(1.75f, in.item(0).kp);
		assertEquals(42f, in.item(0).bathy);
	}

	/**
	 * Packs ints as 4 bytes and doubles as 8, little-endian, and trims to what was written; the
	 * 400-byte buffer caps a record's size.
	 */
	static byte[] rec(Object... vals) {
		ByteBuffer bb = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
		for (Object v : vals) {
			if (v instanceof Integer) bb.putInt((Integer) v); else bb.putDouble((Double) v);
		}
		return Arrays.copyOf(bb.array(), bb.position());
	}

	/**
	 * Wraps record contents in a shapefile header and record headers, writes the file and loads it
	 * through eventList.
	 */
	static eventList loadShape(String name, byte[]... recs) throws Exception {
		int size = 100;
		for (byte[] r : recs) size += 8 + r.length;
		byte[] b = new byte[size];
		dvCore.writeBEInt(b, 0, 9994);
		dvCore.writeBEInt(b, 24, size / 2);
		dvCore.writeLEInt(b, 28, 1000);
		// File shape type is taken from the last record's first int, so a null record can come
		// first.
		dvCore.writeLEInt(b, 32, dvCore.readLEInt(recs[recs.length - 1], 0));
		int posn = 100;
		for (int r = 0; r < recs.length; r++) {
			dvCore.writeBEInt(b, posn, r + 1);
			// Record numbers start at 1 and content lengths are in 16-bit words.
			dvCore.writeBEInt(b, posn + 4, recs[r].length / 2);
			System.arraycopy(recs[r], 0, b, posn + 8, recs[r].length);
			posn += 8 + recs[r].length;
		}
		Files.write(new File(dir + name).toPath(), b);
		return new eventList(ASSET, name);
	}

	@Test
	void shapefileNullRecordIsTypeOnly() throws Exception {
		// A null record is only its 4-byte type, and must add no event nor upset the point record
		// after it.
		eventList in = loadShape("NULL1.shp", rec(0), rec(1, 450000.0, 6100000.0));
		assertEquals(1, in.events.size());
		assertEquals(6100000.0, in.item(0).n);
	}

	@Test
	void shapefileLimitsHoldEveryPointInEastingsAndNorthings() throws Exception {
		// Polyline: box, one part, two points, part start 0, then the points. The list's minimum
		// easting must come from the points, not the zero box.
		eventList in = loadShape("PL1.shp", rec(3, 0.0, 0.0, 0.0, 0.0, 1, 2, 0, 450000.0, 6100000.0, 450010.0, 6100010.0));
		assertEquals(450000.0, in.minE, "a record's first point");
		// by longitude and latitude
		in = loadShape("PL2.shp", rec(3, 0.0, 0.0, 0.0, 0.0, 1, 2, 0, -1.5, 55.0, -1.4, 55.1));
		// With longitude and latitude points, the limits must hold the converted eastings and
		// northings of the events.
		assertEquals(in.item(0).e, in.minE);
		assertEquals(in.item(1).n, in.maxN);
	}

	@Test
	void shapefileZandMrangesAreTwoDoubles() throws Exception {
		// two points, Z 31 then 30, M 2.5 then 1.5, each block led by its min and max
		eventList in = loadShape("MPZ.shp", rec(18, 0.0, 0.0, 0.0, 0.0, 2, 450000.0, 6100000.0, 450010.0, 6100010.0,
				30.0, 31.0, 31.0, 30.0, 1.5, 2.5, 2.5, 1.5));
		// MultiPointZ: after the points, a Z min and max and then one Z per point, then an M min
		// and max and one M per point; depth comes from Z and KP from M.
		assertEquals(31f, in.item(0).bathy);
		assertEquals(30f, in.item(1).bathy);
		assertEquals(2.5f, in.item(0).kp);
		assertEquals(1.5f, in.item(1).kp);
		// PolyLineM, MultiPointM and a MultiPatch of one part
		in = loadShape("PLM.shp", rec(23, 0.0, 0.0, 0.0, 0.0, 1, 2, 0, 450000.0, 6100000.0, 450010.0, 6100010.0, 1.5, 2.5, 2.5, 1.5));
		// PolyLineM and MultiPointM carry only the M block after the points.
		assertEquals(1.5f, in.item(1).kp);
		in = loadShape("MPM.shp", rec(28, 0.0, 0.0, 0.0, 0.0, 2, 450000.0, 6100000.0, 450010.0, 6100010.0, 1.5, 2.5, 2.5, 1.5));
		assertEquals(1.5f, in.item(1).kp);
		in = loadShape("MPA.shp", rec(31, 0.0, 0.0, 0.0, 0.0, 1, 2, 0, 0, 450000.0, 6100000.0, 450010.0, 6100010.0,
				30.0, 31.0, 31.0, 30.0, 1.5, 2.5, 2.5, 1.5));
		// MultiPatch adds a part type after the part starts, then Z and M blocks as in
		// MultiPointZ.
		assertEquals(30f, in.item(1).bathy);
		assertEquals(1.5f, in.item(1).kp);
	}

	@Test
	void shapefileAttributesSkipDeletedRecords() throws Exception {
		// 100 records of one 99-character field; record 81 is deleted and spans the 8 KB read buffer's edge
		byte[] b = new byte[65 + 100 * 100];
		// dBase header of 65 bytes (32, one 32-byte field descriptor, a terminator), 100 records
		// of 100 bytes: a flag byte and a 99-character field.
		b[0] = 3; b[4] = 100; b[8] = 65; b[10] = 100; b[32] = 'V'; b[43] = 'C'; b[48] = 99; b[64] = 13;
		for (int r = 0; r < 100; r++) {
			// Record 81 starts at byte 65 + 8100 = 8165 and ends at 8264, so it crosses byte 8192.
			byte[] rec = ((r == 81 ? "*" : " ") + String.format("R%098d", r)).getBytes();
			System.arraycopy(rec, 0, b, 65 + r * 100, 100);
		}
		Files.write(new File(dir + "ATTR.dbf").toPath(), b);
		java.util.Vector v = dvCore.loaddBaseFile(dir + "ATTR.dbf");
		// One leading element besides the 99 records kept, so record 82 sits at index 82 once
		// record 81 is skipped.
		assertEquals(1 + 99, v.size());
		assertEquals(String.format("R%098d", 82), v.elementAt(82));
		assertEquals(String.format("R%098d", 99), v.lastElement());
	}

	@Test
	void dtsFileWithoutDateInNameFallsBackTo2017() {
		// A name without a date must still give the fallback year.
		assertEquals(2017, new dataFileList().parseDTSfile("trace.dts").year);
	}

	@Test
	void kpFile() throws Exception {
		// KP routes live under kpfiles in the codebase, not in the asset folder.
		new File(dvCore.codebase + "kpfiles/" + ASSET).mkdirs();
		FileWriter fw = new FileWriter(dvCore.codebase + "kpfiles/" + ASSET + "/route.kpz");
		fw.write("0.0,1000,2000\n1.0,2000,2000\n");
		fw.close();
		KPfile kpf = new KPfile(ASSET, "route.kpz");
		assertEquals(2, kpf.size());
		// Route points are KP, easting, northing; KP 0.25 on a 1000 m eastward leg gives 1000 +
		// 250 = 1250.
		position p = kpf.calcEN(0.25f, 0f);
		assertTrue(p.valid);
		assertEquals(1250.0, p.e, 1e-6);
		assertEquals(2000.0, p.n, 1e-6);
		// a north-south route at a part-metre easting: KP comes from the northing
		fw = new FileWriter(dvCore.codebase + "kpfiles/" + ASSET + "/north.kpz");
		fw.write("0.0,1000.5,2000\n1.0,1000.5,3000\n");
		fw.close();
		// Northing 2500 is halfway from 2000 to 3000, so KP 0.5, which the returned position is
		// expected to hold in e.
		position q = new KPfile(ASSET, "north.kpz").calcKPDCC(1010, 2500);
		assertTrue(q.valid);
		assertEquals(0.5, q.e, 1e-6);
	}

	@Test
	void indexStartTimeKeepsMilliseconds() {
		dataFile df = new dataFile("PIPE1_route_12.dat", dataFile.type.EVENTS);
		// A large value with three millisecond digits must survive saveCSV and parsing exactly.
		df.diameter = 1335867072123.0;
		dataFile back = new dataFile(df.saveCSV());
		assertEquals(df.diameter, back.diameter);
	}

	@Test
	void indexDescriptionWithCommaKeepsLaterColumns() {
		dataFile df = new dataFile("PIPE1_route_12.sss", dataFile.type.EVENTS);
		// A comma in the description must not shift later columns, so the survey type and diameter
		// still read back.
		df.description = "span start, tidy";
		dataFile back = new dataFile(df.saveCSV());
		assertEquals("GI", back.surveyType);
		assertEquals(df.diameter, back.diameter);
	}

	@Test
	void mandatoryFieldQC() {
		event ev = fullEvent();
		// A new ecode, not a shared one, so changing its mandatory rules touches no other test.
		ev.code = new ecode("8", "1", "-1");
		ev.code.MNDendkp = ev.code.NEVER;
		ev.code.MNDsideofpipe = ev.code.NEEDED;
		ev.location = "";
		// Without the flag doQC is expected to return an empty string even though the event breaks
		// two rules.
		assertEquals("", ev.doQC(false));
		String[] bits = ev.doQC(true).split(";");
		// Split on semicolons, eight parts: KP first, date and time second, the end KP message at
		// index 3 and side of pipe at index 7.
		assertEquals(8, bits.length);
		assertEquals(1.25f, Float.parseFloat(bits[0]));
		assertEquals("01/05/2012 10:11:12", bits[1]);
		assertEquals("Unexpected end KP", bits[3]);
		assertEquals("Mandatory side of pipe missing", bits[7]);
	}

	@Test
	void codesPastAShortLineAreLoadedAndNamed() throws Exception {
		// A comment line and a blank line between codes must not stop loading; longName joins the
		// parent's name and the code's own.
		write("codes.csv", "#company Test\n8,-1,-1,star.gif,0,0,0,0,0,0,0,0,0,Free span\n\n8,1,-1,star.gif,1,0,0,0,0,0,0,1,0,Start\n");
		try {
			eCodes.codes = new eCodes(dir + "codes.csv");
			assertEquals("Free span, Start", eCodes.getCode("8", "1", "-1").longName());
		} finally {
			// Restores the shipped table even when the assertion fails, since other tests look
			// codes up in it.
			eCodes.codes = new eCodes("dist/system/dvCodes.csv");
		}
	}

	@Test
	void compressedTextUnzipsBackByItsLatin1Bytes() throws Exception {
		// compress returns text whose Latin-1 bytes are a gzip stream, so one byte per character
		// rebuilds the compressed data.
		byte[] gz = dvCore.compress("KP 1.250 span start").getBytes("ISO-8859-1");
		assertEquals("KP 1.250 span start", new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(gz)).readAllBytes()));
	}

	@Test
	void mudMoundExclusionSavesAndLoadsBack() {
		exclusions list = new exclusions();
		// The true flag, 3.5 and 18.5 must come back through save and load as isMudMound, radius
		// and minDepth.
		list.add(new exclusion(338864, 5315404, 20f, 0, 0, 0, 3.5, true, 18.5f));
		list.save(dir);
		exclusions read = new exclusions();
		read.load(dir);
		assertTrue(read.item(0).isMudMound());
		assertEquals(3.5, read.item(0).radius);
		assertEquals(18.5f, read.item(0).minDepth);
	}
}
