/*
 * Plays up to four video streams (port, centre, stbd, blue) side by side in one Swing window
 * through vlcj embedded VLC players, and drives them together for play, pause, skip, speed, audio
 * choice, snapshots and clip changes. The constructor counts the non-null file names, sizes the
 * window, starts a scroll-bar timer, locates the native VLC library, builds the controls, then
 * starts each player at its own millisecond offset. The timer thread calls updateTimeScroll, which
 * shares startTime and maxLength with gotoNextVideo and getVideoDate; playerLock and closing keep
 * that thread away from players being released. Every handler skips players that are still null.
 */
package utils;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import data.videoFile;
import data.videoList;

import java.awt.Dimension;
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
import uk.co.caprica.vlcj.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;

/**
 * The instance is its own listener for buttons, combo boxes, radio buttons, the scroll bar and
 * window events, so actionPerformed picks a branch by comparing the event source with the fields.
 */
public class videoPlayer extends JFrame implements ActionListener, AdjustmentListener,WindowListener
	{
	private JButton stopBtn;
	private JButton playBtn;
	private JButton rewBtn;
	private JButton fwdBtn;
	private JButton grabBtn;
	private JButton nextVidBtn;
	private JButton prevVidBtn;
	private JPanel videoPanel;
	private JPanel buttonPanel;
	private JPanel buttonPanel2;
	/**
	 * A component exists only when its file name was non-null; the matching player field stays
	 * null until the constructor's playback step takes it from the component.
	 */
	private EmbeddedMediaPlayerComponent mpcPort=null;
	private EmbeddedMediaPlayerComponent mpcCentre=null;
	private EmbeddedMediaPlayerComponent mpcStbd=null;
	private EmbeddedMediaPlayerComponent mpcBlue=null;
	private EmbeddedMediaPlayer playerPort=null;
	private EmbeddedMediaPlayer playerCentre=null;
	private EmbeddedMediaPlayer playerStbd=null;
	private EmbeddedMediaPlayer playerBlue=null;
	private JScrollBar timeScroll;
	private ButtonGroup btnGroup;
	private JComboBox channelSel;
	private JComboBox speedSel;
	private JLabel timeLbl;
	private JRadioButton audioBtn0;
	private JRadioButton audioBtn1;
	private JRadioButton audioBtn2;
	private JRadioButton audioBtn3;
	private Icon stopIcon;
	private Icon playIcon;
	private Icon stopIconGrn;
	private Icon playIconGrn;
	/**
	 * Number of non-null file names passed in, 0 to 4; it sets window width, the channel choices,
	 * which audio buttons show and how views are laid out.
	 */
	private int frames=0;
	/**
	 * Step in milliseconds used by both rewind and forward.
	 */
	private final long rewTime=10000;
	/**
	 * Real time at which the current clip starts; adding a player position in ms gives the time
	 * shown in timeLbl and returned by getVideoDate. gotoNextVideo replaces it with the new clip's
	 * start.
	 */
	private Date startTime;
	/**
	 * Static, so all player windows share one snapshot counter; it rises once per Grab click, not
	 * once per image written.
	 */
	private static int grabNum=1;
	private Timer timer;
	/**
	 * Clip length in ms; zero or below makes updateTimeScroll read it again from player metadata,
	 * which gotoNextVideo forces by setting -1.
	 */
	private long maxLength=0;
	/**
	 * Volatile because it is written on the Swing thread and read on the timer thread.
	 */
	private volatile boolean closing=false;
	/**
	 * Held by each timer tick and by the anonymous closing handler while it sets closing, so a
	 * tick in progress ends before players are released.
	 */
	private final Object playerLock=new Object();
	/**
	 * Passed unchanged to findVideo when moving to another clip.
	 */
	private int channel;
	
	/**
	 * Offsets are in milliseconds and are applied by setTime right after playMedia, so each stream
	 * starts at its own position; vidStart becomes startTime. A null file name leaves that view
	 * out.
	 */
	public videoPlayer (String portFn,String centreFn,String stbdFn,String blueFn,Date vidStart,long portOffset,
		long centreOffset,long stbdOffset,long blueOffset,int vidChannel)
		{
		boolean found=false;
		GridBagLayout gridBag=new GridBagLayout(); 
		GridBagConstraints c=new GridBagConstraints(); 

		channel=vidChannel;
		setLayout(gridBag);
		setTitle("DataVerse");
		
		// Each present view adds one to frames, giving 0 to 4.
		if (portFn!=null)
			frames++;
			
		if (centreFn!=null)
			frames++;
			
		if (stbdFn!=null)
			frames++;
			
		if (blueFn!=null)
			frames++;

		// Width is 420 px per view; two views give 840, which is under 850, so the window becomes
		// 950x800, while three give 1260x450.
		int height=450;
		int width=420*frames;
		if (width<850)	// must be wide enough for buttons etc
			{
			width=950;
			height=800;
			}
		setSize(width,height);
		// A null component centres the window on the screen.
		setLocationRelativeTo(null);
		startTime=vidStart;
		
		// scroll bar timer
		timer=new Timer(false);
        TimerTask task=new TimerTask()
        	{
            public void run() 
            	{
               	// The tick holds playerLock so it cannot overlap the closing handler's change to
               	// closing.
               	synchronized (playerLock)
               		{
               		updateTimeScroll();
               		}
            	}
        	};

        // The first update runs after 3 s, then every 500 ms, on the timer's own thread rather
        // than the Swing event thread. The timer is not a daemon, so it keeps the JVM alive until
        // windowClosing, or a missing VLC player, cancels it.
        timer.schedule(task,3000,500);
        		
		// Sets closing under playerLock first, so any later tick returns at once in
		// updateTimeScroll before the components are released here.
		addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent evt)
				{
				synchronized (playerLock)
					{
					closing=true;
					}
				if (mpcPort!=null)
					mpcPort.release();
				if (mpcCentre!=null)
					mpcCentre.release();
				if (mpcStbd!=null)
					mpcStbd.release();
				if (mpcBlue!=null)
					mpcBlue.release();
				dispose();
				}
			});
			
		// load VLC player

		try {
			// vlcj's NativeDiscovery looks for the libvlc native library; an exception is treated
			// the same as not found.
			found=new NativeDiscovery().discover();
			dvCore.logger.log(Level.FINE,"found VLC dir with discover");
			} catch (Exception e)
				{
				found=false;
				dvCore.logger.log(Level.SEVERE,"Can't find VLC native discovery",e);
				}
				
		// Fallback directory used only when discovery failed; it is added to the JNA search path
		// even if absent, and only an exception from loadLibrary marks failure.
		String vlcDir="C:/Program Files (x86)/VideoLAN/VLC";
		
		if (!found)
			try
				{
				File fl=new File(vlcDir);
				
				if (fl.exists())
					dvCore.logger.log(Level.FINE,"found VLC dir");
				else
					dvCore.logger.log(Level.SEVERE,"Can't find VLC dir "+vlcDir);

				NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(),vlcDir);
				Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);
				found=true;
				}
			catch (Exception e)
				{
				dvCore.logger.log(Level.SEVERE,"Can't find VLC dir exception",e);
				found=false;
				}
				
		// Without VLC no controls or players are built and setVisible is never reached; the timer
		// is cancelled because, as a non-daemon timer, it would keep the JVM running, and this
		// instance is never added as a window listener.
		if (!found)
			{
			JOptionPane.showMessageDialog(this,"Can't find VLC player.","DataVerse",JOptionPane.ERROR_MESSAGE);	
			dvCore.logger.log(Level.SEVERE,"Can't find VLC player");	
			timer.cancel();
			return;
			}
		
		// load GUI
		
		buttonPanel=new JPanel();
		// One GridBagLayout serves the frame and all three panels; setConstraints stores a copy
		// per component, so reusing the single constraints object only requires setting it before
		// each call.
		buttonPanel.setLayout(gridBag);
		
		buttonPanel2=new JPanel();
		buttonPanel2.setLayout(gridBag);
		
		Insets margin=new Insets(0,0,0,0);
		
		c.weightx=1; 
		c.weighty=1;
		c.fill=GridBagConstraints.BOTH;
		c.gridheight=1;	c.gridwidth=1;
		
		JLabel l1=new JLabel(" Audio ");
		// Labels get weight 20 against 1 for buttons, so they take most spare width in the row.
		c.weightx=20; 
		gridBag.setConstraints(l1,c);
		buttonPanel.add(l1);
	
		stopBtn=new JButton();
		stopIcon=dvCore.getIcon("vstop.gif");
		stopIconGrn=dvCore.getIcon("vstopg.gif");
		stopBtn.setIcon(stopIcon);
		c.weightx=1; 
		gridBag.setConstraints(stopBtn,c);
		stopBtn.setToolTipText("Stop");
		stopBtn.setMargin(margin);
		stopBtn.addActionListener(this);
		buttonPanel.add(stopBtn);
		
		playBtn=new JButton("");
		playIcon=dvCore.getIcon("vplay.gif");
		playIconGrn=dvCore.getIcon("vplayg.gif");
		playBtn.setIcon(playIconGrn);
		gridBag.setConstraints(playBtn,c);
		playBtn.setMargin(margin);
		playBtn.setToolTipText("Play");
		playBtn.addActionListener(this);
		buttonPanel.add(playBtn);
		
		rewBtn=new JButton("");
		rewBtn.setIcon(dvCore.getIcon("vrew.gif"));
		gridBag.setConstraints(rewBtn,c);
		rewBtn.setToolTipText("Rewind 10 seconds");
		rewBtn.setMargin(margin);
		rewBtn.addActionListener(this);
		buttonPanel.add(rewBtn);
	
		fwdBtn=new JButton("");
		fwdBtn.setIcon(dvCore.getIcon("vff.gif"));
		gridBag.setConstraints(fwdBtn,c);
		fwdBtn.setToolTipText("Forward 10 seconds");
		fwdBtn.setMargin(margin);
		fwdBtn.addActionListener(this);
		buttonPanel.add(fwdBtn);
		
		grabBtn=new JButton("Grab");
		gridBag.setConstraints(grabBtn,c);
		grabBtn.setToolTipText("Screen grab");
		grabBtn.setMargin(margin);
		grabBtn.addActionListener(this);
		buttonPanel.add(grabBtn);
		
		// The listener is attached before the items, so adding items and setSelectedIndex can fire
		// actionPerformed while all players are still null; only the rate calculation runs then.
		speedSel=new JComboBox();
		speedSel.addActionListener(this);
		speedSel.addItem("1/4 speed");
		speedSel.addItem("1x speed");
		speedSel.addItem("2x speed");
		speedSel.addItem("3x speed");
		speedSel.addItem("4x speed");
		speedSel.addItem("5x speed");
		// Index 1 is normal speed, matching the players' default rate.
		speedSel.setSelectedIndex(1);
		gridBag.setConstraints(speedSel,c);
		buttonPanel.add(speedSel);
	
		timeLbl=new JLabel("");
		c.weightx=20; 
		gridBag.setConstraints(timeLbl,c);
		timeLbl.setHorizontalAlignment(JLabel.CENTER);
		buttonPanel.add(timeLbl);
		
		prevVidBtn=new JButton("Prev");
		c.weightx=1; 
		gridBag.setConstraints(prevVidBtn,c);
		prevVidBtn.setToolTipText("Previous video in time order");
		prevVidBtn.setMargin(margin);
		prevVidBtn.addActionListener(this);
		buttonPanel.add(prevVidBtn);
		
		nextVidBtn=new JButton("Next");
		gridBag.setConstraints(nextVidBtn,c);
		nextVidBtn.setToolTipText("Next video in time order");
		nextVidBtn.setMargin(margin);
		nextVidBtn.addActionListener(this);
		buttonPanel.add(nextVidBtn);
		
		JLabel l4=new JLabel(" Channel");
		gridBag.setConstraints(l4,c);
		buttonPanel.add(l4);
		
		channelSel=new JComboBox();
		// Adding "All" can fire actionPerformed before videoPanel exists, which is why the channel
		// branch checks videoPanel for null.
		channelSel.addActionListener(this);
		channelSel.addItem("All");
				
		// Choices 1..frames number the present views by position in the order port, centre, stbd,
		// blue, not by fixed camera.
		for (int lp=1;lp<=frames;lp++)
			channelSel.addItem(""+lp);

		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER; 
		gridBag.setConstraints(channelSel,c);
		buttonPanel.add(channelSel);

		// Buttons map to fixed players, button "1" to port, "2" to centre, "3" to stbd and "4" to
		// blue, whichever of them are present.
		audioBtn0=new JRadioButton("1");
		c.gridwidth=1;
		c.weightx=1; 
		gridBag.setConstraints(audioBtn0,c);
		audioBtn0.setMargin(margin);
		audioBtn0.setSelected(true);
		audioBtn0.addActionListener(this);
		buttonPanel2.add(audioBtn0);
		
		audioBtn1=new JRadioButton("2");
		gridBag.setConstraints(audioBtn1,c);
		audioBtn1.setMargin(margin);
		audioBtn1.setSelected(false);
		audioBtn1.setVisible(false);
		audioBtn1.addActionListener(this);
		buttonPanel2.add(audioBtn1);
		
		audioBtn2=new JRadioButton("3");
		gridBag.setConstraints(audioBtn2,c);
		audioBtn2.setMargin(margin);
		audioBtn2.setSelected(false);
		audioBtn2.setVisible(false);
		audioBtn2.addActionListener(this);
		buttonPanel2.add(audioBtn2);
		
		audioBtn3=new JRadioButton("4");
		gridBag.setConstraints(audioBtn3,c);
		audioBtn3.setMargin(margin);
		audioBtn3.setSelected(false);
		audioBtn3.setVisible(false);
		audioBtn3.addActionListener(this);
		buttonPanel2.add(audioBtn3);
		
		// The group keeps exactly one audio button selected at a time.
		btnGroup=new ButtonGroup();
		btnGroup.add(audioBtn0);
		btnGroup.add(audioBtn1);
		btnGroup.add(audioBtn2);
		btnGroup.add(audioBtn3);
		
		if (frames>1)
			audioBtn1.setVisible(true);
			
		// With three or more views button "2" is preselected to match the centre player, which
		// starts at full volume.
		if (frames>2)	// centre
			{
			audioBtn2.setVisible(true);
			audioBtn1.setSelected(true);
			}
			
		if (frames>3)
			audioBtn3.setVisible(true);

		// These starting values are replaced by setValues after playback starts.
		timeScroll=new JScrollBar(JScrollBar.HORIZONTAL,30,frames,0,900); 
		c.weightx=100;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER; 
		gridBag.setConstraints(timeScroll,c);
		timeScroll.addAdjustmentListener(this);
		buttonPanel2.add(timeScroll);
		
		c.weightx=1;
		c.weighty=1; 
		c.fill=GridBagConstraints.BOTH;
		c.gridheight=1;	c.gridwidth=1;
		
		videoPanel=new JPanel();
		videoPanel.setLayout(gridBag);
		
		// A REMAINDER gridwidth ends a row; with all four views port, centre and stbd share the
		// first row and blue sits alone below, while port and centre alone share one row.
		if (portFn!=null)
			{
			mpcPort=new EmbeddedMediaPlayerComponent();
			
			if (frames==1)
				c.gridwidth=GridBagConstraints.REMAINDER;
				
			gridBag.setConstraints(mpcPort,c);
			videoPanel.add(mpcPort);
			}

		if (centreFn!=null)
			{
			c.gridwidth=1;
			mpcCentre=new EmbeddedMediaPlayerComponent();
			
			// Centre ends the row when there are fewer than three views.
			if (frames<3)
				c.gridwidth=GridBagConstraints.REMAINDER;
				
			gridBag.setConstraints(mpcCentre,c);
			videoPanel.add(mpcCentre);
			}
		
		if (stbdFn!=null)
			{
			c.gridwidth=1;
			mpcStbd=new EmbeddedMediaPlayerComponent();
			
			// Stbd ends the row when it is the only view or one of three or more.
			if (frames==1 || frames>=3)
				c.gridwidth=GridBagConstraints.REMAINDER;
				
			gridBag.setConstraints(mpcStbd,c);
			videoPanel.add(mpcStbd);
			}
		
		if (blueFn!=null)
			{
			mpcBlue=new EmbeddedMediaPlayerComponent();
			
			c.gridwidth=GridBagConstraints.REMAINDER;
			gridBag.setConstraints(mpcBlue,c);
			videoPanel.add(mpcBlue);
			}
		
		// add panels to form
		
		c.weighty=100;
		c.gridheight=1;	c.gridwidth=GridBagConstraints.REMAINDER;
		// The video panel gets weighty 100 against 1 for the button panels, so it takes almost all
		// extra height.
		gridBag.setConstraints(videoPanel,c);
		add(videoPanel);

		c.weighty=1;			// button panel
		c.gridheight=1;	
		gridBag.setConstraints(buttonPanel,c);
		add(buttonPanel);
		
		c.gridheight=GridBagConstraints.REMAINDER; 
		gridBag.setConstraints(buttonPanel2,c);
		add(buttonPanel2);
		
		// The frame is shown before playback because the embedded components must be displayable
		// before media plays into them.
		setVisible(true);
		
		// start playing
		
		try {
			// Every player starts muted except centre; an exception is logged and leaves any
			// players not yet reached as null.
			if (portFn!=null)
				{
				playerPort=mpcPort.getMediaPlayer();
				playerPort.playMedia("file:///"+portFn);
				playerPort.setVolume(0);
				playerPort.setTime(portOffset);
				}
	
			if (centreFn!=null)	// sound on by default
				{
				playerCentre=mpcCentre.getMediaPlayer();
				playerCentre.playMedia("file:///"+centreFn);
				playerCentre.setVolume(100);	
				playerCentre.setTime(centreOffset);
				}
	
			if (stbdFn!=null)
				{
				playerStbd=mpcStbd.getMediaPlayer();
				playerStbd.playMedia("file:///"+stbdFn);
				playerStbd.setVolume(0);
				playerStbd.setTime(stbdOffset);
				}
	
			if (blueFn!=null)
				{
				playerBlue=mpcBlue.getMediaPlayer();
				playerBlue.playMedia("file:///"+blueFn);
				playerBlue.setVolume(0);
				playerBlue.setTime(blueOffset);
				}
				
			// With a single view that view is unmuted, whichever player it is.
			if (frames==1)
				{
				if (playerPort!=null)
					playerPort.setVolume(100);

				if (playerCentre!=null)
					playerCentre.setVolume(100);
	
				if (playerStbd!=null)
					playerStbd.setVolume(100);
				
				if (playerBlue!=null)
					playerBlue.setVolume(100);
				}
			} catch (Exception e) 
			{
			dvCore.logger.log(Level.SEVERE,"Can't find media player",e);
			}
			
		// Sets value 0, extent 10 and range 0..900, so the value can reach only maximum minus 10,
		// 890 here; the timer later sets the maximum to the clip length in seconds.
		timeScroll.setValues(0,10,0,900);
		// This instance handles window events only once setup has succeeded.
		addWindowListener(this);
		}
		
	/**
	 * The first branches return early; later branches fall through, but each tests a different
	 * source, so only one acts.
	 */
	public void actionPerformed(ActionEvent e)
		{
		if (e.getSource()==playBtn)
			{
			// The green icon marks the current state: green play while playing, green stop while
			// paused.
			stopBtn.setIcon(stopIcon);
			playBtn.setIcon(playIconGrn);
			if (playerPort!=null)
				playerPort.play();

			if (playerCentre!=null)
				playerCentre.play();

			if (playerStbd!=null)
				playerStbd.play();
				
			if (playerBlue!=null)
				playerBlue.play();

			return;
			}
			
		if (e.getSource()==rewBtn)
			{
			long vtime;
			
			if (playerPort!=null)
				{
				// A position of 25000 ms moves to 15000; 8000 would give -2000 and an exact 10000
				// gives 0, and in both cases the player stays where it is.
				vtime=playerPort.getTime()-rewTime;
				
				if (vtime>0)
					playerPort.setTime(vtime);
				}

			if (playerCentre!=null)
				{
				vtime=playerCentre.getTime()-rewTime;

				if (vtime>0)
					playerCentre.setTime(vtime);
				}

			if (playerStbd!=null)
				{
				vtime=playerStbd.getTime()-rewTime;

				if (vtime>0)
					playerStbd.setTime(vtime);
				}
				
			if (playerBlue!=null)
				{
				vtime=playerBlue.getTime()-rewTime;

				if (vtime>0)
					playerBlue.setTime(vtime);
				}

			return;
			}
			
		if (e.getSource()==fwdBtn)
			{
			long vtime;
			
			if (playerPort!=null)
				{
				// Forward has no upper check against the clip length.
				vtime=playerPort.getTime()+rewTime;
				playerPort.setTime(vtime);
				}

			if (playerCentre!=null)
				{
				vtime=playerCentre.getTime()+rewTime;
				playerCentre.setTime(vtime);
				}

			if (playerStbd!=null)
				{
				vtime=playerStbd.getTime()+rewTime;
				playerStbd.setTime(vtime);
				}
				
			if (playerBlue!=null)
				{
				vtime=playerBlue.getTime()+rewTime;
				playerBlue.setTime(vtime);
				}

			return;
			}
			
		if (e.getSource()==stopBtn)
			{
			stopBtn.setIcon(stopIconGrn);
			playBtn.setIcon(playIcon);
			if (playerPort!=null)
				playerPort.pause();
				
			if (playerCentre!=null)
				playerCentre.pause();
				
			if (playerStbd!=null)
				playerStbd.pause();
				
			if (playerBlue!=null)
				playerBlue.pause();
			
			return;
			}	
			
		if (e.getSource()==grabBtn)
			{
			// Snapshots go to the Desktop folder under the user's home directory.
			String desktop=System.getProperty("user.home")+"/Desktop";

			if (playerPort!=null)
				{
				// The first click with port and centre present writes Port_1_grab.jpg and
				// Centre_1_grab.jpg.
				File fl=new File(desktop+"/Port_"+grabNum+"_grab.jpg");
				playerPort.saveSnapshot(fl);
				}
				
			if (playerCentre!=null)
				{
				File fl=new File(desktop+"/Centre_"+grabNum+"_grab.jpg");
				playerCentre.saveSnapshot(fl);
				}
				
			if (playerStbd!=null)
				{
				File fl=new File(desktop+"/Stbd_"+grabNum+"_grab.jpg");
				playerStbd.saveSnapshot(fl);
				}
				
			if (playerBlue!=null)
				{
				File fl=new File(desktop+"/Blue_"+grabNum+"_grab.jpg");
				playerBlue.saveSnapshot(fl);
				}
				
			grabNum++;
			return;
			}	

		// Each audio button sets one fixed player to volume 100 and mutes the rest.
		if (e.getSource()==audioBtn0)			// port
			{
			if (playerPort!=null)
				playerPort.setVolume(100);

			if (playerCentre!=null)
				playerCentre.setVolume(0);
				
			if (playerStbd!=null)
				playerStbd.setVolume(0);
				
			if (playerBlue!=null)
				playerBlue.setVolume(0);
			}
			
		if (e.getSource()==audioBtn1)			// centre
			{
			if (playerPort!=null)
				playerPort.setVolume(0);

			if (playerCentre!=null)
				playerCentre.setVolume(100);
				
			if (playerStbd!=null)
				playerStbd.setVolume(0);
				
			if (playerBlue!=null)
				playerBlue.setVolume(0);
			}

		if (e.getSource()==audioBtn2)			// stbd
			{
			if (playerPort!=null)
				playerPort.setVolume(0);

			if (playerCentre!=null)
				playerCentre.setVolume(0);
				
			if (playerStbd!=null)
				playerStbd.setVolume(100);
				
			if (playerBlue!=null)
				playerBlue.setVolume(0);
			}

		if (e.getSource()==audioBtn3)			// blue
			{
			if (playerPort!=null)
				playerPort.setVolume(0);

			if (playerCentre!=null)
				playerCentre.setVolume(0);
				
			if (playerStbd!=null)
				playerStbd.setVolume(0);
				
			if (playerBlue!=null)
				playerBlue.setVolume(100);
			}
			
		if (e.getSource()==speedSel)			// speed
			{
			// The selected index is used as the rate, so "3x speed" at index 3 gives 3.0, except
			// index 0, which is replaced by 0.25.
			float rate=speedSel.getSelectedIndex();
			
			if (speedSel.getSelectedIndex()==0)
				rate=0.25f;
				
			if (playerPort!=null)
				playerPort.setRate(rate);

			if (playerCentre!=null)
				playerCentre.setRate(rate);
				
			if (playerStbd!=null)
				playerStbd.setRate(rate);
				
			if (playerBlue!=null)
				playerBlue.setRate(rate);
			}
			
		// The null check covers the events fired while channelSel is filled in the constructor.
		if (e.getSource()==channelSel && videoPanel!=null)	// channel selection
			{
			int found=0;
			int sel=channelSel.getSelectedIndex();
			
			if (sel==0)				// show all
				{
				// Showing all views restores each one's visibility and a 400x300 minimum size.
				Dimension dims=new Dimension(400,300);
				if (mpcPort!=null)
					{
					mpcPort.setVisible(true);
					mpcPort.setMinimumSize(dims);
					}
					
				if (mpcCentre!=null)
					{
					mpcCentre.setVisible(true);
					mpcCentre.setMinimumSize(dims);
					}
					
				if (mpcStbd!=null)
					{
					mpcStbd.setVisible(true);
					mpcStbd.setMinimumSize(dims);
					}
					
				if (mpcBlue!=null)
					{
					mpcBlue.setVisible(true);
					mpcBlue.setMinimumSize(dims);
					}
				}
			else
				{
				// found counts present views in order; with only centre and stbd present, choice 2
				// shows stbd and hides centre.
				if (mpcPort!=null)
					{
					if (++found==sel)
						mpcPort.setVisible(true);
					else			
						mpcPort.setVisible(false);
					}
					
				if (mpcCentre!=null)
					{
					if (++found==sel)
						mpcCentre.setVisible(true);
					else			
						mpcCentre.setVisible(false);
					}
					
				if (mpcStbd!=null)
					{
					if (++found==sel)
						mpcStbd.setVisible(true);
					else			
						mpcStbd.setVisible(false);
					}
					
				if (mpcBlue!=null)
					{
					if (++found==sel)
						mpcBlue.setVisible(true);
					else			
						mpcBlue.setVisible(false);
					}
				}
				
			// Revalidate lays out the panel again so the visible views fill the space of hidden
			// ones.
			videoPanel.revalidate();
			}
		
		if (e.getSource()==nextVidBtn)
			gotoNextVideo(true);
			
		if (e.getSource()==prevVidBtn)
			gotoNextVideo(false);
		}
	
	// next / previous video in time order
	
	private void gotoNextVideo(boolean next)
		{
		boolean found=false;
		videoFile vidFile;
		Date newDate;
		
		if (next)
			newDate=new Date(startTime.getTime()+maxLength+30000);
		else
			newDate=new Date(startTime.getTime()-60000);	// gotta step back at least 1 minute to get previous vid
		
		// Forces updateTimeScroll to read the new clip's length on its next tick.
		maxLength=-1;
		
		if (playerBlue!=null)
			{
			vidFile=videoList.videos.findVideo(newDate,3,0,channel);
			
			if (vidFile!=null)
				{
				found=true;
				startTime=vidFile.getStartTime();
				playerBlue.playMedia("file:///"+vidFile.getDir()+"/"+vidFile.getFilename());
				}
			}
			
		if (playerPort!=null)
			{
			vidFile=videoList.videos.findVideo(newDate,0,0,channel);
			
			if (vidFile!=null)
				{
				found=true;
				startTime=vidFile.getStartTime();
				playerPort.playMedia("file:///"+vidFile.getDir()+"/"+vidFile.getFilename());
				}
			}
			
		if (playerStbd!=null)
			{
			vidFile=videoList.videos.findVideo(newDate,2,0,channel);
			
			if (vidFile!=null)
				{
				found=true;
				startTime=vidFile.getStartTime();
				playerStbd.playMedia("file:///"+vidFile.getDir()+"/"+vidFile.getFilename());
				}
			}
			
		if (playerCentre!=null)
			{
			vidFile=videoList.videos.findVideo(newDate,1,0,channel);
			
			if (vidFile!=null)
				{
				found=true;
				startTime=vidFile.getStartTime();
				playerCentre.playMedia("file:///"+vidFile.getDir()+"/"+vidFile.getFilename());
				}
			}
			
		// The message appears only when no player got a clip.
		if (!found)
			JOptionPane.showMessageDialog(this,"Can't find video for "+dvCore.niceDate(newDate)+" "+dvCore.niceTime(newDate),"DataVerse",JOptionPane.ERROR_MESSAGE);	
		}
		
	/**
	 * Later assignments overwrite earlier ones, so the position of centre is preferred, then stbd,
	 * port and blue; with no player it returns the current time.
	 */
	public Date getVideoDate()
		{
		Date vidDate=new Date();
		
		if (playerBlue!=null)
			vidDate=new Date(startTime.getTime()+playerBlue.getTime());
			
		if (playerPort!=null)
			vidDate=new Date(startTime.getTime()+playerPort.getTime());
			
		if (playerStbd!=null)
			vidDate=new Date(startTime.getTime()+playerStbd.getTime());
			
		if (playerCentre!=null)
			vidDate=new Date(startTime.getTime()+playerCentre.getTime());
			
		return(vidDate);
		}
		
	/**
	 * Called from the timer thread under playerLock. The length comes from player metadata once
	 * per clip; with nothing usable it defaults to 900000 ms, giving a maximum of 900. A position
	 * of 95500 ms then sets the bar to 95, since the division is truncated.
	 */
	private void updateTimeScroll()
		{
		if (timeScroll==null || closing)
			return;

		if (maxLength<=0)
			{
			if (playerBlue!=null)
				maxLength=playerBlue.getMediaMeta().getLength();
				
			if (playerPort!=null)
				maxLength=playerPort.getMediaMeta().getLength();
				
			if (playerCentre!=null)
				maxLength=playerCentre.getMediaMeta().getLength();
				
			// Stbd is read only when maxLength is still exactly zero.
			if (playerStbd!=null && maxLength==0)
				maxLength=playerStbd.getMediaMeta().getLength();
				
			if (maxLength<=0)
				{
				maxLength=15*60*1000;
				System.out.println("warning : max length defaulted to 15 minutes.");
				}
				
			timeScroll.setMaximum((int)(maxLength/1000.));
			}
				
		long offset=getVideoTime();
		timeScroll.setValue((int)(offset/1000.));
		Date lblDate=new Date(startTime.getTime()+offset);
		timeLbl.setText(dvCore.niceTime(lblDate));
		}
	
	// return video time in milliseconds
	
	private long getVideoTime()
		{
		long offset=0;
		
		if (playerBlue!=null)
			offset=playerBlue.getTime();
		
		if (playerPort!=null)
			offset=playerPort.getTime();
			
		if (playerCentre!=null)
			offset=playerCentre.getTime();
			
		if (playerStbd!=null && offset==0)
			offset=playerStbd.getTime();
			
		return(offset);
		}
		
	/**
	 * Seeks only while the bar is being dragged. One difference against the reference time is
	 * added to every player, keeping their relative offsets; bar 120 with a reference of 100000 ms
	 * moves each by +20000 ms.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e)
		{
		if (e.getValueIsAdjusting())
			{
			long timeDiff=timeScroll.getValue()*1000-getVideoTime();
			
			if (playerBlue!=null)
				playerBlue.setTime(playerBlue.getTime()+timeDiff);
				
			if (playerPort!=null)
				playerPort.setTime(playerPort.getTime()+timeDiff);
				
			if (playerCentre!=null)
				playerCentre.setTime(playerCentre.getTime()+timeDiff);
				
			if (playerStbd!=null)
				playerStbd.setTime(playerStbd.getTime()+timeDiff);
			}
		}
			
    /**
     * Releases the players, then cancels the timer and drops its cancelled tasks so no further
     * ticks run.
     */
    public void windowClosing(WindowEvent e)
    	{
    	closing=true;
		if (playerBlue!=null)
			playerBlue.release();
			
		if (playerPort!=null)
			playerPort.release();
			
		if (playerCentre!=null)
			playerCentre.release();
			
		if (playerStbd!=null)
			playerStbd.release();
			
		timer.cancel();
		timer.purge();
		timer=null;
    	}

    /**
     * Lets other code check whether this window has started closing.
     */
    public boolean getClosing()
    	{
    	return(closing);
    	}
  
    /**
     * The remaining WindowListener methods are required by the interface and do nothing.
     */
    public void windowClosed(WindowEvent e)
    	{
    	}     

    public void windowOpened(WindowEvent e)
    	{
    	}    

    public void windowIconified(WindowEvent e)
    	{
    	}    

    public void windowDeiconified(WindowEvent e)
    	{
    	}    

    public void windowActivated(WindowEvent e)
    	{
    	}    

    public void windowDeactivated(WindowEvent e)
    	{
    	}
	}
