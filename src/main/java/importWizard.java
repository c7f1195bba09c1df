/*
 * Runs a modal import wizard that builds a target directory from the asset and the chosen data
 * type, survey type and year. Changing any of the three selections calls setOutputDir, which
 * either shows the path from dvCore.getDirectory and enables Import, or shows a hint and reveals
 * Run. The hint appears for the types that have a dedicated tool: video, ASCII and multibeam.
 * Browse stores the chosen files in inputFiles, and Import copies them on a background thread into
 * the displayed directory. The volatile importFinished flag stops OK and Cancel from closing the
 * wizard while that thread runs. Run hides the wizard, opens the matching tool dialog, and may
 * reload the asset and refresh the main screen tables.
 */
import data.dataFileList;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import utils.dvCore;
import utils.prefs;

public class importWizard extends JDialog implements ActionListener {

    private JButton okBtn, cancelBtn, browseBtn, importBtn, runBtn;
    private JComboBox typeSel, yearSel, surveySel;
    private JTextField dirTxt, filesCopiedTxt;
    private JTextArea readDirTxt;
    private JPanel topPanel, btnsPanel;
    private String asset = null;
    private File lastPath = null;
    /**
     * Starts true so the dialog can close before any import. copyFiles clears it on the event
     * thread before starting the worker, and the worker sets it again on every exit path.
     */
    private volatile boolean importFinished = true;
    private int currentYear = 2019;
    /**
     * Written by Browse and read by the copy thread. It stays null until the first approved
     * selection.
     */
    private File[] inputFiles = null;
    /**
     * Guards setOutputDir during construction, when combo events can fire before the other combos
     * and fields exist.
     */
    private boolean uiCreated = false;
    private mainScreen mainScr = null;
    
    /**
     * Import wizard dialog for the given asset.
     */
    public importWizard(String asst, mainScreen mScreen) {

        // *** Save parent parameters ***
        asset = asst;
        mainScr = mScreen;
        
        // *** GUI ***
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        this.setLayout(gridBag);
        this.setResizable(false);
        this.setModal(true);
        this.setTitle("DataVerse Import Wizard");
        this.setLocation(300, 250);
        this.setSize(700, 460);
        java.awt.Insets margin = new java.awt.Insets(0, 0, 0, 0);
        c.weightx = 1;
        c.weighty = 1;
        c.fill = c.BOTH;
        c.gridwidth = 1; 
        c.gridheight = 1;
        topPanel = new JPanel();
        topPanel.setLayout(gridBag);
        btnsPanel = new JPanel();
        btnsPanel.setLayout(gridBag);

        // *** select import type
        JLabel l1 = new JLabel(" Data type ");
        c.gridwidth = 1; 
        gridBag.setConstraints(l1, c);
        topPanel.add(l1);
        typeSel = new JComboBox();
        // The listener is attached before the items are added, so adding the first item selects it
        // and fires actionPerformed. uiCreated being false at that point is what keeps
        // setOutputDir from touching the still-null surveySel and yearSel.
        typeSel.addActionListener(this);
        typeSel.addItem("Events (PRISM, VisualSoft, Sitras, IBIS");
        typeSel.addItem("Cross profiles");
        typeSel.addItem("Video");
        typeSel.addItem("ASCII / Excel import");
        typeSel.addItem("Mutibeam / terrain model");
        typeSel.addItem("KP / RPL line file");
        typeSel.addItem("Anomaly image / photo");
        typeSel.addItem("CAD drawing / field map / 3D model");
        typeSel.addItem("GeoTIFF");
        typeSel.addItem("DTS");
        // Twelve rows is more than the ten items, so the whole list opens without a scrollbar.
        typeSel.setMaximumRowCount(12);
        c.weightx = 10;
        gridBag.setConstraints(typeSel, c); 
        topPanel.add(typeSel);
        JLabel l1b = new JLabel(" ");
        c.weightx = 1;        
        c.gridwidth = GridBagConstraints.REMAINDER; 
        gridBag.setConstraints(l1b, c);
        topPanel.add(l1b);

        // *** select survey type
        JLabel l2 = new JLabel(" Survey type ");
        c.gridwidth = 1; 
        gridBag.setConstraints(l2, c);
        topPanel.add(l2);
        surveySel = new JComboBox();
        surveySel.addActionListener(this);
        surveySel.addItem("GVI (default)");
        surveySel.addItem("GI / sidescan");
        surveySel.addItem("Structural");
        surveySel.addItem("Landfall");
        gridBag.setConstraints(surveySel, c); 
        topPanel.add(surveySel);
        JLabel l2b = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER; 
        gridBag.setConstraints(l2b, c);
        topPanel.add(l2b);

        // *** select year
        JLabel l3 = new JLabel(" Year ");
        c.gridwidth = 1; 
        gridBag.setConstraints(l3, c);
        topPanel.add(l3);
        Date now = new Date();
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year.
        currentYear = 1900 + now.getYear();
        yearSel = new JComboBox();
        yearSel.addActionListener(this);
        // Years are listed newest first, down to 2011 inclusive. This ordering is what lets
        // setOutputDir derive the year as currentYear minus the selected index.
        for (int lp = currentYear; lp > 2010; lp--) yearSel.addItem("" + lp);
        gridBag.setConstraints(yearSel, c); 
        topPanel.add(yearSel);
        JLabel l3b = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER; 
        gridBag.setConstraints(l3b, c);
        topPanel.add(l3b);

        // *** select output directory
        JLabel l4 = new JLabel(" Output directory ");
        c.gridwidth = 1; 
        gridBag.setConstraints(l4, c);
        topPanel.add(l4);
        dirTxt = new JTextField(" ");
        // Read-only, because only setOutputDir writes it, with either a real path or a red hint
        // message. OK and copyFiles both read it back.
        dirTxt.setEditable(false);
        c.gridwidth = 1; 
        gridBag.setConstraints(dirTxt, c);
        topPanel.add(dirTxt);
        runBtn = new JButton(" Run ");
        c.gridwidth = GridBagConstraints.REMAINDER; 
        gridBag.setConstraints(runBtn, c);
        runBtn.setMargin(margin);
        runBtn.addActionListener((ActionListener)this);
        // Hidden until setOutputDir selects a type that has no directory of its own.
        runBtn.setVisible(false);
        topPanel.add(runBtn);

        // *** gap ***
        JLabel l5a = new JLabel(" ");
        gridBag.setConstraints(l5a, c);
        topPanel.add(l5a);
        
        // *** separator ***
        JSeparator sep = new JSeparator();
        gridBag.setConstraints(sep, c);
        topPanel.add(sep);
        
        // *** select import files
        JLabel l5 = new JLabel(" Files for import ");
        c.gridwidth = 1; 
        gridBag.setConstraints(l5, c);
        topPanel.add(l5);
        readDirTxt = new JTextArea("", 12, 60);
        readDirTxt.setEditable(false);
        JScrollPane scroll = new JScrollPane(readDirTxt);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);        
        c.weighty = 100;
        // The file list spans six rows. Browse fills the first row on the right, and the spacer
        // label below it spans the other five, so the next row starts cleanly beneath.
        c.gridheight = 6;
        gridBag.setConstraints(scroll, c);
        topPanel.add(scroll);
        browseBtn = new JButton(" Browse ");
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.gridheight = 1;
        c.weighty = 1;
        gridBag.setConstraints(browseBtn, c);
        browseBtn.setMargin(margin);
        browseBtn.addActionListener((ActionListener)this);
        topPanel.add(browseBtn);

        JLabel l5b = new JLabel(" ");
        c.weighty = 100;
        c.gridheight = 5;
        gridBag.setConstraints(l5b, c);
        topPanel.add(l5b);

        // *** import button
        JLabel l6 = new JLabel(" Files imported ");
        c.weighty = 1;
        c.gridheight = 1;
        c.gridwidth = 1; 
        gridBag.setConstraints(l6, c);
        topPanel.add(l6);
        filesCopiedTxt = new JTextField("0");
        filesCopiedTxt.setEditable(false);
        gridBag.setConstraints(filesCopiedTxt, c); 
        topPanel.add(filesCopiedTxt);
        importBtn = new JButton(" Import ");
        c.gridwidth = GridBagConstraints.REMAINDER; 
        gridBag.setConstraints(importBtn, c);
        importBtn.setMargin(margin);
        importBtn.addActionListener((ActionListener)this);
        topPanel.add(importBtn);
        
        // *** add top panel
        c.weighty = 1000;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new java.awt.Insets(10, 10, 10, 10);
        gridBag.setConstraints(topPanel, c);
        this.add(topPanel);

        // *** OK, cancel buttons ***
        okBtn = new JButton("  OK  ");
        c.weighty = 1;
        c.gridwidth = 1;
        c.insets = new java.awt.Insets(2, 2, 2, 2);
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(okBtn, c);
        okBtn.setMargin(margin);
        okBtn.addActionListener((ActionListener)this);
        btnsPanel.add(okBtn);
        cancelBtn = new JButton("Cancel");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(cancelBtn, c);
        cancelBtn.setMargin(margin);
        cancelBtn.addActionListener((ActionListener)this);
        btnsPanel.add(cancelBtn);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btnsPanel, c);
        this.add(btnsPanel);
        
        // *** initial output directory ***
        uiCreated = true;
        setOutputDir();
    }

    /**
     * Dispatches on the event source. The three combos recompute the directory, Cancel and OK
     * close unless a copy is running, Browse chooses files, Import starts copying, and Run hands
     * over to another tool.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        // Survey type
        if (evt.getSource() == surveySel) {
            setOutputDir();
            return;           
        }
        // Year
        if (evt.getSource() == yearSel) {
            setOutputDir();
            return;           
        }
        // Type
        if (evt.getSource() == typeSel) {
            setOutputDir();
            return;           
        }
        // Cancel OK etc
        if (evt.getSource() == cancelBtn) {
            // A copy thread still running would be cut off from its dialog, so closing is refused
            // until importFinished is true again.
            if (!importFinished) {
                JOptionPane.showMessageDialog(this, "Import still running, please wait.",
                        "Document Import",JOptionPane.ERROR_MESSAGE);
                return;
            }
            setVisible(false);
            dispose();
            return;
        }
        if (evt.getSource() == okBtn) {
            if (!importFinished) {
                JOptionPane.showMessageDialog(this, "Import still running, please wait.",
                        "Document Import",JOptionPane.ERROR_MESSAGE);
                return;
            }
            // *** remember selection to next time ***
            if (importBtn.isEnabled()) prefs.docsLoadDir = dirTxt.getText();
            prefs.savePreferences();
            setVisible(false);
            dispose();
            return;
        }
        // Browse button
        if (evt.getSource() == browseBtn) {
            // Multi-selection is on, so several files can be queued. A cancelled chooser leaves
            // the earlier selection and the list untouched.
            JFileChooser jfc = new JFileChooser(utils.dvCore.codebase);
            jfc.setDialogTitle("Read files from");
            jfc.setMultiSelectionEnabled(true); 
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // lastPath is the directory from the previous approved browse, so repeated browsing
            // within one wizard resumes where it left off.
            jfc.setCurrentDirectory(lastPath);
            int retVal = jfc.showOpenDialog(null);
            if (retVal!=JFileChooser.APPROVE_OPTION) { return; }
            File fl = jfc.getCurrentDirectory();
            inputFiles = jfc.getSelectedFiles();
            lastPath = fl;
            // The displayed list is only replaced when the new selection is non-empty. It shows
            // file names without their directories.
            if (inputFiles != null && inputFiles.length>0) {
                String str = "";
                for(int lp=0;lp<inputFiles.length;lp++) {
                    str += inputFiles[lp].getName() + "\n";
                }
                readDirTxt.setText(str);
            }
            return;
        }
        // Import button
        if (evt.getSource() == importBtn) {
            copyFiles();
            return;
        }
        // run button
        if (evt.getSource() == runBtn) {
            // file import tool
            setVisible(false);
            // Only indices 2, 3 and 4 reach here, because setOutputDir shows Run only for those
            // types. The wizard is hidden first so the tool dialog replaces it on screen, and it
            // is disposed after the switch.
            switch(typeSel.getSelectedIndex()) {
                case 2:
                    // *** video ***
                    vsDialog.isDefault = prefs.isDefault;
                    vsDialog.vsoftPort = prefs.vsoftPort;
                    vsDialog.ipStr = prefs.ipStr;
                    vsDialog.doHD = prefs.doHD;
                    videoConfigDialog vid = new videoConfigDialog(asset, vsDialog.ipStr, vsDialog.vsoftPort, vsDialog.isDefault, vsDialog.doHD);
                    vid.setLocationRelativeTo(null);
                    vid.setVisible(true);
                    // refresh model
                    dataFileList.files.loadAsset(asset, null, false, true);
                    mainScr.populateDataTables(mainScreen.paneType.All);
                    break;
                   
                case 3:
                    // *** ASCII ***
                    // *** ascii file read ***
                    if (prefs.lastLoadPath == null) prefs.lastLoadPath = dvCore.codebase;
                    JFileChooser jfc = new JFileChooser(prefs.lastLoadPath);
                    jfc.setDialogTitle("Select import files");
                    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    jfc.setMultiSelectionEnabled(true);
                    int retVal = jfc.showOpenDialog(null);
                    // Cancelling the chooser closes the wizard entirely rather than returning to
                    // it.
                    if (retVal!=JFileChooser.APPROVE_OPTION) { dispose(); return; }
                    File[] fl = jfc.getSelectedFiles();
                    if (fl==null) { dispose(); return; }
                    // Only the first selected file's path is remembered, and it is persisted
                    // immediately so the next session starts there.
                    prefs.lastLoadPath = fl[0].getPath();
                    prefs.savePreferences();
                    importASCII imp = new importASCII(asset, fl);
                    imp.setVisible(true);
                    // If the ASCII dialog is not confirmed, the wizard closes without reloading
                    // the asset.
                    if (!imp.okPressed()) { 
                        imp.setVisible(false);
                        dispose();
                        return; 
                    }
                   // refresh model
                    dataFileList.files.loadAsset(asset, null, false, true);
                    mainScr.populateDataTables(mainScreen.paneType.All);
                    break;
                      
                case 4:
                    // *** multibeam ***
                    multibeamImportDialog mbd = new multibeamImportDialog(asset, mainScr);
                    mbd.setVisible(true);
                    break;
                    
            }
            dispose();
            return;
        }            
    }

    // *** set output directory based on asset and type selections ***
    private void setOutputDir() {
        // Maps the type index to a file type and the year and survey selections to their
        // parameters. If a file type exists, it asks dvCore.getDirectory for the path. If not, it
        // switches the UI to Run mode.
        if (!uiCreated) return;
        dvCore.filetypes fType = null;
        // Indices 2, 3 and 4 deliberately leave fType null and set a red hint instead. The null is
        // what selects the Run branch below.
        switch(typeSel.getSelectedIndex()) {
            case 0:
                fType = dvCore.filetypes.EVENT;
                break;
            case 1:
                fType = dvCore.filetypes.XPS;
                break;
            case 2:
                // video
                dirTxt.setText("Use video import tool. Press Run.");
                dirTxt.setForeground(Color.red);
                break;
            case 3:
                // ascii
                dirTxt.setText("Use ASCII import tool. Press Run.");
                dirTxt.setForeground(Color.red);
                break;
            case 4:
                // multibeam
                dirTxt.setText("Use multibeam import tool. Press Run.");
                dirTxt.setForeground(Color.red);
                break;
            case 5:
                fType = dvCore.filetypes.KPZ;
                break;
            case 6:
                fType = dvCore.filetypes.IMAGE;
                break;
            case 7:
                fType = dvCore.filetypes.DRAWING;
                break;
            case 8:
                fType = dvCore.filetypes.GEOTIFF;
                break;
            case 9:
                fType = dvCore.filetypes.DTS;
                break;
        }
        // Index 0 is the current year, so for example index 3 gives currentYear - 3.
        int year = currentYear - yearSel.getSelectedIndex();
        String sType = "";
        // Each survey choice becomes the short code passed to getDirectory: gvi, gi, structs or
        // lfs.
        switch(surveySel.getSelectedIndex()) {
            case 0:
                sType = "gvi";
                break;
            case 1:
                sType = "gi";
                break;
            case 2:
                sType = "structs";
                break;
            case 3:
                sType = "lfs";
                break;
        }
        // The colour is reset to black here, because a hint from an earlier selection may have
        // turned the field red.
        if (fType!=null) {
            runBtn.setVisible(false);
            importBtn.setEnabled(true);
            String path = dvCore.getDirectory(asset, fType, year, sType, false);
            dirTxt.setForeground(Color.black);
            dirTxt.setText(path);
        } else {
            runBtn.setVisible(true);
            importBtn.setEnabled(false);            
        }
    }

    // *** import selected files **
    private void copyFiles() {
        // The flag is cleared on the calling thread before the worker starts, so an OK or Cancel
        // click in between is already blocked.
        final Component parent = this;
        importFinished = false;
        new Thread() {
            @Override
            public void run() {
                // *** do we have files ***
                int numFiles = 0;
                // With no Browse selection, inputFiles is null and numFiles stays 0. The flag is
                // then reset before the message, so the dialog can still close.
                if (inputFiles!=null) numFiles = inputFiles.length;
                if (numFiles==0) {
                    importFinished = true;
                    JOptionPane.showMessageDialog(parent, "Click Browse to select files to be copied.",
                            "Data Import",JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // *** copy files ***
                try {
                    // Files go to whatever path dirTxt currently shows, read once at the start of
                    // the copy.
                    File dest = new File(dirTxt.getText());
                    for (int lp=0;lp<numFiles;lp++) {
                        dvCore.copyFile(inputFiles[lp], dest, true);
                        // The counter shows how many files have finished, for example 3 after the
                        // third of five copies.
                        filesCopiedTxt.setText("" + (lp+1));
                    }
                } catch (Exception e) { 
                    e.printStackTrace();
                    utils.dvCore.logger.log(Level.SEVERE, "Error copying files");
                    importFinished = true;
                    JOptionPane.showMessageDialog(parent, "Error copying files, do you have write permission?",
                            "Data Import",JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Reached only when every file was copied. The flag is reset first, so the dialog
                // can close while the summary message is shown.
                importFinished = true;
                JOptionPane.showMessageDialog(parent, numFiles + " files copied.",
                        "Data Import",JOptionPane.INFORMATION_MESSAGE);
            }
        }.start();        
    }
}
