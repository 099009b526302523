package com.dorbevel.server.ejb;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * This class provides an implementation of AbstractSet for an ORMap.
 * It is used as the return of <code>ORMap.entrySet()</code>.
 */

public class ORMapEntrySet extends AbstractSet {
	private ORMap map;

	public ORMapEntrySet(ORMap map) {
		this.map = map;
	}
	
	/**
	 * Each call iterates the map's current array; size excludes removed entries.
	 */
	public Iterator iterator() {
		return new ORMapEntrySetIterator(map);
	}

	public int size() {
		return map.size();
	}
}
