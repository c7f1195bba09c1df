/*
 * Serves ImageIO reads from a caller-supplied byte array, of which only the first limit bytes
 * count as data. setup must run before any read: it installs the array, limit and byte order and
 * rewinds the position fields inherited from ImageInputStreamImpl. clear drops the array
 * reference, so a later setup can reuse the instance.
 */
package com.interactivemesh.image;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStreamImpl;

final class ImageIOInputStreamArray extends ImageInputStreamImpl
{
    private byte[] buffer = null;
    /**
     * Stays -1 until setup; length reports this value as the stream length.
     */
    private int limit = -1;

    private boolean doPrint = false;

    void setup( final byte[] buffer, final int limit, final ByteOrder byteOrder )
    {
        this.buffer = buffer;
        this.limit  = limit;
        setByteOrder( byteOrder );

        if ( doPrint ) System.out.println( "ImageIOInputStreamArray setup length = " + buffer.length
                                           + " / limit = " + limit );

        // Rewinding here keeps positions from a previous image from leaking into the next one.
        bitOffset   = 0;
        flushedPos = 0;
        streamPos  = 0;
    }

    void clear()
    {
        buffer = null;
    }

    public void close() throws IOException
    {
        clear();
        super.close();
    }

    public long length()
    {
        return limit;
    }

    /**
     * Reported as memory-cached because all data already sits in the array.
     */
    public boolean isCached()
    {
        return true;
    }

    public boolean isCachedMemory()
    {
        return true;
    }

    public boolean isCachedFile()
    {
        return false;
    }

    public int read() throws IOException
    {
        if ( doPrint ) System.out.println( "ImageIOInputStreamArray read() !" );

        bitOffset = 0;
        if ( streamPos < limit ) {
            // Masking with 0xff maps the signed byte to 0..255, so -1 only ever means end of
            // stream.
            return buffer[ (int) streamPos++ ] & 0xff;
        } else {
            return -1;
        }
    }

    public int read( final byte[] b, final int off, int len ) throws IOException
    {
        if ( doPrint ) System.out.println( "ImageIOInputStreamArray read(byte[] b, int off, int len) len = " + len );

        if ( b == null ) {
            throw new NullPointerException( "b == null" );
        }

        if ( ( off < 0 ) || ( len < 0 ) || ( off + len > b.length ) ) {
            throw new IndexOutOfBoundsException( "((off < 0) || (len < 0) || (off + len > b.length)) b.length/off/len=)" + b.length + "/" + off + "/" + len );
        }

        if ( len == 0 ) return 0;

        bitOffset = 0;
        if ( streamPos >= limit ) {
            return -1;
        }

        int pos = (int) streamPos;
        // Example: limit 100, position 90 and len 20 give len 10, filling b[off] to b[off+9] and
        // returning 10.
        if ( len > ( limit - pos ) ) len = limit - pos;
        int i;
        final int z = off + len;

        for ( i = off; i < z; i++ ) {
            b[ i ] = buffer[ pos++ ];
        }
        streamPos = pos;
        return len;
    }
}
