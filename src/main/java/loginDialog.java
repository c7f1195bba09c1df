/*
 * Shows a modal dialog asking for a username and password, with the two fields in a top panel
 * above OK/Cancel. OK sets a flag before hiding and disposing the dialog, while Cancel only hides
 * and disposes it. The caller then reads okPressed, getUser and getPasswd.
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
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class loginDialog extends JDialog implements ActionListener
{
	/**
	 * Stays false when the dialog is cancelled or closed from its title bar, so callers can tell a
	 * confirmed login from an abandoned one.
	 */
	private boolean			okPressed=false;
	private JButton			okBtn, cancelBtn;
	private JTextField		userTxt;
	private JPasswordField	passwdTxt;
	private JLabel			userLbl, passwdLbl; 
	private JPanel			topPanel, btnsPanel;


	public loginDialog()
	{
		GridBagLayout	gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		setLayout(gridBag);
		setResizable(true);
		setModal(true);
		setTitle("Login");
		setSize(300, 180);
		setLocationRelativeTo(null);

		Insets margin = new Insets(0,0,0,0);
		
	    c.weightx = 1.0; c.weighty = 1.0;
	    c.fill = GridBagConstraints.BOTH;
	    c.gridheight = 1;
	    c.gridwidth = 1;

		// top panel
		topPanel = new JPanel();
		topPanel.setLayout(gridBag);

		btnsPanel = new JPanel();
		btnsPanel.setLayout(gridBag);

		userLbl = new JLabel("Username");
		c.gridwidth = 1;			// col    	REMAINDER,RELATIVE,RELATIVE
	    c.weightx = 1;
		gridBag.setConstraints(userLbl, c);
        topPanel.add(userLbl);

		userTxt = new JTextField("");
		c.gridwidth = GridBagConstraints.REMAINDER;			// row
		gridBag.setConstraints(userTxt, c);
        topPanel.add(userTxt);
			
		passwdLbl = new JLabel("Password");
		c.gridwidth = 1;			// col    	REMAINDER,RELATIVE,RELATIVE
	    c.weightx = 1;
		gridBag.setConstraints(passwdLbl, c);
        topPanel.add(passwdLbl);
			
		// JPasswordField masks the typed characters on screen.
		passwdTxt = new JPasswordField("");
		c.gridwidth = GridBagConstraints.REMAINDER;			// row
		gridBag.setConstraints(passwdTxt, c);
        topPanel.add(passwdTxt);
			
	    // The larger weighty gives the field panel most of any spare height when the dialog is
	    // resized.
	    c.weighty = 10.0; c.gridheight = 1;			// row
        c.gridwidth = GridBagConstraints.REMAINDER;
	    c.insets = new Insets(20, 20, 20, 20);			// top,left,bot,right
		gridBag.setConstraints(topPanel, c);
		add(topPanel);

		// bottom panel
		okBtn = new JButton("  OK  ");
		c.weighty = 1.0;
        c.gridwidth = 1;			// col
	    c.insets = new Insets(2, 2, 2, 2);			// top,left,bot,right
        c.gridheight = 0;			// col   0 =  GridBagConstraints.REMAINDER
		gridBag.setConstraints(okBtn, c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
        btnsPanel.add(okBtn);

		cancelBtn = new JButton("Cancel");
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
		gridBag.setConstraints(cancelBtn, c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
        btnsPanel.add(cancelBtn);


        c.gridwidth = GridBagConstraints.REMAINDER;			// rows
        c.gridheight = 0;
		gridBag.setConstraints(btnsPanel, c);
		add(btnsPanel);

	}

	// action events
	public void actionPerformed(ActionEvent evt)
	{
		if(evt.getSource() == cancelBtn)
		{
			setVisible(false);
			dispose();

			return;
		}

		if(evt.getSource() == okBtn)
		{
			okPressed = true;
			setVisible(false);
			dispose();

			return;
		}
	}

	public boolean okPressed()
	{
		return(okPressed);
	}

	public String getUser()
	{
		// Returned exactly as typed, without trimming; an untouched field gives "".
		return userTxt.getText();
	}

	public String getPasswd()
	{
		// Reads the masked field's contents as a String, untrimmed.
		return passwdTxt.getText();
	}
}
