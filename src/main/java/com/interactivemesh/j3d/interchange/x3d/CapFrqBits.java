/*
 * Applies capability and capability-frequency bits to Java 3D scene graph objects, limited by a
 * per-type mask of the capability indices that type accepts. getCapSet picks that mask through
 * ordered instanceof tests. setCapBits walks indices 0 to maxInt-1 and sets or clears each
 * capability, and its frequent hint, whose index is in the mask. A negative capBits or frqBits
 * leaves that half untouched. Both methods synchronize on the class, and the private masks are
 * only read.
 */
package com.interactivemesh.j3d.interchange.x3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DecalGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.NodeComponent;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeObject;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.ViewSpecificGroup;

/**
 * Sets capability and frequency bits of scene graph objects.
 */
final class CapFrqBits {

    // supported capability bits per scene graph object type
    private static long bg = 211106232795131L;
    /**
     * Each value is a mask over capability indices: bit i set means index i is applied for that
     * object type. Several types share the same mask value.
     */
    private static long dg = 211106233057275L;
    private static long g = 211106232664059L;
    private static long og = 211106233057275L;
    private static long sg = 211106232795131L;
    private static long sw = 211106233057275L;
    private static long tg = 211106233057275L;
    private static long vsg = 211106233057275L;
    private static long beh = 211106232537083L;
    private static long s3d = 211106233575411L;
    private static long o3d = 211106500962291L;
    private static long link = 211106232549371L;
    private static long appearance = 4194303L;
    private static long shaderAppear = 67108863L;
    private static long colAttr = 15L;
    private static long lineAttr = 63L;
    private static long material = 3L;
    private static long pointAttr = 15L;
    private static long polyAttr = 255L;
    private static long rendAttr = 65535L;
    private static long textureCM3D = 32767L;
    private static long texture2D = 65535L;
    private static long texAttr = 1023L;
    private static long texCoordGene = 63L;
    private static long texUnitState = 3L;
    private static long transAttr = 63L;
    private static long imageComp = 15L;
    private static long geometryArray = 14287102L;
    private static long indGeomArray = 64748798L;
    private static long shaderProgram = 3L;
    private static long shaderAttrSet = 3L;
    private static long shaderAttrObject = 3L;

    /**
     * Only indices 0 to 49 are scanned, so any mask bit at 50 or above is never applied; 1L<<i
     * stays inside the long range for these shifts.
     */
    private static int maxInt = 50;

    /**
     * Returns the mask for the most specific listed type, so within each branch a subclass must be
     * tested before its superclass, or it would get the superclass mask.
     */
    private static synchronized long getCapSet(SceneGraphObject sgo) {
        long capSet = 0L;
        if (sgo instanceof NodeComponent) {
            if (sgo instanceof Material) {
                capSet = material;
            }
            else if (sgo instanceof TransparencyAttributes) {
                capSet = transAttr;
            }
            else if (sgo instanceof PolygonAttributes) {
                capSet = polyAttr;
            }
            else if (sgo instanceof LineAttributes) {
                capSet = lineAttr;
            }
            else if (sgo instanceof ColoringAttributes) {
                capSet = colAttr;
            }
            else if (sgo instanceof RenderingAttributes) {
                capSet = rendAttr;
            }
            else if (sgo instanceof PointAttributes) {
                capSet = pointAttr;
            }
            else if (sgo instanceof IndexedGeometryArray) {
                capSet = indGeomArray;
            }
            else if (sgo instanceof GeometryArray) {
                capSet = geometryArray;
            }
            else if (sgo instanceof ShaderAppearance) {
                capSet = shaderAppear;
            }
            else if (sgo instanceof Appearance) {
                capSet = appearance;
            }
            else if (sgo instanceof Texture2D) {
                capSet = texture2D;
            }
            else if (sgo instanceof Texture) {
                capSet = textureCM3D;
            }
            else if (sgo instanceof TexCoordGeneration) {
                capSet = texCoordGene;
            }
            else if (sgo instanceof TextureAttributes) {
                capSet = texAttr;
            }
            else if (sgo instanceof TextureUnitState) {
                capSet = texUnitState;
            }
            else if (sgo instanceof ImageComponent) {
                capSet = imageComp;
            }
            else if (sgo instanceof ShaderAttributeObject) {
                capSet = shaderAttrObject;
            }
            else if (sgo instanceof ShaderAttributeSet) {
                capSet = shaderAttrSet;
            }
            else if (sgo instanceof ShaderProgram) {
                capSet = shaderProgram;
            }
        }
        else if (sgo instanceof Group) {
            // Any Group starts with the generic mask; the listed subclasses override it, and an
            // unlisted Group subclass keeps g.
            capSet = g;
            if (sgo instanceof TransformGroup) {
                capSet = tg;
            }
            else if (sgo instanceof BranchGroup) {
                capSet = bg;
            }
            else if (sgo instanceof SharedGroup) {
                capSet = sg;
            }
            else if (sgo instanceof Switch) {
                capSet = sw;
            }
            else if (sgo instanceof ViewSpecificGroup) {
                capSet = vsg;
            }
            else if (sgo instanceof DecalGroup) {
                capSet = dg;
            }
            else if (sgo instanceof OrderedGroup) {
                capSet = og;
            }
        }
        else if (sgo instanceof OrientedShape3D) {
            capSet = o3d;
        }
        else if (sgo instanceof Shape3D) {
            capSet = s3d;
        }
        else if (sgo instanceof Behavior) {
            capSet = beh;
        }
        else if (sgo instanceof Link) {
            capSet = link;
        }
        // Stays 0 for any type not listed, such as a NodeComponent outside the list or a node like
        // a Light.
        return capSet;
    }

    static synchronized void setCapBits(SceneGraphObject sgo, long capBits, long frqBits) {
        long capSet = getCapSet(sgo);
        // A zero mask means no capability of this object is changed at all.
        if (capSet == 0L) {
            return;
        }
        long mask = 1L;
        // Both values given: a single pass applies capabilities and frequency hints together.
        if (capBits >= 0L && frqBits >= 0L) {
            for (int i=0; i<maxInt; i++) {
                mask = 1L<<i;
                // Indices outside the mask keep their current state. Example: mask bits {1,3},
                // capBits 2 (bit 1), frqBits 0 gives setCapability(1), clearCapability(3), and
                // clearCapabilityIsFrequent for 1 and 3.
                if ((capSet&mask) != 0L) {
                    if ((capBits & mask) != 0L) {
                        sgo.setCapability(i);
                    }
                    else {
                        sgo.clearCapability(i);
                    }
                    if ((frqBits&mask) != 0L) {
                        sgo.setCapabilityIsFrequent(i);
                    }
                    else {
                        sgo.clearCapabilityIsFrequent(i);
                    }
                }
            }
        }
        else {
            // Only one value given: capBits >= 0 with frqBits < 0 changes capabilities only, the
            // reverse changes frequency hints only, and both negative changes nothing.
            if (capBits >= 0L) {
                for (int i=0; i<maxInt; i++) {
                    mask = 1L<<i;
                    if ((capSet&mask) != 0L) {
                        if ((capBits & mask) != 0L) {
                            sgo.setCapability(i);
                        }
                        else {
                            sgo.clearCapability(i);
                        }
                    }
                }
            }
            else if (frqBits >= 0L) {
                for (int i=0; i<maxInt; i++) {
                    mask = 1L<<i;
                    if ((capSet&mask) != 0L) {
                        if ((frqBits & mask) != 0L) {
                            sgo.setCapabilityIsFrequent(i);
                        }
                        else {
                            sgo.clearCapabilityIsFrequent(i);
                        }
                    }
                }
            }
        }
    }

}
