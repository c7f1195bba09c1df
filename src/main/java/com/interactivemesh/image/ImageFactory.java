package com.interactivemesh.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.media.j3d.NioImageBuffer;

/**
 * A helper class to handle images. This is a
 * wrapper class that delegates to an ImageFactoryImpl.
 */
public final class ImageFactory
{
    /**
     * The constructor creates a plain ImageFactoryImpl, not ImageFactoryJAIImpl, so TIFF reads go
     * through the base implementation.
     */
    private ImageFactoryImpl utilImpl = null;

    /**
     * Creates an instance of an ImageFactory which
     * uses ImageFactoryImpl.
     */

    public ImageFactory() {
        utilImpl = new ImageFactoryImpl();
    }

    /**
     * Releases the implementation's resources. Afterwards utilImpl is null, so any further call,
     * including a second close, throws NullPointerException.
     */
    public void close()
    {
        utilImpl.close();
        utilImpl = null;
    }

    /**
     * Reads an image from a URL and returns a BufferedImage for that URL.
     *
     * @param suffix the suffix of the image document
     * @param imageUrl the url to load the image
     * @see java.awt.image.BufferedImage
     * @throws IOException if something bad on reading
     */

    public BufferedImage readImage( final String suffix, final URL imageUrl ) throws IOException
    {
        return utilImpl.readImage( suffix, imageUrl );
    }


    /**
     * Returns the ImageComponent format code for a suffix.
     *
     * @param suffix file suffix of image
     * @return the constant ImageComponent of format for the suffix
     */
    public int getImageCompFormat( final String suffix )
    {
        return utilImpl.getImageCompFormat( suffix );
    }


    /**
     * Returns the buffered image type for a suffix.
     *
     * @param suffix the suffix of image type to get buffered type.
     * @return the buffered image type for the image format
     * @throws ImageException if any Error occurs.
     */
    public int getBImageType( final String suffix, final boolean checkForImageConversion ) throws ImageException
    {
        // checkForImageConversion is passed through unchanged; its effect is decided by
        // ImageFactoryImpl.
        return utilImpl.getBImageType( suffix, checkForImageConversion );
    }


    /**
     * Returns the ImageType for a suffix.
     *
     * @param suffix the suffix of image type to get the type.
     * @return the image type for the suffix
     * @throws ImageException if any Error occurs.
     */

    public NioImageBuffer.ImageType getNioImageType( final String suffix, final boolean checkForImageConversion ) throws ImageException
    {
        return utilImpl.getNioImageType( suffix, checkForImageConversion );
    }


    /**
     * Returns the ImageComponent format code for a buffered image type.
     *
     * @param bImage the buffered image to get image component format
     * @return the constant ImageComponent of format for the buffered image
     */

    public int getImageCompFormatFor( final BufferedImage bImage )
    {
        // Calling getImageCompFormatFor with a literal null does not compile, because both
        // overloads accept it; cast the null to pick one.
        return utilImpl.getImageCompFormatFor( bImage );
    }


    /**
     * Returns the ImageComponent format code for a NioImageBuffer image type.
     *
     * @param nioImageType the image type to get image component format
     * @return the constant ImageComponent of format for the image type
     */

    public int getImageCompFormatFor( final NioImageBuffer.ImageType nioImageType )
    {
        return utilImpl.getImageCompFormatFor( nioImageType );
    }


    /**
     * Return the texel format for an image component format.
     *
     * @param imgFormat imgComp format to get texel format
     * @return the Texel format for the ImageComponent format
     */

    public int getTexFormatForImageCompFormat( final int imgFormat )
    {
        return utilImpl.getTexFormatForImageCompFormat( imgFormat );
    }


    /**
     * Flip the BufferedImage on the Y axis.
     */
    public void flipImageY( final BufferedImage bImage )
    {
        // The flip works on the passed image itself; nothing is returned.
        utilImpl.flipImageY( bImage );
    }


    /**
     * Flip the BufferedImage on the X axis.
     */
    public void flipImageX( final BufferedImage bImage )
    {
        utilImpl.flipImageX( bImage );
    }


    /**
     * Create a new BufferedImage of the specified type with the passed in Image
     * drawn into it.
     *
     * @param imageTypeOut type of the output image
     * @param imageIn input buffered image
     * @return new buffered image of the specified type
     */

    public BufferedImage createBufferedImageOfType( final int imageTypeOut, final BufferedImage imageIn )
    {
        // The result is a new image; imageIn is only read from.
        return utilImpl.createBufferedImageOfType( imageTypeOut, imageIn );
    }

    /**
     * Create a new nioImageBuffer of the specified type with the passed in Image
     * drawn into it.
     *
     * @param imageTypeOut type of the output image
     * @param imageIn input buffered image
     * @return new NioImageBuffer of the specified type
     */

    public NioImageBuffer createImageBufferOfType( final NioImageBuffer.ImageType imageTypeOut, final BufferedImage imageIn )
    {
        return utilImpl.createImageBufferOfType( imageTypeOut, imageIn );
    }

}
