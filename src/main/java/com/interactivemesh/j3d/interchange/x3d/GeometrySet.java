package com.interactivemesh.j3d.interchange.x3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryStripArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.J3DBuffer;
import javax.media.j3d.TexCoordGeneration;
import javax.vecmath.Vector4f;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GeometrySet is the base class for importing X3D geometry nodes. It reads the
 * vertex components (coords, normals, colors, texture coordinates, vertex attributes)
 * and indices and sets them into the Java 3D GeometryArray which is created
 * by the subclasses in createGeometry().
 */
abstract class GeometrySet {

    /**
     * Parsing helper taken from the importer in setXImporter; the index, float and double
     * splitting below all go through it, so it must be set before any string is parsed.
     */
    Utils utils = null;
    /**
     * Holds the DEF/USE lookup maps for coordinates, normals, colors, texture coordinates,
     * generators and vertex attributes; every USE lookup and DEF registration in
     * createVertexComponents, createTexCoords and createTexCoordGenerator dereferences it.
     */
    private SharedObjects sharedObj = null;
    Element geomElement = null;
    // aka: HashMap<elName, child-elem>
    HashMap<String, Element> ccntaHT = null;
    MetaDataSet metaSet = null;
    private XShapeImporterImpl shapeImporter = null;
    /**
     * Flags passed to readCommonProps; only its USE_NIO_BUFFER and INTERLEAVED bits are tested
     * here, to decide whether components are read into buffers or arrays.
     */
    int vertexRefFormat = 0;

    // Read from metadata "NormalGeneration"; if true, no normals are generated
    boolean isNoNormalGeneration = false;
    // If true, indexed data is converted to a non-indexed geometry type
    boolean isConvertToNonIndexedType = false;
    // Set in calculateIndexedNormals(). If true, normals are already deindexed
    boolean isNormalDeindexingDone = false;

    /**
     * Optional array lengths from metadata; a positive value lets the parsers allocate the exact
     * array and split into it instead of growing a list, 0 means unknown.
     */
    int colorArrayLength = 0;
    int coordArrayLength = 0;
    int normalArrayLength = 0;
    int[] texCoordArrayLengths = null;
    int[] vertexAttrArrayLengths = null;
    boolean isTexArrayLength = false;
    boolean isVertArrayLength = false;
    int indexArrayLength = 0;
    int stripIndexCountsLength = 0;
    int stripVertexCountsLength = 0;

    /**
     * Number of coordinate indices after createTriQuadIndices or createLineFanStripIndices, equal
     * to coordInds.length.
     */
    int indexCount = 0;
    int vertexCount = 0;

    // If counts for coords, colors ... are different (i.e. 2 coords, 3 normals),
    // maxVertexCount ends as the largest vertex count over all components.
    int maxVertexCount = 0;
    /**
     * Number of coordinate triples, fixed after the coordinates are read and unlike maxVertexCount
     * never raised by other components; passed to the normal calculation.
     */
    int coordsCount = 0;

    // Vertex format flags as defined in GeometryArray
    int vertexFormat = 0;

    // number of set texCoords
    int texCoordSetCount = 0;
    // maps original texCoord set numbers to final one (if texCoord set are double)
    int[] texCoordSetMap = new int[0];
    
    // number of vertex attributes
    int vertAttrCount = 0;
    // number of components of each vertex attribute (1 ... 4)
    int[] vertAttrSizes = new int[0];

    /**
     * Per-component index arrays; normalInds may be filled by calculateIndexedNormals, and with
     * the coordinate-index-only flag the other index arrays are replaced by coordInds in
     * convertToUnindexedData.
     */
    int[] coordInds = null;
    int[] normalInds = null;
    int[] colorInds = null;
    // texture coordinate indices per texCoord set
    ArrayList<int[]> texCoordIndsList = null;
    ArrayList<int[]> vertAttrIndsList = null;


    /**
     * Array form of the vertex components, used unless a non-interleaved NIO format was chosen;
     * coords and coordsd are exclusive, coordsd only filled for CoordinateDouble.
     */
    double[] coordsd = null;
    float[] coords = null;
    float[] normals = null;
    private float[] colors = null;

    /**
     * Per texture unit list as read from the element, with null where the unit is driven by a
     * TextureCoordinateGenerator; the deduplicated list without nulls ends up in texCoordsList.
     */
    private ArrayList<float[]> texCoordsList_PU = null;
    // texcoords' lists to distinguish between different texCoord_set and NULL; necessary because of multiTex
    ArrayList<float[]> texCoordsList = null;
    private ArrayList<float[]> vertAttrList = null;


    /**
     * Buffer form of the vertex components, filled only when USE_NIO_BUFFER is set and INTERLEAVED
     * is not; each is a direct buffer flipped to position 0.
     */
    DoubleBuffer coordsdBuf = null;
    FloatBuffer coordsBuf = null;
    FloatBuffer normalsBuf = null;
    private FloatBuffer colorsBuf = null;
    private ArrayList<FloatBuffer> texCoordsBufList_PU = null;
    ArrayList<FloatBuffer> texCoordsBufList = null;
    private ArrayList<FloatBuffer> vertAttrBufList = null;
    // MultiTextureCoordinate plus TextureCoordinateGenerator
    private ArrayList<TexCoordGeneration> texCoordGenList_PU = null;

    /**
     * Not set here; readCommonProps reads it to choose between index and strip vertex metadata,
     * and setGeometryVertComps to choose the indexed metadata branch, so it must be set before
     * both.
     */
    boolean isIndexed = false;
    boolean isCoordDouble = false;
    boolean isMultiTexture = false;
    boolean isSingleTexCoords = false;

    /**
     * Components per color (3 for Color, 4 for ColorRGBA, 0 without colors) and per texture
     * coordinate (2, 3 or 4); both are strides for copying and interleaving.
     */
    int colDim = 0;
    int texDim = 0;
    /**
     * Floats per interleaved vertex: 3 for coords, plus 3 for normals, plus colDim, plus texDim
     * for each texture set; e.g. normals, RGBA and two 2D sets give 3+3+4+4 = 14.
     */
    int wordsPerVertex = 0;
    
    /**
     * Negative until CreaseAngle metadata provides a value; passed unchanged to the Normalizer in
     * calculateIndexedNormals.
     */
    float creaseAngle = -1f;
    boolean isCCW = true;
    private boolean isSolid = true;
    boolean isColorPerVertex = true;
    boolean isNormalPerVertex = true;

    // The geometry (TriangleSet, etc.)
    GeometryArray geom = null;
    // Several geoms, if isMultiGeoms is true
    GeometryArray[] geoms = null;
    // If true, two or more geoms will be created
    boolean isMultiGeoms = false;
    // will be set, if isMultiGeoms is true
    String[] multiNameExts = null;
    boolean isShared = false;



    /**
     * Stores the importer and takes its utils; the importer is needed later for generator metadata
     * and named scene graph objects, so this call has to precede createVertexComponents.
     */
    void setXImporter(XShapeImporterImpl shapeImporter) {
        this.shapeImporter = shapeImporter;
        utils = shapeImporter.utils;
    }


    /**
     * Must be called before createVertexComponents, since every USE and DEF resolves through these
     * maps.
     */
    void setSharedObjects(SharedObjects sharedObj) {
        this.sharedObj = sharedObj;
    }
    
    
    
    
    /**
     * Creates the geometry.
     */
    abstract void createGeometry();

    /**
     * Throws instead of returning null, so callers can rely on a created single geometry.
     */
    GeometryArray getGeometryArray() {
        if(geom == null) throw new X3dImportException("GeometrySet.getGeometryArray() geom == null !!");
        return geom;
    }

    
    /**
     * Valid only in the multi-geometry case; an empty or unset array raises an import exception.
     */
    GeometryArray[] getGeometryArrays() {
        if(geoms == null || geoms.length < 1) throw new X3dImportException("GeometrySet.getGeometryArrays() geoms == null || geoms.length < 1 ");
        return geoms;
    }


    boolean isMultiGeoms() {
        return isMultiGeoms;
    }


    /**
     * Checks that there is exactly one name extension per geometry in geoms; geoms must already be
     * set or the length check fails.
     */
    String[] getMultiNameExts() {
        if(multiNameExts == null || multiNameExts.length != geoms.length) throw new X3dImportException("GeometrySet.getMultiNameExts() multiNameExts == null || multiNameExts.length != geoms.length");
        return multiNameExts;
    }

    /**
     * Base answer is false; the flag is not consulted anywhere in this class.
     */
    boolean isColorlessPointOrLine() {
        return false;
    }


    boolean isSolid() {
        return isSolid;
    }


    boolean isMultiTexture() {
        return isMultiTexture;
    }


    /**
     * One entry per texture unit from a MultiTextureCoordinate or a single
     * TextureCoordinateGenerator, with null for units using explicit coordinates; null if neither
     * was present.
     */
    ArrayList<TexCoordGeneration> getTexCoordGen_PU() {
        return texCoordGenList_PU;
    }


    
    /**
     * Returns the coordinate holder for whichever storage was chosen: in buffer mode the float
     * buffer before the double buffer, otherwise the float array before the double array.
     */
    Object getCoordsObject() {
        Object coordsObject = null;
        // Same storage test as in createVertexComponents, so the object returned is the one that
        // was actually filled.
        if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
            if(coordsBuf != null) coordsObject = coordsBuf;
            else if(coordsdBuf != null) coordsObject = coordsdBuf;
        }
        else {
            if(coords != null) coordsObject = coords;
            else if(coordsd != null) coordsObject = coordsd;
        }
        // Neither float nor double coordinates exist in the chosen storage.
        if(coordsObject == null) throw new X3dImportException("");
        return coordsObject;
    }


    
    /**
     * Axis-aligned bounds of the float coordinates as {xMin, xMax, yMin, yMax, zMin, zMax}; e.g.
     * (1,5,0) and (-2,3,4) give {-2, 1, 3, 5, 0, 4}. Only float storage is read; double-only
     * coordinates end in the exception.
     */
    float[] getBoxXYZf() {
        float xMin, xMax, yMin, yMax, zMin, zMax;
        if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
            if(coordsBuf == null) throw new X3dImportException("");
            // Seeds min and max with the first vertex; because both start equal, a value can only
            // be below min or above max, which is why else-if suffices.
            xMin = xMax = coordsBuf.get();
            yMin = yMax = coordsBuf.get();
            zMin = zMax = coordsBuf.get();
            float x, y, z;
            // i counts floats, not vertices, starting after the seed vertex; reads are relative,
            // so the buffer is expected at position 0 on entry.
            for(int i = 3, zz = coordsBuf.limit() ; i < zz ; i += 3) {
                x = coordsBuf.get();
                y = coordsBuf.get();
                z = coordsBuf.get();
                if(x < xMin) xMin = x;
                else if(x > xMax) xMax = x;
                if(y < yMin) yMin = y;
                else if(y > yMax) yMax = y;
                if(z < zMin) zMin = z;
                else if(z > zMax) zMax = z;
            }
            // Rewinds the buffer so later relative reads and Java 3D see all values again.
            coordsBuf.position(0);
        }
        else {
            // Array path also covers interleaved NIO formats, whose components are held in arrays.
            if(coords == null) throw new X3dImportException("");
            xMin = xMax = coords[0];
            yMin = yMax = coords[1];
            zMin = zMax = coords[2];
            float x, y, z;
            for(int i = 3, zz = coords.length ; i < zz ; i += 3) {
                x = coords[i];
                y = coords[i + 1];
                z = coords[i + 2];
                if(x < xMin) xMin = x;
                else if(x > xMax) xMax = x;
                if(y < yMin) yMin = y;
                else if(y > yMax) yMax = y;
                if(z < zMin) zMin = z;
                else if(z > zMax) zMax = z;
            }
        }
        float[] boxXYZ = new float[6];
        boxXYZ[0] = xMin;
        boxXYZ[1] = xMax;
        boxXYZ[2] = yMin;
        boxXYZ[3] = yMax;
        boxXYZ[4] = zMin;
        boxXYZ[5] = zMax;
        return boxXYZ;
    }


    
    /**
     * Double counterpart of getBoxXYZf working on coordsdBuf or coordsd, with the same result
     * layout and the same seeding and relative-read rules.
     */
    double[] getBoxXYZd() {
        double xMin, xMax, yMin, yMax, zMin, zMax;
        if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
            if(coordsdBuf == null) throw new X3dImportException("");
            xMin = xMax = coordsdBuf.get();
            yMin = yMax = coordsdBuf.get();
            zMin = zMax = coordsdBuf.get();
            double x, y, z;
            for(int i = 3, zz = coordsdBuf.limit() ; i < zz ; i += 3) {
                x = coordsdBuf.get();
                y = coordsdBuf.get();
                z = coordsdBuf.get();
                if(x < xMin) xMin = x;
                else if(x > xMax) xMax = x;
                if(y < yMin) yMin = y;
                else if(y > yMax) yMax = y;
                if(z < zMin) zMin = z;
                else if(z > zMax) zMax = z;
            }
            // Restores position 0 after the scan, as in the float version.
            coordsdBuf.position(0);
        }
        else {
            if(coordsd == null) throw new X3dImportException("");
            xMin = xMax = coordsd[0];
            yMin = yMax = coordsd[1];
            zMin = zMax = coordsd[2];
            double x, y, z;
            for(int i = 3, zz = coordsd.length ; i < zz ; i += 3) {
                x = coordsd[i];
                y = coordsd[i + 1];
                z = coordsd[i + 2];
                if(x < xMin) xMin = x;
                else if(x > xMax) xMax = x;
                if(y < yMin) yMin = y;
                else if(y > yMax) yMax = y;
                if(z < zMin) zMin = z;
                else if(z > zMax) zMax = z;
            }
        }
        double[] boxXYZ = new double[6];
        boxXYZ[0] = xMin;
        boxXYZ[1] = xMax;
        boxXYZ[2] = yMin;
        boxXYZ[3] = yMax;
        boxXYZ[4] = zMin;
        boxXYZ[5] = zMax;
        return boxXYZ;
    }



    /**
     * Drops all references to parsed data, buffers, DOM nodes and created geometry; counts and
     * flags keep their values, so the instance is not meant to be used afterwards.
     */
    void dispose() {
        utils = null;
        sharedObj = null;
        geomElement = null;
        ccntaHT = null;
        metaSet = null;
        shapeImporter = null;
        texCoordSetMap = null;
        vertAttrSizes = null;
        coordInds = null;
        normalInds = null;
        colorInds = null;
        texCoordIndsList = null;
        vertAttrIndsList = null;
        coordsd = null;
        coords = null;
        normals = null;
        colors = null;
        texCoordsList_PU = null;
        texCoordsList = null;
        vertAttrList = null;
        coordsdBuf = null;
        coordsBuf = null;
        normalsBuf = null;
        colorsBuf = null;
        texCoordsBufList_PU = null;
        texCoordsBufList = null;
        vertAttrBufList = null;
        texCoordGenList_PU = null;
        geom = null;
        geoms = null;
    }



    /**
     * Stores the DOM element, its child map and metadata, takes the optional array-length hints
     * from metadata and reads the ccw, solid, colorPerVertex and normalPerVertex attributes; it
     * must run before createVertexComponents, which uses ccntaHT, metaSet and vertexRefFormat.
     */
    void readCommonProps(Element geomElement, HashMap<String, Element> ccntaHT, MetaDataSet metaSet, int vRefFormat) {
        this.geomElement = geomElement;
        this.ccntaHT = ccntaHT;
        this.metaSet = metaSet;

        MetaDataOne one = null;
        if(metaSet != null) {
            one = metaSet.getOne("ColorArrayLength");
            if(one != null) colorArrayLength = one.getInteger();
            one = metaSet.getOne("CoordArrayLength");
            if(one != null) coordArrayLength = one.getInteger();
            one = metaSet.getOne("NormalArrayLength");
            if(one != null) normalArrayLength = one.getInteger();
            one = metaSet.getOne("TexCoordArrayLengths");
            if(one != null) {
                // The metadata value is expected to be an int array; an empty or null array leaves
                // the flag false so later code falls back to parsing without a length hint.
                texCoordArrayLengths = (int[])one.getValue();
                isTexArrayLength = (texCoordArrayLengths != null && texCoordArrayLengths.length > 0) ? true : false;
            }
            one = metaSet.getOne("VertexAttrArrayLengths");
            if(one != null) {
                vertexAttrArrayLengths = (int[])one.getValue();
                isVertArrayLength = (vertexAttrArrayLengths != null && vertexAttrArrayLengths.length > 0) ? true : false;
            }

            // Index lengths are only meaningful for indexed types and strip vertex counts only for
            // non-indexed ones, which is why isIndexed must already be set.
            if(isIndexed) {
                one = metaSet.getOne("IndexArrayLength");
                if(one != null) indexArrayLength = one.getInteger();
                one = metaSet.getOne("StripIndexCountsLength");
                if(one != null) stripIndexCountsLength = one.getInteger();
            }
            else {
                one = metaSet.getOne("StripVertexCountsLength");
                if(one != null) stripVertexCountsLength = one.getInteger();
            }
        }

        vertexRefFormat = vRefFormat;

        
        String attrString = null;
        attrString = geomElement.getAttribute("ccw");
        // A missing or empty attribute keeps the X3D default of true; otherwise Boolean yields
        // true only for "true" in any case, so any other text gives false.
        if(attrString != null && attrString.length() > 0) isCCW = new Boolean(attrString).booleanValue();

        attrString = geomElement.getAttribute("solid");
        if(attrString != null && attrString.length() > 0) isSolid = new Boolean(attrString).booleanValue();

        attrString = geomElement.getAttribute("colorPerVertex");
        if(attrString != null && attrString.length() > 0) isColorPerVertex = new Boolean(attrString).booleanValue();

        attrString = geomElement.getAttribute("normalPerVertex");
        if(attrString != null && attrString.length() > 0) isNormalPerVertex = new Boolean(attrString).booleanValue();
    }

    
    
    
    
    
    /**
     * Sets the parsed index arrays into the geometry, which must be an IndexedGeometryArray;
     * arrays with fewer than two entries for coords, normals and colors are skipped and the
     * geometry keeps its own indices.
     */
    void setGeometryIndices() {
        IndexedGeometryArray indGeom = (IndexedGeometryArray)geom;
        // Only with by-reference indices, coordinate-index-only and by-reference data together can
        // the coordInds array be handed over by reference; every other format copies.
        if( (vertexFormat & GeometryArray.BY_REFERENCE_INDICES) != 0 && (vertexFormat & GeometryArray.USE_COORD_INDEX_ONLY) != 0 && (vertexFormat & GeometryArray.BY_REFERENCE) != 0 ) {
            if(coordInds != null && coordInds.length > 1) indGeom.setCoordIndicesRef(coordInds);
        }
        else {
            if(coordInds != null && coordInds.length > 1) indGeom.setCoordinateIndices(0, coordInds);
            // Separate normal, color, texture and attribute indices are only allowed when not
            // coordinate-index-only.
            if( (vertexFormat & GeometryArray.USE_COORD_INDEX_ONLY) == 0 ) {
                if(normalInds != null && normalInds.length > 1) indGeom.setNormalIndices(0, normalInds);
                if(colorInds != null && colorInds.length > 1) indGeom.setColorIndices(0, colorInds);
                if(texCoordSetCount > 0 && texCoordIndsList != null && !texCoordIndsList.isEmpty()) {
                    // Clamped to both counts so a list shorter than texCoordSetCount, or the
                    // reverse, never indexes past either; set i gets entry i of the deduplicated
                    // order.
                    int length = Math.min(texCoordSetCount, texCoordIndsList.size());
                    int[] inds = null;
                    for(int i = 0 ; i < length ; i++) {
                        inds = texCoordIndsList.get(i);
                        if(inds != null && inds.length > 0) indGeom.setTextureCoordinateIndices(i, 0, inds);
                    }
                }
                if(vertAttrCount > 0 && vertAttrIndsList != null && !vertAttrIndsList.isEmpty()) {
                    int length = Math.min(vertAttrCount, vertAttrIndsList.size());
                    int[] inds = null;
                    for(int i = 0 ; i < length ; i++) {
                        inds = vertAttrIndsList.get(i);
                        if(inds != null && inds.length > 0) indGeom.setVertexAttrIndices(i, 0, inds);
                    }
                }
            }
        }
    }




    /**
     * Expands every vertex component through its indices so that vertex k becomes the data at
     * coordInds[k]; e.g. 4 coordinates with coordInds {0,1,2,0,2,3} become 6 triples where the
     * fourth repeats the first. wasUCIO makes every component use coordInds as its index array.
     */
    void convertToUnindexedData(boolean wasUCIO) {
        // Deindexing without coordinate indices has nothing to expand.
        if(coordInds == null || coordInds.length < 1) throw new X3dImportException("convertToUnindexedData: (coordInds != null || coordInds.length < 1)");
        // All expanded components get this many vertices, one per index.
        int indsLength = coordInds.length;
        // Tests vertexFormat, not vertexRefFormat, so the storage bits must already be copied into
        // vertexFormat for the buffer branch to match the buffers filled earlier.
        if((vertexFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexFormat & GeometryArray.INTERLEAVED) == 0) {
            // For all geoms with coordinates...
            if(coordsBuf != null && coordsBuf.limit() > 1) {
                // New direct native-order buffer of indsLength triples at 4 bytes per float; e.g.
                // 6 indices give 72 bytes.
                FloatBuffer coordsBuffer = ByteBuffer.allocateDirect(indsLength*3*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                for(int i = 0 ; i < indsLength ; i++) {
                    // Absolute positioning on the source followed by three relative gets copies
                    // one whole triple per index.
                    coordsBuf.position(coordInds[i]*3);
                    coordsBuffer.put(coordsBuf.get());
                    coordsBuffer.put(coordsBuf.get());
                    coordsBuffer.put(coordsBuf.get());
                }
                // Flip sets the limit to the values written and the position to 0, as Java 3D and
                // the limit-based counts expect.
                coordsBuffer.flip();
                coordsBuf = coordsBuffer;
            }
            else if(coordsdBuf != null && coordsdBuf.limit() > 1) {
                DoubleBuffer coordsBuffer = ByteBuffer.allocateDirect(indsLength*3*8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
                for(int i = 0 ; i < indsLength ; i++) {
                    coordsdBuf.position(coordInds[i]*3);
                    coordsBuffer.put(coordsdBuf.get());
                    coordsBuffer.put(coordsdBuf.get());
                    coordsBuffer.put(coordsdBuf.get());
                }
                coordsBuffer.flip();
                coordsdBuf = coordsBuffer;
            }
            
            // Normals produced already deindexed by calculateIndexedNormals must not be expanded a
            // second time.
            if(isNormalDeindexingDone == false && normalsBuf != null && normalsBuf.limit() > 1) {
                // With coordinate-index-only, normals are addressed by the coordinate indices.
                if(wasUCIO == true) normalInds = coordInds;
                FloatBuffer normalsBuffer = ByteBuffer.allocateDirect(indsLength*3*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                for(int i = 0 ; i < indsLength ; i++) {
                    normalsBuf.position(normalInds[i]*3);
                    normalsBuffer.put(normalsBuf.get());
                    normalsBuffer.put(normalsBuf.get());
                    normalsBuffer.put(normalsBuf.get());
                }
                normalsBuffer.flip();
                normalsBuf = normalsBuffer;
            }

            if(colorsBuf != null && colorsBuf.limit() > 1) {
                if(wasUCIO == true) colorInds = coordInds;
                // Color stride is colDim, so RGB and RGBA colors are both copied whole.
                FloatBuffer colorsBuffer = ByteBuffer.allocateDirect(indsLength*colDim*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                for(int i = 0 ; i < indsLength ; i++) {
                    colorsBuf.position(colorInds[i]*colDim);
                    for(int c = 0 ; c < colDim ; c++) colorsBuffer.put(colorsBuf.get());
                }
                colorsBuffer.flip();
                colorsBuf = colorsBuffer;
            }

            // For all geoms with texCoords...
            if(texCoordSetCount > 0 && texCoordsBufList != null && texCoordsBufList.size() > 0) {
                int listLength = Math.min(texCoordSetCount, texCoordsBufList.size());
                FloatBuffer texCoords = null;
                int[] texInds = (int[])null;
                for(int l = 0 ; l < listLength ; l++) {
                    // Must be always non(!)-zero
                    texCoords = texCoordsBufList.get(l);
                    // Texture set l uses coordInds or its own index array; either way the source
                    // buffer is positioned per index at texInds[i]*texDim.
                    if(wasUCIO == true) texInds = coordInds;
                    else texInds = texCoordIndsList.get(l);
                    FloatBuffer texBuffer = ByteBuffer.allocateDirect(indsLength*texDim*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    for(int i = 0 ; i < indsLength ; i++) {
                        texCoords.position(texInds[i]*texDim);
                        for(int t = 0 ; t < texDim ; t++) texBuffer.put(texCoords.get());
                    }
                    texBuffer.flip();
                    texCoordsBufList.set(l, texBuffer);
                }
            }

            // For all geoms with vertex attributes...
            if(vertAttrCount > 0 && vertAttrBufList != null && vertAttrBufList.size() > 0) {
                int listLength = Math.min(vertAttrCount, vertAttrBufList.size());
                FloatBuffer vats = (FloatBuffer)null;
                int[] vatInds = (int[])null;
                int size = 0;
                for(int l = 0 ; l < listLength ; l++) {
                    // Each vertex attribute carries its own stride from numComponents, 1 to 4.
                    size = vertAttrSizes[l];
                    // Must be always non(!)-zero
                    vats = vertAttrBufList.get(l);
                    if(wasUCIO == true) vatInds = coordInds;
                    else vatInds = vertAttrIndsList.get(l);
                    FloatBuffer vatBuffer = ByteBuffer.allocateDirect(indsLength*size*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    for(int i = 0 ; i < indsLength ; i++) {
                        vats.position(vatInds[i]*size);
                        for(int s = 0 ; s < size ; s++) vatBuffer.put(vats.get());
                    }
                    vatBuffer.flip();
                    vertAttrBufList.set(l, vatBuffer);
                }
            }
        }
        else {
            // For all geoms with coordinates...
            if(coords != null && coords.length > 1) {
                // Array path mirrors the buffer path with explicit write index k running up to
                // indsLength times the stride.
                int i, j, k = 0;
                float[] coordsArray = new float[indsLength*3];
                for(i = 0 ; i < indsLength ; i++) {
                    j = coordInds[i]*3;
                    coordsArray[k++] = coords[j];
                    coordsArray[k++] = coords[j+1];
                    coordsArray[k++] = coords[j+2];
                }
                coords = coordsArray;
            }
            else if(coordsd != null && coordsd.length > 1) {
                int i, j, k = 0;
                double[] coordsArray = new double[indsLength*3];
                for(i = 0 ; i < indsLength ; i++) {
                    j = coordInds[i]*3;
                    coordsArray[k++] = coordsd[j];
                    coordsArray[k++] = coordsd[j+1];
                    coordsArray[k++] = coordsd[j+2];
                }
                coordsd = coordsArray;
            }

            if(isNormalDeindexingDone == false && normals != null && normals.length > 1) {
                if(wasUCIO == true) normalInds = coordInds;
                int i, j, k = 0;
                float[] normalsArray = new float[indsLength*3];
                for(i = 0 ; i < indsLength ; i++) {
                    j = normalInds[i]*3;
                    normalsArray[k++] = normals[j];
                    normalsArray[k++] = normals[j+1];
                    normalsArray[k++] = normals[j+2];
                }
                normals = normalsArray;
            }

            if(colors != null && colors.length > 1) {
                if(wasUCIO == true) colorInds = coordInds;
                int i, j, k = 0;
                float[] colorsArray = new float[indsLength*colDim];
                for(i = 0 ; i < indsLength ; i++) {
                    j = colorInds[i]*colDim;
                    // j advances through the source color, so each index copies colDim consecutive
                    // floats.
                    for(int c = 0 ; c < colDim ; c++) colorsArray[k++] = colors[j++];
                }
                colors = colorsArray;
            }

            // For all geoms with texCoords...
            if(texCoordSetCount > 0 && texCoordsList != null && texCoordsList.size() > 0) {
                int listLength = Math.min(texCoordSetCount, texCoordsList.size());
                float[] texCoords = (float[])null;
                int[] texInds = (int[])null;
                for(int l = 0 ; l < listLength ; l++) {
                    // Must be always non(!)-zero
                    texCoords = texCoordsList.get(l);
                    if(wasUCIO == true) texInds = coordInds;
                    else texInds = texCoordIndsList.get(l);
                    float[] texArray = new float[indsLength*texDim];
                    int k = 0;
                    for(int i = 0 ; i < indsLength ; i++) {
                        int j = texInds[i]*texDim;
                        for(int t = 0 ; t < texDim ; t++) texArray[k++] = texCoords[j++];
                    }
                    texCoordsList.set(l, texArray);
                }
            }

            // For all geoms with vertex attributes...
            if(vertAttrCount > 0 && vertAttrList != null && vertAttrList.size() > 0) {
                int listLength = Math.min(vertAttrCount, vertAttrList.size());
                float[] vats = (float[])null;
                int[] vatInds = (int[])null;
                int size = 0;
                for(int l = 0 ; l < listLength ; l++) {
                    size = vertAttrSizes[l];
                    // Must be always non(!)-zero
                    vats = vertAttrList.get(l);
                    if(wasUCIO == true) vatInds = coordInds;
                    else vatInds = vertAttrIndsList.get(l);
                    float[] vatArray = new float[indsLength*size];
                    int k = 0;
                    for(int i = 0 ; i < indsLength ; i++) {
                        int j = vatInds[i]*size;
                        for(int s = 0 ; s < size ; s++) vatArray[k++] = vats[j++];
                    }
                    vertAttrList.set(l, vatArray);
                }
            }
        }
    }




    /**
     * The vertex components are set into their GeometryArray either by
     * reference (interleaved, as NIO buffers or as arrays, e. g.
     * GeometryArray.setCoordRefFloat(float[]) ) or by copying (e. g.
     * GeometryArray.setCoordinates(int, float[]) ).
     */
    void setGeometryVertComps() {
        // Holds the current metadata entry for the valid-count and initial-index settings at the
        // end.
        MetaDataOne one = null;

        // Like convertToUnindexedData, the branches test vertexFormat; createVertexComponents only
        // adds component bits, so BY_REFERENCE, INTERLEAVED and USE_NIO_BUFFER have to be merged
        // in beforehand or the copying branch runs.
        if((vertexFormat & GeometryArray.BY_REFERENCE) != 0) {

            if((vertexFormat & GeometryArray.INTERLEAVED) != 0) {
                // Order per vertex: texCoords, color, normal, coord
                if((vertexFormat & GeometryArray.USE_NIO_BUFFER) != 0) {
                    // One float per word for each of maxVertexCount vertices; components with
                    // fewer vertices than the largest one leave zero-filled slots at the end.
                    FloatBuffer interleavedBuf = ByteBuffer.allocateDirect(maxVertexCount*wordsPerVertex*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    // initOff is the offset of the current component inside a vertex and ilIndex
                    // the write position; each component is written column-wise across all
                    // vertices, then initOff moves past it.
                    int j = 0, z = 0, initOff = 0, ilIndex = 0;
                    // Interleaved formats never read components into buffers, so the arrays are
                    // used here even though the result is a buffer.
                    if(texCoordSetCount > 0 && texCoordsList != null && texCoordsList.size() > 0) {
                        for(int i = 0 ; i < texCoordSetCount ; i++) {
                            float[] texCoords = texCoordsList.get(i);
                            j = 0;
                            z = texCoords.length;
                            while(j < z) {
                                // Positions the buffer at the slot of the current vertex for this
                                // component; e.g. with 14 words per vertex, the second vertex's
                                // first texture set starts at 14.
                                interleavedBuf.position(ilIndex);
                                for(int t = 0 ; t < texDim ; t++) interleavedBuf.put(texCoords[j++]);
                                ilIndex += wordsPerVertex;
                            }
                            // The next texture set follows directly after this one inside each
                            // vertex.
                            initOff += texDim;
                            ilIndex = initOff;
                        }
                    }
                    // The length test also stores z as the loop bound for the color floats.
                    if(colors != null && (z = colors.length) > 1) {
                        j = 0;
                        while(j < z) {
                            interleavedBuf.position(ilIndex);
                            for(int c = 0 ; c < colDim ; c++) interleavedBuf.put(colors[j++]);
                            ilIndex += wordsPerVertex;
                        }
                        initOff += colDim;
                        ilIndex = initOff;
                    }
                    if(normals != null && (z = normals.length) > 1) {
                        j = 0;
                        while(j < z) {
                            interleavedBuf.position(ilIndex);
                            interleavedBuf.put(normals[j++]);
                            interleavedBuf.put(normals[j++]);
                            interleavedBuf.put(normals[j++]);
                            ilIndex += wordsPerVertex;
                        }
                        initOff += 3;
                        ilIndex = initOff;
                    }
                    // Coordinates come last in each vertex, so no offset update is needed after
                    // them.
                    j = 0;
                    if(coords != null && (z = coords.length) > 1) {
                        while(j < z) {
                            interleavedBuf.position(ilIndex);
                            interleavedBuf.put(coords[j++]);
                            interleavedBuf.put(coords[j++]);
                            interleavedBuf.put(coords[j++]);
                            ilIndex += wordsPerVertex;
                        }
                    }
                    else if(coordsd != null && (z = coordsd.length) > 1) {
                        while(j < z) {
                            interleavedBuf.position(ilIndex);
                            // Double coordinates are narrowed to float because the interleaved
                            // layout holds floats only.
                            interleavedBuf.put((float)coordsd[j++]);
                            interleavedBuf.put((float)coordsd[j++]);
                            interleavedBuf.put((float)coordsd[j++]);
                            ilIndex += wordsPerVertex;
                        }
                    }
                    // Wraps the direct buffer for Java 3D by reference, so the buffer stays owned
                    // by the geometry.
                    geom.setInterleavedVertexBuffer( new J3DBuffer(interleavedBuf) );
                }
                else {
                    // The size is maxVertexCount times wordsPerVertex, so a component with fewer
                    // vertices than the largest one leaves its trailing slots at zero.
                    float[] interleaved = new float[maxVertexCount*wordsPerVertex];
                    // Same column-wise layout as the buffer path, writing into the array by
                    // explicit index instead of buffer position.
                    int j = 0, z = 0, initOff = 0, ilIndex = 0;
                    if(texCoordSetCount > 0 && texCoordsList != null && texCoordsList.size() > 0) {
                        for(int i = 0 ; i < texCoordSetCount ; i++) {
                            float[] texCoords = texCoordsList.get(i);
                            j = 0;
                            z = texCoords.length;
                            while(j < z) {
                                for(int t = 0 ; t < texDim ; t++) interleaved[ilIndex + t] = texCoords[j++];
                                ilIndex += wordsPerVertex;
                            }
                            initOff += texDim;
                            ilIndex = initOff;
                        }
                    }
                    if(colors != null && (z = colors.length) > 1) {
                        j = 0;
                        while(j < z) {
                            for(int c = 0 ; c < colDim ; c++) interleaved[ilIndex + c] = colors[j++];
                            ilIndex += wordsPerVertex;
                        }
                        initOff += colDim;
                        ilIndex = initOff;
                    }
                    if(normals != null && (z = normals.length) > 1) {
                        j = 0;
                        while(j < z) {
                            interleaved[ilIndex] = normals[j++];
                            interleaved[ilIndex + 1] = normals[j++];
                            interleaved[ilIndex + 2] = normals[j++];
                            ilIndex += wordsPerVertex;
                        }
                        initOff += 3;
                        ilIndex = initOff;
                    }
                    j = 0;
                    if(coords != null && (z = coords.length) > 1) {
                        while(j < z) {
                            interleaved[ilIndex] = coords[j++];
                            interleaved[ilIndex + 1] = coords[j++];
                            interleaved[ilIndex + 2] = coords[j++];
                            ilIndex += wordsPerVertex;
                        }
                    }
                    else if(coordsd != null && (z = coordsd.length) > 1) {
                        while(j < z) {
                            interleaved[ilIndex] = (float)coordsd[j++];
                            interleaved[ilIndex + 1] = (float)coordsd[j++];
                            interleaved[ilIndex + 2] = (float)coordsd[j++];
                            ilIndex += wordsPerVertex;
                        }
                    }
                    // Hands the interleaved array to the geometry by reference.
                    geom.setInterleavedVertices(interleaved);
                }
            }
            else if((vertexFormat & GeometryArray.USE_NIO_BUFFER) != 0) {
                // Set coords, normals, colors, texCoords or attrs into the GeometryArray array
                if(coordsBuf != null && coordsBuf.limit() > 1) geom.setCoordRefBuffer( new J3DBuffer(coordsBuf) );
                else if(coordsdBuf != null && coordsdBuf.limit() > 1) geom.setCoordRefBuffer( new J3DBuffer(coordsdBuf) );
                // Only buffers with more than one value are set; a smaller buffer leaves the
                // geometry without that reference.
                if(normalsBuf != null && normalsBuf.limit() > 1) geom.setNormalRefBuffer( new J3DBuffer(normalsBuf) );
                if(colorsBuf != null && colorsBuf.limit() > 1) geom.setColorRefBuffer( new J3DBuffer(colorsBuf) );
                if(texCoordSetCount > 0 && texCoordsBufList != null && texCoordsBufList.size() > 0) {
                    // Loops up to texCoordSetCount, so the deduplicated list must hold at least
                    // that many buffers.
                    for(int i = 0 ; i < texCoordSetCount ; i++)  geom.setTexCoordRefBuffer(i, new J3DBuffer(texCoordsBufList.get(i)) );
                }
                if(vertAttrCount > 0 && vertAttrBufList != null && vertAttrBufList.size() > 0) {
                    for(int i = 0 ; i < vertAttrCount ; i++) geom.setVertexAttrRefBuffer(i, new J3DBuffer(vertAttrBufList.get(i)) );
                }
            }
            else {
                // By-reference arrays: float coordinates win over double ones, matching how
                // createVertexComponents fills at most one of them.
                if(coords != null && coords.length > 1) geom.setCoordRefFloat(coords);
                else if(coordsd != null && coordsd.length > 1) geom.setCoordRefDouble(coordsd);
                if(normals != null && normals.length > 1) geom.setNormalRefFloat(normals);
                if(colors != null && colors.length > 1) geom.setColorRefFloat(colors);
                if(texCoordSetCount > 0 && texCoordsList != null && texCoordsList.size() > 0) {
                    for(int i = 0 ; i < texCoordSetCount ; i++) geom.setTexCoordRefFloat(i, texCoordsList.get(i));
                }
                if(vertAttrCount > 0 && vertAttrList != null && vertAttrList.size() > 0) {
                    for(int i = 0 ; i < vertAttrCount ; i++) geom.setVertexAttrRefFloat(i, vertAttrList.get(i));
                }
            }
            
        }
        else {
            // Copying mode copies each component into the geometry starting at vertex 0.
            if(coords != null && coords.length > 1) geom.setCoordinates(0, coords);
            else if(coordsd != null && coordsd.length > 1) geom.setCoordinates(0, coordsd);
            if(normals != null && normals.length > 1) geom.setNormals(0, normals);
            if(colors != null && colors.length > 1) geom.setColors(0, colors);

            if(texCoordSetCount > 0 && texCoordsList != null && texCoordsList.size() > 0) {
                for(int t = 0 ; t < texCoordSetCount ; t++) {
                    geom.setTextureCoordinates(t, 0, texCoordsList.get(t));
                }
            }

            if(vertAttrCount > 0 && vertAttrList != null && vertAttrList.size() > 0) {
                for(int i = 0 ; i < vertAttrCount ; i++) {
                    geom.setVertexAttrs(i, 0, vertAttrList.get(i));
                }
            }
        }


        // Optional metadata can restrict the used range of vertices or indices after the data is
        // set.
        if(metaSet != null) {
            one = null;

            if(isIndexed) {
                IndexedGeometryArray indGeom = (IndexedGeometryArray)geom;
                // Strip arrays are excluded from the valid index count, whose range is given by
                // their strip counts.
                if(!(indGeom instanceof IndexedGeometryStripArray)) {
                    one = metaSet.getOne("ValidIndexCount");
                    if(one != null) indGeom.setValidIndexCount(one.getInteger());
                }
                one = metaSet.getOne("InitialIndexIndex");
                if(one != null) indGeom.setInitialIndexIndex(one.getInteger());
            }
            else {
                // Non-strip arrays take ValidVertexCount; for data converted from an indexed type
                // the ValidIndexCount stands in, since each former index is now one vertex.
                if(!(geom instanceof GeometryStripArray)) {
                    one = metaSet.getOne("ValidVertexCount");
                    if(one != null) geom.setValidVertexCount(one.getInteger());
                    else if(isConvertToNonIndexedType) {
                        one = metaSet.getOne("ValidIndexCount");
                        if(one != null) geom.setValidVertexCount(one.getInteger());
                    }
                }

                // Stays -1 unless converted data carries InitialIndexIndex, which then becomes the
                // start for every component lacking its own initial index.
                int initialIndexIndex = -1;
                if(isConvertToNonIndexedType) {
                    one = metaSet.getOne("InitialIndexIndex");
                    if(one != null) initialIndexIndex = one.getInteger();
                }
                
                // Per component initial indices only for by-reference, non-interleaved vertex components
                if((vertexFormat & GeometryArray.BY_REFERENCE) != 0 && (vertexFormat & GeometryArray.INTERLEAVED) == 0) {
                    // Per-component initial indices; the fallback for colors needs colDim above 0
                    // and for normals the NORMALS bit, so components absent from the geometry are
                    // not addressed.
                    one = metaSet.getOne("InitialColorIndex");
                    if(one != null) geom.setInitialColorIndex(one.getInteger());
                    else if(initialIndexIndex >= 0 && colDim > 0) geom.setInitialColorIndex(initialIndexIndex);
                    one = metaSet.getOne("InitialCoordIndex");
                    if(one != null) geom.setInitialCoordIndex(one.getInteger());
                    else if(initialIndexIndex >= 0) geom.setInitialCoordIndex(initialIndexIndex);
                    one = metaSet.getOne("InitialNormalIndex");
                    if(one != null) geom.setInitialNormalIndex(one.getInteger());
                    else if(initialIndexIndex >= 0 && (vertexFormat & GeometryArray.NORMALS) != 0) geom.setInitialNormalIndex(initialIndexIndex);
                    // Each entry names a texture set and its initial index; a missing value is
                    // passed on as -1.
                    ArrayList<MetaDataSet> sets = metaSet.getSets("InitialTexCoordIndex");
                    if(sets != null && sets.size() > 0) {
                        int tcs=-1, ii=-1;
                        for(MetaDataSet set : sets) {
                            tcs=-1;
                            ii=-1;
                            one = set.getOne("TexCoordSet");
                            if(one != null) tcs = one.getInteger();
                            one = set.getOne("InitialIndex");
                            if(one != null) ii = one.getInteger();
                            geom.setInitialTexCoordIndex(tcs, ii);
                        }
                    }
                    else if(texCoordSetCount > 0 && initialIndexIndex >= 0) {
                        // Fallback gives every texture set the same shared start index.
                        for(int t = 0 ; t < texCoordSetCount; t++) geom.setInitialTexCoordIndex(t, initialIndexIndex);
                    }
                    sets = metaSet.getSets("InitialVertexAttrIndex");
                    if(sets != null && sets.size() > 0) {
                        int van=-1, ii=-1;
                        for(MetaDataSet set : sets) {
                            van=-1;
                            ii=-1;
                            one = set.getOne("VertexAttrNum");
                            if(one != null) van = one.getInteger();
                            one = set.getOne("InitialIndex");
                            if(one != null) ii = one.getInteger();
                            geom.setInitialVertexAttrIndex(van, ii);
                        }
                    }
                    else if(vertAttrCount > 0 && initialIndexIndex >= 0) {
                        for(int v = 0 ; v < vertAttrCount; v++) geom.setInitialVertexAttrIndex(v, initialIndexIndex);
                    }
                }
                else {
                    // By-copy and interleaved formats have one initial vertex index for all
                    // components.
                    one = metaSet.getOne("InitialVertexIndex");
                    if(one != null) geom.setInitialVertexIndex(one.getInteger());
                    else if(initialIndexIndex >= 0) geom.setInitialVertexIndex(initialIndexIndex);
                }
            }
        }
    }



    /**
     * Creates the vertex components: Getting the values (coords, normals, etc.)
     */
    void createVertexComponents(boolean calcNormalsIfMissed) {
        // Rebuilt from zero on each call; coordinates add 3 and every later component adds its
        // width.
        wordsPerVertex = 0;

        String attrString = null;
        Element ccntaElement = null;


        // Coordinate takes precedence over CoordinateDouble; a geometry without either ends in the
        // exception below.
        ccntaElement = ccntaHT.get("Coordinate");
        if(ccntaElement != null) {

            // USE looks up the map matching the storage mode first and falls back to the other
            // kind, converting array to buffer or buffer to array; a miss in both throws.
            if((attrString = ccntaElement.getAttribute("USE")) != null && attrString.length() > 0) {
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    coordsBuf = sharedObj.geomFBufRefs.get(attrString);
                    if(coordsBuf == null) {
                        float[] cd = sharedObj.geomFsRefs.get(attrString);
                        if(cd == null) throw new X3dImportException("Shared Coordinate not found: USE = " + attrString + " !");
                        coordsBuf = getFBuf(cd);
                    }
                }
                else {
                    coords = sharedObj.geomFsRefs.get(attrString);
                    if(coords == null) {
                        FloatBuffer cb = sharedObj.geomFBufRefs.get(attrString);
                        if(cb == null) throw new X3dImportException("Shared Coordinate not found: USE = " + attrString + " !");
                        coords = getFArray(cb);
                    }
                }
            }
            else if((attrString = ccntaElement.getAttribute("point")) != null && attrString.length() > 0) {
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    // Parses the point string with the optional CoordArrayLength hint; with DEF
                    // the result is registered for later USE by other geometries.
                    coordsBuf = createVertComponentBuf(attrString, coordArrayLength, 3);
                    if((attrString = ccntaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                        sharedObj.geomFBufRefs.put(attrString, coordsBuf);
                    }
                }
                else {
                    coords = createVertComponent(attrString, coordArrayLength, 3);
                    if((attrString = ccntaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                        sharedObj.geomFsRefs.put(attrString, coords);
                    }
                }
            }

            // maxVertexCount starts at the coordinate count and is raised by every later
            // component; it ends as the largest per-component vertex count.
            if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && coordsBuf != null && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) maxVertexCount = coordsBuf.limit() / 3;
            else if(coords != null) maxVertexCount = coords.length / 3;
            
            // Remembers the pure coordinate count before normals, colors and other components can
            // raise maxVertexCount.
            coordsCount = maxVertexCount;
        }
        else {
            ccntaElement = ccntaHT.get("CoordinateDouble");
            if(ccntaElement != null) {
                // Marks double precision so later code knows the coordsd or coordsdBuf fields hold
                // the positions.
                isCoordDouble = true;

                if((attrString = ccntaElement.getAttribute("USE")) != null && attrString.length() > 0) {
                    if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                        coordsdBuf = sharedObj.geomDBufRefs.get(attrString);
                        if(coordsdBuf == null) {
                            double[] cd = sharedObj.geomDsRefs.get(attrString);
                            if(cd == null) throw new X3dImportException("Shared CoordinateDouble not found: USE = " + attrString + " !");
                            coordsdBuf = getDBuf(cd);
                        }
                    }
                    else {
                        coordsd = sharedObj.geomDsRefs.get(attrString);
                        if(coordsd == null) {
                            DoubleBuffer cb = sharedObj.geomDBufRefs.get(attrString);
                            if(cb == null) throw new X3dImportException("Shared CoordinateDouble not found: USE = " + attrString + " !");
                            coordsd = getDArray(cb);
                        }
                    }
                }
                else if((attrString = ccntaElement.getAttribute("point")) != null && attrString.length() > 0) {
                    if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                        // Same shape as the float path but with double parsing and the double maps
                        // of SharedObjects.
                        coordsdBuf = createCoordsdBuf(attrString, coordArrayLength);
                        if((attrString = ccntaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                            sharedObj.geomDBufRefs.put(attrString, coordsdBuf);
                        }
                    }
                    else {
                        coordsd = createCoordsDouble(attrString, coordArrayLength);
                        if((attrString = ccntaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                            sharedObj.geomDsRefs.put(attrString, coordsd);
                        }
                    }
                }
                
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && coordsdBuf != null && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) maxVertexCount = coordsdBuf.limit() / 3;
                else if(coordsd != null) maxVertexCount = coordsd.length / 3;

                coordsCount = maxVertexCount;
            }
            else {
                throw new X3dImportException("No Geometry: createVertexComponents, can't happen !!!!!!!!!!!!!");
            }
        }
        
        // We have now at least coords !!
        wordsPerVertex += 3;
        // Coordinates are always part of the format from here on.
        vertexFormat |= GeometryArray.COORDINATES;




        // Normals come from the Normal child, either shared by USE or parsed from vector; a Normal
        // with neither is rejected.
        ccntaElement = ccntaHT.get("Normal");
        if(ccntaElement != null) {
            if((attrString = ccntaElement.getAttribute("USE")) != null && attrString.length() > 0) {
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    normalsBuf = sharedObj.geomFBufRefs.get(attrString);
                    if(normalsBuf == null) {
                        float[] ns = sharedObj.geomFsRefs.get(attrString);
                        if(ns == null) throw new X3dImportException("Shared Normal not found: USE = " + attrString + " !");
                        normalsBuf = getFBuf(ns);
                    }
                }
                else {
                    normals = sharedObj.geomFsRefs.get(attrString);
                    if(normals == null) {
                        FloatBuffer nb = sharedObj.geomFBufRefs.get(attrString);
                        if(nb == null) throw new X3dImportException("Shared Normal not found: USE = " + attrString + " !");
                        normals = getFArray(nb);
                    }
                }
            }
            else {
                if((attrString = ccntaElement.getAttribute("vector")) != null && attrString.length() > 0) {
                    if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                        normalsBuf = createVertComponentBuf(attrString, normalArrayLength, 3);
                        if((attrString = ccntaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                            sharedObj.geomFBufRefs.put(attrString, normalsBuf);
                        }
                    }
                    else {
                        normals = createVertComponent(attrString, normalArrayLength, 3);
                        if((attrString = ccntaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                            sharedObj.geomFsRefs.put(attrString, normals);
                        }
                    }
                }
                else {
                    String defName = ccntaElement.getAttribute("DEF");
                    if(defName == null || defName.length() < 1) defName = "??";
                    throw new X3dImportException("Normal: neither USE nor vector! DEF = " + defName);
                }
            }

            // The NORMALS bit and 3 words are added for any Normal child that passed the checks
            // above.
            vertexFormat |= GeometryArray.NORMALS;
            wordsPerVertex += 3;
            
            // Normals may hold more vectors than coordinates, so maxVertexCount is raised, never
            // lowered.
            if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && normalsBuf != null && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) maxVertexCount = Math.max(maxVertexCount, normalsBuf.limit() / 3);
            else if(normals != null) maxVertexCount = Math.max(maxVertexCount, normals.length / 3);
            
        }
        else {
            // Missing normals are calculated for the non-indexed vertices
            if(calcNormalsIfMissed && getNoNormalGenerationFromMetaSet() == false) {
                // The base calculateNotIndexedNormals returns null, so a true calcNormalsIfMissed
                // only succeeds with an overriding version; otherwise the null check below throws.
                Normalizer normalizer = calculateNotIndexedNormals();
                if(normalizer == null) throw new X3dImportException("GeometrySet calcNormals: normalizer = null !!");
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    normalsBuf = normalizer.getNormalsBuffer();
                    if(normalsBuf == null) throw new X3dImportException("GeometrySet calcNormals: normalsBuf = null !!");
                    maxVertexCount = Math.max(maxVertexCount, normalsBuf.limit() / 3);
                    // For clockwise geometry each normal component is negated, turning the
                    // computed normals to the opposite side.
                    if(isCCW == false) {
                        for(int i = 0, z = normalsBuf.limit() ; i < z ; i++) normalsBuf.put(i, normalsBuf.get(i)*-1);
                        // put(int, float) is absolute, so rewind only ensures position 0 for later
                        // relative reads.
                        normalsBuf.rewind();
                    }
                }
                else {
                    normals = normalizer.getNormalsFloats();
                    if(normals == null) throw new X3dImportException("GeometrySet calcNormals: normals = null !!");
                    maxVertexCount = Math.max(maxVertexCount, normals.length / 3);
                    if(isCCW == false) {
                        for(int i = 0, z = normals.length ; i < z ; i++) normals[i] = normals[i]*-1;
                    }
                }
                normalizer.dispose();
                vertexFormat |= GeometryArray.NORMALS;
                wordsPerVertex += 3;
            }
        }



        // colDim stays 0 without a color child, which also disables the color branches elsewhere.
        colDim = 0;
        ccntaElement = ccntaHT.get("Color");
        if(ccntaElement != null) {
            // Color is RGB and checked before ColorRGBA; with both present only Color is used.
            vertexFormat |= GeometryArray.COLOR_3;
            wordsPerVertex += 3;
            colDim = 3;
        }
        else {
            ccntaElement = ccntaHT.get("ColorRGBA");
            if(ccntaElement != null) {
                vertexFormat |= GeometryArray.COLOR_4;
                wordsPerVertex += 4;
                colDim = 4;
            }
        }

        // ccntaElement is the Color or ColorRGBA element found above, depending on colDim.
        if(colDim > 0) {
            if((attrString = ccntaElement.getAttribute("USE")) != null && attrString.length() > 0) {
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    colorsBuf = sharedObj.geomFBufRefs.get(attrString);
                    if(colorsBuf == null) {
                        float[] cs = sharedObj.geomFsRefs.get(attrString);
                        if(cs == null) throw new X3dImportException("Shared Color(RGBA) not found: USE = " + attrString + " !");
                        colorsBuf = getFBuf(cs);
                    }
                }
                else {
                    colors = sharedObj.geomFsRefs.get(attrString);
                    if(colors == null) {
                        FloatBuffer cb = sharedObj.geomFBufRefs.get(attrString);
                        if(cb == null) throw new X3dImportException("Shared Color(RGBA) not found: USE = " + attrString + " !");
                        colors = getFArray(cb);
                    }
                }
            }
            else {
                // An unshared color node without a color attribute is an error.
                if((attrString = ccntaElement.getAttribute("color")) == null || attrString.length() <= 0) throw new X3dImportException("Color/RGBA color attribute not found or is null !");
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    colorsBuf = createVertComponentBuf(attrString, colorArrayLength, colDim);
                    if((attrString = ccntaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                        sharedObj.geomFBufRefs.put(attrString, colorsBuf);
                    }
                }
                else {
                    colors = createVertComponent(attrString, colorArrayLength, colDim);
                    if((attrString = ccntaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                        sharedObj.geomFsRefs.put(attrString, colors);
                    }
                }
            }

            // Color count is floats divided by colDim; e.g. 12 floats of RGBA give 3 colors.
            if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && colorsBuf != null && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) maxVertexCount = Math.max(maxVertexCount, colorsBuf.limit() / colDim);
            else if(colors != null) maxVertexCount = Math.max(maxVertexCount, colors.length / colDim);
        }
        


        // A MultiTextureCoordinate fills per-unit lists where each unit has either coordinates or
        // a generator; a plain TextureCoordinateGenerator or single TextureCoordinate is handled
        // in the else branch.
        ccntaElement = ccntaHT.get("MultiTextureCoordinate");
        if(ccntaElement != null) {
            isMultiTexture = true;
            int texGenCt = 0;
            int texCoordCt = 0;
            boolean isDimDone = false;
            int multiTexDim = 0;

            // Shared multitexCoords: take over the lists of the referenced ones
            attrString = ccntaElement.getAttribute("USE");
            // USE copies the per-unit lists of the referenced RefMultiTexCoord, converting between
            // arrays and buffers to match the current storage mode.
            if(attrString != null && attrString.length() > 0) {
                RefMultiTexCoord refMTC = sharedObj.geomMTCRefs.get(attrString);
                if(refMTC == null) throw new X3dImportException("Shared MultiTextureCoordinate not found: USE = " + attrString + " !");

                // The referenced dimension is reused and its texture bit set before any coordinate
                // is taken over.
                int texAllCt = refMTC.texAllCt;
                boolean isRefBuf = refMTC.isBuffer;
                multiTexDim = refMTC.texDim;
                setTexDim(multiTexDim);

                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    texCoordsBufList_PU = new ArrayList<FloatBuffer>(texAllCt);
                    // A shared buffer list is used directly; otherwise the array list is
                    // converted, keeping null slots so units stay aligned with the generators.
                    if(isRefBuf && !refMTC.texCoordsBufList.isEmpty()) {
                        for(FloatBuffer tcb : refMTC.texCoordsBufList) {
                            if(tcb != null) texCoordCt++;
                            texCoordsBufList_PU.add(tcb);
                        }
                    }
                    else if(refMTC.texCoordsList.isEmpty()) throw new X3dImportException("Shared MultiTextureCoordinate no texCoords available: USE = " + attrString + " !");
                    else {
                        for(float[] fs : refMTC.texCoordsList) {
                            if(fs != null) {
                                texCoordCt++;
                                texCoordsBufList_PU.add(getFBuf(fs));
                            }
                            else texCoordsBufList_PU.add(null);
                        }
                    }
                }
                else {
                    texCoordsList_PU = new ArrayList<float[]>(texAllCt);
                    if(isRefBuf && !refMTC.texCoordsBufList.isEmpty()) {
                        for(FloatBuffer tcb : refMTC.texCoordsBufList) {
                            if(tcb != null) {
                                texCoordCt++;
                                texCoordsList_PU.add(getFArray(tcb));
                            }
                            else texCoordsList_PU.add(null);
                        }
                    }
                    else if(refMTC.texCoordsList.isEmpty()) throw new X3dImportException("Shared MultiTextureCoordinate no texCoords available: USE = " + attrString + " !");
                    else {
                        for(float[] fs : refMTC.texCoordsList) {
                            if(fs != null) {
                                texCoordCt++;
                                texCoordsList_PU.add(fs);
                            }
                            else texCoordsList_PU.add(null);
                        }
                    }
                }

                // The generator list of a reference is required to be non-empty even if all its
                // entries are null placeholders.
                if(refMTC.texCoordGenList.isEmpty()) throw new X3dImportException("Shared MultiTextureCoordinate no texCoordGen available: USE = " + attrString + " !");
                else {
                    texCoordGenList_PU = new ArrayList<TexCoordGeneration>(texAllCt);
                    for(TexCoordGeneration tcg : refMTC.texCoordGenList) {
                        if(tcg != null) texGenCt++;
                        texCoordGenList_PU.add(tcg);
                    }
                }
            }
            else {
                // A DEF name is needed to register the result for later USE; "??" only serves as a
                // label in error messages.
                String defString = ccntaElement.getAttribute("DEF");
                boolean isShapeName = (defString != null && defString.length() > 0) ? true : false;
                if(!isShapeName) defString = "??";

                // All direct children are scanned in document order; each texture element adds one
                // entry to the coordinate list and one to the generator list, so index i is the
                // same texture unit in both.
                NodeList texList = ccntaElement.getChildNodes();
                int texListLength = 0;
                if(texList != null && (texListLength = texList.getLength()) > 0) {
                    if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) texCoordsBufList_PU = new ArrayList<FloatBuffer>(texListLength);
                    else texCoordsList_PU = new ArrayList<float[]>(texListLength);
                    texCoordGenList_PU = new ArrayList<TexCoordGeneration>(texListLength);

                    Element texElement = null;
                    String texName = null;
                    boolean done = false;
                    int texCoordSet = 0;


                    for(int i = 0 ; i < texListLength ; i++) {
                        if(texList.item(i) instanceof Element) {
                            texElement = (Element)texList.item(i);
                            texName = texElement.getTagName();

                            // A generator unit gets a null coordinate slot and its
                            // TexCoordGeneration.
                            if(texName.equals("TextureCoordinateGenerator")) {
                                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) texCoordsBufList_PU.add(null);
                                else texCoordsList_PU.add(null);
                                // Don't forget: Rendering model is 1 texUnit --> 1 texTransform --> 1 texCoordSet --> 1 texCoordGen --> 1 texture !!
                                TexCoordGeneration tcg = createTexCoordGenerator(texElement);
                                texCoordGenList_PU.add(tcg);
                                texGenCt++;
                            }
                            else if(texName.equals("TextureCoordinate") || texName.equals("TextureCoordinate3D") || texName.equals("TextureCoordinate4D")) {
                                // The first texture coordinate child fixes the dimension and the
                                // texture format bit for the whole node.
                                if(!isDimDone) {
                                    multiTexDim = getTexDim(texName);
                                    if(multiTexDim < 2 || multiTexDim > 4) {
                                        isDimDone = false;
                                        multiTexDim = 0;
                                        continue;
                                    }
                                    isDimDone = true;
                                    setTexDim(multiTexDim);
                                }
                                
                                // Every further child must have the dimension of the first,
                                // because one format bit covers all sets.
                                int dim = getTexDim(texName);
                                if(dim != multiTexDim) throw new X3dImportException("MultiTextureCoordinates have different dimensions: USE = " + defString + " !");

                                done = false;
                                // TexCoordArrayLengths hints are consumed in order, one per
                                // texture coordinate child; once exhausted, parsing goes without a
                                // hint.
                                if(isTexArrayLength && texCoordSet < texCoordArrayLengths.length) done = createTexCoords(texElement, texCoordArrayLengths[texCoordSet++]);
                                else done = createTexCoords(texElement, -1);

                                // Only children that produced data get a null generator slot,
                                // matching the coordinate entry createTexCoords added.
                                if(done) {
                                    // dummy for texCoordGen
                                    texCoordGenList_PU.add(null);
                                    texCoordCt++;
                                }
                            }
                        }
                    }
                }
                // With DEF, the resulting lists are stored as a RefMultiTexCoord so later USE
                // references can copy them.
                if(isShapeName) {
                    RefMultiTexCoord refMTC = new RefMultiTexCoord( defString, ((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0 ? true : false), texDim, texCoordCt, texGenCt );
                    if(texCoordCt > 0) {
                        if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) for(FloatBuffer tcb : texCoordsBufList_PU) refMTC.texCoordsBufList.add(tcb);
                        else for(float[] tcf : texCoordsList_PU) refMTC.texCoordsList.add(tcf);
                    }
                    if(texGenCt > 0) {
                        texCoordGenList_PU.trimToSize();
                        for(TexCoordGeneration tcg : texCoordGenList_PU) refMTC.texCoordGenList.add(tcg);
                    }
                    sharedObj.geomMTCRefs.put(refMTC.refName, refMTC);
                }
            }
            
            int texCoordsListSize = 0;
            int texCoordGenListSize = 0;
            if(texCoordsBufList_PU != null) texCoordsListSize = texCoordsBufList_PU.size();
            else if(texCoordsList_PU != null) texCoordsListSize = texCoordsList_PU.size();
            if(texCoordGenList_PU != null) texCoordGenListSize = texCoordGenList_PU.size();

            // Duplicate texture sets, detected by reference identity as with USE sharing, are
            // dropped. texCoordSetMap stores the original index for a first occurrence, the
            // earlier original index for a repeat and -1 for generator slots; e.g. per-unit {A,
            // null, A, B} gives final list {A, B}, count 2 and map {0, -1, 0, 3}.
            if(texCoordsListSize > 0) {

                // Check for double entries ...
                texCoordSetCount = 0;
                texCoordSetMap = new int[texCoordsListSize];
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    texCoordsBufList = new ArrayList<FloatBuffer>(texCoordsListSize);
                    FloatBuffer texCoordsB = null;
                    int mapValue = 0;
                    for(int i = 0 ; i < texCoordsListSize ; i++) {
                        if((texCoordsB = texCoordsBufList_PU.get(i)) != null) {
                            texCoordsBufList.add(texCoordsB);
                            texCoordSetCount++;
                            mapValue = i;
                            // Compares with every earlier unit; on a match the just-added entry is
                            // removed again and the count undone.
                            for(int j = 0 ; j < i ; j++) {
                                if(texCoordsB == texCoordsBufList_PU.get(j)) {
                                    texCoordsBufList.remove(texCoordsB);
                                    texCoordSetCount--;
                                    mapValue = j;
                                    break;
                                }
                            }
                            texCoordSetMap[i] = mapValue;
                        }
                        else texCoordSetMap[i] = -1;
                    }
                    texCoordsBufList.trimToSize();
                }
                else {
                    texCoordsList = new ArrayList<float[]>(texCoordsListSize);            
                    float[] texCoordsf = (float[])null;
                    int mapValue = 0;
                    for(int i = 0 ; i < texCoordsListSize ; i++) {
                        if((texCoordsf = texCoordsList_PU.get(i)) != null) {
                            texCoordsList.add(texCoordsf);
                            texCoordSetCount++;
                            mapValue = i;
                            for(int j = 0 ; j < i ; j++) {
                                if(texCoordsf == texCoordsList_PU.get(j)) {
                                    texCoordsList.remove(texCoordsf);
                                    texCoordSetCount--;
                                    mapValue = j;
                                    break;
                                }
                            }
                            texCoordSetMap[i] = mapValue;
                        }
                        else texCoordSetMap[i] = -1;
                    }
                    texCoordsList.trimToSize();
                }

                // Only distinct texture sets occupy words in an interleaved vertex.
                wordsPerVertex += texCoordSetCount * texDim;
            }
        }
        else {
            // A lone TextureCoordinateGenerator yields one generator and no coordinates, so
            // texCoordSetCount stays 0.
            ccntaElement = ccntaHT.get("TextureCoordinateGenerator");
            if(ccntaElement != null) {
                texCoordGenList_PU = new ArrayList<TexCoordGeneration>(1);
                TexCoordGeneration tcg = createTexCoordGenerator(ccntaElement);
                texCoordGenList_PU.add(tcg);
            }
            else {
                // Single texture coordinate node; the element name decides 2, 3 or 4 components.
                int dim = 0;
                if((ccntaElement = ccntaHT.get("TextureCoordinate")) != null) dim = 2;
                else if((ccntaElement = ccntaHT.get("TextureCoordinate3D")) != null) dim = 3;
                else if((ccntaElement = ccntaHT.get("TextureCoordinate4D")) != null) dim = 4;

                if(dim > 0) {
                    setTexDim(dim);

                    int arrayLength = -1;
                    boolean done = false;
                    // Both per-unit lists are created because createTexCoords adds to whichever
                    // one fits the storage mode.
                    texCoordsBufList_PU = new ArrayList<FloatBuffer>(1);
                    texCoordsList_PU = new ArrayList<float[]>(1);
                    // Only the first TexCoordArrayLengths hint applies to a single set.
                    if(isTexArrayLength) arrayLength = texCoordArrayLengths[0];
                    else arrayLength = -1;
                    
                    done = createTexCoords(ccntaElement, arrayLength);
                    if(done) {
                        // A single set maps to itself; the new int[1] holds 0.
                        texCoordSetCount = 1;
                        texCoordSetMap = new int[1];
                        if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                            texCoordsBufList = new ArrayList<FloatBuffer>(1);
                            texCoordsBufList.add(texCoordsBufList_PU.get(0));
                        }
                        else {
                            texCoordsList = new ArrayList<float[]>(1);
                            texCoordsList.add(texCoordsList_PU.get(0));
                        }
                        isSingleTexCoords = true;
                    }
                    // Reserves texDim words per vertex for the single texture set.
                    wordsPerVertex += texDim;
                }
            }
        }


        
        // Vertex attributes
        Element fvaElement = null;
        // Searches all descendants named FloatVertexAttribute, not only direct children, and each
        // match becomes one vertex attribute in document order.
        NodeList fvaList = geomElement.getElementsByTagName("FloatVertexAttribute");
        int fvaCt = 0;

        if(fvaList != null && (fvaCt = fvaList.getLength()) > 0) {
            // Counts, sizes and both storage lists are set up for all matches before any of them
            // is parsed.
            vertAttrCount = fvaCt;
            vertAttrSizes = new int[fvaCt];
            vertAttrBufList = new ArrayList<FloatBuffer>(fvaCt);
            vertAttrList = new ArrayList<float[]>(fvaCt);
            FloatBuffer fvaBuf = null;
            float[] fvas = null;
            int fvaSize = 0;
            vertexFormat |= GeometryArray.VERTEX_ATTRIBUTES;
            for(int i = 0 ; i < fvaCt ; i++) {
                fvaElement = (Element)fvaList.item(i);
                fvaBuf = (FloatBuffer)null;
                fvas = (float[])null;
                fvaSize = 0;
                
                // USE takes the size and data of a shared attribute, converting between array and
                // buffer as needed; a reference without either data form throws.
                if((attrString = fvaElement.getAttribute("USE")) != null && attrString.length() > 0) {
                    RefFloatVertAttr fvaRef = sharedObj.geomFVARefs.get(attrString);
                    if(fvaRef == null) throw new X3dImportException("Shared FloatVertexAttribute not found: USE = " + attrString + " !");
                    else {
                        fvaSize = fvaRef.size;
                        // Attributes choose buffer storage from USE_NIO_BUFFER alone, without the
                        // INTERLEAVED test used for the other components.
                        if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0) {
                            fvaBuf = fvaRef.fvaBuf;
                            if(fvaBuf == null) {
                                float[] vs = fvaRef.fvas;
                                if(vs == null) throw new X3dImportException("Shared FloatVertexAttribute not found: USE = " + attrString + " !");
                                fvaBuf = getFBuf(vs);
                            }
                        }
                        else {
                            fvas = fvaRef.fvas;
                            if(fvas == null) {
                                FloatBuffer vb = fvaRef.fvaBuf;
                                if(vb == null) throw new X3dImportException("Shared FloatVertexAttribute not found: USE = " + attrString + " !");
                                fvas = getFArray(vb);
                            }
                        }
                    }
                }
                else {
                    // name
                    String name = null;
                    if((attrString = fvaElement.getAttribute("name")) != null && attrString.length() > 0) name = attrString;
                    // numComponents
                    if((attrString = fvaElement.getAttribute("numComponents")) != null && attrString.length() > 0) {
                        // numComponents is the per-vertex width of the attribute and must be 1 to
                        // 4.
                        fvaSize = Integer.parseInt(attrString);
                        if(fvaSize < 1 || fvaSize > 4) throw new X3dImportException("FloatVertexAttribute illegal numComponents = " + fvaSize + ". name = " + name + " !");
                    }
                    // value
                    if((attrString = fvaElement.getAttribute("value")) != null && attrString.length() > 0) {
                        // The VertexAttrArrayLengths hint is matched by attribute position i.
                        if(isVertArrayLength && i < vertexAttrArrayLengths.length) {
                            if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0) fvaBuf = createVertComponentBuf(attrString, vertexAttrArrayLengths[i], fvaSize);
                            else fvas = createVertComponent(attrString, vertexAttrArrayLengths[i], fvaSize);
                        }
                        else {
                            if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0) fvaBuf = createVertComponentBuf(attrString, -1, fvaSize);
                            else fvas = createVertComponent(attrString, -1, fvaSize);
                        }
                    }
                    // DEF registers size, name and whichever data form was created, for later USE.
                    if((attrString = fvaElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                        RefFloatVertAttr ref = new RefFloatVertAttr(fvaSize, name, ((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0));
                        ref.fvaBuf = fvaBuf;
                        ref.fvas = fvas;
                        sharedObj.geomFVARefs.put(attrString, ref);
                    }
                }
                // Sizes are recorded by position so the deindexing and interleaving code can step
                // through each attribute.
                vertAttrSizes[i] = fvaSize;
                if(fvaBuf != null) {
                    vertAttrBufList.add(fvaBuf);
                    // An attribute's vertex count is its float count divided by its width; e.g. 8
                    // floats with 2 components give 4 vertices.
                    maxVertexCount = Math.max(maxVertexCount, fvaBuf.limit() / fvaSize);
                }
                else if(fvas != null) {
                    vertAttrList.add(fvas);
                    maxVertexCount = Math.max(maxVertexCount, fvas.length / fvaSize);
                }
            }
        }
    }


    /**
     * Maps a texture coordinate element name to its component count, 0 for any other name.
     */
    private int getTexDim(String texName) {
        int dim = 0;
        
        if(texName.equals("TextureCoordinate")) dim = 2;
        else if(texName.equals("TextureCoordinate3D")) dim = 3;
        else if(texName.equals("TextureCoordinate4D")) dim = 4;

        return dim;
    }
    

    /**
     * Sets the matching texture coordinate bit and remembers the dimension; any other value only
     * sets texDim.
     */
    private void setTexDim(int dim) {
        if(dim == 2) vertexFormat |= GeometryArray.TEXTURE_COORDINATE_2;
        else if(dim == 3) vertexFormat |= GeometryArray.TEXTURE_COORDINATE_3;
        else if(dim == 4) vertexFormat |= GeometryArray.TEXTURE_COORDINATE_4;
        
        texDim = dim;
    }


    /**
     * Reads one texture coordinate node by USE or from its point attribute and appends it to the
     * per-unit list of the current storage mode; returns false if neither yielded data, in which
     * case nothing is appended.
     */
    private boolean createTexCoords(Element texCoordElement, int arrayLength) {
        boolean done = true;
        String attrString = null;
        FloatBuffer texCoordsBuf = null;
        float[] texCoords = (float[])null;

        // USE lookup prefers the map of the current storage kind and converts from the other one;
        // a miss in both throws.
        if((attrString = texCoordElement.getAttribute("USE")) != null && attrString.length() > 0) {
            if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                texCoordsBuf = sharedObj.geomFBufRefs.get(attrString);
                if(texCoordsBuf == null) {
                    float[] ts = sharedObj.geomFsRefs.get(attrString);
                    if(ts == null) throw new X3dImportException("Shared TextureCoordinate not found: USE = " + attrString + " !");
                    texCoordsBuf = getFBuf(ts);
                }
            }
            else {
                texCoords = sharedObj.geomFsRefs.get(attrString);
                if(texCoords == null) {
                    FloatBuffer tb = sharedObj.geomFBufRefs.get(attrString);
                    if(tb == null) throw new X3dImportException("Shared TextureCoordinate not found: USE = " + attrString + " !");
                    texCoords = getFArray(tb);
                }
            }
        }
        else {
            if((attrString = texCoordElement.getAttribute("point")) != null && attrString.length() > 0) {
                if((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    // texDim must be set before this call because it is the stride checked while
                    // parsing.
                    texCoordsBuf = createVertComponentBuf(attrString, arrayLength, texDim);
                    if((attrString = texCoordElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                        sharedObj.geomFBufRefs.put(attrString, texCoordsBuf);
                    }
                }
                else {
                    texCoords = createVertComponent(attrString, arrayLength, texDim);
                    if((attrString = texCoordElement.getAttribute("DEF")) != null && attrString.length() > 0) {
                        sharedObj.geomFsRefs.put(attrString, texCoords);
                    }
                }
            }
        }
        // Texture coordinates can also raise maxVertexCount; e.g. 10 floats at texDim 2 count as 5
        // vertices.
        if(texCoordsBuf != null) {
            texCoordsBufList_PU.add(texCoordsBuf);
            maxVertexCount = Math.max(maxVertexCount, texCoordsBuf.limit() / texDim);
        }
        else if(texCoords != null) {
            texCoordsList_PU.add(texCoords);
            maxVertexCount = Math.max(maxVertexCount, texCoords.length / texDim);
        }
        else done = false;
        
        return done;
    }



    /**
     * Returns a shared generator for USE, otherwise builds one from mode and parameter, applies
     * metadata, registers it under its name and DEF, and returns it.
     */
    private TexCoordGeneration createTexCoordGenerator(Element genElement) {
        String attrString = null;
        TexCoordGeneration tcg = null;

        if((attrString = genElement.getAttribute("USE")) != null && attrString.length() > 0) {
            tcg = sharedObj.geomTCGRefs.get(attrString);
            if(tcg == null) throw new X3dImportException("Shared TexCoordinateGenerator not found: USE = " + attrString + " !");
        }
        else {
            // An absent mode keeps the SPHERE default; an unknown mode string raises an exception.
            String modeString = "SPHERE";
            int modeInt = 2;
            int formatInt = 0;
            
            if((attrString = genElement.getAttribute("mode")) != null && attrString.length() > 0) {
                modeString = attrString;
                if(modeString.equals("SPHERE")) modeInt = 2;
                else {
                    if(modeString.equals("COORD")) modeInt = 0;
                    else {
                        if(modeString.equals("COORD-EYE")) modeInt = 1;
                        else {
                            // Java 3D specific modes: normal map and reflection map
                            if(modeString.equals("CAMERASPACENORMAL")) {
                                modeInt = 3;
                                formatInt = 1;
                            }
                            else if(modeString.equals("CAMERASPACEREFLECTIONVECTOR")) {
                                modeInt = 4;
                                formatInt = 1;
                            }
                            else throw new X3dImportException("");
                        }
                    }
                }
            }
            // The format chosen from the mode is replaced below if a parameter attribute supplies
            // planes.
            tcg = new TexCoordGeneration(modeInt, formatInt);

            if((attrString = genElement.getAttribute("parameter")) != null && attrString.length() > 0) {
                int planesCt = 0;
                float[] planes = utils.getFloatArray(attrString);
                // The parameter must hold 2, 3 or 4 planes of 4 floats each, so only 8, 12 or 16
                // values are accepted.
                if(planes == null || planes.length < 8 || planes.length % 4 != 0 || (planesCt = (planes.length / 4)) < 2 || planesCt > 4) throw new X3dImportException("");
                Vector4f plane = new Vector4f();
                // Each further plane raises the generated dimension; e.g. 12 values set S, T and R
                // and the 3-component format.
                if(planesCt >= 2) {
                    plane.set(planes[0], planes[1], planes[2], planes[3]);
                    tcg.setPlaneS(plane);
                    plane.set(planes[4], planes[5], planes[6], planes[7]);
                    tcg.setPlaneT(plane);
                    tcg.setFormat(TexCoordGeneration.TEXTURE_COORDINATE_2);
                    if(planesCt >= 3) {
                        plane.set(planes[8], planes[9], planes[10], planes[11]);
                        tcg.setPlaneR(plane);
                        tcg.setFormat(TexCoordGeneration.TEXTURE_COORDINATE_3);
                        if(planesCt == 4) {
                            plane.set(planes[12], planes[13], planes[14], planes[15]);
                            tcg.setPlaneQ(plane);
                            tcg.setFormat(TexCoordGeneration.TEXTURE_COORDINATE_4);
                        }
                    }
                }
            }

            MetaDataSet genMetaSet = null;
            // Metadata is only read with the importer's Java 3D extensions enabled.
            if(shapeImporter.isJ3DExts) genMetaSet = shapeImporter.getSGOMetadataSet(genElement.getChildNodes());
            if(genMetaSet != null) shapeImporter.setNodeCompMetadataProps(tcg, genMetaSet);

            attrString = genElement.getAttribute("DEF");
            // MetaDataSet "Name" overrides X3D DEF
            String name = tcg.getName();
            // A name already given by metadata is kept; only an unnamed generator takes the DEF.
            if(name == null && attrString != null && attrString.length() > 0) {
                name = attrString;
                tcg.setName(name);
            }
            // Every named generator is registered with the importer, whether the name came from
            // metadata or DEF.
            if(name != null) shapeImporter.namedSGOs.put(name, tcg);
            
            if(attrString != null && attrString.length() > 0) sharedObj.geomTCGRefs.put(attrString, tcg);
            // Remaining metadata properties are applied after registration.
            if(genMetaSet != null) utils.setTexCoordGenProps(tcg, genMetaSet);
        }
        
        return tcg;
    }


    /**
     * Overrides creaseAngle only if metadata provides CreaseAngle; otherwise the previous value,
     * -1 by default, stays.
     */
    void updateCreaseAngleFromMetaSet() {
        if(metaSet != null) {
            MetaDataOne one = metaSet.getOne("CreaseAngle");
            if(one != null) creaseAngle = one.getFloat();
        }
    }
    

    /**
     * Copies the NormalGeneration metadata boolean into isNoNormalGeneration; a true result makes
     * both normal calculations return without creating normals.
     */
    boolean getNoNormalGenerationFromMetaSet() {
        if(metaSet != null) {
            MetaDataOne one = metaSet.getOne("NormalGeneration");
            if(one != null) isNoNormalGeneration = one.getBoolean();
        }
        return isNoNormalGeneration;
    }



    /**
     * Base version produces no normals; createVertexComponents treats the null as an error when
     * asked to calculate missing normals.
     */
    Normalizer calculateNotIndexedNormals() {
        return null;
    }



    /**
     * Computes normals from coordinates and coordinate indices; primDim is 3 or 4 vertices per
     * face. The flags choose fan, strip, deindexed or plain indexed calculation, and isUCIO
     * decides whether separate normal indices are produced.
     */
    void calculateIndexedNormals(int primDim, boolean triaFan, boolean triaStrip, int[] indexCounts, boolean isUCIO, boolean unIndexedFaceSet) {
        if(primDim != 3 && primDim != 4) throw new X3dImportException("calculateIndexedNormals: primDim != 3 && primDim != 4");
        // Metadata can switch off normal generation, leaving the geometry without normals.
        if(getNoNormalGenerationFromMetaSet()) return;
        
        // Same storage test as in getCoordsObject; interleaved formats work on arrays.
        boolean isBuff = ((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0 && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) ? true : false;
        Object coordsObject = null;
        if(isBuff) {
            if(coordsBuf != null) coordsObject = coordsBuf;
            else if(coordsdBuf != null) coordsObject = coordsdBuf;
        }
        else {
            if(coords != null) coordsObject = coords;
            else if(coordsd != null) coordsObject = coordsd;
        }

        if(coordsObject == null) throw new X3dImportException("GeometrySet calculateIndexedNormals : Coords object is null !!");
        if(coordInds == null) throw new X3dImportException("GeometrySet calculateIndexedNormals : coordInds is null !!");

        
        Normalizer normalizer = new Normalizer();
        // Deindexed normals match one normal per index, which is why convertToUnindexedData is
        // told to leave them alone.
        if(unIndexedFaceSet) {
            normalizer.calculateQuadTriaDeindexedNormals(coordsObject, coordsCount, coordInds, creaseAngle, primDim);
            isNormalDeindexingDone = true;
        }
        else if(triaFan) normalizer.calculateIndexedTriaFanNormals(coordsObject, coordsCount, coordInds, indexCounts, creaseAngle);
        else if(triaStrip) normalizer.calculateIndexedTriaStripNormals(coordsObject, coordsCount, coordInds, indexCounts, creaseAngle);
        else normalizer.calculateIndexedQuadTriaNormals(coordsObject, coordsCount, coordInds, creaseAngle, primDim, isUCIO);


        if(normalizer != null) {
            if(isBuff) {
                normalsBuf = normalizer.getNormalsBuffer();
                if(normalsBuf == null) throw new X3dImportException("GeometrySet calculateIndexedNormals: normalsBuf = null !!");
                maxVertexCount = Math.max(maxVertexCount, normalsBuf.limit() / 3);
                // Clockwise geometry gets its normals negated, as for non-indexed normals.
                if(isCCW == false) {
                    for(int i = 0, z = normalsBuf.limit() ; i < z; i++) normalsBuf.put(i, normalsBuf.get(i)*-1);
                    normalsBuf.rewind();
                }
            }
            else {
                normals = normalizer.getNormalsFloats();
                if(normals == null) throw new X3dImportException("GeometrySet calculateIndexedNormals: normals = null !!");
                maxVertexCount = Math.max(maxVertexCount, normals.length / 3);
                if(isCCW == false) {
                    for(int i = 0, z = normals.length ; i < z ; i++) normals[i] = normals[i]*-1;
                }
            }

            // Only the plain indexed case uses separate normal indices; with coordinate-index-only
            // the normals follow coordInds, and deindexed normals need no indices.
            if(!isUCIO && !unIndexedFaceSet) {
                normalInds = normalizer.getNormalsIndices();
                if(normalInds == null) throw new X3dImportException("GeometrySet calculateIndexedNormals: normalInds = null !!");
            }

            normalizer.dispose();
            // Adds the normal bit and 3 interleave words, as reading a Normal node does.
            vertexFormat |= GeometryArray.NORMALS;
            wordsPerVertex += 3;
        }
    }



    /**
     * Parses a flat index list for triangles or quads; the count must be a positive multiple of
     * dim, e.g. 6 indices for dim 3 are two triangles while 7 are rejected.
     */
    void createTriQuadIndices(String indicesString, int dim) {
        // An IndexArrayLength hint is used only if the string could hold that many values;
        // otherwise the list is split without it.
        if(indexArrayLength > 0 && indexArrayLength <= getMaxValueCount(indicesString)) {
            coordInds = new int[indexArrayLength];
            indexCount = indexArrayLength;
            utils.splitIntegerInto(indicesString, coordInds);
        }
        else {
            // length[0] is passed in as the string length divided by 5 and read back as the number
            // of parsed integers.
            int[] length = {indicesString.length() / 5};
            // Flat indices array
            int[] intList = utils.splitInteger(indicesString, length);
            int ct = length[0];

            if(intList == null || ct < 1) throw new X3dImportException("GeometrySet createTriQuadIndices: Can't create indices !!");
            coordInds = new int[ct];
            indexCount = ct;
            System.arraycopy(intList, 0, coordInds, 0, ct);
        }
        // Guards against partial faces in the index list.
        if(indexCount < dim || indexCount%dim != 0) throw new X3dImportException("GeometrySet createTriQuadIndices: indexCount < dim || indexCount%dim != 0 -> " + indexCount + " / " + dim + " !!");
    }




    /**
     * Parses indices where -1 separates strips, returning the vertex count per strip and storing
     * the indices without separators in coordInds; e.g. "0 1 2 -1 3 4 5" gives coordInds
     * {0,1,2,3,4,5} and counts {3,3}.
     */
    int[] createLineFanStripIndices(String indicesString, int dim) {
        int[] stripIndexCounts = null;
        
        int maxValueCount = getMaxValueCount(indicesString);
        // With both index and strip count hints plausible, utils splits indices and counts
        // directly into arrays of the hinted sizes.
        if(indexArrayLength > 0 && stripIndexCountsLength > 0 && indexArrayLength <= maxValueCount && stripIndexCountsLength <= maxValueCount) {
            coordInds = new int[indexArrayLength];
            indexCount = coordInds.length;
            stripIndexCounts = new int[stripIndexCountsLength];
            utils.splitIntegerStripsInto(indicesString, coordInds, stripIndexCounts);
        }
        else {
            // Without hints, the whole list is parsed first, then split into strips.
            int[] length = {indicesString.length() / 5};
            int[] intList = utils.splitInteger(indicesString, length);
            int ct = length[0];
            if(intList == null || ct < 1) throw new X3dImportException("GeometrySet createLineTriangleFanStripIndices: Can't create indices !!");
            if(ct < dim) throw new X3dImportException("GeometrySet createLineTriangleFanStripIndices: ct < dim -> " + ct + " / " + dim + " !!");
            
            // -1 separates the strips
            int[] stripCounts = new int[ct/dim];
            // k writes strip counts, l writes indices, and stripLength counts the current strip.
            int k = 0;
            int[] ints = new int[ct];
            int l = 0;
            int stripCt = 0;
            int stripLength = 0;

            // The last value is handled separately so that a trailing -1 does not produce an empty
            // final strip; e.g. "0 1 2 -1" yields one strip of 3.
            for(int i = 0, z = ct-1 ; i < z ; i++) {
                int index = intList[i];
                if(index != -1) {
                    ints[l++] = index;
                    stripLength++;
                }
                else {
                    stripCt++;
                    stripCounts[k++] = stripLength;
                    stripLength = 0;
                }
            }
            // last index
            int lastInd = intList[ct-1];
            if(lastInd != -1) {
                ints[l++] = lastInd;
                stripLength++;
            }
            // The final strip is always closed here, whether or not the list ended with -1.
            stripCt++;
            stripCounts[k++] = stripLength;

            coordInds = new int[l];
            indexCount = coordInds.length;
            System.arraycopy(ints, 0, coordInds, 0, l);
            stripIndexCounts = new int[stripCt];
            System.arraycopy(stripCounts, 0, stripIndexCounts, 0, stripCt);
        }
        return stripIndexCounts;
    }



    /**
     * Parses a flat float component list; the result length must be a positive multiple of
     * compDim, e.g. 9 values with compDim 3 give 3 vectors.
     */
    private float[] createVertComponent(String compString, int arrayLength, int compDim) {
        // Flat array
        float[] comps = (float[])null;
        
        // A length hint is used only if positive and no larger than the string can hold.
        if(arrayLength > 0 && arrayLength <= getMaxValueCount(compString)) {
            comps = new float[arrayLength];
            utils.splitFloatInto(compString, comps);
        }
        else {
            // length[0] goes in as the string length divided by 9 and comes back as the number of
            // parsed floats, which then bounds the copy.
            int[] length = {compString.length() / 9};
            float[] floatList = utils.splitFloatNew(compString, length);
            arrayLength = length[0];
            if(floatList == null || arrayLength < 1) throw new X3dImportException("GeometrySet createVertComponent: Can't create vertex component !!");
            comps = new float[arrayLength];
            System.arraycopy(floatList, 0, comps, 0, arrayLength);
        }
        // Rejects lists with a partial vector at the end.
        if(arrayLength < compDim || arrayLength % compDim != 0) throw new X3dImportException("GeometrySet createVertComponent: arrayLength < compDim || arrayLength%compDim != 0 -> " + arrayLength + " / " + compDim + " !!");

        return comps;
    }


    
    /**
     * Double counterpart of createVertComponent for CoordinateDouble, always with a stride of 3.
     */
    private double[] createCoordsDouble(String compString, int arrayLength) {
        // Flat array
        double[] comps = (double[])null;
        
        if(arrayLength > 0 && arrayLength <= getMaxValueCount(compString)) {
            comps = new double[arrayLength];
            utils.splitDoubleInto(compString, comps);
        }
        else {
            // Estimate of string length divided by 15 going in, parsed value count coming out.
            int[] length = {compString.length() / 15};
            double[] doubleList = utils.splitDouble(compString, length);
            arrayLength = length[0];
            if(doubleList == null || arrayLength < 1) throw new X3dImportException("GeometrySet createCoordsDouble: Can't create coords !!");
            comps = new double[arrayLength];
            System.arraycopy(doubleList, 0, comps, 0, arrayLength);
        }
        // Rejects double coordinate lists that are not whole triples.
        if(arrayLength < 3 || arrayLength % 3 != 0) throw new X3dImportException("GeometrySet createCoordsDouble: arrayLength < 3 || arrayLength%3 != 0 -> " + arrayLength + " !!");

        return comps;
    }


    
    /**
     * Parses like createVertComponent but returns a direct native-order float buffer flipped to
     * position 0 with limit equal to the value count.
     */
    private FloatBuffer createVertComponentBuf(String compString, int arrayLength, int compDim) {
        FloatBuffer fBuf;
        int ct = 0;
        float[] floatList = (float[])null;
        
        if(arrayLength > 0 && arrayLength <= getMaxValueCount(compString)) {
            ct = arrayLength;
            floatList = new float[arrayLength];
            utils.splitFloatInto(compString, floatList);
        }
        else {
            int[] length = {compString.length() / 9};
            // Flat array
            floatList = utils.splitFloat(compString, length);
            ct = length[0];
        }
        if(floatList == null || ct < 1) throw new X3dImportException("GeometrySet createVertComponentBuf: Can't create vertex component !!");
        if(ct < compDim || ct % compDim != 0) throw new X3dImportException("GeometrySet createVertComponentBuf: ct < compDim || ct%compDim != 0 -> " + ct + " / " + compDim + " !!");

        // Four bytes per float; only the first ct parsed values are copied, since the parsed array
        // can be larger than ct.
        fBuf = ByteBuffer.allocateDirect(4 * ct).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fBuf.put(floatList, 0, ct);
        fBuf.flip();
        return fBuf;
    }


    
    /**
     * Double-buffer version for CoordinateDouble in NIO mode, with 8 bytes per value and a stride
     * of 3.
     */
    private DoubleBuffer createCoordsdBuf(String compString, int arrayLength) {
        DoubleBuffer dBuf;
        int ct = 0;
        double[] doubleList = (double[])null;
        
        if(arrayLength > 0 && arrayLength <= getMaxValueCount(compString)) {
            ct = arrayLength;
            doubleList = new double[arrayLength];
            utils.splitDoubleInto(compString, doubleList);
        }
        else {
            int[] length = {compString.length() / 15};
            // Flat array
            doubleList = utils.splitDouble(compString, length);
            ct = length[0];
        }
        if(doubleList == null || ct < 1) throw new X3dImportException("GeometrySet createCoordsdBuf: Can't create coords !!");
        if(ct < 3 || ct % 3 != 0) throw new X3dImportException("GeometrySet createCoordsdBuf: ct < 3 || ct%3 != 0 -> " + ct + " !!");

        dBuf = ByteBuffer.allocateDirect(8 * ct).order(ByteOrder.nativeOrder()).asDoubleBuffer();
        dBuf.put(doubleList, 0, ct);
        dBuf.flip();
        return dBuf;
    }


    /**
     * Copies a double array into a new direct native-order buffer, flipped so position is 0 and
     * limit is the array length.
     */
    private DoubleBuffer getDBuf(double[] array) {
        DoubleBuffer dBuf;
        dBuf = ByteBuffer.allocateDirect(8 * array.length).order(ByteOrder.nativeOrder()).asDoubleBuffer();
        dBuf.put(array);
        dBuf.flip();
        return dBuf;
    }

    
    /**
     * Float version of getDBuf, used when a USE target exists only as an array.
     */
    private FloatBuffer getFBuf(float[] array) {
        FloatBuffer fBuf;
        fBuf = ByteBuffer.allocateDirect(4 * array.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fBuf.put(array);
        fBuf.flip();
        return fBuf;
    }

    /**
     * Copies limit() values with a relative bulk get, so the buffer is expected to be at position
     * 0.
     */
    private double[] getDArray(DoubleBuffer dBuffer) {
        double[] array = new double[dBuffer.limit()];
        dBuffer.get(array);
        return array;
    }

    /**
     * Float version of getDArray, used when a USE target exists only as a buffer.
     */
    private float[] getFArray(FloatBuffer fBuffer) {
        float[] array = new float[fBuffer.limit()];
        fBuffer.get(array);
        return array;
    }

    // Upper limit of separated values a string can hold: one character each plus one separator
    private static int getMaxValueCount(String valuesString) {
        // E.g. "1 2 3" has 5 characters and can hold at most (5+1)/2 = 3 values, so a length hint
        // above 3 is treated as impossible.
        return (valuesString.length() + 1) / 2;
    }



}
