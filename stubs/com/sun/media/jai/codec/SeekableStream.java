// Stand-in for JAI's com.sun.media.jai.codec.SeekableStream (JAI is not served by any
// registry): an InputStream that can tell and set its position; mark/reset go through seek.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {

	protected long markPos = -1L;

	public abstract long getFilePointer() throws IOException;

	public abstract void seek(long pos) throws IOException;

	public boolean canSeekBackwards() {
		return false;
	}

	public int skipBytes(int n) throws IOException {
		return (int)skip(n);
	}

	public synchronized void mark(int readLimit) {
		try {
			markPos = getFilePointer();
		} catch (IOException e) {
			markPos = -1L;
		}
	}

	public synchronized void reset() throws IOException {
		if (markPos == -1L)
			throw new IOException("reset without mark");
		seek(markPos);
	}

	public boolean markSupported() {
		return canSeekBackwards();
	}
}
