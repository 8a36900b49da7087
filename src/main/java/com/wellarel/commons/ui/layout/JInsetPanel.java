/*
 * Base for the layout panels: it adds its own margin to the border's insets, so every layout
 * reading getInsets keeps that space, and turns mixed item lists into components, labels and
 * JSpacer gaps shaped by the layout's direction. readConfig lets subclasses take leading settings
 * off such a list first.
 */
package com.wellarel.commons.ui.layout;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel with extra inner space (its insets) on top of its border. Parts can be added as a list
 * that mixes components, strings (shown as labels) and Integers (gaps of that many pixels); nulls
 * are skipped.
 */
public class JInsetPanel extends JPanel
	{
	/** Whether new panels paint their background; the program turns this off once at start. */
	private static boolean backgroundOpaque = true;
	private Insets insets = new Insets(0,0,0,0);

	public JInsetPanel(LayoutManager layout, Component... components)
		{
		super(layout);
		// The static flag is read at construction, so changing it later affects only panels made
		// afterwards.
		setOpaque(backgroundOpaque);
		for (Component component : components)
			add(component);
		}

	public static void setBackgroundOpaque(boolean opaque)
		{
		backgroundOpaque = opaque;
		}

	public JInsetPanel setInsets(int inset)
		{
		return setInsets(inset,inset,inset,inset);
		}

	public JInsetPanel setInsets(int top, int left, int bottom, int right)
		{
		insets = new Insets(top,left,bottom,right);
		revalidate();
		return this;
		}

	/** The border's insets plus the panel's own. */
	public Insets getInsets()
		{
		Insets border = super.getInsets();
		return new Insets(border.top + insets.top, border.left + insets.left,
			border.bottom + insets.bottom, border.right + insets.right);
		}

	/** Puts border around the present border. */
	public JInsetPanel addBorder(Border border)
		{
		// Passing border first makes it the outer border, with the existing one kept inside it.
		setBorder(getBorder() == null ? border : BorderFactory.createCompoundBorder(border,getBorder()));
		return this;
		}

	/** Adds the parts in order: a String becomes a label, an Integer a gap along the panel's flow. */
	public void add(Object... items)
		{
		LayoutManager layout = getLayout();
		for (Object item : items)
			{
			if (item instanceof Component)
				add((Component) item);
			else if (item instanceof String)
				add(new JLabel((String) item));
			else if (item instanceof Integer)
				{
				int gap = (Integer) item;
				// Row layouts get a gap of width only and LeftSideLayout one of height only; any
				// other layout, e.g. GridLayout or MatrixLayout, gets a square gap. A 10 in a
				// TopPanel gives a 10x0 spacer.
				boolean row = layout instanceof FlowLayout || layout instanceof TopLayout;
				add(new JSpacer(layout instanceof LeftSideLayout ? 0 : gap, row ? 0 : gap));
				}
			}
		}

	/**
	 * Reads the leading Integers of items (at most ints.length) into ints and a Boolean after them
	 * into flag[0]. Returns how many items were read.
	 */
	static int readConfig(Object[] items, int[] ints, boolean[] flag)
		{
		int read = 0;
		// Integers are taken only from the front and at most ints.length of them, so with { 0, 5 }
		// the list (2, 10, true, ok) sets alignment 2, gap 10 and flag true and returns 3;
		// settings not given keep the caller's defaults.
		while (read < ints.length && read < items.length && items[read] instanceof Integer)
			ints[read] = (Integer) items[read++];
		if (read < items.length && items[read] instanceof Boolean)
			flag[0] = (Boolean) items[read++];
		return read;
		}
	}
