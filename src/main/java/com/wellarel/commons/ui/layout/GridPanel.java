/*
 * Builds a GridLayout panel and adds the mixed items through JInsetPanel.add, where Integers
 * become square spacers.
 */
package com.wellarel.commons.ui.layout;

import java.awt.GridLayout;

/** A panel with a GridLayout (equal cells) holding the given parts. */
public class GridPanel extends JInsetPanel
	{
	public GridPanel(int rows, int cols, int hgap, int vgap, Object... items)
		{
		super(new GridLayout(rows,cols,hgap,vgap));
		add(items);
		}
	}
