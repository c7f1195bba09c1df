package com.interactivemesh.j3d.interchange.x3d;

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
public abstract class X3dMetadata
{
	
	// Instance fields

	private String def = null;         // The scene graph name in X3D.
	/**
	 * This holds the X3D 'name' attribute. It is kept apart from def because it is not a DEF/USE
	 * key.
	 */
	private String name = null;
	/**
	 * This flag only goes from false to true; no method resets it.
	 */
	private boolean isUsed = false;    // Reference flag for DEF/USE nodes.
	
	// Constructors
	
	/**
	 * Constructs a new X3dMetadata object
	 * with all internal fields set to default values.
	 */
	X3dMetadata()
	{
		super();
	}
	
	/**
	 * Constructs a new X3dMetadata object from scene graph
	 * and meta data string values.
	 * 
	 * @param def The DEF name as scene graph name in X3D.
	 * @param name The 'name' name contained in X3D.
	 */
	X3dMetadata(String def, String name)
	{
		super();

		// Both values are stored as given, and null is allowed here. However, name lookups in
		// X3dMetadataSet call getName() on each child.
		this.def = def;
		this.name = name;
	}
	
	// Methods
	
	/**
	 * Returns the DEF name of the X3D object. This name
	 * is used by X3D browsers to reuse scene graph components
	 * by using the USE name in another place of the X3D scene
	 * tree.
	 * 
	 * @return The DEF name of the X3D object.
	 */
	public String getDEF()
	{
		return def;
	}
	
	/**
	 * Returns the 'name' value in the 'Metadata' X3D element.
	 * This name does <b>not</b> implement a scene graph name
	 * for DEF/USE references and cannot be used in this way.
	 * 
	 * @return The 'name' name contained in X3D.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Informs if the node has been used by a USE tag name before.
	 * 
	 * @return <code>true</code> - the node has been used already.
	 */
	public boolean isUsed()
	{
		return isUsed;
	}
	
	/**
	 * Sets the 'used' flag to true.
	 */
	void setUsed()
	{
		// This is package-private, so code outside the package can read the flag but never set it.
		isUsed = true;
	}
	
} // X3dMetadata
