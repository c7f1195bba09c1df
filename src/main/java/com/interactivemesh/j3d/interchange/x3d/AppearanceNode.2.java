package com.interactivemesh.j3d.interchange.x3d;
import com.interactivemesh.image.ImageFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.NodeComponent;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Texture3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.vecmath.Color4f;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds Java 3D textures from X3D texture elements. DEF and USE are resolved through the maps in
 * sharedObj, so a USE gets the same instance that was built for the DEF.
 */
final class AppearanceNode {
    private ImageFactory imageUtil = null;
    private XShapeImporterImpl shapeImporter = null;
    private Utils utils = null;
    private Map<String,SceneGraphObject> namedSGOs = null;

    private SharedObjects sharedObj = null;

    private Appearance appearance = null;
    private boolean isShared = false;

    private TextureUnitState[] texUnitStates = null;
    private boolean[] isTexUnitUSEd = null;
    private boolean isMultiTexture = false;

    private ArrayList<Texture> textureList = null;
    private ArrayList<TextureAttributes> textexAttrList = null;
    private ArrayList<TextureAttributes> texAttrList = null;

    Appearance getAppearance() {
        return appearance;
    }

    boolean isShared() {
        return isShared;
    }

    void setShared(boolean shared) {
        isShared = shared;
    }

    boolean isMultiTexture() {
        return isMultiTexture;
    }

    /**
     * Drops all references and empties the lists. After this the node no longer holds its
     * appearance, so it should not be used again.
     */
    void dispose() {
        shapeImporter = null;
        sharedObj = null;
        namedSGOs = null;
        appearance = null;

        if(textureList != null) {
            textureList.clear();
        }
        if(textexAttrList != null) {
            textexAttrList.clear();
        }
        if(texAttrList != null) {
            texAttrList.clear();
        }

        texUnitStates = null;
        isTexUnitUSEd = null;

        imageUtil = null;
    }

    /**
     * Accepts the same three tags that createTexture dispatches on. Any other tag makes
     * createTexture throw.
     */
    private boolean isTextureElement(Element texElement) {
        String tagName = texElement.getTagName();
        boolean isTexture = false;

        if (tagName.equals("ImageTexture")) {
            isTexture = true;
        } else if (tagName.equals("ComposedCubeMapTexture")) {
            isTexture = true;
        } else if (tagName.equals("ComposedTexture3D")) {
            isTexture = true;
        }

        return isTexture;
    }

    /**
     * Returns the texture for an X3D texture element. A USE returns the earlier DEF'd instance.
     * Otherwise a new texture is built, metadata extensions are applied, and it is registered
     * under its name and its DEF.
     */
    private Texture createTexture(Element texElement) {
        String attrString = texElement.getAttribute("USE");

        // A USE can only resolve a DEF that was already processed, because texRefs is filled only
        // at the end of this method.
        if(attrString != null && attrString.length() > 0) {
            Texture texture = sharedObj.texRefs.get(attrString);
            if(texture != null)
                return texture;
            else
                throw new X3dImportException("Shared Texture not found: = " + texElement.getTagName() + " USE = " + attrString + " !");
        }

        MetaDataSet texMetaSet = null;
        if(shapeImporter.isJ3DExts)
            texMetaSet = shapeImporter.getSGOMetadataSet(texElement.getChildNodes());

        MetaDataOne one = null;
        Class cl = Texture.class;
        Field f = null;
        // Integer.MIN_VALUE means "not given in metadata". getTexture2D checks for it before
        // falling back to the image format or the TextureProperties border width.
        int metaTexFormat = Integer.MIN_VALUE;
        int metaBoundWidth = Integer.MIN_VALUE;

        if(texMetaSet != null) {
            try {
                one = texMetaSet.getOne("TextureFormat");
                if(one != null) {
                    // The metadata string names a public static int constant of Texture. For
                    // example "RGBA" resolves to Texture.RGBA. An unknown name raises
                    // NoSuchFieldException, which is rethrown as an import error.
                    f = cl.getField(one.getString());
                    metaTexFormat = f.getInt(null);
                }
            } catch (NoSuchFieldException ex) {
                throw new X3dImportException(ex);
            } catch (IllegalAccessException ex) {
                throw new X3dImportException(ex);
            }

            one = texMetaSet.getOne("BoundaryWidth");
            if(one != null) {
                metaBoundWidth = one.getInteger();
            }
        }

        Texture texture = null;
        String name = null;//Name or DEF
        String tagName = texElement.getTagName();
        String defName = texElement.getAttribute("DEF");
        // An absent DEF is normalized to "" so the later length checks decide whether it is
        // registered.
        if(defName == null || defName.length() < 1)
            defName = "";

        if (tagName.equals("ImageTexture")) {
            texture = getTexture2D(texElement, texMetaSet, metaTexFormat, metaBoundWidth, defName);
        } else if (tagName.equals("ComposedCubeMapTexture")) {
            texture = getTexCubeMap(texElement, texMetaSet, metaTexFormat, metaBoundWidth, defName);
        } else if (tagName.equals("ComposedTexture3D")) {
            texture = getTexture3D(texElement, texMetaSet, metaTexFormat, metaBoundWidth, defName);
        } else {
            throw new X3dImportException("Texture node isn't supported: " + tagName + " !!");
        }

        // getTexture2D returns null when no image could be loaded. That case ends the import here.
        if(texture == null) {
            throw new X3dImportException(tagName + "couldn't be created ! DEF = " + defName + " !!");
        }

        if(texMetaSet != null) {
            shapeImporter.setNodeCompMetadataProps((NodeComponent)texture, texMetaSet);

            // The name is read only after the metadata properties are applied. A name already on
            // the texture wins, and DEF becomes the name only when none is set. Without metadata,
            // name stays null and the texture is not put into namedSGOs.
            String refName = "DEF/Name = na !!";
            //Name or DEF
            name = texture.getName();
            if(name != null)
                refName = "Name = " + name + " !!";
            else if(defName.length() > 0) {
                texture.setName((name = defName));
                refName = "DEF = " + name + " !!";
            }

            one = texMetaSet.getOne("Enable");
            if(one != null) {
                texture.setEnable(one.getBoolean());
            }

            one = texMetaSet.getOne("BoundaryColor");
            if(one != null) {
                float[] col = (float[])one.getValue();
                // Needs exactly four floats, passed in RGBA order.
                if(col != null && col.length == 4) {
                    texture.setBoundaryColor(col[0],col[1],col[2],col[3]);
                } else {
                    throw new X3dImportException(tagName + " Extension : BoundaryColor couldn't be created ! " + refName);
                }
            }

            one = texMetaSet.getOne("MaximumLevel");
            if(one != null) {
                texture.setMaximumLevel(one.getInteger());
            }

            one = texMetaSet.getOne("BaseLevel");
            if(one != null) {
                texture.setBaseLevel(one.getInteger());
            }

            one = texMetaSet.getOne("MaximumLOD");
            if(one != null) {
                texture.setMaximumLOD(one.getFloat());
            }

            one = texMetaSet.getOne("MinimumLOD");
            if(one != null) {
                texture.setMinimumLOD(one.getFloat());
            }

            one = texMetaSet.getOne("LodOffset");
            if(one != null) {
                float[] lod = (float[])one.getValue();
                // Needs exactly three offsets, for s, t and r.
                if (lod != null && lod.length == 3) {
                    texture.setLodOffset(lod[0],lod[1],lod[2]);
                } else {
                    throw new X3dImportException(tagName + " Extension : LodOffset lod = null or lod.length != 3 ! " + refName);
                }
            }

            one = texMetaSet.getOne("Filter4Func");
            if(one != null) {
                float[] fil4 = (float[])one.getValue();
                // At least four filter weights are required.
                if(fil4 != null && fil4.length > 3) {
                    texture.setFilter4Func(fil4);
                } else {
                    throw new X3dImportException(tagName + " Extension : Filter4Func fil4 = null or fil4.length <= 3 ! " + refName);
                }
            }

            // Either sharpen entry alone turns sharpening on. Both arrays must then be non-empty
            // and the same length. For example, LOD and PTS of 3 values each are accepted, but LOD
            // given without PTS leaves PTS empty and throws.
            float[] shLOD = new float[0];
            float[] shPTS = new float[0];
            boolean isSharpen = false;
            one = texMetaSet.getOne("SharpenTextureFuncLOD");
            if(one != null) {
                float[] lod = (float[])one.getValue();
                if(lod != null && lod.length > 0)
                    shLOD = lod;
                isSharpen = true;
            }
            one = texMetaSet.getOne("SharpenTextureFuncPTS");
            if(one != null) {
                float[] pts = (float[])one.getValue();
                if(pts != null && pts.length > 0)
                    shPTS = pts;
                isSharpen = true;
            }
            if(isSharpen) {
                if (shLOD.length == shPTS.length && shPTS.length > 0) {
                    texture.setSharpenTextureFunc(shLOD,shPTS);
                } else {
                    throw new X3dImportException(tagName + " Extension : SharpenTextureFunc shLOD.length != shPTS.length or shPTS.length = 0 ! " + refName);
                }
            }

            one = texMetaSet.getOne("AnisotropicFilterDegree");
            if(one != null) {
                texture.setAnisotropicFilterDegree(one.getFloat());
            }

            // Filter and boundary modes are resolved by constant name, the same way as
            // TextureFormat above.
            try {
                one = texMetaSet.getOne("AnisotropicFilterMode");
                if(one != null) {
                    f = cl.getField(one.getString());
                    texture.setAnisotropicFilterMode(f.getInt(null));
                }

                one = texMetaSet.getOne("MinFilter");
                if(one != null) {
                    f = cl.getField(one.getString());
                    texture.setMinFilter(f.getInt(null));
                }

                one = texMetaSet.getOne("MagFilter");
                if(one != null) {
                    f = cl.getField(one.getString());
                    texture.setMagFilter(f.getInt(null));
                }

                one = texMetaSet.getOne("BoundaryModeS");
                if(one != null) {
                    f = cl.getField(one.getString());
                    texture.setBoundaryModeS(f.getInt(null));
                }

                one = texMetaSet.getOne("BoundaryModeT");
                if(one != null) {
                    f = cl.getField(one.getString());
                    texture.setBoundaryModeT(f.getInt(null));
                }

                // Boundary mode R exists only on 3D textures. The cast holds because this tag is
                // built by getTexture3D.
                if (tagName.equals("ComposedTexture3D")) {
                    one = texMetaSet.getOne("BoundaryModeR");
                    if(one != null) {
                        f = cl.getField(one.getString());
                        ((Texture3D)texture).setBoundaryModeR(f.getInt(null));
                    }
                }
                
            } catch (NoSuchFieldException ex) {
                throw new X3dImportException(ex);
            } catch (IllegalAccessException ex) {
                throw new X3dImportException(ex);
            }
        }

        if(name != null) {
            namedSGOs.put(name, texture);
        }
        if(defName.length() > 0) {
            sharedObj.texRefs.put(defName, texture);
        }
        return texture;
    }

    /**
     * Builds a Texture2D from an ImageTexture element, with optional TextureProperties, image
     * metadata and mipmap levels. Returns null when no base image is available.
     */
    private Texture2D getTexture2D(Element texElement, MetaDataSet texMetaSet, int metaTexFormat, int metaBoundWidth, String defName) {
        Texture2D texpropTex2D = null;

        // getElementsByTagName searches all descendants, and only the first TextureProperties
        // found is used.
        NodeList texpropList = texElement.getElementsByTagName("TextureProperties");
        if(texpropList != null && texpropList.getLength() > 0) {
            Element texpropElement = (Element)texpropList.item(0);
            String attrString = texpropElement.getAttribute("USE");
            if(attrString != null && attrString.length() > 0) {
                texpropTex2D = sharedObj.texPropRefs.get(attrString);
                if(texpropTex2D == null)
                    throw new X3dImportException("Shared TextureProperties not found: USE = " + attrString + " !");
            } else {
                String defNameProp = texpropElement.getAttribute("DEF");
                if(defNameProp == null || defNameProp.length() < 1)
                    defNameProp = "";

                int borderWidth = 0;
                attrString = texpropElement.getAttribute("borderWidth");
                if(attrString != null && attrString.length() > 0)
                    borderWidth = Integer.valueOf(attrString);

                // This texture serves only as a holder for the parsed properties. Its anisotropy,
                // boundary color, boundary modes, filters and border width are copied into the
                // real texture below. Its size and format are not used.
                texpropTex2D = new Texture2D(Texture.BASE_LEVEL,Texture.RGB,10,10,borderWidth);

                attrString = texpropElement.getAttribute("anisotropicDegree");
                if(attrString != null && attrString.length() > 0) {
                    texpropTex2D.setAnisotropicFilterDegree(Float.valueOf(attrString));
                    // The degree takes effect only in single-value mode, so the mode is set
                    // together with it.
                    texpropTex2D.setAnisotropicFilterMode(Texture.ANISOTROPIC_SINGLE_VALUE);
                }

                attrString = texpropElement.getAttribute("borderColor");
                if(attrString != null && attrString.length() > 0) {
                    float col[] = utils.getFloatArray(attrString);
                    if(col == null || col.length != 4) {
                        throw new X3dImportException("TextureProperties: borderColor col == null || col.length != 4 ! DEF = " + defNameProp + " !");
                    } else {
                        texpropTex2D.setBoundaryColor(col[0],col[1],col[2],col[3]);
                    }
                }

                // Both boundary modes default to WRAP. The attribute values are compared ignoring
                // case, and an unrecognized value throws.
                texpropTex2D.setBoundaryModeS(Texture.WRAP);
                texpropTex2D.setBoundaryModeT(Texture.WRAP);
                attrString = texpropElement.getAttribute("boundaryModeS");
                if(attrString != null && attrString.length() > 0) {
                    if(attrString.equalsIgnoreCase("CLAMP")) {
                        texpropTex2D.setBoundaryModeS(Texture.CLAMP);
                    } else if(attrString.equalsIgnoreCase("REPEAT")) {
                        texpropTex2D.setBoundaryModeS(Texture.WRAP);
                    } else if(attrString.equalsIgnoreCase("CLAMP_TO_EDGE")) {
                        texpropTex2D.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
                    } else if(attrString.equalsIgnoreCase("CLAMP_TO_BOUNDARY")) {
                        texpropTex2D.setBoundaryModeS(Texture.CLAMP_TO_BOUNDARY);
                    } else if(attrString.equalsIgnoreCase("MIRRORED_REPEAT")) {
                        texpropTex2D.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
                    } else {
                        throw new X3dImportException("TextureProperties: boundaryModeS = " + attrString + "! DEF = " + defNameProp + " !");
                    }
                }
                attrString = texpropElement.getAttribute("boundaryModeT");
                if(attrString != null && attrString.length() > 0) {
                    if(attrString.equalsIgnoreCase("CLAMP")) {
                        texpropTex2D.setBoundaryModeT(Texture.CLAMP);
                    } else if(attrString.equalsIgnoreCase("REPEAT")) {
                        texpropTex2D.setBoundaryModeT(Texture.WRAP);
                    } else if(attrString.equalsIgnoreCase("CLAMP_TO_EDGE")) {
                        texpropTex2D.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
                    } else if(attrString.equalsIgnoreCase("CLAMP_TO_BOUNDARY")) {
                        texpropTex2D.setBoundaryModeT(Texture.CLAMP_TO_BOUNDARY);
                    } else if(attrString.equalsIgnoreCase("MIRRORED_REPEAT")) {
                        texpropTex2D.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
                    } else {
                        throw new X3dImportException("TextureProperties: boundaryModeT = " + attrString + "! DEF = " + defNameProp + " !");
                    }
                }

                // With TextureProperties the default filtering is point sampling. Without them,
                // linear filtering is used further below.
                texpropTex2D.setMagFilter(Texture.BASE_LEVEL_POINT);
                texpropTex2D.setMinFilter(Texture.BASE_LEVEL_POINT);
                attrString = texpropElement.getAttribute("magnificationFilter");
                if(attrString != null && attrString.length() > 0) {
                    if(attrString.equalsIgnoreCase("AVG_PIXEL")) {
                        texpropTex2D.setMagFilter(Texture.BASE_LEVEL_LINEAR);
                    } else if(attrString.equalsIgnoreCase("DEFAULT")) {
                        texpropTex2D.setMagFilter(Texture.BASE_LEVEL_POINT);
                    } else if(attrString.equalsIgnoreCase("FASTEST")) {
                        texpropTex2D.setMagFilter(Texture.FASTEST);
                    } else if(attrString.equalsIgnoreCase("NEAREST_PIXEL")) {
                        texpropTex2D.setMagFilter(Texture.BASE_LEVEL_POINT);
                    } else if(attrString.equalsIgnoreCase("NICEST")) {
                        texpropTex2D.setMagFilter(Texture.NICEST);
                    } else {
                        throw new X3dImportException("TextureProperties: magnificationFilter = " + attrString + "! DEF = " + defNameProp + " !");
                    }
                }
                attrString = texpropElement.getAttribute("minificationFilter");
                if(attrString != null && attrString.length() > 0) {
                    if(attrString.equalsIgnoreCase("AVG_PIXEL")) {
                        texpropTex2D.setMinFilter(Texture.BASE_LEVEL_LINEAR);
                    } else if(attrString.equalsIgnoreCase("AVG_PIXEL_AVG_MIPMAP")) {
                        texpropTex2D.setMinFilter(Texture.MULTI_LEVEL_LINEAR);
                    } else if(attrString.equalsIgnoreCase("AVG_PIXEL_NEAREST_MIPMAP")) {
                        texpropTex2D.setMinFilter(Texture.MULTI_LEVEL_POINT);
                    } else if(attrString.equalsIgnoreCase("DEFAULT")) {
                        texpropTex2D.setMinFilter(Texture.BASE_LEVEL_POINT);
                    } else if(attrString.equalsIgnoreCase("FASTEST")) {
                        texpropTex2D.setMinFilter(Texture.FASTEST);
                    } else if(attrString.equalsIgnoreCase("NEAREST_PIXEL")) {
                        texpropTex2D.setMinFilter(Texture.BASE_LEVEL_POINT);
                    } else if(attrString.equalsIgnoreCase("NEAREST_PIXEL_AVG_MIPMAP")) {
                        texpropTex2D.setMinFilter(Texture.MULTI_LEVEL_LINEAR);
                    } else if(attrString.equalsIgnoreCase("NEAREST_PIXEL_NEAREST_MIPMAP")) {
                        texpropTex2D.setMinFilter(Texture.MULTI_LEVEL_POINT);
                    } else if(attrString.equalsIgnoreCase("NICEST")) {
                        texpropTex2D.setMinFilter(Texture.NICEST);
                    } else {
                        throw new X3dImportException("TextureProperties: minificationFilter = " + attrString + "! DEF = " + defNameProp + " !");
                    }
                }

                // The holder is registered only after all attributes are parsed, so a later USE
                // shares the fully configured object.
                if(defNameProp.length() > 0)
                    sharedObj.texPropRefs.put(defNameProp, texpropTex2D);
            }
        }

        String urlsString = texElement.getAttribute("url");
        if(urlsString != null && urlsString.length() > 0) {
        }

        MetaDataSet imageCompSet = null;
        if(texMetaSet != null)
            imageCompSet = texMetaSet.getSet("ImageComponent");

        ImageComponent2D image2D = getImageComp2D(urlsString, imageCompSet, defName);
        if(image2D == null)
            return null;

        int mipMapMode = Texture2D.BASE_LEVEL;
        ImageComponent2D[] image2DMipMaps = (ImageComponent2D[])null;
        if(texMetaSet != null) {
            ArrayList<MetaDataSet> mipmapSets = texMetaSet.getSets("MipMapImage2D");
            int length = 0;
            if(mipmapSets != null && (length = mipmapSets.size()) > 0) {
                MetaDataOne one;
                MetaDataSet set;
                mipMapMode = Texture2D.MULTI_LEVEL_MIPMAP;
                // Slot 0 holds the base image and slots 1..n hold the mipmap levels. For example,
                // two MipMapImage2D sets give an array of 3, filled at levels 1 and 2. Each level
                // must be at least 1 and may appear only once.
                image2DMipMaps = new ImageComponent2D[length + 1];
                image2DMipMaps[0] = image2D;

                ImageComponent2D image2DMM = null;
                for(Iterator<MetaDataSet> iter = mipmapSets.iterator(); iter.hasNext();) {
                    int level = -1;
                    MetaDataSet imageCompMMSet = null;
                    set = iter.next();
                    one = set.getOne("Level");
                    if(one != null) {
                        int l = one.getInteger();
                        if(l < 1) {
                            throw new X3dImportException("");
                        } else {
                            level = l;
                        }
                        imageCompMMSet = set.getSet("ImageComponent2D");
                        image2DMM = getImageComp2D(null, imageCompMMSet, defName);
                        if(image2DMM != null) {
                            if(image2DMipMaps[level] == null)
                                image2DMipMaps[level] = image2DMM;
                            else
                                throw new X3dImportException("");
                        } else {
                            throw new X3dImportException("");
                        }
                    } else {
                        throw new X3dImportException("");
                    }
                }
            }
        }

        int format = Texture.RGBA;
        // A format from metadata wins. Otherwise it is derived from the image component format,
        // and RGBA is used when no matching texture format is returned.
        if(metaTexFormat > Integer.MIN_VALUE) {
            format = metaTexFormat;
        } else {
            format = imageUtil.getTexFormatForImageCompFormat(image2D.getFormat());
            if(format == Integer.MIN_VALUE)
                format = Texture.RGBA;
        }

        // Border width comes first from metadata, then from the TextureProperties borderWidth, and
        // is 0 otherwise.
        if(metaBoundWidth == Integer.MIN_VALUE) {
            if(texpropTex2D != null)
                metaBoundWidth = texpropTex2D.getBoundaryWidth();
            else
                metaBoundWidth = 0;
        }

        // The texture size excludes the border on both sides. For example, a 258x258 image with
        // border 1 gives a 256x256 texture.
        Texture2D tex2D = new Texture2D(mipMapMode,
                                        format,
                                        image2D.getWidth() - 2 * metaBoundWidth,
                                        image2D.getHeight() - 2 * metaBoundWidth,
                                        metaBoundWidth);

        if(mipMapMode == Texture2D.MULTI_LEVEL_MIPMAP) {
            tex2D.setImages(image2DMipMaps);
        } else {
            tex2D.setImage(0, image2D);
        }

        // When TextureProperties are present they decide filtering and boundary modes, and
        // repeatS/repeatT on the ImageTexture are not read.
        if(texpropTex2D != null) {
            tex2D.setAnisotropicFilterDegree(texpropTex2D.getAnisotropicFilterDegree());
            tex2D.setAnisotropicFilterMode(texpropTex2D.getAnisotropicFilterMode());
            Color4f col = new Color4f();
            texpropTex2D.getBoundaryColor(col);
            tex2D.setBoundaryColor(col);
            tex2D.setBoundaryModeS(texpropTex2D.getBoundaryModeS());
            tex2D.setBoundaryModeT(texpropTex2D.getBoundaryModeT());
            tex2D.setMagFilter(texpropTex2D.getMagFilter());
            tex2D.setMinFilter(texpropTex2D.getMinFilter());
        } else {
            tex2D.setMagFilter(Texture.BASE_LEVEL_LINEAR);
            tex2D.setMinFilter(Texture.BASE_LEVEL_LINEAR);
            boolean repeatS = true;
            String attrString = texElement.getAttribute("repeatS");
            if(attrString != null && attrString.length() > 0) {
                // new Boolean(String) is true only for "true", ignoring case. Any other text gives
                // false, which selects CLAMP_TO_EDGE.
                repeatS = new Boolean(attrString);
            }
            if(repeatS) {
                tex2D.setBoundaryModeS(Texture.WRAP);
            } else {
                tex2D.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
            }

            boolean repeatT = true;
            attrString = texElement.getAttribute("repeatT");
            if(attrString != null && attrString.length() > 0) {
                repeatT = new Boolean(attrString);
            }
            if(repeatT) {
                tex2D.setBoundaryModeT(Texture.WRAP);
            } else {
                tex2D.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
            }
        }

        return tex2D;
    }

}
