/*
 * Asks in a modal dialog for a report-format description, a file name and whether the format
 * applies only to the given asset, and exposes the answers through getters once the dialog closes.
 * The Browse button opens a save chooser that starts in the directory dvCore.getDirectory returns
 * for the asset and the REP_FMT file type, and it copies only the chosen file's name into the
 * filename field. OK and Cancel both close the dialog, and only OK sets the flag that okPressed
 * reports.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.dvCore;

public class saveReportFormatDialog extends JDialog implements ActionListener {

    private boolean okPressed = false;
    private JButton okBtn, cancelBtn, browseBtn;
    private JTextField dirTxt, descTxt;
    private JCheckBox assetChk;
    private JPanel topPanel, btnsPanel;
    /**
     * Passed unchanged to dvCore.getDirectory when Browse picks the chooser's starting directory.
     */
    private String asset;

    saveReportFormatDialog(String asst) {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);
        setResizable(true);
        setModal(true);
        setTitle("Report Format Save");
        setSize(380, 200);
        setLocation(300, 200);
        Insets margin = new Insets(0, 0, 0, 0);
        asset = asst;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        topPanel = new JPanel();
        topPanel.setLayout(gridBag);
        btnsPanel = new JPanel();
        btnsPanel.setLayout(gridBag);

        JLabel l1 = new JLabel("Description ");
        c.gridwidth = 1;
        gridBag.setConstraints(l1, c);
        topPanel.add(l1);
        descTxt = new JTextField("");
        // The heavy horizontal weight makes the text fields take nearly all extra width, leaving
        // the labels and the Browse button at their natural size.
        c.weightx = 100;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(descTxt, c);
        topPanel.add(descTxt);

        JLabel l2 = new JLabel("Filename ");
        c.gridwidth = 1;
        c.weightx = 1;
        gridBag.setConstraints(l2, c);
        topPanel.add(l2);
        dirTxt = new JTextField("");
        c.weightx = 100;
        gridBag.setConstraints(dirTxt, c);
        topPanel.add(dirTxt);
        browseBtn = new JButton("Browse");
        c.weightx = 1;
        // gridwidth stays REMAINDER after Browse, so the checkbox also gets a full row of its own.
        c.gridwidth = GridBagConstraints.REMAINDER;
        browseBtn.addActionListener(this);
        browseBtn.setMargin(margin);
        gridBag.setConstraints(browseBtn, c);
        topPanel.add(browseBtn);

        assetChk = new JCheckBox(" Only use for this asset ", false);
        c.weightx = 100;
        gridBag.setConstraints(assetChk, c);
        topPanel.add(assetChk);

        // The large weight gives the form panel almost all spare height, so the button panel stays
        // compact.
        c.weighty = 100;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(20, 20, 20, 20);
        gridBag.setConstraints(topPanel, c);
        add(topPanel);

        // buttons panel ---------------------------------------------------
        okBtn = new JButton("  OK  ");
        c.weighty = 1;
        c.gridwidth = 1;
        c.insets = new Insets(2, 2, 2, 2);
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
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btnsPanel, c);
        add(btnsPanel);
    }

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

        // Cancelling the chooser returns early and leaves the filename field unchanged.
        if (evt.getSource() == browseBtn) {
            String path = dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, 0, "", true);
            JFileChooser jfc = new JFileChooser(path);
            jfc.setDialogTitle("Save Report Format");
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            FileNameExtensionFilter filter = new FileNameExtensionFilter("FMT files", "fmt");
            jfc.setFileFilter(filter);
            int retVal = jfc.showSaveDialog(null);
            if (retVal != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File fl = jfc.getSelectedFile();
            if (fl != null) {
                // Only the name is kept, not the directory, so a file picked in another folder
                // keeps just its name; no ".fmt" extension is added if the user leaves it out.
                dirTxt.setText(fl.getName());
            }
            return;
        }
    }

    public String getDescription() {
        // Commas typed by the user come back as semicolons, so the returned description never
        // contains a comma.
        return descTxt.getText().replace(",", ";");
    }

    public String getFilename() {
        // Returned exactly as typed or browsed, which can be empty.
        return dirTxt.getText();
    }

    public boolean assetSpecific() {
        return assetChk.isSelected();
    }

    /**
     * False after Cancel, after Browse alone, or when the window is closed another way; true only
     * after OK.
     */
    public boolean okPressed() {
        return okPressed;
    }
}
