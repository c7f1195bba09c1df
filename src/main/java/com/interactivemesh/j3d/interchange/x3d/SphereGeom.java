/*
 * Builds an X3D Sphere as a Java3D TriangleStripArray. The radius comes from the element, and
 * optional metadata choose normal direction, texture orientation, vertex components, multi-texture
 * sets and divisions; these become Primitive flags for a Java3D Sphere. Its body geometry is
 * copied into arrays or direct NIO buffers, following the by-reference bits in vertexRefFormat,
 * and a new strip array is built from them. Because the Sphere already makes the normals,
 * calculateNotIndexedNormals has nothing to compute.
 */
package com.interactivemesh.j3d.interchange.x3d;

import com.sun.j3d.utils.geometry.Sphere;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

/**
 * Sphere node of the X3D file.
 */
final class SphereGeom extends GeometrySet {

    SphereGeom(Element elem, HashMap<String, Element> map, MetaDataSet ms,
            int vRefFormat) {
        creaseAngle = 0.0f;

        readCommonProps(elem, map, ms, vRefFormat);
    }

    /*
     * Builds the geometry from a Java3D Sphere and copies its
     * coordinates, normals and texture coordinates.
     */
    @Override
    void createGeometry() {
        // Defaults used unless the attribute or metadata override them: outward normals, no y-up
        // texture coordinates, radius 1 and 15 divisions.
        boolean isNormalsInward = false;
        boolean isTexCoordYup   = false;
        float radius        = 1f;
        int divisions       = 15;

        // Starts with one texture unit; the new int array is zero-filled, so unit 0 maps to
        // coordinate set 0.
        texCoordSetCount = 1;
        texCoordSetMap   = new int[1];
        // coordinates | normals | 2D texture coordinates
        vertexFormat = 35;

        // -- Node-Attributes -----------------------------------------------------------------------------
        String attrString = geomElement.getAttribute("radius");
        // getAttribute returns an empty string for an absent attribute, so only a non-empty value
        // replaces the default; a non-numeric value throws NumberFormatException.
        if (attrString != null  &&  attrString.length() > 0) {
            radius = Float.parseFloat(attrString);
        }

        // -- Meta-Values ---------------------------------------------------------------------------------
        // NormalsInward, TexCoordYup, VertexComponents, MultiTextureCoordinate, Divisions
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
                // The metadata value is expected to be a String array of component names, which
                // utils turns into a replacement vertexFormat.
                String flagStrings[] = (String[])one.getValue();
                vertexFormat = utils.getVertexFormatComponents(flagStrings);
                // If the listed components leave out 2D texture coordinates (0x20), the texture
                // set count and map are reset to empty, so every later texture branch is skipped.
                if ((vertexFormat & 0x20) == 0) {
                    texCoordSetCount = 0;
                    texCoordSetMap   = new int[0];
                }
            }
            if ((vertexFormat & 0x20) != 0) {
                MetaDataSet set = metaSet.getSet("MultiTextureCoordinate");
                if (set != null) {
                    one = set.getOne("TexCoordSetCount");
                    // Inside a MultiTextureCoordinate set, TexCoordSetCount and TexCoordSetMap are
                    // both required and the count must be at least 1; the map array is used as
                    // given, and its length is not checked against the count here.
                    if (one == null)
                        throw new X3dImportException("Sphere MultiTextureCoordinate: no TexCoordSetCount !!");
                    texCoordSetCount = one.getInteger();
                    if (texCoordSetCount < 1)
                        throw new X3dImportException("Sphere MultiTextureCoordinate TexCoordSetCount = "
                                + texCoordSetCount + " !!");
                    one = set.getOne("TexCoordSetMap");
                    if (one == null)
                        throw new X3dImportException("Sphere MultiTextureCoordinate: no TexCoordSetMap !!");
                    texCoordSetMap = (int[])one.getValue();

                }
            }
            one = metaSet.getOne("Divisions");
            if (one != null) {
                divisions = one.getInteger();
            }
        }

        // -- Apply Meta-Values ---------------------------------------------------------------------------
        wordsPerVertex += 3;

        int primitiveFlags  = 0;
        // Normal flags are set only when the format includes normals (bit 2): generate normals is
        // then always added, inward only if NormalsInward was true, and each vertex gains 3 more
        // words.
        if ((vertexFormat & 2) != 0) {
            if (isNormalsInward)
                primitiveFlags |= 4;    // normals inward
            primitiveFlags |= 1;        // generate normals

            wordsPerVertex += 3;
        }

        if ((vertexFormat & 0x20) != 0  &&  texCoordSetCount > 0) {
            if (isTexCoordYup)
                primitiveFlags |= 8;    // texture coordinates y up
            primitiveFlags |= 2;        // generate texture coordinates
            texDim = 2;
            // Each texture unit adds texDim words per vertex; for example, two units add 2 × 2 =
            // 4, so with coordinates and normals wordsPerVertex grows by 3 + 3 + 4 = 10.
            wordsPerVertex += texCoordSetCount * texDim;

            if (texCoordSetCount == 1)
                isSingleTexCoords = true;
        }

        if (vertexRefFormat > 0) {
            vertexFormat |= vertexRefFormat;
            // drop index-by-reference and coord-index-only flags
            vertexFormat &= ~0x2000;
            vertexFormat &= ~0x200;
        }
        // -- Create ! ------------------------------------------------------------------------------------
        Sphere sphere = new Sphere(radius, primitiveFlags, divisions);
        // Part 0 of the Sphere is its body shape, whose geometry is a TriangleStripArray; the
        // vertex count and the strip lengths are read from it.
        Shape3D shape3D = sphere.getShape(0);

        TriangleStripArray triaStripArray = (TriangleStripArray)shape3D.getGeometry();
        vertexCount  =  triaStripArray.getVertexCount();
        // maxVertexCount follows the sphere's own count, because this geometry is not read from
        // X3D coordinates.
        maxVertexCount = vertexCount;
        int numStrips = triaStripArray.getNumStrips();
        int stripVertexCounts[] = new int[numStrips];
        triaStripArray.getStripVertexCounts(stripVertexCounts);

        // Three floats for each coordinate and each normal, two for each texture coordinate, since
        // texDim is fixed at 2 here.
        float[] sphereCoords     = new float[vertexCount * 3];
        float[] sphereNormals    = null;
        float[] sphereTexCoords  = null;

        triaStripArray.getCoordinates(0, sphereCoords);
        if ((vertexFormat & 2) != 0) {
            sphereNormals = new float[vertexCount * 3];
            triaStripArray.getNormals(0, sphereNormals);
        }
        if ((vertexFormat & 0x20) != 0  &&  texCoordSetCount > 0) {
            sphereTexCoords = new float[vertexCount * 2];
            // Only texture set 0 of the sphere is read; the same values are later given to every
            // texture unit.
            triaStripArray.getTextureCoordinates(0, 0, sphereTexCoords);
        }

        // NIO buffers, not interleaved
        if ((vertexRefFormat & 0x800) != 0
                && (vertexRefFormat & 0x100) == 0) {
            int buflen = sphereCoords.length;     // is equal to normals length
            // Direct buffers use native byte order and 4 bytes per float; the coordinate and
            // normal buffers are flipped so they read from position 0.
            coordsBuf  = ByteBuffer.allocateDirect(buflen * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            coordsBuf.put(sphereCoords);
            coordsBuf.flip();
            if ((vertexFormat & 2) != 0) {
                normalsBuf = ByteBuffer.allocateDirect(buflen * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                normalsBuf.put(sphereNormals);
                normalsBuf.flip();
            }
            if ((vertexFormat & 0x20) != 0  &&  texCoordSetCount > 0) {
                buflen = sphereTexCoords.length;
                // Each texture unit gets its own direct buffer, filled with the same sphere
                // texture coordinates.
                texCoordsBufList = new ArrayList <FloatBuffer> (texCoordSetCount);
                for (int texu = 0 ; texu < texCoordSetCount ; texu++) {
                    FloatBuffer texBuf = ByteBuffer.allocateDirect(buflen * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    texBuf.put(sphereTexCoords);
                    texCoordsBufList.add(texBuf);
                }
            }
        } else {
            coords = sphereCoords;
            if ((vertexFormat & 2) != 0) {
                normals = sphereNormals;
            }
            if ((vertexFormat & 0x20) != 0  &&  texCoordSetCount > 0) {
                texCoordsList = new ArrayList <> (texCoordSetCount);
                // by reference, not interleaved: each unit gets its own array
                if ((vertexRefFormat & 0x80) != 0
                        && (vertexRefFormat & 0x100) == 0) {
                    // The first unit reuses the original array, and units 1 and up get clones.
                    texCoordsList.add(sphereTexCoords);
                    for (int texu = 1 ; texu < texCoordSetCount ; texu++) {
                        texCoordsList.add(sphereTexCoords.clone());
                    }
                } else {
                    // Outside that by-reference, non-interleaved case, every unit refers to the
                    // same array.
                    for (int texu = 0 ; texu < texCoordSetCount ; texu++) {
                        texCoordsList.add(sphereTexCoords);
                    }
                }
            }
        }

        try {
            // The new array reuses the sphere's strip lengths and the merged vertexFormat; any
            // failure while creating it or in setGeometryVertComps is rethrown as
            // X3dImportException.
            geom = new TriangleStripArray(vertexCount, vertexFormat, texCoordSetCount,
                    texCoordSetMap, vertAttrCount, vertAttrSizes, stripVertexCounts);
            setGeometryVertComps();
        } catch (Exception e) {
            throw new X3dImportException(e);
        }
    }


    /**
     * Returns null because the Sphere already generated normals when the format asks for them, so
     * no Normalizer runs for this node.
     */
    @Override
    Normalizer calculateNotIndexedNormals() {
        // Normals are already created by the Java3D Sphere.
        return null;
    }
}
