/*
 * Shows a modal dialog where the user edits four numeric limits, minimum and maximum easting and
 * northing, each seeded from a constructor argument. The OK and Cancel buttons both go to
 * actionPerformed, which closes the dialog. Only OK parses the four text fields into the double
 * fields and sets the okPressed flag. After the modal dialog closes, the caller reads okPressed()
 * and the four getters.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

//
// Display limits dialog
//
public class reportBoxDialog extends JDialog implements ActionListener {
	
	/**
	 * Becomes true only in the OK branch of actionPerformed, so it stays false on Cancel or when
	 * the window is closed.
	 */
	private boolean okPressed = false;
	
	private JButton okBtn;
	private JButton cancelBtn;
		
	private JTextField minETxt;
	private JTextField maxETxt;
	private JTextField minNTxt;
	private JTextField maxNTxt;
	
	private JPanel topPanel;
	private JPanel btnsPanel;

	/**
	 * These fields hold the parsed results. They keep their initial 0 until OK is pressed, because
	 * the constructor arguments only fill the text fields.
	 */
	private double minE = 0d;
	private double minN = 0d;
	private double maxE = 0d;
	private double maxN = 0d;
	

	/**
	 * Each argument is turned into text by string concatenation, so 1500 shows as "1500.0".
	 */
	reportBoxDialog(double minE, double minN, double maxE, double maxN) {
			
		// One layout object serves the dialog and both panels. It stores a copy of the constraints
		// for each component, so c can be changed and reused after every setConstraints call.
		GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
		
		setLayout(gridBag);
		
		setResizable(true);
		setModal(true);
			
		setTitle("Box Limits Report");
		setSize(500,160);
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
		
		JLabel l1=new JLabel("Min.E ",JLabel.RIGHT);
		// A width of one cell lets a label and its field share a row with the next pair.
		c.gridwidth = 1;
		gridBag.setConstraints(l1,c);
		topPanel.add(l1);
		
		// Min easting edit box
		minETxt=new JTextField(minE+"");
		gridBag.setConstraints(minETxt,c);
		topPanel.add(minETxt);
			
		JLabel l2=new JLabel("Min.N ",JLabel.RIGHT);
		gridBag.setConstraints(l2,c);
		topPanel.add(l2);
		
		// Min northing edit box
		minNTxt=new JTextField(minN+"");
		gridBag.setConstraints(minNTxt,c);
		topPanel.add(minNTxt);
		
		// spacer
		JLabel s1=new JLabel("");
		// This empty label takes the rest of the row, so the Max labels and fields start on a new
		// row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(s1,c);
		topPanel.add(s1);

		JLabel l3=new JLabel("Max.E ",JLabel.RIGHT);
		c.gridwidth = 1;
		gridBag.setConstraints(l3,c);
		topPanel.add(l3);
		
		// Max easting edit box
		maxETxt=new JTextField(maxE+"");
		gridBag.setConstraints(maxETxt,c);
		topPanel.add(maxETxt);
		
		JLabel l4=new JLabel("Max.N ",JLabel.RIGHT);
		gridBag.setConstraints(l4,c);
		topPanel.add(l4);
		
		// Max northing edit box
		maxNTxt=new JTextField(maxN+"");
		gridBag.setConstraints(maxNTxt,c);
		topPanel.add(maxNTxt);
		
		// spacer
		JLabel s2=new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(s2,c);
		topPanel.add(s2);

		
		// A vertical weight of 100 against 1 for the buttons gives the input panel almost all the
		// extra height when the dialog is resized.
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
		// OK has a width of one cell and Cancel takes the rest of the row, so both buttons sit on
		// one row.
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
			
			// try converting values to double, 0 if invalid
			try {
				// new Double throws NumberFormatException for text it cannot parse, and the catch
				// sets the field to 0. For example "12.5" gives 12.5, while "abc" or "" gives 0.0.
				// Each field is parsed on its own, so one bad entry does not affect the others.
				Double d = new Double(minETxt.getText());
				minE = d.doubleValue();
			}
			catch (Exception e) {
				minE=0.0D;
			}
			try {
				Double d = new Double(minNTxt.getText());
				minN = d.doubleValue();
			}
			catch (Exception e) {
				minN=0.0D;
			}
			try {
				Double d = new Double(maxETxt.getText());
				maxE = d.doubleValue();
			}
			catch (Exception e) {
				maxE=0.0D;
			}
			try {
				Double d = new Double(maxNTxt.getText());
				maxN = d.doubleValue();
			}
			catch (Exception e) {
				maxN=0.0D;
			}
			
			// This is set only after all four values have been stored, so a caller that sees true
			// also sees the parsed values.
			okPressed = true;
			
			// Hiding a modal dialog returns control to the code that showed it. The fields stay
			// readable after dispose.
			setVisible(false);
			dispose();			
			return;	  
		}
		
	}
		
	public double getMinE() { return minE; }
	public double getMinN() { return minN; }
	public double getMaxE() { return maxE; }
	public double getMaxN() { return maxN; }

	public boolean okPressed() { return okPressed; }

}
