/*
 * Drives the Tree with synthetic mouse events to check selection callbacks and drag and drop
 * between nodes. Item nodes log selection changes into the shared static log. They accept a drop
 * only onto a node whose label starts with folder, and then move themselves from the drag parent
 * to the drop node.
 */
package com.wellarel.commons.ui.tree;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TreeTest {
	static List<String> log = new ArrayList<String>();

	static class Item extends ArrayNode {
		Item(String label) {
			super(label, null);
			setOpen(true);
		}

		public void notifySelected() {
			log.add("select " + getLabel());
		}

		public void notifyDeselected() {
			log.add("deselect " + getLabel());
		}

		public boolean isDraggable() {
			return true;
		}

		public boolean isDropable(Tree tree, Node dragParent, Node dropParent, Node dropNode) {
			return dropNode.getLabel().startsWith("folder");
		}

		public void drop(Tree tree, Node dragParent, Node dropParent, Node dropNode) {
			((ArrayNode) dragParent).remove(this);
			((ArrayNode) dropNode).add(this);
		}
	}

	private static void mouse(Tree tree, int id, int row) {
		// Row r is hit at y = r*10 + 5, the middle of a row once setLineheight makes rows 10
		// pixels tall.
		tree.dispatchEvent(new MouseEvent(tree, id, 0, MouseEvent.BUTTON1_DOWN_MASK, 100, row * 10 + 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void dragDropsOnAcceptingNodeAndSelects() {
		Item root = new Item("root");
		Item folderA = new Item("folderA");
		Item folderB = new Item("folderB");
		Item leaf = new Item("leaf");
		root.add(folderA);
		root.add(folderB);
		folderA.add(leaf);
		Tree tree = new Tree();
		tree.setLineheight(10);
		// With the root hidden, row 0 is folderA, and every node is open from its constructor.
		tree.setRootVisible(false);
		tree.setRoot(root);
		tree.setSize(300, 100);
		// rows: folderA, leaf, folderB
		mouse(tree, MouseEvent.MOUSE_PRESSED, 1);
		assertSame(leaf, tree.getSelectedNode());
		mouse(tree, MouseEvent.MOUSE_DRAGGED, 2);
		mouse(tree, MouseEvent.MOUSE_RELEASED, 2);
		// The drop on folderB's row moved leaf under it without disturbing folderB itself.
		assertSame(folderB, tree.getParent(leaf));
		assertSame(root, tree.getParent(folderB));
		// rows: folderA, folderB, leaf; the leaf refuses folderA
		mouse(tree, MouseEvent.MOUSE_PRESSED, 0);
		mouse(tree, MouseEvent.MOUSE_DRAGGED, 2);
		mouse(tree, MouseEvent.MOUSE_RELEASED, 2);
		assertSame(root, tree.getParent(folderA));
		assertEquals("[select leaf, deselect leaf, select folderA]", log.toString());
	}
}
