package com.wellarel.commons.ui.tree;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A node whose children are kept in a list, in display order.
 */
public abstract class ArrayNode extends Node {
	private ArrayList<Node> children = new ArrayList<Node>();

	public ArrayNode(String label, Image icon) {
		super(label, icon);
	}

	public int getCount() {
		return children.size();
	}

	public int size() {
		return children.size();
	}

	public boolean isEmpty() {
		return children.isEmpty();
	}

	public Node get(int index) {
		return children.get(index);
	}

	/** The first child with the given label, or null. */
	public Node getNode(String label) {
		for (Node node : children) {
			if (label.equals(node.getLabel()))
				return node;
		}
		return null;
	}

	public int indexOf(Node node) {
		return children.indexOf(node);
	}

	public void add(Node node) {
		children.add(node);
	}

	public void add(int index, Node node) {
		children.add(index, node);
	}

	public void remove(Node node) {
		children.remove(node);
	}

	public void clear() {
		children.clear();
	}

	public Iterator<Node> iterator() {
		return children.iterator();
	}
}
