/*
 * Collects two file paths for a report run in a modal dialog: an RTF template to read and an RTF
 * file to write, each starting from the saved preferences or from a built-in default. The caller
 * builds the dialog and makes it visible. Once that call returns, it checks okPressed() before
 * reading getTemplate() and getOutfile(). actionPerformed handles all four buttons: each Browse
 * fills its field from a file chooser and saves the preferences at once, while OK saves both
 * fields, asks before overwriting an existing output file, and only then closes. The prefs fields
 * are shared static state, so what is stored here becomes the next dialog's defaults.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.dvCore;
import utils.prefs;

public class chooseTemplateDialog extends JDialog implements ActionListener {
  /**
   * Stays false unless OK gets past the overwrite check; Cancel or closing the window leaves it
   * false.
   */
  private boolean okPressed = false;
  private JButton okBtn, cancelBtn, browseTempBtn, browseOutBtn;
  private JTextField templateTxt, outputTxt;
  private JPanel topPanel, btnsPanel;
  /**
   * Scratch holder for each field's starting text, used first for the template and then for the
   * output.
   */
  private String path = "";
  /**
   * Year passed to dvCore.getDirectory when no output path has been saved.
   */
  private int dataYear;

  chooseTemplateDialog(String asset, int year) {
    // One GridBagLayout serves the dialog and both panels; setConstraints stores a copy of c for
    // each component, so c can be changed between components.
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    setLayout(gridBag);
    setResizable(false);
    setModal(true);
    setTitle("DataVerse");
    setSize(600, 170);

    setLocation (350, 350);

    dataYear = year;

    // Initialise the main constraints
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = 1;

    topPanel = new JPanel();
    topPanel.setLayout(gridBag);
    btnsPanel = new JPanel();
    btnsPanel.setLayout(gridBag);

    Insets margin = new Insets (0, 0, 0, 0);

    JLabel l1 = new JLabel(" RTF template ");
    // Each row is built left to right from width-1 cells, and the REMAINDER cell ends it.
    c.gridwidth = 1;
    gridBag.setConstraints(l1, c);
    topPanel.add(l1);

    // The saved name begins with the backslash (see actionPerformed), so path plus name rebuilds
    // the full text, e.g. C:\rep plus \t.rtf gives C:\rep\t.rtf.
    if (prefs.lastTemplatePath == null) path = dvCore.codebase + "system/report_template.rtf";
    else path = prefs.lastTemplatePath + prefs.lastTemplateName;

    templateTxt = new JTextField(path);
    // Weight 100 against 1 for the label and button gives the text field nearly all the spare
    // width.
    c.weightx = 100.0;
    gridBag.setConstraints(templateTxt, c);
    topPanel.add(templateTxt);

    browseTempBtn = new JButton("Browse");
    c.weightx = 1.0; c.gridwidth = GridBagConstraints.REMAINDER;
    browseTempBtn.addActionListener(this);
    browseTempBtn.setMargin(margin);
    gridBag.setConstraints(browseTempBtn, c);
    topPanel.add(browseTempBtn);

    JLabel l2 = new JLabel(" RTF output ");
    c.gridwidth = 1;
    gridBag.setConstraints(l2, c);
    topPanel.add(l2);

    // With no saved output, report.rtf goes in the folder dvCore.getDirectory gives for this
    // asset, REPORT type and dataYear.
    if (prefs.lastSummaryReportPath == null) path = dvCore.getDirectory(asset, dvCore.filetypes.REPORT, dataYear, null, true) + "report.rtf";
    else path = prefs.lastSummaryReportPath + prefs.lastSummaryReportName;

    outputTxt = new JTextField(path);
    c.weightx = 100.0;
    gridBag.setConstraints(outputTxt, c);
    topPanel.add(outputTxt);

    browseOutBtn = new JButton("Browse");
    c.weightx = 1.0; c.gridwidth = GridBagConstraints.REMAINDER;
    browseOutBtn.addActionListener(this);
    browseOutBtn.setMargin(margin);
    gridBag.setConstraints(browseOutBtn, c);
    topPanel.add(browseOutBtn);

    c.weighty = 100.0;
    c.gridheight = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets (20, 20, 20, 20);
    gridBag.setConstraints(topPanel, c);
    add(topPanel);



    okBtn = new JButton("  OK  ");
    c.weighty = 1.0; c.gridwidth = 1;
    c.insets = new Insets (2, 2, 2, 2);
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

    c.gridwidth = GridBagConstraints.REMAINDER; c.gridheight = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(btnsPanel, c);
    add(btnsPanel);
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == cancelBtn) {
      this.setVisible(false);
      this.dispose();
      return;
    }

    if (evt.getSource() == okBtn) {
      // save the template & output settings
      try {
        // Splits at the last backslash only, with the name keeping it: C:\rep\t.rtf gives path
        // C:\rep and name \t.rtf. With no backslash, lastIndexOf gives -1 and substring(-1)
        // throws, so both prefs become null and the next dialog uses the default.
        int posn = templateTxt.getText().lastIndexOf ("\\");
        prefs.lastTemplateName = templateTxt.getText().substring (posn);
        prefs.lastTemplatePath = templateTxt.getText().substring (0, posn);
      } catch (Exception e) {
        prefs.lastTemplatePath = null;
        prefs.lastTemplateName = null;
      }

      try {
        int posn = outputTxt.getText().lastIndexOf ("\\");
        prefs.lastSummaryReportName = outputTxt.getText().substring (posn);
        prefs.lastSummaryReportPath = outputTxt.getText().substring (0, posn);
      } catch (Exception e) {
        prefs.lastSummaryReportPath = null;
        prefs.lastSummaryReportName = null;
      }

      // Preferences are written before the overwrite check, so declining keeps the dialog open
      // with the new paths already saved.
      prefs.savePreferences();

      // OK pressed so close form.
      File fl = new File(outputTxt.getText());
      if (fl.exists()) {
        int retVal = JOptionPane.showConfirmDialog(null, "Output file exists, overwrite?",
                   "DataVerse", JOptionPane.OK_CANCEL_OPTION);
        // Any answer but OK returns with the dialog still showing so another output name can be
        // chosen.
        if (retVal != JOptionPane.OK_OPTION) return;
      }

      okPressed = true;
      this.setVisible(false);
      this.dispose();
      return;
    }

    if (evt.getSource() == browseTempBtn) {
      // The start folder is the text before the last backslash, else before the last slash; with
      // neither, null opens the chooser in its default folder.
      int posn = templateTxt.getText().lastIndexOf ("\\");
      if (posn == -1) posn = templateTxt.getText().lastIndexOf ("/");
      JFileChooser jfc = new JFileChooser(posn == -1 ? null : templateTxt.getText().substring(0, posn));
      jfc.setDialogTitle("Select Report Template");
      jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      FileNameExtensionFilter filter = new FileNameExtensionFilter("RTF files", "rtf");
      jfc.setFileFilter(filter);
      int retVal = jfc.showOpenDialog(null);
      if (retVal != JFileChooser.APPROVE_OPTION) return;
      File fl = jfc.getSelectedFile();
      if (fl != null) {
        try {
          // The chosen path is stored at once, so it persists even if the dialog is then
          // cancelled.
          templateTxt.setText(fl.getAbsolutePath());
          posn = templateTxt.getText().lastIndexOf ("\\");
          prefs.lastTemplateName = templateTxt.getText().substring (posn);
          prefs.lastTemplatePath = templateTxt.getText().substring (0, posn);
          prefs.savePreferences();
        } catch (Exception e) {
          prefs.lastTemplatePath = null;
          prefs.lastTemplateName = null;
        }
      }
      return;
    }

    if (evt.getSource() == browseOutBtn) {
      int posn = outputTxt.getText().lastIndexOf ("\\");
      if (posn == -1) posn = outputTxt.getText().lastIndexOf ("/");
      JFileChooser jfc = new JFileChooser(posn == -1 ? null : outputTxt.getText().substring(0, posn));
      jfc.setDialogTitle("Select Report Output File");
      jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      FileNameExtensionFilter filter = new FileNameExtensionFilter("RTF files", "rtf");
      jfc.setFileFilter(filter);
      int retVal = jfc.showSaveDialog(null);
      if (retVal != JFileChooser.APPROVE_OPTION) return;
      File fl = jfc.getSelectedFile();
      if (fl != null) {
        String filename = fl.getAbsolutePath();
        // A typed name may lack the extension, so .rtf is added unless present in any case: report
        // becomes report.rtf, Report.RTF is kept.
        if (!filename.toLowerCase().endsWith(".rtf")) filename = filename + ".rtf";
        outputTxt.setText(filename);

        try {
          posn = outputTxt.getText().lastIndexOf ("\\");
          prefs.lastSummaryReportName = outputTxt.getText().substring (posn);
          prefs.lastSummaryReportPath = outputTxt.getText().substring (0, posn);
          prefs.savePreferences();
        } catch (Exception e) {
          prefs.lastSummaryReportPath = null;
          prefs.lastSummaryReportName = null;
        }
      }
      return;
    }
  }


  // if called AFTER okPressed() gives filename
  public String getOutfile() {
    return outputTxt.getText();
  }

  // if called AFTER okPressed() gives file with full path
  public String getTemplate() {
    return templateTxt.getText();
  }

  public boolean okPressed() {
    return this.okPressed;
  }
}
