/*
 * Shows a modal dialog for importing one drone file and collecting its settings. The constructor
 * prefills the fields: source name, destination name, geodetic zone, description, start time and
 * point spacing. The OK and Cancel buttons route to actionPerformed, which hides and disposes the
 * dialog; only OK sets the flag read by okPressed. The caller must wait for the modal dialog to
 * close, then check okPressed before reading the getters, which parse or return the field
 * contents.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.dvCore;

public class importDroneDialog extends JDialog implements ActionListener {
    /**
     * Set only by the OK button, so closing the window any other way leaves it false.
     */
    private boolean okPressed = false;
    private JButton okBtn, cancelBtn;
    private JTextField infileTxt, destinationTxt, descTxt, timeTxt, gapTxt;
    private JComboBox geoSel;
    private JPanel topPanel, btnsPanel;

    /**
     * The file supplies the prefilled source and destination names, and startMS (epoch
     * milliseconds) seeds the start time field.
     */
    public importDroneDialog(File fl, long startMS) {

        // *** GUI ***
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);
        setResizable(true);
        setModal(true);
        setTitle("Import Drone");
        setSize(450, 300);
        java.awt.Insets margin = new java.awt.Insets(0, 0, 0, 0);
        c.weightx = 1;
        c.weighty = 1;
        c.fill = c.BOTH;
        c.gridheight = 1;
        c.gridwidth = 1;
        topPanel = new JPanel();
        topPanel.setLayout(gridBag);
        btnsPanel = new JPanel();
        btnsPanel.setLayout(gridBag);

        JLabel inLbl = new JLabel("Drone file");
        // Every row follows one pattern on the shared constraints object. A label with weightx 1
        // is followed by a field with weightx 10 and gridwidth REMAINDER, which ends the grid row.
        // Each row must reset gridwidth and weightx because the previous row left them changed.
        c.gridwidth = 1;
        c.weightx = 1;
        gridBag.setConstraints(inLbl, c);
        topPanel.add(inLbl);
        infileTxt = new JTextField(fl.getName());
        c.weightx = 10;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(infileTxt, c);
        topPanel.add(infileTxt);

        JLabel destinationLbl = new JLabel("File name");
        c.gridwidth = 1;
        c.weightx = 1;
        gridBag.setConstraints(destinationLbl, c);
        topPanel.add(destinationLbl);
        Date d = new Date();
        // Date.getYear counts from 1900, so subtracting 100 gives years since 2000; for example, a
        // getYear of 124 becomes 24.
        int year = d.getYear() - 100;
        // The match on ".DAT" is case-sensitive, so "FLY.DAT" becomes "FLY_24.dat", while a name
        // ending in lowercase ".dat" is left unchanged.
        String filename = fl.getName().replace(".DAT", "_" + year + ".dat");
        destinationTxt = new JTextField(filename);
        c.weightx = 10;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(destinationTxt, c);
        topPanel.add(destinationTxt);

        JLabel typeLbl = new JLabel("Geodetic zone");
        c.gridwidth = 1;
        c.weightx = 1;
        gridBag.setConstraints(typeLbl, c);
        topPanel.add(typeLbl);
        geoSel = new JComboBox();
        geoSel.addItem("Automatic");
        geoSel.addItem("UK Ordnance Survey");
        geoSel.addItem("Eire Grid");
        geoSel.addItem("UTM/WGS84 rest of world");
        c.weightx = 10;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(geoSel, c);
        topPanel.add(geoSel);

        JLabel descLbl = new JLabel("Description");
        c.gridwidth = 1;
        c.weightx = 1;
        gridBag.setConstraints(descLbl, c);
        topPanel.add(descLbl);
        descTxt = new JTextField("drone flight");
        c.weightx = 10;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(descTxt, c);
        topPanel.add(descTxt);

        JLabel timeLbl = new JLabel("Start time");
        c.gridwidth = 1;
        c.weightx = 1;
        gridBag.setConstraints(timeLbl, c);
        topPanel.add(timeLbl);
        Date startTime = new Date(startMS);
        timeTxt = new JTextField(dvCore.niceDate(startTime) + " " + dvCore.niceTime(startTime));
        c.weightx = 10;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(timeTxt, c);
        topPanel.add(timeTxt);

        JLabel gapLbl = new JLabel("Metres between points");
        c.gridwidth = 1;
        c.weightx = 1;
        gridBag.setConstraints(gapLbl, c);
        topPanel.add(gapLbl);
        gapTxt = new JTextField("1");
        c.weightx = 10;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(gapTxt, c);
        topPanel.add(gapTxt);

        // A vertical weight of 100 against the button panel's weight of 1 gives the form almost
        // all extra height when the dialog is resized.
        c.weighty = 100;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new java.awt.Insets(20, 20, 20, 20);
        gridBag.setConstraints(topPanel, c);
        add(topPanel);

        // *** OK, cancel buttons ***
        okBtn = new JButton("  OK  ");
        c.weighty = 1;
        c.gridwidth = 1;
        c.insets = new java.awt.Insets(2, 2, 2, 2);
        // With gridheight REMAINDER, the buttons occupy the last row of their panel.
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(okBtn, c);
        okBtn.setMargin(margin);
        okBtn.addActionListener((ActionListener) this);
        btnsPanel.add(okBtn);

        cancelBtn = new JButton("Cancel");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(cancelBtn, c);
        cancelBtn.setMargin(margin);
        cancelBtn.addActionListener((ActionListener) this);
        btnsPanel.add(cancelBtn);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btnsPanel, c);
        add(btnsPanel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == cancelBtn) {
            setVisible(false);
            dispose();
            return;
        }
        if (evt.getSource() == okBtn) {
            okPressed = true;
            setVisible(false);
            dispose();
            return;
        }
    }

    /**
     * The field text is not trimmed, so surrounding spaces, blank text or non-numbers fall back to
     * 5, not the prefilled 1. Negative and zero values pass through unchanged.
     */
    public int getGap() {
        int i;
        try {
            i = new Integer(gapTxt.getText());
        } catch (Exception e) {
            i = 5;
        }
        return i;
    }

    /**
     * If the text cannot be parsed, the user sees an error and the result is the current time,
     * because startTime was initialised to now before the attempt.
     */
    public long getStartTime() {

        Date startTime = new Date();
        try {
            startTime = dvCore.guessDateFormat("", timeTxt.getText().trim(), 0);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bad start time entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
        }

        return startTime.getTime();
    }

    public String getFilename() {
        return destinationTxt.getText();
    }    

    public String getDescription() {
        // Commas are turned into semicolons, so the returned description never contains a comma.
        return descTxt.getText().replace(",",";");
    }    
    
    /**
     * True only if the dialog was closed with OK, so check this before using the other getters.
     */
    public boolean okPressed() {
        return okPressed;
    }
    
    /**
     * The index follows the insertion order: 0 Automatic, 1 UK Ordnance Survey, 2 Eire Grid, 3
     * UTM/WGS84.
     */
    public int getGeodesy() {
        return geoSel.getSelectedIndex();
    }
    
}
