/*
 * A rectangular region at x,y that holds a PrimitiveSet and lays it out within a width and height.
 * A width or height below 1 means space measured back from the available width or the page height.
 * validate measures the contents against the available space and, when they do not all fit,
 * returns a copy holding only the part that fit. splitImpl breaks a block at a vertical position
 * under orphan rules. place and render pass on to the contents, and render shifts the graphics
 * origin to the block's corner.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.print.Page;
import com.wellarel.commons.util.CancelledException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Transient;

public class ContentBlock extends Primitive 
{
	//for deserialization
	public ContentBlock() {}
	
	public ContentBlock(int x, int y)
	{
		this.x=x;
		this.y=y;
	}
	
	public ContentBlock(int x, int y, int width, int height)
	{
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
	}
	
	public ContentBlock(String widthSpec)
	{
		this.widthSpec=widthSpec;
	}

	@Attribute(required=false, name="width")
	public String widthSpec=null;
	
	@CopyValidated
	public int width=0;
	
	@Attribute(required=false)
	public int height=0;

	@Attribute(required=false)
	public String id;
	
	@NoCopy @Transient
	public PrimitiveSet primitives;	
	
	@Override
	public List<Primitive> getPrimitives()
	{
		return primitives.primitives;
	}

	@NoCopy @Transient
	private Color highlightColor;

	public Color getHighlightColor()
	{
		return highlightColor;
	}

	public void setHighlightColor(Color highlightColor)
	{
		this.highlightColor = highlightColor;
	}

	@Override
	public void validateImpl(LayoutTemplate spec, Resolver resolver, int availableWidth) throws CancelledException
	{
		if (widthSpec != null)
			width = processWidth(widthSpec, availableWidth);
		// A width below 1 is an offset from the right edge: with availableWidth 500, x 20 and
		// width -10 the block gets 470.
		if (width < 1) width=availableWidth-x+width;
		// Height works the same way against the page height: pageheight 792, y 100 and height 0
		// give 692.
		if (height < 1) height=spec.pageheight.intValue()-y+height;
		if (primitives != null)
			primitives.validate(spec, resolver, width);
	}
	
	@Override
	public ContentBlock resolve(LayoutTemplate spec, Resolver resolver) throws CancelledException
	{
		super.resolve(spec, resolver);
		if (primitives != null)
			primitives = (PrimitiveSet)primitives.resolve(spec, resolver);
		return this;
	}
	
	@Override
	public Validation<? extends ContentBlock> validate(int availableWidth, int availableHeight, boolean startOfParagraph, boolean endOfParagraph)
	{
		if (widthSpec != null)
			width = processWidth(widthSpec, availableWidth);
		int localwidth=width;
		if (width < 1) localwidth=availableWidth-x+width;
		// localheight starts as all the space below y, whatever height holds, and only a height
		// below 1 reduces it: availableHeight 700, y 100 and height -50 give 550.
		int localheight=availableHeight-y;
		if (height < 1) localheight=availableHeight-y+height;
		
		if (primitives != null && primitives.size() > 0)
		{
			// The contents start a paragraph only when the block sits at the very top, y 0.
			Validation<? extends PrimitiveSet> subValidation = primitives.validate(localwidth, localheight, startOfParagraph && y==0, endOfParagraph);
			// Nothing fit, so no block is returned and the sub-result is passed on.
			if (subValidation.isEmpty())
			{
				return new Validation<>(null, subValidation);
			}
			ContentBlock actual;
			// When everything fit, the block itself is the result. Otherwise a copy of its fields
			// carries only the part of the contents that fit, and this block keeps its full
			// contents.
			if (subValidation.isComplete())
			{
				actual = this;
			}
			else
			{
				@SuppressWarnings("unchecked") ContentBlock first = (ContentBlock)autoCopyFields(true); 
				first.primitives = subValidation.getResult();
				actual = first;
			}
			actual.validated=true;
			// After validation the height always follows the contents, replacing any fixed height.
			actual.height = actual.primitives.getHeight();
			actual.width=localwidth;
			return new Validation<ContentBlock>(actual, subValidation);
		}
		else // no contents
		{
			this.width=localwidth;
			// An empty block with a fixed height keeps that height.
			if (height<1) height=localheight;
			validated=true;
			return new Validation<ContentBlock>(this);
		}
	}

	@Override
	public void place(Page page)
	{
		if (primitives != null)
			primitives.place(page);
	}

	public void setContents(PrimitiveSet primitives)
	{
		this.primitives = primitives;
		// The set must already be validated, so that its height is final.
		assert primitives.validated;
		this.height = primitives.getHeight();
	}
	
	public void recomputeBounds()
	{
		if (primitives != null && primitives.size()>0)
		{
			primitives.recomputeBounds();
			height=primitives.getHeight();
		}		
	}

	public void render(Graphics2D g, LayoutTemplate spec, int availableWidth)
	{
		if (primitives != null)
		{
			// The highlight fills the block's whole rectangle under the contents, and the previous
			// colour is restored afterwards.
			if (highlightColor != null) {
				Color prevColor = g.getColor();
				g.setColor(highlightColor);
				g.fillRect(x, y, width, height);
				g.setColor(prevColor);				
			}
			
			// Children are positioned relative to the block, so the origin is moved to its corner
			// and moved back after drawing.
			g.translate(x,y);
			primitives.render(g, spec, availableWidth-x);
			g.translate(-x,-y);
		}
	}

	@Override
	public int getMaxX()
	{
		return x + width;
	}
	
	@Override
	public int getMaxY()
	{
		return y + height;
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
	public void setHeight(int height)
	{
		if (primitives != null)
			primitives.setHeight(height);
		this.height=height;
	}
	
	@Override
	public void setWidth(int width)
	{
		if (primitives != null)
			primitives.setWidth(width);
		this.width=width;
	}

	@Override
	public ContentBlock copy()
	{
		ContentBlock copy = (ContentBlock) super.copy();
		// The contents are deep-copied only once the block has been validated.
		if (validated && primitives != null)
			copy.primitives = primitives.copy();
		return copy;
	}

	public void copyContentsFrom(ContentBlock other)
	{
		this.width = other.width;
		this.height = other.height;
		this.primitives = other.primitives;
	}

	@Override
	protected SplitResult<? extends ContentBlock> splitImpl(int splitY, LayoutTemplate spec, boolean newParagraph)
	{
		// The height is refreshed from the contents before the orphan tests use it.
		this.height = primitives.getHeight();
		
		// Heuristic: blocks shorter than 1.75" are moved whole rather than split,
		// and a split never leaves less than 3/4" for the second part.
		if (!"false".equals(spec.orphanControl))
		{
			if (this.height < 126) // 1.75 inch
				return new Primitive.SplitResult<>(this);
			
			// Example: y 0, height 200 and splitY 170 leave 30 below the split, which is under 54,
			// so splitY moves to 146 and leaves 54.
			if (this.height - (splitY - y)  < 54) // 3/4 inch
				splitY = y + this.height - 54;
		}
			
		
		// The contents are split in block-relative coordinates, hence splitY - y.
		SplitResult<? extends PrimitiveSet> result = primitives.split(splitY - y, spec, newParagraph);
		ContentBlock part1 = null;
		ContentBlock part2 = null;
		if (result.getPart1() != null)
		{
			part1 = (ContentBlock) super.copy();
			part1.primitives = result.getPart1();
			part1.height = part1.primitives.getHeight();
			
			// retest orphan algorithm in case we've split more nonadjacent text than we expected
			if (!"false".equals(spec.orphanControl) && part1.height < 54)
				return new Primitive.SplitResult<>(this);
		}
		
		if (result.getPart2() != null)
		{
			part2 = (ContentBlock) super.copy();
			part2.primitives = result.getPart2();
			// The second part's contents begin wherever the split left them; that offset moves
			// into the block's y and the contents are reset to 0.
			part2.y = y + part2.primitives.getY();
			part2.primitives.setY(0);
			part2.recomputeBounds();
		}
		
		return new SplitResult<>(part1, part2);
	}

	public void add(Primitive tableFragment)
	{
		primitives.add(tableFragment);
	}

}
