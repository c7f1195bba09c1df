/*
 * Builds a Java3D TriangleFanArray from an X3D TriangleFanSet. The fanCount attribute gives the
 * vertex count of each fan, and the shared vertex components then supply the vertex data. Without
 * a usable fanCount, createGeometry returns before any geometry is made. A Normalizer later
 * computes normals fan by fan from the same counts.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.TriangleFanArray;

import org.w3c.dom.Element;

/**
 * TriangleFanSet geometry node of the X3D file.
 */
final class TriangleFanSet extends GeometrySet {

    private int[] fanVertexCounts = null;

    TriangleFanSet(Element elem, HashMap<String, Element> map,
            MetaDataSet ms, int vRefFormat) {
        // A negative crease angle keeps normal averaging within each fan, unless metadata sets an
        // angle of 0 or more.
        creaseAngle = -1.0f;

        readCommonProps(elem, map, ms, vRefFormat);
    }

    @Override
    void createGeometry() {
        // -- fanCount ----------------------------------------------------------------------------------
        String attrString = geomElement.getAttribute("fanCount");
        if (attrString == null || attrString.length() <= 0)
            return;
        // With a known count, the values are parsed into an array of exactly that size. Otherwise
        // length[0] goes in as one third of the string length and is read back as the number of
        // parsed values, and the method gives up if there are none.
        if (stripVertexCountsLength > 0) {   // stripVertexCountsLength is here number of fanCount values
            fanVertexCounts = new int[stripVertexCountsLength];
            utils.splitIntegerInto(attrString, fanVertexCounts);  // direct from String to int
        } else {
            int[] length = {attrString.length() / 3};
            int[] intList = utils.splitInteger(attrString, length);
            int ct = length[0];
            if (intList == null || ct < 1)
                return;
            fanVertexCounts = new int[ct];
            System.arraycopy(intList, 0, fanVertexCounts, 0, ct);
        }

        // -- create geometry ----------------------------------------------------------------------------
        createVertexComponents(true);
        if (vertexRefFormat > 0) {
            vertexFormat |= vertexRefFormat;
            // drop index-by-reference and coord-index-only flags
            vertexFormat &= ~0x2000;
            vertexFormat &= ~0x200;
        }

        vertexCount  = maxVertexCount;

        try {
            geom = new TriangleFanArray(vertexCount, vertexFormat, texCoordSetCount,
                    texCoordSetMap, vertAttrCount, vertAttrSizes, fanVertexCounts);
            setGeometryVertComps();
        } catch (Exception e) {
            throw new X3dImportException(e);
        }
    }


    /*
     * Calculates the Normals of TriangleFanSet by using a Normalizer instance.
     */
    @Override
    Normalizer calculateNotIndexedNormals() {
        updateCreaseAngleFromMetaSet();

        boolean withinFan = true;
        // For example, the default -1 keeps withinFan true, while a crease angle of 0.5 from
        // metadata turns it off.
        if (creaseAngle >= 0.0f) withinFan = false;

        Object coordsObject  = getCoordsObject();
        Normalizer normalizer = new Normalizer();
        normalizer.calculateTriaFanNormals(coordsObject, coordsCount, fanVertexCounts, creaseAngle, withinFan);
        return normalizer;
    }
}
