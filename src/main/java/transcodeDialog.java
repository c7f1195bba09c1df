/*
 * Runs a modal dialog that gathers transcoding settings, builds a list of input videos and
 * converts each one with an external ffmpeg executable. Settings start from prefs after
 * loadPreferences, and only OK writes them back and saves them. Execute validates the fields and
 * collects videos either from the main screen's selection or from a directory scan; both sources
 * produce the same vector of directory and file-name pairs. That vector goes to a background
 * thread, which runs ffmpeg once per video and reports through a progress monitor and the status
 * fields. The runFinished flag shared with that thread keeps OK and Cancel from closing the dialog
 * mid-run.
 */
import data.videoFile;
import data.videoList;

import java.awt.Cursor;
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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

import utils.StreamGobbler;
import utils.dvCore;
import utils.prefs;

public class transcodeDialog extends JDialog implements
		ActionListener {
			
	private JButton okBtn, cancelBtn, browseBtn, browseInBtn, runBtn;
	private JPanel topPanel, btnsPanel;
	private JTextField dirTxt, dirInTxt, vidsFoundTxt, extensionTxt;
	private JTextField widthTxt, heightTxt;
	private JTextField rateTxt, codecTxt, statusTxt;
	private JRadioButton selectedBtn,useDirBtn;
	private JCheckBox recursiveSel,changeDimsSel,extensionSel,overwriteSel;
	/**
	 * Snapshot of the main-screen selection, taken once in the constructor. Each entry ends in a
	 * channel digit that getVideoListFromSelections parses off.
	 */
	private Vector<String> mainScreenVideos = null;
	/**
	 * False only while the worker thread runs; OK and Cancel refuse to close the dialog until the
	 * thread sets it back to true.
	 */
	private boolean runFinished = true;
	
    /**
     * Reads the main-screen selection first, because its count appears in the first radio button's
     * label. It then loads preferences before building any field, since every initial value and
     * checkbox state below comes from prefs.
     */
    public transcodeDialog() {
    	
    	// bring in the videos selected on the mainscreen
    	mainScreenVideos = ((mainScreen)dvCore.mainScreen).getSelectedVideos();
    	
        //use a gridbag layout for the main panel
        GridBagLayout gridBag = new GridBagLayout();
        // One GridBagLayout and one constraints object serve the dialog and both panels.
        // setConstraints stores a copy per component, so c can be changed freely between
        // components.
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);

        // initialise
        setResizable(true);
        setModal(true);
        setTitle("DataVerse Video Transcoding");
        setSize(800, 410);
        Insets margin = new Insets(0,0,0,0);       	
          		
        // Constraints for default elements
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		c.gridheight = 1;    		
        
        //the top panel holds all the transcode settings
        topPanel = new JPanel();
        topPanel.setLayout(gridBag);       
        
        btnsPanel = new JPanel();
        btnsPanel.setLayout(gridBag);       
        
        // read the transcode preferences
        prefs.loadPreferences();
                
		
		
		// get inputs from main screen
		selectedBtn = new JRadioButton("Read selected files ("+mainScreenVideos.size()+")",prefs.transSelected);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(selectedBtn,c);
        topPanel.add(selectedBtn);                        
        
		// get input dir
		useDirBtn = new JRadioButton("Read from directory",false);
        c.gridwidth = 1;
        gridBag.setConstraints(useDirBtn,c);
        topPanel.add(useDirBtn);                                    
        // The group makes the two sources exclusive. useDirBtn starts unselected, so when
        // prefs.transSelected is false neither button starts selected, and Execute then takes the
        // directory branch because it only tests selectedBtn.
        ButtonGroup bg = new ButtonGroup();
        bg.add(selectedBtn);
        bg.add(useDirBtn);
        
		dirInTxt = new JTextField( prefs.transIndir );
        // A weightx of 100 gives the path field most of the spare width; it is reset to 1 for the
        // Browse button so that the button stays narrow.
        c.weightx = 100.0;
        c.gridwidth = 4;
        gridBag.setConstraints(dirInTxt,c);
        topPanel.add(dirInTxt);                            
        browseInBtn = new JButton("Browse");
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        browseInBtn.addActionListener(this);
        browseInBtn.setMargin(margin);
        gridBag.setConstraints(browseInBtn,c);
        topPanel.add(browseInBtn);                            
        
        recursiveSel = new JCheckBox("Scan input directory recusively",prefs.transRecur);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(recursiveSel,c);
        topPanel.add(recursiveSel);           
        
        
        JSeparator js0 = new JSeparator();
        js0.setMinimumSize(new Dimension(100,20));
        js0.setPreferredSize(new Dimension(100,20));
        gridBag.setConstraints(js0,c);
        topPanel.add(js0);                
        
        changeDimsSel = new JCheckBox("Resize to ",prefs.transResize);
        c.gridwidth = 1;
        gridBag.setConstraints(changeDimsSel,c);
        topPanel.add(changeDimsSel);           

        widthTxt = new JTextField( prefs.transW );
        gridBag.setConstraints(widthTxt,c);
        topPanel.add(widthTxt);  
        JLabel l1b = new JLabel("                        x ");
        gridBag.setConstraints(l1b,c);
        topPanel.add(l1b);             
        
        heightTxt = new JTextField( prefs.transH );
        gridBag.setConstraints(heightTxt,c);
        topPanel.add(heightTxt);  
        JLabel l3b = new JLabel(" pixels");
        gridBag.setConstraints(l3b,c);
        topPanel.add(l3b);        
        
        
        JLabel l3c  = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l3c,c);
        topPanel.add(l3c);                         
        
        JLabel l4 = new JLabel("Bitrate ");
        c.gridwidth = 1;
        gridBag.setConstraints(l4,c);
        topPanel.add(l4);                
        
        rateTxt = new JTextField( prefs.transBR );
        gridBag.setConstraints(rateTxt,c);
        topPanel.add(rateTxt);         
        JLabel l4b = new JLabel(" kbit/s");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l4b,c);
        topPanel.add(l4b);
              
        
        JLabel l5 = new JLabel("Codec ");
        c.gridwidth = 1;
        gridBag.setConstraints(l5,c);
        topPanel.add(l5);                
        
        codecTxt = new JTextField( prefs.transCodec );
        gridBag.setConstraints(codecTxt,c);
        topPanel.add(codecTxt);         
        JLabel l5b = new JLabel(" i.e. libx264 for H.264");
        c.gridwidth = 4;
        gridBag.setConstraints(l5b,c);
        topPanel.add(l5b);          
        
        JLabel l5c = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l5c,c);
        topPanel.add(l5c);                                
        
		// Unlike the other options, the extension and overwrite boxes start checked on every open
		// rather than from prefs.
		extensionSel = new JCheckBox("New file extension ",true);
        c.gridwidth = 1;
        gridBag.setConstraints(extensionSel,c);
        topPanel.add(extensionSel);           
        extensionTxt = new JTextField( prefs.transExt );
        gridBag.setConstraints(extensionTxt,c);
        topPanel.add(extensionTxt);  
        
        JLabel l5e  = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l5e,c);
        topPanel.add(l5e);                
        
        JLabel l2 = new JLabel("Destination directory ");
        c.gridwidth = 1;
        gridBag.setConstraints(l2,c);
        topPanel.add(l2);                
        
        dirTxt = new JTextField( prefs.transOutdir );
        c.weightx = 100.0;
        c.gridwidth = 4;
        gridBag.setConstraints(dirTxt,c);
        topPanel.add(dirTxt);                            
        browseBtn = new JButton("Browse");
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        browseBtn.addActionListener(this);
        browseBtn.setMargin(margin);
        gridBag.setConstraints(browseBtn,c);
        topPanel.add(browseBtn);                            
        

        
		overwriteSel = new JCheckBox("Overwrite existing files ",true);
        c.gridwidth = 1;
        gridBag.setConstraints(overwriteSel,c);
        topPanel.add(overwriteSel);            
        
        
        JSeparator js1 = new JSeparator();
        js1.setMinimumSize(new Dimension(100,20));
        js1.setPreferredSize(new Dimension(100,20));
        gridBag.setConstraints(js1,c);
        topPanel.add(js1);                        
        
        JLabel spacer5 = new JLabel(" ");
        gridBag.setConstraints(spacer5,c);
        topPanel.add(spacer5);     
                
        JLabel l10 = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        // A weighty of 10 lets this empty row absorb extra height, pushing the status rows toward
        // the bottom.
        c.weighty = 10.0;
        gridBag.setConstraints(l10,c);
        topPanel.add(l10);        
                        
        
        JLabel sLabel = new JLabel("Status ");
        c.gridwidth = 1;
        c.weighty = 1.0;
        gridBag.setConstraints(sLabel,c);
        topPanel.add(sLabel);                        
        
        statusTxt = new JTextField( "" );
        c.gridwidth = 4;
        // Disabled so the user cannot type in it; the worker thread writes progress text here, and
        // vidsFoundTxt is handled the same way.
        statusTxt.setEnabled(false);
        gridBag.setConstraints(statusTxt,c);
        topPanel.add(statusTxt);                
        JLabel sLabel2 = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(sLabel2,c);
        topPanel.add(sLabel2);                                
        
        
        JLabel vLabel = new JLabel("Videos transcoded ");
        c.gridwidth = 1;
        gridBag.setConstraints(vLabel,c);
        topPanel.add(vLabel);                        
        
        vidsFoundTxt = new JTextField( "0" );
        c.gridwidth = 4;
        vidsFoundTxt.setEnabled(false);
        gridBag.setConstraints(vidsFoundTxt,c);
        topPanel.add(vidsFoundTxt);      
        
        runBtn = new JButton("Execute");
        // Execute sits in the last row.
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(runBtn,c);
        runBtn.setMargin(margin);
        runBtn.addActionListener(this);
        topPanel.add(runBtn);                            
        

        // Add the top panel with the transcode settings
		c.weighty = 1000;  c.gridheight = 1; c.gridwidth = GridBagConstraints.REMAINDER; 
		// A weighty of 1000, against 1 for the button panel, gives the settings panel almost all
		// extra height. The 10-pixel insets pad it from the dialog edges.
		c.insets = new Insets(10, 10, 10, 10);
        gridBag.setConstraints(topPanel, c);
        add(topPanel);        
        
        // now ok and cancel buttons at the bottom
        okBtn = new JButton("  OK  ");
        c.weighty = 1.0;
        c.gridwidth = 1;
        c.insets = new Insets(2, 2, 2, 2);
        // REMAINDER height puts OK and Cancel in the last row of the button panel.
        c.gridheight = GridBagConstraints.REMAINDER; 
        gridBag.setConstraints(okBtn, c);
        okBtn.setMargin(margin);
        okBtn.addActionListener(this);
        btnsPanel.add(okBtn);        

        cancelBtn = new JButton("Cancel");
        c.gridwidth = GridBagConstraints.REMAINDER; 
        gridBag.setConstraints(cancelBtn, c);
        cancelBtn.setMargin(margin);
        cancelBtn.addActionListener(this);        
        btnsPanel.add(cancelBtn);              
        
        c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1.0; c.gridheight = GridBagConstraints.REMAINDER;          
        gridBag.setConstraints(btnsPanel, c);
        add(btnsPanel);  
        
        

    }

    
    /**
     * Actionlistener method
     * whats been clicked?
     * 
     */

    public void actionPerformed(ActionEvent evt) {

    	// cancel button
        if (evt.getSource() == cancelBtn) {      
        	// don't allow cancel while it's running
        	if(!runFinished) {
            	// Refused while the worker thread is still transcoding; the dialog stays open.
            	JOptionPane.showMessageDialog(this,
            			"Still running, please wait." ,
            			"Video Transcode", JOptionPane.ERROR_MESSAGE);        		
            	return;
        	}
            setVisible(false);
            dispose();
            return;
        }

        
        // OK button
        if (evt.getSource() == okBtn) {                       
        	// don't allow ok while it's running
        	if(!runFinished) {
            	JOptionPane.showMessageDialog(this,
            			"Still running, please wait." ,
            			"Video Transcode", JOptionPane.ERROR_MESSAGE);        		
            	return;
        	}
        	
        	// save the preferences - leave with ok!            	
        	prefs.transIndir = dirInTxt.getText();
        	// Values are stored as typed text; the numbers are only parsed and checked when
        	// Execute runs.
        	prefs.transOutdir = dirTxt.getText();
        	prefs.transW = widthTxt.getText();
        	prefs.transH = heightTxt.getText();
        	prefs.transBR = rateTxt.getText();        	
        	prefs.transCodec = codecTxt.getText(); 
        	prefs.transExt = extensionTxt.getText();
        	prefs.transSelected = selectedBtn.isSelected();
        	prefs.transRecur = recursiveSel.isSelected();
        	prefs.transResize = changeDimsSel.isSelected();
        	prefs.transdoExt = extensionSel.isSelected();
        	// Persists the prefs fields just set, so the next dialog opens with these values.
        	prefs.savePreferences();
            setVisible(false);
            dispose();
            return;
        }                

        
        // browse button..set the output directory
        if (evt.getSource() == browseBtn) {        	
        	// Browsing starts at dvCore.codebase. Cancelling the chooser, or getting no file back,
        	// leaves the field unchanged.
        	JFileChooser jfc = new JFileChooser( dvCore.codebase );
        	jfc.setDialogTitle("Select video destination directory");
        	jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        	int retVal = jfc.showOpenDialog(null);			
        	if( retVal != JFileChooser.APPROVE_OPTION ) 
        		return;
        	
        	File fl = jfc.getSelectedFile();
        	if( fl == null) 
        		return;
        	dirTxt.setText( fl.getAbsolutePath() );        	    
            return;
        }      
        
        
        // browse button..set the input directory
        if (evt.getSource() == browseInBtn) {        	
        	// Same flow as the output browser, but it fills the input directory field.
        	JFileChooser jfc = new JFileChooser( dvCore.codebase );
        	jfc.setDialogTitle("Select video source directory");
        	jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        	int retVal = jfc.showOpenDialog(null);			
        	if( retVal != JFileChooser.APPROVE_OPTION ) 
        		return;
        	
        	File fl = jfc.getSelectedFile();
        	if( fl == null) 
        		return;
        	dirInTxt.setText( fl.getAbsolutePath() );        	    
            return;
        }        
        
        // run button
        if (evt.getSource() == runBtn) {        	
        	
        	// get the parameters
        	String codecStr = codecTxt.getText().trim();
        	String extensionStr = extensionTxt.getText().trim();
        	boolean changeSize = changeDimsSel.isSelected();
        	boolean extensionChange = extensionSel.isSelected();
        	boolean overwrite = overwriteSel.isSelected();
        	
        	// The executable path is dvCore.codebase concatenated directly with system/ffmpeg.exe;
        	// it is checked for existence only after the numeric fields pass.
        	String ffmpeg = dvCore.codebase + "system/ffmpeg.exe";
        	String outDir = dirTxt.getText().trim();
        	// Output paths are built by plain concatenation, so the directory needs a trailing
        	// separator: "D:\out" becomes "D:\out/".
        	if( !outDir.endsWith("\\") && !outDir.endsWith("/") )
        		outDir = outDir + "/";
        	// A final copy is needed because the anonymous thread below captures it.
        	final String outDirStr = outDir;
        	// The output check below tests the field text, and any value shorter than 3 characters
        	// counts as unset.
        	int width, height, bitrate;
        	// is the output directory set?
        	if( dirTxt.getText().length() < 3) {
            	JOptionPane.showMessageDialog(this,
            			"Output directory not set." ,
            			"Video Transcode", JOptionPane.ERROR_MESSAGE);
            	return;
        	}

        	// is the width an int?
        	try {
        		// new Integer throws NumberFormatException for text that isn't a whole number,
        		// including empty text. Each of the three checks shows its own message and aborts
        		// before anything runs.
        		Integer i = new Integer(widthTxt.getText().trim());
        		width = i.intValue();
        	} catch (Exception e) {
            	JOptionPane.showMessageDialog(this,
            			"Invalid width." ,
            			"Video Transcode", JOptionPane.ERROR_MESSAGE);
            	return;        		
        	}
        	
        	// is the height an int?
        	try {
        		Integer i = new Integer(heightTxt.getText().trim());
        		height = i.intValue();
        	} catch (Exception e) {
            	JOptionPane.showMessageDialog(this,
            			"Invalid height." ,
            			"Video Transcode", JOptionPane.ERROR_MESSAGE);
            	return;        		
        	}
        	
        	// is the bit rate an int?
        	try {
        		Integer i = new Integer(rateTxt.getText().trim());
        		bitrate = i.intValue();
        	} catch (Exception e) {
            	JOptionPane.showMessageDialog(this,
            			"Invalid bit rate." ,
            			"Video Transcode", JOptionPane.ERROR_MESSAGE);
            	return;        		
        	}

        	// Without the executable nothing is started, and runFinished stays true.
        	File fm = new File( ffmpeg );
        	if( !fm.exists() ) {
            	JOptionPane.showMessageDialog(this,
            			"FFmpeg.exe not found in system directory" ,
            			"Video Transcode", JOptionPane.ERROR_MESSAGE);
            	return;        		
        	}
        	
        	// Get the video list
        	Vector<String> videoVec;
        	// Both sources fill the vector in pairs: the directory ending in "/" at an even index,
        	// then the file name. There are size()/2 videos.
        	if( selectedBtn.isSelected()) {
            	// videos selected on main screen?
        		videoVec = getVideoListFromSelections();
        			
        	} else {
        		videoVec = getVideoListFromDir();
        	}
        	
        	// did we find any videos?
        	if(videoVec.size() == 0) {
            	JOptionPane.showMessageDialog(this,
            			"No input videos found." ,
            			"Video Transcode", JOptionPane.ERROR_MESSAGE);
            	return;        		        		
        	}
        	
        	
        	// Fixed leading options: -y lets ffmpeg overwrite its output without asking, and -i
        	// precedes the input path. Splitting on spaces drops the trailing empty string,
        	// leaving exactly two tokens.
        	final String cmdStr = "-y -i ";
			
        	// A final reference to the same vector, captured by the thread below.
        	final Vector<String> videoVec2 = videoVec;
        	// Cleared here, before the thread starts, and set again only after the loop, whether
        	// or not individual files failed.
        	runFinished = false;  // stops leaving during run
        	// Execute is disabled so a second run can't start while the thread works; the thread
        	// re-enables it at the end.
        	runBtn.setEnabled(false);
        	vidsFoundTxt.setText("0");

    		// The loop runs on its own thread, so the event thread stays free to repaint and to
    		// handle the progress monitor's Cancel button.
    		new Thread() {
    			
    			public void run () {  
    				
                	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    
                    // videoVec holds a directory and a filename per video
                    final ProgressMonitor pm = new ProgressMonitor(null, "Transcoding videos", null, 0, videoVec.size()/2);
                    // The monitor's range is 0 to the video count; for example, 20 vector entries
                    // give 10 videos. The popup delay is cut to 10 ms.
                    pm.setMillisToPopup(10);
                	
                    try {
                    	// Waits one second before the first file; an interrupt just ends the wait
                    	// early.
                    	sleep(1000);
                    } 
                    catch (InterruptedException e) {
                    } 
     			
                    // set the runtime to monitor
                    Runtime rt = Runtime.getRuntime();

                    // now transcode
                    String fileStr, dirStr;                    
                    // Counts files whose ffmpeg process finished without a Java exception.
                    // ffmpeg's exit code isn't checked, and skipped files aren't counted.
                    int transcoded = 0;
                    for(int lp=0; lp<videoVec2.size()/2; lp++) {                    	
                    	// Cancel is only checked between files, so an ffmpeg run already in
                    	// progress finishes before the loop stops.
                    	if(pm.isCanceled())
                    		break;
                    	// Entry 2*lp holds the directory and 2*lp+1 holds the file name; for
                    	// example, lp=1 reads elements 2 and 3.
                    	dirStr = videoVec2.elementAt( lp*2 );
                    	fileStr = videoVec2.elementAt( lp*2 + 1 );
                    
                    	// For example, the third of ten files shows "3 out of 10 : clip.avi".
                    	statusTxt.setText( ""+(lp+1) + " out of " + (videoVec2.size()/2) + " : " + fileStr );
                    	 
                        String cmd2Str = "";
            			// The scale filter is added only when resizing; codec and bitrate are
            			// always added. With 640x480, libx264 and 800 the options read "-vf
            			// scale=640x480 -c:v libx264 -b:v 800k ".
            			if(changeSize)
            				cmd2Str = cmd2Str + "-vf scale=" + width + "x" + height + " ";
            			cmd2Str = cmd2Str + "-c:v " +  codecStr + " -b:v " + bitrate + "k ";

                    	// outDirStr already ends in a separator, so the bare file name is appended
                    	// directly.
                    	String outStr = outDirStr+fileStr;                    	
                    	
                    	// change the extension?
                    	if(extensionChange) {
                    		// Replaces everything after the last dot but keeps the dot:
                    		// "D:/out/clip.avi" with extension "mp4" becomes "D:/out/clip.mp4", so
                    		// the extension is typed without a dot.
                    		int posn = outStr.lastIndexOf(".");
                    		outStr = outStr.substring(0, posn+1) + extensionStr;
                        }
                        
                        
                        // if not overwriting, then don't
                        boolean proceed = true;
                        // With overwrite off, an existing output file is skipped and logged to
                        // standard output, and the progress bar still advances for it.
                        if( !overwrite) {
                        	File fl = new File( outStr);
                        	if( fl.exists() ) {
                        		proceed = false;
                        		System.out.println("ignoring " + outStr);
                        	}
                        }
                    	
                        if(proceed) {
							try {
								// args start
								String bits[] = cmdStr.split(" ");                            	 
								String bits2[] = cmd2Str.split(" ");

								// build the arguments together
								String[] cmd = new String[1+bits.length + bits2.length+2];
								// Array layout: ffmpeg, the two fixed tokens, the input path, the
								// option tokens, then the output path. With the six option tokens
								// above this is 1+2+6+2 = 11 entries. The input goes at index
								// 1+bits.length, which is why the option tokens start one slot
								// later.
								cmd[0] = ffmpeg;
								for(int slp=0; slp<bits.length; slp++) {
									cmd[slp+1] = bits[slp].trim();
								}
								cmd[1+bits.length] = videoVec2.elementAt( lp*2 ) + fileStr;
								// args end

								for(int slp=0; slp<bits2.length; slp++) {
	                                cmd[slp+1+bits.length+1] = bits2[slp].trim();
								}
								cmd[1+bits.length + bits2.length + 1] = outStr;
								// Passing an array gives ffmpeg each entry as a separate argument,
								// so a path containing spaces stays one argument.
								Process p1 = rt.exec( cmd );
								 
		                        // any error message?
		                        StreamGobbler errorGobbler = new
		                            StreamGobbler(p1.getErrorStream(), "");            
		                        
		                        // any output?
		                        StreamGobbler outputGobbler = new 
		                            StreamGobbler(p1.getInputStream(), "");
		                            
		                        // kick them off
		                        errorGobbler.start();
		                        // Both process streams go to StreamGobbler threads started before
		                        // waitFor; a child whose output pipes aren't read can block once a
		                        // pipe buffer fills.
		                        outputGobbler.start();
		                         
		                        // wait for ffmpeg to finish
                        		p1.waitFor();
                        		transcoded++;
                        		vidsFoundTxt.setText( ""+transcoded );
							} catch (Exception e1) {
								// A failure logs the input path and the loop moves on to the next
								// file.
								dvCore.logger.severe("Error transcoding " + 
										videoVec2.elementAt( lp*2 ) + fileStr);
								e1.printStackTrace();
							}
						}
                    	
                        // Progress counts every handled entry, whether it was transcoded, skipped
                        // or failed.
                        pm.setProgress(lp+1);
                        
                    }
                    
                    
                    // This cleanup runs after the loop whether it completed or was cancelled.
                    // runFinished is set last, after which OK and Cancel work again.
                    pm.close();
                    runBtn.setEnabled(true);
                    
       			 	setCursor(Cursor.getDefaultCursor());
       			 	statusTxt.setText("done");   
       			 	runFinished = true;	// so it can be closed
       			 	
    			}
    		}.start();
        	
        } 
    }

    
	/**
	 * Turns each main-screen entry into a directory and file-name pair. The last character is read
	 * as the channel number, falling back to 0 if it is not a digit, and the last two characters
	 * are cut off before the lookup. For example, "clip.avi" followed by one separator and "2"
	 * looks up "clip.avi" on channel 2. Entries that findVideo can't match are skipped.
	 */
	private Vector<String> getVideoListFromSelections() {

		// give them back
		Vector<String> videoVec = new Vector<String>();		
		
		// if the main screen hasn't been initialised, go back with nothing
		if( mainScreenVideos == null)
			return(videoVec);	
		
		for(int lp=0; lp<mainScreenVideos.size(); lp++) {
			int channel = 0;
			
			String str = mainScreenVideos.elementAt(lp);
			try {
				Integer i = new Integer(str.substring(str.length()-1));
				channel = i.intValue();
			}
			catch (Exception e) {
				channel = 0;
			}
			str = str.substring(0, str.length()-2);
    		videoFile video = videoList.videos.findVideo(str,channel);
			if( video != null ) {
				// The trailing separator keeps the pair layout used by findVideos.
				videoVec.addElement( video.getDir() + "/");
				videoVec.addElement( video.getFilename() );				
			}
		}
		
		return(videoVec);
	}
	
	
	/**
	 * Scans the directory named in the input field, recursing into subfolders only when the
	 * recursive box is checked.
	 */
	private Vector<String> getVideoListFromDir() {
		Vector<String> videoVec = new Vector<String>();
		
		boolean recursive = recursiveSel.isSelected();
		String dirName = dirInTxt.getText().trim();
		
		findVideos( videoVec, recursive, dirName);
		return( videoVec );
	}
	
	/**
	 * Appends to the caller's vector rather than returning one, so recursive calls add to the same
	 * list. File.list returns null when the path is not a readable directory, and then nothing is
	 * added, which leads to the "No input videos found" message. Entry order follows File.list,
	 * which is unspecified. Example: a recursive scan of C:/vids holding a.mp4 and a folder sub
	 * with b.avi adds C:/vids/, a.mp4, C:/vids/sub/, b.avi, in an order that may vary.
	 */
	private void findVideos( Vector<String> videoVec, boolean recursive, String dirName) {
		
        // get all the movie filenames
        File fileDir = new File(dirName);
        String dirList[] = fileDir.list();
                
        if( dirList == null) {
        	return;
        }
        
        // add each video as a directory / filename pair
        for (int lp = 0; lp < dirList.length; lp++  ) {  
        	// Paths are joined with a slash, which Windows accepts too.
        	File fl = new File( dirName + "/" +dirList[lp]);
        	// Subfolders are never added as videos; they are only descended into when recursive is
        	// set.
        	if( fl.isDirectory() ) {
        		if(recursive) {
        			findVideos( videoVec, true, dirName + "/" +dirList[lp]);
        		}
        	} else if(dvCore.isVideoFile(dirList[lp])) {
        		// dvCore.isVideoFile decides from the bare name which files count as videos.
        		videoVec.addElement( dirName + "/");
        		videoVec.addElement( dirList[lp]);
        	}
        }
		
	}

		
}
