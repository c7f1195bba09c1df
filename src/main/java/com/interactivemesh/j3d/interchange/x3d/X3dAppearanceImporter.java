package com.interactivemesh.j3d.interchange.x3d;

import javax.media.j3d.Appearance;

/**
 * This class offers methods to access the contents
 * of an <code>X3D</code> file. It can import
 * <code>X3D</code> resources simultaneously from multiple
 * files.
 * <p>
 * <code>X3D</code> is the web compatible binary or
 * XML format for <code>VRML</code>. These file formats hold
 * three dimensional graphics data. <code>X3D</code> scene
 * nodes are stored in a hierarchical file structure which is
 * similar to the Java 3D scene graph.
 * <p>
 * The returned top level nodes are unlocked.
 */
public class X3dAppearanceImporter
       extends XImporterImpl
       implements X3dImporter
{
	// Constructor

   public X3dAppearanceImporter()
   {
      super();
      // This must run before any read, because XImporterImpl passes its mode flags into every
      // readImp call. It also clears the geometry flag.
      setAppearanceOnly();
      // Appearance, geometry and shape importers share this implementation and differ only in the
      // flags set before it.
      setImporter(new XShapeImporterImpl(this));
   }

	// Methods

   /**
    * Returns the top level appearance nodes read so far from a file.
    * If two or more identical calls to this method don't return the same
    * object then the error is most likely caused by reusing a DEF/USE
    * identifier. In this case it is important to check X3D scene graph
    * names of all imported X3D nodes to be unique. Otherwise users must not
    * expect this method reliably to still return the right appearances.
    * @return The appearance scene nodes read so far.
    */

   public Appearance[] getImport()
   {
      // The appearances come from the shared shape implementation; this class keeps no list of its
      // own.
      return getImporter().getImportedAppearances();
   }
}
