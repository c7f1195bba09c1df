/*
 * Builds a Java 3D LineArray or LineStripArray for a line set node whose vertexCount attribute
 * gives the number of vertices in each polyline. The attribute is parsed and validated before the
 * vertex components are created. If every polyline has exactly two vertices, a plain LineArray of
 * separate segments is used; otherwise strips are used. Colorless detection uses the same two
 * color bits as the point sets.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;

import org.w3c.dom.Element;

final class LineSet extends GeometrySet {
	LineSet(final Element geomElement, final HashMap<String, Element> ccntaHT, final MetaDataSet metaSet, final int vRefFormat) {

	    readCommonProps(geomElement, ccntaHT, metaSet, vRefFormat);
	}

	@Override
	boolean isColorlessPointOrLine() {
		if (((vertexFormat & GeometryArray.COLOR_3) == 0) && ((vertexFormat & GeometryArray.COLOR_4) == 0) )
			return true;
		return false;
	}
	
	@Override
	void createGeometry() {
		boolean isStrip = false;
		
		int[] stripVertexCounts = null;
		String attrString = geomElement.getAttribute("vertexCount");
		if( attrString != null && attrString.length() > 0) {
			
			// A positive stripVertexCountsLength sizes the array up front, and the attribute is
			// split directly into it. Otherwise splitInteger receives one third of the string
			// length as a size hint, so 12 characters hint 4, and the count it reports back in
			// length[0] sizes the copy.
			if(stripVertexCountsLength > 0) {
				stripVertexCounts = new int[stripVertexCountsLength];
				utils.splitIntegerInto(attrString, stripVertexCounts);
			} else {
				int[] length = { attrString.length() / 3 };
				int[] intList = utils.splitInteger(attrString, length);
				int ct = length[0];
				if(intList == null || ct < 1)
					throw new X3dImportException("LineSet : No vertexCount !!!!");
				stripVertexCounts = new int[ct];
				System.arraycopy(intList, 0, stripVertexCounts, 0, ct);
			}
			
			// Each line needs at least 2 vertices; more than 2 requires strips
			int z = stripVertexCounts.length;
			// Counts of {2,2} keep isStrip false and produce a LineArray, while {2,3} switch the
			// whole set to a LineStripArray, because a single value above 2 is enough.
			for(int j= 0; j < z; j++) {
				if(stripVertexCounts[j] < 2)
					throw new X3dImportException("LineSet: vertexCount value < 2: " + stripVertexCounts[j] + " !!!!");
				if(stripVertexCounts[j] > 2)
					isStrip = true;
			}

		} else
			throw new X3dImportException("LineSet : No vertexCount !!!!");

		createVertexComponents(false);
		
		// Only a positive vRefFormat is merged, and the two index-related bits are removed from
		// the result because line arrays here take no indices.
		if(vertexRefFormat > 0) {
			vertexFormat |= vertexRefFormat;
			vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
			vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}
		
		// maxVertexCount is used even by reference, unlike the indexed sets.
		vertexCount = maxVertexCount;
		
		try {
			// A LineArray receives no strip counts and pairs vertices 0-1, 2-3 and so on, which
			// matches the all-twos case.
			if(isStrip)
			    geom = new LineStripArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount, vertAttrSizes, stripVertexCounts);
			else
                geom = new LineArray(vertexCount, vertexFormat, texCoordSetCount, texCoordSetMap, vertAttrCount, vertAttrSizes);
			
			setGeometryVertComps();
			
		} catch (Exception exc) {
			throw new X3dImportException(exc);
		}
	}

}
