/*
 * One printed page as a PrimitiveSet: copies of the template's all-pages primitives, followed by
 * the first-page or other-pages primitives (or those passed in). The constructor collects the
 * page's content blocks, gives each an empty primitive set, puts the page number into the
 * resolver's "page" tree, then resolves and validates the layout. Callers then fill content blocks
 * in order, adding to the current block and moving on with nextContentBlock.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class Page extends PrimitiveSet {

	private List<ContentBlock> contentBlocks = new ArrayList<ContentBlock>();
	private ContentBlock cb;
	private int currentBlock;
	private int pageNumber;
	
	private Location location;

	/**
	 * Creates a bare page: no primitives, no content blocks and no current block, so
	 * add(ContentBlock) cannot be used on it.
	 */
	public Page(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Page(int pageNumber, LayoutTemplate t, Resolver r) {
		this(pageNumber, t, r, null);
	}

	public Page(int pageNumber, LayoutTemplate t, Resolver r, String selection) {
		this(
			pageNumber, t, r, selection, 
			pageNumber == 1 ? t.getFirstPageById(selection) : t.getOtherPagesById(selection) 
			);		
	}

	public Page(int pageNumber, LayoutTemplate t, Resolver r, String selection, PrimitiveSet additionalPrimitives) {
		this.pageNumber = pageNumber;
		for (Primitive p: t.getAllPagesById(selection).primitives) {
			this.add(p.copy());
		}
		if (additionalPrimitives != null) {
			for (Primitive p: additionalPrimitives.primitives) {
				this.add(p.copy());
			}
		}		
		LayoutTemplate.getContentBlocks(contentBlocks, this);
		for (ContentBlock cb: contentBlocks) {
			// Each block starts with a fresh, empty set, so content is never shared with the
			// copied template blocks.
			cb.primitives = new PrimitiveSet();
		}
		// The layout must contain at least one content block, or get(0) throws
		// IndexOutOfBoundsException.
		cb = contentBlocks.get(currentBlock = 0);

		// Set before resolve, so that primitives which read the page number see this page's value.
		r.getDataTree("page").put("number", String.valueOf(pageNumber));

		try {
			resolve(t, r);
			if (!validate(
				t.pagewidth, t.pageheight,
				true, false).isComplete()) 
			{
				// An incomplete validation or a cancellation is only logged, and the page is still
				// built.
				System.err.printf("Page validation incomplete (%d)\n", pageNumber);
			}
		} catch (CancelledException e) {
			System.err.printf(
				"Page %d validation canceled: %s (Template: %s)\n", 
				pageNumber, e.getMessage(), t.getTemplateFolder()
			);
		}
	}


	public void render(Graphics2D g, LayoutTemplate template, int pageWidth) {
		for (Primitive p: this.primitives) {
			p.render(g, template, pageWidth);
		}
	}

	/**
	 * A ContentBlock passed here goes into the current block's set, not into the page's own
	 * primitives.
	 */
	public void add(ContentBlock p) {
		cb.primitives.add(p);
	}

	public ContentBlock getCb() {
		return cb;
	}

	public ContentBlock getCb(int index)
	{
		return contentBlocks.get(index);
	}

	public int getCbCount()
	{
		return contentBlocks.size();
	}

	public int getCbIndex()
	{
		return currentBlock;
	}

	public boolean nextContentBlock()
	{
		try {
			// The index is incremented before the lookup. Example: with 2 blocks at index 1, the
			// call leaves the index at 2, keeps cb on the last block and returns false.
			cb = contentBlocks.get(++currentBlock);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	public Location getLocation()
	{
		return location;
	}

	public void setLocation(Location location)
	{
		this.location = location;
	}
	
}
