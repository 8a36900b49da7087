/*
 * Palette icon that shows a miniature of a saved stencil and drops copies of it onto the drawing.
 * The constructor shifts the stencil so its bounding box starts at the origin. It then finds a
 * scale that fits the stencil inside a 30x40 box with a margin, and the icon paints it centred at
 * that scale. A right-click menu removes or renames the stencil or its group. It does this by
 * writing hide and name entries into the DataTree nodes behind the palette, updating the icon
 * containers to match and publishing a StencilRemoved event on removals.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.bushe.swing.event.EventBus;

public class SavedStencilIcon extends StencilIcon
{
  public static final int HEIGHT = 40;
  public static final int WIDTH = 30;
  
  /**
   * Bounding box after the shift to the origin, in stencil units; paintIcon uses it with scale to
   * centre the drawing.
   */
  Rectangle2D bounds;
  double scale;

  /**
   * Saved-stencil entry this icon stands for; its parent is the group node.
   */
  DataTree node;

  public SavedStencilIcon(Stencil stencil, String name, DataTree node)
  {
    super(name, null, 2, null, arial.deriveFont(Font.BOLD, 10.0F));
    setIconTextGap(5);
    stencilTemplate = stencil;
    this.node = node;
    
    renderPropsPalette.isPaletteIcon = true;
    
    // Make coordinates non-negative and compute scale
    bounds = stencil.getBoundingRectangle(Court.Orientation.Vertical);
    // The stencil passed in is moved so the minimum corner of its bounding box sits at (0, 0),
    // then measured again. paintIcon and createStencil rely on that origin.
    stencil.move(-bounds.getMinX(), -bounds.getMinY(), null);
    bounds = stencil.getBoundingRectangle(Court.Orientation.Vertical);
    // Taking the smaller of the two axis ratios keeps the whole shape inside the box, and 0.7
    // leaves a margin. Example: a 60x40 shape gives 0.7 × min(40/40, 30/60) = 0.35, so it is drawn
    // 21x14.
    scale = 0.7 * Math.min(HEIGHT / bounds.getHeight(), WIDTH / bounds.getWidth());

    setIcon
    (
      new Icon()
      {
        public int getIconHeight()
        {
          return HEIGHT;
        }
        
        public int getIconWidth()
        {
          return WIDTH;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
          // The transform is saved here and put back after rendering, so the scaling does not
          // carry into the rest of the label's painting.
          AffineTransform at = ((Graphics2D)g).getTransform();
          Rendering.push(g, Rendering.normalRenderingHints);
          ((Graphics2D)g).scale(scale, scale);
          ((Graphics2D)g).translate((WIDTH / scale - bounds.getWidth()) / 2, (HEIGHT / scale - bounds.getHeight()) / 2);
          stencilTemplate.render((Graphics2D)g, renderPropsPalette);
          Rendering.pop(g);
          ((Graphics2D)g).setTransform(at);
        }
      }
    );
    addMouseListener
    (
      new MouseAdapter()
      {
        @Override
        public void mousePressed(MouseEvent ev)
        {
          // The popup trigger is checked on both press and release because platforms differ on
          // which event carries it.
          if(ev.isPopupTrigger())
            showPopup(ev.getX(), ev.getY());
        }

        @Override
        public void mouseReleased(MouseEvent ev)
        {
          if(ev.isPopupTrigger())
            showPopup(ev.getX(), ev.getY());
        }
        
      }
    );
    
  }
  
  @Override
  public Stencil createStencil(double xOffset, double yOffset)
  {
    // Moves a copy, so the template stays at the origin for later drops and painting.
    Stencil result = stencilTemplate.copy();
    result.move(xOffset, yOffset, null);
    return result;
  }
  
  @Override
  public boolean startInEditMode()
  {
    return false;
  }
  
  public void showPopup(int x, int y)
  {
    JPopupMenu popup = new JPopupMenu();
    popup.add
    (
      new AbstractAction("Remove")
      {
        public void actionPerformed(ActionEvent ev)
        {
          int confirmed = JOptionPane.showConfirmDialog(FastDrawGUI.getUI().getFrame(), "Delete Saved Stencil?", "FastDraw", JOptionPane.YES_NO_OPTION);
          if(confirmed == JOptionPane.YES_OPTION)
          {
            // Removal flags the node hidden and takes the icon off its container, rather than
            // dropping the node from the tree here.
            node.put("hide", Boolean.valueOf(true));
            StencilIconContainer container = (StencilIconContainer)getParent();
            container.remove(SavedStencilIcon.this);
            // When the group's last stencil goes, the group node is hidden too and its container is
            // removed from the palette. The data is asked, since a filter may hide other icons.
            if(!hasVisibleStencils(node.getParent()))
            {
              node.getParent().put("hide", Boolean.valueOf(true));
              container.getParent().remove(container);
            }
            EventBus.publish(new SavedStencilManager.StencilRemoved());
            FastDrawGUI.getUI().getFrame().repaint();
          }
        }
      }
    );
    popup.add
    (
      new AbstractAction("Rename...")
      {
        public void actionPerformed(ActionEvent ev)
        {
          String newName = 
          (
            (String)
            JOptionPane.showInputDialog
            (
              FastDrawGUI.getUI().getFrame(), 
              "Rename Saved Stencil:", 
              "FastDraw", 
              JOptionPane.PLAIN_MESSAGE, 
              null, 
              null, 
              getText()
            )
          );
          // Cancel or blank input leaves the name alone. The trimmed text goes both into the node
          // and onto the label.
          if(newName != null && newName.trim().length() > 0)
          {
            newName = newName.trim();
            node.put("name", newName);
            setText(newName);
            SavedStencilIcon.this.repaint();
          }
        }
      }
    );
    
    popup.addSeparator();
    popup.add
    (
      new AbstractAction("Rename Group")
      {
        public void actionPerformed(ActionEvent ev)
        {
          DataTree groupNode = node.getParent();
          String newName = 
          (
            (String)
            JOptionPane.showInputDialog
            (
              FastDrawGUI.getUI().getFrame(), 
              "Rename Saved Stencil:", 
              "FastDraw", 
              JOptionPane.PLAIN_MESSAGE, 
              null, 
              null, 
              groupNode.getString("name")
            )
          );
          // The group node and the container heading both take the new name. The frame is
          // repainted even when the rename is cancelled.
          if(newName != null && newName.trim().length() > 0)
          {
            newName = newName.trim();
            groupNode.put("name", newName);
            ((StencilIconContainer)getParent()).setName(newName);
          }
          FastDrawGUI.getUI().getFrame().repaint();
        }
      }
    );
    popup.add
    (
      new AbstractAction("Remove Entire Group")
      {
        public void actionPerformed(ActionEvent ev)
        {
          int confirmed = JOptionPane.showConfirmDialog(FastDrawGUI.getUI().getFrame(), "Are you sure you want to remove the entire group?  All saved stencils in this group will be removed.", "FastDraw", JOptionPane.YES_NO_OPTION);
          if(confirmed == JOptionPane.YES_OPTION)
          {
            // Both this stencil's node and its group node are flagged hidden, and the group's
            // whole container is removed from the palette.
            node.put("hide", Boolean.valueOf(true));
            StencilIconContainer container = (StencilIconContainer)getParent();
            container.remove(SavedStencilIcon.this);
            node.getParent().put("hide", Boolean.valueOf(true));
            container.getParent().remove(container);
            EventBus.publish(new SavedStencilManager.StencilRemoved());
            FastDrawGUI.getUI().getFrame().repaint();
          }
        }
      }
    );
    popup.show(this, x, y);
  }

  private static boolean hasVisibleStencils(DataTree group)
  {
    // A child counts as visible unless its hide flag equals TRUE, so a missing flag and a false
    // one both count. The node just flagged by Remove is therefore left out.
    for(Object o : group)
      if(o instanceof DataTree && !Boolean.TRUE.equals(((DataTree)o).getBoolean(SavedStencilManager.HIDE)))
        return true;
    return false;
  }
  
}
