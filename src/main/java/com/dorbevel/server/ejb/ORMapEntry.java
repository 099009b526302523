package com.dorbevel.server.ejb;

import java.util.Map;

/**
 * This class implements the Map.Entry interface
 * for the ORMap implementation
 */

public class ORMapEntry implements Map.Entry {
	private ORMap map;
	/**
	 * Key slot in the map's array when created, used as a fast path that is checked again on each
	 * use.
	 */
	private int initialIndex;
	private Object key;
	
	public ORMapEntry(ORMap map, Object key, int initialIndex) {
		this.map = map;
		this.key = key;
		this.initialIndex = initialIndex;
	}
	
	public Object getKey() {
		return key;
	}

	public Object setValue(Object value) {
		/** ORMap.setValue answers the previous value, as Map.Entry requires. */
		return map.setValue(key, initialIndex, value);
	}

	public Object getValue() {
		return map.getValue(key, initialIndex);
	}
}
