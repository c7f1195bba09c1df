/*
 * Turns an indexed triangle fan node into Java 3D geometry, either an IndexedTriangleFanArray or,
 * when unindexed output is requested, a TriangleFanArray. The constructor flags the set as
 * indexed, stores the conversion choice, reads the shared properties and applies a crease angle
 * from the metadata. In createGeometry the index attribute is split into fans. The per-fan counts
 * then drive both normal generation and whichever array constructor is used.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.TriangleFanArray;

import org.w3c.dom.Element;

final class IndexedTriangleFanSet extends GeometrySet {
    IndexedTriangleFanSet(final Element geomElement, final HashMap<String, Element> ccntaHT, final MetaDataSet metaSet,
            final int vRefFormat, boolean unindexedType) {
        isIndexed = true;
        isConvertToNonIndexedType = unindexedType;

        readCommonProps(geomElement, ccntaHT, metaSet, vRefFormat);

        updateCreaseAngleFromMetaSet();
    }

    @Override
    void createGeometry() {
        createVertexComponents(false);

        int[] stripIndexCounts = null;
        String attrString = geomElement.getAttribute("index");
        if (attrString == null || attrString.length() <= 0) {
            throw new X3dImportException("IndexedTriangleFanSet : No indices, but can't happen !!!!");
        } else {
            vertexFormat |= GeometryArray.USE_COORD_INDEX_ONLY;
            // createLineFanStripIndices returns one count per fan. At least one fan is required,
            // and this same counts array is later passed to the fan array that gets built.
            stripIndexCounts = createLineFanStripIndices(attrString, 3);
            if (stripIndexCounts == null || stripIndexCounts.length < 1)
                throw new X3dImportException("IndexedTriangleFanSet : No fanIndexCounts, but can't happen !!!!");
            // Normals are computed from the fan indices only when neither a normals array nor a
            // normals buffer was read.
            if (normals == null && normalsBuf == null) // create indexed normals
                calculateIndexedNormals(3, true, false, stripIndexCounts, true, false);
        }

        if (vertexRefFormat > 0)
            vertexFormat |= vertexRefFormat;

        if ((vertexRefFormat & GeometryArray.BY_REFERENCE) != 0)
            vertexCount = coordsCount;
        else
            vertexCount = maxVertexCount;

        try {
            // Conversion replaces the index count everywhere. For example, fans of 5 and 4 indices
            // give a vertexCount of 9, while the counts {5,4} remain the fan lengths of the
            // TriangleFanArray.
            if (isConvertToNonIndexedType) {
                vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
                vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
                isIndexed = false;
                vertexCount = indexCount;
                maxVertexCount = indexCount;
                coordsCount = indexCount;
                geom = new TriangleFanArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount,
                        vertAttrSizes, stripIndexCounts);
                convertToUnindexedData(true);
            } else {
                geom = new IndexedTriangleFanArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap,
                        vertAttrCount, vertAttrSizes, indexCount, stripIndexCounts);
                setGeometryIndices();
            }
            setGeometryVertComps();
        } catch (Exception exc) {
            throw new X3dImportException(exc);
        }

    }

}
