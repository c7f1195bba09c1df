package com.interactivemesh.j3d.interchange.x3d;

/**
 * Base class of the imported metadata nodes, holding DEF, name and usage state.
 */
abstract class MetaData {
	private String DEF = null;
	private String name = null;
	/**
	 * isUsed starts false and only setUsed changes it, always to true.
	 */
	private boolean isUsed = false;
	
	MetaData(final String DEF, final String name) {
		this.DEF = DEF;
		this.name = name;
	}
	
	String getDEF() {
		return DEF;
	}

	String getName() {
		return name;
	}

	boolean isUsed() {
		return isUsed;
	}
	
	void setUsed() {
		isUsed = true;
	}
	
}
