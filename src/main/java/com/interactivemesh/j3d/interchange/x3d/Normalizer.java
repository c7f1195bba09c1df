/*
 * Computes per-vertex normals for triangle and quad meshes, triangle strips and triangle fans.
 * Coordinates arrive as float[], double[], FloatBuffer or DoubleBuffer holding consecutive x,y,z
 * triples. Each package-level calculate method first expands strips or fans into plain triangle
 * index lists and computes one unit normal per primitive through the add overloads into the shared
 * primitiveNormals array. It then copies facet normals, averages every primitive around a vertex,
 * or walks neighbouring primitives around each vertex and merges them while the angle between
 * consecutive faces stays below the crease angle. Results land in normals, normalsB and sometimes
 * normalInds, which callers read through the getters after a calculate call and release with
 * dispose. Calls on one instance must not overlap, because the scratch and output fields are
 * overwritten by every call.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deprecation warnings are suppressed for the whole class; here they come from the boxed Integer
 * constructor used when numbering unique normals.
 */
@SuppressWarnings("deprecation")
final class Normalizer {

	/**
	 * Scratch values of the float add overloads: the unnormalised cross product and its length.
	 * length is also reused as a reciprocal by the averaging loops further down, so its value
	 * between calls carries no meaning.
	 */
	private float normalx,normaly,normalz,length;
	/**
	 * Edge vectors from the first corner of the current primitive to its second corner and to its
	 * last corner.
	 */
	private float vec0x=0,vec0y=0,vec0z=0,vec1x=0,vec1y=0,vec1z=0;
	/**
	 * Unit normal per primitive, three floats each, at offset prim*3, filled by add. The
	 * getTriaQuadPrimitiveNormals methods allocate a fresh array on every call and return it, so
	 * arrays already handed to a caller are not overwritten; the facet path uses it as a single
	 * three-float slot.
	 */
	private float[] primitiveNormals = null;

	/**
	 * Double-precision counterparts of the scratch fields, used by the double[] and DoubleBuffer
	 * add overloads so differences and cross products are formed before rounding to float.
	 */
	private double normalxd,normalyd,normalzd,lengthd;
	private double vec0xd=0,vec0yd=0,vec0zd=0,vec1xd=0,vec1yd=0,vec1zd=0;

	/**
	 * Output normals as a float array, three floats per entry; depending on the path, an entry
	 * stands for one input vertex, one corner, or one unique normal addressed through normalInds.
	 */
	private float[] normals = null;

	/**
	 * Output normals as a direct FloatBuffer in native byte order, produced when the coordinates
	 * were a buffer; it is rewound to position 0 and turned into a read-only view when the input
	 * buffer was read-only.
	 */
	private FloatBuffer normalsB = null;

	/**
	 * Per-corner index into the unique normal list, filled by the default indexed path; for
	 * example, normalInds[5]==2 means corner 5 uses floats 6..8 of the normals.
	 */
	private int[] normalInds = null;

	/**
	 * Returns whatever buffer the last buffer-producing calculation left; null before any such
	 * call and after dispose.
	 */
	FloatBuffer getNormalsBuffer() {

		return normalsB;
	}

	float[] getNormalsFloats() {

		return normals;
	}

	/**
	 * Only the default (non-UCIO) indexed quad and triangle path fills these indices with values.
	 */
	int[] getNormalsIndices() {

		return normalInds;
	}

	// releases the computed data for garbage collection
	void dispose() {

		// After this the getters return null until the next calculate call fills the fields again.
		normals = null;
		normalsB = null;
		normalInds = null;
		primitiveNormals = null;
	}

	// non-indexed methods - - - - - - - - - - - - - - - - - - - -

	void calculateQuadTriaNormals( final Object coords, final int coordsCount, final double cA, final int dim ) {

		// coords holds coordsCount vertices as consecutive x,y,z values, and every dim (3 or 4)
		// vertices form one triangle or quad; the result is one normal per input vertex in normals
		// or normalsB. cA is a crease angle in radians, since it is later passed to Math.cos.
		boolean isBuffer = false;
		boolean isReadOnlyBuffer = false;

		if( coords instanceof FloatBuffer || coords instanceof DoubleBuffer ) {

			isBuffer = true;
			isReadOnlyBuffer = ( (Buffer)coords ).isReadOnly();
		}

		// A crease angle of zero or less gives flat shading: every corner receives its own
		// primitive's normal without any neighbour search.
		if( cA <= 0 ) {								                        // facet normals
			calcDefaultQuadTriaVertexNormals( coords, coordsCount, isBuffer, isReadOnlyBuffer, dim );
		} else {									                        // regular creases

			// Vertices with exactly equal positions are welded to consecutive indices starting at
			// 0, so neighbouring primitives can be found through shared indices. Example:
			// triangles A,B,C and C,B,D give indices 0,1,2,2,1,3; the largest index 3 comes back
			// in returnMaxIndex, so rfIndexCount becomes 4.
			final int[] returnMaxIndex = new int[1];
			int[] coordInds = getIndexingForTripleRF( coords, coordsCount, returnMaxIndex );
			final int rfIndexCount = returnMaxIndex[0]+1;
			// The unindexed primitive-normal method below does not count uses per vertex, so the
			// count is gathered here; for the example above it is 1,2,2,1.
			// calcPrimitiveVertexNormals consumes these counts while grouping corners, so the
			// array must be fresh for each call.
			int[] vertPrimCt = new int[rfIndexCount];
			if( dim == 3 ) {
				for( int j=0 ; j<coordsCount ; j+=3 ) {

					vertPrimCt[coordInds[j  ]] += 1;
					vertPrimCt[coordInds[j+1]] += 1;
					vertPrimCt[coordInds[j+2]] += 1;
				}
			} else {
				for( int j=0 ; j<coordsCount ; j+=4 ) {

					vertPrimCt[coordInds[j  ]] += 1;
					vertPrimCt[coordInds[j+1]] += 1;
					vertPrimCt[coordInds[j+2]] += 1;
					vertPrimCt[coordInds[j+3]] += 1;
				}
			}
			// One unit normal per primitive, taken from consecutive groups of dim vertices of the
			// unwelded input.
			final float[] primNormals = getTriaQuadPrimitiveNormalsUnIndexed( coords, coordsCount, dim );
			// Output stays per corner of the unwelded input (coordsCount normals); the welded
			// indices only drive the neighbour search.
			calcPrimitiveVertexNormals( primNormals, coordInds, coordsCount, cA, isBuffer, isReadOnlyBuffer, dim, vertPrimCt );
		}
	}

	void calculateTriaStripNormals( final Object coords, final int coordsCount, final int[] stripVertexCts, final double cA, final boolean withinStrip ) {

		// coordsCount is not consulted here. The vertex count is derived from the coordinates
		// themselves (buffer limit or array length divided by 3), and stripVertexCts gives the
		// vertex count of each consecutive strip. The result is one normal per input vertex,
		// converted back from per-triangle corners by doStripTriaNormals or its buffer variant.
		int normalsLength = 0;
		boolean isBuffer = false;
		boolean isReadOnlyBuffer = false;

		if( coords instanceof FloatBuffer || coords instanceof DoubleBuffer ) {

			isBuffer = true;
			isReadOnlyBuffer = ( (Buffer)coords ).isReadOnly();
			// For buffers the limit, not the capacity or position, defines how many float values
			// count as coordinates.
			normalsLength = ( (Buffer)coords ).limit();
		} else if( coords instanceof float[] ) {
			normalsLength = ( (float[])coords ).length;
		} else if( coords instanceof double[] ) {
			normalsLength = ( (double[])coords ).length;
		}

		float[] vertNormals = (float[])null;
		// A strip of n vertices yields n-2 triangles; for example, strips of 4 and 5 vertices give
		// 9-4 = 5 triangles.
		final int primCount = triaCtOfFanStrip( stripVertexCts );
		// Sized as triangle count times three. This covers every vertex index when the strip
		// counts add up to the vertex count and each strip has at least three vertices; for
		// example, 5 triangles give 15 slots for 9 vertices.
		int[] vertPrimCt = new int[primCount*3];
		if( withinStrip ) {

			// With withinStrip set, equal positions are welded only inside the same strip, and
			// every vertex normal is the plain average of all its triangles, so cA has no effect
			// on this branch.
			final int[] coordIndsStrip = getIndexingForTripleFanStrip( coords, normalsLength/3, stripVertexCts );
			final int[] coordInds = unStrippedTriangleIndices( primCount, stripVertexCts, coordIndsStrip );
			final float[] triaNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, 3, vertPrimCt );
			// Returns nine floats per triangle, one normal per triangle corner in unstripped
			// order.
			vertNormals = calcDefaultFanStripVertexNormals( triaNormals, coordInds, vertPrimCt );
		} else {

			// One pseudo-strip spanning all vertices makes the welding global, so strips that
			// touch each other share vertices; triangle assembly below still uses the real strip
			// lengths.
			final int[] singleStripFake = { normalsLength/3 };
			final int[] coordIndsStrip = getIndexingForTripleFanStrip( coords, normalsLength/3, singleStripFake );
			final int[] coordInds = unStrippedTriangleIndices( primCount, stripVertexCts, coordIndsStrip );
			final float[] triaNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, 3, vertPrimCt );
			// Crease smoothing writes per-corner normals into the normals field as a float array
			// even for buffer input; the conversion below then produces the requested form.
			calcPrimitiveVertexNormals( triaNormals, coordInds, primCount*3, cA, false, false, 3, vertPrimCt );
			// This per-corner array is read before doStripTriaNormals replaces the field with the
			// per-vertex result.
			vertNormals = normals;
		}

		// Both conversions turn per-corner triangle normals back into one normal per strip vertex.
		if( isBuffer ) {
			doStripTriaNormalsBuffer( vertNormals, stripVertexCts, normalsLength, isReadOnlyBuffer );
		} else {
			doStripTriaNormals( vertNormals, stripVertexCts, normalsLength );
		}
	}

	private void doStripTriaNormalsBuffer( final float[] vertNormals, final int[] stripVertexCts, final int normalsLength, final boolean isReadOnly ) {

		// Direct allocation in native byte order, four bytes per float, sized to the same float
		// count as the coordinates.
		normalsB = ByteBuffer.allocateDirect(normalsLength*4).order( ByteOrder.nativeOrder() ).asFloatBuffer();

		int kTN = 0;
		int j, zz;
		final int z = stripVertexCts.length;
		// For each strip, the first triangle supplies the normals of the strip's first three
		// vertices; each later vertex takes the corner of the triangle that introduced it.
		for( int i=0 ; i<z ; i++ ) {

			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			// In unstripped odd triangles the new vertex is corner 1, and in even ones it is
			// corner 2, so the reader alternates. Trace from kTN 9 (start of triangle 1, odd): +3
			// reads corner 1 at 12 and leaves 15; the next +9 reads triangle 2's corner 2 at 24
			// and leaves 27, the start of triangle 3.
			boolean stride3 = false;
			for( j=3, zz=stripVertexCts[i] ; j<zz ; j++ ) {

				if( stride3 ) {
					kTN += 9;
					stride3 = false;
				} else {
					kTN += 3;
					stride3 = true;
				}

				normalsB.put( vertNormals[kTN++] );
				normalsB.put( vertNormals[kTN++] );
				normalsB.put( vertNormals[kTN++] );
			}
			// When a strip ends right after an odd triangle's corner 1 was read, three floats of
			// that triangle remain; skipping them puts kTN on the next strip's first triangle.
			if( stride3 ) kTN += 3;
		}

		// Relative puts left the position at the end, so the buffer is rewound before callers read
		// it; the read-only view matches the input's access mode.
		normalsB.position( 0 );
		normalsB.limit( normalsB.capacity() );
		if( isReadOnly ) {
			normalsB = normalsB.asReadOnlyBuffer();
		}
	}

	private void doStripTriaNormals( final float[] vertNormals, final int[] stripVertexCts, final int normalsLength ) {

		// Array counterpart of doStripTriaNormalsBuffer, using the same alternating corner walk
		// and writing into a new array that replaces normals.
		normals = new float[normalsLength];

		int kSN = 0;
		int kTN = 0;
		int j, zz;
		final int z = stripVertexCts.length;
		for( int i=0 ; i<z ; i++ ) {

			normals[kSN++] = vertNormals[kTN++];
			normals[kSN++] = vertNormals[kTN++];
			normals[kSN++] = vertNormals[kTN++];
			normals[kSN++] = vertNormals[kTN++];
			normals[kSN++] = vertNormals[kTN++];
			normals[kSN++] = vertNormals[kTN++];
			normals[kSN++] = vertNormals[kTN++];
			normals[kSN++] = vertNormals[kTN++];
			normals[kSN++] = vertNormals[kTN++];
			boolean stride3 = false;
			for( j=3, zz=stripVertexCts[i] ; j<zz ; j++ ) {

				if( stride3 ) {
					kTN += 9;
					stride3 = false;
				} else {
					kTN += 3;
					stride3 = true;
				}

				normals[kSN++] = vertNormals[kTN++];
				normals[kSN++] = vertNormals[kTN++];
				normals[kSN++] = vertNormals[kTN++];
			}
			if( stride3 ) kTN += 3;
		}
	}

	void calculateTriaFanNormals( final Object coords, final int coordsCount, final int[] fanVertexCts, final double cA, final boolean withinFan ) {

		// Works like calculateTriaStripNormals, but for fans. fanVertexCts gives the vertex count
		// of each fan, whose first vertex is the centre shared by all its triangles. withinFan
		// chooses per-fan welding with plain averaging, or global welding with crease smoothing by
		// cA.
		int normalsLength = 0;
		boolean isBuffer = false;
		boolean isReadOnlyBuffer = false;

		if( coords instanceof FloatBuffer || coords instanceof DoubleBuffer ) {

			isBuffer = true;
			isReadOnlyBuffer = ( (Buffer)coords ).isReadOnly();
			normalsLength = ( (Buffer)coords ).limit();
		} else if( coords instanceof float[] ) {
			normalsLength = ( (float[])coords ).length;
		} else if( coords instanceof double[] ) {
			normalsLength = ( (double[])coords ).length;
		}

		float[] vertNormals = (float[])null;
		final int primCount = triaCtOfFanStrip( fanVertexCts );
		int[] vertPrimCt = new int[primCount*3];
		if( withinFan ) {

			final int[] coordIndsFan = getIndexingForTripleFanStrip( coords, normalsLength/3, fanVertexCts );
			final int[] coordInds = unFanedTriangleIndices( primCount, fanVertexCts, coordIndsFan );
			final float[] triaNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, 3, vertPrimCt );
			vertNormals = calcDefaultFanStripVertexNormals( triaNormals, coordInds, vertPrimCt );
		} else {

			// One pseudo-fan covering all vertices only affects welding; unFanedTriangleIndices
			// still cuts triangles by the real fan lengths.
			final int[] singleFanFake = { normalsLength/3 };
			final int[] coordIndsFan = getIndexingForTripleFanStrip( coords, normalsLength/3, singleFanFake );
			final int[] coordInds = unFanedTriangleIndices( primCount, fanVertexCts, coordIndsFan );
			final float[] triaNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, 3, vertPrimCt );
			calcPrimitiveVertexNormals( triaNormals, coordInds, primCount*3, cA, false, false, 3, vertPrimCt );
			vertNormals = normals;
		}

		if( isBuffer ) {
			doFanTriaNormalsBuffer( vertNormals, fanVertexCts, normalsLength, isReadOnlyBuffer );
		} else {
			doFanTriaNormals( vertNormals, fanVertexCts, normalsLength );
		}
	}

	private void doFanTriaNormalsBuffer( final float[] vertNormals, final int[] fanVertexCts, final int normalsLength, final boolean isReadOnly ) {

		// Allocation and final rewinding match the strip variant; only the corner walk differs.
		normalsB = ByteBuffer.allocateDirect(normalsLength*4).order( ByteOrder.nativeOrder() ).asFloatBuffer();

		int kTN = 0;
		int j, zz;
		final int z = fanVertexCts.length;
		for( int i=0 ; i<z ; i++ ) {

			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			normalsB.put( vertNormals[kTN++] );
			for( j=3, zz=fanVertexCts[i] ; j<zz ; j++ ) {

				// In every unfanned triangle the new vertex is corner 2, six floats after the
				// triangle's start. Example: kTN 9 becomes 15, the corner-2 normal of triangle 1
				// is read, and kTN ends at 18, the start of triangle 2. The fan centre keeps the
				// normal of its corner in the fan's first triangle.
				kTN += 6;

				normalsB.put( vertNormals[kTN++] );
				normalsB.put( vertNormals[kTN++] );
				normalsB.put( vertNormals[kTN++] );
			}
		}

		normalsB.position( 0 );
		normalsB.limit( normalsB.capacity() );
		if( isReadOnly ) {
			normalsB = normalsB.asReadOnlyBuffer();
		}
	}

	private void doFanTriaNormals( final float[] vertNormals, final int[] fanVertexCts, final int normalsLength ) {

		// Array counterpart of doFanTriaNormalsBuffer, with the same six-float skip per later
		// vertex.
		normals = new float[normalsLength];

		int kFN = 0;
		int kTN = 0;
		int j, zz;
		final int z = fanVertexCts.length;
		for( int i=0 ; i<z ; i++ ) {

			normals[kFN++] = vertNormals[kTN++];
			normals[kFN++] = vertNormals[kTN++];
			normals[kFN++] = vertNormals[kTN++];
			normals[kFN++] = vertNormals[kTN++];
			normals[kFN++] = vertNormals[kTN++];
			normals[kFN++] = vertNormals[kTN++];
			normals[kFN++] = vertNormals[kTN++];
			normals[kFN++] = vertNormals[kTN++];
			normals[kFN++] = vertNormals[kTN++];
			for( j=3, zz=fanVertexCts[i] ; j<zz ; j++ ) {

				kTN += 6;

				normals[kFN++] = vertNormals[kTN++];
				normals[kFN++] = vertNormals[kTN++];
				normals[kFN++] = vertNormals[kTN++];
			}
		}
	}




	// indexed methods - - - - - - - - - - - - - - - - - - - -

	// quads and triangles
	void calculateIndexedQuadTriaNormals( final Object coords, final int coordsCount, final int[] coordInds, final double cA, final int dim, final boolean isUCIO ) {

		// coordInds lists dim indices per triangle or quad into coords, which holds coordsCount
		// vertices. isUCIO selects output of one normal per coordinate, addressed by the caller's
		// own indices; otherwise a list of unique normals is produced, plus normalInds per corner.
		boolean isBuffer = false;
		boolean isReadOnlyBuffer = false;

		if( coords instanceof FloatBuffer || coords instanceof DoubleBuffer ) {

			isBuffer = true;
			isReadOnlyBuffer = ( (Buffer)coords ).isReadOnly();
		}

		if( isUCIO ) {						// Use Creator's Indexing Only

			if( cA < 0. ) {					// no crease angle: average over all primitives of a vertex

				final int[] vertPrimCt = new int[coordsCount];
				final float[] primNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, dim, vertPrimCt );
				calcUcioIndexedVertexNormals( isBuffer, isReadOnlyBuffer, primNormals, coordInds, dim, vertPrimCt );
			} else {						// must gather creases

				// Coordinates with equal positions are mapped to the first index seen with that
				// position, so faces meeting at duplicated coordinates still find each other;
				// normals are nevertheless written at the caller's original indices.
				final int[] coordIndsRF = getRFIndicesForIndexedTriples( coords, coordInds );
				final int[] vertPrimCtRF = new int[coordsCount];
				final float[] primNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordIndsRF, dim, vertPrimCtRF );
				calcUcioCaIndexedVertexNormals( isBuffer, isReadOnlyBuffer, primNormals, coordInds, coordIndsRF, coordsCount, cA, dim, vertPrimCtRF );
			}
		} else {							// default behaviour

			// Crease smoothing here runs on the caller's indices without welding, so faces that
			// use different coordinate indices at the same position are never merged.
			final int[] vertPrimCt = new int[coordsCount];
			final float[] primNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, dim, vertPrimCt );
			calcPrimitiveIndexedVertexNormals( isBuffer, isReadOnlyBuffer, primNormals, coordInds, cA, dim, vertPrimCt );
		}
	}

	// quads and triangles
	void calculateQuadTriaDeindexedNormals( final Object coords, final int coordsCount, final int[] coordInds, final double cA, final int dim ) {

		// Indexed input with per-corner output: every entry of coordInds gets its own normal,
		// smoothed by cA across faces that share coordinate indices; the per-vertex counts come
		// from the primitive-normal call.
		final int[] vertPrimCt = new int[coordsCount];
		final float[] primNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, dim, vertPrimCt );

		boolean isBuffer = false;
		boolean isReadOnlyBuffer = false;

		if( coords instanceof FloatBuffer || coords instanceof DoubleBuffer ) {

			isBuffer = true;
			isReadOnlyBuffer = ( (Buffer)coords ).isReadOnly();
		}

		calcPrimitiveVertexNormals( primNormals, coordInds, coordInds.length, cA, isBuffer, isReadOnlyBuffer, dim, vertPrimCt );
	}

	void calculateIndexedTriaStripNormals( final Object coords, final int coordsCount, final int[] coordIndsStrip, final int[] stripIndexCts, final double cA ) {

		// Strip indices are expanded into a plain triangle index list first; the output is always
		// one normal per coordinate, as in the isUCIO mode of the quad and triangle variant.
		final int primCount = triaCtOfFanStrip( stripIndexCts );
		int[] coordInds = unStrippedTriangleIndices( primCount, stripIndexCts, coordIndsStrip );

		boolean isBuffer = false;
		boolean isReadOnlyBuffer = false;

		if( coords instanceof FloatBuffer || coords instanceof DoubleBuffer ) {

			isBuffer = true;
			isReadOnlyBuffer = ( (Buffer)coords ).isReadOnly();
		}

		// A negative crease angle averages all triangles around a coordinate; zero or more welds
		// equal positions and applies the crease walk.
		if( cA < 0. ) {

			final int[] vertPrimCt = new int[coordsCount];
			final float[] primNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, 3, vertPrimCt );
			calcUcioIndexedVertexNormals( isBuffer, isReadOnlyBuffer, primNormals, coordInds, 3, vertPrimCt );
		} else {

			final int[] coordIndsRF = getRFIndicesForIndexedTriples( coords, coordInds );
			final int[] vertPrimCtRF = new int[coordsCount];
			final float[] primNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordIndsRF, 3, vertPrimCtRF );
			calcUcioCaIndexedVertexNormals( isBuffer, isReadOnlyBuffer, primNormals, coordInds, coordIndsRF, coordsCount, cA, 3, vertPrimCtRF );
		}
	}

	void calculateIndexedTriaFanNormals( final Object coords, final int coordsCount, final int[] coordIndsFan, final int[] fanIndexCts, final double cA ) {

		// Same flow as the indexed strip variant, except that each fan's first index is the centre
		// of all its triangles.
		final int primCount = triaCtOfFanStrip( fanIndexCts );
		int[] coordInds = unFanedTriangleIndices( primCount, fanIndexCts, coordIndsFan );

		boolean isBuffer = false;
		boolean isReadOnlyBuffer = false;

		if( coords instanceof FloatBuffer || coords instanceof DoubleBuffer ) {

			isBuffer = true;
			isReadOnlyBuffer = ( (Buffer)coords ).isReadOnly();
		}

		if( cA < 0. ) {

			final int[] vertPrimCt = new int[coordsCount];
			final float[] triaNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordInds, 3, vertPrimCt );
			calcUcioIndexedVertexNormals( isBuffer, isReadOnlyBuffer, triaNormals, coordInds, 3, vertPrimCt );
		} else {

			final int[] coordIndsRF = getRFIndicesForIndexedTriples( coords, coordInds );
			final int[] vertPrimCtRF = new int[coordsCount];
			final float[] primNormals = getTriaQuadPrimitiveNormalsIndexed( coords, coordIndsRF, 3, vertPrimCtRF );
			calcUcioCaIndexedVertexNormals( isBuffer, isReadOnlyBuffer, primNormals, coordInds, coordIndsRF, coordsCount, cA, 3, vertPrimCtRF );
		}
	}

	// indices usage - - - - - - - - - - - - - - - - - - - -

	private void calcUcioIndexedVertexNormals( final boolean isBuffer, final boolean isReadOnlyBuffer, final float[] primNormals, final int[] coordInds, final int primDim, final int[] vertPrimCt ) {

		// vertPrimCt already holds per-vertex primitive counts from the primitive-normal call; its
		// length is the coordinate count and therefore the number of output normals.
		final int vertsCount = vertPrimCt.length;

		if( isBuffer ) {
			// Coordinates not used by any primitive keep a zero normal, because both the fresh
			// array and the newly allocated direct buffer start with all elements at zero.
			normalsB = ByteBuffer.allocateDirect(vertsCount*3*4).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		} else {
			normals = new float[vertsCount*3];
		}

		float averageNormalx, averageNormaly, averageNormalz;
		averageNormalx = averageNormaly = averageNormalz = 0.0f;
		float length = 0.0f;
		int j;
		int prim3 = 0;

		// primitives of each vertex
		final int[][] vertPrims = vertexPrimitives( coordInds, vertPrimCt, primDim );

		// Sums the unit normals of all primitives touching vertex i and normalises the sum; for
		// example, (0,0,1) and (1,0,0) give (0.707,0,0.707). A sum of zero length is written as
		// zero.
		for( int i=0 ; i<vertsCount ; i++ ) {

			final int[] prims = vertPrims[i];
			int prim = -1;
			int primsLength = 0;
			if( prims != null && ( (primsLength = prims.length) >= 1 ) && ( (prim = prims[0]) >= 0 ) ) {

				prim3 = prim*3;
				averageNormalx=primNormals[prim3  ];
				averageNormaly=primNormals[prim3+1];
				averageNormalz=primNormals[prim3+2];

				for( j=1 ; j<primsLength ; j++ ) {

					prim3 = prims[j]*3;

					averageNormalx += primNormals[prim3  ];
					averageNormaly += primNormals[prim3+1];
					averageNormalz += primNormals[prim3+2];
				}

				length = (float)Math.sqrt( (double)(averageNormalx*averageNormalx + averageNormaly*averageNormaly + averageNormalz*averageNormalz) );

				if( length != 0.0f ) {

					length = 1.0f/length;
					averageNormalx *= length;
					averageNormaly *= length;
					averageNormalz *= length;
				}

				// Absolute positioning skips over unused vertices without writing them; the rewind
				// after the loop resets the position.
				if( isBuffer ) {

					normalsB.position( i*3 );
					normalsB.put( averageNormalx );
					normalsB.put( averageNormaly );
					normalsB.put( averageNormalz );
				} else {

					int normalIndex = i*3;
					normals[normalIndex  ] = averageNormalx;
					normals[normalIndex+1] = averageNormaly;
					normals[normalIndex+2] = averageNormalz;
				}
			}
		}

		if( isBuffer ) {

			normalsB.position( 0 );
			normalsB.limit( normalsB.capacity() );
			if( isReadOnlyBuffer ) {
				normalsB = normalsB.asReadOnlyBuffer();
			}
		}
	}

	private void calcUcioCaIndexedVertexNormals( final boolean isBuffer, final boolean isReadOnlyBuffer, final float[] primNormals, final int[] ucioCoordInds, final int[] coordIndsRF, final int normalCt, final double cA, final int primDim, final int[] vertPrimCt ) {

		// Output holds one normal per caller coordinate (normalCt entries), but topology comes
		// from coordIndsRF, in which duplicate positions share one index. Each smoothing group's
		// normal is written at the caller's index of every corner in that group.
		if( isBuffer ) {
			normalsB = ByteBuffer.allocateDirect(normalCt*3*4).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		} else {
			normals = new float[normalCt*3];
		}

		// Two faces are merged when the dot product of their unit normals exceeds this cosine.
		// Example: cA 0.5 gives 0.8776, so faces 20 degrees apart (dot 0.940) merge and faces 30
		// degrees apart (dot 0.866) do not.
		final float cosCreaseAngle = (float)Math.cos( cA );

		final int indsCount = coordIndsRF.length;
		normalInds = new int[indsCount];

		final List<Integer> primsLessCa = new ArrayList<Integer>(100);
		List<Integer> ucioVertexIndices = new ArrayList<Integer>();

		Triplef ucioAverageNormal = null;
		float sTx=0.0f, sTy=0.0f, sTz=0.0f;
		float lTx=0.0f, lTy=0.0f, lTz=0.0f;
		float nTx=0.0f, nTy=0.0f, nTz=0.0f;

		// Working arrays sized for fifty corners per vertex; they are reused across vertices and
		// grow when a vertex has more.
		int defaultVertCt = 50;
		int[] vertIndis = new int[defaultVertCt];
		int[] vertPrims = new int[defaultVertCt];
		int[] leftInds = new int[defaultVertCt];
		int[] rightInds = new int[defaultVertCt];
		int[] leftPrims = new int[defaultVertCt];
		int[] rightPrims = new int[defaultVertCt];

		// For each welded vertex, lists the composite positions in coordIndsRF where it occurs,
		// that is, primitive*dim plus corner number; this also consumes vertPrimCt.
		final int[][] vertIndices = vertexIndices( coordIndsRF, vertPrimCt, primDim );

		int ind, modInd, primInd;
		int p, prim, prim3;		// primitives and primitive vertex indices variables
		int rInd, lInd;
		boolean smooth = false;
		float cosAngle = 0.0f;

		for( int vertInd=0, z=vertPrimCt.length ; vertInd<z ; vertInd++ ) {

			final int[] vertInds = vertIndices[vertInd];

			// default correct behaviour: these primitives should be consistent and connected
			// warning: duplicated vertices and isolated primitives may produce bad results
			int primCt = 0;
			if( vertInds != null && ( (primCt = vertInds.length) >= 1 ) ) {

				if( vertIndis.length < primCt ) {

					vertIndis = new int[primCt];
					vertPrims = new int[primCt];
					leftInds = new int[primCt];
					rightInds = new int[primCt];
					leftPrims = new int[primCt];
					rightPrims = new int[primCt];
				}

				Arrays.fill( leftPrims, -2 );	// primitive index may be 0, -2 means no neighbour found
				Arrays.fill( rightPrims, -2 );	// primitive index may be 0, -2 means no neighbour found

				// For each corner around the current vertex, the previous and next vertex of its
				// primitive are recorded in cyclic order; for example, triangle corner 0 at
				// position 6 takes its left vertex from position 8 and its right vertex from
				// position 7.
				if( primDim == 3 ) {

					for( int i=0 ; i<primCt ; i++ ) {	// fills left and right vertices of primitives (t-1 & t+1) that surround current vertex (i)

						ind = vertInds[i];
						vertIndis[i] = ind;							// composite index: prim*3+vertExpr for triangles; prim*4+vertExpr for quads
						primInd = ind / 3;
						vertPrims[i] = primInd;
						modInd = ind % 3;

						if( modInd == 0 ) {

							leftInds[i] = coordIndsRF[ind+2];
							rightInds[i] = coordIndsRF[ind+1];
						} else if( modInd == 1 ) {

							leftInds[i] = coordIndsRF[ind-1];
							rightInds[i] = coordIndsRF[ind+1];
						} else if( modInd == 2 ) {

							leftInds[i] = coordIndsRF[ind-1];
							rightInds[i] = coordIndsRF[ind-2];
						}
					}
				} else {

					for( int i=0 ; i<primCt ; i++ ) {	// fills left and right vertices of primitives (t-1 & t+1) that surround current vertex (i)

						ind = vertInds[i];
						vertIndis[i] = ind;							// composite index: prim*3+vertExpr for triangles; prim*4+vertExpr for quads
						primInd = ind / 4;
						vertPrims[i] = primInd;
						modInd = ind % 4;

						if( modInd == 0 ) {

							leftInds[i] = coordIndsRF[ind+3];
							rightInds[i] = coordIndsRF[ind+1];
						} else if( modInd == 1 ) {

							leftInds[i] = coordIndsRF[ind-1];
							rightInds[i] = coordIndsRF[ind+1];
						} else if( modInd == 2 ) {

							leftInds[i] = coordIndsRF[ind-1];
							rightInds[i] = coordIndsRF[ind+1];
						} else if( modInd == 3 ) {

							leftInds[i] = coordIndsRF[ind-1];
							rightInds[i] = coordIndsRF[ind-3];
						}
					}
				}

				// Two corners are neighbours when the right vertex of one equals the left vertex
				// of the other, meaning their primitives share the edge from the current vertex to
				// that vertex with opposite edge directions. rightPrims and leftPrims hold
				// positions in these local arrays, not primitive numbers.
				for( int i=0 ; i<primCt ; i++ ) {	// builds left and right primitives by searching vertices of primitives at t-1 and t+1

					if( rightPrims[i] < 0 ) {

						rInd = rightInds[i];

						for( int j=i+1 ; j<primCt ; j++ ) {

							if( rInd == leftInds[j] ) {

								rightPrims[i] = j;
								leftPrims[j] = i;
								break;
							}
						}
					}

					if( leftPrims[i] < 0 ) {

						lInd = leftInds[i];

						for( int j=i+1 ; j<primCt ; j++ ) {

							if( lInd == rightInds[j] ) {

								leftPrims[i] = j;
								rightPrims[j] = i;
								break;
							}
						}
					}
				}

				// Each corner not yet used starts a smoothing group. The walk goes right and then
				// left through neighbours and stops at a crease, at a missing neighbour, or at an
				// already used corner, which closes a full ring. Used entries are marked -2 in
				// vertPrims.
				for( int i=0 ; i<primCt ; i++ ) {

					if( vertPrims[i] >= 0 ) {

						prim = vertPrims[i];
						prim3 = prim*3;
						vertPrims[i] = -2;

						sTx = primNormals[prim3  ];
						sTy = primNormals[prim3+1];
						sTz = primNormals[prim3+2];
						// The running sum starts from the starting face's unit normal; Triplef
						// accumulates it and normalises it in place.
						ucioAverageNormal = new Triplef(sTx, sTy, sTz);

						primsLessCa.clear();
						primsLessCa.add( vertIndis[i] );

						// Holds the first right and first left neighbour; rlPrimsA pairs each
						// direction with the table used to continue walking in it.
						int[] prims = { rightPrims[i], leftPrims[i] };
						int nPrim;
						Object[] rlPrimsA = { rightPrims, leftPrims };
						int[] rlPrims;

						for( p=0 ; p<2 ; p++ ) {

							nPrim = prims[p];
							if( nPrim >= 0 ) {

								rlPrims = (int[])rlPrimsA[p];

								lTx = sTx;
								lTy = sTy;
								lTz = sTz;

								while( nPrim >= 0 ) {

									prim = vertPrims[nPrim];
									if( prim < 0 ) break;

									prim3 = prim*3;
									nTx = primNormals[prim3  ];
									nTy = primNormals[prim3+1];
									nTz = primNormals[prim3+2];

									// Comparing with the last accepted face rather than the first
									// lets smoothing follow gradual curvature across many faces
									// whose total turn exceeds cA.
									cosAngle = nTx*lTx + nTy*lTy + nTz*lTz;

									smooth = (cosAngle > cosCreaseAngle);

									if( smooth ) {

										vertPrims[nPrim] = -2;

										primsLessCa.add( vertIndis[nPrim] );

										ucioAverageNormal.add( nTx, nTy, nTz );

										lTx = nTx;
										lTy = nTy;
										lTz = nTz;
									} else break;

									nPrim = rlPrims[nPrim];
								}
							}
						}

						ucioAverageNormal.normalize();

						ucioVertexIndices.clear();
						int zz = primsLessCa.size();
						for( int j=0 ; j<zz ; j++ ) {

							int ucioVertIndex = ucioCoordInds[primsLessCa.get( j )];
							// A coordinate appearing at several corners of one group is written
							// once; a coordinate reached by several groups keeps the normal of the
							// group processed last.
							if( !ucioVertexIndices.contains( ucioVertIndex ) ) {

								ucioVertexIndices.add( ucioVertIndex );

								if( isBuffer ) {

									normalsB.position( ucioVertIndex*3 );
									normalsB.put( ucioAverageNormal.x );
									normalsB.put( ucioAverageNormal.y );
									normalsB.put( ucioAverageNormal.z );
								} else {

									int normalIndex = ucioVertIndex*3;
									normals[normalIndex  ] = ucioAverageNormal.x;
									normals[normalIndex+1] = ucioAverageNormal.y;
									normals[normalIndex+2] = ucioAverageNormal.z;
								}
							}
						}
					}
				}
			}
		}

		if( isBuffer ) {

			normalsB.position( 0 );
			normalsB.limit( normalsB.capacity() );
			if( isReadOnlyBuffer ) {
				normalsB = normalsB.asReadOnlyBuffer();
			}
		}
	}

	/**
	 * Produces deduplicated output: each smoothing group's unit normal is looked up in a hash map
	 * keyed by exact float values, equal normals share one slot, and normalInds maps each corner
	 * of coordInds to its slot. Example: an indexed cube of 8 coordinates and 6 quads with a small
	 * crease angle yields 24 corners, 6 distinct normals and 18 floats.
	 */
	private void calcPrimitiveIndexedVertexNormals( final boolean isBuffer, final boolean isReadOnlyBuffer, final float[] primNormals, final int[] coordInds, final double cA, final int primDim, final int[] vertPrimCt ) {

		final int indsCount = coordInds.length;
		normalInds = new int[indsCount];

		final int mapCap = (int)(vertPrimCt.length * 1.5f) ;
		final HashMap<Triplef,Integer> normalMap = new HashMap<Triplef,Integer>( mapCap, 1.f );
		Triplef averageNormal = null;
		Integer normalIndex = Integer.valueOf(0);
		final float cosCreaseAngle = (float)Math.cos( cA );

		final List<Integer> primsLessCa = new ArrayList<Integer>(100);

		float sTx=0.0f, sTy=0.0f, sTz=0.0f;
		float lTx=0.0f, lTy=0.0f, lTz=0.0f;
		float nTx=0.0f, nTy=0.0f, nTz=0.0f;

		int defaultVertCt = 50;
		int[] vertIndis = new int[defaultVertCt];
		int[] vertPrims = new int[defaultVertCt];
		int[] leftInds = new int[defaultVertCt];
		int[] rightInds = new int[defaultVertCt];
		int[] leftPrims = new int[defaultVertCt];
		int[] rightPrims = new int[defaultVertCt];

		// Grouping consumes the counts in vertPrimCt, leaving them at zero.
		final int[][] vertIndices = vertexIndices( coordInds, vertPrimCt, primDim );

		for( int vertInd=0, z=vertPrimCt.length ; vertInd<z ; vertInd++ ) {

			final int[] vertInds = vertIndices[vertInd];

			// default correct behaviour: these primitives should be consistent and connected
			// warning: duplicated vertices and isolated primitives may produce bad results
			int vertCt = 0;
			if( vertInds != null && ( (vertCt = vertInds.length) >= 1 ) ) {

				if( vertIndis.length < vertCt ) {

					vertIndis = new int[vertCt];
					vertPrims = new int[vertCt];
					leftInds = new int[vertCt];
					rightInds = new int[vertCt];
					leftPrims = new int[vertCt];
					rightPrims = new int[vertCt];
				}

				Arrays.fill( leftPrims, -2 );	// primitive index may be 0, -2 means no neighbour found
				Arrays.fill( rightPrims, -2 );	// primitive index may be 0, -2 means no neighbour found

				int ind, modInd, primInd;
				if( primDim == 3 ) {

					for( int i=0 ; i<vertCt ; i++ ) {	// fills left and right vertices of primitives (t-1 & t+1) that surround current vertex (i)

						ind = vertInds[i];
						vertIndis[i] = ind;							// composite index: prim*3+vertExpr for triangles; prim*4+vertExpr for quads
						primInd = ind / 3;
						vertPrims[i] = primInd;
						modInd = ind % 3;

						if( modInd == 0 ) {

							leftInds[i] = coordInds[ind+2];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 1 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 2 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind-2];
						}
					}
				} else {

					for( int i=0 ; i<vertCt ; i++ ) {	// fills left and right vertices of primitives (t-1 & t+1) that surround current vertex (i)

						ind = vertInds[i];
						vertIndis[i] = ind;							// composite index: prim*3+vertExpr for triangles; prim*4+vertExpr for quads
						primInd = ind / 4;
						vertPrims[i] = primInd;
						modInd = ind % 4;

						if( modInd == 0 ) {

							leftInds[i] = coordInds[ind+3];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 1 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 2 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 3 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind-3];
						}
					}
				}

				int rInd, lInd;
				for( int i=0 ; i<vertCt ; i++ ) {	// builds left and right primitives by searching vertices of primitives at t-1 and t+1

					if( rightPrims[i] < 0 ) {

						rInd = rightInds[i];

						for( int j=i+1 ; j<vertCt ; j++ ) {

							if( rInd == leftInds[j] ) {

								rightPrims[i] = j;
								leftPrims[j] = i;
								break;
							}
						}
					}

					if( leftPrims[i] < 0  	) {

						lInd = leftInds[i];

						for( int j=i+1 ; j<vertCt ; j++ ) {

							if( lInd == rightInds[j] ) {

								leftPrims[i] = j;
								rightPrims[j] = i;
								break;
							}
						}
					}
				}

				int prim, prim3;
				int p;
				float cosAngle = 0.0f;
				boolean smooth = false;

				// Same crease walk as in calcUcioCaIndexedVertexNormals, here over the caller's
				// indices without welding.
				for( int i=0 ; i<vertCt ; i++ ) {

					if( vertPrims[i] >= 0 ) {

						prim = vertPrims[i];
						prim3 = prim*3;
						vertPrims[i] = -2;

						sTx = primNormals[prim3  ];
						sTy = primNormals[prim3+1];
						sTz = primNormals[prim3+2];
						averageNormal = new Triplef(sTx, sTy, sTz);

						primsLessCa.clear();
						primsLessCa.add( vertIndis[i] );

						int[] prims = { rightPrims[i], leftPrims[i] };
						int nPrim;
						Object[] rlPrimsA = { rightPrims, leftPrims };
						int[] rlPrims;

						for( p=0 ; p<2 ; p++ ) {

							nPrim = prims[p];
							if( nPrim >= 0 ) {

								rlPrims = (int[])rlPrimsA[p];

								lTx = sTx;
								lTy = sTy;
								lTz = sTz;

								while( nPrim >= 0 ) {

									prim = vertPrims[nPrim];
									if( prim < 0 ) break;

									prim3 = prim*3;
									nTx = primNormals[prim3  ];
									nTy = primNormals[prim3+1];
									nTz = primNormals[prim3+2];

									cosAngle = nTx*lTx + nTy*lTy + nTz*lTz;

									smooth = (cosAngle > cosCreaseAngle);

									if( smooth ) {

										vertPrims[nPrim] = -2;

										primsLessCa.add( vertIndis[nPrim] );

										averageNormal.add( nTx, nTy, nTz );

										lTx = nTx;
										lTy = nTy;
										lTz = nTz;
									} else break;

									nPrim = rlPrims[nPrim];
								}
							}
						}

						// The key is normalised before it goes into the map and is not changed
						// afterwards, which keeps its hash stable; each group builds a new
						// Triplef.
						averageNormal.normalize();
						normalIndex = normalMap.get( averageNormal );

						if( normalIndex == null ) {

							// Slots are numbered in order of first appearance, so slot numbers run
							// densely from 0 to the map size minus one.
							normalIndex = new Integer( normalMap.size() );
							normalMap.put( averageNormal, normalIndex );
						}

						int normInd = normalIndex.intValue();
						int zz = primsLessCa.size();
						for( int j=0 ; j<zz ; j++ ) {

							normalInds[primsLessCa.get( j )] = normInd;
						}
					}
				}
			}
		}

		final Set<Map.Entry<Triplef,Integer>> entrySet = normalMap.entrySet();
		Map.Entry<Triplef,Integer> entry;
		Iterator<Map.Entry<Triplef,Integer>> entryIterator = entrySet.iterator();

		// Map iteration order is arbitrary, so every normal is written at its own slot offset
		// rather than appended.
		if( isBuffer ) {

			normalsB = ByteBuffer.allocateDirect(normalMap.size()*3*4).order( ByteOrder.nativeOrder() ).asFloatBuffer();

			while( entryIterator.hasNext() ) {

				entry = entryIterator.next();
				averageNormal = entry.getKey();
				normalsB.position( entry.getValue().intValue()*3 );

				normalsB.put( averageNormal.x );
				normalsB.put( averageNormal.y );
				normalsB.put( averageNormal.z );
			}

			normalsB.position( 0 );
			normalsB.limit( normalsB.capacity() );
			if( isReadOnlyBuffer ) {
				normalsB = normalsB.asReadOnlyBuffer();
			}
		} else {

			normals = new float[normalMap.size()*3];

			int index;

			while( entryIterator.hasNext() ) {

				entry = entryIterator.next();
				averageNormal = entry.getKey();
				index = entry.getValue().intValue()*3;

				normals[index  ] = averageNormal.x;
				normals[index+1] = averageNormal.y;
				normals[index+2] = averageNormal.z;
			}
		}
	}

	private void calcPrimitiveVertexNormals( final float[] primNormals, final int[] coordInds, final int coordsCount, final double cA, final boolean isBuffer, final boolean isReadOnlyBuffer, final int primDim, final int[] vertPrimCt ) {

		// Like the deduplicating variant, but with per-corner output: the array or buffer has
		// coordsCount entries, and each corner position collected in a group receives the group
		// normal directly. The sum is kept in plain floats instead of a Triplef.
		if( isBuffer ) {
			normalsB = ByteBuffer.allocateDirect(coordsCount*3*4).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		} else {
			normals = new float[coordsCount*3];
		}

		final float cosCreaseAngle = (float)Math.cos( cA );

		final List<Integer> primsLessCa = new ArrayList<Integer>(20);

		float aNx=0.0f, aNy=0.0f, aNz=0.0f;
		float sTx=0.0f, sTy=0.0f, sTz=0.0f;
		float lTx=0.0f, lTy=0.0f, lTz=0.0f;
		float nTx=0.0f, nTy=0.0f, nTz=0.0f;

		int defaultVertCt = 100;
		int[] vertIndis = new int[defaultVertCt];
		int[] vertPrims = new int[defaultVertCt];
		int[] leftInds = new int[defaultVertCt];
		int[] rightInds = new int[defaultVertCt];
		int[] leftPrims = new int[defaultVertCt];
		int[] rightPrims = new int[defaultVertCt];

		final int[][] vertIndices = vertexIndices( coordInds, vertPrimCt, primDim );

		for( int vertInd=0, z=vertPrimCt.length ; vertInd<z ; vertInd++ ) {

			final int[] vertInds = vertIndices[vertInd];

			// default correct behaviour: these primitives should be consistent and connected
			// warning: duplicated vertices and isolated primitives may produce bad results
			int vertCt = 0;
			if( vertInds != null && ( (vertCt = vertInds.length) >= 1 ) ) {

				if( vertIndis.length < vertCt ) {

					vertIndis = new int[vertCt];
					vertPrims = new int[vertCt];
					leftInds = new int[vertCt];
					rightInds = new int[vertCt];
					leftPrims = new int[vertCt];
					rightPrims = new int[vertCt];
				}

				Arrays.fill( leftPrims, -2 );	// primitive index may be 0, -2 means no neighbour found
				Arrays.fill( rightPrims, -2 );	// primitive index may be 0, -2 means no neighbour found

				int ind, modInd, primInd;
				if( primDim == 3 ) {

					for( int i=0 ; i<vertCt ; i++ ) {	// fills left and right vertices of primitives (t-1 & t+1) that surround current vertex (i)

						ind = vertInds[i];
						vertIndis[i] = ind;						// composite index: prim*3+vertExpr for triangles; prim*4+vertExpr for quads
						primInd = ind / 3;
						vertPrims[i] = primInd;
						modInd = ind % 3;

						if( modInd == 0 ) {

							leftInds[i] = coordInds[ind+2];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 1 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 2 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind-2];
						}
					}
				} else {

					for( int i=0 ; i<vertCt ; i++ ) {	// fills left and right vertices of primitives (t-1 & t+1) that surround current vertex (i)

						ind = vertInds[i];
						vertIndis[i] = ind;						// composite index: prim*3+vertExpr for triangles; prim*4+vertExpr for quads
						primInd = ind / 4;
						vertPrims[i] = primInd;
						modInd = ind % 4;

						if( modInd == 0 ) {

							leftInds[i] = coordInds[ind+3];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 1 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 2 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind+1];
						} else if( modInd == 3 ) {

							leftInds[i] = coordInds[ind-1];
							rightInds[i] = coordInds[ind-3];
						}
					}
				}

				int rInd, lInd;
				for( int i=0 ; i<vertCt ; i++ ) {	// builds left and right primitives by searching vertices of primitives at t-1 and t+1

					if( rightPrims[i] < 0 ) {

						rInd = rightInds[i];

						for( int j=i+1 ; j<vertCt ; j++ ) {

							if( rInd == leftInds[j] ) {

								rightPrims[i] = j;
								leftPrims[j] = i;
								break;
							}
						}
					}

					if( leftPrims[i] < 0 ) {

						lInd = leftInds[i];

						for( int j=i+1 ; j<vertCt ; j++ ) {

							if( lInd == rightInds[j] ) {

								leftPrims[i] = j;
								rightPrims[j] = i;
								break;
							}
						}
					}
				}

				int prim, prim3;
				float cosAngle = 0.0f;
				boolean smooth = false;

				for( int i=0 ; i<vertCt ; i++ ) {

					if( vertPrims[i] >= 0 ) {

						prim = vertPrims[i];
						prim3 = prim*3;
						vertPrims[i] = -2;

						// aN accumulates the group sum, sT keeps the start face for the second
						// walking direction, and lT the last accepted face.
						aNx = sTx = primNormals[prim3  ];
						aNy = sTy = primNormals[prim3+1];
						aNz = sTz = primNormals[prim3+2];

						primsLessCa.clear();
						primsLessCa.add( vertIndis[i] );

						int[] prims = { rightPrims[i], leftPrims[i] };
						int nPrim;
						Object[] rlPrimsA = { rightPrims, leftPrims };
						int[] rlPrims;

						for( int pp=0 ; pp<2 ; pp++ ) {

							nPrim = prims[pp];
							if( nPrim >= 0 ) {

								rlPrims = (int[])rlPrimsA[pp];

								lTx = sTx;
								lTy = sTy;
								lTz = sTz;

								while( nPrim >= 0 ) {

									prim = vertPrims[nPrim];
									if( prim < 0 ) break;

									prim3 = prim*3;
									nTx = primNormals[prim3  ];
									nTy = primNormals[prim3+1];
									nTz = primNormals[prim3+2];

									cosAngle = nTx*lTx + nTy*lTy + nTz*lTz;

									smooth = (cosAngle > cosCreaseAngle);

									if( smooth ) {

										vertPrims[nPrim] = -2;

										primsLessCa.add( vertIndis[nPrim] );

										aNx += nTx;
										aNy += nTy;
										aNz += nTz;

										lTx = nTx;
										lTy = nTy;
										lTz = nTz;
									} else break;

									nPrim = rlPrims[nPrim];
								}
							}
						}

						// A group whose normals cancel out keeps a zero normal, since the division
						// is skipped.
						length = (float)Math.sqrt( aNx*aNx + aNy*aNy + aNz*aNz );

						if( length != 0.0f ) {

							length = 1.0f/length;
							aNx *= length;
							aNy *= length;
							aNz *= length;
						}

						// Corner positions index the per-corner output directly, three floats
						// each.
						if( isBuffer ) {

							int zz = primsLessCa.size();
							for( int j=0 ; j<zz ; j++ ) {

								normalsB.position( primsLessCa.get( j )*3 );
								normalsB.put( aNx );
								normalsB.put( aNy );
								normalsB.put( aNz );
							}
						} else {

							int k = 0;
							int zz = primsLessCa.size();
							for( int j=0 ; j<zz ; j++ ) {

								k = primsLessCa.get( j )*3;
								normals[k  ] = aNx;
								normals[k+1] = aNy;
								normals[k+2] = aNz;
							}
						}
					}
				}
			}
		}

		if( isBuffer ) {

			normalsB.position( 0 );
			normalsB.limit( normalsB.capacity() );
			if( isReadOnlyBuffer ) {
				normalsB = normalsB.asReadOnlyBuffer();
			}
		}
	}







	// utility methods - - - - - - - - - - - - - - - - - - - - - -

	private float[] calcDefaultFanStripVertexNormals( final float[] primNormals, final int[] coordInds, final int[] vertPrimCt ) {

		// Every vertex's normal is the normalised sum of all triangle normals around it, with no
		// crease test, and is copied to each of its corners; the result holds nine floats per
		// triangle.
		final float[] vertNormals = new float[coordInds.length*3];

		float aNx=0.0f, aNy=0.0f, aNz=0.0f;

		final int[][] vertIndices = vertexIndices( coordInds, vertPrimCt, 3 );

		for( int vertInd=0, z=vertPrimCt.length ; vertInd<z ; vertInd++ ) {

			final int[] vertInds = vertIndices[vertInd];

			// default correct behaviour: these primitives should be consistent and connected
			// warning: duplicated vertices and isolated primitives may produce bad results
			int vertCt = 0;
			if( vertInds != null && ( (vertCt = vertInds.length) >= 1 ) ) {

				int prim, prim3;
				// The composite index divided by 3 gives the triangle number; for example,
				// position 7 belongs to triangle 2.
				prim = vertInds[0]/3;
				prim3 = prim*3;
				aNx = primNormals[prim3  ];
				aNy = primNormals[prim3+1];
				aNz = primNormals[prim3+2];

				for( int j=1 ; j<vertCt ; j++ ) {

					prim = vertInds[j]/3;
					prim3 = prim*3;

					aNx += primNormals[prim3  ];
					aNy += primNormals[prim3+1];
					aNz += primNormals[prim3+2];
				}

				length = (float)Math.sqrt( aNx*aNx + aNy*aNy + aNz*aNz );

				if( length != 0.0f ) {

					length = 1.0f/length;
					aNx *= length;
					aNy *= length;
					aNz *= length;
				}

				int k3 = 0;
				for( int j=0 ; j<vertCt ; j++ ) {

					// Composite positions double as corner numbers of the unstripped or unfanned
					// triangle list, so corner k's normal starts at float k*3.
					k3 = vertInds[j]*3;
					vertNormals[k3  ] = aNx;
					vertNormals[k3+1] = aNy;
					vertNormals[k3+2] = aNz;
				}
			}
		}

		return vertNormals;
	}

	private void calcDefaultQuadTriaVertexNormals( final Object coordsObject, final int coordsCount, final boolean isBuffer, final boolean isReadOnlyBuffer, final int primDim ) {

		// length counts floats, three per vertex; primStride is the float count of one primitive,
		// 9 for triangles and 12 for quads.
		final int length = coordsCount*3;

		final int primStride = primDim*3;

		int k = 0;
		int ind0, ind1, ind2;		// indices variables for coordinates access

		// A single three-float slot is reused for every primitive, so add writes at offset 0. A
		// degenerate primitive leaves the slot unchanged and repeats the previous primitive's
		// normal, or zero for the first one.
		primitiveNormals = new float[3];

		if( coordsObject instanceof float[] ) {

			float[] coordsf = (float[])coordsObject;

			normals = new float[length];

			float nx, ny, nz;

			for( int j=0 ; j<length ; j+=primStride ) {

				ind0 = j;
				ind1 = ind0+3;
				// For quads the third point is corner 3, so the normal is the cross product of the
				// edges from corner 0 to corners 1 and 3.
				ind2 = ind0+3*(primDim-1);

				add( 0, ind0, ind1, ind2, coordsf );

				nx = primitiveNormals[0];
				ny = primitiveNormals[1];
				nz = primitiveNormals[2];

				normals[k++] = nx;
				normals[k++] = ny;
				normals[k++] = nz;
				normals[k++] = nx;
				normals[k++] = ny;
				normals[k++] = nz;
				normals[k++] = nx;
				normals[k++] = ny;
				normals[k++] = nz;

				// Quads need a fourth copy so that each primitive fills all dim vertices.
				if( primDim == 4 ) {

					normals[k++] = nx;
					normals[k++] = ny;
					normals[k++] = nz;
				}
			}

		} else if( coordsObject instanceof FloatBuffer ) {

			FloatBuffer coordsBf = (FloatBuffer)coordsObject;

			// The output buffer is filled with relative puts in primitive order, which is why the
			// shared finishing step rewinds it.
			normalsB = ByteBuffer.allocateDirect(length*4).order( ByteOrder.nativeOrder() ).asFloatBuffer();

			float nx, ny, nz;

			for( int j=0 ; j<length ; j+=primStride ) {

				ind0 = j;
				ind1 = ind0+3;
				ind2 = ind0+3*(primDim-1);

				add( 0, ind0, ind1, ind2, coordsBf );

				nx = primitiveNormals[0];
				ny = primitiveNormals[1];
				nz = primitiveNormals[2];

				normalsB.put( nx );
				normalsB.put( ny );
				normalsB.put( nz );
				normalsB.put( nx );
				normalsB.put( ny );
				normalsB.put( nz );
				normalsB.put( nx );
				normalsB.put( ny );
				normalsB.put( nz );

				if( primDim == 4 ) {

					normalsB.put( nx );
					normalsB.put( ny );
					normalsB.put( nz );
				}
			}

		} else if( coordsObject instanceof double[] ) {

			double[] coordsd = (double[])coordsObject;

			normals = new float[length];

			float nx, ny, nz;

			for( int j=0 ; j<length ; j+=primStride ) {

				ind0 = j;
				ind1 = ind0+3;
				ind2 = ind0+3*(primDim-1);

				add( 0, ind0, ind1, ind2, coordsd );

				nx = primitiveNormals[0];
				ny = primitiveNormals[1];
				nz = primitiveNormals[2];

				normals[k++] = nx;
				normals[k++] = ny;
				normals[k++] = nz;
				normals[k++] = nx;
				normals[k++] = ny;
				normals[k++] = nz;
				normals[k++] = nx;
				normals[k++] = ny;
				normals[k++] = nz;

				if( primDim == 4 ) {

					normals[k++] = nx;
					normals[k++] = ny;
					normals[k++] = nz;
				}
			}

		} else if( coordsObject instanceof DoubleBuffer ) {

			DoubleBuffer coordsBd = (DoubleBuffer)coordsObject;

			normalsB = ByteBuffer.allocateDirect(length*4).order( ByteOrder.nativeOrder() ).asFloatBuffer();

			float nx, ny, nz;

			for( int j=0 ; j<length ; j+=primStride ) {

				ind0 = j;
				ind1 = ind0+3;
				ind2 = ind0+3*(primDim-1);

				add( 0, ind0, ind1, ind2, coordsBd );

				nx = primitiveNormals[0];
				ny = primitiveNormals[1];
				nz = primitiveNormals[2];

				normalsB.put( nx );
				normalsB.put( ny );
				normalsB.put( nz );
				normalsB.put( nx );
				normalsB.put( ny );
				normalsB.put( nz );
				normalsB.put( nx );
				normalsB.put( ny );
				normalsB.put( nz );

				if( primDim == 4 ) {

					normalsB.put( nx );
					normalsB.put( ny );
					normalsB.put( nz );
				}
			}

		} else {
			// Any other coordinate type is rejected with an exception.
			throw new X3dImportException( "Object can't be casted as needed !!" );
		}

		if( isBuffer ) {

			normalsB.position( 0 );
			normalsB.limit( normalsB.capacity() );
			if( isReadOnlyBuffer ) {
				normalsB = normalsB.asReadOnlyBuffer();
			}
		}
	}

	/**
	 * Sums the vertex counts and subtracts two per fan or strip, i.e. the sum of n-2 over all
	 * entries; for example, counts 4 and 5 give 5.
	 */
	private int triaCtOfFanStrip( final int[] fanStripVertexCts ) {

		final int length = fanStripVertexCts.length;

		int primitiveCount = 0;
		for( int i=0 ; i<length ; i++ ) {
			primitiveCount += fanStripVertexCts[i];
		}
		primitiveCount -= 2*length;

		return primitiveCount;
	}

	/**
	 * Builds, for each vertex, the numbers of the primitives that use it. Counts are decremented
	 * while filling, so each list fills from its end and vertPrimCt is zero afterwards; for
	 * example, vertex 0 used by triangles 0 and 3 ends with the list 3,0. A dim other than 3 or 4
	 * returns the empty lists.
	 */
	private int[][] vertexPrimitives( final int[] inds, final int[] vertPrimCt, final int dim ) {

		final int vertCt = vertPrimCt.length;
		final int primCt = inds.length/dim;

		final int[][] vertPrims = new int[vertCt][];
		for( int i=0 ; i<vertCt ; i++ ) {
			vertPrims[i] = new int[vertPrimCt[i]];
		}

		int index, vert0, vert1, vert2, vert3;

		if( dim == 3 ) {


			for( int i=0 ; i<primCt ; i++ ) {

				index = i*3;			// index in the list of indices
				vert0 = inds[index];
				vert1 = inds[index+1];
				vert2 = inds[index+2];

				vertPrims[vert0][--vertPrimCt[vert0]] = i;
				vertPrims[vert1][--vertPrimCt[vert1]] = i;
				vertPrims[vert2][--vertPrimCt[vert2]] = i;
			}

			return vertPrims;

		} else if( dim == 4 ) {

			for( int i=0 ; i<primCt ; i++ ) {

				index = i*4;			// index in the list of indices
				vert0 = inds[index];
				vert1 = inds[index+1];
				vert2 = inds[index+2];
				vert3 = inds[index+3];

				vertPrims[vert0][--vertPrimCt[vert0]] = i;
				vertPrims[vert1][--vertPrimCt[vert1]] = i;
				vertPrims[vert2][--vertPrimCt[vert2]] = i;
				vertPrims[vert3][--vertPrimCt[vert3]] = i;
			}

			return vertPrims;
		}

		return vertPrims;
	}

	/**
	 * Same layout as vertexPrimitives, but stores composite corner positions (primitive*dim plus
	 * corner), so callers can find both the primitive and its neighbouring vertices. Example:
	 * triangle 1 with indices 2,0,5 puts 3 into vertex 2's list, 4 into vertex 0's and 5 into
	 * vertex 5's.
	 */
	private int[][] vertexIndices( final int[] inds, final int[] vertPrimCt, final int dim ) {

		final int vertCt = vertPrimCt.length;
		final int primCt = inds.length/dim;

		final int[][] vertPrims = new int[vertCt][];
		for( int i=0 ; i<vertCt ; i++ ) {
			vertPrims[i] = new int[vertPrimCt[i]];
		}

		int index, vert0, vert1, vert2, vert3;

		if( dim == 3 ) {


			for( int i=0 ; i<primCt ; i++ ) {

				index = i*3;			// index in the list of indices
				vert0 = inds[index];

				vertPrims[vert0][--vertPrimCt[vert0]] = index++;

				vert1 = inds[index];

				vertPrims[vert1][--vertPrimCt[vert1]] = index++;

				vert2 = inds[index];

				vertPrims[vert2][--vertPrimCt[vert2]] = index;
			}

			return vertPrims;

		} else if( dim == 4 ) {

			for( int i=0 ; i<primCt ; i++ ) {

				index = i*4;			// index in the list of indices
				vert0 = inds[index];

				vertPrims[vert0][--vertPrimCt[vert0]] = index++;

				vert1 = inds[index];

				vertPrims[vert1][--vertPrimCt[vert1]] = index++;

				vert2 = inds[index];

				vertPrims[vert2][--vertPrimCt[vert2]] = index++;

				vert3 = inds[index];

				vertPrims[vert3][--vertPrimCt[vert3]] = index;
			}

			return vertPrims;
		}

		return vertPrims;
	}

	/**
	 * Computes the unit normal of three points given as float offsets and stores it at offset ind
	 * of primitiveNormals. Example: (0,0,0), (1,0,0), (0,1,0) give edges (1,0,0) and (0,1,0) and
	 * the normal (0,0,1), so counterclockwise order seen from +z yields +z.
	 */
	private void add( final int ind, final int ind0, final int ind1, final int ind2, final float[] coords ) {

		vec0x = coords[ind1  ] - coords[ind0  ];
		vec0y = coords[ind1+1] - coords[ind0+1];
		vec0z = coords[ind1+2] - coords[ind0+2];
		vec1x = coords[ind2  ] - coords[ind0  ];
		vec1y = coords[ind2+1] - coords[ind0+1];
		vec1z = coords[ind2+2] - coords[ind0+2];
		// Cross product of edge 0 and edge 1; the y term lists its factors in another order but
		// has the same value.
		normalx = vec0y*vec1z - vec0z*vec1y;
		normaly = vec1x*vec0z - vec1z*vec0x;
		normalz = vec0x*vec1y - vec0y*vec1x;

		length = (float)Math.sqrt( normalx*normalx + normaly*normaly + normalz*normalz );

		// degenerate primitives (length 0) leave their normal untouched
		if( length != 0.0f ) {

			length = 1.0f/length;
			primitiveNormals[ind  ] = normalx*length;
			primitiveNormals[ind+1] = normaly*length;
			primitiveNormals[ind+2] = normalz*length;
		}
	}

	/**
	 * Double variant: differences, cross product and length stay in double, and only the final
	 * components are rounded to float.
	 */
	private void add( final int ind, final int ind0, final int ind1, final int ind2, final double[] coords ) {

		vec0xd = coords[ind1  ] - coords[ind0  ];
		vec0yd = coords[ind1+1] - coords[ind0+1];
		vec0zd = coords[ind1+2] - coords[ind0+2];
		vec1xd = coords[ind2  ] - coords[ind0  ];
		vec1yd = coords[ind2+1] - coords[ind0+1];
		vec1zd = coords[ind2+2] - coords[ind0+2];
		normalxd = vec0yd*vec1zd - vec0zd*vec1yd;
		normalyd = vec1xd*vec0zd - vec1zd*vec0xd;
		normalzd = vec0xd*vec1yd - vec0yd*vec1xd;

		lengthd = Math.sqrt( normalxd*normalxd + normalyd*normalyd + normalzd*normalzd );

		if( lengthd != 0. ) {

			lengthd = 1./lengthd;
			primitiveNormals[ind  ] = (float)(normalxd*lengthd);
			primitiveNormals[ind+1] = (float)(normalyd*lengthd);
			primitiveNormals[ind+2] = (float)(normalzd*lengthd);
		}
	}

	/**
	 * Absolute get calls leave the buffer's position unchanged.
	 */
	private void add( final int ind, final int ind0, final int ind1, final int ind2, final FloatBuffer coords ) {

		vec0x = coords.get( ind1   ) - coords.get( ind0   );
		vec0y = coords.get( ind1+1 ) - coords.get( ind0+1 );
		vec0z = coords.get( ind1+2 ) - coords.get( ind0+2 );
		vec1x = coords.get( ind2   ) - coords.get( ind0   );
		vec1y = coords.get( ind2+1 ) - coords.get( ind0+1 );
		vec1z = coords.get( ind2+2 ) - coords.get( ind0+2 );
		normalx = vec0y*vec1z - vec0z*vec1y;
		normaly = vec1x*vec0z - vec1z*vec0x;
		normalz = vec0x*vec1y - vec0y*vec1x;

		length = (float)Math.sqrt( normalx*normalx + normaly*normaly + normalz*normalz );

		if( length != 0.0f ) {

			length = 1.0f/length;
			primitiveNormals[ind  ] = normalx*length;
			primitiveNormals[ind+1] = normaly*length;
			primitiveNormals[ind+2] = normalz*length;
		}
	}

	private void add( final int ind, final int ind0, final int ind1, final int ind2, final DoubleBuffer coords ) {

		vec0xd = coords.get( ind1   ) - coords.get( ind0   );
		vec0yd = coords.get( ind1+1 ) - coords.get( ind0+1 );
		vec0zd = coords.get( ind1+2 ) - coords.get( ind0+2 );
		vec1xd = coords.get( ind2   ) - coords.get( ind0   );
		vec1yd = coords.get( ind2+1 ) - coords.get( ind0+1 );
		vec1zd = coords.get( ind2+2 ) - coords.get( ind0+2 );
		normalxd = vec0yd*vec1zd - vec0zd*vec1yd;
		normalyd = vec1xd*vec0zd - vec1zd*vec0xd;
		normalzd = vec0xd*vec1yd - vec0yd*vec1xd;

		lengthd = Math.sqrt( normalxd*normalxd + normalyd*normalyd + normalzd*normalzd );

		if( lengthd != 0. ) {

			lengthd = 1./lengthd;
			primitiveNormals[ind  ] = (float)(normalxd*lengthd);
			primitiveNormals[ind+1] = (float)(normalyd*lengthd);
			primitiveNormals[ind+2] = (float)(normalzd*lengthd);
		}
	}

	private float[] getTriaQuadPrimitiveNormalsIndexed( final Object coordsObject, final int[] inds, final int dim, final int[] vertPrimCt ) {

		// The dimension is validated before anything is allocated.
		if( dim < 3 || dim > 4 ) throw new X3dImportException( "getTriaQuadPrimitiveNormalsIndexed: dim < 3 || dim > 4 !!" );

		final int indsCount = inds.length;
		int j0, j1, j2, j3;
		int ind0, ind1, ind2;

		// One normal slot per group of dim indices, three floats each.
		primitiveNormals = new float[indsCount/dim*3];		// *3 for 3 normal components

		if( coordsObject instanceof float[] ) {

			float[] coords = (float[])coordsObject;

			if( dim == 3 ) {

				// Each loop also counts, per vertex, how many primitives use it; callers pass a
				// zeroed array of coordinate length. For triangles, j is the triangle number times
				// 3, so it is directly the output offset.
				for( int j=0, z=indsCount-2 ; j<z ; j+=3 ) {

					j0= inds[j  ];
					j1= inds[j+1];
					j2= inds[j+2];
					vertPrimCt[j0]++;
					vertPrimCt[j1]++;
					vertPrimCt[j2]++;
					ind0 = j0*3;
					ind1 = j1*3;
					ind2 = j2*3;

					add( j, ind0, ind1, ind2, coords );
				}

			} else {

				// Quads count all four corners, but the normal uses corners 0, 1 and 3 only,
				// giving the normal of the plane through those three. The output offset is the
				// quad number times 3; for example, j 8 maps to 6.
				for( int j=0, z=indsCount-2 ; j<z ; j+=4 ) {

					j0= inds[j  ];
					j1= inds[j+1];
					j3= inds[j+3];
					vertPrimCt[j0]++;
					vertPrimCt[j1]++;
					vertPrimCt[inds[j+2]]++;
					vertPrimCt[j3]++;
					ind0 = j0*3;
					ind1 = j1*3;
					ind2 = j3*3;

					add( (j/4)*3, ind0, ind1, ind2, coords );
				}
			}

		} else if( coordsObject instanceof FloatBuffer ) {

			FloatBuffer coords = (FloatBuffer)coordsObject;

			if( dim == 3 ) {

				for( int j=0, z=indsCount-2 ; j<z ; j+=3 ) {

					j0= inds[j  ];
					j1= inds[j+1];
					j2= inds[j+2];
					vertPrimCt[j0]++;
					vertPrimCt[j1]++;
					vertPrimCt[j2]++;
					ind0 = j0*3;
					ind1 = j1*3;
					ind2 = j2*3;

					add( j, ind0, ind1, ind2, coords );
				}

			} else {

				for( int j=0, z=indsCount-2 ; j<z ; j+=4 ) {

					j0= inds[j  ];
					j1= inds[j+1];
					j3= inds[j+3];
					vertPrimCt[j0]++;
					vertPrimCt[j1]++;
					vertPrimCt[inds[j+2]]++;
					vertPrimCt[j3]++;
					ind0 = j0*3;
					ind1 = j1*3;
					ind2 = j3*3;

					add( (j/4)*3, ind0, ind1, ind2, coords );
				}
			}
		} else if( coordsObject instanceof double[] ) {

			double[] coords = (double[])coordsObject;

			if( dim == 3 ) {

				for( int j=0, z=indsCount-2 ; j<z ; j+=3 ) {

					j0= inds[j  ];
					j1= inds[j+1];
					j2= inds[j+2];
					vertPrimCt[j0]++;
					vertPrimCt[j1]++;
					vertPrimCt[j2]++;
					ind0 = j0*3;
					ind1 = j1*3;
					ind2 = j2*3;

					add( j, ind0, ind1, ind2, coords );
				}

			} else {

				for( int j=0, z=indsCount-2 ; j<z ; j+=4 ) {

					j0= inds[j  ];
					j1= inds[j+1];
					j3= inds[j+3];
					vertPrimCt[j0]++;
					vertPrimCt[j1]++;
					vertPrimCt[inds[j+2]]++;
					vertPrimCt[j3]++;
					ind0 = j0*3;
					ind1 = j1*3;
					ind2 = j3*3;

					add( (j/4)*3, ind0, ind1, ind2, coords );
				}
			}

		} else if( coordsObject instanceof DoubleBuffer ) {

			DoubleBuffer coords = (DoubleBuffer)coordsObject;

			if( dim == 3 ) {

				for( int j=0, z=indsCount-2 ; j<z ; j+=3 ) {

					j0= inds[j  ];
					j1= inds[j+1];
					j2= inds[j+2];
					vertPrimCt[j0]++;
					vertPrimCt[j1]++;
					vertPrimCt[j2]++;
					ind0 = j0*3;
					ind1 = j1*3;
					ind2 = j2*3;

					add( j, ind0, ind1, ind2, coords );
				}

			} else {

				for( int j=0, z=indsCount-2 ; j<z ; j+=4 ) {

					j0= inds[j  ];
					j1= inds[j+1];
					j3= inds[j+3];
					vertPrimCt[j0]++;
					vertPrimCt[j1]++;
					vertPrimCt[inds[j+2]]++;
					vertPrimCt[j3]++;
					ind0 = j0*3;
					ind1 = j1*3;
					ind2 = j3*3;

					add( (j/4)*3, ind0, ind1, ind2, coords );
				}
			}

		} else {
			throw new X3dImportException( "Object can't be casted as needed !!" );
		}

		return primitiveNormals;
	}

	private float[] getTriaQuadPrimitiveNormalsUnIndexed( final Object coordsObject, final int coordsCount, final int dim ) {

		// coordsCount counts vertices, and every dim consecutive vertices form one primitive;
		// unlike the indexed variant, this does not count vertex uses.
		if( dim < 3 || dim > 4 ) throw new X3dImportException( "TriaQuadPrimitiveNormalsArray: dim < 3 || dim > 4 !!" );

		int ind0, ind1, ind2;

		primitiveNormals = new float[coordsCount/dim*3];		// *3 for 3 normal components

		if( coordsObject instanceof float[] ) {

			float[] coords = (float[])coordsObject;

			for( int j=0 ; j<coordsCount ; j+=dim ) {

				// j is a vertex number, so its float offset is j*3; for example, a quad at j 4
				// uses offsets 12, 15 and 21.
				ind0 = j*3;
				ind1 = ind0+3;
				ind2 = ind0+(dim-1)*3;

				add( (j/dim)*3, ind0, ind1, ind2, coords );
			}
		} else if( coordsObject instanceof FloatBuffer ) {

			FloatBuffer coords = (FloatBuffer)coordsObject;

			for( int j=0 ; j<coordsCount ; j+=dim ) {

				ind0 = j*3;
				ind1 = ind0+3;
				ind2 = ind0+(dim-1)*3;

				add( (j/dim)*3, ind0, ind1, ind2, coords );
			}
		} else if( coordsObject instanceof double[] ) {

			double[] coords = (double[])coordsObject;

			for( int j=0 ; j<coordsCount ; j+=dim ) {

				ind0 = j*3;
				ind1 = ind0+3;
				ind2 = ind0+(dim-1)*3;

				add( (j/dim)*3, ind0, ind1, ind2, coords );
			}
		} else if( coordsObject instanceof DoubleBuffer ) {

			DoubleBuffer coords = (DoubleBuffer)coordsObject;

			for( int j=0 ; j<coordsCount ; j+=dim ) {

				ind0 = j*3;
				ind1 = ind0+3;
				ind2 = ind0+(dim-1)*3;

				add( (j/dim)*3, ind0, ind1, ind2, coords );
			}
		} else {
			throw new X3dImportException( "Object can't be casted as needed !!" );
		}

		return primitiveNormals;
	}

	/**
	 * Expands fans into triangles (centre, v[k+1], v[k+2]); for example, fan indices c,a,b,d give
	 * triangles c,a,b and c,b,d. triangleCt must match triaCtOfFanStrip for the same counts.
	 */
	private int[] unFanedTriangleIndices( final int triangleCt, final int[] fanIndexCts, final int[] fanInds ) {

		final int[] deFanedInds = new int[triangleCt*3];

		int fanCenter = 0;
		int kF = 0;
		int kT = 0;
		for( int i=0, z=fanIndexCts.length ; i<z ; i++ ) {

			fanCenter = fanInds[kF++];

			for( int k=0, zz=fanIndexCts[i]-2 ; k<zz ; k++ ) {	// a fan of n vertices has n-2 triangles

				deFanedInds[kT++] = fanCenter;
				deFanedInds[kT++] = fanInds[kF];
				kF++;
				deFanedInds[kT++] = fanInds[kF];
			}

			// After the inner loop kF sits on the fan's last vertex; one more step reaches the
			// next fan's centre.
			kF++;
		}

		return deFanedInds;
	}

	/**
	 * Expands strips into triangles, swapping the last two indices of every odd triangle so all
	 * triangles keep the same winding; for example, strip 0,1,2,3 gives 0,1,2 and 1,3,2.
	 */
	private int[] unStrippedTriangleIndices( final int triangleCt, final int[] stripIndexCts, final int[] stripInds ) {

		final int[] deStripedInds = new int[triangleCt*3];

		int kS = 0;
		int kT = 0;
		for( int i=0, z=stripIndexCts.length ; i<z ; i++ ) {

			for( int j=0, zz=stripIndexCts[i]-2 ; j<zz ; j++ ) {

				if( j%2 == 0 ) {	// even triangle: t[0]=q[+0],t[1]=q[+1],t[2]=q[+2]

					deStripedInds[kT++] = stripInds[kS];
					deStripedInds[kT++] = stripInds[kS+1];
					deStripedInds[kT++] = stripInds[kS+2];
				} else {		// odd triangle: t[0]=q[+0],t[1]=q[+2],t[2]=q[+1]

					deStripedInds[kT++] = stripInds[kS]; 
					deStripedInds[kT++] = stripInds[kS+2];
					deStripedInds[kT++] = stripInds[kS+1];
				}

				kS++;
			}

			// The window advanced n-2 times, so two more steps reach the first vertex of the next
			// strip.
			kS += 2;
		}

		return deStripedInds;
	}

	/**
	 * Gives each vertex the index of the first vertex with exactly the same position inside the
	 * same fan or strip, or else its own index; a new map per fan or strip keeps welding local.
	 * The loops read sum(fanStripVertexCts) vertices in order; for example, positions P,Q,P in one
	 * strip give 0,1,0.
	 */
	private int[] getIndexingForTripleFanStrip( final Object triples, final int indsLength, final int[] fanStripVertexCts ) {

		final int[] inds = new int[indsLength];

		int i = 0;
		int i3 = 0;
		Triplef point3f = null;
		Integer index = null;

		int fanStripLength = 0;

		if( triples instanceof float[] ) {

			final float[] triplef = (float[])triples;

			for( int fs=0, z=fanStripVertexCts.length ; fs<z ; fs++ ) {

				fanStripLength = fanStripVertexCts[fs];
				final HashMap<Triplef,Integer> indexMap = new HashMap<Triplef,Integer>( fanStripLength/2 );

				for( int fsi=0 ; fsi<fanStripLength ; fsi++ ) {

					i3 = i*3;
					point3f = new Triplef( triplef[i3], triplef[i3+1], triplef[i3+2] );
					index = indexMap.get( point3f );

					if( index == null ) {

						inds[i] = i;
						indexMap.put( point3f, i );
					} else {
						inds[i] = index.intValue();
					}
					i++;
				}
			}

			return inds;

		} else if( triples instanceof FloatBuffer ) {

			final FloatBuffer triplefb = (FloatBuffer)triples;
			// The caller's buffer position is reset and then advanced by relative reads; Java
			// evaluates constructor arguments left to right, so the three gets read x, y, z in
			// order.
			triplefb.position( 0 );

			for( int fs=0, z=fanStripVertexCts.length ; fs<z ; fs++ ) {

				fanStripLength = fanStripVertexCts[fs];
				final HashMap<Triplef,Integer> indexMap = new HashMap<Triplef,Integer>( fanStripLength/2 );

				for( int fsi=0 ; fsi<fanStripLength ; fsi++ ) {

					point3f = new Triplef( triplefb.get(), triplefb.get(), triplefb.get() );
					index = indexMap.get( point3f );

					if( index == null ) {

						inds[i] = i;
						indexMap.put( point3f, i );
					} else {
						inds[i] = index.intValue();
					}
					i++;
				}
			}

			return inds;

		} else if( triples instanceof double[] ) {

			final double[] tripled = (double[])triples;
			Tripled point3d = null;

			for( int fs=0, z=fanStripVertexCts.length ; fs<z ; fs++ ) {

				fanStripLength = fanStripVertexCts[fs];
				final HashMap<Tripled,Integer> indexMap = new HashMap<Tripled,Integer>( fanStripLength/2 );

				for( int fsi=0 ; fsi<fanStripLength ; fsi++ ) {

					i3 = i*3;
					point3d = new Tripled( tripled[i3], tripled[i3+1], tripled[i3+2] );
					index = indexMap.get( point3d );

					if( index == null ) {

						inds[i] = i;
						indexMap.put( point3d, i );
					} else {
						inds[i] = index.intValue();
					}
					i++;
				}
			}

			return inds;

		} else if( triples instanceof DoubleBuffer ) {

			final DoubleBuffer tripledb = (DoubleBuffer)triples;
			Tripled point3d = null;

			tripledb.position( 0 );

			for( int fs=0, z=fanStripVertexCts.length ; fs<z ; fs++ ) {

				fanStripLength = fanStripVertexCts[fs];
				final HashMap<Tripled,Integer> indexMap = new HashMap<Tripled,Integer>( fanStripLength/2 );

				for( int fsi=0 ; fsi<fanStripLength ; fsi++ ) {

					point3d = new Tripled( tripledb.get(), tripledb.get(), tripledb.get() );
					index = indexMap.get( point3d );

					if( index == null ) {

						inds[i] = i;
						indexMap.put( point3d, i );
					} else {
						inds[i] = index.intValue();
					}
					i++;
				}
			}

			return inds;
		}

		// Unsupported coordinate types end in an exception.
		throw new X3dImportException( "Normalizer.getIndexingForTuple3: Object can't be casted as needed !!" );
	}

	/**
	 * Welds exact duplicate positions across all indsLength vertices, numbering distinct positions
	 * 0,1,2,... in order of first appearance.
	 */
	private int[] getIndexingForTripleRF( final Object triples, final int indsLength, final int[] returnMaxIndex ) {

		final int[] inds = new int[indsLength];

		int k = 0;
		Triplef point3f;
		Integer index;

		if( triples instanceof float[] ) {

			final float[] triplef = (float[])triples;
			final HashMap<Triplef,Integer> indexMap = new HashMap<Triplef,Integer>( indsLength );

			for( int i=0 ; i<indsLength ; i++ ) {

				point3f = new Triplef( triplef[i*3], triplef[i*3+1], triplef[i*3+2] );
				index = indexMap.get( point3f );

				if( index == null ) {

					// first occurrence of a triple gets the next consecutive index
					inds[i] = k;
					indexMap.put( point3f, k );
					k++;
				} else {
					inds[i] = index.intValue();
				}
			}

			// k-1 is the highest number given out; with no vertices it is -1, which makes the
			// caller's count 0.
			returnMaxIndex[0] = k-1;

			return inds;

		} else if( triples instanceof FloatBuffer ) {

			final FloatBuffer triplefb = (FloatBuffer)triples;
			final HashMap<Triplef,Integer> indexMap = new HashMap<Triplef,Integer>( indsLength );

			triplefb.position( 0 );

			for( int i=0 ; i<indsLength ; i++ ) {

				point3f = new Triplef( triplefb.get(), triplefb.get(), triplefb.get() );
				index = indexMap.get( point3f );

				if( index == null ) {

					// first occurrence of a triple gets the next consecutive index
					inds[i] = k;
					indexMap.put( point3f, k );
					k++;
				} else {
					inds[i] = index.intValue();
				}
			}

			returnMaxIndex[0] = k-1;

			return inds;

		} else if( triples instanceof double[] ) {

			final double[] tripled = (double[])triples;
			Tripled point3d;
			final HashMap<Tripled,Integer> indexMap = new HashMap<Tripled,Integer>( indsLength );

			for( int i=0 ; i<indsLength ; i++ ) {

				point3d = new Tripled( tripled[i*3], tripled[i*3+1], tripled[i*3+2] );
				index = indexMap.get( point3d );

				if( index == null ) {

					// first occurrence of a triple gets the next consecutive index
					inds[i] = k;
					indexMap.put( point3d, k );
					k++;
				} else {
					inds[i] = index.intValue();
				}
			}

			returnMaxIndex[0] = k-1;

			return inds;

		} else if( triples instanceof DoubleBuffer ) {

			final DoubleBuffer tripledb = (DoubleBuffer)triples;
			Tripled point3d;
			final HashMap<Tripled,Integer> indexMap = new HashMap<Tripled,Integer>( indsLength );

			tripledb.position( 0 );

			for( int i=0 ; i<indsLength ; i++ ) {

				point3d = new Tripled( tripledb.get(), tripledb.get(), tripledb.get() );
				index = indexMap.get( point3d );

				if( index == null ) {

					// first occurrence of a triple gets the next consecutive index
					inds[i] = k;
					indexMap.put( point3d, k );
					k++;
				} else {
					inds[i] = index.intValue();
				}
			}

			returnMaxIndex[0] = k-1;

			return inds;
		}

		throw new X3dImportException( "Normalizer.getIndexingForTuple3RF: Object can't be casted as needed !!" );
	}

	/**
	 * Maps each entry of inds to a representative coordinate index: the first index met in inds
	 * order whose position equals this one. Example: coordinates 0 and 7 at the same position with
	 * inds 7,3,0 give 7,3,7.
	 */
	private int[] getRFIndicesForIndexedTriples( final Object triples, final int[] inds ) {

		final int indsLength = inds.length;
		final int[] rfInds = new int[indsLength];

		Triplef point3f;
		Tripled point3d;
		Integer index;

		int i;
		int p, p3;

		if( triples instanceof float[] ) {

			final float[] triplef = (float[])triples;
			final int vertsCount = triplef.length/3;
			final HashMap<Triplef,Integer> indexMap = new HashMap<Triplef,Integer>( indsLength );

			// Caches each coordinate's representative so its position is hashed only on first
			// sight; -2 works as the marker because representatives are array indices and never
			// negative.
			int[] vertsDone = new int[vertsCount];

			Arrays.fill( vertsDone, -2 );			// -2 marks vertices not visited yet

			for( i=0 ; i<indsLength ; i++ ) {

				p = inds[i];
				p3 = p*3;

				if( vertsDone[p] == -2 ) {

					point3f = new Triplef( triplef[p3], triplef[p3+1], triplef[p3+2] );
					index = indexMap.get( point3f );

					// if not found point3f is not registered with ucio coordinate (p) yet
					if( index == null ) {

						// p here is triples index of ucio coordinate
						indexMap.put( point3f, p );

						vertsDone[p] = p;
						rfInds[i] = p;
					} else {

						vertsDone[p] = index.intValue();
						rfInds[i] = index.intValue();
					}
				} else {

					rfInds[i] = vertsDone[p];
				}
			}

			return rfInds;
		} else if( triples instanceof FloatBuffer ) {

			final FloatBuffer triplefb = (FloatBuffer)triples;
			final int vertsCount = triplefb.limit()/3;
			final HashMap<Triplef,Integer> indexMap = new HashMap<Triplef,Integer>( indsLength );

			int[] vertsDone = new int[vertsCount];

			Arrays.fill( vertsDone, -2 );			// -2 marks vertices not visited yet

			for( i=0 ; i<indsLength ; i++ ) {

				p = inds[i];
				p3 = p*3;

				if( vertsDone[p] == -2 ) {

					// An absolute position followed by three relative reads; this moves the
					// caller's buffer position.
					triplefb.position( p3 );
					point3f = new Triplef( triplefb.get(), triplefb.get(), triplefb.get() );
					index = indexMap.get( point3f );

					// if not found point3f is not registered with ucio coordinate (p) yet
					if( index == null ) {

						// p here is triples index of ucio coordinate
						indexMap.put( point3f, p );

						vertsDone[p] = p;
						rfInds[i] = p;
					} else {

						vertsDone[p] = index.intValue();
						rfInds[i] = index.intValue();
					}
				} else {

					rfInds[i] = vertsDone[p];
				}
			}

			return rfInds;
		} else if( triples instanceof double[] ) {

			final double[] tripled = (double[])triples;
			final int vertsCount = tripled.length/3;
			final HashMap<Tripled,Integer> indexMap = new HashMap<Tripled,Integer>( indsLength );

			int[] vertsDone = new int[vertsCount];

			Arrays.fill( vertsDone, -2 );			// -2 marks vertices not visited yet

			for( i=0 ; i<indsLength ; i++ ) {

				p = inds[i];
				p3 = p*3;

				if( vertsDone[p] == -2 ) {

					point3d = new Tripled( tripled[p3], tripled[p3+1], tripled[p3+2] );
					index = indexMap.get( point3d );

					// if not found point3d is not registered with ucio coordinate (p) yet
					if( index == null ) {

						// p here is triples index of ucio coordinate
						indexMap.put( point3d, p );

						vertsDone[p] = p;
						rfInds[i] = p;
					} else {

						vertsDone[p] = index.intValue();
						rfInds[i] = index.intValue();
					}
				} else {

					rfInds[i] = vertsDone[p];
				}
			}

			return rfInds;
		} else if( triples instanceof DoubleBuffer ) {

			final DoubleBuffer tripledb = (DoubleBuffer)triples;
			final int vertsCount = tripledb.limit()/3;
			final HashMap<Tripled,Integer> indexMap = new HashMap<Tripled,Integer>( indsLength );

			int[] vertsDone = new int[vertsCount];

			Arrays.fill( vertsDone, -2 );			// -2 marks vertices not visited yet

			for( i=0 ; i<indsLength ; i++ ) {

				p = inds[i];
				p3 = p*3;

				if( vertsDone[p] == -2 ) {

					tripledb.position( p3 );
					point3d = new Tripled( tripledb.get(), tripledb.get(), tripledb.get() );
					index = indexMap.get( point3d );

					// if not found point3d is not registered with ucio coordinate (p) yet
					if( index == null ) {

						// p here is triples index of ucio coordinate
						indexMap.put( point3d, p );

						vertsDone[p] = p;
						rfInds[i] = p;
					} else {

						vertsDone[p] = index.intValue();
						rfInds[i] = index.intValue();
					}
				} else {

					rfInds[i] = vertsDone[p];
				}
			}

			return rfInds;
		}


		return rfInds;
	}

	// local class using float - - - - - - - - - - - - - - - - - - - -

	private final class Triplef {

		/**
		 * Float triple used as a hash key for positions and normals, and as a mutable accumulator
		 * for averaged normals.
		 */
		private float x=0.0F, y=0.0F, z=0.0F;

		private Triplef() {}

		private Triplef( final float x, final float y, final float z ) {

			// x == 0.0F also holds for -0.0F, so negative zero is stored as positive zero; equals
			// treats both as equal while the raw-bit hash would not, so this keeps equal keys
			// hashing alike.
			if( x == 0.0F ) this.x = 0.0F;// x=-0.F  =>  x=0.F
			else this.x = x;

			if( y == 0.0F ) this.y = 0.0F;
			else this.y = y;

			if( z == 0.0F ) this.z = 0.0F;
			else this.z = z;
		}

		/**
		 * Mutating a triple changes its hash, so this and normalize must only be called before the
		 * object is used as a map key.
		 */
		private void add( final float x, final float y, final float z ) {

			this.x += x;
			this.y += y;
			this.z += z;
		}

		/**
		 * A zero vector stays zero instead of becoming NaN.
		 */
		private void normalize() {

			float length = (float)Math.sqrt( x*x + y*y + z*z );
			if( length != 0.0f ) {

				length = 1.0f/length;
				x *= length;
				y *= length;
				z *= length;
			}
		}

		/**
		 * Exact comparison: triples match only when every component compares equal with ==, so
		 * nearly equal values stay distinct keys.
		 */
		public boolean equals(final Object o) {

			final Triplef n = (Triplef)o;
			if( this.x == n.x && this.y == n.y && this.z == n.z ) {
				return true;
			}

			return false;
		}

		/**
		 * Combines the raw bit patterns with the usual multiply-by-31 scheme and folds the upper
		 * 32 bits into the result.
		 */
		public int hashCode(){

			long bits = 1L;
			bits = 31L * bits + Float.floatToRawIntBits(x);
			bits = 31L * bits + Float.floatToRawIntBits(y);
			bits = 31L * bits + Float.floatToRawIntBits(z);
			return (int) (bits ^ (bits >> 32));
		}

		public String toString() {
			return "("+x+", "+y+", "+z+")";
		}
	}

	// local class using double - - - - - - - - - - - - - - - - - - - -

	private final class Tripled {

		private double x=0., y=0., z=0.;

		/**
		 * Double counterpart, used only as a position key when coordinates are double[] or
		 * DoubleBuffer; the same negative-zero normalisation applies.
		 */
		private Tripled( final double x, final double y, final double z ) {

			if( x == 0. ) this.x = 0.;
			else this.x = x;

			if( y == 0. ) this.y = 0.;
			else this.y = y;

			if( z == 0. ) this.z = 0.;
			else this.z = z;
		}

		public boolean equals(final Object o) {

			final Tripled t = (Tripled)o;
			if( this.x == t.x && this.y == t.y && this.z == t.z ) {
				return true;
			}

			return false;
		}

		public int hashCode(){

			long bits = 1L;
			bits = 31L * bits + Double.doubleToRawLongBits(x);
			bits = 31L * bits + Double.doubleToRawLongBits(y);
			bits = 31L * bits + Double.doubleToRawLongBits(z);
			return (int) (bits ^ (bits >> 32));
		}

		public String toString() {
			return "("+x+", "+y+", "+z+")";
		}
	}
}
