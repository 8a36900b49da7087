/*
 * Builds a TopLayout panel pinned to the top; the varargs constructor takes an optional leading
 * alignment, gap and fill flag through readConfig, defaulting to left, 5 pixels and no fill, while
 * the other constructors pass their settings straight to the layout.
 */
package com.wellarel.commons.ui.layout;

import java.util.Arrays;

/**
 * A panel that lines its parts up in a row pinned to its top (see TopLayout). Given as one list,
 * the parts may start with the settings: an alignment, then a gap, then whether to fill the
 * height.
 */
public class TopPanel extends JInsetPanel
	{
	public TopPanel(Object... items)
		{
		super(null);
		int[] config = { 0, 5 };
		boolean[] fill = { false };
		int read = readConfig(items,config,fill);
		setLayout(new TopLayout(config[0],config[1],fill[0],false));
		add(Arrays.copyOfRange(items,read,items.length));
		}

	public TopPanel(boolean fill, Object[] items)
		{
		this(0,5,fill,items);
		}

	public TopPanel(int align, int gap, Object[] items)
		{
		this(align,gap,false,items);
		}

	public TopPanel(int align, int gap, boolean fill, Object[] items)
		{
		super(new TopLayout(align,gap,fill,false));
		add(items);
		}
	}
