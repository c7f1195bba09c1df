import com.interactivemesh.j3d.interchange.x3d.X3dModelLoader;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;
import com.sun.j3d.utils.geometry.Cylinder;
import data.dataSheet;
import data.dsList;
import data.label3D;
import data.models3D;
import data.multibeam;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.LineArray;
import javax.media.j3d.Node;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.swing.JFrame;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.j3d.loaders.stl.STLFileReader;

import utils.dvCore;

public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener {
    private Font3D font3D;
    private Font3D font3Dlabel = null;
    private BranchGroup objRoot;
    private static Appearance appWhite;
    private static Appearance labelWhite;
    private static Appearance appRed;
    private static Appearance appPipe;
    private static Appearance appScalebar;
    private multibeam[] mbeamData;
    private int activeSet = 0;
    private boolean showTextures = false;
    private double centreE;
    private double centreN;
    /**
     * Scene coordinates of the previous pole's line end; null when there is no previous pole.
     */
    private Point3f lastMarker = null;
    private Vector<Point3d> markerPoles;
    private double sizeM = 20;
    private String asset;
    private Vector<model3D> models;
    private dsList dshList;
    private models3D weeMan = null;
    private File markerLog = null;


    private void addMarkerModel(double mE, double mN, double depth, int model)
    //add model at location of marker, 0.3 below the marker depth
    {
        // Every existing pole and model is removed first, so only one marker model is shown and
        // the distance chain restarts.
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

        BranchGroup busGroup = createX3Dshape(dsh);
        busGroup.setCapability(BranchGroup.ALLOW_DETACH);
        busGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

        Transform3D t3d = new Transform3D();
        // The model sits 0.3 below the marker, relative to the first depth. For example,
        // firstDepth 10 and depth 12 give -2.3.
        float height = (float)(mbeamData[activeSet].getFirstDepth() - depth - 0.3);
        // Easting is negated into x, height goes in y and northing in z. Both are taken relative
        // to centreE/centreN before the float cast, so only small offsets are stored as floats.
        t3d.setTranslation(new Vector3f(-(float) (mE - centreE), height, (float) (mN - centreN)));
        TransformGroup shapeTransform = new TransformGroup(t3d);
        shapeTransform.addChild(busGroup);
        poleGroup.addChild(shapeTransform);
        poleGroup.compile();
        objRoot.addChild(poleGroup);
    }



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
        // The pole size follows sizeM: 20 gives scale 0.2, segment height 0.1 (0.2 for BlueView)
        // and a cylinder radius of 0.01.
        double scale = sizeM / 100.0;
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

            // rotX replaces the whole matrix, translation included, so it must run before
            // setTranslation or the position would be wiped.
            t3d.rotX(Math.PI);
            // The step per segment is 3*scale/6 = 0.5*scale, which equals segmentHeight, so the
            // cylinders stack end to end. With sizeM 20 the centres sit at 0.05, 0.15 … 0.55 above
            // firstDepth - depth.
            float height = (float) (segmentHeight /2 + 3 * scale * (double) lp / 6.0 + mbeamData[activeSet].getFirstDepth() - depth);
            // For BlueView the step is 6*scale/6 = scale, which equals the doubled segmentHeight.
            // This height is measured from -depth alone, without firstDepth.
            if (isBlueView) height = (float) (segmentHeight /2 + 6 * scale * (double) lp / 6.0  - depth);
                t3d.setTranslation(new Vector3f(-(float) (mE - centreE), height, (float) (mN - centreN)));

            cylTransform.setTransform(t3d);
            cylTransform.addChild(cyl);


            if (isBlueView)
            {
                // Each label gives the cumulative height at the top of its segment, to three
                // decimals. A segment height of 0.2 gives 0.200, 0.400 … 1.200.
                Text3D lblTxt = new Text3D(font3D, form.format((lp+1)*segmentHeight), new Point3f(0, 0, 0));
                lblTxt.setAlignment(Text3D.ALIGN_CENTER);
                OrientedShape3D depthLabel = new OrientedShape3D(lblTxt, appScalebar,
                        21, new Point3f(0, 0, 0));
                Transform3D tx3d = new Transform3D();
                TransformGroup labelTrans = new TransformGroup(tx3d);
                tx3d.rotX(Math.PI);
                double labelScale = 0.18 * sizeM / 100.0;
                tx3d.setScale(labelScale);

                // The label sits 0.1 off the pole in x and z, at the top of its segment.
                tx3d.setTranslation(new Vector3f(-(float) (mE - centreE+0.1f), (float)((lp+1)*segmentHeight-depth), (float)(mN-centreN-0.1)));
                labelTrans.setTransform(tx3d);
                labelTrans.addChild(depthLabel);
                poleGroup.addChild(labelTrans);
            }
            poleGroup.addChild(cylTransform);
        }

        // The depth and distance labels below use two decimals instead of three.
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
        // Same order as on the poles: rotate first, then scale, then translate, since rotX resets
        // the transform.
        t3d.rotX(Math.PI);
        double labelScale = 0.45 * sizeM / 100.0;
        t3d.setScale(labelScale);

        // The label is placed 0.05 above six segment heights, i.e. just above the pole top.
        float offset = (segmentHeight*6)+0.05f;
        t3d.setTranslation(new Vector3f(-(float)(mE - centreE), (float)(offset  + (mbeamData[activeSet].getFirstDepth() - depth)), (float)(mN-centreN)));
        labelTrans.setTransform(t3d);
        labelTrans.addChild(depthLabel);
        poleGroup.addChild(labelTrans);

        // The joining line ends 2.5*scale above the marker depth, which is 0.5 with sizeM 20.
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
            // This is the straight-line distance in scene units between consecutive line ends, so
            // a change in height counts too.
            float distance = lineEnd.distance(lastMarker);

            // The distance label is lifted 0.05 above the midpoint of the line.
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

            // Setting t3d2 here replaces whatever the group was built with.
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
                    // A failed load leaves weeMan null, so the next pole tries to load it again.
                    if (!ok) weeMan = null;
                }
            }
            if (weeMan != null) {
                // Each figure gets a random heading between 0 and 360 degrees.
                double angle = Math.random() * 360.0;
                Point3f manCentre = new Point3f(-0.36f, 0, 0.61f);
                manCentre = models3D.rotate2D(manCentre, angle * Math.PI / 180);

                // This works out to manCentre.x - (mE - centreE) in the first component. The
                // rotated offset is applied before the shift to the marker.
                Point3f centre = new Point3f(-(float) (-manCentre.x + mE - centreE), (float) (manCentre.z + mN - centreN), (float) (mbeamData[activeSet].getFirstDepth() - depth));

                poleGroup.addChild(weeMan.create3dStructure(centre, 0.0, angle));
            }
        }
        poleGroup.setUserData("pole");
        poleGroup.compile();

        objRoot.addChild(poleGroup);
        // Set only after the group is attached, so the next pole joins to this one.
        lastMarker = lineEnd;
        markerPoles.add(new Point3d(mE, mN, depth));
        FileWriter br;
        try {
            // Each pole is appended as "E, N, depth" in world coordinates. A failed write is
            // ignored and the pole stays in the scene.
            br = new FileWriter(markerLog,true);
            br.write(mE + ", " + mN + ", " + depth + "\n");
            br.close();
        } catch (Exception e) {
            //cannot write pole record
        }
    }


    private void clearMarkerPoles()
    //remove all marker poles.
    {
        Object obj;
        // With no previous marker, the next pole gets no joining line or distance label.
        lastMarker = null;
        markerPoles.clear();
        Enumeration enm = objRoot.getAllChildren();
        do {
            obj = enm.nextElement();
            if (obj instanceof BranchGroup) {
                if (((BranchGroup) obj).getUserData()!=null) {
                    // Only BranchGroups tagged "pole" are removed, which includes models added by
                    // addMarkerModel.
                    if (((String) ((BranchGroup) obj).getUserData()).equals("pole"))
                        objRoot.removeChild((Node) obj);
                }
            }
        } while (enm.hasMoreElements());
        System.gc();
    }


    public model3D findShape(String name)
    //find a shape already loaded or return null if the shape is not loaded.
    {
        // Linear search; the first model with an equal name wins.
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
     * Only the first STL object's facets are read. Each vertex has the datasheet offset subtracted
     * and is then divided by dscale.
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
            // dscale is 1/drawingScale, so dividing by it multiplies by drawingScale. A scale of
            // 0.001 turns 2500 into 2.5; zero falls back to dividing by 1000.
            if (dsh.drawingScale!=0) dscale = 1.0/dsh.drawingScale;

            // appPipe is static and shared, so these attributes are set once and apply to every
            // shape that uses it.
            PolygonAttributes pa = appPipe.getPolygonAttributes();
            if (pa == null) {
                pa = new PolygonAttributes();
                pa.setCullFace(PolygonAttributes.CULL_NONE);
                pa.setBackFaceNormalFlip(true);
                appPipe.setPolygonAttributes(pa);
            }
            if (numOfObjects > 1) System.out.println("warning, multiple shape objects");
            // Three vertices per facet, each carrying the facet normal.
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

    private BranchGroup createOBJshape(dataSheet dsh) {
        try {
            File file = new File(dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, 2017, "", true) + dsh.picname);

            ObjectFile obj = new ObjectFile();
            obj.setFlags(640);
            Scene s = obj.load(file.getAbsolutePath());

            Transform3D t3d = new Transform3D();
            // Here the scale applies before the offset, so a point becomes drawingScale*p +
            // offset, with the offset in scene units.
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

    private BranchGroup createX3Dshape(dataSheet dsh) {
        try {
            File file = new File(dvCore.getDirectory(asset, dvCore.filetypes.DRAWING, 2017, "", true) + dsh.picname);

            X3dModelLoader loader = new X3dModelLoader();
            // -1 sets every bit, turning on all loader flags.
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
     * Does nothing when the datasheet has no labels or the shape is null. Each label gets its own
     * colour, an orientation that follows the viewer, and a BranchGroup tagged "event".
     */
    public void add3dLabels(dataSheet ds, BranchGroup shape) {
        if (ds.labels3d != null) {
            if (shape != null) {
                // The label font is built once and reused; a 0.01 extrusion gives it a thin depth.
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
                    Color3f lblColour = new Color3f(new java.awt.Color(lbl.r, lbl.g, lbl.b));
                    Appearance appLbl = new Appearance();
                    ColoringAttributes ca = new ColoringAttributes(lblColour, ColoringAttributes.SHADE_FLAT);
                    appLbl.setColoringAttributes(ca);
                    OrientedShape3D textLabelShape = new OrientedShape3D(labelText, appLbl,
                            21, new Point3f(0, 0, 0));
                    Transform3D labelTrans = new Transform3D();
                    labelTrans.rotX(Math.PI);
                    // Label size is half the font height, and positions are scaled by 10 into the
                    // model.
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
                // Compiled only after all label groups are attached.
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


    /**
     * Pairs a loaded scene group with the name findShape looks it up by.
     */
    private class model3D {
        public BranchGroup shape;
        public String name;

        public model3D(BranchGroup shp, String nm) {
            shape = shp;
            name = nm;
        }
    }
}
