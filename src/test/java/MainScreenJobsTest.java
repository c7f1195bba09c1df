import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.dataFileList;
import data.document;
import data.documentList;
import data.dsList;
import data.eCodes;
import testutil.Desk;
import utils.dvCore;

/**
 * The jobs mainScreen opens, each started the way mainScreen starts it (its own start stops at its
 * age check): the classes it opens, with the arguments it passes, on data written here.
 */
class MainScreenJobsTest {

	static final String ASSET = "A1";

	@BeforeEach
	void data() throws Exception {
		Desk.codebase();
		new File(dvCore.codebase + ASSET).mkdirs();
		eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");
		dataFileList.files = new dataFileList();
		dsList.dsList = new dsList(ASSET);
		Desk.answerDialogs();
		Desk.messages.clear();
	}

	@AfterEach
	void closeWindows() throws Exception {
		Desk.onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	static void write(String path, String text) throws Exception {
		File f = new File(dvCore.codebase + path);
		f.getParentFile().mkdirs();
		FileWriter fw = new FileWriter(f);
		fw.write(text);
		fw.close();
	}

	/** The showing window whose title holds the text, or null. */
	static Window shown(String title) {
		for (Window w : Window.getWindows()) {
			String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
			if (w.isShowing() && t.contains(title)) return w;
		}
		return null;
	}

	/** The first answered message holding the text (other tests' late boxes may be there too), or null. */
	static String said(String part) {
		synchronized (Desk.messages) {
			for (String m : Desk.messages) if (m.contains(part)) return m;
		}
		return null;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
	}

	/** QC with the mandatory-field check: a row per missing field, and View opens the row's structure sheet. */
	@Test
	@Timeout(60)
	void qcFindsMissingMandatoryFieldsAndViewsTheStructure() throws Exception {
		// Exposure (7) must have a depth; the second event has none.
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(dvCore.codebase + "system/MandatoryCodes.xls")) {
			Sheet sh = wb.createSheet();
			sh.createRow(0).createCell(0).setCellValue("primary");
			Row r = sh.createRow(1);
			r.createCell(0).setCellValue(7);
			r.createCell(1).setCellValue(-1);
			r.createCell(2).setCellValue(-1);
			for (int c = 4; c <= 22; c++) r.createCell(c).setCellValue(c == 15 ? 0 : 1);
			wb.write(out);
		}
		write(ASSET + "/STRA1_route_12.str", "1.000,7,-1,-1,01/05/2012 10:00:00,450000.0,6100000.0,35.5\n"
				+ "1.010,7,-1,-1,01/05/2012 10:01:00,450007.0,6100007.0\n");
		write(ASSET + "/dsh_2012.dsh", "STRA1\nNAME Riser base\nDATA STRA1_route_12.str\n");

		qcViewer qcv = new qcViewer(ASSET);
		qcv.addEventFile("STRA1_route_12.str");
		qcv.setVisible(true);
		Desk.onEdt(() -> {
			Desk.button(qcv, " Do manadatory field checks").setSelected(true);
			Desk.button(qcv, "Execute").doClick();
		});
		JTable table = Desk.find(qcv, JTable.class);
		waitFor(() -> table.getRowCount() == 3);
		java.util.List<String> found = new java.util.ArrayList<>();
		for (int i = 0; i < table.getRowCount(); i++) found.add(table.getValueAt(i, 5) + " at " + table.getValueAt(i, 2));
		assertEquals(java.util.List.of("Mandatory depth missing at 1.01", "KP gap 10.000m at 1.01", "Bathy difference 35.500m at 1.01"), found);
		Desk.onEdt(() -> { table.setRowSelectionInterval(0, 0); Desk.button(qcv, " View ").doClick(); });
		assertNotNull(shown("Riser base"), "the structure sheet of the row's event file opens");
	}

	static void dts(String name, float startKP, float... temps) throws Exception {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4 * (temps.length + 2));
		b.putFloat(1f).putFloat(startKP);
		for (float t : temps) b.putFloat(t);
		File f = new File(dvCore.getDirectory(ASSET, dvCore.filetypes.DTS, 2012, "", true) + name);
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new FileOutputStream(f))) {
			out.write(b.array());
		}
	}

	/** Visualise with DTS rows: dtsViewer loads each row, finds the hottest point, and takes a warning level. */
	@Test
	@Timeout(60)
	void dtsViewerLoadsTheRowsAndFindsTheHottestPoint() throws Exception {
		dts("20120501100000.dts", 1.0f, 10f, 11f, 12f, 11f, 10f);
		dts("20120502100000.dts", 1.0f, 10f, 11f, 19.5f, 11f, 10f);
		dtsViewer v = new dtsViewer(ASSET);
		v.addDatafile((Integer) 2012, "20120502100000.dts");
		v.addDatafile((Integer) 2012, "20120501100000.dts");
		v.setVisible(true);
		Desk.onEdt(() -> Desk.button(v, " Hottest ").doClick());
		waitFor(() -> said("°C") != null);
		assertTrue(said("°C").startsWith("02/05/2012 10:00:00\nKP=1.002\n19.5"), said("°C"));
		java.lang.reflect.Field f = dtsViewer.class.getDeclaredField("zoomToutBtn");
		f.setAccessible(true);
		javax.swing.JButton tempOut = (javax.swing.JButton) f.get(v);
		Desk.onEdt(() -> { for (int i = 0; i < 12; i++) tempOut.doClick(); });   // the temperature scale shrinks below a pixel a degree
		JTextField[] w = new JTextField[1];
		Desk.onEdt(() -> {
			java.util.List<JTextField> all = new java.util.ArrayList<>();
			fields(v, all);
			w[0] = all.get(all.size() - 1);
			w[0].setText("x5");
			w[0].postActionEvent();
		});
		assertTrue(w[0].isShowing(), "the warning level is on the button bar");
		assertEquals("1.0", w[0].getText(), "a bad level is put back");
	}

	static void fields(java.awt.Component c, java.util.List<JTextField> out) {
		if (c instanceof JTextField) out.add((JTextField) c);
		if (c instanceof java.awt.Container) for (java.awt.Component k : ((java.awt.Container) c).getComponents()) fields(k, out);
	}

	/** Visualise with document rows: the row mainScreen lists is found in the images folder and opened, or its absence told. */
	@Test
	@Timeout(60)
	void documentRowsAreFoundAndOpened() throws Exception {
		write("images/" + ASSET + "/2012/GVI/report.pdf", "%PDF-1.0\n");
		documentList.documents = new documentList(ASSET);
		documentList.documents.readImagesDirectory(null);
		documentList.documents.loadList();
		document doc = documentList.documents.findDocument("report.pdf @ " + documentList.documents.item(0).getDesc(), (Integer) 2012);
		assertNotNull(doc, "a document in a year folder is listed");
		dvCore.openFile(doc.getPath() + "/" + doc.getName());
		dvCore.openFile(doc.getPath() + "/gone.pdf");
		waitFor(() -> said("doesn't exist") != null);
		assertTrue(said("doesn't exist").endsWith("gone.pdf doesn't exist."), "only the missing one is told: " + Desk.messages);
	}

	/** Help opens the user manual from system/, telling when it is not installed. */
	@Test
	@Timeout(60)
	void helpOpensTheManual() throws Exception {
		helpDialog hd = new helpDialog(false);
		new Thread(() -> hd.setVisible(true)).start();
		waitFor(hd::isShowing);
		Desk.onEdt(() -> Desk.button(hd, "Read Manual").doClick());
		waitFor(() -> said("doesn't exist") != null);
		assertTrue(said("doesn't exist").matches(java.util.regex.Pattern.quote(dvCore.codebase + "system/") + "\\w+UserManual\\.pdf doesn't exist\\."));
		assertFalse(hd.isShowing());
	}

	/** Login: the dialog gives back what was typed only when OK is pressed. */
	@Test
	@Timeout(60)
	void loginDialogReturnsTheTypedUserOnOk() throws Exception {
		for (String btn : new String[] {"Cancel", "  OK  "}) {
			loginDialog ld = new loginDialog();
			new Thread(() -> ld.setVisible(true)).start();
			waitFor(ld::isShowing);
			Desk.onEdt(() -> {
				java.util.List<JTextField> f = new java.util.ArrayList<>();
				fields(ld, f);
				f.get(0).setText("surveyor ");
				f.get(1).setText("pw2");
				Desk.button(ld, btn).doClick();
			});
			assertFalse(ld.isShowing());
			assertEquals(btn.trim().equals("OK"), ld.okPressed());
			assertEquals("surveyor ", ld.getUser());
			assertEquals("pw2", ld.getPasswd());
		}
	}

	/**
	 * Visualise (simpleView, placed at a bookmark's position), Multi-view, Anomalies, Reports and
	 * Workscope open on event rows with the arguments mainScreen gives them.
	 */
	@Test
	@Timeout(60)
	void eventRowsOpenInEachViewer() throws Exception {
		String evts = "1.000,0,-1,-1,01/05/2012 10:00:00,450000.0,6100000.0,35.5\n"
				+ "1.010,8,1,-1,01/05/2012 10:01:00,450007.0,6100007.0,35.6\n";
		write(ASSET + "/PIPE1_route_12.dat", evts);
		write(ASSET + "/PIPE2_route_12.dat", evts);
		Desk.onEdt(() -> {   // Multi-view, opened alone as its button opens it
			viewHolder vh = new viewHolder(ASSET, "PIPE1_route_12.dat, PIPE2_route_12.dat", 1.0f);
			vh.setVisible(true);
			assertEquals(2, vh.views.length);
			assertTrue(vh.views[1].isShowing());
		});
		java.awt.Robot robot = new java.awt.Robot();
		for (visualiser pane : ((viewHolder) shown("Multi-view")).views) {   // each pane draws its sea, none clicked
			java.awt.Point p = pane.getLocationOnScreen();
			java.awt.Color[] sea = new java.awt.Color[1];
			waitFor(() -> (sea[0] = robot.getPixelColor(p.x + 600, p.y + 10)).getBlue() > sea[0].getRed() + 50);
			assertTrue(sea[0].getBlue() > sea[0].getRed() + 50, "" + sea[0]);
		}
		Desk.onEdt(() -> {
			simpleView vis = new simpleView(ASSET, "PIPE1_route_12.dat", "", null, null, true, 0f, "", false, false, false);
			vis.setSize(1100, 580);
			vis.setPosition(-450000, -6100000, 2.0);
			vis.setVisible(true);
			assertTrue(vis.isShowing());
			new workscopeDialog(ASSET, null).setVisible(true);
		});
		anomSheet as = new anomSheet(ASSET);
		as.init();
		as.addEventFile("PIPE1_route_12.dat");
		as.populateTable();
		reportBuilder rd = new reportBuilder(ASSET, false);
		rd.addEventFile("PIPE1_route_12.dat");
		rd.addEventFile("PIPE2_route_12.dat");
		rd.populateTable();
		Desk.onEdt(() -> { as.setVisible(true); rd.setVisible(true); });
		assertTrue(as.isShowing() && rd.isShowing());
	}
}
