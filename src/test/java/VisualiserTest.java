/*
 * Drives the event viewer end to end: each test writes a two-point KP route and a 21-event file
 * into the test codebase, opens a simpleView on them, then reads and writes the embedded
 * visualiser's private fields and calls its private methods by reflection on the Swing event
 * thread. The shared static state in dvCore (main screen, user, fullVersion) and the eCodes and
 * dataFileList singletons is set before every test, and the saved main screen is put back
 * afterwards. Answers queued through Desk reply to the viewer's dialogs, so each call that asks a
 * question needs its answer queued first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.OSmap;
import data.StaticMapServer;
import data.dataFileList;
import data.eCodes;
import data.event;
import data.eventList;
import data.googleMap;
import data.mapFeature;
import testutil.Desk;
import utils.dvCore;

/**
 * The event viewer (simpleView holding a visualiser) opened on an event file and a KP file made
 * here: a straight route east from E 300000, N 600000 (British grid) with an event every 50 m.
 */
@Timeout(60)
class VisualiserTest {

	static final String ASSET = "VIS";
	static final String EVENTS = "PIPE1_route_12.dat";
	simpleView view;
	visualiser nv;
	/**
	 * Holds dvCore.mainScreen across a test, because data() clears it and close() has to restore
	 * it for other test classes.
	 */
	Object front;

	@BeforeEach
	void data() throws Exception {
		Desk.codebase();
		front = dvCore.mainScreen;
		dvCore.mainScreen = null;   // not the goProMain front end, which makes the viewer simple
		dvCore.setUser("dp");
		dvCore.fullVersion = true;
		// Loaded before the events are built, since eCodes.getCode in the loop below looks codes
		// up in this table.
		eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");
		dataFileList.files = new dataFileList();
		new File(dvCore.codebase + ASSET).mkdirs();
		new File(dvCore.codebase + "kpfiles/" + ASSET).mkdirs();
		FileWriter fw = new FileWriter(dvCore.codebase + "kpfiles/" + ASSET + "/PIPE1_route.kpz");
		// Route from KP 0.0 at E 300000 to KP 1.0 at E 301000 along N 600000, so one KP unit is
		// 1000 m and KP 0.25 lies at E 300250.
		fw.write("0.0,300000,600000\n1.0,301000,600000\n");
		fw.close();
		eventList el = new eventList(ASSET, EVENTS, true);
		el.geodesy = eventList.geodesyType.UKOS;
		// Twenty-one events, i = 0..20, each 0.05 KP and 50 m east of the last and one minute
		// later; only i = 10 (KP 0.5, E 300500) gets the 8/1 code, the rest 0/-1.
		for (int i = 0; i <= 20; i++) {
			event ev = new event();
			ev.kp = i * 0.05f;
			ev.dateTime = new Date(112, 4, 1, 10, i, 0);
			ev.e = 300000 + i * 50; ev.n = 600000; ev.bathy = 30;
			ev.code = eCodes.getCode(i == 10 ? "8" : "0", i == 10 ? "1" : "-1", "-1");
			el.events.add(ev);
		}
		// Saved before the viewer opens, as simpleView loads the file by asset and name.
		assertTrue(el.save());
		// Starts with no queued answers, so a dialog opened without one is closed unanswered.
		Desk.answerDialogs();
	}

	@AfterEach
	void close() throws Exception {
		if (view != null) Desk.onEdt(() -> view.dispose());
		dvCore.mainScreen = front;
	}

	/**
	 * Opens the viewer in line mode (pipe true) or map mode with the given KP file list, then
	 * polls every 50 ms for up to 200 rounds (about 10 s) until initDone is set and the first
	 * event list holds all 21 events; a timeout does not fail here, so a slow load shows up as a
	 * later assertion failure.
	 */
	void open(boolean pipe, String kpFiles) throws Exception {
		Desk.onEdt(() -> {
			view = new simpleView(ASSET, EVENTS, kpFiles, null, null, true, 0f, "", pipe, false, false);
			view.setSize(1100, 580);
			view.setVisible(true);
		});
		nv = view.nv;
		for (int i = 0; i < 200 && (!(Boolean) get("initDone") || events().isEmpty() || events().get(0).events.size() < 21); i++)
			Thread.sleep(50);
		Thread.sleep(300);
	}

	/**
	 * Reads a field declared on visualiser itself, not an inherited one, bypassing private access;
	 * set uses the same lookup.
	 */
	Object get(String name) throws Exception {
		Field f = visualiser.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(nv);
	}

	void set(String name, Object value) throws Exception {
		Field f = visualiser.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(nv, value);
	}

	/**
	 * Runs the first declared method whose name matches and whose parameters accept the arguments,
	 * on the event thread, and rethrows whatever invoke threw there; the order of
	 * getDeclaredMethods is unspecified, so with two fitting overloads either may run, and an
	 * exception from inside the method arrives wrapped in InvocationTargetException.
	 */
	Object call(String name, Object... args) throws Exception {
		for (Method m : visualiser.class.getDeclaredMethods())
			if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
				m.setAccessible(true);
				Object[] out = new Object[1];
				Exception[] err = new Exception[1];
				Desk.onEdt(() -> {
					try { out[0] = m.invoke(nv, args); } catch (Exception e) { err[0] = e; }
				});
				if (err[0] != null) throw err[0];
				return out[0];
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * A primitive parameter is compared through its wrapper, so call("zoomIn", 300) with a boxed
	 * Integer fits an int parameter, while a null argument fits only a reference parameter.
	 */
	static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) return false;
		for (int i = 0; i < args.length; i++) {
			Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	Vector<eventList> events() throws Exception {
		return (Vector<eventList>) get("events");
	}

	/**
	 * Sends a left-button press and release at the same point straight to the visualiser's
	 * listener methods, not through the AWT event queue.
	 */
	void click(int x, int y) throws Exception {
		Desk.onEdt(() -> {
			nv.mousePressed(new MouseEvent(nv, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
			nv.mouseReleased(new MouseEvent(nv, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	@Test
	void lineViewLoadsTheFilesStepsZoomsAndCentres() throws Exception {
		open(true, ASSET + "/PIPE1_route.kpz");
		assertEquals("PIPE", get("displayMode").toString());
		assertEquals(1, ((Vector<?>) get("kpfiles")).size());
		call("selectNextEvent");
		// snappedEvt is the index of the selected event in its list; next and previous move it by
		// one.
		assertEquals(1, get("snappedEvt"));
		call("selectPrevEvent");
		assertEquals(0, get("snappedEvt"));
		double zoom = (Double) get("psZoom");
		call("zoomIn", 300);
		assertTrue((Double) get("psZoom") > zoom);
		call("centreOnKP", 0.8, false);
		// the KP at the middle of the line view is the one asked for
		int xsize = (Integer) get("xsize");
		// getKP returns metres along the route, so KP 0.8 reads as 800; the allowed error is 1000
		// / psZoom, which shrinks as the zoom grows.
		assertEquals(800.0, (Double) call("getKP", xsize / 2), 1000 / (Double) get("psZoom"));
		// a click on the pixel of an event snaps to it
		int px = (Integer) call("getPix", 0.5 * 1000);
		click(px, 50);
		assertEquals(10, get("snappedEvt"));
		Desk.button(view, "Bar").doClick();
		assertEquals("BAR", get("displayMode").toString());
	}

	@Test
	void navClickSnapsOnlyWithinFortyPixelsBothWays() throws Exception {
		open(false, ASSET + "/PIPE1_route.kpz");
		assertEquals("NAV", get("displayMode").toString());
		set("navZoom", 0.5);
		int x = (Integer) call("getXpix", 300000.0), y = (Integer) call("getYpix", 600000.0);
		// Pixel to grid and back must land within 2 m of the first event's position.
		assertEquals(300000.0, (Double) call("getEasting", x), 2.0);
		assertEquals(600000.0, (Double) call("getNorthing", y), 2.0);
		click(x, y);
		assertEquals(0, get("snappedEvt"));
		// 60 px north of the first event: it is still the nearest, but too far away on screen
		click(x, y - 60);
		assertEquals(-1, get("snappedEvt"));
	}

	@Test
	void insertDeleteAndCommitToTheFile() throws Exception {
		open(true, "");
		// Selects list 0, event 2 (KP 0.1); the queued 0.125 answers insertEvent's prompt for the
		// new KP.
		call("setSnappedPt", 0, 2, false);
		Desk.answerDialogs("0.125");
		call("insertEvent");
		eventList el = events().get(0);
		// The new event lands right after the selected one, and its easting is placed on the route
		// at its KP: 300000 + 0.125 × 1000 = 300125.
		assertEquals(22, el.events.size());
		event added = el.item(3);
		assertEquals(0.125f, added.kp, 1e-6);
		assertEquals(300125.0, added.e, 0.5);
		call("deleteEvent");
		assertEquals(21, el.events.size());
		call("selectNextEvent");
		call("insertEvent");   // asks again: nothing queued, the box is closed and nothing added
		assertEquals(21, el.events.size());
		// 1.05 lies beyond the route's end at KP 1.0, and the insert is still accepted.
		Desk.answerDialogs("1.05");
		call("insertEvent");
		Desk.button(view, " Commit ").doClick();
		// Reloading from disk shows Commit wrote all 22 events to the file.
		assertEquals(22, new eventList(ASSET, EVENTS).events.size());
		assertTrue(Desk.messages.get(Desk.messages.size() - 1).contains("saved OK"));
	}

	@Test
	void trialVersionDoesNotCommit() throws Exception {
		open(true, "");
		// Cleared only after opening; data() sets it back to true for the next test.
		dvCore.fullVersion = false;
		String[] shown = new String[1];
		// Swing Timer actions run on the event thread every 100 ms; this one closes any showing
		// securityDialog and keeps its label text, so a dialog raised inside the Commit click is
		// dismissed.
		javax.swing.Timer closer = new javax.swing.Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof securityDialog && w.isShowing()) {
					shown[0] = Desk.find(w, JLabel.class).getText();
					w.dispose();
				}
		});
		closer.start();
		try {
			// The deletion changes only memory; the count of 21 read back from the file below
			// shows Commit did not save it.
			call("deleteEvent");
			Desk.onEdt(() -> Desk.button(view, " Commit ").doClick());
		} finally {
			closer.stop();
		}
		assertEquals("Trial Version", shown[0]);
		assertEquals(21, new eventList(ASSET, EVENTS).events.size());
	}

	@Test
	void functionsFilterAndFillNavigation() throws Exception {
		open(true, "");
		eventList el = events().get(0);
		// filterNth thins the list with the answer 120 but must keep the event carrying the 8/1
		// code, which the loop below looks for.
		Desk.answerDialogs("120");
		call("filterNth");
		int left = el.events.size();
		assertTrue(left < 21 && left > 5, "kept " + left);
		boolean span = false;
		for (event ev : el.events) span |= ev.code == eCodes.getCode("8", "1", "-1");
		assertTrue(span, "only navigation markers are removed");
		Desk.answerDialogs("10");
		call("fillNavGaps");
		// With a gap of 10, fillNavGaps adds more than 50 events along the 1000 m route.
		assertTrue(el.events.size() > left + 50);
		// An answer that is not a number ends with a message instead of an exception.
		Desk.answerDialogs("x");
		call("filterNth");
		assertEquals("Bad value entered.", Desk.messages.get(Desk.messages.size() - 1));
	}

	@Test
	void heightsEventsNeedsASurveyFile() throws Exception {
		// A .pig file holding the same 21 events is opened instead of the .dat file; only a
		// non-empty event list is awaited here, not initDone.
		eventList pig = new eventList(ASSET, "PIPE1_run_12.pig", true);
		pig.events.addAll(new eventList(ASSET, EVENTS).events);
		assertTrue(pig.save());
		Desk.onEdt(() -> {
			view = new simpleView(ASSET, "PIPE1_run_12.pig", "", null, null, true, 0f, "", true, false, false);
			view.setVisible(true);
		});
		nv = view.nv;
		for (int i = 0; i < 200 && events().isEmpty(); i++) Thread.sleep(50);
		Thread.sleep(300);
		call("setSnappedPt", 0, 0, false);
		JComboBox<?> heights = (JComboBox<?>) get("heightChoice");
		// Choosing Events needs profile data; with none, the viewer reports it and resets the
		// choice to index 0.
		Desk.onEdt(() -> heights.setSelectedItem("Events"));
		assertEquals("Not an ROV survey, no profile data.", Desk.messages.get(Desk.messages.size() - 1));
		assertEquals(0, heights.getSelectedIndex());
	}

	@Test
	void kpFilesMatchedByEventNameWhateverTheCase() throws Exception {
		open(false, "");
		// Renamed to another case and suffix after opening, so the reload has to match the KP file
		// to the event name without regard to case.
		new File(dvCore.codebase + "kpfiles/" + ASSET + "/PIPE1_route.kpz").renameTo(new File(dvCore.codebase + "kpfiles/" + ASSET + "/Pipe1_Route_v2.KPZ"));
		// The cast passes the empty array as one argument rather than as the varargs array.
		call("loadKPfiles", (Object) new File[0]);
		assertEquals(1, ((Vector<?>) get("kpfiles")).size());
		assertEquals("Added 1 new KP files.", Desk.messages.get(Desk.messages.size() - 1));
		// With the file already in kpfiles, a second load adds nothing.
		call("loadKPfiles", (Object) new File[0]);   // already loaded
		assertEquals(1, ((Vector<?>) get("kpfiles")).size());
	}

	@Test
	void osMapMissingIsReportedAndLeftOff() throws Exception {
		open(false, "");
		// With the map file gone, loadOSmap turns OSmapMode off and leaves osMap null.
		new File(dvCore.codebase + "system/OS_Open_Zoomstack.gpkg").delete();
		set("OSmapMode", true);
		call("loadOSmap");
		assertFalse((Boolean) get("OSmapMode"));
		assertNull(get("osMap"));
	}

	@Test
	void shippedOsMapDrawsLandSeaAndRoads() throws Exception {
		Desk.codebase();
		// Map of the shipped file centred on E 300000, N 600000; only the two layers added below
		// are drawn.
		OSmap map = new OSmap("OS_Open_Zoomstack.gpkg", 300000, 600000, 6000);
		assertTrue(map.exists());
		map.addLayer("land", mapFeature.featureType.Land, mapFeature.pointType.Polygon);
		map.addLayer("roads_national", mapFeature.featureType.RoadA, mapFeature.pointType.Line);
		assertEquals(2, map.getFeatures().size());
		// 400 x 400 image centred on the same point at 0.1 pixel per metre, so the road end at E
		// 299800, N 599800 is 200 m west and south: 20 px left and 20 px down from (200, 200), at
		// (180, 220).
		BufferedImage img = map.drawOSmap(false, 400, 400, 300000, 600000, 0.1);
		assertEquals(400, img.getWidth());
		assertEquals(OSmap.OSwhite, new Color(img.getRGB(30, 300)));
		assertEquals(OSmap.OSwaterColor, new Color(img.getRGB(350, 200)));
		// the national road ends at E 299800, N 599800
		assertEquals(new Color(8, 165, 104), new Color(img.getRGB(200 - 20, 200 + 20)));
	}

	@Test
	void googleMapTilesComeFromTheSetServer() throws Exception {
		Desk.codebase();
		StaticMapServer server = new StaticMapServer(0);
		// googleMap takes its request URL from this system property, pointed at the local server's
		// port; it is cleared in finally so no later test sees it.
		System.setProperty("googlemap.url", "http://localhost:" + server.getPort() + "/maps/api/staticmap");
		try {
			googleMap gm = new googleMap(null, ASSET, 300000, 600000, 1000, 1000, 800, eventList.geodesyType.UKOS, 'U', 30);
			BufferedImage img = gm.getImage();
			// The image is made of whole tiles 640 pixels wide.
			assertEquals(0, img.getWidth() % 640);
			assertEquals(gm.getWidthMetres(), gm.getHeightMetres());
			Color c = gm.getColour(gm.getCentreE(), gm.getCentreN());
			// The colour at the map centre must match what the local server serves, within 3 per
			// channel.
			assertEquals(52, c.getRed(), 3);
			assertEquals(84, c.getGreen(), 3);
			// away from the UK grid (no rotation) the tiles are sampled the same way
			gm = new googleMap(null, ASSET, 450000, 6100000, 1000, 1000, 800, eventList.geodesyType.WGS84, 'V', 31);
			c = gm.getColour(gm.getCentreE(), gm.getCentreN());
			assertEquals(52, c.getRed(), 3);
		} finally {
			System.clearProperty("googlemap.url");
			server.stop();
		}
	}

	@Test
	void recomputeKpFromPositionsThenPositionsFromKp() throws Exception {
		open(true, ASSET + "/PIPE1_route.kpz");
		eventList el = events().get(0);
		// Moves event 4 to 250 m along the route and 10 m north of its line at N 600000.
		el.item(4).e = 300250; el.item(4).n = 600010;
		Desk.answerDialogs(0);
		// recomputeKPDCC projects each event onto the KP route: E 300250 gives KP 0.25 and the 10
		// m northing offset a cross-course distance of magnitude 10; its sign is not checked.
		call("recomputeKPDCC");
		assertEquals(0.25f, el.item(4).kp, 1e-6);
		assertEquals(10f, Math.abs(el.item(4).dcc), 1e-4);
		assertEquals("Found 21 out of 21 points.", Desk.messages.get(Desk.messages.size() - 1));
		el.item(4).kp = 0.5f; el.item(4).dcc = 0;
		Desk.answerDialogs(0);
		// recomputeEN goes the other way: KP 0.5 with zero offset puts the event back on the line
		// at E 300500, N 600000.
		call("recomputeEN");
		assertEquals(300500.0, el.item(4).e, 1e-3);
		assertEquals(600000.0, el.item(4).n, 1e-3);
	}

	@Test
	void profileAndStructureButtonsOpenTheirViewersForTheEvent() throws Exception {
		open(true, "");
		// Event 4 carries no structure reference, so Structure only reports that, while Profiles
		// opens an xpViewer.
		call("setSnappedPt", 0, 4, false);
		Desk.onEdt(() -> Desk.button(view, "Structure").doClick());
		assertEquals("This event does not have a reference to a structure.", Desk.messages.get(Desk.messages.size() - 1));
		Desk.onEdt(() -> Desk.button(view, "Profiles").doClick());
		// Half a second for the profile viewer to appear before the open windows are scanned.
		Thread.sleep(500);
		boolean opened = false;
		for (Window w : Window.getWindows())
			if (w instanceof xpViewer && w.isShowing()) {
				opened = true;
				Desk.onEdt(() -> w.dispose());
			}
		assertTrue(opened);
	}
}
