/*
 * Drives the main goProMain window through its own buttons, tables and dialogs on GPX, CSV, image
 * and video files the class writes under the data root, then checks the indexes, folders and
 * messages that result. A Swing timer answers every modal dialog that is not an option pane: file
 * choosers get chooserFiles, terraSecurity is cancelled, and every other dialog goes to the
 * swappable dialogs handler. The window, its tables and the static data lists are shared by all
 * tests. Each test therefore returns to folder Alpha, clears Selections and deletes the event
 * files it creates, so that Alpha keeps exactly two event files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SortOrder;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.dataFile;
import data.dataFileList;
import data.eCodes;
import data.eventList;
import data.videoFile;
import data.videoList;
import testutil.Desk;
import utils.dvCore;
import utils.prefs;
import webservice.LicenceService;

/**
 * The jobs of the window dataVerse starts (goProMain), each driven through its own buttons and tables on
 * data folders the tests write, with the licence service's stand-in refusing the subscription.
 */
@Timeout(60)
class FrontEndTest {

	/**
	 * Built once with the uploads folder; the route folders written by 3D Upload are read back
	 * from that folder.
	 */
	static LicenceService web;
	static File uploads;
	static goProMain main;
	/**
	 * The data root path. Paths are joined to it with plain concatenation, so it must end with a
	 * separator.
	 */
	static String cb;
	/**
	 * Read out of the window by reflection once it is built: the event file list, the video list
	 * and Selections.
	 */
	static JTable events, videos, sels;
	/**
	 * The Directory list; selecting an item loads that data folder.
	 */
	static JComboBox<?> folders;
	// answers the modal dialogs that are not option panes: file choosers take chooserFiles, others go to dialogs
	static volatile File[] chooserFiles;
	/**
	 * A test that sets this handler puts it back to the no-op in a finally block, so a later
	 * dialog is not given a handler left over from an earlier test.
	 */
	static volatile Consumer<JDialog> dialogs = d -> {};
	/**
	 * Class names of the dialogs the watcher handled. A dialog is added again on every tick while
	 * it is still showing, so tests check membership, not counts.
	 */
	static final List<String> seen = new ArrayList<>();
	/**
	 * Runs on the EDT every 150 ms. Swing modal dialogs pump events while their setVisible call
	 * blocks, so the timer still fires while a button press waits on a dialog.
	 */
	static javax.swing.Timer watcher;

	@BeforeAll
	static void start() throws Exception {
		// Temporary folder given to the licence service as its upload store.
		uploads = Files.createTempDirectory("web").toFile();
		web = new LicenceService(0, uploads);
		// Set before goProMain is built, so the start-up licence check goes to this service.
		System.setProperty("dv.server", web.address());
		Desk.answerDialogs();
		watcher = new javax.swing.Timer(150, e -> {
			for (Window w : Window.getWindows()) {
				// Only showing modal dialogs are handled. Non-modal windows such as simpleView and
				// reportBuilder are left for the tests to find and dispose.
				if (!(w instanceof JDialog) || !w.isShowing() || !((JDialog) w).isModal()) continue;
				// A dialog holding an option pane is left to Desk.answerDialogs. That is why tests
				// call it with YES_OPTION or a text before pressing a button that asks.
				if (Desk.find(w, JOptionPane.class) != null) continue;
				JFileChooser fc = Desk.find(w, JFileChooser.class);
				seen.add(w.getClass().getName());
				if (fc != null) {
					fc.setSelectedFiles(chooserFiles);
					// Every chooser reached here needs chooserFiles set and non-empty, or indexing
					// element 0 fails on the EDT. The single file is set for choosers that read
					// getSelectedFile. The full array is set again when several files are given.
					fc.setSelectedFile(chooserFiles[0]);
					if (chooserFiles.length > 1) fc.setSelectedFiles(chooserFiles);
					// approveSelection closes the chooser as if Open were pressed, so the code
					// that opened it goes on with these files.
					fc.approveSelection();
				} else if (w instanceof terraSecurity) {
					Desk.button(w, "Cancel").doClick();
				} else {
					dialogs.accept((JDialog) w);
				}
			}
		});
		watcher.start();
		// The window is built on the EDT. Its start-up work goes on in other threads, hence the
		// wait below.
		Desk.onEdt(() -> main = new goProMain());
		// the start-up thread ends with the licence check, which the stand-in refuses, then the guest login prompt
		waitFor(() -> !dvCore.fullVersion && (!prefs.user.equals("guest") || seen.contains("terraSecurity")), "licence check");
		// A fixed pause after the prompt, before the window's private fields are read.
		Thread.sleep(300);
		events = field("eventsTable");
		videos = field("videoTable");
		sels = field("selsTable");
		folders = field("assetSel");

		cb = Desk.codebase();
		// The tests' own code tables are installed so that event files read outside the window,
		// such as eventList and dataFileList below, decode the same codes.
		eCodes.codes = new eCodes(cb + "system/dvCodes.csv");     // as goProMain reads them from its data folder
		// The morning ride starts at 10:00 and the evening ride at 18:00, both on 1 May 2023.
		// Their latitudes differ by 0.01.
		gpx(cb + "Alpha/morning_ride_23.gpx", 51.50, 10);
		gpx(cb + "Alpha/evening_ride_23.gpx", 51.51, 18);
		// A single video index row for Alpha. The field after 1 is the 600 s duration and the last
		// field is the description; the video start-time, description and duration test reads
		// these back.
		Files.writeString(new File(cb + "Alpha/dvVideoIndex.txt").toPath(), cb + "vids, VID_20230501_100005.mp4, 0, 1, 600, Dive 1\n");
		gpx(cb + "Beta/beta_walk_23.gpx", 52.0, 9);
		// The folder list is read again so that Alpha and Beta, written after start-up, can be
		// chosen.
		Desk.onEdt(() -> main.getAssetNames());
		choose("Alpha");
	}

	@AfterAll
	static void stop() throws Exception {
		watcher.stop();
		web.stop();
		// Disposing on the EDT closes the main window and any viewer a failed test left open.
		Desk.onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	@BeforeEach
	void clear() throws Exception {
		// Returns to Alpha in case a test failed while another folder was selected.
		choose("Alpha");
		// Clear empties Selections, so each test starts with every Alpha event file back in the
		// event list.
		Desk.onEdt(() -> Desk.button(main, "Clear").doClick());
		// Message assertions then only see the messages of the current test.
		Desk.messages.clear();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(String name) throws Exception {
		// getDeclaredField reads goProMain's private fields. The unchecked cast takes the type
		// from the assignment, so a wrong name throws NoSuchFieldException and a wrong type throws
		// ClassCastException at the caller.
		Field f = goProMain.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(main);
	}

	static void waitFor(BooleanSupplier ok, String what) throws Exception {
		// At most 200 polls 100 ms apart, so about 20 s, well inside the class's 60 s timeout.
		for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) Thread.sleep(100);
		// The condition is evaluated once more, so a result that turned true after the last sleep
		// still passes.
		assertTrue(ok.getAsBoolean(), what);
	}

	/** A GPX track of 20 points 10 s apart from hour h of 1 May 2023. */
	static void gpx(String path, double lat, int h) throws Exception {
		// Each point i is 10 i seconds after the hour. For i = 19 that is 190 s, giving minute 3
		// and second 10, and latitude lat + 0.0095.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx>\n<trk>\n<trkseg>\n");
		for (int i = 0; i < 20; i++)
			sb.append(String.format("<trkpt lat=\"%.6f\" lon=\"%.6f\">\n<ele>%d</ele>\n<time>2023-05-01T%02d:%02d:%02dZ</time>\n</trkpt>\n",
					lat + i * 0.0005, -1.2 + i * 0.0003, 10 + i, h, i * 10 / 60, i * 10 % 60));
		// Creates the data folder the first time a file is written into it, as with Beta.
		new File(path).getParentFile().mkdirs();
		Files.writeString(new File(path).toPath(), sb + "</trkseg>\n</trk>\n</gpx>\n");
	}

	/** Waits for the data folder loads goProMain runs on its own threads to end. */
	static void settle() throws Exception {
		// Only threads whose class is nested in goProMain are awaited. A plain Thread running a
		// goProMain Runnable has class Thread and is not seen.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
				t -> t.isAlive() && t.getClass().getName().startsWith("goProMain$")), "loads ended");
	}

	/** Selects a data folder in the Directory list and waits for its event files to be listed. */
	static void choose(String asset) throws Exception {
		// Waiting first keeps a load still running from overwriting the folder about to be chosen.
		settle();
		Desk.onEdt(() -> folders.setSelectedItem(asset));
		// The selection starts a new load, which must end before the tables are read.
		settle();
		// dataFileList.files is the shared list the load fills; its asset names the folder it now
		// holds.
		assertEquals(asset, dataFileList.files.asset);
	}

	static int row(JTable t, String name) {
		// Matches column 0 by equals and returns a view row, since getValueAt takes view indexes.
		// The result is -1 when the name is not listed.
		for (int r = 0; r < t.getRowCount(); r++) if (name.equals(t.getValueAt(r, 0))) return r;
		return -1;
	}

	/** Puts event files into Selections by selecting their rows and pressing "+". */
	static void select(String... names) throws Exception {
		Desk.onEdt(() -> {
			// Tab 0 is the one whose rows "+" takes; the rename test shows that with tab 1 shown,
			// "+" adds the video row.
			Desk.find(main, JTabbedPane.class).setSelectedIndex(0);
			events.clearSelection();
			// Each name is added as its own one-row interval, so rows that are not next to each
			// other can be selected together.
			for (String n : names) events.addRowSelectionInterval(row(events, n), row(events, n));
			Desk.button(main, "+").doClick();
		});
	}

	static void press(String button) throws Exception {
		Desk.onEdt(() -> Desk.button(main, button).doClick());
	}

	static Window showing(Class<?> type) throws Exception {
		// A one-element array lets the lambda hand the found window back. If several match, the
		// last one listed wins.
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) found[0] = w;
			return found[0] != null;
		}, type.getName() + " shown");
		return found[0];
	}

	@Test
	void startUpLeavesTrialModeAndThe3DUploadRefuses() throws Exception {
		// The licence service never grants the subscription.
		assertFalse(dvCore.fullVersion, "the stand-in grants no subscription");
		String user = prefs.user;
		// With %22 read as a quote, this name carries a subscription_active field of true. The
		// check must still leave full version off.
		prefs.user = "x%22,%22subscription_active%22:true,%22a%22:%22";     // quotes, as the request's query carries them
		try {
			dvCore.verifySubscription();
			assertFalse(dvCore.fullVersion, "nor to a user name holding quotes");
		} finally {
			prefs.user = user;
			// Reset even if the check had turned it on, so later tests run in trial mode.
			dvCore.fullVersion = false;
		}
		select("morning_ride_23.gpx");
		try {
			press("3D Upload");
		} catch (java.lang.reflect.InvocationTargetException noBrowser) {
			// the demo page opens in a browser, which this machine may not have
		}
		// The refusal is an answered option pane, so its text is in Desk.messages.
		assertTrue(Desk.messages.contains("3D export to the web isn't available in free trial mode."));
	}

	@Test
	void threeDUploadStoresTheRoutesKmlAndCsvAndOverwritesByName() throws Exception {
		dvCore.fullVersion = true;     // behind the licence check, which the stand-in always refuses
		// The first three text fields in component order are user, password and route title. OK
		// closes the dialog on the first call, so the handler is not run again.
		dialogs = d -> {
			if (!(d instanceof terra3dDialog)) return;
			List<JTextField> fields = new ArrayList<>();
			collect(d, fields);
			fields.get(0).setText("rider");
			fields.get(1).setText("secret");
			fields.get(2).setText("Morning ride");
			Desk.button(d, "  OK  ").doClick();
		};
		try {
			select("morning_ride_23.gpx");
			press("3D Upload");
			// The second upload asks whether to overwrite the name in use; Yes lets it go on.
			Desk.answerDialogs(JOptionPane.YES_OPTION);
			press("3D Upload");
		} finally {
			dvCore.fullVersion = false;
			dialogs = d -> {};
		}
		// the route page at the end opens in a browser, which this machine has not
		assertEquals(3, Desk.messages.size(), Desk.messages.toString());
		assertEquals("Name already in use. Overwrite?", Desk.messages.get(1));
		assertTrue(Desk.messages.get(0).startsWith("Error opening") && Desk.messages.get(2).equals(Desk.messages.get(0)));
		File[] routes = uploads.listFiles();
		assertEquals(1, routes.length, "the second upload went to the same route folder");
		// The title typed as "Morning ride" is stored in capitals.
		assertTrue(Files.readString(new File(routes[0], "route.json").toPath()).contains("\"title\":\"MORNING RIDE\""));
		String kml = Files.readString(new File(routes[0], "MORNING RIDE.kml").toPath());
		// Splitting on the tag gives one more piece than there are tags. So 3 pieces means 2
		// placemarks.
		assertEquals(2, kml.split("<Placemark>").length - 1, "the track's start and end: plain fixes get no placemark");
		// KML puts longitude first: the first fix is at -1.2, 51.5.
		assertTrue(kml.contains("<coordinates>-1.2,51.5</coordinates>"), kml);
		String[] csv = Files.readString(new File(routes[0], "MORNING RIDE.csv").toPath()).split("\n");
		// One line per point of the 20-point track.
		assertEquals(20, csv.length);
		// The date is written day first, then the time and the position of the first fix.
		assertTrue(csv[0].startsWith("01/05/2023, 10:00:00, 51.5, -1.2, "), csv[0]);
	}

	@Test
	void choosingAFolderListsItsEventFilesAndVideos() throws Exception {
		try {
			choose("Beta");
			// Beta holds only the walk track and has no video index.
			assertEquals(1, events.getRowCount());
			assertEquals("beta_walk_23.gpx", events.getValueAt(0, 0));
			assertEquals(0, videos.getRowCount());
			// Loading a folder writes its dvFileIndex.csv.
			assertTrue(new File(cb + "Beta/dvFileIndex.csv").exists());
		} finally {
			// Back to Alpha, even on failure, for the asserts below and for later tests.
			choose("Alpha");
		}
		assertTrue(row(videos, "VID_20230501_100005.mp4") >= 0);
		// Date counts years from 1900 and months from 0. So (123, 4, 1, 10, 0, 0) is 1 May 2023
		// 10:00:00, the first point of the morning track.
		assertEquals(new Date(123, 4, 1, 10, 0, 0), events.getValueAt(row(events, "morning_ride_23.gpx"), 1));
	}

	@Test
	void newDirMakesTheFoldersAndSelectsTheNewOne() throws Exception {
		// The name is the answer to the New Dir. prompt.
		Desk.answerDialogs("Gamma1");
		try {
			press("New Dir.");
			// The folders are made for the current year: getYear counts from 1900.
			int year = new Date().getYear() + 1900;
			assertEquals("Gamma1", folders.getSelectedItem());
			assertTrue(new File(cb + "Gamma1").isDirectory());
			// the folder the JPEG import copies pictures to
			assertTrue(new File(cb + "images/Gamma1/" + year + "/gvi").isDirectory());
			assertTrue(new File(cb + "reports/Gamma1/" + year).isDirectory());
			settle();
			assertEquals("Gamma1", dataFileList.files.asset);
		} finally {
			// Gamma1 stays on disk; only the selection is put back.
			choose("Alpha");
		}
	}

	@Test
	void selectionsAreBuiltWithTheButtonsDoubleClicksAndSorting() throws Exception {
		// Alpha holds exactly the morning and evening rides here, because every other test deletes
		// the event files it adds.
		press("All");
		int all = sels.getRowCount();
		assertEquals(2, all);
		assertEquals(0, events.getRowCount(), "selected files leave the list");
		Desk.onEdt(() -> {
			sels.setRowSelectionInterval(0, 0);
			// "-" sends the selected Selections row back to the event list.
			Desk.button(main, "-").doClick();
		});
		assertEquals(1, sels.getRowCount());
		assertEquals(1, events.getRowCount());
		press("Clear");
		assertEquals(0, sels.getRowCount());
		Desk.onEdt(() -> {
			// Sorted descending by name, morning_ride comes before evening_ride.
			events.getRowSorter().setSortKeys(List.of(new javax.swing.RowSorter.SortKey(0, SortOrder.DESCENDING)));
			events.setRowSelectionInterval(0, 0);
			Desk.button(main, "+").doClick();
		});
		// Column 1 of Selections holds the file name.
		assertEquals("morning_ride_23.gpx", sels.getValueAt(0, 1), "the row shown first once sorted");
		Desk.onEdt(() -> {
			events.setRowSelectionInterval(0, 0);
			// A pressed event with a click count of 2 at (5, 5) falls in row 0. In the event list
			// that row is the evening ride, the only one left.
			events.dispatchEvent(new MouseEvent(events, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			sels.setRowSelectionInterval(0, 0);
			// Row 0 of Selections is the morning ride, so Selections is left with the evening ride
			// alone.
			sels.dispatchEvent(new MouseEvent(sels, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		assertEquals(1, sels.getRowCount());
		assertEquals("evening_ride_23.gpx", sels.getValueAt(0, 1), "double-clicks add a file and remove a selection");
		// Clears the sort so later tests see the list in its usual order.
		Desk.onEdt(() -> events.getRowSorter().setSortKeys(null));
	}

	@Test
	void descriptionsStartTimesAndLinksAreKeptInTheIndexes() throws Exception {
		Desk.onEdt(() -> {
			// Column 3 of the event list is the description. The comma is written as a semicolon,
			// as the assert below shows.
			events.setValueAt("Morning, windy", row(events, "morning_ride_23.gpx"), 3);
			// Video columns 4, 2 and 5 are description, start time and link.
			videos.setValueAt("Dive 1, reef", 0, 4);
			videos.setValueAt(new Date(123, 4, 1, 10, 0, 20), 0, 2);
			videos.setValueAt("youtu.be/abc123XYZ&t=3", 0, 5);
		});
		// A new list read from disk shows that the edits went into the index files, not only into
		// the table.
		dataFileList reread = new dataFileList();
		reread.loadAsset("Alpha", null, true, true);
		dataFile df = reread.findFile("morning_ride_23.gpx", -1, false);
		assertEquals("Morning; windy", df.description, "a comma would split the index line");
		// The start time is read back from diameter as epoch milliseconds.
		assertEquals(new Date(123, 4, 1, 10, 0, 0).getTime(), (long) df.diameter, "start time kept");
		videoList vl = new videoList("Alpha");
		vl.loadList();
		videoFile vf = vl.findVideo("VID_20230501_100005.mp4", 0);
		assertEquals("Dive 1; reef", vf.getDescription());
		// The short link is rewritten as a watch URL and the &t=3 part is dropped.
		assertEquals("https://www.youtube.com/watch?v=abc123XYZ", vf.getYouTube());
		assertEquals(new Date(123, 4, 1, 10, 0, 20), vf.getStartTime());
		// The duration of 600 from the index row written at start-up survives the rewrite.
		assertEquals(600, vf.getDuration());
	}

	@Test
	void visualiseOpensTheEventViewer() throws Exception {
		select("morning_ride_23.gpx");
		press("Visualise");
		Window w = showing(simpleView.class);
		@SuppressWarnings("unchecked")
		List<eventList> shown = (List<eventList>) ReportsTest.get(((simpleView) w).nv, "events");
		// The list fills in after the window shows, so it is polled until it holds the track's 20
		// points.
		waitFor(() -> shown.size() == 1 && shown.get(0).events.size() == 20, "the selected file's 20 events loaded");
		assertEquals(new Date(123, 4, 1, 10, 0, 0), shown.get(0).item(0).dateTime, "the morning ride's");
		Desk.onEdt(w::dispose);
	}

	@Test
	void reportsTableTheEventsOfTheSelectedFiles() throws Exception {
		select("morning_ride_23.gpx", "evening_ride_23.gpx");
		press("Reports");
		Window w = showing(reportBuilder.class);
		JTable table = Desk.find(w, JTable.class);
		// 20 events from each of the two selected tracks.
		waitFor(() -> table.getRowCount() == 40, "40 events tabled, got " + table.getRowCount());
		Desk.onEdt(w::dispose);
	}

	@Test
	void dataImportReadsAsciiColumnsByTheirHeaders() throws Exception {
		File csv = Files.createTempDirectory("in").resolve("survey.csv").toFile();
		Files.writeString(csv.toPath(), "date,time,latitude,longitude,depth,comment\n"
				+ "01/05/2023,09:00:00,51.5,-1.2,12.5,start\n01/05/2023,09:00:10,51.5005,-1.1997,12.7,middle\n"
				+ "01/05/2023,09:00:20,51.501,-1.1994,12.9,end\n");
		// The chooser Data Import opens is given this CSV.
		chooserFiles = new File[] {csv};
		List<String> roles = new ArrayList<>();
		dialogs = d -> {
			if (!(d instanceof importASCII)) return;
			Field f;
			try {
				f = importASCII.class.getDeclaredField("selectorBox");
				f.setAccessible(true);
				// The role each column's selector starts with is recorded before anything is
				// changed, to check that it was taken from the header.
				for (JComboBox<?> b : (JComboBox<?>[]) f.get(d)) roles.add(String.valueOf(b.getSelectedItem()));
				f = importASCII.class.getDeclaredField("outputFileText");
				f.setAccessible(true);
				((JTextField) f.get(d)).setText("ascii_survey_23.dat");
				((JCheckBox) ReportsTest.get(d, "latlongChk")).setSelected(true);     // E/N from lat/long, datum left at Automatic
			} catch (Exception e) {
				// Consumer cannot throw checked exceptions, so reflection failures are rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
			Desk.button(d, "  OK  ").doClick();
		};
		try {
			press("Data Import");
		} finally {
			dialogs = d -> {};
		}
		// Each header chose its role, in column order.
		assertEquals(List.of("Date", "Time", "Latitude", "Longitude", "Depth", "Comment"), roles);
		assertTrue(Desk.messages.contains("Created file with 3 events."), Desk.messages.toString());
		waitFor(() -> row(events, "ascii_survey_23.dat") >= 0, "imported file listed");
		// The file's start time is its first row: 09:00:00 on 1 May 2023.
		assertEquals(new Date(123, 4, 1, 9, 0, 0), events.getValueAt(row(events, "ascii_survey_23.dat"), 1));
		eventList el = new eventList("Alpha", "ascii_survey_23.dat");
		assertEquals("end", el.item(2).comments.trim());
		// British grid E/N for every event, the first one too: Automatic finds the datum from it
		assertEquals(455628.0, el.item(0).e, 1);
		assertEquals(178199.0, el.item(0).n, 1);
		assertEquals(455668.5, el.item(2).e, 1);
		assertEquals(178310.7, el.item(2).n, 1);
		// Keeps Alpha at its two event files.
		new File(cb + "Alpha/ascii_survey_23.dat").delete();
	}

	@Test
	void dataImportOfADroneLogKeepsItsDescription() throws Exception {
		File dat = MainScreenMoreJobsTest.droneLog(Files.createTempDirectory("in").resolve("FLY001.DAT").toFile(), 51.5, -1.2, 3);
		chooserFiles = new File[] {dat};
		dialogs = d -> {
			// Text fields in component order: field 1 is the output name, field 2 the description
			// and field 3 the start date and time. Field 0 keeps whatever the dialog put there.
			if (!(d instanceof importDroneDialog)) return;
			List<JTextField> fields = new ArrayList<>();
			collect(d, fields);
			fields.get(1).setText("drone_flight_23.dat");
			fields.get(2).setText("over the bay");
			fields.get(3).setText("01/05/2023 12:00:00");
			Desk.button(d, "  OK  ").doClick();
		};
		// Cleared so only this import's dialogs are looked for.
		seen.clear();
		try {
			press("Data Import");
		} finally {
			dialogs = d -> {};
		}
		assertFalse(seen.contains("importASCII"), "a drone log does not go on to the ASCII import");
		waitFor(() -> row(events, "drone_flight_23.dat") >= 0, "drone file listed");
		// The description typed in the dialog shows in column 3.
		assertEquals("over the bay", events.getValueAt(row(events, "drone_flight_23.dat"), 3));
		new File(cb + "Alpha/drone_flight_23.dat").delete();
	}

	static void collect(java.awt.Component c, List<JTextField> out) {
		// Collects depth first, in component order; the field indexes the tests use rely on this
		// order.
		if (c instanceof JTextField) out.add((JTextField) c);
		if (c instanceof java.awt.Container) for (java.awt.Component k : ((java.awt.Container) c).getComponents()) collect(k, out);
	}

	@Test
	void dataImportCopiesGpxFiles() throws Exception {
		File dir = Files.createTempDirectory("in").toFile();
		gpx(dir + "/copied_walk_23.gpx", 51.6, 7);
		chooserFiles = new File[] {new File(dir, "copied_walk_23.gpx")};
		// Yes answers the question Data Import asks on a GPX file, after which the file is copied
		// into Alpha.
		Desk.answerDialogs(JOptionPane.YES_OPTION);
		press("Data Import");
		waitFor(() -> row(events, "copied_walk_23.gpx") >= 0, "copied file listed");
		new File(cb + "Alpha/copied_walk_23.gpx").delete();
	}

	@Test
	void jpegImportTakesThePhotosOwnTime() throws Exception {
		File dir = Files.createTempDirectory("in").toFile();
		File plain = new File(dir, "plain.jpg"), photo = new File(dir, "IMG_0001.jpg");
		// A plain 8x8 JPEG with no metadata, which the EXIF writer then copies.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", plain);
		TiffOutputSet exif = new TiffOutputSet();
		// Sanselan takes longitude before latitude here.
		exif.setGPSInDegrees(-1.2, 51.5);
		byte[] time = "2021:05:01 10:11:12\0".getBytes();
		// The EXIF date string ends in NUL, so its count is 20: 19 characters plus the terminator.
		exif.getOrCreateRootDirectory().add(new TiffOutputField(TiffConstants.TIFF_TAG_DATE_TIME, TiffConstants.FIELD_TYPE_ASCII, time.length, time));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			new ExifRewriter().updateExifMetadataLossless(plain, out, exif);
		}
		chooserFiles = new File[] {photo};
		dialogs = d -> {
			if (!(d instanceof exifImportDialog)) return;
			// The dialog stays open while the steps below run, so the next watcher tick would call
			// this handler again. Replacing it first keeps the steps from running twice.
			dialogs = x -> {};
			// the chooser Browse opens is answered by the watcher, so this runs after its turn
			javax.swing.SwingUtilities.invokeLater(() -> {
				// Browse opens a chooser, which the watcher answers with the photo.
				Desk.button(d, "Browse").doClick();
				List<JTextField> fields = new ArrayList<>();
				collect(d, fields);
				fields.get(1).setText("photo_walk_21.dat");
				Desk.button(d, "Import").doClick();
				// Import runs the copy and OK closes the dialog, ending the press below.
				Desk.button(d, "  OK  ").doClick();
			});
		};
		press("JPEG Import");
		assertTrue(Desk.messages.contains("Imported 1 JPEGs."), Desk.messages.toString());
		int r = row(events, "photo_walk_21.dat");
		assertTrue(r >= 0, "new event file listed");
		// The event time is the EXIF time, 1 May 2021 10:11:12, not the file's time.
		assertEquals(new Date(121, 4, 1, 10, 11, 12), events.getValueAt(r, 1));
		// The photo is filed under its own year, 2021, not the current one.
		assertTrue(new File(cb + "images/Alpha/2021/gvi/IMG_0001.jpg").exists());
		new File(cb + "Alpha/photo_walk_21.dat").delete();
	}

	@Test
	void videoImportAddsTheChosenVideos() throws Exception {
		File vid = Files.createTempDirectory("vids").resolve("VID_20230502_090000.mp4").toFile();
		// 16 zero bytes; only the name is needed for the start time asserted below.
		Files.write(vid.toPath(), new byte[16]);
		chooserFiles = new File[] {vid};
		dialogs = d -> {
			if (!(d instanceof videoConfigTDV)) return;
			dialogs = x -> {};
			javax.swing.SwingUtilities.invokeLater(() -> {
				Desk.button(d, "Browse").doClick();
				Desk.find(d, JCheckBox.class).setSelected(false);
				Desk.button(d, "Import").doClick();
				// Waiting on the EDT would block the messages the import shows. A separate thread
				// waits for the count and then clicks Close on the EDT.
				new Thread(() -> {
					while (!Desk.messages.contains("Found 1 videos")) Thread.onSpinWait();
					javax.swing.SwingUtilities.invokeLater(() -> Desk.button(d, " Close ").doClick());
				}).start();
			});
		};
		press("Video Import");
		assertTrue(row(videos, "VID_20230502_090000.mp4") >= 0, "the video is listed");
		videoList vl = new videoList("Alpha");
		vl.loadList();
		// The start time comes from the name: VID_20230502_090000 gives 2 May 2023 09:00:00.
		assertEquals(new Date(123, 4, 2, 9, 0, 0), vl.findVideo("VID_20230502_090000.mp4", 0).getStartTime());
	}

	@Test
	void renameActsOnASingleEventFile() throws Exception {
		gpx(cb + "Alpha/spare_track_23.gpx", 51.7, 12);
		// Loading Alpha again lists the new track.
		choose("Alpha");
		select("spare_track_23.gpx");
		Desk.onEdt(() -> {
			Desk.find(main, JTabbedPane.class).setSelectedIndex(1);
			videos.setRowSelectionInterval(0, 0);
			Desk.button(main, "+").doClick();
			// With a video row in Selections beside the track, Rename refuses.
			Desk.button(main, "Rename").doClick();
		});
		assertTrue(Desk.messages.contains("Please select a single event file."), "a video row is not renamed");
		press("Clear");
		select("spare_track_23.gpx");
		Desk.answerDialogs("renamed_track_23.gpx");
		press("Rename");
		// Reloading lists the file under its new name.
		choose("Alpha");
		assertTrue(new File(cb + "Alpha/renamed_track_23.gpx").exists());
		assertTrue(row(events, "renamed_track_23.gpx") >= 0);
		select("renamed_track_23.gpx");
		press("Delete");     // the confirmation closed unanswered
		assertTrue(new File(cb + "Alpha/renamed_track_23.gpx").exists(), "only Yes deletes");
		// Yes now confirms the deletion.
		Desk.answerDialogs(JOptionPane.YES_OPTION);
		press("Delete");
		choose("Alpha");
		assertFalse(new File(cb + "Alpha/renamed_track_23.gpx").exists(), "Delete removes the file");
	}

	@Test
	void mergeWritesTheFormatItsNameSays() throws Exception {
		// Selected evening first; the merge still sorts its events by time.
		select("evening_ride_23.gpx", "morning_ride_23.gpx");
		Desk.answerDialogs("merged_rides_23.gpx");
		press("Merge");
		choose("Alpha");
		eventList merged = new eventList("Alpha", "merged_rides_23.gpx");
		// The type is read back from the file, chosen by its .gpx extension.
		assertEquals(eventList.ftype.GPX, merged.getFileType());
		assertEquals(40, merged.events.size(), "the GPX loader reads it back");
		assertEquals(new Date(123, 4, 1, 10, 0, 0), merged.item(0).dateTime, "time order");
		// The last evening point, i = 19, is 190 s after 18:00, which is 18:03:10.
		assertEquals(new Date(123, 4, 1, 18, 3, 10), merged.item(39).dateTime);
		// Keeps Alpha at its two event files.
		new File(cb + "Alpha/merged_rides_23.gpx").delete();
	}

	@Test
	void helpOpensTheHelpDialog() throws Exception {
		dialogs = d -> {
			// OK closes the dialog so the Help press returns.
			if (d instanceof helpDialog) Desk.button(d, "  OK  ").doClick();
		};
		// Cleared so the assert sees only dialogs opened by Help.
		seen.clear();
		try {
			press("Help");
		} finally {
			dialogs = d -> {};
		}
		assertTrue(seen.contains("helpDialog"));
	}
}
