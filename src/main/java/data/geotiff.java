package data;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import utils.dvCore;

/**
 * Holds one GeoTIFF raster and its ground footprint in eastings and northings, taken from the
 * tie-point and pixel-scale tags. One pixel size serves both axes.
 */
public class geotiff {
	
	private BufferedImage image=null;
	private BufferedImage subImage;
	private String fileName;
	private double baseE=0.0, baseN=0.0, maxE, maxN, minE, minN;
	private double pixelsM=0.0;
	private int displayX=0, displayY=0;
	private loadMode mode;
	
	private static final String TAG_PIXEL_SCALE="33550";
	private static final String TAG_TIE_POINT="33922";
	
	public geotiff(String filename, boolean saveMetadata) {
		fileName=filename;
		// The metadata walk is a state machine over this field, so it must be FINDTAGS before
		// dumpMetadata runs.
		mode=loadMode.FINDTAGS;
		File file=new File(filename);
		try {
			ImageInputStream input=ImageIO.createImageInputStream(file);
			ImageReader tiffReader=ImageIO.getImageReadersByFormatName("tiff").next();  // Obtain a TIFF reader
			try {
				tiffReader.setInput(input);   // Connect it to the input stream
				IIOMetadata metaData=tiffReader.getImageMetadata(0);
				// Metadata is read before the pixels because the footprint below needs baseE, baseN
				// and pixelsM. Tags that are not found leave them at 0.0.
				dumpMetadata(metaData, saveMetadata);
			}
			finally {
				tiffReader.dispose();
				if (input!=null) input.close();
			}
			System.out.println(file.getName()+" E:"+baseE+" N:"+baseN);
			image=ImageIO.read(file);
			// The tie point is the top-left corner, so northing falls as rows go down. E.g.
			// baseE=400000, baseN=300000, 0.5 m pixels and a 2000x1000 image give E 400000..401000
			// and N 299500..300000.
			minE=baseE;
			maxE=baseE+image.getWidth()*pixelsM;
			maxN=baseN;
			minN=baseN-image.getHeight()*pixelsM;
			System.out.println("px: "+pixelsM+" "+image.getWidth()+" x "+image.getHeight());
		}
		catch (Exception e) {
			// Any failure while loading leaves image null.
			image=null;
			dvCore.logger.severe("Error loading GeoTIFF "+filename);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the part of the raster inside the requested ground box, scaled so the box is xsize
	 * display pixels across. Returns null when there is no overlap. getCoords then gives where to
	 * draw the result.
	 */
	public BufferedImage getBitmap(double dminE, double dminN, double dmaxE, double dmaxN, int xsize, int ysize, boolean transparentBackground) {
		subImage=null;
		if (dminE>maxE || dmaxE<minE) return null;  // The requested area is outside the GeoTIFF footprint
		if (dminN>maxN || dmaxN<minN) return null;  // The requested area is outside the GeoTIFF footprint
		// Display pixels per metre. Only xsize is used, so the same scale applies to both axes.
		double displayPixelsM=xsize/(dmaxE-dminE);
		displayX=displayY=0;
		if (dminE<minE) displayX=(int)((minE-dminE)*displayPixelsM);  // GeoTIFF bitmap is on offscreen LHS
		if (dmaxN>maxN) displayY=(int)((dmaxN-maxN)*displayPixelsM);  // GeoTIFF bitmap is on offscreen top
		// Source pixel window, with rows counted down from maxN and then clamped to the raster.
		int x1=(int)((dminE-minE)/pixelsM);
		int y1=(int)((maxN-dmaxN)/pixelsM);
		int x2=(int)((dmaxE-minE)/pixelsM);
		int y2=(int)((maxN-dminN)/pixelsM);
		if (x1<0) x1=0;
		if (y1<0) y1=0;
		if (x2>image.getWidth()) x2=image.getWidth();
		if (y2>image.getHeight()) y2=image.getHeight();
		
		// Display pixels per source pixel. E.g. 0.5 m pixels at 0.5 display pixels per metre gives
		// 0.25, so each output pixel averages a 4x4 block of 16.
		double ratio=pixelsM*displayPixelsM;
		int width=(int)((x2-x1)*ratio+0.5);
		int height=(int)((y2-y1)*ratio+0.5);
		if (width<=0 || height<=0) return null;
		subImage=new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		int pixels=(int)(1.0/ratio);    //  Save multiplying by ratio very many times, doing as a divide here, also saves multiple recalcs of numPixels
		int numPixels=pixels*pixels;    //  Number of data pixels making up final pixel
		// Smoothing is used only when shrinking by at least 2, with the block size and total work
		// bounded. When ratio is over 1, pixels is 0, but numPixels is then never divided by
		// because doSmoothing is false.
		boolean doSmoothing=ratio<=0.5 && (width*height*pixels)<3000000 && pixels<20;
		for (int x=0; x<width; x++) {
			for (int y=0; y<height; y++) {
				int sourceX=x1+(int)(x/ratio);    //  crude linear scale in X
				int sourceY=y1+(int)(y/ratio);    //  crude linear scale in Y
				int col;
				if (!doSmoothing) col=image.getRGB(sourceX, sourceY);
				else {    //  have to do smoothing
					try {    //  Sometimes the down-sampling pushes the sample off the edge of the raster
						// A block that runs off the raster gives col -1, which is opaque white.
						int r=0, g=0, b=0;
						for (int xlp=0; xlp<pixels; xlp++) {
							for (int ylp=0; ylp<pixels; ylp++) {
								int c=image.getRGB(sourceX+xlp, sourceY+ylp);
								r+=(c & 0xff0000)>>16;
								g+=(c & 0xff00)>>8;
								b+=c & 0xff;
							}
						}
						r/=numPixels;
						g/=numPixels;
						b/=numPixels;
						// Averaged pixels are fully opaque, and any source alpha is dropped.
						col=(255<<24)|(r<<16)|(g<<8)|b;
					}
					catch (Exception ee) {col=-1;}
				}
				int masked=col & 0x00ffffff;
				// Pixels skipped here stay fully transparent, since a new TYPE_4BYTE_ABGR image
				// starts at zero. With transparentBackground, colour values of 16400000 or more
				// are skipped, including the -1 from the edge case.
				if (!transparentBackground || masked<16400000) subImage.setRGB(x, y, col);
			}
		}
		return subImage;
	}

	/**
	 * This is the offset from the last getBitmap call. Both values are 0 when the raster reaches
	 * the left and top edges of the request.
	 */
	public Point getCoords() {
		return new Point(displayX, displayY);
	}

	private void indent(int level, BufferedWriter bw) throws Exception {
		for (int i=0; i<level; i++) {
			bw.write("    ");
		}
	}

	/**
	 * Besides writing attributes, this drives the tag search. After the tie-point tag number, the
	 * first value above 0.1 becomes baseE and the next becomes baseN. After the pixel-scale tag,
	 * the first positive value becomes pixelsM. Values of 0.1 or less and text that doesn't parse
	 * are passed over. DONE is reached only once both tags are read, and after that nothing
	 * changes.
	 */
	private void displayAttributes(NamedNodeMap attributes, BufferedWriter bw) throws Exception {
		if (attributes!=null) {
			int count=attributes.getLength();
			for (int i=0; i<count; i++) {
				Node attribute=attributes.item(i);
				switch (mode) {
				case FINDTAGS:
					if (attribute.getNodeValue().equals(TAG_TIE_POINT)) mode=loadMode.FINDE;
					else if (attribute.getNodeValue().equals(TAG_PIXEL_SCALE)) mode=loadMode.FINDSCALE;
					break;
				case FINDE:
					double de=getDouble(attribute.getNodeValue());
					if (de>0.1) {
						baseE=de;
						mode=loadMode.FINDN;
					}
					break;
				case FINDN:
					double dn=getDouble(attribute.getNodeValue());
					if (dn>0.1) {
						baseN=dn;
						if (pixelsM!=0.0) mode=loadMode.DONE;
						else mode=loadMode.FINDTAGS;
					}
					break;
				case FINDSCALE:
					double dp=getDouble(attribute.getNodeValue());
					if (dp>0.0) {
						pixelsM=dp;
						if (baseE!=0.0) mode=loadMode.DONE;
						else mode=loadMode.FINDTAGS;
					}
					break;
				case DONE:
					break;
				}
				if (bw!=null) bw.write(" "+attribute.getNodeName()+"="+attribute.getNodeValue());
			}
		}
	}
	
	/**
	 * Any value that isn't a number, null included, gives 0.0, which the tag search treats as not
	 * found.
	 */
	private double getDouble(String value) {
		try {
			Double d=new Double(value);
			return d.doubleValue();
		}
		catch (Exception e) {
			return 0.0;
		}
	}

	//  Recursively walks the metadata tree, picking up GeoTIFF tags and optionally writing the tree out
	private void displayMetadataNode(Node node, int level, BufferedWriter bw) throws Exception {
		if (bw!=null) {
			indent(level, bw);    //  Print node name, then attributes
			bw.write("<"+node.getNodeName());
		}
		// Attributes are scanned even when nothing is written, because this is how the tags are
		// found.
		NamedNodeMap attributes=node.getAttributes();
		displayAttributes(attributes, bw);
		Node child=node.getFirstChild();
		if (child==null) {       //  Closing tag, then return to unwind
			String value=node.getNodeValue();
			if (bw!=null) {
				if ((value!=null) && (value.length()!=0)) bw.write(">"+value+"</"+node.getNodeName()+">\n");
				else bw.write("/>\n");
			}
			return;
		} 
		else if (bw!=null) bw.write(">\n");
		while (child!=null) {    //  'WALK' THE CHILDREN UNTIL FINDING RETURN FROM RECURSION, THEN UNWIND THE RECURSIONS
			displayMetadataNode(child, level+1, bw);
			child=child.getNextSibling();
		}
		if (bw!=null) {
			indent(level, bw);    //  Closing tag, then return to unwind
			bw.write("</"+node.getNodeName()+">\n");
		}
	}

	/**
	 * Walks every metadata format tree. With saveMetadata, the tree is also written to
	 * GeoTIFFattribs.xml, replacing any earlier file. Errors are only printed, so the coordinates
	 * may stay 0.0.
	 */
	private void dumpMetadata(IIOMetadata metadata, boolean saveMetadata) {
		BufferedWriter bw=null;
		String[] names=metadata.getMetadataFormatNames();
		try {
			if (saveMetadata) {
				File fl=new File(dvCore.codebase+"system/GeoTIFFattribs.xml");
				bw=new BufferedWriter(new FileWriter(fl));
				bw.write("Filename: "+fileName+"\n\n");
			}
			for (int i=0; i<names.length; i++) {
				if (saveMetadata) {
					indent(2, bw);
					bw.write("Format name: "+names[i]+"\n");
				}
				displayMetadataNode(metadata.getAsTree(names[i]), 3, bw);
			}
			if (saveMetadata) bw.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean validCoordinates() {
		// This also rejects the 0.0 left behind when the tags were not found.
		if (baseE<10000.0 || baseN<10000.0) return false;  //  no less than 10km
		return true;
	}
	
	private enum loadMode {
		FINDTAGS, FINDE, FINDN, FINDSCALE, DONE
	};
	
}
