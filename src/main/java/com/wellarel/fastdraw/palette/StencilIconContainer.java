/*
 * Two flags drive layout and painting: collapsed, which a click in the top TITLE_HEIGHT pixels
 * toggles, and beingDragged, which only greys the bar. getPreferredSize shrinks the group to the
 * bar when it is collapsed or while its StencilPalette parent reports a drag. setCollapsed
 * revalidates so that the parent's layout picks up the new height.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.commons.ui.layout.JTitledPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A named group of stencil icons under a title bar (the component name). A click on the title bar
 * collapses the group to the bar or opens it again. While the palette is being reordered by drag
 * and drop every group shows only its bar, so all have the drag image's height.
 */
public class StencilIconContainer extends JPanel
{
  private static final int TITLE_HEIGHT = 20;

  private boolean collapsed = false;

  private boolean beingDragged = false;

  public StencilIconContainer(String name, LayoutManager layout)
  {
    super(layout);
    setName(name);
    setBackground(Color.white);
    // The top inset keeps the icons clear of the title bar with 2 pixels to spare, so the icons
    // start 22 pixels down.
    setBorder(BorderFactory.createEmptyBorder(TITLE_HEIGHT + 2, 4, 4, 4));
    addMouseListener
    (
      new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent ev)
        {
          // Clicks below the bar, on the icons themselves, never toggle the group.
          if (ev.getY() < TITLE_HEIGHT)
            setCollapsed(!collapsed);
        }
      }
    );
  }

  public boolean isCollapsed()
  {
    return collapsed;
  }

  public void setCollapsed(boolean collapsed)
  {
    this.collapsed = collapsed;
    // Revalidate is needed because getPreferredSize depends on the flag; a repaint alone would not
    // resize the group.
    revalidate();
    repaint();
  }

  public void setBeingDragged(boolean beingDragged)
  {
    this.beingDragged = beingDragged;
    repaint();
  }

  /** The title bar. */
  public Dimension getDragImageSize()
  {
    return new Dimension(getWidth(), TITLE_HEIGHT);
  }

  /** The icons below the bar are clipped away when the group shows only its bar. */
  @Override
  public Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    if (collapsed || (getParent() instanceof StencilPalette && ((StencilPalette)getParent()).isDragging()))
      size.height = TITLE_HEIGHT;
    return size;
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    g.setColor(beingDragged ? Color.gray : JTitledPanel.darkBlue);
    g.fillRect(0, 0, getWidth(), TITLE_HEIGHT);
    g.setColor(Color.white);
    g.setFont(getFont().deriveFont(Font.BOLD));
    // The text baseline sits 6 pixels above the bottom of the bar, at y 14 for a 20-pixel bar.
    g.drawString((collapsed ? "+ " : "- ") + getName(), 6, TITLE_HEIGHT - 6);
  }
}
