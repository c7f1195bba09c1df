/*
 * Maps each Java 3D GeometryArray vertex-format flag to an enum constant and converts in both
 * directions. valueFor turns one flag into its constant, and createVertexFormatSet gathers several
 * flags into an EnumSet through valueFor. createVertexFormatBits ORs the flags of a set back into
 * a single int. Each constant keeps its flag in bit, which getGeometryArrayBit returns.
 */
package com.interactivemesh.j3d;

import java.util.EnumSet;

import javax.media.j3d.GeometryArray;

/**
 * VertexFormat defines the vertex component formats.
 */
public enum VertexFormat {
    // javax.media.j3d.GeometryArray int flags
    COORDINATES(GeometryArray.COORDINATES),
    NORMALS(GeometryArray.NORMALS),
    COLOR_3(GeometryArray.COLOR_3),
    COLOR_4(GeometryArray.COLOR_4),
    TEXTURE_COORDINATE_2(GeometryArray.TEXTURE_COORDINATE_2),
    TEXTURE_COORDINATE_3(GeometryArray.TEXTURE_COORDINATE_3),
    TEXTURE_COORDINATE_4(GeometryArray.TEXTURE_COORDINATE_4),
    VERTEX_ATTRIBUTES(GeometryArray.VERTEX_ATTRIBUTES),
    USE_COORD_INDEX_ONLY(GeometryArray.USE_COORD_INDEX_ONLY),
    BY_REFERENCE(GeometryArray.BY_REFERENCE),
    BY_REFERENCE_INDICES(GeometryArray.BY_REFERENCE_INDICES),
    INTERLEAVED(GeometryArray.INTERLEAVED),
    USE_NIO_BUFFER(GeometryArray.USE_NIO_BUFFER);

    /**
     * Runs once per constant with that constant's GeometryArray flag.
     */
    private VertexFormat(int bit) {
        this.bit = bit;
    }

    /**
     * The value of VertexFormat can be retrieved from from the integer value.
     *
     * @param bit  bit value of vertex format
     */
    public static VertexFormat valueFor(int bit) {
        // Compares with ==, so the argument must equal exactly one flag; a combined value such as
        // COORDINATES|NORMALS matches no branch and reaches the exception.
        if (bit == GeometryArray.COORDINATES) {
            return COORDINATES;
        } else if (bit == GeometryArray.NORMALS) {
            return NORMALS;
        } else if (bit == GeometryArray.COLOR_3) {
            return COLOR_3;
        } else if (bit == GeometryArray.COLOR_4) {
            return COLOR_4;
        } else if (bit == GeometryArray.TEXTURE_COORDINATE_2) {
            return TEXTURE_COORDINATE_2;
        } else if (bit == GeometryArray.TEXTURE_COORDINATE_3) {
            return TEXTURE_COORDINATE_3;
        } else if (bit == GeometryArray.TEXTURE_COORDINATE_4) {
            return TEXTURE_COORDINATE_4;
        } else if (bit == GeometryArray.VERTEX_ATTRIBUTES) {
            return VERTEX_ATTRIBUTES;
        } else if (bit == GeometryArray.USE_COORD_INDEX_ONLY) {
            return USE_COORD_INDEX_ONLY;
        } else if (bit == GeometryArray.BY_REFERENCE) {
            return BY_REFERENCE;
        } else if (bit == GeometryArray.BY_REFERENCE_INDICES) {
            return BY_REFERENCE_INDICES;
        } else if (bit == GeometryArray.INTERLEAVED) {
            return INTERLEAVED;
        } else if (bit == GeometryArray.USE_NIO_BUFFER) {
            return USE_NIO_BUFFER;
        } else {
            // Reached for 0, for combined flags and for any other value that is not a single
            // listed flag.
            throw new IllegalArgumentException("bit doesn't specify an vertex component flag = " + bit + " !!");
        }
    }

    /**
     * Create the set of vertex component flags.
     *
     * @param bits array of the int bit value of vertex component
     * @return EnumSet<VertexFormat> of vertex formats
     */
    public static EnumSet<VertexFormat> createVertexFormatSet(int... bits) {
        // Starts empty, so calling with no arguments returns an empty set; a flag passed twice
        // yields one member, since a set holds no duplicates. An invalid flag makes valueFor throw
        // and the partly built set is dropped.
        EnumSet<VertexFormat> enumSet = EnumSet.noneOf(VertexFormat.class);
        for (int b : bits) {
            enumSet.add(valueFor(b));
        }
        return enumSet;
    }

    /**
     * createVertexFormatBits converts EnumSet of VertexFormat to
     * integer of Java3D GeometryArray format bit.
     *
     * @param set  EnumSet of VertexFormat
     * @return integer bit value of GeometryArray format
     */
    public static int createVertexFormatBits(EnumSet<VertexFormat> set) {
        // Starts at 0, so an empty set gives 0. Each member ORs in its own flag, and the order of
        // the checks does not change the result: {COORDINATES, NORMALS} gives COORDINATES|NORMALS.
        // A null set throws NullPointerException at the first contains call.
        int vcBits = 0;
        if (set.contains(BY_REFERENCE)) {
            vcBits |= GeometryArray.BY_REFERENCE;
        }
        if (set.contains(BY_REFERENCE_INDICES)) {
            vcBits |= GeometryArray.BY_REFERENCE_INDICES;
        }
        if (set.contains(COLOR_3)) {
            vcBits |= GeometryArray.COLOR_3;
        }
        if (set.contains(COLOR_4)) {
            vcBits |= GeometryArray.COLOR_4;
        }
        if (set.contains(COORDINATES)) {
            vcBits |= GeometryArray.COORDINATES;
        }
        if (set.contains(INTERLEAVED)) {
            vcBits |= GeometryArray.INTERLEAVED;
        }
        if (set.contains(NORMALS)) {
            vcBits |= GeometryArray.NORMALS;
        }
        if (set.contains(TEXTURE_COORDINATE_2)) {
            vcBits |= GeometryArray.TEXTURE_COORDINATE_2;
        }
        if (set.contains(TEXTURE_COORDINATE_3)) {
            vcBits |= GeometryArray.TEXTURE_COORDINATE_3;
        }
        if (set.contains(TEXTURE_COORDINATE_4)) {
            vcBits |= GeometryArray.TEXTURE_COORDINATE_4;
        }
        if (set.contains(USE_COORD_INDEX_ONLY)) {
            vcBits |= GeometryArray.USE_COORD_INDEX_ONLY;
        }
        if (set.contains(USE_NIO_BUFFER)) {
            vcBits |= GeometryArray.USE_NIO_BUFFER;
        }
        if (set.contains(VERTEX_ATTRIBUTES)) {
            vcBits |= GeometryArray.VERTEX_ATTRIBUTES;
        }
        return vcBits;
    }

    /**
     * get the bit value of VertexFormat.
     */
    public int getGeometryArrayBit() {
        return bit;
    }

    /**
     * The initializer runs before the constructor body, which then overwrites it for every
     * constant.
     */
    private int bit = Integer.MIN_VALUE;

}
