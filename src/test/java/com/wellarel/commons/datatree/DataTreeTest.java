/*
 * JUnit tests of DataTree built around sample(), which stores one value of each kind, stamps
 * everything with time 1000, clears all archive marks and then changes one entry, so that exactly
 * that entry is later copied by copyFromArchive. The tests check serialization through a file and
 * a stream, dotted-path lookup, how put, remove and removePermanently affect stamps, events and
 * the archive, and HtmlFixer's rewrite of a saved file.
 */
package com.wellarel.commons.datatree;

import static org.junit.Assert.*;

import com.wellarel.fastscout.HtmlFixer;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class DataTreeTest {
	private static DataTree sample() {
		DataTree tree = new DataTree();
		tree.put("file.uuid", "u-1");
		tree.put("flag", true);
		tree.put("count", 7);
		tree.put("date", new Date(123456789L));
		tree.put("table", new String[] { "<b>a</b>", null, "" });
		tree.put("widths", new Integer[] { 40, null });
		tree.put("bytes", new byte[] { 1, 2, 3 });
		// The cast to Object chooses that overload of put for the Point.
		tree.put("point", (Object) new Point(3, 4));
		tree.put("documents.d1.scout", "Lakers");
		tree.put("gone", "x");
		// Removing leaves a deletion entry, which get must still report as absent after the round
		// trip.
		tree.remove("gone");
		tree.markAllToTimestamp(1000L);
		tree.markAllToArchive(false);
		// Put after the archive marks were cleared, so this is the only entry copyFromArchive
		// picks up.
		tree.put("documents.d1.team", "Celtics");
		return tree;
	}

	private static void assertRoundTrip(DataTree expected, DataTree actual) {
		assertEquals(expected, actual);
		// Serialization must keep the stamps and archive marks, not only the values: the read tree
		// still archives just the team entry.
		assertEquals(1000L, ((Item) actual.get("documents.d1.scout")).getTimestamp());
		assertNull(actual.get("gone"));
		DataTree archived = new DataTree();
		archived.copyFromArchive(actual);
		assertEquals(1, archived.size());
		assertEquals("Celtics", archived.getString("documents.d1.team"));
		assertNull(archived.get("documents.d1.scout"));
		assertEquals(new Point(3, 4), ((Item) actual.get("point")).getData());
		assertArrayEquals(new Integer[] { 40, null }, actual.getIntegerArray("widths"));
	}

	/** Whether the tree has an entry, live or deleted, under the name; the entry is dropped. */
	private static boolean holdsEntry(DataTree tree, String name) {
		// A one-element array, because the lambda can capture only effectively final locals yet
		// must record that the listener fired.
		final boolean[] changed = { false };
		tree.addListDataListener(event -> changed[0] = true);
		tree.removePermanently(name);
		return changed[0];
	}

	@Test
	public void everyItemTypeSurvivesFileAndStream() throws Exception {
		DataTree tree = sample();
		File file = File.createTempFile("tree", ".fsb");
		file.deleteOnExit();
		// Both the file form and the DataOutputStream form are read back and held to the same
		// checks.
		tree.write(file);
		assertRoundTrip(tree, DataTree.read(file));

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		tree.write(new DataOutputStream(buffer));
		assertRoundTrip(tree, DataTree.read(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()))));
	}

	@Test
	public void dottedKeysAddressNestedTrees() {
		DataTree tree = sample();
		assertEquals("u-1", tree.getDataTree("file").getString("uuid"));
		DataTree doc = tree.getDataTree("documents.d1");
		assertEquals("documents.d1", doc.getFullName());
		// getDataTree returns the stored subtree itself, so the same instance comes back when
		// looked up by its full name.
		assertSame(doc, tree.getDataTree(doc.getFullName()));
		assertSame(tree, doc.getParent().getParent());
		// A missing path gives the default or null and does not create the subtree.
		assertEquals("def", tree.getString("documents.d2.scout", "def"));
		assertNull(tree.getDataTree("documents.d2"));
		assertEquals(Integer.valueOf(5), tree.getInteger("nothing", 5));
		assertEquals(Boolean.TRUE, tree.getBoolean("flag", false));
	}

	@Test
	public void putStampsAndMarksOnlyChangesAndRemoveLeavesADeletion() {
		DataTree tree = sample();
		final ArrayList<DataTreeChangedEvent> events = new ArrayList<DataTreeChangedEvent>();
		// Kept in a variable so the same listener instance can be removed at the end.
		DataTreeChangedListener listener = events::add;
		tree.addListDataListener(listener);
		// Clearing the marks again drops the team entry's mark, so below only the entries changed
		// here reach the archive.
		tree.markAllToArchive(false);
		events.clear();

		tree.put("documents.d1.scout", "Lakers");   // same value: nothing changes
		assertEquals(1000L, ((Item) tree.get("documents.d1.scout")).getTimestamp());
		assertTrue(events.isEmpty());

		long before = System.currentTimeMillis();
		// A changed value gets the current time and fires one event, whose source is the innermost
		// tree holding the value.
		tree.put("documents.d1.scout", "Bulls");
		assertTrue(((Item) tree.get("documents.d1.scout")).getTimestamp() >= before);
		assertEquals(1, events.size());
		assertSame(tree.getDataTree("documents.d1"), events.get(0).getSource());

		// size counts live entries only: the deletion left by remove is not counted, yet
		// copyFromArchive still carries it along.
		int size = tree.size();
		tree.remove("count");
		assertNull(tree.get("count"));
		assertEquals(size - 1, tree.size());
		DataTree archived = new DataTree();
		archived.copyFromArchive(tree);
		assertEquals("Bulls", archived.getString("documents.d1.scout"));
		assertNull(archived.getString("documents.d1.team"));
		assertEquals(1, archived.size());
		assertTrue(holdsEntry(archived, "count"));   // the deletion goes to the server

		// removePermanently drops the deletion entry too, so nothing about count reaches the
		// archive any more.
		tree.removePermanently("count");
		archived = new DataTree();
		archived.copyFromArchive(tree);
		assertFalse(holdsEntry(archived, "count"));

		DataTree copy = new DataTree();
		// copyFrom keeps the original stamps: the copy's file.uuid still carries 1000.
		copy.copyFrom(tree);
		assertEquals(tree, copy);
		assertEquals(1000L, ((Item) copy.get("file.uuid")).getTimestamp());

		tree.removeListDataListener(listener);
		events.clear();
		tree.put("file.uuid", "u-2");
		assertTrue(events.isEmpty());
	}

	@Test
	public void visitorRewritesStringsAsHtmlFixerDoes() throws Exception {
		DataTree tree = new DataTree();
		// The fixer decodes one level of entities, so "&amp;amp;" becomes "&amp;" and "&lt;b&gt;"
		// becomes "<b>".
		tree.put("documents.d1.text", "&lt;html&gt;&lt;b&gt;Fast &amp;amp; loose&lt;/b&gt;");
		tree.put("documents.d1.t1.table", new String[] { "&lt;html&gt;x&nbsp;y", null });
		// A string under topics, which the checks below show the fixer leaves alone.
		tree.put("topics.t1.text", "&lt;html&gt;kept");
		File file = File.createTempFile("fix", ".fsb");
		file.deleteOnExit();
		// fixFile leaves the unchanged original beside the file with a .bak suffix, which a check
		// below reads back.
		new File(file.getPath() + ".bak").deleteOnExit();
		tree.write(file);

		HtmlFixer.fixFile(file);

		DataTree fixed = DataTree.read(file);
		assertEquals("<html><b>Fast &amp; loose</b>", fixed.getString("documents.d1.text"));
		// Array elements are fixed too, null stays null, and &nbsp; turns into a plain space.
		assertArrayEquals(new String[] { "<html>x y", null }, fixed.getStringArray("documents.d1.t1.table"));
		assertEquals("&lt;html&gt;kept", fixed.getString("topics.t1.text"));
		assertEquals(tree, DataTree.read(new File(file.getPath() + ".bak")));

		// visitNode false keeps the walk at the top level, as Document's creation-date finder needs.
		final ArrayList<String> visited = new ArrayList<String>();
		new DataTreeVisitor() {
			protected void visitItem(Item item) {
				visited.add(item.getName());
			}

			protected boolean visitNode(DataTree node) {
				return false;
			}
		}.walk(fixed.getDataTree("documents.d1"));
		// documents.d1 holds the text item and the subtree t1; since t1 is not entered, text is
		// the only item visited.
		assertEquals(1, visited.size());
	}
}
