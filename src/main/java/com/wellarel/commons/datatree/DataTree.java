/*
 * Stores application data as a hierarchy of named subtrees and typed Items, with one LinkedHashMap
 * per node and each node linked to its parent. Every mutator ends by calling fireChanged on the
 * node that actually changed, and fireChanged walks up the parent chain so that listeners on any
 * ancestor hear of it. Dotted keys are resolved by holder, which walks or creates the intermediate
 * subtrees, and last picks the final part. Getters filter deleted markers through live, while
 * write and read keep them, so a saved tree round-trips its deletions, timestamps and archive
 * flags.
 */
package com.wellarel.commons.datatree;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * A tree of named items and named subtrees, kept in insertion order. Keys may be dotted paths:
 * "file.uuid" is the item "uuid" of the subtree "file". A put stamps the item with the current time
 * and marks it for archive (the next FastShare upload); putting an equal value changes nothing.
 * remove() leaves a DELETED item behind so the deletion reaches the server too, while
 * removePermanently() leaves nothing. Listeners of a tree hear of changes anywhere below it.
 */
public class DataTree implements Iterable<Object> {
	/**
	 * Type byte that marks a subtree in the binary format; it is negative so it cannot collide
	 * with any Item type code, all of which are 0 or more.
	 */
	private static final int TREE = -1;

	private String name = "";
	private DataTree parent;
	/** Item or DataTree by name; removed entries are Items of type DELETED. */
	private final LinkedHashMap<String, Object> children = new LinkedHashMap<String, Object>();
	private final ArrayList<DataTreeChangedListener> listeners = new ArrayList<DataTreeChangedListener>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataTree getParent() {
		return parent;
	}

	/** The dotted path from the root, which itself is left out, e.g. "documents.1234". */
	public String getFullName() {
		// A direct child of the root returns its bare name; deeper nodes prefix the parent's full
		// name and a dot.
		if (parent == null) return "";
		return parent.parent == null ? name : parent.getFullName() + "." + name;
	}

	// Lookup.....................................................................

	private static Object live(Object o) {
		// Deleted markers stay in children so they can be archived, but every lookup that passes
		// through here treats them as absent.
		return o instanceof Item && ((Item) o).type == Item.DELETED ? null : o;
	}

	private static String last(String key) {
		// With no dot, lastIndexOf gives -1 and the whole key is returned; "a.b.c" gives "c".
		return key.substring(key.lastIndexOf('.') + 1);
	}

	/** The tree holding the last part of a dotted key, or null; with create, missing trees are made. */
	private DataTree holder(String key, boolean create) {
		DataTree tree = this;
		// Each pass strips one leading part: for "a.b.c" it steps into a, then b, and stops at
		// "c". Without create, a missing part gives null and ends the loop. With create,
		// putDataTree replaces an Item of the same name with a subtree.
		for (int dot; tree != null && (dot = key.indexOf('.')) >= 0; key = key.substring(dot + 1)) {
			String part = key.substring(0, dot);
			tree = create ? tree.putDataTree(part) : tree.getDataTree(part);
		}
		return tree;
	}

	/** The Item or DataTree under the key, or null. */
	public Object get(String key) {
		DataTree tree = holder(key, false);
		return tree == null ? null : live(tree.children.get(last(key)));
	}

	private Object value(String key) {
		Object o = get(key);
		// Deleted entries and subtrees both give null, so the typed getters return null or their
		// default; a value of another type fails their cast with ClassCastException.
		return o instanceof Item ? ((Item) o).data : null;
	}

	public DataTree getDataTree(String key) {
		Object o = get(key);
		return o instanceof DataTree ? (DataTree) o : null;
	}

	/** The subtree under the key, made (with any trees on its path) when missing. */
	public DataTree putDataTree(String key) {
		DataTree tree = holder(key, true);
		String name = last(key);
		// Reads the raw entry, so a DELETED marker or a live Item under the name is replaced by a
		// new empty subtree rather than reused.
		Object o = tree.children.get(name);
		if (o instanceof DataTree) return (DataTree) o;
		DataTree child = new DataTree();
		child.name = name;
		tree.putDataTree(child);
		return child;
	}

	/** Puts the tree under its own name, replacing whatever was there. */
	public void putDataTree(DataTree tree) {
		// The parent is set first so that later changes inside the child fire up through this
		// tree's ancestors.
		tree.parent = this;
		children.put(tree.name, tree);
		fireChanged();
	}

	/** A value of another type, such as a document's Date, reads as its text. */
	public String getString(String key) {
		Object o = get(key);
		// Goes through Item.toString, so a String[] reads as "[a, b]" and a byte[] as "3 bytes";
		// an item holding null reads as null, not "null".
		return o instanceof Item && ((Item) o).data != null ? o.toString() : null;
	}

	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	public Boolean getBoolean(String key) {
		return (Boolean) value(key);
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		Boolean value = getBoolean(key);
		return value != null ? value : defaultValue;
	}

	public Integer getInteger(String key) {
		return (Integer) value(key);
	}

	public Integer getInteger(String key, Integer defaultValue) {
		Integer value = getInteger(key);
		return value != null ? value : defaultValue;
	}

	public String[] getStringArray(String key) {
		return (String[]) value(key);
	}

	public String[] getStringArray(String key, String[] defaultValue) {
		String[] value = getStringArray(key);
		return value != null ? value : defaultValue;
	}

	public Integer[] getIntegerArray(String key) {
		return (Integer[]) value(key);
	}

	public Date getDate(String key) {
		return (Date) value(key);
	}

	public byte[] getByteArray(String key) {
		return (byte[]) value(key);
	}

	/** The live children, Items and DataTrees, as they are now; the tree may change while iterating. */
	public Iterator<Object> iterator() {
		// Snapshots the live entries into a new list, so callers can put or remove while iterating
		// without a ConcurrentModificationException.
		ArrayList<Object> list = new ArrayList<Object>();
		for (Object o : children.values()) {
			if (live(o) != null) list.add(o);
		}
		return list.iterator();
	}

	public int size() {
		int size = 0;
		// Counts by iterating, so the size counts only live entries and builds a full copy of the
		// children on each call.
		for (Object o : this) size++;
		return size;
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/** Same live names holding equal values; names, timestamps and flags of the trees themselves do not count. */
	public boolean equals(Object other) {
		// Checks live counts first, then looks up each live entry by name in the other tree.
		// Subtrees recurse; items compare their data with deepEquals, so arrays compare by
		// content.
		if (!(other instanceof DataTree) || size() != ((DataTree) other).size()) return false;
		for (Object o : this) {
			Object p = live(((DataTree) other).children.get(o instanceof Item ? ((Item) o).name : ((DataTree) o).name));
			if (o instanceof DataTree ? !o.equals(p) : !(p instanceof Item && Objects.deepEquals(((Item) o).data, ((Item) p).data))) return false;
		}
		return true;
	}

	// Changes....................................................................

	private void set(String key, int type, Object value) {
		// The holder is created before the equality check, so missing subtrees on the path appear
		// even when the value turns out unchanged.
		DataTree tree = holder(key, true);
		String name = last(key);
		Object o = tree.children.get(name);
		// An array put back after being changed in place is the same object, so it counts as changed.
		if (o instanceof Item && ((Item) o).type == type && Objects.deepEquals(((Item) o).data, value)
				&& !(value != null && value.getClass().isArray() && value == ((Item) o).data)) return;
		// Each accepted put makes a new Item, so the old item's timestamp and flag are gone. For
		// example, put("a.b", 5) twice stamps only once: the second call finds an equal INTEGER
		// and returns without an event. The event fires on the holding subtree, not on this tree.
		tree.children.put(name, new Item(name, type, value, System.currentTimeMillis(), true));
		tree.fireChanged();
	}

	public void put(String key, String value) {
		set(key, Item.STRING, value);
	}

	public void put(String key, boolean value) {
		set(key, Item.BOOLEAN, value);
	}

	public void put(String key, int value) {
		set(key, Item.INTEGER, value);
	}

	public void put(String key, Date value) {
		set(key, Item.DATE, value);
	}

	public void put(String key, String[] value) {
		set(key, Item.STRING_ARRAY, value);
	}

	public void put(String key, Integer[] value) {
		set(key, Item.INTEGER_ARRAY, value);
	}

	public void put(String key, byte[] value) {
		set(key, Item.BYTES, value);
	}

	/**
	 * Picks the type from the runtime class, so put("k", (Object) "x") stores the same STRING item
	 * as put("k", "x"). Anything unrecognised, null included, becomes OBJECT.
	 */
	public void put(String key, Object value) {
		set(key, Item.typeOf(value), value);
	}

	/** Leaves a DELETED item stamped now and marked for archive, so the deletion is shared. */
	public void remove(String key) {
		// Only a live entry is replaced, so removing a missing or already deleted key fires
		// nothing; a subtree becomes a single DELETED item, dropping everything below it.
		DataTree tree = holder(key, false);
		String name = last(key);
		if (tree != null && live(tree.children.get(name)) != null) {
			tree.children.put(name, new Item(name, Item.DELETED, null, System.currentTimeMillis(), true));
			tree.fireChanged();
		}
	}

	public void removePermanently(String key) {
		DataTree tree = holder(key, false);
		// Removes the raw entry, so this also clears a DELETED marker; no event fires when nothing
		// was there.
		if (tree != null && tree.children.remove(last(key)) != null) tree.fireChanged();
	}

	/** Moves the entry to the new name, keeping its timestamp; if that name is taken, the entry is dropped. */
	public void migrateKey(String oldKey, String newKey) {
		// Works on direct children only: a dotted key is taken as a literal name, not a path.
		Object o = live(children.get(oldKey));
		if (o == null) return;
		children.remove(oldKey);
		// The old name is left with no DELETED marker, so the move is not shared as a deletion; a
		// DELETED marker under the new name is overwritten.
		if (live(children.get(newKey)) == null) {
			if (o instanceof Item) ((Item) o).name = newKey;
			else ((DataTree) o).name = newKey;
			children.put(newKey, o);
		}
		fireChanged();
	}

	/** Copies the source's live entries over this tree's, keeping their timestamps and archive flags. */
	public void copyFrom(DataTree source) {
		for (Object o : source) {
			// A subtree merges into this tree's subtree of the same name, so entries found only
			// here survive. Deletions in the source are not carried over, and each item copy
			// shares the source's data object.
			if (o instanceof DataTree) putDataTree(((DataTree) o).name).copyFrom((DataTree) o);
			else children.put(((Item) o).name, ((Item) o).copy());
		}
		fireChanged();
	}

	/** Copies only the entries marked for archive, deletions included, with the trees that lead to them. */
	public void copyFromArchive(DataTree source) {
		// Walks raw children, so DELETED markers flagged for archive are copied too. Each subtree
		// is built detached and attached only when something below it was copied, so empty paths
		// are not created.
		for (Object o : source.children.values()) {
			if (o instanceof DataTree) {
				DataTree child = new DataTree();
				child.name = ((DataTree) o).name;
				child.copyFromArchive((DataTree) o);
				if (!child.children.isEmpty()) putDataTree(child);
			} else if (((Item) o).archive) {
				children.put(((Item) o).name, ((Item) o).copy());
			}
		}
	}

	public void markAllToTimestamp(long timestamp) {
		// mark reaches every raw entry, DELETED markers included, and the event fires once, on
		// this tree.
		mark(timestamp, null);
		fireChanged();
	}

	public void markAllToArchive(boolean archive) {
		mark(null, archive);
		fireChanged();
	}

	private void mark(Long timestamp, Boolean archive) {
		for (Object o : children.values()) {
			if (o instanceof DataTree) {
				((DataTree) o).mark(timestamp, archive);
			} else {
				if (timestamp != null) ((Item) o).timestamp = timestamp;
				if (archive != null) ((Item) o).archive = archive;
			}
		}
	}

	// Listeners..................................................................

	public void addListDataListener(DataTreeChangedListener listener) {
		listeners.add(listener);
	}

	public void removeListDataListener(DataTreeChangedListener listener) {
		listeners.remove(listener);
	}

	private void fireChanged() {
		DataTreeChangedEvent event = new DataTreeChangedEvent(this);
		// Delivers one event, whose source is the changed node, to each tree up to the root. Each
		// listener list is copied first, so a listener may add or remove listeners while it is
		// being notified.
		for (DataTree tree = this; tree != null; tree = tree.parent) {
			for (DataTreeChangedListener listener : new ArrayList<DataTreeChangedListener>(tree.listeners)) {
				listener.dataTreeChanged(event);
			}
		}
	}

	// Binary format..............................................................

	public static DataTree read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			return read(in);
		} finally {
			in.close();
		}
	}

	public void write(File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			write(out);
		} finally {
			out.close();
		}
	}

	/** A tree is its name, its entry count and the entries, each led by its type byte (-1 for a subtree). */
	public void write(DataOutputStream out) throws IOException {
		// Writes raw children, DELETED markers included, so the count covers them and read
		// restores them as they were.
		Item.writeString(out, name);
		out.writeInt(children.size());
		for (Object o : children.values()) {
			if (o instanceof DataTree) {
				out.writeByte(TREE);
				((DataTree) o).write(out);
			} else {
				((Item) o).write(out);
			}
		}
		out.flush();
	}

	public static DataTree read(DataInputStream in) throws IOException {
		DataTree tree = new DataTree();
		tree.name = Item.readString(in);
		// readByte is signed, so the 0xFF written for TREE comes back as -1; any other value is an
		// Item type, handed to Item.read with its record still unread.
		for (int i = in.readInt(); i > 0; i--) {
			int type = in.readByte();
			if (type == TREE) {
				DataTree child = read(in);
				child.parent = tree;
				tree.children.put(child.name, child);
			} else {
				Item item = Item.read(type, in);
				tree.children.put(item.name, item);
			}
		}
		return tree;
	}
}
