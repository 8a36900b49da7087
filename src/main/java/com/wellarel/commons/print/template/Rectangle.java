package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

import org.simpleframework.xml.Attribute;

/**
 * Represents a rectangular region on the rendered page, optionally with an outline and/or background color.
 */
public class Rectangle extends PrimitiveSet implements Alignable
{
    public static final String GRADIENT_NONE = "none";
    public static final String GRADIENT_HORIZONTAL = "horizontal";
    public static final String GRADIENT_VERTICAL = "vertical";
    
    public Rectangle()
    {
    }
    
    public Rectangle(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /**
     * The width of the box as specified in the template.
     */
    @Attribute(required = false, name = "width")
    public String widthSpec = null;

    /**
     * The actual width of the box on the page.
     */
    @Primitive.CopyValidated
    private int width = 0;
    
    /**
     * The height of the box. A value below 1 means the height follows the contents.
     */
    @Attribute(required = false)
    public int height = 0;

    @Attribute(required = false)
    public boolean canSplit = false;
    
    @Attribute(required = false)
    public int rounded = 0;

    /**
     * If linewidth > 0, then the box is outlined in the line color.
     */
    @Attribute(required = false)
    public float linewidth = 0.0f;

    /**
     * If shadowdepth > 0, then draw a shadow.
     */
    @Attribute(required = false)
    public int shadowdepth = 0;
    
    @Attribute(required = false)
    public String linecolor;
    
    @Primitive.CopyValidated
    public Color lineColor;
    
    @Attribute(required = false)
    public String bgcolor;
    
    @Primitive.CopyValidated
    public Color bgColor;
    
    @Attribute(required = false)
    public String bg2color;
    
    @Primitive.CopyValidated
    public Color bg2Color;
    
    @Attribute(required = false)
    public String gradient = GRADIENT_NONE;
    
    @Primitive.CopyValidated
    GradientPaint gradientPaint;
    
    /**
     * The margins provide spacing between the box's internals and its boundary.
     */
    @Attribute(required = false)
    public String margins = "0,0,0,0";
    
    @Primitive.CopyValidated
    public Insets insets = new Insets(0, 0, 0, 0);
    
    /**
     * Whether the box should be filled in (according to the fill color).
     */
    @Attribute(required = false)
    public boolean opaque = true;
    
    @Attribute(required = false)
    public String halign = "none";
    
    @Attribute(required = false)
    public String valign = "none";

    // Temporary variables used during validation.
    @Primitive.CopyValidated
    private Stroke linestroke;
    
    // Shape used to paint the shadow.
    @Primitive.CopyValidated
    private Shape shadowshape;

    @Primitive.CopyValidated
    private boolean fixedHeight = false;
    
    @Primitive.CopyValidated
    private boolean fixedWidth = false;
    
    @Override
    public void validateImpl(LayoutTemplate template, Resolver resolver, int width) throws CancelledException
    {
        fixedHeight = (height > 0);
        // Only an all-digit spec such as "120" counts as a fixed width.
        fixedWidth = (widthSpec != null && widthSpec.matches("[0-9]+"));
        this.width = processWidth(widthSpec, width);
        String[] strings = margins.split(",");
        // margins must be exactly four comma-separated integers in Insets order: top, left,
        // bottom, right. Fewer parts throw ArrayIndexOutOfBoundsException. Spaces such as "0, 0"
        // make parseInt throw NumberFormatException.
        this.insets = new Insets(Integer.parseInt(strings[0]), Integer.parseInt(strings[1]), Integer.parseInt(strings[2]), Integer.parseInt(strings[3]));
        super.validateImpl(template, resolver, this.width - insets.left - insets.right);
        if (height < 1) {
            // When height is below 1 it follows the content. For example, content bottom 40 with
            // top and bottom margins of 5 gives 50.
            height = (super.getMaxY() + insets.top + insets.bottom) - y;
        }
        if (linewidth > 0) {
            linestroke = new BasicStroke(linewidth);
        }
        lineColor = template.getColor(linecolor, resolver);
        bgColor = template.getColor(bgcolor, resolver);
        bg2Color = template.getColor(bg2color, resolver);
        createGradientsAndShadow();
    }
    
    private void createGradientsAndShadow()
    {
        // Create the gradient paint patterns
        if (GRADIENT_HORIZONTAL.equals(gradient)) {
            // The gradient spans the full width or height, from bgColor to bg2Color. "none" or any
            // other value leaves gradientPaint as it is.
            gradientPaint = new GradientPaint(0, 0, bgColor, width, 0, bg2Color);
        } else if (GRADIENT_VERTICAL.equals(gradient)) {
            gradientPaint = new GradientPaint(0, 0, bgColor, 0, height, bg2Color);
        }
        
        // Create the shadow shape
        if (shadowdepth > 0) {
            if (rounded > 0) {
                // The shadow shape is in parent coordinates and shrunk by the depth.
                // paintBorderShadow offsets it down and right. A plain box still uses a tiny 0.25
                // corner arc.
                shadowshape = new java.awt.geom.RoundRectangle2D.Double(x, y, width - shadowdepth, height - shadowdepth, rounded, rounded);
            } else {
                shadowshape = new java.awt.geom.RoundRectangle2D.Double(x, y, width - shadowdepth, height - shadowdepth, 0.25, 0.25); 
            }
        }
    }

    @Override
    public Primitive resolve(LayoutTemplate template, Resolver resolver)
        throws CancelledException
    {
        return ((Rectangle) super.resolve(template, resolver)).resolveRectangle(template, resolver);
    }

    private Rectangle resolveRectangle(LayoutTemplate template, Resolver resolver)
    {
        String [] strings = margins.split(",");
        this.insets = new Insets(Integer.parseInt(strings[0]), Integer.parseInt(strings[1]), Integer.parseInt(strings[2]), Integer.parseInt(strings[3]));
        lineColor = template.getColor(linecolor, resolver);
        bgColor = template.getColor(bgcolor, resolver);
        bg2Color = template.getColor(bg2color, resolver);
        if (linewidth > 0) {
            linestroke = new BasicStroke(linewidth);
        }
        return this;
    }
    
    /**
     * Validate this rectangle, and return a copy of this containing the validated region.
     * The returned object may be equal to this, if the width and height are already determined.
     */
    @Override
    public  Validation<? extends Rectangle> validate(int width, int spaceLeft, boolean atPageTop, boolean canSplit)
    {
        if (validated) {
            return new Validation<Rectangle>(this);
        }
        this.fixedHeight = (height > 0);
        fixedWidth = (widthSpec != null && widthSpec.matches("[0-9]+"));
        this.width = processWidth(widthSpec, width);
        Validation<? extends PrimitiveSet> validation = null;

        Rectangle part1 = null;
        if (primitives.size() > 0) {
            // PrimitiveSet.validate subtracts this x from the width it passes down, so adding x
            // here leaves the children with the box width minus left and right margins. canSplit
            // needs both the caller's permission and this box's own flag.
            validation = super.validate(this.width + x - insets.left - insets.right, spaceLeft - insets.top - insets.bottom, atPageTop && y == 0, canSplit && this.canSplit);
            part1 = (Rectangle) validation.getResult();
        } else {
            // This one has an empty primitive list, so we set part 1 to part2, adjusting for free space (auto-setting the height)
            // if it is permitted to split:
            if (y + height > spaceLeft) {
                if (!canSplit || !(this.canSplit || atPageTop)) {
                    part1 = null;
                } else {
                    validated = true;
                    part1 = (Rectangle) copy();
                    part1.height = spaceLeft - y;
                    height = height - part1.height;
                    y = 0;
                    validated = false;
                }
            } else {
                part1 = this;
            }
            validation = new Validation<Rectangle>(part1, part1 == this);
        }
        
        if (part1 != null) {
            part1.validated = true;
            if (part1.height < 1) {
                // Size the rectangle to its contents.
                part1.setHeight(part1.getNaturalHeight());
            } else if (!valign.equals("none")) {
                // The template's own fixed or auto height choice is kept, so recomputeBounds still
                // resizes to content later.
                boolean fixedHeight = this.fixedHeight;
                part1.setHeight(part1.getHeight()); // the setHeight method influences fixedHeight
                part1.fixedHeight = fixedHeight;
            }
            if (!halign.equals("none")) {
                // apply the width to the objects inside the box
                part1.setWidth(part1.getWidth());
            }
            part1.createGradientsAndShadow();
        }
        return new Validation<Rectangle>(part1, validation);
    }
    
    private int getNaturalHeight()
    {
        return getInnerHeight() + insets.top + insets.bottom;
    }
    
    @Override
    public void recomputeBounds()
    {
    	// Recompute the position of our contents within the rectangle.
        super.recomputeBounds();

        // Resize the actual rectangle according to the size of the
        // contained content.
        if (!fixedHeight && primitives.size() > 0) {
            height = getNaturalHeight();
        }
        createGradientsAndShadow();
    }

    @Override
    public int getHeight()
    {
        return height;
    }
    
    @Override
    public int getWidth()
    {
        return width;
    }
    
    @Override
    public void setHeight(int newHeight)
    {
        this.height = newHeight;
        // fixedHeight becomes true only when the new height is larger than the content needs. A
        // smaller height leaves auto sizing on.
        if (newHeight > getNaturalHeight()) {
            fixedHeight = true;
        }
        int availableHeight = newHeight - insets.top - insets.bottom;
        if (validated && !"none".equals(valign)) {
        	// Now, we run through all the contents in the rectangle,
            // and adjust their location accordingly.
        	// TODO: test out how this works if the contents are taller
            // than the rectangle -- is the height set for the elements?
            for (Primitive p : primitives) {
                // I'm counting on the primitives throwing UnsupportedOperationException here if this is not supported.
                try {
                    if ("top".equals(valign)) {
                        p.setY(0);
                    } else if ("middle".equals(valign)) {
                        // The +1 rounds the top gap up. For example, available height 100 and
                        // child height 31 place the child at y 35.
                        p.setY((availableHeight - p.getHeight() + 1) / 2);
                    } else if ("bottom".equals(valign)) {
                        p.setY(availableHeight - p.getHeight());
                    } else if ("fill".equals(valign)) {
                        p.setY(0);
                        p.setHeight(availableHeight);
                    }
                } catch (UnsupportedOperationException e) {
                    // Do nothing -- OK!
                }
            }
        } else {
            // Without vertical alignment, the inner height goes to PrimitiveSet.setHeight, which
            // stretches the bottom-most children.
            super.setHeight(availableHeight);
        }
        if (validated) {
            createGradientsAndShadow();
        }
    }
    
    @Override
    public void setWidth(int newWidth)
    {
        this.width = newWidth;
        if (validated) {
            fixedWidth = true;
            int availableWidth = newWidth - insets.left - insets.right;
            if ("none".equals(halign)) {
                super.setWidth(availableWidth);
            } else {
                for (Primitive p : primitives) {
                    // I'm counting on the primitives throwing UnsupportedOperationException here if this is not supported.
                    try {
                        if ("left".equals(halign)) {
                            p.setX(0);
                        } else if ("center".equals(halign)) {
                            // For example, available width 200 and child width 50 place the child
                            // at x 75.
                            p.setX((availableWidth - p.getWidth()) / 2);
                        } else if ("right".equals(halign)) {
                            p.setX(availableWidth - p.getWidth());
                        } else if ("fill".equals(halign)) {
                            p.setX(0);
                            p.setWidth(availableWidth);
                        }
                    } catch (UnsupportedOperationException e) {
                        // Do nothing -- OK!
                    }
                }
            }
            createGradientsAndShadow();
        } else {
            // not validated yet: keep the width as the width spec.
            widthSpec = Integer.toString(newWidth);
        }
    }
    
    @Override
    public void render(Graphics2D g2d, LayoutTemplate template, int width)
    {
        // Nothing is drawn, not even the children, when the height or width is 0 or less.
        if (height > 0 && this.width > 0) {
            if (opaque) {
                if (shadowdepth > 0) {
                    paintBorderShadow(g2d, shadowdepth, shadowshape);
                }
                g2d.translate(x, y);
                if (gradientPaint != null) {
                    g2d.setPaint(gradientPaint);
                } else {
                    g2d.setColor(bgColor);
                }
                if (rounded > 0) {
                    g2d.fillRoundRect(0, 0, this.width, height, rounded, rounded);
                } else {
                    g2d.fillRect(0, 0, this.width, height);
                }
                g2d.translate(-x, -y);
            }

            g2d.translate(x + insets.left, y + insets.top);
            for (Primitive primitive : primitives) {
                primitive.render(g2d, template, this.width - insets.left - insets.right);
            }
            g2d.translate(-x - insets.left, -y - insets.top);
            // The outline is drawn after the fill and the children so it stays on top.
            if (linewidth > 0) {
                g2d.setColor(lineColor);
                g2d.setStroke(linestroke);
                if (rounded > 0) {
                    g2d.drawRoundRect(x, y, this.width, height, rounded, rounded);
                } else {
                    g2d.drawRect(x, y, this.width, height);
                }
            }
        }
    }

    public static java.awt.Color getMixedColor(java.awt.Color src1, float src1scale, java.awt.Color src2, float src2scale)
    {
        float[] c1 = src1.getComponents(null);
        float[] c2 = src2.getComponents(null);
        for (int i = 0; i < c1.length; i++) {
            c1[i] = (c1[i] * src1scale + c2[i] * src2scale);
        }
        // Index 3 is read as alpha, so both colors are expected to yield four components.
        return new Color(c1[0], c1[1], c1[2], c1[3]);
    }
    
    public static void paintBorderShadow(Graphics2D g, int shadowDepth, Shape shape)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int totalDepth = shadowDepth * 2;
        int offset = shadowDepth * 4 / 5;
        // The widest and palest stroke is drawn first, and each narrower, darker one goes on top.
        // For example, depth 5 gives offset 4 and strokes of 10, 8, 6, 4 and 2, with darkGray
        // weights 0, 2/9, 4/9, 6/9 and 8/9.
        for (int i = totalDepth; i >= 2; i -= 2) {
            float scale = ((float) (totalDepth - i) / (float) (totalDepth -1));
            g.setColor(getMixedColor(Color.darkGray, scale, Color.white, 1.0f - scale));
            g.setStroke(new BasicStroke(i));
            g.translate(offset, offset);
            g.draw(shape);
            g.translate(-offset, -offset);
        }
    }
    
    /**
     * If canSplit is true or the rectangle is at the top of the page, the rectangle is split
     * at the given height. Otherwise, the rectangle is returned unsplit.
     *
     * <p>There's one special case: if the Rectangle.primitives.size() == 0, then we split the
     * rectangle directly.</p>
     *
     * @param height The height at which to split
     * @return the splitResult
     */
    @Override
    protected SplitResult<? extends PrimitiveSet> splitImpl(int height, LayoutTemplate template, boolean atPageTop)
    {
        // A zero-height box, or one that may not split and is not at the page top, is returned
        // whole.
        if (!(canSplit || atPageTop) || this.height == 0) {
            return new SplitResult<Rectangle>(this);
        } else {
            if (this.size() == 0) {
                // just split on the border of the rectangle:
                Rectangle part1 = (Rectangle)super.copy();
                Rectangle part2 = (Rectangle)super.copy();
                // For example, height 300 split at 120 gives part1 120 high, and part2 180 high at
                // y 120.
                part1.height = height;
                part2.height -= height;
                part2.y = height;
                return new SplitResult<Rectangle>(part1, part2);
            } else {
                // The vertical margins are taken out of the height available to the children.
                return super.splitImpl(height - insets.top - insets.bottom, template, atPageTop);
            }
        }
    }

    @Override
    public int getMaxX()
    {
        // The bounds are the box itself, margins and fixed size included, not just the content
        // extent.
        return x + width;
    }

    @Override
    public int getMaxY()
    {
        return y + height;
    }
}
