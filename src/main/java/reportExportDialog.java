/*
 * Shows a modal dialog that collects an output file path and a choice between two export formats.
 * The path starts as the constructor argument. It can be typed in or picked with a save-file
 * chooser opened by Browse, which copies the chosen path into the text field. OK sets okPressed,
 * and both OK and Cancel close the dialog. After that the caller reads the path and the selected
 * format through the getters, which query the components directly.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import utils.dvCore;

//
// Export report dialog
//
public class reportExportDialog extends JDialog implements ActionListener {
	
	private boolean okPressed = false;
	
	private JButton okBtn;
	private JButton cancelBtn;
	private JButton browseBtn;
		
	private JTextField outputTxt;
	
	private JRadioButton doCSV;
	private JRadioButton doUKOOA;
	
	private ButtonGroup btnGroup;	
	
	private JPanel topPanel;
	private JPanel btnsPanel;

	
	/**
	 * expFile is the starting text of the path field, and it is shown unchanged.
	 */
	reportExportDialog(String expFile) {
			
		GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
		
		setLayout(gridBag);
		
		setResizable(true);
		setModal(true);
			
		setTitle("Export Report");
		setSize(500,300);
		setLocation(300,350);
		
		Insets margin = new Insets(0,0,0,0);
		c.weightx = 1.0;
		c.weighty = 1.0;

		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 1;

		
		topPanel=new JPanel();
		topPanel.setLayout(gridBag);
		
		btnsPanel=new JPanel();
		btnsPanel.setLayout(gridBag);
		
		JLabel l1=new JLabel("Output file ");
		c.gridwidth = 1;
		gridBag.setConstraints(l1,c);
		topPanel.add(l1);
		
		// Output file edit box
		outputTxt=new JTextField(expFile);
		// A horizontal weight of 100 and a width of three columns give the path field most of the
		// row's width.
		c.weightx = 100.0; 
		c.gridwidth = 3;
		gridBag.setConstraints(outputTxt,c);
		topPanel.add(outputTxt);
		
		// Browse button
		browseBtn=new JButton("Browse");
		c.weightx = 1.0; 
		// Browse ends the row. c.gridwidth is still REMAINDER when the radio buttons are added, so
		// each of them gets a row of its own.
		c.gridwidth = GridBagConstraints.REMAINDER;
		browseBtn.addActionListener(this);
		browseBtn.setMargin(margin);
		gridBag.setConstraints(browseBtn,c);
		topPanel.add(browseBtn);
	
		// Export format options
		doCSV=new JRadioButton("CSV file for Excel");
		gridBag.setConstraints(doCSV,c);
		topPanel.add(doCSV);

		doUKOOA=new JRadioButton("UKOOA P1/90");
		gridBag.setConstraints(doUKOOA,c);
		topPanel.add(doUKOOA);
		
		// The group lets at most one option be selected. Neither is selected at the start, so
		// doCSV() and doUKOOA() both return false until the user picks one.
		btnGroup=new ButtonGroup();
		btnGroup.add(doCSV);
		btnGroup.add(doUKOOA);
		
			
		c.weighty = 100.0; 
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(20,20,20,20);
		gridBag.setConstraints(topPanel,c);
		add(topPanel);
		
		// OK button
		okBtn=new JButton("  OK  ");
		c.weighty = 1.0; 
		c.gridwidth = 1;
		c.insets = new Insets(2,2,2,2);
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(okBtn,c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);
		
		// cancel button
		cancelBtn=new JButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(cancelBtn,c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btnsPanel,c);
        add(btnsPanel);
		
	}
	
	public void actionPerformed(ActionEvent evt) {

		// cancel
		if (evt.getSource()==cancelBtn) {
			setVisible(false);
			dispose();
			return;
		}

		// OK
		if (evt.getSource()==okBtn) {
			// OK checks neither the path nor the format, so the caller gets whatever is in the
			// components, including an empty path.
			okPressed = true;
			setVisible(false);
			dispose();			
			return;	  
		}

		// Output file selector
		if (evt.getSource()==browseBtn) {
			// The chooser starts in the "system" folder under dvCore.codebase. Because it is a
			// save dialog, the user can also type a file name that does not exist yet.
			JFileChooser jfc=new JFileChooser(dvCore.codebase+"/system");
			jfc.setDialogTitle("Output File");
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int retVal=jfc.showSaveDialog(null);
			// On cancel or error the path text stays as it was, and this dialog stays open.
			if (retVal!=JFileChooser.APPROVE_OPTION) return;
			File fl=jfc.getSelectedFile();
			if (fl!=null) { outputTxt.setText(fl.getPath()); }
			return;
		}
				
	}
		
	/**
	 * The getters read the components at the time of the call, so they still return the last state
	 * after the dialog is disposed.
	 */
	public String getOutput() { return outputTxt.getText(); }

	public boolean doCSV() { return doCSV.isSelected(); }

	public boolean doUKOOA() { return doUKOOA.isSelected(); }
		
	public boolean okPressed() { return okPressed; }

}
