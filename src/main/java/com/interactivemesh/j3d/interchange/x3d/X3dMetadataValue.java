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
public final class X3dMetadataValue
	extends X3dMetadata
{
	// Instance fields

	private Object value = null;
	
	// Constructors

	/**
	 * Hides the default constructor.
	 */
	private X3dMetadataValue()
	{
		super();
	}
	
	/**
	 * Constructs a new X3dMetadataValue object
	 * from scene graph and meta data string values.
	 * 
	 * @param def The DEF name as scene graph name in X3D.
	 * @param name The 'name' name contained in X3D.
	 * @param value The meta data 'value' array.
	 */
	X3dMetadataValue(String def, String name, Object value)
	{
		super(def, name);
		
		// The value is kept as a raw Object. Each typed getter below casts it to one specific
		// array type.
		this.value = value;
	}
	
	// Methods

	/**
	 * Returns a string representation of the X3dMetadataValue.
	 * 
	 * @return The string representation.
	 */
	public @Override String toString()
	{
		return super.toString()
		     + " - Name = " + getName();
	}
	
	/**
	 * Returns the value stored for this X3d metadata node.
	 * 
	 * @return The stored value object.
	 */
	public Object getValue()
	{
		return this.value;
	}

	/**
	 * Returns the first value of this metadata node as
	 * a <code>boolean</code>.
	 * 
	 * @return The first value contained.
	 * @exception ClassCastException If the internal value type
	 * doesn't enable the conversion.
	 */
	public boolean getBoolean()
		throws ClassCastException
	{
		// The value must be a String[]. The result is true only for "true" in any letter case; any
		// other text, or a null element, gives false.
		return new Boolean(((String[])this.value)[0]);
	}
	
	/**
	 * Returns the first value of this metadata node as
	 * a <code>double</code>.
	 * 
	 * @return The first value contained.
	 * @exception ClassCastException If the internal value type
	 * doesn't enable the conversion.
	 */
	public double getDouble()
		throws ClassCastException
	{
		// There is no numeric conversion: a float[] or int[] value throws ClassCastException
		// instead of widening. An empty array throws ArrayIndexOutOfBoundsException.
		return ((double[])this.value)[0];
	}
	
	/**
	 * Returns the first value of this metadata node as
	 * a <code>float</code>.
	 * 
	 * @return The first value contained.
	 * @exception ClassCastException If the internal value type
	 * doesn't enable the conversion.
	 */
	public float getFloat()
		throws ClassCastException
	{
		return ((float[])this.value)[0];
	}
	
	/**
	 * Returns the first value of this metadata node as
	 * an <code>int</code>.
	 * 
	 * @return The first value contained.
	 * @exception ClassCastException If the internal value type
	 * doesn't enable the conversion.
	 */
	public int getInt()
		throws ClassCastException
	{
		return ((int[])this.value)[0];
	}
	
	/**
	 * Returns the first value of this metadata node as
	 * a <code>String</code>.
	 * 
	 * @return The first value contained.
	 * @exception ClassCastException If the internal value type
	 * doesn't enable the conversion.
	 */
	public String getString()
		throws ClassCastException
	{
		// getString and getBoolean both read a String[], so a string node can answer either one.
		return ((String[])this.value)[0];
	}
	
}
