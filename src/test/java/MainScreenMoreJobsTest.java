import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.anomList;
import data.anomaly;
import data.dataFile;
import data.dataFileList;
import data.eCodes;
import data.event;
import data.eventList;
import data.multibeam;
import testutil.Desk;
import utils.dvCore;

/**
 * More of mainScreen's jobs, each started as mainScreen starts it (its own start ends in the age check):
 * the Admin dialog's EXIF photo and drone log imports, the Dashboard, and a BlueView table in the
 * multibeam viewer. Uses AdminJobsTest's helpers to drive the dialogs.
 */
@Timeout(120)
class MainScreenMoreJobsTest {

	final AdminJobsTest admin = new AdminJobsTest();	// the same data folder and Admin dialog set-up
	String base, asset;

	@BeforeEach
	void desk() throws Exception {
		admin.desk();
		base = admin.base;
		asset = admin.asset;
	}

	@AfterEach
	void close() throws Exception {
		admin.close();
	}

	/** Opens the Admin dialog as mainScreen does (no main screen: see AdminJobsTest) and presses a button. */
	void admin(String button) throws Exception {
		admin.admin(button);
	}

	boolean said(String text) {
		synchronized (Desk.messages) {
			return Desk.messages.stream().anyMatch(m -> m.contains(text));
		}
	}

	static TiffOutputField text(TagInfo tag, String s) {
		byte[] b = (s + "\0").getBytes();
		return new TiffOutputField(tag, TiffFieldTypeConstants.FIELD_TYPE_ASCII, b.length, b);
	}

	/** A small JPEG with an EXIF GPS position, the time it was taken and, if given, the time it was last changed. */
	static File jpeg(File f, double lat, double lon, String taken, String changed) throws Exception {
		ByteArrayOutputStream img = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", img);
		TiffOutputSet set = new TiffOutputSet();
		set.setGPSInDegrees(lon, lat);
		if (changed != null) set.getOrCreateRootDirectory().add(text(TiffTagConstants.TIFF_TAG_DATE_TIME, changed));
		set.getOrCreateExifDirectory().add(text(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, taken));
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			new ExifRewriter().updateExifMetadataLossless(img.toByteArray(), out, set);
		}
		return f;
	}

	/** Photos become events dated by the EXIF time they were taken (the earlier of the two times), a KP apart by their distance. */
	@Test
	void exifPhotosBecomeEventsAtTheTimeTheyWereTaken() throws Exception {
		File a = jpeg(new File(base, "in/a.jpg"), 57.1, -2.05, "2023:05:01 10:00:00", "2024:01:02 11:00:00");
		File b = jpeg(new File(base, "in/b.jpg"), 57.1009, -2.05, "2023:05:01 10:05:00", null);
		admin("Import EXIF JPEGs");
		exifImportDialog ex = AdminJobsTest.showing(exifImportDialog.class);
		AdminJobsTest.click(ex, "Browse");
		AdminJobsTest.choose(a, b);
		AdminJobsTest.type(ex, "eventTxt", "photos_1_23.dat");
		AdminJobsTest.click(ex, "Import");
		AdminJobsTest.until(() -> said("Imported 2 JPEGs."), "imported: " + Desk.messages);
		AdminJobsTest.click(ex, "  OK  ");
		AdminJobsTest.until(() -> dataFileList.files.findFile("photos_1_23.dat", -1, false) != null, "listed after the import");

		eventList read = new eventList(asset, "photos_1_23.dat");
		assertEquals(2, read.events.size());
		assertEquals(new Date(123, 4, 1, 10, 0, 0), read.item(0).dateTime);
		assertEquals(new Date(123, 4, 1, 10, 5, 0), read.item(1).dateTime);
		assertEquals(0.100, read.item(1).kp, 0.001);
		assertEquals("b.jpg", read.item(1).pictures);
		assertTrue(new File(base + "images/" + asset + "/2023/gvi/b.jpg").exists(), "pictures filed under the photos' year");
	}

	/**
	 * A drone flight log as the drone writes it: "BUILD" in the header, then position records (0x55, length, type 0xcf,
	 * tick, radians and height x10 XOR-coded with the tick's low byte), a second apart from tick 6000 (600 a second).
	 */
	static File droneLog(File f, double lat, double lon, int fixes) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(0x80 + fixes * 0x30 + 0x100).order(ByteOrder.LITTLE_ENDIAN);
		b.position(0x10);
		b.put("BUILD".getBytes());
		for (int i = 0; i < fixes; i++) {
			int at = 0x80 + i * 0x30, tick = 600 * (i + 10);
			b.put(at, (byte) 0x55).put(at + 1, (byte) 0x30).put(at + 3, (byte) 0xcf).putInt(at + 6, tick);
			ByteBuffer p = ByteBuffer.allocate(0x20).order(ByteOrder.LITTLE_ENDIAN);
			p.putDouble(Math.toRadians(lon)).putDouble(Math.toRadians(lat + i * 0.0001)).putFloat(300f);
			for (int k = 0; k < 0x20; k++) b.put(at + 0xa + k, (byte) (p.get(k) ^ tick));
		}
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b.array());
		return f;
	}

	/** A drone log becomes an event file of the asset, listed with the description typed for it. */
	@Test
	void droneLogBecomesAnEventFileWithItsDescription() throws Exception {
		File log = droneLog(new File(base, "in/FLY001.DAT"), 57.1, -2.05, 5);
		admin("Drone Import");
		AdminJobsTest.choose(log);
		importDroneDialog id = AdminJobsTest.showing(importDroneDialog.class);
		AdminJobsTest.type(id, "destinationTxt", "FLY001_23.dat");
		AdminJobsTest.type(id, "descTxt", "survey, day 1");
		AdminJobsTest.type(id, "timeTxt", "01/05/2023 10:00:00");
		AdminJobsTest.click(id, "  OK  ");
		AdminJobsTest.until(() -> said("FLY001.DAT imported."), "imported: " + Desk.messages);

		dataFile row = dataFileList.files.findFile("FLY001_23.dat", -1, false);
		assertNotNull(row, "listed in the asset");
		assertEquals("survey; day 1", row.description);
		eventList read = new eventList(asset, "FLY001_23.dat");
		assertEquals(5, read.events.size());
		assertEquals(new Date(123, 4, 1, 10, 0, 0), read.item(0).dateTime, "the first fix at the start time typed");
		assertEquals(new Date(123, 4, 1, 10, 0, 4), read.item(4).dateTime);
		// Automatic geodesy takes the British grid here, from the first fix on
		assertEquals(397070, read.item(0).e, 50);
		assertEquals(0.0445, read.item(4).kp, 0.0005);
		assertEquals(30.0, read.item(0).bathy, 1e-4);
	}

	/** The main screen as the dashboard uses it: only its asset list. Its constructor is not run: it ends in the program's age check. */
	static mainScreen screenListing(String... assets) throws Exception {
		java.lang.reflect.Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		u.setAccessible(true);
		mainScreen ms = (mainScreen) ((sun.misc.Unsafe) u.get(null)).allocateInstance(mainScreen.class);
		java.lang.reflect.Field sel = mainScreen.class.getDeclaredField("assetSel");
		sel.setAccessible(true);
		sel.set(ms, new javax.swing.JComboBox<>(assets));
		return ms;
	}

	static String rows(JTable t) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < t.getRowCount(); r++) {
			for (int c = 0; c < t.getColumnCount(); c++) sb.append(c > 0 ? " " : "").append(t.getValueAt(r, c));
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Dashboard: each anomaly counted once per area of dashboard.txt, by recommended status and risk
	 * (no record counts as Action); View Anomalies opens the anomaly sheet on the chosen cell.
	 */
	@Test
	void dashboardCountsAnomaliesByAreaAndOpensThem() throws Exception {
		File structs = new File(base + "structs/" + asset);
		structs.mkdirs();
		ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(structs, "dashboard.jpg"));
		Files.writeString(new File(structs, "dashboard.txt").toPath(), "All\nNorth, PIPE1\nSouth, PIPE9\n");
		eventList el = new eventList(asset, "PIPE1_route_20.dat", true);
		for (String anom : new String[] {"1", "1", "2", ""}) {
			event ev = new event();
			ev.kp = el.events.size() * 0.01f;
			ev.code = eCodes.getCode(0);
			ev.anomaly = anom;
			ev.dateTime = new Date(120, 4, 1);
			el.events.add(ev);
		}
		el.save();
		anomList.clear();
		anomList db = anomList.getAnomDB(asset, "dat", 2020);
		anomaly a = new anomaly();
		a.pipename = new eventList(asset, "PIPE1_route_20.dat").getIdentifier();
		a.anomaly = "1";
		a.recommendedStatus = "Monitor";
		a.risk = "P1:red";
		db.addAnomaly(a);
		db.save();
		anomList.clear();

		mainScreen screen = screenListing("other", asset);
		dashboardDialog[] dd = new dashboardDialog[1];
		Desk.onEdt(() -> { dd[0] = new dashboardDialog(screen, asset); dd[0].setVisible(true); });
		JTable action = (JTable) AdminJobsTest.field(dd[0], "actionTable");
		assertEquals("All 1 0 1\nNorth 1 0 1\nSouth 0 0 0\n", rows(action));
		assertEquals("All 0 0 0 0 0 1\nNorth 0 0 0 0 0 1\nSouth 0 0 0 0 0 0\n", rows((JTable) AdminJobsTest.field(dd[0], "riskTable")));

		// the dialog takes the chosen cell from its painting: the table's focus moving to the button repaints that cell alone
		Desk.onEdt(() -> {
			action.changeSelection(0, 1, false, false);
			javax.swing.RepaintManager.currentManager(action).paintDirtyRegions();
			java.awt.Graphics g = new BufferedImage(action.getWidth(), action.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics();
			g.setClip(action.getCellRect(0, 1, true));
			action.paint(g);
			Desk.button(dd[0], "View Anomalies").doClick();
		});
		anomSheet as = AdminJobsTest.showing(anomSheet.class);
		JTable listed = Desk.find(as, JTable.class);
		AdminJobsTest.until(() -> listed.getRowCount() == 1, "the Action anomaly listed");
		assertEquals("2", listed.getValueAt(0, 2));
	}

	/** Visualise on one BlueView multibeam row: the viewer gets "name|year" and no events, as mainScreen passes. */
	@Test
	void blueViewRowOpensInTheMultibeamViewer() throws Exception {
		File dir = new File(base + "mbeam/" + asset + "/2020/blueview_site1");
		dir.mkdirs();
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 40; y++) sb.append(String.format("%.2f %.2f %.3f %d%n", y - 20.0, x - 20.0, -1.5 - 0.02 * x, x == 39 ? 50 : 200));
		Files.writeString(new File(dir, "scan.xyz").toPath(), sb);
		Files.writeString(new File(dir, "offsets.txt").toPath(), "# cE,cN,depth,reject\n2.0,1.0,-0.5,100\n");
		String mbFile = "blueview_site1";
		mbFile += "|" + 2020;
		String table = mbFile;
		multiBeamViewer[] v = new multiBeamViewer[1];
		Desk.onEdt(() -> { v[0] = new multiBeamViewer(asset, table, null, 0, 0, 50, null, false, null); v[0].setVisible(true); });
		multibeam mb = ((multibeam[]) AdminJobsTest.field(v[0], "mbeamData"))[0];
		assertTrue(mb.getIsBlueview());
		assertEquals(1600, mb.getPointsFound());
		// deepest kept return: 1.5 + 0.02 * 38 below the head, 0.5 more by the offset; weak returns sit at 0
		assertEquals(2.76, mb.getMaxDepth() - mb.getMinDepth(), 1e-4);
		assertTrue(v[0].isShowing());
		assertFalse(said("Error starting"), "the viewer started: " + Desk.messages);
	}
}
