import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.videoFile;
import data.videoList;
import testutil.Desk;
import utils.dvCore;
import utils.prefs;

/**
 * The Admin dialog's video jobs on the videos selected on the main screen: durations from ffprobe and
 * transcoding with ffmpeg. The generated video and the program links are VideoJobsTest's; the main
 * screen is a shell (its own start ends in the age check) holding the selection as mainScreen holds it.
 */
@Timeout(120)
class AdminVideoJobsTest {

	static Object before;
	static String name;

	@BeforeAll
	static void setUp() throws Exception {
		VideoJobsTest.setUp();
		// the index holds the video twice, on channel 1 and on channel 0, with a duration still unknown (900 s)
		String dir = VideoJobsTest.video.getParent();
		name = VideoJobsTest.video.getName();
		Files.writeString(new File(VideoJobsTest.cb + VideoJobsTest.ASSET + "/dvVideoIndex.txt").toPath(),
				dir + ", " + name + ", 0, 1, 900, camera, CH=1\n" + dir + ", " + name + ", 0, 1, 900, camera\n");
		videoList.videos.loadList();

		// the selection as mainScreen's selectAvideo and selectApipe add it: data, name@channel, year
		mainScreen screen = MainScreenMoreJobsTest.screenListing(VideoJobsTest.ASSET);
		DefaultTableModel sels = new DefaultTableModel(new Object[] { "Data", "Filename", "Year" }, 0);
		sels.addRow(new Object[] { "Events", "pipe_21.dat", 2021 });
		sels.addRow(new Object[] { "Video", name + "@" + 1, 2021 });
		java.lang.reflect.Field f = mainScreen.class.getDeclaredField("selsTable");
		f.setAccessible(true);
		f.set(screen, new JTable(sels));
		before = dvCore.mainScreen;
		dvCore.mainScreen = screen;
	}

	@AfterAll
	static void tearDown() throws Exception {
		dvCore.mainScreen = before;
		VideoJobsTest.tearDown();
	}

	static adminDialog admin(String button) throws Exception {
		adminDialog[] ad = new adminDialog[1];
		Desk.onEdt(() -> ad[0] = new adminDialog(VideoJobsTest.ASSET, null));
		SwingUtilities.invokeLater(() -> ad[0].setVisible(true));
		AdminJobsTest.until(() -> ad[0].isShowing(), "Admin shown");
		AdminJobsTest.click(ad[0], button);
		return ad[0];
	}

	/** Only the selected video (channel 1) gets ffprobe's duration, and the index is saved with it. */
	@Test
	void durationsOfTheSelectedVideosAreSetFromFfprobe() throws Exception {
		Desk.messages.clear();
		admin("Update video durations");
		assertEquals("1 videos updated, 0 errors.", VideoJobsTest.message("videos updated"));
		videoList read = new videoList(VideoJobsTest.ASSET);
		read.loadList();
		assertEquals(6, read.findVideo(name, 1).getDuration());
		assertEquals(900, read.findVideo(name, 0).getDuration(), "not selected");
		// checking every video's times sets the other one's duration and start from ffprobe, and saves them
		videoList.videos.checkVideoTimes();
		read.loadList();
		assertEquals(6, read.findVideo(name, 0).getDuration());
		assertEquals(121, read.findVideo(name, 0).getStartTime().getYear(), "2021, the video's creation time");
	}

	/** The selected video is transcoded, resized, into the destination with the new extension, and plays. */
	@Test
	void transcodeWritesAPlayableVideo() throws Exception {
		prefs.transSelected = true;
		prefs.transOutdir = VideoJobsTest.out.getPath();
		prefs.transBR = "200";
		prefs.transResize = true;
		prefs.transW = "80";
		prefs.transH = "60";
		admin("Transcode Video");
		transcodeDialog td = AdminJobsTest.showing(transcodeDialog.class);
		AdminJobsTest.click(td, "Execute");
		JTextField status = (JTextField) AdminJobsTest.field(td, "statusTxt");
		AdminJobsTest.until(() -> status.getText().equals("done"), "transcoded: " + Desk.messages);
		AdminJobsTest.click(td, "  OK  ");
		AdminJobsTest.until(() -> !td.isShowing(), "closed");

		String mp4 = name.replace(".mov", ".mp4");
		videoFile v = new videoFile(VideoJobsTest.out.getPath(), mp4, 0, 1, 900, "", null, 0);
		assertEquals(6, videoList.videos.findDuration(Runtime.getRuntime(), v).duration, "ffprobe reads the transcoded video");
		Desk.onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}
}
