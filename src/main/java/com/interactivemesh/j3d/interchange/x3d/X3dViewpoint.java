package com.interactivemesh.j3d.interchange.x3d;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

// *********************************************************************
/**
 * Informations about viewing point nodes from the <code>X3D</code>
 * scene graph.
 * <p>
 * <code>X3D</code> is the web compatible binary or
 * XML format for <code>VRML</code>. These file formats hold
 * three dimensional graphics data. <code>X3D</code> scene
 * nodes are stored in a hierarchical file structure which is
 * similar to the Java 3D scene graph.
 */

public final class X3dViewpoint
{
	// Instance fields

	private Point3d centerOfRot = 
		new Point3d(0.0, 0.0, 0.0);  // the center of rotation
	/**
	 * The default is a zero-angle rotation about +Z, which is the identity orientation.
	 */
	private AxisAngle4d orientation =
		new AxisAngle4d(0.0, 0.0, 1.0, 0.0);
	/**
	 * The default eye position is 10 units along +Z.
	 */
	private Point3d position =
		new Point3d(0.0, 0.0, 10.0);
	/**
	 * The value is in radians, π/4, and getFieldOfView returns it unchanged.
	 */
	private double fieldOfView =
		0.7853981633974483;  // the viewing field (45 degrees)
	private String description = null;   // description of the viewpoint

	// Constructors

	private X3dViewpoint()
	{
		super();
	}
	
	/**
	 * Constructs a holding object for a X3D viewpoint.
	 * 
	 * @param centerOfRot Center of the view.
	 * @param orientation Orientation of the view.
	 * @param position Position of the view.
	 * @param fieldOfView Field of view of the view.
	 * @param description Description of the view.
	 */
	X3dViewpoint(Point3d   centerOfRot,
	             AxisAngle4d orientation,
	             Point3d   position,
	             double    fieldOfView,
	             String    description)
	{
		// this() runs the field initializers. The set() calls then copy the arguments' values, so
		// later changes to those objects do not affect this viewpoint. A null argument throws
		// NullPointerException.
		this();

		this.centerOfRot.set(centerOfRot);
		this.orientation.set(orientation);
		this.position.set(position);
		this.fieldOfView = fieldOfView;
		this.description = description;
	}
	
	// Methods

	/**
	 * Returns the description String of the viewpoint.
	 * 
	 * @return The description of the viewpoint.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns the field of view of the viewpoint in radians.
	 * 
	 * @return The field of view of the viewpoint in radians.
	 */
	public double getFieldOfView()
	{
		return fieldOfView;
	}

	/**
	 * Sets the passed in <code>Point3d</code> to the centerOfRotation.
	 * 
	 * @param center the <code>Point3d</code> to receive the
	 * center of rotation
	 */
	public void getCenterOfRotation(Point3d center)
	{
		// The getters copy into a caller-supplied object, so the internal points stay unchanged. A
		// null target throws NullPointerException.
		if (center != null)
			center.set(centerOfRot);
		else
			throw new NullPointerException("center is null !!");
	}

	/**
	 * Sets the passed in <code>AxisAngle4d</code> to the orientation.
	 * 
	 * @param rotation the <code>AxisAngle4d</code> to receive the
	 * orientation
	 */
	public void getOrientation(AxisAngle4d rotation)
	{
		if (rotation != null)
			rotation.set(orientation);
		else
			throw new NullPointerException("rotation is null !!");
	}

	/**
	 * Sets the passed in <code>Point3d</code> to the
	 * position of the viewpoint.
	 * 
	 * @param position the <code>Point3d</code> to receive the
	 * viewpoint position
	 */
	public void getPosition(Point3d position)
	{
		if (position != null)
			position.set(this.position);
		else
			throw new NullPointerException("position is null !!");
	}
	
	/**
	 * Sets the given <code>Transform3D</code> to the orientation
	 * and position defined by the viewpoint.
	 * 
	 * @param transform the <code>Transform3D</code> to contain the 
	 * viewpoint definition.  The value in the object will be set.
	 */
	public void getViewingTransform(Transform3D transform)
	{
		if (transform != null)
		{
			// Order matters here. Transform3D.set(AxisAngle4d) replaces the whole matrix and
			// zeroes the translation, so the translation has to be set afterwards.
			transform.set(orientation);
			// centerOfRot plays no part in this transform.
			transform.setTranslation(new Vector3d(position));
		}
		else
			throw new NullPointerException("transform is null !!");
	}
}
