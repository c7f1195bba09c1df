import data.anomList;
import data.anomaly;
import data.eCodes;
import data.ecode;
import data.eventList;
import data.xprofileList;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import utils.dvCore;
import utils.prefs;


/**
 * Report window with a sortable table of events, or of profiles when doXPs is set. Column and code
 * pickers sit on the right and action buttons along the bottom.
 */
@SuppressWarnings("serial")
public class reportBuilder extends JFrame implements ActionListener, WindowListener {
		
	private JButton filterBtn, updateBtn, scriptBtn, videoBtn, vidOverlayBtn, boxBtn, clipsBtn;
	private JButton copyBtn, exportBtn, abstractsBtn, visBtn, statsBtn, stillsBtn;
	private JButton saveTemplateBtn, graphsBtn;
	private JLabel rowLbl;
	private JCheckBox justStartsChk, anomsOnlyChk;
	private JComboBox templateChoice;
	private JTable table, colsTable, codesTable;
	private DefaultTableModel tableModel, colsTableModel, codesTableModel;
	/**
	 * These formatters are static and shared. SimpleDateFormat is not thread-safe, so formatting
	 * must stay on the Swing event thread.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yy");
	private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
	private DateCellRenderer dateCellRenderer;
	private CellRenderer cellRenderer;
	private boolean eventMode = true;
	private boolean simple = false;
	private String asset;
	private String[] columnNames, columns, filterColumns, priCodes, codesSelected;
	/**
	 * Replaced by the current year in the constructor.
	 */
	private int thisYear = 2015;
	private Vector<anomList> anomDBs;
	private Vector<eventList> events;
	private Vector<xprofileList> profiles;
	private String filtAndOr = "And";
	private String filtStatus = "not set";
	private String filtRecStatus = "not set";
	/**
	 * There are four filter slots. filtColumn, filtType and values are indexed together.
	 */
	private String[] filtColumn = {"not set", "not set", "not set", "not set"};
	private String[] filtType = {">", ">", ">", ">"};
	private int riskFilterLevel = 0;
	private int riskColumn = -1;
	private double[] values = {0,0,0,0};
	private String reportDescription = "";
	private String[][] formatNames = new String[100][2];
	private static boolean graphStatoil = false;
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
	 * The minimum and maximum sentinels start far out of range so the first coordinate seen
	 * replaces them.
	 */
	private double minE = 100000000;
	private double minN = 100000000;
	private double maxE = -100000000;
	private double maxN = -100000000;
	private double fminE = 0;
	private double fminN = 0;
	private double fmaxE = 0;
	private double fmaxN = 0;
	private boolean filterEN = false;
	final Color tableAlternate = new Color(233,233,233);
	final Color tableSelected = new Color(57,105,138);
	
	private Vector bathyList;

	class bathyRecord {
		double kp, depth, dob;
	}
	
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
				// Even view rows are white and odd rows light grey. The stripe follows the sorted
				// order, not the model order.
				if (row%2==0) setBackground(Color.white);
				else setBackground(tableAlternate);
				setForeground(Color.black);
			}
			
			TableModel tm = table.getModel();
			// Rows are mapped from view to model because sorting reorders them. The column index
			// is passed through unchanged.
			Object obj = tm.getValueAt(table.convertRowIndexToModel(row), col);
			if (obj instanceof java.util.Date) {
				Date date = (Date)tm.getValueAt(table.convertRowIndexToModel(row), col);
				if (date!=null) {
					// Only a column titled "Date" shows the day (dd/MM/yy). Every other Date
					// column shows the time of day, such as 14:05:09.
					if (table.getColumnName(col).equals("Date")) setText(sdfDate.format(date));
					else setText(sdfTime.format(date));
				}
				else setText("");
			}
			else setText("");
			
			return this;
		}
		
	}

	public class CellRenderer extends JLabel implements TableCellRenderer {
		public CellRenderer() {
			setOpaque(true);
		}
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			TableModel tm = table.getModel();
			Object obj = tm.getValueAt(table.convertRowIndexToModel(row), column);
			if(obj!=null) setText(obj + "");
			
			if(isSelected==false) {
				setForeground(Color.black);
				// riskColumn is -1 until a risk column is known, so this branch never matches
				// before then.
				if (column == riskColumn) {
					try {
						Color riskCol = null;
						String risk = (String)table.getValueAt(row, column);
						// Only risk strings longer than one character are looked up. Shorter ones,
						// or a null colour, fall back to the row stripe.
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
	

	
	public reportBuilder(String asst, boolean doXPs) {
		// doXPs selects profile mode. Event mode is everything else.
		eventMode = !doXPs;
		asset = asst;
		anomDBs = new Vector<anomList>();
		events = new Vector<eventList>();
		profiles = new Vector<xprofileList>();
		// Simple mode depends on the type of the main screen. It changes the column sets and the
		// title, and hides several controls.
		simple = dvCore.mainScreen instanceof goProMain;
		
		Date now = new Date();
		// getYear counts from 1900, so a value of 115 becomes 2015.
		thisYear = now.getYear() + 1900;
		
		// Defaults are filled in only when the preference is still unset, so saved choices are
		// kept.
		if (prefs.graphTemplate == null) prefs.graphTemplate = dvCore.codebase + "system/graphTemplate.rtf";
		if (prefs.graphBathyFile == null) prefs.graphBathyFile = dvCore.codebase;
		
		if (eventMode) {
			columns = new String[] { "Filename", "Event Code", "KP", "Date", "Time", "Anomaly", "Depth", "Comments" };
			// Client names containing "remier" get this list, but both branches that follow assign
			// columnNames again.
			if (eCodes.getClient().contains("remier")) columnNames = new String[] { "Filename", "Event Code", "KP", "Date", "Time", "Easting", "Northing",
						"DCC", "SD", "Anomaly", "Depth", "Depth of Bury",
						"Cover local", "Cover MSB", "CP contact", "CP continuous", "Distance from pipe", "Dim.X", "Dim.Y", "Dim.Z", "Span height",
						"Span length", "Location", "Comments", "Anomaly: IMC Status", "Anomaly: TA Status", "Anomaly: Description",
						"Anomaly: Assessment", "Anomaly: SubAssess", "Anomaly: Appr.By", "Anomaly: Appr.Date",
						"Anomaly: Assessor", "Anomaly: Review Date", "Anomaly: Modified Date", "Anomaly: Report.Ref", "Anomaly: Asses.Ref",
						"Anomaly: Anomaly.Ref", "Anomaly: ROV hazard", "Anomaly: Risk", "Anomaly: Source", "Anomaly: Old number",
						"Anomaly: NumPics", "Anomaly: PicNames" };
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
			columns = new String[] { "Filename", "KP", "Date", "Time", "Top of Pipe", "Depth of Bury" };
			columnNames = new String[] { "Filename", "KP", "Date", "Time", "Easting",
					"Northing", "Top of Pipe", "Depth of Bury", "Depth of Lowering", "Mean Seabed", "Bottom of Trench" };
		}
		// Entry 0, "not set", matches the initial filtColumn values.
		filterColumns = new String[] { "not set", "KP", "DCC", "SD", "Depth", "Depth of Bury",
				"CP contact", "CP continuous", "Dim.X", "Dim.Y", "Dim.Z", "Span height", "Span length", "Anomaly risk" };
		
		String client = eCodes.getClient().toLowerCase();
		if (client.contains("statoil") )
		{
			// The flag is static, so it is shared by every reportBuilder window.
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
		// A random offset of 0–99 px on each axis keeps several report windows from opening
		// exactly on top of each other.
		this.setLocation(100+(int)(100.0*Math.random()),75+(int)(100.0*Math.random()));
	
		// Negative side insets tighten the button padding. Simple mode uses normal padding.
		Insets margin = new Insets(0, -4, 0, -4);
		if (simple) margin = new Insets(2,4,2,4);
		// Weight 1000 against 1 for the button row gives almost all vertical space to the tables.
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
	    // The column class comes from row 0, so the sorter compares a whole column by that value's
	    // type (for example Date or Double). An empty table or a null in row 0 throws, which falls
	    // back to Object.class.
	    tableModel = new DefaultTableModel() {
	    	public Class getColumnClass(int column) {
	            try {
	            	return getValueAt(0, column).getClass();
	            } catch (Exception e) {
	            	return Object.class;
	            }
	        }
	    	// All three tables are read-only. Choices are made by selection, not by editing cells.
	    	public boolean isCellEditable(int row, int column) {
	            return false;
	        }
	     };
	    RowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
	    table.setRowSorter(sorter);
		
	    // With auto-creation on, every later setModel call on the table installs a fresh sorter
	    // for the new model.
	    table.setAutoCreateRowSorter(true);
	    
		dateCellRenderer = new DateCellRenderer();
		cellRenderer = new CellRenderer();
	    
	    JScrollPane scrollPane = new JScrollPane(table);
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
	     colsTableModel.addColumn("Columns");
	     // addRow copies the array into a new row, so one array is reused for every row.
	     String[] row = new String[1];
	     for (int lp=0;lp<columnNames.length;lp++) {
	    	 row[0] = columnNames[lp];
	    	 colsTableModel.addRow(row);
	     }
	     
	     JScrollPane colsScrollPane = new JScrollPane(colsTable);
	     // A 1x1 preferred size lets the weights, not the content, decide the pane's size.
	     colsScrollPane.setPreferredSize(new Dimension(1,1));
	     c.weightx = 100;
	     c.weighty = 1000;
	     // Zero is GridBagConstraints.REMAINDER, so the pane fills the rest of its row and column.
	     c.gridheight = 0;
	     c.gridwidth = 0;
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
	     // Both arrays are sized from getNumPrimaries, so that count must equal the number of
	     // non-null codes with isPrimary. A larger count leaves trailing nulls.
	     priCodes = new String[eCodes.getNumPrimaries()];
	     codesSelected = new String[eCodes.getNumPrimaries()];
	     ListSelectionModel selectionModel = codesTable.getSelectionModel();
	     int tableRow = 0;
	     for (int lp=0;lp<eCodes.getSize();lp++) {
	    	 ecode code = eCodes.getCode(lp);
	    	 if (code != null && code.isPrimary()) {
	    		 // codesSelected starts as a copy of priCodes, which matches every row being
	    		 // selected below.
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
	     c.gridwidth = 0;
	     c.gridheight = 0;
	     gridBag.setConstraints(scrollPane, c);
	     codesFrame.add(scrollPane);
	    

		JPanel rightFrame = new JPanel();
		rightFrame.setLayout(gridBag);
	    
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Columns", colsFrame);
		// The Codes tab only exists in event mode. Profiles have no event codes.
		if (eventMode) tabs.addTab("Codes", codesFrame);
		
		 c.gridheight = 1;
	    c.weighty = 1000;
	    c.gridwidth = 0;
	    gridBag.setConstraints(tabs, c);
	    rightFrame.add(tabs);

	    // Both checkboxes are always created, even when they are not shown, so the fields are
	    // never null.
	    anomsOnlyChk = new JCheckBox("Anomalies only", false);
		c.weighty = 1;
		gridBag.setConstraints(anomsOnlyChk, c);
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
	    
	    c.gridheight = 0;
	    c.weightx = 12;
	    c.weighty = 1000;
	    c.gridwidth = 0;
	    gridBag.setConstraints(rightFrame, c);
	    // The right panel has a fixed preferred width of 120 px and weight 12 against the table's
	    // 100, so the table takes most of the extra width.
	    rightFrame.setPreferredSize(new Dimension(120,1));
	    topFrame.add(rightFrame);
	    
	    c.gridheight = 1;	    
	    c.weightx = 1;
	    c.weighty = 1000;
	    c.gridwidth = 0;
		gridBag.setConstraints(topFrame, c);
		this.add(topFrame);
	    
		visBtn = new JButton("Visualise");
		visBtn.setToolTipText("View selected table row graphically");
		c.weighty = 1;
		// From here each control takes one cell of the bottom row. saveTemplateBtn, with gridwidth
		// 0, ends the row.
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
	    // The label's weight of 500 absorbs spare width so the buttons stay compact.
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
	    c.gridwidth = 0;
	    c.gridheight = 0;
	    gridBag.setConstraints(saveTemplateBtn, c);
	    saveTemplateBtn.setMargin(margin);
	    saveTemplateBtn.addActionListener(this);
	    this.add(saveTemplateBtn);
		
		// These calls run only after every table, model and control above exists.
		getRepTemplates();
		populateTable();
		displayColumnSels();
		addWindowListener(this);
	}
	
}
