/*
 * Turns an indexed quad node into Java 3D geometry: either an IndexedQuadArray or, when the caller
 * requests unindexed output, a flat QuadArray. Construction marks the set as indexed, records the
 * conversion choice, reads the shared properties and then applies any crease angle from the
 * metadata. createGeometry parses the index attribute at four indices per face, generates normals
 * when none were supplied, and chooses the array type.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.QuadArray;

import org.w3c.dom.Element;

final class IndexedQuadSet extends GeometrySet {
    IndexedQuadSet(final Element geomElement, final HashMap<String, Element> ccntaHT, final MetaDataSet metaSet,
            final int vRefFormat, boolean unindexedType) {
        isIndexed = true;
        isConvertToNonIndexedType = unindexedType;

        readCommonProps(geomElement, ccntaHT, metaSet, vRefFormat);

        updateCreaseAngleFromMetaSet();
    }

    @Override
    void createGeometry() {
        createVertexComponents(false);

        // The index attribute is mandatory; the empty string that DOM getAttribute returns for an
        // absent attribute is rejected in the same way as null.
        String attrString = geomElement.getAttribute("index");
        if (attrString == null || attrString.length() <= 0) {
            throw new X3dImportException("IndexedQuadSet : No index, but can't happen !!!!");
        } else {
            // USE_COORD_INDEX_ONLY is set before the indices are parsed and normals are computed;
            // the conversion branch below clears it again.
            vertexFormat |= GeometryArray.USE_COORD_INDEX_ONLY;
            createTriQuadIndices(attrString, 4);
            if (normals == null && normalsBuf == null) // create indexed normals
                calculateIndexedNormals(4, false, false, null, true, false);
        }

        if (vertexRefFormat > 0)
            vertexFormat |= vertexRefFormat;

        if ((vertexRefFormat & GeometryArray.BY_REFERENCE) != 0)
            vertexCount = coordsCount;
        else
            vertexCount = maxVertexCount;

        try {
            // Unindexed conversion gives every index its own vertex. With 8 indices (two quads),
            // vertexCount, maxVertexCount and coordsCount all become 8, isIndexed becomes false,
            // and no index arrays are set on the QuadArray.
            if (isConvertToNonIndexedType) {
                vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
                vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
                isIndexed = false;
                vertexCount = indexCount;
                maxVertexCount = indexCount;
                coordsCount = indexCount;
                geom = new QuadArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount,
                        vertAttrSizes);
                convertToUnindexedData(true);
            } else {
                geom = new IndexedQuadArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount,
                        vertAttrSizes, indexCount);
                setGeometryIndices();
            }
            setGeometryVertComps();
        } catch (Exception exc) {
            throw new X3dImportException(exc);
        }

    }

}
