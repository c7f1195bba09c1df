import data.videoList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import utils.dvCore;
import utils.prefs;
import utils.textDialog;

/**
 * Modal video import dialog of goProMain. The chosen video files are added to the asset's video index
 * with one camera, and GPS tracks found in them (GoPro GPMD or EXIF) are saved as event files. The
 * caller reloads the asset once this dialog returns, so Close (and the window close) is refused
 * while an import runs.
 */
public class videoConfigTDV extends JDialog implements ActionListener
{
	// declare components
	private JButton 		cancelBtn, browseBtn, importBtn;
	private JTextField		filesTxt, vidsFoundTxt;
	private JPanel			topPanel, btnsPanel;
	private JComboBox  		cameraSel, geoSel;
	private JCheckBox		goProChk;
	private String			asset;
	private File			lastPath = null;
	private File			videos[] = null;
	/**
	 * Starts true so Close works before any import. Only the import thread clears and sets it.
	 */
	private boolean			importFinished = true;

	/**
	 * Create the Video Import dialog and its internal components.
	 */
	public videoConfigTDV(String assetName)
	{
		asset = assetName;
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(gridBag);
		setResizable(true);
		setModal(true);
		setTitle("Video Import");
		setSize(500, 300);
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

		// video files
		JLabel dirLabel = new JLabel("Video files ");
		gridBag.setConstraints(dirLabel, constraints);
		topPanel.add(dirLabel);
		// The chooser starts in the last video folder used.
		lastPath = new File(prefs.videoLoadDir);
		filesTxt = new JTextField("");
		filesTxt.setEnabled(false);
		constraints.weightx = 100;
		gridBag.setConstraints(filesTxt, constraints);
		topPanel.add(filesTxt);
		browseBtn = new JButton("Browse");
		constraints.weightx = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		browseBtn.addActionListener(this);
		browseBtn.setMargin(margin);
		gridBag.setConstraints(browseBtn, constraints);
		topPanel.add(browseBtn);

		// camera
		JLabel cLabel = new JLabel("Camera ");
		constraints.gridwidth = 1;
		gridBag.setConstraints(cLabel, constraints);
		topPanel.add(cLabel);
		// The item text is passed to the import as the camera name.
		cameraSel = new JComboBox();
		cameraSel.addItem("centre");
		cameraSel.addItem("left");
		cameraSel.addItem("right");
		cameraSel.addItem("rear");
		gridBag.setConstraints(cameraSel, constraints);
		topPanel.add(cameraSel);
		JLabel spacer1 = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(spacer1, constraints);
		topPanel.add(spacer1);

		// separator line
		JSeparator separator1 = new JSeparator();
		gridBag.setConstraints(separator1, constraints);
		topPanel.add(separator1);

		goProChk = new JCheckBox("Import GPS from videos ", true);
		gridBag.setConstraints(goProChk, constraints);
		topPanel.add(goProChk);
		JLabel geoLbl = new JLabel("       Geodetic datum for GPS ");
		constraints.gridwidth = 1;
		gridBag.setConstraints(geoLbl, constraints);
		topPanel.add(geoLbl);
		// GeoID selection, index order as eventList.setGeodesy
		geoSel = new JComboBox();
		geoSel.addItem("Automatic");
		geoSel.addItem("UK Ordnance Survey");
		geoSel.addItem("Eire Grid");
		geoSel.addItem("UTM/WGS84 rest of world");
		gridBag.setConstraints(geoSel, constraints);
		topPanel.add(geoSel);
		JLabel spacer2 = new JLabel("");
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(spacer2, constraints);
		topPanel.add(spacer2);

		// spacer
		JLabel spacer3 = new JLabel(" ");
		gridBag.setConstraints(spacer3, constraints);
		topPanel.add(spacer3);
		// number found
		JLabel vLabel = new JLabel("Videos selected");
		constraints.gridwidth = 1;
		gridBag.setConstraints(vLabel, constraints);
		topPanel.add(vLabel);
		vidsFoundTxt = new JTextField("0");
		vidsFoundTxt.setEnabled(false);
		gridBag.setConstraints(vidsFoundTxt, constraints);
		topPanel.add(vidsFoundTxt);
		importBtn = new JButton("Import");
		constraints.gridheight = GridBagConstraints.REMAINDER; //fill rest
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(importBtn, constraints);
		importBtn.setMargin(margin);
		importBtn.addActionListener(this);
		topPanel.add(importBtn);
		constraints.weighty = 1000;
		constraints.gridheight = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		constraints.insets =  new Insets(10,10,10,10);
		gridBag.setConstraints(topPanel, constraints);
		add(topPanel);
		// spacer
		JLabel btnsSpacer = new JLabel(" ");
		constraints.weightx = 100;
		constraints.weighty = 1;
		constraints.gridwidth = 1;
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
			if (importFinished == false)
			{
				JOptionPane.showMessageDialog(this,"Import still running, please wait.","Video Import",JOptionPane.ERROR_MESSAGE);
				return;
			}
			setVisible(false);
			dispose();
			return;
		} // close

		if (evt.getSource() == browseBtn)
		{
			JFileChooser jfc = new JFileChooser(lastPath);
			jfc.setDialogTitle("Select videos");
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setMultiSelectionEnabled(true);
			int retVal = jfc.showOpenDialog(null);
			// check for Cancel press
			if (retVal != JFileChooser.APPROVE_OPTION) return;
			lastPath = jfc.getCurrentDirectory();
			videos = jfc.getSelectedFiles();
			String str = "";
			for (int lp=0; lp<videos.length; lp++) str += videos[lp].getName() + " ";
			filesTxt.setText(str);
			vidsFoundTxt.setText("" + videos.length);
			return;
		}

		if (evt.getSource() == importBtn)
		{
			if (importFinished == false)
			{
				JOptionPane.showMessageDialog(this,"Import still running, please wait.","Video Import",JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (videos == null || videos.length == 0)
			{
				JOptionPane.showMessageDialog(this,"No videos selected.","Video Import",JOptionPane.ERROR_MESSAGE);
				return;
			}
			prefs.videoLoadDir = lastPath.getAbsolutePath();
			prefs.savePreferences();
			// The GPS extraction runs ffprobe and ffmpeg. A missing one only warns.
			if (goProChk.isSelected())
			{
				String path = dvCore.codebase + "system/ffprobe.exe";
				if (dvCore.isMacOS) path = dvCore.macCodebase + "Helpers/ffprobe";
				if (new File(path).exists() == false) JOptionPane.showMessageDialog(this,"File ffprobe not found.","Video Import",JOptionPane.WARNING_MESSAGE);
				path = dvCore.codebase + "system/ffmpeg.exe";
				if (dvCore.isMacOS) path = dvCore.macCodebase + "Helpers/ffmpeg";
				if (new File(path).exists() == false) JOptionPane.showMessageDialog(this,"File ffmpeg not found.","Video Import",JOptionPane.WARNING_MESSAGE);
			}
			// Until the import ends the dialog can't be closed, so the caller's reload waits for it.
			importFinished = false;
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			new Thread()
			{
				public void run()
				{
					String found = videoList.videos.importVideoList(asset,
							goProChk.isSelected(),
							geoSel.getSelectedIndex(),
							(String) cameraSel.getSelectedItem(),
							videos,
							videoConfigTDV.this);
					videoList.videos.saveList("dvVideoIndex.txt");
					importFinished = true;
					setDefaultCloseOperation(HIDE_ON_CLOSE);
					dvCore.logger.fine(found);
					JOptionPane.showMessageDialog(null,found,"Video Import",JOptionPane.INFORMATION_MESSAGE);
					Vector<String> errList = videoList.videos.getErrors();
					// display error list, if any
					if (errList != null && errList.size() > 0)
					{
						String errStr = "";
						for (int lp=0; lp<errList.size(); lp++) errStr = errStr + errList.elementAt(lp) + "\n";
						textDialog td = new textDialog("Import Errors",errStr);
						td.setVisible(true);
					}
				}
			}.start();
			return;
		}
	}
}
