/*
 * Wraps a plain list of primitives so it can be passed where a Primitive is expected, exposing the
 * list only through getPrimitives. It reports zero bounds, and both render and validateImpl throw
 * UnsupportedOperationException.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;

public class PrimitiveList extends Primitive
{
	private java.util.List<Primitive> primitives;

	public PrimitiveList(java.util.List<Primitive> primitives)
	{
		// The caller's list is kept as the same object, so later changes to it show through
		// getPrimitives.
		this.primitives = primitives;
	}

	@Override
	public java.util.List<Primitive> getPrimitives()
	{
		return primitives;
	}

	@Override
	public int getMaxX()
	{
		return 0;
	}

	@Override
	public void render(Graphics2D g, LayoutTemplate layout, int pageNumber)
	{
		throw new UnsupportedOperationException("PrimitiveList doesn't support being rendered");
	}

	@Override
	public int getMaxY()
	{
		return 0;
	}

	@Override
	protected void validateImpl(LayoutTemplate template, Resolver resolver, int width) throws CancelledException
	{
		throw new UnsupportedOperationException("PrimitiveList doesn't support validateImpl");
	}
}
