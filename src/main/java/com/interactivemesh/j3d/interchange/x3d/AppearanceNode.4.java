package com.interactivemesh.j3d.interchange.x3d;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.w3c.dom.Element;

final class AppearanceNode {

// Instance variables
    private XShapeImporterImpl shapeImporter = null;
    private Utils utils = null;
    private Map<String, SceneGraphObject> namedSGOs = null;
    private SharedObjects sharedObj = null;
    private boolean isTexAttriMeta = false;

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
        if (attrString != null && attrString.length() > 0) { // if USE
            // A USE returns the same instance registered under that DEF, so every appearance that
            // uses it shares one node; a USE before its DEF is an error.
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
        // An absent DEF is normalised to an empty string so that later length checks need no null
        // test.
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
        // Any tag other than the three transform types leaves the transform null, so it is
        // rejected here.
        if (transform3D == null) {
            throw new X3dImportException(tagName + ": Transform3D couldn't be created ! DEF = "
                    + defName + " !!");
        }

        MetaDataSet ttMetaSet = null;
        // Metadata, and with it everything beyond the texture transform, is read only when Java 3D
        // extensions are enabled.
        if (shapeImporter.isJ3DExts) {
            ttMetaSet = shapeImporter.getSGOMetadataSet(texAttrElement.getChildNodes());
        }

        /*
        ------------------------------------------------------------------------
        Create a TextureAttributes node and set properties....
        ------------------------------------------------------------------------
         */
        final TextureAttributes texAttr = new TextureAttributes();
        texAttr.setTextureTransform(transform3D);

        /* The folllowing values are in MetaDataSet. */
        final float[] col;
        if (ttMetaSet != null) {
            // This flag is only ever set here, so it stays true once any texture attribute has
            // carried metadata.
            isTexAttriMeta = true;
            shapeImporter.setNodeCompMetadataProps(texAttr, ttMetaSet);

            MetaDataOne one;

            /* Blend color */
            one = ttMetaSet.getOne("TextureBlendColor");
            if (one != null) {
                col = (float[]) one.getValue();
                // A blend color needs exactly four components, red, green, blue and alpha.
                if (col == null || col.length != 4) {
                    throw new X3dImportException(tagName
                            + ": TextureBlendColor couldn't be created ! DEF = " + defName
                            + " !!");
                }
                texAttr.setTextureBlendColor(col[0], col[1], col[2], col[3]);
            }

            /* Mode and function values are named by TextureAttributes constants. */
            final Class<TextureAttributes> cl = TextureAttributes.class;
            Field f = null;

            try {
                /* PerspectiveCorrectionMode */
                one = ttMetaSet.getOne("PerspectiveCorrectionMode");
                if (one != null) {
                    // The metadata string must be the exact name of a public field of
                    // TextureAttributes; its static int value becomes the mode. An unknown name
                    // raises NoSuchFieldException, which is rethrown below as an import error.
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
                    // The sets are applied in list order, so a later set with the same
                    // ColorOperand overwrites functions set by an earlier one.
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
                        // The operand index must be 0, 1 or 2; anything else is rejected before
                        // any setter is called.
                        if (colorOp < 0 || colorOp > 2) {
                            throw new X3dImportException(tagName
                                    + ": CombineFunction ColorOperand is not 0, 1, or2 ! DEF = "
                                    + defName + " !!");
                        }

                        /* CombineAlphaFunction */
                        one = cfSet.getOne("CombineAlphaFunction");
                        if (one != null) {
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
                    // An alpha row makes the table four rows deep, sized by the alpha length; rows
                    // 0 to 2 are filled below from R, G and B.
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
                // R is required and its length becomes the number of entries copied from the R, G
                // and B rows.
                final int[] rowR = (int[]) one.getValue();
                if (rowR == null || (length = rowR.length) <= 0) {
                    throw new X3dImportException(tagName
                            + ": TextureColorTable R couldn't be created ! DEF = "
                            + defName + " !!");
                }
                if (colT == null) {
                    // Without an alpha row the table has only three rows, sized by the R row.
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
        // A name already on the node is kept. Otherwise a non-empty DEF becomes the name, and with
        // neither the node is not entered in namedSGOs.
        if (name == null && defName.length() > 0) {
            name = defName;
            texAttr.setName(name);
        }
        if (name != null) {
            // Map.put replaces any earlier object of the same name, so only the last node imported
            // under a name can be looked up by it.
            namedSGOs.put(name, texAttr);
        }
        if (defName.length() > 0) {
            // Registering under DEF makes later USE elements resolve to this node. A repeated DEF
            // replaces the earlier entry, so later USEs get the newest node.
            sharedObj.texAttrRefs.put(defName, texAttr);
        }

        return texAttr;
    } // end of createTexAttr()

    /**
     * Construct a 2D texture transform.
     */
    private Transform3D getTexAttr2D(Element texAttrElement, String defName) {
        // These defaults give the identity transform when an attribute is absent.
        float[] center = {0.0f, 0.0f};
        float angle = 0.0f;
        float[] scale = {1.0f, 1.0f};
        float[] transl = {0.0f, 0.0f};

        /* Get center */
        String attrString = texAttrElement.getAttribute("center");
        if (attrString != null && attrString.length() > 0) { // if center
            final float[] cent = utils.getFloatArray(attrString);
            // Each 2D field must hold exactly two numbers; a wrong count aborts the import, naming
            // the DEF.
            if (cent == null || cent.length != 2) {
                throw new X3dImportException("TextureTransform: " + "Can't create center! DEF = "
                        + defName + " !");
            }
            center = cent;
        } /* end if center */

        /* Get rotation */
        attrString = texAttrElement.getAttribute("rotation");
        if (attrString != null && attrString.length() > 0) { // if rotation
            final float ang = Float.parseFloat(attrString);
            // Float.parseFloat throws NumberFormatException for malformed text; this check only
            // rejects a value that parses to NaN.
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
        final AffineTransform transAT = AffineTransform.getTranslateInstance(ct[0], ct[1]);
        final AffineTransform rotAT = AffineTransform.getRotateInstance(angle);
        final AffineTransform scaleAT = AffineTransform.getScaleInstance(scale[0], scale[1]);
        final AffineTransform cinvAT = AffineTransform.getTranslateInstance(-center[0],
                -center[1]);
        final AffineTransform concAT = new AffineTransform();
        // AffineTransform.concatenate post-multiplies, so the product is -center * scale *
        // rotation * (translation + center), and a point passes through the last factor first.
        // With center (0.5, 0.5), scale (2, 2) and no rotation or translation, (0, 0) goes to
        // (0.5, 0.5), then (1, 1), then back to (0.5, 0.5).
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
        concAT.getMatrix(matAT);
        final double[] mat4d = new double[16];
        // getMatrix fills {m00, m10, m01, m11, m02, m12}, column by column, while the Transform3D
        // constructor reads 16 values row by row. So the odd entries are scattered into row-major
        // slots, and the third row and column stay as identity.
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
        // Identity matrix is used when no matrix attribute is present; 16 given values are taken
        // row by row by Transform3D.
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
        float[] center = {0.0f, 0.0f, 0.0f};
        // Default rotation is angle 0 about the z axis, read as x, y, z, angle.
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
        // Transform3D.mul post-multiplies, giving -center * scale * rotation * (translation +
        // center) with the same factor order as the 2D case; reordering these calls changes the
        // texture mapping.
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

            // Rescanning picks up ImageIO plugins that became available after ImageIO was first
            // loaded.
            ImageIO.scanForPlugins();
            final Iterator<ImageReader> readers
                    = ImageIO.getImageReadersByFormatName(formatName);
            while (readers.hasNext()) {
                imageReader = readers.next();
                imageReaderSpi = imageReader.getOriginatingProvider();
                // Several readers may serve one format; only the one whose provider has the
                // requested plugin class is taken.
                if (readerClassName.equals(imageReaderSpi.getPluginClassName())) {
                    if (isDefString) {
                        // The provider, not the reader, is stored under the DEF, so each later USE
                        // builds its own reader instance.
                        sharedObj.imageReaderSpiRefs.put(defImageReader, imageReaderSpi);
                    }
                    return imageReader;
                }
                // This is reset so a non-matching reader from the last iteration is not returned.
                imageReader = null;
            }
        } else { // already referred
            imageReaderSpi = sharedObj.imageReaderSpiRefs.get(defImageReader);
            if (imageReaderSpi != null) {
                try {
                    // Each USE gets a fresh reader from the shared provider; an I/O failure aborts
                    // the import.
                    imageReader = imageReaderSpi.createReaderInstance();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new X3dImportException("", e);
                }
            } else {
                throw new X3dImportException("Shared ImageReader not found: " + "USE = " + defImageReader + " !");
            }
        }
        // Reached with null when no reader matched the format and plugin class.
        return imageReader;
    } // end of getImageReader()

} // end of class AppearanceNode
