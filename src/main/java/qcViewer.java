/*
 * Builds a window that runs quality checks over queued event, KP and cross profile files and lists
 * each problem found as a row in a read-only, sortable six-column table. The caller queues files
 * with addEventFile, addKPFile and addXPFile before the user presses Execute. executeQC then
 * validates the Setup tab fields, stores them in prefs and starts a background thread. That thread
 * calls each loaded data object's own check routine, splits the semicolon-separated result
 * strings, and passes each group to addRow, which adds the row on the event thread. View opens a
 * viewer chosen by the selected row's Type column, and Export writes the table to an Excel, HTML
 * or CSV file.
 */
import data.KPfile;
import data.anomList;
import data.anomaly;
import data.dataSheet;
import data.dsList;
import data.eCodes;
import data.event;
import data.eventList;
import data.linkSpot;
import data.videoList;
import data.xprofileList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.dvCore;
import utils.prefs;

/**
 * The window is its own ActionListener, so one actionPerformed receives clicks from the three
 * bottom buttons, the Codes Setup button and the five video check boxes, and tells them apart by
 * event source.
 */
public class qcViewer extends javax.swing.JFrame implements ActionListener {

    private javax.swing.JTable table;
    /**
     * Holds the six result columns set up in the constructor; rows are only ever added through
     * addRow, and executeQC empties it before each run.
     */
    private javax.swing.table.DefaultTableModel tableModel;
    private javax.swing.JButton exportBtn;
    private javax.swing.JButton viewBtn;
    private javax.swing.JButton executeBtn;
    private javax.swing.JButton mandBtn;
    private javax.swing.JPanel resultsPane;
    private javax.swing.JPanel setupPane;
    private javax.swing.JTabbedPane tabs;

    private javax.swing.JCheckBox mandFieldChk;
    private javax.swing.JCheckBox anomPicChk;
    private javax.swing.JCheckBox anomEventChk;
    private javax.swing.JCheckBox dshChk;
    private javax.swing.JTextField kpGapTxt;
    private javax.swing.JTextField navVelTxt;
    private javax.swing.JTextField bathyJumpTxt;
    private javax.swing.JTextField kpToleranceTxt;
    private javax.swing.JTextField xpKPgapTxt;
    private javax.swing.JTextField xpMaxDoBTxt;
    private javax.swing.JTextField xpMaxDepthChangeTxt;
    private javax.swing.JTextField xpMinPtsTxt;
    private javax.swing.JCheckBox xpScanChk;
    private javax.swing.JCheckBox vidDoChk;
    private javax.swing.JCheckBox vidPortChk;
    private javax.swing.JCheckBox vidCentChk;
    private javax.swing.JCheckBox vidStbdChk;
    private javax.swing.JCheckBox vidFileChk;
    private javax.swing.JCheckBox vidAnyChk;
    private javax.swing.JComboBox vidType;
    
    /**
     * Background for odd view rows in the striped renderer; tableSelected below is the background
     * for the selected row.
     */
    private final Color tableAlternate = new Color(233, 233, 233);
    private final Color tableSelected = new Color(57, 105, 138);
    /**
     * Asset name passed to every data loader, directory lookup and viewer this window opens.
     */
    private String asset;
    /**
     * Only used as the model's starting column count, which is then cleared, and in addRow, where
     * numCols+3 gives the six slots that match the six headers.
     */
    private final int numCols = 3;
    /**
     * Names queued by addEventFile; the worker thread reads this Vector and the two below while it
     * runs.
     */
    private Vector<String> eventFiles;
    private Vector<String> kpFiles;
    /**
     * Each entry is "year,filename": the worker splits on the comma and parses the first part as
     * the year, and callViewer reads the first four characters as the year.
     */
    private Vector<String> xpFiles;
    /**
     * Static, so it is shared by every open window: once any window loads the mandatory codes,
     * later runs in any window skip the load until Codes Setup clears the flag.
     */
    private static boolean mandCodesLoaded = false;
    
    /**
     * Every Setup field and check box starts from its value in prefs, and the window opens on the
     * Setup tab so settings can be reviewed before Execute.
     */
    public qcViewer(String asst) {
        
        setTitle("DataVerse");
        setResizable(true);
        setSize(900,730);
        setMinimumSize(new Dimension(800, 730));
        // Each window opens at (100, 75) plus a random 0 to 99 pixels on each axis, since
        // (int)(100*random) yields 0..99.
        setLocation(100+(int)(100.0*Math.random()), 75+(int)(100.0*Math.random()));
        Insets margin = new Insets(0,0,0,0);        
        
        asset = asst;
        eventFiles = new Vector();
        kpFiles = new Vector();
        xpFiles = new Vector();
        
        // One GridBagLayout serves the frame and both panels; this works because the layout keeps
        // constraints per component and setConstraints clones c, so each later change to c affects
        // only the components set after it.
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);
        
        resultsPane = new javax.swing.JPanel();
        resultsPane.setLayout(gridBag);
        setupPane = new javax.swing.JPanel();
        setupPane.setLayout(gridBag);
        
        // The large weighty on this first cell lets the results table take almost all spare height
        // in its pane.
        c.weighty = 1000.0;
        c.weightx = 1.0;
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;

        table = new javax.swing.JTable();
        table.setFillsViewportHeight(true);
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // A new JTable has no rows, so the model starts empty.
        int numRows = table.getRowCount();
        tableModel = new javax.swing.table.DefaultTableModel(numRows, numCols) {
          @Override
          public java.lang.Class getColumnClass(int column) {
            Class returnValue;
            if ((column >= 0) && (column < getColumnCount())) {
              if(getRowCount() > 0) {
                returnValue = getValueAt(0, column).getClass();
              }
              else returnValue = Object.class;
            } else {
              returnValue = Object.class;
            }
            return returnValue;
          }

          @Override
          public boolean isCellEditable(int row, int column){
            return false;
          }
        };
        
        // Registered for Object, so it draws columns whose class resolves to Object or String; the
        // KP column reports Float and so is drawn by JTable's built-in Number renderer instead.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
          public Component getTableCellRendererComponent(JTable table,
              Object value, boolean isSelected, boolean hasFocus, int row, int column) {
              Component c = super.getTableCellRendererComponent(
              table, value, isSelected, hasFocus, row, column);
              if (!isSelected) {
                c.setForeground(Color.black);
                // The row parity uses the view row index, so the stripes stay regular after a
                // sort.
                c.setBackground(row % 2 == 0 ? Color.white : tableAlternate);
              } else {
                c.setForeground(Color.white);
                c.setBackground(tableSelected);
              }
          return c;
          }
        });

        RowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
        table.setRowSorter(sorter);
        // With auto-creation on, the setModel call below installs a fresh TableRowSorter for the
        // model, so header clicks sort over the final six columns.
        table.setAutoCreateRowSorter(true);
        table.getTableHeader().setReorderingAllowed(false);
        // Removes the numCols placeholder columns so the six named headers start at index 0;
        // addRow fills and callViewer reads the columns in exactly this order.
        tableModel.setColumnCount(0);
        tableModel.addColumn("Type");
        tableModel.addColumn("Filename");
        tableModel.addColumn("KP");
        tableModel.addColumn("Date");
        tableModel.addColumn("Event code");
        tableModel.addColumn("Error");
        table.setModel(tableModel);

        // Preferred widths for Type, Filename, KP, Date, Event code and Error, in that order.
        TableColumn tcol = table.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(50);
        tcol = table.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(120);
        tcol = table.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(70);
        tcol = table.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(150);
        tcol = table.getColumnModel().getColumn(4);
        tcol.setPreferredWidth(220);
        tcol = table.getColumnModel().getColumn(5);
        tcol.setPreferredWidth(290);
        
        JScrollPane scrollPane = new JScrollPane(table);
        // gridheight REMAINDER makes the scroll pane the last and only row of the results pane.
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(scrollPane, c);
        resultsPane.add(scrollPane);

        // Setup rows are built as label, field and unit label; gridwidth REMAINDER on a row's last
        // item ends the row, and gridwidth 1 starts the next one.
        JLabel l1 = new JLabel(" Event Parameters ");
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER; // end row 
        c.gridheight = 1;
        gridBag.setConstraints(l1, c);
        setupPane.add(l1);
        
        JLabel l1a = new JLabel(" Max. KP gap ");
        c.gridwidth = 1;
        gridBag.setConstraints(l1a, c);
        setupPane.add(l1a);
        
        // Each text field shows the prefs value as text; executeQC parses it back and stores it
        // only if every field parses.
        kpGapTxt = new JTextField(""+prefs.QCkpGapLimit);
        gridBag.setConstraints(kpGapTxt, c);
        setupPane.add(kpGapTxt);
        
        JLabel l1b = new JLabel("m");
        // A weightx of 100 on the unit label takes the spare width, leaving the label and field
        // columns narrow.
        c.weightx = 100.0;
        c.gridwidth = GridBagConstraints.REMAINDER; // end row 
        gridBag.setConstraints(l1b, c);
        setupPane.add(l1b);
        
        JLabel l2a = new JLabel(" Max. nav velocity ");
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.gridheight = 1;
        gridBag.setConstraints(l2a, c);
        setupPane.add(l2a);
        
        navVelTxt = new JTextField(""+prefs.QCmaxNavVel);
        gridBag.setConstraints(navVelTxt, c);
        setupPane.add(navVelTxt);
        
        JLabel l2b = new JLabel("m/s");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l2b, c);
        setupPane.add(l2b);
        
        JLabel l3a = new JLabel(" Max. bathy jump ");
        c.gridwidth = 1;
        c.gridheight = 1;
        gridBag.setConstraints(l3a, c);
        setupPane.add(l3a);
        
        bathyJumpTxt = new JTextField(""+prefs.QCmaxBathyJump);
        gridBag.setConstraints(bathyJumpTxt, c);
        setupPane.add(bathyJumpTxt);
        
        JLabel l3b = new JLabel("m");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l3b, c);
        setupPane.add(l3b);
        
        // When selected, executeQC loads the mandatory codes if needed and passes true to each
        // event file's doQC.
        mandFieldChk = new JCheckBox(" Do manadatory field checks",prefs.QCdoMandFields);
        c.gridwidth = 1;
        gridBag.setConstraints(mandFieldChk, c);
        setupPane.add(mandFieldChk);
        
        // Opens the codes spreadsheet; see actionPerformed for how the loaded flag is reset.
        mandBtn = new JButton("Codes Setup");
        gridBag.setConstraints(mandBtn, c);
        mandBtn.setMargin(margin);
        mandBtn.addActionListener(this);
        setupPane.add(mandBtn);
        
        JLabel lmend = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER; // end row 
        gridBag.setConstraints(lmend, c);
        setupPane.add(lmend);
        
        anomPicChk = new JCheckBox(" Check for missing anomaly pictures",prefs.QCdoAnomPics);
        c.gridwidth = GridBagConstraints.REMAINDER; // end row 
        gridBag.setConstraints(anomPicChk, c);
        setupPane.add(anomPicChk);

        // Unlike the other checks, this one always starts unchecked, and executeQC does not store
        // its state in prefs.
        anomEventChk = new JCheckBox(" Check all anomaly records have matching events", false);
        gridBag.setConstraints(anomEventChk, c);
        setupPane.add(anomEventChk);
        
        // The separators get a fixed 20 pixel height so each section heading has visible space
        // above it.
        JSeparator js1 = new JSeparator();
        js1.setMinimumSize(new Dimension(100, 20));
        js1.setPreferredSize(new Dimension(100, 20));
        gridBag.setConstraints(js1, c);
        setupPane.add(js1);
        
        dshChk = new JCheckBox(" Check data sheets",prefs.QCdoDSH);
        c.gridwidth = GridBagConstraints.REMAINDER; // end row 
        gridBag.setConstraints(dshChk, c);
        setupPane.add(dshChk);
        
        JSeparator js2b = new JSeparator();
        js2b.setMinimumSize(new Dimension(100, 20));
        js2b.setPreferredSize(new Dimension(100, 20));
        gridBag.setConstraints(js2b, c);
        setupPane.add(js2b);

        JLabel l4 = new JLabel(" KP File Parameters ");
        gridBag.setConstraints(l4, c);
        setupPane.add(l4);

        JLabel l4a = new JLabel(" KP vs E/N dist. tolerance ");
        c.gridwidth = 1;
        gridBag.setConstraints(l4a, c);
        setupPane.add(l4a);
        
        kpToleranceTxt = new JTextField(""+prefs.QCkpTolerance);
        gridBag.setConstraints(kpToleranceTxt, c);
        setupPane.add(kpToleranceTxt);
        
        JLabel l4b = new JLabel("%");
        c.weightx = 100.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l4b, c);
        setupPane.add(l4b);
        
        JSeparator js2 = new JSeparator();
        js2.setMinimumSize(new Dimension(100, 20));
        js2.setPreferredSize(new Dimension(100, 20));
        gridBag.setConstraints(js2, c);
        setupPane.add(js2);
        
        JLabel l5 = new JLabel(" Cross Profile Parameters ");
        gridBag.setConstraints(l5, c);
        setupPane.add(l5);

        JLabel l5a = new JLabel(" Max. KP gap ");
        c.gridwidth = 1;
        c.weightx = 1.0;
        gridBag.setConstraints(l5a, c);
        setupPane.add(l5a);
        
        xpKPgapTxt = new JTextField(""+prefs.QCxpKPgap);
        gridBag.setConstraints(xpKPgapTxt, c);
        setupPane.add(xpKPgapTxt);
        
        JLabel l5b = new JLabel("m");
        c.weightx = 100.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l5b, c);
        setupPane.add(l5b);
        
        JLabel l5c = new JLabel(" Max. depth of bury");
        c.gridwidth = 1;
        c.weightx = 1.0;
        gridBag.setConstraints(l5c, c);
        setupPane.add(l5c);

        xpMaxDoBTxt = new JTextField(""+prefs.QCxpMaxDoB);
        gridBag.setConstraints(xpMaxDoBTxt, c);
        setupPane.add(xpMaxDoBTxt);
        
        JLabel l5d = new JLabel("m");
        c.weightx = 100.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l5d, c);
        setupPane.add(l5d);

        JLabel l5e = new JLabel(" Max. ToP depth change ");
        c.gridwidth = 1;
        c.weightx = 1.0;
        gridBag.setConstraints(l5e, c);
        setupPane.add(l5e);
        
        xpMaxDepthChangeTxt = new JTextField(""+prefs.QCxpMaxDepthChange);
        gridBag.setConstraints(xpMaxDepthChangeTxt, c);
        setupPane.add(xpMaxDepthChangeTxt);
        
        JLabel l5f = new JLabel("m");
        c.weightx = 100.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l5f, c);
        setupPane.add(l5f);

        JLabel l5g = new JLabel(" Min. points per scan ");
        c.gridwidth = 1;
        c.weightx = 1.0;
        gridBag.setConstraints(l5g, c);
        setupPane.add(l5g);
        
        xpMinPtsTxt = new JTextField(""+prefs.QCxpMinPts);
        gridBag.setConstraints(xpMinPtsTxt, c);
        setupPane.add(xpMinPtsTxt);
        
        JLabel l5h = new JLabel("");
        c.weightx = 100.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l5h, c);
        setupPane.add(l5h);

        // Passed to each profile reader and to the profile doQC, so the scan data is read and
        // compared only when it is ticked.
        xpScanChk = new JCheckBox(" Check scan dat vs edited points (time consuming)",prefs.QCdoXPscans);
        c.gridwidth = 1;
        gridBag.setConstraints(xpScanChk, c);
        setupPane.add(xpScanChk);

        JLabel l5hh = new JLabel("");
        c.weightx = 100.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l5hh, c);
        setupPane.add(l5hh);
        
        JSeparator js3 = new JSeparator();
        js3.setMinimumSize(new Dimension(100, 20));
        js3.setPreferredSize(new Dimension(100, 20));
        gridBag.setConstraints(js3, c);
        setupPane.add(js3);

        JLabel lmend2 = new JLabel(" ");
        c.weightx = 1.0;
        gridBag.setConstraints(lmend2, c);
        setupPane.add(lmend2);

        JLabel l7 = new JLabel(" Video File Parameters ");
        gridBag.setConstraints(l7, c);
        setupPane.add(l7);
        
        // Has a listener so toggling it enables or disables the camera boxes and the quality combo
        // box.
        vidDoChk = new JCheckBox(" Check video coverage of selected event files by time",prefs.QCdoVideo);
        vidDoChk.addActionListener(this);
        c.gridwidth = GridBagConstraints.REMAINDER; // end row 
        gridBag.setConstraints(vidDoChk, c);
        setupPane.add(vidDoChk);
        
        vidAnyChk = new JCheckBox(" Any camera ",prefs.QCdoAnyCamera);
        c.weightx = 1.0;        
        gridBag.setConstraints(vidAnyChk, c);
        vidAnyChk.addActionListener(this);
        setupPane.add(vidAnyChk);

        vidPortChk = new JCheckBox(" Port camera ",prefs.QCdoPort);
        c.weightx = 1.0;        
        gridBag.setConstraints(vidPortChk, c);
        vidPortChk.addActionListener(this);
        setupPane.add(vidPortChk);
        
        vidCentChk = new JCheckBox(" Centre camera ",prefs.QCdoCentre);
        gridBag.setConstraints(vidCentChk, c);
        vidCentChk.addActionListener(this);
        setupPane.add(vidCentChk);
        
        vidStbdChk = new JCheckBox(" Starboard camera ",prefs.QCdoStbd);
        gridBag.setConstraints(vidStbdChk, c);
        vidStbdChk.addActionListener(this);
        setupPane.add(vidStbdChk);
        
        // Prefs may hold Any and a specific camera both selected; Any wins here, matching the rule
        // actionPerformed keeps while the window is open.
        if (vidAnyChk.isSelected()) {
            vidPortChk.setSelected(false);
            vidCentChk.setSelected(false);
            vidStbdChk.setSelected(false);
        }
        
        JLabel l8 = new JLabel(" Video quality to check for ");
        c.gridwidth = 1;        
        gridBag.setConstraints(l8, c);
        setupPane.add(l8);
        
        // Index 0, 1 and 2 are any, standard and high definition; the index is stored in
        // prefs.QCvidType and passed to doVideoQC. actionPerformed has no branch for this source,
        // so the events it fires, including those from addItem and setSelectedIndex, change
        // nothing.
        vidType = new JComboBox();
        vidType.addActionListener(this);
        vidType.addItem("Any definition");
        vidType.addItem("Standard Definition");
        vidType.addItem("High definition");
        // prefs.QCvidType must be 0, 1 or 2, because setSelectedIndex throws for an index outside
        // the three items.
        vidType.setSelectedIndex(prefs.QCvidType);
        gridBag.setConstraints(vidType, c);
        setupPane.add(vidType);

        JLabel l9 = new JLabel(" (videos should contain SD or HD in filename for this work) ");
        c.weightx = 10.0;        
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l9, c);
        setupPane.add(l9);
        
        vidFileChk = new JCheckBox(" Check video files exist on disc ", prefs.QCdoVidFiles);
        gridBag.setConstraints(vidFileChk, c);
        setupPane.add(vidFileChk);
        
        // An empty label with weighty 100 and the remaining height absorbs spare space below the
        // setup rows, keeping them packed at the top.
        JLabel l9a = new JLabel("");
        c.weightx = 1.0;
        c.weighty = 100.0;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(l9a, c);
        setupPane.add(l9a);
        
        // Sets the starting enabled state the same way the vidDoChk branch in actionPerformed
        // does.
        boolean enabled = vidDoChk.isSelected();
        vidPortChk.setEnabled(enabled);
        vidCentChk.setEnabled(enabled);
        vidStbdChk.setEnabled(enabled);
        vidAnyChk.setEnabled(enabled);
        vidType.setEnabled(enabled);
        
        tabs = new JTabbedPane();
        tabs.addTab("Results", resultsPane);
        tabs.addTab("Setup", setupPane);
        tabs.setSelectedComponent(setupPane);

        // Resets c for the frame's own layout: the tabs take the first row and nearly all the
        // height, and the buttons share the last row.
        c.weighty = 1000.0;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        gridBag.setConstraints(tabs, c);
        add(tabs);

        exportBtn = new JButton("Export");
        c.weighty = 1.0;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridwidth = 1;
        gridBag.setConstraints(exportBtn, c);
        exportBtn.setMargin(margin);
        exportBtn.addActionListener(this);
        add(exportBtn);

        viewBtn = new JButton(" View ");
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(viewBtn, c);
        viewBtn.setMargin(margin);
        viewBtn.addActionListener(this);
        add(viewBtn);

        // An empty label with weightx 100 between View and Execute pushes Execute to the right
        // edge.
        JLabel l12 = new JLabel();
        c.weightx = 100.0;
        gridBag.setConstraints(l12, c);
        add(l12);
        
        executeBtn = new JButton("Execute");
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(executeBtn, c);
        executeBtn.setMargin(margin);
        executeBtn.addActionListener(this);
        add(executeBtn);
    }
    
    /**
     * Each branch compares the event source with one component, and the sources are distinct, so
     * at most one branch does work per event.
     */
    @Override public void actionPerformed(java.awt.event.ActionEvent e) {
	if (e.getSource() == executeBtn) executeQC();
        if (e.getSource() == mandBtn) {
            // Opens the spreadsheet through dvCore.openFile and clears the loaded flag, so the
            // next Execute with mandatory checks on reloads the codes and picks up any edits.
            dvCore.openFile(dvCore.codebase+"system/MandatoryCodes.xls");
            mandCodesLoaded = false;
        }
        
        if (e.getSource()==exportBtn) {
            Date d = new Date();
            // Date.getYear counts years since 1900, so adding 1900 gives the calendar year passed
            // to the save dialog.
            int year = d.getYear()+1900;
            String filename = dvCore.getSaveFilename(asset, "Export Data", year, "Excel files, xls, CSV files, csv, HTML files, html");
            if (filename!=null) {
                // The format follows the chosen name's ending in lower case: "Report.XLS" goes to
                // Excel, a name ending in "html" to HTML, and anything else, ".htm" included, to
                // CSV.
                if (filename.toLowerCase().endsWith("xls")) reportBuilder.exportTableToExcel(filename, table, false);
                else if (filename.toLowerCase().endsWith("html")) reportBuilder.exportTableToHTML(filename, table, false);
                else reportBuilder.exportTableToCSV(filename, table, false);
            }
            // Hiding and then showing the frame again redisplays it after the save dialog closes,
            // whether or not a file was chosen.
            setVisible(false);
            setVisible(true);
        }

        if (e.getSource() == viewBtn) {
            callViewer();
        }
        
        if (e.getSource()==vidDoChk) {
            // The camera boxes and the quality combo box are usable only while video coverage
            // checking is on.
            boolean enabled = vidDoChk.isSelected();
            vidPortChk.setEnabled(enabled);
            vidCentChk.setEnabled(enabled);
            vidStbdChk.setEnabled(enabled);
            vidAnyChk.setEnabled(enabled);
            vidType.setEnabled(enabled);
        }
        
        // Any and the specific cameras exclude each other: ticking Any clears all three, and
        // ticking a camera clears Any. Unticking never selects anything, so all four may end up
        // clear, in which case no doVideoQC call is made.
        if (e.getSource()==vidAnyChk && vidAnyChk.isSelected()) {
            vidPortChk.setSelected(false);
            vidCentChk.setSelected(false);
            vidStbdChk.setSelected(false);
        }
        if (e.getSource()==vidPortChk && vidPortChk.isSelected()) {
            vidAnyChk.setSelected(false);
        }
        if (e.getSource()==vidCentChk && vidCentChk.isSelected()) {
            vidAnyChk.setSelected(false);
        }
        if (e.getSource()==vidStbdChk && vidStbdChk.isSelected()) {
            vidAnyChk.setSelected(false);
        }
    }

    /**
     * Parses the eight Setup fields in order and stops at the first that fails, showing a message
     * and leaving prefs untouched; only when all parse are the settings saved, the results cleared
     * and the worker started.
     */
    private void executeQC() {
        double kpGapLimit;
        final boolean checkAnomPics = anomPicChk.isSelected();
        try {
            // Double parsing accepts forms such as "12", "-0.5" or "1e2" and trims surrounding
            // spaces; an empty or non-numeric field throws and ends the run here.
            Double d = new Double(kpGapTxt.getText());
            kpGapLimit = d.doubleValue();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bav KP Gap value.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        double maxNavVel;
        try {
            Double d = new Double(navVelTxt.getText());
            maxNavVel = d.doubleValue();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bav nav velocity value.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        double maxBathyJump;
        try {
            Double d = new Double(bathyJumpTxt.getText());
            maxBathyJump = d.doubleValue();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bav bathy jump value.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        double kpTolerance;
        try {
            Double d = new Double(kpToleranceTxt.getText());
            kpTolerance = d.doubleValue();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bad KP Tolerance.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final double xpKPgap;
        try {
            Double d = new Double(xpKPgapTxt.getText());
            xpKPgap = d.doubleValue();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bad XP gap tolerance.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final double xpMaxDoB;
        try {
            Double d = new Double(xpMaxDoBTxt.getText());
            xpMaxDoB = d.doubleValue();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bad XP max. DoB.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }        
        final double xpMaxDepthChange;
        try {
            Double d = new Double(xpMaxDepthChangeTxt.getText());
            xpMaxDepthChange = d.doubleValue();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bad XP max. depth change.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }        
        final int xpMinPts;
        try {
            // Integer parsing does not trim and has no decimal point, so "3.5" or " 5" is
            // rejected.
            Integer i = new Integer(xpMinPtsTxt.getText());
            xpMinPts = i.intValue();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Bad XP min. scan points.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }        
        
        // The values are stored only after all eight have parsed, so a failed run leaves prefs as
        // they were; the anomaly-to-event box is not stored.
        prefs.QCkpGapLimit = kpGapLimit;
        prefs.QCmaxNavVel = maxNavVel;
        prefs.QCmaxBathyJump = maxBathyJump;
        prefs.QCdoMandFields = mandFieldChk.isSelected();
        prefs.QCdoAnomPics = anomPicChk.isSelected();
        prefs.QCkpTolerance = kpTolerance;
        prefs.QCxpKPgap = xpKPgap;
        prefs.QCxpMaxDoB = xpMaxDoB;
        prefs.QCxpMaxDepthChange = xpMaxDepthChange;
        prefs.QCxpMinPts = xpMinPts;
        prefs.QCdoXPscans = xpScanChk.isSelected();
        prefs.QCdoVideo = vidDoChk.isSelected();
        prefs.QCdoPort = vidPortChk.isSelected();
        prefs.QCdoCentre = vidCentChk.isSelected();
        prefs.QCdoAnyCamera = vidAnyChk.isSelected();
        prefs.QCdoStbd = vidStbdChk.isSelected();
        prefs.QCvidType = vidType.getSelectedIndex();
        prefs.QCdoVidFiles = vidFileChk.isSelected();
        prefs.QCdoDSH = dshChk.isSelected();
        
        // Persists the settings before any checking starts, so they are kept even if a check later
        // throws inside the worker.
        prefs.savePreferences();

        // Loaded on this thread before the worker starts, so event doQC calls see the codes; a
        // failed load shows its message, but the run still goes ahead.
        if (!mandCodesLoaded && mandFieldChk.isSelected()) loadMandatoryCodes();
        
        // Shows the Results tab and empties the table on the event thread before the worker
        // exists, so none of the new run's rows are cleared.
        tabs.setSelectedComponent(resultsPane);
        tableModel.setNumRows(0);
        
        // The checks run off the event thread so the window keeps repainting; rows reach the table
        // only through addRow. The worker reads the check boxes and the combo box as it goes, so
        // Setup changes made during a run affect files not yet checked.
        new Thread() {
          @Override public void run() {
            int done = 0;
            anomList anoms = null;
            String anomPicDir="";
            // The progress total counts only queued files, for example 2 event, 1 KP and 3 profile
            // files give 6. The anomaly and data sheet passes do not advance it.
            int totalFiles = eventFiles.size()+kpFiles.size()+xpFiles.size();
            qcViewer.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // A null parent lets the monitor pop up on its own; it decides and shows after 50 ms,
            // so even short runs show progress.
            ProgressMonitor pm = new ProgressMonitor(null, "Checking files", null, 0, totalFiles);
            pm.setMillisToDecideToPopup(50);
            pm.setMillisToPopup(50);
            for (int f=0; f<eventFiles.size(); f++) {
                String filename = eventFiles.elementAt(f);
                eventList el = new eventList(asset, filename);
                
                if (checkAnomPics) {
                    // Refreshed for each event file from the anomaly database for that file's type
                    // and year; while checkAnomPics is off, anoms stays null and the picture check
                    // is skipped.
                    anoms = anomList.getAnomDB(asset, el.getType(), el.getYear());
                    anomPicDir = el.getPictureDir();
                }
                
                for (int lp=0; lp<el.events.size(); lp++) {
                    event evt = el.item(lp);
                    // An event carrying load errors gets a row with its KP, formatted date and
                    // time, and code name.
                    if (evt.loadErrors != null) addRow("Events", filename, evt.kp, dvCore.niceDate(evt.dateTime)+" "+dvCore.niceTime(evt.dateTime), evt.code.longName(), "Load errors : "+evt.loadErrors);
                    if (checkAnomPics && anoms!=null && evt.isAnomaly()) {
                        anomaly anom = anoms.findAnom(el.getIdentifier(), evt.anomaly);
                        // Names are split on single spaces, trimmed and searched for in the event
                        // file's picture directory. For example, "p1.jpg p2.jpg" gives two
                        // lookups, and each name not found adds its own row. A value of two
                        // characters or fewer is treated as having no pictures.
                        if (anom!=null && anom.picNames!=null && anom.picNames.length()>2) {
                            String[] pics = anom.picNames.split(" ");
                            for (int pclp=0; pclp<pics.length; pclp++) 
                                if (dvCore.findPicture(anomPicDir, pics[pclp].trim(), true)==null) 
                                    addRow("Events", filename, evt.kp, dvCore.niceDate(evt.dateTime)+" "+dvCore.niceTime(evt.dateTime), evt.code.longName(), "missing picture "+pics[pclp]);
                        }
                    }
                }

                // doQC returns groups of four fields: KP, date, event code and message. For
                // example, "0.5;d;c;gap;0.9;d;c;jump" splits into eight parts and gives two rows,
                // at KP 0.5 and 0.9. The string must hold whole groups with a numeric first field,
                // and a result of two characters or fewer means no errors.
                String errStr = el.doQC(kpGapLimit, maxNavVel, maxBathyJump, mandFieldChk.isSelected());
                if (errStr.length()>2) {
                    String[] bits = errStr.split(";");
                    for (int lp=0; lp<bits.length; lp+=4) {
                        float kp = new Float(bits[lp]).floatValue();
                        addRow("Events", filename, kp, bits[lp+1], bits[lp+2], bits[lp+3]);
                    }
                }

                if (vidDoChk.isSelected()) {
                    if (vidAnyChk.isSelected()) {
                        // Camera 9 is passed for Any, and 0, 1 and 2 below for port, centre and
                        // starboard. Each selected camera is checked separately, and its results
                        // use the same four-field groups as doQC.
                        errStr = el.doVideoQC(9, vidType.getSelectedIndex());
                        if (errStr.length()>2) {
                            String[] bits = errStr.split(";");
                            for (int lp=0; lp<bits.length; lp+=4) {
                                float kp = new Float(bits[lp]).floatValue();
                                addRow("Events", filename, kp, bits[lp+1], bits[lp+2], bits[lp+3]);
                            }
                        }
                    }
                    if (vidPortChk.isSelected()) {
                        errStr = el.doVideoQC(0, vidType.getSelectedIndex());
                        if (errStr.length()>2) {
                            String[] bits = errStr.split(";");
                            for (int lp=0; lp<bits.length; lp+=4) {
                                float kp = new Float(bits[lp]).floatValue();
                                addRow("Events", filename, kp, bits[lp+1], bits[lp+2], bits[lp+3]);
                            }
                        }
                    }
                    if (vidCentChk.isSelected()) {
                        errStr = el.doVideoQC(1, vidType.getSelectedIndex());
                        if (errStr.length()>2) {
                            String[] bits = errStr.split(";");
                            for (int lp=0; lp<bits.length; lp+=4) {
                                float kp = new Float(bits[lp]).floatValue();
                                addRow("Events", filename, kp, bits[lp+1], bits[lp+2], bits[lp+3]);
                            }
                        }
                    }
                    if (vidStbdChk.isSelected()) {
                        errStr = el.doVideoQC(2, vidType.getSelectedIndex());
                        if (errStr.length()>2) {
                            String[] bits = errStr.split(";");
                            for (int lp=0; lp<bits.length; lp+=4) {
                                float kp = new Float(bits[lp]).floatValue();
                                addRow("Events", filename, kp, bits[lp+1], bits[lp+2], bits[lp+3]);
                            }
                        }
                    }
                }
                if (vidFileChk.isSelected()) {
                    // This check does not use the current event file, so it runs once per event
                    // file and adds its rows each time. Its groups have three fields: file name,
                    // date and message. KP is set to 0 and event code to "n/a".
                    errStr = videoList.videos.checkVideosExist();
                    if (errStr.length()>2) {
                        String[] bits = errStr.split(";");
                        for (int lp=0; lp<bits.length; lp+=3) {
                            addRow("Videos", bits[lp], 0.0f, bits[lp+1], "n/a", bits[lp+2]);
                        }
                    }
                }                
                // Drops the parsed event list and requests a collection before the next file is
                // loaded.
                el = null;
                System.gc();
                
                // The post-increment reports the count before this file, so the first file reports
                // 0 and the last reports totalFiles-1 until the monitor is closed.
                pm.setProgress(done++);
            }

            // check anomaly records all correspond to events
            if (anomEventChk.isSelected()) {
                // Loads the historical anomaly databases into anomList.anomDBs, then checks every
                // anomaly in each of them, not only those linked to the queued files.
                anomList.loadHistoricalAnomalies(asset);
                for (int lp=0; lp<anomList.anomDBs.size(); lp++) {
                    anomList anl = anomList.anomDBs.elementAt(lp);
                    for (int an=0; an<anl.getSize(); an++) {
                        // A null result means the anomaly has a matching event; any other result
                        // is the message shown in the row.
                        String errStr = anl.checkEventExists(an);
                        if (errStr!=null) {
                            anomaly anom = anl.getItem(an);
                            float ankp = 0;
                            try {
                                // The anomaly's KP is stored as text; if it does not parse, the
                                // row shows KP 0.
                                Float f = new Float(anom.kp);
                                ankp = f.floatValue();
                            } catch (Exception e) {
                            }
                            qcViewer.this.addRow("Anomalies", anl.getFileName(), ankp, "n/a", anom.anomCat, errStr);
                        }
                    }
                }
            }
            
            if (dshChk.isSelected()) {
                // Walks every data sheet in the global list, whether or not its event file was
                // queued.
                for (int dslp=0; dslp<dsList.dsList.tellSize(); dslp++) {
                    dataSheet ds = dsList.dsList.item(dslp);
                    String evtFile = ds.getEventFileName();
                    // A linked event file name longer than four characters is flagged unless it
                    // ends in lfs, sss, dat or str. For example, "x.abc" is flagged, while a null
                    // or short name is skipped.
                    if (evtFile!=null && evtFile.length()>4 && !evtFile.endsWith("lfs") && !evtFile.endsWith("sss") && !evtFile.endsWith("dat") && !evtFile.endsWith("str")) {
                        addRow("Data sheet", ds.name, 0.0f, "n/a", "n/a", "bad event file type "+ds.getEventFileName());
                    }
                    String picFile = ds.getBackgroundName();
                    if (picFile!=null && picFile.length()>4) {
                        // The background is looked up in the drawing directory for the sheet's
                        // year, joined with the sheet's picname.
                        String path = dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, ds.getYear(), "", false);
                        File dfl = new File(path+ds.picname);
                        if (!dfl.exists()) {
                            addRow("Data sheet", ds.name, 0.0f, "n/a", "n/a", "background file missing "+ds.getBackgroundName());
                        }
                    }
                    if (ds.links!=null) {
                        for (int hlp=0; hlp<ds.links.size(); hlp++) {
                            linkSpot lspot = ds.links.elementAt(hlp);
                            boolean badLink = false;
                            if (lspot.destination!=null) {
                                if (lspot.destination.startsWith("directory:")) {
                                    // Strips the ten-character "directory:" prefix to get the path
                                    // to test.
                                    String dest = lspot.destination.substring(10);
                                    // A colon as the second character marks a drive-letter path
                                    // such as "C:\dir", which is tested as given. This test needs
                                    // at least two characters in the path.
                                    if (dest.substring(1,2).contains(":")) {
                                        File dfl = new File(dest);
                                        badLink = !dfl.exists();
                                    }
                                    else {
                                        // A relative directory is tried first under the sheet
                                        // year's image "structs" directory and then under the
                                        // directory returned for year -1; the link is bad only if
                                        // both are missing.
                                        String path = dvCore.getDirectory(asset, dvCore.filetypes.IMAGE, ds.getYear(), "structs", true)+dest;
                                        File dfl = new File(path);
                                        badLink = !dfl.exists();
                                        if (badLink) {
                                            path = dvCore.getDirectory(asset, dvCore.filetypes.IMAGE, -1, "structs", true)+dest;
                                            dfl = new File(path);
                                            badLink = !dfl.exists();
                                        }
                                    }
                                }
                                else if (dvCore.isDatasheet(lspot.destination)) {
                                    // A destination that dvCore identifies as a data sheet is bad
                                    // when no data sheet with that name is in the list.
                                    if (dsList.dsList.getDatasheet(lspot.destination)==null) badLink = true;
                                } 
                                else {
                                    if (lspot.destination.substring(1,2).contains(":")) {
                                        File dfl = new File(lspot.destination);
                                        badLink = !dfl.exists();
                                    }
                                    else {
                                        // Other relative destinations are resolved under
                                        // codebase/structs/asset.
                                        String path = dvCore.codebase+"structs/"+asset+"/"+lspot.destination;
                                        File dfl = new File(path);
                                        badLink = !dfl.exists();
                                    }
                                }
                                if (badLink) {
                                    addRow("Data sheet", ds.name, 0.0f, "n/a", "n/a", "bad link destination "+lspot.destination);
                                }
                            }
                        }
                    }
                }
            }
            dsList.dsList.save(2018);
            
            for (int f=0; f<kpFiles.size(); f++) {
                String filename = kpFiles.elementAt(f);
                KPfile kpz = new KPfile(asset, filename);
                // KP file results come in pairs: KP and message. For example, "2.1;offset" gives
                // one row at KP 2.1. Date and event code are "n/a".
                String errStr = kpz.doQC(kpTolerance);
                kpz = null;
                if (errStr.length()>2) {
                    String[] bits = errStr.split(";");
                    for (int lp=0; lp<bits.length; lp+=2) {
                        float kp = new Float(bits[lp]).floatValue();
                        addRow("KPZ", filename, kp, "n/a", "n/a", bits[lp+1]);
                    }
                }
                System.gc();
                
                // Continues the same counter after the event files, so progress keeps rising
                // across both file kinds.
                pm.setProgress(done++);
            }
            
            for (int f=0; f<xpFiles.size(); f++) {
                // The queued entry "year,filename" supplies the year that picks the profile
                // directory and is passed to the reader.
                String[] bits = xpFiles.elementAt(f).split(",");
                String filename = bits[1];
                int year = new Integer(bits[0]).intValue();
                String dirName = dvCore.getDirectory(asset, dvCore.filetypes.XPS, year, "", false);
                xprofileList xps = new xprofileList();
                // The reader is chosen by case-insensitive extension: .cr2 or .xp each have their
                // own reader, and any other name is read by readTPDSfile.
                if (filename.toLowerCase().endsWith(".cr2")) xps.readSitrasXPs(dirName+filename, year, xpScanChk.isSelected());
                else if (filename.toLowerCase().endsWith(".xp")) xps.readVisualSoft(dirName, filename, year, xpScanChk.isSelected());
                else xps.readTPDSfile(dirName, filename, year, false, xpScanChk.isSelected(), false);
                // Profile results come in KP and message pairs, like the KP file results, and each
                // pair becomes one "Profiles" row.
                String errStr = xps.doQC(xpKPgap, xpMaxDoB, xpMaxDepthChange, xpMinPts, xpScanChk.isSelected());
                xps = null;
                if (errStr.length()>2) {
                    bits = errStr.split(";");
                    for (int lp=0; lp<bits.length; lp+=2) {
                        float kp = new Float(bits[lp]).floatValue();
                        addRow("Profiles", filename, kp, "n/a", "n/a", bits[lp+1]);
                    }
                }
                System.gc();
                
                pm.setProgress(done++);
            }
            // Closes the monitor and restores the cursor that was set to waiting when the worker
            // started.
            pm.close();
            qcViewer.this.setCursor(Cursor.getDefaultCursor());
          }
        }.start();
    }

    /**
     * Sets the shared flag only on success, so after a failure the next Execute with mandatory
     * checks on tries the load again.
     */
    private void loadMandatoryCodes() {
        boolean success = eCodes.loadMandatoryCodes(dvCore.codebase+"system/MandatoryCodes.xls");
        if (!success) {
            mandCodesLoaded = false;
            JOptionPane.showMessageDialog(this, "Error loading system/MandatoryCodes.xls", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        mandCodesLoaded = true;
    }

    /**
     * Names are appended without a duplicate check, so a file queued twice is checked twice; the
     * worker reads the list while it runs.
     */
    public void addEventFile(String filename) {
        eventFiles.add(filename);
    }

    public void addKPFile(String filename) {
        kpFiles.add(filename);
    }

    /**
     * The entry must be "year,filename" with a four-digit year first, as both the worker and
     * callViewer parse it.
     */
    public void addXPFile(String filename) {
        xpFiles.add(filename);
    }

    /**
     * The column order here must match the header order set in the constructor. The KP is boxed to
     * Float, which getColumnClass reports for column 2 and callViewer casts back. The worker's rows
     * are added on the event thread, in the order found.
     */
    private void addRow(String ftype, String fname, float kp, String date, String eventCode, String errStr) {
        // Built on the calling thread and handed whole to the event thread; numCols+3 gives the
        // six slots.
        Object[] obj = new Object[numCols+3];
        obj[0] = ftype;
        obj[1] = fname;
        obj[2] = kp;
        obj[3] = date;
        obj[4] = eventCode;
        obj[5] = errStr;
        // Queues the model update on the event thread, so rows from the worker appear in the order
        // they were found.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tableModel.addRow(obj);
            }
        });
    }
    
    /**
     * Opens a viewer for the selected row based on its Type column: Events and KPZ rows open a
     * data sheet or simpleView, Profiles rows open xpViewer, and other types do nothing.
     */
    private void callViewer() {
        String pipeName="";
        String kpzName="";
        boolean pipeMode = true;
        // getSelectedRow and JTable.getValueAt both work in view indexes, so after a sort the
        // values still come from the selected row.
        int row = table.getSelectedRow();
        if (row==-1) {
            JOptionPane.showMessageDialog(null, "No row selected", "DataVerse", JOptionPane.WARNING_MESSAGE);
            setVisible(false);
            setVisible(true);
            return;
        }
        String fType = (String)table.getValueAt(row, 0);
        String fName = (String)table.getValueAt(row, 1);

        if (fType.equals("Events")) {
            // Events rows open in pipe mode with the file as pipeName; KPZ rows switch pipe mode
            // off and pass the file as asset/filename.
            pipeName = fName;
        }
        else if (fType.equals("KPZ")) {
            pipeMode = false;
            kpzName = asset+"/"+fName;
        }
        if (fType.equals("Events") || fType.equals("KPZ")) {
            // For a .str file, the matching data sheet is opened in 3D or as a structure window,
            // and the method returns. If no sheet is found or anything throws, control falls
            // through to simpleView.
            if (fName.endsWith(".str")) {
                try {
                    int year = -1;
                    String dt = (String)table.getValueAt(row, 3); // dd/MM/yyyy HH:mm:ss or n/a
                    // A date such as "dd/MM/yyyy HH:mm:ss" gives yyyy from characters 6 to 9;
                    // "n/a" is too short, so the year stays -1 for the lookup.
                    if (dt.length()>9) year = new Integer(dt.substring(6,10)).intValue();
                    dataSheet ds = dsList.dsList.findByEventName(fName, year);
                    if (ds!=null) {
                        if (ds!=null) {
                            if (ds.is3DScreen()) {
                                structs3d str3D = new structs3d(asset, ds);
                                str3D.setVisible(true);
                            }
                            else {
                                structureContainer dsw = new structureContainer(asset, ds.getYear(), ds.name, ds.longname);
                                dsw.setVisible(true);
                            }
                        }
                        return;
                    }
                }
                catch (Exception e) {
                }
            }
            
            // Events and KPZ rows always hold a Float in column 2, from addRow, so this cast
            // succeeds; the KP is passed to the viewer.
            float kp = ((Float)table.getValueAt(row, 2)).floatValue();
            // Files ending in .ris are opened in riser mode.
            boolean riserMode = fName.endsWith(".ris");
            simpleView vis = new simpleView(asset, pipeName, kpzName, null, null, true, kp, "", pipeMode, riserMode, false);
            vis.setSize(1000,580);
            vis.setVisible(true);
        }
        else if (fType.equals("Profiles")) {
            // Starts from 2015 and takes the year from the first four characters of any queued
            // entry containing the file name; if several entries match, the last one's year is
            // used.
            int year = 2015;
            for (int lp=0; lp<xpFiles.size(); lp++) if (xpFiles.elementAt(lp).contains(fName)) {
                Integer I = new Integer(xpFiles.elementAt(lp).substring(0,4));
                year = I.intValue();
            }
            xpViewer xpv = new xpViewer(asset);
            xpv.setLocationRelativeTo(null);
            xpv.setVisible(true);
            // The profiles are loaded after the viewer is shown, at the KP of the selected row.
            xpv.loadXPs(fName, year, ((Float)table.getValueAt(row, 2)).floatValue(), true);
        }
    }
}
