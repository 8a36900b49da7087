/*
 * Puts this component directly onto the given layer of another window's layered pane, so it floats
 * above that window's content; the constructor alone registers it there.
 */
package com.wellarel.commons.ui;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

/**
 * A lightweight window: a component placed on a layer of its owner's layered pane, above the
 * content. It is positioned with setBounds/setLocation in the layered pane's coordinates.
 */
public class JInternalWindow extends JComponent
	{
	public JInternalWindow(RootPaneContainer owner, boolean visible, int layer)
		{
		setVisible(visible);
		owner.getLayeredPane().add(this,Integer.valueOf(layer));
		}
	}
