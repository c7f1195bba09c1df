/*
 * Writes a two-task workscope workbook, loads it into workscopeDialog, updates task status from
 * survey data written by ReportsTest.writeData, edits and re-sorts the table, saves, and reads the
 * file back with workScope. The file chooser and the parameters dialog are answered by handlers
 * registered with ReportsTest.whenShown before the button that opens each is clicked.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.workScope;
import data.workTask;
import testutil.Desk;
import utils.dvCore;

/**
 * The workscope dialog: loads a workbook written here, sets task status from the surveyed
 * event file and saves it back.
 */
@Timeout(60)
class WorkscopeTest {

	/**
	 * One task row in the seven columns named by the header: component, a fixed long name, start
	 * and end KP, status NONE, scope GVI and empty comments.
	 */
	static void task(HSSFSheet s, int r, String target, double start, double end) {
		HSSFRow row = s.createRow(r);
		row.createCell(0).setCellValue(target);
		row.createCell(1).setCellValue("Pipe 1");
		row.createCell(2).setCellValue(start);
		row.createCell(3).setCellValue(end);
		row.createCell(4).setCellValue("NONE");
		row.createCell(5).setCellValue("GVI");
		row.createCell(6).setCellValue("");
	}

	@Test
	void loadUpdateFromSurveyAndSave() throws Exception {
		String cb = Desk.codebase();
		ReportsTest.writeData();
		File dir = new File(cb + "workscope/A1");
		dir.mkdirs();
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			HSSFSheet s = wb.createSheet("Workscope");
			HSSFRow head = s.createRow(0);
			String[] cols = { "Component", "Long name", "Start KP", "End KP", "Status", "Scope", "Comments" };
			for (int c = 0; c < cols.length; c++) head.createCell(c).setCellValue(cols[c]);
			// Both tasks target the same surveyed component, one over KP 1.0 to 1.5 and one to
			// 2.0; the checks at the end expect the first completed and the second partial.
			task(s, 1, ReportsTest.FILE, 1.0, 1.5);
			task(s, 2, ReportsTest.FILE, 1.0, 2.0);
			try (FileOutputStream out = new FileOutputStream(new File(dir, "ws.xls"))) { wb.write(out); }
		}
		Desk.answerDialogs();
		// Set for the dialog and put back to guest in finally, because dvCore keeps the user for
		// other tests.
		dvCore.setUser("dp");
		workscopeDialog[] wd = new workscopeDialog[1];
		Desk.onEdt(() -> wd[0] = new workscopeDialog("A1", null));
		try {
			ReportsTest.whenShown(JFileChooser.class, w -> {
				JFileChooser fc = Desk.find(w, JFileChooser.class);
				fc.setSelectedFile(new File(dir, "ws.xls"));
				fc.approveSelection();
			});
			Desk.onEdt(() -> Desk.button(wd[0], "Load").doClick());
			JTable t = (JTable) ReportsTest.get(wd[0], "table");
			assertEquals(2, t.getRowCount());

			ReportsTest.whenShown(workscopeParamsDialog.class, d -> {
				// Gap of 150 used by Update Lines.
				try { ((JTextField) ReportsTest.get(d, "gapTxt")).setText("150"); } catch (Exception e) { throw new RuntimeException(e); }
				Desk.button(d, "  OK  ").doClick();
			});
			Desk.onEdt(() -> Desk.button(wd[0], "Update Lines").doClick());
			// the status combo puts text in the column, then the column is sorted
			Desk.onEdt(() -> { t.setValueAt("PARTIAL", 1, 4); t.getRowSorter().toggleSortOrder(4); });
			// Save must keep each status with its own task whatever order the sort left the rows
			// in, since the reload checks task 1 by index.
			Desk.onEdt(() -> Desk.button(wd[0], "Save").doClick());
		} finally {
			dvCore.setUser("guest");
			Desk.onEdt(() -> wd[0].dispose());
		}
		workScope back = new workScope("A1");
		assertTrue(back.load("ws.xls"));
		assertEquals(workTask.statusType.COMPLETED, back.getTask(0).status, "surveyed over the whole range without gaps");
		assertEquals(workTask.statusType.PARTIAL, back.getTask(1).status, "survey stops half a km short");
	}
}
