package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.QuadArray;

import org.w3c.dom.Element;

/**
 * QuadSet geometry node of the X3D file.
 */
final class QuadSet extends GeometrySet {

    /**
     * Builds a QuadArray from the vertex components the base class gathered, four vertices per
     * quad, and no index array.
     */
    QuadSet(Element elem, HashMap<String, Element> map, MetaDataSet ms,
            int vRefFormat) {
        // Default crease angle, set before readCommonProps. The strip and fan sets start at -1
        // instead.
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

        // Non-indexed geometry takes its vertex count from maxVertexCount, which
        // createVertexComponents fills.
        vertexCount = maxVertexCount;

        try {
            geom = new QuadArray(vertexCount, vertexFormat, texCoordSetCount,
                    texCoordSetMap, vertAttrCount, vertAttrSizes);
            setGeometryVertComps();
        } catch (Exception e) {
            throw new X3dImportException(e);
        }
    }

    /*
     * Calculates the Normals of QuadSet by using a Normalizer instance.
     */
    @Override
    Normalizer calculateNotIndexedNormals() {
        updateCreaseAngleFromMetaSet();

        Object coordsObject = getCoordsObject();
        Normalizer normalizer = new Normalizer();
        // The last argument is the vertices per face: 4 here, 3 in TriangleSet.
        normalizer.calculateQuadTriaNormals(coordsObject, coordsCount, creaseAngle, 4);
        return normalizer;
    }
}
