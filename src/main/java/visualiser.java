/*
 * Shows one or more loaded event files, plus KP route files and optional map overlays, in four
 * views: a pipe drawn along KP, a plan map of eastings and northings, one bar strip per file
 * against KP, and one vertical riser column per file against depth. It also lets users select,
 * edit, insert, delete and save events, and run data functions on a file. The constructor only
 * records options; init builds the widgets on the Swing thread, loads KP files at once, and loads
 * event files on a background thread that then fits the views and repaints. The event vector, the
 * selection pair snappedSet/snappedEvt and each view's offset and zoom are shared state: handlers
 * and functions change them, the pixel helpers convert between data and screen with them, and the
 * paint routines read them. repaint is overridden to draw at once into an off-screen image, chosen
 * by display mode, and pipe KP moves are passed to sibling panels in the same parent.
 */
import data.KPfile;
import data.OSmap;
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
import data.geotiff;
import data.googleMap;
import data.kpSegment;
import data.mapFeature;
import data.multibeam;
import data.position;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.dvCore;
import utils.prefs;

/**
 * Panel that builds and hosts the event viewer. It is its own listener for every button, menu
 * item, scrollbar and mouse event it creates, so actionPerformed and adjustmentValueChanged must
 * tell the sources apart.
 */
// ---------------------------------------------------------------------------------
//---------------------------------------------------------------------------------
/**	Visualise: KP vs pipe/nav/bathy visualiser
 *		Also a container for selecting event sets and running functions
 *			on them (merging, gap filling, lat/long and W3W generation,
 *			KP/DCC and E/N recomputation).
 */
	/**
	*	CLASS visualiser
	*	------------------
	*	Description: Panel that displays event data in pipe, nav,
	*		bar and riser views.
	*
	**/
/**
	<p>
	Title: DataViewer main visualiser component.</p>

	<p>
	Description: The visualiser shows the data (stored in one or more eventList
	instances) in one of several display modes, such as the pipeline view, the
	navigation view or the bar chart view. It keeps track of which event is
	'snapped' (i.e. currently selected), and handles user input such as mouse
	moves and clicks.</p>
 */
/**
 * <p>Description: DataVerse main visualisation component</p>
 */
@SuppressWarnings("serial")
public class visualiser extends JPanel implements ActionListener,
		AdjustmentListener, MouseMotionListener, MouseListener, MouseWheelListener {
	// display modes
	private enum dMode {
		/**
		 * PIPE draws one file as a pipe along KP, NAV plots eastings and northings on a map, BAR
		 * gives each loaded file its own 56-pixel strip against KP, and RISER draws one vertical
		 * column per file against depth.
		 */
		PIPE, NAV, BAR, RISER
	}

	// placement modes
	private enum spdMode {
		/**
		 * The declaration order matches the items added to speedChoice (Off, Speed, Height, Heart,
		 * Cadence, All), and actionPerformed maps the combo index onto these values one to one, so
		 * reordering either list breaks the mapping.
		 */
		NONE, SPEED, HEIGHT, HEART, CADENCE, ALL
	}

	// assets and their kp files
	// List of current events
	//
	//		Variables
	//		----------
	// Event Info from file
	//list of all event sets ie dfd files
	/** The data (a vector of eventList objects) to show */
	// DataFiles
	private Vector<eventList> events;
	// KPZ files
	private Vector<KPfile> kpfiles;

	// static colours
	//
	//		Constants
	//		----------
	private static final Color seabed = new Color(105, 68, 10);
	/**
	 * Fill for the depth-of-burial polygons drawn above the pipe top when the height choice is
	 * Events.
	 */
	private static final Color seabedToP = new Color(164, 127, 54);
	/**
	 * Base colour for the pipe view's sea gradient and the bar label backgrounds, and the plain
	 * fill used when the sea texture image cannot be loaded.
	 */
	private static final Color blueSea = new Color(128, 144, 242);
	/**
	 * Line and label colour passed to plotKPfiles for KP route files on the nav view.
	 */
	private static final Color kpzColour = new Color(10, 160, 10);
	/**
	 * Nav background and E/N readout fill while the Google map background is selected, so the area
	 * around a map image matches the readout box.
	 */
	private static final Color googleMapBackg = new Color(73, 112, 94);

	// vars
	// == true when mode is reset
	// loaded
	//just switched to pipesheet mode?
	private boolean changedMode = true;
	/**
	 * Copied from the constructor's alpha argument; decides whether the details panel starts
	 * visible and the initial state of the Detail checkbox. The same argument also sets showBars.
	 */
	private boolean showAlphaPanel = true;
	//cathodic protn overlay enabled?
	// show / hide controlling Point
	private boolean showCP = false;
	// show / hide pig arrows
	private boolean showPig = false;
	/** Whether to show KPZ-based location information from another set */
	// show / hide associated KPZ files
	private boolean showKPZ = false;
	//cat protn measpoint bars overlay enabled?
	// show / hide bar coded areas
	private boolean showBars = false;
	/**
	 * Passed to geotiff.getBitmap on every refresh; the constructor clears it for GeoTIFF names
	 * starting with OS_.
	 */
	private boolean transparentGeoTiff = true;
	// show / hide GeoTiff image
	private boolean showGeoTiff = false;
	// show / hide closed anomalies
	private boolean showClosedAnoms = true;
	/**
	 * Switches plotEventfiles to its darker seven-colour cycle and makes showSnapped draw the nav
	 * circle in black rather than yellow.
	 */
	private boolean darkColours = false;
	/**
	 * True only for box 0 when the user is a dp user; controls which text fields accept typing and
	 * whether Insert, Delete and the Functions menu are offered.
	 */
	private boolean editable = false;
	//set true when finished drawing
	private boolean ready = false;
	/**
	 * Set once detectBrotherApplets has scanned the parent container; the sibling list is not
	 * rebuilt after that, so siblings added afterwards are not picked up.
	 */
	private boolean brothersDetected = false;
	//flag to confirm initialisation done to avoid exceptns
	private boolean initDone = false;
	/**
	 * Starts false; paintNavView sets the scrollbars once, on the first paint where the stored
	 * xsize and ysize already equal the canvas bounds, and then sets this.
	 */
	private boolean firstProperRedraw = false;
	/**
	 * These pick the colours of the E/N readout box. With both false the sea texture is used.
	 */
	//true if map scale is set to OS eastings and northings
	// show OS map image
	private boolean OSmapMode = false;
	// show Google map image
	private boolean GoogleMapMode = false;
	/**
	 * Turns true once a downloaded Google map image has been drawn. Until then stopGoogleMapThread
	 * leaves a download alone, so the first map finishes and triggers its own repaint.
	 */
	private boolean mapEverDrawn = false;
	/**
	 * Holds either a multibeam table name or a GeoTIFF given as name|year. createGUI cuts the year
	 * off a GeoTIFF entry, and sets this to null when its co-ordinates are invalid so
	 * callMbeamviewer reports that no table is set.
	 */
	private String mbeamTable1;
	/**
	 * Only passed on unchanged to multiBeamViewer.
	 */
	private String mbeamTable2;
	/**
	 * Read once at construction and handed to the OS map renderer on every nav paint.
	 */
	private final boolean antiAliasing = dvCore.checkAntiAliasing();
	/**
	 * Side length, in map units, of each highlighted square; replaced by the multibeam square size
	 * when createGUI loads a multibeam table.
	 */
	private double squareSize = 5.0;
	/** A Vector of Point objects, representing grid squares to highlight */
	// anomaly markers drawn on chart
	private Vector<Point> squares;

	// Anomaly databases and events
	// anomalies read in from database
	private Vector<anomList> anomDBs;

	// main screen params
	/**
	 * A value of -1 means no drag is in progress. The anchor is taken on the first drag event
	 * and applied to the offsets only on release, so the view does not move while dragging.
	 */
	///Ranges
	/** Minimum Easting of main 'navigation view' */
	/** Maximum Easting of main 'navigation view' */
	/** Minimum Northing of main 'navigation view' */
	/** Maximum Northing of main 'navigation view' */
	private double minE, maxE, minN, maxN, minKP, maxKP, dragE = -1.0, dragN = -1.0, dragKP = -1.0,
			dragDepth = -1, dragSpeed = -1;

	// current view zooms and position
	// Zoom (pix per metre)
	// Zoom (pix per metre per second)
	//Zoom factors and diplacement offsets
	/** Zoom factor of pipeline view */
	/** Zoom factor of bar chart view (BC_VIEW) */
	// navigation view zoom factor
	// pipestring view zoom factor
	// speed view zoom factor
	// bar view zoom factor
	// riser (depth) view zoom factor
	private double navZoom = 0.05, psZoom = 2.0, speedZoom = 0.05, speedYZoom = 0.05, speedHeightZoom = 0.05, barZoom = 2.0, riserZoom = 4;
	/**
	 * -1 means no start KP was given.
	 */
	// Start E,N & Kp coordinates
	/** Easting offset of the main 'navigation view' */
	/** Northing offset of the main 'navigation view' */
	/** KP offset of the pipeline view */
	/** KP offset of the bar chart view (BC_VIEW) */
	// e offset
	// n offset
	// x offset (KP)
	private double navXoff = 0.0, navYoff = 0.0, speedXoff = 0.0, psXoff = 0.0, barXoff = 0, psStartKP = -1;
	// Start height for riser display
	//range of depths on riser view
	private double riserYoffset = 0, riserYmin = -100, riserYmax = 10;
	// Maximum for plotting on scale
	private double MaxHeartRate = 200, MaxCadence = 120;
	private static final int pipeSize = 20, barStrip = 56;
	/**
	 * KP distance, in the units of event.kp, above which the bar strip starts a new grey run, and
	 * above which drawSpansExposures counts a survey gap in bar mode.
	 */
	private final float barKPgap = 0.15f;
	/**
	 * -1 means no set or event is snapped.
	 */
	//length of panel in pixels
	//height of panel in pixels
	//dimensions of speedpanel
	//index of currently snapped eventset &event
	// default size
	/** Standard east-west width of this panel in pixels. */
	/** Standard vertical size of this panel in pixels. */
	/** Which event set instance we ('snapped') have displayed data for. */
	/** Which event instance we have displayed data for. */
	/**
	 * Stays -1 until detectBrotherApplets has run once.
	 */
	// graph x size
	/**
	 * Both indices use -1 for no selection. snappedEvt indexes the event list at position
	 * snappedSet.
	 */
	// File index showing snapped top event
	// index of highlighted top event
	// last video channel used
	private int xsize = 900, xsize2, ysize = 900, ysize2, speedXsize = 900, speedYsize = 60, snappedSet = -1,
			snappedEvt = -1, mouseButton = 0, lastVideoChannel = 0, numBrothers = -1;
	// If multiple boxes, which one
	private int boxNum = 0;
	/** An array of references to multi-views sharing some other data (e.g. 'mirrored' multis). */
	private visualiser[] brothers = new visualiser[40];
	/** Spacing of grid-squares in the main 'navigation view'. */
	private int gridSize = 100, gridSquare = 200;

	/**
	 * Anomaly to select once the first file loads; loadEventFiles sets it to null after use, so it
	 * is applied at most once.
	 */
	private String startAnomaly = "";

	// the asset this is running for
	private String startkps, startfiles, asset;

	/**
	 * Column 0 holds a primary code and column 1 a flag string, all "true" when created.
	 */
	// code filter: {primary code, "true"/"false"}
	private String[][] codeFilter = null;

	// parent frame for centring dialogs
	private Frame parentFrame;
	//scribble pad
	// parent component for display
	private JPanel canvas, topP;
	//scrollbars
	private JScrollBar xscroll, yscroll;

	/**
	 * Static, so one texture image is shared by every panel; getSeaTexture loads it lazily and the
	 * bar and nav views tile it across the background.
	 */
	private static java.awt.image.BufferedImage texture;
	// optional GeoTiff map
	private geotiff geoTiff = null;
	/**
	 * Last GeoTIFF bitmap for the nav view, rebuilt only when the offsets, zoom or size differ
	 * from the snapshot fields below.
	 */
	private java.awt.image.BufferedImage geoImage = null;
	/**
	 * Snapshot of nav offsets and zoom taken during each nav paint. Both the GeoTIFF cache and the
	 * Google map reuse test compare against these to tell whether the view has moved.
	 */
	private double lastgE = 0.0, lastgN = 0.0, lastZoom = 0.0;
	/**
	 * Panel size at the same snapshot, so a resize also counts as a change.
	 */
	private int oldXsize = 0, oldYsize = 0;
	/**
	 * Datasheet list for this asset; callStructureViewer adds the year it needs before each
	 * lookup.
	 */
	private dsList dshList;
	// optional OS map
	private OSmap osMap = null;
	/**
	 * Current downloaded map. It is set to null to force a new download, either when it no longer
	 * fits the view or just before a new request starts.
	 */
	private googleMap GoogleMap = null;
	/**
	 * Thread currently downloading a map, or null. It is never interrupted; stopGoogleMapThread
	 * only renames it so that run skips its final repaint.
	 */
	private Thread gmapThread = null;
	/** Latitude character e.g. 'T' */
	private char latZone = ' ';
	/**
	 * Copied from the first file opened and again after generateLatLong; passed with latZone and
	 * longZone to each Google map request.
	 */
	private eventList.geodesyType geodesy = eventList.geodesyType.AUTOMATIC;
	/** Longitude zone number e.g. 30 */
	private int longZone = -1;

	// Counts limited calls in the non-full version
	private int fnCalls = 0;
	//draw speed panel beneath canvas?
	// simplify the overlay dialog
	private boolean simple = false;
	/** Reference to 'us' as a JPanel	*/
	private JPanel us = null;
	
	/** The visualiser's own zoom-in button. */
	private JButton zoominBtn, zoomoutBtn, anomsBtn, gotoBtn, xpBtn, nextBtn,
			prevBtn, videoBtn, overlayBtn, structureBtn, fnBtn, mbeamBtn,
			pictureBtn, timeBtn, latLongBtn, w3wBtn;
	/**
	 * Toggles the details and edit panels; starts in the showAlphaPanel state.
	 */
	private JCheckBox detailChk;
	//height display mode (e.g. Normal or Events)
	private JComboBox heightChoice, speedChoice;
	// Where speeds are plotted against KP
	// Panel for drawing speed info in
	// main panel for speedGraph
	private JPanel controlsPanel, speedPanel, speedCanvas;
	/**
	 * Line, Nav and Bar selectors share one ButtonGroup; they are created in every mode but only
	 * added to the control row outside riser and simple modes.
	 */
	private JRadioButton pipeSel, navSel, barSel;
	// Show a kind of speed data
	private spdMode speedMode = spdMode.ALL;
	// Display a particular mode
	// current display mode
	private dMode displayMode = dMode.NAV;

	// popups
	private JPopupMenu popMenu;

	/**
	 * Items of the Functions pop-up menu. actionPerformed matches each by source; popTime,
	 * popLatLong and popW3W share handlers with the simple-mode buttons.
	 */
	private JMenuItem popNth, popCP, popBathyTime, popBathyKP, popTime,
			popLatLong, popW3W;
	private JMenuItem popRecomputeEN, popRecomputeKPDCC, popFillGaps,
			popMergeNav;

	// edit fields
	private JTextField kpText, eText, nText, depthText, dccText, dobText,
			dateText, timeText, clocalText, cmsbText, cp1Text, cp2Text,
			anomText, xText, yText, zText, distText, spanhText, spanlText,
			commentText, latText, longText;
	/**
	 * location stores its selected index as a string in event.location, so the item order added in
	 * createGUI is part of each event's data; vchannelSel's index is the event's video channel.
	 */
	private JComboBox location, vchannelSel;
	private JLabel vchanLbl;

	/** The panel under the canvas which sometimes holds 'alpha' (i.e. along/across) & depth indicators. */
	private JPanel alphaPanel;
	/**
	 * Buttons in the details and edit panels; nextAnomBtn is created only for dp or im users
	 * outside simple mode and stays null otherwise.
	 */
	private JButton codeBtn, nextAnomBtn, commitBtn, deleteBtn, insertBtn;

	// edit panel
	/** The panel under the canvas which sometimes holds edit buttons. */
	private JPanel editPanel;

	/**
	 * Only records settings; no widgets exist until init builds them. skp is a start KP in the
	 * units of event.kp, -1 for none; anomly names an anomaly to select after loading; boxno 0 is
	 * the only box that can be editable.
	 */
	public visualiser(String asst, boolean multi, String evFiles, String kpFiles, String mbeamTbl1,
			String mbeamTbl2, boolean alpha, float skp, String anomly, int boxno, boolean riserMode) {
		super();

		asset = asst;
		// During construction the panel has no parent yet, so this is null until setParentFrame
		// supplies the frame used to restore focus after dialogs.
		parentFrame = (Frame) this.getParent();
		// Simple mode follows whether the main screen is a goProMain; it relabels the depth and
		// X/Y/Z boxes for height, speed, heart and cadence, shows lat/long, hides most survey
		// fields and adds the speed graph.
		this.simple = dvCore.mainScreen instanceof goProMain;
		us = this;

		// A multi-panel view opens in pipe mode and a single one in nav; riser mode, when
		// requested, overrides both.
		if (multi)
			displayMode = dMode.PIPE;
		else
			displayMode = dMode.NAV;

		if (riserMode)
			displayMode = dMode.RISER;

		// must be one of the dp
		if (dvCore.dpUser() && boxno == 0)
			editable = true;

		// Used by loadEventFiles to place the pipe and bar views and possibly select an event at
		// that KP.
		this.psStartKP = skp;
		this.showAlphaPanel = alpha;
		this.startAnomaly = anomly;
		this.startkps = kpFiles;
		this.startfiles = evFiles;
		this.boxNum = boxno;

		this.mbeamTable1 = mbeamTbl1;
		this.mbeamTable2 = mbeamTbl2;
		events = new Vector<eventList>();
		kpfiles = new Vector<KPfile>();
		anomDBs = new Vector<anomList>();
		dshList = new dsList(asset);
			
		// Closed-anomaly visibility persists in preferences and is written back by
		// callOverlayDialog.
		this.showClosedAnoms = prefs.visShowClosedAnoms;
		
		// A first table name containing .tif switches on the GeoTIFF overlay. Names starting with
		// OS_ are drawn opaque with dark event colours; e.g. 'OS_area.tif|2020' gives an opaque
		// overlay.
		if (mbeamTbl1 != null && mbeamTbl1.contains(".tif")) {
			showGeoTiff = true;
			if (mbeamTbl1.startsWith("OS_")) {
				this.transparentGeoTiff = false;
				this.darkColours = true;
			}
		}

		// The bar overlay on the pipe view starts in the same state as the details panel.
		this.showBars = alpha; // default
	}

	/**
	 * Widgets have to be created on the Swing event thread, so createGUI is queued with
	 * invokeLater. initDone is set only after it returns; repaint, paintComponent and the Detail
	 * and Graph handlers do nothing before then, since the fields they use would still be null.
	 */
	public void init() {
		// this must be run on the AWT Event Dispatch Thread so do it as a Runnable

		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				createGUI();
				initDone = true;
			}
		});

	}
	/**
	 * Builds the canvas with its scrollbars, the control row, the details panel, the edit panel
	 * and the Functions pop-up, then loads KP, event and overlay files and sets extents and
	 * scrollbars. One GridBagConstraints object is changed before each setConstraints call, so
	 * each component's placement depends on every change made above it; moving a block means
	 * carrying its constraint settings with it. A single GridBagLayout serves several containers
	 * because it keeps constraints per component.
	 */
	private void createGUI(){
		GridBagLayout gridBag=new GridBagLayout();
		GridBagConstraints c=new GridBagConstraints();
		c.weightx=1000;
		c.weighty=1000;
		c.fill=GridBagConstraints.BOTH;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		

		setLayout(gridBag);	
		gridBag.setConstraints(this,c);
		// This panel handles its own mouse input, so the mouse handlers see co-ordinates relative
		// to this panel, not to the canvas.
		this.addMouseWheelListener(this);
		this.addMouseMotionListener(this);
		this.addMouseListener(this);				

		Insets margin=new Insets(0,0,0,0);
		// Negative left and right insets squeeze the icon buttons so the control row fits; simple
		// mode shows fewer buttons and uses ordinary padding.
		Insets btnMargin=new Insets(0,-4,0,-4);
		if (simple) btnMargin=new Insets(2,4,2,4);
		topP=new JPanel();
		topP.setLayout(gridBag);
		c.weightx=1000;
		c.weighty=1000;
		c.fill=GridBagConstraints.BOTH;
		// RELATIVE width and height make the canvas take every cell but the last column and row,
		// which the scrollbars then fill with REMAINDER.
		c.gridwidth=GridBagConstraints.RELATIVE;
		c.gridheight=GridBagConstraints.RELATIVE;
		
		canvas=new JPanel();
	
		gridBag.setConstraints(canvas,c);
		topP.add(canvas);
		
		c.weightx=1;
		c.fill=GridBagConstraints.VERTICAL;
		c.gridwidth=GridBagConstraints.REMAINDER;
		// Value, extent and range here are placeholders; setScrollbars sets the real ones for the
		// current view.
		yscroll=new JScrollBar(JScrollBar.VERTICAL,1,1,0,2);
		yscroll.setBackground(Color.lightGray);
		yscroll.addAdjustmentListener(this);
		gridBag.setConstraints(yscroll,c);
		topP.add(yscroll);

		c.weightx=1000;
		c.weighty=0;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridheight=1;
		c.gridwidth=GridBagConstraints.RELATIVE;
		xscroll=new JScrollBar(JScrollBar.HORIZONTAL,1,1,0,2);
		xscroll.addAdjustmentListener(this);
		xscroll.setBackground(Color.lightGray);
		gridBag.setConstraints(xscroll,c);
		topP.add(xscroll);

		c.weightx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		// Blank cell in the corner beside the horizontal scrollbar and under the vertical one.
		JPanel space=new JPanel();
		gridBag.setConstraints(space,c);
		topP.add(space);

			



		// Only shown from the Functions button, which exists only when editable outside simple
		// mode.
		popMenu=new JPopupMenu();
		popNth=new JMenuItem("Filter every Nth");
		popNth.addActionListener(this);
		popMenu.add(popNth);
		popFillGaps=new JMenuItem("Fill Gaps");
		popFillGaps.addActionListener(this);
		popMenu.add(popFillGaps);
		popCP=new JMenuItem("Merge CP");
		popCP.addActionListener(this);
		popMenu.add(popCP);
		popBathyKP=new JMenuItem("Merge Bathy by KP");
		popBathyKP.addActionListener(this);
		popMenu.add(popBathyKP);
		popBathyTime=new JMenuItem("Merge Bathy by time");
		popBathyTime.addActionListener(this);
		popMenu.add(popBathyTime);
		
		popMergeNav=new JMenuItem("Merge Nav by KP");
		popMergeNav.addActionListener(this);
		popMenu.add(popMergeNav);
		popRecomputeEN=new JMenuItem("Recompute E/N");
		popRecomputeEN.addActionListener(this);
		popMenu.add(popRecomputeEN);
		popRecomputeKPDCC=new JMenuItem("Recompute KP/DCC");
		popRecomputeKPDCC.addActionListener(this);
		popMenu.add(popRecomputeKPDCC);
		popTime=new JMenuItem("Adjust start time");
		popTime.addActionListener(this);
		popMenu.add(popTime);
		
		popLatLong=new JMenuItem("Generate lat/long");
		popLatLong.addActionListener(this);
		popMenu.add(popLatLong);
		popW3W=new JMenuItem("Gen. What 3 Words");
		popW3W.addActionListener(this);
		popMenu.add(popW3W);
			
		c.fill=GridBagConstraints.HORIZONTAL;
		c.weighty=1;
		c.weightx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		
		// Details panel holding the read-out and edit fields for the snapped event; showSnapped
		// fills it and readAlphaFields reads it back.
		alphaPanel=new JPanel();
		alphaPanel.setLayout(gridBag);	
		gridBag.setConstraints(alphaPanel,c);
		alphaPanel.setVisible(showAlphaPanel);

	
		
	
		// Shows the snapped event's code name. Clicking opens the code selector only when the
		// panel is editable; otherwise actionPerformed ignores the click.
		codeBtn=new JButton(" ");
		codeBtn.setToolTipText("Select event code");
		c.gridheight=1;
		c.gridwidth=6;
		if (simple) c.gridwidth=3;
		gridBag.setConstraints(codeBtn,c);
		codeBtn.addActionListener(this);
		codeBtn.setMargin(margin);
		alphaPanel.add(codeBtn);
		
	
		JLabel kpLabel=new JLabel(" KP ");
		kpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(kpLabel,c);
		alphaPanel.add(kpLabel);
		// Every text field starts empty and is read-only unless editable; showSnapped writes
		// numbers into them with grouping turned off so readAlphaFields can parse them back.
		kpText=new JTextField("",7);
		kpText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(kpText,c);
		alphaPanel.add(kpText);
	
		JLabel dateLabel=new JLabel(" Date ");
		dateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(dateLabel,c);
		alphaPanel.add(dateLabel);
		dateText=new JTextField("",7);
		dateText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(dateText,c);
		alphaPanel.add(dateText);

		JLabel timeLabel=new JLabel(" Time ");
		timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(timeLabel,c);
		alphaPanel.add(timeLabel);
		timeText=new JTextField("",7);
		timeText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(timeText,c);
		alphaPanel.add(timeText);
	
		JLabel eLabel=new JLabel(" E ");
		eLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(eLabel,c);
		alphaPanel.add(eLabel);
		eText=new JTextField("",7);
		eText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(eText,c);
		alphaPanel.add(eText);

		JLabel nLabel=new JLabel(" N ");
		nLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(nLabel,c);
		alphaPanel.add(nLabel);
		nText=new JTextField("",7);
		nText.setEditable(editable);
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(nText,c);
		alphaPanel.add(nText);

		c.gridwidth=1;

		// Users who are neither dp nor im users get a plain label; dp and im users get a button
		// that fills the box with the list's next unused anomaly number. In simple mode neither is
		// added.
		if (!dvCore.dpUser() && !dvCore.imUser() || simple){
			JLabel anomLabel=new JLabel("Anomaly ");
			anomLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			gridBag.setConstraints(anomLabel,c);
			if (!simple) alphaPanel.add(anomLabel);
		}	else{
			nextAnomBtn=new JButton("Next Anom#");
			nextAnomBtn.addActionListener(this);
			nextAnomBtn.setMargin(margin);
			gridBag.setConstraints(nextAnomBtn,c);
			if (!simple) alphaPanel.add(nextAnomBtn);
		}
		anomText=new JTextField("",7);
		anomText.setToolTipText("Allocate next unused numeric anomaly number");
		anomText.setEditable(false);
		// This is wider than the editable flag: im users on box 0 can type an anomaly number here
		// while the other fields stay read-only.
		if ((dvCore.dpUser() || dvCore.imUser()) && boxNum==0) anomText.setEditable(true);
	
		c.gridwidth=2;
		gridBag.setConstraints(anomText,c);
		if (!simple) alphaPanel.add(anomText);
		
		JLabel depthLabel=new JLabel(" Depth ");
		// Simple mode reuses the depth box for height, and the X, Y and Z boxes below for speed,
		// heart rate and cadence.
		if (simple) depthLabel.setText(" Height ");
		depthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(depthLabel,c);
		alphaPanel.add(depthLabel);
	
		depthText=new JTextField("",7);
		depthText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(depthText,c);
		alphaPanel.add(depthText);
		
		JLabel dobLabel=new JLabel(" Dp.DoB ");
		dobLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(dobLabel,c);
		if (!simple) alphaPanel.add(dobLabel);
	
		dobText=new JTextField("",7);
		dobText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(dobText,c);
		if (!simple) alphaPanel.add(dobText);
		
		JLabel clocalLabel=new JLabel(" Dp.Cover ");
		clocalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(clocalLabel,c);
		if (!simple) alphaPanel.add(clocalLabel);
		clocalText=new JTextField("",7);
		clocalText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(clocalText,c);
		if (!simple) alphaPanel.add(clocalText);

		JLabel cmsbLabel=new JLabel(" Dp.MSB ");
		cmsbLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(cmsbLabel,c);
		if (!simple) alphaPanel.add(cmsbLabel);
		cmsbText=new JTextField("",7);
		cmsbText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(cmsbText,c);
		if (!simple) alphaPanel.add(cmsbText);
		
		JLabel cp1Label=new JLabel(" CP1 ");
		cp1Label.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(cp1Label,c);
		if (!simple) alphaPanel.add(cp1Label);
		cp1Text=new JTextField("",7);
		cp1Text.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(cp1Text,c);
		if (!simple) alphaPanel.add(cp1Text);

		JLabel cp2Label=new JLabel(" CP2 ");
		cp2Label.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(cp2Label,c);
		if (!simple) alphaPanel.add(cp2Label);
		cp2Text=new JTextField("",7);
		cp2Text.setEditable(editable);
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(cp2Text,c);
		if (!simple) alphaPanel.add(cp2Text);



		JLabel spanhLabel=new JLabel("Span height ");
		spanhLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(spanhLabel,c);
		if (!simple) alphaPanel.add(spanhLabel);
		spanhText=new JTextField("",7);
		spanhText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(spanhText,c);
		if (!simple) alphaPanel.add(spanhText);

		JLabel spanlLabel=new JLabel("Span length ");
		spanlLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(spanlLabel,c);
		if (!simple) alphaPanel.add(spanlLabel);
		spanlText=new JTextField("",7);
		spanlText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(spanlText,c);
		if (!simple) alphaPanel.add(spanlText);



		JLabel dccLabel=new JLabel(" DCC ");
		dccLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(dccLabel,c);
		if (!simple) alphaPanel.add(dccLabel);
		dccText=new JTextField("",7);
		dccText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(dccText,c);
		if (!simple) alphaPanel.add(dccText);

		JLabel distLabel=new JLabel("Distance ");
		distLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(distLabel,c);
		if (!simple) alphaPanel.add(distLabel);
		distText=new JTextField("",7);
		distText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(distText,c);
		if (!simple) alphaPanel.add(distText);
		
		JLabel xLabel=new JLabel("X ");
		if (simple) xLabel.setText("Speed ");
		xLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(xLabel,c);
		alphaPanel.add(xLabel);
		xText=new JTextField("",7);
		xText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(xText,c);
		alphaPanel.add(xText);
		
		JLabel yLabel=new JLabel("Y ");
		if (simple) yLabel.setText("Heart ");
		yLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(yLabel,c);
		alphaPanel.add(yLabel);
		yText=new JTextField("",7);
		yText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(yText,c);
		alphaPanel.add(yText);
	
		JLabel zLabel=new JLabel("Z ");
		if (simple) zLabel.setText("Cadence ");
		zLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(zLabel,c);
		alphaPanel.add(zLabel);
		zText=new JTextField("",7);
		zText.setEditable(editable);
		c.gridwidth=2;
		// In simple mode Z does not end the row, so the lat/long pair follows on the same line;
		// otherwise Z ends it.
		if (!simple) c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(zText,c);
		alphaPanel.add(zText);
		
		JLabel latLabel=new JLabel("Lat ");
		latLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(latLabel,c);
		// Lat and long are always created and added but shown only in simple mode; readAlphaFields
		// still parses them, so they must hold numbers in every mode, which showSnapped provides.
		latLabel.setVisible(simple);
		alphaPanel.add(latLabel);
		latText=new JTextField("",7);
		latText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(latText,c);
		latText.setVisible(simple);
		alphaPanel.add(latText);
	
		JLabel longLabel=new JLabel("Long ");
		longLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(longLabel,c);
		longLabel.setVisible(simple);
		alphaPanel.add(longLabel);
		longText=new JTextField("",7);
		longText.setEditable(editable);
		c.gridwidth=2;
		if (simple) c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(longText,c);
		longText.setVisible(simple);
		alphaPanel.add(longText);	
			
		JLabel locLabel=new JLabel("Location ");
		locLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(locLabel,c);
		if (!simple) alphaPanel.add(locLabel);
		// The index chosen here is stored as a string in event.location, and showSnapped turns
		// that string back into an index, so the item order is part of the data; a value that does
		// not parse selects 'not set'.
		location=new JComboBox();
		location.addItem("not set");
		location.addItem("North");
		location.addItem("South");
		location.addItem("East");
		location.addItem("West");
		location.addItem("Above");
		location.addItem("Under");
		location.addItem("Around");
		location.addItem("On track");
		location.addItem("Both sides");
		location.setEnabled(editable);
		c.gridwidth=2;
		gridBag.setConstraints(location,c);
		if (!simple) alphaPanel.add(location);			

		vchanLbl=new JLabel(" Video channel");
		c.gridwidth=1;
		vchanLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		gridBag.setConstraints(vchanLbl,c);
		// The selected index becomes the event's video channel on commit and is remembered for
		// newly inserted events; it is shown only to dp users outside simple mode.
		vchannelSel=new JComboBox();
		vchannelSel.addItem("0");
		vchannelSel.addItem("1");
		vchannelSel.addItem("2");
		vchannelSel.addItem("3");
		c.gridwidth=2;
		gridBag.setConstraints(vchannelSel,c);
		if (dvCore.dpUser() && !simple){
			alphaPanel.add(vchanLbl);
			alphaPanel.add(vchannelSel);
		}


		JLabel commentLabel=new JLabel(" Comment ");
		commentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(commentLabel,c);
		alphaPanel.add(commentLabel);
		// The comment field also carries LABEL:, DATASHEET:, PROT_STRUCT: and 3D_STRUCTURE: text
		// that the nav and pipe views draw and parse.
		commentText=new JTextField("",30);
		commentText.setEditable(editable);
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(commentText,c);
		alphaPanel.add(commentText);
		
		c.fill=GridBagConstraints.BOTH;
		c.weighty=1;
		c.weightx=1;
		c.gridheight=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		// Edit buttons sit beside the details panel; the panel is added to the layout only for
		// editors or for im users on box 0.
		editPanel=new JPanel();
		editPanel.setLayout(gridBag);	
		gridBag.setConstraints(editPanel,c);
		editPanel.setVisible(editable || (dvCore.imUser() && boxNum==0));


		insertBtn=new JButton("Insert");
		insertBtn.setToolTipText("Create new event after current");
		insertBtn.addActionListener(this);
		insertBtn.setMargin(margin);
		gridBag.setConstraints(insertBtn,c);
		// Insert and Delete are visible only when editable; Commit stays visible for im users too,
		// so they can save anomaly number changes.
		insertBtn.setVisible(editable);
		editPanel.add(insertBtn);
		
		commitBtn=new JButton(" Commit ");
		commitBtn.setToolTipText("Save changes to current event");
		commitBtn.addActionListener(this);
		commitBtn.setMargin(margin);
		commitBtn.setBackground(new Color(0,160,0));
		commitBtn.setForeground(Color.white);
		gridBag.setConstraints(commitBtn,c);
		
editPanel.add(commitBtn);
		
		deleteBtn=new JButton("Delete");
		deleteBtn.setToolTipText("Delete current event. Doesn't save file.");
		deleteBtn.addActionListener(this);
		deleteBtn.setMargin(margin);
		deleteBtn.setVisible(editable);
		deleteBtn.setBackground(new Color(160,0,0));
		deleteBtn.setForeground(Color.white);
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(deleteBtn,c);
		editPanel.add(deleteBtn);
		// Final visibility follows the detail setting, replacing the one set where the panel was
		// created.
		editPanel.setVisible(showAlphaPanel);

		
		c.fill=GridBagConstraints.BOTH;
		c.weighty=1;
		c.weightx=1;
		c.gridwidth=1;
		c.gridheight=1;
		
		controlsPanel=new JPanel();
		controlsPanel.setLayout(gridBag);	
		gridBag.setConstraints(controlsPanel,c);
		
		speedPanel=new JPanel();
		speedPanel.setLayout(gridBag);	
		speedPanel.setMinimumSize(new Dimension(60,60));
		gridBag.setConstraints(speedPanel,c);
		
		

		// Each zoom button press counts toward the limited-use count kept in actionPerformed.
		zoominBtn=new JButton("");
		zoominBtn.setToolTipText("Zoom in, also done by holding down mouse thumbwheel and scrolling");
		zoominBtn.setIcon(dvCore.getIcon("zoomIn.png"));
		zoominBtn.addActionListener(this);
		zoominBtn.setMargin(btnMargin);
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(zoominBtn,c);
		controlsPanel.add(zoominBtn);

		zoomoutBtn=new JButton("");
		zoomoutBtn.setToolTipText("Zoom out, also done by holding down mouse thumbwheel and scrolling");
		zoomoutBtn.setIcon(dvCore.getIcon("zoomOut.png"));
		zoomoutBtn.addActionListener(this);
		zoomoutBtn.setMargin(btnMargin);
		gridBag.setConstraints(zoomoutBtn,c);
		controlsPanel.add(zoomoutBtn);

		anomsBtn=new JButton("Anomalies");
		anomsBtn.setToolTipText("View anomalies for selected event file");
		anomsBtn.addActionListener(this);
		anomsBtn.setMargin(btnMargin);
		gridBag.setConstraints(anomsBtn,c);
		if (!simple) controlsPanel.add(anomsBtn);

		pictureBtn=new JButton("Pictures 0");
		pictureBtn.setToolTipText("View any still images for selected event");
		pictureBtn.addActionListener(this);
		pictureBtn.setMargin(btnMargin);
		gridBag.setConstraints(pictureBtn,c);
		if (!simple) controlsPanel.add(pictureBtn);

		videoBtn=new JButton("Video");
		videoBtn.setToolTipText("View video for selected event");
		videoBtn.addActionListener(this);
		videoBtn.setMargin(btnMargin);
		gridBag.setConstraints(videoBtn,c);
		controlsPanel.add(videoBtn);
		
		xpBtn=new JButton("Profiles");
		xpBtn.setToolTipText("View long and transverse profiles for selected event file");
		xpBtn.addActionListener(this);
		xpBtn.setMargin(btnMargin);
		gridBag.setConstraints(xpBtn,c);
		// Profiles, Multibeam and GoToKP are left out of the riser view and simple mode; Structure
		// is left out of the riser view only.
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(xpBtn);
		
		mbeamBtn=new JButton("Multibeam");
		mbeamBtn.setToolTipText("View multibeam data centred on selected event");
		mbeamBtn.addActionListener(this);
		mbeamBtn.setMargin(btnMargin);
		gridBag.setConstraints(mbeamBtn,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(mbeamBtn);

		structureBtn=new JButton("Structure");
		structureBtn.setToolTipText("View associated structure / 360 image");
		structureBtn.addActionListener(this);
		structureBtn.setMargin(btnMargin);
		gridBag.setConstraints(structureBtn,c);
		if (displayMode!=dMode.RISER) controlsPanel.add(structureBtn);
		
		overlayBtn=new JButton("Overlay");
		overlayBtn.setToolTipText("Set viewing overlays such as maps and event codes");
		overlayBtn.addActionListener(this);
		overlayBtn.setMargin(btnMargin);
		gridBag.setConstraints(overlayBtn,c);
		controlsPanel.add(overlayBtn);
		
		gotoBtn=new JButton("GoToKP");
		gotoBtn.setToolTipText("Move to event at desired KP");
		gotoBtn.addActionListener(this);
		gotoBtn.setMargin(btnMargin);
		gridBag.setConstraints(gotoBtn,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(gotoBtn);
		

		timeBtn=new JButton("Start time");
		timeBtn.setToolTipText("Adjust start time of event file");
		timeBtn.addActionListener(this);
		timeBtn.setMargin(btnMargin);
		gridBag.setConstraints(timeBtn,c);
		// Start time, lat/long and W3W buttons appear only in simple mode; elsewhere the same
		// actions come from the Functions pop-up.
		if (simple) controlsPanel.add(timeBtn);
		
		latLongBtn=new JButton("Gen. Lat/Long");
		latLongBtn.setToolTipText("Generate lat/long for events");
		latLongBtn.addActionListener(this);
		latLongBtn.setMargin(btnMargin);
		gridBag.setConstraints(latLongBtn,c);
		if (simple) controlsPanel.add(latLongBtn);
		

		w3wBtn=new JButton("Gen. W3W");
		w3wBtn.setToolTipText("Generate What Three Words for events");
		w3wBtn.addActionListener(this);
		w3wBtn.setMargin(btnMargin);
		gridBag.setConstraints(w3wBtn,c);
		if (simple) controlsPanel.add(w3wBtn);
		
				
		prevBtn=new JButton("");
		prevBtn.setToolTipText("Move to previous event, also by mouse thumbwheel");	
		prevBtn.setIcon(dvCore.getIcon("left.png"));
		prevBtn.addActionListener(this);
		prevBtn.setMargin(btnMargin);
		gridBag.setConstraints(prevBtn,c);
		controlsPanel.add(prevBtn);
	
		
		nextBtn=new JButton("");
		nextBtn.setToolTipText("Move to next event, also by mouse thumbwheel");
		nextBtn.setIcon(dvCore.getIcon("right.png"));
		nextBtn.addActionListener(this);
		nextBtn.setMargin(btnMargin);
		gridBag.setConstraints(nextBtn,c);
		controlsPanel.add(nextBtn);		
		
		// The Functions button exists only when editable outside simple mode, so fnBtn stays null
		// otherwise; source comparisons in actionPerformed then simply never match it.
		if (editable && !simple){
			fnBtn=new JButton("Functions");
			fnBtn.setToolTipText("Functions to manipulate data");
			fnBtn.addActionListener(this);
			fnBtn.setMargin(btnMargin);
			gridBag.setConstraints(fnBtn,c);
			controlsPanel.add(fnBtn);		
		}
		
		// Heavily weighted empty labels act as springs between control groups.
		JLabel middleLbl=new JLabel("");
		c.weightx=100;
		gridBag.setConstraints(middleLbl,c);
		controlsPanel.add(middleLbl);
	
			
		detailChk=new JCheckBox("Detail");
		detailChk.setSelected(showAlphaPanel);
		detailChk.addActionListener(this);
		detailChk.setMargin(margin);
		c.weightx=1;
		gridBag.setConstraints(detailChk,c);
		controlsPanel.add(detailChk);
		
		JLabel spdLbl=new JLabel(" Graph");
		gridBag.setConstraints(spdLbl,c);
		controlsPanel.add(spdLbl);
		// Items follow the spdMode order. Selecting All here fires an action event, which
		// actionPerformed ignores because initDone is still false inside createGUI.
		speedChoice=new JComboBox();
		speedChoice.setLightWeightPopupEnabled(false);
		speedChoice.addActionListener(this);
		speedChoice.addItem("Off");
		speedChoice.addItem("Speed");
		speedChoice.addItem("Height");
		speedChoice.addItem("Heart");
		speedChoice.addItem("Cadence");
		speedChoice.addItem("All");
		speedChoice.setSelectedIndex(5);
		gridBag.setConstraints(speedChoice,c);
		if (simple) controlsPanel.add(speedChoice);
		

		JLabel middleLbl2=new JLabel("");
		c.weightx=100;
		gridBag.setConstraints(middleLbl2,c);
		controlsPanel.add(middleLbl2);
		
		JLabel dobLbl=new JLabel("Heights");
		c.weightx=1;
		gridBag.setConstraints(dobLbl,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(dobLbl);
		// Normal draws burial tops with a raised lip; Events switches the pipe view to a
		// depth-of-burial profile and is refused for files whose type lacks dat.
		heightChoice=new JComboBox();
		heightChoice.setLightWeightPopupEnabled(false);
		heightChoice.addActionListener(this);
		heightChoice.addItem("Normal");
		heightChoice.addItem("Events");
		gridBag.setConstraints(heightChoice,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(heightChoice);
		
		JLabel middleLbl3=new JLabel("");
		c.weightx=100;
		// In riser or simple mode the view selectors are not added, so this spacer ends the row
		// instead.
		if (displayMode==dMode.RISER || simple) c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(middleLbl3,c);
		controlsPanel.add(middleLbl3);
						
		pipeSel=new JRadioButton("Line");
		pipeSel.setSelected(displayMode==dMode.PIPE);
		pipeSel.addActionListener(this);
		pipeSel.setMargin(margin);
		c.weightx=1;
		gridBag.setConstraints(pipeSel,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(pipeSel);
		
		navSel=new JRadioButton("Nav");
		navSel.setSelected(displayMode==dMode.NAV);
		navSel.addActionListener(this);
		navSel.setMargin(margin);
		gridBag.setConstraints(navSel,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(navSel);
		
		barSel=new JRadioButton("Bar");
		barSel.setSelected(displayMode==dMode.BAR);
		barSel.addActionListener(this);
		barSel.setMargin(margin);
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(barSel,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(barSel);
		
		ButtonGroup bg=new ButtonGroup();
		bg.add(pipeSel);
		bg.add(navSel);
		bg.add(barSel);
		
		
		
		
		c.gridheight=GridBagConstraints.REMAINDER;
		c.gridwidth=GridBagConstraints.REMAINDER;

		
		// The speed graph is drawn to an off-screen image sized to this canvas's bounds.
		speedCanvas=new JPanel();
		speedCanvas.setMinimumSize(new Dimension(60,60));
		speedCanvas.setPreferredSize(new Dimension(60,60));
		gridBag.setConstraints(speedCanvas,c);
		speedPanel.add(speedCanvas);
		c.weightx=10000;
		c.weighty=1000;
		c.fill=GridBagConstraints.BOTH;			
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=1;
		gridBag.setConstraints(speedPanel,c);
		// In simple mode the speed panel is added first, above the canvas, which is why the mouse
		// handlers remove its height from y; elsewhere it is created, hidden and never added.
		if (simple) add(speedPanel); else	speedPanel.setVisible(false);

		// Heavy vertical weight gives the drawing area nearly all spare height.
		c.weighty=10000;
		gridBag.setConstraints(topP,c);
		add(topP);
	
		
		c.weighty=1;
		gridBag.setConstraints(controlsPanel,c);
		add(controlsPanel);	
		
		c.weighty=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		// Without an edit panel the details panel takes the whole row; with one it spans 14
		// columns and the edit panel takes the rest.
		if (!editable && (!dvCore.imUser() || boxNum!=0)) c.gridwidth=GridBagConstraints.REMAINDER;
		else c.gridwidth=14;
		c.weightx=3;
		gridBag.setConstraints(alphaPanel,c);
		add(alphaPanel);	
		c.weightx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(editPanel,c);
		if (editable || (dvCore.imUser() && boxNum==0)) add(editPanel);		
	
		
		texture=getSeaTexture();
		
		// Simple mode starts with the Google map background.
		GoogleMapMode=simple;
		// KP files load here on the event thread; event files load on a separate thread started by
		// loadEventFiles, which recomputes extents and repaints when done.
		loadKPfiles(startkps);
		loadEventFiles(startfiles);
		
		// A non-GeoTIFF table supplies the highlight squares for the nav view; a GeoTIFF entry is
		// opened from the asset's GeoTIFF directory for its year.
		if (mbeamTable1!=null){
			if (mbeamTable1.toLowerCase().contains(".tif")==false){
				multibeam mb=new multibeam(asset,mbeamTable1,40,0,0);
				squares=mb.getSquares();
				squareSize=mb.getSquareSize();
			}	else{
				try{			
					// GeoTIFF is given as "name|year"
					int posn=mbeamTable1.indexOf("|");
					// E.g. 'seabed.tif|2019' gives year 2019 and name seabed.tif. Without a bar,
					// indexOf gives -1, the whole name is parsed as a number, the parse throws and
					// only an error is logged, leaving geoTiff null.
					Integer i=new Integer(mbeamTable1.substring(posn+1));
					int year=i.intValue();
					mbeamTable1=mbeamTable1.substring(0,posn);
					String path=dvCore.getDirectory(asset,dvCore.filetypes.GEOTIFF,year,"",true);
								geoTiff=new geotiff(path+mbeamTable1,false);
					// Bad co-ordinates drop the overlay and clear the table name, so
					// callMbeamviewer later reports that no table is set.
					if (!geoTiff.validCoordinates()){
						geoTiff=null;
						dvCore.logger.severe("GeoTIFF "+mbeamTable1+" has bad co-ordinates");
						JOptionPane.showMessageDialog(this,"GeoTIFF "+mbeamTable1+" has bad co-ordinates.","DataVerse",JOptionPane.ERROR_MESSAGE);
						mbeamTable1=null;
					}				
				}	catch(Exception ex){
					dvCore.logger.severe("Error parsing GeoTIFF name");
				}
			}
		}
		// The loader thread may not have finished yet, so these extents can cover only the KP
		// files; the loader computes them again when it ends.
		updateExtents();
		setScrollbars();		
		repaint();
	}
	// ---------------------------------------------------------------------------------
	private void loadOSmap()
	{
		// The map square is centred on the middle of the data extents and sized by the larger
		// extent, at least 6000 units. E.g. extents of 2500 by 4000 give 6000; extents of 9000 by
		// 4000 give 9000.
		double cE = (maxE + minE) / 2.0;
		double cN = (maxN + minN) / 2.0;
		
		double bigDim = maxE - minE;
		
		if(maxN-minN > bigDim)
			bigDim = maxN-minN;

		if(bigDim < 6000)
			bigDim = 6000;
		
		osMap = new OSmap("OS_Open_Zoomstack.gpkg", cE, cN, bigDim);
		// When the package file is missing the mode is turned off and osMap cleared before
		// returning; callOverlayDialog checks OSmapMode right after the call to report the
		// failure.
		if (!osMap.exists()) {
			JOptionPane.showMessageDialog(this, "system/OS_Open_Zoomstack.gpkg not found.\nHave you downloaded it?", 
				"DataVerse", JOptionPane.ERROR_MESSAGE);
			OSmapMode = false; osMap = null;
			return;
		}
		// The twelve layers are read on a background thread behind a progress monitor, and repaint
		// runs once all of them have been added.
		new Thread() {
			public void run() {
		     
				ProgressMonitor pm = new ProgressMonitor(null, "Loading OS map layers", null, 0, 12);
				pm.setMillisToPopup(50);
				
				osMap.addLayer("land", mapFeature.featureType.Land, mapFeature.pointType.Polygon);
				pm.setProgress(1);
				osMap.addLayer("surfacewater", mapFeature.featureType.Water, mapFeature.pointType.Polygon);
				pm.setProgress(2);
				osMap.addLayer("woodland", mapFeature.featureType.Trees, mapFeature.pointType.Polygon);
				pm.setProgress(3);
				osMap.addLayer("waterlines", mapFeature.featureType.Water, mapFeature.pointType.Line);
				pm.setProgress(4);
				osMap.addLayer("contours", mapFeature.featureType.Countour, mapFeature.pointType.Line);
				pm.setProgress(5);
				osMap.addLayer("foreshore", mapFeature.featureType.Mud, mapFeature.pointType.Polygon);
				pm.setProgress(6);
				osMap.addLayer("local_buildings", mapFeature.featureType.Building, mapFeature.pointType.Polygon);
				pm.setProgress(7);
				osMap.addLayer("rail", mapFeature.featureType.Railway, mapFeature.pointType.Line);
				pm.setProgress(8);
				osMap.addLayer("roads_local", mapFeature.featureType.RoadC, mapFeature.pointType.Line);
				pm.setProgress(9);
				osMap.addLayer("roads_regional", mapFeature.featureType.RoadB, mapFeature.pointType.Line);
				pm.setProgress(10);
				osMap.addLayer("roads_national", mapFeature.featureType.RoadA, mapFeature.pointType.Line);
				pm.setProgress(11);
				osMap.addLayer("etl", mapFeature.featureType.Electricity, mapFeature.pointType.Line);
				
				pm.close();

				repaint();
			}
		}.start();		
	}
	// ---------------------------------------------------------------------------------
	private void loadEventFiles(String startFiles)
	{
		// Returns at once when no file list was given, so the nav view is not fitted then.
		if(startFiles == null)
			return;
		
		// Loads on a new thread so the panel appears before large files finish. Each file becomes
		// an eventList; files with no events are dropped, but the first file's geodesy and zones
		// are copied even when it is empty. Afterwards the nav view is fitted to the data, the
		// pipe and bar offsets placed, and any start KP or anomaly selected.
		new Thread() {
			public void run() {
		     
				eventList el = null;
				anomList anoms = null;
				
				// A list of three characters or fewer loads nothing, but the fitting below still
				// runs.
				if(startfiles.length() > 3)
				{
					// Names are comma separated and trimmed; e.g. 'a.dat, b.dat' gives two files.
					String[] filenames = startfiles.split(",");
					// Progress advances one step per file.
					ProgressMonitor pm = new ProgressMonitor(null, "Loading events", null, 0, filenames.length);
					pm.setMillisToPopup(50);
					
					for(int lp=0;lp<filenames.length;lp++)
					{
						// eventList adds the asset's event directory itself
						if(filenames[lp].indexOf(":") != -1)
							el = new eventList(asset, filenames[lp].trim());
						else
							el = new eventList(asset, filenames[lp].trim());

						if(lp == 0)	// set asset-wide values but only from first file opened
						{
							geodesy = el.geodesy;
							latZone = el.latZone;
							longZone = el.longZone;
						}
						
						if(el.events.size() > 0)
						{
							
							// Simple mode derives speed and heading from positions before the
							// speed graph uses them.
							if(simple)
								el.computeSpeedsHeading();
							
							// One anomaly list is kept per file type and year and shared by all
							// files of that kind.
							anoms = findAnoms(el.getType(), el.getYear());
							if(anoms == null)
							{
								anoms = new anomList(asset, el.getType(), el.getYear());
								anomDBs.add(anoms);
							}
							
							if(codeFilter == null)	// first file to be loaded is responsible for creating the filter
							{
								codeFilter = new String[eCodes.getNumPrimaries()][2];
								
								for(int code=0;code<eCodes.getNumPrimaries();code++)	// create filters with all classes checked
								{
									codeFilter[code][0] = eCodes.getCode(code).getPri();
									codeFilter[code][1] = "true";
								}
							}
							
							// The riser view orders each list by depth instead of KP.
							if(displayMode == dMode.RISER)
								el.reindexDepth();
							events.add(el);
						}

						pm.setProgress(lp);
					}
					
					pm.close();
				}
				
				// Extents now include the event files just loaded.
				updateExtents();
				
				// Fits the larger extent into 400 pixels around the centre: extents of 2000 east
				// by 800 north give navZoom 0.2, with offsets equal to minus the centre.
				double eCentre = minE + (maxE - minE)/2;
				double nCentre = minN + (maxN - minN)/2;				
				double biggestDimension = maxN-minN;
				
				if(biggestDimension < maxE-minE)
					biggestDimension = maxE-minE;
				
				// A single point has zero extent; one unit avoids dividing by zero.
				if(biggestDimension == 0)
					biggestDimension = 1;

				// The fit is skipped only when navXoff has already been set to -10000 or lower
				// before loading finishes, for example through setPosition.
				if(navXoff > -10000)
				{
					navXoff = -eCentre;
					navYoff = -nCentre;
					navZoom = 400 / biggestDimension;
				}
				
				// With no events and no KP files the extents keep their inverted starting values,
				// so the largest dimension is negative, and so is the zoom; it then falls back to
				// 0.05.
				if(navZoom < 0)
					navZoom = 0.05;	
				
				// The pipe offset defaults to 500 m, then to the first event of the first file in
				// metres; e.g. KP 1.234 gives 1234.
				psXoff = 500;
				
				el = evtSet(0);
				if((el != null) && (el.item(0) != null))
					psXoff = (int)(el.item(0).kp*1000);
	
				// A start KP places the pipe view 50 m before it, e.g. 2.5 gives 2450. With
				// exactly one file, the event findByKP finds within tolerance 5.0 is selected.
				if(psStartKP != -1)
				{
					psXoff = (psStartKP * 1000) - 50;
					
					if(events.size() == 1)
					{
						int index = evtSet(0).findByKP((float)psStartKP, 5.0);
						if(index != -1)
							setSnappedPt(0, index, false);
					}
				}
				
				// The bar view starts at the same KP as the pipe view.
				barXoff = psXoff;

				// A start anomaly is looked up in the first file only, then cleared so it applies
				// once.
				if((startAnomaly != null) && (evtSet(0) != null) && (startAnomaly.trim().length() > 0))
				{
					setSnappedPt(evtSet(0).getFilename(), startAnomaly, false);
					startAnomaly = null;
				}
					
				setScrollbars();

				repaint();
			}	
		}.start();
	}	
	
	// ---------------------------------------------------------------------------------	
	private void loadKPfiles(String startkps)
	{
		int lp, slash;
		String asset, kpFile;
		
		KPfile kpf;
				
		// Expects comma-separated asset/file entries; two characters or fewer means none.
		if( (startkps == null) || (startkps.length() <= 2) )
			return;
		
		String filenames[] = startkps.split(",");
		
		for(lp=0;lp<filenames.length;lp++)	// for each filename
		{
			// Each entry must contain a slash after at least one character; e.g.
			// 'north/route1.kpz' loads route1.kpz for asset north, which may differ from this
			// panel's asset because the local asset shadows the field. Entries such as ' /x' or
			// 'route1.kpz' are logged and skipped.
			slash = filenames[lp].trim().indexOf("/");
			if(slash <= 0)
			{
				dvCore.logger.severe("bad kp file " + filenames[lp]);
				continue;
			}
			asset = filenames[lp].trim().substring(0, slash);
			kpFile = filenames[lp].trim().substring(slash + 1);
			kpf = new KPfile(asset, kpFile);
			if(kpf != null)
			{
				// Loading any KP file turns the KP route overlay on.
				kpfiles.add(kpf);
				showKPZ = true;
			}
		}
	}	
	
	// ---------------------------------------------------------------------------------
	private void updateExtents()
	{
		eventList el;

		// Starts from inverted sentinels so the first data value replaces each bound; with no data
		// every minimum stays above its maximum.
		minE = 1000000000;
		maxE = -1000000000;
		minN = 1000000000;
		maxN = -1000000000;
		minKP = 1000000000;
		maxKP = -1000000000;
		// The riser range always covers at least -30 to 20 before margins, so the riser view keeps
		// a usable span even for shallow data and getDepthColour does not divide by zero.
		riserYmin = -30;
		riserYmax = 20;
		
		for(int e=0; e < events.size(); e++)	// find event extents
		{
			el = evtSet(e);
			if(el != null)
			{
				if(el.minE < minE)
					minE = el.minE;
				if(el.maxE > maxE)
					maxE = el.maxE;
			
				if(el.minN < minN)
					minN = el.minN;
				if(el.maxN > maxN)
					maxN = el.maxN;
				
				if(el.minKP < minKP)
					minKP = el.minKP;
				if(el.maxKP > maxKP)
					maxKP = el.maxKP;
				
				if(el.minDepth < riserYmin)
					riserYmin = el.minDepth;
				if(el.maxDepth > riserYmax)
					riserYmax = el.maxDepth;				
			}
		}
		
		KPfile kpl;
		
		// KP route files widen the plan and KP extents but not the depth range.
		for(int k=0; k < kpfiles.size(); k++)	// find KP extents
		{
			kpl = kpSet(k);
			if(kpl != null)
			{
				if(kpl.minE < minE)
					minE = kpl.minE;
				if(kpl.maxE > maxE)
					maxE = kpl.maxE;
			
				if(kpl.minN < minN)
					minN = kpl.minN;
				if(kpl.maxN > maxN)
					maxN = kpl.maxN;
				
				if(kpl.minKP < minKP)
					minKP = kpl.minKP;
				if(kpl.maxKP > maxKP)
					maxKP = kpl.maxKP;
			}
		}

		// Margins: 200 units on northing, 0.1 on KP and 5 on depth; e.g. depths -12 to 3 give a
		// riser range of -35 to 25. Eastings get none.
		maxN += 200;
		minN -= 200;

		minKP -= 0.1;
		maxKP += 0.1;
		
		riserYmin -= 5;
		riserYmax += 5;
	}
	// ---------------------------------------------------------------------------------
	private eventList evtSet(int index)
	{
		// Returns null for any index outside the list, including -1, so callers can pass the
		// snapped set index directly.
		if((index < 0) || (index >= events.size()))
		{
			return null;
		}
	
		return events.elementAt(index);
	}
	// ---------------------------------------------------------------------------------
	private KPfile kpSet(int index)
	{
		// Same bounds rule as evtSet, for the KP file list.
		if((index < 0) || (index >= kpfiles.size()))
			return null;
	
		return kpfiles.elementAt(index);
	}

	// ---------------------------------------------------------------------------------
	public void adjustmentValueChanged(AdjustmentEvent evt)
	{
		// The x scrollbar value is a KP in metres in pipe and bar views and the left-edge easting
		// in nav; the y value is a northing or depth. Each branch turns it back into the offset
		// used by the pixel helpers, the inverse of setScrollbars. A size of 0 means the view has
		// not been laid out yet.
		if((evt.getSource() == xscroll) && (xsize > 0))
		{
			switch(displayMode)
			{
				case PIPE :
					psXoff = xscroll.getValue();
					// Pipe scrolling is passed to sibling panels so they stay aligned.
					tellBrothersKP_Zoom();
					break;
				case NAV :
					// The offset is minus the centre easting: value 5000, xsize 800 and navZoom
					// 0.4 give a half width of 1000 and navXoff -6000.
					navXoff = -(xscroll.getValue() + (xsize/2)/navZoom);
					// A moved view needs a different map, so a pending download skips its repaint.
					stopGoogleMapThread();
					break;
				case BAR :
					barXoff = xscroll.getValue();
					tellBrothersKP_Zoom();
					break;
				default :
					break;
			}
		    repaint();
			return;
		}
		
		if((evt.getSource() == yscroll) && (ysize > 0))
		{
			switch(displayMode)
			{
				case NAV :				
					// The scrollbar grows downward while northings grow upward, so the value is
					// mirrored within minN..maxN. E.g. minN 0, maxN 1000, value 200, ysize 600 and
					// zoom 1 give navYoff -500, a centre northing of 500.
					navYoff = -(minN + (maxN - yscroll.getValue())) + (ysize/2)/navZoom;
					break;
				case RISER :
					// Same mirroring for depth, using the riser range and zoom.
					riserYoffset = -(riserYmin + (riserYmax - yscroll.getValue())) + (ysize/2)/riserZoom;
					break;
				default :
					break;
			}
			repaint();
			return;
		}
	}

	/**
	 * Every button, menu item, combo box and radio button reports here; each branch matches one
	 * source and returns, so at most one branch runs per event.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == zoominBtn) {
			// In the non-full version, more than 16 zoom presses show the security dialog instead
			// of zooming and restart the count. The video button shares this counter with a lower
			// limit of 4 and does not reset it.
			fnCalls++;
			if ((fnCalls > 16) && (dvCore.fullVersion == false)) {
				securityDialog sd = new securityDialog();
				sd.setVisible(true);
				fnCalls = 0;
				return;
			}
			zoomIn(300);
			return;
		}
		if (evt.getSource() == zoomoutBtn) {
			fnCalls++;
			if ((fnCalls > 16) && (dvCore.fullVersion == false)) {
				securityDialog sd = new securityDialog();
				sd.setVisible(true);
				fnCalls = 0;
				return;
			}
			zoomOut(300);
			return;
		}
		if (evt.getSource() == anomsBtn) {
			callAnomalyDialog();
			return;
		}
		if (evt.getSource() == pictureBtn) {
			callPictureViewer();
			parentFrame.setVisible(false); // Ensure focus
			parentFrame.setVisible(true);
			return;
		}

		if (evt.getSource() == fnBtn) {
			// Opens the pop-up 140 pixels above the button's origin.
			popMenu.show(fnBtn, 0, -140);
			return;
		}
		if (evt.getSource() == popNth) {
			filterNth();
			return;
		}
		if (evt.getSource() == popFillGaps) {
			fillNavGaps();
			return;
		}
		if (evt.getSource() == popBathyKP) {
			mergeBathyByKP();
			return;
		}
		if (evt.getSource() == popBathyTime) {
			mergeBathyByTime();
			return;
		}
		if (evt.getSource() == popRecomputeEN) {
			recomputeEN();
			return;
		}
		if (evt.getSource() == popRecomputeKPDCC) {
			recomputeKPDCC();
			return;
		}
		if (evt.getSource() == popMergeNav) {
			mergeNavByKP();
			return;
		}
		if (evt.getSource() == popCP) {
			mergeCP();
			return;
		}

		if (evt.getSource() == heightChoice) { // Profiles need an ROV survey data file
			String sel = (String) heightChoice.getSelectedItem();
			// Checks the snapped file, or the first when nothing is snapped. Resetting the choice
			// to Normal fires this handler again, which then only repaints.
			eventList hSet = evtSet(snappedSet == -1 ? 0 : snappedSet);
			if (sel.equals("Events") && hSet != null && !(hSet.getType().contains("dat"))) {
				JOptionPane.showMessageDialog(this, "Not an ROV survey, no profile data.",
						"DataVerse", JOptionPane.WARNING_MESSAGE);
				parentFrame.setVisible(false); // Ensure focus
				parentFrame.setVisible(true);
				heightChoice.setSelectedIndex(0);
			}
			repaint();
			return;
		}
		// Simple-mode buttons and the matching pop-up items share these three handlers.
		if ((evt.getSource() == timeBtn) || (evt.getSource() == popTime)) {
			adjustStartTime();
			repaint();
			return;
		}
		if ((evt.getSource() == latLongBtn) || (evt.getSource() == popLatLong)) {
			generateLatLong();
			repaint();
			return;
		}
		if ((evt.getSource() == w3wBtn) || (evt.getSource() == popW3W)) {
			generateW3W();
			repaint();
			return;
		}

		// Looks for an event within tolerance 50.0 of the entered KP in the snapped file (or the
		// first) and selects it. Failing that, the pipe view checks the range of that file and the
		// bar view the range of all data before centring; nav and riser views do nothing.
		if (evt.getSource() == gotoBtn) {
			String kpStr = JOptionPane.showInputDialog(this, "Desired KP", "Go To KP",
					JOptionPane.INFORMATION_MESSAGE);
			if (kpStr == null) {
				return;
			}
			double desKP = 0;
			try {
				desKP = new Double(kpStr);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Bad KP entered.",
						"DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (snappedSet == -1) {
				snappedSet = 0;
			}
			snappedEvt = evtSet(snappedSet).findByKP((float) desKP, 50.0);
			if (snappedEvt == -1) {  // If not on an event, KP must be somewhere in the data
				switch (displayMode) {
					case PIPE:
						if ((desKP < evtSet(snappedSet).minKP) || (desKP > evtSet(snappedSet).maxKP)) {
							JOptionPane.showMessageDialog(this, "KP outwith range of event file.",
									"DataVerse", JOptionPane.ERROR_MESSAGE);
							return;
						} else {
							centreOnKP(desKP, true);
							tellBrothersKP_Zoom();
						}
						break;
					case BAR:
						if ((desKP < minKP) || (desKP > maxKP)) {
							JOptionPane.showMessageDialog(this, "KP outwith range ofdata.",
									"DataVerse", JOptionPane.ERROR_MESSAGE);
							return;
						} else {
							centreOnKP(desKP, true);
							tellBrothersKP_Zoom();
						}
						break;
					default:
						break;
				}
			} else {
				// A hit goes through setSnappedPt so the view scrolls to show the event.
				setSnappedPt(snappedSet, snappedEvt, true);
			}
			return;
		}

		if (evt.getSource() == videoBtn) {
			fnCalls++;
			if ((fnCalls > 4) && (dvCore.fullVersion == false)) {
				securityDialog sd = new securityDialog();
				sd.setVisible(true);
				return;
			}
			// Video needs a selected event for its time and channel.
			if (snappedEvt == -1) {
				JOptionPane.showMessageDialog(this, "No event selected!",
						"DataVerse", JOptionPane.WARNING_MESSAGE);
				parentFrame.setVisible(false); // Ensure focus
				parentFrame.setVisible(true);
				return;
			}
			// When the video settings are still the default, the settings dialog is shown;
			// otherwise playback starts locally for the event's time and channel.
			if (vsDialog.isDefault) {
				vsDialog vsd = new vsDialog(null);
				vsd.setVisible(true);
			} else {  // Assume local playback
				dvCore.playVideoLocally(asset, evtSet(snappedSet).item(snappedEvt).dateTime,
						vsDialog.doHD, evtSet(snappedSet).item(snappedEvt).videoChannel);
			}
			return;
		}
		if (evt.getSource() == nextBtn) {
			selectNextEvent();
			return;
		}
		if (evt.getSource() == prevBtn) {
			selectPrevEvent();
			return;
		}
		// Fills the box only; the number is stored when Commit reads the fields.
		if (evt.getSource() == nextAnomBtn) {
			if (snappedEvt == -1) {
				JOptionPane.showMessageDialog(this, "No event selected",
						"DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			anomText.setText("" + evtSet(snappedSet).getNextUnusedNumber());
			return;
		}
		// Ignored until init finishes. Hiding removes both panels; showing restores the edit panel
		// only for editors or im users on box 0, and the layout is redone so the canvas takes the
		// freed space.
		if ((evt.getSource() == detailChk) && (initDone == true)) {
			if (!detailChk.isSelected()) {
				alphaPanel.setVisible(false);
				editPanel.setVisible(false);
			} else {
				alphaPanel.setVisible(true);
				editPanel.setVisible(editable || (dvCore.imUser() && (boxNum == 0)));
			}
			doLayout();
			repaint();
			return;
		}
		if ((evt.getSource() == speedChoice) && (initDone == true)) {
			switch (speedChoice.getSelectedIndex()) {
				case 0:
					speedMode = spdMode.NONE;
					break;
				case 1:
					speedMode = spdMode.SPEED;
					break;
				case 2:
					speedMode = spdMode.HEIGHT;
					break;
				case 3:
					speedMode = spdMode.HEART;
					break;
				case 4:
					speedMode = spdMode.CADENCE;
					break;
				default:
					speedMode = spdMode.ALL;
			}
			// The graph panel shows for any choice except Off.
			speedPanel.setVisible(speedChoice.getSelectedIndex() > 0);
			doLayout();
			repaint();
			return;
		}
		// changedMode tells the next paint of the new view to bring the snapped event on screen.
		if (evt.getSource() == pipeSel) {
			if (pipeSel.isSelected()) {
				displayMode = dMode.PIPE;
				changedMode = true;
				repaint();
			}
			return;
		}
		if (evt.getSource() == navSel) {
			if (navSel.isSelected()) {
				displayMode = dMode.NAV;
				changedMode = true;
				repaint();
			}
			return;
		}
		if (evt.getSource() == barSel) {
			if (barSel.isSelected()) {
				displayMode = dMode.BAR;
				changedMode = true;
				repaint();
			}
			return;
		}

		if (evt.getSource() == xpBtn) {
			callXPviewer();
			return;
		}
		if (evt.getSource() == mbeamBtn) {
			callMbeamviewer();
			return;
		}
		if (evt.getSource() == structureBtn) {
			callStructureViewer();
			return;
		}
		if (evt.getSource() == overlayBtn) {
			callOverlayDialog();
			return;
		}

		if (evt.getSource() == insertBtn) {
			insertEvent();
			return;
		}
		if (evt.getSource() == deleteBtn) {
			deleteEvent();
			return;
		}
		// Non-full versions cannot save. Otherwise the fields are read into the snapped event
		// first, then the whole list is saved. When nothing was snapped and one file is loaded,
		// readAlphaFields has already returned without changes and that file is saved as it is.
		if (evt.getSource() == commitBtn) {
			if (dvCore.fullVersion == false) {  // Saving needs the full version
				securityDialog sd = new securityDialog();
				sd.setVisible(true);
				return;
			}
			readAlphaFields();
			if (snappedSet == -1) {
				if (events.size() == 1) {
					snappedSet = 0;
					snappedEvt = 0;
				}
			}
			if (snappedSet == -1) {
				JOptionPane.showMessageDialog(this, "No events selected.",
						"DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// GPX, TCX, KML and shapefile sources are saved in the native format: after
			// confirmation the text after the last dot in the name is replaced, e.g. ride.gpx
			// becomes ride.lfs.
			if ((evtSet(snappedSet).getFileType() == eventList.ftype.GPX)
					|| (evtSet(snappedSet).getFileType() == eventList.ftype.TCX)
					|| (evtSet(snappedSet).getFileType() == eventList.ftype.KML)
					|| (evtSet(snappedSet).getFileType() == eventList.ftype.Shapefile)) {
				int retval = JOptionPane.showConfirmDialog(this,
						"This will be saved in DataVerse format.\n"
						+ "You can use the Report Builder to create new KML, GPX or Shape files.",
						"DataVerse", JOptionPane.OK_CANCEL_OPTION);
				if (retval != JOptionPane.OK_OPTION) {
					return;
				}
				String newName = evtSet(snappedSet).getFilename();
				int posn = newName.lastIndexOf(".") + 1;
				evtSet(snappedSet).setFilename(newName.substring(0, posn) + "lfs");
			}
			// The list's save result decides which message is logged and shown.
			boolean ok = evtSet(snappedSet).save();
			if (ok) {
				dvCore.logger.fine(evtSet(snappedSet).getFilename() + " saved OK");
				JOptionPane.showMessageDialog(this, evtSet(snappedSet).getFilename() + " saved OK",
						"DataVerse", JOptionPane.INFORMATION_MESSAGE);
			} else {
				dvCore.logger.severe("Error saving " + evtSet(snappedSet).getFilename());
				JOptionPane.showMessageDialog(this, "Error saving " + evtSet(snappedSet).getFilename(),
						"DataVerse", JOptionPane.ERROR_MESSAGE);
			}
			// Hiding and showing the frame brings it back to the front after the dialogs.
			parentFrame.setVisible(false);
			parentFrame.setVisible(true);
			// After a save the main screen refreshes its asset or data tables; any error there,
			// such as there being no main screen of either type, is ignored.
			try {
				if (dvCore.mainScreen instanceof goProMain) ((goProMain) dvCore.mainScreen).setAsset();
				else ((mainScreen) (dvCore.mainScreen)).
						populateDataTables(mainScreen.paneType.All);
			} catch (Exception e) {/* No Data screen */	}
			return;
		}

		// Only editable panels react. The selector is modal, so setVisible blocks until it closes
		// and getSelectedCode can be read right after.
		if ((evt.getSource() == codeBtn) && (editable)) {
			codeSelector fp = new codeSelector(null);
			fp.setModal(true);
			fp.setVisible(true);
			ecode code = fp.getSelectedCode();
			if ((code != null) && (snappedEvt != -1)) {
				evtSet(snappedSet).item(snappedEvt).code = code;
				// The canvas graphics is used so the fields and caption update before the full
				// repaint.
				showSnapped(canvas.getGraphics());
				repaint();
			}
			return;
		}
	}

	/**
	 * Needs lat/long on the snapped file, or the first, and runs the lookups on a background
	 * thread behind a progress monitor. More than 20 events offers to limit work to events that
	 * are not nav markers or carry a LABEL comment; more than 30 without that limit needs a second
	 * confirmation. Results go into the comments and the file is not saved.
	 */
	private void generateW3W() {
		boolean allEvents = true;
		if (snappedSet == -1) {
			snappedSet = 0;   // Default to the first set
		}
		final eventList elist = evtSet(snappedSet);
		if (!elist.hasLatLong()) {
			JOptionPane.showMessageDialog(this, "Please generate lat/long data first.",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (elist.events.size() > 20) { // Ask whether for all, or markers/labels only
			int retval = JOptionPane.showConfirmDialog(this, "Generate W3W for non-nav marker / labelled events only?",
					"W3W", JOptionPane.OK_CANCEL_OPTION);
			if (retval == JOptionPane.OK_OPTION) {
				allEvents = false;
			}
		}
		if (allEvents && elist.events.size() > 30) { // A lot, so warn
			int retval = JOptionPane.showConfirmDialog(this, "You've got quite a bit of data, might take a while. Proceed?",
					"W3W", JOptionPane.OK_CANCEL_OPTION);
			if (retval != JOptionPane.OK_OPTION) {
				return;
			}
		}
		// Copied to a final local so the thread can read the choice.
		final boolean doAll = allEvents;

		new Thread() {
			@Override
			public void run() {
				ProgressMonitor pm = new ProgressMonitor(null, "Making W3W data", null, 0, elist.events.size());
				pm.setMillisToPopup(50);
				for (int lp = 0; lp < elist.events.size(); lp++) {
					// Nav markers are skipped unless their comment starts with LABEL.
					if (doAll || !elist.item(lp).code.isNavMarker() || elist.item(lp).comments.startsWith("LABEL")) {
						elist.computeW3W(elist.item(lp));
					}
					pm.setProgress(lp);
				}
				pm.close();
				JOptionPane.showMessageDialog(null, "W3W added to comments. File not yet saved.",
						"DataVerse", JOptionPane.INFORMATION_MESSAGE);
				showSnapped(canvas.getGraphics());
				updateExtents();
			}
		}.start();
	}

	/**
	 * Datum choice 0 selects UKOS, 1 EIRE and 2 WGS84 after its zones are checked; any other index
	 * keeps the list's geodesy. Every event then gets lat/long computed, and the panel copies the
	 * result for Google map requests. Nothing is saved.
	 */
	private void generateLatLong() {
		if (snappedSet == -1) {
			snappedSet = 0;
		}
		eventList elist = evtSet(snappedSet);
		latlongDialog lld = new latlongDialog();
		lld.setVisible(true);
		if (lld.okPressed() == false) {
			return;
		}
		switch (lld.getDatum()) {
			case 0:
				elist.geodesy = eventList.geodesyType.UKOS;
				break;
			case 1:
				elist.geodesy = eventList.geodesyType.EIRE;
				break;
			case 2:
				// A space is appended so charAt(0) works on an empty entry, which then fails the
				// C-to-X check. E.g. zone 30 with letter U passes; zone 0 or letter B is refused.
				char latStr = (lld.getLat() + " ").charAt(0);
				int longZ = lld.getLong();
				if ((longZ < 1) || (longZ > 60)) {
					JOptionPane.showMessageDialog(this, "Bad WGS84 longitude parameter.",
							"DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if ((latStr < 'C') || (latStr > 'X')) {
					JOptionPane.showMessageDialog(this, "Bad WGS84 latitude parameter.",
							"DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}
				elist.geodesy = eventList.geodesyType.WGS84;
				elist.latZone = latStr;
				elist.longZone = longZ;
		}
		for (int lp = 0; lp < elist.events.size(); lp++) {
			elist.computeLatLong(elist.item(lp));
		}
		geodesy = elist.geodesy;
		latZone = elist.latZone;
		longZone = elist.longZone;
		JOptionPane.showMessageDialog(this, "Lat/long updated. File not yet saved.",
				"DataVerse", JOptionPane.INFORMATION_MESSAGE);
		showSnapped(canvas.getGraphics());
		updateExtents();
	}

	/**
	 * Shifts every event by the same amount, so the spacing between events is kept. E.g. a first
	 * event at 10:00:00 and an entry of 10:05:00 add 300000 ms to each event. Uses the snapped
	 * file, or the first; nothing is saved.
	 */
	private void adjustStartTime() {
		if (snappedSet == -1) {
			snappedSet = 0;
		}
		eventList el = evtSet(snappedSet);
		Date dt = el.item(0).dateTime;
		String start = dvCore.niceDate(dt) + ' ' + dvCore.niceTime(dt);
		String str = JOptionPane.showInputDialog(this, "New start time ",
				start);
		if (str == null) {
			return;
		}
		try {
			// The entry may be in any format guessDateFormat accepts; a failure leaves all times
			// unchanged.
			dt = dvCore.guessDateFormat("", str, 0);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Bad time entered.",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Shift every event by the difference from the old start time
		long offset = dt.getTime() - el.item(0).dateTime.getTime();
		for (int lp = 0; lp < el.events.size(); lp++) {
			el.item(lp).dateTime = new Date(el.item(lp).dateTime.getTime() + offset);
		}
		JOptionPane.showMessageDialog(this, "Times adjust, file has not been saved.",
				"DataVerse", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Recomputes KP and DCC from each event's E/N against the first KP file, for the snapped file
	 * or the first. Events the KP file cannot place keep their old values, and the number placed
	 * is reported.
	 */
	private void recomputeKPDCC() {
		if (kpfiles.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No KP files loaded",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		int retval = JOptionPane.showConfirmDialog(this, "Recompute using KP file "
				+ kpfiles.elementAt(0).getFilename() + "?",
				"DataVerse", JOptionPane.OK_CANCEL_OPTION);
		if (retval != JOptionPane.OK_OPTION) {
			return;
		}
		KPfile kpf = kpfiles.elementAt(0); // Only the first KP file is used
		if (snappedSet == -1) {
			snappedSet = 0;
		}
		eventList elist = evtSet(snappedSet);
		int lp, ptsOK = 0;
		for (lp = 0; lp < elist.events.size(); lp++) {
			event ev = elist.item(lp);
			// In the returned position, e carries the KP and n the DCC.
			position p = kpf.calcKPDCC(ev.e, ev.n);
			if (p.valid == true) {
				ev.kp = (float) p.e;
				ev.dcc = (float) p.n;
				ptsOK++;
			}
		}
		String resultStr = "Found " + ptsOK + " out of " + elist.events.size() + " points.";
		JOptionPane.showMessageDialog(this, resultStr,
				"DataVerse", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Inverse of recomputeKPDCC: E/N are rebuilt from each event's KP and DCC against the first KP
	 * file, and events it cannot place keep their positions.
	 */
	private void recomputeEN() {
		if (kpfiles.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No KP files loaded",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		int retval = JOptionPane.showConfirmDialog(this, "Recompute using KP file "
				+ kpfiles.elementAt(0).getFilename() + "?",
				"DataVerse", JOptionPane.OK_CANCEL_OPTION);
		if (retval != JOptionPane.OK_OPTION) {
			return;
		}
		KPfile kpf = kpfiles.elementAt(0); // Only the first KP file is used
		if (snappedSet == -1) {
			snappedSet = 0;
		}
		eventList elist = evtSet(snappedSet);
		int lp, ptsOK = 0;
		for (lp = 0; lp < elist.events.size(); lp++) {
			event ev = elist.item(lp);
			position p = kpf.calcEN(ev.kp, ev.dcc);
			if (p.valid == true) {
				ev.e = p.e;
				ev.n = p.n;
				ptsOK++;
			}
		}
		String resultStr = "Found " + ptsOK + " out of " + elist.events.size() + " points.";
		JOptionPane.showMessageDialog(this, resultStr,
				"DataVerse", JOptionPane.INFORMATION_MESSAGE);
	}

    /**
     * Chooses a single file starting in the last load directory and hands its path to the snapped
     * (or first) list to merge bathymetry by KP; the list's result text is shown as given.
     */
    private void mergeBathyByKP()
    {
        /** Set up a File dialog to get the bathy file name */
        JFileChooser jfc = new JFileChooser(prefs.lastLoadPath);
        jfc.setDialogTitle("Select bathy file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        int retVal = jfc.showOpenDialog(null);
        if(retVal != JFileChooser.APPROVE_OPTION) return;

        File fl = jfc.getSelectedFile();
        if(fl == null) return;

        if(snappedSet == -1) snappedSet = 0;
        String resultStr = evtSet(snappedSet).mergeBathyByKP(fl.getAbsolutePath());
        JOptionPane.showMessageDialog(this, resultStr, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }


    /**
     * Same as mergeBathyByKP, but the list matches bathymetry by time.
     */
    private void mergeBathyByTime()
    {
        /** Set up a File dialog to get the bathy file name */
        JFileChooser jfc = new JFileChooser(prefs.lastLoadPath);
        jfc.setDialogTitle("Select bathy file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        int retVal = jfc.showOpenDialog(null);
        if(retVal != JFileChooser.APPROVE_OPTION) return;

        File fl = jfc.getSelectedFile();
        if(fl == null) return;

        if(snappedSet == -1) snappedSet = 0;
        String resultStr = evtSet(snappedSet).mergeBathByTime(fl.getAbsolutePath());
        JOptionPane.showMessageDialog(this, resultStr, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Same file choice; the list merges positions from the chosen nav file by KP.
     */
    private void mergeNavByKP()
    {
        /** Set up a File dialog to get the nav file name */
        JFileChooser jfc = new JFileChooser(prefs.lastLoadPath);
        jfc.setDialogTitle("Select nav file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        int retVal = jfc.showOpenDialog(null);
        if(retVal != JFileChooser.APPROVE_OPTION) return;

        File fl = jfc.getSelectedFile();
        if(fl == null) return;

        if(snappedSet == -1) snappedSet = 0;
        String resultStr = evtSet(snappedSet).mergeNavByKP(fl.getAbsolutePath());
        JOptionPane.showMessageDialog(this, resultStr, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Starts from the remembered CP file and merge type, falling back to the codebase directory.
     * On OK both choices are saved to preferences before the snapped (or first) list performs the
     * merge.
     */
    private void mergeCP()
    {
        String fname = prefs.cpMergeFile;
        if(fname == null) fname = dvCore.codebase;
        cpDialog cpd = new cpDialog(prefs.cpMergeType, fname);
        cpd.show();   /** This is modal so wiull have returned here after dialog closes */

        if(!cpd.okPressed()) return;
        prefs.cpMergeFile = cpd.getCPfilename();
        prefs.cpMergeType = cpd.getMergeType();
        prefs.savePreferences();

        if(snappedSet == -1) snappedSet = 0;
        String resultStr = evtSet(snappedSet).mergeCP(cpd.getMergeType(), cpd.getCPfilename());
        JOptionPane.showMessageDialog(this, resultStr, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The entered value is passed to addNavMarkers on the snapped or first list; afterwards the
     * first event is selected, since new markers move the indices.
     */
    private void fillNavGaps()
    {
        String nStr = JOptionPane.showInputDialog(this, "Fill KP gaps larger than (m)", 12.0d);
        if(nStr == null) return;
        float spacing=0;
        try
        {
            Float d = new Float(nStr);
            spacing = d.floatValue();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, "Bad value entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if(snappedSet == -1) snappedSet = 0;
        eventList elist = evtSet(snappedSet);
        elist.addNavMarkers(spacing);
        snappedEvt=0;
        repaint();
    }

    /**
     * The spacing goes to filterNthKP on the snapped or first list; the selection resets to the
     * first event because removals move the indices.
     */
    private void filterNth()
    {
        String nStr = JOptionPane.showInputDialog(this, "Filter by KP, Spacing (m)\n" +
                                                        "Will only remove nav marker events", 12.0d);
        if(nStr == null) return;
        double spacing = 0;
        try
        {
            Double d = new Double(nStr);
            spacing = d.doubleValue();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, "Bad value entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if(snappedSet == -1) snappedSet = 0;
        eventList elist = evtSet(snappedSet);
        elist.filterNthKP(spacing);
        snappedEvt=0;
        repaint();
    }

    /**
     * Set the highlight point to set <set>, index <index>
     * @param set event set index
     * @param index event index within the set
     * @param repaint whether to repaint afterwards
     */
    private void setSnappedPt(int set, int index, boolean repaint)
    {
        // The indices are stored before checking them. A missing set makes the lookup throw, which
        // resets both to -1; an index item cannot find returns null and leaves them stored. The
        // view then scrolls only if the event is near or past an edge.
        snappedSet = set;
        snappedEvt = index;
        if(!(snappedSet>=0 && snappedEvt>=0)) return;
        event evt;
        try
        {
           evt = evtSet(snappedSet).item(snappedEvt);
        }
        catch(Exception e)
        {
            snappedEvt = -1;
            snappedSet = -1;
            return;
        }

        if(evt == null) return;
        int x,y,nx,ny, bx;

        switch(displayMode)
        {
        case PIPE:
            x = getPix(evt.kp*1000);
            // The pipe view keeps a 20-pixel margin: with xsize 900, an event at pixel 890 is
            // recentred.
            if(x<20 || x>xsize-20) centreOnKP(evt.kp,false);
            break;

        case NAV:
            // Recentre the nav view if the point is off screen
            nx = getXpix(evt.e);
            ny = getYpix(evt.n);
            // The nav view recentres when the event is within 5 pixels of the top or left, or
            // beyond the right or bottom; offsets of minus the event's E/N put it exactly at the
            // centre.
            if(nx < 5 || ny < 5 || nx > xsize || ny > ysize)
            {
                navXoff = -evt.e;
                navYoff = -evt.n;
                setScrollbars();
            }
            // The speed graph is scrolled so the event sits mid-width: KP 2.0, width 800 and zoom
            // 0.05 give speedXoff 6000, placing it at pixel (2000+6000)*0.05 = 400. This forces a
            // repaint.
            if(speedPanel.isVisible())
            {
                nx = getSpeedKPpix( evt.kp * 1000 );
                if(nx<5 || nx>speedXsize)
                {
                    repaint = true;
                    speedXoff = (int) (-evtSet(snappedSet).item(snappedEvt).kp * 1000 + 0.5 * speedXsize / speedZoom);
                }
            }
            break;

        case BAR:
            bx = getPix(evt.kp*1000);
            if(bx<20 || bx>xsize-20) centreOnKP(evt.kp,false);
            break;

        case RISER:
            // The riser view scrolls on depth with the same 20-pixel margin.
            y = getDepthPix(evt.bathy);
            if(y<20 || y>ysize-20) centreOnDepth(evt.bathy,false);
            break;
        }
        if(repaint) repaint();
    }

    /**
     * Set Snapped point by Pipeline name, anomaly Number
     * @param pipename pipeline name
     * @param anomaly anomaly number
     * @param repaint whether to repaint afterwards
     */
    public void setSnappedPt(String pipename, String anomaly, boolean repaint)
    {
        // File names must match exactly, and the anomaly is looked up by the list's findAnom;
        // either miss leaves the selection unchanged.
        int set = findPipeline(pipename);
        if(set == -1) return;
        int evtIndex = evtSet(set).findAnom(anomaly);
        if(evtIndex == -1) return;
        setSnappedPt(set, evtIndex, repaint);
    }

    /**
     * With no selection, clears every detail field and draws nothing. Otherwise fills the fields
     * from the snapped event and draws its caption and highlight on g. Paint routines pass their
     * off-screen graphics; other callers pass the canvas graphics just to refresh the fields and
     * marker.
     */
    public void showSnapped(Graphics g)
    {
        if(snappedEvt == -1)
        {
            codeBtn.setText("");
            kpText.setText("");
            dateText.setText("");
            timeText.setText("");
            eText.setText("");
            nText.setText("");
            anomText.setText("");
            dccText.setText("");
            depthText.setText("");
            dobText.setText("");
            clocalText.setText("");
            cmsbText.setText("");
            cp1Text.setText("");
            cp2Text.setText("");
            distText.setText("");
            spanhText.setText("");
            spanlText.setText("");
            location.setSelectedIndex(0);
            commentText.setText("");
            xText.setText("");
            yText.setText("");
            zText.setText("");
            latText.setText("");
            longText.setText("");
            return;
        }
        eventList el = evtSet(snappedSet);
        event evt = null;
        if(el != null) evt = el.item(snappedEvt);
        if(evt == null) return;
        g.setColor(Color.WHITE);

        NumberFormat form = NumberFormat.getInstance();
        // Grouping is off so eastings such as 450123.45 appear without separators; readAlphaFields
        // parses these boxes back with Float and Double, which reject grouped numbers.
        form.setGroupingUsed(false);
        // KP shows 4 decimals, most measures 2, CP readings 1 and the caption KP 3; each block
        // sets the digits again before use, so the order of these calls matters.
        form.setMinimumFractionDigits(4);
        form.setMaximumFractionDigits(4);
        commentText.setText(evt.comments);
        kpText.setText(form.format(evt.kp));
        dateText.setText(dvCore.niceDate(evt.dateTime));
        timeText.setText(dvCore.niceTime(evt.dateTime));
        form.setMinimumFractionDigits(2);
        form.setMaximumFractionDigits(2);
        dccText.setText(form.format(evt.dcc));
        depthText.setText(form.format(evt.bathy));
        dobText.setText(form.format(evt.dob));
        clocalText.setText(form.format(evt.coverLocal));
        cmsbText.setText(form.format(evt.coverMSB));
        distText.setText(form.format(evt.distance));
        spanlText.setText(form.format(evt.spanLength));
        spanhText.setText(form.format(evt.spanHeight));
        eText.setText(form.format(evt.e));
        nText.setText(form.format(evt.n));
        if(simple)
        {
            // In simple mode coverLocal holds heart rate and coverMSB cadence, matching the graph
            // curves, so they show as whole numbers.
            xText.setText(form.format(evt.speed));
            yText.setText(""+(int)evt.coverLocal);
            zText.setText(""+(int)evt.coverMSB);
        }
        else
        {
            xText.setText(form.format(evt.dimx));
            yText.setText(form.format(evt.dimy));
            zText.setText(form.format(evt.dimz));
        }
        latText.setText(""+evt.latitude);
        longText.setText(""+evt.longitude);
        form.setMinimumFractionDigits(1);
        form.setMaximumFractionDigits(1);
        cp1Text.setText(form.format(evt.cpContact));
        cp2Text.setText(form.format(evt.cpContinuous));
        form.setMinimumFractionDigits(0);
        form.setMaximumFractionDigits(0);
        // A red background marks an anomaly.
        if(evt.isAnomaly()) anomText.setBackground(Color.RED);
        else anomText.setBackground(Color.WHITE);
        anomText.setText(evt.anomaly);
        try
        {
            // location is an index stored as text; anything unparsable shows 'not set'.
            Integer i = new Integer(evt.location);
            location.setSelectedIndex(i.intValue());
        }
        catch(Exception e)
        {
            location.setSelectedIndex(0);
        }
        vchannelSel.setSelectedIndex(evt.videoChannel);

        String str = el.getFilename()+" ";
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);
        if(evt.code != null)
        {
            str = str+evt.code.longName()+" KP "+form.format(evt.kp);
            codeBtn.setText(evt.code.longName());
        }
        else
        {
            str = str+"EVENT CODE ERROR KP"+form.format(evt.kp);
            codeBtn.setText("EVENT CODE ERROR");
        }
        if(evt.dob != 0)
        {
            form.setMinimumFractionDigits(2);
            form.setMaximumFractionDigits(2);
            str = str+" DoB="+form.format(evt.dob);
        }
        // The picture count adds any pictures held on the matching anomaly record.
        int numPics = evt.numPictures;
        if(evt.isAnomaly())
        {
            str = str+" Anomaly "+evt.anomaly;
            anomList anoms = anomList.getAnomDB(asset, el.getType(), el.getYear());
            anomaly anom = anoms.findAnom(el.getIdentifier(), evt.anomaly);
            if(anom != null)
            {
                numPics += anom.getNumPics();
            }
        }
        pictureBtn.setText("Pictures "+numPics);

        int x,y;
        switch(displayMode)
        {
        // The caption goes to the top, or near the bottom when the bar overlay occupies the top;
        // the yellow box is 40 by 60 pixels around the event on the pipe.
        case PIPE:
            if(!showBars) g.drawString(str,10, 15);
            else g.drawString(str,10, ysize-16);
            g.setColor(Color.yellow);
            x = getPix(evt.kp*1000);
            g.drawRect(x-20, ysize/2-20-10, 40, 60);
            break;
        case NAV:
            g.drawString(str,10, 25);
            // Black shows on light map backgrounds, yellow on sea.
            if(darkColours || OSmapMode) g.setColor(Color.black);
            else g.setColor(Color.yellow);
            g.drawOval(getXpix(evt.e)-7, getYpix(evt.n)-7, 15, 15);
            // The graph cursor is drawn straight on the speed canvas rather than into g.
            if(speedPanel.isVisible())
            {
                g = speedCanvas.getGraphics();
                g.setColor(Color.yellow);
                x=getSpeedKPpix(evt.kp*1000);
                g.drawLine(x, 0, x, speedPanel.getHeight()-2);
            }
            break;
        case BAR:
            g.drawString(str,10,ysize-16);
            g.setColor(Color.white);
            x = getPix(evt.kp*1000);
            // Each file's bar row is 56 pixels tall, so the box sits in the snapped file's row.
            y = snappedSet*56;
            g.drawRect(x-8, y+11, 16, 28);
            break;
        // The riser caption shows depth to one decimal instead of KP.
        case RISER:
            str = el.getFilename()+" ";
            form.setMinimumFractionDigits(1);
            form.setMaximumFractionDigits(1);
            if(evt.code != null)
            {
                str = str+evt.code.longName()+" "+form.format(evt.bathy)+"m ";
                codeBtn.setText(evt.code.longName());
            }
            else
            {
                str = str+"EVENT CODE ERROR KP"+form.format(evt.bathy)+"m ";
                codeBtn.setText("EVENT CODE ERROR");
            }
            if(evt.isAnomaly()) str = str+" Anomaly "+evt.anomaly;
            g.drawString(str, 25, ysize-14);
            g.setColor(Color.yellow);
            // The highlight is centred on the file's riser column.
            x = getRiserX(snappedSet);
            y = getDepthPix(evt.bathy);
            g.drawRect(x-20-8, y-26, 56, 52);
            break;
        }
    }

    /**
     * Writes the detail fields back into the snapped event. Nothing happens with no selection, and
     * a missing code only warns. Any parse error aborts with one message; after a successful read
     * the list is re-sorted by KP, or by depth in riser mode, and the view repainted.
     */
    private void readAlphaFields()
    {
        int hour, min, secs, day, mnth, year;
        if(snappedSet == -1 || snappedEvt == -1) return;
        event evt;

        evt = evtSet(snappedSet).item(snappedEvt);
        if(evt.code == null)
        {
            JOptionPane.showMessageDialog(this,"No event code selected", "Edit Event", JOptionPane.ERROR_MESSAGE);
        }
        try
        {
            Float f;
            Double d;
            Integer i;

            // Time is read by fixed positions 0-2, 3-5 and 6-8, and the date as day 0-2, month 3-5
            // and year 6-10; e.g. '07/03/2021' and '14:05:09' give 7 March 2021 at 14:05:09. Any
            // separator character works, but shorter text throws.
            String time = timeText.getText().trim();
            i = new Integer(time.substring(0,2).trim()); hour = i.intValue();
            i = new Integer(time.substring(3,5).trim()); min = i.intValue();
            i = new Integer(time.substring(6,8).trim()); secs = i.intValue();
            String date = dateText.getText().trim();
            i = new Integer(date.substring(0,2).trim()); day = i.intValue();
            i = new Integer(date.substring(3,5).trim()); mnth = i.intValue();
            i = new Integer(date.substring(6,10).trim()); year = i.intValue();
            // Every numeric box is parsed once here, so a bad entry throws before anything is stored.
            for(JTextField tf : new JTextField[] {dccText, depthText, dobText, clocalText, cmsbText,
                    xText, yText, zText, distText, spanlText, spanhText, kpText, eText, nText,
                    latText, longText, cp1Text, cp2Text})
                new Double(tf.getText());
            // Reached only after every parse above succeeded, so a failed commit leaves the event
            // and its modified flag as they were.
            evtSet(snappedSet).setModified(true);
            evt.comments = commentText.getText();
            // The Date constructor takes years counted from 1900 and zero-based months: 2021
            // becomes 121 and March becomes 2.
            evt.dateTime = new Date(year-1900, mnth-1, day, hour, min, secs);

            f = new Float(dccText.getText());
            evt.dcc = f.floatValue();

            f = new Float(depthText.getText());
            evt.bathy = f.floatValue();

            f = new Float(dobText.getText());
            evt.dob = f.floatValue();

            f = new Float(clocalText.getText());
            evt.coverLocal = f.floatValue();

            f = new Float(cmsbText.getText());
            evt.coverMSB = f.floatValue();

            // In simple mode these boxes show speed, heart rate and cadence, so the dimensions
            // are kept.
            f = new Float(xText.getText());
            if(!simple) evt.dimx = f;

            f = new Float(yText.getText());
            if(!simple) evt.dimy = f;

            f = new Float(zText.getText());
            if(!simple) evt.dimz = f;

            f = new Float(distText.getText());
            evt.distance = f.floatValue();

            f = new Float(spanlText.getText());
            evt.spanLength = f.floatValue();

            f = new Float(spanhText.getText());
            evt.spanHeight = f.floatValue();

            f = new Float(kpText.getText());
            evt.kp = f.floatValue();

            d = new Double(eText.getText());
            evt.e = d.doubleValue();

            d = new Double(nText.getText());
            evt.n = d.doubleValue();

            d = new Double(latText.getText());
            evt.latitude = d.doubleValue();

            d = new Double(longText.getText());
            evt.longitude = d.doubleValue();

            f = new Float(cp1Text.getText());
            evt.cpContact = f.floatValue();

            f = new Float(cp2Text.getText());
            evt.cpContinuous = f.floatValue();

            evt.location = ""+location.getSelectedIndex();

            // Remembered so the next inserted event gets the same channel.
            lastVideoChannel = evt.videoChannel = vchannelSel.getSelectedIndex();

            //  If anomaly number has changed, check for anomaly in db
            String anomNew = anomText.getText();
            // On an anomaly number change, if the old number has a database record the user may
            // move it to the new number: any record already under the new number is deleted first,
            // the old one renamed, and both the anomaly database and the event file saved at once.
            if(!anomNew.equals(evt.anomaly))
            {
                anomList anoms = anomList.getAnomDB(asset, evtSet(snappedSet).getType(), evtSet(snappedSet).getYear());
                anomaly anom = anoms.findAnom(evtSet(snappedSet).getIdentifier(), evt.anomaly);
                if(anom != null)
                {
                    //Prompt User
                    int retval = JOptionPane.showConfirmDialog(this,
                        "A record exists in the anomaly database for the old anomaly number, should it be updated to the new anomaly number?",
                        "DataVerse", JOptionPane.OK_CANCEL_OPTION);
                    if(retval == JOptionPane.OK_OPTION)
                    {
                        anomaly an=anoms.findAnom(evtSet(snappedSet).getIdentifier(), anomNew);
                        if(an != null) anoms.deleteRecord(an);
                        anom.anomaly = anomNew;
                        anoms.save();
                        evtSet(snappedSet).save();
                    }
                }
                evt.anomaly = anomNew;
            }
            // Re-sorts the list, since the edit may have changed the event's KP or depth.
            if(displayMode == dMode.RISER)
                 evtSet(snappedSet).reindexDepth();
            else evtSet(snappedSet).reindexKP();
        }
        catch(Exception e)
        {
            dvCore.logger.severe("Error parsing fields");
            JOptionPane.showMessageDialog(this,"Error parsing fields, changes not applied.",
                                              "DataVerse", JOptionPane.ERROR_MESSAGE);
        }
        repaint();
    }

    /**
     * Removes the snapped event from memory only and selects the one before it; deleting index 0
     * selects the new first event.
     */
    private void deleteEvent()
    {
        if(snappedEvt == -1) return;
        int newEvent = snappedEvt-1;
        if(newEvent<0) newEvent=0;
        evtSet(snappedSet).delete(snappedEvt);
        evtSet(snappedSet).setModified(true);
        setSnappedPt(snappedSet, newEvent, true);   //  Move down to the event before the one just deleted
        repaint();
    }

		/**
		 * Only left-button drags count, since mouseButton holds the button from mousePressed until
		 * release. Each mode stores its anchor once, on the first drag event; later drag events
		 * change nothing.
		 */
		public void mouseDragged(MouseEvent evt)
		{
			if (mouseButton!=1)	return;

			int						x = evt.getX();
			int						y = evt.getY();

			switch(displayMode)
			{
				case PIPE :
				{
					if (dragKP==-1)
						dragKP = getKP(x);
				}	break;

				case NAV :
				{
					// In simple mode the speed panel is laid out above the canvas, so a y within
					// its height means the drag started on the graph and moves the graph's KP
					// instead of the map.
					if (speedPanel.isVisible() && y <= speedPanel.getHeight())	// Don't over-ride drag when moving
					{															// time cursor
						if (speedPanel.isVisible() && y < speedPanel.getHeight())
						{
							if (dragSpeed==-1)
								dragSpeed = getSpeedKP(x);
						}
					}
					else
					{
						if (dragE==-1)
						{
							// Both anchors are map co-ordinates under the cursor, not pixels, so
							// the release shifts the view by a real distance.
							dragE = getEasting(x);
							dragN = getNorthing(y);
						}
					}
				}	break;		

				case BAR :
				{
					if (dragKP==-1)
						dragKP = getKP(x);
				}	break;		

				case RISER :
				{
					if (dragDepth==-1)
						dragDepth = getDepth(y);
				}	break;		
			}
		}
		
		
				
		/**
		 * With the left button, a pending drag is finished by shifting the view by anchor minus
		 * release position; otherwise the release counts as a click and selects the nearest event.
		 * Other buttons only clear mouseButton.
		 */
		public void mouseReleased(MouseEvent evt)			
		{
			double					best_dist = 1e40, dist;
			int						x = evt.getX(),
									y = evt.getY();
			
			if (mouseButton==1)
			{
				mouseButton = 0;
				event					ev;
				
				switch (displayMode)
				{
					case PIPE :					// Left mouse button 'down' and 'up'
					{	
						if (dragKP != -1)
						{
							// E.g. psZoom 2 and psXoff 1000: pressing at pixel 100 (KP 1050 m) and
							// releasing at 300 (KP 1150 m) give psXoff 900, so KP 1050 now sits
							// under pixel 300.
							psXoff += (dragKP - getKP(x));
							dragKP = -1;

							tellBrothersKP_Zoom();
							setScrollbars();

							repaint();
							return;
						}
	
						// Pipe clicks search only the snapped file (or the first) for the event
						// whose KP pixel is nearest the click in x, skipping filtered codes;
						// clicks below the drawing area find nothing, and there is no distance
						// limit.
						if (snappedSet==-1)	
							snappedSet = 0;
							
						snappedEvt = -1;

						eventList				el = evtSet(snappedSet);			
					
						// Find which event point the user clicked on....
						if (el != null && y < ysize)
							for (int evlp=0; evlp<el.events.size(); evlp++)
							{
								dist = Math.abs(x - getPix(el.item(evlp).kp*1000));
								if (dist < best_dist && isEnabled(el.item(evlp).code))
								{
									best_dist = dist;
									snappedEvt = evlp;
								}
							}
					}	break;
				
				
				
				
					case NAV :					// Left mouse button 'down' and 'up'
					{
						if (!speedPanel.isVisible() || y > speedPanel.getHeight())	// Don't over-ride drag when moving
						{															// time cursor
							// Finish the dragging of the map display (if being done)
							if (dragE != -1)
							{
								// Same anchor arithmetic as the pipe view, in eastings and
								// northings.
								navXoff -= (dragE - getEasting(x));
								navYoff -= (dragN - getNorthing(y));
								dragN = -1;
								dragE = -1;
								
								stopGoogleMapThread();
								
								repaint();
								return;
							}		
							
							// Find which event point the user clicked on....
												
							if (y < ysize || speedPanel.isVisible() && y < ysize+speedPanel.getHeight())
							{		// Don't include clicks on 'speed' panel
								
								// Finds the nearest event over all files by squared map distance,
								// which orders candidates like the true distance without a square
								// root; filtered codes are not excluded. The result is dropped if
								// more than 40 pixels away on either axis.
								double				dx, dy, mE, mN;
								
								mE = getEasting(x);
								mN = getNorthing(y);
								
								for (int lp=0; lp<events.size(); lp++)
									{
									eventList				el = evtSet(lp);			
									for (int evlp=0; evlp<el.events.size(); evlp++)
									{
										ev = el.item(evlp);
										dist = (mE - ev.e)*(mE - ev.e) + (mN - ev.n)*(mN - ev.n);
										if (dist < best_dist)
										{
											best_dist = dist;
											snappedSet = lp;
											snappedEvt = evlp;
										}
									}
									}
									
									if (snappedEvt != -1)
									{
										dx = Math.abs(getXpix(mE) - getXpix(evtSet(snappedSet).item(snappedEvt).e));
										dy = Math.abs(getYpix(mN) - getYpix(evtSet(snappedSet).item(snappedEvt).n));
									if (dx>40 || dy>40)
										snappedEvt = -1;
									else
										if (speedPanel.isVisible())
										{
											// Keeps the selected event inside the speed graph,
											// centring it when it falls within 5 pixels of the
											// left or past the right.
											int					nx = getSpeedKPpix(1000*evtSet(snappedSet).item(snappedEvt).kp);
											if (nx < 5 || nx > speedXsize)
												speedXoff = -(int)(1000*evtSet(snappedSet).item(snappedEvt).kp - 0.5*speedXsize/speedZoom);
										}
									}
									
							}
						}	// End of mouse click within nav display
						
						
						
						
						// Now see whether any points in the speed display have been
						// selected, and if so broadcast such to all other windows....
						
						if (speedPanel.isVisible() && y < speedPanel.getHeight())
						{
							// Finish the dragging of the speed display (if being done)
							if (dragSpeed != -1)
							{
								// The graph anchor is in kilometres and speedXoff in metres, hence
								// the factor 1000.
								speedXoff -= 1000*(dragSpeed - getSpeedKP(x));
								dragSpeed = -1;
								repaint();
								return;
							}					
						
							// Graph clicks pick the enabled event nearest in KP within the snapped
							// file and go through setSnappedPt to scroll both views.
							float				kp = (float)getSpeedKP(x);
							
							if (snappedSet==-1)	
									snappedSet = 0;
							
							eventList				el = evtSet(snappedSet);			
						
							// Find which event point the user clicked on....
							for (int evlp=0; evlp<el.events.size(); evlp++)
							{
								dist = Math.abs(kp - el.item(evlp).kp);
								if (dist < best_dist && isEnabled(el.item(evlp).code))
								{
									best_dist = dist;
									snappedEvt = evlp;
								}
							}
							
							if (snappedEvt != -1)
							{
								setSnappedPt(snappedSet, snappedEvt, true);
								return;
							}
						}	
					}	break;




				
					case BAR :				// Left mouse button 'down' and 'up'
					{	
						if (dragKP != -1)
						{
							barXoff += (dragKP - getKP(x));
							dragKP = -1;
							setScrollbars();
							repaint();
							return;
						}
	
						// Bar clicks pick the row by y, then the enabled event nearest in x within
						// 12 pixels; a click below the last row returns without a repaint.
						int					row = y/56;	// One row of 56 pixels per event file
						
						if (row > events.size()-1)
							return;
							
						eventList				el = evtSet(row);
						
						// Find which event point the user clicked on....
						if (el != null)
							for (int evlp=0; evlp<el.events.size(); evlp++)
							{
								dist = Math.abs(x - getPix(el.item(evlp).kp*1000));
								if (dist < best_dist && 
										isEnabled(el.item(evlp).code) && dist < 12)
								{
									best_dist = dist;
									snappedEvt = evlp;
									snappedSet = row;
								}
							}					
					}	break;
				
				
					case RISER :				// Left mouse button 'down' and 'up'
					{	
						if (dragDepth != -1)
						{
							riserYoffset -= (dragDepth - getDepth(y));
							dragDepth = -1;
							setScrollbars();
							repaint();
							return;
						}
	
						// Riser clicks take the first column within 40 pixels of x, then the
						// enabled event nearest in depth within 20 pixels.
						int					row = -1;	// Riser nearest to the click
						for (int set=0; set<events.size(); set++)
						{
							if (Math.abs(x - getRiserX(set)) < 40)
							{
								row = set;
								break;
							}
						}
						
						if (row >= 0)
						{
							eventList				el = evtSet(row);
							
							// Find which event point the user clicked on....
							for (int evlp=0; evlp<el.events.size(); evlp++)
							{
								dist = Math.abs(y - getDepthPix(el.item(evlp).bathy));
								if (dist < best_dist && 
										isEnabled(el.item(evlp).code) && dist < 20)
								{
									best_dist = dist;
									snappedEvt = evlp;
									snappedSet = row;
								}
							}
						}	
					}	break;
				
				}
			
				repaint();
				return;
			}
			
			mouseButton = 0;
		}
		
		
		
	
		/**
		 * Outside simple mode, a plain wheel steps through events (rolling up goes to the previous
		 * one) and Ctrl or a held middle button zooms. Simple mode swaps them: plain wheel zooms
		 * and Ctrl or middle steps, with rolling down going to the previous event. Zoom gets the
		 * pointer's y so the nav view can tell graph from map.
		 */
		public void mouseWheelMoved(MouseWheelEvent e)           		// Middle mouse button 'scroll'
		{
			int						notches = e.getWheelRotation();
									
			boolean					ctrlPressed = false;
					
			if ((e.getModifiers() & e.CTRL_MASK) == e.CTRL_MASK) 
				ctrlPressed = true;
				

			if (!simple)
			{
				if (mouseButton==0 && !ctrlPressed)
				{
					if (notches < 0)
						selectPrevEvent();
					else
						selectNextEvent();
				}
				else
					if (mouseButton==2 || ctrlPressed)
					{
						if (notches > 0)
							zoomOut(e.getY());
						else
							zoomIn(e.getY());
					}
			}
			else
			{
				if (mouseButton==0 && !ctrlPressed)
				{
					if (notches < 0)
						zoomIn(e.getY());
					else
						zoomOut(e.getY());
				}
				else
					if (mouseButton==2 || ctrlPressed)
					{
						if (notches > 0)
							selectPrevEvent();
						else
							selectNextEvent();
					}
			}
		}
		
		
		
		public void mousePressed(MouseEvent e)           		// Mouse button pressed
		{
			// Button 1 is left and 2 is middle; drag and wheel handling read this until release.
			mouseButton = e.getButton();
		}
		
		
		
		public void mouseClicked(MouseEvent e)						// Mouse button pressed & released
		{
		}
		
		
		
		public void mouseEntered(MouseEvent e)				// Mouse enters the window
		{
		}
		
		
		
		public void mouseExited(MouseEvent e)				// Mouse leaves the window
		{
		}
		
		
		
		
		
		
		
		/**
		 * Draws a live readout straight onto the canvas graphics outside paint, so the next
		 * repaint replaces it. Pipe and bar show the cursor KP, nav shows E/N in a box at the
		 * bottom right and, over the graph, the graph's values at the pointer, and riser shows the
		 * depth.
		 */
		public void mouseMoved(MouseEvent e)				// Mouse just moves
		{
			Graphics				g = canvas.getGraphics();
			int						red, green, blue, mod;
			String					str;
			
			if (g==null)	return;
			
			NumberFormat			form = NumberFormat.getInstance();
			form.setMinimumFractionDigits(3);
			
			switch(displayMode)
			{
				case PIPE :
				{
					// getKP returns metres, shown here as kilometres to 3 decimals.
					str = new StringBuilder().append("KP ").append(
													form.format(getKP(e.getX()) / 1000)).toString();
												
					try
					{
						red = seabed.getRed();
						blue = seabed.getBlue();
						green = seabed.getGreen();
						// Lightens the box in the same way as drawSeabed's gradient near the
						// label's height; e.g. ysize 600 gives mod 50*249/280 = 44. The catch
						// covers a zero divisor when ysize/2 is 20 and colour components pushed
						// past 255.
						mod = 50 * (ysize/2-51) / (ysize/2-20);
						g.setColor(new Color(red+mod, green+mod, blue+mod));
					}
					catch ( Exception ex )
					{ 
						 g.setColor(seabed);
					}

					g.fillRect(30, ysize-41, 50, 12);
					g.setColor(Color.WHITE);
					g.drawString(str, 10, ysize-30);
				}	break;
			
				case NAV :
				{
					if (!speedPanel.isVisible() || e.getY() > speedPanel.getHeight())	// Don't over-ride drag when moving
					{															// time cursor
						// Box colours follow the background: OS white with blue text, Google green
						// with yellow, otherwise the sea texture with yellow.
						if (OSmapMode)
						{
							g.setColor(OSmap.OSwhite);
							g.fillRect(xsize-89, ysize-39, 79, 26);
							g.setColor(Color.blue);
						}
						else
						if (GoogleMapMode)
						{
							g.setColor(googleMapBackg);
							g.fillRect(xsize-89, ysize-39, 79, 26);
							g.setColor(Color.yellow);
						}
						else
						{
							if (texture!=null)
								g.drawImage(texture, xsize-89, ysize-39, 79, 26, this);
							else
								{ g.setColor(blueSea); g.fillRect(xsize-89, ysize-39, 79, 26); }
							g.setColor(Color.yellow);
						}
			
						form.setMinimumFractionDigits(2);
					
						str = new StringBuilder().append("E ").append(
														form.format(getEasting(e.getX()))).toString();
						g.drawString(str, xsize-100, ysize-28);
			
						str = new StringBuilder().append("N ").append(
														form.format(getNorthing(e.getY()))).toString();
						g.drawString(str, xsize-100, ysize-14);
					}
		
					if (speedPanel.isVisible() && e.getY() < speedPanel.getHeight())
					{					
						g = speedCanvas.getGraphics();
						
						// The readout box height fits the lines shown: 83 pixels by default, 55
						// for height alone and 97 for all.
						int				hgt = 83;
						if (speedMode==spdMode.HEIGHT) hgt-=28;	// Slightly smaller if only height
						if (speedMode==spdMode.ALL) hgt+=14;	// included (not heart rate etc)
						
						for (int lp=speedYsize-hgt; lp<speedYsize-1; lp++)
						{
							// Same gradient as the graph background so the box blends in.
							int c=(int)(100.0*lp/speedYsize);
							g.setColor(new Color(128-c,144-c,242-c));
							g.drawLine(speedXsize-60,lp,speedXsize,lp);
						}
			
		
						if (speedMode==spdMode.SPEED)
			
						{							
							g.setColor(Color.yellow);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-44);
							
							form.setMinimumFractionDigits(1);
							form.setMaximumFractionDigits(1);
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()))).append("m/s").toString();
							g.drawString(str, speedXsize-60, speedYsize-30);
							
							// 3.6 converts m/s to km/h, and 2.23694 below converts to mph.
							str = new StringBuilder().append(form.format(getSpeed(e.getY()) * 3.6)).append("km/h").toString();
							g.drawString(str, speedXsize-60, speedYsize-16);
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()) * 2.23694)).append("mph").toString();
							g.drawString(str, speedXsize-60, speedYsize-2);
						}
						else if (speedMode==spdMode.HEIGHT)
						{
							g.setColor(Color.yellow);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-16);
							
							form.setMaximumFractionDigits(0);
							
							str = new StringBuilder().append("Hgt ").append(form.format(getHght(e.getY())))
													.append("m").toString();
							g.drawString(str, speedXsize-60, speedYsize-2);
						}
						else if (speedMode==spdMode.HEART)
						{
							g.setColor(Color.red);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-16);
							
							form.setMaximumFractionDigits(0);
							
							str = new StringBuilder().append("Heart ").append(form.format(getHeartRate(e.getY())))
													.toString();
							g.drawString(str, speedXsize-60, speedYsize-2);
						}
						else if (speedMode==spdMode.CADENCE)
						{
							g.setColor(Color.green);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-16);
							
							form.setMaximumFractionDigits(0);
							
							str = new StringBuilder().append("Cad. ").append(form.format(getCadence(e.getY())))
													.toString();
							g.drawString(str, speedXsize-60, speedYsize-2);
						}
						else if (speedMode==spdMode.ALL)
						{
							// Lines are 14 pixels apart, starting 86 up from the bottom; each
							// missing heart or cadence line lowers the start by 14 so the
							// remaining lines stay at the bottom.
							int			y = 86;
							
							if (!(evtSet(snappedSet).hasCadence()))		y -= 14;
							if (!(evtSet(snappedSet).hasHeartRate()))	y -= 14;
							
							g.setColor(Color.white);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-y); y-=14;
							
							form.setMinimumFractionDigits(1);
							form.setMaximumFractionDigits(1);
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()))).append("m/s").toString();
							g.drawString(str, speedXsize-60, speedYsize-y); y-=14;
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()) * 3.6)).append("km/h").toString();
							g.drawString(str, speedXsize-60, speedYsize-y); y-=14;
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()) * 2.23694)).append("mph").toString();
							g.drawString(str, speedXsize-60, speedYsize-y); y-=14;


							g.setColor(Color.yellow);
							form.setMaximumFractionDigits(0);
							
							str = new StringBuilder().append("Hgt ").append(form.format(getHght(
													e.getY()))).append("m").toString();
							g.drawString(str, speedXsize-60, speedYsize-y);	y-=14;
							

							if (evtSet(snappedSet).hasHeartRate())
							{
								g.setColor(Color.red);
								form.setMaximumFractionDigits(0);
								
								str = new StringBuilder().append("Heart ").append(form.format(
																	getHeartRate(e.getY()))).toString();
								g.drawString(str, speedXsize-60, speedYsize-y);
								y-=14;
							}
							
							if (evtSet(snappedSet).hasCadence())
							{
								g.setColor(Color.green);
								form.setMaximumFractionDigits(0);
								
								str = new StringBuilder().append("Cad. ").append(form.format(getCadence(e.getY()))).toString();
								g.drawString(str, speedXsize-60, speedYsize-y);
							}
	
						}
					}
				}	break;
				
				case BAR :
				{
					if (texture!=null)
						g.drawImage(texture, 28, ysize-39, 52, 10, this);
					else
						{ g.setColor(blueSea); g.fillRect(28, ysize-39, 52, 10); }
					g.setColor(Color.yellow);

					str = new StringBuilder().append("KP ").append(
													form.format(getKP(e.getX()) / 1000)).toString();
					g.drawString(str, 10, ysize-30);
				}	break;
				
				
				
				case RISER :
				{
					// The box fill is the sea colour at the label's height, so the text sits on
					// matching water.
					g.setColor(getDepthColour(getDepth(ysize-34)));
					g.fillRect(57, ysize-39, 52, 10);
					g.setColor(Color.white);
					form.setMinimumFractionDigits(1);
					form.setMaximumFractionDigits(1);
					
					str = new StringBuilder().append("Depth ").append(form.format(getDepth(e.getY()))).append("m").toString();

					g.drawString(str, 25, ysize-30);
				}	break;
				
			}
		}		
		
		
	

	
	
		//
		// 	PRIVATE FUNCTIONS
		private int getPix(double kp)				{ if (displayMode==dMode.PIPE)
														return (int) ((kp - psXoff) * psZoom + 0.5);
													  else
														return (int) ((kp - barXoff) * barZoom + 0.5);
													}
		/**
		 * getPix above and getKP are inverses: a KP in metres maps to pixels using the pipe offset
		 * and zoom in pipe mode and the bar ones otherwise. E.g. psXoff 1000 and psZoom 2: KP 1500
		 * m gives pixel 1000, and pixel 1000 gives back 1500 m.
		 */
		private double getKP(int pix)				{ if (displayMode==dMode.PIPE)
														return pix / psZoom + psXoff;
													  else
														return pix / barZoom + barXoff;
													}
		/**
		 * Graph x adds speedXoff, so the offset is minus the left-edge KP in metres: speedXoff
		 * -2000 and zoom 0.05 put KP 2400 m at pixel 20.
		 */
		private int getSpeedKPpix(double kp)				{ return (int)((kp + speedXoff) * speedZoom); }
		/**
		 * Graph y runs up from the bottom edge: value 0 plots at height+1 and larger values
		 * higher. paintSpeedView sets speedYZoom to the height over the file's top speed, so that
		 * speed reaches pixel 1.
		 */
		private int getSpeedPix(double speed)				{ return 1 + speedYsize - (int)(speed * speedYZoom);  }
		private int getHghtPix(double height)				{ return 1 + speedYsize - (int)(height * speedHeightZoom);  }
		/**
		 * Heart and cadence scale to fixed maxima of 200 and 120; e.g. a height of 60 and 150 bpm
		 * give 1+60-45 = 16.
		 */
		private int getHeartPix(double height)				{ return 1 + speedYsize - (int)(height * (speedYsize / MaxHeartRate));}
		private int getCadencePix(double height)			{ return 1 + speedYsize - (int)(height * (speedYsize / MaxCadence)); }
		/**
		 * Inverse of getSpeedKPpix, returning kilometres.
		 */
		private double getSpeedKP(int x)			{ return (x / speedZoom - speedXoff) / 1000; }
		private double getSpeed(int y)				{ return (speedYsize - y) / speedYZoom; }
		private double getHeartRate(int y)			{ return (speedYsize - y) / (speedYsize / MaxHeartRate); }
		private double getCadence(int y)			{ return (speedYsize - y) / (speedYsize / MaxCadence); }
		/**
		 * Heights are measured from the snapped file's minDepth, matching how paintSpeedView plots
		 * them; 0 is used when no file is available.
		 */
		private double getHght(int y)				{ float minDepth = 0; try { minDepth = evtSet(snappedSet).minDepth; } catch(Exception ex) {}
														return (speedYsize - y) / speedHeightZoom + minDepth; }

  //Methods to Convert between coordinates and pixel values
  private int getXpix(double e){
    // Easting to pixel: navXoff is minus the centre easting, so with navXoff -6000, zoom 0.4 and
    // xsize2 400, easting 6500 maps to 200+400 = 600.
    return (int)( ( e + navXoff) * navZoom) + xsize2;
  }

  private int getYpix(double n){
    // Screen y grows downward, so northings above the centre give smaller y.
    return ysize2 - (int)( ( n + navYoff) * navZoom);
  }

  private double getEasting(int x){
    return (x-xsize/2) / navZoom - navXoff;
  }

  private double getNorthing(int y){
    // Mouse y is relative to this panel, which in simple mode has the graph above the canvas, so
    // its height is removed first.
    if(speedPanel.isVisible()) y-= speedPanel.getHeight();
    return ( ysize/2 - y ) / navZoom - navYoff;
  }

  private int getDepthPix(double depth){
    // Greater depth values sit higher on screen; e.g. riserYoffset 10, zoom 4 and ysize 600 map
    // depth -20 to 300+40 = 340.
    return (int) (ysize / 2 - (depth + riserYoffset) * riserZoom);
  }

  private double getDepth(int pix){
    return (ysize / 2 - pix) / riserZoom - riserYoffset;
  }

  //Function to return a light blue for +ve depths or a deeper blue for -ve ones
  private Color getDepthColour(double depth){
    // Clamping to 1.2 times the range keeps each component inside 0..1, as Color requires; at the
    // positive clamp blue reaches 0.996. updateExtents keeps riserYmax at least 25 and riserYmin
    // at most -35, so neither divisor is zero. E.g. depth -30 with riserYmin -35 gives green 0.14
    // and blue 0.67.
    if(depth < riserYmin*1.2) depth = riserYmin*1.2;
    if(depth > riserYmax*1.2) depth = riserYmax*1.2;
    float red,green,blue;
    if(depth > 0){
      red = 0.4f;
      green = 0.75f - (float)(0.15 * (depth/riserYmax) );
      blue = 0.9f + (float)(0.08* (depth/riserYmax) );
    }else{
      red = 0.05f;
      green = 0.4f - (float)(0.3 * (depth/riserYmin) );
      blue = 0.8f - (float)(0.15*(depth/riserYmin));
    }
    return new Color( red, green, blue);
  }

  //Update scrollbars to reflect current zoom and range of data
  private void setScrollbars(){
    // Sets each view's scrollbar in the same units adjustmentValueChanged reads back. The visible
    // amount is the view width or height in data units, the block step 80% of it (75% in bar) and
    // the unit step 10%.
    int visible, posn;
    switch(displayMode){
      case PIPE:
        // The pipe range is the snapped file's first to last event KP in metres, plus 50 m each
        // end; an empty list gives 0 to 1, and no file 0 to 1000.
        int minkp = 0, maxkp = 1000;
        eventList el = null;
        if(snappedSet == -1) el = evtSet(0);
        else el = evtSet(snappedSet);
        if(el != null){
          if(el.item(0) != null){
            minkp = (int)(el.item(0).kp*1000);
            maxkp = (int)(el.item(el.events.size()-1).kp*1000);
          }else{
            minkp = 0; maxkp = 1;
          }
        }

        visible = (int)(xsize / psZoom + 0.5);
        xscroll.setValues( (int)psXoff, visible, minkp-50, maxkp+50);
        xscroll.setBlockIncrement( (int)(visible*0.8));
        xscroll.setUnitIncrement( (int)(visible*0.1));
        break;
      case NAV:
        visible = (int)(xsize / navZoom + 0.5);
        // Left-edge easting: the centre minus half the visible width.
        posn = (int) ( -navXoff - visible/2 + 0.5);
        xscroll.setValues( posn, visible, (int)minE, (int)maxE);
        xscroll.setBlockIncrement( (int)(visible*0.8));
        xscroll.setUnitIncrement( (int)(visible*0.1));
        visible = (int)(ysize / navZoom + 0.5);
        // Inverse of the mirrored northing in adjustmentValueChanged: minN 0, maxN 1000, navYoff
        // -500, ysize 600 and zoom 1 give 200, the value that produced that offset.
        posn = (int) ( minN + (maxN + navYoff) - ysize/2 / navZoom);
        yscroll.setValues( posn, visible, (int)minN, (int)maxN);
        yscroll.setBlockIncrement( (int)(visible*0.8));
        yscroll.setUnitIncrement( (int)(visible*0.1));
        break;
      case BAR:
        //long axis - scroll thru KPs
        visible = (int)(xsize / barZoom + 0.5);
        // The bar range spans all data KPs in metres.
        xscroll.setValues( (int)barXoff, visible, (int)(minKP*1000), (int)(maxKP*1000));
        xscroll.setBlockIncrement( (int)(visible*0.75));
        xscroll.setUnitIncrement( (int)(visible*0.1));
        break;
      case RISER:
        //scroll thru depths on yaxis
        visible = (int)(ysize / riserZoom + 0.5);
        // Mirrored the same way for depth.
        posn = (int) ( riserYmin + (riserYmax + riserYoffset) - ysize/2 / riserZoom);
        yscroll.setValues( posn, visible, (int)riserYmin, (int)riserYmax);
        yscroll.setBlockIncrement( (int)(visible*0.8));
        yscroll.setUnitIncrement( (int)(visible*0.1));
        break;
      default:
        break;
    }
  }

  //Draw KP grid on the speed panel, grid spacing chosen to suit the kp range shown
  private int drawSpeedGrid(Graphics g){
    // Picks a grid spacing for the visible KP span with autoScale (about 10 lines), labels every
    // line but the first in kilometres, and returns the spacing.
    NumberFormat form = NumberFormat.getInstance();
    form.setMinimumFractionDigits(3);
    g.setColor(Color.lightGray);
    int width2 = (int)(0.5 * speedXsize / speedZoom + 0.5);
    int grid_square;
    grid_square = dvCore.autoScale(speedXoff - width2, speedXoff + width2, 10);
    int start = (int)(-speedXoff / grid_square + 0.5) * grid_square; //any kp, not just plus or minus versions
    for(int xlp = start; xlp < (int)(-speedXoff) + width2*2; xlp+= grid_square){
      int pix = getSpeedKPpix(xlp);
      g.drawLine(pix, 0, pix, speedYsize);
      if(xlp != start){
        String cc = form.format((double)xlp / 1000.0);
        g.drawString(cc, pix+1, 10);
      }
    }
    return grid_square;
  }


  //Draw nav grid, grid spacing chosen to suit the range shown. take osMap mode into account
  //where locations will be eastings and Northings not kps
  private int drawNavGrid(Graphics g){
    // Uses the same spacing rule for eastings, and reuses that spacing for northings. Eastings are
    // labelled along the bottom and northings at the left edge; the spacing is returned to set KP
    // label intervals.
    NumberFormat form = NumberFormat.getInstance();
    form.setMinimumFractionDigits(0);
    if(OSmapMode) g.setColor(OSmap.osGridColour);
    else g.setColor(Color.lightGray);
    int width2 = (int)(0.5 * xsize / navZoom + 0.5); //half of the distance across viewer panel
    int grid_square;
    grid_square = dvCore.autoScale(navXoff - width2, navXoff + width2, 10);

    //vertical lines
    int start = (int)((-navXoff-width2) / grid_square + 0.5) * grid_square;
           //any kp, not just plus or minus versions
    for(int xlp = start; xlp < (int)(-navXoff) + width2; xlp+= grid_square){
      int pix = getXpix(xlp);
      g.drawLine(pix, 0, pix, ysize);
      if(xlp != start){
        String cc = form.format((double)xlp);
        g.drawString(cc, pix+1, ysize-2);
      }
    }

    //Horizontal lines
    width2 = (int)(0.5 * ysize / navZoom + 0.5); //half of the distance up the viewer panel
    // Northing lines start near the bottom edge at whole multiples of the spacing.
    start = (int)((-navYoff-width2) / grid_square + 0.5) * grid_square;
    for(int ylp = start; ylp < (int)(-navYoff) + width2; ylp+= grid_square){
      int pix = getYpix(ylp);
      g.drawLine(0, pix, xsize, pix);
      g.drawString(form.format((double)ylp), 1, pix-2);
    }

    return grid_square;
  }

  //Redraw canvas
  public void repaint() {
    // Overrides Swing's deferred repaint and draws at once through getGraphics, so calls from the
    // loader threads and from handlers paint immediately. The null and initDone checks cover calls
    // made before createGUI has finished.
    Graphics g = this.getGraphics();
    if(g == null || canvas == null || !initDone) return;

    switch(displayMode){
      case PIPE:
        paintPipesheet();
        break;
      case NAV:
        paintNavView();
        // The speed graph is drawn only in simple nav mode with a curve selected.
        if(simple && speedMode != spdMode.NONE) paintSpeedView();
        break;
      case BAR:
        paintBarView();
        break;
      case RISER:
        paintRiserView();
        break;
      default:
        break;
    }
  }

  /**
   * Swing's own paint path clears the background and then redraws through the overridden repaint.
   */
  public void paintComponent(Graphics g) {
    if(g == null || !initDone) return;
    super.paintComponent(g);
    repaint();
  }

  //Paint speedview panel
  private void paintSpeedView(){
    // Draws the selected curves for the snapped file (or the first) into an off-screen image the
    // size of the speed canvas, then copies it to the top-left of this panel, where the graph
    // panel sits in simple mode. lastX -10000 marks no previous point, so each curve starts
    // without a connecting line.
    int lastX = -10000, lastY=0;
    int f,x,y;
    int[] xx = new int[4];
    int[] yy = new int[4];
    event ev;
    eventList el;

    Graphics g = this.getGraphics();
    if(g == null || speedPanel == null || zoominBtn == null) return;

    Rectangle r = speedCanvas.getBounds();
    // The graph size is refreshed from the canvas bounds on every draw; the graph pixel helpers
    // read these fields.
    speedXsize = r.width; speedYsize = r.height;
    if(r.width <= 0 || r.height <= 0) return;
    Image offscreen = this.createImage(r.width, r.height);

    g = offscreen.getGraphics();
    g.setClip(0, 0, r.width, r.height);
    Graphics2D g2d = (Graphics2D)g; //alpha-channels cast
    Color earth = new Color(215, 148, 5);
    
    g.setColor(Color.white);
    g.fillRect(0, 0, r.width, r.height); //clear to white

    if(snappedSet == -1) snappedSet = 0;
    el = evtSet(snappedSet);
    if(el == null) return;

    //blue gradient background
    for(int lp=0; lp<r.height; lp++){
      int c = (int)(100.0*lp/r.height);
      g.setColor(new Color(128-c,144-c,242-c));
      g.drawLine(0, lp, r.width, lp);
    }


    // The speed scale fits the file's top speed to the full height, e.g. 60 pixels and 12 m/s give
    // 5 pixels per m/s; depth uses the depth range, with 1 for a flat profile to avoid dividing by
    // zero.
    speedYZoom = speedYsize/ el.getMaxSpeed();
    float dRange = el.maxDepth - el.minDepth;
    if(dRange == 0.0f) dRange = 1.0f;
    speedHeightZoom = speedYsize / dRange;

    //draw grid
    drawSpeedGrid(g);

    if(speedMode == spdMode.HEIGHT || speedMode == spdMode.ALL){
      //..and bathymetry curve
      lastX = -10000;
      g2d.setColor(earth);
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)); //semi-transparent
      // The height curve is filled down to the bottom edge as four-point polygons between
      // consecutive events, at 40% opacity.
      yy[1] = yy[2] = r.height; //points along x-axis
      for(f=0;f<el.events.size();f++){
        ev=el.item(f);
        x = getSpeedKPpix(ev.kp * 1000.0);
        // Height is taken relative to the file's minDepth so the lowest point sits on the bottom
        // edge.
        y = getHghtPix(- el.minDepth + ev.bathy );
        // Points off the graph's left or right are not joined, but still become the previous
        // point.
        if(x>=0 && x<speedXsize && lastX>-10000){
          xx[1]=lastX; xx[0]=lastX; xx[3]=x; xx[2]=x;
          yy[0]=lastY; yy[3]=y;
          g2d.fillPolygon(xx,yy,4);
        }
        lastX = x; lastY = y;
      }
    }

    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f)); //opaque again

    //..and cover cadence curve
    
    if(speedMode == spdMode.CADENCE || speedMode == spdMode.ALL){
      lastX = -10000;
      g.setColor(Color.green);
      for(f=0;f<el.events.size();f++){
        ev=el.item(f);
        x = getSpeedKPpix(ev.kp * 1000.0);
        // Cadence is stored in coverMSB.
        y = getCadencePix(ev.coverMSB);
        if(x>=0 && x<speedXsize && lastX>-10000){
          g.drawLine(lastX, lastY, x, y);
        }
        lastX = x; lastY = y;
      }
    }   

    if(speedMode == spdMode.HEART || speedMode == spdMode.ALL){
      //..and cover heartbeat curve
      lastX = -10000;
      g.setColor(Color.red);
      for(f=0;f<el.events.size();f++){
        ev=el.item(f);
        x = getSpeedKPpix(ev.kp * 1000.0);
        // Heart rate is stored in coverLocal.
        y = getHeartPix(ev.coverLocal);
        if(x>=0 && x<speedXsize && lastX>-10000){
          g.drawLine(lastX, lastY, x, y);
        }
        lastX = x; lastY = y;
      }
    }

    if(speedMode == spdMode.SPEED || speedMode == spdMode.ALL){
      //..and speed curve
      lastX = -10000;
      g.setColor(Color.white);
      for(f=0;f<el.events.size();f++){
        ev=el.item(f);
        x = getSpeedKPpix(ev.kp * 1000.0);
        y = getSpeedPix(ev.speed);
        if(x>=0 && x<speedXsize && lastX>-10000){
          g.drawLine(lastX, lastY, x, y);
        }
        lastX = x; lastY = y;
      }
    }

    //Draw snappedEvt line
    if(snappedEvt != -1){
      g.setColor(Color.yellow);
      x=getSpeedKPpix(evtSet(snappedSet).item(snappedEvt).kp*1000.0);
      g.drawLine(x, 0, x, speedPanel.getHeight()-2);
    }


    this.getGraphics().drawImage(offscreen, 0, 0, this);

  }


  //Draw riser view - depth profiles for each set with vertical risers
  private void paintRiserView(){
    // Draws one column per file against depth. The drawing area is the panel minus the scrollbars,
    // control row and details panel, and also minus any extra height of a taller edit panel.
    Graphics g = this.getGraphics();
    if(g == null || canvas == null || zoominBtn == null) return;

    Rectangle r = canvas.getBounds();
    if(r.width <= 0 || r.height <= 0) return;

    // resize canvas as window grows
    Dimension s = this.getSize();
    xsize = s.width - yscroll.getWidth() - 1;
    ysize = s.height - zoominBtn.getHeight() - xscroll.getHeight() - 1;
    if(alphaPanel.isVisible()){
      ysize -= alphaPanel.getHeight();
      if(editPanel.isVisible() && editPanel.getHeight() > alphaPanel.getHeight()){
        ysize -= (editPanel.getHeight() - alphaPanel.getHeight());
      }      
    }
    xsize2 = xsize / 2; ysize2 = ysize / 2;

    //Now draw stuff
    Image offscreen = this.createImage(xsize, ysize);
    g = offscreen.getGraphics();
    g.setClip(0, 0, xsize, ysize);

    //draw sea background
    for(int y=0; y<ysize; y++){
      // Each row takes the sea colour for its depth, so the colour follows depth as the view
      // scrolls.
      Color ycolour = getDepthColour( getDepth(y) );
      g.setColor(ycolour);
      g.drawLine(0,y,xsize,y);
    }

    //Lines of depth
    drawDepthGrid(g);

    //Now draw each sets riser
    eventList el = null;
    int evt;
    for(int riser=0; riser<events.size(); riser++){
      el = evtSet(riser);

      //calculate x position of riser
      int xCentre = getRiserX(riser);

      //title riser with name of file etc
      FontMetrics fm = this.getFontMetrics( g.getFont() );
      // File names are centred above each column, one line height from the top.
      int strWidth = fm.stringWidth(el.getFilename());
      g.setColor(Color.white);
      //!!need to set bkgd colour to water's!!
      g.drawString(el.getFilename(), xCentre - strWidth/2, fm.getHeight());

      //Draw riser pipe
      drawVerticalRiser(g, xCentre);

      //NOW EVENT SYMBOLS
      for(evt=0; evt<el.events.size(); evt++){
        event ev = el.item(evt);

        //Don't both with event if it does not pass the eve filter list
        if(isEnabled(ev.code))
          drawEventSymbol(g, el, ev, xCentre, getDepthPix(ev.bathy) , true);
      }

    }

    //Add snapped events (multiple files case)
    showSnapped(g);

    this.getGraphics().drawImage(offscreen, 0, 0, this);

  }

  /**
   * Columns are evenly spaced: three files over 800 pixels sit at 200, 400 and 600.
   */
  private int getRiserX(int set){
        return (set+1) * xsize/(events.size()+1);
  }

  //Grid of depths on riser view
  private void drawDepthGrid(Graphics g){
    // About six lines are fitted over the visible depth range.
    NumberFormat form = NumberFormat.getInstance();
    form.setMinimumFractionDigits(0);
    g.setColor(Color.lightGray);
    int grid_square = dvCore.autoScale(getDepth(ysize), getDepth(0), 6);
    int width2 = (int)(0.5 * ysize / riserZoom + 0.5); //half of ylength of viewer panel in m
    // The start is truncated to a whole multiple of the spacing near the bottom edge.
    int start = (int)((-riserYoffset-width2) / grid_square) * grid_square; //min depth
    for(int ylp = start; ylp<(int)(-riserYoffset)+width2; ylp += grid_square){
      if(ylp != 0){ //skip the zero-depth line
        int pix = getDepthPix(ylp);
        g.drawLine(0, pix, xsize, pix);
        String cc = form.format((double)ylp);
        g.drawString(cc, 1, pix-2);
      }
    }
  }

  //Draw a grey shaded vertical cylinder as a riser, above and below surface
  private void drawVerticalRiser(Graphics g, int xCentre){
    // The part above the surface is drawn lighter, and only when the surface line is below the
    // top; the underwater part runs from the surface (or the title margin if higher) to the
    // bottom. Across the 40-pixel width the shade runs from 230 to 35 above water and from 200 to
    // 5 below.
    int zeroDepth = getDepthPix(0);
    FontMetrics fm = this.getFontMetrics( g.getFont());
    int topMargin = fm.getHeight() + 4;

    if(zeroDepth > 0)
      for(int lp=-20; lp<20; lp++){ //draw grey mesh sleeve
        int c = 130 - (int)( 100.0 * lp / 20);
        g.setColor(new Color(c, c, c));
        g.drawLine(lp+xCentre, topMargin, lp+xCentre, zeroDepth);
      }

    for(int lp = -20; lp<20; lp++){ //draw grey mesh sleeve
      int c = 100 - (int) (100.0 * lp / 20);
      g.setColor(new Color(c, c, c));
      if(zeroDepth < topMargin) zeroDepth = topMargin;
      g.drawLine(lp+xCentre, zeroDepth, lp+xCentre, ysize);
    }
  }



  //Paint pipesheet panel
  private void paintPipesheet(){
    // Draws the snapped file as a horizontal pipe along KP: sea and seabed, pipe, burials and
    // spans, depth of burial, bar overlay, KP grid, event symbols, CP overlay, then the snapped
    // highlight. Only this view sets ready, which lets KP moves reach sibling panels.
    int x,yCentre;
    double pipeDiam, pipeDiamM;
    dataFile df;

    Graphics g = this.getGraphics();
    if(g == null || canvas == null || zoominBtn == null) return;

    eventList el = null;
    int f;
    event ev;

    // Normal or Events, from the heights combo.
    String heightMode = (String)(heightChoice.getSelectedItem());

    NumberFormat form = NumberFormat.getInstance();
    form.setMinimumFractionDigits(3);

    Rectangle r = canvas.getBounds();
    if(r.width <= 0 || r.height <= 0) return;

    //resize canvas as window grows
    Dimension s = this.getSize();
    xsize = s.width - yscroll.getWidth() - 1;
    ysize = s.height - zoominBtn.getHeight() - xscroll.getHeight() - 1;
    if(this.alphaPanel.isVisible()) ysize -= alphaPanel.getHeight();
    xsize2 = xsize / 2; ysize2 = ysize / 2;

    //Now draw stuff
    g.setClip(0, 0, xsize, ysize);
    // The pipe is centred vertically; the seabed starts 20 pixels below the centre.
    yCentre = ysize/2;
    Image offscreen = this.createImage(xsize, ysize);
    g = offscreen.getGraphics();

    //draw sea and seabed
    drawSea(g, xsize, yCentre);
    drawSeabed(g, ysize/2 + 20, xsize, ysize/2 - 20);

    //Eventlst of snapped file
    if(snappedSet == -1) snappedSet = 0;
    // The pipe view always has a selection: with none, the first file and event are used.
    el = evtSet(snappedSet);

    if(snappedEvt == -1) snappedEvt=0;
    // After a mode switch the snapped event is brought into view if it lies left of pixel 10 or
    // past the right edge.
    if(changedMode){
      changedMode = false;
      if(el != null && snappedEvt != -1){
        //Check if already visible
        int snapPix = 50;
        if(el.item(snappedEvt) != null)
          snapPix = getPix(el.item(snappedEvt).kp*1000.0);
        if(snapPix < 10 || snapPix > xsize)
          centreOnKP( el.item(snappedEvt).kp, false); //adjust xoffset
      }
    }

    if(el == null) return;

    drawPipeline(g, yCentre, evtSet(snappedSet).getFilename());

    //Work out pipe diameter - may be large or small bore
    pipeDiam = -1;
    pipeDiamM = -1;

    // The diameter comes from the data file entry in inches and is converted to metres, e.g. 12
    // inches gives 0.3048; without an entry an 8-inch pipe is assumed.
    df = dataFileList.files.findFile(evtSet(snappedSet).getFilename(), -1, false);
    if( df != null) pipeDiam = df.diameter;

    if(pipeDiam != -1){
      pipeDiamM = pipeDiam * 0.0254;
    }else pipeDiamM = 0.2032; //just default to 8" pipeline
    //Draw spans and exposures
    boolean topBit = heightMode.equals("Normal");
    // Normal mode draws burial tops with a raised lip; Events mode draws them flat and overlays
    // depth of burial.
    drawSpansExposures(el, g, yCentre, topBit, pipeDiamM);

    //Depth of burial drawn?
    if(heightMode.equals("Events")) drawDoB(el, g, yCentre, pipeDiamM);

    if(showBars) drawBars(g); //Cat Protn Measurement point bar overlay?

    drawKPGrid(g);

    //drawsymbols
    for(f=0;f<el.events.size();f++){
      ev=el.item(f);
      // Only events on screen that pass the code filter get symbols.
      x = getPix(ev.kp * 1000.0);

      //Don't both with event if it does not pass the eve filter list

      if(x>0 && x<xsize && isEnabled(ev.code))
        drawEventSymbol(g, el, ev, x, yCentre, false);
    }

    //Now draw the overlays if enabled
    if(showCP) drawCPoverlay(el, g); //Cathodic protn overlay enabled?


    showSnapped(g); //draw snapped arrow if stuff being selected elsewhere

    this.getGraphics().drawImage(offscreen, 0, 0, this);
    // The first pipe paint enables sibling updates in tellBrothersKP_Zoom.
    ready = true;

  } //end of paintPipesheet

	/**
	 * Draws a 40-pixel band around yCentre shaded from 200 at the top to 5 at the bottom.
	 * Umbilicals are darker and get short yellow stripes every 5 pixels, each one pixel lower than
	 * the last and wrapping after 40 steps, so they form diagonals.
	 */
	private void drawPipeline(Graphics g, int yCentre, String pipename) {
		if (!evtSet(snappedSet).isUmbilical()) {
			int lp, c;
			for (lp = -20; lp < 20; lp++) {
				c = 100 - (int) (100.0 * lp / 20.0);
				g.setColor(new Color(c, c, c));
				g.drawLine(0, lp + yCentre, xsize, lp + yCentre);
			}
			return;
		}
		// umbilical - do something different
		int lp, yposn;
		int c;
		for (lp = -20; lp < 20; lp++) {
			c = 30 - (int) (30.0 * lp / 20.0);
			g.setColor(new Color(c, c, c));
			g.drawLine(0, lp + yCentre, xsize, lp + yCentre);
		}

		// diagonal yellow stripes across the umbilical
		yposn = -20;
		for (lp = 0; lp < xsize; lp += 5) {
			c = 130 - (int) (40.0 * yposn / 20.0);
			g.setColor(new Color(c, c, 0));
			g.drawLine(lp, yposn + yCentre, lp + 24, yposn + yCentre);
			yposn++;
			if (yposn >= 20)
				yposn = -20;
		}

	}

	/**
	 * Four summary strips 16 pixels apart from y 5: spans, exposure, stabilisation and weightcoat
	 * loss, each in its own colour.
	 */
	private void drawBars(Graphics GR) {
		int spacing = 16;
		int yoff = 5;
		drawBarStrip(GR, "span", Color.red, "Spans", yoff);

		yoff += spacing;
		drawBarStrip(GR, "exposure", Color.yellow, "Exposure", yoff);
		yoff += spacing;
		drawBarStrip(GR, "stabilisation", Color.orange, "Stabilisation", yoff);
		yoff += spacing;
		drawBarStrip(GR, "weightcoat", Color.white, "Weightcoat loss", yoff);
	}

	/**
	 * Fills the gap between the pipe top and each event's depth of burial, at 25 pixels per unit,
	 * as polygons joining consecutive events. Values of exactly 9.99 and negatives draw nothing,
	 * and any positive value shows at least 1 pixel; e.g. 0.5 gives 13 pixels. Stops after the
	 * first point past the right edge.
	 */
	private void drawDoB(eventList el, Graphics g, int yCentre, double pipeDiamM) {
		int f;
		event ev;
		int x, y;

		if (pipeDiamM == -1)
			pipeDiamM = 8;

		int lastx = -1, lasty = -1;

		// top of pipe
		int ToP = yCentre - 20;

		for (f = 0; f < el.events.size() - 1; f++) {
			ev = el.item(f);
			x = getPix(ev.kp * 1000.0);

			float dob = ev.dob;
			if (ev.dob == 9.99f || dob < 0)
				dob = 0;

			// scale depth of burial to pixels
			int dobHgt = (int) (dob * 25.0 + 0.5);
			// minimum of one pix sticks out
			if (dobHgt < 1 && dob > 0)
				dobHgt = 1;

			y = yCentre - 20 - dobHgt;

			if (lastx != -1) {
				int[] xx = new int[4], yy = new int[4];
				xx[1] = lastx;
				xx[0] = lastx;
				xx[3] = x;
				xx[2] = x;
				yy[0] = lasty;
				yy[2] = ToP;
				yy[1] = ToP;
				yy[3] = y;
				g.setColor(seabedToP);
				g.fillPolygon(xx, yy, 4);
			}

			lastx = x;
			lasty = y;

			if (x > xsize)
				break; // done

		}
	}

	/**
	 * Two passes over the list. First, buried stretches are drawn between a burial start or
	 * exposure end and the next exposure start or burial end, closing early at a survey gap in bar
	 * mode. Then spans are drawn from span start to span end, under the pipe, with heights set by
	 * the normal flag.
	 */
	private void drawSpansExposures(eventList el, Graphics g, int yCentre, boolean normal, double pipeDiamM) {
		int f;
		int x;
		event ev;
		boolean finishedExposures = false;
		boolean finishedSpans = false;
		boolean surveyGap = false;
		int spanHgt = 12;
		int lastSpanStart = -2;
		int spanStartX = -1;
		int lastLastSpanStart = -1;

		int lastBurialStart = -1;
		int burialStartX = -1;
		int lastBurialDrawn = -1; // index of the last burial drawn

		// Gap tests compare each event with the one before, starting from the first.
		event lastEvt = el.item(0);
		// exposures first
		for (f = 0; f < el.events.size() - 1; f++) {
			ev = el.item(f);
			x = getPix(ev.kp * 1000.0);
			if (ev.code != null) {

				// Only the bar view treats a KP jump over barKPgap as a break.
				if ((ev.kp - lastEvt.kp) > barKPgap && displayMode == dMode.BAR)
					surveyGap = true;

				if ((ev.code.isExposure()) || ev.code.isBurial() || surveyGap) {
					if (ev.code.isExposure() && ev.code.isEnd())
						lastBurialStart = f;
					if (ev.code.isBurial() && ev.code.isStart())
						lastBurialStart = f;

					// At a gap, an open burial is closed at the event before the gap and reopened
					// at this one.
					if (lastBurialStart > lastBurialDrawn && surveyGap) { // draw a buried bit up to the survey break
						burialStartX = getPix(el.item(lastBurialStart).kp * 1000.0);
						int burialEnd = getPix(el.item(f - 1).kp * 1000.0);
						drawBurial(g, burialStartX, burialEnd, yCentre, 20, normal);
						lastBurialStart = f;

					}

					// An exposure start or burial end closes the current burial at this event.
					if (((ev.code.isExposure() && ev.code.isStart()) || (ev.code.isBurial() && ev.code.isEnd()))
							&& !surveyGap) { // draw buried bit up to the start of an exposure or end of burial
						// With no burial start recorded (still -1, or at the first event), the
						// burial runs from the first event.
						if (lastBurialStart <= 0) {
							// not found any, draw from start
							burialStartX = getPix(el.item(0).kp * 1000.0);

							drawBurial(g, burialStartX, x, yCentre, 20, normal);
						}

						// burial to X
						if (lastBurialDrawn != lastBurialStart) { // don't draw
																	// zero
																	// bit
							burialStartX = getPix(el.item(lastBurialStart).kp * 1000.0);
							drawBurial(g, burialStartX, x, yCentre, 20, normal);
						}
						// Marking both equal means a later close with no new opener draws nothing.
						lastBurialDrawn = f;
						lastBurialStart = f;
					}

					if (x > xsize)
						finishedExposures = true; // done
				}
				if (finishedExposures)
					break;
			}
			surveyGap = false;
			lastEvt = ev;
		}

		// In the pipe view a burial still open at the end runs past the right edge.
		if (lastBurialDrawn != lastBurialStart && displayMode == dMode.PIPE) {
			// draw the final burial up to the right edge
			burialStartX = getPix(el.item(lastBurialStart).kp * 1000.0);
			if (burialStartX < xsize)
				drawBurial(g, burialStartX, xsize + 30, yCentre, 20, normal);

		}

		// spans
		for (f = 0; f < el.events.size() - 1; f++) {
			ev = el.item(f);
			x = getPix(ev.kp * 1000.0);

			if (ev.code != null && ev.code.isSpan() && !finishedSpans) {

				// A second start while one is open records that first start in lastLastSpanStart,
				// so a following extra end also draws from it.
				if (ev.code.isStart()) {
					if (lastSpanStart < 0) {
						lastSpanStart = f;
					} else {
						lastLastSpanStart = lastSpanStart;
					}

					if (x > xsize)
						finishedSpans = true; // done
				}

				if (ev.code.isEnd()) {
					// Events mode sizes spans from spanHeight at half a pixel per unit, at least
					// 6; 9.99, or Normal mode, gives 14. E.g. 30 gives 15 and 8 gives 6.
					if (!normal) {
						if (ev.spanHeight != 9.99f) {
							spanHgt = (int) (ev.spanHeight * .5 + 0.5);

						} else
							spanHgt = 14;
						if (spanHgt < 6)
							spanHgt = 6;
					} else
						spanHgt = 14;

					// -2 means an end appeared before any start, so the span runs from the first
					// event.
					if (lastSpanStart != -1) {
						if (lastSpanStart == -2)
							spanStartX = getPix(el.item(0).kp * 1000.0);
						else
							spanStartX = getPix(el.item(lastSpanStart).kp * 1000.0);
						drawSpan(g, spanStartX, x, yCentre + 20, spanHgt);
						lastSpanStart = -1;
						if (x > xsize)
							finishedSpans = true; // done
					} else if (lastLastSpanStart >= 0) {
						spanStartX = getPix(el.item(lastLastSpanStart).kp * 1000.0);
						drawSpan(g, spanStartX, x, yCentre + 20, spanHgt);
						lastLastSpanStart = -1;
						if (x > xsize)
							finishedSpans = true; // done
					}
				}
			}

			if (finishedSpans)
				break;
		}

		// span still open at the end of the line
		if (lastSpanStart >= 0 && !finishedSpans) {
			// A span still open runs to the last event.
			x = getPix(el.item(el.events.size() - 1).kp * 1000.0);
			spanStartX = getPix(el.item(lastSpanStart).kp * 1000.0);
			drawSpan(g, spanStartX, x, yCentre + 20, spanHgt);
		}
	}

	/**
	 * Collects picture names from the anomaly record (for anomalies) and from the event itself,
	 * space separated; fewer than four characters counts as none.
	 */
	private void callPictureViewer() {
		if (snappedEvt == -1)
			return; // no event
		anomList anoms = null;
		String names = "";
		eventList evtList = evtSet(snappedSet);
		event evt = evtList.item(snappedEvt);
		if (evt.isAnomaly()) {
			anoms = anomList.getAnomDB(asset, evtList.getType(), evtList.getYear());
			// find anomaly
			anomaly anom = anoms.findAnom(evtList.getIdentifier(), evt.anomaly);
			if (anom != null)
				names = anom.picNames;
		}
		if (evt.numPictures > 0) {
			names += " " + evt.pictures;
		}

		if (names.length() < 4) {
			JOptionPane.showMessageDialog(null, "No photos found", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		dvCore.showPictures(evtList.getPictureDir(), names);
	}

	/**
	 * Plots the absolute CP contact (cyan) and continuous (magenta) readings of the list down from
	 * the top, scaled so the list's CP range fills the height; a range under 100 is stretched to
	 * 100. E.g. minCP 800, maxCP 1100 and ysize 600 give 0.5 units per pixel, so 950 plots at y
	 * 300.
	 */
	private void drawCPoverlay(eventList el, Graphics g) {
		// just do one set for the moment
		float min_cp = el.minCP;
		float scale = (el.maxCP - el.minCP) / (float) ysize;
		int lastx = getPix(el.item(0).kp * 1000.0);
		int y1 = 0;
		int y2 = 0;
		// sanity check
		if (scale < 100.0f / ysize)
			scale = 100.0f / ysize; // to avoid infinite scale factor
		int lasty1 = (int) ((Math.abs(el.item(0).cpContact) - min_cp) / scale + 0.5);
		int lasty2 = (int) ((Math.abs(el.item(0).cpContinuous) - min_cp) / scale + 0.5);

		for (int f = 1; f < el.events.size(); f++) {
			event ev = el.item(f);
			int x = getPix(ev.kp * 1000.0);
			// Stops after the first point 50 pixels past the right; lines are drawn only between
			// points near the screen.
			if (x > xsize + 50)
				break;

			y1 = (int) ((Math.abs(ev.cpContact) - min_cp) / scale + 0.5);
			y2 = (int) ((Math.abs(ev.cpContinuous) - min_cp) / scale + 0.5);

			if (x > -50 && x < xsize + 50) {
				g.setColor(Color.cyan);
				g.drawLine(lastx, lasty1, x, y1);
				g.setColor(Color.magenta);
				g.drawLine(lastx, lasty2, x, y2);
			}

			lastx = x;
			lasty1 = y1;
			lasty2 = y2;
		}

	}

	/*
	 * draw a horizontal bar with a title showing the percentage of survey as per 'pri'
	 */
	private void drawBarStrip(Graphics g, String pri, Color colr, String title, int yoff) {
		// Draws a 4-pixel bar for each stretch of the given kind and writes the percentage and
		// length covered. The total is the first to last KP of the snapped (or first) list minus
		// gaps over gap_size and gaps after survey section ends. E.g. 0.25 covered out of 2.0
		// gives '12.5% Spans 250m'.
		boolean evt_started = false;
		int st_event = 0;
		double accum = 0;

		double gap_size = 100;

		event evt = null;
		boolean surv_break;
		eventList elist = null;

		// no snapped set, use the first one
		if (snappedSet == -1)
			elist = evtSet(0);
		else
			elist = evtSet(snappedSet);

		double kp_length = elist.item(elist.events.size() - 1).kp - elist.item(0).kp;

		if (elist.getFilename().endsWith("sss")) {
			gap_size = 500;
			// If only some events (spans, for example) are recorded in
			// isolation, then we don't see the distance from the end of the
			// last span to the end of the line. So we need to allow a larger survey gap here!!
		}

		for (int lp = 0; lp < elist.events.size(); lp++) {
			evt = elist.item(lp);
			ecode code = evt.code;
			surv_break = false;

			// By default a code matches if its long name contains pri; the four known kinds use
			// their own code tests instead.
			boolean samePrimary = code.longName().toLowerCase().contains(pri);

			if (pri.contains("exposure"))
				samePrimary = code.isExposure();

			if (pri.contains("span"))
				samePrimary = code.isSpan();

			if (pri.contains("stabilisation"))
				samePrimary = code.isStabilisation();

			if (pri.contains("weightcoat"))
				samePrimary = code.isWeightcoat();

			if (code.isSurveySection() && code.isEnd())
				surv_break = true;

			// The bound check keeps item(lp+1) inside the list; the gap to the next event is
			// subtracted from the total length.
			if (lp < elist.events.size() - 1
					&& ((elist.item(lp + 1).kp - evt.kp) > gap_size || (code.isSurveySection() && code.isEnd()))) {
				surv_break = true;
				kp_length -= elist.item(lp + 1).kp - evt.kp; // remove the gap
			}

			// assemble four cases here
			// hit start primary event when not already started -- log the start event
			// hit end primary event when started - draw a bar up to here: if start event not found then just draw from point zero,
			// hit surv start when started - draw a bar up to this surv point
			// hit surv end while started - draw a bar up to this surv point

			if (samePrimary || surv_break) {
				// An end of this kind, or a break while a stretch is open, closes the stretch: its
				// KP length is added and its visible part drawn, clipped to the window.
				if (code.isEnd() || (surv_break && evt_started)) {
					if (evt_started || (samePrimary && code.isEnd())) { // started or line starts with
																						// a span end event
						accum += evt.kp - elist.item(st_event).kp;
						int x1 = getPix(elist.item(st_event).kp * 1000.0);
						if (x1 < xsize) { // start is not out of the window
							int x2 = getPix(evt.kp * 1000.0) - x1;
							if (x1 + x2 > 0) { // end is not out of the window
								// chop the width
								if (x1 < 0) {
									x2 += x1;
									x1 = 0;
								}
								if (x1 + x2 > xsize)
									x2 = xsize - x1;
								g.setColor(colr);
								g.fillRect(x1, 5 + yoff, x2, 4);
							}
						}
					}
					evt_started = false;
					if (samePrimary && code.isEnd())
						st_event = lp;
				}
				// After a break the next stretch may start only at the following event.
				if (surv_break)
					st_event = lp + 1; // start with next point unrelated to survey
				// A start opens a stretch; a repeated start keeps the first one.
				if (samePrimary && code.isStart()) {
					if (!evt_started)
						st_event = lp;
					evt_started = true;
				}
			}
		}
		// if no events then cover the whole thing if looking at exposures
		if (pri.contains("exposure") && st_event == 0 && !evt_started)
			evt_started = true;

		// still started at the end of the line: draw up to the last event
		if (evt_started && !(st_event == elist.events.size() - 1)) {
			// A stretch still open at the end runs to the last event.
			int x1 = getPix(elist.item(st_event).kp * 1000.0);
			if (x1 < xsize) { // start is not out of the window
				int x2 = getPix(elist.item(elist.events.size() - 1).kp * 1000.0) - x1;
				if (x1 + x2 > 0) { // end is not out of the window
					// chop the width
					if (x1 < 0) {
						x2 += x1;
						x1 = 0;
					}
					if (x1 + x2 > xsize)
						x2 = xsize - x1;
					g.setColor(colr);
					g.fillRect(x1, 5 + yoff, x2, 4);
				}
			}
			accum += elist.item(elist.events.size() - 1).kp - elist.item(st_event).kp;
		}

		FontMetrics fm = getFontMetrics(g.getFont());

		// get the percentage figure
		NumberFormat form = NumberFormat.getInstance();
		form.setMaximumFractionDigits(1); // 1 dp
		// accum is in KP units and is shown times 1000 in metres.
		String str = form.format(100 * (accum / kp_length)) + "% " + title + " ";
		str += (int) (accum * 1000 + 0.5) + "m";

		// draw little bars
		int mod = (int) (120.0 * yoff / (ysize / 2));
		// some blue to match the sea background

		g.setColor(new Color(blueSea.getRed() - mod, blueSea.getGreen() - mod, blueSea.getBlue() - mod));
		// Covers the bar under the label with the sea colour at this height so the text stays
		// readable; e.g. yoff 21 and ysize 600 darken by 8.
		g.fillRect(0, yoff + 5, fm.stringWidth(str) + 3, 4);
		g.setColor(colr);
		g.drawString(str, 1, 10 + yoff);

	}

	// x1 and x2 are in pixels, yCentre is relative to the top of the current view window
	private void drawBurial(Graphics g, int x1, int x2, int yCentre, int size, boolean topBit) {
		// In the pipe view a buried stretch is a sloped trapezoid of seabed over the pipe with a
		// lighter bevel toward the top; other views get a flat 10-pixel bar. Off-screen stretches
		// return at once.
		int xpts[] = new int[4];
		int ypts[] = new int[4];

		// check visibility
		if (x1 > xsize || x2 < 0)
			return;

		if (displayMode == dMode.PIPE) {
			int topOffset = 8; // pix
			if (!topBit)
				topOffset = 0;
			
			int slope = 8; // pixel tilt on trapezoid
			// A stretch starting off the left is pinned just off screen so its slope stays hidden.
			if (x1 < 0)
				x1 = -slope;

			// Short stretches get a smaller slope so the top keeps some width: 10 pixels wide
			// gives slope 5.
			if (x2 - x1 < 2 * slope)
				slope = (int) ((x2 - x1) / 2 + 0.5); // don't let it disappear
			if (slope < 0)
				slope = 0; // sanity

			g.setColor(seabed);
			xpts[0] = x1 - slope;
			ypts[0] = yCentre + size;
			xpts[1] = x2 + slope;
			ypts[1] = yCentre + size;
			xpts[2] = x2 - slope;
			ypts[2] = yCentre - size - topOffset;
			xpts[3] = x1 + slope;
			ypts[3] = yCentre - size - topOffset;
			g.fillPolygon(xpts, ypts, 4);
			int red = (seabed.getRed());
			int blue = (seabed.getBlue());
			int green = (seabed.getGreen());

			// Each row up is lighter and narrower, giving the bevel.
			for (int lp = 0; lp <= size + topOffset; lp++) {
				// not too light hopefully
				int mod = (int) (90.0 * lp / (size + 8));

				// make a bevel appearance
				int xoffset = (int) ((slope * (double) lp) / (size + 8));
				g.setColor(new Color(red + mod, green + mod, blue + mod));
				g.drawLine(x1 + xoffset, yCentre - lp, x2 - xoffset, yCentre - lp);
			}
		} else { // other modes: flat bar
			g.setColor(seabed);
			xpts[0] = x1;
			ypts[0] = yCentre - 5;
			xpts[1] = x2;
			ypts[1] = yCentre - 5;
			xpts[2] = x2;
			ypts[2] = yCentre + 5;
			xpts[3] = x1;
			ypts[3] = yCentre + 5;
			g.fillPolygon(xpts, ypts, 4);
		}

	}

	private void drawSea(Graphics g, int xsize, int yCentre) {
		int red = (blueSea.getRed());
		int blue = (blueSea.getBlue());
		int green = (blueSea.getGreen());

		for (int lp = 0; lp < yCentre; lp++) {
			// Darkens by up to 120 toward the seabed: yCentre 300 gives 60 at row 150.
			int mod = (int) (120.0 * lp / yCentre);
			g.setColor(new Color(red - mod, green - mod, blue - mod));
			g.drawLine(0, lp, xsize, lp);
		}
	}

	private void drawSeabed(Graphics g, int top, int xsize, int ysize) {
		// gradient from seabed to slightly lighter version of itself
		int red = (seabed.getRed());
		int blue = (seabed.getBlue());
		int green = (seabed.getGreen());

		for (int lp = 0; lp < ysize; lp++) {
			// Lightens by up to 50 toward the bottom.
			int mod = (int) (50.0 * lp / ysize + 0.5);
			g.setColor(new Color(red + mod, green + mod, blue + mod));
			g.drawLine(0, lp + top, xsize, lp + top);
		}
	}

	// x1 and x2 are in pixels, y is relative to the top of the current view window
	private void drawSpan(Graphics g, int x1, int x2, int y, int height) {
		// Pipe view: a black trapezoid under the pipe, 16 pixels wider each side at the top. Other
		// views: a red band from y-25 to y-15. Off-screen spans are skipped.
		int xpts[] = new int[4];
		int ypts[] = new int[4];

		// check visibility
		if (x1 > xsize || x2 < 0)
			return;

		if (displayMode == dMode.PIPE) {
			// this is a trapezoid thats a bit wider at the top
			if (x1 < 0)
				x1 = -16;
			g.setColor(Color.BLACK);
			xpts[0] = x1 - 16;
			ypts[0] = y;
			xpts[1] = x2 + 16;
			ypts[1] = y;
			xpts[2] = x2;
			ypts[2] = y + height;
			xpts[3] = x1;
			ypts[3] = y + height;
		} else {
			g.setColor(Color.RED);
			xpts[0] = x1;
			ypts[0] = y - 25;
			xpts[1] = x2;
			ypts[1] = y - 25;
			xpts[2] = x2;
			ypts[2] = y - 15;
			xpts[3] = x1;
			ypts[3] = y - 15;
		}
		g.fillPolygon(xpts, ypts, 4);
	}

	/**
	 * Draws the event's icon, or a white line when it has none; a null code draws nothing, and a
	 * failed icon load draws the line and returns before labels. Then adds the red anomaly number
	 * (unless hidden as closed) and any LABEL: text.
	 */
	private void drawEventSymbol(Graphics g, eventList el, event ev, int x, int y, boolean isRiser) {
		// check not bad record
		if (ev.code == null)
			return;

		// no icon: draw a plain marker line
		if (ev.code.tellIcon() == null) {
			g.setColor(Color.WHITE);
			g.drawLine(x, y - 35, x, y + 35);
		} else {
			// has a symbol
			Image icon = ev.code.getIcon();

			if (icon == null) {
				g.setColor(Color.WHITE);
				g.drawLine(x, y - 35, x, y + 35);
				return;
			} else
				g.drawImage(icon, x - 15, y - 25, this);
		}

		boolean anomLabelled = false;
		if (ev.isAnomaly()) {
			boolean show = true;
			// When closed anomalies are hidden, only open ones are labelled.
			if (!showClosedAnoms)
				show = isOpenAnomaly(el, ev);
			if (show) {
				g.setColor(Color.RED);

				Font tmpfont = g.getFont();
				g.setFont(new Font("TimesRoman", Font.BOLD, 16));
				if (isRiser)
					g.drawString(ev.anomaly, x + 24, y);
				else
					g.drawString(ev.anomaly, x - 15, y - 36);
				anomLabelled = true;
				g.setFont(tmpfont);
			}
		}

		if (ev.comments.length() > 1 && ev.comments.startsWith("LABEL:")) {
			// label text follows the "LABEL:" prefix
			try {
				g.setColor(Color.white);
				if (isRiser) {
					int yy = y;
					if (anomLabelled)
						yy += 10;
					g.drawString(ev.comments.substring(6).trim(), x + 24, yy);
				} else {
					Graphics2D g2d = (Graphics2D) g;
					// Pipe labels are rotated a quarter turn about a point beside the symbol, and
					// the rotation is undone after drawing.
					g2d.rotate(+1.5707963267948966, x - 4, y);
					g2d.drawString(ev.comments.substring(6).trim(), x + 20, y);
					g2d.rotate(-1.5707963267948966, x - 4, y);
				}
			} catch (Exception e) {
			}
		}
	}




/**
	Draw the KP (kilometre post) grid in the background of the pipeline
	and bar chart views.	*/
private void drawKPGrid(Graphics g)
{
	// The grid starts one spacing before the rounded left KP and runs one past the right edge;
	// e.g. psXoff 1230 m and spacing 100 give a start of 1200, with lines from 1100. Labels show
	// KP in kilometres.
	NumberFormat	form = NumberFormat.getInstance();		
	form.setMinimumFractionDigits(3);
	int	width, start, gridSquare, xlp, pix;
	
	switch(displayMode)
	{
	case PIPE:
		width = (int)(xsize/psZoom+0.5);
		gridSquare = dvCore.autoScale(psXoff, (psXoff+width), 10);
		start = (int)((psXoff/gridSquare)+0.5)*gridSquare;
				 	
		g.setColor(Color.lightGray);
		for (xlp=start-gridSquare; xlp<(start+width+gridSquare); xlp+=gridSquare)
		{
			pix = getPix(xlp);
			g.drawLine(pix, 0, pix, ysize);
			g.drawString(form.format(xlp/1000.0), pix+1, ysize-2);
		}
		break;
	case BAR:
		width = (int)(xsize/barZoom+0.5);
		gridSquare=dvCore.autoScale(barXoff, (barXoff+width), 10);
		start = (int)((barXoff/gridSquare)+0.5)*gridSquare;
	 	
		g.setColor(Color.lightGray);
		for (xlp=start-gridSquare; xlp<(start+width+gridSquare); xlp+=gridSquare)
		{
			pix = getPix(xlp);
			g.drawLine(pix, 0, pix, ysize);
			g.drawString(form.format(xlp/1000.0), pix+1, ysize-2);
		}
		break;
	}
}		




/**
	Change the KP of the view centre, and tell any brother views.
	@param newKP the new KP to re-centre on, in kilometres
	@param paint whether repaint() will be called at the end */
private void centreOnKP(double newKP, boolean paint)
{
	// Places the KP at the view centre: KP 2.0, xsize 900 and psZoom 2 give psXoff 2000-225 =
	// 1775. Offsets are truncated to whole metres, and other modes leave the offsets alone.
	switch(displayMode)
	{
	case PIPE:
		psXoff = (int)((newKP*1000)-(0.5*xsize/psZoom));
		break;
	case BAR:
		barXoff = (int)((newKP*1000)-(0.5*xsize/barZoom));
		break;
	}
	setScrollbars();
	if (paint) repaint();
	
	// Siblings are told even when no repaint is asked for here; they receive the pipe offset and
	// zoom whatever the mode.
	tellBrothersKP_Zoom();
}




/**
	Change the vertical (depth) offset of the view.
	@param newDepth the new depth to re-centre on, in metres
	@param paint whether repaint() will be called at the end */
private void centreOnDepth(double newDepth, boolean paint)
{
	// The depth becomes the vertical centre, negated and rounded to a whole metre.
	riserYoffset = -(int)(newDepth+0.5);
	setScrollbars();
	if (paint) repaint();
}




/**
	If this view has any brothers, it will instruct them to
	re-position themselves to the same KP offset and zoom as
	this view.	*/
private void tellBrothersKP_Zoom()
{
	// Does nothing until this panel's first pipe paint. Siblings are the other visualiser panels
	// in the same parent, found once.
	if (ready==false) return;
	
	if (brothersDetected==false) detectBrotherApplets();
	if (numBrothers>0)
		for (int lp=0; lp<numBrothers; lp++)
			brothers[lp].externalGotoKP_Zoom(psXoff, psZoom);	
}




/**
	Called by a brother view to re-position this view to the same
	KP offset and zoom as the other view.
	@param newKP new KP offset of the view, in metres
	@param zoom change panel zoom to this value.
*/
public void externalGotoKP_Zoom(double newKP, double zoom)
{
	if (ready==false) return;
	
	// Values are applied directly instead of through centreOnKP, so the change is not sent back to
	// the sender.
	psXoff = newKP;
	psZoom = zoom;
	setScrollbars();
	repaint();
}




/**
	Does the whole job of drawing the chart view.
	Output is sent directly to the current Graphics g (in fact uses
	a 'hidden' image first to eliminate flicker).	*/
private void paintBarView()
{
	// Draws one 56-pixel strip per file against KP over the tiled sea texture, then the KP grid
	// and the snapped highlight, and copies the off-screen image to the canvas.
	Image	offscreen;
	Graphics g;
	int	lp, x, snapPix, w, h, height, width;
	Rectangle	r;
	NumberFormat	form = NumberFormat.getInstance();		
	form.setMinimumFractionDigits(3);
	Dimension screenDims;

	g = getGraphics();
	if (g==null) return;
	if (canvas==null) return;
	if (zoominBtn==null) return;

	// In case we've been called when the canvas hasn't been drawn yet...
	
	r = canvas.getBounds();
	if (r.width<=0 || r.height<=0) return;

	screenDims = this.getSize();
	// Size is the panel minus scrollbars, control row and details panel, and minus any extra edit
	// panel height, as in the riser view.
	xsize = screenDims.width-yscroll.getWidth()-1;
	ysize = screenDims.height-zoominBtn.getHeight()-xscroll.getHeight()-1;
	if (alphaPanel.isVisible())
	{
		ysize -= alphaPanel.getHeight();
		if (editPanel.isVisible()==true
			&& editPanel.getHeight()>alphaPanel.getHeight())
		{
			ysize -= (editPanel.getHeight()-alphaPanel.getHeight());
		}
	}
	xsize2 = xsize/2;
	ysize2 = ysize/2;
		
	g.setClip(0, 0, xsize, ysize);
	offscreen = this.createImage(xsize, ysize);
	g = offscreen.getGraphics();
		
		// Display a seamless wallpaper texture in the background.
		
	if (texture==null) texture = getSeaTexture();
	if (texture!=null)
	{
		height = texture.getHeight();
		width  = texture.getWidth();
		for (w=0; w<((xsize/width)+1); w++)
			for (h=0; h<((ysize/height)+1); h++)
				g.drawImage(texture,  (w*width), (h*height), this);
	}

	// How does the currently selected event relate to the display?

	if (snappedSet==-1) snappedSet = 0;
	// The bar view always has a selection: with none, the first file and event are used.
	eventList el = evtSet(snappedSet);
	
	if (snappedEvt==-1) snappedEvt = 0;

	// If the 'snapped' event isn't at all currently in view, change view to centre on it:
	
	if (changedMode)
	{
		// After a mode switch the snapped event is centred if it is off screen.
		changedMode = false;
		if (el!=null && snappedEvt!=-1)
		{
			snapPix = 50;
			if (el.item(snappedEvt)!=null) snapPix = getPix(el.item(snappedEvt).kp*1000.0);
			if (snapPix<10 || snapPix>xsize)
				centreOnKP(el.item(snappedEvt).kp, false);
		}
	}
	
	// Nothing more to draw without a valid event set
	
	if (el==null)
	{
		return;
	}

	// Draw a segment showing the position & span of each eventList:
	
	for (lp=0; lp<events.size(); lp++)
	{
		// Draw dotted divider line between each event-list strip:
		g.setColor(Color.lightGray);
		// Dashed divider, 4 pixels in every 16, three pixels above the bottom of each strip.
		for (x=0; x<xsize; x+=16) g.drawLine(x, (((lp+1)*56)-3), x+4, (((lp+1)*56)-3));
		// Draw eventList main chart bit:
		el = evtSet(lp);
		if (el!=null) drawBarChartStrip(g, el, lp);
	} // ...next eventList

	
	// +++++++++++ Finished drawing all eventList strips
	
	drawKPGrid(g);	// Draw the KP grid lines & annotations
	showSnapped(g);
	// Copied to the canvas graphics, while the pipe and riser views copy to this panel's graphics.
	canvas.getGraphics().drawImage(offscreen, 0, 0, this);
}




/**
	Returns an image that can be used as the backdrop for the "Pipeline View",
	"Bar Chart" or "Navigation" view pages.	*/
public static BufferedImage getSeaTexture()
{
	URL	url;

	// Tries the image beside the class first, then system/seatex.jpg under the codebase directory;
	// if both fail it stays null and callers use plain blue.
	if (texture==null)
	{
		try
		{
			url = visualiser.class.getResource("seatex.jpg");
			texture = ImageIO.read(url);
		} catch (Exception e) 
		{
			// Fall back to the image file under the codebase directory
			try
			{
				File fl = new File(dvCore.codebase+"system/"+"seatex.jpg");
				texture = ImageIO.read(fl);
			} catch (Exception e1) {}
		}
	}

	return(texture);
}  




/**
	Draws the bar chart strip for one eventList, at one vertical position
	(in the middle of the overall 56 pixel event strip). The
	span is drawn, along with the positions of enabled events
	on the KP X axis.	*/
private void drawBarChartStrip(Graphics g, eventList el, int position)
{
	// Fills grey runs of events whose consecutive KPs differ by no more than barKPgap; e.g. KPs
	// 1.00, 1.10 and 1.40 form runs 1.00-1.10 and 1.40. Spans and burials are then drawn at the
	// strip centre, and a tick per enabled event unless zoomed far out.
	int		centreY, lp, f, x, x2;
	int		y = (56*position);
	event	evt, startEvt, lastEvt;
	
	centreY = y+25;
	
	// Display the filename:
	
	startEvt = el.item(0);
	lastEvt  = startEvt;
	g.setColor(Color.white);
	g.drawString(el.getFilename(), 5, y+12);
	g.setColor(new Color(160, 160, 160));

	for (lp=1; lp<el.events.size(); lp++)
	{
		evt = el.item(lp);
		if ((evt.kp-lastEvt.kp)>barKPgap)		// Object separation
		{
			x  = getPix(startEvt.kp*1000.0);
			x2 = getPix(lastEvt.kp*1000.0);
			if (x2>0 && x<xsize)
			{
				if (x<0) x = 0;
				if (x2>xsize) x2 = xsize;
				g.fillRect(x, centreY-5, x2-x, 10);
			}
			startEvt = evt;
		}
		lastEvt = evt;
	} // ...next distinct area
	
	// Finish the last distinct object/area
	
	x  = getPix(startEvt.kp*1000.0);
	x2 = getPix(lastEvt.kp*1000.0);
	if (x2>0 && x<xsize)
	{
		if (x<0) x = 0;
		if (x2>xsize) x2 = xsize;
		g.fillRect(x, centreY-5, x2-x, 10);
	}

	// The pipe diameter is not used in bar mode, so 1.0 is passed.
	drawSpansExposures(el, g, centreY, true, 1.0);
	
	// Stop now if can't 'read' individual object annotations reliably:
	
	if (barZoom<0.2) return;

	// and draw a short line for each enabled event (cyan for damage or debris, yellow otherwise)
	
	for (f=0; f<el.events.size(); f++)
	{
		// Below barZoom 0.2 ticks are skipped. The loop stops at the first event past the right
		// edge, relying on KP order.
		evt = el.item(f);
		x = getPix(evt.kp*1000.0);
		if (x>xsize) return;
		else if (x>0 && isEnabled(evt.code))
		{
			// Damage and debris ticks are cyan, others yellow.
			if (evt.code.isDamage() || evt.code.isDebris())
				g.setColor(Color.cyan);
			else 	g.setColor(Color.yellow);
			g.drawLine(x, centreY-8, x, centreY+8);
		}
	} // ...next event
}




/**
	Does the whole job of drawing the navigation view. This may take a substantial
	amount of time, so everything is drawn to a hidden image before it is put on
	screen in one go. The 'snapped event' is drawn last, at the top of the 'z order'.	*/
private void paintNavView()
{
	// Layers, bottom to top: OS map image or solid colour with sea texture, Google map, GeoTIFF,
	// highlight squares, grid, KP routes, event files and the snapped marker.
	double		labelInterval, cE, cN;
	Graphics	g = getGraphics();
	Image		offscreen = null;
	
	if (g==null) return;
	if (zoominBtn==null) return;

	// Just in case we've been called before the canvas has been laid out...
	
	Rectangle r = canvas.getBounds();
	if (r.width<=0 || r.height<=0) return;
	
	// Set the scrollbars once the stored size first matches the canvas bounds
	
	if (firstProperRedraw==false)
	{
		// Scrollbars are set once, the first time the stored size matches the canvas bounds.
		if (xsize==r.width && ysize==r.height)
		{
			firstProperRedraw = true;
			setScrollbars();
		}
	}

	// Size comes straight from the canvas here, unlike the other views.
	Dimension screenDims = canvas.getSize();
	xsize = screenDims.width;
	ysize = screenDims.height;
	xsize2 = xsize/2;   ysize2 = ysize/2;

	// Easting & northing of the view centre
	
	cE = getEasting(xsize2);
	cN = getNorthing(ysize2);

	g.setClip(0, 0, xsize, ysize);

////////// Draw the background 1st:
	if (OSmapMode)
	{
		// The OS map renderer returns a ready image for the view, which the layers above are drawn
		// on.
		offscreen = osMap.drawOSmap(antiAliasing, xsize, ysize, cE, -navYoff, navZoom);
		g = offscreen.getGraphics();
	}
	else
	{
		offscreen = this.createImage(xsize, ysize);
		g = offscreen.getGraphics();
		if (GoogleMapMode) g.setColor(googleMapBackg);
		else				g.setColor(blueSea);
		g.fillRect(0, 0, xsize, ysize);
	}
	
	if (texture!=null && OSmapMode==false && GoogleMapMode==false)
	{
		int h, w;
		int height = texture.getHeight();
		int width  = texture.getWidth();
		for (w=0; w<((xsize/width)+1); w++)
			for (h=0; h<((ysize/height)+1); h++)
				g.drawImage(texture,  (w*width), (h*height), this);
	}

	if (GoogleMapMode) displayGoogleMap(g, cE, cN);

	// If we have a geoTIFF image ready, render this:
		
	if (showGeoTiff && geoTiff!=null)
	{
		// The GeoTIFF bitmap is rebuilt only when the view moved, zoomed or resized since the last
		// snapshot.
		if (navXoff!=lastgE || navYoff!=lastgN || xsize!=oldXsize || ysize!=oldYsize
			|| navZoom!=lastZoom)
		{
			// The visible rectangle is passed as its corner eastings and northings.
			geoImage = geoTiff.getBitmap(getEasting(0), getNorthing(ysize),
									 getEasting(xsize), getNorthing(0),
									 xsize, ysize, transparentGeoTiff);
		}
		if (geoImage!=null)
		{
			Point xy = geoTiff.getCoords();
			g.drawImage(geoImage, xy.x, xy.y, this);
		}
	}
	// The snapshot is taken after displayGoogleMap compared against the previous one, so both
	// caches test the same before and after.
	lastgE = navXoff;
	lastgN = navYoff;
	oldXsize = xsize;
	oldYsize = ysize;
	lastZoom = navZoom;

	// Allow for associated info points to be highlighted:
	
	if (squares!=null)
	{
		Graphics2D	g2d = (Graphics2D)g;
		g2d.setColor(Color.white);
		// Squares are drawn in white at 25% opacity and clipped to the screen.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)0.25));
		double minE = getEasting(0);
		double maxE = getEasting(xsize);
		double minN = getNorthing(ysize);
		double maxN = getNorthing(0);
		for (int sq=0; sq<squares.size(); sq++)
		{
			Point p = squares.elementAt(sq);
			// Only squares overlapping the visible rectangle are drawn.
			if (p.x<maxE && (p.x+squareSize)>minE
			&& p.y<maxN && (p.y+squareSize)>minN)
			{
				int ePix  = getXpix(p.x);
				if (ePix<0) ePix = 0;
				int ePix2 = getXpix(p.x+squareSize);
				if (ePix2>xsize) ePix2 = xsize;
				int nPix  = getYpix(p.y+squareSize);		// Note Y inversion: screen Y grows downwards
				if (nPix<0) nPix = 0;
				int nPix2 = getYpix(p.y);
				if (nPix2>ysize) nPix2 = ysize;
				g2d.fillRect(ePix, nPix, ePix2-ePix, nPix2-nPix);
			}
		}
		// Restore to full/'normal' state:
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)1.0));
	} // ...if any associated info points

	// After a mode switch, setSnappedPt recentres on the snapped event.
	if (changedMode)
	{
		changedMode = false;
		setSnappedPt(snappedSet, snappedEvt, true);
	}

	// Display grid lines on the navigation view
	
	gridSquare = drawNavGrid(g);
	// KP labels are spaced at half the grid spacing, in kilometres: a 500 grid gives 0.25.
	labelInterval = gridSquare/2000.0;
	if (showKPZ) plotKPfiles(g, kpzColour, labelInterval);
	plotEventfiles(g, labelInterval);
	
	// Redraw the 'snapped' eventList & event:
	
	showSnapped(g);
	canvas.getGraphics().drawImage(offscreen, 0, 0, this);
}




/**
	Show the Google map for the current view.
	@param g Graphics object passed from main paint rendering, for output
	@param cE Easting of centre of current display
	@param cN Northing of centre of current display	*/
private void displayGoogleMap(Graphics g, double cE, double cN)
{
	// Nothing to show until an eventList is loaded
	
	if (events.size()==0) return;
	
	// A map download is still in progress - don't start another one.

	if (GoogleMap!=null && GoogleMap.isLoading()==true) return;

	// When no zone is known and the geodesy is AUTOMATIC or WGS84, the first list is asked to work
	// out its geodesy and nothing is drawn this time; a later paint tries again.
	if (longZone==-1
		&& (geodesy==eventList.geodesyType.AUTOMATIC || geodesy==eventList.geodesyType.WGS84))
	{
		// Ask the first eventList to assess its geodesy first.
		evtSet(0).findGeodesyType();
		geodesy = evtSet(0).geodesy;
		return;
	}

	// If the view hasn't moved and we hold the map image, show it;
	// otherwise launch a new download request.

	if (GoogleMap!=null
	 && navXoff==lastgE && navYoff==lastgN
	 && xsize==oldXsize && ysize==oldYsize
	 && navZoom==lastZoom)
	{
		// Reuses the held map when nothing moved: its real-world footprint is converted to pixels
		// and the image scaled into that rectangle.
		if (GoogleMap!=null)
		{
			BufferedImage	gmap = GoogleMap.getImage();
			if (gmap!=null)
			{
				double	width  = GoogleMap.getWidthMetres()/2
					,height = GoogleMap.getHeightMetres()/2;
				double	mcE = GoogleMap.getCentreE(),
						mcN = GoogleMap.getCentreN();
				int x1 = getXpix(mcE-width  ), y1 = getYpix(mcN+height),
					x2 = getXpix(mcE+width  ), y2 = getYpix(mcN-height);
				
				try
				{
					// Scaling goes through a temporary image with quality colour rendering; an
					// empty or inverted rectangle throws and is ignored.
					BufferedImage	tmp = new BufferedImage(x2-x1, y2-y1, BufferedImage.TYPE_INT_RGB);
					Graphics2D		g2 = tmp.createGraphics();
					g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
					g2.drawImage(gmap, 0, 0, x2-x1, y2-y1, null);
					g.drawImage(tmp, x1, y1, this);
					g2.dispose();
					
					mapEverDrawn = true;		// Allows stopGoogleMapThread() to take effect
					
					// Check we still need the map we've shown:
					
					if (GoogleMap.different(cE, cN, (xsize+100)/navZoom, (ysize+100)/navZoom, canvas.getWidth()))
					{
						// A map that no longer fits the view is dropped, so the next paint
						// downloads a new one.
						GoogleMap = null;
						repaint();
					}
				} catch (Exception e) {}
			} // ...if image available
		} // ...if actually holding a valid googleMap object
	}
	else
	{
		if (cE<1000 || cN<1000) return;		// can't load a map when at origin
		
		// The old map is cleared before a new download starts, so no map shows until it arrives.
		GoogleMap = null;
		gmapThread = new Thread()
		{
			public void run()
			{
				// Requests cover the view plus 100 pixels, converted to metres.
				double	xDim = (xsize+100)/navZoom;
				double	yDim = (ysize+100)/navZoom;
				
				try
				{
					GoogleMap = new googleMap(us, asset, cE, cN, xDim, yDim, canvas.getWidth(), geodesy, latZone, longZone);
					gmapThread = null;
					// After the download, repaints unless stopGoogleMapThread renamed this thread
					// after a map had been shown; the new map is kept either way.
					if (Thread.currentThread().getName().equals("stop")==false || mapEverDrawn==false) repaint();
				} catch (Exception e) {}
			} // ...run
		}; // ...thread
		gmapThread.start();
	} // ...if need to launch a download request
}




/** Request the download to end, by naming the current thread "stop", so that
	run() skips its final repaint once the map has been drawn before. */
public void stopGoogleMapThread()
{
	// Before any map has been shown the request is left alone so the first one can finish and
	// repaint.
	if (gmapThread==null || mapEverDrawn==false) return;
	gmapThread.setName("stop");
	gmapThread = null;
}


	/**
	 * Draws every loaded file on the map. Shapefiles join points by their join flags; other files
	 * join consecutive events by KP closeness or distance, and add video markers, LABEL and
	 * structure text, KP labels every labelInterval and anomaly numbers. Colours cycle through
	 * seven per file index.
	 */
	private void plotEventfiles(Graphics g, double labelInterval)
	{
		String last_anom="";
		Color normalColor=null;
		// Points are drawn up to 200 pixels past the right and bottom, and 600 past the left and
		// top (200 for shapefiles).
		int xlim = xsize + 200;
		int ylim = ysize + 200;
		double kpgap = 0.1;
		FontMetrics fm = getFontMetrics(g.getFont());
		NumberFormat form = NumberFormat.getInstance();

		form.setMinimumFractionDigits(3);
		form.setMaximumFractionDigits(3);


		for (int lp=0; lp<events.size(); lp++)
		{
			double lastLabel = 100000000;
			eventList el = evtSet(lp);
			if (simple)
			{
				switch (lp%7)
				{
					case 0: normalColor=java.awt.Color.cyan; break;
					case 1: normalColor=java.awt.Color.yellow; break;
					case 2: normalColor=java.awt.Color.orange; break;
					case 3: normalColor=java.awt.Color.lightGray; break;
					case 4: normalColor=java.awt.Color.green; break;
					case 5: normalColor=java.awt.Color.pink; break;
					case 6: normalColor=java.awt.Color.magenta; break;
				}
			}
			else if (darkColours==false)
			{
			switch (lp%7)
			{
				case 0: normalColor=java.awt.Color.green; break;
				case 1: normalColor=java.awt.Color.cyan; break;
				case 2: normalColor=java.awt.Color.orange; break;
				case 3: normalColor=java.awt.Color.lightGray; break;
				case 4: normalColor=java.awt.Color.yellow; break;
				case 5: normalColor=java.awt.Color.pink; break;
				case 6: normalColor=java.awt.Color.magenta; break;
			}
			}
			else
			{
				switch (lp%7)
				{
					case 0: normalColor=java.awt.Color.black; break;
					case 1: normalColor=java.awt.Color.blue; break;
					case 2: normalColor=new Color(0,160,0); break;
					case 3: normalColor=java.awt.Color.darkGray; break;
					case 4: normalColor=java.awt.Color.red; break;
					case 5: normalColor=java.awt.Color.pink; break;
					case 6: normalColor=java.awt.Color.magenta; break;
				}
			}
			if (el.getFileType() == eventList.ftype.Shapefile)
			{
				g.setColor(normalColor);
				// With 2 to 10 files, each name is listed at the bottom left, 12 pixels apart, in
				// its colour.
				if ((events.size()>1)&&(events.size()<11)) g.drawString(el.getFilename(),5,ysize-16-(lp*12));
				int last_x = getXpix(el.item(0).e);
				int last_y = getYpix(el.item(0).n);
				boolean breakpt=false;
				for (int f=0; f<el.events.size(); f++)
				{
					event ev = el.item(f);
					int x = getXpix(ev.e);
					int y = getYpix(ev.n);
					if ((x>-200) && (y>-200) && (x<xlim) && (y<ylim))
					{
						// SINGLE_PT draws a cross and then falls into END_PT, so neither joins to
						// the next point; NORMAL joins unless the previous point ended a line.
						switch (ev.join)
						{
							case NORMAL: if (breakpt==false) g.drawLine(last_x,last_y,x,y);
								     breakpt=false;
								     break;
							case SINGLE_PT:  g.drawLine(x-6,y-6,x+6,y+6);
								     g.drawLine(x-6,y+6,x+6,y-6);
							case END_PT: breakpt = true;
								     break;
							case POLYGON_END: break;
						}
					}
					last_x = x; last_y = y;
				}

			}
			else
			{
				boolean structFile =  (el.getType().endsWith("str"));
				// A file whose KPs span less than 0.1 is drawn like a structure file.
				if ((el.maxKP - el.minKP)<0.1) structFile=true;
				boolean landFall = el.getType().endsWith("lfs");
				g.setColor(normalColor);
				if ((events.size()>1)&&(events.size()<11)) g.drawString(el.getFilename(),5,ysize-16-(lp*12));
				for (int f=0; f<el.events.size(); f++)
				{
					event ev = el.item(f);
					int x = getXpix(ev.e);
					int y = getYpix(ev.n);
					if ((x>-600) && (y>-600) && (x<xlim) && (y<ylim))
					{
					// Point squares appear only at zoom above 1 or for structure files.
					if ((navZoom>1) || structFile) g.drawRect(x-1,y-1,2,2);

					// The last event pairs with itself, so its line has zero length.
					event next_event = el.item(f+1);
					if (next_event==null) next_event=el.item(f);

					if (landFall)
					{
						// Landfall points join when less than about 548 units apart (squared
						// distance 300000); other files join when KPs differ by under 0.1, and
						// structure points when within 5 units.
						double distsq = Math.pow((ev.e-next_event.e),2)+Math.pow((ev.n-next_event.n),2);
						if (distsq<300000) g.drawLine(x,y,getXpix(next_event.e),getYpix(next_event.n));
					}
					else if (structFile==false)
					{
						if (Math.abs(ev.kp-next_event.kp) < kpgap)
							g.drawLine(x,y,getXpix(next_event.e),getYpix(next_event.n));
					}
					else
					{
						double distsq = Math.pow((ev.e-next_event.e),2)+Math.pow((ev.n-next_event.n),2);
						if (distsq < 25) g.drawLine(x,y,getXpix(next_event.e),getYpix(next_event.n));
					}

					if (ev.code != null && ev.code.isVideo())
					{
						Color tmpc = g.getColor();
						if (ev.code.shortName().equals("Clip start"))
						{
							g.setColor(Color.green);
							g.drawOval(x-5,y-5,11,11);
							g.drawOval(x-6,y-6,13,13);
						}
						else if (ev.code.shortName().equals("Clip end"))
						{
							g.setColor(Color.red);
							g.drawOval(x-5,y-5,11,11);
							g.drawOval(x-6,y-6,13,13);
						}
						g.setColor(tmpc);
					}
					boolean hasLabel=false;
					if (ev.comments.length()>1)
					{
						if (ev.comments.startsWith("LABEL:"))
						{
							hasLabel=true;
							// Labels drop 8 pixels when an anomaly number is also shown at this
							// point.
							int yy = y+5;
							if (ev.isAnomaly())
							{
								boolean show=true;
								if (showClosedAnoms==false) show = isOpenAnomaly(el,ev);
								if (show) yy += 8;
							}
							try
							{
							// Text with ^ is split into lines centred on the point: three lines at
							// font height 12 give an offset of 12, so the lines sit at y-7, y+5
							// and y+17.
							if (ev.comments.contains("^"))
							{
								String lines[] = ev.comments.substring(6).trim().split("\\^");
								int fontHeight = fm.getHeight();
								int hOffset = (fontHeight*(lines.length-1))/2;
								for (int lp2=0; lp2<lines.length; lp2++)
								{
									String labelStr = lines[lp2].replace("^","");
									g.drawString(labelStr,x-(fm.stringWidth(labelStr)/2),y+5+(fontHeight*lp2)-hOffset);
								}
							}
							else
								g.drawString(ev.comments.substring(6).trim(),x+2,yy);
							}
							catch (Exception ex) {}
						}
						else if (ev.comments.startsWith("DATASHEET:"))
						{
							hasLabel=true;
							String name=null;
							Double heading=0.0, dimX=0.0, dimY=0.0, radius=-1.0;
							// Text after the prefix is lower-cased and split on '; '; each value
							// starts a fixed number of characters in, e.g. 'hdg=45' gives 45 and
							// 'dimx=4' gives 4. Entries mentioning dsh are skipped.
							String parts[] = ev.comments.substring(11).trim().toLowerCase().split("; ");
							for (int part=0; part<parts.length; part++)
							{
								if (parts[part].contains("dsh")) continue;
								else if (parts[part].contains("hdg")) heading = new Double(parts[part].substring(4));
								else if (parts[part].contains("dimx")) dimX = new Double(parts[part].substring(5));
								else if (parts[part].contains("dimy")) dimY=new Double(parts[part].substring(5));
								else if (parts[part].contains("radius")) radius=new Double(parts[part].substring(7));
								else if (parts[part].contains("name")) name=parts[part].substring(5);
							}
							plotStructureOutline(g,x,y,name,dimX,dimY,radius,heading);
							g.setColor(normalColor);
						}
						else if ((ev.comments.startsWith("PROT_STRUCT:")) ||
							 (ev.comments.startsWith("3D_STRUCTURE:")))
						{
							hasLabel=true;
							String name=null;
							Double heading=0.0, dimX=0.0, dimY=0.0, radius=0.0;
							// Both prefixes are cut at 13 characters and split on ';'; keys are
							// matched case-sensitively and the dimensions are doubled before
							// drawing.
							String parts[] = ev.comments.substring(13).trim().split(";");
							for (int part=0; part<parts.length; part++)
							{
								parts[part]=parts[part].trim();
								if (parts[part].contains("HDG")) heading = new Double(parts[part].substring(4));
								else if (parts[part].contains("dimX")) dimX = new Double(parts[part].substring(5));
								else if (parts[part].contains("dimY")) dimY=new Double(parts[part].substring(5));
								else if (parts[part].contains("radius")) radius=new Double(parts[part].substring(7));
								else if (parts[part].contains("NAME")) name=parts[part].substring(5);
							}
							plotStructureOutline(g,x,y,name,dimX*2,dimY*2,radius,heading);
							g.setColor(normalColor);
						}
					}

					// KP labels are spaced by labelInterval and skipped for labelled events and
					// for KPs of 0 or less.
					if (Math.abs(ev.kp-lastLabel)>=labelInterval)
					{
						lastLabel = ev.kp;
						Color tmpcolor = g.getColor();
						if ((hasLabel==false) && (ev.kp>0))
						{
							g.setColor(normalColor);
							g.drawString(form.format(ev.kp),x,y);
							g.setColor(tmpcolor);
						}
					}

                                      // does it have an anomaly code?
					if (ev.isAnomaly())
					{
						// A run of events sharing one anomaly number is labelled once, unless
						// zoomed in beyond 1.
						if ((ev.anomaly.equals(last_anom)==false)||(navZoom>1))
						{
							boolean show=true;
							if (showClosedAnoms==false)
								show = isOpenAnomaly(el,ev);
							if (show)
							{
								Color tmpcolor = g.getColor();
								g.setColor(Color.RED);
								g.drawString(ev.anomaly,x,y);
								g.setColor(tmpcolor);
							}
						}
						last_anom = ev.anomaly;
					}
					}
				}
			}
		}
	}

	
	/**
	 * A positive radius draws a circle scaled by zoom. Otherwise a rectangle is rotated by the
	 * heading, its corners being (±dimX, dimY) rotated after scaling by a quarter of the zoom, so
	 * dimX 8, dimY 4, zoom 1 and heading 0 give a 4 by 2 pixel box.
	 */
	private void plotStructureOutline(Graphics g, int x, int y,
		String name, double dimX, double dimY, double radius, double heading)
	{
		g.setColor(Color.orange);
		if (radius>0) // just a circle
		{
			radius*=navZoom;
			g.drawOval(x-(int)radius,y-(int)radius,
			(int)(radius*2.0),(int)(radius*2.0));
		}
		else
		{
				dimX *= navZoom * 0.25;
				dimY *= navZoom * 0.25;
				heading *= 0.017453292519943295; // degrees to radians
				int x1 = (int)((dimX*Math.cos(heading))-(dimY*Math.sin(heading)));
				int y1 = (int)((dimY*Math.cos(heading))+(dimX*Math.sin(heading)));
				int x2 = (int)(((-dimX)*Math.cos(heading))-(dimY*Math.sin(heading)));
				int y2 = (int)((dimY*Math.cos(heading))+((-dimX)*Math.sin(heading)));
				g.drawLine(x-x1,y-y1,x-x2,y-y2);
				g.drawLine(x-x1,y-y1,x+x2,y+y2);
				g.drawLine(x-x2,y-y2,x+x1,y+y1);
				g.drawLine(x+x1,y+y1,x+x2,y+y2);
		}
		if (name!=null)
		{
			FontMetrics fm = getFontMetrics(g.getFont());
			// Names with ^ are split into centred lines, as with LABEL text.
			if (name.contains("^"))
			{
				String lines[] = name.split("\\^");
				int fontHeight = fm.getHeight();
				int hOffset = (fontHeight*(lines.length-1))/2;
				for (int lp=0; lp<lines.length; lp++)
				{
					String labelStr = lines[lp].replace("^","");
					g.drawString(labelStr,x-(fm.stringWidth(labelStr)/2),y+5+(fontHeight*lp)-hOffset);
				}				
			}
			else
			{
				int strWidth = fm.stringWidth(name);
				g.drawString(name,x-(int)(strWidth/2.0),y+5);
			}
		}
	}


	/**
	 * Draws each KP route file as a polyline with KP labels spaced by labelInterval; segments are
	 * drawn only when their end lies within 600 pixels of the screen.
	 */
	private void plotKPfiles(Graphics g, Color kpzColour, double labelInterval)
	{
		double lastLabel = 100000000;
		int last_x, last_y;
		int xlim = xsize + 600, ylim = ysize + 600;
                NumberFormat form = NumberFormat.getInstance();
 		form.setMinimumFractionDigits(3);
		form.setMaximumFractionDigits(3);

		for (int k=0; k<kpfiles.size(); k++)
		{
			KPfile kpl = kpSet(k);
			if ((kpl!=null)&&(kpl.size()>0))
			{
				last_x = getXpix(kpl.item(0).e);
				last_y = getYpix(kpl.item(0).n);
				g.setColor(kpzColour);
				for (int lp=1; lp<kpl.size(); lp++)
				{
					kpSegment kpSeg = kpl.item(lp);
					int x = getXpix(kpSeg.e);
		                        int y = getYpix(kpSeg.n);
					if ((x>-600) && (y>-600) && (x<xlim) && (y<ylim))
					{
					g.drawLine(last_x,last_y,x,y);
					if (Math.abs(kpSeg.kp-lastLabel)>=labelInterval)
					{
						g.drawString(form.format(kpSeg.kp),x+2,y+2);
						lastLabel = kpSeg.kp;
					}
					}
					last_x = x; last_y = y;
				}
			}
		}
	}


	/**
	 * Open unless the record's status contains 'lose' or 'ccept', which catches Closed and
	 * Accepted in either initial case. A missing list, record or status counts as open.
	 */
	private boolean isOpenAnomaly(eventList el, event evt)
	{

		anomList anoms = findAnoms(el.getType(),el.getYear());
		if (anoms==null) return true;
		anomaly anom = anoms.findAnom(el.getIdentifier(),evt.anomaly);
		if (anom==null) return true;
		if (anom.status==null) return true;
		if (anom.status.equals("")) return true;
		if ((anom.status.contains("lose")) || (anom.status.contains("ccept"))) return false;
		return true;
	}


	/**
	 * Linear search by type and year; null when no list of that kind was created during loading.
	 */
	private anomList findAnoms(String type, int year)
	{
		for (int lp=0; lp<anomDBs.size(); lp++)
		{
			anomList anl = anomDBs.get(lp);
			if (type.equals(anl.getType()))
				if (year == anl.getYear()) return anl;
		}
		return null;

	}


	/**
	 * Works on DATASHEET: events only, defaulting to the first event. The year comes from the two
	 * digits before '.dsh', e.g. 'x_19.dsh' gives 2019; without a dsh part it stays 2018 and the
	 * name is empty.
	 */
	private void callStructureViewer()
	{
		if (evtSet(0)==null) return; // no files loaded
		if (snappedEvt==-1)
		{
			snappedEvt=0; snappedSet=0; //default to the very first event in the first file...
		}
		event evt = evtSet(snappedSet).item(snappedEvt);
		if (evt.comments.startsWith("DATASHEET:")==false)
		{
			JOptionPane.showMessageDialog(this,
						      "This event does not have a reference to a structure.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
		}
		else
		{
			String dshName="";
			Integer year = 2018;
			String parts[] = evt.comments.substring(11).trim().split("; ");
			for (int part=0; part<parts.length; part++)
			{
				if (parts[part].contains("dsh"))
				{
					dshName=parts[part];
					int posn = dshName.indexOf(".dsh");
					year = new Integer(dshName.substring(posn-2,posn)).intValue()+2000;
				}
			}
			dshList.addYear(year);
			dataSheet dsh = dshList.getDatasheet(dshName);
			if (dsh==null)
			{
				JOptionPane.showMessageDialog(this,
						      "Datasheet "+dshName+" not found.","DataVerse", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				// 3D-screen datasheets open the 3D viewer; others open the structure container.
				if (dsh.is3DScreen())
				{
					structs3d str3D = new structs3d(asset,dsh);
					str3D.setVisible(true);
				}
				else
				{
					structureContainer dsw = new structureContainer(
						asset,dsh.getYear(),dshName,dsh.longname);
					dsw.setVisible(true);
				}
			}
		}
	}


	/**
	 * Needs a multibeam (not GeoTIFF) table and loaded files; asks for a viewing square up to
	 * 60000 and opens the viewer centred on the snapped event, or the first.
	 */
	private void callMbeamviewer()
	{
		if (mbeamTable1 == null)
		{
			JOptionPane.showMessageDialog(this,"Multibeam table not set, select one from main screen.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}
		if (mbeamTable1.toLowerCase().contains(".tif"))
		{
			JOptionPane.showMessageDialog(this,"Multibeam table not set, select one from main screen.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}

		if (evtSet(0)==null)
		{
			JOptionPane.showMessageDialog(this,"Please click an event to give centre position.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}

		if (snappedEvt==-1)
		{
			snappedEvt=0; snappedSet=0; //default to the very first event in the first file...
		}

		String gridStr = JOptionPane.showInputDialog(this,"Size of viewing square (i.e. 40x40m)",gridSize);
		if (gridStr==null) return;
		try
		{
			Integer i = new Integer(gridStr);
			gridSize = i.intValue();
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this,"Invalid number entered.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}

		if (gridSize>60000)
		{
			JOptionPane.showMessageDialog(this,"Largest view is 60000 x 60000m.","DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		double e = evtSet(snappedSet).item(snappedEvt).e;
		double n = evtSet(snappedSet).item(snappedEvt).n;
		multiBeamViewer mbv = new multiBeamViewer
			(asset,mbeamTable1,mbeamTable2,e,n,gridSize,events,editable,GoogleMap);
		mbv.setVisible(true);
	}


	/**
	 * Only files whose type contains dat have profiles; Sitras files are identified by file name
	 * rather than identifier.
	 */
	private void callXPviewer()
	{
		if (evtSet(0)==null) return; // no files loaded
		if (snappedEvt==-1)
		{
			snappedEvt=0; snappedSet=0; //default to the very first event in the first file...
		}
		if (evtSet(snappedSet).getType().contains("dat")==false)
		{
			JOptionPane.showMessageDialog(this,"Not an ROV survey, no profile data.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
		}
		else
		{
			String identifier = evtSet(snappedSet).getIdentifier();
			if (evtSet(snappedSet).getFileType() == eventList.ftype.Sitras)
				identifier = evtSet(snappedSet).getFilename();
			xpViewer xpv = new xpViewer(asset,evtSet(snappedSet).getYear(),
					identifier, evtSet(snappedSet).item(snappedEvt).kp,
					evtSet(snappedSet).item(snappedEvt).dateTime);
			xpv.setLocationRelativeTo(null);
			xpv.setVisible(true);
			// Profiles load after the window is shown.
			xpv.loadXPs(false);
		}
	}


	/**
	 * Runs once, and only after the first pipe paint; collects every other visualiser in the same
	 * parent into brothers.
	 */
	public void detectBrotherApplets()
	{
		if ((brothersDetected==false) && ready)
		{
			// collect the other visualiser panels sharing this parent
			Component[] mySiblings = getParent().getComponents();
			numBrothers=0;
			for (int i=0; i<mySiblings.length; i++)
			{
				Component tmp = mySiblings[i];
				if ((tmp instanceof visualiser) && (tmp!=this))
					brothers[numBrothers++] = (visualiser)tmp;
			}
			brothersDetected=true;
		}
	}


	/**
	 * Exact file name match; -1 for no match, a null name or no files.
	 */
	public int findPipeline(String name)
	{
		if (name==null) return -1;
		if (events.size()==0) return -1;
		for (int lp=0; lp<events.size(); lp++)
			if (evtSet(lp).getFilename().equals(name))
				return lp;
		return -1;
	}

  /**
   * Show the anomaly sheet for the selected event. If the selected event is not an anomaly, the first anomaly
   * in the same file is selected instead.
   */
	private void callAnomalyDialog() {
		int lp; String id;

		if (snappedEvt==-1) {
			JOptionPane.showMessageDialog(this, "No event selected!", "DataVerse", JOptionPane.WARNING_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}
		eventList elist = evtSet(snappedSet);
		// A non-anomaly selection moves to the first anomaly in the same file before the sheet
		// opens.
		if (!elist.item(snappedEvt).isAnomaly()) {
			boolean found = false;
			for (lp=0;lp<elist.events.size() && !found;lp++) {
				if (elist.item(lp).isAnomaly()) {
					snappedEvt = lp;
					setSnappedPt(snappedSet, lp, true);
					found = true;
				}
			}
			if (!found) {
				JOptionPane.showMessageDialog(this, "There are no anomalies in this file.", "DataVerse", JOptionPane.ERROR_MESSAGE);
				parentFrame.setVisible(false); parentFrame.setVisible(true);
				return;
			}
		}
		anomSheet as = new anomSheet(asset);
		as.init();
		as.addEventFile(elist.getFilename());
		as.populateTable();
		id = elist.item(snappedEvt).anomaly;
		as.selectAnomaly(elist.getFilename(), id, true);
		as.setLocationRelativeTo(null);
		as.setVisible(true);
	}

	/**
	 * Call up a dialog (named 'overlayDialog') allowing user to turn various overlays on or off.
	 */
	private void callOverlayDialog() {
		int lp;
		File[] extraKPZ;
		String searchDir = dvCore.getDirectory(asset, dvCore.filetypes.KPZ, -1, null, false);

        multibeam.displayModes displayMode = multibeam.displayModes.NoColour;
        if (GoogleMapMode) displayMode = multibeam.displayModes.GoogleMaps;
        if (OSmapMode) displayMode = multibeam.displayModes.OSmaps;

		overlayDialog od = new overlayDialog(showCP, showPig, showBars, showKPZ, searchDir, codeFilter, 
				showClosedAnoms, showGeoTiff, displayMode, simple);
		od.setLocationRelativeTo(null);
		od.setVisible(true);
		parentFrame.setVisible(false); parentFrame.setVisible(true);
		if (od.okPressed()) {
            displayMode = od.getDisplayMode();
            OSmapMode = displayMode == multibeam.displayModes.OSmaps;
            GoogleMapMode = displayMode == multibeam.displayModes.GoogleMaps;
            showGeoTiff = displayMode == multibeam.displayModes.GeoTiff;

			showCP = od.doCP();
			showPig = od.doPIG();
			showKPZ = od.doKPZ();

            showBars = od.doBars();

			prefs.visShowClosedAnoms = showClosedAnoms = od.getShowClosedAnoms();
			prefs.savePreferences();

       	    if (OSmapMode && osMap==null) {
        	    loadOSmap();
        	    if (!OSmapMode) JOptionPane.showMessageDialog(this, "Failed to load OS map.", "DataVerse", JOptionPane.ERROR_MESSAGE);
        	}

			if (showKPZ) {
				extraKPZ = od.getExtraKPZ();
				loadKPfiles(extraKPZ);
			}
			if (codeFilter!=null) {
				for (lp=0;lp<codeFilter.length;lp++) {
					codeFilter[lp][1] = od.getCode(lp);
				}
			}
			repaint();
		}
	}

	private boolean isKPZloaded(String name) {
		for (int lp=0;lp<kpfiles.size();lp++) {
			if (kpSet(lp).getFilename().contains(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Attempt to load any KPZ files for event files already loaded (this is done by searching for the event filename,
	 * or its UKOOA name, within the KPZ filename). Any extra files given are loaded as well.
	 * */
	private void loadKPfiles(File[] extraFiles) {
		File fileDir;
		String   portableDirList[]; 
		String fname, eventName, ukooaName;
		int lp, f, posn;
		KPfile kpz;
		int loaded = 0;

		for (lp=0;lp<events.size();lp++) {
			eventName = evtSet(lp).getIdentifier();

			ukooaName = null;
			if (dvCore.mainScreen!=null) {
				try {
					ukooaName = ((mainScreen)dvCore.mainScreen).lookupUKOOAname(eventName); 
				} catch (Exception e) {}
			}
			if (ukooaName!=null) {
			    posn = ukooaName.indexOf(".");
			    if (posn!= -1) ukooaName = ukooaName.substring(0, posn).toLowerCase();
			} else ukooaName="not found";

			String searchDir = dvCore.getDirectory(asset, dvCore.filetypes.KPZ, 0, null, false);

			fileDir = new File(searchDir);
			portableDirList = fileDir.list(); 
			if (portableDirList!=null) {
				for(f = 0; f < portableDirList.length; f++) {
					// File names are lowercased for matching only.
					fname = portableDirList[f];
					if (!isKPZloaded(fname) && (fname.toLowerCase().contains(eventName.toLowerCase()) || fname.toLowerCase().contains(ukooaName))) {
						kpz = new KPfile(asset, fname);
						if (kpz.size()>1) { loaded++; kpfiles.add(kpz); }
					}
				}
			}
		}

		if (extraFiles!=null) {
			for (lp=0;lp<extraFiles.length;lp++) {
				fname = extraFiles[lp].getName();
				if (fname!=null && !isKPZloaded(fname)) {
					kpz = new KPfile(asset, extraFiles[lp].getParent()+"/"+fname);
					if (kpz.size()>1) { loaded++; kpfiles.add(kpz); }
				}
			}
		}
		if (loaded>0) {
            JOptionPane.showMessageDialog(this, "Added "+loaded+" new KP files.",
                    "DataVerse", JOptionPane.INFORMATION_MESSAGE);
        }
	}

	/**
	 * Set code of snapped event to specified value (providing this was snapped to an event file)
	 * @param eventCode the event code to assign to the selected event
	 */
	public void setSnappedPtCode(ecode eventCode) {
		if (snappedSet!=-1 && snappedEvt!=-1) {
		  evtSet(snappedSet).item(snappedEvt).code = eventCode;
		  evtSet(snappedSet).setModified(true);
		  showSnapped(canvas.getGraphics());
		  repaint();
		}
	}

	/**
	 * @return true if the given event code is in use based on the current code filter (as set via options :: overlays)
	 * @param code the event code being queried
	 */
	private boolean isEnabled(ecode code) {
		int lp;

		String pri;
		if (code==null) return false;
		pri = code.getPri();
		for (lp=0;lp<codeFilter.length;lp++) {
			if (codeFilter[lp][0].equals(pri)) {
				return codeFilter[lp][1].equals("true");
			}
		}
		return false;
	}

	/**
	 * Call up a dialog to allow a new event to be inserted. In riser mode the value entered is a depth, otherwise a KP;
	 * the remaining fields are interpolated from the neighbouring events, or copied from the first/last event.
	 */
	private void insertEvent() {
		eventList elist;
		String prompt;
		String str;
		event newEvt, e1, e2;
		long tDiff, newTime;
		int insPosn;
		float insKP = 0, f;

		if (snappedSet == -1) {
			return;
		}
		elist = evtSet(snappedSet);
		if (snappedEvt != -1) {
			insKP = elist.item(snappedEvt).kp;
		}
		prompt = "Insert at KP";
		if (displayMode == visualiser.dMode.RISER) prompt = "Insert at depth";
		str = JOptionPane.showInputDialog(prompt, ""+insKP);

		if (str==null) return;
		try {
			f = new Float(str).floatValue();
			insKP = f;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Invalid value entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (displayMode == visualiser.dMode.RISER) {
			insPosn = elist.getDepthInsertPosition(insKP);
		} else {
			insPosn = elist.getInsertPosition(insKP);
		}

		newEvt = new event();
		// At either end of the list the new event copies the first or last event, with the entered
		// value as its KP, or as its depth in riser mode.
		if (insPosn == 0 || insPosn==elist.events.size()) {
			event source = elist.item(0);
			if (insPosn>0) {
				source = elist.item(elist.events.size()-1);
			}
			if (displayMode == visualiser.dMode.RISER) {
				newEvt.copy(source, source.kp, eCodes.getCode(0));
				newEvt.bathy = insKP;
			} else {
				newEvt.copy(source, insKP, eCodes.getCode(0));
			}
		} else {
			e1 = elist.item(insPosn-1);
			e2 = elist.item(insPosn);
			if (displayMode == visualiser.dMode.RISER) {
			    newEvt.bathy = insKP;
			} else {
			    newEvt.kp = insKP;
            }
			newEvt.code = eCodes.getCode(0);
			if (displayMode!=visualiser.dMode.RISER) {
				tDiff = e2.dateTime.getTime() - e1.dateTime.getTime();
				newTime = (long)((double)tDiff * ((insKP-e1.kp) / (e2.kp-e1.kp)));
				newEvt.dateTime = new Date(e1.dateTime.getTime()+newTime);
				newEvt.bathy = (float)dvCore.interpolate(insKP, e1.kp, e2.kp, e1.bathy, e2.bathy);
				newEvt.e = dvCore.interpolate(insKP, e1.kp, e2.kp, e1.e, e2.e);
				newEvt.n = dvCore.interpolate(insKP, e1.kp, e2.kp, e1.n, e2.n);
				newEvt.dob = (float)dvCore.interpolate(insKP, e1.kp, e2.kp, e1.dob, e2.dob);
				newEvt.coverMSB = (float)dvCore.interpolate(insKP, e1.kp, e2.kp, e1.coverMSB, e2.coverMSB);
				newEvt.coverLocal = (float)dvCore.interpolate(insKP, e1.kp, e2.kp, e1.coverLocal, e2.coverLocal);
			} else {
				newEvt.dateTime = new Date();
			}
		}
		newEvt.videoChannel = lastVideoChannel;
		elist.events.insertElementAt(newEvt, insPosn);

		snappedEvt = insPosn;

		repaint();
	    showSnapped(canvas.getGraphics());
	}

	/**
	 * The current mode will be analysed and the appropriate zoom factor (or depth) updated.
	 */
	private void zoomIn(int y) {
		switch (displayMode) {
			case BAR:    if (barZoom<40) barZoom *= 2;
			             if (snappedEvt != -1) {
			                 centreOnKP(evtSet(snappedSet).item(snappedEvt).kp, false);
						 }
						 break;
			case PIPE:   if (psZoom<40) psZoom *= 2;
 						 if (snappedEvt != -1) {
 			                 centreOnKP(evtSet(snappedSet).item(snappedEvt).kp, false);
 						 }
			             tellBrothersKP_Zoom();
			             break;
			case NAV:    if (speedPanel.isVisible() && y<=speedPanel.getHeight()) {
			                   if (speedPanel.isVisible() || y<speedPanel.getHeight()) {
			                       if (speedZoom<0.3) {
			                           speedZoom *= 2.0;
			                           if (snappedEvt != -1) {
			                              		speedXoff = (int)(-evtSet(snappedSet).item(snappedEvt).kp*1000 + 0.5*speedXsize/speedZoom);
			                              }
			               	       }
			                   }
			             } else {
			                   if (navZoom<20) navZoom *= 2;
			                   if ((snappedSet>=0) && (snappedEvt>=0)) {
			                   	   eventList el = evtSet(snappedSet);
			                   	   if (el.item(snappedEvt) != null) {
				                   	   navXoff = -el.item(snappedEvt).e;
				                   	   navYoff = -el.item(snappedEvt).n;
			                   	   }
			                   }
			             }
			             break;
			case RISER:	 if (riserZoom<40) riserZoom *= 2.0;
	                 		 if (snappedEvt != -1) {
	                     		 centreOnDepth(evtSet(snappedSet).item(snappedEvt).bathy, false);
	                 		 }
	                 		 break;
		}
		stopGoogleMapThread();
		setScrollbars();
		repaint();
	}

	/**
	 * The current mode will be analysed and the appropriate zoom factor (or depth) updated.
	 */
	private void zoomOut(int y) {
		switch (displayMode) {
			case BAR:    if (barZoom>0.005) barZoom /= 2;
			             if (snappedEvt != -1) {
			                 centreOnKP(evtSet(snappedSet).item(snappedEvt).kp, false);
						 }
						 break;
			case PIPE:   if (psZoom>0.005) psZoom /= 2;
			             if (snappedEvt !=-1) {
			                 centreOnKP(evtSet(snappedSet).item(snappedEvt).kp, false);
			             }
			             tellBrothersKP_Zoom();
			             break;            
			case NAV:    if (speedPanel.isVisible() && y<=speedPanel.getHeight()) {
			                  if (speedPanel.isVisible() || y<speedPanel.getHeight()) {
			                      if (speedZoom>0.01) speedZoom /= 2.0; 
			                      if (snappedEvt != -1) {
											speedXoff = (int)(-evtSet(snappedSet).item(snappedEvt).kp*1000 + 0.5*speedXsize/speedZoom);
			                      }
			                  }
			             } else {
			                  if (navZoom>0.002) navZoom /= 2;
			             }
			             break;
			case RISER:	 if (riserZoom>1) riserZoom /= 2.0;
             		 	 if (snappedEvt !=-1) {
             		     	 centreOnDepth(evtSet(snappedSet).item(snappedEvt).bathy, false);
             		 	 }
             		 	 break;
		}
		stopGoogleMapThread();
		setScrollbars();
		repaint();
	}

	/**
	 * Called when the user hits the down cursor to select the next lower event within the currently selected event file.
	 */
	private void selectNextEvent() {
		int oldSnapped = snappedEvt;
		boolean finished = false;

		if (events.size()==0) return;

		if (snappedEvt == -1) snappedEvt = 0;
		if (snappedSet == -1) snappedSet = 0;

		eventList el = evtSet(snappedSet);
		do {
			snappedEvt++;
			if (el.item(snappedEvt)==null) {
				finished = true;
				snappedEvt = -1;
			} else {
				if (isEnabled(el.item(snappedEvt).code)) {
					finished = true;
				}
			}
		} while (!finished);

		if (snappedEvt == -1) {
			 snappedEvt = oldSnapped;
		}

		setSnappedPt(snappedSet, snappedEvt, true);
	}

	/**
	 * Called when the user hits the up cursor to select the next higher event within the currently selected event file.
	 */
	private void selectPrevEvent() {
		int oldSnapped = snappedEvt;
		boolean finished = false;

		if (events.size()==0) return;

		if (snappedEvt == -1) {
		   snappedEvt = 0;
		}
		if (snappedSet == -1) {
		   snappedSet = 0;
		}

		eventList el = evtSet(snappedSet);
		do {
			snappedEvt--;
			if (el.item(snappedEvt)==null) {
			    finished = true;
				snappedEvt = -1;
			} else {
				if (isEnabled(el.item(snappedEvt).code)) {
					finished = true;
				}
			}
		} while (!finished);

		if (snappedEvt == -1) {
		    snappedEvt = oldSnapped;
		}

		setSnappedPt(snappedSet, snappedEvt, true);
	}

	/**
	 * Sets the navigation view position and zoom.
	 * @param e new 'e' offset
	 * @param n new 'n' offset
	 * @param zoom new zoom factor
	 */
	public void setPosition(double e, double n, double zoom) {
		navZoom = zoom; navXoff = e; navYoff = n;
		repaint();
	}

	/**
	 * Allows a reference to the parent frame (mainly for center-positioning of dialogs) to be set.
	 * @param frame the parent frame
	 */
	public void setParentFrame(Frame frame) {
		parentFrame = frame;
	}

	/**
	 * Tidy up for GC
	 */
	public void cleanup() {
		events = null;
		kpfiles = null;
		squares = null;
		anomDBs = null;
	    geoTiff = null;
		System.gc();
	}

}
