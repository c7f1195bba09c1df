/*
 * Shows a modal dialog that gathers video import settings and runs a background scan of a chosen
 * video directory. The constructor builds every control on one shared GridBagLayout, filling each
 * from prefs or from the constructor arguments. actionPerformed handles the four buttons. Import
 * copies the fields back into prefs and vsDialog and saves them, then starts a thread that calls
 * videoList.videos.importHierarchy, saves the index, shows the result and any errors, and
 * refreshes the main screen. The volatile importFinished flag is the only thing linking the button
 * handlers to that thread; while it is false, Import and Close are refused.
 */
import data.dataFileList;
import data.eCodes;
import data.eventList;
import data.videoList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import utils.dvCore;
import utils.prefs;
import utils.textDialog;

/**
 * The dialog is its own ActionListener, so actionPerformed tells the buttons apart by comparing
 * the event source with each button field.
 */
public class videoConfigDialog extends JDialog implements ActionListener
{
	// declare components
	private JButton 		cancelBtn, browseBtn, importBtn, browse2Btn;
	private JTextField		dirTxt, portTxt, centreTxt, starbTxt, bluTxt, vidsFoundTxt, clutTxt;
	private JPanel			topPanel, btnsPanel;
	private JRadioButton    playLocal, playVSoft;
	/**
	 * hdChoice indexes mean 0 any, 1 high and 2 standard definition; evtTypeSel indexes are stored
	 * in prefs.videoEvtType and mapped to eventList.ftype in the import thread.
	 */
	private JComboBox  		hdChoice, evtTypeSel, channelSel, geoSel, cameraSel;
	private JCheckBox		importEventsChk, clutChk, goProChk;
	private JTextField      vsIPTxt, vsPortTxt;
	/**
	 * Set by the import thread from channelSel's index, 0 to 3, and passed to importHierarchy.
	 */
	private int				channel = 0;	
	/**
	 * Asset name passed to importHierarchy and, when GPS import is ticked, to
	 * dataFileList.files.loadAsset.
	 */
	private String			asset;
	/**
	 * Directory the video chooser opens in; it starts at prefs.videoLoadDir and follows the last
	 * approved pick.
	 */
	private File			lastPath = null;
	/**
	 * Starts true so Close works before any import. Import clears it and the import thread sets it.
	 */
	private volatile boolean	importFinished = true;
	
	/**
	 * Create the Video Configuration dialog and its internal components.
	 */
	public videoConfigDialog(String assetName, String vsIPStr, int vsPort, boolean vsPlay, int doHD)
	{		
		asset = assetName;
		// One layout object serves the dialog, topPanel and btnsPanel; GridBagLayout keys its
		// constraints by component, so sharing it works.
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(gridBag);
		setResizable(true);		
		setModal(true);		
		setTitle("DataVerse Video Import");
		setSize(450, 570);	
		// Zero insets, used as button margins so the buttons stay compact.
		Insets margin = new Insets(0,0,0,0);
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;	
		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		// create the top panel and the buttons panel
		topPanel = new JPanel();
		topPanel.setLayout(gridBag);		
		btnsPanel = new JPanel();
		btnsPanel.setLayout(gridBag);
		
		// video player selection
		playLocal = new JRadioButton(" Local video player", !vsPlay);
		// setConstraints stores a copy of the constraints, so the later edits to this same object
		// do not change components already placed.
		gridBag.setConstraints(playLocal, constraints);
		topPanel.add(playLocal);
		// HD choice
	    hdChoice = new JComboBox();
	    hdChoice.addItem("Any Definition");
	    hdChoice.addItem("High Definition");
	    hdChoice.addItem("Standard Definition");
	    // Any doHD other than 1 or 2, for example 0, 5 or -1, selects "Any Definition".
	    switch (doHD)  
	    {
		    case 1: hdChoice.setSelectedIndex(1); break;
		    case 2: hdChoice.setSelectedIndex(2); break;
		    default: hdChoice.setSelectedIndex(0);
	    }
		gridBag.setConstraints(hdChoice, constraints);
		topPanel.add(hdChoice);
		JLabel spacer0 = new JLabel("");
		// REMAINDER ends the row, so each empty spacer label closes its row; the next control
		// starts a new row once gridwidth goes back to 1.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(spacer0, constraints);
		topPanel.add(spacer0);
		playVSoft = new JRadioButton(" Use VisualReview player",vsPlay);
		gridBag.setConstraints(playVSoft, constraints);
		topPanel.add(playVSoft);
		// port
		JLabel vsPortLabel = new JLabel("Visual Review port ");
        constraints.gridwidth = 1;
        gridBag.setConstraints(vsPortLabel, constraints);
		topPanel.add(vsPortLabel);
		vsPortTxt = new JTextField("" + vsPort);
		gridBag.setConstraints(vsPortTxt, constraints);
		topPanel.add(vsPortTxt);
		JLabel vsPortSpacer = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(vsPortSpacer, constraints);
		topPanel.add(vsPortSpacer);		
		// IP address
		JLabel vsIPLabel = new JLabel("Visual Review IP ");
        constraints.gridwidth = 1;
        gridBag.setConstraints(vsIPLabel, constraints);
		topPanel.add(vsIPLabel);
		vsIPTxt = new JTextField(vsIPStr);
		gridBag.setConstraints(vsIPTxt, constraints);
		topPanel.add(vsIPTxt);
		JLabel vsIPSpacer = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(vsIPSpacer, constraints);
		topPanel.add(vsIPSpacer);		
		// separator line
		JSeparator separator1 = new JSeparator();
		separator1.setMinimumSize(new Dimension(100,20));
		separator1.setPreferredSize(new Dimension(100,20));
		gridBag.setConstraints(separator1, constraints);
		topPanel.add(separator1);		
		// Putting both radio buttons in one group makes them exclusive; the starting choice comes
		// from vsPlay.
		ButtonGroup group = new ButtonGroup();
		group.add(playLocal);
		group.add(playVSoft);
		
		// video directory
		JLabel dirLabel = new JLabel("Video directory");
		constraints.gridwidth = 1;
		gridBag.setConstraints(dirLabel, constraints);
		topPanel.add(dirLabel);		
		lastPath = new File(prefs.videoLoadDir);
		dirTxt = new JTextField(prefs.videoLoadDir);		
		// The large horizontal weight lets the directory field take nearly all the extra width,
		// leaving the Browse button narrow.
		constraints.weightx = 100;
		gridBag.setConstraints(dirTxt, constraints);
		topPanel.add(dirTxt);
		// browse button
		browseBtn = new JButton("Browse");
		// Restores the normal weight so that later rows are not stretched like the directory
		// field.
		constraints.weightx = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		browseBtn.addActionListener(this);
		browseBtn.setMargin(margin);
		gridBag.setConstraints(browseBtn, constraints);
		topPanel.add(browseBtn);
		
		// left camera
		JLabel pLabel = new JLabel("Identifier for port channel ");
		pLabel.setText("Identifier for left camera");
		constraints.gridwidth = 1;
		gridBag.setConstraints(pLabel, constraints);
		topPanel.add(pLabel);
		portTxt = new JTextField(prefs.videoPort);	
		gridBag.setConstraints(portTxt, constraints);
		topPanel.add(portTxt);
		JLabel spacer1 = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(spacer1, constraints);
		topPanel.add(spacer1);
		// centre
		JLabel cLabel = new JLabel("Identifier for centre ");
		constraints.gridwidth = 1;
		gridBag.setConstraints(cLabel, constraints);
		topPanel.add(cLabel);
		centreTxt = new JTextField(prefs.videoCentre);	
		gridBag.setConstraints(centreTxt, constraints);
		topPanel.add(centreTxt);
		cameraSel = new JComboBox();
		cameraSel.addItem("centre");
		cameraSel.addItem("left");
		cameraSel.addItem("right");
		cameraSel.addItem("rear");
		gridBag.setConstraints(cameraSel, constraints);
		JLabel spacer2 = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(spacer2, constraints);
		topPanel.add(spacer2);
		// right
		JLabel sLabel = new JLabel("Identifier for starboard ");
		constraints.gridwidth = 1;
		gridBag.setConstraints(sLabel, constraints);
		topPanel.add(sLabel);
		starbTxt = new JTextField(prefs.videoStbd);	
		gridBag.setConstraints(starbTxt, constraints);
		topPanel.add(starbTxt);		
		JLabel spacer3 = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(spacer3, constraints);
		topPanel.add(spacer3);
		// Blue View identifier
		JLabel bLabel = new JLabel("Identifier for BlueView ");
		constraints.gridwidth = 1;
		gridBag.setConstraints(bLabel, constraints);
		topPanel.add(bLabel);
		bluTxt = new JTextField(prefs.videoBlue);	
		gridBag.setConstraints(bluTxt, constraints);
		topPanel.add(bluTxt);
		JLabel spacerb = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(spacerb, constraints);
		topPanel.add(spacerb);
		// Channel
		JLabel c2Label = new JLabel("Channel (for multiple ROVs) ");
		constraints.gridwidth = 1;
		gridBag.setConstraints(c2Label, constraints);
		topPanel.add(c2Label);
		channelSel = new JComboBox();
		channelSel.addItem("0");
		channelSel.addItem("1");
		channelSel.addItem("2");
		channelSel.addItem("3");
		gridBag.setConstraints(channelSel, constraints);
		topPanel.add(channelSel);
		JLabel spacerc = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(spacerc, constraints);
		topPanel.add(spacerc);		
				
		// separator line
		JSeparator separator2 = new JSeparator();
		separator2.setMinimumSize(new Dimension(100,20));
		separator2.setPreferredSize(new Dimension(100,20));
		separator2.setAlignmentY(0.5F);
		gridBag.setConstraints(separator2, constraints);
		topPanel.add(separator2);
				
		goProChk = new JCheckBox("Import GPS from videos ",false);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(goProChk, constraints);
		topPanel.add(goProChk);
        JLabel geoLbl = new JLabel("       Geodetic datum for GPS ");
        constraints.gridwidth = 1;
        gridBag.setConstraints(geoLbl, constraints);
		topPanel.add(geoLbl);
		// GeoID selection
		geoSel = new JComboBox();
		geoSel.addItem("Automatic");
		geoSel.addItem("UK Ordnance Survey");
		geoSel.addItem("Eire Grid");
		geoSel.addItem("UTM/WGS84 rest of world");
		gridBag.setConstraints(geoSel, constraints);
		topPanel.add(geoSel);
        JLabel spacerb3 = new JLabel("");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(spacerb3, constraints);
		topPanel.add(spacerb3);
        importEventsChk = new JCheckBox("Import VisualSoft events as ",false);
        constraints.gridwidth = 1;
        gridBag.setConstraints(importEventsChk, constraints);
		topPanel.add(importEventsChk);
		evtTypeSel = new JComboBox();
		evtTypeSel.addItem("PRISM");
		evtTypeSel.addItem("Shell IBIS");
		evtTypeSel.addItem("Statoil Sitras"); 
		evtTypeSel.addItem("VisualSoft");
		// JComboBox rejects an index below -1 or at or above the item count, so a stored value
		// outside 0 to 3 throws here.
		evtTypeSel.setSelectedIndex(prefs.videoEvtType);
		gridBag.setConstraints(evtTypeSel, constraints);
		topPanel.add(evtTypeSel);
        JLabel spacerb2 = new JLabel("");
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(spacerb2, constraints);
		topPanel.add(spacerb2);
		// event code CLUT
		clutChk = new JCheckBox("Use event code translation ", false);
		constraints.gridwidth = 1;
		gridBag.setConstraints(clutChk, constraints);
		topPanel.add(clutChk);
		clutTxt = new JTextField(prefs.videoClut);
		gridBag.setConstraints(clutTxt, constraints);
		topPanel.add(clutTxt);
		browse2Btn = new JButton("Browse");
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(browse2Btn, constraints);
		browse2Btn.setMargin(margin);
		browse2Btn.addActionListener(this);
		topPanel.add(browse2Btn);		
		// spacer
		JLabel spacer4 = new JLabel(" ");
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(spacer4, constraints);
		topPanel.add(spacer4);			
		JLabel spacer5 = new JLabel(" ");		
		gridBag.setConstraints(spacer5, constraints);
		topPanel.add(spacer5);			
		// number found
		JLabel vLabel = new JLabel("Videos found");
		constraints.gridwidth = 1;
		gridBag.setConstraints(vLabel, constraints);
		topPanel.add(vLabel);
		// Disabled so the user cannot type in it; importHierarchy is handed this field.
		vidsFoundTxt = new JTextField("0");
		vidsFoundTxt.setEnabled(false);
		gridBag.setConstraints(vidsFoundTxt, constraints);
		topPanel.add(vidsFoundTxt);	
		importBtn = new JButton("Import");
		// Vertical REMAINDER makes Import the last row and lets it take up the rest of the panel's
		// height.
		constraints.gridheight = GridBagConstraints.REMAINDER; //fill rest
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(importBtn, constraints);
		importBtn.setMargin(margin);
		importBtn.addActionListener(this);
		topPanel.add(importBtn);	
		// The top panel's vertical weight is far above the buttons panel's weight of 1, so nearly
		// all the extra height goes to the settings.
		constraints.weighty = 1000;
		constraints.gridheight = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		// Insets set a 10 pixel border around the whole settings panel.
		constraints.insets =  new Insets(10,10,10,10);
		gridBag.setConstraints(topPanel, constraints);
		add(topPanel);
		// spacer
		JLabel btnsSpacer = new JLabel(" ");
		constraints.weightx = 100;
		constraints.weighty = 1;
		constraints.gridwidth = 1;
		// The stretchy spacer on the left pushes Close to the right edge of the buttons panel.
		constraints.gridheight = GridBagConstraints.REMAINDER; //fill rest
		gridBag.setConstraints(btnsSpacer, constraints);
		btnsPanel.add(btnsSpacer);
		// buttons
		cancelBtn = new JButton(" Close ");
		constraints.insets =  new Insets(2,2,2,2);
		constraints.weightx = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(cancelBtn, constraints);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);
		gridBag.setConstraints(btnsPanel, constraints);
		add(btnsPanel);
	}

	/** 
	 * Handles button presses.
	 */
	public void actionPerformed(ActionEvent evt)
	{			
        // Close Button control
		if(evt.getSource() == cancelBtn) 
		{
			// Close is refused while a scan thread is running, so the dialog is not disposed under
			// it.
			if (importFinished == false)
			{
				JOptionPane.showMessageDialog(this,"Scan still running, please wait.","Video Import",JOptionPane.ERROR_MESSAGE);
				return;
			}			
			setVisible(false);
			dispose();
			return;
		} // close
		
		if (evt.getSource() == browseBtn)
		{
			// setCurrentDirectory below replaces this start directory with lastPath, which holds
			// the last approved pick or the saved directory.
			JFileChooser jfc = new JFileChooser(dirTxt.getText());
		    jfc.setDialogTitle("Select video directory");	   		
		    jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    jfc.setCurrentDirectory(lastPath);
		    int retVal = jfc.showOpenDialog(null);	   
		    // check for Cancel press
		    if (retVal != JFileChooser.APPROVE_OPTION) return;
			File fl = jfc.getSelectedFile(); 
			// Stored before the null check, so a null selection also clears the remembered
			// directory.
			lastPath = fl;
			if (fl != null) dirTxt.setText(fl.getAbsolutePath());
			return;
		}	
		
		if (evt.getSource() == browse2Btn)
		{
			// The code translation file chooser always opens at the program codebase and does not
			// remember its last pick.
			JFileChooser jfc = new JFileChooser(dvCore.codebase);
		    jfc.setDialogTitle("Select code translation file");	   		
		    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    int retVal = jfc.showOpenDialog(null);	   
		    // check for Cancel press
		    if (retVal != JFileChooser.APPROVE_OPTION) return;
			File fl = jfc.getSelectedFile(); 
			if (fl != null) clutTxt.setText(fl.getAbsolutePath());
			return;
		}
		
		if (evt.getSource() == importBtn)
		{
			// Guards against a second scan while the first is still running.
			if (importFinished == false)
			{
				JOptionPane.showMessageDialog(this,"Scan still running, please wait.","Video Import",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A very short path counts as unset: "C:" (2 characters) is rejected and "C:\" (3) is
			// accepted.
			if (dirTxt.getText().length() < 3)
			{
				JOptionPane.showMessageDialog(this,"Directory not set.","Video Import",JOptionPane.ERROR_MESSAGE);
				return;				
			}
			// Chained assignments write each player setting to both prefs and vsDialog, so both
			// hold the same values.
			prefs.isDefault = vsDialog.isDefault = this.useVSplayer();
			prefs.vsoftPort = vsDialog.vsoftPort = this.getVSPort();
			prefs.ipStr = vsDialog.ipStr = this.getVSIP();						
			prefs.doHD = vsDialog.doHD = this.doHD();
			prefs.videoLoadDir = dirTxt.getText();
			prefs.videoPort = portTxt.getText();
			prefs.videoCentre = centreTxt.getText();
			prefs.videoStbd = starbTxt.getText();
			prefs.videoBlue = bluTxt.getText();
			prefs.videoClut = clutTxt.getText();
			prefs.videoEvtType = evtTypeSel.getSelectedIndex();
			// Settings are saved before the scan starts, so they persist even if the import later
			// fails.
			prefs.savePreferences();
			// check exes present
			String path = dvCore.codebase + "system/ffprobe.exe";
			if (dvCore.isMacOS)
			{
				// On macOS the path keeps the codebase up to four characters before "system" and
				// appends Helpers/ffmpeg.
				path = path.substring(0, path.indexOf("system") - 4);
				path +=  "Helpers/ffmpeg";
			}
			File fl = new File(path);
			// The warning is skipped when the client name from eCodes contains the given
			// substring.
			if (fl.exists() == false && eCodes.getClient().contains("erenco") == false) JOptionPane.showMessageDialog(this,"File ffprobe not found.","Video Import",JOptionPane.WARNING_MESSAGE);
			// might be ok
			path = dvCore.codebase + "system/ffmpeg.exe";
			if (dvCore.isMacOS)
			{
				path = path.substring(0, path.indexOf("system") - 4);
				path +=  "Helpers/ffmpeg";
			}
			fl = new File(path);
			if (fl.exists() == false && eCodes.getClient().contains("erenco") == false) JOptionPane.showMessageDialog(this,"File ffmpeg not found.","Video Import",JOptionPane.WARNING_MESSAGE);
			// might be ok									
			importFinished = false;
			// The scan runs off the event thread so the dialog stays responsive; the thread reads
			// the dialog controls directly.
			new Thread()
			{	
				public void run()
				{		
					importFinished = false;
					eventList.ftype saveType = eventList.ftype.PRISM;
					// Turns the combo index into the event file type: 1, 2 and 3 select the
					// matching later types, and 0 or any other index falls back to PRISM.
					switch (evtTypeSel.getSelectedIndex())
					{
					case 1: saveType = eventList.ftype.IBIS; break;
					case 2: saveType = eventList.ftype.Sitras; break;
					case 3: saveType = eventList.ftype.VisualSoft; break;
					default: saveType = eventList.ftype.PRISM;
					}					
					channel = channelSel.getSelectedIndex();
					String clutName = null;
					// A null name tells importHierarchy that no code translation is wanted; the
					// path is trimmed only when the box is ticked.
					if (clutChk.isSelected()) clutName = clutTxt.getText().trim();
					// find the videos
					Runtime rt = Runtime.getRuntime();
					// importHierarchy returns a summary string that is logged and shown to the
					// user; it is also given the disabled count field and the Runtime.
					String found = videoList.videos.importHierarchy(asset,
							                   dirTxt.getText(),
                                               vidsFoundTxt,
                                               portTxt.getText(),
                                               centreTxt.getText(),
                                               starbTxt.getText(),
                                               bluTxt.getText(),
                                               importEventsChk.isSelected(),
                                               saveType,
                                               goProChk.isSelected(),
                                               clutName,
                                               true,
                                               channel,
                                               geoSel.getSelectedIndex(),
                                               rt);
					// Writes the updated video list to dvVideoIndex.txt once the scan returns.
					videoList.videos.saveList("dvVideoIndex.txt");
					// Set before the result dialogs appear, so Close works while the summary is
					// still open.
					importFinished = true;
					dvCore.logger.fine(found);
					JOptionPane.showMessageDialog(null,found,"Video Import",JOptionPane.INFORMATION_MESSAGE);
					// Errors gathered during the scan are read from the video list after it
					// finishes.
					Vector<String> errList = videoList.videos.getErrors();
					// display error list, if any
					if (errList != null && errList.size() > 0)
					{
						String errStr = "";
						// Joins the errors one per line; for example two errors "a" and "b" give
						// "a\nb\n".
						for (int lp=0; lp<errList.size(); lp++) errStr = errStr + errList.elementAt(lp) + "\n";
					    textDialog td = new textDialog("Import Errors",errStr);
					    td.setVisible(true);
					}
					// The asset is reloaded only when GPS import was ticked; the data tables and
					// the video task list are refreshed in either case.
					try
					{
						// Any exception from the reload or table refresh is logged.
						if (goProChk.isSelected()) dataFileList.files.loadAsset(asset, null, false, true);
						((mainScreen)dvCore.mainScreen).populateDataTables(mainScreen.paneType.All);	
						((mainScreen)dvCore.mainScreen).populateVideoTaskList();	
					} catch (Exception e) {dvCore.logger.warning("Video import refresh failed: " + e);}
				}     
			}.start();
			return;
		}
	}
	
	/**
	 * @return the port number, or -1 if it is not a number.
	 */
	public int getVSPort()
	{
		// Trims and parses the port text: " 8080 " gives 8080, while "abc" or an empty field gives
		// -1.
		try {Integer port = new Integer(vsPortTxt.getText().trim()); return port;}
		catch (Exception e) {return -1;}
	}
	
	/**
	 * @return the selected definition: 0 any, 1 HD, 2 SD
	 */
	public int doHD()
	{
		// Returns the combo index directly, so its meaning matches the doHD codes the constructor
		// accepts.
		return hdChoice.getSelectedIndex();
	}
	
	/**
	 * @return true if the VisualReview player is selected
	 */
	public boolean useVSplayer() {return playVSoft.isSelected();}
	
	/**
	 * @return the IP address string.
	 */
	public String getVSIP() {return vsIPTxt.getText().trim();}
	
	/**
	 * @return true if events import is selected, false if not.
	 */
	public boolean importEvents() {return importEventsChk.isSelected();}
	
	/**
	 * @return the camera for the video view
	 */
	public String getCamera() {return (String) cameraSel.getSelectedItem();}
	
}
