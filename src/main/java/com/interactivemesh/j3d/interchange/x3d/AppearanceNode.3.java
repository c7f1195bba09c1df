package com.interactivemesh.j3d.interchange.x3d;
import com.interactivemesh.image.ImageFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Texture3D;
import javax.media.j3d.TextureCubeMap;
import javax.media.j3d.Transform3D;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds Java 3D textures and texture transforms from X3D DOM elements, using shared lookup tables
 * for DEF/USE references.
 */
final class AppearanceNode {
	
	private ImageFactory imageUtil = null;
	private SharedObjects sharedObj = null;
	
	/**
	 * Returns null if no 3D image component can be built from the child nodes.
	 */
	private Texture3D getTexture3D(Element tex3DElement, MetaDataSet texMetaSet, int metaTexFormat, int metaBoundWidth, String defName) {
		
		MetaDataSet imageCompSet = null;
		if (texMetaSet != null)
			imageCompSet = texMetaSet.getSet("ImageComponent");
		NodeList texNodes = tex3DElement.getChildNodes();
		ImageComponent3D image3D = getImageComp3D(texNodes, imageCompSet, defName);
		if (image3D == null)
			return null;
		int mipMapMode = 1;
		ImageComponent3D[] image3DMipMaps = (ImageComponent3D[])null;
		if (texMetaSet != null) {
			ArrayList<MetaDataSet> mipmapSets = texMetaSet.getSets("MipMapImage3D");
			int length = 0;
			if (mipmapSets != null && (length = mipmapSets.size()) > 0) {
				mipMapMode = 2;
				// Index 0 holds the base image and each MipMapImage3D set fills one slot, so each
				// Level must lie in 1..number of sets.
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
						imageCompMMSet = set.getSet("ImageComponent3D");
						if (imageCompMMSet == null)
							throw new X3dImportException("");
						image3DMM = getImageComp3DMM(imageCompMMSet, defName);
						if (image3DMM != null) {
							// A Level used twice is rejected rather than overwriting the earlier
							// image.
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
		int format = 6;
		// Integer.MIN_VALUE means "not given": an explicit format wins, otherwise it is derived
		// from the image, with a fixed fallback.
		if (metaTexFormat > Integer.MIN_VALUE)
			format = metaTexFormat;
		else {
			format = imageUtil.getTexFormatForImageCompFormat(image3D.getFormat());
			if (format == Integer.MIN_VALUE)
				format = 6;
		}
		if (metaBoundWidth == Integer.MIN_VALUE)
			metaBoundWidth = 0;
		// Texture size excludes the border on each side; for example, a 66×66×34 image with
		// boundary width 1 gives a 64×64×32 texture.
		Texture3D tex3D = new Texture3D(mipMapMode, format, image3D.getWidth() - 2 * metaBoundWidth, image3D.getHeight() - 2 * metaBoundWidth, image3D.getDepth() - 2 * metaBoundWidth, metaBoundWidth);
		if (mipMapMode == 2) {
			tex3D.setImages(image3DMipMaps);
		} else {
			tex3D.setImage(0, image3D);
		}
		// Both filters use base-level linear filtering, also when mipmaps were supplied.
		tex3D.setMagFilter(Texture.BASE_LEVEL_LINEAR);
		tex3D.setMinFilter(Texture.BASE_LEVEL_LINEAR);
		// Texture3D defaults to clamping on all axes when the repeat attributes are absent.
		boolean repeatR = false;
		String attrString = tex3DElement.getAttribute("repeatR");
		if (attrString != null && attrString.length() > 0) {
			// Boolean parsing is true only for "true" in any letter case; any other non-empty text
			// gives false.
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
	
	private TextureCubeMap getTexCubeMap(Element texCubeElement, MetaDataSet texMetaSet, int metaTexFormat, int metaBoundWidth, String defName) {
		
		int texFormat2D = Integer.MIN_VALUE;
		int width2D = 0;
		// Capacity 6 with load factor 1 holds all six faces without rehashing.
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
							new X3dImportException("TextureCubeMap: containerField is missing ! DEF = " + defName + " !!");
						int face = Integer.MIN_VALUE;
						// X3D face names map onto Java 3D cube faces; note that back is +Z and
						// front is -Z.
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
							new X3dImportException("TextureCubeMap: containerField failed = " + contString + " ! DEF = " + defName + " !!");
						Texture tex = createTexture(texElement);
						if (tex instanceof Texture2D) {
							Texture2D tex2D = (Texture2D)tex;
							ImageComponent2D image2D = (ImageComponent2D)tex2D.getImage(0);
							if (image2D != null) {
								// The first face with an image fixes the format and width for the
								// whole cube map; later faces are assumed to match.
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
						// The Face value names a public int constant of TextureCubeMap, for
						// example "POSITIVE_X", and is resolved by reflection.
						Field f = cl.getField(one.getString());
						face = f.getInt(null);
					} catch (NoSuchFieldException ex) {
						throw new X3dImportException(ex);
					} catch (IllegalAccessException ex) {
						throw new X3dImportException(ex);
					}
					// A mipmap chain is only accepted for a face that already has a base image,
					// which becomes level 0.
					if (!faceImageComps.containsKey(face))
						throw new X3dImportException("");
					ArrayList<MetaDataSet> imageCompMMSets = faceSet.getSets("MipMapImage2D");
					ImageComponent2D[] image2DMipMaps = (ImageComponent2D[])null;
					// Each face needs at least two MipMapImage2D sets, otherwise import fails.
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
		if (metaTexFormat > Integer.MIN_VALUE)
			texFormat2D = metaTexFormat;
		if (metaBoundWidth == Integer.MIN_VALUE)
			metaBoundWidth = 0;
		TextureCubeMap texCubeMap = null;
		// If no face yielded an image, an empty default cube map is returned instead of null.
		if (width2D > 0) {
			texCubeMap = new TextureCubeMap(mipMapMode, texFormat2D, width2D, metaBoundWidth);
			if (mipMapMode == 2) {
				// In multi-level mode only faces listed in MipMapImageFace sets receive images.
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
		// Unlike Texture3D, cube map faces default to wrapping when repeatS or repeatT is absent.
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
	 * Recognises the three X3D texture transform tags handled by createTexTransform3D.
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
	 * A USE reference returns the same shared Transform3D instance, so changing it affects every
	 * user; the DEF must be parsed before any USE of it.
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
		
		// Any tag other than the three recognised transform tags ends here with an exception.
		if (transform3D == null) {
			throw new X3dImportException(tagName + ": Transform3D couldn't be created ! DEF = " + defName + " !!");
		}
		
		// Store in hashtable for USE reference
		if (defName.length() > 0) {
			sharedObj.texTransRefs.put(defName, transform3D);
		}
		
		return transform3D;
	} // createTexTransform3D
}
