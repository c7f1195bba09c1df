/*
 * Holds a Material together with a TransparencyAttributes and a ColoringAttributes, so the three
 * can be stored and shared as one entry. The constructor keeps the given references, any of which
 * may be null, and each getter returns the stored one unchanged.
 */
package com.interactivemesh.j3d.interchange.x3d;

import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.TransparencyAttributes;

/**
 * Helper class for reference data with a Material instance.
 */
final class RefMaterial {

    private Material material = null;
    private TransparencyAttributes transAttr = null;
    private ColoringAttributes colAttr = null;

    RefMaterial(Material mat, TransparencyAttributes transAt, ColoringAttributes colAt) {
        material  = mat;
        transAttr = transAt;
        colAttr   = colAt;
    }

    Material getMaterial() {
        return material;
    }

    TransparencyAttributes getTransparencyAttributes() {
        return transAttr;
    }

    ColoringAttributes getColoringAttributes() {
        return colAttr;
    }

}
