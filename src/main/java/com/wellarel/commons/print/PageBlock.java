/*
 * A positioned container primitive whose height follows its content and whose width is fixed by
 * the caller. Layout and rendering both hand the block's own width to the children. Render shifts
 * the graphics to the block's origin and back, so the children keep coordinates relative to the
 * block.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;

/**
 * A block of a given size placed on a page, drawing its primitives relative to its origin.
 */
public abstract class PageBlock extends Primitive {

	@Primitive.CopyValidated protected Page page;

	@Primitive.CopyValidated protected int width;

	@Primitive.CopyValidated protected int height;

	protected PrimitiveSet primitives = new PrimitiveSet();

	public void setPage(Page page) {
		this.page = page;
	}

	public void add(Primitive p) {
		primitives.add(p);
	}

	public void recomputeBounds() {
		primitives.recomputeBounds();
		// For example, children reaching down to 120 give a height of 120.
		height = primitives.getMaxY();
	}

	@Override
	protected void validateImpl(LayoutTemplate template, Resolver resolver, int width) throws CancelledException {
		// The children are laid out at the block's own width, not at the width passed in.
		primitives.validate(template, resolver, this.width);
		height = primitives.getMaxY();
	}

	@Override
	public void render(Graphics2D g, LayoutTemplate template, int pageWidth) {
		// The shift is undone after drawing so that sibling primitives are drawn at their own
		// positions.
		g.translate(x, y);
		primitives.render(g, template, width);
		g.translate(-x, -y);
	}

	@Override
	public int getMaxX() {
		return x + width;
	}

	@Override
	public int getMaxY() {
		return y + height;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * The copy gets its own copy of the primitives.
	 */
	@Override
	public Primitive copy() {
		PageBlock copy = (PageBlock) super.copy();
		// Gives the copy its own set of primitives, so laying out or changing one block does not
		// move the other's children.
		copy.primitives = primitives.copy();
		return copy;
	}
}
