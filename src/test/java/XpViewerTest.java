/*
 * Writes profile files in three formats under tpds/A1/2020 and opens xpViewer on each, waiting on
 * its loading thread through reflection on private fields. The first test steps to the next
 * profile, opens the xp3D window, checks its scene graph and recentres it by clicks, then exports
 * to reportBuilder; the second checks only the profile count, one profile's time and the exported
 * row count for the 8pt and cr2 files. Codes and the data file list are set once for the class.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Shape3D;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.xprofileList;
import testutil.Desk;
import utils.dvCore;

/** xpViewer on a VisualSoft profile file, stepping profiles, opening xp3D and recentring it by a click, exporting. */
class XpViewerTest {

	static final String ASSET = "A1";

	@BeforeAll
	static void setUp() throws Exception {
		Desk.codebase();
		data.dataFileList.files = new data.dataFileList();
		data.eCodes.codes = new data.eCodes(dvCore.codebase + "system/dvCodes.csv");
	}

	/**
	 * Reads a field declared on the object's own runtime class, not a superclass, bypassing
	 * private access.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Same read with the checked exception wrapped, for use inside lambdas run by Desk.onEdt.
	 */
	static Object field0(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Five profiles a metre apart from KP 1.000, each of 20 scan points in a V 0.1 m deep a metre out. */
	static void writeProfiles(File dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < 5; p++) {
			// Profile p has minute p in its time, KP 1 + p/1000 and northing 6100000 + p; the 0.3
			// field is what the viewer later reports as the diameter.
			sb.append(String.format("2020010110%02d00,0,%.3f,450000.0,%.1f,30.0,90,0.3,0.0,0.0,0,0.%d,20", p, 1 + p / 1000.0, 6100000.0 + p, p));
			for (int i = 0; i < 20; i++) {
				// x runs from -1.9 to 1.9 in 0.2 steps with depth 0.1 × |x|, so 0.19 at each end
				// and 0.01 at the two middle points.
				double x = -1.9 + 0.2 * i;
				sb.append(String.format(",%.1f,%.2f", x, 0.1 * Math.abs(x)));
			}
			// Four labelled points follow each scan.
			sb.append(",4,PS,-1.5,-0.15,SS,1.5,-0.15,PA,-0.5,-0.05,SA,0.5,-0.05\n");
		}
		dir.mkdirs();
		Files.writeString(new File(dir, "PIPE1.xp").toPath(), sb);
	}

	@Test
	@Timeout(60)
	void showsProfilesAndOpensThem3D() throws Exception {
		Desk.answerDialogs();
		writeProfiles(new File(dvCore.codebase + "tpds/" + ASSET + "/2020"));
		xpViewer[] v = new xpViewer[1];
		// loadXPs runs a loading thread; the wait that follows polls its loadThreadRunning flag
		// with no limit of its own, so the method's 60 s timeout ends a load that never finishes.
		Desk.onEdt(() -> { v[0] = new xpViewer(ASSET, 2020, "PIPE1.xp"); v[0].setVisible(true); v[0].loadXPs(false); });
		try {
			while ((Boolean) field(v[0], "loadThreadRunning")) Thread.sleep(100);
			xprofileList xps = ((xprofileList[]) field(v[0], "profiles"))[0];
			assertEquals(5, xps.getSize());
			assertEquals(1.004f, xps.getProfile(4).kp, 1e-6);
			assertEquals(new Date(120, 0, 1, 10, 4, 0), xps.getProfile(4).dateTime);
			assertEquals(0, field(v[0], "snapped"));
			// 0.3 m converted to inches: 0.3 × 100 / 2.54 ≈ 11.81.
			assertEquals(0.3 * 100 / 2.54, (Double) field(v[0], "diameter"), 1e-9);
			Desk.onEdt(() -> ((javax.swing.JButton) field0(v[0], "nextBtn")).doClick());
			assertEquals(1, field(v[0], "snapped"));

			// The first showing xp3D window found is taken as the one this button opened.
			Desk.onEdt(() -> Desk.button(v[0], "3D").doClick());
			xp3D view = null;
			for (Window w : Window.getWindows())
				if (w instanceof xp3D && w.isShowing()) view = (xp3D) w;
			assertNotNull(view);
			try {
				// profiles within 10 m of the snapped one, less the last: three seabed strips, each with its pipe length
				BranchGroup scene = (BranchGroup) field(view, "xpScene");
				for (int i = 0; i < 3; i++) {
					assertTrue(scene.getChild(3 + 2 * i) instanceof Shape3D);
					assertTrue(scene.getChild(4 + 2 * i) instanceof javax.media.j3d.TransformGroup);
				}
				assertTrue(scene.getChild(9) instanceof Shape3D);
				// a click nearer the eye (below the middle) recentres on a later profile, one beyond the middle on an earlier one
				Canvas3D canvas = Desk.find(view, Canvas3D.class);
				xp3D xv = view;
				// Gives the 3D canvas time to be laid out and drawn before clicks are aimed at its
				// middle.
				Thread.sleep(1500);
				// Index 0 stays unused; indices 1 and 2 hold the profile chosen after the lower
				// and the upper click.
				int[] snapped = new int[3];
				for (int i = 0; i < 2; i++) {
					int y = canvas.getHeight() / 2 + (i == 0 ? 30 : -30);
					Desk.onEdt(() -> xv.mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, canvas.getWidth() / 2, y, 1, false, MouseEvent.BUTTON1)));
					snapped[i + 1] = (Integer) field(view, "snappedProfile");
				}
				assertTrue(snapped[1] > 1, "" + snapped[1]);
				assertTrue(snapped[2] < snapped[1], "" + snapped[2]);
				// Recentring builds a new scene graph and attaches it, rather than editing the old
				// one.
				assertNotSame(scene, field(view, "xpScene"));
				assertTrue(((BranchGroup) field(view, "xpScene")).isLive());
			} finally {
				view.dispose();
			}

			// Export: the report builder opens on the viewer's profile file, a row a profile
			Desk.onEdt(() -> Desk.button(v[0], "Export").doClick());
			// Column 2 of the export holds each profile's time, so row 4 carries minute 4.
			reportBuilder rb = MultiBeamViewerTest.showing(reportBuilder.class);
			assertEquals(5, Desk.find(rb, javax.swing.JTable.class).getRowCount());
			assertEquals(new Date(120, 0, 1, 10, 4, 0), Desk.find(rb, javax.swing.JTable.class).getValueAt(4, 2));
			Desk.onEdt(() -> rb.dispose());
		} finally {
			Desk.onEdt(() -> v[0].dispose());
		}
	}

	@Test
	@Timeout(60)
	void eightPointAndSitrasFilesShowEveryProfileWithItsDate() throws Exception {
		// Both files hold six profiles at minutes 0 to 5 and KP 1.000 to 1.005, padded with zero
		// fields; the cr2 file starts with three header lines, one of them giving a diameter.
		String pt8 = "", cr2 = "head\nhead\nDiameter=30.48\n";
		for (int p = 0; p < 6; p++) {
			pt8 += String.format("20200101,10%02d00,450000.0,6100000.0,1.00%d,30.0,0.3,0.1,90", p, p) + ",0".repeat(14) + "\n";
			cr2 += String.format("PRF;01/01/2020;10%02d00;1.00%d", p, p) + ";0".repeat(240) + "\n";
		}
		File dir = new File(dvCore.codebase + "tpds/" + ASSET + "/2020");
		dir.mkdirs();
		Files.writeString(new File(dir, "PIPE2.8pt").toPath(), pt8);
		Files.writeString(new File(dir, "PIPE3.cr2").toPath(), cr2);
		for (String name : new String[] {"PIPE2.8pt", "PIPE3.cr2"}) {
			xpViewer[] v = new xpViewer[1];
			// The wait that follows also requires a snapped profile, since snapped stays negative
			// until one is chosen.
			Desk.onEdt(() -> { v[0] = new xpViewer(ASSET, 2020, name); v[0].setVisible(true); v[0].loadXPs(false); });
			try {
				while ((Boolean) field(v[0], "loadThreadRunning") || (Integer) field(v[0], "snapped") < 0) Thread.sleep(100);
				xprofileList xps = ((xprofileList[]) field(v[0], "profiles"))[0];
				assertEquals(6, xps.getSize(), name);
				assertEquals(new Date(120, 0, 1, 10, 5, 0), xps.getProfile(5).dateTime, name);
				Desk.onEdt(() -> Desk.button(v[0], "Export").doClick());
				reportBuilder rb = MultiBeamViewerTest.showing(reportBuilder.class);
				assertEquals(6, Desk.find(rb, javax.swing.JTable.class).getRowCount(), name);
				Desk.onEdt(() -> rb.dispose());
			} finally {
				Desk.onEdt(() -> v[0].dispose());
			}
		}
	}
}
