/*
 * Loads image resources from URLs into BufferedImages and converts them into the pixel layouts,
 * format codes and NIO buffers that Java 3D image components and textures take. readImage picks a
 * decoder by suffix. Both decoder paths first call setupImageBuffer, which reads the whole
 * resource into a shared direct ByteBuffer or a shared byte array, and then decode from that
 * field. Those buffers, the cached ImageIO readers and the stream wrappers are reused across reads
 * until close releases them, so calls on one instance must not overlap. The remaining methods
 * resolve type names, including the probed TYPE_COMPATIBLE types, and re-pack pixels, with a fast
 * path for interleaved byte rasters and a general per-pixel ARGB path.
 */
package com.interactivemesh.image;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.NioImageBuffer;
import javax.media.j3d.Texture;

/**
 * Instances keep reusable read buffers, cached ImageIO readers and lazily created stream wrappers,
 * so repeated reads avoid reallocation; each read replaces the shared buffer contents.
 */
class ImageFactoryImpl {
    /**
     * Opaque BufferedImage type returned for the name TYPE_COMPATIBLE; the static initializer sets
     * it once to TYPE_INT_RGB, TYPE_3BYTE_BGR or TYPE_INT_BGR.
     */
    private static int compatibleImageType = -1;
    /**
     * Alpha-capable type returned for TYPE_COMPATIBLE_ALPHA; the static initializer sets it once
     * to TYPE_INT_ARGB or TYPE_4BYTE_ABGR.
     */
    private static int compatibleImageTypeAlpha = -1;

    static {
        /* image type opaque. */
        GraphicsConfiguration gc = GraphicsEnvironment
            .getLocalGraphicsEnvironment()
            .getDefaultScreenDevice()
            .getDefaultConfiguration();

        // Probes the default screen configuration with a tiny 16x16 image, and only its type is
        // kept. This needs a screen device: GraphicsEnvironment throws HeadlessException from
        // getDefaultScreenDevice in headless mode, and that fails class initialization.
        BufferedImage compatibleImage = gc.createCompatibleImage(16, 16);
        compatibleImageType = compatibleImage.getType();

        // Only types that the conversion methods and getNioImageType can map are kept. Any other
        // result, such as TYPE_CUSTOM, falls back to TYPE_INT_RGB, so the field always holds a
        // supported type after class init.
        if (compatibleImageType == BufferedImage.TYPE_INT_RGB ||
            compatibleImageType == BufferedImage.TYPE_3BYTE_BGR ||
            compatibleImageType == BufferedImage.TYPE_INT_BGR) {
            /* ok */
        } else {
            /* default to TYPE_INT_RGB */
            compatibleImageType = BufferedImage.TYPE_INT_RGB;
        }


        /* image type with alpha. */
        compatibleImage = gc.createCompatibleImage(16, 16, Transparency.TRANSLUCENT);
        // TRANSLUCENT asks the configuration for an image with per-pixel alpha.
        compatibleImageTypeAlpha = compatibleImage.getType();


        // Same rule as for the opaque type: anything outside the two alpha layouts the converters
        // handle becomes TYPE_INT_ARGB.
        if (compatibleImageTypeAlpha == BufferedImage.TYPE_INT_ARGB ||
            compatibleImageTypeAlpha == BufferedImage.TYPE_4BYTE_ABGR) {
            /* ok */
        } else {
            /* default to TYPE_INT_ARGB */
            compatibleImageTypeAlpha = BufferedImage.TYPE_INT_ARGB;
        }
    }

    /**
     * Bytes of the last resource read through the URL path. Only the first currImageArrayLimit
     * bytes are valid; the rest is spare capacity or leftovers from an earlier, longer resource.
     */
    byte[] currImageArray = null;
    /**
     * Count of valid bytes in currImageArray, set by readFullyArray; it stays -1 until the first
     * array read.
     */
    int currImageArrayLimit = -1;
    /**
     * Set by setupImageBuffer to the buffer from the last direct file read. It is the same object
     * as dImageBuffer, so the next direct read overwrites its content.
     */
    ByteBuffer currImageBuffer = null;
    /**
     * Reusable direct buffer filled by readFullyDirect, which replaces it with a larger one when a
     * file does not fit.
     */
    private ByteBuffer dImageBuffer = null;

    /**
     * 1 MiB: the minimum first allocation on both read paths and the step by which they grow.
     */
    private int initCap = 1024 * 1024;

    /**
     * Wrapper over the shared byte array for ImageIO, created on first use and re-pointed at the
     * current data for each read.
     */
    private ImageIOInputStreamArray imageIOStreamArr = null;
    /**
     * Wrapper over the shared direct buffer for ImageIO, created on first use like the array
     * wrapper.
     */
    private ImageIOInputStreamBuffer imageIOStreamBuf = null;
    /**
     * Cached reader and its default read parameters per suffix, keyed by the suffix string exactly
     * as passed, so "jpg" and "JPG" get separate entries.
     */
    private HashMap<String, ImageReader> imageIOReaderMap = null;
    private HashMap<String, ImageReadParam> imageIOReadParamMap = null;

    /**
     * Created on the first TGA read and reused afterwards.
     */
    private TgaImageReader tgaImageReader = null;


    /**
     * Constructor.
     */
    ImageFactoryImpl() {
        // Both maps are created here and never replaced, so close and readImageIO use them without
        // null checks.
        this.imageIOReaderMap = new HashMap<String, ImageReader>(4);
        this.imageIOReadParamMap = new HashMap<String, ImageReadParam>(4);
    }


    /**
     * Disposes resources.
     */
    void close() {
        // Each cached reader is disposed before the maps are cleared. The parameter map is always
        // filled together with the reader map, so clearing both under this check leaves no stale
        // entries.
        if (!this.imageIOReaderMap.isEmpty()) {
            Collection<ImageReader> readers = this.imageIOReaderMap.values();

            for (Iterator<ImageReader> it = readers.iterator(); it.hasNext();) {
                ImageReader reader = it.next();
                reader.dispose();
            }

            this.imageIOReaderMap.clear();
            this.imageIOReadParamMap.clear();
        }

        // Dropping the references lets the buffers be reclaimed. The instance stays usable because
        // every buffer, wrapper and reader is recreated lazily on the next read.
        this.currImageArray = null;
        this.currImageBuffer = null;
        this.dImageBuffer = null;
        this.imageIOStreamArr = null;
        this.imageIOStreamBuf = null;
        this.tgaImageReader = null;
    }


    /**
     * Reads an image from the URL. JPEG, PNG, GIF and BMP are read using
     * javax.imageio.ImageReader, TGA with the own TgaImageReader.
     * 
     * The suffix is not case sensitive: "jpg" or "JPG", "jpeg" or "JPEG"
     * are all valid.
     */
    BufferedImage readImage(String suffix, URL imageUrl) throws IOException {
        // The suffix selects the decoder. A suffix that matches no branch returns null without
        // opening the resource.
        BufferedImage bImage = null;

        // The byte order chosen per format is only handed to the stream wrapper that ImageIO reads
        // from.
        if (suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg")) {
            bImage = readImageIO(suffix, imageUrl, ByteOrder.BIG_ENDIAN);
        }
        else if (suffix.equalsIgnoreCase("png")) {
            bImage = readImageIO(suffix, imageUrl, ByteOrder.BIG_ENDIAN);
        }
        else if (suffix.equalsIgnoreCase("gif")) {
            // GIF is in Intel byte order.
            bImage = readImageIO(suffix, imageUrl, ByteOrder.LITTLE_ENDIAN);
        }
        else if (suffix.equalsIgnoreCase("bmp")) {
            // BMP is in Intel byte order.
            bImage = readImageIO(suffix, imageUrl, ByteOrder.LITTLE_ENDIAN);
        }
        else if (suffix.equalsIgnoreCase("tga")) {
            // TGA bypasses ImageIO, and readTgaImage sets its own little-endian order on the
            // buffer path.
            bImage = readTgaImage(imageUrl);
        }
        return bImage;
    }


    private BufferedImage readImageIO(String suffix,
                                      URL imageUrl,
                                      ByteOrder byteOrder)
        throws IOException {
        BufferedImage bImage = null;

        Iterator<ImageReader> readers;
        // The cached reader is tried first. On a miss, the first non-null reader ImageIO offers
        // for the format name is cached together with its default ImageReadParam, so later reads
        // of the same suffix reuse both.
        ImageReader imageReader = this.imageIOReaderMap.get(suffix);

        if (imageReader == null) {
            readers = ImageIO.getImageReadersByFormatName(suffix);

            while (readers.hasNext()) {
                imageReader = readers.next();
                if (imageReader != null) {
                    this.imageIOReaderMap.put(suffix, imageReader);
                    ImageReadParam readParam = imageReader.getDefaultReadParam();
                    this.imageIOReadParamMap.put(suffix, readParam);
                    break;
                }
            }
        }


        // Fills currImageBuffer (BUFFER) or currImageArray (ARRAY). For NONE neither branch runs
        // and null is returned.
        ImageData idata = setupImageBuffer(imageUrl);

        if (idata == ImageData.ARRAY) {
            if (this.imageIOStreamArr == null) {
                this.imageIOStreamArr = new ImageIOInputStreamArray();
            }
            // The wrapper is bounded by currImageArrayLimit rather than the array length, so the
            // decoder never sees leftover bytes from earlier reads.
            this.imageIOStreamArr.setup(this.currImageArray, this.currImageArrayLimit, byteOrder);

            // seekForwardOnly and ignoreMetadata are both true: the decoder may discard data it
            // has passed and skips metadata, which is enough for decoding image 0.
            imageReader.setInput(this.imageIOStreamArr, true, true);
            bImage = imageReader.read(0, this.imageIOReadParamMap.get(suffix));
            // The wrapper is cleared once image 0 is decoded, before the shared array is refilled
            // by a later call.
            this.imageIOStreamArr.clear();
        }
        else if (idata == ImageData.BUFFER) {
            if (this.imageIOStreamBuf == null) {
                this.imageIOStreamBuf = new ImageIOInputStreamBuffer();
            }
            // Same sequence as the array branch, over the direct buffer from the file path.
            this.imageIOStreamBuf.setup(this.currImageBuffer, byteOrder);

            imageReader.setInput(this.imageIOStreamBuf, true, true);
            bImage = imageReader.read(0, this.imageIOReadParamMap.get(suffix));
            this.imageIOStreamBuf.clear();
        }

        return bImage;
    }


    private BufferedImage readTgaImage(URL imageUrl)
        throws IOException {
        BufferedImage bImage = null;

        // Uses the same shared fill as the ImageIO path, so a TGA file read directly arrives in
        // the direct buffer.
        ImageData idata = setupImageBuffer(imageUrl);

        if (idata == ImageData.ARRAY) {
            if (this.tgaImageReader == null) {
                this.tgaImageReader = new TgaImageReader();
            }
            // Passes the valid length with the array, because the array is usually larger than the
            // file.
            bImage = this.tgaImageReader.readTgaImage(this.currImageArray, this.currImageArrayLimit);
        }
        else if (idata == ImageData.BUFFER) {
            if (this.tgaImageReader == null) {
                this.tgaImageReader = new TgaImageReader();
            }
            // readFullyDirect leaves the buffer in native order. TGA data is read little-endian,
            // so the order is set here before decoding, and the next direct read resets it.
            this.currImageBuffer.order(ByteOrder.LITTLE_ENDIAN);
            bImage = this.tgaImageReader.readTgaImage(this.currImageBuffer);
        }

        return bImage;
    }


    /**
     * Result of setupImageBuffer: which shared field now holds the resource bytes, or NONE if
     * neither path produced any.
     */
    enum ImageData {
        ARRAY,
        BUFFER,
        NONE
    }


    /**
     * Reads the whole resource into one shared field and reports which one. Plain file URLs go
     * through a FileChannel into the direct buffer. Every other URL, and any file the direct path
     * cannot deliver, is read through URLConnection into the byte array.
     */
    final ImageData setupImageBuffer(URL imageUrl)
        throws IOException {
        /**
         * First check if we can read the file directly into a DirectByteBuffer.
         */
        try {
            // Only file-protocol URLs qualify, and a URL whose external form contains "jar:"
            // anywhere is kept off the direct path.
            if ("file".equalsIgnoreCase(imageUrl.getProtocol()) && imageUrl.toExternalForm().indexOf("jar:") < 0) {
                /* direct file access. */
                File file = new File(imageUrl.toURI());
                // A file that cannot be read skips the direct path and falls through to the
                // URLConnection attempt.
                if (file != null && file.canRead()) {
                    FileInputStream fInStream = new FileInputStream(file);
                    FileChannel fChannel = fInStream.getChannel();

                    if (fChannel != null && fChannel.isOpen()) {
                        // readFullyDirect closes the channel itself. It returns null for files
                        // under 2 bytes, and those also fall through to the array path, which
                        // reads the resource again.
                        ByteBuffer directBuffer = this.readFullyDirect(fChannel);

                        if (directBuffer != null) {
                            this.currImageBuffer = directBuffer;
                            return ImageData.BUFFER;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException and URISyntaxException are only printed, so the array path
            // still gets a try. Other IOExceptions from the channel read propagate to the caller.
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        /**
         * If we could not read into a DirectByteBuffer, try to read into a byte array.
         */
        try {
            URLConnection con = imageUrl.openConnection();
            InputStream inStream = con.getInputStream();

            if (inStream != null) {
                int limit;
                try {
                    // The finally closes the stream even when reading throws; readFullyArray also
                    // closes it on normal completion.
                    limit = this.readFullyArray(inStream);
                } finally {
                    inStream.close();
                }

                // A resource of zero bytes yields NONE rather than an empty ARRAY.
                if (limit > 0) {
                    return ImageData.ARRAY;
                }
            }

        } catch (IOException e) {
            // An IOException on the connection path is printed and turned into NONE, so readImage
            // returns null instead of throwing.
            e.printStackTrace();
        }

        return ImageData.NONE;
    }


    /*
     * Precondition: fChannel is open.
     */
    private ByteBuffer readFullyDirect(FileChannel fChannel)
        throws IOException {

        // First allocation is max(1 MiB, file size) plus 4096 spare bytes; for example, a
        // 10,000-byte file gets 1,048,576 + 4,096 = 1,052,672 bytes. Later calls keep the buffer
        // unless the file is larger than its capacity.
        if (this.dImageBuffer == null) {
            this.dImageBuffer = ByteBuffer.allocateDirect(
                                    Math.max(this.initCap, (int) fChannel.size())
                                    + 4096);
        } else {
            // The size is only a starting estimate; the read loop below still grows the buffer if
            // the channel delivers more.
            int sizeInBytes = (int)fChannel.size();
            if (sizeInBytes > this.dImageBuffer.capacity()) {
                // allocate a bit more than needed
                this.dImageBuffer = ByteBuffer.allocateDirect(sizeInBytes + 4096);
            }
        }

        // clear sets position 0 and limit to capacity, so a reused buffer is overwritten from its
        // start.
        this.dImageBuffer.order(ByteOrder.nativeOrder());
        this.dImageBuffer.clear();
        this.dImageBuffer.mark(); // mark position for rewind()

        boolean doRead = true;
        int numBytesRead;

        while (doRead) {
            // Each read appends at the buffer position. A return of -1 marks end of file and ends
            // the loop; a read of 0 bytes just loops again.
            numBytesRead = fChannel.read(this.dImageBuffer);
            if (numBytesRead < 0) {
                doRead = false;
            }
            else {
                // Growth keeps at least 1024 free bytes before the next read. Capacity rises by
                // initCap, and the old bytes 0..position are copied, which leaves the new buffer's
                // position right after them so reading continues where it stopped.
                if (this.dImageBuffer.position() + 1024 > this.dImageBuffer.capacity()) {
                    ByteBuffer oldBuffer = this.dImageBuffer;

                    int currPos = this.dImageBuffer.position();
                    int currCap = this.dImageBuffer.capacity();
                    int nextCap = currCap + this.initCap;

                    // The replacement is set to native order too, matching the order set on the
                    // buffer before the loop.
                    this.dImageBuffer = ByteBuffer.allocateDirect(nextCap).order(ByteOrder.nativeOrder());
                    this.dImageBuffer.clear();

                    // position(0) and limit(currPos) select exactly the bytes read so far for the
                    // bulk put.
                    oldBuffer.position(0);
                    oldBuffer.limit(currPos);
                    this.dImageBuffer.put(oldBuffer);
                }
                doRead = true;
            }

        }

        fChannel.close();

        // At least two bytes in the buffer?
        if (this.dImageBuffer.position() < 2) {
            return null;
        }

        // Flips by hand: the limit becomes the byte count and the position 0. For example, after
        // 10,000 bytes the limit is 10,000, so readers see exactly the file's bytes.
        this.dImageBuffer.limit(this.dImageBuffer.position());
        this.dImageBuffer.position(0);

        return this.dImageBuffer;
    }


    /*
     * Precondition: inStream is valid.
     */
    private int readFullyArray(InputStream inStream)
        throws IOException {

        int bytesRead;
        int size;

        // available() is only an estimate and is often 0 for URL streams, so 4096 spare bytes are
        // added. The first call allocates at least 1 MiB; later calls reuse the array unless the
        // estimate exceeds its length.
        size = inStream.available() + 4096;
        if (this.currImageArray == null) {
            size = Math.max(size, this.initCap);
            this.currImageArray = new byte[size];
        } else {
            if (size > this.currImageArray.length) {
                this.currImageArray = new byte[size];
            }
        }

        boolean doRead = true;
        int off = 0;
        int len = this.currImageArray.length;

        while (doRead) {
            // Reads into the free tail: off counts bytes stored so far, and len is the room left
            // after them.
            bytesRead = inStream.read(this.currImageArray, off, len);

            if (bytesRead < 0) {
                doRead = false;
            }
            else {
                off += bytesRead;

                // Same 1024-byte headroom rule as the direct path: the array grows by initCap and
                // only the first off bytes are copied. Because of this rule, len is at least 1024
                // before every read, so read is never asked for zero bytes.
                if (off + 1024 > this.currImageArray.length) {
                    // create new buffer
                    byte[] oldArray = this.currImageArray;
                    int currCapacity = this.currImageArray.length;
                    int newCapacity = currCapacity + this.initCap;
                    this.currImageArray = new byte[newCapacity];
                    // transfer old data
                    System.arraycopy(oldArray, 0, this.currImageArray, 0, off);
                }

                len = this.currImageArray.length - off;
                doRead = true;
            }
        }
        inStream.close();

        // Bytes beyond off may still hold data from an earlier, longer resource; this limit marks
        // where the current one ends. An empty stream gives 0.
        this.currImageArrayLimit = off;

        return this.currImageArrayLimit;
    }


    /**
     * Returns the value of the ImageComponent field with the given name,
     * or Integer.MIN_VALUE if there is none.
     */
    final int  getImageCompFormat(String name) {
        // Integer.MIN_VALUE stands for an unknown name. getField finds only public fields and
        // matches case exactly, as in "FORMAT_RGBA", and getInt(null) reads the static value.
        int imgf = Integer.MIN_VALUE;
        Class<?> cls = ImageComponent.class;
        try {
            Field f = cls.getField(name);
            imgf = f.getInt(null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        return imgf;
    }


    /**
     * Returns the BufferedImage type for the given type name.
     */
    final int getBImageType(String typeName, boolean checkForImageConversion)
        throws ImageException {

        // MIN_VALUE means not yet resolved. Only the two TYPE_COMPATIBLE names, matched ignoring
        // case, set the type before the reflective lookup.
        int type = Integer.MIN_VALUE;

        if (typeName.equalsIgnoreCase("TYPE_COMPATIBLE")) {
            /* internal compatible image type. */
            type = compatibleImageType;
        }
        else if (typeName.equalsIgnoreCase("TYPE_COMPATIBLE_ALPHA")) {
            /* internal compatible image type with alpha. */
            type = compatibleImageTypeAlpha;
        }

        if (type == Integer.MIN_VALUE) {
            /* use type specified by user. */
            Class<?> cls = java.awt.image.BufferedImage.class;
            try {
                // Other names must equal a public BufferedImage constant exactly, including case,
                // such as "TYPE_INT_ARGB". A miss is rethrown as ImageException.
                Field f = cls.getField(typeName);
                type = f.getInt(null);
            } catch (NoSuchFieldException e) {
                throw new ImageException("BufferedImage type failed!", e);
            } catch (IllegalAccessException e) {
                throw new ImageException("BufferedImage type failed!", e);
            }
        }

        // With checkForImageConversion set, only the five types createBufferedImageOfType can
        // build pass. For example, TYPE_BYTE_GRAY resolves but is rejected here. The compatible
        // types always pass, because the static initializer limits them to this set.
        if (checkForImageConversion &&
            type != BufferedImage.TYPE_INT_RGB && type != BufferedImage.TYPE_INT_ARGB &&
            type != BufferedImage.TYPE_3BYTE_BGR && type != BufferedImage.TYPE_4BYTE_ABGR &&
            type != BufferedImage.TYPE_INT_BGR) {
            throw new ImageException("ImageClass BUFFERED_IMAGE: " + "illegal ImageType = " + type + " !!");
        }

        return type;
    }


    /**
     * Returns the NioImageBuffer image type for the given type name.
     */
    final NioImageBuffer.ImageType getNioImageType(String typeName, boolean checkForImageConversion)
        throws ImageException {

        NioImageBuffer.ImageType  nioImageType = null;
        int                       bType = Integer.MIN_VALUE;


        // Compatible names map the probed BufferedImage type to the NioImageBuffer constant with
        // the same layout. Since the static initializer keeps only these types, nioImageType is
        // always set in both branches.
        if (typeName.equalsIgnoreCase("TYPE_COMPATIBLE")) {
            /* internal compatible image type. */
            bType = compatibleImageType;
            if (bType == BufferedImage.TYPE_INT_RGB) {
                nioImageType = NioImageBuffer.ImageType.TYPE_INT_RGB;
            }
            else if (bType == BufferedImage.TYPE_INT_BGR) {
                nioImageType = NioImageBuffer.ImageType.TYPE_INT_BGR;
            }
            else if (bType == BufferedImage.TYPE_3BYTE_BGR) {
                nioImageType = NioImageBuffer.ImageType.TYPE_3BYTE_BGR;
            }
        }
        else if (typeName.equalsIgnoreCase("TYPE_COMPATIBLE_ALPHA")) {
            /* internal compatible image type with alpha. */
            bType = compatibleImageTypeAlpha;
            if (bType == BufferedImage.TYPE_INT_ARGB) {
                nioImageType = NioImageBuffer.ImageType.TYPE_INT_ARGB;
            }
            else if (bType == BufferedImage.TYPE_4BYTE_ABGR) {
                nioImageType = NioImageBuffer.ImageType.TYPE_4BYTE_ABGR;
            }
        }

        /* use type specified by user. */
        try {
            if (nioImageType == null) {
                // Any other name goes through Enum.valueOf, which needs the exact constant name;
                // an unknown name becomes an ImageException.
                nioImageType = NioImageBuffer.ImageType.valueOf(typeName);
            }
        } catch (IllegalArgumentException e) {
            throw new ImageException(("\nNIO_IMAGE_BUFFER: " + "illegal type = " + typeName + " !"), e);
        }


        // The conversion check allows the seven types createImageBufferOfType handles: the
        // BufferedImage set plus TYPE_3BYTE_RGB and TYPE_4BYTE_RGBA.
        if (checkForImageConversion &&
            nioImageType != NioImageBuffer.ImageType.TYPE_INT_RGB && nioImageType != NioImageBuffer.ImageType.TYPE_INT_BGR &&
            nioImageType != NioImageBuffer.ImageType.TYPE_INT_ARGB && nioImageType != NioImageBuffer.ImageType.TYPE_3BYTE_BGR &&
            nioImageType != NioImageBuffer.ImageType.TYPE_3BYTE_RGB && nioImageType != NioImageBuffer.ImageType.TYPE_4BYTE_ABGR &&
            nioImageType != NioImageBuffer.ImageType.TYPE_4BYTE_RGBA) {
            throw new ImageException("NIO_IMAGE_BUFFER: " + "illegal ImageType = " + typeName + " !!");
        }

        return nioImageType;
    }


    /**
     * The Image Component Format defines the number of color and alpha channels.
     */
    final int getImageCompFormatFor(BufferedImage bImage) {
        final int imgType = bImage.getType();
        final ColorModel colorModel = bImage.getColorModel();
        final int cmNumCompsIn = colorModel.getNumComponents();
        final int cmPixelSizeIn = colorModel.getPixelSize();

        // TYPE_CUSTOM carries no layout in its type code, so the format comes from the color space
        // and component count. Combinations not listed keep the RGBA default.
        if (imgType == BufferedImage.TYPE_CUSTOM) {
            ColorSpace colorSpace = colorModel.getColorSpace();
            final int csType = colorSpace.getType();

            /** @todo 16 bits per component */
            int imageCompFormat = ImageComponent.FORMAT_RGBA;
            if (csType == ColorSpace.TYPE_RGB) {
                if (cmNumCompsIn == 3) {
                    imageCompFormat = ImageComponent.FORMAT_RGB;
                }
                else if (cmNumCompsIn == 4) {
                    imageCompFormat = ImageComponent.FORMAT_RGBA;
                }
            }
            else if (csType == ColorSpace.TYPE_GRAY) {
                if (cmNumCompsIn == 2) {
                    // Pixel size is the total bits per pixel. For example, 8-bit gray plus 8-bit
                    // alpha gives 16 and LUM8_ALPHA8, while 4+4 bits gives 8 and LUM4_ALPHA4.
                    if (cmPixelSizeIn > 8) {
                        imageCompFormat = ImageComponent.FORMAT_LUM8_ALPHA8;
                    }
                    else {
                        imageCompFormat = ImageComponent.FORMAT_LUM4_ALPHA4;
                    }
                }
                else {
                    // Gray with any component count other than two, including plain single-channel
                    // gray, maps to one 8-bit channel.
                    imageCompFormat = ImageComponent.FORMAT_CHANNEL8;
                }
            }
            
            return imageCompFormat;
        }
        else if (imgType == BufferedImage.TYPE_3BYTE_BGR || imgType == BufferedImage.TYPE_INT_BGR ||
                 imgType == BufferedImage.TYPE_INT_RGB || imgType == BufferedImage.TYPE_USHORT_555_RGB ||
                 imgType == BufferedImage.TYPE_USHORT_565_RGB) {
            // The packed 16-bit USHORT_555 and USHORT_565 types also count as RGB, since the
            // format describes channels rather than bit depth.
            return ImageComponent.FORMAT_RGB;
        }
        else if (imgType == BufferedImage.TYPE_4BYTE_ABGR || imgType == BufferedImage.TYPE_4BYTE_ABGR_PRE ||
                 imgType == BufferedImage.TYPE_INT_ARGB || imgType == BufferedImage.TYPE_INT_ARGB_PRE) {
            return ImageComponent.FORMAT_RGBA;
        }
        else if (imgType == BufferedImage.TYPE_BYTE_GRAY || imgType == BufferedImage.TYPE_USHORT_GRAY) {
            // 16-bit gray is reported as a single 8-bit channel as well.
            return ImageComponent.FORMAT_CHANNEL8;
        }
        // Remaining predefined types, such as indexed or binary images, default to RGBA.
        return ImageComponent.FORMAT_RGBA;
    }


    /**
     * The Image Component Format defines the number of color and alpha channels.
     */
    final int getImageCompFormatFor(NioImageBuffer.ImageType nioImageType) {
        // Only the listed types have a format. Any other type yields Integer.MIN_VALUE, the same
        // "unknown" value the name lookups use.
        switch (nioImageType) {
            case TYPE_3BYTE_BGR:
            case TYPE_3BYTE_RGB:
            case TYPE_INT_BGR:
            case TYPE_INT_RGB:
                return ImageComponent.FORMAT_RGB;

            case TYPE_4BYTE_ABGR:
            case TYPE_4BYTE_RGBA:
            case TYPE_INT_ARGB:
                return ImageComponent.FORMAT_RGBA;

            case TYPE_BYTE_GRAY:
                return ImageComponent.FORMAT_CHANNEL8;

            default:
                return Integer.MIN_VALUE;
        }
    }


    /**
     * The Texture Format defines the number of color and alpha channels.
     * ImageComponent.FORMAT_RGB   corresponds to Texture.RGB,
     * ImageComponent.FORMAT_RGBA  corresponds to Texture.RGBA.
     */
    final int getTexFormatForImageCompFormat(int imgFormat) {
        // FORMAT_RGB and FORMAT_RGBA are checked first. The chain below maps sized variants by
        // whether they carry alpha, so RGB5_A1 gives RGBA and R3_G3_B2 gives RGB. Unknown formats
        // give Integer.MIN_VALUE.
        if (imgFormat == ImageComponent.FORMAT_RGB) {
            return Texture.RGB;
        }

        if (imgFormat == ImageComponent.FORMAT_RGBA) {
            return Texture.RGBA;
        }

        if (imgFormat == ImageComponent.FORMAT_RGB8) {
            return Texture.RGB;
        } else if (imgFormat == ImageComponent.FORMAT_RGBA4) {
            return Texture.RGBA;
        } else if (imgFormat == ImageComponent.FORMAT_RGBA8) {
            return Texture.RGBA;
        } else if (imgFormat == ImageComponent.FORMAT_RGB4) {
            return Texture.RGB;
        } else if (imgFormat == ImageComponent.FORMAT_RGB5) {
            return Texture.RGB;
        } else if (imgFormat == ImageComponent.FORMAT_RGB5_A1) {
            return Texture.RGBA;
        } else if (imgFormat == ImageComponent.FORMAT_R3_G3_B2) {
            return Texture.RGB;
        } else if (imgFormat == ImageComponent.FORMAT_LUM8_ALPHA8) {
            return Texture.LUMINANCE_ALPHA;
        } else if (imgFormat == ImageComponent.FORMAT_LUM4_ALPHA4) {
            return Texture.LUMINANCE_ALPHA;
        } else if (imgFormat == ImageComponent.FORMAT_CHANNEL8) {
            // A single channel becomes INTENSITY, so its one value feeds all four texture
            // components.
            return Texture.INTENSITY;
        }

        return Integer.MIN_VALUE;
    }


    /**
     * Flips the vertical origin of the image.
     */
    final void flipImageY(BufferedImage bImage) {
        WritableRaster wRaster = bImage.getRaster();

        // Two separate row buffers are needed so neither row is overwritten before it is written
        // back. getDataElements allocates them on the first pass and refills them afterwards.
        Object rowTop = null, rowBot = null;
        int width = bImage.getWidth();
        int height = bImage.getHeight();
        int hIndex = height - 1;
        // Swaps row i with row height-1-i across the top half. For example, height 5 gives z = 2,
        // which swaps rows 0/4 and 1/3 and leaves the middle row 2 in place. Working on raw data
        // elements makes this independent of the pixel type.
        int z = height / 2;

        for (int i = 0; i < z; i++) {
            rowTop = wRaster.getDataElements(0, i, width, 1, rowTop);
            rowBot = wRaster.getDataElements(0, hIndex - i, width, 1, rowBot);
            wRaster.setDataElements(0, i, width, 1, rowBot);
            wRaster.setDataElements(0, hIndex - i, width, 1, rowTop);
        }
    }


    /**
     * Flips the horizontal origin of the image.
     */
    final void flipImageX(BufferedImage bImage) {
        WritableRaster wRaster = bImage.getRaster();

        Object colLeft = null, colRight = null;
        int width = bImage.getWidth();
        int height = bImage.getHeight();
        int wIndex = width - 1;
        // Same scheme by columns, swapping full-height one-pixel strips; for example, width 4
        // swaps columns 0/3 and 1/2.
        int z = width / 2;

        for (int i = 0; i < z; i++) {
            colLeft = wRaster.getDataElements(i, 0, 1, height, colLeft);
            colRight = wRaster.getDataElements(wIndex - i, 0, 1, height, colRight);
            wRaster.setDataElements(i, 0, 1, height, colRight);
            wRaster.setDataElements(wIndex - i, 0, 1, height, colLeft);
        }
    }


    /**
     * Converts the type of the bufferedImage.
     * 
     * Note: ImageType is expected to be one of
     * - TYPE_INT_ARGB
     * - TYPE_INT_RGB
     * - TYPE_INT_BGR
     * - TYPE_3BYTE_BGR
     * - TYPE_4BYTE_ABGR
     */
    final BufferedImage createBufferedImageOfType(int imageTypeOut,
            BufferedImage imageIn) {

        // Int targets get a DirectColorModel over an int raster, and byte targets a
        // ComponentColorModel over an interleaved byte raster. Any other type throws before the
        // input is inspected.
        boolean   isTargetInt = false;

        if (imageTypeOut == BufferedImage.TYPE_INT_BGR  ||
            imageTypeOut == BufferedImage.TYPE_INT_RGB  ||
            imageTypeOut == BufferedImage.TYPE_INT_ARGB) {

            isTargetInt = true;
        }
        else if (imageTypeOut == BufferedImage.TYPE_3BYTE_BGR  ||
                 imageTypeOut == BufferedImage.TYPE_4BYTE_ABGR) {

            isTargetInt = false;
        }
        else {
            throw new IllegalArgumentException("Image type not supported = " + imageTypeOut + " !!");
        }

        ColorModel  colorModelIn = imageIn.getColorModel();
        ColorSpace  colorSpace = colorModelIn.getColorSpace();
        int         csTypeIn = colorSpace.getType();

        // The input must be RGB with exactly three color components, so a gray image fails here.
        // Alpha, if present, is the fourth component.
        if (csTypeIn  !=  ColorSpace.TYPE_RGB) {
            throw new IllegalStateException("ColorSpace is not of " + "TYPE_RGB ! It's = " + csTypeIn + " !");
        }

        int cmNumColCompsIn = colorModelIn.getNumColorComponents();
        int cmNumCompsIn = colorModelIn.getNumComponents();

        if (cmNumColCompsIn != 3) {
            throw new IllegalStateException("Number of color components != 3. " + "Num = " + cmNumColCompsIn + " !!");
        }


        Raster rasterIn = imageIn.getRaster();
        SampleModel sampleModelIn = rasterIn.getSampleModel();
        int         smDataTypeIn = sampleModelIn.getDataType();
        int[]       bandOffsets = (int[]) null;
        int[]       bankIndices = (int[]) null;
        int         maxBankIndex = 0;

        // Band offsets give the position of each color-model component within a pixel, in R, G,
        // B(, A) order. The largest bank index shows whether all bands share one data array, which
        // the fast copy path requires.
        if (sampleModelIn instanceof ComponentSampleModel) {
            ComponentSampleModel csm = (ComponentSampleModel) sampleModelIn;

            bandOffsets = csm.getBandOffsets();
            bankIndices = csm.getBankIndices();

            if (bankIndices != null && bankIndices.length > 0) {
                maxBankIndex = 0;
                for (int i : bankIndices) {
                    maxBankIndex = Math.max(maxBankIndex, i);
                }
            }
        }

        /*
         * First check to see if the BufferedImage is already in the right
         * format.
         */
        if (imageTypeOut == imageIn.getType()) {

            // Returns the input object itself, not a copy, when its type and storage already match
            // the target layout.
            if (smDataTypeIn == DataBuffer.TYPE_BYTE  &&
                colorModelIn instanceof ComponentColorModel  &&
                sampleModelIn instanceof PixelInterleavedSampleModel) {
                return imageIn;
            }
            else if (smDataTypeIn == DataBuffer.TYPE_INT  &&
                     colorModelIn instanceof DirectColorModel  &&
                     sampleModelIn instanceof SinglePixelPackedSampleModel) {
                return imageIn;
            }
        }

        ColorModel    colorModelOut = null;
        WritableRaster  wRasterOut = null;

        /**
         * The target color model and raster are created manually,
         * with data buffers of TYPE_BYTE or TYPE_INT.
         */
        if (isTargetInt) {

            /* TYPE_INT_ARGB or TYPE_INT_RGB or TYPE_INT_BGR  */

            if (imageTypeOut == BufferedImage.TYPE_INT_BGR) {
                // The masks place the channels in the int. INT_BGR puts red in the low byte and
                // INT_RGB puts it in bits 16-23. The 24-bit models have a zero alpha mask, so any
                // top byte is ignored.
                colorModelOut = new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                        24, 0x000000ff, 0x0000ff00, 0x00ff0000, 0x0, false, DataBuffer.TYPE_INT);
            }
            else if (imageTypeOut == BufferedImage.TYPE_INT_RGB) {
                colorModelOut = new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                        24, 0x00ff0000, 0x0000ff00, 0x000000ff, 0x0, false, DataBuffer.TYPE_INT);
            }
            else if (imageTypeOut == BufferedImage.TYPE_INT_ARGB) {
                colorModelOut = new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                        32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000, false, DataBuffer.TYPE_INT);
            }

            // The compatible raster has one int per pixel, width*height entries, which the copy
            // loops fill in row order.
            wRasterOut = ((DirectColorModel) colorModelOut).createCompatibleWritableRaster(imageIn.getWidth(), imageIn.getHeight());
        }
        else {

            /* TYPE_3BYTE_BGR and TYPE_4BYTE_ABGR */

            /** @todo 16 bit components per pixel */

            int         pixelStrideOut = 3;  // pixelStride == number of bytes
            int         scanlineStrideOut = 0;
            int[]       bandOffsetsOut = (int[]) null;

            if (imageTypeOut == BufferedImage.TYPE_3BYTE_BGR) {
                colorModelOut = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), 
                                                        false, 
                                                        false, 
                                                        Transparency.OPAQUE, 
                                                        DataBuffer.TYPE_BYTE);
                pixelStrideOut = 3;
                bandOffsetsOut = new int[3];

                // Offsets are indexed by color-model component (R, G, B): R at byte 2, G at 1, B
                // at 0, so each pixel is stored as B, G, R.
                bandOffsetsOut[0] = 2;
                bandOffsetsOut[1] = 1;
                bandOffsetsOut[2] = 0;
            }
            else if (imageTypeOut == BufferedImage.TYPE_4BYTE_ABGR) {
                colorModelOut = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                                        true, 
                                                        false,
                                                        Transparency.TRANSLUCENT, 
                                                        DataBuffer.TYPE_BYTE);
                pixelStrideOut = 4;
                bandOffsetsOut = new int[4];

                // R at 3, G at 2, B at 1 and alpha at 0 gives the memory order A, B, G, R.
                bandOffsetsOut[0] = 3;
                bandOffsetsOut[1] = 2;
                bandOffsetsOut[2] = 1;
                bandOffsetsOut[3] = 0;
            }

            // Rows have no padding; for example, width 100 in 4-byte ABGR gives 400 bytes per row.
            scanlineStrideOut = pixelStrideOut * imageIn.getWidth();

            PixelInterleavedSampleModel pism = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                                imageIn.getWidth(), imageIn.getHeight(),
                                pixelStrideOut,
                                scanlineStrideOut,
                                bandOffsetsOut);

            // The raster gets a newly allocated byte buffer shaped by the sample model, with its
            // origin at 0,0.
            wRasterOut = Raster.createWritableRaster(pism, new Point());
        }


        /**
         * Copy image data with common functions.
         */
        if (colorModelIn instanceof ComponentColorModel  &&
            sampleModelIn instanceof PixelInterleavedSampleModel  &&
            smDataTypeIn == DataBuffer.TYPE_BYTE  &&
            maxBankIndex == 0) {
            /* use faster methods for speed */

            DataBufferByte byteBuffer = null;
            byte[]         byteArray = null;


            // Fast path for interleaved single-bank byte input. k indexes the first byte of the
            // current pixel and steps by the component count, so the input is read as packed
            // pixels in row order while the output is filled index by index.
            if (isTargetInt) {
                /* TYPE_INT_BGR or TYPE_INT_RGB or TYPE_INT_ARGB */

                DataBufferInt intBuffer = (DataBufferInt) wRasterOut.getDataBuffer();
                int[]         intArray = intBuffer.getData();

                byteBuffer = (DataBufferByte) rasterIn.getDataBuffer();
                byteArray = byteBuffer.getData();

                // Source bytes are masked with 0xff before shifting because Java bytes are signed:
                // byte 0x80 is -128 and would otherwise fill the upper bits with ones.
                int offsetR = bandOffsets[0];
                int offsetG = bandOffsets[1];
                int offsetB = bandOffsets[2];
                int k = 0;

                if (imageTypeOut == BufferedImage.TYPE_INT_ARGB) {
                    if (cmNumCompsIn == 4) {
                        int offsetA = bandOffsets[3];
                        for (int i = 0, z = intArray.length; i < z; i++) {
                            // For example, an input pixel with A=0xff, R=0x30, G=0x20, B=0x10 at
                            // their offsets becomes 0xff302010.
                            intArray[i] = ((0xff & byteArray[k + offsetA]) << 24) | ((0xff & byteArray[k + offsetR]) << 16)
                                | ((0xff & byteArray[k + offsetG]) << 8) | (0xff & byteArray[k + offsetB]);
                            k += 4;
                        }
                    }
                    else {
                        for (int i = 0, z = intArray.length; i < z; i++) {
                            // Input without alpha gets opaque 0xff in the top byte.
                            intArray[i] = 0xff000000 | ((0xff & byteArray[k + offsetR]) << 16)
                                | ((0xff & byteArray[k + offsetG]) << 8) | (0xff & byteArray[k + offsetB]);
                            k += 3;
                        }
                    }
                }
                else {
                    /* TYPE_INT_BGR or TYPE_INT_RGB */

                    if (imageTypeOut == BufferedImage.TYPE_INT_BGR) {
                        // For INT_BGR, swapping the two offsets moves blue's byte to bits 16-23
                        // and red's to the low byte, matching the BGR masks, so both opaque int
                        // types share the loop below.
                        offsetR = bandOffsets[2];
                        offsetB = bandOffsets[0];
                    }

                    for (int i = 0, z = intArray.length; i < z; i++) {
                        intArray[i] = ((0xff & byteArray[k + offsetR]) << 16) | ((0xff & byteArray[k + offsetG]) << 8)
                                    | (0xff & byteArray[k + offsetB]);
                        // Stepping by cmNumCompsIn handles 3- and 4-component input alike; a
                        // fourth (alpha) byte is skipped.
                        k += cmNumCompsIn;
                    }
                }
            }
            else {
                /* TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR */

                DataBufferByte byteBufferOut = (DataBufferByte) wRasterOut.getDataBuffer();
                byte[]         byteArrayOut = byteBufferOut.getData();
                byteBuffer = (DataBufferByte) rasterIn.getDataBuffer();
                byteArray = byteBuffer.getData();

                int offsetR = bandOffsets[0];
                int offsetG = bandOffsets[1];
                int offsetB = bandOffsets[2];
                int i = 0, k = 0;
                // z counts output bytes, so each loop ends after width*height pixels.
                int z = byteArrayOut.length;

                if (imageTypeOut == BufferedImage.TYPE_3BYTE_BGR) {
                    while (i < z) {
                        // Writes in memory order B, G, R to match the output band offsets {2,1,0}.
                        byteArrayOut[i++] = byteArray[k + offsetB];
                        byteArrayOut[i++] = byteArray[k + offsetG];
                        byteArrayOut[i++] = byteArray[k + offsetR];
                        k += cmNumCompsIn;
                    }
                }
                else if (imageTypeOut == BufferedImage.TYPE_4BYTE_ABGR) {
                    /* select type */
                    if (cmNumCompsIn == 4) {
                        int offsetA = bandOffsets[3];
                        while (i < z) {
                            // Memory order A, B, G, R matches the output band offsets {3,2,1,0}.
                            byteArrayOut[i++] = byteArray[k + offsetA];
                            byteArrayOut[i++] = byteArray[k + offsetB];
                            byteArrayOut[i++] = byteArray[k + offsetG];
                            byteArrayOut[i++] = byteArray[k + offsetR];

                            k += 4;
                        }
                    }
                    else {
                        while (i < z) {
                            // Input without alpha gets alpha 0xff in every pixel.
                            byteArrayOut[i++] = (byte) 0xff;
                            byteArrayOut[i++] = byteArray[k + offsetB];
                            byteArrayOut[i++] = byteArray[k + offsetG];
                            byteArrayOut[i++] = byteArray[k + offsetR];

                            k += 3;
                        }
                    }
                }
            }
        }

        else {
            /* use general methods */
            int[]  argbArrayIn = (int[]) null;
            try {
                // Fallback for any other layout: each pixel goes through the input color model to
                // one default-sRGB ARGB int, and any exception from that is rethrown unchecked.
                argbArrayIn = getARGBs(imageIn.getWidth(), imageIn.getHeight(), colorModelIn, rasterIn);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            if (isTargetInt) {
                /* TYPE_INT_ARGB or TYPE_INT_RGB or TYPE_INT_BGR */
                DataBufferInt intBufferOut = (DataBufferInt) wRasterOut.getDataBuffer();
                int[]         intArrayOut = intBufferOut.getData();

                int argbInt = 0;
                int z, i;

                z = intArrayOut.length;

                if (imageTypeOut == BufferedImage.TYPE_INT_BGR) {
                    /* swap the R and B components */
                    for (i = 0; i < z; i++) {
                        // Keeps G in place and swaps the low and middle bytes: ARGB 0x80302010
                        // becomes 0x00102030, and the alpha byte is dropped.
                        argbInt = argbArrayIn[i];

                        /* R component */
                        intArrayOut[i] = ((argbInt & 0x00ff0000) >> 16) |
                                         /* G component */
                                         (argbInt & 0x0000ff00) |
                                         /* B component */
                                         ((argbInt & 0x000000ff) << 16);
                    }
                }
                else if (imageTypeOut == BufferedImage.TYPE_INT_RGB) {
                    for (i = 0; i < z; i++) {
                        // Copied unchanged; the 24-bit INT_RGB model ignores the alpha byte that
                        // getRGB puts on top.
                        intArrayOut[i] = argbArrayIn[i];
                    }
                }
                else if (imageTypeOut == BufferedImage.TYPE_INT_ARGB) {
                    if (cmNumCompsIn == 4) {
                        for (i = 0; i < z; i++) {
                            intArrayOut[i] = argbArrayIn[i];
                        }
                    }
                    else {
                        for (i = 0; i < z; i++) {
                            // Forces full alpha for input whose color model has no alpha
                            // component.
                            intArrayOut[i] = argbArrayIn[i] | 0xff000000;
                        }
                    }
                }
            }
            else {
                /* TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR */

                DataBufferByte byteBufferOut = (DataBufferByte) wRasterOut.getDataBuffer();
                byte[]         byteArrayOut = byteBufferOut.getData();
                int z = argbArrayIn.length;
                int k = 0;
                int argbInt = 0;

                if (imageTypeOut == BufferedImage.TYPE_3BYTE_BGR) {
                    for (int i = 0; i < z; ) {
                        // One ARGB int expands to three bytes B, G, R, so 0xff302010 gives 0x10,
                        // 0x20, 0x30.
                        argbInt = argbArrayIn[i];
                        /* B component */
                        byteArrayOut[k++] = (byte) (argbInt & 0x000000ff);
                        /* G component */
                        byteArrayOut[k++] = (byte) ((argbInt & 0x0000ff00) >> 8);
                        /* R component */
                        byteArrayOut[k++] = (byte) ((argbInt & 0x00ff0000) >> 16);
                        i++;
                    }
                }
                else if (imageTypeOut == BufferedImage.TYPE_4BYTE_ABGR) {
                    if (cmNumCompsIn == 4) {
                        for (int i = 0; i < z; ) {
                            // The alpha shift is signed, but the byte cast keeps only the low 8
                            // bits, so alpha 0x80 still gives byte 0x80.
                            argbInt = argbArrayIn[i];
                            /* A component */
                            byteArrayOut[k++] = (byte) ((argbInt & 0xff000000) >> 24);
                            /* B component */
                            byteArrayOut[k++] = (byte) (argbInt & 0x000000ff);
                            /* G component */
                            byteArrayOut[k++] = (byte) ((argbInt & 0x0000ff00) >> 8);
                            /* R component */
                            byteArrayOut[k++] = (byte) ((argbInt & 0x00ff0000) >> 16);
                            i++;
                        }
                    }
                    else {
                        for (int i = 0; i < z; ) {
                            argbInt = argbArrayIn[i];
                            /* A component */
                            byteArrayOut[k++] = (byte) 0xff;
                            /* B component */
                            byteArrayOut[k++] = (byte) (argbInt & 0x000000ff);
                            /* G component */
                            byteArrayOut[k++] = (byte) ((argbInt & 0x0000ff00) >> 8);
                            /* R component */
                            byteArrayOut[k++] = (byte) ((argbInt & 0x00ff0000) >> 16);
                            i++;
                        }
                    }
                }
            }
        }

        // The result wraps the freshly built raster with its color model; false marks colors as
        // not premultiplied, and null means no properties.
        return new BufferedImage(colorModelOut, wRasterOut, false, null);
    }


    /**
     * Converts the bufferedImage into a NioImageBuffer.
     * 
     * Note: ImageType is expected to be one of
     * - INT_ARGB
     * - INT_RGB
     * - INT_BGR
     * - 3BYTE_BGR
     * - 4BYTE_ABGR
     * - 4BYTE_RGBA
     * - 3BYTE_RGB
     */
    final NioImageBuffer  createImageBufferOfType(NioImageBuffer.ImageType imageTypeOut,
            BufferedImage imageIn) {

        // numCompsOut is bytes per pixel for byte targets and sizes their buffer; int targets
        // always use one int per pixel.
        boolean   isTargetInt = false;
        int       numCompsOut = 0;

        if (imageTypeOut == NioImageBuffer.ImageType.TYPE_INT_BGR  ||
            imageTypeOut == NioImageBuffer.ImageType.TYPE_INT_RGB) {
            isTargetInt = true;
            numCompsOut = 3;
        }
        else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_INT_ARGB) {
            isTargetInt = true;
            numCompsOut = 4;
        }
        else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_3BYTE_BGR  ||
                 imageTypeOut == NioImageBuffer.ImageType.TYPE_3BYTE_RGB) {
            isTargetInt = false;
            numCompsOut = 3;
        }
        else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_4BYTE_ABGR  ||
                 imageTypeOut == NioImageBuffer.ImageType.TYPE_4BYTE_RGBA) {
            isTargetInt = false;
            numCompsOut = 4;
        }
        else {
            throw new IllegalArgumentException("ImageType not supported = " + imageTypeOut + " !!");
        }

        ColorModel  colorModelIn = imageIn.getColorModel();
        ColorSpace  colorSpace = colorModelIn.getColorSpace();
        int         csTypeIn = colorSpace.getType();

        if (csTypeIn  !=  ColorSpace.TYPE_RGB) {
            throw new IllegalStateException("ColorSpace is not of "
                    + "TYPE_RGB ! It's = " + csTypeIn + " !");
        }

        int  cmNumColCompsIn = colorModelIn.getNumColorComponents();
        int  cmNumCompsIn = colorModelIn.getNumComponents();

        if (cmNumColCompsIn != 3) {
            throw new IllegalStateException("Number of color components != 3. "
                    + "Num = " + cmNumColCompsIn + " !!");
        }


        Raster rasterIn = imageIn.getRaster();
        SampleModel sampleModelIn = rasterIn.getSampleModel();
        int[] bandOffsets = (int[]) null;
        // Starts at -1 so input without a ComponentSampleModel can never meet the fast-path test
        // maxBankIndex == 0.
        int   maxBankIndex = -1;

        if (sampleModelIn instanceof ComponentSampleModel) {
            ComponentSampleModel  csm = (ComponentSampleModel) sampleModelIn;

            bandOffsets = csm.getBandOffsets();
            int[] bankIndices = csm.getBankIndices();

            if (bankIndices != null && bankIndices.length > 0) {
                maxBankIndex = 0;
                for (int i : bankIndices) {
                    maxBankIndex = Math.max(maxBankIndex, i);
                }
            }
        }

        NioImageBuffer nioBufferOut = null;

        /**
         * Copy image data with common functions.
         */
        if (colorModelIn instanceof ComponentColorModel  &&
            sampleModelIn instanceof PixelInterleavedSampleModel  &&
            sampleModelIn.getDataType() == DataBuffer.TYPE_BYTE  &&
            maxBankIndex == 0) {
            /* use faster methods for speed */

            IntBuffer intBufferOut = null;
            ByteBuffer byteBufferOut = null;
            int size = 0;

            if (isTargetInt) {
                // one int per pixel
                size = imageIn.getWidth() * imageIn.getHeight();
                // Direct, native-order storage; for example, 256x128 pixels need 32,768 ints, or
                // 131,072 bytes. The IntBuffer view writes each int in native byte order.
                intBufferOut = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asIntBuffer();

                DataBufferByte byteBuffer = (DataBufferByte) rasterIn.getDataBuffer();
                byte[]         byteArray = byteBuffer.getData();

                int offsetR = bandOffsets[0];
                int offsetG = bandOffsets[1];
                int offsetB = bandOffsets[2];
                int k = 0;

                if (imageTypeOut == NioImageBuffer.ImageType.TYPE_INT_ARGB) {
                    if (cmNumCompsIn == 4) {
                        int offsetA = bandOffsets[3];
                        for (int i = 0; i < size; i++) {
                            // Same packing and 0xff masking as createBufferedImageOfType, written
                            // sequentially with relative put.
                            intBufferOut.put(((0xff & byteArray[k + offsetA]) << 24) |
                                    ((0xff & byteArray[k + offsetR]) << 16) |
                                    ((0xff & byteArray[k + offsetG]) << 8) |
                                    (0xff & byteArray[k + offsetB]));
                            k += 4;
                        }
                    }
                    else {
                        for (int i = 0; i < size; i++) {
                            intBufferOut.put(0xff000000 | ((0xff & byteArray[k + offsetR]) << 16) |
                                    ((0xff & byteArray[k + offsetG]) << 8) |
                                    (0xff & byteArray[k + offsetB]));
                            k += 3;
                        }
                    }
                }
                else {
                    /* TYPE_INT_BGR or TYPE_INT_RGB */

                    if (imageTypeOut == NioImageBuffer.ImageType.TYPE_INT_BGR) {
                        // Swapping the offsets puts red in the low byte for INT_BGR, and the
                        // shared loop below then serves both opaque int types.
                        offsetR = bandOffsets[2];
                        offsetB = bandOffsets[0];
                    }

                    for (int i = 0; i < size; i++) {
                        intBufferOut.put(((0xff & byteArray[k + offsetR]) << 16) |
                                ((0xff & byteArray[k + offsetG]) << 8) |
                                (0xff & byteArray[k + offsetB]));
                        k += cmNumCompsIn;
                    }
                }

                // flip sets the limit to the ints written and the position to 0, so NioImageBuffer
                // reads the data from the start.
                intBufferOut.flip();


            }
            else {
                /* TYPE_3BYTE_BGR, TYPE_3BYTE_RGB, TYPE_4BYTE_ABGR or TYPE_4BYTE_RGBA */

                // pixelStride == number of bytes
                size = imageIn.getWidth() * imageIn.getHeight() * numCompsOut;

                /** @todo user-specified? */
                byteBufferOut = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());

                // Byte targets hold width*height*numCompsOut bytes. i counts output bytes and k
                // input bytes.
                DataBufferByte byteBufferIn = (DataBufferByte) rasterIn.getDataBuffer();
                byte[]         byteArrayIn = byteBufferIn.getData();

                int offsetR = bandOffsets[0];
                int offsetG = bandOffsets[1];
                int offsetB = bandOffsets[2];
                int i = 0, k = 0;

                if (imageTypeOut == NioImageBuffer.ImageType.TYPE_3BYTE_BGR) {
                    while (i < size) {
                        // Memory order B, G, R, taken from the input's R, G, B offsets.
                        byteBufferOut.put(byteArrayIn[k + offsetB]);
                        byteBufferOut.put(byteArrayIn[k + offsetG]);
                        byteBufferOut.put(byteArrayIn[k + offsetR]);
                        i += 3;
                        k += cmNumCompsIn;
                    }
                }

                // This is a separate if rather than else-if. After the BGR loop i already equals
                // size, and for a BGR target none of the branches below matches.
                if (imageTypeOut == NioImageBuffer.ImageType.TYPE_3BYTE_RGB) {
                    while (i < size) {
                        // Same source bytes as the BGR case, written R, G, B.
                        byteBufferOut.put(byteArrayIn[k + offsetR]);
                        byteBufferOut.put(byteArrayIn[k + offsetG]);
                        byteBufferOut.put(byteArrayIn[k + offsetB]);
                        i += 3;
                        k += cmNumCompsIn;
                    }
                }
                else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_4BYTE_ABGR) {
                    /* select type */
                    if (cmNumCompsIn == 4) {
                        int offsetA = bandOffsets[3];
                        while (i < size) {
                            // A, B, G, R order; for example, A=0x80, R=0x30, G=0x20, B=0x10 gives
                            // 0x80, 0x10, 0x20, 0x30.
                            byteBufferOut.put(byteArrayIn[k + offsetA]);
                            byteBufferOut.put(byteArrayIn[k + offsetB]);
                            byteBufferOut.put(byteArrayIn[k + offsetG]);
                            byteBufferOut.put(byteArrayIn[k + offsetR]);
                            i += 4;
                            k += 4;
                        }
                    }
                    else {
                        while (i < size) {
                            // (byte) -1 is 0xff, that is, full alpha.
                            byteBufferOut.put((byte) -1);
                            byteBufferOut.put(byteArrayIn[k + offsetB]);
                            byteBufferOut.put(byteArrayIn[k + offsetG]);
                            byteBufferOut.put(byteArrayIn[k + offsetR]);
                            i += 4;
                            k += 3;
                        }
                    }
                }
                else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_4BYTE_RGBA) {
                    /* select type */
                    if (cmNumCompsIn == 4) {
                        int offsetA = bandOffsets[3];
                        while (i < size) {
                            // RGBA puts alpha last, unlike ABGR.
                            byteBufferOut.put(byteArrayIn[k + offsetR]);
                            byteBufferOut.put(byteArrayIn[k + offsetG]);
                            byteBufferOut.put(byteArrayIn[k + offsetB]);
                            byteBufferOut.put(byteArrayIn[k + offsetA]);
                            i += 4;
                            k += 4;
                        }
                    }
                    else {
                        while (i < size) {
                            byteBufferOut.put(byteArrayIn[k + offsetR]);
                            byteBufferOut.put(byteArrayIn[k + offsetG]);
                            byteBufferOut.put(byteArrayIn[k + offsetB]);
                            byteBufferOut.put((byte) -1);
                            i += 4;
                            k += 3;
                        }
                    }
                }

                // Rewinds to 0 with the limit at the bytes written, ready for NioImageBuffer.
                byteBufferOut.flip();
            }

            // Passes whichever buffer this path filled; exactly one of the two is non-null.
            nioBufferOut = new NioImageBuffer(imageIn.getWidth(), imageIn.getHeight(), imageTypeOut, intBufferOut != null ? intBufferOut : byteBufferOut);
        }
        else {
            /* use general methods */

            int[] argbArrayIn = (int[]) null;
            try {
                // Same general fallback as createBufferedImageOfType: one default-sRGB ARGB int
                // per pixel in row order.
                argbArrayIn = getARGBs(imageIn.getWidth(), imageIn.getHeight(), colorModelIn, rasterIn);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            IntBuffer intBufferOut = null;
            ByteBuffer byteBufferOut = null;
            int size = 0;


            if (isTargetInt) {
                /* TYPE_INT_ARGB or TYPE_INT_RGB or TYPE_INT_BGR */
                // one int per pixel
                size = imageIn.getWidth() * imageIn.getHeight();
                // Same direct native-order int storage as the fast path, one int per pixel.
                intBufferOut = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asIntBuffer();

                int argbInt = 0;
                int i;

                if (imageTypeOut == NioImageBuffer.ImageType.TYPE_INT_BGR) {
                    /* swap the R and B components */
                    for (i = 0; i < size; i++) {
                        argbInt = argbArrayIn[i];

                        /* R component */
                        intBufferOut.put(((argbInt & 0x00ff0000) >> 16) |
                                /* G component */
                                (argbInt & 0x0000ff00) |
                                /* B component */
                                ((argbInt & 0x000000ff) << 16));
                    }
                }
                else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_INT_RGB) {
                    // Bulk copy of all width*height ARGB ints, with the alpha byte left as it is.
                    intBufferOut.put(argbArrayIn);
                }
                else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_INT_ARGB) {

                    if (cmNumCompsIn == 4) {
                        intBufferOut.put(argbArrayIn);
                    }
                    else {
                        for (i = 0; i < size; i++) {
                            // Forces full alpha for input whose color model has no alpha
                            // component.
                            intBufferOut.put(argbArrayIn[i] | 0xff000000);
                        }
                    }
                }

                intBufferOut.flip();
            }
            else {
                /* TYPE_3BYTE_BGR, TYPE_3BYTE_RGB, TYPE_4BYTE_ABGR or TYPE_4BYTE_RGBA */

                // pixelStride == number of bytes
                size = imageIn.getWidth() * imageIn.getHeight() * numCompsOut;

                byteBufferOut = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());

                int k = 0;
                int argbInt = 0;

                if (imageTypeOut == NioImageBuffer.ImageType.TYPE_3BYTE_BGR) {
                    for (int i = 0; i < size; ) {
                        // Here k indexes pixels and i output bytes, and each pixel yields
                        // numCompsOut bytes.
                        argbInt = argbArrayIn[k++];
                        /* B component */
                        byteBufferOut.put((byte) (argbInt & 0x000000ff));
                        /* G component */
                        byteBufferOut.put((byte) ((argbInt & 0x0000ff00) >> 8));
                        /* R component */
                        byteBufferOut.put((byte) ((argbInt & 0x00ff0000) >> 16));
                        i += 3;
                    }
                }

                // Separate if again; after a BGR target has been filled, none of the branches
                // below matches.
                if (imageTypeOut == NioImageBuffer.ImageType.TYPE_3BYTE_RGB) {
                    for (int i = 0; i < size; ) {
                        argbInt = argbArrayIn[k++];
                        /* R component */
                        byteBufferOut.put((byte) ((argbInt & 0x00ff0000) >> 16));
                        /* G component */
                        byteBufferOut.put((byte) ((argbInt & 0x0000ff00) >> 8));
                        /* B component */
                        byteBufferOut.put((byte) (argbInt & 0x000000ff));

                        i += 3;
                    }
                }
                else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_4BYTE_ABGR) {
                    if (cmNumCompsIn == 4) {
                        for (int i = 0; i < size; ) {
                            // For example, 0x80302010 gives bytes 0x80, 0x10, 0x20, 0x30; the byte
                            // cast keeps the low 8 bits of the signed alpha shift.
                            argbInt = argbArrayIn[k++];
                            /* A component */
                            byteBufferOut.put((byte) ((argbInt & 0xff000000) >> 24));
                            /* B component */
                            byteBufferOut.put((byte) (argbInt & 0x000000ff));
                            /* G component */
                            byteBufferOut.put((byte) ((argbInt & 0x0000ff00) >> 8));
                            /* R component */
                            byteBufferOut.put((byte) ((argbInt & 0x00ff0000) >> 16));
                            i += 4;
                        }
                    }
                    else {
                        for (int i = 0; i < size; ) {
                            argbInt = argbArrayIn[k++];
                            /* A component */
                            byteBufferOut.put((byte) -1);
                            /* B component */
                            byteBufferOut.put((byte) (argbInt & 0x000000ff));
                            /* G component */
                            byteBufferOut.put((byte) ((argbInt & 0x0000ff00) >> 8));
                            /* R component */
                            byteBufferOut.put((byte) ((argbInt & 0x00ff0000) >> 16));
                            i += 4;
                        }
                    }
                }
                else if (imageTypeOut == NioImageBuffer.ImageType.TYPE_4BYTE_RGBA) {
                    if (cmNumCompsIn == 4) {
                        for (int i = 0; i < size; ) {
                            // For example, 0x80302010 gives bytes 0x30, 0x20, 0x10, 0x80.
                            argbInt = argbArrayIn[k++];
                            /* R component */
                            byteBufferOut.put((byte) ((argbInt & 0x00ff0000) >> 16));
                            /* G component */
                            byteBufferOut.put((byte) ((argbInt & 0x0000ff00) >> 8));
                            /* B component */
                            byteBufferOut.put((byte) (argbInt & 0x000000ff));
                            /* A component */
                            byteBufferOut.put((byte) ((argbInt & 0xff000000) >> 24));
                            i += 4;
                        }
                    }
                    else {
                        for (int i = 0; i < size; ) {
                            argbInt = argbArrayIn[k++];
                            /* R component */
                            byteBufferOut.put((byte) ((argbInt & 0x00ff0000) >> 16));
                            /* G component */
                            byteBufferOut.put((byte) ((argbInt & 0x0000ff00) >> 8));
                            /* B component */
                            byteBufferOut.put((byte) (argbInt & 0x000000ff));
                            /* A component */
                            byteBufferOut.put((byte) 0xff);
                            i += 4;
                        }
                    }
                }

                // Rewinds to 0 with the limit at the bytes written.
                byteBufferOut.flip();
            }

            nioBufferOut = new NioImageBuffer(imageIn.getWidth(), imageIn.getHeight(), imageTypeOut, intBufferOut != null ? intBufferOut : byteBufferOut);
        }

        return nioBufferOut;
    }


    /**
     * Converts every pixel to a default-sRGB ARGB int in row-major order, so the index is y*w + x.
     * Pixels are fetched as raw data elements and decoded by the color model, which covers any
     * layout that model supports.
     */
    private int[] getARGBs(int w, int h, ColorModel colorModel, Raster raster) {
        Object  data;
        int     nbands = raster.getNumBands();
        int     dataType = raster.getDataBuffer().getDataType();

        // A one-pixel array of the buffer's primitive type, with one slot per band, is reused for
        // every pixel. Other data buffer types, such as TYPE_SHORT, throw
        // IllegalArgumentException.
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:

                data = new byte[nbands];
                break;

            case DataBuffer.TYPE_USHORT:

                data = new short[nbands];
                break;

            case DataBuffer.TYPE_INT:

                data = new int[nbands];
                break;

            case DataBuffer.TYPE_FLOAT:

                data = new float[nbands];
                break;

            case DataBuffer.TYPE_DOUBLE:

                data = new double[nbands];
                break;

            default:
                throw new IllegalArgumentException("Unknown data buffer type: " + dataType);
        }

        // w*h ints are allocated, and the loops read raster coordinates 0..w-1 by 0..h-1.
        int[]  argbArray = new int[w * h];
        int    k = 0;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // getDataElements refills the same array on each call and returns it, so there is
                // no per-pixel allocation.
                argbArray[k++] = colorModel.getRGB(raster.getDataElements(x, y, data));
            }
        }

        return argbArray;
    }
}
