/*
 * Shows a modal upload form for a route: user name, password, route name, description, activity
 * type, a hide-speed checkbox and a privacy choice. The caller builds it with initial values,
 * shows it, checks okPressed() and then reads each field through its getter. Layout uses one
 * GridBagLayout for the dialog and both panels, with rows of label and field ended by blank labels
 * whose gridwidth is REMAINDER. Selections are returned as list indices, so callers must use the
 * same order in which the items are added.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class terra3dDialog extends JDialog implements ActionListener
	{
        
                /**
                 * Only the OK button sets this flag; Cancel or closing the window leaves it false.
                 */
                private boolean                          okPressed=false;
    	private JPanel                        topPane;
		private JPanel                        bottomPane;
		private JButton                        okBtn;
		private JButton                        cancelBtn;
		
		private JCheckBox                     speedChk;
		private JTextField                    nameTxt;
		private JTextField                    descTxt;
		private JTextField                    userTxt;
		private JPasswordField                passwdTxt;
		private JComboBox                     privacySel;
		private JComboBox                     typeSel;
	
	  /**
	   * rideType must be from -1 to 8, otherwise setSelectedIndex throws IllegalArgumentException.
	   */
	  terra3dDialog(String name, String desc, String user, String passwd, int rideType, boolean hideSpeed)
	    {
	    	GridBagLayout    gridBag=new GridBagLayout();
	    	GridBagConstraints c=new GridBagConstraints();

	    	setLayout(gridBag);
	    	setResizable(false);
	        setModal(true);
	    	setTitle("Terra-DV Upload");
	    	setSize(640,300);
	    	setLocationRelativeTo(null);
	    	
	    	Insets    margin=new Insets(0,0,0,0);										
	    	
	    	topPane=new JPanel();
	    	topPane.setLayout(gridBag);
	    	
	    	bottomPane=new JPanel();
	    	bottomPane.setLayout(gridBag);
	    	
	        c.weightx=1;
	        c.weighty=1;
		    c.fill=c.BOTH;
		    c.gridheight=1;

	        c.weightx=1;
	        c.weighty=1;
		    c.fill=c.BOTH;
		    c.gridheight=1;
			
	        JLabel s1=new JLabel(" ");
    	  	c.gridwidth=c.REMAINDER;
         	gridBag.setConstraints(s1,c);
         	topPane.add(s1); 
			
     		JLabel l0                  =new JLabel(" User name "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l0,c);
			topPane.add(l0); 
			
			userTxt                  =new JTextField(user);
			gridBag.setConstraints(userTxt,c);
			topPane.add(userTxt);

		// This blank label uses REMAINDER to end the user-name row, and the same pattern ends each
		// row below.
		JLabel l2                  =new JLabel(" "); 
    	c.gridwidth=c.REMAINDER;
    	gridBag.setConstraints(l2,c);
    	topPane.add(l2); 
			
     		JLabel l3                  =new JLabel(" Password "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l3,c);
			topPane.add(l3); 
			
			passwdTxt                  =new JPasswordField(passwd);
			gridBag.setConstraints(passwdTxt,c);
			topPane.add(passwdTxt);

			JLabel l4                  =new JLabel(" "); 
    		c.gridwidth=c.REMAINDER;
    		gridBag.setConstraints(l4,c);
    		topPane.add(l4); 
			
     		JLabel l7                  =new JLabel(" Route name "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l7,c);
			topPane.add(l7); 
			
			nameTxt                  =new JTextField(name);
			gridBag.setConstraints(nameTxt,c);
			topPane.add(nameTxt);

			JLabel l8                  =new JLabel(" "); 
    		c.gridwidth=c.REMAINDER;
    		gridBag.setConstraints(l8,c);
    		topPane.add(l8); 

     		JLabel l7b                  =new JLabel(" Description "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l7b,c);
			topPane.add(l7b); 
			
			descTxt                  =new JTextField(desc);
	        // Giving the description weightx 20 lets it take most of the spare width in its row;
	        // weightx goes back to 1 afterwards so later components do not inherit it.
	        c.weightx=20;
			c.gridwidth=c.REMAINDER;
			gridBag.setConstraints(descTxt,c);
			topPane.add(descTxt); 
			
			JLabel l1                  =new JLabel(" Activity "); 
	    	c.gridwidth=1;
	    	c.weightx=1;
	    	gridBag.setConstraints(l1,c);
			topPane.add(l1);
			
            typeSel=new JComboBox();

    	  	// The order of these items defines the index returned by getRouteType and expected in
    	  	// rideType: 0 is road cycling and 8 is skiing.
    	  	typeSel.addItem("Road Cycling");
    	  	typeSel.addItem("Mountain biking");
    	  	typeSel.addItem("Walking / running");
    	  	typeSel.addItem("Driving");
    	  	typeSel.addItem("Mororcyling");
				typeSel.addItem("Drone");
				typeSel.addItem("Flying");
				typeSel.addItem("Hang gliding / para-gliding");
				typeSel.addItem("Skiing");
    	  	typeSel.setSelectedIndex(rideType);
    	  	c.gridwidth=1;
      	  	gridBag.setConstraints(typeSel,c);
      	  	topPane.add(typeSel);  	

			JLabel l5                  =new JLabel(" "); 
   		    c.gridwidth=c.REMAINDER;
    		gridBag.setConstraints(l5,c);
    		topPane.add(l5);
     		    
     		    speedChk          =new JCheckBox("Hide speed ",hideSpeed);
		    // The checkbox spans two columns, and the next blank label ends its row.
		    c.gridwidth=2;
		    c.weightx=1;
	    	gridBag.setConstraints(speedChk,c);
			topPane.add(speedChk);
			
			JLabel l9                  =new JLabel(" "); 
    		c.gridwidth=c.REMAINDER;
    		gridBag.setConstraints(l9,c);
    		topPane.add(l9); 
			
     		JLabel l10                  =new JLabel(" Privacy "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l10,c);
			topPane.add(l10); 
			
            privacySel=new JComboBox();

    	  	// Privacy indices are 0 for searchable by everyone and 1 for URL-only; the constructor
    	  	// takes no initial value, so the selection starts at index 0.
    	  	privacySel.addItem("Searchable by all Terra-DV users");
    	  	privacySel.addItem("Only URL is public");
    	  	c.gridwidth=4;
      	  	gridBag.setConstraints(privacySel,c);
      	  	topPane.add(privacySel);

			JLabel l6                  =new JLabel(" "); 
    		c.gridwidth=c.REMAINDER;
    		gridBag.setConstraints(l6,c);
    		topPane.add(l6); 
			
			// s4 inherits gridwidth REMAINDER and forms a blank spacer row above the buttons.
			JLabel s4                  =new JLabel(" "); 
			gridBag.setConstraints(s4,c);
			topPane.add(s4);
			
			okBtn                      =new JButton("  OK  ");
	        c.weighty=1;
	        c.weightx=1;
    	  	c.gridheight=1;
			c.gridwidth=1;
	        gridBag.setConstraints(okBtn,c);
	        okBtn.setMargin(margin);
	        okBtn.addActionListener(this);
	        bottomPane.add(okBtn);
			
			cancelBtn                  =new JButton("Cancel");
			c.gridwidth=c.REMAINDER;
			c.gridheight=c.REMAINDER;
		    gridBag.setConstraints(cancelBtn,c);
		    cancelBtn.setMargin(margin);
			cancelBtn.addActionListener(this);
			bottomPane.add(cancelBtn);
			
			// The form gets weighty 100 against 1 for the button row, so it takes almost all spare
			// height.
			c.weighty=100;
			c.weightx=1;
		    c.gridheight=1;
			c.gridwidth=c.REMAINDER;
			gridBag.setConstraints(topPane,c);
		    add(topPane);  		

			c.weighty=1;
		    c.gridheight=c.REMAINDER;			
	    	c.gridwidth=c.REMAINDER;
		    gridBag.setConstraints(bottomPane,c);
		    add(bottomPane);  		
		    
  }

  public void actionPerformed(ActionEvent evt) 
    {
      
      // Cancel closes the dialog without setting okPressed.
      if(evt.getSource()==cancelBtn)
        {
          setVisible(false);
          dispose();
          return;
        }

      if(evt.getSource()==okBtn)
        { 
          okPressed=true;
          setVisible(false);
          dispose();
          return;
        }
     
    }
   public boolean okPressed()
     {
       return okPressed;
     }
   public int getPrivacy()
     {
		return privacySel.getSelectedIndex();
     }
	public int getRouteType()
     {
		return typeSel.getSelectedIndex();
     }
		public boolean hideSpeeds()
		{
			return speedChk.isSelected();
		}
   /**
    * The route name is trimmed and upper-cased, so " Coast ride " comes back as "COAST RIDE";
    * because the signature matches Component.getName, any Swing code that asks this dialog for its
    * name gets this value too.
    */
   public String getName()
     {
       return nameTxt.getText().trim().toUpperCase();
     }
   public String getDescription()
     {
       // Unlike the route name, the description is returned exactly as typed, without trimming.
       return descTxt.getText();
     }
   public String getUsername()
     {
       return userTxt.getText();
     }
   public String getPasswd()
     {
       // The password comes back as a String built from the password field's contents.
       return passwdTxt.getText();
     }
}
