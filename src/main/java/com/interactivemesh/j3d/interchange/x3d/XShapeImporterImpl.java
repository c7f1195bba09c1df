package com.interactivemesh.j3d.interchange.x3d;

import com.interactivemesh.image.ImageFactory;
import com.interactivemesh.j3d.OptionState;
import com.interactivemesh.j3d.VertexFormat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.media.j3d.Appearance;
import javax.media.j3d.Bounds;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.NodeComponent;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class XShapeImporterImpl {
	// ------------------------------------------------------------------------
	// Attributes
	// ------------------------------------------------------------------------

	// Version strings
	private static String importerVersion = "0.9.0";
	private String x3dfileVersion = "";

	// Creator of XShapeImporterImpl
	private XImporterImpl xImporterImpl = null; // null, if inline importer

	// Flag for user source
	private boolean isUserBase = false;

	// URL + url + string
	// or if isUserBase == true, base from user
	// is first priority.
	private String protocolU = null; // set by user InputSource
	private String hostU = null; // --- " ---
	private int portU = -1; // --- " ---
	private String basepathU = null; // --- " ---
	private String protocolF = null; // set by file
	private String hostF = null; // --- " ---
	private int portF = -1; // --- " ---
	private String basepathF = null; // --- " ---

	// Document builder to load and parse the DOM
	private DocumentBuilder domBuilder = null;

	// True if shape importer is closed
	private boolean isClosed = false;

	// Appearance flag for read: true if appearances only
	private boolean isAppearsOnly = false;

	// Geometry flag for read: true if geometries only
	private boolean isGeomsOnly = false;

	// True if multi geometry only is allowed for Shape3D creation.
	// Flag for constructor in case of inline.
	boolean isMultiGeoms = false;

	// Utility methods, tolerance data
	Utils utils = new Utils();

	// Hashmaps to keep shared objects and list of USE references
	// in order to set them multiple times shared
	SharedObjects sharedObj = null;

	// Importer options
	private X3dImportOptions importOptions = null;

	// True if Java 3D extensions are set: allowed or handled
	boolean isJ3DExts = true;

	// True if viewpoint import is allowed
	boolean isViewpointImport = false;

	// Index value to handle vertex format for importer
	// (independent from metadata and options)
	private int vertexFormatOption = Integer.MIN_VALUE;

	// State to handle non-indexed type for importer
	// (independent from metadata and options)
	private OptionState nonIndexedTypeOption = OptionState.IGNORE;

	// State to handle shader appearance for importer
	// (independent from metadata and options)
	// Not used here
	OptionState shaderOption = OptionState.IGNORE;

	// ImageFactory to create textures with shared image objects
	private ImageFactory imageFactory = null;

	// List of USE names defined in Inline nodes
	ArrayList<String> inlineUSE = null;

	// Flag if inline is running
	boolean isInline = false;

	// Reference to top importer
	private XShapeImporterImpl topImporter = null;

	// Hashmap of contents with defined names
	Map<String, SceneGraphObject> namedSGOs = null;

	// List of X3D viewpoints
	ArrayList<X3dViewpoint> viewpointList = null;

	// Lists for contents
	private ArrayList<Shape3D> shape3DList = null;
	private ArrayList<Appearance> appearList = null;
	private ArrayList<GeometryArray> geomList = null;

	// HashMap to avoid shared data clones
	HashMap<String, SharedGroup> sgRefs = null;

	// List of hashmaps of inline nodes to avoid shared data clones
	ArrayList<HashMap<String, SharedGroup>> sgRefsInlines = null;
	/**
	 * This is used only to size the map built in getSharedGroups.
	 */
	int sgRefsInlinesCount = 0; // Counts DEFs of all inlined nodes

	// Map of X3D meta tags
	private Map<String, String> metaTags = null;

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------

	XShapeImporterImpl(XImporterImpl xImporterImpl) {
		// Build DocumentBuilder in local constructor to throw exception
		// immediately, if DocumentBuilder initialization fails
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			// Define attributes of the document builder
			domFactory.setCoalescing(false);
			// Entity references stay unexpanded. Namespace awareness is off, so tag names such as
			// "X3D", "Scene" and "Shape" are compared below as plain, case-sensitive strings.
			domFactory.setExpandEntityReferences(false);
			domFactory.setIgnoringComments(true); // Comments not of interest
			domFactory.setIgnoringElementContentWhitespace(false);
			domFactory.setNamespaceAware(false);
			domFactory.setValidating(false); // We don't have a DTD, just the
												// X3D header
			domFactory.setXIncludeAware(false);

			// Create the document builder
			domBuilder = domFactory.newDocumentBuilder();
			// The document builder must not load external entities
			// referenced by the document
			domBuilder.setEntityResolver(new EntityResolver() {
				// Public ids starting with the X3D DTD prefix get an empty XML declaration instead
				// of the DTD. Every other external entity gets zero bytes, so parsing never
				// fetches anything named by the document.
				public InputSource resolveEntity(String publicId, String systemId)
						throws SAXException, IOException {
					String web3DPublicId = "ISO//Web3D//DTD X3D";

					if (publicId != null && publicId.startsWith(web3DPublicId)) {
						// just the header => everything OK
						return new InputSource(new ByteArrayInputStream(
								"<?xml version='1.0' encoding='UTF-8'?>"
										.getBytes()));
					} else {
						// Any other external entity is replaced by empty content
						return new InputSource(new ByteArrayInputStream(new byte[0]));
					}
				}
			});

		} catch (FactoryConfigurationError fce) {
			throw new X3dImportException(fce);
		} catch (ParserConfigurationException pce) {
			throw new X3dImportException(pce);
		}

		this.xImporterImpl = xImporterImpl;
		// Each importer creates its own factory here. The inline constructor replaces it with the
		// top importer's, and doClose closes the factory only for a non-inline importer.
		imageFactory = new ImageFactory(); // Independent from inline
	}

	// ------------------------------------------------------------------------
	// constructor for inlines
	private XShapeImporterImpl(XShapeImporterImpl topImporter,
			X3dImportOptions topOptions, boolean multiGeoms) {
		// A null creator means that imported() sends no notification for inline importers.
		this(null); // Not main importer

		isInline = true;
		this.topImporter = topImporter;
		isMultiGeoms = multiGeoms;
		// Options of the top importer
		setOptions(topOptions);
		// Image factory is shared with the top importer
		imageFactory = topImporter.imageFactory;
	}

	// ------------------------------------------------------------------------
	final void clear() {
		clearForNextImport();
	}

	final void close() {
		doClose();
	}

	// Clears attributes before next file import
	void clearForNextImport() {
		// Addresses
		// URL + url + string
		// or if isUserBase == true, base from user
		// is first priority.
		protocolU = null; // set by user InputSource
		hostU = null; // --- " ---
		portU = -1; // --- " ---
		basepathU = null; // --- " ---

		// Default subimporter flags
		isJ3DExts = true; // True if Java 3D extensions are set: allowed or
							// handled
		if (!isInline)
			isMultiGeoms = false;
		isViewpointImport = false;

		// States to handle Java3D extensions for importers
		// (independent from metadata and options)
		nonIndexedTypeOption = OptionState.IGNORE;
		shaderOption = OptionState.IGNORE;

		// Index value to handle Java3D extensions for importers
		// (independent from metadata and options)
		vertexFormatOption = Integer.MIN_VALUE;

		// domBuilder, importOptions will not be cleared,
		// because reread is possible

		// Lists
		clearLists();
	}

	// close Method
	void doClose() {
		// This object can't be used anymore
		isClosed = true;

		// Builder and options not needed anymore
		domBuilder = null;
		importOptions = null;

		// Release native memory
		if (!isInline && (imageFactory != null))
			imageFactory.close();

		// SG object lists not needed anymore
		clearLists();
	}

	// Checks if closed
	private boolean checkIsClosed() {
		// Throws once close() has run; on an open importer it returns false.
		if (isClosed)
			throw new X3dImportException(
					"XMImporter is closed ! Can't be used anymore !");
		return isClosed;
	}

	// clears lists
	private void clearLists() {
		if (namedSGOs != null) {
			namedSGOs.clear();
			namedSGOs = null;
		}
		if (shape3DList != null) {
			shape3DList.clear();
			shape3DList = null;
		}
		if (geomList != null) {
			geomList.clear();
			geomList = null;
		}
		if (appearList != null) {
			appearList.clear();
			appearList = null;
		}

		// Hashmaps
		if (sgRefs != null) {
			sgRefs.clear();
			sgRefs = null;
		}
		if (sgRefsInlines != null) {
			sgRefsInlines.clear();
			sgRefsInlines = null;
		}
		// SG data not needed anymore
		if (viewpointList != null) { // Top and inline Viewpoint list not
										// needed anymore
			viewpointList.clear();
			viewpointList = null;
		}

		// Inline USE names not needed anymore
		if (inlineUSE != null) {
			inlineUSE.clear();
			inlineUSE = null;
		}

		// Meta tags not needed anymore
		if (metaTags != null) {
			metaTags.clear();
			metaTags = null;
		}
	}

	// ------------------------------------------------------------------------
	// Clear only shape list for reader (oneShape)
	void clearImportedShape3Ds() {
		if (shape3DList != null) {
			shape3DList.clear();
			shape3DList = null;
		}
	}

	// ------------------------------------------------------------------------
	// Address or file handling

	// Sets base URL from user object, if available
	private void setBaseUrl(URL url) {
		if (url != null) {
			// Use user values
			// URL + url + string
			// or if isUserBase == true, base from user
			// is first priority.
			// set by user InputSource
			protocolU = url.getProtocol();
			hostU = url.getHost();
			portU = url.getPort();
			basepathU = url.getPath();
			// The trailing '/' makes the URL path usable as a directory base. For example, the
			// path "/models" becomes "/models/".
			if (!basepathU.endsWith("/"))
				basepathU += "/";
		}
		writeBase("setBaseUrl");
	}

	// Sets base path (pathName) from user object, if available
	private void setBasePath(String pathName) {
		if (pathName != null && pathName.length() > 0) {
			// Use user values
			// URL + url + string
			// or if isUserBase == true, base from user
			// is first priority.
			// Set by user InputSource
			pathName = pathName.trim();
			// For example, "C:\res" becomes "C:/res/" and then a file URL with path "/C:/res/". A
			// relative path gives null and throws below.
			pathName = pathName.replace('\\', '/');
			if (!pathName.endsWith("/"))
				pathName += "/";
			URL url = getUrlForAbsolutPath(pathName, "UserBasePath", ""); // Check
																			// for
																			// file:
																			// or
																			// URL
			// Can't contain any DEF string here
			if (url == null) {
				throw new X3dImportException(
						"Can't create absolute URL from = " + pathName)
						.setType(X3dImportException.Type.FILE);
			}
			protocolU = url.getProtocol();
			hostU = url.getHost();
			portU = url.getPort();
			basepathU = url.getPath();
		}
		writeBase("setBasePath");
	}

	// ------------------------------------------------------------------------
	// Returns a list (ArrayList) with absolute URLs for the given resource
	// strings. Relative strings are resolved against the user base or the
	// file base.
	ArrayList<URL> getResourceUrlsFor(String urlsString, String resType,
			String defString, boolean inline) {
		// The url attribute is an MFString. Every entry is turned into an absolute URL in document
		// order, and the caller tries them in that order.
		ArrayList<String> urlStrings = utils.getMFStrings(urlsString, false);
		if (urlStrings != null && !urlStrings.isEmpty()) {
			ArrayList<URL> urlList = new ArrayList<URL>(urlStrings.size());
			for (String urlString : urlStrings) {
				urlString = urlString.replace('\\', '/');
				// Can be file: or URL
				URL url = getUrlForAbsolutPath(urlString, resType, defString); // Check
																				// for
																				// file:
																				// or
																				// URL
				// No absolute path for resource
				if (url == null) {
					// With inline == true the user base is always skipped. An Inline url is
					// resolved against the directory of the file that holds the Inline, so nested
					// inlines resolve against their own file.
					if (!inline && isUserBase) {
						// Create new URL for user resource
						// by base from user
						try {
							url = new URL(protocolU, hostU, portU,
									normalizePath(basepathU, urlString));
						} catch (MalformedURLException e) {
							throw new X3dImportException(
									"\nCan't build URL for resource realtive to user base.\nprotocol = "
											+ protocolU + ", host = " + hostU
											+ ", port = " + portU
											+ "\nbasepath = " + basepathU
											+ "\nrelativePath = " + urlString);
						}
					} else {
						// Create URL for file resource
						try {
							url = new URL(protocolF, hostF, portF,
									normalizePath(basepathF, urlString));
						} catch (MalformedURLException e) {
							throw new X3dImportException(
									"\nCan't build URL for resource relative to file.\nprotocol = "
											+ protocolF + ", host = " + hostF
											+ ", port = " + portF
											+ "\nbasepath = " + basepathF
											+ "\nrelativePath = " + urlString);
						}
					}
				}
				if (url != null)
					urlList.add(url);
			}
			if (urlList.isEmpty())
				throw new X3dImportException(resType
						+ ": Can't create any URL !\n url string = " + urlsString
						+ "\nDEF = " + defString + " !");
			return urlList;
		} else
			throw new X3dImportException(resType
					+ ": No readable string for URL !  DEF = " + defString + " !");
	}

	// Check for absolut URL resource path; if any, create full URL
	// (url, file:)
	// Returns null for relative paths.
	// /tmp/myScene.x3d Linux, Mac
	// /C:/tmp/myScene.x3d Windows
	private URL getUrlForAbsolutPath(String path, String type, String defString) {
		URL url = null;
		// Returns null only for relative paths; the caller resolves those against a base. path
		// must not be empty, because charAt(0) is read.
		int colonIndex = path.indexOf(":");
		try {
			if (colonIndex > 0) {
				String startString = path.substring(0, colonIndex);
				String startStringLC = startString
						.toLowerCase(Locale.ENGLISH);
				// This is a prefix test, so "https" matches through "http" and "jar" also covers
				// "jar:file:..." URLs.
				if (startStringLC.startsWith("jar")
						|| startStringLC.startsWith("http")
						|| startStringLC.startsWith("file")
						|| startStringLC.startsWith("ftp")) {
					// urlString has a protocol; use it
					URI uri = new URI(path);
					url = uri.toURL();
				} else {
					// e.g. Windows drive letter
					if (path.charAt(0) != '/') {
						// A colon after some other prefix is taken as a drive letter. For example,
						// "C:/tmp/x.x3d" becomes a file URL with path "/C:/tmp/x.x3d".
						url = new URL("file", null, '/' + path);
					} else {
						URI uri = new URI(path);
						url = uri.toURL();
					}
				}
			} else {
				// Probably Linux, Mac, .. local file
				if (path.charAt(0) == '/')
					url = new URL("file", null, path);
			}
			return url;
		} catch (URISyntaxException e) {
			throw new X3dImportException(type
					+ ": Can't create URI !\nPath = " + path + "\nDEF = "
					+ defString + " !");
		} catch (MalformedURLException e) {
			throw new X3dImportException(type
					+ ": Can't create URL !\nPath = " + path + "\nDEF = "
					+ defString + " !");
		}
	}

	// base and child are strings
	// If child contains ../../ contributions, the number of path levels
	// are subtracted from base in order to reach the target directory according
	// to child.
	private String normalizePath(String base, String child) {
		// We assume here base is a directory and not a file path

		if (child.indexOf("./") == 0) {
			// A leading "./" is removed only once. Base must already end with '/', e.g. base "/d/"
			// and child "./a.png" give "/d/a.png".
			child = child.substring(2);
			return new String(base + child);
		}

		int lastBaseIndex = -1;

		// Every "../" must be a leading, consecutive prefix of child. The number of levels is
		// computed from the position of the last one, e.g. "../../x.wrl" has its last "../" at 3,
		// so ct = 3/3 + 1 = 2.
		int lastChildIndex = child.lastIndexOf("../");
		int ct = 0;
		if (lastChildIndex >= 0)
			ct = (lastChildIndex / 3) + 1;

		if (ct > 0) {
			// length - 2 skips the trailing '/' of base, so the first '/' found is the one in
			// front of the last directory name.
			int fromIndex = base.length() - 2;
			lastBaseIndex = base.lastIndexOf('/', fromIndex);
			if (lastBaseIndex < 0) {
				throw new X3dImportException("normalizePath : lastBaseIndex < 0 ! "
						+ "\nbase = " + base + " child = " + child);
			}
			// If base = /C:/myroot/
			// lastBaseIndex points to / before myroot

			ct--;
			while (ct > 0) {
				// Backwards to previous possible '/', if any
				lastBaseIndex = base.lastIndexOf('/', lastBaseIndex - 1);

				if (lastBaseIndex >= 0)
					ct--;
				else {
					throw new X3dImportException("normalizePath : lastBaseIndex < 0 ! "
							+ "\nbase = " + base + " child = " + child);
				}
			}
			// Worked example: base "/C:/a/b/c/" with child "../../x.wrl". The first search finds
			// index 7 and the loop then finds 5, giving "/C:/a/" + "x.wrl" = "/C:/a/x.wrl". Going
			// above the root throws.
			return new String(base.substring(0, lastBaseIndex + 1)
					+ child.substring(lastChildIndex + 3));
		} else
			return new String(base + child);
	}

	// ------------------------------------------------------------------------
	// Importer options

	X3dImportOptions getOptions() {
		return importOptions;
	}

	void setOptions(X3dImportOptions options) {
		importOptions = options;
	}

	// ------------------------------------------------------------------------
	// Contents

	// Returns map of SceneGraphObjects with defined names from this importer
	Map<String, SceneGraphObject> getNamedSGOs() {
		HashMap<String, SceneGraphObject> nObjects = null;
		int ct = 0;
		if (namedSGOs != null && (ct = namedSGOs.size()) > 0) {
			// Capacity equal to the size with load factor 1.0 holds all entries without rehashing.
			nObjects = new HashMap<String, SceneGraphObject>(ct, 1.0f);
			Set<Map.Entry<String, SceneGraphObject>> set = namedSGOs.entrySet();
			Iterator<Map.Entry<String, SceneGraphObject>> iterator = set
					.iterator();
			Map.Entry<String, SceneGraphObject> entry = null;
			while (iterator.hasNext()) {
				entry = iterator.next();
				nObjects.put(entry.getKey(), entry.getValue());
			}
			// Don't clear lists here, a caller may still use them.
			return nObjects;
		}
		return nObjects;
	}

	// ------------------------------------------------------------------------
	// Returns map of SharedGroups from this importer
	Map<String, SharedGroup> getSharedGroups() {
		HashMap<String, SharedGroup> sgs = null;

		int ct = 0;
		if (sgRefs != null && (ct = sgRefs.size()) > 0) {
			// Room is reserved for the top entries plus all DEFs counted from inlines.
			sgs = new HashMap<String, SharedGroup>(ct + sgRefsInlinesCount, 1.0f);
			Set<Map.Entry<String, SharedGroup>> set = sgRefs.entrySet();
			Iterator<Map.Entry<String, SharedGroup>> iterator = set.iterator();
			Map.Entry<String, SharedGroup> entry = null;
			while (iterator.hasNext()) {
				entry = iterator.next();
				sgs.put(entry.getKey(), entry.getValue());
			}
			// Don't clear lists here, a caller may still use them.
		}

		int k = 1;
		if (sgRefsInlines != null && (ct = sgRefsInlines.size()) > 0) {
			if (sgs == null)
				sgs = new HashMap<String, SharedGroup>(sgRefsInlinesCount, 1.0f);
			HashMap<String, SharedGroup> sgRefsInline = null;
			Set<Map.Entry<String, SharedGroup>> set = null;
			Iterator<Map.Entry<String, SharedGroup>> iterator = null;
			Map.Entry<String, SharedGroup> entry = null;
			String key = null;
			String keyNew = null;
			// k is index for unique new key
			for (int i = 0; i < ct; i++) {
				sgRefsInline = sgRefsInlines.get(i);
				set = sgRefsInline.entrySet();
				iterator = set.iterator();
				entry = null;
				while (iterator.hasNext()) {
					entry = iterator.next();
					key = entry.getKey();
					// k is shared by all colliding keys. For example, "A" becomes "A_1", and a
					// later colliding "B" becomes "B_2", not "B_1".
					if (sgs.containsKey(key)) {
						// Add index with starting value 1
						keyNew = key + "_" + k;
						k++;
						while (sgs.containsKey(keyNew)) {
							keyNew = key + "_" + k;
							k++;
						}
						key = keyNew;
					}
					sgs.put(key, entry.getValue());
				}
			}

			// Don't clear list here, a caller may still use it.
		}
		return sgs;
	}

	// ------------------------------------------------------------------------
	// Returns array of X3D viewpoints or null
	X3dViewpoint[] getViewpoints() {
		X3dViewpoint[] vps = (X3dViewpoint[]) null;
		int ct = 0;
		if (viewpointList != null && (ct = viewpointList.size()) > 0) {
			// A new array is returned, so clearing or closing the importer later doesn't change
			// it. An empty list returns null, never an empty array.
			vps = new X3dViewpoint[ct];
			for (int i = 0; i < ct; i++)
				vps[i] = viewpointList.get(i);

			// Don't clear list here, a caller may still use it.
			return vps;
		}
		return vps;
	}

	// ------------------------------------------------------------------------
	// Returns map of X3D meta tags or null
	Map<String, String> getMetaTags() {
		HashMap<String, String> mTags = null;
		int ct = 0;
		if (metaTags != null && (ct = metaTags.size()) > 0) {
			mTags = new HashMap<String, String>(ct, 1.0f);
			Set<Map.Entry<String, String>> set = metaTags.entrySet();
			Iterator<Map.Entry<String, String>> iterator = set.iterator();
			Map.Entry<String, String> entry = null;
			while (iterator.hasNext()) {
				entry = iterator.next();
				mTags.put(entry.getKey(), entry.getValue());
			}
			// Don't clear lists here, a caller may still use them.
			return mTags;
		}
		return mTags;
	}

	// ------------------------------------------------------------------------
	// Returns array of Shape3D objects or null
	Shape3D[] getImportedShapes() {
		Shape3D[] shapes = (Shape3D[]) null;
		int ct = 0;
		if (shape3DList != null && (ct = shape3DList.size()) > 0) {
			shapes = new Shape3D[ct];
			for (int i = 0; i < ct; i++)
				shapes[i] = shape3DList.get(i);

			// Don't clear list here, a caller may still use it.
			return shapes;
		}
		return shapes;
	}

	// ------------------------------------------------------------------------
	// Returns array of Appearance objects or null
	Appearance[] getImportedAppearances() {
		Appearance[] appears = (Appearance[]) null;
		int ct = 0;
		if (appearList != null && (ct = appearList.size()) > 0) {
			appears = new Appearance[ct];
			for (int i = 0; i < ct; i++)
				appears[i] = appearList.get(i);

			// Don't clear list here, a caller may still use it.
			return appears;
		}
		return appears;
	}

	// ------------------------------------------------------------------------
	// Returns array of GeometryArray objects or null
	GeometryArray[] getImportedGeometries() {
		GeometryArray[] geoms = (GeometryArray[]) null;
		int ct = 0;
		if (geomList != null && (ct = geomList.size()) > 0) {
			geoms = new GeometryArray[ct];
			for (int i = 0; i < ct; i++)
				geoms[i] = geomList.get(i);

			// Don't clear list here, a caller may still use it.
			return geoms;
		}
		return geoms;
	}

	// ------------------------------------------------------------------------
	// imported()
	void imported() {
		// No automatic close after import here
		if (xImporterImpl != null) // Only for main importer
			xImporterImpl.onFileImported();
	}

	// ------------------------------------------------------------------------
	// Intentionally empty
	private void writeBase(String string) {
	}

	// ------------------------------------------------------------------------
	// Reading methods
	// Reads content from file
	void readImp(File file, boolean appearsOnly, boolean geomsOnly) {
		if (checkIsClosed())
			return; // Is closed

		if (file == null)
			throw new X3dImportException("File is null !")
					.setType(X3dImportException.Type.FILE);
		if (!file.exists())
			throw new X3dImportException("File doesn't exist !")
					.setType(X3dImportException.Type.FILE);
		if (file.isDirectory())
			throw new X3dImportException("File is directory !")
					.setType(X3dImportException.Type.FILE);
		if (!file.canRead())
			throw new X3dImportException("File can't be read !")
					.setType(X3dImportException.Type.FILE);

		clearForNextImport(); // Keep file

		// Type of extraction -- appearance only or geometry only
		isAppearsOnly = appearsOnly;
		isGeomsOnly = geomsOnly;

		// New base set from file
		try {
			URL fileUrl = file.toURI().toURL();
			protocolF = fileUrl.getProtocol();
			hostF = fileUrl.getHost();
			portF = fileUrl.getPort();
			basepathF = fileUrl.getPath(); // e.g. /C:/x3dfiles/dir/file

			// Keep path up to and including last '/'.
			// If the string has no '/', the base is '/'
			int index = basepathF.lastIndexOf('/');
			// For example, "/C:/x3dfiles/dir/file.x3d" gives the base "/C:/x3dfiles/dir/".
			if (index >= 0)
				basepathF = basepathF.substring(0, index + 1);
			else if (index < 0)
				basepathF = Character.toString('/');
		} catch (MalformedURLException mue) {
			throw new X3dImportException(mue)
					.setType(X3dImportException.Type.FILE);
		}
		writeBase("readImp(File file ...");

		try {
			loadFromStream(new FileInputStream(file));
		} catch (FileNotFoundException fnfe) {
			throw new X3dImportException(fnfe)
					.setType(X3dImportException.Type.FILE);
		}
	}

	// ------------------------------------------------------------------------
	// Reads geometry or appearance only or full content from file name
	void readImp(String fileName, boolean appearsOnly, boolean geomsOnly) {
		if (checkIsClosed())
			return; // Is closed

		if (fileName == null || fileName.length() < 1)
			throw new X3dImportException("read(fileName) : File name is null !")
					.setType(X3dImportException.Type.FILE);

		clearForNextImport(); // Keep fileName

		// Type of extraction -- appearance only or geometry only
		isAppearsOnly = appearsOnly;
		isGeomsOnly = geomsOnly;

		URL fileUrl = null;
		try {
			fileName = fileName.replace('\\', '/');
			fileUrl = getUrlForAbsolutPath(fileName, "Read file name", ""); // Check
																			// for
																			// file:
																			// or
																			// URL
			if (fileUrl == null) {
				// Relative path: resolve against the working directory
				String userDir = System.getProperty("user.dir"); // Return
																	// directory
																	// wherever
																	// java
																	// application
																	// was called

				if (userDir.length() > 0) {
					// For example, user.dir "C:\work" becomes "/C:/work/". A relative "../m.x3d"
					// then resolves to "/C:/m.x3d".
					userDir = userDir.replace('\\', '/');
					if (userDir.charAt(0) != '/')
						userDir = '/' + userDir;
					if (userDir.charAt(userDir.length() - 1) != '/')
						userDir += '/';
					fileUrl = new URL("file", null,
							normalizePath(userDir, fileName));
				}
			}
			// This is reached with a relative name when user.dir is empty.
			if (fileUrl == null) {
				throw new X3dImportException("read(fileName) : Can' create URL f0r = \n"
						+ fileName).setType(X3dImportException.Type.FILE);
			}
			protocolF = fileUrl.getProtocol();
			hostF = fileUrl.getHost();
			portF = fileUrl.getPort();
			basepathF = fileUrl.getPath();

			// Keep path up to and including last '/'.
			// If the string has no '/', the base is '/'
			int index = basepathF.lastIndexOf('/');
			if (index >= 0)
				basepathF = basepathF.substring(0, index + 1);
			else if (index < 0)
				basepathF = Character.toString('/');
		} catch (SecurityException se) {
			throw new X3dImportException(se)
					.setType(X3dImportException.Type.FILE);
		} catch (MalformedURLException mue) {
			throw new X3dImportException(mue)
					.setType(X3dImportException.Type.FILE);
		}
		writeBase("readImp(String fileName ...");

		try {
			InputStream stream = fileUrl.openStream();
			loadFromStream(stream);
		} catch (IOException ioe) {
			throw new X3dImportException(ioe)
					.setType(X3dImportException.Type.FILE);
		}
	}

	// ------------------------------------------------------------------------
	// Reads geometry or appearance only or full content from URL
	void readImp(URL url, boolean appearsOnly, boolean geomsOnly) {
		if (checkIsClosed())
			return; // Is closed

		if (url == null)
			throw new X3dImportException("url is null !")
					.setType(X3dImportException.Type.FILE);

		clearForNextImport(); // Keep url

		// Type of extraction -- appearance only or geometry only
		isAppearsOnly = appearsOnly;
		isGeomsOnly = geomsOnly;

		// New base from URL
		protocolF = url.getProtocol();
		hostF = url.getHost();
		portF = url.getPort();
		basepathF = url.getPath();

		// Keep path up to and including last '/'.
		// If the string has no '/', the base is '/'
		int index = basepathF.lastIndexOf('/');
		// The file name is cut off, so relative resources resolve against the directory of the
		// URL.
		if (index >= 0)
			basepathF = basepathF.substring(0, index + 1);
		else
			// index < 0
			basepathF = Character.toString('/');

		writeBase("readImp(URL url ...");

		try {
			InputStream stream = url.openStream();
			loadFromStream(stream);
		} catch (IOException ioe) {
			throw new X3dImportException(ioe)
					.setType(X3dImportException.Type.FILE);
		}
	}

	// ------------------------------------------------------------------------
	// Reads geometry or appearance only or full content from InputStream
	// Either this method OR read(Reader reader)
	void readImp(InputStream stream, boolean appearsOnly, boolean geomsOnly) {
		if (checkIsClosed())
			return; // Is closed

		if (stream == null)
			throw new X3dImportException("Input stream is null !")
					.setType(X3dImportException.Type.FILE);

		clearForNextImport(); // Keep stream

		// Type of extraction -- appearance only or geometry only
		isAppearsOnly = appearsOnly;
		isGeomsOnly = geomsOnly;

		// The base is the directory where the java
		// application was called (user.dir).
		try {
			String userDir = System.getProperty("user.dir"); // Return
																// directory
																// wherever java
																// application
																// was called
			userDir = userDir.replace('\\', '/');
			// user.dir must not be empty, because charAt(0) is read. A stream has no location of
			// its own, so the working directory serves as the base.
			if (userDir.charAt(0) != '/')
				userDir = '/' + userDir;
			URL userUrl = new URL("file", null, userDir); // Set base
			protocolF = userUrl.getProtocol();
			hostF = userUrl.getHost();
			portF = userUrl.getPort();
			basepathF = userUrl.getPath();
			if (basepathF.length() > 0) {
				if (basepathF.charAt(basepathF.length() - 1) != '/')
					basepathF += '/';
			} else
				basepathF = Character.toString('/');
		} catch (SecurityException se) {
			throw new X3dImportException(se)
					.setType(X3dImportException.Type.FILE);
		} catch (MalformedURLException mue) {
			throw new X3dImportException(mue)
					.setType(X3dImportException.Type.FILE);
		}
		writeBase("readImp(InputStream stream ...");

		loadFromStream(stream);
	}

	// ------------------------------------------------------------------------
	// Reads from Reader
	// Either this method OR read(InputStream stream)
	void readImp(Reader reader, boolean appearsOnly, boolean geomsOnly) {
		if (checkIsClosed())
			return; // Is closed

		if (reader == null)
			throw new X3dImportException("Reader is null !")
					.setType(X3dImportException.Type.FILE);

		clearForNextImport(); // Keep reader

		// Type of extraction -- appearance only or geometry only
		isAppearsOnly = appearsOnly;
		isGeomsOnly = geomsOnly;

		// The base is the directory where the java
		// application was called (user.dir).
		try {
			String userDir = System.getProperty("user.dir"); // Return
																// directory
																// wherever java
																// application
																// was called
			userDir = userDir.replace('\\', '/');
			if (userDir.charAt(0) != '/')
				userDir = '/' + userDir;
			URL userUrl = new URL("file", null, userDir); // Set base
			protocolF = userUrl.getProtocol();
			hostF = userUrl.getHost();
			portF = userUrl.getPort();
			basepathF = userUrl.getPath();
			if (basepathF.length() > 0) {
				if (basepathF.charAt(basepathF.length() - 1) != '/')
					basepathF += '/';
			} else
				basepathF = Character.toString('/');
		} catch (SecurityException se) {
			throw new X3dImportException(se)
					.setType(X3dImportException.Type.FILE);
		} catch (MalformedURLException mue) {
			throw new X3dImportException(mue)
					.setType(X3dImportException.Type.FILE);
		}
		writeBase("readImp(Reader reader...");

		InputSource source = null;
		// A Reader delivers characters, so there is no GZip detection on this path.
		if (!(reader instanceof BufferedReader)) {
			BufferedReader br = new BufferedReader(reader);
			source = new InputSource(br);
		} else {
			source = new InputSource(reader);
		}
		loadFromSource(source);
	}

	// ------------------------------------------------------------------------
	// Loads from stream, unzips GZip data
	private void loadFromStream(InputStream stream) {
		try {
			boolean isGzip = false;

			// To make reset of stream possible
			InputStream is = stream;
			// mark/reset only works on a stream that supports marking. Without this wrapper,
			// reset() would fail and the GZip check would throw.
			if (!stream.markSupported()) {
				BufferedInputStream bis = new BufferedInputStream(stream);
				is = bis;
			}

			// This peeks at the first 20 bytes and then rewinds with reset(), so the XML parser
			// still sees the stream from its first byte. If the stream holds fewer than 20 bytes,
			// the rest of buf stays zero and the stream is treated as plain XML.
			try {
				// Check for GZip
				// The magic number is 1f 8b
				byte[] buf = new byte[20];
				// Mark at start
				is.mark(buf.length);
				// Read first bytes
				is.read(buf, 0, buf.length);
				// Reset stream (start at mark)
				is.reset();

				// The magic number 1f 8b is written as 31 and -117 because Java bytes are signed,
				// so 0x8b arrives as -117. The last alternative matches any stream whose first
				// three bytes are 1f 8b 08, so it also covers the second one.
				if ((buf[0] == 37 && buf[1] == 213 && buf[2] == 8 && buf[3] == 8)
						|| (buf[0] == 31 && buf[1] == -117 && buf[2] == 8 && buf[3] == 8)
						|| (buf[0] == 31 && buf[1] == -117 && buf[2] == 8))
					isGzip = true; // GZip data
			} catch (IOException ioe) {
				throw new X3dImportException("Check for GZip failed !!")
						.setType(X3dImportException.Type.FILE);
			}

			InputSource source = null;
			if (isGzip) {
				try {
					// The GZIPInputStream constructor reads the GZip header. If that read fails,
					// the stream is parsed as uncompressed XML instead of the import failing.
					GZIPInputStream gzStream = new GZIPInputStream(is, 4096);
					source = new InputSource(gzStream);
				} catch (IOException ioe) {
					// Try without Gzip
					source = new InputSource(is);
				}
			} else {
				source = new InputSource(is);
			}

			loadFromSource(source);
		} catch (Exception e) {
			throw new X3dImportException(e)
					.setType(X3dImportException.Type.FILE);
		}
	}

	// Exception handler for loadFromSource(InputSource source)
	private void handleException(Exception ex, InputSource source) {
		// The source's stream or reader is closed before the rethrow. This method always throws.
		try { // To be sure
			InputStream stream = source.getByteStream();
			if (stream != null)
				stream.close();
			else {
				Reader reader = source.getCharacterStream();
				if (reader != null)
					reader.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		ex.printStackTrace();
			throw new X3dImportException(ex)
					.setType(X3dImportException.Type.FILE);
	}

	// ------------------------------------------------------------------------
	// Parses the source and loads the first Scene
	private void loadFromSource(InputSource source) {
		Document domDocument = null;
		Element docElement = null;
		try {
			domDocument = domBuilder.parse(source);
			docElement = domDocument.getDocumentElement();
		} catch (SAXException e1) {
			handleException(e1, source);
		} catch (IOException e2) {
			handleException(e2, source);
		} catch (Exception e1) {
			handleException(e1, source);
		}

		// Parse failures never reach this point, because handleException always throws.
		if (docElement == null)
			throw new X3dImportException(
					"DocumentBuilder didn't return a document element !")
					.setType(X3dImportException.Type.FORMAT);
		// The match is exact and case-sensitive.
		if (!docElement.getTagName().equals("X3D"))
			throw new X3dImportException("Document element is not a X3D element !")
					.setType(X3dImportException.Type.FORMAT);

		NodeList sceneList = docElement.getElementsByTagName("Scene");
		if (sceneList == null || sceneList.getLength() < 1)
			throw new X3dImportException("No Scene element found !")
					.setType(X3dImportException.Type.PARSE);

		// Load meta tags (if needed)
		NodeList headList = docElement.getElementsByTagName("head");
		if (headList != null && headList.getLength() > 0) {
			// Only the first head element and its meta children are examined.
			Element headElement = (Element) headList.item(0); // Only one allowed here
			NodeList metaList = headElement.getElementsByTagName("meta");

			int meataCt = 0;
			if (metaList != null && (meataCt = metaList.getLength()) > 0) {
				Element metaElement = null;
				String name = null;
				String content = null;
				if (importOptions != null && OptionState.isON(importOptions.getMetaTagImportState())) {
					// Metatag import is demanded
					metaTags = new HashMap<String, String>(meataCt + 1, 1.0f);
					for (int j = 0; j < meataCt; j++) {
						metaElement = (Element) metaList.item(j);
						name = metaElement.getAttribute("name");
						if (name != null && name.length() > 0) {
							content = metaElement.getAttribute("content");
							if (content == null || content.length() < 1)
								content = "";

							metaTags.put(name, content);

							// The version meta tag is read in both branches, even when meta tag
							// import is off.
							if (name.equals("xmodelimporterj3d"))
								x3dfileVersion = content;

						}
					}
				}
				else {
					for (int j = 0; j < meataCt; j++) {
						metaElement = (Element) metaList.item(j);
						name = metaElement.getAttribute("name");
						if (name.equals("xmodelimporterj3d")) {
							content = metaElement.getAttribute("content");
							if (content == null || content.length() < 1)
								content = "";
							x3dfileVersion = content;
							break;
						}
					}
				}
			}
		}
		// This is reset on every load, so a user base from an earlier file can't leak into this
		// one. ResourcePath is checked first and wins over ResourceUrl.
		isUserBase = false; // If not userBase: take file base

		// Importer options valid one time per file load
		if (importOptions != null) {
			// User address
			// URL + url + string
			// or if isUserBase == true, base from user
			// is first priority.
			if (importOptions.getResourcePath() != null) {
				setBasePath(importOptions.getResourcePath());
				isUserBase = true;
			} else if (importOptions.getResourceUrl() != null) {
				setBaseUrl(importOptions.getResourceUrl());
				isUserBase = true;
			}

			OptionState state = null;

			// Java 3D extension
			state = importOptions.getJ3DExtensionsState();
			// IGNORE keeps the default set in clearForNextImport: Java 3D extensions on, viewpoint
			// import off.
			if (!OptionState.isIGNORE(state))
				isJ3DExts = OptionState.isON(state); // Import Java 3D
														// extensions or not

			// Viewpoints
			state = importOptions.getViewpointImportState();
			if (!OptionState.isIGNORE(state)) {
				isViewpointImport = OptionState.isON(state);
				// The list exists only when viewpoint import is ON. getViewpoint adds to it
				// without a null check, so it must only be called when isViewpointImport is true.
				if (isViewpointImport)
					viewpointList = new ArrayList<X3dViewpoint>();
			}

			// Non-indexed type
			nonIndexedTypeOption = importOptions.getNonIndexedTypeState();

			// Shader appearance
			shaderOption = importOptions.getShaderAppearanceState();

			// Vertex format
			EnumSet<VertexFormat> vRefFormat = importOptions.getVertexFormat();
			// The options are applied after parsing but before doLoading, so every geometry of
			// this file sees the same vertex format and flags.
			vertexFormatOption = utils.getVertexFormatByRef(vRefFormat);

		}
		// Only the first Scene is loaded
		Element sceneElement = (Element) sceneList.item(0);
		// Any further Scene elements are ignored.
		doLoading(sceneElement);
	}

	// Creates list USE names defined in Inline's
	void createUSELists(Element sceneElement) {
		NodeList inlineList = sceneElement.getElementsByTagName("Inline");
		Element element = null;
		String useName = null;
		int length = 0;
		inlineUSE = new ArrayList<String>();
		if (inlineList != null && (length = inlineList.getLength()) > 0) {
			inlineUSE.ensureCapacity(length / 2 + 1);
			for (int i = 0; i < length; i++) {
				// For all Inline defined inside the scene,
				// save USE strings into the list.
				element = (Element) inlineList.item(i);
				useName = element.getAttribute("USE");
				// USE names of a single character are not recorded.
				if (useName != null && useName.length() > 1)
					inlineUSE.add(useName);
			}
			inlineUSE.trimToSize();
		}
	}

	// Does the work (mostly delegates work to other methods)
	void doLoading(Element sceneElement) {

		createUSELists(sceneElement);
		int shapeCt = 0;
		// Only direct children of Scene are examined. Shapes nested in other grouping nodes are
		// not loaded, except through a Group that carries the MultipleGeometry metadata.
		NodeList shapeList = sceneElement.getChildNodes();
		// An empty Scene leaves namedSGOs and the content lists null and sends no imported()
		// notification.
		if (shapeList != null && (shapeCt = shapeList.getLength()) >= 1) {
			// Evaluate Viewpoints of this scene level first
			if (isViewpointImport) {
				// Viewpoints are collected before any Shape is loaded, and also only from direct
				// children of Scene.
				for (int j = 0; j < shapeCt; j++) {
					Element shapInlineElement = null;
					String tagName = null;
					if (shapeList.item(j) instanceof Element) {
						shapInlineElement = (Element) shapeList.item(j);
						tagName = shapInlineElement.getTagName();
						if (tagName.equals("Viewpoint"))
							getViewpoint(shapInlineElement);
					}
				}
			}
			// Generate map
			namedSGOs = new HashMap<String, SceneGraphObject>();

			// Create shared objects helper
			sharedObj = new SharedObjects(isJ3DExts);

			// Loads Appearances only or Geometries only or Shape3D objects
			if (isAppearsOnly)
				doLoadingAppearance(shapeList, shapeCt);
			else if (isGeomsOnly)
				doLoadingGeometry(shapeList, shapeCt);
			else if (isMultiGeoms)
				doLoadingMultiGeomsShape3D(shapeList, shapeCt);
			else
				doLoadingShape3Ds(shapeList, shapeCt);

			// DEF/USE tables live for one file only. Each inline file gets its own importer and
			// SharedObjects, so a USE can't refer to a DEF in another file.
			sharedObj.clear();
			sharedObj = null;

			// Notify importer that loading is finished
			imported();
		}
	}

	// ------------------------------------------------------------------------
	// Loads appearances only from Shapes and Inlines
	private void doLoadingAppearance(NodeList shapeList, int shapeCt) {
		// Appearances are taken from top-level Shapes and from loaded Inlines. Each Shape
		// contributes at most one.
		appearList = new ArrayList<Appearance>(shapeCt);
		for (int j = 0; j < shapeCt; j++) {
			Element shapInlineElement = null;
			String tagName = null;
			if (shapeList.item(j) instanceof Element) {
				shapInlineElement = (Element) shapeList.item(j);
				tagName = shapInlineElement.getTagName();
				if (tagName.equals("Shape")) {
					// getElementsByTagName searches at any depth, so the first Appearance in
					// document order below the Shape is taken.
					NodeList list = shapInlineElement
							.getElementsByTagName("Appearance");
					if (list != null && list.getLength() > 0) {
						Element appearElement = (Element) list.item(0);
						AppearanceNode appearNode = createAppearance(
								appearElement, null);
						if (appearNode != null) {
							// No geometry exists in this mode, so the multi texture is completed
							// with null.
							if (appearNode.isMultiTexture())
								appearNode.completeTexture(null);

							appearList.add(appearNode.getAppearance());
						}
					}
				} else if (tagName.equals("Inline") && isLoadInline(shapInlineElement)) {
					// Use options of the top importer
					Object object = null;
					if (isInline) {
						object = getInline(shapInlineElement, topImporter,
								topImporter.getOptions(), true, false, false, tagName);
					} else {
						object = getInline(shapInlineElement, this, getOptions(), true, false, false, tagName); // First
																												// level
																												// inline
					}

					if (object != null && object instanceof Appearance[]) {
						Appearance[] appearArrays = (Appearance[]) object;
						for (Appearance appearArray : appearArrays)
							appearList.add(appearArray);
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Loads geometries only from Shapes and Inlines
	private void doLoadingGeometry(NodeList shapeList, int shapeCt) {
		geomList = new ArrayList<GeometryArray>(shapeCt);
		for (int j = 0; j < shapeCt; j++) {
			Element shapInlineElement = null;
			String tagName = null;
			if (shapeList.item(j) instanceof Element) {
				shapInlineElement = (Element) shapeList.item(j);
				tagName = shapInlineElement.getTagName();
				if (tagName.equals("Shape")) {
					NodeList list = shapInlineElement.getChildNodes();
					if (list != null && list.getLength() > 0) {
						GeometrySet geomNode = createGeometry(list);
						if (geomNode != null) {
							if (geomNode.isMultiGeoms()) {
								for (GeometryArray geomArray : geomNode
										.getGeometryArrays())
									geomList.add(geomArray);
							} else {
								GeometryArray geomArray = geomNode
										.getGeometryArray();
								geomList.add(geomArray);
							}
							// The arrays are already in geomList. Only unshared sets are disposed,
							// because a DEF set may still be reached through USE.
							if (!geomNode.isShared)
								geomNode.dispose();
						}
					}
				} else if (tagName.equals("Inline") && isLoadInline(shapInlineElement)) {
					// Use options of the top importer
					Object object = null;
					if (isInline) {
						object = getInline(shapInlineElement, topImporter,
								topImporter.getOptions(), false, true, false, tagName);
					} else {
						object = getInline(shapInlineElement, this, getOptions(), false, true, false, tagName); // First
																												// level
																												// Inline
					}

					if (object != null && object instanceof GeometryArray[]) {
						GeometryArray[] geomArrays = (GeometryArray[]) object;
						for (GeometryArray geomArray : geomArrays)
							geomList.add(geomArray);
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Loads all data from first shape branch to a Shape3D
	// with multiple geometries
	void doLoadingMultiGeomsShape3D(NodeList shapeList, int shapeCt) {
		Element shapInlineElement = null;
		String tagName = null;
		int nextIndex = 0;
		if (shape3DList == null)
			shape3DList = new ArrayList<Shape3D>(1); // 1 Shape3D
		Shape3D shape3D = null;
		EquiClass equiClass = null;

		// -----------------------------------------------------------------------------
		// Search for the first geometry in the file and read it into a Shape3D object
		for (int j = 0; j < shapeCt; j++) {
			if (shapeList.item(j) instanceof Element) {
				shapInlineElement = (Element) shapeList.item(j);
				tagName = shapInlineElement.getTagName();
				if (tagName.equals("Shape")) {
					shape3D = getShape3D(shapInlineElement);
					if (shape3D == null)
						throw new X3dImportException(
								"XShapeImport multi geometry : can't read first Shape !");
					GeometryArray geomArray = (GeometryArray) shape3D
							.getGeometry(0);
					if (geomArray == null)
						throw new X3dImportException(
								"XShapeImport multi geometry : first Shape has no geometry !");
					// The first geometry decides the class. Later Shape geometries of any other
					// class are left out.
					equiClass = utils.getEquivalenceClass(geomArray);

					shape3DList.add(shape3D);

					nextIndex = j + 1; // Store ansiliary index
					break;
				} else if (tagName.equals("Inline") && isLoadInline(shapInlineElement)) {
					// Loads the first geometry of first multiGeoms inline file
					// Use options of the top importer
					Object object = null;
					if (isInline) {
						object = getInline(shapInlineElement, topImporter,
										topImporter.getOptions(), false, false, true, tagName);
					} else {
						object = getInline(shapInlineElement, this, getOptions(), false, false, true, tagName); // First
																												// level
																												// Inline
					}

					if (object != null && object instanceof Shape3D[]) {
						Shape3D[] shapes = (Shape3D[]) object;
						// Only the first shape of the inline is taken as the base Shape3D.
						shape3D = shapes[0];
						GeometryArray geomArray = (GeometryArray) shape3D
								.getGeometry(0);
						if (geomArray == null)
							throw new X3dImportException(
									"XShapeImport multi geometry : first inlined Shape has no geometry !");
						equiClass = utils.getEquivalenceClass(geomArray);

						shape3DList.add(shape3D);

						nextIndex = j + 1; // Store ansiliary index
						break;
					} else {
						throw new X3dImportException(
								"XShapeImport multi geometry : can't read first Shape from inline !");
					}
				}
			}
		}

		// -----------------------------------------------------------------------------
		// Read all geometries of the same EquivalenceClass into the Shape3D
		for (int j = nextIndex; j < shapeCt; j++) {
			if (shapeList.item(j) instanceof Element) {
				shapInlineElement = (Element) shapeList.item(j);
				tagName = shapInlineElement.getTagName();
				if (tagName.equals("Shape")) {
					NodeList list = shapInlineElement.getChildNodes();
					if (list != null && list.getLength() > 0) {
						GeometrySet geomNode = createGeometry(list);
						if (geomNode != null) {
							if (geomNode.isMultiGeoms()) {
								for (GeometryArray geomArray : geomNode
										.getGeometryArrays()) {
									EquiClass eclass = utils
											.getEquivalenceClass(geomArray);
									if (equiClass == eclass) // All from one
																	// equivalence
																	// class
										shape3D.addGeometry(geomArray);
								}
							} else {
								GeometryArray geomArray = geomNode
										.getGeometryArray();
								EquiClass eclass = utils
										.getEquivalenceClass(geomArray);
								if (equiClass == eclass) // All from one
																// equivalence
																// class
									shape3D.addGeometry(geomArray);
							}
							if (!geomNode.isShared)
								geomNode.dispose();
						}
					}
				}
				// Embedded inline with multi geometry import
				else if (tagName.equals("Inline") && isLoadInline(shapInlineElement)) {
					// Use options of the top importer
					Object object = null;
					if (isInline) {
						object = getInline(shapInlineElement, topImporter,
								topImporter.getOptions(), false, true, false, tagName);
					} else {
						object = getInline(shapInlineElement, this, getOptions(), false, true, false, tagName); // First
																												// level
																												// Inline
					}

					if (object != null && object instanceof GeometryArray[]) {
						GeometryArray[] geomArrays = (GeometryArray[]) object;
						for (GeometryArray geomArray : geomArrays)
							if (geomArray != null)
								shape3D.addGeometry(geomArray);
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Loads data from all shape branches to Shape3D objects
	private void doLoadingShape3Ds(NodeList shapeList, int shapeCt) {
		shape3DList = new ArrayList<Shape3D>(shapeCt);

		// For all
		for (int j = 0; j < shapeCt; j++) {
			// Check is Element
			Element shapeOrInlineElement = null;
			String tagName = null;
			if (shapeList.item(j) instanceof Element) {
				shapeOrInlineElement = (Element) shapeList.item(j);
				tagName = shapeOrInlineElement.getTagName();
				// Is Shape
				if (tagName.equals("Shape")) {
					// Create Shape3D and add it to Shape3D list
					Shape3D shape3D = getShape3D(shapeOrInlineElement);
					if (shape3D != null)
						shape3DList.add(shape3D);
				} else if (tagName.equals("Group") && isJ3DExts) {
					// Check for multi geometry import
					// Java 3D extensions have to be allowed
					NodeList childNodes = shapeOrInlineElement.getChildNodes();
					MetaDataSet metaSet = getSGOMetadataSet(childNodes);
					if (metaSet != null) {
						// Only a Group with MultipleGeometry true is loaded, and its children go
						// through the multi geometry path.
						MetaDataOne one = metaSet.getOne("MultipleGeometry");
						if (one != null && one.getBoolean()) {
							int length = 0;
							if (childNodes != null
									&& (length = childNodes.getLength()) > 0)
								doLoadingMultiGeomsShape3D(childNodes, length);
						}
					}
				}
				// Is Inline
				else if (tagName.equals("Inline") && isLoadInline(shapeOrInlineElement)) {
					// Use options of the top importer
					Object object = null;
					if (isInline) {
						object = getInline(shapeOrInlineElement, topImporter,
										topImporter.getOptions(), false, false, false, tagName);
					} else {
						object = getInline(shapeOrInlineElement, this, getOptions(), false, false, false, tagName); // First
																												// level
																												// Inline
					}
					if (object != null && object instanceof Shape3D[]) {
						Shape3D[] shape3Ds = (Shape3D[]) object;
						for (Shape3D shape3D : shape3Ds) {
							shape3DList.add(shape3D);
						}
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Complete node creation
	void getViewpoint(Element vpElement) {
		// A Viewpoint given by USE is skipped, so each defined Viewpoint is added once.
		String attrString = vpElement.getAttribute("USE");
		if (attrString != null && attrString.length() > 0)
			return; // We have a USE

		String defString = vpElement.getAttribute("DEF");
		if (defString == null || defString.length() < 1)
			defString = "";

		Point3d centerOfRot = new Point3d(0.0, 0.0, 0.0); // x3d
		AxisAngle4d orientation = new AxisAngle4d(0.0, 0.0, 1.0, 0.); // x3d
		Point3d position = new Point3d(0.0, 0.0, 10.0); // x3d
		// The defaults follow X3D: position (0, 0, 10), no rotation, and a field of view of π/4,
		// about 0.785 rad.
		double fieldOfView = Math.PI / 4.0; // Radians // x3d
		String description = null; // x3d

		// X3D
		attrString = vpElement.getAttribute("centerOfRotation");
		if (attrString != null && attrString.length() > 0) {
			// Value not empty
			double[] center = utils.getDoubleArray(attrString);
			if ((center == null) || (center.length != 3))
				throw new X3dImportException(
						"Viewpoint: Can't create centerOfRotation! DEF = "
								+ defString + " !");
			centerOfRot.set(center[0], center[1], center[2]);
		}

		attrString = vpElement.getAttribute("orientation");
		if (attrString != null && attrString.length() > 0) {
			// Value not empty
			double[] rot = utils.getDoubleArray(attrString);
			if ((rot == null) || (rot.length != 4))
				throw new X3dImportException(
						"Viewpoint: Can't create orientation! DEF = "
								+ defString + " !");
			orientation.set(rot[0], rot[1], rot[2], rot[3]);
		}

		attrString = vpElement.getAttribute("position");
		if (attrString != null && attrString.length() > 0){
			// Value not empty
			double[] pos = utils.getDoubleArray(attrString);
			if ((pos == null) || (pos.length != 3))
				throw new X3dImportException("Viewpoint: Can't create position! DEF = "
						+ defString + " !");
			position.set(pos[0], pos[1], pos[2]);
		}

		attrString = vpElement.getAttribute("fieldOfView");
		// Value not empty
		if (attrString != null && attrString.length() > 0){
			// Non-numeric text throws NumberFormatException. "NaN" or "Infinity" parse and are
			// then rejected below.
			fieldOfView = Double.parseDouble(attrString);
			if (Double.isNaN(fieldOfView) || Double.isInfinite(fieldOfView))
				throw new X3dImportException("Viewpoint: Can't create fieldOfView! DEF = "
								+ defString + " !");
			}

		attrString = vpElement.getAttribute("description");
		if (attrString != null && attrString.length() > 0)
			description = attrString;

		// Now construct
		X3dViewpoint vp = new X3dViewpoint(centerOfRot, orientation, position,
				fieldOfView, description);
		// Save to list
		viewpointList.add(vp);
	}


	/**
	 * Checks the "load" attribute of the X3D tag Inline.
	 * @param inlineElement
	 * @return true, if "load" is true or not set, false otherwise
	 */
	boolean isLoadInline(Element inlineElement) {
		boolean isLoad = true;
		String attrString = inlineElement.getAttribute("load");
		if (attrString != null && attrString.length() > 0) {
			// Only "true", in any letter case, gives true. Any other non-empty value, e.g. "yes"
			// or "1", turns loading off. A missing or empty attribute means load.
			isLoad = new Boolean(attrString);
		}
		return isLoad;
	}

	// ------------------------------------------------------------------------
	// Imports data from Inline node and from referenced inline file
	private Object getInline(Element inlineElement, XShapeImporterImpl topimporter,
			X3dImportOptions options, boolean asAppearsOnly, boolean asGeomsOnly, boolean multiGeoms,
			String defString) {

		String attrString = inlineElement.getAttribute("url");

		// Inline url is an MFString; the first URL that can be imported is used
		if (attrString != null && attrString.length() >= 1) {
			ArrayList<URL> urlList = getResourceUrlsFor(attrString,
					"Inline Shape ", defString, true);
			// The inline importer parses with the top importer's options and shares its
			// ImageFactory. One importer object is reused for all URL attempts, and each readImp
			// clears it first.
			XShapeImporterImpl xShapeInline = new XShapeImporterImpl(topimporter,
					options, multiGeoms);
			boolean urlDone = false;
			Shape3D[] shape3Ds = (Shape3D[]) null;
			Appearance[] appears = (Appearance[]) null;
			GeometryArray[] geoms = (GeometryArray[]) null;

			for (URL url : urlList) {
				try {
					xShapeInline.readImp(url, asAppearsOnly, asGeomsOnly);
					if (asAppearsOnly)
						appears = xShapeInline.getImportedAppearances();
					else if (asGeomsOnly)
						geoms = xShapeInline.getImportedGeometries();
					else
						shape3Ds = xShapeInline.getImportedShapes();
					urlDone = true;
					break;
				} catch (X3dImportException ex) {
					// A failing URL is skipped and the next one is tried. The method throws only
					// when every URL of the list has failed.
					continue;
				}
			}

			if (!urlDone) {
				String string = "Inline: Can't be imported !  Url = '"
						+ attrString + "'";
				if (defString != null && defString.length() > 0)
					string += " DEF = " + defString + " !";
				throw new X3dImportException(string);
			}

			Map<String, SceneGraphObject> namedSGOsInline = xShapeInline.namedSGOs;
			if (namedSGOsInline != null && !namedSGOsInline.isEmpty()) {
				// Named objects from the inline go into the top importer's map. An existing entry
				// with the same name is overwritten.
				topimporter.namedSGOs.putAll(namedSGOsInline);
			}

			ArrayList<X3dViewpoint> vpsInline = xShapeInline.viewpointList;
			if (vpsInline != null && !vpsInline.isEmpty()) {
				// The inline uses the same options as the top importer, so its viewpoint list is
				// non-null only when the top list was created too.
				topimporter.viewpointList.addAll(vpsInline);
			}

			// Release inline objects, which are imported yet.
			xShapeInline.close();

			// The inline importer was closed above. The arrays returned here stay valid because
			// the getImported* methods copy the list contents into new arrays.
			if (asAppearsOnly) {
				return appears;
			} else if (asGeomsOnly)
				return geoms;

			return shape3Ds;
		}
		return null;
	}

	// ------------------------------------------------------------------------
	// Complete node creation
	Shape3D getShape3D(Element shapeElement) {
		NodeList list = shapeElement.getChildNodes();
		int length = 0;
		if (list != null) // Here 'list' can be null
			length = list.getLength();

		MetaDataSet metaSet = null;
		if (isJ3DExts && length > 0) {
			// Create SceneGraphObject Metatdata
			metaSet = getSGOMetadataSet(list);
		}

		// Create Shape3D
		boolean isOrientShape = false;
		if (metaSet != null) {
			MetaDataOne one = metaSet.getOne("Shape3DType");
			if (one != null)
				isOrientShape = (one.getString()).equals("OrientedShape3D");
		}

		Shape3D shape3D = null;
		if (isOrientShape)
			shape3D = new OrientedShape3D();
		else
			shape3D = new Shape3D();

		if (metaSet != null) {
			// Sets meta data to node
			setNodeMetadataProps(shape3D, metaSet);
			MetaDataOne one = metaSet.getOne("AppearanceOverrideEnable");
			if (one != null)
				shape3D.setAppearanceOverrideEnable(one.getBoolean());

			// CollisionBounds set
			one = metaSet.getOne("CollisionBounds");
			if (one != null)
				shape3D.setCollisionBounds(one.getBounds());

			if (isOrientShape) {
				OrientedShape3D oShape3D = (OrientedShape3D) shape3D;

				// AlignmentMode
				one = metaSet.getOne("AlignmentMode");
				if (one != null) {
					String mode = one.getString();
					if (mode.equals("ROTATE_ABOUT_POINT")) {
						oShape3D.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
					} else if (mode.equals("ROTATE_NONE")) {
						oShape3D.setAlignmentMode(OrientedShape3D.ROTATE_NONE);
					} else if (mode.equals("ROTATE_ABOUT_AXIS")) {
						oShape3D.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_AXIS);
					} else {
						throw new X3dImportException(
								"XShapeImport OrientedShape3D AlignmentMode not allowed !");
					}
				}

				// AlignmentAxis
				one = metaSet.getOne("AlignmentAxis");
				if (one != null) {
					float[] axis = (float[]) one.getValue();
					if (axis == null || axis.length != 3) {
						throw new X3dImportException(
								"XShapeImport OrientedShape3D AlignmentAxis can't be read !");
					}
					oShape3D.setAlignmentAxis(axis[0], axis[1], axis[2]);
				}

				// RotationPoint
				one = metaSet.getOne("RotationPoint");
				if (one != null) {
					float[] point = (float[]) one.getValue();
					if (point == null || point.length != 3) {
						throw new X3dImportException(
								"XShapeImport OrientedShape3D RotationPoint can't be read !");
					}
					oShape3D.setRotationPoint(point[0], point[1], point[2]);
				}

				// ConstantScaleEnable
				one = metaSet.getOne("ConstantScaleEnable");
				if (one != null)
					oShape3D.setConstantScaleEnable(one.getBoolean());

				// Scale
				one = metaSet.getOne("Scale");
				if (one != null)
					oShape3D.setScale(one.getDouble());
			}
		}

		// Set DEF name
		String defString = shapeElement.getAttribute("DEF");
		String name = shape3D.getName();

		// X3D: If a name was found in metadata then take it,
		// else a DEF name will be used.
		if (name == null && defString.length() > 0) {
			// Take DEF name
			name = defString;
			shape3D.setName(name);
		}

		// Update map for named objects
		if (name != null)
			namedSGOs.put(name, shape3D);

		// Handle geometry
		if (length > 0) {
			GeometrySet geomNode = createGeometry(list);

			// Handle appearance
			boolean isSolid = true;
			if (geomNode != null)
				isSolid = geomNode.isSolid();

			Appearance appearance = null;
			AppearanceNode appearNode = null;
			// Only the first Appearance child is used.
			for (int i = 0; i < length; i++) {
				if (list.item(i) instanceof Element) {
					Element appearElement = (Element) list.item(i);
					if (appearElement.getTagName().equals("Appearance")) {
						appearNode = createAppearance(appearElement, geomNode);
						if (appearNode != null)
							appearance = appearNode.getAppearance();
						break;
					}
				}
			}
			// Set appearance
			if (appearance != null) {
				// completeTexture may return a different Appearance, which then replaces the one
				// built from the Appearance element.
				Appearance derivedAppear = appearNode.completeTexture(geomNode);
				if (derivedAppear != null)
					appearance = derivedAppear;

				shape3D.setAppearance(appearance);
			} else if (!isSolid) {
				// Create default appearance in two-sided mode
				appearNode = new AppearanceNode(this, null, null, geomNode, null,
						null, null);
				// A non-solid geometry without its own Appearance still gets a default appearance,
				// so it is shown from both sides.
				shape3D.setAppearance(appearNode.getAppearance());
			}

			if (geomNode != null) {
				if (geomNode.isMultiGeoms()) {
					GeometryArray[] geomArrays = geomNode.getGeometryArrays();
					int ct = geomArrays.length;
					// createGeometry never returns a multi geometry set with an empty array, so
					// index 0 exists.
					shape3D.setGeometry(geomArrays[0]);
					for (int i = 1; i < ct; i++)
						shape3D.addGeometry(geomArrays[i]);
				} else {
					GeometryArray geomArray = geomNode.getGeometryArray();
					shape3D.setGeometry(geomArray);
				}

				// Avoid multiple cleaning of shared node components
				if (!geomNode.isShared) {
					// A geometry with a DEF may be reached again through USE in a later Shape, so
					// only unshared sets are disposed here.
					geomNode.dispose();
				}
			}
		}
		return shape3D;
	}

	// ------------------------------------------------------------------------
	// Complete node creation
	private AppearanceNode createAppearance(Element appearElement, GeometrySet geomNode) {
		// -----------------------------------------------------------------
		// If USE (shared objects)
		String attrString = appearElement.getAttribute("USE");
		if (attrString != null && attrString.length() > 0) {
			// USE must come after its DEF in document order, because the table is filled while
			// parsing. An unknown USE throws, and a found one returns the same AppearanceNode, now
			// marked as shared.
			AppearanceNode appearNodeRef = sharedObj.appearRefs.get(attrString);
			if (appearNodeRef != null) {
				// Set to shared
				appearNodeRef.setShared(true);
				return appearNodeRef;
			}
			throw new X3dImportException("Shared Appearance not found: USE = "
					+ attrString + " !");
		}
		// -----------------------------------------------------------------

		// Pick children into a child elements map
		HashMap<String, Element> appearChildren = utils
				.getChildElements(appearElement);

		MetaDataSet metaSet = null;
		if (isJ3DExts) {
			if (appearChildren != null && appearChildren.size() > 0) {
				// Create <metaSet> node
				Element metaSetElement = appearChildren
						.get("MetadataSet");
				if (metaSetElement != null)
					metaSet = getSGOMetadataSet(metaSetElement, "MetadataSet");
			}
		}

		// Create AppearanceNode
		AppearanceNode appearNode = new AppearanceNode(this,
				appearChildren, metaSet, geomNode, sharedObj, namedSGOs, imageFactory);

		if (appearNode == null)
			return null;

		Appearance appearance = appearNode.getAppearance();

		// Sets DuplicateOnCloneTree property from meta data
		if (metaSet != null) {
			setNodeCompMetadataProps(appearance, metaSet);
		}

		// Set appearance DEF name and add it to name map
		String defString = appearElement.getAttribute("DEF");

		// X3D: If a name was found in metadata then take it,
		// else DEF name will be used
		String name = appearance.getName();
		if (name == null && defString != null && defString.length() > 0) {
			// Take DEF name
			name = defString;
			appearance.setName(name);
		}

		// Update map for named objects
		if (name != null)
			namedSGOs.put(name, appearance);
		// Check DEF and add to ref list
		if (defString != null && defString.length() > 0)
			sharedObj.appearRefs.put(defString, appearNode);
		return appearNode;
	}

	// ------------------------------------------------------------------------
	// Create primitive or indexedOrNonIndexedSet
	// Sets only J3D attribute props and node props.
	// Name of geometry node will be set in this method.
	private GeometrySet createGeometry(NodeList geomList) {

		if (geomList == null || geomList.getLength() < 1)
			return null;

		Element geomElement = null;
		String geomString = null;
		boolean isNoGeometry = true;
		boolean isPrimitive = false;

		// Check for child node Geometry in shape element children container
		for (int i = 0; i < geomList.getLength(); i++) {
			// A geometry is any tag containing "Set" after its first character, e.g.
			// "IndexedFaceSet". Metadata tags are excluded. The first match wins.
			if (geomList.item(i) instanceof Element) {
				geomElement = (Element) geomList.item(i);
				geomString = geomElement.getTagName();

				// Excludes MetadataSet elements
				if (geomString.indexOf("Set") > 0 && !geomString.startsWith("Meta")) {
					// Assume that it is a geometry
					isNoGeometry = false;
					break;
				}
			}
		}

		// Can be primitive
		if (isNoGeometry) { // Not yet found
			// Primitives are searched only when no *Set element exists among the children.
			for (int i = 0; i < geomList.getLength(); i++) {
				if (geomList.item(i) instanceof Element) {
					geomElement = (Element) geomList.item(i);
					geomString = geomElement.getTagName();
					if (geomString.equals("Box") || geomString.equals("Sphere")
							|| geomString.equals("Cylinder")
							|| geomString.equals("Cone")) {
						isNoGeometry = false;
						isPrimitive = true;
						break;
					}
				}
			}
		}
		if (isNoGeometry)
			return null;

		// Geometry or primitive found
		GeometrySet geomNode = null;

		// Handle Shared data
		String attrString = geomElement.getAttribute("USE");
		if (attrString != null && attrString.length() > 0) {
			// A USE returns the already built GeometrySet without building a new one. An unknown
			// name throws.
			geomNode = sharedObj.geomSetRefs.get(attrString);
			if (geomNode == null)
				throw new X3dImportException("Shared Geometry not found: USE = "
						+ attrString + " !");
			return geomNode; // Stop here, if shared Geometry was reused
		}

		// Handle not USE (non-shared) objects
		HashMap<String, Element> childElements = utils
				.getChildElements(geomElement);

		// First check: Empty Coordinate/list check
		if (!isPrimitive && (childElements == null || childElements.isEmpty()))
			return null;

		// Second possible cancelation check: non-existent Coordinate/list check
		if (!isPrimitive) {
			// A non-primitive without any Coordinate or CoordinateDouble child yields no geometry
			// and no exception.
			if (childElements.get("Coordinate") == null &&
		            childElements.get("CoordinateDouble") == null)
		        return null;

			// Third possible cancelation check: Empty or missing coordIndex
			// Index not needed in Primitive
		    if (geomString.indexOf("Indexed") >= 0) {
				// An indexed set needs coordIndex, or index as a fallback, with at least 2
				// characters. Otherwise the Shape gets no geometry.
				String indexString = geomElement.getAttribute("coordIndex");
		        if (indexString == null || indexString.length() < 2) {
					indexString = geomElement.getAttribute("index");
		            if (indexString == null || indexString.length() < 2)
		                return null;
		        }
		    }
		}

		String metaString = "MetadataSet";
		MetaDataSet metaSet = null;
		if (isJ3DExts && childElements != null)
			metaSet = getSGOMetadataSet(
					childElements.get(metaString), metaString);

		// Set geometry attributes
		int vertexFormat = vertexFormatOption;
		// ON forces the non-indexed type and OFF suppresses it. Only IGNORE lets the
		// NonIndexedType metadata decide.
		boolean nonIndexedType = OptionState.isON(nonIndexedTypeOption);

		// Metadata is used where options don't decide
		if (metaSet != null) {

			MetaDataOne one = null;
			// Integer.MIN_VALUE means that no vertex format came from the options. Only then is
			// the VertexFormat metadata consulted.
			if (vertexFormatOption == Integer.MIN_VALUE) {
				one = metaSet.getOne("VertexFormat");
				if (one != null) {
					String[] vfStrings = ((String[]) one.getValue());
					vertexFormat = utils.getVertexFormatByRef(vfStrings);
				}
			}

			if (OptionState.isIGNORE(nonIndexedTypeOption)) {
				one = metaSet.getOne("NonIndexedType");
				if (one != null)
					nonIndexedType = one.getBoolean();
			}
		}
		// A negative format, including the unset sentinel, is clamped to 0.
		if (vertexFormat < 0)
			vertexFormat = 0;

		// Builds geometry node according to tag name
		if (isPrimitive) {
			if (geomString.equals("Box")) {
				geomNode = new BoxGeom(geomElement, childElements, metaSet,
						vertexFormat);
			} else if (geomString.equals("Cone")) {
				geomNode = new ConeGeom(geomElement, childElements, metaSet,
						vertexFormat);
			} else if (geomString.equals("Cylinder")) {
				geomNode = new CylinderGeom(geomElement, childElements, metaSet,
						vertexFormat);
			} else if (geomString.equals("Sphere")) {
				geomNode = new SphereGeom(geomElement, childElements, metaSet,
						vertexFormat);
			}
		} else {
			if (geomString.equals("IndexedFaceSet")) {
				geomNode = new IndexedFaceSet(geomElement, childElements,
						metaSet, vertexFormat, nonIndexedType);
			} else if (geomString.equals("TriangleSet")) {
				geomNode = new TriangleSet(geomElement, childElements, metaSet,
						vertexFormat);
			} else if (geomString.equals("IndexedTriangleSet")) {
				geomNode = new IndexedTriangleSet(geomElement, childElements,
						metaSet, vertexFormat, nonIndexedType);
			} else if (geomString.equals("TriangleStripSet")) {
				geomNode = new TriangleStripSet(geomElement, childElements,
						metaSet, vertexFormat);
			} else if (geomString.equals("IndexedTriangleStripSet")) {
				geomNode = new IndexedTriangleStripSet(geomElement,
						childElements, metaSet, vertexFormat, nonIndexedType);
			} else if (geomString.equals("QuadSet")) {
				geomNode = new QuadSet(geomElement, childElements, metaSet,
						vertexFormat);
			} else if (geomString.equals("IndexedQuadSet")) {
				geomNode = new IndexedQuadSet(geomElement, childElements,
						metaSet, vertexFormat, nonIndexedType);
			} else if (geomString.equals("TriangleFanSet")) {
				geomNode = new TriangleFanSet(geomElement, childElements,
						metaSet, vertexFormat);
			} else if (geomString.equals("IndexedTriangleFanSet")) {
				geomNode = new IndexedTriangleFanSet(geomElement, childElements,
						metaSet, vertexFormat, nonIndexedType);
			} else if (geomString.equals("LineSet")) {
				geomNode = new LineSet(geomElement, childElements, metaSet,
						vertexFormat);
			} else if (geomString.equals("IndexedLineSet")) {
				geomNode = new IndexedLineSet(geomElement, childElements,
						metaSet, vertexFormat, nonIndexedType);
			} else if (geomString.equals("PointSet")) {
				// PointSet or IndexedPointSet
				// IndexedPointSet handled by J3D meta data set only
				if (metaSet != null) {
					// IndexedPointSet has no tag of its own. It is chosen only through
					// GeometryType metadata equal to "IndexedPointArray"; anything else gives a
					// PointSet.
					MetaDataOne one = metaSet.getOne("GeometryType");
					if (one != null) {
						if ((one.getString())
								.equals("IndexedPointArray")) {
							geomNode = new IndexedPointSet(geomElement,
									childElements, metaSet, vertexFormat);
						}
					}
				}
				if (geomNode == null) {
					geomNode = new PointSet(geomElement, childElements, metaSet,
							vertexFormat);
				}
			}
		}

		if (geomNode != null) {
			geomNode.setXImporter(this);
			geomNode.setSharedObjects(sharedObj);
			geomNode.createGeometry();

			// A failed build returns null before the DEF is registered. A later USE of that name
			// then throws "not found".
			if (geomNode.isMultiGeoms()) {
				GeometryArray[] geomArrays = geomNode.getGeometryArrays();
				// At least one Java 3D geometry object
				if (geomArrays == null || geomArrays.length < 1)
					return null;
			} else {
				GeometryArray geomArray = geomNode.getGeometryArray();
				if (geomArray == null)
					return null;
			}

			// Update DEF lists
			// Test for 'DEF'
			String defString = geomElement.getAttribute("DEF");
			if (defString != null && defString.length() > 0) {
				// Add shared object instance to map
				geomNode.isShared = true;
				// Sets registered here count as shared and are never disposed by the loading
				// methods.
				sharedObj.geomSetRefs.put(defString, geomNode);
			}

			if (geomNode.isMultiGeoms()) {
				GeometryArray[] geomArrays = geomNode.getGeometryArrays();
				if (metaSet != null) {
					for (GeometryArray geomArray : geomArrays)
						setNodeCompMetadataProps(geomArray, metaSet); // Sets DuplicateOnCloneTree property from meta
																	// data
				}

				// Test for name set via metadata
				String name = geomArrays[0].getName();
				if (name == null && defString != null && defString.length() > 0)
					name = defString;
				if (name != null) {
					// With more than one array, every array gets name + "_" + its extension, e.g.
					// DEF "Body" gives "Body_" + ext[0], "Body_" + ext[1].
					if (geomArrays.length > 1) {
						String[] multiNameExts = geomNode.getMultiNameExts();
						for (int i = 0; i < geomArrays.length; i++) {
							geomArrays[i].setName(name + "_" + multiNameExts[i]);

							// Update map for named objects
							namedSGOs.put(geomArrays[i].getName(), geomArrays[i]);
						}
					} else
						geomArrays[0].setName(name);
				}
			} else {
				GeometryArray geomArray = geomNode.getGeometryArray();
				// Sets DuplicateOnCloneTree property from meta data
				if (metaSet != null)
					setNodeCompMetadataProps(geomArray, metaSet);

				// Test for name set via metadata
				String name = geomArray.getName();
				if (name == null && defString != null && defString.length() > 0) {
					name = defString;
					geomArray.setName(name);
				}

				// Update map for named objects
				if (name != null)
					namedSGOs.put(name, geomArray);
			}
		}
		return geomNode;
	}

	// ------------------------------------------------------------------------
	// Sets SceneGraphObject metadata (SGO)
	private void setSGOMetadataProps(SceneGraphObject sgo, MetaDataSet metaSet) {
		MetaDataOne one = metaSet.getOne("Name");
		if (one != null)
			sgo.setName(one.getString());

		// Set capbits and frqbits
		long capBits = -1;
		// -1 marks "not given". CapFrqBits is called as soon as either value is present, and
		// Long.parseLong throws NumberFormatException on non-integer text.
		long frqBits = -1;
		one = metaSet.getOne("CapBits");
		if (one != null)
			capBits = Long.parseLong(one.getString());

		one = metaSet.getOne("FrqBits");
		if (one != null)
			frqBits = Long.parseLong(one.getString());

		if (capBits >= 0 || frqBits >= 0)
			CapFrqBits.setCapBits(sgo, capBits, frqBits);

		// Custom data node UserData -- own data container
		MetaDataSet set = metaSet.getSet("UserData");
		if (set != null) {
			X3dMetadataSet xSet = set.getXSet();
			sgo.setUserData(xSet);
		}
	}

	// ------------------------------------------------------------------------
	// Sets Node metadata
	void setNodeMetadataProps(Node node, MetaDataSet set) {
		// Node metadata properties
		setSGOMetadataProps(node, set);

		// Sets node bounds
		MetaDataOne one = set.getOne("Bounds");
		if (one != null) {
			Bounds bounds = one.getBounds();
			if (bounds == null)
				throw new X3dImportException(
						"XShapeImporter NodeMetadataProps : Bounds missing !");
			node.setBounds(bounds);
		}

		// Sets BoundsAutoCompute property
		one = set.getOne("BoundsAutoCompute");
		if (one != null)
			node.setBoundsAutoCompute(one.getBoolean());

		// Sets Collidable property
		one = set.getOne("Collidable");
		if (one != null)
			node.setCollidable(one.getBoolean());
	}

	// ------------------------------------------------------------------------
	// Set DuplicateOnCloneTree property; set before cloning a node
	void setNodeCompMetadataProps(NodeComponent nodeComp, MetaDataSet set) {
		// NodeComponent metadata properties
		setSGOMetadataProps(nodeComp, set);

		// Set duplicate on cloneTree property
		MetaDataOne one = set.getOne("DuplicateOnCloneTree");
		if (one != null)
			nodeComp.setDuplicateOnCloneTree(one.getBoolean());
	}

	// ------------------------------------------------------------------------
	// Handle SceneGraphObject metadata set

	// Provides Metadata for 'MetadataSets' of SceneGraphObjects only
	MetaDataSet getSGOMetadataSet(NodeList childNodes) {
		int length = 0;
		if (childNodes != null && (length = childNodes.getLength()) > 0) {
			Element metaSetElement = null;
			String metaSetTagName = null;

			for (int i = 0; i < length; i++) {
				if (childNodes.item(i) instanceof Element) {
					metaSetElement = (Element) childNodes.item(i);
					metaSetTagName = metaSetElement.getTagName();
					// Only the first MetadataSet child is used.
					if (metaSetTagName.equals("MetadataSet"))
						return getSGOMetadataSet(metaSetElement, metaSetTagName);
				}
			}
		}
		return null;
	}

	// Provides Metadata for 'MetadataSets' of SceneGraphObjects only
	MetaDataSet getSGOMetadataSet(Element metadataElement, String metadataTagName) {
		if (metadataElement == null || !metadataTagName.equals("MetadataSet"))
			return null;

		// Test for name 'SceneGraphObject', e.g.
		//	<MetadataSet containerField='children' name='SceneGraphObject'>
		//	  <MetadataDouble containerField='children' name='capbits' value='369981460'/>
		//	  <MetadataDouble containerField='children' name='frqbits' value='34'/>
		//	</MetadataSet>
		String setNameUse = metadataElement.getAttribute("name");
		// A set named "SceneGraphObject" is parsed directly. Any other name leads to a search for
		// a USE or a nested set.
		if (setNameUse != null && setNameUse.equals("SceneGraphObject"))
			return getMetadataSet(metadataElement);
		else {
			// Test for direct USE reference
			setNameUse = metadataElement.getAttribute("USE");
			// An unknown USE here returns null rather than throwing, unlike getMetadataSet.
			if (setNameUse != null && setNameUse.length() > 0) {
				MetaDataSet set = sharedObj.metaSetRefs.get(setNameUse);
				if (set != null) {
					set.setUsed();
					return set;
				}
			}

			// Test for name or USE reference within descendant MetadataSets
			NodeList setList = metadataElement.getElementsByTagName("MetadataSet");
			int length = 0;
			if (setList != null && (length = setList.getLength()) > 0) {
				for (int j = 0; j < length; j++) {
					setNameUse = ((Element) setList.item(j)).getAttribute("name");
					// When a descendant is named "SceneGraphObject", the enclosing element is the
					// one that gets parsed.
					if (setNameUse != null && setNameUse.equals("SceneGraphObject"))
						return getMetadataSet(metadataElement);

					setNameUse = ((Element) setList.item(j)).getAttribute("USE");
					if (setNameUse != null && setNameUse.length() > 0) {
						MetaDataSet set = sharedObj.metaSetRefs.get(setNameUse);
						if (set != null) {
							set.setUsed();
							return set;
						}
					}
				}
			}
			return null;
		}
	}

	// ----------------------------------------------------------------------------
	// Java 3D object metadata set
	private MetaDataSet getMetadataSet(Element metaSetElement) {
		// Try direct USE
		String defUseString = metaSetElement.getAttribute("USE");
		if (defUseString != null && defUseString.length() > 0) {
			MetaDataSet set = sharedObj.metaSetRefs.get(defUseString);
			if (set != null) {
				set.setUsed();
				return set;
			}
			throw new X3dImportException("Shared MetadataSet not found ! USE = "
					+ defUseString);
		}

		// Try DEF in order to create
		defUseString = metaSetElement.getAttribute("DEF");
		if (defUseString == null || defUseString.length() < 1)
			defUseString = null;

		// Set metadata set name
		String nameString = metaSetElement.getAttribute("name");
		// A set without a name is dropped. Nothing is registered for its DEF then.
		if (nameString == null || nameString.length() < 1)
			return null;
		// The DEF is registered before the children are read, so USE elements later in the file
		// find it.
		MetaDataSet metaSet = new MetaDataSet(defUseString, nameString);

		// Register DEF
		if (defUseString != null)
			sharedObj.metaSetRefs.put(defUseString, metaSet);

		// Custom container UserData
		if (nameString.equals("UserData")) {
			// DEF of the top UserData set is not registered again
			X3dMetadataSet xSet = getUserDataSet(metaSetElement, true);
			metaSet.setXSet(xSet);
		}

		// Java 3D object metadata
		else {
			NodeList metaChildNodes = metaSetElement.getChildNodes();
			int length = 0;
			if (metaChildNodes != null && (length = metaChildNodes.getLength()) > 0) {
				Element childElement = null;
				String chilTagName = null;
				for (int i = 0; i < length; i++) {
					if (metaChildNodes.item(i) instanceof Element) {
						childElement = (Element) metaChildNodes.item(i);
						chilTagName = childElement.getTagName();

						// Nested metadata sets
						if (chilTagName.equals("MetadataSet")) {
							// A nested set without a name yields null and is left out.
							MetaDataSet set = getMetadataSet(childElement);
							if (set != null)
								metaSet.addSet(set);
						}

						// Single metadata values
						else if (chilTagName.startsWith("Metadata")) {
							MetaDataOne one = getMetadataOne(childElement, chilTagName);
							if (one != null)
								metaSet.addOne(one);
						}
					}
				}
			}
		}
		return metaSet;
	}

	// x3d: Tag name can be e.g. 'MetadataDouble', 'MetadataInteger',
	// 'MetadataString'
	private MetaDataOne getMetadataOne(Element metaOneElement, String tagName) {
		MetaDataOne one = null;
		String defUseString = metaOneElement.getAttribute("USE");
		// Try direct USE
		if (defUseString != null && defUseString.length() > 0) {
			one = sharedObj.metaOneRefs.get(defUseString);
			if (one != null) {
				one.setUsed();
				return one;
			}
			throw new X3dImportException("Shared " + tagName
					+ " not found ! USE = " + defUseString);
		}

		// Try DEF in order to create
		defUseString = metaOneElement.getAttribute("DEF");
		if (defUseString == null || defUseString.length() < 1)
			defUseString = null;
		String nameString = metaOneElement.getAttribute("name");
		// Elements without a name or a value are skipped, returning null, rather than rejected.
		if (nameString == null || nameString.length() < 1)
			return null;

		String valueString = metaOneElement.getAttribute("value");
		if (valueString == null || valueString.length() < 1)
			return null;

		if (tagName.equals("MetadataString")) {
			ArrayList<String> stringValues = utils.getMFStrings(valueString,
					true);
			int length = 0;
			if (stringValues != null && (length = stringValues.size()) >= 1) {
				String[] strings = new String[length];
				for (int i = 0; i < length; i++)
					strings[i] = stringValues.get(i);
				// Now creating complete MetaDataOne
				one = new MetaDataOne(defUseString, nameString, strings);
			} else {
				throw new X3dImportException(
						"MetadataString can not be read ! \nname = "
								+ nameString + ", value = " + valueString
								+ " !");
			}
		} else if (tagName.equals("MetadataFloat")) {
			float[] floatValues = utils.getFloatArray(valueString);
			if (floatValues == null || floatValues.length < 1) {
				throw new X3dImportException(
						"MetadataFloat can not be read ! \nname = " + nameString
								+ ", value = " + valueString + " !");
			}
			// Now creating complete MetaDataOne
			one = new MetaDataOne(defUseString, nameString, floatValues);
		} else if (tagName.equals("MetadataInteger")) {
			int[] intValues = utils.getIntArray(valueString);
			if (intValues == null || intValues.length < 1) {
				throw new X3dImportException(
						"MetadataInteger can not be read ! \nname = "
								+ nameString + ", value = " + valueString
								+ " !");
			}
			// Now creating complete MetaDataOne
			one = new MetaDataOne(defUseString, nameString, intValues);
		} else if (tagName.equals("MetadataDouble")) {
			double[] doubleValues = utils.getDoubleArray(valueString);
			if (doubleValues == null || doubleValues.length < 1) {
				throw new X3dImportException(
						"MetadataDouble can not be read ! \nname = "
								+ nameString + ", value = " + valueString
								+ " !");
			}
			// Now creating complete MetaDataOne
			one = new MetaDataOne(defUseString, nameString, doubleValues);
		} else {
			// Only the String, Float, Integer and Double metadata tags are accepted. Any other
			// Metadata* tag throws.
			throw new X3dImportException("Not supported metadata tag name = "
					+ tagName + " !");
		}

		// Register DEF
		if (defUseString != null)
			sharedObj.metaOneRefs.put(defUseString, one);

		return one;
	}

	// ----------------------------------------------------------------------------
	// Own custom container for UserData
	private X3dMetadataSet getUserDataSet(Element udSetElement, boolean ignoreDEF) {

		// Try direct USE
		String defUseString = udSetElement.getAttribute("USE");
		if (defUseString != null && defUseString.length() > 0) {
			X3dMetadataSet set = sharedObj.userSetRefs.get(defUseString);
			if (set != null) {
				set.setUsed();
				return set;
			}
			throw new X3dImportException(
					"Shared UserData MetadataSet not found ! USE = "
							+ defUseString);
		}

		// Try DEF in order to create
		defUseString = udSetElement.getAttribute("DEF");
		if (defUseString == null || defUseString.length() < 1)
			defUseString = null;

		// Unlike getMetadataSet, an empty name is accepted here.
		String name = udSetElement.getAttribute("name");

		// Create own data container object
		X3dMetadataSet xMetaSet = new X3dMetadataSet(defUseString, name);

		// Register for USE, if any
		// 'ignoreDEF' set true at start or false for descendants
		if (defUseString != null && !ignoreDEF)
			sharedObj.userSetRefs.put(defUseString, xMetaSet);

		NodeList metaChildNodes = udSetElement.getChildNodes();
		int length = 0;
		if (metaChildNodes != null && (length = metaChildNodes.getLength()) > 0) {
			Element childElement = null;
			String chilTagName = null;
			for (int i = 0; i < length; i++) {
				if (metaChildNodes.item(i) instanceof Element) {
					childElement = (Element) metaChildNodes.item(i);
					chilTagName = childElement.getTagName();
					if (chilTagName.equals("MetadataSet")) {
						// Nested sets register their DEF for later USE; only the top UserData set
						// passes ignoreDEF true.
						X3dMetadataSet set = getUserDataSet(childElement, false);
						if (set != null)
							xMetaSet.addSetNode(set);
					} else if (chilTagName.startsWith("Metadata")) {
						X3dMetadataValue one = geUserDataValue(childElement, chilTagName);
						if (one != null)
							xMetaSet.addValueNode(one);
					}
				}
			}
		}
		return xMetaSet;
	}

	// x3d: Tag name can be e.g. 'MetadataDouble', 'MetadataInteger',
	// 'MetadataString'
	private X3dMetadataValue geUserDataValue(Element udValueElement, String tagName) {
		X3dMetadataValue single = null;
		String defUseString = udValueElement.getAttribute("USE");
		// Try direct USE
		if (defUseString != null && defUseString.length() > 0) {
			single = sharedObj.userValueRefs.get(defUseString);
			if (single != null) {
				single.setUsed();
				return single;
			}
			throw new X3dImportException("Shared UserData " + tagName
					+ " not found ! USE = " + defUseString);
		}

		// Try DEF in order to create
		defUseString = udValueElement.getAttribute("DEF");
		if (defUseString == null || defUseString.length() < 1)
			defUseString = null;
		String nameString = udValueElement.getAttribute("name");
		if (nameString == null || nameString.length() < 1)
			return null;

		String valueString = udValueElement.getAttribute("value");
		if (valueString == null || valueString.length() < 1)
			return null;

		if (tagName.equals("MetadataString")) {
			ArrayList<String> stringValues = utils.getMFStrings(valueString,
					true);
			int length = 0;
			if (stringValues != null && (length = stringValues.size()) >= 1) {
				String[] strings = new String[length];
				for (int i = 0; i < length; i++)
					strings[i] = stringValues.get(i);
				single = new X3dMetadataValue(defUseString, nameString,
						strings);
			} else {
				throw new X3dImportException(
						"UserData MetadataString can not be read ! \n name = "
								+ nameString + ", value = " + valueString
								+ " !");
			}

		} else if (tagName.equals("MetadataFloat")) {
			float[] floatValues = utils.getFloatArray(valueString);
			if (floatValues == null || floatValues.length < 1) {
				throw new X3dImportException(
						"UserData MetadataFloat can not be read ! \n name = "
								+ nameString + ", value = " + valueString
								+ " !");
			}
			single = new X3dMetadataValue(defUseString, nameString, floatValues);

		} else if (tagName.equals("MetadataInteger")) {
			int[] intValues = utils.getIntArray(valueString);
			if (intValues == null || intValues.length < 1) {
				throw new X3dImportException(
						"UserData MetadataInteger can not be read ! \n name = "
								+ nameString + ", value = " + valueString
								+ " !");
			}
			single = new X3dMetadataValue(defUseString, nameString, intValues);

		} else if (tagName.equals("MetadataDouble")) {
			double[] doubleValues = utils.getDoubleArray(valueString);
			if (doubleValues == null || doubleValues.length < 1) {
				throw new X3dImportException(
						"UserData MetadataDouble can not be read ! \n name = "
								+ nameString + ", value = " + valueString
								+ " !");
			}
			single = new X3dMetadataValue(defUseString, nameString, doubleValues);

		} else {
			throw new X3dImportException("UserData Name = " + nameString
					+ " has not supported tag name = " + tagName + " !");
		}

		// Register DEF
		if (defUseString != null)
			sharedObj.userValueRefs.put(defUseString, single);
		return single;
	}
}
