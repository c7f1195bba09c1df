/*
 * Runs a modal dialog that imports local documents from a directory tree into the shared document
 * list for one asset. The directory field starts from the saved preference and the year field from
 * the current year. Import validates both fields, then scans on a worker thread that saves the
 * list, reports a summary and refreshes the main screen tables. The volatile importFinished flag
 * is shared between that thread and the event handlers, which refuse OK, Cancel and a second
 * Import while it is false. Only OK writes the directory back into the preferences.
 */
import data.documentList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import utils.dvCore;
import utils.prefs;

/**
 * Dialog that handles imports of local documents. Run as a dialog with scan taking place
 * in a separate thread.
 */
public class docsImportDialog extends JDialog implements ActionListener
{
	private JButton okBtn;
	private JButton cancelBtn;
	private JButton browseBtn;
	private JButton importBtn;
	private JTextField dirTxt;
	private JTextField yearTxt;
	private JTextField docsFoundTxt;
	private JPanel topPanel;
	private JPanel btnsPanel;
	/**
	 * Asset name given to documentList when the worker has to create the list, and to
	 * importHierarchy.
	 */
	private String asset;
	private File lastPath = null;
	/**
	 * Volatile because the worker thread sets it and the event thread reads it; starting true lets
	 * OK and Cancel close the dialog before any import.
	 */
	private volatile boolean importFinished = true;
	/**
	 * The constructor replaces this with the current year, and Import replaces it with the parsed
	 * entry that the worker then reads.
	 */
	private int defaultYear = 2020;

	/**
	 * Constructor, initializes controls.
	 * @param asst Asset name of database we are importing the documents into.
	 */
	public docsImportDialog(String asst)
	{
		asset = asst;
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		this.setLayout(gridBag);
		
        this.setResizable(true);
		this.setModal(true);

		this.setTitle("DataVerse Document Import");

		this.setSize(500,230);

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
		JLabel l1 = new JLabel("Import from ");
		c.gridwidth = 1;
		gridBag.setConstraints(l1, c);
		topPanel.add(l1);		

		// add directory edition fields
		String dirname = prefs.docsLoadDir;
		// A saved directory shorter than 3 characters, such as an empty preference, becomes a run
		// of spaces that gives the field a wide preferred size; Import trims this back to empty
		// and rejects it as unset.
		if (dirname.length() < 3)
		{
			dirname = "                                                                 ";
		}
    	dirTxt = new JTextField(dirname);
		c.weightx = 1000.0;
		gridBag.setConstraints(dirTxt, c);
		topPanel.add(dirTxt);

		// browse button
		browseBtn = new JButton("Browse");
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		browseBtn.addActionListener(this);
		browseBtn.setMargin(margin);
		gridBag.setConstraints(browseBtn, c);
		topPanel.add(browseBtn);

		// add default year
		JLabel l2 = new JLabel("Default year ");
		c.gridwidth = 1;
		gridBag.setConstraints(l2, c);
		topPanel.add(l2);

	    Date now = new Date();		
		// Date.getYear counts years since 1900, so adding 1900 gives the calendar year.
		defaultYear = 1900 + now.getYear();
		
		yearTxt = new JTextField(defaultYear + "");
		c.weightx = 100;
		gridBag.setConstraints(yearTxt, c);
		topPanel.add(yearTxt);
		
		JLabel l4 = new JLabel(" ");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(l4, c);
		topPanel.add(l4);
		
		// separator
		JSeparator js1 = new JSeparator();
		js1.setMinimumSize(new Dimension(100,20));
		js1.setPreferredSize(new Dimension(100,20));
		js1.setAlignmentY(JComponent.CENTER_ALIGNMENT);
		gridBag.setConstraints(js1, c);
		topPanel.add(js1);

		JLabel spacer5 = new JLabel(" ");
		gridBag.setConstraints(spacer5, c);
		topPanel.add(spacer5);
			
		JLabel vLabel = new JLabel("Items found");
		c.gridwidth = 1;
		gridBag.setConstraints(vLabel, c);
		topPanel.add(vLabel);
		docsFoundTxt = new JTextField("0");
		// Disabled so it only displays counts; the worker hands it to importHierarchy.
		docsFoundTxt.setEnabled(false);
		gridBag.setConstraints(docsFoundTxt, c);
		topPanel.add(docsFoundTxt);
		
		importBtn = new JButton("Import");
		c.gridheight = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(importBtn, c);
		importBtn.setMargin(margin);
		importBtn.addActionListener(this);
		topPanel.add(importBtn);
	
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
		// add bottom buttons
		// -------------------------
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.NONE;
		gridBag.setConstraints(btnsPanel, c);
		add(btnsPanel);
        
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// short circuit
		if (evt.getSource() == cancelBtn)
		{
			// Closing is refused while the worker runs, so the dialog is not disposed during an
			// active scan.
			if (importFinished == false)
			{
				JOptionPane.showMessageDialog(this, "Scan still running, please wait.", "Document Import", JOptionPane.ERROR_MESSAGE);
				return;
			}
			this.setVisible(false);
            this.dispose();
			return;
		}
		
		if (evt.getSource() == okBtn) 
		{
			if (importFinished == false)
			{
				JOptionPane.showMessageDialog(this, "Scan still running, please wait.", "Document Import", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// save the import directory in preferences
			prefs.docsLoadDir = dirTxt.getText();
			prefs.savePreferences();

			this.setVisible(false);
            this.dispose();
			return;
		}
		
		if (evt.getSource() == browseBtn)
		{
			// opens the browse window to pick the import directory

			// starts in the codebase directory
			JFileChooser jfc = new JFileChooser(dvCore.codebase);

			jfc.setDialogTitle("Select Import directory");

			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			// remember last opened navigation info
			jfc.setCurrentDirectory(lastPath);

			int retVal = jfc.showOpenDialog(null);
			if (retVal != JFileChooser.APPROVE_OPTION)
			{
				// no file selected
				return;
			}

			File fl = jfc.getSelectedFile();
			lastPath = fl;
			if (fl != null) {
				dirTxt.setText(fl.getAbsolutePath());
			}
			return;
		}

		if (evt.getSource() == importBtn)
		{
			if (importFinished == false)
			{
				JOptionPane.showMessageDialog(this, "Scan still running, please wait.", "Document Import", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A trimmed length under 3 rejects blank or padded text, so a two-character entry such
			// as C: is refused as well.
			if (dirTxt.getText().trim().length() < 3)
			{
				JOptionPane.showMessageDialog(this, "Directory not set.", "Document Import", JOptionPane.ERROR_MESSAGE);
				return;
			}
			try
			{
				// A non-numeric entry such as 20x5 throws NumberFormatException and stops here
				// before any import; any integer, including a negative one, passes.
				Integer i = new Integer(yearTxt.getText().trim());
				defaultYear = i.intValue();
			} 
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(this, "Invalid year.", "Document Import", JOptionPane.ERROR_MESSAGE);
				return;				
			}

			// Set on the event thread before the worker starts, so a second click that arrives
			// before the thread runs is already refused.
			importFinished = false;

			// perform the import in a separate thread
			new Thread() {
		        public void run() 
		        {

					// create if not exists
					if (documentList.documents == null)
					{
						documentList.documents = new documentList(asset);
					}
			        // Returns the summary text shown below; the trimmed directory, the year, the
			        // items-found field and true are passed in.
			        String found = documentList.documents.importHierarchy(asset, defaultYear, dirTxt.getText().trim(), docsFoundTxt, true);
					
					// save the file
			        documentList.documents.saveList();
					// Set after the save and before the message, so OK and Cancel work while the
					// summary is still on screen.
					importFinished = true;

					dvCore.logger.fine(found);
			        // showMessageDialog blocks until dismissed, so the main screen is refreshed
			        // only after the user closes the summary.
			        JOptionPane.showMessageDialog(null, found, "Document Import", JOptionPane.INFORMATION_MESSAGE);
					((mainScreen)dvCore.mainScreen).populateDataTables(mainScreen.paneType.All);
					((mainScreen)dvCore.mainScreen).populateDocumentTaskList();
		        }  
		    }.start();   
		}
		
	}
}
