/*
 * Exercises the rich text table, the style actions, the undo history, the HTML cleaner and paste
 * handling of the HTML editor. Cell contents are HTML, so column reduces each cell to plain text
 * with makePlainText before comparing. table builds a two-column table from a flat row-major cell
 * list, with widths 50 and 60, and marks row 0 as the column header. Sorting leaves that header
 * row first.
 */
package com.wellarel.commons.ui.editor;

import static org.junit.Assert.*;

import com.wellarel.commons.util.ArrayList2D;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class EditorTest {
	private static String column(RichTextTable table, int column) {
		List<String> texts = new ArrayList<String>();
		for (int r = 0; r < table.getRowCount(); r++)
			texts.add(HtmlEditor.makePlainText(table.getText(r, column)));
		return texts.toString();
	}

	private static RichTextTable table(String... cells) {
		RichTextTable table = new RichTextTable();
		// Half the cell count gives the rows, since every row has two cells.
		table.setTable(new ArrayList2D<String>(cells.length / 2, 2, cells), new Integer[] { 50, 60 });
		table.setColHeader(true);
		return table;
	}

	@Test
	public void tableKeepsRowsColumnsAndSortInStep() {
		RichTextTable table = table("Name", "Pts", "b", "10", "a", "9", "c", "100");
		final int[] changes = new int[1];
		table.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changes[0]++;
			}
		});
		// Sorting by the points column compares the cells as numbers: 9 < 10 < 100 gives a, b, c.
		// A text sort would have put b (10) and c (100) before a (9).
		table.setSortColumn(1);
		table.doSortByColumn();
		assertEquals("[Name, a, b, c]", column(table, 0));
		// One change event for a sort that actually reorders rows.
		assertEquals(1, changes[0]);
		table.doSortByColumn();
		assertEquals("unchanged order reports nothing", 1, changes[0]);
		table.setSortDescending(true);
		table.doSortByColumn();
		assertEquals("[Pts, 100, 10, 9]", column(table, 1));

		// Inserting at 0 shifts the sort column from 1 to 2 and puts width 30 ahead of the others.
		// The new column gets a default title numbered from 1.
		assertTrue(table.insertColumnAt(0, 30));
		assertEquals(Integer.valueOf(2), table.getSortColumn());
		assertEquals(Arrays.asList(30, 50, 60), Arrays.asList(table.getWidths()));
		assertEquals("Col #1", table.getColumnTitle(0));
		assertEquals("Name", table.getColumnTitle(1));
		assertTrue(table.deleteColumnAt(2));
		// Deleting the sorted column resets the sort column to -1.
		assertEquals(Integer.valueOf(-1), table.getSortColumn());
		// After the descending sort, row 1 held c. Removing it leaves b in row 1, under the Name
		// column, which is now at index 1.
		table.deleteRowAt(1);
		ArrayList2D<String> data = table.getTable();
		assertEquals(3, data.getRowCount());
		assertEquals(2, data.getColumnCount());
		assertEquals("b", HtmlEditor.makePlainText(data.get(1, 1)));
		assertTrue(table.deleteColumnAt(0));
		assertFalse("the last column stays", table.deleteColumnAt(0));
		List<JEditorPane> panes = new ArrayList<JEditorPane>();
		// One editor pane per cell: three rows times the one remaining column.
		table.listEditorPanes(panes);
		assertEquals(3, panes.size());
	}

	@Test
	public void cutColumnPastesIntoOtherTable() {
		RichTextTable from = table("H1", "H2", "x", "y");
		RichTextTable to = table("A", "B", "1", "2");
		// With a column selector on, cut from a cell pane removes the whole selected column, which
		// leaves one column.
		from.colSelectors.get(1).setSelected(true);
		List<JEditorPane> cells = new ArrayList<JEditorPane>();
		from.listEditorPanes(cells);
		cells.get(1).cut();
		assertEquals(1, from.getColumnCount());
		to.colSelectors.get(1).setSelected(true);
		cells.clear();
		to.listEditorPanes(cells);
		// Pasting with the second column of to selected inserts the cut column in front of it.
		// H2/y becomes column 1 and B moves to column 2.
		cells.get(0).paste();
		assertEquals(3, to.getColumnCount());
		assertEquals("[H2, y]", column(to, 1));
		assertEquals("[B, 2]", column(to, 2));
	}

	private static HtmlEditor pane(String html) {
		HtmlEditor pane = new RichTextEditor().textPane;
		pane.setText(html);
		return pane;
	}

	@Test
	public void styleActionsToggleOnSelection() {
		HtmlEditor pane = pane("<p>one two</p>");
		Action[] actions = { new BoldAction(), new ItalicAction(), new UnderlineAction() };
		String[] tags = { "<b>one</b>", "<i>one</i>", "<u>one</u>" };
		for (int i = 0; i < 3; i++) {
			// Offsets 1 to 4 cover the word one, since the paragraph's text starts at document
			// offset 1.
			pane.select(1, 4);
			actions[i].actionPerformed(new ActionEvent(pane, 0, null));
			assertTrue(pane.getText(), pane.getText().contains(tags[i]));
			// Selecting the same word and applying the action again removes the style, so each
			// action toggles.
			pane.select(1, 4);
			actions[i].actionPerformed(new ActionEvent(pane, 0, null));
			assertFalse(pane.getText(), pane.getText().contains(tags[i]));
		}
	}

	@Test
	public void undoAndRedoAnEdit() throws Exception {
		HtmlEditor pane = pane("<p>abc</p>");
		// Offset 2 falls right after a, giving aXYbc.
		pane.getDocument().insertString(2, "XY", null);
		ActionEvent e = new ActionEvent(pane, 0, null);
		// The actions are static, and the event's source is what ties them to this pane.
		UndoRedoManager.undoAction.actionPerformed(e);
		assertEquals("abc", pane.getPlainText());
		UndoRedoManager.redoAction.actionPerformed(e);
		assertEquals("aXYbc", pane.getPlainText());
		pane.setText("<p>new</p>");
		UndoRedoManager.undoAction.actionPerformed(e);
		assertEquals("setting the text starts a new history", "new", pane.getPlainText());
	}

	@Test
	public void cleanerKeepsListsTablesAndFormatting() {
		// The list survives as one list: strong becomes b, while spans, styles, the head and the
		// fragment comment are dropped. Nested items are returned flat, in document order.
		HtmlCleaner list = new HtmlCleaner("<html><head><style>p{}</style></head><body><!--StartFragment-->"
				+ "<ul><li><strong>One</strong></li><li style='x'>Two<ul><li><span>Sub</span></li></ul></li></ul></body></html>", 2);
		assertEquals(1, list.getCountList());
		assertEquals(0, list.getCountP() + list.getCountTable());
		assertEquals(Arrays.asList("<b>One</b>", "Two", "Sub"), list.getListItems());

		String table = "<table><tr><th>a</th><td><font color=red face=x>b</font></td></tr><tr><td>c</td></tr></table>";
		ArrayList2D<String> data = new HtmlCleaner(table, 3).getTableData();
		assertEquals(2, data.getRowCount());
		// Of the font attributes only color is kept, requoted. The second row has a single cell,
		// so its missing column reads as an empty string.
		assertEquals("<font color=\"red\">b</font>", data.get(0, 1));
		assertEquals("", data.get(1, 1));

		HtmlCleaner text = new HtmlCleaner(table + "<p>more</p>", 1);
		assertEquals("plain text context flattens tables", 0, text.getCountTable());
		// Three paragraphs, matching the two table rows plus the trailing one.
		assertEquals(3, text.getCountP());
	}

	@Test
	public void pastedHtmlStaysInTheParagraph() {
		HtmlEditor pane = pane("<p>abc</p>");
		pane.setCaretPosition(2);
		TransferHandler handler = pane.getTransferHandler();
		// TextTransfer carries both HTML and plain text. Importing at the caret inlines the
		// fragment's text instead of starting a new paragraph, and em comes out as i.
		assertTrue(handler.importData(pane, new HtmlEditor.TextTransfer("<html><body><p><em>ZZ</em></p></body></html>", "ZZ")));
		assertEquals("aZZbc", pane.getPlainText());
		assertTrue(pane.getText(), pane.getText().contains("<i>ZZ</i>"));
	}
}
