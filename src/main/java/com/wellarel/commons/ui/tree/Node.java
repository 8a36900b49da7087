package com.wellarel.commons.ui.tree;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

/**
 * A node of a Tree. Nodes keep no reference to their parent, so one node may sit under several
 * parents (the topic tree shares topic nodes between its full and its filtered root); the tree
 * finds a parent with Tree.getParent. The hooks below do nothing by default: a subclass decides
 * what selection, dragging and popups mean for it.
 */
public abstract class Node implements Iterable<Node> {
	private String label;
	private Image icon;
	private boolean open;

	public Node(String label, Image icon) {
		this.label = label;
		this.icon = icon;
	}

	public String getLabel() {
		return label;
	}

	public Image getIcon() {
		return icon;
	}

	/** Larger image shown beside the node while the mouse rests on it; null shows none. */
	public Image getPopupIcon() {
		return null;
	}

	public Font getFont(Tree tree) {
		return tree.getFont();
	}

	public abstract int getCount();

	public abstract Node get(int index);

	public boolean isLeaf() {
		return getCount() == 0;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public void notifySelected() {
	}

	public void notifyDeselected() {
	}

	/** Called on the popup trigger over this node, after the tree selected it. */
	public void notifyPopupTrigger(Component component, int x, int y) {
	}

	public boolean isDraggable() {
		return false;
	}

	/**
	 * Whether this dragged node may be dropped on dropNode. dragParent is this node's parent and
	 * dropParent the parent of dropNode (null for the root).
	 */
	public boolean isDropable(Tree tree, Node dragParent, Node dropParent, Node dropNode) {
		return false;
	}

	/** Moves this node for a drop on dropNode; the arguments are those of isDropable. */
	public void drop(Tree tree, Node dragParent, Node dropParent, Node dropNode) {
	}
}
