package com.interactivemesh.j3d.interchange.x3d;

import java.util.ArrayList;

/**
 * Provides access to
 * <code>X3D</code> meta data nodes of a file.
 * <p>
 * <code>X3D</code> is the web compatible binary or
 * XML format for <code>VRML</code>. These file formats hold
 * three dimensional graphics data. <code>X3D</code> scene
 * nodes are stored in a hierarchical file structure. Though
 * some tags are reserved for scene graph nodes also so-called
 * 'MetadataInteger' or 'MetadataString' definitions are allowed
 * to store additional data. Both node types can be nested in
 * analogy to a hierarchical file structure.
 * 
 */
public final class X3dMetadataSet
	extends X3dMetadata
{
	// Instance fields

	private ArrayList<X3dMetadataSet> metaSets = null;
	/**
	 * Both lists are created lazily on the first add. A set without children keeps both lists
	 * null.
	 */
	private ArrayList<X3dMetadataValue> metaValues = null;
	
	// Constructors

	/**
	 * Hides the default constructor.
	 */
	private X3dMetadataSet()
	{
		super();
	}
	
	/**
	 * Constructs a new package private X3dMetadataSet object
	 * from scene graph and meta data string values.
	 * 
	 * @param def The DEF name as scene graph name in X3D.
	 * @param name The 'name' name contained in X3D.
	 */
	X3dMetadataSet(String def, String name)
	{
		super(def, name);
	}
	
	// Methods

	/**
	 * Returns a string representation of the X3dMetadataSet.
	 * 
	 * @return The string representation.
	 */
	public @Override String toString()
	{
		// Object.toString supplies the class name and hash code; the 'name' value is appended.
		return super.toString()
		     + " - Name = " + getName();
	}

	void addSetNode(X3dMetadataSet set)
	{
		// Null children are ignored. Duplicates are kept, and each add appends in order.
		if (set != null)
		{
			if (metaSets == null)
				metaSets = new ArrayList<X3dMetadataSet>();
	
			metaSets.add(set);
		}
	}

	void addValueNode(X3dMetadataValue value)
	{
		if (value != null)
		{
			if (metaValues == null)
				metaValues = new ArrayList<X3dMetadataValue>();
	
			metaValues.add(value);
		}
	}

	/**
	 * Returns all X3D scene graph meta data
	 * 'MetadataSet' nodes that have a direct
	 * parent relationship to this node.
	 * 
	 * @return An array with the set nodes or
	 * <code>null</code> if there are no sets.
	 */
	public X3dMetadataSet[] getAllSets()
	{
		// This returns null rather than an empty array when there are no sets. The array is new,
		// but the elements are shared with this node.
		X3dMetadataSet[] xSets = null;
		
		if (metaSets != null && ! metaSets.isEmpty())
		{
			xSets = new X3dMetadataSet[metaSets.size()];
			metaSets.toArray(xSets);
		}
		
		return xSets;
	}
	
	/**
	 * Returns all X3D scene graph meta data
	 * 'MetadataInteger' or 'MetadataString'
	 * nodes that have a direct parent relationship
	 * to this node.
	 * 
	 * @return An array with the value nodes or
	 * <code>null</code> if there are no value
	 * nodes.
	 */
	public X3dMetadataValue[] getAllValues()
	{
		X3dMetadataValue[] xValues = null;
		
		if (metaValues != null && ! metaValues.isEmpty())
		{
			xValues = new X3dMetadataValue[metaValues.size()];
			metaValues.toArray(xValues);
		}
		
		return xValues;
	}
	
	/**
	 * Returns all X3D scene graph meta data set tags
	 * with a name given by the method parameter.
	 * 
	 * @param name The name of the sets to be found.
	 * @return An array with the found sets (empty if
	 * no set has that name) or <code>null</code> if
	 * there are no sets.
	 */
	public X3dMetadataSet[] getSets(String name)
	{
		X3dMetadataSet[] xSets = null;
		
		// The result is null when there are no sets at all, but an empty array when sets exist and
		// none match. Callers must tell the two cases apart.
		if (metaSets != null && ! metaSets.isEmpty())
		{
			ArrayList<X3dMetadataSet> setList = new ArrayList<X3dMetadataSet>();
			for (X3dMetadataSet set : metaSets)
			{
				// Each child's getName() is dereferenced, so a child with a null name throws
				// NullPointerException here. A null argument simply matches nothing.
				if (set.getName().equals(name))
					setList.add(set);
			}
			xSets = new X3dMetadataSet[setList.size()];
			setList.toArray(xSets);
		}

		return xSets;
	}
	
	/**
	 * Returns all X3D scene graph meta data value tags
	 * with a name given by the method parameter.
	 * 
	 * @param name The name of the values to be found.
	 * @return An array with the found values (empty if
	 * no value has that name) or <code>null</code> if
	 * there are no values.
	 */
	public X3dMetadataValue[] getValues(String name)
	{
		X3dMetadataValue[] xValues = null;
		
		if (metaValues != null && ! metaValues.isEmpty())
		{
			ArrayList<X3dMetadataValue> valueList = new ArrayList<X3dMetadataValue>();
			for (X3dMetadataValue value : metaValues)
			{
				if (value.getName().equals(name))
					valueList.add(value);
			}
			xValues = new X3dMetadataValue[valueList.size()];
			valueList.toArray(xValues);
		}

		return xValues;
	}
	
	/**
	 * Returns the first scene graph meta data 'MetadataSet' X3D tag
	 * with the same name value as given by the method parameter.
	 * 
	 * @param name The name of the set to be found.
	 * @return The found set or <code>null</code> if there is no set
	 * with that name.
	 */
	public X3dMetadataSet getSet(String name)
	{
		// The first match in insertion order wins. Later sets with the same name are reachable
		// only through getSets.
		if (metaSets != null && ! metaSets.isEmpty())
		{
			for (X3dMetadataSet set : metaSets)
			{
				if (set.getName().equals(name))
					return set;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first scene graph meta data 'MetadataInteger' / 'MetadataString'
	 * X3D tag with the same name value as given by the method parameter.
	 * 
	 * @param name The name of the value to be found.
	 * @return The found value or <code>null</code> if there is no value
	 * with that name.
	 */
	public X3dMetadataValue getValue(String name)
	{
		// The first match in insertion order wins. Later values with the same name are reachable
		// only through getValues.
		if (metaValues != null && ! metaValues.isEmpty())
		{
			for (X3dMetadataValue value : metaValues)
			{
				if (value.getName().equals(name))
					return value;
			}
		}
		return null;
	}
	
}
