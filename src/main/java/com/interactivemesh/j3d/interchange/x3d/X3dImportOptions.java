package com.interactivemesh.j3d.interchange.x3d;

import com.interactivemesh.j3d.OptionState;
import com.interactivemesh.j3d.VertexFormat;

import java.net.URL;
import java.util.EnumSet;

// -----------------------------------------------------------------------
/**
 * The options to modify the X3D import process.
 */
public class X3dImportOptions
	implements Cloneable
{

	// Instance fields

	private URL baseUrlU = null;             // The X3D resource path as a URL.
	/**
	 * Through the setters, at most one of basePathU and baseUrlU is non-null, because each setter
	 * clears the other.
	 */
	private String basePathU = null;         // The X3D resource path as a pathname.
	private boolean isUserBase = false;      // True if a user-defined URL or pathname is set.
	
	private OptionState j3DExtensionsState;  // State of reading Java 3D extensions.
	private OptionState metaTagImportState;  // State of reading 'meta' nodes.
	private OptionState viewpointImportState;
	private OptionState nonIndexedTypeState;
	private OptionState shaderState;
	private EnumSet<VertexFormat> byRefFlagSet;     // Buffer type flags used in J3D geometry nodes.
	
	// Constructor

	/**
	 * Constructs an X3dImportOptions object for
	 * import of X3D files.
	 */
	public X3dImportOptions()
	{
		super();
		setDefaults();
	}

	// Methods

	/**
	 * Returns the base directory for X3D import as a pathname.
	 * 
	 * @return The X3D resource path.
	 */
	public String getResourcePath()
	{
		return basePathU;
	}
	
	/**
	 * Sets the base directory for X3D import by a given pathname.
	 * 
	 * @param pathName A pathname used for the X3D import directory.
	 */
	public void setResourcePath(String pathName)
	{
		// The URL is cleared so that a path and a URL are never both active.
		baseUrlU = null;
		basePathU = pathName;
		// An empty pathname is stored but does not count as a user base. For example,
		// setResourcePath("") leaves isUserBase() false.
		isUserBase = (pathName != null && pathName.length() > 0);
	}
	
	/**
	 * Returns the base directory for X3D import as a URL.
	 * 
	 * @return The X3D resource path.
	 */
	public URL getResourceUrl()
	{
		return baseUrlU;
	}

    /**
     * Sets the base directory for X3D import by a given URL.
     * 
     * @param url a URL used for a file resource.
     */
    public void setResourceUrl(URL url)
	{
		basePathU = null;
		baseUrlU = url;
		// Any non-null URL counts as a user base.
		isUserBase = (url != null);
	}
	
	/**
	 * This is package-private. It is false after setDefaults, or after a setter received null or
	 * an empty pathname.
	 */
	boolean isUserBase()
	{
		return isUserBase;
	}

	/**
	 * Returns the state of importing Java 3D extension nodes.
	 * 
	 * @return The Java 3D extensions state.
	 */
	public OptionState getJ3DExtensionsState()
	{
		return j3DExtensionsState; 
	}
	
	/**
	 * Sets the state of importing Java 3D extension nodes.
	 * 
	 * @param onOff The Java 3D extensions state.
	 */
	public void setJ3DExtensionsState(OptionState onOff)
	{
		j3DExtensionsState = onOff;
	}
	
	/**
	 * Returns the state of reading 'meta' nodes.
	 * 
	 * @return The 'meta' import state.
	 */
	public OptionState getMetaTagImportState()
	{
		return metaTagImportState; 
	}
	
	/**
	 * Sets the state of importing 'meta' tags in X3D files.
	 * 
	 * @param onOff The 'meta' import state.
	 */
	public void setMetaTagImportState(OptionState onOff)
	{
		metaTagImportState = onOff;
	}
	
	/**
	 * Returns the state of creating 'non-indexed' geometry node types.
	 * 
	 * @return The non-indexed type state.
	 */
	public OptionState getNonIndexedTypeState()
	{
		return nonIndexedTypeState;
	}
	
	/**
	 * Sets the state of creating 'non-indexed' geometry node types.
	 * 
	 * @param onOff The non-indexed type state.
	 */
	public void setNonIndexedTypeState(OptionState onOff)
	{
		nonIndexedTypeState = onOff;
	}
	
	/**
	 * Returns the state of creating shader appearances
	 * from X3D appearance nodes.
	 * 
	 * @return The shader appearance state.
	 */
	public OptionState getShaderAppearanceState()
	{
		return shaderState;
	}
	
	/**
	 * Sets the state of creating shader appearances
	 * from X3D appearance nodes.
	 * 
	 * @param onOff The shader appearance state.
	 */
	public void setShaderAppearanceState(OptionState onOff)
	{
		shaderState = onOff;
	}
	
	/**
	 * Returns the state of reading 'Viewpoint' nodes.
	 * 
	 * @return The viewpoint import state.
	 */
	public OptionState getViewpointImportState()
	{
		return viewpointImportState; 
	}
	
	/**
	 * Sets the state of reading <code>Viewpoint</code> X3D nodes.
	 * 
	 * @param onOff The viewpoint import state.
	 */
	public void setViewpointImportState(OptionState onOff)
	{
		viewpointImportState = onOff;
	}
	
	/**
	 * Returns the flags that define for which buffer types the
	 * <code>BY_REFERENCE</code> flag is used when creating
	 * X3D geometry objects.
	 * 
	 * @return A copy of the <code>VertexFormat</code> enums of the
	 * <code>BY_REFERENCE</code> flags or <code>null</code>.
	 */
	public EnumSet<VertexFormat> getVertexFormat()
	{
		// A clone is returned so callers cannot change the stored set. Null means no BY_REFERENCE
		// flags are used.
		return (byRefFlagSet != null) ? byRefFlagSet.clone() : null;
	}
	
	/**
	 * Defines the <code>BY_REFERENCE</code> flags for Java 3D
	 * geometry objects by an EnumSet. A non-empty set must
	 * contain <code>BY_REFERENCE</code>.
	 * 
	 * @param refEnums The requested flags or <code>null</code> for
	 * the default option (using none of the flags).
	 */
	public void setVertexFormat(EnumSet<VertexFormat> refEnums)
	{
		if (refEnums != null)
		{
			// An empty set is accepted and kept as an empty set, which is distinct from null. Only
			// a non-empty set without BY_REFERENCE is rejected.
			if ( ! refEnums.isEmpty() && ! refEnums.contains(VertexFormat.BY_REFERENCE))
			{
				throw new X3dImportException("XImportOptions VertexFormat: no BY_REFERENCE flag !");
			}
			else
			{
				// The set is cloned so later changes to the caller's set do not alter these
				// options.
				byRefFlagSet = refEnums.clone();
			}
		}
		else
			byRefFlagSet = null;
	}

	/**
	 * Resets all fields in this X3dImportOptions
	 * object to default values.
	 */
	public void setDefaults()
	{
		baseUrlU = null;
		basePathU = null;
		isUserBase = false;
		// Java 3D extensions are the only state switched ON by default. Every other state starts
		// as IGNORE, with no base path or URL.
		j3DExtensionsState = OptionState.ON;
		metaTagImportState = OptionState.IGNORE;
		viewpointImportState = OptionState.IGNORE;
		nonIndexedTypeState = OptionState.IGNORE;
		shaderState = OptionState.IGNORE;
		byRefFlagSet = null;
	}
	
	/**
	 * Copies the values from the parameter options into
	 * the fields of this X3dImportOptions.
	 * 
	 * @param options The options to be copied.
	 */
	public void set(X3dImportOptions options)
	{
		// A null argument is rejected with NullPointerException rather than resetting the fields
		// to defaults.
		if (options != null)
		{
			baseUrlU = options.baseUrlU;
			basePathU = options.basePathU;
			isUserBase = options.isUserBase;
			j3DExtensionsState = options.j3DExtensionsState;
			metaTagImportState = options.metaTagImportState;
			viewpointImportState = options.viewpointImportState;
			nonIndexedTypeState = options.nonIndexedTypeState;
			shaderState = options.shaderState;
			// The set is cloned so the two option objects never share one EnumSet.
			if (options.byRefFlagSet != null)
				byRefFlagSet = options.byRefFlagSet.clone();
			else
				byRefFlagSet = null;
		}
		else
			throw new NullPointerException("XImportOptions options is null");
	}
	
	@Override
	public X3dImportOptions clone()
	{
		// The copy is built through the constructor, not super.clone(), so setDefaults runs first
		// and every field is then overwritten. A null set stays null from setDefaults.
		X3dImportOptions copy = new X3dImportOptions();
		copy.baseUrlU = baseUrlU;
		copy.basePathU = basePathU;
		copy.isUserBase = isUserBase;
		copy.j3DExtensionsState = j3DExtensionsState;
		copy.metaTagImportState = metaTagImportState;
		copy.viewpointImportState = viewpointImportState;
		copy.nonIndexedTypeState = nonIndexedTypeState;
		copy.shaderState = shaderState;
		if (byRefFlagSet != null)
			copy.byRefFlagSet = byRefFlagSet.clone();
		return copy;
	}
}
