package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;

import org.simpleframework.xml.Attribute;

/**
 * For linking up sections in the template
 */
public class Marker extends Primitive
{
	/**
	 * Key under which this marker is stored in the resolver.
	 */
	@Attribute(required=true)
	public String name;

	@Override
	public int getMaxX()
	{
		// A marker takes no space.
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
	protected void validateImpl(LayoutTemplate template, Resolver resolver, int width)
		throws CancelledException
	{
		// Register this marker in the resolver under its name.
		resolver.put(name, this);
	}

	@Override
	public Primitive resolve(LayoutTemplate template, Resolver resolver) throws CancelledException
	{
		super.resolve(template, resolver);

		// Registers again so that lookups by name find the resolved instance.
		resolver.put(name, this);

		return this;
	}

	@Override
	public boolean isHidden()
	{
		return true;
	}

}
