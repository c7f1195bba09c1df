/*
 * Drives the Admin dialog's jobs end to end on a temporary desk. Before each test a fresh asset
 * folder is made and the shared static lists the dialogs read are rebuilt, and after each test
 * every window is disposed. Tests open adminDialog through admin, press buttons by their text,
 * fill private fields found by reflection, answer file choosers, and wait with until for a message
 * in Desk.messages or a file on disk, then read back what the job wrote. Clicks and dialog showing
 * are queued on the event thread rather than waited for.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.dataFile;
import data.dataFileList;
import data.eCodes;
import data.eventList;
import data.multibeam;
import testutil.Desk;
import utils.dvCore;
import utils.sqlSetupDialog;

/**
 * The Admin dialog's jobs, each started from its button in adminDialog with the arguments mainScreen
 * gives it. mainScreen itself ends its constructor in the program's age check, which exits on today's
 * date, so the dialogs are given no main screen (null) and the main tables' refresh after a job is not
 * reached; each test looks at what the job wrote.
 */
@Timeout(120)
class AdminJobsTest {

	static final mainScreen screen = null;
	String base, asset;

	@BeforeEach
	void desk() throws Exception {
		base = Desk.codebase();
		// The nano-time suffix gives each test its own asset folder and, in the SQL test, its own
		// database, so runs don't see each other's files.
		asset = "pipe" + System.nanoTime();
		new File(base + asset).mkdirs();
		// The dialogs read these static singletons, so they are rebuilt for the new, still empty
		// asset before any dialog opens.
		eCodes.codes = new eCodes(base + "system/dvCodes.csv");
		dataFileList.files = new dataFileList();
		dataFileList.files.loadAsset(asset, null, false, true);
		Desk.answerDialogs();
		// Cleared so said only matches messages from this test.
		Desk.messages.clear();
	}

	@AfterEach
	void close() throws Exception {
		// Disposing every window on the event thread also closes any dialog a failing test left
		// open, so the next test's showing can't find it.
		Desk.onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	// ---- helpers: drive the dialogs as a user would ----

	/** Opens the Admin dialog for the asset and presses one of its buttons. */
	void admin(String button) throws Exception {
		adminDialog[] ad = new adminDialog[1];
		Desk.onEdt(() -> ad[0] = new adminDialog(asset, screen));
		// setVisible is queued rather than waited for, since a modal dialog's setVisible doesn't
		// return until it closes; until then polls for the dialog.
		SwingUtilities.invokeLater(() -> ad[0].setVisible(true));
		until(() -> ad[0].isShowing(), "Admin shown");
		click(ad[0], button);
	}

	static void click(Window w, String text) {
		AbstractButton b = Desk.button(w, text);
		assertNotNull(b, text);
		// doClick is queued for the same reason: a click that opens a modal dialog would block the
		// caller until that dialog closes.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The label of adminDialog's "import a whole data directory" button, read off the button itself. */
	String importDataLabel() throws Exception {
		// The label is read off a fresh dialog's private importDataBtn, so the test presses the
		// right button whatever its text says.
		java.lang.reflect.Field f = adminDialog.class.getDeclaredField("importDataBtn");
		f.setAccessible(true);
		return ((AbstractButton) f.get(new adminDialog(asset, screen))).getText();
	}

	static <T extends Window> T showing(Class<T> type) throws Exception {
		Object[] found = new Object[1];
		until(() -> {
			// If several windows of the type are showing, the last one in getWindows order is
			// returned.
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) found[0] = w;
			return found[0] != null;
		}, type.getSimpleName() + " shown");
		return type.cast(found[0]);
	}

	/** Answers the open file chooser with the given files. */
	static void choose(File... files) throws Exception {
		JFileChooser[] fc = new JFileChooser[1];
		until(() -> {
			// The assignment inside the condition keeps the chooser found in the first showing
			// window that has one.
			for (Window w : Window.getWindows())
				if (w.isShowing() && (fc[0] = Desk.find(w, JFileChooser.class)) != null) return true;
			return false;
		}, "file chooser");
		Desk.onEdt(() -> {
			// A multi-select chooser takes the whole array, a single one only the first file;
			// approveSelection then acts as the user's Open.
			if (fc[0].isMultiSelectionEnabled()) fc[0].setSelectedFiles(files);
			else fc[0].setSelectedFile(files[0]);
			fc[0].approveSelection();
		});
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only the runtime class's own fields, so the named field must be
		// declared in the dialog class itself, not a superclass.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void type(Object dialog, String field, String text) throws Exception {
		JTextComponent t = (JTextComponent) field(dialog, field);
		Desk.onEdt(() -> t.setText(text));
	}

	static void pick(Object dialog, String field, int index) throws Exception {
		JComboBox<?> c = (JComboBox<?>) field(dialog, field);
		Desk.onEdt(() -> c.setSelectedIndex(index));
	}

	static void until(BooleanSupplier done, String what) throws Exception {
		// Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more, so a
		// condition that turns true on the last try still passes; the class-wide 120-second
		// timeout bounds the whole test.
		for (int lp = 0; lp < 300 && !done.getAsBoolean(); lp++) Thread.sleep(100);
		assertTrue(done.getAsBoolean(), what);
	}

	boolean said(String text) {
		synchronized (Desk.messages) {
			// Matches by substring, so said("Failed") is true for any message containing that
			// word.
			for (String m : Desk.messages) if (m.contains(text)) return true;
		}
		return false;
	}

	File write(String name, String text) throws Exception {
		File f = new File(base, "in/" + name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** A small survey grid of soundings, "E N depth", one a metre. */
	File soundings(String name) throws Exception {
		// Eight by eight gives 64 points, eastings 338860 to 338867 and northings 5315400 to
		// 5315407, all inside the 10 m square E338860_N5315400; depth runs from -12.000 at (0,0)
		// to -12.140 at (7,7).
		StringBuilder sb = new StringBuilder("Easting Northing Depth\n");
		for (int e = 0; e < 8; e++)
			for (int n = 0; n < 8; n++)
				sb.append(String.format("%.2f %.2f %.3f%n", 338860.0 + e, 5315400.0 + n, -12.0 - 0.01 * (e + n)));
		return write(name, sb.toString());
	}

	// ---- SQL set-up, multibeam to PostgreSQL, read back, delete ----

	@Test
	void sqlMultibeamIsStoredReadBackAndDeleted() throws Exception {
		admin("SQL Database Setup");
		sqlSetupDialog sq = showing(sqlSetupDialog.class);
		type(sq, "dbIPtxt", "localhost");
		type(sq, "dbPortTxt", "5432");
		type(sq, "dbUserTxt", "postgres");
		type(sq, "dbPasswdTxt", "postgres");
		click(sq, "Test Connection");
		until(() -> said("Connection OK.") || said("Failed"), "test answered");
		click(sq, "  OK  ");
		// These checks run even without a server: pressing OK stores the settings in dvCore and
		// the preferences file before the assumption can skip the rest.
		assertEquals(5432, dvCore.dbPort);
		assertTrue(Files.readString(new File(base + "system/preferences.txt").toPath()).contains("dbIP=localhost"));
		// The database part is skipped, not failed, when the connection test did not report
		// success.
		Assumptions.assumeTrue(said("Connection OK."), "no PostgreSQL server on localhost:5432 (.ci/run starts one)");

		try {
			admin("Import Multibeam");
			multibeamImportDialog mb = showing(multibeamImportDialog.class);
			type(mb, "inputFileTxt", soundings("bed.xyz").getPath());
			type(mb, "outputNameTxt", "Bed");
			type(mb, "yearTxt", "2023");
			type(mb, "descTxt", "trial bed");
			// Index 1 sends the import to the database; importToFiles uses index 0 for files.
			pick(mb, "destSel", 1);
			click(mb, "Import");
			// The index row is named from the lower-cased output name and the year, "Bed" and 2023
			// giving bed_2023.
			until(() -> dataFileList.files.findFile("bed_2023", 2023, false) != null, "index row");

			// the index row names the table the import made, so mainScreen's list shows the row
			assertEquals(Arrays.asList("bed_2023"), Arrays.asList(dvCore.getSQLtablelist(asset)));
			assertEquals("trial bed", dataFileList.files.findFile("bed_2023", 2023, false).description);

			// The point 338864, 5315404 lies inside the sounding grid, and all 64 points imported
			// must come back from the table.
			multibeam read = new multibeam(asset, "bed_2023|2023", 20, 338864, 5315404);
			assertFalse(read.isBinaryFile());
			assertTrue(read.getSquares().size() >= 1, "5 m squares summary");
			read.loadPointCloud();
			assertEquals(64, read.getPointsFound());

			Desk.onEdt(() -> mb.dispose());
			admin("Delete SQL Multibeam");
			mbeamDeleteDialog del = showing(mbeamDeleteDialog.class);
			assertEquals("bed_2023", ((JComboBox<?>) field(del, "tableSel")).getSelectedItem());
			click(del, " Delete ");
			// fieldQuiet is used inside the lambda because a BooleanSupplier can't throw checked
			// exceptions.
			until(() -> ((JComboBox<?>) fieldQuiet(del, "tableSel")).getItemCount() == 0, "table list emptied");
			assertNull(dvCore.getSQLtablelist(asset));
		} finally {
			// Runs whether or not the assertions pass, dropping the database named after the
			// lower-cased asset; FORCE ends open connections that would otherwise stop the drop.
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/", "postgres", "postgres")) {
				c.createStatement().execute("DROP DATABASE IF EXISTS " + asset.toLowerCase() + " WITH (FORCE)");
			}
		}
	}

	// ---- multibeam to files (ASCII and LAS), then gridded ----

	/** A LAS 1.2 file of point format 0 with the soundings above, its point count left out of the header. */
	File las(String name) throws Exception {
		// Each point is 20 bytes, three ints and a long, the same 20 put into the header; with the
		// three 0.01 values there, each int counts hundredths of a metre, so the points equal
		// those of soundings.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(227 + 64 * 20).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("LASF".getBytes());
		b.putInt(96, 227).put(104, (byte) 0).putShort(105, (short) 20);
		b.putDouble(131, 0.01).putDouble(139, 0.01).putDouble(147, 0.01);
		b.position(227);
		for (int e = 0; e < 8; e++)
			for (int n = 0; n < 8; n++)
				b.putInt((338860 + e) * 100).putInt((5315400 + n) * 100).putInt(-1200 - e - n).putLong(0);
		File f = new File(base, "in/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b.array());
		return f;
	}

	void importToFiles(String name, File in, File in2) throws Exception {
		admin("Import Multibeam");
		multibeamImportDialog mb = showing(multibeamImportDialog.class);
		type(mb, "inputFileTxt", in.getPath() + "," + in2.getPath());
		type(mb, "outputNameTxt", name);
		type(mb, "yearTxt", "2023");
		pick(mb, "destSel", 0);
		click(mb, "Import");
		until(() -> dataFileList.files.findFile(name.toLowerCase(), 2023, false) != null, "index row " + name);
		Desk.onEdt(() -> mb.dispose());
	}

	@Test
	void multibeamFilesAreSquaredAndGridded() throws Exception {
		// two input files each: each one's points are stored once
		importToFiles("Bed", soundings("bed.xyz"), soundings("bed2.xyz"));
		importToFiles("Scan", las("scan.las"), las("scan2.las"));
		for (String set : new String[] {"bed", "scan"}) {
			multibeam read = new multibeam(asset, set + "|2023", 20, 338864, 5315404);
			assertTrue(read.isBinaryFile(), set);
			// All 128 points of the two files fall in one square, whose file is 2 × 64 × 12 = 1536
			// bytes at twelve bytes a point, so each file's points were written exactly once.
			assertEquals(1, read.getSquares().size(), set + ": one 10 m square file");
			assertEquals(2 * 64 * 12, new File(base + "mbeam/" + asset + "/2023/" + set + "/E338860_N5315400").length(), set);
		}
		// soundings by latitude and longitude are stored on the UTM grid, as the import's third format passes them
		new multibeam(asset, "geo|2023", 20, 0, 0).loadBinaryFiles(write("geo.xyz", "57.0 3.0 -20.0\n").getPath(), 2023, null, false, 10, false, 2);
		java.awt.Point sq = new multibeam(asset, "geo|2023", 20, 0, 0).getSquares().get(0);
		// Degree values could never exceed 100000, so both square coordinates being larger shows
		// the point was projected to grid metres.
		assertTrue(sq.x > 100000 && sq.y > 100000, "square E" + sq.x + "_N" + sq.y);
		// a LAS file of point format 3 keeps the high byte of each 16-bit colour
		java.nio.ByteBuffer rgb = java.nio.ByteBuffer.allocate(227 + 34).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// One 34-byte record after the 227-byte header, at 33886000 and 531540000 hundredths, that
		// is easting 338860.00 and northing 5315400.00.
		rgb.put("LASF".getBytes()).putInt(96, 227).put(104, (byte) 3).putShort(105, (short) 34);
		rgb.putDouble(131, 0.01).putDouble(139, 0.01).putDouble(147, 0.01).putInt(227, 33886000).putInt(231, 531540000);
		// The colour words 0xff00, 0x8000 and 0x0100 have high bytes 0xff, 0x80 and 0x01, which
		// bytes 13 to 15 of the stored square must hold.
		rgb.putShort(255, (short) 0xff00).putShort(257, (short) 0x8000).putShort(259, (short) 0x0100);
		File rgbFile = new File(base, "in/rgb.las");
		Files.write(rgbFile.toPath(), rgb.array());
		new multibeam(asset, "rgb|2023", 20, 0, 0).loadLASBinaryFiles(rgbFile.getPath(), 2023, null, false, 10, false);
		byte[] stored = Files.readAllBytes(new File(base + "mbeam/" + asset + "/2023/rgb/E338860_N5315400_apem").toPath());
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0x80, 1}, java.util.Arrays.copyOfRange(stored, 13, 16));

		// a square whose name does not parse grids to no points, not to the square read before it
		Files.write(new File(base + "mbeam/" + asset + "/2023/bed/Ex_N5315400").toPath(), new byte[12]);
		// bathymetry: two soundings in one cell are averaged, and a cell holding 130 is kept
		java.nio.ByteBuffer pts = java.nio.ByteBuffer.allocate(132 * 12);
		// The first two points share one 1 m cell with depths -10 and -20, expected back as 15;
		// the other 130 fill the rest of the 132-point buffer in the next cell, expected as 5.
		pts.putFloat(870.5f).putFloat(400.5f).putFloat(-10f).putFloat(870.5f).putFloat(400.5f).putFloat(-20f);
		while (pts.hasRemaining()) pts.putFloat(871.5f).putFloat(400.5f).putFloat(-5f);
		Files.write(new File(base + "mbeam/" + asset + "/2023/bed/E338870_N5315400").toPath(), pts.array());
		admin("Grid Multibeam");
		mbeamGridDialog grid = showing(mbeamGridDialog.class);
		JComboBox<?> sets = (JComboBox<?>) field(grid, "tableSel");
		Desk.onEdt(() -> sets.setSelectedItem("2023 / bed"));
		assertEquals("2023 / bed", sets.getSelectedItem());
		type(grid, "gridTxt", "1.0");
		click(grid, " Grid ");
		until(() -> said("Gridding complete."), "gridded");
		File out = new File(base + "mbeam/" + asset + "/2023/bed_gridded/");
		assertTrue(new File(out, "E338860_N5315400_gridded").length() > 0);
		assertEquals(0, new File(out, "Ex_N5315400_gridded").length());
		float[] cells = new float[6];
		java.nio.ByteBuffer.wrap(Files.readAllBytes(new File(out, "E338870_N5315400_gridded").toPath())).asFloatBuffer().get(cells);
		assertArrayEquals(new float[] {870.5f, 400.5f, 15f, 871.5f, 400.5f, 5f}, cells);
		assertEquals("1.0", Files.readString(new File(out, "manualGridSize.txt").toPath()).trim());
	}

	// ---- import wizard and ASCII import ----

	@Test
	void wizardCopiesFilesIntoTheAssetAndChainsToTheTools() throws Exception {
		File kp = write("route.kpz", "0.000 338860.00 5315400.00\n1.000 339860.00 5315400.00\n");
		admin("Data import wizard");
		importWizard iw = showing(importWizard.class);
		// Type 5 points the target folder at the asset's kpfiles folder, checked next.
		pick(iw, "typeSel", 5);
		assertEquals(base + "kpfiles/" + asset + "/", ((JTextComponent) field(iw, "dirTxt")).getText());
		click(iw, " Browse ");
		choose(kp);
		until(() -> ((JTextComponent) fieldQuiet(iw, "readDirTxt")).getText().contains("route.kpz"), "file listed");
		click(iw, " Import ");
		until(() -> said("1 files copied."), "copied");
		assertTrue(new File(base + "kpfiles/" + asset + "/route.kpz").exists());

		// Type 4 with Run opens the multibeam import tool; cancelling that tool must also close
		// the wizard.
		pick(iw, "typeSel", 4);
		click(iw, " Run ");
		multibeamImportDialog mb = showing(multibeamImportDialog.class);
		click(mb, "Cancel");
		until(() -> !iw.isDisplayable(), "wizard closed after its tool");
	}

	@Test
	void asciiImportWritesAnEventFile() throws Exception {
		String text = "KP,Easting,Northing,Depth,Comment\n"
				+ "0.100,338860.0,5315400.0,12.5,start\n0.200,338960.0,5315400.0,12.7,mid\n0.300,339060.0,5315400.0,12.9,end\n";
		// as text, and as spreadsheets with fewer rows than the four the dialog's preview shows
		String[] kinds = {"csv", "xls", "xlsx"};
		for (int k = 0; k < kinds.length; k++) {
			File in = k == 0 ? write("route.csv", text) : sheet("route." + kinds[k], text);
			admin("ASCII Import");
			choose(in);
			importASCII imp = showing(importASCII.class);
			// Each kind writes its own file, route_1_23.dat to route_3_23.dat, so an earlier
			// pass's listing can't satisfy the wait.
			String out = "route_" + (k + 1) + "_23.dat";
			type(imp, "outputFileText", out);
			click(imp, "  OK  ");
			until(() -> dataFileList.files.findFile(out, -1, false) != null, kinds[k] + " listed after the reload");
			eventList read = new eventList(asset, out);
			assertEquals(3, read.events.size());
			assertEquals(0.2f, read.events.get(1).kp, 1e-4);
			assertEquals(338960.0, read.events.get(1).e, 1e-3);
			assertEquals("mid", read.events.get(1).comments.trim());
		}
	}

	@Test
	void spreadsheetColumnsPastAnEmptyCellAreImported() throws Exception {
		// the first data row has no Depth cell, so it holds four cells up to the fifth column
		String text = "KP,Easting,Northing,Depth,Comment\n0.100,338860.0,5315400.0,,start\n0.200,338960.0,5315400.0,12.7,mid\n";
		for (String kind : new String[] {"xls", "xlsx"}) {
			admin("ASCII Import");
			choose(sheet("gap." + kind, text));
			importASCII imp = showing(importASCII.class);
			String out = "gap_" + kind + "_23.dat";
			type(imp, "outputFileText", out);
			click(imp, "  OK  ");
			until(() -> dataFileList.files.findFile(out, -1, false) != null, kind + " listed after the reload");
			// The Comment must land in the fifth column even though this row's Depth cell is
			// missing.
			assertEquals("start", new eventList(asset, out).events.get(0).comments.trim(), kind);
		}
	}

	/** The comma-separated rows as a workbook's first sheet, .xls or .xlsx by the name, numbers as numbers, empty fields left out. */
	File sheet(String name, String text) throws Exception {
		File f = write(name, "");
		// A name ending in x, as in .xlsx, gets an XSSF workbook, others an HSSF one; both the
		// workbook and the stream close at the end of the block.
		try (org.apache.poi.ss.usermodel.Workbook wb = name.endsWith("x") ? new org.apache.poi.xssf.usermodel.XSSFWorkbook()
				: new org.apache.poi.hssf.usermodel.HSSFWorkbook(); java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			org.apache.poi.ss.usermodel.Sheet sh = wb.createSheet();
			String[] rows = text.split("\n");
			for (int r = 0; r < rows.length; r++) {
				org.apache.poi.ss.usermodel.Row row = sh.createRow(r);
				// Fields of digits and points become numeric cells, other non-empty text becomes
				// string cells, and an empty field makes no cell, so "-1" would be stored as text.
				String[] cells = rows[r].split(",");
				for (int c = 0; c < cells.length; c++)
					if (cells[c].matches("[0-9.]+")) row.createCell(c).setCellValue(Double.parseDouble(cells[c]));
					else if (!cells[c].isEmpty()) row.createCell(c).setCellValue(cells[c]);
			}
			wb.write(out);
		}
		return f;
	}

	// ---- DTS and documents ----

	@Test
	void dtsFilesAreImportedIntoTheAssetsDtsFolder() throws Exception {
		// a folder with no "20" in its path, as the loader takes the year from the first "20" in it
		File dir = new File(System.getProperty("java.io.tmpdir"), "dtsIn" + Long.toString(System.nanoTime(), 26).replaceAll("[0-9]", "x"));
		dir.mkdirs();
		// One header of parameter, date and time lines, then 50 readings: distance 0 to 98 and
		// temperature 10.0 to 14.9, the maximum checked below.
		StringBuilder sb = new StringBuilder("Param;fiberFrom;0\ndate 2023/05/01\ntime 12:00:00\n");
		for (int m = 0; m < 50; m++) sb.append(m * 2).append('\t').append(10 + m * 0.1f).append('\n');
		Files.writeString(new File(dir, "Line_20230501.ddf").toPath(), sb.toString());

		admin("Import DTS");
		dtsImportDialog dd = showing(dtsImportDialog.class);
		click(dd, "Browse");
		choose(dir);
		click(dd, "Import");
		until(() -> said("Imported 1 files."), "imported: " + Desk.messages);
		// The output name comes from the header's date and time, 2023/05/01 12:00:00, inside a
		// 2023 year folder.
		File out = new File(base + "dts/" + asset + "/2023/20230501120000.dts");
		assertTrue(out.exists());
		data.dtsFile back = new data.dtsFile();
		assertEquals(50, back.load(asset, out.getName()));
		assertEquals(14.9f, back.getMaxTemp(), 1e-3);
	}

	@Test
	void documentFoldersAreIndexed() throws Exception {
		// report.pdf sits under a 2022 folder while photo.jpg has no year folder, so the index
		// must give photo.jpg the 2021 typed in the dialog.
		write("docs/Inspection/2022/report.pdf", "%PDF-1.4");
		write("docs/photo.jpg", "jpeg");
		data.documentList.documents = null;
		admin("Document & image import");
		docsImportDialog di = showing(docsImportDialog.class);
		type(di, "dirTxt", base + "in/docs");
		type(di, "yearTxt", "2021");
		click(di, "Import");
		until(() -> said("Added 2 documents."), "added: " + Desk.messages);
		String index = Files.readString(new File(base + asset + "/dvDocumentIndex.txt").toPath());
		assertTrue(index.contains("report.pdf") && index.contains(", 2022, "), index);
		assertTrue(index.contains("photo.jpg") && index.contains(", 2021, "), index);
	}

	// ---- new asset, a whole data folder, drive letters ----

	@Test
	void newAssetGetsItsFoldersAndADataFolderIsCopiedIn() throws Exception {
		// The answered name has spaces around it, and every folder checked below uses it trimmed.
		Desk.answerDialogs(" Riser B ");
		admin("Create New Asset");
		// Several folders sit under the current year, so the expected paths read it from the
		// clock.
		int year = java.time.Year.now().getValue();
		until(() -> new File(base + "dts/Riser B").isDirectory(), "folders made");
		for (String dir : new String[] {"Riser B", "kpfiles/Riser B", "images/Riser B/" + year + "/GVI", "tpds/Riser B/" + year,
				"structs/Riser B", "reports/Riser B/" + year, "workscope/Riser B", "geotiff/Riser B/" + year})
			assertTrue(new File(base + dir).isDirectory(), dir);

		// The system subfolder must be left out of the copy, while the other folders land directly
		// under base.
		write("set/system/skip.txt", "not copied");
		write("set/Line A/line_1_22.dat", "events");
		write("set/tpds/Line A/2022/a.xp", "profiles");
		admin(importDataLabel());
		directorySelectDialog ds = showing(directorySelectDialog.class);
		type(ds, "dirTxt", base + "in/set");
		click(ds, "  OK  ");
		until(() -> new File(base + "tpds/Line A/2022/a.xp").exists(), "tree copied");
		assertEquals("events", Files.readString(new File(base + "Line A/line_1_22.dat").toPath()));
		assertFalse(new File(base + "system/skip.txt").exists());
	}

	@Test
	void driveLettersOfDocumentLinksAreRemapped() throws Exception {
		// One index row whose path starts at drive E, expected to start at F after the remap.
		Files.writeString(new File(base + asset + "/dvDocumentIndex.txt").toPath(), "E:\\Survey\\2022, report.pdf, 1, 2022, Survey, 0\n");
		data.documentList.documents = null;
		data.dsList.dsList = new data.dsList(asset);
		admin("Change USB drive letters");
		driveLetterDialog dl = showing(driveLetterDialog.class);
		Desk.onEdt(() -> ((javax.swing.JCheckBox) fieldQuiet(dl, "docChk")).setSelected(true));
		Desk.onEdt(() -> ((JComboBox<?>) fieldQuiet(dl, "docSel")).setSelectedItem("F"));
		click(dl, "  OK  ");
		until(() -> !dl.isDisplayable(), "closed");
		assertTrue(Files.readString(new File(base + asset + "/dvDocumentIndex.txt").toPath()).startsWith("F:\\Survey\\2022, report.pdf"));
	}

	// ---- five-point profiles, DXF, Coabis ----

	@Test
	void fivePointProfilesBecomeAProfileFile() throws Exception {
		// The output Line1.xp, in the 2023 folder the answered dialog supplies, takes its name
		// from this file name.
		File xl = new File(base, "in/XP_5pt_20230501_ab_Line1_Position.xlsx");
		xl.getParentFile().mkdirs();
		try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
				java.io.FileOutputStream out = new java.io.FileOutputStream(xl)) {
			org.apache.poi.ss.usermodel.Sheet sh = wb.createSheet();
			for (int r = 0; r < 3; r++) {
				// Three profile rows from sheet row 11 down, with cells from column 3 on; the
				// first three columns stay empty.
				org.apache.poi.ss.usermodel.Row row = sh.createRow(11 + r);
				double[] v = {0, 0, 0, 0.1 * r, 0, 338860 + 100 * r, 5315400, 12.0, 12.5, 11.9, 11.8, 0, 12.4, 12.45, 0, 0.2};
				for (int c = 3; c < v.length; c++) row.createCell(c).setCellValue(v[c]);
			}
			wb.write(out);
		}
		Desk.answerDialogs("2023");
		admin("Import 5pt cross profiles");
		choose(xl);
		until(() -> said("Read 1 profile files."), "read");
		File xp = new File(base + "tpds/" + asset + "/2023/Line1.xp");
		assertTrue(xp.exists());
		assertEquals(4, Files.readAllLines(xp.toPath()).size(), "header and three profiles");
	}

	@Test
	void dxfPolylinesBecomeEventFiles() throws Exception {
		// The first polyline runs 100 m east and the second 200 m north, so their last events sit
		// at KP 0.1 and 0.2.
		File dxf = write("site.dxf", "0\nSECTION\n0\nPOLYLINE\n10\n338860.0\n20\n5315400.0\n10\n338960.0\n20\n5315400.0\n"
				+ "0\nPOLYLINE\n10\n338860.0\n20\n5315500.0\n10\n338860.0\n20\n5315700.0\n0\nSEQEND\n0\nEOF\n");
		admin("DXF import");
		choose(dxf);
		int yy = java.time.Year.now().getValue() % 100;
		File second = new File(base + asset + "/site_2_" + yy + ".dat");
		until(second::exists, "second polyline's file");
		dataFileList.files.loadAsset(asset, null, false, true);
		eventList first = new eventList(asset, "site_1_" + yy + ".dat");
		assertEquals(2, first.events.size());
		assertEquals(0.1f, first.events.get(1).kp, 1e-4);
		assertEquals(0.2f, new eventList(asset, second.getName()).events.get(1).kp, 1e-4);
	}

	@Test
	void coabisWorkbookBecomesAnEventFile() throws Exception {
		File xl = new File(base, "in/Line9_eventing.xlsx");
		xl.getParentFile().mkdirs();
		try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
				java.io.FileOutputStream out = new java.io.FileOutputStream(xl)) {
			org.apache.poi.ss.usermodel.Sheet track = wb.createSheet("track"), evs = wb.createSheet("events");
			// Three track rows at KP 0, 0.05 and 0.10 in 50 m steps, plus one event at KP 0.07,
			// read back as four events with the event third.
			for (int r = 1; r <= 3; r++) {
				org.apache.poi.ss.usermodel.Row row = track.createRow(r);
				row.createCell(0).setCellValue(0.05 * (r - 1));
				row.createCell(1).setCellValue(0.0);
				row.createCell(2).setCellValue(338860 + 50 * (r - 1));
				row.createCell(3).setCellValue(5315400);
			}
			org.apache.poi.ss.usermodel.Row row = evs.createRow(1);
			String[] cells = {"Exposure_1", "0.5", "0.07", "338930", "5315400", "12.6", "3", "0.4", "0.2"};
			for (int c = 0; c < cells.length; c++) row.createCell(c).setCellValue(cells[c]);
			wb.write(out);
		}
		admin("Coabis Import");
		choose(xl);
		until(() -> said("Made 1 event files."), "made");
		dataFileList.files.loadAsset(asset, null, false, true);
		eventList read = new eventList(asset, "Line9_21.dat");
		assertEquals(4, read.events.size());
		data.event exp = read.events.get(2);
		assertEquals(0.07f, exp.kp, 1e-4);
		assertEquals("7", exp.code.getPri());
		assertEquals(3.0, exp.dimx, 1e-6);
	}

	// ---- video set-up: the dialog saves its settings and drives the video index scan ----

	@Test
	void videoSetupScansTheFolderIntoTheVideoIndex() throws Exception {
		// An empty file is enough, since only the index entry, made of the folder and file name,
		// is checked.
		write("video/Dive 3/Port_20230501_120000.mp4", "");
		data.videoList.videos = new data.videoList(asset);
		admin("Video setup and import");
		videoConfigDialog vc = showing(videoConfigDialog.class);
		type(vc, "dirTxt", base + "in/video");
		type(vc, "portTxt", "Port");
		click(vc, "Import");
		until(() -> fileHolds(base + asset + "/dvVideoIndex.txt", "Dive 3, Port_20230501_120000.mp4"), "video index written");
		assertEquals(base + "in/video", utils.prefs.videoLoadDir);
		assertEquals("Port", utils.prefs.videoPort);
		// The desk has no ffprobe, so the dialog's warning is expected among the messages.
		assertTrue(said("ffprobe not found"), "the missing helper program is reported");
	}

	static boolean fileHolds(String path, String text) {
		// Any read error, such as the file not existing yet, counts as not found, so until keeps
		// polling.
		try { return Files.readString(new File(path).toPath()).contains(text); } catch (Exception e) { return false; }
	}

	static Object fieldQuiet(Object o, String name) {
		// Wraps the checked reflection exceptions so the lookup can be used inside lambdas.
		try { return field(o, name); } catch (Exception e) { throw new RuntimeException(e); }
	}
}
