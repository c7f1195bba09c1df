import WMF.WMFLoader;

import data.KPfile;
import data.anomList;
import data.anomaly;
import data.dataSheet;
import data.dsList;
import data.eCodes;
import data.ecode;
import data.event;
import data.eventList;
import data.linkSpot;
import data.linkSpot.hstype;
import data.workScope;

import java.awt.Canvas;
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
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.dvCore;
import utils.videoPlayer;
import utils.videoPlayerMac;

public class structureViewer extends JPanel implements ActionListener, MouseMotionListener, MouseListener, MouseWheelListener, ListSelectionListener {

    /**
     * Asset identifier handed to directory lookups, the anomaly database, and the dialogs and
     * viewer windows this panel opens.
     */
    private String asset;
    /**
     * Sheet currently on screen; gotoDataSheet, nextHistory and prevHistory replace it, and all
     * pixel and sheet-unit conversions, offsets, scale and rotation are read from and written to
     * it.
     */
    private dataSheet ds;
    /**
     * Event chosen by clicking its icon, picking a table row or stepping with the time buttons;
     * null means none. It feeds the detail form and the crosshairs, and Commit or a code choice
     * creates a new event when it is null.
     */
    private event snappedEvent = null;
    // mouse dragging
    private int dragStartX = -1, dragStartY = -1;
    /**
     * newSpot is the link spot being placed or resized while newLinkMode is non-zero; currentLink
     * is the spot under the mouse, refreshed by mouseMoved and used by the popup menu and by left
     * clicks.
     */
    private linkSpot newSpot = null, currentLink = null;
    /**
     * Set by the Location button; the next left-button release stores the clicked position as the
     * selected event's icon position and clears this flag.
     */
    private boolean locatingIconMode = false;
    /**
     * Read once when the panel is built; it decides which fields are editable and which edit
     * buttons and menu items are shown.
     */
    boolean editMode = dvCore.dpUser();
    /**
     * Returned by parseDouble when text won't parse, so a field holding exactly -54321 is reported
     * as bad and its value left unchanged.
     */
    private final double BAD_DOUBLE = -54321d;
    // link drawing
    private int newLinkMode = 0; // 0=nolink 1=mousedown 2=firstpoint defined
    /**
     * First corner, in pixels, of the link spot being drawn; when aligning it is moved to the
     * snapped grid point so the rubber band starts there.
     */
    private int oldX = 0, oldY = 0;
    // grid
    private boolean doAlign = false;
    /**
     * Grid spacing in sheet units for the Align option; text that isn't an integer resets it to
     * 25.
     */
    private int alignValue = 25;
    // popup menu
    private String lastDestinaton = "";
    /**
     * lastType and lastColour, with lastDestinaton, keep the previous new link spot's settings to
     * prefill the next one.
     */
    private linkSpot.hstype lastType = hstype.BOX;
    private int lastColour = 0;

    /**
     * Names of sheets visited in this window, with historyPlace the index of the one shown;
     * opening a new sheet drops any entries after historyPlace before appending.
     */
    private Vector<String> history;
    private int historyPlace = 0;
    /**
     * Video channel chosen at the last commit, preselected when New Event creates an event.
     */
    private int lastVideoChannel = 0;
    /**
     * One row per primary event code: column 0 the code, column 1 "true" or "false". The
     * constructor enables every code, the Overlays dialog rewrites column 1, and isEnabled reads
     * it to filter both the icons and the table.
     */
    private String[][] codeFilter = null;
    // Displaying KPfiles & overlays
    private String kpzChosen = null, evtChosen = null;
    // background texture
    private static final Color backGcol = new Color(0.95f, 0.95f, 0.95f);
    /**
     * Raster background, null when the sheet uses WMF, has no picture or the file failed to load;
     * sheet changes set it to null before loading the next one.
     */
    private BufferedImage backImage = null;
    /**
     * Last rendered frame; drawDataSheet copies it without redrawing while mustReDraw is false and
     * the size hasn't changed, and drawNavScreen rebuilds it on every call.
     */
    private Image offscreen = null;
    /**
     * Sea tile shared by all viewers, read on first use by getSeaTexture; while it stays null the
     * nav grid paints plain blue instead.
     */
    private static BufferedImage texture = null;
    private WMFLoader wmfLoader;
    /**
     * Chooses between the WMF loader and backImage in drawDataSheet; setBackground sets it from
     * the file extension.
     */
    private boolean useWMF = true;
    /**
     * firstDraw permits one automatic fit of a wide raster background; mustReDraw forces
     * drawDataSheet to rebuild its cached frame and is set by the handlers that change what is
     * shown.
     */
    private boolean firstDraw = true, mustReDraw = true;
    /**
     * Size of the last frame; drawDataSheet compares it with the current size to detect a resize,
     * and draw360Screen also writes it.
     */
    private int oldHeight = -1, oldWidth = -1;
    // associated dialogs
    private vsDialog vSoftDialog = null;
    /**
     * Holds whatever dvCore.playVideoLocally returned; getTimeFromVideo treats it as a videoPlayer
     * if it is one and otherwise casts it to videoPlayerMac. vSoftDialog is used instead when
     * vsDialog.isDefault is set.
     */
    private Object videoDialog = null;
    // swing
    private structureContainer container;
    /**
     * prevBtn and nextBtn step through history and start disabled; parentBtn's height also serves
     * as the toolbar height when clipping and placing on-screen text.
     */
    private JButton nextBtn, prevBtn, eventsBtn, parentBtn;
    /**
     * Toolbar filler that also shows where the link spot under the mouse leads.
     */
    private JTextArea spacer1;
    private JPopupMenu popMenu;
    /**
     * The enabled state of these items is recomputed on each right-click in mousePressed, and
     * setButtonAvailability sets their visibility per sheet type.
     */
    private JMenuItem popProperties, popNew, popCreate, popDelete, popDelKPZ, popDelEvt, popResize;
    /**
     * Location filter; item 0 is always "All locations" and the rest are rebuilt by
     * fillLocationsList.
     */
    private JComboBox locationSel;
    /**
     * Either "All locations", which turns filtering off, or a location prefix compared by
     * locationSelected.
     */
    private String locationFilter = "All locations";
    /**
     * True while Commit rebuilds the table, so selection events raised by that rebuild don't run
     * findSnappedTableEvent.
     */
    private boolean holdTableUpdates = false;
    private JPanel eventPanel;
    private JScrollPane scrollPane;
    private JTable eventTable;
    /**
     * Static formatter for the Time column, giving day/month/two-digit year and 24-hour time.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    /**
     * Model behind eventTable; listEvents rebuilds its rows, and rows are matched back to events
     * by the code name in column 0 and the Date in column 2.
     */
    private DefaultTableModel tableModel;
    private JButton propertiesBtn, saveLayoutBtn, overlayBtn, addEventsBtn, addKPZBtn,
            evtDetailBtn, anomDetailBtn, workscopeBtn, newEventBtn, videoBtn,
            reportsBtn, picsBtn, time1Btn, time2Btn, locationBtn;
    /**
     * Shown in place of locationBtn unless the sheet defines locations and the user may edit.
     */
    private JLabel locationLabel;
    // align to grid
    private JCheckBox alignChk;
    /**
     * Grid spacing text, read whenever the Align box or this field fires an action.
     */
    private JTextField alignTxt;
    // Swing Event Details
    private JPanel alphaPanel;
    private JTextField kpText, eText, nText, dateText, timeText,
            locationText, cpText, dobText, depthText, anomText, commentText;
    private JTextField xText, yText, zText, spanhText, spanlText;
    private JButton evtCodeBtn, evtNextAnom, evtDelBtn, evtCommitBtn, evtVTBtn,
            evtLocationBtn, evtDelLocBtn;
    /**
     * Items 0 to 3, so the selected index is the channel number stored on the event.
     */
    private JComboBox vchannelSel;
    private JLabel vchanLbl;
    /**
     * Background of the selected row in DateCellRenderer.
     */
    private final Color tableSelected = new Color(57, 105, 138);
    // 360 viewer; not a panorama but the hemisphere of a sphere in the direction
    // we are looking in.
    private BufferedImage sphereImage;
    /**
     * Screen-sized TYPE_INT_RGB target of the 360 projection; it and rayVecs are rebuilt when the
     * visible size or field of view changes.
     */
    private BufferedImage offscreenImage;
    /**
     * Backing int array of sphereImage, one packed RGB value per pixel, indexed row * width +
     * column.
     */
    private int[] sphereImageBuffer;
    /**
     * Backing array of offscreenImage; writing into it changes the image directly, so no setRGB
     * calls are needed.
     */
    private int[] offscreenImageBuffer;
    // Used to calculate direction LOS vector
    private double cameraPlaneDistance;
    // Ray direction vectors are pre-calculated together with pitch
    // and yaw matrix rotations (no roll)
    private double[][][] rayVecs;
    // asin and atan2 tables are precalculated
    private static final double ACCURACY_FACTOR = 2048d;
    /**
     * Table length along one axis: 4096 entries, index i standing for (i - 2048) / 2048, which
     * covers -1 up to about 0.9995.
     */
    private static final int REQUIRED_SIZE = (int) (ACCURACY_FACTOR * 2d);
    /**
     * Filled once by precalculateAsinAtan2 and shared by all viewers; null means not yet built.
     */
    private static double[] asinTable = null;
    /**
     * 4096 x 4096 doubles, about 134 MB, indexed i + j * 4096 with i giving the y argument and j
     * the x argument.
     */
    private static double[] atan2Table = null;
    // variables needed to remember previous values for 
    // when the canvas is resized
    private int oldFOV = 110;
    /**
     * Drag distance in pixels waiting to be turned into rotation; mouseReleased sets it and
     * draw360Screen zeroes it after use.
     */
    private int mouseX360 = 0, mouseY360 = 0;

    /**
     * Builds the panel for sheet ourSht of the given year. Order matters: the year is loaded
     * before the sheet is looked up, the background is read before the 360 image is prepared near
     * the end, and the event list is attached before the table is filled.
     */
    public structureViewer(structureContainer parent, String asst, int year, String ourSht) {
        asset = asst;
        container = parent;
        history = new Vector<String>();
        history.add(ourSht);
        // Adds the year to the shared dsList before the lookup below when it isn't loaded yet.
        if (!dsList.dsList.isYearLoaded(year)) {
            dsList.dsList.addYear(year);
        }
        ds = dsList.dsList.getDatasheet(ourSht);
        // An unknown name still opens: a new dataSheet is made for it so the panel has something
        // to draw and edit.
        if (ds == null) {
            ds = new dataSheet(asst, ourSht);
        }
        // Every primary code starts enabled, so all events show until the Overlays dialog turns
        // some off.
        codeFilter = new String[eCodes.getNumPrimaries()][2];
        for (int code = 0; code < eCodes.getNumPrimaries(); code++) {
            codeFilter[code][0] = eCodes.getCode(code).getPri();
            codeFilter[code][1] = "true";
        }
        container.setTitle("DataSheet " + ourSht + " " + ds.longname);
        setBackground(ds.picname);
        // Attaches the sheet's event list, reusing one already held in memory or loading it; with
        // no event file name the sheet gets no list.
        setActiveEventFile(ds.getEventFileName());
        Insets margin = new Insets(0, 0, 0, 0);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        // One GridBagLayout serves this panel, alphaPanel and eventPanel. The single constraints
        // object c is changed and reused; setConstraints stores a copy, so each change only
        // affects components registered afterwards.
        setLayout(gridBag);
        c.weighty = 1;
        c.weightx = 1;
        c.gridheight = 1;
        c.gridwidth = 1;
        prevBtn = new JButton(" < ");
        prevBtn.addActionListener(this);
        prevBtn.setMargin(margin);
        prevBtn.setEnabled(false);
        gridBag.setConstraints(prevBtn, c);
        add(prevBtn);
        nextBtn = new JButton(" > ");
        nextBtn.addActionListener(this);
        nextBtn.setMargin(margin);
        nextBtn.setEnabled(false);
        gridBag.setConstraints(nextBtn, c);
        add(nextBtn);
        parentBtn = new JButton("Parent");
        parentBtn.addActionListener(this);
        parentBtn.setMargin(margin);
        gridBag.setConstraints(parentBtn, c);
        add(parentBtn);
        eventsBtn = new JButton("Show Events");
        eventsBtn.addActionListener(this);
        eventsBtn.setMargin(margin);
        gridBag.setConstraints(eventsBtn, c);
        add(eventsBtn);
        propertiesBtn = new JButton("Properties");
        propertiesBtn.addActionListener(this);
        gridBag.setConstraints(propertiesBtn, c);
        add(propertiesBtn);
        addEventsBtn = new JButton("Add Events");
        addEventsBtn.addActionListener(this);
        gridBag.setConstraints(addEventsBtn, c);
        add(addEventsBtn);
        addKPZBtn = new JButton("Add KP Files");
        addKPZBtn.addActionListener(this);
        gridBag.setConstraints(addKPZBtn, c);
        add(addKPZBtn);
        saveLayoutBtn = new JButton("Save Layout");
        saveLayoutBtn.addActionListener(this);
        gridBag.setConstraints(saveLayoutBtn, c);
        add(saveLayoutBtn);
        overlayBtn = new JButton("Overlays");
        overlayBtn.addActionListener(this);
        gridBag.setConstraints(overlayBtn, c);
        // Nav sheets draw no code-filtered icons, so the Overlays button is left off them.
        if (!ds.isNavScreen()) {
            add(overlayBtn);
        }
        alignChk = new JCheckBox("Align", false);
        alignChk.addActionListener(this);
        gridBag.setConstraints(alignChk, c);
        // The grid controls are only added for users in edit mode.
        if (editMode) {
            add(alignChk);
        }
        alignTxt = new JTextField("25   ");
        alignTxt.addActionListener(this);
        gridBag.setConstraints(alignTxt, c);
        if (editMode) {
            add(alignTxt);
        }
        // The spacer takes REMAINDER and most of the horizontal weight, so it ends the toolbar row
        // and pushes the buttons to the left.
        c.weightx = 1000;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        spacer1 = new JTextArea(" ");
        spacer1.setEnabled(false);
        spacer1.setPreferredSize(new Dimension(200, 24));
        gridBag.setConstraints(spacer1, c);
        add(spacer1);
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 1000;
        c.fill = GridBagConstraints.BOTH;
        // Transparent filler with vertical weight 1000 that reserves the drawing area; the sheet
        // itself is painted onto this panel underneath it.
        JPanel cvas = new JPanel();
        cvas.setOpaque(false);
        gridBag.setConstraints(cvas, c);
        add(cvas);
        popMenu = new JPopupMenu();
        popNew = new JMenuItem("Open in new window");
        popNew.addActionListener(this);
        popMenu.add(popNew);
        popProperties = new JMenuItem("Properties");
        popProperties.addActionListener(this);
        popMenu.add(popProperties);
        popResize = new JMenuItem("Resize");
        popResize.addActionListener(this);
        popMenu.add(popResize);
        popCreate = new JMenuItem("New link spot");
        popCreate.addActionListener(this);
        popMenu.add(popCreate);
        popDelete = new JMenuItem("Delete link spot");
        popDelete.addActionListener(this);
        popMenu.add(popDelete);
        popDelKPZ = new JMenuItem("Remove KP file");
        popDelKPZ.addActionListener(this);
        popMenu.add(popDelKPZ);
        popDelEvt = new JMenuItem("Remove Event file");
        popDelEvt.addActionListener(this);
        popMenu.add(popDelEvt);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Event detail form, hidden at first; it swaps places with the table's scroll pane when
        // Event Detail is pressed or a row is double-clicked.
        alphaPanel = new JPanel();
        alphaPanel.setLayout(gridBag);
        gridBag.setConstraints(alphaPanel, c);
        JSeparator sep1 = new JSeparator(JSeparator.HORIZONTAL);
        gridBag.setConstraints(sep1, c);
        alphaPanel.add(sep1);
        JLabel topSpacer = new JLabel(" ");
        gridBag.setConstraints(topSpacer, c);
        alphaPanel.add(topSpacer);
        evtCodeBtn = new JButton(" ");
        evtCodeBtn.addActionListener(this);
        c.gridheight = 1;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(evtCodeBtn, c);
        alphaPanel.add(evtCodeBtn);
        c.fill = GridBagConstraints.NONE;
        JLabel commentLabel = new JLabel(" Comment ");
        commentLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(commentLabel, c);
        alphaPanel.add(commentLabel);
        commentText = new JTextField("", 50);
        commentText.setEditable(editMode);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(commentText, c);
        alphaPanel.add(commentText);
        c.fill = GridBagConstraints.NONE;
        JLabel kpLabel = new JLabel(" KP ");
        kpLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        gridBag.setConstraints(kpLabel, c);
        alphaPanel.add(kpLabel);
        kpText = new JTextField("", 7);
        kpText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(kpText, c);
        alphaPanel.add(kpText);
        JLabel dateLabel = new JLabel(" Date ");
        dateLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(dateLabel, c);
        alphaPanel.add(dateLabel);
        dateText = new JTextField("", 7);
        dateText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(dateText, c);
        alphaPanel.add(dateText);
        JLabel timeLabel = new JLabel(" Time ");
        timeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(timeLabel, c);
        alphaPanel.add(timeLabel);
        timeText = new JTextField("", 7);
        timeText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(timeText, c);
        alphaPanel.add(timeText);
        JLabel eLabel = new JLabel(" E ");
        eLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(eLabel, c);
        alphaPanel.add(eLabel);
        eText = new JTextField("", 7);
        eText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(eText, c);
        alphaPanel.add(eText);
        JLabel nLabel = new JLabel(" N ");
        nLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(nLabel, c);
        alphaPanel.add(nLabel);
        nText = new JTextField("", 7);
        nText.setEditable(editMode);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(nText, c);
        alphaPanel.add(nText);
        c.gridwidth = 1;
        // When editMode is off and dvCore.imUser() is false a plain label is used; otherwise
        // evtNextAnom is built, so it may be null and setButtonAvailability checks for that.
        if (!editMode && !dvCore.imUser()) {
            JLabel anomLabel = new JLabel("Anomaly ");
            anomLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            gridBag.setConstraints(anomLabel, c);
            alphaPanel.add(anomLabel);
        } else {
            evtNextAnom = new JButton("Next Anom#");
            gridBag.setConstraints(evtNextAnom, c);
            evtNextAnom.addActionListener(this);
            evtNextAnom.setMargin(margin);
            alphaPanel.add(evtNextAnom);
        }
        anomText = new JTextField("", 7);
        // dvCore.imUser() alone also makes the anomaly number editable, unlike the other fields.
        anomText.setEditable(editMode || dvCore.imUser());
        c.gridwidth = 2;
        gridBag.setConstraints(anomText, c);
        alphaPanel.add(anomText);
        JLabel depthLabel = new JLabel(" Depth ");
        depthLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(depthLabel, c);
        alphaPanel.add(depthLabel);
        depthText = new JTextField("", 7);
        depthText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(depthText, c);
        alphaPanel.add(depthText);
        JLabel dobLabel = new JLabel(" DoB ");
        dobLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(dobLabel, c);
        alphaPanel.add(dobLabel);
        dobText = new JTextField("", 7);
        dobText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(dobText, c);
        alphaPanel.add(dobText);
        JLabel cpLabel = new JLabel(" CP ");
        cpLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(cpLabel, c);
        alphaPanel.add(cpLabel);
        cpText = new JTextField("", 7);
        cpText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(cpText, c);
        alphaPanel.add(cpText);
        locationLabel = new JLabel(" Location ");
        locationLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(locationLabel, c);
        alphaPanel.add(locationLabel);
        // Hidden until the sheet defines a locations list and edit mode is on; then it replaces
        // locationLabel and opens a location picker.
        locationBtn = new JButton("Member");
        gridBag.setConstraints(locationBtn, c);
        locationBtn.addActionListener(this);
        locationBtn.setVisible(false);
        alphaPanel.add(locationBtn);
        locationText = new JTextField("", 12);
        locationText.setEditable(editMode);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(locationText, c);
        alphaPanel.add(locationText);
        JLabel spanhLabel = new JLabel("Span height ");
        spanhLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(spanhLabel, c);
        alphaPanel.add(spanhLabel);
        spanhText = new JTextField("", 7);
        spanhText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(spanhText, c);
        alphaPanel.add(spanhText);
        JLabel spanlLabel = new JLabel(" Span length ");
        spanlLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(spanlLabel, c);
        alphaPanel.add(spanlLabel);
        spanlText = new JTextField("", 7);
        spanlText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(spanlText, c);
        alphaPanel.add(spanlText);
        JLabel xLabel = new JLabel("Dim X ");
        xLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(xLabel, c);
        alphaPanel.add(xLabel);
        xText = new JTextField("", 7);
        xText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(xText, c);
        alphaPanel.add(xText);
        JLabel yLabel = new JLabel("Dim Y ");
        yLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(yLabel, c);
        alphaPanel.add(yLabel);
        yText = new JTextField("", 7);
        yText.setEditable(editMode);
        c.gridwidth = 2;
        gridBag.setConstraints(yText, c);
        alphaPanel.add(yText);
        JLabel zLabel = new JLabel("Dim Z ");
        zLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        c.gridwidth = 1;
        gridBag.setConstraints(zLabel, c);
        alphaPanel.add(zLabel);
        zText = new JTextField("", 7);
        zText.setEditable(editMode);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(zText, c);
        alphaPanel.add(zText);
        JLabel btmSpacer = new JLabel(" ");
        c.gridwidth = 1;
        gridBag.setConstraints(btmSpacer, c);
        alphaPanel.add(btmSpacer);
        evtVTBtn = new JButton("Video Time");
        c.gridwidth = 2;
        gridBag.setConstraints(evtVTBtn, c);
        evtVTBtn.addActionListener(this);
        evtVTBtn.setMargin(margin);
        alphaPanel.add(evtVTBtn);
        JLabel btmSpacer3 = new JLabel(" ");
        c.gridwidth = 1;
        gridBag.setConstraints(btmSpacer3, c);
        alphaPanel.add(btmSpacer3);
        evtLocationBtn = new JButton("Location");
        c.gridwidth = 2;
        gridBag.setConstraints(evtLocationBtn, c);
        evtLocationBtn.addActionListener(this);
        evtLocationBtn.setMargin(margin);
        alphaPanel.add(evtLocationBtn);
        evtDelLocBtn = new JButton("Del Loc");
        c.gridwidth = 1;
        gridBag.setConstraints(evtDelLocBtn, c);
        evtDelLocBtn.addActionListener(this);
        evtDelLocBtn.setMargin(margin);
        alphaPanel.add(evtDelLocBtn);
        evtCommitBtn = new JButton("Commit");
        evtCommitBtn.setBackground(new Color(0, 160, 0));
        evtCommitBtn.setForeground(Color.white);
        c.gridwidth = 2;
        gridBag.setConstraints(evtCommitBtn, c);
        evtCommitBtn.addActionListener(this);
        evtCommitBtn.setMargin(margin);
        alphaPanel.add(evtCommitBtn);
        JLabel btmSpacer5 = new JLabel(" ");
        c.gridwidth = 1;
        gridBag.setConstraints(btmSpacer5, c);
        alphaPanel.add(btmSpacer5);
        evtDelBtn = new JButton("Delete");
        evtDelBtn.setBackground(new Color(160, 0, 0));
        evtDelBtn.setForeground(Color.white);
        c.gridwidth = 2;
        gridBag.setConstraints(evtDelBtn, c);
        evtDelBtn.addActionListener(this);
        evtDelBtn.setMargin(margin);
        alphaPanel.add(evtDelBtn);
        vchanLbl = new JLabel(" Video channel");
        c.gridwidth = 1;
        vchanLbl.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        gridBag.setConstraints(vchanLbl, c);
        alphaPanel.add(vchanLbl);
        vchannelSel = new JComboBox();
        vchannelSel.addItem("0");
        vchannelSel.addItem("1");
        vchannelSel.addItem("2");
        vchannelSel.addItem("3");
        c.gridwidth = 2;
        gridBag.setConstraints(vchannelSel, c);
        alphaPanel.add(vchannelSel);
        JLabel btmSpacer2 = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btmSpacer2, c);
        alphaPanel.add(btmSpacer2);
        JSeparator sep2 = new JSeparator(JSeparator.HORIZONTAL);
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(sep2, c);
        alphaPanel.add(sep2);
        alphaPanel.setVisible(false);
        eventPanel = new JPanel();
        eventPanel.setLayout(gridBag);
        eventTable = new JTable();
        eventTable.setFillsViewportHeight(true);
        eventTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        eventTable.getTableHeader().setReorderingAllowed(false);
        // getColumnClass reports the class of the first row's value so the sorter compares Dates
        // as Dates; with no rows getValueAt throws and Object is used. No cell can be edited in
        // place.
        tableModel = new DefaultTableModel() {

            public Class getColumnClass(int column) {
                try {
                    return getValueAt(0, column).getClass();
                } catch (Exception ex) {
                    return Object.class;
                }
            }

            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        tableModel.addColumn("Event");
        tableModel.addColumn("Location");
        tableModel.addColumn("Time");
        tableModel.addColumn("Anomaly");
        tableModel.addColumn("Depth");
        tableModel.addColumn("Comment");
        tableModel.addColumn("Data Sheet");
        eventTable.setModel(tableModel);
        eventTable.getSelectionModel().addListSelectionListener(this);
        // add row sorter
        RowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
        eventTable.setRowSorter(sorter);
        eventTable.setAutoCreateRowSorter(true);
        // renders for specific data types
        DateCellRenderer dateCellRenderer = new DateCellRenderer();
        // Column 2 holds java.util.Date values and is drawn by DateCellRenderer.
        eventTable.getColumnModel().getColumn(2).setCellRenderer(dateCellRenderer);
        // add mouse listener
        eventTable.addMouseListener(new MouseAdapter() {

            // A double-click selects the row's event and switches to the detail form. The view row
            // is converted to a model row first because sorting can reorder the view.
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    int row0 = eventTable.getSelectedRow();
                    if (row0 != -1) {
                        int row = eventTable.convertRowIndexToModel(row0);
                        findSnappedTableEvent(row);
                        evtDetailBtn.setText("Event List");
                        alphaPanel.setVisible(true);
                        scrollPane.setVisible(false);
                    }
                }
            }
        });
        // Preferred widths for the seven columns, left to right.
        TableColumn tcol = eventTable.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(230);
        tcol = eventTable.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(150);
        tcol = eventTable.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(140);
        tcol = eventTable.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(70);
        tcol = eventTable.getColumnModel().getColumn(4);
        tcol.setPreferredWidth(60);
        tcol = eventTable.getColumnModel().getColumn(5);
        tcol.setPreferredWidth(150);
        tcol = eventTable.getColumnModel().getColumn(6);
        tcol.setPreferredWidth(180);
        scrollPane = new JScrollPane(eventTable);
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(scrollPane, c);
        scrollPane.setPreferredSize(new Dimension(500, 180));
        eventPanel.add(scrollPane);
        eventPanel.add(alphaPanel);
        c.gridwidth = 1;
        c.weighty = 1;
        evtDetailBtn = new JButton("Event Detail");
        evtDetailBtn.addActionListener(this);
        evtDetailBtn.setMargin(margin);
        gridBag.setConstraints(evtDetailBtn, c);
        eventPanel.add(evtDetailBtn);
        newEventBtn = new JButton("New Event");
        newEventBtn.addActionListener(this);
        newEventBtn.setMargin(margin);
        gridBag.setConstraints(newEventBtn, c);
        eventPanel.add(newEventBtn);
        anomDetailBtn = new JButton("Anomalies");
        anomDetailBtn.addActionListener(this);
        anomDetailBtn.setMargin(margin);
        gridBag.setConstraints(anomDetailBtn, c);
        eventPanel.add(anomDetailBtn);
        videoBtn = new JButton("Video");
        videoBtn.addActionListener(this);
        videoBtn.setMargin(margin);
        gridBag.setConstraints(videoBtn, c);
        eventPanel.add(videoBtn);
        picsBtn = new JButton("Pictures 0");
        picsBtn.addActionListener(this);
        picsBtn.setMargin(margin);
        gridBag.setConstraints(picsBtn, c);
        eventPanel.add(picsBtn);
        reportsBtn = new JButton("Reports");
        reportsBtn.addActionListener(this);
        reportsBtn.setMargin(margin);
        gridBag.setConstraints(reportsBtn, c);
        eventPanel.add(reportsBtn);
        // Both icons come from the codebase's system folder; time1Btn steps to the previous event
        // and time2Btn to the next, in event-list order.
        Icon time1Icon = new ImageIcon(dvCore.codebase + "system/" + "left.png");
        time1Btn = new JButton("");
        time1Btn.setMargin(margin);
        time1Btn.addActionListener(this);
        time1Btn.setIcon(time1Icon);
        gridBag.setConstraints(time1Btn, c);
        eventPanel.add(time1Btn);
        Icon time2Icon = new ImageIcon(dvCore.codebase + "system/" + "right.png");
        time2Btn = new JButton("");
        time2Btn.setMargin(margin);
        time2Btn.addActionListener(this);
        time2Btn.setIcon(time2Icon);
        gridBag.setConstraints(time2Btn, c);
        eventPanel.add(time2Btn);
        // Listening here means every change of selection, including those caused by
        // fillLocationsList, reaches actionPerformed.
        locationSel = new JComboBox();
        locationSel.addActionListener(this);
        locationSel.addItem("All locations");
        gridBag.setConstraints(locationSel, c);
        eventPanel.add(locationSel);
        c.weightx = 100;
        JLabel eventPadLbl = new JLabel("");
        gridBag.setConstraints(eventPadLbl, c);
        eventPanel.add(eventPadLbl);
        workscopeBtn = new JButton("Workscope");
        workscopeBtn.addActionListener(this);
        workscopeBtn.setMargin(margin);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(workscopeBtn, c);
        eventPanel.add(workscopeBtn);
        eventPanel.setVisible(false);
        c.weighty = 1;
        gridBag.setConstraints(eventPanel, c);
        add(eventPanel);
        // Applies the current look and feel to the components just built.
        SwingUtilities.updateComponentTreeUI(this);
        addMouseWheelListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
        // Sets visibility of nav-only and edit-only controls and whether the event panel opens at
        // start.
        setButtonAvailability();
        // With a locations list and edit rights, the Location label gives way to the picker
        // button.
        if ((ds.locations != null) && editMode) {
            locationLabel.setVisible(false);
            locationBtn.setVisible(true);
        }
        // prepare the 360 viewer.
        prepareSphereImage();
        // Nav sheets load their KP and overlay files and compute their extents; other sheets
        // reindex their events by time, when they have any, and fill the table.
        if (ds.isNavScreen()) {
            ds.loadKPfiles();
            ds.loadEventOverlayFiles();
            ds.updateNavExtents();
        } else {
            if (ds.getEvents() != null) {
                ds.getEvents().reindexTime();
            }
            listEvents();
        }
        fillLocationsList();
        repaint();
        System.gc();
        mustReDraw = true;
    }

    /**
     * Paints the current sheet into g. The drawable height loses the event panel and toolbar while
     * the panel is shown, drawing is clipped below the toolbar, and the sheet type picks the
     * renderer. On 360 and drawing sheets the selected event gets crosshairs and locating mode
     * gets a red prompt.
     */
    private void drawScreen(Graphics g) {
        Dimension screenDims = getSize();
        int height = screenDims.height;
        if (eventPanel.isVisible()) {
            screenDims.height -= (eventPanel.getHeight() + parentBtn.getHeight() + 1);
        }
        // Ensure drawing is done only within the clip region.
        g.setClip(0, parentBtn.getHeight() + 2, screenDims.width, screenDims.height);
        if (ds.isNavScreen()) {
            drawNavScreen(g, screenDims);
        } else if (ds.is360Screen()) {
            draw360Screen(g, screenDims);
            // An icon belongs to this sheet when the first five characters of its iconName appear
            // in the sheet name; iconName "abcde_16" matches a sheet named "abcde_17". Names
            // shorter than five characters never match.
            if ((snappedEvent != null) && (snappedEvent.iconName.length() >= 5)
                    && (ds.name.contains(snappedEvent.iconName.substring(0, 5)))) {
                // 360 icons are stored as angles, so they go through the angle-to-pixel
                // conversions rather than realToXpix.
                drawCrossHairs(g, ds.XangleToPix(snappedEvent.iconX), ds.YangleToPix(snappedEvent.iconY));
            }
            if (locatingIconMode) {
                g.setColor(Color.red);
                g.drawString("Click icon location", 10, 20 + parentBtn.getHeight());
            }
        } else {
            drawDataSheet(g, screenDims);
            if ((snappedEvent != null) && (snappedEvent.iconName.length() >= 5)
                    && (ds.name.contains(snappedEvent.iconName.substring(0, 5)))) {
                int px = ds.realToXpix(snappedEvent.iconX);
                int py = ds.realToYpix(snappedEvent.iconY);
                drawCrossHairs(g, px, py);
            }
            if (locatingIconMode) {
                g.setColor(Color.red);
                g.drawString("Click icon location", 10, 20 + parentBtn.getHeight());
            }
        }
        // Restores a full-height clip so later painting with this Graphics isn't cut off.
        g.setClip(0, 0, screenDims.width, height);
    }

    /**
     * Draws a red target: circles of radius 30 and 33 around (x, y) with ticks from 24 to 37
     * pixels out on each side.
     */
    private void drawCrossHairs(Graphics g, int x, int y) {
        g.setColor(Color.red);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawOval(x - 30, y - 30, 60, 60);
        g2.drawOval(x - 33, y - 33, 66, 66);
        g.drawLine(x, y - 37, x, y - 24);
        g.drawLine(x, y + 37, x, y + 24);
        g.drawLine(x - 37, y, x - 24, y);
        g.drawLine(x + 37, y, x + 24, y);
    }

    /**
     * Reads seatex.jpg from the codebase's system folder on first call; a read error is swallowed
     * and leaves the texture null, so later calls try again.
     */
    public static BufferedImage getSeaTexture() {
        if (texture == null) {
            try {
                texture = ImageIO.read(new File(dvCore.codebase + "system/seatex.jpg"));
            } catch (Exception e) {
            }
        }
        return texture;
    }

    /**
     * Draws the nav background and returns the grid spacing. width2 is half the screen width in
     * sheet units: 1000 pixels at scale 2 give width2 = 250. dvCore.autoScale picks the spacing
     * for that span, and the first line is rounded to a multiple of it.
     */
    private int drawNavGrid(Graphics g) {
        Dimension screenDims = getSize();
        int xsize = screenDims.width;
        int ysize = screenDims.height;
        ds.setScreenSize(xsize, ysize);
        int xoff = ds.getXoff(), yoff = ds.getYoff();
        int width2 = (int) (0.5d * xsize / ds.getScale() + 0.5d);
        int grid_square = dvCore.autoScale(xoff - width2, xoff + width2, 10);
        // Integer division truncates toward zero, so for -xoff - width2 = -1234 and spacing 100
        // the first line sits at -1200.
        int start = ((-xoff - width2) / grid_square) * grid_square;
        int xlp, ylp, pix, height2;
        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(0);
        if (texture == null) {
            texture = getSeaTexture();
        }
        if (texture != null) {
            int height = texture.getHeight();
            int width = texture.getWidth();
            // One extra tile per axis covers the part-tile at the right and bottom edges; an
            // 800-wide screen with a 256-wide tile needs 4 columns.
            for (int w = 0; w < (xsize / width + 1); w++) {
                for (int h = 0; h < (ysize / height + 1); h++) {
                    g.drawImage(texture, w * width, h * height, this);
                }
            }
        } else {
            g.setColor(Color.blue);
            g.fillRect(0, 0, xsize, ysize + 100);
        }
        g.setColor(Color.lightGray);
        for (xlp = start; xlp < -xoff + width2; xlp += grid_square) {
            pix = ds.getXpix(xlp);
            g.drawLine(pix, 0, pix, ysize + 100);
            // The leftmost line gets no number.
            if (xlp != start) {
                g.drawString(form.format(xlp), pix + 1, ysize - 2);
            }
        }
        // Horizontal lines cover ysize + 100, the same height as the blue fill, and use the same
        // spacing as the vertical ones.
        height2 = (int) (0.5d * (ysize + 100) / ds.getScale() + 0.5d);
        start = ((-yoff - height2) / grid_square) * grid_square;
        for (ylp = start; ylp < -yoff + height2; ylp += grid_square) {
            pix = ds.getYpix(ylp);
            g.drawLine(0, pix, xsize, pix);
            g.drawString(form.format(ylp), 1, pix - 2);
        }
        return grid_square;
    }

    /**
     * Renders a drawing sheet through the cached offscreen image: if nothing changed and the size
     * is the same it only copies the cache; otherwise it draws background, optional grid, link
     * spots and event icons into a fresh image 40 pixels taller than the area and copies that.
     */
    private void drawDataSheet(Graphics gOriginal, Dimension d) {
        int x1, y1, x2, y2, width, height, radius;
        int lp, f;
        boolean iconsDrawn = true;
        if (gOriginal == null) {
            return;
        }
        // A resize invalidates the cache even when nothing else changed.
        if ((d.height != oldHeight) || (d.width != oldWidth)) {
            oldHeight = d.height;
            oldWidth = d.width;
            mustReDraw = true;
        }
        if (!mustReDraw) {
            if (offscreen != null) {
                gOriginal.drawImage(offscreen, 0, 0, this);
            }
            return;
        }
        offscreen = createImage(d.width, d.height + 40);
        Graphics g = offscreen.getGraphics();
        // Work from a (0,0) origin.
        g.setColor(backGcol);
        g.fillRect(0, 0, d.width, d.height + 40);
        g.setColor(Color.black);
        int xsize = d.width;
        int ysize = d.height;
        ds.setScreenSize(xsize, ysize);
        // Pixel position of sheet point (0, 0), where the top-left of the raster background is
        // drawn.
        x1 = ds.realToXpix(0);
        y1 = ds.realToYpix(0);
        if (useWMF) {
            try {
                if (wmfLoader != null) {
                    wmfLoader.drawList(g, d, ds.getScale(), ds.getXoff(), ds.getYoff());
                }
            } catch (Exception e) {
                dvCore.logger.severe("can't paint wmf!");
            }
        } else {
            if (backImage != null) {
                // Fits a wide background on the first draw at scale 1. For a 2000-pixel image on a
                // 1000-pixel screen the scale becomes 0.5 and xoff grows by 1000 - 500 = 500; yoff
                // grows likewise from the heights. While the event panel shows, 237 pixels come
                // off the height first.
                if (firstDraw && (ds.getScale() == 1.0d)) {
                    // This bit of code is just to make first entry a little nicer if
                    // the background is bigger than the screen.
                    firstDraw = false;
                    if (eventPanel.isVisible()) {
                        ysize -= 237;
                    }
                    if (backImage.getWidth() > xsize) {
                        ds.setScale(ds.getScale() * xsize / backImage.getWidth());
                        ds.setXoff(ds.getXoff() + (int) (backImage.getWidth() / 2.0d - xsize / 2.0d));
                        ds.setYoff(ds.getYoff() + (int) (backImage.getHeight() / 2.0d - ysize / 2.0d));
                    }
                }
                // Keeps the image's aspect ratio: a 2000 x 1500 image at scale 0.5 is drawn 1000 x
                // 750.
                int xs = (int) (backImage.getWidth() * ds.getScale() + 0.5d);
                int ys = (int) (xs * (backImage.getHeight() / (double) backImage.getWidth()));
                g.drawImage(backImage, x1, y1, xs, ys, this);
            } else {
                g.setColor(backGcol);
                g.fillRect(0, 0, xsize, ysize);
            }
        }
        // Align grid
        if (doAlign) {
            // Grid bounds are rounded to multiples of alignValue: with 25, lowX 37 becomes 25 and
            // highX 512 becomes 525. Java's % keeps the sign, so a negative lowX rounds toward
            // zero.
            int yv, xv;
            g.setColor(Color.lightGray);
            int lowX = (int) ds.xpixToReal(0);
            lowX -= (lowX % alignValue);
            int highX = (int) ds.xpixToReal(xsize);
            highX = highX + alignValue - highX % alignValue;
            int lowY = (int) ds.ypixToReal(0);
            lowY -= (lowY % alignValue);
            int highY = (int) ds.ypixToReal(ysize);
            highY = highY + alignValue - highY % alignValue;
            for (int x = lowX; x < highX; x += alignValue) {
                xv = ds.realToXpix(x);
                g.drawLine(xv, 0, xv, ysize);
            }
            for (int y = lowY; y < highY; y += alignValue) {
                yv = ds.realToYpix(y);
                g.drawLine(0, yv, xsize, yv);
            }
        }
        // Link spots
        if (ds.links != null) {
            // Each spot's corners are in sheet units; width and height are scaled and rounded to
            // pixels.
            g.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
            for (f = 0; f < ds.links.size(); f++) {
                linkSpot ls = ds.links.elementAt(f);
                x1 = ds.realToXpix(ls.x1);
                y1 = ds.realToYpix(ls.y1);
                width = (int) ((ls.x2 - ls.x1) * ds.getScale() + 0.5d);
                height = (int) ((ls.y2 - ls.y1) * ds.getScale() + 0.5d);
                g.setColor(ls.getColour());
                switch (ls.type) {
                    case LINE:
                        x2 = ds.realToXpix(ls.x2);
                        y2 = ds.realToYpix(ls.y2);
                        g.drawLine(x1, y1, x2, y2);
                        if (ls.desc != null) {
                            drawLinkText(g, ls.desc, x1, y1, width, height, false);
                        }
                        break;
                    case BOX:
                        g.drawRoundRect(x1, y1, width, height, 8, 8);
                        if (ls.desc != null) {
                            drawLinkText(g, ls.desc, x1, y1, width, height, false);
                        }
                        break;
                    // For circles x2 holds a size, not a corner, and is used as both width and
                    // height of the oval's bounding box from (x1, y1).
                    case CIRCLE:
                        radius = (int) (ls.x2 * ds.getScale());
                        g.drawOval(x1, y1, radius, radius);
                        if (ls.desc != null) {
                            drawLinkText(g, ls.desc, x1, y1, radius, radius, false);
                        }
                        break;
                    // Icons are loaded by iconName from the codebase's system folder and centred
                    // on the spot's point.
                    case ICON:
                        Image icn = java.awt.Toolkit.getDefaultToolkit().
                                getImage(dvCore.codebase + "system/" + ls.iconName);
                        g.drawImage(icn, x1 - icn.getWidth(this) / 2, y1 - icn.getHeight(this) / 2, this);
                        break;
                    case BUTTON:
                        drawBevelledButton(g, x1, y1, width, height);
                        if (ls.desc != null) {
                            g.setColor(ls.getColour());
                            drawLinkText(g, ls.desc, x1, y1, width, height, false);
                        }
                        break;
                    // Labels draw no outline; drawLinkText with isLabel true sizes the font to the
                    // spot's width.
                    case LABEL:
                        if (ls.desc != null) {
                            drawLinkText(g, ls.desc, x1, y1, width, height, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Normal events
        if (ds.getEvents() != null) {
            // An event icon is drawn only if its code is enabled, its location passes the filter,
            // it belongs to this sheet by the five-character prefix and its iconX isn't the -9999
            // unset marker. Icons more than 10 pixels outside the area are skipped.
            for (lp = 0; lp < ds.getEvents().events.size(); lp++) {
                event evt = ds.getEvents().item(lp);
                if (isEnabled(evt.code)
                        && (locationSelected(evt))
                        && (evt.iconName.length() >= 5)
                        && (ds.name.contains(evt.iconName.substring(0, 5)))
                        && (evt.iconX != -9999)
                        && (evt.code != null)) {
                    int px = ds.realToXpix(evt.iconX);
                    if ((px > -10) && (px < d.width + 10)) {
                        int py = ds.realToYpix(evt.iconY);
                        if ((py > -10) && (py < d.height + 10)) {
                            Image icon = evt.code.getIcon();
                            if (icon != null) {
                                // drawImage returns false while the image is still loading; the
                                // sheet is then drawn again on the next paint.
                                boolean complete = g.drawImage(icon,
                                        px - icon.getWidth(this) / 2,
                                        py - icon.getHeight(this) / 2,
                                        this);
                                if (!complete) {
                                    iconsDrawn = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        gOriginal.drawImage(offscreen, 0, 0, this);
        // Leaves mustReDraw set while any icon is still loading, so each paint rebuilds the frame
        // until all are in; after that paints only copy the cache.
        mustReDraw = !iconsDrawn;
    }

    /**
     * Fills the rectangle light grey and adds a bevel whose depth is 10% of the height, rounded: a
     * 30-pixel button gets 3 lines of lighter grey on top and left and 3 of darker grey on bottom
     * and right. Light grey is 192 per channel, so the shades are 207 and 177.
     */
    private void drawBevelledButton(Graphics g, int x1, int y1, int width, int height) {
        int lp;
        int margin = (int) (height * 0.1d + 0.5d);
        Color lighter = new Color(Color.lightGray.getRed() + 15, Color.lightGray.getGreen() + 15, Color.lightGray.getBlue() + 15);
        Color darker = new Color(Color.lightGray.getRed() - 15, Color.lightGray.getGreen() - 15, Color.lightGray.getBlue() - 15);
        g.setColor(Color.lightGray);
        g.fillRect(x1, y1, width, height);
        g.setColor(lighter);
        for (lp = 0; lp < margin; lp++) {
            g.drawLine(x1, y1 + lp, x1 + width - lp, y1 + lp);
            g.drawLine(x1 + lp, y1, x1 + lp, y1 + height - lp);
        }
        g.setColor(darker);
        for (lp = 0; lp < margin; lp++) {
            g.drawLine(x1 + lp, y1 + height - lp, x1 + width - lp, y1 + height - lp);
            g.drawLine(x1 + width - lp, y1 + lp, x1 + width - lp, y1 + height);
        }
    }

    /**
     * Centres text in the box (x1, y1, width, height) with the baseline 5 pixels below the middle.
     * A '^' starts a new line and the lines are stacked around the middle. With isLabel the font
     * size is chosen so the text width fits the box width, and the old font is put back
     * afterwards.
     */
    private void drawLinkText(Graphics g, String label, int x1, int y1, int width, int height, boolean isLabel) {
        int hOffset, strHeight, lp;
        Font oldFont = g.getFont(), f;
        String labelStr;
        FontMetrics fm = g.getFontMetrics(g.getFont());
        if (isLabel) {
            // Work out what size of font to use to fit the line exactly
            double bestSize = 1.0, size = 1.0;
            // Tries 50 sizes, 0.1 to 98.1 points in steps of 2, keeping the one whose string width
            // is nearest the box width.
            int bestDiff = 1000000, fWidth;
            Rectangle2D rect;
            for (lp = 1; lp <= 1000; lp += 20) {
                size = lp / 10.0d;
                f = g.getFont().deriveFont((float) size);
                fm = g.getFontMetrics(f);
                rect = fm.getStringBounds(label, g);
                fWidth = (int) rect.getWidth();
                if (Math.abs(width - fWidth) < bestDiff) {
                    bestDiff = Math.abs(width - fWidth);
                    bestSize = size;
                }
            }
            // shrink slightly to leave a small margin
            g.setFont(g.getFont().deriveFont((float) (bestSize * 0.95d)));
            fm = g.getFontMetrics(g.getFont());
        }
        if (label.contains("^")) {
            String[] lines = label.split("\\^");
            strHeight = fm.getHeight();
            hOffset = strHeight * (lines.length - 1) / 2;
            for (lp = 0; lp < lines.length; lp++) {
                labelStr = lines[ lp ].replace("^", "");
                g.drawString(labelStr,
                        x1 + width / 2 - fm.stringWidth(labelStr) / 2,
                        y1 + height / 2 + 5 + (strHeight * lp) - hOffset);
            }
        } else {
            g.drawString(label,
                    x1 + width / 2 - fm.stringWidth(label) / 2,
                    y1 + height / 2 + 5);
        }
        if (isLabel) {
            g.setFont(oldFont);
        }
    }

    /**
     * Draws a nav sheet from scratch on each call: grid and texture, KP file lines with KP
     * numbers, event overlays, then link spots, all into the offscreen image, which is then copied
     * out. Unlike drawDataSheet it keeps no cache.
     */
    private void drawNavScreen(Graphics gOriginal, Dimension d) {
        if (gOriginal == null) {
            return;
        }
        offscreen = createImage(d.width, d.height + 40);
        Graphics g = offscreen.getGraphics();
        int xsize = d.width;
        int ysize = d.height;
        // Segments and markers are only drawn when their point lies within these limits, which
        // reach 400 pixels past the right and bottom edges.
        int xlim = xsize + 400, ylim = ysize + 400;
        int last_kx, last_ky, kx, ky, x2, y2, radius;
        double lastLabel;
        int lp, f;
        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);
        int gridSize = drawNavGrid(g);
        // KP labels are spaced by the grid size divided by 2000; a grid of 1000 gives at most one
        // label per 0.5 KP.
        double labelInterval = gridSize / 2000d;
        // Draw KP files if any are loaded
        if (ds.kpfiles != null) {
            g.setColor(Color.green);
            for (lp = 0; lp < ds.kpfiles.size(); lp++) {
                KPfile kpl = ds.kpfiles.elementAt(lp);
                if (kpl.size() > 0) {
                    last_kx = ds.getXpix(kpl.item(0).e);
                    last_ky = ds.getYpix(kpl.item(0).n);
                    // Starting half an interval above the first KP delays the first label: with KP
                    // 10.0 and interval 0.5 the next label needs a KP at least 0.5 away from
                    // 10.25.
                    lastLabel = kpl.item(0).kp + labelInterval / 2.0d;
                    for (int p = 1; p < kpl.size(); p++) {
                        kx = ds.getXpix(kpl.item(p).e);
                        ky = ds.getYpix(kpl.item(p).n);
                        // The line runs from the previous point even when that point was outside
                        // the limits, and the previous point is updated on every step.
                        if (kx > -600 && ky > -600 && kx < xlim && ky < ylim) {
                            g.drawLine(last_kx, last_ky, kx, ky);
                            if (Math.abs(kpl.item(p).kp - lastLabel) >= labelInterval) {
                                lastLabel = kpl.item(p).kp;
                                g.drawString(form.format(kpl.item(p).kp), kx + 2, ky + 2);
                            }
                        }
                        last_kx = kx;
                        last_ky = ky;
                    }
                }
            }
        }
        // Event overlays
        if (ds.eventOverlays != null) {
            g.setColor(Color.yellow);
            FontMetrics fm = this.getFontMetrics(g.getFont());
            for (lp = 0; lp < ds.eventOverlays.size(); lp++) {
                eventList el = ds.eventOverlays.elementAt(lp);
                event ev, nextEvent;
                // A huge starting value makes the first visible event in each file take a label.
                lastLabel = 1000000000.0d;
                // strHeight is half the font height and centres LABEL: text vertically on the
                // event.
                int x, y, strWidth, strHeight = fm.getHeight() / 2;
                // structure files are joined by distance rather than by KP
                boolean structFile = el.getType().contains("str");
                for (f = 0; f < el.events.size(); f++) {
                    ev = el.item(f);
                    x = ds.getXpix(ev.e);
                    y = ds.getYpix(ev.n);
                    if ((x > -200 && y > -200 && x < xlim && y < ylim)) {
                        // A small square marks each event once the scale passes 2.3.
                        if (ds.getScale() > 2.3d) {
                            g.drawRect(x - 1, y - 1, 2, 2);
                        }
                        // Each event is joined to the next one; the last is paired with itself,
                        // giving a zero-length line.
                        if (f < el.events.size() - 1) {
                            nextEvent = el.item(f + 1);
                        } else {
                            nextEvent = el.item(f);
                        }
                        if (!structFile) {
                            // Events in ordinary files are joined only when their KPs differ by
                            // less than 0.2.
                            if (Math.abs(ev.kp - nextEvent.kp) < 0.2d) {
                                g.drawLine(x, y, ds.getXpix(nextEvent.e), ds.getYpix(nextEvent.n));
                            }
                        } else {
                            // structFile
                            double distsq = Math.pow(ev.e - nextEvent.e, 2.0d) + Math.pow(ev.n - nextEvent.n, 2.0d);
                            // Structure-file events are joined when their e and n values put them
                            // less than 5 apart, a squared distance under 25.
                            if (distsq < 25) {
                                g.drawLine(x, y, ds.getXpix(nextEvent.e), ds.getYpix(nextEvent.n));
                            }
                        }
                        boolean hasLabel = false;
                        // A comment starting "LABEL:" is drawn in white, centred on the event,
                        // using the text after those six characters, and suppresses the KP label
                        // for that event.
                        if (ev.comments.length() > 1 && ev.comments.startsWith("LABEL:")) {
                            hasLabel = true;
                            strWidth = fm.stringWidth(ev.comments.substring(6));
                            g.setColor(Color.white);
                            g.drawString(ev.comments.substring(6), x - strWidth / 2, y + strHeight - 4);
                            g.setColor(Color.yellow);
                        }
                        // lastLabel still advances for events whose number is suppressed, so label
                        // spacing doesn't depend on which events show one.
                        if (Math.abs(ev.kp - lastLabel) >= labelInterval) {
                            lastLabel = ev.kp;
                            if (ev.kp > 0 && !hasLabel) {
                                g.drawString(form.format(ev.kp), x, y);
                            }
                        }
                    }
                }
            }
        }
        // Draw link spot objects
        if (ds.links != null) {
            // Nav spots are placed with getXpix and getYpix; the top-left corner takes x1 and y2,
            // while LINE and CIRCLE re-read y1.
            g.setFont(new java.awt.Font("Courier", java.awt.Font.BOLD, 14));
            for (f = 0; f < ds.links.size(); f++) {
                linkSpot ls = ds.links.elementAt(f);
                g.setColor(ls.getColour());
                int x1 = ds.getXpix(ls.x1);
                int y1 = ds.getYpix(ls.y2);
                int width = (int) ((ls.x2 - ls.x1) * ds.getScale() + 0.5d);
                int height = (int) ((ls.y2 - ls.y1) * ds.getScale() + 0.5d);
                switch (ls.type) {
                    case LINE:
                        y1 = ds.getYpix(ls.y1);
                        x2 = ds.getXpix(ls.x2);
                        y2 = ds.getYpix(ls.y2);
                        g.drawLine(x1, y1, x2, y2);
                        if (ls.desc != null) {
                            drawLinkText(g, ls.desc, x1, y1, width, height, true);
                        }
                        break;
                    case BOX:
                        // outline
                        if (ls.heading == 0d) {
                            // With no heading an axis-aligned rounded box is drawn; otherwise a
                            // rotated rectangle is drawn about the box centre. The pixel size is
                            // divided by the scale because plotStructureOutline multiplies it
                            // back.
                            g.drawRoundRect(x1, y1, width, height, 8, 8);
                        } else {
                            int x = x1 + width / 2;
                            int y = y1 + height / 2;
                            double dimX = (width) / ds.getScale();
                            double dimY = (height) / ds.getScale();
                            plotStructureOutline(g, x, y, dimX, dimY, ls.heading);
                        }
                        if (ls.desc != null) {
                            drawLinkText(g, ls.desc, x1, y1, width, height, false);
                        }
                        break;
                    case CIRCLE:
                        radius = (int) (ls.x2 * ds.getScale());
                        y1 = ds.getYpix(ls.y1);
                        g.drawOval(x1, y1, radius, radius);
                        if (ls.desc != null) {
                            drawLinkText(g, ls.desc, x1, y1, radius, radius, true);
                        }
                        break;
                    case ICON:
                        Image icn = java.awt.Toolkit.getDefaultToolkit().getImage(dvCore.codebase + "system/" + ls.iconName);
                        if (icn != null) {
                            g.drawImage(icn, x1 - icn.getWidth(this) / 2, y1 - icn.getHeight(this) / 2, this);
                        }
                        break;
                    case BUTTON:
                        drawBevelledButton(g, x1, y1, width, height);
                        if (ls.desc != null) {
                            g.setColor(ls.getColour());
                            drawLinkText(g, ls.desc, x1, y1, width, height, false);
                        }
                        break;
                    case LABEL:
                        if (ls.desc != null) {
                            drawLinkText(g, ls.desc, x1, y1, width, height, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        gOriginal.drawImage(offscreen, 0, 0, this);
    }

    /**
     * Draws a rectangle of dimX by dimY sheet units centred on pixel (x, y), rotated by heading
     * degrees. Two half-diagonal corner offsets are rotated and the other two corners are their
     * negatives. At heading 0 the offsets are (dX, dY) and (-dX, dY), and the four lines form the
     * top, left, right and bottom edges.
     */
    private void plotStructureOutline(Graphics g, int x, int y, double dimX, double dimY, double heading) {
        dimX *= ds.getScale() * 0.5d;
        dimY *= ds.getScale() * 0.5d;
        heading *= Math.PI / 180.0d;
        int x1, y1, x2, y2;
        x1 = (int) ((dimX * Math.cos(heading) - dimY * Math.sin(heading)));
        y1 = (int) ((dimY * Math.cos(heading) + dimX * Math.sin(heading)));
        x2 = (int) ((-dimX * Math.cos(heading) - dimY * Math.sin(heading)));
        y2 = (int) ((dimY * Math.cos(heading) + -dimX * Math.sin(heading)));
        g.drawLine(x - x1, y - y1, x - x2, y - y2);
        g.drawLine(x - x1, y - y1, x + x2, y + y2);
        g.drawLine(x - x2, y - y2, x + x1, y + y1);
        g.drawLine(x + x1, y + y1, x + x2, y + y2);
    }

    /**
     * Replaces Swing's queued repaint with an immediate draw through getGraphics, so state must be
     * consistent whenever it is called; it does nothing while the panel isn't displayable or ds is
     * null.
     */
    public void repaint() {
        Graphics g = getGraphics();
        if ((g == null) || (ds == null)) {
            return;
        }
        drawScreen(g);
    }

    /**
     * Normal Swing painting path; the superclass call clears the background first.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        drawScreen(g);
    }

    /**
     * Treats a point as off the drawing area when it lies at or below the detail form and detail
     * button while the event panel is showing, so clicks on that panel aren't taken as sheet
     * clicks.
     */
    private boolean isMouseOnCanvas(int x, int y) {
        Rectangle screenDims = getBounds();
        int bottomY = screenDims.height;
        if (eventPanel.isVisible()) {
            bottomY -= alphaPanel.getHeight();
            bottomY -= evtDetailBtn.getHeight();
        }
        if (y >= bottomY) {
            return false;
        }
        return true;
    }

    /**
     * For a 360 sheet with a background, copies it into sphereImage. The copy is made into a
     * TYPE_INT_RGB image so its buffer can be cast to DataBufferInt and read as packed ints.
     */
    private void prepareSphereImage() {
        // Does nothing for other sheets or without a background, leaving any earlier sphereImage
        // in place.
        if (ds.is360Screen() && (backImage != null)) {
            sphereImage = new BufferedImage(backImage.getWidth(), backImage.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            sphereImage.getGraphics().drawImage(backImage, 0, 0, null);
            sphereImageBuffer = ((DataBufferInt) sphereImage.getRaster().getDataBuffer()).getData();
        }
    }

    /**
     * Loads the sheet picture from the asset's drawing folder for the sheet's year. A name ending
     * in .wmf, in any case, goes to the WMF loader, created once and reused; other names are read
     * with ImageIO into backImage. Load failures are only logged, and a null name just turns WMF
     * off.
     */
    private void setBackground(String filename) {
        String path = dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, ds.getYear(), "", false);
        Canvas canvas = null;
        if (filename != null) {
            ds.picname = new String(filename);
            if (filename.toLowerCase().endsWith(".wmf")) {
                useWMF = true;
                if (wmfLoader == null) {
                    wmfLoader = new WMFLoader(canvas);
                }
                wmfLoader.setSizeMode(1);
                try {
                    InputStream wmf = new FileInputStream(path + ds.picname);
                    // The codebase is passed as a file URL alongside the stream.
                    URL url = new URL("file://" + dvCore.codebase);
                    wmfLoader.loadWMF(wmf, url);
                } catch (Exception e) {
                    dvCore.logger.severe("wmf didn't load " + filename);
                }
            } else {
                useWMF = false;
                // Names of one character or less leave backImage as it was.
                if ((ds.picname != null) && (ds.picname.length() > 1)) {
                    File fl = new File(path + ds.picname);
                    if (fl.exists()) {
                        try {
                            backImage = ImageIO.read(fl);
                        } catch (Exception e) {
                            dvCore.logger.severe("error loading background image " + ds.picname);
                            backImage = null;
                        }
                        if (backImage == null) {
                            dvCore.logger.severe("background image failed to load" + ds.picname);
                        }
                    } else {
                        dvCore.logger.severe("background non-existant: " + path + ds.picname);
                        backImage = null;
                    }
                }
            }
        } else {
            useWMF = false;
        }
    }

    /**
     * Dispatches on the event source. The sources sit in separate if chains, so the alignment
     * field, the main chain and the two time buttons are each checked even after an earlier match.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == nextBtn) {
            // nextHistory returns whether forward entries remain, which sets the forward button;
            // after moving forward, back is always possible.
            boolean more = nextHistory();
            nextBtn.setEnabled(more);
            prevBtn.setEnabled(true);
        } else if (evt.getSource() == prevBtn) {
            boolean more = prevHistory();
            nextBtn.setEnabled(true);
            prevBtn.setEnabled(more);
        } else if (evt.getSource() == locationSel) {
            if (locationSel.getSelectedItem() != null) {
                locationFilter = (String) locationSel.getSelectedItem();
                listEvents();
                repaint();
            }
        } else if (evt.getSource() == overlayBtn) {
            overlayDialog od = new overlayDialog(false, false, false,
                    true, "", codeFilter, false, true);
            od.setLocationRelativeTo(null);
            od.setVisible(true);
            // After OK, the "true"/"false" result for each code is copied back into
            // codeFilter.
            if (codeFilter != null && od.okPressed()) {
                for (int lp = 0; lp < codeFilter.length; lp++) {
                    codeFilter[ lp ][ 1 ] = od.getCode(lp);
                }
            }
            // reset so it can't be reselected
            snappedEvent = null;
            // Rebuilds the table and frame so rows and icons follow the new filter.
            listEvents();
            mustReDraw = true;
            repaint();
        } else if (evt.getSource() == alignChk) {
            doAlign = alignChk.isSelected();
            try {
                // A spacing that isn't an integer falls back to 25; the trim lets "25   " parse.
                Integer i = new Integer(alignTxt.getText().trim());
                alignValue = i.intValue();
            } catch (Exception e) {
                alignValue = 25;
            }
            mustReDraw = true;
            repaint();
        }
        if (evt.getSource() == alignTxt) {
            doAlign = alignChk.isSelected();
            try {
                Integer i = new Integer(alignTxt.getText().trim());
                alignValue = i.intValue();
            } catch (Exception e) {
                alignValue = 25;
            }
            mustReDraw = true;
            repaint();
        }
        if (evt.getSource() == parentBtn) {
            // findParent returns null at the top, which only produces a warning.
            dataSheet parentDS = dsList.dsList.findParent(ds);
            if (parentDS != null) {
                gotoDataSheet(parentDS.name);
            } else {
                JOptionPane.showMessageDialog(this,
                        "No parent found for this data sheet.",
                        "DataVerse",
                        JOptionPane.WARNING_MESSAGE);
            }
        } else if (evt.getSource() == addKPZBtn) {
            addKPfile();
        } else if (evt.getSource() == locationBtn) {
            locationDialog ld = new locationDialog(ds.locations);
            ld.setVisible(true);
            if (ld.okPressed()) {
                locationText.setText(ld.getLoc());
            }
        } else if (evt.getSource() == addEventsBtn) {
            addEventOverlayfile();
        } else if (evt.getSource() == saveLayoutBtn) {
            // dsList.save signals failure by returning true.
            boolean error = dsList.dsList.save(ds.getYear());
            if (error) {
                dvCore.logger.severe("Error saving data sheet.");
                JOptionPane.showMessageDialog(this,
                        "Error saving data sheet.",
                        "Save",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this,
                        "Data Sheet saved OK",
                        "Save",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } else if (evt.getSource() == eventsBtn) {
            if (eventPanel.isVisible()) {
                eventsBtn.setText("Show Events");
            } else {
                eventsBtn.setText("Hide Events");
            }
            // The drawable height depends on this panel, so the frame is rebuilt.
            eventPanel.setVisible(!eventPanel.isVisible());
            mustReDraw = true;
            repaint();
        } else if (evt.getSource() == popProperties) {
            // Properties applies to the link spot under the mouse first, then a KP file, then an
            // event file. Link changes are kept only when OK is pressed in edit mode.
            if (currentLink != null) {
                linkPropertiesDialog hsd = new linkPropertiesDialog(currentLink, editMode);
                hsd.setLocationRelativeTo(null);
                hsd.setVisible(true);
                if (hsd.okPressed() && editMode) {
                    currentLink.destination = hsd.getDestination();
                    currentLink.desc = hsd.getDescription();
                    currentLink.colour = hsd.getColour();
                    currentLink.type = hsd.gettype();
                    currentLink.iconName = hsd.getIconName();
                    mustReDraw = true;
                    repaint();
                }
            } else if (kpzChosen != null) {
                // kpzChosen has the form name;destination; with no second part the destination
                // shown is empty.
                String dest = "";
                String[] bits = kpzChosen.split(";");
                if (bits.length >= 2) {
                    dest = bits[ 1 ];
                }
                if (editMode) {
                    String str = (String) JOptionPane.showInputDialog(this,
                            "Link Destination",
                            "Destination for " + bits[ 0 ],
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            null,
                            dest + "");
                    // Cancel returns null and leaves the destination unchanged.
                    if (str == null) {
                        return;
                    }
                    ds.setKPdestination(bits[ 0 ], str);
                } else {
                    JOptionPane.showMessageDialog(this,
                            "Destination for "
                            + bits[ 0 ]
                            + " is "
                            + dest,
                            "Link Destination",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } else if (evtChosen != null) {
                JOptionPane.showMessageDialog(this,
                        "Event file " + evtChosen,
                        "Link Destination",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } else if (evt.getSource() == popNew) {
            openInNewWindow(currentLink.destination);
        } else if (evt.getSource() == popCreate) {
            // The spot is added to the sheet at once with zero coordinates, and newLinkMode 1
            // makes the next left release set its first corner.
            newSpot = new linkSpot(lastDestinaton, "", lastType, 0, 0, 0, 0, 0, lastColour, "");
            linkPropertiesDialog hsd = new linkPropertiesDialog(newSpot, true);
            hsd.setVisible(true);
            if (hsd.okPressed()) {
                newSpot.destination = hsd.getDestination();
                lastDestinaton = newSpot.destination;
                newSpot.desc = hsd.getDescription();
                newSpot.type = hsd.gettype();
                lastType = newSpot.type;
                newSpot.colour = hsd.getColour();
                lastColour = newSpot.colour;
                newSpot.iconName = hsd.getIconName();
                if (ds.links == null) {
                    ds.links = new Vector<linkSpot>();
                }
                ds.links.add(newSpot);
                newLinkMode = 1;
            }
        } else if (evt.getSource() == popResize) {
            // Resizing reuses the placement steps on the existing spot, so its corners are
            // replaced by the next two left releases.
            newSpot = currentLink;
            newLinkMode = 1;
        } else if (evt.getSource() == popDelete) {
            if (currentLink == null) {
                return;
            }
            int answer = JOptionPane.showConfirmDialog(null, "Delete link to " + currentLink.destination);
            if (answer == JOptionPane.YES_OPTION) {
                ds.links.remove(currentLink);
                mustReDraw = true;
                repaint();
            }
        } else if (evt.getSource() == popDelKPZ) {
            if (kpzChosen == null) {
                return;
            }
            String[] bits = kpzChosen.split(";");
            // Closes the KP file by the name part of kpzChosen.
            ds.closeKPfile(bits[ 0 ]);
            mustReDraw = true;
            repaint();
        } else if (evt.getSource() == popDelEvt) {
            if (evtChosen == null) {
                return;
            }
            ds.closeEventOverlay(evtChosen);
            repaint();
        } else if (evt.getSource() == propertiesBtn) {
            dsPropertiesDialog dpd = new dsPropertiesDialog(ds, editMode);
            dpd.setLocationRelativeTo(null);
            dpd.setVisible(true);
            // Changes apply only on OK in edit mode; the event file is reattached, and the
            // background is reloaded only when the picture name changed.
            if (dpd.okPressed() && editMode) {
                ds.longname = dpd.getLongName();
                ds.description = dpd.getDescription();
                ds.setNavScreen(dpd.isNavScreen());
                ds.set360Screen(dpd.is360Screen());
                ds.setEventFileName(dpd.getDatafile());
                setActiveEventFile(ds.getEventFileName());
                ds.locations = dpd.getLocations();
                String oldPicname = ds.picname;
                ds.picname = dpd.getPicname();
                if ((ds.picname != null) && (ds.picname.equals(oldPicname) == false)) {
                    setBackground(dpd.getPicname());
                }
                setButtonAvailability();
                mustReDraw = true;
                repaint();
            }
        } else if (evt.getSource() == videoBtn) {
            if (snappedEvent == null) {
                JOptionPane.showMessageDialog(this, "No event selected!", "Data Viewer", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The vsDialog path is used when vsDialog.isDefault is set; otherwise a local player
            // opens at the event's time and channel. The object kept here is what getTimeFromVideo
            // reads later.
            if (vsDialog.isDefault) {
                vSoftDialog = new vsDialog(null);
                vSoftDialog.setVisible(true);
            } else {
                videoDialog = dvCore.playVideoLocally(asset, snappedEvent.dateTime, vsDialog.doHD, snappedEvent.videoChannel);
            }
        } else if (evt.getSource() == picsBtn) {
            if (snappedEvent == null) {
                JOptionPane.showMessageDialog(this, "No event selected!", "Data Viewer", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Pictures come from the anomaly database record for the event's anomaly plus the
            // event's own picture list; a joined name string shorter than 4 characters counts as
            // no pictures.
            anomList anoms = anomList.getAnomDB(asset,
                    ds.getEvents().getType(),
                    ds.getEvents().getYear());
            anomaly anom = anoms.findAnom(ds.getEvents().getIdentifier(),
                    snappedEvent.anomaly);
            String names = "";
            if (anom != null) {
                names = anom.picNames;
            }
            if (snappedEvent.numPictures > 0) {
                names = names + " " + snappedEvent.pictures;
            }
            if (names.length() < 4) {
                JOptionPane.showMessageDialog(null, "No photos found", "DataVerse", JOptionPane.WARNING_MESSAGE);
            } else {
                dvCore.showPictures(ds.getEvents().getPictureDir(), names);
            }
            // Hides and re-shows this panel after the picture viewer call.
            setVisible(false);
            setVisible(true);
        } else if (evt.getSource() == evtDetailBtn) {
            boolean alphaMode = alphaPanel.isVisible();
            alphaPanel.setVisible(!alphaMode);
            scrollPane.setVisible(alphaMode);
            if (alphaMode) {
                evtDetailBtn.setText("Event Detail");
            } else {
                evtDetailBtn.setText("Event List");
            }
        } else if (evt.getSource() == reportsBtn) {
            // Reports open only when an event list is attached, seeded with its file.
            if (ds.getEvents() != null) {
                reportBuilder rd = new reportBuilder(asset, false);
                rd.addEventFile(ds.getEvents().getFilename());
                rd.populateTable();
                rd.setLocationRelativeTo(null);
                rd.setVisible(true);
            }
        } else if (evt.getSource() == workscopeBtn) {
            // A workscope must first be chosen on the main screen.
            if (workScope.workscope == null) {
                JOptionPane.showMessageDialog(this, "Please select a workscope on main screen.", "Workscope", JOptionPane.ERROR_MESSAGE);
                return;
            }
            workscopeDialog wsd = new workscopeDialog(asset, ds);
            wsd.setVisible(true);
        } else if (evt.getSource() == anomDetailBtn) {
            callAnomalyDialog();
        } else if (evt.getSource() == evtCommitBtn) {
            // Commit order: block table callbacks, make an event if none is selected, copy the
            // fields into it, rebuild the location list and table, release the block and reselect
            // the row, then save. Saving asks first when the file time on disk is newer than the
            // load time; -1 means no file time and skips the check.
            holdTableUpdates = true;
            if (snappedEvent == null) {
                snappedEvent = createNewEvent();
            }
            parseEventFields();
            fillLocationsList();
            listEvents();
            holdTableUpdates = false;
            setTableEvent(snappedEvent);
            if (ds.getEvents() != null) {
                boolean success;
                // Check whether the file on disc has changed since it was loaded
                long eventFileTime = ds.getEvents().getFileTime();
                if ((eventFileTime != -1) && (eventFileTime > ds.getEvents().getLoadTime())) {
                    int retval = JOptionPane.showConfirmDialog(null,
                            "Events have been modified in disc since loaded. Overwrite?",
                            "Save Events",
                            JOptionPane.OK_CANCEL_OPTION);
                    // A dialog built with OK_CANCEL_OPTION returns OK_OPTION, which shares the
                    // value 0 with YES_OPTION, so OK proceeds and Cancel or closing returns
                    // without saving.
                    if (retval != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                success = ds.getEvents().save();
                if (!success) {
                    dvCore.logger.severe("Error saving " + ds.getEvents().getFilename());
                    JOptionPane.showMessageDialog(this,
                            "Error saving " + ds.getEvents().getFilename(),
                            "Save",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    System.out.println("saved " + ds.getEvents().getFilename());
                }
            }
        } else if (evt.getSource() == evtNextAnom) {
            if (snappedEvent == null) {
                JOptionPane.showMessageDialog(this, "No event selected", "DataVerse", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Only fills the field; the number is stored on the event at the next Commit.
            anomText.setText(ds.getEvents().getNextUnusedNumber() + "");
        } else if (evt.getSource() == newEventBtn) {
            boolean alphaMode = alphaPanel.isVisible();
            if (!alphaMode) {
                alphaPanel.setVisible(true);
                scrollPane.setVisible(false);
                evtDetailBtn.setText("Event List");
            }
            // createNewEvent adds the event to the list at once, so it appears in the table before
            // any Commit.
            event newEvt = createNewEvent();
            listEvents();
            snappedEvent = newEvt;
            fillEventDetails(snappedEvent);
            vchannelSel.setSelectedIndex(lastVideoChannel);
            mustReDraw = true;
            repaint();
        } else if (evt.getSource() == evtDelBtn) {
            deleteSnappedEvent();
        } else if (evt.getSource() == evtLocationBtn) {
            locatingIconMode = true;
            repaint();
        } else if (evt.getSource() == evtDelLocBtn) {
            if (snappedEvent != null) {
                mustReDraw = true;
                snappedEvent.iconName = "";
                // -9999 marks an unset position and the empty name ties the icon to no sheet, so
                // it is no longer drawn; the list is saved at once.
                snappedEvent.iconY = snappedEvent.iconX = -9999;
                ds.getEvents().save();
            }
            repaint();
        } else if (evt.getSource() == evtVTBtn) {
            getTimeFromVideo();
        } else if (evt.getSource() == evtCodeBtn) {
            // Code choice is edit-only. The table rebuild can change snappedEvent through
            // selection callbacks, so it is kept and put back before the form is refreshed.
            if (!editMode) {
                return;
            }
            codeSelector fp = new codeSelector(null);
            fp.setModal(true);
            fp.setVisible(true);
            ecode code = fp.getSelectedCode();
            if (code != null) {
                if (snappedEvent == null) {
                    snappedEvent = createNewEvent();
                }
                snappedEvent.code = code;
                event oldSnappedEvent = snappedEvent;
                listEvents();
                snappedEvent = oldSnappedEvent;
                fillEventDetails(snappedEvent);
                mustReDraw = true;
                repaint();
            }
        }
        // Steps back one event in list order, or starts at the first event when none is selected;
        // at index 0 it stays put. On a 360 sheet the view turns to the event: iconX 45000 means
        // 45 degrees, about 0.785 radians.
        if (evt.getSource() == time1Btn) {
            if (ds.getEvents() == null) {
                return;
            }
            if (snappedEvent == null) {
                snappedEvent = ds.getEvents().item(0);
            } else {
                int index = ds.getEvents().findEvent(snappedEvent);
                if (index >= 1) {
                    snappedEvent = ds.getEvents().item(index - 1);
                }
            }
            setTableEvent(snappedEvent);
            fillEventDetails(snappedEvent);
            if ((snappedEvent != null) && ds.is360Screen()) {
                ds.setRotationX((snappedEvent.iconX / 1000d) * Math.PI / 180d);
                ds.setRotationY((snappedEvent.iconY / 1000d) * Math.PI / 180d);
            }
            repaint();
        }
        // Steps forward one event, stopping at the last; a negative index from findEvent leaves
        // the selection unchanged.
        if (evt.getSource() == time2Btn) {
            if (ds.getEvents() == null) {
                return;
            }
            if (snappedEvent == null) {
                snappedEvent = ds.getEvents().item(0);
            } else {
                int index = ds.getEvents().findEvent(snappedEvent);
                if ((index >= 0) && (index < ds.getEvents().events.size() - 1)) {
                    snappedEvent = ds.getEvents().item(index + 1);
                }
            }
            setTableEvent(snappedEvent);
            fillEventDetails(snappedEvent);
            if ((snappedEvent != null) && ds.is360Screen()) {
                ds.setRotationX((snappedEvent.iconX / 1000d) * Math.PI / 180d);
                ds.setRotationY((snappedEvent.iconY / 1000d) * Math.PI / 180d);
            }
            repaint();
        }
    }

    /**
     * Fills the date and time fields from the open video source. The vsDialog path also fills the
     * KP field; a local player must exist and not be closing. With no event list attached the
     * fields get the current time.
     */
    private void getTimeFromVideo() {
        Date videoTime = new Date();
        if (ds.getEvents() != null) {
            if (vsDialog.isDefault) {
                if (vSoftDialog == null) {
                    JOptionPane.showMessageDialog(this, "Can't find VisualSoft.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                videoTime = vSoftDialog.getVideoDate();
                kpText.setText(vSoftDialog.getVideoKP() + "");
            } else {
                if (videoDialog == null) {
                    JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (videoDialog instanceof videoPlayer) {
                    if (((videoPlayer) videoDialog).getClosing()) {
                        JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    videoTime = ((videoPlayer) videoDialog).getVideoDate();
                } else if (((videoPlayerMac) videoDialog).getClosing()) {
                    JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
                    return;
                } else {
                    videoTime = ((videoPlayerMac) videoDialog).getVideoDate();
                }
            }
        }
        dateText.setText(dvCore.niceDate(videoTime));
        timeText.setText(dvCore.niceTime(videoTime));
    }

    // mouse adapter events
    public void mouseDragged(MouseEvent evt) {
        // Only the start point is recorded; the pan or rotation is applied once, on release, so
        // the view doesn't follow the mouse during the drag.
        if (dragStartX == -1) {
            dragStartX = evt.getX();
            dragStartY = evt.getY();
        }
    }

    /**
     * Handles a left-button release; the first matching case wins: finish a drag, place an event
     * icon, set the first or second corner of a link spot, then, for clicks on the drawing area,
     * follow the link under the mouse, open a clicked event overlay or KP file, or select the
     * nearest event icon. Other buttons only cancel a drag.
     */
    public void mouseReleased(MouseEvent evt) {
        if (evt.getButton() != MouseEvent.BUTTON1) {
            dragStartX = -1;
            dragStartY = -1;
            return;
        }

        mustReDraw = true;

        // mouse dragged
        if (dragStartX != -1) {
            // 360 drags are stored as pixel deltas for draw360Screen to turn into rotation; other
            // sheets pan by the drag divided by the scale, so 100 pixels at scale 2 moves 50 sheet
            // units. The x sign is reversed on nav sheets.
            if (ds.is360Screen()) {
                mouseX360 = evt.getX() - dragStartX;
                mouseY360 = evt.getY() - dragStartY;
            } else {
                // move X offset
                if (!ds.isNavScreen()) {
                    ds.setXoff(ds.getXoff() - (int) ((evt.getX() - dragStartX) / ds.getScale()));
                } else {
                    ds.setXoff(ds.getXoff() + (int) ((evt.getX() - dragStartX) / ds.getScale()));
                }
            }
            // The y offset changes for every sheet type, 360 included.
            ds.setYoff(ds.getYoff() - (int) ((evt.getY() - dragStartY) / ds.getScale()));
            dragStartY = -1;
            dragStartX = -1;
            repaint();
            return;
        }

        // icon location
        if (locatingIconMode) {
            // The icon is tied to this sheet by storing its name, and its position is saved as
            // angles on 360 sheets, as int values from getEasting and getNorthing on nav sheets,
            // and as int sheet units otherwise.
            locatingIconMode = false;
            if (snappedEvent != null) {
                snappedEvent.iconName = ds.name;
                if (ds.is360Screen()) {
                    snappedEvent.iconX = ds.pixToXangle(evt.getX());
                    snappedEvent.iconY = ds.pixToYangle(evt.getY());
                    System.out.println("" + evt.getX() + ", " + evt.getY() + " "
                            + snappedEvent.iconX + ", " + snappedEvent.iconY);
                } else {
                    // x,y
                    if (ds.isNavScreen()) {
                        snappedEvent.iconX = (int) ds.getEasting(evt.getX());
                        snappedEvent.iconY = (int) ds.getNorthing(evt.getY());
                    } else {
                        snappedEvent.iconX = (int) ds.xpixToReal(evt.getX());
                        snappedEvent.iconY = (int) ds.ypixToReal(evt.getY());
                    }
                }
            }
            repaint();
            return;
        }

        // locSpot selection/creation
        if (newLinkMode == 1) {
            // HS choose first point
            newLinkMode = 2;
            // First corner. ICON spots need only this point and finish here. With aligning on a
            // drawing sheet the point snaps down to the grid: x 137 with spacing 25 becomes 125,
            // and oldX moves to that grid point's pixel.
            oldX = evt.getX();
            oldY = evt.getY();
            if (newSpot.type == hstype.ICON) {
                newLinkMode = 0;
                if (ds.isNavScreen()) {
                    newSpot.x1 = ds.getEasting(oldX);
                    newSpot.y1 = ds.getNorthing(oldY);
                } else {
                    if (ds.is360Screen()) {
                        newSpot.x1 = ds.pixToXangle(oldX);
                        newSpot.y1 = ds.pixToYangle(oldY);
                    } else {
                        if (!doAlign) {
                            newSpot.x1 = ds.xpixToReal(oldX);
                            newSpot.y1 = ds.ypixToReal(oldY);
                        } else {
                            newSpot.x1 = ds.xpixToReal(oldX);
                            newSpot.x1 -= newSpot.x1 % alignValue;
                            newSpot.y1 = ds.ypixToReal(oldY);
                            newSpot.y1 -= newSpot.y1 % alignValue;
                            oldX = ds.realToXpix(newSpot.x1);
                            oldY = ds.realToYpix(newSpot.y1);
                        }
                    }
                }
                repaint();
            } else if (!ds.isNavScreen() && !ds.is360Screen()
                    && doAlign) {
                newSpot.x1 = ds.xpixToReal(oldX);
                newSpot.x1 -= newSpot.x1 % alignValue;
                newSpot.y1 = ds.ypixToReal(oldY);
                newSpot.y1 -= newSpot.y1 % alignValue;
                oldX = ds.realToXpix(newSpot.x1);
                oldY = ds.realToYpix(newSpot.y1);
                repaint();
            } else {
                repaint();
            }
            return;
        }

        if (newLinkMode == 2) {
            // HS choose second point
            newLinkMode = 0;
            // Second corner; the pixel corners are sorted first so oldX and oldY are the smaller
            // of each pair.
            int endX = evt.getX();
            int endY = evt.getY();
            // Sort points into lowest and highest.
            if (endX < oldX) {
                int tmp = endX;
                endX = oldX;
                oldX = tmp;
            }
            if (endY < oldY) {
                int tmp = endY;
                endY = oldY;
                oldY = tmp;
            }
            if (ds.isNavScreen()) {
                newSpot.x1 = ds.getEasting(oldX);
                newSpot.y1 = ds.getNorthing(oldY);
                newSpot.x2 = ds.getEasting(endX);
                newSpot.y2 = ds.getNorthing(endY);
            } else if (ds.is360Screen()) {
                // On 360 sheets x1 and y1 hold the centre as angles and x2 and y2 the pixel width
                // and height, which draw360Screen uses unscaled.
                newSpot.x1 = ds.pixToXangle((oldX + endX) / 2);
                newSpot.y1 = ds.pixToYangle((oldY + endY) / 2);
                newSpot.x2 = Math.abs(oldX - endX);
                newSpot.y2 = Math.abs(oldY - endY);
            } else {
                newSpot.x1 = ds.xpixToReal(oldX);
                newSpot.y1 = ds.ypixToReal(oldY);
                newSpot.x2 = ds.xpixToReal(endX);
                newSpot.y2 = ds.ypixToReal(endY);
                // With aligning, a side under 20 units is stretched to 20 before both corners snap
                // down: x1 130 and x2 140 give x2 150, then 125 and 150.
                if (doAlign) {
                    if (Math.abs(newSpot.x2 - newSpot.x1) < 20) {
                        newSpot.x2 = newSpot.x1 + 20;
                    }
                    if (Math.abs(newSpot.y2 - newSpot.y1) < 20) {
                        newSpot.y2 = newSpot.y1 + 20;
                    }
                    newSpot.x1 -= newSpot.x1 % alignValue;
                    newSpot.y1 -= newSpot.y1 % alignValue;
                    newSpot.x2 -= newSpot.x2 % alignValue;
                    newSpot.y2 -= newSpot.y2 % alignValue;
                }
            }
            // Minimum sizes/sorting for link spot.
            if (!ds.is360Screen()) {
                // Box, button or label
                if ((newSpot.type == hstype.BOX) || (newSpot.type == hstype.BUTTON) || (newSpot.type == hstype.LABEL)) {
                    // After conversion the sheet order of the corners need not match the pixel
                    // order, so boxes, buttons and labels are sorted again, and a zero-length side
                    // gets 25 units.
                    if (newSpot.x1 > newSpot.x2) {
                        double tmp = newSpot.x1;
                        newSpot.x1 = newSpot.x2;
                        newSpot.x2 = tmp;
                    }
                    if (newSpot.y1 > newSpot.y2) {
                        double tmp = newSpot.y1;
                        newSpot.y1 = newSpot.y2;
                        newSpot.y2 = tmp;
                    }
                    if (newSpot.x1 == newSpot.x2) {
                        newSpot.x2 += 25.0d;
                    }
                    if (newSpot.y1 == newSpot.y2) {
                        newSpot.y2 += 25.0d;
                    }
                } else if (newSpot.type == hstype.CIRCLE) {
                    // circle
                    double width = (newSpot.x2 - newSpot.x1);
                    // The drag's diagonal becomes the circle size stored in x2 and y2: a 30 by 40
                    // drag gives 50, and a zero drag gives 15.
                    double height = (newSpot.y2 - newSpot.y1);
                    double radius = Math.sqrt((width * width) + (height * height));
                    if (radius == 0d) {
                        radius = 15d;
                    }
                    newSpot.y2 = newSpot.x2 = radius;
                }
            }
            repaint();
            return;
        }

        // Clicks on the event panel stop here.
        if (!isMouseOnCanvas(evt.getX(), evt.getY())) {
            return;
        }

        // open specified link object
        if ((currentLink != null) && (currentLink.type != hstype.LABEL)) {
            // Follows the link under the mouse; labels aren't links. "directory:" opens a folder,
            // directly when its second character is ':', else in the asset's year folder, then the
            // -1 folder. Event files open a pipeline view, data sheets are navigated to, and other
            // destinations open as files, absolute or under the asset's structs folder.
            if (currentLink.destination.startsWith("directory:")) {
                String dest = currentLink.destination.substring(10);
                if (dest.substring(1, 2).contains(":")) {
                    dvCore.openExplorer(dest);
                } else if (!openExplorer(asset, ds.getYear(), "structs", dest)) {
                    openExplorer(asset, -1, "structs", dest);
                }
            } else if (dvCore.isEventFile(currentLink.destination)) {
                openPipeline(currentLink.destination);
            } else if (dvCore.isDatasheet(currentLink.destination)) {
                gotoDataSheet(currentLink.destination);
            } else if (currentLink.destination.toLowerCase().contains("blueview_")) {
                try {
                    // These destinations have the form year:name; for 2016:x the viewer gets
                    // x|2016. A year that won't parse shows an error.
                    String[] bits = currentLink.destination.split(":");
                    Integer i = new Integer(bits[ 0 ]);
                    int year = i.intValue();
                    String mbFile = bits[ 1 ] + "|" + year;
                    multiBeamViewer mbv = new multiBeamViewer(asset, mbFile, null, 0, 0, 50,
                            null, false, null);
                    mbv.setVisible(true);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this,
                            "Error opening BlueView link.",
                            "DataVerse",
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                if (currentLink.destination.substring(1, 2).contains(":")) {
                    dvCore.openFile(currentLink.destination);
                } else {
                    dvCore.openFile(dvCore.codebase + "structs/" + asset + "/" + currentLink.destination);
                }
            }
            return;
        }

        // A click on an event overlay opens that file in a pipeline view.
        if (ds.eventOverlays != null) {
            String eventFile = ds.clickedEventFile(evt.getX(), evt.getY());
            if (eventFile != null) {
                openPipeline(eventFile);
                return;
            }
        }

        // A KP file hit returns name;destination; a destination shorter than 5 characters is
        // rejected, event files and data sheets open as above, and anything else opens as a file
        // under the codebase.
        if (ds.kpfiles != null) {
            String kpClicked = ds.clickedKPfile(evt.getX(), evt.getY());
            if (kpClicked != null) {
                String[] bits = kpClicked.split(";");
                if (bits.length > 1) {
                    String dest = bits[ 1 ].trim();
                    if (dest.length() < 5) {
                        JOptionPane.showMessageDialog(this,
                                bits[ 0 ] + " has invalid destination.",
                                "DataVerse",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if (dvCore.isEventFile(dest)) {
                        openPipeline(dest);
                    } else if (dvCore.isDatasheet(dest)) {
                        gotoDataSheet(dest);
                    } else {
                        dvCore.openFile(dvCore.codebase + dest);
                    }
                } else {
                    JOptionPane.showMessageDialog(this,
                            "KP file " + bits[ 0 ] + " has no destination.",
                            "DataVerse",
                            JOptionPane.ERROR_MESSAGE);
                }
                return;
            }
        }

        // snap onto icons
        if (ds.getEvents() != null) {
            // Clearing first means a click away from every icon deselects. Each of this sheet's
            // events within 20 pixels on both axes is a candidate and the last one in list order
            // wins; the table selection, form and 360 view follow.
            snappedEvent = null;
            for (int lp = 0; lp < ds.getEvents().events.size(); lp++) {
                event e = ds.getEvents().item(lp);
                if (e.iconName.length() >= 5 && ds.name.contains(e.iconName.substring(0, 5))) {
                    int px, py;
                    if (ds.is360Screen()) {
                        px = ds.XangleToPix(e.iconX);
                        py = ds.YangleToPix(e.iconY);
                    } else {
                        px = ds.realToXpix(e.iconX);
                        py = ds.realToYpix(e.iconY);
                    }
                    if (Math.abs(px - evt.getX()) < 21 && Math.abs(py - evt.getY()) < 21) {
                        snappedEvent = e;
                    }
                }
            }
            setTableEvent(snappedEvent);
            fillEventDetails(snappedEvent);
            if ((snappedEvent != null) && ds.is360Screen()) {
                ds.setRotationX((snappedEvent.iconX / 1000d) * Math.PI / 180d);
                ds.setRotationY((snappedEvent.iconY / 1000d) * Math.PI / 180d);
            }
            repaint();
            return;
        }
    }

    /**
     * Moves this window to the named sheet; 3D sheets open in their own window instead. A missing
     * sheet is an error outside edit mode; editors may create it if the name has at least 8
     * characters and characters 6 to 7 read as an integer, as in "abcde_16". History is trimmed
     * and extended, then background, locations, title, nav files, events and buttons are reloaded.
     */
    private void gotoDataSheet(String destination) {
        // 3D data sheets are opened in their own window
        dataSheet tmpds = dsList.dsList.getDatasheet(destination);
        if( tmpds != null && tmpds.is3DScreen() ){
            openInNewWindow( destination );
            return;
        }
        backImage = null;
        firstDraw = true;
        mustReDraw = true;
        // Need to try to get rid of back image here to use less RAM
        System.gc();
        dataSheet oldDS = ds;
        ds = dsList.dsList.getDatasheet(destination);
        // Just check the DataSheet exists
        if (ds == null && !editMode) {
            ds = oldDS;
            dvCore.logger.severe("Can't find data sheet " + destination);
            JOptionPane.showMessageDialog(this, 
                    "Can't find data sheet " + destination, 
                    "DataVere", 
                    JOptionPane.ERROR_MESSAGE);
            return;
        } else if( ds == null ){
            ds = oldDS;
            int choice = JOptionPane.showConfirmDialog(this, 
                    destination + " doesn't exist. Create it?", 
                    "DataVerse", 
                    JOptionPane.OK_CANCEL_OPTION, 
                    JOptionPane.WARNING_MESSAGE);
            if ( choice != JOptionPane.OK_OPTION ) return;
            if( destination.length() < 8 ){
                JOptionPane.showMessageDialog( this, "Name less than 8 characters long.", "DataVere", JOptionPane.ERROR_MESSAGE );
                return;
            }
            try{
                Integer I = new Integer( destination.substring( 6, 8 ).trim() );
                short year = I.shortValue();
            } catch( Exception e ){
                JOptionPane.showMessageDialog( this, "Year error, name format abcde_16.", "DataVere", JOptionPane.ERROR_MESSAGE );
                return;
            }
            // The new sheet is registered with dsList so later lookups find it.
            ds = new dataSheet( asset, destination );
            dsList.dsList.addDataSheet( ds );
        }
        // For history [A, B, C] at place 0, going to D leaves [A, D] with place 1, so the forward
        // entries are lost.
        if (history.size() > historyPlace + 1) {
            while (history.size() > historyPlace + 1) {
                history.removeElementAt(history.size() - 1);
            }
        }
        historyPlace++;
        history.add(destination);
        setBackground(ds.picname);
        // Need to do more work for 360 Screen
        if (ds.is360Screen() && (backImage != null)) {
            // A 360 sheet reached this way starts with zero rotation and gets its sphere image
            // built from the fresh background.
            ds.setRotationX(0.0d);
            ds.setRotationY(0.0d);
            prepareSphereImage();
        }
        if ((ds.locations != null) && editMode) {
            locationLabel.setVisible(false);
            locationBtn.setVisible(true);
        }
        fillLocationsList();
        currentLink = null;
        prevBtn.setEnabled(true);
        nextBtn.setEnabled(false);
        container.setTitle("DataVerse " + ds.name + " " + ds.longname);
        if (ds.isNavScreen()) {
            ds.loadKPfiles();
            ds.loadEventOverlayFiles();
            ds.updateNavExtents();
        }
        // Events are loaded with loadEvents(true) and the form cleared only when the new sheet
        // names an event file.
        if (ds.getEventFileName() != null) {
            System.out.println("loading events " + ds.getEventFileName());
            ds.loadEvents(true);
            fillEventDetails(null);
            listEvents();
        }
        // make the correct buttons available
        setButtonAvailability();
        mustReDraw = true;
        repaint();
    }

    /**
     * Zooms about the cursor: the sheet point under the mouse is recorded, the scale changes, and
     * the offsets move by the resulting pixel drift divided by the new scale so that point stays
     * under the cursor. On 360 sheets each wheel step changes the field of view by 4 degrees
     * instead.
     */
    public void mouseWheelMoved(MouseWheelEvent evt) {
        double oldRealX = ds.xpixToReal(evt.getX());
        double oldRealY = ds.ypixToReal(evt.getY());
        if (ds.isNavScreen()) {
            ds.zoomWheel(evt.getWheelRotation());
            // moving x and y to match new scale
            ds.setXoff(ds.getXoff() + (int) ((evt.getX() - ds.realToXpix(oldRealX)) / ds.getScale()));
            ds.setYoff(ds.getYoff() - (int) ((evt.getY() - ds.realToYpix(oldRealY)) / ds.getScale()));
        } else if (ds.is360Screen()) {
            // modify FOV
            ds.setFOV(ds.getFOV() + 4 * evt.getWheelRotation());
        } else {
            ds.zoomWheel(evt.getWheelRotation());
            // moving x and y to match new scale
            ds.setXoff(ds.getXoff() - (int) ((evt.getX() - ds.realToXpix(oldRealX)) / ds.getScale()));
            ds.setYoff(ds.getYoff() - (int) ((evt.getY() - ds.realToYpix(oldRealY)) / ds.getScale()));
        }
        mustReDraw = true;
        repaint();
    }

    /**
     * Right-click only: records the KP file and event overlay under the mouse, enables the menu
     * items that fit those targets, currentLink and the edit rights, and opens the menu 16 pixels
     * up and left of the cursor.
     */
    public void mousePressed(MouseEvent e) {
        if (!isMouseOnCanvas(e.getX(), e.getY())) {
            return;
        }
        if (e.getButton() == MouseEvent.BUTTON3) {
            kpzChosen = ds.clickedKPfile(e.getX(), e.getY());
            evtChosen = ds.clickedEventFile(e.getX(), e.getY());
            popProperties.setEnabled((currentLink != null) || (kpzChosen != null) || (evtChosen != null));
            popNew.setEnabled((currentLink != null));
            popResize.setEnabled(editMode && (currentLink != null));
            popCreate.setEnabled(editMode && (currentLink == null));
            popDelete.setEnabled(editMode && (currentLink != null));
            popDelKPZ.setEnabled(editMode && (kpzChosen != null));
            popDelEvt.setEnabled(editMode && (evtChosen != null));
            popMenu.show(this, e.getX() - 16, e.getY() - 16);
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Tracks the link spot under the mouse and shows its destination in the toolbar, with the
     * target sheet's long name when known. It then draws straight onto the screen: the
     * getEasting/getNorthing readout on nav sheets and, while a link spot's second corner is
     * pending, a repaint followed by a red rubber-band outline.
     */
    public void mouseMoved(MouseEvent e) {
        linkSpot hs;
        Graphics g = getGraphics();
        if (g == null) {
            return;
        }
        hs = ds.findLinkSpot(e.getX(), e.getY());
        if (hs != currentLink) {
            currentLink = hs;
            spacer1.setText("");
            if ((hs != null) && (hs.type != hstype.LABEL)) {
                // This local ds shadows the field only inside this block; the code after it uses
                // the field again.
                dataSheet ds = dsList.dsList.getDatasheet(hs.destination);
                String str;
                if (ds != null) {
                    str = ds.longname + " " + hs.destination;
                } else {
                    str = hs.destination;
                }
                spacer1.setText(str);
            }
        }
        if (ds.isNavScreen()) {
            int top = parentBtn.getHeight() + 2;
            NumberFormat form = NumberFormat.getInstance();
            form.setMinimumFractionDigits(0);
            form.setMaximumFractionDigits(0);
            if (texture != null) {
                g.drawImage(texture, 0, top, 100, 28, this);
            } else {
                g.setColor(Color.blue);
                g.fillRect(0, top, 100, 28);
            }
            g.setColor(Color.yellow);
            String str = "E " + form.format(ds.getEasting(e.getX()));
            g.drawString(str, 10, top + 14);
            str = "N " + form.format(ds.getNorthing(e.getY()));
            g.drawString(str, 10, top + 28);
        }
        if (newLinkMode == 2) {
            // repaint draws synchronously here, so the outline lands on a fresh frame and the
            // previous outline is gone.
            repaint();
            g.setColor(Color.red);
            int sx = oldX, sy = oldY;
            int mx = e.getX();
            int my = e.getY();
            // With aligning off nav sheets, the free corner snaps to the grid and the snapped
            // point is also written into newSpot.
            if (ds.isNavScreen() == false && doAlign) {
                newSpot.x2 = (ds.xpixToReal(mx));
                newSpot.y2 = (ds.ypixToReal(my));
                newSpot.x2 -= newSpot.x2 % alignValue;
                newSpot.y2 -= newSpot.y2 % alignValue;
                mx = ds.realToXpix(newSpot.x2);
                my = ds.realToYpix(newSpot.y2);
            }
            int width = mx - oldX;
            int height = my - oldY;
            switch (newSpot.type) {
                case LINE:
                    g.drawLine(oldX, oldY, e.getX(), e.getY());
                    break;
                case BOX:
                case BUTTON:
                case LABEL:
                    if (width < 0) {
                        sx = oldX + width;
                    }
                    if (height < 0) {
                        sy = oldY + height;
                    }
                    g.drawRect(sx, sy, Math.abs(width), Math.abs(height));
                    break;
                case CIRCLE:
                    // The preview size is the drag diagonal, as on release, with the oval's box
                    // starting at the first corner.
                    int radius = (int) Math.sqrt((width * width) + (height * height));
                    g.drawOval(oldX, oldY, radius, radius);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves one place forward in history and loads that sheet, reloading its events in edit mode
     * and rebuilding the background and sphere image. If the sheet can't be found the old one is
     * kept and the failure logged. Returns true while entries remain after the new place.
     */
    private boolean nextHistory() {
        eventList oldEvents = ds.getEvents();
        if (history == null) {
            return false;
        }
        if (history.size() <= historyPlace + 1) {
            return false;
        }
        historyPlace++;
        String nextDS = history.get(historyPlace);
        dataSheet safetyDS = ds;
        backImage = null;
        firstDraw = true;
        // Need to try to get rid of back image here to use less RAM
        System.gc();
        ds = dsList.dsList.getDatasheet(nextDS);
        if (ds != null) {
            if (editMode) {
                ds.loadEvents(true);
            }
            setBackground(ds.picname);
            prepareSphereImage();
            currentLink = null;
            container.setTitle("DataVerse " + ds.name + " " + ds.longname);
            mustReDraw = true;
            repaint();
        } else {
            ds = safetyDS;
            dvCore.logger.severe("ERROR: Can't getDatasheet for " + nextDS);
        }
        // The form is cleared only when the event list object changed with the sheet.
        if (ds.getEvents() != oldEvents) {
            fillEventDetails(null);
        }
        listEvents();
        setButtonAvailability();
        if (history.size() > historyPlace + 1) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of nextHistory going back one place; returns true while entries remain before the new
     * place.
     */
    private boolean prevHistory() {
        eventList oldEvents = ds.getEvents();
        if (history == null) {
            return false;
        }
        if (historyPlace <= 0) {
            return false;
        }
        historyPlace--;
        String nextDS = history.get(historyPlace);
        dataSheet safetyDS = ds;
        backImage = null;
        firstDraw = true;
        // Need to try to get rid of back image here to use less RAM
        System.gc();
        ds = dsList.dsList.getDatasheet(nextDS);
        if (ds != null) {
            if (editMode) {
                ds.loadEvents(true);
            }
            setBackground(ds.picname);
            prepareSphereImage();
            currentLink = null;
            container.setTitle("DataVerse " + ds.name + " " + ds.longname);
            mustReDraw = true;
            repaint();
        } else {
            ds = safetyDS;
            dvCore.logger.severe("ERROR: Can't getDatasheet for " + nextDS);
        }
        if (ds.getEvents() != oldEvents) {
            fillEventDetails(null);
        }
        listEvents();
        setButtonAvailability();
        if (historyPlace > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets control visibility for the sheet type and edit rights. The event panel opens only on
     * non-nav sheets with a non-empty event file name, and the Show/Hide Events text follows it.
     * Commit and Next Anom# also show when dvCore.imUser() is true.
     */
    private void setButtonAvailability() {
        boolean navScreen = ds.isNavScreen();
        addEventsBtn.setVisible(navScreen);
        addKPZBtn.setVisible(navScreen);
        eventsBtn.setVisible(!navScreen);
        evtDetailBtn.setVisible(!navScreen);
        anomDetailBtn.setVisible(!navScreen);
        if (ds.isNavScreen()) {
            eventPanel.setVisible(false);
        } else {
            if (ds.getEventFileName() == null) {
                eventPanel.setVisible(false);
            } else if (ds.getEventFileName().length() > 0) {
                eventPanel.setVisible(true);
            } else {
                eventPanel.setVisible(false);
            }
            if (!eventPanel.isVisible()) {
                eventsBtn.setText("Show Events");
            } else {
                eventsBtn.setText("Hide Events");
            }
        }
        addEventsBtn.setEnabled(editMode);
        addKPZBtn.setEnabled(editMode);
        saveLayoutBtn.setEnabled(editMode);
        newEventBtn.setVisible(editMode);
        if (evtNextAnom != null) {
            evtNextAnom.setVisible(editMode || dvCore.imUser());
        }
        evtCommitBtn.setVisible(editMode || dvCore.imUser());
        evtDelBtn.setVisible(editMode);
        evtLocationBtn.setVisible(editMode);
        evtVTBtn.setVisible(editMode);
        vchanLbl.setVisible(editMode);
        vchannelSel.setVisible(editMode);
        popCreate.setEnabled(editMode);
        popDelete.setEnabled(editMode);
        popDelKPZ.setEnabled(editMode);
        popDelEvt.setEnabled(editMode);
        popDelKPZ.setVisible(navScreen);
        popDelEvt.setVisible(navScreen);
    }

    /**
     * Rebuilds the table from the sheet's events, keeping only enabled codes and the chosen
     * location, and reselects snappedEvent's row if it survived the filter. Without an event list
     * the table is left empty.
     */
    private void listEvents() {
        event evt;
        NumberFormat form = NumberFormat.getInstance();
        form.setGroupingUsed(false);
        Object[] row = {"No events found", " ", " ", " ", " ", " ", " "};
        // save and restore the snappedEvent in case it's in another location.
        event tempSnapped = snappedEvent;
        // Clearing rows can fire selection callbacks; snappedEvent is put back afterwards.
        tableModel.setNumRows(0);
        snappedEvent = tempSnapped;
        if (ds.getEvents() == null) {
            return;
        }
        int numEvents = ds.getEvents().events.size();
        int snappedRow = -1;
        for (int lp = 0; lp < numEvents; lp++) {
            evt = ds.getEvents().item(lp);
            if (isEnabled(evt.code) && locationSelected(evt)) {
                // The row is noted as a model index and converted to a view index once all rows
                // are in, since sorting may reorder them.
                if (evt.equals(snappedEvent)) {
                    snappedRow = tableModel.getRowCount();
                }
                String str = "not set";
                if (evt.code != null) {
                    str = evt.code.longName();
                }
                form.setMinimumFractionDigits(3);
                form.setMaximumFractionDigits(3);
                row[ 0 ] = str;
                row[ 1 ] = evt.location;
                row[ 2 ] = evt.dateTime;
                row[ 3 ] = evt.anomaly;
                form.setMinimumFractionDigits(2);
                form.setMaximumFractionDigits(2);
                // Depth shows two decimals with no grouping separators.
                row[ 4 ] = form.format(evt.bathy);
                row[ 5 ] = evt.comments;
                row[ 6 ] = "";
                // The last column shows the description of the sheet the event's icon is placed
                // on.
                if (evt.iconName.length() > 1) {
                    dataSheet dsEvt = dsList.dsList.getDatasheet(evt.iconName);
                    if (dsEvt != null) {
                        row[ 6 ] = dsEvt.description;
                    }
                }
                // addRow copies the array into a new row, so the same array is refilled for each
                // event.
                tableModel.addRow(row);
            }
        }
        if (snappedRow != -1) {
            snappedRow = eventTable.convertRowIndexToView(snappedRow);
            eventTable.getSelectionModel().setSelectionInterval(snappedRow, snappedRow);
            eventTable.scrollRectToVisible(new Rectangle(eventTable.getCellRect(snappedRow, 0, true)));
        }
    }

    /**
     * Opens the anomaly sheet for this event file and selects the chosen event's anomaly; the
     * detail pane is requested only for an event whose anomaly is non-empty and not "0".
     */
    private void callAnomalyDialog() {
        boolean detailPane = true;
        if (snappedEvent == null) {
            detailPane = false;
        } else if (snappedEvent.anomaly.length() < 1 || snappedEvent.anomaly.equals("0")) {
            detailPane = false;
        } 
        anomSheet as = new anomSheet(asset);
        as.init();
        as.addEventFile(ds.getEvents().getFilename());
        as.populateTable();
        as.setVisible(true);
        as.setLocationRelativeTo(null);
        String anomStr = (snappedEvent != null) ? snappedEvent.anomaly : "";
        as.selectAnomaly(ds.getEvents().getFilename(), anomStr, detailPane);
    }

    /**
     * Opens a link destination outside this window: folders and event files as in mouseReleased,
     * and data sheets in a new structureContainer or, for 3D sheets, a structs3d window. Unknown
     * sheet names are logged and shown as an error.
     */
    private void openInNewWindow(String destination) {
        if (destination.startsWith("directory:")) {
            String dest = destination.substring(10);
            if (dest.substring(1, 2).contains(":")) {
                dvCore.openExplorer(dest);
            } else if (!openExplorer(asset, ds.getYear(), "structs", dest)) {
                openExplorer(asset, -1, "structs", dest);
            }
        } else if( dvCore.isEventFile( destination ) ){
            openPipeline( destination );
        } else if (dvCore.isDatasheet(destination)) {
            dataSheet newDS = dsList.dsList.getDatasheet(destination);
            if (newDS != null) {
                if( newDS.is3DScreen() ){
                    structs3d str3D = new structs3d( asset, newDS );
                    str3D.setVisible( true );
                } else {
                    structureContainer dsw = new structureContainer(asset, newDS.getYear(), destination, newDS.longname);
                    dsw.setVisible(true);
                }
            } else {
                dvCore.logger.severe("Can't find " + destination);
                JOptionPane.showMessageDialog(this,
                        "Can't find " + destination,
                        "Open Datasheet",
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if (currentLink.destination.substring(1, 2).contains(":")) {
            dvCore.openFile(currentLink.destination);
        } else {
            dvCore.openFile(dvCore.codebase + "structs/" + asset + "/" + currentLink.destination);
        }
    }

    /**
     * Opens fName, inside the asset's image folder for the survey type and year, with the Windows
     * explorer command after turning forward slashes into backslashes. Returns false when the file
     * doesn't exist or the command can't start; callers retry with year -1 on false.
     */
    public static boolean openExplorer(String asset, int year, String surveyType, String fName) {
        fName = dvCore.getDirectory(asset, dvCore.filetypes.IMAGE, year, surveyType, true) + fName;
        fName = fName.replace("/", "\\");
        File fl = new File(fName);
        if (!fl.exists()) {
            return false;
        }
        try {
            String[] commands = new String[2];
            commands[0] = "explorer";
            commands[1] = fName;
            Runtime rtime = Runtime.getRuntime();
            rtime.exec(commands);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Opens the event file in a 1000 x 580 simpleView window.
     */
    private void openPipeline(String destination) {
        simpleView vis = new simpleView(asset, destination, "",
                null, null, true, 0, "", false, false, false);
        vis.setSize(1000, 580);
        vis.setVisible(true);
    }

    /**
     * Shows evt in the detail form, or clears it for null. Numbers are written without grouping
     * separators so parseEventFields can read them back: KP with 5 decimals, depth, DoB,
     * dimensions and spans with 2, and e, n and CP with 1. A location of "0" shows blank.
     */
    private void fillEventDetails(event evt) {
        if (evt == null) {
            evtCodeBtn.setText("not set");
            kpText.setText("");
            dateText.setText("");
            timeText.setText("");
            anomText.setText("");
            eText.setText("");
            nText.setText("");
            depthText.setText("");
            dobText.setText("");
            cpText.setText("");
            spanhText.setText("");
            spanlText.setText("");
            locationText.setText("");
            commentText.setText("");
            xText.setText("");
            yText.setText("");
            zText.setText("");
            return;
        }
        NumberFormat form = NumberFormat.getInstance();
        form.setGroupingUsed(false);
        form.setMinimumFractionDigits(5);
        form.setMaximumFractionDigits(5);
        commentText.setText(evt.comments);
        kpText.setText(form.format(evt.kp));
        dateText.setText(dvCore.niceDate(evt.dateTime));
        timeText.setText(dvCore.niceTime(evt.dateTime));
        vchannelSel.setSelectedIndex(snappedEvent.videoChannel);
        form.setMinimumFractionDigits(2);
        form.setMaximumFractionDigits(2);
        depthText.setText(form.format(evt.bathy));
        dobText.setText(form.format(evt.dob));
        xText.setText(form.format(evt.dimx));
        yText.setText(form.format(evt.dimy));
        zText.setText(form.format(evt.dimz));
        spanlText.setText(form.format(evt.spanLength));
        spanhText.setText(form.format(evt.spanHeight));
        form.setMinimumFractionDigits(1);
        form.setMaximumFractionDigits(1);
        eText.setText(form.format(evt.e));
        nText.setText(form.format(evt.n));
        cpText.setText(form.format(evt.cpContact));
        anomText.setText(evt.anomaly);
        if (evt.location.equals("0")) {
            locationText.setText("");
        } else {
            locationText.setText(evt.location);
        }
        if (evt.code != null) {
            evtCodeBtn.setText(evt.code.longName());
        } else {
            evtCodeBtn.setText("not set");
        }
        // Anomaly events add the pictures held in the anomaly database to the count on the
        // Pictures button.
        int numPics = evt.numPictures;
        // include anomaly pictures
        if (evt.isAnomaly()) {
            anomList anoms = anomList.getAnomDB( asset, 
                    ds.getEvents().getType(), 
                    ds.getEvents().getYear() );
            anomaly anom = anoms.findAnom( ds.getEvents().getIdentifier(), 
                    evt.anomaly );
            if (anom != null) {
                numPics += anom.getNumPics();
            }
        }
        picsBtn.setText("Pictures " + numPics);
    }

    /**
     * Selects and scrolls to the row whose code name and date match evt; the first match wins, so
     * events sharing both can't be told apart. Selecting fires valueChanged, which looks the event
     * up again by the same key unless holdTableUpdates is set. No match, or a null evt, clears the
     * selection.
     */
    private void setTableEvent(event evt) {
        if (evt != null) {
            String codeStr = "not set";
            if (evt.code != null) {
                codeStr = evt.code.longName();
            }
            for (int lp = 0; lp < tableModel.getRowCount(); lp++) {
                if (((String) tableModel.getValueAt(lp, 0)).equals(codeStr)
                        && ((java.util.Date) tableModel.getValueAt(lp, 2)).equals(evt.dateTime)) {
                    // The model index is converted to a view index, since sorting may reorder
                    // rows.
                    lp = eventTable.convertRowIndexToView(lp);
                    eventTable.getSelectionModel().setSelectionInterval(lp, lp);
                    eventTable.scrollRectToVisible(new Rectangle(eventTable.getCellRect(lp, 0, true)));
                    return;
                }
            }
        }
        // If there is no match then the event must have been filtered out.
        eventTable.getSelectionModel().clearSelection();
    }

    /**
     * Selects and scrolls to the first row whose anomaly column equals anomStr exactly, or clears
     * the selection.
     */
    public void selectAnomaly(String anomStr) {
        for (int lp = 0; lp < tableModel.getRowCount(); lp++) {
            if (((String) tableModel.getValueAt(lp, 3)).equals(anomStr)) { 
                lp = eventTable.convertRowIndexToView(lp);
                eventTable.getSelectionModel().setSelectionInterval(lp, lp);
                eventTable.scrollRectToVisible(new Rectangle(eventTable.getCellRect(lp, 0, true)));
                return;
            }
        }
        // If there is no match then the anomaly must have been filtered out.
        eventTable.getSelectionModel().clearSelection();
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Also runs for selections made in code; during Commit the rebuild is ignored, and a
        // cleared selection does nothing.
        if (holdTableUpdates) {
            return;
        }
        if (eventTable.getSelectionModel() == null) {
            return;
        } 
        int row0 = eventTable.getSelectedRow();
        if (row0 == -1) {
            return;
        } 
        int row = eventTable.convertRowIndexToModel(row0);
        findSnappedTableEvent(row);
    }

    /**
     * Lets the user pick one or more event files from the asset's event folder and adds each as a
     * nav overlay; only the file name, not its folder, is passed on. Cancel changes nothing.
     */
    private void addEventOverlayfile() {
        String directory = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, null, false);
        JFileChooser jfc = new JFileChooser(directory);
        jfc.setDialogTitle("Select event file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(true);
        int retVal = jfc.showOpenDialog(null);
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        } 
        File[] fl = jfc.getSelectedFiles();
        if (fl == null) {
            return;
        } 
        if (ds.eventOverlays == null) {
            ds.eventOverlays = new Vector<eventList>();
        } 
        for (int lp = 0; lp < fl.length; lp++) {
            eventList elist = new eventList(asset, fl[ lp ].getName());
            ds.addEventOverlayName(fl[ lp ].getName());
            ds.eventOverlays.add(elist);
        } 
        ds.updateNavExtents();
        repaint();
    }

    /**
     * Same as addEventOverlayfile, for KP files from the KPZ folder.
     */
    private void addKPfile() {
        String directory = dvCore.getDirectory(asset, dvCore.filetypes.KPZ, 0, null, true);
        JFileChooser jfc = new JFileChooser(directory);
        jfc.setDialogTitle("Select KP files");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(true);
        int retVal = jfc.showOpenDialog(null);
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        } 
        File[] fl = jfc.getSelectedFiles();
        if (fl == null) {
            return;
        } 
        if (ds.kpfiles == null) {
            ds.kpfiles = new Vector<KPfile>();
        } 
        for (int lp = 0; lp < fl.length; lp++) {
            KPfile kpf = new KPfile(asset, fl[ lp ].getName());
            ds.kpfiles.add(kpf);
            ds.addKPOverlayName(fl[ lp ].getName());
        } 
        ds.updateNavExtents();
        repaint();
    }

    /**
     * Parses the whole field as a double; empty or non-numeric text yields BAD_DOUBLE.
     */
    private double parseDouble(JTextField jtf) {
        try {
            Double d = new Double(jtf.getText());
            return d.doubleValue();
        } catch (Exception e) {
            return BAD_DOUBLE;
        } 
    }

    /**
     * Copies the detail form into snappedEvent. Each bad number is reported and leaves that value
     * unchanged while the other fields still apply; a missing code is only warned about. The list
     * is marked modified at the end, and saving is left to the caller.
     */
    private void parseEventFields() {
        eventList elist;
        double d;
        if (snappedEvent == null) {
            return;
        }
        if (snappedEvent.code == null) {
            JOptionPane.showMessageDialog(this, "No event code selected", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } 
        d = parseDouble(kpText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for KP", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.kp = (float) d;
        } 
        d = parseDouble(eText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for easting", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.e = d;
        }
        d = parseDouble(nText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for northing", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.n = d;
        }
        d = parseDouble(depthText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for depth", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.bathy = (float) d;
        }
        d = parseDouble(dobText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for DoB", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.dob = (float) d;
        } 
        d = parseDouble(cpText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for CP contact", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.cpContact = (float) d;
        } 
        d = parseDouble(xText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for dim.X", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.dimx = (float) d;
        } 
        d = parseDouble(yText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for dim.Y", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.dimy = (float) d;
        } 
        d = parseDouble(zText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for dim.Z", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.dimz = (float) d;
        } 
        d = parseDouble(spanhText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for span height", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.spanHeight = (float) d;
        }
        d = parseDouble(spanlText);
        if (d == BAD_DOUBLE) {
            JOptionPane.showMessageDialog(this, "Bad value for span length", "Edit Event", JOptionPane.ERROR_MESSAGE);
        } else {
            snappedEvent.spanLength = (float) d;
        }
        // A changed anomaly number may move the anomaly database record too: if the old number has
        // a record and the user agrees, any record already under the new number is deleted, the
        // old record is renumbered, and both the database and the event file are saved.
        String anomaly = anomText.getText();
        if (!anomaly.equals(snappedEvent.anomaly)) {
            anomList anoms = anomList.getAnomDB(asset,
                    ds.getEvents().getType(),
                    ds.getEvents().getYear());
            anomaly anom = anoms.findAnom(ds.getEvents().getIdentifier(),
                    snappedEvent.anomaly);
            if (anom != null) {
                int retval = JOptionPane.showConfirmDialog(this,
                        "A record exists in the anomaly database for the old anomaly number, should it be updated to the new anomaly number?",
                        "DataVerse",
                        JOptionPane.OK_CANCEL_OPTION);
                if (retval == JOptionPane.YES_OPTION) {
                    anomaly anomNew = anoms.findAnom(ds.getEvents().getIdentifier(),
                            anomaly);
                    if (anomNew != null) {
                        anoms.deleteRecord(anomNew);
                    }
                    anom.anomaly = anomaly;
                    anoms.save();
                    ds.getEvents().setModified(false);
                    ds.getEvents().save();
                }
            }
            snappedEvent.anomaly = anomaly;
        }
        snappedEvent.comments = commentText.getText();
        snappedEvent.location = locationText.getText();
        // The chosen channel is also kept for the next new event.
        snappedEvent.videoChannel = lastVideoChannel = vchannelSel.getSelectedIndex();
        try {
            // Time must be H:M:S and date D/M/Y with a four-digit year: "05/03/2016" and
            // "14:30:00" give 5 March 2016 14:30:00, since this Date constructor takes year - 1900
            // and a 0-based month. A parse failure keeps the old date.
            String[] bits = timeText.getText().split(":");
            Integer i = new Integer(bits[ 0 ]);
            int hour = i.intValue();
            i = new Integer(bits[ 1 ]);
            int min = i.intValue();
            i = new Integer(bits[ 2 ]);
            int secs = i.intValue();
            bits = dateText.getText().split("/");
            i = new Integer(bits[ 0 ]);
            int day = i.intValue();
            i = new Integer(bits[ 1 ]);
            int mnth = i.intValue();
            i = new Integer(bits[ 2 ]);
            int year = i.intValue() - 1900;
            snappedEvent.dateTime = new java.util.Date(year, mnth - 1, day, hour, min, secs);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Invalid date / time", "Edit Event", JOptionPane.ERROR_MESSAGE);
        }
        // Without an attached list, one already in memory for the sheet's event file is used,
        // otherwise it is loaded.
        if (ds.getEvents() == null) {
            ds.setEvents(dsList.dsList.findEventsInMemory(ds.getEventFileName()));
            if (ds.getEvents() == null) {
                ds.loadEvents(false);
            }
        }
        elist = ds.getEvents();
        elist.setModified(true);
        boolean valid = true;
        if (elist.getFilename() == null) {
            valid = false;
        } else if (elist.getFilename().equals("")) {
            valid = false;
        }
        if (!valid) {
            JOptionPane.showMessageDialog(this,
                    "No event filename set.",
                    "Edit Event",
                    JOptionPane.ERROR_MESSAGE);
        } 
    }

    /**
     * Makes an event with the first code and the current time and appends it to the sheet's list
     * straight away, marking the list modified; it warns when the list has no file name but
     * returns the event anyway.
     */
    private event createNewEvent() {
        event newEvt;
        eventList elist;
        newEvt = new event();
        newEvt.code = eCodes.getCode(0);
        newEvt.dateTime = new java.util.Date();
        elist = ds.getEvents();
        elist.events.addElement(newEvt);
        elist.setModified(true);
        boolean valid = true;
        if (elist.getFilename() == null) {
            valid = false;
        } else if (elist.getFilename().equals("")) {
            valid = false;
        }
        if (!valid) {
            JOptionPane.showMessageDialog(this,
                    "No event filename set.",
                    "Edit Event",
                    JOptionPane.ERROR_MESSAGE);
        }
        return newEvt;
    }

    /**
     * Removes the selected event and saves the file at once, without the disk-time check Commit
     * makes, then clears the selection and refreshes.
     */
    private void deleteSnappedEvent() {
        if (snappedEvent == null) {
            return;
        }
        ds.getEvents().delete(snappedEvent);
        ds.getEvents().save();
        snappedEvent = null;
        listEvents();
        mustReDraw = true;
        repaint();
    }

    /**
     * Attaches the named event file to the sheet, reusing a list already held in memory by dsList
     * instead of reading the file again; null detaches.
     */
    private void setActiveEventFile(String name) {
        if (name == null) {
            ds.setEvents(null);
        } else {
            eventList evts = dsList.dsList.findEventsInMemory(name);
            if (evts != null) {
                ds.setEvents(evts);
            } else {
                ds.loadEvents(false);
            }
        }
    }

    /**
     * Finds the event for a model row by code name and date, the first match winning, and shows
     * it. If its icon sits on another sheet, named by more than 2 characters, the window moves
     * there; otherwise the frame is rebuilt and a 360 view turns to it.
     */
    private void findSnappedTableEvent(int row) {
        snappedEvent = null;
        if (row != -1 && ds.getEvents() != null) {
            String codeStr = (String) tableModel.getValueAt(row, 0);
            java.util.Date tableDate = (java.util.Date) tableModel.getValueAt(row, 2);
            for (int lp = 0; lp < ds.getEvents().events.size(); lp++) {
                event evt = ds.getEvents().item(lp);
                if ((evt.code != null) && evt.code.longName().equals(codeStr) && tableDate.equals(evt.dateTime)) {
                    snappedEvent = ds.getEvents().item(lp);
                    break;
                }
            }
        }
        fillEventDetails(snappedEvent);
        String displaySheet = snappedEvent.iconName;
        if (!displaySheet.equals(ds.name) && displaySheet.length() > 2) {
            gotoDataSheet(displaySheet);
        } else {
            mustReDraw = true;
            if ((snappedEvent != null) && ds.is360Screen()) {
                ds.setRotationX((snappedEvent.iconX / 1000d) * Math.PI / 180d);
                ds.setRotationY((snappedEvent.iconY / 1000d) * Math.PI / 180d);
            }
            repaint();
        }
    }

    /**
     * True only when the code's primary is in codeFilter with the exact value "true"; null codes,
     * a missing filter and unknown primaries give false.
     */
    private boolean isEnabled(ecode code) {
        if (code == null || codeFilter == null) {
            return false;
        }
        String pri = code.getPri();
        for (int lp = 0; lp < codeFilter.length; lp++) {
            if (codeFilter[ lp ][ 0 ].equals(pri)) {
                return codeFilter[ lp ][ 1 ].equals("true");
            }
        }
        return false;
    }

    /**
     * Rebuilds the location list: each event's text before any ':' is trimmed and kept once,
     * inserted in case-insensitive order after "All locations"; "Riser A: flange" and "riser b"
     * give All locations, Riser A, riser b. Re-adding "All locations" selects it, which fires
     * actionPerformed and resets locationFilter to it.
     */
    private void fillLocationsList() {
        if (ds.getEvents() == null) {
            return;
        }
        locationSel.removeAllItems();
        locationSel.addItem("All locations");
        for (int lp = 0; lp < ds.getEvents().events.size(); lp++) {
            String str = ds.getEvents().item(lp).location.trim();
            if (str.length() > 0) {   
                if (str.contains(":")) {
                    str = str.substring(0, str.indexOf(":")).trim();
                }
                boolean found = false;
                for (int slp = 1; slp < locationSel.getItemCount(); slp++) {    
                    if (str.equals((String) locationSel.getItemAt(slp))) {
                        found = true;
                        break;
                    }   
                }   
                if (!found) {
                    int insertPosn = locationSel.getItemCount();
                    for (int ilp = 1; ilp < locationSel.getItemCount(); ilp++) {
                        if (str.compareToIgnoreCase((String) locationSel.getItemAt(ilp)) < 0) {
                            insertPosn = ilp;
                            break;
                        }
                    }   
                    locationSel.insertItemAt(str, insertPosn);
                }   
            }   
        }   
    }

    /**
     * "All locations" passes everything; otherwise the event's location up to any ':' is trimmed
     * and must equal the filter exactly, case included.
     */
    private boolean locationSelected(event evt) {
        if (locationFilter.equals("All locations")) {
            return true;
        }
        String str = evt.location.trim();
        if (str.contains(":")) {
            str = str.substring(0, str.indexOf(":")).trim();
        }   
        return str.equals(locationFilter);
    }

    /**
     * Renders the Time column: selected rows in tableSelected with white text, unselected even
     * rows white and odd rows the table background, and Date values in sdf's format; anything else
     * shows blank.
     */
    public class DateCellRenderer extends JLabel implements TableCellRenderer {

        public DateCellRenderer() {
            // Opaque, so the background colours set per cell are painted.
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object val, boolean selected, boolean focus, int row, int col) {

            if (selected) {
                setBackground(tableSelected);
                setForeground(Color.white);
            } else {
                if (row % 2 == 0) {
                    setBackground(Color.white);
                } else {
                    setBackground(table.getBackground());
                }
                setForeground(Color.black);
            }

            // convert the index to a database index. 
            // If rows aren't being sorted, rowIndex == row
            TableModel tm = table.getModel();
            // The value is read again from the model with the row converted, rather than taken
            // from val.
            Object obj = tm.getValueAt(table.convertRowIndexToModel(row), col);

            if (obj instanceof Date) {
                Date date = (Date) tm.getValueAt(table.convertRowIndexToModel(row), col);

                if (date != null) {
                  setText(sdf.format(date));
                } else {
                  setText("");
                }
            } else {
                setText("");
            }
            return this;
        }
    }

    // 360 screen stuff

    private void createRayVecs() {
        // Builds one unit ray per screen pixel, from the eye through that pixel on a plane
        // cameraPlaneDistance away. The centre pixel gives (0, 0, 1); on an 800-wide screen at 90
        // degrees the distance is 400, so the middle of the left edge gives (-400, 0, 400) /
        // 565.7, about (-0.707, 0, 0.707).
        rayVecs = new double[offscreenImage.getWidth()][offscreenImage.getHeight()][3];
        int height = offscreenImage.getHeight(), width = offscreenImage.getWidth();
        int height2 = height / 2, width2 = width / 2;
        double vecZ = cameraPlaneDistance;
        double vecZ2 = vecZ * vecZ;
        double invVecLength;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double vecX = x - width2, vecY = y - height2;
                invVecLength = 1d / Math.sqrt(vecX * vecX + vecY * vecY + vecZ2);
                rayVecs[ x ][ y ][ 0 ] = vecX * invVecLength;
                rayVecs[ x ][ y ][ 1 ] = vecY * invVecLength;
                rayVecs[ x ][ y ][ 2 ] = vecZ * invVecLength;
            }
        }
    }

    /**
     * Make tables of pre-calculated asin and atan2 values.
     */
    private void precalculateAsinAtan2() {
        // Fills both tables once; entry i holds asin((i - 2048) / 2048), and the atan2 entry for i
        // and j takes y from i and x from j.
        asinTable = new double[ REQUIRED_SIZE ];
        atan2Table = new double[ REQUIRED_SIZE * REQUIRED_SIZE ];
        for (int i = 0; i < REQUIRED_SIZE; i++) {
            asinTable[ i ] = Math.asin((i - ACCURACY_FACTOR) * 1d / ACCURACY_FACTOR);
            for (int j = 0; j < REQUIRED_SIZE; j++) {
                double y = (i - ACCURACY_FACTOR) / ACCURACY_FACTOR;
                double x = (j - ACCURACY_FACTOR) / ACCURACY_FACTOR;
                atan2Table[ i + j * REQUIRED_SIZE ] = Math.atan2(y, x);
            }
        }
    }

    /**
     * Sends pixels from the sphereImage to the offscreenImage.
     */
    private void draw360Screen(Graphics g, Dimension screenDims) {
        // Projects the equirectangular background onto the screen. Tables are built on first use,
        // and the target image, camera distance and rays are rebuilt when size or FOV changes.
        // Pending drag becomes rotation, each pixel's ray is rotated and mapped to a background
        // pixel, and link spots and event icons are drawn on top.
        if ((backImage == null) || (sphereImage == null)) {
            return;
        }
        if (asinTable == null) {
            precalculateAsinAtan2();
        }
        int offWidth = -1, offHeight = -1;
        if (offscreenImage != null) {
            offWidth = offscreenImage.getWidth();
            offHeight = offscreenImage.getHeight();
        }
        // Create a new offscreenImage if the old one is not the same size
        // as the current canvas' visible area or if field of view has changed.
        if ((screenDims.getWidth() != offWidth)
                || (screenDims.getHeight() != offHeight)
                || (ds.getFOV() != oldFOV)) {
            offscreenImage = new BufferedImage((int) screenDims.getWidth(),
                    (int) screenDims.getHeight(), BufferedImage.TYPE_INT_RGB);
            offWidth = offscreenImage.getWidth();
            offHeight = offscreenImage.getHeight();
            ds.setScreenSize(offWidth, offHeight);
            offscreenImageBuffer = ((DataBufferInt) offscreenImage.getRaster().getDataBuffer()).getData();
            // Half the width over tan(FOV / 2): 800 pixels at 90 degrees gives 400, so the screen
            // spans exactly the field of view.
            cameraPlaneDistance = (offscreenImage.getWidth() / 2)
                    / Math.tan(0.5 * ds.getFOV() * Math.PI / 180.d);
            createRayVecs();
            oldFOV = ds.getFOV();
        }
        // Ensure at least a part of the canvas is visible (partial minimise)
        if (offHeight == -1) {
            return;
        }
        // remember the current size
        oldWidth = offWidth;
        // Also updates the size fields drawDataSheet uses to detect a resize.
        oldHeight = offHeight;
        // Apply rotation updates based on mouse drag
        ds.setRotationY(ds.getRotationY() - (ds.getFOV() * Math.PI / 180.d) * mouseY360 / offHeight);
        // A drag across the full width or height turns the view by one field of view: 400 pixels
        // on an 800-wide screen at FOV 110 turns 55 degrees, about 0.96 radians.
        ds.setRotationX(ds.getRotationX() - (ds.getFOV() * Math.PI / 180.d) * mouseX360 / offWidth);
        mouseY360 = 0;
        mouseX360 = 0;
        // Pre-compute rotation values
        double sinRotationX = Math.sin(ds.getRotationY());
        // The names are crossed: the X pair holds the sine and cosine of getRotationY, which tilts
        // the ray about the x axis, and the Y pair those of getRotationX, which turns it about the
        // vertical axis.
        double cosRotationX = Math.cos(ds.getRotationY());
        double sinRotationY = Math.sin(ds.getRotationX());
        double cosRotationY = Math.cos(ds.getRotationX());
        // Get image sizes for later calculations    
        int sWidth = sphereImage.getWidth();
        int sHeight = sphereImage.getHeight();
        double tmpVecZ, vecX, vecY, vecZ;
        int iX, iY, iZ, tx, ty, color;
        double INV_PI = 1d / Math.PI;
        double INV_2PI = 1d / (2d * Math.PI);
        for (int y = 0; y < offHeight; y++) {
            for (int x = 0; x < offWidth; x++) {
                // Get precalculated ray vector for current pixel
                vecX = rayVecs[ x ][ y ][ 0 ];
                vecY = rayVecs[ x ][ y ][ 1 ];
                vecZ = rayVecs[ x ][ y ][ 2 ];
                // Rotate ray vector around to desired view direction
                tmpVecZ = vecZ * cosRotationX - vecY * sinRotationX;
                // Pitch first, turning y and z by the getRotationY angle, then yaw, turning x and
                // z by the getRotationX angle; the vector keeps unit length.
                vecY = vecZ * sinRotationX + vecY * cosRotationX;
                vecZ = tmpVecZ;
                tmpVecZ = vecZ * cosRotationY - vecX * sinRotationY;
                vecX = vecZ * sinRotationY + vecX * cosRotationY;
                vecZ = tmpVecZ;
                // Calculate polar coordinates
                iX = (int) ((vecX + 1d) * ACCURACY_FACTOR);
                // Each component in [-1, 1] becomes a table index by adding 1 and multiplying by
                // 2048.
                iY = (int) ((vecY + 1d) * ACCURACY_FACTOR);
                iZ = (int) ((vecZ + 1d) * ACCURACY_FACTOR);
                // tx comes from the longitude atan2(z, x) and ty from the latitude asin(y): a ray
                // along +z gives atan2 = pi / 2, so tx is a quarter of the sphere width, and y = 0
                // puts ty at half the height.
                tx = (int) (sWidth * (0.5 - atan2Table[ iZ + iX * REQUIRED_SIZE ] * INV_2PI));
                ty = (int) (sHeight * (0.5 + asinTable[ iY ] * INV_PI));
                // Get pixel colour from sphereImage
                color = sphereImageBuffer[ ty * sWidth + tx ];
                // Set pixel colour in offscreenImage
                offscreenImageBuffer[ y * offWidth + x ] = color;
            }
        }
        
        // Send offScreenImage to canvas and draw anything non-panoramic over the top
        g.drawImage(offscreenImage, 0, 0, getWidth(), getHeight(), null);
        // Link spots on 360 sheets are centred on their stored angles, with x2 and y2 as the pixel
        // width and height.
        if( ds.links != null ){
            g.setFont( new java.awt.Font("Arial", java.awt.Font.PLAIN, 12) );
            for( int f = 0; f < ds.links.size(); f++ ){
                linkSpot ls = ds.links.elementAt( f ); 
                int height, width, radius, x1, y1, y2,x2;
                int centreX = ds.XangleToPix((int)ls.x1);
                int centreY = ds.YangleToPix((int)ls.y1);    
                width = (int) ls.x2;
                height = (int) ls.y2;
                x1 = centreX - width / 2;
                y1 = centreY - height / 2;
                g.setColor( ls.getColour() );
                switch( ls.type ){
                    case LINE:
                        x2 = ds.realToXpix(ls.x2);
                        y2 = ds.realToYpix(ls.y2);
                        g.drawLine(x1, y1, x2, y2);
                        if( ls.desc != null ){
                            drawLinkText( g, ls.desc, x1, y1, width, height, false );
                        }
                        break;
                    case BOX:
                        g.drawRoundRect(x1, y1, width, height, 8, 8);
                        if( ls.desc != null ){
                            drawLinkText( g, ls.desc, x1, y1, width, height, false );
                        }
                        break;
                    case CIRCLE:
                        radius = (int) (ls.x2 * ds.getScale());
                        g.drawOval(x1, y1, radius, radius);
                        if( ls.desc != null ){
                            drawLinkText( g, ls.desc, x1, y1, radius,  radius, false );
                        }
                        break;
                    case ICON:
                        Image icn = java.awt.Toolkit.getDefaultToolkit().getImage( dvCore.codebase + "system/" + ls.iconName );
                        g.drawImage( icn, centreX - icn.getWidth( this ) / 2, centreY - icn.getHeight( this ) / 2, this );
                        break;
                    case BUTTON:
                        drawBevelledButton(g, x1, y1, width, height);
                        if( ls.desc != null ){
                            g.setColor( ls.getColour() );
                            drawLinkText( g, ls.desc, x1, y1, width, height, false );
                        }
                        break;
                    case LABEL:
                        if( ls.desc != null ){
                            drawLinkText( g, ls.desc, x1, y1, width, height, true );
                        }
                        break;    
                    default:
                        break;
                }
            }
        }
        // Normal events
        if (ds.getEvents() != null) {
            // Event icons go through the angle conversions and are redrawn on every call, since
            // this view keeps no cached frame.
            for (int lp = 0; lp < ds.getEvents().events.size(); lp++) {
                event evt = ds.getEvents().item(lp);
                if (isEnabled(evt.code)
                        && (locationSelected(evt))
                        && (evt.iconName.length() >= 5)
                        && (ds.name.contains(evt.iconName.substring(0, 5)))
                        && (evt.iconX != -9999)
                        && (evt.code != null)) {
                    int px = ds.XangleToPix(evt.iconX);
                    if ((px > -10) && (px < offWidth + 10)) {
                        int py = ds.YangleToPix(evt.iconY);
                        if ((py > -10) && (py < offHeight + 10)) {
                            Image icon = evt.code.getIcon();
                            if (icon != null) {
                                g.drawImage(icon,
                                        px - icon.getWidth(this) / 2,
                                        py - icon.getHeight(this) / 2,
                                        this);
                            }
                        }
                    }
                }
            }
        }
    }
}
