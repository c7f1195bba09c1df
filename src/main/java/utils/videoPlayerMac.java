/*
 * Plays up to four video files side by side in one Swing window. Each file gets its own vlcj
 * direct media player, whose render callback copies decoded RGB frames into a per-pane
 * BufferedImage that an imagePane scales and paints. The constructor counts the non-null filenames
 * to size the window, loads the native libvlc, builds the control panels and one pane per file,
 * shows the frame, then starts each player at its own offset. Controls route through
 * actionPerformed, which applies play, pause, seek, snapshot, volume, speed, pane visibility and
 * next/previous video to each player that exists. A java.util.Timer thread refreshes the scroll
 * bar and time label under playerLock, and the closing flag stops those refreshes once the window
 * closes.
 */
package utils;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import data.videoFile;
import data.videoList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;

import uk.co.caprica.vlcj.binding.LibVlc;
import uk.co.caprica.vlcj.component.DirectMediaPlayerComponent;
import uk.co.caprica.vlcj.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.direct.BufferFormat;
import uk.co.caprica.vlcj.player.direct.BufferFormatCallback;
import uk.co.caprica.vlcj.player.direct.DirectMediaPlayer;
import uk.co.caprica.vlcj.player.direct.RenderCallback;
import uk.co.caprica.vlcj.player.direct.RenderCallbackAdapter;
import uk.co.caprica.vlcj.player.direct.format.RV32BufferFormat;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;

/**
 * Class to play multiple videos simultaneously. Uses VLCJ.
 */
public class videoPlayerMac  extends JFrame implements ActionListener, AdjustmentListener, WindowListener {
	
	private JButton stopBtn, playBtn, rewBtn, fwdBtn, grabBtn, nextVidBtn, prevVidBtn;
	private JPanel videoPanel, buttonPanel, buttonPanel2;
	/**
	 * Pane positions are fixed: 0 port, 1 centre, 2 stbd, 3 blue, matching the pane index given to
	 * TestRenderCallback and imagePane; a position is null when no file was given for it.
	 */
	private imagePane imgCentre=null, imgPort=null, imgStbd=null, imgBlue=null; 
	/**
	 * Each buffer is created on the first decoded frame of its player and then kept for the life
	 * of the window, including after gotoNextVideo loads another file; until then its pane paints
	 * nothing.
	 */
	private BufferedImage buffCentre=null, buffPort, buffStbd, buffBlue;
	/**
	 * A player is null when its position has no file, so every action checks for null before
	 * touching it.
	 */
	private MediaPlayer playerPort=null;
	private MediaPlayer playerCentre=null;
	private MediaPlayer playerStbd=null;
	private MediaPlayer playerBlue=null;
	private JScrollBar timeScroll;
	private ButtonGroup btnGroup;
	private JComboBox channelSel, speedSel;
	private JLabel timeLbl;
	private JRadioButton audioBtn0, audioBtn1, audioBtn2, audioBtn3;
	private Icon stopIcon, playIcon, stopIconGrn, playIconGrn;
	/**
	 * Count of non-null filenames, 0 to 4, set once in the constructor; it drives window size, the
	 * channel list, visible audio buttons and pane layout.
	 */
	private int frames=0;
	private final long rewTime = 10000; // rewind / forward time in milliseconds
	/**
	 * Real-world time at playback offset zero; adding a player's time in ms gives clock time, and
	 * gotoNextVideo replaces it with the new file's start.
	 */
	private Date startTime;
	/**
	 * Static, so the snapshot counter is shared by every player window in the program.
	 */
	private static int grabNum = 1;
	private Timer timer;
	/**
	 * Media length in ms; zero or less means unknown and makes updateTimeScroll read it again,
	 * which is why gotoNextVideo sets it to -1.
	 */
	private long maxLength = 0;

	/**
	 * Volatile because the timer thread reads it while the Swing thread sets it.
	 */
	private volatile boolean closing = false;
	/**
	 * The timer task and the close handler both synchronize on this, so an update already running
	 * finishes before the players are released.
	 */
	private final Object playerLock = new Object();

	/**
	 * Passed unchanged as the last argument of findVideo when searching for the next or previous
	 * file.
	 */
	private int channel;

	// =========================================
	/**
	 * Render callback adapter for VLCJ. 
	 */
	private class TestRenderCallback extends RenderCallbackAdapter {

		/**
		 * Start as the constructor's placeholder 100 x 100 and are replaced with the real video
		 * size on the first frame.
		 */
		int width, height;
		int pane;

		public TestRenderCallback(int w, int h, int pane) {
			// buffer large enough for a 3840 x 2160 frame
			super(new int[8294400]);
			// Selects which of the four buffers and panes this callback feeds.
			this.pane = pane;
			width = w;
			height = h;
		}

		@Override
		public void onDisplay(DirectMediaPlayer mediaPlayer, int[] data) {
			// Called by vlcj for each decoded frame with one packed RV32 int per pixel; every case
			// follows the same pattern for its own buffer and pane.
			switch (pane) {
			case 0:

				// First frame only: read the real dimensions from the player and make a
				// screen-compatible image of that size.
				if (buffPort == null) {
					Dimension dim = mediaPlayer.getVideoDimension();
					width = dim.width;
					height = dim.height;
					buffPort = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
							.getDefaultConfiguration().createCompatibleImage(width, height);
					buffPort.setAccelerationPriority(1.0f);
				}
				// Frames are copied only when the width is over 100, so a video 100 pixels wide or
				// narrower is never drawn.
				if (width>100) {
					// Copies rows of length width into the image, so data must hold width*height
					// ints; 1920 x 1080 needs 2,073,600, well inside the array.
					buffPort.setRGB(0, 0, width, height, data, 0, width);
					imgPort.repaint();
				}
				break;
			case 1:

				if (buffCentre == null) {
					Dimension dim = mediaPlayer.getVideoDimension();
					width = dim.width;
					height = dim.height;
					buffCentre = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
							.getDefaultConfiguration().createCompatibleImage(width, height);
					buffCentre.setAccelerationPriority(1.0f);
				}
				if (width>100) {
					buffCentre.setRGB(0, 0, width, height, data, 0, width);
					imgCentre.repaint();
				}
				break;
			case 2:

				if (buffStbd == null) {
					Dimension dim = mediaPlayer.getVideoDimension();
					width = dim.width;
					height = dim.height;
					buffStbd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
							.getDefaultConfiguration().createCompatibleImage(width, height);
					buffStbd.setAccelerationPriority(1.0f);
				}
				if (width>100) {
					buffStbd.setRGB(0, 0, width, height, data, 0, width);
					imgStbd.repaint();
				}
				break;
			case 3:

				if (buffBlue == null) {
					Dimension dim = mediaPlayer.getVideoDimension();
					width = dim.width;
					height = dim.height;
					buffBlue = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
							.getDefaultConfiguration().createCompatibleImage(width, height);
					buffBlue.setAccelerationPriority(1.0f);
				}
				if (width>100) {
					buffBlue.setRGB(0, 0, width, height, data, 0, width);
					imgBlue.repaint();
				}
				break;
			}
		}
	}


	/**
	 * Quick panel to paint the image into - just holds an image and paints it
	 * every now and then
	 */
	public class imagePane extends JPanel {

		/**
		 * Index into the same 0 to 3 position order, choosing which buffer paint draws.
		 */
		private int pane=0;

		/**
		 * Construct the image pane
		 * @param pane the pane NUmber
		 */
		public imagePane(int pane) {
			this.pane = pane;
		}

		/**
		 * Paint the image, maintaining the aspect ratio
		 */
		@Override
		public void paint(Graphics g) {
			// Scales the frame to the panel width and centres it vertically with black bars above
			// and below. For a 400 x 300 panel and a 1920 x 1080 frame: ratio 0.2083, height 225,
			// diff 75, y 37, image drawn from row 37.
			BufferedImage buff=null;
			switch (pane) {
			case 0: buff = buffPort; 
			break;
			case 1: buff = buffCentre;
			break;
			case 2: buff = buffStbd;
			break;
			case 3: buff = buffBlue;
			break;
			}
			// Nothing is drawn until the render callback has created this pane's buffer.
			if (buff==null) return;

			double ratio = (double)getWidth()/buff.getWidth();
			int y=0, height = (int)(buff.getHeight()*ratio);
			// A frame taller than the panel after scaling gets no bars and is drawn from the top,
			// with its lower part cut off.
			if (height < getHeight()) {
				int diff = getHeight()-height;
				y = diff/2;
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, getWidth(), y);
				g.fillRect(0, height+y, getWidth(), y);
			}
			g.drawImage(buff, 0,y,getWidth(),height, this);
		}
	}

	/**
	 * Create and show the video player. Each pane is specified, or null if not used.
	 * @param port the video filename for the port pane
	 * @param centre the video filename for the centre pane
	 * @param stbd the video filename for the stbd pane.
	 * @param blue the video filename for the blue pane
	 * @param videoTime the time corresponding to the queried frame
	 * @param channel the 'rotation' number
	 */
	public videoPlayerMac(String port, String centre, String stbd, String blue, Date videoTime, long vidStartPort, long vidStartCentre, long vidStartStbd, long vidStartBlue, int channel) {

		this.channel = channel;
		// Becomes true once libvlc is loaded by any of the attempts below.
		boolean found=false;
		GridBagLayout g = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(g);
		setTitle("Video Player");

		// work out frames
		if (port!=null) frames++;
		if (centre!=null) frames++;
		if (stbd!=null) frames++;
		if (blue!=null) frames++;

		// 420 pixels per pane; one or two panes give under 850 and switch to a fixed 950 x 800,
		// three give 1260 x 450 and four give 1680 x 450.
		int height = 450;
		int width = 420*frames;	// width of the window depends on how many frames we have
		if (width < 850) {
			width = 950;
			height = 800;
		}

		this.setSize(width, height);
		setLocationRelativeTo(null);
		startTime = videoTime;

		timer = new Timer(false);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				synchronized (playerLock) {
					updateTimeScroll();
				}
			}
		};
		// A non-daemon timer. The first update comes 3 s after opening, then one every 500 ms. It
		// is cancelled in windowClosing, or when VLC is missing.
		timer.schedule(task, 3000, 500);
		// release the players and dispose of the frame when it is closed
		addWindowListener(new WindowAdapter() {	
			// Setting closing inside the lock waits for any running update, and every later timer
			// run then returns at once, so no update reaches a released player.
			public void windowClosing(WindowEvent evt) {
				synchronized (playerLock) {
					closing = true;
				}

				if (playerPort!=null) playerPort.release();
				if (playerBlue!=null) playerBlue.release();
				if (playerCentre!=null) playerCentre.release();
				if (playerStbd!=null) playerStbd.release();
				dispose();
			}
		});

		// search for the VLC path and open, etc
		String vlcDir;
		// The substring check matches any os.name containing "Windows". Elsewhere libvlc is first
		// loaded by name with an empty extra search path, with NativeDiscovery as the fallback.
		if (!System.getProperty("os.name").contains("indows")) {
			try {
				NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), "");
				Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);
				found=true;
			} catch (Exception e) {e.printStackTrace();}
			if (!found) {
				try {
					System.out.println("trying native discovery.......");
					found = new NativeDiscovery().discover();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// On Windows the order is reversed: NativeDiscovery first, then the standard VLC
			// install directory.
			try {
				found = new NativeDiscovery().discover();
				dvCore.logger.log(Level.FINE, "found VLC dir with discover");
			}
			catch (Exception e) {found=false;
			dvCore.logger.log(Level.SEVERE, "Can't find VLC native discovery", e);
			}
			if (!found) {
				try {
					vlcDir = "C:/Program Files/VideoLAN/VLC";
					File f = new File(vlcDir);
					if (f.exists()) dvCore.logger.log(Level.FINE, "found VLC dir");
					else dvCore.logger.log(Level.SEVERE, "Can't find VLC dir "+vlcDir);
					NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcDir);
					Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);
					found=true;
				}catch (Exception e) {
					dvCore.logger.log(Level.SEVERE, "Can't find VLC dir exception", e);
					found=false;
				}
			}
		}
		// Without libvlc the constructor stops here. The frame has been sized but not shown, has
		// no controls, and this class's own window listener is never registered.
		if (found==false){
			JOptionPane.showMessageDialog(this, "Can't find VLC player.", "Video", JOptionPane.ERROR_MESSAGE);
			dvCore.logger.log(Level.SEVERE, "Can't find VLC player");
			timer.cancel();
			return;
		}

		// now the video components
		buttonPanel = new JPanel();
		buttonPanel.setLayout(g);
		buttonPanel2 = new JPanel();
		buttonPanel2.setLayout(g);


		Insets i = new Insets(0,0,0,0);
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 1;
		c.gridwidth = 1;

		JLabel audioLbl = new JLabel(" Audio ");
		// A weight of 20 against 1 for the buttons gives the label most of the spare width in the
		// row.
		c.weightx = 20;
		g.setConstraints(audioLbl, c);
		buttonPanel.add(audioLbl);

		stopBtn = new JButton();
		stopIcon = dvCore.getIcon("vstop.gif");
		stopIconGrn = dvCore.getIcon("vstopg.gif");
		stopBtn.setIcon(stopIcon);
		c.weightx = 1;
		g.setConstraints(stopBtn, c);
		stopBtn.setToolTipText("Stop");
		stopBtn.setMargin(i);
		stopBtn.addActionListener(this);
		buttonPanel.add(stopBtn);

		playBtn = new JButton("");
		playIcon = dvCore.getIcon("vplay.gif");
		playIconGrn = dvCore.getIcon("vplayg.gif");
		// Play starts green because the videos begin playing as soon as the window opens.
		playBtn.setIcon(playIconGrn);
		g.setConstraints(playBtn, c);
		playBtn.setToolTipText("Play");
		playBtn.setMargin(i);
		playBtn.addActionListener(this);
		buttonPanel.add(playBtn);

		rewBtn = new JButton("");
		rewBtn.setIcon(dvCore.getIcon("vrew.gif"));
		g.setConstraints(rewBtn, c);
		rewBtn.setToolTipText("Rewind "+rewTime/1000+" seconds");
		rewBtn.setMargin(i);
		rewBtn.addActionListener(this);
		buttonPanel.add(rewBtn);

		fwdBtn = new JButton("");
		fwdBtn.setIcon(dvCore.getIcon("vff.gif"));
		g.setConstraints(fwdBtn, c);
		fwdBtn.setToolTipText("Forward "+rewTime/1000+" seconds");
		fwdBtn.setMargin(i);
		fwdBtn.addActionListener(this);
		buttonPanel.add(fwdBtn);

		grabBtn = new JButton("Grab");
		g.setConstraints(grabBtn, c);
		grabBtn.setToolTipText("Screen grab");
		grabBtn.setMargin(i);
		grabBtn.addActionListener(this);
		buttonPanel.add(grabBtn);

		// The listener is attached before items are added, so building the list fires
		// actionPerformed while every player is still null; the null checks make those events do
		// nothing.
		speedSel = new JComboBox<String>();
		speedSel.addActionListener(this);
		speedSel.addItem("1/4 speed");
		speedSel.addItem("1x speed");
		speedSel.addItem("2x speed");
		speedSel.addItem("3x speed");
		speedSel.addItem("4x speed");
		speedSel.addItem("5x speed");
		speedSel.setSelectedIndex(1);
		g.setConstraints(speedSel, c);
		buttonPanel.add(speedSel);

		timeLbl = new JLabel("");
		c.weightx = 20;
		g.setConstraints(timeLbl, c);
		timeLbl.setHorizontalAlignment(JLabel.CENTER);
		buttonPanel.add(timeLbl);

		prevVidBtn = new JButton("Prev");
		c.weightx = 1;
		g.setConstraints(prevVidBtn, c);
		prevVidBtn.setToolTipText("Previous video in time order");
		prevVidBtn.setMargin(i);
		prevVidBtn.addActionListener(this);
		buttonPanel.add(prevVidBtn);

		nextVidBtn = new JButton("Next");
		g.setConstraints(nextVidBtn, c);
		nextVidBtn.setToolTipText("Next video in time order");
		nextVidBtn.setMargin(i);
		nextVidBtn.addActionListener(this);
		buttonPanel.add(nextVidBtn);


		JLabel channelLbl = new JLabel(" Channel");
		g.setConstraints(channelLbl, c);
		buttonPanel.add(channelLbl);

		// Index 0 is "All" and index n is the nth existing pane in port, centre, stbd, blue order.
		channelSel = new JComboBox<String>();
		channelSel.addActionListener(this);
		channelSel.addItem("All");
		for (int f=1; f<=frames; f++) {
			channelSel.addItem(""+(f));
		}
		// REMAINDER ends the first row of the button panel after this combo box.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		g.setConstraints(channelSel, c);
		buttonPanel.add(channelSel);


		// Each audio button is tied to a fixed position (0 port, 1 centre, 2 stbd, 3 blue), not to
		// the nth existing pane as channelSel is; only the first frames buttons are shown.
		audioBtn0 = new JRadioButton("1");
		c.gridwidth = 1;
		c.weightx=1;
		g.setConstraints(audioBtn0, c);
		audioBtn0.setMargin(i);
		audioBtn0.setSelected(true);
		audioBtn0.addActionListener(this);
		buttonPanel2.add(audioBtn0);

		audioBtn1 = new JRadioButton("2");
		g.setConstraints(audioBtn1, c);
		audioBtn1.setMargin(i);
		audioBtn1.setSelected(false);
		audioBtn1.setVisible(false);
		audioBtn1.addActionListener(this);
		buttonPanel2.add(audioBtn1);

		audioBtn2 = new JRadioButton("3");
		g.setConstraints(audioBtn2, c);
		audioBtn2.setMargin(i);
		audioBtn2.setSelected(false);
		audioBtn2.setVisible(false);
		audioBtn2.addActionListener(this);
		buttonPanel2.add(audioBtn2);

		audioBtn3 = new JRadioButton("4");
		g.setConstraints(audioBtn3, c);
		audioBtn3.setMargin(i);
		audioBtn3.setSelected(false);
		audioBtn3.setVisible(false);
		audioBtn3.addActionListener(this);
		buttonPanel2.add(audioBtn3);

		btnGroup = new ButtonGroup();
		btnGroup.add(audioBtn0);
		btnGroup.add(audioBtn1);
		btnGroup.add(audioBtn2);
		btnGroup.add(audioBtn3);
		if (frames>1) audioBtn1.setVisible(true);
		if (frames>2) {
			audioBtn2.setVisible(true);
			audioBtn1.setSelected(true);
		}
		if (frames>3) audioBtn3.setVisible(true);

		// The scroll bar counts seconds. The range set here is replaced near the end of the
		// constructor, and the maximum is later set from the media length.
		timeScroll = new JScrollBar(JScrollBar.HORIZONTAL, 30, frames, 0, 900);
		c.weightx=100; c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		g.setConstraints(timeScroll, c);
		timeScroll.addAdjustmentListener(this);
		buttonPanel2.add(timeScroll);

		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 1;
		c.gridwidth = 1;


		// here's where we make the image panels
		videoPanel = new JPanel();
		videoPanel.setLayout(g);

		if (port!=null) {
			// Panes fill rows left to right; REMAINDER ends a row. With four panes, port, centre
			// and stbd share one row and blue sits alone on a second row.
			if (frames==1) c.gridwidth = GridBagConstraints.REMAINDER;
			// RV32 gives four bytes per pixel, matching the one-int-per-pixel array the render
			// callback receives.
			BufferFormatCallback bufferFormatCallback = new BufferFormatCallback() {

				@Override
				public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
					return new RV32BufferFormat(sourceWidth, sourceHeight);
				}
			};

			DirectMediaPlayerComponent playerPortComp = new DirectMediaPlayerComponent(bufferFormatCallback) {
				@Override
				protected RenderCallback onGetRenderCallback() {
					// The 100 x 100 size is only a placeholder; onDisplay takes the real size from
					// the first frame.
					return new TestRenderCallback(100, 100, 0);
				}
			};
			playerPort = playerPortComp.getMediaPlayer();
			imgPort = new imagePane(0);
			g.setConstraints(imgPort, c);
			videoPanel.add(imgPort);
		}
		if (centre!=null) {
			c.gridwidth = 1;
			if (frames<3) c.gridwidth = GridBagConstraints.REMAINDER;
			BufferFormatCallback bufferFormatCallback = new BufferFormatCallback() {

				@Override
				public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
					return new RV32BufferFormat(sourceWidth, sourceHeight);
				}
			};

			DirectMediaPlayerComponent playerCentreComp = new DirectMediaPlayerComponent(bufferFormatCallback) {
				@Override
				protected RenderCallback onGetRenderCallback() {
					return new TestRenderCallback(100, 100, 1);
				}
			};
			playerCentre = playerCentreComp.getMediaPlayer();
			imgCentre = new imagePane(1);
			g.setConstraints(imgCentre, c);
			videoPanel.add(imgCentre);
		}
		if (stbd!=null) {
			c.gridwidth = 1;
			if (frames==1 || frames>=3) c.gridwidth = GridBagConstraints.REMAINDER;
			BufferFormatCallback bufferFormatCallback = new BufferFormatCallback() {

				@Override
				public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
					return new RV32BufferFormat(sourceWidth, sourceHeight);
				}
			};

			DirectMediaPlayerComponent playerStbdComp = new DirectMediaPlayerComponent(bufferFormatCallback) {
				@Override
				protected RenderCallback onGetRenderCallback() {
					return new TestRenderCallback(100, 100, 2);
				}
			};
			playerStbd = playerStbdComp.getMediaPlayer();
			imgStbd = new imagePane(2);
			g.setConstraints(imgStbd, c);
			videoPanel.add(imgStbd);
		}
		if (blue!=null) {
			c.gridwidth = GridBagConstraints.REMAINDER;
			BufferFormatCallback bufferFormatCallback = new BufferFormatCallback() {

				@Override
				public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
					return new RV32BufferFormat(sourceWidth, sourceHeight);
				}
			};

			DirectMediaPlayerComponent playerBlueComp = new DirectMediaPlayerComponent(bufferFormatCallback) {
				@Override
				protected RenderCallback onGetRenderCallback() {
					return new TestRenderCallback(100, 100, 3);
				}
			};
			playerBlue = playerBlueComp.getMediaPlayer();
			imgBlue = new imagePane(3);
			g.setConstraints(imgBlue, c);
			videoPanel.add(imgBlue);
		}

		// The video panel's weight of 100 against 1 for each button panel gives it nearly all the
		// vertical space.
		c.weighty = 100;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		g.setConstraints(videoPanel, c);
		add(videoPanel);

		c.weighty = 1;
		c.gridheight = 1;

		g.setConstraints(buttonPanel, c);
		add(buttonPanel);
		c.gridheight = GridBagConstraints.REMAINDER;
		g.setConstraints(buttonPanel2, c);
		add(buttonPanel2);


		// Shown before playback starts, so the panes already have a size when the first frames are
		// painted.
		setVisible(true);

		// finally, actually fire up the videos, cueing them up at the right time
		try {
			// Each player starts at its own offset in ms. Only centre is audible unless there is
			// one pane, in which case that player alone is set to full volume.
			if (port!=null) {
				playerPort.playMedia(port);
				playerPort.setVolume(0);
				playerPort.setTime(vidStartPort);
			}
			if (centre!=null) {
				playerCentre.playMedia(centre);
				playerCentre.setVolume(100);
				playerCentre.setTime(vidStartCentre);
			}
			if (stbd!=null) {
				playerStbd.playMedia(stbd);
				playerStbd.setVolume(0);
				playerStbd.setTime(vidStartStbd);
			}
			if (blue!=null) {
				playerBlue.playMedia(blue);
				playerBlue.setVolume(0);
				playerBlue.setTime(vidStartBlue);
			}
			if (frames==1) {
				if (playerPort!=null) playerPort.setVolume(100);
				if (playerCentre!=null) playerCentre.setVolume(100);
				if (playerStbd!=null) playerStbd.setVolume(100);
				if (playerBlue!=null) playerBlue.setVolume(100);
			}
		}catch (Exception e) {
			dvCore.logger.log(Level.SEVERE, "Can't find media player",e);
			e.printStackTrace();
		}
		// Value 0, extent 10, range 0 to 900 seconds until updateTimeScroll learns the real
		// length.
		timeScroll.setValues(0, 10, 0, 900);
		// Registers this class's windowClosing as well as the adapter above; both run when the
		// window closes.
		this.addWindowListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource()==playBtn) {
			// Icons show the current state: green play while playing, green stop while paused.
			stopBtn.setIcon(stopIcon);
			playBtn.setIcon(playIconGrn);
			if (playerPort!=null) playerPort.play();
			if (playerCentre!=null) playerCentre.play();
			if (playerStbd!=null) playerStbd.play();
			if (playerBlue!=null) playerBlue.play();
			return;
		}
		if (e.getSource()==rewBtn) {

			long vtime;

			if (playerPort!=null) {
				vtime = playerPort.getTime()-rewTime;
				if (vtime>0) playerPort.setTime(vtime);
			}
			if (playerCentre!=null) {
				vtime = playerCentre.getTime()-rewTime;
				if (vtime>0) playerCentre.setTime(vtime);
			}
			if (playerStbd!=null) {
				vtime = playerStbd.getTime()-rewTime;
				if (vtime>0) playerStbd.setTime(vtime);
			}
			if (playerBlue!=null) {
				vtime = playerBlue.getTime()-rewTime;
				if (vtime>0) playerBlue.setTime(vtime);
			}

			return;
		}
		if (e.getSource()==fwdBtn) {

			long vtime;

			if (playerPort!=null) {
				vtime = playerPort.getTime()+rewTime;
				playerPort.setTime(vtime);
			}
			if (playerCentre!=null) {
				vtime = playerCentre.getTime()+rewTime;
				playerCentre.setTime(vtime);
			}
			if (playerStbd!=null) {
				vtime = playerStbd.getTime()+rewTime;
				playerStbd.setTime(vtime);
			}
			if (playerBlue!=null) {
				vtime = playerBlue.getTime()+rewTime;
				playerBlue.setTime(vtime);
			}

			return;
		}
		if (e.getSource()==stopBtn) {
			stopBtn.setIcon(stopIconGrn);
			playBtn.setIcon(playIcon);
			if (playerPort!=null) playerPort.pause();
			if (playerCentre!=null) playerCentre.pause();
			if (playerStbd!=null) playerStbd.pause();
			if (playerBlue!=null) playerBlue.pause();
			return;
		}
		if (e.getSource()==grabBtn) {

			// Writes one JPEG per player to the Desktop under the user's home, e.g.
			// Port_1_grab.jpg and Centre_1_grab.jpg; files from one click share a number because
			// the counter rises once afterwards.
			String desktop = System.getProperty("user.home")+"/Desktop";

			if (playerPort!=null) {
				File ss = new File(desktop+"/Port_"+grabNum+"_grab.jpg");
				playerPort.saveSnapshot(ss);
			}
			if (playerCentre!=null) {
				File ss = new File(desktop+"/Centre_"+grabNum+"_grab.jpg");
				playerCentre.saveSnapshot(ss);
			}
			if (playerStbd!=null) {
				File ss = new File(desktop+"/Stbd_"+grabNum+"_grab.jpg");
				playerStbd.saveSnapshot(ss);
			}
			if (playerBlue!=null) {
				File ss = new File(desktop+"/Blue_"+grabNum+"_grab.jpg");
				playerBlue.saveSnapshot(ss);
			}
			grabNum++;
			return;
		}
		if (e.getSource()==audioBtn0) {
			if (playerPort!=null) playerPort.setVolume(100);
			if (playerCentre!=null) playerCentre.setVolume(0);
			if (playerStbd!=null) playerStbd.setVolume(0);
			if (playerBlue!=null) playerBlue.setVolume(0);
		}
		if (e.getSource()==audioBtn1) {
			if (playerPort!=null) playerPort.setVolume(0);
			if (playerCentre!=null) playerCentre.setVolume(100);
			if (playerStbd!=null) playerStbd.setVolume(0);
			if (playerBlue!=null) playerBlue.setVolume(0);
		}
		if (e.getSource()==audioBtn2) {
			if (playerPort!=null) playerPort.setVolume(0);
			if (playerCentre!=null) playerCentre.setVolume(0);
			if (playerStbd!=null) playerStbd.setVolume(100);
			if (playerBlue!=null) playerBlue.setVolume(0);
		}
		if (e.getSource()==audioBtn3) {
			if (playerPort!=null) playerPort.setVolume(0);
			if (playerCentre!=null) playerCentre.setVolume(0);
			if (playerStbd!=null) playerStbd.setVolume(0);
			if (playerBlue!=null) playerBlue.setVolume(100);
		}
		if (e.getSource()==speedSel) {
			// Index n becomes rate n, so index 3 gives 3x; index 0 is the quarter-speed entry and
			// is replaced by 0.25.
			float rate = speedSel.getSelectedIndex();
			if (speedSel.getSelectedIndex() == 0) rate = 0.25f;
			if (playerPort!=null) playerPort.setRate(rate);
			if (playerCentre!=null) playerCentre.setRate(rate);
			if (playerStbd!=null) playerStbd.setRate(rate);
			if (playerBlue!=null) playerBlue.setRate(rate);
		}
		if (e.getSource()==channelSel) {
			// if all, show all the view panels
			if (videoPanel==null) return;
			int found=0;
			int sel = channelSel.getSelectedIndex();
			if (sel==0) {
				// Showing all panes also restores a 400 x 300 minimum size on each.
				Dimension dims = new Dimension(400,300);
				if (imgPort!=null) {
					imgPort.setVisible(true);
					imgPort.setMinimumSize(dims);
				}
				if (imgCentre!=null) {
					imgCentre.setVisible(true);
					imgCentre.setMinimumSize(dims);
				}
				if (imgStbd!=null) {
					imgStbd.setVisible(true);
					imgStbd.setMinimumSize(dims);
				}
				if (imgBlue!=null) {
					imgBlue.setVisible(true);
					imgBlue.setMinimumSize(dims);
				}
			}
			// otherwise just show the one
			else {
				// found counts existing panes in position order. With only centre and stbd,
				// selecting 2 hides centre (found 1) and shows stbd (found 2).
				if (imgPort!=null) {
					if (++found==sel) imgPort.setVisible(true);
					else imgPort.setVisible(false);
				}
				if (imgCentre!=null) {
					if (++found==sel) imgCentre.setVisible(true);
					else imgCentre.setVisible(false);
				}
				if (imgStbd!=null) {
					if (++found==sel) imgStbd.setVisible(true);
					else imgStbd.setVisible(false);
				}
				if (imgBlue!=null) {
					if (++found==sel) imgBlue.setVisible(true);
					else imgBlue.setVisible(false);
				}
			}
			// Forces the panel to lay out again so the shown panes take over the space of the
			// hidden ones.
			videoPanel.revalidate();
		}

		if (e.getSource()==nextVidBtn) gotoNextVideo(true);
		if (e.getSource()==prevVidBtn) gotoNextVideo(false);
	}

	/**
	 * Search the video archive for the next video in time order and start playing it.
	 * @param forward true to search forward, false back
	 */
	private void gotoNextVideo(boolean forward) {
		videoFile vidFile;
		boolean found=false;
		Date newDate;
		// Forward searches from the end of the current file plus 30 s, e.g. start 12:00:00 with
		// length 900000 ms gives 12:15:30; backward searches 60 s before the current start.
		if (forward) newDate = new Date(startTime.getTime()+maxLength+30000);
		else newDate = new Date(startTime.getTime()-60000);

		maxLength = -1; // set here to signify we want the length for this new video

		// The second argument of findVideo is the pane position. Each player that finds a file
		// loads it and overwrites startTime; centre is checked last, so its start wins when
		// present. A player that finds nothing keeps its old file.
		if (playerBlue!=null) {
			vidFile = videoList.videos.findVideo(newDate, 3, 0, channel);
			if (vidFile!=null) {
				found=true;
				startTime = vidFile.getStartTime();
				playerBlue.playMedia("file:///"+vidFile.getDir()+"/"+vidFile.getFilename());
			}
		}
		if (playerPort!=null) {
			vidFile = videoList.videos.findVideo(newDate, 0, 0, channel);
			if (vidFile!=null) {
				found=true;
				startTime = vidFile.getStartTime();
				playerPort.playMedia("file:///"+vidFile.getDir()+"/"+vidFile.getFilename());
			}	
		}
		if (playerStbd!=null) {
			vidFile = videoList.videos.findVideo(newDate, 2, 0, channel);
			if (vidFile!=null) {
				found=true;
				startTime = vidFile.getStartTime();
				playerStbd.playMedia("file:///"+vidFile.getDir()+"/"+vidFile.getFilename());
			}
		}
		if (playerCentre!=null) {
			vidFile = videoList.videos.findVideo(newDate, 1, 0, channel);
			if (vidFile!=null) {
				found=true;
				startTime = vidFile.getStartTime();
				playerCentre.playMedia("file:///"+vidFile.getDir()+"/"+vidFile.getFilename());
			}
		}
		// The error appears only when no player found a file.
		if (!found) JOptionPane.showMessageDialog(this, "Can't find video for "+dvCore.niceDate(newDate)+" "+dvCore.niceTime(newDate),"Video",JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Get the real world time of the currently displayed frame.
	 * @return the date and time of the current frame playing
	 */
	public Date getVideoDate() {
		// Defaults to the current time when there are no players. Later lines override earlier
		// ones, so the priority is centre, then stbd, then port, then blue, which differs from
		// getVideoTime.
		Date vidDate = new Date();
		if (playerBlue!=null) vidDate = new Date(startTime.getTime()+playerBlue.getTime());
		if (playerPort!=null) vidDate = new Date(startTime.getTime()+playerPort.getTime());
		if (playerStbd!=null) vidDate = new Date(startTime.getTime()+playerStbd.getTime());
		if (playerCentre!=null) vidDate = new Date(startTime.getTime()+playerCentre.getTime());
		return vidDate;
	}


	/**
	 * Update the bar and the label based on the current time and length
	 */
	private void updateTimeScroll() {
		long offset;
		Date lblDate;
		// Runs on the timer thread, so it does nothing before the controls exist or once closing
		// is set.
		if (timeScroll==null || closing) return;
		
		// work out the length of the video, if we don't know it yet
		if (maxLength<=0) {
			// Later assignments override earlier ones; stbd is used only if the length is still
			// exactly 0.
			if (playerBlue!=null) maxLength = playerBlue.getMediaMeta().getLength();
			if (playerPort!=null) maxLength = playerPort.getMediaMeta().getLength();
			if (playerCentre!=null) maxLength = playerCentre.getMediaMeta().getLength();
			if (playerStbd!=null) {
				if (maxLength==0) maxLength = playerStbd.getMediaMeta().getLength();
			}
			// still not got max length? set it to 15 minutes by default
			if (maxLength<=0) {
				maxLength = 900000;
				System.out.println("warning : max length defaulted to 15 minutes.");
			}
			// The bar works in whole seconds, so a 900000 ms length gives a maximum of 900.
			timeScroll.setMaximum((int)(maxLength/1000d));
		}
		offset = getVideoTime();
		timeScroll.setValue((int)(offset/1000d));
		// The label shows clock time: file start plus the reference player's offset.
		lblDate = new Date(startTime.getTime()+offset);
		timeLbl.setText(dvCore.niceTime(lblDate));
	}

	/**
	 * Get the current playback time in one of the video panes. The centre pane takes priority,
	 * then port, then blue; stbd is only used if none of those gave a time
	 * @return the time gone of the current pane
	 */
	private long getVideoTime() {
		long offset=0;
		if (playerBlue!=null) offset = playerBlue.getTime();
		if (playerPort!=null) offset = playerPort.getTime();
		if (playerCentre!=null) offset = playerCentre.getTime();
		if (playerStbd!=null) {
			// A reported time of exactly 0, as at the very start of playback, also lets stbd's
			// time through.
			if (offset==0) offset = playerStbd.getTime();
		}
		return offset;
	}

	/**
	 * When the user uses the scrollbar, action that by moving all the videos
	 * to the correct time
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Only drags by the user act here; the timer's own setValue calls do not seek the players.
		if (e.getValueIsAdjusting()) {
			// Moves every player by the same difference so their offsets from each other are kept.
			// With the reference at 120000 ms and the bar dragged to 150, the difference is 30000
			// and a player at 118000 goes to 148000.
			long newTime = timeScroll.getValue()*1000;
			long timeDiff = newTime-getVideoTime();
			if (playerBlue!=null) playerBlue.setTime(playerBlue.getTime()+timeDiff);
			if (playerPort!=null) playerPort.setTime(playerPort.getTime()+timeDiff);
			if (playerCentre!=null) playerCentre.setTime(playerCentre.getTime()+timeDiff);
			if (playerStbd!=null) playerStbd.setTime(playerStbd.getTime()+timeDiff);
		}
	}

	/**
	 * The remaining WindowListener callbacks are required by the interface and do nothing.
	 */
	@Override
	public void windowOpened(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e) {
		
	}

	/**
	 * Handle this window being closed. Make sure that we close down all the players
	 * properly.
	 */
	@Override
	public void windowClosing(WindowEvent e) {

		// Runs alongside the adapter's handler. It stops the timer for good; the timer is set to
		// null afterwards, so it cannot be scheduled again.
		closing=true;
		if (playerBlue!=null) playerBlue.release();
		if (playerPort!=null) playerPort.release();
		if (playerCentre!=null) playerCentre.release();
		if (playerStbd!=null) playerStbd.release();

		timer.cancel();
		timer.purge();
		timer = null;
	}

	/**
	 * Return true if this pane thinks its closing;
	 * @return true if it's closing
	 */
	public boolean getClosing() {
		// Reads the volatile flag, so another thread sees the value set when the window closed.
		return closing;
	}

	@Override
	public void windowIconified(WindowEvent e) {}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowDeactivated(WindowEvent e) {}

}
