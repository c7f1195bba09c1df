package com.interactivemesh.j3d.interchange.x3d;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Node;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Vector3d;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Model importer: builds the whole scene tree of an X3D Scene, grouping
 * nodes, transforms, shapes and inlines. A DEF'd node that is USEd
 * becomes a SharedGroup, referenced through Link nodes.
 */
final class XModelImporterImpl extends XShapeImporterImpl {
	// ------------------------------------------------------------------------
	// Attributes
	// ------------------------------------------------------------------------

	// Top level nodes of the last read file
	private ArrayList<Node> nodeList = null;

	// USE names of the scene's nodes; their DEF nodes are shared
	private HashSet<String> useNames = null;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------

	// creator is null for an inline importer
	XModelImporterImpl(X3dModelImporter creator) {
		super(creator);
	}

	// ------------------------------------------------------------------------
	// Returns array of top level nodes or null
	Node[] getImportedNodes() {
		if (nodeList != null && nodeList.size() > 0)
			return nodeList.toArray(new Node[nodeList.size()]);
		return null;
	}

	@Override
	void clearForNextImport() {
		super.clearForNextImport();
		clearNodes();
	}

	@Override
	void doClose() {
		super.doClose();
		clearNodes();
	}

	private void clearNodes() {
		if (nodeList != null) {
			nodeList.clear();
			nodeList = null;
		}
		useNames = null;
	}

	// ------------------------------------------------------------------------
	// Builds the scene tree from the children of Scene
	@Override
	void doLoading(Element sceneElement) {
		createUSELists(sceneElement);
		NodeList childNodes = sceneElement.getChildNodes();
		int childCt = 0;
		// An empty Scene leaves everything null, as in the shape importer.
		if (childNodes != null && (childCt = childNodes.getLength()) >= 1) {
			namedSGOs = new HashMap<String, SceneGraphObject>();
			sharedObj = new SharedObjects(isJ3DExts);
			sgRefs = new HashMap<String, SharedGroup>();

			// USE names of nodes built here; a DEF among them is shared
			useNames = new HashSet<String>();
			NodeList allList = sceneElement.getElementsByTagName("*");
			for (int i = 0; i < allList.getLength(); i++) {
				Element element = (Element) allList.item(i);
				String useName = element.getAttribute("USE");
				if (useName.length() > 0 && isNodeTag(element.getTagName()))
					useNames.add(useName);
			}

			nodeList = new ArrayList<Node>(childCt);
			for (int j = 0; j < childCt; j++) {
				if (childNodes.item(j) instanceof Element) {
					Node node = createNode((Element) childNodes.item(j));
					if (node != null)
						nodeList.add(node);
				}
			}

			sharedObj.clear();
			sharedObj = null;
			useNames = null;

			// Notify importer that loading is finished
			imported();
		}
	}

	// Tags of the X3D nodes this importer turns into Java 3D nodes
	private boolean isNodeTag(String tagName) {
		return tagName.equals("Shape") || tagName.equals("Inline")
				|| tagName.equals("Transform") || tagName.equals("Group")
				|| tagName.equals("StaticGroup") || tagName.equals("Switch")
				|| tagName.equals("LOD") || tagName.equals("Billboard")
				|| tagName.equals("Collision") || tagName.equals("Anchor");
	}

	// ------------------------------------------------------------------------
	// Creates the Java 3D node for an element, or null if the element
	// isn't a node of the scene tree.
	private Node createNode(Element element) {
		String tagName = element.getTagName();

		if (tagName.equals("Viewpoint")) {
			if (isViewpointImport)
				getViewpoint(element);
			return null;
		}
		if (!isNodeTag(tagName))
			return null;

		// USE of a shared node
		String attrString = element.getAttribute("USE");
		if (attrString.length() > 0) {
			SharedGroup sharedGroup = sgRefs.get(attrString);
			if (sharedGroup == null)
				throw new X3dImportException("Shared " + tagName + " not found: USE = "
						+ attrString + " !");
			return new Link(sharedGroup);
		}

		String defString = element.getAttribute("DEF");

		Node node = null;
		if (tagName.equals("Shape")) {
			node = getShape3D(element);
		} else if (tagName.equals("Inline")) {
			if (!isLoadInline(element))
				return null;
			node = getInlineGroup(element, defString);
			if (node != null && defString.length() > 0) {
				node.setName(defString);
				namedSGOs.put(defString, node);
			}
		} else {
			NodeList childNodes = element.getChildNodes();
			MetaDataSet metaSet = null;
			if (isJ3DExts)
				metaSet = getSGOMetadataSet(childNodes);

			Group group = null;
			if (tagName.equals("Transform")) {
				group = new TransformGroup(getTransform(element, defString));
			} else if (tagName.equals("Switch")) {
				int whichChoice = -1; // x3d default: no child
				attrString = element.getAttribute("whichChoice");
				if (attrString.length() > 0)
					whichChoice = utils.getInteger(attrString);
				group = new Switch(whichChoice >= 0 ? whichChoice : Switch.CHILD_NONE);
			} else if (tagName.equals("LOD")) {
				// Only the highest level of detail is shown
				group = new Switch(0);
			} else {
				group = new Group();
			}

			if (metaSet != null)
				setNodeMetadataProps(group, metaSet);

			// X3D: If a name was found in metadata then take it,
			// else a DEF name will be used.
			String name = group.getName();
			if (name == null && defString.length() > 0) {
				name = defString;
				group.setName(name);
			}
			if (name != null)
				namedSGOs.put(name, group);

			// Java 3D extension: Group with all geometries in one Shape3D
			MetaDataOne one = null;
			if (metaSet != null && tagName.equals("Group")
					&& (one = metaSet.getOne("MultipleGeometry")) != null && one.getBoolean()) {
				doLoadingMultiGeomsShape3D(childNodes, childNodes.getLength());
				Shape3D[] shapes = getImportedShapes();
				if (shapes != null)
					group.addChild(shapes[0]);
				clearImportedShape3Ds();
			} else {
				for (int i = 0; i < childNodes.getLength(); i++) {
					if (childNodes.item(i) instanceof Element) {
						Node child = createNode((Element) childNodes.item(i));
						if (child != null)
							group.addChild(child);
					}
				}
			}
			node = group;
		}

		// A DEF'd node that is USEd is put into a SharedGroup
		if (node != null && defString.length() > 0 && useNames.contains(defString)) {
			SharedGroup sharedGroup = new SharedGroup();
			sharedGroup.addChild(node);
			sgRefs.put(defString, sharedGroup);
			return new Link(sharedGroup);
		}
		return node;
	}

	// ------------------------------------------------------------------------
	// X3D Transform: T * C * R * SR * S * -SR * -C
	private Transform3D getTransform(Element element, String defString) {
		double[] translation = getTransformValues(element, "translation", 3, defString);
		double[] rotation = getTransformValues(element, "rotation", 4, defString);
		double[] scale = getTransformValues(element, "scale", 3, defString);
		double[] scaleOrientation = getTransformValues(element, "scaleOrientation", 4, defString);
		double[] center = getTransformValues(element, "center", 3, defString);

		Transform3D transform = new Transform3D();
		Transform3D t3d = new Transform3D();
		if (translation != null || center != null) {
			Vector3d vec = new Vector3d();
			if (translation != null)
				vec.set(translation);
			if (center != null)
				vec.add(new Vector3d(center));
			transform.setTranslation(vec);
		}
		if (rotation != null) {
			t3d.setRotation(new AxisAngle4d(rotation));
			transform.mul(t3d);
		}
		if (scale != null) {
			if (scaleOrientation != null) {
				t3d.setIdentity();
				t3d.setRotation(new AxisAngle4d(scaleOrientation));
				transform.mul(t3d);
			}
			t3d.setIdentity();
			t3d.setScale(new Vector3d(scale));
			transform.mul(t3d);
			if (scaleOrientation != null) {
				t3d.setIdentity();
				t3d.setRotation(new AxisAngle4d(scaleOrientation));
				t3d.invert();
				transform.mul(t3d);
			}
		}
		if (center != null) {
			t3d.setIdentity();
			t3d.setTranslation(new Vector3d(-center[0], -center[1], -center[2]));
			transform.mul(t3d);
		}
		return transform;
	}

	// Returns the values of a Transform field, or null if the field isn't set
	private double[] getTransformValues(Element element, String field, int count, String defString) {
		String attrString = element.getAttribute(field);
		if (attrString.length() < 1)
			return null;
		double[] values = utils.getDoubleArray(attrString);
		if (values == null || values.length != count)
			throw new X3dImportException("Transform: Can't create " + field + " ! DEF = "
					+ defString + " !");
		return values;
	}

	// ------------------------------------------------------------------------
	// Imports the scene of the Inline's file into a Group
	private Group getInlineGroup(Element inlineElement, String defString) {
		String attrString = inlineElement.getAttribute("url");
		if (attrString.length() < 1)
			return null;

		ArrayList<URL> urlList = getResourceUrlsFor(attrString, "Inline", defString, true);
		// No creator: the inline import notifies nobody
		XModelImporterImpl xModelInline = new XModelImporterImpl(null);
		xModelInline.setOptions(getOptions());
		Node[] nodes = null;
		boolean urlDone = false;
		// The first URL that can be imported is used
		for (URL url : urlList) {
			try {
				xModelInline.readImp(url, false, false);
				nodes = xModelInline.getImportedNodes();
				urlDone = true;
				break;
			} catch (X3dImportException ex) {
				continue;
			}
		}
		if (!urlDone) {
			String string = "Inline: Can't be imported !  Url = '" + attrString + "'";
			if (defString.length() > 0)
				string += " DEF = " + defString + " !";
			xModelInline.close();
			throw new X3dImportException(string);
		}

		if (xModelInline.namedSGOs != null)
			namedSGOs.putAll(xModelInline.namedSGOs);
		if (viewpointList != null && xModelInline.viewpointList != null)
			viewpointList.addAll(xModelInline.viewpointList);

		// Shared groups of the inlined file and of its own inlines
		if (sgRefsInlines == null)
			sgRefsInlines = new ArrayList<HashMap<String, SharedGroup>>();
		if (xModelInline.sgRefs != null && !xModelInline.sgRefs.isEmpty()) {
			sgRefsInlines.add(new HashMap<String, SharedGroup>(xModelInline.sgRefs));
			sgRefsInlinesCount += xModelInline.sgRefs.size();
		}
		if (xModelInline.sgRefsInlines != null) {
			for (HashMap<String, SharedGroup> sgRefsInline : xModelInline.sgRefsInlines)
				sgRefsInlines.add(new HashMap<String, SharedGroup>(sgRefsInline));
			sgRefsInlinesCount += xModelInline.sgRefsInlinesCount;
		}

		// Release the inline importer; the nodes stay
		xModelInline.close();

		Group group = new Group();
		if (nodes != null) {
			for (Node node : nodes)
				group.addChild(node);
		}
		return group;
	}
}
