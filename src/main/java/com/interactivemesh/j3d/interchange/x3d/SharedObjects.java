/*
 * Collects, for one import, the string-keyed lookup maps through which shared X3D nodes and parts
 * of nodes are reused: appearances, line attributes, materials, textures, geometry sets, and raw
 * vertex arrays or NIO buffers. The constructor's flag decides whether the metadata maps and the
 * optional attribute, shader and image maps are created at all; when it is false those fields stay
 * null. clear() disposes every stored AppearanceNode and GeometrySet, empties the maps and then
 * nulls the fields, so the instance cannot be used again afterwards.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.imageio.spi.ImageReaderSpi;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderAttribute;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;

/**
 * Helper class for all shared X3D nodes / parts of nodes.
 */
final class SharedObjects {

    /**
     * These four metadata maps, like the attribute, shader and image maps further down, are null
     * unless the constructor received true, so callers must check before using them.
     */
    HashMap<String, MetaDataSet> metaSetRefs = null;
    HashMap<String, MetaDataOne> metaOneRefs = null;
    HashMap<String, X3dMetadataSet> userSetRefs = null;
    HashMap<String, X3dMetadataValue> userValueRefs = null;

    /**
     * Always created, whatever the metadata flag; clear() calls dispose() on each value before
     * emptying the map.
     */
    HashMap<String, AppearanceNode> appearRefs  = new HashMap<String, AppearanceNode>();

    HashMap<String, LineAttributes> lineRefs    = new HashMap<String, LineAttributes>();

    HashMap<String, RefMaterial> matRefs      = new HashMap<String, RefMaterial>();

    // one list entry per texture unit
    HashMap<String, ArrayList<Transform3D>> texTransMultiRefs  = new HashMap<String, ArrayList<Transform3D>>();
    HashMap<String, ArrayList<TextureAttributes>> texAttrMultiRefs   = new HashMap<String, ArrayList<TextureAttributes>>();
    HashMap<String, ArrayList<Texture>> texMultiRefs = new HashMap<String, ArrayList<Texture>>();
    /**
     * Unlike its neighbours, this map is created only when metadata is enabled, so it may be null.
     */
    HashMap<String, TextureUnitState> texUnitRefs = null;

    // normal textures with only one unit
    HashMap<String, Transform3D> texTransRefs  = new HashMap<String, Transform3D>();
    HashMap<String, TextureAttributes> texAttrRefs   = new HashMap<String, TextureAttributes>();
	HashMap<String, Texture> texRefs = new HashMap<String, Texture>();
    HashMap<String, Texture2D> texPropRefs = new HashMap<String, Texture2D>();

    HashMap<String, ColoringAttributes> colAttrRefs = null;
    HashMap<String, PointAttributes> pointAttrRefs = null;
    HashMap<String, PolygonAttributes> polyAttrRefs = null;
    HashMap<String, RenderingAttributes> rendAttrRefs = null;
    HashMap<String, TransparencyAttributes> transAttrRefs = null;
    HashMap<String, ShaderAttributeSet> shaderAttrSetRefs = null;
    HashMap<String, ShaderAttribute> shaderAttrRefs = null;
    HashMap<String, ShaderProgram> shaderProgRefs  = null;
    HashMap<String, Shader> shaderRefs = null;
    HashMap<String, ImageComponent> imageRefs = null;
    HashMap<String, ImageReaderSpi> imageReaderSpiRefs = null;

    /**
     * Geometry nodes that may be referenced again; clear() disposes each one before emptying the
     * map.
     */
    HashMap<String, GeometrySet> geomSetRefs = new HashMap<String, GeometrySet>();

    /**
     * Shared raw vertex data by name, kept both as NIO buffers and as plain arrays, each in a
     * double and a float form; the double maps start with an initial capacity of 1.
     */
    HashMap<String, DoubleBuffer> geomDBufRefs = new HashMap<String, DoubleBuffer>(1);
    HashMap<String, FloatBuffer> geomFBufRefs = new HashMap<String, FloatBuffer>();

    HashMap<String, double[]> geomDsRefs = new HashMap<String, double[]>(1);
    HashMap<String, float[]> geomFsRefs = new HashMap<String, float[]>();

    /**
     * Shared texture-coordinate generators, float vertex attributes and multi-texture coordinate
     * sets, keyed by name like the arrays above.
     */
    HashMap<String, TexCoordGeneration> geomTCGRefs = new HashMap<String, TexCoordGeneration>();

    HashMap<String, RefFloatVertAttr> geomFVARefs = new HashMap<String, RefFloatVertAttr>();

    HashMap<String, RefMultiTexCoord> geomMTCRefs = new HashMap<String, RefMultiTexCoord>();


    /**
     * Kept so that clear() clears and nulls only the maps the constructor actually created;
     * touching those maps when this is false would throw a NullPointerException.
     */
    private boolean isMetadata = false;

    /*
     * The metadata maps and the optional attribute maps are only created if isMetadata is true.
     */
    SharedObjects(boolean idm) {
        isMetadata = idm;

        if (isMetadata) {
            metaSetRefs   = new HashMap<String, MetaDataSet>();
            metaOneRefs   = new HashMap<String, MetaDataOne>();
            userSetRefs   = new HashMap<String, X3dMetadataSet>();
            userValueRefs = new HashMap<String, X3dMetadataValue>();

            colAttrRefs    = new HashMap<String, ColoringAttributes>();
            pointAttrRefs  = new HashMap<String, PointAttributes>();
            polyAttrRefs   = new HashMap<String, PolygonAttributes>();
            rendAttrRefs   = new HashMap<String, RenderingAttributes>();
            transAttrRefs  = new HashMap<String, TransparencyAttributes>();
            texUnitRefs    = new HashMap<String, TextureUnitState>();
            shaderAttrSetRefs = new HashMap<String, ShaderAttributeSet>();
            shaderAttrRefs = new HashMap<String, ShaderAttribute>();
            shaderProgRefs = new HashMap<String, ShaderProgram>();
            shaderRefs     = new HashMap<String, Shader>();

            imageRefs   = new HashMap<String, ImageComponent>();
            // Initial capacity of 1, unlike the other optional maps.
            imageReaderSpiRefs = new HashMap<String, ImageReaderSpi>(1);
        }
    }


    /*
     * Disposes of all appearances and geometries and clears the maps
     */
    void clear() {
        // Each AppearanceNode is disposed while it can still be reached; once the map is cleared
        // and nulled below, it could not be reached any more.
        if (!appearRefs.isEmpty()) {
            Collection<AppearanceNode> aRefs  = appearRefs.values();
            for (AppearanceNode appearNode : aRefs) {
                appearNode.dispose();
            }
        }
        appearRefs.clear();
        lineRefs.clear();
        matRefs.clear();
        texAttrMultiRefs.clear();
        texMultiRefs.clear();
        texAttrRefs.clear();
        texRefs.clear();
        texPropRefs.clear();

        // Geometry sets follow the same order as the appearances above: dispose first, then clear.
        if (!geomSetRefs.isEmpty()) {
            Collection<GeometrySet> geomRefs = geomSetRefs.values();
            for (GeometrySet geomSet : geomRefs) {
                geomSet.dispose();
            }
        }
        geomSetRefs.clear();

        geomDBufRefs.clear();
        geomFBufRefs.clear();
        geomDsRefs.clear();
        geomFsRefs.clear();
        geomTCGRefs.clear();
        geomFVARefs.clear();
        geomMTCRefs.clear();

        // Nulling the fields after clearing makes the object single-use: any later lookup through
        // them throws a NullPointerException, so clear() must be the last call on an instance.
        appearRefs = null;
        lineRefs = null;
        matRefs = null;
        texAttrMultiRefs = null;
        texMultiRefs = null;
        texAttrRefs = null;
        texRefs = null;
        texPropRefs = null;
        geomSetRefs = null;
        geomDBufRefs = null;
        geomFBufRefs = null;
        geomDsRefs = null;
        geomFsRefs = null;
        geomTCGRefs = null;
        geomFVARefs = null;
        geomMTCRefs = null;

        // The optional maps exist only when isMetadata is true, so this guard keeps clear() from
        // dereferencing null fields when metadata was off.
        if (isMetadata) {
            metaSetRefs.clear();
            metaOneRefs.clear();
            userSetRefs.clear();
            userValueRefs.clear();
            colAttrRefs.clear();
            pointAttrRefs.clear();
            polyAttrRefs.clear();
            rendAttrRefs.clear();
            transAttrRefs.clear();
            texUnitRefs.clear();
            shaderAttrSetRefs.clear();
            shaderAttrRefs.clear();
            shaderProgRefs.clear();
            shaderRefs.clear();
            imageRefs.clear();
            imageReaderSpiRefs.clear();

            metaSetRefs = null;
            metaOneRefs = null;
            userSetRefs = null;
            userValueRefs = null;
            colAttrRefs = null;
            pointAttrRefs = null;
            polyAttrRefs = null;
            rendAttrRefs = null;
            transAttrRefs = null;
            texUnitRefs = null;
            shaderAttrSetRefs = null;
            shaderAttrRefs = null;
            shaderProgRefs = null;
            shaderRefs = null;
            imageRefs = null;
            imageReaderSpiRefs = null;
        }
    }
}
