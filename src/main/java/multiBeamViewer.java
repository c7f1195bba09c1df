import com.sun.j3d.utils.universe.SimpleUniverse;

import data.OSmap;
import data.dsList;
import data.event;
import data.eventList;
import data.googleMap;
import data.models3D;
import data.multibeam;
import data.xprofileList;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Font3D;
import javax.media.j3d.LinearFog;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Multibeam viewer window. Holds the shared state, colours, 3D scene graph handles,
 * appearances and Swing controls used to build and drive the view.
 */
public class multiBeamViewer extends JFrame implements ActionListener,MouseListener, MouseMotionListener
{	private class model3D{
		public BranchGroup shape;
		public String name;
		
		/**
		 * Stores both references as given, with no null check on the shape or the name.
		 */
		public model3D( BranchGroup shp, String nm) {shape = shp; name = nm;}
		
	}
	// window constants
	private BoundingSphere bounds;// this defines the effective visual range, outside this things start to disappear
	/**
	 * Color3f components run from 0 to 1 per channel, the same range the float constructor of
	 * java.awt.Color takes below.
	 */
	private static final Color3f back3Dcol = new Color3f(0.017f,0.267f,0.408f);		// background colour (blue/grey)
	/**
	 * Holds the same components as back3Dcol in AWT form, for Swing use; change both together or
	 * the 3D background and the panel colour will differ.
	 */
	private static final Color back3dcol		= new Color(0.017f,0.267f,0.408f);
	/**
	 * Components are 8-bit levels divided by 255, e.g. 185/255 = 0.7254902, 155/255 = 0.60784316
	 * and 125/255 = 0.49019608.
	 */
	private static final Color3f sandCol		= new Color3f(0.7254902f,0.60784316f,0.49019608f);
	private static final Color3f black			= new Color3f(0.0f,0.0f,0.0f);
	private static final Color3f pipeColour		= new Color3f(0.6f,0.6f,0.6f);
	private static final Color3f highPipeColour	= new Color3f(0.7f,0.7f,0.7f);
	private static final Color3f scalebarColour	= new Color3f(0.95f,0.95f,0f);
	private static final Color3f windYellowColour	= new Color3f(0.95f,0.73f,0f);			// actually darkish orange
	private static final Color3f whiteColour = new Color3f(0.98f,0.98f,0.98f);
	private static final Color3f greenColour = new Color3f(0.0f,0.98f,0.0f);
	private static final Color3f greyColour = new Color3f(0.32f,0.32f,0.32f);
	private static final Color3f gravelColour = new Color3f(0.84f,0.77f,0.77f);			// actually a very light beige 
	private static final Color3f redColour = new Color3f(0.95f,0f,0f);
	private static final Color3f selectColour = new Color3f(1f,0f,1f);
	// global 3D stuff
	private Canvas3D canvas3d;
	private Font3D font3D;
	private Font3D font3Dlabel=null;
	private BranchGroup objRoot;		// effectively gives ability to disconnect group from parents so it can be updated (allowEdit)
	private BranchGroup scene = null;	// top level view scene graph
	private TransformGroup tg = null;	// top level view TransFormGroup
	private BranchGroup pointerGroup=null;	// marker icon scene graph
	private BranchGroup selectGroup=null;// selected objects (like pipe)
	private BranchGroup overlayGroup = null;// drape around flattening area
	private BranchGroup pipeGroup = null;	// exposed pipe section
	private BranchGroup navGroup=null;		// navigation mesh nodes
	private BranchGroup labelGroup=null;	// label scene graph
	private BranchGroup textureGroup=null;  // interactive fill texture scene graph
	private SimpleUniverse u;
	private Transform3D initialTransform=null;		// starting position and orientation
	/**
	 * Static and not final, so every viewer window shares one value and a change made through one
	 * instance is seen by all.
	 */
	private static Color3f alColour;
	// Define appearances used for bathy rendering also used elsewhere :
	private static Appearance appWhite, labelWhite,appRed,appPipe,appScalebar,appSelect,appGreen, appWindTurbine;
	private static Appearance appGravel, appWindYellow, appSea, appSand, appMattress, appRock, appGraveldump, appGroutbag;
	// main UI components
	private GridBagLayout gridBag=null ;
    private JPanel topPanel,controlPanel;
	private JTextField eTxt,nTxt,depthTxt, minDepthTxt, maxDepthTxt, eventTxt;
    private JTextField deTxt,dnTxt,dangleTxt;
    private JComboBox setSel;
	private JComboBox markerSel, bookMarkSel;
    private JCheckBox solidModelChk;
	private JButton grabBtn, clearBtn, reCentreBtn, videoBtn, picsBtn, xpBtn, volumeBtn, overlayBtn;
	private JButton leftBtn, rightBtn, tiltUpBtn, tiltDnBtn, normBtn, viewBtn;
	
	    // other globals
	private multibeam mbeamData[];
	private int activeSet=0;
	private double de=0;
	private double dn=0;
	private double dangle=0;
	/**
	 * An instance constant rather than a static one, so each viewer window carries its own copy.
	 */
	private final double BAD_DOUBLE = -54321;
	private boolean comparisonMode=false;
	private boolean primaryFirst=true;
	private boolean locatingIconMode=false;
	private boolean findingView = false;
	private boolean reCentreMode=false;
	private boolean showPipe = false;
	private boolean zJumps = true;
	private boolean showScale = true;
	private boolean showPipesExposed = false;
	private boolean showTextures = false;
	private boolean show3Dlabels = true;
	private boolean useEventBathy = false;
	private boolean isTerrain = false;
	private boolean mapLoading = false;	// tracks whether in-progress loading Google map images
	private boolean init3Ddone = false;	// initialise3d has run once
	private int flattenMode = 0;	// none=0,select first point=1, select second point=2
	/**
	 * Both flatten points start null, so code reading them must allow for the unset case until the
	 * flatten steps have filled them.
	 */
	private Point3d flattenPt1 = null;
	private Point3d flattenPt2 = null;
	private double flattenWidth = 6;
	private String[][] codeFilter=null;
	private double centreE, centreN;
	private Point3f lastMarker = null;		// used in recentering after selecting center &flatten.
	private Point3d viewPosn = null;		// used during initialisation & resets
	private Vector<Point3d> markerPoles;
	private double rotAngle=0, tiltAngle=0;
	private double sizeM=20;	// marker icon size (m)
	private char latZone = ' ';	// for OSBG or UTM geodesy
	private eventList.geodesyType geodesy = eventList.geodesyType.AUTOMATIC;
	private int longZone = 0;
	private String asset;	// current asset selected
	private String mbeamTable, mbeamTable2;	// name of MBR DB table
	private Vector<eventList> events;
	private Vector<xprofileList> xps;
	private Vector<event> structEvents; 
	private Vector<BranchGroup> structures;
	private Vector<model3D> models;
	private dsList dshList;
	private event selEvent = null;
	private int selectedEventSet = -1;// -1=left, +1=right
	private String bookMarkStr=null;
	private vsDialog vSoftDialog = null;
	/**
	 * Held as a plain Object, so every use needs a cast to the concrete dialog type.
	 */
	private Object videoDialog = null;
	private int lastVideoChannel = 0;
	private OSmap osMap = null; // wrapper for OS map operations
	private googleMap GoogleMap = null; // wrapper for google map operations
	private models3D weeMan = null; // wrapper for 3D model operations
	private LinearFog fog=null;
	/**
	 * Rendering starts in false colour until another display mode is chosen.
	 */
	private multibeam.displayModes displayMode=multibeam.displayModes.FalseColour;
	// a marker position record
	private File markerLog = null;
	// event editing panel components
	private JPanel alphaPanel;
	private JTextField kpText, dateText, timeText, locationText, cpText, anomText, commentText;
	private JTextField xText, yText, zText;
	private JButton evtCodeBtn, evtNextAnom, evtDelBtn, newEvtBtn, flattenBtn, genHgtsBtn;
	private JButton evtCommitBtn, evtVTBtn, evtLocationBtn, anomDetailBtn, saveMbeamBtn;
	private JComboBox vchannelSel;
	private JLabel vchanLbl;
	private boolean editMode = false;
}
