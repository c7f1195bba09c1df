/*
 * Builds a Java3D TriangleStripArray from an X3D TriangleStripSet. The stripCount attribute gives
 * each strip's vertex count, and the shared vertex components then supply the vertex data. A
 * Normalizer later computes normals strip by strip from the same counts. If stripCount is missing
 * or yields no values, createGeometry returns and no geometry is built.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

/**
 * TriangleStripSet geometry node of the X3D file.
 */
final class TriangleStripSet extends GeometrySet {

    private int[] stripVertexCounts = null;

    TriangleStripSet(Element elem, HashMap<String, Element> map,
            MetaDataSet ms, int vRefFormat) {
        // Negative by default, so normals stay within each strip unless metadata supplies an angle
        // of 0 or more.
        creaseAngle = -1.0f;

        readCommonProps(elem, map, ms, vRefFormat);
    }

    @Override
    void createGeometry() {
        // -- stripCount --------------------------------------------------------------------------------
        String attrString = geomElement.getAttribute("stripCount");
        if (attrString == null  ||  attrString.length() <= 0)
            return;

        if (stripVertexCountsLength > 0) {   // stripVertexCountsLength is here number of stripCount values
            stripVertexCounts = new int[stripVertexCountsLength];
            utils.splitIntegerInto(attrString, stripVertexCounts);   // direct from String to int[]
        } else {
            // length[0] goes in as one third of the string length (4 for a 12-character string)
            // and is read back as the count of parsed values; a null list or a count below 1 ends
            // the method.
            int[] length = {attrString.length() / 3};
            int[] intList = utils.splitInteger(attrString, length);
            int ct = length[0];
            if (intList == null  ||  ct < 1)
                return;
            stripVertexCounts = new int[ct];
            System.arraycopy(intList, 0, stripVertexCounts, 0, ct);
        }

        // -- create geometry ----------------------------------------------------------------------------
        createVertexComponents(true);
        if (vertexRefFormat > 0) {
            vertexFormat |= vertexRefFormat;
            // drop index-by-reference and coord-index-only flags
            vertexFormat &= ~0x2000;
            vertexFormat &= ~0x200;
        }

        // Vertex count is maxVertexCount from createVertexComponents.
        vertexCount  = maxVertexCount;

        // Any failure while building the array or in setGeometryVertComps is rethrown as
        // X3dImportException.
        try {
            geom = new TriangleStripArray(vertexCount, vertexFormat, texCoordSetCount,
                    texCoordSetMap, vertAttrCount, vertAttrSizes, stripVertexCounts);
            setGeometryVertComps();
        } catch (Exception e) {
            throw new X3dImportException(e);
        }
    }


    /*
     * Calculates the Normals of TriangleStripSet by using a Normalizer instance.
     */
    @Override
    Normalizer calculateNotIndexedNormals() {
        updateCreaseAngleFromMetaSet();

        boolean withinStrip = true;
        if (creaseAngle >= 0.0f) withinStrip = false;

        Object coordsObject = getCoordsObject();
        Normalizer normalizer = new Normalizer();
        normalizer.calculateTriaStripNormals(coordsObject, coordsCount, stripVertexCounts, creaseAngle, withinStrip);
        return normalizer;
    }
}
