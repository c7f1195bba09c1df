
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;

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

/** A link dragged from another window and dropped on the video table's YouTube cell, with FrontEndTest's set-up. */
@Timeout(60)
class VideoDropTest {

	static JFrame frame, source;

	@BeforeAll
	static void start() throws Exception {
		FrontEndTest.start();
		Desk.onEdt(() -> {
			frame = new JFrame();
			frame.add(FrontEndTest.main);
			frame.setBounds(0, 0, 960, 500);
			((JTabbedPane) Desk.find(FrontEndTest.main, JTabbedPane.class)).setSelectedIndex(1);
			frame.setVisible(true);
			source = new JFrame();
			JTextField link = new JTextField("youtu.be/dropped42&t=5");
			link.setDragEnabled(true);
			link.selectAll();
			source.add(link);
			source.setBounds(100, 600, 300, 60);
			source.setVisible(true);
		});
	}

	@AfterAll
	static void stop() {
		FrontEndTest.stop();
	}

	@Test
	void aLinkDroppedOnTheVideoTableIsKeptInTheIndex() throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.waitForIdle();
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
		for (int i = 1; i <= 20; i++)	// past the drag threshold, then over to the cell
			robot.mouseMove(at[0].x + (at[1].x - at[0].x) * i / 20, at[0].y + (at[1].y - at[0].y) * i / 20);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		FrontEndTest.waitFor(() -> {
			videoList vl = new videoList("Alpha");
			vl.loadList();
			return "https://www.youtube.com/watch?v=dropped42".equals(vl.findVideo("VID_20230501_100005.mp4", 0).getYouTube());
		}, "the dropped link is in dvVideoIndex.txt");
	}
}
