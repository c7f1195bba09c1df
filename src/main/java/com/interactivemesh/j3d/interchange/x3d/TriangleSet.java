/*
 * Builds a Java3D TriangleArray from an X3D TriangleSet, with every three consecutive vertices of
 * the shared vertex components forming one triangle, and computes missing normals face by face
 * with a Normalizer.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.TriangleArray;

import org.w3c.dom.Element;

/**
 * TriangleSet geometry node of the X3D file.
 */
final class TriangleSet extends GeometrySet {

    TriangleSet(Element elem, HashMap<String, Element> map,
            MetaDataSet ms, int vRefFormat) {
        creaseAngle = 0.0f;

        readCommonProps(elem, map, ms, vRefFormat);
    }

    @Override
    void createGeometry() {
        createVertexComponents(true);

        if (vertexRefFormat > 0) {
            vertexFormat |= vertexRefFormat;
            // drop index-by-reference and coord-index-only flags
            vertexFormat &= ~0x2000;
            vertexFormat &= ~0x200;
        }
        // These two bits are cleared even when vertexRefFormat is 0, so index-by-reference and
        // coord-index-only never reach the non-indexed TriangleArray.
        vertexFormat &= ~0x200;
        vertexFormat &= ~0x2000;

        // Non-indexed geometry uses maxVertexCount from createVertexComponents.
        vertexCount  = maxVertexCount;

        try {
            geom = new TriangleArray(vertexCount, vertexFormat, texCoordSetCount,
                    texCoordSetMap, vertAttrCount, vertAttrSizes);
            setGeometryVertComps();
        } catch (Exception e) {
            throw new X3dImportException(e);
        }
    }

    /*
     * Calculates the Normals of TriangleSet by using a Normalizer instance.
     */
    @Override
    Normalizer calculateNotIndexedNormals() {
        updateCreaseAngleFromMetaSet();

        Object coordsObject = getCoordsObject();
        Normalizer normalizer = new Normalizer();
        // The trailing 3 is the vertex count per face; the crease angle starts at 0 and may first
        // be replaced from metadata.
        normalizer.calculateQuadTriaNormals(coordsObject, coordsCount, creaseAngle, 3);
        return normalizer;
    }
}
