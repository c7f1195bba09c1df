package com.interactivemesh.j3d.interchange.x3d;
import com.interactivemesh.image.ImageException;
import com.interactivemesh.image.ImageFactory;
import com.interactivemesh.j3d.OptionState;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.media.j3d.Appearance;
import javax.media.j3d.CgShaderProgram;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.NioImageBuffer;
import javax.media.j3d.NodeComponent;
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
import javax.media.j3d.Texture2D;
import javax.media.j3d.Texture3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureCubeMap;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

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

        // Stores the collaborators first because every helper called later (createTexture,
        // createTexAttr, the image loaders) reads shapeImporter, utils, sharedObj, namedSGOs and
        // imageUtil from these fields; utils is taken from the importer, so the importer reference
        // must be assigned before it. The whole Appearance is built inside this constructor, and
        // completeTexture later relies on the flags and arrays it leaves behind.
        this.shapeImporter = importer;
        this.utils = shapeImporter.utils;
        this.sharedObj = sharedObjects;
        this.namedSGOs = namedSGOs;
        this.imageUtil = bufferUtil;

        // With a null geometry isUnlitGeom keeps false and isSolid keeps true, so no
        // ColoringAttributes stand in for the Material and no two-sided PolygonAttributes are
        // created.
        if (geomNode != null) {
            isUnlitGeom = geomNode.isColorlessPointOrLine();
            isSolid = geomNode.isSolid();
        }

        boolean isShader = false;

        // The shader choice depends on the importer option: IGNORE lets the Appearance metadata
        // decide, ON forces a ShaderAppearance and OFF forces a plain Appearance. For example,
        // option IGNORE with an AppearanceType entry of exactly "ShaderAppearance" yields a
        // ShaderAppearance; any other string, no entry or no metadata set yields a plain one.
        if (importer.shaderOption == OptionState.IGNORE) {
            if (appearMetaSet != null) {
                MetaDataOne metaOne = appearMetaSet.getOne("AppearanceType");
                if (metaOne != null) {
                    // The comparison is exact and case-sensitive, so "shaderappearance" does not
                    // select a ShaderAppearance.
                    isShader = metaOne.getString().equals("ShaderAppearance");
                }
            }
        } else if (importer.shaderOption == OptionState.ON) {
            isShader = true;
        } else if (importer.shaderOption == OptionState.OFF) {
            isShader = false;
        }

        // The type chosen here must agree with the shader metadata block at the end, which casts
        // appearance to ShaderAppearance and runs only when isShader is true.
        if (isShader)
            appearance = new ShaderAppearance();
        else
            appearance = new Appearance();

        // Geometry that is not solid gets culling switched off and back-face normals flipped, so
        // both faces are drawn and lit correctly. A PolygonAttributes metadata set processed
        // further down replaces this object entirely.
        if (! isSolid) {
            PolygonAttributes polyAttr = new PolygonAttributes();
            polyAttr.setCullFace(PolygonAttributes.CULL_NONE);
            polyAttr.setBackFaceNormalFlip(true);
            appearance.setPolygonAttributes(polyAttr);
        }

        // Returning here also skips the metadata block at the end, so without any child element
        // the appearance keeps only its default state and the polygon attributes above; both
        // texture flags stay false and completeTexture then returns this appearance unchanged.
        if (appearChildren == null || appearChildren.isEmpty()) {
            return;
        }

        String attrString = null;

        // Material
        Element element = appearChildren.get("Material");
        if (element != null) {
            // Recording that a Material element exists, even a USEd one, makes a single texture
            // use MODULATE instead of REPLACE further down.
            isMaterialNull = false;
            Material material = null;
            TransparencyAttributes transAttr = null;
            ColoringAttributes colAttr = null;
            attrString = element.getAttribute("USE");
            // A USE takes the Material together with the TransparencyAttributes and
            // ColoringAttributes stored for that DEF, so a shape reusing a material also gets the
            // transparency and unlit colour the defining shape produced; an unknown DEF name
            // aborts the import.
            if (attrString != null && attrString.length() > 0) {
                // USE
                RefMaterial refMat = sharedObj.matRefs.get(attrString);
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
                // Material metadata is read only when the importer has its J3D extensions switched
                // on; otherwise matMetaSet stays null and all metadata overrides below are
                // skipped.
                if (shapeImporter.isJ3DExts)
                    matMetaSet = shapeImporter.getSGOMetadataSet(element.getChildNodes());

                String defName = element.getAttribute("DEF");
                if (defName == null || defName.length() < 1)
                    defName = "";
                // Metadata properties are applied before the name check, so a name supplied by
                // metadata takes precedence and the DEF name is only used when the material is
                // still unnamed afterwards.
                if (matMetaSet != null) // set metadata
                    shapeImporter.setNodeCompMetadataProps(material, matMetaSet);

                String name = material.getName();
                if (name == null && defName.length() > 0) {
                    name = defName;
                    material.setName(name);
                }
                // diffuseColor
                attrString = element.getAttribute("diffuseColor");
                // diffuseColor must parse to exactly three floats or the import fails; when the
                // attribute is absent or empty the default grey of 0.8 per channel is used.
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
                // A NaN from the parser is treated as unreadable input. The ambient colour is
                // derived from the diffuse colour already set on the material, which is why
                // diffuse must be handled first.
                float aI = utils.getFloat(attrString);
                if (Float.isNaN(aI))
                    throw new X3dImportException("Material: Can't read ambientIntensity! DEF/Name = " + name + " !");

                // ambientColor
                Color3f color = new Color3f();
                material.getDiffuseColor(color);
                // Ambient colour is diffuse scaled by ambientIntensity: diffuse (0.8, 0.8, 0.8)
                // with the default intensity 0.2 gives (0.16, 0.16, 0.16). An AmbientColor
                // metadata entry further down overwrites this result.
                color.scale(aI);
                material.setAmbientColor(color);

                // emissiveColor
                attrString = element.getAttribute("emissiveColor");
                // emissiveColor and specularColor follow the same rule as diffuseColor: exactly
                // three floats when present, black when absent.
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
                // X3D shininess in the range 0 to 1 is scaled by 128 and floored at 1 for Java 3D:
                // the default 0.2 becomes 25.6, 1.0 becomes 128, and 0.005 gives 0.64 which is
                // raised to 1.0; an exact 0 also maps to 1.
                if (sh == 0.0f)
                    material.setShininess(1.0f);
                else
                    material.setShininess((float) Math.max(1.0, (sh * 128.0)));

                // transparency
                attrString = element.getAttribute("transparency");
                // Only a transparency above zero creates TransparencyAttributes, clamped to at
                // most 1 and in NICEST mode; for example 1.5 becomes 1.0, while 0 or a negative
                // value leaves the material opaque with no transparency attributes at all.
                if (attrString != null && attrString.length() > 0) {
                    float tr  = utils.getFloat(attrString);
                    if (Float.isNaN(tr))
                        throw new X3dImportException("Material: Can't read transparency! DEF/Name = " + name + " !");
                    if (tr > 0.0f) { // else OPAQUE
                        tr = Math.max(0.0f, Math.min(1.0f, tr));
                        transAttr = new TransparencyAttributes();
                        transAttr.setTransparencyMode (TransparencyAttributes.NICEST);
                        transAttr.setTransparency (tr);
                    }
                }
                // Colourless points and lines are drawn with ColoringAttributes whose colour is
                // the emissive colour just set; the assignment after this block then uses these
                // attributes in place of the Material.
                if (isUnlitGeom) { // add needed ColoringAttributes
                    Color3f color3f = new Color3f(0.0f, 0.0f, 0.0f);
                    material.getEmissiveColor(color3f);
                    colAttr = new ColoringAttributes();
                    colAttr.setColor(color3f);
                }

                // The companion attributes are registered under the material's name with the
                // suffixes _CA and _TA, so for a material named Steel the namedSGOs map receives
                // Steel, Steel_CA and Steel_TA.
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
                // Storing all three objects under the DEF name is what lets a later USE restore
                // the transparency and coloring attributes along with the material.
                if (defName.length() > 0) {
                    RefMaterial refMat = new RefMaterial(material, transAttr, colAttr);
                    sharedObj.matRefs.put(defName, refMat);
                }
                // Metadata overrides run after the X3D values, so LightingEnable, AmbientColor and
                // ColorTarget replace whatever the X3D attributes above produced.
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

                    metaOne = matMetaSet.getOne("ColorTarget");
                    if (metaOne != null) {
                        String target = metaOne.getString();
                        // ColorTarget must be one of the five Material constant names spelled
                        // exactly; any other string aborts the import with the material's name in
                        // the message.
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
            // Unlit geometry receives the ColoringAttributes and no Material; for a USE this only
            // happens when the defining shape also had unlit geometry, because only then was a
            // ColoringAttributes stored with the material.
            if (isUnlitGeom && colAttr != null)
                appearance.setColoringAttributes(colAttr);
            else
                appearance.setMaterial(material);
            if (transAttr != null)
                appearance.setTransparencyAttributes(transAttr);
        }

        // MultiTexture
        element = appearChildren.get("MultiTexture");
        if (element != null) {
            // Setting both flags here keeps the single-texture branch below from running; the
            // texture-unit arrays prepared in this block are consumed later by completeTexture.
            isMultiTexture = true;
            isSingleTexture = false;
            attrString = element.getAttribute("USE");

            if (attrString != null && attrString.length() > 0) {
                // USE
                if (isTexUnitView)
                    throw new X3dImportException("Shared MultiTexture not supported if TextureUnitView ! USE = " + attrString + " !");

                // A USE shares the DEF's texture list and its TextureAttributes list as they are.
                // One fresh TextureUnitState is created for each shared texture.
                textureList = (ArrayList) sharedObj.texMultiRefs.get(attrString);
                // Both shared lists must exist under the USE name; the attributes list is stored
                // only by a DEF that was not in TextureUnitView mode, so a USE of such a DEF fails
                // here.
                if (textureList == null)
                    throw new X3dImportException("Shared MultiTexture not found: USE = " + attrString + " !");
                else {
                    texAttrList = (ArrayList) sharedObj.texAttrMultiRefs.get(attrString);
                    if (texAttrList == null)
                        throw new X3dImportException("Shared MultiTextureTransform not found: USE = " + attrString + " !");
                }
                // Each sharing shape gets its own fresh unit states sized to the shared texture
                // count, with no unit flagged as USEd, so completeTexture later binds every shared
                // texture and attribute into them.
                texUnitCount = textureList.size();
                texUnitStates = new TextureUnitState [texUnitCount];
                for (int i = 0; i < texUnitCount; i++)
                    texUnitStates [i] = new TextureUnitState();
                isTexUnitUSEd = new boolean [texUnitCount];
            } else { // DEF
                String defMTString = element.getAttribute("DEF");
                NodeList texNodes = element.getChildNodes();

                texUnitCount = 0;
                // texUnitCount first holds the number of child nodes, which includes whitespace
                // text and metadata children, and is then corrected to the number of textures
                // actually created; for example five child nodes containing two ImageTexture
                // elements give a count of 2.
                if (texNodes != null && (texUnitCount = texNodes.getLength()) > 0) {
                    textureList = new ArrayList <Texture>(texUnitCount);
                    for (int j = 0; j < texUnitCount; j++) {
                        if (texNodes.item(j) instanceof Element) {
                            // Only the three texture element kinds become units, in document
                            // order, so a texture's position among its texture siblings is its
                            // unit index.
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
                for (int i = 0; i < texUnitCount; i++)
                    texUnitStates [i] = new TextureUnitState();
                isTexUnitUSEd = new boolean [texUnitCount];

                // MultiTexture metadata
                MetaDataSet mtMetaSet = null;
                if (shapeImporter.isJ3DExts)
                    mtMetaSet = shapeImporter.getSGOMetadataSet(element.getChildNodes());

                // Multi-texture-unit stuff ...
                if (mtMetaSet != null && texUnitCount > 0) {
                    // TextureUnit metadata is only looked at when there is at least one unit; each
                    // set addresses its unit by UnitIndex, which must lie between 0 and
                    // texUnitCount - 1 or the import aborts.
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

                            // In TextureUnitView mode unit states take part in DEF/USE sharing: a
                            // USE replaces the fresh state with the shared one and flags the
                            // index, so completeTexture and the multi texture-coordinate
                            // generation leave that unit untouched.
                            if (isTexUnitView) {
                                String defString = texUnitStateSet.getDEF();
                                boolean isDefString = (defString != null && defString.length() > 0);

                                if (texUnitStateSet.isUsed()) { // USE
                                    TextureUnitState usedUnit = null;
                                    if ((usedUnit = sharedObj.texUnitRefs.get(defString)) != null) {
                                        texUnitStates [index] = usedUnit;
                                        isTexUnitUSEd [index] = true;
                                    } else
                                        throw new X3dImportException("MultiTexture : Shared TextureUnitState not found: USE = " + defString + " !");
                                } else { // DEF
                                    // Set props
                                    shapeImporter.setNodeCompMetadataProps(unitState, texUnitStateSet);
                                    // Set or generate name
                                    String name = unitState.getName();
                                    // A DEF unit state gets its properties from metadata first, is
                                    // then named from metadata or else from the DEF, and is
                                    // registered for later USEs only when a DEF exists.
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
                                // Outside TextureUnitView mode metadata only configures the fresh
                                // unit state; nothing is registered for sharing.
                                shapeImporter.setNodeCompMetadataProps(unitState, texUnitStateSet);
                            }
                        } // end of unitSet loop
                    }
                }

                // Create TextureAttributes in multi-texture context
                // to use with MultiTextureTransform
                if (! isTexUnitView) {

                    // Combine-mode TextureAttributes are built from the X3D MultiTexture fields
                    // only outside TextureUnitView mode; in that mode texAttrList stays unset here
                    // and is filled by the MultiTextureTransform branch instead. One attributes
                    // object per unit, all in COMBINE mode.
                    texAttrList = new ArrayList <TextureAttributes>(texUnitCount);
                    for (int i = 0; i < texUnitCount; i++) {
                        TextureAttributes texAttr =new TextureAttributes();
                        // Default TextureAttributes mode ...
                        texAttr.setTextureMode(TextureAttributes.COMBINE);
                        texAttrList.add(texAttr);
                    }

                    // alpha
                    float alpha = 1.0f;
                    // alpha and color together form the constant blend colour shared by every
                    // unit, defaulting to opaque white; color must parse to exactly three floats.
                    attrString = element.getAttribute("alpha");
                    if (attrString != null && attrString.length() > 0)
                        alpha = utils.getFloat(attrString);

                    // color
                    float color [] = {1.0f, 1.0f, 1.0f};
                    attrString = element.getAttribute("color");
                    if (attrString != null && attrString.length() > 0) {
                        color = utils.getFloatArray(attrString);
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
                        // Defaults per unit: modulate the unit's texture colour (operand 0) with
                        // the previous unit's result (operand 1), scale 1, with the constant
                        // colour as operand 2 and plain source colour and alpha as the operand
                        // functions.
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
                    // Each entry of function applies to the unit with the same index; entries
                    // beyond the unit count are ignored and empty or unrecognised entries keep the
                    // defaults. COMPLEMENT switches all operands to one-minus, ALPHAREPLICATE
                    // makes the RGB operands read alpha.
                    if (attrString != null && attrString.length() > 0) {
                        ArrayList <String>modes =  utils.getMFStrings(attrString, true);
                        if (modes != null && modes.size() > 0) {
                            int z = Math.min(modes.size(), texUnitCount);
                            for (int i = 0; i < z; i++) {
                                String mode = modes.get(i);
                                if (mode.length() == 0)
                                    continue;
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
                    // source only changes operand 1, which defaults to the previous unit: DIFFUSE
                    // and SPECULAR both select the object colour and FACTOR selects the constant
                    // blend colour.
                    if (attrString != null && attrString.length() > 0) {
                        ArrayList <String>modes =  utils.getMFStrings(attrString, true);
                        if (modes != null && modes.size() > 0) {
                            int z = Math.min(modes.size(), texUnitCount);
                            for (int i = 0; i < z; i++) {
                                String mode = modes.get(i);
                                if (mode.length() == 0)
                                    continue;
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
                    // The mode list is parsed last, so its choices overwrite operand settings made
                    // by function and source for the same unit. Integer.MIN_VALUE marks "not set",
                    // leaving the default combine mode and scale in place; for example MODULATE2X
                    // gives COMBINE_MODULATE with scale 2 for both alpha and RGB.
                    if (attrString != null && attrString.length() > 0) {
                        ArrayList <String>modes =  utils.getMFStrings(attrString, false);
                        if (modes != null && modes.size() > 0) {
                            int z = Math.min(modes.size(), texUnitCount);
                            for (int i = 0; i < z; i++) {
                                String mode = modes.get(i);
                                int comMode = Integer.MIN_VALUE;
                                int scale = Integer.MIN_VALUE;
                                if (mode.equalsIgnoreCase("MODULATE")) {
                                    comMode = TextureAttributes.COMBINE_MODULATE;
                                } else if (mode.equalsIgnoreCase("REPLACE")) {
                                    comMode = TextureAttributes.COMBINE_REPLACE;
                                } else if (mode.equalsIgnoreCase("MODULATE2X")) {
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
                                    comMode = TextureAttributes.COMBINE_ADD;
                                } else if (mode.equalsIgnoreCase("BLENDDIFFUSEALPHA")) {
                                    // The BLEND modes interpolate between operands 0 and 1, taking
                                    // the weight from the alpha of operand 2, whose source is the
                                    // object colour, the texture, the constant colour or the
                                    // previous unit depending on the mode name.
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
                                    // SELECTARG2 is realised as REPLACE with operand 0 copied from
                                    // operand 1, so the unit outputs whatever source selected for
                                    // operand 1.
                                    sourceIntsA0 [i] = sourceIntsA1 [i];
                                    sourceIntsC0 [i] = sourceIntsC1 [i];
                                } else if (mode.equalsIgnoreCase("OFF")) {
                                    // OFF disables the unit's Texture object itself; a texture
                                    // obtained from texRefs through USE is the same object every
                                    // user holds, so the disable applies to all of them.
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

                    // All collected per-unit settings are written into the unit's
                    // TextureAttributes here, with operand indices 0, 1 and 2 in the order the
                    // arrays were filled.
                    TextureAttributes texAttr = null;
                    for (int i = 0; i < texUnitCount; i++) {
                        texAttr = texAttrList.get(i);
                        texAttr.setTextureBlendColor (color[0], color[1], color[2], alpha);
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
                        // The texture list and the attributes list are stored under the same DEF
                        // name because the USE branch above expects to find both.
                        sharedObj.texMultiRefs.put(defMTString, textureList);
                        sharedObj.texAttrMultiRefs.put(defMTString, texAttrList);
                     }
                } // end of isTexUnitView

            } // DEF end
        } // end of isMultiTexture

        // Single-texture path: the first of the three transform tags found wins and becomes the
        // appearance's TextureAttributes; because it runs before the texture, the texture step
        // below can reuse these attributes.
        if (! isMultiTexture) {
            // TextureTransform
            String [] tagNamesTrans = {"TextureTransform",
                                       "TextureMatrixTransform",
                                       "TextureTransform3D"};

            for (String tagName : tagNamesTrans) {
                element = appearChildren.get(tagName);
                if (element != null) {
                    appearance.setTextureAttributes(createTexAttr(element));
                    break;
                }
            }

            // Texture
            String [] tagNamesTex = {"ImageTexture",
                                     "ComposedCubeMapTexture",
                                     "ComposedTexture3D"};
            // Only the first texture tag found is used; it turns the appearance into a
            // single-texture appearance for completeTexture.
            for (String tagName : tagNamesTex) {
                element = appearChildren.get(tagName);

                if (element != null) {
                    Texture texture = createTexture(element);
                    appearance.setTexture(texture);
                    isMultiTexture = false;
                    isSingleTexture = true;

                    // If TextureAttributes are set by meta data => ignore
                    if (! isTexAttriMeta) {
                        // createTexAttr sets isTexAttriMeta when the transform carried metadata,
                        // and then its texture mode is left as the metadata defined it; otherwise
                        // attributes are created here if the transform step made none.
                        TextureAttributes texAttr = appearance.getTextureAttributes();
                        if (texAttr == null) {
                            texAttr = new TextureAttributes();
                            appearance.setTextureAttributes(texAttr);
                        }
                        int texFormat = texture.getFormat();
                        // Without a Material the texture replaces the surface colour, except for
                        // INTENSITY and LUMINANCE_ALPHA formats which modulate; with a Material
                        // the texture always modulates the lit colour.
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

                        // Textures with an alpha channel (RGBA or LUMINANCE_ALPHA) need blending,
                        // so NICEST transparency with value 0 is added unless the material already
                        // supplied TransparencyAttributes.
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

            // TexCoordGeneration metadata for the single-texture case follows the same USE/DEF and
            // naming pattern as the attribute sets below; an appearance that gets one here is not
            // given the default bounding-box mapping in completeTexture.
            if (appearMetaSet != null) {
                // Texture generation
                MetaDataSet genSet = appearMetaSet.getSet("TexCoordGeneration");
                if (genSet != null) {
                    TexCoordGeneration tcg = null;
                    String defString = genSet.getDEF();
                    boolean isDefString = (defString != null && defString.length() > 0);
                    if (genSet.isUsed()) { // USE
                        tcg = sharedObj.geomTCGRefs.get(defString);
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

            // MultiTextureTransform is processed after MultiTexture, so texAttrList is already
            // known; a USE attaches the shared transforms to this shape's attributes pairwise, up
            // to the shorter of the two lists.
            element = appearChildren.get("MultiTextureTransform");
            if (element != null) {
                attrString = element.getAttribute("USE");
                if (attrString != null && attrString.length() > 0) {
                    // USE
                    if (isTexUnitView)
                        throw new X3dImportException("Shared MultiTextureTransform not supported if TextureUnitView ! USE = " + attrString + " !");
                    ArrayList <Transform3D>texTransformList = sharedObj.texTransMultiRefs.get(attrString);
                    if (texTransformList == null)
                        throw new X3dImportException("Shared MultiTextureTransform not found: USE = " + attrString + " !");
                    else {
                        if (texAttrList == null || texAttrList.size() < 1)
                            throw new X3dImportException("Is multi texture: MultiTextureAttributes = null !!!");
                        int length = Math.min(texAttrList.size(), texTransformList.size());
                        for (int j = 0; j < length; j++) {
                            TextureAttributes texAttr = texAttrList.get(j);
                            Transform3D texTransform = texTransformList.get(j);
                            texAttr.setTextureTransform(texTransform);
                        }
                    }
                } else { // DEF
                    NodeList texAttrNodes = element.getChildNodes();
                    int unitLength = 0;
                    if (texAttrNodes != null && (unitLength = texAttrNodes.getLength()) > 0) {
                        // In TextureUnitView mode each transform child becomes a complete
                        // TextureAttributes from createTexAttr, and completeTexture assigns them
                        // to units by list position.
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
                            // Otherwise each transform child is attached to the next combine
                            // attributes in order; k counts the attributes used, so transform
                            // children beyond the unit count are ignored.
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
                                        TextureAttributes texAttr = texAttrList.get(k++);
                                        texAttr.setTextureTransform(texTransform);
                                        texTransformList.add(texTransform);
                                    }
                                }
                            }
                            // Add a new one
                            attrString = element.getAttribute("DEF");
                            // The transform list is only kept under a DEF name; without one it is
                            // emptied, while the transforms themselves stay attached to the
                            // attributes.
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
                // Multi texture-coordinate generation is metadata-only; each set addresses a unit
                // by UnitIndex, and a USEd unit is rejected because its shared state is configured
                // by the shape that defined it.
                ArrayList <MetaDataSet>mGenSets = appearMetaSet.getSets("MultiTexCoordGeneration");
                if (mGenSets != null && mGenSets.size() > 0) {
                    for (MetaDataSet mGenSet : mGenSets) {
                        MetaDataOne metaOne = mGenSet.getOne("UnitIndex");
                        if (metaOne == null)
                            throw new X3dImportException("MultiTexCoordGeneration : No UnitIndex !");
                        int unitIndex = metaOne.getInteger();
                        // The range check runs before any array access.
                        if (unitIndex < 0 || unitIndex >= texUnitCount)
                            throw new X3dImportException("MultiTexCoordGeneration : unitIndex < 0 || unitIndex >= texUnitCount !");
                        if (isTexUnitUSEd [unitIndex])
                            throw new X3dImportException("MultiTexCoordGeneration : This unit is USEd, unitIndex = " + unitIndex + " !");
                        MetaDataSet genSet = mGenSet.getSet("TexCoordGeneration");
                        if (genSet == null)
                            throw new X3dImportException("MultiTexCoordGeneration : No TexCoordGeneration, unitIndex = " + unitIndex + " !");
                        TexCoordGeneration tcg = null;
                        String defString = genSet.getDEF();
                        boolean isDefString = (defString != null && defString.length() > 0);
                        // A USEd generator object is shared between units or shapes; a new one is
                        // named, registered for USE and configured before being put on the unit.
                        if (genSet.isUsed()) { // USE
                            tcg = sharedObj.geomTCGRefs.get(defString);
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
        element = appearChildren.get("LineProperties");
        if (element != null) {
            LineAttributes lineAttr = null;
            attrString = element.getAttribute("USE");
            // LineProperties follows DEF/USE: a USE shares the registered LineAttributes. A DEF
            // whose applied attribute is anything other than true (case ignored) creates no
            // LineAttributes at all.
            if (attrString != null && attrString.length() > 0) {
                // USE
                lineAttr = sharedObj.lineRefs.get(attrString);
                if (lineAttr == null)
                    throw new X3dImportException("Shared LineAttributes not found: USE = " + attrString + " !");
            } else {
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

                    // Metadata properties come first so a metadata name beats the DEF name; the
                    // object is registered before width and pattern are set, and those settings
                    // land on the registered object.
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
                        float width = utils.getFloat(attrString);
                        if (Float.isNaN(width))
                            throw new X3dImportException("LineProperties : linewidthScaleFactor can't be read !!");
                        // The scale factor is used directly as the line width, floored at 1; for
                        // example 0.5 gives width 1 and 3 gives width 3.
                        width = Math.max(1f, width);
                        lineAttr.setLineWidth(width);
                    }

                    // LinePattern
                    attrString = element.getAttribute("linetype");
                    if (attrString != null && attrString.length() > 0) {
                        int type = utils.getInteger(attrString);
                        if (type == Integer.MIN_VALUE)
                           throw new X3dImportException("LineProperties : linetype can't be read ! DEF/Name = " + name + " !");
                        // linetype uses the numeric codes 1 to 4 and 16 for solid, dashed, dotted,
                        // dash-dot and user-defined patterns; any other number aborts the import.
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

                        metaOne = lineMetaSet.getOne("PatternMask");
                        if (metaOne != null) {
                            String mask = metaOne.getString();
                            // Integer.decode accepts decimal, hex with 0x or # and octal with a
                            // leading zero, so "0xFF00" yields 65280; malformed text throws
                            // NumberFormatException, which is not wrapped.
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

            // The metadata attribute sets below are applied after the X3D fields, so
            // ColoringAttributes, PolygonAttributes and TransparencyAttributes found here replace
            // those created for unlit geometry, non-solid geometry, material transparency or alpha
            // textures.
            MetaDataSet set = null;
            MetaDataOne metaOne = null;

            // ColoringAttributes
            if ((set = appearMetaSet.getSet("ColoringAttributes")) != null) {
                ColoringAttributes colAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null &&  defString.length() > 0);

                // USE looks up the DEF name reported by the metadata set; a DEF creates, names,
                // registers and then configures the attributes.
                if (set.isUsed()) { // USE
                    colAttr = sharedObj.colAttrRefs.get(defString);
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
                        // aborts.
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
                appearance.setColoringAttributes(colAttr);
            }

            // PointAttributes
            if ((set = appearMetaSet.getSet("PointAttributes")) != null) {
                // PointAttributes follow the same pattern; only PointSize and
                // PointAntialiasingEnable are read from metadata.
                PointAttributes pointAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null && defString.length() > 0);

                if (set.isUsed()) { // USE
                    pointAttr = sharedObj.pointAttrRefs.get(defString);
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
                // These PolygonAttributes replace the two-sided ones created for non-solid
                // geometry, so culling must be restated here if it is still wanted.
                PolygonAttributes polyAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null && defString.length() > 0);

                if (set.isUsed()) { // USE
                    polyAttr = sharedObj.polyAttrRefs.get(defString);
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

                    // CullFace and PolygonMode are given as names of public static fields of
                    // PolygonAttributes and resolved by reflection, so "CULL_BACK" yields
                    // PolygonAttributes.CULL_BACK; an unknown name surfaces as an
                    // X3dImportException wrapping NoSuchFieldException.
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
                appearance.setPolygonAttributes(polyAttr);
            }

            // RenderingAttributes
            if ((set = appearMetaSet.getSet("RenderingAttributes")) != null) {
                // RenderingAttributes read boolean switches, masks, test functions and stencil
                // settings from metadata; each entry is optional.
                RenderingAttributes rendAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null && defString.length() > 0);

                if (set.isUsed()) { // USE
                    rendAttr = sharedObj.rendAttrRefs.get(defString);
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
                        String mask = metaOne.getString();
                        // The stencil write mask is decoded like the line pattern mask, so hex,
                        // octal and decimal forms are accepted.
                        int maskInt = Integer.decode(mask).intValue();

                        rendAttr.setStencilWriteMask(maskInt);
                    }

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

                        // setStencilFunction and setStencilOp are called for every DEF even
                        // without stencil metadata, with defaults ALWAYS, reference 0, comparison
                        // mask -1 (all bits set) and KEEP for all three operations.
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
                // These TransparencyAttributes replace any created from the material transparency
                // or an alpha texture earlier in the constructor.
                TransparencyAttributes transAttr = null;
                String defString = set.getDEF();
                boolean isDefString = (defString != null && defString.length() > 0);

                if (set.isUsed()) { // USE
                    transAttr = sharedObj.transAttrRefs.get(defString);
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

                    // TransparencyMode and the blend functions are resolved from
                    // TransparencyAttributes constant names by reflection, like the polygon and
                    // rendering constants.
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
                appearance.setTransparencyAttributes(transAttr);
            }

            // Shader metadata is read only for a ShaderAppearance, which makes the casts at the
            // end of each block valid.
            if (isShader) {
                // ShaderAttributeSet
                if ((set = appearMetaSet.getSet("ShaderAttributeSet")) != null) {
                    // A ShaderAttributeSet collects values and arrays; a USE shares the whole set,
                    // a DEF builds it from its ShaderAttributeValue and ShaderAttributeArray
                    // children.
                    ShaderAttributeSet shaderAttrSet = null;
                    String defString = set.getDEF();
                    boolean isDefString = (defString != null && defString.length() > 0);

                    if (set.isUsed()) { // USE
                        shaderAttrSet = sharedObj.shaderAttrSetRefs.get(defString);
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

                        // Values and arrays share one map in sharedObj, so a USE is cast to the
                        // type its metadata kind expects.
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
                                    // name is reset for each value so a previous value's name is
                                    // not carried over; the Name entry wins over the DEF name.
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
                                        // AttrType "Float" or "Integer" boxes the first element
                                        // only; any other type is looked up as a javax.vecmath
                                        // class and built from the whole array, for example
                                        // "Vector3f" with three floats calls new
                                        // Vector3f(float[]).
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
                                    // The resolved name is set after the metadata properties, so
                                    // it is the one stored on the object and in namedSGOs.
                                    ShaderAttributeValue sav = new ShaderAttributeValue(attrName, attrValue);

                                    shapeImporter.setNodeCompMetadataProps(sav, valueSet);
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

                        // Array attributes follow the same DEF/USE and naming rules as single
                        // values, but the value array is split into elements of the declared type.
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
                                                // Matrix types need the value count to be a whole
                                                // multiple of 9 for Matrix3f or 16 for Matrix4f;
                                                // otherwise the import aborts.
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
                                                // Other tuple types take their size from the type
                                                // name: a 3 after the first character gives 3,
                                                // otherwise a 4 gives 4, otherwise a 2 gives 2. For
                                                // example "Point3f" gives 3, so 12 floats become
                                                // four Point3f objects built through the float-array
                                                // constructor.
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
                                            // Integer arrays box every element; other int types
                                            // are split into tuples the same way as the float
                                            // tuples, for example "Point3i" with six ints gives
                                            // two Point3i objects.
                                            if (attrType.equals("Integer")) {
                                                Integer[] attrArray = new Integer[length];
                                                for (int i = 0; i < length; i++) {
                                                    attrArray[i] = new Integer(values[i]);
                                                }
                                                attrValue = attrArray;
                                            } else {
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
                    // ShaderProgram: a USE shares the registered program; a DEF requires a
                    // ShaderProgramType and at least one SourceCodeShader set.
                    ShaderProgram shaderProgram = null;
                    String defString = set.getDEF();
                    boolean isDefString = (defString != null && defString.length() > 0);

                    if (set.isUsed()) { // USE
                        shaderProgram = sharedObj.shaderProgRefs.get(defString);
                        if (shaderProgram == null)
                            throw new X3dImportException("Shared ShaderProgram not found: USE = " + attrString + " !");
                    } else { // DEF
                        String name = null;

                        metaOne = set.getOne("Name");
                        if (metaOne != null)
                            name = metaOne.getString();
                        if (name == null && isDefString)
                            name = defString;

                        metaOne = set.getOne("ShaderProgramType");
                        if (metaOne != null) {
                            String program = metaOne.getString();
                            if (program.equals("GLSLShaderProgram")) {
                                // The program type must be named exactly as GLSLShaderProgram or
                                // CgShaderProgram.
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
                            shaderProgram.setName(name);
                            this.namedSGOs.put(name, shaderProgram);
                        }
                        if (isDefString)
                            sharedObj.shaderProgRefs.put(defString, shaderProgram);

                        ArrayList <MetaDataSet>scsSets = set.getSets("SourceCodeShader");
                        if (scsSets == null || scsSets.size() < 1) {
                            throw new X3dImportException("ShaderProgram : No SourceCodeShader ! DEF/Name = " + name + " !");
                        } else {
                            ArrayList <Shader>shaderList = new ArrayList <Shader>(scsSets.size());
                            int shadingLanguage = Integer.MIN_VALUE;
                            int shaderType = Integer.MIN_VALUE;
                            String shaderSource = null;
                            // A USEd SourceCodeShader is taken from the shader map shared by all
                            // programs; a DEF shader must define its language, type and source or
                            // the import fails, so the loop variables never carry a stale value
                            // into the constructor call.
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

                                    // Language and type names must match the Shader constant names
                                    // exactly.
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
                                        // ShaderSource holds a URL list resolved by the importer;
                                        // the first URL that reads completely provides the source,
                                        // an IOException moves on to the next, and the text is
                                        // decoded with the platform default charset in 8K chunks.
                                        String urlsString = metaOne.getString();
                                        ArrayList <URL>urlList = shapeImporter.getResourceUrlsFor(urlsString, "SourceCodeShader", name, false);
                                        boolean urlDone = false;
                                        for (URL url : urlList) {
                                            InputStream stream = null;
                                            try {
                                                stream = url.openStream();
                                                InputStreamReader reader = new InputStreamReader(stream);
                                                // Read the entire contents
                                                char[] arr = new char[8 * 1024]; // 8K at a time
                                                StringBuffer buffer = new StringBuffer();
                                                int numChars;
                                                while ((numChars = reader.read(arr, 0, arr.length)) > 0) {
                                                    buffer.append(arr, 0, numChars);
                                                }
                                                shaderSource = buffer.toString();
                                                urlDone = true;
                                                break;
                                            } catch (IOException e) {
                                                // Try next resource
                                            } finally {
                                                // The stream is closed whether or not reading
                                                // succeeded; close errors are ignored.
                                                closeStreams(null, stream);
                                            }
                                        }
                                        if (! urlDone) {
                                            throw new X3dImportException("SourceCodeShader: Can't be imported !  DEF/Name = " + name + " !");
                                        }
                                    } else {
                                        throw new X3dImportException("SourceCodeShader : No ShaderSource ! DEF/Name = " + name + " !");
                                    }

                                    // The shader is configured from metadata after construction,
                                    // then named and registered like the program.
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
                                // The list always holds at least one shader here because the empty
                                // case threw above.
                                if (shaderList != null && (size = shaderList.size()) > 0) {
                                    Shader shaderArray[] = new Shader[size];
                                    for (int i = 0; i < size; i++)
                                        shaderArray[i] = shaderList.get(i);
                                    shaderProgram.setShaders(shaderArray);
                                }
                            }
                        }

                        // ShaderAttrNames and VertexAttrNames are passed to the program only when
                        // present and non-empty.
                        metaOne = set.getOne("ShaderAttrNames");
                        if (metaOne != null) {
                            String sNames[] = (String []) metaOne.getValue();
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


    /**
     * Returns the base appearance, never a clone created by completeTexture.
     */
    Appearance getAppearance() {
        return appearance;
    }

    /**
     * The shared flag is only stored and returned by this class; it does not change how the
     * appearance is built.
     */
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
     * Drops references after use. The texture and attribute lists may be the same list objects
     * that sharedObj holds for a multi-texture DEF, so clearing them also empties those shared
     * entries.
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
     * Recognises the three texture element names createTexture supports; callers use it to filter
     * child nodes for MultiTexture, cube maps and 3D textures.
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

    private Texture createTexture(Element texElement) {
        // A USE returns the very Texture object registered by the DEF, without reading any other
        // attribute or metadata of this element.
        String attrString = texElement.getAttribute("USE");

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
        // Integer.MIN_VALUE marks "not given" for both values; the builders then derive the format
        // from the image and take the border width from TextureProperties or zero.
        int metaTexFormat = Integer.MIN_VALUE;
        int metaBoundWidth = Integer.MIN_VALUE;

        if(texMetaSet != null) {
            try {
                one = texMetaSet.getOne("TextureFormat");
                if(one != null) {
                    // TextureFormat names a public static constant of Texture, resolved by
                    // reflection.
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

        // The 2D and 3D builders return null when no image could be obtained, and that case
        // becomes an exception here.
        if(texture == null) {
            throw new X3dImportException(tagName + "couldn't be created ! DEF = " + defName + " !!");
        }

        // All optional Texture settings come from metadata and are applied after the builder's own
        // defaults, so they override filters and boundary modes set from X3D fields or
        // TextureProperties.
        if(texMetaSet != null) {
            shapeImporter.setNodeCompMetadataProps((NodeComponent)texture, texMetaSet);

            // refName only labels error messages with the metadata name or the DEF.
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

            // BoundaryColor needs exactly four floats and LodOffset exactly three; other lengths
            // abort.
            one = texMetaSet.getOne("BoundaryColor");
            if(one != null) {
                float[] col = (float[])one.getValue();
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
                if (lod != null && lod.length == 3) {
                    texture.setLodOffset(lod[0],lod[1],lod[2]);
                } else {
                    throw new X3dImportException(tagName + " Extension : LodOffset lod = null or lod.length != 3 ! " + refName);
                }
            }

            one = texMetaSet.getOne("Filter4Func");
            if(one != null) {
                float[] fil4 = (float[])one.getValue();
                // Filter4Func needs more than three weights.
                if(fil4 != null && fil4.length > 3) {
                    texture.setFilter4Func(fil4);
                } else {
                    throw new X3dImportException(tagName + " Extension : Filter4Func fil4 = null or fil4.length <= 3 ! " + refName);
                }
            }

            // Either sharpen entry switches sharpening on, and then both arrays must be non-empty
            // and of equal length; a single entry on its own therefore aborts.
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

                // BoundaryModeR exists only on Texture3D, so it is read only for ComposedTexture3D
                // where the cast holds.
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

        // name is only set inside the metadata block, so without metadata the texture is not added
        // to namedSGOs even with a DEF, though the DEF still registers it for USE.
        if(name != null) {
            namedSGOs.put(name, texture);
        }
        if(defName.length() > 0) {
            sharedObj.texRefs.put(defName, texture);
        }
        return texture;
    }

    /**
     * Builds a Texture2D from the url attribute or ImageComponent metadata. The first
     * TextureProperties found anywhere below the element is turned into a template Texture2D whose
     * settings are copied onto the real texture at the end.
     */
    private Texture2D getTexture2D(Element texElement, MetaDataSet texMetaSet, int metaTexFormat, int metaBoundWidth, String defName) {
        Texture2D texpropTex2D = null;

        NodeList texpropList = texElement.getElementsByTagName("TextureProperties");
        if(texpropList != null && texpropList.getLength() > 0) {
            Element texpropElement = (Element)texpropList.item(0);
            String attrString = texpropElement.getAttribute("USE");
            if(attrString != null && attrString.length() > 0) {
                // A shared TextureProperties template comes from texPropRefs; a DEF registers its
                // template at the end of the else branch.
                texpropTex2D = sharedObj.texPropRefs.get(attrString);
                if(texpropTex2D == null)
                    throw new X3dImportException("Shared TextureProperties not found: USE = " + attrString + " !");
            } else {
                String defNameProp = texpropElement.getAttribute("DEF");
                if(defNameProp == null || defNameProp.length() < 1)
                    defNameProp = "";

                int borderWidth = 0;
                attrString = texpropElement.getAttribute("borderWidth");
                // borderWidth must be a plain integer; otherwise Integer.valueOf throws
                // NumberFormatException.
                if(attrString != null && attrString.length() > 0)
                    borderWidth = Integer.valueOf(attrString);

                // The 10 by 10 template only carries settings; its size and lack of image are
                // never used for rendering.
                texpropTex2D = new Texture2D(Texture.BASE_LEVEL,Texture.RGB,10,10,borderWidth);

                attrString = texpropElement.getAttribute("anisotropicDegree");
                if(attrString != null && attrString.length() > 0) {
                    texpropTex2D.setAnisotropicFilterDegree(Float.valueOf(attrString));
                    // Setting an anisotropic degree also switches the mode to single-value
                    // anisotropic filtering.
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

                // Both boundary modes default to WRAP before the X3D values are applied.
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

                // Both filters default to point sampling before the X3D values are applied.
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

                if(defNameProp.length() > 0)
                    sharedObj.texPropRefs.put(defNameProp, texpropTex2D);
            }
        }

        String urlsString = texElement.getAttribute("url");
        if(urlsString != null && urlsString.length() > 0) {
        }

        // An ImageComponent metadata set can supply image options and an ImageUrl that replaces
        // the url attribute.
        MetaDataSet imageCompSet = null;
        if(texMetaSet != null)
            imageCompSet = texMetaSet.getSet("ImageComponent");

        // No URL and no ImageUrl gives a null image, and the null return lets createTexture report
        // the failure.
        ImageComponent2D image2D = getImageComp2D(urlsString, imageCompSet, defName);
        if(image2D == null)
            return null;

        // MipMapImage2D sets turn on mipmapping; the array holds the base image at index 0 and one
        // slot per set. Each Level must be at least 1 and used once; with two sets at levels 1 and
        // 2 the array has three entries, while a level above the set count throws
        // ArrayIndexOutOfBoundsException.
        int mipMapMode = Texture2D.BASE_LEVEL;
        ImageComponent2D[] image2DMipMaps = (ImageComponent2D[])null;
        if(texMetaSet != null) {
            ArrayList<MetaDataSet> mipmapSets = texMetaSet.getSets("MipMapImage2D");
            int length = 0;
            if(mipmapSets != null && (length = mipmapSets.size()) > 0) {
                MetaDataOne one;
                MetaDataSet set;
                mipMapMode = Texture2D.MULTI_LEVEL_MIPMAP;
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
                        // Mipmap images go through getImageComp2D with no URL string, so each
                        // needs an ImageComponent2D set that is a USE or carries an ImageUrl; a
                        // null result aborts.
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

        // A metadata TextureFormat wins; otherwise the format follows the image component format,
        // falling back to RGBA when no mapping exists.
        int format = Texture.RGBA;
        if(metaTexFormat > Integer.MIN_VALUE) {
            format = metaTexFormat;
        } else {
            format = imageUtil.getTexFormatForImageCompFormat(image2D.getFormat());
            if(format == Integer.MIN_VALUE)
                format = Texture.RGBA;
        }

        // The border width comes from metadata, then from the TextureProperties template, else
        // zero. The texture size excludes the border on both sides, so a 66 by 66 image with
        // border 1 gives a 64 by 64 texture.
        if(metaBoundWidth == Integer.MIN_VALUE) {
            if(texpropTex2D != null)
                metaBoundWidth = texpropTex2D.getBoundaryWidth();
            else
                metaBoundWidth = 0;
        }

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

        // With TextureProperties all filtering and boundary settings come from the template;
        // without them the X3D defaults apply: linear filtering and repeatS/repeatT, each true
        // unless the attribute is given and is not "true".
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
	
	/**
	 * Builds a 3D texture whose slices are the images of the child texture elements, in document
	 * order, with optional mipmap levels from metadata.
	 */
	private Texture3D getTexture3D(Element tex3DElement, MetaDataSet texMetaSet, int metaTexFormat, int metaBoundWidth, String defName) {
		
		MetaDataSet imageCompSet = null;
		if (texMetaSet != null)
			imageCompSet = texMetaSet.getSet("ImageComponent");
		NodeList texNodes = tex3DElement.getChildNodes();
		ImageComponent3D image3D = getImageComp3D(texNodes, imageCompSet, defName);
		if (image3D == null)
			return null;
		// mipMapMode changes from 1 to 2 when mipmap sets exist, and the value 2 is what selects
		// setImages below. The level rules match the 2D case, but each level needs an
		// ImageComponent3D set.
		int mipMapMode = 1;
		ImageComponent3D[] image3DMipMaps = (ImageComponent3D[])null;
		if (texMetaSet != null) {
			ArrayList<MetaDataSet> mipmapSets = texMetaSet.getSets("MipMapImage3D");
			int length = 0;
			if (mipmapSets != null && (length = mipmapSets.size()) > 0) {
				mipMapMode = 2;
				image3DMipMaps = new ImageComponent3D[length + 1];
				image3DMipMaps[0] = image3D;
				ImageComponent3D image3DMM = null;
				for (MetaDataSet set : mipmapSets) {
					int level = -1;
					MetaDataSet imageCompMMSet = null;
					MetaDataOne one = set.getOne("Level");
					if (one != null) {
						int l = one.getInteger();
						if (l < 1)
							throw new X3dImportException("");
						level = l;
						// Each mipmap level is built by getImageComp3DMM from its own Image sets;
						// a missing set or a null result aborts.
						imageCompMMSet = set.getSet("ImageComponent3D");
						if (imageCompMMSet == null)
							throw new X3dImportException("");
						image3DMM = getImageComp3DMM(imageCompMMSet, defName);
						if (image3DMM != null) {
							if (image3DMipMaps[level] != null) {
								throw new X3dImportException("");
							} else {
								image3DMipMaps[level] = image3DMM;
							}
						} else {
							throw new X3dImportException("");
						}
					} else {
						throw new X3dImportException("");
					}
				}
			}
		}
		// This format default applies when neither metadata nor the image component gives a usable
		// format.
		int format = 6;
		if (metaTexFormat > Integer.MIN_VALUE)
			format = metaTexFormat;
		else {
			format = imageUtil.getTexFormatForImageCompFormat(image3D.getFormat());
			if (format == Integer.MIN_VALUE)
				format = 6;
		}
		if (metaBoundWidth == Integer.MIN_VALUE)
			metaBoundWidth = 0;
		// Width, height and depth all exclude the border on both sides.
		Texture3D tex3D = new Texture3D(mipMapMode, format, image3D.getWidth() - 2 * metaBoundWidth, image3D.getHeight() - 2 * metaBoundWidth, image3D.getDepth() - 2 * metaBoundWidth, metaBoundWidth);
		if (mipMapMode == 2) {
			tex3D.setImages(image3DMipMaps);
		} else {
			tex3D.setImage(0, image3D);
		}
		tex3D.setMagFilter(Texture.BASE_LEVEL_LINEAR);
		tex3D.setMinFilter(Texture.BASE_LEVEL_LINEAR);
		// Unlike the 2D and cube map builders, repeat defaults to false on all three axes, giving
		// CLAMP_TO_EDGE unless the attribute says true.
		boolean repeatR = false;
		String attrString = tex3DElement.getAttribute("repeatR");
		if (attrString != null && attrString.length() > 0) {
			repeatR = new Boolean(attrString).booleanValue();
		}
		boolean repeatS = false;
		attrString = tex3DElement.getAttribute("repeatS");
		if (attrString != null && attrString.length() > 0) {
			repeatS = new Boolean(attrString).booleanValue();
		}
		boolean repeatT = false;
		attrString = tex3DElement.getAttribute("repeatT");
		if (attrString != null && attrString.length() > 0) {
			repeatT = new Boolean(attrString).booleanValue();
		}
		if (repeatR) { tex3D.setBoundaryModeR(Texture.WRAP); } else { tex3D.setBoundaryModeR(Texture.CLAMP_TO_EDGE);}
		if (repeatS) { tex3D.setBoundaryModeS(Texture.WRAP); } else { tex3D.setBoundaryModeS(Texture.CLAMP_TO_EDGE);}
		if (repeatT) { tex3D.setBoundaryModeT(Texture.WRAP); } else { tex3D.setBoundaryModeT(Texture.CLAMP_TO_EDGE);}
		return tex3D;
	} // getTexture3D
	
	/**
	 * Builds a cube map from child texture elements whose containerField names the face. Each
	 * child goes through createTexture, so DEF children are registered too; the first face image
	 * fixes the format and width for the whole cube.
	 */
	private TextureCubeMap getTexCubeMap(Element texCubeElement, MetaDataSet texMetaSet, int metaTexFormat, int metaBoundWidth, String defName) {
		
		int texFormat2D = Integer.MIN_VALUE;
		int width2D = 0;
		Hashtable<Integer, ImageComponent2D> faceImageComps = new Hashtable<Integer, ImageComponent2D>(6, 1f);
		NodeList texNodes = texCubeElement.getChildNodes();
		int texCt = 0;
		if (texNodes != null && (texCt = texNodes.getLength()) > 0) {
			for (int i=0; i<texCt; i++) {
				if (texNodes.item(i) instanceof Element) {
					Element texElement = (Element)texNodes.item(i);
					if (isTextureElement(texElement)) {
						String contString = texElement.getAttribute("containerField");
						if (contString == null || contString.length() < 1)
							throw new X3dImportException("TextureCubeMap: containerField is missing ! DEF = " + defName + " !!");
						int face = Integer.MIN_VALUE;
						// Face mapping: back to +Z, front to -Z, left to -X, right to +X, top to
						// +Y, bottom to -Y; an unrecognised containerField aborts.
						if (contString.equals("back")) {
							face = TextureCubeMap.POSITIVE_Z;
						} else if (contString.equals("bottom")) {
							face = TextureCubeMap.NEGATIVE_Y;
						} else if (contString.equals("front")) {
							face = TextureCubeMap.NEGATIVE_Z;
						} else if (contString.equals("left")) {
							face = TextureCubeMap.NEGATIVE_X;
						} else if (contString.equals("right")) {
							face = TextureCubeMap.POSITIVE_X;
						} else if (contString.equals("top")) {
							face = TextureCubeMap.POSITIVE_Y;
						}
						if (face == Integer.MIN_VALUE)
							throw new X3dImportException("TextureCubeMap: containerField failed = " + contString + " ! DEF = " + defName + " !!");
						Texture tex = createTexture(texElement);
						// Children that do not yield a Texture2D with an image are skipped without
						// error.
						if (tex instanceof Texture2D) {
							Texture2D tex2D = (Texture2D)tex;
							ImageComponent2D image2D = (ImageComponent2D)tex2D.getImage(0);
							if (image2D != null) {
								if (texFormat2D == Integer.MIN_VALUE) {
									texFormat2D = tex2D.getFormat();
									width2D = tex2D.getWidth();
								}
								faceImageComps.put(face, image2D);
							}
						}
					}
				}
			}
		}
		int mipMapMode = 1;
		ArrayList<MetaDataSet> imageCompMMFaceSets = null;
		// Mipmap metadata is consulted only when at least one face image exists.
		if (!faceImageComps.isEmpty() && texMetaSet != null) {
			imageCompMMFaceSets = texMetaSet.getSets("MipMapImageFace");
		}
		Hashtable<Integer, ImageComponent2D[]> imageCompMMFaces = null;
		int length = 0;
		if (imageCompMMFaceSets != null && (length = imageCompMMFaceSets.size()) > 0) {
			mipMapMode = 2;
			imageCompMMFaces = new Hashtable<Integer, ImageComponent2D[]>(length, 1f);
			for (MetaDataSet faceSet : imageCompMMFaceSets) {
				int face = Integer.MIN_VALUE;
				MetaDataOne one = faceSet.getOne("Face");
				if (one != null) {
					// Face is given by the name of a TextureCubeMap constant
					Class cl = TextureCubeMap.class;
					try {
						// The face is the name of a TextureCubeMap constant, and that face must
						// already have a base image.
						Field f = cl.getField(one.getString());
						face = f.getInt(null);
					} catch (NoSuchFieldException ex) {
						throw new X3dImportException(ex);
					} catch (IllegalAccessException ex) {
						throw new X3dImportException(ex);
					}
					if (!faceImageComps.containsKey(face))
						throw new X3dImportException("");
					ArrayList<MetaDataSet> imageCompMMSets = faceSet.getSets("MipMapImage2D");
					ImageComponent2D[] image2DMipMaps = (ImageComponent2D[])null;
					// A face set needs at least two MipMapImage2D sets; one or none aborts the
					// import. Level rules match the 2D mipmaps.
					if (imageCompMMSets != null && imageCompMMSets.size() > 1) {
						image2DMipMaps = new ImageComponent2D[imageCompMMSets.size() + 1];
						image2DMipMaps[0] = faceImageComps.get(face);
						ImageComponent2D image2DMM = null;
						for (MetaDataSet mmSet : imageCompMMSets) {
							int level = -1;
							MetaDataSet imageCompMMSet = null;
							one = mmSet.getOne("Level");
							if (one != null) {
								int l = one.getInteger();
								if (l < 1)
									throw new X3dImportException("");
								level = l;
								imageCompMMSet = mmSet.getSet("ImageComponent2D");
								image2DMM = getImageComp2D(null, imageCompMMSet, defName);
								if (image2DMM != null) {
									if (image2DMipMaps[level] != null) {
										throw new X3dImportException("");
									} else {
										image2DMipMaps[level] = image2DMM;
									}
								} else {
									throw new X3dImportException("");
								}
							} else {
								throw new X3dImportException("");
							}
						}
						imageCompMMFaces.put(face, image2DMipMaps);
					} else {
						throw new X3dImportException("");
					}
				} else {
					throw new X3dImportException("");
				}
			}
		}
		// A metadata format overrides the one taken from the first face; with no face images
		// width2D stays 0 and an empty default TextureCubeMap is returned, so this builder never
		// returns null.
		if (metaTexFormat > Integer.MIN_VALUE)
			texFormat2D = metaTexFormat;
		if (metaBoundWidth == Integer.MIN_VALUE)
			metaBoundWidth = 0;
		TextureCubeMap texCubeMap = null;
		if (width2D > 0) {
			// Without mipmaps each face image is placed at level 0; faces that got no image are
			// not set.
			texCubeMap = new TextureCubeMap(mipMapMode, texFormat2D, width2D, metaBoundWidth);
			if (mipMapMode == 2) {
				Set<Integer> faces = imageCompMMFaces.keySet();
				for (int face : faces) {
					texCubeMap.setImages(face, imageCompMMFaces.get(face));
				}
			} else {
				Set<Integer> faces = faceImageComps.keySet();
				for (int face : faces) {
					texCubeMap.setImage(0, face, faceImageComps.get(face));
				}
			}
		} else {
			texCubeMap = new TextureCubeMap();
		}
		texCubeMap.setMagFilter(Texture.BASE_LEVEL_LINEAR);
		texCubeMap.setMinFilter(Texture.BASE_LEVEL_LINEAR);
		boolean repeatS = true;
		String attrString = texCubeElement.getAttribute("repeatS");
		if (attrString != null && attrString.length() > 0) {
			repeatS = new Boolean(attrString).booleanValue();
		}
		boolean repeatT = true;
		attrString = texCubeElement.getAttribute("repeatT");
		if (attrString != null && attrString.length() > 0) {
			repeatT = new Boolean(attrString).booleanValue();
		}
		if (repeatS) { texCubeMap.setBoundaryModeS(Texture.WRAP); } else { texCubeMap.setBoundaryModeS(Texture.CLAMP_TO_EDGE);}
		if (repeatT) { texCubeMap.setBoundaryModeT(Texture.WRAP); } else { texCubeMap.setBoundaryModeT(Texture.CLAMP_TO_EDGE);}
		return texCubeMap;
	} // getTexCubeMap
	
	/**
	 * Recognises the three X3D texture transform element names.
	 */
	private boolean isTexTransElement(Element texElement) {
		String tagName = texElement.getTagName();
		boolean isTexTrans = false;
		
		if (tagName.equals("TextureTransform")) {
			isTexTrans = true;
		} else if (tagName.equals("TextureMatrixTransform")) {
			isTexTrans = true;
		} else if (tagName.equals("TextureTransform3D")) {
			isTexTrans = true;
		}
		
		return isTexTrans;
	} // isTexTransElement
	
	/**
	 * Returns a bare Transform3D for the combine-mode MultiTextureTransform path. It uses
	 * texTransRefs, a map separate from the texAttrRefs used by createTexAttr, so a DEF made
	 * through one method cannot be USEd through the other.
	 */
	private Transform3D createTexTransform3D(Element transformElement) {
		
		// Shared TextureTransform ?
		String attrString = transformElement.getAttribute("USE");
		if (attrString != null && attrString.length() > 0) {
			Transform3D transform3D = sharedObj.texTransRefs.get(attrString);
			if (transform3D != null)
				return transform3D;
			else
				throw new X3dImportException("Shared TextureTransform not found: USE = " + attrString + " !");
		}
		
		// Create texture transform
		String tagName = transformElement.getTagName();
		String defName = transformElement.getAttribute("DEF");
		if (defName == null || defName.length() < 1)
			defName = "";
		Transform3D transform3D = null;
		
		if (tagName.equals("TextureTransform")) {
			transform3D = getTexAttr2D(transformElement, defName);
		} else if (tagName.equals("TextureMatrixTransform")) {
			transform3D = getTexAttrMatrix(transformElement, defName);
		} else if (tagName.equals("TextureTransform3D")) {
			transform3D = getTexAttr3D(transformElement, defName);
		}
		
		// An element of none of the three kinds leaves transform3D null and aborts.
		if (transform3D == null) {
			throw new X3dImportException(tagName + ": Transform3D couldn't be created ! DEF = " + defName + " !!");
		}
		
		// Store in hashtable for USE reference
		if (defName.length() > 0) {
			sharedObj.texTransRefs.put(defName, transform3D);
		}
		
		return transform3D;
	} // createTexTransform3D

// Methods
    /**
     * Create a Java3D Texture Attribute.
     *
     * @param texAttrElement a Texture Attribute element.
     * @return a Texture Attribute node.
     */
    private TextureAttributes createTexAttr(Element texAttrElement) {
        /* Check if already created. */
        String attrString = texAttrElement.getAttribute("USE");
        // Returns a full TextureAttributes around a texture transform, for the single-texture path
        // and TextureUnitView units; a USE returns the registered object itself.
        if (attrString != null && attrString.length() > 0) { // if USE
            TextureAttributes texAttr = sharedObj.texAttrRefs.get(attrString);
            if (texAttr != null) {
                return texAttr;
            } else { /* Use without DEF */
                throw new X3dImportException("Shared TextureAttributes not found: " + "USE = "
                        + attrString + " !");
            } /* end if Use without def */
        } /* end if USE */

        /* One of 3 textureTransform types. */
        String tagName = texAttrElement.getTagName();
        String defName = texAttrElement.getAttribute("DEF");
        if (defName == null || defName.length() < 1) {
            defName = "";
        }
        Transform3D transform3D = null;
        if (tagName.equals("TextureTransform")) {
            transform3D = getTexAttr2D(texAttrElement, defName);
        } else if (tagName.equals("TextureMatrixTransform")) {
            transform3D = getTexAttrMatrix(texAttrElement, defName);
        } else if (tagName.equals("TextureTransform3D")) {
            transform3D = getTexAttr3D(texAttrElement, defName);
        }
        if (transform3D == null) {
            throw new X3dImportException(tagName + ": Transform3D couldn't be created ! DEF = "
                    + defName + " !!");
        }

        // Metadata is read only with J3D extensions on.
        MetaDataSet ttMetaSet = null;
        if (shapeImporter.isJ3DExts) {
            ttMetaSet = shapeImporter.getSGOMetadataSet(texAttrElement.getChildNodes());
        }

        /*
        ------------------------------------------------------------------------
        Create a TextureAttributes node and set properties....
        ------------------------------------------------------------------------
         */
        final TextureAttributes texAttr = new TextureAttributes();
        // The transform is set before metadata so metadata properties cannot replace it.
        texAttr.setTextureTransform(transform3D);

        /* The folllowing values are in MetaDataSet. */
        final float[] col;
        if (ttMetaSet != null) {
            // Marks that metadata shaped these attributes so the constructor does not override
            // their texture mode.
            isTexAttriMeta = true;
            shapeImporter.setNodeCompMetadataProps(texAttr, ttMetaSet);

            MetaDataOne one;

            /* Blend color */
            one = ttMetaSet.getOne("TextureBlendColor");
            if (one != null) {
                col = (float[]) one.getValue();
                if (col == null || col.length != 4) {
                    throw new X3dImportException(tagName
                            + ": TextureBlendColor couldn't be created ! DEF = " + defName
                            + " !!");
                }
                texAttr.setTextureBlendColor(col[0], col[1], col[2], col[3]);
            }

            /* Mode and function values are named by TextureAttributes constants. */
            final Class<TextureAttributes> cl = TextureAttributes.class;
            // Each mode, function and source value is the name of a public static
            // TextureAttributes field, resolved by reflection; an unknown name aborts with a
            // wrapped NoSuchFieldException.
            Field f = null;

            try {
                /* PerspectiveCorrectionMode */
                one = ttMetaSet.getOne("PerspectiveCorrectionMode");
                if (one != null) {
                    f = cl.getField(one.getString());
                    texAttr.setPerspectiveCorrectionMode(f.getInt(null));
                }

                /* TextureMode */
                one = ttMetaSet.getOne("TextureMode");
                if (one != null) {
                    f = cl.getField(one.getString());
                    texAttr.setTextureMode(f.getInt(null));
                }

                /* CombineAlphaMode */
                one = ttMetaSet.getOne("CombineAlphaMode");
                if (one != null) {
                    f = cl.getField(one.getString());
                    texAttr.setCombineAlphaMode(f.getInt(null));
                }

                /* CombineRgbMode */
                one = ttMetaSet.getOne("CombineRgbMode");
                if (one != null) {
                    f = cl.getField(one.getString());
                    texAttr.setCombineRgbMode(f.getInt(null));
                }

                /*
                -------------------------------------------------------
                Here, several MetaData for CombineFunction may be tried!
                -------------------------------------------------------
                 */
                ArrayList<MetaDataSet> setList = ttMetaSet.getSets("CombineFunction");
                int listLength = 0;
                if (setList != null && (listLength = setList.size()) > 0) {
                    MetaDataSet cfSet = null;
                    // Each CombineFunction set targets one operand given by ColorOperand, which
                    // must be 0, 1 or 2, and may set the alpha function, the RGB function or both.
                    for (int i = 0; i < listLength; i++) {
                        cfSet = setList.get(i);
                        int colorOp = 0;

                        /* ColorOperand */
                        one = cfSet.getOne("ColorOperand");
                        if (one == null) {
                            throw new X3dImportException(tagName
                                    + ": CombineFunction ColorOperand is missing ! DEF = "
                                    + defName + " !!");
                        }
                        colorOp = one.getInteger();
                        if (colorOp < 0 || colorOp > 2) {
                            throw new X3dImportException(tagName
                                    + ": CombineFunction ColorOperand is not 0, 1, or2 ! DEF = "
                                    + defName + " !!");
                        }

                        /* CombineAlphaFunction */
                        one = cfSet.getOne("CombineAlphaFunction");
                        if (one != null) {
                            // getField sits outside the inner try, so an unknown name reaches the
                            // outer NoSuchFieldException handler, while errors from the setter are
                            // wrapped with a message naming the function.
                            f = cl.getField(one.getString());
                            try {
                                texAttr.setCombineAlphaFunction(colorOp, f.getInt(null));
                            } catch (Exception e) {
                                throw new X3dImportException(tagName
                                        + ": CombineAlphaFunction couldn't be set ! DEF = "
                                        + defName + " !!", e);
                            }
                        }

                        /* CombineRgbFunction */
                        one = cfSet.getOne("CombineRgbFunction");
                        if (one != null) {
                            f = cl.getField(one.getString());
                            try {
                                texAttr.setCombineRgbFunction(colorOp, f.getInt(null));
                            } catch (Exception e) {
                                throw new X3dImportException(tagName
                                        + ": CombineRgbFunction couldn't be set ! DEF = "
                                        + defName + " !!", e);
                            }
                        }
                    } /* end for i */
                } /* end if isExistCombineFunction */

                /*
                -------------------------------------------------------
                Here, several MetaData for CombineSource may be tried!
                -------------------------------------------------------
                 */
                setList = ttMetaSet.getSets("CombineSource");
                // CombineSource sets follow the same operand rules as CombineFunction.
                if (setList != null && (listLength = setList.size()) > 0) {
                    MetaDataSet cSSet = null;
                    for (int i = 0; i < listLength; i++) {
                        cSSet = setList.get(i);
                        int colorOp = 0;

                        /* ColorOperand */
                        one = cSSet.getOne("ColorOperand");
                        if (one == null) {
                            throw new X3dImportException(tagName
                                    + ": CombineSource ColorOperand is missing ! DEF = "
                                    + defName + " !!");
                        }
                        colorOp = one.getInteger();
                        if (colorOp < 0 || colorOp > 2) {
                            throw new X3dImportException(tagName
                                    + ": CombineSource ColorOperand is not 0, 1, or2 ! DEF = "
                                    + defName + " !!");
                        }

                        /* CombineAlphaSource */
                        one = cSSet.getOne("CombineAlphaSource");
                        if (one != null) {
                            f = cl.getField(one.getString());
                            try {
                                texAttr.setCombineAlphaSource(colorOp, f.getInt(null));
                            } catch (Exception e) {
                                throw new X3dImportException(tagName
                                        + ": CombineAlphaSource couldn't be set ! DEF = " + defName
                                        + " !!", e);
                            }
                        }

                        /* CombineRgbSource */
                        one = cSSet.getOne("CombineRgbSource");
                        if (one != null) {
                            f = cl.getField(one.getString());
                            try {
                                texAttr.setCombineRgbSource(colorOp, f.getInt(null));
                            } catch (Exception e) {
                                throw new X3dImportException(tagName
                                        + ": CombineRgbSource couldn't be set ! DEF = " + defName
                                        + " !!", e);
                            }
                        }
                    } /* end for i */
                } /* end if isExistCombineSource */
            } catch (NoSuchFieldException ex) {
                throw new X3dImportException(ex);
            } catch (IllegalAccessException ex) {
                throw new X3dImportException(ex);
            }

            /* CombineAlphaScale */
            one = ttMetaSet.getOne("CombineAlphaScale");
            if (one != null) {
                texAttr.setCombineAlphaScale(one.getInteger());
            }

            /* CombineRgbScale */
            one = ttMetaSet.getOne("CombineRgbScale");
            if (one != null) {
                texAttr.setCombineRgbScale(one.getInteger());
            }

            /* TextureColorTable */
            final MetaDataSet ctSet = ttMetaSet.getSet("TextureColorTable");
            // TextureColorTable: the A row is optional and, when present, creates a four-row
            // table; otherwise three rows. R is required and sets the length the G and B rows are
            // copied to; for example 256 R entries and no A give an int[3][256] table.
            if (ctSet != null) {
                int length = 0;
                int[][] colT = null;

                /* Alpha */
                one = ctSet.getOne("A");
                if (one != null) {
                    final int[] rowA = (int[]) one.getValue();
                    if (rowA == null || (length = rowA.length) <= 0) {
                        throw new X3dImportException(tagName
                                + ": TextureColorTable A couldn't be created ! DEF = "
                                + defName + " !!");
                    }
                    // The alpha row is stored last, at index 3.
                    colT = new int[4][length];
                    for (int j = 0; j < length; j++) {
                        colT[3][j] = rowA[j];
                    }
                }

                /* Red */
                one = ctSet.getOne("R");
                if (one == null) {
                    throw new X3dImportException(tagName + ": No TextureColorTable R ! DEF = "
                            + defName + " !!");
                }
                final int[] rowR = (int[]) one.getValue();
                if (rowR == null || (length = rowR.length) <= 0) {
                    throw new X3dImportException(tagName
                            + ": TextureColorTable R couldn't be created ! DEF = "
                            + defName + " !!");
                }
                if (colT == null) {
                    colT = new int[3][length];
                }
                for (int j = 0; j < length; j++) {
                    colT[0][j] = rowR[j];
                }

                /* Green */
                one = ctSet.getOne("G");
                if (one == null) {
                    throw new X3dImportException(tagName + ": No TextureColorTable G ! DEF = "
                            + defName + " !!");
                }
                final int[] rowG = (int[]) one.getValue();
                if (rowG == null || rowG.length <= 0) {
                    throw new X3dImportException(tagName
                            + ": TextureColorTable G couldn't be created ! DEF = "
                            + defName + " !!");
                }
                if (colT == null) {
                    colT = new int[3][length];
                }
                for (int j = 0; j < length; j++) {
                    colT[1][j] = rowG[j];
                }

                /* Blue */
                one = ctSet.getOne("B");
                if (one == null) {
                    throw new X3dImportException(tagName + ": No TextureColorTable B ! DEF = "
                            + defName + " !!");
                }
                final int[] rowB = (int[]) one.getValue();
                if (rowB == null || rowB.length <= 0) {
                    throw new X3dImportException(tagName
                            + ": TextureColorTable B couldn't be created ! DEF = "
                            + defName + " !!");
                }
                if (colT == null) {
                    colT = new int[3][length];
                }
                for (int j = 0; j < length; j++) {
                    colT[2][j] = rowB[j];
                }

                /* Set color table */
                if (colT != null) {
                    texAttr.setTextureColorTable(colT);
                }
            }

        } /* end if exts */

        /* Set Name */
        String name = texAttr.getName();
        // Naming, registration and return happen whether or not metadata existed.
        if (name == null && defName.length() > 0) {
            name = defName;
            texAttr.setName(name);
        }
        if (name != null) {
            namedSGOs.put(name, texAttr);
        }
        if (defName.length() > 0) {
            sharedObj.texAttrRefs.put(defName, texAttr);
        }

        return texAttr;
    } // end of createTexAttr()

    /**
     * Construct a 2D texture transform.
     */
    private Transform3D getTexAttr2D(Element texAttrElement, String defName) {
        // Builds the X3D TextureTransform matrix for 2D texture coordinates; all defaults together
        // give the identity.
        float[] center = {0.0f, 0.0f};
        float angle = 0.0f;
        float[] scale = {1.0f, 1.0f};
        float[] transl = {0.0f, 0.0f};

        /* Get center */
        String attrString = texAttrElement.getAttribute("center");
        if (attrString != null && attrString.length() > 0) { // if center
            final float[] cent = utils.getFloatArray(attrString);
            if (cent == null || cent.length != 2) {
                throw new X3dImportException("TextureTransform: " + "Can't create center! DEF = "
                        + defName + " !");
            }
            center = cent;
        } /* end if center */

        /* Get rotation */
        attrString = texAttrElement.getAttribute("rotation");
        if (attrString != null && attrString.length() > 0) { // if rotation
            // Float.parseFloat throws NumberFormatException on bad text; the NaN check only
            // catches the literal value NaN.
            final float ang = Float.parseFloat(attrString);
            if (Float.isNaN(ang)) {
                throw new X3dImportException("TextureTransform: " + "Can't create rotation! DEF = "
                        + defName + " !");
            }
            angle = ang;
        } /* end if rotation */

        /* Get scale */
        attrString = texAttrElement.getAttribute("scale");
        if (attrString != null && attrString.length() > 0) { // if scale
            final float[] sc = utils.getFloatArray(attrString);
            if (sc == null || sc.length != 2) {
                throw new X3dImportException("TextureTransform: " + "Can't create scale! DEF = "
                        + defName + " !");
            }
            scale = sc;
        } /* end if scale */

        /* Get translation */
        attrString = texAttrElement.getAttribute("translation");
        if (attrString != null && attrString.length() > 0) { // if translation
            final float[] tra = utils.getFloatArray(attrString);
            if (tra == null || tra.length != 2) {
                throw new X3dImportException("TextureTransform: " + "Can't create translation! DEF = "
                        + defName + " !");
            }
            transl = tra;
        } /* end if translation */

        /* Create 2D transform */
        /* Use awt 2D transforms. */
        final float[] ct = {transl[0] + center[0], transl[1]
            + center[1]};
        // concatenate multiplies on the right, so a coordinate is first translated by translation
        // plus center, then rotated, scaled and finally moved by minus center.
        final AffineTransform transAT = AffineTransform.getTranslateInstance(ct[0], ct[1]);
        final AffineTransform rotAT = AffineTransform.getRotateInstance(angle);
        final AffineTransform scaleAT = AffineTransform.getScaleInstance(scale[0], scale[1]);
        final AffineTransform cinvAT = AffineTransform.getTranslateInstance(-center[0],
                -center[1]);
        final AffineTransform concAT = new AffineTransform();
        concAT.concatenate(cinvAT);
        concAT.concatenate(scaleAT);
        concAT.concatenate(rotAT);
        concAT.concatenate(transAT);

        /*
        Construct a 4x4 matrix as in below form....
        ------------------------------------------------------------------------
        A 3x3 affine transformation matrix for 2D operations has a form as below
         | m00 m01 m02 |
         | m10 m11 m12 |
         | m20 m21 m22 |, where m20=0.0, m21=0.0, and m22=1.0.

        When the 3x3 matrix is stored as a 4x4 as below...
         | m00 m01 0.0 m02 |
         | m10 m11 0.0 m12 |
         | 0.0 0.0 1.0 0.0 |
         | 0.0 0.0 0.0 1.0 |,
         then the 4x4 can be used as the 3D transformation matrix.
        ------------------------------------------------------------------------
         */
        final double[] matAT = new double[6];
        // getMatrix fills {m00, m10, m01, m11, m02, m12}, so the indices are rearranged into
        // row-major 4x4 order; a pure translation by (0.5, 0) ends up in mat4d[3] = 0.5.
        concAT.getMatrix(matAT);
        final double[] mat4d = new double[16];
        mat4d[0] = matAT[0];
        mat4d[1] = matAT[2];
        mat4d[3] = matAT[4];
        mat4d[4] = matAT[1];
        mat4d[5] = matAT[3];
        mat4d[7] = matAT[5];
        mat4d[10] = 1.0;  // set 3D elements for pass-through
        mat4d[15] = 1.0;

        return new Transform3D(mat4d);
    } // end of getTexAttr2D()

    /**
     * Construct a texture transform from a 4x4 matrix.
     */
    private Transform3D getTexAttrMatrix(Element texAttrElement, String defName) {
        // Defaults to identity; a given matrix needs 16 values and is passed row-major to
        // Transform3D.
        float[] mat4d = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};

        /* Get matrix */
        String attrString = texAttrElement.getAttribute("matrix");
        if (attrString != null && attrString.length() > 0) { // if matrix
            final float[] mat = utils.getFloatArray(attrString);
            if (mat == null || mat.length != 16) {
                throw new X3dImportException("TextureMatrixTransform: "
                        + "Can't create matrix! DEF = " + defName + " !");
            }
            mat4d = mat;
        } /* end if matrix */

        /* Create matrix transform */
        return new Transform3D(mat4d);
    } // end of getTexAttrMatrix()

    /**
     * Construct a 3D texture transform.
     */
    private Transform3D getTexAttr3D(Element texAttrElement, String defName) {
        // Rotation is axis-angle with the default axis z and angle 0, giving identity with the
        // other defaults.
        float[] center = {0.0f, 0.0f, 0.0f};
        float[] rotat = {0.0f, 0.0f, 1.0f, 0.0f};
        float[] scale = {1.0f, 1.0f, 1.0f};
        float[] transl = {0.0f, 0.0f, 0.0f};

        /* Get center */
        String attrString = texAttrElement.getAttribute("center");
        if (attrString != null && attrString.length() > 0) { // if center
            final float[] cent = utils.getFloatArray(attrString);
            if (cent == null || cent.length != 3) {
                throw new X3dImportException("TextureTransform3D: " + "Can't create center! DEF = "
                        + defName + " !");
            }
            center = cent;
        } /* end if center */

        /* Get rotation */
        attrString = texAttrElement.getAttribute("rotation");
        if (attrString != null && attrString.length() > 0) { // if rotation
            final float[] rot = utils.getFloatArray(attrString);
            if (rot == null || rot.length != 4) {
                throw new X3dImportException("TextureTransform3D: " + "Can't create rotation! DEF = "
                        + defName + " !");
            }
            rotat = rot;
        } /* end if rotation */

        /* Get scale */
        attrString = texAttrElement.getAttribute("scale");
        if (attrString != null && attrString.length() > 0) { // if scale
            final float[] sc = utils.getFloatArray(attrString);
            if (sc == null || sc.length != 3) {
                throw new X3dImportException("TextureTransform3D: " + "Can't create scale! DEF = "
                        + defName + " !");
            }
            scale = sc;
        } /* end if scale */

        /* Get translation */
        attrString = texAttrElement.getAttribute("translation");
        if (attrString != null && attrString.length() > 0) { // if translation
            final float[] tra = utils.getFloatArray(attrString);
            if (tra == null || tra.length != 3) {
                throw new X3dImportException("TextureTransform3D: " + "Can't create translation! DEF = "
                        + defName + " !");
            }
            transl = tra;
        } /* end if translation */

        /* Create 3D transform. */
        final Transform3D transl3D = new Transform3D();
        transl3D.setTranslation(new Vector3f(transl[0] + center[0], transl[1]
                + center[1], transl[2] + center[2]));
        final Transform3D rot3D = new Transform3D();
        rot3D.setRotation(new AxisAngle4f(rotat));
        final Transform3D scale3D = new Transform3D();
        scale3D.setScale(new Vector3d(new Vector3f(scale)));
        final Transform3D trInv3D = new Transform3D();
        trInv3D.setTranslation(new Vector3f(-center[0], -center[1], -center[2]));
        final Transform3D conc3D = new Transform3D();
        // mul multiplies on the right, so as in the 2D case a coordinate is translated by
        // translation plus center first, then rotated, scaled and moved by minus center.
        conc3D.mul(trInv3D);
        conc3D.mul(scale3D);
        conc3D.mul(rot3D);
        conc3D.mul(transl3D);

        return conc3D;
    } // end of getTexAttr3D()

    /**
     * Retrieve an image reader by its format name and plugin class name,
     * or create one from a shared image reader provider.
     *
     * @param readerSet a MetaDataSet object of Image Reader.
     * @return an ImageReader object, or null if no matching reader is found.
     */
    private ImageReader getImageReader(final MetaDataSet readerSet) {
        // A DEF scans for ImageIO plugins and returns the first reader for the format whose
        // provider has the given plugin class name, registering that provider under the DEF; a USE
        // builds a fresh reader from the registered provider. With no matching reader the result
        // is null and the callers fall back to plain image reading.
        ImageReader imageReader = null;
        ImageReaderSpi imageReaderSpi = null;

        final String defImageReader = readerSet.getDEF();
        final boolean isDefString = defImageReader != null && defImageReader.length() > 0;

        if (!readerSet.isUsed()) { // construct and set props for the reader
            String formatName = null;
            String readerClassName = null;

            /* Get format name */
            MetaDataOne one = readerSet.getOne("FormatName");
            if (one != null) {
                formatName = one.getString();
            }

            /* Get plugin class name */
            one = readerSet.getOne("PluginClassName");
            if (one != null) {
                readerClassName = one.getString();
            }

            // Rescanning makes plugins added to the classpath visible to the lookup.
            ImageIO.scanForPlugins();
            final Iterator<ImageReader> readers
                    = ImageIO.getImageReadersByFormatName(formatName);
            while (readers.hasNext()) {
                imageReader = readers.next();
                imageReaderSpi = imageReader.getOriginatingProvider();
                if (readerClassName.equals(imageReaderSpi.getPluginClassName())) {
                    if (isDefString) {
                        sharedObj.imageReaderSpiRefs.put(defImageReader, imageReaderSpi);
                    }
                    return imageReader;
                }
                imageReader = null;
            }
        } else { // already referred
            imageReaderSpi = sharedObj.imageReaderSpiRefs.get(defImageReader);
            if (imageReaderSpi != null) {
                try {
                    imageReader = imageReaderSpi.createReaderInstance();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new X3dImportException("", e);
                }
            } else {
                throw new X3dImportException("Shared ImageReader not found: " + "USE = " + defImageReader + " !");
            }
        }
        return imageReader;
    } // end of getImageReader()

	/**
	 * Either argument may be null; close failures are ignored so cleanup never replaces the
	 * outcome of the read.
	 */
	private static void closeStreams(ImageInputStream iis, InputStream stream) {
		if (iis != null) {
			try { iis.close(); } catch (IOException e) { }
		}
		if (stream != null) {
			try { stream.close(); } catch (IOException e) { }
		}
	}

	/**
	 *	Creates an ImageComponent2D from the given URLs and metadata, or returns the shared one.
	 */
	private ImageComponent2D getImageComp2D(String urlsString,
											final MetaDataSet imageCompSet, final String errorOwner)
	{
		// Loads one image into an ImageComponent2D. ImageComponent metadata may supply a USE,
		// format, by-reference and y-up flags, flips, image class and type, an ImageReader and a
		// replacement URL; defaults are a BufferedImage-based component, neither by reference nor
		// y-up.
		String defImageString = null;
		boolean isDefImageString = false;

		int imageCompFormat = Integer.MIN_VALUE;
		boolean byReference = false;
		boolean yUp = false;
		boolean flipX = false;
		boolean flipY = false;
		ImageComponent.ImageClass imageClass = ImageComponent.ImageClass.BUFFERED_IMAGE;
		NioImageBuffer.ImageType nioImageType = null;
		int bImageType = Integer.MIN_VALUE;
		ImageReader imageReader = null;
		boolean isReader = false;

		if (imageCompSet != null)
		{
			defImageString = imageCompSet.getDEF();
			isDefImageString = (defImageString != null && defImageString.length() > 0);

			// A USE must name an ImageComponent2D; a 3D component stored under that name is
			// rejected.
			if (imageCompSet.isUsed())
			{
				ImageComponent image = null;
				if ((image = sharedObj.imageRefs.get(defImageString)) != null && image instanceof ImageComponent2D)
					return (ImageComponent2D )image;
				else
					throw new X3dImportException("Shared ImageComponent2D not found: USE = " + defImageString + " !");
			}

			MetaDataOne one = imageCompSet.getOne("ImageFormat");
			if (one != null)
			{
				String formatString = one.getString();
				imageCompFormat = imageUtil.getImageCompFormat(formatString);
				if (imageCompFormat == Integer.MIN_VALUE)
					throw new X3dImportException("");
			}

			one = imageCompSet.getOne("ByReference");
			if (one != null)
				byReference = one.getBoolean();
			one = imageCompSet.getOne("YUp");
			if (one != null)
				yUp = one.getBoolean();
			one = imageCompSet.getOne("FlipX");
			if (one != null)
				flipX = one.getBoolean();
			one = imageCompSet.getOne("FlipY");
			if (one != null)
				flipY = one.getBoolean();

			one = imageCompSet.getOne("ImageClass");
			if (one != null)
			{
				String classString = one.getString();
				if (classString.equals("NIO_IMAGE_BUFFER"))
					imageClass = ImageComponent.ImageClass.NIO_IMAGE_BUFFER;
				else if (classString.equals("BUFFERED_IMAGE"))
					imageClass = ImageComponent.ImageClass.BUFFERED_IMAGE;
				else
					throw new X3dImportException("");
			}

			one = imageCompSet.getOne("ImageType");
			if (one != null)
			{
				try
				{
					String typeString = one.getString();
					// ImageType is interpreted according to the image class resolved just above,
					// so ImageClass must be read first.
					if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
						bImageType = imageUtil.getBImageType(typeString, true);
					else
						nioImageType = imageUtil.getNioImageType(typeString, true);
				}
				catch (ImageException e)
				{
					throw new X3dImportException(e);
				}
			}

			MetaDataSet readerSet = imageCompSet.getSet("ImageReader");
			if (readerSet != null)
			{
				imageReader = getImageReader(readerSet);
				isReader = (imageReader != null);
			}

			// An empty ImageUrl aborts instead of falling back to the url attribute.
			one = imageCompSet.getOne("ImageUrl");
			if (one != null)
			{
				String string = one.getString();
				if (string == null || string.length() <= 0)
					throw new X3dImportException("");
				urlsString = string;	// ImageUrl replaces the given URLs
			}
		}

		// Without any URL the method returns null, which the texture builders treat as "no image".
		if (urlsString == null || urlsString.length() < 1)
			return null;

		ArrayList<URL> urlList = shapeImporter.getResourceUrlsFor(urlsString, "Image", errorOwner, false);

		boolean urlDone = false;
		BufferedImage image = null;
		NioImageBuffer nioBuffer = null;

		// With a custom reader each URL is tried in order; an IOException or
		// IllegalArgumentException is printed and the next URL is tried, and the reader is
		// disposed after the first successful read.
		if (isReader)
		{
			for (URL url : urlList)
			{
				ImageInputStream iis = null;
				InputStream urlStream = null;
				try
				{
					urlStream = url.openStream();
					iis = ImageIO.createImageInputStream(urlStream);
					imageReader.setInput(iis);
					image = imageReader.read(0, null);
					imageReader.dispose();
					urlDone = true;
					break;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				finally
				{
					closeStreams(iis, urlStream);
				}
			}
		}
		else
		{
			for (URL url : urlList)
			{
				try
				{
					// The suffix after the last dot picks a format for imageUtil, for example
					// "images/wood.png" gives "png"; ImageIO.read is the fallback when that yields
					// nothing.
					String imagePath = url.toExternalForm();
					int suffixIndex = imagePath.lastIndexOf('.') + 1;
					if (suffixIndex > 1)
					{
						String suffix = imagePath.substring(suffixIndex);
						image = imageUtil.readImage(suffix, url);
					}
					if (image == null)
						image = ImageIO.read(url);
					// urlDone marks that some URL was read without exception even if no image came
					// back, which the null check below catches.
					urlDone = true;
					break;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!urlDone)
			throw new X3dImportException("ImageComponent2D: ImageIO.read() failed for all URLs. " + errorOwner + " !!");
		if (image == null && nioBuffer == null)
			throw new X3dImportException("ImageComponent2D: image is null " + errorOwner + " !!");

		// Flips are applied to the decoded image before any type conversion or wrapping.
		if (flipX)
			imageUtil.flipImageX(image);
		if (flipY)
			imageUtil.flipImageY(image);

		ImageComponent2D image2D = null;

		if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
		{
			// An optional conversion to the requested BufferedImage type keeps the original image
			// when the conversion returns null; the component format then follows the image unless
			// metadata gave one.
			if (bImageType != Integer.MIN_VALUE)
			{
				try
				{
					BufferedImage bImage = imageUtil.createBufferedImageOfType(bImageType, image);
					if (bImage != null)
						image = bImage;
				}
				catch (Exception e)
				{
					throw new X3dImportException("", e);
				}
			}

			if (imageCompFormat == Integer.MIN_VALUE)
				imageCompFormat = imageUtil.getImageCompFormatFor(image);

			try
			{
				image2D = new ImageComponent2D(imageCompFormat, image, byReference, yUp);
			}
			catch (Exception e)
			{
				throw new X3dImportException("", e);
			}
		}
		else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
		{
			// The NIO path needs an ImageType entry; the buffer is built from the decoded image
			// and its format, if not in metadata, follows the NIO type.
			if (nioImageType == null)
				throw new X3dImportException("ImageComponent2D: NIO_IMAGE_BUFFER nioImageType is null " + errorOwner + " !!");

			try
			{
				if (nioBuffer == null)
					nioBuffer = imageUtil.createImageBufferOfType(nioImageType, image);
				if (nioBuffer == null)
					throw new X3dImportException("ImageComponent2D: NIO_IMAGE_BUFFER nioBuffer is null " + errorOwner + " !!");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new X3dImportException("ImageComponent2D: NIO_IMAGE_BUFFER createImageBufferOfType failed " + e.getMessage() + " / " + errorOwner + " !!", e);
			}

			if (imageCompFormat == Integer.MIN_VALUE)
			{
				imageCompFormat = imageUtil.getImageCompFormatFor(nioImageType);
				if (imageCompFormat == Integer.MIN_VALUE)
					throw new X3dImportException("ImageComponent2D: NIO_IMAGE_BUFFER getImageCompFormatFor failed " + errorOwner + " !!");
			}

			try
			{
				image2D = new ImageComponent2D(imageCompFormat, nioBuffer, byReference, yUp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new X3dImportException("ImageComponent2D: constructor failed " + e.getMessage() + " / " + errorOwner + " !!", e);
			}
		}

		// Image reading stays allowed so the image data can be fetched again, as the cube map and
		// 3D builders do through getImage.
		image2D.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);

		if (imageCompSet != null)
			shapeImporter.setNodeCompMetadataProps(image2D, imageCompSet);

		// Same naming and registration pattern as the other scene graph objects: metadata name
		// first, DEF as fallback, DEF registered for USE.
		String name = image2D.getName();

		if (name == null && isDefImageString)
		{
			name = defImageString;
			image2D.setName(defImageString);
		}

		if (name != null)
			namedSGOs.put(name, image2D);

		if (isDefImageString)
			sharedObj.imageRefs.put(defImageString, image2D);

		return image2D;
	}

	/**
	 *	Creates an ImageComponent3D from the images of the given texture nodes, or returns the shared one.
	 *	@return null if there are no usable texture images.
	 */
	private ImageComponent3D getImageComp3D(final NodeList texNodes,
											final MetaDataSet imageCompSet, final String errorOwner)
	{
		// Stacks the images of child texture elements into an ImageComponent3D. The first image
		// found fixes the image class, format, by-reference and y-up flags; images of the other
		// class are skipped.
		String defImageString = null;
		boolean isDefImageString = false;

		if (imageCompSet != null)
		{
			defImageString = imageCompSet.getDEF();
			isDefImageString = (defImageString != null && defImageString.length() > 0);

			if (imageCompSet.isUsed())
			{
				ImageComponent image = null;
				if ((image = sharedObj.imageRefs.get(defImageString)) != null && image instanceof ImageComponent3D)
					return (ImageComponent3D )image;
				else
					throw new X3dImportException("Shared ImageComponent3D not found: USE = " + defImageString + " !");
			}
		}

		// getLength counts every child node, so this only catches an element with no children at
		// all; children without usable images lead to a null return further down.
		int texCt = 0;
		if (texNodes == null || (texCt = texNodes.getLength()) < 1)
			return null;		// create an ImageComponent3D only when there is at least 1

		int imageFormat = Integer.MIN_VALUE;
		boolean byReference = false;
		boolean yUp = false;

		ImageComponent.ImageClass imageClass = null;
		ArrayList<NioImageBuffer> bufferList = null;
		ArrayList<BufferedImage> imageList = null;

		for (int i = 0; i < texCt; i++)
		{
			// Only texture elements contribute slices; metadata and text children are skipped.
			if (texNodes.item(i) instanceof Element && isTextureElement((Element )texNodes.item(i)))
			{
				ImageComponent2D image2D = null;
				Element texElement = (Element )texNodes.item(i);
				// Each child is built through createTexture, so DEF children are registered and
				// USE children reuse shared textures.
				Texture tex = createTexture(texElement);

				if (tex != null && tex instanceof Texture2D)
				{
					Texture2D tex2D = (Texture2D )tex;
					image2D = (ImageComponent2D )tex2D.getImage(0);

					if (image2D != null)
					{
						if (imageClass == null)
						{
							imageClass = image2D.getImageClass();
							if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
								imageList = new ArrayList<BufferedImage>(texCt);
							else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
								bufferList = new ArrayList<NioImageBuffer>(texCt);
						}

						if (imageFormat == Integer.MIN_VALUE)
						{
							imageFormat = image2D.getFormat();
							byReference = image2D.isByReference();
							yUp = image2D.isYUp();
						}

						if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
							imageList.add(image2D.getImage());
						else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
							bufferList.add(image2D.getNioImage());
					}
				}
			}
		}

		// Metadata format and flags override the values taken from the first image.
		if (imageCompSet != null)
		{
			MetaDataOne one = imageCompSet.getOne("ImageFormat");
			if (one != null)
			{
				String formatString = one.getString();
				imageFormat = imageUtil.getImageCompFormat(formatString);
				if (imageFormat == Integer.MIN_VALUE)
					throw new X3dImportException("");
			}

			one = imageCompSet.getOne("ByReference");
			if (one != null)
				byReference = one.getBoolean();
			one = imageCompSet.getOne("YUp");
			if (one != null)
				yUp = one.getBoolean();
		}

		ImageComponent3D image3D = null;
		if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
		{
			// texCt is reused for the number of collected images.
			if ((texCt = imageList.size()) < 1)
				return null;

			RenderedImage[] rendImages = new RenderedImage[texCt];
			for (int i = 0; i < texCt; i++)
				rendImages[i] = imageList.get(i);
			// The slices are passed as one array in child order.
			image3D = new ImageComponent3D(imageFormat, rendImages, byReference, yUp);
		}
		else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
		{
			if ((texCt = bufferList.size()) < 1)
				return null;

			NioImageBuffer[] nioBuffers = new NioImageBuffer[texCt];
			for (int i = 0; i < texCt; i++)
				nioBuffers[i] = bufferList.get(i);

			image3D = new ImageComponent3D(imageFormat, nioBuffers, byReference, yUp);
		}

		// no texture with an image was found
		if (image3D == null)
			return null;

		image3D.setCapability(ImageComponent3D.ALLOW_IMAGE_READ);

		if (imageCompSet != null)
			shapeImporter.setNodeCompMetadataProps(image3D, imageCompSet);

		String name = image3D.getName();
		if (name == null && isDefImageString)
		{
			name = defImageString;
			image3D.setName(defImageString);
		}

		if (name != null)
			namedSGOs.put(name, image3D);

		if (isDefImageString)
			sharedObj.imageRefs.put(defImageString, image3D);

		return image3D;
	}
	
	/**
	 * Builds one mipmap level of a 3D texture from Image metadata sets, each giving a slice index
	 * and a URL; settings mirror getImageComp2D, but the ImageReader is reused for all slices and
	 * disposed once at the end.
	 */
	private ImageComponent3D getImageComp3DMM( MetaDataSet imageCompMMSet, String errorOwner) {
		
		if (imageCompMMSet == null)  return null;
		
		int i;
		
		String defImageString = imageCompMMSet.getDEF();
		boolean isDefImageString = (defImageString != null) && (defImageString.length() > 0);

		if (imageCompMMSet.isUsed()) {
						
			ImageComponent image = null;
			
			if ( ((image = sharedObj.imageRefs.get(defImageString)) != null) && (image instanceof ImageComponent3D) ) 
			{
				return (ImageComponent3D) image;
			} else {
				throw new X3dImportException( "Shared ImageComponent3D MipMap not found: USE = " + defImageString+	" !"); 
			}
		}

		//      [Image]
        ArrayList<MetaDataSet> imageSets = imageCompMMSet.getSets("Image");
        int imageCt = 0;
        
        // At least one Image set is required.
        if ( (imageSets == null) || ((imageCt = imageSets.size()) < 1) ) {
			throw new X3dImportException( "ImageComponent3D MipMap : No image sets !"); 
        }
        
        int imageCompFormat = Integer.MIN_VALUE;
        boolean byReference = false;
        boolean yUp = false;
        boolean isFlipX = false;
        boolean isFlipY = false;
        
        ImageComponent.ImageClass
        imageClass = ImageComponent.ImageClass.BUFFERED_IMAGE;
        
        NioImageBuffer.ImageType nioImageType = null;
        
        int bImageType = Integer.MIN_VALUE;
        
        ImageReader imageReader = null;
        boolean isReader = false;
        
        // Format, by-reference, y-up, flips, image class, image type and reader are read once and
        // apply to every slice of this level.
        MetaDataOne one = imageCompMMSet.getOne("ImageFormat"); 
        if (one != null) {
        	String formatString = one.getString();
        	imageCompFormat = imageUtil.getImageCompFormat(formatString); 
        	if (imageCompFormat == Integer.MIN_VALUE) {
    			throw new X3dImportException( ""); 
        	}
        }
        
        one = imageCompMMSet.getOne("ByReference");
        if (one != null) {
        	byReference = one.getBoolean();
        }

        one = imageCompMMSet.getOne("YUp");
        if (one != null) {
        	yUp = one.getBoolean();
        }

        one = imageCompMMSet.getOne("FlipX");
        if (one != null) {
        	isFlipX = one.getBoolean();
        }

        one = imageCompMMSet.getOne("FlipY");
        if (one != null) {
        	isFlipY = one.getBoolean();
        }

        one = imageCompMMSet.getOne("ImageClass");
        if (one != null) {
        	String classString = one.getString();
        	if (classString.equals("NIO_IMAGE_BUFFER"))
        		imageClass = ImageComponent.ImageClass.NIO_IMAGE_BUFFER;
        	else if (classString.equals("BUFFERED_IMAGE"))
        		imageClass = ImageComponent.ImageClass.BUFFERED_IMAGE;
        	else 
    			throw new X3dImportException( ""); 
        }

        one = imageCompMMSet.getOne("ImageType");
        if (one != null) {
        	try {
        		String typeString = one.getString();
	        	if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
	        		bImageType = imageUtil.getBImageType( typeString, true);
	        	else 
	        		nioImageType = imageUtil.getNioImageType( typeString, true);
        	} catch (ImageException e) {
    			throw new X3dImportException( e); 
			} 
        }
 
        MetaDataSet readerSet = imageCompMMSet.getSet("ImageReader");
        if (readerSet != null) {
        	imageReader = getImageReader( readerSet);
        	isReader = (imageReader != null);
        } 
        
        BufferedImage[] buffImages = null;    
        NioImageBuffer[] nioBuffers = null;

        // Slice arrays are sized by the number of Image sets; ImageIndex places each image, so an
        // index outside that range throws ArrayIndexOutOfBoundsException and indices not given
        // leave null slots.
        if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE) {
        	buffImages = new BufferedImage[imageCt];
        }
        else {
        	nioBuffers = new NioImageBuffer[imageCt];
        }
        
        MetaDataSet imageSet = null;
        
        for (i=0; i<imageCt; i++) {        
        	imageSet = imageSets.get(i);
            
        	int index = -1;
            String urlString = null;
            
            //      [Image]
            //      ImageIndex(MetaDataOne) ***
            one = imageSet.getOne("ImageIndex"); 
            if (one == null) {
    			throw new X3dImportException( ""); 
            }
            index = one.getInteger();
            
            //      ImageUrl(MetaDataOne) ***
            one = imageSet.getOne("ImageUrl"); 
            if (one == null) {
    			throw new X3dImportException( ""); 
            }
            urlString = one.getString();
            
			ArrayList<URL> urlList = shapeImporter.getResourceUrlsFor( urlString, "Image", errorOwner, false);
			boolean urlDone = false;
			BufferedImage image = null;
			if (isReader) {
				for (URL url : urlList) {
					ImageInputStream iis = null;
					InputStream urlStream = null;
					try {
						urlStream = url.openStream();
						iis = ImageIO.createImageInputStream(urlStream);
						imageReader.setInput(iis);
						// The reader is not disposed here because the next slice reuses it.
						image = imageReader.read( 0, null);
						urlDone = true;
						break;
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} finally {
						closeStreams(iis, urlStream);
					}
				} // for
			} // (isReader)							
			else {
				for (URL url : urlList) {
					try {
						String imagePath = url.toExternalForm();
						int suffixIndex = imagePath.lastIndexOf('.') + 1;
						if (suffixIndex > 1) {
							image = imageUtil.readImage( imagePath.substring( suffixIndex), url);
						}
						if (image == null)
							image = ImageIO.read( url);
						urlDone = true;
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}								
				} // for
			} // not isReader								
			
			// Same read rules as the 2D case: all URLs failing aborts, as does a read that
			// produced no image.
			if (! urlDone) {
    			throw new X3dImportException(
    					 "ImageComponent3D MM: ImageIO.read() failed for all URLs. " + errorOwner + " !!"); 
			}
			
			if (image == null) {
				throw new X3dImportException( ""); 
			}
			
            if (isFlipX) {
            	imageUtil.flipImageX(image);
            }
            if (isFlipY) {
            	imageUtil.flipImageY(image);
            }
               
            if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE) {
                
                // bImage starts as the decoded image; the type conversion replaces it only when it
                // returns a non-null image.
                BufferedImage bImage = image;
                
                if (bImageType != Integer.MIN_VALUE) {
                	try {
						bImage = imageUtil.createBufferedImageOfType( bImageType, image);
		                if (bImage == null) {
		                	bImage = image;
		                }                	
                	} catch (Exception e) {
            			throw new X3dImportException( "",  e); 
                	}
                }

                if (imageCompFormat == Integer.MIN_VALUE) {
                	imageCompFormat = imageUtil.getImageCompFormatFor( image);
                }
                                
				buffImages[index] = bImage; 
            } // if BufferedImage
            
            else 
            if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER) {
                if (nioImageType == null) {
        			throw new X3dImportException(
        					 "ImageComponent3D MM: NIO_IMAGE_BUFFER nioImageType is null " + errorOwner + " !!"); 
                }
                
                NioImageBuffer nioBuffer = null;
                
            	try {
            		nioBuffer = imageUtil.createImageBufferOfType( nioImageType, image);
            		if (nioBuffer == null) {
            			throw new X3dImportException(
               					 "ImageComponent3D MM: NIO_IMAGE_BUFFER nioBuffer is null " + errorOwner + " !!"); 
            		}
            	} catch (Exception e) {
            		e.printStackTrace();
            		throw new X3dImportException(
            				"ImageComponent3D MM: NIO_IMAGE_BUFFER createImageBufferOfType failed "
            						+ e.getMessage() + " / " + errorOwner + " !!",  e); 
            	}

            	if (imageCompFormat == Integer.MIN_VALUE) {
                	imageCompFormat = imageUtil.getImageCompFormatFor( nioImageType);
                	if (imageCompFormat == Integer.MIN_VALUE) {
                		throw new X3dImportException(
                				"ImageComponent3D MM: NIO_IMAGE_BUFFER getImageCompFormatFor failed " + errorOwner + " !!"); 
                	}
                }
            	nioBuffers[index] = nioBuffer;
            } // if NioImageBuffer
            
        } // for each Image
       
        // The reader is disposed once, after the last slice.
        if (isReader) {
           	imageReader.dispose();
        }
        
        ImageComponent3D image3D = null;
        
        // The component is built from all slices with the shared format and flags.
        if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE) {
        	image3D = new ImageComponent3D( imageCompFormat, buffImages, byReference, yUp); 	
        } else {
        	image3D = new ImageComponent3D( imageCompFormat, nioBuffers, byReference, yUp);
        }
        
        image3D.setCapability( ImageComponent3D.ALLOW_IMAGE_READ);

        shapeImporter.setNodeCompMetadataProps(image3D, imageCompMMSet);
        
    	String name = image3D.getName(); 
    	if (name == null && isDefImageString) {
    		name = defImageString; 
    		image3D.setName( defImageString); 
    	}
        if (name != null) {
			namedSGOs.put(name, image3D);
		}
        if (isDefImageString) {
    		sharedObj.imageRefs.put( defImageString, image3D); 
        }
                
        return image3D;
		
	}

	// -------------------------------------------------------------------------
	
	Appearance completeTexture( final GeometrySet geomNode) {
		
		// Called per geometry that uses this appearance, after construction. The first call
		// finishes the texture setup; later calls return an existing or new clone when the
		// geometry's texture-coordinate generators differ. texGenList_PU holds the geometry's
		// generators by unit.
		ArrayList<TexCoordGeneration> texGenList_PU = null;
		
		if (geomNode != null)
			texGenList_PU = geomNode.getTexCoordGen_PU();
		
		// Single texture: the geometry's first generator, if any, is the one wanted.
		if (isSingleTexture) {
		
			 TexCoordGeneration tcgNew = null;
			 
			 if ( (texGenList_PU != null) && (texGenList_PU.size() > 0) ) { 
				 tcgNew = texGenList_PU.get(0); 
			 } 

			if (! isComplete) {
				// On the first call an explicit generator on the appearance is kept; otherwise the
				// geometry's generator is used, and when there is none and the geometry's
				// isSingleTexCoords is false a default object-linear mapping is built from its
				// bounding box.
				if (appearance.getTexCoordGeneration() == null) {
					if (tcgNew != null) {
						appearance.setTexCoordGeneration( tcgNew);
					} else 				
					if ( (geomNode != null) && ! geomNode.isSingleTexCoords) {
						
						// Default mapping: S along the longest, T along the second longest
						// side of the bounding box, both with the same scale
						Vector4f planeS = new Vector4f();
						Vector4f planeT = new Vector4f();
				  		
				  		// firstInd and secndInd pick the axes of the longest and second-longest
				  		// box sides.
				  		int firstInd = 0, secndInd = 1;

				  		if (geomNode.isCoordDouble) {
				  			
				  			double[] boxXYZ = geomNode.getBoxXYZd();
				  			
			  				double first, second;

			  		  		// The box array holds min and max per axis in the order x, y, z, so
			  		  		// index 2*axis is that axis's minimum.
			  		  		double lengthX = boxXYZ[1] - boxXYZ[0]; 
							double lengthY = boxXYZ[3] - boxXYZ[2];
							double lengthZ = boxXYZ[5] - boxXYZ[4];
		  					
				  			// Ties go to x first; y wins only when strictly longer than x;
				  			// otherwise z is longest.
				  			if ( (lengthX >= lengthY) && (lengthX >= lengthZ) ) {
				  				firstInd = 0;
				  				first = lengthX;
					  			if (lengthY >= lengthZ) {
						  			secndInd = 1;
					  				second = lengthY;					  				
					  			} else {
						  			secndInd = 2;
					  				second = lengthZ;					  				
					  			}					  			
				  			}
				  			else 
				  			if (lengthY > lengthX && lengthY >= lengthZ) {
				  				firstInd = 1;
								first = lengthY;
					  			if (lengthX >= lengthZ) {
						  			secndInd = 0;
					  				second = lengthX;					  				
					  			} else {
						  			secndInd = 2;
					  				second = lengthZ;					  				
					  			}
				  			} else {
				  				firstInd = 2;
								first = lengthZ;
					  			if (lengthX >= lengthY) {
						  			secndInd = 0;
					  				second = lengthX;					  				
					  			} else {
						  			secndInd = 1;
					  				second = lengthY;					  				
					  			}				  					
				  			}
		  					
				  			// S is (coordinate - min) / first along the longest axis and T uses
				  			// the second axis divided by the same length, keeping the aspect
				  			// ratio. Example: box x 0..4, y 1..3, z 0..1 gives planeS (0.25, 0, 0,
				  			// 0) and planeT (0, 0.25, 0, -0.25), so the point (4, 3, 0) maps to s
				  			// = 1, t = 0.5.
				  			if (first > 0) {
				  				
					  			if (firstInd == 0) 
					  				planeS.x = (float) (1.0 / first);
					  			else if (firstInd == 1) 
					  				planeS.y = (float) (1.0 / first);							  			
					  			else if (firstInd == 2) 
					  				planeS.z = (float) (1.0 / first);							  							

					  			planeS.w = (float) (-boxXYZ[2*firstInd] / first);
					  			
					  			
					  			if (secndInd == 0) 
					  				planeT.x = (float) (1.0 / first);
					  			else if (secndInd == 1) 
					  				planeT.y = (float) (1.0 / first);							  			
					  			else if (secndInd == 2) 
					  				planeT.z = (float) (1.0 / first);							  			
					  			planeT.w = (float) (-boxXYZ[2*secndInd] / first);
					  			
				  			} else {
				  	  			// A box with no extent on its longest side cannot give a mapping
				  	  			// and aborts.
				  	  			throw new X3dImportException( ""); 
				  			}
				  			
				  		} else {
				  			
				  			float[] boxXYZ = geomNode.getBoxXYZf();

				  			float first, second;

			  		  		float lengthX = boxXYZ[1] - boxXYZ[0]; 
							float lengthY = boxXYZ[3] - boxXYZ[2];
							float lengthZ = boxXYZ[5] - boxXYZ[4];
		  					
				  			if ( (lengthX >= lengthY) && (lengthX >= lengthZ) ) {
				  				firstInd = 0;
				  				first = lengthX;
					  			if (lengthY >= lengthZ) {
						  			secndInd = 1;
					  				second = lengthY;					  				
					  			} else {
						  			secndInd = 2;
					  				second = lengthZ;					  				
					  			}					  			
				  			}
				  			else 
				  			if (lengthY > lengthX && lengthY >= lengthZ) {
				  				firstInd = 1;
								first = lengthY;
					  			if (lengthX >= lengthZ) {
						  			secndInd = 0;
					  				second = lengthX;					  				
					  			} else {
						  			secndInd = 2;
					  				second = lengthZ;					  				
					  			}
				  			} else {
				  				firstInd = 2;
								first = lengthZ;
					  			if (lengthX >= lengthY) {
						  			secndInd = 0;
					  				second = lengthX;					  				
					  			} else {
						  			secndInd = 1;
					  				second = lengthY;					  				
					  			}				  					
				  			}					  			  
		  					
				  			if (first > 0) {
				  				
					  			if (firstInd == 0) 
					  				planeS.x = (1.0f / first);
					  			else if (firstInd == 1) 
					  				planeS.y = (1.0f / first);							  			
					  			else if (firstInd == 2) 
					  				planeS.z = (1.0f / first);							  							

					  			planeS.w = (-boxXYZ[2*firstInd] / first);
					  			
					  			
					  			if (secndInd == 0) 
					  				planeT.x = (1.0f / first);
					  			else if (secndInd == 1) 
					  				planeT.y = (1.0f / first);							  			
					  			else if (secndInd == 2) 
					  				planeT.z = (1.0f / first);							  			
					  			planeT.w = (-boxXYZ[2*secndInd] / first);
					  			
				  			} else {
				  	  			throw new X3dImportException( ""); 
				  			}
				  		}
				  				      				  		
				  		TexCoordGeneration texCoordGen = new TexCoordGeneration(  
				  					TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
				  					planeS, planeT);       

				  		appearance.setTexCoordGeneration( texCoordGen);				  		
						
					}
				}
				// Later calls for this appearance take the else branch.
				isComplete = true;
			} // ! isComplete
			else {
				// Multiple texgen nodes for the same appearance 
				
				TexCoordGeneration tcg = appearance.getTexCoordGeneration();
				
				// Generators are compared by identity. A clone already made for this generator is
				// returned; otherwise the appearance is cloned without forcing duplication of its
				// components, given the new generator, and remembered.
				if (tcg != tcgNew) {
					
					if (singleTexAppears.size() > 0) {						
						for (Appearance appear : singleTexAppears) {
							if (appear.getTexCoordGeneration() == tcgNew) { 
								return  appear;
							}							
						}
					}

					Appearance	cloneAppear = (Appearance) appearance.cloneNodeComponent(false);
					String name = appearance.getName(); 
					if ( (name != null) && (name.length() > 0) ) {
						// Clones are numbered per appearance, e.g. "Wood_Clone1", then
						// "Wood_Clone2"; an unnamed appearance gives unnamed clones.
						cloneAppear.setName( name+"_Clone"+ Integer.toString(cloneCt++));
					}
					cloneAppear.setTexCoordGeneration( tcgNew);
					
					singleTexAppears.add(cloneAppear);
					return  cloneAppear; 
				}
			}
			return  appearance; 
		} 
		
		else
		if (isMultiTexture) {
			
			// A multi-texture appearance without units yields null.
			if (texUnitCount < 1)  return null; 
			
			if (! isComplete) {
				
				// The unit arrays must match the unit count set in the constructor.
				if ( (texUnitStates == null) || 
					 (texUnitStates.length != texUnitCount) )
				{
					throw new X3dImportException( ""); 
				}

				// Units not taken by USE receive their texture, their attributes when present at
				// that index, and the geometry's generator for that index unless metadata already
				// set one. The first call returns null rather than the appearance.
				for (int i=0; i<texUnitCount; i++) {
					if (! isTexUnitUSEd[i]) {
						texUnitStates[i].setTexture( textureList.get(i)); 
						if (texAttrList != null && texAttrList.size() > i) {
							texUnitStates[i].setTextureAttributes( texAttrList.get(i));
						}
						if ( (texGenList_PU != null) && (texUnitStates[i].getTexCoordGeneration() == null) ) {
							 if (texGenList_PU.size() > i) {
								 texUnitStates[i].setTexCoordGeneration( texGenList_PU.get(i));
							 }
						}
					}
				}
				appearance.setTextureUnitState( texUnitStates);
				
				isComplete = true;				
				
				return null;
			} // ! isComplete
			
			else {
				// Multiple texgen nodes for the same appearance
				
				boolean isNewAppearanceNeeded = false;
				
				int unitCtNew = 0;
				
				// On later calls every non-USEd unit's generator is compared by identity with the
				// geometry's generator at that index, a missing one counting as null.
				if (texGenList_PU != null) {
					unitCtNew = texGenList_PU.size();
				}
				int unitCt = appearance.getTextureUnitCount();	

				// A geometry with more generators than units aborts.
				if (unitCtNew > unitCt) {					
					throw new X3dImportException(
						"RefAppearance: unitCtNew > unitCt = " + unitCtNew + " / " + unitCt); 
				}
				
				TextureUnitState[] texUnitStates = appearance.getTextureUnitState();
				TexCoordGeneration tcg = null;
				TexCoordGeneration tcgNew = null;
				
				for (int i=0; i<unitCt; i++) {
					if (! isTexUnitUSEd[i]) {
						tcg = texUnitStates[i].getTexCoordGeneration();
						if (unitCtNew > i) {
							tcgNew = texGenList_PU.get(i);
						} else {
							tcgNew = null;
						}
						if (tcg != tcgNew) {
							isNewAppearanceNeeded = true;
							break;
						}
					}						
				} // for textureUnits
				
				// Matching generators need no new appearance, so null is returned, as on the first
				// call.
				if (! isNewAppearanceNeeded)  return null;
				
				Appearance appear = null;
				
				if (multiTexAppears.size() > 0) {					
					
					// An earlier clone is reused when all its units, USEd or not, carry exactly
					// the wanted generators.
					for (Appearance cloneAppear : multiTexAppears) {
						
						texUnitStates = cloneAppear.getTextureUnitState();
						unitCt = cloneAppear.getTextureUnitCount();
						
						boolean isAllIdentical = true;
						
						for (int i=0; i<unitCt; i++) {
							tcg = texUnitStates[i].getTexCoordGeneration();
							if (unitCtNew > i) {
								tcgNew = texGenList_PU.get(i);
							} else {
								tcgNew = null;
							}
							if (tcg != tcgNew) {
								isAllIdentical = false;
								break;
							}
						}
						
						if (isAllIdentical) {
							appear = cloneAppear;
							break;
						}
					} // for cloneAppears
					
				} // if multiTexAppears
				
				if (appear != null) {
					return  appear; 
				}
				
				// A new clone gets the geometry's generators unit by unit, null beyond the
				// geometry's list.
				appear = (Appearance) appearance.cloneNodeComponent(false);
				String name = appearance.getName(); 
				if ( (name != null) && (name.length() > 0) ) {
					appear.setName( name+"_Clone"+ Integer.toString(cloneCt++));
				}
				
				texUnitStates = appear.getTextureUnitState();
				unitCt = appear.getTextureUnitCount();
				
				for (int i=0; i<unitCt; i++) {
					if (unitCtNew > i) {
						texUnitStates[i].setTexCoordGeneration( 
								texGenList_PU.get(i));
					} else {
						texUnitStates[i].setTexCoordGeneration( null);
					}
				}
				
				return appear; 
				
			} // isComplete
							
		} // isMultiTexture
		
		// An appearance without textures is returned unchanged.
		return appearance; 
		
	}
}
