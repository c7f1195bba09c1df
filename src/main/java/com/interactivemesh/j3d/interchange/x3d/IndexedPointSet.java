/*
 * Builds a Java 3D IndexedPointArray for an indexed point node whose coordinate, color and vertex
 * attribute indices come from a metadata set rather than from an element attribute. The
 * constructor fixes the indexed flag and a zero crease angle before reading the shared properties.
 * createGeometry then fills the vertex components, resolves the index arrays and merges the
 * by-reference flags, and only then allocates the array and passes it indices and components, in
 * that order. Color and attribute indices fall back to the coordinate indices when the metadata
 * supplies none.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedPointArray;

import org.w3c.dom.Element;

class IndexedPointSet extends GeometrySet {
    IndexedPointSet(final Element geomElement, final HashMap<String, Element> ccntaHT, final MetaDataSet metaSet,
            final int vRefFormat) {
        // Both values are assigned before readCommonProps is called, so they are already in place
        // while the shared properties are read.
        isIndexed = true;
        creaseAngle = 0f;

        readCommonProps(geomElement, ccntaHT, metaSet, vRefFormat);
    }

    @Override
    boolean isColorlessPointOrLine() {
        // Reports colorless only when neither the three- nor the four-component color bit is set;
        // a format with only COLOR_4 returns false.
        if (((vertexFormat & GeometryArray.COLOR_3) == 0) && ((vertexFormat & GeometryArray.COLOR_4) == 0))
            return true;
        return false;
    }

    @Override
    void createGeometry() {
        createVertexComponents(false);

        // Indices are read from the metadata set
        if (metaSet != null) {

            // A missing CoordIndex value is fatal. When metaSet itself is null the whole index
            // block is skipped, and coordInds keeps whatever value the field already held.
            MetaDataOne metaOne = metaSet.getOne("CoordIndex");
            if (metaOne == null)
                throw new X3dImportException("IndexedPointSet: No CoordIndex found !!");

            // The stored value is cast to int[], so any other type under CoordIndex throws
            // ClassCastException here, outside the try block.
            coordInds = (int[]) metaOne.getValue();

            indexCount = coordInds.length;
            if (coordInds == null)
                throw new X3dImportException("IndexedPointSet: Cant create coordIndex !!");

            // Color indices, falling back to the coordinate indices
            if (((vertexFormat & GeometryArray.COLOR_3) != 0) || ((vertexFormat & GeometryArray.COLOR_4) != 0)) {
                // ColorIndex is optional: if it is absent and colorInds is still null, colorInds
                // points at the very same array as coordInds, so each point uses one shared index.
                metaOne = metaSet.getOne("ColorIndex");
                if (metaOne != null)
                    colorInds = (int[]) metaOne.getValue();

                if (colorInds == null)
                    if (((vertexFormat & GeometryArray.COLOR_3) != 0) || ((vertexFormat & GeometryArray.COLOR_4) != 0))
                        colorInds = coordInds;
            }

            // Vertex attribute indices
            if ((vertexFormat & GeometryArray.VERTEX_ATTRIBUTES) != 0) {
                // With the VERTEX_ATTRIBUTES bit set, a vertAttrCount of zero or less stops the
                // import.
                if (vertAttrCount < 1) {
                    throw new X3dImportException("vertAttrCount < 1 !");
                }

                // indsList ends with one index array per attribute, taken either from the
                // VertexAttrIndex sets or, failing those, from coordInds repeated vertAttrCount
                // times.
                ArrayList<int[]> indsList = new ArrayList<int[]>(vertAttrCount);
                int length = 0;
                boolean isShareAttributeIndex = true;
                // getSets returns null when the metadata set has no nested sets at all, and an
                // empty list when none is named VertexAttrIndex; both cases fall through to the
                // shared indices below.
                ArrayList<MetaDataSet> vertAttrSets = metaSet.getSets("VertexAttrIndex"); // OK if null
                if (vertAttrSets != null) {
                    if ((length = vertAttrSets.size()) > 0) {
                        // Each attribute needs exactly one VertexAttrIndex set; for example, two
                        // attributes require two sets.
                        if (vertAttrCount != length)
                            throw new X3dImportException("vertAttrCount != VertexAttrIndex set length !");

                        // Zero-length placeholders fill every slot, so a set that lacks
                        // VertexAttrNum or Indices leaves an empty array at its position rather
                        // than null.
                        for (int i = 0; i < length; i++)
                            indsList.add(new int[0]);

                            metaOne = null;
                        for (MetaDataSet metaSet : vertAttrSets) {
                            int tcs = -1;
                            int[] inds = null;
                            // VertexAttrNum chooses the slot: a set with number 1 and Indices
                            // {4,5,6} stores that array at position 1. A number outside
                            // 0..length-1 makes ArrayList.set throw.
                            metaOne = metaSet.getOne("VertexAttrNum"); // OK if null
                            if (metaOne != null)
                                tcs = metaOne.getInteger();
                            metaOne = metaSet.getOne("Indices"); // OK if null
                            if (metaOne != null) {
                                inds = (int[]) metaOne.getValue();
                                if (tcs >= 0)
                                    if (inds != null)
                                        indsList.set(tcs, inds);
                            }
                        } // for
                        vertAttrIndsList = indsList;
                        isShareAttributeIndex = false;
                    }
                }

                // Reached only when no usable VertexAttrIndex sets were found, so every attribute
                // reuses the coordinate indices.
                if (isShareAttributeIndex) {
                    for (int i = 0; i < vertAttrCount; i++)
                        indsList.add(coordInds);
                    vertAttrIndsList = indsList;
                }

            }
        }

        // A positive vRefFormat is merged into the format, but index-by-reference and
        // coordinate-index-only are cleared again. The array is therefore built without those two
        // modes whenever by-reference data is in use.
        if (vertexRefFormat > 0) {
            vertexFormat |= vertexRefFormat;
            vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
            vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
        }

        // By reference the array spans all supplied coordinates; otherwise only maxVertexCount.
        if ((vertexRefFormat & GeometryArray.BY_REFERENCE) != 0)
            vertexCount = coordsCount;
        else
            vertexCount = maxVertexCount;

        try {
            // geom is assigned before the two setters run, and any exception from the three calls
            // is rethrown wrapped in X3dImportException.
            geom = new IndexedPointArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount,
                    vertAttrSizes, indexCount);

            setGeometryIndices();
            setGeometryVertComps();

        } catch (Exception exc) {
            throw new X3dImportException(exc);
        }

    }

}
