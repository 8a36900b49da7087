/*
 * A template for passes over a DataTree: subclasses override the three protected hooks, which do
 * nothing by default, and call walk on a starting tree. Strings are rewritten in place, so a
 * subclass can translate or rename values without touching the tree's change machinery.
 */
package com.wellarel.commons.datatree;

/**
 * Walks the live entries below a tree: each item is passed to visitItem, and each string, alone or
 * in a string array, to visitString, whose result replaces it in place (timestamps are kept). A
 * subtree is entered when visitNode returns true for it.
 */
public abstract class DataTreeVisitor {
	protected boolean visitNode(DataTree node) {
		return true;
	}

	protected void visitItem(Item item) {
	}

	protected String visitString(String value, String path) {
		return value;
	}

	public void walk(DataTree tree) {
		// Full names leave out the root, so the path for item uuid in subtree file is "file.uuid",
		// and an item directly in the root gets just its name.
		String prefix = tree.getFullName().length() == 0 ? "" : tree.getFullName() + ".";
		for (Object o : tree) {
			if (o instanceof DataTree) {
				if (visitNode((DataTree) o)) walk((DataTree) o);
				continue;
			}
			Item item = (Item) o;
			visitItem(item);
			if (item.data instanceof String) {
				// Writes straight into the item rather than through put, so no listener is
				// notified and the archive flag is unchanged.
				item.data = visitString((String) item.data, prefix + item.name);
			} else if (item.data instanceof String[]) {
				// The array is cloned, so any other holder of the original array keeps the old
				// strings; null elements are skipped.
				String[] strings = ((String[]) item.data).clone();
				for (int i = 0; i < strings.length; i++) {
					if (strings[i] != null) strings[i] = visitString(strings[i], prefix + item.name);
				}
				item.data = strings;
			}
		}
	}
}
