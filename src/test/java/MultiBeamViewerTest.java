import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.eCodes;
import data.event;
import data.eventList;
import data.multibeam;
import testutil.Desk;
import utils.dvCore;

/** multiBeamViewer on a multibeam grid held in square files, with an event track and a structure. */
class MultiBeamViewerTest {

	static final String ASSET = "A1";

	@BeforeAll
	static void setUp() throws Exception {
		Desk.codebase();
		dvCore.logger = Logger.getLogger("test");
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

	static int vertices(javax.media.j3d.Node n) {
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
}
