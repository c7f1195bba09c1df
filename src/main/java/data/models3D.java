/*
 * Loads a vessel's 3D outline from a comma-separated model file into a list of element3D records,
 * then turns that list into a Java 3D BranchGroup of cylinders, boxes, spheres, a sea disc and
 * text labels. Call load first; create3dStructure then walks the elements in file order, rotates
 * each about the vertical axis by the heading and moves it to the given centre. File coordinates
 * have their second and third values swapped on reading, so the file's third value becomes Java
 * 3D's vertical y. Colour elements change the appearance used by every later element, so their
 * order in the file matters. The steel texture appearance is static and loaded once for all
 * instances.
 */
package data;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Font;
import java.awt.geom.Line2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Material;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.dvCore;

/**
 * describes a vessels 3D structure, loaded from a comma separated model file
 */


public class models3D {

	private static final Color3f back3Dcol = new Color3f(0.017f, 0.267f, 0.408f);			// background sea colour..semi.
	private static final Color3f black = new Color3f(0.0f, 0.0f, 0.0f);						// specular black
	private static final Color3f grey = new Color3f(0.5f, 0.5f, 0.5f);						// greyish..for textures
	private static final Color3f pipeColour = new Color3f(0.4f, 0.4f, 0.4f);				// steel pipe colour.
	private static final Color3f highPipeColour = new Color3f(0.4f, 0.42f, 0.42f);			// highlight steel pipe colour.
	private static final Color3f yellowColour = new Color3f(0.95f, 0.95f, 0.0f);			 

	private static final Font f = new Font("sansserif", 8, 0);
	private static final FontExtrusion fontEx = new FontExtrusion(new Line2D.Double(0.0, 0.0, 0.01, 0.0));
	private static final Font3D font3D = new Font3D(f.deriveFont(1f), fontEx);
	
	/**
	 * Static, so each new instance replaces it for all instances; it holds a flat yellow colour
	 * used for the vessel name label.
	 */
	private static Appearance appLabel;										// main text label

	/**
	 * Shared steel texture appearance, built by the first constructor call only and reused by
	 * every later instance.
	 */
	private static Appearance appSteel = null;
	
	public Vector<element3D> elements;
	public String name=null;
	public double width;
	public double length;
	public double heading;
	
	/**
	 * Highest vertical value seen while loading, starting at 0, used to stack the name label above
	 * the model.
	 */
	private float maxHeight=0;
	/**
	 * Set by a "textures" line in the model file; it picks appSteel instead of the plain pipe
	 * material.
	 */
	private boolean doTextures=false;
	
	public enum elType
	{
		cylinder, cylinder2x, cylinder2y, rectangle, verticalColSquare, horizontalColSquare, verticalRectSquare, horizontalRectSquare, seaLevel, label, colour, sphere, sphereSq
	}

	/**
	 * One parsed line of the model file; which fields are filled depends on type, for example
	 * seaLevel uses only level and radius, label uses pt1, labelStr and level, and horizontal
	 * squares leave pt2 at (0,0,0).
	 */
	public class element3D
	{
		public Point3f pt1;		// first position
		public Point3f pt2;		// to position
		public float radius;	// the radius for a cylinder type
		public float level;		// the depth for a sea level
		public String labelStr;
		public elType type;		// the elType
		
		public element3D() { }
		public element3D(Point3f p1, Point3f p2, float r, elType typ) {
			this.pt1 = p1;
			this.pt2 = p2;
			this.radius = r;
			this.type = typ;
		}
	}
	
	/**
	 * create with some basic appearance settings..
	 */
	public models3D()
	{
		elements = new Vector<element3D>();
		appLabel = new Appearance();
		ColoringAttributes ca = new ColoringAttributes(yellowColour, ColoringAttributes.SHADE_FLAT);
		appLabel.setColoringAttributes(ca);
		// The texture is loaded only when the static appearance does not exist yet, so the file is
		// read once however many models are created.
		if (appSteel==null) {
			appSteel = new Appearance();
			loadTexture(appSteel, "steel4c.jpg");
		}
	}
	
	/**
	 * load a model from a comma separated file, one element per line, '#' starts a comment line
	 */
	public boolean load(String filename, String nameLabel)
	{
		// State is reset before parsing, so a failed load leaves only the elements read before the
		// bad line.
		elements.clear();
		maxHeight=0;
		doTextures=false;
		int line=0;
		name = nameLabel;
		String str="";
		File fl = new File(filename);
		// A missing file returns false without touching the reader.
		if (!fl.exists()) return false;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fl));

			str = br.readLine();
			while (str!=null) {
				line++;
				// Comment lines and lines of six characters or fewer are skipped; line still
				// counts them so error messages give the true line number.
				if ((str.startsWith("#") == false) && (str.length()>6))
				{
					element3D e3d = new element3D();
					e3d.pt1 = new Point3f();
					e3d.pt2 = new Point3f();
					// The first field is a keyword for the element type; the remaining fields are
					// numbers whose meaning depends on that keyword.
					String[] bits = str.split(",");
					if (bits[0].equals("cyl")) {
						e3d.type=elType.cylinder;
					} else if (bits[0].equals("cyl2x")) {
						e3d.type=elType.cylinder2x;
					} else if (bits[0].equals("cyl2y")) {
						e3d.type=elType.cylinder2y;
					} else if (bits[0].equals("rect")) {
						e3d.type=elType.rectangle;
					} else if (bits[0].equals("sphere")) {
						e3d.type=elType.sphere;
					} else if (bits[0].equals("sphereSq")) {
						e3d.type=elType.sphereSq;
					} else if (bits[0].equals("label")) {
						e3d.type=elType.label;
					} else if (bits[0].equals("colour")) {
						e3d.type=elType.colour;
					} else if (bits[0].equals("vertColSq")) {
						e3d.type=elType.verticalColSquare;
					} else if (bits[0].equals("horizColSq")) {
						e3d.type=elType.horizontalColSquare;
					} else if (bits[0].equals("vertRectSq")) {
						e3d.type=elType.verticalRectSquare;
					} else if (bits[0].equals("horizRectSq")) {
						e3d.type=elType.horizontalRectSquare;
					} else if (bits[0].equals("sealevel")) {
						e3d.type=elType.seaLevel;
					} else if (bits[0].equals("textures")) {
						doTextures=true;
					} else {
						br.close();
						System.out.println("error in "+filename+" line "+line+" "+str);
						return false;
					}

					// Sea level lines are "sealevel,level,radius"; the values are not mirrored or
					// swapped because they carry no position.
					if (e3d.type == elType.seaLevel) {
						Float f = new Float(bits[1].trim());
						e3d.level = f;
						f = new Float(bits[2].trim());
						e3d.radius = f;					
					} else if ((e3d.type == elType.sphere) || (e3d.type == elType.sphereSq)) {
						Float f = new Float(bits[1].trim());
						e3d.pt1.x = -f;
						f = new Float(bits[2].trim());
						e3d.pt1.z = f;
						f = new Float(bits[3].trim());
						e3d.pt1.y = f;
						f = new Float(bits[4].trim());
						e3d.radius = f;
						f = new Float(bits[5].trim());
						e3d.level = f;				
					} else if (e3d.type == elType.colour) {
						// A colour line holds either the word default or three numbers stored in
						// pt1 as red, green and blue.
						if (bits[1].contains("default")) {
							e3d.labelStr="default";
						} else {
							e3d.labelStr="";
							Float f = new Float(bits[1].trim());
							e3d.pt1.x = f;
							f = new Float(bits[2].trim());
							e3d.pt1.y = f;
							f = new Float(bits[3].trim());
							e3d.pt1.z = f;
						}
					} else if (bits[0].equals("textures")) {
						// dont do anything if its textures
					} else {							
						// File (x, y, z) becomes (-x, z, y) here, so file z is height; for example
						// "cyl,1,2,3,..." gives pt1 = (-1, 3, 2).
						Float f = new Float(bits[1].trim());
						e3d.pt1.x = -f;
						f = new Float(bits[2].trim());
						e3d.pt1.z = f;
						f = new Float(bits[3].trim());
						e3d.pt1.y = f;
						// Label lines are "label,x,y,z,text,scale"; the text cannot hold a comma
						// because the line is split on commas.
						if (e3d.type == elType.label) {
							e3d.labelStr = bits[4].trim();
							f = new Float(bits[5].trim());
							e3d.level = f;
						} else if ((e3d.type == elType.horizontalColSquare) || (e3d.type == elType.horizontalRectSquare)) {
						} else {
							f = new Float(bits[4].trim());
							e3d.pt2.x = -f;
							f = new Float(bits[5].trim());
							e3d.pt2.z = f;
							f = new Float(bits[6].trim());
							e3d.pt2.y = f;
						}
						// Vertical and cylinder types carry the radius as the eighth field, after
						// both points.
						if ((e3d.type == elType.cylinder) || (e3d.type == elType.verticalColSquare) || (e3d.type == elType.verticalRectSquare) || (e3d.type == elType.cylinder2x) || (e3d.type == elType.cylinder2y)) {
							f = new Float(bits[7].trim());
							e3d.radius = f;
						} else if ((e3d.type == elType.horizontalColSquare) || (e3d.type == elType.horizontalRectSquare)) {
							f = new Float(bits[4].trim());
							e3d.radius = f;
						}					
					}
					// A textures line only sets the flag and adds no element.
					if (!bits[0].equals("textures")) {
						// pt2 is still (0,0,0) for types that do not read it, so maxHeight can
						// never drop below 0.
						if (e3d.pt1.y>maxHeight) maxHeight=e3d.pt1.y;
						if (e3d.pt2.y>maxHeight) maxHeight=e3d.pt2.y;
						elements.add(e3d);
					}
				}
				str = br.readLine();
			}
			
			br.close();
			return true;
		} catch (Exception e) {
			dvCore.logger.severe("error in "+filename+" line "+line+" "+str);
			if (br != null) {
				try { br.close(); } catch (Exception ex) { }
			}
			return false;
		}	
	}
	
	/**
	 * Rotates a copy of the point about the vertical y axis in the x-z plane; for example (1, 5,
	 * 0) at angle PI/2 gives about (0, 5, 1), and the input point is left unchanged.
	 */
	public static Point3f rotate2D(Point3f pt, double angle)
	{
		Point3f p = new Point3f(pt.x, pt.y, pt.z);
		double x = p.x;
		double z = p.z;
		
		p.x = (float)((x*Math.cos(angle)) - (z*Math.sin(angle)));
		p.z = (float)((z*Math.cos(angle)) + (x*Math.sin(angle)));

		
		
		return p;
	}
	/**
	 * Same rotation on a two-element x,y array; each result is rounded to float precision before
	 * being stored as a double.
	 */
	public static double[] rotate2D(double[] pt, double angle)
	{
		double[] p = new double[2];
		double x = pt[0];
		double y = pt[1];
		p[0] = (float)((x*Math.cos(angle)) - (y*Math.sin(angle)));
		p[1] = (float)((y*Math.cos(angle)) + (x*Math.sin(angle)));
		return p;
	}

	
	/**
	 * draw a sphere
	 */
	public static TransformGroup drawSphere(Appearance app, Point3f pt1, float radius, float heightFactor)
	{
		// set the object transformation point	
		Transform3D tempTrans = new Transform3D();
		tempTrans.setIdentity();
		tempTrans.setTranslation(new Vector3f(pt1.x, pt1.y, pt1.z));
		// A heightFactor other than 1 stretches the sphere only vertically, so 0.5 gives a
		// flattened sphere of the given radius.
		if (heightFactor!=1.0d) tempTrans.setScale(new Vector3d(1.0d,heightFactor,1.0d));
				
		// create the transform group node and initialize it to the above transform.
		TransformGroup sphGroup = new TransformGroup(tempTrans);

		// create the sphere object
		Sphere obj = new Sphere(radius, app);
		// attach the sphere object to the transform group.
		sphGroup.addChild(obj);
		
		return sphGroup;
	}
	
	/**
	 * draw a cylinder between two points - really should have a better, quicker way to rotate..
	 */
	public static TransformGroup drawCylinder(Appearance app, Point3f pt1, Point3f pt2, float radius, float extraLength, boolean cylinder, double northAngle)
	{
		final Vector3f YAXIS = new Vector3f(0, 1, 0);

		AxisAngle4f tempAA = new AxisAngle4f();

		float midx = (float)((pt2.x + pt1.x)/2.0);
		float midy = (float)((pt2.y + pt1.y)/2.0);
		float midz = (float)((pt2.z + pt1.z)/2.0);

		float dx = pt2.x - pt1.x;
		float dy = pt2.y - pt1.y;
		float dz = pt2.z - pt1.z;

		// get the exact length of the line between the two points
		double length = Math.sqrt((dx*dx) + (dy*dy) + (dz*dz)) + extraLength;

		// create a unit vector between the two points and set the tempVec
		Vector3f tempVec = new Vector3f();
		tempVec.set(dx, dy, dz);
		tempVec.normalize();

		// create a vector representing the cross product of the YAXIS and the unit vector
		// between the two points
		Vector3f crossVec = new Vector3f();
		// The cross product of y and the direction is the axis to turn about, and the arccos of
		// their dot product is the angle, because both are unit vectors.
		crossVec.cross(YAXIS, tempVec);

		// set the axis , angle information based on cross product vector just calculated
		// and the dot product the YAXIS and the unit vec between the two points
		tempAA.set(crossVec, (float)Math.acos(YAXIS.dot(tempVec)));

		// create transform to turn the y axis onto the line between the two points
		Transform3D tempTrans = new Transform3D();
		tempTrans.set(tempAA);
		
		// create another transform in order to translate the item
		// the midpoint between the 2 points
		Transform3D tempTrans2 = new Transform3D();
		tempTrans2.setIdentity();
		tempTrans2.setTranslation(new Vector3f(midx, midy, midz));

		// concatenate the two transforms
		tempTrans2.mul(tempTrans);

		// assign the concatenated transforms to the transform groups
		TransformGroup cylGroup = new TransformGroup(tempTrans2);

		if (cylinder) {
			Cylinder obj2 = new Cylinder(radius, (float)length, Primitive.GENERATE_NORMALS 	| Primitive.GENERATE_TEXTURE_COORDS, app); 
			cylGroup.addChild(obj2);
		} else {
			// do a rectangle tube
			
			Transform3D rot = new Transform3D();
			// The box is first turned about its own long axis to undo the heading, so its flat
			// faces line up with the hull and do not follow the world axes.
			rot.rotY((2*Math.PI)-northAngle);
			TransformGroup boxTG = new TransformGroup(rot);
			
			// Box takes half sizes, so radius/2 gives a square section radius wide and length/2
			// gives the full length.
			Box box = new Box((float)(radius/2.0), (float)(length/2.0), (float)(radius/2.0), app);		
			boxTG.addChild(box);
			
			cylGroup.addChild(boxTG);
			
		}
		
		return cylGroup;
	}
	
	
	public BranchGroup create3dStructure(Point3f centre, double depth, double northAngle)
	{
		Appearance appPipe = new Appearance();
		appPipe.setMaterial(new Material(pipeColour, black, highPipeColour, highPipeColour, 10.0f));
		Appearance app = appPipe;
		// A textures flag set during load swaps the plain pipe material for the shared steel
		// appearance.
		if (doTextures) app = appSteel;

		Point3f[] p1 = new Point3f[4];
		Point3f[] p2 = new Point3f[4];

		// Converts the heading from degrees to radians for the rotations below.
		northAngle *= 0.017453292519943295; // rads per degree
						
		BranchGroup bg = new BranchGroup();
		// allow the detachment of children
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		
		// allow writing of children
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		
		// allow extending the group (adding newc hildren)
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		
		// allow reading by related nodes
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

		bg.setPickable(true);

		bg.setCapability(BranchGroup.ENABLE_PICK_REPORTING);
		
		for (int lp=0;lp<elements.size();lp++)
		{
			element3D element = elements.elementAt(lp);
			switch (element.type)
			{
				case cylinder:
					Point3f pt1 = rotate2D(element.pt1, northAngle);
					// centre is given with z as height, so its y goes to the scene z and its z to
					// the scene y.
					pt1.x += centre.x; pt1.z += centre.y; pt1.y += centre.z;
					Point3f pt2 = rotate2D(element.pt2, northAngle);
					pt2.x += centre.x; pt2.z += centre.y; pt2.y += centre.z;
					bg.addChild(drawCylinder(app, pt1, pt2, element.radius, 0, true, 0));										
					break;
				case cylinder2x:
					pt1 = rotate2D(element.pt1, northAngle);
					pt1.x += centre.x; pt1.z += centre.y; pt1.y += centre.z;
					pt2 = rotate2D(element.pt2, northAngle);
					pt2.x += centre.x; pt2.z += centre.y; pt2.y += centre.z;
					bg.addChild(drawCylinder(app, pt1, pt2, element.radius, 0, true, 0));										
					// cylinder2x adds a second copy mirrored across x, giving a symmetric pair
					// from one line.
					pt1 = rotate2D(new Point3f(-element.pt1.x,element.pt1.y,element.pt1.z), northAngle);
					pt1.x += centre.x; pt1.z += centre.y; pt1.y += centre.z;
					pt2 = rotate2D(new Point3f(-element.pt2.x,element.pt2.y,element.pt2.z), northAngle);
					pt2.x += centre.x; pt2.z += centre.y; pt2.y += centre.z;
					bg.addChild(drawCylinder(app, pt1, pt2, element.radius, 0, true, 0));										
					break;
				case cylinder2y:
					pt1 = rotate2D(element.pt1, northAngle);
					pt1.x += centre.x; pt1.z += centre.y; pt1.y += centre.z;
					pt2 = rotate2D(element.pt2, northAngle);
					pt2.x += centre.x; pt2.z += centre.y; pt2.y += centre.z;
					bg.addChild(drawCylinder(app, pt1, pt2, element.radius, 0, true, 0));										
					// cylinder2y mirrors across z instead, which is the file's y axis.
					pt1 = rotate2D(new Point3f(element.pt1.x,element.pt1.y,-element.pt1.z), northAngle);
					pt1.x += centre.x; pt1.z += centre.y; pt1.y += centre.z;
					pt2 = rotate2D(new Point3f(element.pt2.x,element.pt2.y,-element.pt2.z), northAngle);
					pt2.x += centre.x; pt2.z += centre.y; pt2.y += centre.z;
					bg.addChild(drawCylinder(app, pt1, pt2, element.radius, 0, true, 0));										
					break;					
				case rectangle:
					// the correct size for the box is half the size
					// so here we have to create a
					// transform group that will read the box
					// on the correct rotation as well as translation
					// due to the heading;
					float cX = (element.pt1.x + element.pt2.x)/2f;
					float cY = (element.pt1.y + element.pt2.y)/2f;
					float cZ = (element.pt1.z + element.pt2.z)/2f;
					
					// Only the box's horizontal centre is rotated, using the negated heading; its
					// height cY is added unrotated below.
					p1[0] = rotate2D(new Point3f(cX, 0, cZ), -northAngle);
					
					Transform3D tempTrans = new Transform3D();
					tempTrans.rotY(-northAngle);
					
					Transform3D tempTrans2 = new Transform3D();
					// The rotated z is taken away from centre.y here, unlike the other cases that
					// add it.
					tempTrans2.setTranslation(new Vector3f(centre.x+p1[0].x, centre.z+cY, centre.y-p1[0].z));

					// concatenate the two transforms
					tempTrans2.mul(tempTrans);

					// assign the concatenated transforms to the transform groups
					TransformGroup boxGroup = new TransformGroup(tempTrans2);
					// have to get a key here to know what this box object represents..
												
					Box box = new Box(Math.abs(element.pt2.x - element.pt1.x)/2f, Math.abs(element.pt2.y - element.pt1.y)/2f, Math.abs(element.pt2.z - element.pt1.z)/2f, app);
					boxGroup.addChild(box);
					bg.addChild(boxGroup);
					break;
				case verticalColSquare:
					// Four copies of the post are made by mirroring across x, across z and across
					// both, giving the four corners of a square frame.
					p1[0] = element.pt1;
					p2[0] = element.pt2;
					
					p1[1] = new Point3f(-element.pt1.x, element.pt1.y, element.pt1.z);
					p2[1] = new Point3f(-element.pt2.x, element.pt2.y, element.pt2.z);
					
					p1[2] = new Point3f(element.pt1.x, element.pt1.y, -element.pt1.z);
					p2[2] = new Point3f(element.pt2.x, element.pt2.y, -element.pt2.z);

					p1[3] = new Point3f(-element.pt1.x, element.pt1.y, -element.pt1.z);
					p2[3] = new Point3f(-element.pt2.x, element.pt2.y, -element.pt2.z);
					
					for (int slp=0;slp<4;slp++) {
						Point3f pt1s = rotate2D(p1[slp], northAngle);
						pt1s.x += centre.x; pt1s.z += centre.y; pt1s.y += centre.z;
						Point3f pt2s = rotate2D(p2[slp], northAngle);
						pt2s.x += centre.x; pt2s.z += centre.y; pt2s.y += centre.z;
						bg.addChild(drawCylinder(app, pt1s, pt2s, element.radius, 0, true, 0));
					}
					break;					
				case horizontalColSquare:
					// The four corners are listed in order round the square, (x,z), (-x,z),
					// (-x,-z), (x,-z), so joining each to the next traces the edges and not the
					// diagonals.
					p1[0] = rotate2D(new Point3f(element.pt1.x, element.pt1.y, element.pt1.z), northAngle);
					p1[1] = rotate2D(new Point3f(-element.pt1.x, element.pt1.y, element.pt1.z), northAngle);
					p1[2] = rotate2D(new Point3f(-element.pt1.x, element.pt1.y, -element.pt1.z), northAngle);
					p1[3] = rotate2D(new Point3f(element.pt1.x, element.pt1.y, -element.pt1.z), northAngle);

					for (int slp=0;slp<4;slp++) {
						pt1 = new Point3f(p1[slp].x+centre.x, p1[slp].y+centre.z, p1[slp].z+centre.y);
						// The modulo wraps the last corner back to the first, closing the ring
						// with a fourth side.
						pt2 = new Point3f(p1[(slp+1)%4].x+centre.x, p1[(slp+1)%4].y+centre.z, p1[(slp+1)%4].z+centre.y);
						bg.addChild(drawCylinder(app, pt1, pt2, element.radius, 0, true, 0));
					}
					break;					
				case verticalRectSquare:
					p1[0] = element.pt1;
					p2[0] = element.pt2;
					
					p1[1] = new Point3f(-element.pt1.x, element.pt1.y, element.pt1.z);
					p2[1] = new Point3f(-element.pt2.x, element.pt2.y, element.pt2.z);
					
					p1[2] = new Point3f(element.pt1.x, element.pt1.y, -element.pt1.z);
					p2[2] = new Point3f(element.pt2.x, element.pt2.y, -element.pt2.z);

					p1[3] = new Point3f(-element.pt1.x, element.pt1.y, -element.pt1.z);
					p2[3] = new Point3f(-element.pt2.x, element.pt2.y, -element.pt2.z);
					
					for (int slp=0;slp<4;slp++) {
						Point3f pt1s = rotate2D(p1[slp], northAngle);
						pt1s.x += centre.x; pt1s.z += centre.y; pt1s.y += centre.z;
						Point3f pt2s = rotate2D(p2[slp], northAngle);
						pt2s.x += centre.x; pt2s.z += centre.y; pt2s.y += centre.z;
						// Same as the round version but drawn as square tubes, with the heading
						// passed so the box faces turn with the hull.
						bg.addChild(drawCylinder(app, pt1s, pt2s, element.radius, 0, false, northAngle));
					}
					break;					
				case horizontalRectSquare:
					p1[0] = rotate2D(new Point3f(element.pt1.x, element.pt1.y, element.pt1.z), northAngle);
					p1[1] = rotate2D(new Point3f(-element.pt1.x, element.pt1.y, element.pt1.z), northAngle);
					p1[2] = rotate2D(new Point3f(-element.pt1.x, element.pt1.y, -element.pt1.z), northAngle);
					p1[3] = rotate2D(new Point3f(element.pt1.x, element.pt1.y, -element.pt1.z), northAngle);

					for (int slp=0;slp<4;slp++)
					{
						pt1 = new Point3f(p1[slp].x+centre.x, p1[slp].y+centre.z, p1[slp].z+centre.y);
						pt2 = new Point3f(p1[(slp+1)%4].x+centre.x, 
								p1[(slp+1)%4].y+centre.z, 
								p1[(slp+1)%4].z+centre.y);
						bg.addChild(drawCylinder(app, pt1, pt2, element.radius, 0, false, northAngle));
					}
					break;
				case seaLevel:
					// add a sea level..
					Appearance appSea = new Appearance();
					// Sea level always uses its own translucent material and ignores the current
					// colour.
					appSea.setMaterial(new Material(back3Dcol, back3Dcol, back3Dcol, back3Dcol, 6.0f));
					// set transparency..
					TransparencyAttributes trans = new TransparencyAttributes();
					trans.setTransparency(0.5f);
					trans.setTransparencyMode(TransparencyAttributes.FASTEST);
					appSea.setTransparencyAttributes(trans);					
					// The disc is 0.05 thick and its radius is twice the file value.
					Cylinder seaLevel = new Cylinder(element.radius*2, 0.05f, appSea);
					Transform3D t3db3 = new Transform3D();
					TransformGroup baseTransform3 = new TransformGroup(t3db3);
					
					baseTransform3.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
					// The disc is centred on the model centre with no heading rotation, raised by
					// level.
					t3db3.setTranslation(new Vector3f(centre.x, centre.z + element.level, centre.y));
					baseTransform3.setTransform(t3db3);
					baseTransform3.addChild(seaLevel);
					bg.addChild(baseTransform3);		
					break;
				case label:
					Point3f ptLabel = rotate2D(element.pt1, northAngle);
					ptLabel.x += centre.x; ptLabel.z += centre.y; ptLabel.y += centre.z;
					
					// Labels from the model file use the current appearance, not the yellow label
					// appearance.
					Shape3D textLabelShape = label3D(app, element.labelStr);
					// createGroundLabel point
					Transform3D t3dLabelText = new Transform3D();
					t3dLabelText.setTranslation(new Vector3f(ptLabel.x, ptLabel.y, ptLabel.z));
					// level holds the label's scale factor read from the file.
					t3dLabelText.setScale(element.level);
					
					TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);
					textLabelTransform.addChild(textLabelShape);
					bg.addChild(textLabelTransform);
					break;
				case colour:
					// Changing app here affects only elements after this one in the list;
					// "default" restores the pipe or steel appearance.
					if (element.labelStr.equals("default")) {
						// do default steel..
						app = appPipe;
						if (doTextures) app = appSteel;
					} else {
						Color3f appCol = new Color3f(element.pt1.x, element.pt1.y, element.pt1.z);
						// The highlight is each channel raised by 0.1, giving a slightly lighter
						// sheen.
						Color3f highCol = new Color3f(element.pt1.x+0.1f, element.pt1.y+0.1f, element.pt1.z+0.1f);
						app = new Appearance();
						app.setMaterial(new Material(appCol, black, highCol, highCol, 60.0f));
					}				
					break;
				case sphere:
					p1[0] = element.pt1;										
					Point3f pt1s = rotate2D(p1[0], northAngle);
					pt1s.x += centre.x; pt1s.z += centre.y; pt1s.y += centre.z;
					// element.level is passed as the vertical scale of the sphere.
					bg.addChild(drawSphere(app, pt1s, element.radius,element.level));
							
					break;
				case sphereSq:
					p1[0] = element.pt1;										
					// Four spheres are placed at the mirrored corners, in the same pattern as
					// verticalColSquare.
					p1[1] = new Point3f(-element.pt1.x,element.pt1.y,element.pt1.z);										
					p1[2] = new Point3f(element.pt1.x,element.pt1.y,-element.pt1.z);										
					p1[3] = new Point3f(-element.pt1.x,element.pt1.y,-element.pt1.z);										
					for (int slp=0;slp<4;slp++) {
						pt1s = rotate2D(p1[slp], northAngle);
						pt1s.x += centre.x; pt1s.z += centre.y; pt1s.y += centre.z;
						bg.addChild(drawSphere(app, pt1s, element.radius, element.level));
					}
					break;
			}						
		}
		
		if (name != null) {
			
			// The name is split on '^' into lines that are stacked above the model.
			String[] bits = name.split("\\^");
			
			for (int lp=0;lp<bits.length;lp++) 
			{
				Shape3D textLabelShape = label3D(appLabel, bits[lp]);
				// createGroundLabel point
				Transform3D t3dLabelText = new Transform3D();
				// Earlier lines sit higher; with two lines the first is at maxHeight+0.5+1.4 and
				// the second at maxHeight+0.5+0.7 above centre.z.
				t3dLabelText.setTranslation(new Vector3f(centre.x, centre.z + maxHeight + 0.5f + ((bits.length-lp)*0.7f), centre.y));
				
				t3dLabelText.setScale(0.5);
				
				TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);
				textLabelTransform.addChild(textLabelShape);
				

				bg.addChild(textLabelTransform);

			}
			return bg;
		} else {
			return bg;
		}
		
	}
	
	/**
	 * Builds text centred on the origin that turns about that point to face the viewer, so it can
	 * be read from any angle.
	 */
	private Shape3D label3D(Appearance app, String name) {				
		Text3D labelText = new Text3D(font3D, name , new Point3f(0f, 0f, 0f));
		labelText.setAlignment(Text3D.ALIGN_CENTER);
		return new OrientedShape3D(labelText, app, OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f(0f, 0f, 0f));
	}
	
	private void loadTexture(Appearance app, String fname) {
		// If the texture file is not found the appearance is left unchanged, with no texture or
		// material set.
		File fl = new File(dvCore.codebase+"system/"+fname);
		if (fl.exists()==false) return;
		
		TextureLoader loader = new TextureLoader(
				dvCore.codebase+"system/"+fname, null);

		Texture texture = loader.getTexture();

		// blend the texture with the material colour
		TextureAttributes ta = new TextureAttributes();
		// MODULATE multiplies the texture by the lit grey material set below.
		ta.setTextureMode(TextureAttributes.MODULATE);
		app.setTextureAttributes(ta);

		// use this texture with a grey material
		app.setTexture(texture);
		// A grey material gives the light values that MODULATE multiplies the texture by.
		app.setMaterial(new Material(grey, grey, grey, grey, 50.0f));	    
	}	
}
