/*
 * Shows a window of consecutive cross-profiles from an xprofileList as a 3D scene centred on one
 * snapped profile. The scene contains a seabed surface, pipe cylinders, two pairs of green and red
 * guide lines, the snapped profile line, and a KP axis with ticks and labels. The constructor
 * builds the canvas and universe, then hangs the graph as scene -> tg -> xpScene, where
 * createSceneGraph produces xpScene from xps and snappedProfile. A left click turns the pointer
 * position into a KP, re-snaps and rebuilds xpScene under the same tg, and mouse movement updates
 * the KP and DCC fields. The buttons rotate tg about Y while tracking rotAngle, reset the
 * viewpoint, or save a screen capture.
 */
import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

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
import java.text.NumberFormat;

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
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickRay;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.dvCore;

public class xp3D extends JFrame
        implements ActionListener, MouseListener, MouseMotionListener
{

    /**
     * Result of getKPfromMousePosn: kp is in the same units as the profiles' kp values, and dcc is
     * the scene x coordinate of the ray hit.
     */
    private class position3d {
        public double kp;
        public double dcc;
    }

    private BoundingSphere bounds;
    private Canvas3D canvas3d;
    // GUI controls
    private JPanel topPanel;
    private JPanel controlPanel;
    private JTextField kpText;
    private JTextField dccText;
    private JButton leftBtn;
    private JButton rightBtn;
    private JButton normBtn;
    private JButton grabBtn;
    /**
     * Index into xps of the profile the scene is centred on. createSceneGraph, mouseClicked and
     * getKPfromMousePosn all read it, and a caller value of -1 is turned into 0 in the
     * constructor.
     */
    private int snappedProfile;
    private xprofileList xps;
    /**
     * The same colour is held in Java3D and AWT form so the panel behind the canvas matches the 3D
     * background.
     */
    private Color3f back3Dcol = new Color3f(0.017f, 0.267f, 0.408f);
    private Color back3dcol = new Color(0.017f, 0.267f, 0.408f);
    /**
     * Parent of every xpScene built. The rotate buttons change only its transform, so a rotation
     * survives when mouseClicked swaps in a rebuilt xpScene.
     */
    private TransformGroup tg;
    private BranchGroup scene = null;
    /**
     * The replaceable child of tg; mouseClicked detaches it and attaches a new one.
     */
    private BranchGroup xpScene = null;
    private SimpleUniverse u;

    /**
     * Running total, in radians, of the Y rotations applied to tg. getKPfromMousePosn rotates the
     * ray hit by its negative to get back into the coordinates createSceneGraph used.
     */
    private double rotAngle = 0.0;
    /**
     * Pipe diameter in scene units; half of it is the cylinder radius and the pipe centre sits one
     * radius below the mean top depth.
     */
    private double diameter = 0.5;

    public xp3D(xprofileList profiles, double diam, int snappedXP) {

        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setSize(1024, 768);

        setLayout(gridBag);
        boolean antiAlias = dvCore.checkAntiAliasing();
        // Radius 10000 is large enough to contain the whole scene, and the same bounds serve the
        // background, both lights and the orbit behaviour.
        bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 10000.0);

        snappedProfile = snappedXP;

        xps = profiles;
        diameter = diam;

        // createSceneGraph indexes xps with snappedProfile, so -1 must become a valid index before
        // the scene is built.
        if (snappedXP == -1) {
            snappedXP = 0;
            snappedProfile = 0;
        }

        c.weightx = 1.0;
        // The 3D panel's weighty of 1000 against the control panel's 1.0 gives it nearly all the
        // vertical space.
        c.weighty = 1000.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;   // end row
        c.gridheight = 1;

        // Create the top Panel which holds the 3D canvas
        topPanel = new JPanel();
        topPanel.setLayout(gridBag);

        // One GridBagLayout serves the frame and both panels; constraints are stored per
        // component, so sharing it is harmless.
        gridBag.setConstraints(topPanel, c);

        //Set up 3D graphics
        if (antiAlias == true) {
            // The property is set before the Canvas3D is created, and the template asks for the
            // best screen configuration that prefers scene antialiasing.
            System.setProperty("j3d.implicitAntialiasing", "true");

            View view;
            ViewPlatform viewPlatform;

            viewPlatform = new ViewPlatform();
            viewPlatform.setActivationRadius(100.0f);
            viewPlatform.setViewAttachPolicy(View.NOMINAL_HEAD);
            view = new View();
            view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
            view.setViewPolicy(View.SCREEN_VIEW);
            view.attachViewPlatform(viewPlatform);

            PhysicalEnvironment phyEnv = new PhysicalEnvironment();
            view.setPhysicalEnvironment(phyEnv);
            GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
            template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
            GraphicsConfiguration config =
                    GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getDefaultScreenDevice().getBestConfiguration(template);

            view.setSceneAntialiasingEnable(true);

            canvas3d = new Canvas3D(config);
        } else {
            canvas3d = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
        }

        canvas3d.setDoubleBufferEnable(true);
        // SimpleUniverse creates the view and viewing platform for this canvas, which is why the
        // view is later fetched from it.
        u = new SimpleUniverse(canvas3d);

        canvas3d.addMouseListener(this);
        canvas3d.addMouseMotionListener(this);

        // Root branch for the scene
        scene = new BranchGroup();

        // These capabilities let children of the root be read, written and added after it goes
        // live.
        scene.setCapability(BranchGroup.ALLOW_DETACH);
        scene.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        scene.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        scene.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        
        tg = new TransformGroup();

        // TRANSFORM_READ/WRITE are needed by the rotate buttons, and CHILDREN_EXTEND by
        // mouseClicked adding a new xpScene to the live tg.
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        tg.setCapability(TransformGroup.ALLOW_PARENT_READ);

        /* Now create the scene */
        xpScene = createSceneGraph();

        tg.addChild(xpScene);
        scene.addChild(tg);

        // After this the graph is live, so later changes are limited to what the capabilities
        // above allow.
        u.addBranchGraph(scene);

        // Position the viewer above and behind the origin, looking at it
        ViewingPlatform ourView = u.getViewingPlatform();
        Transform3D locator = new Transform3D();
        locator.setTranslation(new Vector3f(0.0f, 20.0f, -20.0f));
        // lookAt sets the whole matrix as a view transform from the eye at (0,40,-40), above the
        // origin on the negative-z side, toward the origin. invert turns it into the
        // platform-to-world transform the view platform expects.
        locator.lookAt(new Point3d(0.0, 40.0, -40.0), new Point3d(0.0, 0.0, 0.0),
                new Vector3d(0.0, 1.0, 0.0));
        locator.invert();      
        ourView.getViewPlatformTransform().setTransform(locator);
        // Strips lie up to hundreds of units along z, so the back clip distance is pushed out to
        // match the bounds.
        canvas3d.getView().setBackClipDistance(10000.0);
        if (antiAlias) canvas3d.getView().setSceneAntialiasingEnable(true);

        // Mouse orbiting moves the view platform, not tg. Picking still works because
        // getImagePlateToVworld includes the view transform.
        OrbitBehavior orbitBehavior = new OrbitBehavior(canvas3d);
        orbitBehavior.setSchedulingBounds(bounds);

        ourView.setViewPlatformBehavior(orbitBehavior);

        topPanel.setBackground(back3dcol);
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(canvas3d, c);

        topPanel.add(canvas3d);

        add(topPanel);

        // Create the control panel
        // This includes the KP and DCC positions
        // and the display controls
        Insets btnMargin = new Insets(0, -4, 0, -4);

        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;

        controlPanel = new JPanel();
        controlPanel.setLayout(gridBag);

        gridBag.setConstraints(controlPanel, c);

        // KP
        c.gridwidth = 1;
        JLabel kpLabel = new JLabel(" KP ");
        gridBag.setConstraints(kpLabel, c);
        controlPanel.add(kpLabel);
        // The placeholder text sets the initial field width; the fields are read-only and
        // mouseMoved fills them.
        kpText = new JTextField("0000.000");
        kpText.setEditable(false);
        gridBag.setConstraints(kpText, c);
        controlPanel.add(kpText);

        // DCC
        c.gridwidth = 1;
        JLabel dccLabel = new JLabel(" DCC ");
        gridBag.setConstraints(dccLabel, c);
        controlPanel.add(dccLabel);
        dccText = new JTextField("000.00");
        dccText.setEditable(false);
        gridBag.setConstraints(dccText, c);
        controlPanel.add(dccText);

        JLabel spacerLabel2 = new JLabel("      ");
        gridBag.setConstraints(spacerLabel2, c);
        controlPanel.add(spacerLabel2);

        // Rotate left, Home and rotate right
        c.weightx = 1.0;
        Icon leftIcon = new ImageIcon(dvCore.codebase + "system/rotac.gif");
        leftBtn = new JButton("");
        leftBtn.setMargin(btnMargin);
        leftBtn.addActionListener(this);
        leftBtn.setIcon(leftIcon);
        gridBag.setConstraints(leftBtn, c);
        controlPanel.add(leftBtn);

        Icon iconHome = new ImageIcon(dvCore.codebase + "system/home.gif");
        normBtn = new JButton("");
        normBtn.setMargin(btnMargin);
        normBtn.addActionListener(this);
        normBtn.setIcon(iconHome);
        gridBag.setConstraints(normBtn, c);

        controlPanel.add(normBtn);

        Icon rightIcon = new ImageIcon(dvCore.codebase + "system/rotcl.gif");
        rightBtn = new JButton("");
        rightBtn.setMargin(btnMargin);
        rightBtn.addActionListener(this);
        rightBtn.setIcon(rightIcon);
        gridBag.setConstraints(rightBtn, c);
        controlPanel.add(rightBtn);

        // Add a spacer
        c.weightx = 40.0;
        JLabel spacerLabel = new JLabel(" ");
        gridBag.setConstraints(spacerLabel, c);
        controlPanel.add(spacerLabel);

        //Create a Grab button and place it at the far right
        grabBtn = new JButton("Grab");
        grabBtn.setMargin(btnMargin);
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(grabBtn, c);

        grabBtn.addActionListener(this);
        controlPanel.add(grabBtn);

        add(controlPanel);


        // Release references when the window is closing
        this.addWindowListener(
                new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent we) {
                        if (u != null) {
                            u.cleanup();
                        }
                        scene = null;

                        u = null;
                        xps = null;

                        System.gc();
                    }
                });
    }

    /**
     * Builds a new compiled subgraph around the snapped profile. Scene x is point x/100, y is
     * -point y/100 shifted by the profile's top_depth difference from the snapped profile, and z
     * is -(kp - centreKP)*1000, so the snapped profile sits at z=0 and higher KPs lie toward -z.
     */
    private BranchGroup createSceneGraph() {

        // Construct the sub-scene group
        Color3f seabedColour = new Color3f(0.42f, 0.38f, 0.26f);
        Color3f highColour = new Color3f(0.55f, 0.52f, 0.41f);
        Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f alColour = new Color3f(0.4f, 0.4f, 0.47f);
        Color3f pipeColour = new Color3f(0.6f, 0.6f, 0.6f);
        Color3f highPipeColour = new Color3f(0.7f, 0.7f, 0.7f);
        Color3f msbColour = new Color3f(0.0f, 0.9f, 0.0f);
        Color3f trenchColour = new Color3f(0.9f, 0.0f, 0.0f);
        Color3f profileColour = new Color3f(0.95f, 0.95f, 0.0f);

        // Upper limit on how many profiles the window may reach on each side of the snapped one.
        int profilesToDisplay = 200;

        BranchGroup objRoot = new BranchGroup();

        Background background3D = new Background();
        background3D.setApplicationBounds(bounds);

        background3D.setColor(back3Dcol);

        objRoot.addChild(background3D);

        Appearance appSeabed = new Appearance();
        appSeabed.setMaterial(new Material(seabedColour, black,
                highColour, highColour, 50.0f));

        // The seabed and pipe get lit Materials. The line appearances carry only flat
        // ColoringAttributes, so lines draw in fixed colours.
        Appearance appPipe = new Appearance();
        appPipe.setMaterial(new Material(pipeColour, black,
                highPipeColour, highPipeColour, 70.0f));

        Appearance appMSB = new Appearance();
        ColoringAttributes ca = new ColoringAttributes(msbColour, ColoringAttributes.SHADE_FLAT);
        appMSB.setColoringAttributes(ca);

        Appearance appTrench = new Appearance();
        ColoringAttributes ca2 = new ColoringAttributes(trenchColour, ColoringAttributes.SHADE_FLAT);
        appTrench.setColoringAttributes(ca2);

        Appearance appProfile = new Appearance();
        ColoringAttributes ca3 = new ColoringAttributes(profileColour, ColoringAttributes.SHADE_FLAT);
        appProfile.setColoringAttributes(ca3);

        PolygonAttributes pa = appSeabed.getPolygonAttributes();
        if (pa == null) {
            pa = new PolygonAttributes();
            appSeabed.setPolygonAttributes(pa);
        }

        // With culling off and normals flipped on back faces, the seabed stays visible and lit
        // when viewed from below.
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        AmbientLight aLgt = new AmbientLight(alColour);
        aLgt.setInfluencingBounds(bounds);
        objRoot.addChild(aLgt);

        Vector3f DirVec = new Vector3f(0.5f, -0.25f, 0.2f);
        DirectionalLight DirLig = new DirectionalLight(alColour, DirVec);
        DirLig.setInfluencingBounds(bounds);
        objRoot.addChild(DirLig);

        // Now draw out the surface.
        double centreDepth = xps.getProfile(snappedProfile).top_depth;
        double centreKP = xps.getProfile(snappedProfile).kp;
        int startXp = snappedProfile;
        double lastKP = xps.getProfile(snappedProfile).kp;

        // Back off by 'profilesToDisplay' profiles
        for (int p = snappedProfile; p >= 0; p--) {
            if (p <= (snappedProfile - profilesToDisplay)) {
                break;
            }
            if (Math.abs(lastKP - xps.getProfile(p).kp) < 0.01) {
                startXp--;
                lastKP = xps.getProfile(p).kp;
            } else {
                break;
            }
        }

        if (startXp < snappedProfile) {
            startXp++;
        }

        int endXp = snappedProfile;
        lastKP = xps.getProfile(snappedProfile).kp;
        // Forward by 'profilesToDisplay' profiles
        for (int p = snappedProfile; p <= xps.getSize() - 2; p++) {
            if (p >= (snappedProfile + profilesToDisplay)) {
                break;
            }
            if (Math.abs(lastKP - xps.getProfile(p).kp) < 0.01) {
                endXp++;
                lastKP = xps.getProfile(p).kp;
            } else {
                break;
            }
        }

        if (endXp > snappedProfile) {
            endXp--;
        }

        // Number of strips, each joining profiles xpNum and xpNum+1.
        int profs = endXp - startXp;

        // Each strip adds one line segment, so each array holds two vertices per strip.
        Point3f[] msblPts = new Point3f[profs * 2];
        Point3f[] msbrPts = new Point3f[profs * 2];
        Point3f[] tlPts = new Point3f[profs * 2];
        Point3f[] trPts = new Point3f[profs * 2];

        double minKP = xps.getProfile(startXp).kp;
        double maxKP = xps.getProfile(endXp).kp;

        for (int xpNum = startXp; xpNum < endXp; xpNum++) {
            xprofile prof1 = xps.getProfile(xpNum);
            xprofile prof2 = xps.getProfile(xpNum + 1);

            // Use the kp value in metres, relative to the snapped profile
            float prof1z = (float) (-(prof1.kp - centreKP) * 1000);
            float prof2z = (float) (-(prof2.kp - centreKP) * 1000);

            // Use the smaller of the two point counts
            int numPoints = prof1.points.length;

            if (prof2.points.length < numPoints) {
                numPoints = prof2.points.length;
            }

            Point3f[] row1 = new Point3f[numPoints];
            Point3f[] row2 = new Point3f[numPoints];

            // to avoid jumps in seabed when cags change remeber the last good value
            float lastGoodY1, lastGoodY2;

            // A first point with a value of 200 or more is not trusted as a seed, and the filter
            // starts from 0 instead.
            if (prof1.points[0][1] < 200) {
                lastGoodY1 = (float) (-prof1.points[0][1] / 100.0);
            } else {
                lastGoodY1 = 0.0f;
            }

            if (prof2.points[0][1] < 200) {
                lastGoodY2 = (float) (-prof2.points[0][1] / 100.0);
            } else {
                lastGoodY2 = 0.0f;
            }

            float x, y, z;

            for (int lp = 0; lp < numPoints; lp++) {
                x = (float) (prof1.points[lp][0] / 100.0);
                y = (float) (-prof1.points[lp][1] / 100.0);
                z = prof1z;   // The scene is centred on the zero position

                // to avoid jumps in seabed when cags change remeber the last good value
                if (Math.abs(y - lastGoodY1) < 2.0f) {
                    lastGoodY1 = y;
                } else {
                    y = lastGoodY1;
                }

                // Heights are relative to the snapped profile's depth. For example, with
                // centreDepth 50 and top_depth 51, every point drops by 1.
                y = (float) (y - (prof1.top_depth - centreDepth));   // The scene is centred on the snapped profile depth

                row1[lp] = new Point3f(x, y, z);

                x = (float) (prof2.points[lp][0] / 100.0);
                y = (float) (-prof2.points[lp][1] / 100.0);
                z = prof2z;

                if (Math.abs(y - lastGoodY2) < 2.0f) {
                    lastGoodY2 = y;
                } else {
                    y = lastGoodY2;
                }

                y = (float) (y - (prof2.top_depth - centreDepth));

                row2[lp] = new Point3f(x, y, z);
            }

            // Seabed surface between the two profile lines
            Shape3D shape = getShape(row2, row1);
            shape.setAppearance(appSeabed);

            objRoot.addChild(shape);

            // Place a cylinder to represent a pipe section between the two profile lines.
            float cylLength = (float) (Math.abs((prof1.kp - prof2.kp) * 1000.0) + 1.0);

            // Cylinder builds along Y, so rotX(pi/2) lays it along Z. Subtracting the slope angle
            // tilts it to follow the depth change. For example, depths 50 and 51 over a KP step of
            // 0.01 give atan(0.1) ≈ 0.0997, so the pitch is about 1.471.
            Cylinder cyl = new Cylinder((float) (diameter / 2.0), cylLength);
            cyl.setAppearance(appPipe);

            Transform3D t3d = new Transform3D();
            TransformGroup cylTransform = new TransformGroup(t3d);

            cylTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

            // Calculate angle between profile points
            double pitch = Math.PI / 2.0;   // default angle (for two points both at same KP

            // When the two KPs are equal the slope would divide by zero, so the piece stays level.
            if (prof2.kp != prof1.kp) {
                pitch -= Math.atan((prof2.top_depth - prof1.top_depth) / (1000.0 * (prof2.kp - prof1.kp)));
            }

            t3d.rotX(pitch);

            // Example: top depths 50 and 51, diameter 0.5 and centreDepth 50 give 0.5+0.25 = 0.75,
            // so the pipe centre sits at y = -0.75, midway between the two z values.
            double segmentDepth = (prof1.top_depth + prof2.top_depth) / 2.0 + diameter / 2.0 - centreDepth;

            t3d.setTranslation(new Vector3f(0.0f, -(float) segmentDepth, (prof1z + prof2z) / 2.0f));

            cylTransform.setTransform(t3d);
            cylTransform.addChild(cyl);

            objRoot.addChild(cylTransform);


            // Since we've already calculated the positions, add them to the MSB line arrays
            int lp = xpNum - startXp;

            // Raise the MSB and trench lines slightly above their positions
            msblPts[lp * 2] = new Point3f((float) (prof1.msbl.x / 100.0), (float) (prof1.msbl.y / 100.0 + 0.02 - (prof1.top_depth - centreDepth)), prof1z);
            msbrPts[lp * 2] = new Point3f((float) (prof1.msbr.x / 100.0), (float) (prof1.msbr.y / 100.0 + 0.02 - (prof1.top_depth - centreDepth)), prof1z);
            tlPts[lp * 2] = new Point3f((float) (prof1.botl.x / 100.0), (float) (prof1.botl.y / 100.0 + 0.2 - (prof1.top_depth - centreDepth)), prof1z);
            trPts[lp * 2] = new Point3f((float) (prof1.botr.x / 100.0), (float) (prof1.botr.y / 100.0 + 0.2 - (prof1.top_depth - centreDepth)), prof1z);

            msblPts[lp * 2 + 1] = new Point3f((float) (prof2.msbl.x / 100.0), (float) (prof2.msbl.y / 100.0 + 0.02 - (prof2.top_depth - centreDepth)), prof2z);
            msbrPts[lp * 2 + 1] = new Point3f((float) (prof2.msbr.x / 100.0), (float) (prof2.msbr.y / 100.0 + 0.02 - (prof2.top_depth - centreDepth)), prof2z);
            tlPts[lp * 2 + 1] = new Point3f((float) (prof2.botl.x / 100.0), (float) (prof2.botl.y / 100.0 + 0.2 - (prof2.top_depth - centreDepth)), prof2z);
            trPts[lp * 2 + 1] = new Point3f((float) (prof2.botr.x / 100.0), (float) (prof2.botr.y / 100.0 + 0.2 - (prof2.top_depth - centreDepth)), prof2z);
        }

        // Draw a line for the snapped to profile along the middle of the visible surface
        xprofile prof1 = xps.getProfile(snappedProfile);

        // One segment is stored per pair of neighbouring points, so n points give n-1 segments and
        // 2(n-1) vertices.
        int profPtsSize = prof1.points.length - 1;

        Point3f[] profPts = new Point3f[profPtsSize * 2];

        // to avoid jumps in seabed when cags change remeber the last good value
        float y;
        // The seed comes from the first point unfiltered; later values of 1500 or more reuse the
        // last accepted height.
        float lastGoodY1 = (float) (-prof1.points[0][1] / 100.0 + 0.15);

        for (int pt = 0; pt < profPtsSize; pt++) {
            if (prof1.points[pt][1] < 1500) {
                lastGoodY1 = y = (float) (-prof1.points[pt][1] / 100.0 + 0.15);
            } else {
                y = lastGoodY1;
            }

            profPts[pt * 2] = new Point3f((float) (prof1.points[pt][0] / 100.0),
                    y, 0.0f);

            if (prof1.points[pt + 1][1] < 1500) {
                lastGoodY1 = y = (float) (-prof1.points[pt + 1][1] / 100.0 + 0.15);
            } else {
                y = lastGoodY1;
            }

            profPts[pt * 2 + 1] = new Point3f((float) (prof1.points[pt + 1][0] / 100.0),
                    y, 0.0f);
        }

        // LineArray draws each vertex pair as a separate segment, which is why every segment
        // stores both ends.
        LineArray msblLine = new LineArray(profs * 2, LineArray.COORDINATES);
        LineArray msbrLine = new LineArray(profs * 2, LineArray.COORDINATES);
        LineArray tlLine = new LineArray(profs * 2, LineArray.COORDINATES);
        LineArray trLine = new LineArray(profs * 2, LineArray.COORDINATES);
        LineArray profLine = new LineArray(profPtsSize * 2, LineArray.COORDINATES);

        msblLine.setCoordinates(0, msblPts);
        msbrLine.setCoordinates(0, msbrPts);
        tlLine.setCoordinates(0, tlPts);
        trLine.setCoordinates(0, trPts);

        // The profile points are raised by 0.15m to sit on the seabed surface
        profLine.setCoordinates(0, profPts);

        Shape3D profileShape = new Shape3D(profLine, appProfile);
        objRoot.addChild(profileShape);

        Shape3D msblShape = new Shape3D(msblLine, appMSB);
        Shape3D msbrShape = new Shape3D(msbrLine, appMSB);
        Shape3D tlShape = new Shape3D(tlLine, appTrench);
        Shape3D trShape = new Shape3D(trLine, appTrench);

        objRoot.addChild(msblShape);
        objRoot.addChild(msbrShape);
        objRoot.addChild(tlShape);
        objRoot.addChild(trShape);

        // Add metre lines
        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);

        // A 0.01-deep extrusion keeps the text nearly flat.
        FontExtrusion fontEx = new FontExtrusion(
                new Line2D.Double(0.0, 0.0, 0.01, 0.0));

        Font f = new Font("sansserif", 12, 0);
        // deriveFont(1.3f) sets the glyph size to 1.3, which becomes its height in scene units.
        Font3D f3d = new Font3D(f.deriveFont(1.3f),
                fontEx);

        prof1 = xps.getProfile(snappedProfile);

        int midPoint = prof1.points.length / 2;
        // The snapped profile's KP label floats 1.5 above the middle point's height, at x=-2 and
        // z=0.
        float midHeight = (float) (-prof1.points[midPoint][1] / 100.0 + 0.05);

        Text3D kpText = new Text3D(f3d, form.format(prof1.kp),
                new Point3f(-2.0f, midHeight + 1.5f, 0.0f));
        Shape3D textShape = new Shape3D(kpText, appProfile);

        Transform3D t3dText = new Transform3D();
        TransformGroup textTransform = new TransformGroup(t3dText);

        textTransform.addChild(textShape);
        objRoot.addChild(textTransform);

        // Add metre ticks along the profile
        LineArray kpLine = new LineArray(2, LineArray.COORDINATES);
        Point3f[] kpPts = new Point3f[2];

        // The KP axis runs along x=20 over the full displayed KP range, using the same z mapping
        // as the strips.
        kpPts[0] = new Point3f(20.0f, 0.0f, (float) (-(minKP-centreKP) * 1000.0));
        kpPts[1] = new Point3f(20.0f, 0.0f, (float) (-(maxKP-centreKP) * 1000.0));
        kpLine.setCoordinates(0, kpPts);
        Shape3D kpShape = new Shape3D(kpLine, appProfile);
        objRoot.addChild(kpShape);

        // One slot per 0.01 of KP. For example, 12.30 to 12.40 gives 11 slots, and the loop then
        // fills 10 ticks from 12300 to 12390.
        int numTicks = (int) (1 + (maxKP - minKP) * 100);
        Shape3D[] tickShape = new Shape3D[numTicks];

        int ticks = 0;
        float kpVal = 0.0f;

        // The loop steps in whole metres, drawing a tick every 10 and a label every 20. Every
        // multiple of 20 is also a multiple of 10, so kpVal has already been updated for this
        // metre when the label uses it. For example, metre 12340 with centreKP 12.345 gives kpVal
        // -5, z 5 and the label "12.340".
        for (int metres = (int) (minKP * 1000.0); metres < (int) (maxKP * 1000.0); metres++) {
            if (metres % 10 == 0) {
                kpVal = (float) (metres - centreKP * 1000.0);
                kpPts[0] = new Point3f(20.0f, 0.0f, -kpVal);
                kpPts[1] = new Point3f(19.0f, 0.0f, -kpVal);
                kpLine = new LineArray(2, LineArray.COORDINATES);
                kpLine.setCoordinates(0, kpPts);

                tickShape[ticks] = new Shape3D(kpLine, appProfile);
                objRoot.addChild(tickShape[ticks]);

                ticks++;
            }

            // Add KP values as well at 20m intervals
            if (metres % 20 == 0) {
                Text3D kpLabelText = new Text3D(f3d, form.format((float) (metres / 1000.0)),
                        new Point3f(19.0f, 0.0f, -kpVal));
                
                Shape3D textLabelShape = new Shape3D(kpLabelText, appProfile);

                Transform3D t3dLabelText = new Transform3D();

                TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);

                textLabelTransform.addChild(textLabelShape);
                objRoot.addChild(textLabelTransform);
            }
        }

        // ALLOW_DETACH must be set before compile, or mouseClicked could not detach this group
        // later.
        objRoot.setCapability(BranchGroup.ALLOW_DETACH);

        objRoot.compile();

        return objRoot;
    }

    /**
     * Interleaves row1[n] and row2[n] into one strip, so n points make 2n vertices and 2n-2
     * triangles. The length comes from row1, so row2 must be at least as long. NormalGenerator
     * computes normals from the triangles, and the resulting geometry replaces the strip on the
     * shape.
     */
    private Shape3D getShape(Point3f[] row1, Point3f[] row2) {
        int points = row1.length;
        int vertices = 2 * points;
        TriangleStripArray tria = new TriangleStripArray(vertices,
                GeometryArray.COORDINATES | GeometryArray.NORMALS,
                new int[]{vertices});
        int n = 0;

        for (n = 0; n < points; n++) {
            tria.setCoordinate(n * 2, row1[n]);
            tria.setCoordinate(n * 2 + 1, row2[n]);
        }

        GeometryInfo geometryInfo = new GeometryInfo(tria);
        NormalGenerator normalGenerator = new NormalGenerator();
        normalGenerator.generateNormals(geometryInfo);

        Shape3D myShape3D = new Shape3D(tria);
        myShape3D.setGeometry(geometryInfo.getGeometryArray());

        return myShape3D;
    }

    /**
     * The position is computed for any button, but only the left button acts. snappedProfile must
     * be updated before createSceneGraph reads it, and the new group goes under tg so the current
     * rotation is kept.
     */
    public void mouseClicked(MouseEvent e) {
        // Snap to the clicked profile
        position3d posn = getKPfromMousePosn(e.getX(), e.getY());

        if(e.getButton() == MouseEvent.BUTTON1) {
            snappedProfile = xps.getByKP(posn.kp);

            if(xpScene != null)
                xpScene.detach();

            xpScene = createSceneGraph();

            tg.addChild(xpScene);
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Turns eye and pixel into virtual-world points, casts a ray through them onto the square y=0
     * plane spanning ±10000, and maps the hit back into scene coordinates.
     */
    private position3d getKPfromMousePosn(int x, int y) {
        // If no xps are loaded we can't do anything anyway so escape
        if (xps == null) {
            return new position3d();
        }

        Point3d eyePosn = new Point3d();

        canvas3d.getCenterEyeInImagePlate(eyePosn);

        Point3d mousePosn = new Point3d();

        canvas3d.getPixelLocationInImagePlate(x, y, mousePosn);

        Transform3D motion = new Transform3D();

        canvas3d.getImagePlateToVworld(motion);
        motion.transform(eyePosn);
        motion.transform(mousePosn);

        Vector3d mouseVec = new Vector3d();

        mouseVec.sub(mousePosn, eyePosn);
        mouseVec.normalize();

        // Create the bounding plane
        Point3d[] coords = new Point3d[]{new Point3d(-10000.0, 0, -10000),
                    new Point3d(10000.0, 0, -10000),
                    new Point3d(10000.0, 0, 10000),
                    new Point3d(-10000.0, 0, 10000)
                };
        PickRay ray = new PickRay(eyePosn, mouseVec);

        double[] dist = new double[1];

        Intersect.rayAndQuad(ray, coords, 0, dist);

        mousePosn.scaleAdd(dist[0], mouseVec, eyePosn);

        // Correct for the current rotation about the y-axis
        Transform3D yRot = new Transform3D();
        // Undoes the button rotation of tg so the hit point lines up with createSceneGraph's
        // coordinates.
        yRot.rotY(-rotAngle);

        yRot.transform(mousePosn);

        position3d posn = new position3d();

        xprofile xp = xps.getProfile(snappedProfile);

        if (xp != null) {
            // Inverts z = -(kp - centreKP)*1000. For example, z = -5 gives the snapped KP plus
            // 0.005.
            posn.kp = xp.kp - mousePosn.z / 1000.0;
        } else {
            posn.kp = 0.0;
        }

        posn.dcc = mousePosn.x;

        return posn;
    }

    public void actionPerformed(ActionEvent evt) {
        // Grab screen button
        if (evt.getSource() == grabBtn) {
            try {
                // Captures the screen area covered by the frame and writes it as a JPEG; any
                // failure is reported in a dialog.
                String filename = dvCore.getGrabName();
                Robot robot = new Robot();
                BufferedImage bi = robot.createScreenCapture(new Rectangle(getLocation().x,
                        getLocation().y,
                        getWidth(),
                        getHeight()));     // Capture the window only

                ImageIO.write(bi, "jpg", new File(filename));
                JOptionPane.showMessageDialog(this, "Screen grab saved on Desktop.",
                        "DataVerse", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Screen grab failed: " + e.getMessage(),
                        "DataVerse", JOptionPane.ERROR_MESSAGE);
            }
        }

        // Rotate left
        if (evt.getSource() == leftBtn) {

            Transform3D sceneTrans = new Transform3D();
            tg.getTransform(sceneTrans);

            Transform3D yRot = new Transform3D();
            // 10 degrees is about 0.1745 rad. Post-multiplying rotates in tg's own frame, and
            // rotAngle is changed by the same amount so picking stays consistent.
            yRot.rotY((10.0 / 180.0) * Math.PI);

            rotAngle += (10.0 / 180.0) * Math.PI;

            sceneTrans.mul(yRot);
            tg.setTransform(sceneTrans);
        }

        // Rotate right
        if (evt.getSource() == rightBtn) {
            Transform3D sceneTrans = new Transform3D();
            tg.getTransform(sceneTrans);

            Transform3D yRot = new Transform3D();
            yRot.rotY((-10.0 / 180.0) * Math.PI);

            rotAngle -= (10.0 / 180.0) * Math.PI;

            sceneTrans.mul(yRot);
            tg.setTransform(sceneTrans);
        }

        // Home button
        // Reset the viewpoint
        if (evt.getSource() == normBtn) {
        // The current transform is read, but lookAt overwrites it with an eye at (0,50,-50). tg
        // and rotAngle are left unchanged.
        ViewingPlatform ourView = u.getViewingPlatform();
        Transform3D locator = new Transform3D();
        ourView.getViewPlatformTransform().getTransform(locator);
        locator.lookAt(new Point3d(0.0, 50.0, -50.0), new Point3d(0.0, 0.0, 0.0),
                new Vector3d(0.0, 1.0, 0.0));
        locator.invert();      
        ourView.getViewPlatformTransform().setTransform(locator);
        }
    }

    // Required for implementation of interface
    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Runs on every pointer move. The same formatter shows KP to 3 decimals, then DCC to 2
     * decimals.
     */
    public void mouseMoved(MouseEvent e) {
        position3d posn = getKPfromMousePosn(e.getX(), e.getY());

        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);

        kpText.setText(form.format(posn.kp));

        form.setMinimumFractionDigits(2);
        form.setMaximumFractionDigits(2);
        dccText.setText(form.format(posn.dcc));
    }
}
