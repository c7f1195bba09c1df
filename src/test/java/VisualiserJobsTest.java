/*
 * Reuses a VisualiserTest instance for its route data, viewer fields and reflective helpers get,
 * set, call and click. Each test thus reads and drives the visualiser's private state by name.
 * Dialogs and file choosers that a job opens are answered by Swing timers armed with onShown
 * before the click, and each timer acts once, on the first matching window. Pixel checks capture
 * the viewer's screen area with a Robot after a repaint. Each test starts from t.data() with the
 * message list cleared, and close stops every timer before t.close().
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.eCodes;
import data.event;
import data.eventList;
import testutil.Desk;
import utils.dvCore;

/**
 * More jobs of the event viewer, on the route made by VisualiserTest (21 events 50 m apart from
 * KP 0 at E 300000, N 600000): the riser and bar views, the graphs, wheel and scroll, editing, the
 * functions menu, the overlay dialog, the anomaly and picture buttons and linked views.
 */
@Timeout(60)
class VisualiserJobsTest {

	/**
	 * By default JUnit makes a new instance of the class for each test, so each test gets its own
	 * VisualiserTest.
	 */
	final VisualiserTest t = new VisualiserTest();
	final List<Timer> timers = new ArrayList<>();

	@BeforeEach
	void data() throws Exception {
		t.data();
		Desk.messages.clear();
	}

	@AfterEach
	void close() throws Exception {
		for (Timer tm : timers) tm.stop();
		t.close();
	}

	/** Acts on the next window shown that is of the type or holds a component of it. */
	void onShown(Class<?> type, Consumer<Window> act) {
		Timer tm = new Timer(100, null);
		tm.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (tm.isRunning() && w.isShowing() && (type.isInstance(w) || Desk.find(w, type) != null)) {
					tm.stop();
					act.accept(w);
				}
		});
		timers.add(tm);
		tm.start();
	}

	void open(String files, boolean pipe, boolean riser) throws Exception {
		Desk.onEdt(() -> {
			t.view = new simpleView(VisualiserTest.ASSET, files, "", null, null, true, 0f, "", pipe, riser, false);
			t.view.setSize(1100, 580);
			t.view.setVisible(true);
		});
		t.nv = t.view.nv;
		// Waits up to 200 × 50 ms = 10 s for initDone and loaded events without failing, then 400
		// ms more for painting. A slow load shows up in the test's own checks.
		for (int i = 0; i < 200 && (!(Boolean) t.get("initDone") || t.events().isEmpty()); i++)
			Thread.sleep(50);
		Thread.sleep(400);
	}

	/** What the viewer shows on the screen now. */
	BufferedImage screen() throws Exception {
		// The sleeps around the repaint let pending paints finish, so the capture shows the
		// current state rather than a half-drawn one.
		Thread.sleep(300);
		Desk.onEdt(() -> t.nv.repaint());
		Thread.sleep(300);
		return new Robot().createScreenCapture(new Rectangle(t.nv.getLocationOnScreen(), t.nv.getSize()));
	}

	static Color at(BufferedImage img, int x, int y) {
		return new Color(img.getRGB(x, y));
	}

	File write(String name, String text) throws Exception {
		return Files.writeString(new File(dvCore.codebase + name).toPath(), text).toFile();
	}

	/** Saves an event file of 21 navigation markers a minute apart, set up further by the caller. */
	void save(String name, BiConsumer<Integer, event> set) throws Exception {
		eventList el = new eventList(VisualiserTest.ASSET, name, true);
		for (int i = 0; i <= 20; i++) {
			event ev = new event();
			// Date(112, 4, 1, 10, i, 0) is 1 May 2012 at 10:i:00, since years count from 1900 and
			// months from 0.
			ev.dateTime = new Date(112, 4, 1, 10, i, 0);
			ev.code = eCodes.getCode("0", "-1", "-1");
			// The caller's setter runs after the defaults, so it may replace the time, as RIDE_12
			// does.
			set.accept(i, ev);
			el.events.add(ev);
		}
		assertTrue(el.save());
	}

	/** Picks the file in the chooser the job opens, as a user would. */
	void pick(File f) {
		onShown(JFileChooser.class, w -> {
			JFileChooser fc = Desk.find(w, JFileChooser.class);
			fc.setSelectedFiles(new File[] {f});   // sets the one file as well
			fc.approveSelection();
		});
	}

	JTextField field(String name) {
		try {
			return (JTextField) t.get(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	String lastMessage() {
		// Fails with an index error when no message has been recorded.
		return Desk.messages.get(Desk.messages.size() - 1);
	}

	void click(AbstractButton b) throws Exception {
		Desk.onEdt(() -> b.doClick());
	}

	@Test
	void riserViewDrawsTheRiserAndSnapsByDepth() throws Exception {
		// Depth runs 10, 5, 0 and on down to -90 m, so -10 is event 4 and -20 is event 6.
		save("RISER1_12.dat", (i, ev) -> ev.bathy = 10 - i * 5);
		open("RISER1_12.dat", false, true);
		assertEquals("RISER", t.get("displayMode").toString());
		screen();   // sized by its first paint
		t.call("centreOnDepth", -10.0, true);
		int x = (Integer) t.get("xsize") / 2;
		int y = (Integer) t.call("getDepthPix", -20.0);
		BufferedImage img = screen();
		// Ten pixels right of the centre column should be on the riser, and x 100 out in the sea,
		// both 3 px below the -20 m line.
		Color pipe = at(img, x + 10, y + 3), sea = at(img, 100, y + 3);
		assertTrue(pipe.getRed() == pipe.getBlue() && pipe.getRed() < 200, "the riser is grey: " + pipe);
		assertTrue(sea.getBlue() > sea.getRed() + 50, "the sea is blue: " + sea);
		t.click(x, y + 5);
		assertEquals(-20f, t.events().get(0).item((Integer) t.get("snappedEvt")).bathy);
		t.call("zoomIn", 300);   // centres on the snapped depth
		// After zooming, -20 m must sit at the vertical middle, with riserZoom as the allowed
		// pixel difference.
		assertEquals((Integer) t.get("ysize") / 2, (Integer) t.call("getDepthPix", -20.0), (Double) t.get("riserZoom"));
	}

	@Test
	void barViewDrawsABarPerFileAndSnapsInItsRow() throws Exception {
		t.open(true, "");
		click(Desk.button(t.view, "Bar"));
		BufferedImage img = screen();
		// On the 50 m route, position 250 is event 5 (250 / 50), which the click just right of it
		// snaps to. The bar is sampled at 220, y 25, inside the first file's row.
		Color bar = at(img, (Integer) t.call("getPix", 220.0), 25);
		assertEquals(new Color(160, 160, 160), bar);
		t.click((Integer) t.call("getPix", 250.0) + 5, 30);
		assertEquals(5, t.get("snappedEvt"));
		t.click((Integer) t.call("getPix", 300.0), 30 + 56);   // no second file: nothing changes
		assertEquals(5, t.get("snappedEvt"));
	}

	@Test
	void graphsOfSpeedHeightHeartAndCadenceInSimpleMode() throws Exception {
		save("RIDE_12.dat", (i, ev) -> {
			ev.kp = i * 0.05f;
			ev.e = 300000 + i * 50; ev.n = 600000;
			// Odd events come 10 s late, giving gaps of 30 s and 10 s in turn, such as 10:00:00,
			// 10:00:30, 10:00:40, 10:01:10, so the speed varies along the ride.
			ev.dateTime = new Date(112, 4, 1, 10, 0, i * 20 + (i % 2) * 10);
			// Depth cycles 20, 25, 30, coverLocal rises by 1 each event and coverMSB cycles 60 to
			// 63, so each graph has a shape to find.
			ev.bathy = 20 + i % 3 * 5; ev.coverLocal = 100 + i; ev.coverMSB = 60 + i % 4;
		});
		data.StaticMapServer maps = new data.StaticMapServer(0);
		// Port 0 lets the map server take any free port. The property points googlemap.url at it
		// and is cleared in finally.
		System.setProperty("googlemap.url", "http://localhost:" + maps.getPort() + "/maps/api/staticmap");
		try {
			// the goProMain front end makes the viewer simple; it is not started here (it would log in)
			java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			// allocateInstance makes a goProMain without running any constructor, so none of its
			// start-up runs.
			dvCore.mainScreen = ((sun.misc.Unsafe) f.get(null)).allocateInstance(goProMain.class);
			open("RIDE_12.dat", false, false);
			JComboBox<?> graph = (JComboBox<?>) t.get("speedChoice");
			assertTrue(graph.isShowing());
			t.call("setSnappedPt", 0, 0, false);
			Color[] curves = {Color.white, null, Color.red, Color.green};   // speed, height, heart, cadence
			// Mode m should show only curve m, except mode 5, which shows all four; index 0 of the
			// list is left out.
			for (int mode = 1; mode <= 5; mode++) {
				int m = mode;
				Desk.onEdt(() -> graph.setSelectedIndex(m));
				assertEquals(graph.getSelectedItem().toString().toUpperCase(), t.get("speedMode").toString());
				BufferedImage img = screen();
				Set<Color> column = new HashSet<>();
				int height = (Integer) t.get("speedYsize"), x = (Integer) t.call("getSpeedKPpix", 420.0);
				// A strip 9 px wide at position 420 is scanned from y 12 to the graph's bottom.
				for (int y = 12; y < height; y++) for (int dx = -4; dx <= 4; dx++) column.add(at(img, x + dx, y));
				for (int c = 0; c < 4; c++)
					if (curves[c] != null) assertEquals(m == c + 1 || m == 5, column.contains(curves[c]), m + " " + c);
				boolean earth = false;   // the height curve is a see-through earth colour over the blue
				for (Color c : column) earth |= c.getRed() > c.getBlue() && c.getGreen() > 60;
				assertEquals(m == 2 || m == 5, earth, "height in mode " + m);
			}
			t.call("setSnappedPt", 0, 1, false);
			Desk.onEdt(() -> t.nv.showSnapped(t.nv.getGraphics()));
			t.call("readAlphaFields");   // the X/Y/Z boxes show speed, heart rate and cadence here
			assertEquals(0f, t.events().get(0).item(1).dimy);
		} finally {
			System.clearProperty("googlemap.url");
			maps.stop();
		}
	}

	@Test
	void wheelAndScrollbarsMoveThroughTheEvents() throws Exception {
		t.open(true, "");
		java.awt.event.MouseWheelEvent down = new java.awt.event.MouseWheelEvent(t.nv, 0, 0, 0, 100, 100, 0, false,
				java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1);
		java.awt.event.MouseWheelEvent ctrlUp = new java.awt.event.MouseWheelEvent(t.nv, 0, 0,
				java.awt.event.InputEvent.CTRL_DOWN_MASK, 100, 100, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1);
		t.call("setSnappedPt", 0, 2, false);
		Desk.onEdt(() -> t.nv.mouseWheelMoved(down));
		// One notch down moves the snap from event 2 to event 3.
		assertEquals(3, t.get("snappedEvt"));
		double zoom = (Double) t.get("psZoom");
		Desk.onEdt(() -> t.nv.mouseWheelMoved(ctrlUp));
		// With Ctrl held, a notch up doubles psZoom and leaves the snap where it was.
		assertEquals(zoom * 2, (Double) t.get("psZoom"));
		assertEquals(3, t.get("snappedEvt"));
		JScrollBar xs = (JScrollBar) t.get("xscroll");
		Desk.onEdt(() -> xs.setValue(300));
		// The horizontal scrollbar's value becomes psXoff directly, here 300.
		assertEquals(300.0, (Double) t.get("psXoff"));
	}

	@Test
	void snappedEventShownThenEditedAndCommitted() throws Exception {
		t.open(true, "");
		// Event 4 is at KP 4 × 0.05 = 0.2 and E 300000 + 4 × 50 = 300200, logged at 10:04:00.
		t.call("setSnappedPt", 0, 4, true);
		Desk.onEdt(() -> t.nv.showSnapped(t.nv.getGraphics()));
		assertEquals("0.2000", field("kpText").getText());
		assertEquals("300200.00", field("eText").getText());
		assertEquals("10:04:00", field("timeText").getText());
		assertEquals("Navigation marker", ((JButton) t.get("codeBtn")).getText());
		// typed and committed in one go: a repaint in between shows the event's values again
		Desk.onEdt(() -> {
			field("depthText").setText("42.5");
			field("commentText").setText("anode");
			field("timeText").setText("10:04:30");
			Desk.button(t.view, " Commit ").doClick();
		});
		// The event is read back from the saved file, proving that the commit wrote it.
		event saved = new eventList(VisualiserTest.ASSET, VisualiserTest.EVENTS).item(4);
		assertEquals(42.5f, saved.bathy);
		assertEquals("anode", saved.comments);
		assertEquals(30, saved.dateTime.getSeconds());
		Desk.onEdt(() -> {
			field("commentText").setText("pump");
			// An unparsable KP rejects the whole commit, so the new comment is not applied either.
			field("kpText").setText("x");
			Desk.button(t.view, " Commit ").doClick();
		});
		assertTrue(Desk.messages.contains("Error parsing fields, changes not applied."));
		assertEquals("anode", t.events().get(0).item(4).comments);
	}

	@Test
	void latLongWordsAndStartTimeForTheSet() throws Exception {
		t.open(true, "");
		eventList el = t.events().get(0);
		onShown(latlongDialog.class, w -> {   // UTM zones run from 1 to 60
			Desk.find(w, JComboBox.class).setSelectedIndex(2);
			((JTextField) Desk.find(w, JComboBox.class).getParent().getComponent(8)).setText("61");
			Desk.button(w, "  OK  ").doClick();
		});
		click((JMenuItem) t.get("popLatLong"));
		assertEquals("Bad WGS84 longitude parameter.", lastMessage());
		// A rejected conversion leaves the latitudes untouched at 0.
		assertEquals(0.0, el.item(0).latitude);
		onShown(latlongDialog.class, w -> {
			Desk.find(w, JComboBox.class).setSelectedIndex(0);
			Desk.button(w, "  OK  ").doClick();
		});
		click((JMenuItem) t.get("popLatLong"));
		assertEquals("Lat/long updated. File not yet saved.", lastMessage());
		assertEquals(55.4, el.item(0).latitude, 0.2);
		assertEquals(-3.57, el.item(0).longitude, 0.05);
		// Longitude grows towards the route's end, as easting grows along it.
		assertTrue(el.item(20).longitude > el.item(0).longitude);
		event back = new event();   // WGS84, as an import takes it back onto the grid
		back.latitude = el.item(0).latitude; back.longitude = el.item(0).longitude;
		// Converting back must land within 1 m of the original grid point.
		el.computeEN(back);
		assertEquals(300000, back.e, 1);
		assertEquals(600000, back.n, 1);
		Desk.answerDialogs(JOptionPane.CANCEL_OPTION);   // not markers only: all 21
		click((JMenuItem) t.get("popW3W"));
		// The W3W message may come later, so it is polled for up to 10 s.
		for (int i = 0; i < 100 && !lastMessage().startsWith("W3W added"); i++) Thread.sleep(100);
		assertEquals("W3W added to comments. File not yet saved.", lastMessage());
		// Each comment becomes W3W followed by three lowercase words joined by dots, and
		// neighbouring events get different words.
		assertTrue(el.item(20).comments.matches("W3W [a-z]+\\.[a-z]+\\.[a-z]+"), el.item(20).comments);
		assertNotEquals(el.item(0).comments, el.item(1).comments);
		Desk.answerDialogs("01/05/2012 11:30:00");
		click((JMenuItem) t.get("popTime"));
		assertEquals("Times adjust, file has not been saved.", lastMessage());
		assertEquals(new Date(112, 4, 1, 11, 30, 0), el.item(0).dateTime);
		// The whole set shifts so that the first event starts at the time entered: 10:00 becomes
		// 11:30 and 10:20 becomes 11:50, keeping the minute spacing.
		assertEquals(new Date(112, 4, 1, 11, 50, 0), el.item(20).dateTime);
	}

	@Test
	void additionalKpFileChosenInTheOverlayDialogIsDrawn() throws Exception {
		t.open(false, "");
		// Two points 1 km apart, both 100 m north of the route at N 600100, form the extra KP
		// line.
		pick(write("extra.kpz", "0.0,300000,600100\n1.0,301000,600100\n"));
		onShown(overlayDialog.class, w -> {
			((JCheckBox) Desk.button(w, "Overlay KP files on nav screen")).setSelected(true);
			Desk.button(w, "Additional KP files").doClick();
			Desk.button(w, "  OK  ").doClick();
		});
		click(Desk.button(t.view, "Overlay"));
		assertEquals(2, ((java.util.Vector<?>) t.get("kpfiles")).size());   // and the route's own
		t.set("navZoom", 0.5);
		BufferedImage img = screen();
		// E 300500 is halfway along the extra line.
		assertEquals(new Color(10, 160, 10), at(img, (Integer) t.call("getXpix", 300500.0), (Integer) t.call("getYpix", 600100.0)));
	}

	@Test
	void mergeBathyNavigationAndCp() throws Exception {
		t.open(true, "");
		eventList el = t.events().get(0);
		t.call("setSnappedPt", 0, 0, false);
		// Columns 3, 4 and 6 carry KP, dob and bathy: KP 0.25 is event 5 (0.25 / 0.05), and KP 0.7
		// is event 14.
		pick(write("bathy.csv", "a,b,0.250,1.5,c,44.0\na,b,0.7,2.5,c,45.0\n"));
		click((JMenuItem) t.get("popBathyKP"));
		assertEquals("Merged for 2 out of 21 events.", lastMessage());
		assertEquals(44f, el.item(5).bathy);
		assertEquals(2.5f, el.item(14).dob);
		// Half a second after 10:07:00 still matches event 7.
		pick(write("bathy.txt", "2012/05/01 10:07:00.5 33.5\n"));
		click((JMenuItem) t.get("popBathyTime"));
		assertEquals("Merged for 1 out of 21 events.", lastMessage());
		assertEquals(33.5f, el.item(7).bathy);
		// a nav fix every 10 m from KP -0.002, 100 m east and 5 m north of the route
		StringBuilder nav = new StringBuilder();
		for (int i = 0; i <= 100; i++) {
			double kp = -0.002 + i * 0.01;
			// The last field, 5, is stored as dcc.
			nav.append(kp).append(',').append(300100 + kp * 1000).append(',').append(600005).append(",5\n");
		}
		pick(write("nav.csv", nav.toString()));
		click((JMenuItem) t.get("popMergeNav"));
		assertEquals("Merged for 21 out of 21 events.", lastMessage());
		// between the fixes at KP 0.048 and 0.058 the position is interpolated
		assertEquals(300150.0, el.item(1).e, 1e-3);
		assertEquals(600005.0, el.item(1).n, 1e-3);
		assertEquals(5f, el.item(1).dcc, 1e-4);
		// KP 0.1 is event 2 and KP 0.6 is event 12; the values are stored with their sign flipped.
		File cp = write("cp.csv", "0.1,-950\n0.6,-1010\n");
		onShown(cpDialog.class, w -> {
			Desk.find(w, JTextField.class).setText(cp.getPath());
			Desk.find(w, JComboBox.class).setSelectedIndex(0);
			Desk.button(w, "  OK  ").doClick();
		});
		click((JMenuItem) t.get("popCP"));
		assertEquals("CP merged for 2 out of 21 events.", lastMessage());
		assertEquals(950f, el.item(2).cpContinuous);
		assertEquals(1010f, el.item(12).cpContinuous);
		assertEquals(cp.getPath(), utils.prefs.cpMergeFile);
	}

	@Test
	void overlayDialogStartsFromTheViewersSettings() throws Exception {
		t.open(false, "");
		// Both settings are made before the dialog opens, to check that it starts from them.
		t.set("showGeoTiff", true);
		utils.prefs.showTextures = true;
		onShown(overlayDialog.class, w -> {
			JTable codes = Desk.find(w, JTable.class);
			// Only code row 1 is deselected; row 2 stays selected, as the filter shows below.
			codes.removeRowSelectionInterval(1, 1);
			Desk.button(w, "  OK  ").doClick();
		});
		click(Desk.button(t.view, "Overlay"));
		String[][] filter = (String[][]) t.get("codeFilter");
		assertEquals("false", filter[1][1]);
		assertEquals("true", filter[2][1]);
		assertTrue((Boolean) t.get("showGeoTiff"));
		assertTrue(utils.prefs.showTextures, "the multibeam viewer's settings are its own form's");
		// Reopened and cancelled, the dialog must show the saved filter: row 1 off, row 2 on.
		boolean[] shown = new boolean[2];
		onShown(overlayDialog.class, w -> {
			JTable codes = Desk.find(w, JTable.class);
			shown[0] = codes.isRowSelected(1);
			shown[1] = codes.isRowSelected(2);
			Desk.button(w, "Cancel").doClick();
		});
		click(Desk.button(t.view, "Overlay"));
		assertFalse(shown[0]);
		assertTrue(shown[1]);
	}

	@Test
	void anomaliesAndPicturesOfTheEvent() throws Exception {
		t.open(true, "");
		eventList el = t.events().get(0);
		t.call("setSnappedPt", 0, 2, false);
		click((JButton) t.get("anomsBtn"));
		assertEquals("There are no anomalies in this file.", lastMessage());
		click((JButton) t.get("pictureBtn"));
		assertEquals("No photos found", lastMessage());
		el.item(12).anomaly = "3";
		click((JButton) t.get("anomsBtn"));
		// With one anomaly, on event 12, the button snaps there and opens an anomSheet.
		assertEquals(12, t.get("snappedEvt"));
		boolean opened = false;
		for (Window w : Window.getWindows())
			if (w instanceof anomSheet && w.isShowing()) {
				opened = true;
				Desk.onEdt(() -> w.dispose());
			}
		assertTrue(opened);
		el.item(12).numPictures = 1;
		el.item(12).pictures = "dive12_0001.jpg";
		// Taken 1 s early to allow for file time stamps that are coarser than the clock.
		long before = System.currentTimeMillis() - 1000;
		click((JButton) t.get("pictureBtn"));
		File page = null;
		// The last dv_*.html in the listing that was modified since then is taken as the page.
		for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles())
			if (f.getName().startsWith("dv_") && f.getName().endsWith(".html") && f.lastModified() >= before) page = f;
		assertNotNull(page, "the picture page is written");
		assertTrue(new String(java.nio.file.Files.readAllBytes(page.toPath())).contains(el.getPictureDir() + "dive12_0001.jpg"));
	}

	@Test
	void linkedLineViewsFollowEachOthersKpAndZoom() throws Exception {
		visualiser[] pair = new visualiser[2];
		JFrame frame = new JFrame();
		Desk.onEdt(() -> {
			frame.setLayout(new java.awt.GridLayout(2, 1));
			for (int i = 0; i < 2; i++) {
				pair[i] = new visualiser(VisualiserTest.ASSET, true, VisualiserTest.EVENTS, "", null, null, false, 0f, "", i, false);
				frame.add(pair[i]);
				pair[i].init();
				pair[i].setParentFrame(frame);
			}
			frame.setSize(1100, 700);
			frame.setVisible(true);
		});
		try {
			// t.nv is switched to each viewer in turn, waiting up to 5 s for each one's events.
			t.nv = pair[1];
			for (int i = 0; i < 100 && t.events().isEmpty(); i++) Thread.sleep(50);
			t.nv = pair[0];
			for (int i = 0; i < 100 && t.events().isEmpty(); i++) Thread.sleep(50);
			Thread.sleep(500);
			Desk.onEdt(() -> frame.repaint());
			Thread.sleep(300);
			JScrollBar xs = (JScrollBar) t.get("xscroll");
			Desk.onEdt(() -> xs.setValue(250));
			// Scrolling and zooming the first viewer must carry both the offset and the zoom to
			// the second.
			click((JButton) t.get("zoominBtn"));
			double kp = (Double) t.get("psXoff"), zoom = (Double) t.get("psZoom");
			t.nv = pair[1];
			assertEquals(kp, (Double) t.get("psXoff"));
			assertEquals(zoom, (Double) t.get("psZoom"));
			assertEquals(4.0, zoom);
		} finally {
			Desk.onEdt(() -> frame.dispose());
		}
	}
}
