import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;
import data.dataFile;
import data.dataFileList;
import data.ecode;
import data.event;
import data.eventList;
import data.models3D;
import data.multibeam;
import data.xprofile;
import data.xprofileList;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import utils.dvCore;

public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener
{

	private Canvas3D canvas3d;
	private TransformGroup tg = null;
	private BranchGroup pipeGroup = null;
	private SimpleUniverse u;
	private Transform3D initialTransform = null;                  // So we can reset view to original position
	private static Appearance appPipe;
	private JTextField minDepthTxt, maxDepthTxt;
	private JTextField deTxt,dnTxt,dangleTxt;
	private JComboBox setSel,bookMarkSel;
	private JCheckBox solidModelChk;
	private JButton grabBtn, clearBtn, reCentreBtn, videoBtn, picsBtn;
	private JButton xpBtn, volumeBtn, overlayBtn;
	private JButton leftBtn, rightBtn, tiltUpBtn, tiltDnBtn, normBtn, viewBtn;

	private multibeam[] mbeamData;
	private int activeSet = 0;
    private double de = 0;
    private double dn = 0;
    private double dangle = 0;
	private boolean primaryFirst = true;                                 // Primary set is finer grid cell
	private boolean locatingIconMode = false;
	private boolean findingView = false;
	private boolean reCentreMode = false;
	private boolean init3Ddone = false;
	private int flattenMode = 0;

	private double centreE, centreN;
	private Point3d viewPosn = null;                                           // Position of view point when active
	private Vector<Point3d> markerPoles;
	private double rotAngle = 0, tiltAngle = 0, sizeM = 20;

	private String asset;
	private Vector<eventList> events;
	private Vector<xprofileList> xps;
	private event selEvent = null;
	private int selectedEventSet = -1;                                   // Index of the event set holding the selected event
	private vsDialog vSoftDialog = null;
	private Object videoDialog = null;

	private JTextField anomText;
	private JButton evtCodeBtn, evtNextAnom, evtDelBtn, newEvtBtn;
	private JButton flattenBtn, genHgtsBtn, evtCommitBtn, evtVTBtn;
	private JButton evtLocationBtn,anomDetailBtn, saveMbeamBtn;


    /**
     * This creates a cylinder between each pair of consecutive cross profiles
     * lying near the centre of the scene.
     */
    private void createPipelinesFromXPs()
    {

        double firstDepth;
        double radius;
        double depth1, depth2;
        double dob1, dob2;

        // With no cross profiles, pipeGroup keeps whatever it held before.
        if ( xps == null )
           return;

        firstDepth = (double)mbeamData[activeSet].getFirstDepth();
        Point3f pt1 = new Point3f();
        Point3f pt2 = new Point3f();

        pipeGroup = new BranchGroup();
        // Capabilities have to be set before compile(), because Java 3D refuses capability changes
        // on a compiled group.
        pipeGroup.setCapability(17);
        pipeGroup.setCapability(12);
        for ( int sets=0;sets<xps.size();sets++ )
        {
          xprofileList xp = (xprofileList)xps.elementAt(sets);
          boolean goodBathy = xp.isBathyValid();
          radius = (xp.getDiameter()/2);
          // The loop stops one short so that lp+1 is always valid. Lists with fewer than two
          // profiles add no cylinders.
          for ( int lp=0;lp<(xp.getSize()-1);lp++ )
          {
            xprofile xph = (xprofile)xp.getProfile(lp);
            // Only do profiles in this area
            if ( (Math.abs( xph.e - centreE)<(sizeM*4)) &&
            	 (Math.abs( xph.n - centreN)<(sizeM*4)) )
            {
            	  xprofile xph2 = (xprofile)xp.getProfile(lp+1);
            	  // The raw value is divided by 100. Results of 9.9 or more are replaced by 0.5
            	  // before being added to the depth.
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
	        	      // Depths of -100000 or less mean no data. If only one end has a depth, it is
	        	      // copied to the other so the segment can still be drawn.
	        	      if ( (depth1>-100000) && (depth2<-100000) )
	        	    	  depth2 = depth1;
	        	      if ( (depth2>-100000) && (depth1<-100000) )
	        	    	  depth1 = depth2;
	          	      depth1 += dob1;
	        	      depth2 += dob2;
            	  }
            	  // The segment is dropped when either end still has no depth, which happens only
            	  // if both lookups failed.
            	  if ( depth1>-100000 && depth2>-100000 )
            	  {
	                // East is negated and north becomes z. getMouseEN and rotateScene use the same
	                // mapping in reverse, so all three must change together.
	                pt1.x = (float)(centreE - xph.e);
	                // Greater depths give lower y, and the centre line sits one radius below the
	                // given depth, relative to firstDepth. For example, firstDepth 50, depth 52
	                // and radius 0.5 give y = -2.5.
	                pt1.y = (float)-(radius+depth1-firstDepth);
	                pt1.z = (float)(xph.n - centreN);
	                pt2.x = (float)(centreE - xph2.e);
	                pt2.y = (float)-(radius+depth2-firstDepth);
	                pt2.z = (float)(xph2.n - centreN);
	                // The drawn radius is 0.02 larger than the pipe radius.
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
		Point3d eyePosn = new Point3d();
		Point3d mousePosn = new Point3d();
		// With no multibeam data, the origin is returned before any canvas or universe access.
		if ( mbeamData == null )
		  return new Point3d(0,0,0);
        canvas3d.getCenterEyeInImagePlate( eyePosn );
        // Where's the mouse ?
        canvas3d.getPixelLocationInImagePlate(x, y, mousePosn );

        // Handle movement of Viewplatform
        TransformGroup tgrp = u.getViewingPlatform().getViewPlatformTransform();

        Transform3D motion = new Transform3D();
        // The eye and pixel positions come back in image-plate coordinates, so both are moved by
        // the view platform transform into world space before the ray is built.
        tgrp.getTransform( motion );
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

        mousePosn.scaleAdd(dist[0], mouseVec, eyePosn );        // This is where the mouse hits the data

        // Undo the scene transform
        Transform3D yRot = new Transform3D();
        // Inverting the scene rotation takes the hit point back into the unrotated frame, where
        // the inverse of the pipe mapping applies.
        tg.getTransform(yRot);
        yRot.invert();
        yRot.transform(mousePosn);

        Point3d posn = new Point3d();
        // This reverses x = centreE - e and z = n - centreN. z of the result is left at 0.
        posn.x = centreE - mousePosn.x;
        posn.y = mousePosn.z + centreN;
        return posn;
	}


	/**
	 * This just rebuilds the 3D scene graph.
	 */
	private void updateScene()
	{
		// tg exists only after the 3D setup, so rebuilding before then is skipped.
		if ( !init3Ddone )
		  return;
		// The old graph is detached before the new one is built, so the two are never attached
		// together.
		tg.removeAllChildren();                                  // Get rid of old scene graph

		System.gc();
		BranchGroup bg = createSceneGraph();
	    tg.addChild(bg);
	}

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
		  elist = (eventList)events.get(eset);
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
          // The _01.8PT file is tried whenever nothing was read, including when a .tpd or .xp file
          // existed but failed to load.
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
		      // Inches are converted to metres, so 12 gives 12 * 25.4 / 1000 = 0.3048. Diameters
		      // of 1 or less leave the profile's own diameter unchanged.
		      diam = ((double)df.diameter*25.4/1000);
			  xp.setDiameter(diam);
		    }

		    if ( xp.hasIntegerNav() )
		     xp.smoothNav();

		    setsLoaded++;
		    xp.filterKP(3);
	        // Only sets that loaded are added, so an index into xps need not match the same index
	        // into events.
	        xps.addElement(xp);
		  }
		}
		if ( setsLoaded == 0 )
		{
		  // A null xps makes createPipelinesFromXPs draw nothing.
		  xps = null;
		  dvCore.logger.severe("No matching cross profiles found.");
		}
	}

    public void actionPerformed(ActionEvent evt)
    {
        String filename;

        // Each source is tested by a separate if. Handlers that do not return fall through to the
        // remaining tests.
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
             // A failed parse leaves the current minimum depth and scene unchanged.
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
        		filename = dvCore.getGrabName();
        		// This captures the screen area covered by this frame. Any failure is silently
        		// ignored, and no message is shown.
        		Robot robot = new Robot();
        		BufferedImage bi = robot.createScreenCapture(
        		   new Rectangle(this.getLocation().x, this.getLocation().y,
        				         this.getWidth(),this.getHeight()));
        		ImageIO.write(bi, "jpg", new File(filename));
                JOptionPane.showMessageDialog(this,"Screen grab saved on Desktop.","DataVerse",JOptionPane.INFORMATION_MESSAGE);
        	}
        	catch (Exception e)
        	{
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
            // Clearing viewPosn puts rotateScene back into rotating the scene rather than moving
            // the eye.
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
                 // All three offset fields are parsed together. Any failure abandons the whole
                 // update, including the rebuild of the comparison set.
                 String txtStr = deTxt.getText().trim();
                 Double d = new Double(txtStr);
                 de = d.doubleValue();
                 txtStr = dnTxt.getText().trim();
                 d = new Double(txtStr);
                 dn = d.doubleValue();
                 txtStr = dangleTxt.getText().trim();
                 d = new Double(txtStr);
                 dangle = d.doubleValue();
                 // Slot 2 holds the comparison set. It is recreated before makeComparisonSet so
                 // each new offset starts from a fresh set.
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
        	   // Selections are acted on only when the list is shown and the 3D setup is done.
        	   // This path returns without the later checks.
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
                 // Parse failures here keep the previous offsets, and the set change still goes
                 // ahead.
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
        	   switch ( setSel.getSelectedIndex() )
        	   {
        	     case 0:activeSet=0;
        	            break;
        	     case 1:activeSet=1;
        	            break;
        	     case 2:activeSet=2;
        	            // primaryFirst is true when set 0 has the smaller, finer grid cell.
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
        	// At least three marker poles are needed before a volume is computed.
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
        	parseEventFields();
        	// selectedEventSet indexes events and is taken to match the set holding selEvent.
        	eventList elist = (eventList)events.elementAt(selectedEventSet);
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
        	// This fills in the next unused number from the set holding the selected event.
        	anomText.setText("" + events.elementAt(selectedEventSet).getNextUnusedNumber());
        }

    }

   private void rotateScene( double angle )
   {
      // With no view position, the scene group is turned about its own Y axis. Otherwise, the eye
      // stays put and the look direction turns.
      if ( viewPosn == null )
      {
        Transform3D sceneTrans = new Transform3D();
        tg.getTransform(sceneTrans);

        Transform3D yRot = new Transform3D();
        yRot.rotY(angle*Math.PI/180);
        // rotAngle is kept in radians in both modes. An angle of 10 adds about 0.1745.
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
          // The eye is placed 3 above the view position's depth, relative to firstDepth, using the
          // same east/north mapping as the pipes.
          Point3d eye = new Point3d(centreE - viewPosn.x,viewPosn.z - mbeamData[activeSet].getFirstDepth() + 3,viewPosn.y - centreN);
          Point3d center = new Point3d(eye);
          Transform3D t = new Transform3D();
          // The look direction is a 100-long forward vector, first tilted about X and then turned
          // about Y, so tilt is applied before heading.
          Point3d pt = new Point3d(0,0,100);
          t.rotX(tiltAngle);
          t.transform(pt);
          t = new Transform3D();
          t.rotY(rotAngle);
          t.transform(pt);
          center.x += pt.x;
          center.y += pt.y;
          center.z += pt.z;
          // lookAt builds a viewing matrix, and it is inverted to give the view platform
          // transform, with +Y kept up.
          viewTransform.lookAt(eye,center, new Vector3d( 0, 1, 0 ) );
          viewTransform.invert();
          viewTransformGroup.setTransform( viewTransform );
      }
   }

}
