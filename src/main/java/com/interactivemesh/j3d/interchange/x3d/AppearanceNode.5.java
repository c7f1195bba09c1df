package com.interactivemesh.j3d.interchange.x3d;

import com.interactivemesh.image.ImageException;
import com.interactivemesh.image.ImageFactory;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.NioImageBuffer;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *	An X3D <i>Appearance</i> node.
 */
final class AppearanceNode
{
	private ImageFactory imageUtil = null;
	private XShapeImporterImpl shapeImporter = null;
	private Map<String, SceneGraphObject> namedSGOs = null;
	private SharedObjects sharedObj = null;

	/**
	 *	Creates an ImageComponent2D from the given URLs and metadata, or returns the shared one.
	 */
	private ImageComponent2D getImageComp2D(String urlsString,
											final MetaDataSet imageCompSet, final String errorOwner)
	{
		String defImageString = null;
		boolean isDefImageString = false;

		// Integer.MIN_VALUE means "not set". The image factory also returns it for an unknown
		// format name.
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

			// A USE entry returns the component already stored under its DEF name. It throws when
			// none exists or when the stored one is not a 2D component.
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
					// ImageType is interpreted according to ImageClass, so ImageClass must be read
					// first. Reversing the two lookups would parse a NIO type name as a
					// BufferedImage type.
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

			one = imageCompSet.getOne("ImageUrl");
			if (one != null)
			{
				String string = one.getString();
				if (string == null || string.length() <= 0)
					throw new X3dImportException("");
				urlsString = string;	// ImageUrl replaces the given URLs
			}
		}

		// This check comes after the metadata so that an ImageUrl entry can supply the only URL.
		// With no URL at all, the result is null.
		if (urlsString == null || urlsString.length() < 1)
			return null;

		ArrayList<URL> urlList = shapeImporter.getResourceUrlsFor(urlsString, "Image", errorOwner, false);

		boolean urlDone = false;
		BufferedImage image = null;
		NioImageBuffer nioBuffer = null;

		if (isReader)
		{
			// URLs are tried in order and the first successful read wins. IO and argument errors
			// are only printed before the next URL is tried.
			for (URL url : urlList)
			{
				ImageInputStream iis = null;
				try
				{
					iis = ImageIO.createImageInputStream(url.openStream());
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
			}
		}
		else
		{
			for (URL url : urlList)
			{
				try
				{
					String imagePath = url.toExternalForm();
					// lastIndexOf gives -1 when there is no dot, so the index is 0 and the suffix
					// lookup is skipped. A value above 1 needs a dot after the first character.
					// For example, "file:/t/a.png" gives the suffix "png". When the factory
					// returns null, ImageIO.read is the fallback.
					int suffixIndex = imagePath.lastIndexOf('.') + 1;
					if (suffixIndex > 1)
					{
						String suffix = imagePath.substring(suffixIndex);
						image = imageUtil.readImage(suffix, url);
					}
					if (image == null)
						image = ImageIO.read(url);
					// This is set even when ImageIO.read returns null for an unreadable format.
					// The null check below then rejects it, so the later URLs are not tried.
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

		// The flips run before the type conversion and apply to the decoded image.
		if (flipX)
			imageUtil.flipImageX(image);
		if (flipY)
			imageUtil.flipImageY(image);

		ImageComponent2D image2D = null;

		if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
		{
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

			// The format is derived from the final image only when metadata gave none. It
			// therefore reflects any ImageType conversion.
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

		image2D.setCapability(2);

		if (imageCompSet != null)
			shapeImporter.setNodeCompMetadataProps(image2D, imageCompSet);

		// Metadata is applied before the name is read, so a name from metadata wins. The DEF
		// string becomes the name only when none was set.
		String name = image2D.getName();

		if (name == null && isDefImageString)
		{
			name = defImageString;
			image2D.setName(defImageString);
		}

		if (name != null)
			namedSGOs.put(name, image2D);

		// Registering under DEF lets a later USE of the same name return this instance instead of
		// loading the image again.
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
		String defImageString = null;
		boolean isDefImageString = false;

		if (imageCompSet != null)
		{
			defImageString = imageCompSet.getDEF();
			isDefImageString = (defImageString != null && defImageString.length() > 0);

			// A USE entry returns the stored 3D component. A 2D component under the same DEF name
			// counts as not found.
			if (imageCompSet.isUsed())
			{
				ImageComponent image = null;
				if ((image = sharedObj.imageRefs.get(defImageString)) != null && image instanceof ImageComponent3D)
					return (ImageComponent3D )image;
				else
					throw new X3dImportException("Shared ImageComponent3D not found: USE = " + defImageString + " !");
			}
		}

		int texCt = 0;
		// No ImageComponent3D is built without at least one child node.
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
			// Children that are not texture elements are skipped. Textures that are not Texture2D
			// or have no image contribute nothing.
			if (texNodes.item(i) instanceof Element && isTextureElement((Element )texNodes.item(i)))
			{
				ImageComponent2D image2D = null;
				Element texElement = (Element )texNodes.item(i);
				Texture tex = createTexture(texElement);

				if (tex != null && tex instanceof Texture2D)
				{
					Texture2D tex2D = (Texture2D )tex;
					image2D = (ImageComponent2D )tex2D.getImage(0);

					if (image2D != null)
					{
						// The first texture that carries an image fixes the image class of the
						// whole stack, and only that class's list is created. Later images of the
						// other class are not collected.
						if (imageClass == null)
						{
							imageClass = image2D.getImageClass();
							if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
								imageList = new ArrayList<BufferedImage>(texCt);
							else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
								bufferList = new ArrayList<NioImageBuffer>(texCt);
						}

						// Format, byReference and yUp also come from that first image. The
						// metadata block after the loop can override them.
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

		// Metadata values are applied after the loop, so they override those taken from the first
		// image.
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
			// texCt is reused as the number of collected images. When none were collected, the
			// result is null.
			if ((texCt = imageList.size()) < 1)
				return null;

			RenderedImage[] rendImages = new RenderedImage[texCt];
			for (int i = 0; i < texCt; i++)
				rendImages[i] = imageList.get(i);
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

		image3D.setCapability(2);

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
}
