package com.interactivemesh.j3d.interchange.x3d;
import com.interactivemesh.image.ImageFactory;
import com.interactivemesh.j3d.OptionState;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import javax.media.j3d.Appearance;
import javax.media.j3d.CgShaderProgram;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeArray;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.SourceCodeShader;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AppearanceNode handles the Java 3D side of the X3D Appearance node
 * and its fields.
 */
final class AppearanceNode {

    /**
     * The shape importer.
     */
    private XShapeImporterImpl shapeImporter = null;

    /**
     * Image utility.
     */
    private ImageFactory imageUtil = null;

    /**
     * Utilities for X3D import to Java 3D.
     */
    private Utils utils = null;

    /**
     * NamedObjects
     */
    private Map <String, SceneGraphObject>namedSGOs = null;

    /**
     * SharedObjects
     */
    private SharedObjects sharedObj = null;

    /**
     * The current Appearance class.
     */
    private Appearance appearance = null;

    /**
     * List of single texture Appearances.
     */
    private ArrayList <Appearance>singleTexAppears = new ArrayList <Appearance>();

    /**
     * List of multi texture Appearances.
     */
    private ArrayList <Appearance>multiTexAppears = new ArrayList <Appearance>();

    /**
     * Clone count.
     */
    private int cloneCt = 1;

    /**
     * Shared flag.
     */
    private boolean isShared = false;

    /**
     * Completed flag.
     */
    private boolean isComplete = false;

    /**
     * Current TextureAttributes were set by meta data.
     */
    private boolean isTexAttriMeta = false;

    /**
     * Are TextureUnitStates used stand alone.
     */
    private boolean isTexUnitView = false;

    /**
     * The actual TextureUnitStates.
     */
    private TextureUnitState texUnitStates [] = null;

    /**
     * USE-flag for the current TextureUnitStates.
     */
    private boolean isTexUnitUSEd [] = null;

    /**
     * Texture unit count.
     */
    private int texUnitCount = 0;

    /**
     * Is this Appearance multi textured?
     */
    private boolean isMultiTexture = false;

    /**
     * Is this Appearance single textured?
     */
    private boolean isSingleTexture = false;

    /**
     * List of textures.
     */
    private ArrayList <Texture>textureList = null;

    /**
     * List of TextureAttributes for a multi-texture.
     */
    private ArrayList <TextureAttributes>textexAttrList = null;

    /**
     * List of TextureAttributes for a multi-texture.
     */
    private ArrayList <TextureAttributes>texAttrList = null;

    /**
     * Is the Material null?
     */
    private boolean isMaterialNull = true;

    /**
     * Is the geometry made of colorless points or lines?
     */
    private boolean isUnlitGeom = false;

    /**
     * Geometry's bound Shape3D is solid.
     */
    private boolean isSolid = true;

    /**
     * Constructs a new Java 3D Appearance node graph for the input X3D tree
     *
     * @param appearChildren the children of the X3D Appearance (name/values pairs)
     * @param appearMetaSet this set's children represent the meta data elements for the Appearance node
     * @param geomNode  the appearance node's geometry node
     * @param sharedObjects shared scene graph objects
     * @param namedSGOs named scene graph objects
     * @throws X3dImportException
     */
    AppearanceNode(XShapeImporterImpl importer,
                   Map <String, Element>appearChildren,
                   MetaDataSet appearMetaSet,
                   GeometrySet geomNode,
                   SharedObjects sharedObjects,
                   Map <String, SceneGraphObject>namedSGOs,
                   ImageFactory bufferUtil) {

        // Builds the whole Appearance in one pass, and the order of the steps matters. It goes
        // Material first, then textures and their transforms, then line properties, then Java 3D
        // metadata, which can replace what the X3D fields produced. Each DEF is stored in
        // sharedObj, where later USEs look it up. Each named object goes into namedSGOs, where a
        // repeated name replaces the earlier entry.
        this.shapeImporter = importer;
        this.utils = shapeImporter.utils;
        this.sharedObj = sharedObjects;
        this.namedSGOs = namedSGOs;
        this.imageUtil = bufferUtil;

        // Without a geometry node the defaults apply: lit, solid geometry, so back faces stay
        // culled.
        if (geomNode != null) {
            isUnlitGeom = geomNode.isColorlessPointOrLine();
            isSolid = geomNode.isSolid();
        }

        boolean isShader = false;

        // With IGNORE the Appearance metadata decides, and only an "AppearanceType" of exactly
        // "ShaderAppearance" selects the shader form. ON and OFF override any metadata.
        if (importer.shaderOption == OptionState.IGNORE) {
            if (appearMetaSet != null) {
                MetaDataOne metaOne = appearMetaSet.getOne("AppearanceType");
                if (metaOne != null) {
                    isShader = metaOne.getString().equals("ShaderAppearance");
                }
            }
        } else if (importer.shaderOption == OptionState.ON) {
            isShader = true;
        } else if (importer.shaderOption == OptionState.OFF) {
            isShader = false;
        }

        // Only a ShaderAppearance can take a shader program and an attribute set. The casts in the
        // shader block near the end depend on isShader keeping the value decided here.
        if (isShader)
            appearance = new ShaderAppearance();
        else
            appearance = new Appearance();

        // Non-solid geometry must be visible from both sides. Culling is switched off, and
        // back-face normals are flipped so the back side is lit like the front.
        if (! isSolid) {
            PolygonAttributes polyAttr = new PolygonAttributes();
            polyAttr.setCullFace(PolygonAttributes.CULL_NONE);
            polyAttr.setBackFaceNormalFlip(true);
            appearance.setPolygonAttributes(polyAttr);
        }

        // Returning here also skips appearMetaSet. An Appearance without X3D children keeps only
        // the Appearance type chosen above and, for non-solid geometry, its PolygonAttributes.
        if (appearChildren == null || appearChildren.isEmpty()) {
            return;
        }

        String attrString = null;

        // Material
        Element element = (Element) appearChildren.get("Material");
        if (element != null) {
            isMaterialNull = false;
            Material material = null;
            TransparencyAttributes transAttr = null;
            ColoringAttributes colAttr = null;
            attrString = element.getAttribute("USE");
            if (attrString != null && attrString.length() > 0) {
                // USE
                RefMaterial refMat = (RefMaterial) sharedObj.matRefs.get(attrString);
                // A USE shares the very objects of the DEF. Material, TransparencyAttributes and
                // ColoringAttributes come as one RefMaterial, so the reusing shape also gets the
                // DEF's transparency and unlit coloring.
                if (refMat == null)
                    throw new X3dImportException("Shared Material not found: USE = " + attrString + " !");
                else {
                    material = refMat.getMaterial();
                    transAttr = refMat.getTransparencyAttributes();
                    colAttr = refMat.getColoringAttributes();
                }
            } else {
                // DEF
                material = new Material();
                MetaDataSet matMetaSet = null;
                if (shapeImporter.isJ3DExts)
                    matMetaSet = shapeImporter.getSGOMetadataSet(element.getChildNodes());

                // An absent DEF becomes "" so the later length tests need no null check. Only a
                // non-empty DEF is stored for USE.
                String defName = element.getAttribute("DEF");
                if (defName == null || defName.length() < 1)
                    defName = "";
                // Metadata properties are applied before the name is chosen, so a name set by
                // metadata wins over the DEF name.
                if (matMetaSet != null) // set metadata
                    shapeImporter.setNodeCompMetadataProps(material, matMetaSet);

                String name = material.getName();
                if (name == null && defName.length() > 0) {
                    name = defName;
                    material.setName(name);
                }
                // diffuseColor
                attrString = element.getAttribute("diffuseColor");
                // diffuseColor needs exactly three values. When it is absent, the X3D default gray
                // of 0.8 is used.
                if (attrString != null && attrString.length() > 0) {
                    float dCol[] = utils.getFloatArray(attrString);
                    if (dCol == null || dCol.length != 3)
                        throw new X3dImportException("Material: Can't read diffuseColor! DEF/Name = " + name + " !");
                    material.setDiffuseColor(dCol[0], dCol[1], dCol[2]);
                } else
                    material.setDiffuseColor(0.8f, 0.8f, 0.8f);

                // ambientIntensity
                attrString = element.getAttribute("ambientIntensity");
                if (attrString == null || attrString.length() < 1)
                    attrString = new String("0.2"); // default
                float aI = utils.getFloat(attrString);
                // getFloat signals an unreadable number with NaN, which is turned into an import
                // error.
                if (Float.isNaN(aI))
                    throw new X3dImportException("Material: Can't read ambientIntensity! DEF/Name = " + name + " !");

                // ambientColor
                Color3f color = new Color3f();
                // The ambient color is the diffuse color scaled by ambientIntensity, so diffuse
                // must be set first. For example, diffuse (0.8, 0.8, 0.8) with the default 0.2
                // gives ambient (0.16, 0.16, 0.16).
                material.getDiffuseColor(color);
                color.scale(aI);
                material.setAmbientColor(color);

                // emissiveColor
                attrString = element.getAttribute("emissiveColor");
                if (attrString != null && attrString.length() > 0) {
                    float eCol[] = utils.getFloatArray(attrString);
                    if (eCol == null || eCol.length != 3)
                        throw new X3dImportException("Material: Can't read emissiveColor! DEF/Name = " + name + " !");
                    material.setEmissiveColor(eCol[0], eCol[1], eCol[2]);
                } else
                    material.setEmissiveColor(0.0f, 0.0f, 0.0f);

                // specularColor
                attrString = element.getAttribute("specularColor");
                if (attrString != null && attrString.length() > 0) {
                    float sCol[] = utils.getFloatArray(attrString);
                    if (sCol == null || sCol.length != 3)
                        throw new X3dImportException("Material: Can't read specularColor! DEF/Name = " + name + " !");
                    material.setSpecularColor(sCol[0], sCol[1], sCol[2]);
                } else
                    material.setSpecularColor(0.0f, 0.0f, 0.0f);

                // shininess
                attrString = element.getAttribute("shininess");
                if (attrString == null || attrString.length() < 1)
                    attrString = new String("0.2"); // default
                float sh  = utils.getFloat(attrString);
                if (Float.isNaN(sh))
                    throw new X3dImportException("Material: Can't read shininess! DEF/Name = " + name + " !");
                // X3D shininess in 0..1 is scaled by 128 and kept at least 1. For example, the
                // default 0.2 gives 25.6, 0.005 gives 1 instead of 0.64, and 0 or any negative
                // value gives 1.
                if (sh == 0.0f)
                    material.setShininess(1.0f);
                else
                    material.setShininess((float) Math.max(1.0, (sh * 128.0)));

                // transparency
                attrString = element.getAttribute("transparency");
                if (attrString != null && attrString.length() > 0) {
                    float tr  = utils.getFloat(attrString);
                    if (Float.isNaN(tr))
                        throw new X3dImportException("Material: Can't read transparency! DEF/Name = " + name + " !");
                    if (tr > 0.0f) { // else OPAQUE
                        // Values above 1 are clamped, so 1.5 becomes 1.
                        tr = Math.max(0.0f, Math.min(1.0f, tr));
                        transAttr = new TransparencyAttributes();
                        transAttr.setTransparencyMode (TransparencyAttributes.NICEST);
                        transAttr.setTransparency (tr);
                    }
                }
                // Colorless points and lines are drawn with the emissive color through
                // ColoringAttributes instead of the Material. With no emissiveColor given, that
                // color is black.
                if (isUnlitGeom) { // add needed ColoringAttributes
                    Color3f color3f = new Color3f(0.0f, 0.0f, 0.0f);
                    material.getEmissiveColor(color3f);
                    colAttr = new ColoringAttributes();
                    colAttr.setColor(color3f);
                }

                // Derived objects are registered under the Material's name with a suffix. For
                // example, "Red" gives "Red_CA" and "Red_TA".
                if (name != null) {
                    this.namedSGOs.put(name, material);
                    if (isUnlitGeom && colAttr != null) {
                        colAttr.setName(name + "_CA");
                        this.namedSGOs.put(colAttr.getName(), colAttr);
                    }
                    if (transAttr != null) {
                        transAttr.setName(name + "_TA");
                        this.namedSGOs.put(transAttr.getName(),transAttr);
                    }
                }
                // Only a DEF makes the Material and its companion attributes available for USE. A
                // repeated DEF replaces the earlier entry.
                if (defName.length() > 0) {
                    RefMaterial refMat = new RefMaterial(material, transAttr, colAttr);
                    sharedObj.matRefs.put(defName, refMat);
                }
                // Metadata is applied after the X3D fields so it can override them; an
                // AmbientColor replaces the color derived from ambientIntensity. It is applied to
                // the shared Material object, so a later USE sees it too.
                if (matMetaSet != null) {
                    MetaDataOne metaOne = matMetaSet.getOne("LightingEnable");
                    if (metaOne != null)
                        material.setLightingEnable(metaOne.getBoolean());

                    metaOne = matMetaSet.getOne("AmbientColor");
                    if (metaOne != null) {
                        float temp[] = (float[]) metaOne.getValue();
                        if (temp == null || temp.length != 3)
                            throw new X3dImportException("Material: Can't read AmbientColor! DEF/Name = " + name + " !");
                        material.setAmbientColor(temp[0], temp[1], temp[2]);
                    }

                    // ColorTarget must be one of the five Material constant names, spelled
                    // exactly; anything else aborts the import.
                    metaOne = matMetaSet.getOne("ColorTarget");
                    if (metaOne != null) {
                        String target = metaOne.getString();
                        if (target.equals("EMISSIVE"))
                            material.setColorTarget(Material.EMISSIVE);
                        else if (target.equals("SPECULAR"))
                            material.setColorTarget(Material.SPECULAR);
                        else if (target.equals("AMBIENT_AND_DIFFUSE"))
                            material.setColorTarget(Material.AMBIENT_AND_DIFFUSE);
                        else if (target.equals("AMBIENT"))
                            material.setColorTarget(Material.AMBIENT);
                        else if (target.equals("DIFFUSE"))
                            material.setColorTarget(Material.DIFFUSE);
                        else
                            throw new X3dImportException("Material: Illegal argument for ColorTarget = + " + target + " ! " +
                                                         "DEF/Name = " + name + " !");
                    }
                }
            }
            // This step sets either ColoringAttributes or the Material. A Material DEF'd on lit
            // geometry holds no ColoringAttributes in its RefMaterial, so a USE on colorless
            // points or lines gets the Material instead.
            if (isUnlitGeom && colAttr != null)
                appearance.setColoringAttributes(colAttr);
            else
                appearance.setMaterial(material);
            if (transAttr != null)
                appearance.setTransparencyAttributes(transAttr);
        }

        // MultiTexture
        element = (Element) appearChildren.get("MultiTexture");
        // From here the shape is multi-textured, so the single-texture block below is skipped
        // entirely. This includes any ImageTexture or TextureTransform given beside the
        // MultiTexture.
        if (element != null) {
            isMultiTexture = true;
            isSingleTexture = false;
            attrString = element.getAttribute("USE");

            if (attrString != null && attrString.length() > 0) {
                // USE
                if (isTexUnitView)
                    throw new X3dImportException("Shared MultiTexture not supported if TextureUnitView ! USE = " + attrString + " !");

                // A USE shares the DEF's texture list and its TextureAttributes list as they are.
                // No TextureUnitStates are created on this path, and texUnitCount stays 0.
                textureList = (ArrayList) sharedObj.texMultiRefs.get(attrString);
                if (textureList == null)
                    throw new X3dImportException("Shared MultiTexture not found: USE = " + attrString + " !");
                else {
                    texAttrList = (ArrayList) sharedObj.texAttrMultiRefs.get(attrString);
                    if (texAttrList == null)
                        throw new X3dImportException("Shared MultiTextureTransform not found: USE = " + attrString + " !");
                }
            } else { // DEF
                String defMTString = element.getAttribute("DEF");
                NodeList texNodes = element.getChildNodes();

                texUnitCount = 0;
                // getLength counts every child node, including text and metadata children, so it
                // only bounds the list capacity. The count is reset below to the number of
                // textures actually created.
                if (texNodes != null && (texUnitCount = texNodes.getLength()) > 0) {
                    textureList = new ArrayList <Texture>(texUnitCount);
                    for (int j = 0; j < texUnitCount; j++) {
                        if (texNodes.item(j) instanceof Element) {
                            if (isTextureElement((Element) texNodes.item(j))) {
                                Texture texture = createTexture((Element) texNodes.item(j));
                                textureList.add(texture);
                            }
                        }
                    }
                    texUnitCount = textureList.size(); // correct possible numbers
                }

                // Create texUnitStates
                texUnitStates = new TextureUnitState [texUnitCount];
                // Each texture gets one fresh TextureUnitState, in child order. The metadata below
                // addresses these states by that index.
                for (int i = 0; i < texUnitCount; i++)
                    texUnitStates [i] = new TextureUnitState();
                isTexUnitUSEd = new boolean [texUnitCount];

                // MultiTexture metadata
                MetaDataSet mtMetaSet = null;
                if (shapeImporter.isJ3DExts)
                    mtMetaSet = shapeImporter.getSGOMetadataSet(element.getChildNodes());

                // Multi-texture-unit stuff ...
                if (mtMetaSet != null && texUnitCount > 0) {
                    MetaDataOne metaOne = mtMetaSet.getOne("TextureUnitView");
                    if (metaOne != null)
                        isTexUnitView = metaOne.getBoolean();

                    ArrayList <MetaDataSet>texUnitSets = mtMetaSet.getSets("TextureUnit");
                    if (texUnitSets != null && texUnitSets.size() > 0) {
                        for (MetaDataSet unitSet : texUnitSets) {

                            metaOne = unitSet.getOne("UnitIndex");
                            if (metaOne == null)
                                throw new X3dImportException("MultiTexture : No UnitIndex !");
                            TextureUnitState unitState = null;
                            int index = metaOne.getInteger();
                            if (index >= 0 && index < texUnitCount) {
                                unitState = texUnitStates [index];
                            } else
                                throw new X3dImportException("MultiTexture : UnitIndex < 0 | UnitIndex >= texUnitCount");

                            MetaDataSet texUnitStateSet = unitSet.getSet("TextureUnitState");
                            if (texUnitStateSet == null)
                                throw new X3dImportException("MultiTexture : No TextureUnitState !");

                            // With TextureUnitView, TextureUnitStates themselves can be DEF'd and
                            // USEd. A USE puts the shared state into the slot and marks it, which
                            // later forbids a MultiTexCoordGeneration on that unit.
                            if (isTexUnitView) {
                                String defString = texUnitStateSet.getDEF();
                                boolean isDefString = (defString != null && defString.length() > 0);

                                if (texUnitStateSet.isUsed()) { // USE
                                    TextureUnitState usedUnit = null;
                                    // For a USE, the name looked up is the one returned by getDEF
                                    // of the metadata set.
                                    if ((usedUnit = (TextureUnitState) sharedObj.texUnitRefs.get(defString)) != null) {
                                        texUnitStates [index] = usedUnit;
                                        isTexUnitUSEd [index] = true;
                                    } else
                                        throw new X3dImportException("MultiTexture : Shared TextureUnitState not found: USE = " + defString + " !");
                                } else { // DEF
                                    // Set props
                                    shapeImporter.setNodeCompMetadataProps(unitState, texUnitStateSet);
                                    // Set or generate name
                                    String name = unitState.getName();
                                    if (name == null && isDefString) {
                                        name = defString;
                                        unitState.setName(defString);
                                    }
                                    if (name != null)
                                        this.namedSGOs.put(name, unitState);
                                    if (isDefString)
                                        sharedObj.texUnitRefs.put(defString, unitState);
                                }
                            } else {
                                shapeImporter.setNodeCompMetadataProps(unitState, texUnitStateSet);
                            }
                        } // end of unitSet loop
                    }
                }

                // Create TextureAttributes in multi-texture context
                // to use with MultiTextureTransform
                if (! isTexUnitView) {

                    // Each unit gets one TextureAttributes in COMBINE mode, so the per-unit
                    // combine settings below take effect.
                    texAttrList = new ArrayList <TextureAttributes>(texUnitCount);
                    for (int i = 0; i < texUnitCount; i++) {
                        TextureAttributes texAttr =new TextureAttributes();
                        // Default TextureAttributes mode ...
                        texAttr.setTextureMode(TextureAttributes.COMBINE);
                        texAttrList.add(texAttr);
                    }

                    // alpha
                    float alpha = 1.0f;
                    attrString = element.getAttribute("alpha");
                    if (attrString != null && attrString.length() > 0)
                        alpha = (float) utils.getFloat(attrString);

                    // color
                    float color [] = {1.0f, 1.0f, 1.0f};
                    attrString = element.getAttribute("color");
                    if (attrString != null && attrString.length() > 0) {
                        color = utils.getFloatArray(attrString);
                        // color, when given, must have exactly three components.
                        if (color == null || color.length != 3)
                            throw new X3dImportException("MultiTexture: color = null || color.length != 3 ! DEF = " + defMTString + " !");
                    }

                    int modeIntsA [] = new int [texUnitCount];
                    int modeIntsC [] = new int [texUnitCount];
                    int scaleIntsA [] = new int [texUnitCount];
                    int scaleIntsC [] = new int [texUnitCount];
                    int sourceIntsA0 [] = new int [texUnitCount];
                    int sourceIntsA1 [] = new int [texUnitCount];
                    int sourceIntsA2 [] = new int [texUnitCount];
                    int sourceIntsC0 [] = new int [texUnitCount];
                    int sourceIntsC1 [] = new int [texUnitCount];
                    int sourceIntsC2 [] = new int [texUnitCount];
                    int funcIntsA0 [] = new int [texUnitCount];
                    int funcIntsA1 [] = new int [texUnitCount];
                    int funcIntsA2 [] = new int [texUnitCount];
                    int funcIntsC0 [] = new int [texUnitCount];
                    int funcIntsC1 [] = new int [texUnitCount];
                    int funcIntsC2 [] = new int [texUnitCount];

                    //Default values
                    for (int i = 0; i < texUnitCount; i++) {
                        modeIntsA [i] = TextureAttributes.COMBINE_MODULATE;
                        modeIntsC [i] = TextureAttributes.COMBINE_MODULATE;
                        scaleIntsA [i] = 1;
                        scaleIntsC [i] = 1;

                        funcIntsA0 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                        funcIntsA1 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                        funcIntsA2 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                        funcIntsC0 [i] = TextureAttributes.COMBINE_SRC_COLOR;
                        funcIntsC1 [i] = TextureAttributes.COMBINE_SRC_COLOR;
                        funcIntsC2 [i] = TextureAttributes.COMBINE_SRC_COLOR;

                        sourceIntsA0 [i] = TextureAttributes.COMBINE_TEXTURE_COLOR;
                        sourceIntsA1 [i] = TextureAttributes.COMBINE_PREVIOUS_TEXTURE_UNIT_STATE;
                        sourceIntsA2 [i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                        sourceIntsC0 [i] = TextureAttributes.COMBINE_TEXTURE_COLOR;
                        sourceIntsC1 [i] = TextureAttributes.COMBINE_PREVIOUS_TEXTURE_UNIT_STATE;
                        sourceIntsC2 [i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                    }

                    // function
                    attrString = element.getAttribute("function");
                    if (attrString != null && attrString.length() > 0) {
                        // Only the first texUnitCount entries are used. Surplus entries are
                        // ignored, and an empty entry keeps that unit's defaults.
                        ArrayList <String>modes =  utils.getMFStrings(attrString, true);
                        if (modes != null && modes.size() > 0) {
                            int z = Math.min(modes.size(), texUnitCount);
                            for (int i = 0; i < z; i++) {
                                String mode = (String) modes.get(i);
                                if (mode.length() == 0)
                                    continue;
                                // COMPLEMENT inverts all three arguments, and ALPHAREPLICATE makes
                                // the RGB combine read alpha. Unknown names keep the defaults
                                // without an error.
                                if (mode.equalsIgnoreCase("COMPLEMENT")) {
                                    funcIntsA0 [i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_ALPHA;
                                    funcIntsA1 [i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_ALPHA;
                                    funcIntsA2 [i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_ALPHA;
                                    funcIntsC0 [i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_COLOR;
                                    funcIntsC1 [i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_COLOR;
                                    funcIntsC2 [i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_COLOR;
                                } else if (mode.equalsIgnoreCase("ALPHAREPLICATE")) {
                                    funcIntsC0 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    funcIntsC1 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    funcIntsC2 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                }
                            }
                        }
                    }

                    // source
                    attrString = element.getAttribute("source");
                    if (attrString != null && attrString.length() > 0) {
                        ArrayList <String>modes =  utils.getMFStrings(attrString, true);
                        if (modes != null && modes.size() > 0) {
                            int z = Math.min(modes.size(), texUnitCount);
                            for (int i = 0; i < z; i++) {
                                String mode = (String) modes.get(i);
                                if (mode.length() == 0)
                                    continue;
                                // Only argument 1 changes. DIFFUSE and SPECULAR alike replace the
                                // previous unit's result with the object color, and FACTOR
                                // replaces it with the constant color.
                                if (mode.equalsIgnoreCase("DIFFUSE")) {
                                    sourceIntsA1 [i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                    sourceIntsC1 [i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                } else if (mode.equalsIgnoreCase("SPECULAR")) {
                                    // OBJECT_COLOR used for SPECULAR
                                    sourceIntsA1 [i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                    sourceIntsC1 [i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                } else if (mode.equalsIgnoreCase("FACTOR")) {
                                    sourceIntsA1 [i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                                    sourceIntsC1 [i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                                }
                            }
                        }
                    }

                    // mode
                    attrString = element.getAttribute("mode");
                    // Modes are applied last because the BLEND modes and SELECTARG2 overwrite
                    // argument slots that "function" and "source" may already have set.
                    if (attrString != null && attrString.length() > 0) {
                        ArrayList <String>modes =  utils.getMFStrings(attrString, false);
                        if (modes != null && modes.size() > 0) {
                            int z = Math.min(modes.size(), texUnitCount);
                            for (int i = 0; i < z; i++) {
                                String mode = (String) modes.get(i);
                                // Integer.MIN_VALUE means "not given". Modes that change only
                                // arguments, OFF, empty entries and unknown names keep the default
                                // combine mode and scale of 1 without an error.
                                int comMode = Integer.MIN_VALUE;
                                int scale = Integer.MIN_VALUE;
                                if (mode.equalsIgnoreCase("MODULATE")) {
                                    comMode = TextureAttributes.COMBINE_MODULATE;
                                } else if (mode.equalsIgnoreCase("REPLACE")) {
                                    comMode = TextureAttributes.COMBINE_REPLACE;
                                } else if (mode.equalsIgnoreCase("MODULATE2X")) {
                                    // The 2X and 4X variants keep the combine mode and add a
                                    // scale. For example, MODULATE4X is texture times previous
                                    // result times 4.
                                    comMode = TextureAttributes.COMBINE_MODULATE;
                                    scale = 2;
                                } else if (mode.equalsIgnoreCase("MODULATE4X")) {
                                    comMode = TextureAttributes.COMBINE_MODULATE;
                                    scale = 4;
                                } else if (mode.equalsIgnoreCase("ADD")) {
                                    comMode = TextureAttributes.COMBINE_ADD;
                                } else if (mode.equalsIgnoreCase("ADDSIGNED")) {
                                    comMode = TextureAttributes.COMBINE_ADD_SIGNED;
                                } else if (mode.equalsIgnoreCase("ADDSIGNED2X")) {
                                    comMode = TextureAttributes.COMBINE_ADD_SIGNED;
                                    scale = 2;
                                } else if (mode.equalsIgnoreCase("SUBTRACT")) {
                                    comMode = TextureAttributes.COMBINE_SUBTRACT;
                                } else if (mode.equalsIgnoreCase("ADDSMOOTH")) {
                                    // ADDSMOOTH and the three MODULATE…_ADD… modes fall back here
                                    // to plain ADD and MODULATE.
                                    comMode = TextureAttributes.COMBINE_ADD;
                                } else if (mode.equalsIgnoreCase("BLENDDIFFUSEALPHA")) {
                                    // The BLEND modes interpolate between arguments 0 and 1 by the
                                    // alpha of argument 2. That alpha comes from the object color,
                                    // the texture, the constant color or the previous unit
                                    // respectively.
                                    comMode = TextureAttributes.COMBINE_INTERPOLATE;
                                    funcIntsC2 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    sourceIntsA2 [i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                    sourceIntsC2 [i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                } else if (mode.equalsIgnoreCase("BLENDTEXTUREALPHA")) {
                                    comMode = TextureAttributes.COMBINE_INTERPOLATE;
                                    funcIntsC2 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    sourceIntsA2 [i] = TextureAttributes.COMBINE_TEXTURE_COLOR;
                                    sourceIntsC2 [i] = TextureAttributes.COMBINE_TEXTURE_COLOR;
                                } else if (mode.equalsIgnoreCase("BLENDFACTORALPHA")) {
                                    comMode = TextureAttributes.COMBINE_INTERPOLATE;
                                    funcIntsC2 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    sourceIntsA2 [i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                                    sourceIntsC2 [i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                                } else if (mode.equalsIgnoreCase("BLENDCURRENTALPHA")) {
                                    comMode = TextureAttributes.COMBINE_INTERPOLATE;
                                    funcIntsC2 [i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    sourceIntsA2 [i] = TextureAttributes.COMBINE_PREVIOUS_TEXTURE_UNIT_STATE;
                                    sourceIntsC2 [i] = TextureAttributes.COMBINE_PREVIOUS_TEXTURE_UNIT_STATE;
                                } else if (mode.equalsIgnoreCase("DOTPRODUCT3")) {
                                    comMode = TextureAttributes.COMBINE_DOT3;
                                } else if (mode.equalsIgnoreCase("MODULATEALPHA_ADDCOLOR")) {
                                    comMode = TextureAttributes.COMBINE_MODULATE;
                                } else if (mode.equalsIgnoreCase("MODULATEINVALPHA_ADDCOLOR")) {
                                    comMode = TextureAttributes.COMBINE_MODULATE;
                                } else if (mode.equalsIgnoreCase("MODULATEINVCOLOR_ADDALPHA")) {
                                    comMode = TextureAttributes.COMBINE_MODULATE;
                                } else if (mode.equalsIgnoreCase("SELECTARG1")) {
                                    comMode = TextureAttributes.COMBINE_REPLACE;
                                } else if (mode.equalsIgnoreCase("SELECTARG2")) {
                                    comMode = TextureAttributes.COMBINE_REPLACE;
                                    // SELECTARG2 copies argument 1 into argument 0, so it depends
                                    // on "source" having been applied first. With source "DIFFUSE"
                                    // the unit is replaced by the object color; without a source,
                                    // by the previous unit's result.
                                    sourceIntsA0 [i] = sourceIntsA1 [i];
                                    sourceIntsC0 [i] = sourceIntsC1 [i];
                                } else if (mode.equalsIgnoreCase("OFF")) {
                                    // OFF disables the Texture object itself, and the list is
                                    // stored for USE below, so every shape sharing this
                                    // MultiTexture sees the unit off. textureList.get(i) stays in
                                    // range because z is at most texUnitCount, which equals
                                    // textureList.size().
                                    Texture texture = textureList.get(i);
                                    texture.setEnable(false);
                                }
                                if (comMode > Integer.MIN_VALUE) {
                                    modeIntsA [i] = comMode;
                                    modeIntsC [i] = comMode;
                                }
                                if (scale > Integer.MIN_VALUE) {
                                    scaleIntsA [i] = scale;
                                    scaleIntsC [i] = scale;
                                }
                            } // end of z loop
                        } // mode end
                    }

                    TextureAttributes texAttr = null;
                    for (int i = 0; i < texUnitCount; i++) {
                        texAttr = (TextureAttributes) texAttrList.get(i);
                        texAttr.setCombineAlphaMode (modeIntsA [i]);
                        texAttr.setCombineRgbMode (modeIntsC [i]);

                        texAttr.setCombineAlphaScale (scaleIntsA [i]);
                        texAttr.setCombineRgbScale (scaleIntsC [i]);

                        texAttr.setCombineAlphaSource (0, sourceIntsA0 [i]);
                        texAttr.setCombineAlphaSource (1, sourceIntsA1 [i]);
                        texAttr.setCombineAlphaSource (2, sourceIntsA2 [i]);
                        texAttr.setCombineRgbSource (0, sourceIntsC0 [i]);
                        texAttr.setCombineRgbSource (1, sourceIntsC1 [i]);
                        texAttr.setCombineRgbSource (2, sourceIntsC2 [i]);

                        texAttr.setCombineAlphaFunction (0, funcIntsA0 [i]);
                        texAttr.setCombineAlphaFunction (1, funcIntsA1 [i]);
                        texAttr.setCombineAlphaFunction (2, funcIntsA2 [i]);
                        texAttr.setCombineRgbFunction (0, funcIntsC0 [i]);
                        texAttr.setCombineRgbFunction (1, funcIntsC1 [i]);
                        texAttr.setCombineRgbFunction (2, funcIntsC2 [i]);

                    }
                    // Add a new one
                    if (defMTString != null && defMTString.length() > 0) {
                        sharedObj.texMultiRefs.put(defMTString, textureList);
                        sharedObj.texAttrMultiRefs.put(defMTString, texAttrList);
                     }
                } // end of isTexUnitView

            } // DEF end
        } // end of isMultiTexture

        // On the single-texture path, the first transform tag found in this order wins and later
        // ones are ignored. The texture tags below work the same way.
        if (! isMultiTexture) {
            // TextureTransform
            String [] tagNamesTrans = {"TextureTransform",
                                       "TextureMatrixTransform",
                                       "TextureTransform3D"};

            for (String tagName : tagNamesTrans) {
                element = (Element) appearChildren.get(tagName);
                if (element != null) {
                    appearance.setTextureAttributes(createTexAttr(element));
                    break;
                }
            }

            // Texture
            String [] tagNamesTex = {"ImageTexture",
                                     "ComposedCubeMapTexture",
                                     "ComposedTexture3D"};
            for (String tagName : tagNamesTex) {
                element =(Element) appearChildren.get(tagName);

                if (element != null) {
                    Texture texture = createTexture(element);
                    appearance.setTexture(texture);
                    isMultiTexture = false;
                    isSingleTexture = true;

                    // If TextureAttributes are set by meta data => ignore
                    if (! isTexAttriMeta) {
                        TextureAttributes texAttr = appearance.getTextureAttributes();
                        if (texAttr == null) {
                            texAttr = new TextureAttributes();
                            appearance.setTextureAttributes(texAttr);
                        }
                        // Without a Material the texture replaces the color, except INTENSITY and
                        // LUMINANCE_ALPHA textures, which modulate. With a Material the texture
                        // always modulates the lit color.
                        int texFormat = texture.getFormat();
                        if (isMaterialNull) {
                            if (texFormat != Texture.INTENSITY && texFormat != Texture.LUMINANCE_ALPHA) {
                                texAttr.setTextureMode(TextureAttributes.REPLACE);
                            } else {
                                texAttr.setTextureMode(TextureAttributes.MODULATE);
                            }
                        } else {
                            texAttr.setTextureMode(TextureAttributes.MODULATE);
                            appearance.getMaterial();
                        }

                        // An RGBA or LUMINANCE_ALPHA texture needs blending for its alpha to show,
                        // so a NICEST TransparencyAttributes with transparency 0 is added. One
                        // already made from Material transparency is kept as it is.
                        if (texFormat == Texture.RGBA || texFormat == Texture.LUMINANCE_ALPHA) {
                            TransparencyAttributes transAttr = appearance.getTransparencyAttributes();
                            if (transAttr == null) {
                                transAttr = new TransparencyAttributes();
                                transAttr.setTransparencyMode (TransparencyAttributes.NICEST);
                                transAttr.setTransparency (0.0f);
                                appearance.setTransparencyAttributes(transAttr);
                            }
                        }
                    }
                    break;
                }
            } // tagNamesTex end

            // Metadata texture-coordinate generation here applies to the single texture only; a
            // MultiTexture gets it per unit below.
            if (appearMetaSet != null) {
                // Texture generation
                MetaDataSet genSet = appearMetaSet.getSet("TexCoordGeneration");
                if (genSet != null) {
                    TexCoordGeneration tcg = null;
                    String defString = genSet.getDEF();
                    boolean isDefString = (defString != null && defString.length() > 0);
                    if (genSet.isUsed()) { // USE
                        tcg = (TexCoordGeneration) sharedObj.geomTCGRefs.get(defString);
                        // A USE whose name was never DEF'd aborts the import.
                        if (tcg == null)
                            throw new X3dImportException("");
                    } else {
                        tcg = new TexCoordGeneration();

                        // Set props
                        shapeImporter.setNodeCompMetadataProps(tcg, genSet);
                        // Set or generate name
                        String name = tcg.getName();
                        if (name == null && isDefString) {
                            name = defString;
                            tcg.setName(defString);
                        }
                        if (name != null)
                            this.namedSGOs.put(name, tcg);
                        if (isDefString)
                            sharedObj.geomTCGRefs.put(defString, tcg);

                        utils.setTexCoordGenProps(tcg, genSet);
                    }
                    appearance.setTexCoordGeneration(tcg);
                } // genSet end
            }

        } else { // MultiTexture

            // This block needs texAttrList from the MultiTexture step above, so it must stay after
            // it.
            element = (Element) appearChildren.get("MultiTextureTransform");
            if (element != null) {
                attrString = element.getAttribute("USE");
                if (attrString != null && attrString.length() > 0) {
                    // USE
                    if (isTexUnitView)
                        throw new X3dImportException("Shared MultiTextureTransform not supported if TextureUnitView ! USE = " + attrString + " !");
                    ArrayList <Transform3D>texTransformList =(ArrayList<Transform3D>) sharedObj.texTransMultiRefs.get(attrString);
                    if (texTransformList == null)
                        throw new X3dImportException("Shared MultiTextureTransform not found: USE = " + attrString + " !");
                    else {
                        // Transforms pair with TextureAttributes by index, and the shorter list
                        // decides. For example, three shared transforms and two units set only the
                        // first two.
                        if (texAttrList == null || texAttrList.size() < 1)
                            throw new X3dImportException("Is multi texture: MultiTextureAttributes = null !!!");
                        int length = Math.min(texAttrList.size(), texTransformList.size());
                        for (int j = 0; j < length; j++) {
                            TextureAttributes texAttr = (TextureAttributes) texAttrList.get(j);
                            Transform3D texTransform = (Transform3D) texTransformList.get(j);
                            texAttr.setTextureTransform(texTransform);
                        }
                    }
                } else { // DEF
                    NodeList texAttrNodes = element.getChildNodes();
                    int unitLength = 0;
                    if (texAttrNodes != null && (unitLength = texAttrNodes.getLength()) > 0) {
                        // In TextureUnitView, texAttrList is built here with one TextureAttributes
                        // per transform element, instead of updating combine attributes.
                        if (isTexUnitView) {
                            texAttrList = new ArrayList <TextureAttributes>(unitLength);
                            for (int j = 0; j < unitLength; j++) {
                                if (texAttrNodes.item(j) instanceof Element) {
                                    if (isTexTransElement((Element) texAttrNodes.item(j))) {
                                        texAttrList.add(createTexAttr((Element) texAttrNodes.item(j)));
                                    }
                                }
                            } // end of unit loop
                        } else {
                            // Otherwise each transform element goes, in child order, to the next
                            // TextureAttributes. Non-element children are skipped, and transforms
                            // beyond the number of units are ignored.
                            if (texAttrList == null || texAttrList.size() < 1)
                                throw new X3dImportException("Is multi texture: MultiTextureAttributes = null !!!");
                            int texAttrLength = texAttrList.size();
                            ArrayList <Transform3D>texTransformList = new ArrayList<Transform3D>(unitLength);
                            int k = 0;
                            for (int j = 0; j < unitLength; j++) {
                                if (texAttrNodes.item(j) instanceof Element) {
                                    if (k >= texAttrLength)
                                        break;
                                    if (isTexTransElement((Element) texAttrNodes.item(j))) {
                                        Transform3D texTransform = createTexTransform3D((Element) texAttrNodes.item(j));
                                        TextureAttributes texAttr = (TextureAttributes) texAttrList.get(k++);
                                        texAttr.setTextureTransform(texTransform);
                                        texTransformList.add(texTransform);
                                    }
                                }
                            }
                            // Add a new one
                            attrString = element.getAttribute("DEF");
                            // Only a DEF keeps the transform list for USE. Without one, the list
                            // is no longer needed once the transforms have been assigned.
                            if (attrString != null && attrString.length() > 0)
                                sharedObj.texTransMultiRefs.put(attrString, texTransformList);
                            else
                                texTransformList.clear();
                        }
                    }
                }
            } // TextureTransform end

            // Multi-texture generation ...
            if (appearMetaSet != null) {
                ArrayList <MetaDataSet>mGenSets = appearMetaSet.getSets("MultiTexCoordGeneration");
                if (mGenSets != null && mGenSets.size() > 0) {
                    for (MetaDataSet mGenSet : mGenSets) {
                        MetaDataOne metaOne = mGenSet.getOne("UnitIndex");
                        if (metaOne == null)
                            throw new X3dImportException("MultiTexCoordGeneration : No UnitIndex !");
                        int unitIndex = metaOne.getInteger();
                        // The range check runs before any array access. After a USEd MultiTexture,
                        // texUnitCount is 0 and texUnitStates and isTexUnitUSEd are null, so every
                        // entry is rejected here.
                        if (unitIndex < 0 || unitIndex >= texUnitCount)
                            throw new X3dImportException("MultiTexCoordGeneration : unitIndex < 0 || unitIndex >= texUnitCount !");
                        // A TextureUnitState shared by USE may not take a TexCoordGeneration here,
                        // because it would then apply to every Appearance using that state.
                        if (isTexUnitUSEd [unitIndex])
                            throw new X3dImportException("MultiTexCoordGeneration : This unit is USEd, unitIndex = " + unitIndex + " !");
                        MetaDataSet genSet = mGenSet.getSet("TexCoordGeneration");
                        if (genSet == null)
                            throw new X3dImportException("MultiTexCoordGeneration : No TexCoordGeneration, unitIndex = " + unitIndex + " !");
                        TexCoordGeneration tcg = null;
                        String defString = genSet.getDEF();
                        boolean isDefString = (defString != null && defString.length() > 0);
                        if (genSet.isUsed()) { // USE
                            tcg = (TexCoordGeneration) sharedObj.geomTCGRefs.get(defString);
                            if (tcg != null)
                                texUnitStates[unitIndex].setTexCoordGeneration(tcg);
                            else
                                throw new X3dImportException("MultiTexCoordGeneration : Shared TexCoordGeneration not found: USE = " + defString + " !");
                        } else {
                            tcg = new TexCoordGeneration();

                            // Set props
                            shapeImporter.setNodeCompMetadataProps(tcg, genSet);
                            // Set or generate name
                            String name = tcg.getName();
                            if (name == null && isDefString) {
                                name = defString;
                                tcg.setName(defString);
                            }
                            if (name != null)
                                this.namedSGOs.put(name, tcg);
                            if (isDefString)
                                sharedObj.geomTCGRefs.put(defString, tcg);

                            utils.setTexCoordGenProps(tcg, genSet);
                            texUnitStates[unitIndex].setTexCoordGeneration(tcg);
                        }
                    } // end of mGenSets loop
                } // mGenSets end
            }

        } // isMultiTexture end

        // LineProperties
        element = (Element) appearChildren.get("LineProperties");
        if (element != null) {
            LineAttributes lineAttr = null;
            attrString = element.getAttribute("USE");
            if (attrString != null && attrString.length() > 0) {
                // USE
                lineAttr = (LineAttributes) sharedObj.lineRefs.get(attrString);
                if (lineAttr == null)
                    throw new X3dImportException("Shared LineAttributes not found: USE = " + attrString + " !");
            } else {
                // "applied" defaults to true. new Boolean reads "true" in any case as true and
                // every other text as false. False creates no LineAttributes and stores nothing
                // under the DEF, so a later USE of that DEF is not found.
                boolean isApply = true;
                attrString = element.getAttribute("applied");
                if (attrString != null && attrString.length() > 0)
                    isApply = (new Boolean(attrString)).booleanValue();

                if (isApply) {
                    lineAttr = new LineAttributes();

                    MetaDataSet lineMetaSet = null;
                    if (shapeImporter.isJ3DExts)
                        lineMetaSet = shapeImporter.getSGOMetadataSet(element.getChildNodes());

                    String defString = element.getAttribute("DEF");
                    if (defString == null || defString.length() < 1)
                        defString = "";

                    if (lineMetaSet != null) // set metadata
                        shapeImporter.setNodeCompMetadataProps(lineAttr, lineMetaSet);

                    String name = lineAttr.getName();
                    if (name == null && defString.length() > 0) {
                        name = defString;
                        lineAttr.setName(name);
                    }
                    if (name != null)
                        this.namedSGOs.put(name, lineAttr);
                    if (defString.length() > 0)
                        sharedObj.lineRefs.put(defString, lineAttr);

                    // LineWidth
                    attrString = element.getAttribute("linewidthScaleFactor");
                    if (attrString != null && attrString.length() > 0) {
                        float width = (float) utils.getFloat(attrString);
                        if (Float.isNaN(width))
                            throw new X3dImportException("LineProperties : linewidthScaleFactor can't be read !!");
                        // linewidthScaleFactor is used as the line width, at least 1. For example,
                        // 0.5 becomes 1 and 3 stays 3.
                        width = Math.max(1f, width);
                        lineAttr.setLineWidth(width);
                    }

                    // LinePattern
                    attrString = element.getAttribute("linetype");
                    if (attrString != null && attrString.length() > 0) {
                        // getInteger signals an unreadable number with Integer.MIN_VALUE. Only
                        // linetypes 1, 2, 3, 4 and 16 are accepted.
                        int type = utils.getInteger(attrString);
                        if (type == Integer.MIN_VALUE)
                           throw new X3dImportException("LineProperties : linetype can't be read ! DEF/Name = " + name + " !");
                        if (type == 1) // Solid line
                            lineAttr.setLinePattern(LineAttributes.PATTERN_SOLID);
                        else if (type == 2) // Dashed line
                            lineAttr.setLinePattern(LineAttributes.PATTERN_DASH);
                        else if (type == 3) // Dotted line
                            lineAttr.setLinePattern(LineAttributes.PATTERN_DOT);
                        else if (type == 4) // Dash-dot line
                            lineAttr.setLinePattern(LineAttributes.PATTERN_DASH_DOT);
                        else if (type == 16) // Line with user-defined stipple pattern
                            lineAttr.setLinePattern(LineAttributes.PATTERN_USER_DEFINED);
                        else
                            throw new X3dImportException("LineProperties : linetype not supported = " + type + " ! DEF/Name = " + name + " !");
                    }

                    if (lineMetaSet != null) {
                        MetaDataOne metaOne = lineMetaSet.getOne("LineAntialiasingEnable");
                        if (metaOne != null)
                            lineAttr.setLineAntialiasingEnable(metaOne.getBoolean());

                        // Integer.decode accepts decimal, hex with "0x" or "#", and octal with a
                        // leading 0, so "0xFF00" is 65280. A malformed value throws
                        // NumberFormatException out of the import.
                        metaOne = lineMetaSet.getOne("PatternMask");
                        if (metaOne != null) {
                            String mask = metaOne.getString();
                            int maskInt = Integer.decode(mask).intValue();
                            lineAttr.setPatternMask(maskInt);
                        }

                        metaOne = lineMetaSet.getOne("PatternScaleFactor");
                        if (metaOne != null)
                            lineAttr.setPatternScaleFactor(metaOne.getInteger());
                    }
                }
            }
            if (lineAttr != null)
                appearance.setLineAttributes(lineAttr);
        }

        // Meta data stuff
        // Before creating new objects check USE-DEF
        // set/generate name
        if (appearMetaSet != null) {

            MetaDataSet set = null;
            MetaDataOne metaOne = null;

            // ColoringAttributes
            if ((set = appearMetaSet.getSet("ColoringAttributes")) != null) {
                ColoringAttributes colAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null &&  defString.length() > 0);

                // For this and each metadata attribute below, a USE takes the object stored under
                // the set's DEF string and applies nothing else. Its properties come only from the
                // DEF.
                if (set.isUsed()) { // USE
                    colAttr = (ColoringAttributes) sharedObj.colAttrRefs.get(defString);
                    if (colAttr == null) {
                        throw new X3dImportException("Shared ColoringAttributes not found: USE = " + defString + " !");
                    }
                } else {
                    colAttr = new ColoringAttributes();

                    // Set props
                    shapeImporter.setNodeCompMetadataProps(colAttr, set);
                    // Set or generate name
                    String name = colAttr.getName();
                    if (name == null && isDefString) {
                        name = defString;
                        colAttr.setName(defString);
                    }
                    if (name != null)
                        this.namedSGOs.put(name, colAttr);
                    if (isDefString)
                        sharedObj.colAttrRefs.put(defString, colAttr);

                    // Color needs exactly three values.
                    metaOne = set.getOne("Color");
                    if (metaOne != null) {
                        float temp[] = (float[]) metaOne.getValue();
                        if (temp == null || temp.length != 3)
                            throw new X3dImportException("ColoringAttributes : Color can't be read ! DEF/Name = " + name + " !");
                        colAttr.setColor(temp[0], temp[1], temp[2]);
                    }
                    metaOne = set.getOne("ShadeModel");
                    if (metaOne != null) {
                        String model = metaOne.getString();
                        // ShadeModel must name one of the four constants exactly; anything else
                        // aborts the import.
                        if (model.equals("SHADE_FLAT"))
                            colAttr.setShadeModel(ColoringAttributes.SHADE_FLAT);
                        else if (model.equals("NICEST"))
                            colAttr.setShadeModel(ColoringAttributes.NICEST);
                        else if (model.equals("FASTEST"))
                            colAttr.setShadeModel(ColoringAttributes.FASTEST);
                        else if (model.equals("SHADE_GOURAUD"))
                            colAttr.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
                        else
                            throw new X3dImportException("ColoringAttributes : illegal ShadeModel = " + model + " ! DEF/Name = " + name + " !");
                    }
                }
                // This replaces any ColoringAttributes set from the Material for colorless points
                // or lines.
                appearance.setColoringAttributes(colAttr);
            }

            // PointAttributes
            if ((set = appearMetaSet.getSet("PointAttributes")) != null) {
                PointAttributes pointAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null && defString.length() > 0);

                if (set.isUsed()) { // USE
                    pointAttr = (PointAttributes) sharedObj.pointAttrRefs.get(defString);
                    if (pointAttr == null)
                        throw new X3dImportException("Shared PointAttributes not found: USE = " + attrString + " !");
                } else { // DEF
                    pointAttr = new PointAttributes();

                    // Set props
                    shapeImporter.setNodeCompMetadataProps(pointAttr, set);
                    // Set or generate name
                    String name = pointAttr.getName();
                    if (name == null && isDefString) {
                        name = defString;
                        pointAttr.setName(defString);
                    }
                    if (name != null)
                        this.namedSGOs.put(name, pointAttr);
                    if (isDefString)
                        sharedObj.pointAttrRefs.put(defString, pointAttr);

                    metaOne = set.getOne("PointSize");
                    if (metaOne != null)
                        pointAttr.setPointSize(metaOne.getFloat());

                    metaOne = set.getOne("PointAntialiasingEnable");
                    if (metaOne != null)
                        pointAttr.setPointAntialiasingEnable(metaOne.getBoolean());
                }
                appearance.setPointAttributes(pointAttr);
            }

            // PolygonAttributes
            if ((set = appearMetaSet.getSet("PolygonAttributes")) != null) {
                PolygonAttributes polyAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null && defString.length() > 0);

                if (set.isUsed()) { // USE
                    polyAttr = (PolygonAttributes) sharedObj.polyAttrRefs.get(defString);
                    if (polyAttr == null)
                        throw new X3dImportException("Shared PolygonAttributes not found: USE = " + attrString + " !");
                } else { // DEF
                    polyAttr = new PolygonAttributes();

                    // Set props
                    shapeImporter.setNodeCompMetadataProps(polyAttr, set);
                    // Set or generate name
                    String name = polyAttr.getName();
                    if (name == null && isDefString) {
                        name = defString;
                        polyAttr.setName(defString);
                    }
                    if (name != null)
                        this.namedSGOs.put(name, polyAttr);
                    if (isDefString)
                        sharedObj.polyAttrRefs.put(defString, polyAttr);

                    metaOne = set.getOne("BackFaceNormalFlip");
                    if (metaOne != null)
                        polyAttr.setBackFaceNormalFlip(metaOne.getBoolean());

                    // CullFace and PolygonMode name a public int constant of PolygonAttributes,
                    // such as "CULL_NONE" or "POLYGON_LINE", and are read by reflection. An
                    // unknown name aborts the import.
                    Class attrClass = PolygonAttributes.class;
                    try {
                        metaOne = set.getOne("CullFace");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            int staticValue = f.getInt(null);
                            polyAttr.setCullFace(staticValue);
                        }
                        metaOne = set.getOne("PolygonMode");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            int staticValue = f.getInt(null);
                            polyAttr.setPolygonMode(staticValue);
                        }
                    } catch (NoSuchFieldException ex) {
                        throw new X3dImportException(ex);
                    } catch (IllegalAccessException ex) {
                        throw new X3dImportException(ex);
                    }

                    metaOne = set.getOne("PolygonOffset");
                    if (metaOne != null)
                        polyAttr.setPolygonOffset(metaOne.getFloat());
                    metaOne = set.getOne("PolygonOffsetFactor");
                    if (metaOne != null)
                        polyAttr.setPolygonOffsetFactor(metaOne.getFloat());
                }
                // This replaces the PolygonAttributes made for non-solid geometry at the start,
                // and its CULL_NONE and normal flip are not carried over. To keep them for such
                // geometry, this set must give CullFace and BackFaceNormalFlip again.
                appearance.setPolygonAttributes(polyAttr);
            }

            // RenderingAttributes
            if ((set = appearMetaSet.getSet("RenderingAttributes")) != null) {
                RenderingAttributes rendAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null && defString.length() > 0);

                if (set.isUsed()) { // USE
                    rendAttr = (RenderingAttributes) sharedObj.rendAttrRefs.get(defString);
                    if (rendAttr == null)
                        throw new X3dImportException("Shared RenderingAttributes not found: USE = " + attrString + " !");
                } else { // DEF
                    rendAttr = new RenderingAttributes();

                    // Set props
                    shapeImporter.setNodeCompMetadataProps(rendAttr, set);
                    // Set or generate name
                    String name = rendAttr.getName();
                    if (name == null && isDefString) {
                        name = defString;
                        rendAttr.setName(defString);
                    }
                    if (name != null)
                        this.namedSGOs.put(name, rendAttr);
                    if (isDefString)
                        sharedObj.rendAttrRefs.put(defString, rendAttr);

                    metaOne = set.getOne("Visible");
                    if (metaOne != null)
                        rendAttr.setVisible(metaOne.getBoolean());

                    metaOne = set.getOne("IgnoreVertexColors");
                    if (metaOne != null)
                        rendAttr.setIgnoreVertexColors(metaOne.getBoolean());

                    metaOne = set.getOne("AlphaTestValue");
                    if (metaOne != null)
                        rendAttr.setAlphaTestValue(metaOne.getFloat());

                    metaOne = set.getOne("DepthBufferEnable");
                    if (metaOne != null)
                        rendAttr.setDepthBufferEnable(metaOne.getBoolean());

                    metaOne = set.getOne("DepthBufferWriteEnable");
                    if (metaOne != null)
                        rendAttr.setDepthBufferWriteEnable(metaOne.getBoolean());

                    metaOne = set.getOne("RasterOpEnable");
                    if (metaOne != null)
                        rendAttr.setRasterOpEnable(metaOne.getBoolean());

                    metaOne = set.getOne("StencilEnable");
                    if (metaOne != null)
                        rendAttr.setStencilEnable(metaOne.getBoolean());

                    metaOne = set.getOne("StencilWriteMask");
                    if (metaOne != null) {
                        // Masks and the reference value use Integer.decode, so hex such as "0xFF"
                        // is accepted.
                        String mask = metaOne.getString();
                        int maskInt = Integer.decode(mask).intValue();

                        rendAttr.setStencilWriteMask(maskInt);
                    }

                    // AlphaTestFunction, DepthTestFunction, RasterOp and the stencil entries name
                    // public int constants of RenderingAttributes, e.g. "ALWAYS" or
                    // "STENCIL_KEEP".
                    Class attrClass = RenderingAttributes.class;
                    try {
                        metaOne = set.getOne("AlphaTestFunction");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            int staticValue = f.getInt(null);
                            rendAttr.setAlphaTestFunction(staticValue);
                        }

                        metaOne = set.getOne("DepthTestFunction");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            int staticValue = f.getInt(null);
                            rendAttr.setDepthTestFunction(staticValue);
                        }

                        metaOne = set.getOne("RasterOp");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            int staticValue = f.getInt(null);
                            rendAttr.setRasterOp(staticValue);
                        }

                        // The stencil function is always set, even when the set holds no stencil
                        // entries. The defaults are ALWAYS, reference 0 and comparison mask -1,
                        // which has all bits set.
                        int function = RenderingAttributes.ALWAYS;
                        int refValue = 0;
                        int compMask = -1;

                        metaOne = set.getOne("StencilTestFunction");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            function = f.getInt(null);
                        }

                        metaOne = set.getOne("StencilReferenceValue");
                        if (metaOne != null) {
                            String mask = metaOne.getString();
                            refValue = Integer.decode(mask).intValue();
                        }

                        metaOne = set.getOne("StencilComparisonMask");
                        if (metaOne != null) {
                            String mask = metaOne.getString();
                            compMask = Integer.decode(mask).intValue();
                        }
                        rendAttr.setStencilFunction(function, refValue, compMask);

                        // The stencil operations are likewise always set, each defaulting to
                        // STENCIL_KEEP.
                        int fail = RenderingAttributes.STENCIL_KEEP;
                        int zfail = RenderingAttributes.STENCIL_KEEP;
                        int zpass = RenderingAttributes.STENCIL_KEEP;

                        metaOne = set.getOne("StencilFailOperation");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            fail = f.getInt(null);
                        }

                        metaOne = set.getOne("StencilZFailOperation");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            zfail = f.getInt(null);
                        }

                        metaOne = set.getOne("StencilZPassOperation");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            zpass = f.getInt(null);
                        }
                        rendAttr.setStencilOp(fail, zfail, zpass);

                    } catch (NoSuchFieldException ex) {
                        throw new X3dImportException(ex);
                    } catch (IllegalAccessException ex) {
                        throw new X3dImportException(ex);
                    }
                }
                appearance.setRenderingAttributes(rendAttr);
            }

            // TransparencyAttributes
            if ((set = appearMetaSet.getSet("TransparencyAttributes")) != null) {
                TransparencyAttributes transAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null && defString.length() > 0);

                if (set.isUsed()) { // USE
                    transAttr = (TransparencyAttributes) sharedObj.transAttrRefs.get(defString);
                    if (transAttr == null)
                        throw new X3dImportException("Shared TransparencyAttributes not found: USE = " + attrString + " !");
                } else { // DEF
                    transAttr = new TransparencyAttributes();

                    // Set props
                    shapeImporter.setNodeCompMetadataProps(transAttr, set);
                    // Set or generate name
                    String name = transAttr.getName();
                    if (name == null && isDefString) {
                        name = defString;
                        transAttr.setName(defString);
                    }
                    if (name != null)
                        this.namedSGOs.put(name, transAttr);
                    if (isDefString)
                        sharedObj.transAttrRefs.put(defString, transAttr);

                    metaOne = set.getOne("Transparency");
                    if (metaOne != null)
                        transAttr.setTransparency(metaOne.getFloat());

                    Class attrClass = TransparencyAttributes.class;
                    try {
                        metaOne = set.getOne("TransparencyMode");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            int staticValue = f.getInt(null);
                            transAttr.setTransparencyMode(staticValue);
                        }

                        metaOne = set.getOne("SrcBlendFunction");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            int staticValue = f.getInt(null);
                            transAttr.setSrcBlendFunction(staticValue);
                        }

                        metaOne = set.getOne("DstBlendFunction");
                        if (metaOne != null) {
                            Field f = attrClass.getField(metaOne.getString());
                            int staticValue = f.getInt(null);
                            transAttr.setDstBlendFunction(staticValue);
                        }
                    } catch (NoSuchFieldException ex) {
                        throw new X3dImportException(ex);
                    } catch (IllegalAccessException ex) {
                        throw new X3dImportException(ex);
                    }
                }
                // This replaces TransparencyAttributes from Material transparency or from an alpha
                // texture.
                appearance.setTransparencyAttributes(transAttr);
            }

            // Shader metadata is read only when a ShaderAppearance was created; otherwise it is
            // ignored without an error.
            if (isShader) {
                // ShaderAttributeSet
                if ((set = appearMetaSet.getSet("ShaderAttributeSet")) != null) {
                    ShaderAttributeSet shaderAttrSet = null;
                    String defString = set.getDEF();
                    boolean isDefString = (defString != null && defString.length() > 0);

                    if (set.isUsed()) { // USE
                        shaderAttrSet = (ShaderAttributeSet)sharedObj.shaderAttrSetRefs.get(defString);
                        if (shaderAttrSet == null)
                            throw new X3dImportException("Shared ShaderAttributeSet not found: USE = " + attrString + " !");
                    } else { // DEF
                        shaderAttrSet = new ShaderAttributeSet();

                        // Set props
                        shapeImporter.setNodeCompMetadataProps(shaderAttrSet, set);
                        // Set or generate name
                        String name = shaderAttrSet.getName();
                        if (name == null && isDefString) {
                            name = defString;
                            shaderAttrSet.setName(defString);
                        }
                        if (name != null)
                            this.namedSGOs.put(name, shaderAttrSet);
                        if (isDefString)
                            sharedObj.shaderAttrSetRefs.put(defString, shaderAttrSet);

                        // Values and arrays share one DEF table, sharedObj.shaderAttrRefs, and a
                        // repeated DEF replaces the earlier entry.
                        ArrayList <MetaDataSet>valueSets = set.getSets("ShaderAttributeValue");
                        if (valueSets != null && valueSets.size() > 0) {
                            String attrName = null;
                            String attrType = null;
                            Object attrValue = null;
                            for (MetaDataSet valueSet : valueSets) {
                                defString = valueSet.getDEF();
                                isDefString = (defString != null && defString.length() > 0);

                                if (valueSet.isUsed()) { // USE
                                    ShaderAttributeValue savRef = null;
                                    if ((savRef = (ShaderAttributeValue)sharedObj.shaderAttrRefs.get(defString)) != null) {
                                        shaderAttrSet.put(savRef);
                                    } else {
                                        throw new X3dImportException("Shared ShaderAttributeValue not found: USE = " + attrString + " !");
                                    }
                                } else { // DEF
                                    // name is reset for each entry. The Name metadata wins over
                                    // the DEF string.
                                    name = null;

                                    metaOne = valueSet.getOne("Name");
                                    if (metaOne != null) {
                                        name = metaOne.getString();
                                    }
                                    if (name == null && isDefString)
                                        name = defString;

                                    metaOne = valueSet.getOne("AttrName");
                                    if (metaOne != null) {
                                        attrName = metaOne.getString();
                                    } else {
                                        throw new X3dImportException("ShaderAttributeValue : No AttrName ! DEF/Name = " + name + " !");
                                    }

                                    metaOne = valueSet.getOne("AttrType");
                                    if (metaOne != null) {
                                        attrType = metaOne.getString();
                                    } else {
                                        throw new X3dImportException("ShaderAttributeValue : No AttrType ! DEF/Name = " + name + " !");
                                    }

                                    metaOne = valueSet.getOne("AttrValue");
                                    if (metaOne != null) {
                                        attrValue = metaOne.getValue();
                                        // Scalars "Float" and "Integer" use only the first array
                                        // element. Every other AttrType names a javax.vecmath
                                        // class with a constructor taking the array, such as
                                        // "Color3f" for floats or "Point3i" for ints.
                                        if (attrValue instanceof float[]) {
                                            float[] values = (float[]) attrValue;
                                            if (attrType.equals("Float")) {
                                                attrValue = new Float(values[0]);
                                            } else {
                                                try {
                                                    Class valueClass = Class.forName("javax.vecmath." + attrType);
                                                    Constructor constr = valueClass.getConstructor(new Class[] {values.getClass()});
                                                    attrValue = constr.newInstance(new Object[] {values});
                                                } catch (ClassNotFoundException classEx) {
                                                    throw new X3dImportException("\nShaderAttributeValue DEF/Name = " + name + " !", classEx);
                                                } catch (NoSuchMethodException methodEx) {
                                                    throw new X3dImportException("\nShaderAttributeValue DEF/Name = " + name + " !", methodEx);
                                                } catch (IllegalAccessException accessEx) {
                                                    throw new X3dImportException("\nShaderAttributeValue DEF/Name = " + name + " !", accessEx);
                                                } catch (IllegalArgumentException argEx) {
                                                    throw new X3dImportException("\nShaderAttributeValue DEF/Name = " + name + " !", argEx);
                                                } catch (InstantiationException instEx) {
                                                    throw new X3dImportException("\nShaderAttributeValue DEF/Name = " + name + " !", instEx);
                                                } catch (InvocationTargetException invokeEx) {
                                                    throw new X3dImportException("\nShaderAttributeValue DEF/Name = " + name + " !", invokeEx);
                                                }
                                            }
                                        } else if (attrValue instanceof int[]){
                                            int[] values = (int[]) attrValue;
                                            if (attrType.equals("Integer")) {
                                                attrValue = new Integer(values[0]);
                                            } else {
                                                try {
                                                    Class valueClass = Class.forName("javax.vecmath." + attrType);
                                                    Constructor constr = valueClass.getConstructor(new Class[] {values.getClass()});
                                                    attrValue = constr.newInstance(new Object[] {values});
                                                } catch (Exception invokeEx) {
                                                    throw new X3dImportException("\nShaderAttributeValue DEF/Name = " + name + " !", invokeEx);
                                                }
                                            }
                                        } else {
                                            throw new X3dImportException("ShaderAttributeValue : AttrValue is illegal ! DEF/Name = " + name + " !");
                                        }
                                    } else {
                                        throw new X3dImportException("ShaderAttributeValue : No AttrValue ! DEF/Name = " + name + " !");
                                    }
                                    ShaderAttributeValue sav = new ShaderAttributeValue(attrName, attrValue);

                                    shapeImporter.setNodeCompMetadataProps(sav, valueSet);
                                    // The name is set after setNodeCompMetadataProps, so it
                                    // replaces any name set from the properties.
                                    if (name != null) {
                                        sav.setName(name);
                                        this.namedSGOs.put(name, sav);
                                    }
                                    if (isDefString)
                                        sharedObj.shaderAttrRefs.put(defString, sav);
                                    shaderAttrSet.put(sav);
                                }
                            }
                        }

                        ArrayList <MetaDataSet>arraySets = set.getSets("ShaderAttributeArray");
                        if (arraySets != null && arraySets.size() > 0) {
                            String attrName = null;
                            String attrType = null;
                            Object attrValue = null;
                            for (MetaDataSet arraySet : arraySets) {
                                defString = arraySet.getDEF();
                                isDefString = (defString != null && defString.length() > 0);

                                if (arraySet.isUsed()) { // USE
                                    ShaderAttributeArray saaRef = null;
                                    if ((saaRef = (ShaderAttributeArray)sharedObj.shaderAttrRefs.get(defString)) != null) {
                                        shaderAttrSet.put(saaRef);
                                    } else {
                                        throw new X3dImportException("Shared ShaderAttributeArray not found: USE = " + attrString + " !");
                                    }
                                } else { // DEF
                                    name = null;

                                    metaOne = arraySet.getOne("Name");
                                    if (metaOne != null) {
                                        name = metaOne.getString();
                                    }
                                    if (name == null && isDefString)
                                        name = defString;

                                    metaOne = arraySet.getOne("AttrName");
                                    if (metaOne != null) {
                                        attrName = metaOne.getString();
                                    } else {
                                        throw new X3dImportException("ShaderAttributeArray : No AttrName ! DEF/Name = " + name + " !");
                                    }

                                    metaOne = arraySet.getOne("AttrType");
                                    if (metaOne != null) {
                                        attrType = metaOne.getString();
                                    } else {
                                        throw new X3dImportException("ShaderAttributeArray : No AttrType ! DEF/Name = " + name + " !");
                                    }

                                    metaOne = arraySet.getOne("AttrValue");
                                    if (metaOne != null) {
                                        attrValue = metaOne.getValue();
                                        if (attrValue instanceof float[]) {
                                            float[] values = (float[]) attrValue;
                                            int length = values.length;
                                            if (attrType.equals("Float")) {
                                                Float[] attrArray = new Float[length];
                                                for (int i = 0; i < length; i++) {
                                                    attrArray[i] = new Float(values[i]);
                                                }
                                                attrValue = attrArray;
                                            } else if (attrType.equals("Matrix3f")) {
                                                // Matrices are read row by row, so values 0 to 2
                                                // form the first row. For example, 18 floats give
                                                // two Matrix3f, while 17 abort the import.
                                                if (length % 9 != 0)
                                                    throw new X3dImportException("ShaderAttributeArray : AttrValue Matrix3f.length%9 != 0 ! DEF/Name = " + name + " !");
                                                Matrix3f[] matValue = new Matrix3f[length/9];
                                                for (int j = 0; j < length/9; j++) {
                                                    matValue[j] = new Matrix3f();
                                                    int k = 0;
                                                    for (int r = 0; r < 3; r++)
                                                        for (int c = 0; c < 3; c++)
                                                            matValue[j].setElement(r, c, values[k++]);
                                                }
                                                attrValue = matValue;
                                            } else if (attrType.equals("Matrix4f")) {
                                                // The same layout holds for Matrix4f: 32 floats give
                                                // two matrices.
                                                if (length % 16 != 0)
                                                    throw new X3dImportException("ShaderAttributeArray : AttrValue Matrix4f.length%16 != 0 ! DEF/Name = " + name + " !");
                                                Matrix4f[] matValue = new Matrix4f[length/16];
                                                for (int j = 0; j < length/16; j++) {
                                                    matValue[j] = new Matrix4f();
                                                    int k = 0;
                                                    for (int r = 0; r < 4; r++)
                                                        for (int c = 0; c < 4; c++)
                                                            matValue[j].setElement(r, c, values[k++]);
                                                }
                                                attrValue = matValue;
                                            } else {
                                                // The tuple size is the first of the digits 3, 4 or
                                                // 2 found after the first character of AttrType. For
                                                // example, "Vector3f" gives 3, so 12 floats become
                                                // four Vector3f.
                                                int dim = 0;
                                                if (attrType.indexOf("3") > 0) {
                                                    dim = 3;
                                                } else if (attrType.indexOf("4") > 0) {
                                                    dim = 4;
                                                } else if (attrType.indexOf("2") > 0) {
                                                    dim = 2;
                                                } else {
                                                    throw new X3dImportException("ShaderAttributeArray : AttrValue illegal tuple-f ! DEF/Name = " + name + " !");
                                                }

                                                if (length % dim != 0)
                                                    throw new X3dImportException("ShaderAttributeArray : AttrValue Tuplef.length%dim != 0 ! DEF/Name = " + name + " !");
                                                Object objects[] = new Object[length/dim];
                                                try {
                                                    Class valueClass = Class.forName("javax.vecmath." + attrType);
                                                    Constructor constr = valueClass.getConstructor(new Class[] {values.getClass()});
                                                    for (int j = 0, k = 0; j < length/dim; j++) {
                                                        float[ ] tuple = new float[dim];
                                                        for (int t = 0; t < dim; t++)
                                                            tuple[t] = values[k++];
                                                        objects[j] = constr.newInstance(new Object[] {tuple});
                                                    }
                                                    attrValue = objects;
                                                } catch (Exception invokeEx) {
                                                    throw new X3dImportException("\nShaderAttributeArray DEF/Name = " + name + " !", invokeEx);
                                                }
                                            }
                                        } else if (attrValue instanceof int[]){
                                            int[] values = (int[]) attrValue;
                                            int length = values.length;
                                            if (attrType.equals("Integer")) {
                                                Integer[] attrArray = new Integer[length];
                                                for (int i = 0; i < length; i++) {
                                                    attrArray[i] = new Integer(values[i]);
                                                }
                                                attrValue = attrArray;
                                            } else {
                                                // Integer tuples follow the same rule, so 8 ints
                                                // with "Point4i" give two Point4i.
                                                int dim = 0;
                                                if (attrType.indexOf("3") > 0) {
                                                    dim = 3;
                                                } else if (attrType.indexOf("4") > 0) {
                                                    dim = 4;
                                                } else if (attrType.indexOf("2") > 0) {
                                                    dim = 2;
                                                } else {
                                                    throw new X3dImportException("ShaderAttributeArray : AttrValue illegal tuple-i ! DEF/Name = " + name + " !");
                                                }

                                                if (length % dim != 0)
                                                    throw new X3dImportException("ShaderAttributeArray : AttrValue Tuplei.length%dim != 0 ! DEF/Name = " + name + " !");
                                                Object objects[] = new Object[length/dim];
                                                try {
                                                    Class valueClass = Class.forName("javax.vecmath." + attrType);
                                                    Constructor constr = valueClass.getConstructor(new Class[] {values.getClass()});
                                                    for (int j = 0, k = 0; j < length/dim; j++) {
                                                        int[ ] tuple = new int[dim];
                                                        for (int t = 0; t < dim; t++)
                                                            tuple[t] = values[k++];
                                                        objects[j] = constr.newInstance(new Object[] {tuple});
                                                    }
                                                    attrValue = objects;
                                                } catch (Exception invokeEx) {
                                                    throw new X3dImportException("\nShaderAttributeArray DEF/Name = " + name + " !", invokeEx);
                                                }
                                            }
                                        } else {
                                            throw new X3dImportException("ShaderAttributeArray : AttrValue is illegal ! DEF/Name = " + name + " !");
                                        }
                                    } else {
                                        throw new X3dImportException("ShaderAttributeArray : No AttrValue ! DEF/Name = " + name + " !");
                                    }
                                    ShaderAttributeArray saa = new ShaderAttributeArray(attrName, attrValue);

                                    shapeImporter.setNodeCompMetadataProps(saa, arraySet);
                                    if (name != null) {
                                        // As with values, the Name or DEF replaces any name set
                                        // from the properties.
                                        saa.setName(name);
                                        this.namedSGOs.put(name, saa);
                                    }
                                    if (isDefString)
                                        sharedObj.shaderAttrRefs.put(defString, saa);
                                    shaderAttrSet.put(saa);
                                }
                            }
                        }
                    }
                    ((ShaderAppearance)appearance).setShaderAttributeSet(shaderAttrSet);
                }

                // Shader Program
                if ((set = appearMetaSet.getSet("ShaderProgram")) != null) {
                    ShaderProgram shaderProgram = null;
                    String defString = set.getDEF();
                    boolean isDefString = (defString != null && defString.length() > 0);

                    if (set.isUsed()) { // USE
                        shaderProgram = (ShaderProgram)sharedObj.shaderProgRefs.get(defString);
                        if (shaderProgram == null)
                            throw new X3dImportException("Shared ShaderProgram not found: USE = " + attrString + " !");
                    } else { // DEF
                        String name = null;

                        metaOne = set.getOne("Name");
                        if (metaOne != null)
                            name = metaOne.getString();
                        if (name == null && isDefString)
                            name = defString;

                        // ShaderProgramType decides the class, and only GLSL and Cg are accepted.
                        metaOne = set.getOne("ShaderProgramType");
                        if (metaOne != null) {
                            String program = metaOne.getString();
                            if (program.equals("GLSLShaderProgram")) {
                                shaderProgram = new GLSLShaderProgram();
                            } else if (program.equals("CgShaderProgram")) {
                                shaderProgram = new CgShaderProgram();
                            } else {
                                throw new X3dImportException("ShaderProgram : Neither GLSLShaderProgram nor CgShaderProgram ! DEF/Name = " + name + " !");
                            }
                        } else {
                            throw new X3dImportException("ShaderProgram : No ShaderProgramType ! DEF/Name = " + name + " !");
                        }

                        // Set props
                        shapeImporter.setNodeCompMetadataProps(shaderProgram, set);
                        // Set or generate name
                        if (name != null) {
                            // The name from Name or DEF replaces any name set by the properties.
                            shaderProgram.setName(name);
                            this.namedSGOs.put(name, shaderProgram);
                        }
                        if (isDefString)
                            sharedObj.shaderProgRefs.put(defString, shaderProgram);

                        ArrayList <MetaDataSet>scsSets = set.getSets("SourceCodeShader");
                        // A program needs at least one SourceCodeShader.
                        if (scsSets == null || scsSets.size() < 1) {
                            throw new X3dImportException("ShaderProgram : No SourceCodeShader ! DEF/Name = " + name + " !");
                        } else {
                            ArrayList <Shader>shaderList = new ArrayList <Shader>(scsSets.size());
                            // Language, type and source are declared outside the loop. Every DEF
                            // entry sets all three or throws, so no value carries over from the
                            // previous shader.
                            int shadingLanguage = Integer.MIN_VALUE;
                            int shaderType = Integer.MIN_VALUE;
                            String shaderSource = null;
                            for (MetaDataSet scsSet : scsSets) {
                                defString = scsSet.getDEF();
                                isDefString = (defString != null && defString.length() > 0);
                                if (scsSet.isUsed()) { // USE
                                    SourceCodeShader scShader = null;
                                    if ((scShader = (SourceCodeShader)sharedObj.shaderRefs.get(defString)) != null) {
                                        shaderList.add(scShader);
                                    } else {
                                        throw new X3dImportException("Shared SourceCodeShader not found: USE = " + attrString + " !");
                                    }
                                } else {
                                    name = null;
                                    metaOne = scsSet.getOne("Name");
                                    if (metaOne != null) {
                                        name = metaOne.getString();
                                    }
                                    if (name == null && isDefString)
                                        name = defString;

                                    metaOne = scsSet.getOne("ShadingLanguage");
                                    if (metaOne != null) {
                                        String language = metaOne.getString();
                                        if (language.equals("SHADING_LANGUAGE_GLSL")) {
                                            shadingLanguage = Shader.SHADING_LANGUAGE_GLSL;
                                        } else if (language.equals("SHADING_LANGUAGE_CG")) {
                                            shadingLanguage = Shader.SHADING_LANGUAGE_CG;
                                        } else {
                                            throw new X3dImportException("SourceCodeShader : Neither SHADING_LANGUAGE_GLSL nor SHADING_LANGUAGE_CG ! \nDEF/Name = " +name + " !");
                                        }
                                    } else {
                                        throw new X3dImportException("SourceCodeShader : No ShadingLanguage ! DEF/Name = " + name + " !");
                                    }

                                    metaOne = scsSet.getOne("ShaderType");
                                    if (metaOne != null) {
                                        String type = metaOne.getString();
                                        if (type.equals("SHADER_TYPE_FRAGMENT")) {
                                            shaderType = Shader.SHADER_TYPE_FRAGMENT;
                                        } else if (type.equals("SHADER_TYPE_VERTEX")) {
                                            shaderType = Shader.SHADER_TYPE_VERTEX;
                                        } else {
                                            throw new X3dImportException("SourceCodeShader : Neither SHADER_TYPE_FRAGMENT nor SHADER_TYPE_VERTEX ! \nDEF/Name = " + name + " !");
                                        }
                                    } else {
                                        throw new X3dImportException("SourceCodeShader : No ShaderType ! DEF/Name = " + name + " !");
                                    }

                                    metaOne = scsSet.getOne("ShaderSource");
                                    if (metaOne != null) {
                                        String urlsString = metaOne.getString();
                                        // The URLs are tried in order. The first readable one
                                        // supplies the source, and an IOException moves on to the
                                        // next; if none can be read, the import fails.
                                        ArrayList <URL>urlList = shapeImporter.getResourceUrlsFor(urlsString, "SourceCodeShader", name, false);
                                        boolean urlDone = false;
                                        for (URL url : urlList) {
                                            try {
                                                InputStream stream = url.openStream();
                                                // InputStreamReader without a charset decodes with
                                                // the platform default encoding.
                                                InputStreamReader reader = new InputStreamReader(stream);
                                                // Read the entire contents
                                                char[] arr = new char[8 * 1024]; // 8K at a time
                                                StringBuffer buffer = new StringBuffer();
                                                int numChars;
                                                // read returns -1 at the end of the stream, which
                                                // ends the loop.
                                                while ((numChars = reader.read(arr, 0, arr.length)) > 0) {
                                                    buffer.append(arr, 0, numChars);
                                                }
                                                shaderSource = buffer.toString();
                                                urlDone = true;
                                                break;
                                            } catch (IOException e) {
                                                // Try next resource
                                            }
                                        }
                                        if (! urlDone) {
                                            throw new X3dImportException("SourceCodeShader: Can't be imported !  DEF/Name = " + name + " !");
                                        }
                                    } else {
                                        throw new X3dImportException("SourceCodeShader : No ShaderSource ! DEF/Name = " + name + " !");
                                    }

                                    SourceCodeShader scShader = new SourceCodeShader(shadingLanguage, shaderType, shaderSource);

                                    // Set props
                                    shapeImporter.setNodeCompMetadataProps(scShader, scsSet);
                                    // Set or generate name
                                    if (name != null) {
                                        scShader.setName(name);
                                        this.namedSGOs.put(name, scShader);
                                    }
                                    if (isDefString)
                                        sharedObj.shaderRefs.put(defString, scShader);
                                    shaderList.add(scShader);
                                }
                            }
                            if (shaderList != null) {
                                int size = 0;
                                if (shaderList != null && (size = shaderList.size()) > 0) {
                                    // Shaders keep the order of their SourceCodeShader sets.
                                    Shader shaderArray[] = new Shader[size];
                                    for (int i = 0; i < size; i++)
                                        shaderArray[i] = shaderList.get(i);
                                    shaderProgram.setShaders(shaderArray);
                                }
                            }
                        }

                        metaOne = set.getOne("ShaderAttrNames");
                        if (metaOne != null) {
                            String sNames[] = (String []) metaOne.getValue();
                            // Attribute names are set only when at least one is given.
                            if (sNames != null && sNames.length > 0) {
                                shaderProgram.setShaderAttrNames(sNames);
                            }
                        }

                        metaOne = set.getOne("VertexAttrNames");
                        if (metaOne != null) {
                            String vNames[] = (String []) metaOne.getValue();
                            if (vNames != null && vNames.length > 0) {
                                shaderProgram.setVertexAttrNames(vNames);
                            }
                        }

                    }
                    ((ShaderAppearance)appearance).setShaderProgram(shaderProgram);
                }
            }
        }
        return;
    }

}
