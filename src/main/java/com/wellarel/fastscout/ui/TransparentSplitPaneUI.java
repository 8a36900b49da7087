/*
 * A split-pane UI that makes the pane non-opaque, removes the pane and divider borders, and paints
 * nothing after the children.
 */
package com.wellarel.fastscout.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class TransparentSplitPaneUI extends BasicSplitPaneUI {
	
	@Override
	public void installUI(JComponent jc) {
		super.installUI(jc);
		jc.setOpaque(false);
		jc.setBorder(null);
		divider.setBorder(null);
	}
	
	@Override
	public void finishedPaintingChildren(JSplitPane jc, Graphics g) {
	}
}
