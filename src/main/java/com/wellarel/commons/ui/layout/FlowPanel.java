/*
 * Builds a FlowLayout panel; the varargs constructor reads a leading alignment, gaps and baseline
 * flag only when the first three items are all Integers, otherwise it keeps the left-aligned
 * gapless layout and every Integer becomes a spacer through add.
 */
package com.wellarel.commons.ui.layout;

import java.awt.FlowLayout;
import java.util.Arrays;

/**
 * A panel with a FlowLayout, left aligned and without gaps unless told otherwise. Given as one
 * list, the parts may start with three Integers (alignment, horizontal and vertical gap, as for
 * FlowLayout) and a Boolean (align on the baseline); further Integers are gaps.
 */
public class FlowPanel extends JInsetPanel
	{
	public FlowPanel(Object... items)
		{
		super(new FlowLayout(FlowLayout.LEFT,0,0));
		int read = 0;
		// Requiring three Integers keeps a list such as (10, label) from being read as settings: a
		// lone leading Integer stays a 10-pixel gap, and a fourth Integer after the settings is
		// also a gap.
		if (items.length >= 3 && items[0] instanceof Integer && items[1] instanceof Integer && items[2] instanceof Integer)
			{
			int[] config = new int[3];
			boolean[] baseline = { false };
			read = readConfig(items,config,baseline);
			FlowLayout layout = new FlowLayout(config[0],config[1],config[2]);
			layout.setAlignOnBaseline(baseline[0]);
			setLayout(layout);
			}
		add(Arrays.copyOfRange(items,read,items.length));
		}

	public FlowPanel(int align, Object[] items)
		{
		this(align,0,0,false,items);
		}

	public FlowPanel(int align, int hgap, int vgap, Object[] items)
		{
		this(align,hgap,vgap,false,items);
		}

	public FlowPanel(int align, int hgap, int vgap, boolean baseline, Object[] items)
		{
		super(new FlowLayout(align,hgap,vgap));
		((FlowLayout) getLayout()).setAlignOnBaseline(baseline);
		add(items);
		}
	}
