/*
 * Starts the rich-text editor through Main.main to check the Style menu's Bold action on a
 * selection. It also builds an FSRichTextEditor directly to check the tooltip of a stat span,
 * whose text the test places in the global Data.data tree.
 */
package com.wellarel.fastscout.ui.editor;

import static org.junit.Assert.*;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.Data;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EditorMainTest {
	@Test
	public void styleMenuBoldsTheSelection() throws Exception {
		Main.main(new String[0]);
		JFrame frame = null;
		// Takes the last showing frame, so Main's window must be the only one showing.
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				frame = (JFrame) f;
		// The content pane is expected to hold a panel with the menu bar at index 0, and the
		// scroll pane around the text pane at index 1.
		JTextPane pane = (JTextPane) ((JScrollPane) frame.getContentPane().getComponent(1)).getViewport().getView();
		JMenu style = ((JMenuBar) ((javax.swing.JPanel) frame.getContentPane().getComponent(0)).getComponent(0)).getMenu(0);
		assertEquals("Style", style.getText());
		assertEquals("Bold", style.getItem(0).getText());
		SwingUtilities.invokeAndWait(() -> {
			pane.setText(Main.EMPTY_DOCUMENT);
			pane.replaceSelection("Press");
			pane.selectAll();
			// The action is fired directly, with the pane as source, rather than through the menu.
			style.getItem(0).getAction().actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, ""));
		});
		// Whitespace is collapsed so that line breaks and indents in the HTML output don't matter.
		assertTrue(pane.getText(), pane.getText().replaceAll("\\s+", " ").contains("<b>Press</b>"));
		frame.dispose();
	}

	@Test
	public void anInsertedStatShowsItsTooltip() throws Exception {
		Data.data = new DataTree();
		// The span's sql value "pts" is expected to be looked up under query, giving the
		// description "Points".
		Data.data.putDataTree("query").putDataTree("pts").put("description", "Points");
		SwingUtilities.invokeAndWait(() -> {
			FSRichTextEditor editor = new FSRichTextEditor();
			editor.setText("<p>Scored <span class=\"stat\" sql=\"pts\">12</span></p>");
			// The pane needs a size to lay out before modelToView2D can give bounds.
			editor.textPane.setSize(400, 100);
			java.awt.Rectangle at;
			try {
				at = editor.textPane.modelToView2D(8).getBounds();
			} catch (javax.swing.text.BadLocationException e) {
				throw new AssertionError(e);
			}
			// Swing draws a tooltip as HTML only when it starts with <html>.
			assertEquals("<html>Points", editor.textPane.getToolTipText(new MouseEvent(editor.textPane, MouseEvent.MOUSE_MOVED, 0, 0, at.x + 1, at.y + 1, 0, false)));
		});
	}
}
