/*
 * Asks in a modal dialog for a CP file and which of two CP sets, continuous or contact, to merge
 * it into. The caller passes the starting merge index and file name, shows the dialog, and after
 * it returns reads okPressed(), getCPfilename() and getMergeType(). Browse fills the file field
 * from a file chooser. OK and Cancel both close the dialog, and only OK sets the flag.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.dvCore;

public class cpDialog extends JDialog implements ActionListener {
  private boolean okPressed = false;
  private JPanel topPane, bottomPane;
  private JButton okBtn, cancelBtn, browseBtn;
  /**
   * Item order defines the merge type: index 0 is Continuous CP, 1 is Contact CP, and getMergeType
   * returns that index.
   */
  private JComboBox mergeChoice = new JComboBox();
  private JTextField cpFileTxt;

  cpDialog(int mergeType, String filename) {
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    setLayout(gridBag);
    setResizable(false);
    setModal(true);
    setTitle("DataVerse");
    setSize(500, 200);

    setLocation (350, 350);

    Insets margin = new Insets (0, 0, 0, 0);

    // Intialise the two panes
    topPane = new JPanel();
    topPane.setLayout(gridBag);
    bottomPane = new JPanel();
    bottomPane.setLayout(gridBag);

    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridheight = 1;

    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridheight = 1;

    JLabel s1 = new JLabel(" ");
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(s1, c);
    topPane.add(s1);

    JLabel l2 = new JLabel(" CP file ");
    c.gridwidth = 1;
    gridBag.setConstraints(l2, c);
    topPane.add(l2);

    cpFileTxt = new JTextField(filename);
    c.gridwidth = 1; c.weightx = 20.0;
    gridBag.setConstraints(cpFileTxt, c);
    topPane.add(cpFileTxt);

    browseBtn = new JButton("Browse");
    c.weightx = 1.0; c.gridwidth = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(browseBtn, c);
    browseBtn.addActionListener(this);
    topPane.add(browseBtn);

    JLabel l4 = new JLabel(" Merge into ");
    c.gridwidth = 1;
    gridBag.setConstraints(l4, c);
    topPane.add(l4);

    mergeChoice.addItem("Continuous CP");
    mergeChoice.addItem("Contact CP");

    // mergeType must be 0, 1 or -1 for no selection; JComboBox rejects any other index with an
    // IllegalArgumentException.
    mergeChoice.setSelectedIndex(mergeType);
    gridBag.setConstraints(mergeChoice, c);
    topPane.add(mergeChoice);

    JLabel l5 = new JLabel(" ");
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(l5, c);
    topPane.add(l5);

    JLabel s4 = new JLabel(" ");
    gridBag.setConstraints(s4, c);
    topPane.add(s4);

    JLabel infoLbl = new JLabel(" CP file format is : KP, CP value");
    gridBag.setConstraints(infoLbl, c);
    topPane.add(infoLbl);

    JLabel s5 = new JLabel(" ");
    // Weight 1000 makes this blank row take the spare height, keeping the rows above packed
    // together.
    c.weighty = 1000.0; c.gridheight = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(s5, c);
    topPane.add(s5);

    okBtn = new JButton("  OK  ");
    c.weighty = 1.0; c.weightx = 1.0; c.gridheight = 1;
    c.gridwidth = 1;
    gridBag.setConstraints(okBtn, c);
    okBtn.setMargin(margin);
    okBtn.addActionListener(this);
    bottomPane.add(okBtn);

    cancelBtn = new JButton("Cancel");
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(cancelBtn, c);
    cancelBtn.setMargin(margin);
    cancelBtn.addActionListener(this);
    bottomPane.add(cancelBtn);

    // topPane gets weight 100 against 1 for the button pane, so spare height goes to the fields.
    c.weighty = 100.0;
    c.weightx = 1.0;
    c.gridheight = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(topPane, c);
    add(topPane);

    c.weighty = 1.0;
    c.gridheight = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(bottomPane, c);
    add(bottomPane);
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == cancelBtn) {
      this.setVisible(false);
      this.dispose();
      return;
    }

    if (evt.getSource() == okBtn) {
      // The file name is not checked here; the caller gets whatever text the field holds.
      okPressed = true;
      this.setVisible(false);
      this.dispose();
      return;
    }

    if (evt.getSource() == browseBtn) {
      // The chooser always opens in dvCore.codebase, whatever the field holds, and applies no file
      // filter.
      JFileChooser jfc = new JFileChooser(dvCore.codebase);
      jfc.setDialogTitle("CP File");
      jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      int retVal = jfc.showOpenDialog(null);
      if (retVal != JFileChooser.APPROVE_OPTION) return;
      File fl = jfc.getSelectedFile();
      // getPath gives the path as the chooser returns it and replaces any typed text.
      if (fl != null) cpFileTxt.setText(fl.getPath());
      return;
    }
  }

  public boolean okPressed() {
    return this.okPressed;
  }

  public String getCPfilename() {
    return cpFileTxt.getText();
  }

  public int getMergeType() {
    return mergeChoice.getSelectedIndex();
  }
}
