package com.interactivemesh.j3d.interchange.x3d;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.SharedGroup;

// *********************************************************************
/**
 * Imports X3D resources into the Java 3D scene graph.
 * <p>
 * <code>X3D</code> is the web compatible binary or
 * XML format for <code>VRML</code>. These file formats hold
 * three dimensional graphics data. <code>X3D</code> scene
 * nodes are stored in a hierarchical file structure which is
 * similar to the Java 3D scene graph.
 */
public interface X3dImporter
{

	// Methods

	/**
	 * Returns the import options.
	 * 
	 * @return The current import options.
	 */
	X3dImportOptions getOptions();
	
	/**
	 * Sets the new import options.
	 * 
	 * @param options The import options to be used for import.
	 */
	void setOptions(X3dImportOptions options);

	/**
	 * Parses an <code>X3D</code> document from a <code>File</code>.
	 * An exception is thrown if errors occur reading data from the given file.
	 * 
	 * @param file The <code>X3D</code> file.
	 * @exception X3dImportException The exception class.
	 */
	void read(File file)
		throws X3dImportException;
	
	/**
	 * Parses an <code>X3D</code> document from an <code>InputStream</code>.
	 * An exception is thrown if errors occur reading data from the given stream.
	 * 
	 * @param inStream The input stream to read.
	 * @exception X3dImportException The exception class.
	 */
	void read(InputStream inStream)
		throws X3dImportException;
	
	/**
	 * Parses an <code>X3D</code> document from a <code>Reader</code>.
	 * An exception is thrown if errors occur reading data from the given reader.
	 * 
	 * @param reader The reader to read.
	 * @exception X3dImportException The exception class.
	 */
	void read(Reader reader)
		throws X3dImportException;

    /**
     * Parses an <code>X3D</code> document given by a file name.
     * An exception is thrown if errors occur reading data from the given file.
     * 
     * @param fileName The X3D file name (including path and extension).
     * @exception X3dImportException The exception class.
     */
    void read(String fileName)
    	throws X3dImportException;

    /**
     * Parses an <code>X3D</code> document from a <code>URL</code>.
     * An exception is thrown if errors occur reading data from the given resource.
     * 
     * @param url The URL that denotes the resource to be read.
     * @exception X3dImportException The exception class.
     */
    void read(URL url)
    	throws X3dImportException;

	/**
	 * Called after a file has been imported.
	 */
	void onFileImported();
	
	/**
	 * Returns an array that contains the top level objects of X3D resources
	 * imported so far.
	 * 
	 * @return An array that contains the imported top level objects.
	 */
	SceneGraphObject[] getImport();
	
	/**
	 * Returns the imported scene graph objects that have a name,
	 * accessible by that name.
	 * 
	 * @return A <code>Map</code> with all imported named scene graph objects.
	 */
	Map<String, SceneGraphObject> getNamedSGOs();

    /**
     * Returns the imported <code>SharedGroup</code>s by name.
     * 
     * @return A <code>Map</code> containing the imported
     * <code>SharedGroup</code> objects.
     */
    Map<String, SharedGroup> getSharedGroups();
    
    /**
     * Returns all X3D view points imported so far.
     * 
     * @return The X3D view points imported so far.
     */
    X3dViewpoint[] getViewpoints();
    
    /**
     * Returns all 'meta' tags from X3D file imports.
     * For every entry the tag name is stored as a key
     * item for the tag content.
     * 
     * @return A <code>Map</code> with all imported
     * 'meta' tags.
     */
    Map<String, String> getMetaTags(); 
    
	/**
	 * Clears the imported data.
	 */
	void clear();

	/**
	 * Closes the importer and releases its resources.
	 */
	void close();
	
} // X3dImporter
