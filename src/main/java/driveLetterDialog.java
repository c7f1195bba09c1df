/*
 * Offers a modal dialog that remaps the drive letter of document links, video links or both. Each
 * checkbox is paired with a combo box of the letters A to Z, and a pair takes effect only when it
 * is checked and OK is pressed. The document choice remaps the shared document list, loading it
 * first if it is absent, and also dsList.dsList. The video choice remaps videoList.videos. Cancel
 * closes the dialog without touching any list.
 */
import data.documentList;
import data.dsList;
import data.videoList;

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

public class driveLetterDialog extends JDialog implements ActionListener
{
	/**
	 * Used only to create the document list when none is loaded at OK time.
	 */
	private String assetName;
	private JButton okBtn;
	private JButton cancelBtn;
	private JPanel topPanel;
	private JPanel btnsPanel;
	private JComboBox videoSel;
	private JComboBox docSel;
	private JCheckBox videoChk;
	private JCheckBox docChk;

	public driveLetterDialog(String asset)
	{
		assetName = asset;
		// Source of the 26 combo items; each letter becomes a one-character String, which is what
		// the OK handler casts getSelectedItem back to.
		char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		this.setLayout(gridBag);
		
        this.setResizable(true);
		this.setModal(true);

		this.setTitle("DataVerse Change Drive Letters");

		this.setSize(400,180);

		Insets margin = new Insets(0,0,0,0);
		
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		c.gridheight = 1;

		topPanel = new JPanel();
		topPanel.setLayout(gridBag);
		
		btnsPanel = new JPanel();
		btnsPanel.setLayout(gridBag);
		
		// ------------------------
		// top panel
		// ------------------------
		JLabel l1 = new JLabel(" ");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(l1, c);
		topPanel.add(l1);

		docChk = new JCheckBox(" Remap document links to ", false);
		c.gridwidth = 1;
		gridBag.setConstraints(docChk, c);
		topPanel.add(docChk);
		docSel = new JComboBox();
		c.gridwidth = 1;
    	gridBag.setConstraints(docSel, c);
		topPanel.add(docSel);
		// The first letter added, A, becomes the initial selection.
		for (int lp = 0; lp < 26; lp ++)
		{
			docSel.addItem(alphabet[lp] + "");
		}

    	JLabel l1b = new JLabel(" ");
		// REMAINDER ends the row, so the video pair starts on a new line.
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(l1b, c);
		topPanel.add(l1b);
		
		videoChk = new JCheckBox(" Remap video links to ", false);
		c.gridwidth = 1;
		gridBag.setConstraints(videoChk, c);
		topPanel.add(videoChk);
		videoSel = new JComboBox();
		c.gridwidth = 1;
    	gridBag.setConstraints(videoSel, c);
		topPanel.add(videoSel);
		for (int lp = 0; lp < 26; lp ++)
		{
			videoSel.addItem(alphabet[lp] + "");
		}

    	JLabel l2b = new JLabel(" ");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(l2b, c);
		topPanel.add(l2b);
		
		// Keeps the REMAINDER width from above, so this spacer takes a row of its own.
		JLabel spacer5 = new JLabel(" ");
		gridBag.setConstraints(spacer5, c);
		topPanel.add(spacer5);
		
		// ------------------------
		// top panel to main window
		// ------------------------
		c.weighty = 1000.0;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10,10,10,10);
    	gridBag.setConstraints(topPanel, c);
		add(topPanel);
				
		// ----------------------------------
		// bottom panel - OK / Cancel buttons
		// ----------------------------------
		okBtn = new JButton("  OK  ");
		c.weighty = 1.0;
		c.gridwidth = 1;
		c.insets = new Insets(2,2,2,2);
		c.gridheight = GridBagConstraints.NONE;
		gridBag.setConstraints(okBtn, c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);
		
		cancelBtn = new JButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(cancelBtn, c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);
				
		//--------------------------
		// add buttons
		// -------------------------
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.NONE;
		gridBag.setConstraints(btnsPanel, c);
		add(btnsPanel);
	}

	public void actionPerformed(ActionEvent evt)
	{
		// short circuit
		if (evt.getSource() == cancelBtn)
		{
			this.setVisible(false);
            this.dispose();
			return;
		}
		
		if (evt.getSource() == okBtn) 
		{
			// the following lists have their internal values remapped
			if (docChk.isSelected())
			{
				// A missing list is built for the asset, then readImagesDirectory(null) and
				// loadList run in that order before the remap below.
				if (documentList.documents == null)
				{
					documentList.documents = new documentList(assetName);
					documentList.documents.readImagesDirectory(null);
					documentList.documents.loadList();
				}
				documentList.documents.remapDriveLetter((String)docSel.getSelectedItem());
				// dsList is remapped with the document letter, not the video letter.
				dsList.dsList.remapDriveLetter((String)docSel.getSelectedItem());
			}
			if (videoChk.isSelected())
			{
				// Uses the video combo's letter on the already loaded video list.
				videoList.videos.remapDriveLetter((String)videoSel.getSelectedItem());
			}
			
			this.setVisible(false);
            this.dispose();
			return;
		}
	}
}
