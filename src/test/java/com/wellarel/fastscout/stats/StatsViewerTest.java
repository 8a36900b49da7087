/*
 * Starts StatsViewer.main on a daemon thread, so that the thread, left blocked at the licence
 * dialog, cannot keep the JVM running. It then polls all windows every 100 ms, up to 300 times,
 * for a showing dialog whose title ends in "Activation". Once that dialog is found, no StatsViewer
 * may be showing, the frame titled "test StatsViewer" must be showing, and main must still be
 * waiting.
 */
package com.wellarel.fastscout.stats;

import static org.junit.Assert.*;

import com.wellarel.commons.Commons;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

public class StatsViewerTest {
	@Test
	public void mainShowsItsEditorFrameAndStopsAtTheLicenceCheck() throws Exception {
		Thread main = new Thread(() -> StatsViewer.main(new String[0]));
		main.setDaemon(true);
		main.start();
		JDialog activation = null;
		for (int i = 0; i < 300 && activation == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().endsWith("Activation"))
					activation = (JDialog) w;
		assertNotNull(activation);
		JFrame frame = null;
		for (Window w : Window.getWindows()) {
			assertFalse("no stats viewer without a licence", w instanceof StatsViewer && w.isShowing());
			if (w instanceof JFrame && w.isShowing() && "test StatsViewer".equals(((JFrame) w).getTitle()))
				frame = (JFrame) w;
		}
		assertNotNull(frame);
		// Insert Stat needs an HTML pane and the application's name.
		assertTrue(((JTextPane) frame.getContentPane().getComponent(0)).getDocument() instanceof HTMLDocument);
		assertEquals("FastScout", Commons.getAppName());
		// The dialog stays up: closing it only opens it again, and Exit ends the JVM.
		assertTrue(main.isAlive());
	}
}
