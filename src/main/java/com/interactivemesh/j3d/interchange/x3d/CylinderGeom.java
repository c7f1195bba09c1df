/*
 * Builds Java 3D geometry for an X3D Cylinder node. It reads the size and the bottom, top and side
 * flags from the element, plus optional metadata, then generates a utility Cylinder primitive and
 * copies its bottom, top and body shapes into new fan or strip arrays. The constructor stores the
 * common properties, and createGeometry must run afterwards to fill the inherited fields. The part
 * blocks reuse the same inherited staging fields (coords, normals, texture lists or buffers,
 * vertexCount, geom). Each part's array is therefore built right after its data is staged and
 * before the next part starts. With several parts, geoms and multiNameExts hold them in the order
 * Bottom, Top, Body.
 */
package com.interactivemesh.j3d.interchange.x3d;

import com.sun.j3d.utils.geometry.Cylinder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

/**
 * Data for a Cylinder node.
 */
final class CylinderGeom extends GeometrySet {

  CylinderGeom(Element geomElement, HashMap<String,Element> ccntaHT,
               MetaDataSet metaSet,
               int vRefFormat) {
    // The crease angle is fixed at zero before the common properties are read.
    creaseAngle = 0.0f;
    readCommonProps(geomElement, ccntaHT, metaSet, vRefFormat);
  }

  /**
   * Reads the parameters, asks the primitive for normals and texture coordinates only as the
   * format requires, and stores one geometry, or several in part order, in the inherited fields.
   */
  void createGeometry() {
    boolean isNormalsInward = false;
    boolean isTexCoordYup = false;
    // Defaults are height 2, radius 1, 15 x-divisions, 1 y-division and all three parts enabled.
    // Attributes and metadata below override them.
    float height = 2.0f;
    float radius = 1.0f;
    boolean isBottom = true;
    boolean isSide = true;
    boolean isTop = true;
    int xDivisions = 15;
    int yDivisions = 1;
    texCoordSetCount = 1;
    texCoordSetMap = new int[1];
    // The default format is coordinates, normals and one 2D texture coordinate set, mapped by the
    // single-entry texCoordSetMap.
    vertexFormat = GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2;

    String attrString = geomElement.getAttribute("height");
    // A missing or empty attribute keeps the default. Non-numeric text makes Float.parseFloat
    // throw NumberFormatException.
    if(attrString != null && attrString.length() > 0) { height = Float.parseFloat(attrString); }

    attrString = geomElement.getAttribute("radius");
    if(attrString != null && attrString.length() > 0) { radius = Float.parseFloat(attrString); }

    attrString = geomElement.getAttribute("bottom");
    // The Boolean constructor yields true only for "true" in any letter case. Any other non-empty
    // text turns the part off.
    if(attrString != null && attrString.length() > 0) { isBottom = (new Boolean(attrString)).booleanValue(); }

    attrString = geomElement.getAttribute("side");
    if(attrString != null && attrString.length() > 0) { isSide = (new Boolean(attrString)).booleanValue(); }

    attrString = geomElement.getAttribute("top");
    if(attrString != null && attrString.length() > 0) { isTop = (new Boolean(attrString)).booleanValue(); }

    if(metaSet != null) {
      MetaDataOne one = metaSet.getOne("NormalsInward");
      if(one != null) { isNormalsInward = one.getBoolean(); }

      one = metaSet.getOne("TexCoordYup");
      if(one != null) { isTexCoordYup = one.getBoolean(); }

      one = metaSet.getOne("VertexComponents");
      if(one != null) {
        // VertexComponents replaces the whole vertex format rather than adding to it. If the new
        // format lacks 2D texture coordinates, the set count drops to 0 with an empty map.
        String[] flagStrings = (String[])one.getValue();
        vertexFormat = utils.getVertexFormatComponents(flagStrings);
        if (0 == (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2)) { // NO tex coords !!
          texCoordSetCount = 0;
          texCoordSetMap = new int[0];
        }
      }

      // MultiTextureCoordinate is read only while texture coordinates remain in the format. It
      // must supply both TexCoordSetCount (at least 1) and TexCoordSetMap, or an
      // X3dImportException is thrown.
      if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2)) {
        MetaDataSet set = metaSet.getSet("MultiTextureCoordinate");
        if(set != null) {
          one = set.getOne("TexCoordSetCount");
          if(one == null) { throw new X3dImportException("Cylinder MultiTextureCoordinate: no TexCoordSetCount !!"); }
          texCoordSetCount = one.getInteger();
          if(texCoordSetCount < 1) {
            throw new X3dImportException("Cylinder MultiTextureCoordinate TexCoordSetCount = "+ texCoordSetCount +" !!");
          }
          one = set.getOne("TexCoordSetMap");
          if(one == null) { throw new X3dImportException("Cylinder MultiTextureCoordinate: no TexCoordSetMap !!"); }
          texCoordSetMap = (int[])one.getValue();
        }
      }

      one = metaSet.getOne("XDivisions");
      if(one != null) { xDivisions = one.getInteger(); }

      one = metaSet.getOne("YDivisions");
      if(one != null) { yDivisions = one.getInteger(); }
    }

    // Coordinates always add 3 floats per vertex.
    wordsPerVertex += 3; // always coords

    int primitiveFlags = 0;

    if(0 != (vertexFormat & GeometryArray.NORMALS)) {
      // The inward flag is set only together with GENERATE_NORMALS, so it has an effect only when
      // the format includes normals.
      if(isNormalsInward) { primitiveFlags |= Cylinder.GENERATE_NORMALS_INWARD; }
      primitiveFlags |= Cylinder.GENERATE_NORMALS;
      wordsPerVertex += 3;
    }

    if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
      if(isTexCoordYup) { primitiveFlags |= Cylinder.GENERATE_TEXTURE_COORDS_Y_UP; }
      primitiveFlags |= Cylinder.GENERATE_TEXTURE_COORDS;
      texDim = 2;
      // Example: with normals and 2 texture sets, the per-vertex floats added here are 3 + 3 + 2*2
      // = 10.
      wordsPerVertex += texCoordSetCount * texDim;
      if(texCoordSetCount == 1) { isSingleTexCoords = true; }
    }

    // By-reference flags are merged into the format. The index-related flags are cleared because
    // the fan and strip arrays built here are not indexed.
    if(vertexRefFormat > 0) {
      vertexFormat |= vertexRefFormat;
      vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
      vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
    }

    // The primitive is generated once with no appearance. Each enabled part is then read from its
    // shapes.
    Cylinder cylinder = new Cylinder(radius, height, primitiveFlags, xDivisions, yDivisions, null);
    ArrayList<GeometryArray> parts = new ArrayList<GeometryArray>(3);
    ArrayList<String> names = new ArrayList<String>(3);
    Shape3D shape3D;
    float[] cylCoords = null;
    float[] cylNormals = null;
    float[] cylTexCoords = null;

    // The bottom cap is a fan. Its vertex count and strip vertex counts are copied so that the new
    // array has the same fan layout.
    if(isBottom) {
      shape3D = cylinder.getShape(Cylinder.BOTTOM);
      TriangleFanArray triaFanArray = (TriangleFanArray)shape3D.getGeometry();
      vertexCount = triaFanArray.getVertexCount();
      // maxVertexCount is reset per part, so it always equals the current part's vertex count.
      maxVertexCount = vertexCount;
      int numStrips = triaFanArray.getNumStrips();
      int[] stripVertexCounts = new int[numStrips];
      triaFanArray.getStripVertexCounts(stripVertexCounts);

      cylCoords = new float[vertexCount * 3];
      triaFanArray.getCoordinates(0, cylCoords);
      if(0 != (vertexFormat & GeometryArray.NORMALS)) {
        cylNormals = new float[vertexCount * 3];
        triaFanArray.getNormals(0, cylNormals);
      }
      if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
        cylTexCoords = new float[vertexCount * 2];
        triaFanArray.getTextureCoordinates(0, 0, cylTexCoords);
      }
      // For NIO buffers without interleaving, the data is copied into direct, native-order buffers
      // of 4 bytes per float. Normals reuse the coordinate length because both hold 3 floats per
      // vertex.
      if(0 != (vertexRefFormat & GeometryArray.USE_NIO_BUFFER) &&
          0 == (vertexRefFormat & GeometryArray.INTERLEAVED)) {
        int length = cylCoords.length;
        coordsBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        coordsBuf.put(cylCoords);
        coordsBuf.flip();
        if(0 != (vertexFormat & GeometryArray.NORMALS)) {
          normalsBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
          normalsBuf.put(cylNormals);
          normalsBuf.flip();
        }
        if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
          length = cylTexCoords.length;
          // Every texture set gets its own direct buffer filled with the same generated
          // coordinates.
          texCoordsBufList = new ArrayList<FloatBuffer>(texCoordSetCount);
          for(int i = 0; i < texCoordSetCount; i++) {
            FloatBuffer texBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texBuf.put(cylTexCoords);
            texCoordsBufList.add(texBuf);
          }
        }
      } else {
        // Otherwise the extracted arrays become the vertex data directly.
        coords = cylCoords;
        if(0 != (vertexFormat & GeometryArray.NORMALS)) {
          normals = cylNormals;
        }
        if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
          texCoordsList = new ArrayList<float[]>(texCoordSetCount);
          // When data is held by reference, the first set keeps the extracted array and each
          // further set gets a clone. Otherwise all sets share one array.
          if(0 != (vertexRefFormat & GeometryArray.BY_REFERENCE) &&
              0 == (vertexRefFormat & GeometryArray.INTERLEAVED)) { // separate copy per set when by reference
            texCoordsList.add(cylTexCoords);
            for(int i = 1; i < texCoordSetCount; i++) {
              texCoordsList.add(cylTexCoords.clone());
            }
          } else {
            for(int i = 0; i < texCoordSetCount; i++) {
              texCoordsList.add(cylTexCoords);
            }
          }
        }
      }
      // Any exception from the Java 3D constructor or from setGeometryVertComps is rethrown
      // wrapped in an X3dImportException.
      try {
        geom = new TriangleFanArray(
            vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap,
            vertAttrCount, vertAttrSizes, stripVertexCounts);
        setGeometryVertComps();
      } catch(Exception e) {
        throw new X3dImportException(e);
      }
      parts.add(geom);
      names.add("Bottom");
    }
    // The top cap repeats the bottom steps. It overwrites the shared staging fields, which is safe
    // only because the bottom array was already built above.
    if(isTop) {
      shape3D = cylinder.getShape(Cylinder.TOP);
      TriangleFanArray triaFanArray = (TriangleFanArray)shape3D.getGeometry();
      vertexCount = triaFanArray.getVertexCount();
      maxVertexCount = vertexCount;
      int numStrips = triaFanArray.getNumStrips();
      int[] stripVertexCounts = new int[numStrips];
      triaFanArray.getStripVertexCounts(stripVertexCounts);

      cylCoords = new float[vertexCount * 3];
      triaFanArray.getCoordinates(0, cylCoords);
      if(0 != (vertexFormat & GeometryArray.NORMALS)) {
        cylNormals = new float[vertexCount * 3];
        triaFanArray.getNormals(0, cylNormals);
      }
      if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
        cylTexCoords = new float[vertexCount * 2];
        triaFanArray.getTextureCoordinates(0, 0, cylTexCoords);
      }
      if(0 != (vertexRefFormat & GeometryArray.USE_NIO_BUFFER) &&
          0 == (vertexRefFormat & GeometryArray.INTERLEAVED)) {
        int length = cylCoords.length;
        coordsBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        coordsBuf.put(cylCoords);
        coordsBuf.flip();
        if(0 != (vertexFormat & GeometryArray.NORMALS)) {
          normalsBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
          normalsBuf.put(cylNormals);
          normalsBuf.flip();
        }
        if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
          length = cylTexCoords.length;
          texCoordsBufList = new ArrayList<FloatBuffer>(texCoordSetCount);
          for(int i = 0; i < texCoordSetCount; i++) {
            FloatBuffer texBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texBuf.put(cylTexCoords);
            texCoordsBufList.add(texBuf);
          }
        }
      } else {
        coords = cylCoords;
        if(0 != (vertexFormat & GeometryArray.NORMALS)) {
          normals = cylNormals;
        }
        if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
          texCoordsList = new ArrayList<float[]>(texCoordSetCount);
          if(0 != (vertexRefFormat & GeometryArray.BY_REFERENCE) &&
              0 == (vertexRefFormat & GeometryArray.INTERLEAVED)) { // separate copy per set when by reference
            texCoordsList.add(cylTexCoords);
            for(int i = 1; i < texCoordSetCount; i++) {
              texCoordsList.add(cylTexCoords.clone());
            }
          } else {
            for(int i = 0; i < texCoordSetCount; i++) {
              texCoordsList.add(cylTexCoords);
            }
          }
        }
      }
      try {
        geom = new TriangleFanArray(
            vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap,
            vertAttrCount, vertAttrSizes, stripVertexCounts);
        setGeometryVertComps();
      } catch(Exception e) {
        throw new X3dImportException(e);
      }
      parts.add(geom);
      names.add("Top");
    }
    // The side comes from the BODY shape as a triangle strip array, keeping its strip vertex
    // counts.
    if(isSide) {
      shape3D = cylinder.getShape(Cylinder.BODY);
      TriangleStripArray triaStripArray = (TriangleStripArray)shape3D.getGeometry();
      vertexCount = triaStripArray.getVertexCount();
      maxVertexCount = vertexCount;
      int numStrips = triaStripArray.getNumStrips();
      int[] stripVertexCounts = new int[numStrips];
      triaStripArray.getStripVertexCounts(stripVertexCounts);

      cylCoords = new float[vertexCount * 3];
      triaStripArray.getCoordinates(0, cylCoords);
      if(0 != (vertexFormat & GeometryArray.NORMALS)) {
        cylNormals = new float[vertexCount * 3];
        triaStripArray.getNormals(0, cylNormals);
      }
      if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
        cylTexCoords = new float[vertexCount * 2];
        triaStripArray.getTextureCoordinates(0, 0, cylTexCoords);
      }
      if(0 != (vertexRefFormat & GeometryArray.USE_NIO_BUFFER) &&
          0 == (vertexRefFormat & GeometryArray.INTERLEAVED)) {
        int length = cylCoords.length;
        coordsBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        coordsBuf.put(cylCoords);
        coordsBuf.flip();
        if(0 != (vertexFormat & GeometryArray.NORMALS)) {
          normalsBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
          normalsBuf.put(cylNormals);
          normalsBuf.flip();
        }
        if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
          length = cylTexCoords.length;
          texCoordsBufList = new ArrayList<FloatBuffer>(texCoordSetCount);
          for(int i = 0; i < texCoordSetCount; i++) {
            FloatBuffer texBuf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texBuf.put(cylTexCoords);
            texCoordsBufList.add(texBuf);
          }
        }
      } else {
        coords = cylCoords;
        if(0 != (vertexFormat & GeometryArray.NORMALS)) {
          normals = cylNormals;
        }
        if(0 != (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) && texCoordSetCount > 0) {
          texCoordsList = new ArrayList<float[]>(texCoordSetCount);
          if(0 != (vertexRefFormat & GeometryArray.BY_REFERENCE) &&
              0 == (vertexRefFormat & GeometryArray.INTERLEAVED)) { // separate copy per set when by reference
            texCoordsList.add(cylTexCoords);
            for(int i = 1; i < texCoordSetCount; i++) {
              texCoordsList.add(cylTexCoords.clone());
            }
          } else {
            for(int i = 0; i < texCoordSetCount; i++) {
              texCoordsList.add(cylTexCoords);
            }
          }
        }
      }
      try {
        geom = new TriangleStripArray(
            vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap,
            vertAttrCount, vertAttrSizes, stripVertexCounts);
        setGeometryVertComps();
      } catch(Exception e) {
        throw new X3dImportException(e);
      }
      parts.add(geom);
      names.add("Body");
    }
    // Example: bottom and side on, top off gives geoms = {bottom, body} and names {"Bottom",
    // "Body"}. A single part is left only in geom. With no parts, both geom and geoms are null.
    if(!parts.isEmpty()) {
      int length = parts.size();
      if(length > 1) {
        isMultiGeoms = true;
        geoms = new GeometryArray[length];
        multiNameExts = new String[length];
        for(int i = 0; i < length; i++) {
          geoms[i] = parts.get(i);
          multiNameExts[i] = names.get(i);
        }
      }
    } else {
      geom = null;
      geoms = null;
    }
  } // end of createGeometry()

  /**
   * Normals are not calculated here. It returns null, and the only normals are those the primitive
   * generates when the format asks for them.
   */
  Normalizer calculateNotIndexedNormals() { return null; } // N/A

}
