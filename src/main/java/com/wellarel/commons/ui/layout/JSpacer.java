/*
 * A fixed-size empty component: equal preferred, minimum and maximum sizes keep layouts from
 * stretching or shrinking it.
 */
package com.wellarel.commons.ui.layout;

import java.awt.Dimension;

import javax.swing.JComponent;

/** An empty component of a fixed size that keeps its neighbours apart. */
public class JSpacer extends JComponent
	{
	public JSpacer(int width, int height)
		{
		Dimension size = new Dimension(width, height);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		}
	}
