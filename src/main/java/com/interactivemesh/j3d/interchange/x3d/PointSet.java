/*
 * Builds an unindexed Java 3D PointArray from a point set node's shared properties, with one point
 * per vertex. No indices are read. By-reference flags are merged with the index modes cleared, and
 * colorless detection checks both color bits.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;

import org.w3c.dom.Element;

final class PointSet extends GeometrySet {
	PointSet(final Element geomElement, final HashMap<String, Element> ccntaHT, final MetaDataSet metaSet, final int vRefFormat) {
		
	    readCommonProps(geomElement, ccntaHT, metaSet, vRefFormat);
	}
	
	@Override
	boolean isColorlessPointOrLine() {
		if (((vertexFormat & GeometryArray.COLOR_3) == 0) && ((vertexFormat & GeometryArray.COLOR_4) == 0))
			return true;
		return false;
	}
	
	@Override
	void createGeometry() {

		createVertexComponents(false);
		
		// Only a positive vRefFormat is merged, and the two index-related bits are removed because
		// a PointArray takes no indices.
		if(vertexRefFormat > 0) {
			vertexFormat |= vertexRefFormat;
			vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
			vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}
		
		// maxVertexCount is used even by reference, unlike the indexed sets.
		vertexCount = maxVertexCount;
		
		try {
		    geom = new PointArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount, vertAttrSizes);
			setGeometryVertComps();
			
		} catch (Exception exc) {
			throw new X3dImportException(exc);
		}
	}

}
