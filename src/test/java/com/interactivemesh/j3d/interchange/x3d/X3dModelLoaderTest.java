/*
 * Loads small X3D scenes with X3dModelLoader, from a file path or a reader, and checks the Java 3D
 * graph it builds: node kinds and order under the root, sharing of DEF/USE nodes, geometry counts,
 * a material colour, the order in which Transform fields apply, the parse error for a USE ahead of
 * its DEF, triangulation of faces and the row order of a TGA texture. Named nodes are looked up
 * through the scene's named-object table.
 */
package com.interactivemesh.j3d.interchange.x3d;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.j3d.loaders.ParsingErrorException;

import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Link;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X3dModelLoaderTest {

	/**
	 * Four top-level nodes: the DEF'd Transform T holding Box B, a Cone, the red IndexedFaceSet F
	 * and a USE of T.
	 */
	private static final String SCENE = "<?xml version='1.0' encoding='UTF-8'?>\n<X3D><Scene>"
			+ "<Transform DEF='T' translation='1 2 3'><Shape DEF='B'><Box size='2 4 6'/></Shape></Transform>"
			+ "<Shape><Cone/></Shape>"
			+ "<Shape DEF='F'><Appearance><Material diffuseColor='1 0 0'/></Appearance>"
			+ "<IndexedFaceSet coordIndex='0 1 2 -1'><Coordinate point='0 0 0 1 0 0 0 1 0'/></IndexedFaceSet></Shape>"
			+ "<Transform USE='T'/>"
			+ "</Scene></X3D>";

	@Test
	void loadsSceneTreeWithSharedTransform(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("scene.x3d");
		Files.writeString(file, SCENE);
		X3dModelLoader loader = new X3dModelLoader();
		X3dModelLoader.X3dScene scene = loader.load(file.toString());
		BranchGroup root = scene.getSceneGroup();
		assertEquals(4, root.numChildren());

		// DEF T is USEd: both places link to one SharedGroup holding the TransformGroup
		Link first = (Link) root.getChild(0);
		assertSame(first.getSharedGroup(), ((Link) root.getChild(3)).getSharedGroup());
		Hashtable<?, ?> named = scene.getNamedObjects();
		TransformGroup tg = (TransformGroup) named.get("T");
		assertSame(first.getSharedGroup(), tg.getParent());
		Transform3D t3d = new Transform3D();
		tg.getTransform(t3d);
		Vector3d translation = new Vector3d();
		t3d.get(translation);
		assertEquals(new Vector3d(1, 2, 3), translation);

		// Box: six faces of half size 1 2 3 in one geometry
		Shape3D box = (Shape3D) named.get("B");
		assertSame(tg, box.getParent());
		GeometryArray boxGeom = (GeometryArray) box.getGeometry();
		// 24 vertices: six faces of four corners each.
		assertEquals(24, boxGeom.getVertexCount());
		float[] coords = new float[24 * 3];
		boxGeom.getCoordinates(0, coords);
		float[] max = new float[3];
		// Largest absolute coordinate per axis; the box is centred, so these are half of size 2 4
		// 6.
		for (int i = 0; i < coords.length; i++)
			max[i % 3] = Math.max(max[i % 3], Math.abs(coords[i]));
		assertArrayEquals(new float[] {1, 2, 3}, max);

		// Cone: cap and body
		assertEquals(2, ((Shape3D) root.getChild(1)).numGeometries());

		// IndexedFaceSet with its Material
		Shape3D face = (Shape3D) root.getChild(2);
		assertSame(named.get("F"), face);
		assertEquals(3, ((GeometryArray) face.getGeometry()).getVertexCount());
		Color3f diffuse = new Color3f();
		face.getAppearance().getMaterial().getDiffuseColor(diffuse);
		assertEquals(new Color3f(1, 0, 0), diffuse);
	}

	@Test
	void transformAppliesFieldsInX3dOrder() throws Exception {
		// T * C * R * SR * S * -SR * -C: the scale along the rotated x axis leaves (1 0 0) alone
		String x3d = "<X3D><Scene><Transform translation='0 0 5' center='1 0 0' rotation='0 0 1 1.5707963268'"
				+ " scale='2 1 1' scaleOrientation='0 0 1 1.5707963268'/></Scene></X3D>";
		// Traced for (2, 0, 0): -C gives (1, 0, 0), -SR turns it to (0, -1, 0), S leaves it since
		// x is 0, SR turns it back to (1, 0, 0), R to (0, 1, 0), C adds 1 to x for (1, 1, 0), and
		// T gives (1, 1, 5).
		TransformGroup tg = (TransformGroup) new X3dModelLoader().load(new StringReader(x3d)).getSceneGroup().getChild(0);
		Transform3D t3d = new Transform3D();
		tg.getTransform(t3d);
		Point3d p = new Point3d(2, 0, 0);
		t3d.transform(p);
		assertTrue(p.epsilonEquals(new Point3d(1, 1, 5), 1e-6), p.toString());
	}

	@Test
	void useBeforeDefIsAParsingError() {
		String x3d = "<X3D><Scene><Group USE='G'/><Group DEF='G'/></Scene></X3D>";
		// The USE names G before any DEF has declared it, so load throws instead of building a
		// graph.
		assertThrows(ParsingErrorException.class, () -> new X3dModelLoader().load(new StringReader(x3d)));
	}

	@Test
	void mixedFacesWithoutClosingSeparatorKeepTheLastFace() throws Exception {
		// a quad, then a triangle with no closing -1: two plus one triangles
		String x3d = "<X3D><Scene><Shape><IndexedFaceSet coordIndex='0 1 2 3 -1 0 1 2'>"
				+ "<Coordinate point='0 0 0 1 0 0 1 1 0 0 1 0'/></IndexedFaceSet></Shape></Scene></X3D>";
		Shape3D shape = (Shape3D) new X3dModelLoader().load(new StringReader(x3d)).getSceneGroup().getChild(0);
		// The quad gives two triangles and the unterminated triangle one more: 3 × 3 = 9 indices.
		assertEquals(9, ((IndexedGeometryArray) shape.getGeometry()).getIndexCount());
	}

	@Test
	void topLeftOriginTgaTextureIsNotFlipped(@TempDir Path dir) throws Exception {
		// 1 x 2 true-colour TGA, descriptor bit 5 set (first row on top), Y origin 0: red above blue
		byte[] tga = new byte[18 + 6];
		tga[2] = 2;
		tga[12] = 1;
		tga[14] = 2;
		tga[16] = 24;
		tga[17] = 0x20;
		tga[20] = (byte) 0xFF; // row 0: B G R = red
		tga[21] = (byte) 0xFF; // row 1: B G R = blue
		// The texture sits next to the X3D file and the url is a quoted relative name, so the
		// model is loaded from a path rather than a reader.
		Files.write(dir.resolve("t.tga"), tga);
		Path file = dir.resolve("tex.x3d");
		Files.writeString(file, "<X3D><Scene><Shape><Appearance><ImageTexture url='\"t.tga\"'/></Appearance>"
				+ "<IndexedFaceSet coordIndex='0 1 2'><Coordinate point='0 0 0 1 0 0 0 1 0'/></IndexedFaceSet></Shape></Scene></X3D>");
		Shape3D shape = (Shape3D) new X3dModelLoader().load(file.toString()).getSceneGroup().getChild(0);
		BufferedImage image = ((ImageComponent2D) shape.getAppearance().getTexture().getImage(0)).getImage();
		// Pixel (0, 0) is the top row; red there means the first stored row stayed on top. The
		// mask drops the alpha byte.
		assertEquals(0xFF0000, image.getRGB(0, 0) & 0xFFFFFF);
	}
}
