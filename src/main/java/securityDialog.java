/*
 * Shows a modal dialog that reports whether the full or trial licence is active and offers three
 * buttons: close, open a web page in the system browser, or re-enter login details. The login path
 * closes this dialog, opens a terraSecurity dialog, and if it was confirmed stores the user name
 * and password in prefs, saves them, calls dvCore.verifySubscription() and then picks its message
 * from dvCore.fullVersion. One GridBagLayout and one GridBagConstraints object serve the dialog
 * and both panels, and the constraints are changed between components.
 */
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import utils.dvCore;
import utils.prefs;

 public class securityDialog extends JDialog implements ActionListener
 {
 	/**
 	 * The buttons are kept as fields because actionPerformed finds the clicked button by comparing
 	 * the event source to each of them.
 	 */
 	private   JButton       okBtn;
 	private   JButton       upgradeBtn;
 	private   JButton       loginBtn;
 	
 	private   JPanel        topPanel;
 	private   JPanel        btnsPanel;
  
 	public securityDialog() 
 	{
    // Sharing one GridBagLayout works because it keeps constraints per component and
    // setConstraints stores a copy, so each component must get setConstraints before it is added.
    GridBagLayout   gridBag=new GridBagLayout();
    GridBagConstraints c=new GridBagConstraints();
 	    	
 		setLayout(gridBag);
    // Because the dialog is modal, a caller's setVisible(true) does not return until the dialog is
    // hidden.
    setModal(true);
 		setResizable(false);
 		setTitle("Terra-DV");
 		setSize(360,180);
 		// Centring happens after setSize so it uses the final 360x180 size.
 		setLocationRelativeTo(null);
 		
 		Insets margin=new Insets(0,0,0,0);	
 	
 		c.weightx=1;
 		c.weighty=1;
 		c.fill=c.BOTH;
 		c.gridwidth=c.REMAINDER;
 	  c.gridheight=1;
 		
 		topPanel   =new JPanel();
 	  topPanel.setLayout(gridBag);
 	  btnsPanel=new JPanel();
 	  btnsPanel.setLayout(gridBag);
 	  
 	    JLabel nameLbl4 =new JLabel("Trial Version");
 	
    	// The label is decided once, at construction, and is not refreshed if the licence state
    	// changes while the dialog is open.
    	if(dvCore.fullVersion)
    		nameLbl4.setText("Full Version");
 			gridBag.setConstraints(nameLbl4,c);
      topPanel.add(nameLbl4);
     
    // The top panel gets weighty 100 against 1 for the button row, so it takes almost all spare
    // height.
    c.weighty=100;
    c.gridheight=1;
    c.gridwidth=c.REMAINDER;
    c.insets=new Insets(20,20,20,20);
 		gridBag.setConstraints(topPanel,c);
 		add(topPanel);
 		  	  	 	 	
 	  okBtn = new JButton("  OK  ");
  	c.weighty=1;
  	// OK and the upgrade button use gridwidth 1 so they share a row, and loginBtn's REMAINDER ends
  	// that row.
  	c.gridwidth=1;
  	c.insets=new Insets(2,2,2,2);
  	// A gridheight of REMAINDER makes the buttons the last row of btnsPanel.
  	c.gridheight=c.REMAINDER;
    gridBag.setConstraints(okBtn,c);
    okBtn.setMargin(margin);
    okBtn.addActionListener(this);
    btnsPanel.add(okBtn);
    
  	upgradeBtn = new JButton("Upgrade licence");
    gridBag.setConstraints(upgradeBtn,c);
    upgradeBtn.setMargin(margin);
    upgradeBtn.addActionListener(this);
    btnsPanel.add(upgradeBtn);
    
  	loginBtn = new JButton("Validate Login");
    c.gridwidth=c.REMAINDER;
    gridBag.setConstraints(loginBtn,c);
    loginBtn.setMargin(margin);
    loginBtn.addActionListener(this);
    btnsPanel.add(loginBtn);
  	
    c.gridwidth=c.REMAINDER;
    c.gridheight=c.REMAINDER;
 		gridBag.setConstraints(btnsPanel,c);
 	  add(btnsPanel);
 }

 	public void actionPerformed(ActionEvent evt) 
 	{
 		if(evt.getSource()==upgradeBtn)
 		{
       final Desktop desktop = Desktop.getDesktop(); 			 
       
       try 
        {
         // The browser opens a fixed address, and any failure from building the URI or from browse
         // is silently ignored.
         URI uri = new URI("https://vendor.example/login");
         desktop.browse(uri);
        }
       catch(Exception e) 
       {}
 		}
 				
 		if(evt.getSource()==loginBtn)
 		{
 		 	// This dialog is closed before the credentials dialog opens, but it is still passed as
 		 	// the parent of the result messages below.
 		 	setVisible(false);
 		  dispose();
 		  terraSecurity tsd=new terraSecurity();
 		  tsd.setVisible(true);
 		  
 		  // okPressed() is read as soon as setVisible(true) returns, so the result depends on that
 		  // call blocking until the user has finished.
 		  if(tsd.okPressed())
 		  {		  	
 		  	prefs.user  =tsd.getUsername();
 		  	prefs.passwd=tsd.getPasswd();

    	  // The credentials are saved before verification, so they persist whether or not the
    	  // subscription check succeeds.
    	  prefs.savePreferences();

    	  dvCore.verifySubscription();
    	  
    	  // fullVersion is read only after verifySubscription() so the message reflects the fresh
    	  // check.
    	  if(dvCore.fullVersion)
    		 	JOptionPane.showMessageDialog(this,"Verifed, full licence.","Terra-DV",JOptionPane.INFORMATION_MESSAGE);
    	  
    	  else
    		 	JOptionPane.showMessageDialog(this,"Failed to verify subscription. Using trial licence.","Terra-DV",JOptionPane.INFORMATION_MESSAGE);
 		  }
 				 
 		}
 				
 		if(evt.getSource()==okBtn)
 		{
 		 	setVisible(false);
 		  dispose();
    }
  }
}
