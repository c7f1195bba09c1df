/*
 * Turns an indexed triangle node into Java 3D geometry, either an IndexedTriangleArray or, when
 * unindexed output is requested, a TriangleArray. Construction flags the set as indexed, stores
 * the conversion choice, reads the shared properties and applies a crease angle from the metadata.
 * createGeometry parses the index attribute at three indices per triangle, computes indexed
 * normals when none were read, and builds the chosen array type.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.TriangleArray;

import org.w3c.dom.Element;

final class IndexedTriangleSet extends GeometrySet {
	IndexedTriangleSet(final Element geomElement, final HashMap<String, Element> ccntaHT, final MetaDataSet metaSet, final int vRefFormat, boolean unindexedType) {
		isIndexed = true;
		isConvertToNonIndexedType = unindexedType;
		
	    readCommonProps(geomElement, ccntaHT, metaSet, vRefFormat);
	    
        updateCreaseAngleFromMetaSet();
	}
	
	@Override
	void createGeometry() {
		createVertexComponents(false);

		// An absent attribute comes back as an empty string from DOM getAttribute, so the length
		// check rejects it as well as null.
		String attrString = geomElement.getAttribute("index");
		if( attrString == null || attrString.length() <= 0) {
			throw new X3dImportException("IndexedTriangleSet : No index, but can't happen !!!!");
	  } else {
	      vertexFormat |= GeometryArray.USE_COORD_INDEX_ONLY;
	      // Three indices form one triangle. Normals are generated from these indices only if
	      // neither a normals array nor a normals buffer exists.
	      createTriQuadIndices(attrString, 3);
	      if (normals == null && normalsBuf == null)
	          calculateIndexedNormals(3, false, false, null, true, false); // create indexed normals 
	  }
		
		if(vertexRefFormat > 0)
			vertexFormat |= vertexRefFormat;

		if ((vertexRefFormat & GeometryArray.BY_REFERENCE) != 0)
            vertexCount = coordsCount;
        else 
            vertexCount = maxVertexCount;
        
        // Prints the vertex, index and coordinate-index counts to standard output. It reads
        // coordInds.length, so coordInds has to be filled by the index parsing above.
        System.out.println("IndexedTriangleSet vertexCount / indexCount = " + vertexCount + " / " +
                            indexCount + " / " + coordInds.length);
        
		try {
            // Unindexed conversion: four triangles give an indexCount of 12, which becomes the
            // vertex count of the TriangleArray. convertToUnindexedData(true) then fills that
            // array, and no indices are set.
            if (isConvertToNonIndexedType) {
                vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
                vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
                isIndexed = false;
                vertexCount = indexCount;
                maxVertexCount = indexCount;
                coordsCount = indexCount;
                geom = new TriangleArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount,
                        vertAttrSizes);
                convertToUnindexedData(true);
            } else {
    		    geom = new IndexedTriangleArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount, vertAttrSizes,
    	    			indexCount);
                setGeometryIndices();
            }
			setGeometryVertComps();
			
		} catch (Exception exc) {
			throw new X3dImportException(exc);
		}
		
	}

}
