// Stand-in for javax.media.j3d.CgShaderProgram, which Java 3D 1.6 no longer has (Cg support
// was dropped). It keeps the names and shaders the X3D importer sets; nothing renders Cg.
// Nothing calls its getters: they are here because ShaderProgram declares them abstract.
package javax.media.j3d;

public class CgShaderProgram extends ShaderProgram {

	private String[] vertexAttrNames = null;
	private String[] shaderAttrNames = null;
	private Shader[] shaders = null;

	public CgShaderProgram() {
	}

	public void setVertexAttrNames(String[] vertexAttrNames) {
		this.vertexAttrNames = vertexAttrNames;
	}

	public String[] getVertexAttrNames() {
		return vertexAttrNames;
	}

	public void setShaderAttrNames(String[] shaderAttrNames) {
		this.shaderAttrNames = shaderAttrNames;
	}

	public String[] getShaderAttrNames() {
		return shaderAttrNames;
	}

	public void setShaders(Shader[] shaders) {
		this.shaders = shaders;
	}

	public Shader[] getShaders() {
		return shaders;
	}
}
