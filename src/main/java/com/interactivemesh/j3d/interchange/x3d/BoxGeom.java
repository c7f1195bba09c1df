/*
 * Turns an X3D Box element into a Java3D TriangleStripArray. The constructor reads the common node
 * properties. createGeometry then reads the size attribute and optional metadata, which decide the
 * vertex format, the normal direction, the texture coordinate layout and the number of texture
 * units. It generates a Java3D Box of half those edge lengths and copies the coordinates, normals
 * and texture coordinates of its six face strips into combined arrays, keeping each face as one
 * strip. The data is handed on either as direct NIO buffers or as arrays, as vertexRefFormat asks,
 * before the strip array itself is built.
 */
package com.interactivemesh.j3d.interchange.x3d;

import com.sun.j3d.utils.geometry.Box;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

/**
 * Box node of the X3D file.
 */
final class BoxGeom extends GeometrySet {

    /**
     * Zero crease angle: normals for a box come from the Box utility itself.
     */
    BoxGeom(Element nodeElement, HashMap<String, Element> ccntaHT, MetaDataSet attrSet,
            int vrefFlags) {
        creaseAngle = 0.0f;

        readCommonProps(nodeElement, ccntaHT, attrSet, vrefFlags);
    }

    /*
     * Builds the geometry from a Java3D Box: its six faces, each one strip of
     * four vertices, are copied into one TriangleStripArray of six strips.
     */
    @Override
    void createGeometry() {
        // Defaults are outward normals and texture coordinates without the Y-up flag.
        boolean isNormalsInward = false;
        boolean isTexCoordYup   = false;
        // X3D default size 2 2 2
        float sizeX = 2f;
        float sizeY = 2f;
        float sizeZ = 2f;

        // One texture unit, mapped to set 0, which is the default value of the new array.
        texCoordSetCount = 1;
        texCoordSetMap   = new int[1];
        vertexFormat = GeometryArray.COORDINATES
                       | GeometryArray.NORMALS
                       | GeometryArray.TEXTURE_COORDINATE_2;

        // -- Node-Attributes -----------------------------------------------------------------------------
        String attrString = geomElement.getAttribute("size");
        // A missing or empty size keeps 2 2 2; anything else must give exactly three numbers, such
        // as "4 1 2", or the import fails.
        if (attrString != null  &&  attrString.length() > 0) {
            float[] size = utils.getFloatArray(attrString);
            if (size == null  ||  size.length != 3)
                throw new X3dImportException("Box: Can't read size = " + attrString + " !!");
            sizeX = size[0];
            sizeY = size[1];
            sizeZ = size[2];
        }

        // -- Meta-Values ---------------------------------------------------------------------------------
        // NormalsInward, TexCoordYup, VertexComponents, MultiTextureCoordinate
        if (metaSet != null) {
            MetaDataOne one = metaSet.getOne("NormalsInward");
            if (one != null) {
                isNormalsInward = one.getBoolean();
            }
            one = metaSet.getOne("TexCoordYup");
            if (one != null) {
                isTexCoordYup = one.getBoolean();
            }
            one = metaSet.getOne("VertexComponents");
            if (one != null) {
                // VertexComponents replaces the whole format; without 2D texture coordinates no
                // texture units remain.
                String flagStrings[] = (String[])one.getValue();
                vertexFormat = utils.getVertexFormatComponents(flagStrings);
                if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) == 0) {
                    texCoordSetCount = 0;
                    texCoordSetMap   = new int[0];
                }
            }
            // A MultiTextureCoordinate set needs a count of at least 1 and a map, or the import
            // fails; the map's length isn't compared to the count here.
            if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0) {
                MetaDataSet set = metaSet.getSet("MultiTextureCoordinate");
                if (set != null) {
                    one = set.getOne("TexCoordSetCount");
                    if (one == null)
                        throw new X3dImportException("Box MultiTextureCoordinate: no TexCoordSetCount !!");
                    texCoordSetCount = one.getInteger();
                    if (texCoordSetCount < 1)
                        throw new X3dImportException("Box MultiTextureCoordinate TexCoordSetCount = "
                                + texCoordSetCount + " !!");
                    one = set.getOne("TexCoordSetMap");
                    if (one == null)
                        throw new X3dImportException("Box MultiTextureCoordinate: no TexCoordSetMap !!");
                    texCoordSetMap = (int[])one.getValue();
                }
            }
        }

        // -- Apply Meta-Values ---------------------------------------------------------------------------
        wordsPerVertex += 3;

        // wordsPerVertex gets 3 for coordinates, 3 more with normals and 2 per texture unit, so
        // normals with two units give 10.
        int primitiveFlags  = 0;
        if ((vertexFormat & GeometryArray.NORMALS) != 0) {
            // The inward flag is added together with GENERATE_NORMALS, and only when normals are
            // in the format.
            if (isNormalsInward)
                primitiveFlags |= Box.GENERATE_NORMALS_INWARD;
            primitiveFlags |= Box.GENERATE_NORMALS;

            wordsPerVertex += 3;
        }

        if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0  &&  texCoordSetCount > 0) {
            if (isTexCoordYup)
                primitiveFlags |= Box.GENERATE_TEXTURE_COORDS_Y_UP;
            primitiveFlags |= Box.GENERATE_TEXTURE_COORDS;
            texDim = 2;
            wordsPerVertex += texCoordSetCount * texDim;

            if (texCoordSetCount == 1)
                isSingleTexCoords = true;
        }

        // The by-reference and buffer flags are merged in, but the index flags are removed because
        // the strip array built here has no indices.
        if (vertexRefFormat > 0) {
            vertexFormat |= vertexRefFormat;
            vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
            vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
        }
        // -- Create ! ------------------------------------------------------------------------------------
        // Java3D's Box takes half the edge lengths.
        Box box = new Box(sizeX / 2f, sizeY / 2f, sizeZ / 2f, primitiveFlags, (Appearance)null);

        // vertexCount is summed from the faces, and every vertex is used, so maxVertexCount is the
        // same value.
        TriangleStripArray[] faces = new TriangleStripArray[6];
        vertexCount = 0;
        for (int i = 0 ; i < 6 ; i++) {
            faces[i] = (TriangleStripArray)box.getShape(i).getGeometry();
            vertexCount += faces[i].getVertexCount();
        }
        maxVertexCount = vertexCount;
        // One strip per face
        int stripVertexCounts[] = new int[6];

        float[] boxCoords     = new float[vertexCount * 3];
        float[] boxNormals    = null;
        float[] boxTexCoords  = null;
        if ((vertexFormat & GeometryArray.NORMALS) != 0)
            boxNormals = new float[vertexCount * 3];
        if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0  &&  texCoordSetCount > 0)
            boxTexCoords = new float[vertexCount * 2];

        // offset counts vertices: face coordinates land at offset*3 floats and texture coordinates
        // at offset*2. With four vertices per face, the second face starts at float 12 and float
        // 8.
        int offset = 0;
        for (int i = 0 ; i < 6 ; i++) {
            int count = faces[i].getVertexCount();
            stripVertexCounts[i] = count;
            float[] face = new float[count * 3];
            faces[i].getCoordinates(0, face);
            System.arraycopy(face, 0, boxCoords, offset * 3, face.length);
            if (boxNormals != null) {
                // The face array is reused for normals, which also take three floats per vertex.
                faces[i].getNormals(0, face);
                System.arraycopy(face, 0, boxNormals, offset * 3, face.length);
            }
            if (boxTexCoords != null) {
                float[] faceTex = new float[count * 2];
                faces[i].getTextureCoordinates(0, 0, faceTex);
                System.arraycopy(faceTex, 0, boxTexCoords, offset * 2, faceTex.length);
            }
            offset += count;
        }

        // NIO buffers, not interleaved
        if ((vertexRefFormat & GeometryArray.USE_NIO_BUFFER) != 0
                && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
            int buflen = boxCoords.length;     // is equal to normals length
            coordsBuf  = ByteBuffer.allocateDirect(buflen * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // flip sets the limit to the end of the data and moves the position back to 0 for
            // reading.
            coordsBuf.put(boxCoords);
            coordsBuf.flip();
            if (boxNormals != null) {
                normalsBuf = ByteBuffer.allocateDirect(buflen * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                normalsBuf.put(boxNormals);
                normalsBuf.flip();
            }
            if (boxTexCoords != null) {
                buflen = boxTexCoords.length;
                texCoordsBufList = new ArrayList <FloatBuffer> (texCoordSetCount);
                // Each unit gets its own direct buffer, filled with the same coordinates.
                for (int texu = 0 ; texu < texCoordSetCount ; texu++) {
                    FloatBuffer texBuf = ByteBuffer.allocateDirect(buflen * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    texBuf.put(boxTexCoords);
                    texCoordsBufList.add(texBuf);
                }
            }
        } else {
            // Without NIO buffers, the arrays are used as they are.
            coords = boxCoords;
            normals = boxNormals;
            if (boxTexCoords != null) {
                texCoordsList = new ArrayList <> (texCoordSetCount);
                // by reference, not interleaved: each unit gets its own array
                if ((vertexRefFormat & GeometryArray.BY_REFERENCE) != 0
                        && (vertexRefFormat & GeometryArray.INTERLEAVED) == 0) {
                    // By reference, each unit gets its own array: the first unit gets the original
                    // and the others get copies. Otherwise every unit shares one array.
                    texCoordsList.add(boxTexCoords);
                    for (int texu = 1 ; texu < texCoordSetCount ; texu++) {
                        texCoordsList.add(boxTexCoords.clone());
                    }
                } else {
                    for (int texu = 0 ; texu < texCoordSetCount ; texu++) {
                        texCoordsList.add(boxTexCoords);
                    }
                }
            }
        }

        try {
            // Any failure while building the array is rethrown as an X3dImportException.
            geom = new TriangleStripArray(vertexCount, vertexFormat, texCoordSetCount,
                    texCoordSetMap, vertAttrCount, vertAttrSizes, stripVertexCounts);
            setGeometryVertComps();
        } catch (Exception e) {
            throw new X3dImportException(e);
        }
    }


    @Override
    Normalizer calculateNotIndexedNormals() {
        // Normals are already created by the Java3D Box.
        return null;
    }
}
