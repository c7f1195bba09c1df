/*
 * Decodes TIFF images through JAI's TIFF operation and passes every other suffix to the superclass
 * reader. For a TIFF, setupImageBuffer reports whether the data sits in a byte array or a buffer;
 * that data is wrapped in a reusable seekable stream of the matching kind and handed to
 * createTiff.
 */
package com.interactivemesh.image;

import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

/**
 * This implementation of ImageFactoryImpl uses JAI
 * to read TIFF images into BufferedImages.
 */
final class ImageFactoryJAIImpl extends ImageFactoryImpl
{
    /**
     * Each stream is created on the first TIFF read of its kind and reused later; close nulls them
     * so later reads create new ones.
     */
    private TifArrayStream tiffArrayStream   = null;
    private TifBufferStream tiffBufferStream = null;

    ImageFactoryJAIImpl() {}


    @Override
    void close()
    {
        super.close();

        // Superclass resources are closed first; an IOException while closing a stream is printed
        // and skips the steps after it.
        try {
            if ( tiffArrayStream != null ) tiffArrayStream.close();
            if ( tiffBufferStream != null ) tiffBufferStream.close();
            tiffArrayStream  = null;
            tiffBufferStream = null;
        } catch ( final IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an image by URL; TIFF images are decoded with JAI.
    */
    @Override
    BufferedImage readImage( final String suffix, final URL imageUrl ) throws IOException
    {
        // The comparison ignores case, so "TIF" or "Tiff" also take the JAI path; a null suffix
        // throws here.
        if ( suffix.equalsIgnoreCase( "tif" ) || suffix.equalsIgnoreCase( "tiff" ) ) {
            return readTifImage( imageUrl );

        } else {
            return super.readImage( suffix, imageUrl );
        }
    }


    private BufferedImage readTifImage( final URL imageUrl ) throws IOException
    {
        BufferedImage bImage = null;

        final ImageData idata = setupImageBuffer( imageUrl );

        // When setupImageBuffer reports neither array nor buffer data, no stream is used and null
        // is returned.
        if ( idata == ImageData.ARRAY ) {
            if ( tiffArrayStream == null ) tiffArrayStream = new TifArrayStream();
            tiffArrayStream.setup( currImageArray, currImageArrayLimit );
            bImage = createTiff( tiffArrayStream );
            tiffArrayStream.clear();

        } else if ( idata == ImageData.BUFFER ) {
            if ( tiffBufferStream == null ) tiffBufferStream = new TifBufferStream();
            tiffBufferStream.setup( currImageBuffer );
            bImage = createTiff( tiffBufferStream );
            tiffBufferStream.clear();
        }
        return bImage;
    }

    private BufferedImage createTiff( final SeekableStream tiffStream ) throws IOException
    {
        final Integer       page = null;
        final RenderingHints hints = null;

        final TIFFDecodeParam param = new TIFFDecodeParam();

        ParameterBlockJAI pb;

        RenderedOp renderedOp = null;

        pb = new ParameterBlockJAI( "TIFF", "rendered" );
        pb.setParameter( "stream", tiffStream );
        pb.setParameter( "param", param );
        pb.setParameter( "page", page );

        // The operation is created with null hints; getAsBufferedImage renders the decoded TIFF
        // into a BufferedImage.
        renderedOp = JAI.create( "TIFF", pb, hints );

        return renderedOp.getAsBufferedImage();
    }
}
