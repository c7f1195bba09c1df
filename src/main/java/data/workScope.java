/*
 * Keeps one asset's list of work tasks and moves it to and from the first sheet of an XLS workbook
 * in the directory that dvCore.getDirectory returns. load finds the header row, then turns each
 * later row into a workTask. save rebuilds a workbook from the header names and the task list.
 * Between the two, callers read and edit the list by index or by target name, and getSummary
 * counts tasks by status. The task list and filename are shared state, so save writes to whatever
 * name load or setFilename last set.
 */
package data;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;

import utils.dvCore;

public class workScope {

	private String	asset;
	private String	filename = "";
	/**
	 * Header names in the same order as the column switches in load and save, so index 4 is Status
	 * in all three.
	 */
	private String	columns[];
	
    private Vector <workTask> tasks;
    
	//
	//------------------------------------------------------------------ workScope ---------
	//
	public workScope(String assetName) {
		asset = assetName;
		filename = "";
		tasks = new Vector<workTask>();
		String cols[] =		// column header names
			{	"Component",
				"Long name",
				"Start KP",
				"End KP",
				"Status",		// 4
				"Scope",
				"Comments",
			};
		columns = cols;
	}

	public static workScope workscope;
	//
	//----------------------------------------------------------------- load -----------------
	//	
	public boolean load(String fname) {
		
		// The directory and file name are joined by plain concatenation, with no separator added.
		String path = dvCore.getDirectory(asset, dvCore.filetypes.WORKSCOPE, 2016, "", true);
		// The name is stored before the file is opened, so a failed load still leaves this name
		// for the next save.
		filename = fname;
		try (FileInputStream file = new FileInputStream(path + filename);
		    //Get the workbook instance for XLS file
		    HSSFWorkbook workbook = new HSSFWorkbook (file)) {

		        //Get first sheet from the workbook
		    HSSFSheet worksheet = workbook.getSheetAt(0);
		        
		    // The header search starts at row 0 and stops at the first row whose column A text
		    // contains "Component". If no row matches, getRow eventually returns null, row.getCell
		    // throws, and load returns false.
		    boolean parsedHeader = false;
		    
		    int headerLines = 0;
		    int lines = 0;
		    boolean finished = false;
		    HSSFRow		row;
		    HSSFCell    cell;
		    
		    	// Find the header line
		    do {
			    row = worksheet.getRow(headerLines);
			    cell = row.getCell(0);
			    if (cell != null) {
				    int cellType = cell.getCellType();
				        // if the first column in this row is a string
				    if (cellType == HSSFCell.CELL_TYPE_STRING) {
				    	String content = cell.getStringCellValue();
				    		// if the row contains 'Component' then it is the header
				    	if (content.contains("Component")) {
				    		parsedHeader = true;
				    	}
				    }
			    }
			    // headerLines ends one past the header row. For example, a header in row 2 leaves
			    // headerLines at 3, so task rows are read from row 3.
			    headerLines++;
		    }
    		while (!parsedHeader); 
		    
	        	// Assume the next line is the first task
		    
		    do {
			    workTask newTask = new workTask("");
		    	// Rows are addressed relative to the first row after the header.
		    	row = worksheet.getRow(headerLines + lines);
			    // A missing row or a row with no physical cells ends the scan, so any rows after a
			    // blank line are never read.
			    if (row == null) {
			    	finished = true;
			    } else {
				    int numcells = row.getPhysicalNumberOfCells();
				    if (numcells != 0) {
				    	// Columns 0 to 6 match the seven header names.
				    	for (int col=0; col<=6;col++) {
		    				cell = row.getCell(col);
		    				if (cell != null) {
		    					// Each cell has its own try block. A cell of the wrong type, such
		    					// as a number in a text column, leaves that field at its
		    					// constructor default while the rest of the row is still read.
		    					try {
		    						switch (col) {
		    							case 0 : {	// task
					    						newTask.target = cell.getStringCellValue();
		    									break;
		    							}
		    							case 1 : {	// long name
		    								newTask.longName = cell.getStringCellValue();
		    								break;
		    							}
		    							case 2 : {	// start KP
		    								newTask.startKP = cell.getNumericCellValue();
		    								break;
		    							}
		    							case 3 : {	// end KP
		    								newTask.endKP = cell.getNumericCellValue();
		    								break;
		    							}
		    							case 4 : {	// status
		    								// PARTIAL is tested before COMPLETED, so text
		    								// containing both words gives PARTIAL, and text
		    								// containing neither gives NONE.
		    								newTask.status = workTask.statusType.NONE;
		    								if (cell.getStringCellValue().contains("PARTIAL")) {
		    									newTask.status = workTask.statusType.PARTIAL;
		    								} else if (cell.getStringCellValue().contains("COMPLETED")) {
		    									newTask.status = workTask.statusType.COMPLETED;
		    								}
		    								break;
		    							}
		    							case 5 : {	// Planned work
		    								newTask.scope = cell.getStringCellValue();
		    								break;
		    							}
		    							case 6 : {	// Working comments
		    								newTask.statusComments = cell.getStringCellValue();
		    								break;
		    							}
		    						}
		    					} catch (Exception e) {}
		    				}
	    				}
				    		// If a valid task name was defined then add it to list
				    	if (newTask.target != null && newTask.target.length() > 2) {
				    		// Only targets longer than two characters are kept. "AB" is dropped,
				    		// but the row still counts in lines, so the scan goes on.
				    		tasks.addElement(newTask);
				    	}
				    } else {
				    	finished = true;
				    }
			    }
			    lines++;
		    }
		    while (!finished);
		} catch(Exception e) {
			// Tasks are appended to the existing list, which is never cleared. Any tasks read
			// before a failure stay in the list.
			return false;
		}
	    return true;
	}
	//
	//--------------------------------------------------------- getColumnNames -------------
	//	
	public String[] getColumnNames() {
		return columns;
	}
	//
	//----------------------------------------------------------------- save -----------------
	//
	public boolean save() {
		
		// The workbook is built from scratch, so anything else the old file held is lost when it
		// is overwritten.
		HSSFWorkbook workbook = new HSSFWorkbook(); 
		HSSFSheet sheet = workbook.createSheet("FirstSheet");  

		// obj is reassigned in each column case. The switch cases 0 to 6 must keep pace with
		// columns.length.
		Object obj = null;
		
	    int numCols = columns.length;
	    CellStyle underline_style = workbook.createCellStyle();
	    HSSFFont underline_font = workbook.createFont();
	    underline_font.setUnderline(HSSFFont.U_SINGLE);
	    underline_style.setFont(underline_font); 
    
		    // Write header
		    HSSFRow rowhead = sheet.createRow((short)0); 
		    for (int cols = 0; cols<numCols; cols++) 
		    { 
		       HSSFCell cell = rowhead.createCell(cols); 
		       cell.setCellValue(columns[cols]); 
		       cell.setCellStyle(underline_style);
		    } 

		    		// Write data
		    for (int lp=0; lp<tasks.size(); lp++) {
			    // Task lp goes to row lp+1, directly under header row 0.
			    HSSFRow row = sheet.createRow((short)lp+1); 
    		    workTask tsk = tasks.elementAt(lp);
    		    for (int cols = 0; cols<numCols; cols++) {
    		    		// Get the object associated with the column
    		    	switch (cols) {
    		    		case 0 : {
    		    			obj = tsk.target;
    		    			break;
    		    		}
    		    		case 1 : {
    		    			obj = tsk.longName;
    		    			break;
    		    		}
    		    		case 2 : {
    		    			obj = tsk.startKP;
    		    			break;
    		    		}
    		    		case 3 : {
    		    			obj = tsk.endKP;
    		    			break;
    		    		}
    		    		case 4 : {
	    	    			obj = tsk.status;
    		    			break;
    		    		}
    		    		case 5 : {
	    	    			obj = tsk.scope;
    		    			break;
    		    		}
    		    		case 6 : {
	    	    			obj = tsk.statusComments;
   		    				break;
    		    		}
		    		}
    		    	
    		    	// startKP and endKP autobox to Double and are written as numbers. status falls
    		    	// to the string branch and is written as its name, for example "PARTIAL",
    		    	// which load's contains test reads back. A null field is written as the text
    		    	// "null".
    		    	if (obj instanceof Double) {
    		    		row.createCell(cols).setCellValue((Double)obj);
    		    	} 
    		    	else if (obj instanceof Float) {
    		    		try {
	    		    		Double d = new Double(((Float)obj).toString());
	    		    		row.createCell(cols).setCellValue(d);
    		    		} catch (Exception e) {
    		    			
    		    		}
    		    	}
    		    	else if (obj instanceof Integer) {
    		    		row.createCell(cols).setCellValue((Integer)obj);
    		    	}
    		    	else if (obj instanceof Short) {
    		    		row.createCell(cols).setCellValue((Short)obj);
    		    	}
    		    	else {
    		    		row.createCell(cols).setCellValue(""+obj);
    		    	}
    		    }
		    }
		    
    		for (int cols = 0; cols<numCols; cols++) {
    			// Columns are sized after the data is written, so the widths fit the longest
    			// value.
    			sheet.autoSizeColumn(cols);
    		}
    		
		    try { 
	    	  // This is the same directory load reads from. If neither load nor setFilename has
	    	  // run, the name is empty and only the path is used.
	    	  String path = dvCore.getDirectory(asset, dvCore.filetypes.WORKSCOPE, 2016, "", true);
		      FileOutputStream fileOut = new FileOutputStream(path + filename);
		      try {
		        workbook.write(fileOut);
		      } finally {
		        // The nested finally closes the workbook and then the stream, even when write
		        // throws.
		        try {
			      workbook.close();
		        } finally {
		          fileOut.close();
		        }
		      }
		    } 
		    catch (Exception e) 
		    { 
	    		// Any failure to open, write or close is logged and reported as false.
	    		dvCore.logger.severe("Error writing Excel work scope");
		    	return false;
		    } 

		return true;
	}
	//
	//---------------------------------------------------------- getTask -------------------
	//	
	public workTask getTask(String name) {
		// Linear search by exact target. With duplicate targets the first one wins, and null is
		// returned when nothing matches.
		for (int lp=0; lp<tasks.size(); lp++) {
			if (tasks.elementAt(lp).target.equals(name)) {
				return tasks.elementAt(lp);
			}
		}
		return null;
	}
	//
	//---------------------------------------------------------- getNumTasks ---------------
	//	
	public int getNumTasks() {
		return tasks.size();
	}
	//
	//----------------------------------------------------------- getTask --------------------
	//	
	public workTask getTask(int index) {
		// An out-of-range index gives null instead of an exception.
		try {
			return tasks.elementAt(index);
		} catch (Exception e) {
			return null;
		}
	}
	//
	//------------------------------------------------------- insertBlankTask ----------------
	//	
	public void insertBlankTask(int index) {
		workTask newTask = new workTask("");
		// -1 appends. Any other index inserts there and shifts later tasks down; an index past the
		// end throws.
		if (index==-1) {
			tasks.add(newTask);
		} else {
			tasks.add(index, newTask);
		}
	}
	//
	//------------------------------------------------------------ deleteTask ----------------
	//	
	public void deleteTask(int index) {
		// Later tasks shift up by one. An out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		tasks.remove(index);
	}
	//
	//------------------------------------------------------------ getSummary ----------------
	//	
	public String getSummary(String filterStr) {
		// A null filter counts every task; otherwise only tasks whose target equals the filter are
		// counted. For example, one COMPLETED task and two NONE tasks give " Tasks: 3
		// Completed: 1    Partial: 0    Not started: 2".
		String retval = " Tasks: ";
		
			// Count type of tasks
			
		int total = 0;
		int done = 0;
		int partial = 0;
		int notStarted = 0;
		for (int lp=0; lp<tasks.size(); lp++) {
			workTask tsk = tasks.elementAt(lp);
			boolean valid = true;
			if (filterStr != null) {
				valid = tsk.target.equals(filterStr);
			}
			if (valid) {
				total++;
				switch (tsk.status) {
					case COMPLETED :
								done++;
								break;
					case PARTIAL :
								partial++;
								break;
					case NONE :
								notStarted++;
								break;
				}
			}
		}
		retval = retval + total;
		retval = retval + "    Completed: " + done;
		retval = retval + "    Partial: " + partial;
		retval = retval + "    Not started: " + notStarted;
		
		return retval;
	}
	//
	//---------------------------------------- setFilename ---------------------------------
	//	
	public void setFilename(String fName) {
		// Changes only the name the next save writes to; nothing is reloaded.
		filename = fName;
	}
	//
	//---------------------------------------- getFilename --------------------------------
	//	
	public String getFilename() {
		return filename;
	}

}
