/*
 * Drives the wizard, progress window, draggable table and link menu without a user. Wizard pages
 * press their own Next or Done button on the event thread once shown, so the whole run ends inside
 * invokeAndWait, and the log records the order of shown and hidden callbacks. The table overrides
 * notifyRowsReordered to capture the computed order instead of changing a model. The link menu is
 * fed tab-separated lines directly through fill.
 */
package com.wellarel.commons.ui;

import static org.junit.Assert.*;

import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.util.CancelledException;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class UiTest {
	/** Clicks the button of the wizard's dialog that reads text. */
	static void click(Container c, String text) {
		// Searches depth-first and clicks every matching button found in any nested container.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				((AbstractButton) child).doClick();
			else if (child instanceof Container)
				click((Container) child, text);
		}
	}

	/**
	 * Each page logs its callbacks into log. An included page then clicks Done if it is last, and
	 * Next > otherwise.
	 */
	static Wizard.Page page(final String name, final boolean included, final boolean last, final List<String> log) {
		return new Wizard.Page(new LeftSideLayout(), name) {
			protected void notifyPageShown(final Wizard w) {
				log.add("shown " + name);
				setButtonStates(true, true, true, last);
				// a page passed over is told it is shown but is never on screen to be clicked
				if (included)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// invokeLater lets the wizard finish showing the page before the
							// button is pressed.
							click(w.getContentPane(), last ? "Done" : "Next >");
						}
					});
			}

			protected void notifyPageHidden(Wizard w, boolean back, boolean finished) {
				log.add("hidden " + name + (finished ? " finished" : ""));
			}

			protected boolean isIncluded() {
				return included;
			}
		};
	}

	@Test
	public void wizardGoesThroughIncludedPagesInOrderAndClosesOnDone() throws Exception {
		final List<String> log = new ArrayList<String>();
		final Wizard wizard = new Wizard(null, "Test");
		wizard.add(page("one", true, false, log));
		wizard.add(page("skipped", false, false, log));
		wizard.add(page("two", true, false, log));
		wizard.add(page("last", true, true, log));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The assertions follow with no other wait, so show must keep the event thread
				// busy until Done closes the wizard.
				wizard.show();
			}
		});
		// The skipped page is shown and hidden before page one is hidden. Only the last page's
		// hide is marked finished.
		assertEquals(Arrays.asList("shown one", "shown skipped", "hidden skipped", "hidden one", "shown two", "hidden two", "shown last", "hidden last finished"), log);
		assertFalse(wizard.isDisplayable());
	}

	@Test
	public void progressWindowRunsItsTaskOffTheEventThreadAndReportsCancel() throws Exception {
		// One-element arrays let the anonymous classes hand results back out.
		final boolean[] offEventThread = { false };
		final ProgressWindow[] window = new ProgressWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Built inside invokeAndWait, yet the task must have run by the time the
				// assertions below execute. The constructor therefore waits for the task, which
				// runs on another thread.
				window[0] = new ProgressWindow("Working", true, new ProgressWindow.Task() {
					public void run(ProgressWindow.Status status) throws Exception {
						offEventThread[0] = !SwingUtilities.isEventDispatchThread();
						status.setMax(2);
						status.advance();
						// Throwing CancelledException is how the task reports a cancel, and the
						// window then reads as canceled.
						throw new CancelledException();
					}
				});
			}
		});
		assertTrue(offEventThread[0]);
		assertTrue(window[0].isCanceled());
	}

	@Test
	public void draggedRowsLandBeforeTheDropRowInTheirOrder() {
		final int[][] told = new int[2][];
		// A model with 5 rows and 1 column, so moveRows has rows to compute an order for.
		RowDraggableJTable table = new RowDraggableJTable(new DefaultTableModel(5, 1)) {
			public void notifyRowsReordered(int[] rowsFrom, int rowTo, int[] indicesTo, int startSelect, int stopSelect) {
				told[0] = indicesTo;
				told[1] = new int[] { startSelect, stopSelect };
			}

			public String toString(int row) {
				return "row " + row;
			}
		};
		// Rows 0 and 2 dropped before row 4: the other rows keep their order (1, 3), then come 0
		// and 2, then 4. This gives {1,3,0,2,4}, with the moved rows selected at positions 2 to 3.
		table.moveRows(new int[] { 0, 2 }, 4);
		assertArrayEquals(new int[] { 1, 3, 0, 2, 4 }, told[0]);
		assertArrayEquals(new int[] { 2, 3 }, told[1]);
		// Dropping before row 0 puts 3 and 4 first, ahead of the untouched 0, 1, 2.
		table.moveRows(new int[] { 3, 4 }, 0);
		assertArrayEquals(new int[] { 3, 4, 0, 1, 2 }, told[0]);
	}

	@Test
	public void linkMenuListsOnlyLinksMatchingBothMasks() {
		LinkMenu menu = new LinkMenu("Videos", "http://localhost/list.txt", 0, 0);
		// Each line is two masks, a title and a link, separated by tabs. Basics has 0xFF and 4,
		// matching both 0xFF and 1 << 2. Pro only has 2 as its second mask, which shares no bit
		// with 4, so it is left out.
		menu.fill("0xFF\t4\tBasics\thttp://a\n1\t2\tPro only\thttp://b\n", 0xFF, 1 << 2);
		assertEquals(1, menu.getItemCount());
		assertEquals("Basics", menu.getItem(0).getText());
		// Empty list text still leaves one item, and that item is disabled.
		menu.fill("", 0xFF, 4);
		assertFalse(menu.getItem(0).isEnabled());
	}
}
