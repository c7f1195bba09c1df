package com.interactivemesh.j3d.interchange.x3d;

import javax.media.j3d.Node;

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
public class X3dModelImporter
       extends XImporterImpl
       implements X3dImporter
{
	// Constructor

   public X3dModelImporter()
   {
      super();
      // This uses the model implementation, not the shape one. No mode flag is set, so every read
      // passes false for both appearance and geometry.
      setImporter(new XModelImporterImpl(this));
   }

	// Methods

   /**
    * Returns the top GroupNode or LeafNode read so far from a file.
    * If two or more identical calls to this method don't return the same
    * object then the error is most likely caused by reusing a DEF/USE
    * identifier. In this case it is important to check X3D scene graph
    * names of all imported X3D nodes to be unique. Otherwise users must not
    * expect this method reliably to still return the right objects.
    * @return The array of imported scene graph top nodes.
    */
   
   public Node[] getImport()
   {
      // The cast holds only because the constructor always installs an XModelImporterImpl.
      // Installing another importer type would break this method.
      return ((XModelImporterImpl)getImporter()).getImportedNodes();
   }
}
