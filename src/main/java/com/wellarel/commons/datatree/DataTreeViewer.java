/*
 * Builds a Swing JTree snapshot of a DataTree once, during construction, and shows it in a
 * non-modal dialog that disposes itself on close; later changes to the tree are not shown. The
 * two-tree constructor places both views in a horizontal split pane so they can be compared.
 */
package com.wellarel.commons.datatree;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Read-only window showing the names and values of one tree, or of two trees side by side, with
 * each item's timestamp and archive flag.
 */
public class DataTreeViewer extends JDialog {
	public DataTreeViewer(JFrame owner, String title, DataTree tree) {
		this(owner, title, view(tree));
	}

	public DataTreeViewer(JFrame owner, String title, DataTree tree, DataTree tree2) {
		this(owner, title, new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, view(tree), view(tree2)));
	}

	private DataTreeViewer(JFrame owner, String title, JComponent content) {
		super(owner, title, false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().add(content);
		setSize(900, 600);
		setLocationRelativeTo(owner);
		// The dialog shows itself at the end of construction, so callers only need to call new.
		setVisible(true);
	}

	private static JComponent view(DataTree tree) {
		return new JScrollPane(new JTree(node(tree)));
	}

	private static DefaultMutableTreeNode node(DataTree tree) {
		// A null tree renders as a single "(none)" node, so either side of a comparison may be
		// missing.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(tree == null ? "(none)" : tree.getName());
		if (tree != null) {
			// Iterates live entries only, so deleted markers do not appear.
			for (Object o : tree) {
				if (o instanceof DataTree) {
					node.add(node((DataTree) o));
				} else {
					Item item = (Item) o;
					// An item "uuid" holding "x" and marked for archive renders as uuid = x, three
					// spaces, then its change time and ", archive" in brackets.
					node.add(new DefaultMutableTreeNode(item.getName() + " = " + item + "   [" + new Date(item.getTimestamp())
							+ (item.archive ? ", archive]" : "]")));
				}
			}
		}
		return node;
	}
}
