/*
 * Lines components up in a row, the horizontal counterpart of LeftSideLayout: preferredLayoutSize
 * sums visible widths plus gaps and takes the tallest height, and layoutContainer places each
 * visible component at its preferred width, shifting the whole row by the unused width.
 */
package com.wellarel.commons.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lines the visible components up in one row, gap pixels apart, at their preferred widths,
 * pinned to the top (or to the bottom). align places the row (FlowLayout.LEFT, CENTER or RIGHT);
 * with fill every component takes the whole height.
 */
public class TopLayout implements LayoutManager
	{
	private final int align, gap;
	private final boolean fill, bottom;

	public TopLayout()
		{
		this(0,0,false,false);
		}

	TopLayout(int align, int gap, boolean fill, boolean bottom)
		{
		this.align = align;
		this.gap = gap;
		this.fill = fill;
		this.bottom = bottom;
		}

	public void addLayoutComponent(String name, Component comp)
		{}

	public void removeLayoutComponent(Component comp)
		{}

	public Dimension preferredLayoutSize(Container parent)
		{
		Insets insets = parent.getInsets();
		int width = 0, height = 0, count = 0;
		for (Component c : parent.getComponents())
			{
			if (!c.isVisible())
				continue;
			Dimension d = c.getPreferredSize();
			width += d.width + (count++ > 0 ? gap : 0);
			height = Math.max(height,d.height);
			}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}

	public Dimension minimumLayoutSize(Container parent)
		{
		return preferredLayoutSize(parent);
		}

	public void layoutContainer(Container parent)
		{
		Insets insets = parent.getInsets();
		int height = parent.getHeight() - insets.top - insets.bottom;
		int spare = parent.getWidth() - preferredLayoutSize(parent).width;
		// Spare is measured against the preferred size including insets; negative spare in a
		// too-narrow parent counts as zero, so the row starts at the left inset and runs past the
		// right. 60 spare pixels with align 2 shift it by 60.
		int x = insets.left + Math.max(0,spare) * align / 2;
		for (Component c : parent.getComponents())
			{
			if (!c.isVisible())
				continue;
			Dimension d = c.getPreferredSize();
			int h = fill ? height : Math.min(height,d.height);
			// With bottom set, y is pushed down by the height left over, so shorter components sit
			// on the lower edge.
			c.setBounds(x,bottom ? insets.top + height - h : insets.top,d.width,h);
			x += d.width + gap;
			}
		}
	}
