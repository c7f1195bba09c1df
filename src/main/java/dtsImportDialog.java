/*
 * Modal dialog that lets the user choose an input directory and an optional reference file, then
 * loads every DTS file in that directory on a background thread, saves each one, and lists the
 * results in a table. The Browse buttons store their choices in fields that the import thread
 * reads later. The Import button clears the table and starts that thread, which adds rows and
 * bumps the counter as it goes, shows a summary message, and then asks the main screen to
 * repopulate its DTS table. OK and Cancel both just close the dialog; neither waits for nor stops
 * an import that is still running.
 */
import data.dtsFile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import utils.dvCore;

/**
* This class handles the DTS data import dialog
*
 */

public class dtsImportDialog extends JDialog implements ActionListener
{

	private JButton okBtn, cancelBtn, browseBtn, refBtn, runBtn;
	private JTextField dirNameTxt, statusTxt, refTxt;
	private JPanel topPanel, btnsPanel;
	private JTable table;
	private DefaultTableModel tableModel;

	/**
	 * Last directory chosen with Browse; it seeds the start folder of both file choosers, which
	 * fall back to dvCore.codebase while it is null.
	 */
	private File directory = null;
	/**
	 * Stays null until a reference file is chosen; while null, importDTS loads and applies no
	 * reference.
	 */
	private File refFile = null;
	/**
	 * Passed unchanged as the asset argument of every dtsFile.load call.
	 */
	private String asset = null;
	/**
	 * Its DTS table is repopulated each time an import thread finishes, whether or not errors
	 * occurred.
	 */
	private mainScreen mainScr = null;

	public dtsImportDialog(String assetName, mainScreen screen)
		{
		super();

		asset = assetName;
		mainScr = screen;

		GridBagLayout	gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		this.setLayout(gridBag);

		this.setResizable(true);
		this.setModal(true);

		this.setTitle("DataVerse DTS Import");
		this.setSize(700,500);

		Insets margin = new Insets(0, 0, 0, 0);
		c.weightx = 1.0D;
		c.weighty = 1.0D;
		// The one constraints object c is mutated and reused for every component;
		// GridBagLayout.setConstraints keeps a copy, so later changes leave components already
		// placed untouched.
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		c.gridheight = 1;

		topPanel = new JPanel();
		// The same GridBagLayout serves the dialog and both panels, which works because it stores
		// constraints per component.
		topPanel.setLayout(gridBag);
		btnsPanel = new JPanel();
		btnsPanel.setLayout(gridBag);

		/* dir input */
		JLabel dirLbl = new JLabel(" Input directory ");
		gridBag.setConstraints(dirLbl, c);
		topPanel.add(dirLbl);

		dirNameTxt = new JTextField("");
		c.gridwidth = 2;
		// Disabled so that only Browse fills it; the Import check relies on its text length.
		dirNameTxt.setEnabled(false);
		gridBag.setConstraints(dirNameTxt, c);
		topPanel.add(dirNameTxt);

		browseBtn = new JButton("Browse");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(browseBtn, c);
		browseBtn.setMargin(margin);
		browseBtn.addActionListener(this);
		topPanel.add(browseBtn);

		/* reference file input */
		JLabel refLbl = new JLabel(" Reference file ");
		c.gridwidth = 1;
		gridBag.setConstraints(refLbl, c);
		topPanel.add(refLbl);

		refTxt = new JTextField("");
		c.gridwidth = 2;
		refTxt.setEnabled(false);
		gridBag.setConstraints(refTxt, c);
		topPanel.add(refTxt);

		refBtn = new JButton("Browse");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(refBtn, c);
		refBtn.setMargin(margin);
		refBtn.addActionListener(this);
		topPanel.add(refBtn);

		/* elenco risultati */
		table = new JTable();
		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Cells are never editable. The model starts with six columns, is cleared to zero, and is
		// rebuilt with three named ones; DefaultTableModel trims each added row to the column
		// count, so addRow's six-element arrays show only three values.
		tableModel = new DefaultTableModel(table.getRowCount(), 6){ public boolean isCellEditable(int row, int column){return false;} };
		table.getTableHeader().setReorderingAllowed(false);
		tableModel.setColumnCount(0);
		tableModel.addColumn("Filename");
		tableModel.addColumn("Date");
		tableModel.addColumn("Records");
		table.setModel(tableModel);

		JScrollPane scrollPane = new JScrollPane(table);
		c.weighty = 100.0D;
		// gridwidth is still REMAINDER from refBtn, so the scroll pane spans the whole row, and
		// weighty 100 gives it almost all spare height in topPanel.
		gridBag.setConstraints(scrollPane, c);
		topPanel.add(scrollPane);

		/* avviso operazione */
		JLabel filesReadLbl = new JLabel("Files read ");
		c.gridwidth = 1;
		c.weighty = 1.0D;
		gridBag.setConstraints(filesReadLbl, c);
		topPanel.add(filesReadLbl);

		// Shows the count of files parsed successfully; the import thread rewrites it after each
		// success.
		statusTxt = new JTextField("0");
		c.gridwidth = 1;
		statusTxt.setEnabled(false);
		gridBag.setConstraints(statusTxt, c);
		topPanel.add(statusTxt);

		JLabel spacerLbl = new JLabel(" ");
		c.gridwidth = 1;
		gridBag.setConstraints(spacerLbl, c);
		topPanel.add(spacerLbl);

		runBtn = new JButton("Import");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(runBtn, c);
		runBtn.setMargin(margin);
		runBtn.addActionListener(this);
		topPanel.add(runBtn);

		/* line separator */
		JSeparator separator = new JSeparator();
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(separator, c);
		topPanel.add(separator);


		/* fill + buttons are last */
		c.weighty = 1000.0D;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		c.insets = new Insets(10,10,10,10);
		gridBag.setConstraints(topPanel, c);
		this.add(topPanel);

		okBtn = new JButton("  OK  ");
		c.weighty = 1.0D;
		c.gridwidth = 1;
		c.insets = new Insets(2,2,2,2);
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(okBtn, c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);

		cancelBtn = new JButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER; 				// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(cancelBtn, c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);

		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(btnsPanel, c);
		this.add(btnsPanel);

		} /* constructor */


	/* compila lista dtsfile */
	private void importDTS()
		{
	    // The import runs on a new thread, so actionPerformed returns at once instead of waiting
	    // for every file to load and save.
	    Thread thr = new Thread() {
        public void run()
            {
			int parsed = 0;
			boolean errors = false;
			dtsFile dtsRef = null;
			try
				{
				// fill the table
				String dirName = ""+dirNameTxt.getText()+"/";
				File dirFile = new File(dirName);
				String files[] = dirFile.list();

				// optional reference file, applied to every imported file
				if(refFile!=null)
					{
					dtsRef = new dtsFile();
					// load returns the number of values read; more than zero counts as success,
					// and the reference row also counts toward parsed, so a reference plus three
					// good files reports "Imported 4 files."
					int values = dtsRef.load(asset, refFile.getAbsolutePath());
					if(values>0)
						{
						addRow(refFile.getName(),dvCore.niceDate(dtsRef.getTime())+" "+dvCore.niceTime(dtsRef.getTime()),values);
						statusTxt.setText(""+(++parsed));
						}
					else
						addRow(refFile.getName(),"Errors: "+refFile.getName(),0);
					} // have a reference file

				for(int i=0; i<files.length; i++)
					{
					// Entries that fail isDTSfile are skipped silently and add no row.
					if(dvCore.isDTSfile(dirName+files[i]))
						{
						dtsFile dts = new dtsFile();
						int values = dts.load(asset, dirName+files[i]);
						// The reference is applied before save, so what gets saved is the file
						// after applyReference has run.
						if(dtsRef!=null)
							dts.applyReference(dtsRef);
						boolean ok = dts.save();
						// A row is counted only when load returned values and save succeeded;
						// otherwise it gets an error label and zero records.
						if(values>0 && ok)
							{
							addRow(files[i],dvCore.niceDate(dts.getTime())+" "+dvCore.niceTime(dts.getTime()),values);
							statusTxt.setText(""+(++parsed));
							}
						else
							{
							addRow(files[i],"Errors: "+files[i],0);
							}
						}  // dts file
					} // create table rows
				} // try
			catch(Exception e)
				{
				// Any exception ends the loop early, but rows already added stay in the table; the
				// main screen is refreshed either way.
				errors = true;
				}

			// fatto...
			if(errors)
				JOptionPane.showMessageDialog(null, "Error reading DTS", "DTS Import", JOptionPane.ERROR_MESSAGE);
			else
				JOptionPane.showMessageDialog(null, "Imported "+parsed+" files.", "DTS Import", JOptionPane.INFORMATION_MESSAGE);

			// aggiorna la tabella dtsFile del mainscreen
			mainScr.populateDataTables(mainScreen.paneType.DTS);

			} // run
		}; // THREAD
	thr.start();
		}

	/* aggiunge una riga alla tablle */
	private void addRow(String fname, String date, int sensors)
		{
		// Six slots match the model's original column count, though only the first three are
		// filled.
		Object[] rowData = new Object[6];
		rowData[0] = fname;
		rowData[1] = date;
		rowData[2] = sensors;
		tableModel.addRow(rowData);
		}

    /* button events */
    @Override
	public void actionPerformed(ActionEvent evt)
        {
        // CANCEL
        if(evt.getSource() == cancelBtn)
            {
            this.setVisible(false);
            this.dispose();
            return;
            }

        // OK
        if(evt.getSource() == okBtn)
            {
            this.setVisible(false);
            this.dispose();
            return;
            }


		// BROWSE
		if(evt.getSource() == browseBtn)
            {
            String dirName = dvCore.codebase;
            if(directory != null)
                dirName = directory.getAbsolutePath();
            JFileChooser jfc = new JFileChooser(dirName);
            jfc.setDialogTitle("Select input directory");
            jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            jfc.setMultiSelectionEnabled(false);

            int retVal = jfc.showOpenDialog(null);
            if(retVal != JFileChooser.APPROVE_OPTION)
                 return;
            directory = jfc.getSelectedFile();
            dirNameTxt.setText(directory.getPath());
			return;
			}

		// REFBTN
		if(evt.getSource() == refBtn)
            {
            // The reference chooser also opens in the chosen input directory, if there is one.
            String dirName = dvCore.codebase;
            if(directory != null)
                dirName = directory.getAbsolutePath();
            JFileChooser jfc = new JFileChooser(dirName);
            jfc.setDialogTitle("Select reference file");
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jfc.setMultiSelectionEnabled(false);

            int retVal = jfc.showOpenDialog(null);
            if(retVal != JFileChooser.APPROVE_OPTION)
                 return;
            refFile = jfc.getSelectedFile();
            // Only the file name is shown; refFile keeps the full path for loading.
            refTxt.setText(refFile.getName());
			return;
			}

		// RUNBTN
		if(evt.getSource() == runBtn)
            {
			// Because only Browse fills the field, this mostly means no directory was chosen; a
			// path shorter than six characters, such as "/data" (five), is also rejected.
			if(dirNameTxt.getText().length()<6)
				{
				JOptionPane.showMessageDialog(this, "No directory selected.", "DTS Import", JOptionPane.ERROR_MESSAGE);
				return;
				}

			// Clears the rows left by an earlier run so the table shows only the current import.
			tableModel.setRowCount(0);
			importDTS();
			return;
		    } // running


        /* END OF DEFAULT EVENT */
		}

	} /* dtsImportDialog */
