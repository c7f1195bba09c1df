// Stand-in for org.j3d.loaders.stl.STLFileReader (not served by any registry): reads the
// facets of an ASCII or binary STL file one after the other.
package org.j3d.loaders.stl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class STLFileReader {

	private final int[] numOfFacets;
	private int facetsLeft;

	// binary: the facet records
	private DataInputStream binIn = null;
	private final byte[] record = new byte[50];

	// ASCII: the words of the file
	private StreamTokenizer words = null;
	private BufferedReader asciiIn = null;

	/**
	 * Opens an STL file. A binary file has an 80 byte header, a facet count and 50 bytes per
	 * facet; any other file that starts with "solid" is read as ASCII, one object per solid.
	 */
	public STLFileReader(File file) throws IOException {
		byte[] head = new byte[84];
		int headLen;
		try (InputStream in = new FileInputStream(file)) {
			headLen = in.readNBytes(head, 0, 84);
		}
		long binCount = headLen == 84
				? ByteBuffer.wrap(head, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL : -1L;
		boolean isSolid = new String(head, 0, Math.min(headLen, 5), StandardCharsets.US_ASCII).equals("solid");

		if (binCount >= 0 && (!isSolid || file.length() == 84 + 50 * binCount)) {
			if (file.length() < 84 + 50 * binCount)
				throw new IOException("Binary STL file too short for " + binCount + " facets: " + file);
			numOfFacets = new int[] { (int)binCount };
			binIn = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			binIn.readFully(head);
		} else if (isSolid) {
			// first pass: count the facets of each solid
			ArrayList<Integer> counts = new ArrayList<Integer>();
			StreamTokenizer st = openWords(file);
			int count = -1;
			try {
				while (st.nextToken() != StreamTokenizer.TT_EOF) {
					if ("solid".equals(st.sval)) {
						count = 0;
					} else if ("facet".equals(st.sval) && count >= 0) {
						count++;
					} else if ("endsolid".equals(st.sval) && count >= 0) {
						counts.add(count);
						count = -1;
					}
				}
			} finally {
				asciiIn.close();
			}
			if (count >= 0)
				counts.add(count);
			numOfFacets = new int[counts.size()];
			for (int i = 0; i < numOfFacets.length; i++)
				numOfFacets[i] = counts.get(i);
			words = openWords(file);
		} else {
			throw new IOException("Not an STL file: " + file);
		}
		for (int n : numOfFacets)
			facetsLeft += n;
		if (facetsLeft == 0)
			(binIn != null ? binIn : asciiIn).close();
	}

	private StreamTokenizer openWords(File file) throws IOException {
		asciiIn = new BufferedReader(new FileReader(file, StandardCharsets.US_ASCII));
		StreamTokenizer st = new StreamTokenizer(asciiIn);
		st.resetSyntax();
		st.wordChars(33, 126);
		st.whitespaceChars(0, 32);
		return st;
	}

	/** Number of objects (solids) in the file; a binary file holds one. */
	public int getNumOfObjects() {
		return numOfFacets.length;
	}

	/** Number of facets of each object. */
	public int[] getNumOfFacets() {
		return numOfFacets;
	}

	/**
	 * Reads the next facet into normal[3] and vertices[3][3]. Returns false when the file holds
	 * no further facet. The file is closed after its last facet.
	 */
	public boolean getNextFacet(double[] normal, double[][] vertices) throws IOException {
		if (facetsLeft <= 0)
			return false;
		if (binIn != null) {
			binIn.readFully(record);
			ByteBuffer buf = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < 3; i++)
				normal[i] = buf.getFloat();
			for (int v = 0; v < 3; v++)
				for (int i = 0; i < 3; i++)
					vertices[v][i] = buf.getFloat();
		} else {
			if (!skipTo("facet"))
				return false;
			skipTo("normal");
			for (int i = 0; i < 3; i++)
				normal[i] = nextNumber();
			for (int v = 0; v < 3; v++) {
				if (!skipTo("vertex"))
					throw new IOException("STL facet with less than 3 vertices");
				for (int i = 0; i < 3; i++)
					vertices[v][i] = nextNumber();
			}
		}
		if (--facetsLeft == 0)
			(binIn != null ? binIn : asciiIn).close();
		return true;
	}

	/** Closes the file (done by itself after the last facet). */
	public void close() throws IOException {
		(binIn != null ? binIn : asciiIn).close();
	}

	private boolean skipTo(String word) throws IOException {
		while (words.nextToken() != StreamTokenizer.TT_EOF) {
			if (word.equals(words.sval))
				return true;
		}
		return false;
	}

	private double nextNumber() throws IOException {
		if (words.nextToken() == StreamTokenizer.TT_EOF)
			throw new IOException("STL file ends inside a facet");
		try {
			return Double.parseDouble(words.sval);
		} catch (NumberFormatException e) {
			throw new IOException("STL number expected, found: " + words.sval);
		}
	}
}
