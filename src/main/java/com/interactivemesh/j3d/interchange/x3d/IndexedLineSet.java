/*
 * Parses an X3D IndexedLineSet element into a Java 3D line or line-strip geometry array, either
 * indexed or converted to non-indexed. The constructor records the indexing choice and reads the
 * shared properties. createGeometry builds the vertex components, gets per-strip counts from
 * coordIndex and builds the color and vertex-attribute index arrays. It then picks
 * IndexedLineArray, IndexedLineStripArray or their non-indexed forms from those counts. The two
 * getLineIndices overloads drop the -1 separators from a string or a metadata int array, leaving
 * one flat run of indices.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;

import org.w3c.dom.Element;

final class IndexedLineSet extends GeometrySet {


    IndexedLineSet(final Element geomElement,
                   final HashMap<String,Element> ccntaHT,
                   final MetaDataSet  metaSet,
                   final int          vRefFormat,
                   final boolean      unindexedType)
    {
        super();

        isIndexed               = true;
        isConvertToNonIndexedType = unindexedType;

        readCommonProps(geomElement,ccntaHT,metaSet,vRefFormat);
    }






    /**
     * True only when the vertex format has neither COLOR_3 nor COLOR_4, so the lines carry no
     * per-vertex color.
     */
    boolean  isColorlessPointOrLine()
    {
        // Check whether PointSet/LineSet has colors
        if ( ((vertexFormat & GeometryArray.COLOR_3)==0) &&
             ((vertexFormat & GeometryArray.COLOR_4)==0) )
            return true;

        return false;
    }




    /**
     * Runs the same sequence as the face set: vertex components, coordinate strips, component
     * indices, format flags, then allocation and filling, with exceptions from the last two steps
     * wrapped in X3dImportException.
     */
    void createGeometry()
    {

        // Create the vertex components (coords, colors, texcoord etc.)

        createVertexComponents(false);



        int[]     stripIndexCounts = null;

        String attrString = geomElement.getAttribute("coordIndex");


        if ( attrString!=null && attrString.length()>0 ) ;
        else {
            throw new X3dImportException("IndexedLineSet : No coordIndex, but can't happen !!!!");
        }



        // Get the line indices

        stripIndexCounts = createLineFanStripIndices( attrString, 2 );

        // The result holds one vertex count per polyline; an empty result means coordIndex gave no
        // line and is rejected.
        if ( stripIndexCounts == null || stripIndexCounts.length < 1 ) {
            throw new X3dImportException("IndexedLineSet : No stripIndexCounts, but can't happen !!!!");
        }



        if ( (vertexFormat & GeometryArray.COLOR_3)!=0 ||
             (vertexFormat & GeometryArray.COLOR_4)!=0 ) {

            attrString = geomElement.getAttribute("colorIndex");

            if ( attrString!=null && attrString.length()>0 ) {
                // colorIndex is flattened by dropping its -1 separators, giving one color index
                // per vertex position.
                colorInds = getLineIndices( attrString );
            }
            else
                // Without colorIndex the coordIndex is used for the colors.
                colorInds = coordInds;
        }




        // Same scheme as the face set: metadata sets, if present, must number exactly
        // vertAttrCount and are placed by VertexAttrNum; otherwise each attribute shares
        // coordInds.
        if ( (vertexFormat & GeometryArray.VERTEX_ATTRIBUTES)!=0 ) {

            if ( vertAttrCount < 1 )
                throw new X3dImportException("vertAttrCount < 1 !");


            // We have to create an index array for each vertex attribute

            ArrayList<int[]> indsList = new ArrayList(vertAttrCount);

            boolean  isShareAttributeIndex = true;




            if ( metaSet!=null ) {

                ArrayList<MetaDataSet> sets = metaSet.getSets("VertexAttrIndex");

                int length = 0;

                if ( sets != null && (length=sets.size()) > 0 ) {

                    if ( vertAttrCount != length )
                        throw new X3dImportException("vertAttrCount != VertexAttrIndex set length !");


                    // Initialize array to empty arrays
                    int ind = 0;
                    while ( ind++ < length )
                        indsList.add( new int[0] );


                    MetaDataOne   one = null;
                    int[]   inds = null;
                    int    van = -1;

                    for ( MetaDataSet set : sets ) {

                        van  = -1;
                        inds = null;

                        one = set.getOne("VertexAttrNum");
                        if ( one != null )
                            van = one.getInteger();

                        one = set.getOne("Indices");
                        if ( one != null ) {

                            inds = (int[]) one.getValue();
                            // Metadata indices are flattened like the colorIndex string rather
                            // than regrouped into faces.
                            inds = getLineIndices(inds);

                            if ( van > -1 && inds != null )
                                indsList.set( van, inds );
                        }
                    }

                    vertAttrIndsList = indsList;

                    isShareAttributeIndex = false;
                }
            }




            if ( isShareAttributeIndex ) {

                // Use the coordInds for all vertex attribute components
                int  i = 0;

                while ( i++ < vertAttrCount )
                    indsList.add( coordInds );

                vertAttrIndsList = indsList;
            }
        }








        // Determine if we have strips or lines, depending on stripIndexCounts
        boolean  isStrip = false;

        // The set is plain segments only if every polyline has exactly two vertices. One longer
        // polyline makes the whole set a strip array, e.g. counts {2, 2} give IndexedLineArray and
        // {2, 3} give IndexedLineStripArray.
        for( int j : stripIndexCounts ) {
            if( j != 2 ) {
                isStrip = true;
                break;
            }
        }



        // Merge the vertex reference format if present
        if ( vertexRefFormat > 0 ) {
            // The vertex reference flags are added, then index-by-reference and coord-index-only
            // are cleared so that the separate color and attribute index arrays are the ones used.
            vertexFormat |= vertexRefFormat;

            // Turn off index by reference and coord index only
            vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
            vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
        }


        if ( (vertexRefFormat & GeometryArray.BY_REFERENCE) != 0 )
            vertexCount = coordsCount;
        else
            vertexCount = maxVertexCount;




        // Create the current geometry instance depending on isStrip


        try {

            // A non-indexed array holds one vertex per index, so all three counts become
            // indexCount, and isIndexed is cleared to match.
            if ( isConvertToNonIndexedType ) {
                isIndexed = false;

                // A non-indexed geometry array is allocated with indexCount vertices.
                vertexCount  = indexCount;
                maxVertexCount = indexCount;
                coordsCount = indexCount;
            }

            if( isStrip ) {
                if ( isConvertToNonIndexedType ) {
                    geom = new LineStripArray( vertexCount, vertexFormat,
                                          texCoordSetCount, texCoordSetMap,
                                          vertAttrCount, vertAttrSizes,
                                          stripIndexCounts );
                }
                else {
                    geom = new IndexedLineStripArray( vertexCount, vertexFormat,
                                          texCoordSetCount, texCoordSetMap,
                                          vertAttrCount, vertAttrSizes,
                                          indexCount,
                                          stripIndexCounts );
                }
            }
            else {  // Lines
                if ( isConvertToNonIndexedType ) {
                    geom = new LineArray( vertexCount, vertexFormat,
                                          texCoordSetCount, texCoordSetMap,
                                          vertAttrCount, vertAttrSizes );
                }
                else {
                    geom = new IndexedLineArray( vertexCount, vertexFormat,
                                          texCoordSetCount, texCoordSetMap,
                                          vertAttrCount, vertAttrSizes,
                                          indexCount );
                }
            }




            // Exactly one of these runs, chosen by the same flag as the array class; vertex
            // components follow.
            if ( isConvertToNonIndexedType )
                convertToUnindexedData( false );
            else
                setGeometryIndices();

            setGeometryVertComps();
        }
        catch (Exception e) {
            throw new X3dImportException(e);
        }

    } // end createGeometry()



    // Parses indicesString and returns the corresponding int array.
    private int[] getLineIndices( final String indicesString )
    {
        // With a known indexArrayLength, the string is split straight into an array of that size.
        // Otherwise the integers are parsed, each -1 is dropped and the rest go to an exact-length
        // array; e.g. "0 1 -1 1 2" gives 0 1 1 2. Only -1 counts as a separator here, and other
        // negative values are kept.
        if ( indexArrayLength > 0 ) {
            int[] indices = new int[indexArrayLength];
            utils.splitIntegerStripsInto(indicesString,indices);
            return indices;
        }



        int[] length   = {indicesString.length() / 4};
        int[] intList = utils.splitInteger(indicesString,length);
        int  ct = length[0];

        if ( intList == null || ct < 1 )
            throw new X3dImportException("IndexedLineSet getLineIndices: Can't create indices !!");


        int[]  ints = new int[ ct ];

        int  k = 0;
        int  index = -1;

        for ( int i = 0; i < ct; i ++ ) {

            index = intList[ i ];

            if ( index != -1 )  // Is not a line separator
                ints[ k++ ] = index;
        }

        // Fewer than two indices cannot form a single segment.
        if ( k < 2 )
            throw new X3dImportException("IndexedLineSet: length of indices < 2 !!");


        int[]  indices = new int[ k ];

        for ( int j = 0; j < k; j ++ )
            indices[ j ] = ints[ j ];


        return indices;
    }







    // Runs through the parameter @lineInds and creates the indices array
    private int[] getLineIndices( final int[] lineInds )
    {
        // Flattens an int array from metadata the same way. When indexArrayLength is known, the
        // result has that fixed length and any slots past the copied indices stay zero.
        int ct = lineInds.length;


        if ( indexArrayLength > 0 ) {
            int[] indices = new int[indexArrayLength];

            int  k = 0;
            int  index = -1;

            for ( int i = 0; i < ct; i ++ ) {

                index = lineInds[ i ];

                if ( index != -1 )  // Is not a line separator
                    indices[ k++ ] = index;
            }

            return indices;
        }

        int[]  ints = new int[ ct ];

        int  k = 0;
        int  index = -1;

        for ( int i = 0; i < ct; i ++ ) {

            index = lineInds[ i ];

            if ( index != -1 )  // Is not a line separator
                ints[ k++ ] = index;
        }

        // Fewer than two indices cannot form a segment.
        if ( k < 2 )
            throw new X3dImportException("IndexedLineSet: length of indices < 2 !!");


        int[]  indices = new int[ k ];

        for ( int j = 0; j < k; j ++ )
            indices[ j ] = ints[ j ];


        return indices;


    } // end getLineIndices()

}
