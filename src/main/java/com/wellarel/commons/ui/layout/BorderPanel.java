/*
 * Builds a BorderLayout panel from parts given by position, mapping each index to a region through
 * REGIONS; the shorter constructors delegate with zero or equal gaps.
 */
package com.wellarel.commons.ui.layout;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * A panel with a BorderLayout. The parts are placed in the order center, north, west, south,
 * east; a null leaves its region empty.
 */
public class BorderPanel extends JInsetPanel
	{
	private static final String[] REGIONS = { BorderLayout.CENTER, BorderLayout.NORTH, BorderLayout.WEST,
		BorderLayout.SOUTH, BorderLayout.EAST };

	public BorderPanel(Component... parts)
		{
		this(0,0,parts);
		}

	public BorderPanel(int gap, Component... parts)
		{
		this(gap,gap,parts);
		}

	public BorderPanel(int hgap, int vgap, Component... parts)
		{
		super(new BorderLayout(hgap,vgap));
		// Index i picks REGIONS[i], so a fourth part goes south; at most five parts fit the table.
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null)
				add(parts[i],REGIONS[i]);
		}
	}
