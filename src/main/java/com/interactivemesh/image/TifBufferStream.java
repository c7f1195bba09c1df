/*
 * Presents a ByteBuffer as a JAI SeekableStream, using the buffer's own position as the file
 * pointer and its limit as end of stream, so every read, skip and seek moves that shared position.
 * Positions are absolute buffer indices, not offsets from where the position stood at setup().
 * setup() must supply the buffer before any other call, and clear() and close() drop it.
 */
package com.interactivemesh.image;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.nio.ByteBuffer;

final class TifBufferStream extends SeekableStream {

    private ByteBuffer buffer = null;

    void setup(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    void clear() {
        buffer = null;
    }


    public void close() throws IOException {

        clear();
        super.close();

        System.out.println("TIF close() called !");
    }


    public int available() throws IOException {
        int remaining = this.buffer.limit() - this.buffer.position();
        System.out.println("TifBufferStream available = " + remaining);
        return remaining;
    }
    
    
    // mark / reset は ByteBuffer#mark() / ByteBuffer#reset() を利用

    public synchronized void mark(int readLimit) {
        // readLimit has no effect here. A reset() without an earlier mark throws the buffer's
        // InvalidMarkException.
        this.buffer.mark();
    }

    public synchronized void reset() throws IOException {
        this.buffer.reset();
    }

    public boolean markSupported() {
        return true;
    }

    
    public boolean canSeekBackwards() {
        return true;
    }



    public long getFilePointer() throws IOException {
        return buffer.position();
    }


    public void seek(long pos) throws IOException {
        if ( pos < 0L )
            throw new IOException("pos < 0");
        // Valid targets run from 0 to limit - 1; a rejected seek leaves the position where it was.
        if ( pos >= this.buffer.limit() )
            throw new IOException("(pos >= buffer.limit())");

        this.buffer.position( (int)pos );
    }


    public long skip(long n) throws IOException {
        
        System.out.println("TifBufferStream skip n = " + n);
     
        if ( n <= 0L )
            return n;

        long maxSkip = this.buffer.limit() - this.buffer.position();
        
        if ( n > maxSkip )
            n = maxSkip;

        // After capping, n is at most the bytes remaining, which fits in an int, so the cast
        // cannot truncate. For example, n 50 with 20 left moves the position by 20.
        this.buffer.position( this.buffer.position() + (int)n );

        return n;
    }


    public int skipBytes(int n) throws IOException {
        
        System.out.println("TifBufferStream skipBytes n = " + n);
        
        return (int)skip( (long)n );
    }


    public final int read() throws IOException
    {
        // Masking keeps the result in 0 to 255 so that -1 can signal end of stream.
        if ( this.buffer.position() < this.buffer.limit() )
            return (this.buffer.get() & 0x000000FF );
        else
            return -1; // EOF
    }


    public final int read(byte[] b, int off, int len) throws IOException {

        if ( b == null )
            throw new NullPointerException("b == null");
        if ( off < 0 || len < 0 || (off + len) > b.length )
            throw new IndexOutOfBoundsException("((off < 0) || (len < 0) || (off + len > b.length))");

        if ( len == 0 )
            return 0;

        if ( this.buffer.position() >= this.buffer.limit() ) {
            System.out.println("TifBufferStream read len : EOF !!");
            return -1; // EOF
        }
        
        if ( len > this.buffer.remaining() ) {
            System.out.println( "TifBufferStream read len : len > remaining len / rem = "
                    + len + " /  " + this.buffer.remaining() );
            len = this.buffer.remaining();
        }

        // len has already been capped at remaining(), so the bulk get() cannot underflow; it
        // advances the position by len.
        this.buffer.get(b, off, len);

        return len;
    }

}
