import data.dataSheet;
import data.dsList;
import data.eventList;
import data.workScope;
import data.workTask;
import data.workTask.statusType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.dvCore;
import utils.dvCore.filetypes;

/**
 * A dialog for viewing, creating, and editing work scopes
 */
public class workscopeDialog extends JFrame implements
	ActionListener,
	WindowListener{

	// components
	private JTable table; // main table
	private JLabel summaryLbl; // summary of work
	private DefaultTableModel tableModel; // data model
	private JButton saveBtn,loadBtn,viewBtn,addBtn,delBtn,updateBtn;
	private JTextField workscopeNameTxt;
	private String asset; // asset for which this dialog is running
	private dataSheet singleDS; // data sheet for which this is dialog is running if there is one
	private double gap = 50; // pipeline look params
	private double tolerance = 10;
	private Vector rowIDs; // row indexes

	/**
	 * Constructor
	 * @param assetName the asset for which this dialog is running
	 * @param sheet data sheet for which this is dialog is running if there is one
	 */
	public workscopeDialog(String assetName, dataSheet sheet) {

		// set up a few other vars
		Color tableAlternate = new Color(233, 233, 233);
		Color tableSelected = new Color(57, 105, 138);
		asset = assetName;
		singleDS = sheet;
		rowIDs = new Vector();
		
		// general layout
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridBag);
		setTitle("DataVerse Workscope");
		setResizable(true);
		setSize(900,500);
		setMinimumSize(new Dimension(800,300));
		// Each window opens at a random offset of 0 to 99 pixels from (100, 75), so several open
		// dialogs do not sit exactly on top of one another.
		setLocation(100+(int)(100*Math.random()), 75+(int)(100*Math.random()));
		Insets margin = new Insets(0,0,0,0); // tight margins for buttons created below
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		
		// summary label
		summaryLbl = new JLabel("");
		gridBag.setConstraints(summaryLbl, c);
		add(summaryLbl);

		// create the main table
		table = new JTable();
		table.setFillsViewportHeight(true);
		table.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    // Column order is fixed by populateTable: 0 target, 1 long name, 2 start KP, 3 end KP, 4
	    // status, 5 scope, 6 comments. isCellEditable, the status editor and cellEdited all rely
	    // on these indices.
	    tableModel = new DefaultTableModel(){
			@Override
			public Class getColumnClass(int column)
			{
				// Except for status (4), the class of row 0's value decides the sorter comparison
				// and the editor and renderer for the whole column. With no rows, every column
				// reports Object.
				Class returnValue;
				if ((column >= 0) && (column < getColumnCount())
						&& getRowCount() > 0 && column != 4)
					returnValue = getValueAt(0, column).getClass();
				else
					returnValue = Object.class;
				return returnValue;
			}
		    @Override
		    public boolean isCellEditable(int row, int column){
		    	// Users without dpUser rights can edit nothing. In the single data sheet view,
		    	// only status (4) and comments (6) can be edited.
		    	if(dvCore.dpUser()){
		    		// a single data sheet view allows only limited edits
		    		if(singleDS != null){
		    			//  only statuses, comments editable
			        	if(column != 4 && column != 6)
			        		return false;
			        	else
			        		return true;
		    		}
		    		else{
		    			return true;
		    		}
		    	}
		    	else{
		    		return false;
		    	}
		    }
		};
		
		// set up table defaults renderer
	    table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
	        // Rows are striped by view row index, so the stripes stay alternating after sorting.
	        // This applies only to columns whose class has no more specific default renderer in
	        // JTable.
	        @Override
	        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	            if(isSelected == false){
	                c.setForeground(Color.black);
	                c.setBackground((row%2) == 0 ? Color.white: tableAlternate);
	            }
	            else {
	                c.setForeground(Color.white);
	                c.setBackground(tableSelected);
	            }
	            return c;
	        }
	    });	    
	    RowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
	    table.setRowSorter(sorter);
	    // With auto-creation on, setModel installs a sorter for tableModel. View and model row
	    // order can then differ, so view indices must go through convertRowIndexToModel.
	    table.setAutoCreateRowSorter(true);	   
		table.setModel(tableModel);
		
		// capture cell edits
		tableModel.addTableModelListener(new TableModelListener(){
			// Only UPDATE events come from cell edits. populateTable clears and adds rows, which
			// fires DELETE and INSERT events, so repopulating never reaches cellEdited.
			public void tableChanged(TableModelEvent tme){
				if (tme.getType() == TableModelEvent.UPDATE) {
					cellEdited(tme.getFirstRow(), tme.getColumn());
				}
			}
		});
		
		// create columns for table 
		if(workScope.workscope == null)
			workScope.workscope = new workScope(asset);		
		// Columns are added before widths are set, because getColumn(cols) needs the column to
		// exist in the column model.
		String[] columns = workScope.workscope.getColumnNames();
		for(int cols=0;cols<columns.length;cols++){
			tableModel.addColumn(columns[cols]);
		}
		for(int cols=0;cols<columns.length;cols++){
			int colWidth = 120;
			if(columns[cols].equals("Component"))
				colWidth = 110;
			if(columns[cols].equals("Long name"))
				colWidth = 150;
			if(columns[cols].equals("Start KP"))
				colWidth = 90;
			if(columns[cols].equals("End KP"))
				colWidth = 90;
			if(columns[cols].equals("Status"))
				colWidth = 100;
			if(columns[cols].equals("Scope"))
				colWidth = 300;
			if(columns[cols].equals("Comments"))
				colWidth = 200;
			TableColumn tcol=table.getColumnModel().getColumn(cols);
			tcol.setPreferredWidth(colWidth);			
		}
		
		// add comboBox to status column
		JComboBox comboBox = new JComboBox();
		  // cellEdited matches these strings by substring, so item names must keep containing
		  // PARTIAL or COMPLETED.
		  comboBox.addItem("NONE");
		  comboBox.addItem("PARTIAL");
		  comboBox.addItem("COMPLETED");
		  
		  // The combo box puts a String into the model, not a statusType, which is why cellEdited
		  // casts column 4 to String.
		  table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(comboBox));
		  
		// add to table to scroll pane
		JScrollPane scrollPane = new JScrollPane(table);
		c.weighty = 100;
		gridBag.setConstraints(scrollPane, c);
		add(scrollPane);
		
		// workscope name
		JLabel wl = new JLabel(" Workscope ");
		c.weighty = 1;
		c.gridwidth = 1;
		gridBag.setConstraints(wl, c);
		add(wl);
		workscopeNameTxt = new JTextField(workScope.workscope.getFilename(),24);
		c.weightx= 50;		
		gridBag.setConstraints(workscopeNameTxt, c);
		workscopeNameTxt.setEditable(false);
		add(workscopeNameTxt);
				
		// load button
		loadBtn = new JButton("Load");
		c.weightx= 1;
		gridBag.setConstraints(loadBtn, c);
		loadBtn.setMargin(margin);
		loadBtn.addActionListener(this);
		if(singleDS == null) // no load from single DS, only tables at the system design level
			add(loadBtn);

		// spacer
		JLabel spc1 = new JLabel("        ");
		c.weightx= 2;
		gridBag.setConstraints(spc1, c);
		add(spc1);
		
		// save button
		saveBtn = new JButton("Save");
		saveBtn.setEnabled(dvCore.dpUser());
		c.weightx= 1;
		gridBag.setConstraints(saveBtn, c);
		saveBtn.setMargin(margin);
		saveBtn.addActionListener(this);
		add(saveBtn);
		
		// view button
		viewBtn = new JButton("View");
		gridBag.setConstraints(viewBtn, c);
		viewBtn.setMargin(margin);
		viewBtn.addActionListener(this);
		if(singleDS == null) // no view from single DS, only tables at the system design level
			add(viewBtn);
		
		// add button
		addBtn = new JButton("Insert");
		addBtn.setEnabled(dvCore.dpUser());
		gridBag.setConstraints(addBtn, c);
		addBtn.setMargin(margin);
		addBtn.addActionListener(this);
		if(singleDS == null) // no add from single DS, only tables at the system design level
			add(addBtn);
		
		// delete button
		delBtn = new JButton("Delete");
		delBtn.setEnabled(dvCore.dpUser());
		gridBag.setConstraints(delBtn, c);
		delBtn.setMargin(margin);
		delBtn.addActionListener(this);
		if(singleDS == null) // no delete from single DS, only tables at the system design level
			add(delBtn);
		
		// update button
		updateBtn = new JButton("Update Lines");
		updateBtn.setEnabled(dvCore.dpUser());
		gridBag.setConstraints(updateBtn, c);
		updateBtn.setMargin(margin);
		updateBtn.addActionListener(this);
		if(singleDS == null) // no update from single DS, only tables at the system design level
			add(updateBtn);
		
		// spacer
		JLabel spc3 = new JLabel(" ");
		c.weightx= 100;
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		gridBag.setConstraints(spc3, c);
		add(spc3);

		// populate the table
		populateTable();
	}


	/**
	 * Process button clicks
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		// The checks are independent ifs; each button matches at most one of them.
		if (evt.getSource() == loadBtn) {
			loadWorkscope();
		}
		if (evt.getSource() == saveBtn) {
			saveWorkscope();
		}
		if (evt.getSource() == addBtn) {
			// add blank task and re-populate table
			int selRow = table.getSelectedRow();
			workScope.workscope.insertBlankTask(selRow < 0 ? selRow : table.convertRowIndexToModel(selRow));
			populateTable();			
		}
		if (evt.getSource() == updateBtn) {
			updatePipelines();
			populateTable();			
		}
		if (evt.getSource() == delBtn) {
			// Delete is shown only when singleDS is null. Every task then has a row, so the model
			// row index equals the task index.
			int row = table.getSelectedRow();
			if(row == -1)
				JOptionPane.showMessageDialog(this, "Please select a task.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			else
				workScope.workscope.deleteTask(table.convertRowIndexToModel(row));
			populateTable();			
		}
		if (evt.getSource() == viewBtn) {
			// get selected task
			int row = table.getSelectedRow();
			
			// if no selected task, give up
			if(row == -1){
				JOptionPane.showMessageDialog(this, "Please select a task.", "DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Column 0 holds the task target. A .str name is viewed through its matching .dsh data
			// sheet.
			String targetName = (String) tableModel.getValueAt(table.convertRowIndexToModel(row), 0);
			if(targetName.endsWith(".str") || targetName.endsWith(".dsh")){
				// view data sheet
				if(targetName.endsWith(".str"))
					targetName = targetName.replace(".str", ".dsh");
				dataSheet ds = dsList.dsList.getDatasheet(targetName);
				if(ds != null){
					structureContainer dsw = new structureContainer(asset,ds.getYear(),targetName,ds.longname);
					dsw.setVisible(true);
				}
				else 
					JOptionPane.showMessageDialog(null,
							"Can't find data sheet " + targetName,
							"DataVerse", JOptionPane.ERROR_MESSAGE);						
			}
			else{
				// view event
				int year = 2016; // default year
				try{
					// Characters 6 and 7 hold a two-digit year. Values under 80 map to 20xx and
					// the rest to 19xx, e.g. "07" gives 2007 and "93" gives 1993. A name shorter
					// than 8 characters or non-numeric digits keep the default year.
					Integer i = new Integer(targetName.substring(6,8)); // two-digit year taken from the file name
					year = i;
					if(year < 80)
						year += 2000;
					else
						year += 1900;
				}catch(Exception e){
					// couldn't instantiate int
				}
				String path = dvCore.getDirectory(asset,filetypes.EVENT,year,"",true);;
				File fl = new File(path+targetName);
				if(fl.exists()){
					// Names ending in .ris open the viewer in riser mode.
					boolean riserMode = targetName.endsWith(".ris");
					simpleView vis = new simpleView(asset,targetName,"",null,null,true,0.0f,"",true,riserMode,false);
					vis.setSize(1000, 580);
					vis.setVisible(true);
				}
				else 
					JOptionPane.showMessageDialog(null,
							"Event file " + targetName + " doesn't exist.",
							"DataVerse", JOptionPane.ERROR_MESSAGE);
			}
						
		}
	}
	
	
	// populate table from workScope.workscope
	private void populateTable(){
		// remove rows
		tableModel.setRowCount(0);
		// rowIDs is cleared together with the rows, so that entry n always holds the task index of
		// model row n.
		rowIDs.clear();
		
		String dsName = null;
		if(singleDS != null)
			dsName = singleDS.name;
		
		// summary
		summaryLbl.setText(workScope.workscope.getSummary(dsName));
		
		// add tasks
		for(int lp=0;lp<workScope.workscope.getNumTasks();lp++){
			workTask tsk = workScope.workscope.getTask(lp);
			boolean valid = true;
			// restrict to just this data sheet if appropriate
			if(singleDS != null)
				valid = tsk.target.equals(singleDS.name);
			if(valid){
				Object rowData[] = new Object[7];
				rowData[0] = tsk.target;
				rowData[1] = tsk.longName;
				rowData[2] = tsk.startKP ;
				rowData[3] = tsk.endKP ;
				rowData[4] = tsk.status ;
				rowData[5] = tsk.scope;
				rowData[6] = tsk.statusComments;
				tableModel.addRow(rowData);
				// The model row to task index mapping is needed because filtered rows leave gaps
				// in the task list.
				rowIDs.addElement(new Integer(lp)); // store index of task
			}
		}
	}

	
	/**
	 * Populate the status from the pipeline limits dialog
	 */
	private void updatePipelines() {

		workscopeParamsDialog wpd = new workscopeParamsDialog(gap,tolerance);
		wpd.setVisible(true);
		if(wpd.okPressed() == false)
			return;
		
		gap = wpd.getGap();
		tolerance = wpd.getTolerance();
		// The getters return -1 when the text does not parse as a number, so -1 cannot be entered
		// as a real value.
		if(gap == -1 || tolerance == -1){
			JOptionPane.showMessageDialog(this, "Invalid number entered", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// for each task, check for sensible data
		for(int lp=0;lp<workScope.workscope.getNumTasks();lp++){
			workTask tsk = workScope.workscope.getTask(lp);
			// Only .dat, .sss and .lfs targets found in the event directory are rechecked. All
			// other tasks keep their status.
			if(tsk.target.endsWith(".dat") || tsk.target.endsWith(".sss") || tsk.target.endsWith(".lfs")){
				// dat, sss or lfs survey file
				// get event list
				String directory = dvCore.getDirectory(asset,filetypes.EVENT, 0, null, false);
				File fl = new File(directory + tsk.target);
				if(fl.exists()){
					// find min and max KP
					double minKP = tsk.startKP;
					double maxKP = tsk.endKP;
					// The KP range is passed to checkSurveyed low to high whichever way round the
					// task stores it.
					if(minKP > maxKP){
						// swap
						double tmpKP = minKP;
						minKP = maxKP;
						maxKP = tmpKP;
					}

					// get checked status along this range
					eventList elist = new eventList(asset,tsk.target);				
					int status = elist.checkSurveyed((float)minKP, (float)maxKP, gap, tolerance);

					// assign status
					switch(status){
					case 0:
						tsk.status = statusType.NONE;
						break;
					case 1:
						tsk.status = statusType.PARTIAL;
						break;
					case 2:
						tsk.status = statusType.COMPLETED;
						break;
					}
				}
			}
		}
		
		populateTable();
	}

	
	
	// cell was edited
	private void cellEdited(int row, int col){
		if(row == -1 || col == -1)
			return;

		// what new value
		Object obj = tableModel.getValueAt(row, col);

		// get selected task
		int index = (Integer)rowIDs.elementAt(row);
		workTask tsk = workScope.workscope.getTask(index);
		if(tsk == null)
			return;
		
		// assign to workcope
		switch(col){			
		case 0:
			tsk.target = (String)obj;
			// if it isn't a data sheet, check the long name
			if(tsk.longName.length() < 2 && !tsk.target.endsWith(".str") && !tsk.target.endsWith(".dsh")){
				// todo enhancement: lookup
			}
			break;
		case 1:
			tsk.longName = (String)obj;
			break;
		case 2:
			try{
				// The start and end KP columns hold Double values. Any other value type lands in
				// the catch, which rebuilds the table from the task.
				Double d = new Double((Double)obj);
				tsk.startKP = d;
			}catch (Exception e){
				// user entered a value that doesn't make sense
				JOptionPane.showMessageDialog(this, "Invalid number entered", "DataVerse", JOptionPane.ERROR_MESSAGE);
				// refresh and exit
				populateTable();
			}
			break;
		case 3:
			try{
				Double d = new Double((Double)obj);
				tsk.endKP = d;
			}catch (Exception e){
				// user entered a value that doesn't make sense
				JOptionPane.showMessageDialog(this, "Invalid number entered", "DataVerse", JOptionPane.ERROR_MESSAGE);
				// refresh and exit
				populateTable();
			}
			break;
		case 4:
			// The status resets to NONE first, so text matching neither PARTIAL nor COMPLETED
			// gives NONE.
			tsk.status = statusType.NONE;
			String str = (String) obj;
			if(str.contains("PARTIAL"))
				tsk.status = statusType.PARTIAL;
			if(str.contains("COMPLETED"))
				tsk.status = statusType.COMPLETED;
			// update summary in case of new done/not done tasks
			String dsName = null;
			if(singleDS != null)
				dsName = singleDS.name;
			// The summary counts statuses, so it must be refreshed after each status change.
			summaryLbl.setText(workScope.workscope.getSummary(dsName));
			break;
		case 5:
			tsk.scope = (String)obj;
			break;
		case 6:
			tsk.statusComments = (String)obj;
			break;
			
		}
	}	
	
	
	// handles windows
	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}


	/**
	 * Load a workscope from an xls file
	 */
	private void loadWorkscope() {
		String path = dvCore.getDirectory(asset,filetypes.WORKSCOPE,2016,"",true);
		JFileChooser jfc = new JFileChooser(path);
		jfc.setDialogTitle("Choose Workscope");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Excel","xls");
		jfc.setFileFilter(filter);
		
		// get file
		int retVal = jfc.showOpenDialog(null);
		if(retVal != JFileChooser.APPROVE_OPTION)
			return;
		File fl = jfc.getSelectedFile();
		if(fl == null)
			return;
			
		// tell the workscope to load
		workscopeNameTxt.setText(fl.getName());
		// Loading replaces the shared workscope for every dialog. Only the file name is passed to
		// load, not the chosen directory.
		workScope.workscope = new workScope(asset);
		workScope.workscope.load(fl.getName());
		populateTable();
	}


	/**
	 * Save the current workscope
	 */
	private void saveWorkscope() {

		// if workscope file hasn't already been set, find the name
		if(workScope.workscope.getFilename().length() < 4){
			// A file name shorter than 4 characters is taken as not yet chosen, so the user is
			// asked for one.
			String path = dvCore.getDirectory(asset,filetypes.WORKSCOPE,0,"",true);
			JFileChooser jfc = new JFileChooser(path);
			jfc.setDialogTitle("Save Worksscope");
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Excel","xls");
			jfc.setFileFilter(filter);
			File dir = new File(path);
			jfc.setCurrentDirectory(dir);
			
			// get file
			int retVal = jfc.showSaveDialog(null);
			if(retVal != JFileChooser.APPROVE_OPTION)
				return;
			File fl = jfc.getSelectedFile();
			if(fl == null)
				return;
			workScope.workscope.setFilename(fl.getName());
		}
		
		// tell the workscope to perform save
		boolean savedOK = workScope.workscope.save();
		workscopeNameTxt.setText(workScope.workscope.getFilename());
		if(!savedOK){
			JOptionPane.showMessageDialog(null,
					"Error saving work scope.",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
		}
		else{
			// confirm to user
			JOptionPane.showMessageDialog(null,
					"Saved OK.",
					"DataVerse", JOptionPane.PLAIN_MESSAGE);
		}

	}	
}
