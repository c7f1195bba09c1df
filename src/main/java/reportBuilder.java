/*
 * Shows loaded pipeline event files, or cross-profile files in profile mode, as a sortable table
 * and turns that data into exports, reports, graphs and video output. The user chooses the
 * columns, the primary event codes, anomaly status and risk filters, four numeric thresholds and
 * an easting/northing box. Event and profile lists are added through addEventFile and addXPFile,
 * and populateTable rebuilds the table model from the shared columns, codesSelected and filter
 * fields, so every control that changes them ends by calling it. Spreadsheet, CSV, HTML, clipboard
 * and still-grab output read the table in its current view order, while shapefile, KML, GPX,
 * position records, abstracts, statistics, RTF script reports and graphs read the loaded lists
 * directly. Script reports must process event sets from index 0 upward, because the first set
 * resets running totals that later sets add to, and video work runs ffmpeg as a separate process,
 * the longer jobs on background threads.
 */
import data.anomList;
import data.anomaly;
import data.dataFile;
import data.dataFileList;
import data.dataSheet;
import data.dsList;
import data.eCodes;
import data.ecode;
import data.event;
import data.eventList;
import data.videoFile;
import data.videoList;
import data.xprofile;
import data.xprofileList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.DefaultRowSorter;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;

import utils.HtmlSelection;
import utils.StreamGobbler;
import utils.dvCore;
import utils.prefs;


/**
 * Class to maintain and generate reports
 */

/**
 * What to display; text or simple data display and printed output
 */


@SuppressWarnings("serial")
public class reportBuilder extends JFrame implements ActionListener, WindowListener {
		
	/**
	 * Every button registers this frame as its listener, and actionPerformed tells them apart by
	 * comparing the event source with each field. A new button therefore needs both a field here
	 * and a matching branch there, or its clicks are silently ignored.
	 */
	private JButton filterBtn, updateBtn, scriptBtn, videoBtn, vidOverlayBtn, boxBtn, clipsBtn;
	private JButton copyBtn, exportBtn, abstractsBtn, visBtn, statsBtn, stillsBtn;
	private JButton saveTemplateBtn, graphsBtn;
	private JLabel rowLbl;
	/**
	 * Both boxes are read by doReportFilter on every populateTable call and are written to and
	 * read from report format files. They are placed in the window only in event mode outside
	 * simple mode; elsewhere they exist but stay unticked, so they never filter.
	 */
	private JCheckBox justStartsChk, anomsOnlyChk;
	/**
	 * Entry 0 is a fixed heading. Entry i above 0 corresponds to row i-1 of formatNames, in the
	 * order getRepTemplates added them, which is how the selection branch finds the file to load.
	 */
	private JComboBox templateChoice;
	//Table of columns.
	private JTable table, colsTable, codesTable;
	//Table model of columns.
	private DefaultTableModel tableModel, colsTableModel, codesTableModel;
	/**
	 * Static formatters shared by every window. The date renderer uses sdfDate only for a column
	 * headed exactly Date, and sdfTime for any other Date cell, such as Time or Time (end of
	 * pair).
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yy");
	private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
	private DateCellRenderer dateCellRenderer;
	private CellRenderer cellRenderer;
	// false = profile mode
	// divert if in event mode
	private boolean eventMode = true;
	/**
	 * True when the main screen is the simple-mode class. It swaps in the speed and heart-rate
	 * column set, leaves out the inspection controls (filter, abstracts, statistics, box, graphs,
	 * script, check boxes) and makes addEventFile compute speeds and headings.
	 */
	private boolean simple = false;
	// Instance variables
	private String asset;
	/**
	 * columnNames lists every column offered in the Columns tab; columns is the subset shown now,
	 * in columnNames order once chosen in the tab. priCodes holds every primary code short name
	 * and codesSelected the ticked ones, which isCodeEnabled tests against.
	 */
	private String[] columnNames, columns, filterColumns, priCodes, codesSelected;
	/**
	 * Overwritten with the current year in the constructor. It is the year passed to the save
	 * dialogs and used for the report and template directories.
	 */
	private int thisYear = 2015;
	/**
	 * One anomaly list per distinct type and year among the loaded event files, created by
	 * addEventFile and found with findAnoms. populateTable relies on every loaded file having one,
	 * and windowDeactivated clears and nulls it.
	 */
	private Vector<anomList> anomDBs;
	// list of event lists
	private Vector<eventList> events;
	private Vector<xprofileList> profiles;
	// filter variables
	private String filtAndOr = "And";
	/**
	 * The text not set switches a filter off. Otherwise doReportFilter compares these with an
	 * anomaly's status and recommended status ignoring case, and a filter of open also accepts any
	 * status the anomaly itself reports as open.
	 */
	private String filtStatus = "not set";
	private String filtRecStatus = "not set";
	/**
	 * Four parallel filter slots. filtColumn names a field from filterColumns, where not set turns
	 * the slot off; filtType holds > or another value treated as less than; values holds the
	 * threshold.
	 */
	private String[] filtColumn = {"not set", "not set", "not set", "not set"};
	private String[] filtType = {">", ">", ">", ">"};
	/**
	 * Zero disables risk filtering. A positive level keeps only events with an anomaly whose risk
	 * index is at least this level, and makes populateTable add an Anomaly: Risk column if none is
	 * shown.
	 */
	private int riskFilterLevel = 0;
	/**
	 * Model index of the last shown column whose name contains Risk, or -1 when none does.
	 * populateTable sets it and CellRenderer paints that column's cells in the anomaly's risk
	 * colour.
	 */
	private int riskColumn = -1;
	private double[] values = {0,0,0,0};
	// report format variables
	private String reportDescription = "";
	/**
	 * Row i holds the file name of a saved format and the asset subdirectory it came from, null
	 * for the shared directory, matching combo entry i+1. There is room for 100 formats across
	 * both directories.
	 */
	private String[][] formatNames = new String[100][2];
	/**
	 * Static, so the client-code choice in the graph dialog carries over to later windows. The
	 * constructor turns it on from the client name, and callGraphExport writes back the user's
	 * choice.
	 */
	private static boolean graphStatoil = false;
	//Total parameters for the whole inspection
	private int numSpansTot = 0;
	private int numASpansTot = 0;
	private int numAnomsTot = 0;
	private int numOpenAnoms = 0;
	private int numSectionsTot = 0;
	private int numDebTot = 0;
	private int numADebTot = 0;
	private int numFeatureTot = 0;
	private int numDamTot = 0;
	private int numADamTot = 0;
	private int numAnodeTot = 0;
	private int numIntervTot = 0;
	private double spanLengthTot = 0;
	private double exposeLengthTot = 0;
	private double surveyLengthTot = 0;
	private double numFJtot = 0;
	/**
	 * Sentinels beyond any real coordinate, so the first file's extent replaces them in
	 * addEventFile; later files only widen the box.
	 */
	private double minE = 100000000;
	private double minN = 100000000;
	private double maxE = -100000000;
	private double maxN = -100000000;
	/**
	 * The box the E/N filter applies while filterEN is true. addEventFile resets it to the full
	 * extent of all loaded files, and doBoxFilter replaces it with the bounds the user enters.
	 */
	private double fminE = 0;
	private double fminN = 0;
	private double fmaxE = 0;
	private double fmaxN = 0;
	private boolean filterEN = false;
	final Color tableAlternate = new Color(233,233,233);
	final Color tableSelected = new Color(57,105,138);
	
	/** Bathymetry data table */
	private Vector bathyList;

	/**
	 * Crude class that provides data storage for bathymetry.
	 */
	class bathyRecord {
		/**
		 * KP is in kilometres, since slopes multiply KP differences by 1000 against depths in
		 * metres. dob stays 0 when a table row or file line supplies none.
		 */
		double kp, depth, dob;
	}
	
	/**
	 * Renders Date values of the Date and Time columns with the same stripes and selection colours
	 * as CellRenderer; any value that is not a Date renders blank.
	 */
	public class DateCellRenderer extends JLabel implements TableCellRenderer {
		
		public DateCellRenderer() {
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object val, boolean selected, boolean focus, int row, int col) {
			if (selected) {
				setBackground(tableSelected);
				setForeground(Color.white);
			}
			else {
				// Stripes use the view row, so they keep alternating whatever the sort order.
				if (row%2==0) setBackground(Color.white);
				else setBackground(tableAlternate);
				setForeground(Color.black);
			}
			
			TableModel tm = table.getModel();
			// Rows and columns are mapped from view to model because sorting and dragging
			// reorder them.
			Object obj = tm.getValueAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(col));
			if (obj instanceof java.util.Date) {
				Date date = (Date)tm.getValueAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(col));
				if (date!=null) {
					// getColumnName takes a view index, so the format choice follows the header
					// the user sees even after columns are dragged.
					if (table.getColumnName(col).equals("Date")) setText(sdfDate.format(date));
					else setText(sdfTime.format(date));
				}
				else setText("");
			}
			else setText("");
			
			return this;
		}
		
	}

	/**
	 * Renders every non-date cell as plain text with alternating stripes, and in the risk column
	 * uses the anomaly's risk colour as background when one exists.
	 */
	public class CellRenderer extends JLabel implements TableCellRenderer {
		public CellRenderer() {
			setOpaque(true);
		}
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			TableModel tm = table.getModel();
			Object obj = tm.getValueAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
			// The text is read from the model through converted indices rather than from the value
			// argument; a null value shows as empty.
			setText(obj!=null ? obj + "" : "");
			
			if(isSelected==false) {
				setForeground(Color.black);
				// riskColumn is a model index, so the view column is converted before comparing.
				if (table.convertColumnIndexToModel(column) == riskColumn) {
					try {
						Color riskCol = null;
						// Risk text of one character or less, or a risk with no colour, falls back
						// to the stripe. If the value is not a String the exception is swallowed
						// and the background keeps its previous colour.
						String risk = (String)table.getValueAt(row, column);
						if (risk.length() > 1) riskCol = anomaly.getRiskColour(risk);
						if (riskCol != null) setBackground(riskCol);
						else if (row%2==0) setBackground(Color.white);
						else setBackground(tableAlternate);
					}
					catch (Exception ex) {}
				}
				else if (row%2==0) setBackground(Color.white);
				else setBackground(tableAlternate);
				setForeground(Color.black);
			}
			else {
				setForeground(Color.white);
				setBackground(tableSelected);
			}
			return this;
		}
	}
	

	
	/**
	 * doXPs true starts profile mode, otherwise event mode; asst names the asset whose directories
	 * hold templates, reports and anomaly lists. The controls are built first, then the template
	 * list, table and column selections are filled, so files added after construction appear only
	 * once populateTable is called again.
	 */
	public reportBuilder(String asst, boolean doXPs) {
		eventMode = !doXPs;
		asset = asst;
		anomDBs = new Vector<anomList>();
		events = new Vector<eventList>();
		profiles = new Vector<xprofileList>();
		// Simple mode depends only on the class of the main screen, checked once here.
		simple = dvCore.mainScreen instanceof goProMain;
		
		Date now = new Date();
		// Date.getYear counts from 1900, so a value of 115 becomes 2015.
		thisYear = now.getYear() + 1900;
		
		// Graph preferences left unset by earlier runs get defaults under the program's codebase.
		if (prefs.graphTemplate == null) prefs.graphTemplate = dvCore.codebase + "system/graphTemplate.rtf";
		if (prefs.graphBathyFile == null) prefs.graphBathyFile = dvCore.codebase;
		
		if (eventMode) {
			columns = new String[] { "Filename", "Event Code", "KP", "Date", "Time", "Anomaly", "Depth", "Comments" };
			if (eCodes.getClient().contains("remier")) columnNames = new String[] { "Filename", "Event Code", "KP", "Date", "Time", "Easting", "Northing",
						"DCC", "SD", "Anomaly", "Depth", "Depth of Bury",
						"Cover local", "Cover MSB", "CP contact", "CP continuous", "Distance from pipe", "Dim.X", "Dim.Y", "Dim.Z", "Span height",
						"Span length", "Location", "Comments", "Anomaly: IMC Status", "Anomaly: TA Status", "Anomaly: Description",
						"Anomaly: Assessment", "Anomaly: SubAssess", "Anomaly: Appr.By", "Anomaly: Appr.Date",
						"Anomaly: Assessor", "Anomaly: Review Date", "Anomaly: Modified Date", "Anomaly: Report.Ref", "Anomaly: Asses.Ref",
						"Anomaly: Anomaly.Ref", "Anomaly: ROV hazard", "Anomaly: Risk", "Anomaly: Source", "Anomaly: Old number",
						"Anomaly: NumPics", "Anomaly: PicNames" };
			// Simple mode reuses event fields for its own columns: getCellValue returns bathy for
			// Height, coverLocal for Heart rate and coverMSB for Cadence.
			if (simple) {
				columnNames = new String[] { "Filename", "Event Code", "KP", "Date", "Time", "Easting", "Northing",
						"Latitude", "Longitude", "Anomaly", "Height", "Heart rate", "Cadence", "Dim.X", "Dim.Y", "Dim.Z", "Speed(m/s)", "Speed(mph)", "Speed(km/h)", "Comments" };
				columns = new String[] { "Filename", "Event Code", "KP", "Date", "Time", "Height", "Comments", "Speed(m/s)" };
			}
			else columnNames = new String[] { "Filename", "Event Code", "KP", "Date", "Time", "Easting",
							"Northing", "Latitude", "Longitude", "DCC", "SD", "Anomaly", "Depth", "Depth of Bury",
							"Cover local", "Cover MSB", "CP contact", "CP continuous", "Distance from pipe", "Dim.X", "Dim.Y", "Dim.Z", "Span height",
							"Span length", "Location", "Comments", "KP (end of pair)", "Time (end of pair)", "Easting (end of pair)", "Northing (end of pair)", "DCC (end of pair)", "Depth (end of pair)", "CP continuous (end of pair)",
							"Anomaly: Status", "Anomaly: Rec.Status", "Anomaly: Description",
							"Anomaly: Assessment", "Anomaly: SubAssess", "Anomaly: Appr.By", "Anomaly: Appr.Date",
							"Anomaly: Assessor", "Anomaly: Review Date", "Anomaly: Modified Date", "Anomaly: Report.Ref", "Anomaly: Asses.Ref",
							"Anomaly: Anomaly.Ref", "Anomaly: Category", "Anomaly: Risk", "Anomaly: Source",
							"Anomaly: NumPics", "Anomaly: PicNames" };
		} else {
			// Profile mode fills cells through getXPCellValue, with Filename taken from the
			// profile list's name.
			columns = new String[] { "Filename", "KP", "Date", "Time", "Top of Pipe", "Depth of Bury" };
			columnNames = new String[] { "Filename", "KP", "Date", "Time", "Easting",
					"Northing", "Top of Pipe", "Depth of Bury", "Depth of Lowering", "Mean Seabed", "Bottom of Trench" };
		}
		// Each name after not set must match a branch in doReportFilter's column test for the slot
		// to filter on the intended field.
		filterColumns = new String[] { "not set", "KP", "DCC", "SD", "Depth", "Depth of Bury",
				"CP contact", "CP continuous", "Dim.X", "Dim.Y", "Dim.Z", "Span height", "Span length", "Anomaly risk" };
		
		// The client name is lower-cased once so the graph option below matches it regardless of
		// case.
		String client = eCodes.getClient().toLowerCase();
		if (client.contains("statoil") )
		{
			graphStatoil = true;
		}
		
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
			
		this.setLayout(gridBag);
		this.setTitle("DataVerse");
		if (simple) this.setTitle("Terra-DV");
		this.setResizable(true);
		this.setSize(1000,500);
		this.setMinimumSize(new Dimension(800,300));
		// A random offset of up to 100 pixels each way keeps several report windows from opening
		// exactly on top of each other.
		this.setLocation(100+(int)(100.0*Math.random()),75+(int)(100.0*Math.random()));
	
		// Negative side insets trim button padding in the full layout; simple mode, with fewer
		// buttons, uses positive padding instead.
		Insets margin = new Insets(0, -4, 0, -4);
		if (simple) margin = new Insets(2,4,2,4);
		// One GridBagLayout and one GridBagConstraints serve every panel. setConstraints copies
		// the constraints for each component, so c can be changed freely before the next one is
		// placed.
		c.weighty = 1000;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 1;
	
		JPanel topFrame = new JPanel();
		topFrame.setLayout(gridBag);
			    
		// Table
	    table = new JTable();
	    table.setFillsViewportHeight(true);
	    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    // The column class comes from row 0, so the sorter compares Doubles and Integers
	    // numerically and Dates chronologically. An empty model or a null first cell raises an
	    // exception and falls back to Object. No cell is editable.
	    tableModel = new DefaultTableModel() {
	    	public Class getColumnClass(int column) {
	            try {
	            	return getValueAt(0, column).getClass();
	            } catch (Exception e) {
	            	return Object.class;
	            }
	        }
	    	public boolean isCellEditable(int row, int column) {
	            return false;
	        }
	     };
	    // With automatic sorter creation on, every setModel call in populateTable installs a fresh
	    // TableRowSorter, so a sort order set by the user or by the export branch lasts only until
	    // the next repopulation.
	    RowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
	    table.setRowSorter(sorter);
		
	    table.setAutoCreateRowSorter(true);
	    
		dateCellRenderer = new DateCellRenderer();
		cellRenderer = new CellRenderer();
	    
	    JScrollPane scrollPane = new JScrollPane(table);
	    // The table takes most of the width; the right-hand panel, with a weightx of 12, gets the
	    // remainder.
	    c.weightx = 100;
	    c.gridwidth = 1;
	    gridBag.setConstraints(scrollPane, c);
	    topFrame.add(scrollPane);
	    
	    
	    // Columns to display
		JPanel colsFrame = new JPanel();
		colsFrame.setLayout(gridBag);
		
	    colsTable = new JTable();
	    colsTable.setFillsViewportHeight(true);
	    colsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    colsTableModel = new DefaultTableModel() {
	    	public boolean isCellEditable(int row, int column) {
	            return false;
	        }
	     };
	    // Stripes and selection colours match the main table's renderers.
	    colsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
	          public Component getTableCellRendererComponent(JTable table,
	        	      Object value, boolean isSelected, boolean hasFocus,
	        	      int row, int column) {
	        	    Component c = super.getTableCellRendererComponent(
	        	                table, value, isSelected, hasFocus, row, column);
	            if (!isSelected) {
	                c.setForeground(Color.black);
	                c.setBackground((row % 2 == 0) ? Color.white : tableAlternate);
	            } else {
	                c.setForeground(Color.white);
	                c.setBackground(tableSelected);
	            }
	            return c;
	          }
	        });
	     colsTable.setModel(colsTableModel);
	     // Every offered column becomes one row; displayColumnSels later selects the rows named in
	     // columns.
	     colsTableModel.addColumn("Columns");
	     String[] row = new String[1];
	     for (int lp=0;lp<columnNames.length;lp++) {
	    	 row[0] = columnNames[lp];
	    	 colsTableModel.addRow(row);
	     }
	     
	     JScrollPane colsScrollPane = new JScrollPane(colsTable);
	     // A tiny preferred size lets the grid weights, not the list length, decide the pane's
	     // size.
	     colsScrollPane.setPreferredSize(new Dimension(1,1));
	     c.weightx = 100;
	     c.weighty = 1000;
	     // The pane fills the rest of its row and column.
	     c.gridheight = GridBagConstraints.REMAINDER;
	     c.gridwidth = GridBagConstraints.REMAINDER;
	     gridBag.setConstraints(colsScrollPane, c);
	     colsFrame.add(colsScrollPane);
	     
	     // Codes to display
		JPanel codesFrame = new JPanel();
		codesFrame.setLayout(gridBag);
	     
	    codesTable = new JTable();
	    codesTable.setFillsViewportHeight(true);
	    codesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    codesTableModel = new DefaultTableModel() {
	    	public boolean isCellEditable(int row, int column) {
	            return false;
	        }
	     };
	    codesTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
	          public Component getTableCellRendererComponent(JTable table,
	        	      Object value, boolean isSelected, boolean hasFocus,
	        	      int row, int column) {
	        	    Component c = super.getTableCellRendererComponent(
	        	                table, value, isSelected, hasFocus, row, column);
	            if (!isSelected) {
	                c.setForeground(Color.black);
	                c.setBackground((row % 2 == 0) ? Color.white : tableAlternate);
	            } else {
	                c.setForeground(Color.white);
	                c.setBackground(tableSelected);
	            }
	            return c;
	          }
	        });
	     codesTable.setModel(codesTableModel);
	     codesTableModel.addColumn("Primary Codes");
	     // Both arrays are sized to the number of primary codes, and the loop below fills them in
	     // the order eCodes lists its codes, skipping null and non-primary entries.
	     priCodes = new String[eCodes.getNumPrimaries()];
	     codesSelected = new String[eCodes.getNumPrimaries()];
	     ListSelectionModel selectionModel = codesTable.getSelectionModel();
	     int tableRow = 0;
	     for (int lp=0;lp<eCodes.getSize();lp++) {
	    	 ecode code = eCodes.getCode(lp);
	    	 if (code != null && code.isPrimary()) {
	    		 codesSelected[tableRow] = code.shortName();
	    		 priCodes[tableRow++] = code.shortName();
	    		 row[0] = code.shortName();
	    		 codesTableModel.addRow(row);
	    	 }
	     }
	     // All primary codes start selected
	     selectionModel.addSelectionInterval(0, codesTable.getRowCount()-1);
	     
	     scrollPane = new JScrollPane(codesTable);
	     c.weighty = 1;
	     c.gridwidth = GridBagConstraints.REMAINDER;
	     c.gridheight = GridBagConstraints.REMAINDER;
	     gridBag.setConstraints(scrollPane, c);
	     codesFrame.add(scrollPane);
	    

		JPanel rightFrame = new JPanel();
		rightFrame.setLayout(gridBag);
	    
		// The Codes tab exists only in event mode; in profile mode the code list stays fully
		// selected, which keeps the Update check satisfied.
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Columns", colsFrame);
		if (eventMode) tabs.addTab("Codes", codesFrame);
		
		 c.gridheight = 1;
	    c.weighty = 1000;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridBag.setConstraints(tabs, c);
	    rightFrame.add(tabs);

	    anomsOnlyChk = new JCheckBox("Anomalies only", false);
		c.weighty = 1;
		gridBag.setConstraints(anomsOnlyChk, c);
	    // The two boxes are created in every mode so doReportFilter and the format files can read
	    // them, but they are shown only where they apply.
	    if (eventMode && !simple) rightFrame.add(anomsOnlyChk);

	    justStartsChk = new JCheckBox("Starts of pairs only", false);
		gridBag.setConstraints(justStartsChk, c);
	    if (eventMode && !simple) rightFrame.add(justStartsChk);
	    
	    updateBtn = new JButton("Update");
		updateBtn.setToolTipText("Apply changes from column or code selections");
		gridBag.setConstraints(updateBtn, c);
		updateBtn.setMargin(margin);
		updateBtn.addActionListener(this);
	    rightFrame.add(updateBtn);
	    
	    c.gridheight = GridBagConstraints.REMAINDER;
	    c.weightx = 12;
	    c.weighty = 1000;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridBag.setConstraints(rightFrame, c);
	    // A preferred width of 120 pixels keeps the column and code lists narrow beside the main
	    // table.
	    rightFrame.setPreferredSize(new Dimension(120,1));
	    topFrame.add(rightFrame);
	    
	    c.gridheight = 1;	    
	    c.weightx = 1;
	    c.weighty = 1000;
	    c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(topFrame, c);
		this.add(topFrame);
	    
		visBtn = new JButton("Visualise");
		visBtn.setToolTipText("View selected table row graphically");
		c.weighty = 1;
		c.gridwidth = 1;
		gridBag.setConstraints(visBtn, c);
		visBtn.setMargin(margin);
		visBtn.addActionListener(this);
	    this.add(visBtn);

		filterBtn = new JButton("Filter");
		filterBtn.setToolTipText("Filter based on data values and properties");
		gridBag.setConstraints(filterBtn, c);
		filterBtn.setMargin(margin);
		filterBtn.addActionListener(this);
	    // Filter, Abstracts, Statistics, E/N Box, Graphs and Run Script are added only in event
	    // mode outside simple mode; the other buttons appear in every mode.
	    if (eventMode && !simple) this.add(filterBtn);
	    
		exportBtn = new JButton("Export");
		exportBtn.setToolTipText("Export data to ASCII, Excel, Shape, KML, GPX and other formats");
		gridBag.setConstraints(exportBtn, c);
		exportBtn.setMargin(margin);
		exportBtn.addActionListener(this);
	    this.add(exportBtn);
	    
		abstractsBtn = new JButton("Abstracts");
		abstractsBtn.setToolTipText("Generate Excel summary spreadsheet");
		gridBag.setConstraints(abstractsBtn, c);
		abstractsBtn.setMargin(margin);
		abstractsBtn.addActionListener(this);
	    if (eventMode && !simple) this.add(abstractsBtn);
	    
		statsBtn = new JButton("Statistics");
		statsBtn.setToolTipText("Perform basic statistics");
		gridBag.setConstraints(statsBtn, c);
		statsBtn.setMargin(margin);
		statsBtn.addActionListener(this);
	    if (eventMode && !simple) this.add(statsBtn);

		boxBtn = new JButton("E/N Box");
		boxBtn.setToolTipText("Filter data based on position");
		gridBag.setConstraints(boxBtn, c);
		boxBtn.setMargin(margin);
		boxBtn.addActionListener(this);
	    if (eventMode && !simple) this.add(boxBtn);
	    
		graphsBtn = new JButton("Graphs");
		graphsBtn.setToolTipText("Generate graphs of exposure, span and long profile");
		gridBag.setConstraints(graphsBtn, c);
		graphsBtn.setMargin(margin);
		graphsBtn.addActionListener(this);
	    if (eventMode && !simple) this.add(graphsBtn);
	    
		scriptBtn = new JButton("Run Script");
		scriptBtn.setToolTipText("Generate complex reports from a template");
		gridBag.setConstraints(scriptBtn, c);
		scriptBtn.setMargin(margin);
		scriptBtn.addActionListener(this);
	    if (eventMode && !simple) this.add(scriptBtn);
	    
		videoBtn = new JButton("Video");
		videoBtn.setToolTipText("View video for selected table row");
		gridBag.setConstraints(videoBtn, c);
		videoBtn.setMargin(margin);
		videoBtn.addActionListener(this);
	    this.add(videoBtn);
	    
		stillsBtn = new JButton("Stills");
		stillsBtn.setToolTipText("Grab video image for each table row");
		gridBag.setConstraints(stillsBtn, c);
		stillsBtn.setMargin(margin);
		stillsBtn.addActionListener(this);
	    this.add(stillsBtn);
	    
		clipsBtn = new JButton("Video Clips");
		clipsBtn.setToolTipText("Make a highlights video");
		gridBag.setConstraints(clipsBtn, c);
		clipsBtn.setMargin(margin);
		clipsBtn.addActionListener(this);
	    this.add(clipsBtn);
	    
		vidOverlayBtn = new JButton("Video Overlay");
		vidOverlayBtn.setToolTipText("Overlay navigation data on video");
		gridBag.setConstraints(vidOverlayBtn, c);
		vidOverlayBtn.setMargin(margin);
		vidOverlayBtn.addActionListener(this);
	    this.add(vidOverlayBtn);
	    
		copyBtn = new JButton("Copy");
		copyBtn.setToolTipText("Copy selected table rows to Windows clipboard");
		gridBag.setConstraints(copyBtn, c);
		copyBtn.setMargin(margin);
		copyBtn.addActionListener(this);
	    this.add(copyBtn);
	    
	    rowLbl = new JLabel();
	    // A large weightx makes the row count label take spare width, pushing the template
	    // controls to the right.
	    c.weightx = 500;
	    gridBag.setConstraints(rowLbl, c);
	    this.add(rowLbl);
	    
	    templateChoice = new JComboBox();
	    c.weightx = 1;
	    gridBag.setConstraints(templateChoice, c);
	    templateChoice.addActionListener(this);
	    this.add(templateChoice);
	    
	    saveTemplateBtn = new JButton("Save Template");
	    saveTemplateBtn.setToolTipText("Save current report format as a template");
	    // REMAINDER ends the button row; the template save button is the last component of the
	    // frame.
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    c.gridheight = GridBagConstraints.REMAINDER;
	    gridBag.setConstraints(saveTemplateBtn, c);
	    saveTemplateBtn.setMargin(margin);
	    saveTemplateBtn.addActionListener(this);
	    this.add(saveTemplateBtn);
		
		// This order matters: getRepTemplates fills templateChoice, populateTable needs columns
		// and both check boxes, and displayColumnSels needs the rows of colsTableModel, all built
		// above.
		getRepTemplates();
		populateTable();
		displayColumnSels();
		// The window listener's deactivation handler releases the loaded data once the frame is
		// hidden.
		addWindowListener(this);
	}

	// process events as they occur
	public void actionPerformed(ActionEvent evt) 
	{
		// export button
		if (evt.getSource() == exportBtn)
		{
			// Export, Visualise, Video Clips, Video Overlay, Stills, Copy and Video are refused in
			// a restricted version by showing the security dialog and returning before any work is
			// done.
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			// see if we have a Filename column
			// and if so, is it sorted first?
			int flCol = findColumn("Filename");
			// findColumn returns view indices of the shown headers, or -1 when a column is not in
			// the table.
			int kpCol = findColumn("KP");
			boolean multiFile = false;
			
			// do not do this if we only have one file
			if(profiles.size() > 1 || events.size() > 1)
			{		
				// The question is asked only when more than one event or profile file is loaded;
				// with one file, export goes to a single file.
				int reply = JOptionPane.showConfirmDialog(this,"Multiple files loaded, export to single file? (No creates multiple files)", "DataVerse Export",JOptionPane.YES_NO_CANCEL_OPTION);

				if (reply == JOptionPane.CANCEL_OPTION)
					return;

				// YES is 0 and NO is 1, so only NO splits the export by file; closing the dialog
				// gives -1 and also exports to one file.
				multiFile = (reply == 1);
			}

			// multi-file OK, set the sort order of the table accordingly
			if(multiFile)
			{
				if (flCol == -1)
				{
					JOptionPane.showMessageDialog(null,"For multi-file export to work you must have the Filename column selected.", "DataVerse",JOptionPane.ERROR_MESSAGE);
					return;
				}

				// ok, sort by filename/kp
				DefaultRowSorter sorter = ((DefaultRowSorter)table.getRowSorter());
				ArrayList sortKeys = new ArrayList();
				sortKeys.add( new RowSorter.SortKey(flCol,SortOrder.ASCENDING));
				if (kpCol != -1)
					sortKeys.add( new RowSorter.SortKey(kpCol,SortOrder.ASCENDING));
				sorter.setSortKeys(sortKeys);
				sorter.sort();
			}
			
			// show the export dialog for a filename
			String saveTypes="Excel files, xls, CSV files, csv, HTML files, html, Shape files, shp, GPS Exchange Format GPX, gpx, Keyhole Markup Language KML, kml";
			// The save dialog reads the types as description and extension pairs. KML and GPX are
			// dropped for several profiles because those two exporters write event lists.
			if(profiles.size() > 1)
				// multiple profiles - no GPX or KML export
				saveTypes = "Excel files, xls, CSV files, csv, HTML files, html, Shape files, shp";
			
			String filename = dvCore.getSaveFilename(asset,"Export Report", thisYear, saveTypes);
			if (filename != null)
			{
				// The chosen extension alone picks the exporter; any extension not matched goes to
				// the CSV dialog.
				if (filename.toLowerCase().endsWith("xls"))
					exportTableToExcel(filename, table,multiFile);
				else if (filename.toLowerCase().endsWith("html"))
					exportTableToHTML(filename, table,multiFile);
				else if (filename.toLowerCase().endsWith("kml"))
				{
					if (multiFile == true)
					{
						JOptionPane.showMessageDialog(null,"Multi-file merging not supported for KML files.", "DataVerse",JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					exportTableToKML(filename, table);
				}
				else if (filename.toLowerCase().endsWith("gpx"))
				{
					if (multiFile == true)
					{
						JOptionPane.showMessageDialog(null,"Multi-file merging not supported for GPX files.", "DataVerse",JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					exportTableToGPX(filename,table);
	
				}
				else if (filename.toLowerCase().endsWith("shp"))
				{
					if (multiFile == true)
					{
						JOptionPane.showMessageDialog(null,"Multi-file merging not supported for Shape files.", "DataVerse",JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// polyline or individual fixes?
					String [] options = {"Polyline","Fixes"};
					// Option index 0 is Polyline and 1 Fixes, passed on as the shape type; closing
					// the dialog passes -1. Lat/Long is used only when the second reply is 1.
					int reply = JOptionPane.showOptionDialog(null,"Export as polyline or individual fixes?", "DataVerse", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

					// E/N or lat/long?
					String [] options2 = {"E/N","Lat/Long"};
					int reply2 = JOptionPane.showOptionDialog(null,"Use E/N or Lat/Long?", "DataVerse", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options2, options2[0]);

					exportTableToShapefile(filename,table,reply,reply2==1);
				}
				else
				{
					// CSV for Excel, or the loaded positions as UKOOA P1/90
					reportExportDialog red = new reportExportDialog(filename);
					// doUKOOA selects the position-record export, which ignores the table and the
					// multi-file choice and writes every loaded event; otherwise the table goes to
					// CSV at the path the dialog returns.
					red.setVisible(true);
					if (red.okPressed() && red.doUKOOA())
						exportTableToUKOOA(red.getOutput());
					else if (red.okPressed())
						exportTableToCSV(red.getOutput(), table,multiFile);
				}
			}
			// Hiding and showing the frame again brings it back in front after the dialogs; the
			// same pair follows most actions below.
			setVisible(false); setVisible(true);
		}

		// visualiser
		if (evt.getSource() == visBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			callVisualiser();
			setVisible(false); setVisible(true);
		}
		
		// abstracts button
		if (evt.getSource() == abstractsBtn)
		{
			// Abstracts and statistics are not gated by the full-version check.
			String filename = dvCore.getSaveFilename(asset,"Export Abstracts", thisYear, "Excel files, xls");
			if (filename != null)
				createAbstracts(filename);
			setVisible(false); setVisible(true);
		}

		// highlights video button
		if (evt.getSource() == clipsBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			makeHighlightsVideo();
			setVisible(false); setVisible(true);
		}
		
		// video overlay
		if (evt.getSource() == vidOverlayBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			doVideoOverlay();
			setVisible(false); setVisible(true);
		}
		
		// filter by box
		if (evt.getSource() == boxBtn)
		{
			doBoxFilter();
			setVisible(false); setVisible(true);
		}
		
		
		// grab video stills
		if (evt.getSource() == stillsBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}
		
			// grabStills runs its own thread and shows its own result, so no refresh follows here.
			grabStills();
		}
		
		// export statistics button
		if (evt.getSource() == statsBtn)
		{
			String filename = dvCore.getSaveFilename(asset,"Export statistics", thisYear, "CSV files, csv");
			if (filename != null)
				createStatistics(filename);
			setVisible(false); setVisible(true);
		}
		
		// script export
		if (evt.getSource() == scriptBtn)
		{
			doScriptReport();
			setVisible(false); setVisible(true);
		}
		
		// update columns button
		if (evt.getSource() == updateBtn)
		{
			// Both lists must keep at least one selected row. The codes check applies in profile
			// mode too, where the hidden code list stays fully selected.
			if(colsTable.getSelectedRowCount() == 0)
			{
				JOptionPane.showMessageDialog(null,"No columns selected.", "DataVerse",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if(codesTable.getSelectedRowCount() == 0)
			{
				JOptionPane.showMessageDialog(null,"No event codes selected.", "DataVerse",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// create a new column model
			columns = new String[colsTable.getSelectedRowCount()];
			
			// getSelectedRows returns rows in ascending order, so the shown columns follow the
			// order of the Columns list, not the order in which they were clicked.
			int [] chosen = colsTable.getSelectedRows();
			for(int lp=0;lp<colsTable.getSelectedRowCount();lp++)
				columns[lp] = (String)colsTable.getValueAt(chosen[lp],0);
			
			// and codes to filter against
			codesSelected = new String[codesTable.getSelectedRowCount()];
			chosen = codesTable.getSelectedRows();
			for(int lp=0;lp<codesTable.getSelectedRowCount();lp++)
				codesSelected[lp] = (String)codesTable.getValueAt(chosen[lp],0);
				
			populateTable();
		}

		// filter button
		if (evt.getSource() == filterBtn)
		{
			// The dialog is seeded with the current filter state, so cancelling leaves every field
			// as it was.
			reportSetupDialog rsd = new reportSetupDialog(filterColumns,riskFilterLevel);
			rsd.setFilterParams(filtAndOr,filtStatus, filtRecStatus, filtColumn,filtType,values);
		
			rsd.setModal(true);
			rsd.setVisible(true);     
			setVisible(false); setVisible(true);

			if (rsd.okPressed())
			{
				// and load the new filter settings
				for(int lp=0;lp<4;lp++)
				{
					// Each of the four slots is copied back, including any set to not set, which
					// switches that slot off.
					filtColumn[lp] = rsd.getField(lp);
					filtType[lp] = rsd.getType(lp);
					values[lp] = rsd.getValue(lp);
				}
				
				// get the status settings
				filtStatus = rsd.getStatus();
				filtRecStatus = rsd.getRecStatus();
				filtAndOr = rsd.getAndOr();
				riskFilterLevel = rsd.getRiskLevel();
				
				// and repopulate the table
				populateTable();
			}
		}
		
		// graphs button
		if (evt.getSource() == graphsBtn)
		{
			callGraphExport();
			setVisible(false); setVisible(true);
		}
		
		// template choice in the drop-down box
		if (evt.getSource() == templateChoice)
		{
			// getRepTemplates fires this branch while rebuilding the box; the emptied box gives -1
			// and the heading gives 0, so both return without loading a format.
			int index = templateChoice.getSelectedIndex();
			if(index <= 0)
				return;
			
			// get the directory for this asset
			String path = dvCore.getDirectory(asset,dvCore.filetypes.REP_FMT,-1,formatNames[index-1][1],false);
			// Column 1 of formatNames picks the asset subdirectory, or the shared directory when
			// null, matching where getRepTemplates found the file. populateTable runs even if
			// loading failed, with whatever fields were read before the error.
			loadReportFormat(path+formatNames[index-1][0]);
			populateTable();
		}

		// save as button
		if (evt.getSource() == saveTemplateBtn)
		{
			saveReportFormatDialog srfd = new saveReportFormatDialog(asset);
			srfd.setModal(true);
			srfd.setVisible(true);

			setVisible(false); setVisible(true);

			if (srfd.okPressed() == false)
				return;

			reportDescription = srfd.getDescription();

			// The description becomes the first line of the file, which getRepTemplates shows in
			// the template list, so an empty one is refused.
			if (reportDescription.length() < 1 || srfd.getFilename().length() < 1)
			{
				JOptionPane.showMessageDialog(null,"Filename and description must be filled in.", "DataVerse",JOptionPane.ERROR_MESSAGE);
				return;
			}

			String filename = srfd.getFilename();
			// The .fmt ending matters because getRepTemplates lists only names ending in fmt.
			if (filename.toLowerCase().endsWith(".fmt") == false)
				filename += ".fmt";

			// saveReportFormat also refreshes the template list so the new format can be chosen at
			// once.
			saveReportFormat(filename,reportDescription,srfd.assetSpecific());
		}
		
		// copy button
		if (evt.getSource() == copyBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			copyTableToClipBoard();
		}
		
		// video button
		if (evt.getSource() == videoBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			showVideo();
		}
	}

	// burn the event data as subtitles into each video covering the event file's time range
	private void doVideoOverlay()
	{
		// only the first event list is used
		eventList elist = events.elementAt(0);
		
		// create a list of videos to capture
		Vector <videoFile> videos = new Vector <videoFile>();
		
		// loop through the event list
		videoFile video = null;
		// Requires at least one loaded event list, since elementAt(0) above throws on an empty
		// list.
		videoFile lastVideo = null;
		// Only the previous match is compared, so consecutive events inside one video add it once,
		// while a video met again after a different one is added a second time.
		for (int lp=0;lp<elist.events.size();lp++)
		{
			// and find if there's a video at this time
			video = videoList.videos.findVideo(elist.item(lp).dateTime,1,0,0);
			if(video == null)
				continue;
			if(video == lastVideo)
				continue;
			
			videos.add(video);
			lastVideo = video;
		}
	
		// got some videos
		if(videos.size() == 0)
		{
			JOptionPane.showMessageDialog(this,"No videos found for the time range of this event file.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// output directory ok?
		if(prefs.ovlyDir.length() < 2)
			prefs.ovlyDir = dvCore.codebase;
		
		// get the output parameters
		subtitlesDialog sdlg = new subtitlesDialog(prefs.ovlyDir,prefs.ovlyTitle,prefs.ovlyColour,prefs.ovlyHgt,prefs.ovlyVidPix,prefs.ovlySels);
		sdlg.setVisible(true);
		
		if (!sdlg.okPressed())
			return;
		
		// find the subtitles font size
		int hgt = sdlg.getFontSize();
		// The dialog returns -1 for a size it cannot read as a number, which stops the run before
		// anything is saved.
		if(hgt == -1)
		{
			JOptionPane.showMessageDialog(this,"Invalid font height.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}	
		int vSize = sdlg.getVideoSize();
		if(vSize == -1)
		{
			JOptionPane.showMessageDialog(this,"Invalid video height.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		String colour = sdlg.getColour();
		// Only the length is checked; the six characters are stored and passed on as given.
		if (colour.length() != 6)
		{
			JOptionPane.showMessageDialog(this,"Invalid colour. Use hex values such as FFFFFF for white.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// ok - save the subtitle properties and selections
		prefs.ovlyDir = sdlg.getOutputDir();
		prefs.ovlyTitle = sdlg.getTitl();
		prefs.ovlyHgt = hgt;
		prefs.ovlyVidPix = vSize;
		prefs.ovlyColour = colour;
		// Eight field selections are saved, four for each data line of the subtitles.
		for (int lp=0;lp<8;lp++)
			prefs.ovlySels[lp] = sdlg.getSelection(lp);

		prefs.savePreferences();
 
		// how many lines?
		int lines = 0;
		// One line for a title, one if any of selections 0 to 3 is on, and one if any of 4 to 7 is
		// on; a title with only selection 5 on gives 2 lines.
		if (prefs.ovlyTitle.length() > 0)
			lines++;
		if (prefs.ovlySels[0] != 0 || prefs.ovlySels[1] != 0 || prefs.ovlySels[2] != 0 || prefs.ovlySels[3] != 0)
			lines++;
		if (prefs.ovlySels[4] != 0 || prefs.ovlySels[5] != 0 || prefs.ovlySels[6] != 0 || prefs.ovlySels[7] != 0)
			lines++;
		if (lines == 0)
		{
			JOptionPane.showMessageDialog(this,"No title or data fields selected.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// bit nasty, but fixes scoping issue with threads below
		final int numLines = lines;
		// The anonymous thread needs final references to the line count and to this frame, which
		// parents its dialogs.
		final JFrame parent = this;
		
		// run as a thread to prevent us blocking
		new Thread() 
		{
			public void run()
			{
				Runtime rt = Runtime.getRuntime();
				// The monitor counts videos from 1 and leaves room for one more step; the zero
				// delays make it appear at once.
				ProgressMonitor pm = new ProgressMonitor(parent, "Making videos", null, 0, 1+videos.size());
				pm.setMillisToPopup(0);
				pm.setMillisToDecideToPopup(0);
		
				// the subtitle file
				String subFile = dvCore.codebase+"system/subs.ass";
				String ffsubFile = subFile;
				// Off macOS the path is escaped for ffmpeg's filter syntax, where a backslash or a
				// drive colon would otherwise be read as filter punctuation.
				if(dvCore.isMacOS == false)
				{
					// escape backslashes and colons for the ffmpeg filter
					ffsubFile = ffsubFile.replace("\\","\\\\");
					ffsubFile = ffsubFile.replace(":","\\:");
				}
		
				// start the main loop through the videos
				for(int lp=0;lp<videos.size();lp++)
				{
					// One subtitle file path serves every video and is rewritten with times
					// relative to this video's start. waitFor below finishes each ffmpeg run
					// before the next rewrite, so the videos are processed strictly one after
					// another.
					elist.makeASSfile(videos.elementAt(lp).getStartTime(),subFile,numLines);
					pm.setProgress(lp+1);

					// file name
					videoFile vid = videos.elementAt(lp);

					// assemble input and output filenames
					String inFile = vid.getDir()+"/"+vid.getFilename();
					// Output keeps the input file name under the chosen directory, with separators
					// normalised to forward slashes and exactly one trailing slash.
					String outFile = prefs.ovlyDir;
					outFile = outFile.replace("\\","/");
					if(!outFile.endsWith("/"))
						outFile += "/";
					outFile += vid.getFilename();

					// assemble the ffmpeg command
					pm.setProgress(lp+1);
					// Arguments go as an array, so paths with spaces need no quoting; -y
					// overwrites an existing output file.
					String[] cmd = {dvCore.codebase+"system/ffmpeg.exe", "-y", "-i", inFile, "-vf", "ass='"+ffsubFile+"'", outFile};
					System.out.println(String.join(" ", cmd));
					pm.setProgress(lp+1);

					// run it!
					try
					{
						// run it!
						Process p1 = rt.exec(cmd);

						// start gobblers off to read stdout and stderr
						StreamGobbler errorGobbler = new StreamGobbler (p1.getErrorStream(), "");
						// Both output streams are drained on their own threads so the process
						// cannot stall on a full pipe while waitFor blocks.
						StreamGobbler outputGobbler = new StreamGobbler (p1.getInputStream(), "");
						errorGobbler.start();
						outputGobbler.start();
						pm.setProgress(lp+1);

						// wait for it to finish
						p1.waitFor();
					}
					catch (Exception e)
					{
						dvCore.logger.severe("Error running video overlay");
						// Any failure stops the remaining videos and shows an error instead of the
						// completion message.
						pm.close();
						JOptionPane.showMessageDialog(parent,"Error running video overlay.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
						return;
					}
					pm.setProgress(lp+1);
				}

				pm.close();
				JOptionPane.showMessageDialog(parent,videos.size()+" videos created.", "Video Overlay", JOptionPane.INFORMATION_MESSAGE);
			}
		}.start();
	}


	/**
	 * Makes a highlights video from the first event list. Video events whose long name contains
	 * Clip start or Clip end give alternating times; every mark must map to a video on disc; then
	 * a background thread cuts or copies each pair's footage and can join the pieces into one
	 * file.
	 */
	private void makeHighlightsVideo(){
		eventList elist = events.elementAt(0);
		
		// Scan for start and end marks
		Vector<Date> times = new Vector<Date>();
		boolean pairError = false;
		for( int lp=0; lp<elist.events.size(); lp++){
			if( elist.item(lp).code.isVideo() ){
				String longName = elist.item(lp).code.longName();
				if( longName.contains("Clip start") ){
					// times must alternate start, end. A start arriving when the count is odd, or
					// an end when it is even, breaks the pattern; for start, start, end the second
					// start sets the error. A final unmatched start sets none, and the pair count
					// below leaves it out.
					if( times.size() % 2 == 1 )
						pairError = true;
					times.add(elist.item(lp).dateTime);
				}else if( longName.contains("Clip end") ){
					if( times.size() % 2 == 0 )
						pairError = true;
					times.add(elist.item(lp).dateTime);
				}
			}
		}
		
		// Check the marks are paired
		if( pairError ){
			JOptionPane.showMessageDialog(this,
				    "Video clip start/end events not paired correctly or out of order.",
				    "Pairing error",
				    JOptionPane.ERROR_MESSAGE);
			return;
		}else if( times.size() == 0 ){
			JOptionPane.showMessageDialog(this,
				    "No video clip start/end events found.",
				    "Pairing error",
				    JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Find the video for each mark and check it exists on disc
		Vector<videoFile> videos = new Vector<videoFile>();
		// Every mark needs a video, and every such video file must exist on disc, before anything
		// is started.
		for( int lp=0; lp<times.size(); lp++){
			Date date = times.elementAt(lp);
			videoFile video = videoList.videos.findVideo(date,1,0,0);
			if( video == null ){
				JOptionPane.showMessageDialog(this,
					    "No video found for "+dvCore.niceDate(date)+" "+dvCore.niceTime(date),
					    "Video error",
					    JOptionPane.ERROR_MESSAGE);
				return;
			}
			videos.add(video);	
		}
		
		for( int lp=0; lp<videos.size(); lp++){
			File fl = new File(videos.elementAt(lp).getDir()+"/"+videos.elementAt(lp).getFilename());
			if(fl.exists() == false){
				JOptionPane.showMessageDialog(this,
					    "Video not found on disc "+videos.elementAt(lp).getDir()+"/"+videos.elementAt(lp).getFilename(),
					    "Video error",
					    JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// Total duration of the clips in seconds
		int durationS = 0;
		// Total clip length in seconds for the dialog; a pair from 10:00:00 to 10:00:45 plus one
		// of 20 s gives 65.
		for( int lp=0; lp<times.size()/2; lp++){
			Date time1 = times.elementAt(lp*2);
			Date time2 = times.elementAt(lp*2+1);
			durationS += (int)((time2.getTime() - time1.getTime()) / 1000);	
		}
		
		// Show the dialogue to save the video name and encoding type
		final String suffix = videos.elementAt(0).getFilename()
				.substring(videos.elementAt(0).getFilename().lastIndexOf(".") + 1);
		// The output suffix is taken from the first video's file name, after its last dot, and
		// applied to every clip.
		final reportVideoClips rvc = new reportVideoClips(times.size()/2, durationS, asset, suffix);
		rvc.setVisible(true);
		
		if( rvc.okPressed() == false )
			return;
		
		// Dialog answers are copied into finals so the thread can read them.
		final boolean copyEncoding = rvc.copyEncoping();
		final boolean fastEncoding = rvc.fastEncoding();
		final boolean joinVideos = rvc.joinClips();
		
		new Thread() {
			public void run() {
				
				String videoClips = "";
				String newVideoDir = rvc.getDir();
				// Progress runs over the number of pairs plus one.
				ProgressMonitor pm = new ProgressMonitor(null, "Making videos", null, 0, times.size()/2+1);
				pm.setMillisToPopup(10);
				pm.setProgress(1);
				for( int lp=0; lp<times.size()/2; lp++){
					videoFile video1 = videos.elementAt(lp*2);
					videoFile video2 = videos.elementAt(lp*2+1);
					Date startDate = times.elementAt(lp*2);
					Date endDate = times.elementAt(lp*2+1);
					// Clip names are built from the start date and time and written under the
					// chosen directory.
					String vname = "clip_"+dvCore.getYYYYMMDD(startDate)+"_"+dvCore.getHHMMSS(startDate)+"."+suffix;
					String clip = newVideoDir+vname;
					pm.setProgress(lp+1);
					// When both marks fall in the same video file, a single cut from start to end
					// is enough.
					if( video1.getFilename().equals(video2.getFilename()) ){
						// Names are gathered as a comma list for joinVideos, in the order the
						// pieces are made.
						if( lp>0 ) videoClips += ",";
						videoClips += vname;
						videoList.makeVideoClip(video1, startDate, endDate, clip, copyEncoding, fastEncoding);
						pm.setProgress(lp);
						continue;
					}
					
					if( lp>0 ) videoClips += ",";
					videoClips += vname;
					pm.setProgress(lp+1);	
					// Copy the whole first video if the clip covers it from its start
					long duration = (endDate.getTime() - startDate.getTime()) / 1000;
					// Duration in seconds is compared with video1's length: if the clip starts
					// within 2 s of video1's start and runs at least as long, the whole file is
					// copied instead of cut. A start 1 s in, a 700 s clip and a 600 s video give a
					// copy.
					if(!(Math.abs(startDate.getTime() - video1.getStartTime().getTime()) < 2000 && duration >= video1.getDuration())){
						videoList.makeVideoClip(video1, startDate, endDate, clip, copyEncoding, fastEncoding);
					}else{
						// Export the video as is
						pm.setProgress(lp+1);
						try{
							Files.copy(Paths.get(video1.getDir()+"/"+video1.getFilename()), Paths.get(clip),
									StandardCopyOption.REPLACE_EXISTING);
						}catch(Exception e){
							dvCore.logger.severe("Error copying video "+video1.getFilename());
						}	
					}
					
					// Scan for videos inbetween the two other clips
					long end1 = video1.getStartTime().getTime() + (video1.getDuration()*1000);
					// When more than ten minutes separate the end of video1 from the start of
					// video2, whole videos found between them, searched a minute in from each
					// side, are copied into the set; video1 ending at 10:00 and video2 starting at
					// 10:30 searches 10:01 to 10:29.
					long start2 = video2.getStartTime().getTime();
					if( start2 - end1 > 60000*10 ){
						videoFile[] vids = videoList.videos.getVideosByTime(end1 + 60000, start2 - 60000);
						if( vids != null){
							for(int vlp=0; vlp<vids.length; vlp++){
								try{
									vname = "clip_"+dvCore.getYYYYMMDD(vids[vlp].getStartTime())+"_"+dvCore.getHHMMSS(vids[vlp].getStartTime())+"."+suffix;
									videoClips += ", "+vname;
									pm.setProgress(lp+1);
									Files.copy(Paths.get(vids[vlp].getDir()+"/"+vids[vlp].getFilename()), Paths.get(newVideoDir+vname),
												StandardCopyOption.REPLACE_EXISTING);
								}catch(Exception e){
									dvCore.logger.severe("Error copying video "+vids[vlp].getFilename());
								}
							}
						}
					}
					
					vname = "clip_"+dvCore.getYYYYMMDD(video2.getStartTime())+"_"+dvCore.getHHMMSS(video2.getStartTime())+"."+suffix;
					clip = newVideoDir+vname;
					// Use the start time of the second video, not the start of the event
					videoClips += ","+vname;
					// The second part runs from video2's own start to the end mark, since the
					// start mark lies in video1.
					videoList.makeVideoClip(video2, video2.getStartTime(), endDate, clip, copyEncoding, fastEncoding);
					pm.setProgress(lp);
				}
				
				boolean ok = true;
				// Joining appends .MP4 when the given name lacks a video extension. Only the join
				// result decides the final message; copy failures above are only logged.
				if( joinVideos ){
					String videoStr = rvc.getVideoName();
					if( dvCore.isVideoFile(videoStr) == false )
						videoStr += ".MP4";
					ok = videoList.joinVideos(newVideoDir, newVideoDir+videoStr, videoClips);
				}
				
				pm.close();
				if(ok)
					JOptionPane.showMessageDialog(null, "Made videos.", "Video", JOptionPane.INFORMATION_MESSAGE);
				else
					JOptionPane.showMessageDialog(null, "Error making videos.", "Video",
								JOptionPane.ERROR_MESSAGE);
			}
		}.start();	
	}
	
	/**
	 * Writes one JPEG frame per table row, in view order, to a chosen directory, using the row's
	 * Date or else Time value to find the covering video and the offset into it.
	 */
	private void grabStills(){
		String path = dvCore.getDirectory(asset, dvCore.filetypes.REPORT, thisYear, null, true);
		final int numRows = table.getRowCount();
		int dateCol = findColumn("Date");
		// Time cells hold the full date and time too, so they serve when Date is not shown.
		if( dateCol == -1)
			dateCol = findColumn("Time");
		
		// More than 50 rows asks for confirmation before any work starts.
		if (numRows > 50) {
			int reply = JOptionPane.showConfirmDialog(this, "This will grab " + numRows + " images, continue?",
					"DataVerse Export", JOptionPane.YES_NO_OPTION);
			if (reply == JOptionPane.NO_OPTION)
				return;
		}
		
		if( dateCol == -1 ){
			JOptionPane.showMessageDialog(this, "Date or time column must be in table for this to work.", 
							"DataVerse", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The last used report directory, when remembered, opens the chooser, and the choice made
		// below replaces it in the preferences.
		if (prefs.lastReportPath != null) {
			path = prefs.lastReportPath;
		}

		JFileChooser jfc = new JFileChooser(path);
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jfc.setDialogTitle("Output directory for JPEG video grabs");
		if (prefs.lastReportPath != null) {
			File dir = new File(path);
			jfc.setCurrentDirectory(dir);
		}

		int retVal = jfc.showSaveDialog(this);
		if (retVal != JFileChooser.APPROVE_OPTION)
			return;

		File dir = jfc.getSelectedFile();
		prefs.lastReportPath = dir.getAbsolutePath();
		prefs.savePreferences();
		
		// Finals carry the column indices and output path into the thread; numRows was fixed
		// before the dialogs.
		final int dtCol = dateCol;
		final int kpCol = findColumn("KP");
		final String pth = dir.getAbsolutePath();
		
		new Thread() {
			 public void run() {
				int created = 0;
				ProgressMonitor pm = new ProgressMonitor(null, "Capturing stills", null, 0, numRows);
				pm.setMillisToPopup(50);
				try {
					for( int lp=0; lp<numRows; lp++){
						// Rows are read through the view, so the order at capture time decides
						// which files come first; a value that is not a Date throws and ends the
						// whole run.
						Date date = (Date)table.getValueAt(lp, dtCol);
						videoFile vidCentre = videoList.videos.findVideo(date,1,0,0);
						if( vidCentre != null ){
							// Offset in whole seconds from the video's start; an event at 10:05:30
							// in a video starting at 10:00:00 gives 330.
							int timeOffset = (int)((date.getTime() - vidCentre.getStartTime().getTime()) / 1000);
							Image videoImg = getVideoGrab(vidCentre.getDir(),vidCentre.getFilename(),timeOffset);
							if( videoImg != null ){
								// File names drop the slashes and colons of the formatted date and
								// time, and add the KP when that column is shown.
								String outFile = pth +"/"+ dvCore.niceDate(date).replace("/","") +"_"+ dvCore.niceTime(date).replace(":","");
								if( kpCol != -1 )
									outFile += "_KP" + table.getValueAt(lp,kpCol);
								outFile += ".jpg";
								File fl = new File(outFile);
							    ImageIO.write((BufferedImage) videoImg, "jpg", fl);
							    created++;
							}
						}
						pm.setProgress(lp);
					}
				} catch (Exception e){
					// Any exception stops the remaining rows and shows an error instead of the
					// count.
					pm.close();
					JOptionPane.showMessageDialog(null, "Error creating video grabs.", "DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}

				pm.close();
				JOptionPane.showMessageDialog(null, created+" video grabs created out of "+numRows, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
			 }
		}.start();
	}


	/**
	 * Writes one CSV line per loaded event file with its survey length, section count, exposed
	 * percentage, span count and anomaly count, computing each list's statistics first.
	 */
	private void createStatistics(String filename) {

		NumberFormat form = NumberFormat.getInstance();
		// No grouping and exactly two decimals keep numbers free of separators that would split
		// the comma-separated fields.
		form.setGroupingUsed(false);
		form.setMinimumFractionDigits(2);
		form.setMaximumFractionDigits(2);

		try {
			FileWriter fw = new FileWriter(new File(filename));

			fw.write("Statistics Report\n\n");
			fw.write("Event file, Description, Survey Length, Sections, Exposed%, Spans, Anomalies\n");
			for( int set=0; set<events.size(); set++){
				eventList elist = events.get(set);
				// computeStatistics must run before the count and length getters below.
				elist.computeStatistics();
				
				int numAnoms = elist.getNumAnoms();
				int numSections = elist.getSurveySections() ;
				int numSpans = elist.getNumSpans();
				double exposeLength = elist.getExposureLength();
				double surveyLength = elist.getSurveyLength();
				// A zero survey length becomes 0.01 so the percentage never divides by zero;
				// exposure 0.5 over length 2.0 gives 25.00, and zero exposure over zero length
				// gives 0.00.
				if( surveyLength == 0.0 ) surveyLength = 0.01;
				
				dataFile pipe = dataFileList.files.findFile(elist.getFilename(), -1, false);
				String desc = "";
				// The description comes from the data file registry; a file not found there leaves
				// it blank.
				if( pipe != null )
					desc = pipe.description;
				fw.write(elist.getFilename()+", "+desc+", "+form.format(surveyLength)+", ");
				fw.write(numSections+", "+form.format(100.0*exposeLength/surveyLength)+", ");
				fw.write(numSpans+", "+numAnoms+"\n");
		
			}

			fw.close();
			JOptionPane.showMessageDialog(null, "Report succesful", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			dvCore.logger.severe("Error saving statistics "+filename);
			JOptionPane.showMessageDialog(null, "Error saving file", "DataVerse", JOptionPane.ERROR_MESSAGE);
		}

		setVisible(false);
		setVisible(true);

	}

	/**
	 * Reads an RTF template whole, passes it through parseReportLexicon for event set index, and
	 * writes the result to filename; index 0 also resets the report totals.
	 */
	private void createScriptRTF(int index, String templateName, String filename) {

		File fl;
		long size;
		String template = "";
		char[] cbuf = new char[256000];

		try {
			fl = new File(templateName);
			size = fl.length();
			// Files above about 10 MB only ask for confirmation. The size comes from File.length,
			// which is 0 for a missing file, so that case is caught by the reader below.
			if (size > 10500000L) {
				int retVal = JOptionPane.showConfirmDialog(null,
						"Template is over 10Mb, this may slow things down. continue?", "DataVerse",
						JOptionPane.OK_CANCEL_OPTION);
				if (retVal == JOptionPane.CANCEL_OPTION)
					return;
			}
		} catch (Exception e) {
			dvCore.logger.severe("Error reading "+templateName);
			JOptionPane.showMessageDialog(null, "Error reading "+templateName, "Script Report Writer", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try{
			int numRead;
			FileReader fr = new FileReader(templateName);
			BufferedReader is = new BufferedReader(fr);
			
			// Read in the template
			do{
				// Chunks of up to 256000 characters are appended until read returns -1 at the end
				// of the file.
				numRead = is.read(cbuf);
				if( numRead > 0){
					template += new String(cbuf, 0, numRead);
				}
			}while( numRead > 0 );
			is.close();
		}catch (Exception e){
			dvCore.logger.severe("Error reading "+templateName);
			JOptionPane.showMessageDialog(null, "Error reading "+templateName, "Script Report Writer", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			
			FileWriter fw = new FileWriter(new File(filename));
			
			eventList evt = getEventSet(index);
			evt.computeStatistics();
			template = parseReportLexicon(template,evt,index == 0);
			// A null result, from a failed table command, leaves the output file created but
			// empty.
			if( template != null ) fw.write(template);
			
			fw.close();
		} catch (Exception e) {
			dvCore.logger.warning("Error writing report, is it open in another programme?");
			JOptionPane.showMessageDialog(null, "Error writing report, is it open in another programme?", "Script Report Writer", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			setVisible(true);
		}

		
	}

	/**
	 * Builds a workbook with an ALL sheet plus one sheet per event category, and writes it to
	 * filename only after every sheet is filled.
	 */
	private void createAbstracts(String filename) {		
		HSSFWorkbook workbook = new HSSFWorkbook();
		
		// One client, matched by name, gets fixed sheets keyed on its own primary codes and
		// columns; every other client gets sheets whose codes are found from category names.
		if (eCodes.getClient().toLowerCase().contains("statoil")) {
			// Arguments are the sheet title, a colon-separated primary code list or ALL, and a
			// comma-separated column list whose names must match the branches of doAbstractsPage.
			doAbstractsPage(workbook,"ALL","ALL","Obs Type, Event Name, Date, Time, Start KP, End KP, Start Easting, Start Northing, End Easting, End Northing, Start DCC,  End DCC, Depth, Length, Height, Width, CP, Offset, Location, Clock Start, Clock End, Field Joint, Target Number, Description, Comment");
			doAbstractsPage(workbook,"Freespans","FRESP:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Height, Description, Comment");
			doAbstractsPage(workbook,"Damages","PIDAM:CADAM:FXDAM:ANODA","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Length, Height, Width, CP, Clock Start, Clock End, Description, Comment");
			doAbstractsPage(workbook,"Debris","DEBRI:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Length, Height, Width, Offset, Location, Description, Comment");
			doAbstractsPage(workbook,"Seabed Features","TARGT:SEABF:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Length, Height, Width, Offset, Location, Target Number, Description, Comment");
			doAbstractsPage(workbook,"Burials","BURIA:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Description, Comment");
			doAbstractsPage(workbook,"Interventions","INTRV:GGSBA:GSLIP:CONMA:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Height, Width, Offset, Location, Description, Comment");
			doAbstractsPage(workbook,"Counteracts","CCOUN:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Height, Width, Offset, Location, Description, Comment");
			doAbstractsPage(workbook,"Crossings","CROSS:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Description, Comment");
			doAbstractsPage(workbook,"Anodes","ANOST:ANODA:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Length, Height, Width, CP, Clock Start, Clock End, Description, Comment");			
			doAbstractsPage(workbook,"Field Joints","FJOIN:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, DCC, Length, Width, CP, Clock Start, Clock End, Field Joint, Description, Comment");
			doAbstractsPage(workbook,"Pipeline Movements","PLMOV:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Width, Location, Description, Comment");
			doAbstractsPage(workbook,"Miscellaneous","OTHER:SUBSS:FLCBR:FLJOI:TEMPE:REPIP:MINE:CAKI:ROTAT:PCCOV:HCATT:","Obs Type, Event Name, Date, Time, Start KP, End KP, Start Easting, Start Northing, End Easting, End Northing, Length, Height, Width, Clock Start, Clock End, Description, Comment");
		} else {
			doAbstractsPage(workbook,"ALL","ALL","Event Code, Date, Time, KP, Easting, Northing, DCC, Depth, Length, Height, Width, CP, Location, Description, Comment");
			// findPrimaryCode gives one primary code per category, and the added colon turns it
			// into a one-item list.
			String pcode = eCodes.findPrimaryCode("span")+":";
			doAbstractsPage(workbook,"Freespans",pcode,"Event Code, Date, Time, KP, Length, Height, Description, Comment");
			pcode = eCodes.findPrimaryCode("damage")+":";
			doAbstractsPage(workbook,"Damage",pcode,"Event Code, Date, Time, KP, Easting, Northing, Length, Height, Width, Description, Comment");
			pcode = eCodes.findPrimaryCode("weightcoat")+":";
			doAbstractsPage(workbook,"Weightcoat",pcode,"Event Code, Date, Time, KP, Easting, Northing, Length, Height, Width, Description, Comment");
			pcode = eCodes.findPrimaryCode("debris")+":";
			doAbstractsPage(workbook,"Debris",pcode,"Event Code, Date, Time, KP, Easting, Northing, Length, Height, Width, Location, Description, Comment");
			pcode = eCodes.findPrimaryCode("exposure")+":";
			doAbstractsPage(workbook,"Exposures",pcode,"Event Code, Date, Time, KP, Length, Description, Comment");
			pcode = eCodes.findPrimaryCode("stabilisation")+":";
			doAbstractsPage(workbook,"Stabilisation",pcode,"Event Code, Date, Time, KP, Length, Height, Width, Offset, Location, Description, Comment");
			pcode = eCodes.findPrimaryCode("anode")+":";
			doAbstractsPage(workbook,"Anodes",pcode,"Event Code, Date, Time, KP, Easting, Northing, CP, Description, Comment");
			pcode = eCodes.findPrimaryCode("movement")+":";
			doAbstractsPage(workbook,"Pipeline Movements",pcode,"Event Code, Date, Time, KP, Length, Width, Location, Description, Comment");
		}
		
		try {
			FileOutputStream fileOut = new FileOutputStream(filename);
			workbook.write(fileOut);
			
			fileOut.close();				
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			dvCore.logger.severe("Error writing Excel file");
			JOptionPane.showMessageDialog(null,"Error writing Excel file","DataVerse",JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	/**
	 * Adds sheet title with an underlined header row and one row per starting event whose primary
	 * code is in priCodes, or every starting event for ALL, filling each named column from the
	 * event's fields.
	 */
	private void doAbstractsPage(HSSFWorkbook workbook, String title, String priCodes, String colList) {
		HSSFSheet sheet = workbook.createSheet(title);
		String cols[] = colList.split(",");
		// split drops trailing empty strings, so one code with a trailing colon gives one entry;
		// ALL gives the single entry ALL, and the match below is bypassed for it.
		String[] codeList = priCodes.split(":");
			
		// Styles are created per sheet; the decimal styles show three, two and one places for KP,
		// positions and dimensions.
		CellStyle underline_style = workbook.createCellStyle();
		HSSFFont underline_font = workbook.createFont();
		underline_font.setUnderline(HSSFFont.U_SINGLE);
		underline_style.setFont(underline_font);

		DataFormat format = workbook.createDataFormat();
		CellStyle dp3_style = workbook.createCellStyle();
		dp3_style.setDataFormat(format.getFormat("0.000"));
		CellStyle dp2_style = workbook.createCellStyle();
		dp2_style.setDataFormat(format.getFormat("0.00"));
		CellStyle dp1_style = workbook.createCellStyle();
		dp1_style.setDataFormat(format.getFormat("0.0"));
		
		HSSFRow rowhead = sheet.createRow((short)0);
		for (int c=0;c<cols.length;c++) {
			HSSFCell cell = rowhead.createCell((short) c);
			cell.setCellValue(cols[c].trim());        
			cell.setCellStyle(underline_style);
		}
				
		int excelRow = 1;
		for (int set=0;set<events.size();set++) {
			eventList elist = getEventSet(set);
							
			for (int rows=0;rows<elist.events.size();rows++) {
				event evt = elist.item(rows);
				// Continuing and end events are skipped so a paired event appears once, at its
				// start.
				if (evt.code.isContinuing() || evt.code.isEnd()) continue;
				
				String evtCode = evt.code.getPri();
				boolean found = false;
				for (int lp=0;lp<codeList.length;lp++)
					if (evtCode.equals(codeList[lp])) found = true;
				
				if (!priCodes.equals("ALL") && !found)
					continue;
										    
				HSSFRow row = sheet.createRow((short)excelRow++);
				for (int c=0;c<cols.length;c++) {
					String colName = cols[c].trim();
					if (colName.equals("Obs Type"))
						row.createCell((short) c).setCellValue(evtCode);
					else if (colName.equals("Event Code"))
						row.createCell((short) c).setCellValue(evt.code.longName());
					else if (colName.equals("Event Name"))
						row.createCell((short) c).setCellValue(evt.code.getSec());
					else if (colName.equals("Date"))
						row.createCell((short) c).setCellValue(dvCore.niceDate(evt.dateTime));
					else if (colName.equals("Time"))
						row.createCell((short) c).setCellValue(dvCore.niceTime(evt.dateTime));
					else if (colName.equals("Start KP") || colName.equals("KP")) {
						// Values are rounded before writing as well as formatted, so KP 12.34567
						// is stored as 12.346.
						row.createCell((short) c).setCellValue(Math.round(evt.kp*1000D)/1000D);
						row.getCell((short) c).setCellStyle(dp3_style);
					} else if (colName.equals("Start DCC") || colName.equals("DCC")) {
						row.createCell((short) c).setCellValue(Math.round(evt.dcc*100D)/100D);
						row.getCell((short) c).setCellStyle(dp2_style);
					} else if (colName.equals("Start Easting") || colName.equals("Easting")) {
						row.createCell((short) c).setCellValue(Math.round(evt.e*100D)/100D);
						row.getCell((short) c).setCellStyle(dp2_style);
					} else if (colName.equals("Start Northing") || colName.equals("Northing")) {
						row.createCell((short) c).setCellValue(Math.round(evt.n*100D)/100D);
						row.getCell((short) c).setCellStyle(dp2_style);
					} else if (colName.equals("End KP")) {
						// Zero counts as absent for optional fields, leaving the cell empty rather
						// than showing 0.
						if (evt.endkp != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.endkp*1000D)/1000D);
							row.getCell((short) c).setCellStyle(dp3_style);
						}
					} else if (colName.equals("End DCC")) {
						// left blank
					} else if (colName.equals("Field Joint")) {
						// The field joint number is the text after FJ= up to the next space;
						// comments FJ=123 ok give 123, and with no space after the number no cell
						// is written.
						int fjPos = evt.comments.indexOf("FJ=");
						int fjEnd = evt.comments.indexOf(" ", fjPos);
						if (fjPos != -1 && fjEnd != -1) 
							row.createCell((short) c).setCellValue(evt.comments.substring(fjPos+3, fjEnd));
					} else if (colName.equals("Target Number")) {
						// The same rule with Target=, whose seven characters are skipped.
						int tPos = evt.comments.indexOf("Target=");
						int tEnd = evt.comments.indexOf(" ", tPos);
						if (tPos != -1 && tEnd != -1) 
							row.createCell((short) c).setCellValue(evt.comments.substring(tPos+7, tEnd));
					} else if (colName.equals("End Easting")) {
						// The end easting and northing come from the event's second position
						// fields, written only when non-zero.
						if (evt.sitrasE != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.sitrasE*100D)/100D);
							row.getCell((short) c).setCellStyle(dp2_style);
						}
					} else if (colName.equals("End Northing")) {
						if (evt.sitrasN != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.sitrasN*100D)/100D);
							row.getCell((short) c).setCellStyle(dp2_style);
						}
					} else if (colName.equals("Depth")) {
						row.createCell((short) c).setCellValue(Math.round(evt.bathy*100D)/100D);
						row.getCell((short) c).setCellStyle(dp2_style);
					} else if (colName.equals("CP")) {
						// CP is written as a whole number, truncating any fraction.
						if (evt.cpContact != 0) 
							row.createCell((short) c).setCellValue((int)evt.cpContact);
					} else if (colName.equals("Offset")) {
						if (evt.distance != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.distance*10D)/10D);
							row.getCell((short) c).setCellStyle(dp1_style);
						}
					} else if (colName.equals("Comment")) {
						row.createCell((short) c).setCellValue(evt.comments);
					} else if (colName.equals("Description")) {
						row.createCell((short) c).setCellValue(evt.code.shortName());
					} else if (colName.equals("Location")) {
						row.createCell((short) c).setCellValue(evt.location);
					} else if (colName.equals("Clock Start")) {
						// clockPosition packs start and end clock positions as start times 100
						// plus end, so 1204 gives start 12 and end 4.
						if (evt.clockPosition != 0) {
							row.createCell((short) c).setCellValue(evt.clockPosition/100);
						}
					} else if (colName.equals("Clock End")) {
						if (evt.clockPosition != 0) {
							row.createCell((short) c).setCellValue(evt.clockPosition%100);
						}
					} else if (colName.equals("Length")) {
						if (evt.dimx != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.dimx*10D)/10D);
							row.getCell((short) c).setCellStyle(dp1_style);
						}
					} else if (colName.equals("Width")) {
						if (evt.dimy != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.dimy*10D)/10D);
							row.getCell((short) c).setCellStyle(dp1_style);
						}
					} else if (colName.equals("Height")) {
						if (evt.dimz != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.dimz*10D)/10D);
							row.getCell((short) c).setCellStyle(dp1_style);
						}					
					} else {
						// excelRow was already advanced to 2 for the first data row, so an unknown
						// column is logged once per sheet.
						if (excelRow == 2) { // only report once
							dvCore.logger.severe("abstracts: column unknown "+colName+" in "+title);
						}
					}	
				}
			}						
		}
		// Columns are sized to their content only after every row exists.
		for (int c=0;c<cols.length;c++) 
			sheet.autoSizeColumn((short)c);
	}
	
	/**
	 * Returns null for an index outside the loaded lists rather than throwing.
	 */
	private eventList getEventSet(int i) {
		if (i < 0 || i >= events.size())
			return null;
		return events.get(i);
	}

	
    /**
     * Linear search for the anomaly list matching both type and year; null when none was created.
     */
    private anomList findAnoms(String type,int year) {
        for (int lp=0;lp<anomDBs.size();lp++) {
            anomList anl = anomDBs.get(lp);
            if (type.equals(anl.getType()) && year == anl.getYear())
                return anl;
        }
        return null;
    }
    
	/**
	 * Loads an event file for the asset; a file yielding no events is dropped without any message.
	 */
	public void addEventFile(String filename) {		
        eventList evt = new eventList(asset, filename);
        if (evt.events.size() == 0)
        	return; // no events loaded
        events.add(evt);
        
        // Files sharing a type and year share one anomaly list, created the first time it is
        // needed.
        anomList anoms = findAnoms(evt.getType(), evt.getYear());
        if (anoms == null) {
            anoms = new anomList(asset, evt.getType(), evt.getYear());
            anomDBs.add(anoms);
        }
        
		// The overall extent only grows as files are added.
		if (evt.minE < minE) minE = evt.minE;
		if (evt.minN < minN) minN = evt.minN;
		if (evt.maxE > maxE) maxE = evt.maxE;
		if (evt.maxN > maxN) maxN = evt.maxN;
        
        // Adding a file resets the filter box to the full extent, replacing any box the user had
        // set.
        fminE = minE; fminN = minN; fmaxE = maxE; fmaxN = maxN;
		// Simple mode needs speeds computed here before the speed columns can show values.
		if (simple) evt.computeSpeedsHeading();
	}
	/**
	 * Chooses the reader from the lower-cased file extension, reading any unknown extension as the
	 * default profile format. Only a successful read adds the list; a failure is logged and shown.
	 */
	public void addXPFile(String xpfile, int year) {
		String directoryName = dvCore.getDirectory(asset, dvCore.filetypes.XPS, year, "", false);
		xprofileList xp = new xprofileList();
		boolean success = false;
		if (xpfile.toLowerCase().endsWith(".cr2"))
			success = xp.readSitrasXPs(directoryName + xpfile, year,false);
		else if (xpfile.toLowerCase().endsWith(".xp"))
			success = xp.readVisualSoft(directoryName, xpfile, year,false);
		else if (xpfile.toLowerCase().endsWith(".8pt"))
			success = xp.read8ptFile(directoryName, xpfile, year);
		else	
			success = xp.readTPDSfile(directoryName, xpfile, year,false,false,false);
		if (success) 
			profiles.add(xp);
		else {
			dvCore.logger.severe("Error loading XPs " + xpfile);   
			JOptionPane.showMessageDialog(null, "Error loading" + xpfile, "DataVerse", JOptionPane.ERROR_MESSAGE);
		}			
	}

	/**
	 * Rebuilds the table model from columns, the loaded lists and all filters; every change of
	 * columns, codes, filters, box or format ends here.
	 */
	public void populateTable() {
		boolean endEventNeeded = false;
		// riskColumn is recomputed from scratch, so removing the Risk column stops the colouring.
		riskColumn = -1;
		for (int cols = 0; cols < columns.length; cols++) 
			if (columns[cols].contains("Risk"))
				riskColumn = cols;
		
		// risk filtering needs the risk column, so add it to the selection
		if (riskFilterLevel > 0 && riskColumn == -1) {
			// The list is rebuilt from the Columns tab selection plus Anomaly: Risk and then shown
			// as selected; riskColumn is set by the column loop below.
			columns = new String[colsTable.getSelectedRowCount() + 1];
			int[] chosen = colsTable.getSelectedRows();
			for (int lp = 0; lp < colsTable.getSelectedRowCount(); lp++) 
				columns[lp] = (String)colsTable.getValueAt(chosen[lp],0);
			columns[colsTable.getSelectedRowCount()] = "Anomaly: Risk";
			displayColumnSels();
		}
		Object[] row = new Object[columns.length];
		// Setting the model again makes the table create a fresh sorter, so any previous sort
		// order is dropped.
		table.setModel(tableModel);
		tableModel.setNumRows(0);
		// Removing every row and column lets the new set be added in columns order, making view
		// and model indices equal until the user drags a column.
		tableModel.setColumnCount(0);
		for (int cols = 0; cols < columns.length; cols++){
			tableModel.addColumn(columns[cols]);
			if (columns[cols].contains("Risk")) {
				riskColumn = cols;
			}
		}
		for (int cols = 0; cols < columns.length; cols++){
			TableColumn tcol = table.getColumnModel().getColumn(cols);
            tcol.setPreferredWidth(getColumnWidth(columns[cols]));
			// Names starting with Date or Time, including Time (end of pair), use the date
			// renderer, which formats Date values.
			if (columns[cols].startsWith("Date") || columns[cols].startsWith("Time")) 
				table.getColumnModel().getColumn(cols).setCellRenderer(dateCellRenderer);
			else
				table.getColumnModel().getColumn(cols).setCellRenderer(cellRenderer);
			// End-of-pair values are looked up only when such a column is shown.
			if (columns[cols].endsWith("(end of pair)"))
				endEventNeeded = true;
		}
		
		if (eventMode) {
			for (int set = 0; set < events.size(); set++) {
				eventList evt = events.get(set);
				anomList anoms = findAnoms(evt.getType(), evt.getYear());
				// The graph profile directory defaults from the first file's year the first time
				// the table fills.
				if (set == 0 && prefs.graphXPFile == null) { // default the graph XP directory if not set yet
					prefs.graphXPFile = dvCore.getDirectory(asset, dvCore.filetypes.XPS, evt.getYear(), null, false);
				}
				for (int lp = 0; lp < evt.events.size(); lp++) {
					event endEv = null;
					event ev = evt.item(lp);
					// anoms exists for every file because addEventFile created one per type and
					// year; the anomaly itself is null for events without one, which
					// doReportFilter and getCellValue both accept.
					anomaly anom = anoms.findAnom(evt.getIdentifier(), ev.anomaly);
					if (!doReportFilter(ev, anom)) 
						continue;
					// Only start events of a pair get an end event; others leave endEv null, so
					// their end-of-pair cells stay blank.
					if (endEventNeeded && ev.code.isStart()) 
						endEv = evt.findEndOfPair(lp);
					for (int col = 0; col < columns.length; col++) {
						if (columns[col].equals("Filename"))
							row[col] = evt.getFilename();
						else
							row[col] = getCellValue(columns[col], ev, endEv, anom);
					}
					// addRow copies the array into a new row, so the same array can be refilled
					// for the next event.
					tableModel.addRow(row);
				}
			}
		} else {
			for (int set = 0; set < profiles.size(); set++) {
				xprofileList xps = profiles.get(set);
				for (int lp = 0; lp < xps.getSize(); lp++) {
					xprofile xp = xps.getProfile(lp);
					for (int col = 0; col < columns.length; col++) {
						if (columns[col].equals("Filename"))
							row[col] = xps.getName();
						else
							row[col] = getXPCellValue(columns[col], xp);
					}
					tableModel.addRow(row);
				}
			}			
		}
		// The label counts every row added, since filtering happens before rows enter the model.
		rowLbl.setText("  " + tableModel.getRowCount() +" rows");
	}
  
//***************************************Column methods***********************************************************************
  
  //Returns the display width for a column name:
  private int getColumnWidth(String column)
  {
    // Preferred pixel widths by exact name; any other name, such as Filename or Easting, gets 100.
    if(column.equals("Event Code"))
    return 190;

    if(column.equals("KP"))
    return 60;

    if(column.equals("Date"))
    return 70;

    if(column.equals("Time"))
    return 60;

    if(column.equals("DCC"))
    return 60;

    if(column.equals("SD"))
    return 60;

    if(column.equals("Anomaly"))
    return 60;

    if(column.equals("Depth"))
    return 60;

    if(column.equals("Dim.X"))
    return 70;

    if(column.equals("Dim.Y"))
    return 70;

    if(column.equals("Dim.Z"))
    return 70;

    if(column.equals("Location"))
    return 120;

    if(column.equals("Comments"))
    return 190;
 
    if(column.equals("Anomaly: Status"))
    return 80;

    if(column.equals("Anomaly: Rec.Status"))
    return 80;
    
    if(column.equals("Anomaly: IMC Status"))
    return 80;
    
    if(column.equals("Anomaly: TA Status"))
    return 80;
    
    if(column.equals("Anomaly: Description"))
    return 300;

    if(column.equals("Anomaly: Assessment"))
    return 300;

    if(column.equals("Anomaly: SubAssess"))
    return 300;

    if(column.equals("Anomaly: Risk"))
    return 80;

    if(column.equals("Anomaly: Source"))
    return 80;

    if(column.equals("KP (end of pair)"))
    return 60;

    if(column.equals("Time (end of pair)"))
    return 60;

    if(column.equals("DCC (end of pair)"))
    return 60;

    if(column.equals("Depth (end of pair)"))
    return 60;

    return 100;
  }
  
  //Returns the value for a table field pertaining to a particular column and event.
  //If anom is not NULL, then it will include all the anomaly details (for columns that apply to anomaly)
  //endEvt applies to columns that have a value from the end of a pair.
  private Object getCellValue(String column, event evt, event endEvt, anomaly anom)
  {
    if(column.equals("Event Code"))
    return evt.code.longName();

    // Numbers are returned as boxed Doubles so the sorter and the spreadsheet export treat them as
    // numbers; KP keeps three decimals, so 1.23456 becomes 1.235.
    if(column.equals("KP"))
    return (Math.round(evt.kp*1000.)/1000.);

    if(column.equals("Date"))
    return evt.dateTime;

    if(column.equals("Time"))
    return evt.dateTime;

    if(column.equals("DCC"))
    return (Math.round(evt.dcc*10.)/10.);

    if(column.equals("SD"))
    return (Math.round(evt.sd*10.)/10.);

    // Easting and Northing are returned as Strings, so they sort as text and go to spreadsheets as
    // text cells.
    if(column.equals("Easting"))
    return ""+(Math.round(evt.e*100.)/100.);

    if(column.equals("Northing"))
    return ""+(Math.round(evt.n*100.)/100.);

    if(column.equals("Latitude"))
    return evt.latitude;

    if(column.equals("Longitude"))
    return evt.longitude;
    
    // CP values are truncated to whole numbers and returned as text.
    if(column.equals("CP contact"))
    return ""+(int)evt.cpContact;

    if(column.equals("CP continuous"))
    return ""+(int)evt.cpContinuous;

    if(column.equals("Anomaly"))
    {
      if(evt.isAnomaly())
      {
        try
        {
          // Numeric anomaly ids become Integers so they sort as numbers; any other id stays a
          // String. Events that are not anomalies give 0, which callVisualiser treats as no
          // anomaly.
          Integer i= new Integer(evt.anomaly);
          int anomNum= i;
          return anomNum;
        }
        catch(Exception e)
        {
          return evt.anomaly;
        }
      }
      else
        return 0;
    }

    // Height, used in simple mode, shows the same bathy value as Depth.
    if(column.equals("Depth") || column.equals("Height"))
    return (Math.round(evt.bathy*100.)/100.);

    if(column.equals("Depth of Bury"))
    return (Math.round(evt.dob*100.)/100.);

    if(column.equals("Cover local"))
    return (Math.round(evt.coverLocal*100.)/100.);

    if(column.equals("Cover MSB"))
    return (Math.round(evt.coverMSB*100.)/100.);

    if(column.equals("Distance from pipe"))
    return (Math.round(evt.distance*100.)/100.);

    if(column.equals("Dim.X"))
    return (Math.round(evt.dimx*100.)/100.);

    if(column.equals("Dim.Y"))
    return (Math.round(evt.dimy*100.)/100.);

    if(column.equals("Dim.Z"))
    return (Math.round(evt.dimz*100.)/100.);

    if(column.equals("Span height"))
    return (Math.round(evt.spanHeight*100.)/100.);

    if(column.equals("Span length"))
    return (Math.round(evt.spanLength*100.)/100.);

    if(column.equals("Location"))
    return evt.location;

    if(column.equals("Comments"))
    return evt.comments;

    if(column.equals("Speed(m/s)"))
    return (Math.round(evt.speed*100.)/100.);

    // Speed is held in metres per second; 2.23694 and 3.6 convert it to mph and km/h, so 5 m/s
    // gives 11.18 mph and 18.0 km/h.
    if(column.equals("Speed(mph)"))
    return (Math.round(evt.speed*2.23694*100.)/100.);

    if(column.equals("Speed(km/h)"))
    return (Math.round(100.*evt.speed*3.6)/100.);

    // Simple mode keeps heart rate and cadence in the cover fields, returned unrounded.
    if(column.equals("Heart rate"))
    return evt.coverLocal;

    if(column.equals("Cadence"))
    return evt.coverMSB;

    // Pair columns give values only with an end event; otherwise they fall through to an empty
    // string.
    if(endEvt != null)
    {
      if(column.equals("KP (end of pair)"))
      return (Math.round(endEvt.kp*1000.)/1000.);

      if(column.equals("Time (end of pair)"))
      return endEvt.dateTime;

      if(column.equals("Easting (end of pair)"))
      return ""+(Math.round(endEvt.e*100.)/100.);

      if(column.equals("Northing (end of pair)"))
      return ""+(Math.round(endEvt.n*100.)/100.);

      if(column.equals("Depth (end of pair)"))
      return (Math.round(endEvt.bathy*100.)/100.);

      if(column.equals("DCC (end of pair)"))
      return (Math.round(endEvt.dcc*10.)/10.);

      if(column.equals("CP continuous (end of pair)"))
      return ""+(int)endEvt.cpContinuous;
    }

    if(column.equals("Anomaly: NumPics"))
    {
      // The picture count adds the anomaly's pictures to the event's own, and the names are joined
      // with a space.
      if(anom == null)
      return evt.numPictures;
      else
      return anom.getNumPics()+evt.numPictures;
    }

    if(column.equals("Anomaly: PicNames"))
    {
      if(anom == null)
      return evt.pictures;
      else
      return anom.picNames+" "+evt.pictures;
    }

    //Return an empty string if no anomaly for an event to prevent crash:
    if(anom == null)
    return "";

    if(column.equals("Anomaly: Status"))
    return anom.status;

    if(column.equals("Anomaly: Status"))
    return anom.recommendedStatus;

    // These alternative status names show the same two anomaly fields as Status and Rec.Status.
    if(column.equals("Anomaly: IMC Status"))
    return anom.status;

    if(column.equals("Anomaly: TA Status"))
    return anom.recommendedStatus;

    if(column.equals("Anomaly: Rec.Status"))
    return anom.recommendedStatus;

    if(column.equals("Anomaly: Description"))
    return anom.description;

    if(column.equals("Anomaly: Assessment"))
    return anom.assessment;

    if(column.equals("Anomaly: SubAssess"))
    return anom.subAssess;

    if(column.equals("Anomaly: Appr.By"))
    return anom.apprBy;

    if(column.equals("Anomaly: Appr.Date"))
    return anom.apprDate;

    if(column.equals("Anomaly: Assessor"))
    return anom.assessor;

    if(column.equals("Anomaly: Review Date"))
    return anom.reviewDate;

    if(column.equals("Anomaly: Modified Date"))
    return anom.modifiedDate;

    if(column.equals("Anomaly: Report.Ref"))
    return anom.reportRef;

    if(column.equals("Anomaly: Asses.Ref"))
    return anom.assessRef;

    // Category and ROV hazard both show the anomaly category field.
    if(column.equals("Anomaly: Category"))
    return anom.anomCat;
    
    if(column.equals("Anomaly: ROV hazard"))
    return anom.anomCat;
    
    // getRiskDisplay gives the text that CellRenderer also passes to the risk colour lookup.
    if(column.equals("Anomaly: Risk"))
    return anom.getRiskDisplay(true);

    if(column.equals("Anomaly: Source"))
    return anom.source;
    
    if(column.equals("Anomaly: Old number"))
    return anom.originalAnom;

    return "";
  }
  
  /**
   * Maps a profile column name to an xprofile value; Filename is filled by populateTable, and
   * unknown names return null, which the renderer shows as empty.
   */
  private Object getXPCellValue(String column, xprofile xp)
  {
    if(column.equals("KP"))
    return (Math.round(xp.kp*1000.)/1000.);

    if(column.equals("Date"))
    return xp.dateTime;

    if(column.equals("Time"))
    return xp.dateTime;

    // Profile positions keep one decimal, against two for events.
    if(column.equals("Easting"))
    return ""+(Math.round(xp.e*10.)/10.);

    if(column.equals("Northing"))
    return ""+(Math.round(xp.n*10.)/10.);

    if(column.equals("Top of Pipe"))
    return (Math.round(xp.top_depth*100.)/100.);

    // dob is divided by 100 without rounding.
    if(column.equals("Depth of Bury"))
    return xp.dob/100.;

    if(column.equals("Mean Seabed"))
    return (Math.round(xp.msb*100.)/100.);

    // Depth of Lowering is top of pipe minus mean seabed, so 10.50 and 10.20 give 0.3.
    if(column.equals("Depth of Lowering"))
    return (Math.round((xp.top_depth-xp.msb)*100.)/100.);

    if(column.equals("Bottom of Trench"))
    return (Math.round(xp.bott*100.)/100.);
    
    return null;
  }

  /**
   * Searches the headers by exact name and returns the view index, -1 if absent; callers pass it
   * to the view-based getValueAt.
   */
  private int findColumn(String name)
  {
    for(int lp=0; lp<table.getColumnCount(); lp++)
    {
      if(table.getColumnName(lp).equals(name))
      return lp;
    }
    return -1;
  }

  //Display column selections from columns variable in the Columns to Include table:
  private void displayColumnSels()
  {
    // Selects every Columns-tab row named in columns; names not in the list are ignored.
    colsTable.getSelectionModel().clearSelection();
    
    //Select the rows for columns in use:
    for(int lp=0; lp<columns.length; lp++)
    {
      for(int tbl=0; tbl<colsTableModel.getRowCount(); tbl++)
      {
        if(columns[lp].equals((String)colsTableModel.getValueAt(tbl,0)))
        colsTable.getSelectionModel().addSelectionInterval(tbl,tbl);
      }
    }
  }
  
  //Display code selections from codeSelected variable in the Codes to Include table:
  private void displayCodeSels()
  {
    // As for columns, using codesSelected against the Codes tab rows.
    codesTable.getSelectionModel().clearSelection();
    
    //Select the rows for codes in use:
    for(int lp=0; lp<codesSelected.length; lp++)
    {
      for(int tbl=0; tbl<codesTableModel.getRowCount(); tbl++)
      {
        if(codesSelected[lp].equals((String)codesTableModel.getValueAt(tbl,0)))
        codesTable.getSelectionModel().addSelectionInterval(tbl,tbl);
      }
    }   
  }

//***************************************Event methods*************************************************************************
  
  //Check to see if the primary version of the code is among the selected codes:
  private boolean isCodeEnabled(ecode code)
  {
    //Find the primary version of the code (e.g. 22, not 22-1):
    ecode priCode;
    
    // The code's primary part is looked up with -1 for the other parts; codes without such an
    // entry are never shown, whatever is ticked.
    priCode= eCodes.getCode(code.getPri(),"-1","-1");
    if(priCode == null)
    return false;
    
    String codeName= priCode.shortName();

    for(int lp=0; lp<codesSelected.length; lp++)
    {
      if(codeName.equals(codesSelected[lp]))
      return true;
    }
    
    return false;
  }
  
  private void doBoxFilter()
  {
    // The dialog opens on the current box. Cancelling turns the box filter off and repopulates; OK
    // stores the new bounds and turns it on.
    reportBoxDialog rbd= new reportBoxDialog(fminE,fminN,fmaxE,fmaxN);
    rbd.setVisible(true);
    
    if(!rbd.okPressed())
    {
      filterEN= false;
      populateTable();
      return;
    }
    
    filterEN= true;
    fminE= rbd.getMinE();
    fminN= rbd.getMinN();
    fmaxE= rbd.getMaxE();
    fmaxN= rbd.getMaxN();
    
    populateTable();
  }

  //Do filter to decide if an event should be displayed:
  //Pass an anomaly to be looked at for anomalies only.
  //anom can be NULL.
  private boolean doReportFilter(event ev, anomaly anom)
  {
    // Cheap rejections run first: the anomalies-only box, an unticked primary code, non-start
    // events when Starts of pairs only is ticked, and then the E/N box, which includes its edges.
    if(anomsOnlyChk.isSelected() && !(ev.isAnomaly()))
    return false;

    if(!isCodeEnabled(ev.code))
    return false;

    if(justStartsChk.isSelected() && (ev.code.isContinuing() || ev.code.isEnd()))
    return false;
    
    //If filtering by box, then reject any events which are outside the box:
    if(filterEN)
    {
      if(ev.e < fminE || ev.e > fmaxE)
      return false;
      if(ev.n < fminN || ev.n > fmaxN)
      return false;
    }

    //Status does NOT have to equal one of the filters, it is included if it equals one of the filters OR
    //the filter is for STATUS_OPEN and the event DOES have an open status.
    //The risk filter is described by an integer and is included if the anomaly risk is HIGHER THAN OR EQUAL TO it.
    boolean statusOK=true, recStatusOK=true, riskOK=true;
    boolean [] filterOK= {true,true,true,true};
    double value=0;

    // A status filter needs an anomaly with a status; an exact match ignoring case passes, and a
    // filter of open also passes any status isStatusOpen accepts.
    if(!filtStatus.equals("not set"))
    {
      if(anom == null)
      statusOK= false;
      else if(anom.status == null)
      statusOK= false;
      else if(!filtStatus.toLowerCase().equals(anom.status.toLowerCase()))
      {
        if(filtStatus.toLowerCase().equals("open"))
        {
          if(!anom.isStatusOpen())
          statusOK= false;
        }
        else
        statusOK= false;
      }
    }

    if(!filtRecStatus.equals("not set"))
    {
      if(anom == null)
      recStatusOK= false;
      else if(anom.recommendedStatus == null)
      recStatusOK= false;
      else if(!filtRecStatus.toLowerCase().equals(anom.recommendedStatus.toLowerCase()))
      {
        if(filtRecStatus.toLowerCase().equals("open"))
        {
          if(!anom.isRecStatusOpen())
          recStatusOK= false;
        }
        else
        recStatusOK= false;
      }
    }
    
    // With a risk level set, events without an anomaly fail.
    if(riskFilterLevel > 0)
    {
      //Reject events which are NOT anomalies:
      if(anom == null)
      riskOK= false;
      else
      {
        if(anom.getRiskIndex() >= riskFilterLevel)
        riskOK= true;
        else
        riskOK= false;
      }
    }
    
    // columnChecked records whether any slot is in use, so the And and Or tests below can ignore
    // the slots when none is.
    boolean columnChecked=false;
    for(int lp=0; lp<4; lp++)
    {
      if(!filtColumn[lp].equals("not set"))
      {
        columnChecked= true;
        if(filtColumn[lp].equals("KP"))
        value= ev.kp;
        else if(filtColumn[lp].equals("DCC"))
        value= ev.dcc;
        else if(filtColumn[lp].equals("SD"))
        value= ev.sd;
        else if(filtColumn[lp].equals("Depth"))
        value= ev.bathy;
        else if(filtColumn[lp].equals("Depth of Bury"))
        value= ev.dob;
        else if(filtColumn[lp].equals("CP contact"))
        value= ev.cpContact;
        else if(filtColumn[lp].equals("CP continuous"))
        value= ev.cpContinuous;
        else if(filtColumn[lp].equals("Dim.X"))
        value= ev.dimx;
        else if(filtColumn[lp].equals("Dim.Y"))
        value= ev.dimy;
        else if(filtColumn[lp].equals("Dim.Z"))
        value= ev.dimz;
        else if(filtColumn[lp].equals("Span height"))
        value= ev.spanHeight;
        else if(filtColumn[lp].equals("Span length"))
        value= ev.spanLength;
        else if(filtColumn[lp].equals("Anomaly risk"))
        {
          //A risk number of -1 means no anomaly risk is available:
          value= -1.;
          // An anomaly risk of -1, or a missing anomaly, fails the slot; the comparison below
          // still runs on -1 but can only fail it further.
          if(anom != null)
          value= anom.getRiskNumber();
          if(value == -1)
          filterOK[lp]= false;
        }

        // Comparisons are strict: > passes only values above the threshold and any other type only
        // values below it, so a value equal to the threshold fails either way; threshold 1.0 and
        // KP 1.0 fails.
        if(filtType[lp].equals(">"))
        {
          if(value <= values[lp])
          filterOK[lp]= false;
        }
        else
        {
          if(value >= values[lp])
          filterOK[lp]= false;
        }
      }
      else
      {
        // An unused slot counts as passing under And and failing under Or, so it never decides the
        // result.
        if(filtAndOr.equals("And"))
        filterOK[lp]= true;
        else
        filterOK[lp]= false;
      }
    }

    if(filtAndOr.equals("And"))
    {
      // Under And every condition must hold, and all four slots must pass unless none is in use.
      if(riskOK && statusOK && recStatusOK && (filterOK[0] && filterOK[1] && filterOK[2] && filterOK[3] || !columnChecked))
      return true;
      else
      return false;
    }
    else
    {
      // Under Or an event is rejected only when both status checks fail, when slots are in use and
      // none passes, or when the risk check fails; risk stays required in both modes.
      if(!(statusOK || recStatusOK) ||
      (columnChecked && !filterOK[0] && !filterOK[1] && !filterOK[2] && !filterOK[3]) ||
      !riskOK)
      return false;
      else
      return true;
    }
  }
  
//***************************************Report Template methods**************************************************************
  
  //Gets the first line of a report format file, which contains the description of the report:
  private String getReportDescription(String filename)
  {
    // Returns the first line of a format file, or null on any error so getRepTemplates leaves the
    // file out.
    try
    {
      FileReader fr= new FileReader(filename);
      BufferedReader is= new BufferedReader(fr);

      String description= is.readLine();

      is.close();

      return description;
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  //Loads the data from the named file into the filter settings, tick boxes and column/code selections
  //ready for the user to view or edit.
  private void loadReportFormat(String name)
  {
     // Reads a format written by saveReportFormat line by line in the same order: description,
     // columns, codes, the two check boxes, status, recommended status, And/Or, four slots of
     // column, type and value, then the risk level.
     try
     {
       FileReader fr= new FileReader(name);
       BufferedReader is= new BufferedReader(fr);

       String str;

       Double d;
       Integer i;

       str= is.readLine();
       reportDescription= str.trim();

       str= is.readLine();
       // Lists are split on comma and space, the separator saveReportFormat writes.
       columns= str.split(", ");

       //Split codes into an array of strings, one for each code:
       str= is.readLine();
       codesSelected= str.split(", ");

       str= is.readLine();
       // saveReportFormat writes true or false, so contains is enough to read them back.
       justStartsChk.setSelected(str.contains("true"));

       str= is.readLine();
       anomsOnlyChk.setSelected(str.contains("true"));

       str= is.readLine();
       filtStatus= str;
       // A status of any, in any case, means the filter is off.
       if(filtStatus.compareToIgnoreCase("any") == 0)
       filtStatus= "not set";

       str= is.readLine();
       filtRecStatus= str;
       if(filtRecStatus.compareToIgnoreCase("any") == 0)
       filtRecStatus= "not set";

       str= is.readLine();
       filtAndOr= str;

       for(int lp=0; lp<4; lp++)
       {
         str= is.readLine();
         filtColumn[lp]= str;

         str= is.readLine();
         filtType[lp]= str;

         // Values were saved with a dot as decimal point, which Double parsing expects.
         d= new Double(is.readLine());
         values[lp]= d.doubleValue();
       }

       //Get risk integer if present in file:
       try
       {
         // A missing or unreadable final line sets the risk level to 0.
         i= new Integer(is.readLine());
         riskFilterLevel= i.intValue();
       }
       catch(Exception e)
       {
         riskFilterLevel= 0;
       }

       is.close();
     }
     catch(Exception e)
     {
       // A read error stops part way and keeps the fields already read; the selections are still
       // shown below.
       dvCore.logger.severe("Error reading file.");
       JOptionPane.showMessageDialog(null,"Error reading file.","DataVerse",JOptionPane.ERROR_MESSAGE);
       setVisible(false);
       setVisible(true);
     }

    // The tab selections are updated here, while the caller repopulates the table.
    displayColumnSels();
    displayCodeSels();
  }

  //Saves the current report format within the program to the named file:
  private void saveReportFormat(String fname, String description, boolean assetSpecific)
  {
    // Locale.ROOT gives a dot decimal point and no grouping, so loadReportFormat can parse the
    // values back; three decimals means 1.5 is written as 1.500.
    NumberFormat form= NumberFormat.getInstance(java.util.Locale.ROOT);
    form.setMinimumFractionDigits(3);
    form.setMaximumFractionDigits(3);
    form.setGroupingUsed(false);

    try
    {
      String path;

      // Asset-specific formats go to the asset's subdirectory, which getRepTemplates lists after
      // the shared one.
      if(assetSpecific)
      path= dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, -1, asset, true);
      else
      path= dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, -1, null, true);

      FileWriter fw= new FileWriter(new File(path+fname));

      fw.write(description+"\n");
      // Columns, and then codes, are written on one line each, separated by comma and space.
      for(int cols=0; cols<columns.length; cols++)
      {
        fw.write(columns[cols]);
        if(cols==columns.length-1)
          fw.write("\n");
        else
          fw.write(", ");
      }
      
      for(int lp=0; lp<codesSelected.length; lp++)
      {
        fw.write(codesSelected[lp]);
        if(lp==codesSelected.length-1)
          fw.write("\n");
        else
          fw.write(", ");
      }
      // Booleans print as true or false.
      fw.write(justStartsChk.isSelected()+"\n");
      fw.write(anomsOnlyChk.isSelected()+"\n");
      fw.write(filtStatus+"\n");
      fw.write(filtRecStatus+"\n");
      fw.write(filtAndOr+"\n");

      for(int lp=0; lp<4; lp++)
      {
        fw.write(filtColumn[lp]+"\n");
        fw.write(filtType[lp]+"\n");
        fw.write(form.format(values[lp])+"\n");
      }

      fw.write(riskFilterLevel+"\n");//Risk level.

      fw.close();

      JOptionPane.showMessageDialog(null, "Save succesful", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }
    catch(Exception e)
    {
      dvCore.logger.severe("Error saving file");
      JOptionPane.showMessageDialog(null, "Error saving file","DataVerse", JOptionPane.ERROR_MESSAGE);
    }

    //Refresh the display of templates:
    setVisible(false);
    setVisible(true);
    // Reloading the list makes the new format selectable at once.
    getRepTemplates();
  }

	/**
	 * Fills templateChoice with the description of every format file ending in fmt, shared
	 * directory first, then the asset directory, recording each file and its subdirectory in
	 * formatNames at the matching index.
	 */
	private void getRepTemplates () {
		String path = dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, thisYear, null, true);

		File fileDir = new File(path);
		String [] dirList = fileDir.list();
		String description;
		int numFormats=0;
		templateChoice.removeAllItems();
		templateChoice.addItem("Saved templates");
		
		// A missing shared directory returns here, before the asset directory is read.
		if (dirList == null)
			return;
		for (int lp=0;lp<dirList.length;lp++) if (dirList[lp].toLowerCase().endsWith("fmt")) {
			description = getReportDescription(path + dirList[lp]);
			if (description != null) {
				templateChoice.addItem(description);
				// numFormats indexes formatNames in step with the combo entries after the heading.
				formatNames[numFormats][0] = dirList[lp];
				formatNames[numFormats++][1] = null;
			}			
		}
		// and for the asset as well
		path = dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, thisYear, asset, true);
		fileDir = new File(path);
		dirList = fileDir.list();
		if (dirList == null)
			return;
		for (int lp=0;lp<dirList.length;lp++) if (dirList[lp].toLowerCase().endsWith("fmt")) {
			description = getReportDescription(path + dirList[lp]);
			if (description != null) {
				templateChoice.addItem(description);
				formatNames[numFormats][0] = dirList[lp];
				formatNames[numFormats++][1] = asset;
			}			
		}
	}

	
	/// <summary>
	/// Open a viewer for the file named in the selected table row
	/// </summary>
	private void callVisualiser () {
		// Opens a viewer for the single selected row: the data sheet for .str and .dsh names, the
		// profile viewer in profile mode, and otherwise the event viewer at the row's KP and
		// anomaly.
		xpViewer xpv;
		simpleView vis;
		
		if (table.getSelectedRowCount() != 1) {
			JOptionPane.showMessageDialog(this, "Please select ONE row.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			setVisible(true);
			return;
		}
		// getSelectedRow and the view indices from findColumn together read the row as it is
		// shown.
		int row = table.getSelectedRow();
		int nameCol = findColumn("Filename");
		if (nameCol == -1) {
			JOptionPane.showMessageDialog(this, "Filename column must be in table for this to work.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			setVisible(true);
			return;
		}
		// get the KP
		double kp = 0.0;
		int kpCol = findColumn("KP");
		if (kpCol != -1) try {
			// KP cells hold Doubles; a missing column or any other value leaves KP at 0.
			kp = (Double)table.getValueAt(row, kpCol);
		} catch (Exception e) {}
		String anomaly = "";
		int anomCol = findColumn("Anomaly");
		if (anomCol != -1) try {
			anomaly = table.getValueAt(row, anomCol)+ "";
		} catch (Exception e) {
			e.printStackTrace();
			anomaly = "";
		}
		// 0 is what getCellValue gives events without an anomaly.
		if (anomaly.equals("0")) anomaly = "";

		String targetName = (String)table.getValueAt(row, nameCol);
	    if (targetName.endsWith(".str") || targetName.endsWith(".dsh")) {
	    		// A .str name is opened through its .dsh data sheet.
	    		if (targetName.endsWith(".str")) targetName = targetName.replace(".str", ".dsh");
	    		dataSheet ds = dsList.dsList.getDatasheet(targetName);
	    		if (ds != null) {
		    		structureContainer dsw = new structureContainer(asset, ds.getYear(), targetName, ds.longname);
		    		dsw.setVisible(true);
	    		} else {
	    			JOptionPane.showMessageDialog(null, "Can't find data sheet "+targetName, "DataVerse", JOptionPane.ERROR_MESSAGE);
	    		}
	      } else if (!eventMode) {
	  		int year = 0;
	  		// The year comes from the first loaded profile list with this name; none found leaves
	  		// 0.
	  		for (int lp=0;lp<profiles.size();lp++) if (targetName.equals(profiles.elementAt(lp).getName())) {
	  			year = profiles.elementAt(lp).getYear();
	  			break;
   
	  		}
	  		xpv = new xpViewer(asset, year, targetName, (float)kp, new Date());
	  		xpv.setLocationRelativeTo(null);
	  		xpv.setVisible(true);
 
	  		xpv.loadXPs(targetName, year, (float)kp, true);
	  		} else {
	  			boolean riserMode = false;
	  			// A .ris file opens the event viewer in riser mode.
	  			if (targetName.endsWith(".ris")) riserMode = true;
	  			vis = new simpleView(asset, targetName, "", null,
	  	   				null, true, (float)kp, anomaly, true, riserMode, simple);
	      vis.setSize(1000, 580);
	      vis.setVisible(true);

	  	}
	}
	
	/// <summary>
	/// Get the graph options from the user and write the graphed report
	/// </summary>
	private void callGraphExport () {
		// The output defaults to graphs.rtf in this year's report directory.
		if (prefs.graphOutput == null) {
			prefs.graphOutput = dvCore.getDirectory(asset, dvCore.filetypes.REPORT, thisYear, null, true) 
			+ "graphs.rtf";
		}
		// The dialog is seeded from saved preferences, and every answer is written back and saved
		// before any graph is drawn.
		reportGraphDialog rgd = new reportGraphDialog(prefs.graphTemplate, prefs.graphOutput,
				prefs.graphBathyFile, prefs.graphXPFile,
				prefs.histBinSize, prefs.graphMinKP, prefs.graphMaxKP,
				prefs.graphSpanHist, prefs.graphSpanScatter, prefs.graphExpHist,
				prefs.graphExpScatter, graphStatoil,
				prefs.graphLongProfile, prefs.graphDoBProfile, prefs.graphAutoKP,
				prefs.graphUseBathy);
		if (prefs.spanHistTitleTxt != null)
			rgd.setSpanHistTitleTxt(prefs.spanHistTitleTxt);
		if (prefs.spanScatTitleTxt != null)
			rgd.setSpanScatTitleTxt(prefs.spanScatTitleTxt);
		if (prefs.expHistTitleTxt != null)
			rgd.setExpHistTitleTxt(prefs.expHistTitleTxt);
		if (prefs.expScatTitleTxt != null)
			rgd.setExpScatTitleTxt(prefs.expScatTitleTxt);
		if (prefs.slopeTitleTxt != null)
			rgd.setSlopeTitleTxt(prefs.slopeTitleTxt);
		if (prefs.dobTitleTxt != null)
			rgd.setDoBTitleTxt(prefs.dobTitleTxt);
		rgd.setVisible(true);
		if (!rgd.okPressed())	return;
		
		// write back prefs
		prefs.graphOutput    = rgd.getOutput();
		prefs.graphTemplate  = rgd.getTemplate();
		prefs.graphBathyFile = rgd.getBathyFile();		
		prefs.histBinSize    = rgd.getBinSize();
		prefs.graphMinKP     = rgd.getMinKP();
		prefs.graphMaxKP     = rgd.getMaxKP();
		prefs.graphSpanHist  = rgd.getSpanHist();
		prefs.graphSpanScatter = rgd.getSpanScatter();
		prefs.graphExpHist   = rgd.getExposureHist();
		prefs.graphExpScatter = rgd.getExposureScatter();
		graphStatoil = rgd.getUseStatoilCodes();
		prefs.graphLongProfile = rgd.getLongProfile();
		prefs.graphDoBProfile  = rgd.getDoBProfile();
		prefs.graphAutoKP = rgd.getAutoKPlimits();
		prefs.graphUseBathy = rgd.getUseBathyFile();
		
		prefs.spanHistTitleTxt = rgd.getSpanHistTitleTxt();
		prefs.spanScatTitleTxt = rgd.getSpanScatTitleTxt();
		prefs.expHistTitleTxt = rgd.getExpHistTitleTxt();
		prefs.expScatTitleTxt = rgd.getExpScatTitleTxt();		
		prefs.slopeTitleTxt = rgd.getSlopeTitleTxt();
		prefs.dobTitleTxt = rgd.getDoBTitleTxt();
		
		prefs.savePreferences();
		
		// read the template
	    String template="";
	    // The template is read line by line and joined without line breaks.
	    try {
	        FileReader fr = new FileReader(prefs.graphTemplate);
	        BufferedReader is = new BufferedReader(fr);
	        String line;
	        do {
	          line = is.readLine();
		      if (line != null) template += line;
	        } while (line != null);
	        is.close();
	    }  catch (Exception e) {
	        dvCore.logger.severe("Error reading template file");
	        JOptionPane.showMessageDialog(null, "Error reading template file", "Script Report Writer", JOptionPane.ERROR_MESSAGE);
	        setVisible(false);
	        setVisible(true);
	        return;
	    }

	    // write the file
	    try {
	    	FileWriter fw = new FileWriter(new File(prefs.graphOutput));
	    	String picStr = "";
	    	boolean statoilRules  = rgd.statoilRules();
	    	boolean customKPs     = rgd.useCustomKPs();
	    	boolean useRepGen     = rgd.useRepGen();
	    	double  minKP = rgd.getMinKP(), maxKP = rgd.getMaxKP();
	    	int statoilCodeType = rgd.getStatoilCodes();
	    	// makeGraph types: 0 span histogram, 1 span scatter, 2 exposure histogram, 3 exposure
	    	// scatter; each returns an RTF picture string with its title.
	    	if (rgd.doSupportGraph()) {
		    	picStr += makeGraph(0, prefs.histBinSize, statoilRules, statoilCodeType,
		    		customKPs, minKP, maxKP, rgd.getSpanHistTitleTxt(), "KP", "Percentage in Span");	    			
	    	}
	    	if (rgd.doSpansGraph()) {
		    	picStr += makeGraph(1, prefs.histBinSize, statoilRules, statoilCodeType,
		    	    	 customKPs, minKP, maxKP, rgd.getSpanScatTitleTxt(), "KP", "Length of Span (m)");	    			
	    	}
	    	if (rgd.doExposureGraph()) {
	    		picStr += makeGraph(2, prefs.histBinSize, statoilRules, statoilCodeType,
			    		customKPs, minKP, maxKP, rgd.getExpHistTitleTxt(), "KP", "Percentage in Exposure");    		
	    	}
	    	if (rgd.doExpScatterGraph()) {
				picStr += makeGraph(3, prefs.histBinSize, statoilRules, statoilCodeType,
			    		customKPs, minKP, maxKP, rgd.getExpScatTitleTxt(), "KP", "Length of Exposure (m)");
	    	}
	    	if (rgd.doSlopeGraph()) {
				// makeBathyGraph returns null after showing its own error; Objects.toString turns
				// that into an empty string so the other graphs still go in.
				picStr += java.util.Objects.toString(makeBathyGraph(true, prefs.graphBathyFile, useRepGen, customKPs, minKP, maxKP, rgd.getSlopeTitleTxt(), "KP", "Slope (red %) / Bathy (blue, m)"), "");
	    	}
	    	if (rgd.doDoBGraph()) {
				picStr += java.util.Objects.toString(makeBathyGraph(false, prefs.graphBathyFile, useRepGen, customKPs, minKP, maxKP, rgd.getDoBTitleTxt(), "KP", "DoB (red, m) / Bathy (blue, m)"), "");
	    	}

	    	// Every GRAPHAREA1 in the template is replaced with all the pictures together.
	    	template = template.replace("GRAPHAREA1", picStr);
	       	fw.write(template);
	       	fw.close();	      
      } catch (Exception e) {
    	  e.printStackTrace();
    	  dvCore.logger.severe("Error saving "+prefs.graphOutput);
    	  JOptionPane.showMessageDialog(null, "Error writing "+prefs.graphOutput, "Report Writer", JOptionPane.ERROR_MESSAGE);
          setVisible(false);
          setVisible(true);
          return;    	
      }

	  // The written file is opened once it is saved.
	  dvCore.openFile(prefs.graphOutput);	
	}
	

	
	/**
	 * Asks for a template and output name, then on a background thread writes one report per
	 * loaded event set. At least one set must be loaded, since the year comes from set 0.
	 */
	private void doScriptReport () {
		eventList elist = getEventSet(0);
		chooseTemplateDialog ctd = new chooseTemplateDialog(asset, elist.getYear());
		ctd.setVisible(true);
		setVisible(false);
		setVisible(true);
		if (!ctd.okPressed()) return;
		String filename = ctd.getOutfile();
		String template = ctd.getTemplate();
		if (filename != null) {
			Thread rb = new Thread() {
				@Override
				public void run() {
					for (int lp=0;lp < events.size();lp++) {
						String reportName = filename;
						// Several sets get the set's file name before the extension, so report.rtf
						// and set pipe1.evt give report_pipe1.evt.rtf; a name without a dot gets
						// it at the end.
						if (events.size()>1) {
							int dot=filename.lastIndexOf(".");
							// no extension: append the event set name at the end
							if (dot < 0) dot = filename.length();
							reportName = filename.substring(0, dot)+"_"+(getEventSet(lp).getFilename()) +
							filename.substring(dot);
						}
						// Sets run in index order, so set 0 resets the totals and each later
						// report's TOT placeholders include every set processed so far.
						createScriptRTF(lp, template, reportName);
					}
					JOptionPane.showMessageDialog(null, "Report Succesful", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
					reportBuilder.this.setVisible(false);
					reportBuilder.this.setVisible(true);
				}
			};
			rb.start();	 // off we go!
	    	
    	}		
	}

    private String parseReportLexicon(String inStr,eventList elist,boolean zeroTotals){
        //Parse any report commands in this string. Returns the string
        //with commands replaced with data. If zeroTotals is true then the global
        //total parameters are set to zero. This should be set for the first time a
        //file is parsed.


        int numAnoms=0;
        int numSections=0;
        int numSpans=0;
        int numASpans=0;
        int numFeature=0;
        int numDeb=0;
        int numADeb=0;
        int numDam=0;
        int numADam=0;
        int numFJ=0;
        int numAnode=0;
        int numInterv=0;

        double spanLength=0d;
        double surveyLength=0d;
        double exposeLength=0d;

        boolean isStructure=false;


        // A null template returns null before any totals are touched.
        if(inStr==null) return null;

        //Clear the global count variables
        if(zeroTotals){
            numAnomsTot=0;
            numOpenAnoms=0;
            numSectionsTot=0;
            numSpansTot=0;
            numASpansTot=0;
            numDebTot=0;
            numADebTot=0;
            numFeatureTot=0;
            numDamTot=0;
            numADamTot=0;
            numIntervTot=0;
            spanLengthTot=0d;
            exposeLengthTot=0.0;
            surveyLengthTot=0.0;
            numFJtot=0;
            numAnodeTot=0;
        }

        // The survey type follows the event file's ending; structure files also switch video grab
        // titles to date and time.
        String surveyType="ROV GVI";
        if(elist!=null && elist.getFilename().endsWith("sss")) surveyType="Sidescan";
        if(elist!=null && elist.getFilename().endsWith("pig")) surveyType="PIG";
        if(elist!=null && elist.getFilename().endsWith("lfs")) surveyType="Landfall";
        if(elist!=null && elist.getFilename().endsWith("str")){
            surveyType="Structure";
            isStructure=true;
        }

        if(elist!=null){

            // Per-file counts come from statistics the caller has already computed, and are added
            // to the running totals.
            numAnoms=elist.getNumAnoms();
            numSections=elist.getSurveySections();
            numSpans=elist.getNumSpans();
            numASpans=elist.getNumAnomSpans();
            numDeb=elist.getNumDebris();
            numADeb=elist.getNumAnomDebris();
            numDam=elist.getNumDamage();
            numADam=elist.getNumAnomDamage();
            spanLength=elist.getSpanLength();
            surveyLength=elist.getSurveyLength();
            exposeLength=elist.getExposureLength();
            numFJ=elist.getNumFJ();
            numFeature=elist.getNumFeature();
            numAnode=elist.getNumAnode();
            numInterv=elist.getNumInterv();


            //Increment the globals
            numAnomsTot+=numAnoms;
            numSectionsTot+=numSections;
            numSpansTot+=numSpans;
            numASpansTot+=numASpans;
            numDebTot+=numDeb;
            numADebTot+=numADeb;
            numDamTot+=numDam;
            numADamTot+=numADam;
            spanLengthTot+=spanLength;
            exposeLengthTot+=exposeLength;
            surveyLengthTot+=surveyLength;
            numFJtot+=numFJ;
            numAnodeTot+=numAnode;
            numIntervTot+=numInterv;
        }

        // Default locale formatting with three decimals for lengths and KPs.
        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);


        //Do substitutions
        if(elist!=null){
            inStr=inStr.replace("PIPENAME",elist.getFilename());
            inStr=inStr.replace("YEAR",""+elist.getYear());
            inStr=inStr.replace("SURVEYTYPE",surveyType);

            dataFile pipe = dataFileList.files.findFile(elist.getFilename(),-1,false);
            if(pipe!=null) inStr=inStr.replace("PIPEDESC",pipe.description);

            // The survey date is the first event's date.
            inStr=inStr.replace("SURVDATE",dvCore.niceDate(elist.item(0).dateTime));
            inStr=inStr.replace("STARTKP",form.format(elist.minKP));
            inStr=inStr.replace("ENDKP",form.format(elist.maxKP));
            inStr=inStr.replace("SURVLENGTH",form.format(surveyLength));
            // Lookbehinds protect longer placeholders: SECTIONS is not replaced inside
            // NUMSECTIONS, and per-file names are not replaced inside their TOT forms, which the
            // totals pass handles later; TOTNUMANOMS survives the NUMANOMS replacement.
            inStr=inStr.replaceAll("(?<!NUM)SECTIONS",""+numSections);
            inStr=inStr.replaceAll("(?<!TOT)NUMANOMS",""+numAnoms);
            inStr=inStr.replaceAll("(?<!TOT)NUMADEB",""+numADeb);
            inStr=inStr.replaceAll("(?<!TOT)NUMADAM",""+numADam);
            inStr=inStr.replaceAll("(?<!TOT)ANOMSPANS",""+numASpans);
            inStr=inStr.replaceAll("(?<!TOT)NUMDEB",""+numDeb);
            inStr=inStr.replaceAll("(?<!TOT)NUMDAM",""+numDam);
            inStr=inStr.replaceAll("(?<!TOT)NUMFEATURE",""+numFeature);
            inStr=inStr.replaceAll("(?<!TOT)NUMFJ",""+numFJ);
            inStr=inStr.replaceAll("(?<!TOT)NUMINTERV",""+numInterv);
            inStr=inStr.replaceAll("(?<!TOT)NUMANODE",""+numAnode);
            inStr=inStr.replaceAll("(?<!TOT)NUMSPANS",""+numSpans);
            // Span length is rounded to a whole number, so 12.5 gives 13.
            inStr=inStr.replaceAll("(?<!TOT)SPANLENG",""+(int)((spanLength)+0.5));
            inStr=inStr.replaceAll("(?<!TOT)EXPOSEDLENGTH",""+form.format(exposeLength));

            form.setMinimumFractionDigits(2);

            // Span length is in metres and survey length in kilometres, hence the factor 1000: 150
            // m over 3 km gives 5.00; exposure uses the same unit as survey length.
            inStr=inStr.replaceAll("(?<!TOT)SPANPCT",""+form.format(100.0*spanLength/(surveyLength*1000)));
            inStr=inStr.replaceAll("(?<!TOT)EXPOSEPCT",""+form.format(100.0*exposeLength/surveyLength));


            //Replace tables
            boolean tableFound=true;
            do{
                //Construct the table with the code found in the command string
                boolean doVideoGrabs=false;
                boolean doXP=false;
                boolean doCommentsOnly=false;
                boolean doAnomsOnly=false;
                boolean doVideoGrabsAnomalyOnly=false;
                String cmd="";



                // Each pass expands the first GENERALTABLE command, the text from GENERALTABLE to
                // the next >, until none remain.
                int place = inStr.indexOf("GENERALTABLE");
                if(place==-1) tableFound=false;
                else{
                    try{
                        int place2 = inStr.indexOf(">",place);
                        cmd = inStr.substring(place,place2+1);
                        System.out.println(cmd);
                        // CODE= must come before COLS=; GENERALTABLE CODE=Span COLS=KP,Length>
                        // gives code Span and columns KP,Length. A command without > or either key
                        // throws, and the whole parse returns null.
                        String code=cmd.substring(cmd.indexOf("CODE=")+5,cmd.indexOf("COLS=")).trim();
                        String columns=cmd.substring(cmd.indexOf("COLS=")+5,cmd.length()-1).trim();

                        // Flags may appear anywhere in the command; DOVIDEOANOMS also contains
                        // DOVIDEO, so it turns on grabs limited to anomalies.
                        if(cmd.indexOf("COMMENTSONLY")!=-1) doCommentsOnly=true;
                        if(cmd.indexOf("ANOMSONLY")!=-1) doAnomsOnly=true;
                        if(cmd.indexOf("DOVIDEO")!=-1){
                            doVideoGrabs=true;
                            if(cmd.indexOf("DOVIDEOANOMS")!=-1) doVideoGrabsAnomalyOnly=true;
                        }
                        if(cmd.indexOf("DOXP")!=-1) doXP=true;

                        //Replace in file. replace() doesn't use regular expressions. Case sensitive.
                        inStr=inStr.replace(cmd,makeRTFtable(code,true,columns,doAnomsOnly,doCommentsOnly,doVideoGrabs,doXP));

                        if(doVideoGrabs){
                            boolean anoms=doVideoGrabsAnomalyOnly | doAnomsOnly;
                            // The table is made in its general form, matching events by long name
                            // prefix. The table just inserted is the only place its picture tag
                            // can be, so replacing right after it fills that table's grabs,
                            // limited to anomalies when either anomaly flag is set.
                            inStr=inStr.replace("VIDEOGRABTAG",makeRTFvideoGrabs(code,anoms,doCommentsOnly,!isStructure));

                        }
                        if(doXP){
                            inStr=inStr.replace("XPROFILETAG",makeRTFxprofiles(code,doAnomsOnly,doCommentsOnly));

                        }
                    }catch(Exception e){
                        dvCore.logger.severe("Error in table command "+cmd);
                        JOptionPane.showMessageDialog(null,"Error in table command "+cmd,"Report Generator",JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }
                }
            }while(tableFound);

            // With no anomalies both placeholders are filled without reading the anomaly database.
            if(numAnoms==0){
                inStr=inStr.replaceAll("(?<!TOT)NUMOPEN","0");
                inStr=inStr.replace("ANOMLIST","No anomalies.");
            }else if(inStr.contains("NUMOPEN") || inStr.contains("ANOMLIST")){


                //Load anomalies from database and do replace on NUMOPEN and ANOMLIST
                anomList anoms = new anomList(asset,elist.getType(),elist.getYear());
                // The anomaly list is read again from the database for this file's type and year.
                if(anoms.getSize()!=0){
                    String anomStr="";
                    int openAnoms=0;
                    for(int f=0;f<anoms.getSize();f++){
                        anomaly anom=anoms.getItem(f);
                        // An anomaly belongs to this file when its pipe name appears in the file
                        // identifier, ignoring case; any status not containing closed counts as
                        // open.
                        if(elist.getIdentifier().toLowerCase().contains(anom.pipename.toLowerCase())){
                            if(!anom.status.toLowerCase().contains("closed")){
                                openAnoms++;

                                String status = anom.status;
                                // Statuses shorter than two characters are shown as (not set).
                                if(status.length()<2) status="(not set)";

                                String rstatus=anom.recommendedStatus;
                                if(rstatus.length()<2) rstatus="(not set)";

                                // Each open anomaly becomes a small-font paragraph with its number
                                // in bold, both statuses and its description with line breaks
                                // removed.
                                anomStr+=	"{\\fs20 Anomaly {\\b "+anom.anomaly+"}  Status: "+status+"  Recommended Status: "+rstatus+"\\line }{";
                                anomStr+=anom.description.replace("\n", "")+"\\line }}{";
                            }
                        }
                    }

                    inStr=inStr.replaceAll("(?<!TOT)NUMOPEN",""+openAnoms);
                    // Open counts add up across files for TOTNUMOPEN.
                    numOpenAnoms+=openAnoms;
                    inStr=inStr.replace("ANOMLIST",""+anomStr);
                }else{
                    inStr=inStr.replaceAll("(?<!TOT)NUMOPEN","0");
                    inStr=inStr.replace("ANOMLIST","");
                }

            }
        }


        /*****Replace the totals****/
        form.setMinimumFractionDigits(3);


        // Totals use plain replace after the per-file pass, so only TOT forms, NUMPIPES and
        // NUMSECTIONS are left; NUMPIPES is the number of loaded sets.
        inStr=inStr.replace("NUMPIPES",""+events.size());
        inStr=inStr.replace("NUMSECTIONS",""+numSectionsTot);
        inStr=inStr.replace("TOTLENGTH",form.format(surveyLengthTot));
        inStr=inStr.replace("TOTNUMANOMS",""+numAnomsTot);
        inStr=inStr.replace("TOTNUMOPEN",""+numOpenAnoms);
        inStr=inStr.replace("TOTNUMADEB",""+numADebTot);
        inStr=inStr.replace("TOTNUMADAM",""+numADamTot);
        inStr=inStr.replace("TOTANOMSPANS",""+numASpansTot);
        inStr=inStr.replace("TOTNUMDEB",""+numDebTot);
        inStr=inStr.replace("TOTNUMDAM",""+numDamTot);
        inStr=inStr.replace("TOTNUMFEATURE",""+numFeatureTot);
        inStr=inStr.replace("TOTNUMANODE",""+numAnodeTot);
        inStr=inStr.replace("TOTNUMFJ",""+numFJtot);
        inStr=inStr.replace("TOTNUMINTERV",""+numIntervTot);
        inStr=inStr.replace("TOTNUMSPANS",""+numSpansTot);
        inStr=inStr.replace("TOTSPANLENG",""+(int)((spanLengthTot)+0.5));
        inStr=inStr.replace("TOTEXPOSEDLENGTH",""+form.format(exposeLengthTot));
        form.setMinimumFractionDigits(2);
        inStr=inStr.replace("TOTSPANPCT",""+form.format((100.0*spanLengthTot/(surveyLengthTot*1000))));
        inStr=inStr.replace("TOTEXPOSEPCT",""+form.format(100.0*exposeLengthTot/surveyLengthTot));

        return inStr;
    }

    private String makeRTFvideoGrabs(String codes,boolean anomalous,boolean doCommentsOnly,boolean showKP){
        //Make RTF video grabs for events whose code long name starts with codes. If codes is "all"
        //then grabs for all events are made. If anomalous is true then only anomalies are grabbed.
        //If doCommentsOnly is true, then only events with comments are done

        codes=codes.toLowerCase();
        String retval="";
        boolean firstImage=true;
        int timeOffset=0;


        //Loop over all files in the set
        for(int set=0;set<events.size();set++){
            eventList elist=getEventSet(set);

            //Go through the event list looking for anoms of the required type
            for(int rows=0;rows<elist.events.size();rows++){

                event evt = elist.item(rows);

                // Start events only, optionally anomalies only, and with more than one non-blank
                // comment character when doCommentsOnly is set.
                if(!evt.code.isContinuing() && !evt.code.isEnd()){
                    if(!anomalous || evt.isAnomaly()){

                        if(!doCommentsOnly || evt.comments.trim().length()>1){

                            // Both sides are lower-cased, so ALL works as all.
                            if(evt.code.longName().toLowerCase().startsWith(codes) || codes.equals("all")){

                                //Add a page break if not the first image
                                if(!firstImage){
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 \\par";
                                }
                                //Find video with the correct time
                                videoFile vidCentre =videoList.videos.findVideo(evt.dateTime,1,0,evt.videoChannel);

                                Image videoImg=null;



                                // The video is looked up on the event's own video channel.
                                if(vidCentre!=null){
                                    // Offset in whole seconds into the video, as in grabStills.
                                    timeOffset=(int)((evt.dateTime.getTime()-vidCentre.getStartTime().getTime())/1000);
                                    videoImg = getVideoGrab(vidCentre.getDir(),vidCentre.getFilename(),timeOffset);
                                }

                                if(videoImg!=null){
                                    int width=videoImg.getWidth(this);
                                    int height=videoImg.getHeight(this);

                                    //Setup a meaningful title
                                    String title = evt.code.longName();
                                    // KP titles round to three decimals; otherwise the date and
                                    // time are appended directly after the long name.
                                    if(showKP) title+=" at KP "+(double)Math.round(evt.kp*1000)/1000;
                                    else{
                                        title+=dvCore.niceDate(evt.dateTime)+" "+dvCore.niceTime(evt.dateTime);
                                    }
                                    if(evt.comments.length()>1) title+=" "+evt.comments;

                                    retval+=imageToRTFstring(width, height, videoImg, title);
                                    firstImage=false;
                                } else if(vidCentre!=null){
                                    //There was a video file, but no frame could be got. Return error report
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    // A failure still adds a paragraph naming the time, so missing
                                    // frames show in the report.
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 No video for "+evt.dateTime.toString()+" from "+vidCentre.getDir()+" "+vidCentre.getFilename()+" "+timeOffset+"\\par";
                                }else{
                                    //No video file. Return error report.
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 No video for "+evt.dateTime.toString()+"\\par";
                                }

                            }
                        }
                    }
                }
            }
        }

        return retval;
    }


    private Image getVideoGrab(String videoDir,String videoFile,int seconds){
        //Make an Image object from a single video grab at the time-offset entered

        //Start a video process
        Runtime rt = Runtime.getRuntime();

        String tempFile="";
        try{
            // A temporary file is created and deleted at once, keeping only a unique name for
            // ffmpeg to write.
            File tmpFl = File.createTempFile("dvVideo_",".jpg");
            tempFile=tmpFl.getAbsolutePath();
            tmpFl.delete();
        }catch(Exception e){
            dvCore.logger.severe("Error getting temporary file name");
            return null;
        }

        //Arguments are passed separately so file names are not interpreted by a shell
        String[] cmd = {dvCore.codebase+"system/ffmpeg.exe","-loglevel","quiet","-y","-ss",""+seconds,"-i",videoDir+"/"+videoFile,"-vframes","1","-vcodec","mjpeg","-f","image2",tempFile};

        // -ss before -i seeks to the offset, and one frame is written as a JPEG image.
        try{
            Process p1 = rt.exec(cmd);
            StreamGobbler errorGobbler = new StreamGobbler(p1.getErrorStream(),"");
            StreamGobbler outputGobbler = new StreamGobbler(p1.getInputStream(),"");
            errorGobbler.start();
            outputGobbler.start();
            // waitFor makes sure the image is complete before it is read.
            p1.waitFor();
        }catch(Exception e){
            dvCore.logger.severe("Error grabbing frame");
            return null;
        }

        try{
            File tempFl = new File(tempFile);
            // If ffmpeg wrote nothing, ImageIO.read throws and null is returned; the temporary
            // image is deleted after reading.
            Image videoImg = ImageIO.read(tempFl);
            tempFl.delete();
            return videoImg;
        }catch(Exception e){
            dvCore.logger.severe("Error loading temp file");}

        return null;
    }

    /**
     * Makes an 800 by 350 shaded relief picture at each matching start event's KP, reusing one
     * profile viewer while KPs stay within its range.
     */
    private String makeRTFxprofiles(String codes,boolean anomalous,boolean doCommentsOnly){

        codes=codes.toLowerCase();

        //The xpViewer is made when first needed
        xpViewer xpv = null;

        String retval="";
        int width=800;
        int height=350;
        boolean firstProfile=true;
        boolean newViewer=true;
        //Loop over all files in the set
        for(int set=0;set<events.size();set++){
            eventList elist=getEventSet(set);

            //Go through the event list looking for anoms of the required type
            for(int rows=0;rows<elist.events.size();rows++){
                event evt = elist.item(rows);

                if(!evt.code.isContinuing() && !evt.code.isEnd()){
                    if(!anomalous || evt.isAnomaly()){

                        if(!doCommentsOnly || evt.comments.length()>1){

                            if(evt.code.longName().toLowerCase().startsWith(codes) || codes.equals("all")){

                                //Add a page break if not the first image
                                if(!firstProfile){
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 \\par";
                                }


                                //Sitras files are identified by their filename
                                String identifier=elist.getIdentifier();
                                // Files of that one type are identified by file name instead of
                                // identifier.
                                if(elist.getFileType()==eventList.ftype.Sitras) identifier=elist.getFilename();
                                Image xpImage = null;

                                //A new viewer is needed if there is none yet or the KP is outside its range
                                if(xpv==null){
                                    newViewer=true;
                                }else{
                                    newViewer=false;
                                    if(evt.kp<xpv.getMinKP()) newViewer=true;
                                    if(evt.kp>xpv.getMaxKP()) newViewer=true;
                                }

                                if(newViewer){
                                    // A viewer whose range no longer covers the KP is disposed
                                    // before a new one is loaded around this event.
                                    if(xpv!=null) xpv.dispose();
                                    xpv = new xpViewer(asset,elist.getYear(),identifier,evt.kp,evt.dateTime);
                                    xpv.setVisible(true);
                                    xpv.loadXPs(true);
                                }

                                xpImage = xpv.makeShadedRelief(evt.kp,width,height);

                                // The viewer is shown while loading and hidden after each picture.
                                xpv.setVisible(false);

                                if(xpImage!=null){
                                    //Setup a meaningful title
                                    String title = evt.code.longName()+" at KP "+(double)Math.round(evt.kp*1000)/1000;
                                    if(evt.comments.length()>1) title+=" "+evt.comments;

                                    retval+=imageToRTFstring(width, height, xpImage, title);
                                    firstProfile=false;
                                }else{
                                    //No profile image could be made. Return error report
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 No proflie for "+evt.dateTime.toString()+"\\par";
                                }

                            }
                        }
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Builds an RTF table with a bold header row and one row per matching start event across all
     * sets; general true matches the long name prefix, false the colon-separated primary codes,
     * and ALL matches everything.
     */
    private String makeRTFtable(String priCodes, boolean general, String colList,
                                boolean anomalous,
                                boolean doCommentsOnly, boolean doVideoGrabs,
                                boolean doXP) {
        String rowHeader="\\trowd\\trautofit1\\intbl";
        String rowFooter="\\row\n";
        String cellPrefix="\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs";
        String cellSuffix="\\cell";
       
        String rtfStr="{";
        String cols[]=colList.split(",");
        String codeList[]=priCodes.split(":");
        rtfStr+=rowHeader;
        for(int c=0;c<cols.length;c++) {
          // Each cell's right boundary is (c+1) thousand twips, so the third column ends at 3000.
          rtfStr+=cellPrefix+"\\b\\cellx"+(c+1)+"000  "; 
          rtfStr+=cols[c].trim();
          rtfStr+="\\b0"+cellSuffix;
        }
        rtfStr+=rowFooter;

        for(int i=0;i<events.size();i++) {
            eventList elist=getEventSet(i);
            for(int j=0;j<elist.events.size();j++) {
                event evt=elist.item(j);
                if(!evt.code.isContinuing() && !evt.code.isEnd()) {
                    String evtCode=evt.code.getPri();
                    boolean found=false;
                    if(!general) {
                        for(int k=0;k<codeList.length;k++) {
                            if(evtCode.equals(codeList[k])) found=true;
                        }
                    }
                    else {
                        // do the first characters of the long name match?
                        found=evt.code.longName().toLowerCase().startsWith(priCodes.toLowerCase());
                    }
                
                    // The anomaly and comment options narrow the rows further.
                    if((priCodes.equals("ALL")||found) &&
                            (anomalous==false || evt.isAnomaly()) && 
                            (doCommentsOnly==false|| evt.comments.length()>1)) {
                        rtfStr+=rowHeader;
                        for(int c=0;c<cols.length;c++) {
                            rtfStr+=cellPrefix+"\\cellx"+(c+1)+"000 " ;
                            String colName=cols[c].trim();
                            if(colName.equals("Obs Type"))                       rtfStr+=evtCode; 
                            else if(colName.equals("Event Code"))                rtfStr+=evt.code.longName();
                            else if(colName.equals("Event Name"))                rtfStr+=evt.code.getSec();
                            else if(colName.equals("Date"))                      rtfStr+=dvCore.niceDate(evt.dateTime);
                            else if(colName.equals("Time"))                      rtfStr+=dvCore.niceTime(evt.dateTime);
                            else if(colName.equals("Start KP") ||
                                    colName.equals("KP"))                        rtfStr+=((double)Math.round(evt.kp*1000)/1000);
                            else if(colName.equals("Start DCC") ||
                                    colName.equals("DCC"))                       rtfStr+=((double)Math.round(evt.dcc*100)/100);
                            else if(colName.equals("Start Easting") ||
                                    colName.equals("Easting"))                   rtfStr+=((double)Math.round(evt.e*100)/100);
                            else if(colName.equals("Start Northing") ||
                                    colName.equals("Northing"))                  rtfStr+=((double)Math.round(evt.n*100)/100);
                            else if(colName.equals("End KP"))                    rtfStr+=((double)Math.round(evt.endkp*1000)/1000);
                            else if(colName.equals("End Easting"))               rtfStr+=((double)Math.round(evt.sitrasE*100)/100); 
                            else if(colName.equals("End Northing"))              rtfStr+=((double)Math.round(evt.sitrasN*100)/100); 
                            else if(colName.equals("Depth"))                     rtfStr+=((double)Math.round(evt.bathy*100)/100);
                            else if(colName.equals("CP"))                        rtfStr+=(int)evt.cpContact;
                            else if(colName.equals("Offset"))                    rtfStr+=((double)Math.round(evt.distance*10)/10);
                            else if(colName.equals("Anomaly"))                   rtfStr+=evt.anomaly;
                            else if(colName.equals("Comment"))                   rtfStr+=evt.comments;
                            else if(colName.equals("Description"))               rtfStr+=evt.code.shortName();
                            else if(colName.equals("Location"))                  rtfStr+=evt.location;
                            else if(colName.equals("Clock Start"))               rtfStr+=evt.clockPosition/100;
                            else if(colName.equals("Clock End"))                 rtfStr+=evt.clockPosition%100;
                            else if(colName.equals("Length"))                    rtfStr+=((double)Math.round(evt.dimx*10)/10);
                            else if(colName.equals("Width"))                     rtfStr+=((double)Math.round(evt.dimy*10)/10);
                            else if(colName.equals("Height"))                    rtfStr+=((double)Math.round(evt.dimz*10)/10);
                            else if(colName.equals("Span Length"))               rtfStr+=((double)Math.round(evt.spanLength*10)/10); 
                            else if(colName.equals("Span Height"))               rtfStr+=((double)Math.round(evt.spanHeight*10)/10); 
                            else dvCore.logger.severe("column unknown "+colName);
                            // Unknown column names are logged and leave the cell empty.
                            rtfStr+=cellSuffix;
                        }
                        rtfStr+=rowFooter;
                    }
                }
            }
        }
        
        // Picture placeholders go after the table, where parseReportLexicon replaces them.
        if(doVideoGrabs) {
            rtfStr+="}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
            rtfStr+="{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 VIDEOGRABTAG\\par";
        }
        if(doXP) {
            rtfStr+="}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
            rtfStr+="{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 XPROFILETAG\\par";
        }
     
        rtfStr+="}\n";
        return rtfStr;
    }

	/**
	 * Draws one of four KP graphs on a 1041 by 641 image from all loaded events, choosing spans by
	 * generic codes or by the client-specific rules, and returns it as an RTF picture with the
	 * title.
	 */
	private String makeGraph( int type, int binSize, boolean statoilRules, int statoilCodeType, boolean customKPs, double minKP, double maxKP, String title, String xTitle, String yTitle ) {
		// Border guard is limited to 20 pixels on 4 sides
		int margin = 20;
		int width = 1041;
		int height = 641;
		int xMargin = 65;
		int yMargin = 45;
		// The plot area is 1041-65-40 = 936 by 641-45-40 = 556 pixels, starting 20 pixels from the
		// top and 85 from the left.
		int sizeX = width - xMargin - 40;//origin(20) + graph(width-1-40) + border(20)
		int sizeY = height - yMargin - 40;//origin(20) + graph(height-1-40) + border(20)
		double startKP = 10000;
		double endKP = -10000;
		double maxSpanLength = 1; // in metres
		double maxExposureLength = 1; // in metres
		boolean selected = false;
		boolean histIncludeNegative = true;
		NumberFormat form = NumberFormat.getInstance();
		Color graphOrange = new Color( 247, 155, 70 );
		Color graphBlue = new Color( 154, 155, 255 );

		Image img = this.createImage( width, height );
		Graphics g = img.getGraphics();
		g.setColor( Color.white );
		g.fillRect( 0, 0, width, height );
		g.setColor( Color.black );

		// adjust font to cope with larger text
		Font font = g.getFont();
		g.setFont( font.deriveFont( ( float ) ( font.getSize() + 2 ) ) );

		// Find max KPs and longest event
		for ( int set = 0; set < events.size(); set++ ) {
			// The first pass finds the KP range of all events and the longest selected span, which
			// starts at 1 m so the length axis is never zero.
			eventList evt = events.get( set );
			for ( int lp = 0; lp < evt.events.size(); lp++ ) {
				event e = evt.item( lp );

				if ( e.kp < startKP ) {
					startKP = e.kp;
				}
				if ( e.kp > endKP ) {
					endKP = e.kp;
				}

				if ( e.spanLength > maxSpanLength ) {
					if ( statoilRules ) {
						selected = checkStatoilSpanCode( evt, lp, statoilCodeType );
					}
					else {
						selected = e.code.isSpan() && e.code.isStart();
					}
					if ( selected ) {
						maxSpanLength = e.spanLength;
					}
				}
			}
		}
		// Custom limits replace the KP range but not the span maximum.
		if ( customKPs ) {
			startKP = minKP;
			endKP = maxKP;
		}

		// Label decimals shrink as the range grows: 3 up to 1 km, 2 above, 1 above 10 and 0 above
		// 20; a 15 km range shows one.
		form.setMaximumFractionDigits( 3 );
		form.setMinimumFractionDigits( 3 );
		if ( endKP - startKP > 1 ) {
			form.setMaximumFractionDigits( 2 );
			form.setMinimumFractionDigits( 2 );
		}
		if ( endKP - startKP > 10 ) {
			form.setMaximumFractionDigits( 1 );
			form.setMinimumFractionDigits( 1 );
		}
		if ( endKP - startKP > 20 ) {
			form.setMaximumFractionDigits( 0 );
			form.setMinimumFractionDigits( 0 );
		}

		switch ( type ) {
			case 0:
				// kp histogram
				double startBinKP = ( int ) ( startKP * 1000 / binSize ) * binSize / 1000d;
				// Bins are binSize metres, and the first starts at startKP rounded down to a bin
				// multiple, so 1.234 with 100 m bins gives 1.2; a negative start gives 0.
				if ( startKP < 0 ) {
					if ( !histIncludeNegative ) {
						startBinKP = -( double ) binSize / 1000d;
					}
					else {
						startBinKP = 0;
					}
				}
				// endKP 2.05 from 1.2 in 100 m bins gives 8 whole bins plus one, 9.
				int numBins = ( int ) ( ( endKP - startBinKP ) * 1000 / binSize ) + 1;

				double[] values = new double[numBins];

				// Calculate all bins, splitting values between bins as necessary
				for ( int set = 0; set < events.size(); set++ ) {
					eventList evt = events.get( set );

					for ( int lp = 0; lp < evt.events.size(); lp++ ) {
						event e = evt.item( lp );

						if ( statoilRules ) {
							selected = checkStatoilSpanCode( evt, lp, statoilCodeType );
						}
						else {
							selected = e.code.isSpan() && e.code.isStart();
						}

						if ( selected ) {
							int startBin = ( int ) ( ( e.kp - startBinKP ) * 1000 / binSize );

							if ( startBin >= 0 && startBin < values.length ) {
								double binEndKP = ( startBinKP + ( double ) ( startBin + 1 ) * binSize / 1000 );
								// A span ending inside its start bin adds its whole length;
								// otherwise the start bin gets the part up to its end, following
								// bins are set full and the last bin gets the rest.
								if ( ( e.kp + e.spanLength / 1000d ) < binEndKP ) {
									// whole pipe is within a single bin
									values[startBin] += e.spanLength;
								}
								else {
									// pipe spans at least two bins
									values[startBin] += ( binEndKP - e.kp ) * 1000;
									double remainingLength = e.spanLength - ( ( binEndKP - e.kp ) * 1000 );
									int finalBin = startBin + ( int ) ( remainingLength / binSize ) + 1;
									for ( int bins = 0; bins < ( int ) ( remainingLength / binSize ); bins++ ) {
										values[startBin + bins + 1] = binSize;
									}
									values[finalBin] += e.spanLength - ( ( binEndKP - e.kp ) * 1000 ) - ( binSize * ( int ) ( remainingLength / binSize ) );
								}
							}
						}
					}
				}

				// Calculated partial bin sizes - this section will only work correctly if adjoining bins are either 100% full or empty.
				double firstBinSize = binSize - ( ( startKP - startBinKP ) * 1000 );
				// The first bin covers only startKP to its end, 100 - 34 = 66 m for start 1.234,
				// and the end bins become percentages of the length they cover.
				values[0] = 100 * values[0] / firstBinSize;
				// With start bin 1.2, 9 bins and endKP 2.05 the bins reach 2.1, so the last covers
				// 100 - 50 = 50 m.
				double lastBinSize = binSize - ( ( startBinKP + ( binSize * numBins ) / 1000d - endKP ) * 1000 );
				values[numBins - 1] = 100 * values[numBins - 1] / lastBinSize;

				int binWidth = ( int ) ( ( double ) sizeX / numBins );

				// Draw Graph
				// first vertical bar line
				g.drawLine( 20 + xMargin, 20, 20 + xMargin, height - yMargin - 20 );
				// second vertical bar line
				g.drawLine( width - 1 - 20, 20, width - 1 - 20, height - yMargin - 20 );
				for ( int lp = 0; lp < numBins; lp++ ) {
					// normal horizontal graticule
					int x = 20 + xMargin + ( int ) ( ( double ) lp * ( double ) sizeX / ( double ) numBins );
					g.drawLine( x, height - yMargin - 20, x, height - yMargin - 20 + 7 );
					String label = form.format( startBinKP + lp * binSize / 1000d );
					// The first tick shows the true start KP with two decimals rather than the bin
					// start.
					if ( histIncludeNegative && lp == 0 ) {
						int tmp = form.getMinimumFractionDigits();
						form.setMaximumFractionDigits( 2 );
						form.setMinimumFractionDigits( 2 );
						label = form.format( startKP );
						form.setMaximumFractionDigits( tmp );
						form.setMinimumFractionDigits( tmp );
					}
					g.drawString( label, x - 16, height - 10 - 20 );
				}
				// Horizontal lines every 10% of the plot height, labelled at the left.
				for ( int lp = 0; lp <= 100; lp += 10 ) {
					// normal vertical graticule
					int y = 20 + sizeY - ( ( int ) ( ( double ) sizeY * lp / 100 ) );
					g.drawLine( 20 + xMargin, y, width - 1 - 20, y );
					g.drawString( lp + "%", 30, y + 10 );
				}
				for ( int lp = 0; lp < numBins; lp++ ) {
					// draw individual histogram bars
					int x = 20 + xMargin + ( binWidth / 2 - 7 ) + ( int ) ( ( double ) lp * ( double ) sizeX / ( double ) numBins );
					// Bars are 14 pixels wide, centred in each bin.
					int barHeight = ( int ) ( sizeY * values[lp] / 100 );
					g.setColor( graphBlue );
					g.fillRect( x, 20 + sizeY - barHeight - 1, 14, barHeight );
					g.setColor( Color.black );
					g.drawRect( x, 20 + sizeY - barHeight - 1, 14, barHeight );
				}
				break;

			case 1: {
				// fishplot (kp vs span length)
				double interval = dvCore.autoScale( startKP, endKP, 10 );
				// The KP axis runs from startKP rounded down to the interval to endKP rounded up,
				// with about ten divisions.
				double lowKP = ( int ) ( startKP / interval ) * interval;
				if ( startKP < 0 ) {
					lowKP = 0;
				}
				double highKP = ( int ) ( 1 + endKP / interval ) * interval;

				// left axis
				g.drawLine( 20 + xMargin, 20, 20 + xMargin, height - yMargin - 20 );

				double KPrange = highKP - lowKP;
				int KPoffset = 0;
				if ( startKP < 0 ) {
					// A negative start widens the range by its size and shifts the ticks right by
					// that share of the width, with the first label showing the real start.
					KPrange += Math.abs( startKP );
					KPoffset = ( int ) ( ( Math.abs( startKP ) / KPrange ) * sizeX + 0.5 );
				}
				for ( double lp = lowKP; lp <= highKP; lp += interval ) {
					// normal horizontal graticule
					int x = 20 + KPoffset + ( int ) ( ( ( lp - lowKP ) / KPrange * sizeX ) + xMargin );
					g.drawLine( x, height - yMargin + 5 - 20, x, height - yMargin - 20 );
					String label = form.format( lp );
					if ( lp == lowKP && startKP < 0 ) {
						x -= KPoffset;
						int tmp = form.getMinimumFractionDigits();
						form.setMaximumFractionDigits( 2 );
						form.setMinimumFractionDigits( 2 );
						label = form.format( startKP );
						form.setMaximumFractionDigits( tmp );
						form.setMinimumFractionDigits( tmp );
					}
					g.drawString( label, x - 20, height - 12 - 20 );
				}
				// fishplot axis right side
				g.drawLine( width - 1 - 20, 20, width - 1 - 20, height - yMargin - 20 );

				// Length axis
				interval = dvCore.autoScale( 0, maxSpanLength, 10 );
				// The length axis top is rounded up past the longest span; 37 m with an interval
				// of 5 becomes 40.
				maxSpanLength = ( int ) ( 1 + maxSpanLength / interval ) * interval;
				g.drawLine( 20 + xMargin, sizeY + 20, width - 20, sizeY + 20 );
				for ( int lp = 0; lp <= maxSpanLength; lp += interval ) {
					// normal vertical graticule
					int y = ( sizeY - ( int ) ( ( double ) sizeY * lp / maxSpanLength + 0.5 ) ) + 20;
					g.drawLine( 20 + xMargin, y, 20 + xMargin - 5, y );
					g.drawString( lp + "m", 30, y + 10 );
				}

				g.setColor( graphBlue );
				for ( int set = 0; set < events.size(); set++ ) {
					eventList evt = events.get( set );

					for ( int lp = 0; lp < evt.events.size(); lp++ ) {
						event e = evt.item( lp );

						if ( statoilRules ) {
							selected = checkStatoilSpanCode( evt, lp, statoilCodeType );
						}
						else {
							selected = e.code.isSpan() && e.code.isStart();
						}

						if ( selected ) {
							// Each span is a 3-pixel bar from the axis up to its length at its
							// start KP.
							int x = KPoffset + ( int ) ( ( ( e.kp - lowKP ) / KPrange * sizeX ) + xMargin ) + 20;
							int y = ( sizeY - ( int ) ( sizeY * e.spanLength / maxSpanLength + 0.5 ) + 20 );
							// pipe 3 pixels wide
							g.drawLine( x - 1, y, x - 1, height - yMargin - 20 );
							g.drawLine( x, y, x, height - yMargin - 20 );
							g.drawLine( x + 1, y, x + 1, height - yMargin - 20 );
						}
					}
				}
			}
				break;

			case 2:
				// exposure/burial histogram on kp
				startBinKP = ( int ) ( startKP * 1000 / binSize ) * binSize / 1000d;
				if ( startKP < 0 ) {
					if ( !histIncludeNegative ) {
						startBinKP = -( double ) binSize / 1000d;
					}
					else {
						startBinKP = 0;
					}
				}
				numBins = ( int ) ( ( endKP - startBinKP ) * 1000 / binSize ) + 1;

				values = new double[numBins];

				// need to find out how many BUR/EXP events exist to determine which mode to use for histogram
				int exposureEvents = 0;
				int burialEvents = 0;

				for ( int set = 0; set < events.size(); set++ ) {
					eventList evt = events.get( set );

					// Counting exposure and burial events chooses how the bins are filled.
					exposureEvents += evt.countEvents( eCodes.findPrimaryCode( "exposure" ) );
					burialEvents += evt.countEvents( eCodes.findPrimaryCode( "burial" ) );
				}

				// Calculated partial bin sizes - this section will only work correctly if adjoining bins are either 100% full or empty.
				firstBinSize = binSize - ( ( startKP - startBinKP ) * 1000 );
				lastBinSize = binSize - ( ( startBinKP + ( binSize * numBins ) / 1000d - endKP ) * 1000 );

				// cope with the different start values depending on whether we have burial/exposure or both
				// mode 0-100% - no exposure/burial events exist, so set all bins to 100%
				if ( exposureEvents == 0 && burialEvents == 0 ) {
					// Without either kind every bin shows 100%.
					for ( int lp = 0; lp < numBins; lp++ ) {
						values[lp] = 100;
					}
				}
				else {
					// mode 0-100% - only burial events so initialise bins to 100% except first and last
					if ( exposureEvents == 0 && burialEvents > 0 ) {
						// With only burial events bins start full and each burial subtracts its
						// length, so what remains is the exposed length.
						for ( int lp = 1; lp < numBins - 1; lp++ ) {
							values[lp] = binSize;
						}
						values[0] = firstBinSize;
						values[numBins - 1] = lastBinSize;
					}

					// Calculate all bins, splitting values between bins as necessary
					for ( int set = 0; set < events.size(); set++ ) {
						eventList evt = events.get( set );

						for ( int lp = 0; lp < evt.events.size(); lp++ ) {
							event e = evt.item( lp );

							if ( ( e.code.isExposure() || e.code.isBurial() ) && e.code.isStart() && !e.code.longName().toLowerCase().contains( "survey section" ) ) {
								int startBin = ( int ) ( ( e.kp - startBinKP ) * 1000 / binSize );

								if ( startBin > 0 && startBin < values.length ) {
									double binEndKP = ( startBinKP + ( double ) ( startBin + 1 ) * binSize / 1000 );
									if ( !( ( e.kp + e.dimx / 1000d ) < binEndKP ) ) {
										// event spans at least two bins
										double remainingLength = e.dimx - ( ( binEndKP - e.kp ) * 1000 );
										int finalBin = startBin + ( int ) ( remainingLength / binSize ) + 1;
										// With exposure events present, lengths are added to empty
										// bins instead.
										if ( exposureEvents > 0 ) {
											values[startBin] += ( binEndKP - e.kp ) * 1000;
											for ( int bins = 0; bins < ( int ) ( remainingLength / binSize ); bins++ ) {
												values[startBin + bins + 1] = binSize;
											}
											values[finalBin] += e.dimx - ( ( binEndKP - e.kp ) * 1000 ) - ( binSize * ( int ) ( remainingLength / binSize ) );
										}
										else {
											// subtract start of event from bin filled with burial
											values[startBin] -= ( binEndKP - e.kp ) * 1000;
											// bins mid-event get filled to 0
											for ( int bins = 0; bins < ( int ) ( remainingLength / binSize ); bins++ ) {
												values[startBin + bins + 1] = 0;
											}
											// bin at end of event gets part filled from 0 to end-of-event
											values[finalBin] -= e.dimx - ( ( binEndKP - e.kp ) * 1000 ) - ( binSize * ( int ) ( remainingLength / binSize ) );
										}
									}
									else {
										// whole event within a single bin
										if ( exposureEvents > 0 ) {
											values[startBin] += e.dimx;
										}
										else {
											// subtract event from bin filled with burial
											values[startBin] -= e.dimx;
										}
									}
								}
							}
						}
					}

					values[0] = 100 * values[0] / firstBinSize;
					values[numBins - 1] = 100 * values[numBins - 1] / lastBinSize;
					// End bins are capped at 100% after conversion.
					if ( values[0] > 100 ) {
						values[0] = 100;
					}
					if ( values[numBins - 1] > 100 ) {
						values[numBins - 1] = 100;
					}
				}

				// Draw histogram

				// first vertical bar line
				g.drawLine( 20 + xMargin, 20, 20 + xMargin, height - yMargin - 20 );
				// second vertical bar line
				g.drawLine( width - 1 - 20, 20, width - 1 - 20, height - yMargin - 20 );
				for ( int lp = 0; lp < numBins; lp++ ) {
					// normal horizontal graticule
					int x = 20 + xMargin + ( int ) ( ( double ) lp * ( double ) sizeX / ( double ) numBins );
					g.drawLine( x, height - yMargin - 20, x, height - yMargin - 20 + 7 );
					String label = form.format( startBinKP + lp * binSize / 1000d );
					if ( histIncludeNegative && lp == 0 ) {
						int tmp = form.getMinimumFractionDigits();
						form.setMaximumFractionDigits( 2 );
						form.setMinimumFractionDigits( 2 );
						label = form.format( startKP );
						form.setMaximumFractionDigits( tmp );
						form.setMinimumFractionDigits( tmp );
					}
					g.drawString( label, x - 16, height - 10 - 20 );
				}

				for ( int lp = 0; lp <= 100; lp += 10 ) {
					// normal vertical graticule
					int y = 20 + sizeY - ( int ) ( ( double ) sizeY * lp / 100 );
					g.drawLine( 20 + xMargin, y, width - 1 - 20, y );
					g.drawString( lp + "%", 30, y + 10 );
				}

				binWidth = ( int ) ( ( double ) sizeX / numBins );
				for ( int lp = 0; lp < numBins; lp++ ) {
					// draw individual histogram bars
					int x = 20 + xMargin + ( binWidth / 2 - 7 ) + ( int ) ( ( double ) lp * ( double ) sizeX / ( double ) numBins );
					int barHeight = ( int ) ( sizeY * values[lp] / 100 );
					g.setColor( graphOrange );
					g.fillRect( x, ( sizeY - barHeight - 1 + 20 ), 14, barHeight );
					g.setColor( Color.black );
					g.drawRect( x, ( sizeY - barHeight - 1 + 20 ), 14, barHeight );
				}

				break;

			case 3:
				// exposure/burial fishplot on kp
				// fishplot (kp vs length of exposure)

				double interval = dvCore.autoScale( startKP, endKP, 10 );
				double lowKP = ( int ) ( startKP / interval ) * interval;
				if ( startKP < 0 ) {
					lowKP = 0;
				}

				double highKP = ( int ) ( 1 + endKP / interval ) * interval;

				// left axis
				g.drawLine( 20 + xMargin, 20, 20 + xMargin, height - yMargin - 20 );
				double KPrange = highKP - lowKP;
				int KPoffset = 0;
				if ( startKP < 0 ) {
					KPrange += Math.abs( startKP );
					KPoffset = ( int ) ( ( Math.abs( startKP ) / KPrange ) * sizeX + 0.5 );
				}
				for ( double lp = lowKP; lp <= highKP; lp += interval ) {
					// normal horizontal graticule
					int x = KPoffset + ( int ) ( ( ( lp - lowKP ) / KPrange * sizeX ) + xMargin ) + 20;
					g.drawLine( x, height - yMargin + 5 - 20, x, height - yMargin - 20 );
					String label = form.format( lp );
					if ( lp == lowKP && startKP < 0 ) {
						x -= KPoffset;
						int tmp = form.getMinimumFractionDigits();
						form.setMaximumFractionDigits( 2 );
						form.setMinimumFractionDigits( 2 );
						label = form.format( startKP );
						form.setMaximumFractionDigits( tmp );
						form.setMinimumFractionDigits( tmp );
					}
					g.drawString( label, x - 20, height - 12 - 20 );
				}

				// fishplot axis right side
				g.drawLine( width - 1 - 20, 20, width - 1 - 20, height - yMargin - 20 );

				// Length axis
				eventList evt;
				event e;
				event lastBurial = null;

				for ( int set = 0; set < events.size(); set++ ) {
					evt = events.get( set );

					for ( int lp = 0; lp < evt.events.size(); lp++ ) {
						e = evt.item( lp );

						// Survey section events are ignored for both kinds.
						if ( e.code.isStart() && !e.code.longName().toLowerCase().contains( "survey section" ) ) {
							if ( e.code.isExposure() ) {
								if ( e.dimx > maxExposureLength ) {
									maxExposureLength = e.dimx;
								}
							}
							else if ( e.code.isBurial() ) {
								double expLength;
								if ( lastBurial != null ) {
									// For burial-coded files the exposed length is the gap since
									// the previous burial ended: a burial at KP 1.000 of 200 m
									// then one at 1.500 gives 300 m; the first burial uses the gap
									// from the first event's KP.
									expLength = ( e.kp * 1000 ) - ( ( lastBurial.kp * 1000 ) + lastBurial.dimx );
								}
								else {
									expLength = ( e.kp - evt.item( 0 ).kp ) * 1000;
								}
								if ( expLength > maxExposureLength ) {
									maxExposureLength = expLength;
								}
								lastBurial = e;
							}
						}
					}
					if ( lastBurial != null ) {
						// The tail after the last burial runs to the last event's KP.
						double expLength = ( evt.item( evt.events.size() - 1 ).kp * 1000 - ( ( lastBurial.kp * 1000 ) + lastBurial.dimx ) );
						if ( expLength > maxExposureLength ) {
							maxExposureLength = expLength;
						}
					}
				}

				interval = dvCore.autoScale( 0, maxExposureLength, 10 );
				maxExposureLength = ( int ) ( 1 + maxExposureLength / interval ) * interval;
				g.drawLine( 20 + xMargin, sizeY + 20, width - 20, sizeY + 20 );
				for ( int lp = 0; lp <= maxExposureLength; lp += interval ) {
					// normal vertical graticule
					int y = 20 + sizeY - ( int ) ( ( double ) sizeY * lp / maxExposureLength + 0.5 );
					g.drawLine( 20 + xMargin, y, 20 + xMargin - 5, y );
					g.drawString( lp + "m", 30, y + 10 );
				}

				// now go back through and draw the bars
				g.setColor( graphOrange );
				lastBurial = null;

				for ( int set = 0; set < events.size(); set++ ) {
					evt = events.get( set );

					for ( int lp = 0; lp < evt.events.size(); lp++ ) {
						e = evt.item( lp );

						if ( e.code.isStart() && !e.code.longName().toLowerCase().contains( "survey section" ) ) {
							double length = 0;
							if ( e.code.isExposure() ) {
								length = e.dimx;
							}
							else if ( e.code.isBurial() ) {
								if ( lastBurial != null ) {
									length = ( e.kp * 1000 ) - ( ( lastBurial.kp * 1000 ) + lastBurial.dimx );
								}
								else {
									length = ( e.kp - evt.item( 0 ).kp ) * 1000;
								}
								lastBurial = e;
							}

							if ( length != 0 ) {
								// Bars are drawn where the exposure begins, the event KP minus its
								// length.
								int x = KPoffset + 20 + ( int ) ( ( ( ( e.kp - ( length / 1000 ) ) - lowKP ) / KPrange * sizeX ) + xMargin );
								int y = 20 + sizeY - ( int ) ( sizeY * length / maxExposureLength + 0.5 );
								// pipe 3 pixels wide
								g.drawLine( x - 1, y, x - 1, height - yMargin - 20 );
								g.drawLine( x, y, x, height - yMargin - 20 );
								g.drawLine( x + 1, y, x + 1, height - yMargin - 20 );
							}
						}
					}
					if ( lastBurial != null ) {
						double length = ( evt.item( evt.events.size() - 1 ).kp * 1000 - ( ( lastBurial.kp * 1000 ) + lastBurial.dimx ) );
						if ( length > 0 ) {
							int x = KPoffset + 20 + ( int ) ( ( ( ( evt.item( evt.events.size() - 1 ).kp - ( length / 1000 ) ) - lowKP ) / KPrange * sizeX ) + xMargin );
							int y = 20 + sizeY - ( int ) ( sizeY * length / maxExposureLength + 0.5 );
							// pipe 3 pixels wide
							g.drawLine( x - 1, y, x - 1, height - yMargin - 20 );
							g.drawLine( x, y, x, height - yMargin - 20 );
							g.drawLine( x + 1, y, x + 1, height - yMargin - 20 );
						}
					}
				}
				break;
		}

		// Titles are 30% larger and bold; the Y title uses a font rotated a quarter turn
		// anticlockwise, centred vertically.
		g.setFont( g.getFont().deriveFont( ( float ) ( g.getFont().getSize() * 1.3 ) ) );
		// X Axis Title
		g.setFont( g.getFont().deriveFont( Font.BOLD ) );
		FontMetrics fm = g.getFontMetrics();
		int xTitleWidth = fm.stringWidth( xTitle );
		int yTitleWidth = fm.stringWidth( yTitle );
		g.setColor( Color.black );
		g.drawString( xTitle, ( int ) ( ( width - xTitleWidth ) / 2d ), height - 16 );
		// Y Axis Title
		AffineTransform transform = new AffineTransform();
		transform.rotate( -Math.PI / 2 );
		Font rotatedFont = g.getFont().deriveFont( transform );
		g.setFont( rotatedFont );
		g.drawString( yTitle, 15, height - ( int ) ( ( height - yTitleWidth ) / 2d ) );

		return imageToRTFstring( width, height, img, title );
	}

  /**
   * Checks whether the event at the given index is a span code of the requested type.
   *
   * @param evt             List of events.
   * @param index           Index of the event to check.
   * @param statoilCodeType 0 for FRCO/FRIN (and FRMS not inside FRIN), 1 for FRCO/FRCL, 2 for FRMS.
   * @return true if the event is selected.
   */
  private boolean checkStatoilSpanCode(eventList evt, int index, int statoilCodeType) {
    boolean selected = false;

    event e = evt.item(index);

    switch (statoilCodeType) {
      case 0:  // FRCO, FRIN
        selected = (e.code.getSec().equals("FRCO") || e.code.getSec().equals("FRIN")) && e.code.isStart();
        // For FRMS the list's own check replaces the result, regardless of isStart.
        if (e.code.getSec().equals("FRMS")) selected = evt.checkFRMSnotInFRIN(index);
        break;
      case 1: // FRCO, FRCL
        selected = (e.code.getSec().equals("FRCO") || e.code.getSec().equals("FRCL")) && e.code.isStart();
        break;
      case 2: // FRMS
        selected = e.code.getSec().equals("FRMS");
    }

    return selected;
  }

  /**
   * Make bathy graphs. Designed to be over 1000 wide.
   */
  private String makeBathyGraph(boolean doSlope, String bathyFile, boolean useRepGenData,
      boolean customKPs, double minKP, double maxKP,
      String title, String xTitle, String yTitle) {
    int sizeX, sizeY, lastX, lastY;
    double startKP, endKP, lowKP, highKP, lastDepth, minDepth, maxDepth;
    double slope, lastSlope, lastKP, maxSlope, range, interval;
    Double d;

    int margin = 20;
    int width = 1041;
    int height = 641;
    int leftMargin = 65;
    int rightMargin = 65;
    int bottomMargin = 45;

    // The plot area is 1041-65-65-40 = 871 by 641-45-40 = 556 pixels; both sides keep room for the
    // two vertical axes.
    sizeX = width - leftMargin - rightMargin - margin - margin;
    sizeY = height - bottomMargin - margin - margin;

    startKP = 10000;
    endKP = -10000;
    maxDepth = -100000;
    minDepth = 10000;

    double maxDoB;

    maxDoB = -100000;
    maxSlope = 1;
    lastDepth = 0;
    lastKP = 0;
    slope = 0;
    lastSlope = 0;

    // create bathy data list
    if (useRepGenData) {
      // Get it from the results table

      bathyList = new Vector();

      // A table source needs KP and Depth columns, plus Depth of Bury for the DoB graph; rows are
      // read in view order.
      int kp = findColumn("KP");
      if (kp == -1) {
        JOptionPane.showMessageDialog(null, "Can't find KP column", "DataVerse", JOptionPane.ERROR_MESSAGE);
        setVisible(false);
        setVisible(true);
        return null;
      }

      int dep = findColumn("Depth");
      if (dep == -1) {
        JOptionPane.showMessageDialog(null, "Can't find Depth column", "DataVerse", JOptionPane.ERROR_MESSAGE);
        setVisible(false);
        setVisible(true);
        return null;
      }

      int dob = findColumn("Depth of Bury");
      if (!doSlope) {
        if (dob == -1) {
          JOptionPane.showMessageDialog(null, "Can't find DoB column", "DataVerse", JOptionPane.ERROR_MESSAGE);
          setVisible(false);
          setVisible(true);
          return null;
        }
      }

      for (int lp = 0; lp < tableModel.getRowCount(); lp++) {
        bathyRecord bathyRec = new bathyRecord();

        try {
          // Values go through toString, so both Double and String cells parse; a row failing KP or
          // depth is skipped, and a failing DoB leaves 0.
          d = new Double(table.getValueAt(lp, kp).toString());
          bathyRec.kp = d.doubleValue();
          d = new Double(table.getValueAt(lp, dep).toString());
          bathyRec.depth = d.doubleValue();

          try {
            d = new Double(table.getValueAt(lp, dob).toString());
            bathyRec.dob = d.doubleValue();
          } catch (Exception err) {
          }

          bathyList.add(bathyRec);
        } catch (Exception err) {
          // just ignore
        }
      }
    } else {
      // create from a file
      boolean ok = readBathyFile(bathyFile);
      if (!ok) {
        dvCore.logger.severe("Failed to read " + bathyFile);
        JOptionPane.showMessageDialog(null, "Failed to successfully read " + bathyFile, "DataVerse", JOptionPane.ERROR_MESSAGE);
        setVisible(false);
        setVisible(true);
        return null;
      }
    }

    // run through it and find all values for graphing
    for (int lp = 0; lp < bathyList.size(); lp++) {
      bathyRecord bathyRec = (bathyRecord) bathyList.elementAt(lp);
      if (bathyRec.kp < startKP) startKP = bathyRec.kp;
      if (bathyRec.kp > endKP) endKP = bathyRec.kp;
      if (bathyRec.depth > maxDepth) maxDepth = bathyRec.depth;
      if (bathyRec.depth < minDepth) minDepth = bathyRec.depth;
      if (bathyRec.dob > maxDoB) {
        // DoB values of 9 m or more are left out of the scale.
        if (bathyRec.dob < 9) maxDoB = bathyRec.dob;
      }

      if (lp > 1) {
        if ((bathyRec.kp - lastKP) != 0) {
          // Slope is the angle in degrees of the depth change over the KP change in metres, capped
          // at 25; 5 m over 0.1 km gives about 2.86.
          slope = Math.abs(Math.atan((lastDepth - bathyRec.depth) / (1000 * (bathyRec.kp - lastKP))) * 180 / Math.PI);
          if (slope > 25) slope = 25;  // cut-off 
          if (slope > maxSlope) maxSlope = slope;
        }
      }
      lastKP = bathyRec.kp;
      lastDepth = bathyRec.depth;
    }

    // Make an arbitrary div of 10
    maxSlope = maxSlope / 10;

    // If custom KPs were specified, use them instead
    if (customKPs) {
      startKP = minKP;
      endKP = maxKP;
    }

    // define how many decimal places to show
    NumberFormat form = NumberFormat.getInstance();
    form.setMaximumFractionDigits(3);
    form.setMinimumFractionDigits(3);
    if ((endKP - startKP) > 1) {
      form.setMaximumFractionDigits(2);
      form.setMinimumFractionDigits(2);
    }
    if ((endKP - startKP) > 10) {
      form.setMaximumFractionDigits(1);
      form.setMinimumFractionDigits(1);
    }
    if ((endKP - startKP) > 100) {
      form.setMaximumFractionDigits(0);
      form.setMinimumFractionDigits(0);
    }

    Image img = createImage(width, height);
    Graphics g = img.getGraphics();

    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);
    g.setColor(Color.black);

    // make font a bit larger
    Font font = g.getFont();
    font = font.deriveFont((float) (font.getSize() + 2.0));
    g.setFont(font);

    // draw and label KP axis
    interval = dvCore.autoScale(startKP, endKP, 10);
    // A negative start puts the axis start one interval below zero; custom limits keep the end
    // rounded down, automatic ones round it up.
    lowKP = (int) (startKP / interval) * interval;
    if (startKP < 0) lowKP = -interval;
    highKP = (int) (endKP / interval) * interval;
    if (!customKPs) highKP = (int) (1 + endKP / interval) * interval;

    g.drawLine(leftMargin + margin, margin, leftMargin + margin, height - bottomMargin - margin);
    g.drawLine(width - rightMargin - margin, margin, width - rightMargin - margin, height - bottomMargin -
        margin);
    for (double lp = lowKP; lp <= highKP; lp += interval) {
      int x = (int) ((lp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
      g.drawLine(x, height - bottomMargin + 5 - margin, x, height - bottomMargin - margin);
      g.drawString(form.format(lp), x - margin, height - 12 - margin);
    }

    // label depth/DoB axis
    minDepth = (int) (minDepth / 10);
    // Depth axis ends move out to tens, so 23.4 to 47.8 becomes 20 to 50, a range of 30; deeper
    // values plot lower.
    minDepth = minDepth * 10;
    maxDepth = (int) (maxDepth / 10) + 1;
    maxDepth = maxDepth * 10;
    range = maxDepth - minDepth;

    g.drawLine(leftMargin + margin, margin + sizeY, width - rightMargin - 1 - margin,
        margin + sizeY);

    g.setColor(new Color(0, 176, 240));

    interval = dvCore.autoScale(0, range, 5);
    for (int lp = (int) minDepth; lp <= maxDepth; lp = (int) (lp + interval)) {
      int y = (int) (sizeY * (lp - minDepth) / range + 0.5) + margin;
      g.drawLine(leftMargin + margin, y, leftMargin - 5 + margin, y);
      g.drawString(lp + "m", 30, y + 10);
    }
    g.setColor(new Color(255, 96, 96));
    if (doSlope) {
      maxSlope = (int) (maxSlope + 0.5);
      for (int lp = 0; lp <= maxSlope; lp++) {
        int y = -((int) (sizeY * ((double) lp) / maxSlope + 0.5) - sizeY) + margin;
        g.drawLine(leftMargin + margin + sizeX, y, leftMargin + margin + sizeX + 5, y);
        g.drawString(lp + "\ufffd", leftMargin + sizeX + margin + 8, y + 10);
      }
    } else {
      // The DoB scale is rounded to whole metres, so 2.3 gives 2, with one tick per metre.
      maxDoB = (int) (maxDoB + 0.5);
      for (int lp = 0; lp <= maxDoB; lp++) {
        int y = -((int) ((sizeY) * ((double) lp) / maxDoB + 0.5) - sizeY) + margin;
        g.drawLine(leftMargin + margin + sizeX, y, leftMargin + margin + sizeX + 5, y);
        g.drawString(lp + "", leftMargin + sizeX + margin + 8, y + 10);
      }
    }

    // draw graph
    g.setColor(new Color(0, 180, 240));
    // bathyList must hold at least one record here.
    bathyRecord bathyRec = (bathyRecord) bathyList.elementAt(0);
    lastX = (int) ((bathyRec.kp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
    lastY = (int) (sizeY * (bathyRec.depth - minDepth) / range + 0.5) + margin;
    Graphics2D g2D = (Graphics2D) g;
    g2D.setStroke(new BasicStroke(2));

    g2D.setColor(new Color(0, 180, 240));
    for (int lp = 1; lp < bathyList.size(); lp++) {
      bathyRec = (bathyRecord) bathyList.elementAt(lp);
      int x = (int) ((bathyRec.kp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
      int y = (int) (sizeY * (bathyRec.depth - minDepth) / range + 0.5) + margin;
      g2D.drawLine(lastX, lastY, x, y);
      lastX = x;
      lastY = y;
    }

    g.setColor(new Color(255, 96, 96));
    g2D.setColor(new Color(255, 96, 96));
    bathyRec = (bathyRecord) bathyList.elementAt(0);
    lastX = (int) ((bathyRec.kp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
    for (int lp = 1; lp < bathyList.size(); lp++) {
      bathyRec = (bathyRecord) bathyList.elementAt(lp);
      int x = (int) ((bathyRec.kp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
      int y;
      if (doSlope) {
        if ((bathyRec.kp - lastKP) != 0) {
          slope = Math.abs(Math.atan((lastDepth - bathyRec.depth) / (1000 * (bathyRec.kp - lastKP))) * 180 / Math.PI);
          if (slope > 25) slope = 25;  // cut-off 
        } else {
          slope = lastSlope;
        }
        y = -((int) ((sizeY) * slope / maxSlope + 0.5) - sizeY) + margin;
      } else {
        // DoB is plotted by absolute value against the rounded maximum.
        y = -((int) ((sizeY) * Math.abs(bathyRec.dob) / maxDoB + 0.5) - sizeY) + margin;
      }
      // The first segment starts at its own height, since this series has no earlier point.
      if (lp == 1) lastY = y;
      g2D.drawLine(lastX, lastY, x, y);
      lastX = x;
      lastY = y;
      lastKP = bathyRec.kp;
      lastDepth = bathyRec.depth;
      lastSlope = slope;
    }

    // Now label X axis
    g.setFont(g.getFont().deriveFont((float) (g.getFont().getSize() * 1.3)));
    g.setFont(g.getFont().deriveFont(Font.BOLD));

    FontMetrics fm = g.getFontMetrics();
    int xTitleWidth = fm.stringWidth(xTitle);
    int yTitleWidth = fm.stringWidth(yTitle);

    g.setColor(Color.black);
    g.drawString(xTitle, (int) ((width - xTitleWidth) / 2.0), height - 16);

    // Now for y titles
    AffineTransform transform = new AffineTransform();
    transform.rotate(-Math.PI / 2);
    Font rotatedFont = g.getFont().deriveFont(transform);
    g.setFont(rotatedFont);
    g.drawString(yTitle, 15, height - (int) ((height - yTitleWidth) / 2.0));

    return (imageToRTFstring(width, height, img, title));
  }

  /**
   * Image to RTF string.
   *
   * @param img Image to turn into text string for RTF
   * @return RTF text version of the image
   */
  private String imageToRTFstring(int width, int height, Image img, String title) {
    // Embeds the image as a JPEG picture shown at half size, followed by a bold title paragraph;
    // returns null if the image cannot be written or read back.
    String picStr;

    picStr = "{\n\\shppict{\\pict\\picscalex50\\picscaley50\\picw" + width + "\\pich" + height + "\\jpegblip\n";

    // The cast expects a BufferedImage.
    BufferedImage buffImg = (BufferedImage) img;

    try {
      File fl = File.createTempFile("DVgraph_", ".jpg");
      // The temporary JPEG is removed when the program exits.
      fl.deleteOnExit();

      ImageIO.write(buffImg, "JPG", fl);
      int size = (int) fl.length();

      // string it
      BufferedInputStream imageIp = new BufferedInputStream(new FileInputStream(fl.getAbsoluteFile()));
      // Two hex digits per byte, padded with 0 below 16, so 10 gives 0a and 255 gives ff.
      char[] jpgStr = new char[size * 2];
      for (int lp = 0; lp < size; lp++) {
        int i = imageIp.read();
        String hexStr = Integer.toHexString(i);
        if (i < 16) {
          jpgStr[2 * lp] = '0';
          jpgStr[2 * lp + 1] = hexStr.charAt(0);
        } else {
          jpgStr[2 * lp] = hexStr.charAt(0);
          jpgStr[2 * lp + 1] = hexStr.charAt(1);
        }
      }
      imageIp.close();

      picStr += new String(jpgStr) + "}}\n";
    } catch (Exception e) {
      return null;
    }

    // Write title
    picStr += "{\\rtlch\\fcs1\\af0\\ltrch\\fcs0\\insrsid11497477\\par}\n";
    picStr += "{\\rtlch\\fcs1\\af0\\ltrch\\fcs0\\b\\insrsid924271\\charrsid924271 " + title + "\\par}\n";

    return picStr;
  }

  /**
   * Reads comma-separated lines of KP, depth and optional DoB into bathyList, skipping bad lines
   * and making DoB positive. false means only that the file could not be read; an empty file
   * returns true with an empty list.
   */
  private boolean readBathyFile(String filename) {
    // clear vector just to be safe
    bathyList = new Vector();

    try {
      FileReader fr = new FileReader(filename);
      BufferedReader is = new BufferedReader(fr);

      while (true) {
        String line;

        line = is.readLine();
        if (line != null) {
          try {
            String bits[] = line.split(",");

            bathyRecord bathyRec = new bathyRecord();
            Double d = new Double(bits[0]);
            bathyRec.kp = d.doubleValue();
            d = new Double(bits[1]);
            bathyRec.depth = d.doubleValue();

            try {
              d = new Double(bits[2]);
              bathyRec.dob = Math.abs(d.doubleValue());
            } catch (Exception err) {
            }

            bathyList.add(bathyRec);
          } catch (Exception err) {
            // just ignore
          }
        }
        if (line == null) break;
      }

      is.close();
    } catch (Exception err) {
      return false;
    }

    return true;
  }

  /**
   * Copies table to clipboard, so can paste it into other applications.
   */
  private void copyTableToClipBoard() {
    // Puts the shown rows, or only the selected ones, on the system clipboard as an HTML table
    // with headers, in view order; Date and Time columns are formatted and must hold Dates.
    Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();

    StringBuffer sbf = new StringBuffer();
    String value = "";

    int numcols = table.getColumnCount();
    int numrows = table.getRowCount();

    sbf.append("<HTML><BODY>\n");
    sbf.append("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=2><TR BGCOLOR=\"#AAAAFF\">");
    for (int j = 0; j < numcols; j++) {
      sbf.append("<TD><p style=\"font-size:10px\"><B>" + table.getColumnName(j) + "</B></p></TD>");
    }
    sbf.append("</TR>\n");

    if (table.getSelectedRowCount() == 0) {
      for (int i = 0; i < numrows; i++) {
        sbf.append("<TR>");
        for (int j = 0; j < numcols; j++) {
          String colName = table.getColumnName(j);
          if (colName.equals("Date")) {
            value = dvCore.niceDate((Date) table.getValueAt(i, j));
          } else if (colName.equals("Time")) {
            value = dvCore.niceTime((Date) table.getValueAt(i, j));
          } else {
            value = table.getValueAt(i, j) + "";
          }
          sbf.append("<TD><p style=\"font-size:10px\">" + value + "</p></TD>");
        }
        sbf.append("</TR>\n");
      }
    } else {
      // Get selected items
      int[] sels = table.getSelectedRows();
      for (int i = 0; i < sels.length; i++) {
        sbf.append("<TR>");
        for (int j = 0; j < numcols; j++) {
          String colName = table.getColumnName(j);
          if (colName.equals("Date")) {
            value = dvCore.niceDate((Date) table.getValueAt(sels[i], j));
          } else if (colName.equals("Time")) {
            value = dvCore.niceTime((Date) table.getValueAt(sels[i], j));
          } else {
            value = table.getValueAt(sels[i], j) + "";
          }
          sbf.append("<TD><p style=\"font-size:10px\">" + value + "</p></TD>");
        }
        sbf.append("</TR>\n");
      }
    }

    sbf.append("</TABLE></BODY></HTML>");

    HtmlSelection stsel = new HtmlSelection(sbf.toString());

    clipBoard.setContents(stsel, null);
  }

  /**
   * Shows video related to the event we're on.
   */
  private void showVideo() {
    // Plays video at the selected row's Date or Time value; when the player setting is at its
    // default, the player dialog opens instead.
    if (table.getSelectedRowCount() != 1) {
      JOptionPane.showMessageDialog(this, "Please select ONE row.", "DataVerse", JOptionPane.WARNING_MESSAGE);
      setVisible(false);
      setVisible(true);
      return;
    }

    int row = table.getSelectedRow();

    int filenameCol = findColumn("Filename");
    if (filenameCol == -1) {
      JOptionPane.showMessageDialog(this, "Filename column must be in table for this to work.",
          "DataVerse", JOptionPane.WARNING_MESSAGE);
      return;
    }

    int dateCol = findColumn("Date");
    if (dateCol == -1) {
      dateCol = findColumn("Time");
    }

    if (dateCol == -1) {
      JOptionPane.showMessageDialog(this, "Date or time column must be in table for this to work.",
          "DataVerse", JOptionPane.WARNING_MESSAGE);
      return;
    }

    if (vsDialog.isDefault) {
      vsDialog vsd = new vsDialog(null);
      vsd.setVisible(true);
    } else { // Play it locally
      dvCore.playVideoLocally(asset, (Date) table.getValueAt(row, dateCol), 0, 0);
    }

  }
		
	/*----------------------------------------------*/
	/**
	 * Exports table to Excel file.
	 * @param file
	 * @param table
	 * @param multiFile
	 */
	public static void exportTableToExcel(String file, JTable table, boolean multiFile)
		{
		// Writes the table in view order to .xls, in one workbook, or in multiFile mode one per
		// Filename value, each with an underlined header row.
		HSSFWorkbook wb = null;
		HSSFSheet xls_sheet = null;
		String str,outFile,oldFilename;
		outFile=file;
		oldFilename="";
		str="";
		// The extension keeps its dot; outDir keeps the separator, or is empty for a bare name.
		String extension=file.substring(file.lastIndexOf("."));
		int posn=file.lastIndexOf("\\");
		if (posn==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
				
		FileOutputStream fileOut=null;
		boolean xpMode=false;
		int cols;
		int numCols = table.getColumnCount();
		int row=0;
		int xrows=0,numRows=table.getRowCount();
		Object o;
		// Without a Filename column index 0 is used; the caller checks for the column before
		// multi-file export.
		int filenameCol=0;
		int dateCol=-1;
					
		for (cols=0;cols<numCols;cols++)
		  {
			str = table.getColumnName(cols);
			if (str.equals("Date")) dateCol=cols;
			if (str.equals("Filename")) filenameCol=cols;
			// A Top of Pipe column marks profile data, which needs a Date column to add the survey
			// year to each name.
			if (str.equals("Top of Pipe")) xpMode=true;
		  }
		if (dateCol==-1) xpMode=false;  
		   
		try {					
			// The body runs once before the row test, so an empty table reaches getValueAt(0, ...)
			// and ends in the error dialog.
			do {					
				if (multiFile) 
					{					
					String fname = (String) table.getValueAt(row, filenameCol);
					// Filename pipe1.xp, directory /out/ and .xls give /out/pipe1.xls, or
					// /out/pipe1_2014.xls for a 2014 profile.
					outFile=outDir+fname.substring(0,fname.lastIndexOf("."));
					if (xpMode)
						{
						int year=((Date)(table.getValueAt(row,dateCol))).getYear()+1900;						
						outFile+="_"+year;
						}
					outFile+=extension;
					}
				// A workbook is started for the first row, and in multiFile mode on every name
				// change, after the previous one is sized, written and closed.
				if (!outFile.equals(oldFilename)) if (fileOut==null || multiFile)
					{						
					xrows=0;	// first row is header row so start at 1
					if (fileOut!=null)
						{				    				    
						for (cols=0; cols<numCols; cols++)
						  xls_sheet.autoSizeColumn(cols);
						wb.write(fileOut);
						wb.close();
					    fileOut.close();
						}					
					oldFilename=outFile;
					fileOut = new FileOutputStream(outFile);			  	 			    
				   	wb = new  HSSFWorkbook();
				    xls_sheet = wb.createSheet("FirstSheet");				   					    				  					    					   					    
				    CellStyle underline_style = wb.createCellStyle();					
					HSSFFont underline_font = wb.createFont();
					underline_font.setUnderline((byte) 1);
					underline_style.setFont(underline_font);
					HSSFRow rowhead = xls_sheet.createRow((short)0);
							
					for (cols=0;cols<numCols;cols++)
					  {
					  str = table.getColumnName(cols);
					  HSSFCell c=rowhead.createCell(cols);
					  c.setCellValue(str);
					  c.setCellStyle(underline_style);
					  }
					}
				// Row 0 is the header, so data rows start at 1.
				HSSFRow xrow = xls_sheet.createRow((short) xrows++ + 1); // create row
				for (cols = 0; cols < numCols; cols++)
				  {
				  o = table.getValueAt(row, cols);

				  // Numeric cells stay numbers; Dates are formatted by column name, and anything
				  // else is written as text.
				  if (o instanceof Double)
					{
					xrow.createCell(cols).setCellValue((Double)o);
					}
				  else if (o instanceof Float)
					{
					try 
					  {
					  Double d=new Double(((Float)o).toString());
					  xrow.createCell(cols).setCellValue(d.doubleValue());
					  }
					catch(Exception ex) {}
					}
				  else if (o instanceof Integer)
					{
					xrow.createCell(cols).setCellValue((Integer)o);
					}
				  else if (o instanceof Short)
					{
					xrow.createCell(cols).setCellValue((Short)o);
					}
				  else if (o instanceof Date)
					{															
					String colName =table.getColumnName(cols);
					if (colName.equals("Date")) xrow.createCell(cols).setCellValue(dvCore.niceDate((Date)o));
					else if (colName.equals("Time")) xrow.createCell(cols).setCellValue(dvCore.niceTime((Date)o));
					else xrow.createCell(cols).setCellValue(dvCore.niceDate((Date)o)+" "+dvCore.niceTime((Date)o));					
					}
				  else xrow.createCell(cols).setCellValue(""+table.getValueAt(row,cols));												
				  } 
				}
			while (++row<numRows);
							    				    					  
			for (cols=0; cols<numCols; cols++)
				xls_sheet.autoSizeColumn(cols);					  
			wb.write(fileOut);
			wb.close();
			fileOut.close();					  				    	  
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);					
			}
		catch(Exception ex) 
			{
			dvCore.logger.severe("Error writing CSV file");
			JOptionPane.showMessageDialog(null,"Error writing Excel file","DataVerse",JOptionPane.ERROR_MESSAGE);				
			}			
		}

	/*----------------------------------------------*/

	public void exportTableToShapefile(String file, JTable table, int stype, boolean latLong)
		{
		// Writes shapefiles from the loaded lists rather than the table, one per list when several
		// are loaded; in profile mode each profile becomes a single-point event at its E/N, KP and
		// top depth.
		eventList elist;
		int posn = file.lastIndexOf("\\");
		if (posn ==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
		String outFile=file;				
		
		if (eventMode) for (int lp=0;lp<events.size();lp++)
		  {
		  elist = getEventSet(lp);    
		  // Several lists each get their file name with .shp; a single list uses the chosen name.
		  if (events.size() > 1) outFile = outDir + elist.getFilename().substring(0, elist.getFilename().lastIndexOf(".")) + ".shp";		  
		  boolean OK=elist.saveShapeFile(outFile,stype,latLong);
		  if (!OK)
		 	{
		    JOptionPane.showMessageDialog(null,"Error writing Shape file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
		    return;
		    }		  
		  } 
		else 
			{
			if (latLong)
				{
				JOptionPane.showMessageDialog(null,"Can't make a Lat/Long shapefile from XP data","DataVerse",JOptionPane.ERROR_MESSAGE);
				return;
				}			
			xprofileList xps;
			xprofile xp;
			event evt;
			
			for (int lp=0;lp<profiles.size();lp++)
				{
				xps=profiles.elementAt(lp);
				elist=new eventList();
				for (int xlp=0;xlp<xps.getSize();xlp++)
					{
					xp=xps.getProfile(xlp);	
					event.ptType ptt=event.ptType.SINGLE_PT;					
					evt=new event(xp.e,xp.n,(float)xp.kp,(float)xp.top_depth,ptt);
					elist.events.addElement(evt);
					}
				// Profile files add the year, as in line1_2014.shp.
				if (profiles.size() > 1) outFile = outDir + xps.getName().substring(0, xps.getName().lastIndexOf(".")) + "_"+ (xps.getYear()) + ".shp";					
				boolean OK=elist.saveShapeFile(outFile,stype,latLong);
				if (!OK)
				  {
				  JOptionPane.showMessageDialog(null,"Error writing Shape file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
				  return;
				  }
				}
			}
		JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);
		}
	
	/*----------------------------------------------*/
	/**
	 * Exports table to CSV file.
	 * @param file
	 * @param table
	 * @param multiFile
	 */
	public static void exportTableToCSV(String file, JTable table, boolean multiFile)
		{
		// Writes the table in view order as comma-and-space separated text, to one file or in
		// multiFile mode one per Filename value.
		FileWriter fw;
		String rowData;
		String outFile,str,oldFilename;
		outFile=file;
		oldFilename="";
		str="";
		String extension=file.substring(file.lastIndexOf("."));
		int posn=file.lastIndexOf("\\");
		if (posn==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
			
		boolean xpMode=false;
		int numCols = table.getColumnCount();
		int row=0,cols;
		int numRows=table.getRowCount();
		Object o;
		int filenameCol=0;
		int dateCol=-1;
		int timeCol=-1;
					
		fw =null;
		for (cols=0;cols<numCols;cols++)
		  {
			str = table.getColumnName(cols);
			if (str.equals("Date")) dateCol=cols;
			if (str.equals("Time")) timeCol=cols;
			if (str.equals("Filename")) filenameCol=cols;
			if (str.equals("Top of Pipe")) xpMode=true;
		  }
		if (dateCol==-1) xpMode=false;
		  
		try 
			{
			do {
				if (multiFile) 
					{
					String fname = (String)table.getValueAt(row,filenameCol);
					outFile=outDir+fname.substring(0,fname.lastIndexOf("."));
					if (xpMode)
						{
						int year=((Date)(table.getValueAt(row, dateCol))).getYear()+1900;						
						outFile+="_"+year;
						}
					outFile+=extension;
					}											
				if (!outFile.equals(oldFilename)) {
					if (fw != null) fw.close();
					oldFilename = outFile;
					fw = new FileWriter(outFile);
					rowData = "";
					for (cols = 0; cols < numCols; cols++) {
						rowData += table.getColumnName(cols);
						if (cols != numCols - 1) rowData += ", ";
						else rowData += "\n";
						}
					fw.write(rowData);
				} 
				rowData = "";
				for (cols = 0; cols < numCols; cols++) {
					o = table.getValueAt(row, cols);
					// Commas inside text become semicolons so fields cannot split; Pipe, joint
					// becomes Pipe; joint.
					if (o instanceof String) rowData += ((String) o).replace(',', ';');
					else if (o instanceof Date)
						{
						if (cols==dateCol) rowData+=dvCore.niceDate((Date)o);
						else if (cols==timeCol) rowData+=dvCore.niceTime((Date)o);
						else rowData+=dvCore.niceDate((Date)o)+" "+dvCore.niceTime((Date)o);
						}
					else rowData += o;
	
					// Fields are joined by comma and space, matching the header.
					if (cols != numCols - 1) rowData += ", ";
					else rowData += "\n";
					}				
				fw.write(rowData);
				} while (++row<numRows);
			fw.close();
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);					
			}
		      catch(Exception ex) 
			  {
			  dvCore.logger.severe("Error writing CSV file");
			  // The writer is closed on failure too.
			  if (fw != null) try { fw.close(); } catch (Exception e2) {}
			  JOptionPane.showMessageDialog(null,"Error writing CSV file","DataVerse",JOptionPane.ERROR_MESSAGE);				
			  }		
		}
	
	/*----------------------------------------------*/

	private void exportTableToKML(String file, JTable table)
		{
		int posn = file.lastIndexOf("\\");
		if (posn ==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
		String outFile=file;
		
		// Only the first list is checked for latitude and longitude.
		if (!events.elementAt(0).hasLatLong())
			{
			JOptionPane.showMessageDialog(null,"Events have no Lat/Long, can't make KML file.","DataVerse",JOptionPane.ERROR_MESSAGE);				
			return;
			}
					
		// One KML file per event list; an error stops the rest, and success shows no message.
		for (int lp=0;lp<events.size();lp++)
		  {
		  eventList elist = getEventSet(lp);    
		  if (events.size() > 1) outFile = outDir + elist.getFilename().substring(0, elist.getFilename().lastIndexOf(".")) + ".kml";		  
		  boolean OK=elist.saveKMLFile(outFile);		  
		  if (!OK)
		 	{
		    JOptionPane.showMessageDialog(null,"Error writing KML file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
		    return;
		    }		  
		  }			
		}

	/*----------------------------------------------*/

	/**
	 * Writes the loaded event sets as UKOOA P1/90 position records ("V", line name, point number,
	 * lat/long DMS, E/N, depth, day of year, time), one file for all sets.
	 */
	private void exportTableToUKOOA(String file)
		{
		try
			{
			FileWriter fw = new FileWriter(file);
			Calendar cal = Calendar.getInstance();
			for (int lp=0;lp<events.size();lp++)
				{
				eventList elist = getEventSet(lp);
				// The line name is the file name without its extension, and points are numbered
				// from 1 within each list.
				String line = elist.getFilename().substring(0, elist.getFilename().lastIndexOf("."));
				for (int ev=0;ev<elist.events.size();ev++)
					{
					event evt = elist.item(ev);
					cal.setTime(evt.dateTime);
					// Fields: line name padded or cut to 12, point number in 6, the two DMS
					// strings, easting and northing in 9 with one decimal, depth in 6, then day of
					// year and hours, minutes, seconds from the default time zone.
					fw.write(String.format(Locale.ROOT, "V%-12.12s   1  %6d%s%s%9.1f%9.1f%6.1f%03d%02d%02d%02d \n",
						line, ev+1, ukooaDMS(evt.latitude, 2, "NS"), ukooaDMS(evt.longitude, 3, "EW"), evt.e, evt.n, evt.bathy,
						cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
					}
				}
			fw.close();
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);
			}
		catch(Exception ex)
			{
			dvCore.logger.severe("Error writing UKOOA file");
			JOptionPane.showMessageDialog(null,"Error writing UKOOA file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
			}
		}

	// degrees as DDMMSS.SS (or DDDMMSS.SS) followed by the hemisphere letter
	private static String ukooaDMS(double val, int degDigits, String hemi)
		{
		// Works in hundredths of an arc second: 57.5 gives 20700000, that is 57 degrees, 30
		// minutes, 00.00 seconds, 573000.00N; -1.25 with three degree digits gives 0011500.00W.
		long hs = Math.round(Math.abs(val)*360000.0);
		return String.format(Locale.ROOT, "%0"+degDigits+"d%02d%05.2f%c", hs/360000, (hs/6000)%60, (hs%6000)/100.0, hemi.charAt(val<0 ? 1 : 0));
		}

	/*----------------------------------------------*/

	private void exportTableToGPX(String file, JTable table)
		{
		int posn = file.lastIndexOf("\\");
		if (posn ==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
		String outFile=file;
		
		// Only the first list is checked; one GPX file is written per list, named after it when
		// several are loaded.
		if (!events.elementAt(0).hasLatLong())
			{
			JOptionPane.showMessageDialog(null,"Events have no Lat/Long, can't make GPX file.","DataVerse",JOptionPane.ERROR_MESSAGE);				
			return;
			}
					
		for (int lp=0;lp<events.size();lp++)
		  {
		  eventList elist = getEventSet(lp);    
		  if (events.size() > 1) outFile = outDir + elist.getFilename().substring(0, elist.getFilename().lastIndexOf(".")) + ".gpx";		  
		  boolean OK=elist.saveGPXFile(outFile);		  
		  if (!OK)
		 	{
		    JOptionPane.showMessageDialog(null,"Error writing GPX file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
		    return;
		    }		  
		  }			
		}
	
	/*----------------------------------------------*/

	public static void exportTableToHTML(String file, JTable table, boolean multiFile)
		{
		// Writes the table in view order as an HTML page, one file or one per Filename value, with
		// a grey header row and alternating grey rows.
		FileWriter fw;
		String rowData,str;
		String outFile=file;
		String oldFilename="";
		str="";
		String extension=file.substring(file.lastIndexOf("."));
		int posn=file.lastIndexOf("\\");
		if (posn==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
						
		boolean xpMode=false;
		boolean grey=false;
		int numCols = table.getColumnCount();
		int row=0;
		int numRows=table.getRowCount();
		int filenameCol=0;
		int dateCol=-1;
		int timeCol=-1;		
		fw=null;
		Object o;
		String fname;
		
		int cols;
		for (cols=0;cols<numCols;cols++)
		  {
		  str = table.getColumnName(cols);
		  if (str.equals("Date")) dateCol=cols;
		  if (str.equals("Time")) timeCol=cols;
		  if (str.equals("Filename")) filenameCol=cols;
		  if (str.equals("Top of Pipe")) xpMode=true;
		  }
		if (dateCol==-1) xpMode=false;		  		  
		try 
			{
			do {
				if (multiFile) 
					{
					fname = (String)table.getValueAt(row,filenameCol);
					outFile=outDir+fname.substring(0,fname.lastIndexOf("."));
					if (xpMode)
						{
						int year=((Date)(table.getValueAt(row, dateCol))).getYear()+1900;						
						outFile+="_"+year;
						}
					outFile+=extension;
					}											
				if (!outFile.equals(oldFilename)) {
					if (fw != null) fw.close();
					oldFilename = outFile;
					fw = new FileWriter(outFile);
					
					fw.write("<HTML>\n<HEAD>\n");
					fw.write("<style>h1 {font-family:\"Times New Roman\";font-size:12px;font-weight:bold}\nh2 {font-family:\"Times New Roman\";font-size:10px;font-weight:bold}\np,td,tr {font-family:\"Times New Roman\";font-size:10px;}</style>\n");
					fw.write("<TITLE>DataVerse Report</TITLE>\n</HEAD>\n<BODY>\n");
					fw.write("<CENTER><P><h1><B>DataVerse Report</B></h1>\n");
					fw.write("<P><TABLE BORDER=0 CELLPADDING=5>\n");
										
					rowData="<TR BGCOLOR=\"#CCC\">";
					for (cols=0;cols<numCols;cols++)
						{
						rowData+="<TD><h2>"+table.getColumnName(cols) +"</h2></TD>";					
						}
					fw.write(rowData+"</TR>\n");
					grey=false;
					}
					
				// grey is reset for each file, so every table starts with a plain row.
				if (grey) rowData = "<TR BGCOLOR=\"#EEE\">";
				else rowData="<TR>";
				grey=!grey;
				
				for (cols = 0; cols < numCols; cols++) 
					{
					o = table.getValueAt(row, cols);					
					if (o instanceof Date)
						{
						if (cols==dateCol) rowData+="<TD>"+dvCore.niceDate((Date)o)+"</TD>";
						else if (cols==timeCol) rowData+="<TD>"+dvCore.niceTime((Date)o)+"</TD>";
						else rowData+="<TD>"+dvCore.niceDate((Date)o)+" "+dvCore.niceTime((Date)o)+"</TD>";
						}
					else rowData+="<TD>"+o+"</TD>";
					}
									
				fw.write(rowData+"</TR>\n");
				} while (++row<numRows);
				
			fw.write("</TABLE></CENTER>\n");
			fw.write("</BODY>\n</HTML>\n");
							
			fw.close();
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);					
			}
		catch(Exception ex) 
		  {
		  dvCore.logger.severe("Error writing CSV file");
		  JOptionPane.showMessageDialog(null,"Error writing HTML file","DataVerse",JOptionPane.ERROR_MESSAGE);				
		  }				
		}
	
	/*----------------------------------------------*/	
	
	public void windowOpened(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}

	/**
	 * Releases the data once the frame is hidden, since the closing callbacks do nothing. The
	 * isVisible check lets ordinary deactivation, and the hide-and-show refreshes that re-show
	 * within the same handler, pass without clearing; after disposal events and anomDBs are null.
	 */
	public void windowDeactivated(WindowEvent e)
		{
		if (isVisible()) return;
		if (anomDBs!=null)
			{
			anomDBs.clear();
			anomDBs=null;
			}
		if (events!=null)
			{
			events.clear();
			events=null;
			}		
		dispose();
		}
	
}
