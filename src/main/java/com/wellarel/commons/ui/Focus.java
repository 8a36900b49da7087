/*
 * Defers a focus request to the end of the event queue.
 */
package com.wellarel.commons.ui;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Focus requests that hold after a message dialog closes. */
public class Focus
	{
	/**
	 * Gives component the focus once pending events are done, so a dialog that is closing does
	 * not take it back.
	 */
	public static void request(final JComponent component)
		{
		SwingUtilities.invokeLater(new Runnable()
			{
			public void run()
				{
				// Runs on the event dispatch thread after the events already queued.
				component.requestFocusInWindow();
				}
			});
		}
	}
