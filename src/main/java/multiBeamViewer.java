/*
 * Shows one or two gridded multibeam depth sets around a chosen centre as an interactive Java 3D
 * scene, with event flags, navigation lines, pipelines, structure models, seabed textures, a scale
 * bar and marker poles. The constructor reads preferences, rounds the centre, collects structure
 * events, loads the data with loadMultibeamData, builds appearances and Swing rows, then calls
 * init3D once to create the universe and the first scene from createSceneGraph. Later changes go
 * through updateScene, which empties tg and rebuilds everything. Smaller edits go through
 * updateEvents, which swaps only the event groups. All drawing shares mbeamData[activeSet],
 * centreE/centreN and sizeM, and maps a point to scene x = centreE − E, y = firstDepth − depth and
 * z = N − centreN.
 */
import com.interactivemesh.j3d.interchange.x3d.X3dModelLoader;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;
import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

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
import data.exclusion;
import data.googleMap;
import data.label3D;
import data.mapFeature;
import data.models3D;
import data.multibeam;
import data.xprofile;
import data.xprofileList;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Geometry;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.LineArray;
import javax.media.j3d.LinearFog;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickRay;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.dvCore;
import utils.prefs;
import utils.videoPlayer;
import utils.videoPlayerMac;

import org.j3d.loaders.stl.STLFileReader;

/** Class to display 3D colour multibeam swathe plots (mesh format) in its own window */
/**
 * Multibeam viewer window. Holds the shared state, colours, 3D scene graph handles,
 * appearances and Swing controls used to build and drive the view.
 */
public class multiBeamViewer extends JFrame implements ActionListener,MouseListener, MouseMotionListener
{
	/*
	* A class to hold a model and its name together so it can be cloned as needed.
	*/
	private class model3D{
		/**
		 * Root of the loaded model. createSceneGraph places a copy made with cloneTree(false), so
		 * this original is never attached to the live graph and can be copied again for the next
		 * placement.
		 */
		public BranchGroup shape;
		/**
		 * Lookup key for findShape, compared with equals against the datasheet picture file name
		 * exactly as stored, extension included.
		 */
		public String name;
		
		/*
		* Constructor, a model and its name.
		*/
		public model3D( BranchGroup shp, String nm) {shape = shp; name = nm;}
		
	}
	// window constants
	// used for lights etc
	private BoundingSphere bounds;// this defines the effective visual range, outside this things start to disappear
	/**
	 * Color3f components run from 0 to 1 per channel, the same range the float constructor of
	 * java.awt.Color takes below.
	 */
	// Standard DataVerse dark blue.
	private static final Color3f back3Dcol = new Color3f(0.017f,0.267f,0.408f);		// background colour (blue/grey)
	/**
	 * AWT twin of back3Dcol, given to the Swing top panel so the border around the canvas matches
	 * the 3D background colour.
	 */
	private static final Color back3dcol		= new Color(0.017f,0.267f,0.408f);
	/**
	 * Colour of the 10 km seabed base box that createTextures draws through appSand when textures
	 * are shown.
	 */
	private static final Color3f sandCol		= new Color3f(0.7254902f,0.60784316f,0.49019608f);
	/**
	 * Passed as the emissive colour of most materials, in the Material constructor order of
	 * ambient, emissive, diffuse, specular and shininess, so those objects give off no light of
	 * their own.
	 */
	private static final Color3f black			= new Color3f(0.0f,0.0f,0.0f);
	/**
	 * Ambient part of appPipe; highPipeColour below supplies the diffuse and specular parts, so
	 * lit faces of pipes and STL models look a little brighter than shaded ones.
	 */
	private static final Color3f pipeColour		= new Color3f(0.6f,0.6f,0.6f);
	private static final Color3f highPipeColour	= new Color3f(0.7f,0.7f,0.7f);
	/**
	 * Shared by the scale bar, event flag lines and labels, navigation lines, umbilical cylinders
	 * and pole distance labels through appScalebar and its fixed ColoringAttributes.
	 */
	private static final Color3f scalebarColour	= new Color3f(0.95f,0.95f,0f);
	/**
	 * Used through appWindYellow for monopiles, pile decks and the protective-structure frames.
	 */
	private static final Color3f windYellowColour	= new Color3f(0.95f,0.73f,0f);			// actually darkish orange
	private static final Color3f whiteColour = new Color3f(0.98f,0.98f,0.98f);
	private static final Color3f greenColour = new Color3f(0.0f,0.98f,0.0f);
	private static final Color3f greyColour = new Color3f(0.32f,0.32f,0.32f);
	private static final Color3f gravelColour = new Color3f(0.84f,0.77f,0.77f);			// actually a very light beige 
	private static final Color3f redColour = new Color3f(0.95f,0f,0f);
	/**
	 * Magenta used by appSelect for the arrow that showSelectedArrow draws over the selected
	 * event.
	 */
	private static final Color3f selectColour = new Color3f(1f,0f,1f);
	// global 3D stuff
	private Canvas3D canvas3d;
	/**
	 * Built once in init3D from a one-unit sans font with a 0.01 extrusion, so every Text3D that
	 * uses it is sized by the scale of its own TransformGroup rather than by the font.
	 */
	private Font3D font3D;
	/**
	 * Bold 0.75-unit font created on first use by add3dLabels for datasheet labels; it stays null
	 * until a datasheet that has labels is loaded.
	 */
	private Font3D font3Dlabel=null;
	/**
	 * Recreated by each createSceneGraph call. Because it is compiled and live, adding and
	 * removing the pointer, poles, arrows, labels and road boxes later depends on the
	 * CHILDREN_WRITE and CHILDREN_EXTEND capabilities set on it.
	 */
	private BranchGroup objRoot;		// effectively gives ability to disconnect group from parents so it can be updated (allowEdit)
	/**
	 * Built once in init3D. It holds the background, the two lights and tg, and it is never
	 * rebuilt, so lighting and background stay fixed while tg's contents change.
	 */
	private BranchGroup scene = null;	// top level view scene graph
	/**
	 * Parent of objRoot, the texture group and the structure models. rotateScene and tiltScene
	 * change its transform, getMouseEN inverts that transform, and updateScene removes all of its
	 * children before a rebuild.
	 */
	private TransformGroup tg = null;	// top level view TransFormGroup
	/**
	 * Vertical pointer line under the mouse. mouseMoved removes the old group from objRoot and
	 * adds a new one on each move over data.
	 */
	private BranchGroup pointerGroup=null;	// marker icon scene graph
	/**
	 * Arrow over the selected event. showSelectedArrow replaces it, and updateEvents removes it
	 * without drawing a new one.
	 */
	private BranchGroup selectGroup=null;// selected objects (like pipe)
	/**
	 * Scale bar. createSceneGraph sets it to null, so createScaleBar redraws it on every rebuild
	 * that shows the scale.
	 */
	private BranchGroup overlayGroup = null;// drape around flattening area
	/**
	 * Pipeline cylinders. createSceneGraph nulls it and rebuilds it when showPipe is set, and a
	 * re-centre click also nulls it so pipes follow the new centre.
	 */
	private BranchGroup pipeGroup = null;	// exposed pipe section
	/**
	 * Navigation line segments from createEventNav. createSceneGraph attaches them only when
	 * pipelines are not shown.
	 */
	private BranchGroup navGroup=null;		// navigation mesh nodes
	/**
	 * Flag lines, labels, turbines, substations and structure frames from createEventFlags. It is
	 * added to objRoot by createEventFlags itself.
	 */
	private BranchGroup labelGroup=null;	// label scene graph
	/**
	 * Seabed, sea and wall boxes plus pipe textures. It hangs from tg, not objRoot, so
	 * updateEvents must detach it from tg before createTextures builds a new one.
	 */
	private BranchGroup textureGroup=null;  // interactive fill texture scene graph
	/**
	 * Universe created in init3D. getMouseEN and the view buttons read its viewing platform, and
	 * it is cleaned up and dropped when the window closes.
	 */
	private SimpleUniverse u;
	// So we can reset view to original position
	private Transform3D initialTransform=null;		// starting position and orientation
	/**
	 * Static colour assigned in the constructor before init3D, grey for terrain and blue-green
	 * otherwise. It is shared by the ambient light, the directional light and the fog.
	 */
	private static Color3f alColour;
	// Define appearances used for bathy rendering also used elsewhere :
	private static Appearance appWhite, labelWhite,appRed,appPipe,appScalebar,appSelect,appGreen, appWindTurbine;
	/**
	 * The last four get their texture from loadTexture. If an image file is missing, the
	 * appearance keeps only its defaults.
	 */
	private static Appearance appGravel, appWindYellow, appSea, appSand, appMattress, appRock, appGraveldump, appGroutbag;
	// main UI components
	private GridBagLayout gridBag=null ;
    /**
     * topPanel holds only the canvas with a large vertical weight. controlPanel holds the control
     * rows below it, and both share the one gridBag layout object.
     */
    private JPanel topPanel,controlPanel;
	/**
	 * eTxt, nTxt and depthTxt are read-only readouts refreshed by mouseMoved. Enter in minDepthTxt
	 * or maxDepthTxt changes the active set's depth range and rebuilds the scene. eventTxt shows
	 * the summary built by selectEvent.
	 */
	private JTextField eTxt,nTxt,depthTxt, minDepthTxt, maxDepthTxt, eventTxt;
    /**
     * Created only in comparison mode, so they stay null otherwise. Enter in any of them re-reads
     * all three and rebuilds the difference set.
     */
    private JTextField deTxt,dnTxt,dangleTxt;
    /**
     * Selected index goes straight into activeSet: 0 is the primary set, 1 the secondary set, and
     * 2 the difference set built on demand.
     */
    private JComboBox setSel;
	/**
	 * markerSel index 0 places a pole and any other index places a model through addMarkerModel.
	 * bookMarkSel lists the current bookmark and its numbered "_#" variants.
	 */
	private JComboBox markerSel, bookMarkSel;
    /**
     * When ticked the data is drawn as a shaded surface, otherwise as single points. Its starting
     * state copies showTextures.
     */
    private JCheckBox solidModelChk;
	private JButton grabBtn, clearBtn, reCentreBtn, videoBtn, picsBtn, xpBtn, volumeBtn, overlayBtn;
	private JButton leftBtn, rightBtn, tiltUpBtn, tiltDnBtn, normBtn, viewBtn;
	
	    // other globals
	// actual data
	// multibeam data, multiple sets
	private multibeam mbeamData[];
	// The set of data we're dealing with - 0 1 or 2 and it can change.
	/**
	 * Index into mbeamData of the data set shown.
	 */
	// which set is displayed
	private int activeSet=0;
	// The transformation values between site0 and site1
	private double de=0;
	/**
	 * With de and dangle, the offset and rotation passed to createComparison when the difference
	 * set is built.
	 */
	private double dn=0;
	private double dangle=0;
	/**
	 * Sentinel returned by parseDouble on bad text. Callers compare against it, so a field that
	 * really holds this number is treated as unparseable.
	 */
	private final double BAD_DOUBLE = -54321;
	// Whether to load dual sets of data.
	private boolean comparisonMode=false;
	// Whether the primary set is used as the base of the comparison.
	// Primary set is finer grid cell
	private boolean primaryFirst=true;
	/**
	 * Set by the Location button. The next left click moves the selected event to the clicked
	 * position and clears it.
	 */
	private boolean locatingIconMode=false;
	/**
	 * Set by the view button. The next left click puts the eye 3 m above the seabed there and
	 * records viewPosn.
	 */
	private boolean findingView = false;
	/**
	 * Set by Re-centre. The next left click becomes the new centre and the data is reloaded around
	 * it.
	 */
	private boolean reCentreMode=false;
	// Whether to display pipeline for context.
	private boolean showPipe = false;
	// Whether to have ZJumped data - 3D only.
	private boolean zJumps = true;
	// Turn this to false to switch off the height scale.
	private boolean showScale = true;
	/**
	 * When on, textured pipeline sections are drawn 0.6 m above the sampled seabed for their whole
	 * length instead of following burial and exposure codes.
	 */
	private boolean showPipesExposed = false;
	// Whether to show the wall textures.
	private boolean showTextures = false;
	/**
	 * Controls only the plain flag-and-text labels in createEventFlags. Turbines, substations and
	 * structures are drawn regardless of it.
	 */
	private boolean show3Dlabels = true;
	//Range to display data points over
	private boolean useEventBathy = false;
	// Whether the data is terrain.
	private boolean isTerrain = false;
	// Whether a map is being loaded; forces false colour.
	private boolean mapLoading = false;	// tracks whether in-progress loading Google map images
	/**
	 * Stops updateScene from touching tg before init3D has built it; the bookmark combo handler
	 * also checks it.
	 */
	private boolean init3Ddone = false;	// initialise3d has run once
	/**
	 * Counts the clicks of the flatten tool. The Flatten button sets 1, the first click stores
	 * flattenPt1 and sets 2, and the second click stores flattenPt2, asks for a width and resets
	 * to 0.
	 */
	private int flattenMode = 0;	// none=0,select first point=1, select second point=2
	/**
	 * Stored as (E, depth, N), so flattenSeabed reads northings from z rather than y.
	 */
	private Point3d flattenPt1 = null;
	private Point3d flattenPt2 = null;
	private double flattenWidth = 6;
	// Filter of event codes and whether each one is shown.
	private String[][] codeFilter=null;
	// The Eastings and Northings of the centre of the map.
	// Centre of current map.
	// centre of this area
	private double centreE, centreN;
	/**
	 * Top point of the last pole's joining line in scene coordinates. The next pole draws a line
	 * and a distance label from it, and clearing or rebuilding resets it so the next pole starts a
	 * new chain.
	 */
	private Point3f lastMarker = null;		// used in recentering after selecting center &flatten.
	// Position of view point when active
	private Point3d viewPosn = null;		// used during initialisation & resets
	/**
	 * Real-world (E, N, depth) of each pole in click order. compute3Dvolume treats them as the
	 * vertices of a closed polygon in that order, so the order of clicks shapes the area.
	 */
	private Vector<Point3d> markerPoles;
	/**
	 * Running totals in radians from the arrow buttons. When viewPosn is set they steer the
	 * look-at direction, otherwise they only track the angles applied to tg.
	 */
	private double rotAngle=0, tiltAngle=0;
	// The size in metres - the dimension being width. This is the initial value, but may be altered to see more detail.
	private double sizeM=20;	// marker icon size (m)
	/**
	 * Zone and geodesy values are copied from the first event list in the constructor and passed
	 * on to the googleMap wrapper when a map is requested.
	 */
	private char latZone = ' ';	// for OSBG or UTM geodesy
	private eventList.geodesyType geodesy = eventList.geodesyType.AUTOMATIC;
	private int longZone = 0;
	// The Asset code of the object for which we wish to view surveys.
	private String asset;	// current asset selected
	// The table of specific multibeam data we wish to view.
	// The table of specific multibeam data we wish to view for comparison.
	private String mbeamTable, mbeamTable2;	// name of MBR DB table
	/**
	 * Shallow clone of the caller's vector, so changeEventsLoaded can empty and refill it without
	 * changing the caller's vector. The eventList objects themselves are still shared, and edits
	 * saved here reach the same lists.
	 */
	private Vector<eventList> events;
	// The list of Xprofile data to plot as pipelines.
	private Vector<xprofileList> xps;
	// The list of structure events to display.
	private Vector<event> structEvents; 
	// A vector of pre-loaded structures.
	private Vector<BranchGroup> structures;
	//all structures models loaded
	// A vector of pre-loaded or decoded models.
	private Vector<model3D> models;
	/**
	 * Datasheets for the asset. addYear loads a year's sheets on first request, and structure and
	 * marker-model lookups go through getDatasheet by file name.
	 */
	private dsList dshList;
	/**
	 * Event picked by the right button or made by insertNewEvent. Most edit and viewer buttons
	 * refuse to act while it is null.
	 */
	private event selEvent = null;
	// Index of the event set holding the selected event
	private int selectedEventSet = -1;// -1=left, +1=right
	/**
	 * Name of the bookmark whose event files are loaded; it filters the bookmark combo and is
	 * replaced by changeEventsLoaded.
	 */
	private String bookMarkStr=null;
	// Pointer to VisualSoft dialog if used.
	private vsDialog vSoftDialog = null;
	/**
	 * Holds either a videoPlayer or a videoPlayerMac as returned by playVideoLocally;
	 * getTimeFromVideo tells the two apart with instanceof.
	 */
	private Object videoDialog = null;
	/**
	 * Remembers the last channel committed by parseEventFields so insertNewEvent can preselect it
	 * for the next new event.
	 */
	private int lastVideoChannel = 0;
	/**
	 * Created on first use of the map mode by loadOSmap on a background thread, and set back to
	 * null when the map database cannot be opened.
	 */
	private OSmap osMap = null; // wrapper for OS map operations
	private googleMap GoogleMap = null; // wrapper for google map operations
	/**
	 * Small figure model loaded once from weeman.dvs and placed beside each pole when textures are
	 * shown; it stays null if the file is missing or fails to load.
	 */
	private models3D weeMan = null; // wrapper for 3D model operations
	// To fade out the images a long way below the surface. Null if no images onscreen.
	private LinearFog fog=null;
	/**
	 * Colour mode passed to the surface and point builders. It starts as false colour and switches
	 * to DataColour when the primary set carries colour. The two map modes send the overlay dialog
	 * through updateSceneMaps.
	 */
	private multibeam.displayModes displayMode=multibeam.displayModes.FalseColour;
	// a marker position record
	private File markerLog = null;
	// event editing panel components
	private JPanel alphaPanel;
	/**
	 * Edit-panel fields. fillEventDetails writes them from an event and parseEventFields reads
	 * them back, and they accept typing only in edit mode.
	 */
	private JTextField kpText, dateText, timeText, locationText, cpText, anomText, commentText;
	private JTextField xText, yText, zText;
	private JButton evtCodeBtn, evtNextAnom, evtDelBtn, newEvtBtn, flattenBtn, genHgtsBtn;
	private JButton evtCommitBtn, evtVTBtn, evtLocationBtn, anomDetailBtn, saveMbeamBtn;
	private JComboBox vchannelSel;
	private JLabel vchanLbl;
	/**
	 * Fixed by the constructor argument. It decides whether the edit panel is shown, whether
	 * fields accept typing, and whether a selection fills the fields or only the summary line.
	 */
	private boolean editMode = false;

	/**
	 * Builds the whole window for one asset: it reads preferences, rounds the centre to the grid,
	 * loads the data, creates shared appearances, lays out the canvas and control rows, and
	 * finally builds the 3D scene. Any exception during setup is caught and reported in a dialog,
	 * leaving a partly built frame.
	 */
	public multiBeamViewer(final String asst,
					final String mbmTable, final String mbmTable2,
					final double cE, final double cN, int gridSize0, final  Vector<eventList> elst,
					final boolean edit, final googleMap gmap) {
		try {
			// Negative left and right insets shrink the icon buttons' padding so the long control
			// row fits its width.
			final Insets btnMargin = new Insets(0, -4, 0, -4);
			GridBagConstraints c;
			gridBag = new GridBagLayout();
			c = new GridBagConstraints();

			this.setSize(1250, 950);
			this.setLayout(gridBag);
			this.setTitle("DataVerse 3D View");
			mbeamTable = mbmTable;
			mbeamTable2 = mbmTable2;
			GoogleMap = gmap;
			boolean antiAlias = dvCore.checkAntiAliasing();
			editMode = edit;

			// Display switches start from the saved preferences. The overlay dialog can change
			// them later for this window only.
			showScale = prefs.showScale;
			show3Dlabels = prefs.show3Dlabels;
			zJumps = prefs.showzJumps;
			showPipe = prefs.showPipes;
			showTextures = prefs.showTextures;
			useEventBathy = prefs.useEventBathy;
			// Bookmarks count as usable only when more than one entry exists; otherwise the
			// bookmark combo stays hidden.
			bookMarkStr = mainScreen.getBookMark();
			boolean bookMarksValid = false;
			int gridSize = gridSize0;
			if ((mainScreen.bookMarks != null) && (mainScreen.bookMarks.size() > 1))bookMarksValid = true;
			// Grid size has a floor of 20 and is rounded to whole tens. For example 45 gives
			// 10*(int)(4.5+0.5) = 50, and 12 is first raised to 20.
			if (gridSize<20)gridSize = 20;
			gridSize = 10*(int)(((double)gridSize/10)+0.5); //even tens
			// Up to 500 m the centre snaps to the nearest 10 m, and a size that is not a multiple
			// of 20 shifts it by 5. With size 50 and cE 123456.3 the centre E becomes 123460 + 5 =
			// 123465. Larger sizes snap to the nearest 50 m.
			if (gridSize<=500){
				centreE = 10*(int)((cE/10)+0.5);
				centreN = 10*(int)((cN/10)+0.5);
				// not a multiple of 20, centre on odd 5s
				if (gridSize%20!=0) {
					centreE += 5;
					centreN += 5;
				}
			} //use normal centering
			else {
				centreE = 50*(int)((cE/50)+0.5); // centre on 50m boundaries
				centreN = 50*(int)((cN/50)+0.5);
			} //centre on 50m boundaries
			asset = asst;
			// sizeM is the half-width of the square shown, so a 50 m grid covers centre ±25 m.
			// Many scales, such as label size, pole size and orbit speed, are derived from it.
			sizeM = gridSize/2.0;
			xps = null;
			if (elst != null) events = (Vector<eventList>)elst.clone();
			else events = null;
			structEvents = new Vector<event>();
			structures = new Vector<BranchGroup>();
			models = new Vector<model3D>();
			markerPoles = new Vector<Point3d>();
			dshList = new dsList(asset);
			//Load all events and identify structures
			event e;
			// Geodesy comes from the first list only. Any event in any list whose comment starts
			// with "DATASHEET: " is kept as a structure for createSceneGraph to place.
			if (events != null) {
				for (int lp = 0; lp < events.size(); lp++) {
					eventList el = events.elementAt(lp);
					if (lp == 0){
						geodesy = el.geodesy;
						latZone = el.latZone;
						longZone = el.longZone;
					}
					for (int lp2 = 0;  lp2 < el.events.size(); lp2++) {
						e = el.item(lp2);

						if (e.comments != null) { //datasheet comment
							if (e.comments.startsWith("DATASHEET: ")) {
								structEvents.addElement(e);
							}
						}

					}
				}
			}

			//Initialise code filter (allow view all by default)
			codeFilter = new String[eCodes.getNumPrimaries()][2]; // two is: filter string/t/f
			for (int code=0; code<eCodes.getNumPrimaries(); code++){
				codeFilter[code][0] = eCodes.getCode(code).getPri();
				codeFilter[code][1] = "true";
			}

			// Must run before anything below that reads mbeamData[0], isTerrain or comparisonMode,
			// such as the light colour, the height label, the marker log path and the comparison
			// row.
			loadMultibeamData();

			if (isTerrain)alColour = new Color3f(0.6f,0.6f,0.6f);
			else alColour = new Color3f(0.43f,0.55f,0.55f);

			appWhite = new Appearance();
			// Each Material takes ambient, emissive, diffuse, specular and shininess in that
			// order; labelWhite uses white emission so labels stay bright whatever the lighting.
			appWhite.setMaterial(new Material(whiteColour, black, whiteColour, whiteColour, 100.0f));
			labelWhite = new Appearance();
			labelWhite.setMaterial(new Material(whiteColour, whiteColour, whiteColour, whiteColour, 120.0f));
			//last is shininess
			appRed = new Appearance();
			appRed.setMaterial(new Material(redColour, black, redColour, redColour, 100.0f));
			appPipe = new Appearance();
			appPipe.setMaterial(new Material(pipeColour,  black, highPipeColour, highPipeColour, 60.0f));
			// Set now because createSTLshape may add PolygonAttributes to this shared appearance
			// later, after shapes using it may already be live.
			appPipe.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
			appScalebar = new Appearance();
			ColoringAttributes ca = new ColoringAttributes(scalebarColour, 2);
			appScalebar.setColoringAttributes(ca);
			appGreen = new Appearance();
			ca = new ColoringAttributes(greenColour, 2);
			appGreen.setColoringAttributes(ca);
			appSelect = new Appearance();
			appSelect.setMaterial(new Material(selectColour, black, selectColour, selectColour, 110.0f));
			ca = new ColoringAttributes(selectColour, 2);
			appSelect.setColoringAttributes(ca);

			appWindTurbine = new Appearance();
			appWindTurbine.setMaterial(new Material(whiteColour, greyColour, whiteColour, whiteColour, 80.0f));
			appWindYellow = new Appearance();
			appWindYellow.setMaterial(new Material(windYellowColour, greyColour, windYellowColour, windYellowColour, 80.0f));
			appGravel = new Appearance();
			appGravel.setMaterial(new Material(gravelColour, black, gravelColour, gravelColour, 10.0f));
			ColoringAttributes gravelCa = new ColoringAttributes(gravelColour, 2);
			appGravel.setColoringAttributes(gravelCa);
			appSand = new Appearance();
			appSand.setMaterial(new Material(sandCol, black, sandCol, sandCol, 6.0f));
			appSea = new Appearance();
			appSea.setMaterial(new Material(back3Dcol, back3Dcol, back3Dcol, back3Dcol, 6.0f));


			//add textures for structure models
			appGraveldump = new Appearance();
			loadTexture(appGraveldump, "gravel256c.jpg");
			appRock = new Appearance();
			loadTexture(appRock, "rock256.jpg");
			appMattress = new Appearance();
			loadTexture(appMattress, "mattress128.jpg");
			appGroutbag = new Appearance();
			loadTexture(appGroutbag, "groutm256.jpg");

			// A 100 km sphere about the origin. It is the influence and scheduling bound for the
			// background, lights, orbit behaviour and fog, so anything farther out is unlit.
			bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000);

			//Add 3D mesh to panel
			////////////////////////////////
			c.weightx = 1;
			c.weighty = 1000;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridheight = 1;
			topPanel = new JPanel();
			topPanel.setLayout(gridBag);
			gridBag.setConstraints(topPanel, c);

			// When antialiasing is wanted, the canvas is made from the screen configuration that
			// best matches a template preferring scene antialiasing. init3D then turns
			// antialiasing on in the canvas's own view.
			if (antiAlias){
				//Anti aliasing attempt....
				System.setProperty("j3d.implicitAntialiasing","true");
				View view = new View();
				ViewPlatform viewPlatform = new ViewPlatform();
				viewPlatform.setActivationRadius(100.f);
				viewPlatform.setViewAttachPolicy(0);
				view.setProjectionPolicy(1);
				view.setViewPolicy(0);
				view.attachViewPlatform(viewPlatform);
				PhysicalEnvironment phyEnv = new PhysicalEnvironment();
				view.setPhysicalEnvironment(phyEnv);
				GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
				template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
				GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
				view.setSceneAntialiasingEnable(true);
				canvas3d = new Canvas3D(config);
			} //anitAlias
			else {
				canvas3d = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
			}

			// tg needs transform read and write for rotateScene, tiltScene and getMouseEN, and
			// children write and extend so updateScene, createTextures and the structure loop can
			// change its contents while live.
			tg = new TransformGroup();
			tg.setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
			tg.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
			tg.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );
			tg.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
			tg.clearCapability( TransformGroup.ALLOW_PICKABLE_READ );
			tg.clearCapability( TransformGroup.ALLOW_PICKABLE_WRITE );
			tg.setCapability( TransformGroup.ALLOW_PARENT_READ );

			canvas3d.setDoubleBufferEnable(true);
			// All picking, pointer and selection goes through the canvas listeners. The frame
			// itself listens to no mouse events.
			canvas3d.addMouseListener(this);
			canvas3d.addMouseMotionListener(this);
			// ok now back to the application window stuff
			topPanel.setBackground(back3dcol);
			c.gridheight = GridBagConstraints.REMAINDER;
			gridBag.setConstraints(canvas3d, c);
			topPanel.add(canvas3d);

			add(topPanel);
			//////////////////////////////////


			markerLog = new File(dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, mbeamData[0].getYear(), mbeamData[0].getTablename(), false)+"markers.csv");
			try {
				markerLog.delete();
			} catch(Exception ex){}


			//bottom Control panel
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridheight = 1;
			controlPanel = new JPanel();
			controlPanel.setLayout(gridBag);
			gridBag.setConstraints(controlPanel, c);


			//Top row position and profile controls
			c.gridwidth = 1;
			JLabel eLabel = new JLabel(" E");
			eLabel.setHorizontalAlignment(JLabel.RIGHT);
			gridBag.setConstraints(eLabel, c); controlPanel.add(eLabel);
			// The placeholder text and column count fix the initial width; the field is
			// overwritten on the first mouse move.
			eTxt = new JTextField("0000000.00000", 11);
			c.weightx = 20;
			eTxt.setEditable(false);
			gridBag.setConstraints(eTxt, c); controlPanel.add(eTxt);

			JLabel nLabel = new JLabel(" N"); c.weightx = 1; nLabel.setHorizontalAlignment(JLabel.RIGHT);
			gridBag.setConstraints(nLabel, c); controlPanel.add(nLabel);
			nTxt = new JTextField("0000000.0000", 11);
			c.weightx = 20;
			nTxt.setEditable(false);
			gridBag.setConstraints(nTxt, c); controlPanel.add(nTxt);

			JLabel d0Label = null;
			d0Label = new JLabel(" Depth");
			if (isTerrain)	d0Label.setText(" Height");
			c.weightx = 1; d0Label.setHorizontalAlignment(JLabel.RIGHT);
			gridBag.setConstraints(d0Label, c); controlPanel.add(d0Label);
			depthTxt = new JTextField("00000.00", 7);
			c.weightx = 10;
			depthTxt.setEditable(false);
			gridBag.setConstraints(depthTxt, c); controlPanel.add(depthTxt);

			JLabel d1Label = new JLabel(" Min"); c.weightx = 1; d1Label.setHorizontalAlignment(JLabel.RIGHT);
			gridBag.setConstraints(d1Label, c); controlPanel.add(d1Label);
			minDepthTxt = new JTextField("00000.00", 7);
			c.weightx = 10;
			minDepthTxt.addActionListener(this);
			gridBag.setConstraints(minDepthTxt, c); controlPanel.add(minDepthTxt);

			c.gridwidth = 1;
			JLabel d2Label = new JLabel(" Max"); c.weightx = 1; d2Label.setHorizontalAlignment(JLabel.RIGHT);
			gridBag.setConstraints(d2Label, c); controlPanel.add(d2Label);
			maxDepthTxt = new JTextField("00000.00", 7);
			c.weightx = 10;
			maxDepthTxt.addActionListener(this);
			gridBag.setConstraints(maxDepthTxt, c); controlPanel.add(maxDepthTxt);

			c.weightx = 1;

			tiltUpBtn = new JButton(""); tiltUpBtn.setMargin(btnMargin);
			tiltUpBtn.addActionListener(this);
			tiltUpBtn.setIcon(dvCore.getIcon("up.png"));
			gridBag.setConstraints(tiltUpBtn, c);
			controlPanel.add(tiltUpBtn);

			leftBtn = new JButton(""); leftBtn.setMargin(btnMargin);
			leftBtn.addActionListener(this);
			leftBtn.setIcon(dvCore.getIcon("rotac.gif"));
			gridBag.setConstraints(leftBtn, c);
			controlPanel.add(leftBtn);

			normBtn = new JButton(""); normBtn.setMargin(btnMargin);
			normBtn.addActionListener(this);
			normBtn.setIcon(dvCore.getIcon("home.gif"));
			gridBag.setConstraints(normBtn, c);
			controlPanel.add(normBtn);

			viewBtn = new JButton(""); viewBtn.setMargin(btnMargin);
			viewBtn.addActionListener(this);
			viewBtn.setIcon(dvCore.getIcon("view.gif"));
			gridBag.setConstraints(viewBtn, c);
			controlPanel.add(viewBtn);

			rightBtn = new JButton(""); rightBtn.setMargin(btnMargin);
			rightBtn.addActionListener(this);
			rightBtn.setIcon(dvCore.getIcon("rotcl.gif"));
			gridBag.setConstraints(rightBtn, c);
			controlPanel.add(rightBtn);

			tiltDnBtn = new JButton(""); tiltDnBtn.setMargin(btnMargin);
			tiltDnBtn.addActionListener(this);
			tiltDnBtn.setIcon(dvCore.getIcon("down.png"));
			gridBag.setConstraints(tiltDnBtn, c);
			controlPanel.add(tiltDnBtn);

			solidModelChk = new JCheckBox("Shade    ", showTextures);
			gridBag.setConstraints(solidModelChk, c); solidModelChk.addActionListener(this);
			controlPanel.add(solidModelChk);

			bookMarkSel = new JComboBox();
			bookMarkSel.setVisible(showTextures && !editMode && bookMarksValid); bookMarkSel.addActionListener(this);
			if (bookMarksValid){
				for (int b=0;b<mainScreen.bookMarks.size(); b++) {
					String str = mainScreen.bookMarks.elementAt(b);
					// Bookmark lines of the form "name:" plus a separator and a name are kept when
					// the name equals the current bookmark or starts with it followed by "_#", for
					// example "site" and "site_#2".
					if (str.startsWith("name:")) {
						str = str.substring(6);
						if ((str.startsWith(bookMarkStr+"_#")) || (str.equals(bookMarkStr))){
							bookMarkSel.addItem(str);
						}
					}
				}
				bookMarkSel.setSelectedItem((Object)bookMarkStr);
			}
			c.gridwidth = 1; gridBag.setConstraints(bookMarkSel, c);
			controlPanel.add(bookMarkSel);

			clearBtn = new JButton("Clear"); clearBtn.setMargin(btnMargin);
			gridBag.setConstraints(clearBtn, c); clearBtn.addActionListener(this);
			controlPanel.add(clearBtn);

			reCentreBtn = new JButton("Re-centre"); reCentreBtn.setMargin(btnMargin);
			gridBag.setConstraints(reCentreBtn, c); reCentreBtn.addActionListener(this);
			controlPanel.add(reCentreBtn);

			volumeBtn = new JButton("Volume"); volumeBtn.setMargin(btnMargin);
			gridBag.setConstraints(volumeBtn, c); volumeBtn.addActionListener(this);
			controlPanel.add(volumeBtn);


			grabBtn = new JButton("Grab"); grabBtn.setMargin(btnMargin);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gridBag.setConstraints(grabBtn, c); grabBtn.addActionListener(this);
			controlPanel.add(grabBtn);

			// Without a comparison row or edit panel below, this row takes the remaining height so
			// the control panel ends here.
			if (!comparisonMode && !editMode) c.gridheight = GridBagConstraints.REMAINDER;
			JLabel evtLabel = new JLabel("Event"); evtLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1;
			gridBag.setConstraints(evtLabel, c); if (!editMode) controlPanel.add(evtLabel);
			eventTxt = new JTextField("  click right button to select event", 50);
			// The event line normally spans 15 cells and widens by one for each hidden neighbour,
			// so the row keeps the same overall width whichever controls are visible.
			c.gridwidth = 15;
			if (bookMarkSel.isVisible()) c.gridwidth++;
			if (!showTextures || editMode) c.gridwidth++;
			eventTxt.setEditable(false);
			gridBag.setConstraints(eventTxt, c); if (!editMode) controlPanel.add(eventTxt);

			markerSel = new JComboBox();
			markerSel.addItem("Pole"); markerSel.addItem("Bus"); markerSel.addItem("Big Ben");
			markerSel.setVisible(showTextures && !editMode);
			c.gridwidth = 1;
			gridBag.setConstraints(markerSel, c);
			controlPanel.add(markerSel);

			overlayBtn = new JButton("Overlays"); overlayBtn.setMargin(btnMargin);
			gridBag.setConstraints(overlayBtn, c); overlayBtn.addActionListener(this);
			if (!editMode) controlPanel.add(overlayBtn);

			xpBtn = new JButton("Profiles"); xpBtn.setMargin(btnMargin);
			xpBtn.addActionListener(this);
			gridBag.setConstraints(xpBtn, c); if (!editMode) controlPanel.add(xpBtn);

			picsBtn = new JButton("Pictures 0"); picsBtn.setMargin(btnMargin);
			picsBtn.addActionListener(this);
			gridBag.setConstraints(picsBtn, c); if (!editMode) controlPanel.add(picsBtn);

			videoBtn = new JButton("Video"); videoBtn.setMargin(btnMargin);
			videoBtn.addActionListener(this);
			c.gridwidth = GridBagConstraints.REMAINDER;
			gridBag.setConstraints(videoBtn, c); if (!editMode) controlPanel.add(videoBtn);

			// comparisonMode was set by loadMultibeamData when a second table name was given, so
			// these fields exist only then.
			if (comparisonMode){
				c.gridheight = GridBagConstraints.REMAINDER;
				c.gridwidth = 1;
				JLabel deLabel = new JLabel(" dE");
				deLabel.setHorizontalAlignment(JLabel.RIGHT);
				gridBag.setConstraints(deLabel, c); controlPanel.add(deLabel);
				deTxt = new JTextField("0", 11);
				deTxt.addActionListener(this);
				c.weightx = 20;
				gridBag.setConstraints(deTxt, c); controlPanel.add(deTxt);

				JLabel dnLabel = new JLabel(" dN"); c.weightx = 1;
				dnLabel.setHorizontalAlignment(JLabel.RIGHT);
				gridBag.setConstraints(dnLabel, c); controlPanel.add(dnLabel);
				dnTxt = new JTextField("0", 11);
				dnTxt.addActionListener(this);
				c.weightx = 20;
				gridBag.setConstraints(dnTxt, c); controlPanel.add(dnTxt);

				JLabel dangleLabel = new JLabel(" dAngle");
				c.weightx = 1; dangleLabel.setHorizontalAlignment(JLabel.RIGHT);
				gridBag.setConstraints(dangleLabel, c); controlPanel.add(dangleLabel);
				dangleTxt = new JTextField("0", 7);
				dangleTxt.addActionListener(this);
				c.weightx = 10;
				gridBag.setConstraints(dangleTxt, c); controlPanel.add(dangleTxt);

				JLabel dsetLabel = new JLabel(" Data");
				c.weightx = 1;dsetLabel.setHorizontalAlignment(JLabel.RIGHT);
				gridBag.setConstraints(dsetLabel, c); controlPanel.add(dsetLabel);
				setSel = new JComboBox(); setSel.addActionListener(this);
				setSel.addItem("Primary"); setSel.addItem("Secondary"); setSel.addItem("Difference");
				c.gridwidth = 2;
				gridBag.setConstraints(setSel, c); controlPanel.add(setSel);

				JLabel endLabel = new JLabel(" ");
				c.gridwidth = GridBagConstraints.REMAINDER;
				endLabel.setHorizontalAlignment(JLabel.LEFT);
				gridBag.setConstraints(endLabel, c); controlPanel.add(endLabel);
			}

			controlPanel.doLayout();
			this.add(controlPanel);

			///////////////////////////
			// Alphanumeric event panel
			Insets margin = new Insets(0, 0, 0, 0);

			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1;
			c.weightx = 1;
			c.gridheight = GridBagConstraints.REMAINDER;
			c.gridwidth = GridBagConstraints.REMAINDER;

			alphaPanel = new JPanel(); alphaPanel.setLayout(gridBag);
			gridBag.setConstraints(alphaPanel, c);

			evtCodeBtn = new JButton(" "); evtCodeBtn.addActionListener(this);
			c.gridheight = 1;
			c.gridwidth = 6; c.fill = GridBagConstraints.HORIZONTAL;
			gridBag.setConstraints(evtCodeBtn, c);
			alphaPanel.add(evtCodeBtn);

			c.fill = GridBagConstraints.NONE;
			JLabel commentLabel = new JLabel(" Comment ");
			commentLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1; c.fill = GridBagConstraints.BOTH;
			gridBag.setConstraints(commentLabel, c); alphaPanel.add(commentLabel);
			commentText = new JTextField("", 50); commentText.setEditable(editMode);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(commentText, c);
			alphaPanel.add(commentText);

			c.fill = GridBagConstraints.NONE;
			JLabel kpLabel = new JLabel(" KP ");
			kpLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = 1; gridBag.setConstraints(kpLabel, c); alphaPanel.add(kpLabel);
			kpText = new JTextField("", 7);  kpText.setEditable(editMode);
			c.gridwidth = 2; gridBag.setConstraints(kpText, c); alphaPanel.add(kpText);
			JLabel dateLabel = new JLabel(" Date ");
			dateLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1; gridBag.setConstraints(dateLabel, c); alphaPanel.add(dateLabel);
			dateText = new JTextField("", 7); dateText.setEditable(editMode);
			c.gridwidth = 2; gridBag.setConstraints(dateText, c); alphaPanel.add(dateText);
			JLabel timeLabel = new JLabel(" Time ");
			timeLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1; gridBag.setConstraints(timeLabel, c); alphaPanel.add(timeLabel);
			timeText = new JTextField("", 7); timeText.setEditable(editMode);
			c.gridwidth = 2; gridBag.setConstraints(timeText, c); alphaPanel.add(timeText);

			JLabel cpLabel = new JLabel(" CP ");
			cpLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1; gridBag.setConstraints(cpLabel, c); alphaPanel.add(cpLabel);
			cpText = new JTextField("", 7); cpText.setEditable(editMode);
			c.gridwidth = 2; gridBag.setConstraints(cpText, c); alphaPanel.add(cpText);
			JLabel locationLabel = new JLabel(" Location ");
			locationLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1; gridBag.setConstraints(locationLabel, c); alphaPanel.add(locationLabel);
			locationText = new JTextField("", 12); locationText.setEditable(editMode);
			c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(locationText, c); alphaPanel.add(locationText);

			//Anomaly btns
			c.gridwidth = 1;
			// The anomaly number can be typed and the Next Anom# button is offered in edit mode or
			// for users that imUser accepts; others get a plain label.
			if (editMode || dvCore.imUser()){
				evtNextAnom = new JButton("Next Anom#"); gridBag.setConstraints(evtNextAnom, c);
				evtNextAnom.addActionListener(this); evtNextAnom.setMargin(margin); alphaPanel.add(evtNextAnom);
			} else {
				JLabel anomLabel = new JLabel("Anomaly ");
				anomLabel.setHorizontalAlignment(JLabel.RIGHT);
				gridBag.setConstraints(anomLabel, c); alphaPanel.add(anomLabel);
			}
			anomText = new JTextField("", 7);
			anomText.setEditable(editMode || dvCore.imUser());
			c.gridwidth = 2; gridBag.setConstraints(anomText, c); alphaPanel.add(anomText);
			JLabel xLabel = new JLabel("Dim X ");
			xLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1; gridBag.setConstraints(xLabel, c); alphaPanel.add(xLabel);
			xText = new JTextField("", 7); xText.setEditable(editMode);
			c.gridwidth = 2; gridBag.setConstraints(xText, c); alphaPanel.add(xText);
			JLabel yLabel = new JLabel("Dim Y ");
			yLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1; gridBag.setConstraints(yLabel, c); alphaPanel.add(yLabel);
			yText = new JTextField("", 7); yText.setEditable(editMode);
			c.gridwidth = 2; gridBag.setConstraints(yText, c); alphaPanel.add(yText);
			JLabel zLabel = new JLabel("Dim Z ");
			zLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1; gridBag.setConstraints(zLabel, c); alphaPanel.add(zLabel);
			zText = new JTextField("", 7); zText.setEditable(editMode);
			c.gridwidth = 2; gridBag.setConstraints(zText, c); alphaPanel.add(zText);

			//video channel to view
			vchanLbl = new JLabel(" Video channel");
			c.gridwidth = 1;
			vchanLbl.setHorizontalAlignment(JLabel.RIGHT);
			gridBag.setConstraints(vchanLbl, c);
			alphaPanel.add(vchanLbl);
			vchannelSel = new JComboBox();
			vchannelSel.addItem("0"); vchannelSel.addItem("1"); vchannelSel.addItem("2"); vchannelSel.addItem("3");
			c.gridwidth = GridBagConstraints.REMAINDER;
			gridBag.setConstraints(vchannelSel, c); alphaPanel.add(vchannelSel);

			//Bottom btns
			c.gridheight = GridBagConstraints.REMAINDER;
			JPanel btnsPanel = new JPanel();
			btnsPanel.setLayout(gridBag); gridBag.setConstraints(btnsPanel, c);
			JLabel btmSpacer0 = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer0, c); btnsPanel.add(btmSpacer0);
			newEvtBtn = new JButton("New Event"); c.gridwidth = 2; gridBag.setConstraints(newEvtBtn, c);
			newEvtBtn.addActionListener(this); newEvtBtn.setMargin(margin); btnsPanel.add(newEvtBtn);
			JLabel btmSpacer01 = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer01, c); btnsPanel.add(btmSpacer01);
			anomDetailBtn = new JButton("Anomalies");
			c.gridwidth = 2; gridBag.setConstraints(anomDetailBtn, c);
			anomDetailBtn.addActionListener(this); anomDetailBtn.setMargin(margin); btnsPanel.add(anomDetailBtn);
			JLabel btmSpacer = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer, c); btnsPanel.add(btmSpacer);
			evtVTBtn = new JButton("Video Time"); c.gridwidth = 2; gridBag.setConstraints(evtVTBtn, c);
			evtVTBtn.addActionListener(this); evtVTBtn.setMargin(margin); btnsPanel.add(evtVTBtn);
			JLabel btmSpacer3 = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer3, c); btnsPanel.add(btmSpacer3);
			evtLocationBtn = new JButton("Location"); c.gridwidth = 2; gridBag.setConstraints(evtLocationBtn, c);
			evtLocationBtn.addActionListener(this); evtLocationBtn.setMargin(margin); btnsPanel.add(evtLocationBtn);

			JLabel btmSpacer4 = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer4, c); btnsPanel.add(btmSpacer4);
			flattenBtn = new JButton("Flatten"); c.gridwidth = 2; gridBag.setConstraints(flattenBtn, c);
			flattenBtn.addActionListener(this); flattenBtn.setMargin(margin); btnsPanel.add(flattenBtn);

			JLabel btmSpacer4a = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer4a, c); btnsPanel.add(btmSpacer4a);
			genHgtsBtn = new JButton("Gen.Bathy"); c.gridwidth = 2; gridBag.setConstraints(genHgtsBtn, c);
			genHgtsBtn.addActionListener(this); genHgtsBtn.setMargin(margin); btnsPanel.add(genHgtsBtn);

			JLabel btmSpacer4f = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer4f, c); btnsPanel.add(btmSpacer4f);
			saveMbeamBtn = new JButton("SaveAs Mbeam"); c.gridwidth = 2; gridBag.setConstraints(saveMbeamBtn, c);
			saveMbeamBtn.addActionListener(this); saveMbeamBtn.setMargin(margin); btnsPanel.add(saveMbeamBtn);

			JLabel btmSpacer4b = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer4b, c); btnsPanel.add(btmSpacer4b);
			evtCommitBtn = new JButton("Commit"); evtCommitBtn.setBackground(new Color(0,160,0));
			evtCommitBtn.setForeground(Color.white);
			c.gridwidth = 2; gridBag.setConstraints(evtCommitBtn, c);
			evtCommitBtn.addActionListener(this); evtCommitBtn.setMargin(margin); btnsPanel.add(evtCommitBtn);
			JLabel btmSpacer5 = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer5, c); btnsPanel.add(btmSpacer5);
			evtDelBtn = new JButton("Delete"); evtDelBtn.setBackground(new Color(160,0,0));
			evtDelBtn.setForeground(Color.white);
			c.gridwidth = 2; gridBag.setConstraints(evtDelBtn, c);
			evtDelBtn.addActionListener(this); evtDelBtn.setMargin(margin); btnsPanel.add(evtDelBtn);
			JLabel btmSpacer6 = new JLabel(" ");
			c.gridwidth = 1; gridBag.setConstraints(btmSpacer6, c); btnsPanel.add(btmSpacer6);

			// In edit mode the Overlays, Profiles, Pictures and Video buttons are moved from the
			// hidden event row into the edit panel's button row, so each has one parent.
			if (editMode){
				c.gridwidth = 2;
				gridBag.setConstraints(overlayBtn, c); btnsPanel.add(overlayBtn);
				JLabel btmSpacer7a = new JLabel(" "); c.gridwidth = 1;
				gridBag.setConstraints(btmSpacer7a, c); btnsPanel.add(btmSpacer7a);
				c.gridwidth = 2; gridBag.setConstraints(xpBtn, c);
				btnsPanel.add(xpBtn);
				JLabel btmSpacer7 = new JLabel(" "); c.gridwidth = 1;
				gridBag.setConstraints(btmSpacer7, c); btnsPanel.add(btmSpacer7);
				c.gridwidth = 2; gridBag.setConstraints(picsBtn, c); btnsPanel.add(picsBtn);
				JLabel btmSpacer8 = new JLabel(" "); c.gridwidth = 1;
				gridBag.setConstraints(btmSpacer8, c); btnsPanel.add(btmSpacer8);
				c.gridwidth = 2; gridBag.setConstraints(videoBtn, c); btnsPanel.add(videoBtn);
				JLabel btmSpacer9 = new JLabel(" ");
				c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(btmSpacer9, c); btnsPanel.add(btmSpacer9);
			}

			alphaPanel.add(btnsPanel);

			// The edit panel is built in every mode so its fields exist for the handlers, but it
			// is shown and added only in edit mode.
			alphaPanel.setVisible(editMode);
			if (editMode) this.add(alphaPanel);

			// For Blueview data, navigation and overlay tools that depend on a normal survey grid
			// are disabled, leaving rotation, the home view, poles and the grab button.
			if (mbeamData[0].getIsBlueview()){
				reCentreBtn.setEnabled(false);
				videoBtn.setEnabled(false);
				viewBtn.setEnabled(false);
				picsBtn.setEnabled(false);
				xpBtn.setEnabled(false);
				volumeBtn.setEnabled(false);
				overlayBtn.setEnabled(false);
				tiltUpBtn.setEnabled(false); tiltDnBtn.setEnabled(false);
				solidModelChk.setEnabled(false);
			}

			// release the 3D resources when the window is closed
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					if (u != null) u.cleanup();
					u = null; mbeamData = null; xps = null;
					canvas3d = null; scene = null; tg = null;
					pointerGroup = null; selectGroup = null;
					overlayGroup = null; pipeGroup = null;
					navGroup = null; labelGroup = null;
					System.gc();
				}
			});
			// Runs last, once the canvas is in the frame and all data, appearances and flags are
			// ready.
			init3D();

		}
		catch (Exception e) {
			javax.swing.JOptionPane.showMessageDialog(null, "Error starting multieam, is Java3D installed?","DataVerse",
													  javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

  /*****************************************************************************************************************
  *
  * This sets up the 3D shapes and background etc. Needs to be called only once.
  */
  private void init3D()
  {
    // Builds the fixed parts of the universe once. Background and lights sit in scene outside tg,
    // so rotating the data never moves the lighting. createPipeGroup runs before the first
    // createSceneGraph, and the first view is stored for the home button.
    u = new SimpleUniverse(canvas3d);
    scene = new BranchGroup();
    scene.setCapability(BranchGroup.ALLOW_DETACH);
    scene.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

    FontExtrusion fontEx = new FontExtrusion(new Line2D.Double(0.0, 0.0, 0.01, 0.0));
    Font baseFont = new Font("sansserif", 8, 0);
    // Derived at size 1.0 so Text3D characters are about one unit tall, and each label's transform
    // scale sets its visible size.
    font3D = new Font3D(baseFont.deriveFont(1.0f), fontEx);

    Background background3D = new Background();
    background3D.setApplicationBounds(bounds);
    background3D.setColor(back3Dcol);
    scene.addChild(background3D);

    AmbientLight ambientLight = new AmbientLight(alColour);
    ambientLight.setInfluencingBounds(bounds);
    scene.addChild(ambientLight);

    // A single directional light shining along +x, slightly downward and toward +z, together with
    // the ambient light in the same colour.
    Vector3f dirVec = new Vector3f(0.5f, -0.25f, 0.2f);
    DirectionalLight dirLight = new DirectionalLight(alColour, dirVec);
    dirLight.setInfluencingBounds(bounds);
    scene.addChild(dirLight);
    createPipeGroup();

    tg.addChild(createSceneGraph());

    scene.addChild(tg);
    u.addBranchGraph(scene);

    ViewingPlatform ourView = u.getViewingPlatform();

    // Back clip of 100000 matches the bounds radius, so distant walls and seabed boxes are not cut
    // off.
    canvas3d.getView().setBackClipDistance(100000);
    if (dvCore.checkAntiAliasing()) canvas3d.getView().setSceneAntialiasingEnable(true);

    Transform3D locator = new Transform3D();
    locator.setTranslation(new Vector3f(0.0f, 20f, -20f));
    // lookAt builds a view matrix, and invert turns it into the platform transform. The eye sits
    // 2×sizeM up and back from the origin, looking at it, for example (0, 50, −50) when sizeM is
    // 25.
    locator.lookAt(new Point3d(0, 2.0 * sizeM, -2.0 * sizeM), new Point3d(0, 0, 0), new Vector3d(0, 1.0, 0));
    locator.invert();
    ourView.getViewPlatformTransform().setTransform(locator);

    OrbitBehavior orbit = new OrbitBehavior(canvas3d);
    orbit.setSchedulingBounds(bounds);
    // Zoom and pan speeds scale with sizeM/20, so a 25 m half-width moves 1.25 times faster than
    // the defaults.
    orbit.setZoomFactor(orbit.getZoomFactor() * sizeM / 20.0);
    orbit.setTransFactors(orbit.getTransXFactor() * sizeM / 20.0, orbit.getTransXFactor() * sizeM / 20.0);
    ourView.setViewPlatformBehavior(orbit);

    TransformGroup tgrp = ourView.getViewPlatformTransform();
    // Copy of the starting platform transform; the home button writes it back to undo orbiting and
    // view-point moves.
    initialTransform = new Transform3D();
    tgrp.getTransform(initialTransform);  // Store initial location.

    init3Ddone = true;  // Done this activity at least once.
  }

  /***************************************************************************************************************
  *
  * Adds a texture to the appearance given.
  */
  private void loadTexture(Appearance app, String fname)
  {
    // Loads a texture image from the system folder into the given appearance. When the file is
    // absent the appearance is left as it was, so the shape draws untextured.
    File fl = new File(dvCore.codebase + "system/" + fname);
    if (fl.exists())
    {
      TextureLoader loader = new TextureLoader(dvCore.codebase + "system/" + fname, this);
      Texture texture = loader.getTexture();
      TextureAttributes texAttributes = new TextureAttributes();
      app.setTextureAttributes(texAttributes);
      app.setTexture(texture);
    }
  }

  /**********************************************************************************************
  *
  * Load the actual multibeam data.
  */
  private void loadMultibeamData()
  {
    // Creates the primary set around centreE and centreN, picking the old text loader, the
    // Blueview loader or the binary loader, then sets the depth-jump mode, applies exclusions and
    // divots, and attaches the map wrappers. A second table name adds set 1 and turns on
    // comparisonMode. It also runs again on re-centre, replacing every set.
    boolean isBinary;	// Whether the data is in binary format.

    // Slot 0 is the primary set, slot 1 the optional secondary set, and slot 2 the difference set,
    // filled later by makeComparisonSet.
    mbeamData = new multibeam[3];
    mbeamData[0] = new multibeam(asset, mbeamTable, sizeM, centreE, centreN);
    isBinary = mbeamData[0].isBinaryFile();
    if (!isBinary)
      mbeamData[0].loadPointCloud();			// Load the old format of the data.
    else
    {  // New binary format, so load the binary file.
      String mbeamPath = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, mbeamData[0].getYear(), mbeamData[0].getTablename(), false);
      // Table names starting with "blueview_", in any case, use the Blueview loader; all other
      // binary tables use the point-cloud loader.
      if (mbeamTable.toLowerCase().startsWith("blueview_"))
        mbeamData[0].loadBlueView(mbeamPath);
      else 
      {
        // The mere presence of exclusions.csv in the event directory makes the loader use its fake
        // point cloud, for the later exclusion step.
        File exclusionFile = new File(dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, "", false) + "exclusions.csv");
        boolean fakeIt = exclusionFile.exists();
        int pointsLoaded = mbeamData[0].loadBinaryPointCloud(mbeamPath, fakeIt);     // Use a fake binary point cloud if exclusions exist.
        // −1 means the area holds more points than the loader allows. The window is disposed and
        // the method returns before isTerrain or set 1 are set.
        if(pointsLoaded ==-1) {                                    // Catch case where too many points found.        
          JOptionPane.showMessageDialog(this, "Error, more than " + mbeamData[0].getMaxPoints()
            + " points found. Try selecting a smaller area.", "DataVerse", JOptionPane.ERROR_MESSAGE);
          this.dispose();
          return;                                                  // Bailout now.
        }
      }
    }

    // Only two depth-jump settings are used, 300.0 and 0.18. callOverlayDialog switches between
    // the same two values when the z-jump option changes.
    if (zJumps)
      mbeamData[0].setDepthJump(300.0);   // Use this to force ZJumps.
    else
      mbeamData[0].setDepthJump(0.18);             // Use this to force no ZJumps.

    // An empty set is reported but loading continues, so the window still opens and drawing later
    // skips the surface because no points are found.
    if (mbeamData[0].getPointsFound() == 0) 
      JOptionPane.showMessageDialog(this, "Error, no data points loaded.", "DataVerse", JOptionPane.ERROR_MESSAGE);
    else 
    { 
      if (mbeamData[0].hasExclusions())   // Apply exclusions after data is loaded.
        mbeamData[0].applyExclusions();
      mbeamData[0].applyDivots();
    }

    mbeamData[0].setGoogleMap(GoogleMap);       // Needed for the surface rendering.
    mbeamData[0].setOSmap(osMap);

    if (mbeamData[0].getHasColour())   // Colour data so use it as default.
      displayMode = multibeam.displayModes.DataColour;

    // A second table makes the window a comparison view. Its loader is never given the exclusion
    // flag, and exclusions and divots are not applied to it.
    if (mbeamTable2 != null)      // We are comparing dual sites.
    {
      mbeamData[1] = new multibeam(asset, mbeamTable2, sizeM, centreE, centreN);
      isBinary = mbeamData[1].isBinaryFile();
      if (!isBinary)
        mbeamData[1].loadPointCloud();		// Load the old format of the ASCII data.
      else
      {  // New binary format, so load the binary file.
        String path = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, mbeamData[1].getYear(), mbeamData[1].getTablename(), false);
        if (mbeamTable2.toLowerCase().startsWith("blueview_"))
          mbeamData[1].loadBlueView(path);
        else
        {
          int pointsLoaded = mbeamData[1].loadBinaryPointCloud(path, false);
          if(pointsLoaded ==-1) {                                    // Catch case where too many points found.      
            JOptionPane.showMessageDialog(this, "Error, more than " + mbeamData[1].getMaxPoints()
              + " points found. Try selecting a smaller area.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            this.dispose();
            return;                                                // Bailout now.
          }
        }
      }
      mbeamData[1].setGoogleMap(GoogleMap);       // Needed for the surface rendering.
      mbeamData[1].setOSmap(osMap);

      comparisonMode = true;

      if (zJumps)
        mbeamData[1].setDepthJump(300.0);   // Use this to force ZJumps.
      else
        mbeamData[1].setDepthJump(0.18);             // Use this to force no ZJumps.
    }
    isTerrain = mbeamData[0].getIsTerrain();
  }

  /***************************************************************************************************************
  * 
  * Create the comparison set of data, using both of the others.
  * 
  */
  private void makeComparisonSet()
  {
    // Builds the difference surface into the fresh multibeam that the caller must first store in
    // mbeamData[2], using the current de, dn and dangle. primaryFirst picks which set is the base,
    // and the map wrappers are then attached so map display works for it.
    if (primaryFirst)
      mbeamData[2].createComparison(mbeamData[0], mbeamData[1], de, dn, dangle);    // Primary is the first set.
    else
      mbeamData[2].createComparison(mbeamData[1], mbeamData[0], de, dn, dangle);
      
    mbeamData[2].setGoogleMap(GoogleMap);       // Needed for the surface rendering.
    mbeamData[2].setOSmap(osMap);
  }

  /*****************************************************************************************************************
  *
  * Create the BranchGroup with all the 3D shapes in it.
  */
  private BranchGroup createSceneGraph()
  {
    // Builds a new objRoot for the active set with the surface or points, pipelines or navigation,
    // scale bar, flags and fog. It adds textures and structure models straight to tg. barDepth is
    // 2 m plus half the depth range, so a 20 to 30 m range gives 7.
    float barDepth = (float) (2.0 + (mbeamData[activeSet].getMaxDepth() - mbeamData[activeSet].getMinDepth()) / 2.0);
    objRoot = null;
    System.gc();
    objRoot = new BranchGroup();
    objRoot.setCapability(BranchGroup.ALLOW_DETACH);
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

    // Markers chained to the old objRoot are gone after a rebuild, so the next pole must not draw
    // a joining line.
    lastMarker = null;
    // Clearing these references forces each rebuild to recreate the groups. A group from the
    // previous objRoot could not join the new one.
    overlayGroup = null;      // Destroy what was made previously.
    pipeGroup = null;      // Destroy what was made previously.
    navGroup = null;

    // Runs first so navGroup exists when the pipe-or-navigation choice below needs it.
    createEventNav();		  // Create the nav line for the Events.
    if (mbeamData[activeSet].getPointsFound() > 0)
    {
      if (solidModelChk.isSelected())
      {  // Show in a solid Model.
        multibeam.displayModes mode = displayMode;
        // While a map image is still loading on its thread, the surface is drawn in false colour
        // so it never asks the map wrapper for an image that is not ready.
        if (mapLoading)
          mode = multibeam.displayModes.FalseColour;   // Override this for map.
        BranchGroup surfaceGroup = mbeamData[activeSet].createShadedSurface(mode, showTextures);
        objRoot.addChild(surfaceGroup);
        surfaceGroup = null;
      }
      else
      {  // Simple points are wanted.
        BranchGroup pointsGroup = mbeamData[activeSet].createSinglePoints(displayMode);
        objRoot.addChild(pointsGroup);
        pointsGroup = null;
      }
    }

    if (showPipe)
    {
      // pipeGroup was nulled above, so with pipes on it is rebuilt on each rebuild, from cross
      // profiles when any are loaded and from events otherwise.
      if (pipeGroup == null)
      {  // Create the pipeline resource.
        if (xps != null)
          createPipelinesFromXPs();
        else
          createPipelinesFromEvents();
      }
      objRoot.addChild(pipeGroup);
    }
    else
      objRoot.addChild(navGroup);	// Otherwise show the NavLine.

    // Blueview data always gets a scale bar. With no points the bar lies flat at height 0 instead
    // of at barDepth.
    if(showScale || mbeamData[activeSet].getIsBlueview()) 
    {	if (overlayGroup == null) 
      {	if (mbeamData[activeSet].numPoints() > 0)
        createScaleBar(barDepth);	    // Make and display the scale bar.
      else
        createScaleBar(0.0f);		          // No data, display a flat bar.
      }
      objRoot.addChild(overlayGroup);
    }

    // Flags go into labelGroup under objRoot. Textures go under tg and draw only events not
    // already shown as flags.
    createEventFlags(barDepth);	            // Create a flag at each survey event.
    if(showTextures)
      createTextures(barDepth);               // Create the wall textures.

    // Add the structures. Load only what's needed.
    if (structEvents != null) 
    {
      for (int lp = 0; lp < structEvents.size(); lp++) 
      {
        event evt = structEvents.elementAt(lp);
        // East offset is reversed (centre minus event) to match the scene's x axis. Only events
        // within sizeM of the centre on both axes are placed.
        double evtE = centreE - evt.e;          // The offsets.
        double evtN = evt.n - centreN;
        if (Math.abs(evtE) < sizeM && Math.abs(evtN) < sizeM) 
        { 
          double depth = getAnyDepth(evt.e, evt.n);
          // Where no data point lies nearby, the model sits 1 m below the scale-bar height. A
          // non-zero bathy on the event then overrides either value.
          if (depth < -1000.0)
            depth = barDepth - 1.0f;
          
          if (evt.bathy != 0 )    // Overriding manually created events to get exactly the right bathy.
            depth = evt.bathy;

          BranchGroup structGroup = null;
          BranchGroup shape = null;
          Bounds bounds = null;
          // structures is indexed like structEvents. A cached group from an earlier rebuild is
          // reused, and a missing or null entry sends control to the build path in the catch
          // block.
          try
          {
            // The cache is read at the same index as the event. When there is no entry, or it
            // is empty, the exception falls through to building the structure.
            structGroup = structures.elementAt(lp);
            if (structGroup == null) throw new IllegalStateException();
          }
          catch (Exception ex)
          { 
            try 
            {
              String dshName = "";
              Double heading = 0.0, depthOffset = 0.0;
              Integer year = 2018;   // A default.
              // The text after "DATASHEET: " (11 characters) holds "; "-separated items in any
              // order. The two digits before ".dsh" give the year, so a name ending "_19.dsh"
              // means 2019. HDG and DEPTH values start 4 and 6 characters into their item.
              String[] parts = evt.comments.substring(11).trim().split("; "); // Items may come in any order.

              for(int part = 0; part < parts.length; part++)
              {
                if(parts[part].contains("dsh")) 
                {
                  dshName = parts[part];
                  int posn = dshName.indexOf(".dsh");
                  year = new Integer(dshName.substring(posn - 2, posn)).intValue() + 2000;  // Add 2000 to get the year.
                }
                else if(parts[part].contains("HDG"))
                   heading = new Double(parts[part].substring(4));
                else if(parts[part].contains("DEPTH"))
                  depthOffset = new Double(parts[part].substring(6));
              }
              
              dshList.addYear(year);      // Add this year's datasheets if not done already.
              dataSheet dsh = dshList.getDatasheet(dshName);
              structGroup = new BranchGroup();
              structGroup.setCapability(BranchGroup.ALLOW_DETACH);
              structGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
              // Only datasheets marked for 3D screens are built. For other sheets structGroup
              // stays an empty group that is added but not cached.
              if (dsh != null && dsh.is3DScreen()) 
              {            
                // Find out if it's been loaded previously.
                model3D model = findShape(dsh.picname);    
                // Each file type is loaded once and remembered through findShape. Later events
                // clone the stored tree instead of reading the file again.
                if (model == null)        // Not loaded yet, so load it.
                {
                  BranchGroup modelShape = null;
                  if (dsh.picname.endsWith("stl"))
                    modelShape = createSTLshape(dsh);
                  else if (dsh.picname.endsWith("obj"))
                    modelShape = createOBJshape(dsh);
                  else if (dsh.picname.endsWith("x3d"))
                    modelShape = createX3Dshape(dsh);
                  else if (dsh.picname.endsWith("dvs"))  // Compressed .dsh screen.
                  {
                    model = new model3D(modelShape, dsh.picname);
                    models.addElement(model);        
                  }
                  else 
                    dvCore.logger.severe("Don't know how to load " + dsh.picname);
                  
                  // The label-carrying copy is made from the freshly loaded tree. Label failures
                  // are only printed, so the structure is still placed without labels.
                  try {
                  if (modelShape != null) 
                  {
                    shape = (BranchGroup) modelShape.cloneTree(false);
                    add3dLabels(dsh, shape);
                  }
                  }  
                  catch(Exception ee)
                  {
                    ee.printStackTrace();     // A catch for an intermittent fault.
                  }
                } 
                else
                  shape = (BranchGroup) model.shape.cloneTree(false);
                                  
				        Transform3D t3d = new Transform3D();
                Transform3D temp = new Transform3D();
                TransformGroup shapeTransform = new TransformGroup(t3d);	
                // The model's vertical is its Z axis, so rotX(−π/2) turns it upright, and the
                // heading rotation about that axis is multiplied on afterwards. A heading of 90
                // turns it −90° about its own vertical.
                t3d.rotX(-Math.PI / 2);		// Bring Z to the vertical where Y usually is.
                
                // TODO check if this is the actual heading of the structure. 
                temp.rotZ(-heading * Math.PI / 180.0);     // Left-rotate if need be.
                t3d.mul(temp);	 
                
			          // Bounds are read in the model's own axes, so pt.z is its lowest point. dZ
			          // puts that point on the seabed less depthOffset: with first depth 10, depth
			          // 25 and pt.z −2, dZ is −13 and the base lands at the seabed height −15.
			          bounds = shape.getBounds();
			          BoundingBox bb = new BoundingBox(bounds);
			          Point3d pt = new Point3d();
			          bb.getLower(pt);  // Load the lower coordinates.
			          double dZ = mbeamData[activeSet].getFirstDepth() - depth - pt.z - depthOffset;  // Sometimes the object is below.                                
                t3d.setTranslation(new Vector3f((float) evtE, (float) dZ, (float) evtN));  // Translate as a whole.
				        shapeTransform.setTransform(t3d);
				        shapeTransform.addChild(shape);
				        structGroup.addChild(shapeTransform);
                
				        // Now check if we're half out of the water and need a cylinder.
				        bb.getUpper(pt);  // Load the upper coordinates.
			          // If the model's top reaches above the first-depth level, a thin 15 m sea
			          // disc is added at that level around it.
			          if (mbeamData[activeSet].getFirstDepth() - pt.z + depthOffset < 0.0)
				        {	// Need to add a depth cylinder
				          Cylinder seaLevel = new Cylinder(15.0f, 0.05f);
				          seaLevel.setAppearance(appSea);
				          Transform3D t3db3 = new Transform3D();
				          TransformGroup seaTG = new TransformGroup(t3db3);
				          seaTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
				          seaTG.clearCapability(TransformGroup.ALLOW_PICKABLE_READ);
				          seaTG.clearCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
				          t3db3.setTranslation(new Vector3f((float) evtE, (float) mbeamData[activeSet].getFirstDepth(), (float) evtN));
				          seaTG.setTransform(t3db3);
				          seaTG.addChild(seaLevel);
				          structGroup.addChild(seaTG);
				        }
                structGroup.compile();
                // setSize pads with nulls so the cache can be written at the event's own index
                // even when earlier entries were never built.
                if (structures.size() <= lp) structures.setSize(lp + 1);
                structures.set(lp, structGroup);  // Keep a reference.
              }
            }
            catch (Exception ex2)
            {
              // A failed build still yields an empty group so the loop can carry on; the failure
              // is logged and not cached, so it is tried again on the next rebuild.
              structGroup = new BranchGroup();
              structGroup.setCapability(BranchGroup.ALLOW_DETACH);
              structGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
              dvCore.logger.severe("Error loading " + evt.comments);
              ex2.printStackTrace();   // debug purposes only.
            }
          }
          // Structures are attached to tg, not objRoot, so the rotate and tilt transforms apply to
          // them and updateScene's removeAllChildren detaches them before a rebuild.
          if (structGroup != null)
            tg.addChild(structGroup);                    // Add it to the view.     
        }
      }
    }

	  objRoot.setCapability(BranchGroup.ALLOW_DETACH);

	  if (showTextures) 
    {   // Apply fog, so distant / deep images fade out.
      // Fog only in textured mode, fading from 150 m to full at 900 m in the light colour, so far
      // or deep objects blend away.
      fog = new LinearFog();
      fog.setColor(alColour);
      fog.setFrontDistance(150.0);
      fog.setBackDistance(900.0);
      fog.setCapability(LinearFog.ALLOW_COLOR_WRITE);
      fog.setCapability(LinearFog.ALLOW_DISTANCE_WRITE);
      fog.setInfluencingBounds(this.bounds);
      objRoot.addChild(fog);
	  }

    // Compiled before the caller attaches it; later changes rely on the capabilities set at the
    // top of this method.
    objRoot.compile();
    System.gc();
    return objRoot;
  }

  /******************************************************************************
  *
  * Get a depth for the given Eastings and Northings, trying nearby points if need be.
  */
  private double getAnyDepth(double e, double n)
  {
    // Returns the active set's depth at (e, n), or if that is missing, at 10 m east, 10 m south,
    // 10 m north and 10 m west in that order. The first value above −1000 wins, and if none is
    // found the missing-data value comes back unchanged.
    double depth = mbeamData[activeSet].getENdepth(e, n);
    if (depth < -1000.0) 
    { // Not found, try points around it.
      depth = mbeamData[activeSet].getENdepth(e + 10.0, n);
      if (depth < -1000.0) 
      {
        depth = mbeamData[activeSet].getENdepth(e, n - 10.0);
        if (depth < -1000.0) 
        {
          depth = mbeamData[activeSet].getENdepth(e, n + 10.0);
          if (depth < -1000.0) 
          {
            depth = mbeamData[activeSet].getENdepth(e - 10.0, n);
          }
        }
      }
    }
    return depth;
  }   // getAnyDepth().
	
	// Add pipeline textures and bag positions on seabed,
	// and the seabed itself, sea surface and surrounding sides
    private void createTextures( float barDepth){
    	//find extreme depths from seabed
    	event startEvt=null, pairStart=null, prevPairStart=null;
    	// Adds sand, sea surface and four sea walls, then draws textured strips for protection
    	// sections and grout bags from the event lists into a new textureGroup on tg. One pass
    	// over each list handles non-bag sections and a second handles bags.
    	eventList elist;
    	ecode code;
    	String str;
    	boolean isDump=false;

    	// Textured sections are drawn when their end event lies within sizeM plus a 20 m margin of
    	// the centre.
    	double minN = centreN - (sizeM+20);
		double minE = centreE - (sizeM+20);
		double maxN = centreN + sizeM+20;
		double maxE = centreE + sizeM+20;
    	
    	// depth is how far the deepest primary point lies below the first depth; the sand box is
    	// placed there. The walls reach half the first depth above it.
    	float firstDepth = (float) mbeamData[activeSet].getFirstDepth();
    	float depth = (float) (mbeamData[0].getMaxDepth()-firstDepth);
    	float sideDepth = depth+firstDepth/2;
    	
    	textureGroup = new BranchGroup();
    	textureGroup.setCapability(BranchGroup.ALLOW_DETACH);
  		textureGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
  		
  		//Create seabed base
 		Box baseSea = new Box(5000, 0.1f, 5000, appSand);
 		Transform3D t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(0f, -depth, 0f ));
 		TransformGroup tgb = new TransformGroup(t3d);
 		tgb.addChild(baseSea);
 		textureGroup.addChild(tgb);
 		dvCore.logger.fine("seabed at "+barDepth+ " "+depth);

    	Box Sea = new Box(5000, 0.1f, 5000, appSea);
 		t3d = new Transform3D();
 		// The sea surface, kept above the home eye (2*sizeM up and back) as it orbits, or it hides the seabed.
 		t3d.setTranslation(new Vector3f(0f, Math.max(firstDepth, 3 * (float) sizeM), 0f ));
 		TransformGroup seaG = new TransformGroup(t3d);
 		seaG.addChild(Sea);
 		textureGroup.addChild(seaG);
 		
 		//add sea on sides
 		Box seaEnd = new Box(5000, sideDepth, 1 , appSea);
 		t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(0f, sideDepth-2, 5000 ));
 		TransformGroup end1 = new TransformGroup(t3d);
 		end1.addChild(seaEnd);
 		textureGroup.addChild(end1);
 		
 		Box seaEnd2 = new Box(5000, sideDepth, 1 , appSea);
 		t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(0f, sideDepth-2, -5000 ));
 		TransformGroup end2 = new TransformGroup(t3d);
 		end2.addChild(seaEnd2);
 		textureGroup.addChild(end2);
 		
 		Box seaEnd3 = new Box( 1,sideDepth,5000 ,appSea);
 		t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(5000, sideDepth-2, 0f ));
 		TransformGroup end3 = new TransformGroup(t3d);
 		end3.addChild(seaEnd3);
 		textureGroup.addChild(end3);
 		
 		Box seaEnd4 = new Box( 1, sideDepth,5000, appSea);
 		t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(-5000,sideDepth-2, 0f ));
 		TransformGroup end4 = new TransformGroup(t3d);
 		end4.addChild(seaEnd4);
 		textureGroup.addChild(end4);
 		
 		// now add pipe textures
 		for(int evts=0;events!=null&&evts<events.size();evts++){
 			elist = events.elementAt(evts);
 			if(elist.getFileType() != eventList.ftype.Shapefile){
 				startEvt=null;
 				pairStart = null;
 				float endWidth=2.5f;
 				float lastWidth=2.5f;
 				for (int lp=0;lp<elist.events.size(); lp++){
					event evt = elist.item(lp);
					code = evt.code;
					str = code.longName().toLowerCase();
					float dimy = evt.dimy;
					if(!code.isDamage() && !code.isDebris() && !code.isSpan() && 
							(!code.isStabilisation() || (!code.isEnd() && !code.isStart()))){
						dimy=0;
						if(code.isStabilisation() && code.isContinuing()) dimy = evt.dimy;
						code = eCodes.getCode(0);
						str="";
					}

					//use texture uses code, long name and width, and other limits
					if((code.hasTexture() || code.isNavMarker()) && !str.contains("bag")){ //bags separate
						// A start opens a section. Its width comes from dimy, defaults to 2.5 m
						// and is cut to 5 when over 40. An open section is remembered in
						// prevPairStart so a nested section can hand back to it.
						if(code.isStart()) {
							if(startEvt!= null) prevPairStart = startEvt;
							
							isDump = code.longName().toLowerCase().contains("dump");
							
							startEvt = evt;
							pairStart = evt;
							endWidth=2.5f;
							lastWidth=2.5f;
							if(dimy != 0) endWidth = lastWidth = dimy;
							if(endWidth >40) endWidth =lastWidth =5;
						}
						else { //add texture for this section for start and end
								// A continuing, end or navigation-marker event closes the strip
								// from startEvt to here. The texture is chosen by the long name of
								// the section's start event, falling back to mattress.
								if(startEvt!= null && (code.isEnd() || code.isContinuing() || code.isNavMarker())){
									
									if(dimy != 0) endWidth = dimy;
									if(endWidth >40) endWidth =5; 
									str = pairStart.code.longName().toLowerCase();
									Appearance appearance;
									if(str.contains("gravel")) appearance = appGraveldump;
									else if(str.contains("rock")) appearance = appRock;
									else if(str.contains("grout") || str.contains("sand")) appearance = appGroutbag;
									else appearance = appMattress;
									//check in area
									if(dvCore.inRange(evt.e,minE,maxE ) && dvCore.inRange(evt.n,minN,maxN)){
										// Missing depths (0) are borrowed from the other end, then
										// from the start events. Values over 990 are taken as
										// errors and replaced by the first depth. Any zero left is
										// sampled from the grid and written back into the event's
										// bathy.
										float startDepth = startEvt.bathy;
										float endDepth = evt.bathy;
										if(startDepth == 0) startDepth = endDepth;
										if(endDepth == 0) endDepth = startDepth;
										if(startDepth == 0) startDepth = startEvt.bathy;
										if(endDepth == 0) endDepth = startEvt.bathy;
										if(startDepth == 0) startDepth = pairStart.bathy;
										if(endDepth == 0) endDepth = pairStart.bathy;
										if(startDepth > 990) startDepth =firstDepth;
										if(endDepth > 990) 	 endDepth = firstDepth;//error
										if(startDepth == 0) startDepth = startEvt.bathy = (float) mbeamData[activeSet].getENdepth(startEvt.e, startEvt.n);
										if(endDepth == 0) endDepth = evt.bathy = (float) mbeamData[activeSet].getENdepth(evt.e, evt.n);
										float depthAdjust;
										// Dumps sit 0.4 m above the seabed and other textures 0.2
										// m. lengthAdd stretches each strip by 15% of the wider
										// end, 0.375 m for a 2.5 m width, so neighbours overlap.
										if(isDump) depthAdjust = .4f;
										else depthAdjust = .2f;
										float lengthAdd  = .15f*lastWidth;
										if(endWidth>lastWidth)lengthAdd  = .15f*endWidth;
										
										if(lastWidth >0 && endWidth >0)addTexture(textureGroup,startEvt.e,startEvt.n,
												startDepth,lastWidth,evt.e,evt.n,endDepth,endWidth, depthAdjust,lengthAdd,appearance,isDump);
									}
									// At an end, a section opened before the current one becomes
									// active again from this point with its own width; otherwise
									// no section is open until the next start.
									if(code.isEnd()){
										if(prevPairStart != null){
											pairStart = prevPairStart;
											prevPairStart = null;
											startEvt = evt;
											dimy = pairStart.dimy;
											endWidth=2.5f;
											lastWidth=2.5f;
											if(dimy != 0) endWidth = lastWidth = dimy;
											if(endWidth >40) endWidth =lastWidth =5;
										}
										else startEvt = null;
									}
									else startEvt = evt;
									lastWidth = endWidth;
								}
						}
					}
				}//for each lp
 			}//shapefile
 		
 		startEvt=null;
		pairStart = null;
		float endWidth=2.5f;
		float lastWidth=2.5f;
		// The second pass repeats the walk for grout bags only, chained by bag starts. Its strips
		// always use appGroutbag at 0.25 m above the seabed.
		for (int lp=0;lp<events.elementAt(evts).events.size(); lp++){
			if(elist.getFileType() != eventList.ftype.Shapefile){
				event evt = events.elementAt(evts).item(lp);
				code = evt.code;
				str = code.longName().toLowerCase();

				if(code.hasTexture() || code.isNavMarker() ){
					if(code.isStart()){
						if(str.contains("bag")){
							startEvt = evt;
							pairStart = evt;
							endWidth=2.5f;
							lastWidth=2.5f;
							if(evt.dimy != 0) endWidth = lastWidth = evt.dimy;
							if(endWidth >40) endWidth =lastWidth =5;		
						}
					}
					else{ //add texture for this section for start and end
							if(startEvt!= null && (code.isEnd() || code.isContinuing() || code.isNavMarker())){
								//use texture use code, long name and width, and other limits
								if(str.contains("bag")){
									
									if(evt.dimy != 0) endWidth = evt.dimy;
									if(endWidth >40) endWidth =5;
																		
									//check in area
									if(dvCore.inRange(evt.e,minE,maxE ) && dvCore.inRange(evt.n,minN,maxN)){
										
										float startDepth = startEvt.bathy;
										float endDepth = evt.bathy;
										if(startDepth == 0) startDepth = endDepth;
										if(endDepth == 0) endDepth = startDepth;
										if(startDepth == 0) startDepth = startEvt.bathy;
										if(endDepth == 0) endDepth = startEvt.bathy;
										if(startDepth == 0) startDepth = pairStart.bathy;
										if(endDepth == 0) endDepth = pairStart.bathy;
										if(startDepth > 990) startDepth =firstDepth;
										if(endDepth > 990) 	 endDepth = firstDepth;//error
										//add texture
										addTexture(textureGroup,startEvt.e,startEvt.n,
												startDepth,lastWidth,evt.e,evt.n,endDepth,endWidth,.25f,0f,appGroutbag,false);
									}
									if(code.isEnd()) startEvt = null;
									else startEvt = evt;
									lastWidth = endWidth;
								}
							}
							else if(str.contains("bag") && code.getTer().equals("-1")){
								if(dvCore.inRange(evt.e,minE,maxE ) && dvCore.inRange(evt.n,minN,maxN)){
									//just a bag position, start and finish offset along the heading
									float length = evt.dimx;
									float width = 3f;
									if(length < 1) length = 1;
									if(evt.dimy != 0) width = evt.dimy;
									if(width >40) width =5;
									double heading = elist.getHeading(lp);
									Point3f pta = new Point3f(0,0, length/2);
									pta = models3D.rotate2D(pta,heading);
									
									float startDepth = evt.bathy;
									if(startDepth > 990) startDepth =firstDepth;
									addTexture(textureGroup,evt.e+pta.x,evt.n-pta.z, // length of bag offset
											startDepth,width,evt.e-pta.x, //point offset in other direction
											evt.n+pta.z,startDepth,width,.3f,0f,appGroutbag,false);
								}
							}
					}
				}
			}//shapefile
		}//for each lp
	 }//for this list of events
 		// Attached to tg, not objRoot; updateEvents removes it from tg before building a new one.
 		textureGroup.compile();
 		tg.addChild(textureGroup);
    }
    
    // Add in texture along line with appropriate depths
    private void addTexture(BranchGroup bg, double e1, double n1, float bathy1, float width1, 
    		double e2, double n2, float bathy2, float width2, float depthAdjust, float lengthAdd,
    		Appearance appearance,boolean isDump){
    	
        // Draws one textured strip between two points as three quads: a top of the given
        // half-widths and two side flaps that drop 1 m outwards. Strips longer than 32 m are
        // skipped. Depths come from the event values or the grid, and the strip is added to the
        // shared textureGroup.
        double de = e2-e1,  dn = n2-n1;
        float length  = (float) Math.sqrt(de*de+dn*dn) + lengthAdd;
        if(length > 32f) {
        	System.out.println("length over "+length+" "+e1+" "+n1);
        	return;
        }
        
        float sideWidth1=.7f, sideWidth2=.7f, leng2=length/2f;
        // Midpoint of the strip in scene coordinates, with east reversed as elsewhere.
        float cE = (float) (centreE-(e1+e2)/2.0);
        float cN = (float) ((n1+n2)/2.0-centreN);
        float depth1,depth2;
        // With event bathy preferred the given depths are used. Otherwise the grid is sampled,
        // falling back to the given depth where the grid has no value.
        if(useEventBathy ) {
        	depth1 = bathy1;
        	depth2 = bathy2;
        }
        else {
        	depth1 = (float) mbeamData[activeSet].getENdepth(e1, n1);
        	if(depth1 < -100000) depth1 = bathy1;
        	depth2 = (float) mbeamData[activeSet].getENdepth(e2, n2);
        	if(depth2 < -100000) depth2 = bathy2;
        }
        
        //adjust for ends getting too wide
    	float width2b = width1/2, width1b = width2/2;
        if(width1 > 1.5 || width2 > 1.5){
        	width2b =  (width1-1)/2;
        	width1b =  (width2-1)/2;
        }
        //but if dump textures double wide anyway
 		if(isDump) {
 			width2b = width1/4;
 			width1b = width2/4;
 			sideWidth1 = width1b+1.1f;
 			sideWidth2 = width2b+1.1f;
 		}
 		
 		// The strip is built from its centre, half-length and angle, not from the order of its
 		// points; the swap pairs each depth with the end where it belongs.
 		if(e1 < e2) {
 			float d = depth2;
			depth2 = depth1;
			depth1 = d;
 		}
 		
        // Converts depths to scene heights, first depth minus depth, then lifts them by
        // depthAdjust.
        depth1=  (float) (mbeamData[activeSet].getFirstDepth()-depth1) + depthAdjust;
        depth2=  (float) (mbeamData[activeSet].getFirstDepth()-depth2) + depthAdjust;
        // A strip running straight north-south (de = 0) uses a right angle; otherwise the angle
        // comes from the slope of the segment.
        double northAngle = Math.PI/2;
        if(de != 0) northAngle = -Math.atan(dn/de);

        Point3f pta = new Point3f(-leng2,depth1-1f,width1b+sideWidth1);
        pta = models3D.rotate2D(pta,northAngle);
        pta.x += cE;
        pta.z += cN;

        Point3f ptb =  new Point3f(leng2,depth2-1f,width2b+sideWidth2);
        ptb = models3D.rotate2D(ptb,northAngle);
        ptb.x += cE;
        ptb.z += cN;
 		
        Point3f pt1 =  new Point3f(-leng2,depth1,width1b);
        pt1 = models3D.rotate2D(pt1,northAngle);
        pt1.x += cE;
        pt1.z += cN;
        Point3f pt2 = new Point3f(leng2,depth2,width2b);
        pt2 = models3D.rotate2D(pt2,northAngle);
        pt2.x += cE;
        pt2.z += cN;
        Point3f pt3 =  new Point3f(leng2,depth2,-width2b);
        pt3 = models3D.rotate2D(pt3,northAngle);
        pt3.x += cE;
        pt3.z += cN;
        Point3f pt4 = new Point3f(-leng2,depth1,-width1b);
        pt4 = models3D.rotate2D(pt4,northAngle);
        pt4.x += cE;
        pt4.z += cN;
        
        Point3f ptc =  new Point3f(leng2,depth2-1,-(width2b+sideWidth2));
        ptc = models3D.rotate2D(ptc,northAngle);
        ptc.x += cE;
        ptc.z += cN;
        Point3f ptd =  new Point3f(-leng2,depth1-1,-(width1b+sideWidth1));
        ptd = models3D.rotate2D(ptd,northAngle);
        ptd.x += cE;
        ptd.z += cN;
        
        // Twelve vertices make three quads in order: one flap, the top, and the other flap,
        // sharing edge points.
        QuadArray plane = new QuadArray(12, QuadArray.COORDINATES |
        		QuadArray.TEXTURE_COORDINATE_2);
        TexCoord2f q = new TexCoord2f();
        
        plane.setCoordinate(0, pta);
        plane.setCoordinate(1, ptb);
        plane.setCoordinate(2, pt2);
        plane.setCoordinate(3, pt1);
        plane.setCoordinate(4, pt1);
        plane.setCoordinate(5, pt2);
        plane.setCoordinate(6, pt3);
        plane.setCoordinate(7, pt4);
        plane.setCoordinate(8, pt4);
        plane.setCoordinate(9, pt3);
        plane.setCoordinate(10, ptc);
        plane.setCoordinate(11, ptd);

//		Default texture divided into 3 strips
        float textureSize = 3f;
        float texureLength = length/textureSize;
        float texureWidthA = 2f/textureSize;
        float texureWidthB = (width1+(textureSize-1))/textureSize;
        float texureWidthC = (width1+2*(textureSize-1))/textureSize;
        if(isDump){//Make bigger
        	texureWidthA = (textureSize+1)/textureSize;
            texureWidthB = (width1/2+2*(textureSize-1))/textureSize;
            texureWidthC = (width1/2+4*(textureSize-1))/textureSize;
        }
		q.set(0f, texureLength);
		plane.setTextureCoordinate ( 0,  0,  q );
		q.set(0f, 0f);
		plane.setTextureCoordinate ( 0,  1,  q );
		q.set(texureWidthA, 0f);
		plane.setTextureCoordinate ( 0,  2,  q );
		q.set(texureWidthA, texureLength);
		plane.setTextureCoordinate ( 0,  3,  q );
		q.set(texureWidthA, texureLength);
		plane.setTextureCoordinate ( 0,  4,  q );
		q.set(texureWidthA, 0f);
		plane.setTextureCoordinate ( 0,  5,  q );
		q.set(texureWidthB, 0f);
		plane.setTextureCoordinate ( 0,  6,  q );
		q.set(texureWidthB, texureLength);
		plane.setTextureCoordinate ( 0,  7,  q );	
		q.set(texureWidthB, 0f);
		plane.setTextureCoordinate ( 0,  8,  q );
		q.set(texureWidthB, texureLength);
		plane.setTextureCoordinate ( 0,  9,  q );
		q.set(texureWidthC, texureLength);
		plane.setTextureCoordinate ( 0,  10,  q );
		q.set(texureWidthC, 0f);
		plane.setTextureCoordinate ( 0,  11,  q );		
        Shape3D planeObj = new Shape3D(plane, appearance);
        textureGroup.addChild(planeObj);
    }    

  /**
   * Adds markers to labelGroup for each enabled event inside the ±sizeM square. Wind turbines and
   * substations become models, 3D_STRUCTURE and PROT_STRUCT comments build structures, and other
   * events get a vertical line with a facing text label. When textures are on, events whose code
   * has a texture are left to createTextures.
   */
  private void createEventFlags(float barDepth)
  {
    int evts, elp;
    double depth, depthLAT;
    boolean finerGrid = (mbeamData[activeSet].getGridCellSize() > 10);

    if (events == null)
      return;

    labelGroup = new BranchGroup();
    labelGroup.setCapability(BranchGroup.ALLOW_DETACH);
    labelGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

    // Create line between seabed and flag
    double       labelScale = 0.55*sizeM/100.0, depthMod = 0.15;
    Point3f[]    linePts = new Point3f[2];
    LineArray    line = new LineArray(2, LineArray.COORDINATES);

    if (isTerrain)
    {
      depthMod = 2.0;
      if (finerGrid)
        depthMod = 7.5;
    }

    for (evts=0; evts<events.size(); evts++)
    {
      eventList elist = events.get(evts);
      float topMarkerDepth=0;

      for (elp=0; elp<elist.events.size(); elp++)
      {
        event evt = elist.item(elp);
        double evtE = centreE - evt.e, evtN = evt.n - centreN;

        if ((Math.abs(evtE) < sizeM) && (Math.abs(evtN) < sizeM) &&
            (isEnabled(evt.code)) && (!showTextures || !evt.code.hasTexture()))
        {
          depthLAT = getAnyDepth(evt.e, evt.n);

          // Where no nearby depth exists, the marker is drawn 1 m under the scale bar and a 25 m
          // depth is used for the turbine and substation models.
          if (depthLAT < -1000)
          {
            depthLAT  = 25;
            depth     = barDepth - 1;
          }
          else
            depth = mbeamData[activeSet].getFirstDepth() - depthLAT + depthMod;

          if (isTerrain)
          {
            // The label top sits above the seabed marker by 3% of sizeM, or for terrain by 1% of
            // sizeM plus depthMod again; terrain label scale is capped at 20.
            topMarkerDepth = (float)(depth + 5.0*sizeM/500.0 + depthMod);
            if (labelScale > 20.0)
              labelScale = 20.0;
          }
          else
            topMarkerDepth = (float)(depth + 3.0*sizeM/100.0 + depthMod);

          String eName = evt.code.name3D().toLowerCase();
          boolean hasLabel = evt.comments != null && evt.comments.startsWith("LABEL:");
          String nameLabel=null;

          // Turbine size depends on the code name: large turbines are 100 m with 40 m blades,
          // "small" ones 40 m with 30 m blades and no gravel. Monopiles also skip gravel. A
          // "LABEL:" comment becomes the label.
          if (eName.contains("wind turbine"))
          {
            String comment=null;
            boolean monoPile = eName.contains("monopile"), small = eName.contains("small");

            if (hasLabel)      // Custom flag label?
              comment = evt.comments.substring(6).trim();

            double     height = 100, blade = 40;
            boolean    gravel = !monoPile;

            if (small)
            {
              height = 40;
              blade = 30;
              gravel = false;
            }
            drawWindTurbine(evtE, evtN, depth, depthLAT, height, blade, comment, gravel, monoPile);
          }
          else
            if (eName.contains("substation"))
            {
              String comment=null;

              if (hasLabel)      // Custom flag label?
                comment = evt.comments.substring(6).trim();
              // Substations are skipped on terrain data.
              if (!isTerrain)
                drawSubstation(evtE, evtN, depth, depthLAT, comment);
            }
            else
              if (evt.comments != null && evt.comments.startsWith("3D_STRUCTURE:"))  // Comment defines the 3D structure parameters
              {
                Float heading = 0F;
                String filename = dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, 0, "",true);
                // The text after "3D_STRUCTURE: " holds "; "-separated HDG, MODEL and NAME items.
                // MODEL names a file in the drawings directory; a file that will not load shows an
                // error and skips only this event.
                String[] parts = evt.comments.substring(14).trim().split("; ");

                for (int part=0; part<parts.length; part++)
                 {
                  if (parts[part].contains("HDG"))
                    heading = new Float(parts[part].substring(4));
                  else if (parts[part].contains("MODEL"))
                    filename += parts[part].substring(6);
                  else if (parts[part].contains("NAME"))
                    nameLabel = parts[part].substring(5);
                 }

                double depth3D = depth;

                // A non-zero event bathy sets the model height from the first depth instead of the
                // sampled seabed.
                if (evt.bathy != 0.0f)
                  depth3D = mbeamData[activeSet].getFirstDepth() - evt.bathy;

                Point3f centre = new Point3f((float)evtE, (float)evtN, (float)depth3D);
                data.models3D model = new data.models3D();
                boolean ok = model.load(filename, nameLabel);

                if (!ok)
                {
                  JOptionPane.showMessageDialog(this, "Error loading 3D model "+filename, "DataVerse", JOptionPane.ERROR_MESSAGE);
                  continue;
                }
                labelGroup.addChild(model.create3dStructure(centre, depth, heading));
              }
              else
                if (evt.comments != null && evt.comments.startsWith("PROT_STRUCT:"))  // Frame of cylinders from a wide base to a narrower top
                {
                  Float height = 5F, seabedOffset = 0F, heading = 0F;
                  Float dimX = 3F, dimY = 3F;
                  // The PROT_STRUCT items are lower-cased before parsing. Defaults are a 3 by 3 m
                  // base, 5 m high, no seabed offset and no heading.
                  String[] parts = evt.comments.substring(13).trim().toLowerCase().split("; ");

                  for (int part=0; part<parts.length; part++)
                   {
                    if (parts[part].contains("hdg"))
                      heading = new Float(parts[part].substring(4));
                    else if (parts[part].contains("depth"))
                      seabedOffset = new Float(parts[part].substring(6));
                    else if (parts[part].contains("dimx"))
                      dimX = new Float(parts[part].substring(5));
                    else if (parts[part].contains("dimy"))
                      dimY = new Float(parts[part].substring(5));
                    else if (parts[part].contains("height"))
                      height = new Float(parts[part].substring(7));
                   }
                  Point3f centre = new Point3f((float)evtE, (float)evtN, (float)depth+seabedOffset);

                  drawProtectiveStructure(appWindYellow, centre, dimX, dimY, heading, height);
                }
                else // Simple label on a vertical line
                  if (show3Dlabels && (!eName.contains("marker") || hasLabel))
                  {
                      // Create line from seabed to flag top
                    linePts[0] = new Point3f((float)evtE, (float)depth, (float)evtN);
                    linePts[1] = new Point3f((float)evtE, topMarkerDepth, (float)evtN);

                    line = new LineArray(2, LineArray.COORDINATES);
                    line.setCoordinates(0, linePts);
                    Shape3D lineShape = new Shape3D(line, appScalebar);

                    labelGroup.addChild(lineShape);

                    if (hasLabel)  // Custom flag label
                      eName = evt.comments.substring(6).trim();

                    // Create Text object
                    Text3D labelText = new Text3D( font3D, hasLabel ? eName : evt.code.name3D(), new Point3f(0.0f, 0.0f, 0.0f ) );
                    // Each label is an OrientedShape3D that turns about its own origin to face the
                    // viewer, centred and scaled by labelScale at the line top.
                    Shape3D textLabelShape = new OrientedShape3D(labelText , appScalebar, OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f(0.0f, 0.0f, 0.0f));
                    Transform3D t3dLabelText = new Transform3D();
                    labelText.setAlignment(Text3D.ALIGN_CENTER);

                    t3dLabelText.setTranslation(new Vector3f((float)evtE, topMarkerDepth, (float)evtN));
                    t3dLabelText.setScale(labelScale);
                    TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);

                    textLabelTransform.addChild(textLabelShape);
                    labelGroup.addChild(textLabelTransform);
                  }
        }
      }
    }
    // Compiled and attached here, so callers need not add labelGroup themselves; updateEvents
    // depends on this.
    labelGroup.compile();
    objRoot.addChild(labelGroup);
  }

  // Draws a frame of cylinders: a top rectangle, a bottom rectangle, a rectangle near the base and the connecting edges
  private void drawProtectiveStructure(Appearance app, Point3f centre, float topX, float topY, double northAngle, float height)
  {
    // Builds a frame of cylinders: a top rectangle half the given size, a full-size base rectangle
    // 1 m under the centre height, a mid rectangle 1 m above it, and four corner edges from top to
    // base. centre.x and centre.y are scene east and north offsets and centre.z is the height; the
    // heading is turned to radians.
    northAngle *= Math.PI/180.0; // Use radians
    float bottomX = topX, bottomY = topY;
    topX      /= 2.0;
    topY      /= 2.0;
    // Cylinder radius is a twelfth of the top half-width, 0.125 m for a 3 m wide frame.
    float radius = (float)(topX/12.0);

    // north-west top vertex
    Point3f pt1 = new Point3f(-topX, height+centre.z, topY);
    pt1 = models3D.rotate2D(pt1, northAngle);
    pt1.x += centre.x; pt1.z += centre.y;

    // north-east top vertex
    Point3f pt2 = new Point3f(topX, height+centre.z, topY);
    pt2 = models3D.rotate2D(pt2, northAngle);
    pt2.x += centre.x; pt2.z += centre.y;

    // south-east vertex
    Point3f pt3 = new Point3f(topX, height+centre.z, -topY);
    pt3 = models3D.rotate2D(pt3, northAngle);
    pt3.x += centre.x; pt3.z += centre.y;

    // south-west vertex
    Point3f pt4 = new Point3f(-topX, height+centre.z, -topY);
    pt4 = models3D.rotate2D(pt4, northAngle);
    pt4.x += centre.x; pt4.z += centre.y;

    labelGroup.addChild(models3D.drawCylinder(app, pt1, pt2, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, pt2, pt3, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, pt3, pt4, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, pt4, pt1, radius, 0, true, 0));

    Point3f bpt1 = new Point3f(-bottomX, centre.z-1, bottomY);
    bpt1 = models3D.rotate2D(bpt1, northAngle);
    bpt1.x += centre.x; bpt1.z += centre.y;
    Point3f bpt2 = new Point3f(bottomX, centre.z-1, bottomY);
    bpt2 = models3D.rotate2D(bpt2, northAngle);
    bpt2.x += centre.x; bpt2.z += centre.y;
    Point3f bpt3 = new Point3f(bottomX, centre.z-1, -bottomY);
    bpt3 = models3D.rotate2D(bpt3, northAngle);
    bpt3.x += centre.x; bpt3.z += centre.y;
    Point3f bpt4 = new Point3f(-bottomX, centre.z-1, -bottomY);
    bpt4 = models3D.rotate2D(bpt4, northAngle);
    bpt4.x += centre.x; bpt4.z += centre.y;

    labelGroup.addChild(models3D.drawCylinder(app, pt1, bpt1, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, pt2, bpt2, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, pt3, bpt3, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, pt4, bpt4, radius, 0, true, 0));

    // The mid rectangle lies between the top and base sizes in the ratio (height − 1)/(height +
    // 1). For height 5, a 1.5 m top half-width and a 3 m base, ratio is 0.667 and the mid
    // half-width 2.5 m.
    double ratio = (height-1)/(height+1);
    float midX = (float)(topX + (bottomX-topX)*ratio), midY = (float)(topY + (bottomY-topY)*ratio);
    Point3f mpt1 = new Point3f(-midX, centre.z+1, midY);
    mpt1 = models3D.rotate2D(mpt1, northAngle);
    mpt1.x += centre.x; mpt1.z += centre.y;
    Point3f mpt2 = new Point3f(midX, centre.z+1, midY);
    mpt2 = models3D.rotate2D(mpt2, northAngle);
    mpt2.x += centre.x; mpt2.z += centre.y;
    Point3f mpt3 = new Point3f(midX, centre.z+1, -midY);
    mpt3 = models3D.rotate2D(mpt3, northAngle);
    mpt3.x += centre.x; mpt3.z += centre.y;
    Point3f mpt4 = new Point3f(-midX, centre.z+1, -midY);
    mpt4 = models3D.rotate2D(mpt4, northAngle);
    mpt4.x += centre.x; mpt4.z += centre.y;

    labelGroup.addChild(models3D.drawCylinder(app, mpt1, mpt2, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, mpt2, mpt3, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, mpt3, mpt4, radius, 0, true, 0));
    labelGroup.addChild(models3D.drawCylinder(app, mpt4, mpt1, radius, 0, true, 0));
  }

  /**
   * Draws a substation: a 24 m white box centred 30 m above level, a yellow pile whose top reaches
   * 20 m above level, a thin sea disc at level, and an optional 20× label 70 m above level.
   */
  private void drawSubstation(double x, double y, double depth, double depthLAT, String comment)
  {
    // level is the raw depth less the scene height of the seabed, and every part below is placed
    // relative to it.
    double level = depthLAT-depth; // distances below LAT

    // Substation platform
    Box   sstn = new Box(12, 12, 12, appWindTurbine);
    Transform3D t3db = new Transform3D();
    TransformGroup baseTransform = new TransformGroup(t3db);

    baseTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    t3db.setTranslation(new Vector3f((float)x, (float)level+30, (float)y));
    baseTransform.setTransform(t3db);
    baseTransform.addChild(sstn);
    labelGroup.addChild(baseTransform);

    Cylinder monopile = new Cylinder(2.6f, (float)(depthLAT+25), appWindYellow);
    Transform3D t3db2 = new Transform3D();
    TransformGroup baseTransform2 = new TransformGroup(t3db2);
    baseTransform2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    // A cylinder is centred on its origin, so lowering it by half its length puts its top at level
    // + 20.
    t3db2.setTranslation(new Vector3f((float)x, (float)(20 + level - (depthLAT+25)/2.0), (float)y));
    baseTransform2.setTransform(t3db2);
    baseTransform2.addChild(monopile);
    labelGroup.addChild(baseTransform2);

    Cylinder seaLevel = new Cylinder(15, 0.05f, appSea);
    Transform3D t3db3 = new Transform3D();
    TransformGroup baseTransform3 = new TransformGroup(t3db3);

    baseTransform3.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    t3db3.setTranslation(new Vector3f((float)x, (float)level, (float)y));
    baseTransform3.setTransform(t3db3);
    baseTransform3.addChild(seaLevel);
    labelGroup.addChild(baseTransform3);

    if (comment != null)
    {
      // Text label
      Text3D labelText = new Text3D( font3D, comment, new Point3f(0.0f, 0.0f, 0.0f ) );
      Shape3D textLabelShape = new OrientedShape3D(labelText , appScalebar, OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f(0.0f, 0.0f, 0.0f));
      Transform3D t3dLabelText = new Transform3D();

      labelText.setAlignment(Text3D.ALIGN_CENTER);
      t3dLabelText.setTranslation(new Vector3f((float)x, (float)(level+70), (float)y));
      t3dLabelText.setScale(20);
      TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);

      textLabelTransform.addChild(textLabelShape);
      labelGroup.addChild(textLabelTransform);
    }
  }

  /**
   * Draws a turbine: tower, horizontal nacelle, three blades at a random start angle, hub cone,
   * and optionally a gravel disc or monopile with deck and sea disc, plus a label. For monopiles
   * level becomes depthLAT − depth and the tower loses 22 m, so a 100 m turbine gets a 78 m tower.
   */
  private void drawWindTurbine(double x, double y, double depth, double depthLAT, double turbineHeight, double bladeLength, String comment, boolean gravel, boolean monoPile)
  {
    double bladeAngle = Math.random()*Math.PI*2.0, level=depth;

    if (monoPile)
    {
      level  = depthLAT - depth;
      turbineHeight -= 22;
    }

    // Tower
    Cylinder cyl = new Cylinder(2.5f, (float)turbineHeight);
    cyl.setAppearance(appWindTurbine);

    Transform3D t3d = new Transform3D();
    TransformGroup turbineTransform = new TransformGroup(t3d);

    // Make transformable
    turbineTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    turbineTransform.clearCapability(TransformGroup.ALLOW_PICKABLE_READ);
    turbineTransform.clearCapability(TransformGroup.ALLOW_PICKABLE_WRITE);

    // Centring the tower on level + half its height stands its base on level.
    t3d.setTranslation(new Vector3f((float)x, (float)(level+turbineHeight/2), (float)y));   // Set tower location
    turbineTransform.setTransform(t3d);
    turbineTransform.addChild(cyl);
    labelGroup.addChild(turbineTransform);

    Cylinder cylTop = new Cylinder(2.5f, (float)12);
    cylTop.setAppearance(appWindTurbine);

    t3d = new Transform3D();
    turbineTransform = new TransformGroup(t3d);

    // Make transformable
    turbineTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    // The nacelle cylinder is turned onto the z axis and centred at the tower top; the blades and
    // cone sit 7 and 8.5 m along −z from it.
    t3d.rotX(Math.PI/2.0);
    t3d.setTranslation(new Vector3f((float)x, (float)(level+turbineHeight), (float)y));   // Set nacelle location/orientation
    turbineTransform.setTransform(t3d);
    turbineTransform.addChild(cylTop);
    labelGroup.addChild(turbineTransform);

    if (gravel)
    {
      // Gravel base
      Cylinder base = new Cylinder(30, 2.0f);
      base.setAppearance(appGravel);
      Transform3D t3db = new Transform3D();
      TransformGroup baseTransform = new TransformGroup(t3db);

      baseTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      // The gravel disc is 60 m across and 2 m thick, centred 1 m up so it rests on level.
      t3db.setTranslation(new Vector3f((float)x, (float)level+1, (float)y));
      baseTransform.setTransform(t3db);
      baseTransform.addChild(base);
      labelGroup.addChild(baseTransform);
    }

    if (monoPile)
    {
      Cylinder monopile = new Cylinder(2.6f, (float)(depthLAT+18));
      monopile.setAppearance(appWindYellow);
      Transform3D t3db = new Transform3D();
      TransformGroup baseTransform = new TransformGroup(t3db);
      baseTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      // The pile is depthLAT + 18 long and lowered by half that length, so its top and the deck
      // both sit 10 m above level.
      t3db.setTranslation(new Vector3f((float)x, (float)(10+level - (depthLAT+18)/2.0), (float)y));
      baseTransform.setTransform(t3db);
      baseTransform.addChild(monopile);
      labelGroup.addChild(baseTransform);

      Cylinder pileDeck = new Cylinder(3.8f, 0.15f);
      pileDeck.setAppearance(appWindYellow);
      Transform3D t3db2 = new Transform3D();
      TransformGroup baseTransform2 = new TransformGroup(t3db2);
      baseTransform2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      t3db2.setTranslation(new Vector3f((float)x, (float)(10+level), (float)y));
      baseTransform2.setTransform(t3db2);
      baseTransform2.addChild(pileDeck);
      labelGroup.addChild(baseTransform2);

      Cylinder seaLevel = new Cylinder(15, 0.05f);
      seaLevel.setAppearance(appSea);
      Transform3D t3db3 = new Transform3D();
      TransformGroup baseTransform3 = new TransformGroup(t3db3);
      baseTransform3.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      t3db3.setTranslation(new Vector3f((float)x, (float)level, (float)y));
      baseTransform3.setTransform(t3db3);
      baseTransform3.addChild(seaLevel);
      labelGroup.addChild(baseTransform3);
    }

    // Create three blades spaced evenly around the hub
    for (int bld=0; bld<=2; bld++)
    {
      Shape3D shape = new Shape3D(createBlade((float)bladeLength), appWindTurbine);

      t3d = new Transform3D();
      turbineTransform = new TransformGroup(t3d);

      // Make transformable
      turbineTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

      // Slightly tilt blades
      Transform3D t3d2 = new Transform3D();
      // Each blade is tilted 15° about x, turned about z by the random start angle plus 120°
      // steps, and placed at hub height.
      t3d2.rotX(15.0*Math.PI/180.0);
      t3d.rotZ(bladeAngle+(bld*(Math.PI*2.0)/3.0));
      t3d.mul(t3d2);
      t3d.setTranslation(new Vector3f((float)x, (float)(level+turbineHeight), (float)y-7));   // Set blade location/orientation
      turbineTransform.setTransform(t3d);
      turbineTransform.addChild(shape);
      labelGroup.addChild(turbineTransform);
    }

    // Hub cone
    Cone coneShape = new Cone(2.5f, 2.5f);
    coneShape.setAppearance(appWindTurbine);
    t3d = new Transform3D();
    turbineTransform = new TransformGroup(t3d);

    // Make transformable
    turbineTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    t3d.rotX(-90*Math.PI/180);
    t3d.setTranslation(new Vector3f((float)x, (float)(level+turbineHeight), (float)y-8.5f));   // Set cone location/orientation
    turbineTransform.setTransform(t3d);
    turbineTransform.addChild(coneShape);
    labelGroup.addChild(turbineTransform);

    if (comment != null)
    {
      // Text label
      Text3D labelText = new Text3D( font3D, comment, new Point3f(0.0f, 0.0f, 0.0f ) );
      // Turbine labels sit 12 m above the hub at a fixed scale of 20, unlike the flag labels,
      // which scale with sizeM.
      Shape3D textLabelShape = new OrientedShape3D(labelText , appScalebar, OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f(0.0f, 0.0f, 0.0f));
      Transform3D t3dLabelText = new Transform3D();

      labelText.setAlignment(Text3D.ALIGN_CENTER);
      t3dLabelText.setTranslation(new Vector3f((float)x, (float)(level + turbineHeight + 12), (float)y));
      t3dLabelText.setScale(20);
      TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);

      textLabelTransform.addChild(textLabelShape);
      labelGroup.addChild(textLabelTransform);
    }
  }

	/**
	 * Builds one blade as a four-sided solid: three points form a 6 m tall, 1.5 m deep root at the
	 * hub and the fourth is the tip at bladeLength along x. NormalGenerator with a 45° crease
	 * angle gives flat shading on each face.
	 */
	private Geometry createBlade(float bladeLength){
		Point3f[] blade_vtx = new Point3f[4];

		blade_vtx[0] = new Point3f(0.0f, 3, 0.0f);
		blade_vtx[1] = new Point3f(0.0f, 0.0f, 1.5f);
		blade_vtx[2] = new Point3f(0.0f,-3, 0.0f);
		blade_vtx[3] = new Point3f(bladeLength, 0, 0.0f);

		//four triangular faces
		int[] faces = {	2, 1, 0,
				0, 1, 3,
				1, 2, 3,
				2, 0, 3};
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates (blade_vtx);
		gi.setCoordinateIndices(faces);
		NormalGenerator ng = new NormalGenerator();
		ng.setCreaseAngle(0.25 * Math.PI);
		ng.generateNormals(gi);
		Geometry result = gi.getGeometryArray();
		return (result);
	}


	/**
	 * Draws two yellow edge lines at height top, along the +z edge and the −x edge, with ticks
	 * every interval and taller ticks with labels every bigInterval. Spacing follows the primary
	 * set's square size, and unlisted sizes fall to 1000/5000. For square size 100 with sizeM 50,
	 * ticks fall every 10 m and labels at −50, 0 and 50.
	 */
	private void createScaleBar(float top){

		Point3f line_vtx[] = new Point3f[2];
		LineArray line = new LineArray(2, LineArray.COORDINATES);
		overlayGroup=new BranchGroup();
		overlayGroup.setCapability(BranchGroup.ALLOW_DETACH);
		overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		line_vtx[0] = new Point3f((float)sizeM,top,(float)sizeM);
		line_vtx[1] = new Point3f((float)-sizeM,top,(float)sizeM);
		line.setCoordinates(0,line_vtx);
		Shape3D lineShape = new Shape3D(line, appScalebar);
		overlayGroup.addChild(lineShape);
		line_vtx = new Point3f[2];
		line = new LineArray(2, LineArray.COORDINATES);
		line_vtx[0] = new Point3f((float)-sizeM,top,(float)sizeM);
		line_vtx[1] = new Point3f((float)-sizeM,top,(float)-sizeM);
		line.setCoordinates(0,line_vtx);
		lineShape = new Shape3D(line, appScalebar);
		overlayGroup.addChild(lineShape);
		int bigInterval;
		int interval;

		switch (mbeamData[0].getSquareSize()){
		case 10:
			bigInterval=5;
			interval=1;
			break;
		case 100:
			bigInterval=50;
			interval=10;
			break;
		case 200:
			bigInterval=100;
			interval=10;
			break;
		case 1000:
			bigInterval=500;
			interval=100;
			break;
		default:
			bigInterval=5000;
			interval=1000;
			break;
		}


		// The east loop includes +sizeM and the north loop stops short of it. Tick x is −eMetres
		// to match the reversed east axis, and labels are turned 180° about y.
		for (int eMetres=(int)-sizeM;eMetres<=(int)sizeM;eMetres+=interval){
			float lineHeight;
			if (eMetres%bigInterval==0){
				Text3D kpLabelText = new Text3D(font3D,eMetres+"",new Point3f(0, 0, 0));
				kpLabelText.setAlignment (Text3D.ALIGN_CENTER);
				Shape3D textLabelShape = new Shape3D(kpLabelText, appScalebar);
				Transform3D t3dLabelText = new Transform3D();
				t3dLabelText.rotY(Math.PI);
				t3dLabelText.setTranslation(new Vector3f(-eMetres,top+1.3f,(float)sizeM));
				TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);
				textLabelTransform.addChild(textLabelShape);
				overlayGroup.addChild(textLabelTransform);
				lineHeight=1;
			}else
				lineHeight=0.5f;
			line_vtx[0] = new Point3f(-eMetres,top,(float)sizeM);
			line_vtx[1] = new Point3f(-eMetres,top+lineHeight,(float)sizeM);
			line = new LineArray(2, LineArray.COORDINATES);
			line.setCoordinates(0,line_vtx);
			lineShape = new Shape3D(line, appScalebar);
			overlayGroup.addChild(lineShape);
		}


		for (int nMetres=(int)-sizeM;nMetres<(int)sizeM;nMetres+=interval){
			float lineHeight;
			if (nMetres%bigInterval==0){
				Text3D kpLabelText = new Text3D(font3D,nMetres+"",new Point3f(0, 0, 0));
				kpLabelText.setAlignment (Text3D.ALIGN_CENTER);
				Shape3D textLabelShape = new Shape3D(kpLabelText, appScalebar);
				Transform3D t3dLabelText = new Transform3D();
				t3dLabelText.rotY(Math.PI);
				t3dLabelText.setTranslation(new Vector3f((float)-sizeM,top+1.3f,nMetres));
				TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);
				textLabelTransform.addChild(textLabelShape);
				overlayGroup.addChild(textLabelTransform);
				lineHeight=1;
			}else
				lineHeight=0.5f;
			line_vtx[0] = new Point3f((float)-sizeM,top,nMetres);
			line_vtx[1] = new Point3f((float)-sizeM,top+lineHeight,nMetres);
			line = new LineArray(2, LineArray.COORDINATES);
			line.setCoordinates(0,line_vtx);
			lineShape = new Shape3D(line, appScalebar);
			overlayGroup.addChild(lineShape);
		}


		// Never changed after this, so compiling lets the library optimise it; createSceneGraph
		// builds a new one each time.
		overlayGroup.compile(); //never change once drawn, so optimize
	}


	/**
	 * Builds navGroup from each event list as line segments between consecutive events, both
	 * inside the square. It uses road boxes when terrain lists name roads among their first 12
	 * events, and follows shapefile join types. Depths come from the grid, falling back to event
	 * bathy or the first depth, and a segment is drawn only when its length test passes.
	 */
	private void createEventNav(){
		if (events==null) return;  //if no nav file, return

		double firstDepth=mbeamData[activeSet].getFirstDepth();
		boolean sparseGrid=mbeamData[activeSet].getGridCellSize()>10;

		navGroup=new BranchGroup();
		navGroup.setCapability(BranchGroup.ALLOW_DETACH);
		navGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		for (int evts=0;evts<events.size();evts++){
			// distsq is reset per list and recomputed only for "str" lists and lists without a KP
			// range, so other lists always pass the length test.
			double depth=-1000000,distsq=0;
			double depthMod=0.15;
			eventList elist=events.get(evts);
			boolean structFile=elist.getType().contains("str");
			boolean isShapeFile = elist.getFileType()==eventList.ftype.Shapefile;
			boolean isRoad=false;
			boolean hasKPs=elist.minKP!=elist.maxKP;
			boolean lastHadTexture=false;
			if (isTerrain){
				int limit=12;
				if (elist.events.size()<limit) limit=elist.events.size();
				for (int lp=0;lp<limit;lp++){
					if (elist.item(lp).code.longName().toLowerCase().contains("road")){
						isRoad=true;
						break;
					}
				}
				depthMod=2.5;
				if (sparseGrid) depthMod=7.5;
			}
			double lastE = elist.item(0).e;
			double lastN = elist.item(0).n;
			double lastDepth = mbeamData[activeSet].getENdepth(lastE , lastN );
			boolean breakpt=false;
			if (lastDepth<-100000) lastDepth=firstDepth;
			for (int lp=0;lp<elist.events.size();lp++){
				event evt = elist.item(lp);
				depth=-1000000;
				// Both ends of the segment must lie within sizeM of the centre. The previous
				// point's east test uses lastE and its north test lastN.
				if ((Math.abs(centreE-evt.e)<sizeM) &&( Math.abs(centreE-lastE)<sizeM) &&( Math.abs(evt.n-centreN)<sizeM) &&( Math.abs(evt.n-lastN)<sizeM)){
					if (isShapeFile) {
						depth=mbeamData[activeSet].getENdepth(evt.e,evt.n); //shapefiles get their depth from the map...
						if ((depth<-100000)&&(lastDepth!=0)) depth=lastDepth; //...or from the previous point
					}else if (isTerrain){
						depth=mbeamData[activeSet].getENdepth(evt.e,evt.n);
						if (depth<-100000){
							if (evt.bathy!=0) depth=-evt.bathy;else depth=firstDepth;
						}
					}else{
							// Survey lines are drawn 0.1 m below the grid depth. Event bathy is
							// used in gaps only when it is non-zero and no more than 990.
							depth = mbeamData[activeSet].getENdepth(evt.e,evt.n)-0.1; //get depths to bottom of line for mbeam/sidescan
							if (depth<-100000){
								if ((evt.bathy!=0)&&(evt.bathy<=990)) depth=evt.bathy;else depth=firstDepth;
							}
						}
					if (lastDepth<-100000) lastDepth=depth;
					if (structFile||(!hasKPs)){
						distsq = Math.pow(evt.e-lastE,2)+Math.pow(evt.n-lastN,2);
						// Segments over sqrt(12), about 3.46 m, or with more than 1 m of depth
						// step between ends, are treated as breaks and not drawn.
						if (Math.abs(lastDepth-depth)>1) distsq=1000;
					}
					if (distsq<12){
						float scrE1 = (float)(centreE-lastE);
						float scrN1 = (float)(lastN-centreN);
						float scrDepth1 = (float)(firstDepth-lastDepth+depthMod);
						float scrE2 = (float)(centreE-evt.e);
						float scrN2 = (float)(evt.n-centreN);
						float scrDepth2 = (float)(firstDepth-depth+depthMod);
						if (isRoad){
							addRoadSegment(scrE1,scrN1,scrDepth1,scrE2,scrN2,scrDepth2);
						}else if (isShapeFile){
							// For shapefiles, NORMAL joins the previous point unless a break was
							// just set. SINGLE_PT draws a 3D cross of three 6 m lines. END_PT and
							// POLYGON_END start a new run.
							switch(evt.join){
							case NORMAL :  if (!breakpt) addLineSegment(scrE1, scrN1, scrDepth1, scrE2, scrN2, scrDepth2,appGreen);breakpt=false;break;
							case SINGLE_PT : addLineSegment(scrE2-3, scrN2-3, scrDepth2,scrE2+3, scrN2+3, scrDepth2, appGreen);addLineSegment(scrE2-3, scrN2+3, scrDepth2,scrE2+3, scrN2-3, scrDepth2, appGreen);addLineSegment(scrE2, scrN2, scrDepth2-3,scrE2, scrN2, scrDepth2+3, appGreen);breakpt = true;break;
							case END_PT : breakpt=true;break;
							case POLYGON_END :breakpt=true;break;
							}
						}else{
							// In textured mode, segments touching an event whose code has a
							// texture are skipped, because createTextures draws those sections.
							if ((!showTextures)||((!evt.code.hasTexture())&&(!lastHadTexture))){
								addLineSegment(scrE1, scrN1, scrDepth1, scrE2, scrN2, scrDepth2,appScalebar);
							}
							lastHadTexture=evt.code.hasTexture();
						}
					}
				}
				// Updated for every event, including ones outside the square or skipped, so each
				// segment always joins consecutive list entries.
				lastDepth=depth;
				lastE=evt.e;lastN=evt.n;
			}
		}
		navGroup.compile();
	}

	/**
	 * Adds one two-point line to navGroup; callers pass east, north and height, which are stored
	 * as scene (x, height, z).
	 */
	private void addLineSegment(float scrE1,float scrN1,float scrDepth1,float scrE2,float scrN2,float scrDepth2,Appearance app){
		Point3f line_vtx[] = new Point3f[2];
		line_vtx[0] = new Point3f(scrE1,scrDepth1,scrN1);
		line_vtx[1] = new Point3f(scrE2,scrDepth2,scrN2);
		LineArray line = new LineArray(2, LineArray.COORDINATES);
		line.setCoordinates(0,line_vtx);
		Shape3D lineShape = new Shape3D(line,app);
		navGroup.addChild(lineShape);
	}

	/**
	 * Adds a gravel road box between two scene points directly to objRoot rather than navGroup.
	 * The box is 1 m thick and 6 m wide, its length stretched by 1 + |tan pitch| so sloped
	 * segments still meet. Any failure only prints the offsets.
	 */
	private void addRoadSegment(float scrE1,float scrN1,float scrDepth1,float scrE2,float scrN2,float scrDepth2){
		double dE=scrE2 - scrE1;
		double dN=scrN2 - scrN1;
		double dDepth=scrDepth2-scrDepth1;

		double rleng=Math.sqrt((dE)*(dE)+(dN)*(dN));
		try{
			double heading=0;
			if (dN!=0) heading = -Math.atan(dN/dE);
			double pitch=0;
			if (rleng!=0) pitch = Math.atan(dDepth/rleng);
			// Box takes half-extents; a 10 m flat segment gives a 5 m half-length.
			Box road = new Box((float)((1+Math.abs(Math.tan(pitch)))*rleng/2), 0.5f, 3f, appGravel);
			Transform3D t3d=new Transform3D();
			Transform3D temp=new Transform3D();
			Transform3D temp2=new Transform3D();
			TransformGroup roadTransform = new TransformGroup(t3d);
			roadTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			double yfactor = Math.cos(heading) - Math.sin(heading);
			double zfactor = Math.sin(heading) + Math.cos(heading);
			t3d.rotY(heading);
			temp2.rotZ(zfactor*pitch);
			temp.rotY(yfactor*pitch);
			t3d.mul(temp);
			t3d.mul(temp2);
			t3d.setTranslation(new Vector3f((scrE1+scrE2)/2, (scrDepth1+scrDepth2)/2,(scrN1+scrN2)/2));
			roadTransform.setTransform(t3d);
			roadTransform.addChild(road);
			objRoot.addChild(roadTransform);
		}catch (Exception ea){
			System.out.println("read 3D error "+dE+" "+dN);
		}
	}


	/**
	 * Builds cylinders between consecutive events of "dat" lists that have bathy or depth of
	 * burial, or of any "dat" list in textured mode. Only segments starting within 4 × sizeM of
	 * the centre are drawn. It returns whether any list qualified, which createPipeGroup uses to
	 * switch pipes off.
	 */
	private boolean createPipelinesFromEvents(){
		//project a pipeline along each event set
		float defaultDepth = (float)mbeamData[0].getMaxDepth();
		boolean made3D=false;
		if (events == null) return (false);  //if no nav file, return
		pipeGroup=new BranchGroup();
		pipeGroup.setCapability(BranchGroup.ALLOW_DETACH);
		pipeGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		for (int eset=0;eset<events.size();eset++){ //create a pipeline for each event group
			eventList elist=events.get(eset);
			boolean hasBathy = elist.hasBathy();
			boolean exposed=false;
			boolean prevExposed = false;
			boolean isUmbilical = elist.isUmbilical();
			if (((hasBathy)||(elist.hasDoB())||(showTextures))&&(elist.getType().equals("dat"))){
				if (showTextures) {
					prevExposed=exposed=elist.isStartExposed();
					hasBathy=false;
				}
				made3D=true;
				//project a line between each event point and the next, using bathy to give the direction & mag
				double radius=-1;
				// The pipe diameter comes from the data file list in inches, default 8.
				// Multiplying by 0.0127 gives the radius in metres, 0.1016 m for 8 inches.
				dataFile df = dataFileList.files.findFile(elist.getFilename(),-1,false);
				if (df!=null) radius=df.diameter;
				if (radius==-1) radius=8;
				radius*=0.0127; //diameter in inches to radius in metres
				for (int lp=0;lp<elist.events.size()-1;lp++){
					event ev = elist.item(lp);
					if  ((Math.abs(ev.e-centreE)<sizeM*4)&&(Math.abs(ev.n-centreN)<sizeM*4)){ // only do events within area
						event ev2 = elist.item(lp+1);
						double e=(ev.e+ev2.e)/2;
						double n=(ev.n+ev2.n)/2;
						double depth,dp;
						// With event bathy and textures off, the pipe follows the mean event
						// bathy. Otherwise it follows the grid, with gaps filled from the other
						// end.
						if ((hasBathy)&&(!showTextures)){
							depth=(ev.bathy+ev2.bathy)/2;
							dp=(ev2.bathy-ev.bathy);
						}else{ //not got bathy : get from map via e&n
							double depth1=mbeamData[activeSet].getENdepth(ev.e,ev.n);
							double depth2=mbeamData[activeSet].getENdepth(ev2.e,ev2.n);
							if (depth1<-100000) depth1=depth2;
							if (depth2<-100000) depth2=depth1; //complete gaps in data with neighbour's
							if (!showTextures){
								if (depth1<-100000) depth1=ev.bathy;
								if (depth2<-100000) depth2=ev2.bathy;
								// A depth of burial of 9.9 or more is taken as unset and replaced
								// by 0.5 m before being added to the seabed depth.
								float dob1 = ev.dob;if (dob1>=9.9f) dob1=0.5f; //flag default as ~0.5m
								float dob2 = ev2.dob;if (dob2>=9.9f) dob2=0.5f;//flag default as ~0.5m
								depth1+=dob1; //add DoB if the event file defines one
								depth2+=dob2;
							}else{
								if (depth1<-100000) depth1=defaultDepth;
								if (depth2<-100000) depth2=defaultDepth;
								prevExposed=exposed;
								ecode evtCode=ev2.code;
								if (this.showPipesExposed){
									exposed=true;
									prevExposed=true;
									depth1-=0.6;
									depth2-=0.6;
								}else{
									// In textured mode the pipe starts exposed or buried as the
									// list says. Burial and stabilisation starts bury it and their
									// ends expose it, exposure sections do the reverse. Buried
									// ends sit 0.2 m deeper and exposed ends 0.03 m shallower.
									if (evtCode.isBurial()||evtCode.isStabilisation()){ 
										//buried from the start of a burial/stabilisation section, exposed after its end
										if (evtCode.isStart()) exposed=false;
										if (evtCode.isEnd())exposed=true;}
									else if (evtCode.isExposure()){
										if (evtCode.isStart()) exposed=true;
										if (evtCode.isEnd())exposed=false;
									}
									if (!prevExposed) depth1+=0.2;else depth1-=0.03; //pipe is normally buried, or exposed depending on section
									if (!exposed) depth2+=0.2;else depth2-=0.03;
								}
							}
							depth=(depth1+depth2)/2;
							// Ends above −100 or below 10000 m are left out, which skips segments
							// over land or with bad values.
							if ((depth1<-100)||(depth2<-100)) depth=-100000;//if either end is over land, don't draw a pipeline
							if ((depth1>10000)||(depth2>10000)) depth=-100000;
							dp=(depth2-depth1);
						}
						if (depth>-100){
							double de=(ev2.e-ev.e);
							double dn=(ev2.n-ev.n);
							e=(ev.e+ev2.e)/2; //midpoint on the pipe
							n=(ev.n+ev2.n)/2;
							double length=Math.sqrt(de*de+dn*dn);
							if (length>0){
								double heading;
								// Heading is measured from north: de > 0 with dn = 0 gives π/2,
								// which becomes 0 after the next line. A purely southward segment
								// gives π.
								if (de>0){
									heading=Math.PI/2-	Math.atan(dn/de);
								}else if (de<0){
									heading=3*Math.PI/2-	Math.atan(dn/de);
								}else{
									if (dn>=0){
										heading=0;
									}else{
										heading=Math.PI;
									}
								}
								heading=Math.PI/2-heading;	
								// The cylinder is lengthened by 1/cos(pitch) so sloped segments
								// still reach both ends; a 45° slope on a 10 m run gives about
								// 14.1 m.
								double pitch = Math.atan(dp/length);
								double cosPitch=Math.cos(pitch);  //lengthen the cyl on slopes to prevent it being cut off 
								if (cosPitch!=0) length/=Math.abs(cosPitch);
								Transform3D t3d=new Transform3D();
								Transform3D temp=new Transform3D();
								Transform3D temp2=new Transform3D();
								TransformGroup cylTransform = new TransformGroup(t3d);
								cylTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
								double yfactor = Math.cos(heading) - Math.sin(heading);
								double zfactor = Math.sin(heading) + Math.cos(heading);
								// The cylinder's long axis is laid along x by the π/2 z-rotation.
								// The heading and pitch rotations are then multiplied on, and it
								// is centred at the segment midpoint, lowered by its radius.
								t3d.rotZ(Math.PI/2+zfactor*pitch);
								temp.rotY(yfactor*pitch);
								t3d.mul(temp);
								temp2.rotX(heading);
								t3d.mul(temp2);
								t3d.setTranslation(new Vector3f((float)(centreE-e), (float)(-(radius+depth-mbeamData[activeSet].getFirstDepth())),(float)(n-centreN)));
								cylTransform.setTransform(t3d);
								// Radius gets 0.02 m and length 0.1 m extra so joints between
								// segments overlap. Umbilicals use the scale-bar yellow instead of
								// the pipe grey.
								Cylinder cyl =new Cylinder((float)(radius+0.02), (float)(length+0.1));
								if (isUmbilical)
									cyl.setAppearance(appScalebar);
								else
									cyl.setAppearance(appPipe);
								cylTransform.addChild(cyl);
								pipeGroup.addChild(cylTransform);
							}
						}
					}
				}
			}
		}
		pipeGroup.compile();
		return(made3D);
	}	


    /**
     * This creates a cylinder between each pair of consecutive cross profiles
     * lying near the centre of the scene.
     */
    private void createPipelinesFromXPs()
    {

        // Draws pipe cylinders between consecutive cross profiles of every loaded set that start
        // within 4 × sizeM of the centre. It uses profile top depths when the set says its bathy
        // is valid, otherwise grid depths plus depth of burial.
        double firstDepth;
        double radius;
        double depth1, depth2;
        double dob1, dob2;

        if ( xps == null )
           return;

        firstDepth = mbeamData[activeSet].getFirstDepth();
        Point3f pt1 = new Point3f();
        Point3f pt2 = new Point3f();

        pipeGroup = new BranchGroup();
        pipeGroup.setCapability(BranchGroup.ALLOW_DETACH);
        pipeGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        for ( int sets=0;sets<xps.size();sets++ )
        {
          xprofileList xp = xps.elementAt(sets);
          boolean goodBathy = xp.isBathyValid();
          // The list diameter is halved to give the radius; loadProfiles sets it in metres when
          // the data file gives one.
          radius = (xp.getDiameter()/2);
          for ( int lp=0;lp<(xp.getSize()-1);lp++ )
          {
            xprofile xph = xp.getProfile(lp);
            // Only do profiles in this area
            if ( (Math.abs( xph.e - centreE)<(sizeM*4)) &&
            	 (Math.abs( xph.n - centreN)<(sizeM*4)) )
            {
            	  xprofile xph2 = xp.getProfile(lp+1);
            	  // Depth of burial is divided by 100 before the 9.9 test, and values at or above
            	  // it fall back to 0.5.
            	  dob1 = (xph.dob/100.0);
            	  if ( dob1>=9.9f )
            		dob1 = 0.5f;
            	  dob2 = (xph2.dob/100.0);
            	  if ( dob2>=9.9f )
              		dob2 = 0.5f;
            	  if ( goodBathy )
            	  {
	            	  depth1 = xph.top_depth;
	            	  depth2 = xph2.top_depth;
            	  }
            	  else
            	  {
	        	      depth1 = mbeamData[activeSet].getENdepth(xph.e,xph.n);
	        	      depth2 = mbeamData[activeSet].getENdepth(xph2.e,xph2.n);
	        	      // A profile end without grid depth borrows the other end's depth; if both
	        	      // are missing the segment is skipped by the check below.
	        	      if ( (depth1>-100000) && (depth2<-100000) )
	        	    	  depth2 = depth1;
	        	      if ( (depth2>-100000) && (depth1<-100000) )
	        	    	  depth1 = depth2;
	          	      depth1 += dob1;
	        	      depth2 += dob2;
            	  }
            	  if ( depth1>-100000 && depth2>-100000 )
            	  {
	                pt1.x = (float)(centreE - xph.e);
	                pt1.y = (float)-(radius+depth1-firstDepth);
	                pt1.z = (float)(xph.n - centreN);
	                pt2.x = (float)(centreE - xph2.e);
	                pt2.y = (float)-(radius+depth2-firstDepth);
	                pt2.z = (float)(xph2.n - centreN);
	                // drawCylinder builds the cylinder between the two scene points with radius
	                // plus 0.02 m. Each result is attached straight to pipeGroup.
	                TransformGroup cylTransform = models3D.drawCylinder(appPipe, pt1, pt2,
	                                                                         (float)(radius+0.02),
	                                                                         0.1f, true,0);
	                pipeGroup.addChild(cylTransform);
            	  }
            }
          }
        }

        pipeGroup.compile();
    }

/**
 * This converts the mouse x,y coordinates to an easting/northing location on the
 * 3D canvas.
 * @param x the mouse x position.
 * @param y the mouse y position.
 * @return the easting/northing location as a Point3d.
 */
	private Point3d getMouseEN(int x, int y)
	{
		// Turns a canvas pixel into real-world east and north. A ray from the eye through the
		// pixel is cast in world coordinates and met with a 2000 m square horizontal plane at
		// mid-range height; the hit is taken back through tg's inverse transform and mapped back
		// to E and N. The returned z is 0; callers look up depth themselves.
		Point3d eyePosn = new Point3d();
		Point3d mousePosn = new Point3d();
		if ( mbeamData == null )
		  return new Point3d(0,0,0);
        canvas3d.getCenterEyeInImagePlate( eyePosn );
        // Where's the mouse ?
        canvas3d.getPixelLocationInImagePlate(x, y, mousePosn );

        // Handle movement of Viewplatform
        TransformGroup tgrp = u.getViewingPlatform().getViewPlatformTransform();

        Transform3D motion = new Transform3D();
        tgrp.getTransform( motion );
        // Both eye and pixel are in image-plate coordinates, so the platform transform moves them
        // into world space before the ray is formed.
        motion.transform( eyePosn );
        motion.transform( mousePosn );

        // Form vector for mouse click
        Vector3d mouseVec = new Vector3d();
        mouseVec.sub( mousePosn, eyePosn);
        mouseVec.normalize( );
        // Need to intercept at mid data level
        int depthOffset = (int)((0.5+mbeamData[activeSet].getDepthRange())/2);

        Point3d[] coords = new Point3d[4];
        coords[0] = new Point3d(-1000,(double)depthOffset,-1000);
        coords[1] = new Point3d(1000,(double)depthOffset,-1000);
        coords[2] = new Point3d(1000,(double)depthOffset,1000);
        coords[3] = new Point3d(-1000,(double)depthOffset,1000);
        PickRay ray = new PickRay( eyePosn, mouseVec );
        double[] dist = new double[1];
        Intersect.rayAndQuad( ray, coords, 0, dist );

        // dist[0] from rayAndQuad is the distance along the unit ray, so scaleAdd gives the hit
        // point.
        mousePosn.scaleAdd(dist[0], mouseVec, eyePosn );        // This is where the mouse hits the data

        // Undo the scene transform
        Transform3D yRot = new Transform3D();
        tg.getTransform(yRot);
        yRot.invert();
        yRot.transform(mousePosn);

        // Inverts the scene mapping: E = centreE − x and N = z + centreN.
        Point3d posn = new Point3d();
        posn.x = centreE - mousePosn.x;
        posn.y = mousePosn.z + centreN;
        return posn;
	}


	/**
	 * This just rebuilds the 3D scene graph.
	 */
	private void updateScene()
	{
		// Rebuilds the whole scene: removes every child of tg, including objRoot, textures and
		// structures, and attaches a fresh createSceneGraph result. It does nothing until init3D
		// has finished.
		if ( !init3Ddone )
		  return;
		tg.removeAllChildren();                                  // Get rid of old scene graph

		System.gc();
		BranchGroup bg = createSceneGraph();
	    tg.addChild(bg);
	}

	/**
	 * Fills xps with one cross-profile list per event list, trying "_00" then "_01" .tpd files,
	 * then "_00", "_01" and bare .xp files, then "_01.8PT". A loaded list gets the data file's
	 * diameter, smoothed navigation when its positions are integers, and a KP filter. If nothing
	 * loads, xps returns to null so pipes fall back to events.
	 */
	private void loadProfiles()
	{
		double diam;
		boolean xpOK;
		eventList elist;

		int setsLoaded = 0;
		if ( events==null )
		  return;
		xps = new Vector<xprofileList>();
		for ( int eset=0;eset<events.size();eset++ )
		{
		  elist = events.get(eset);
		  xpOK = false;
		  xprofileList xp = new xprofileList();
		  int year = elist.getYear();
		  String xpDir = dvCore.getDirectory(asset, dvCore.filetypes.XPS,year, "", false);

		  // See which ones we got for this set of events
		  String xpFile = elist.getIdentifier() + "_00";
   		  File fl = new File(xpDir + xpFile + ".tpd");
		  if ( !fl.exists() )
		  {
             xpFile = elist.getIdentifier() + "_01";
     		 fl = new File(xpDir + xpFile + ".tpd");
		  }
          if ( fl.exists() )
          {
		    // A .tpd file that exists but fails to parse still skips the .xp search and goes to
		    // the .8PT attempt below.
		    xpOK = xp.readTPDSfile(xpDir, xpFile + ".tpd", year, false, false, false);
		    if ( xpOK )
		      System.out.println("Loaded " + xpFile + ".tpd");
          }
          else
          {
  		    xpFile = elist.getIdentifier() + "_00";
    		fl = new File(xpDir + xpFile + ".xp");
		    if ( !fl.exists() )
		    {
              xpFile = elist.getIdentifier() + "_01";
     	      fl = new File(xpDir + xpFile + ".xp");
		    }
		    if ( !fl.exists() )
		    {
              xpFile = elist.getIdentifier();
     	      fl = new File(xpDir + xpFile + ".xp");
		    }
		    if ( fl.exists() )
		    {
		  	  xpOK = xp.readVisualSoft(xpDir, xpFile + ".xp", year, false);
			  if ( xpOK )
			    System.out.println("Loaded " + xpFile + ".xp");
            }
          }
          if ( !xpOK )
          {
			xpOK = xp.read8ptFile(xpDir,elist.getIdentifier()+"_01.8PT",year);
			if ( xpOK )
			  System.out.println("Loaded " + elist.getIdentifier() + "_01.8PT");
          }
		  if ( xpOK )
		  {
		    dataFile df = dataFileList.files.findFile(elist.getIdentifier(), -1, true);
		    if ( df!=null && (df.diameter>1) )
		    {
		      // Data-file diameters over 1 are taken as inches and turned into metres: 8 inches
		      // gives 0.2032.
		      diam = (df.diameter*25.4/1000);
			  xp.setDiameter(diam);
		    }

		    if ( xp.hasIntegerNav() )
		     xp.smoothNav();

		    setsLoaded++;
		    xp.filterKP(3);
	        xps.addElement(xp);
		  }
		}
		if ( setsLoaded == 0 )
		{
		  xps = null;
		  dvCore.logger.severe("No matching cross profiles found.");
		}
	}

    /**
     * Dispatches every button, combo, checkbox and Enter key by comparing the event source against
     * each control in turn. Most branches rebuild the scene or call a helper, and several return
     * early once handled.
     */
    public void actionPerformed(ActionEvent evt)
    {
        String filename;

        if ( evt.getSource() == solidModelChk )
        {
            updateScene();
            System.gc();
        }
        if ( evt.getSource() == overlayBtn )
        {
        	callOverlayDialog();
        }
        if ( evt.getSource() == minDepthTxt )
        {
           String txtStr = minDepthTxt.getText().trim();
           try
           {
             // A parse failure leaves the range unchanged and only rewrites the trimmed text back
             // into the field.
             Double d = new Double(txtStr);
             mbeamData[activeSet].setMinDepth(d.doubleValue());;
             updateScene();
             System.gc();
           }
           catch (Exception e)
           {
        	   minDepthTxt.setText(txtStr);
           }
        }
        if ( evt.getSource() == maxDepthTxt )
        {
           String txtStr = maxDepthTxt.getText().trim();
           try
           {
             Double d = new Double(txtStr);
             mbeamData[activeSet].setMaxDepth(d.doubleValue());
             updateScene();
             System.gc();
           }
           catch (Exception e)
           {
        	   maxDepthTxt.setText(txtStr);
           }
        }
        if ( evt.getSource() == reCentreBtn )
          reCentreMode = true;
        if ( evt.getSource() == grabBtn )
        {
        	try
        	{
        		// Captures the screen rectangle covered by the whole frame, borders included, and
        		// saves it as JPEG at the name given by getGrabName.
        		filename = dvCore.getGrabName();
        		// This captures the screen area covered by this frame. Any failure is reported
        		// in a message.
        		Robot robot = new Robot();
        		BufferedImage bi = robot.createScreenCapture(
        		   new Rectangle(this.getLocation().x, this.getLocation().y,
        				         this.getWidth(),this.getHeight()));
        		ImageIO.write(bi, "jpg", new File(filename));
                JOptionPane.showMessageDialog(this,"Screen grab saved on Desktop.","DataVerse",JOptionPane.INFORMATION_MESSAGE);
        	}
        	catch (Exception e)
        	{
        		JOptionPane.showMessageDialog(this,"Screen grab failed.","DataVerse",JOptionPane.ERROR_MESSAGE);
        	}
        }
        if ( evt.getSource() == clearBtn )
        	clearMarkerPoles();
        if ( evt.getSource() == leftBtn )
        {
          findingView = false;
          rotateScene(10);
        }
        if ( evt.getSource() == rightBtn )
        {
            findingView = false;
            rotateScene(-10);
        }
        if ( evt.getSource() == tiltUpBtn )
        {
            findingView = false;
            tiltScene(10);
        }
        if ( evt.getSource() == tiltDnBtn )
        {
            findingView = false;
            tiltScene(-10);
        }
        if ( evt.getSource() == viewBtn )
        {
            findingView = true;
        }
        if ( evt.getSource() == normBtn )
        {
            // Clearing viewPosn and the angles returns the arrows to turning tg. Only the platform
            // transform is restored, so any rotation already applied to tg remains.
            viewPosn = null;
            findingView = false;
        	tiltAngle = 0;
        	rotAngle = 0;
            ViewingPlatform ourView = u.getViewingPlatform();          // Set user's viewpoint
            ourView.getViewPlatformTransform().setTransform(initialTransform);
        }
        if ( evt.getSource() == genHgtsBtn )
        {
        	int modded = genEventHeights();
        	JOptionPane.showMessageDialog(this,"" + modded + " event files updated.","DataVerse",JOptionPane.INFORMATION_MESSAGE);
        }

        if ( evt.getSource() == deTxt )
        {
               try
               {
                 // Each of the three offset fields re-reads all three. A bad value stops the
                 // handler, but fields parsed before it keep their new values. The difference set
                 // is rebuilt from scratch each time.
                 String txtStr = deTxt.getText().trim();
                 Double d = new Double(txtStr);
                 de = d.doubleValue();
                 txtStr = dnTxt.getText().trim();
                 d = new Double(txtStr);
                 dn = d.doubleValue();
                 txtStr = dangleTxt.getText().trim();
                 d = new Double(txtStr);
                 dangle = d.doubleValue();
                 mbeamData[2] = new multibeam(asset,"comparison|2018",sizeM,centreE,centreN);
                 makeComparisonSet();
                 updateScene();
               }
               catch (Exception e)
               {
               }
        }
        if ( evt.getSource() == dnTxt )
        {
               try
               {
                 String txtStr = deTxt.getText().trim();
                 Double d = new Double(txtStr);
                 de = d.doubleValue();
                 txtStr = dnTxt.getText().trim();
                 d = new Double(txtStr);
                 dn = d.doubleValue();
                 txtStr = dangleTxt.getText().trim();
                 d = new Double(txtStr);
                 dangle = d.doubleValue();
                 mbeamData[2] = new multibeam(asset,"comparison|2018",sizeM,centreE,centreN);
                 makeComparisonSet();
                 updateScene();
               }
               catch (Exception e)
               {
               }
        }
        if ( evt.getSource() == dangleTxt )
        {
               try
               {
                 String txtStr = deTxt.getText().trim();
                 Double d = new Double(txtStr);
                 de = d.doubleValue();
                 txtStr = dnTxt.getText().trim();
                 d = new Double(txtStr);
                 dn = d.doubleValue();
                 txtStr = dangleTxt.getText().trim();
                 d = new Double(txtStr);
                 dangle = d.doubleValue();
                 mbeamData[2] = new multibeam(asset,"comparison|2018",sizeM,centreE,centreN);
                 makeComparisonSet();
                 updateScene();
               }
               catch (Exception e)
               {
               }
        }
        if ( evt.getSource() == bookMarkSel )
        {
        	   if ( bookMarkSel.isVisible() && init3Ddone )
        	   {
                 changeEventsLoaded((String)bookMarkSel.getSelectedItem());
                 return;
        	   }
        }
        if ( evt.getSource() == setSel )
        {
               try
               {
                 String txtStr = deTxt.getText().trim();
                 Double d = new Double(txtStr);
                 de = d.doubleValue();
                 txtStr = dnTxt.getText().trim();
                 d = new Double(txtStr);
                 dn = d.doubleValue();
                 txtStr = dangleTxt.getText().trim();
                 d = new Double(txtStr);
                 dangle = d.doubleValue();
               }
               catch (Exception e)
               {
               }
        	   // Picks the set shown. For the difference set, the base is the set with the smaller
        	   // grid cell, and the difference is rebuilt with the current offsets before the
        	   // scene is redrawn.
        	   switch ( setSel.getSelectedIndex() )
        	   {
        	     case 0:activeSet=0;
        	            break;
        	     case 1:activeSet=1;
        	            break;
        	     case 2:activeSet=2;
        	            if ( mbeamData[0].getGridCellSize()<mbeamData[1].getGridCellSize() )
        	              primaryFirst = true;
        	            else
        	            	primaryFirst = false;
                        mbeamData[2] = new multibeam(asset,"comparison|2018",sizeM,centreE,centreN);
        	            makeComparisonSet();
        	            break;
        	   }
               updateScene();
               return;
        }

        if ( evt.getSource() == videoBtn )
        {
        	if ( selEvent==null )
        	{
        	  JOptionPane.showMessageDialog(this,
      			  "No selected event. Select one with right mouse button.",
      			  "DataVerse",JOptionPane.ERROR_MESSAGE);
              return;
        	}
        	// When vsDialog is the default video source, its dialog is opened. Otherwise a local
        	// player starts at the selected event's time and channel, and the player is kept for
        	// getTimeFromVideo.
        	if ( vsDialog.isDefault )
        	{
          	  vSoftDialog = new vsDialog( null );
        	  vSoftDialog.setVisible(true);
        	}
        	else
              videoDialog = dvCore.playVideoLocally(asset,selEvent.dateTime,vsDialog.doHD, selEvent.videoChannel);
        }
        if ( evt.getSource() == picsBtn )
        {
        	  showEventPictures();
        }
        if ( evt.getSource() ==  volumeBtn)
        {
        	// A volume needs at least three poles to form a polygon; the result is shown by
        	// compute3Dvolume itself.
        	if ( markerPoles.size()<3 )
        	{
              JOptionPane.showMessageDialog(this,
            		  "You must place at least 3 marker poles to calculate volume. Use left mouse button.",
				    "DataVerse",JOptionPane.ERROR_MESSAGE);
              return;
        	}
        	NumberFormat form = NumberFormat.getInstance();
     	    form.setMinimumFractionDigits(2);
     	    form.setMaximumFractionDigits(2);
     	    compute3Dvolume( );
        }
        if ( evt.getSource() == xpBtn )
        {
          if ( selEvent==null )
          {
      	    JOptionPane.showMessageDialog(this,
      			  "No selected event. Select one with right mouse button.",
      			  "DataVerse",JOptionPane.ERROR_MESSAGE);
            return;
          }
          callXPviewer();
        }
        if ( evt.getSource() == evtCommitBtn )
        {
            if ( selEvent==null )
            {
        	    JOptionPane.showMessageDialog(this,
        			  "No selected event. Select one with right mouse button.",
        			  "DataVerse",JOptionPane.ERROR_MESSAGE);
                return;
            }
        	// Field edits are applied to the selected event, its list is saved to file, and the
        	// markers are redrawn.
        	parseEventFields();
        	eventList elist = events.elementAt(selectedEventSet);
        	if ( elist!=null )
        	{
        	  boolean success = elist.save();
         	  if ( !success )
         	  {
         		  dvCore.logger.severe("Error saving " + elist.getFilename());
         		  JOptionPane.showMessageDialog(this,"Error saving " + elist.getFilename(),"Save",JOptionPane.ERROR_MESSAGE);
         	  }
        	}
        	updateEvents();
          return;
        }
        if ( evt.getSource() == anomDetailBtn )
        {
         	  callAnomalyDialog();
        	  return;
        }
        if ( evt.getSource() == newEvtBtn )
        {
        	  insertNewEvent();
        	  return;
        }
        if ( evt.getSource() == flattenBtn )
        {
        	  flattenMode = 1;
        	  return;
        }

        if ( evt.getSource() == saveMbeamBtn )
        {
        	  saveAsMbeam();
        	  return;
        }
        if ( evt.getSource() == evtDelBtn )
        {
        	  deleteSnappedEvent();
        	  updateEvents();
        	  return;
        }
        if ( evt.getSource() == evtLocationBtn )
        {
          locatingIconMode = true;
          repaint();
          return;
        }
        if ( evt.getSource() == evtVTBtn )
        {
        	  getTimeFromVideo();
        	  return;
        }
        if ( evt.getSource() == evtCodeBtn )
        {
        	if ( selEvent==null )
        	 return;
        	// The code picker is modal, so the chosen code is read as soon as it closes; Cancel
        	// leaves a null code and no change.
        	codeSelector fp = new codeSelector(null);
        	fp.setModal(true);
        	fp.setVisible(true);
        	ecode code = fp.getSelectedCode();
        	if ( code != null )
        	{
        	  selEvent.code = code;
        	  fillEventDetails(selEvent);
        	  updateEvents();
        	}
        }
        if ( evt.getSource() == evtNextAnom )
        {
        	if ( selEvent==null )
        	{
        	  JOptionPane.showMessageDialog(this,"No event selected","DataVerse",JOptionPane.ERROR_MESSAGE);
        	  return;
        	}
        	// Fills the anomaly field with the next unused number of the selected event's list;
        	// nothing is saved until Commit.
        	anomText.setText("" + events.elementAt(selectedEventSet).getNextUnusedNumber());
        }

    }

   /**
    * Without a view point, turns the whole scene group about its y axis by the angle in degrees.
    * With one, rebuilds the look-at from the stored view point 3 m above its seabed, looking 100 m
    * ahead after the tilt and then the accumulated turn are applied.
    */
   private void rotateScene( double angle )
   {
      if ( viewPosn == null )
      {
        Transform3D sceneTrans = new Transform3D();
        tg.getTransform(sceneTrans);

        Transform3D yRot = new Transform3D();
        yRot.rotY(angle*Math.PI/180);
        rotAngle += angle*Math.PI/180;
        sceneTrans.mul(yRot);

        tg.setTransform(sceneTrans);
      }
      else
      {

          rotAngle += angle*Math.PI/180;
          ViewingPlatform ourView = u.getViewingPlatform();
          TransformGroup viewTransformGroup = ourView.getViewPlatformTransform();
          Transform3D viewTransform = new Transform3D();
          // viewPosn holds E in x, N in y and depth in z, so it is mapped to scene axes here with
          // the eye 3 m above the seabed.
          Point3d eye = new Point3d(centreE - viewPosn.x,viewPosn.z - mbeamData[activeSet].getFirstDepth() + 3,viewPosn.y - centreN);
          Point3d center = new Point3d(eye);
          Transform3D t = new Transform3D();
          Point3d pt = new Point3d(0,0,100);
          t.rotX(tiltAngle);
          t.transform(pt);
          t = new Transform3D();
          t.rotY(rotAngle);
          t.transform(pt);
          center.x += pt.x;
          center.y += pt.y;
          center.z += pt.z;
          viewTransform.lookAt(eye,center, new Vector3d( 0, 1, 0 ) );
          viewTransform.invert();
          viewTransformGroup.setTransform( viewTransform );
      }
   }

	/**
	 * Same two modes as rotateScene, but adds to the x tilt. In scene mode the tilt is multiplied
	 * into tg's transform after any earlier turns.
	 */
	private void tiltScene(double angle) {	
		
		// Without a view position, tilt the scene in the 3D world instead.
		if (this.viewPosn == null) {
			Transform3D sceneTrans = new Transform3D();
			this.tg.getTransform(sceneTrans);
			Transform3D xRot = new Transform3D();
			xRot.rotX((angle * Math.PI) / 180.0);
			this.tiltAngle += ((angle * Math.PI) / 180.0);
			sceneTrans.mul(xRot);
			this.tg.setTransform(sceneTrans);
			return;
		}
		
		// Otherwise change the tilt angle of the view.
		this.tiltAngle += ((angle * Math.PI) / 180.0);

		ViewingPlatform ourView = this.u.getViewingPlatform();
		TransformGroup viewTransformGroup = ourView.getViewPlatformTransform();
		Transform3D viewTransform = new Transform3D();

		// Position of the view with respect to the world NED axis's.
		Point3d eye = new Point3d(this.centreE - this.viewPosn.x,
				(this.viewPosn.z - this.mbeamData[this.activeSet].getFirstDepth()) + 3.0, this.viewPosn.y - this.centreN);
		
		// Where the view is looking at, in world positions.
		Point3d center = new Point3d(eye);
		
		// Rotate this point by the requested X and Y angles.
		Transform3D t = new Transform3D();
		Point3d pt = new Point3d(0.0, 0.0, 100.0);
		t.rotX(this.tiltAngle);
		t.transform(pt);
		t = new Transform3D();
		t.rotY(this.rotAngle);
		t.transform(pt);
		center.x += pt.x;
		center.y += pt.y;
		center.z += pt.z;
		
		// Set the viewing point and angles.
		viewTransform.lookAt(eye, center, new Vector3d(0.0, 1.0, 0.0));
		viewTransform.invert();
		viewTransformGroup.setTransform(viewTransform);
	}
	
	/**
	 * Creates an event at a KP typed by the user by copying the selected event's code and fields.
	 * If events exist on both sides, position, time and bathy are interpolated from them by KP;
	 * otherwise the copy is shifted 3 m east and north. The list is re-sorted by KP and marked
	 * modified but not saved.
	 */
	private void insertNewEvent() {
		
		// If nothing selected, tell them.
		if (this.selectedEventSet == -1 || this.selEvent == null) {
			JOptionPane.showMessageDialog(this, "Right click to select event file.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
			
		// Get  desired KP.
		String kpStr = JOptionPane.showInputDialog(this, "Desired KP", "Create event",
                JOptionPane.INFORMATION_MESSAGE);
		if (kpStr == null) return;
		float desKP = 0.0f;
		try {
			Float f = new Float(kpStr);
			desKP = f.floatValue();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Bad KP entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Copy the selected event as the new one.
		eventList elist = this.events.elementAt(this.selectedEventSet);
		
		event newEvent = new event();
		newEvent.copy(this.selEvent, desKP, this.selEvent.code);
		
		newEvent.e += 3.0;
		newEvent.n += 3.0;
		
		// Find the events either side.
		int insPosn = elist.getInsertPosition(desKP);
		// Either neighbour may be null at the ends of the list, which leaves the 3 m shifted copy
		// in place.
		event e1 = elist.item(insPosn - 1);
		event e2 = elist.item(insPosn);
		
		// Interpolate event from KP, time and bathymetry.
		if ((e1 !=  null) && (e2 != null)) {
			newEvent.e = dvCore.interpolate(desKP, e1.kp, e2.kp, e1.e, e2.e);
			newEvent.n = dvCore.interpolate(desKP, e1.kp, e2.kp, e1.n, e2.n);
			long tDiff = e2.dateTime.getTime() - e1.dateTime.getTime();
			// Time is interpolated in milliseconds by KP fraction: KPs 1.0 and 1.2 with 60 s
			// between them give 15 s after the first event for KP 1.05.
			long newTime = (long)((double)tDiff * ((desKP - e1.kp) / (e2.kp - e1.kp)));
			newEvent.dateTime = new Date(e1.dateTime.getTime() + newTime);
			newEvent.bathy = (float)dvCore.interpolate(desKP, e1.kp, e2.kp, e1.bathy, e2.bathy);
		}
		
		this.selEvent = newEvent;
		
		// Add the new event, and reindex it.
		elist.events.addElement(newEvent);
		elist.reindexKP();
		
		elist.setModified(true);
		
		// Show the fields of the new event.
		fillEventDetails(this.selEvent);
		
		this.vchannelSel.setSelectedIndex(this.lastVideoChannel);
		
		// Update 3D scene.
		updateEvents();
		showSelectedArrow();
	}
	
	/**
	 * Gathers picture names from the anomaly database record and the event's own list, then opens
	 * them from the list's picture directory. Fewer than four characters in all counts as no
	 * pictures.
	 */
	private void showEventPictures() {
		if (this.selEvent == null) {
			JOptionPane.showMessageDialog(this, "No selected event. Select one with right mouse button.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		eventList elist = events.elementAt(this.selectedEventSet);
		anomList anoms = anomList.getAnomDB(asset, elist.getType(), elist.getYear());
		anomaly anom = anoms.findAnom(elist.getIdentifier(), this.selEvent.anomaly);
		
		String names = "";
		
		if (anom != null)
			names = anom.picNames;
		
		if (this.selEvent.numPictures > 0) {
			names += " " + this.selEvent.pictures;
		}
		
		if (names.length() < 4) {
			JOptionPane.showMessageDialog(null, "No photos found", "DataVerse", JOptionPane.ERROR_MESSAGE);
		} else {
			dvCore.showPictures(elist.getPictureDir(), names);
		}
	}
	
	/**
	 * Replaces the loaded event lists with those named in the chosen bookmark. Each "name:" line
	 * matching the bookmark is followed by "data:" lines read until another kind of line appears.
	 * Entries with file type "Events" name a file in the event directory, and existing, non-empty
	 * files are loaded, then the scene is rebuilt.
	 */
	private void changeEventsLoaded(String newBookMark) {
		this.bookMarkStr = newBookMark;
				
		// Remove existing events.
		this.events.removeAllElements();
		
		// Scan through the book marks and find the ones with a name equal to newBookMark.
		for (int lp = 0;lp < mainScreen.bookMarks.size();lp++) {
			if (mainScreen.bookMarks .elementAt(lp).startsWith("name:")) {
				String name = mainScreen.bookMarks.elementAt(lp).substring(6);
				
				// Found one.
				if (name.equals(this.bookMarkStr)) {
					
					// Get all the bookmark data entries starting with "data:".
					while (true) {
						lp++;
						if (lp >= mainScreen.bookMarks.size())
							break;
						
						String str= mainScreen.bookMarks.elementAt(lp);
						if (str.startsWith("data:") == false)
							break;
						
						// A data line like "data: Events|file#rest" gives type "Events" from
						// position 6 up to "|" and file "file" between "|" and "#"; lines missing
						// either mark are ignored.
						int separator = str.indexOf("|");
						int separator2 = str.indexOf("#");
						
						if (separator != -1 && separator2 != -1) {
							String ftype = str.substring(6, separator);
							
							if (ftype.equals("Events")) {
								String fname = str.substring(separator + 1, separator2);
								
								String dir = dvCore.getDirectory(this.asset, dvCore.filetypes.EVENT, 0, null, false);
								if (dir != null) {
									File fl = new File(dir + fname);
									if (fl.exists()) {
										eventList elist = new eventList(this.asset, fname);
										if (elist.events.size() > 0)
											events.add(elist);
									}
								}
							}
						}
					}
				}
			}
		}

		// Update the scene with the new events integrated.
		updateScene();
	}
	
	/**
	 * Shows the overlay dialog with the current settings and applies its choices when OK is
	 * pressed. Pipes are rebuilt if their mode changed, the depth-jump mode is reapplied to the
	 * active set, the event row is relaid, and the scene is rebuilt through the map loader for map
	 * modes.
	 */
	private void callOverlayDialog() {
		overlayDialog od = new overlayDialog(this.codeFilter, this.zJumps, this.showPipe, this.showScale,
				this.showTextures, this.show3Dlabels, this.useEventBathy, this.showPipesExposed, this.displayMode);
		od.setLocationRelativeTo(null);
		od.setVisible(true);
				
		if (od.okPressed() == true) {
			if (this.codeFilter != null) {
				for (int lp = 0; lp < this.codeFilter.length;lp++) 
					this.codeFilter[lp][1] = od.getCode(lp);
			}
			
			this.showScale = od.getShowScale();
			this.showTextures= od.getTextures();
			this.show3Dlabels = od.getShow3Dlabels();
			this.displayMode = od.getDisplayMode();
			this.useEventBathy = od.getUseEventBathy();
			
			// Has the pipe display changed?
			if (this.showPipe != od.getShowPipe() || this.showPipesExposed != od.getExposePipes()) {
				// Choosing exposed pipes also turns pipes on. createPipeGroup runs only when a
				// pipe choice changed and pipes end up on.
				this.showPipe = od.getShowPipe() || od.getExposePipes();
				
				// Create pipelines if its on.
				if (this.showPipe)
					createPipeGroup();
			}

			this.showPipesExposed = od.getExposePipes();
			
			// Has Z jumps changed.
			if (this.zJumps != od.getZjumps()) {
				this.zJumps = od.getZjumps();
				
				// Set to remove jumps.
				if (this.zJumps)
					this.mbeamData[this.activeSet].setDepthJump(300.0);
				else
					this.mbeamData[this.activeSet].setDepthJump(0.18);
			}
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = 15;
			if (this.showTextures == false)
				c.gridwidth++;
			this.eventTxt.setEditable(false);
			this.gridBag.setConstraints(this.eventTxt, c);
			this.markerSel.setVisible(this.showTextures);
			
			// Reload the map.
			switch (this.displayMode) {
			case OSmaps:
			case GoogleMaps:
				updateSceneMaps();
				break;
				
			default:
				updateScene();
				break;
			}
		}
	}
	
	// Generate event bathymetry.
	private int genEventHeights() {
		int modded = 0;
		
		// Read each event file in turn.
		for (int evtfl = 0; evtfl < this.events.size(); evtfl++) {
			eventList elist = this.events.elementAt(evtfl);
			
			// Skip Shapefiles and "str" type lists.
			if (elist.getFileType() != eventList.ftype.Shapefile && !elist.getType().equals("str")) {
			
				// Scan through each event in the list.
				for (int lp = 0; lp < elist.events.size();lp++) {
					event evt = elist.item(lp);
					
					// Is this event in scope?
					if (Math.abs(this.centreE - evt.e) < this.sizeM) {
						if (Math.abs(evt.n - this.centreN) <  this.sizeM) {
							
							// Get the depth at the event location, less 10cm.
							double depth = this.mbeamData[this.activeSet].getENdepth(evt.e, evt.n) - 0.1;
							
							// Allow for areas with no bathymetry.
							if (depth < -100000.0) {
								if (evt.bathy != 0.0f && evt.bathy <= 990.0f) 
									depth = evt.bathy;
								else
									depth = this.mbeamData[this.activeSet].getFirstDepth();
							}
							
							// Set the depth and mark the list as modified.
							if (depth > -100000.0) {
								evt.bathy = (float)depth;
								elist.setModified(true);
							}
						}
					}
				}
			}
			
			// Has this list been changed?
			if (elist.getModified()) {
				elist.save();
				modded ++;
			}
		}
		
		return modded;
	}
	
	/**
	 * Applies the map display mode: on first use the map is built on a new thread, flagged by
	 * mapLoading and attached to all sets before the scene is redrawn; later calls redraw at once.
	 */
	private void updateSceneMaps() {
		
		// Create the map layer for the first time.
		switch (this.displayMode) {
		case OSmaps: {
			// The map image has one pixel per grid cell: a 50 m half-size with 0.5 m cells gives
			// 200 pixels and a zoom of 2 pixels per metre.
			final int pixelSize = (int)((2.0 * this.mbeamData[0].getSizeMetres()) / this.mbeamData[0].getGridCellSize());
			final double navZoom = (pixelSize / (2.0 * this.mbeamData[0].getSizeMetres()));
			
			if (this.osMap == null) {					
				new Thread() {
					public void run() {
						multiBeamViewer.this.mapLoading = true;
						
						multiBeamViewer.this.loadOSmap();
						
						// The map database could not be opened.
						if (multiBeamViewer.this.osMap == null) {
							multiBeamViewer.this.mapLoading = false;
							return;
						}
						
						multiBeamViewer.this.osMap.drawOSmap(true, pixelSize, pixelSize, multiBeamViewer.this.centreE, multiBeamViewer.this.centreN, navZoom);
						multiBeamViewer.this.mbeamData[0].setOSmap(multiBeamViewer.this.osMap);
						if (multiBeamViewer.this.mbeamData[1] != null)
							multiBeamViewer.this.mbeamData[1].setOSmap(multiBeamViewer.this.osMap);
						if (multiBeamViewer.this.mbeamData[2] != null)
							multiBeamViewer.this.mbeamData[2].setOSmap(multiBeamViewer.this.osMap);
						
						multiBeamViewer.this.mapLoading = false;
						updateScene();
					}
				}.start();
			} else {
				this.osMap.drawOSmap(true, pixelSize, pixelSize, this.centreE, this.centreN, navZoom);
				updateScene();
			}
			break;
		}
		
		case GoogleMaps:
			if (this.GoogleMap == null) {
				
				new Thread() {
					public void run() {
						multiBeamViewer.this.mapLoading = true;
						multiBeamViewer.this.GoogleMap = new googleMap(null, multiBeamViewer.this.asset, multiBeamViewer.this.centreE, multiBeamViewer.this.centreN,
								multiBeamViewer.this.sizeM * 2.0, multiBeamViewer.this.sizeM * 2.0, -1, multiBeamViewer.this.geodesy, multiBeamViewer.this.latZone, multiBeamViewer.this.longZone);
						multiBeamViewer.this.mbeamData[0].setGoogleMap(multiBeamViewer.this.GoogleMap);
						if (multiBeamViewer.this.mbeamData[1] != null)
							multiBeamViewer.this.mbeamData[1].setGoogleMap(multiBeamViewer.this.GoogleMap);
						if (multiBeamViewer.this.mbeamData[2] != null)
							multiBeamViewer.this.mbeamData[2].setGoogleMap(multiBeamViewer.this.GoogleMap);
						
						multiBeamViewer.this.mapLoading = false;
						updateScene();
					}
				}.start();
			} else {
				updateScene();
			}
			break;
			
		default:
			updateScene();
			break;
		}
		System.gc();
	}
	
	/**
	 * Opens the OS_Open_Zoomstack.gpkg database around the centre and loads its land, water,
	 * woodland, contour, foreshore, building, rail, road and electricity layers in a fixed order,
	 * showing progress through twelve of thirteen steps. A missing database leaves osMap null.
	 */
	private void loadOSmap() {
		this.osMap = new OSmap("OS_Open_Zoomstack.gpkg", this.centreE, this.centreN, this.sizeM * 2.0);
		if (this.osMap.exists()  == false) {
			this.osMap = null;
			JOptionPane.showMessageDialog(this, "OS Map SQL database not found.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		ProgressMonitor pm = new ProgressMonitor(null, "Loading OS map layers", null,   0, 13);
		pm.setMillisToPopup(50);
		
		this.osMap.addLayer("land", mapFeature.featureType.Land, mapFeature.pointType.Polygon);
		pm.setProgress(1);
		this.osMap.addLayer("surfacewater" , mapFeature.featureType.Water, mapFeature.pointType.Polygon);
		pm.setProgress(2);
		this.osMap.addLayer("woodland", mapFeature.featureType.Trees, mapFeature.pointType.Polygon);
		pm.setProgress(3);
		this.osMap.addLayer("waterlines", mapFeature.featureType.Water, mapFeature.pointType.Line);
		pm.setProgress(4);
		this.osMap.addLayer("contours", mapFeature.featureType.Countour, mapFeature.pointType.Line);
		pm.setProgress(5);
		this.osMap.addLayer("foreshore", mapFeature.featureType.Mud, mapFeature.pointType.Polygon);
		pm.setProgress(6);
		this.osMap.addLayer("local_buildings", mapFeature.featureType.Building, mapFeature.pointType.Polygon);
		pm.setProgress(7);
		
		// Railways.
		this.osMap.addLayer("rail", mapFeature.featureType.Railway, mapFeature.pointType.Line);
		pm.setProgress(8);
		
		// Roads.
		this.osMap.addLayer("roads_local", mapFeature.featureType.RoadC, mapFeature.pointType.Line);
		pm.setProgress(9);
		this.osMap.addLayer("roads_regional", mapFeature.featureType.RoadB, mapFeature.pointType.Line);
		pm.setProgress(10);
		this.osMap.addLayer("roads_national", mapFeature.featureType.RoadA, mapFeature.pointType.Line);
		pm.setProgress(11);
		
		// Electricity lines.
		this.osMap.addLayer("etl", mapFeature.featureType.Electricity, mapFeature.pointType.Line);
		pm.setProgress(12);
		
		pm.close();
	}
	
	/**
	 * Builds pipeGroup from cross profiles when textures are off and profiles can be found,
	 * otherwise from the events. If no event list qualifies, pipes are switched off.
	 */
	private void createPipeGroup() {
		
		// Load in the profile data if not doing textures.
		if (this.xps == null && this.showTextures == false)
			loadProfiles();
		
		if (this.xps != null && this.showTextures == false)
			createPipelinesFromXPs();
		else {
			boolean made3D = createPipelinesFromEvents();
			if (made3D == false)
				this.showPipe= false;
		}
	}
	
	/**
	 * Updates the E, N and depth readouts for the mouse point and moves the white pointer line
	 * there, msize tall (1.5 m for sizeM 25). It also refreshes the min and max fields from the
	 * active set.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		
		if (this.objRoot == null) return;
		
		// Get the co-ordinate of the mouse position.
		Point3d posn = getMouseEN(e.getX(), e.getY());
		
		NumberFormat form = NumberFormat.getInstance();
		form.setMinimumFractionDigits(2);
		form.setMaximumFractionDigits(2);
		
		this.eTxt.setText(form.format(posn.x));
		this.nTxt.setText(form.format(posn.y));
		
		// Remove any existing pointer.
		if (this.pointerGroup != null)
			this.objRoot.removeChild(this.pointerGroup);
		
		if (this.mbeamData == null) return;
		
		// Get the depth at that location.
		double depth = this.mbeamData[this.activeSet].getENdepth(posn.x, posn.y);
		
		// Treat missing Blueview depths as zero.
		if (depth < -100000.0 && this.mbeamData[this.activeSet].getIsBlueview()) depth = 0.0;
		
		if (depth > -100000.0) {
			if (this.isTerrain)
				this.depthTxt.setText(form.format(-depth));
			else {
				if (this.mbeamData[this.activeSet].getIsBlueview())
					this.depthTxt.setText(form.format(depth + mbeamData[this.activeSet].getBlueViewDepthOffset()));
				else
					this.depthTxt.setText(form.format(depth));
			}
			
			// Display a pointer object.
			this.pointerGroup = new BranchGroup();
			this.pointerGroup.setCapability(BranchGroup.ALLOW_DETACH);
			this.pointerGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			this.pointerGroup.setUserData("pointer");

			Point3f[] linePts = new Point3f[2];
			LineArray line = new LineArray(2, LineArray.COORDINATES);
			
			double msize = 6.0 * this.sizeM / 100.0;
			
			linePts[0] = new Point3f(-(float)(posn.x - this.centreE), (float)(this.mbeamData[this.activeSet].getFirstDepth() - depth), (float)(posn.y - this.centreN));
			linePts[1] = new Point3f(-(float)(posn.x - this.centreE), (float)(msize + this.mbeamData[this.activeSet].getFirstDepth() - depth), (float)(posn.y - this.centreN));
			line.setCoordinates(0, linePts);
			
			Shape3D lineShape = new Shape3D(line,appWhite);
			this.pointerGroup.addChild(lineShape);
			this.pointerGroup.compile();
			this.objRoot.addChild(this.pointerGroup);
		} else
			this.depthTxt.setText("unknown");
		
		this.minDepthTxt.setText(form.format(this.mbeamData[this.activeSet].getMinDepth()));
		this.maxDepthTxt.setText(form.format(this.mbeamData[this.activeSet].getMaxDepth()));
	}
	
	/**
	 * Looks up the code's primary string in codeFilter and returns whether it is marked "true".
	 * Null codes and codes absent from the table count as hidden.
	 */
	private boolean isEnabled(ecode code) {
		if (code == null) return false;
		String pri = code.getPri();
		
		for (int lp = 0;lp < this.codeFilter.length;lp++) {
			if (this.codeFilter[lp][0].equals(pri)) {
				return this.codeFilter[lp][1].equals("true");
			}
		}
		
		return false;
	}
	
	/**
	 * Copies the time shown by the active video source into the date and time fields. The vsDialog
	 * source also supplies a KP. A missing or closing player only shows an error and leaves the
	 * fields as they were.
	 */
	private void getTimeFromVideo() {
		Date videoTime = new Date();
		
		
		// Is VisualSoft the default video source?
		if (vsDialog.isDefault) {
			
			// Check for VisualSoft.
			if (this.vSoftDialog == null) {
				JOptionPane.showMessageDialog(this, "Can't find VisualSoft.", "DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			videoTime = this.vSoftDialog.getVideoDate();
			this.kpText.setText("" + this.vSoftDialog.getVideoKP());
		} else {	
			
			// Check for DataVerse video player.
			if (this.videoDialog == null) {
				JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if (this.videoDialog instanceof videoPlayer) {
				if (((videoPlayer)this.videoDialog).getClosing()) {
					JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				videoTime = ((videoPlayer)this.videoDialog).getVideoDate();
			} else {
				if (((videoPlayerMac)this.videoDialog).getClosing()) {
					JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				videoTime = ((videoPlayerMac)this.videoDialog).getVideoDate();
			}
		}
		
		this.dateText.setText(dvCore.niceDate(videoTime));
		this.timeText.setText(dvCore.niceTime(videoTime));
	}

	/**
	 * Compute 3D volume between marker poles and seabed data
	 * Computes a square grid over the bounding box of the poles.
	 * For each grid point, test if within poles by sending a line
	 * from a point 10m west of the region to the grid point and counting the
	 * number of crossings of the poles polygon; if nc%2 == 1, grid pt inside polygon.
	 * For points inside poly, add difference between the average pole depth and
	 * seabed data value scaled by square grid cell size squared.
	 * Volume, area and average depth are shown in a dialog.
	 * @return volume
	 */
	private double compute3Dvolume()
	{
		// Starts the bounding box inverted so the first pole sets all four limits.
		double minE = 1E10, minN = 1E10, maxE = -1E10, maxN = -1E10;
		double baseDepth = 0, volume = 0, area = 0, avgDepth = 0;
		int readings = 0;

		double cellSize = mbeamData[activeSet].getGridCellSize();
		for(int lp=0; lp<markerPoles.size(); lp++)
		{
			Point3d pt3d = markerPoles.elementAt(lp);
			if(pt3d.x < minE) minE = pt3d.x;
			if(pt3d.x > maxE) maxE = pt3d.x;
			if(pt3d.y < minN) minN = pt3d.y;
			if(pt3d.y > maxN) maxN = pt3d.y;
			baseDepth += pt3d.z;
		}
		double cs2 = cellSize * cellSize;
		baseDepth /= markerPoles.size();
		// The test ray starts 10 m west of the box at its mid-northing, so it is always outside
		// the polygon and the even-odd rule applies.
		double testE = minE - 10, testN = (maxN + minN) / 2;

		// Grid points start at the south-west corner and stop short of the far edges: a 10 by 6 m
		// box with 0.5 m cells tests 20 by 12 points.
		int gridXposns = (int)((maxE - minE) / cellSize);
		int gridYposns = (int)((maxN - minN) / cellSize);
		for(int xlp=0; xlp<gridXposns; xlp++)
		{
			for(int ylp=0; ylp<gridYposns; ylp++)
			{
				double e = minE + cellSize * xlp, n = minN + cellSize * ylp;
				int crossings = 0;
				for(int lines=0; lines<markerPoles.size(); lines++)
				{
					double endE, endN;
					if(lines < markerPoles.size()-1)
					{
						endE = markerPoles.elementAt(lines+1).x;
						endN = markerPoles.elementAt(lines+1).y;
					} else
					{
						endE = markerPoles.elementAt(0).x;
						endN = markerPoles.elementAt(0).y;
					}
					if(dvCore.doLinesCross(testE, testN, e-testE, n-testN,
										   markerPoles.elementAt(lines).x, markerPoles.elementAt(lines).y,
										   endE-markerPoles.elementAt(lines).x, endN-markerPoles.elementAt(lines).y))
						crossings++;
				}
				if(crossings%2 == 1)
				{
					double depth = mbeamData[activeSet].getENdepth(e, n);
					if(depth > -10000)
					{
						// Each inside cell adds its area times the depth below the poles' mean
						// depth, so seabed above that level takes volume away.
						volume += (cs2 * (baseDepth - depth));
						area += cs2;
						readings++;
						avgDepth += depth;
					}
				}
			}
		}	

		NumberFormat form = NumberFormat.getInstance();
	    form.setMinimumFractionDigits(1);
	    form.setMaximumFractionDigits(1);
	    avgDepth /= readings;
	    
	    JOptionPane.showMessageDialog(this, "Volume "+form.format(volume)+" cubic metres\n"+
	    		"Area "+form.format(area)+" square metres\n"+
	    		"Average depth "+form.format(avgDepth)+"m",
				  "DataVerse", JOptionPane.INFORMATION_MESSAGE);

		return(volume);
	}

	private void callAnomalyDialog()
	{
		// Opens the anomaly sheet for the selected event's list. If the selected event has an
		// anomaly number other than "0", that record is selected with its detail pane. Nothing
		// happens when no list has been chosen.
		boolean detailPane = true;
		if(selectedEventSet == -1) return;
		if(selEvent == null) detailPane = false;
		else
			if((selEvent.anomaly.length()<1) || (selEvent.anomaly.equals("0"))) detailPane = false;
		
		anomSheet as = new anomSheet(asset);
		as.init();

		eventList elist = events.elementAt(selectedEventSet);
		as.addEventFile(elist.getFilename());
	    as.populateTable();
	    as.setVisible(true);
	    as.setLocationRelativeTo(null);

		if(selEvent != null) as.selectAnomaly(elist.getFilename(), selEvent.anomaly, detailPane);
	}

	private void deleteSnappedEvent()
	{
		// Removes the selected event from its list, marks the list modified and clears the edit
		// fields; the caller redraws and the change is saved only by a later commit.
		if(selEvent == null) return;

		eventList elist = events.elementAt(selectedEventSet);
		elist.delete(selEvent);
		elist.setModified(true);
		
		selEvent = null;
		fillEventDetails(null);
	}

	private void parseEventFields()
	{
		// Copies the edit fields into the selected event and marks its list modified; each failed
		// number shows its own error and the rest still apply. Changing the anomaly number can,
		// after confirmation, rename its database record, deleting any record that already holds
		// the new number.
		if(selEvent == null) return;

		if(selEvent.code == null)
		{
			JOptionPane.showMessageDialog(this, "No event code selected", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
			return;
		}

		// With no list chosen yet, the first list is assumed.
		if(selectedEventSet == -1) selectedEventSet = 0;
		eventList elist = events.elementAt(selectedEventSet);
		// BAD_DOUBLE marks text that failed to parse, so a typed value of -54321 is also rejected. A
		// failed field keeps its old value, and the remaining fields are still applied.
		double d = parseDouble(kpText);
		if(d == BAD_DOUBLE)
			JOptionPane.showMessageDialog(this, "Bad value for KP", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.kp = (float)d;

		d = parseDouble(cpText);
		if(d == BAD_DOUBLE)
			JOptionPane.showMessageDialog(this, "Bad value for CP contact", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.cpContact = (float)d;

		d = parseDouble(xText);
		if(d == BAD_DOUBLE)
			JOptionPane.showMessageDialog(this, "Bad value for dim.X", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.dimx = (float)d;

		d = parseDouble(yText);
		if(d == BAD_DOUBLE)
			JOptionPane.showMessageDialog(this, "Bad value for dim.Y", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.dimy = (float)d;

		d = parseDouble(zText);
		if(d == BAD_DOUBLE)
			JOptionPane.showMessageDialog(this, "Bad value for dim.Z", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.dimz = (float)d;

		String anomaly = anomText.getText();
		if(anomaly.equals(selEvent.anomaly) == false)
		{
			anomList anoms = anomList.getAnomDB(asset, elist.getType(), elist.getYear());
			anomaly anom = anoms.findAnom(elist.getIdentifier(), selEvent.anomaly);
			if(anom != null)
			{
				int retval = JOptionPane.showConfirmDialog(this,
						"A record exists in the anomaly database for the old anomaly number, "+
						"should it be updated to the new anomaly number?",
						  "DataVerse", JOptionPane.OK_CANCEL_OPTION);
				if(retval == JOptionPane.OK_OPTION)
				{
					// do we already have a record with new number, if so delete it
					anomaly anomNew = anoms.findAnom(elist.getIdentifier(), anomaly);
					if(anomNew != null) anoms.deleteRecord(anomNew);
					anom.anomaly = anomaly;
					anoms.save();
					// The event list is saved here with its modified flag cleared first; the new
					// anomaly number is written to the event just after.
					elist.setModified(false);
					elist.save();
				}
			}
			selEvent.anomaly = anomaly;
		}

		selEvent.comments = commentText.getText();
		selEvent.location = locationText.getText();

		lastVideoChannel = selEvent.videoChannel = vchannelSel.getSelectedIndex();

		try
		{
			// Time must be "h:m:s" and date "day/month/year". The deprecated Date constructor
			// takes year − 1900 and month − 1, so "05/03/2019" and "14:30:00" become Date(119, 2,
			// 5, 14, 30, 0).
			String [] bits = timeText.getText().split(":");
			Integer i = new Integer(bits[0]);
			int hour = i;
			i = new Integer(bits[1]);
			int min = i;
			i = new Integer(bits[2]);
			int secs = i;
			bits = dateText.getText().split("/");
			i = new Integer(bits[0]);
			int day = i;
			i = new Integer(bits[1]);
			int mnth = i;
			i = new Integer(bits[2]);
			int year = i-1900;
			selEvent.dateTime = new Date(year, mnth-1, day, hour, min, secs);
		} catch(Exception e)
		{
			JOptionPane.showMessageDialog(this, "Invalid date / time", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		}

		elist.setModified(true);
	}

	private double parseDouble(JTextField jtf)
	{
		// Returns the field as a number, or BAD_DOUBLE when it cannot be parsed.
		try
		{
			Double d = new Double(jtf.getText());
			return(d);
		} catch(Exception e)
		{
			// Failure marker checked by callers against BAD_DOUBLE.
			return(BAD_DOUBLE);		// ugly!
		}
	}

	private void updateEvents()
	{
		// Redraws the event parts without rebuilding the surface: removes navigation, labels and
		// selection from objRoot and textures from tg, then rebuilds them. createEventFlags and
		// createTextures attach their own groups, so only navGroup is added back here.
		float barDepth = (float)(2 + ((mbeamData[activeSet].getMaxDepth()-mbeamData[activeSet].getMinDepth())/2));
		objRoot.removeChild(navGroup);
		objRoot.removeChild(labelGroup);
		objRoot.removeChild(selectGroup);
		tg.removeChild(textureGroup);
		createEventNav();
		createEventFlags(barDepth);
		if(showTextures) createTextures(barDepth);
		objRoot.addChild(navGroup);
	}

	/**
	 * Locate nearest event to screen click
	 * @param ce - current easting of mouse click
	 * @param cn - current northing of mouse click
	 */
	private void selectEvent(double ce, double cn)
	{
		// Finds the nearest event by squared distance across all non-shapefile lists. It is
		// selected only within 24 m, a squared distance under 576. In edit mode the fields are
		// filled; otherwise a one-line summary is shown with the arrow.
		event bestEvt = null;
		double bestDist = 10E19, dist;
		selEvent = null;
		NumberFormat form = NumberFormat.getInstance();
	    form.setMinimumFractionDigits(3);
	    form.setMaximumFractionDigits(3);

	    for(int eset=0; events != null && eset<events.size(); eset++)
		{
			eventList elist = events.elementAt(eset);
			if(elist.getFileType() == eventList.ftype.Shapefile) continue;
			for(int lp=0; lp<elist.events.size(); lp++)
			{
				event evt = elist.item(lp);
				dist = (ce - evt.e)*(ce - evt.e) + (cn - evt.n)*(cn - evt.n);
				if(dist < bestDist)
				{
					bestDist = dist;
					bestEvt = evt;
					selectedEventSet = eset;
				}
			}
		}

		if(Math.sqrt(bestDist) < 24)
		{
			selEvent = bestEvt;
			if(editMode)
			{	// edit mode displays attributes for editing
				fillEventDetails(selEvent);
			} else
			{
				String desc = events.elementAt(selectedEventSet).getFilename()+" ";
				desc += selEvent.code.longName() + " ";
				desc += dvCore.niceDate(selEvent.dateTime) + " ";
				desc += dvCore.niceTime(selEvent.dateTime) + " KP ";
				desc += form.format(selEvent.kp)+" DoB "+selEvent.dob+"m ";
				if(selEvent.isAnomaly()) desc += " "+selEvent.anomaly;
				desc += " " + selEvent.comments;
				eventTxt.setText(desc);
				showSelectedArrow();		// show arrow at the event location
			}
		} else
		{
			selEvent = null;
			eventTxt.setText("");
		}
	}

	private void showSelectedArrow()
	{
		// Draws a magenta arrow over the selected event: a 7.5 m shaft and two barbs from its top
		// to points 0.7 m either side, 1 m above the seabed. Nothing is drawn where the grid has
		// no depth there.
		if(selectGroup != null) objRoot.removeChild(selectGroup);
		double e = selEvent.e + 0.1, n = selEvent.n + 0.1;
	    double depth = mbeamData[activeSet].getENdepth(e, n);
	    if(depth < -100000) return;
	    selectGroup = new BranchGroup();
	    selectGroup.setCapability(BranchGroup.ALLOW_DETACH);
	    selectGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
	    selectGroup.setUserData("select");
		Point3f [] linePts = new Point3f[2];
		LineArray line = new LineArray(2, LineArray.COORDINATES);
		linePts[0] = new Point3f( -(float)(e-centreE), 
				(float)(mbeamData[activeSet].getFirstDepth()-depth), (float)(n-centreN));
		linePts[1] = new Point3f( -(float)(e-centreE),
				(float)(mbeamData[activeSet].getFirstDepth()-depth)+7.5f, (float)(n-centreN));
		line.setCoordinates(0, linePts);
		Shape3D lineShape = new Shape3D(line, appSelect);
		selectGroup.addChild(lineShape);
		// draw arrow head
		linePts[1] = new Point3f( -(float)(e-centreE+0.7),
				(float)(mbeamData[activeSet].getFirstDepth()-depth)+1.0f, (float)(n-centreN));
		line = new LineArray(2, LineArray.COORDINATES);
		line.setCoordinates(0, linePts);
		lineShape = new Shape3D(line, appSelect);
		selectGroup.addChild(lineShape);
		linePts[1] = new Point3f( -(float)(e-centreE-0.7),
				(float)(mbeamData[activeSet].getFirstDepth()-depth)+1.0f, (float)(n-centreN));
		line = new LineArray(2, LineArray.COORDINATES);
		line.setCoordinates(0, linePts);
		lineShape = new Shape3D(line, appSelect);
		selectGroup.addChild(lineShape);

	    selectGroup.compile();
	    objRoot.addChild(selectGroup);
	}

	private void fillEventDetails(event evt)
	{
		// Writes an event into the edit fields, or blanks them for null. KP is shown to three
		// decimals, dimensions to two and CP to one, and the picture count adds pictures held by a
		// matching anomaly record. It also retitles the window and draws the arrow.
		if(evt == null)
		{
			evtCodeBtn.setText("not set");
			kpText.setText("");
			dateText.setText("");
			timeText.setText("");
			anomText.setText("");
			cpText.setText("");
			locationText.setText("");
			commentText.setText("");
			xText.setText("");
			yText.setText("");
			zText.setText("");
			return;
		}

		setTitle("DataVerse 3D View - "+events.elementAt(selectedEventSet).getFilename());
		NumberFormat form = NumberFormat.getInstance();
		form.setGroupingUsed(false);
		form.setMinimumFractionDigits(3);
	    form.setMaximumFractionDigits(3);
		commentText.setText(evt.comments);
		kpText.setText(form.format(evt.kp));
		dateText.setText(dvCore.niceDate(evt.dateTime));
		timeText.setText(dvCore.niceTime(evt.dateTime));
		vchannelSel.setSelectedIndex(evt.videoChannel);
		form.setMinimumFractionDigits(2);
	    form.setMaximumFractionDigits(2);
		xText.setText(form.format(evt.dimx));
		yText.setText(form.format(evt.dimy));
		zText.setText(form.format(evt.dimz));
		form.setMinimumFractionDigits(1);
	    form.setMaximumFractionDigits(1);
		cpText.setText(form.format(evt.cpContact));
		anomText.setText(evt.anomaly);
		// A location of "0" is shown as an empty field.
		if(evt.location.equals("0")) locationText.setText("");
		else locationText.setText(evt.location);
		if(evt.code != null) evtCodeBtn.setText(evt.code.longName());
		else evtCodeBtn.setText("not set");
		
		int numPics = evt.numPictures;
		if(evt.isAnomaly())
		{
			eventList elist = events.elementAt(selectedEventSet);
			anomList anoms = anomList.getAnomDB(asset, elist.getType(), elist.getYear());
			anomaly anom = anoms.findAnom(elist.getIdentifier(), evt.anomaly);
			if(anom != null) numPics += anom.getNumPics();
		}
		picsBtn.setText("Pictures "+numPics);
		
		showSelectedArrow();
	}

	private void callXPviewer()
	{
		// Opens the cross-profile viewer at the selected event's KP and time. Only "dat" lists
		// have profiles, and Sitras lists are looked up by file name instead of identifier.
		if(selEvent == null) return;

		eventList elist = events.elementAt(selectedEventSet);
		if(elist.getType().contains("dat") == false)
		{
			JOptionPane.showMessageDialog(this, "Not an ROV survey, no profile data.",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String identifier = elist.getIdentifier();
		if(elist.getFileType() == eventList.ftype.Sitras) identifier = elist.getFilename();		
		xpViewer xpv = new xpViewer(asset, elist.getYear(), identifier, selEvent.kp, selEvent.dateTime);	    
		xpv.setLocationRelativeTo(null);
		xpv.setVisible(true);
		xpv.loadXPs(false);
	}
	
   	/* Mouse click handler: selects events, moves the user view, flattens, re-centres or places markers */

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Right click selects the nearest event. Left clicks need depth data at the point, except
		// Blueview data, which then uses the negated depth offset. They are handled by the first
		// matching mode: view placement, flattening, moving the selected event, re-centring, or
		// else placing a pole or model.
		Point3d posn = getMouseEN(e.getX(), e.getY());
		double depth = -1000000;
		
		if(e.getButton() == MouseEvent.BUTTON3)
		{
			selectEvent(posn.x, posn.y);
			return;
		}
		if(e.getButton() != MouseEvent.BUTTON1) return;

		depth = mbeamData[activeSet].getENdepth(posn.x, posn.y);
		if(mbeamData[activeSet].getIsBlueview())
		{	// if Blueview data missing here, use the depth offset
			if(depth < -100000) depth = -mbeamData[activeSet].getBlueViewDepthOffset();
		} else
		{
			if(depth < -100000) return;
		}
		
		if(findingView)
		{
			findingView = false;
			rotAngle = 0.0;
			viewPosn = posn;
			viewPosn.z = depth;
			 ViewingPlatform ourView = u.getViewingPlatform();
			 TransformGroup viewTransformGroup = ourView.getViewPlatformTransform();
			 Transform3D viewTransform = new Transform3D();
			 // The eye goes 3 m above the clicked seabed and looks north 100 m; rotAngle restarts
			 // from zero for the arrows.
			 Point3d eye = new Point3d(centreE - posn.x, (depth - mbeamData[activeSet].getFirstDepth()+3), posn.y - centreN);
			 Point3d center = new Point3d(eye.x, 3, eye.z+100);
			 viewTransform.lookAt(eye, center, new Vector3d(0, 1, 0));
			 viewTransform.invert();
			 
			 viewTransformGroup.setTransform(viewTransform);
			 return;
		}
		
		if(flattenMode != 0)
		{
			if(flattenMode == 1)
			{
				flattenMode = 2;
				flattenPt1 = new Point3d(posn.x, depth, posn.y);
				addMarkerPole(posn.x, posn.y, depth);
			} else
			if(flattenMode == 2)
			{
				flattenMode = 0;
				flattenPt2 = new Point3d(posn.x, depth, posn.y);
				
				addMarkerPole(posn.x, posn.y, depth);
				// Cancel or bad text leaves the flatten tool reset without flattening.
				String str = JOptionPane.showInputDialog(this, "Width in metres ", flattenWidth);
				try
				{
					Double d = new Double(str.trim());// within try because we may click Cancel
					flattenWidth = d;
				} catch(Exception ee)
				{
					return;
				}
				flattenSeabed(flattenPt1, flattenPt2, flattenWidth);
			}
		}
		
		if(locatingIconMode && (selEvent != null))
		{
			locatingIconMode = false;
			if(selEvent != null)
			{
				selEvent.e = posn.x;	// use mouse location as event location
				selEvent.n = posn.y;
				selEvent.bathy = (float)mbeamData[activeSet].getENdepth(posn.x, posn.y);
				if((selEvent.bathy > -100000) && isTerrain) selEvent.bathy = -selEvent.bathy;
				updateEvents();
				showSelectedArrow();
			}
			return;
		}
		if(reCentreMode)
		{
			centreE = posn.x;
			centreN = posn.y;
			reCentreMode = false;
			// The structure cache and pipes are dropped because positions depend on the centre.
			// Every set is then reloaded around the click, the difference set rebuilt, and the
			// scene redrawn through the map loader so maps follow.
			structures.clear();
			pipeGroup = null;
			loadMultibeamData();			// reload data with new centre location
			System.gc();
			if(mbeamData[1] != null)
			{		// rebuild comparison set
				mbeamData[2] = new multibeam(asset, "comparison|2018", sizeM, centreE, centreN);
				makeComparisonSet();
			}
			updateSceneMaps();
			return;
		}
		if(markerSel.getSelectedIndex() > 0)
		{
			addMarkerModel(posn.x, posn.y, depth, markerSel.getSelectedIndex());
		} else addMarkerPole(posn.x, posn.y, depth);
	}

    /**
     * Flattens a strip between two clicked points, given as (E, depth, N), by applying a
     * rectangular exclusion centred between them along their direction, filling the resulting gaps
     * and rebuilding the scene.
     */
    private void flattenSeabed(Point3d p1, Point3d p2, double width)
    {	// uses exclusion tool on rectangular area between the points, then fills the gaps
    	double cE = (p1.x + p2.x)/2, cN = (p1.z + p2.z)/2;
    	double dE = p1.x - p2.x, dN = p1.z - p2.z;
    	double length = Math.sqrt(dE*dE + dN*dN), angle = 0.0;
    	if(dE != 0)
    	{
    		// The angle is 360 minus the segment's slope angle in degrees; a north-south segment
    		// (dE = 0) keeps 0.
    		angle = 360.0 - (Math.atan(dN/dE)*180/Math.PI);
    	}
    	exclusion ex = new exclusion(cE, cN, 0.0f, length, flattenWidth, angle, 0.0, false, 0.0f);
    	mbeamData[activeSet].applyExclusion(ex);
    	mbeamData[activeSet].fillBigGaps();
    	updateScene();
    }

    /**
     * Asks for a new table name, prefilled with the current one, and saves the active set under
     * it; Cancel does nothing.
     */
    private void saveAsMbeam()
    {	// saves current active multibeam data to new name
		String str = JOptionPane.showInputDialog(this, "New multibeam name ",
				mbeamData[activeSet].getTablename());
		if(str == null) return;	// clicked Cancel
		try
		{
			mbeamData[activeSet].saveAs(str);
			JOptionPane.showMessageDialog(this, "Multibeam "+str+" saved OK",
					  "DataVerse", JOptionPane.INFORMATION_MESSAGE);
		} catch(Exception ee)
		{
			JOptionPane.showMessageDialog(this, "Error saving multibeam",
					  "DataVerse", JOptionPane.ERROR_MESSAGE);			
			dvCore.logger.severe("error saving multibeam "+str);
			ee.printStackTrace();
		}
    }


    /**
     * Replaces all poles with one model from the 2020 datasheets, the bus for index 1 and the
     * other model otherwise, loaded from X3D and placed 0.3 m below the clicked seabed. A missing
     * sheet or load failure leaves the poles cleared and no model.
     */
    private void addMarkerModel(double mE, double mN, double depth, int model)
    //add model at location of marker, 0.3 below the marker depth
    {
        clearMarkerPoles();
        BranchGroup poleGroup = new BranchGroup();
        poleGroup.setCapability(BranchGroup.ALLOW_DETACH);
        poleGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        poleGroup.setUserData("pole");

        dshList.addYear(2020);
        dataSheet dsh = null;
        if (model==1)
            dsh = dshList.getDatasheet("busrd_20.dsh");
        else
            dsh = dshList.getDatasheet("bigbn_20.dsh");

        BranchGroup busGroup = (dsh == null) ? null : createX3Dshape(dsh);
        if (busGroup == null) return;
        busGroup.setCapability(BranchGroup.ALLOW_DETACH);
        busGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

        Transform3D t3d = new Transform3D();
        float height = (float)(mbeamData[activeSet].getFirstDepth() - depth - 0.3);
        t3d.setTranslation(new Vector3f(-(float) (mE - centreE), height, (float) (mN - centreN)));
        TransformGroup shapeTransform = new TransformGroup(t3d);
        shapeTransform.addChild(busGroup);
        poleGroup.addChild(shapeTransform);
        poleGroup.compile();
        objRoot.addChild(poleGroup);
    }



    /**
     * Adds a pole at a real-world point and chains it to the previous one. It records the point
     * for volume work and appends it to the marker log, where a failed write is ignored.
     */
    private void addMarkerPole(double mE, double mN, double depth)
    //add a pole (six alternating cylinders topped by a depth label).
    //consecutive poles are joined by a line labelled with their distance.
    {
        BranchGroup poleGroup = new BranchGroup();
        poleGroup.setCapability(BranchGroup.ALLOW_DETACH);
        poleGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        poleGroup.setUserData("pole");

        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);
        boolean isBlueView = mbeamData[activeSet].getIsBlueview();
        double scale = sizeM / 100.0;
        // Pole parts scale with sizeM: for sizeM 25, segments are 0.125 m long and 0.0125 m in
        // radius. Centres step 0.125 m apart, so the six segments meet end to end in a 0.75 m
        // pole.
        float segmentHeight = (float)(0.5 * sizeM/100.0);
        if (isBlueView) segmentHeight *= 2;
        for (int lp = 0; lp < 6; lp++)
        {
            Cylinder cyl = new Cylinder((float)(0.05 * scale), segmentHeight);
            if (lp % 2 == 0)
                cyl.setAppearance(appWhite);
            else
                cyl.setAppearance(appRed);
            Transform3D t3d = new Transform3D();
            TransformGroup cylTransform = new TransformGroup(t3d);
            cylTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

            t3d.rotX(Math.PI);
            float height = (float) (segmentHeight /2 + 3 * scale * (double) lp / 6.0 + mbeamData[activeSet].getFirstDepth() - depth);
            // Blueview poles use double-length segments placed from −depth without the first
            // depth, each labelled with its height above the seabed.
            if (isBlueView) height = (float) (segmentHeight /2 + 6 * scale * (double) lp / 6.0  - depth);
                t3d.setTranslation(new Vector3f(-(float) (mE - centreE), height, (float) (mN - centreN)));

            cylTransform.setTransform(t3d);
            cylTransform.addChild(cyl);


            if (isBlueView)
            {
                Text3D lblTxt = new Text3D(font3D, form.format((lp+1)*segmentHeight), new Point3f(0, 0, 0));
                lblTxt.setAlignment(Text3D.ALIGN_CENTER);
                OrientedShape3D depthLabel = new OrientedShape3D(lblTxt, appScalebar,
                        21, new Point3f(0, 0, 0));
                Transform3D tx3d = new Transform3D();
                TransformGroup labelTrans = new TransformGroup(tx3d);
                tx3d.rotX(Math.PI);
                double labelScale = 0.18 * sizeM / 100.0;
                tx3d.setScale(labelScale);

                tx3d.setTranslation(new Vector3f(-(float) (mE - centreE+0.1f), (float)((lp+1)*segmentHeight-depth), (float)(mN-centreN-0.1)));
                labelTrans.setTransform(tx3d);
                labelTrans.addChild(depthLabel);
                poleGroup.addChild(labelTrans);
            }
            poleGroup.addChild(cylTransform);
        }

        form.setMinimumFractionDigits(2);
        form.setMaximumFractionDigits(2);

        //add depth text
        double depthLabelVal = Math.abs(depth);
        if (mbeamData[activeSet].getIsBlueview())
            depthLabelVal = depth + mbeamData[activeSet].getBlueViewDepthOffset();

        Point3f pt = new Point3f(0, 0, 0);
        Text3D labelText = new Text3D(font3D, form.format(depthLabelVal), pt );
        labelText.setAlignment(Text3D.ALIGN_CENTER);
        OrientedShape3D depthLabel = new OrientedShape3D(labelText, labelWhite,
                21, new Point3f(0, 0,0));
        Transform3D t3d = new Transform3D();
        TransformGroup labelTrans = new TransformGroup(t3d);
        t3d.rotX(Math.PI);
        double labelScale = 0.45 * sizeM / 100.0;
        t3d.setScale(labelScale);

        float offset = (segmentHeight*6)+0.05f;
        t3d.setTranslation(new Vector3f(-(float)(mE - centreE), (float)(offset  + (mbeamData[activeSet].getFirstDepth() - depth)), (float)(mN-centreN)));
        labelTrans.setTransform(t3d);
        labelTrans.addChild(depthLabel);
        poleGroup.addChild(labelTrans);

        // The joining line starts 2.5 × scale above the seabed, and its end is stored as
        // lastMarker for the next pole.
        Point3f lineEnd = new Point3f(-(float) (mE - centreE),
                (float) (2.5 * scale + (mbeamData[activeSet].getFirstDepth() - depth)), (float) (mN - centreN));
        if (lastMarker!=null) {
            Point3f[] linePts = new Point3f[2];
            LineArray line = new LineArray(2, LineArray.COORDINATES);
            linePts[0] = lastMarker;
            linePts[1] = lineEnd;
            line.setCoordinates(0, linePts);
            Shape3D lineShape = new Shape3D(line, appWhite);
            poleGroup.addChild(lineShape);
            // Straight-line distance in scene units between the two line ends, slope included,
            // shown at the midpoint 0.05 above the line.
            float distance = lineEnd.distance(lastMarker);

            Point3f midPoint = new Point3f(lastMarker.x +(lineEnd.x-lastMarker.x)/2f,
                    lastMarker.y+(lineEnd.y-lastMarker.y)/2f + 0.05f,
                    lastMarker.z+(lineEnd.z-lastMarker.z)/2f);

            labelText = new Text3D(font3D, form.format(distance), new Point3f(0, 0, 0));
            labelText.setAlignment(Text3D.ALIGN_CENTER);
            depthLabel = new OrientedShape3D(labelText, appScalebar,
                    21, new Point3f(0, 0, 0));
            Transform3D t3d2 = new Transform3D();
            TransformGroup labelTrans2 = new TransformGroup(t3d);
            t3d2.rotX(Math.PI);
            t3d2.setScale(labelScale);
            t3d2.setTranslation(new Vector3f(midPoint.x, midPoint.y, midPoint.z));

            labelTrans2.setTransform(t3d2);
            labelTrans2.addChild(depthLabel);
            poleGroup.addChild(labelTrans2);


        }
        if (showTextures) {
            if (weeMan == null) {
                String str = dvCore.codebase + "system/weeman.dvs";
                File fl = new File(str);
                if (fl.exists()) {
                    weeMan = new models3D();
                    boolean ok = weeMan.load(str, null);
                    if (!ok) weeMan = null;
                }
            }
            if (weeMan != null) {
                // The figure is turned to a random heading, with its offset from the pole rotated
                // the same way.
                double angle = Math.random() * 360.0;
                Point3f manCentre = new Point3f(-0.36f, 0, 0.61f);
                manCentre = models3D.rotate2D(manCentre, angle * Math.PI / 180);

                Point3f centre = new Point3f(-(float) (-manCentre.x + mE - centreE), (float) (manCentre.z + mN - centreN), (float) (mbeamData[activeSet].getFirstDepth() - depth));

                poleGroup.addChild(weeMan.create3dStructure(centre, 0.0, angle));
            }
        }
        poleGroup.setUserData("pole");
        poleGroup.compile();

        objRoot.addChild(poleGroup);
        lastMarker = lineEnd;
        markerPoles.add(new Point3d(mE, mN, depth));
        FileWriter br;
        try {
            br = new FileWriter(markerLog,true);
            br.write(mE + ", " + mN + ", " + depth + "\n");
            br.close();
        } catch (Exception e) {
            //cannot write pole record
        }
    }


    /**
     * Forgets all poles and the chain start, then removes every objRoot child group whose user
     * data is "pole", which also removes a marker model.
     */
    private void clearMarkerPoles()
    //remove all marker poles.
    {
        Object obj;
        lastMarker = null;
        markerPoles.clear();
        Enumeration enm = objRoot.getAllChildren();
        do {
            obj = enm.nextElement();
            if (obj instanceof BranchGroup) {
                if (((BranchGroup) obj).getUserData()!=null) {
                    if (((String) ((BranchGroup) obj).getUserData()).equals("pole"))
                        objRoot.removeChild((Node) obj);
                }
            }
        } while (enm.hasMoreElements());
        System.gc();
    }


    /**
     * Returns the cached model with this exact name, or null; the search is linear over models.
     */
    public model3D findShape(String name)
    //find a shape already loaded or return null if the shape is not loaded.
    {
        for (int lp = 0; lp < models.size(); lp++)
        {
            if (models.elementAt(lp).name.equals(name))
            {
                return models.elementAt(lp);
            }
        }
        return null;
    }

    /**
     * Reads an STL drawing into one Shape3D with per-facet normals, using the shared appPipe
     * appearance. Only the first object's facets are read. Each vertex is shifted by the datasheet
     * offsets and divided by dscale: the default 1000, or 1/drawingScale when set, so a scale of
     * 0.001 also divides by 1000. Errors are logged and give null.
     */
    private BranchGroup createSTLshape(dataSheet dsh) {
        double scale = 1000.0;

        try {
            File file = new File(dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, 2017, "",true)+dsh.picname);
            STLFileReader reader = new STLFileReader(file);
            int numOfObjects = reader.getNumOfObjects();
            int numOfFacets[] = reader.getNumOfFacets();
            double normal[] = new double[3];
            float fNormal[] = new float[3];
            double vertices[][] = new double[3][3];
            double minx = 1e10;
            double maxx = -1e10;
            double miny = 1e10;
            double maxy = -1e10;
            double minz = 1e10;
            double maxz = -1e10;
            boolean ok;
            double dscale = 1000.0;
            if (dsh.drawingScale!=0) dscale = 1.0/dsh.drawingScale;

            // appPipe gets no face culling with back-face normals flipped, once, so open STL
            // meshes show both sides. Pipelines share this appearance and are affected too.
            PolygonAttributes pa = appPipe.getPolygonAttributes();
            if (pa == null) {
                pa = new PolygonAttributes();
                pa.setCullFace(PolygonAttributes.CULL_NONE);
                pa.setBackFaceNormalFlip(true);
                appPipe.setPolygonAttributes(pa);
            }
            if (numOfObjects > 1) System.out.println("warning, multiple shape objects");
            TriangleArray geometry = new TriangleArray(3*numOfFacets[0], TriangleArray.COORDINATES | TriangleArray.NORMALS);
            int index = 0;

            for (int j = 0; j < numOfFacets[0]; j++) {
                ok = reader.getNextFacet(normal, vertices);
                if (ok) {
                    fNormal[0] = (float) normal[0];
                    fNormal[1] = (float) normal[1];
                    fNormal[2] = (float) normal[2];

                    for (int k = 0; k < 3; k++) {
                        if (vertices[k][0] < minx) minx = vertices[k][0];
                        if (vertices[k][0] > maxx) maxx = vertices[k][0];
                        if (vertices[k][1] < miny) miny = vertices[k][1];
                        if (vertices[k][1] > maxy) maxy = vertices[k][1];
                        if (vertices[k][2] < minz) minz = vertices[k][2];
                        if (vertices[k][2] > maxz) maxz = vertices[k][2];


                        vertices[k][0] = (vertices[k][0] - dsh.x3dOff);
                        vertices[k][1] = (vertices[k][1] - dsh.y3dOff);
                        vertices[k][2] = (vertices[k][2] - dsh.z3dOff);
                        vertices[k][0] = vertices[k][0] / dscale;
                        vertices[k][1] = vertices[k][1] / dscale;
                        vertices[k][2] = vertices[k][2] / dscale;

                        geometry.setNormal(index, fNormal);
                        geometry.setCoordinate(index, vertices[k]);
                        index++;
                    }
                }
            }

            reader.close();
            BranchGroup bg = new BranchGroup();
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            Shape3D shape = new Shape3D(geometry);
            shape.setAppearance(appPipe);
            bg.addChild(shape);
            return bg;
        }
        catch (Exception e) {
            dvCore.logger.severe("STL load error " + dsh.picname);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads an OBJ drawing with the library loader and wraps it in a transform that scales by
     * drawingScale when set and then moves by the datasheet offsets. Errors are logged and give
     * null.
     */
    private BranchGroup createOBJshape(dataSheet dsh) {
        try {
            File file = new File(dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, 2017, "", true) + dsh.picname);

            ObjectFile obj = new ObjectFile();
            obj.setFlags(640);
            Scene s = obj.load(file.getAbsolutePath());

            Transform3D t3d = new Transform3D();
            if (dsh.drawingScale!=0) t3d.setScale(dsh.drawingScale);
            t3d.setTranslation(new Vector3d(dsh.x3dOff, dsh.y3dOff, dsh.z3dOff));
            TransformGroup objTG = new TransformGroup();
            objTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            objTG.setTransform(t3d);
            objTG.addChild(s.getSceneGroup());

            BranchGroup bg = new BranchGroup();
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            bg.addChild(objTG);
            return bg;
        } catch (Exception e) {
            dvCore.logger.severe("OBJ read error " + dsh.picname);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads an X3D drawing the same way as the OBJ loader, with the same scale and offset
     * transform. Errors are logged and give null.
     */
    private BranchGroup createX3Dshape(dataSheet dsh) {
        try {
            File file = new File(dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, 2017, "", true) + dsh.picname);

            X3dModelLoader loader = new X3dModelLoader();
            loader.setFlags(-1);
            Scene s = loader.load(file.getAbsolutePath());

            Transform3D t3d = new Transform3D();
            if (dsh.drawingScale!=0) t3d.setScale(dsh.drawingScale);
            t3d.setTranslation(new Vector3d(dsh.x3dOff, dsh.y3dOff, dsh.z3dOff));
            TransformGroup objTG = new TransformGroup();
            objTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            objTG.setTransform(t3d);
            objTG.addChild(s.getSceneGroup());

            BranchGroup bg = new BranchGroup();
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            bg.addChild(objTG);
            return bg;
        } catch (Exception e) {
            dvCore.logger.severe("OBJ read error " + dsh.picname);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds each datasheet label to the model as camera-facing coloured text. Positions are the
     * label coordinates times 10, size is half the label's font height, and each is flipped by
     * rotX(π). Each label sits in its own group tagged "event" and the model is compiled
     * afterwards.
     */
    public void add3dLabels(dataSheet ds, BranchGroup shape) {
        if (ds.labels3d != null) {
            if (shape != null) {
                if (font3Dlabel == null) {
                    FontExtrusion fontEx = new FontExtrusion(
                            new Line2D.Double(0, 0, 0.01, 0));
                    java.awt.Font f = new java.awt.Font("sansserif", java.awt.Font.BOLD, 0);
                    font3Dlabel = new Font3D(f.deriveFont(0.75f), fontEx);
                }

                for (int lp = 0; lp < ds.labels3d.size(); lp++) {
                    label3D lbl = ds.labels3d.elementAt(lp);
                    Text3D labelText = new Text3D(font3Dlabel, lbl.text, new Point3f(0, 0, 0));
                    labelText.setAlignment(Text3D.ALIGN_CENTER);
                    // Label colour components are given as an AWT Color and converted, so the
                    // label's r, g and b must suit that constructor.
                    Color3f lblColour = new Color3f(new java.awt.Color(lbl.r, lbl.g, lbl.b));
                    Appearance appLbl = new Appearance();
                    ColoringAttributes ca = new ColoringAttributes(lblColour, ColoringAttributes.SHADE_FLAT);
                    appLbl.setColoringAttributes(ca);
                    OrientedShape3D textLabelShape = new OrientedShape3D(labelText, appLbl,
                            21, new Point3f(0, 0, 0));
                    Transform3D labelTrans = new Transform3D();
                    labelTrans.rotX(Math.PI);
                    labelTrans.setScale(lbl.fontHeight * 0.5);
                    labelTrans.setTranslation(new Vector3f(lbl.x * 10, lbl.y * 10, lbl.z * 10));

                    TransformGroup textLabelTransform = new TransformGroup(labelTrans);
                    textLabelTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
                    textLabelTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
                    textLabelTransform.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
                    textLabelTransform.addChild(textLabelShape);
                    textLabelTransform.setUserData("label");
                    BranchGroup newGroup = new BranchGroup();
                    newGroup.setCapability(BranchGroup.ALLOW_DETACH);
                    newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                    newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
                    newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                    newGroup.addChild(textLabelTransform);
                    newGroup.setUserData("event");
                    newGroup.compile();
                    shape.addChild(newGroup);

                }
                shape.compile();
            }
        }
    }



    public void mouseDragged(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }
}
