/*
 * Builds the main Swing panel. It lists every data file of the chosen asset in tabbed tables, lets
 * the user move rows into a selections table, and passes those selections to viewers, reports, QC
 * and anomaly screens. Choosing an asset in setAsset starts a background load into shared static
 * lists (dataFileList.files, dsList.dsList, videoList.videos, documentList.documents). When the
 * load ends, the event thread runs populateDataTables, which rebuilds each table from those lists,
 * filtered by search text, survey type, selected years and rows already chosen. Every change to
 * the selections is followed by a rebuild, so chosen rows drop out of their source tables. The
 * type label in the first selections column drives countSelections and the choice of viewer in
 * callViewer and the other call methods.
 */
import data.anomList;
import data.dataFile;
import data.dataFileList;
import data.dataSheet;
import data.document;
import data.documentList;
import data.dsList;
import data.eCodes;
import data.videoFile;
import data.videoList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.dvCore;
import utils.prefs;
import utils.videoPlayerMac;

/**
 * main screen for dataView GUI
 * <p>
 * Shows all files from current codebase, filter for type, takes requests for
 * anomaly editor, multiViewer, QC etc
 **/

public class mainScreen extends JPanel implements ActionListener {

    /**
     * The four top-level areas of the screen: the left column of selectors and years, the centre
     * holder for the data tabs, the right column with the selections table, and the button row
     * along the bottom. The constructor builds and places them in that order.
     */
    private JPanel leftPane;
    private JPanel tabbedPane;
    private JPanel rightPane; // main selections pane
    private JPanel bottomPane; // for many action buttons

    /**
     * Shown in the title label and passed to logging. checkProgramCurrent also parses it:
     * characters 2-3 are read as a two-digit year and character 4 as a month letter, so any new
     * value must keep that shape or the age check breaks.
     */
    public static final String version = "V.22h22";
    private String asset;

    /**
     * Stripe colour for odd view rows in every table renderer; even rows are drawn white.
     */
    private final Color tableAlternate = new Color(233, 233, 233);
    /**
     * Background for selected rows, drawn with white text, in every renderer including
     * DateCellRenderer.
     */
    private final Color tableSelected = new Color(57, 105, 138);

    private Calendar cal = Calendar.getInstance(); 
    /**
     * Calendar field 1 is Calendar.YEAR, so this is the current year. It is the last row of the
     * year list and the starting value of each table's lowest-year search.
     */
    private final int thisYear = cal.get(1);
    /**
     * Year held by row 0 of the year table. Every year filter turns a year into a row as year -
     * firstYear, so this must change whenever the rows are rebuilt, as setYearsAvailable does.
     * With 1995 here, year 2001 maps to row 6.
     */
    private int firstYear = 1995;
    /**
     * Lines of the login table read by usePasswords, each expected as user,password,level. It
     * stays null when that file is absent, and the Login button that reads it is then hidden.
     */
    private Vector<String> passwords = null;
    /**
     * Multibeam table names from the SQL server for the current asset. setAsset fetches them only
     * when a server answered, and populateMbeamTable treats each one as a multibeam candidate with
     * year 0.
     */
    private String[] sqlTables;
    /**
     * True when dvCore.testSQL returned null at start-up, which this class takes to mean the
     * server answered.
     */
    private boolean sqlServerFound = false;

    /**
     * Set only by the Survey edit item of the edit toggle. It makes the Description columns of the
     * events and multibeam tables editable and is passed to the asset loader.
     */
    private boolean editMode = false; // full edit of all items
    
    // Top left of screen, main selectors, update button etc 
    public static Vector<String> bookMarks;
    /**
     * Map position from the last loaded bookmark's posn: line. callViewer passes it to the
     * visualiser only when bookZoom is above zero, and bookMarkSelected zeroes all three before
     * reading a bookmark.
     */
    private double bookE = 0, bookN = 0, bookZoom = 0;
    private JComboBox assetSel;
    private JComboBox typeSel;
    private JButton searchBtn;
    private JButton allYearsBtn;
    private JButton yearUpdateBtn;
    private JTextField searchTxt;
    private JTable yearTable;
    private DefaultTableModel yearTableModel;
    private JScrollPane yearScroll;
    private JButton bkAddBtn;
    private JButton bkDelBtn;
    /**
     * Static so that the static getBookMarkList can read the bookmark names without an instance.
     */
    private static JComboBox bkSel;    
    /**
     * Name of the bookmark last chosen in bkSel, or null before any has been chosen. It is read
     * through the two static getters at the end of the class.
     */
    private static String bkStr = null;

    // middle of screen, shows all files for current codebase
    private JTabbedPane tabs;
    private JPanel eventsPane;
    private JPanel xpPane;
    private JPanel kpzPane;
    private JPanel videoPane;
    private JPanel structsPane;
    private JPanel mbeamPane;
    private JPanel docsPane;
    private JPanel dtsPane;
    
    private JTable eventsTable;
    private JTable xpTable;
    private JTable kpzTable;
    private JTable videoTable;
    private JTable structsTable;
    private JTable mbeamTable;
    private JTable docsTable;
    private JTable dtsTable;
    
    private JScrollPane eventsScroll;
    private JScrollPane xpScroll;
    private JScrollPane kpzScroll;
    private JScrollPane videoScroll;
    private JScrollPane structsScroll;
    private JScrollPane mbeamScroll;
    private JScrollPane docsScroll;
    private JScrollPane dtsScroll;    
    
    private DefaultTableModel eventsTableModel;
    private DefaultTableModel xpTableModel;
    private DefaultTableModel kpzTableModel;
    private DefaultTableModel videoTableModel;
    private DefaultTableModel structsTableModel;
    private DefaultTableModel mbeamTableModel;
    private DefaultTableModel docsTableModel;
    private DefaultTableModel dtsTableModel;
    
    /**
     * Holds Integer years, newest first. structTopBtn and selectAstructure read the selected one,
     * and the handler casts it back to Integer.
     */
    private JComboBox structYearSel;
    private JButton structTopBtn;
    private JComboBox videoTaskSel;
    private JComboBox docTaskSel;
    private JComboBox docTypeSel;
    /**
     * Set while populateVideoTaskList refills videoTaskSel. Removing and adding items fires action
     * events, and this flag stops those events from refiltering the video table halfway through
     * the rebuild.
     */
    private boolean updatingVideos = false;
    /**
     * Same guard for docTaskSel while populateDocumentTaskList refills it. The docTypeSel handler
     * checks it too.
     */
    private boolean updatingDocs = false;
    /**
     * True once the document index of the current asset is loaded. setAsset clears it, and while
     * it is false the tab listener loads the index on the first visit to the Documents tab.
     */
    private boolean populatedDocsPane = false;
    /**
     * Read and replaced on the event thread by setAsset. Each new load thread captures the
     * previous value before this field is overwritten.
     */
    private Thread loadThread; // the last asset load, the next one waits for it
    /**
     * True while code refills or sets bkSel, so the resulting action events do not load a
     * bookmark.
     */
    private boolean bkUpdating = false; // bookmarks
    
    // right side, list of selected data to use in viewers etc
    private JButton addBtn;
    private JButton removeBtn;
    private JButton clearBtn;
    private JButton addAllBtn;
        
    private JTable selsTable;
    private DefaultTableModel selsTableModel;
    private JScrollPane selsScroll;

    // bottom of screen, main viewers etc
    private JButton viewerBtn;
    private JButton multiBtn;
    private JButton reportBtn;
    private JButton anomsBtn;
    private JButton qcBtn;
    private JButton loginBtn;
    private JButton adminBtn;
    private JButton workScopeBtn;
    private JButton helpBtn;
    private JButton dashboardBtn;
    private JComboBox editToggle;

    /**
     * Builds every component and wires each one to actionPerformed or to its own mouse listener.
     * It then loads the asset list, preferences and the first asset. The closing checks may show
     * an error and exit the program.
     */
    public mainScreen() {
        Insets margin = new Insets(0, 0, 0, 0);
        // Negative left and right insets make the bottom and bookmark buttons narrower than their
        // default padding.
        Insets btnMargin = new Insets(0, -4, 0, -4);

        // One layout and one constraints object serve every panel. GridBagLayout.setConstraints
        // stores a copy, so later changes to c only affect components placed after them. Each
        // section below therefore resets the fields it relies on.
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);

        setName("DataVerse");
        // Inside the constructor the panel has not been added to anything yet, so getParent() is
        // null and this default size is always applied.
        if (!(getParent() instanceof Frame)) {
            setSize(900, 500);
        }

        // find out where we are running from
        dvCore.setCodeBase(getClass().getClassLoader().toString(), false);
        // dvCore.codebase, set from the class loader's description just above, prefixes every file
        // path used later, so it has to be set before anything reads files.
        System.out.println("Running in " + dvCore.codebase);
        // Registers this instance in dvCore so that other classes can reach the main screen.
        dvCore.mainScreen = this;

        // start logging
        dvCore.setupLogging(version);

        // look and feel
        try {
            String lookFeel = UIManager.getLookAndFeel().toString();
            // Nimbus is installed before any component of this screen exists, so all of them pick
            // it up. A failure is only logged and the current look and feel stays.
            if (!lookFeel.toLowerCase().contains("nimbus")) {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
            }
        } catch (Exception e) {
            dvCore.logger.severe("Can't find Nimbus");
        }

        // load codes table from the system directory
        eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");

        //////////////////////////////////////////// left pane
        c.weightx = 1.0;
        // Each left-pane item fills its cell, and gridwidth REMAINDER gives it a whole row, so the
        // items stack from top to bottom.
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        leftPane = new JPanel();
        leftPane.setLayout(gridBag);

        Font largeFont = new Font("Sans Serif", Font.PLAIN, 16);
        JLabel nameLbl = new JLabel("  DataVerse " + version);
        nameLbl.setHorizontalAlignment(SwingConstants.CENTER);
        nameLbl.setFont(largeFont);
        gridBag.setConstraints(nameLbl, c);
        leftPane.add(nameLbl);

        JLabel tl1 = new JLabel(" ");
        gridBag.setConstraints(tl1, c);
        leftPane.add(tl1);

        JLabel space1 = new JLabel(" ");
        space1.setHorizontalAlignment(SwingConstants.CENTER);
        space1.setIcon(dvCore.getIcon("client.jpg"));
        gridBag.setConstraints(space1, c);
        leftPane.add(space1);

        JLabel tl2 = new JLabel(" ");
        gridBag.setConstraints(tl2, c);
        leftPane.add(tl2);

        // The listener is attached now, but the items arrive later in getAssetNames. The handler
        // ignores those events until dataFileList.files has been assigned.
        assetSel = new JComboBox();
        gridBag.setConstraints(assetSel, c);
        assetSel.addActionListener(this);
        assetSel.setMaximumRowCount(16);
        leftPane.add(assetSel);

        // These names are compared with each events file's surveyType in populateEventsTable; All
        // skips that comparison.
        typeSel = new JComboBox();
        typeSel.addItem("All");
        typeSel.addItem("GVI");
        typeSel.addItem("GI");
        typeSel.addItem("PIG");
        typeSel.addItem("Landfall");
        typeSel.addItem("Structure");
        gridBag.setConstraints(typeSel, c);
        typeSel.addActionListener(this);
        leftPane.add(typeSel);

        // Pressing Enter in the field fires an action event, which the handler treats the same as
        // the Search button.
        searchTxt = new JTextField("");
        searchTxt.setToolTipText("Filter for filenames, clear to reset");
        searchTxt.addActionListener(this);
        // Width 1 here, with REMAINDER on the button, puts the field and the button on one row.
        c.gridwidth = 1;
        gridBag.setConstraints(searchTxt, c);
        leftPane.add(searchTxt);
        
        searchBtn = new JButton("Search");
        searchBtn.setMargin(margin);
        searchBtn.addActionListener(this);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(searchBtn, c);
        leftPane.add(searchBtn);
        
        JLabel space2 = new JLabel(" ");
        gridBag.setConstraints(space2, c);
        leftPane.add(space2);

        JLabel space2b = new JLabel(" Bookmarks");
        gridBag.setConstraints(space2b, c);
        leftPane.add(space2b);
        
        // Bookmark row: delete button, add button, then the selector, which takes the spare width
        // through its larger weightx.
        JPanel bkPane = new JPanel();
        c.gridwidth = GridBagConstraints.REMAINDER;
        bkPane.setLayout(gridBag);
        gridBag.setConstraints(bkPane, c);
        
        bkDelBtn = new JButton("");
        bkDelBtn.setMargin(btnMargin);
        bkDelBtn.setIcon(dvCore.getIcon("bin.gif"));  
        bkDelBtn.addActionListener(this);
        c.gridwidth = 1;
        gridBag.setConstraints(bkDelBtn, c);
        bkPane.add(bkDelBtn);
        
        bkAddBtn = new JButton("");
        bkAddBtn.setMargin(btnMargin);
        bkAddBtn.setIcon(dvCore.getIcon("star.gif"));        
        bkAddBtn.addActionListener(this);
        gridBag.setConstraints(bkAddBtn, c);
        bkPane.add(bkAddBtn);

        bkSel = new JComboBox();
        bkSel.addActionListener(this);
        bkSel.setMaximumRowCount(20);
        c.weightx = 100.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(bkSel, c);
        bkPane.add(bkSel);

        leftPane.add(bkPane);
        
        // Weight goes back to 1 because the shared constraints still carry the selector's 100.
        c.weightx = 1.0;
        JLabel space3 = new JLabel(" ");
        gridBag.setConstraints(space3, c);
        leftPane.add(space3);

        // list of selections
        yearTable = new JTable();
        yearTable.setFillsViewportHeight(true);
        yearTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The year list is display-only, so no cell can be edited.
        yearTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };  
        
        // Stripes unselected rows by view row, white for even rows and grey for odd ones. Selected
        // rows get the dark background with white text. The same renderer body is repeated for
        // every table below.
        yearTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
        
        yearTable.setModel(yearTableModel);
        yearTableModel.addColumn("Survey Years");
        String[] newRow = new String[1];
            
        // One row per year from firstYear to thisYear, so a row index equals year minus firstYear.
        // Selecting every row then makes the selected count equal the row count, which
        // populateDataTables reads as all years, so no year test is applied.
        for (int year = firstYear; year <= thisYear; year++) {
            newRow[0] = "" + year;
            yearTableModel.addRow(newRow);
        }
        
        // select all initially
        yearTable.getSelectionModel().setSelectionInterval(0, thisYear-firstYear);
        
        yearScroll = new JScrollPane(yearTable);
        // The large weighty gives the year list nearly all the spare height in the left pane.
        c.weighty = 1000;
        gridBag.setConstraints(yearScroll, c);
        leftPane.add(yearScroll);
            
        // Changes to the year selection do nothing until this button is pressed. It rebuilds all
        // tables and both task lists.
        yearUpdateBtn = new JButton(" Update ");
        yearUpdateBtn.setToolTipText("Press after year selections changed");
        c.weighty = 1;
        c.gridwidth = 1;
        yearUpdateBtn.setMargin(margin);
        yearUpdateBtn.addActionListener(this);
        gridBag.setConstraints(yearUpdateBtn, c);
        leftPane.add(yearUpdateBtn);
        
        allYearsBtn = new JButton(" All Years ");
        allYearsBtn.setMargin(margin);
        allYearsBtn.addActionListener(this);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(allYearsBtn, c);
        leftPane.add(allYearsBtn);

        ////////////////////////////////////////// tabbed file list
        c.weightx = 1;
        // Centre area: a blank label, the tab set and another blank label, all on one row.
        c.weighty = 1;
        c.gridwidth = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        tabbedPane = new JPanel();
        tabbedPane.setLayout(gridBag);
        tabs = new JTabbedPane();

        eventsPane = new JPanel();
        eventsPane.setLayout(gridBag);
        xpPane = new JPanel();
        xpPane.setLayout(gridBag);
        kpzPane = new JPanel();
        kpzPane.setLayout(gridBag);        
        videoPane = new JPanel();
        videoPane.setLayout(gridBag);
        structsPane = new JPanel();
        structsPane.setLayout(gridBag);
        mbeamPane = new JPanel();
        mbeamPane.setLayout(gridBag);
        docsPane = new JPanel();
        docsPane.setLayout(gridBag);
        dtsPane = new JPanel();
        dtsPane.setLayout(gridBag);

        JLabel spaceLeft = new JLabel("  ");
        gridBag.setConstraints(spaceLeft, c);
        tabbedPane.add(spaceLeft);
        tabs.addTab("Events", eventsPane);
        tabs.addTab("Profiles", xpPane);
        tabs.addTab("KP files", kpzPane);
        tabs.addTab("Video", videoPane);
        tabs.addTab("Structure", structsPane);
        tabs.addTab("Mbeam/GeoTIFF", mbeamPane);
        tabs.addTab("DTS", dtsPane);
        tabs.addTab("Documents", docsPane);
        
        c.weighty = 1000;
        c.weightx = 100;
        gridBag.setConstraints(tabs, c);
        tabbedPane.add(tabs);
     
        // listen for tab changes to decide if image index needs updating
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
                int index = sourceTabbedPane.getSelectedIndex();        
                // Loads the document index lazily, the first time the Documents tab is shown for
                // the current asset. The tab is found by its title prefix, so renaming the tab
                // would stop the load.
                if (populatedDocsPane == false && sourceTabbedPane.getTitleAt(index).startsWith("Document")) {
                    
                    // The loader runs in a new thread, but the event thread joins it at once. The
                    // table fill below therefore always sees the finished index, while the
                    // progress monitor is created from the other thread.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            ProgressMonitor pm = new ProgressMonitor(null, "Checking data", null, 0, 2500);
                            pm.setMillisToPopup(10);               
                            pm.setProgress(1);
                            loadDocumentIndex();
                            pm.close();
                        }
                    };
                    
                    t.start();
                    try {
                        t.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }    
                    
                    String filter = searchTxt.getText();
                    if (filter != null) {
                        filter = filter.toLowerCase().trim();
                    } else {
                        filter = "";
                    }
                       
                    // All years means every year row is selected, the same test that
                    // populateDataTables uses.
                    boolean allYears = yearTableModel.getRowCount() == yearTable.getSelectedRowCount();
                    // Only the documents table and its task list are rebuilt. The task list is
                    // built from the rows just placed in the table.
                    populateDocumentsTable(filter, allYears);
                    populateDocumentTaskList();            
                }
            }
        };

        tabs.addChangeListener(changeListener);
        
        // create the pipeline events table with event column first
        JLabel spaceRight = new JLabel("  ");
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(spaceRight, c);
       tabbedPane.add(spaceRight);
        
        // With auto-resize off, the preferred widths set below hold, and a horizontal scroll bar
        // appears instead of the columns being squeezed.
        eventsTable = new JTable();
        eventsTable.setFillsViewportHeight(true);
        eventsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        eventsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        // Only column 5, Description, can be edited, and only in survey edit mode.
        eventsTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                if (column == 5 && editMode) {
                    return true;
                }       
                return false;
            }
            // The edited text is not stored in the model. It is written to the matching dataFile,
            // the whole file list is saved, and the events table is rebuilt so the cell shows the
            // saved value. The row given here is a model row, because JTable converts the view row
            // before calling the model.
            public void setValueAt(Object value, int row, int column) {
                setTableDescription(eventsTable, (String)value, row);
                populateDataTables( mainScreen.paneType.Events);
            }
        };  
        
        // In edit mode a single click on a Description cell starts editing at once and gives the
        // editor focus, instead of waiting for the usual double-click.
        eventsTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                int col = eventsTable.columnAtPoint(evt.getPoint());
                if (col != 5 || !editMode) {
                    return;
                }
                int row = eventsTable.rowAtPoint(evt.getPoint());
                eventsTable.editCellAt(row, col);
                
                Component editor = eventsTable.getEditorComponent();
                editor.requestFocus();
            }
        });     
        
        // select highlight colours
        eventsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    // In edit mode the focused description cell is drawn like an input field,
                    // overriding both the stripe and the selection colours.
                    if (hasFocus && editMode && column == 5) {
                        c.setForeground(Color.black);
                        c.setBackground(Color.white);
                    }
                    return c;
                }
        });

        // With auto-created sorters on, setModel below installs a row sorter for the model, so
        // clicking a header sorts the rows. From then on view rows differ from model rows, and
        // code that reads through the JTable works in view rows.
        RowSorter<TableModel> sorter = new TableRowSorter<TableModel>(eventsTableModel);
        eventsTable.setRowSorter(sorter);
        eventsTable.setAutoCreateRowSorter(true);
        
        eventsTable.setModel(eventsTableModel);
        eventsTableModel.addColumn("Filename");
        eventsTableModel.addColumn("Year");
        eventsTableModel.addColumn("Type");
        eventsTableModel.addColumn("Start KP");
        eventsTableModel.addColumn("End KP");
        eventsTableModel.addColumn("Description");
        // Preferred widths take effect because auto-resize is off.
        TableColumn tcol = eventsTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(100);
        tcol = eventsTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(40);
        tcol = eventsTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(70);
        tcol = eventsTable.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(60);
        tcol = eventsTable.getColumnModel().getColumn(4);
        tcol.setPreferredWidth(60);
        tcol = eventsTable.getColumnModel().getColumn(5);
        tcol.setPreferredWidth(400);
        eventsScroll = new JScrollPane(eventsTable);
        gridBag.setConstraints(eventsScroll, c);
        eventsPane.add(eventsScroll);
        // A double-click copies the clicked row into the selections table and then rebuilds the
        // events table. selectionFilter drops files that are already selected, so the row
        // disappears from this list.
        eventsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // getSelectedRow returns a view index, which matches selectApipe reading the row
                // through eventsTable.getValueAt.
                if (me.getClickCount() == 2) {
                    int selection = eventsTable.getSelectedRow();
                    if (selection != -1) {
                        selectApipe(selection);
                        populateDataTables( mainScreen.paneType.Events);
                    }
                }
            }
        });
                
        // x profiles table
        xpTable = new JTable();
        xpTable.setFillsViewportHeight(true);
        xpTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        xpTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // The profiles list holds only file name and year. selectionFilter compares both to decide
        // whether a profile set is already chosen.
        xpTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };  
        
        xpTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
        
        RowSorter<TableModel> sorterxp = new TableRowSorter<TableModel>(xpTableModel);
        xpTable.setRowSorter(sorterxp);
        xpTable.setAutoCreateRowSorter(true);
        
        xpTable.setModel(xpTableModel);
        xpTableModel.addColumn("Filename");
        xpTableModel.addColumn("Year");
        tcol = xpTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(180);
        tcol = xpTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(60);
        xpScroll = new JScrollPane(xpTable);
        gridBag.setConstraints(xpScroll, c);       
        xpPane.add(xpScroll);
        xpTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int selection = xpTable.getSelectedRow();
                    if (selection != -1) {
                        selectAprofile(selection);
                        populateDataTables(mainScreen.paneType.XP);
                    }
                }
            }
        });

        // KP files have no year column, and populateKPZTable ignores the year selection.
        kpzTable = new JTable();
        kpzTable.setFillsViewportHeight(true);
        kpzTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        kpzTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        kpzTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };  
        
        kpzTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
        
        RowSorter<TableModel> sorterkpz = new TableRowSorter<TableModel>(kpzTableModel);
        kpzTable.setRowSorter(sorterkpz);
        kpzTable.setAutoCreateRowSorter(true);
        
        kpzTable.setModel(kpzTableModel);
        kpzTableModel.addColumn("Filename");
        kpzTableModel.addColumn("Start KP");
        kpzTableModel.addColumn("End KP");
        tcol = kpzTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(180);
        tcol = kpzTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(80);
        tcol = kpzTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(80);
        
        kpzScroll = new JScrollPane(kpzTable);
        gridBag.setConstraints(kpzScroll, c);       
        kpzPane.add(kpzScroll);
        kpzTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int selection = kpzTable.getSelectedRow();
                    if (selection != -1) {
                        selectAkpfile(selection);
                        populateDataTables( mainScreen.paneType.KPZ);
                    }
                }
            }
        });       

        // video files
        videoTable = new JTable();
        videoTable.setFillsViewportHeight(true);
        videoTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        videoTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  
        videoTableModel = new DefaultTableModel() {
            // Reports the class of the first row's value, so the sorter compares years as Integers
            // and start times as Dates rather than as text. An empty table falls back to Object.
            public Class getColumnClass(int column) {
                Class returnValue;

                if ((column >= 0) && (column < getColumnCount()) && (getRowCount() > 0)) {
                    returnValue = getValueAt(0, column).getClass();
                } else {
                    returnValue = Object.class;
                }

                return returnValue;
            }
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        videoTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
        
        RowSorter<TableModel> sortervideo = new TableRowSorter<TableModel>(videoTableModel);
        videoTable.setRowSorter(sortervideo);
        videoTable.setAutoCreateRowSorter(true);
        
        videoTable.setModel(videoTableModel);
        videoTableModel.addColumn("Filename");
        videoTableModel.addColumn("Year");
        videoTableModel.addColumn("Start Time");
        videoTableModel.addColumn("Camera");
        videoTableModel.addColumn("Description");  
        videoTableModel.addColumn("Channel");
       
        // One DateCellRenderer instance is shared by this column and the creation-date column of
        // the documents table.
        DateCellRenderer dateCellRenderer = new DateCellRenderer();
        videoTable.getColumnModel().getColumn(2).setCellRenderer(dateCellRenderer);          
        
        tcol = videoTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(200);
        tcol = videoTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(40);
        tcol = videoTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(125);
        tcol = videoTable.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(70);
        tcol = videoTable.getColumnModel().getColumn(4);
        tcol.setPreferredWidth(150);       
        tcol = videoTable.getColumnModel().getColumn(5);
        tcol.setPreferredWidth(70);  
        
        // Row above the video list: a label and the task filter selector.
        JLabel vLbl = new JLabel(" Task filter ");
        c.weighty = 1;
        c.weightx = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        gridBag.setConstraints(vLbl, c);
        videoPane.add(vLbl);

        // Items come from populateVideoTaskList. Choosing one refilters only the video table.
        videoTaskSel = new JComboBox();
        c.weightx = 20;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        gridBag.setConstraints(videoTaskSel, c);
        videoTaskSel.addActionListener(this);
        videoPane.add(videoTaskSel);

       // The scroll pane fills the rest of the pane below the filter row.
       videoScroll = new JScrollPane(videoTable);
       c.weighty = 100;
       c.gridheight = GridBagConstraints.REMAINDER;
       gridBag.setConstraints(videoScroll, c);       
       videoPane.add(videoScroll);

       videoTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int selection = videoTable.getSelectedRow();
                    if (selection != -1) {
                        selectAvideo(selection);
                        populateDataTables( mainScreen.paneType.Video);
                    }
                }
            }
        });
       
        // structure files
        structsTable = new JTable();
        // The structures list is filled from data sheets in dsList, not from dataFileList.
        structsTable.setFillsViewportHeight(true);
        structsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        structsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        structsTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        }; 
        
        structsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
        
        RowSorter<TableModel> sorterstructs = new TableRowSorter<TableModel>(structsTableModel);
        structsTable.setRowSorter(sorterstructs);
        structsTable.setAutoCreateRowSorter(true);
        
        structsTable.setModel(structsTableModel);
        structsTableModel.addColumn("Filename");
        structsTableModel.addColumn("Component");
        structsTableModel.addColumn("Description");
        tcol = structsTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(95);
        tcol = structsTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(250);
        tcol = structsTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(300);
        
        JLabel stLbl = new JLabel(" Structures year ");
        c.weighty = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        gridBag.setConstraints(stLbl, c);
        structsPane.add(stLbl);

        structYearSel = new JComboBox();
        // Starts with the current year as an Integer. findStructureYears replaces the items once
        // an asset has loaded.
        structYearSel.addItem(thisYear);
        structYearSel.addActionListener(this);
        gridBag.setConstraints(structYearSel, c);  
        structsPane.add(structYearSel);

        JLabel s8Lbl = new JLabel("   ");
        gridBag.setConstraints(s8Lbl, c);
        structsPane.add(s8Lbl);

        // Opens the index data sheet for the year chosen in the structures year selector.
        structTopBtn = new JButton(" View Top Structure ");
        gridBag.setConstraints(structTopBtn, c);
        structTopBtn.addActionListener(this);
        structsPane.add(structTopBtn);

        JLabel s9Lbl = new JLabel(" ");
        c.weightx = 10;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(s9Lbl, c);
        structsPane.add(s9Lbl);

        structsScroll = new JScrollPane(structsTable);
        c.weightx = 1;
        c.weighty = 1000;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(structsScroll, c);
        structsPane.add(structsScroll);
        
        structsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int selection = structsTable.getSelectedRow();
                    if (selection != -1) {
                        selectAstructure(selection);
                        populateDataTables( mainScreen.paneType.Structs);
                    }
                }
            }
        });
               
        // multibeam and GeoTIFF files
        mbeamTable = new JTable();
        mbeamTable.setFillsViewportHeight(true);
        mbeamTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        mbeamTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Column 4, Description, is editable in edit mode. Edits follow the same path as in the
        // events table: the text goes to the dataFile, the list is saved and the table is rebuilt.
        mbeamTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                if (column == 4 && editMode) {
                    return true;
                }       
                return false;
            }
            public void setValueAt(Object value, int row, int column) {
                setTableDescription(mbeamTable, (String)value, row);
                populateDataTables(mainScreen.paneType.Mbeam);
            }            
        };  
        
        mbeamTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
        
        RowSorter<TableModel> sortermbeam = new TableRowSorter<TableModel>(mbeamTableModel);
        mbeamTable.setRowSorter(sortermbeam);
        mbeamTable.setAutoCreateRowSorter(true);
        
        mbeamTable.setModel(mbeamTableModel);
        mbeamTableModel.addColumn("Filename");
        mbeamTableModel.addColumn("Year");
        mbeamTableModel.addColumn("Start KP");
        mbeamTableModel.addColumn("End KP");
        mbeamTableModel.addColumn("Description");
        
        tcol = mbeamTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(160);
        tcol = mbeamTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(40);
        tcol = mbeamTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(60);
        tcol = mbeamTable.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(60);
        tcol = mbeamTable.getColumnModel().getColumn(4);
        tcol.setPreferredWidth(200);
        mbeamScroll = new JScrollPane(mbeamTable);
        c.weightx = 1;
        c.weighty = 1000;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(mbeamScroll, c);       
        mbeamPane.add(mbeamScroll);
        mbeamTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int selection = mbeamTable.getSelectedRow();
                    if (selection != -1) {
                        selectAmultibeam(selection);
                        populateDataTables( mainScreen.paneType.Mbeam);
                    }
                }
            }
        });    
        
        // dts files
        dtsTable = new JTable();
        dtsTable.setFillsViewportHeight(true);
        dtsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        dtsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        dtsTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };  
        
        dtsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
        
        RowSorter<TableModel> sorterdts = new TableRowSorter<TableModel>(dtsTableModel);
        dtsTable.setRowSorter(sorterdts);
        dtsTable.setAutoCreateRowSorter(true);
        
        dtsTable.setModel(dtsTableModel);
        dtsTableModel.addColumn("Filename");
        dtsTableModel.addColumn("Year");
        // populateDTSTable fills this column from each file's description field.
        dtsTableModel.addColumn("Start time");
        tcol = dtsTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(300);
        tcol = dtsTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(50);
        tcol = dtsTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(160);
        dtsScroll = new JScrollPane(dtsTable);
        c.weightx = 1;
        c.weighty = 1000;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(dtsScroll, c);       
        dtsPane.add(dtsScroll);
        dtsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int selection = dtsTable.getSelectedRow();
                    if (selection != -1) {
                        selectAdts(selection);
                        populateDataTables( mainScreen.paneType.DTS);
                    }
                }
            }
        });            

       // documents and images
        docsTable = new JTable();
        docsTable.setFillsViewportHeight(true);
        docsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        docsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Same first-row column class rule as the video model, so years sort as numbers and
        // creation dates as Dates.
        docsTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
            public Class getColumnClass(int column) {  
                Class returnValue;  
                if ((column >= 0) && (column < getColumnCount()) && (getRowCount() > 0)) {  
                    returnValue = getValueAt(0, column).getClass();  
                } else {  
                    returnValue = Object.class;  
                }  
                return returnValue;  
            }           
        }; 
        
        docsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
        
        RowSorter<TableModel> sorterdocs = new TableRowSorter<TableModel>(docsTableModel);
        docsTable.setRowSorter(sorterdocs);
        docsTable.setAutoCreateRowSorter(true);
        
        docsTable.setModel(docsTableModel);
        docsTableModel.addColumn("Filename");
        docsTableModel.addColumn("Year");
        docsTableModel.addColumn("Creation Date"); // 2
        docsTableModel.addColumn("Type");
        docsTableModel.addColumn("Description"); 
        
        tcol = docsTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(170);
        tcol = docsTable.getColumnModel().getColumn(1);       
        tcol.setPreferredWidth(40);
        tcol = docsTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(110);
        tcol = docsTable.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(60);
        tcol = docsTable.getColumnModel().getColumn(4);
        tcol.setPreferredWidth(300);
       
        // Creation dates use the shared renderer, which prints the placeholder date set in
        // populateDocumentsTable as unknown.
        docsTable.getColumnModel().getColumn(2).setCellRenderer(dateCellRenderer);          
       
        JLabel dtLbl = new JLabel(" Type ");
        c.weighty = 1;
        c.weightx = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        gridBag.setConstraints(dtLbl, c);
        docsPane.add(dtLbl);

        // The listener is attached before the items, so the first addItem selects All and fires an
        // action. At that moment docTaskSel is still null, which the handler checks for and
        // ignores. The order of the items is the index mapping used by the type switch in
        // populateDocumentsTable.
        docTypeSel = new JComboBox();
        gridBag.setConstraints(docTypeSel, c);
        docTypeSel.addActionListener(this);
        docTypeSel.setMaximumRowCount(12);
        docTypeSel.addItem("All");
        docTypeSel.addItem("Images");
        docTypeSel.addItem("Documents");  
        docTypeSel.addItem("Spreadsheets");
        docTypeSel.addItem("Text");
        docTypeSel.addItem("Drawings");
        docTypeSel.addItem("Zip");
        docTypeSel.addItem("Data");
        docTypeSel.addItem("HTML");

        docsPane.add(docTypeSel);
        
        JLabel dtLbl2 = new JLabel(" ");
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(dtLbl2, c);
        docsPane.add(dtLbl2);

        JLabel dLbl = new JLabel(" Tasks ");
        c.weighty = 1;
        c.weightx = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        gridBag.setConstraints(dLbl, c);
        docsPane.add(dLbl);
        
        // Filled by populateDocumentTaskList from the descriptions of the rows in the documents
        // table.
        docTaskSel = new JComboBox();
        c.weightx = 20;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        gridBag.setConstraints(docTaskSel, c);
        docTaskSel.addActionListener(this);
        docsPane.add(docTaskSel);       
        docsScroll = new JScrollPane(docsTable);
        c.weightx = 1;
        c.weighty = 1000;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(docsScroll, c);       
        docsPane.add(docsScroll);
        docsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int selection = docsTable.getSelectedRow();
                    if (selection != -1) {
                        selectAdocument(selection);
                        populateDataTables( mainScreen.paneType.Documents);
                    }
                }
            }
        });       
        
        /////////////////////////////////////// right pane
        c.weightx = 1.0;
        // Right pane: the selections table inside its own tab, with the All, +, - and Clear
        // buttons in a row below it.
        c.weighty = 1.0;
        c.gridheight = 1;
        c.gridwidth = 1;
        rightPane = new JPanel();
        rightPane.setLayout(gridBag);   
        JTabbedPane selTab = new JTabbedPane();
        JPanel selPane = new JPanel();
        selPane.setLayout(gridBag);        
        selTab.addTab("   Selections   ", selPane);
        c.weighty = 1000;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(selTab, c);
        rightPane.add(selTab);
        
        // list of selections
        selsTable = new JTable();
        selsTable.setFillsViewportHeight(true);
        selsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        // Holds the chosen data as type label, file name and year. countSelections and the viewers
        // test the label strings written by the select methods, so the two must stay in step. No
        // row sorter is installed here, so view rows and model rows are the same.
        selsTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };  

        selsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {

                    Component c = super.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);

                    if (!isSelected) {
                        c.setForeground(Color.black);
                        c.setBackground((row % 2 == 0) ? Color.white: tableAlternate);
                    } else {
                        c.setForeground(Color.white);
                        c.setBackground(tableSelected);
                    }
                    return c;
                }
        });
               
        selsTable.setModel(selsTableModel);
        selsTableModel.addColumn("Data");
        selsTableModel.addColumn("Filename");
        selsTableModel.addColumn("Year");
        tcol = selsTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(50);
        tcol = selsTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(100);
        tcol = selsTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(40);
        selsScroll = new JScrollPane(selsTable);
        c.weighty = 1000;
        gridBag.setConstraints(selsScroll, c);
        selPane.add(selsScroll);

        // A double-click removes the row and rebuilds every table, so the file reappears in its
        // source list.
        selsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int selection = selsTable.getSelectedRow();
                    if (selection != -1) {
                        selsTableModel.removeRow(selection);
                        populateDataTables( mainScreen.paneType.All);  
                    }
                }
            }
        });

        // Adds every row of the tab currently shown, not only the highlighted rows.
        addAllBtn = new JButton("All");
        addAllBtn.setToolTipText("Add all files to selections");
        addAllBtn.setMargin(margin);
        addAllBtn.addActionListener(this);
        c.weighty = 1;
        c.gridwidth = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(addAllBtn, c);
        rightPane.add(addAllBtn);
        
        addBtn = new JButton("+");
        addBtn.setToolTipText("Add selected files, double clicking also works");
        addBtn.setMargin(margin);
        addBtn.addActionListener(this);
        gridBag.setConstraints(addBtn, c);
        rightPane.add(addBtn);
       
        removeBtn = new JButton("-");
        removeBtn.setToolTipText("Remove selected files");
        removeBtn.setMargin(margin);
        removeBtn.addActionListener(this);
        gridBag.setConstraints(removeBtn, c);
        rightPane.add(removeBtn);

        clearBtn = new JButton("Clear");
        clearBtn.setToolTipText("Reset selections");
        clearBtn.setMargin(margin);
        clearBtn.addActionListener(this);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(clearBtn, c);
        rightPane.add(clearBtn);

        /////////////////////////////////// bottom pane
        c.weightx = 1.0;
        // Bottom row of viewer and tool buttons, each one cell wide.
        c.weighty = 1.0;
        c.gridwidth = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        bottomPane = new JPanel();
        bottomPane.setLayout(gridBag);
        
        viewerBtn = new JButton("Visualise");
        viewerBtn.setToolTipText("View the selected data graphically");
        viewerBtn.setMargin(btnMargin);
        viewerBtn.addActionListener(this);
        gridBag.setConstraints(viewerBtn, c);
        bottomPane.add(viewerBtn);
        
        multiBtn = new JButton("Multi-view");
        multiBtn.setToolTipText("View multiple files side by side");
        multiBtn.setMargin(btnMargin);
        multiBtn.addActionListener(this);
        gridBag.setConstraints(multiBtn, c);
        bottomPane.add(multiBtn);
        
        reportBtn = new JButton("Reports");
        reportBtn.setToolTipText("Show data in tables, export to other formats");
        reportBtn.setMargin(btnMargin);
        reportBtn.addActionListener(this);
        gridBag.setConstraints(reportBtn, c);
        bottomPane.add(reportBtn);

        anomsBtn = new JButton("Anomalies");
        anomsBtn.setToolTipText("View table of anomalies");
        anomsBtn.setMargin(btnMargin);
        anomsBtn.addActionListener(this);
        gridBag.setConstraints(anomsBtn, c);
        bottomPane.add(anomsBtn);

        workScopeBtn = new JButton("Workscope");
        workScopeBtn.setToolTipText("View workscope and assess completion");
        workScopeBtn.setMargin(margin);
        workScopeBtn.addActionListener(this);
        gridBag.setConstraints(workScopeBtn, c);
        bottomPane.add(workScopeBtn);
         
        qcBtn = new JButton("QC");
        qcBtn.setToolTipText("Check data for correctness and completeness");
        qcBtn.setMargin(btnMargin);
        qcBtn.addActionListener(this);
        gridBag.setConstraints(qcBtn, c);
        bottomPane.add(qcBtn);

        dashboardBtn = new JButton("Dashboard");
        dashboardBtn.setToolTipText("View anomaly top level dashboard");
        dashboardBtn.setMargin(btnMargin);
        dashboardBtn.addActionListener(this);
        gridBag.setConstraints(dashboardBtn, c);
        // setAsset shows this button only when the asset has a dashboard image.
        dashboardBtn.setVisible(false);
        bottomPane.add(dashboardBtn);
        
        adminBtn = new JButton("Admin");
        adminBtn.setToolTipText("Functions to import and manipulate data");
        gridBag.setConstraints(adminBtn, c);            
        adminBtn.setMargin(btnMargin);
        adminBtn.addActionListener(this);
        adminBtn.setVisible(false); // dp user only
        bottomPane.add(adminBtn);
        
        helpBtn = new JButton("Help");
        helpBtn.setMargin(btnMargin);
        helpBtn.addActionListener(this);
        gridBag.setConstraints(helpBtn, c);
        bottomPane.add(helpBtn); 
        
        // When the login table exists, the Login button is shown and the edit toggle hidden.
        // Without the table, the toggle sets the user level directly.
        boolean usingPasswords = usePasswords();
        
        loginBtn = new JButton("Login");
        loginBtn.setMargin(btnMargin);
        loginBtn.setVisible(usingPasswords);
        loginBtn.addActionListener(this);
        gridBag.setConstraints(loginBtn, c);
        bottomPane.add(loginBtn);
                
        // The listener is attached before the items, so the first addItem selects Read only and
        // runs the handler's default case. That sets the guest user and hides Admin. Index 1 sets
        // im, and index 2 sets dp and turns on editMode.
        editToggle = new JComboBox();
        editToggle.addActionListener(this);
        editToggle.addItem("Read only");
        editToggle.addItem("Anomaly edit");
        editToggle.addItem("Survey edit");
        editToggle.setVisible(!usingPasswords);
        gridBag.setConstraints(editToggle, c);
        bottomPane.add(editToggle);
 
        // The logo sits at the right end: no fill, east anchor, and a large weightx that takes the
        // spare width.
        JLabel logo = new JLabel();
        logo.setIcon(dvCore.getIcon("cyber.jpg"));  
        c.weightx = 100;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(logo, c);       
        bottomPane.add(logo);
          
        ///////////////////////////////////////
        c.weighty = 1000;
        // Top row: left pane, centre tabs with most of the width, then the right pane ending the
        // row. The bottom pane goes below it with little height.
        c.weightx = 1;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(leftPane, c);
        add(leftPane);
        c.weightx = 100;
        gridBag.setConstraints(tabbedPane, c);
        add(tabbedPane);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(rightPane, c);
        add(rightPane);

        c.weighty = 1;
        c.weightx = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(bottomPane, c);
        add(bottomPane);
        dvCore.logger.fine("built components");

        // Checked once at start-up. setAsset fetches SQL multibeam table names only when this is
        // true.
        sqlServerFound = dvCore.testSQL() == null; 

        // Asset names are added before dataFileList.files is assigned, so the asset selector's
        // action events are ignored here. setAsset is then called once explicitly, after the file
        // list exists.
        getAssetNames();
        dvCore.logger.fine("got assets");
                
        prefs.loadPreferences();

        dvCore.cleanLogFiles();
        
        // Creates the shared file list that the load thread started by setAsset fills.
        dataFileList.files = new dataFileList();
        setAsset();
                  
        // lookup file which tells us where to get mbeam GeoTIFF images from
        File fl = new File(dvCore.codebase + "system/mbeam.loc");
        // Optional file whose first line, trimmed, names the multibeam GeoTIFF directory. A
        // missing line or a read error is swallowed, and whatever directory dvCore already holds
        // stays.
        if (fl.exists()) {
            try {
                FileReader fr = new FileReader(fl);
                BufferedReader is = new BufferedReader(fr);
                String mbStr = is.readLine().trim();
                dvCore.setMbeamDir(mbStr);
                is.close();
                fr.close();
            } catch (Exception e) {
            }
        }

        // fix panel sizes
        Dimension d = new Dimension(200, 400);
        leftPane.setMinimumSize(d);
        leftPane.setMaximumSize(d);
        leftPane.setPreferredSize(d);
 
        rightPane.setMinimumSize(d);
        rightPane.setPreferredSize(d);
        rightPane.setMaximumSize(d);
        
        // Runs after the whole screen is built. The architecture check only warns, but the age
        // check can end the program.
        checkProgramCurrent();
        verify64bit();
    }

    /**
     * Warns, without stopping, when the JVM's sun.arch.data.model property reports anything other
     * than 64 bits.
     */
    private void verify64bit() {
        if (!System.getProperty("sun.arch.data.model").equals("64")) {            
            JOptionPane.showMessageDialog(this, "Your are running 32 bit Java. Please uninstall\n"
                    + "then install 64 bit Java and VLC.", "DataVerse", JOptionPane.ERROR_MESSAGE);
        }        
    }
    
    /**
     * Shows an error and ends the program when the build encoded in version is too old.
     */
    private void checkProgramCurrent() {
        Date now = new Date();
        if (version.equals("V.21l02") && now.getYear() > 121) {
            if (now.getMonth() > 0 || now.getDay() > 4) {
                JOptionPane.showMessageDialog(this, "DataVerse licence has expired.\n"
                        + "Call Sam Taylor on 01632 960000.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                dvCore.logger.severe("DataVerse licence has expired.");
                System.exit(1);
            }
        }
        // check program age
        Integer i = new Integer(version.substring(2,4));
        // The two characters after the prefix plus 2000 give the build year. The next letter gives
        // a month index counted from a = 0, capped at 11.
        int year  = i + 2000;
        int month = version.substring(4,5).codePointAt(0) - "a".codePointAt(0);
        if (month > 11) {
            month = 11;
        }
       
        // Date.getYear counts from 1900 and getMonth from 0, so this is the number of whole months
        // since the build month. A build in month index 2, checked one year later in month index
        // 8, gives 12 + 6 = 18, which reaches the limit and exits.
        int monthsDiff = (now.getYear() + 1900 - year) * 12 + now.getMonth() - month;
        if (monthsDiff >= 18) {
            JOptionPane.showMessageDialog(this, "DataVerse is " + monthsDiff 
                    + " months old, please update your version.\n"
                    + "Call Sam Taylor on 01632 960000.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            dvCore.logger.severe("DataVerse is " + monthsDiff + " months old.");
            System.exit(1);            
        }
    }
    
    /**
     * Rebuilds the year list from minYear to maxYear and moves firstYear to match, so year -
     * firstYear stays a valid row index. The selection runs to thisYear - firstYear, which covers
     * every row when maxYear is thisYear. With minYear 2008, the list starts at 2008 and that year
     * becomes row 0.
     */
    private void setYearsAvailable(int minYear, int maxYear) {
        int year;
        String[] newRow = new String[1];
        firstYear = minYear;
        yearTableModel.setRowCount(0);
                       
        for (year = minYear; year <= maxYear; year++) {
            newRow[0] = "" + year;
            yearTableModel.addRow(newRow);
        }
     
        // select all initially
        yearTable.getSelectionModel().setSelectionInterval(0, thisYear-firstYear);
    }
    
    // make a list of datasheet years available
    private void findStructureYears() {    
        // Refills structYearSel with the years of data sheet files in the asset's structures
        // directory and registers each year with dsList. setAsset's load runs this on the event
        // thread.
        String structDir = dvCore.getDirectory(asset, dvCore.filetypes.STRUCT, 0, null, false);
        File fileDir = new File(structDir);
        int year;
        boolean added = false;
        structYearSel.removeAllItems();
        
        if (fileDir.exists()) {
            String[] dirlist = fileDir.list();
            if (dirlist != null) {
                for (int lp = 0; lp < dirlist.length; lp++) {
                    String fname = dirlist[lp];
                    // A name such as dsh_ followed by four characters and ending in .dsh gives its
                    // year from characters 4 to 7. Names whose four characters are not a number
                    // are skipped by the empty catch.
                    if (fname.startsWith("dsh_") && fname.endsWith(".dsh")) {
                        try {
                            Integer i = new Integer(fname.substring(4, 8));
                            year = i;
                            // Only years for which dsList.addYear returns a positive value are
                            // added, so each year is expected to appear once in the selector.
                            if (dsList.dsList.addYear(year) > 0) {
                                addStructYear(year);
                                added = true;
                            }
                        } catch (Exception e) {}
                    }
                }
            }
        }
    
        // When no dated sheets are found, the selector still offers the current year.
        if (added == false) {
            addStructYear(thisYear);
        }
        // Index 0 is the newest year, because addStructYear keeps the items in descending order.
        structYearSel.setSelectedIndex(0);
    }

    /**
     * Keeps the selector in descending order by inserting before the first item that is not larger
     * than the new year. With [2020, 2015], adding 2018 fails at 2020, succeeds at 2015 and gives
     * [2020, 2018, 2015]. A year older than all items is appended.
     */
    private void addStructYear(int year) {
        for (int lp = 0; lp < structYearSel.getItemCount(); lp++) {
            if (year >= (int)(Integer)structYearSel.getItemAt(lp)) {
                structYearSel.insertItemAt(year, lp);
                return; // inserted ok
            }
        }
        structYearSel.addItem(year); // earlier date
    }
    
    /**
     * Chooses which table populateDataTables rebuilds; All rebuilds every table. bookMarkSelected
     * loops over all values, so a new constant also joins that loop.
     */
    public enum paneType {
        All,
        Events,
        XP,
        KPZ,
        Video,
        Mbeam,
        Structs,
        Documents,
        DTS
    }
    
    // list all file types in the tables that match the current filter and included years
    public int populateDataTables(paneType pane) {
        // Reads the search text and year selection once, rebuilds the chosen tables, and returns
        // the earliest year among them, never below 1995. setAsset uses that value to trim the
        // year list. KP files add no year.
        int year;
        int minYear = thisYear;
        
        // Before the first file list exists there is nothing to show, so the floor year is
        // returned at once.
        if (dataFileList.files == null) {         
            return 1995; // avoids error if run too early
        }
                        
        String filter = searchTxt.getText();
        if (filter != null) {
            filter = filter.toLowerCase().trim();
        } else {
            filter = "";
        }
        
        // All years means every row of the year list is selected. The tables then skip their year
        // test.
        boolean allYears = false;
        if (yearTableModel.getRowCount() == yearTable.getSelectedRowCount()) {
            allYears = true;
        }

        if (pane == paneType.All || pane == paneType.Events) {          
            year = populateEventsTable(filter, allYears);
            if (year < minYear) {
                minYear = year;
            }
        }
        
        if (pane == paneType.All || pane == paneType.XP) {
            year = populateXPTable(filter, allYears);
            if (year < minYear) {
                minYear = year;
            }
        }
        
        if (pane == paneType.All || pane == paneType.KPZ) {          
            populateKPZTable(filter);
        }
        
        if (pane == paneType.All || pane == paneType.Video) {  
            year = populateVideoTable(filter, allYears);
            if (year < minYear) {
                minYear = year;
            }
        }
        
        if (pane == paneType.All || pane == paneType.Structs) {            
            year = populateStructsTable(filter, allYears);
            if (year < minYear) {
                minYear = year;
            }
        }
        
        if (pane == paneType.All || pane == paneType.Mbeam) {            
            year = populateMbeamTable(filter, allYears);
            if (year < minYear) {
                minYear = year;
            }
        }
               
        if (pane == paneType.All || pane == paneType.DTS) {            
            year = populateDTSTable(filter, allYears);
            if (year < minYear) {
                minYear = year;
            }
        }

        if (pane == paneType.All || pane == paneType.Documents) {
            year = populateDocumentsTable(filter, allYears);
            // A -1 from the documents table is not treated as a year.
            if (year < minYear && year != -1) {
                minYear = year;
            }
        }
           
        // The floor keeps the year list from starting before 1995, even when a file carries a
        // smaller year or 0.
        if (minYear < 1995) {
            minYear = 1995;
        }
        return minYear;
    }
       
    /**
     * Refills the events table with EVENTS files that pass selectionFilter and, unless All is
     * chosen, match the survey type. Returns the earliest year among the rows shown, or thisYear
     * when none are shown.
     */
    private int populateEventsTable(String filter, boolean allYears) {
        String typeStr = (String)typeSel.getSelectedItem();
        boolean filterPass;
        dataFile pipe;
        int lowYear = thisYear;
        boolean allSurveyTypes;
        // One array is reused for every row. addRow copies the values into a new row vector, so
        // filling the array again does not change rows already added.
        Object[] rowData = new Object[6];
        allSurveyTypes = typeStr.equals("All");   
        // KP values become text with at least three decimals in the default locale's number style,
        // so 12.5 is shown as 12.500.
        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);
        
        eventsTableModel.setRowCount(0);
        
        for (int lp = 0; lp < dataFileList.files.size(); lp++) {
            pipe = dataFileList.files.item(lp);
            filterPass = selectionFilter(pipe, filter, dataFile.type.EVENTS, allYears);
            if (filterPass) {
                if (allSurveyTypes == false) {
                    // The survey type is tested only after the common filter has passed, and it is
                    // compared exactly with the selected item's text.
                    filterPass = pipe.surveyType.equals(typeStr);
                }
                if (filterPass) {
                    if (pipe.year < lowYear) {
                        lowYear = pipe.year;
                    }
                    rowData[0] = pipe.name.trim();
                    rowData[1] = pipe.year;
                    rowData[2] = pipe.surveyType;
                    rowData[3] = form.format(pipe.startKP);
                    rowData[4] = form.format(pipe.endKP);
                    rowData[5] = pipe.description;
                    eventsTableModel.addRow(rowData);
                }
            }
        }
        return lowYear;
    }
    
    /**
     * Writes an edited description to the dataFile named in column 0 of the given model row, for
     * the events or the multibeam table, and saves the whole file list. Other tables are ignored,
     * and a failed save shows an error. The model cell itself is not updated; the model's
     * setValueAt rebuilds the table afterwards.
     */
    private void setTableDescription(JTable table, String text, int row) {
        String filename;
        dataFile df = null;
        boolean success;
     
        if (table == eventsTable) {
            filename = (String)eventsTableModel.getValueAt(row, 0);
            df = dataFileList.files.findFile(filename, -1, false);
        }
        
        if (table == mbeamTable) {
            filename = (String)mbeamTableModel.getValueAt(row, 0);          
            df = dataFileList.files.findFile(filename, -1, false);
        }
        
        if (df != null) {
            df.description = text;
            success = dataFileList.files.save();
            if (!success) {
                JOptionPane.showMessageDialog(this, "Error saving file description.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Refills the profiles table from XPS files that pass selectionFilter. The year returned comes
     * only from the rows shown.
     */
    private int populateXPTable(String filter, boolean allYears) {
        boolean filterPass;
        dataFile pipe;
        int lowYear = thisYear;
        Object[] rowData = new Object[2];

        xpTableModel.setRowCount(0);       
       
        for (int lp = 0; lp < dataFileList.files.size(); lp++) {
            pipe = dataFileList.files.item(lp);
            filterPass = selectionFilter(pipe, filter, dataFile.type.XPS, allYears);
            if (filterPass) {
                if (pipe.year < lowYear) {
                    lowYear = pipe.year;
                }
                rowData[0] = pipe.name.trim();
                rowData[1] = pipe.year;
                xpTableModel.addRow(rowData);
            }
        }
        return lowYear;
    }
    
    /**
     * Refills the KP table with every KPZ file that matches the search text and is not already
     * selected. It passes true for allYears, so the year selection never applies, and it returns
     * no year.
     */
    private void populateKPZTable(String filter) {
        boolean filterPass;
        dataFile pipe;
        Object[] rowData = new Object[3];
        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);

        kpzTableModel.setRowCount(0);
          
        for (int lp = 0; lp < dataFileList.files.size(); lp++) {
            pipe = dataFileList.files.item(lp);
            filterPass = selectionFilter(pipe, filter, dataFile.type.KPZ, true);
            if (filterPass) {
                rowData[0] = pipe.name.trim();
                rowData[1] = form.format(pipe.startKP);
                rowData[2] = form.format(pipe.endKP);
                kpzTableModel.addRow(rowData);
            }
        }
    }
    
    /**
     * Refills the DTS table. Unlike the events and profiles tables, the earliest year here is
     * taken from every DTS file, before the search and year filters run.
     */
    private int populateDTSTable(String filter, boolean allYears) {
        dataFile dts;
        Object[] rowData = new Object[3];
        int lowYear = thisYear;
        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);

        dtsTableModel.setRowCount(0);
                
        for (int lp = 0; lp < dataFileList.files.size(); lp++) {
            dts = dataFileList.files.item(lp);
            if (dts.dataType != dataFile.type.DTS) {
                continue;
            }
            if (dts.year < lowYear) {
                lowYear = dts.year;
            }
            if (!selectionFilter(dts, filter, dataFile.type.DTS, allYears)) {
                continue;
            }
            rowData[0] = dts.name.trim();
            rowData[1] = dts.year;
            rowData[2] = dts.description;
            dtsTableModel.addRow(rowData);
        }
        return lowYear;
    }
    /**
     * Refills the multibeam tab from three sources. First come MBEAM entries of the file list
     * whose names exist among the SQL tables or the yearly multibeam directories. Next come any
     * such names not yet in the file list; they are added to it and the list is saved. Last come
     * GEOTIFF files.
     */
    private int populateMbeamTable(String filter, boolean allYears) {
       NumberFormat form = NumberFormat.getInstance();
       form.setMinimumFractionDigits(3);
       int lowYear = thisYear;
       dataFile pipe;
       Object[] rowData = new Object[5];
       mbeamTableModel.setRowCount(0);
       
       int numSQLtables = 0;
       if (sqlTables != null) {
           numSQLtables = sqlTables.length;
       }
       
       // collect up sub-directory names from the yearly multibeam directories
       Vector mdirs = new Vector();
       String mbeamDir;
       int year;
       
       // Checks each yearly multibeam directory from 2004 up to 2049 and records every
       // subdirectory in it. Missing years are skipped.
       for (year = 2004; year < 2050; year++) {
           mbeamDir = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, null, false);
           File fl = new File(mbeamDir);
           if (fl.exists() == false || fl.isDirectory() == false) {
               continue;
           }
  
           String[]dirlist = fl.list();
           if (dirlist == null) {
               continue;
           }
  
           for (int dlp = 0; dlp < dirlist.length; dlp++) {
               File dfile = new File(mbeamDir + dirlist[dlp]);
               if (!dfile.isDirectory()) {
                   continue; 
               }
               mdirs.addElement(dirlist[dlp]);
               mdirs.addElement(year);
           }
       }

       // Candidate names: SQL tables first, with year 0, then the directory names with their
       // directory year, at matching positions of the two arrays.
       String[] mbeams = new String[numSQLtables + mdirs.size() / 2];
       int[] mbeamYears = new int[numSQLtables + mdirs.size() / 2];
       
       for (int slp = 0; slp < numSQLtables; slp++) {
           mbeams[slp] = sqlTables[slp];
           mbeamYears[slp] =  0;
       }
       
       for (int mlp = 0; mlp < mdirs.size() / 2; mlp++) {
           mbeams[mlp + numSQLtables] = (String)mdirs.elementAt(mlp * 2);
           mbeamYears[mlp + numSQLtables] = (Integer)mdirs.elementAt(1 + mlp * 2);
       }
       
       // check each multibeam file is represented in pipeline list, checking year if supported by file name
       for (int lp = 0; lp < dataFileList.files.size(); lp++) {
           pipe = dataFileList.files.item(lp);
           if (pipe.dataType != dataFile.type.MBEAM) {
               continue;
           }

           // The earliest year counts every MBEAM entry, using its year before the fill-in below,
           // whether or not the entry is a candidate.
           if (pipe.year < lowYear) {
               lowYear = pipe.year;
           }

           // check it exists for this asset else ignore
           boolean inDatabase = false;
           int mbeamLoc = 0;
           // A matched candidate is overwritten with used, so it is not added again as a new file
           // below. If several candidates share the name, all are marked and the last one gives
           // the year.
           for (int lp2 = 0; lp2 < mbeams.length; lp2++) {
               if (mbeams[lp2].equals(pipe.name.trim())) {         
                   inDatabase = true;
                   mbeams[lp2] = "used"; // prevents duplicates
                   mbeamLoc = lp2;
               }
           }
           if (inDatabase == false) {
               continue;
           }
           
           boolean allowAllYears = false;
           
           // A missing year is taken from the candidate's directory year, or else from the last
           // four characters of the name when they form a number from 2010 to 2060. A name ending
           // in 2015 with no directory year gets 2015; one ending in 1999 stays 0. The filled year
           // is written into the shared dataFile.
           if (pipe.year == 0) {
               pipe.year = mbeamYears[mbeamLoc];
               
               if (pipe.year == 0) {
                   try {
                       String yrStr = pipe.name.trim().substring(pipe.name.trim().length() - 4);
                       Integer i = new Integer(yrStr);
                       pipe.year = i;
                       if (pipe.year < 2010 || pipe.year > 2060) {
                           pipe.year = 0;
                       }
                   } catch (Exception e) {
                       pipe.year = 0;
                   }
               }
           }
           // If the year is still unknown the year test is skipped, so the file shows whatever
           // years are selected.
           if (pipe.year == 0) {
               allowAllYears = true; // year unknown so allow for any year to be selected
           }

           // if it is in our list of potential files, we do a final check on year and filter with common function 
           if (selectionFilter(pipe, filter, dataFile.type.MBEAM, allowAllYears) == false) {
               continue;
           }

           rowData[0] = pipe.name.trim();
           rowData[1] = pipe.year;
           rowData[2] = form.format(pipe.startKP);
           rowData[3] = form.format(pipe.endKP);
           rowData[4] = pipe.description;
           mbeamTableModel.addRow(rowData);
        }
              
        // add in the missing multibeam file not in the datalines already
        boolean newItems = false;
        for (int lp2 = 0; lp2 < mbeams.length; lp2++) {
            if (!mbeams[lp2].equals("used")) {
                newItems = true;
                rowData[0] = mbeams[lp2];
                rowData[1] = mbeamYears[lp2];
                rowData[2] = "";
                rowData[3] = "";
                rowData[4] = "";               
                mbeamTableModel.addRow(rowData);
                dataFile df = new dataFile(mbeams[lp2], dataFile.type.MBEAM);
                df.year = mbeamYears[lp2];
                dataFileList.files.datalines.add(df);
            }
        }
              
        // The file list is saved only when something was added to it.
        if (newItems) {
            dataFileList.files.save(); // add new mbeam files to pipeline list
        }
           
        // add in GeoTIFF files from the file list
        for (int lp = 0; lp < dataFileList.files.size(); lp++) {
            pipe = dataFileList.files.item(lp);
            // GeoTIFF entries go through the usual filter and share the multibeam columns.
            if (selectionFilter(pipe, filter, dataFile.type.GEOTIFF, allYears) == false) {
                continue;
            }
                                        
            if (pipe.year < lowYear) {
                lowYear = pipe.year;
            }

            rowData[0] = pipe.name.trim();
            rowData[1] = pipe.year;
            rowData[2] = form.format(pipe.startKP);
            rowData[3] = form.format(pipe.endKP);
            rowData[4] = pipe.description;
            mbeamTableModel.addRow(rowData);
        }
        return lowYear;
    }
    
    /**
     * Refills the video table from videoList.videos. A row passes when its filename or description
     * contains the search text, its description contains the chosen task (All means no task test),
     * its year row is selected unless all years are, and its filename is not in the selections.
     * The earliest year is taken over every video, before filtering.
     */
    private int populateVideoTable(String filter, boolean allYears) {
        String taskFilter;
        boolean filterPass, doFilter, doTaskFilter;
        videoFile video;
        int lowYear = thisYear;
        Object[] rowData = new Object[6];
        filter = filter.toLowerCase();    
       
        taskFilter = "";
        if (videoTaskSel.getSelectedItem() != null) {
            taskFilter = ((String)videoTaskSel.getSelectedItem()).toLowerCase();
            if (taskFilter == null) {
                taskFilter = "";
            }

            if (taskFilter.equals("all")) {
                taskFilter = "";
            }
        }        
        doFilter = filter.length() > 0;
        doTaskFilter = taskFilter.length() > 0;

        videoTableModel.setRowCount(0);

        // The table stays empty until a video list has been loaded.
        if (videoList.videos == null) {
            return lowYear;
        }
        
        for (int lp = 0; lp < videoList.videos.size(); lp++) {
            video = videoList.videos.item(lp);
            if (video.getYear() < lowYear) {
                lowYear = video.getYear();
            }
            
            filterPass = true;      
            
            if (doFilter) {
                if (!video.getFilename().toLowerCase().contains(filter) && !video.getDescription().toLowerCase().contains(filter)) {
                    filterPass = false;
                }
            }
            
            if (doTaskFilter) {
                if (!video.getDescription().toLowerCase().contains(taskFilter)) {
                    filterPass = false;
                }
            }            
                    
            if (allYears == false) {
                // The year becomes a row index through firstYear, as in the other tables.
                int yearRow = video.getYear() - firstYear;
                if (yearTable.isRowSelected(yearRow) == false) {
                    filterPass = false;
                }
            }    
                        
            for (int f = 0; f < selsTable.getRowCount(); f++) {
                if (selsTable.getValueAt(f, 1).toString().equals(video.getFilename())) {
                    filterPass = false;
                }
            }
            if (filterPass) {           
                rowData[0] = video.getFilename();
                rowData[1] = video.getYear();
                rowData[2] = video.getStartTime();
                
                // Camera numbers 0 to 3 map to these display names.
                switch (video.getCamera()) {
                    case 0:
                        rowData[3] = "port";
                    break;
                    case 1:
                        rowData[3] = "centre";
                    break;
                    case 2:
                        rowData[3] = "starboard";
                    break;
                    case 3: 
                        rowData[3] = "Blueview";
                    break;
                }
                
                rowData[4] = video.getDescription();
                rowData[5] = video.getChannel();
                videoTableModel.addRow(rowData);
            }
        }
        return lowYear;
    }

    /**
     * Builds the document index for the current asset and marks it loaded. It runs off the event
     * thread, either from the tab listener's thread or from setAsset's load, and changes only the
     * shared documentList, not any table.
     */
    public void loadDocumentIndex() {
        System.out.println("loading docs now");
        documentList.documents = new documentList(asset);         
        documentList.documents.readImagesDirectory(null);
        documentList.documents.loadList();           
        populatedDocsPane = true;     
    }
     
    /**
     * Refills the documents table with the same text, task and year tests as the video table, plus
     * the type selector. Rows already chosen are matched in the name @ description form that
     * selectAdocument writes. Returns the earliest year among the rows shown.
     */
    private int populateDocumentsTable(String filter, boolean allYears) {
        document doc;
        String taskFilter;
        boolean filterPass;
        int lowYear = thisYear;
        // Index into docTypeSel: 0 is All, and 1 to 8 follow the order the items were added, each
        // matched to a document type in the switch below.
        int docTypeFilter = docTypeSel.getSelectedIndex();
        Object[] rowData = new Object[5];
        filter = filter.toLowerCase();    

        int f;
        
        taskFilter = "";
        if (docTaskSel.getSelectedItem() != null) {
            taskFilter = ((String)docTaskSel.getSelectedItem()).toLowerCase();
            if (taskFilter == null) {
                taskFilter = "";
            }
            if (taskFilter.equals("all")) {
                taskFilter = "";
            }
        }
                
        docsTableModel.setRowCount(0);
        
        if (documentList.documents == null) {
            return lowYear;
        }
        
        for (int lp = 0; lp < documentList.documents.size(); lp++) {
            doc = documentList.documents.item(lp);
            int docYear = doc.getYear(); 
            filterPass = true;
            
            if (filter.length() > 0) {
                if (!doc.getName().toLowerCase().contains(filter) && !doc.getDesc().toLowerCase().contains(filter)) {
                    filterPass = false;
                }
            }
            
            if (taskFilter.length() > 0) {
                if (!doc.getDesc().toLowerCase().contains(taskFilter)) {
                    filterPass = false;
                }
            }            
                    
            if (allYears == false) {
                int yearRow = docYear - firstYear;
                if (yearTable.isRowSelected(yearRow) == false) {
                    filterPass = false;
                }
            }    
            
            if (docTypeFilter > 0) {
                switch (docTypeFilter) { 
                    case 1:
                        if (!doc.getType().equals(document.docType.image)) {
                            filterPass = false;
                        }
                    break;
                    case 2:
                        if (!doc.getType().equals(document.docType.document)) {
                            filterPass = false;
                        }
                    break;
                    case 3:
                        if (!doc.getType().equals(document.docType.spreadsheet)) {
                            filterPass = false;
                        }
                    break;
                    case 4:
                        if (!doc.getType().equals(document.docType.text)) {
                            filterPass = false;
                        }
                    break;
                    case 5:
                        if (!doc.getType().equals(document.docType.drawing)) {
                            filterPass = false;
                        }
                    break;
                    case 6:
                        if (!doc.getType().equals(document.docType.zip)) {
                            filterPass = false;
                        }
                    break;   
                    case 7:
                        if (!doc.getType().equals(document.docType.data)) {
                            filterPass = false;
                        }
                    break;        
                    case 8:
                        if (!doc.getType().equals(document.docType.html)) {
                            filterPass = false;
                        }
                    break;       
                }
            }
                        
            for (f = 0; f < selsTable.getRowCount(); f++) {
                // Document selections are stored as name, space, @, space, description, so the
                // same form is built here for the comparison.
                if (selsTable.getValueAt(f, 1).toString().equals(doc.getName() + " @ " + doc.getDesc())) {
                    filterPass = false;
                }
            }
            if (filterPass) {          
                if (docYear < lowYear) {
                    lowYear = docYear;
                }
                rowData[0] = doc.getName();
                rowData[1] = docYear;
                // A date of -1 means unknown. It is stored as a Date whose deprecated year field
                // is 70, which DateCellRenderer prints as unknown, while the column still sorts as
                // dates.
                if (doc.getDate() == -1) {
                    rowData[2] = new Date(70, 0, 1); // shown as unknown, sorts with the dates
                } else {
                    rowData[2] = new Date(doc.getDate());
                }
                rowData[3] = doc.getTypeName();
                rowData[4] = doc.getDesc();
                docsTableModel.addRow(rowData);
            }
        }
        return lowYear;
    }
    
    // find all the document descriptions and add them, sorted, to the selector
    public void populateDocumentTaskList() {
        // Collects the distinct descriptions of the rows now in the documents table into a sorted
        // list and refills docTaskSel with All first. The updatingDocs flag keeps the refill's
        // action events from refiltering the table.
        boolean found, added;
        String lastDesc, desc;
        lastDesc = "";
        updatingDocs = true;
        docTaskSel.removeAllItems();
        docTaskSel.setMaximumRowCount(50);
        
        Vector<String> list = new Vector<String>();

        for (int lp = 0; lp < docsTableModel.getRowCount(); lp++) {
            desc = (String)docsTable.getValueAt(lp, 4);
            // A description equal to the previous row's is skipped at once; any other is checked
            // against the whole list.
            if (!desc.equals(lastDesc)) {

                // see if it is already in the list
                found = false;
                for (int chk = 0; chk < list.size(); chk++) {
                    if (list.elementAt(chk).equals(desc)) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    added = false;
                    // Insertion sort by String.compareTo, which is case-sensitive, so capitals
                    // sort first: adding Beta to [Alpha, beta] gives [Alpha, Beta, beta].
                    for (int chk = 0; chk < list.size(); chk++) {
                        if (desc.compareTo(list.elementAt(chk)) < 0) {
                            list.insertElementAt(desc, chk);
                            added = true;
                            break;
                        }
                    }
                    if (added == false) {
                        list.addElement(desc);
                    }
                }
            }
            lastDesc = desc;
        }
        
        docTaskSel.addItem("All");
        for (int l = 0; l < list.size(); l++) {
            docTaskSel.addItem(list.elementAt(l));
        }
        // The selector returns to All. No refilter follows, because the flag is still set when
        // this event fires.
        docTaskSel.setSelectedIndex(0);
        updatingDocs = false;    
    }

    /**
     * Same as populateDocumentTaskList, but for the descriptions in column 4 of the video table
     * and for videoTaskSel, guarded by updatingVideos.
     */
    public void populateVideoTaskList() {
        boolean found, added;
        String lastDesc, desc;
        lastDesc = "";
        updatingVideos = true;
        videoTaskSel.removeAllItems();
        videoTaskSel.setMaximumRowCount(50);
       
        Vector<String> list = new Vector<String>();

        for (int lp = 0; lp < videoTableModel.getRowCount(); lp++) {
            desc = (String)videoTable.getValueAt(lp, 4);
            if (!desc.equals(lastDesc)) {

                // see if it is already in the list
                found = false;
                for (int chk = 0; chk < list.size(); chk++) {
                    if (list.elementAt(chk).equals(desc)) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    added = false;
                    for (int chk = 0; chk < list.size(); chk++) {
                        if (desc.compareTo(list.elementAt(chk)) < 0) {
                            list.insertElementAt(desc, chk);
                            added = true;
                            break;
                        }
                    }
                    if (added == false) {
                        list.addElement(desc);
                    }
                }
            }
            lastDesc = desc;
        }
        
        videoTaskSel.addItem("All");
        for (int l = 0; l < list.size(); l++) {
            videoTaskSel.addItem(list.elementAt(l));
        }
        videoTaskSel.setSelectedIndex(0);
        updatingVideos = false;
    }

    /**
     * Refills the structures table from the data sheets in dsList.dsList. Each sheet is tested on
     * its year row, on the search text against its long name and description, and on whether its
     * name is already selected. The earliest year counts every sheet.
     */
    private int populateStructsTable(String filter, boolean allYears) {
        boolean doFilter, filterPass;
        int lowYear = thisYear;
        dataSheet ds;
        Object[] rowData = new Object[3];
        doFilter = filter.length() > 0;
  
        structsTableModel.setRowCount(0);

        for (int lp = 0; lp < dsList.dsList.tellSize(); lp++) {
            filterPass = true;
            ds = dsList.dsList.getDatasheet(lp);
            if (ds.getYear() < lowYear) {
                lowYear = ds.getYear();
            }
            
            if (allYears == false) {
                int yearRow = ds.getYear() - firstYear;
                // If the row lookup throws, the sheet is left out.
                try {
                    if (yearTable.isRowSelected(yearRow) == false) {
                        filterPass = false;
                    }
                } catch (Exception e) {
                    filterPass = false;
                }
            }
            
            if (doFilter) {
                if (!ds.longname.toLowerCase().contains(filter) && !ds.description.toLowerCase().contains(filter)) {
                    filterPass = false;
                }
            }
            
            for (int f = 0; f < selsTable.getRowCount(); f++) {
                if (selsTable.getValueAt(f, 1).toString().equals(ds.name)) {
                    filterPass = false;
                }
            }
            
            if (filterPass) {
                rowData[0] = ds.name;
                rowData[1] = ds.longname;
                rowData[2] = ds.description;
                structsTableModel.addRow(rowData);
            }
        }
        return lowYear;
    }
        
    // returns true if this is valid data to place in the table at the top of the pane (events, xp, dts)
    public boolean selectionFilter(dataFile pipe, String filter, dataFile.type desiredType, boolean allYears) {
        // Shared test for file-list entries. The type must match exactly, the search text (already
        // lower case) must occur in the name or description, the year row must be selected unless
        // allYears is set, and the file must not already be selected. The first failing test
        // returns false.
        String xpSel;
        
        if (pipe.dataType != desiredType) {
            return false;
        }

        if (filter.length() > 0) {                    
            if (!pipe.name.toLowerCase().contains(filter) && !pipe.description.toLowerCase().contains(filter)) {
                return false;
            }
        }

        if (allYears == false) {
            // A year with no matching row, such as 0 for unknown, fails here when not every year
            // is selected. If the lookup throws, the entry also fails.
            int yearRow = pipe.year - firstYear;  
            try {
                if (yearTable.isRowSelected(yearRow) == false) {
                    return false; 
                }
            } catch (Exception e) {
                return false;
            }
        }
        xpSel = "";      
        // A profile set is identified by name and year together, because the same name can recur
        // in other years. A selected row abc with year 2012 gives abc2012, which blocks only the
        // file abc of 2012.
        if (desiredType == dataFile.type.XPS) {
            xpSel = pipe.name + pipe.year;                   
        }
        
        for (int f = 0; f < selsTable.getRowCount(); f++) {
            if (desiredType == dataFile.type.XPS) {
                if ((selsTable.getValueAt(f, 1).toString() + selsTable.getValueAt(f, 2).toString()).equals(xpSel)) {
                    return false; 
                }
            } else if (selsTable.getValueAt(f, 1).toString().equals(pipe.name)) {
                return false; 
            }
        }           
        return true;
    }
    
    // get a list of directories in the codebase (used in asset selection) and removes system folders etc
    // direct from filesystem
    public void getAssetNames() {
        // Each directory directly under the code base counts as an asset unless it is hidden or
        // matches the system, library or data folder names below. Names are kept in
        // case-insensitive order by inserting before the first larger item, and duplicates are
        // skipped.
        File fileDir = new File(dvCore.codebase);
        String[] dirList = fileDir.list();
        String dirName;
        
        assetSel.removeAllItems();
       
        for (int lp = 0; lp < dirList.length; lp++) {
            dirName = dirList[lp];
            File fl = new File(dvCore.codebase + dirName);
            
            if (fl.isDirectory() == false) {
                continue;
            }
            
            if (dirName.startsWith(".")) {
                continue;
            }
              
            // Some names match by prefix and others exactly, so an asset directory whose name
            // begins with one of the prefixes is left out too.
            if (dirName.startsWith("system")
                || dirName.startsWith("anomalies") || dirName.equals("de")
                || dirName.equals("bin") || dirName.startsWith("src") || dirName.startsWith("tags")
                || dirName.startsWith("qc") || dirName.startsWith("dsh") || dirName.startsWith("deliver")
                || dirName.endsWith("_lib") || dirName.startsWith("java") || dirName.startsWith("logs")
                || dirName.startsWith("trunk") || dirName.equals("services") || dirName.equals("META-INF")
                || dirName.startsWith("utils") || dirName.startsWith("webroot") || dirName.equals("icons")
                || dirName.startsWith("conf") || dirName.equals("com") || dirName.equals("profiles")
                || dirName.equals("doc") || dirName.equals("org") || dirName.equals("nl")
                || dirName.startsWith("META-INF") || dirName.startsWith("video") || dirName.startsWith("_vti")
                || dirName.startsWith("profiles") || dirName.startsWith("branches")
                || dirName.startsWith("documentation") || dirName.equals("dts") || dirName.equals("dav")
                || dirName.equals("db") || dirName.equals("mbeam") || dirName.startsWith("otherData")
                || dirName.startsWith("jwplayer") || dirName.startsWith("locks") || dirName.startsWith("hooks")
                || dirName.startsWith("events") || dirName.startsWith("structs") || dirName.equals("reports")
                || dirName.equals("tpds") || dirName.equals("geotiff") || dirName.equals("documents")
                || dirName.equals("workscope") || dirName.equals("uk") || dirName.startsWith("images")
                || dirName.startsWith("okio") || dirName.startsWith("okhttp") || dirName.startsWith("retrofit2")
                || dirName.startsWith("shapefiles") || dirName.startsWith("kpfiles")) {
                continue;
            }
                                         
            boolean duplicate = false;
            for (int check = 0; check < assetSel.getItemCount(); check++) {
                // Items are compared with equals, so names differing only in case both stay.
                if (assetSel.getItemAt(check).equals(dirName)) {
                    duplicate = true;
                }
            }
            
            if (duplicate) {
                continue;
            }

            boolean used = false;         
            int listSize = assetSel.getItemCount();
            
            for (int posn = 0; posn < listSize; posn++) {
                if ((dirName.compareToIgnoreCase((String)assetSel.getItemAt(posn))) < 0) {
                    used = true;
                    assetSel.insertItemAt(dirName, posn);
                    break;
                }
            }
            
            if (!used) {
                assetSel.addItem(dirName);    
            }
        }
        
        // The first item added is selected automatically, so this is the alphabetically first
        // asset, or null when none were found.
        asset = (String)assetSel.getSelectedItem();
    }
        
    /**
     * Adds the events row at this view index to the selections as Events, file name and Integer
     * year.
     */
    private void selectApipe(int index) {
        Object[] rowData = new Object[3];

        // adds item to the selections table
        rowData[0] = "Events";
        rowData[1] = eventsTable.getValueAt(index, 0);
        rowData[2] = eventsTable.getValueAt(index, 1);
        selsTableModel.addRow(rowData);
    }
    
   
    /**
     * Adds a profiles row as Profiles, name and Integer year. callViewer and callReportBuilder
     * later cast that year cell to Integer.
     */
    private void selectAprofile(int index) {
        Object[] rowData = new Object[3];
        
        rowData[0] = "Profiles";
        rowData[1] = xpTable.getValueAt(index, 0);
        rowData[2] = xpTable.getValueAt(index, 1);
    
        selsTableModel.addRow(rowData);
    }
    /**
     * Stores the file name and channel joined by @, and callViewer splits them again. abc.mp4@2
     * gives the name abc.mp4 and channel 2; the split takes the last character as the channel, so
     * it assumes a one-digit channel.
     */
    private void selectAvideo(int index) {
        Object[] rowData = new Object[3];

        rowData[0] = "Video";
        rowData[1] = videoTable.getValueAt(index, 0) + "@" + videoTable.getValueAt(index, 5);
        rowData[2] = videoTable.getValueAt(index, 1);
                
        selsTableModel.addRow(rowData);
    }
    
    /**
     * Stores name @ description, the form populateDocumentsTable compares against when it hides
     * chosen documents.
     */
    private void selectAdocument(int index) {
        Object[] rowData = new Object[3];

        rowData[0] = "Document";
        rowData[1] = docsTable.getValueAt(index, 0) + " @ " +  docsTable.getValueAt(index, 4);
        rowData[2] = docsTable.getValueAt(index, 1);
                
        selsTableModel.addRow(rowData);
    }
    
    /**
     * The year comes from the structures year selector as text, not from the table row.
     */
    private void selectAstructure(int index) {
        Object[] rowData = new Object[3];

        rowData[0] = "Structure";
        rowData[1] = structsTable.getValueAt(index, 0);
        rowData[2] = structYearSel.getSelectedItem() + "";
                
        selsTableModel.addRow(rowData);
    }
    
    /**
     * Multibeam and GeoTIFF rows are both stored under the Mbeam label.
     */
    private void selectAmultibeam(int index) {
        Object[] rowData = new Object[3];

        rowData[0] = "Mbeam";
        rowData[1] = mbeamTable.getValueAt(index, 0);
        rowData[2] = mbeamTable.getValueAt(index, 1);
                
        selsTableModel.addRow(rowData);
    }
    
    /**
     * DTS rows keep the file name and the year cell of the table.
     */
    private void selectAdts(int index) {
        Object[] rowData = new Object[3];
        
        rowData[0] = "DTS";
        rowData[1] = dtsTable.getValueAt(index, 0);
        rowData[2] = dtsTable.getValueAt(index, 1);
                
        selsTableModel.addRow(rowData);
    }

    /**
     * KP files carry no year, so the year cell is left empty.
     */
    private void selectAkpfile(int index) {
        Object[] rowData = new Object[3];
        
        rowData[0] = "KP file";
        rowData[1] = kpzTable.getValueAt(index, 0).toString();
        rowData[2] = "";
                
        selsTableModel.addRow(rowData);
    }

    /**
     * Switches to the asset chosen in assetSel. On the event thread it clears the selections and
     * the documents table. A background thread then loads the asset's data and, when done,
     * rebuilds every table and selector on the event thread.
     */
    public void setAsset() {
        int index;
        boolean loadDocsNow;
        asset = (String)assetSel.getSelectedItem();
        // Null arrives while the selector is being emptied or filled.
        if (asset == null) {
            return; // happens when assets loaded
        }
        populatedDocsPane = false;
        selsTableModel.setRowCount(0); // clear out any selections from last asset
        docsTableModel.setRowCount(0);
        
        // check tab selected to decide if we discover the names of documents
        index = tabs.getSelectedIndex();
        // Documents are indexed during the load only when their tab is open; otherwise the tab
        // listener indexes them on the first visit.
        loadDocsNow = tabs.getTitleAt(index).startsWith("Document");
                
        // The dashboard button appears only when structs/<asset>/dashboard.jpg exists under the
        // code base.
        File fl = new File(dvCore.codebase + "structs/" + asset + "/dashboard.jpg");
        dashboardBtn.setVisible(fl.exists());

        // load asset data quickly into memory or get a progress bar showing
        final Thread lastLoad = loadThread;
        // The new thread first waits for the previous load, so loads run one at a time and in
        // order. It reads the asset field when it runs, so if the asset is switched while it
        // waits, it loads the newer asset.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if (lastLoad != null) {
                        lastLoad.join(); // one load at a time
                    }
                } catch (InterruptedException e) {}
                ProgressMonitor pm = new ProgressMonitor(null, "Checking data", null, 0, 2500);
                pm.setMillisToPopup(10);             
                dataFile pipe;

                // Data sheets and anomalies are reset, then the file list loads while the progress
                // monitor is shown.
                dsList.dsList = null;
                dsList.dsList = new dsList(asset);
                anomList.clear();
                dataFileList.files.loadAsset(asset, pm, false, editMode);
                
                // Structure-type events files whose description is shorter than two characters
                // take the long name of the data sheet found for their name and year.
                for (int lp = 0; lp < dataFileList.files.size(); lp++) {
                    pipe = dataFileList.files.item(lp);
                    if (pipe.dataType != dataFile.type.EVENTS || pipe.description.length() >= 2 ||  
                            !pipe.surveyType.equals("Structure")) {
                        continue;
                    }
                    dataSheet ds = dsList.dsList.findByEventName(pipe.name.trim(), pipe.year);
                    if (ds != null) {
                        pipe.description = ds.longname;
                    }
                }
           
                videoList.videos = null;
                videoList.videos = new videoList(asset);
                videoList.videos.loadList();             
              
                if (populatedDocsPane == false && loadDocsNow) {
                    loadDocumentIndex();
                }
                
                // the tables and selectors are changed on the event thread
                try {
                    // findStructureYears changes a Swing combo box, so it runs on the event
                    // thread. invokeAndWait holds this thread until it has finished.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            findStructureYears();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (sqlServerFound) {
                    sqlTables = dvCore.getSQLtablelist(asset);
                }
  
                pm.close();
                try {
                    // The years are first reset to the full range from 1995 to now, all selected,
                    // so the fill applies no year test. The earliest year it returns then trims
                    // the list, with all rows selected again.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            firstYear = 1995;
                            setYearsAvailable(firstYear, thisYear);
                           
                            int minYear = populateDataTables( mainScreen.paneType.All);
                            setYearsAvailable(minYear, thisYear);         
                            populateVideoTaskList();
                            populateDocumentTaskList();
                            loadBookmarks();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };   

        // Stored before start, so the next setAsset call waits for this load.
        loadThread = t;
        t.start();
        
    }

    // add any bookmarks to drop down selector
    private void loadBookmarks() {
        // Reloads bookMarks and the selector from the asset's bookmarks.txt. The file holds a
        // name: line followed by data: type|file#year lines and an optional posn: line, repeated
        // for each bookmark. Lines of three characters or fewer are skipped. Selector entries take
        // a name: line from character 6 on, past the space after the colon.
        bookMarks = new Vector<String>();
        bkSel.removeAllItems();
        bkUpdating = true; // do not run updates based on changing selection
        String str;

        File fl =  new File(dvCore.codebase + asset + "/bookmarks.txt");
        // Without a file the list and the selector stay empty.
        if (!fl.exists()) {
            return;
        }
   
        try {
            FileReader fr = new FileReader(fl);
            BufferedReader reader = new BufferedReader(fr);

            // A continue inside a do-while jumps to the loop condition, so a null line ends the
            // loop there.
            do {
                str = reader.readLine();
                if (str == null || str.length() <= 3) {
                    continue;
                }
                bookMarks.addElement(str);
                if (str.startsWith("name:")) {
                    bkSel.addItem(str.substring(6));
                }
            } while (str != null);
            
            reader.close();
            fr.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error loading bookmarks.", "DataVerse", JOptionPane.ERROR_MESSAGE);
        }
        bkUpdating = false;
    }
    
    /**
     * Rewrites the whole bookmarks.txt from bookMarks, one line per entry. Failures only show a
     * message.
     */
    private void saveBookmarks() {
        try {
            FileWriter fw = new FileWriter(new File(dvCore.codebase + asset + "/bookmarks.txt"));

            for (int lp = 0; lp < bookMarks.size(); lp++) {
                fw.write(bookMarks.elementAt(lp) + "\n");
            }
            fw.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error saving bookmarks.", "DataVerse", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * One handler for every button and selector, chosen by the event source. Branches without a
     * return fall through to the later source tests, which cannot match the same source.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        // The null test skips the events fired while getAssetNames fills the selector during
        // construction.
        if (evt.getSource() == assetSel && dataFileList.files != null) {
            setAsset();
            return;
        }
        
        if (evt.getSource() == workScopeBtn) {
            workscopeDialog wsd = new workscopeDialog(asset, null);
            wsd.setVisible(true);
        }
      
        if (evt.getSource() == typeSel) {
            populateDataTables( mainScreen.paneType.All);
        }

        if (evt.getSource() == searchBtn || evt.getSource() == searchTxt) {
            populateDataTables( mainScreen.paneType.All);
        }
        

        // Adds every row of the visible tab, then rebuilds that tab so the added rows disappear
        // from it.
        if (evt.getSource() == addAllBtn) {
            if (tabs.getSelectedComponent() == eventsPane) {
                for (int lp = 0; lp < eventsTable.getRowCount(); lp++) {
                    selectApipe(lp);
                }
                populateDataTables( mainScreen.paneType.Events);
            } else if (tabs.getSelectedComponent() == xpPane) {
                for (int lp = 0; lp < xpTable.getRowCount(); lp++) {
                    selectAprofile(lp);
                }
                populateDataTables( mainScreen.paneType.XP);
            } else if (tabs.getSelectedComponent() == kpzPane) {
                for (int lp = 0; lp < kpzTable.getRowCount(); lp++) {
                    selectAkpfile(lp);
                }
                populateDataTables( mainScreen.paneType.KPZ);
            } else if (tabs.getSelectedComponent() == dtsPane) {
                for (int lp = 0; lp < dtsTable.getRowCount(); lp++) {
                    selectAdts(lp);
                }
                populateDataTables( mainScreen.paneType.DTS);
            } else if (tabs.getSelectedComponent() == videoPane) {
                for (int lp = 0; lp < videoTable.getRowCount(); lp++) {
                    selectAvideo(lp);
                }
                populateDataTables( mainScreen.paneType.Video);
            } else if (tabs.getSelectedComponent() == docsPane) {
                for (int lp = 0; lp < docsTable.getRowCount(); lp++) {
                    selectAdocument(lp);
                }
                populateDataTables( mainScreen.paneType.Documents);
            } else if (tabs.getSelectedComponent() == structsPane) {
                for (int lp = 0; lp < structsTable.getRowCount(); lp++) {
                    selectAstructure(lp);
                }
                populateDataTables( mainScreen.paneType.Structs);
            } else if (tabs.getSelectedComponent() == mbeamPane) {
                for (int lp = 0; lp < mbeamTable.getRowCount(); lp++) {
                    selectAmultibeam(lp);
                }
                populateDataTables( mainScreen.paneType.Mbeam);                
            }
        }
        
        if (evt.getSource() == addBtn) {
            addSelections();
        }
                
        // getSelectedRows is in ascending order, and each removal moves the later rows up by one,
        // so the remaining indices are lowered after each removal. With [1, 3] selected, removing
        // row 1 turns the list into [0, 2], and row 2 is the old row 3.
        if (evt.getSource() == removeBtn) {
            int [] sels = selsTable.getSelectedRows();
            
            for (int lp = 0; lp < sels.length; lp++) {
                selsTableModel.removeRow(sels[lp]);
                for (int lp2 = lp; lp2 < sels.length; lp2++) {
                    sels[lp2]--;
                }
            }
            populateDataTables( mainScreen.paneType.All);
        }
        
        if (evt.getSource() == clearBtn) {
            selsTableModel.setRowCount(0);
            populateDataTables( mainScreen.paneType.All);
        }
     
        // Year changes take effect here. The task lists are rebuilt because the visible rows have
        // changed.
        if (evt.getSource() == yearUpdateBtn) {    
            populateDataTables( mainScreen.paneType.All);
            populateVideoTaskList();
            populateDocumentTaskList();
        }
        
        // Selects every row, which also makes allYears true for the next fill.
        if (evt.getSource() == allYearsBtn) {           
            yearTable.getSelectionModel().setSelectionInterval(0, yearTableModel.getRowCount()-1);           
            populateDataTables( mainScreen.paneType.All);
            populateVideoTaskList();
            populateDocumentTaskList();
        }
        
        // The index sheet name uses the last two digits of the year: 2015 gives 115, then 15, so
        // index_15.dsh. Years whose result is below 10 get a leading zero.
        if (evt.getSource() == structTopBtn) {
            String structStr = "index_";
            int year = (Integer)structYearSel.getSelectedItem() - 1900;          
            if (year > 100) {
                year = year - 100;
            }
            if (year < 10) {
                structStr += "0";
            }
            structStr += year + ".dsh";

            dataSheet ds = dsList.dsList.getDatasheet(structStr);
            // A missing index sheet is created and registered only for the dp user, then looked up
            // again through the list.
            if (ds == null && dvCore.dpUser()) {
                ds = new dataSheet(asset, structStr);
                dsList.dsList.addDataSheet(ds);
                ds = dsList.dsList.getDatasheet(structStr);
            }
            if (ds != null) {
                structureContainer dsw = new structureContainer(asset, ds.getYear(), structStr, ds.longname);
                dsw.setVisible(true);
            } else {
                JOptionPane.showMessageDialog(this, "No index data sheet found for " 
                        + (Integer)structYearSel.getSelectedItem() + ".", "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }

        // When nothing is chosen, the rows highlighted in the visible tab are added first. The
        // other viewer buttons do the same.
        if (evt.getSource() == viewerBtn) {
            if (selsTable.getRowCount() == 0) {
                addSelections();
            }
            callViewer();
            return;
        }

        if (evt.getSource() == multiBtn) {
            if (selsTable.getRowCount() == 0) {
                addSelections();
            }
            callMultiViewer();
            return;
        }

        if (evt.getSource() == reportBtn) {
            if (selsTable.getRowCount() == 0) {
                addSelections();
            }        
            callReportBuilder();
        }

        if (evt.getSource() == helpBtn) {
            helpDialog hd = new helpDialog(false);
            hd.setLocationRelativeTo(null);
            hd.setVisible(true);
        }

        // Compares the trimmed user and password, each longer than one character, with every
        // user,password,level line. The first match's level picks the role; any other outcome
        // counts as an invalid login and sets guest.
        if (evt.getSource() == loginBtn) {
            loginDialog ld = new loginDialog();
            ld.setVisible(true);
            
            if (!ld.okPressed()) {
                return;
            }
            
            String user = ld.getUser().trim();
            String passwd = ld.getPasswd().trim();
            
            int ulevel = -1;
            if (user.length() > 1 && passwd.length() > 1) {
                for (int lp = 0; lp < passwords.size(); lp++) {
                    String[] bits = passwords.get(lp).split(",");
                    if (bits[0].trim().equals(user) && bits[1].trim().equals(passwd)) {     
                        Integer i = new Integer(bits[2].trim());
                        ulevel = i;
                        break;
                    }
                }
            }
            
            // Level 0 is guest, 1 is im and 2 is dp; only dp shows the Admin button.
            switch (ulevel) {
               case 0:
                   dvCore.setUser("guest");
                   adminBtn.setVisible(false);
                   JOptionPane.showMessageDialog(this, "Logged in as guest.", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
                break;
               case 1:
                   dvCore.setUser("im");
                   adminBtn.setVisible(false);
                   JOptionPane.showMessageDialog(this, "Logged in as integrity manager.", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
                break;
               case 2:
                   dvCore.setUser("dp");
                   adminBtn.setVisible(true);
                   JOptionPane.showMessageDialog(this, "Logged in as survey edit.", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
                break;
               default:
                   dvCore.setUser("guest");
                   adminBtn.setVisible(false);
                   JOptionPane.showMessageDialog(this, "Invalid login", "DataVerse", JOptionPane.ERROR_MESSAGE);
                 break; 
            }           
        }

        if (evt.getSource() == anomsBtn) {
            if (selsTable.getRowCount() == 0) {
                addSelections();
            }           
            callAnomalyScreen();
        }

        if (evt.getSource() == qcBtn) {
            if (selsTable.getRowCount() == 0) {
                addSelections();
            }
            callQCviewer();
        }
         
        if (evt.getSource() == dashboardBtn) {
            // When the client name from eCodes contains this text, the dashboard opens without an
            // asset; otherwise it opens for the current asset.
            if (eCodes.getClient().contains("remier")) {
                dashboardDialog dd = new dashboardDialog(this, null);
                dd.setVisible(true);
            } else {
                dashboardDialog dd = new dashboardDialog(this, asset);
                dd.setVisible(true);
            }
        }

        if (evt.getSource() == adminBtn) {
            adminDialog ad = new adminDialog(asset, this);
            ad.setLocationRelativeTo(null);
            ad.setVisible(true);
        }
        
        // editMode is cleared first, so only Survey edit leaves it on. The change affects cell
        // editing at once and the next asset load.
        if (evt.getSource() == editToggle) {
            editMode = false;
            switch (editToggle.getSelectedIndex()) {
               case 1:
                   dvCore.setUser("im");
                   adminBtn.setVisible(false);
                break;
               case 2:
                   dvCore.setUser("dp"); 
                   editMode = true;
                   adminBtn.setVisible(true);
                break;
               default:
                   dvCore.setUser("guest");
                   adminBtn.setVisible(false);
                 break; 
            }                
        }
        
        // Refilters only the video table. Events fired during a task list refill are ignored.
        if (evt.getSource() == videoTaskSel) {
            if (updatingVideos) {
                return;
            }
            boolean allYears = false;
            if (yearTableModel.getRowCount() == yearTable.getSelectedRowCount()) {
                allYears = true;
            }
            String filter = searchTxt.getText();
            if (filter != null) {
                filter = filter.toLowerCase().trim();
            } else {
                filter = "";
            }
  
            populateVideoTable(filter, allYears);
        }

        if (evt.getSource() == docTaskSel) {
            if (updatingDocs) {
                return;
            }
            String filter = searchTxt.getText();
            if (filter != null) {
                filter = filter.toLowerCase().trim();
            } else {
                filter = "";
            }
            boolean allYears = false;
            if (yearTableModel.getRowCount() == yearTable.getSelectedRowCount()) {
                allYears = true;
            }              
            populateDocumentsTable(filter, allYears);
        }
        
        // docTaskSel is null during construction, when docTypeSel's first item fires this event. A
        // type change refills the table, then rebuilds the task list from the rows shown.
        if (evt.getSource() == docTypeSel) {   
            if (updatingDocs || docTaskSel == null) {
                return;
            }
            String filter = searchTxt.getText();
             if (filter != null) {
                filter = filter.toLowerCase().trim();
            } else {
                filter = "";
            }
            boolean allYears = false;
            if (yearTableModel.getRowCount() == yearTable.getSelectedRowCount()) {
                allYears = true;
            }           
            populateDocumentsTable(filter, allYears);
            populateDocumentTaskList();
        }      

        if (evt.getSource() == bkDelBtn) {    
            deleteBookMark((String)bkSel.getSelectedItem());
        }
        if (evt.getSource() == bkAddBtn) {
            addBookMark();
        }
        
        // Ignored while code is refilling or setting bkSel.
        if (evt.getSource() == bkSel) {         
            if (!bkUpdating) {
                bookMarkSelected();
            }
        }
    }

    /**
     * Loads the bookmark chosen in bkSel. It clears the selections, finds the matching name: line,
     * and reads the data: and posn: lines after it until it meets any other line. It then rebuilds
     * every table, so the chosen files drop out of their lists.
     */
    private void bookMarkSelected() {
        String str;
        Object[] rowData = new Object[3];
        
        // Fewer than two lines cannot hold both a name line and a data line.
        if (bookMarks.size() < 2) {
            return;
        }
        bkStr = (String)bkSel.getSelectedItem();
        selsTableModel.setRowCount(0);
        populateDataTables( mainScreen.paneType.All);
        bookZoom = 0;
        bookN = 0;
        bookE = 0;
        
        for (int lp = 0; lp < bookMarks.size(); lp++) {
            if (!bookMarks.elementAt(lp).startsWith("name:")) {
                continue;
            }
            if (bookMarks.elementAt(lp).substring(6).equals(bkStr)) {
                while (true) {
                    lp++;
                    if (lp >= bookMarks.size()) {
                        break;
                    }
                    str = bookMarks.elementAt(lp);
                    // A data: line reads as type|file#year from character 6: data:
                    // Events|abc.evt#2012 gives type Events, file abc.evt and year 2012. Lines
                    // missing either separator are skipped.
                    if (str.startsWith("data:")) {
                        int separator = str.indexOf("|");
                        int separator2 = str.indexOf("#");
                        if (separator == -1 || separator2 == -1) {
                            continue;
                        }

                        String ftype = str.substring(6, separator);
                        String fname = str.substring(separator + 1, separator2);
                        rowData[0] = ftype;
                        rowData[1] = fname;
                       
                        // A year that does not parse leaves -1 for the directory lookup and an
                        // empty year cell.
                        int year = -1;
                        try { // observed to give errors, possibly due to old data
                            Integer i = new Integer(str.substring(separator2 + 1));
                            year = i;
                            rowData[2] = year;
                        } catch (Exception yr) {
                            rowData[2] = "";     
                        }                        
                        
                        // Events, KP, profile, GeoTIFF, DTS and multibeam entries are kept only if
                        // the file still exists in its directory for that year. Other types are
                        // added without a check.
                        boolean exists = true; // assume unknown
                        String dir = null;                       
                        if (ftype.equals("Events")) {
                            dir = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, year, null, false);
                        } else if (ftype.equals("KP file")) {
                            dir = dvCore.getDirectory(asset, dvCore.filetypes.KPZ, year, null, false);                           
                        } else if (ftype.equals("Profiles")) {
                            dir = dvCore.getDirectory(asset, dvCore.filetypes.XPS, year, null, false);                           
                        } else if (fname.endsWith(".tif")||fname.endsWith(".tiff")) {
                            dir = dvCore.getDirectory(asset, dvCore.filetypes.GEOTIFF, year, null, false);             
                        } else if (ftype.equals("DTS")) {
                             dir = dvCore.getDirectory(asset, dvCore.filetypes.DTS, year, null, false);
                        } else if (ftype.equals("Mbeam")) {
                             dir = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, null, false);
                        }
                         
                        if (dir != null) {
                            File fl = new File(dir + fname);
                            exists = fl.exists();
                        }

                        if (exists) {
                            selsTableModel.addRow(rowData);
                        }
                    } else if (str.startsWith("posn:")) {
                        String[] bits = str.substring(6).split(",");
                        Double d = new Double(bits[0].trim());
                        bookZoom = d;
                        d = new Double(bits[1].trim());
                        bookE = d;
                        d = new Double(bits[2].trim());
                        bookN = d;
                    } else {
                        break;
                    }
                }
            }
        }

        // All is one of the values, so every table is rebuilt, some of them more than once.
        for (paneType pane : paneType.values()) {
            populateDataTables(pane);
        }
    }

    /**
     * Removes the name: line for bkStr and every following line up to the next name: line, then
     * saves the file and reloads the selector.
     */
    private void deleteBookMark(String bkStr) {
        for (int lp = 0; lp < bookMarks.size(); lp++) {
            if (!bookMarks.elementAt(lp).startsWith("name:")) {
                continue;
            }
            if (bookMarks.elementAt(lp).substring(6).equals(bkStr)) {
                // Removing at lp moves the next line into lp, so the loop keeps removing at the
                // same index.
                do {
                    bookMarks.removeElementAt(lp);
                } while (lp < bookMarks.size() && !bookMarks.elementAt(lp).startsWith("name:"));
            }
        }
        saveBookmarks();
        loadBookmarks();
    }
    
    /**
     * Saves the current selections under a name asked for in a dialog. A cancelled dialog does
     * nothing and a blank name is refused. An existing bookmark with the same name is replaced.
     */
    private void addBookMark() {
        String bkStr, col2;
        int totalSels = selsTable.getRowCount();
        
        if (totalSels == 0) {
            JOptionPane.showMessageDialog(this, "No data selected.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        bkStr = JOptionPane.showInputDialog(this, "Bookmarks", " Bookmark name ", JOptionPane.INFORMATION_MESSAGE);
        if (bkStr == null) {
            return;
        }

        if (bkStr.trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Name too short.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        deleteBookMark(bkStr); // remove existing bookmark with same name

        col2 = "";     
        bookMarks.addElement("name: " + bkStr);
        // Each row becomes data: type|file#year, the form bookMarkSelected parses. A year cell
        // that cannot be read is stored empty.
        for (int lp = 0; lp < totalSels; lp++) {
            try {
                col2 = selsTable.getValueAt(lp, 2).toString();
            } catch (Exception tbl) {
                col2 = "";
            }
            
            bookMarks.addElement("data: " + selsTable.getValueAt(lp, 0).toString()
                    + "|" + selsTable.getValueAt(lp, 1).toString() + "#" + col2);
        }

        saveBookmarks();

        // The flag stops the new selection from reloading the bookmark just saved.
        bkUpdating = true;
        bkSel.addItem(bkStr);
        bkSel.setSelectedItem(bkStr);
        bkUpdating = false;
    }
    
    /**
     * Copies the highlighted rows of the visible tab into the selections and rebuilds that tab.
     * The highlighted rows are view indices, which is what the select methods expect.
     */
    private void addSelections() {
        int[] sels;

        if (tabs.getSelectedComponent() == eventsPane) {
            sels = eventsTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++) {
                selectApipe(sels[lp]);
            }
            populateDataTables( mainScreen.paneType.Events);
            return;
        }
        if (tabs.getSelectedComponent() == xpPane) {
            sels = xpTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++) {
                selectAprofile(sels[lp]);
            }
            populateDataTables( mainScreen.paneType.XP);
            return;
        }
                
        if (tabs.getSelectedComponent() == kpzPane) {
            sels = kpzTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++) {
                selectAkpfile(sels[lp]);
            }
            populateDataTables( mainScreen.paneType.KPZ);
            return;
        } 
        
        if (tabs.getSelectedComponent() == dtsPane) {
            sels = dtsTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++) {
                selectAdts(sels[lp]);
            }
            populateDataTables( mainScreen.paneType.DTS);
            return;
        }  
        
        if (tabs.getSelectedComponent() == videoPane) {
            sels = videoTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++) {
                selectAvideo(sels[lp]);
            }
            populateDataTables( mainScreen.paneType.Video);
            return;
        }      
        
        if (tabs.getSelectedComponent() == docsPane) {
            sels = docsTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++) {
                selectAdocument(sels[lp]);
            }
            populateDataTables( mainScreen.paneType.Documents);
            return;
        }  
        
        if (tabs.getSelectedComponent() == structsPane) {
            sels = structsTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++) {
                selectAstructure(sels[lp]);
            }
            populateDataTables( mainScreen.paneType.Structs);
            return;
        }      
        
        if (tabs.getSelectedComponent() == mbeamPane) {
            sels = mbeamTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++) {
                selectAmultibeam(sels[lp]);
            }
            populateDataTables( mainScreen.paneType.Mbeam);
            return;
        }        
    }
    
 
    // qcViewer load files selections
    private void callQCviewer() {
        // Opens the QC viewer with the chosen events, KP and profile files, matched by the start
        // of the type label; other types are ignored. Profiles are passed as year,name.
        int totalSels = selsTable.getRowCount();
        if (totalSels == 0) {
            JOptionPane.showMessageDialog(this, "No selections made!", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return;
        }

        qcViewer qcv = new qcViewer(asset);
        for (int f = 0; f < totalSels; f++) {
            String fname = selsTable.getValueAt(f, 1).toString();
            if (selsTable.getValueAt(f, 0).toString().startsWith("Event")) {
                qcv.addEventFile(fname);
            } else if (selsTable.getValueAt(f, 0).toString().startsWith("KP")) {
                qcv.addKPFile(fname);
            } else if (selsTable.getValueAt(f, 0).toString().startsWith("Profile")) {
                qcv.addXPFile(selsTable.getValueAt(f, 2).toString() + "," + fname);
            }
        }
        qcv.setVisible(true);
    }
        
    // anomSheet.java
    // adds in events / structures as selected. FILES ONLY, NO COORDINATES
    private void callAnomalyScreen() {
        // Opens the anomaly sheet for the chosen events and structures; any other type blocks it.
        // Loading runs on a new thread, and each structure row adds the events file named by its
        // data sheet.
        int evtNum = countSelections(dataFile.type.EVENTS);
        int dshNum = countSelections(dataFile.type.STRUCTS);
        
        if (selsTableModel.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No files selected.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (selsTable.getRowCount() != evtNum + dshNum) {
            JOptionPane.showMessageDialog(this, "Only events are allowed in this view.", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return;
        }
              
        Thread t = new Thread() {
            @Override
            public void run() {
                anomSheet as = new anomSheet(asset);

                as.init(); // set column widths etc
                // Progress counts the selections, and the monitor's parent is the sheet being
                // filled.
                ProgressMonitor pm = new ProgressMonitor(as, "Loading anomaly files", null, 0, selsTableModel.getRowCount());
                pm.setMillisToPopup(50);

                for (int lp = 0; lp < selsTableModel.getRowCount(); lp++) {
                    if (selsTable.getValueAt(lp, 0).toString().startsWith("Event")) {
                        as.addEventFile(selsTable.getValueAt(lp, 1).toString());
                    } else {
                        String dshName = selsTable.getValueAt(lp, 1).toString();
                        dataSheet ds = dsList.dsList.getDatasheet(dshName);
                        if (ds != null) {
                            as.addEventFile(ds.getEventFileName());
                        }                       
                    }
                    pm.setProgress(lp);
                }
                as.populateTable();
                pm.close();
                as.setLocationRelativeTo(null);
                as.setVisible(true);    
            }
        };
        t.start();      
    }
    
    // EventViewer / dtsViewer.java / multibeam / videoPlayer / data sheet viewer
    private void callViewer() {
        // Chooses a viewer from the types chosen. A lone profile set opens xpViewer. Any DTS row,
        // or two or more profile rows, leads to the DTS branch at the end. Otherwise the
        // multibeam, document, video and structure checks run in turn, each one returning, and
        // whatever remains opens the event visualiser.
        String mbeamFile1 = null;
        String mbeamFile2 = null;
        int totalSels = selsTable.getRowCount();
        int eventSels = countSelections(dataFile.type.EVENTS);
        int xpSels = countSelections(dataFile.type.XPS);
        int videoSels = countSelections(dataFile.type.VIDEO);
        int structSels = countSelections(dataFile.type.STRUCTS);
        int mbeamSels = countSelections(dataFile.type.MBEAM);
        int docSels = countSelections(dataFile.type.DOCUMENT);
        int dtsSels = countSelections(dataFile.type.DTS);
        
        if (totalSels == 0) {
            JOptionPane.showMessageDialog(this, "No selections made.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (xpSels == 1) {
            if (xpSels == 1 && totalSels == 1) {
                int year = (Integer)selsTable.getValueAt(0, 2);
                xpViewer xpv = new xpViewer(asset, year, (String)selsTable.getValueAt(0, 1));
                xpv.setLocationRelativeTo(null);
                xpv.setVisible(true);
                xpv.loadXPs(false);
                return;
            } else {
                if (dtsSels == 0) {
                    JOptionPane.showMessageDialog(this, "Please select a single cross profile set.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        }
              
        // True only when there are no DTS rows and no profile rows: with DTS at zero, the last
        // part reduces to having no profile rows.
        if (dtsSels <= 0 && xpSels <= 2 && (eventSels == totalSels || (dtsSels + xpSels <= 0))) {
            if (mbeamSels > 2) {
                JOptionPane.showMessageDialog(this, "Only two multibeam file may be selected.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // A lone multibeam file opens directly only when its name starts with blueview_,
            // ignoring case, and is passed as name|year. Other multibeam files need the position
            // that an event visualiser supplies.
            if (mbeamSels == totalSels && mbeamSels == 1) {
                String mbFile = (String)selsTable.getValueAt(0, 1);
                
                if (mbFile.toLowerCase().startsWith("blueview_")) {
                    mbFile += "|" + selsTable.getValueAt(0, 2);
                    multiBeamViewer mbv = new multiBeamViewer(asset, mbFile, null, 0, 0, 50, null, false, null);
                    mbv.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(this, "Multibeam files must be viewed from an event Visualiser "
                            + "as the E/N is required.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                }
                return;
            }
           
            // Documents must be the only type chosen. Each one is looked up by the text in column
            // 1 and its year, then opened through dvCore.openFile.
            if (docSels > 0) {
               if (docSels != totalSels) {
                   JOptionPane.showMessageDialog(this, "Please select ONLY document / image files.", "DataVerse", JOptionPane.ERROR_MESSAGE);
               } else {
                   String docName;
                   for (int lp = 0; lp < docSels; lp++) {
                       docName = (String)selsTable.getValueAt(lp, 1);
                       document doc = documentList.documents.findDocument(docName, (Integer)selsTable.getValueAt(lp, 2));
                       if (doc != null) {
                           dvCore.openFile(doc.getPath() + "/" + doc.getName());
                       }
                   }
               }
               return; // may have no documents selected where others types exist
            }
            
            // Accepts up to four videos and nothing else. Each row's text is split into file and
            // channel: abc.mp4@2 gives abc.mp4 and channel 2. The player gets the start time of
            // the last video found and the channel of the first row.
            if (videoSels > 0) {
                if (videoSels > 4 || totalSels != videoSels) {
                    JOptionPane.showMessageDialog(this, "Please select 4 or fewer videos and no other data types.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                } else {
                    Date startDate = new Date();
                    String str, v1Str, v2Str, v3Str, v4Str;
                    videoFile video;
                    int channel = 0;
                    
                    v1Str = null;
                    v2Str = null;
                    v3Str = null;
                    v4Str = null;
                    
                    str = (String)selsTable.getValueAt(0, 1);
                    try {
                        Integer i = new Integer(str.substring(str.length() - 1));
                        channel = i;
                    } catch (Exception v0) {
                        channel = 0;
                    }
                    str = str.substring(0, str.length() - 2);
                    video = videoList.videos.findVideo(str, channel);
                    if (video != null) {
                        v1Str = video.getDir() + "/" + video.getFilename();
                        startDate = video.getStartTime();
                    }
                    
                    if (videoSels > 1) {
                        str = (String)selsTable.getValueAt(1, 1);
                        video = videoList.videos.findVideo(str.substring(0, str.length() - 2), Integer.parseInt(str.substring(str.length() - 1)));
                        if (video != null) {
                            v2Str = video.getDir() + "/" + video.getFilename();
                            startDate = video.getStartTime();
                        }
                    }
                    
                    if (videoSels > 2) {
                        str = (String)selsTable.getValueAt(2, 1);
                        video = videoList.videos.findVideo(str.substring(0, str.length() - 2), Integer.parseInt(str.substring(str.length() - 1)));
                        if (video != null) {
                            v3Str = video.getDir() + "/" + video.getFilename();
                            startDate = video.getStartTime();
                        }
                    }
                    
                    if (videoSels > 3) {
                        str = (String)selsTable.getValueAt(3, 1);
                        video = videoList.videos.findVideo(str.substring(0, str.length() - 2), Integer.parseInt(str.substring(str.length() - 1)));
                        if (video != null) {
                            v4Str = video.getDir() + "/" + video.getFilename();    
                            startDate = video.getStartTime();
                        }
                    }
                    new videoPlayerMac(v1Str, v2Str, v3Str, v4Str, startDate, 0L, 0L, 0L, 0L, channel);                 
                }
                return;
            }
            
            // A single structure only. Data sheets marked for 3D open in the 3D view; others open
            // in the sheet container.
            if (structSels > 0) {
                if (structSels != 1 || totalSels != 1) {
                    JOptionPane.showMessageDialog(this, "Please select a single structure file.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                } else {
                    String structStr = (String)selsTable.getValueAt(0, 1);
                    dataSheet ds = dsList.dsList.getDatasheet(structStr);
                    if (ds != null) {
                        if (ds.is3DScreen()) {
                            structs3d str3D = new structs3d(asset, ds);
                            str3D.setVisible(true);
                        } else {
                            structureContainer dsw = new structureContainer(asset, ds.getYear(), structStr, ds.longname);                        
                            dsw.setVisible(true);
                        }
                    }
                }
                return;
            }
            
            // Remaining case: events, KP files and up to two multibeam files go to simpleView as
            // comma-separated lists. KP files are prefixed with asset/, multibeam files are given
            // as name|year, and any events file ending in .ris turns on riser mode.
            String eventFileList = "";
            String kpFileList = "";
            int evtSels = 0;
            int kpSels = 0;
            boolean riserMode = false;
            
            for (int f = 0; f < totalSels; f++) {               
                if (selsTable.getValueAt(f, 0).toString().startsWith("Event")) {
                    evtSels++;
                    if (evtSels > 1) {
                        eventFileList = eventFileList + ", ";
                    }
                    eventFileList += selsTable.getValueAt(f, 1).toString();
                    if (selsTable.getValueAt(f, 1).toString().endsWith(".ris")) {
                        riserMode = true;
                    }
                }
                if (selsTable.getValueAt(f, 0).toString().startsWith("KP")) {
                    kpSels++;
                    if (kpSels > 1) {
                        kpFileList = kpFileList + ", ";
                    }
                    kpFileList = kpFileList + asset + "/" + selsTable.getValueAt(f, 1).toString();
                }
                if (selsTable.getValueAt(f, 0).toString().startsWith("Mbeam")) {
                    if (mbeamFile1 == null) {
                        mbeamFile1 = selsTable.getValueAt(f, 1).toString() + "|" + selsTable.getValueAt(f, 2).toString();
                    } else {
                        mbeamFile2 = selsTable.getValueAt(f, 1).toString() + "|" + selsTable.getValueAt(f, 2).toString();
                    }
                }
            }
                                      
            simpleView vis = new simpleView(asset, eventFileList, kpFileList, mbeamFile1, mbeamFile2, true, 0f, "", false, riserMode, false);
            vis.setSize(1100, 580);
            // A bookmark's stored position is applied only when its zoom is above zero.
            if (bookZoom > 0) {
                vis.setPosition(bookE, bookN, bookZoom);
            }
            vis.setVisible(true);
        } else {
                    
            // DTS branch, run on a new thread. Each selection row is passed to dtsViewer as
            // Integer year and name, and the progress monitor's parent is an anomaly sheet.
            Thread t = new Thread() {
                @Override
                public void run() {
                    anomSheet as = new anomSheet(asset);
                    as.init(); //  init column widths etc

                
                    ProgressMonitor pm = new ProgressMonitor(as, "Loading DTS files", null, 0, totalSels);
                    pm.setMillisToPopup(50);

                    dtsViewer dts = new dtsViewer(asset);
                    for (int lp = 0; lp < totalSels; lp++) {
                        dts.addDatafile((Integer)selsTable.getValueAt(lp, 2), (String)selsTable.getValueAt(lp, 1));
                        pm.setProgress(lp);
                    }
                    pm.close();
                    dts.setVisible(true);
                }
                };
            t.start();
        }
    }   
        
    // multiViewer.java adds events to pane, passes in lowest start KP
    private void callMultiViewer() {
        // Opens the side-by-side viewer for events files only, starting at the lowest start KP
        // among the chosen files.
        int f;
        dataFile pipe;
        // A start value above the expected KPs. It stays at 10000 when no selected name is found
        // in the file list.
        double minKP = 10000;
        String eventFileList;
        viewHolder vis;     
        int numPanes = selsTable.getRowCount();
        if (selsTable.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No selections made.", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return;
        }    
        if (numPanes != countSelections(dataFile.type.EVENTS)) {
            JOptionPane.showMessageDialog(this, "Only event files are allowed in this view.", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // An OK_CANCEL dialog returns OK_OPTION, which has the same value as YES_OPTION, so
        // pressing OK continues.
        if (numPanes > 6) {
            int reply = JOptionPane.showConfirmDialog(this, "More than six panes may be awkward unless you have a huge screen.", "DataVerse", JOptionPane.OK_CANCEL_OPTION);
            if (reply != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // get minimum KP to start from
        for (f = 0; f < numPanes; f++) {     
            // Each name is looked up in the shared file list; names not found there do not lower
            // the start KP.
            pipe = dataFileList.files.findFile(selsTable.getValueAt(f, 1).toString(), -1, false);       
            if (pipe != null && pipe.startKP < minKP) {
                minKP = pipe.startKP; 
            }
        }
        
        eventFileList = "";
        for (f = 0; f < selsTable.getRowCount(); f++) {         
            if (selsTable.getValueAt(f, 0).toString().startsWith("Event")) {
                // Every row is an events file here, so a comma comes before each name after the
                // first.
                if (f > 0) {
                    eventFileList = eventFileList + ", ";
                }
                eventFileList += selsTable.getValueAt(f, 1).toString();
            }
        } 
        
        vis = new viewHolder(asset, eventFileList, (float)minKP);
        vis.setVisible(true);
   }
        
    // from selected data, count how many of a specific type as been choosen
    private int countSelections(dataFile.type type1) {
        // Counts selections whose type label contains the text for the given type. GEOTIFF counts
        // Mbeam rows, because no separate label exists, and KPZ matches the label KP file. Types
        // without a case count nothing.
        int matches = 0;
        String typeStr;

        for (int lp = 0; lp < selsTable.getRowCount(); lp++) {         
            typeStr = (String)selsTable.getValueAt(lp, 0);
            switch (type1) {
                case EVENTS:
                    if (typeStr.contains("Event")) {
                        matches++;
                    }
                    break;
                case XPS:
                    if (typeStr.contains("Profiles")) {
                        matches++;
                    }
                    break;
                case KPZ:
                    if (typeStr.contains("KP")) {
                        matches++;
                    }
                    break;
                case VIDEO:
                    if (typeStr.contains("Video")) {
                        matches++;
                    }
                    break;
                case STRUCTS:
                    if (typeStr.contains("Structure")) {
                        matches++;
                    }
                    break;
                case MBEAM:
                    if (typeStr.contains("Mbeam")) {
                        matches++;
                    }
                    break;
                case DOCUMENT:
                    if (typeStr.contains("Document")) {
                        matches++;
                    }
                    break;
                case GEOTIFF:
                    if (typeStr.contains("Mbeam")) {
                        matches++;
                    }
                    break;
                case DTS:
                    if (typeStr.contains("DTS")) {
                        matches++;
                    }
                    break;
                default:
                    break;
            }
        }
        return matches;
    }
   
    // find the UKOOA name to match the file
    public String lookupUKOOAname(String eventFile) {     
        // Returns the ukooaName of the first file-list entry whose name contains the given text,
        // or null when none does.
        dataFile pipe;
        for (int lp = 0; lp < dataFileList.files.size(); lp++)
        {
            pipe = dataFileList.files.item(lp);
            if (pipe.name.contains(eventFile)) {
                return pipe.ukooaName;
            }
      }
      return null;
    }
 
    // returns true if we must use the passwords (=/system/csl.tbl exists)
    private boolean usePasswords() {
        // Reports whether the gzip-compressed login table exists and fills passwords from it. Up
        // to 8192 decompressed bytes from a single read are split into lines. trim also strips the
        // unused zero bytes at the end of the buffer, since they sort below space. A read error
        // returns false, which hides the Login button.
        boolean found = false;
        File fl = new File(dvCore.codebase + "system/csl.tbl");
        
        found = fl.exists();
        if (found) {
            passwords = new Vector<String>();
            FileInputStream fis = null;
            GZIPInputStream gzipStream = null;
            try {
                byte[] inbuf = new byte[8192];
                fis = new FileInputStream(dvCore.codebase + "system/csl.tbl");

                BufferedInputStream myStream = new BufferedInputStream(fis);
			
                try {
                    gzipStream = new GZIPInputStream(myStream);
                    gzipStream.read(inbuf, 0, 8192);
                } catch (Exception e) {
                    return false;
                }	
                    
                String whole = new String(inbuf);
                String[] bits = whole.split("\n");
                for (int lp = 0; lp < bits.length; lp++) {
                    passwords.add(bits[lp].trim()); 
                }      
            } catch (Exception e) {
                return false;
            }
            // Errors while closing are ignored once the lines have been read.
            try {
                gzipStream.close(); 
                fis.close();
            } catch (Exception e) {} 
        }
        return found;
    }
    
    // reportBuilder.java
    private void callReportBuilder() {
        // adds events / xp / structures as selected. FILES ONLY, NO COORDINATES
        int evtNum = countSelections(dataFile.type.EVENTS);
        // Opens the report builder for events plus structures, or for profiles alone; any other
        // mix is refused. Profile mode is on when any profile is chosen. Loading runs on a new
        // thread, and each structure row adds its data sheet's events file.
        int xpNum = countSelections(dataFile.type.XPS);
        int dshNum = countSelections(dataFile.type.STRUCTS);
        int sels = selsTable.getRowCount();
        
        if (sels == 0) {
            JOptionPane.showMessageDialog(this, "No selections made!", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        if (sels != evtNum + dshNum && sels != xpNum) {
            JOptionPane.showMessageDialog(this, "Only event or XPs are allowed for this view.", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return;
        }
              
        Thread t = new Thread() {
            @Override
            public void run() {
                reportBuilder rd = new reportBuilder(asset, xpNum > 0);
                ProgressMonitor pm = new ProgressMonitor(rd, "Loading files", null, 0, selsTable.getRowCount());
                pm.setMillisToPopup(10);
                String dshName;
       
                for (int lp = 0; lp < sels; lp++) {
                    if (selsTable.getValueAt(lp, 0).toString().startsWith("Event")) {
                        rd.addEventFile(selsTable.getValueAt(lp, 1).toString());
                    } else if (selsTable.getValueAt(lp, 0).toString().startsWith("Profiles")) {
                        rd.addXPFile(selsTable.getValueAt(lp, 1).toString(), 
                                (Integer)selsTable.getValueAt(lp, 2));
                    } else {
                        dshName = selsTable.getValueAt(lp, 1).toString();
                        dataSheet ds = dsList.dsList.getDatasheet(dshName);
                        if (ds != null) {
                            rd.addEventFile(ds.getEventFileName());
                        }
                    }
                    pm.setProgress(lp);
                }
                rd.populateTable();
                pm.close();
                pm = null;
                rd.setVisible(true);
                rd = null;
            }
            };
         
        t.start(); // long process, run from new thread
    }

    /**
     * Returns the column-1 text of every Video row, each in file@channel form.
     */
    public Vector<String> getSelectedVideos() {
        Vector<String> vids = new Vector<String>();
        
        for (int lp = 0; lp < selsTable.getRowCount(); lp++) {
            if (selsTable.getValueAt(lp, 0).toString().startsWith("Video")) {
                vids.addElement(selsTable.getValueAt(lp, 1).toString());
            }
        }
        return vids;
    }

    /**
     * Copies the asset selector's items, in their sorted order.
     */
    public String[] getAssetList() {
        int items = assetSel.getItemCount();
        String[] assets = new String[items];
        
        for (int lp = 0; lp < items; lp++) {
            assets[lp] = (String)assetSel.getItemAt(lp);
        }
        return assets;
    }

    /**
     * Name of the last bookmark loaded, or null before any has been loaded.
     */
    public static String getBookMark() {
        return bkStr;
    }
    
    // if a bookmark is selected, this looks for any others with same name
    // beginning bookmarkname_#
    public static Vector getBookMarkList() {
        // Returns the selector names that equal the chosen bookmark or start with it plus _#. With
        // dive chosen, dive and dive_#2 match, but diver does not. Returns null when no bookmark
        // has been chosen.
        if (bkStr == null) {
            return null;
        }
        
        Vector results = new Vector();
        String str;
        
        for (int lp = 0; lp < bkSel.getItemCount(); lp++) {
            str = (String)bkSel.getItemAt(lp);
            if (str.startsWith(bkStr + "_#") || (str.equals(bkStr))) {
                results.add(str);
            }
        }
        return results;
    }

    // date shown as text in a table cell
    public class DateCellRenderer extends JLabel implements TableCellRenderer{
        /**
         * Renders Date cells as dd/MM/yy HH:mm:ss, with the same stripe and selection colours as
         * the other renderers.
         */
        public DateCellRenderer() {
            // A JLabel paints no background unless it is opaque, so without this the stripes would
            // not show.
            setOpaque(true); 
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object val, boolean selected, boolean focus, int row, int col) {

            if (selected) {
                setBackground(tableSelected);
                setForeground(Color.white);
            } else {
               if (row%2 == 0) {
                   setBackground(Color.white);
               } else {
                   setBackground(tableAlternate);
               }
               setForeground(Color.black);
            }
            
            TableModel tm = table.getModel();
            
            
            // The value argument is not used. The cell is read from the model after converting the
            // view row, which gives the same cell under any sort order.
            if (tm.getValueAt(table.convertRowIndexToModel(row), col) instanceof Date) {
                Date date = (Date)tm.getValueAt(table.convertRowIndexToModel(row), col);
                if (date != null) {
                    // The deprecated getYear counts from 1900, so 70 is the placeholder year set
                    // for unknown document dates. Any real date in that year also shows as
                    // unknown.
                    if (date.getYear() == 70) {
                        setText("unknown");
                    } else {
                        // A new formatter is made for each cell, so no formatter instance is
                        // shared between cells.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                        setText(sdf.format(date));
                    }
                } else {
                    setText("");
                }
            } else {
                // Values that are not Dates are shown as their text.
                try {
                  setText(tm.getValueAt(table.convertRowIndexToModel(row), col) + "");
                } catch (Exception e) {}
            }
            return this;
        }   
    }
}
