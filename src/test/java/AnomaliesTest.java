/*
 * Exercises the anomaly sheet on the event file that ReportsTest writes, for asset A1 in 2012. The
 * anomaly list has its first record set to Monitor and a record 13, marked Closed, added to it,
 * and event 4 is tagged with anomaly 13. Each test gets a fresh sheet built on the event dispatch
 * thread with user "im": init, then addEventFile, then populateTable, in that order. The sheet is
 * disposed and the user reset to guest afterwards. Tests reach private fields through
 * ReportsTest.get and click buttons on the EDT, then reread event and anomaly files from disk to
 * check what each action saved.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.anomList;
import data.anomaly;
import data.eCodes;
import data.eventList;
import testutil.Desk;
import utils.dvCore;

/**
 * The anomaly sheet on an event file with two anomalies (12 open, 13 closed), its risk dialog,
 * and the event code selector.
 */
@Timeout(60)
class AnomaliesTest {

	/**
	 * The sheet under test, rebuilt before each test and disposed after it.
	 */
	anomSheet as;

	@BeforeEach
	void open() throws Exception {
		Desk.codebase();
		ReportsTest.writeData();
		eventList el = new eventList("A1", ReportsTest.FILE);
		// Tagging event 4 with 13 gives the sheet a second anomaly row beside 12.
		el.item(4).anomaly = "13";
		assertTrue(el.save());
		anomList al = new anomList("A1", "dat", 2012);
		al.getItem(0).status = "Monitor";
		anomaly an = new anomaly();
		an.pipename = "PIPE1_route"; an.anomaly = "13"; an.status = "Closed";
		al.addAnomaly(an);
		assertTrue(al.save());
		// Drops the cached lists so the sheet reads the records just saved rather than stale ones.
		anomList.anomDBs.clear();
		Desk.answerDialogs();
		dvCore.setUser("im");
		Desk.onEdt(() -> {
			as = new anomSheet("A1");
			as.init();
			// The event file must be added before populateTable, which builds rows from the
			// sheet's added events.
			as.addEventFile(ReportsTest.FILE);
			as.populateTable();
		});
	}

	@AfterEach
	void close() throws Exception {
		dvCore.setUser("guest");
		Desk.onEdt(() -> as.dispose());
	}

	JTable table() throws Exception { return (JTable) ReportsTest.get(as, "table"); }

	@Test
	void listsAndFiltersByStatus() throws Exception {
		JTable t = table();
		// One row per anomaly; column 5 shows the first record's status as set in setup.
		assertEquals(2, t.getRowCount());
		assertEquals("Monitor", t.getValueAt(0, 5));
		Desk.onEdt(() -> {
			// Changing the filter refilters at once, so the row count can be checked as soon as
			// onEdt returns.
			try { ((JComboBox<?>) ReportsTest.get(as, "statusFilter")).setSelectedItem("Closed"); } catch (Exception e) { throw new RuntimeException(e); }
		});
		assertEquals(1, t.getRowCount());
		assertEquals("13", t.getValueAt(0, 2).toString());
	}

	@Test
	void commitRenumbersTheEventsAndSavesTheRecord() throws Exception {
		// OK confirms the renumbering that Commit asks about.
		Desk.answerDialogs(javax.swing.JOptionPane.OK_OPTION);
		Desk.onEdt(() -> {
			try {
				table().setRowSelectionInterval(0, 0);
				((JTextField) ReportsTest.get(as, "anomalyText")).setText("12A");
				((JTextArea) ReportsTest.get(as, "descriptionText")).setText("edited");
				Desk.button(as, "Commit").doClick();
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		// Event 2 carries anomaly 12, the first row, so after Commit its number reads 12A in the
		// event file and the record is found under the new number.
		assertEquals("12A", new eventList("A1", ReportsTest.FILE).item(2).anomaly);
		anomaly back = new anomList("A1", "dat", 2012).findAnom("PIPE1_route", "12A");
		assertNotNull(back);
		assertEquals("edited", back.description);
	}

	/** A row with no record yet: the record is made under the old number, then renamed with its events. */
	@Test
	void commitRenumbersAnAnomalyWithNoRecordYet() throws Exception {
		// The cached list is the one the sheet uses, so deleting 12 here leaves that row with
		// events but no record.
		anomList loaded = anomList.getAnomDB("A1", "dat", 2012);
		loaded.deleteRecord(loaded.findAnom("PIPE1_route", "12"));
		Desk.answerDialogs(javax.swing.JOptionPane.OK_OPTION);
		Desk.onEdt(() -> {
			try {
				table().setRowSelectionInterval(0, 0);
				((JTextField) ReportsTest.get(as, "anomalyText")).setText("12B");
				Desk.button(as, "Commit").doClick();
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		assertEquals("12B", new eventList("A1", ReportsTest.FILE).item(2).anomaly);
		anomList back = new anomList("A1", "dat", 2012);
		assertNotNull(back.findAnom("PIPE1_route", "12B"));
		// Two records, 12B and 13, show that none was left under the old number 12.
		assertEquals(2, back.getSize());
	}

	/** A renumbering list renames the events and the record of a file whose identifier is longer than five characters. */
	@Test
	void renumberingListRenamesTheRecordToo() throws Exception {
		File csv = new File(dvCore.codebase + "renumber.csv");
		// One data row, keyed by file, KP and code, maps old number 12 to 12C.
		Files.writeString(csv.toPath(), "File,KP,Code,Old,New\n" + ReportsTest.FILE + ",1.2,8,12,12C\n");
		// The chooser handler must be registered before renumberAnomalies opens the chooser.
		ReportsTest.whenShown(JFileChooser.class, w -> {
			JFileChooser fc = Desk.find(w, JFileChooser.class);
			fc.setSelectedFile(csv);
			fc.approveSelection();
		});
		Desk.onEdt(() -> as.renumberAnomalies());
		assertEquals("12C", new eventList("A1", ReportsTest.FILE).item(2).anomaly);
		assertNotNull(new anomList("A1", "dat", 2012).findAnom("PIPE1_route", "12C"));
	}

	@Test
	void addedAttachmentIsKeptInTheAnomalyFile() throws Exception {
		File pic = new File(dvCore.codebase + "shot.jpg");
		Files.write(pic.toPath(), new byte[] { 1 });
		ReportsTest.whenShown(JFileChooser.class, w -> {
			JFileChooser fc = Desk.find(w, JFileChooser.class);
			fc.setSelectedFiles(new File[] { pic });
			fc.approveSelection();
		});
		Desk.onEdt(() -> {
			try {
				table().setRowSelectionInterval(0, 0);
				Desk.button(as, "Add").doClick();
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		// The record keeps the attachment by its bare file name.
		assertEquals("shot.jpg", new anomList("A1", "dat", 2012).findAnom("PIPE1_route", "12").picNames);
	}

	/** Waits for the attachment buttons' worker to finish and their panel to be filled. */
	void awaitPictures(anomSheet s) throws Exception {
		// Reads the updatingPics flag on the EDT every 50 ms for at most 5 s.
		boolean[] busy = { true };
		for (long end = System.currentTimeMillis() + 5000; busy[0] && System.currentTimeMillis() < end; Thread.sleep(50))
			Desk.onEdt(() -> { try { busy[0] = (Boolean) ReportsTest.get(s, "updatingPics"); } catch (Exception e) { throw new RuntimeException(e); } });
		// An empty EDT task lets work the finished worker queued run first, so the panel is filled
		// before it is checked.
		Desk.onEdt(() -> {});
		assertFalse(busy[0], "the pictures worker finished");
	}

	/** Picking a row with no record while the attachments load: the next row's attachments still load. */
	@Test
	void attachmentsLoadAfterPickingARowWithNoRecordMidLoad() throws Exception {
		// Record 12 gets one attachment and record 13 is removed, so row 1 has no record.
		anomList loaded = anomList.getAnomDB("A1", "dat", 2012);
		loaded.findAnom("PIPE1_route", "12").picNames = "shot.jpg";
		loaded.deleteRecord(loaded.findAnom("PIPE1_route", "13"));
		Desk.onEdt(() -> {
			try {
				table().setRowSelectionInterval(0, 0);
				// Row 1 is picked straight after row 0, while 12's attachments are still loading.
				table().setRowSelectionInterval(1, 1);
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		awaitPictures(as);
		// Going back to row 0 must again show its single attachment.
		Desk.onEdt(() -> { try { table().setRowSelectionInterval(0, 0); } catch (Exception e) { throw new RuntimeException(e); } });
		awaitPictures(as);
		assertEquals(1, ((JPanel) ReportsTest.get(as, "picsPanel")).getComponentCount());
	}

	/** On the details tab an event's own pictures are laid out, and a row with no record shows none of the last row's. */
	@Test
	void detailsShowTheRowsOwnAttachments() throws Exception {
		anomList loaded = anomList.getAnomDB("A1", "dat", 2012);
		loaded.deleteRecord(loaded.findAnom("PIPE1_route", "13"));
		@SuppressWarnings("unchecked")
		eventList shown = ((java.util.Vector<eventList>) ReportsTest.get(as, "events")).get(0);
		// The picture is set on the sheet's own in-memory event for anomaly 12, not on disk.
		shown.item(2).pictures = "a.jpg";
		shown.item(2).numPictures = 1;
		JPanel pics = (JPanel) ReportsTest.get(as, "picsPanel");
		Desk.onEdt(() -> {
			try {
				as.setVisible(true);
				((javax.swing.JTabbedPane) ReportsTest.get(as, "tabs")).setSelectedIndex(1);
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		Thread.sleep(500);	// the shown frame's own layout is done
		Desk.onEdt(() -> { try { table().setRowSelectionInterval(0, 0); } catch (Exception e) { throw new RuntimeException(e); } });
		awaitPictures(as);
		// One button for the event's single picture, laid out because the details tab is showing.
		assertEquals(1, pics.getComponentCount());
		assertTrue(pics.isValid(), "the event's picture button is laid out");
		Desk.onEdt(() -> { try { table().setRowSelectionInterval(1, 1); } catch (Exception e) { throw new RuntimeException(e); } });
		// Row 1 has no record and no pictures, so the panel is emptied rather than keeping row 0's
		// button.
		assertEquals(0, pics.getComponentCount());
	}

	/** Pictures found for an anomaly are listed apart, however short their names. */
	@Test
	void foundPicturesAreListedApart() throws Exception {
		// Images for 2020 and "GVI" go in the directory getDirectory gives for asset A1.
		File dir = new File(dvCore.getDirectory("A1", dvCore.filetypes.IMAGE, 2020, "GVI", false));
		dir.mkdirs();
		Files.write(new File(dir, "12.jpg").toPath(), new byte[] { 1 });
		// Both names are just the anomaly number plus an extension; each must count as a separate
		// picture.
		Files.write(new File(dir, "12.png").toPath(), new byte[] { 1 });
		anomaly an = new anomaly();
		an.pipename = "PIPE1_route"; an.anomaly = "12";
		anomList.getAnomDB("A1", "dat", 2020).addAnomaly(an);
		as.findNewPictures();
		// Rereading from disk shows findNewPictures saved the two pictures it found.
		assertEquals(2, new anomList("A1", "dat", 2020).findAnom("PIPE1_route", "12").getNumPics());
	}

	/** The history row opens its event file by the record's pipe name, as written (the file system tells case). */
	@Test
	void viewHistoryOpensTheEventFileOfTheRow() throws Exception {
		anomSheet[] hist = new anomSheet[1];
		Desk.onEdt(() -> {
			try {
				table().setRowSelectionInterval(0, 0);
				((JTable) ReportsTest.get(as, "historyList")).setRowSelectionInterval(0, 0);
				Desk.button(as, "View History").doClick();
			} catch (Exception e) { throw new RuntimeException(e); }
			// The history sheet is found as the showing anomSheet window that is not the one under
			// test.
			for (Window w : Window.getWindows())
				if (w instanceof anomSheet && w != as && w.isShowing()) hist[0] = (anomSheet) w;
		});
		try {
			// The opened history sheet lists both rows of the event file.
			assertEquals(2, ((JTable) ReportsTest.get(hist[0], "table")).getRowCount());
		} finally {
			Desk.onEdt(() -> hist[0].dispose());
		}
	}

	/** A premier mode sheet over the same files, its records loaded afresh; the test puts the client back. */
	anomSheet premierSheet() throws Exception {
		// client is a private static of eCodes, so it is set by reflection; the finally block in
		// the premier test rebuilds the codes to put it back.
		java.lang.reflect.Field client = eCodes.class.getDeclaredField("client");
		client.setAccessible(true);
		client.set(null, "Premier");
		// Clearing the cache makes the premier sheet load its records afresh.
		anomList.anomDBs.clear();
		anomSheet[] p = new anomSheet[1];
		Desk.onEdt(() -> {
			p[0] = new anomSheet("A1");
			p[0].init();
			p[0].addEventFile(ReportsTest.FILE);
		});
		return p[0];
	}

	/** Premier mode: a row with no record shows no Source; showing details neither makes a record nor sets a risk. */
	@Test
	void premierRowsAndDetailsShowOnlyTheirOwnRecord() throws Exception {
		anomSheet p = premierSheet();
		try {
			anomList loaded = anomList.getAnomDB("A1", "dat", 2012);
			loaded.findAnom("PIPE1_route", "12").source = "ROV";
			loaded.deleteRecord(loaded.findAnom("PIPE1_route", "13"));
			JTable t = (JTable) ReportsTest.get(p, "table");
			Desk.onEdt(() -> {
				p.populateTable();
				// Column 11 is Source: record 12's value shows, and the row without a record shows
				// an empty string.
				assertEquals("ROV", t.getValueAt(0, 11));
				assertEquals("", t.getValueAt(1, 11));
				t.setRowSelectionInterval(0, 0);
				t.setRowSelectionInterval(1, 1);
			});
			// Showing row 0 left its risk empty, and showing row 1 made no record for 13.
			assertEquals("", loaded.findAnom("PIPE1_route", "12").risk);
			assertNull(loaded.findAnom("PIPE1_route", "13"));
		} finally {
			Desk.onEdt(() -> p.dispose());
			eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");
		}
	}

	@Test
	void dashboardAreaFilterReadsTheAssetsAreaFile() throws Exception {
		new File(dvCore.codebase + "structs/A1").mkdirs();
		// The first line is "All"; the next maps area North to PIPE1.
		Files.writeString(new File(dvCore.codebase + "structs/A1/dashboard.txt").toPath(), "All\nNorth, PIPE1\n");
		Desk.onEdt(() -> {
			// Area North with R:III keeps only PIPE1 anomalies whose risk is III.
			as.setDashboardFilter("North", "R:III");
			as.populateTable();
		});
		assertEquals(1, table().getRowCount(), "anomaly 12 of PIPE1, the one with risk III");
		Desk.onEdt(() -> {
			// Toggling only-newest refilters, and the dashboard filter must still hold.
			try { ((JCheckBox) ReportsTest.get(as, "newestChk")).doClick(); } catch (Exception e) { throw new RuntimeException(e); }
		});
		assertEquals(1, table().getRowCount(), "only newest still keeps the dashboard filter");
	}

	@Test
	void closeOutClosesTheSelectedRows() throws Exception {
		// YES confirms the close-out question.
		Desk.answerDialogs(javax.swing.JOptionPane.YES_OPTION);
		Desk.onEdt(() -> {
			try {
				table().setRowSelectionInterval(0, 0);
				Desk.button(as, "Close Out").doClick();
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		anomaly back = new anomList("A1", "dat", 2012).findAnom("PIPE1_route", "12");
		assertEquals("Closed", back.status);
		// Close Out sets both the status and the recommended status to Closed.
		assertEquals("Closed", back.recommendedStatus);
	}

	@Test
	void riskDialogStartsAtTheGivenRisk() throws Exception {
		Desk.onEdt(() -> {
			riskDialog rd = new riskDialog("III:C:5:yellow", "");
			// With no matrix name, the risk string comes back unchanged.
			assertEquals("III:C:5:yellow", rd.getRisk());
			rd.dispose();
			// a matrix cell holds its row times its column
			rd = new riskDialog("IV:4:15:red", "alfour");
			// With "alfour" the given 15 becomes 16, the product of that cell's row and column, so
			// the score comes from the matrix rather than the string.
			assertEquals("IV:4:16:red", rd.getRisk());
			rd.dispose();
			rd = new riskDialog("", "");
			// An empty risk stays empty.
			assertEquals("", rd.getRisk());
			rd.dispose();
		});
	}

	@Test
	void codeSelectorWalksPrimaryToSecondary() throws Exception {
		codeSelector[] cs = new codeSelector[1];
		// Once the selector shows, the handler picks the Free span primary code and then presses
		// Start.
		ReportsTest.whenShown(codeSelector.class, d -> {
			Desk.button(d, "Free span").doClick();
			Desk.button(d, "Start").doClick();
		});
		Desk.onEdt(() -> {
			cs[0] = new codeSelector(null);
			cs[0].setVisible(true);
		});
		// assertSame checks that the selector returns the shared code object for 8, 1, -1, not a
		// copy.
		assertSame(eCodes.getCode("8", "1", "-1"), cs[0].getSelectedCode());
		cs[0].dispose();
	}
}
