package com.interactivemesh.j3d.interchange.x3d;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.Loader;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Fog;
import javax.media.j3d.Light;
import javax.media.j3d.Node;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Sound;
import javax.media.j3d.TransformGroup;

// *********************************************************************
/**
 * Provides access to
 * <code>X3D</code> resources.
 * <p>
 * <code>X3D</code> is the web compatible binary or
 * XML format for <code>VRML</code>. These file formats hold
 * three dimensional graphics data. <code>X3D</code> scene
 * nodes are stored in a hierarchical file structure which is
 * similar to the Java 3D scene graph structure.
 */

public class X3dModelLoader
    implements Loader
{
	// Instance fields
	
	private X3dModelImporter xModelReader = null;    // The VRML/X3D importer
	/**
	 * This stays null until a base path or URL is set. Until then, setOptions is never called on
	 * the importer.
	 */
	private X3dImportOptions xImportOptions = null;  // The import options

	// Constructor

	/**
	 * Constructs a new X3dModelLoader
	 * object for import of
	 * <code>X3D</code> and <code>VRML</code> documents. The
	 * import options are not yet set (<code>null</code>).
	 */
	public X3dModelLoader()
	{
		super();
		xModelReader = new X3dModelImporter();
	}

	// Methods

	private void setImportOptions()
	{
		// Options are created and handed to the importer only on the first call. Later setters
		// modify this object without calling setOptions again.
		if (xImportOptions == null)
		{
			xImportOptions = new X3dImportOptions();
			xModelReader.setOptions(xImportOptions);
		}
	}

	/**
	 * Returns the base path name associated with this loader.
	 *
	 * @return The directory name or <code>null</code>.
	 */
	public String getBasePath()
	{
		// The result is null until a base path or URL has been set once.
		return (xImportOptions != null) ? xImportOptions.getResourcePath() : null;
	}
	
	/**
	 * Sets the base directory for X3D import by a given pathname.
	 * 
	 * @param pathName A pathname used for the X3D import directory.
	 */
	public void setBasePath(String pathName)
	{
		setImportOptions();
		// Setting a path clears any base URL, and setting a URL clears any path, because the
		// options keep only one of them.
		xImportOptions.setResourcePath(pathName);
	}

	/**
	 * Returns the base URL associated with this loader.
	 *
	 * @return The base URL or <code>null</code>.
	 */
	public URL getBaseUrl()
	{
		return (xImportOptions != null) ? xImportOptions.getResourceUrl() : null;
	}

	/**
	 * Sets the base directory for X3D import by a given URL.
	 * 
	 * @param url A URL used for the X3D import directory.
	 */
	public void setBaseUrl(URL url)
	{
		setImportOptions();
		xImportOptions.setResourceUrl(url);
	}
	
	/**
	 * Doesn't do anything.
	 * 
	 * @param flags The load flags.
	 */
	public void setFlags(int flags)
	{
	}
	
	/**
	 * Always returns 0.
	 * 
	 * @return 0
	 */
	public int getFlags()
	{
		return 0;
	}
	
	/**
	 * This maps the exception type onto the checked exceptions of the Loader interface. A null
	 * type and PARSE both become ParsingErrorException. Only the message is carried over, not the
	 * cause.
	 */
	private void throwException(X3dImportException excep)
		throws FileNotFoundException,
		       IncorrectFormatException,
		       ParsingErrorException
	{
		if (excep.getType() == X3dImportException.Type.FILE)
			throw new FileNotFoundException(excep.getMessage());
		else if (excep.getType() == X3dImportException.Type.FORMAT)
			throw new IncorrectFormatException(excep.getMessage());
		else
		{
			throw new ParsingErrorException(excep.getMessage());
		}
	}
	
	/**
	 * Loads a file and returns the contents as a
	 * Scene object.
	 * 
	 * @param resourceName The file name.
	 * @return contents as a new Scene object. Access the SceneGroup with
	 * the <code>getSceneGroup</code> method and navigate downward from there.
	 * 
	 * @exception FileNotFoundException If the file is not found
	 * @exception IncorrectFormatException If the format is not correct
	 * @exception ParsingErrorException If the file can not be parsed.
	 */
	public X3dScene load(String resourceName)
		throws FileNotFoundException, IncorrectFormatException,
		ParsingErrorException
	{
		// These stay null on failure. The catch always rethrows, so the scene is only built after
		// a successful read.
		Node[] topNodes = null;
		Map<String, SceneGraphObject> namedSGOs = null;
		try
		{
			xModelReader.read(resourceName);
			topNodes = xModelReader.getImport();
			namedSGOs = xModelReader.getNamedSGOs();
				
			// The results are fetched before clear(), so the returned scene holds this resource's
			// content. When the read throws, clear() is skipped.
			xModelReader.clear();
		}
		catch (X3dImportException excep)
		{
			// throwException always throws, so the return below is never reached from here.
			throwException(excep);
		}

		return new X3dScene(topNodes, namedSGOs, null);
	}

	/**
	 * Loads a resource and returns the contents as a
	 * Scene object.
	 * 
	 * @param resource The resource URL
	 * @return contents as a new Scene object. Access the SceneGroup with
	 * the <code>getSceneGroup</code> method and navigate downward from there.
	 * 
	 * @exception FileNotFoundException If the file is not found
	 * @exception IncorrectFormatException If the format is not correct
	 * @exception ParsingErrorException If the file can not be parsed.
	 */
	public X3dScene load(URL resource)
		throws FileNotFoundException, IncorrectFormatException,
		ParsingErrorException
	{
		Node[] topNodes = null;
		Map<String, SceneGraphObject> namedSGOs = null;
		try
		{
			xModelReader.read(resource);
			topNodes = xModelReader.getImport();
			namedSGOs = xModelReader.getNamedSGOs();
				
			xModelReader.clear();
		}
		catch (X3dImportException excep)
		{
			throwException(excep);
		}

		return new X3dScene(topNodes, namedSGOs, null);
	}
			
	/**
	 * Loads from a reader and returns the contents as a
	 * Scene object.
	 * 
	 * @param reader The Reader associated with the X3D/VRML file
	 * @return contents as a new Scene object. Access the SceneGroup with
	 * the <code>getSceneGroup</code> method and navigate downward from there.
	 * 
	 * @exception FileNotFoundException If the file is not found
	 * @exception IncorrectFormatException If the format is not correct
	 * @exception ParsingErrorException If the file can not be parsed.
	 */
	public X3dScene load(Reader reader)
		throws FileNotFoundException, IncorrectFormatException,
		ParsingErrorException
	{
		Node[] topNodes = null;
		Map<String, SceneGraphObject> namedSGOs = null;
		try
		{
			// The reader is not closed by this method.
			xModelReader.read(reader);
			topNodes = xModelReader.getImport();
			namedSGOs = xModelReader.getNamedSGOs();
			
			xModelReader.clear();
		}
		catch (X3dImportException excep)
		{
			throwException(excep);
		}
		
		return new X3dScene(topNodes, namedSGOs, null);
	}

	/**
	 * Closes the underlying importer.
	 */
	public void close()
	{
		// Only the importer is closed; xImportOptions is left as it is.
		xModelReader.close();
	}

	/**
	 * Data structure that implements Loader.Scene
	 */
	public static final class X3dScene
		implements Scene
	{
		// Instance fields
		
		private BranchGroup root = null;
		/**
		 * The named-object map is stored here without copying.
		 */
		private Map namedObjects = null;
		
		// Constructors
		
		/**
		 *  Can be called only in this class
		 */
		private X3dScene(Node[] topNodes, Map namedSGOs, String string)
		{
			// A fresh BranchGroup is always returned. A null or empty array gives an empty group.
			root = new BranchGroup();
			if (topNodes != null && topNodes.length > 0)
			{
				// Each node must not already have a parent; otherwise Java 3D throws
				// MultipleParentException.
				for (Node node : topNodes)
					root.addChild(node);
			}
			namedObjects = namedSGOs;
		}
		
		// Methods
		
		/**
		 * Returns the scene tree
		 */
		public BranchGroup getSceneGroup()
		{
			return root;
		}
		
		/**
		 * Get the textual description of the scene if provided
		 * 
		 * @return null
		 */
		public String getDescription()
		{
			return null;
		}
		
		/**
		 * Return a hashtable containing the scene's named objects
		 * 
		 * @return The named objects or null if there are none
		 */
		public Hashtable getNamedObjects()
		{
			Hashtable<String, SceneGraphObject> nObjects = null; 
			int ct = 0;
			// This returns null, not an empty table, when there are no names. The count ct also
			// serves as the initial capacity.
			if (namedObjects != null && (ct = namedObjects.size()) > 0)
			{
				// With capacity ct and load factor 1.0, all ct entries fit without a rehash.
				// Hashtable rejects null keys and values, so a null entry throws
				// NullPointerException.
				nObjects = new Hashtable<String, SceneGraphObject>(ct, 1.0F);
				nObjects.putAll(namedObjects);
			}
			return nObjects;
		}
		
		/**
		 * Get an array of TransformGroups containing the scene's view
		 * information in the order found in the scene, if provided
		 * 
		 * @return null
		 */
		public TransformGroup[] getViewGroups()
		{
			return null;
		}
		
		/**
		 * Get the horizontal fields of view of the scene's views, if provided
		 * 
		 * @return null
		 */
		public float[] getHorizontalFOVs()
		{
			return null;
		}
		
		/**
		 * Get an array of Light nodes found in the scene, if provided
		 * 
		 * @return null
		 */
		public Light[] getLightNodes()
		{
			return null;
		}
		
		/**
		 * Get an array of Background nodes found in the scene, if provided
		 * 
		 * @return null
		 */
		public Background[] getBackgroundNodes()
		{
			return null;
		}
		
		/**
		 * Get an array of Fog nodes found in the scene, if provided
		 * 
		 * @return null
		 */
		public Fog[] getFogNodes()
		{
			return null;
		}
		
		/**
		 * Get an array of Behavior nodes found in the scene
		 * 
		 * @return null
		 */
		public Behavior[] getBehaviorNodes()
		{
			return null;
		}
		
		/**
		 * Get an array of Sound nodes found in the scene
		 * 
		 * @return null
		 */
		public Sound[] getSoundNodes()
		{
			return null;
		}
	}
}
