/*
 * Presents a byte array as a JAI SeekableStream that reads from index 0 up to a caller-given
 * limit. setup() must run before any read: it installs the array and the limit and resets both the
 * cursor and the mark. streamPos is the single cursor shared by read, seek, skip and
 * getFilePointer.
 */
package com.interactivemesh.image;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

/**
 * SeekableStream that can be initialized with a byte array.
 */
final class TifArrayStream extends SeekableStream {

    private byte[] buffer = null;
    private int limit = -1;
    private long streamPos = 0L;


    void setup(byte[] buffer, int limit) {
        this.buffer = buffer;
        this.limit = limit;
        this.streamPos = 0L;

        // Resets the inherited mark position to the start of the new array, so a mark left from an
        // earlier array does not carry over.
        this.markPos = 0L; // for mark
    }
    
    
    void clear() {
        buffer = null;
    }

    @Override
    public final void close() throws IOException {

        clear();
        super.close();

        System.out.println("TifArrayStream close() called !");
    }


    public int available() throws IOException {
        // Returns limit - streamPos; with limit 100 after reading 30 bytes it gives 70. The int
        // cast holds because positions index an array.
        int remaining = this.limit - (int)this.streamPos;
        System.out.println("TifArrayStream available = " + remaining);
        return remaining;
    }


    public boolean canSeekBackwards() {
        return true;
    }

    
    public boolean markSupported() {
        return true;
    }
    
    
    public long getFilePointer() throws IOException {
        return streamPos;
    }


    public void seek(long pos) throws IOException {
        if ( pos < 0L )
            throw new IOException("pos < 0");
        // Valid targets run from 0 to limit - 1; a failing seek leaves streamPos unchanged.
        if ( pos >= this.limit )
            throw new IOException("(pos >= buffer.limit())");

       this.streamPos = pos;
    }


    public long skip(long n) throws IOException {

        System.out.println("TifArrayStream skip n = " + n);
        
        // Zero or negative counts return unchanged without moving the cursor. Larger counts are
        // capped at the bytes left: n 50 with 20 left advances 20 and returns 20.
        if ( n <= 0L )
            return n;

        long maxSkip = this.limit - this.streamPos;
        
        if ( n > maxSkip )
            n = maxSkip;

        this.streamPos += n;

        return n;
    }


    public int skipBytes(int n) throws IOException {
        
        System.out.println("TifArrayStream skipBytes n = " + n);
        
        return (int)skip( (long)n );
    }


    public int read() throws IOException
    {
        // Masking with 0xFF yields 0 to 255, which keeps -1 free to mean end of stream.
        if ( this.streamPos < this.limit )
            return ((int)(this.buffer[ ((int)(this.streamPos++)) ]) & 0xFF);
        else
            return -1;  // EOF
    }



    // len == 0 の場合は 0 を返す

    public int read(byte[] b, int off, int len) throws IOException {

        if ( b == null )
            throw new NullPointerException("b == null");
        if ( off < 0 || len < 0 || (off + len) > b.length )
            throw new IndexOutOfBoundsException(
                    "((off < 0) || (len < 0) || (off + len > b.length)) b.length/off/len=)" +
                            b.length + "/" + off + "/" + len);

        if ( len == 0 )
            return 0;

        if ( this.streamPos >= this.limit ) {
            System.out.println("TifArrayStream read len : EOF !!");
            return -1; // EOF
        }

        int pos = (int)this.streamPos;
        
        // len が残りの長さより大きい場合は残りの長さに切り詰める
        if ( len > (this.limit - pos) ) {
            System.out.println( "TifArrayStream read len : len > remaining len / rem = "
                    + len + " /  " + (this.limit - pos) );
            len = this.limit - pos;
        }

        int z = off + len;
        for (int i = off; i < z; ++i)
            b[i] = this.buffer[pos++];

        this.streamPos = pos;

        return len;
    }

}
