/*
 * Drives the video table of FrontEndTest's main panel with a real Robot. One test drags the whole
 * text of a field in a second window onto the first row's column 5. It then polls the reloaded
 * index for the link in normalised form. The other test enters start times in the first row's
 * editor, one of them refused, and checks which time is saved after Escape. Both windows are built
 * once on the EDT, and every screen point is worked out on the EDT before the Robot moves.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import data.videoList;
import testutil.Desk;

/** The video table in a window, with FrontEndTest's set-up: a link dropped on it, a start time typed in it. */
@Timeout(60)
class VideoDropTest {

	static JFrame frame, source;

	@BeforeAll
	static void start() throws Exception {
		FrontEndTest.start();
		Desk.onEdt(() -> {
			frame = new JFrame();
			frame.add(FrontEndTest.main);
			// The source window starts at y 600, below this window's bottom edge at 500, so the
			// drop point on the table is never covered.
			frame.setBounds(0, 0, 960, 500);
			Desk.find(FrontEndTest.main, JTabbedPane.class).setSelectedIndex(1);
			frame.setVisible(true);
			source = new JFrame();
			JTextField link = new JTextField("youtu.be/dropped42&t=5");
			// A drag-enabled field with all its text selected starts a drag of the whole string
			// when pressed, instead of moving the caret.
			link.setDragEnabled(true);
			link.selectAll();
			source.add(link);
			source.setBounds(100, 600, 300, 60);
			source.setVisible(true);
		});
	}

	@AfterAll
	static void stop() throws Exception {
		FrontEndTest.stop();
	}

	@Test
	void aLinkDroppedOnTheVideoTableIsKeptInTheIndex() throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		settle(robot);
		Point[] at = new Point[2];
		Desk.onEdt(() -> {
			JTextField link = Desk.find(source, JTextField.class);
			at[0] = new Point(20, link.getHeight() / 2);
			SwingUtilities.convertPointToScreen(at[0], link);
			Rectangle cell = FrontEndTest.videos.getCellRect(0, 5, true);	// YouTube
			at[1] = new Point((int) cell.getCenterX(), (int) cell.getCenterY());
			SwingUtilities.convertPointToScreen(at[1], FrontEndTest.videos);
		});
		robot.mouseMove(at[0].x, at[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Step i moves i/20 of the way, so the last step lands exactly on the cell centre.
		for (int i = 1; i <= 20; i++)	// past the drag threshold, then over to the cell
			robot.mouseMove(at[0].x + (at[1].x - at[0].x) * i / 20, at[0].y + (at[1].y - at[0].y) * i / 20);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle(robot);
		FrontEndTest.waitFor(() -> {
			// A fresh list loaded on each poll reads what was written to the index file, not what
			// the table holds in memory.
			videoList vl = new videoList("Alpha");
			vl.loadList();
			return "https://www.youtube.com/watch?v=dropped42".equals(vl.findVideo("VID_20230501_100005.mp4", 0).getYouTube());
		}, "the dropped link is in dvVideoIndex.txt");
	}

	@Test
	void aRefusedStartTimeLeftWithEscapeKeepsTheRowsOwnTime() throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		enterStart(robot, "01-05-2023 10:00:30");
		// Date(123, 4, 1, ...) is 1 May 2023, since the year counts from 1900 and the month from
		// 0. Setting the model directly gives the row a time that differs from the 10:00:30 typed
		// before.
		Desk.onEdt(() -> FrontEndTest.videos.setValueAt(new Date(123, 4, 1, 10, 0, 20), 0, 2));
		enterStart(robot, "01-05-2023 99:00:00");	// refused, the editor stays open
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		// Clicking another cell once moves away from the editor before the saved file is read.
		click(robot, 0, 1);	// elsewhere
		settle(robot);
		videoList vl = new videoList("Alpha");
		vl.loadList();
		assertEquals(new Date(123, 4, 1, 10, 0, 20), vl.findVideo("VID_20230501_100005.mp4", 0).getStartTime(), "not the time entered before");
	}

	/** Double-clicks the first row's Start Time, types a time and presses Enter. */
	static void enterStart(Robot robot, String time) throws Exception {
		// Two clicks on column 2 in quick succession make the double-click that opens the editor.
		click(robot, 2, 2);
		settle(robot);
		Desk.onEdt(() -> ((JTextField) FrontEndTest.videos.getEditorComponent()).setText(time));
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		settle(robot);
	}

	static void click(Robot robot, int col, int times) throws Exception {
		Point at = new Point();
		Desk.onEdt(() -> {
			Rectangle cell = FrontEndTest.videos.getCellRect(0, col, true);
			at.setLocation(cell.getCenterX(), cell.getCenterY());
			SwingUtilities.convertPointToScreen(at, FrontEndTest.videos);
		});
		robot.mouseMove(at.x, at.y);
		for (int i = 0; i < times; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
	}

	/** Lets the robot's input arrive, then waits for the event queue to take it. */
	static void settle(Robot robot) throws Exception {
		robot.delay(300);
		Desk.onEdt(() -> {});
	}
}
