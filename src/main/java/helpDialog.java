/*
 * Shows a modal about box whose contents depend on the simple flag given to the constructor. The
 * flag picks the title and name label and decides which labels and the training-video button are
 * added. It also makes the manual button open a web PDF instead of a local one, and turns the
 * third button into licence validation instead of opening the technical manual. actionPerformed
 * reads the flag back from simpl and closes the dialog on every button.
 */
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.dvCore;
import utils.prefs;

public class helpDialog extends JDialog implements ActionListener {

	// buttons
	private JButton		okBtn, manualBtn, techBtn, trainBtn ;

	// panels
	private JPanel		topPanel, btnsPanel;
	
	/**
	 * Copy of the constructor's flag, read again by actionPerformed to choose what the manual and
	 * third buttons do.
	 */
	private boolean		simpl = false ;
	
	helpDialog(boolean simple) {
	
		simpl = simple ;

		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridBag);
		setModal(true);
		setResizable(false);
		setTitle("DataVerse");
		if(simple) setTitle("Terra-DV");
		setSize(390,330);
		
		Insets margin = new Insets(0, 0, 0, 0);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 1;
		topPanel = new JPanel();
		topPanel.setLayout(gridBag);
		btnsPanel = new JPanel();
		btnsPanel.setLayout(gridBag);

		JLabel logoLbl = new JLabel();
		logoLbl.setHorizontalAlignment(SwingConstants.CENTER);
		// The logo is loaded from the system folder under dvCore.codebase.
		Icon clientLogo = new ImageIcon(dvCore.codebase + "system/cyberBig.jpg");
		logoLbl.setIcon(clientLogo);
		gridBag.setConstraints(logoLbl, c);
		topPanel.add(logoLbl);

		JLabel nameLbl = new JLabel("DataVerse V.22h22");
		if(simple) nameLbl.setText("Terra-DV V.22h29");
		nameLbl.setHorizontalAlignment(SwingConstants.CENTER);
		Font largeFont = new Font("Sans Serif", Font.PLAIN, 20);
		nameLbl.setFont(largeFont);
		gridBag.setConstraints(nameLbl, c);
		topPanel.add(nameLbl);
		
		JLabel nameLbl2 = new JLabel("Copyright Sample Mapping Ltd. 2018");
		nameLbl2.setHorizontalAlignment(SwingConstants.CENTER);
		gridBag.setConstraints(nameLbl2, c);
		topPanel.add(nameLbl2);

		JLabel nameLbl3 = new JLabel("by A. N. Developer B.Eng");
		nameLbl3.setHorizontalAlignment(SwingConstants.CENTER);
		gridBag.setConstraints(nameLbl3, c);
		topPanel.add(nameLbl3);

		JLabel nameLbl4 = new JLabel("for support call 01632 960000");
		nameLbl4.setHorizontalAlignment(SwingConstants.CENTER);
		gridBag.setConstraints(nameLbl4, c);
		// The support label and the expiry label are built in both modes but added only when
		// simple is false; the training button is added only when it is true.
		if( !simple) topPanel.add(nameLbl4);

		JLabel nameLbl5 = new JLabel("or email developer@helpdesk.example");
		if(simple) nameLbl5.setText("Email support@helpdesk.example or see our training videos.");
		nameLbl5.setHorizontalAlignment(SwingConstants.CENTER);
		gridBag.setConstraints(nameLbl5, c);
		topPanel.add(nameLbl5);
		
		trainBtn = new JButton("YouTube Training Videos");
		gridBag.setConstraints(trainBtn, c);
		trainBtn.setMargin(margin);
		trainBtn.addActionListener(this);
		if(simple) topPanel.add(trainBtn);
		
		// read expiry date
		String versionStr = "V.22h22" ;
		// Characters 2 and 3 of versionStr give the year past 2000, and the letter at index 4
		// gives a zero-based month counted from 'a'. The Date constructor then adds 18 months and
		// rolls the overflow into the year: month index 7 plus 18 is 25, which becomes month index
		// 1 two years later. The expiry comes from this literal, not from the text shown in
		// nameLbl.
		Integer i = new Integer(versionStr.substring(2,4)) ;
		int year = i + 2000;
		int month = versionStr.substring(4,5).codePointAt(0) - "a".codePointAt(0);
		Date now = new Date(year-1900,month+18,1);
		
		year = now.getYear() + 1900 ;
		// getMonth is zero-based, so 1 is added; values below 9 are months 1 to 9 and get a
		// leading zero.
		String monthStr = "" + (now.getMonth()+1) ;
		if(now.getMonth() < 9) monthStr = "0" + monthStr ;
		JLabel nameLbl6 = new JLabel("Version valid until 01/" + monthStr + "/" + year);
		nameLbl6.setHorizontalAlignment(SwingConstants.CENTER);
		gridBag.setConstraints(nameLbl6, c);
		if( !simple)topPanel.add(nameLbl6);

		// topPanel at 100 against 1 for the button row keeps the buttons at their preferred
		// height.
		c.weighty = 100.0;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(20,20,20,20);
		gridBag.setConstraints(topPanel, c);
		add(topPanel);

		okBtn = new JButton("  OK  ");
		c.weighty = 1.0;
		c.gridwidth = 1;
		c.insets = new Insets(2,2,2,2);
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(okBtn, c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);
		manualBtn = new JButton("Read Manual");
		gridBag.setConstraints(manualBtn, c);
		manualBtn.setMargin(margin);
		manualBtn.addActionListener(this);
		btnsPanel.add(manualBtn);
		techBtn = new JButton("Technical Manual");
		if(simple) techBtn.setText("Validate Licence") ;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(techBtn, c);
		techBtn.setMargin(margin);
		techBtn.addActionListener(this);
		btnsPanel.add(techBtn);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(btnsPanel, c);
		add(btnsPanel);
	}

	public void actionPerformed(ActionEvent evt) {

		if(evt.getSource() == manualBtn) {

			// In simple mode the manual opens in the desktop browser; otherwise the local PDF
			// under codebase is opened. Either way the dialog then closes.
			if(simpl) {
				// show website
				try {
				Desktop.getDesktop().browse(new java.net.URI("https://manuals.example/UserManual.pdf"));
				} catch(Exception e) {
					JOptionPane.showMessageDialog(this, "Error opening Terra-DV web page." ,"Terra-DV",JOptionPane.ERROR_MESSAGE);
				}
			} else {
				dvCore.openFile(dvCore.codebase + "system/DataVerseUserManual.pdf");
			}
			this.setVisible(false);
			this.dispose();
		}
		if(evt.getSource() == techBtn) {
			// The about box closes first, then in simple mode a credentials dialog is shown. Only
			// when it reports OK are the username and password stored in prefs, saved, and checked
			// with verifySubscription, whose result is read from dvCore.fullVersion.
			this.setVisible(false);
			this.dispose();
			if(simpl) {
			
				// show dialog entering userid and password
				terraSecurity tsd = new terraSecurity();
				tsd.setVisible(true);
				if( tsd.okPressed() ) {
					prefs.user = tsd.getUsername() ;
					prefs.passwd = tsd.getPasswd() ;
					prefs.savePreferences() ;
					dvCore.verifySubscription();
					if(dvCore.fullVersion) {
						JOptionPane.showMessageDialog(this, "Verifed, full licence." ,"Terra-DV",JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(this, "Failed to verify subscription. Using trial licence" ,"Terra-DV",JOptionPane.INFORMATION_MESSAGE);
					}
				}
				
			} else dvCore.openFile(dvCore.codebase + "system/DataVerseTechnicalManual.pdf");
		}
		if(evt.getSource() == trainBtn) {
			// A browse or URI error shows a message, and the dialog closes in both cases.
			try {
				Desktop.getDesktop().browse(new java.net.URI("https://www.youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER"));
			} catch(IOException | URISyntaxException e) {
				JOptionPane.showMessageDialog(this, "Error opening web page." ,"Terra-DV",JOptionPane.ERROR_MESSAGE);
			}
			this.setVisible(false);
			this.dispose();
		}
		if(evt.getSource() == okBtn) {
			this.setVisible(false);
			this.dispose();
		}
	}
}
