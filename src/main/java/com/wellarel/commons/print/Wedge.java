/*
 * Holds the place of a child that was laid out on an earlier page. Its x and y copy the child's
 * left and bottom edges, so later siblings keep their positions. Its maximum x and y equal its
 * position, giving it no size, and layout has nothing to do.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.Resolver;

import java.awt.Graphics2D;

/**
 * Stands in a set for a child that has already gone onto an earlier page. It keeps the child's
 * index, takes no space (it sits at the bottom edge of the child it replaces), draws nothing and
 * is always validated.
 */
public class Wedge extends Primitive {

	public Wedge(Primitive replaced) {
		x = replaced.getX();
		// Using the replaced child's bottom edge keeps the siblings that follow at their existing
		// offsets.
		y = replaced.getMaxY();
		// Marked validated at creation so that layout never has to process it.
		validated = true;
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public void render(Graphics2D g, LayoutTemplate layout, int pageNumber) {
		// the replaced child was drawn on its own page
	}

	@Override
	public int getMaxX() {
		// Maximum and position are equal, so the wedge has zero width and height.
		return x;
	}

	@Override
	public int getMaxY() {
		return y;
	}

	@Override
	protected void validateImpl(LayoutTemplate template, Resolver resolver, int width) {
		// created validated; there is nothing to lay out
	}

	@Override
	public Primitive copy() {
		// Copying from itself works because a wedge's getX and getMaxY return its own x and y, so
		// the copy sits in the same place.
		return new Wedge(this);
	}
}
