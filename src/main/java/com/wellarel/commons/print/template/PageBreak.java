package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;

import org.simpleframework.xml.Attribute;

public class PageBreak extends Primitive
{
	/** Force a page break after N times through */
	@Attribute(required=false)
	public int after = 0;

	/** Force a page break if there is not this much room left */
	@Attribute(required=false)
	public int remain = 0;

	@Attribute(required=false)
	public String offset;

	/** Tag name used to count how many times through */
	@Attribute(required=false)
	public String id = this.toString();

	/** Page style name */
	@Attribute(required=false)
	public String pageStyle;

	@Override
	public int getMaxX()
	{
		return 0;
	}

	@Override
	public void render(Graphics2D g, LayoutTemplate template, int pageNumber)
	{
		// Do nothing.
	}

	@Override
	public int getMaxY()
	{
		return 0;
	}

	@Override
	public boolean isHidden()
	{
		return true;
	}

	@Override
	protected void validateImpl(LayoutTemplate template, Resolver resolver, int width)
			throws CancelledException
	{
		// Do Nothing.
	}

	@Override
	public Primitive resolve(LayoutTemplate layoutTemplate, Resolver resolver)
			throws CancelledException
	{
		super.resolve(layoutTemplate, resolver);

		// Possibly cancel if this page break is disabled on this trip through the document
		if (after > 0)
		{
			// The count lives in the root resolver, so it keeps going across nested scopes.
			resolver = resolver.getRoot();

			Integer currentCount = resolver.getInteger(id) + 1;
			resolver.put(id, currentCount);

			// With after 3, passes 1 and 2 are skipped and pass 3 is kept.
			if (currentCount % after != 0)
			{
				// Cancel by throwing the exception.
				throw new CancelledException("PageBreak skipped");
			}
		}

		return this;
	}

	@Override
	public Primitive.Validation<PageBreak> validate(int width, int maxHeight, boolean isFirst, boolean isLast)
	{
		Validation<PageBreak> v;

		// A break is skipped at the top of a page, or when remain is set and room is greater than
		// remain. With remain 100 and only 50 left, it breaks. With remain 0, any break not at the
		// top always fires.
		if (isFirst || (remain > 0 && remain < (maxHeight - getY())))
		{
			v = new Validation<PageBreak>(this);
		}
		else
		{
			v = new Validation<PageBreak>(this, false); // Not complete; signals a page break
			v.setPageBreak(this);
		}

		validated = true;

		return v;
	}
}
