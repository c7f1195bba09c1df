/*
 * Opens structureContainer windows on data sheets read from dsh files with blank PNG pictures, and
 * drives the structureViewer inside them: the Overlays code filter, saving of KP overlay files,
 * link spots between sheets with Parent and history moves, and placing and deleting an event's
 * icon. The test files are written under the shared codebase before dsList is rebuilt for the
 * asset. Each window is created, clicked and disposed on the event dispatch thread. Mouse input
 * goes straight to the viewer's listener methods, and private fields are read by reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.dataSheet;
import data.dsList;
import data.event;
import data.eventList;
import data.eCodes;
import testutil.Desk;
import utils.dvCore;

/** structureContainer/structureViewer on a data sheet with a picture background and events. */
class StructureViewerTest {

	static final String ASSET = "A1";

	@BeforeAll
	static void setUp() throws Exception {
		// Runs once for the class: the codebase, event codes and data file list are shared by all
		// three tests.
		Desk.codebase();
		eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");
		data.dataFileList.files = new data.dataFileList();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Presses Overlays and closes the code dialog with the given button. */
	static void overlays(structureViewer sv, String button) throws Exception {
		// Overlays opens a modal dialog, so the press is queued and this thread polls every 100 ms
		// until the dialog shows.
		SwingUtilities.invokeLater(() -> Desk.button(sv, "Overlays").doClick());
		overlayDialog od = null;
		while (od == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof overlayDialog && w.isShowing()) od = (overlayDialog) w;
		}
		overlayDialog d = od;
		Desk.onEdt(() -> Desk.button(d, button).doClick());
		// Lets work queued by the dialog's button finish before the caller checks the filter.
		Desk.onEdt(() -> {});
	}

	@Test
	@Timeout(60)
	void showsSheetWithEventsAndAppliesCodeFilterOnlyOnOk() throws Exception {
		new File(dvCore.codebase + "structs/" + ASSET).mkdirs();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png",
				new File(dvCore.codebase + "structs/" + ASSET + "/valve.png"));
		new File(dvCore.codebase + ASSET).mkdirs();
		// Sheet valve with a 200 by 100 picture and event file valve_20.str holding two events;
		// the container opens it as valve_20.dsh for 2020.
		Files.writeString(new File(dvCore.codebase + ASSET + "/dsh_2020.dsh").toPath(),
				"valve\nNAME Valve\nPICT valve.png\nDATA valve_20.str\n\n");
		Files.writeString(new File(dvCore.codebase + ASSET + "/valve_20.str").toPath(),
				"1.0,0,-1,-1,01/05/2020 10:00:00,450000.0,6100000.0\n2.0,0,-1,-1,01/05/2020 10:00:01,450000.0,6100000.0\n");
		dsList.dsList = new dsList(ASSET);
		structureContainer[] c = new structureContainer[1];
		Desk.onEdt(() -> { c[0] = new structureContainer(ASSET, 2020, "valve_20.dsh", "Valve"); c[0].setVisible(true); });
		try {
			structureViewer sv = Desk.find(c[0], structureViewer.class);
			// Gives the viewer time to load its events before the rows are counted.
			Thread.sleep(1000);
			assertEquals(2, Desk.find(sv, JTable.class).getRowCount());
			String[][] filter = (String[][]) field(sv, "codeFilter");
			// Entry 0's second column is set to false by hand; neither Cancel nor an unchanged OK
			// may set it back.
			filter[0][1] = "false";
			overlays(sv, "Cancel");
			assertEquals("false", filter[0][1]);
			// the dialog starts from the filter it is given, so OK without a change keeps it
			overlays(sv, "  OK  ");
			assertEquals("false", filter[0][1]);
		} finally {
			Desk.onEdt(() -> c[0].dispose());
		}
	}

	@Test
	void kpOverlayDestinationAndCloseAreSaved() throws Exception {
		// The sheet is built in memory only, and save writes to a StringWriter so the text can be
		// searched.
		dataSheet ds = new dataSheet(ASSET, "valve_20.dsh");
		ds.addKPOverlayName("route.kpz");
		ds.addKPOverlayName("subroute.kpz");
		ds.loadKPfiles();
		ds.setKPdestination("subroute.kpz", "pumps_21.dsh");
		// With route.kpz closed, only subroute.kpz is saved, on a KPZS line with its destination
		// after a semicolon.
		ds.closeKPfile("route.kpz");
		java.io.StringWriter out = new java.io.StringWriter();
		java.io.BufferedWriter bw = new java.io.BufferedWriter(out);
		ds.save(bw);
		bw.flush();
		assertTrue(out.toString().contains("\nKPZS subroute.kpz; pumps_21.dsh\n"), out.toString());
	}

	static void click(structureViewer sv, int x, int y) throws Exception {
		Desk.onEdt(() -> {
			// The move gives the viewer the pointer position, and the button-1 release acts as the
			// click.
			sv.mouseMoved(new MouseEvent(sv, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
			sv.mouseReleased(new MouseEvent(sv, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	static String sheet(structureViewer sv) throws Exception {
		return ((dataSheet) field(sv, "ds")).name;
	}

	/**
	 * An editor draws a link spot to a second sheet and follows it, comes back with Parent and goes
	 * forward again through the history; on the second sheet an event is inserted, its icon placed,
	 * its location taken off and the event deleted.
	 */
	@Test
	@Timeout(60)
	void linksNavigationAndEventPoints() throws Exception {
		Desk.answerDialogs();
		// User dp is set so the viewer allows editing; the finally block returns to guest.
		dvCore.setUser("dp");
		String dir = dvCore.codebase + "structs/" + ASSET + "/";
		new File(dir).mkdirs();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(dir + "deck.png"));
		new File(dvCore.codebase + ASSET).mkdirs();
		Files.writeString(new File(dvCore.codebase + ASSET + "/dsh_2021.dsh").toPath(),
				"decks\nNAME Deck\nPICT deck.png\n\npumps\nNAME Pumps\nPICT deck.png\nDATA pumps_21.str\n\n");
		Files.writeString(new File(dvCore.codebase + ASSET + "/pumps_21.str").toPath(), "1.0,0,-1,-1,01/05/2021 10:00:00,450000.0,6100000.0\n");
		dsList.dsList = new dsList(ASSET);
		structureContainer[] c = new structureContainer[1];
		Desk.onEdt(() -> { c[0] = new structureContainer(ASSET, 2021, "decks_21.dsh", "Deck"); c[0].setVisible(true); });
		try {
			structureViewer sv = Desk.find(c[0], structureViewer.class);
			Thread.sleep(1000);
			// New link spot: its properties, then two clicks for its corners
			SwingUtilities.invokeLater(() -> ((JMenuItem) field0(sv, "popCreate")).doClick());
			linkPropertiesDialog lpd = MultiBeamViewerTest.showing(linkPropertiesDialog.class);
			Desk.onEdt(() -> { ((JTextField) field0(lpd, "destinationTxt")).setText("pumps_21.dsh"); Desk.button(lpd, "  OK  ").doClick(); });
			click(sv, 100, 100);
			click(sv, 200, 160);
			dataSheet deck = (dataSheet) field(sv, "ds");
			assertEquals(1, deck.links.size());
			// follow it
			click(sv, 150, 130);
			assertEquals("pumps_21.dsh", sheet(sv));
			assertEquals(1, Desk.find(sv, JTable.class).getRowCount());
			Desk.onEdt(() -> Desk.button(sv, "Parent").doClick());
			assertEquals("decks_21.dsh", sheet(sv));
			Desk.onEdt(() -> Desk.button(sv, " < ").doClick());
			assertEquals("pumps_21.dsh", sheet(sv));

			// insert an event, place its icon, take the location off, delete it
			dataSheet pumps = (dataSheet) field(sv, "ds");
			Desk.onEdt(() -> Desk.button(sv, "New Event").doClick());
			// New Event adds the event at index 1, after the file's one event, and selects it.
			event added = pumps.getEvents().item(1);
			assertSame(added, field(sv, "snappedEvent"));
			Desk.onEdt(() -> Desk.button(sv, "Location").doClick());
			click(sv, 120, 90);
			assertEquals(pumps.name, added.iconName);
			// The icon position is kept in sheet units; realToXpix and realToYpix map it back to
			// within a pixel of the click.
			assertEquals(120, pumps.realToXpix(added.iconX), 1);
			assertEquals(90, pumps.realToYpix(added.iconY), 1);
			// A click on empty picture at (300, 250) clears the selection.
			click(sv, 300, 250);
			assertNull(field(sv, "snappedEvent"));
			click(sv, 121, 91);	// a click on the icon selects its event
			assertSame(added, field(sv, "snappedEvent"));
			Desk.onEdt(() -> Desk.button(sv, "Del Loc").doClick());
			assertEquals(-9999, added.iconX);
			// Delete removes the added event, so both the saved file and the table are back to one
			// event.
			Desk.onEdt(() -> Desk.button(sv, "Delete").doClick());
			assertEquals(1, new eventList(ASSET, "pumps_21.str").events.size());
			assertEquals(1, Desk.find(sv, JTable.class).getRowCount());
		} finally {
			dvCore.setUser("guest");
			Desk.onEdt(() -> c[0].dispose());
		}
	}

	static Object field0(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
