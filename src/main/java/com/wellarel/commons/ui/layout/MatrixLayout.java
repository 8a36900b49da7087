/*
 * Sizes a grid from its components: sizes gives the column count and each column's and row's
 * largest preferred extent, capped by any maximum size, and both preferredLayoutSize and
 * layoutContainer start from it. layoutContainer may then stretch or shrink the tracks with scale
 * before placing each component in its cell, again no larger than its maximum.
 */
package com.wellarel.commons.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A grid, filled row by row, whose columns are as wide as their widest component and whose rows
 * are as tall as their tallest; a component given a maximum size is kept within it. As with GridLayout,
 * a non-zero row count is kept and the columns follow from the component count, else the column
 * count is kept. When scaled, space above or below the preferred size is shared among the columns
 * and rows in proportion to their size.
 */
public class MatrixLayout implements LayoutManager
	{
	private final int rows, cols, hgap, vgap;
	private boolean scaled;

	public MatrixLayout(int rows, int cols)
		{
		this(rows,cols,0,0);
		}

	public MatrixLayout(int rows, int cols, int hgap, int vgap)
		{
		this(rows,cols,hgap,vgap,true);
		}

	public MatrixLayout(int rows, int cols, int hgap, int vgap, boolean scaled)
		{
		this.rows = rows;
		this.cols = cols;
		this.hgap = hgap;
		this.vgap = vgap;
		this.scaled = scaled;
		}

	public void setScaled(boolean scaled)
		{
		this.scaled = scaled;
		}

	public void addLayoutComponent(String name, Component comp)
		{}

	public void removeLayoutComponent(Component comp)
		{}

	/** Returns the preferred column widths and row heights. */
	private int[][] sizes(Container parent)
		{
		Component[] components = parent.getComponents();
		int n = components.length;
		// With rows fixed the columns are the component count over the rows, rounded up: 7
		// components in 3 rows give 3 columns. At least one column keeps the later divisions by c
		// valid when there are no components or cols is 0.
		int c = Math.max(1,rows > 0 ? (n + rows - 1) / rows : cols);
		// Rows follow from the columns the same way, so 7 components in 3 columns give 3 rows.
		int[][] sizes = { new int[c], new int[(n + c - 1) / c] };
		for (int i = 0; i < n; i++)
			{
			// Hidden components still take a cell, since i counts them, but never widen or
			// heighten it.
			if (!components[i].isVisible())
				continue;
			Dimension d = components[i].getPreferredSize(), max = maximum(components[i]);
			sizes[0][i % c] = Math.max(sizes[0][i % c],Math.min(d.width,max.width));
			sizes[1][i / c] = Math.max(sizes[1][i / c],Math.min(d.height,max.height));
			}
		return sizes;
		}

	/** The maximum size set on c, or no limit. */
	private static Dimension maximum(Component c)
		{
		return c.isMaximumSizeSet() ? c.getMaximumSize() : new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE);
		}

	private static int total(int[] sizes, int gap)
		{
		int sum = 0;
		for (int size : sizes)
			sum += size;
		return sum + gap * Math.max(0,sizes.length - 1);
		}

	public Dimension preferredLayoutSize(Container parent)
		{
		Insets insets = parent.getInsets();
		int[][] sizes = sizes(parent);
		return new Dimension(total(sizes[0],hgap) + insets.left + insets.right,
			total(sizes[1],vgap) + insets.top + insets.bottom);
		}

	public Dimension minimumLayoutSize(Container parent)
		{
		return preferredLayoutSize(parent);
		}

	/** Shares space (which may be negative) among sizes in proportion to them. */
	private static void scale(int[] sizes, int space)
		{
		int sum = total(sizes,0);
		for (int i = 0; i < sizes.length && sum > 0; i++)
			sizes[i] += (int) ((long) space * sizes[i] / sum);
		}

	public void layoutContainer(Container parent)
		{
		Insets insets = parent.getInsets();
		int[][] sizes = sizes(parent);
		if (scaled)
			{
			scale(sizes[0],parent.getWidth() - insets.left - insets.right - total(sizes[0],hgap));
			scale(sizes[1],parent.getHeight() - insets.top - insets.bottom - total(sizes[1],vgap));
			}
		Component[] components = parent.getComponents();
		int c = sizes[0].length;
		for (int i = 0, x = insets.left, y = insets.top; i < components.length; i++)
			{
			Dimension max = maximum(components[i]);
			components[i].setBounds(x,y,Math.min(sizes[0][i % c],max.width),Math.min(sizes[1][i / c],max.height));
			// The step uses the track size, not the component's capped width, so a narrow
			// component leaves the rest of its cell empty and the columns stay aligned.
			x += sizes[0][i % c] + hgap;
			if (i % c == c - 1)
				{
				x = insets.left;
				y += sizes[1][i / c] + vgap;
				}
			}
		}
	}
