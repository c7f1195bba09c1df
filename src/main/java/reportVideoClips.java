/*
 * Builds a modal dialog that gathers options for turning a number of clips into a highlights
 * video. The options are an output directory, whether to join the clips into one named file,
 * whether to copy the existing encoding, and fast or slow re-encoding. The constructor shows the
 * clip count, the total duration and an estimated encoding time. actionPerformed handles browsing
 * for a directory and checks the join filename before accepting. After the dialog closes, the
 * caller checks okPressed before reading the getters.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.dvCore;
import utils.prefs;

/*
 * Asks for the output directory and encoding options used to make a highlights video from clips
 */


public class reportVideoClips extends JDialog implements ActionListener
{
    /**
     * Set only when OK is pressed and the join filename check passes.
     */
    private boolean okPressed=false;

    private JButton okBtn;
    private JButton cancelBtn;
    private JButton browseBtn;
    private JCheckBox fastChk;// copy encoding
    private JCheckBox joinChk;// join clips
    private JComboBox encodeSel;// fast or slow
    private JTextField dirTxt;
    private JTextField videoTxt;
    private JPanel topPanel;
    private JPanel btnsPanel;
    /**
     * Used to find the default report directory when browsing.
     */
    private String asset="";
    /**
     * File extension used for the file chooser's filter.
     */
    private String suffix="mp4";


    public reportVideoClips(int numClips, int durationS, String asst, String videoSuffix)
    {
	GridBagLayout gridBag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	setLayout (gridBag);
	setResizable(true);
	setModal(true);
	setTitle ("Make Highlights Video");
	setSize (650,320);
	setLocationRelativeTo(null);
	Insets margin = new Insets (0,0,0,0);

	suffix=videoSuffix;

	asset=asst;

	c.weightx=1.0;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.BOTH;
	c.gridheight = 1;
	c.gridwidth = 1;
	topPanel = new JPanel();
	topPanel.setLayout (gridBag);
	btnsPanel = new JPanel();
	btnsPanel.setLayout (gridBag);

	// Splits the total seconds for display; for example, 125 gives 2 mins 5s.
	int mins = durationS/60;
	int secs = durationS -  mins * 60;
	JLabel descLbl = new JLabel("This will make "+numClips+"video clips\nTotal duration "+mins+"mins "+secs+"s.");
	c.gridwidth= GridBagConstraints.REMAINDER;
	gridBag.setConstraints (descLbl,  c);
	topPanel.add (descLbl);

	JLabel destLbl = new JLabel("Output directory ");
	c.gridwidth= 1;
	gridBag.setConstraints (destLbl,  c);
	topPanel.add (destLbl);
	// dvCore.codebase is the default output directory until the user edits the field or browses.
	dirTxt=new JTextField(dvCore.codebase);
	// Weight 10 against 1 gives the text field most of the row's spare width.
	c.weightx=10.0;
	gridBag.setConstraints (dirTxt,  c);
	topPanel.add (dirTxt);

	browseBtn = new JButton ("Browse");
	c.weightx=1.0;
	c.gridwidth= GridBagConstraints.REMAINDER;
	browseBtn.addActionListener(this);
	browseBtn.setMargin(margin);
	gridBag.setConstraints (browseBtn, c);
	topPanel.add (browseBtn); 

	joinChk = new JCheckBox("Join clips together", false);
	c.gridwidth= 1;
	gridBag.setConstraints (joinChk,  c);
	topPanel.add (joinChk);
	videoTxt=new JTextField("summary_video.MP4");
	c.weightx=10.0;
	c.gridwidth= GridBagConstraints.REMAINDER;
	gridBag.setConstraints (videoTxt,  c);
	topPanel.add (videoTxt);
	   

	fastChk=new JCheckBox("Copy encoding", true);
	c.weightx=1.0;
	gridBag.setConstraints (fastChk,  c);
	topPanel.add (fastChk);
	JLabel  spc2= new JLabel("<html>If Copy encoding generates video with join errors turn it off.\nThis runs MUCH faster if enabled.<BR>Always try it ON first. Some cameras aren't compatible with it.</html>");
	gridBag.setConstraints (spc2,  c);
	topPanel.add (spc2);


       JLabel typeLbl = new JLabel("Encoding type");
        c.gridwidth= 1;
        gridBag.setConstraints (typeLbl,  c);
        topPanel.add (typeLbl);
	encodeSel=new JComboBox();
	encodeSel.addItem("Slow, makes smaller video file");
	encodeSel.addItem("Fast, makes larger video file");
	encodeSel.setSelectedIndex(1);
	c.gridwidth= GridBagConstraints.REMAINDER;
        gridBag.setConstraints (encodeSel,  c);
        topPanel.add (encodeSel);
	JLabel   l1= new JLabel("Encoding type only matters if Copy encoding is turned off.");
	gridBag.setConstraints (l1,  c);
	topPanel.add (l1);
	// show estimated duration of the task
	int est = durationS/60+1;
	JLabel  spc3= new JLabel("Copying takes seconds. Normal enconding is "+est+" minutes in fast mode or double that in slow.");
	gridBag.setConstraints (spc3,  c);
	topPanel.add (spc3);



	c.weighty = 100.0;
	c.gridheight = 1;
	c.gridwidth = GridBagConstraints.REMAINDER;
	// A 20-pixel inset around the top panel; c keeps insets, so they are reset to 2 below for the
	// buttons.
	c.insets = new Insets (20,20,20,20);  
	gridBag.setConstraints(topPanel, c);
	add (topPanel);

	okBtn = new JButton ("  OK  ");
	c.weighty = 1.0;
	c.gridwidth= 1;
	c.insets = new Insets (2,2,2,2);  
	c.gridheight=GridBagConstraints.REMAINDER;
	gridBag.setConstraints (okBtn, c);
	okBtn.setMargin(margin);
	okBtn.addActionListener(this);
	btnsPanel.add (okBtn); 

	cancelBtn = new JButton ("Cancel");
	c.gridwidth= GridBagConstraints.REMAINDER;
	gridBag.setConstraints (cancelBtn, c);
	cancelBtn.setMargin(margin);
	cancelBtn.addActionListener(this);
	btnsPanel.add (cancelBtn); 


	c.gridwidth = GridBagConstraints.REMAINDER; 
	c.gridheight = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints(btnsPanel, c);
	add (btnsPanel);
    }


    public void actionPerformed(ActionEvent evt)
    {
	if(evt.getSource() == cancelBtn)
	    {
		setVisible(false); 
		dispose();
		return;
	    }
	if(evt.getSource() == okBtn)
	    {
		// check if they want to join and the name is valid
		if(joinChk.isSelected() && !dvCore.isVideoFile(videoTxt.getText())) 
		    {
			JOptionPane.showMessageDialog(this, "No video filename specified.", "Video error",JOptionPane.ERROR_MESSAGE);
			return;
		    }
		okPressed=true;
		setVisible(false); 
		dispose();
		return;
	    }
	if(evt.getSource() == browseBtn)
	    {
		// Starts from the asset's report directory, but a stored prefs.lastReportPath takes
		// precedence.
		String path = dvCore.getDirectory(asset, dvCore.filetypes.REPORT, -1, null, true);
		if(prefs.lastReportPath != null)path = prefs.lastReportPath;
		JFileChooser jfc = new JFileChooser(path);
		jfc.setDialogTitle("Choose output directory");
		FileNameExtensionFilter filter;
		filter = new FileNameExtensionFilter("Video", suffix);
		jfc.setFileFilter(filter);
		jfc.setCurrentDirectory (new File (path));
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int retVal = jfc.showSaveDialog(this);
		// Cancelling the chooser leaves the directory field as it was.
		if(retVal != JFileChooser.APPROVE_OPTION)return;
		dirTxt.setText( jfc.getSelectedFile().getAbsolutePath());
		return;
	    }
    }

    /**
     * Adds a trailing separator so the caller can append a filename: "C:\out" becomes "C:\out/",
     * and a path already ending in / or \ is left unchanged.
     */
    public String getDir()
    {
	String str = dirTxt.getText();
	if(!str.endsWith("/") && !str.endsWith("\\")) str = str +"/";
	return str;
    }

    /**
     * Index 1 is the "Fast" entry, which is selected by default.
     */
    public boolean fastEncoding()
    {
	// 1= fast
	if(encodeSel.getSelectedIndex()==1)return true;
	else return false;
    }

    /**
     * True when Copy encoding is checked, which it is by default.
     */
    public boolean copyEncoping()
    {
	return fastChk.isSelected();
    }


    public boolean joinClips(){return joinChk.isSelected();}

    public boolean okPressed()
    {
	return okPressed;
    }
    /**
     * The raw field text; it is checked only when joining is selected.
     */
    public String getVideoName(){return videoTxt.getText();}
}
