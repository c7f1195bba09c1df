/*
 * Shows a modal dialog that asks for a directory and an overwrite choice under a prompt supplied
 * by the caller. The directory can be typed or picked with a directories-only file chooser, which
 * writes its pick into the text field. One action listener handles all three buttons: OK and
 * Cancel both hide and dispose the dialog, and only OK sets the flag. Because the dialog is modal,
 * the caller's setVisible(true) blocks until then, and afterwards okPressed, getDirName and
 * getOverwrite read the result.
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

import utils.dvCore;

public class directorySelectDialog extends JDialog implements ActionListener
{
	/**
	 * Stays false unless OK is clicked, so Cancel or the window's close box leaves the caller a
	 * negative answer.
	 */
	private boolean okPressed = false;
	private JPanel topPane;
	private JPanel bottomPane;
	private JButton okBtn;
	private JButton cancelBtn;
	private JButton browseBtn;
	private JCheckBox overwriteChk;
	private JTextField dirTxt;
	directorySelectDialog(String prompt)
	{
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		this.setLayout(gridBag);
		
        this.setResizable(false);
		this.setModal(true);

		this.setTitle("DataVerse");

		this.setSize(650,200);
        this.setLocation(350,350);

		Insets margin = new Insets(0,0,0,0);
		
		
		topPane = new JPanel();
		topPane.setLayout(gridBag);
		
		bottomPane = new JPanel();
		bottomPane.setLayout(gridBag);
		
		// ------------------------
		// top panel
		// ------------------------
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

		// add directory
		JLabel l2 = new JLabel(" Import directory ");
		c.gridwidth = 1;
		gridBag.setConstraints(l2, c);
		topPane.add(l2);
		
		dirTxt = new JTextField("");
		c.gridwidth = 1;
		// Weight 20 against 1 for the label and the Browse button gives the text field most of any
		// extra width.
		c.weightx = 20;
		gridBag.setConstraints(dirTxt, c);
		topPane.add(dirTxt);
		
		browseBtn = new JButton("Browse");
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(browseBtn, c);
		browseBtn.addActionListener(this);
		topPane.add(browseBtn);

		// overwrite check
		overwriteChk = new JCheckBox(" Overwrite existing files ");
		// Reuses the Browse button's REMAINDER width, which puts the checkbox alone on the next
		// row.
		gridBag.setConstraints(overwriteChk, c);
		topPane.add(overwriteChk);

		// prompt
		JLabel l4 = new JLabel(" " + prompt);
		// Weight 10 gives the prompt row most of the spare height; it is set back to 1 for the
		// buttons because c is shared.
		c.weighty = 10.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(l4, c);
		topPane.add(l4);
		
		// ------------------------
		// bottom panel
		// ------------------------
		okBtn = new JButton("  OK  ");
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.gridheight = 1;
		c.gridwidth = 1;
		gridBag.setConstraints(okBtn, c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		bottomPane.add(okBtn);
		
		cancelBtn = new JButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.NONE;
		gridBag.setConstraints(cancelBtn, c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		bottomPane.add(cancelBtn);
		
		// ------------------------
		// add panels to main window
		// ------------------------
		c.weighty = 100.0;
		c.weightx = 1.0;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(topPane, c);
		add(topPane);
		
		c.weighty = 1.0;
		c.gridheight = GridBagConstraints.NONE;
		gridBag.setConstraints(bottomPane, c);
		add(bottomPane);
	}

	public void actionPerformed(ActionEvent evt)
	{
		// short circuit
		if (evt.getSource() == cancelBtn) {
			setVisible(false);
            dispose();
			return;
		}
		
		if (evt.getSource() == okBtn) 
		{
			// Set before hiding, so the value is in place when the caller's blocked
			// setVisible(true) returns and reads it.
			okPressed = true;
			setVisible(false);
            dispose();
			return;
		}

		if (evt.getSource() == browseBtn) {
			// opens the browse window to pick a directory

			// starts in the codebase directory
			JFileChooser jfc = new JFileChooser(dvCore.codebase);

			jfc.setDialogTitle("Select directory");

			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			int retVal = jfc.showOpenDialog(null);
			// Cancelling the chooser leaves whatever text is already in the field.
			if (retVal != JFileChooser.APPROVE_OPTION)
			{
				// no file selected
				return;
			}

			File fl = jfc.getSelectedFile();
			if (fl != null) {
				dirTxt.setText(fl.getPath());
			}
			return;
		}

	}

	public boolean okPressed() {
		
		return okPressed;
	}

	public String getDirName() {
		// Returns the text as typed and untrimmed, which may be empty.
		return dirTxt.getText();
	}
	
	public boolean getOverwrite() {
		return overwriteChk.isSelected();
	}
}
