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

/**
 * A dialog for the user to select parameters for updating a workscope
 * e.g. maximum gap
 */
public class workscopeParamsDialog extends JDialog implements ActionListener{

	// components
	private boolean okPressed = false;
	/**
	 * okPressed becomes true only through the OK button. Cancel or closing the window leaves it
	 * false.
	 */
	private JButton okBtn, cancelBtn;
	private JTextField gapTxt, toleranceTxt;
	private JPanel topPanel, btnsPanel;

	/**
	 * Constructor
	 */
	workscopeParamsDialog(double gap, double tolerance){

		// GridBagLayout stores constraints per component, so one instance can lay out the dialog,
		// topPanel and btnsPanel.
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridBag);

		// dialog layout
		setResizable(true);
		// The dialog is modal, so the caller's setVisible(true) blocks until OK or Cancel.
		// okPressed and the getters are read only after that.
		setModal(true);
		setTitle("Workscope Pipeline Limits");
		setSize(300,160);
		setLocation(300,200);
		Insets margin = new Insets(0,0,0,0); // tight margins for buttons created below
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.gridheight = 1;
		
		// parameters fields
		topPanel = new JPanel();
		topPanel.setLayout(gridBag);
		btnsPanel = new JPanel();
		btnsPanel.setLayout(gridBag);
		
		JLabel l1 = new JLabel(" End tolerance ");
		c.gridwidth = 1;
		gridBag.setConstraints(l1, c);
		topPanel.add(l1);		
		// The fields start with the caller's current values. Both are in metres, as the labels
		// show.
		toleranceTxt = new JTextField(""+tolerance);
		gridBag.setConstraints(toleranceTxt, c);
		topPanel.add(toleranceTxt);
		JLabel l3 = new JLabel("m ");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(l3, c);
		topPanel.add(l3);
				
		JLabel l2 = new JLabel(" Maximum gap ");
		c.gridwidth = 1;
		gridBag.setConstraints(l2, c);
		topPanel.add(l2);		
		gapTxt = new JTextField(""+gap);
		gridBag.setConstraints(gapTxt, c);
		topPanel.add(gapTxt);
		JLabel l4 = new JLabel("m ");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(l4, c);
		topPanel.add(l4);
		
		// add param fields panel to main dialog panel
		c.weighty = 100;		
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER; //end row		
		c.insets = new Insets(20,20,20,20);
		gridBag.setConstraints(topPanel, c);
		add(topPanel);

		// OK button
		okBtn = new JButton("  OK  ");
		c.weighty = 1;		
		c.gridwidth = 1;
		c.insets = new Insets(2,2,2,2);
		c.gridheight = GridBagConstraints.REMAINDER; //end column
		gridBag.setConstraints(okBtn, c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);
		
		// cancel button
		cancelBtn = new JButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(cancelBtn, c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);
		
		// add buttons panel to main dialog panel
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.gridheight = GridBagConstraints.REMAINDER; //end column		
		gridBag.setConstraints(btnsPanel, c);
		add(btnsPanel);
	}	

	
	/**
	 * Process button clicks
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == cancelBtn)
		{
			// cancel button clicked
			setVisible(false);
			// dispose releases the window, but the text fields keep their contents, so the getters
			// still work afterwards.
			dispose();
			return;
		}
		if (evt.getSource() == okBtn)
		{
			// ok button clicked
			okPressed = true;
			setVisible(false);
			dispose();
			return;
		}
	}


	// returns tolerance num from text field in dialog
	public double getTolerance() {
		try{
			// Parsing happens on each call. Text that does not parse as a number returns -1, which
			// the caller treats as invalid.
			return new Double(toleranceTxt.getText());
		}catch (Exception e){
			return -1;
		}
	}


	// returns gap num from text field in dialog
	public double getGap() {
		try{
			// Same rule as getTolerance: unparseable text returns -1.
			return new Double(gapTxt.getText());
		}catch (Exception e){
			return -1;
		}
	}


	// returns true if ok is pressed rather than cancel
	public boolean okPressed() {
		return okPressed;
	}

	
	
}
