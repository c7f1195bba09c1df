/*
 * Builds the main window: a directory chooser at the top, tabbed tables of event/GPS files and
 * videos, a selections table on the right and a row of function buttons at the bottom. Choosing a
 * directory calls setAsset, which loads that directory's data sheets, event file list and video
 * list on a background thread and then has populateDataTables refill both tables from the shared
 * static lists dataFileList.files and videoList.videos. Double-clicks and the add buttons copy
 * rows into selsTable, and the function buttons read selsTable to decide which files to view,
 * report, rename, delete, merge or upload. Edits to description, start time or link cells are
 * written back to the index files at once.
 */
import com.formdev.flatlaf.FlatIntelliJLaf;

import data.anomList;
import data.dataFile;
import data.dataFileList;
import data.dataSheet;
import data.dsList;
import data.eCodes;
import data.event;
import data.eventList;
import data.videoFile;
import data.videoList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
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
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.DateFormatter;

import utils.dvCore;
import utils.prefs;
import utils.videoPlayer;
import utils.videoPlayerMac;

/**
 * The panel is the ActionListener for every button and for the directory combo box, so
 * actionPerformed tells them apart by comparing the event source with each field.
 */
public class goProMain extends JPanel implements ActionListener{
    // Main program
    private JPanel topPane;
    private JPanel tabbedPane;      // data view table and data selections table
    private JPanel rightPane;       // data selection buttons
    private JPanel bottomPane;      // function buttons
    /**
     * Shown in the title label and handed to dvCore.setupLogging when the panel is built.
     */
    public static final String version = "V.22h29";      // program version
    /**
     * Name of the selected data directory under dvCore.codebase. It is set to an empty string by
     * getAssetNames and to the combo box choice by setAsset, and it is passed to every loader,
     * dialog and getDirectory call that works on the current directory.
     */
    private String asset;           // current asset selection
    /**
     * Static so the anonymous topPane painter can reach it. It stays null when both the class-path
     * lookup and the file fallback fail, and the painter then draws nothing.
     */
    private static Image backImage = null;      // background image
    /**
     * Light grey used by every renderer in this panel for odd rows, so the tables share one
     * striping pattern.
     */
    private final Color tableAlternate = new Color(233,233,233);
    /**
     * Background for selected rows in all renderers, drawn with white text.
     */
    private final Color tableSelected = new Color(57,105,138);

    // Top pane - asset selection and new asset creation
    private JComboBox assetSel;

    // Tabbed pane, events, video
    private JTabbedPane tabs;
    private JPanel eventsPane, videoPane;
    private JTable eventsTable, videoTable;
    private JScrollPane eventsScroll, videoScroll;
    private DefaultTableModel eventsTableModel, videoTableModel;

    // Right hand pane components, datatype selections
    private JButton addBtn, removeBtn, clearBtn, addAllBtn;
    /**
     * Column 0 holds the type label ("Events" or "Video") and column 1 the file name; video names
     * carry a two-character channel suffix. Every function button reads its selections from here,
     * and the populate methods compare against column 1 to hide files that are already chosen.
     */
    private JTable selsTable;
    private DefaultTableModel selsTableModel;
    private JScrollPane selsScroll;

    // bottom pane, function buttons
    private JButton viewerBtn, reportBtn, asciiBtn, videoBtn, exifBtn, newBtn, helpBtn, cesiumBtn;
    private JButton webBtn, renameBtn, mergeBtn, delBtn, filesBtn;

    /**
     * The order of steps matters. The code base and logging come first because later steps log and
     * build paths from dvCore.codebase. The look and feel is set before any component exists, and
     * the tables are built before getAssetNames and setAsset fill them.
     */
    public goProMain() {
        // preset fixed format constraints
        Insets margin = new Insets(0,0,0,0), btnMargin = new Insets(2,4,2,4);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);
        setName("DataVerse Terra-DV");
        // During construction the panel has not been added to anything yet, so getParent() returns
        // null, the instanceof test fails and the 960 by 500 size is set.
        if(!(getParent() instanceof Frame))setSize(960, 500);

        // Setup logging is first priority
        dvCore.setCodeBase(getClass().getClassLoader().toString(), true);
        dvCore.mainScreen = this;
        dvCore.setupLogging(version);
        dvCore.logger.fine("Codebase " + dvCore.codebase);

        // Macs don't get the codebase from ClassLoader
        if(dvCore.isMacOS){
            try{
                File fl = new File(goProMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                dvCore.macCodebase = fl.getPath();
                dvCore.macCodebase = dvCore.macCodebase.replace("app/TerraDV.jar", "");
            }catch(Exception e){
                dvCore.logger.severe("Can't get mac path");
            }
        }

        // set the look and feel
        try{
            // Installed before any component is created so that every widget below picks up this
            // look and feel. If it fails, the error is logged and Swing keeps its default.
            UIManager.setLookAndFeel(new FlatIntelliJLaf());
        }catch(Exception e){
            dvCore.logger.severe("Can't find FlatIntelliJLaf");
        }

        // Read in the DataVerse codes
        eCodes.codes = new eCodes(dvCore.codebase + "system/dvCodes.csv");

        // Read the background image
        try{
            // The image is looked up first as a class-path resource beside this class and then as
            // system/client.jpg under the code base. A failure of the second attempt is ignored on
            // purpose, so the panel simply shows no background.
            URL url = goProMain.class.getResource("client.jpg");
            backImage = ImageIO.read(url);
        }catch(Exception e){
            try{
                File fl = new File(dvCore.codebase + "system/client.jpg");
                backImage = ImageIO.read(fl);
            }catch(Exception e1){}
        }
        // end background image read in

        // first row - top pane
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;

        // Paints the background image at its natural size from the top-left corner, under the
        // labels and combo box that follow.
        topPane = new JPanel(){
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (backImage != null) {
                    g.drawImage(backImage, 0, 0, null);
                }
            }
        };
        // The same GridBagLayout instance serves every panel here. This works because the layout
        // keeps a separate constraints entry for each component that setConstraints registers.
        topPane.setLayout(gridBag);

        Font largeFont = new Font("Sans Serif", Font.BOLD, 16);
        Font smallFont = new Font("Sans Serif", Font.PLAIN, 12);
        JLabel nameLbl = new JLabel("    Terra-DV " + version);
        nameLbl.setFont(largeFont);
        c.gridwidth = 1;
        gridBag.setConstraints(nameLbl,c);
        topPane.add(nameLbl);

        JLabel Lbl2 = new JLabel("  ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(Lbl2,c);
        topPane.add(Lbl2);

        JLabel name2Lbl = new JLabel("      by DataVerse-AIM");
        name2Lbl.setFont(smallFont);
        c.gridwidth = 1;
        gridBag.setConstraints(name2Lbl,c);
        topPane.add(name2Lbl);

        JLabel nameLbl2 = new JLabel(" Directory ");
        nameLbl2.setHorizontalAlignment(SwingConstants.RIGHT);
        gridBag.setConstraints(nameLbl2,c);
        topPane.add(nameLbl2);

        // Every change of selection, including ones caused by addItem, removeAllItems and
        // setSelectedIndex in getAssetNames, fires actionPerformed. That handler reloads the
        // directory through setAsset once dataFileList.files exists.
        assetSel = new JComboBox();
        assetSel.addActionListener(this);
        c.weightx = 6;
        gridBag.setConstraints(assetSel,c);
        topPane.add(assetSel);

        newBtn = new JButton("New Dir.");
        newBtn.setToolTipText("Create a new area to organise your data");
        c.weightx = 1;
        gridBag.setConstraints(newBtn,c);
        newBtn.setMargin(btnMargin);
        newBtn.addActionListener(this);
        topPane.add(newBtn);

        JLabel Lbl3 = new JLabel("  ");
        // The large horizontal weight makes this blank filler take the spare width, so the name,
        // combo box and New Dir. button keep their widths at the left.
        c.weightx = 40;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(Lbl3,c);
        topPane.add(Lbl3);

        JLabel Lbl4 = new JLabel("  ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(Lbl4,c);
        topPane.add(Lbl4);

        // second row, tabbed pane and data selection buttons
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = 1;
        // From here each component spans the remaining rows of its own panel, so the tab area and
        // the selections column fill the middle band vertically.
        c.gridheight = GridBagConstraints.REMAINDER;

        tabbedPane = new JPanel();
        tabbedPane.setLayout(gridBag);
        tabs = new JTabbedPane();
        eventsPane = new JPanel();
        eventsPane.setLayout(gridBag);
        videoPane = new JPanel();
        videoPane.setLayout(gridBag);

        JLabel spaceLeft = new JLabel("  ");
        gridBag.setConstraints(spaceLeft,c);
        tabbedPane.add(spaceLeft);
        tabs.addTab("Events / GPS", eventsPane);
        tabs.addTab("Videos", videoPane);
        // Weights of 1000 and 100 against 1 for the spacer labels give almost all spare space to
        // the tabs.
        c.weighty = 1000;
        c.weightx = 100;
        gridBag.setConstraints(tabs,c);
        tabbedPane.add(tabs);
        JLabel spaceRight = new JLabel("  ");
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(spaceRight,c);
        tabbedPane.add(spaceRight);

        // events pane components
        eventsTable = new JTable();
        eventsTable.setFillsViewportHeight(true);
        eventsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        eventsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Only column 3 (Description) can be edited. getColumnClass reports the class of the value
        // in row 0, so the sorter and the renderers treat Start time as a Date. An empty table, or
        // a null in row 0 (the NullPointerException is caught), falls back to Object.
        eventsTableModel = new DefaultTableModel(){
            @Override
            public Class getColumnClass(int column) {
                Class returnValue;
                if ((column >= 0) && (column < getColumnCount()) && getRowCount() > 0) {
                    try{
                        returnValue = getValueAt(0, column).getClass();
                    }catch(Exception e){
                        returnValue = Object.class;
                    }
                }else {
                    returnValue = Object.class;
                }
                return returnValue;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                if(column==3)return true;
                else return false;
            }

            // The value is not stored in the model. It goes to the matching dataFile through
            // setTableDescription, and the table is then rebuilt from the file list, so the cell
            // shows what was saved. The row passed in is a model index because JTable converts
            // view rows before calling the model.
            @Override
            public void setValueAt(Object value, int row, int column) {
                setTableDescription((String)value, row);
                populateDataTables(paneType.Events);
            }
        };
        // A single click on a Description cell starts editing and moves focus into the editor. A
        // click below the last row gives row -1, editCellAt refuses it, getEditorComponent returns
        // null, and the exception is swallowed.
        eventsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                int col = eventsTable.columnAtPoint(evt.getPoint());
                if(col==3){
                    try{
                        int row = eventsTable.rowAtPoint(evt.getPoint());
                        eventsTable.editCellAt(row, col);
                        eventsTable.getEditorComponent().requestFocus();
                    }catch(Exception e){}
                }
            }
        });
        // Unselected rows alternate white and grey and selected rows are white on blue. The
        // focused Description cell is redrawn black on white so the cell being edited stands out
        // from a selected row.
        eventsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value,
                                                                     boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                if (!isSelected) {
                    c.setForeground(Color.black);
                    c.setBackground((row % 2 == 0) ? Color.white : tableAlternate);
                } else {
                    c.setForeground(Color.white);
                    c.setBackground(tableSelected);
                }
                if(hasFocus && column==3){
                    c.setForeground(Color.black);
                    c.setBackground(Color.white);
                }
                return c;
            }
        });
        // With autoCreateRowSorter true, the setModel call below installs a new TableRowSorter for
        // the model, and that sorter replaces the one set here.
        eventsTable.setRowSorter(new TableRowSorter(eventsTableModel));
        eventsTable.setAutoCreateRowSorter(true);
        eventsTable.setModel(eventsTableModel);
        // Columns are added after setModel, and their order 0 to 3 is what isCellEditable, the
        // click listener, the renderer and setTableDescription depend on.
        eventsTableModel.addColumn("Filename");
        eventsTableModel.addColumn("Start time");
        eventsTableModel.addColumn("Distance");
        eventsTableModel.addColumn("Description");
        // Start time cells hold Date objects, and this renderer shows them as dd/MM/yy HH:mm:ss,
        // or "unknown" for a 1970 date.
        DateCellRenderer dateCellRendererE = new DateCellRenderer();
        eventsTable.getColumnModel().getColumn(1).setCellRenderer(dateCellRendererE);
        TableColumn tcol=eventsTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(220);
        tcol=eventsTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(110);
        tcol=eventsTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(60);
        tcol=eventsTable.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(370);
        eventsScroll = new JScrollPane(eventsTable);
        gridBag.setConstraints(eventsScroll,c);
        eventsPane.add(eventsScroll);
        // A double-click moves the selected row into selsTable. Then the events table is rebuilt,
        // and selectionFilter hides the chosen name from it. getSelectedRow and selectApipe both
        // use view indices, so this stays correct when the table is sorted.
        eventsTable.addMouseListener( new MouseAdapter(){
            @Override public void mousePressed(MouseEvent me){
                if(me.getClickCount() == 2) {
                    final int selection = eventsTable.getSelectedRow();
                    if(selection!=-1){
                        selectApipe(selection);
                        populateDataTables(paneType.Events);
                    }
                }
            }
        });

        // videos pane components
        videoTable = new JTable();
        // Lets text dropped onto a video cell go through the model's setValueAt, and so into
        // setVideoDescription.
        videoTable.setTransferHandler(new ToTransferHandler());
        videoTable.setFillsViewportHeight(true);
        videoTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        videoTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The read-only columns are Filename (0), Year (1) and Camera (3). Start Time (2),
        // Description (4) and YouTube (5) can be edited, and each edit is written straight to the
        // video index.
        videoTableModel = new DefaultTableModel(){
            @Override
            public Class getColumnClass(int column) {
                Class returnValue;
                if ((column >= 0) && (column < getColumnCount()) && getRowCount() > 0) {
                    try{
                        returnValue = getValueAt(0, column).getClass();
                    }catch(Exception e){
                        returnValue = Object.class;
                    }
                } else {
                    returnValue = Object.class;
                }
                return returnValue;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                if(column<4 && column!=2)return false;
                else return true;
            }

            // As with the events model, nothing is stored here. setVideoDescription uses the
            // column index to pick which field of the videoFile to change, and the table is then
            // rebuilt from the video list.
            @Override
            public void setValueAt(Object value, int row, int column) {
                setVideoDescription(value, row, column);
                populateDataTables(paneType.Video);
            }
        };
        videoTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                int col = videoTable.columnAtPoint(evt.getPoint());
                // A single click starts editing on the editable columns, 2 and 4 and up, matching
                // isCellEditable. Failures such as a click below the last row are swallowed.
                if(col>=4 || col==2){
                    try{
                        int row = videoTable.rowAtPoint(evt.getPoint());
                        videoTable.editCellAt(row, col);
                        videoTable.getEditorComponent().requestFocus();
                    }catch(Exception e){}
                }
            }
        });
        videoTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value,
                                                                     boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                if (!isSelected) {
                    c.setForeground(Color.black);
                    c.setBackground((row % 2 == 0) ? Color.white : tableAlternate);
                } else {
                    c.setForeground(Color.white);
                    c.setBackground(tableSelected);
                }
                // Only Description and YouTube cells get the black-on-white focus look. Start Time
                // is drawn by DateCellRenderer and is not handled here.
                if(hasFocus && column>=4){
                    c.setForeground(Color.black);
                    c.setBackground(Color.white);
                }
                return c;
            }
        });

        RowSorter<TableModel> sortervideo = new TableRowSorter<>(videoTableModel);
        videoTable.setRowSorter(sortervideo);
        videoTable.setAutoCreateRowSorter(true);
        videoTable.setModel(videoTableModel);
        videoTableModel.addColumn("Filename");
        videoTableModel.addColumn("Year");
        videoTableModel.addColumn("Start Time");
        videoTableModel.addColumn("Camera");
        videoTableModel.addColumn("Description");
        videoTableModel.addColumn("YouTube");
        DateCellRenderer dateCellRenderer = new DateCellRenderer();
        // Start Time shows Date values through the shared date renderer, whose format differs from
        // the editor's dd-MM-yyyy input format.
        videoTable.getColumnModel().getColumn(2).setCellRenderer(dateCellRenderer);
        tcol=videoTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(170);
        tcol=videoTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(40);
        tcol=videoTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(110);
        tcol=videoTable.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(60);
        tcol=videoTable.getColumnModel().getColumn(4);
        tcol.setPreferredWidth(150);
        tcol=videoTable.getColumnModel().getColumn(5);
        tcol.setPreferredWidth(250);
        // Used for cells whose column class is Date, which getColumnClass reports for Start Time
        // whenever row 0 has a Date. Typed text must match dd-MM-yyyy HH:mm:ss, or the editor
        // stays open.
        videoTable.setDefaultEditor(Date.class,new DateEditorSupply().getEditor());
        videoScroll = new JScrollPane(videoTable);
        // Set after the events scroll pane was registered, so only the video scroll pane gets
        // these weights and spans.
        c.weighty = 100;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(videoScroll,c);
        videoPane.add(videoScroll);
        // A double-click adds the selected video to selsTable through selectAvideo, then rebuilds
        // the video table.
        videoTable.addMouseListener( new MouseAdapter(){
            @Override public void mousePressed(MouseEvent me){
                if(me.getClickCount() == 2) {
                    final int selection = videoTable.getSelectedRow();
                    if(selection!=-1){
                        selectAvideo(selection);
                        populateDataTables(paneType.Video);
                    }
                }
            }
        });

        // right pane - data selection buttons
        c.weightx = 1;
        c.weighty = 1;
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
        gridBag.setConstraints(selTab,c);
        rightPane.add(selTab);

        selsTable = new JTable();
        selsTable.setFillsViewportHeight(true);
        selsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Cells are never editable. Rows change only through double-click removal and the All, +,
        // - and Clear buttons.
        selsTableModel = new DefaultTableModel(){
            @Override
            public boolean isCellEditable(int row, int column){
                return false;
            }
        };
        selsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value,
                                                                     boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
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
        // No row sorter is set on selsTable, so view row indices equal model indices. removeRow
        // and the getValueAt reads in the function methods rely on this.
        selsTable.setModel(selsTableModel);
        selsTableModel.addColumn("Data");
        selsTableModel.addColumn("Filename");
        tcol=selsTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(50);
        tcol=selsTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(140);
        selsScroll = new JScrollPane(selsTable);
        c.weighty = 1000;
        gridBag.setConstraints(selsScroll,c);
        selPane.add(selsScroll);

        // Double-clicking a selection removes it, then both source tables are rebuilt so that the
        // file can show up again in its own tab.
        selsTable.addMouseListener(new MouseAdapter(){
            @Override public void mousePressed(MouseEvent me){
                if(me.getClickCount() == 2) {
                    final int selection = selsTable.getSelectedRow();
                    if(selection!=-1){
                        selsTableModel.removeRow(selection);
                        populateDataTables(paneType.All);
                    }
                }
            }
        });

        // The four buttons share one row under the selections tab. Clear ends the row with
        // REMAINDER.
        addAllBtn = new JButton("All");
        addAllBtn.setToolTipText("Add all files to selections");
        addAllBtn.setMargin(margin);
        addAllBtn.addActionListener(this);
        c.weighty = 1;
        c.gridwidth = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(addAllBtn,c);
        rightPane.add(addAllBtn);
        addBtn = new JButton("+");
        addBtn.setToolTipText("Add selected files, double clicking also works");
        addBtn.setMargin(margin);
        addBtn.addActionListener(this);
        gridBag.setConstraints(addBtn,c);
        rightPane.add(addBtn);
        removeBtn = new JButton("-");
        removeBtn.setToolTipText("Remove selected files");
        removeBtn.setMargin(margin);
        removeBtn.addActionListener(this);
        gridBag.setConstraints(removeBtn,c);
        rightPane.add(removeBtn);
        clearBtn = new JButton("Clear");        // for simplicity, reset selections button
        clearBtn.setToolTipText("Reset selections");
        clearBtn.setMargin(margin);
        clearBtn.addActionListener(this);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(clearBtn,c);
        rightPane.add(clearBtn);

        // third row, button row
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        // The bottom row holds the function buttons at weight 1 each, followed by the logo.
        bottomPane = new JPanel();
        bottomPane.setLayout(gridBag);

        viewerBtn = new JButton("Visualise");
        viewerBtn.setToolTipText("View the selected data graphically");
        viewerBtn.setMargin(btnMargin);
        viewerBtn.addActionListener(this);
        gridBag.setConstraints(viewerBtn,c);
        bottomPane.add(viewerBtn);
        reportBtn = new JButton("Reports");
        reportBtn.setToolTipText("Show data in tables, export to other formats");
        reportBtn.setMargin(btnMargin);
        reportBtn.addActionListener(this);
        gridBag.setConstraints(reportBtn,c);
        bottomPane.add(reportBtn);
        cesiumBtn = new JButton("3D Upload");
        cesiumBtn.setToolTipText("Upload route and view in 3D");
        cesiumBtn.setMargin(btnMargin);
        cesiumBtn.addActionListener(this);
        gridBag.setConstraints(cesiumBtn,c);
        bottomPane.add(cesiumBtn);
        webBtn = new JButton("Website");
        webBtn.setToolTipText("Go to vendor.example");
        webBtn.setMargin(btnMargin);
        webBtn.addActionListener(this);
        gridBag.setConstraints(webBtn,c);
        bottomPane.add(webBtn);

        videoBtn = new JButton("Video Import");
        videoBtn.setToolTipText("Import videos and their GPS data");
        gridBag.setConstraints(videoBtn,c);
        videoBtn.setMargin(btnMargin);
        videoBtn.addActionListener(this);
        bottomPane.add(videoBtn);
        asciiBtn = new JButton("Data Import");
        asciiBtn.setToolTipText("Import navigation data from ASCII, Excel, Drones, etc.");
        gridBag.setConstraints(asciiBtn,c);
        asciiBtn.setMargin(btnMargin);
        asciiBtn.addActionListener(this);
        bottomPane.add(asciiBtn);
        exifBtn = new JButton("JPEG Import");
        exifBtn.setToolTipText("Import geo-tagged EXIF pictures.");
        gridBag.setConstraints(exifBtn,c);
        exifBtn.setMargin(btnMargin);
        exifBtn.addActionListener(this);
        bottomPane.add(exifBtn);
        filesBtn = new JButton("File manager");
        filesBtn.setToolTipText("Open file manager in data directory");
        filesBtn.setMargin(btnMargin);
        filesBtn.addActionListener(this);
        gridBag.setConstraints(filesBtn,c);
        bottomPane.add(filesBtn);
        renameBtn = new JButton("Rename");
        renameBtn.setToolTipText("Rename an event file");
        renameBtn.setMargin(btnMargin);
        renameBtn.addActionListener(this);
        gridBag.setConstraints(renameBtn,c);
        bottomPane.add(renameBtn);
        delBtn = new JButton("Delete");
        delBtn.setToolTipText("Delete event files");
        delBtn.setMargin(btnMargin);
        delBtn.addActionListener(this);
        gridBag.setConstraints(delBtn,c);
        bottomPane.add(delBtn);
        mergeBtn = new JButton("Merge");
        mergeBtn.setToolTipText("Join several event files into one new file");
        mergeBtn.setMargin(btnMargin);
        mergeBtn.addActionListener(this);
        gridBag.setConstraints(mergeBtn,c);
        bottomPane.add(mergeBtn);
        helpBtn = new JButton("Help");
        helpBtn.setMargin(btnMargin);
        helpBtn.addActionListener(this);
        gridBag.setConstraints(helpBtn,c);
        bottomPane.add(helpBtn);

        JLabel logo = new JLabel();
        logo.setIcon(dvCore.getIcon("cyber.jpg"));
        c.weightx = 100;
        // With fill NONE and anchor EAST, the logo keeps its icon size and sits at the right,
        // while its weight of 100 takes up the spare width.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(logo,c);
        bottomPane.add(logo);

        // assemble the components
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(topPane,c);
        add(topPane);
        c.gridwidth = 1;
        c.weightx = 100;
        c.weighty = 1000;
        gridBag.setConstraints(tabbedPane,c);
        add(tabbedPane);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(rightPane,c);
        add(rightPane);
        c.weighty = 1;
        c.weightx = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(bottomPane,c);
        add(bottomPane);

        dvCore.logger.fine("built components");

        // get ready to go
        getAssetNames();
        dvCore.logger.fine("got assets");
        
        dvCore.setUser("dp");
        
        // load user preferences
        prefs.loadPreferences();

        // clean out old temp logfiles
        dvCore.cleanLogFiles();

        // initialise globals
        dataFileList.files = new dataFileList();

        // load the data
        setAsset();

        // Fixing the minimum, preferred and maximum sizes keeps the selections column at 200 by
        // 400 however the window is resized.
        Dimension d = new Dimension(200, 400);
        rightPane.setMinimumSize(d);
        rightPane.setPreferredSize(d);
        rightPane.setMaximumSize(d);
        
        // Introductions and registration, threaded here
        final goProMain parent = this;
        // The startup dialogs run on their own thread, so the constructor can return and the
        // window can appear. They run in a fixed order: 64-bit check, welcome offer, subscription
        // check, and then registration only while the stored user is "guest".
        new Thread(){
            @Override
            public void run(){
                // check 64 bit
                verify64bit();

                // welcome them to the software
                showWelcomeDialog();

                // verify security subscription
                dvCore.verifySubscription();

                // registration
                if(prefs.user.equals("guest")){
                    terraSecurity tsd = new terraSecurity();
                    tsd.setVisible(true);
                    // On OK, the new credentials are saved before the subscription is checked
                    // again, and the message then reports whether a full or trial licence applies.
                    if(tsd.okPressed()){
                        prefs.user = tsd.getUsername();
                        prefs.passwd = tsd.getPasswd();
                        prefs.savePreferences();

                        dvCore.verifySubscription();
                        if(dvCore.fullVersion)
                            JOptionPane.showMessageDialog(parent, "Verifed, full licence.", "Terra-DV", JOptionPane.INFORMATION_MESSAGE);
                        else
                            JOptionPane.showMessageDialog(parent, "Using free trial licence", "Terra-DV", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        }.start();
    }

    /**
     * Reads the JVM's data model property. Any value other than "64" shows an error dialog, but
     * startup goes on.
     */
    private void verify64bit() {
        String model = System.getProperty("sun.arch.data.model");
        if(!model.equals("64"))JOptionPane.showMessageDialog(this, "Your are running 32 bit Java. Please uninstall\n" +
                "then install 64 bit Java and VLC.", "DataVerse", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The offer appears on the first three starts only. startCount is raised and saved before the
     * question, so a start counts even if the user says no: a count of 2 becomes 3 and is shown,
     * and the next start with 3 skips it.
     */
    private void showWelcomeDialog() {
        int reply;
        if(prefs.startCount<3){
            prefs.startCount++;
            prefs.savePreferences();
            reply = JOptionPane.showConfirmDialog(this, "View our QuickStart YouTube videos?", "Welcome", JOptionPane.YES_NO_OPTION);
            if(reply==JOptionPane.YES_OPTION){
                try {
                    java.awt.Desktop.getDesktop().browse(new URI("https://www.youtube.com/playlist?list=PLKDDUHO5QKC07XTotIB8gx3rntSVR3zbD"));
                }catch (Exception e){
                    JOptionPane.showMessageDialog(this, "Error opening web page.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Every shown caller passes an empty filter, so rows are hidden only by file type and by
     * already being in selsTable. Nothing happens while the file list is null, and Mbeam matches
     * neither branch.
     */
    public void populateDataTables(paneType pane){
        // Update the data panes to contain the files relevant to the user filter
        // dataFile.type allows for different filters
        if(dataFileList.files==null)return;
        if(pane==paneType.All || pane==paneType.Events){
            populateEventsTable("");
        }
        if(pane==paneType.All || pane==paneType.Video){
            populateVideoTable("");
        }
    }
    /**
     * Clears the model and adds one row for each EVENTS file that passes selectionFilter. Reusing
     * one array works because addRow copies its elements into a new row vector.
     */
    private void populateEventsTable(String filter) {
        final Object[] rowData = new Object[4];
        NumberFormat form;
        form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);

        eventsTableModel.setRowCount(0);

        // Run through the master file list for events
        for (int lp = 0; lp < dataFileList.files.size(); lp++) {
            dataFile pipe = dataFileList.files.item(lp);
            boolean filterPass = selectionFilter(pipe, filter, dataFile.type.EVENTS);
            if (filterPass) {
                rowData[0] = pipe.name.trim();
                // The numeric field is cast to long and read as milliseconds since the epoch. A
                // value of 0 becomes a 1970 date, which DateCellRenderer shows as "unknown".
                rowData[1] = new Date((long) pipe.diameter);
                // The number is formatted with the default locale and at least three decimals, so
                // 12.5 becomes "12.500" and 1234.56789 becomes "1,234.568" in an English locale.
                // The column then holds strings and sorts as text.
                rowData[2] = form.format(pipe.endKP);
                rowData[3] = pipe.description;
                eventsTableModel.addRow(rowData);
            }
        }
    }
    /**
     * The row is a model index, so column 0 gives the trimmed file name that populateEventsTable
     * wrote. That name is used to look up the dataFile. If no dataFile is found, nothing is
     * changed or saved.
     */
    private void setTableDescription(String text, int row) {
        // User has entered a new description in the jtable, update the dataFile instance
        boolean success;
        String filename = (String) eventsTableModel.getValueAt(row, 0);  // get the filename from the edited model row
        dataFile df = dataFileList.files.findFile(filename, -1, false);
        if (df != null) {
            // Commas are turned into semicolons before the index is rewritten, so "dive 1, north"
            // is stored as "dive 1; north".
            df.description = text.replace(",",";");
            success = dataFileList.files.save();            // rewrite the data index file
            if(!success)
                JOptionPane.showMessageDialog(this, "Error saving file description.", "DataVerse",JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Finds the video by the file name in model column 0 and updates one field, chosen by column:
     * 4 is the description, 2 is the start time, and any other editable column, which can only be
     * 5, is the link. The video index is then saved once for all three cases.
     */
    private void setVideoDescription(Object text, int row, int column) {
        // User has entered a new description, start time or link to a youtube video in the jtable, update the videoFile instance
        boolean success;
        String filename = (String) videoTableModel.getValueAt(row, 0);  // get the filename from the edited model row
        videoFile vf = videoList.videos.findVideo(filename,0);  // find the primary channel
        if (vf != null) {
            if(column==4)
                vf.setDescription(((String)text).replace(",",";"));
            else if(column==2){
                // Date.getYear returns the year minus 1900, so only dates after the year 2000 are
                // kept. For example, 15-03-2021 gives 121 and is accepted. A null from a failed
                // parse, or an earlier date, leaves the start time unchanged.
                Date dt = (Date)text;
                if(dt!=null && dt.getYear()>100)
                    vf.setStartTime(dt);
            }else{                                          // assume it's a youtube link
                // The link is normalised before it is stored. Everything from the first '&' on is
                // dropped, which removes extra parameters such as a time offset. For the short
                // youtu.be form, the text after "youtu.be/" (posn+9 skips the eight letters and
                // the slash) becomes the watch id. A bare youtube.com address gets the scheme and
                // www prefix.
                String str = (String)text;
                if(str.contains("&"))
                    str = str.substring(0,str.indexOf("&"));
                if(str.contains("youtu.be")){
                    int posn = str.indexOf("youtu.be");
                    str = str.substring(posn+9);
                    str = "https://www.youtube.com/watch?v=" + str;
                }else if(str.startsWith("youtube.com")){
                    str = "https://www." + str;
                }
                vf.setYouTube(str);
                // The link is saved even when it does not have the watch form. Only the warning
                // depends on the check, and an empty or one-character value is stored without a
                // warning.
                if(!str.startsWith("https://www.youtube.com/watch?v=") && str.length()>1){
                    JOptionPane.showMessageDialog(this,"That may not work, should look like https://www.youtube.com/watch?v=ta8bNPCOzKc", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
                }
            }

            success = videoList.videos.saveList("dvVideoIndex.txt");      // rewrite the data index file
            if(!success)
                JOptionPane.showMessageDialog(this, "Error saving video description.", "DataVerse",JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * The filter is lowercased and applied to the file name and description only when it is not
     * empty. Every shown caller passes an empty filter, so normally every video in the list is
     * listed.
     */
    private void populateVideoTable(String filter) {
        // Update the video pane with any files relevant
        final Object[] rowData = new Object[6];
        filter = filter.toLowerCase();
        boolean doFilter = filter.length() > 0;
        
        videoTableModel.setRowCount(0);

        // Rows are cleared before the null check, so if the video list is missing the tab is left
        // empty.
        if(videoList.videos==null)return;
        for (int lp = 0; lp < videoList.videos.size(); lp++) {
            videoFile video = videoList.videos.item(lp);
            boolean filterPass = true;
            if (doFilter && !video.getFilename().toLowerCase().contains(filter) && !video.getDescription().toLowerCase().contains(filter))
                filterPass = false;
            if(filterPass){
                // check if file has already been selected
                for (int f = 0; f < selsTable.getRowCount(); f++) {
                    if (selsTable.getValueAt(f, 1).toString().equals(video.getFilename())) {
                        filterPass = false;
                        break;
                    }
                }
            }
            if (filterPass) {
                rowData[0] = video.getFilename();
                // Stored as a string, so the Year column sorts as text. Four-digit years still
                // come out in numeric order.
                rowData[1] = "" + video.getYear();
                rowData[2] = video.getStartTime();
                // Camera indexes 0 to 3 map to the four position labels shown in the Camera
                // column.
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
                rowData[5] = video.getYouTube();

                videoTableModel.addRow(rowData);
            }
        }
    }
    /**
     * Runs three tests in order: the file type must equal desiredType, a non-empty filter must
     * appear in the lowercased name or description, and the exact name must not already be in
     * column 1 of selsTable. For example, once "run1.gpx" is selected it no longer appears in the
     * events table.
     */
    public boolean selectionFilter(dataFile pipe, String filter, dataFile.type desiredType){
        // Run through the filter text and various cases to determine if file should be shown
        if (pipe.dataType != desiredType)return false;       // filter by type of file, normally just one type
        if (filter.length() > 0) {
            if (!pipe.name.toLowerCase().contains(filter) && !pipe.description.toLowerCase().contains(filter)) {
                return false;                               // filter on desired search text
            }
        }
        for (int f = 0; f < selsTable.getRowCount(); f++) { // check if file has already been selected
            if (selsTable.getValueAt(f, 1).toString().equals(pipe.name)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Scans the entries directly under the code base and offers each directory not ruled out below
     * as a selectable data directory. The names come in File.list order, which is not guaranteed
     * to be sorted, so that order decides which directory is selected first.
     */
    public void getAssetNames() {
        // read the directory names from the codebase
        String[] dirList;
        String dirName;

        File fileDir = new File(dvCore.codebase);
        dirList = fileDir.list();
        if (!fileDir.exists())System.out.println("bad dir");

        assetSel.removeAllItems();

        for (int lp = 0; lp < dirList.length; lp++) {
            dirName = dirList[lp];
            File fl = new File(dvCore.codebase + dirName);
            // Hidden, system and program-support folders are left out. Names tested with
            // startsWith are excluded by prefix as well, so a folder called "videoTrips" or
            // "eventsOld" is hidden just like "video" or "events".
            if (fl.isDirectory() && !dirName.startsWith(".") && !dirName.startsWith("system") && !dirName.startsWith("anomalies") &&
                !dirName.equals("de") && !dirName.equals("bin") && !dirName.equals("src") && !dirName.equals("tags") && !dirName.equals("qc")
                    && !dirName.equals("dsh") && !dirName.startsWith("deliver") && !dirName.endsWith("_lib") && !dirName.startsWith("java") && !dirName.startsWith("logs") && !dirName.startsWith("trunk")
                    && !dirName.equals("icons") && !dirName.equals("utils") && !dirName.equals("services") && !dirName.equals("META-INF") && !dirName.startsWith("utils")
                    && !dirName.startsWith("webroot") && !dirName.startsWith("conf") && !dirName.equals("com") && !dirName.equals("profiles")
                    && !dirName.equals("doc") && !dirName.equals("org") && !dirName.equals("nl") && !dirName.startsWith("META-INF") && !dirName.startsWith("video")  && !dirName.startsWith("_vti")
                    && !dirName.startsWith("profiles") && !dirName.startsWith("branches") && !dirName.startsWith("documentation")
                    && !dirName.equals("dts") && !dirName.equals("dav") && !dirName.equals("db") && !dirName.equals("mbeam") && !dirName.startsWith("otherData")
                    && !dirName.startsWith("jwplayer") && !dirName.startsWith("locks") && !dirName.startsWith("hooks") && !dirName.startsWith("events") && !dirName.startsWith("structs") && !dirName.equals("reports")
                    && !dirName.equals("tpds") && !dirName.equals("geotiff") && !dirName.equals("documents") && !dirName.equals("workscope") && !dirName.equals("uk") && !dirName.startsWith("images")
                    && !dirName.startsWith("okio") && !dirName.startsWith("okhttp") && !dirName.startsWith("retrofit2") && !dirName.startsWith("shapefiles") && !dirName.startsWith("kpfiles")) {

                // Keeps each directory name only once in the combo box.
                boolean duplicate = false;
                for (int check = 0; check < assetSel.getItemCount(); check++) {
                    if (assetSel.getItemAt(check).equals(dirName)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) assetSel.addItem(dirName);
            }
        }
        // asset is reset to an empty string, then selecting index 0 fires actionPerformed, which
        // loads that directory once the file list exists.
        asset = "";
        if (assetSel.getItemCount() > 0) assetSel.setSelectedIndex(0);
    }
    /**
     * index is a view row, and the file name is read through the table, so the right file is taken
     * even when the table is sorted. The "Events" label is what countSelections and the viewer
     * look for.
     */
    private void selectApipe(int index) {
        final Object[] rowData = new Object[2];

        rowData[0] = "Events";
        rowData[1] = eventsTable.getValueAt(index, 0);
        selsTableModel.addRow(rowData);                 // add to wanted data selections
    }
    private void selectAvideo(int index) {
        final Object[] rowData = new Object[2];

        rowData[0] = "Video";
        // Appends "@0" as a channel suffix. callViewer removes the last two characters to get the
        // name back and reads the last character as the channel, so "clip.mp4@0" gives "clip.mp4"
        // and channel 0.
        rowData[1] = videoTable.getValueAt(index, 0) + "@0";
        selsTableModel.addRow(rowData);
    }
    /**
     * Uses the selected directory, or the first item when nothing is selected, and does nothing
     * when the combo box is empty. Selections are cleared at once on the calling thread because
     * their names belong to the previous directory.
     */
    public void setAsset() {
        // the asset has been selected, load its data and populate the tables
        asset = null;
        if (assetSel.getItemCount() > 0) {
            if (assetSel.getSelectedItem() != null) {
                asset = (String) assetSel.getSelectedItem();
            } else {
                asset = (String) assetSel.getItemAt(0);
            }
        }
        if (asset == null) return;

        // clear the selections table
        selsTableModel.setRowCount(0);

        // load the data in the background
        Thread t = new Thread() {

            public void run() {
              synchronized (dataFileList.files) {  // one load at a time: the Directory list fires several
                // The monitor is handed to loadAsset and closed after all three lists are loaded.
                // Its 10 ms popup delay makes it appear almost at once for long loads.
                ProgressMonitor pm = new ProgressMonitor(null, "Checking data", null, 0, 2500);
                pm.setMillisToPopup(10);

                // read in the data sheets associated with this asset
                dsList.dsList = null;
                dsList.dsList = new dsList(asset);

                // clear old internal anomaly list
                anomList.clear();

                dataFileList.files.loadAsset(asset, pm, true, true);

                // special event handling if the description is empty, try to find the structs name
                dataFile pipe;
                for (int lp = 0; lp < dataFileList.files.size(); lp++) {
                    pipe = dataFileList.files.item(lp);
                    if(pipe!=null && pipe.dataType==dataFile.type.EVENTS && pipe.description.length()<2 && pipe.surveyType.equals("Structure")){
                        dataSheet ds = dsList.dsList.findByEventName(pipe.name.trim(), pipe.year);
                        if (ds != null) {
                            pipe.description = ds.longname;
                        }
                    }
                }
                // The video list is rebuilt for the new directory and loaded before the tables are
                // refreshed, so both tabs show the same directory.
                videoList.videos = null;
                videoList.videos = new videoList(asset);         // set of videos saved under data dir
                videoList.videos.loadList();
                
                pm.close();
                // Runs inside the synchronized block, so the tables are refilled only once all
                // three lists for this directory are in place.
                populateDataTables(paneType.All);
              }
            }
        };
        t.start();
    }

    /**
     * Each source is tested in turn, and apart from the directory and viewer branches, control
     * falls through the remaining tests without matching. Visualise, Reports, Delete, Rename,
     * Merge and 3D Upload first fill an empty selections table from the rows highlighted in the
     * visible tab.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        if(evt.getSource()==assetSel && dataFileList.files!=null){
            setAsset();
            return;
        }
        if(evt.getSource()==addAllBtn){
            // Adds every row of the visible tab. The row indices stay valid through the loop
            // because the table is rebuilt only after all rows have been copied.
            if(tabs.getSelectedComponent()==eventsPane){
                for(int lp=0;lp<eventsTable.getRowCount();lp++)
                    selectApipe(lp);
                populateDataTables(paneType.Events);
            }else if(tabs.getSelectedComponent()==videoPane){
                for(int lp=0;lp<videoTable.getRowCount();lp++)
                    selectAvideo(lp);
                populateDataTables(paneType.Video);
            }
        }
        if(evt.getSource()==addBtn)addSelections();
        if(evt.getSource()==removeBtn){
            // getSelectedRows returns indices in ascending order, and each removeRow moves later
            // rows up by one, so the remaining indices are reduced after each removal. For
            // selected rows 1 and 3: row 1 is removed, the indices become 0 and 2, and row 2
            // (originally row 3) is removed.
            int sels[] = selsTable.getSelectedRows();
            for(int lp=0;lp<sels.length;lp++){
                selsTableModel.removeRow(sels[lp]);
                for(int lp2=lp;lp2<sels.length;lp2++)sels[lp2]--;
            }
            populateDataTables(paneType.All);
        }
        if(evt.getSource()==clearBtn){
            selsTableModel.setRowCount(0);
            populateDataTables(paneType.All);
        }
        if(evt.getSource()==viewerBtn){
            if(selsTable.getRowCount()==0)addSelections();
            callViewer();
            return;
        }
        if(evt.getSource()==reportBtn){
            if(selsTable.getRowCount()==0)addSelections();
            callReportBuilder();
        }
        if(evt.getSource()==helpBtn){
            helpDialog hd = new helpDialog(true);
            hd.setLocationRelativeTo(null);
            hd.setVisible(true);
        }
        if(evt.getSource()==delBtn){
            if(selsTable.getRowCount()==0)addSelections();
            deleteFile();
        }
        if(evt.getSource()==renameBtn){
            if(selsTable.getRowCount()==0)addSelections();
            renameFile();
        }
        if(evt.getSource()==filesBtn){
            // Opens the system file manager on the directory that getDirectory returns for event
            // files of the current directory.
            dvCore.openExplorer(dvCore.getDirectory(asset, dvCore.filetypes.EVENT,2022, "", false));
        }
        if(evt.getSource()==mergeBtn){
            if(selsTable.getRowCount()==0)addSelections();
            mergeFiles();
        }
        if(evt.getSource()==webBtn){
            try {
                java.awt.Desktop.getDesktop().browse(new URI("https://vendor.example/"));
            }catch (IOException | URISyntaxException e){
                JOptionPane.showMessageDialog(this, "Error opening Terra-DV web page.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            }
        }
        if(evt.getSource()==cesiumBtn){
            if(selsTable.getRowCount()==0)addSelections();
            cesiumUpload();
        }
        if(evt.getSource()==asciiBtn){
            dataImport();
        }
        if(evt.getSource()==videoBtn){
            videoConfigTDV vid = new videoConfigTDV(asset);
            vid.setLocationRelativeTo(null);
            vid.setVisible(true);
            // After the import dialog's setVisible returns, the file list is reloaded on this
            // thread and both tables are rebuilt.
            dataFileList.files.loadAsset(asset, null, true, true);
            populateDataTables(paneType.All);
        }
        if(evt.getSource()==exifBtn){
            exifImportDialog td = new exifImportDialog(asset);
            td.setLocationRelativeTo(null);
            td.setVisible(true);
            dataFileList.files.loadAsset(asset, null, true, true);
            populateDataTables(paneType.Events);
        }
        // Date.getYear counts from 1900, so a value of 123 means 2023. The three getDirectory
        // calls with the create flag make the event, image and report folders for that year under
        // the trimmed name. Selecting the name after rescanning fires setAsset.
        if(evt.getSource()==newBtn){        // create new user root data directory
            String str = JOptionPane.showInputDialog(this, "Create new data folder. Change folders using pull down at top of screen.", "Create New Folder", JOptionPane.INFORMATION_MESSAGE);
            if(str==null)return;
            int year = new Date().getYear() + 1900;
            str = str.trim();

            dvCore.getDirectory(str, dvCore.filetypes.EVENT, year, null, true);
            dvCore.getDirectory(str, dvCore.filetypes.IMAGE, year, "gvi", true);
            dvCore.getDirectory(str, dvCore.filetypes.REPORT, year, null, true);

            getAssetNames();
            assetSel.setSelectedItem(str);      // selecting it loads it
        }
    }    
    /**
     * Needs exactly one selection, and it must be an event file; trial users are sent to a demo
     * page instead. The method takes route details from a dialog, saves them as preferences, works
     * out the map centre and radius, logs in, creates or overwrites a server record, uploads KML
     * and CSV, then opens the record's page. Any exception during the server exchange stops it
     * with one error message.
     */
    private void cesiumUpload() {
        // upload a route to the web server to preview using the cesium engine
        String name, id, csvId, desc="";
        int posn, end;
        String str, cmd;

        int evtNum = countSelections(dataFile.type.EVENTS);
        int sels = selsTable.getRowCount();

        if(sels!=1){
            JOptionPane.showMessageDialog(this, "Please select one file.", "Terra-DV", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if(sels!=evtNum){
            JOptionPane.showMessageDialog(this, "Only events are allowed for this.", "Terra-DV", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if(!dvCore.fullVersion){
            JOptionPane.showMessageDialog(this, "3D export to the web isn't available in free trial mode.", "Terra-DV", JOptionPane.INFORMATION_MESSAGE);
            try {
                java.awt.Desktop.getDesktop().browse(new URI("https://vendor.example/demo3d.html"));
            }catch (IOException | URISyntaxException e){
            }
            return;
        }

        // load the event file
        String evtFile = selsTable.getValueAt(0, 1).toString();
        int rideType;
        eventList elist = new eventList(asset, evtFile);
        elist.computeSpeedsHeading();
        dataFile df = dataFileList.files.findFile(evtFile, -1, false); // get description 
        if(df!=null)desc = df.description;

        // register dialog
        rideType = prefs.rideType;
        terra3dDialog td = new terra3dDialog(elist.getIdentifier(), desc, prefs.user, prefs.passwd, rideType, prefs.hideSpeed);
        td.setVisible(true);
        if(!td.okPressed()){
            return;
        }
        name = td.getName();
        desc = td.getDescription().replace("\"", "'");
        // A device id is created only when the stored one is shorter than five characters. It is
        // saved with the preferences below, so later uploads reuse it.
        if(prefs.guid.length()<5)prefs.guid = UUID.randomUUID().toString();
        // Privacy choice 0 means public, and the result is sent as the text "true" or "false" in
        // the record's props.
        boolean isPublic = td.getPrivacy()==0;
        prefs.user = td.getUsername();
        prefs.passwd = td.getPasswd();
        prefs.rideType = rideType = td.getRouteType();
        prefs.hideSpeed = td.hideSpeeds();
        prefs.savePreferences();

        // data input, calculate the 3d origin, center lat/long of extents and rough boundary radius
        elist.findCesiumStartPoint();
        // The radius is the diagonal of the easting/northing bounding box, truncated to int: dx
        // 300 and dy 400 give 500. The centre is the middle of the box, converted to latitude and
        // longitude through computeLatLong on a temporary event.
        double dx = elist.maxE - elist.minE;
        double dy = elist.maxN - elist.minN;
        int radius = (int)Math.sqrt((dx*dx) + (dy*dy));
        event tmpEvt = new event();
        tmpEvt.e = elist.minE + (dx/2);
        tmpEvt.n = elist.minN + (dy/2);
        elist.computeLatLong(tmpEvt);
        double centreLat = tmpEvt.latitude;
        double centreLong = tmpEvt.longitude;

        try{            // do it all here, login, upload
            cmd = "?call=scheck&jso&device=" + prefs.guid;
            str = dvCore.sendHTTPrequest(cmd, null);    // login challenge
            // The reply is parsed by position rather than as JSON. The value starts 7 characters
            // after the start of rslt (skipping rslt":") and runs to the next quote, and psk works
            // the same way with a 6-character skip.
            posn = str.indexOf("rslt");
            end = str.indexOf("\"", posn + 8);
            String rslt = str.substring(posn + 7, end);
            posn = str.indexOf("psk");
            end = str.indexOf("\"", posn + 6);
            String psk = str.substring(posn + 6, end);
            // The challenge value is Base64-decoded, read as ISO-8859-1 text and sent back
            // unchanged as vt with the psk in the login call.
            byte[] decoded = Base64.getDecoder().decode(rslt);
            String decodedStr = new String(decoded, Charset.forName("ISO-8859-1"));

            cmd = "?call=login&jso&user=" + prefs.user + "&pass=" + prefs.passwd + "&device=" + prefs.guid + "&vt=" + decodedStr + "&psk=" + psk;
            str = dvCore.sendHTTPrequest(cmd, null);
            // The token value starts 6 characters after the start of tok": (the key, quote, colon
            // and opening quote) and runs to the next quote.
            posn = str.indexOf("tok\":");
            end = str.indexOf("\"", posn + 6);
            String token = str.substring(posn + 6, end);
            cmd = "?call=test-call&user=" + prefs.user + "&token=" + token + "&device=" + prefs.guid;
            str = dvCore.sendHTTPrequest(cmd, null);
            // create a directory for this file
            cmd = "{\"call\": \"kdata-create\", \"device\":\""+prefs.guid+"\", \"token\":\"" + token + "\", \"user\":\"" + prefs.user +
                    "\", \"title\":\"" + name + "\", \"pos\": {\"lon\": "+centreLong+", \"lat\": "+centreLat+"}, \"radius\": "+radius+
                    ", \"props\": {\"origin\": \"" + elist.cesiumLong + ", " + elist.cesiumLat +
                    ", 1000.0\", \"heading\": "+(int)elist.cesiumAngle+", \"pitch\": -20, \"description\":\""+desc+"\", \"type\":"+rideType+
                    ", \"public\":\""+isPublic+"\"}}";

            // JSON calls are sent as URL-safe Base64 without padding, and their replies come back
            // Base64-encoded, so each reply is decoded before it is searched.
            cmd = new String(Base64.getUrlEncoder().withoutPadding().encode(cmd.getBytes()));
            str = dvCore.sendHTTPrequest(cmd, null);
            str = new String(Base64.getDecoder().decode(str.getBytes()));
            // A reply containing "api-failure" is treated as the title being in use. On Yes, the
            // existing record id is taken 7 characters after "did": and the same create call is
            // sent again with that did so the record is replaced.
            if(str.contains("api-failure")){
                int reply = JOptionPane.showConfirmDialog(this, "Name already in use. Overwrite?", "3D Upload", JOptionPane.YES_NO_OPTION);
                if(reply!=JOptionPane.YES_OPTION)return;
                posn = str.indexOf("\"did\":");
                String id1 = str.substring(posn+7, str.indexOf("\"", posn+12));
                cmd = "{\"call\": \"kdata-create\", \"device\":\""+prefs.guid+"\", \"token\":\"" + token + "\", \"user\":\"" + prefs.user +
                        "\", \"did\":\"" + id1 + "\", \"title\":\"" + name + "\", \"pos\": {\"lon\": "+centreLong+", \"lat\": "+centreLat+"}, \"radius\": "+radius+
                        ", \"props\": {\"origin\": \"" + elist.cesiumLong + ", " + elist.cesiumLat +
                        ", 1000.0\", \"heading\": "+(int)elist.cesiumAngle+", \"pitch\": -20, \"description\":\""+desc+"\", \"type\":"+rideType+
                        ", \"public\":\""+isPublic+"\"}}";

                cmd = new String(Base64.getUrlEncoder().withoutPadding().encode(cmd.getBytes()));
                str = dvCore.sendHTTPrequest(cmd, null);
                str = new String(Base64.getDecoder().decode(str.getBytes()));
            }
            // The first "id" key in the reply is skipped. The second gives the record id used for
            // the KML upload and the page address, and the third gives the id for the CSV upload.
            // Each value starts 6 characters after its key.
            posn = str.indexOf("\"id\"");            
            end = str.indexOf("\"", posn + 8);
            posn = str.indexOf("\"id\"", end);
            end = str.indexOf("\"", posn + 8);
            id = str.substring(posn+6,end);
            posn = str.indexOf("\"id\"", end);
            end = str.indexOf("\"", posn + 8);
            csvId = str.substring(posn + 6, end);
            
            // now upload the kml and csv files
            String data1 = elist.saveCesiumKML();
            cmd = "{\"call\": \"upload-chunk\", \"device\":\""+prefs.guid+"\", \"token\":\"" + token + "\", \"user\":\"" + prefs.user + "\", \"id\":\"" + id +
                    "\", \"filename\": \""+name+".kml\", \"zip\":true}";
            cmd = new String(Base64.getUrlEncoder().withoutPadding().encode(cmd.getBytes()));
            str = dvCore.sendHTTPrequest(cmd, data1);
            str = new String(Base64.getDecoder().decode(str.getBytes()));

            cmd = "{\"call\": \"upload-chunk\", \"device\":\""+prefs.guid+"\", \"token\":\"" + token + "\", \"user\":\"" + prefs.user + "\", \"title\":\"" + name + "\", \"id\":\"" + csvId +
                    "\", \"filename\": \""+name+".csv\", \"zip\":true}";
            data1 = elist.saveCesiumASCII(prefs.hideSpeed);
            cmd = new String(Base64.getUrlEncoder().withoutPadding().encode(cmd.getBytes()));
            str = dvCore.sendHTTPrequest(cmd, data1);

        }catch(Exception e){
            JOptionPane.showMessageDialog(this, "Webserver error.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Reached only when the whole exchange succeeded, because the catch above returns. It
        // opens the uploaded record's page by its id.
        try {
            java.awt.Desktop.getDesktop().browse(new URI("https://vendor.example/view/" + id));
        }catch (Exception e){
            JOptionPane.showMessageDialog(this, "Error opening Terra-DV web page.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * The import route is chosen from the first selected file only: drone logs are imported one by
     * one through a dialog, KML, GPX, TCX and shapefiles are copied into the directory, and
     * anything else goes to the ASCII import dialog. The last load path is saved as the first
     * file's full path.
     */
    private void dataImport() {
        // Import ASCII, Excel, etc to Terra-DV format
        importDroneDialog id;

        if(prefs.lastLoadPath==null)prefs.lastLoadPath = dvCore.codebase;
        JFileChooser jfc = new JFileChooser(prefs.lastLoadPath);
        jfc.setDialogTitle("Select files (do not mix types)");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(true);

        int retVal = jfc.showOpenDialog(this);
        if (retVal != JFileChooser.APPROVE_OPTION) return;
        File fl[] = jfc.getSelectedFiles();
        if(fl==null)return;
        prefs.lastLoadPath = fl[0].getPath();
        prefs.savePreferences();

        long startMS;
        // Each drone log's start time defaults to the file's creation time, or to now if the
        // attributes cannot be read. Cancelling the dialog or any error stops the remaining files,
        // and files already imported stay saved.
        if(dvCore.isDroneFile(fl[0])) {
            for(int lp=0;lp<fl.length;lp++){
                try {
                    FileTime ft = Files.readAttributes(fl[lp].toPath(), BasicFileAttributes.class).creationTime();
                    startMS = ft.toMillis();
                }
                catch (IOException e){
                    Date now = new Date();
                    startMS = now.getTime();
                }
                id = new importDroneDialog(fl[lp], startMS);
                id.setLocationRelativeTo(null);
                id.setVisible(true);
                if (!id.okPressed()) return;

                // load the drone file
                eventList elist = new eventList(asset, id.getFilename(), true);
                elist.setGeodesy(id.getGeodesy());
                boolean ok = elist.loadMavicDrone(fl[lp], id.getStartTime());
                if (!ok) {
                    JOptionPane.showMessageDialog(this, "Error importing " + fl[lp].getName(), "DataVerse", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (elist.events.size() == 0) {
                    JOptionPane.showMessageDialog(this, "No GPS data found in " + fl[lp].getName(), "DataVerse", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                elist.filterNthKP(id.getGap());
                elist.save();
                // The list is reloaded before the lookup so the newly saved file can be found and
                // given the description typed in the dialog.
                dataFileList.files.loadAsset(asset, null, true, true);

                dataFile df = dataFileList.files.findFile(id.getFilename(), -1, false);
                if (df != null) {                   // put the description into the datalist
                    df.description = id.getDescription();
                    dataFileList.files.save();
                }
                JOptionPane.showMessageDialog(this, fl[lp].getName() + " imported.", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
            }
        }else if(dvCore.isShapefile(fl[0].getName()) || dvCore.isGPXfile(fl[0].getName()) || dvCore.isTCXfile(fl[0].getName()) || dvCore.isKMLfile(fl[0].getName())){
            int reply = JOptionPane.showConfirmDialog(this, "KML, TCX, GPX & Shape files can be copied to the data directory, no import needed. Do this now?", "Rename", JOptionPane.YES_NO_OPTION);
            if(reply!=JOptionPane.YES_OPTION)return;
            File dest = new File(dvCore.codebase + asset);
            for(int lp=0;lp<fl.length;lp++){
                if(dvCore.isShapefile(fl[lp].getName())||dvCore.isGPXfile(fl[lp].getName())||dvCore.isTCXfile(fl[lp].getName())||dvCore.isKMLfile(fl[lp].getName())){
                    try {
                        dvCore.copyFile(fl[lp], dest, false);
                    }catch (Exception e){
                        JOptionPane.showMessageDialog(this, "Error copying " + fl[lp].getName(), "DataVerse", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }else{
            // Cancelling returns without reloading. After OK, the reload below picks up whatever
            // the dialog imported.
            importASCII imp = new importASCII(asset, fl);       // this is the main ASCII import dialog
            imp.setVisible(true);
            if(!imp.okPressed()){
                imp.setVisible(false);
                return;
            }
        }
        // Reached after every path that did not return early, so newly imported or copied files
        // appear in the events table.
        dataFileList.files.loadAsset(asset, null, true, true);
        populateDataTables(paneType.Events);
    }
    /**
     * Copies the highlighted rows of the visible tab into selsTable and rebuilds that tab. With no
     * rows highlighted nothing is added, and the caller's own empty-selection check then reports
     * it.
     */
    private void addSelections() {
        if(tabs.getSelectedComponent()==eventsPane){
            int[] sels = eventsTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++)selectApipe(sels[lp]);
            populateDataTables(paneType.Events);
            return;
        }
        if(tabs.getSelectedComponent()==videoPane){
            int[] sels = videoTable.getSelectedRows();
            for (int lp = 0; lp < sels.length; lp++)selectAvideo(sels[lp]);
            populateDataTables(paneType.Video);
            return;
        }
    }
    /**
     * Needs exactly one selection, and it must be an event. The new name must be at least 12
     * characters and keep the old extension: "track.gpx" to "track_north.gpx" passes (15
     * characters, ".gpx" on both). A name with no dot makes substring(-1) throw, which marks it
     * invalid. A wrong extension is reported before the length message.
     */
    private void renameFile() {
        int eventSels;
        String name, extStr, extNew;
        
        eventSels = countSelections(dataFile.type.EVENTS);
        
        if(eventSels!=1 || selsTable.getRowCount()!=1){
            JOptionPane.showMessageDialog(this, "Please select a single event file.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            return;
        }
        name = selsTable.getValueAt(0, 1 ).toString();
        String str = (String)JOptionPane.showInputDialog(this, "New name", "Rename", JOptionPane.INFORMATION_MESSAGE, null, null, name);
        if(str==null)return;
        boolean valid = true;
        if(str.length()<12)valid=false;
        try{
            extStr = name.substring(name.lastIndexOf("."));
            extNew = str.substring(str.lastIndexOf("."));
            if(!extStr.equals(extNew)){
                JOptionPane.showMessageDialog(this, "File extension must remain the same.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }catch(Exception e){valid=false;}
        if(!valid){
            JOptionPane.showMessageDialog(this, "Filenames must be at least 8 letters plus extension.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            return;
        }
        dataFile df = dataFileList.files.findFile(name,-1,false);
        if(df!=null){
            // On success the index is saved and the directory reloaded, and setAsset clears the
            // selections.
            boolean ok = df.rename(dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, "", false), str);
            if(!ok){
                JOptionPane.showMessageDialog(this, "Error renaming file.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            }else{
                dataFileList.files.save();
                setAsset();
            }
        }
    }
    /**
     * Only "Events" and "Video" labels are ever added to selsTable, so with no video selections
     * every row is an event, and eventSels equals the row count. Each name that still has a
     * dataFile entry is deleted from the event directory, then the index is saved and the
     * directory reloaded.
     */
    private void deleteFile() {
        int reply, eventSels, videoSels;
        
        eventSels = countSelections(dataFile.type.EVENTS);
        videoSels = countSelections(dataFile.type.VIDEO);
        
        if((eventSels<1)||(videoSels>0)){
            JOptionPane.showMessageDialog(this, "Please select one or more event files.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            return;
        }
        reply = JOptionPane.showConfirmDialog(this, "Confirm delete?", "Rename", JOptionPane.YES_NO_OPTION);
        if(reply!=JOptionPane.YES_OPTION)return;

        String name;
        for(int lp=0;lp<eventSels;lp++){
            name = selsTable.getValueAt(lp, 1 ).toString();
            dataFile df = dataFileList.files.findFile(name,-1,false);
            if(df!=null){
                File fl = new File(dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, "", false) + name);
                fl.delete();
            }
        }
        dataFileList.files.save();
        setAsset();
    }
    /**
     * Needs at least two event selections and no videos. The first selection supplies both the
     * default name and the base list, and each other selection is merged into it with
     * mergeTimeOrder. The target name must not already exist and follows the same length and
     * extension rules as renameFile.
     */
    private void mergeFiles() {
        int eventSels, videoSels;
        String name, newName, extStr, extNew;
        
        eventSels = countSelections(dataFile.type.EVENTS);
        videoSels = countSelections(dataFile.type.VIDEO);
        
        if((eventSels<2)||(videoSels!=0)){
            JOptionPane.showMessageDialog(this, "Please select multiple event files", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            return;
        }
        name = selsTable.getValueAt(0, 1 ).toString();
        newName = (String)JOptionPane.showInputDialog(this, "New filename? Files are merged in time order.", "Merge", JOptionPane.INFORMATION_MESSAGE, null, null, name);
        if(newName==null)return;
        
        File fl = new File(dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, "", false) + newName);
        if(fl.exists()){
            JOptionPane.showMessageDialog(this, "File already exists, please delete first.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            return;
        }

        boolean valid = true;
        if(newName.length()<12)valid=false;
        try{
            extStr = name.substring(name.lastIndexOf("."));
            extNew = newName.substring(newName.lastIndexOf("."));
            if(!extStr.equals(extNew)){
                JOptionPane.showMessageDialog(this, "File extension must remain the same.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }catch(Exception e){valid=false;}
        if(!valid){
            JOptionPane.showMessageDialog(this, "Filenames must be at least 8 letters plus extension.", "Terra-DV", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String evtFile = selsTable.getValueAt(0, 1).toString();
        eventList newEvents = new eventList(asset, evtFile);
        newEvents.setFilename(newName);
        for(int lp=0;lp<eventSels-1;lp++){
            evtFile = selsTable.getValueAt(lp+1, 1).toString();
            eventList elist = new eventList(asset, evtFile);
            newEvents.mergeTimeOrder(elist);
        }
        // save() writes the list's own format for these types: GPX and KML have writers, TCX and UKOOA go to .lfs as the viewer's Commit does
        if(newEvents.getFileType()==eventList.ftype.GPX)newEvents.saveGPXFile(fl.getPath());
        else if(newEvents.getFileType()==eventList.ftype.KML)newEvents.saveKMLFile(fl.getPath());
        else{
            // For TCX or UKOOA input, the base name is kept and the extension becomes .lfs, so
            // "a_merged.tcx" is saved as "a_merged.lfs".
            if(newEvents.getFileType()==eventList.ftype.TCX || newEvents.getFileType()==eventList.ftype.UKOOA)
                newEvents.setFilename(newName.substring(0, newName.lastIndexOf(".")) + ".lfs");
            newEvents.save();
        }
        setAsset();
    }
    /**
     * Chooses a viewer from what is selected: one to four videos and nothing else open the video
     * player, a single structure opens a structure window, and otherwise every event file is
     * passed to simpleView as one comma-separated list.
     */
    private void callViewer() {
        // this method should be in a separate thread
        String mbeamFile1 = null, mbeamFile2 = null;
        
        int totalSels = selsTable.getRowCount();
        int videoSels = countSelections(dataFile.type.VIDEO);
        int structSels = countSelections(dataFile.type.STRUCTS);

        if (totalSels == 0) {
            JOptionPane.showMessageDialog(this, "No selections made.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (videoSels > 0) {
            String str, v1Str=null, v2Str=null, v3Str=null, v4Str=null;
            
            videoFile video;
            Date startDate = new Date();
            
            // The channel is read from the last character of the first selection ("clip.mp4@0"
            // gives 0), and a non-digit gives 0. Every video is looked up with that same channel.
            // startDate ends up as the start time of the last video found, and a video that is not
            // found leaves its path null.
            if (videoSels<=4 && totalSels==videoSels) {
                int c;
                c = 0;
                str = (String)selsTable.getValueAt(0, 1);
                try{
                    Integer i = new Integer(str.substring(str.length()-1));
                    c = i.intValue();
                }catch(Exception e){c=0;}
                str = str.substring(0, str.length()-2);
                video = videoList.videos.findVideo(str,c);
                if(video!=null){
                    v1Str = video.getDir()+"/"+video.getFilename();
                    startDate = video.getStartTime();
                }
                
                if(videoSels>1){
                    str = (String)selsTable.getValueAt(1, 1);
                    str = str.substring(0, str.length()-2);
                    video = videoList.videos.findVideo(str,c);
                    if(video!=null){
                        v2Str = video.getDir()+"/"+video.getFilename();
                        startDate = video.getStartTime();
                    }
                }
                if(videoSels>2){
                    str = (String)selsTable.getValueAt(2, 1);
                    str = str.substring(0, str.length()-2);
                    video = videoList.videos.findVideo(str,c);
                    if(video!=null){
                        v3Str = video.getDir()+"/"+video.getFilename();
                        startDate = video.getStartTime();
                    }
                }
                if(videoSels>3){
                    str = (String)selsTable.getValueAt(3, 1);
                    str = str.substring(0, str.length()-2);
                    video = videoList.videos.findVideo(str,c);
                    if(video!=null){
                        v4Str = video.getDir()+"/"+video.getFilename();
                        startDate = video.getStartTime();
                    }
                }
                // The macOS player class is used on macOS and the general one elsewhere. Both get
                // the same four paths, start date and channel.
                if (dvCore.isMacOS) new videoPlayerMac(v1Str, v2Str, v3Str, v4Str, startDate, 0, 0, 0, 0, c);
                else new videoPlayer(v1Str, v2Str, v3Str, v4Str, startDate, 0, 0, 0, 0, c);
            }else{
                JOptionPane.showMessageDialog(this, "Please select 4 or fewer videos and no other data types.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }
        if(structSels>0){
            String structStr;
            dataSheet ds;
            
            // The data sheet decides the window: a 3D screen opens structs3d, and anything else
            // opens the structure container with the sheet's year and long name.
            if(structSels==1 && totalSels==1){
                structStr = (String) selsTable.getValueAt(0, 1);
                ds = dsList.dsList.getDatasheet(structStr);
                if(ds!=null){
                    if(ds.is3DScreen()){
                        structs3d str3D = new structs3d(asset, ds);
                        str3D.setVisible(true);
                    }else{
                        structureContainer dsw = new structureContainer(asset, ds.getYear(), structStr, ds.longname);
                        dsw.setVisible(true);
                    }
                }
            }else{
                JOptionPane.showMessageDialog(this, "Please select a single structure file.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }
        
        // standard view (no video or structs) count selection types
        String eventFileList = "";
        String kpFileList = "";
        String str;
        int evtSels=0;
        // Builds a list such as "a.gpx, b.gpx". The separator is added before every name except
        // the first, and only rows whose label starts with "Event" are included.
        for(int f=0;f<totalSels;f++){
            str = selsTable.getValueAt(f, 0).toString();
            if(str.startsWith("Event")){
               if(evtSels++>0)eventFileList += ", ";
               eventFileList += selsTable.getValueAt(f, 1).toString();
            }
        }
        simpleView vis = new simpleView(asset, eventFileList, kpFileList, mbeamFile1, mbeamFile2, true, 0, "", false, false,true);
        vis.setSize(1100, 900);
        vis.setVisible(true);
    }
    /**
     * Counts rows whose column-0 label contains "Event" (which "Events" does) for EVENTS, or
     * "Video" for VIDEO. The label, not the file name, decides the type.
     */
    private int countSelections(dataFile.type type1) {
        int matches=0;
        String typeStr;

        for(int lp=0;lp<selsTable.getRowCount();lp++){
            typeStr = (String)selsTable.getValueAt(lp, 0);
            switch(type1){
                case EVENTS:
                    if(typeStr.contains("Event"))matches++;
                    break;
                case VIDEO:
                    if(typeStr.contains("Video"))matches++;
                    break;
            }
        }
        return(matches);
    }
    /**
     * Needs at least one selection, and all of them must be events. The report window is filled on
     * a background thread that adds each file in order, then populates the table and shows it.
     */
    private void callReportBuilder(){
        // Open a report window for the selected event files, loaded in a separate thread
        int evtNum = countSelections(dataFile.type.EVENTS);
        int sels = selsTable.getRowCount();

        if(sels==0){
            JOptionPane.showMessageDialog(this, "No selections made!", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        if(sels!=evtNum){
            JOptionPane.showMessageDialog(this, "Only event are allowed for this view.", "DataVerse", JOptionPane.WARNING_MESSAGE);
            return;
        }

        new Thread(){
            @Override
            public void run(){
                reportBuilder rd = new reportBuilder(asset, false);
                // The monitor's maximum is the row count when the thread starts, and progress
                // advances by one for each selection processed.
                ProgressMonitor pm = new ProgressMonitor(rd, "Loading files", null, 0, selsTable.getRowCount());
                pm.setMillisToPopup(10);
                for(int lp=0;lp<sels;lp++){
                    if (selsTable.getValueAt(lp, 0).toString().startsWith("Event"))
                        rd.addEventFile(selsTable.getValueAt(lp, 1).toString());
                    pm.setProgress(lp);
                }
                rd.populateTable();
                pm.close();
                pm = null;
                rd.setVisible(true);
                rd = null;
            }
        }.start();
    }
    
    // cell renderer class for data tables
    public class DateCellRenderer extends JLabel implements TableCellRenderer{

        public DateCellRenderer() {
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object val,
        boolean selected, boolean focus, int row, int col) {
            if (selected) {
                setBackground(tableSelected);
                setForeground(Color.white);
            } else {
                if(row%2==0)
                    setBackground(Color.white);
                else
                    setBackground(tableAlternate);
                setForeground(Color.black);
            }
            TableModel tm = table.getModel();
            if(tm.getValueAt(table.convertRowIndexToModel(row),col) instanceof Date){
                Date date = (Date)tm.getValueAt(table.convertRowIndexToModel(row),col);
                if(date!=null){
                    if(date.getYear()==70)setText("unknown");
                    else{
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                        setText(sdf.format(date));
                    }
                }else setText("");
            }else{
                try{
                    setText("" + tm.getValueAt(table.convertRowIndexToModel(row),col));
                }catch(Exception e){}
            }
            return this;
        }
    }    
    
    // support for editing dates in the jtable, compatible with the DateCellRenderer
    public class DateEditorSupply {
        DateEditor editor;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        public DateEditorSupply(){
            format.setLenient(false);
            editor = new DateEditor();
        }
        public DefaultCellEditor getEditor(){
            return editor;
        }
        private class DateEditor extends DefaultCellEditor{

            public DateEditor() {
                super(new JFormattedTextField(new DateFormatter(format)));
            }
            @Override
            public Object getCellEditorValue(){
                try{
                    return new Date(format.parse(((JTextField)getComponent()).getText()).getTime());
                }catch (ParseException ex){
                    return null;
                }
            }
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                // The border is reset to black each time editing starts, clearing any red mark
                // left by a rejected entry.
                JTextField tf = (JTextField)getComponent();
                tf.setBorder(new LineBorder(Color.black));
                try{
                    ((JFormattedTextField)tf).setValue(value);
                }catch(Exception e){
                    tf.setText("");
                }
                return tf;
            }
            /**
             * Accepts the text only when the whole string was consumed and the parsed year is 2500
             * or less. "15-03-2021 10:00:00" passes, while "15-03-2021" stops early and fails.
             */
            public boolean parseDate(String value) {
                ParsePosition pos = new ParsePosition(0);
                format.parse(value, pos);
                if(pos.getIndex() == value.length() && format.getCalendar().get(Calendar.YEAR)<=2500)
                    return true;
                else
                    return false;
            }
            @Override
            public boolean stopCellEditing() {
                String value = ((JTextField)getComponent()).getText();
                if(value.equals(""))
                    return super.stopCellEditing();
                if(parseDate(value))
                    return super.stopCellEditing();
                else {
                    ((JTextField)getComponent()).setBorder(new LineBorder(Color.red));
                    return false;
                }
            }
        }
    }
    
    // data transfer class, allows program to update jtable via drag and drop for example
    class ToTransferHandler extends TransferHandler{
        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            return true;
        }
        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                String data = (String)support.getTransferable().getTransferData(new DataFlavor(String.class,"String"));
                JTable.DropLocation dl = (JTable.DropLocation)support.getDropLocation();
                JTable table = (JTable)support.getComponent();
                table.setValueAt(data, dl.getRow(), dl.getColumn());
                return true;
            } catch (Exception e){
                return false;
            }
        }
    }
    
    /**
     * Tells populateDataTables which tables to rebuild: All covers both, Events and Video one
     * each, and Mbeam matches neither branch.
     */
    public enum paneType {All, Events, Video, Mbeam};
}
