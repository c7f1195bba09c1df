import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import utils.dvCore;

/** The program's start: goProMain fills its data folder list from the folder dvCore names for this OS. */
class StartTest {

    static void combos(Component c, List<JComboBox<?>> out) {
        if (c instanceof JComboBox) out.add((JComboBox<?>) c);
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) combos(k, out);
    }

    @Test
    void goProMainListsTheDataFoldersItFinds() throws Exception {
        String base = dvCore.setCodeBase("", true);
        String asset = "startTest" + System.nanoTime();
        assertTrue(new File(base + "system").mkdirs() || new File(base + "system").isDirectory());
        assertTrue(new File(base + asset).mkdirs());
        try {
            goProMain main = new goProMain();
            List<JComboBox<?>> found = new ArrayList<>();
            combos(main, found);
            boolean listed = false;
            for (int i = 0; i < found.get(0).getItemCount(); i++)
                listed |= asset.equals(found.get(0).getItemAt(i));
            assertTrue(listed, "the data folder made for the test is in the Directory list");
        } finally {
            new File(base + asset + "/dvFileIndex.csv").delete();
            new File(base + asset).delete();
        }
    }
}
