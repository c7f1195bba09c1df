/*
 * Shows a modal login dialog with user name and password fields prefilled from prefs.user and
 * prefs.passwd, plus OK and Cancel buttons. Because the dialog is modal, showing it blocks the
 * caller until a button closes it. Afterwards the caller checks okPressed() and reads the typed
 * values through getUsername() and getPasswd(). Only the OK handler sets the flag, so Cancel or
 * the window's close box leaves it false.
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

import utils.prefs;

public class terraSecurity extends JDialog implements
        ActionListener {
    private boolean okPressed = false; 
    private JPanel topPane,bottomPane;
     
    private JButton okBtn,cancelBtn;
    private JTextField userTxt;
    private JPasswordField passwdTxt;
     
    terraSecurity() {

        //use a gridbag layout for the main panel
        GridBagLayout gridBag = new GridBagLayout();
        // One GridBagLayout and one constraints object serve the dialog and both panels.
        // setConstraints stores a copy for each component, so later changes to c only affect
        // components registered after them.
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);        
        setResizable(false);
        setModal(true);        
        setTitle("Terra-DV Login");
        setSize(600, 170);
		
		//center the dialog on the screen
    	setLocationRelativeTo(null);
        
        //margins for the buttons at the bottom
        Insets margin = new Insets(0,0,0,0);       
        
        //the top panel holds the login fields
        topPane = new JPanel();
        topPane.setLayout(gridBag);
        
        bottomPane = new JPanel();
        bottomPane.setLayout(gridBag);
                
        // Constraints for default elements
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 1;      
		
        // Constraints for default elements
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 1; 
		
		JLabel s1 = new JLabel(" ");
		// REMAINDER ends the row, so this blank label becomes a spacer row above the fields. Each
		// label then takes one cell and its field takes the rest of that row.
		c.gridwidth = GridBagConstraints.REMAINDER; 
		gridBag.setConstraints(s1, c);
		topPane.add(s1);
		
		JLabel l0 = new JLabel(" User name from Terra-DV website ");
		c.gridwidth = 1;
		gridBag.setConstraints(l0, c);
		topPane.add(l0);		
		userTxt = new JTextField(prefs.user);
		c.gridwidth = GridBagConstraints.REMAINDER; 
		gridBag.setConstraints(userTxt, c);
		topPane.add(userTxt);
		

		JLabel l3 = new JLabel(" Password for Terra-DV website ");
		c.gridwidth = 1;
		gridBag.setConstraints(l3, c);
		topPane.add(l3);		
		passwdTxt = new JPasswordField(prefs.passwd);
		c.gridwidth = GridBagConstraints.REMAINDER; 
		gridBag.setConstraints(passwdTxt, c);
		topPane.add(passwdTxt);
		
		okBtn = new JButton("  OK  ");
        c.weighty = 1.0; c.weightx = 1.0;
		c.gridheight = 1;
        c.gridwidth = 1;
        gridBag.setConstraints(okBtn, c);
        okBtn.setMargin(margin);
        okBtn.addActionListener(this);
        bottomPane.add(okBtn);        

        cancelBtn = new JButton("Cancel");
        c.gridwidth = GridBagConstraints.REMAINDER; 
        // A gridheight of 0 equals GridBagConstraints.REMAINDER, which makes Cancel the last row
        // of the button panel.
        c.gridheight = 0; 
        gridBag.setConstraints(cancelBtn, c);
        cancelBtn.setMargin(margin);
        cancelBtn.addActionListener(this);        
        bottomPane.add(cancelBtn);                        
      
        
        // Add the top panel, then the button panel below it
		c.weighty = 100;  c.weightx = 1.0; c.gridheight = 1; c.gridwidth = GridBagConstraints.REMAINDER; 		
        // The weighty of 100 here, against 1 for the button panel, gives the field panel nearly
        // all extra vertical space.
        gridBag.setConstraints(topPane, c);
        add(topPane);		
		c.weighty = 1.0; c.gridheight = 0;   
        gridBag.setConstraints(bottomPane, c);
        add(bottomPane);
    }

    
    /**
     * Actionlistener method
     * whats been clicked?
     * 
     */

    public void actionPerformed(ActionEvent evt) {
        // dispose releases the window, but the components keep their text, so the getters below
        // still work once the modal call has returned.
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

    public boolean okPressed() {
        return( okPressed);
    }
    
    public String getUsername() {
    	return( userTxt.getText() );
    }

    public String getPasswd() {
    	// Read by the caller after the dialog has closed; it returns whatever was typed, or the
    	// prefilled prefs value if nothing was changed.
    	return( passwdTxt.getText() );
    }

}
