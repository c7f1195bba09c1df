/*
 * Displays distributed temperature (DTS) readings along a KP chainage, together with profile lists
 * and event lists, in one frame with three views: a 2D long-profile pane, a Java 3D scene around
 * one KP, and a time-slice plot of temperature at one KP across all files. addDatafile loads each
 * file into the shared datafiles vector, widens the shared KP, temperature, depth and date ranges,
 * then resets the scroll bar. The drawing methods read those ranges, the scroll value and the
 * scale factors. snappedKP (set by clicks, the Hottest search or the 1 m step buttons) and
 * kpSource (which KP scale is shown) steer every view. Setting offscreen to null forces the cached
 * 2D or time image to be rebuilt on the next draw. Choosing the 3D view rebuilds the scene through
 * createSceneGraph and hangs it under the rotating transform group tg.
 */
import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import data.currentLog;
import data.dtsFile;
import data.dtsPt;
import data.eCodes;
import data.ecode;
import data.event;
import data.eventList;
import data.kpTally;
import data.xprofileList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickRay;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleStripArray;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.dvCore;

/**
 * One object serves as listener for its own buttons, combos, scroll bar and mouse, so each handler
 * tells the source apart by comparing against the stored fields.
 */
public class dtsViewer extends JFrame implements ActionListener,AdjustmentListener,MouseMotionListener,MouseListener
{

private JScrollBar kpScroll;
private Color background=new Color(118,134,232);
private JPanel btnPanel,lpCanvas,lpPanel;
private JButton zoomInBtn,zoomOutBtn,zoomTinBtn,zoomToutBtn,grabBtn,eventsBtn,overlayBtn,hotBtn,leftBtn,rightBtn,normBtn,kp1Btn,kp2Btn;
private JCheckBox shadeChk;
private JTextField kpTxt,warnTxt;
private JComboBox kpSelect,viewSelect;
private JLabel endLbl;
private Font bigFont,normalFont;
private String[][] codeFilter=null;
private String asset;
private Image offscreen=null;
/**
 * Added to a depth before scaling, so a depth of zero is drawn TOPm*lpYpixm pixels below the top
 * of the pane.
 */
private final int TOPm=2; // top of y axis in metres
/**
 * lpXpixm is pixels per KP unit (a KP of 1.0 spans 100 px at start), lpYpixm is pixels per metre
 * of depth and lpYpixT pixels per degree; first_kp is the KP at scroll value 0, and the scroll
 * value itself counts metres.
 */
private double first_kp, lpXpixm=100, lpYpixm=70, lpYpixT=12; // scaling factors
/**
 * Temperature drawn at the bottom edge; a temperature t sits (t+10)*lpYpixT pixels above it.
 */
private final int minDisplayTemp=-10;
/**
 * dragStartx of -1 means no left-button drag is under way; oldLPwidth, oldLPheight and oldLPkp
 * record the size and offset the cached offscreen image was drawn for.
 */
private int dragStartx=-1, mouseButton=0, oldLPwidth=-1, oldLPheight=-1;
private double oldLPkp=-1;
/**
 * The constructor starts each min above its max, so the first loaded file's values replace them;
 * warnTemp is only read from and written to warnTxt.
 */
private double minKP, maxKP, minY, maxY, minTemp, maxTemp, warnTemp=1;
/**
 * Holds dtsFile, xprofileList and eventList objects in one list; the get* helpers treat anything
 * that is neither dtsFile nor xprofileList as an eventList.
 */
private Vector datafiles; // list of dtsFiles, xProfile lists and event lists to display
private Vector<kpTally> tallyFiles;
private currentLog currents=null, tide=null, tideCurrent=null;
/**
 * -9999 means no KP is selected; drawLPpane draws the cursor and legend values only when it is
 * above that.
 */
private double snappedKP=-9999;
/**
 * -1 selects survey KP, the first kpSelect entry; any other value is an index into tallyFiles,
 * which matches kpSelect index minus one because addTallyFile appends to both together.
 */
private int kpSource=-1;
/**
 * Also the number of rows in cloudGrid, which holds one row per DTS file.
 */
private int numDTS=0; // count of DTS files loaded
/**
 * maxDate starts far in the past, so the first DTS file's time is always after it and the file is
 * appended.
 */
private Date minDate=new Date(), maxDate=new Date(0,0,0);
private enum displayMode {mode3D,mode2D,modeSlice};
/**
 * viewSelect indices 0, 1 and 2 map to mode2D, mode3D and modeSlice.
 */
private displayMode mode=displayMode.mode2D;

/**
 * Hottest temperature, its raw KP and its set or row, found while the 3D scene is built and used
 * to place the marker.
 */
double high3dTemp=-100,high3dKP=0;
int high3dSet=0;

/**
 * Radius 10000 covers the whole scene, so lights, background and orbit behaviour act everywhere;
 * the back clip distance is set to the same value.
 */
private BoundingSphere bounds;
private Canvas3D canvas3d;
private Color3f back3Dcol=new Color3f(0.017f, 0.267f, 0.408f);
private TransformGroup tg;
/**
 * dtsScene is the current data branch under tg and is the same object as objRoot; pointerGroup is
 * the 3D mouse marker added to objRoot.
 */
private BranchGroup scene=null,dtsScene=null,objRoot=null,pointerGroup=null;
private SimpleUniverse u;
private Color3f surfaceColor;

/**
 * Built once in init3D and shared by every scene built later.
 */
private static Appearance appWhite,appSurface;
/**
 * Indexed [DTS row][2 m KP cell]; after doGridding it holds temperatures relative to firstYVal,
 * which become the y coordinates of the shaded sheet.
 */
private float[][] cloudGrid;
/**
 * -9999 means unset; the first temperature found in the 3D window becomes the origin, so the sheet
 * sits near y=0 whatever the absolute temperatures.
 */
private float firstYVal=-9999;

public dtsViewer(String asst)
{
	// The minima start high and the maxima low so any value from a real file widens them.
	minKP=1000; maxKP=-1000; minTemp=1000; maxTemp=-1000; minY=1000; maxY=-1000;
	datafiles = new Vector(); tallyFiles=new Vector();
	init(); asset=asst;
}

/**
 * Builds a GridBag layout: lpCanvas and canvas3d share one cell with only one visible at a time,
 * the KP scroll bar sits beneath them, and a row of controls sits along the bottom.
 */
private void init()
{
	GridBagLayout gridBag=new GridBagLayout();
	GridBagConstraints c=new GridBagConstraints();
	setLayout(gridBag);
	// Random offsets of up to 100 px and 150 px, so several viewers do not open exactly on top of
	// one another.
	setLocation(100+(int)(100*Math.random()),100+(int)(150*Math.random()));
	setMinimumSize(new Dimension(950,650)); setSize(new Dimension(1200,950));  setPreferredSize(new Dimension(1200,950));
	setTitle("DataVerse DTS");

	// Negative side insets tighten the padding around button icons.
	Insets margin=new Insets(0,-4,0,-4);

	normalFont=getFont();
	bigFont=new Font("san-serif",Font.PLAIN,14);

	// Must run before canvas3d is added below, because init3D creates it.
	init3D();

	c.weightx=10000; c.weighty=10000; c.fill=GridBagConstraints.BOTH; c.gridwidth=GridBagConstraints.REMAINDER; c.gridheight=1;
	lpPanel=new JPanel();
	lpPanel.setBackground(Color.lightGray);
	lpPanel.setLayout(gridBag);
		c.weighty=1000; c.weightx=1000; c.gridwidth=1; c.gridheight=-1; c.fill=GridBagConstraints.BOTH;
		lpCanvas=new JPanel(); lpCanvas.setBackground(background);
		gridBag.setConstraints(lpCanvas,c);
		lpPanel.add(lpCanvas);
		// canvas3d reuses lpCanvas's constraints and stays hidden until the 3D view is chosen.
		gridBag.setConstraints(canvas3d,c);
		canvas3d.setVisible(false);
		lpPanel.add(canvas3d);

		JLabel spacer=new JLabel();
		c.weightx=1; c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(spacer,c);
		lpPanel.add(spacer);
		
		c.weighty=1; c.gridwidth=1; c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx=1000; c.fill=GridBagConstraints.HORIZONTAL; c.gridwidth=GridBagConstraints.REMAINDER;
		// Placeholder range; setScrollbars replaces it once data is loaded. The 160 m block and 40
		// m unit steps are halved or doubled by each zoom.
		kpScroll=new JScrollBar(JScrollBar.HORIZONTAL,1,1,0,2);
		kpScroll.addAdjustmentListener(this);
		kpScroll.setBackground(Color.lightGray);
		kpScroll.setBlockIncrement(160);
		kpScroll.setUnitIncrement(40);
		gridBag.setConstraints(kpScroll,c);
		lpPanel.add(kpScroll);
	c.weightx=10000; c.weighty=10000; c.fill=GridBagConstraints.BOTH; c.gridwidth=GridBagConstraints.REMAINDER; c.gridheight=1;
	gridBag.setConstraints(lpPanel,c);
	add(lpPanel);

	btnPanel=new JPanel(); btnPanel.setLayout(gridBag);
		zoomInBtn=new JButton(""); zoomInBtn.setIcon(dvCore.getIcon("zoomIn.png")); zoomInBtn.addActionListener(this); zoomInBtn.setMargin(margin);
		c.weighty=1; c.weightx=1; c.gridwidth=1; gridBag.setConstraints(zoomInBtn,c); btnPanel.add(zoomInBtn);
		zoomOutBtn=new JButton(""); zoomOutBtn.setIcon(dvCore.getIcon("zoomOut.png")); zoomOutBtn.addActionListener(this); zoomOutBtn.setMargin(margin);
									gridBag.setConstraints(zoomOutBtn,c); btnPanel.add(zoomOutBtn);
		viewSelect=new JComboBox(); viewSelect.addItem("2D"); viewSelect.addItem("3D"); viewSelect.addItem("Time"); viewSelect.addActionListener(this);
									gridBag.setConstraints(viewSelect,c); btnPanel.add(viewSelect);
		shadeChk=new JCheckBox("Shade",true); shadeChk.addActionListener(this);
									gridBag.setConstraints(shadeChk,c); btnPanel.add(shadeChk);
		eventsBtn=new JButton(" Events "); eventsBtn.addActionListener(this); eventsBtn.setMargin(margin);
									gridBag.setConstraints(eventsBtn,c); btnPanel.add(eventsBtn);
		overlayBtn=new JButton(" Overlays "); overlayBtn.addActionListener(this); overlayBtn.setMargin(margin);
									gridBag.setConstraints(overlayBtn,c); btnPanel.add(overlayBtn);
		hotBtn=new JButton(" Hottest "); hotBtn.addActionListener(this); hotBtn.setMargin(margin);
									gridBag.setConstraints(hotBtn,c); btnPanel.add(hotBtn);
		leftBtn =new JButton(""); leftBtn.setMargin(margin); leftBtn.addActionListener(this);
		leftBtn.setIcon(dvCore.getIcon("rotac.gif")); gridBag.setConstraints(leftBtn,c); btnPanel.add(leftBtn);
		normBtn =new JButton(""); normBtn.setMargin(margin); normBtn.addActionListener(this);
		normBtn.setIcon(dvCore.getIcon("home.gif")); gridBag.setConstraints(normBtn,c); btnPanel.add(normBtn);
		rightBtn =new JButton(""); rightBtn.setMargin(margin); rightBtn.addActionListener(this);
		rightBtn.setIcon(dvCore.getIcon("rotcl.gif")); gridBag.setConstraints(rightBtn,c); btnPanel.add(rightBtn);
		JLabel kpLbl=new JLabel("  KP"); c.weightx=1; gridBag.setConstraints(kpLbl,c); btnPanel.add(kpLbl);
		// Read-only; it shows the snapped KP, or the KP under the mouse in 3D view.
		kpTxt=new JTextField("0000.000"); kpTxt.addActionListener(this); kpTxt.setMargin(margin); kpTxt.setEditable(false); c.weightx=6;
									gridBag.setConstraints(kpTxt,c); btnPanel.add(kpTxt);
		kp1Btn =new JButton("");  kp1Btn.setMargin(margin); kp1Btn.addActionListener(this); kp1Btn.setIcon(dvCore.getIcon("left.png"));
									kp1Btn.setEnabled(false); gridBag.setConstraints(kp1Btn,c); btnPanel.add(kp1Btn);
		kp2Btn =new JButton(""); kp2Btn.setMargin(margin); kp2Btn.addActionListener(this); kp2Btn.setIcon(dvCore.getIcon("right.png"));
									kp2Btn.setEnabled(false); gridBag.setConstraints(kp2Btn,c); btnPanel.add(kp2Btn);
		JLabel kpsLbl=new JLabel(" KP source"); c.weightx=1; gridBag.setConstraints(kpsLbl,c); btnPanel.add(kpsLbl);
		// The first entry stands for kpSource -1; addTallyFile appends one "DTS <identifier>"
		// entry for each tally file that loads.
		kpSelect=new JComboBox(); kpSelect.addItem("Survey KP"); gridBag.setConstraints(kpSelect,c); kpSelect.addActionListener(this); btnPanel.add(kpSelect);
		JLabel warnLbl=new JLabel(" Warn at");
									gridBag.setConstraints(warnLbl,c); btnPanel.add(warnLbl);
		// Shows warnTemp; a new value is parsed when Enter is pressed in actionPerformed.
		warnTxt=new JTextField(""+warnTemp);
		warnTxt.addActionListener(this);
		warnTxt.setMargin(margin);
		c.weightx=6;
									gridBag.setConstraints(warnTxt,c); btnPanel.add(warnTxt);
		JLabel cLbl=new JLabel("°C");
									c.weightx=1; gridBag.setConstraints(cLbl,c); btnPanel.add(cLbl);
		// Takes the spare width and shows the value under the mouse in 3D view.
		endLbl=new JLabel(""); c.weightx=100; gridBag.setConstraints(endLbl,c); btnPanel.add(endLbl);
		grabBtn=new JButton("Grab"); grabBtn.setMargin(margin);
		c.weightx=1;  gridBag.setConstraints(grabBtn,c); grabBtn.addActionListener(this); btnPanel.add(grabBtn);
		zoomTinBtn=new JButton(""); zoomTinBtn.setIcon(dvCore.getIcon("zoomIn.png")); zoomTinBtn.addActionListener(this); zoomTinBtn.setMargin(margin);
									gridBag.setConstraints(zoomTinBtn,c); btnPanel.add(zoomTinBtn);
		zoomToutBtn=new JButton(""); zoomToutBtn.setIcon(dvCore.getIcon("zoomOut.png")); zoomToutBtn.addActionListener(this); zoomToutBtn.setMargin(margin);
		c.gridheight=GridBagConstraints.REMAINDER; c.gridwidth=GridBagConstraints.REMAINDER; gridBag.setConstraints(zoomToutBtn,c); btnPanel.add(zoomToutBtn);
	c.weightx=1; c.weighty=1; c.fill=GridBagConstraints.HORIZONTAL; c.gridwidth=GridBagConstraints.REMAINDER; 
	c.gridheight=GridBagConstraints.REMAINDER; gridBag.setConstraints(btnPanel,c);
	add(btnPanel);

	pack();
	// Mouse listeners attach after pack so clicks and drags on the 2D pane reach mousePressed,
	// mouseDragged and mouseReleased.
	lpCanvas.addMouseMotionListener(this); lpCanvas.addMouseListener(this);
}

/**
 * Creates the shared appearances, the Canvas3D (antialiased when dvCore.checkAntiAliasing allows),
 * the SimpleUniverse, a live root holding the transform group tg, and an orbit view that starts
 * looking at the origin.
 */
private void init3D()
{
	bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 10000.0);
	Color3f highColour=new Color3f(0.55f,0.52f,0.41f);
	Color3f whiteColour=new Color3f(0.98f,0.98f,0.98f);
	Color3f black=new Color3f(0f, 0f, 0f);

	surfaceColor=new Color3f(0.44f,0.28f,0.18f);
	appWhite=new Appearance(); appWhite.setMaterial(new Material(whiteColour, black, whiteColour, whiteColour, 100.0f));
	appSurface=new Appearance();
	// Material arguments are ambient, emissive, diffuse, specular and shininess; a shininess of 2
	// gives a broad, dull highlight.
	appSurface.setMaterial(new Material(surfaceColor, black, highColour, highColour, 2)); // shininess=2
	PolygonAttributes pa = appSurface.getPolygonAttributes();
	if (pa == null)
		{
		pa = new PolygonAttributes();
        appSurface.setPolygonAttributes(pa);
		appSurface.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		}
	// With no culling and back-face normals flipped, the temperature sheet is drawn and lit from
	// below as well as from above.
	pa.setCullFace(PolygonAttributes.CULL_NONE);
	pa.setBackFaceNormalFlip(true);

	if (dvCore.checkAntiAliasing())
		{
		// The system property asks Java 3D for implicit antialiasing, and the graphics
		// configuration is chosen from a template that prefers scene antialiasing.
		System.setProperty("j3d.implicitAntialiasing", "true");
		View view=new View();
		ViewPlatform viewPlatform=new ViewPlatform();
		viewPlatform.setActivationRadius(100);
		viewPlatform.setViewAttachPolicy(0);
		view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
		view.setViewPolicy(View.SCREEN_VIEW);
		view.attachViewPlatform(viewPlatform);
		PhysicalEnvironment phyEnv = new PhysicalEnvironment();
		view.setPhysicalEnvironment(phyEnv);
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		template.setSceneAntialiasing(template.PREFERRED);
		GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
		view.setSceneAntialiasingEnable(true);
		canvas3d=new Canvas3D(config);
		}
	else
		canvas3d = new Canvas3D(SimpleUniverse.getPreferredConfiguration());

	canvas3d.setDoubleBufferEnable(true);
	u = new SimpleUniverse(canvas3d);
	// Releases the universe's Java 3D resources when the frame is closed.
	addWindowListener(new java.awt.event.WindowAdapter() { public void windowClosing(java.awt.event.WindowEvent we) { u.cleanup(); } });
	// In 3D view mouseMoved is driven from this canvas rather than lpCanvas.
	canvas3d.addMouseListener(this);
	canvas3d.addMouseMotionListener(this);

	scene = new BranchGroup(); 
	// These capabilities must be set before addBranchGraph makes the group live; without them Java
	// 3D refuses later detach or child changes.
	scene.setCapability(BranchGroup.ALLOW_DETACH);
	scene.setCapability(Group.ALLOW_CHILDREN_READ);
	scene.setCapability(Group.ALLOW_CHILDREN_WRITE);
	scene.setCapability(Group.ALLOW_CHILDREN_EXTEND);

	tg= new TransformGroup();
	// tg is rotated by the left and right buttons and receives each rebuilt dtsScene while live,
	// so it needs transform read/write and child extend/write capabilities.
	tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	tg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
	tg.setCapability(Group.ALLOW_CHILDREN_WRITE);
	tg.setCapability(Group.ALLOW_CHILDREN_READ);
	tg.setCapability(TransformGroup.ALLOW_PARENT_READ);

	scene.addChild(tg);
	u.addBranchGraph(scene);

	// setup orbit behaviour
	ViewingPlatform ourView = u.getViewingPlatform();
	Transform3D t=new Transform3D(); t.setTranslation(new javax.vecmath.Vector3f(0,20,-20));
	// lookAt replaces the whole matrix with a world-to-eye transform; inverting it gives the
	// platform transform that puts the eye at (300,200,300) looking at the origin with y up.
	t.lookAt( new Point3d(300, 200, 300), new Point3d(0, 0, 0), new Vector3d(0, 1, 0));
	t.invert(); ourView.getViewPlatformTransform().setTransform(t); 
	// The far clip matches the bounds radius, so distant parts of the scene are not cut off.
	canvas3d.getView().setBackClipDistance(10000);
	if (dvCore.checkAntiAliasing()) canvas3d.getView().setSceneAntialiasingEnable(true);

	OrbitBehavior orbit=new OrbitBehavior(canvas3d);
	orbit.setSchedulingBounds(bounds);
	// Scales each zoom step by 25, because the scene spans hundreds of units along the KP axis.
	orbit.setZoomFactor(orbit.getZoomFactor()*25);
	ourView.setViewPlatformBehavior(orbit);
}
	
/**
 * Builds the 3D branch: 0.4 KP (400 m) centred on the selected KP, with x = file index minus
 * offsetSets (one unit per file), y = temperature minus firstYVal and z = -(kp - centre) * 1000 in
 * metres; data is drawn either as lines or as a shaded sheet, then the hottest point is marked.
 */
private BranchGroup createSceneGraph()
{
	final double kpSpan=0.4;
	Color3f alColour = new Color3f(0.4f, 0.4f, 0.47f);
	Color3f redColour=new Color3f(1.0f, 0.0f, 0.0f);
	Color3f dataColour=new Color3f(0.6f, 0.6f, 0.6f);
	Color3f profileColour=new Color3f(0.95f, 0.95f, 0.0f);
	// With survey KP selected, snappedKP is passed through the first tally file's getChainageKP,
	// because the 3D data is placed by each point's kp field rather than surveyKP.
	double centreKP=snappedKP;
	if (kpSource==-1)
		{
		if (tallyFiles.size()>0) centreKP=tallyFiles.elementAt(0).getChainageKP(snappedKP);
		else centreKP=snappedKP;
		}
	// For example, a centre of 12.5 gives a window from 12.3 to 12.7.
	double min3dKP=centreKP-kpSpan/2;
	double max3dKP=centreKP+kpSpan/2;
	// Centres the files on x=0: five files give an offset of 2, so they sit at x = -2 to 2.
	int offsetSets=datafiles.size()/2;
	dtsPt pt;
	firstYVal=-9999;
	high3dTemp=-100;
	
	// Text is extruded only 0.01 units deep, so it reads as almost flat.
	FontExtrusion fontEx = new FontExtrusion(new Line2D.Double(0.0, 0.0, 0.01, 0.0));
	Font f=new Font("sansserif", Font.PLAIN, 12);
	// A derived size of 1.3 makes labels about 1.3 scene units tall, close to the one-unit file
	// spacing.
	Font3D f3d = new Font3D(f.deriveFont(1.3f), fontEx);
	NumberFormat form=NumberFormat.getInstance(); form.setMinimumFractionDigits(3); form.setMaximumFractionDigits(3);
	
	objRoot = new BranchGroup();
	objRoot.setCapability(BranchGroup.ALLOW_DETACH);
	objRoot.setCapability(Group.ALLOW_CHILDREN_READ);
	objRoot.setCapability(Group.ALLOW_CHILDREN_WRITE);
	objRoot.setCapability(Group.ALLOW_CHILDREN_EXTEND);
	
	Background background3D = new Background(); background3D.setApplicationBounds(bounds);
	background3D.setColor(back3Dcol); objRoot.addChild(background3D);

	// setup appearances
	Appearance appProfile=new Appearance(); ColoringAttributes ca3=new ColoringAttributes(profileColour, ColoringAttributes.SHADE_FLAT);
	appProfile.setColoringAttributes(ca3);
	Appearance appData=new Appearance(); ColoringAttributes ca2=new ColoringAttributes(dataColour, ColoringAttributes.SHADE_FLAT);
	appData.setColoringAttributes(ca2);
	Appearance appRed = new Appearance(); ColoringAttributes ca4 = new ColoringAttributes(redColour, ColoringAttributes.SHADE_FLAT);
	appRed.setColoringAttributes(ca4);

	// Set up the ambient light
	AmbientLight aLgt = new AmbientLight(alColour);
	aLgt.setInfluencingBounds(bounds);
	objRoot.addChild(aLgt);

	// Set up the directional lights
	Vector3f DirVec = new Vector3f(-0.5f,-0.25f, 0.2f);
	DirectionalLight DirLig = new DirectionalLight(alColour,DirVec);
	DirLig.setInfluencingBounds(bounds);
	objRoot.addChild(DirLig);
	
	int ticks=0, set, lp;
	// x position of the KP axis: with five files it is 5+3-2 = 6, four units beyond the last file
	// at x=2.
	float kpVal=0, zVal=datafiles.size()+3-offsetSets;
	LineArray kpLine=new LineArray(2, LineArray.COORDINATES);
	// The axis runs from z=+200 at min3dKP to z=-200 at max3dKP.
	Point3f[] kpPts=new Point3f[2]; kpPts[0]=new Point3f(zVal,0,(float)(-((min3dKP-centreKP)*1000)));
	kpPts[1]=new Point3f(zVal,0,(float)(-((max3dKP-centreKP)*1000)));
	kpLine.setCoordinates(0,kpPts); Shape3D kpShape=new Shape3D(kpLine,appProfile); objRoot.addChild(kpShape);
	
	// A 0.4 span gives numTicks = 41 and 410 slots, more than the 40 ticks drawn every 10 m.
	int numTicks=(int)(1+(max3dKP-min3dKP)*100);
	Shape3D[] tickShape=new Shape3D[10*numTicks];
	// Walks whole metres of absolute KP; every 10 m a tick runs across all files from the axis to
	// x=-offsetSets.
	for (int metres=(int)(min3dKP*1000); metres<(int)(max3dKP*1000); metres++)
		{
		if (metres%10==0)
			{
			kpVal=(float)(metres-(centreKP*1000));
			kpPts[0]=new Point3f(zVal,0,-kpVal); kpPts[1]=new Point3f(-offsetSets,0,-kpVal); kpLine = new LineArray(2, LineArray.COORDINATES);
			kpLine.setCoordinates(0,kpPts); tickShape[ticks]=new Shape3D(kpLine,appProfile); objRoot.addChild(tickShape[ticks]); ticks++;
			}
		// Every multiple of 20 is also a multiple of 10, so kpVal was already set for this metre
		// above; the label shows absolute KP, for example metre 12340 becomes 12.340.
		if (metres%20==0)
			{
			Text3D kpLabelText = new Text3D(f3d, form.format((float)(metres/1000.0)), new Point3f(zVal-1.0f, 0, -kpVal)); // front and to left
			Transform3D t3dLabelText=new Transform3D(); TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);
			// ROTATE_ABOUT_POINT keeps each label turned to face the viewer as the orbit moves the
			// eye.
			OrientedShape3D textLabelShape = new OrientedShape3D(kpLabelText, appProfile, OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f(zVal-1.0f, 0, -kpVal));
			textLabelTransform.addChild(textLabelShape);
			objRoot.addChild(textLabelTransform);
			}
		}
	
	// 2 m cells: a 0.4 KP window gives 200 grid cells.
	double kpBin=0.002;
	// Line mode joins consecutive in-window points of each DTS file; the loop starts at index 1,
	// so a file's first point is never drawn.
	if (!shadeChk.isSelected())
		{
        // draw values as lines between KP points
        for (set=0; set<datafiles.size(); set++)
		    {
		    float last_kpVal=-9999, lastYval=0, yVal;
		    int setSize=getSetSize(set);
		    for (lp=1; lp<setSize; lp++)
			    {
			    if (datafiles.elementAt(set) instanceof dtsFile)
			        {
			        kpVal=((dtsFile) datafiles.elementAt(set)).item(lp).kp;
			        if (kpVal>=min3dKP && kpVal<=max3dKP)
				        {
				        // The first in-window temperature of the earliest DTS file becomes the y
				        // origin.
				        if (firstYVal<-1000 && datafiles.elementAt(set) instanceof dtsFile)
					        firstYVal=((dtsFile) datafiles.elementAt(set)).item(lp).value; // set origin to first temp value
				        if (datafiles.elementAt(set) instanceof dtsFile)
					        {
					        pt=((dtsFile) datafiles.elementAt(set)).item(lp);
					        yVal=pt.value-firstYVal;
					        // Records the raw kp here, before it is turned into z, so the marker
					        // code can convert it the same way for both modes.
					        if (pt.value>high3dTemp) { high3dTemp=pt.value; high3dKP=kpVal; high3dSet=set; }
					        }
				        else
					        yVal=-(float)getValue(set,lp);
				        // Converts to metres from centre with the sign flipped: kp 12.55 around
				        // 12.5 gives z = -50.
				        kpVal=-(float)((kpVal-centreKP)*1000);
				        // last_kpVal keeps its -9999 start only until the first in-window point,
				        // so a segment is drawn only when a previous point exists.
				        if (last_kpVal>-1000) // don't do 1st point
					        {
					        kpPts[0]=new Point3f(set-offsetSets,lastYval,last_kpVal);
					        kpPts[1]=new Point3f(set-offsetSets,yVal, kpVal);
					        kpLine = new LineArray(2, LineArray.COORDINATES);
					        kpLine.setCoordinates(0,kpPts); tickShape[ticks]=new Shape3D(kpLine,appData);
					        objRoot.addChild(tickShape[ticks]);
					        }
				        last_kpVal=kpVal; lastYval=yVal;
				        }
			        }
			    }
            }
        }
    else
        {
        // draw values as shaded sheet
        doGridding(kpBin,min3dKP,max3dKP);
    	NormalGenerator normalGenerator = new NormalGenerator();
        TransformGroup objRotate=new TransformGroup();
	    objRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	    BranchGroup surfaceGroup=new BranchGroup();
		surfaceGroup.setCapability(BranchGroup.ALLOW_DETACH);
		surfaceGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		surfaceGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		surfaceGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);

        // Each strip joins DTS rows set and set+1, so n files give n-1 strips and a single DTS
        // file gives no surface.
        for (set=0; set<numDTS-1; set++)
            {
            // array of points to returned as a triangle strip
            TriangleStripArray tria=makeTraingleStrip(set,kpBin,min3dKP,centreKP);
            GeometryInfo geometryInfo=new GeometryInfo(tria);
            // Normals are computed from the triangles so the lights can shade the sheet; the shape
            // then takes the GeometryInfo's output array, which carries them.
            normalGenerator.generateNormals(geometryInfo); 
            Shape3D shape=new Shape3D(tria); 
            shape.setGeometry(geometryInfo.getGeometryArray());
            shape.setAppearance(appSurface);
            objRotate.addChild(shape);
            }
        surfaceGroup.addChild(objRotate);
        // Compiling lets Java 3D optimise the surface branch, which stays unchanged until the
        // whole scene is detached.
        surfaceGroup.compile(); 
        objRoot.addChild(surfaceGroup);
		System.gc();
        }
        
	// now draw temperature indicator
	float hotKP=-(float)((high3dKP-centreKP)*1000);
	float hotSet=high3dSet-offsetSets;
	float hotTemp=(float)(high3dTemp-firstYVal);
	kpLine=new LineArray(2, LineArray.COORDINATES);
	kpPts[0]=new Point3f(hotSet,hotTemp-5,hotKP); kpPts[1]=new Point3f(hotSet,hotTemp+10,hotKP);
	kpLine.setCoordinates(0,kpPts); kpShape=new Shape3D(kpLine,appProfile); objRoot.addChild(kpShape);
	
	// The label shows the absolute hottest temperature to three decimals, at the top of the marker
	// line.
	Text3D hotTxt=new Text3D(f3d, form.format(high3dTemp), new Point3f(hotSet,hotTemp+10,hotKP)); // front and to left
	Transform3D hotTr=new Transform3D();
	TransformGroup textLabelTransform=new TransformGroup(hotTr);
	OrientedShape3D hotShape=new OrientedShape3D(hotTxt, appProfile, OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f(hotSet,hotTemp+22,hotKP));
	textLabelTransform.addChild(hotShape); objRoot.addChild(textLabelTransform);

	objRoot.setCapability(BranchGroup.ALLOW_DETACH);
	// Compiled before return; the caller adds it under tg, whose capabilities allow a live add.
	objRoot.compile();
	return objRoot;
}

/**
 * Bins every DTS point whose KP lies in [min3dKP, max3dKP) into 2 m cells, one row per DTS file in
 * list order; a later point in the same cell overwrites an earlier one.
 */
private void doGridding(double kpBin, double min3dKP, double max3dKP)
    {
    int kpSize=(int)((max3dKP-min3dKP)/kpBin);
    int row=0;
    dtsPt pt;
    dtsFile dts;
	// Resets the origin, so it becomes the first in-window point of the first DTS row.
	firstYVal=-9999; cloudGrid=new float[numDTS][kpSize];
	for (int set=0; set<datafiles.size(); set++)
	    {
	    if (datafiles.elementAt(set) instanceof dtsFile)
	        {
            dts=(dtsFile) datafiles.elementAt(set);
            int dtsSize=dts.size();
            for (int lp=0; lp<dtsSize; lp++)
	            {
	            pt=dts.item(lp);
	            float kpVal=pt.kp;
		        if (kpVal>=min3dKP)
		            {
		            int cell=(int) ((kpVal-min3dKP)/kpBin);
		            // Stops reading a file at its first point past the window, so any later points
		            // in that file are ignored.
		            if (cell>=kpSize) break;
				    if (firstYVal<-1000) firstYVal=pt.value; // set origin to first temp value
			        cloudGrid[row][cell]=pt.value;
			        if (pt.value>high3dTemp)
			            { high3dTemp=pt.value; high3dSet=row; high3dKP=pt.kp; }
		            }
	            }
			// row counts only DTS files, so it stays within the numDTS rows of cloudGrid.
			row++;
            }
        }
    // fill in gaps
    for (int set=0; set<numDTS; set++)
        for (int kpCell=0; kpCell<kpSize; kpCell++)
            {
            // A 0 cell counts as empty and takes the previous cell's already-shifted value, with
            // firstYVal added back before the shift: with origin 15 and the previous cell at 3,
            // the empty cell becomes 3+15 = 18, then 18-15 = 3. An empty first cell ends at -15,
            // and a real 0.0 °C reading is treated as empty.
            if (cloudGrid[set][kpCell]==0 && kpCell>0) cloudGrid[set][kpCell]=cloudGrid[set][kpCell-1]+firstYVal;
            cloudGrid[set][kpCell]-=firstYVal;
            }
    }

/**
 * Zig-zags one strip between two adjacent grid rows: even vertices lie on row set and odd ones on
 * row set+1 at the same KP, so 200 cells give 199 pairs and 398 vertices.
 */
private TriangleStripArray makeTraingleStrip(int set, double kpBin, double minKP, double centreKP)
	{
	int numPoints=cloudGrid[set].length-1;
    Color3f[] trColours;
	// tempRange 40 maps 20 °C to colour value 0 and 60 °C to 1.
	int offsetSets=datafiles.size()/2; float kpVal; double tempRange=40;
	trColours=new Color3f[numPoints*2];
    // The strip-count array holds one entry, so all vertices form a single strip.
    TriangleStripArray tria=new TriangleStripArray(numPoints*2,TriangleArray.COORDINATES | TriangleArray.NORMALS | TriangleArray.COLOR_3, new int[] {numPoints*2});
    for (int tx=0; tx<numPoints; tx++)
        {
		kpVal=(float)(minKP+tx*kpBin); kpVal=-(float)((kpVal-centreKP)*1000);
	    tria.setCoordinate(tx*2,new Point3f(set-offsetSets,cloudGrid[set][tx],kpVal));
	    tria.setCoordinate(tx*2+1,new Point3f(set+1-offsetSets,cloudGrid[set+1][tx],kpVal));
	    // Both vertices of a pair take the colour of row set's absolute temperature: 40 °C gives
	    // (40-20)/40 = 0.5, which is pure blue at 0.5.
	    Color3f color3f=scaleColour((cloudGrid[set][tx]+firstYVal-20)/tempRange);
        trColours[tx*2+1]=color3f; trColours[tx*2]=color3f;
        }
    tria.setColors(0,trColours);
    return tria;
	}
		
/**
 * Values above 0.5 give red equal to the value with no blue; values up to 0.5 give blue of
 * 1-value. The colour therefore jumps from blue 0.5 to red about 0.5 at the midpoint, and
 * out-of-range values are clamped, so -0.25 gives blue 1.
 */
private Color3f scaleColour(double val) // val 0-1 return (red,0,blue)
	{
	float redVal=0, blueVal=0;
	if (val>0.5) redVal=(float)(1*val); else blueVal=(float)(1-val);
	if (redVal<0) redVal=0; if (redVal>1) redVal=1; if (blueVal<0) blueVal=0; if (blueVal>1) blueVal=1;
	return new Color3f(redVal,0,blueVal);
	}
	
/**
 * Loads one file by type. DTS files are inserted in time order and bring their tally file plus the
 * shared current and tide logs; profile and event files are appended. Each widens the shared
 * ranges, then the 2D cache is cleared and the scroll bar reset.
 */
public void addDatafile(int year, String filename)
{
	try
		{
		if (dvCore.isDTSfile(filename))
			{
			dtsFile dt;
			dt=new dtsFile();
			dt.load(asset,filename);
			// Files with fewer than four points are skipped before any counter or range changes.
			if (dt.size()<4) return;
			numDTS++;
			addTallyFile(dt.getIdentifier());
			// The current, tide-height and tide-current logs are loaded once, named after the
			// first DTS file's identifier, and shared by all later files.
			if (currents==null) { currents=new currentLog(); currents.load(asset,dt.getIdentifier()+".current"); }
			if (tide==null) { tide=new currentLog(); tide.load(asset,dt.getIdentifier()+".tide_heights"); }
			if (tideCurrent==null) { tideCurrent=new currentLog(); tideCurrent.load(asset,dt.getIdentifier()+".tide_current"); }

			dt.computeSurveyKPs(findTallyFile(dt.getIdentifier()));
			boolean added=false;
			// A file later than every one loaded so far is appended; otherwise it goes before the
			// first DTS file with a later time. A time equal to an existing one matches neither
			// test and is appended with a console message.
			if (dt.getTime().after(maxDate)) // put latest at end
				{ datafiles.add(dt); added=true; }
			else
				for (int set=0; set<datafiles.size(); set++) // insert in time order
					if (datafiles.elementAt(set) instanceof dtsFile)
			        	if (dt.getTime().before(((dtsFile) datafiles.elementAt(set)).getTime()))
			        	    {
			        	    datafiles.insertElementAt(dt,set);
			        	    added=true;
			        	    break;
			        	    }
			if (!added)
				{ datafiles.add(dt); // just add it anywhere!
				System.out.println("time problem adding "+dt.getName()+" "+dt.getTime().toGMTString()); }
				
			// The KP range is widened by both the file's own KP extent and its survey KP extent.
			if (dt.getMinKP()<minKP) minKP=dt.getMinKP(); if (dt.getMaxKP()>maxKP) maxKP=dt.getMaxKP();
			if (dt.getMinSurveyKP()<minKP) minKP=dt.getMinSurveyKP();
			if (dt.getMaxSurveyKP()>maxKP) maxKP=dt.getMaxSurveyKP();
			if (dt.getTime().before(minDate)) minDate=dt.getTime();
			if (dt.getTime().after(maxDate)) maxDate=dt.getTime();
			if (dt.getMinTemp()<minTemp) minTemp=dt.getMinTemp();
			if (dt.getMaxTemp()>maxTemp) maxTemp=dt.getMaxTemp();
			}
		else if (dvCore.isXPfile(filename))
			{
			xprofileList xp=new xprofileList();
			// Profile files are read from the XPS directory for the year; the reader is chosen by
			// extension (.cr2, .xp, .8pt), and any other extension is read as TPDS.
			String directoryName=dvCore.getDirectory(asset,dvCore.filetypes.XPS,year,"",false);
			if (filename.toLowerCase().endsWith(".cr2"))
				xp.readSitrasXPs(directoryName+filename,year,false);
			else if (filename.toLowerCase().endsWith(".xp"))
				xp.readVisualSoft(directoryName,filename,year,false);
			else if (filename.toLowerCase().endsWith(".8pt"))
				xp.read8ptFile(directoryName,filename,year);
			else
				xp.readTPDSfile(directoryName,filename,year,false,false,false);
			datafiles.add(xp);
			if (xp.getMinKP()<minKP) minKP=xp.getMinKP(); if (xp.getMaxKP()>maxKP) maxKP=xp.getMaxKP();			
			if (xp.getMinDoB()<minY) minY=xp.getMinDoB(); if (xp.getMaxDoB()>maxY) maxY=xp.getMaxDoB();
			}
		else if (dvCore.isEventFile(filename))
			{
			int code;
			eventList evt = new eventList(asset,filename);
			datafiles.add(evt);
			if (evt.minKP<minKP) minKP=evt.minKP; if (evt.maxKP>maxKP) maxKP=evt.maxKP;
			if (evt.minDoB<minY) minY=evt.minDoB; if (evt.maxDoB>maxY) maxY=evt.maxDoB;
			// The filter is built from the primary codes only once, when the first event file
			// arrives; each row holds a code and "true" or "false", with field joints, spans,
			// exposures and other fixed items shown by default.
			if (codeFilter==null)
				{
				codeFilter=new String[eCodes.getNumPrimaries()][2];
				for (code=0; code<eCodes.getNumPrimaries(); code++)
					{ 
					codeFilter[code][0]=eCodes.getCode(code).getPri(); codeFilter[code][1]="false";
					String str=eCodes.getCode(code).name3D().toLowerCase();
					if (str.contains("field joint")) codeFilter[code][1]="true";
					if (str.contains("span")) codeFilter[code][1]="true";
					if (str.contains("exposure")) codeFilter[code][1]="true";
					if (str.contains("other fixed")) codeFilter[code][1]="true";
					}
				}
			}
		else
			dvCore.logger.severe("DTS viewer can't load "+filename);
		// Runs after every file type: the temperature range is clamped to -20..120, and above 60
		// °C the vertical scale is reduced, e.g. 90 °C gives (int)(15/1.5+0.5) = 10 px per degree
		// and 120 °C gives 8.
		if (maxTemp>120) maxTemp=120; if (minTemp<-20) minTemp=-20;
		if (maxTemp>60) lpYpixT=(int)((15/(maxTemp/60)) +0.5);

		offscreen=null;

		setScrollbars();
		}
	catch (Exception e)
		{ dvCore.logger.severe("DTS viewer error loading "+filename);
		}
}

public void actionPerformed(ActionEvent evt)
{
	int set;
	float gotoKP;

	if (evt.getSource()==zoomInBtn)
		zoomLPIn();
	else if (evt.getSource()==zoomOutBtn)
		zoomLPOut();
	else if (evt.getSource()==zoomTinBtn)
		{ offscreen=null; lpYpixT*=1.5; drawLPpane(); }
	else if (evt.getSource()==zoomToutBtn)
		{ offscreen=null; lpYpixT/=1.5; drawLPpane(); }
	else if (evt.getSource()==eventsBtn)
		{
		boolean done=false;
		// Opens one simpleView for each loaded event list at the snapped KP; when a tally file is
		// selected, the KP is first turned into survey KP, falling back to snappedKP when the
		// conversion returns below -1000.
		for (set=0; set<datafiles.size(); set++)
			if (datafiles.elementAt(set) instanceof eventList)
				{
				gotoKP=(float)snappedKP;
				if (kpSource>=0)
					{
					gotoKP=(float) tallyFiles.elementAt(kpSource).getSurveyKP((float)snappedKP);
					if (gotoKP<-1000) gotoKP=(float)snappedKP; }
				simpleView vis=new simpleView(asset,((eventList) datafiles.elementAt(set)).getFilename(),"",null,null,true, gotoKP,"",true,false,false);
				vis.setSize(1000,580);
				vis.setVisible(true);
				done=true;
				}

		if (!done) { JOptionPane.showMessageDialog(null,"No event files loaded.",
                	"DTS Viewer", JOptionPane.ERROR_MESSAGE); setVisible(false); setVisible(true); }
		}
	else if (evt.getSource()==overlayBtn)
		{
		overlayDialog od=new overlayDialog(false, false, false, false, "", codeFilter,false,true);
		od.setLocationRelativeTo(null);
		od.setVisible(true);
		// okPressed is read as soon as setVisible returns, and the per-code flags are then copied
		// back into codeFilter.
		if (od.okPressed())
			{
			if (codeFilter!=null)
				for (int lp2=0; lp2<codeFilter.length; lp2++) codeFilter[lp2][1]=od.getCode(lp2);
			offscreen=null; drawLPpane();
			}
		}
	else if (evt.getSource()==hotBtn) gotoHottest();	
	else if (evt.getSource()==leftBtn)
		{
		// The 10° rotation about y is multiplied on the right of tg's current transform, so each
		// press adds to previous turns.
		Transform3D sceneTrans = new Transform3D(); tg.getTransform(sceneTrans);
		Transform3D yRot = new Transform3D(); yRot.rotY(Math.PI / 180.0 * 10); sceneTrans.mul(yRot);
		tg.setTransform(sceneTrans);
		}
	else if (evt.getSource()==rightBtn)
		{
		Transform3D sceneTrans = new Transform3D(); tg.getTransform(sceneTrans);
		Transform3D yRot = new Transform3D(); yRot.rotY(-Math.PI / 180.0 * 10); sceneTrans.mul(yRot);
		tg.setTransform(sceneTrans);
		}
	else if (evt.getSource() == normBtn)
		{
		// Puts the eye back at its starting place and aim; rotations applied to tg by the left and
		// right buttons remain.
		ViewingPlatform ourView = u.getViewingPlatform();
		Transform3D t=new Transform3D(); ourView.getViewPlatformTransform().getTransform(t);
		t.lookAt( new Point3d(300, 200, 300), new Point3d(0, 0, 0), new Vector3d(0, 1, 0));
		t.invert(); ourView.getViewPlatformTransform().setTransform(t); 
		}
	else if (evt.getSource()==grabBtn)
		{
		 try {
			    String filename=dvCore.getGrabName();
			    Robot robot = new Robot();
			    // Captures the screen area covered by the frame, so any window overlapping it is
			    // captured too.
			    BufferedImage bi=robot.createScreenCapture( new Rectangle(getLocation().x, getLocation().y, getWidth(), getHeight()));
			    javax.imageio.ImageIO.write(bi, "jpg", new File(filename));
				JOptionPane.showMessageDialog(this, "Screen grab saved on Desktop.",
                	"DataVerse",JOptionPane.INFORMATION_MESSAGE);

			 	} catch (Exception e) { JOptionPane.showMessageDialog(this, "Screen grab could not be saved.",
                	"DataVerse",JOptionPane.ERROR_MESSAGE); }
		}
	else if (evt.getSource()==kpSelect)
		{
		// Combo index 0 gives kpSource -1 (survey KP); only an empty selection (index -1, giving
		// -2) skips the redraw.
		kpSource=kpSelect.getSelectedIndex()-1;
		if (kpSource>=-1)
			{ offscreen=null; drawLPpane(); }
		}
	else if (evt.getSource()==viewSelect)
		{
		// The 3D and time views need a KP, so 0 is used when none has been chosen.
		if (snappedKP < -1000) snappedKP=0;
		endLbl.setText("");
		offscreen=null;
		switch (viewSelect.getSelectedIndex())
			{
			case 0: mode=displayMode.mode2D; canvas3d.setVisible(false); lpCanvas.setVisible(true); kpScroll.setVisible(true); kp1Btn.setEnabled(false); kp2Btn.setEnabled(false);
				repaint(); break;
			case 1: mode=displayMode.mode3D; 
				// The previous data branch is detached before a new one is built and added under
				// the live tg.
				if (dtsScene!=null) dtsScene.detach(); dtsScene=null; dtsScene=createSceneGraph();
				tg.addChild(dtsScene);
				lpCanvas.setVisible(false); canvas3d.setVisible(true); kpScroll.setVisible(false); kp1Btn.setEnabled(false); kp2Btn.setEnabled(false); break;
			case 2: mode=displayMode.modeSlice; canvas3d.setVisible(false); lpCanvas.setVisible(true); kpScroll.setVisible(false); kp1Btn.setEnabled(true);
				kp2Btn.setEnabled(true); repaint(); break;
			}
		}
	else if (evt.getSource()==kp1Btn)
		{
		// Steps the time-slice KP by 0.001 KP, which is 1 m.
		snappedKP-=0.001;
		NumberFormat form=NumberFormat.getInstance(); form.setMinimumFractionDigits(3); form.setMaximumFractionDigits(3);
		kpTxt.setText(form.format(snappedKP));
		offscreen=null; drawTimeSlice();
		}
	else if (evt.getSource()==kp2Btn)
		{
		snappedKP+=0.001;
		NumberFormat form=NumberFormat.getInstance(); form.setMinimumFractionDigits(3); form.setMaximumFractionDigits(3);
		kpTxt.setText(form.format(snappedKP));
		offscreen=null; drawTimeSlice();
		}
	else if (evt.getSource()==warnTxt)
		{
		// Text that does not parse as a number is replaced by the previous warnTemp.
		try { warnTemp=new Double(warnTxt.getText().trim()).doubleValue(); }
		catch (Exception e) { warnTxt.setText(""+warnTemp); }
		offscreen=null; drawLPpane();
		}
	else if (evt.getSource()==shadeChk && mode == displayMode.mode3D)
		{
	    if (dtsScene!=null) dtsScene.detach(); dtsScene=null; dtsScene=createSceneGraph();
	    tg.addChild(dtsScene);
		}

}

/**
 * Looks up the code's primary in codeFilter; null codes and primaries not in the filter count as
 * hidden.
 */
private boolean isEnabled(ecode code)
{
	if (code==null) return false;
	String pri=code.getPri();

	for (int lp=0; lp<codeFilter.length; lp++)
		if (codeFilter[lp][0].equals(pri)) return codeFilter[lp][1].equals("true");
	return false;
}


/**
 * Dispatches on the set's class; a negative set gives 0.
 */
private int getSetSize(int set)
{
	if (set<0) return 0;
	if (datafiles.elementAt(set) instanceof dtsFile) return ((dtsFile) datafiles.elementAt(set)).size();
	if (datafiles.elementAt(set) instanceof xprofileList) return ((xprofileList) datafiles.elementAt(set)).getSize();
	else return ((eventList) datafiles.elementAt(set)).events.size();
}

private String getSetName(int set)
{
	if (set<0) return "";
	if (datafiles.elementAt(set) instanceof dtsFile) return ((dtsFile) datafiles.elementAt(set)).getName();
	if (datafiles.elementAt(set) instanceof xprofileList) return ((xprofileList) datafiles.elementAt(set)).getName();
	else return ((eventList) datafiles.elementAt(set)).getFilename();
}

/**
 * Returns a point's KP on the displayed scale. DTS points use surveyKP for survey mode and kp
 * otherwise; profile and event KPs are survey values, converted through the selected tally's
 * getChainageKP. A result below -1000 falls back to the stored value.
 */
private double getKP(int set, int index)
{
	dtsPt dts;
	double kp=0;
	if (set<0) return 0;
	if (datafiles.elementAt(set) instanceof dtsFile)
	    {
	    dts=((dtsFile) datafiles.elementAt(set)).item(index);
		if (kpSource==-1)
		    {
		    kp=dts.surveyKP; if (kp<-1000) kp=dts.kp; // resort to original kp if no tally file
		    }
		else
			kp=dts.kp;
		}
	else if (datafiles.elementAt(set) instanceof xprofileList)
		{
	    kp=((xprofileList) datafiles.elementAt(set)).getProfile(index).kp;
		if (kpSource>=0)
			{
			kp=tallyFiles.elementAt(kpSource).getChainageKP(kp);
			if (kp<-1000) kp=((xprofileList) datafiles.elementAt(set)).getProfile(index).kp; // resort to original kp if no tally file
			}
		}
	else
		{
	    kp= ((eventList) datafiles.elementAt(set)).item(index).kp;
		if (kpSource>=0)
			{
			kp=tallyFiles.elementAt(kpSource).getChainageKP(kp);
			if (kp<-1000) kp=((eventList) datafiles.elementAt(set)).item(index).kp; // resort to original kp if no tally file
			}
		}
	return kp;
}

/**
 * Returns null when no tally has the identifier, and the caller passes that on to
 * computeSurveyKPs.
 */
private kpTally findTallyFile(String identifier)
{
	for (int lp=0; lp<tallyFiles.size(); lp++)
		if (identifier.equals(tallyFiles.elementAt(lp).getIdentifier())) return tallyFiles.elementAt(lp);
	System.out.println("no tally file for "+identifier);
	return null;
}

/**
 * kp is on the displayed scale. With a tally selected it is first turned into survey KP through
 * the tally whose combo text matches; DTS files then turn it into their own KP through their own
 * tally, while profiles and events search by survey KP directly.
 */
private int getNearestIndex(int set, double kp)
{
	double surveyKP=kp,dtsKP;
	String tallyStr=(String) kpSelect.getSelectedItem();
	int tallyIndex=-1;
	
	if (kpSource>-1)
		{
		for (int lp=0; lp<tallyFiles.size(); lp++)
			if (tallyStr.equals("DTS "+tallyFiles.elementAt(lp).getIdentifier()))
				{ tallyIndex=lp; break; }
		if (tallyIndex>=0)
			{
			surveyKP=tallyFiles.elementAt(tallyIndex).getSurveyKP(kp);
			if (surveyKP<-1000) surveyKP=kp;
			}
		}
	if (datafiles.elementAt(set) instanceof dtsFile)
		{
		// dtsKP starts as the displayed KP and is replaced only when this file's tally gives a
		// result above -1000.
		dtsKP=kp; tallyIndex=-1;
		for (int lp=0; lp<tallyFiles.size(); lp++)
			if (((dtsFile) datafiles.elementAt(set)).getIdentifier().equals(tallyFiles.elementAt(lp).getIdentifier()))
				{ tallyIndex=lp; break; }
		if (tallyIndex>=0)
			{
			kp=tallyFiles.elementAt(tallyIndex).getChainageKP(surveyKP);
			if (kp>-1000) dtsKP=kp;
			}
		return ((dtsFile) datafiles.elementAt(set)).getByKP(dtsKP);
		}
	else if (datafiles.elementAt(set) instanceof xprofileList)
		return ((xprofileList) datafiles.elementAt(set)).getByKP(surveyKP);
	else
		return ((eventList) datafiles.elementAt(set)).findByKP((float)surveyKP,50);
}

/**
 * Doubles pixels per KP up to a limit of 20000, then sets the scroll so snappedKP sits mid-pane:
 * width 1000 px at 200 px/KP is 5 KP, so the half-width is 2500 m, and snapped 12.5 with first_kp
 * 10 gives 2500-2500 = 0.
 */
private void zoomLPIn()
{
	Rectangle r = lpCanvas.getBounds();
	if (lpXpixm>20000) return;
	lpXpixm=lpXpixm*2;
	int kpval=(int) ((snappedKP-first_kp)*1000 - 0.5*r.width/(lpXpixm/1000) +0.5);
	if (kpval<0) kpval=0;
	kpScroll.setValue(kpval);
	// Halving the scroll steps keeps each scroll click at about the same screen distance after the
	// zoom.
	kpScroll.setBlockIncrement(kpScroll.getBlockIncrement()/2);
	kpScroll.setUnitIncrement(kpScroll.getUnitIncrement()/2);
	offscreen=null;  drawLPpane();
}

/**
 * Mirrors zoomLPIn: halves pixels per KP down to a limit near 50, recentres on snappedKP and
 * doubles the scroll steps.
 */
private void zoomLPOut()
{
	Rectangle r = lpCanvas.getBounds();
	if (lpXpixm<50) return;
	lpXpixm=lpXpixm/2;
	int kpval=(int) ((snappedKP-first_kp)*1000 - 0.5*r.width/(lpXpixm/1000) + 0.5);
	if (kpval<0) kpval=0;
	kpScroll.setValue(kpval);
	kpScroll.setBlockIncrement(kpScroll.getBlockIncrement()*2);
	kpScroll.setUnitIncrement(kpScroll.getUnitIncrement()*2);
	offscreen=null; drawLPpane();
}

// scrolling methods
public void adjustmentValueChanged(AdjustmentEvent evt)
{
	// Clears the cache so paint redraws the pane at the new offset.
	if (evt.getSource()==kpScroll)
		{ offscreen=null; repaint(); return; }
}

public void mousePressed(MouseEvent e)
{
	// The pressed button is kept for mouseDragged and mouseReleased to check.
	mouseButton=e.getButton();
}
public void mouseClicked(MouseEvent e){}
public void mouseEntered(MouseEvent e){}
public void mouseExited(MouseEvent e){}

public void mouseDragged(MouseEvent e)
{
	 // Only the first drag event of a left-button drag records the starting x.
	 if (mouseButton==MouseEvent.BUTTON1 && dragStartx==-1) dragStartx=e.getX();
}

public void mouseReleased(MouseEvent e)
{
	int drag_metres;
	// Turns pixel x into KP: at 100 px/KP, x=250 with scroll 500 and first_kp 10 gives 2.5+0.5+10
	// = 13.0.
	double mouseKP=(e.getX()/lpXpixm) +(kpScroll.getValue()/1000.0) +first_kp;
	
	if (mode==displayMode.mode3D) return;
	if (mode==displayMode.modeSlice) return;

	if (mouseButton==MouseEvent.BUTTON1) // left click or drag
		{
		mouseButton=0;
		// After a drag, the scroll moves by the dragged metres the other way so the data follows
		// the mouse: dragging 100 px right at 100 px/KP is 1000 m, so the scroll goes back 1000.
		if (dragStartx!=-1)
			{
			double startKP=(dragStartx/lpXpixm)+(kpScroll.getValue()/1000.0)+first_kp;
			drag_metres=(int)((mouseKP-startKP)*1000+0.5);
			kpScroll.setValue(kpScroll.getValue()-drag_metres);
			dragStartx=-1;
			offscreen=null;
			drawLPpane();
			}
		else
			{
			// A click without a drag selects the KP; the cached image is kept, so only the yellow
			// cursor is drawn again and the legend values keep the previous KP.
			snappedKP=mouseKP;
			drawLPpane();
			NumberFormat form=NumberFormat.getInstance(); form.setMinimumFractionDigits(3); form.setMaximumFractionDigits(3);
			kpTxt.setText(form.format(mouseKP));
			}
		}
	else mouseButton=0;
}

/**
 * Profile depths are divided by 100, the same scaling getYpix uses for them.
 */
private double getValue(int set, int index)
{
	if (datafiles.elementAt(set) instanceof dtsFile) return ((dtsFile) datafiles.elementAt(set)).item(index).value;
	if (datafiles.elementAt(set) instanceof xprofileList) return ((xprofileList) datafiles.elementAt(set)).getProfile(index).dob/100.0;
	else return ((eventList) datafiles.elementAt(set)).item(index).dob;
}

/**
 * Temperatures are measured up from the bottom edge, e.g. 20 °C in a 600 px pane at 12 px/°C gives
 * 600-360 = 240; depths are measured down from the top, offset by TOPm.
 */
private int getYpix(int set, int index)
{
	if (set<0) return 0;
	if (datafiles.elementAt(set) instanceof dtsFile)
		{
		double temp=((dtsFile) datafiles.elementAt(set)).item(index).value;
		return oldLPheight-(int)((temp-minDisplayTemp)*lpYpixT + 0.5);
		}
	if (datafiles.elementAt(set) instanceof xprofileList)
		{
		double dob=((xprofileList) datafiles.elementAt(set)).getProfile(index).dob;
		return (int)((TOPm+dob/100)*lpYpixm +0.5);
		}
	else
		{
		double dob=((eventList) datafiles.elementAt(set)).item(index).dob;
		return (int)((TOPm+dob)*lpYpixm +0.5);
		}
}

/**
 * Reverses getYpix's temperature or event-depth scaling using the height of the last cached draw.
 */
private double getYvalue(int y, boolean temp)
{
	if (temp) return minDisplayTemp+(oldLPheight-y)/lpYpixT;
	else return y/lpYpixm-TOPm;
}

public void mouseMoved(MouseEvent e)
{
	String str;
	NumberFormat form=NumberFormat.getInstance(); form.setMinimumFractionDigits(3); form.setMaximumFractionDigits(3);
	
	switch (mode)
		{
		case mode3D:
			// No scene has been built yet, so there is nothing to pick against.
			if (objRoot==null) return; // this avoids failed picks
			if (pointerGroup!=null) objRoot.removeChild(pointerGroup); // remove previous pointer
			
			double mouseKP; float yVal;
			Point3d pt=getMouseEN(e.getX(),e.getY());
			// The hit point's z is metres from centre with the sign flipped, so KP = snappedKP -
			// z/1000.
			mouseKP=snappedKP-pt.z/1000;
			kpTxt.setText(form.format(mouseKP));
			// Rounds x back to a file index: x = -1.8 with five files gives (int)(-1.8+2+0.5) = 0.
			int set=(int)(pt.x+datafiles.size()/2+0.5);
			if (set<0 || set>=datafiles.size()) { endLbl.setText(""); break; }
			int posn=getNearestIndex(set,mouseKP);
			if (posn<0) { endLbl.setText(""); break; }
			form.setMinimumFractionDigits(1); form.setMaximumFractionDigits(1);
			yVal=(float) getValue(set,posn); str="   "+form.format(yVal); 
			if (datafiles.elementAt(set) instanceof dtsFile)
				{
				Date d=((dtsFile) datafiles.elementAt(set)).getTime();
				// getYear counts from 1900, so only times after 2000 are shown as date and time;
				// earlier ones show the file name instead.
				if (d.getYear()>100) str+="°C : "+dvCore.niceDate(d)+" "+dvCore.niceTime(d);
				else  str+=" : "+getSetName(set);
				}
			else str+=" : "+getSetName(set);
			endLbl.setText(str);

			// The marker is a new 12-unit white vertical line at the hit point, replacing the
			// previous one each move; objRoot's child write and extend capabilities allow this
			// after compile.
			pointerGroup=new BranchGroup();				
			pointerGroup.setCapability(BranchGroup.ALLOW_DETACH);
			pointerGroup.setCapability(Group.ALLOW_CHILDREN_READ);
			pointerGroup.setUserData("pointer");
			Point3f[] linePts=new Point3f[2];
			
			LineArray line=new LineArray(2,GeometryArray.COORDINATES);
			linePts[0]=new Point3f((float)pt.x,-6,(float)pt.z); linePts[1]=new Point3f((float)pt.x,6,(float)pt.z);
			line.setCoordinates(0,linePts);
			Shape3D lineShape=new Shape3D(line,appWhite);
			pointerGroup.addChild(lineShape);

			pointerGroup.compile();
			objRoot.addChild(pointerGroup);
			break;	


		case mode2D:
			// The readout is drawn straight onto the canvas, not the cached image, after filling
			// part of the corner with the background colour.
			mouseKP=(e.getX()/lpXpixm) +(kpScroll.getValue()/1000.0) +first_kp;
			double mouseT=getYvalue(e.getY(),true);
			double mouseDoB=getYvalue(e.getY(),false);
			str="KP "+form.format(mouseKP);
			Graphics g=lpCanvas.getGraphics();
			g.setColor(background);
			g.setFont(bigFont); g.fillRect(22,5,72,45); g.setColor(Color.white);
			g.drawString(str,5,15);
			form.setMinimumFractionDigits(1); form.setMaximumFractionDigits(1);
			str="Temp "+form.format(mouseT)+"C";
			g.drawString(str,5,30); g.setFont(normalFont);
			str="DoB "+form.format(mouseDoB)+"m";
			g.drawString(str,5,45); g.setFont(normalFont);
			break;
			
		case modeSlice:
			form.setMinimumFractionDigits(2); form.setMaximumFractionDigits(2);
			Rectangle r = lpCanvas.getBounds();
			str="";
			if (e.getX()>=20 && e.getX()<(r.width-20))
				{
				// Uses the same 20 px margins as drawTimeSlice, so x maps linearly from minDate to
				// maxDate.
				double ratio=(double)(e.getX()-20)/(r.width-40);
				long time=minDate.getTime()+(long)(ratio*(maxDate.getTime()-minDate.getTime()));
				Date d=new Date(time);
				str=dvCore.niceDate(d)+" "+dvCore.niceTime(d);
				}
			g=lpCanvas.getGraphics();
			g.setColor(background);
			g.setFont(bigFont); g.fillRect(60,5,140,27); g.setColor(Color.white);
			g.drawString(str,60,15);
			double temp=getYvalue(e.getY(),true);
			str=form.format(temp)+"C";
			g.drawString(str,60,30); int ypos=30;
			
			if (currents!=null)
				{
				g.setColor(background);
				g.fillRect(60,5+ypos,70,12); g.setColor(Color.red);
				// The same rounding as drawTimeSlice's current axis: readings from 130 to 470 give
				// a scale from 100 to 500 A.
				double minCurrent=(int)(currents.getMinCurrent()/100)*100, maxCurrent=(int)(1+(currents.getMaxCurrent()/100))*100;
				double val=(1-(e.getY()/(double)r.height))*(maxCurrent-minCurrent) +minCurrent;
				str=form.format(val)+"A";
				g.drawString(str,60,15+ypos);
				ypos+=15;
				}
			if (tide!=null)
				{
				g.setColor(background);
				g.fillRect(60,5+ypos,70,12); g.setColor(Color.orange);
				// Tide scales run from 0 to the maximum plus one, truncated: a maximum of 3.4
				// gives 4.
				double maxCurrent=(int)(1+tide.getMaxCurrent());
				double val=(1-(e.getY()/(double)r.height))*maxCurrent;
				str=form.format(val)+"m";
				g.drawString(str,60,15+ypos);
				ypos+=15;				
				}
			if (tideCurrent!=null)
				{
				g.setColor(background);
				g.fillRect(60,5+ypos,70,12); g.setColor(Color.yellow);
				double maxCurrent=(int)(1+tideCurrent.getMaxCurrent());
				double val=(1-(e.getY()/(double)r.height))*maxCurrent;
				str=form.format(val)+"kn";
				g.drawString(str,60,15+ypos);
				ypos+=15;				
				}
				
			break;
		default: break;
		}
}

/**
 * Sets the scroll range in metres over the loaded KP span; first_kp is minKP, or the snapped KP
 * once one exists, and scroll values are metres added to it.
 */
private void setScrollbars()
{
	double kpLength=1000;
	boolean dataValid=false;

	if (datafiles!=null && datafiles.size()>0) dataValid=true;

	first_kp=minKP;
	if (dataValid)
		{
		if (snappedKP>-1000) first_kp=snappedKP*1000.0/1000.0;
		kpLength=(maxKP-minKP)*1000;
		}
	kpScroll.setValues(-5,100,120,(int) kpLength);
}

/**
 * Searches only DTS files for the hottest point, centres the 2D view on it and reports its time,
 * KP and temperature.
 */
private void gotoHottest()
{
	// hot starts at 0, so only a file with a point above 0 °C can be chosen, and hotSet
	// otherwise stays -1.
	float hot=0, hotKP=0, hotSet=-1;
	Rectangle r=lpCanvas.getBounds();
	dtsPt hotPt;
	for (int sets=0; sets<datafiles.size(); sets++)
		if (datafiles.elementAt(sets) instanceof dtsFile)
			{
			hotPt=((dtsFile) datafiles.elementAt(sets)).getHottestPt();
			if (hotPt!=null && hotPt.value>hot)
				{ hot=hotPt.value; hotKP=hotPt.kp; hotSet=sets; }
			}
	if (hotSet<0)
		{ JOptionPane.showMessageDialog(this, "No DTS temperature above 0°C.","DataVerse",JOptionPane.INFORMATION_MESSAGE); return; }
	if (kpSource==-1)
		{
		// In survey mode the hot point's KP is turned into survey KP through the first tally file;
		// any exception or a result below -1000 falls back to the raw KP.
		try { snappedKP=(float)tallyFiles.elementAt(0).getSurveyKP(hotKP); }
		catch (Exception e) { snappedKP=-9999; }
		if (snappedKP<-1000) snappedKP=hotKP; // safety
		}
	else snappedKP=hotKP;
	// Scroll value in metres that puts the hot KP at the centre of the pane.
	kpScroll.setValue((int)( ((-first_kp+snappedKP)*1000)-(1000*r.width/lpXpixm/2.0) ));
	NumberFormat form=NumberFormat.getInstance(); form.setMinimumFractionDigits(3); form.setMaximumFractionDigits(3);
	kpTxt.setText(form.format(snappedKP));
	offscreen=null;
	repaint();
	Date dt=((dtsFile) datafiles.elementAt((int)hotSet)).getTime();
	String str=dvCore.niceDate(dt)+" "+dvCore.niceTime(dt);
	str+="\nKP="+form.format(snappedKP);
	form.setMinimumFractionDigits(1); form.setMaximumFractionDigits(1);
	str+="\n"+form.format(hot)+"°C";
	JOptionPane.showMessageDialog(this, str,"DataVerse",JOptionPane.INFORMATION_MESSAGE);
}

/**
 * Plots temperature at snappedKP against time, one point per DTS file, with time across the width
 * inside 20 px margins and temperature on the 2D pane's scale; current and tide logs are drawn on
 * their own scales.
 */
private void drawTimeSlice()
{
	String str;
	int lp, yPix;
	long minDTSdate=minDate.getTime(),maxDTSdate=maxDate.getTime(),timeRange=maxDTSdate-minDTSdate;

	NumberFormat form=NumberFormat.getInstance();
	Rectangle r=lpCanvas.getBounds();
	double kp_off=first_kp + kpScroll.getValue()/1000.0;
	
	if (r.width<=0 || datafiles.size()==0) return;
	// The offscreen image is rebuilt only when size or offset changes or the cache was cleared;
	// otherwise the cached image is just copied.
	if (oldLPwidth!=r.width || oldLPheight!=r.height || offscreen==null || oldLPkp!=kp_off)
		{	// (re)draw the whole display offscreen
		oldLPheight=r.height; oldLPwidth=r.width; oldLPkp=kp_off;
		offscreen=createImage(r.width,r.height);
		Graphics g=offscreen.getGraphics(); int c;
		for (lp=0; lp<r.height; lp++)
			{
			// Gradient background, darkening by up to 100 in each channel from top to bottom.
			c=(int)(100.0*lp/r.height); g.setColor(new Color(128-c,144-c,242-c));
			g.drawLine(0,lp,r.width,lp);
			}
		
		form.setMinimumFractionDigits(1); form.setMaximumFractionDigits(1);
		// y 'scale' text
		for (int ylp=0; ylp<r.height; ylp+=Math.max(1,lpYpixT*5))
			{
			str=form.format(minDisplayTemp+ylp/lpYpixT)+"°C";
			g.setColor(Color.lightGray); g.drawString(str,2,r.height-ylp-2);
			g.setColor(Color.gray); g.drawLine(0,r.height-ylp,r.width,r.height-ylp);
			}

		if (numDTS>0)
			{
			// DTS lines
			int datePix, tempPix;
			int lastDatePix=-10, lastTempPix=0;
			g.setColor(Color.WHITE);
			double ratio;
			float temp;
			long dtsDate;
			double dtsKP=snappedKP;
			
			if (kpSource==-1)
				{
				try { dtsKP=tallyFiles.elementAt(0).getChainageKP(snappedKP); }
				catch (Exception e) { dtsKP=snappedKP; }
				}
			for (int sets=0; sets<datafiles.size(); sets++)
				if (datafiles.elementAt(sets) instanceof dtsFile)
				    {
			        dtsDate=((dtsFile) datafiles.elementAt(sets)).getTime().getTime();
			        int index=((dtsFile) datafiles.elementAt(sets)).getByKP(dtsKP);
					if (index!=-1) temp=((dtsFile) datafiles.elementAt(sets)).item(index).value;
					else temp=-10;
					ratio=(dtsDate-minDTSdate)/(double)timeRange;
					datePix=(int)((r.width-40)*ratio+20);
					tempPix=oldLPheight-(int)((temp-minDisplayTemp)*lpYpixT);
					// lastDatePix starts below 0, so the first file's point starts the line and no
					// segment leads into it.
					if (lastDatePix>=0) g.drawLine(lastDatePix,lastTempPix,datePix,tempPix);
					lastDatePix=datePix; lastTempPix=tempPix;
					}
			}

		if (currents!=null && currents.getSize()>0)
			{
			int lastX=-1,lastY=-1,xPix;
			double ratio,maxCurrent,minCurrent,cRange;
			currentLog.currentPt cPt;
			minCurrent=(int)(currents.getMinCurrent()/100)*100;
			maxCurrent=(int)(1+(currents.getMaxCurrent()/100))*100;
			cRange=maxCurrent-minCurrent;
			// draw current y axis
			g.setColor(Color.red);
			// Current axis ticks every 50 A across the rounded range, drawn at the right edge.
			for (c=(int)minCurrent; c<maxCurrent; c+=50)
				{
				yPix=(int)(r.height*(1-(c-minCurrent)/cRange));
				g.drawLine(r.width-50,yPix,r.width,yPix);
				g.drawString(c+"A",r.width-40,yPix-2);
				}
				
			for (lp=0; lp<currents.getSize(); lp++)
				{
				cPt=currents.item(lp);
				ratio=(cPt.time.getTime()-minDTSdate)/(double)timeRange;
				xPix=(int)((r.width-40)*ratio+20);
				yPix=(int)(r.height*(1-(cPt.current-minCurrent)/cRange));
				// Segments are drawn only within 100 px of the visible area, but the previous
				// point is always updated so the line continues correctly.
				if (xPix>-100 && xPix<r.width+100)
					{ if (lastX!=-1) g.drawLine(lastX,lastY,xPix,yPix); }
				lastX=xPix; lastY=yPix;
				}
			}
		if (tide!=null && tide.getSize()>0)
			{
			int lastX=-1,lastY=-1;
			currentLog.currentPt cPt;
			double ratio,maxCurrent;
			int xPix;

			maxCurrent=(int)(1+(tide.getMaxCurrent()));
			g.setColor(Color.ORANGE);
			for (lp=0; lp<tide.getSize(); lp++)
				{
				cPt=tide.item(lp);
				ratio=(cPt.time.getTime()-minDTSdate)/(double)timeRange;
				xPix=(int)((r.width-40)*ratio+20);
				// Tide values are scaled from 0 at the bottom to the rounded-up maximum at the
				// top.
				yPix=(int)(r.height*(1-(cPt.current)/maxCurrent));
				if (xPix>-100 && xPix<r.width+100)
					{ if (lastX!=-1) g.drawLine(lastX,lastY,xPix,yPix); }
				lastX=xPix; lastY=yPix;
				}
			}
		if (tideCurrent!=null && tideCurrent.getSize()>0)
			{
			int lastX=-1,lastY=-1;
			currentLog.currentPt cPt;
			double ratio,maxCurrent;
			int xPix;

			maxCurrent=(int)(1+(tideCurrent.getMaxCurrent()));
			g.setColor(Color.yellow);
			for (lp=0; lp<tideCurrent.getSize(); lp++)
				{
				cPt=tideCurrent.item(lp);
				ratio=(cPt.time.getTime()-minDTSdate)/(double)timeRange;
				xPix=(int)((r.width-40)*ratio+20);
				yPix=(int)(r.height*(1-(cPt.current)/maxCurrent));
				if (xPix>-100 && xPix<r.width+100)
					{ if (lastX!=-1) g.drawLine(lastX,lastY,xPix,yPix); }
				lastX=xPix; lastY=yPix;
				}
			}
		}
	lpCanvas.getGraphics().drawImage(offscreen,0,0,this);
}

/**
 * Draws the 2D long profile: each file as a coloured polyline with a legend, a temperature or
 * depth scale, a KP grid and enabled event markers, into a cached image that is then copied out
 * with the yellow KP cursor on top.
 */
private void drawLPpane()
{
	dtsPt dtPt;
	dtsFile dts=null;
	String str;
	int lp;

	NumberFormat form=NumberFormat.getInstance();
	Rectangle r=lpCanvas.getBounds();
	double kp_off=first_kp + kpScroll.getValue()/1000.0;
	int yoffset=(int)(lpCanvas.getHeight()*0.3); // offset for profile plots
	
	if (r.width<=0 || datafiles.size()==0) return;
	if (oldLPwidth!=r.width || oldLPheight!=r.height || offscreen==null || oldLPkp!=kp_off)
		{	// (re)draw the whole display offscreen
		oldLPheight=r.height; oldLPwidth=r.width; oldLPkp=kp_off;
		offscreen=createImage(r.width,r.height);
		Graphics g=offscreen.getGraphics(); int c;
		for (lp=0; lp<r.height; lp++)
			{
			c=(int)(100.0*lp/r.height); g.setColor(new Color(128-c,144-c,242-c));
			g.drawLine(0,lp,r.width,lp);
			}
		
		for (int set=0; set<datafiles.size(); set++)
			{
			int top_pix=0;
			int last_kp_pix=(int)((getKP(set,0)-kp_off)*lpXpixm);
			int last_top_pix=yoffset+(int)((TOPm)*lpYpixm);
			Color colour;
			// Files cycle through seven colours by list position.
			switch (set%7) // 7 simple colours
				{ case 0: colour=Color.green; break; case 1: colour=Color.cyan; break; case 2: colour=Color.orange; break;
				case 3: colour=Color.lightGray; break; case 4: colour=Color.yellow; break; case 5: colour=Color.pink; break; default: colour=Color.magenta; break; }
			g.setColor(colour);
			boolean isDTS=datafiles.elementAt(set) instanceof dtsFile;
			if (isDTS) dts=(dtsFile) datafiles.elementAt(set); else dts=null;

			int setSize=getSetSize(set), kp_pix; double kp;
			for (lp=1; lp<setSize; lp++)
				{
				if (dts!=null)
					{
					dtPt=dts.item(lp);
					if (kpSource==-1)
					    {
					    kp=dtPt.surveyKP; if (kp<-1000) kp=dtPt.kp; // resort to original kp if no tally file
					    }
					else
						kp=dtPt.kp;
					top_pix=oldLPheight-(int)((dtPt.value-minDisplayTemp)*lpYpixT);
					}
				else
					{
					kp=getKP(set,lp);
					top_pix=getYpix(set,lp);
					}

				kp_pix=(int)((kp-kp_off)*lpXpixm);
				// Segments are drawn only near the visible width and when consecutive points are
				// under 100 px apart, so a jump in KP leaves a gap instead of a long joining line.
				if (kp_pix<(r.width+10) && kp_pix>-10 && Math.abs(last_kp_pix-kp_pix)<100)
					g.drawLine(last_kp_pix,last_top_pix,kp_pix,top_pix);
				last_top_pix=top_pix; last_kp_pix=kp_pix;
				}
			// Legends stack up from the bottom, 15 px per file, only for fewer than 17 files that
			// fit; each adds the file's value nearest snappedKP.
			if (datafiles.size()<17 && (r.height-15*(set+1))>0)
				{
				g.setFont(normalFont);
				String legend=getSetName(set);
				if (snappedKP>-9999)
					{
					int nearestPt=getNearestIndex(set,snappedKP);
					if (nearestPt!=-1)
						legend+=" "+form.format(getValue(set,nearestPt));
					else legend+="none";
					}
				g.drawString(legend,5,r.height-15*(set+1));
				}
			}
		
		form.setMinimumFractionDigits(1); form.setMaximumFractionDigits(1);
		// y 'scale' text
		int y;
		// With no DTS data, depth lines are drawn down from the top every lpYpixm pixels, labelled
		// from -TOPm, matching how getYpix places depths.
		if (numDTS==0)
			for (int ylp=0; ylp<20; ylp++)
				{
				y=r.height-(int)(ylp*lpYpixm + 0.5);
				str=(ylp-TOPm)+"m";
				g.setColor(Color.lightGray); g.drawString(str,2,r.height-y-2);
				g.setColor(Color.gray); g.drawLine(0,r.height-y,r.width,r.height-y);
				}
		else
			for (int ylp=0; ylp<r.height; ylp+=Math.max(1,lpYpixT*5))
				{
				str=form.format(minDisplayTemp+ylp/lpYpixT)+"°C";
				g.setColor(Color.lightGray); g.drawString(str,2,r.height-ylp-2);
				g.setColor(Color.gray); g.drawLine(0,r.height-ylp,r.width,r.height-ylp);
				}
				
		 // x axis KP text
		 int width= (int)(1000 * r.width/lpXpixm + 0.5);
		 int gridSquare=dvCore.autoScale(kp_off*1000,kp_off*1000+width,10);
		 int start=(int)(((kp_off*1000)/gridSquare)+0.5)*gridSquare;
		 form.setMinimumFractionDigits(3); form.setMaximumFractionDigits(3);
		 for (int xlp=start-gridSquare; xlp<start+width+gridSquare; xlp+=gridSquare)
		 	{
		 	int kp_pix=(int)((xlp/1000.0-kp_off)*lpXpixm + 0.5);
			g.drawLine(kp_pix,0,kp_pix,r.height);
		 	g.drawString(form.format(xlp/1000.0),kp_pix+1,r.height-2);
		 	}
		 
		// draw events/features/exposures etc
		for (lp=0; lp<datafiles.size(); lp++)
			if (datafiles.elementAt(lp) instanceof eventList)
				{
				g.setColor(Color.white);
				Graphics2D g2d=(Graphics2D)g; g2d.setColor(Color.white);
				AffineTransform at=new AffineTransform();
				eventList el = (eventList) datafiles.elementAt(lp);
				for (int f=0; f<el.events.size(); f++)
					{
					event ev=el.item(f);
					if (isEnabled(ev.code) && !ev.code.isNavMarker())
						{
						double kp=getKP(lp,f);
						int kp_pix=(int)((kp-kp_off)*lpXpixm);
						if (kp_pix <= r.width && kp_pix > 0)
							{
							g.drawLine(kp_pix,0,kp_pix,r.height);
							// vertical code description
							str=ev.code.name3D();
							if (str.contains(" pit")) if (ev.comments!=null)
								if (ev.comments.contains("LABEL")) str += " "+ev.comments.substring(6).trim();
							// After the quarter turn, the label drawn at (3, -kp_pix-2) runs down
							// beside the marker line; turning back restores the unrotated
							// transform for the next event.
							at.rotate(Math.PI / 2.0);
							g2d.setTransform(at);
							g2d.drawString(str, 3, -kp_pix-2); // 3 is offset and (+/-) means position
							at.rotate(-Math.PI / 2.0);
							g2d.setTransform(at);
							}
						}
					}
				}
		}
		
	lpCanvas.getGraphics().drawImage(offscreen,0,0,this);

	// The cursor is drawn on the canvas after the copy, so it is not part of the cached image.
	if (snappedKP>-9999)
		{
		Graphics g=lpCanvas.getGraphics(); g.setColor(Color.yellow);
		int kpPix=(int)((snappedKP-kp_off)*lpXpixm + 0.5);
		if (kpPix>0 && kpPix<r.width) g.drawLine(kpPix,0,kpPix,r.height);
		}
}

public void paint(Graphics g)
{
	super.paint(g);
	// The 3D view draws itself, so only the 2D and time views are drawn here.
	if (mode==displayMode.mode2D)
		drawLPpane();
	else if (mode==displayMode.modeSlice)
		drawTimeSlice();
}

/**
 * Each identifier's tally is loaded at most once; it is registered, with a matching kpSelect
 * entry, only when the load returns records.
 */
private void addTallyFile(String identifier)
{
	for (int lp=0; lp<tallyFiles.size(); lp++)
		if (tallyFiles.elementAt(lp).getIdentifier().equals(identifier)) return;

	kpTally kpt=new kpTally();
	int records=kpt.load(asset,identifier+".tally");
	if (records>0)
		{ tallyFiles.addElement(kpt); kpSelect.addItem("DTS "+identifier); }
}

/**
 * Casts a ray from the eye through pixel (x,y) in world coordinates and meets it with a 2000 by
 * 2000 quad on the y=0 plane, returning the hit point's x and z with y set to 0.
 */
private Point3d getMouseEN(int x, int y)
{
	Point3d eyePosn = new Point3d(); Point3d mousePosn = new Point3d();
	canvas3d.getCenterEyeInImagePlate(eyePosn);
	canvas3d.getPixelLocationInImagePlate(x, y, mousePosn);
	Transform3D motion = new Transform3D();
	canvas3d.getImagePlateToVworld(motion);
	motion.transform(eyePosn); motion.transform(mousePosn);
	Vector3d mouseVec = new Vector3d(); mouseVec.sub(mousePosn, eyePosn); mouseVec.normalize();
	Point3d[] coords={	new Point3d(-1000, 0, -1000), new Point3d(1000,0,-1000),
						new Point3d(1000, 0,1000),new Point3d(-1000, 0,1000) };
	PickRay ray=new PickRay(eyePosn,mouseVec);
	double[] dist = new double[1];
	Intersect.rayAndQuad(ray,coords,0,dist);
	// dist[0] is the distance along the unit ray, so eye + dist * direction is the hit point.
	mousePosn.scaleAdd(dist[0],mouseVec,eyePosn);
	return new Point3d(mousePosn.x,0,mousePosn.z);
}


}
