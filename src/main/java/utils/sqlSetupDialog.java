/*
 * A modal dialog that edits the database port, IP, username and password, pre-filled from the
 * dvCore static fields. The constructor lays out a grid of label and field rows plus OK and Cancel
 * buttons. actionPerformed reacts to the three buttons. OK and Test Connection both parse the port
 * and pass all four values to prefs.saveSQLsetup. Test then calls dvCore.testSQL and reports the
 * result in a message box.
 */
package utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class sqlSetupDialog extends JDialog implements ActionListener {
	
	private JButton okBtn, cancelBtn, testBtn;
	private JTextField dbIPtxt, dbPortTxt, dbUserTxt, dbPasswdTxt;
	private JPanel topPanel, btnsPanel;
	
	public sqlSetupDialog() {
		GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);
        setResizable(true);
        setModal(true);
        setTitle("DataVerse SQL Setup");
        setSize(400, 270);
        setLocation(300,300);
        Insets margin = new Insets(0, 0, 0, 0);

        // This one constraints object is reused for every component. GridBagLayout.setConstraints
        // stores a copy, so later changes to c do not alter components that were already added.
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        c.gridheight = 1;

        topPanel = new JPanel();
        topPanel.setLayout(gridBag);
        btnsPanel = new JPanel();
        btnsPanel.setLayout(gridBag);
        
        // top panel
        
        JLabel t1 = new JLabel(" Database port ");
        c.gridwidth = 1;
        gridBag.setConstraints(t1, c);
        topPanel.add(t1);
        
        // dbPort is numeric, so it is turned into text by concatenating it with an empty string.
        dbPortTxt = new JTextField(""+dvCore.dbPort);
        gridBag.setConstraints(dbPortTxt, c);
        topPanel.add(dbPortTxt);
        
        // Each row holds a label, a text field and an empty filler label. The filler's REMAINDER
        // width ends the row, so the next label starts a new row.
        JLabel t3 = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(t3, c);
        topPanel.add(t3);
        
        JLabel t2 = new JLabel(" Database IP ");
        c.gridwidth = 1;
        gridBag.setConstraints(t2, c);
        topPanel.add(t2);
        
        dbIPtxt = new JTextField(dvCore.dbIP);
        gridBag.setConstraints(dbIPtxt, c);
        topPanel.add(dbIPtxt);
        
        JLabel t4 = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(t4, c);
        topPanel.add(t4);
        
        JLabel t0 = new JLabel(" Username ");
        c.gridwidth = 1;
        gridBag.setConstraints(t0, c);
        topPanel.add(t0);
        
        dbUserTxt = new JTextField(dvCore.dbUser);
        gridBag.setConstraints(dbUserTxt, c);
        topPanel.add(dbUserTxt);

        JLabel t6 = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(t6, c);
        topPanel.add(t6);

        
        JLabel t7 = new JLabel(" Password ");
        c.gridwidth = 1;
        gridBag.setConstraints(t7, c);
        topPanel.add(t7);
        
        dbPasswdTxt = new JTextField(dvCore.dbPasswd);
        gridBag.setConstraints(dbPasswdTxt, c);
        topPanel.add(dbPasswdTxt);

        JLabel t8 = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(t8, c);
        topPanel.add(t8);
 
        
        JLabel t9 = new JLabel(" ");
        c.gridwidth = 1;
        gridBag.setConstraints(t9, c);
        topPanel.add(t9);
        
        testBtn = new JButton("Test Connection");
        testBtn.addActionListener(this);
        gridBag.setConstraints(testBtn, c);
        topPanel.add(testBtn);
       
        JLabel t10 = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(t10, c);
        topPanel.add(t10);
        
        // With weighty 100 against 1.0 for the rows above, this empty row takes most of the
        // panel's spare height.
        final JLabel vLabel = new JLabel(" ");
        c.weighty = 100.0;
        c.gridwidth = 1;
        gridBag.setConstraints(vLabel, c);
        topPanel.add(vLabel);
        
        // A weighty of 1000 against the button panel's 1.0 gives the top panel nearly all extra
        // height when the dialog is resized.
        c.weighty = 1000;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 10, 10, 10);
        gridBag.setConstraints(topPanel, c);
        add(topPanel);
        
        // bottom buttons panel
		okBtn = new JButton("  OK  ");
		c.weighty = 1.0;
		c.gridwidth = 1;
		c.insets = new Insets(2, 2, 2, 2);
		// This makes the buttons the last row.
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(okBtn, c);
		// The buttons use the zero Insets created at the start, so they have no inner padding
		// around their text.
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);
        
		cancelBtn = new JButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(cancelBtn, c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);
		
		// The button panel ends both the row and the column, so it sits alone below the top panel.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btnsPanel, c);
        add(btnsPanel);

        
	}

	/**
	 * The three source checks are separate ifs rather than else-ifs. Each event matches at most
	 * one button.
	 */
	public void actionPerformed(ActionEvent evt) {
		
		if(evt.getSource()==cancelBtn) {
			// Cancel closes the dialog without saving, so any edits are lost.
			setVisible(false);
			dispose();
		}
		
		if(evt.getSource()==okBtn) {
			// An unparsable port does not block OK. For "abc", the field is reset to the current
			// dvCore.dbPort and that value is saved. The text is trimmed first, so " 3306 " parses
			// as 3306. There is no range check, so "-1" is saved as -1.
			int port = dvCore.dbPort;
			try {
				Integer i = new Integer(dbPortTxt.getText().trim());
				port = i.intValue();
			}
			catch(Exception e) {
				port = dvCore.dbPort;
				dbPortTxt.setText("" + port);
			}
			prefs.saveSQLsetup(dbIPtxt.getText(), port, dbUserTxt.getText(), dbPasswdTxt.getText());
			setVisible(false);
			dispose();
		}
		
		// Unlike OK, a bad port here shows an error and returns before anything is saved.
		if(evt.getSource()==testBtn) {
			int port;
			try {
				Integer i = new Integer(dbPortTxt.getText().trim());
				port = i.intValue();
			}
			catch(Exception e) {
				JOptionPane.showMessageDialog(this, "Invalid port", "DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// testSQL takes no arguments, and the entered values are saved just before it is
			// called. Pressing Test therefore keeps the new values saved even if Cancel is pressed
			// afterwards.
			prefs.saveSQLsetup(dbIPtxt.getText(), port, dbUserTxt.getText(), dbPasswdTxt.getText());
			String errorMsg = dvCore.testSQL();
			// testSQL returning null counts as success. Any other string is shown after "Failed:
			// ".
			if(errorMsg==null) {
				// ok
				JOptionPane.showMessageDialog(this, "Connection OK.", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(this, "Failed: "+errorMsg, "DataVerse", JOptionPane.ERROR_MESSAGE);
			}
		}
		
	}
	

}
