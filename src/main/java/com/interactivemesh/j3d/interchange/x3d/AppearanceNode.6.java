package com.interactivemesh.j3d.interchange.x3d;

import com.interactivemesh.image.ImageException;
import com.interactivemesh.image.ImageFactory;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.NioImageBuffer;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.vecmath.Vector4f;

final class AppearanceNode {

	private ImageFactory imageUtil = null;
	private XShapeImporterImpl shapeImporter = null;
	private Map<String, SceneGraphObject> namedSGOs = null;
	private SharedObjects sharedObj = null;
	private Appearance appearance = null;

	private ArrayList<Appearance> singleTexAppears = new ArrayList<>();
	private ArrayList<Appearance> multiTexAppears = new ArrayList<>();
	private int cloneCt = 1;

	private boolean isComplete = false;
	private TextureUnitState[] texUnitStates = null;
	private boolean isTexUnitUSEd[] = null;
	private int texUnitCount = 0;
	private boolean isMultiTexture = false;
	private boolean isSingleTexture = false;
	private ArrayList<Texture> textureList = null;
	private ArrayList<TextureAttributes> texAttrList = null;
	
	/**
	 * Builds a mip-mapped ImageComponent3D from an "Image" metadata set, or returns the one
	 * already registered under the same DEF when the set is a USE.
	 */
	private ImageComponent3D getImageComp3DMM( MetaDataSet imageCompMMSet, String errorOwner) {
		
		if (imageCompMMSet == null)  return null;
		
		int i;
		
		String defImageString = imageCompMMSet.getDEF();
		boolean isDefImageString = (defImageString != null) && (defImageString.length() > 0);

		if (imageCompMMSet.isUsed()) {
						
			ImageComponent image = null;
			
			// A USE must name an entry registered earlier under that DEF, and that entry must be
			// an ImageComponent3D; anything else throws.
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
        
        if ( (imageSets == null) || ((imageCt = imageSets.size()) < 1) ) {
			throw new X3dImportException( "ImageComponent3D MipMap : No image sets !"); 
        }
        
        // Integer.MIN_VALUE marks "not given" here and for bImageType; it is later replaced by a
        // format derived from the images.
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
	        	// The type string is read as a BufferedImage type or as an NIO type, depending on
	        	// ImageClass. ImageClass is read before this, so it decides which one.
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

        if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE) {
        	// Each array slot is filled by its ImageIndex, not by the order of the sets.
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
            // ImageIndex must lie in 0..imageCt-1, or the array store below throws
            // ArrayIndexOutOfBoundsException.
            index = one.getInteger();
            
            //      ImageUrl(MetaDataOne) ***
            one = imageSet.getOne("ImageUrl"); 
            if (one == null) {
    			throw new X3dImportException( ""); 
            }
            urlString = one.getString();
            
			// URLs are tried in order; an IOException only moves on to the next one.
			ArrayList<URL> urlList = shapeImporter.getResourceUrlsFor( urlString, "Image", errorOwner, false);
			boolean urlDone = false;
			BufferedImage image = null;
			if (isReader) {
				for (URL url : urlList) {
					ImageInputStream iis = null;
					try {
						iis = ImageIO.createImageInputStream(url.openStream());
						// The one reader is reused for every image through setInput and is
						// disposed only after the loop.
						imageReader.setInput(iis);
						image = imageReader.read( 0, null);
						urlDone = true;
						break;
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} // for
			} // (isReader)							
			else {
				for (URL url : urlList) {
					try {
						String imagePath = url.toExternalForm();
						// The suffix is the text after the last dot. With no dot the index is 0,
						// so the factory is skipped. For ".../tex.png" the suffix passed is "png".
						int suffixIndex = imagePath.lastIndexOf('.') + 1;
						if (suffixIndex > 1) {
							image = imageUtil.readImage( imagePath.substring( suffixIndex), url);
						}
						// Falls back to plain ImageIO when the factory gives no image.
						if (image == null)
							image = ImageIO.read( url);
						// urlDone means a read returned without exception. It may still be null,
						// which the check below catches separately.
						urlDone = true;
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}								
				} // for
			} // not isReader								
			
			if (! urlDone) {
    			throw new X3dImportException(
    					 "ImageComponent3D MM: ImageIO.read() failed for all URLs. " + errorOwner + " !!"); 
			}
			
			if (image == null) {
				throw new X3dImportException( ""); 
			}
			
            // The flips are applied to the decoded image before any type conversion, so both image
            // classes see them.
            if (isFlipX) {
            	imageUtil.flipImageX(image);
            }
            if (isFlipY) {
            	imageUtil.flipImageY(image);
            }
               
            if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE) {
                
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

                // The format is taken from the unconverted image of the first entry that reaches
                // here; later images keep it.
                if (imageCompFormat == Integer.MIN_VALUE) {
                	imageCompFormat = imageUtil.getImageCompFormatFor( image);
                }
                                
				// The converted image is stored, or the original when conversion gave null.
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
       
        // Disposed only after the loop, since the same reader serves every image.
        if (isReader) {
           	imageReader.dispose();
        }
        
        ImageComponent3D image3D = null;
        
        if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE) {
        	image3D = new ImageComponent3D( imageCompFormat, buffImages, byReference, yUp); 	
        } else {
        	image3D = new ImageComponent3D( imageCompFormat, nioBuffers, byReference, yUp);
        }
        
        image3D.setCapability( ImageComponent3D.ALLOW_IMAGE_READ);

        shapeImporter.setNodeCompMetadataProps(image3D, imageCompMMSet);
        
    	// A name from the metadata wins; the DEF string is only the fallback name.
    	String name = image3D.getName(); 
    	if (name == null && isDefImageString) {
    		name = defImageString; 
    		image3D.setName( defImageString); 
    	}
        if (name != null) {
			namedSGOs.put(name, image3D);
		}
        // Registered under DEF so that a later USE returns this same instance.
        if (isDefImageString) {
    		sharedObj.imageRefs.put( defImageString, image3D); 
        }
                
        return image3D;
		
	}

	// -------------------------------------------------------------------------
	
	Appearance completeTexture( final GeometrySet geomNode) {
		
		// Per-unit texture coordinate generations offered by the geometry, one per texture unit;
		// null without geometry.
		ArrayList<TexCoordGeneration> texGenList_PU = null;
		
		if (geomNode != null)
			texGenList_PU = geomNode.getTexCoordGen_PU();
		
		// The first call completes the shared appearance. Later calls return it, a matching
		// earlier clone, or a new clone whose texgen differs.
		if (isSingleTexture) {
		
			 TexCoordGeneration tcgNew = null;
			 
			 // Only the first texgen is used for a single texture.
			 if ( (texGenList_PU != null) && (texGenList_PU.size() > 0) ) { 
				 tcgNew = texGenList_PU.get(0); 
			 } 

			if (! isComplete) {
				if (appearance.getTexCoordGeneration() == null) {
					if (tcgNew != null) {
						appearance.setTexCoordGeneration( tcgNew);
					} else 				
					if ( (geomNode != null) && ! geomNode.isSingleTexCoords) {
						
						// Default mapping: S along the longest, T along the second longest
						// side of the bounding box, both with the same scale
						Vector4f planeS = new Vector4f();
						Vector4f planeT = new Vector4f();
				  		
				  		int firstInd = 0, secndInd = 1;

				  		if (geomNode.isCoordDouble) {
				  			
				  			double[] boxXYZ = geomNode.getBoxXYZd();
				  			
			  				double first, second;

			  		  		// The box is laid out as {minX, maxX, minY, maxY, minZ, maxZ}.
			  		  		double lengthX = boxXYZ[1] - boxXYZ[0]; 
							double lengthY = boxXYZ[3] - boxXYZ[2];
							double lengthZ = boxXYZ[5] - boxXYZ[4];
		  					
				  			// Ties go to X, then Y; Y needs to be strictly longer than X to win.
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
		  					
				  			// first is the longest side, so a box with no extent fails here
				  			// instead of dividing by zero.
				  			if (first > 0) {
				  				
					  			if (firstInd == 0) 
					  				planeS.x = (float) (1.0 / first);
					  			else if (firstInd == 1) 
					  				planeS.y = (float) (1.0 / first);							  			
					  			else if (firstInd == 2) 
					  				planeS.z = (float) (1.0 / first);							  							

					  			// The w term shifts the box minimum to 0. Box x 0..4, y 1..3, z
					  			// 0..1: S = x/4 spans 0..1, and T = (y-1)/4 spans 0..0.5.
					  			planeS.w = (float) (-boxXYZ[2*firstInd] / first);
					  			
					  			
					  			// T is scaled by the longest side too, so the texture keeps its
					  			// aspect ratio.
					  			if (secndInd == 0) 
					  				planeT.x = (float) (1.0 / first);
					  			else if (secndInd == 1) 
					  				planeT.y = (float) (1.0 / first);							  			
					  			else if (secndInd == 2) 
					  				planeT.z = (float) (1.0 / first);							  			
					  			planeT.w = (float) (-boxXYZ[2*secndInd] / first);
					  			
				  			} else {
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
				// Set even when no texgen was assigned, so later calls always take the comparison
				// path.
				isComplete = true;
			} // ! isComplete
			else {
				// Multiple texgen nodes for the same appearance 
				
				TexCoordGeneration tcg = appearance.getTexCoordGeneration();
				
				// Texgens are compared by reference, not by plane values.
				if (tcg != tcgNew) {
					
					if (singleTexAppears.size() > 0) {						
						for (Appearance appear : singleTexAppears) {
							if (appear.getTexCoordGeneration() == tcgNew) { 
								return  appear;
							}							
						}
					}

					// A clone is kept in singleTexAppears, so geometry with the same texgen gets
					// the same clone.
					Appearance	cloneAppear = (Appearance) appearance.cloneNodeComponent(false);
					String name = appearance.getName(); 
					if ( (name != null) && (name.length() > 0) ) {
						// cloneCt is shared by single and multi texture clones and starts at 1,
						// giving "_Clone1", "_Clone2", and so on.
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
			
			// With no texture units there is nothing to complete, and null is returned.
			if (texUnitCount < 1)  return null; 
			
			if (! isComplete) {
				
				if ( (texUnitStates == null) || 
					 (texUnitStates.length != texUnitCount) )
				{
					throw new X3dImportException( ""); 
				}

				// Units flagged in isTexUnitUSEd are left as they are and are not filled from
				// textureList.
				for (int i=0; i<texUnitCount; i++) {
					if (! isTexUnitUSEd[i]) {
						texUnitStates[i].setTexture( textureList.get(i)); 
						// texAttrList may be shorter than the unit count; units past its end get
						// no attributes.
						if (texAttrList != null && texAttrList.size() > i) {
							texUnitStates[i].setTextureAttributes( texAttrList.get(i));
						}
						// A texgen set earlier on a unit is kept; the geometry's texgen only fills
						// empty units.
						if ( (texGenList_PU != null) && (texUnitStates[i].getTexCoordGeneration() == null) ) {
							 if (texGenList_PU.size() > i) {
								 texUnitStates[i].setTexCoordGeneration( texGenList_PU.get(i));
							 }
						}
					}
				}
				appearance.setTextureUnitState( texUnitStates);
				
				isComplete = true;				
				
				// The multi-texture branch returns null, not the appearance, after completing it.
				return null;
			} // ! isComplete
			
			else {
				// Multiple texgen nodes for the same appearance
				
				boolean isNewAppearanceNeeded = false;
				
				int unitCtNew = 0;
				
				if (texGenList_PU != null) {
					unitCtNew = texGenList_PU.size();
				}
				// The geometry may offer fewer texgens than there are units. Units past its list
				// are compared against null. Offering more than the unit count throws.
				int unitCt = appearance.getTextureUnitCount();	

				if (unitCtNew > unitCt) {					
					throw new X3dImportException(
						"RefAppearance: unitCtNew > unitCt = " + unitCtNew + " / " + unitCt); 
				}
				
				TextureUnitState[] texUnitStates = appearance.getTextureUnitState();
				TexCoordGeneration tcg = null;
				TexCoordGeneration tcgNew = null;
				
				// Only units not flagged in isTexUnitUSEd decide whether a different appearance is
				// needed.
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
				
				// Every unit already uses the same texgen, so null is returned.
				if (! isNewAppearanceNeeded)  return null;
				
				Appearance appear = null;
				
				if (multiTexAppears.size() > 0) {					
					
					for (Appearance cloneAppear : multiTexAppears) {
						
						texUnitStates = cloneAppear.getTextureUnitState();
						unitCt = cloneAppear.getTextureUnitCount();
						
						boolean isAllIdentical = true;
						
						// Unlike the check above, this comparison includes units flagged in
						// isTexUnitUSEd.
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
				
				appear = (Appearance) appearance.cloneNodeComponent(false);
				String name = appearance.getName(); 
				if ( (name != null) && (name.length() > 0) ) {
					appear.setName( name+"_Clone"+ Integer.toString(cloneCt++));
				}
				
				texUnitStates = appear.getTextureUnitState();
				unitCt = appear.getTextureUnitCount();
				
				// Every unit of the clone gets the matching texgen, or null past the end of the
				// list.
				for (int i=0; i<unitCt; i++) {
					if (unitCtNew > i) {
						texUnitStates[i].setTexCoordGeneration( 
								texGenList_PU.get(i));
					} else {
						texUnitStates[i].setTexCoordGeneration( null);
					}
				}
				
				// This clone is not added to multiTexAppears, so a later call with the same
				// texgens clones again.
				return appear; 
				
			} // isComplete
							
		} // isMultiTexture
		
		return appearance; 
		
	}

}
