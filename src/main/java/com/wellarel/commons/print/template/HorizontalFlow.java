/*
 * A container that lays its children out left to right, separated by gap points. It then aligns
 * them within its width by halign (left, right, center, fill) and within its height by valign
 * (top, bottom, middle, fill). nextgap carries the gap owed before the next child and is reset at
 * the start of each layout pass. Unless halign is left, the flow takes the available width, and
 * setWidth shifts or scales the children to match.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.util.Iterator;

import org.simpleframework.xml.Attribute;

public class HorizontalFlow extends PrimitiveSet implements Alignable
{
	@Attribute(required=false)
	public int gap=0;
	/**
	 * The gap is zero after a hidden child, so hidden blocks add no spacing.
	 */
	private int nextgap=0;

	@Attribute(required=false)
	public String halign="none";

	@Attribute(required=false)
	public String valign="none";
	
	/**
	 * This is the width assigned to the flow and may exceed the children's extent. super.getWidth
	 * gives that extent, and the alignment offset is the difference between the two.
	 */
	@CopyValidated
	private int width;

	@Override
	public void validateImpl(LayoutTemplate spec, Resolver resolver, int availableWidth) throws CancelledException
	{
		int xpos=0;
		nextgap=0;
		Iterator<Primitive> i = primitives.iterator();
		while (i.hasNext())
		{
			Primitive primitive = i.next();
			primitive.setX(xpos);
			// A cancelled child is removed from the row instead of failing the whole flow.
			try
			{
				primitive.validate(spec, resolver, availableWidth - getX());
				setNextGap(primitive);
				// Example: a child ending at 100 with gap 6 puts the next child at 106.
				xpos = primitive.getMaxX() + nextgap;
			}
			catch (CancelledException e)
			{
				// this one was cancelled -- just drop it
				i.remove();
			}
		}
		super.validateImpl(spec, resolver, availableWidth);
		// Reapplying the current height runs vertical alignment now that every child is measured.
		setHeight(this.getHeight()); 
		setWidth("left".equals(halign) ? super.getWidth() : availableWidth);
	}

	@Override
	public Validation<? extends PrimitiveSet> validate(int maxWidth, int maxHeight, boolean startOfParagraph, boolean endOfParagraph)
	{
		this.nextgap=0;
		Validation<? extends PrimitiveSet> validation = super.validate(maxWidth, maxHeight, startOfParagraph, endOfParagraph);
		if (validation.getResult() != null)
		{
			validation.getResult().setHeight(validation.getResult().getHeight());
			// Unless the flow is left-aligned, it takes all the width to the right of its own x.
			validation.getResult().setWidth("left".equals(halign) ? super.getWidth() : maxWidth - x);
		}
		return validation;
	}
	
	
	@Override
	protected void applyPosition(Primitive primitive)
	{
		// During paginated validation each child goes after the current right edge, relative to
		// the flow's x.
		primitive.setX(getMaxX() - x + nextgap);
		primitive.setPositionedByContainer(true);
		setNextGap(primitive);
	}

	private void setNextGap(Primitive primitive)
	{
		nextgap=primitive.isHidden() ? 0 : gap; // don't use gap if this is a hidden block
	}

	@Override
	protected boolean isPreviouslyPositioned(Primitive primitive)
	{
		boolean result=super.isPreviouslyPositioned(primitive);
		if (result)
		{
			setNextGap(primitive);
		}
		return result;
	}
	
	@Override
	protected void cancelPosition(Primitive primitive, boolean pageBroken)
	{
		if (!pageBroken) primitive.setPositionedByContainer(false);
	}

	@Override
	public void setHeight(int height)
	{
		for (Primitive primitive: primitives)
		{
			try
			{
				// fill stretches each child from its own y down to the bottom. middle centres it:
				// with height 100, a child 40 tall goes to y 30.
				if ("fill".equals(valign))
					primitive.setHeight(height-primitive.getY());
				else if ("top".equals(valign))
					primitive.setY(0);
				else if ("bottom".equals(valign))
					primitive.setY(height - primitive.getHeight());
				else if ("middle".equals(valign))
					primitive.setY((height - primitive.getHeight())/2);
			}
			catch (UnsupportedOperationException e)
			{
				// leaf primitives don't know how to set their heights
			}
		}
		recomputeAdjustedBounds();
	}
	
	@Override
	public void setWidth(int width)
	{
		// A child that refuses resizing keeps its geometry; the new width is still stored.
		try
		{
			if ("fill".equals(halign))
			{
				// Example: a natural width of 200 set to 300 gives a factor of 1.5, so a child at
				// x 40 with width 60 becomes x 60 with width 90.
				float factor = (float)width / (float)super.getWidth();
				for (Primitive primitive: primitives)
				{
					try
					{
						primitive.setWidth((int)(factor*primitive.getWidth()));
						primitive.setX((int)(factor*primitive.getX()));
					}
					catch (UnsupportedOperationException e)
					{
						// this child keeps its width and position
					}
				}
			}
			else if ("right".equals(halign))
			{
				// Example: a natural width of 200 in 300 moves every child 100 to the right;
				// center moves them 50.
				int offset = width - super.getWidth();
				for (Primitive primitive: primitives)
				{
					primitive.setX(primitive.getX() + offset);
				}
			}
			else if ("center".equals(halign))
			{
				int offset = (width - super.getWidth()) / 2;
				for (Primitive primitive: primitives)
				{
					primitive.setX(primitive.getX() + offset);
				}
			}
			else if ("left".equals(halign))
			{
				// we're already left aligned -- ignore
			}
		}
		catch (UnsupportedOperationException e)
		{
			// leaf primitives don't know how to set their height/widths,
			// so ignore any attempt to change
		}
		this.width=width;
		recomputeAdjustedBounds();
	}
	
	@Override
	public int getWidth()
	{
		return this.width;
	}

	@Override
	public void recomputeBounds()
	{
		// Bounds are rebuilt from scratch, so the gap state is reset, and vertical and horizontal
		// alignment are both reapplied afterwards.
		this.nextgap=0;
		super.recomputeBounds();
		setHeight(getHeight());
		setWidth(width); // apply any alignment in this container
	}

}
