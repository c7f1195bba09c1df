/*
 * Holds one named metadata value as an untyped object and offers typed readers that each return
 * the first element of the matching array type. Bounds are built from a double array when
 * requested. They are cached only when the value carries a DEF name, so repeated calls then return
 * the same Bounds object.
 */
package com.interactivemesh.j3d.interchange.x3d;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingPolytope;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * A single metadata value.
 */
final class MetaDataOne extends MetaData {
	/**
	 * Each typed getter casts this to its own array type and reads index 0, so a mismatched type
	 * throws ClassCastException and an empty array throws ArrayIndexOutOfBoundsException.
	 */
	private Object value = null;
	/**
	 * Filled only for values with a DEF name; otherwise every getBounds call builds a new object.
	 */
	private Bounds boundsRef = null;
	
	MetaDataOne(final String DEF, final String name, final Object value) {
		super(DEF, name)
		;
		this.value = value;
	}
	
	@Override
	public String toString() {
		return "MetaDataOne Name = " + getName() + " !";
	}

	Object getValue() {
		return value;
	}
	
	/**
	 * Parsed with the Boolean constructor, so "true" in any letter case gives true and every other
	 * string gives false.
	 */
	boolean getBoolean() {
		return new Boolean((((String[])value)[0]));
	}
	
	double getDouble() {
		return (((double[])value)[0]);
	}
	
	float getFloat() {
		return (((float[])value)[0]);
	}
	
	int getInteger() {
		return (((int[])value)[0]);
	}
	
	String getString() {
		return (((String[])value)[0]);
	}

	Bounds getBounds() {
		if(boundsRef != null)
			return boundsRef;

		Object obj = null;

		double[] valArr = (double[]) value;
		int ct = valArr.length; 
		
		// Construct Bounds object of appropriate type
		if (ct == 4) {
			obj = new BoundingSphere(new Point3d(valArr[0], valArr[1], valArr[2]), valArr[3]); 
		} else if (ct == 6) {
			obj = new BoundingBox(new Point3d(valArr[0], valArr[1], valArr[2]),
					new Point3d(valArr[3], valArr[4], valArr[5])); 
		} else if (ct >= 16) {
			if ((ct % 4) == 0) { // four values per plane
		    	int ctPlanes = ct / 4;
		    	Vector4d[] planes = new Vector4d[ctPlanes];
		    	int k = 0;
		    	for(int i = 0; i < ctPlanes; i++) {
		    		// k advances four places per plane, reading the plane's four coefficients in
		    		// array order.
		    		planes[i] = new Vector4d(valArr[k++], valArr[k++],valArr[k++], valArr[k++]);
		    	}
				obj = new BoundingPolytope(planes);
		    }
		}
		
		if (obj == null)
			throw new X3dImportException("Metadata Bounds failed: length = " + ct + " !!");

		// Only DEF'd bounds are cached for reuse
		if(getDEF() != null)
			boundsRef = (Bounds) obj;
		
		return (Bounds) obj;
	}

}
