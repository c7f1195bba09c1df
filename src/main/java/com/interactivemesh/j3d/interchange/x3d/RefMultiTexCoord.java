package com.interactivemesh.j3d.interchange.x3d;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.media.j3d.TexCoordGeneration;

/**
 * Helper class for reference data with a MultiTextureCoordinate.
 */
final class RefMultiTexCoord {

    String refName     = null;
    boolean isBuffer   = false;


    int texAllCt     = 0;

    int texCoordCt     = 0;          // ... texCoords elements
    int texGenCt       = 0;          // ... genMode elements
    int texDim         = 0;

    ArrayList <float[]>     texCoordsList = null;
    ArrayList <FloatBuffer> texCoordsBufList = null;

    ArrayList <TexCoordGeneration> texCoordGenList = null;  // list of textureunits


    RefMultiTexCoord(String rn, boolean ib, int texDim, int itc, int ttg) {
        refName  = rn;                            // reference set name
        isBuffer = ib;
        this.texDim  = texDim;
        texCoordCt   = itc;
        texGenCt     = ttg;
        // For example, 2 coordinate entries plus 1 generation entry give 3. Here it only sizes the
        // lists.
        texAllCt     = itc + ttg;
        // Only the list that matches isBuffer is created. The other coordinate list stays null.
        if (isBuffer)
            texCoordsBufList = new ArrayList<FloatBuffer>(texAllCt);
        else
            texCoordsList = new ArrayList<float[]>(texAllCt);
        texCoordGenList = new ArrayList<TexCoordGeneration>(texAllCt);
    }


    /*
     * Returns the larger size of the texture coordinate list and the generation list.
     */
    int getLength() {
        // For example, 2 coordinate arrays and 3 generation entries give 3.
        int len = 0;

        // Reads whichever list the constructor created for isBuffer.
        if (isBuffer)
            len = texCoordsBufList.size();
        else
            len = texCoordsList.size();
        len = Math.max(len, texCoordGenList.size());

        return len;
    }

}
