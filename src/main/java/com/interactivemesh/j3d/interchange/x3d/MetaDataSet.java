/*
 * Represents a named metadata set that nests further sets and single values and finds them by
 * name. Both lists are created lazily on the first add, even when the item added is null. Marking
 * the set used also marks its attached X3dMetadataSet, if there is one.
 */
package com.interactivemesh.j3d.interchange.x3d;

import java.util.ArrayList;

/**
 * A metadata set holding nested sets and single values.
 */
final class MetaDataSet extends MetaData {
	private X3dMetadataSet xSet = null;
	private ArrayList<MetaDataSet> sets = null;
	private ArrayList<MetaDataOne> ones = null;

	MetaDataSet(final String DEF, final String name) {
		super(DEF, name);
	}
	
	@Override
	public String toString() {
		return "MetaDataSet Name = " + getName() + " !";
	}
	
	X3dMetadataSet getXSet() {
		return xSet;
	}

	void setXSet(final X3dMetadataSet xSet) {
		this.xSet = xSet;
	}

	@Override
	void setUsed() {
		super.setUsed();
		// Propagates the used state to the linked set only when setXSet has attached one.
		if (xSet != null)
			xSet.setUsed();
	}
	
	/**
	 * A null argument is dropped, but the list is still created; getSets keeps returning null
	 * until a real set is added.
	 */
	void addSet(final MetaDataSet set) {
		if (sets == null)
			sets = new ArrayList<MetaDataSet>();
		if (set != null)
			sets.add(set);
	}
	
	void addOne(final MetaDataOne one) {
		if (ones == null)
			ones = new ArrayList<MetaDataOne>();
		if (one != null)
			ones.add(one);
	}

	// Returns null if there are no sets at all, otherwise a possibly empty list
	ArrayList<MetaDataSet> getSets(final String name) {
		ArrayList<MetaDataSet> metaSets = null;
		if( sets != null && !sets.isEmpty() ) {
			metaSets = new ArrayList<MetaDataSet>();
			// Names are compared with equals on each child, so a child whose name is null throws
			// NullPointerException during the lookup.
			for (MetaDataSet set : sets)
				if (set.getName().equals(name))
					metaSets.add(set);
		}
		return metaSets;
	}

	// Returns null if there are no values at all, otherwise a possibly empty list
	ArrayList<MetaDataOne> getOnes(final String name) {
		ArrayList<MetaDataOne> metaOnes = null;
		if( ones != null && !ones.isEmpty() ) {
			metaOnes = new ArrayList<MetaDataOne>();
			for (MetaDataOne one : ones)
				if (one.getName().equals(name))
					metaOnes.add(one);
		}
		return metaOnes;
	}

	/**
	 * Returns the first match in insertion order, so later sets with the same name are reached
	 * only through getSets.
	 */
	MetaDataSet getSet(final String name) {
		if( sets != null && !sets.isEmpty() )
			for (MetaDataSet set : sets)
				if (set.getName().equals(name))
					return set;
		return null;
	}

	/**
	 * Returns the first value with that name, or null when none matches or no values exist.
	 */
	MetaDataOne getOne(final String name) {
		if( ones != null && !ones.isEmpty() )
			for (MetaDataOne one : ones)
				if (one.getName().equals(name))
					return one;
		return null;
	}
}
