import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import data.event;
import data.eventList;
import data.models3D;
import data.multibeam;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Font3D;
import javax.media.j3d.LineArray;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.dvCore;

public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener
{
  private Font3D           font3D;
  private BranchGroup      objRoot;
  private BranchGroup      labelGroup = null;
  private static Appearance appScalebar, appWindTurbine, appGravel, appWindYellow, appSea;
  private multibeam[]      mbeamData;
  private int              activeSet = 0;
  private boolean          showTextures = false, show3Dlabels = true, isTerrain = false;
  private double           centreE, centreN, sizeM = 20;
  private String           asset;
  private Vector<eventList> events;

  /**
   * Builds a new labelGroup of flags, turbines, substations and structures for the events near the
   * centre, then attaches it to objRoot. Needs mbeamData[activeSet] set, even when events is null.
   */
  private void createEventFlags(float barDepth)
  {
    int evts, elp;
    double depth, depthLAT;
    boolean finerGrid = (mbeamData[activeSet].getGridCellSize() > 10);

    // Returning here leaves any previous labelGroup in place.
    if (events == null)
      return;

    labelGroup = new BranchGroup();
    // Detach lets a later rebuild remove this group from the live scene after compile.
    labelGroup.setCapability(BranchGroup.ALLOW_DETACH);
    labelGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

    // Create line between seabed and flag
    double       labelScale = 0.55*sizeM/100.0, depthMod = 0.15;
    Point3f[]    linePts = new Point3f[2];
    LineArray    line = new LineArray(2, LineArray.COORDINATES);

    if (isTerrain)
    {
      // Terrain views lift markers further, and more again when the grid cell size exceeds 10.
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
        // The east offset is taken as centre minus event, so x runs opposite to easting while
        // north keeps its sign.
        double evtE = centreE - evt.e, evtN = evt.n - centreN;

        // Only events inside the ±sizeM square around the centre are drawn, and only for enabled
        // codes. When textures are shown, codes with their own texture are skipped.
        if ((Math.abs(evtE) < sizeM) && (Math.abs(evtN) < sizeM) &&
            (isEnabled(evt.code)) && (!showTextures || !evt.code.hasTexture()))
        {
          depthLAT = getAnyDepth(evt.e, evt.n);

          // A depth below -1000 means no depth is available here. The flag then uses an assumed
          // LAT depth of 25 and sits one unit below barDepth.
          if (depthLAT < -1000)
          {
            depthLAT  = 25;
            depth     = barDepth - 1;
          }
          else
            depth = mbeamData[activeSet].getFirstDepth() - depthLAT + depthMod;

          if (isTerrain)
          {
            // depthMod is added again here on top of depth. With sizeM 500 the stem rises 5 units;
            // on the non-terrain branch, sizeM 20 gives 0.6.
            topMarkerDepth = (float)(depth + 5.0*sizeM/500.0 + depthMod);
            // labelScale is 0.0055*sizeM, so it passes 20 only above roughly 3636. The cap
            // persists for later events because the variable outlives the loop.
            if (labelScale > 20.0)
              labelScale = 20.0;
          }
          else
            topMarkerDepth = (float)(depth + 3.0*sizeM/100.0 + depthMod);

          String eName = evt.code.name3D().toLowerCase();
          // "LABEL:" is 6 characters, which is why the text is taken from index 6.
          boolean hasLabel = evt.comments.startsWith("LABEL:");
          String nameLabel=null;

          if (eName.contains("wind turbine"))
          {
            String comment=null;
            boolean monoPile = eName.contains("monopile"), small = eName.contains("small");

            if (hasLabel)      // Custom flag label?
              comment = evt.comments.substring(6).trim();

            double     height = 100, blade = 40;
            // Gravel is drawn only for non-monopile turbines; small turbines never get gravel.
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
              // Substations are drawn only outside the terrain view.
              if (!isTerrain)
                drawSubstation(evtE, evtN, depth, depthLAT, comment);
            }
            else
              if (evt.comments.startsWith("3D_STRUCTURE:"))  // Comment defines the 3D structure parameters
              {
                Float heading = 0F;
                // The MODEL part is appended to this directory. Without a MODEL part, the
                // directory itself is passed to load.
                String filename = dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, 0, "",true);
                // "3D_STRUCTURE:" is 13 characters, and index 14 also skips one separator. Parts
                // must be separated by exactly "; ". Each key is followed by one separator
                // character, e.g. HDG takes substring(4).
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

                // A non-zero bathy value overrides the computed seabed depth for the model; zero
                // means use the computed depth.
                if (evt.bathy != 0.0f)
                  depth3D = mbeamData[activeSet].getFirstDepth() - evt.bathy;

                Point3f centre = new Point3f((float)evtE, (float)evtN, (float)depth3D);
                data.models3D model = new data.models3D();
                boolean ok = model.load(filename, nameLabel);

                if (!ok)
                {
                  JOptionPane.showMessageDialog(this, "Error loading 3D model "+filename, "DataVerse", JOptionPane.ERROR_MESSAGE);
                  // The modal dialog blocks until dismissed. Only this event is skipped; the rest
                  // are still drawn.
                  continue;
                }
                labelGroup.addChild(model.create3dStructure(centre, depth, heading));
              }
              else
                if (evt.comments.startsWith("PROT_STRUCT:"))  // Frame of cylinders from a wide base to a narrower top
                {
                  Float height = 5F, seabedOffset = 0F, heading = 0F;
                  Float dimX = 3F, dimY = 3F;
                  // Same layout as 3D_STRUCTURE, but keys are matched lower-case. A non-numeric
                  // value makes new Float throw NumberFormatException, which leaves this method
                  // before the group is attached.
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

                    // A fresh LineArray is needed per label because setCoordinates copies the
                    // points into the geometry; reusing one array would make every stem share the
                    // last label's coordinates.
                    line = new LineArray(2, LineArray.COORDINATES);
                    line.setCoordinates(0, linePts);
                    Shape3D lineShape = new Shape3D(line, appScalebar);

                    labelGroup.addChild(lineShape);

                    if (hasLabel)  // Custom flag label
                      eName = evt.comments.substring(6).trim();

                    // Create Text object
                    Text3D labelText = new Text3D( font3D, hasLabel ? eName : evt.code.name3D(), new Point3f(0.0f, 0.0f, 0.0f ) );
                    Shape3D textLabelShape = new OrientedShape3D(labelText , appScalebar, 21, new Point3f(0.0f, 0.0f, 0.0f));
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
    // Compiling before attaching fixes the group; only the capabilities set above stay usable.
    labelGroup.compile();
    objRoot.addChild(labelGroup);
  }

  // Draws a frame of cylinders: a top rectangle, a bottom rectangle, a rectangle near the base and the connecting edges
  private void drawProtectiveStructure(Appearance app, Point3f centre, float topX, float topY, double northAngle, float height)
  {
    northAngle *= Math.PI/180.0; // Use radians
    float bottomX = topX, bottomY = topY;
    // Halving only the top gives a base twice as wide as the top. The radius below uses the halved
    // value, so dimX 3 gives a radius of 0.125.
    topX      /= 2.0;
    topY      /= 2.0;
    float radius = (float)(topX/12.0);

    // north-west top vertex
    Point3f pt1 = new Point3f(-topX, height+centre.z, topY);
    // Each vertex is rotated about the structure's own origin before the offset is added, so the
    // frame turns about its centre. The scene uses y as vertical, so centre.y (north) is added to
    // z and centre.z (depth) becomes y.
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

    // Places the middle rectangle on the slanted edges one unit above the base. Edges run from
    // y=height down to y=-1, so y=+1 lies (height-1)/(height+1) of the way down. With height 5,
    // top 1.5 and bottom 3, the ratio is 0.667 and midX is 2.5.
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
   * level is the sea surface height in scene units, depthLAT above the seabed depth.
   */
  private void drawSubstation(double x, double y, double depth, double depthLAT, String comment)
  {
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
    // The pile is centred so its top sits at level+20, inside the platform box. Its length
    // depthLAT+25 puts its bottom at level-depthLAT-5.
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
      Shape3D textLabelShape = new OrientedShape3D(labelText , appScalebar, 21, new Point3f(0.0f, 0.0f, 0.0f));
      Transform3D t3dLabelText = new Transform3D();

      labelText.setAlignment(Text3D.ALIGN_CENTER);
      t3dLabelText.setTranslation(new Vector3f((float)x, (float)(level+70), (float)y));
      t3dLabelText.setScale(20);
      TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);

      textLabelTransform.addChild(textLabelShape);
      labelGroup.addChild(textLabelTransform);
    }
  }

  private void drawWindTurbine(double x, double y, double depth, double depthLAT, double turbineHeight, double bladeLength, String comment, boolean gravel, boolean monoPile)
  {
    // The random start angle gives each turbine, and each rebuild, a different rotor position.
    double bladeAngle = Math.random()*Math.PI*2.0, level=depth;

    if (monoPile)
    {
      // Monopile towers start at sea level rather than on the seabed, so their height is reduced
      // by 22.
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
    turbineTransform.clearCapability(5);
    turbineTransform.clearCapability(6);

    // Cylinders are centred on their origin, so the centre is raised half the height to stand on
    // level.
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
    // Turned about X so the nacelle lies along the north axis.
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
      // Raised by half its 2 unit thickness so the base rests on level.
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
      // The pile is centred so its top sits at level+10, level with the deck. Its bottom is at
      // level-depthLAT-8.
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
      t3d2.rotX(15.0*Math.PI/180.0);
      t3d.rotZ(bladeAngle+(bld*(Math.PI*2.0)/3.0));
      // The 15 degree tilt is applied to the blade before the spin about Z, so every blade keeps
      // the same tilt whatever its angle.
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
    // Rotating -90 degrees about X points the cone tip toward -z, on the same side as the blades
    // offset by 7.
    t3d.rotX(-90*Math.PI/180);
    t3d.setTranslation(new Vector3f((float)x, (float)(level+turbineHeight), (float)y-8.5f));   // Set cone location/orientation
    turbineTransform.setTransform(t3d);
    turbineTransform.addChild(coneShape);
    labelGroup.addChild(turbineTransform);

    if (comment != null)
    {
      // Text label
      Text3D labelText = new Text3D( font3D, comment, new Point3f(0.0f, 0.0f, 0.0f ) );
      Shape3D textLabelShape = new OrientedShape3D(labelText , appScalebar, 21, new Point3f(0.0f, 0.0f, 0.0f));
      Transform3D t3dLabelText = new Transform3D();

      labelText.setAlignment(Text3D.ALIGN_CENTER);
      t3dLabelText.setTranslation(new Vector3f((float)x, (float)(level + turbineHeight + 12), (float)y));
      t3dLabelText.setScale(20);
      TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);

      textLabelTransform.addChild(textLabelShape);
      labelGroup.addChild(textLabelTransform);
    }
  }
}
