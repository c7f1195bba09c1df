/*
 * Shows a modal Swing dialog that gathers settings for importing multibeam survey points, checks
 * them, and runs the import on a background thread. The constructor lays out all controls in a top
 * panel and a button panel. actionPerformed sends each click to its handler by event source.
 * Import checks the table name, input list and year, then starts a worker thread. The worker picks
 * an SQL, LAS or binary loader, adds a dataFile entry to the shared list, saves it and refreshes
 * the main screen's tables. The importFinished flag is shared by the worker and the event thread,
 * and it blocks OK, Cancel and Import while a run is active.
 */
import data.dataFile;
import data.dataFileList;
import data.multibeam;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;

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
import javax.swing.SwingConstants;

import utils.dvCore;
import utils.prefs;

public class multibeamImportDialog extends JDialog implements ActionListener {

    private JButton okBtn, cancelBtn, browseBtn, importBtn, testBtn;
    private JTextField inputFileTxt, outputNameTxt, linesReadTxt, startKPTxt, endKPTxt, descTxt, yearTxt;
    private JCheckBox appendChk, terrainChk;
    private JPanel topPanel, btnsPanel;
    private JComboBox destSel, gridSel, formatSel;

    /**
     * Main window whose data tables are repopulated once an import finishes.
     */
    private mainScreen mainScr = null;
    /**
     * True while idle; written by the worker thread and read by click handlers on the event
     * thread.
     */
    private boolean importFinished = true;
    /**
     * Asset identifier passed unchanged to every multibeam loader built here.
     */
    private String asset;
    /**
     * First file picked in the last Browse; null until then, and used as the chooser's starting
     * location on the next Browse.
     */
    private File lastPath = null;

    public multibeamImportDialog (String asst, mainScreen mScreen) {

	// One GridBagLayout serves the dialog and both panels, and the single constraints object c is
	// changed between adds. setConstraints stores a copy, so each component keeps the values c
	// held at that moment, and the order of the edits to c decides the layout.
	GridBagLayout gridBag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();

	// set up this dialog box
	this.setLayout(gridBag);
	this.setResizable(true);
	this.setModal(true);
	this.setTitle("DataVerse Multibeam Import");
	this.setSize(500,430);
	this.setMinimumSize(new Dimension(500,470));
	this.setLocation(300,300);
	Insets margin = new Insets(0,0,0,0);
	asset = asst;
	mainScr = mScreen;

	c.weightx=1.0;
	c.weighty=1.0;
	c.fill = GridBagConstraints.BOTH;
	c.gridwidth = 1;
	c.gridheight = 1;

	topPanel = new JPanel();
	topPanel.setLayout(gridBag);
	btnsPanel = new JPanel();
	btnsPanel.setLayout(gridBag);

	JLabel l0 = new JLabel(" ");
	c.gridwidth = 1;
	gridBag.setConstraints(l0, c);
	topPanel.add(l0);

	// The server address is read once here; changes to dvCore's settings while the dialog is open
	// are not shown.
	JLabel t1 = new JLabel("Using SQL server @ " + dvCore.dbIP + ":" + dvCore.dbPort);
	c.gridwidth = 3;
	gridBag.setConstraints(t1, c);
	topPanel.add(t1);
	testBtn = new JButton("Test");
	// REMAINDER ends the current grid row, so the next component starts a new one.
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridBag.setConstraints(testBtn, c);
	testBtn.setMargin(margin);
	testBtn.addActionListener(this);
	topPanel.add(testBtn);

	JLabel t11 = new JLabel(" ");
	gridBag.setConstraints(t11, c);
	topPanel.add(t11);

	// input file(s)
	JLabel l1 = new JLabel("Input file(s)");
	c.gridwidth = 1;
	gridBag.setConstraints(l1, c);
	topPanel.add(l1);
	// Starts from the saved preference; the value is written back only when OK is pressed.
	inputFileTxt = new JTextField(prefs.mbeamInFile);
	c.gridwidth = 3;
	// The large weightx gives this field most of the extra width; it is set back to 1.0 for Browse
	// so later columns do not grow the same way.
	c.weightx = 100.0;
	gridBag.setConstraints(inputFileTxt, c);
	topPanel.add(inputFileTxt);
	browseBtn = new JButton("Browse");
	c.weightx = 1.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	browseBtn.addActionListener(this);
	browseBtn.setMargin(margin);
	gridBag.setConstraints(browseBtn, c);
	topPanel.add(browseBtn);

	// output file name
	JLabel t2 = new JLabel("Table name ");
	c.gridwidth = 1;
	gridBag.setConstraints(t2, c);
	topPanel.add(t2);
	outputNameTxt = new JTextField(prefs.mbeamTable);
	c.gridwidth = 3;
	gridBag.setConstraints(outputNameTxt, c);
	topPanel.add(outputNameTxt);
	JLabel t3 = new JLabel("");
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridBag.setConstraints(t3, c);
	topPanel.add(t3);

      // start km posn
      JLabel t9 = new JLabel("Start KP ");
      c.gridwidth = 1;
      gridBag.setConstraints(t9, c);
      topPanel.add(t9);
      // KP text is parsed as a double only inside the worker, where unparsable input becomes 0.0;
      // the values go only into the dataFile entry.
      startKPTxt = new JTextField("   0.000");
      gridBag.setConstraints(startKPTxt, c);
      topPanel.add(startKPTxt);
      // end km posn
      JLabel t4 = new JLabel(" End KP");
      t4.setHorizontalAlignment(SwingConstants.RIGHT);
      gridBag.setConstraints(t4, c);
      topPanel.add(t4);
      endKPTxt = new JTextField("   0.000");
      gridBag.setConstraints(endKPTxt, c);
      topPanel.add(endKPTxt);

      JLabel t5 = new JLabel(" ");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(t5, c);
      topPanel.add(t5);


      // grid density
      JLabel t6 = new JLabel("Data density ");
      c.gridwidth = 1;
      gridBag.setConstraints(t6, c);
      topPanel.add(t6);
      gridSel = new JComboBox();
      gridSel.addItem("Point every 10cm or less");
      gridSel.addItem("Point every 50cm");
      gridSel.addItem("Point every 1m");
      gridSel.addItem("Point every 10m");
      gridSel.addItem("Point every 50m or more");
      // The saved index must fall within the five entries added above.
      gridSel.setSelectedIndex(prefs.mbeamGridsel);
      gridBag.setConstraints(gridSel,c);
      topPanel.add(gridSel);
      // grid density
      JLabel t40 = new JLabel(" (used to determine grid size) ");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(t40, c);
      topPanel.add(t40);


      // nav format
      JLabel t6b = new JLabel("Data format ");
      c.gridwidth = 1;
      gridBag.setConstraints(t6b, c);
      topPanel.add(t6b);
      // The selected index is passed as navType to loadBinaryFiles only, and it is not stored in
      // preferences.
      formatSel = new JComboBox();
      formatSel.addItem("Easting Northing Depth");
      formatSel.addItem("Depth Latitude Longitude");
      formatSel.addItem("Latitude Longitude Depth");
      gridBag.setConstraints(formatSel,c);
      topPanel.add(formatSel);
      JLabel t40b = new JLabel(" ");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(t40b, c);
      topPanel.add(t40b);

      // description
      JLabel t16 = new JLabel("Description ");
      c.gridwidth = 1;
      gridBag.setConstraints(t16, c);
      topPanel.add(t16);
      descTxt = new JTextField(prefs.mbeamDesc);
      c.gridwidth = 3;
      gridBag.setConstraints(descTxt, c);
      topPanel.add(descTxt);
      JLabel t20 = new JLabel("");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(t20, c);
      topPanel.add(t20);

      // year
      JLabel t17 = new JLabel("Year ");
      c.gridwidth = 1;
      gridBag.setConstraints(t17, c);
      topPanel.add(t17);
      Date d = new Date();
      // Date.getYear counts from 1900, so adding 1900 gives the current calendar year as the
      // default.
      yearTxt = new JTextField(""+(1900+d.getYear()));
      gridBag.setConstraints(yearTxt,c);
      topPanel.add(yearTxt);
      JLabel t12 = new JLabel("       KPs are only for description.");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(t12, c);
      topPanel.add(t12);

      // append option and destination
      JLabel t18 = new JLabel(" ");
      c.gridwidth = 1;
      gridBag.setConstraints(t18, c);
      topPanel.add(t18);
      appendChk = new JCheckBox("Append to existing data       ", false);
      gridBag.setConstraints(appendChk, c);
      topPanel.add(appendChk);

      // Index 1, "store as SQL", picks the SQL loader and adds the "_year" suffix to the table
      // name.
      destSel = new JComboBox();
      destSel.addItem("store as files");
      destSel.addItem("store as SQL");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(destSel, c);
      topPanel.add(destSel);

      JLabel t118 = new JLabel(" ");
      c.gridwidth = 1;
      gridBag.setConstraints(t118, c);
      topPanel.add(t118);
      terrainChk = new JCheckBox("Terrain model (not bathymetry) ", false);
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(terrainChk, c);
      topPanel.add(terrainChk);

      JLabel t26 = new JLabel(" ");
      gridBag.setConstraints(t26, c);
      topPanel.add(t26);
      JSeparator js0 = new JSeparator();
      js0.setMinimumSize(new Dimension(100,20));
      js0.setPreferredSize(new Dimension(100,20));
      gridBag.setConstraints(js0, c);
      topPanel.add(js0);

	// lines read
	JLabel vLabel = new JLabel("Points imported ");
	c.gridwidth = 1;
	gridBag.setConstraints(vLabel, c);
	topPanel.add(vLabel);
	// Read-only; the same field is handed to each loader call during the import.
	linesReadTxt = new JTextField("0");
	c.gridwidth = 3;
	linesReadTxt.setEditable(false);
	gridBag.setConstraints(linesReadTxt, c);
	topPanel.add(linesReadTxt);
	importBtn = new JButton("Import");
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridBag.setConstraints(importBtn, c);
	importBtn.setMargin(margin);
	importBtn.addActionListener(this);
	topPanel.add(importBtn);

	// blank space that gets adjusted with window resize
	JLabel t0 = new JLabel(" ");
	// This spacer's high weighty takes up spare vertical room inside topPanel when the dialog
	// grows.
	c.weighty=100.0;
	c.gridheight = GridBagConstraints.REMAINDER;
	gridBag.setConstraints(t0, c);
	topPanel.add(t0);

	// weighty 1000 for topPanel against 1.0 for the button panel sends almost all added height to
	// topPanel; the insets are then reduced to 2 for the buttons.
	c.weighty = 1000.0;
	c.gridheight = 1;
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(10,10,10,10);
	gridBag.setConstraints(topPanel, c);
	this.add(topPanel);


	okBtn = new JButton("  OK  ");
	c.weighty=1.0;
	c.gridwidth = 1;
	c.insets = new Insets(2,2,2,2);
	c.gridheight = GridBagConstraints.REMAINDER;
	gridBag.setConstraints(okBtn, c);
	okBtn.setMargin(margin);
	okBtn.addActionListener(this);
	btnsPanel.add(okBtn);

	// OK and cancel buttons
	cancelBtn = new JButton("Cancel");
	c.gridwidth = GridBagConstraints.REMAINDER;
	gridBag.setConstraints(cancelBtn, c);
	cancelBtn.setMargin(margin);
	cancelBtn.addActionListener(this);
	btnsPanel.add(cancelBtn);

	c.gridwidth = GridBagConstraints.REMAINDER;
	c.gridheight = GridBagConstraints.REMAINDER;
	gridBag.setConstraints(btnsPanel, c);
	this.add(btnsPanel);

    }

    public void actionPerformed (ActionEvent evt) {

	// Closing is refused while a worker runs, so the dialog cannot be disposed mid-import.
	if (evt.getSource() == cancelBtn) {
	    if (!importFinished) {
		JOptionPane.showMessageDialog(this, "Import still running, please wait.", "SQL Import",JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    this.setVisible(false);
	    this.dispose();
	}
	// Only input files, table name, description and density index are saved; format, KPs, year and
	// the check boxes are not.
	if (evt.getSource() == okBtn) {
	    if (!importFinished) {
		JOptionPane.showMessageDialog(this, "Import still running, please wait.", "SQL Import",JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    prefs.mbeamInFile = inputFileTxt.getText();
	    prefs.mbeamTable = outputNameTxt.getText();
	    prefs.mbeamDesc = descTxt.getText();
	    prefs.mbeamGridsel = gridSel.getSelectedIndex();
	    prefs.savePreferences();
	    this.setVisible(false);
	    this.dispose();
	}
	if (evt.getSource() == browseBtn) {

	  // The setCurrentDirectory call below replaces this starting folder with the last picked
	  // file's location.
	  JFileChooser jfc = new JFileChooser(dvCore.codebase);
	  jfc.setDialogTitle("Select video directory");
	  jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	  jfc.setMultiSelectionEnabled(true);
	  jfc.setCurrentDirectory(lastPath);
	  int retVal=jfc.showOpenDialog(null);
	  if (retVal != JFileChooser.APPROVE_OPTION) return;
	  File fl[] = jfc.getSelectedFiles();
	  if (fl != null) {
	      String str = "";
	      // Only the first selected file is remembered for the next Browse.
	      lastPath = fl[0];
	      // Paths are joined with commas, which the worker later splits on; picking /d/a.txt and
	      // /d/b.las gives "/d/a.txt,/d/b.las".
	      for (int lp=0;lp<fl.length;lp++) {
		  if (lp > 0) str+=",";
		  str += fl[lp].getAbsolutePath();
	      }
	      inputFileTxt.setText(str);
	  }
	}
	if (evt.getSource() == testBtn) {
	    // testSQL returns null when the connection works, or an error message otherwise.
	    String errorMsg = dvCore.testSQL();
	    if (errorMsg == null) JOptionPane.showMessageDialog(this, "Connection OK.", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
	    else JOptionPane.showMessageDialog(this, "Failed: " + errorMsg, "DataVerse", JOptionPane.ERROR_MESSAGE);
	}
	if (evt.getSource() == importBtn) {

	    if (!importFinished) {
		JOptionPane.showMessageDialog(this, "Import still running, please wait.", "SQL Import",JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    // the table name may not be too small, and may contain no spaces.
	    if (outputNameTxt.getText().length() < 3) {
		JOptionPane.showMessageDialog(this, "SQL table name too short.", "SQL Import",JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    if (outputNameTxt.getText().contains(" ")) {
		JOptionPane.showMessageDialog(this, "SQL table name may not contain spaces.", "SQL Import",JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    // Fewer than three characters counts as no input given.
	    if (inputFileTxt.getText().length() < 3) {
		JOptionPane.showMessageDialog(this, "Input file not set.", "DataVerse",JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    try {
		// Only checks that the year parses as an Integer; the value is discarded and the worker
		// parses the text again.
		Integer i = new Integer(yearTxt.getText());
		i.intValue();
	    } catch (Exception ey) {
		JOptionPane.showMessageDialog(this, "Invalid year.", "DataVerse",JOptionPane.ERROR_MESSAGE);
		return;
	    }


	    // start a new thread here in order to prevent GUI getting "stuck"
	    Thread t = new Thread() {

		// Reads the dialog's fields from this worker thread, so their values are taken at the
		// moment the thread reaches each read.
		public void run() {

		  int gridSize=10;
		      // Maps the density choice to the grid size passed to the file loaders; index 2 gives
		      // 200, and index 4 or any other index falls to the default of 10000.
		      switch (gridSel.getSelectedIndex()) {
			  case 0 : gridSize = 10; break; // 10cm
			  case 1 : gridSize = 100; break; // 50cm
			  case 2 : gridSize = 200; break; // 1m
			  case 3 : gridSize = 1000; break; // 10m
			  default : gridSize = 10000; break; // 50m+
		      }
		      double skp = 0.0;
		      try {
			  Double d = new Double(startKPTxt.getText());
			  skp = d.doubleValue();
		      } catch (Exception es) {skp = 0.0;};
		      double ekp = 0.0;
		      try {
			  Double d = new Double(endKPTxt.getText());
			  ekp = d.doubleValue();
		      } catch (Exception es) {ekp = 0.0;};
		      // The fallback is used only if the year text no longer parses when the worker reads
		      // it.
		      int year = 2017;
		      try {
			  Integer i = new Integer(yearTxt.getText());
			  year = i.intValue();
		      } catch (Exception ey) {year = 2017; }

			  setCursor (Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
			  int navType = formatSel.getSelectedIndex();
			  // importFinished is cleared before the worker starts, and both of its
			  // exits (the LAS-to-SQL refusal and normal completion) set it back to true. Any new
			  // return path must also reset it, or OK, Cancel and Import stay blocked for the life
			  // of the dialog.
			  importFinished = false;
			  long found = 0L;
			  // LAS input is detected from the extension of the first file
			  boolean LASformat = false;
			  try {
			      // The split matches the comma join done by Browse; a single path gives a
			      // one-element array.
			      String inputFiles[] = inputFileTxt.getText().split(",");
			      // Only the first listed file decides the reader for the whole batch, and the
			      // match ignores case, so a name ending in ".LAS" is read as LAS.
			      LASformat = inputFiles[0].trim().toLowerCase().endsWith(".las");
			  } catch (Exception e) {
			      LASformat = false;
			  }
		      // destination file
		      if (destSel.getSelectedIndex() == 1) {
		        // SQL, cannot store LAS format files
		        multibeam mbeam = new multibeam(asset, outputNameTxt.getText().toLowerCase() + "_" + year + "|" + year,40,0.0,0.0);
		        if (LASformat) {
			  importFinished = true;
			  setCursor (Cursor.getDefaultCursor());
			  JOptionPane.showMessageDialog(null, "LAS format files can't be loaded to SQL.", "Multibeam Import",JOptionPane.ERROR_MESSAGE);
			  return;
			}
			// The SQL loader is given only the file list, the progress field and the append flag,
			// not grid size, terrain flag or format.
			found = mbeam.loadASCIIfiles(inputFileTxt.getText(), linesReadTxt, appendChk.isSelected());

		      } else {

		        // storing to files; can be ASCII or LAS binary
		        multibeam mbeam = new multibeam(asset, outputNameTxt.getText().toLowerCase() + "|" + year,40,0.0,0.0);
                        if (LASformat) {
		          found = mbeam.loadLASBinaryFiles(inputFileTxt.getText(), year, linesReadTxt, appendChk.isSelected(), gridSize, terrainChk.isSelected());
		        } else {
		          found = mbeam.loadBinaryFiles(inputFileTxt.getText(), year, linesReadTxt, appendChk.isSelected(), gridSize, terrainChk.isSelected(), navType);
		        }
		      }

			  importFinished = true;
			  setCursor (Cursor.getDefaultCursor());

			  // add the new file to the data file list and save it
			  dataFile df = new dataFile(outputNameTxt.getText().toLowerCase() + (destSel.getSelectedIndex() == 1 ? "_" + year : ""), dataFile.type.MBEAM, year,
			       			     descTxt.getText(), skp, ekp, 0.0);
			  // The entry is appended to the shared list before it is saved, so the saved list
			  // includes the new import.
			  dataFileList.files.datalines.add(df);
			  dataFileList.files.save();
			  // Refreshes every pane, not only the multibeam one, so the new entry appears.
			  mainScr.populateDataTables(mainScreen.paneType.All);  // not smart enough to just update multibeam

			  // A return of -1 from any loader means errors; any other value is shown as the
			  // imported point count.
			  if (found==-1L) JOptionPane.showMessageDialog(null, "Import errors found. Check log file.", "Multibeam Import",JOptionPane.ERROR_MESSAGE);
			  else {
			      dvCore.logger.fine("Imported " + found + " points to " + outputNameTxt.getText());
			      JOptionPane.showMessageDialog(null, "Imported " + found + " points.", "Multibeam Import",JOptionPane.INFORMATION_MESSAGE);
			  }


		}

	    };
	    // Set on the event thread before start so a second Import click is refused even if the
	    // worker has not run yet.
	    importFinished = false;
	    t.start();

	    return;
	}

    }

}
