package com.interactivemesh.j3d.interchange.x3d;

import java.nio.FloatBuffer;

/**
 * Helper class for reference data with a user vertex attribut.
 */
final class RefFloatVertAttr {

    int size     = 0 ;     // length of a value  (1 ... 4)
    String name  = null;
    boolean isBuffer = false;

    float[] fvas = null;
    FloatBuffer fvaBuf = null;

    /**
     * The constructor sets only size, name and isBuffer. Both fvas and fvaBuf start null.
     */
    RefFloatVertAttr(int sz, String nam, boolean buf) {
        size = sz;
        name = nam;
        isBuffer = buf;
    }
}
