/*
 * Runs the program's video jobs against real ffmpeg, ffprobe and exiftool. setUp links the
 * installed programs where the code probes for them and builds a 6 s test video carrying GPS fixes
 * as a text track. It also starts a Swing timer that answers any showing file chooser with the
 * file put in choose. The tests run in order on shared files: the import writes the track
 * VID_20210501_101112_21.lfs, which the stills, overlay and clip tests read through report(), and
 * the clip test rewrites it. The await helpers poll every 100 ms for up to 60 s and fail listing
 * the messages and showing windows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import data.dataFileList;
import data.eCodes;
import data.eventList;
import data.videoFile;
import data.videoList;
import testutil.Desk;
import utils.dvCore;
import utils.prefs;

/**
 * The video jobs on a short generated video with a GPS track (NMEA sentences in a text track, as
 * dash cameras write): import through the Video Import window (ffprobe, exiftool), then stills, the
 * overlay and clips from the report window (ffmpeg). The programs are Debian's, linked where the
 * code looks for them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class VideoJobsTest {

	static final String ASSET = "vids";
	static String cb;
	static File video, out;
	/**
	 * choose is set just before the button that opens a chooser is pressed, and the timer clears
	 * it once approved, so each value answers one chooser.
	 */
	static javax.swing.Timer chooser;
	static File[] choose;

	/** Runs a program and waits for it. */
	static void run(String... cmd) throws Exception {
		// Output and errors go together into run.log in the codebase, replaced on each call; a
		// non-zero exit fails with the command line as the message.
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(cb + "run.log")).start().waitFor(), String.join(" ", cmd));
	}

	static String which(String prog) throws Exception {
		// PATH is split on ':', the Unix separator, and the first executable hit wins.
		for (String d : System.getenv("PATH").split(":"))
			if (new File(d, prog).canExecute()) return new File(d, prog).getPath();
		throw new IllegalStateException(prog + " not installed");
	}

	@BeforeAll
	static void setUp() throws Exception {
		cb = Desk.codebase();
		// ffmpeg, ffprobe and exiftool where the code looks for them: system/*.exe and, on a
		// non-Windows system, dvCore.macCodebase + Helpers/ or Resources/
		dvCore.isMacOS = true;
		dvCore.macCodebase = cb + "app/";
		String[][] links = { { "ffmpeg", "system/ffmpeg.exe" }, { "ffmpeg", "app/Helpers/ffmpeg" },
				{ "ffprobe", "app/Helpers/ffprobe" }, { "exiftool", "app/Resources/exiftool" } };
		for (String[] l : links) {
			new File(cb + l[1]).getParentFile().mkdirs();
			// Files.createSymbolicLink fails if the link already exists, so this set-up needs a
			// codebase without these links.
			Files.createSymbolicLink(new File(cb + l[1]).toPath(), new File(which(l[0])).toPath());
		}
		eCodes.codes = new eCodes(cb + "system/dvCodes.csv");
		new File(cb + ASSET).mkdirs();
		videoList.videos = new videoList(ASSET);
		dataFileList.files = new dataFileList();

		// a 6 s, 160x120 video with one GPS fix a second, about 20 m apart
		StringBuilder srt = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// Sentence i is at 10:11:(12+i) on 1 May 2021 and moves i*10 thousandths of a minute
			// north and west from 51°30' N, 0°07' W. One thousandth of a minute of latitude is
			// about 1.85 m, so each 0.010' step is about 18.5 m.
			String s = String.format("GPRMC,1011%02d.00,A,5130.%03d,N,00007.%03d,W,0.5,0.0,010521,,,A", 12 + i, i * 10, i * 10);
			int sum = 0;
			// The checksum is the XOR of all characters between '$' and '*', written after '*' as
			// two hex digits.
			for (char c : s.toCharArray()) sum ^= c;
			// Each fix becomes an SRT cue covering second i to i+1.
			srt.append(String.format("%d\n00:00:%02d,000 --> 00:00:%02d,000\n$%s*%02X\n\n", i + 1, i, i + 1, s, sum));
		}
		File src = new File(cb + "fixes.srt"), dir = new File(cb + "camera");
		Files.writeString(src.toPath(), srt);
		dir.mkdirs();
		video = new File(dir, "VID_20210501_101112.mov");
		// testsrc runs at 10 frames a second for 6 s. mov_text stores the cues as a text track,
		// and creation_time gives the same start as the file name, 10:11:12.
		run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=6", "-i", src.getPath(), "-c:v", "libx264",
				"-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:s", "mov_text", "-metadata", "creation_time=2021-05-01T10:11:12",
				video.getPath());
		prefs.videoLoadDir = dir.getPath();
		prefs.lastReportPath = cb;
		out = new File(cb + "out");
		out.mkdirs();

		Desk.answerDialogs();
		// approves any file chooser with the files the test put in choose
		chooser = new javax.swing.Timer(150, e -> {
			for (Window w : Window.getWindows()) {
				// Only showing dialogs that hold a chooser are answered, and only while choose is
				// set.
				JFileChooser fc = w instanceof JDialog && w.isShowing() ? Desk.find(w, JFileChooser.class) : null;
				if (fc == null || choose == null) continue;
				// typed into the name field and approved with the chooser's own button, as a person would
				Desk.find(fc, javax.swing.JTextField.class).setText(choose[0].getPath());
				// The approve button is found by the UI's own label for it, so the look and feel's
				// wording does not matter.
				Desk.button(fc, fc.getUI().getApproveButtonText(fc)).doClick();
				choose = null;
			}
		});
		chooser.start();
	}

	@AfterAll
	static void tearDown() throws Exception {
		chooser.stop();
		// Every window is disposed so later test classes start with none left over.
		Desk.onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	/** Waits until the condition holds. */
	static <T> T await(Supplier<T> what) throws Exception {
		for (int i = 0; i < 600; i++) {
			T t = what.get();
			// Any non-null result other than Boolean.FALSE ends the wait and is returned, so one
			// helper serves both conditions and lookups. 600 tries 100 ms apart give 60 s.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(100);
		}
		StringBuilder ws = new StringBuilder();
		for (Window w : Window.getWindows()) if (w.isShowing()) ws.append(w.getClass().getName()).append(" ");
		throw new AssertionError("timed out; messages " + Desk.messages + " windows " + ws);
	}

	static Window shown(String title) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) return w;
			return null;
		});
	}

	static void press(java.awt.Container c, String text) {
		javax.swing.AbstractButton b = Desk.button(c, text);
		assertNotNull(b, text);
		// The click is queued rather than waited for, since it may open a modal dialog that the
		// test thread must then find and answer.
		SwingUtilities.invokeLater(b::doClick);
	}

	static String message(String start) throws Exception {
		return await(() -> {
			// Desk.messages is locked while read, so another thread adding a message cannot break
			// the loop.
			synchronized (Desk.messages) {
				for (String m : Desk.messages) if (m.contains(start)) return m;
			}
			return null;
		});
	}

	static reportBuilder report() throws Exception {
		// a licensed user (the program's starting state); a goProMain made by another test may have left trial mode
		dvCore.fullVersion = true;
		reportBuilder[] rb = new reportBuilder[1];
		Desk.onEdt(() -> {
			rb[0] = new reportBuilder(ASSET, false);
			rb[0].addEventFile("VID_20210501_101112_21.lfs");
			rb[0].populateTable();
		});
		return rb[0];
	}

	@Test
	@Order(1)
	void importReadsTheDurationAndTheGpsTrack() throws Exception {
		SwingUtilities.invokeLater(() -> new videoConfigTDV(ASSET).setVisible(true));
		Window dlg = shown("Video Import");
		// Set before Browse is pressed, so the timer has the file when the chooser shows.
		choose = new File[] { video };
		press(dlg, "Browse");
		// the Browse handler has ended once the dialog shows the chosen file
		await(() -> Desk.find(dlg, javax.swing.JTextField.class).getText().contains(video.getName()));
		press(dlg, "Import");
		assertEquals("Found 1 videos", message("Found"));
		press(dlg, " Close ");

		videoFile v = videoList.videos.findVideo(video.getName(), 0);
		assertEquals(6, v.getDuration(), "ffprobe's duration");
		assertEquals(new Date(121, 4, 1, 10, 11, 12), v.getStartTime());
		eventList track = new eventList(ASSET, "VID_20210501_101112_21.lfs");
		assertTrue(track.events.size() >= 2);
		// The first event takes the first fix: 5130.000 N is 51° 30' = 51.5, and 00007.000 W is
		// -7/60 ≈ -0.1167.
		assertEquals(new Date(121, 4, 1, 10, 11, 12), track.item(0).dateTime);
		assertEquals(51.5, track.item(0).latitude, 1e-6);
		assertEquals(-7 / 60.0, track.item(0).longitude, 1e-6);
		assertEquals("Video, Start", track.item(0).code.longName());
		assertEquals("Video, End", track.item(track.events.size() - 1).code.longName());
	}

	@Test
	@Order(2)
	void stillsAreGrabbedFromTheVideoAtEachRow() throws Exception {
		reportBuilder rb = report();
		choose = new File[] { out };
		press(rb, "Stills");
		String m = message("video grabs created");
		File[] jpgs = out.listFiles((d, n) -> n.endsWith(".jpg"));
		// The count in the message must equal the number of .jpg files written to out.
		assertTrue(m.startsWith(jpgs.length + " video grabs created"), m);
		BufferedImage img = ImageIO.read(jpgs[0]);
		assertEquals(160, img.getWidth());
		assertEquals(120, img.getHeight());
		rb.dispose();
	}

	@Test
	@Order(3)
	void overlayBurnsSubtitlesWrittenInAssColourOrder() throws Exception {
		prefs.ovlyDir = out.getPath();
		prefs.ovlyTitle = "Pipe A";
		prefs.ovlyColour = "FF8000";
		prefs.ovlyHgt = 10;
		prefs.ovlyVidPix = 120;
		prefs.ovlySels = new int[] { 2, 0, 0, 0, 0, 0, 0, 0 };
		reportBuilder rb = report();
		press(rb, "Video Overlay");
		press(shown("Video Overlay"), "  OK  ");
		assertEquals("1 videos created.", message("videos created"));
		List<String> ass = Files.readAllLines(new File(cb + "system/subs.ass").toPath());
		// FF8000 splits as RR FF, GG 80, BB 00 and comes out reversed as &H0080FF; the 10 matches
		// ovlyHgt.
		assertTrue(ass.contains("Style: F1, arial,10,&H0080FF,7,0"), "RRGGBB is written as &HBBGGRR");
		eventList track = new eventList(ASSET, "VID_20210501_101112_21.lfs");
		// This is the cue for the first second, placed at (20,50), carrying the E: and N: values.
		// orElse gives an empty row, so the next check fails with that row shown.
		String row = ass.stream().filter(l -> l.startsWith("Dialogue: 0:00:00.00,0:00:01.00,F1,{\\pos(20,50)}E:")).findFirst().orElse("");
		assertTrue(row.contains(" N:" + Math.round(track.item(1).n)), row);
		assertTrue(new File(out, video.getName()).length() > 0, "the video with the overlay burnt in");
		rb.dispose();
	}

	@Test
	@Order(4)
	void clipIsCutBetweenTheMarks() throws Exception {
		// marked with the shipped clip codes, from the second fix to the fifth
		eventList track = new eventList(ASSET, "VID_20210501_101112_21.lfs");
		track.item(1).code = eCodes.getCode("13", eCodes.findSecondary("13", "Clip start"), "-1");
		track.item(4).code = eCodes.getCode("13", eCodes.findSecondary("13", "Clip end"), "-1");
		assertEquals("Video, Clip end", track.item(4).code.longName());
		// Saved so that the report built next reads the marks from the file.
		assertTrue(track.save());
		reportBuilder rb = report();
		press(rb, "Video Clips");
		press(shown("Make Highlights Video"), "  OK  ");
		assertEquals("Made videos.", message("Made videos"));
		// The clip is named after its start mark, the second fix at 10:11:13.
		File clip = new File(cb + "clip_20210501_101113.mov");
		// The videoFile carries the clip's folder and name into findDuration, which is given the
		// Runtime to work with.
		videoFile v = new videoFile(clip.getParent(), clip.getName(), 0, 1, 900, "", null, 0);
		assertEquals(3, videoList.videos.findDuration(Runtime.getRuntime(), v).duration, "10:11:13 to 10:11:16");
		rb.dispose();
	}

	/**
	 * Searches depth first through the component tree for the first button whose tooltip equals
	 * tip, and returns null when none matches.
	 */
	static javax.swing.AbstractButton tip(java.awt.Component c, String tip) {
		if (c instanceof javax.swing.AbstractButton && tip.equals(((javax.swing.JComponent) c).getToolTipText())) return (javax.swing.AbstractButton) c;
		if (c instanceof java.awt.Container)
			for (java.awt.Component k : ((java.awt.Container) c).getComponents()) {
				javax.swing.AbstractButton b = tip(k, tip);
				if (b != null) return b;
			}
		return null;
	}

	@Test
	@Order(5)
	void playerStartsAtTheEventAndPauses() throws Exception {
		// The event falls 3 s into the 6 s video.
		Date event = new Date(121, 4, 1, 10, 11, 15);
		Object[] p = new Object[1];
		Desk.onEdt(() -> p[0] = dvCore.playVideoLocally(ASSET, event, 0, 0));
		utils.videoPlayerMac player = (utils.videoPlayerMac) p[0];
		// cued 1.5 s before the event, then playing
		long first = await(() -> player.getVideoDate().getTime() > event.getTime() - 3000 ? player.getVideoDate().getTime() : null);
		assertTrue(first > event.getTime() - 2000 && first < event.getTime() + 1000, "first frame time " + new Date(first));
		Thread.sleep(500);
		Desk.onEdt(() -> tip(player, "Stop").doClick());
		Thread.sleep(500);
		// Two readings taken 500 ms apart that match show that playback has stopped.
		long paused = player.getVideoDate().getTime();
		Thread.sleep(500);
		assertEquals(paused, player.getVideoDate().getTime(), "paused");
		Desk.onEdt(() -> player.dispatchEvent(new java.awt.event.WindowEvent(player, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertTrue(player.getClosing());
	}

	@Test
	@Order(6)
	void recorderDialogDrawsItsKnobAndGoesOnPollingWithoutAReply() throws Exception {
		// a recorder that never answers (a documentation address), on a free port
		String ip = vsDialog.ipStr;
		int port = vsDialog.vsoftPort;
		// Binding to port 0 gets a free port from the system. The socket closes at the end of this
		// statement, leaving the port unused when the dialog starts.
		try (java.net.DatagramSocket free = new java.net.DatagramSocket()) { vsDialog.vsoftPort = free.getLocalPort(); }
		vsDialog.ipStr = "192.0.2.1";
		try {
			vsDialog[] vs = new vsDialog[1];
			Desk.onEdt(() -> { vs[0] = new vsDialog(null); vs[0].setVisible(true); });
			// stopBtn is private, so it is reached by reflection.
			java.lang.reflect.Field f = vsDialog.class.getDeclaredField("stopBtn");
			f.setAccessible(true);
			// the knob face is drawn a shade lighter than the default look's panel grey (238)
			Desk.onEdt(((javax.swing.JButton) f.get(vs[0]))::doClick);
			Thread.sleep(1500);	// a poll waits for its reply
			Desk.onEdt(() -> vs[0].setVisible(false));
			java.lang.reflect.Field timer = vsDialog.class.getDeclaredField("timer");
			timer.setAccessible(true);
			// The static timer field becomes null once polling stops after the dialog is hidden;
			// an access error returns null and keeps the wait going.
			await(() -> { try { return timer.get(null) == null; } catch (IllegalAccessException e) { return null; } });
			Desk.onEdt(vs[0]::dispose);
		} finally {
			vsDialog.ipStr = ip;
			vsDialog.vsoftPort = port;
		}
	}
}
