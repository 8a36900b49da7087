/*
 * Stacks components vertically: preferredLayoutSize sums visible heights with gaps and takes the
 * widest width, and also serves as the minimum; layoutContainer walks the same visible components
 * in order, narrowing each to the available width.
 */
package com.wellarel.commons.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Stacks the visible components from the top down, each at its preferred height and gap pixels
 * apart. align places them across (FlowLayout.LEFT, CENTER or RIGHT); with fill they take the
 * whole width. An HTML label narrower than its text is given the height of its wrapped text.
 */
public class LeftSideLayout implements LayoutManager
	{
	private final int align, gap;
	private final boolean fill;

	public LeftSideLayout()
		{
		this(0,5);
		}

	public LeftSideLayout(int align, int gap)
		{
		this(align,gap,false);
		}

	public LeftSideLayout(int align, int gap, boolean fill)
		{
		this.align = align;
		this.gap = gap;
		this.fill = fill;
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
			width = Math.max(width,d.width);
			// The gap comes only before the second and later visible components, so three 20-pixel
			// items with gap 5 need 70 pixels.
			height += d.height + (count++ > 0 ? gap : 0);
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
		int width = parent.getWidth() - insets.left - insets.right;
		int y = insets.top;
		for (Component c : parent.getComponents())
			{
			if (!c.isVisible())
				continue;
			Dimension d = c.getPreferredSize();
			int w = fill ? width : Math.min(width,d.width);
			int h = d.height;
			// The rendered HTML View of a label is kept under BasicHTML.propertyKey; sizing it to
			// the narrowed width and asking its vertical span gives the wrapped height, so text
			// cut in width grows downward instead.
			View html = c instanceof JComponent ? (View) ((JComponent) c).getClientProperty(BasicHTML.propertyKey) : null;
			if (html != null && w < d.width)
				{
				html.setSize(w,0);
				h = (int) Math.ceil(html.getPreferredSpan(View.Y_AXIS));
				}
			// align / 2 maps 0, 1, 2 to left, centre and right: with 100 spare pixels, align 1
			// offsets by 50.
			c.setBounds(insets.left + (width - w) * align / 2,y,w,h);
			y += h + gap;
			}
		}
	}
