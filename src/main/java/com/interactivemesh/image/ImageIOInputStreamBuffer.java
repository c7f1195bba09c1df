package com.interactivemesh.image;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Stack;

import javax.imageio.IIOException;
import javax.imageio.stream.IIOByteBuffer;
import javax.imageio.stream.ImageInputStream;

/**
 * This class implements an image input stream backed by a java.nio.ByteBuffer.
 */
final class ImageIOInputStreamBuffer implements ImageInputStream {



    /**
     * Both stacks are always pushed together in mark() and popped together in reset(), so their
     * entries pair up by depth.
     */
    private Stack<Long> markByteStack = null;
    private Stack<Integer> markBitStack = null;
    private boolean isClosed = false;
    private ByteBuffer buffer = null;
    private int bufferSize = -1;
    private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    /**
     * Bits already consumed from the byte at the current position, 0 to 7. Every whole-byte read
     * and every seek resets it to 0.
     */
    private int bitOffset = 0;
    /**
     * Lowest position seek and reset may return to. Nothing is actually discarded.
     */
    private long flushedPos = 0L;
    /**
     * Trace output to System.out for every call. It is private and only ever false here.
     */
    private boolean doPrint = false;


    /**
     * Initialize the instance with a ByteBuffer and the byte order to apply to it.
     */
    void setup(ByteBuffer buffer, ByteOrder byteOrder) {
        this.buffer = buffer;
        // The order is set on the ByteBuffer itself, because its
        // getShort/getInt/getLong/getFloat/getDouble calls do the byte swapping. A later
        // setByteOrder changes the same buffer.
        buffer.order(byteOrder);
        this.byteOrder = byteOrder;
        // length() keeps reporting this count taken at setup, however far reading has moved since.
        // Stream positions are the ByteBuffer's own indices.
        bufferSize = buffer.remaining();
        // Marks, bit offset and flushed position are all reset here, so one instance can be set up
        // again for another buffer.
        markByteStack = new Stack<Long>();
        markBitStack = new Stack<Integer>();
        isClosed = false;
        bitOffset = 0;
        flushedPos = 0L;
    }


    /**
     * Clear the ByteBuffer reference.
     */
    void clear() {
        // After this, every method that touches the buffer throws NullPointerException until setup
        // is called again.
        buffer = null;
    }


    /**
     * Sets the byte order.
     */
    @Override
    public void setByteOrder(ByteOrder byteOrder) {
        if (doPrint) {
            System.out.println("ImageIOInputStream setByteOrder byteOrder = " + byteOrder);
        }
        this.byteOrder = byteOrder;
        buffer.order(byteOrder);
    }


    /**
     * Returns the byte order.
     */
    @Override
    public ByteOrder getByteOrder() {
        if (doPrint) {
            System.out.println("ImageIOInputStream getByteOrder() !");
        }
        return byteOrder;
    }


    /**
     * Reads a single byte and returns it as an unsigned value, or -1 at the end.
     */
    @Override
    public int read() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream read() !");
        }
        bitOffset = 0;

        if (buffer.position() < buffer.limit()) {
            // Masking turns a negative byte into 0 to 255, for example 0x80 reads as 128 instead
            // of -128. That keeps -1 free to mean end of buffer.
            return buffer.get() & 0xff;
        }
        return -1;
    }


    /**
     * Reads bytes.  Returns a signed 32 bit int.
     */
    @Override
    public int read(byte[] b) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream read(byte[] b) !");
        }
        return read(b, 0, b.length);
    }


    /**
     * Reads bytes into a byte array.  Returns a signed 32 bit int.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream read(byte[] b, int off, int len) len = " + len);
        }
        if (b == null) {
            throw new NullPointerException("b == null");
        }
        if ((off < 0) || (len < 0) || (off + len > b.length)) {
            throw new IndexOutOfBoundsException("((off < 0) || (len < 0) || (off + len > b.length)) b.length/off/len=)" + b.length + "/" + off + "/" + len);
        }
        if (len == 0) {
            return 0;
        }
        bitOffset = 0;

        if (buffer.position() >= buffer.limit()) {
            // Hit buffer end so return -1.
            return -1;
        }
        if (len > buffer.remaining()) {
            // Read only remaining bytes.
            len = buffer.remaining();
        }
        buffer.get(b, off, len);
        return len;
    }


    /**
     * Reads bytes into an IIOByteBuffer.  This method is atypical in that
     * the length should only normally be less than the buffer length at
     * the end of a buffer.
     */
    @Override
    public void readBytes(IIOByteBuffer buf, int len) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readBytes(IIOByteBuffer buf, int len) !");
        }
        bitOffset = 0;

        if (len < 0) {
            throw new IndexOutOfBoundsException("len < 0!");
        }
        if (buf == null) {
            throw new NullPointerException("buf == null!");
        }

        byte[] data = new byte[len];
        // The array has exactly len bytes, but the count read can be smaller near the end of the
        // buffer. It is stored as the length.
        len = read(data, 0, len);
        buf.setData(data);
        buf.setOffset(0);
        buf.setLength(len);
    }


    /**
     * Reads boolean.  Returns true if the byte read is not zero.
     */
    @Override
    public boolean readBoolean() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readBoolean() !");
        }
        int bool = readUnsignedByte();
        if (bool != 0) {
            return true;
        }
        return false;
    }


    /**
     * Reads byte.  Returns a signed 8 bit byte.
     */
    @Override
    public byte readByte() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readByte() !");
        }
        // Checking remaining first throws EOFException with the position unchanged. Without it,
        // ByteBuffer would throw BufferUnderflowException instead.
        if (buffer.remaining() < 1) {
            throw new EOFException("(buffer.remaining() < 1)");
        }
        bitOffset = 0;

        return buffer.get();
    }


    /**
     * Reads unsigned byte.  Returns a signed 32 bit int.
     */
    @Override
    public int readUnsignedByte() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readUnsignedByte() !");
        }
        if (buffer.remaining() < 1) {
            throw new EOFException("(buffer.remaining() < 1)");
        }
        bitOffset = 0;

        return buffer.get() & 0xff;
    }


    /**
     * Reads short.  Returns a signed 16 bit short.
     */
    @Override
    public short readShort() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readShort() !");
        }
        if (buffer.remaining() < 2) {
            throw new EOFException("(buffer.remaining() < 2)");
        }
        bitOffset = 0;
        return buffer.getShort();
    }


    /**
     * Reads unsigned short.  Returns a signed 32 bit int.
     */
    @Override
    public int readUnsignedShort() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readUnsignedShort() !");
        }
        if (buffer.remaining() < 2) {
            throw new EOFException("(buffer.remaining() < 2)");
        }
        bitOffset = 0;
        // getShort sign-extends, so the mask is needed: bytes FF FF give -1, then 65535.
        return buffer.getShort() & 0xffff;
    }


    /**
     * Reads char.
     */
    @Override
    public char readChar() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readChar() !");
        }
        if (buffer.remaining() < 2) {
            throw new EOFException("(buffer.remaining() < 2)");
        }
        bitOffset = 0;
        return buffer.getChar();
    }


    /**
     * Reads int.
     */
    @Override
    public int readInt() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readInt() !");
        }
        if (buffer.remaining() < 4) {
            throw new EOFException("(buffer.remaining() < 4)");
        }
        bitOffset = 0;
        return buffer.getInt();
    }


    /**
     * Reads unsigned int.
     */
    @Override
    public long readUnsignedInt() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readUnsignedInt() !");
        }
        if (buffer.remaining() < 4) {
            throw new EOFException("(buffer.remaining() < 4)");
        }
        bitOffset = 0;
        // The mask must be a long literal. An int mask would sign-extend again, for example
        // 0xFFFFFFFF gives 4294967295 only this way.
        return buffer.getInt() & 0xffffffffL;
    }


    /**
     * Reads long.
     */
    @Override
    public long readLong() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readLong() !");
        }
        if (buffer.remaining() < 8) {
            throw new EOFException("(buffer.remaining() < 8)");
        }
        bitOffset = 0;
        return buffer.getLong();
    }


    /**
     * Reads float.
     */
    @Override
    public float readFloat() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readFloat() !");
        }
        if (buffer.remaining() < 4) {
            throw new EOFException("(buffer.remaining() < 4)");
        }
        bitOffset = 0;
        return buffer.getFloat();
    }


    /**
     * Reads double.
     */
    @Override
    public double readDouble() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readDouble() !");
        }
        if (buffer.remaining() < 8) {
            throw new EOFException("(buffer.remaining() < 8)");
        }
        bitOffset = 0;
        return buffer.getDouble();
    }


    /**
     * Reads a line terminated by LF, CR or CRLF.
     */
    @Override
    public String readLine() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readLine() !");
        }
        StringBuffer input = new StringBuffer();
        int c = -1;
        boolean eol = false;

        while (!eol) {
            switch (c = read()) {
                case -1:
                case '\n':
                    eol = true;
                    break;
                case '\r':
                    eol = true;
                    long cur = getStreamPosition();
                    // A CR not followed by LF steps back, so the byte after the CR is left for the
                    // next read.
                    if ((read()) != '\n') {
                        seek(cur);
                    }
                    break;
                default:
                    // Each byte becomes the char with the same value, 0 to 255. No character
                    // decoding is applied.
                    input.append((char) c);
                    break;
            }
        }

        // Null only when the end comes before any character. An empty line between terminators
        // returns "".
        if ((c == -1) && (input.length() == 0)) {
            return null;
        }
        return input.toString();
    }


    /**
     * Reads a modified UTF-8 string.
     */
    @Override
    public String readUTF() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readUTF() !");
        }
        bitOffset = 0;
        ByteOrder oldByteOrder = getByteOrder();
        // DataInputStream.readUTF reads its two-byte length prefix through this stream's
        // readUnsignedShort. Forcing big-endian reads it correctly whatever the stream's order.
        // The old order is restored on both the success and failure paths.
        setByteOrder(ByteOrder.BIG_ENDIAN);
        String ret;
        try {
            ret = DataInputStream.readUTF(this);
        } catch (IOException e) {
            setByteOrder(oldByteOrder);
            throw e;
        }
        setByteOrder(oldByteOrder);
        return ret;
    }


    /**
     * Reads completely into a byte array.
     */
    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readFully(byte[] b, int off, int len) len = " + len);
        }
        // The off + len < 0 test catches int overflow. For example, off = 1 and len =
        // Integer.MAX_VALUE wrap to a negative sum that would pass the other bounds tests.
        if (((off < 0) || (len < 0) || (off + len > b.length)) || (off + len < 0)) {
            throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > b.length!");
        }
        if (len > buffer.remaining()) {
            // Fail before reading, so the position is unchanged.
            throw new EOFException("(len > buffer.remaining())");
        }
        bitOffset = 0;
        buffer.get(b, off, len);
    }


    /**
     * Reads completely into a byte array.
     */
    @Override
    public void readFully(byte[] b) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readFully(byte[] b) !");
        }
        readFully(b, 0, b.length);
    }


    /**
     * Reads completely into a short array.
     */
    @Override
    public void readFully(short[] s, int off, int len) throws IOException {
        if (((off < 0) || (len < 0) || (off + len > s.length)) || (off + len < 0)) {
            throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > s.length!");
        }
        if (doPrint) {
            System.out.println("ImageIOInputStream readFully(short[] s, int off, int len) len = " + len);
        }
        // Integer division counts only whole elements. With 5 bytes remaining at most 2 shorts
        // fit, and the odd byte stays unread.
        if (len > buffer.remaining() / 2) {
            // Fail before reading, so the position is unchanged.
            throw new EOFException("(len > buffer.remaining()/2)");
        }
        bitOffset = 0;

        for (int i = 0; i < len; i++) {
            s[off + i] = buffer.getShort();
        }
    }


    /**
     * Reads completely into a char array.
     */
    @Override
    public void readFully(char[] c, int off, int len) throws IOException {
        if (((off < 0) || (len < 0) || (off + len > c.length)) || (off + len < 0)) {
            throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > c.length!");
        }
        if (doPrint) {
            System.out.println("ImageIOInputStream readFully(char[] c, int off, int len) len = " + len);
        }
        if (len > buffer.remaining() / 2) {
            // Fail before reading, so the position is unchanged.
            throw new EOFException("(len > buffer.remaining()/2)");
        }
        bitOffset = 0;

        for (int i = 0; i < len; i++) {
            c[off + i] = buffer.getChar();
        }
    }


    /**
     * Reads completely into a int array.
     */
    @Override
    public void readFully(int[] i, int off, int len) throws IOException {
        if (((off < 0) || (len < 0) || (off + len > i.length)) || (off + len < 0)) {
            throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > i.length!");
        }
        if (doPrint) {
            System.out.println("ImageIOInputStream readFully(int[] i, int off, int len) len = " + len);
        }
        if (len > buffer.remaining() / 4) {
            // Fail before reading, so the position is unchanged.
            throw new EOFException("(len > buffer.remaining()/4)");
        }
        bitOffset = 0;

        for (int j = 0; j < len; j++) {
            i[off + j] = buffer.getInt();
        }
    }


    /**
     * Reads completely into a long array.
     */
    @Override
    public void readFully(long[] l, int off, int len) throws IOException {
        if (((off < 0) || (len < 0) || (off + len > l.length)) || (off + len < 0)) {
            throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > l.length!");
        }

        if (doPrint) {
            System.out.println("ImageIOInputStream readFully(long[] l, int off, int len) len = " + len);
        }
        if (len > buffer.remaining() / 8) {
            // Fail before reading, so the position is unchanged.
            throw new EOFException("(len > buffer.remaining()/8)");
        }
        bitOffset = 0;

        for (int i = 0; i < len; i++) {
            l[off + i] = buffer.getLong();
        }
    }


    /**
     * Reads completely into a float array.
     */
    @Override
    public void readFully(float[] f, int off, int len) throws IOException {
        if (((off < 0) || (len < 0) || (off + len > f.length)) || (off + len < 0)) {
            throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > f.length!");
        }
        if (doPrint) {
            System.out.println("ImageIOInputStream readFully(float[] f, int off, int len) len = " + len);
        }
        if (len > buffer.remaining() / 4) {
            // Fail before reading, so the position is unchanged.
            throw new EOFException("(len > buffer.remaining()/4)");
        }
        bitOffset = 0;

        for (int j = 0; j < len; j++) {
            f[off + j] = buffer.getFloat();
        }
    }


    /**
     * Reads completely into a double array.
     */
    @Override
    public void readFully(double[] d, int off, int len) throws IOException {
        if (((off < 0) || (len < 0) || (off + len > d.length)) || (off + len < 0)) {
            throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > d.length!");
        }
        if (doPrint) {
            System.out.println("ImageIOInputStream readFully(double[] d, int off, int len) len = " + len);
        }
        if (len > buffer.remaining() / 8) {
            // Fail before reading, so the position is unchanged.
            throw new EOFException("(len > buffer.remaining()/8)");
        }
        bitOffset = 0;

        for (int i = 0; i < len; i++) {
            d[off + i] = buffer.getDouble();
        }
    }


    /**
     * Returns the current byte position of the stream.
     */
    @Override
    public long getStreamPosition() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream getStreamPosition() = " + buffer.position());
        }
        return buffer.position();
    }


    /**
     * Returns the current bit offset as an integer between 0 and 7.
     */
    @Override
    public int getBitOffset() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream getBitOffset() !");
        }
        return bitOffset;
    }


    /**
     * Sets the bit offset to an integer between 0 and 7, inclusive.
     */
    @Override
    public void setBitOffset(int bitOffset) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream setBitOffset(int bitOffset) !");
        }
        if (bitOffset < 0 || bitOffset > 7) {
            throw new IllegalArgumentException("bitOffset must be betwwen 0 and 7!");
        }
        this.bitOffset = bitOffset;
    }


    /**
     * Reads a single bit and returns it as 0 or 1.
     */
    @Override
    public int readBit() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readBit() !");
        }
        // Read a bit.
        int newBitOffset = (bitOffset + 1) & 0x7;
        // newBitOffset is computed from the offset before this read, because read() and seek()
        // both reset bitOffset to 0. Assigning it must come last.
        int val = read();
        if (val == -1) {
            throw new EOFException();
        }
        if (newBitOffset != 0) {
            // Have only read a fraction of the byte, so seek
            // back by 1 because read() will have advanced
            // position.
            seek(getStreamPosition() - 1);
            // Shift bit so that only that bit is read.
            val >>= 8 - newBitOffset;
        }
        // Example: with bitOffset 0, newBitOffset is 1, val is shifted right by 7 and the top bit
        // is returned. With bitOffset 7 the lowest bit is returned and the position stays one byte
        // further on.
        bitOffset = newBitOffset;
        return val & 1;
    }


    /**
     * Reads numBits bits (0 to 64) and returns them right-aligned in a long.
     */
    @Override
    public long readBits(int numBits) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream readBits(int numBits) !");
        }
        if ((numBits < 0) || (numBits > 64)) {
            throw new IllegalArgumentException();
        }
        if (numBits == 0) {
            return 0L;
        }

        // Counting from the start of the current byte, whole bytes are read until numBits plus
        // bitOffset bits are covered.
        int bitsToRead = numBits;
        bitsToRead += bitOffset;
        // Example: bitOffset 3 and numBits 6 give bitsToRead 9, so two bytes are read. The new
        // offset is 9 & 7 = 1, and the position is moved back onto the second byte.
        int newBitOffset = (bitOffset + numBits) & 0x7;

        long accum = 0;
        while (bitsToRead > 0) {
            // Read a byte.
            int val = read();
            if (val == -1) {
                throw new EOFException();
            }
            // Accumulate bits.
            accum <<= 8;
            accum |= (long) val;

            bitsToRead -= 8;
        }

        if (newBitOffset != 0) {
            // Have only read a fraction of the last byte, so seek
            // back by 1 because read() will have advanced position.
            seek(getStreamPosition() - 1);
        }

        // Set after the loop and the seek, because both reset bitOffset to 0.
        bitOffset = newBitOffset;
        // Move back to lower order byte.
        accum >>>= -bitsToRead;
        // Zero out bits in higher order byte.
        long mask = -1L >>> 64 - numBits;
        accum &= mask;
        return accum;
    }


    /**
     * Returns buffer size.
     */
    @Override
    public long length() {
        if (doPrint) {
            System.out.println("ImageIOInputStream length() !");
        }
        return bufferSize;
    }


    /**
     * Skips 32 bit n amount of bytes.  Returns a signed 32 bit int.
     */
    @Override
    public int skipBytes(int n) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream skipBytes(int n) !");
        }
        long pos = getStreamPosition();
        // pos + n is computed as a long, so a large n cannot wrap. Because seek clamps to the
        // limit, the returned count is the distance actually moved, which can be less than n. A
        // negative n moves back, down to the flushed position.
        seek(pos + n);
        return (int) (getStreamPosition() - pos);
    }


    /**
     * Skips 64 bit n amount of bytes.
     */
    @Override
    public long skipBytes(long n) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream skipBytes(long n) !");
        }
        long pos = getStreamPosition();
        seek(pos + n);
        return getStreamPosition() - pos;
    }


    /**
     * Seeks a new position.
     */
    @Override
    public void seek(long pos) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream seek(long pos) pos = " + pos);
        }
        if (pos < flushedPos) {
            throw new IndexOutOfBoundsException("pos < flushedPos!");
        }
        // The buffer position must be an int. The method getStreamPosition()
        // will convert the int back to a long.
        int posInt = (int) Math.min(pos, (long) buffer.limit());
        buffer.position(posInt);
        bitOffset = 0;
    }


    /**
     * Pushes the current byte position and bit offset on the mark stacks.
     */
    @Override
    public void mark() {
        if (doPrint) {
            System.out.println("ImageIOInputStream mark() !");
        }
        // Neither getter throws here, and mark() may not declare IOException, so the catch only
        // satisfies the compiler.
        try {
            // Push on stack.
            markByteStack.push(new Long(getStreamPosition()));
            markBitStack.push(new Integer(getBitOffset()));
        } catch (IOException e) {
        }
    }


    /**
     * Resets position and bit offset to the last marked ones.
     */
    @Override
    public void reset() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream reset() !");
        }
        // reset() with no mark left is a no-op and leaves the position where it is.
        if (markByteStack.empty()) {
            // Don't touch position.
            return;
        }
        // Unbox.
        long pos = markByteStack.pop().longValue();
        if (pos < flushedPos) {
            throw new IIOException("Previous marked position has been discarded!");
        }
        // The seek has to come before setBitOffset, since seek clears the bit offset.
        seek(pos);

        int offset = markBitStack.pop().intValue();
        setBitOffset(offset);
    }


    /**
     * Flushes buffer up to the position named.
     */
    @Override
    public void flushBefore(long pos) throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream flushBefore(long pos) pos = " + pos);
        }
        if (pos < flushedPos) {
            throw new IndexOutOfBoundsException("pos < flushedPos!");
        }
        if (pos > getStreamPosition()) {
            throw new IndexOutOfBoundsException("pos > getStreamPosition()!");
        }

        // Only the bound is recorded. It must lie between the old bound and the current position,
        // and from then on limits seek and reset.
        flushedPos = pos;
    }


    /**
     * Flushes buffer up to the current position.
     */
    @Override
    public void flush() throws IOException {
        if (doPrint) {
            System.out.println("ImageIOInputStream flush() !");
        }
        flushBefore(getStreamPosition());
    }


    /**
     * Returns the currently flushed position.
     */
    @Override
    public long getFlushedPosition() {
        if (doPrint) {
            System.out.println("ImageIOInputStream getFlushedPosition() !");
        }
        return flushedPos;
    }


    /**
     * Returns whether the stream is always cached.
     */
    @Override
    public boolean isCached() {
        if (doPrint) {
            System.out.println("ImageIOInputStream isCached() !");
        }
        // A ByteBufferInputStream is always cached.
        return true;
    }


    /**
     * Returns whether the stream is always cached in memory.
     */
    @Override
    public boolean isCachedMemory() {
        if (doPrint) {
            System.out.println("ImageIOInputStream isCachedMemory() !");
        }
        // A ByteBufferInputStream is always cached in memory.
        return true;
    }


    /**
     * Returns whether the stream is always cached on disk.
     */
    @Override
    public boolean isCachedFile() {
        if (doPrint) {
            System.out.println("ImageIOInputStream isCachedFile() !");
        }
        // A ByteBufferInputStream is never cached on disk.
        return false;
    }


    /**
     * Closes stream.
     */
    @Override
    public void close() throws IOException {
        // A ByteBufferInputStream has no stream to close.
        clear();
        if (doPrint) {
            System.out.println("ImageIOInputStream close() !");
        }
        // Once closed, the buffer reference is gone, and only setup makes the instance usable
        // again.
        isClosed = true;
    }


    /**
     * Finalizes the object.  Closes the stream if not already closed.
     */
    @Override
    protected void finalize() throws Throwable {
        // close() is skipped if already closed. Any IOException is ignored so that
        // super.finalize() still runs.
        if (!isClosed) {
            try {
                close();
            } catch (IOException e) {
            }
        }
        super.finalize();
    }
}
