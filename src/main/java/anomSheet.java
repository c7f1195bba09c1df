/*
 * A Swing window that lists anomaly events from loaded event files, joins each with its stored
 * anomaly record, and lets the user filter, inspect, edit and save those records. Callers
 * construct it, call init() to build the widgets, add event files with addEventFile and then call
 * populateTable, which fills the main table from the anomList databases. Selecting a row makes
 * populateDetailFields set currentAnom and currentAnomList, the shared state that the commit,
 * risk, picture and history actions then read and change. Edits go back into anomList objects and
 * are written by saveChanges, which saves every loaded database flagged with unsaved changes.
 * Thumbnails are loaded on a worker thread and added to the panel on the event thread.
 */
import data.anomList;
import data.anomaly;
import data.dataSheet;
import data.dsList;
import data.eCodes;
import data.ecode;
import data.event;
import data.eventList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.dvCore;
import utils.riskRenderer;

/**
 * Every button, combo box and the check box registers this object as its listener, and
 * actionPerformed tells them apart by comparing the event source with each field in turn.
 */
public class anomSheet extends JFrame implements ActionListener
{
	/**
	 * Tab 0 holds the anomaly list and tab 1 the details; several methods select index 1 to show
	 * the details of a row.
	 */
	private JTabbedPane tabs;
	
	private JButton viewBtn;
	private JButton exportBtn;
	private JButton closeOutBtn;
	private JButton riskAllBtn;
	private JButton updateBtn;
	private JButton picsBtn;
	private JButton videoBtn;
	private JButton selectAllBtn;
	
	private JPanel buttonsPanel;
	private JPanel multiPanel;
	private JPanel singlePanel;

	/**
	 * Main anomaly list. Its view can be sorted, so table.getValueAt takes view rows, while the
	 * model keeps rows in the order populateTable added them.
	 */
	private JTable table;
	/**
	 * Lists primary code short names; its selected rows decide which events populateTable keeps,
	 * so an empty selection shows no rows at all.
	 */
	private JTable codeTable;
		
	private DefaultTableModel tableModel;
	private DefaultTableModel codesModel;
	
	private JPanel detailTopPanel;
	private JPanel bottomPanel;
	private JPanel imagesPanel;
	private JPanel historyPanel;
	private JPanel picsPanel;
	private JTextField	anomalyText;
	private JTextField	eventText;
	private JTextArea	descriptionText;
	private JTextArea	assessmentText;
	private JTextArea	subAssessText;
	private JTextField	apprByText;
	private JTextField	apprDateText;
	private JTextField	assessorText;
	private JTextField	reviewDateText;
	private JTextField  reportRefText;
	private JTextField  assessRefText;
	private JTextField  anomCatText;
	
	private JScrollPane imageScroll;
	
	/**
	 * Item strings in these details combos must equal the stored status text for
	 * populateDetailFields to select them.
	 */
	private JComboBox 	statusText;
	private JComboBox 	recommendedStatusText;
	/**
	 * Filters for the main list; the first item of each is "All", which populateTable treats as no
	 * filter.
	 */
	private JComboBox   statusFilter;
	private JComboBox   recStatusFilter;
	/**
	 * Its selected index, not its colour, is compared with anomaly.getRiskIndex() in
	 * checkRiskLevel.
	 */
	private JComboBox   riskFilter;
	/**
	 * Created only when isPremier is set, while riskBtn is created only when it is not, so one of
	 * the two is always null.
	 */
	private JComboBox   premierRisk;
	
	/**
	 * commitBtn and undoBtn are created only in imMode; otherwise they stay null and never equal
	 * an event source.
	 */
	private JButton 	commitBtn;
	private JButton 	undoBtn;
	private JButton 	historyBtn;
	private JButton 	riskBtn;
	private JButton 	addPicBtn;
	private JTable 		historyList;
	private JCheckBox 	newestChk;
	
	private DefaultTableModel historyTableModel;

	/**
	 * Row colours shared by all three renderers: white and tableAlternate alternate on even and
	 * odd view rows, and tableSelected marks selected rows. backgColour resets the risk control
	 * when a row has no record.
	 */
	private final Color tableAlternate = new Color(233,233,233);
	private final Color tableSelected = new Color(57,105,138);
	private final Color backgColour = new Color(214,217,223);

	/**
	 * Asset name passed to every anomList lookup, directory lookup and new eventList.
	 */
	private String asset;
	/**
	 * Folder of the last chosen attachment; null until the first pick, when addAnomPictures starts
	 * in the current list's picture folder.
	 */
	private String lastPicPath= null;

	/**
	 * Event files added through addEventFile; only files with at least one event are kept, and the
	 * index here is what getEventSet takes.
	 */
	private Vector <eventList> events;

	/**
	 * Record for the row shown in Details, or null when that row's anomaly has no stored record
	 * yet; set by populateDetailFields and makeNewAnomalyRecord.
	 */
	private anomaly currentAnom = null;
	/**
	 * Database holding currentAnom, chosen from the event file's type and year; null until a row
	 * is first shown.
	 */
	private anomList currentAnomList = null;
	/**
	 * True when dvCore.imUser() reports true; it makes the detail fields editable and shows
	 * Commit, Undo, Close Out and Set Risk.
	 */
	private boolean imMode = false;
	/**
	 * Set while a thumbnail worker runs; setupPicBtns returns at once while it is set, so only one
	 * worker fills picsPanel at a time.
	 */
	private boolean updatingPics = false;
	/**
	 * True only while populateDetailFields sets premierRisk, so the action event that call fires
	 * is not taken as a user choice.
	 */
	private boolean populatingDetails = false;
	/**
	 * Fixed at construction from whether eCodes.getClient() contains "remier"; it selects the
	 * column set, labels, status lists and the risk control.
	 */
	private final boolean isPremier;
	/**
	 * Area name set by setDashboardFilter; null turns dashboard filtering off, and "All" lets
	 * every event file pass the area check.
	 */
	private String 	dashBoardArea = null;
	/**
	 * A two-character prefix, "S:" or "R:", followed by the value to match; populateTable strips
	 * the prefix before comparing.
	 */
	private String	dashBoardFilter;
	/**
	 * Lines of dashboard.txt split on commas: element 0 is the area name, the rest are fragments
	 * looked for in event file names.
	 */
	private Vector<String []> areaNames;
	
	//******************************************************************************************
	//	Date formatting class
	//******************************************************************************************
	public class DateCellRenderer extends JLabel implements TableCellRenderer 
	{
		/**
		 * Made opaque, or the label would not paint the background colours set below.
		 */
		public DateCellRenderer() { setOpaque(true);}
	    
		//******************************************************************************************
		//	Set the table cell background colour
		//******************************************************************************************
	    public Component getTableCellRendererComponent(JTable table, Object val, boolean selected, boolean focus, int row,  int col) 
	    {
	    	// Same colour rules as the default renderer in init: selection wins, otherwise even
	    	// view rows are white and odd rows grey.
	    	if(selected) 
			{
				setBackground(tableSelected);
				setForeground(Color.white);
			}
			else
			{
				if(row%2 == 0)
					setBackground(Color.white);
				else
					setBackground(tableAlternate);
				setForeground(Color.black);
			}

			// The row passed in is a view row; it is converted to the model row because the sorted
			// table may show rows in another order. The column index is used as is, which holds
			// because column reordering is switched off in init.
			TableModel tm = table.getModel();
			Date date = (Date)tm.getValueAt(table.convertRowIndexToModel(row), col);
	    	if (date != null) 
	    	{
		         // Day, month and two-digit year, then 24-hour time with seconds; a null cell is
		         // drawn blank.
		         SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		         setText( sdf.format(date));
	    	} 
	    	else
	    		setText("");
	    	return this;
	    }
	}
	
	
	/**
	 *************************************************************************************************************
	 *	Constructor
	 *************************************************************************************************************
	 */
	public anomSheet(String assetName)
	{
		// Only fields are set here; no widgets exist until init() runs, so init must be called
		// before populateTable or any method that touches the tables.
		imMode = dvCore.imUser();
    	isPremier = eCodes.getClient().contains("remier");
    	asset = assetName;
    	events = new Vector<eventList>();
    	areaNames = new Vector<String[]>();
	}
	
	/**
	 *************************************************************************************************************
	 *	Initialise anomaly sheet
	 *************************************************************************************************************
	 */
	public void init()
	{
    	Insets margin = new Insets(0, 0, 0, 0);
    	// anomList is asked to load the historical anomalies for this asset before any widget or
    	// lookup uses them.
    	anomList.loadHistoricalAnomalies(asset);
	    
	    // Closing is handled by the listener below, so the default close action is off; otherwise
	    // the frame would close before the unsaved-changes check.
	    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	    this.addWindowListener(new WindowAdapter() 
	    {
	    	@Override
	    	public void windowClosing(WindowEvent e) 
	    	{
	    		boolean unsavedChanges = false;
	    		anomList anoms;
	    		int lp = 0;
	    	
	    		// Every database in anomList.anomDBs is checked, not only those shown here, so
	    		// unsaved edits held there from any source trigger the prompt.
	    		while(lp < anomList.anomDBs.size())
	    		{
		    		anoms = anomList.anomDBs.get(lp);
		    		if(anoms.getUnsavedChanges())
		    			unsavedChanges = true;
		    		lp++;
	    		}
	    		
	        	if(!unsavedChanges)
	        	{
	            	anomSheet.this.setVisible(false);
		            anomSheet.this.dispose();
	        	}
	        	else
	        	{
                    // Cancel leaves the frame open; OK closes it without saving anything.
                    int reply = JOptionPane.showConfirmDialog(null, "Unsaved changes exist, close anyway?", "DataVerse", JOptionPane.OK_CANCEL_OPTION);
                    if (reply == JOptionPane.OK_OPTION) 
                    {
                    	anomSheet.this.setVisible(false);
    		            anomSheet.this.dispose();            
    		        }                
	        	}
	        }
	    });

	    setTitle("DataVerse");
	    setResizable(true);
	    setSize(1020,600);
	    setMinimumSize(new Dimension(1120,600));
	    // x lands between 100 and 199 pixels and y between 0 and 99, so sheets opened one after
	    // another do not sit exactly on top of each other.
	    setLocation( 100+(int)(100*Math.random()),(int)(100*Math.random()));

	    // One GridBagLayout and one constraints object serve every panel. setConstraints stores a
	    // copy of c, so each component keeps the values c held at that call, and the order in
	    // which c is changed before each call decides the layout.
	    GridBagLayout	gridBag = new GridBagLayout();
	    GridBagConstraints	c = new GridBagConstraints();
	    setLayout(gridBag);

	    // Constraints for overall panel
	    c.weightx = 1.0;  						// Can grow width-wise
	    c.weighty = 1.0; 						// Can grow height-wise
	    c.fill = GridBagConstraints.BOTH;  		// Component grows in both dimensions
	    c.gridheight = 1;						// One cell high
	    c.gridwidth  = 1; 						// One cell wide

	   	//******************************************************************************************
	   	//	Main anomalies list panel
    	//******************************************************************************************

	    multiPanel = new JPanel();
		multiPanel.setLayout(gridBag);
	
	    table = new JTable();
	    table.setFillsViewportHeight(true);
	    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
	    // Any selection change, including the clearing caused by populateTable, calls
	    // populateDetailFields with the first selected view row; -1 for an empty selection makes
	    // it return without changes.
	    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() 
	    {
            public void valueChanged(ListSelectionEvent e) 
            {
            	populateDetailFields( table.getSelectedRow());
            }
        });

	    // getColumnClass reports the class of the value in row 0, so the sorter compares KP and
	    // Pictures as numbers and Date Time as dates. With no rows, or a null in row 0, the lookup
	    // throws and Object.class is returned.
	    tableModel = new DefaultTableModel() {
	    	@Override
	    	public Class getColumnClass(int column) { try {return getValueAt(0,column).getClass();} catch (Exception e) {return Object.class;}        }
	    	@Override
	    	public boolean isCellEditable(int row, int column) {return false;}
	    };

	    // Default renderer for every column except Date Time; unselected rows alternate white and
	    // grey, and column 9 is recoloured from the anomaly record.
	    table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() 
	    {
	    	  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	    	  {
	    		  Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    		  if(!isSelected) 
	    		  {
	    			  c.setForeground(Color.black);
	    			  c.setBackground(row % 2 == 0 ? Color.white : tableAlternate);
	    			  // Column 9 is Risk in both column sets. The record is found by matching
	    			  // column 0 against event file names, then looking in the database for that
	    			  // file's type and year.
	    			  if(column == 9)
	    			  {
	    				  try
	    				  {
		    				  // table.getValueAt takes view rows, which matches the row this
		    				  // renderer is drawing.
		    				  String filename = (String) table.getValueAt(row,0);
		    				  String anomName = ""+table.getValueAt(row,2);
		    				  anomaly anom;
		    				  Color newBack = null;
		    				  anomList anmlist = null;
		    				  eventList elist;
		    					
	    					for(int sets = 0; sets < events.size(); sets++)
	    					{
	    						elist = getEventSet(sets);
	    						if(elist.getFilename().equals(filename))
	    						{
	    							anmlist = anomList.getAnomDB(asset, elist.getType(), elist.getYear());
	    							if(anmlist != null)
	    							{
	   		    						anom = anmlist.findAnom(elist.getIdentifier(), anomName);
	   		    						if(anom != null)
	   		    						{
	   		    							// Risk strings of length 0 or 1 keep the striped
	   		    							// background; longer ones take
	   		    							// anomaly.getRiskColour(). Any exception during the
	   		    							// lookup leaves the stripe colour in place.
	   		    							if(anom.risk.length() > 1)
	   		    							{
	   		    								newBack = anom.getRiskColour();
		    								  	c.setBackground(newBack);
	   		    							}
	   		    						}
	   		    						// The loop stops at the first event file whose database
	   		    						// exists, whether or not the anomaly was found in it.
	   		    						break;
	    							}
	    						}
	    					}
	    				  }
	    				  catch(Exception e)
			    		  {
			    		  }
	    			  }
	    		  }	    
	    		  else 
	    		  {
	    			  c.setForeground(Color.white);
	    			  c.setBackground(tableSelected);
	    		  }
	    		  return c;
	    	  }
	    });

	    table.addMouseListener(new MouseAdapter() 
	    {
			  public void mousePressed(MouseEvent me) 
			  {
			    JTable table =(JTable) me.getSource();
		
			    // A double click shows the clicked row's details and switches to the Details tab,
			    // index 1.
			    if(me.getClickCount() == 2)
			    {
			    	populateDetailFields(table.getSelectedRow());
			    	tabs.setSelectedIndex( 1);
		    	  }
			  }
			});
	    			
	    // With auto-creation on, each setModel call gives the table a fresh sorter for the new
	    // model, so clicking a header sorts the rows.
	    RowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
	    table.setRowSorter(sorter);
	    table.setAutoCreateRowSorter(true);
	    // Column reordering is off, so view column indexes equal model indexes; findColumn,
	    // DateCellRenderer and the fixed indexes 0, 2, 4 and 9 rely on this.
	    table.getTableHeader().setReorderingAllowed(false);
	    tableModel.addColumn("Structure");
	    tableModel.addColumn("Event"); 		
	    tableModel.addColumn("Anomaly"); 	
	    tableModel.addColumn("KP"); 		
	    tableModel.addColumn("Date Time");
	    // Column order must match the row array built in populateTable: indexes 5 and 6 hold the
	    // two statuses, 9 the risk text, 10 the comments and, with isPremier, 11 the source.
	    if(isPremier)
	    {
		    tableModel.addColumn("IMC Status");
		    tableModel.addColumn("TA Status"); 		
	    }
	    else
	    {
		    tableModel.addColumn("Status");
		    tableModel.addColumn("Rec.Status"); 		
	    }
	    tableModel.addColumn("Description"); 		
	    tableModel.addColumn("Pictures"); 		
	    tableModel.addColumn("Risk"); 		
	    tableModel.addColumn("Comments"); 	
	    if(isPremier)
		    tableModel.addColumn("Source"); 		
	   
	    table.setModel(tableModel); 		

	    DateCellRenderer dateCellRenderer = new DateCellRenderer();
	    // Column 4 holds the events' Date objects, drawn by DateCellRenderer.
	    table.getColumnModel().getColumn(4).setCellRenderer(dateCellRenderer);

	    TableColumn tcol = table.getColumnModel().getColumn(0);
	    tcol.setPreferredWidth(120);

	    tcol = table.getColumnModel().getColumn(1);
	    tcol.setPreferredWidth(190);

	    tcol = table.getColumnModel().getColumn(2);
	    tcol.setPreferredWidth(160);

	    tcol = table.getColumnModel().getColumn(3);
	    tcol.setPreferredWidth(75);

	    tcol = table.getColumnModel().getColumn(4);
	    tcol.setPreferredWidth(165);

	    tcol = table.getColumnModel().getColumn(5);
	    tcol.setPreferredWidth(80);

	    tcol = table.getColumnModel().getColumn(6);
	    tcol.setPreferredWidth(90);

	    tcol = table.getColumnModel().getColumn(7);
	    tcol.setPreferredWidth(270);

	    tcol = table.getColumnModel().getColumn(8);
	    tcol.setPreferredWidth(70);

	    tcol = table.getColumnModel().getColumn(9);
	    tcol.setPreferredWidth(70);

	    tcol = table.getColumnModel().getColumn(10);
	    tcol.setPreferredWidth(100);

	    if(isPremier)
	    {
		    tcol = table.getColumnModel().getColumn(11);
		    tcol.setPreferredWidth(100);
	    }
	    
	    JScrollPane scrollPane = new JScrollPane(table);
	    scrollPane.setPreferredSize(new Dimension(1,1)); 	// Minimum size for scroller
	    // Weight 20 against 1 for the codes column gives the anomaly table most of the spare
	    // width.
	    c.weightx = 20;  
	    gridBag.setConstraints(scrollPane,c);
	    multiPanel.add(scrollPane);
	    
	    //******************************************************************************************
	    //******************************************************************************************
	    // List of possible columns to display
	    JPanel colsFrame = new JPanel();
	    colsFrame.setLayout(gridBag);
	
	    codeTable = new JTable();
	    codeTable.setFillsViewportHeight(true);
	    codeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
	    
	    codesModel = new DefaultTableModel() 
	    {
	    	@Override
	    	public boolean isCellEditable(int row, int column) {return false;}
	    };

	    codeTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() 
	    {
		    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		    {
		    		  Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		    		  if(!isSelected)
		    		  {
		    			  c.setForeground(Color.black);
		    			  c.setBackground(row % 2 == 0 ? Color.white : tableAlternate);
		    		  }  
		    		  else 
		    		  {
		    			  c.setForeground(Color.white);
		    			  c.setBackground(tableSelected);
		    		  }
		    		  
		    		  return c;
		    } 	  
	    });

	    codeTable.setModel(codesModel); 		
	    codesModel.addColumn("Primary Codes");
	    populateCodesTable();
	    // All primary codes start selected, so the first populateTable shows events of every
	    // primary code.
	    codeTable.selectAll();

	    JScrollPane scrollPane2 = new JScrollPane(codeTable);
	    scrollPane2.setPreferredSize(new Dimension(1,1)); 	// Minimum size for scroller
	    c.weightx = 1;  
	    // A weighty of 1000 against 1 for the buttons below gives nearly all extra height to the
	    // codes list.
	    c.weighty = 1000;
	    c.gridheight = 1;
	    c.gridwidth  = GridBagConstraints.REMAINDER; 						//end row
	    gridBag.setConstraints(scrollPane2,c);
	    colsFrame.add(scrollPane2);
	
	    // Select all button
		selectAllBtn = new JButton(" Select All ");
		c.weighty = 1;
		gridBag.setConstraints(selectAllBtn,c);
	    selectAllBtn.setMargin(margin);
	    selectAllBtn.addActionListener(this);
	    colsFrame.add(selectAllBtn);

		updateBtn = new JButton("Update");
	    c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(updateBtn,c);
	    updateBtn.setMargin(margin);
	    updateBtn.addActionListener(this);
	    colsFrame.add(updateBtn);

	    c.gridheight = 1;
	    c.weightx = 1;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints(colsFrame,c);
	    multiPanel.add(colsFrame);

	    // Final construction of main anomalies panel
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    c.gridheight = GridBagConstraints.REMAINDER;    //last
	    gridBag.setConstraints(multiPanel,c);

	    //******************************************************************************************
	    // Single selection panel with anomaly details
	    //******************************************************************************************
	    singlePanel = new JPanel();
		singlePanel.setLayout(gridBag);
		c.gridheight = 1;
		detailTopPanel = new JPanel();
		detailTopPanel.setLayout(gridBag);
		imagesPanel = new JPanel();
		imagesPanel.setLayout(gridBag);
		bottomPanel = new JPanel();
		bottomPanel.setLayout(gridBag);
		historyPanel= new JPanel();
		historyPanel.setLayout(gridBag);

	    c.weightx = 1;  						
	    c.weighty = 1;  						
	    c.fill = GridBagConstraints.BOTH;  		
	    c.gridheight = 1;						
	    c.gridwidth  = 1; 						

	    //	Anomaly
	    JLabel anomalyLbl = new JLabel("Anomaly", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(anomalyLbl,c);
	    detailTopPanel.add(anomalyLbl); 

	    anomalyText = new JTextField("");
	    c.gridwidth = 2;
	    c.weightx = 10;
	    gridBag.setConstraints(anomalyText,c);
	    // Editable only in imMode; changing this text and committing renames the anomaly in its
	    // event file as well as in the record.
	    anomalyText.setEditable(imMode);
	    detailTopPanel.add(anomalyText); 

	    //	Event
	    JLabel eventLbl = new JLabel("Event", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(eventLbl,c);
	    detailTopPanel.add(eventLbl); 

	    eventText = new JTextField("");
	    c.weightx = 10;
	    c.gridwidth = 2;
	    gridBag.setConstraints(eventText,c);
	    // Shows the event code's long name; never editable.
	    eventText.setEditable(false);
	    detailTopPanel.add(eventText); 

	    //	Risk
	    JLabel riskLbl = new JLabel("Risk", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(riskLbl,c);
	    detailTopPanel.add(riskLbl); 

	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    // With isPremier the risk is chosen in place from a fixed list; otherwise a button opens
	    // riskDialog. Both report through actionPerformed.
	    if(isPremier)
	    {
		    premierRisk = new JComboBox();
		    premierRisk.addItem("not set");
		    premierRisk.addItem("Low");
		    premierRisk.addItem("Medium");
		    premierRisk.addItem("High");
		    premierRisk.setEnabled(imMode);
		    gridBag.setConstraints(premierRisk,c);
		    premierRisk.addActionListener(this);
		    detailTopPanel.add( premierRisk); 
	    }
	    else
	    {
		    riskBtn = new JButton(" not set ");
		    gridBag.setConstraints(riskBtn,c);
	        riskBtn.setMargin(margin);
		    riskBtn.addActionListener(this);
		    detailTopPanel.add(riskBtn); 
	    }
	    
	    //	Anomaly Category
	    JLabel anomCatLbl = new JLabel("Category", SwingConstants.RIGHT	);
	    if(isPremier)
	    	anomCatLbl.setText("ROV hazard");
	    c.gridheight = 1;
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(anomCatLbl,c);
	    detailTopPanel.add(anomCatLbl); 

	    anomCatText = new JTextField("");
	    c.gridwidth = 2;
	    c.weightx = 10;
	    gridBag.setConstraints(anomCatText,c);
	    anomCatText.setEditable(imMode);
	    detailTopPanel.add(anomCatText); 

	    
	    //	Status
	    JLabel statusLbl = new JLabel("Status", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(statusLbl,c);
	    detailTopPanel.add(statusLbl); 

	    // A stored status that is not one of these items cannot be selected, so
	    // populateDetailFields shows index 0, "not set", for it.
	    statusText = new JComboBox();
	    if(isPremier)
	    {
		    statusText.addItem("not set");
		    statusText.addItem("New anomaly");
		    statusText.addItem("Closed");
		    statusText.addItem("Monitor");
		    statusText.addItem("Waiting");
		    statusText.addItem("Accept");
		    statusText.addItem("Action");
		    statusText.addItem("Historical");
	    }
	    else
	    {
		    statusText.addItem("not set");
		    statusText.addItem("Closed");
		    statusText.addItem("Monitor");
		    statusText.addItem("Assess");
		    statusText.addItem("Remedial");
		    // "New anomaly" and "Accept" are added on conditions that are repeated for the
		    // recommended status and both filters below, so all four lists offer the same values.
		    if(anomList.useNewAnomStatus())
			    statusText.addItem("New anomaly");
		    if(eCodes.getClient().contains("epsol"))
		    	statusText.addItem("Accept");
	    }
	    
	    c.gridwidth = 2;
	    c.weightx = 10;
	    gridBag.setConstraints(statusText,c);
	    statusText.setEnabled(imMode);
	    detailTopPanel.add(statusText); 

	    //	Recommended Status
	    JLabel recommendedStatusLbl = new JLabel("Recd. Status", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(recommendedStatusLbl,c);
	    detailTopPanel.add(recommendedStatusLbl); 

	    recommendedStatusText = new JComboBox();
	    if(isPremier)
	    {
		    recommendedStatusText.addItem("not set");
		    recommendedStatusText.addItem("New anomaly");
		    recommendedStatusText.addItem("Closed");
		    recommendedStatusText.addItem("Monitor");
		    recommendedStatusText.addItem("Waiting");
		    recommendedStatusText.addItem("Accept");
		    recommendedStatusText.addItem("Action");
		    recommendedStatusText.addItem("Historical");
	    }
	    else
	    {
		    recommendedStatusText.addItem("not set");
		    recommendedStatusText.addItem("Closed");
		    recommendedStatusText.addItem("Monitor");
		    recommendedStatusText.addItem("Assess");
		    recommendedStatusText.addItem("Remedial");
		    if(anomList.useNewAnomStatus())
		    	recommendedStatusText.addItem("New anomaly");
		    if(eCodes.getClient().contains("epsol"))
		    	recommendedStatusText.addItem("Accept");
	    }
	    c.weightx = 10;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints( recommendedStatusText,c);
	    recommendedStatusText.setEnabled(imMode);
	    detailTopPanel.add(recommendedStatusText); 

	    //	Approved by 
	    JLabel apprByLbl = new JLabel("Approver", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    c.weighty = 1;
	    gridBag.setConstraints(apprByLbl,c);
	    detailTopPanel.add(apprByLbl); 

	    apprByText = new JTextField("");
	    c.weightx = 10;
	    c.gridwidth = 2;
	    gridBag.setConstraints(apprByText,c);
	    apprByText.setEditable(imMode);
	    detailTopPanel.add(apprByText); 

	    //	Approval date 
	    JLabel apprDateLbl = new JLabel("Approval Date", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(apprDateLbl,c);
	    detailTopPanel.add(apprDateLbl); 

	    apprDateText = new JTextField("");
	    c.gridwidth = 2;
	    c.weightx = 10;
	    gridBag.setConstraints(apprDateText,c);
	    apprDateText.setEditable(imMode);
	    detailTopPanel.add(apprDateText); 

	    //	Review date 
	    JLabel reviewDateLbl = new JLabel("Review Date", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(reviewDateLbl,c);
	    detailTopPanel.add(reviewDateLbl); 

	    reviewDateText = new JTextField("");
	    c.weightx = 10;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints(reviewDateText,c);
	    reviewDateText.setEditable(imMode);
	    detailTopPanel.add(reviewDateText); 

	    //	Assessor 
	    JLabel assessorLbl = new JLabel("Assessor", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(assessorLbl,c);
	    detailTopPanel.add(assessorLbl); 

	    assessorText = new JTextField("");
	    c.gridwidth = 2;
	    c.weightx = 10;
	    gridBag.setConstraints(assessorText,c);
	    assessorText.setEditable(imMode);
	    detailTopPanel.add(assessorText); 

	    JLabel assessRefLbl = new JLabel("Assessment Ref", SwingConstants.RIGHT	);
	    // With isPremier this field shows the record's originalAnom, and applyDetailsFields then
	    // leaves assessRef unchanged.
	    if(isPremier)
	    	assessRefLbl.setText("Old Anomaly No.");
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(assessRefLbl,c);
	    detailTopPanel.add(assessRefLbl); 

	    assessRefText = new JTextField("");
	    c.gridwidth = 2;
	    c.weightx = 10;
	    gridBag.setConstraints(assessRefText,c);
	    assessRefText.setEditable(imMode);
	    detailTopPanel.add(assessRefText); 

	    //	Report reference 
	    JLabel reportRefLbl = new JLabel("Report Ref", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(reportRefLbl,c);
	    detailTopPanel.add(reportRefLbl); 

	    reportRefText = new JTextField("");
	    c.weightx = 10;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints(reportRefText,c);
	    reportRefText.setEditable(imMode);
	    detailTopPanel.add(reportRefText); 

	    //	Description 
	    JLabel descriptionLbl = new JLabel("Description", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.gridheight = 3;
	    // weighty 10 here against 1 for the rows above gives the three text areas most of the
	    // panel's extra height.
	    c.weighty = 10;
	    c.weightx = 1;
	    gridBag.setConstraints(descriptionLbl,c);
	    detailTopPanel.add(descriptionLbl); 

	    descriptionText = new JTextArea("");
	    descriptionText.setWrapStyleWord(true);
	    descriptionText.setLineWrap(true);
	    descriptionText.setColumns(50);
	    descriptionText.setRows(3);
	    c.weightx = 10;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints(descriptionText,c);
	    descriptionText.setEditable(imMode);
	    detailTopPanel.add(descriptionText); 

	    //	Assessment 
	    JLabel assessmentLbl = new JLabel(" Assessment", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(assessmentLbl,c);
	    detailTopPanel.add(assessmentLbl); 

	    assessmentText = new JTextArea("");
	    assessmentText.setWrapStyleWord(true);
	    assessmentText.setLineWrap(true);
	    assessmentText.setColumns(50);
	    assessmentText.setRows(3);
	    c.weightx = 10;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints(assessmentText,c);
	    assessmentText.setEditable(imMode);
	    detailTopPanel.add(assessmentText); 

	    //	Sub assessment 
	    JLabel subAssessLbl = new JLabel("Sub.Assess", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(subAssessLbl,c);
	    detailTopPanel.add(subAssessLbl); 

	    subAssessText = new JTextArea("");
	    subAssessText.setWrapStyleWord(true);
	    subAssessText.setLineWrap(true);
	    subAssessText.setColumns(50);
	    subAssessText.setRows(3);
	    c.weightx = 10;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints(subAssessText,c);
	    subAssessText.setEditable(imMode);
	    detailTopPanel.add(subAssessText); 

	    JLabel picsLbl = new JLabel("Attachments ", SwingConstants.RIGHT	);
	    c.gridwidth = 1;
	    c.weighty = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(picsLbl,c);
	    detailTopPanel.add(picsLbl); 

	    c.weightx = 1;
	    // One button per attachment, placed left to right inside a scroller; setupPicBtns empties
	    // and refills it.
	    picsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    c.gridheight = GridBagConstraints.REMAINDER; 
	    c.gridwidth  = GridBagConstraints.REMAINDER; 
	    gridBag.setConstraints(picsPanel,c);
	    
	    imageScroll = new JScrollPane(picsPanel);
	    imageScroll.setPreferredSize(new Dimension(1,1)); 	// Minimum size for scroller
	    imageScroll.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	    imageScroll.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	    // weightx 3000 against 1 for the Add button keeps the button narrow and gives the
	    // thumbnails nearly all the width.
	    c.weightx = 3000;
	    c.gridwidth = 1; 						// One cell wide
	    gridBag.setConstraints(imageScroll,c);
	    imagesPanel.add(imageScroll); 			// Add list to panel

	    //	Images panel 
	    c.weighty = 1;
	    c.weightx = 1;
		addPicBtn = new JButton("Add");
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    c.gridheight = GridBagConstraints.REMAINDER;    //last
		gridBag.setConstraints(addPicBtn,c);
		addPicBtn.setMargin(margin);
		addPicBtn.setEnabled(imMode);
		addPicBtn.addActionListener(this);
		imagesPanel.add(addPicBtn);
	    // setupPicBtns scales thumbnails to 72 pixels high, which this 90-pixel height contains.
	    imagesPanel.setMinimumSize(new Dimension(500, 90));
	    imagesPanel.setPreferredSize(new Dimension(500, 90));
	    c.weighty = 1;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints(imagesPanel,c);
	    detailTopPanel.add(imagesPanel); 

	    //	History panel 
		historyBtn = new JButton("View History");
	    c.gridwidth = 1;
	    c.gridheight = 1;     
	    c.weightx = 1;
	    c.weighty = 1;
		gridBag.setConstraints(historyBtn,c);
	    historyBtn.setMargin(margin);
	    historyBtn.addActionListener(this);
	    historyPanel.add(historyBtn); 

	    JLabel spc1 = new JLabel("");
	    c.weightx = 50;
		gridBag.setConstraints(spc1,c);
	    historyPanel.add(spc1); 

	    // Commit and Undo exist only in imMode.
	    if(imMode)
	    {
			commitBtn = new JButton("Commit");
		    c.weightx = 1;
			gridBag.setConstraints(commitBtn,c);
		    commitBtn.setMargin(margin);
		    commitBtn.setBackground(new Color(0,160,0));
		    commitBtn.setForeground(Color.white);
		    commitBtn.addActionListener(this);
		    historyPanel.add(commitBtn); 
	    	
			undoBtn = new JButton("Undo");
			gridBag.setConstraints( undoBtn,c);
		    undoBtn.setMargin(margin);
		    undoBtn.addActionListener(this);
		    historyPanel.add( undoBtn); 
	    }

	    JLabel spc2 = new JLabel("");
	    c.weightx = 50;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
		gridBag.setConstraints(spc2,c);
	    historyPanel.add(spc2); 
	    
	    //	History table 
	    historyList = new JTable();
	    historyList.setFillsViewportHeight(true);
	    historyList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION );
	    historyList.getTableHeader().setReorderingAllowed(false);
	    historyTableModel = new DefaultTableModel() 
	    {
	    	@Override
	    	public boolean isCellEditable(int row, int column) {return false;}
	    };
	    historyList.setModel(historyTableModel);
	    // Rows come from populateHistory; callHistoricalViewer opens the event file named in
	    // column 1 and selects the anomaly in column 2.
	    historyTableModel.addColumn("Filename"); 		
	    historyTableModel.addColumn("Event file");
	    historyTableModel.addColumn("Anomaly"); 		
	    historyTableModel.addColumn("Year"); 		
	    historyTableModel.addColumn("Status");
	    historyTableModel.addColumn("Rec.Status");
	    historyTableModel.addColumn("Images");

	    c.weighty = 100;
	    scrollPane = new JScrollPane( historyList);
		gridBag.setConstraints(scrollPane,c);
	    historyPanel.add(scrollPane); 
	    
	    // Add everything
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    c.gridheight = 1;
	    c.weighty = 50;
	    gridBag.setConstraints(detailTopPanel,c);
	    singlePanel.add( detailTopPanel); 						

	    c.gridheight = GridBagConstraints.REMAINDER;     //last
	    c.weighty = 70;
	    gridBag.setConstraints(historyPanel,c);
	    singlePanel.add(historyPanel); 
	    
	    gridBag.setConstraints( singlePanel,c);

	    //*************************************************************************
	    tabs = new JTabbedPane();
	    // Tab order matters: index 1 is Details, which a double click and selectAnomaly switch to.
	    tabs.addTab(" Anomalies", multiPanel);
	    tabs.addTab(" Details ", singlePanel);
	    c.weighty = 1000;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    c.gridheight = 1; 		
	    gridBag.setConstraints( tabs,c);
	    add(tabs);	
	    
	    // Final construction of main panel
		buttonsPanel = new JPanel();
		buttonsPanel.setLayout(gridBag);

	    viewBtn = new JButton("Visualise");
	    c.weighty = 1;
	    c.gridwidth = 1; 						
	    c.gridheight = GridBagConstraints.REMAINDER;     //last
		gridBag.setConstraints(viewBtn,c);
	    viewBtn.setMargin(margin);
	    viewBtn.addActionListener(this);
	    buttonsPanel.add(viewBtn);

	    picsBtn = new JButton("Pictures");
		gridBag.setConstraints(picsBtn,c);
	    picsBtn.setMargin(margin);
	    picsBtn.addActionListener(this);
	    buttonsPanel.add(picsBtn);

	    videoBtn = new JButton("Video");
		gridBag.setConstraints(videoBtn,c);
	    videoBtn.setMargin(margin);
	    videoBtn.addActionListener(this);
	    buttonsPanel.add(videoBtn);

	    exportBtn = new JButton("Export");
		gridBag.setConstraints(exportBtn,c);
	    exportBtn.setMargin(margin);
	    exportBtn.addActionListener(this);
	    buttonsPanel.add(exportBtn);
	    
	    closeOutBtn = new JButton("Close Out");
		gridBag.setConstraints(closeOutBtn,c);
	    closeOutBtn.setMargin(margin);
	    // Bulk close-out and risk setting are visible only in imMode.
	    closeOutBtn.setVisible(imMode);
	    closeOutBtn.addActionListener(this);
	    buttonsPanel.add(closeOutBtn);

	    riskAllBtn = new JButton("Set Risk");
		gridBag.setConstraints(riskAllBtn,c);
	    riskAllBtn.setMargin(margin);
	    riskAllBtn.setVisible(imMode);
	    riskAllBtn.addActionListener(this);
	    buttonsPanel.add(riskAllBtn);
	    
	    JLabel fltLbl = new JLabel(" Status filter ");
	    fltLbl.setHorizontalAlignment( SwingConstants.RIGHT);
		gridBag.setConstraints(fltLbl,c);
		buttonsPanel.add(fltLbl); 
		       
		statusFilter = new JComboBox();
	    if(isPremier)
	    {
	    	statusFilter.addItem("All");
	    	statusFilter.addItem("New anomaly");
	    	statusFilter.addItem("Closed");
	    	statusFilter.addItem("Monitor");
	    	statusFilter.addItem("Waiting");
	    	statusFilter.addItem("Accept");
	    	statusFilter.addItem("Action");
	    	statusFilter.addItem("Historical");
	    	fltLbl.setText("IMC Status");
	    }
	    else
	    {
	    	statusFilter.addItem("All");
	    	statusFilter.addItem("Closed");
	    	statusFilter.addItem("Monitor");
	    	statusFilter.addItem("Assess");
	    	statusFilter.addItem("Remedial");
		    if(anomList.useNewAnomStatus())
		    	statusFilter.addItem("New anomaly");
		    if(eCodes.getClient().contains("epsol"))
		    	statusFilter.addItem("Accept");
	    }
		gridBag.setConstraints(statusFilter,c);
		statusFilter.addActionListener(this);
		buttonsPanel.add(statusFilter); 

	    JLabel rfltLbl = new JLabel(" Rec.Status ");
	    rfltLbl.setHorizontalAlignment( SwingConstants.RIGHT);
		gridBag.setConstraints(rfltLbl,c);
		buttonsPanel.add(rfltLbl); 
		       
		recStatusFilter = new JComboBox();
	    if(isPremier)
	    {
	    	recStatusFilter.addItem("All");
	    	recStatusFilter.addItem("New anomaly");
	    	recStatusFilter.addItem("Closed");
	    	recStatusFilter.addItem("Monitor");
	    	recStatusFilter.addItem("Waiting");
	    	recStatusFilter.addItem("Accept");
	    	recStatusFilter.addItem("Action");
	    	recStatusFilter.addItem("Historical");
	    	rfltLbl.setText("TA Status");
	    }
	    else
	    {
	    	recStatusFilter.addItem("All");
	    	recStatusFilter.addItem("Closed");
	    	recStatusFilter.addItem("Monitor");
	    	recStatusFilter.addItem("Assess");
	    	recStatusFilter.addItem("Remedial");
		    if(anomList.useNewAnomStatus())
		    	recStatusFilter.addItem("New anomaly");
		    if(eCodes.getClient().contains("epsol"))
		    	recStatusFilter.addItem("Accept");
	    }
		gridBag.setConstraints(recStatusFilter,c);
		recStatusFilter.addActionListener(this);
		buttonsPanel.add(recStatusFilter); 

	    JLabel spacer1 = new JLabel("     Min. Risk ");
		gridBag.setConstraints(spacer1,c);
		buttonsPanel.add(spacer1);

		// Index 0, light grey, means no minimum; indexes 1 to 5 are compared with
		// anomaly.getRiskIndex(), so choosing index 3 keeps only records whose risk index is 3 or
		// more.
		Color[] colours = {Color.lightGray, anomaly.darkGreenColour,anomaly.greenColour,anomaly.yellowColour,anomaly.amberColour,anomaly.redColour };
		riskFilter = new JComboBox(colours);
		gridBag.setConstraints(riskFilter,c);
		riskFilter.addActionListener(this);
		riskFilter.setRenderer(new riskRenderer());
		buttonsPanel.add(riskFilter);

	    JLabel spacer0 = new JLabel("      ");
		gridBag.setConstraints(spacer0,c);
		buttonsPanel.add(spacer0);

	    // Ticking this builds newestAnoms once, then populateTable hides rows from earlier years
	    // of the same anomaly.
	    newestChk = new JCheckBox("Only show newest",false);
	    gridBag.setConstraints(newestChk,c);
	    newestChk.setMargin(margin);
	    newestChk.addActionListener(this);
	    buttonsPanel.add(newestChk);

	    JLabel spacer = new JLabel(" ");
	    c.weightx = 200;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    gridBag.setConstraints(spacer,c);
	    buttonsPanel.add(spacer);
	    
	    // Final construction of buttons panel
	    c.weightx = 1;
	    c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    // The buttons bar takes the last row.
	    c.gridheight = GridBagConstraints.REMAINDER; 		
	    gridBag.setConstraints(buttonsPanel,c);
	    add(buttonsPanel);	
	    
	    // With isPremier the assessment and status labels take the IMC and TA names that the table
	    // headers use.
	    if(isPremier)
	    {
		    assessmentLbl.setText(" IMC Assessment");
		    subAssessLbl.setText("TA Assessment");
		    statusLbl.setText("IMC Status");
		    recommendedStatusLbl.setText("TA Status");
	    }
	}

	
	/**
	 *************************************************************************************************************
	 *	Set filter for use with dashboard
	 *************************************************************************************************************
	 */
	public void setDashboardFilter(String area, String filter)
	{
		// Stores the filter and reloads areaNames from dashboard.txt; populateTable is not called
		// here, so the caller must run it for the filter to take effect.
		dashBoardArea = area;
		dashBoardFilter = filter;
		loadAreaList();
	}
	
	
	/**
	 * Rebuilds the thumbnail buttons for currentAnom from two sources, the matching event's
	 * pictures and the record's picNames, reading and scaling images on a worker thread.
	 */
	private void setupPicBtns()
	{
		if(updatingPics || currentAnom == null)
			return;
		// Cleared on the calling thread before the worker starts; the worker only builds buttons
		// and never touches picsPanel itself.
		picsPanel.removeAll();
		final anomSheet listener = this;
		final ImageObserver observer =  this;
		// Folder and event file name are read here, on the calling thread, so the worker uses the
		// list that was current when it started.
		final String path = currentAnomList.getPictureDir();
		final String pipename = currentAnomList.getEventFilename(currentAnom);
		// The worker reads this record, since a new selection may change currentAnom, and
		// collects the buttons that the event thread then adds to the panel.
		final anomaly anom = currentAnom;
		final Vector<JButton> btns = new Vector<JButton>();
		// The flag is cleared only once the worker thread's buttons are added.
		updatingPics = true;
		if(currentAnom != null)
		{
			new Thread()
			{
				public void run()
				{
					eventList elist;
					int evtAnom;
					String []pics;
					
					// First source: the pictures field of the anomaly's event in the same event
					// file, a space-separated list of names in the picture folder.
					for(int sets = 0; sets < events.size(); sets++)
					{
						elist = getEventSet(sets);
						if(elist.getFilename().equals(pipename))
						{
							evtAnom = elist.findAnom(anom.anomaly);
							if(elist.item(evtAnom).numPictures > 0)
							{
						        String []names=elist.item(evtAnom).pictures.split(" ");   
						        for(int lp = 0;lp < names.length;lp++) 
						        {
							        JButton imgBtn = new JButton();
							        imgBtn.addActionListener(listener);
							        String imageName = names[lp].trim();
							        // The tooltip carries the file name; actionPerformed joins the
							        // picture folder and this name and opens the file when the
							        // button is pressed.
							        imgBtn.setToolTipText(imageName);
							        try
							        {
							        	Image image = ImageIO.read(new File(path+imageName));
							        	// Scales to 72 pixels high keeping the aspect ratio: a 640
							        	// by 480 image gives width 72*640/480 = 96 and a button
							        	// 106 by 72, 10 pixels wider than the icon.
							        	int width  = (int)((72.0 * image.getWidth(observer)) /image.getHeight(observer));
							        	Dimension d = new Dimension(width+10, 72);
								        imgBtn.setPreferredSize(d);
    									image = image.getScaledInstance(width, 72, Image.SCALE_FAST );
							        	ImageIcon icon = new ImageIcon( image);
							        	image.flush();
								        imgBtn.setIcon(icon);
								        btns.add(imgBtn);
							        }
							        catch(Exception e)
							        {
								        // A failed read, or a null image from ImageIO.read, lands
								        // here; the button then shows the file name instead of a
								        // picture.
								        imgBtn.setText(imageName);
								        btns.add(imgBtn);
							        }
						        }
							}
						}
					}

					// Second source: the record's own picNames, split on runs of spaces; each name
					// is resolved in the folder by dvCore.findPicture and skipped when that
					// returns null.
					if(anom.getNumPics() > 0)
					{
				        pics = anom.picNames.trim().split(" +");   
						for(int lp = 0;lp < anom.getNumPics();lp++)
						{
					        JButton imgBtn = new JButton();
					        imgBtn.addActionListener(listener);
					        String imageName = pics[lp].trim();
					        if(imageName.length() > 0)
					        {
							    imageName = dvCore.findPicture(path, imageName,false);
					        	if(imageName != null)
					        	{
							        imgBtn.setToolTipText(imageName);
							        try
							        {
							        	Image image = ImageIO.read(new File(path+imageName));
							        	int width  = (int)((72.0 * image.getWidth(observer)) /image.getHeight(observer));
							        	Dimension d = new Dimension(width+10, 72);
								        imgBtn.setPreferredSize(d);
									    image = image.getScaledInstance(width, 72, Image.SCALE_FAST );
							        	ImageIcon icon = new ImageIcon( image);
							        	image.flush();
								        imgBtn.setIcon(icon);
								        btns.add(imgBtn);
							        }
							        catch(Exception e)
							        {
								        imgBtn.setText(imageName);
								        btns.add(imgBtn);
							        }
					        	}
					        }
						}
					}
					// Buttons are added on the event thread, and updatingPics is cleared only
					// there, after the panel holds them.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							for(int lp = 0;lp < btns.size();lp++)
								picsPanel.add(btns.elementAt(lp));
							singlePanel.revalidate();
							singlePanel.repaint();
							updatingPics = false;
						}
					});
				}
			}.start();		
		}
	}

	/**
	 *************************************************************************************************************
	 *	Load area names from structs/<asset>/dashboard.txt. This file is of the format: 
	 *		Area name, Prefix_1, Prefix_2, ... ,Prefix_N
	 *************************************************************************************************************
	 */
	private void loadAreaList()
	{
		// Emptied on each call so a changed dashboard.txt is picked up.
		areaNames.clear();
		File fl = new File(dvCore.codebase+"structs/"+asset+"/dashboard.txt");
		if(fl.exists())
		{
			try
			{
				FileReader fr;
				BufferedReader br;
				String line;
				String []bits;
				
				fr = new FileReader(fl);
				br = new BufferedReader(fr);
				line=br.readLine();
				do
			    {
					// Fields after the first are trimmed; the area name in element 0 is kept as
					// read, so it must match dashBoardArea exactly.
					bits = line.split(",");
					if(bits.length > 1)
					{
						for(int lp=1;lp<bits.length;lp++)
							bits[lp] = bits[lp].trim();
					}
					// Every line is stored, including ones without commas; populateTable starts
					// its search at element 1, so the first line of the file is never matched as
					// an area.
					areaNames.addElement(bits);
			    	line=br.readLine();
			    } while(line != null);
				br.close();
				fr.close();
			}
			catch (Exception e) 
			{
				dvCore.logger.severe("Error loading "+asset+" dashboard.txt");
			}
		}
		else
		{
			// Without the file the list holds a single "All" entry.
			String []bits = {"All"};
			areaNames.addElement(bits);
		}
	}
	
	
	/**
	 *************************************************************************************************************
	 *	Populate the table using the event and anomaly databases
	 *************************************************************************************************************
	 */
	public void populateTable()
	{
		// Rebuilds the table from scratch: for each event file it takes each anomaly event whose
		// primary code is selected, looks up its record, and adds a row when the risk, dashboard,
		// newest and status filters all pass.
		anomList anoms;
		eventList evt;
		event ev;
		anomaly anom;

		boolean dashPass = true, newestOnly = newestChk.isSelected();
		String []filterLine;
		String dashFilter = "";
		String identifier = "";
		double niceKP;
		String status,recStatus;
		// Status filters compare exactly with the record strings; an event with no record has
		// status "" and passes only when the filter reads "All".
		String filterStatus = (String) statusFilter.getSelectedItem();
		String recFilterStatus = (String) recStatusFilter.getSelectedItem();
	    NumberFormat form = NumberFormat.getInstance();
	    form.setMinimumFractionDigits(3);
	    form.setMaximumFractionDigits(3);
	    // One array is reused for every row; DefaultTableModel.addRow copies its values into a new
	    // row vector, so later writes do not change rows already added. With isPremier it has 12
	    // slots for the Source column.
	    Object[] row = new Object[11];
	    int riskFlt = riskFilter.getSelectedIndex();
	    if(isPremier)
	    	row = new Object[12];

	    // Drops the two-character prefix: "S:Monitor" gives "Monitor" and "R:undefined" gives
	    // "undefined".
	    if(dashBoardFilter != null)
	    	dashFilter = dashBoardFilter.substring(2);
	    
	    // Clearing the rows empties the selection; the listener then passes -1, and
	    // populateDetailFields returns without change.
	    tableModel.setNumRows(0);
		for(int set = 0; set < events.size(); set++)
		{
			evt = events.get(set);
	
			anoms = anomList.getAnomDB(asset, evt.getType(),evt.getYear());
	
			if(evt.hasAnomalies())
	    	{
	    		identifier = evt.getIdentifier();
	    		
	    		for(int lp = 0;lp < evt.events.size();lp++) 
	    		{
	    			ev = evt.item(lp);			
	    			if(ev.isAnomaly() && isCodeSelected(ev.code))
	    			{
	    				// null when the event has no stored record; such rows still show, with
	    				// blank record columns, as long as no filter needs a record.
	    				anom = anoms.findAnom(evt.getIdentifier(),ev.anomaly);
	    				
	    				// checkRiskLevel drops rows with no record unless the minimum is index 0.
	    				if(checkRiskLevel(riskFlt,anom))
	    				{
	    					status = "";
	    					recStatus = "";
	    					if(anom != null)
	    					{
	    						status = anom.status;
	    						recStatus = anom.recommendedStatus;
	    					}
	    					
	    					// dashPass starts true for each event, so with no dashboard area only
	    					// the newest and status checks apply.
	    					dashPass = true;
	    					if(dashBoardArea != null)
	    					{
		    					// Check dashboard area against the event file name
    							boolean areaFilterPass = false;
    							// For a named area the event file name must contain at least one
    							// of that area's fragments; the first matching fragment is enough.
    							if(!dashBoardArea.equals("All"))
    							{
    								for(int areaLoop=1;areaLoop<areaNames.size();areaLoop++)
    								{
	    		    					filterLine = areaNames.elementAt(areaLoop);
	    		    					if(filterLine[0].equals(dashBoardArea))
	    		    					{
	    		    						for(int part=1;part<filterLine.length;part++)
	    		    						{
	    		        						// See if event filename contains area prefix
	    		    							if(evt.getFilename().contains(filterLine[part]))
	    		    							{
	    		    								areaFilterPass = true;
	    		    								break;
	    		    							}
	    		    						}
	    		    					}
    								}
    							}
    							else
    								areaFilterPass = true;
    							
    							if(areaFilterPass)
    							{
    								// Select S: or R: and see if this anomaly has been populated
    			    				if(dashBoardFilter.startsWith("S:"))
				    				{
			    						// S: compares with the recommended status, ignoring case.
			    						// "Action" also passes records whose recommended status is
			    						// empty, "not set" or "new anomaly", so a row with
			    						// recStatus "" passes "S:Action".
			    						dashPass = dashFilter.equalsIgnoreCase(recStatus);
			        					if(!dashPass)
			        					{
			        						if(dashFilter.equals("Action"))
									    	{
										    	dashPass = (recStatus.equals("") || recStatus.equalsIgnoreCase("not set") || recStatus.equalsIgnoreCase("new anomaly")) ? true : false;							    	
										    }
			        					}
				    				}
			        				else if(dashBoardFilter.startsWith("R:"))
				    				{
			        					// R: passes when the record's risk text contains the
			        					// filter text; "undefined" also passes an empty risk. Rows
			        					// without a record fail.
			        					if(anom != null)
			        					{
			        						if(anom.risk == null)
			        							dashPass = false;
			        						else
			        							dashPass = anom.risk.contains(dashFilter);
			        						if(!dashPass)
			        							dashPass = (anom.risk != null && anom.risk.equals("") && dashFilter.equals("undefined")) ? true : false;
			        					}
			        					else
			        						dashPass = false;
				    				}
    							}
    							else
    								dashPass = false;
    						}
	    						
	    					// Check for re-occurring anomalies
	    					if(newestOnly && dashPass)
	    						dashPass = isNewest(ev.anomaly+"#"+identifier,evt.getYear());
	    					
	    					// When "Only show newest" is ticked, a row passing the dashboard filter
	    					// must also pass the newest-year check. The status combos must then match
	    					// exactly unless they read "All".
	    					if(dashPass && (filterStatus.equals("All") || filterStatus.equals(status)) && 
	    									(recFilterStatus.equals("All") || recFilterStatus.equals(recStatus)))
	    					{
								// Indexes follow the column order set in init; row[0] must be the
								// exact event file name because later lookups compare it with
								// eventList.getFilename().
								row[0] = evt.getFilename();
								row[1] = ev.code.longName();
								row[2] = ev.anomaly;
								// Rounds KP to three decimals, half up for positive values:
								// 12.34567 becomes (int)(12345.67 + 0.5) = 12346, then 12.346.
								niceKP = ((int)((ev.kp*1000)+0.5))/1000.0;
								row[3] = niceKP;
								row[4] = ev.dateTime;
								if(anom != null)
								{
					  				row[5] = anom.status;
					  				row[6] = anom.recommendedStatus;
					  				row[7] = anom.description;
					  				row[8] = anom.getNumPics();
					  				// The renderer recolours this column from the record each time
					  				// it is drawn.
					  				row[9] = anom.getRiskDisplay(false);
					  				if(isPremier)
					  					row[11] = anom.source;
					  			}
								else
								{
									row[5] = "";
									row[6] = "";
									row[7] = "";
									row[8] = 0;
									row[9] = "";
									if(isPremier)
										row[11] = "";
								}
								row[10] = ev.comments;
								tableModel.addRow(row);
							}
	    				}
	    			}
	    		}
	    	}
		}
	}
	
	/**
	 *************************************************************************************************************
	 *	Check risk level
	 *************************************************************************************************************
	 */
	private boolean checkRiskLevel(int riskFlt, anomaly anom)
	{
		// An event with no record passes only when the minimum is index 0; otherwise the record's
		// risk index must be at least the chosen index, so index 2 passes 2, 3, 4 and 5.
		if(anom == null && riskFlt == 0)
			return(true);
		else if(anom == null)
			return(false);
		
		if(anom.getRiskIndex()>= riskFlt)
			return(true);
		
		return(false);
	}
	
	
	/**
	 *************************************************************************************************************
	 *<>	See whether the named primary code is selected
	 *<>	@param code
	 *<>	@return Boolean, true if the code is selected
	 *************************************************************************************************************
	 */
	private boolean isCodeSelected(ecode code)
	{
		// Takes the part of the long name before the first comma, so "ABC, detail" gives "ABC",
		// and compares it with the short names in the selected rows of codeTable.
		String fullName = code.longName();
		String []bits = fullName.split(",");
		String priName = bits[0];
		
		// codeTable has no sorter, so these selected indexes are also model rows.
		int selections[] = codeTable.getSelectedRows();
		for(int lp = 0;lp < selections.length;lp++)
		{
			if(((String)codesModel.getValueAt(selections[lp],0)).equals(priName))
				return(true);
		}
		return(false);
	}

	
	/**
	 *************************************************************************************************************
	 *	Add a single event file
	 *************************************************************************************************************
	 */
	public void addEventFile(String filename)
	{
		// Event files with no events are skipped. populateTable must be called afterwards to show
		// the file, and newestAnoms, once built, does not include it.
		eventList evt;

		evt = new eventList(asset,filename);
		if(evt.events.size() > 0)
			events.add( evt);
	}
	
	
	/**
	 *<>	Return N'th event file
	 *<> 	N = 0,1,2,3.....
	 */
	private eventList getEventSet(int i)
	{
		// Returns null for an index outside 0 to size-1; every caller here loops within that
		// range.
		if(i >= 0 && i < events.size())
		{
			return( events.get(i));
		}
		else
			return null;
	}

	/**
	 *************************************************************************************************************
	 *	Button press events
	 *************************************************************************************************************
	 */
	public void actionPerformed( ActionEvent evt)
	{
		// Most branches return after handling their control. Export and the two status filters
		// fall through to the last block, which acts only for buttons carrying a tooltip, and only
		// thumbnail buttons are given one.
		if(evt.getSource() == viewBtn)
	    {
	    	callPipesheet();
	    	return;
	    }
	    if(evt.getSource() == picsBtn)
	    {
	    	callPictureViewer();
	    	return;
	    }
	    if(evt.getSource() == videoBtn)
	    {
	    	callVideoPlayer();
	    	return;
	    }

	    if(evt.getSource() == selectAllBtn)
	    {
	    	codeTable.selectAll();
	    	return;
	    }

	    if(evt.getSource() == updateBtn)
	    {
	    	populateTable();
	    	return;
	    }

	    if(evt.getSource() == newestChk)
	    {
	    	// newestAnoms is built on first use only.
	    	if(newestAnoms == null)
	    		findNewestAnoms();
	    	populateTable();
	    	return;
	    }

	    if(evt.getSource() == closeOutBtn)
	    {
	    	// The table is rebuilt afterwards so the new statuses and risks show.
	    	closeOutAnoms();
	    	populateTable();
	    	return;
	    }

	    if(evt.getSource() == riskAllBtn)
		{
			setRiskAnoms();
	    	populateTable();
	    	return;
		}
	    if(evt.getSource() == riskFilter)
		{
	    	populateTable();
	    	return;
		}
	    // The risk button only acts in imMode.
	    if(evt.getSource() == riskBtn && imMode )
	    {
	    	callRiskDialog();
	    	return;
	    }

	    // populateDetailFields calls setSelectedItem on premierRisk, which also fires this action;
	    // populatingDetails keeps that from being taken as a choice.
	    if(evt.getSource() == premierRisk && imMode && !populatingDetails)
	    {
	    	// With no record yet, applyDetailsFields creates and saves one from the current
	    	// fields; if no row is selected it stays null and the choice is dropped.
	    	if(currentAnom == null)
	    			applyDetailsFields(false);
	    	if(currentAnom == null)
	    		return;
	    	// The choice goes into the record in memory only; it reaches disk when a later save
	    	// finds that list flagged as changed, as Commit does.
	    	currentAnom.risk = (String)premierRisk.getSelectedItem();
	    	premierRisk.setBackground(currentAnom.getRiskColour());
	    	return;
	    }

	    if(evt.getSource() == commitBtn)
	    {
	    	// Commit writes the fields and, since warn is true, confirms success in a dialog.
	    	applyDetailsFields(true);
	    	return;
	    }

	    if(evt.getSource() == undoBtn)
	    {
	    	// Re-reads the selected row's record, discarding field edits not yet committed; a risk
	    	// already chosen was written into the record and stays.
	    	populateDetailFields( table.getSelectedRow());
	    	return;
	    }

	    if(evt.getSource() == historyBtn)
	    {
	    	callHistoricalViewer();
	    	return;
	    }

	    if(evt.getSource() == addPicBtn)
	    {
	    	// Files are copied by addAnomPictures, then all flagged databases are saved without a
	    	// success dialog.
	    	addAnomPictures();
	    	saveChanges(false);
	    	return;
	    }
	    
	    if(evt.getSource() == exportBtn)
	    {
	        String filename;
		    Date now = new Date();   
		    // The current year, passed to the save dialog.
		    int year = now.getYear()+1900;
	
	      	filename = dvCore.getSaveFilename(asset,"Export Data", year, "Excel files, xls, CSV files, csv, HTML files, html");
	      	if(filename != null)
	      	{
	      		// The format follows the chosen name's extension, ignoring case; any name not
	      		// ending in xls or html is written as CSV.
	      		if(filename.toLowerCase().endsWith("xls"))
	      			reportBuilder.exportTableToExcel( filename, table, false);
	      		else if(filename.toLowerCase().endsWith("html"))
	      			reportBuilder.exportTableToHTML( filename, table, false);
	      		else
	      			reportBuilder.exportTableToCSV( filename, table, false);
	      	}
	      	// The frame is hidden and shown again after the dialog, as is done after most dialogs
	      	// in this class.
	      	setVisible(false);
	      	setVisible(true);
	    }
	    
	    if(evt.getSource() == statusFilter)
	    	populateTable();

	    if(evt.getSource() == recStatusFilter)
	    	populateTable();
	    
	    // Only thumbnail buttons have a tooltip; any other button reaching here has none and does
	    // nothing.
	    if(evt.getSource() instanceof JButton)
	    {
	        JButton btn = (JButton) evt.getSource();
	    	String imgName = btn.getToolTipText();

	    	if(imgName != null)
			{
				// currentAnomList is the list of the row whose thumbnails are shown, so its
				// picture folder joined with the name gives the file to open.
				imgName = currentAnomList.getPictureDir()+imgName; 
				dvCore.openFile(imgName);
			}
	    }
	}
	

	/**
	 *************************************************************************************************************
	 *	Rename anomalies 
	 *************************************************************************************************************
	 */
	public void renumberAnomalies()
	{
		// Reads a comma-separated file of renames and applies each to the loaded event files and
		// their anomaly records, then saves every event file and every database. Field 0 is the
		// event file name, compared without case, field 3 the old anomaly and field 4 the new one;
		// lines with fewer than five fields are skipped.
		JFileChooser jfc;
		File fl;
		FileReader fr;
		BufferedReader br;
		int retVal,place;
		String line,newAnom,evFile,anomStr;
		String [] bits;
		eventList elist;
		event evt;
		anomList anoms;
		anomaly anom;
		
		// The chooser starts in the asset's report folder for 2020.
		String path = dvCore.getDirectory(asset, dvCore.filetypes.REPORT, 2020, null,true);
		jfc = new JFileChooser( path);
		jfc.setDialogTitle("anoms renumber");
		retVal = jfc.showOpenDialog(null);
		if( retVal != JFileChooser.APPROVE_OPTION)  
			return;

		fl = jfc.getSelectedFile();
		if(fl == null)  
			return;
		
		try
		{
			fr = new FileReader(fl);
			br = new BufferedReader(fr);
			// This first line is read and discarded as a header; the loop reads the next line
			// before using it.
			line=br.readLine();
			do
		    {
		    	line=br.readLine();
		    	if(line != null)
		    	{
		    		bits = line.split(",");
		    		if(bits.length > 4)
		    		{
		    			evFile = bits[0].trim().toLowerCase();
		    			anomStr = bits[3].trim();
		    			newAnom = bits[4].trim();
		    			
		    			for(int set = 0; set < events.size(); set++)
		    			{
		    				elist = events.get(set);
			    			if(elist.getFilename().toLowerCase().equals(evFile))
			    			{
			    				// Up to four events carrying the old number in this file are
			    				// renamed, each found again by findAnom after the previous one has
			    				// changed.
			    				place = elist.findAnom( anomStr);
					    		if(place != -1)
				    			{
				    				evt = elist.item(place);
				    				evt.anomaly = newAnom;
				    				place = elist.findAnom( anomStr);
				    				if(place != -1)
					    			{
					    				evt = elist.item(place);
					    				evt.anomaly = newAnom;
					    				place = elist.findAnom( anomStr);
					    				if(place != -1)
						    			{
							    			evt = elist.item(place);
							    			evt.anomaly = newAnom;
					    					place = elist.findAnom( anomStr);
						    				if(place != -1)
							    			{
								    			evt = elist.item(place);
								    			evt.anomaly = newAnom;
						    				}
						    			}
					    			}
				    			}

					    		// The record is looked up by the file's type, year and identifier
					    		// and renamed, whether or not any event in the file matched.
					    		anoms = anomList.getAnomDB(asset,elist.getType(),elist.getYear());
				    			// The anomaly record is found by the event file's identifier.
				    			anom = anoms.findAnom( elist.getIdentifier(), anomStr);
				    			if(anom != null)
				    				anom.anomaly = newAnom;
				    		}
			    		}
		    		}
		    	}
		    } while(line != null);
			
			br.close();
			fr.close();
			// Every event file and every database is saved, changed or not.
			for(int set = 0; set < events.size(); set++)
			{
				elist = events.get(set);
				elist.save();
			}
			for(int set = 0; set < anomList.anomDBs.size(); set++)
			{
				anoms = anomList.anomDBs.elementAt(set);
				 anoms.save();
			}
		}
		catch(Exception e)
		{
			// Any failure, including one while saving, is only printed; files already saved stay
			// saved.
			e.printStackTrace();
		}
	}
	
	
	/**************************************************************************************************
	 *	Most recent year found for each anomaly, keyed by anomaly#identifier
	 **************************************************************************************************/
	private class newAnom
	{
		/**
		 * Key made of the anomaly number, "#", and the event file identifier.
		 */
		String name;
		/**
		 * Greatest event-file year seen for this key.
		 */
		int year;
		
		public newAnom(String anomaly, int newYear)
		{
			name = anomaly;
			year = newYear;
		}
	}
	/**
	 * Built by findNewestAnoms when "Only show newest" is first ticked; null until then.
	 */
	private Vector <newAnom>newestAnoms = null;
	
	
	/*************************************************************************************************
	*	Populate a list of the most recent occurrence of each anomaly
	**************************************************************************************************/
	private void findNewestAnoms()
	{
		// Scans all anomaly events in every loaded file, keeping for each anomaly#identifier key
		// the greatest year; A12#X seen in files for 2018 and 2020 ends with 2020. Primary codes
		// are not filtered here.
		eventList elist;
		event evt;
		String anomStr, identifier = "";
		boolean found = false;
		int year;
		newAnom newest;

		newestAnoms = new Vector <newAnom>();
    	
		for(int set = 0; set < events.size(); set++)
    	{
    		elist = events.get(set);
    		if(elist.hasAnomalies())
    		{
        		identifier = elist.getIdentifier();
        		year = elist.getYear();

        		for(int lp = 0;lp < elist.events.size();lp++) 
        		{
        			evt = elist.item(lp);			
        			if(evt.isAnomaly())
        			{
    					anomStr = evt.anomaly+"#"+identifier;
    					
						found = false;
						// Linear search of the keys, so the build time grows with the square of
						// the number of distinct anomalies.
						for(int nlp = 0; nlp < newestAnoms.size() && !found; nlp++)
						{
							if(newestAnoms.elementAt(nlp).name.equals(anomStr))
							{
			    				if(newestAnoms.elementAt(nlp).year < year)	
			    					newestAnoms.elementAt(nlp).year = year;
        						found = true;
			    			
							}
        				}
						
			    		if(!found)
			    		{
			    			newest = new newAnom(anomStr, year);
			    			newestAnoms.add( newest); 
			    		}
        			}
        		}
    		}
    	}
	}

	/*************************************************************************************************
	 * Check item is newest version
	 *************************************************************************************************/
	private boolean isNewest(String anomaly,int year)
	{
		// True only when one entry has both this year and this key; a year earlier than the stored
		// one returns false.
		for(int nlp = 0; nlp < newestAnoms.size(); nlp++)
		{
			if(newestAnoms.elementAt(nlp).year == year)
			{
				if(newestAnoms.elementAt(nlp).name.equals(anomaly))
					return(true);
			}
		}
		return(false);
	}

	
	/**
	 *************************************************************************************************************
	 *	Updates anomaly database with pictures. Scans the pictures folder looking for filenames containing the 
	 *	anomaly name, eg 00C20_011. 
	 *************************************************************************************************************
	 */
	public void findNewPictures()
	{
	    // Rebuilds picNames for every record in the loaded 2020 databases from the image files in
	    // the asset's 2020 "GVI" image folder, then saves each of those databases.
	    anomaly anom;
	    anomList anoms;
	    File fl;
	    File[] flist;
	    Vector <String> picNames = new Vector <String>();
	    String str, prevPicNames, dir;
	    int year = 2020;

	    dir = dvCore.getDirectory(asset, dvCore.filetypes.IMAGE, year, "GVI", false);
		fl = new File(dir);
		flist = fl.listFiles();
		// listFiles returns null when the folder is missing or unreadable; nothing changes then.
		if(flist == null)
			return;

		for(int lp = 0; lp < flist.length; lp++)
		{
			if( dvCore.isImage( flist[lp].getName()))
				picNames.addElement( flist[lp].getName());
		}

		for(int anIndex = 0; anIndex < anomList.anomDBs.size(); anIndex++)
		{
			anoms = anomList.anomDBs.elementAt(anIndex);
			if(anoms.getYear() == year)
			{
				for(int alp = 0; alp < anoms.getSize(); alp++)
				{
					anom = anoms.getItem(alp);
					// Existing names are discarded first, so a record whose name matches no file
					// ends with an empty list.
					anom.picNames = "";
					str = anom.anomaly.toUpperCase();
					for(int plp = 0; plp < picNames.size(); plp++)
					{
						// The match ignores case and is a plain substring test: anomaly
						// "00c20_011" matches a file named "IMG_00C20_011a.jpg".
						if(picNames.elementAt(plp).toUpperCase().contains(str))
						{
							// A separating space is added once picNames holds a name.
							if(anom.picNames.length() > 0)
							{
								prevPicNames = anom.picNames;
								anom.picNames = prevPicNames+" ";
							}
							prevPicNames = anom.picNames;
							anom.picNames = prevPicNames+picNames.elementAt(plp);
						}
					}
				}
				anoms.save();
			}
		}
	}
	
	
	/**************************************************************************************************************************************************    
	 *	Picture selector   
	 *************************************************************************************************************************************************
	 */
	private void addAnomPictures()
	{
		// Copies chosen files into the current list's picture folder and appends each stored name
		// to currentAnom.picNames, space separated; saving is left to the caller.
		JFileChooser jfc;
		File[] fl;
		File targetDir,target;
		int retVal,lp,nlp,posn;
		String fileName;

		// A row with no record gets one first; with no row selected nothing happens.
		if(currentAnom == null)
		{
			makeNewAnomalyRecord();
			if(currentAnom == null)
				return;
		}

		jfc = new JFileChooser( dvCore.codebase);
		jfc.setDialogTitle("Select attachment");
		jfc.setFileSelectionMode( JFileChooser.FILES_ONLY);
		jfc.setMultiSelectionEnabled(true);
		if(lastPicPath == null)
			lastPicPath = currentAnomList.getPictureDir();

		jfc.setCurrentDirectory(new File(lastPicPath));
		retVal = jfc.showOpenDialog(null);
		if( retVal != JFileChooser.APPROVE_OPTION)  
			return;
		
		fl = jfc.getSelectedFiles();
		if(fl == null)  
			return;
		if(fl.length == 0)
			return;
		
		// The folder of the first chosen file becomes the start folder next time.
		lastPicPath = fl[0].getParent();
		
		for(lp = 0;lp < fl.length;lp++)
		{
			// picNames is split on spaces, so a name with a space would read as two entries; the
			// first such file stops the loop, and files before it stay copied.
			if(fl[lp].getName().contains(" "))
			{
				JOptionPane.showMessageDialog(null, "Names must not contain spaces.", "DataVerse", JOptionPane.ERROR_MESSAGE);
				this.setVisible( false);
				this.setVisible( true);
				return;
			}

			targetDir = new File(currentAnomList.getPictureDir());
			fileName = fl[lp].getName();
		    target = new File(currentAnomList.getPictureDir()+fileName);
			try
			{
			    if (!targetDir.exists())
			    	targetDir.mkdirs();
			    // A name clash gets a numbered suffix before the extension: photo.jpg becomes
			    // photo_1.jpg, then photo_2.jpg, until a free name is found.
			    if(target.exists())
			    {
					nlp = 1;
					posn = fl[lp].getName().lastIndexOf(".");
					// No extension, so append the suffix to the end of the name
					if(posn == -1)
						posn = fl[lp].getName().length();
			    	do
			    	{
			    		 fileName = fl[lp].getName().substring(0,posn)+"_"+(nlp++)+fl[lp].getName().substring(posn);
					    target = new File(currentAnomList.getPictureDir()+fileName);
			    	} while(target.exists());
			    }
			    Files.copy(fl[lp].toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING); 
				// Appending then trimming avoids a leading space when picNames was empty.
				currentAnom.picNames += " "+fileName;
				currentAnom.picNames=currentAnom.picNames.trim();
				currentAnomList.setUnsavedChanges(true);
			}
			catch(Exception ef)
			{
				JOptionPane.showMessageDialog(null, "Error copying "+fileName, "DataVerse", JOptionPane.ERROR_MESSAGE);
				ef.printStackTrace();
				this.setVisible( false);
				this.setVisible( true);
				return;
			}

		}
		// Rebuilds the thumbnails so the new files show.
		setupPicBtns();
	}

	
	/**
	 *************************************************************************************************************
	 *	Open the visualiser for the selected anomaly
	 *************************************************************************************************************
	 */
	private void callPipesheet()
	{
    	// Opens a viewer for exactly one selected row. For .str event files the dataSheet found by
    	// event name and the Date Time year opens in structs3d or structureContainer; otherwise
    	// simpleView opens, in riser mode for .ris names.
    	dataSheet ds;
   		
    	int row = table.getSelectedRow();
    	if(row == -1 || table.getSelectedRowCount() > 1) 
    	{
    		JOptionPane.showMessageDialog(null, "Please select one anomaly.", "DataVerse", JOptionPane.WARNING_MESSAGE);
    		this.setVisible( false);
    		this.setVisible( true);
    		return;
    	}
    	
   		String pipename = (String) table.getValueAt(row,findColumn("Structure"));
   		if(pipename.endsWith(".str"))
		{
			Date dt;
			// -1 is passed as the year when the row has no date.
			int year = -1;
			dt = (Date) table.getValueAt(row,findColumn("Date Time"));
			if(dt != null)
				year = dt.getYear()+1900;
		     ds = dsList.dsList.findByEventName( pipename, year);
		     if(ds != null)
		     {
		    	if(ds != null)
		    	{
		    		if(ds.is3DScreen())
		    		{
		    			structs3d str3D = new structs3d(asset,ds);
				      	 str3D.setVisible(true);
				      	 str3D.selectAnomaly(""+table.getValueAt(row,findColumn("Anomaly")));
		    		}
		    		else
		    		{
		     			structureContainer dsw = new structureContainer(asset,ds.getYear(),ds.name,ds.longname);
				      	 dsw.setVisible(true);
				      	 dsw.selectAnomaly(""+table.getValueAt(row,findColumn("Anomaly")));
		    		}
		    	}
				// Returning here skips simpleView; a .str file with no matching dataSheet falls
				// through to it.
				return;
		     }
		}
   		boolean riserMode = pipename.endsWith(".ris");
		simpleView vis = new simpleView(asset,pipename,"",null,null,true, 0.0F,  table.getValueAt(row,findColumn("Anomaly")).toString(), true,riserMode,false);
	    vis.setSize(1200,600);
	    vis.setVisible(true);
	}
	
	
	/**
	 * Returns the index of the header with this exact name, or -1; callers look up only Structure,
	 * Anomaly and Date Time, which exist in both column sets.
	 */
	private int findColumn(String name)
	{
		for(int lp = 0; lp < table.getColumnCount();lp++)
		{
			if(table.getColumnName(lp).equals(name))
				return(lp);
		}
		return(-1);
	}
	
	/**
	 *************************************************************************************************************
	 *	Make a new anomaly record
	 *************************************************************************************************************
	 */
	private void makeNewAnomalyRecord()
	{
    	// Creates an empty record for the selected row and adds it to currentAnomList; with
    	// nothing selected currentAnom is left as it was.
    	int row = table.getSelectedRow();
    	if(row == -1) 
    	{
    		JOptionPane.showMessageDialog(null, "No anomaly selected.", "DataVerse", JOptionPane.ERROR_MESSAGE);
    		return;
    	}
		
    	currentAnom = new anomaly();
   		// pipename comes from the event file name: the first five characters for names up to 12
   		// long; for longer ones, the name without extension, with a trailing "_NN" removed when NN
   		// parses as an integer, so "ABCDEFGH_02.evt" gives "ABCDEFGH".
   		String filename = (String) table.getValueAt(row,findColumn("Structure"));
   		String identifier = filename.substring(0, 5);
   		int i;
   		if(filename.length()> 12)
   		{
   			identifier = filename.substring(0, filename.lastIndexOf("."));
   			if(identifier.substring(identifier.length()-3).startsWith("_"))
   			{
   				// Strip a numeric "_NN" suffix
   				try
   				{
   					i = new Integer(identifier.substring(identifier.length()-2)).intValue();
   					identifier = identifier.substring(0,identifier.length()-3);
   				}
   				catch(Exception e){}
   			}
   		}

   		currentAnom.pipename = identifier;
   		currentAnom.anomaly = table.getValueAt(row,findColumn("Anomaly")).toString();
   		// currentAnomList must already be set by populateDetailFields; the record is only added in
   		// memory here.
   		currentAnomList.addAnomaly(currentAnom);
	}

	
	/**************************************************************************************************************************************************    
	 * Go through the details fields and put them back into anomaly database
	 *************************************************************************************************************************************************
	 */
	private void applyDetailsFields(boolean warn)
	{
		// Copies the detail fields into currentAnom, creating the record if needed, marks its list
		// changed, saves all flagged lists and rebuilds the table; warn true shows the success
		// dialog.
		String anomStr,pipename;
		int retval,sets,lp;
		eventList elist;
		
		if(currentAnomList == null)
			return ;
		if(currentAnom == null)
		{
			makeNewAnomalyRecord();
			if(currentAnom == null)
				return;
		}
		anomStr = anomalyText.getText();
		// A change only in letter case is not treated as a rename. A real rename needs
		// confirmation, and cancelling returns before any field is stored.
		if(!anomStr.equalsIgnoreCase(currentAnom.anomaly))
		{
			retval = JOptionPane.showConfirmDialog(this, "Confirm change to anomaly number?", "DataVerse", JOptionPane.OK_CANCEL_OPTION);
			if(retval != JOptionPane.OK_OPTION)
				return;
			// Every event in the matching event file carrying the old number is renamed and that
			// file saved before the record changes.
			pipename = currentAnomList.getEventFilename(currentAnom);
			for(sets = 0; sets < events.size(); sets++)
			{
				elist = getEventSet(sets);
				if(elist.getFilename().equalsIgnoreCase(pipename))
				{
					for(lp = 0; lp < elist.events.size(); lp++)
					{
						if(elist.item(lp).anomaly.equalsIgnoreCase(currentAnom.anomaly))
							elist.item(lp).anomaly = anomStr;
					}
					elist.save();
					break;
				}
			}
			currentAnom.anomaly = anomStr;
			// History is refreshed under the new number.
			populateHistory( pipename,anomStr);
		}
		currentAnom.status = (String)statusText.getSelectedItem();
		currentAnom.recommendedStatus = (String) recommendedStatusText.getSelectedItem();

		currentAnom.description = descriptionText.getText();
		currentAnom.assessment = assessmentText.getText();
		currentAnom.subAssess = subAssessText.getText();
		currentAnom.apprBy = apprByText.getText();
		currentAnom.apprDate = apprDateText.getText();
		currentAnom.assessor = assessorText.getText();
		currentAnom.reviewDate = reviewDateText.getText();
		currentAnom.reportRef = reportRefText.getText();
		// With isPremier the field shows originalAnom, which is never written back from here.
		if(!isPremier)
			currentAnom.assessRef = assessRefText.getText();
		currentAnom.anomCat = anomCatText.getText();
		currentAnom.setModDateToday();
		currentAnomList.setUnsavedChanges(true);
		
		saveChanges(warn);
		// Rebuilding the table clears the selection, so the Details tab keeps showing the saved
		// fields until a row is chosen again.
		populateTable();
	}
	
	
	/**************************************************************************************************************************************************    
	 * Play the video for the selected anomaly
	 *************************************************************************************************************************************************
	 */
	private void callVideoPlayer()
	{
    	// Plays video at the selected event's time and channel; when vsDialog.isDefault is set the
    	// settings dialog opens instead and nothing plays.
    	int row = table.getSelectedRow();
    	if(row == -1 || table.getSelectedRowCount() > 1) 
    	{
    		JOptionPane.showMessageDialog(null, "Please select one row.", "DataVerse", JOptionPane.WARNING_MESSAGE);
    		this.setVisible( false);
    		this.setVisible( true);
    		return;
    	}
    	
   		String pipename = (String) table.getValueAt(row,findColumn("Structure"));
   		String anomaly = table.getValueAt(row,findColumn("Anomaly")).toString();
   		int evtAnom;
   		
		eventList elist;
		for(int sets = 0; sets < events.size(); sets++)
		{
			elist = getEventSet(sets);
			if(elist.getFilename().equals(pipename))
			{
				evtAnom = elist.findAnom(anomaly);
		    	if(vsDialog.isDefault)
		    	{
			    	vsDialog vsd = new vsDialog(null);
			    	vsd.setVisible(true);
		    	}
		    	else
	     			dvCore.playVideoLocally(asset, elist.item(evtAnom).dateTime,vsDialog.doHD,elist.item(evtAnom).videoChannel);

				break;
			}
		}
	}
	

	/**************************************************************************************************************************************************    
	 *	Write to all anomaly list files
	 *************************************************************************************************************************************************
	 */
	private void saveChanges(boolean warn)
	{
		// Saves every loaded database with unsaved changes, not just the current one; each failure
		// is logged and shown, and the success dialog appears only when warn is true and nothing
		// failed.
		anomList anoms;
		boolean saved, errors = false;
		
		int lp = 0;
		while(lp < anomList.anomDBs.size())
		{
			anoms = anomList.anomDBs.get(lp);
			if(anoms.getUnsavedChanges())
			{
				saved = anoms.save();
			  	if(!saved)
			  	{
			  		dvCore.logger.severe("Error saving anomaly database!");
			  		JOptionPane.showMessageDialog(null, "Error saving anomaly database", "DataVerse", JOptionPane.ERROR_MESSAGE);
			  		errors = true;
			  	}
			  	else
			  		dvCore.logger.fine(anoms.getFileName()+" saved OK");
			}
			lp++;
		}
	  	if(!errors && warn)
	  		JOptionPane.showMessageDialog(null, "Data saved OK.", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
	}
	
	
	/**************************************************************************************************************************************************    
	 * Show the pictures for the selected anomaly
	 *************************************************************************************************************************************************
	 */
	private void callPictureViewer()
	{
    	// Collects picture names from the record's picNames and the event's pictures field and
    	// passes them, with the event file's picture folder, to dvCore.showPictures.
    	int row = table.getSelectedRow();
    	if(row == -1 || table.getSelectedRowCount() > 1) 
    	{
    		JOptionPane.showMessageDialog(null, "Please select one row.", "DataVerse", JOptionPane.WARNING_MESSAGE);
    		this.setVisible( false);
    		this.setVisible( true);
    		return;
    	}
    	
   		String pipename = (String) table.getValueAt(row,findColumn("Structure"));
   		String anomName = table.getValueAt(row,findColumn("Anomaly")).toString();
   		String names;
   		anomaly anom;
   		int evtAnom;
   		
   		anomList anoms;
		eventList elist;
		for(int sets = 0; sets < events.size(); sets++)
		{
			elist = getEventSet(sets);
			if(elist.getFilename().equals(pipename))
			{
				// Its possible to have pictures listed against event and anomaly, both.
				names = "";
				anoms = anomList.getAnomDB(asset, elist.getType(),elist.getYear());
				anom = anoms.findAnom(elist.getIdentifier(), anomName);
				if(anom != null)
					names = anom.picNames;
				evtAnom = elist.findAnom(anomName);
				if(evtAnom != -1)
					names += " "+elist.item(evtAnom).pictures;
				// Fewer than four characters counts as no photos: with no record and no event
				// names is "", and with an event whose pictures is empty it is " ".
				if(names.length() < 4)
		    		JOptionPane.showMessageDialog(null, "No photos found", "DataVerse", JOptionPane.ERROR_MESSAGE);
				else
					dvCore.showPictures(elist.getPictureDir(), names);	
				this.setVisible( false);
				this.setVisible( true);
				break;
			}
		}
	} 
	
	/**************************************************************************************************************************************************    
	 * Set risk on selected anomalies
	 *************************************************************************************************************************************************
	 */
	private void setRiskAnoms()
	{
		// Applies one risk from riskDialog to every selected row, creating a record where none
		// exists, then saves the flagged lists.
		anomList anoms;
    	anomaly anom;

    	if(table.getSelectedRowCount() < 1) 
    	{
    		JOptionPane.showMessageDialog(null, "Please select at least one row.", "DataVerse", JOptionPane.WARNING_MESSAGE);
    		this.setVisible( false);
    		this.setVisible( true);
    		return;
    	}
    	riskDialog rd = new riskDialog("",eCodes.getClient());
    	rd.setVisible(true);
    	if(!rd.getOK())
    		return;
    	
    	String risk = rd.getRisk();

   		// Selected indexes are view rows and are read through table.getValueAt, so a sorted view
   		// still gives each row's own values.
   		int sels[] = table.getSelectedRows();
    	for(int lp = 0;lp < sels.length;lp++)
		{    		
    		int row = sels[lp];

    		String pipename = (String) table.getValueAt(row,findColumn("Structure"));
   			String anomName = table.getValueAt(row,findColumn("Anomaly")).toString();
   			eventList elist;
   			// Every event file with this name is visited, without stopping at the first.
   			for(int sets = 0; sets < events.size(); sets++)
   			{
   				elist = getEventSet(sets);
   				if(elist.getFilename().equals(pipename))
   				{
   					anoms = anomList.getAnomDB(asset, elist.getType(),elist.getYear());
   					anom = anoms.findAnom( elist.getIdentifier(),anomName);
   					if(anom != null)
   					{
   						// Modify old anomaly
   						anom.risk = risk;
   						anom.setModDateToday();
   						anoms.setUnsavedChanges(true);
   					}
   					else
   					{
   						// Create new anomaly
   						anom = new anomaly();
   						anom.pipename = elist.getIdentifier();
   						anom.anomaly = anomName;
   						anom.risk = risk;
   						anom.setModDateToday();
   						anoms.addAnomaly(anom);
   						anoms.setUnsavedChanges(true);
   					}
   				}
   			}
   		}
   		saveChanges(false);
	}

	
	/**************************************************************************************************************************************************    
	 * Close out anomalies
	 *************************************************************************************************************************************************
	 */
	private void closeOutAnoms()
	{
		// Sets both statuses to "Closed" on every selected row after a Yes/No confirmation,
		// creating records where missing, then saves the flagged lists.
		anomList anoms;
    	anomaly anom;
    	int retval;

    	if(table.getSelectedRowCount() < 1) 
    	{
    		JOptionPane.showMessageDialog(null, "Please select at least one row.", "DataVerse", JOptionPane.WARNING_MESSAGE);
    		this.setVisible( false);
    		this.setVisible( true);
    		return;
    	}
    	
    	retval = JOptionPane.showConfirmDialog(null, "Close out selected anomalies?", "DataVerse", JOptionPane.YES_NO_OPTION);
		this.setVisible(false);
    	this.setVisible(true);
    	if(retval != JOptionPane.YES_OPTION)
    		return;

   		int sels[] = table.getSelectedRows();
    	for(int lp = 0;lp < sels.length;lp++)
		{    		
    		int row = sels[lp];

    		String pipename = (String) table.getValueAt(row,findColumn("Structure"));
   			String anomName = table.getValueAt(row,findColumn("Anomaly")).toString();
   			eventList elist;
   			for(int sets = 0; sets < events.size(); sets++)
   			{
   				elist = getEventSet(sets);
   				if(elist.getFilename().equals(pipename))
   				{
   					anoms = anomList.getAnomDB(asset, elist.getType(),elist.getYear());
   					anom = anoms.findAnom( elist.getIdentifier(),anomName);
   					if(anom != null)
   					{
   						// Modify old anomaly
   						anom.status = "Closed";
   						anom.recommendedStatus = "Closed";
   						anom.setModDateToday();
   						anoms.setUnsavedChanges(true);
   					}
   					else
   					{
   						// Create new anomaly
   						anom = new anomaly();
   						anom.pipename = elist.getIdentifier();
   						anom.anomaly = anomName;
   						anom.status = "Closed";
   						anom.recommendedStatus = "Closed";
   						anom.setModDateToday();
   						anoms.addAnomaly(anom);
   						anoms.setUnsavedChanges(true);
   					}
   				}
   			}
    	}
   		saveChanges(false);
	}

	
	/**************************************************************************************************************************************************    
	 *	Populate list of primary codes. 
	 *************************************************************************************************************************************************
	 */
	private void populateCodesTable()
	{
		// Fills codeTable with the short name of each primary code in eCodes, skipping null
		// entries.
		ecode code;
		String[] row = new String[1];
	    codesModel.setRowCount(0);	
		for(int lp = 0;lp < eCodes.getSize();lp++)
		{
			code = eCodes.getCode(lp);
			if(code != null)
			{
				if(code.isPrimary())
				{
					row[0] = code.shortName();
					codesModel.addRow(row);
				}
			}
		}
	}
	
	
	/**************************************************************************************************************************************************    
	 *	Call risk dialog. 
	 *************************************************************************************************************************************************
	 */
	private void callRiskDialog()
	{
		// Opens riskDialog with the current risk. Without a record, applyDetailsFields first
		// creates and saves one from the fields; if that leaves no record the dialog does not
		// open.
		if(currentAnom == null)
		{
			applyDetailsFields(false);
			if(currentAnom == null)
				return;
		}
		riskDialog rd = new riskDialog(currentAnom.risk,eCodes.getClient());
		rd.setVisible(true);
		
		if(rd.getOK())
		{
			currentAnom.risk = rd.getRisk();
			// The button takes the risk colour and text, or " not set" for an empty risk;
			// cancelling the dialog leaves everything unchanged.
			riskBtn.setBackground(currentAnom.getRiskColour());
			if("".equals(currentAnom.risk))
				riskBtn.setText(" not set");
			else
				riskBtn.setText(currentAnom.getRiskDisplay(false));
		}
	}
	
	
	/**************************************************************************************************************************************************    
	 *	Populate the details fields from the selected table item
	 *************************************************************************************************************************************************
	 */
	private void populateDetailFields( int tableRow)
	{
		// Shows a view row in Details: it finds the event file by name, sets currentAnomList from
		// its type and year and currentAnom from the record, fills the fields, refreshes history
		// and starts the thumbnail worker. -1 returns with nothing changed.
		if(tableRow == -1)  
			return;

		NumberFormat form = NumberFormat.getInstance();
	    form.setMinimumFractionDigits(3);
	    form.setMaximumFractionDigits(3);

		String pipeStr = (String) table.getValueAt(tableRow,findColumn("Structure"));
		String anomStr = table.getValueAt(tableRow,findColumn("Anomaly")).toString();
		event anomEvent = null;

		eventList elist;
		for(int sets = 0; sets < events.size(); sets++)
		{
			elist = getEventSet(sets);
			if(elist.getFilename().equals(pipeStr))
			{
				int evtAnom = elist.findAnom(anomStr);
				anomEvent = elist.item(evtAnom);
				currentAnomList = anomList.getAnomDB(asset, elist.getType(),elist.getYear());
	
				currentAnom = currentAnomList.findAnom( elist.getIdentifier(),anomStr);
				break;
			}
	   	}
		
		// Index 0 is set first because setSelectedItem on these non-editable combos ignores values
		// that are not in the list; an unknown stored status then shows as "not set".
		statusText.setSelectedIndex(0);
		recommendedStatusText.setSelectedIndex(0);
		anomalyText.setText(anomEvent.anomaly);
		eventText.setText(anomEvent.code.longName());
		
		if(currentAnom != null)
		{
			populateHistory( pipeStr, anomEvent.anomaly);
			statusText.setSelectedItem(currentAnom.status);
			recommendedStatusText.setSelectedItem(currentAnom.recommendedStatus);
			descriptionText.setText(currentAnom.description);
			assessmentText.setText(currentAnom.assessment);
			subAssessText.setText(currentAnom.subAssess);
			apprByText.setText(currentAnom.apprBy);
			apprDateText.setText(currentAnom.apprDate);
			assessorText.setText(currentAnom.assessor);
			reviewDateText.setText(currentAnom.reviewDate);
			reportRefText.setText(currentAnom.reportRef);
			if(isPremier)
				assessRefText.setText(currentAnom.originalAnom);
			else
				assessRefText.setText(currentAnom.assessRef);
			anomCatText.setText(currentAnom.anomCat);

			if(isPremier)
			{
				populatingDetails = true;
				if("".equals(currentAnom.risk))
					premierRisk.setSelectedItem("not set");
				else
					premierRisk.setSelectedItem(currentAnom.risk);
				populatingDetails = false;
				premierRisk.setBackground(currentAnom.getRiskColour());
			}
			else
			{
				if("".equals(currentAnom.risk))
					riskBtn.setText(" not set");
				else
					riskBtn.setText(currentAnom.getRiskDisplay(false));
				riskBtn.setBackground(currentAnom.getRiskColour());
			}
		}
		else
		{
			// No record: the fields and controls are reset, while the anomaly number and event
			// text still show from the event.
			historyTableModel.setRowCount(0);
			statusText.setSelectedItem("not set");
			recommendedStatusText.setSelectedItem("not set");
			descriptionText.setText("");
			assessmentText.setText("");
			subAssessText.setText("");
			apprByText.setText("");
			apprDateText.setText("");
			assessorText.setText("");
			reviewDateText.setText("");
			reportRefText.setText("");
			assessRefText.setText("");
			anomCatText.setText("");
			historyList.removeAll();
			// setupPicBtns skips a row with no record, so the last row's buttons are cleared here.
			picsPanel.removeAll();
			picsPanel.repaint();
			if(isPremier)
			{
				populatingDetails = true;
				premierRisk.setSelectedItem("not set");
				populatingDetails = false;
				premierRisk.setBackground(backgColour);
			}
			else
			{
				riskBtn.setText("not set");
				riskBtn.setBackground(backgColour);
			}
		}
		setupPicBtns();
	}
	
	/**
	 * Opens a new sheet holding only the event file in column 1 of the selected history row, then
	 * selects the anomaly in column 2 and shows its details.
	 */
	private void callHistoricalViewer()
	{
		String eventFileName;
		int row = historyList.getSelectedRow();
		if(row == -1)
			return;

		anomSheet sheet = new anomSheet(asset);
		sheet.init();
		eventFileName = historyList.getValueAt(row,1).toString();
		sheet.addEventFile(eventFileName);
		sheet.populateTable();
		sheet.setVisible(true);
		sheet.selectAnomaly(eventFileName,historyList.getValueAt(row,2).toString(),true);
	}
	
	/**
	 * Selects the first view row whose file name and anomaly match, ignoring case; selecting fires
	 * the list listener, which fills the Details tab. No match leaves the selection as it was.
	 */
	public void selectAnomaly(String eventFile,String anomStr,boolean showDetail)
	{
		for(int lp = 0 ; lp < table.getRowCount();lp++)
		{
			if(((String) table.getValueAt(lp,0)).equalsIgnoreCase( eventFile))
			{
				if((""+table.getValueAt(lp,2)).equalsIgnoreCase( anomStr))
				{
					table.setRowSelectionInterval(lp, lp);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(lp, 0, true)));
					break;
				}
			}
		}
		// The Details tab is shown even when no row matched.
		if(showDetail)
			tabs.setSelectedIndex( 1);
	}
	
	/**************************************************************************************************************************************************    
	 *	list the anomaly history panel
	 *************************************************************************************************************************************************
	 */
	private void populateHistory(String pipeStr,String anomalyStr)
	{
		// Lists the anomaly in every loaded database, matched by currentAnom.pipename and the
		// given number, one row per database; currentAnom must be set before this is called.
		String histStr[] = new String[7];

		anomaly anom = null;
		historyTableModel.setRowCount(0);
		for(int f = 0; f < anomList.anomDBs.size(); f++)
		{
			anomList anl = anomList.anomDBs.get(f);
			if(isPremier)
				anom = anl.findAnomPremier(currentAnom.pipename, anomalyStr);
			else
				anom = anl.findAnom(currentAnom.pipename,anomalyStr);
			
			if(anom != null)
			{
				histStr[0] = anl.getFileName();
				// The event file name is rebuilt as the record's pipename plus the last seven
				// characters of the database file name; callHistoricalViewer opens that name.
				histStr[1] = anom.pipename+anl.getFileName().substring(anl.getFileName().length() -7);
				histStr[2] = anom.anomaly;
				histStr[3] = anl.getYear()+"";
				histStr[4] = anom.status;
				histStr[5] = anom.recommendedStatus;
				histStr[6] = ""+anom.getNumPics();
				// histStr is reused for each row; addRow copies it into a new row vector.
				historyTableModel.addRow(histStr);
			}
		}
	}
}
