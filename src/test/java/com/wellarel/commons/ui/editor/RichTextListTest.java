/*
 * Starts the RichTextList demo through its main method and checks the frame it opens: a bulleted
 * list of four items, with add and delete buttons under it.
 */
package com.wellarel.commons.ui.editor;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RichTextListTest {
	@Test
	public void mainShowsABulletedListWhoseButtonsAddAndDeleteItems() throws Exception {
		RichTextList.main(new String[0]);
		JFrame frame = null;
		// main may return before the frame is showing, so this polls up to 300 times, 100 ms apart
		// (about 30 seconds).
		for (int i = 0; i < 300 && frame == null; i++, Thread.sleep(100))
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && "RichTextList Test".equals(f.getTitle()))
					frame = (JFrame) f;
		RichTextList list = (RichTextList) frame.getContentPane().getComponent(0);
		JPanel buttons = (JPanel) frame.getContentPane().getComponent(1);
		assertTrue(list.isBulleted());
		assertEquals(4, list.getItemCount());
		// On the event thread, add appends a fifth item, which is given the text last. Delete,
		// with item 0 as the event source, then removes the first item, which leaves four items
		// with last at index 3.
		SwingUtilities.invokeAndWait(() -> {
			((AbstractButton) buttons.getComponent(0)).doClick();
			list.getItemAt(4).setText("last");
			((AbstractButton) buttons.getComponent(1)).getAction().actionPerformed(new ActionEvent(list.getItemAt(0), 0, ""));
		});
		assertEquals(4, list.getItemCount());
		assertEquals("last", HtmlEditor.makePlainText(list.getItemAt(3).getText()).trim());
		frame.dispose();
	}
}
