/*
 * Builds a TopLayout panel pinned to the bottom: the varargs constructor takes leading settings
 * off the list with readConfig before adding the rest, while the explicit constructors take their
 * settings directly and add every item.
 */
package com.wellarel.commons.ui.layout;

import java.util.Arrays;

/**
 * A panel that lines its parts up in a row pinned to its bottom, as a toolbar or a button bar
 * (see TopLayout). Given as one list, the parts may start with the settings: an alignment, then a
 * gap, then whether to fill the height, e.g. new BottomPanel(1, 20, ok, cancel).
 */
public class BottomPanel extends JInsetPanel
	{
	public BottomPanel(Object... items)
		{
		super(null);
		// Defaults of left alignment and a 5-pixel gap stay when the list starts with no Integer.
		int[] config = { 0, 5 };
		boolean[] fill = { false };
		int read = readConfig(items,config,fill);
		setLayout(new TopLayout(config[0],config[1],fill[0],true));
		add(Arrays.copyOfRange(items,read,items.length));
		}

	public BottomPanel(int align, Object[] items)
		{
		this(align,5,false,items);
		}

	public BottomPanel(int align, int gap, Object[] items)
		{
		this(align,gap,false,items);
		}

	public BottomPanel(int align, int gap, boolean fill, Object[] items)
		{
		super(new TopLayout(align,gap,fill,true));
		add(items);
		}
	}
