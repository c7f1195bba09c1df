package org.j3d.loaders.stl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class STLFileReaderTest {

	private static final double[][] TRIANGLE = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}};

	private static void assertTriangles(File file, int[] facets) throws Exception {
		STLFileReader reader = new STLFileReader(file);
		assertEquals(facets.length, reader.getNumOfObjects());
		assertArrayEquals(facets, reader.getNumOfFacets());
		double[] normal = new double[3];
		double[][] vertices = new double[3][3];
		for (int n = 0; n < facets[0]; n++) {
			assertTrue(reader.getNextFacet(normal, vertices));
			assertArrayEquals(new double[] {0, 0, 1}, normal);
			for (int v = 0; v < 3; v++)
				assertArrayEquals(new double[] {TRIANGLE[v][0] + n, TRIANGLE[v][1], TRIANGLE[v][2]}, vertices[v]);
		}
	}

	@Test
	void readsAsciiSolids(@TempDir Path dir) throws Exception {
		StringBuilder sb = new StringBuilder("solid a\n");
		for (int n = 0; n < 2; n++) {
			sb.append(" facet normal 0 0 1\n  outer loop\n");
			for (double[] v : TRIANGLE)
				sb.append("   vertex ").append(v[0] + n).append(' ').append(v[1]).append(' ').append(v[2]).append('\n');
			sb.append("  endloop\n endfacet\n");
		}
		sb.append("endsolid a\nsolid b\n facet normal 0 0 1\n outer loop\n vertex 0 0 0\n vertex 1 0 0\n vertex 0 1 0\n"
				+ " endloop\n endfacet\nendsolid b\n");
		Path file = dir.resolve("a.stl");
		Files.writeString(file, sb);
		assertTriangles(file.toFile(), new int[] {2, 1});
	}

	@Test
	void readsBinaryEvenWithSolidHeader(@TempDir Path dir) throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(84 + 2 * 50).order(ByteOrder.LITTLE_ENDIAN);
		buf.put("solid but binary".getBytes()).position(80);
		buf.putInt(2);
		for (int n = 0; n < 2; n++) {
			buf.putFloat(0).putFloat(0).putFloat(1);
			for (double[] v : TRIANGLE)
				buf.putFloat((float) v[0] + n).putFloat((float) v[1]).putFloat((float) v[2]);
			buf.putShort((short) 0);
		}
		Path file = dir.resolve("b.stl");
		Files.write(file, buf.array());
		assertTriangles(file.toFile(), new int[] {2});
	}
}
