package com.interactivemesh.j3d.interchange.x3d;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.SharedGroup;

// -----------------------------------------------------------------------
/**
 * Base of the X3D importers; delegates to a partial
 * importer implementation.
 */
abstract class XImporterImpl
{
	// Instance fields
	
	private XShapeImporterImpl xImportImp = null;   // The partial importer implementation
	/**
	 * Both flags start false. The two setters make them mutually exclusive, so at most one is ever
	 * true.
	 */
	private boolean isAppearance = false;           // Appearance only read method.
	private boolean isGeometry = false;             // Geometry only read method.

	// Methods

	XShapeImporterImpl getImporter()
	{
		return xImportImp;
	}

	void setImporter(XShapeImporterImpl importer)
	{
		// Every subclass constructor calls this. Until it does, all delegating methods here throw
		// NullPointerException.
		xImportImp = importer;
	}

	/**
	 * To be called by constructors of appearance only importer classes.
	 */
	void setAppearanceOnly()
	{
		isAppearance = true;
		isGeometry = false;
	};
	
	/**
	 * To be called by constructors of geometry only importer classes.
	 */
	void setGeometryOnly()
	{
		isAppearance = false;
		isGeometry = true;
	};

	/**
	 * Returns the top level objects read so far.
	 * If two or more identical calls to this method don't return the same
	 * object then the error is most likely caused by reusing a DEF/USE
	 * identifier. In this case it is important to check X3D scene graph
	 * names of all imported X3D nodes to be unique. Otherwise users must not
	 * expect this method reliably to still return the right objects in future.
	 * @return The array of imported top level scene objects.
	 */

	public abstract SceneGraphObject[] getImport();
	
	public void clear()
	{
		// These public methods implement X3dImporter for all subclasses, so each subclass only has
		// to supply getImport.
		xImportImp.clear();
	}

	/**
	 * Closes the partial importer implementation.
	 */
	public void close()
	{
		xImportImp.close();
	}

	/**
	 * Does nothing in this implementation.
	 */
	public void onFileImported()
	{
	}
	
	public X3dImportOptions getOptions()
	{
		return xImportImp.getOptions();
	}

	public void setOptions(X3dImportOptions options)
	{
		xImportImp.setOptions(options);
	}

	public Map<String, SceneGraphObject> getNamedSGOs()
	{
		return xImportImp.getNamedSGOs();
	}
	
    public Map<String, SharedGroup> getSharedGroups()
    {
        return xImportImp.getSharedGroups();
    }
    
    public X3dViewpoint[] getViewpoints()
    {
        return xImportImp.getViewpoints();
    }
    
    public Map<String, String> getMetaTags()
    {
    	return xImportImp.getMetaTags();
    }
    
	public void read(File file)
		throws X3dImportException
	{
		// Every read passes the mode flags fixed at construction. All five source types go through
		// the same three-argument readImp.
		xImportImp.readImp(file, isAppearance, isGeometry);
	}
	
	public void read(InputStream inStream)
		throws X3dImportException
	{
		xImportImp.readImp(inStream, isAppearance, isGeometry);
	}
	
	public void read(Reader reader)
		throws X3dImportException
	{
		xImportImp.readImp(reader, isAppearance, isGeometry);
	}
	
    public void read(String fileName)
		throws X3dImportException
    {
    	xImportImp.readImp(fileName, isAppearance, isGeometry);
    }
    
    public void read(URL url)
    throws X3dImportException
    {
    	xImportImp.readImp(url, isAppearance, isGeometry);
    }
    
}
