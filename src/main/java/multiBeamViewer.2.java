import com.sun.j3d.utils.universe.SimpleUniverse;
import data.dsList;
import data.eCodes;
import data.event;
import data.eventList;
import data.googleMap;
import data.multibeam;
import data.xprofileList;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Material;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.TransformGroup;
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
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import utils.dvCore;
import utils.prefs;

/** Class to display 3D colour multibeam swathe plots (mesh format) in its own window */
public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener {

	private BoundingSphere bounds;
	private static final Color3f back3Dcol = new Color3f(0.017f, 0.267f, 0.408f);
	private static final Color back3dcol = new Color(0.017f, 0.267f, 0.408f);
	private static final Color3f sandCol = new Color3f(0.7254902f, 0.60784316f, 0.49019608f);
	private static final Color3f black = new Color3f(0f,0f,0f);
	private static final Color3f pipeColour = new Color3f(0.6f,0.6f,0.6f);
	private static final Color3f highPipeColour = new Color3f(0.7f,0.7f,0.7f);
	private static final Color3f scalebarColour = new Color3f(0.95f,0.95f,0.0f);
	private static final Color3f windYellowColour = new Color3f(0.95f,0.73f,0.0f);
	private static final Color3f whiteColour = new Color3f(0.98f,0.98f,0.98f);
	private static final Color3f greenColour = new Color3f(0.0f,0.98f,0.0f);
	private static final Color3f greyColour = new Color3f(0.32f,0.32f,0.32f);
	private static final Color3f gravelColour = new Color3f(0.84f,0.77f,0.77f);
	private static final Color3f redColour = new Color3f(0.95f,0f,0f);
	private static final Color3f selectColour = new Color3f(1f,0f,1f);
	private Canvas3D canvas3d;
	private BranchGroup scene = null, pointerGroup = null, selectGroup = null,
						overlayGroup = null, pipeGroup = null, navGroup = null, labelGroup = null;
	private TransformGroup tg = null;
	private SimpleUniverse u;
	private static Color3f alColour;

	private static Appearance appWhite, labelWhite, appRed, appPipe, appScalebar,
					 appSelect, appGreen, appWindTurbine, appGravel,
					 appWindYellow, appSea, appSand, appMattress, appRock, appGraveldump, appGroutbag;


	private GridBagLayout gridBag = null;
	private JPanel topPanel, controlPanel;
	private JTextField	eTxt, nTxt, depthTxt, minDepthTxt,
						maxDepthTxt,
						eventTxt, deTxt, dnTxt, dangleTxt;
	private JComboBox setSel, markerSel, bookMarkSel;
	private JCheckBox solidModelChk;
	private JButton grabBtn, clearBtn, reCentreBtn;
	private JButton videoBtn, picsBtn, xpBtn, volumeBtn,
						overlayBtn, leftBtn, rightBtn, tiltUpBtn, tiltDnBtn, normBtn, viewBtn;

	private multibeam mbeamData[];
	private boolean comparisonMode = false;
	private boolean showPipe = false;
	private boolean	zJumps = true;
	private boolean	showScale = true;
	private boolean showTextures = false;
	private boolean show3Dlabels = true;
	private boolean useEventBathy = false;
	private boolean isTerrain = false;
	private String codeFilter[][] = null;

	private double centreE, centreN;
	private Vector<Point3d> markerPoles;
	private double sizeM = 20;
	private char latZone = ' ';
	private eventList.geodesyType geodesy = eventList.geodesyType.AUTOMATIC;
	private int longZone = 0;

	private String asset, mbeamTable, mbeamTable2;
	private Vector<eventList> events;
	private Vector<xprofileList> xps;
	private Vector<event> structEvents;
	private Vector<BranchGroup> structures;
	private Vector<model3D> models;   //all structures models loaded
	private dsList dshList;
	private String bookMarkStr = null;

	private googleMap GoogleMap = null;

	private File markerLog = null;

	private JPanel alphaPanel;
	private JTextField	kpText, dateText, timeText, locationText,
						cpText, anomText, commentText,
						xText, yText, zText;
	private JButton evtCodeBtn, evtNextAnom, evtDelBtn, newEvtBtn, flattenBtn,
					genHgtsBtn, evtCommitBtn, evtVTBtn, evtLocationBtn, anomDetailBtn;

	public multiBeamViewer(final String asst,
					final String mbmTable, final String mbmTable2,
					final double cE, final double cN, int gridSize0, final  Vector<eventList> elst,
					final boolean edit, final googleMap gmap) {
		try {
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

			showScale = prefs.showScale;
			show3Dlabels = prefs.show3Dlabels;
			zJumps = prefs.showzJumps;
			showPipe = prefs.showPipes;
			showTextures = prefs.showTextures;
			useEventBathy = prefs.useEventBathy;
			bookMarkStr = mainScreen.getBookMark();
			boolean bookMarksValid = false;
			int gridSize = gridSize0;
			if ((mainScreen.bookMarks != null) && (mainScreen.bookMarks.size() > 1))bookMarksValid = true;
			if (gridSize<20)gridSize = 20;
			// Round to the nearest ten after the 20 minimum is applied, so 37 becomes 40 and 45
			// becomes 50; the 20 minimum survives the rounding unchanged.
			gridSize = 10*(int)(((double)gridSize/10)+0.5); //even tens
			if (gridSize<=500){
				// For grids up to 500 the centre snaps to the nearest 10; for example, 123456.7
				// becomes 123460.
				centreE = 10*(int)((cE/10)+0.5);
				centreN = 10*(int)((cN/10)+0.5);
				// not a multiple of 20, centre on odd 5s
				if (gridSize%20!=0) {
					centreE += 5;
					centreN += 5;
				}
			} //use normal centering
			else {
				// Larger grids snap to 50; for example, 123456.7/50 + 0.5 = 2469.63, truncated to
				// 2469, gives 123450.
				centreE = 50*(int)((cE/50)+0.5); // centre on 50m boundaries
				centreN = 50*(int)((cN/50)+0.5);
			} //centre on 50m boundaries
			asset = asst;
			// sizeM is half the grid side, so a 40 grid gives 20 either side of the centre.
			sizeM = gridSize/2.0;
			xps = null;
			// Vector.clone is shallow: the viewer gets its own list, but the eventList objects are
			// shared with the caller.
			if (elst != null) events = (Vector<eventList>)elst.clone();
			else events = null;
			structEvents = new Vector<event>();
			structures = new Vector<BranchGroup>();
			models = new Vector<model3D>();
			markerPoles = new Vector<Point3d>();
			dshList = new dsList(asset);
			//Load all events and identify structures
			event e;
			if (events != null) {
				for (int lp = 0; lp < events.size(); lp++) {
					eventList el = events.elementAt(lp);
					// Geodesy and zones come from the first event list only; the lists after it
					// are assumed to match.
					if (lp == 0){
						geodesy = el.geodesy;
						latZone = el.latZone;
						longZone = el.longZone;
					}
					for (int lp2 = 0;  lp2 < el.events.size(); lp2++) {
						e = el.item(lp2);

						// Events with null comments are skipped; only comments starting with
						// "DATASHEET: " mark structure events.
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
			// Rows follow the primary code order and the flag is the string "true" or "false", not
			// a boolean, so every code starts visible.
			for (int code=0; code<eCodes.getNumPrimaries(); code++){
				codeFilter[code][0] = eCodes.getCode(code).getPri();
				codeFilter[code][1] = "true";
			}

			// This must run before isTerrain is read below and before mbeamData[0] is used for the
			// marker log and Blueview checks. If no dataset is left, the resulting exception falls
			// into the outer catch.
			loadMultibeamData();

			// alColour and all the Appearance fields are static, so each new viewer replaces them
			// for every instance that reads them afterwards.
			if (isTerrain)alColour = new Color3f(0.6f,0.6f,0.6f);
			else alColour = new Color3f(0.43f,0.55f,0.55f);

			appWhite = new Appearance();
			// Material arguments are ambient, emissive, diffuse, specular, shininess; Java 3D
			// keeps shininess within 1 to 128.
			appWhite.setMaterial(new Material(whiteColour, black, whiteColour, whiteColour, 100.0f));
			labelWhite = new Appearance();
			// Emissive white keeps labels white even where the scene lights do not reach them.
			labelWhite.setMaterial(new Material(whiteColour, whiteColour, whiteColour, whiteColour, 120.0f));
			//last is shininess
			appRed = new Appearance();
			appRed.setMaterial(new Material(redColour, black, redColour, redColour, 100.0f));
			appPipe = new Appearance();
			// A black emissive with a lighter diffuse and specular lets the pipe show shading from
			// the lights.
			appPipe.setMaterial(new Material(pipeColour,  black, highPipeColour, highPipeColour, 60.0f));
			appPipe.setCapability(15);
			appScalebar = new Appearance();
			// With no Material, the scalebar is drawn unlit in this ColoringAttributes colour.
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
			appSand.setMaterial(new Material((Color3f)sandCol, black, (Color3f)sandCol, (Color3f)sandCol, 6.0f));
			appSea = new Appearance();
			// The sea uses the background colour for every component, so it merges with the 3D
			// backdrop.
			appSea.setMaterial(new Material((Color3f)back3Dcol, (Color3f)back3Dcol, (Color3f)back3Dcol, (Color3f)back3Dcol, 6.0f));


			//add textures for structure models
			appGraveldump = new Appearance();
			loadTexture(appGraveldump, "gravel256c.jpg");
			appRock = new Appearance();
			loadTexture(appRock, "rock256.jpg");
			appMattress = new Appearance();
			loadTexture(appMattress, "mattress128.jpg");
			appGroutbag = new Appearance();
			loadTexture(appGroutbag, "groutm256.jpg");

			// One large sphere round the origin, 100000 in radius, shared by whatever uses bounds.
			bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000);

			//Add 3D mesh to panel
			////////////////////////////////
			c.weightx = 1;
			// Weight 1000 against the control panel's 1 gives nearly all spare height to the 3D
			// view.
			c.weighty = 1000;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridheight = 1;
			topPanel = new JPanel();
			topPanel.setLayout(gridBag);
			gridBag.setConstraints(topPanel, c);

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
				// PREFERRED, not REQUIRED, so a display without scene antialiasing still yields a
				// usable configuration.
				template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
				GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
				view.setSceneAntialiasingEnable(true);
				canvas3d = new Canvas3D(config);
			} //anitAlias
			else {
				canvas3d = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
			}

			tg = new TransformGroup();
			// Capabilities must be set before the group is live or compiled; these allow the view
			// transform to be changed and children to be added or removed afterwards.
			tg.setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
			tg.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
			tg.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );
			tg.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
			tg.clearCapability( 5 );
			tg.clearCapability( 6 );
			tg.setCapability( 46 );

			// Double buffering avoids visible redraw flicker while the view is dragged.
			canvas3d.setDoubleBufferEnable(true);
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
			// The marker log sits in the first dataset's directory and is removed on every open,
			// so markers start empty. A missing file or a failed delete is ignored.
			try {
				markerLog.delete();
			} catch(Exception ex){}


			//bottom Control panel
			c.weightx = 1;
			// Weight 1 keeps the control rows at their preferred height.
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
			// The placeholder text and column count only size the field; the value is filled in
			// later and is read-only.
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
			// The same field shows height rather than depth for terrain data.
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
			// Min and max respond to Enter through actionPerformed.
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

			// Negative side insets shrink the icon buttons horizontally.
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
			// The bookmark list shows only with shading on, outside edit mode, and when mainScreen
			// holds more than one bookmark entry.
			bookMarkSel.setVisible(showTextures && !editMode && bookMarksValid); bookMarkSel.addActionListener(this);
			if (bookMarksValid){
				for (int b=0;b<mainScreen.bookMarks.size(); b++) {
					String str = mainScreen.bookMarks.elementAt(b);
					if (str.startsWith("name:")) {
						str = str.substring(6);
						// Only the current bookmark and its "_#" variants are offered.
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
			// REMAINDER closes the top row after Grab.
			c.gridwidth = GridBagConstraints.REMAINDER;
			gridBag.setConstraints(grabBtn, c); grabBtn.addActionListener(this);
			controlPanel.add(grabBtn);

			// Without the comparison row or the edit panel, the event row is the last one in the
			// control panel.
			if (!comparisonMode && !editMode) c.gridheight = GridBagConstraints.REMAINDER;
			JLabel evtLabel = new JLabel("Event"); evtLabel.setHorizontalAlignment(JLabel.RIGHT);
			c.gridwidth = 1;
			// In edit mode the event label and text are built but never added.
			gridBag.setConstraints(evtLabel, c); if (!editMode) controlPanel.add(evtLabel);
			eventTxt = new JTextField("  click right button to select event", 50);
			// The event field spans one extra cell when the bookmark list is visible, matching the
			// wider top row, and one more when the marker list is hidden, taking its cell.
			c.gridwidth = 15;
			if (bookMarkSel.isVisible()) c.gridwidth++;
			if (!showTextures || editMode) c.gridwidth++;
			eventTxt.setEditable(false);
			gridBag.setConstraints(eventTxt, c); if (!editMode) controlPanel.add(eventTxt);

			markerSel = new JComboBox();
			markerSel.addItem("Pole"); markerSel.addItem("Bus"); markerSel.addItem("Big Ben");
			// The marker list is always added but is visible only with shading on and outside edit
			// mode.
			markerSel.setVisible(showTextures && !editMode);
			c.gridwidth = 1;
			gridBag.setConstraints(markerSel, c);
			controlPanel.add(markerSel);

			overlayBtn = new JButton("Overlays"); overlayBtn.setMargin(btnMargin);
			gridBag.setConstraints(overlayBtn, c); overlayBtn.addActionListener(this);
			// A Swing component has one parent, so overlay, profile, picture and video buttons go
			// here only outside edit mode; in edit mode they are added to the bottom button panel
			// instead.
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

			// The comparison row holds the dE, dN and dAngle offsets and a choice of primary,
			// secondary or difference data. Its fields exist only in this mode and stay null
			// otherwise.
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

			// The event panel is built in every mode so its fields and buttons are never null, but
			// it is added to the frame only in edit mode.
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
			// Event fields are editable only in edit mode.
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
			// Edit mode or dvCore.imUser() gets a Next Anom# button and an editable anomaly field;
			// other users get a plain label.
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

			// The buttons left out of the control panel in edit mode are placed here, with the
			// usual one-cell spacer between them.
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

			alphaPanel.setVisible(editMode);
			if (editMode) this.add(alphaPanel);

			// When the first dataset is Blueview, navigation, overlay, volume and shading controls
			// are disabled.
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
					// References are dropped so the scene graph and data can be collected;
					// System.gc only requests a collection. Any callback that runs afterwards will
					// see these fields as null.
					u = null; mbeamData = null; xps = null;
					canvas3d = null; scene = null; tg = null;
					pointerGroup = null; selectGroup = null;
					overlayGroup = null; pipeGroup = null;
					navGroup = null; labelGroup = null;
					System.gc();
				}
			});
			// init3D runs last, after the canvas, transform group, bounds and appearances are set.
			init3D();

		}
		catch (Exception e) {
			// This message shows for any exception thrown during setup, not only Java 3D ones, and
			// the window may be left partly built.
			javax.swing.JOptionPane.showMessageDialog(null, "Error starting multieam, is Java3D installed?","DataVerse",
													  javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

}
