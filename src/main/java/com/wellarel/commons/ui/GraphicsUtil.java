/*
 * Walks a component's parent chain to find the first container of a given type.
 */
package com.wellarel.commons.ui;

import java.awt.Component;

import javax.swing.RootPaneContainer;

/** Lookups along a component's parents. */
public class GraphicsUtil
	{
	/** Returns component itself or its nearest parent that is a type, or null. */
	public static <T> T getComponentAncestor(Class<T> type, Component component)
		{
		// component itself is tested first and a null component gives null; an internal frame is
		// found before the frame that holds it.
		for (Component c = component; c != null; c = c.getParent())
			if (type.isInstance(c))
				return type.cast(c);
		return null;
		}

	/** Returns the window, applet or internal frame that holds component, or null. */
	public static RootPaneContainer getRootPaneContainer(Component component)
		{
		return getComponentAncestor(RootPaneContainer.class,component);
		}
	}
