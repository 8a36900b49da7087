/*
 * A JLabel that shows a stencil in the palette, from which subclasses create the stencils placed
 * on frames. The base class only sets the text, icon, alignment, tool tip and font; subclasses
 * fill in the template stencil and say whether placing it starts editing.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/** An entry of the stencil palette: a label whose icon shows the stencil it places on a frame. */
public abstract class StencilIcon extends JLabel
{
  protected static final Font arial = new Font("Arial", Font.PLAIN, 12);

  protected Stencil stencilTemplate;

  /**
   * Each entry gets its own render properties, created with the label.
   */
  protected RenderProperties renderPropsPalette = new RenderProperties();

  public StencilIcon(String text, Icon icon, int horizontalAlignment, String toolTip, Font font)
  {
    super(text, icon, horizontalAlignment);
    setToolTipText(toolTip);
    setFont(font);
  }

  /** Whether a stencil placed from this icon opens for editing at once. */
  public abstract boolean startInEditMode();

  /** A new stencil for a frame, moved by the offsets. */
  public abstract Stencil createStencil(double xOffset, double yOffset);
}
