import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.media.j3d.Canvas3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.eCodes;
import data.event;
import data.eventList;
import data.OSmap;
import data.StaticMapServer;
import data.multibeam;
import testutil.Desk;
import utils.dvCore;

/** multiBeamViewer on a multibeam grid held in square files, with an event track and a structure. */
class MultiBeamViewerTest {

	static final String ASSET = "A1";

	@BeforeAll
	static void setUp() throws Exception {
		Desk.codebase();
		// a rock dump with its start and end, for the texture effects
		Files.writeString(new File(dvCore.codebase + "system/dvCodes.csv").toPath(), "9,-1,-1,star.gif,0,0,0,0,0,1,0,0,0,Rock dump\n"
				+ "9,1,-1,star.gif,0,0,0,0,0,1,0,1,0,Start\n9,2,-1,star.gif,0,0,0,0,0,1,0,0,1,End\n", java.nio.file.StandardOpenOption.APPEND);
		eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");
		new File(dvCore.codebase + ASSET).mkdirs();
		data.dataFileList.files = new data.dataFileList();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Four 10 m squares E<e>_N<n> from (e0, n0), one point a metre, seabed at 30 m dipping 0.1 m/m east. */
	static void writeGrid(String set, int e0, int n0) throws Exception {
		File dir = new File(dvCore.codebase + "mbeam/" + ASSET + "/2020/" + set);
		dir.mkdirs();
		for (int e = e0; e <= e0 + 10; e += 10)
			for (int n = n0; n <= n0 + 10; n += 10)
				try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "E" + e + "_N" + n)))) {
					for (int x = 0; x < 10; x++)
						for (int y = 0; y < 10; y++) {
							out.writeFloat(e % 1000 + x);
							out.writeFloat(n % 1000 + y);
							out.writeFloat(30f + 0.1f * (e % 1000 + x));
						}
				}
	}

	static int vertices(Node n) {
		return Structs3dTest.vertices(n);
	}

	@Test
	@Timeout(60)
	void showsGridWithEventsAndStructure() throws Exception {
		Desk.answerDialogs();
		writeGrid("survey", 450000, 6100000);
		String structs = dvCore.codebase + "structs/" + ASSET + "/";
		new File(structs).mkdirs();
		Files.writeString(new File(structs + "plate.stl").toPath(), "solid p\nfacet normal 0 0 1\nouter loop\n"
				+ "vertex 0 0 0\nvertex 2000 0 0\nvertex 0 2000 1000\nendloop\nendfacet\nendsolid p\n");
		Files.writeString(new File(dvCore.codebase + ASSET + "/dsh_2020.dsh").toPath(),
				"plate\nNAME Plate\nPICT plate.stl\n3DVIEW 1\nSCALE 0.001\n\n");
		eventList track = new eventList(ASSET, "PIPE1_route_20.dat", true);
		for (int i = 0; i < 3; i++) {
			event ev = new event();
			ev.kp = 1f + i * 0.005f;
			ev.e = 450005 + 5 * i;
			ev.n = 6100005 + 5 * i;
			ev.code = eCodes.getCode(0);
			ev.dateTime = new Date(120, 0, 1, 10, i, 0);
			ev.comments = i == 1 ? "DATASHEET: plate_20.dsh" : "";
			track.events.add(ev);
		}
		Vector<eventList> sets = new Vector<>();
		sets.add(track);
		multiBeamViewer[] v = new multiBeamViewer[1];
		Desk.onEdt(() -> { v[0] = new multiBeamViewer(ASSET, "survey|2020", null, 450010, 6100010, 20, sets, false, null); v[0].setVisible(true); });
		try {
			// the grid: 4 squares of 100 points, depths 30 to 31.9 m
			multibeam grid = ((multibeam[]) field(v[0], "mbeamData"))[0];
			assertEquals(400, grid.getPointsFound());
			assertEquals(30.0, grid.getMinDepth(), 1e-4);
			assertEquals(31.9, grid.getMaxDepth(), 1e-4);
			// the structure from the DATASHEET event, its STL facet loaded
			Vector<?> structures = (Vector<?>) field(v[0], "structures");
			assertEquals(1, structures.size());
			assertEquals(3, Structs3dTest.vertices((BranchGroup) structures.get(0)));
			// picking: the middle of the home view is the grid's centre; a right click there picks the event on it
			Canvas3D canvas = Desk.find(v[0], Canvas3D.class);
			Thread.sleep(2000); // the view settles once the canvas is on screen
			Method en = multiBeamViewer.class.getDeclaredMethod("getMouseEN", int.class, int.class);
			en.setAccessible(true);
			Point3d mid = (Point3d) en.invoke(v[0], canvas.getWidth() / 2, canvas.getHeight() / 2);
			assertEquals(450010, mid.x, 1.5);
			assertEquals(6100010, mid.y, 1.5);
			Desk.onEdt(() -> v[0].mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0,
					canvas.getWidth() / 2, canvas.getHeight() / 2, 1, false, MouseEvent.BUTTON3)));
			assertSame(track.item(1), field(v[0], "selEvent"));
		} finally {
			Desk.onEdt(() -> v[0].dispose());
		}
	}

	/** A flat 30 m seabed sounded every 0.25 m on a set 5 m grid: each cell holds the mean of its 400 soundings. */
	@Test
	void denseSoundingsAreAveragedPerCell() throws Exception {
		File dir = new File(dvCore.codebase + "mbeam/" + ASSET + "/2020/dense/");
		dir.mkdirs();
		Files.writeString(new File(dir, "manualGridSize.txt").toPath(), "5\n");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "E450000_N6300000")))) {
			for (int x = 0; x < 40; x++)
				for (int y = 0; y < 40; y++) {
					out.writeFloat(x * 0.25f);
					out.writeFloat(y * 0.25f);
					out.writeFloat(30f);
				}
		}
		multibeam grid = new multibeam(ASSET, "dense|2020", 5, 450005, 6300005);
		grid.loadBinaryPointCloud(dir.getPath() + "/", false);
		assertEquals(30.0, grid.getENdepth(450002, 6300002), 1e-4);
	}

	/** The grid from a PostgreSQL table of soundings (e, n, depth) with its 5 m squares summary. */
	@Test
	@Timeout(60)
	void showsGridFromSqlTable() throws Exception {
		Desk.answerDialogs();
		Connection sql = dvCore.getSQLconnection(ASSET);
		Assumptions.assumeTrue(sql != null, "no PostgreSQL server on localhost:5432 (.ci/run starts one)");
		multiBeamViewer[] v = new multiBeamViewer[1];
		try (Statement st = sql.createStatement()) {
			st.execute("CREATE TABLE sqlbed (e FLOAT, n FLOAT, depth FLOAT); CREATE TABLE sqlbedSquares (e FLOAT, n FLOAT)");
			PreparedStatement ins = sql.prepareStatement("INSERT INTO sqlbed VALUES (?, ?, ?)");
			for (int x = 0; x < 20; x++)
				for (int y = 0; y < 20; y++) {
					ins.setDouble(1, 450000 + x);
					ins.setDouble(2, 6100000 + y);
					ins.setDouble(3, -(30 + 0.1 * x));
					ins.addBatch();
				}
			ins.executeBatch();
			Desk.onEdt(() -> { v[0] = new multiBeamViewer(ASSET, "sqlbed|2020", null, 450010, 6100010, 20, new Vector<>(), false, null); v[0].setVisible(true); });
			multibeam grid = ((multibeam[]) field(v[0], "mbeamData"))[0];
			assertFalse(grid.isBinaryFile());
			assertEquals(400, grid.getPointsFound());
			assertEquals(30.0, grid.getMinDepth(), 1e-4);
			assertEquals(31.9, grid.getMaxDepth(), 1e-4);
			assertTrue(vertices((BranchGroup) field(v[0], "objRoot")) > 0);
		} finally {
			if (v[0] != null) Desk.onEdt(() -> v[0].dispose());
			sql.close();
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/", "postgres", "postgres")) {
				c.createStatement().execute("DROP DATABASE IF EXISTS a1 WITH (FORCE)");
			}
		}
	}

	/** Each vertex colour of the coloured surface strips under a node, with its easting: {E, r, g, b}. */
	static void colours(Node n, double centreE, List<float[]> out) {
		if (n instanceof Shape3D && ((Shape3D) n).getGeometry() instanceof GeometryArray) {
			GeometryArray t = (GeometryArray) ((Shape3D) n).getGeometry();
			if ((t.getVertexFormat() & GeometryArray.COLOR_3) != 0)
				for (int i = 0; i < t.getVertexCount(); i++) {
					Point3f p = new Point3f();
					Color3f c = new Color3f();
					t.getCoordinate(i, p);
					t.getColor(i, c);
					out.add(new float[] { (float) (centreE - p.x), c.x, c.y, c.z });
				}
		}
		if (n instanceof Group)
			for (int i = 0; i < ((Group) n).numChildren(); i++)
				colours(((Group) n).getChild(i), centreE, out);
	}

	/** Presses Overlays, sets one choice of the dialog on or off and presses OK. */
	static void overlay(multiBeamViewer v, String choice, boolean on) throws Exception {
		SwingUtilities.invokeLater(() -> Desk.button(v, "Overlays").doClick());
		overlayDialog od = null;
		while (od == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof overlayDialog && w.isShowing()) od = (overlayDialog) w;
		}
		overlayDialog d = od;
		Desk.onEdt(() -> { Desk.button(d, choice).setSelected(on); Desk.button(d, "  OK  ").doClick(); });
		Desk.onEdt(() -> {});
	}

	/** The surface's vertex colours once the scene shows the wanted ones (maps load on a thread). */
	static List<float[]> surface(multiBeamViewer v, java.util.function.Predicate<List<float[]>> ready) throws Exception {
		while (true) {
			List<float[]> out = new ArrayList<>();
			Desk.onEdt(() -> { try { colours((BranchGroup) field(v, "objRoot"), 300200, out); } catch (Exception e) { throw new IllegalStateException(e); } });
			if (!out.isEmpty() && ready.test(out)) return out;
			Thread.sleep(200);
		}
	}

	static boolean near(float[] c, java.awt.Color want) {
		return Math.abs(c[1] - want.getRed() / 256f) < 0.03 && Math.abs(c[2] - want.getGreen() / 256f) < 0.03 && Math.abs(c[3] - want.getBlue() / 256f) < 0.03;
	}

	/**
	 * A grid across the coast of the shipped OS map: false colour by depth, the OS and Google map
	 * modes, texture effects on a rock dump; an anomaly picked with the right button opens the anomaly
	 * sheet at it and the profile viewer at its KP.
	 */
	@Test
	@Timeout(60)
	void coloursMapsTexturesAndPickedEventViewers() throws Exception {
		Desk.answerDialogs();
		writeGrid("coast", 300190, 599990);
		XpViewerTest.writeProfiles(new File(dvCore.codebase + "tpds/" + ASSET + "/2020"));
		new File(dvCore.codebase + "tpds/" + ASSET + "/2020/PIPE1.xp").renameTo(new File(dvCore.codebase + "tpds/" + ASSET + "/2020/PIPE1_route.xp"));
		eventList track = new eventList(ASSET, "PIPE1_route_20.dat", true);
		String[][] codes = { { "9", "1" }, { "0", "-1" }, { "9", "2" } };
		for (int i = 0; i < 3; i++) {
			event ev = new event();
			ev.kp = 1f + i * 0.001f;
			ev.e = 300195 + 5 * i;
			ev.n = 599995 + 5 * i;
			ev.bathy = 30.5f;
			ev.code = eCodes.getCode(codes[i][0], codes[i][1], "-1");
			ev.dateTime = new Date(120, 0, 1, 10, i, 0);
			ev.anomaly = i == 1 ? "7" : "";
			track.events.add(ev);
		}
		assertTrue(track.save());
		track = new eventList(ASSET, "PIPE1_route_20.dat");	// read back as the viewers load it
		track.geodesy = eventList.geodesyType.UKOS;
		Vector<eventList> sets = new Vector<>();
		sets.add(track);
		StaticMapServer maps = new StaticMapServer(0);
		System.setProperty("googlemap.url", "http://localhost:" + maps.getPort() + "/maps/api/staticmap");
		utils.prefs.showTextures = true;
		multiBeamViewer[] v = new multiBeamViewer[1];
		Desk.onEdt(() -> { v[0] = new multiBeamViewer(ASSET, "coast|2020", null, 300200, 600000, 20, sets, true, null); v[0].setVisible(true); });
		try {
			// texture effects (on by default): the rock dump between its start and end has the rock texture
			BranchGroup textures = (BranchGroup) field(v[0], "textureGroup");
			assertTrue(textures.isLive());
			assertTrue(textured(textures, ((Appearance) field(v[0], "appRock")).getTexture()));

			// false colour: the shallow west and the deep east differ
			overlay(v[0], "Texture effects", false);
			List<float[]> c = surface(v[0], l -> true);
			float[] west = c.stream().filter(p -> p[0] < 300194).findFirst().get(), east = c.stream().filter(p -> p[0] > 300206).findFirst().get();
			assertFalse(Arrays.equals(Arrays.copyOfRange(west, 1, 4), Arrays.copyOfRange(east, 1, 4)));

			// OS map: foreshore to the west, sea to the east of the coast at E 300200
			overlay(v[0], "UK Ordnance Survey map", true);
			c = surface(v[0], l -> l.stream().anyMatch(p -> near(p, OSmap.OSwaterColor)));
			for (float[] p : c) {
				if (near(p, OSmap.OSwhite)) continue;	// the southern row samples just outside the map
				if (p[0] < 300199) assertTrue(near(p, new java.awt.Color(216, 221, 200)), "E " + p[0]);
				if (p[0] > 300202) assertTrue(near(p, OSmap.OSwaterColor), "E " + p[0]);
			}
			// Google map: the tiles of the stand-in server, one plain colour
			overlay(v[0], "Google maps", true);
			surface(v[0], l -> l.stream().allMatch(p -> near(p, new java.awt.Color(52, 84, 96))));

			// a right click on the middle picks the anomaly there
			Canvas3D canvas = Desk.find(v[0], Canvas3D.class);
			Desk.onEdt(() -> v[0].mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0,
					canvas.getWidth() / 2, canvas.getHeight() / 2, 1, false, MouseEvent.BUTTON3)));
			assertSame(track.item(1), field(v[0], "selEvent"));
			Desk.onEdt(() -> Desk.button(v[0], "Anomalies").doClick());
			anomSheet as = showing(anomSheet.class);
			JTable rows = Desk.find(as, JTable.class);
			assertEquals("7", "" + rows.getValueAt(rows.getSelectedRow(), 2));
			Desk.onEdt(() -> Desk.button(v[0], "Profiles").doClick());
			xpViewer xp = showing(xpViewer.class);
			while ((Boolean) field(xp, "loadThreadRunning") || (Integer) field(xp, "snapped") < 0) Thread.sleep(100);
			assertEquals(5, ((data.xprofileList[]) field(xp, "profiles"))[0].getSize());
			assertEquals(1, field(xp, "snapped"));	// the profile at the event's KP 1.001
			Desk.onEdt(() -> { as.dispose(); xp.dispose(); });
		} finally {
			Desk.onEdt(() -> v[0].dispose());
			System.clearProperty("googlemap.url");
			utils.prefs.showTextures = true;
			maps.stop();
		}
	}

	/** An xyz survey 18.7 to 24.6 m deep stored as files, in the event viewer's 100 m square with texture effects on: the seabed shows, not the sea. */
	@Test
	@Timeout(60)
	void shallowSeabedShowsWithTextureEffects() throws Exception {
		Desk.answerDialogs();
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				sb.append(450000 + x).append(' ').append(6200000 + y).append(' ').append(18.7 + 0.0596 * x).append('\n');
		File xyz = Files.writeString(new File(dvCore.codebase + "shallow.xyz").toPath(), sb).toFile();
		new multibeam(ASSET, "shallow|2020", 40, 0, 0).loadBinaryFiles(xyz.getPath(), 2020, null, false, 10, false, 0);
		utils.prefs.showTextures = true;
		multiBeamViewer[] v = new multiBeamViewer[1];
		Desk.onEdt(() -> { v[0] = new multiBeamViewer(ASSET, "shallow|2020", null, 450050, 6200050, 100, new Vector<>(), false, null); v[0].setVisible(true); });
		try {
			Canvas3D canvas = Desk.find(v[0], Canvas3D.class);
			java.awt.Color c = null;
			for (int i = 0; i < 50 && (c == null || c.getRed() <= c.getBlue()); i++) {
				Thread.sleep(200);
				java.awt.Point p = canvas.getLocationOnScreen();
				c = new java.awt.Robot().getPixelColor(p.x + canvas.getWidth() / 2, p.y + canvas.getHeight() / 2);
			}
			assertTrue(c.getRed() > c.getBlue(), "the sandy seabed, not the blue-grey sea: " + c);
		} finally {
			Desk.onEdt(() -> v[0].dispose());
		}
	}

	static boolean textured(Node n, Texture t) {
		if (n instanceof Shape3D && ((Shape3D) n).getAppearance() != null && ((Shape3D) n).getAppearance().getTexture() == t) return true;
		if (n instanceof Group)
			for (int i = 0; i < ((Group) n).numChildren(); i++)
				if (textured(((Group) n).getChild(i), t)) return true;
		return false;
	}

	static <T extends Window> T showing(Class<T> type) throws Exception {
		while (true) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) return type.cast(w);
			Thread.sleep(100);
		}
	}
}
