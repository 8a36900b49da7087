package com.wellarel.commons.ui.tree;

import java.awt.Image;
import java.util.Collections;
import java.util.Iterator;

/**
 * A node that never has children.
 */
public abstract class Leaf extends Node {

	public Leaf(String label, Image icon) {
		super(label, icon);
	}

	public int getCount() {
		return 0;
	}

	public Node get(int index) {
		throw new IndexOutOfBoundsException("A leaf has no children: " + index);
	}

	public Iterator<Node> iterator() {
		return Collections.<Node>emptyIterator();
	}
}
