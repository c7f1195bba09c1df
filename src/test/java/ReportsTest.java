/*
 * Drives the report builder against a six-event file and a one-anomaly database that writeData
 * lays down before each test, then reads back what the builder produces: its table, the Excel,
 * CSV, HTML and shapefile exports, saved report formats, the RTF script report, graphs, the E/N
 * box filter, abstracts and statistics. The open method resets the shared static state in dvCore,
 * eCodes, dataFileList and anomList, writes the data, then builds and populates a reportBuilder on
 * the event dispatch thread; close disposes it. Dialogs the builder opens are answered by
 * whenShown timers started before the button press, and private members are reached through the
 * get and call reflection helpers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.anomList;
import data.anomaly;
import data.dataFileList;
import data.eCodes;
import data.event;
import data.eventList;
import testutil.Desk;
import utils.dvCore;
import utils.prefs;

/**
 * The report builder's jobs on an event file and anomaly database written here: the table, the
 * exports read back, report formats, the script report, graphs, the box filter, abstracts and
 * statistics.
 */
@Timeout(60)
class ReportsTest {

	/**
	 * Event file name used by writeData, addEventFile and the export checks; the table, CSV and
	 * RTF assertions expect it verbatim.
	 */
	static final String FILE = "PIPE1_route_12.dat";
	/**
	 * Codebase folder from Desk.codebase, set in open; every output file is written under it.
	 */
	String cb;
	/**
	 * Built fresh for each test in open and disposed in close.
	 */
	reportBuilder rb;

	/** Six fixes 100 m apart from KP 1.0, a span start (anomaly 12) at KP 1.2 and its end at 1.3. */
	static void writeData() throws Exception {
		// Clears a main screen left by another class and turns on the full version, which the
		// Export tests rely on; exportIsForTheFullVersionOnly turns it off again.
		dvCore.mainScreen = null;
		dvCore.fullVersion = true;
		eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");
		dataFileList.files = new dataFileList();
		// The static registries are emptied so files or anomaly databases from an earlier test do
		// not join this one's reports.
		anomList.anomDBs.clear();
		new File(dvCore.codebase + "A1").mkdirs();
		eventList el = new eventList("A1", FILE, true);
		for (int i = 0; i < 6; i++) {
			event ev = new event();
			// Fix i sits at KP 1.0 + 0.1i and easting 450000 + 100i with depth 30 + i, so fix 2 is
			// KP 1.2, E 450200, depth 32 and the last fix is KP 1.5, E 450500.
			ev.kp = 1.0f + i * 0.1f; ev.e = 450000 + i * 100; ev.n = 6100000; ev.bathy = 30 + i;
			ev.latitude = 55.5 + i * 0.001; ev.longitude = -1.25;
			// The deprecated Date constructor counts years from 1900 and months from zero, so this
			// is 1 May 2012 at 10:0i, which the CSV prints as 01/05/2012 10:02:00 for fix 2.
			ev.dateTime = new Date(112, 4, 1, 10, i, 0); ev.code = eCodes.getCode(0);
			// Fix 2 gets the code the table shows as "Free span, Start" plus anomaly 12; fix 3
			// gets the paired end code, so the span runs KP 1.2 to 1.3.
			if (i == 2) { ev.code = eCodes.getCode("8", "1", "-1"); ev.anomaly = "12"; ev.comments = "span a"; }
			if (i == 3) ev.code = eCodes.getCode("8", "2", "-1");
			el.events.add(ev);
		}
		assertTrue(el.save());
		// Database for asset A1, year 2012 to match the event dates; its single record 12 is the
		// one fix 2 names.
		anomList al = new anomList("A1", 2012, "dat");
		anomaly an = new anomaly();
		an.pipename = "PIPE1_route"; an.anomaly = "12"; an.status = "Open"; an.description = "long span"; an.risk = "III:C:5:yellow";
		al.addAnomaly(an);
		assertTrue(al.save());
	}

	@BeforeEach
	void open() throws Exception {
		cb = Desk.codebase();
		writeData();
		Desk.answerDialogs();
		// The builder is a Swing window, so it is made, given the file and filled on the event
		// dispatch thread, in that order: populateTable reads the files added before it.
		Desk.onEdt(() -> {
			rb = new reportBuilder("A1", false);
			rb.addEventFile(FILE);
			rb.populateTable();
		});
	}

	@AfterEach
	void close() throws Exception {
		Desk.onEdt(() -> rb.dispose());
	}

	/**
	 * Reads a private field declared on the object's own class; getDeclaredField does not find
	 * inherited fields.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Invokes the first declared method with that name and argument count, so same-count overloads
	 * are not told apart; primitive parameters take boxed arguments.
	 */
	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** While a modal dialog of the given type shows, runs the action on it once. */
	static Timer whenShown(Class<?> type, Consumer<Window> act) {
		// A Swing Timer fires on the event dispatch thread, and a modal dialog's own event loop
		// keeps it ticking while the button press that opened the dialog waits.
		Timer t = new Timer(100, null);
		t.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (type.isInstance(w) || (type == JFileChooser.class && w instanceof JDialog
						&& Desk.find(w, JFileChooser.class) != null))) {
					// Stopping before the action keeps it to one run even if the action opens more
					// dialogs; a file chooser is matched inside the showing JDialog that holds it.
					t.stop();
					act.accept(w);
					return;
				}
		});
		t.start();
		return t;
	}

	JTable table() throws Exception { return (JTable) get(rb, "table"); }

	@Test
	void tableHoldsTheEventsAndExportsReadBack() throws Exception {
		// Row 2 is fix 2: column 0 holds the file, column 1 the code text and column 5 the anomaly
		// as an Integer.
		JTable t = table();
		assertEquals(6, t.getRowCount());
		assertEquals(FILE, t.getValueAt(2, 0));
		assertEquals("Free span, Start", t.getValueAt(2, 1));
		assertEquals(12, t.getValueAt(2, 5));

		String xls = cb + "out.xls", csv = cb + "out.csv", html = cb + "out.html";
		reportBuilder.exportTableToExcel(xls, t, false);
		reportBuilder.exportTableToCSV(csv, t, false);
		reportBuilder.exportTableToHTML(html, t, false);
		// Sheet row 0 holds the headers, so table row 2 lands on sheet row 3.
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
			assertEquals("Event Code", wb.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
			assertEquals("Free span, Start", wb.getSheetAt(0).getRow(3).getCell(1).getStringCellValue());
		}
		String[] lines = new String(Files.readAllBytes(new File(csv).toPath())).split("\n");
		assertEquals(7, lines.length);
		assertTrue(lines[3].startsWith(FILE + ", Free span; Start, 1.2, 01/05/2012, 10:02:00, 12, 32.0, span a"), lines[3]);
		assertTrue(new String(Files.readAllBytes(new File(html).toPath())).contains("span a"));

		// a shape file, as a polyline and as fixes: the record (8-byte header and content) ends where the file ends
		for (int type = 0; type < 2; type++) {
			// Type 0 asks for a polyline and type 1 for fixes; each pass overwrites out.shp.
			rb.exportTableToShapefile(cb + "out.shp", t, type, false);
			ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(new File(cb + "out.shp").toPath()));
			// Shapefile lengths are big-endian counts of 16-bit words: the file length at byte 24
			// times 2 gives the byte size, and the 100-byte header plus the 8-byte record header
			// plus the length at byte 104 times 2 must reach the end, so the file holds one
			// record.
			assertEquals(shp.capacity(), shp.getInt(24) * 2);
			assertEquals(shp.capacity(), 100 + 8 + shp.getInt(104) * 2);
			assertEquals(1.5, shp.order(ByteOrder.LITTLE_ENDIAN).getDouble(shp.capacity() - 8), 1e-6, "the last event's KP ends the record");
		}
	}

	/** Copy puts the selected rows on the clipboard as an HTML table. */
	@Test
	void copyPutsTheSelectedRowsOnTheClipboard() throws Exception {
		// Selecting and clicking run on the event dispatch thread; table() throws checked
		// exceptions, which the lambda wraps.
		Desk.onEdt(() -> {
			try {
				table().setRowSelectionInterval(2, 2);
				Desk.button(rb, "Copy").doClick();
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		// Only row 2 was selected, so fix 2's comment is there and fix 0's 10:00:00 time is not.
		String html = (String) java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().getData(java.awt.datatransfer.DataFlavor.allHtmlFlavor);
		assertTrue(html.contains("span a") && !html.contains("10:00:00"), html);
	}

	@Test
	void ukooaExportThroughTheExportDialogReadsBack() throws Exception {
		// The output goes into the asset folder so eventList can load it back by name.
		String out = cb + "A1/EXPRT_12.uka";
		// The chooser is answered with the CSV filter and a file; only after it is approved does
		// the second watcher start, which sets the output path and the UKOOA P1/90 format in
		// reportExportDialog.
		whenShown(JFileChooser.class, w -> {
			JFileChooser fc = Desk.find(w, JFileChooser.class);
			for (javax.swing.filechooser.FileFilter f : fc.getChoosableFileFilters())
				if (f.getDescription().startsWith("CSV")) fc.setFileFilter(f);
			fc.setSelectedFile(new File(cb + "exp.csv"));
			fc.approveSelection();
			whenShown(reportExportDialog.class, d -> {
				Desk.find(d, JTextField.class).setText(out);
				((JRadioButton) Desk.button(d, "UKOOA P1/90")).setSelected(true);
				Desk.button(d, "  OK  ").doClick();
			});
		});
		// The read-back below assumes the export has finished by the time this click returns.
		Desk.onEdt(() -> Desk.button(rb, "Export").doClick());
		eventList back = new eventList("A1", "EXPRT_12.uka");
		assertEquals(6, back.events.size());
		// Fix 4: E 450400, N 6100000, depth 34, latitude 55.504 and time 10:04; the tolerances
		// allow for rounding in the written format.
		event ev = back.item(4);
		assertEquals(450400.0, ev.e, 0.05);
		assertEquals(6100000.0, ev.n, 0.05);
		assertEquals(34.0f, ev.bathy, 0.05f);
		assertEquals(55.504, ev.latitude, 1e-5);
		assertEquals(-1.25, ev.longitude, 1e-5);
		assertEquals(4, ev.dateTime.getMinutes());
		assertEquals(0.4f, back.item(4).kp, 1e-3f);
	}

	@Test
	void exportIsForTheFullVersionOnly() throws Exception {
		dvCore.fullVersion = false;
		boolean[] asked = new boolean[1];
		// With the trial version, Export must raise securityDialog; the watcher records that it
		// showed and closes it.
		whenShown(securityDialog.class, d -> { asked[0] = true; d.dispose(); });
		Desk.onEdt(() -> Desk.button(rb, "Export").doClick());
		assertTrue(asked[0]);
	}

	@Test
	void savedFormatLoadsBackAndFilters() throws Exception {
		// The filter is held in parallel arrays: column name, comparison and value share an index.
		String[] col = (String[]) get(rb, "filtColumn"), type = (String[]) get(rb, "filtType");
		double[] val = (double[]) get(rb, "values");
		col[0] = "KP"; type[0] = ">"; val[0] = 1.25;
		col[1] = "Depth"; type[1] = "<"; val[1] = 1500;
		Desk.onEdt(() -> { try { call(rb, "saveReportFormat", "deep.fmt", "Deep KPs", false); } catch (Exception e) { throw new RuntimeException(e); } });
		// The line at index 13 of the saved file is the second filter's value, written with three
		// decimals.
		assertEquals("1500.000", Files.readAllLines(new File(cb + "reports/deep.fmt").toPath()).get(13));

		// A second builder, never shown, loads the saved format to prove the description and
		// values come back.
		reportBuilder other = new reportBuilder("A1", false);
		try {
			other.addEventFile(FILE);
			call(other, "loadReportFormat", cb + "reports/deep.fmt");
			assertEquals("Deep KPs", get(other, "reportDescription"));
			assertEquals(1500.0, ((double[]) get(other, "values"))[1]);
			other.populateTable();
			JTable t = (JTable) get(other, "table");
			// KP above 1.25 keeps fixes 3, 4 and 5 (KP 1.3, 1.4, 1.5), and their depths of 33 to
			// 35 are all below 1500.
			assertEquals(3, t.getRowCount(), "KP above 1.25 and depth below 1500");
		} finally {
			other.dispose();
		}
	}

	@Test
	void scriptReportFillsTheShippedTemplate() throws Exception {
		String out = cb + "rep.rtf";
		// Index 0 fills the template for the first event file; every NUM, TOT, GENERALTABLE and
		// ANOMLIST placeholder must be replaced.
		call(rb, "createScriptRTF", 0, cb + "system/report_template.rtf", out);
		String rtf = new String(Files.readAllBytes(new File(out).toPath()));
		assertTrue(rtf.contains("Survey report: " + FILE), rtf);
		assertTrue(rtf.contains("in 1 section(s)"), rtf);
		// 0.500 km is KP 1.0 to 1.5 in the one file, with the one open anomaly.
		assertTrue(rtf.contains("Length 0.500 km in 1 section(s); anomalies 1 (open 1)"), rtf);
		assertTrue(rtf.contains("Anomaly {\\b 12}  Status: Open"), rtf);
		assertTrue(rtf.contains("Free span, Start") && rtf.contains("450200.0"), "table row with its easting");
		assertFalse(rtf.matches("(?s).*(NUM|TOT|GENERALTABLE|ANOMLIST).*"), rtf);

		// two files, and Run Script twice: each file counted once, the totals over both
		rb.addEventFile(FILE);
		for (int run = 0; run < 2; run++)
			for (int lp = 0; lp < 2; lp++)
				call(rb, "createScriptRTF", lp, cb + "system/report_template.rtf", out);
		rtf = new String(Files.readAllBytes(new File(out).toPath()));
		assertTrue(rtf.contains("Anomalies: 1 (0 debris, 0 damage, 1 spans)"), rtf);
		assertTrue(rtf.contains("Length 1.000 km in 2 section(s); anomalies 2"), rtf);
	}

	@Test
	void graphsFromTheShippedTemplate() throws Exception {
		// The graphs go to graphs.rtf, and the span histogram is switched on, with the two span
		// fixes in the table to feed it.
		prefs.graphOutput = cb + "graphs.rtf";
		prefs.graphSpanHist = true;
		Desk.onEdt(() -> rb.setVisible(true));
		whenShown(reportGraphDialog.class, d -> Desk.button(d, "  OK  ").doClick());
		Desk.onEdt(() -> Desk.button(rb, "Graphs").doClick());
		String rtf = new String(Files.readAllBytes(new File(cb + "graphs.rtf").toPath()));
		assertTrue(rtf.startsWith("{\\rtf1") && rtf.contains("\\pict") && !rtf.contains("GRAPHAREA1"), "graphs");
		// the DoB graph (on by default) can't be made: the table has no DoB column
		assertFalse(rtf.contains("null"), rtf);
	}

	@Test
	void boxFilterKeepsEventsInsideTheBox() throws Exception {
		// The first text field gets 450150; with eastings 450000 to 450500 that leaves four rows,
		// fixes 2 to 5.
		whenShown(reportBoxDialog.class, d -> {
			reportBoxDialog b = (reportBoxDialog) d;
			Desk.find(b, JTextField.class).setText("450150");
			Desk.button(b, "  OK  ").doClick();
		});
		Desk.onEdt(() -> Desk.button(rb, "E/N Box").doClick());
		assertEquals(4, table().getRowCount());
		whenShown(reportBoxDialog.class, d -> Desk.button(d, "Cancel").doClick());
		Desk.onEdt(() -> Desk.button(rb, "E/N Box").doClick());
		assertEquals(6, table().getRowCount(), "Cancel turns the box off");
	}

	@Test
	void abstractsAndStatistics() throws Exception {
		call(rb, "createAbstracts", cb + "abs.xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(cb + "abs.xls"))) {
			assertEquals(6, wb.getSheet("ALL").getPhysicalNumberOfRows());
			assertEquals(2, wb.getSheet("Freespans").getPhysicalNumberOfRows());
		}
		// exposed from KP 1.4 to 1.5, then from the first event, KP 1.0 to 1.1: each a fifth of the 0.5 km
		eventList el = (eventList) call(rb, "getEventSet", 0);
		for (int start : new int[] {4, 0}) {
			// Fixes 4 and 5 are reset to code 0 first, so the exposure pair from the first pass is
			// gone in the second; the span codes on fixes 2 and 3 stay.
			el.item(4).code = el.item(5).code = eCodes.getCode(0);
			el.item(start).code = eCodes.getCode("7", "1", "-1");
			el.item(start + 1).code = eCodes.getCode("7", "2", "-1");
			call(rb, "createStatistics", cb + "stats.csv");
			String stats = new String(Files.readAllBytes(new File(cb + "stats.csv").toPath()));
			// In both passes the exposure is 0.1 km of the 0.5 km, which is 20.00 percent, so the
			// same line must appear.
			assertTrue(stats.contains(FILE + ", , 0.50, 1, 20.00, 1, 1"), start + ": " + stats);
		}
	}
}
