/*
 * Holds a sheet's rows keyed by link id, iterated in insertion order, and attaches the owning
 * sheet to each row stored.
 */
package kd.bos.service.botp.track.bizentity;

import java.util.LinkedHashMap;

public class Rows extends LinkedHashMap<RowLinkId, Row> {

	private static final long serialVersionUID = -7711068196849410109L;

	
	private transient Sheet parent;
	
	public Rows(Sheet parent) {
		this.parent = parent;
	}
	
	public Sheet getParent() {
		return parent;
	}
	
	
	/**
	 * Each row stored through put is given this map's sheet as its parent before it is stored.
	 */
	@Override
	public Row put(RowLinkId key, Row value) {
		value.setParent(parent);
		return super.put(key, value);
	}
	
	
	
	
}
