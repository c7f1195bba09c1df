import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.dsList;
import data.eCodes;
import testutil.Desk;
import utils.dvCore;

/** structureContainer/structureViewer on a data sheet with a picture background and events. */
class StructureViewerTest {

	static final String ASSET = "A1";

	@BeforeAll
	static void setUp() throws Exception {
		Desk.codebase();
		dvCore.logger = Logger.getLogger("test");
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
		SwingUtilities.invokeLater(() -> Desk.button(sv, "Overlays").doClick());
		overlayDialog od = null;
		while (od == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof overlayDialog && w.isShowing()) od = (overlayDialog) w;
		}
		overlayDialog d = od;
		Desk.onEdt(() -> Desk.button(d, button).doClick());
		Desk.onEdt(() -> {});
	}

	@Test
	@Timeout(60)
	void showsSheetWithEventsAndAppliesCodeFilterOnlyOnOk() throws Exception {
		new File(dvCore.codebase + "structs/" + ASSET).mkdirs();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png",
				new File(dvCore.codebase + "structs/" + ASSET + "/valve.png"));
		new File(dvCore.codebase + ASSET).mkdirs();
		Files.writeString(new File(dvCore.codebase + ASSET + "/dsh_2020.dsh").toPath(),
				"valve\nNAME Valve\nPICT valve.png\nDATA valve_20.str\n\n");
		Files.writeString(new File(dvCore.codebase + ASSET + "/valve_20.str").toPath(),
				"1.0,0,-1,-1,01/05/2020 10:00:00,450000.0,6100000.0\n2.0,0,-1,-1,01/05/2020 10:00:01,450000.0,6100000.0\n");
		dsList.dsList = new dsList(ASSET);
		structureContainer[] c = new structureContainer[1];
		Desk.onEdt(() -> { c[0] = new structureContainer(ASSET, 2020, "valve_20.dsh", "Valve"); c[0].setVisible(true); });
		try {
			structureViewer sv = Desk.find(c[0], structureViewer.class);
			Thread.sleep(1000);
			assertEquals(2, Desk.find(sv, JTable.class).getRowCount());
			String[][] filter = (String[][]) field(sv, "codeFilter");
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
}
