import data.KPfile;
import data.OSmap;
import data.anomList;
import data.dsList;
import data.eventList;
import data.geotiff;
import data.googleMap;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import utils.dvCore;
import utils.prefs;

/**
 * Acts as its own listener for actions, scroll bars, mouse clicks, motion and the wheel.
 */
@SuppressWarnings("serial")
public class visualiser extends JPanel implements ActionListener,
		AdjustmentListener, MouseMotionListener, MouseListener, MouseWheelListener {
	private enum dMode {
		PIPE, NAV, BAR, RISER
	}

	private enum spdMode {
		NONE, SPEED, HEIGHT, HEART, CADENCE, ALL
	}

	// assets and their kp files
	private Vector<eventList> events;
	private Vector<KPfile> kpfiles;

	// static colours
	private static final Color seabed = new Color(105, 68, 10);
	private static final Color seabedToP = new Color(164, 127, 54);
	private static final Color blueSea = new Color(128, 144, 242);
	private static final Color kpzColour = new Color(10, 160, 10);
	private static final Color googleMapBackg = new Color(73, 112, 94);

	// vars
	private boolean changedMode = true;
	private boolean showAlphaPanel = true;
	private boolean showCP = false;
	private boolean showPig = false;
	private boolean showKPZ = false;
	private boolean showBars = false;
	private boolean transparentGeoTiff = true;
	private boolean showGeoTiff = false;
	private boolean showClosedAnoms = true;
	private boolean darkColours = false;
	private boolean editable = false;
	private boolean ready = false;
	private boolean brothersDetected = false;
	private boolean initDone = false;
	private boolean firstProperRedraw = false;
	private boolean OSmapMode = false;
	private boolean GoogleMapMode = false;
	private boolean mapEverDrawn = false;
	private String mbeamTable1;
	private String mbeamTable2;
	private final boolean antiAliasing = dvCore.checkAntiAliasing();
	private double squareSize = 5.0;
	private Vector<Point> squares;

	// Anomaly databases and events
	private Vector<anomList> anomDBs;

	// main screen params
	private double minE, maxE, minN, maxN, minKP, maxKP, dragE = -1.0, dragN = -1.0, dragKP = -1.0,
			dragDepth = -1, dragSpeed = -1;

	// current view zooms and position
	private double navZoom = 0.05, psZoom = 2.0, speedZoom = 0.05, speedYZoom = 0.05, speedHeightZoom = 0.05, barZoom = 2.0, riserZoom = 4;
	private double navXoff = 0.0, navYoff = 0.0, speedXoff = 0.0, psXoff = 0.0, barXoff = 0, psStartKP = -1;
	private double riserYoffset = 0, riserYmin = -100, riserYmax = 10;
	private double MaxHeartRate = 200, MaxCadence = 120;
	private static final int pipeSize = 20, barStrip = 56;
	private final float barKPgap = 0.15f;
	private int xsize = 900, xsize2, ysize = 900, ysize2, speedXsize = 900, speedYsize = 60, snappedSet = -1,
			snappedEvt = -1, mouseButton = 0, lastVideoChannel = 0, numBrothers = -1;
	private int boxNum = 0;
	/**
	 * Room for at most 40 brother panels.
	 */
	private visualiser[] brothers = new visualiser[40];
	private int gridSize = 100, gridSquare = 200;

	private String startAnomaly = "";

	private String startkps, startfiles, asset;

	private String[][] codeFilter = null;

	private Frame parentFrame;
	private JPanel canvas, topP;
	private JScrollBar xscroll, yscroll;

	private static java.awt.image.BufferedImage texture;
	private geotiff geoTiff = null;
	private java.awt.image.BufferedImage geoImage = null;
	private double lastgE = 0.0, lastgN = 0.0, lastZoom = 0.0;
	private int oldXsize = 0, oldYsize = 0;
	private dsList dshList;
	private OSmap osMap = null;
	private googleMap GoogleMap = null;
	private Thread gmapThread = null;
	private char latZone = ' ';
	private eventList.geodesyType geodesy = eventList.geodesyType.AUTOMATIC;
	private int longZone = -1;

	private int fnCalls = 0;
	private boolean simple = false;
	private JPanel us = null;
	
	private JButton zoominBtn, zoomoutBtn, anomsBtn, gotoBtn, xpBtn, nextBtn,
			prevBtn, videoBtn, overlayBtn, structureBtn, fnBtn, mbeamBtn,
			pictureBtn, timeBtn, latLongBtn, w3wBtn;
	private JCheckBox detailChk;
	private JComboBox heightChoice, speedChoice;
	private JPanel controlsPanel, speedPanel, speedCanvas;
	private JRadioButton pipeSel, navSel, barSel;
	private spdMode speedMode = spdMode.ALL;
	private dMode displayMode = dMode.NAV;

	// popups
	private JPopupMenu popMenu;

	private JMenuItem popNth, popCP, popBathyTime, popBathyKP, popTime,
			popLatLong, popW3W;
	private JMenuItem popRecomputeEN, popRecomputeKPDCC, popFillGaps,
			popMergeNav;

	// edit fields
	private JTextField kpText, eText, nText, depthText, dccText, dobText,
			dateText, timeText, clocalText, cmsbText, cp1Text, cp2Text,
			anomText, xText, yText, zText, distText, spanhText, spanlText,
			commentText, latText, longText;
	private JComboBox location, vchannelSel;
	private JLabel vchanLbl;

	private JPanel alphaPanel;
	private JButton codeBtn, nextAnomBtn, commitBtn, deleteBtn, insertBtn;

	// edit panel
	private JPanel editPanel;

	/**
	 * Only stores settings and creates empty lists; no Swing controls exist until init() has run
	 * createGUI().
	 */
	public visualiser(String asst, boolean multi, String evFiles, String kpFiles, String mbeamTbl1,
			String mbeamTbl2, boolean alpha, float skp, String anomly, int boxno, boolean riserMode) {
		super();

		asset = asst;
		parentFrame = (Frame) this.getParent();
		// Simple mode follows from the main screen being a goProMain.
		this.simple = dvCore.mainScreen instanceof goProMain;
		us = this;

		if (multi)
			displayMode = dMode.PIPE;
		else
			displayMode = dMode.NAV;

		// Checked after the multi test so that riser mode always wins over both pipe and nav.
		if (riserMode)
			displayMode = dMode.RISER;

		// must be one of the dp
		if (dvCore.dpUser() && boxno == 0)
			editable = true;

		// The float start kp is widened to double; the field's own default is -1.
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
			
		this.showClosedAnoms = prefs.visShowClosedAnoms;
		
		// A ".tif" name in the first table turns on the geotiff overlay. The "OS_" prefix is
		// checked only inside this test, so it has no effect on a name without ".tif".
		if (mbeamTbl1 != null && mbeamTbl1.contains(".tif")) {
			showGeoTiff = true;
			if (mbeamTbl1.startsWith("OS_")) {
				// With an "OS_" geotiff, the image is drawn opaque and the dark colour set is
				// used.
				this.transparentGeoTiff = false;
				this.darkColours = true;
			}
		}

		// Bars start shown exactly when the alpha panel is shown.
		this.showBars = alpha; // default
	}

	/**
	 * Builds the GUI later on the AWT Event Dispatch Thread, so init() returns before createGUI()
	 * has run and initDone can still read false straight after the call.
	 */
	public void init() {
		// this must be run on the AWT Event Dispatch Thread so do it as a Runnable

		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				createGUI();
				// Set only after createGUI() returns, so a true value means the controls exist.
				initDone = true;
			}
		});

	}

}
