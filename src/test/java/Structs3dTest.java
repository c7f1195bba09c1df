/*
 * Builds structs3d windows on data sheets and checks the 3D models made from STL, OBJ, X3D and
 * .dvs files written into structs/A1, including their vertex counts, offset and scale. It then
 * places an event by picking on the canvas and selects it again with a plain click. A second test
 * loads a sheet from a dsh file and opens the Properties, Anomalies and Reports windows from the
 * viewer. setUp points dvCore at the test codebase, logs in as dp and loads the event codes once,
 * and tearDown returns to guest. Windows are built and driven on the event dispatch thread, with
 * private members reached by reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.dataSheet;
import data.dsList;
import data.eCodes;
import data.event;
import data.eventList;
import testutil.Desk;
import utils.dvCore;

/** structs3d: a structure's model from each file type, placed and picked on in 3D. */
class Structs3dTest {

	static final String ASSET = "A1";
	static String dir;

	@BeforeAll
	static void setUp() throws Exception {
		Desk.codebase();
		dvCore.setUser("dp");
		eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");
		// Model files are looked up under structs/<asset>/, which write fills.
		dir = dvCore.codebase + "structs/" + ASSET + "/";
		new File(dir).mkdirs();
		new File(dvCore.codebase + ASSET).mkdirs();
	}

	@AfterAll
	static void tearDown() {
		dvCore.setUser("guest");
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Vertices of all shapes under a node. */
	static int vertices(Node n) {
		// Counts recursively: a Shape3D with a GeometryArray adds that array's vertices, a Group
		// adds its children's, and any other node adds zero.
		int count = 0;
		if (n instanceof Shape3D && ((Shape3D) n).getGeometry() instanceof GeometryArray)
			count += ((GeometryArray) ((Shape3D) n).getGeometry()).getVertexCount();
		if (n instanceof Group)
			for (int i = 0; i < ((Group) n).numChildren(); i++)
				count += vertices(((Group) n).getChild(i));
		return count;
	}

	static void write(String name, String text) throws Exception {
		Files.writeString(new File(dir + name).toPath(), text);
	}

	@Test
	@Timeout(60)
	void showsModelOfEachTypeAndPlacesEventByPicking() throws Exception {
		// a 2 m square plate in z=0, two facets, in mm about an offset of (2000,2000)
		write("plate.stl", "solid plate\n"
				+ "facet normal 0 0 1\nouter loop\nvertex 1000 1000 0\nvertex 3000 1000 0\nvertex 3000 3000 0\nendloop\nendfacet\n"
				+ "facet normal 0 0 1\nouter loop\nvertex 1000 1000 0\nvertex 3000 3000 0\nvertex 1000 3000 0\nendloop\nendfacet\n"
				+ "endsolid plate\n");
		write("part.obj", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
		write("part.x3d", "<X3D><Scene><Shape><Box size='2 2 2'/></Shape></Scene></X3D>");
		write("part.dvs", "cyl,0,0,0,1,0,0,0.1\n");
		// The sheet shows plate.stl in 3D with scale 0.001 and offset (2000, 2000), so millimetre
		// coordinates become metres about the plate's centre.
		dataSheet ds = new dataSheet(ASSET, "platf_20.dsh");
		ds.picname = "plate.stl";
		ds.set3DScreen(true);
		ds.drawingScale = 0.001;
		ds.x3dOff = 2000;
		ds.y3dOff = 2000;
		// One event with code 0 forms the table's only row, which is selected before Location.
		eventList evts = new eventList(ASSET, "platf_20.str", true);
		event ev = new event();
		ev.code = eCodes.getCode(0);
		ev.dateTime = new Date();
		evts.events.add(ev);
		ds.setEvents(evts);

		structs3d[] v = new structs3d[1];
		Desk.onEdt(() -> { v[0] = new structs3d(ASSET, ds); v[0].setVisible(true); });
		try {
			// STL: offset taken off, then scaled to metres
			TransformGroup tg = (TransformGroup) field(v[0], "tg");
			// Two facets give 6 vertices; vertex 1, (3000, 1000, 0), minus the offset is (1000,
			// -1000, 0), and times 0.001 that is (1, -1, 0).
			GeometryArray geom = (GeometryArray) ((Shape3D) tg.getChild(0)).getGeometry();
			assertEquals(6, geom.getVertexCount());
			double[] c = new double[3];
			geom.getCoordinate(1, c);
			assertArrayEquals(new double[] {1, -1, 0}, c, 1e-9);

			// pick: select the event, press Location, click the middle of the view (the plate's centre)
			Thread.sleep(1500);
			Canvas3D canvas = Desk.find(v[0], Canvas3D.class);
			MouseEvent click = new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0,
					canvas.getWidth() / 2, canvas.getHeight() / 2, 1, false, MouseEvent.BUTTON1);
			Desk.onEdt(() -> {
				Desk.find(v[0], JTable.class).setRowSelectionInterval(0, 0);
				Desk.button(v[0], "Location").doClick();
				// The click is handed straight to mouseClicked at the canvas centre, which is
				// where the plate's centre lies.
				v[0].mouseClicked(click);
			});
			assertEquals(ds.name, ev.icon3DName);
			// on the plate, drawn 7 mm towards the eye at (0,-10,10)
			assertEquals(0.007 / Math.sqrt(2), ev.z3d, 1e-4);
			assertEquals(0, ev.x3d, 0.05);
			assertEquals(0, ev.y3d, 0.05);
			// a plain click there now selects the event
			Desk.onEdt(() -> {
				Desk.find(v[0], JTable.class).clearSelection();
				v[0].mouseClicked(click);
			});
			assertSame(ev, field(v[0], "snappedEvent"));

			// OBJ, X3D: scaled then moved by the offset; .dvs: the program's own model at 1/10 turned upright
			Method addObjects = structs3d.class.getDeclaredMethod("addObjects", BranchGroup.class, String.class);
			addObjects.setAccessible(true);
			// OBJ and X3D models must be moved by (2000, 2000, 0) and scaled by 0.001, and the
			// .dvs model not moved and scaled by 0.1.
			int[] expected = {3, 24, 66};
			String[] names = {"part.obj", "part.x3d", "part.dvs"};
			for (int i = 0; i < names.length; i++) {
				ds.picname = names[i];
				BranchGroup bg = new BranchGroup();
				addObjects.invoke(v[0], bg, names[i]);
				TransformGroup model = (TransformGroup) ((Group) bg.getChild(0)).getChild(0);
				assertEquals(expected[i], vertices(model), names[i]);
				Transform3D t3d = new Transform3D();
				model.getTransform(t3d);
				Vector3d move = new Vector3d();
				t3d.get(move);
				assertEquals(i < 2 ? new Vector3d(2000, 2000, 0) : new Vector3d(), move, names[i]);
				assertEquals(i < 2 ? 0.001 : 0.1, t3d.getScale(), 1e-12, names[i]);
			}
		} finally {
			Desk.onEdt(() -> v[0].dispose());
		}
	}

	/** Properties opens the data sheet's dialog and keeps what OK gives; Anomalies and Reports open on the sheet's events. */
	@Test
	@Timeout(60)
	void opensDataSheetAnomalySheetAndReports() throws Exception {
		Desk.answerDialogs();
		write("deck.stl", "solid d\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1000 0 0\nvertex 0 1000 0\nendloop\nendfacet\nendsolid d\n");
		// Sheet decks with picture deck.stl, event file deck_20.str, 3D view on and scale 0.001;
		// loading year 2020 names it decks_20.dsh.
		Files.writeString(new File(dvCore.codebase + ASSET + "/dsh_2020.dsh").toPath(),
				"decks\nNAME Deck\nPICT deck.stl\nDATA deck_20.str\n3DVIEW 1\nSCALE 0.001\n\n");
		Files.writeString(new File(dvCore.codebase + ASSET + "/deck_20.str").toPath(),
				"1.0,0,-1,-1,01/05/2020 10:00:00,450000.0,6100000.0\n");
		data.dataFileList.files = new data.dataFileList();
		dsList.dsList = new dsList(ASSET);
		dsList.dsList.addYear(2020);
		dataSheet ds = dsList.dsList.getDatasheet("decks_20.dsh");
		eventList evts = ds.getEvents();
		// Event 0 is tied to anomaly 12 and saved, so the anomaly sheet opened from the selected
		// row must select the row for 12.
		evts.item(0).anomaly = "12";
		assertTrue(evts.save());
		structs3d[] v = new structs3d[1];
		Desk.onEdt(() -> { v[0] = new structs3d(ASSET, ds); v[0].setVisible(true); });
		try {
			// Properties opens a modal dialog, so the click is queued and this thread waits for
			// the dialog through MultiBeamViewerTest.showing.
			SwingUtilities.invokeLater(() -> Desk.button(v[0], "Properties").doClick());
			dsPropertiesDialog dpd = MultiBeamViewerTest.showing(dsPropertiesDialog.class);
			Desk.onEdt(() -> {
				((JTextField) field0(dpd, "longNameTxt")).setText("Deck, upper");
				Desk.button(dpd, "  OK  ").doClick();
			});
			// An empty task on the event dispatch thread lets the work queued by OK finish before
			// the sheet is read.
			Desk.onEdt(() -> {});
			// The comma typed into the long name is kept as a semicolon.
			assertEquals("Deck; upper", ds.longname);
			assertEquals("deck_20.str", ds.getEventFileName());

			Desk.onEdt(() -> { Desk.find(v[0], JTable.class).setRowSelectionInterval(0, 0); Desk.button(v[0], "Anomalies").doClick(); });
			anomSheet as = MultiBeamViewerTest.showing(anomSheet.class);
			JTable rows = Desk.find(as, JTable.class);
			assertEquals("12", "" + rows.getValueAt(rows.getSelectedRow(), 2));
			Desk.onEdt(() -> Desk.button(v[0], "Reports").doClick());
			reportBuilder rb = MultiBeamViewerTest.showing(reportBuilder.class);
			Desk.onEdt(() -> { as.dispose(); rb.dispose(); });
		} finally {
			Desk.onEdt(() -> v[0].dispose());
		}
	}

	/**
	 * Lets lambdas read a field, since they cannot throw checked exceptions.
	 */
	static Object field0(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
