/*
 * The event fireChanged passes up the parent chain; its source is the node that changed, not the
 * tree the listener is registered on.
 */
package com.wellarel.commons.datatree;

import java.util.EventObject;

/**
 * Tells a listener that the tree given as source, or something in it, has changed.
 */
public class DataTreeChangedEvent extends EventObject {
	public DataTreeChangedEvent(DataTree source) {
		super(source);
	}
}
