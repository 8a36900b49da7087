/*
 * Before each test an injector binds DocumentManager to ScoutDocumentManager and AppName to
 * FastScout. The tests replace Data.data, create topics with their element classes, make a new
 * document from the DocumentManager and work each element against the document's topic subtree.
 * Editor work runs on the event thread because it builds Swing panes. The first test saves
 * Data.data to a temporary file and reads the scout back; the player-table tests call
 * postprocessDefaults on a bare table.
 */
package com.wellarel.fastscout.elements;

import static org.junit.Assert.*;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.documents.DocumentManager;
import com.wellarel.fastscout.documents.ScoutDocumentManager;
import com.wellarel.fastscout.elements.filter.TableFilter;
import com.wellarel.fastscout.topics.Topic;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.name.Names;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Date;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * A scout's topics are filled from their defaults, edited in their editors, stored back into the
 * scout and kept by the saved file.
 */
public class ElementTest {
	@Before
	public void bindScouts() {
		Commons.setInjector(Guice.createInjector(new AbstractModule() {
			protected void configure() {
				bind(DocumentManager.class).to(ScoutDocumentManager.class);
				bindConstant().annotatedWith(Names.named("AppName")).to("FastScout");
			}
		}));
	}

	@Test
	public void editedTopicsAreStoredAndSaved() throws Exception {
		Data.data = new DataTree();
		new Topic("text", TextElement.class.getName());
		new Topic("table", TableElement.class.getName());
		// Defaults lie under each topic's own subtree, topics.<id>.defaults.
		Data.data.put("topics.text.defaults.text", "<html><body>Zone</body></html>");
		// The stored table starts with its row and column counts, here 3 by 1: the header Pts,
		// then 9 and 12.
		Data.data.put("topics.table.defaults.table", new String[] { "3", "1", "Pts", "9", "12" });
		Data.data.put("topics.table.defaults.sortColumn", 0);
		Data.data.put("topics.table.defaults.sortDescending", true);
		Document doc = Commons.getInstance(DocumentManager.class).newDocument();
		doc.setSeason("2011");
		doc.setDateValue("date", new Date(0));

		SwingUtilities.invokeAndWait(() -> {
			try {
				for (String id : new String[] { "text", "table" }) {
					Element element = Element.newInstance(id);
					DataTree data = doc.getTopic(id);
					// initializeInstance fills data from the defaults before the editor is built.
					element.initializeInstance(data, doc, null);
					// A one-element array, so the listener lambda can count.
					int[] changes = new int[1];
					// TopicNode marks the file changed on each change event of its element.
					element.addChangeListener(e -> changes[0]++);
					element.initEditor(doc, data);
					assertEquals("loading the topic is no edit", 0, changes[0]);
					// Reset and marked clean before typing, so the next checks see only the
					// typing.
					changes[0] = 0;
					element.setDirty(false);
					// With a table the second pane is edited; otherwise the only pane is.
					JEditorPane pane = element.getEditorPanes().get(element.hasTable() ? 1 : 0);
					pane.setCaretPosition(pane.getDocument().getLength());
					pane.replaceSelection(" press");
					assertTrue("typing is an edit", changes[0] > 0);
					// Selects the last 5 characters, the word press just typed.
					pane.select(pane.getDocument().getLength() - 5, pane.getDocument().getLength());
					// Ctrl+B is sent through the pane's key bindings as a key press, without a
					// real keyboard.
					SwingUtilities.processKeyBindings(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED));
					// storeEditor writes the pane's content back into the topic data that is saved
					// below.
					element.storeEditor(data);
				}
			} catch (Exception e) {
				// A lambda passed to invokeAndWait can't throw checked exceptions; wrapping them
				// lets a failure surface from invokeAndWait.
				throw new RuntimeException(e);
			}
		});

		// The temporary file uses Data.EXTENSION and is deleted when the JVM exits.
		File file = File.createTempFile("scout", Data.EXTENSION);
		file.deleteOnExit();
		Data.data.write(file);
		DataTree scout = DataTree.read(file).getDataTree("documents." + doc.getUid());
		assertEquals("Zone press", HtmlEditor.makePlainText(scout.getString("text.text")));
		assertTrue("Ctrl+B makes the selection bold", scout.getString("text.text").contains("<b>press</b>"));
		String[] table = scout.getStringArray("table.table");
		// Index 3, the first row after the two counts and the header, holds 12 with the typed
		// word, and 9 follows at index 4, so the descending sort put 12 first.
		assertEquals("12 press", HtmlEditor.makePlainText(table[3]));
		assertTrue(table[3].contains("<b>press</b>"));
		assertEquals("9", HtmlEditor.makePlainText(table[4]));
		// The sort column from the defaults is kept.
		assertEquals(Integer.valueOf(0), scout.getInteger("table.sortColumn"));
		// The editor title reads the scout's date as text.
		assertEquals(new Date(0).toString(), scout.getString("date"));
	}

	/** Restore Defaults leaves only what the defaults give, though these hold no text. */
	@Test
	public void restoreDefaultsDropsTheTypedText() throws Exception {
		Data.data = new DataTree();
		new Topic("notes", TextElement.class.getName());
		Document doc = Commons.getInstance(DocumentManager.class).newDocument();
		doc.setSeason("2011");
		DataTree data = doc.getTopic("notes");
		// The typed text goes straight into the document's own topic tree, which restoreDefaults
		// then overwrites in place.
		data.put("text", "<html><body>Zone press</body></html>");
		Element.newInstance("notes").restoreDefaults(data, doc, null);
		assertEquals("", data.getString("text"));
	}

	/** The Player Table's filter reads stat cells, padded with &nbsp; as StatsViewer inserts them, as numbers. */
	@Test
	public void playerTableFilterComparesStatCellsAsNumbers() {
		PlayerTableElement players = new PlayerTableElement(new DataTree());
		players.filter = new TableFilter();
		// Both rules must hold: 38 fails GTE 40, 120 fails LT 100, and only 45 (player B) stays.
		players.filter.add(new TableFilter.FilterRule("PTS", TableFilter.Comparison.GTE, "40"));
		players.filter.add(new TableFilter.FilterRule("PTS", TableFilter.Comparison.LT, "100"));
		String[] cells = { "Player", "PTS", "A", "&nbsp;38&nbsp;", "B", "&nbsp;45&nbsp;", "C", "&nbsp;120&nbsp;" };
		DataTree results = new DataTree();
		// 4 rows by 2 columns: the header and three players.
		results.put("table", new ArrayList2D<String>(4, 2, cells).toStringArray());
		players.postprocessDefaults(results);
		ArrayList2D<String> table = new ArrayList2D<String>(results.getStringArray("table"));
		// The header plus B.
		assertEquals(2, table.getRowCount());
		assertEquals("B", table.get(1, 0));
	}

	/** Choosing Top without a count leaves the count unselected; the table keeps all its rows. */
	@Test
	public void playerTableTopWithoutACountKeepsEveryRow() {
		PlayerTableElement players = new PlayerTableElement(new DataTree());
		players.filter = new TableFilter();
		// Top is chosen with no count alongside it.
		players.limitEnd.setSelectedItem("Top");
		DataTree results = new DataTree();
		results.put("table", new ArrayList2D<String>(3, 2, new String[] { "Player", "PTS", "A", "38", "B", "45" }).toStringArray());
		players.postprocessDefaults(results);
		// All 3 rows, the header and both players, remain.
		assertEquals(3, new ArrayList2D<String>(results.getStringArray("table")).getRowCount());
	}
}
