/*
 * Draws a blank cell as a rounded outline whose colour shows the sizing, selected or idle state,
 * shows the width figure only while sizing, and offers just the insert commands in its popup.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPopupMenu;

class BlankCellEditor extends TopicCellEditor
{
	public BlankCellEditor(BlankCell topicCell, ReportEditor owner)
	{
		super(topicCell, owner);
	}

	@Override
	protected void buildPopup(JPopupMenu popup)
	{
		addPopupInsertCommands(popup);
	}

	@Override
	protected void paintCellImage(Graphics g, boolean transparent)
	{
		Dimension size = (transparent) ? getDragImageSize() : getSize();
		g.setColor(isSizing() ? Colors.activated : isSelected() ? Colors.text : Colors.medium);
		g.drawRoundRect(0, 0, size.width - 1, size.height - 1, 14, 14);
		if (isSizing())
			paintCellWidth(g);
	}
}
