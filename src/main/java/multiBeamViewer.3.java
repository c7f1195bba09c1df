import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import data.OSmap;
import data.dataSheet;
import data.dsList;
import data.event;
import data.googleMap;
import data.multibeam;
import data.xprofileList;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.io.File;
import java.util.Vector;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.LinearFog;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.dvCore;

/**
 * A Java 3D viewer for multibeam point data, with optional comparison, structures, pipelines and
 * wall textures.
 */
public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener
{
  private BoundingSphere bounds; // used for lights etc
  private static final Color3f back3Dcol = new Color3f(0.017f, 0.267f, 0.408f);			// Standard DataVerse dark blue.

  private Canvas3D canvas3d;
  private Font3D font3D;
  private BranchGroup objRoot;
  private BranchGroup scene = null;
  private TransformGroup tg = null;
  private BranchGroup overlayGroup = null;
  private BranchGroup pipeGroup =  null;
  private BranchGroup navGroup = null;
  private SimpleUniverse u;
  private Transform3D initialTransform = null;

  private static Color3f alColour;
  private static Appearance appSea;

  private	JCheckBox	solidModelChk;

  private multibeam[] mbeamData;
  private int activeSet = 0;       // The set of data we're dealing with - 0 1 or 2 and it can change.
  private double de = 0, dn = 0, dangle = 0;       // The transformation values between site0 and site1

  private boolean	comparisonMode = false;		// Whether to load dual sets of data.
  private boolean primaryFirst = true;   // Whether the primary set is used as the base of the comparison.
  private boolean	showPipe = false;		// Whether to display pipeline for context.
  private boolean	zJumps = true;			  // Whether to have ZJumped data - 3D only.
  private boolean	showScale = true;  // Turn this to false to switch off the height scale.
  private boolean showTextures = false;  // Whether to show the wall textures.
  private boolean	isTerrain = false;	// Whether the data is terrain.
  private boolean	mapLoading = false;   // Whether a map is being loaded; forces false colour.
  private boolean init3Ddone = false;

  private double centreE, centreN;		     // The Eastings and Northings of the centre of the map.
  private Point3f lastMarker = null;
  private double sizeM = 20.0;	 // The size in metres - the dimension being width. This is the initial value, but may be altered to see more detail.

  private String	asset;                 // The Asset code of the object for which we wish to view surveys.
  private String	mbeamTable;				  // The table of specific multibeam data we wish to view.
  private String	mbeamTable2;			  // The table of specific multibeam data we wish to view for comparison.
  private Vector<xprofileList>	xps;	  // The list of Xprofile data to plot as pipelines.
  private Vector<event> structEvents;   // The list of structure events to display.
  private	Vector<BranchGroup> structures;	// A vector of pre-loaded structures.
  private	Vector<model3D> models;	     // A vector of pre-loaded or decoded models.
  private dsList dshList;
  private OSmap osMap = null;
  private googleMap GoogleMap = null;
  private LinearFog	fog = null;     // To fade out the images a long way below the surface. Null if no images onscreen.
  private multibeam.displayModes displayMode = multibeam.displayModes.FalseColour;

  /*
  * A class to hold a model and its name together so it can be cloned as needed.
  */
  private class model3D
  {
    public BranchGroup shape;
    public String name;

    /*
    * Constructor, a model and its name.
    */
    public model3D(BranchGroup shp, String nm)
    {
      shape = shp;
      name = nm;
    }
  }

  /*****************************************************************************************************************
  *
  * This sets up the 3D shapes and background etc. Needs to be called only once.
  */
  private void init3D()
  {
    // This must run once, after tg exists, since tg is used here without being created.
    u = new SimpleUniverse(canvas3d);
    scene = new BranchGroup();
    scene.setCapability(BranchGroup.ALLOW_DETACH);
    scene.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

    FontExtrusion fontEx = new FontExtrusion(new Line2D.Double(0.0, 0.0, 0.01, 0.0));
    Font baseFont = new Font("sansserif", 8, 0);
    font3D = new Font3D(baseFont.deriveFont(1.0f), fontEx);

    Background background3D = new Background();
    background3D.setApplicationBounds(bounds);
    background3D.setColor(back3Dcol);
    scene.addChild(background3D);

    AmbientLight ambientLight = new AmbientLight(alColour);
    ambientLight.setInfluencingBounds(bounds);
    scene.addChild(ambientLight);

    Vector3f dirVec = new Vector3f(0.5f, -0.25f, 0.2f);
    DirectionalLight dirLight = new DirectionalLight(alColour, dirVec);
    dirLight.setInfluencingBounds(bounds);
    scene.addChild(dirLight);
    createPipeGroup();

    tg.addChild(createSceneGraph());

    scene.addChild(tg);
    u.addBranchGraph(scene);

    ViewingPlatform ourView = u.getViewingPlatform();

    // The large back clip distance keeps distant survey geometry from being clipped.
    canvas3d.getView().setBackClipDistance(100000);

    Transform3D locator = new Transform3D();
    locator.setTranslation(new Vector3f(0.0f, 20f, -20f));
    // With the default sizeM of 20 the eye sits at (0, 40, -40) looking at the origin with Y up.
    // The result is inverted because lookAt gives a view matrix while the platform needs the eye's
    // placement.
    locator.lookAt(new Point3d(0, 2.0 * sizeM, -2.0 * sizeM), new Point3d(0, 0, 0), new Vector3d(0, 1.0, 0));
    locator.invert();
    ourView.getViewPlatformTransform().setTransform(locator);

    OrbitBehavior orbit = new OrbitBehavior(canvas3d);
    orbit.setSchedulingBounds(bounds);
    // Zoom and pan scale with sizeM / 20, so they are unchanged at 20 and doubled at 40.
    orbit.setZoomFactor(orbit.getZoomFactor() * sizeM / 20.0);
    orbit.setTransFactors(orbit.getTransXFactor() * sizeM / 20.0, orbit.getTransXFactor() * sizeM / 20.0);
    ourView.setViewPlatformBehavior(orbit);

    TransformGroup tgrp = ourView.getViewPlatformTransform();
    initialTransform = new Transform3D();
    // This is kept so the view can be put back to its starting position.
    tgrp.getTransform(initialTransform);  // Store initial location.

    init3Ddone = true;  // Done this activity at least once.
  }

  /***************************************************************************************************************
  *
  * Adds a texture to the appearance given.
  */
  private void loadTexture(Appearance app, String fname)
  {
    // When the file under codebase "system/" is missing, the appearance is left untouched.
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
    boolean isBinary;	// Whether the data is in binary format.

    // Slot 0 is the primary set, slot 1 the comparison set, and slot 2 the set built from both.
    // Slot 2 must be filled before makeComparisonSet runs.
    mbeamData = new multibeam[3];
    mbeamData[0] = new multibeam(asset, mbeamTable, sizeM, centreE, centreN);
    isBinary = mbeamData[0].isBinaryFile();
    if (!isBinary)
      mbeamData[0].loadPointCloud();			// Load the old format of the data.
    else
    {  // New binary format, so load the binary file.
      String mbeamPath = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, mbeamData[0].getYear(), mbeamData[0].getTablename(), false);
      // The "blueview_" prefix is matched without regard to case.
      if (mbeamTable.toLowerCase().startsWith("blueview_"))
        mbeamData[0].loadBlueView(mbeamPath);
      else 
      {
        // Only the presence of exclusions.csv in the asset's event directory decides the fake load
        // for the primary set. The comparison set never uses it.
        File exclusionFile = new File(dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, "", false) + "exclusions.csv");
        boolean fakeIt = exclusionFile.exists();
        int pointsLoaded = mbeamData[0].loadBinaryPointCloud(mbeamPath, fakeIt);     // Use a fake binary point cloud if exclusions exist.
        // -1 means more than getMaxPoints() points were found. The frame is disposed and every
        // later loading step is skipped.
        if(pointsLoaded ==-1) {                                    // Catch case where too many points found.        
          JOptionPane.showMessageDialog(this, "Error, more than " + mbeamData[0].getMaxPoints()
            + " points found. Try selecting a smaller area.", "DataVerse", JOptionPane.ERROR_MESSAGE);
          this.dispose();
          return;                                                  // Bailout now.
        }
      }
    }

    if (zJumps)
      mbeamData[activeSet].setDepthJump(300.0);   // Use this to force ZJumps.
    else
      mbeamData[activeSet].setDepthJump(0.18);             // Use this to force no ZJumps.

    // With zero points the error is shown but loading continues. Exclusions and divots are applied
    // only to loaded points, and exclusions go before divots.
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

    // Colour data replaces the FalseColour default.
    if (mbeamData[0].getHasColour())   // Colour data so use it as default.
      displayMode = multibeam.displayModes.DataColour;

    // Comparison mode is switched on only by a second table name.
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
        mbeamData[activeSet].setDepthJump(300.0);   // Use this to force ZJumps.
      else
        mbeamData[activeSet].setDepthJump(0.18);             // Use this to force no ZJumps.
    }
    // Terrain status is taken from the primary set alone.
    isTerrain = mbeamData[0].getIsTerrain();
  }

  /***************************************************************************************************************
  * 
  * Create the comparison set of data, using both of the others.
  * 
  */
  private void makeComparisonSet()
  {
    // The order passed decides which set is the base, and de, dn and dangle move one site onto the
    // other.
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
    // The bar reaches 2 beyond half the depth range. With depths from 10 to 30 this gives 2 + 20 /
    // 2 = 12.
    float barDepth = (float) (2.0 + (mbeamData[activeSet].getMaxDepth() - mbeamData[activeSet].getMinDepth()) / 2.0);
    objRoot = null;
    System.gc();
    objRoot = new BranchGroup();
    objRoot.setCapability(BranchGroup.ALLOW_DETACH);
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

    lastMarker = null;
    // Because these are cleared here, the pipe and scale groups are rebuilt on every call. The
    // event nav is rebuilt right after.
    overlayGroup = null;      // Destroy what was made previously.
    pipeGroup = null;      // Destroy what was made previously.
    navGroup = null;

    createEventNav();		  // Create the nav line for the Events.
    if (mbeamData[activeSet].getPointsFound() > 0)
    {
      if (solidModelChk.isSelected())
      {  // Show in a solid Model.
        multibeam.displayModes mode = displayMode;
        // The map override applies only to the solid model. Point mode always uses displayMode.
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

    // BlueView data always gets the scale bar, even with showScale off. With no points the bar is
    // drawn flat.
    if(showScale || mbeamData[activeSet].getIsBlueview()) 
    {	if (overlayGroup == null) 
      {	if (mbeamData[activeSet].numPoints() > 0)
        createScaleBar(barDepth);	    // Make and display the scale bar.
      else
        createScaleBar(0.0f);		          // No data, display a flat bar.
      }
      objRoot.addChild(overlayGroup);
    }

    createEventFlags(barDepth);	            // Create a flag at each survey event.
    if(showTextures)
      createTextures(barDepth);               // Create the wall textures.

    // Add the structures. Load only what's needed.
    if (structEvents != null) 
    {
      for (int lp = 0; lp < structEvents.size(); lp++) 
      {
        event evt = structEvents.elementAt(lp);
        // East is centre minus event while north is event minus centre. With centre 1000 and event
        // 1005 this gives -5 east. Only events within sizeM of the centre on both axes are drawn,
        // which is a square of side 2 * sizeM.
        double evtE = centreE - evt.e;          // The offsets.
        double evtN = evt.n - centreN;
        if (Math.abs(evtE) < sizeM && Math.abs(evtN) < sizeM) 
        { 
          double depth = getAnyDepth(evt.e, evt.n);
          // Depths below -1000 mean no data was found. The structure is then placed one unit above
          // the bar depth.
          if (depth < -1000.0)
            depth = barDepth - 1.0f;
          
          // A non-zero bathy always wins over the looked-up depth.
          if (evt.bathy != 0 )    // Overriding manually created events to get exactly the right bathy.
            depth = evt.bathy;

          BranchGroup structGroup = null;
          BranchGroup shape = null;
          Bounds bounds = null;
          try
          {
            // The cache is read at the same index as the event. When there is no entry, the
            // exception falls through to building the structure.
            structGroup = structures.elementAt(lp);
          }
          catch (Exception ex)
          { 
            try 
            {
              String dshName = "";
              Double heading = 0.0, depthOffset = 0.0;
              // This year is used when no item contains "dsh", and the datasheet name then stays
              // empty.
              Integer year = 2018;   // A default.
              // The comment text is read from character 11 on and split on "; " in any order.
              // "xx19.dsh" gives year 2019 from the two digits before ".dsh", "HDG 45" gives 45
              // from index 4, and "DEPTH 2.5" gives 2.5 from index 6. A malformed item throws into
              // the outer catch.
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
              // Only datasheets marked as 3D screens produce a shape and get cached. Otherwise the
              // group stays empty and is not stored.
              if (dsh != null && dsh.is3DScreen()) 
              {            
                // Find out if it's been loaded previously.
                model3D model = findShape(dsh.picname);    
                // Models are looked up by picture name so one file can serve several events.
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
                  
                  try {
                  if (modelShape != null) 
                  {
                    // The clone is needed because a scene-graph node can have only one parent, so
                    // a shared model is never attached directly. Passing false keeps node
                    // components shared rather than duplicated.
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
                t3d.rotX(-Math.PI / 2);		// Bring Z to the vertical where Y usually is.
                
                // TODO check if this is the actual heading of the structure. 
                temp.rotZ(-heading * Math.PI / 180.0);     // Left-rotate if need be.
                // The product is rotX followed by rotZ, so the heading turns the model about its
                // own Z axis before that axis is brought vertical. The heading is in degrees, so
                // 90 becomes -PI/2 here.
                t3d.mul(temp);	 
                
			          bounds = shape.getBounds();
			          BoundingBox bb = new BoundingBox(bounds);
			          Point3d pt = new Point3d();
			          bb.getLower(pt);  // Load the lower coordinates.
			          // The bounds come from the untransformed model, where Z is still up, so
			          // subtracting the lower Z rests the model's base on the seabed depth. With
			          // first depth 0, seabed depth 30, lower Z -2 and no DEPTH offset, dZ = 0 -
			          // 30 + 2 - 0 = -28.
			          double dZ = mbeamData[activeSet].getFirstDepth() - depth - pt.z - depthOffset;  // Sometimes the object is below.                                
                t3d.setTranslation(new Vector3f((float) evtE, (float) dZ, (float) evtN));  // Translate as a whole.
				        shapeTransform.setTransform(t3d);
				        shapeTransform.addChild(shape);
				        structGroup.addChild(shapeTransform);
                
				        // Now check if we're half out of the water and need a cylinder.
				        bb.getUpper(pt);  // Load the upper coordinates.
			          // The cylinder is added only when the model's top reaches above the first
			          // depth plus the DEPTH offset. It is a 15-radius, 0.05-high disc drawn at
			          // the first depth.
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
                structures.addElement(structGroup);  // Keep a reference.
              }
            }
            catch (Exception ex2)
            {
              // Any parse or load failure still yields an empty group, so the loop goes on with
              // the next event.
              structGroup = new BranchGroup();
              structGroup.setCapability(BranchGroup.ALLOW_DETACH);
              structGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
              dvCore.logger.severe("Error loading " + evt.comments);
              ex2.printStackTrace();   // debug purposes only.
            }
          }
          // Structures go under tg rather than objRoot.
          if (structGroup != null)
            tg.addChild(structGroup);                    // Add it to the view.     
        }
      }
    }

	  objRoot.setCapability(BranchGroup.ALLOW_DETACH);

	  if (showTextures) 
    {   // Apply fog, so distant / deep images fade out.
      // Fog ramps in from distance 150 to full at 900. Its colour and distances can be changed
      // after compile.
      fog = new LinearFog();
      fog.setColor(alColour);
      fog.setFrontDistance(150.0);
      fog.setBackDistance(900.0);
      fog.setCapability(LinearFog.ALLOW_COLOR_WRITE);
      fog.setCapability(LinearFog.ALLOW_DISTANCE_WRITE);
      fog.setInfluencingBounds(this.bounds);
      objRoot.addChild(fog);
	  }

    // After compile, only the capabilities set above allow further changes.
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
    // Values below -1000 mean not found. The method tries 10 east, then south, north and west, and
    // returns the first hit or the last sentinel.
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
}
