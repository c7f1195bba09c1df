/*
 * Parses an X3D IndexedFaceSet element into a Java 3D triangle or quad geometry array, either
 * indexed or converted to non-indexed. The constructor reads creaseAngle and the shared
 * properties. createGeometry then settles the primitive dimension, builds the coordinate indices,
 * and derives the normal, color, texture-coordinate and vertex-attribute index arrays from them or
 * from their own attributes and metadata. Last, it allocates and fills the geometry. primDim and
 * isPureDim are shared state: metadata or the coordIndex scan sets them, and each later index
 * parse branches on them, so coordIndex must be parsed before the other index strings. A mix of
 * triangles and quads is split into triangles only.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TriangleArray;

import org.w3c.dom.Element;

final class IndexedFaceSet extends GeometrySet {


    // Flag to show that the IndexedFaceSet has only triangles or only quads
    private boolean  isPureDim = false;
    /**
     * Vertices per primitive, 3 or 4. It stays 3 unless PrimitiveDim metadata or a pure-quad
     * coordIndex sets 4, and a mixed coordIndex forces it to 3 because its quads are then split.
     */
    private int      primDim   = 3;



    /**
     * Marks the set as indexed and records whether the result must be converted to a non-indexed
     * array; the crease angle read here is used later when normals are generated.
     */
    IndexedFaceSet(final Element geomElement,
                   final HashMap<String,Element> ccntaHT,
                   final MetaDataSet  metaSet,
                   final int          vRefFormat,
                   final boolean      unindexedType)
    {
        super();

        isIndexed               = true;
        isConvertToNonIndexedType = unindexedType;


        // Get the creaseAngle for normal calculation
        creaseAngle = 0.0f;

        String attrString = geomElement.getAttribute("creaseAngle");
        if ( attrString!=null && attrString.length()>0 ) {
            float angle = Float.parseFloat(attrString);
            // A negative angle is clamped, so "-0.5" gives 0.0; a non-numeric string makes
            // Float.parseFloat throw NumberFormatException.
            creaseAngle = Math.max(0.0f,angle);
        }


        readCommonProps(geomElement,ccntaHT,metaSet,vRefFormat);
    }





    /**
     * Builds the Java 3D geometry in a fixed order: dimension, vertex components, coordinate
     * indices, the other index arrays, format flags, then allocation and filling. Exceptions from
     * allocation or filling are wrapped in X3dImportException, while the earlier checks throw it
     * directly.
     */
    void createGeometry()
    {

        // Optional primitive dimension given by meta data

        int metaDim = Integer.MIN_VALUE;

        // PrimitiveDim metadata declares the data as purely triangles or purely quads. That skips
        // the coordIndex scan and lets every index string be regrouped by
        // createFaceIndicesFromString with this primDim; any value other than 3 or 4 is rejected.
        if ( metaSet != null ) {
            MetaDataOne one = metaSet.getOne("PrimitiveDim");
            if ( one != null ) {
                metaDim = one.getInteger();
                if ( metaDim==3 || metaDim==4 ) ;
                else
                    throw new X3dImportException("IndexedFaceSet : PrimitiveDim neither 3 nor 4 !!");

                isPureDim = true;
                primDim   = metaDim;
            }
        }

        // Create the vertex components (coords, colors, texcoord etc.)

        createVertexComponents(false);



        String attrString = geomElement.getAttribute("coordIndex");

        // The empty then-branch accepts a non-empty string; a missing or empty coordIndex throws.
        if ( attrString!=null && attrString.length()>0 ) ;
        else
            throw new X3dImportException("IndexedFaceSet : No coordIndex, but can't happen !!!!");




        // Get the face indices

        if ( isPureDim )
            coordInds = createFaceIndicesFromString(attrString,
                                               indexArrayLength,
                                               "coord");
        else
            coordInds = createFaceCoordIndices( attrString );

        // indexCount is the length of the regrouped array, three or four entries per face, not the
        // number of integers in the string; e.g. "0 1 2 -1 2 3 0" gives 6.
        indexCount = coordInds.length;



        // Every path shown assigns only 3 or 4 (default, metadata, isPureTriaOrQuad,
        // createTriaFaceIndices), so this guards the two-way choice of array class below.
        if ( primDim==3 || primDim==4 ) ;
        else
            throw new X3dImportException("IndexedFaceSet: Neither triangles nor quads !!");



        // If there are no normals and no normal buffer,
        // then compute the normals
        if ( normals==null && normalsBuf==null )
            calculateIndexedNormals( primDim,
                                false, false, null,
                                false,
                                isConvertToNonIndexedType );
        else {
            // Normals came with the element or a buffer, so they need their own indices.
            // normalIndex is parsed by the same pure or mixed rule as coordIndex, so a mixed set
            // splits its quads into the same triangles and the arrays stay aligned entry for
            // entry.
            attrString = geomElement.getAttribute("normalIndex");

            if ( attrString!=null && attrString.length()>0 ) {
                if ( isPureDim )
                    normalInds = createFaceIndicesFromString(attrString,
                                                        indexArrayLength,
                                                        "normal");
                else
                    normalInds = createTriaFaceIndices( attrString, "normal" );
            }
            else
                // Without normalIndex the coordIndex is used for the normals.
                normalInds = coordInds;
        }




        // Color indices are needed only when the vertex format carries per-vertex colors;
        // colorIndex follows the same pure or mixed parsing as normalIndex.
        if ( (vertexFormat & GeometryArray.COLOR_3)!=0 ||
             (vertexFormat & GeometryArray.COLOR_4)!=0 ) {

            attrString = geomElement.getAttribute("colorIndex");

            if ( attrString!=null && attrString.length()>0 ) {
                if ( isPureDim )
                    colorInds = createFaceIndicesFromString(attrString,
                                                       indexArrayLength,
                                                       "color");
                else
                    colorInds = createTriaFaceIndices( attrString, "color" );
            }
            else
                // Without colorIndex the coordIndex is used for the colors.
                colorInds = coordInds;
        }




        if ( (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2)!=0  ||
             (vertexFormat & GeometryArray.TEXTURE_COORDINATE_3)!=0  ||
             (vertexFormat & GeometryArray.TEXTURE_COORDINATE_4)!=0 ) {



            // A texture-coordinate format bit with no sets configured is rejected before any index
            // list is built.
            if ( texCoordSetCount < 1 )
                throw new X3dImportException("texCoordSetCount < 1 !");


            // One index array per texture-coordinate set, in set order.
            ArrayList<int[]> indsList  = new ArrayList( texCoordSetCount );

            boolean  isShareTexCoordIndex = true;

            attrString = geomElement.getAttribute("texCoordIndex");



            // An explicit texCoordIndex becomes the first entry of the list and marks the indices
            // as not shared with coordInds.
            if ( attrString!=null && attrString.length()>0 ) {

                int[]   texcoordInds = null;

                if ( isPureDim )
                    texcoordInds = createFaceIndicesFromString(attrString,
                                        indexArrayLength,
                                        "texCoord");
                else
                    texcoordInds = createTriaFaceIndices( attrString,
                                                        "texCoord" );

                indsList.add( texcoordInds );
                isShareTexCoordIndex = false;
            }




            if ( metaSet != null ) {

                // Each TexCoordIndex metadata set pairs a TexCoordSet number with an Indices int
                // array. The list is first padded with one empty array per metadata set so that
                // set(tcs, ...) can address position tcs, and a metadata set lacking either entry
                // leaves its slot empty.
                ArrayList<MetaDataSet> sets = metaSet.getSets("TexCoordIndex");

                int  length = 0;

                if ( sets != null && (length=sets.size()) > 0 ) {

                    // Initialize array to empty arrays
                    int ind = 0;
                    while ( ind++ < length )
                        indsList.add( new int[0] );


                    MetaDataOne  one = null;
                    int[]   inds = null;
                    int    tcs = -1;

                    for ( MetaDataSet set : sets ) {

                        tcs  = -1;
                        inds = null;

                        one = set.getOne("TexCoordSet");
                        if ( one != null )
                            tcs = one.getInteger();

                        one = set.getOne("Indices");
                        if ( one != null ) {

                            inds = (int[]) one.getValue();
                            // Metadata indices are regrouped with createFaceIndices, i.e. with the
                            // current primDim, so they must be pure triangle or quad runs
                            // separated by -1.
                            inds = createFaceIndices(inds,inds.length);

                            if ( tcs > -1 && inds != null )
                                indsList.set( tcs, inds );
                        }
                    }

                    isShareTexCoordIndex = false;
                }
            }




            // With neither texCoordIndex nor metadata, each set reuses coordInds; e.g.
            // texCoordSetCount 2 gives a list holding the same array twice.
            if ( isShareTexCoordIndex ) {

                // Use the coordInds for all texCoordSets
                int  i = 0;

                while ( i++ < texCoordSetCount )
                    indsList.add( coordInds );

                texCoordIndsList = indsList;
            }
            else // Indices not shared

                texCoordIndsList = indsList;
        }





        // Vertex attributes follow the texture scheme, except that no index string is read from
        // the element and the metadata must supply exactly vertAttrCount sets, each placed by its
        // VertexAttrNum.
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
                            inds = createFaceIndices(inds,inds.length);

                            if ( van > -1 && inds != null )
                                indsList.set( van, inds );
                        }
                    }

                    vertAttrIndsList = indsList;

                    isShareAttributeIndex = false;
                }
            }




            // Without metadata, each attribute shares coordInds, one list entry per attribute.
            if ( isShareAttributeIndex ) {

                // Use the coordInds for all vertex attribute components
                int  i = 0;

                while ( i++ < vertAttrCount )
                    indsList.add( coordInds );

                vertAttrIndsList = indsList;
            }
        }




        // Merge the vertex reference format if present
        if ( vertexRefFormat > 0 ) {
            // The vertex reference flags are added, then index-by-reference and coord-index-only
            // are cleared so that the separate normal, color, texture and attribute index arrays
            // built above are the ones the geometry uses.
            vertexFormat |= vertexRefFormat;

            // Turn off index by reference and coord index only
            vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
            vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
        }


        // By-reference vertex data is sized by the full coordinate count; otherwise maxVertexCount
        // is used.
        if ( (vertexRefFormat & GeometryArray.BY_REFERENCE) != 0 )
            vertexCount = coordsCount;
        else
            vertexCount = maxVertexCount;




        // Create the current geometry instance depending on primDim

        try {

            // A non-indexed array holds one vertex per index, so all three counts become
            // indexCount; e.g. two quads give indexCount 8 and a QuadArray of 8 vertices.
            // isIndexed is cleared to match the array type.
            if ( isConvertToNonIndexedType ) {
                isIndexed = false;

                // A non-indexed geometry array is allocated with indexCount vertices.
                vertexCount  = indexCount;
                maxVertexCount = indexCount;
                coordsCount = indexCount;
            }

            // primDim picks the triangle or quad class; the indexed classes are sized by
            // indexCount.
            if ( primDim==3 ) {
                if ( isConvertToNonIndexedType ) {
                    geom = new TriangleArray( vertexCount, vertexFormat,
                                              texCoordSetCount, texCoordSetMap,
                                              vertAttrCount, vertAttrSizes );
                }
                else {
                    geom = new IndexedTriangleArray( vertexCount, vertexFormat,
                                           texCoordSetCount, texCoordSetMap,
                                           vertAttrCount, vertAttrSizes,
                                           indexCount );
                }
            }
            else {  // primDim == 4

                if ( isConvertToNonIndexedType ) {
                    geom = new QuadArray( vertexCount, vertexFormat,
                                          texCoordSetCount, texCoordSetMap,
                                          vertAttrCount, vertAttrSizes );
                }
                else {
                    geom = new IndexedQuadArray( vertexCount, vertexFormat,
                                           texCoordSetCount, texCoordSetMap,
                                           vertAttrCount, vertAttrSizes,
                                           indexCount );
                }
            }




            // Exactly one of these two runs, chosen by the same flag that chose the array class;
            // vertex components are set afterwards.
            if ( isConvertToNonIndexedType )
                convertToUnindexedData( false );
            else
                setGeometryIndices();


            setGeometryVertComps();
        }
        catch (Exception e) {
            // Any failure inside the Java 3D calls surfaces as the importer's own exception type.
            throw new X3dImportException(e);
        }
    }










    // Parses coordIndex string & returns the corresponding int array.
    // If the file contains only triangle OR quad indices, then
    // @isPureDim is set true;
    private int[] createFaceCoordIndices( final String coordIndicesString )
    {
        // The one-element array goes in holding the string length divided by four and is read back
        // as the number of integers parsed, so only the first ct entries of intList are used.
        int[] length    = {coordIndicesString.length() / 4};
        int[] intList  = utils.splitInteger(coordIndicesString,length);
        int  ct = length[0];

        if ( intList == null || intList.length < 1 )
            throw new X3dImportException("IndexedFaceSet: Can't create coord indices !!");
        // Fewer than three integers cannot describe a face.
        if ( ct < 3 )
            throw new X3dImportException("IndexedFaceSet : Number of coord indices < 3 !!");



        // Manipulate intvalues to create the face indices corresponding
        // to the triangle (quad) array
        isPureDim = isPureTriaOrQuad( intList, ct );


        // The scan just before this copy has set isPureDim, and primDim when the faces are of one
        // size. The branch below therefore regroups single-size faces with createFaceIndices and
        // splits mixes with createTriaFaceIndices.
        int[]  intValues = new int[ ct ];
        System.arraycopy( intList, 0, intValues, 0, ct );


        int[] inds = null;

        if ( isPureDim ) {
            inds = createFaceIndices( intValues, intValues.length );
        }
        else {
            inds = createTriaFaceIndices( intValues );
        }

        return inds;
    }



    // Parses an index string and returns the corresponding triangle indices.
    private int[] createTriaFaceIndices( final String indicesString,
                                         final String type )
    {
        // Used for normal, color and texture index strings when coordIndex was mixed, so they are
        // split into triangles exactly as coordInds were.
        int[] length    = {indicesString.length() / 4};
        int[] intList  = utils.splitInteger(indicesString,length);
        int  ct = length[0];

        if ( intList == null || intList.length < 1 )
            throw new X3dImportException("IndexedFaceSet: Can't create "+type+" indices !!");
        if ( ct < 3 )
            throw new X3dImportException("IndexedFaceSet : Number of coord indices < 3 !!");


        int[]  intValues = new int[ ct ];
        System.arraycopy( intList, 0, intValues, 0, ct );

        return createTriaFaceIndices( intValues );
    }





    /**
     * Counts the entries of each face including its separator, so a separator at count 4 ends a
     * triangle and at count 5 a quad, while a trailing face without -1 is counted at 3 or 4. Any
     * negative value acts as a separator. It returns false as soon as both sizes are seen, and
     * sets primDim and returns true if only one size is seen. Any other face size throws, e.g. "0
     * 1 -1" or a five-vertex face.
     */
    private boolean isPureTriaOrQuad(final int[] ints, final int length)
    {
        // Run through the indices to check that either the IndexedFaceSet has
        // only triangle OR quad indices.

        boolean  isTria = false;
        boolean  isQuad = false;
        int   numPrim = 0;

        for ( int j = 0; j < length; j ++ ) {

            numPrim ++;

            if ( ints[j] < 0 ) {

                if ( numPrim==4 )
                    isTria = true;
                else if ( numPrim==5 )
                    isQuad = true;
                else
                    throw new X3dImportException("IndexedFaceSet 1 : Neither triangle nor quad indices !!");


                if ( isTria && isQuad )
                    return false;

                numPrim = 0;
            }
        } // end for statement

        if ( numPrim==3 )
            isTria = true;
        else if ( numPrim==4 )
            isQuad = true;
        else if ( numPrim > 0 )
            throw new X3dImportException("IndexedFaceSet 2 : Neither triangle nor quad indices !!");


        if ( isTria && isQuad )
            return false;

        if ( isTria ) {
            primDim = 3;
            return true;
        }
        if ( isQuad ) {
            primDim = 4;
            return true;
        }

        throw new X3dImportException("IndexedFaceSet 3 : Neither triangle nor quad indices !!");
    }








    /**
     * With a known indexArrayLength, utils.splitIntegerStripsInto fills an array of that size,
     * which is returned without regrouping. Otherwise the integers are parsed and regrouped by the
     * current primDim.
     */
    private int[]  createFaceIndicesFromString( final String indicesString,
                                            final int arrayLength,
                                            final String type )
    {
        if ( arrayLength > 0 ) {
            int[] indices = new int[arrayLength];
            utils.splitIntegerStripsInto(indicesString,indices);
            return indices;
        }


        int[] length    = {indicesString.length() / 4};
        int[] intList  = utils.splitInteger(indicesString,length);
        int  ct = length[0];

        if ( intList == null || intList.length < 1 )
            throw new X3dImportException("IndexedFaceSet: Can't create "+type+" indices !!");


        // ct, not intList.length, bounds the regrouping, so only the parsed entries are used.
        return createFaceIndices( intList, ct );
    }









    // Create face (triangle or quad) indices array from an int array of
    // -1 separated indices. Expects purely triangle or purely quad indices
    // depending on primDim.
    private int[] createFaceIndices( final int[] ints, final int length )
    {
        // All integers must be larger or equal 0 and separated by -1

        int[] indices = null;

        int  ct = length;

        // A count below primDim cannot hold one face; e.g. primDim 4 with 3 entries throws.
        if ( ct < primDim )
            throw new X3dImportException("IndexedFaceSet : Number of indices < "+primDim+" !!");



        if ( primDim==3 ) {

            int triaCt = 0;

            // Each triangle takes four entries with its -1, so the count must be a multiple of
            // four, or one short when the final separator is omitted; e.g. 8 or 7 entries both
            // give 2 triangles and 6 indices.
            if ( ct % 4 == 0 )
                triaCt = ct / 4;
            else if ( (ct+1) % 4 == 0 )
                triaCt = (ct+1) / 4;  // The last -1 may be missing
            else
                throw new X3dImportException("IndexedFaceSet : Not purely triangle indices, indices length = "+ct+" !!");


            indices = new int[ triaCt*3 ];

            int  j = 0;
            int  k = 0;

            // Separators are skipped by position, not tested, so the input must be strict runs of
            // three indices plus one separator. When the final -1 is missing, the last j++ just
            // moves j past ct and ends the loop.
            while ( j < ct ) {
                indices[k++] = ints[j++];
                indices[k++] = ints[j++];
                indices[k++] = ints[j++];

                j++; // Jump over -1
            }

        }
        else { // Purely quads indices


            int quadCt = 0;

            // The same rule with five entries per quad: 10 or 9 entries give 2 quads and 8
            // indices.
            if ( ct % 5 == 0 )
                quadCt = ct / 5;
            else if ( (ct+1) % 5 == 0 )
                quadCt = (ct+1) / 5;   // The last -1 may be missing
            else
                throw new X3dImportException("\nIndexedFaceSet : Not purely quad indices, indices length = "+ct+" !!");


            indices = new int[ quadCt*4 ];

            int  k    = 0;
            int  j    = 0;

            while ( j < ct ) {
                indices[k++] = ints[j++];
                indices[k++] = ints[j++];
                indices[k++] = ints[j++];
                indices[k++] = ints[j++];

                j++;  // jump over -1
            }

        }


        return indices;
    }






    // Create array of triangle indices from array of triangle and/or quad indices.
    private int[]  createTriaFaceIndices( final int[] ints )
    {
            // All integers must be larger or equal 0 and separated by -1
            int ct = ints.length;
            if ( ct < 3 )
                throw new X3dImportException("IndexedFaceSet : Number of indices < 3 !!");


            // This is no purely triangle or quad index array !!

            primDim = 3;

            // A quad takes five entries and yields six indices, and a triangle four entries and
            // three, so (ct+1)*6/5 covers an all-quad input with or without its final -1; e.g. ct
            // 9 for two quads gives 12.
            int[] interimInds = new int[ (ct+1)*6/5 ];

            int for_k   = 0;

            // Run through the array to determine whether it is
            // a triangle or quad indices.

            int  j = 0;
            int  numPrim = 0;

            for ( j = 0; j < ct; j ++ ) {

                numPrim ++;

                if ( ints[j] < 0 ) {

                    // The counter includes the separator, so 4 means the three preceding entries
                    // form a triangle and 5 means the four preceding entries form a quad; any
                    // other face size adds nothing.
                    if ( numPrim == 4 ) { // Triangle

                        interimInds[for_k++] = ints[j-3];
                        interimInds[for_k++] = ints[j-2];
                        interimInds[for_k++] = ints[j-1];
                    }
                    else if ( numPrim == 5 ) { // Quad

                        // Quad a b c d is split along the diagonal a-c into (a, c, d) and (a, b,
                        // c), keeping its winding; e.g. 0 1 2 3 -1 yields 0 2 3 0 1 2.
                        interimInds[for_k++] = ints[j-4];
                        interimInds[for_k++] = ints[j-2];
                        interimInds[for_k++] = ints[j-1];

                        interimInds[for_k++] = ints[j-4];
                        interimInds[for_k++] = ints[j-3];
                        interimInds[for_k++] = ints[j-2];
                    }

                    numPrim = 0;
                }
            }

            // Tests if a single primitive is left
            if ( numPrim == 3 ) { // Triangle

                // After the loop j equals ct, so j-3 and j-4 reach the last face when it has no
                // trailing -1.
                interimInds[for_k++] = ints[j-3];
                interimInds[for_k++] = ints[j-2];
                interimInds[for_k++] = ints[j-1];
            }
            else if ( numPrim == 4 ) { // Quad

                interimInds[for_k++] = ints[j-4];
                interimInds[for_k++] = ints[j-2];
                interimInds[for_k++] = ints[j-1];

                interimInds[for_k++] = ints[j-4];
                interimInds[for_k++] = ints[j-3];
                interimInds[for_k++] = ints[j-2];
            }


            // Copy into an array of exact length
            int[] indices = new int[ for_k ];

            for_k = 0;
            int z = indices.length;

            // The left index is evaluated before the right side's for_k++, so each element lands
            // at the position it came from; three copies per step fit, since the length is a
            // multiple of three.
            for( int i = 0; i < z; i+=3 ) {
                indices[ for_k ] = interimInds[ for_k++ ];
                indices[ for_k ] = interimInds[ for_k++ ];
                indices[ for_k ] = interimInds[ for_k++ ];
            }

            return indices;

    } // end createTriaFaceIndices()

}
