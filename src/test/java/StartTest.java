import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import testutil.Desk;
import utils.dvCore;

/**
 * The program's first start: goProMain fills its data folder list from the folder dvCore names for this OS,
 * and its start-up thread goes from the welcome question to the licence check and the login prompt.
 */
class StartTest {

    @Test
    void firstStartListsTheDataFoldersThenChecksTheLicence() throws Exception {
        String base = dvCore.setCodeBase("", true);
        String asset = "startTest" + System.nanoTime();
        assertTrue(new File(base + "system").mkdirs() || new File(base + "system").isDirectory());
        assertTrue(new File(base + asset).mkdirs());
        File saved = new File(base + "system/preferences.txt"), aside = new File(base + "system/preferences.aside");
        saved.renameTo(aside);     // a first start: no preferences yet
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // the start-up thread's prompts: the welcome, answered Yes (this machine's Java opens no web page),
        // the messages after it, then the guest login, cancelled
        Desk.messages.clear();
        Desk.answerDialogs(JOptionPane.YES_OPTION);
        boolean[] prompted = {false};
        Timer login = new Timer(150, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof terraSecurity && w.isShowing()) {
                    prompted[0] = true;
                    Desk.button(w, "Cancel").doClick();
                }
        });
        login.start();
        try {
            goProMain main = new goProMain();
            JComboBox<?> folders = Desk.find(main, JComboBox.class);
            boolean listed = false;
            for (int i = 0; i < folders.getItemCount(); i++)
                listed |= asset.equals(folders.getItemAt(i));
            assertTrue(listed, "the data folder made for the test is in the Directory list");
        } finally {
            // goProMain's own threads end before the next test, so none of their prompts outlives this one
            long end = System.currentTimeMillis() + 30000;
            for (Thread t : Thread.getAllStackTraces().keySet())
                while (!before.contains(t) && t.isAlive() && System.currentTimeMillis() < end
                        && (t.getStackTrace().length == 0   // started but not yet running
                            || Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("goProMain"))))
                    t.join(100);
            login.stop();
            Desk.onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
            new File(base + asset + "/dvFileIndex.csv").delete();
            new File(base + asset).delete();
            saved.delete();
            aside.renameTo(saved);
        }
        assertTrue(Desk.messages.contains("View our QuickStart YouTube videos?"), Desk.messages.toString());
        assertTrue(prompted[0], "the login prompt was shown");
        assertFalse(dvCore.fullVersion, "trial mode: nothing grants a subscription");
    }
}
