/*
 * Draws the page-break cell in the report editor as short bars at both ends with a centered "Page
 * Break" label. A white rounded background is added when painting for the cell editor, and a
 * rounded outline when selected. Its popup offers the insert commands and a delete, it is fixed at
 * 100 by 24 preferred, and it reports a zero side-handle size.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

class PageBreakEditor
   extends TopicCellEditor
{
   PageBreakEditor(PageBreakCell cell, ReportEditor reportEditor)
   {
      super(cell, reportEditor);
   }

   public PageBreakCell getCell()
   {
      return (PageBreakCell)super.getCell();
   }

   protected void paintCellImage(Graphics g, boolean forCellEditor)
   {
      if (forCellEditor)
      {
         g.setColor(Color.white);
         // The rounded background is drawn only when painting for the cell editor.
         g.fillRoundRect(0, 0, getWidth() - 1, 24, 14, 14);
      }

      g.setColor(Colors.dark);
      // Each end gets a 40-pixel bar, 3 pixels thick, starting at y 11, just above the text
      // baseline at 17.
      g.fillRect(0, 11, 40, 3);
      g.fillRect(getWidth() - 40, 11, 40, 3);

      g.setColor(Colors.text);
      // Centered by subtracting half the text width from half the cell width; for example, width
      // 100 and text width 60 put the text at x 20.
      g.drawString(PageBreakCell.PAGE_BREAK,
         getWidth() / 2 - g.getFontMetrics().stringWidth(PageBreakCell.PAGE_BREAK) / 2, 17);

      if (isSelected())
      {
         g.drawRoundRect(0, 0, getWidth() - 1, 23, 14, 14);
      }
   }

   protected void buildPopup(JPopupMenu menu)
   {
      addPopupInsertCommands(menu);
      menu.addSeparator();
      menu.add(new AbstractAction(PrintStrings.getString("msgDeletePageBreak"))
         {
            public void actionPerformed(ActionEvent evt)
            {
               // Deletes whichever cell the report editor has selected, which is this one when its
               // popup is open.
               getReportEditor().deleteSelectedCell();
            }
         });
   }

   public Dimension getPreferredSize()
   {
      return new Dimension(100, 24);
   }

   public int getSideHandleSize()
   {
      return 0;
   }
}
