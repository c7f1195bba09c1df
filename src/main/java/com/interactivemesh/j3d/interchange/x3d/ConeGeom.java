/*
 * Builds the geometry of an X3D Cone node from a Java 3D Cone primitive. createGeometry reads
 * height, bottomRadius, bottom and side from the element, then lets metadata override normal
 * direction, texture orientation, vertex format, multi-texture sets and subdivisions. It asks the
 * Cone for its cap and body triangle fans and copies their coordinates, normals and texture
 * coordinates into the inherited fields, as arrays or as direct NIO buffers. From those it builds
 * a new TriangleFanArray per part. One part is left in geom; two parts go into geoms with name
 * extensions "Cap" and "Body".
 */
package com.interactivemesh.j3d.interchange.x3d;

import com.sun.j3d.utils.geometry.Cone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleFanArray;

import org.w3c.dom.Element;

final class ConeGeom extends GeometrySet {

	ConeGeom(Element nodeElement,
	         HashMap<String, Element> ccntaHT, MetaDataSet attrSet, int vrefFlags) {
		creaseAngle = 0.0f;
		readCommonProps(nodeElement, ccntaHT, attrSet, vrefFlags);
	}

	void createGeometry() {
		// Defaults used when neither attribute nor metadata gives a value: height 2, radius 1, 15
		// x divisions, 1 y division, both cap and side built.
		boolean isNormalsInward = false;
		boolean isTexCoordYup = false;
		boolean isBottom = true;
		boolean isSide = true;
		float height = 2.0f;
		float radius = 1.0f;
		int xDivisions = 15;
		int yDivisions = 1;

		// One texture set, and the new map holds {0}, mapping that unit to set 0.
		texCoordSetCount = 1;
		texCoordSetMap = new int[texCoordSetCount];

		vertexFormat = GeometryArray.COORDINATES
		               |GeometryArray.NORMALS
		               |GeometryArray.TEXTURE_COORDINATE_2
		               ;

		String attrString = geomElement.getAttribute("height");
		// A DOM element returns an empty string for a missing attribute, which the length test
		// skips; malformed numbers make parseFloat throw NumberFormatException, which is not
		// caught here.
		if (attrString != null && attrString.length()>0) {
			height = Float.parseFloat(attrString);
		}
		attrString = geomElement.getAttribute("bottomRadius");
		if (attrString != null && attrString.length()>0) {
			radius = Float.parseFloat(attrString);
		}
		attrString = geomElement.getAttribute("bottom");
		if (attrString != null && attrString.length()>0) {
			// The Boolean string constructor gives true only for "true" in any letter case; any
			// other text gives false.
			isBottom = new Boolean(attrString);
		}
		attrString = geomElement.getAttribute("side");
		if (attrString != null && attrString.length()>0) {
			isSide = new Boolean(attrString);
		}
		if (metaSet != null) {
			MetaDataOne mdo = metaSet.getOne("NormalsInward");
			if (mdo != null) {
				isNormalsInward = mdo.getBoolean();
			}
			mdo = metaSet.getOne("TexCoordYup");
			if (mdo != null) {
				isTexCoordYup = mdo.getBoolean();
			}
			// VertexComponents replaces the default format entirely; without TEXTURE_COORDINATE_2
			// the set count drops to 0 with an empty map.
			mdo = metaSet.getOne("VertexComponents");
			if (mdo != null) {
				String[] flagStrings = (String[])mdo.getValue();
				vertexFormat = utils.getVertexFormatComponents(flagStrings);
				if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) == 0) {
					texCoordSetCount = 0;
					texCoordSetMap = new int[texCoordSetCount];
				}
			}
			// MultiTextureCoordinate is read only when 2D texture coordinates are in the format;
			// it needs both TexCoordSetCount, at least 1, and TexCoordSetMap, or the import fails.
			if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) != 0) {
				MetaDataSet mdSet = metaSet.getSet("MultiTextureCoordinate");
				if (mdSet != null) {
					mdo = mdSet.getOne("TexCoordSetCount");
					if (mdo == null) {
						throw new X3dImportException("Cone MultiTextureCoordinate: no TexCoordSetCount !!");
					}
					texCoordSetCount = mdo.getInteger();
					if (texCoordSetCount < 1) {
						throw new X3dImportException("Cone MultiTextureCoordinate TexCoordSetCount = "+texCoordSetCount+" !!");
					}
					mdo = mdSet.getOne("TexCoordSetMap");
					if (mdo == null) {
						throw new X3dImportException("Cone MultiTextureCoordinate: no TexCoordSetMap !!");
					}
					texCoordSetMap = (int[])mdo.getValue();
				}
			}
			mdo = metaSet.getOne("XDivisions");
			if (mdo != null) {
				xDivisions = mdo.getInteger();
			}
			mdo = metaSet.getOne("YDivisions");
			if (mdo != null) {
				yDivisions = mdo.getInteger();
			}
		}
		// Adds the floats per vertex: 3 for coordinates, 3 more with normals, plus 2 per texture
		// set. With normals and one set that adds 8.
		wordsPerVertex += 3;
		// Primitive Quantity Flags
		int primitiveFlags = 0;
		if ((vertexFormat&GeometryArray.NORMALS) != 0) {
			if (isNormalsInward) {
				primitiveFlags |= Cone.GENERATE_NORMALS_INWARD;
			}
			primitiveFlags |= Cone.GENERATE_NORMALS;
			wordsPerVertex += 3;
		}
		if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) != 0 && texCoordSetCount > 0) {
			if (isTexCoordYup) {
				primitiveFlags |= Cone.GENERATE_TEXTURE_COORDS_Y_UP;
			}
			primitiveFlags |= Cone.GENERATE_TEXTURE_COORDS;
			texDim = 2;
			wordsPerVertex += texCoordSetCount*texDim;
			if (texCoordSetCount == 1) {
				isSingleTexCoords = true;
			}
		}
		// vertex reference
		if (vertexRefFormat > 0) {
			vertexFormat |= vertexRefFormat;
			vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
			vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}

		// The primitive flags decide whether the Cone generates normals and texture coordinates;
		// no appearance is attached.
		Cone cone = new Cone(radius, height, primitiveFlags,
		                     xDivisions, yDivisions,
		                     (Appearance)null);
		// Parallel lists: a geometry and its name extension share the same index.
		ArrayList<GeometryArray> parts = new ArrayList<GeometryArray>(3);
		ArrayList<String> names = new ArrayList<String>(3);
		float[] coneCoords = (float[])null;
		float[] coneNormals = (float[])null;
		float[] coneTexCoords = (float[])null;

		// Bottom
		if (isBottom) {
			Shape3D shape3D = cone.getShape(Cone.CAP);
			TriangleFanArray triaFanArray = (TriangleFanArray)shape3D.getGeometry();
			// Set from this part alone; the body pass overwrites these fields, so the cap's
			// finished geom is stored in parts before that.
			vertexCount = triaFanArray.getVertexCount();
			maxVertexCount = vertexCount;
			int numStrips = triaFanArray.getNumStrips();
			int[] stripVertexCounts = new int[numStrips];
			triaFanArray.getStripVertexCounts(stripVertexCounts);
			coneCoords = new float[vertexCount*3];
			triaFanArray.getCoordinates(0, coneCoords);
			if ((vertexFormat&GeometryArray.NORMALS) != 0) {
				coneNormals = new float[vertexCount*3];
				triaFanArray.getNormals(0, coneNormals);
			}
			if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) != 0 && texCoordSetCount > 0) {
				coneTexCoords = new float[vertexCount*2];
				triaFanArray.getTextureCoordinates(0, 0, coneTexCoords);
			}
			// NIO path, used for USE_NIO_BUFFER without INTERLEAVED: direct native-order buffers
			// of 4 bytes per float, e.g. 10 vertices give 30 floats and 120 bytes for coordinates.
			if ((vertexRefFormat&GeometryArray.USE_NIO_BUFFER) != 0
				&& (vertexRefFormat&GeometryArray.INTERLEAVED) == 0) {
				int length = coneCoords.length; // vertexCount*3
				coordsBuf = ByteBuffer.allocateDirect(length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				coordsBuf.put(coneCoords);
				// flip sets the limit to the data written and the position back to 0, so the
				// buffer reads from its start.
				coordsBuf.flip();
				if ((vertexFormat&GeometryArray.NORMALS) != 0) {
					normalsBuf = ByteBuffer.allocateDirect(length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					normalsBuf.put(coneNormals);
					normalsBuf.flip();
				}
				if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) != 0 && texCoordSetCount > 0) {
					length = coneTexCoords.length; // vertexCount*2
					texCoordsBufList = new ArrayList<FloatBuffer>(texCoordSetCount);
					for (int i = 0; i < texCoordSetCount; i++) {
						FloatBuffer texCoordsBuf = ByteBuffer.allocateDirect(length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
						texCoordsBuf.put(coneTexCoords);
						texCoordsBufList.add(texCoordsBuf);
					}
				}
			}
			else {
				// Array path: the Cone's arrays are used as they are, with no copy.
				coords = coneCoords;
				if ((vertexFormat&GeometryArray.NORMALS) != 0) {
					normals = coneNormals;
				}
				if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) != 0 && texCoordSetCount > 0) {
					texCoordsList = new ArrayList<>(texCoordSetCount);
					// For by-reference, non-interleaved data the first set gets the original array
					// and each further set a clone, so each set holds its own array; otherwise
					// every set shares one array.
					if ((vertexRefFormat&GeometryArray.BY_REFERENCE) != 0
						&& (vertexRefFormat&GeometryArray.INTERLEAVED) == 0
						) {
						texCoordsList.add(coneTexCoords);
						for (int i = 1; i < texCoordSetCount; i++) {
							texCoordsList.add(coneTexCoords.clone());
						}
					}
					else {
						for (int i = 0; i < texCoordSetCount; i++) {
							texCoordsList.add(coneTexCoords);
						}
					}
				}
			}
			// Any exception from building the TriangleFanArray or from setGeometryVertComps is
			// rethrown as X3dImportException.
			try {
				geom = new TriangleFanArray(vertexCount,
							    vertexFormat,
							    texCoordSetCount, texCoordSetMap,
							    vertAttrCount, vertAttrSizes,
							    stripVertexCounts);
				setGeometryVertComps();
			}
			catch (Exception e) {
				throw new X3dImportException(e);
			}
			parts.add(geom);
			names.add("Cap");
		}

		// Side "Body"
		if (isSide) {
			// Mirrors the cap steps for the side, reusing and overwriting the same fields.
			Shape3D shape3D = cone.getShape(Cone.BODY);
			TriangleFanArray triaFanArray = (TriangleFanArray)shape3D.getGeometry();
			vertexCount = triaFanArray.getVertexCount();
			maxVertexCount = vertexCount;
			int numStrips = triaFanArray.getNumStrips();
			int[] stripVertexCounts = new int[numStrips];
			triaFanArray.getStripVertexCounts(stripVertexCounts);
			coneCoords = new float[vertexCount*3];
			triaFanArray.getCoordinates(0, coneCoords);
			if ((vertexFormat&GeometryArray.NORMALS) != 0) {
				coneNormals = new float[vertexCount*3];
				triaFanArray.getNormals(0, coneNormals);
			}
			if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) != 0 && texCoordSetCount > 0) {
				coneTexCoords = new float[vertexCount*2];
				triaFanArray.getTextureCoordinates(0, 0, coneTexCoords);
			}
			if ((vertexRefFormat&GeometryArray.USE_NIO_BUFFER) != 0
				&& (vertexRefFormat&GeometryArray.INTERLEAVED) == 0) {
				int length = coneCoords.length; // vertexCount*3
				coordsBuf = ByteBuffer.allocateDirect(length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				coordsBuf.put(coneCoords);
				coordsBuf.flip();
				if ((vertexFormat&GeometryArray.NORMALS) != 0) {
					normalsBuf = ByteBuffer.allocateDirect(length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					normalsBuf.put(coneNormals);
					normalsBuf.flip();
				}
				if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) != 0 && texCoordSetCount > 0) {
					length = coneTexCoords.length; // vertexCount*2
					texCoordsBufList = new ArrayList<FloatBuffer>(texCoordSetCount);
					for (int i = 0; i < texCoordSetCount; i++) {
						FloatBuffer texCoordsBuf = ByteBuffer.allocateDirect(length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
						texCoordsBuf.put(coneTexCoords);
						texCoordsBufList.add(texCoordsBuf);
					}
				}
			}
			else {
				coords = coneCoords;
				if ((vertexFormat&GeometryArray.NORMALS) != 0) {
					normals = coneNormals;
				}
				if ((vertexFormat&GeometryArray.TEXTURE_COORDINATE_2) != 0 && texCoordSetCount > 0) {
					texCoordsList = new ArrayList<>(texCoordSetCount);
					if ((vertexRefFormat&GeometryArray.BY_REFERENCE) != 0
						&& (vertexRefFormat&GeometryArray.INTERLEAVED) == 0) {
						texCoordsList.add(coneTexCoords);
						for (int i = 1; i < texCoordSetCount; i++) {
							texCoordsList.add(coneTexCoords.clone());
						}
					}
					else {
						for (int i = 0; i < texCoordSetCount; i++) {
							texCoordsList.add(coneTexCoords);
						}
					}
				}
			}
			try {
				geom = new TriangleFanArray(vertexCount,
							    vertexFormat,
							    texCoordSetCount, texCoordSetMap,
							    vertAttrCount, vertAttrSizes,
							    stripVertexCounts);
				setGeometryVertComps();
			}
			catch (Exception e) {
				throw new X3dImportException(e);
			}
			parts.add(geom);
			names.add("Body");
		}

		// Two parts set isMultiGeoms and fill geoms and multiNameExts in cap, body order; a single
		// part stays in geom; with bottom and side both false, geom and geoms become null.
		if (!parts.isEmpty()) {
			int length = parts.size();
			if (length > 1) {
				isMultiGeoms = true;
				this.geoms = new GeometryArray[length];
				this.multiNameExts = new String[length];
				for (int i = 0; i < length; i++) {
					geoms[i] = parts.get(i);
					multiNameExts[i] = names.get(i);
				}
			}
		}
		else {
			geom = null;
			geoms = null;
		}
	}

	/**
	 * Returns null; normals come only from the Cone's own generated data.
	 */
	Normalizer calculateNotIndexedNormals() {
		return null;
	}

}
