/*
 * Builds a LeftSideLayout panel; the varargs constructor takes an optional leading alignment, gap
 * and fill flag off the list through readConfig, defaulting to left, gap 5 and no fill, while the
 * other constructors pass their settings straight to the layout and add every item.
 */
package com.wellarel.commons.ui.layout;

import java.util.Arrays;

/**
 * A panel that stacks its parts from the top down (see LeftSideLayout). Given as one list, the
 * parts may start with the settings: an alignment, then a gap, then whether to fill the width,
 * e.g. new LeftSidePanel(0, 10, true, label, field).
 */
public class LeftSidePanel extends JInsetPanel
	{
	public LeftSidePanel(Object... items)
		{
		super(null);
		int[] config = { 0, 5 };
		boolean[] fill = { false };
		int read = readConfig(items,config,fill);
		setLayout(new LeftSideLayout(config[0],config[1],fill[0]));
		add(Arrays.copyOfRange(items,read,items.length));
		}

	public LeftSidePanel(boolean fill, Object[] items)
		{
		this(0,5,fill,items);
		}

	public LeftSidePanel(int align, Object[] items)
		{
		this(align,5,false,items);
		}

	public LeftSidePanel(int align, int gap, Object[] items)
		{
		this(align,gap,false,items);
		}

	public LeftSidePanel(int align, int gap, boolean fill, Object[] items)
		{
		super(new LeftSideLayout(align,gap,fill));
		add(items);
		}
	}
