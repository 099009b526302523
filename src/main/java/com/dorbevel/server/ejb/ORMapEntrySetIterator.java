package com.dorbevel.server.ejb;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class provides an implementation of Iterator for an ORMap.
 * It is used as the iterator of the EntrySet created from <code>ORMap</code>.
 */
public class ORMapEntrySetIterator implements Iterator {
	private ORMap map;
	/**
	 * Slot just past the pair held in current; advances by two.
	 */
	private int pos;
	private	ORMapEntry	current;
	/**
	 * Slot of the pair last returned by next.
	 */
	private int lastPos;

	/**
	 * Reads map.objects directly, so the map must already be loaded; entrySet loads it.
	 */
	public ORMapEntrySetIterator(ORMap map) {
		this.map = map;
		initCurrent();
	}
	
	public void remove() {
		if(pos > map.objects.length)
			throw new NoSuchElementException(String.valueOf(pos/2));

		map.remove(lastPos);

		// Jump back
		pos = lastPos;
		
		initCurrent();
	}

	public boolean hasNext() {
		return current!= null;
	}

	public Object next() {
		Object current = this.current;
		
		if (current == null)
			throw new NoSuchElementException();
			
		lastPos = pos - 2;
		initCurrent();
		return current;
	}

	/**
	 * Skips null slots and removed markers, leaving current null at the end.
	 */
	protected void initCurrent() {
		while(pos < map.objects.length) {
			Object value = map.objects[pos+1];
			if(value != null) {
				if(!(value instanceof ChangedValue) ||
						(((ChangedValue)value).newValue != null)) {
					this.current = new ORMapEntry(map, map.objects[pos], pos);
					pos+=2;
					return;
				}
			}
			pos+=2;
		}
		
		this.current = null;
	}
}
