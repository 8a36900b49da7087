/*
 * Lays out a bulleted or numbered list by using its child primitives as a template for each item.
 * Each item's copies go into their own ContentBlock, and an "item" entry (number, text, level) is
 * put into the resolver first. There are two ways to build the blocks. validateImpl stacks the
 * blocks itself, one under the next. resolve builds them into formattedList, which validate(width,
 * maxHeight, ...) then fits to the page. splitImpl cuts the block list at a height, and render
 * draws the blocks relative to the list's x and y.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.text.HtmlUtils;
import com.wellarel.commons.ui.editor.RichTextList;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;

/**
 * UL or OL
 */
public class List extends PrimitiveSet
{
	public List()
	{
	}

	public List(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The width is given as a spec string ("default:max:min", with an optional ";pad"), and
	 * processWidth turns it into the private width. For example, "50%" with a parent width of 400
	 * and x 0 gives round(400*50/100) = 200.
	 */
	@Attribute(required=false, name="width")
	public String widthSpec = null;

	@Primitive.CopyValidated
	private int width = 0;

	@Attribute(required=false)
	public int height = 0;

	/**
	 * Resolved to a string array that has one entry per list item.
	 */
	@Attribute(required=true)
	public String items;

	@Primitive.CopyValidated
	private String[] itemArray;

	/**
	 * Optional; resolved to an integer array that runs parallel to items, and any item without an
	 * entry gets level 0.
	 */
	@Attribute(required=false)
	public String levels = null;

	@Primitive.CopyValidated
	private Integer[] itemLevels;

	@Attribute(required=false)
	public String format = null;
	
	/**
	 * Pixels of indent per nesting level: a block's x is level*indent, so level 2 with the default
	 * 24 gives 48.
	 */
	@Attribute(required=false)
	public int indent = 24;

	/**
	 * Holds one block per item that was not skipped, in item order; render, recomputeBounds and
	 * splitImpl all read it.
	 */
	@Primitive.CopyValidated
	private ArrayList<ContentBlock> blocks = new ArrayList<ContentBlock>();
	
	/**
	 * After resolveList it holds the same block objects as blocks, which is why validate can
	 * remove the blocks that moved to the completed part.
	 */
	@Primitive.CopyValidated
	private VerticalFlow formattedList = new VerticalFlow();
	
	@Override
	public void validateImpl(LayoutTemplate layoutTemplate, Resolver resolver, int width) throws CancelledException
	{
		this.width = processWidth(widthSpec, width);

		itemArray = resolver.resolveStringArray(items);
		// Reset to 0 because each new block starts at the bottom of the previous one, and the
		// first block has to start at 0.
		height = 0;

		if (levels != null)
			itemLevels = resolver.resolveIntegerArray(levels);

		RichTextList.ListItemNumerator numerator = new RichTextList.ListItemNumerator(format);

		for (int i = 0; i < itemArray.length; ++i)
		{
			int level = (itemLevels != null && itemLevels.length > i) ? itemLevels[i] : 0;

			// Empty items are still processed when they are nested (level != 0);
			// only empty top-level items are skipped.
			//
			if (!HtmlUtils.hasContent(itemArray[i]) && level == 0)
				continue;

			// The numerator is advanced before it is read, so getCurrent reflects this item's
			// place at its level.
			numerator.advance(level);

			DataTree dt = new DataTree();
			dt.put("number", numerator.getCurrent());
			dt.put("text", itemArray[i]);
			dt.put("level", level);

			// Each item replaces the previous "item" entry, so each block must be validated before
			// the loop moves on.
			resolver.put("item", dt);

			ContentBlock block = new ContentBlock(0, this.height);
			block.primitives = new PrimitiveSet();
			// Each item gets fresh copies of the template, so the template children themselves are
			// never validated here.
			for (Primitive p : this.primitives)
				block.primitives.add(p.copy());

			// Narrowing the width by the indent keeps nested items inside the list: a width of 300
			// at level 1 gives x 24 and 276 of width.
			block.x = level * indent;
			block.validate(layoutTemplate, resolver, this.width - block.x);
			block.height = block.primitives.getHeight();
			// The list's height becomes this block's bottom, which is where the next block starts.
			this.height = block.getMaxY();

			blocks.add(block);
		}
	}

	/**
	 * Sets the height to the lowest block bottom, or to 0 when there are no blocks.
	 */
	@Override
	public void recomputeBounds()
	{
		height = 0;
		for (ContentBlock block : blocks)
			height = Math.max(height, block.getMaxY());
	}

	@Override
	public Primitive resolve(LayoutTemplate layoutTemplate, Resolver resolver)
			throws CancelledException
	{
		// resolveList is called on the copy returned by super.resolve, not on this instance.
		List newList = (List)super.resolve(layoutTemplate, resolver);
		return newList.resolveList(layoutTemplate, resolver);
	}
	
	private List resolveList(LayoutTemplate layoutTemplate, Resolver resolver)
			throws CancelledException
	{
		itemArray = resolver.resolveStringArray(items);

		if (levels != null)
			itemLevels = resolver.resolveIntegerArray(levels);

		formattedList.halign = "none";

		// Unlike validateImpl, the format is first resolved as text.
		RichTextList.ListItemNumerator numerator = new RichTextList.ListItemNumerator(resolver.resolveText(format));

		for (int i = 0; i < itemArray.length; ++i)
		{
			int level = (itemLevels != null && itemLevels.length > i) ? itemLevels[i] : 0;

			// Empty items are still processed when they are nested (level != 0);
			// only empty top-level items are skipped.
			//
			if (!HtmlUtils.hasContent(itemArray[i]) && level == 0)
				continue;

			numerator.advance(level);

			DataTree dt = new DataTree();
			dt.put("number", numerator.getCurrent());
			dt.put("text", itemArray[i]);
			dt.put("level", level);

			resolver.put("item", dt);

			// This loop never advances height, so every block starts at the same y, and the
			// vertical stacking is left to formattedList.
			ContentBlock block = new ContentBlock(0, this.height);
			block.primitives = new PrimitiveSet();
			for (Primitive p : this.primitives)
				block.primitives.add(p.copy());

			block.resolve(layoutTemplate, resolver);
			block.x = level * indent;
			this.blocks.add(block);
			
			formattedList.add(block);
		}

		return this;
	}

	/**
	 * Returns this list itself; the children act as the per-item template, and each copy is
	 * resolved in resolveList.
	 */
	@Override
	protected PrimitiveSet resolvePrimitives(LayoutTemplate layoutTemplate, Resolver resolver)
	{
		return this;
	}

	@Override
	public Primitive.Validation<List> validate(int width, int maxHeight, boolean first, boolean last)
	{
		this.width = processWidth(widthSpec, width);
		// The space available is measured below the list's own y, and the list counts as first
		// only when it sits at y 0.
		Validation<?> v = formattedList.validate(this.width, maxHeight-y, first && y == 0, last);
		validated = v.isComplete();

		// When nothing fits, an empty, incomplete result is returned.
		if (v.getResult() == null)
			return new Validation<List>(null, false);

		if (!validated)
		{
			// When only part fits, a copy with its cached fields takes the blocks that fit, and
			// those blocks are removed from this list, so this list keeps the remainder for later.
			List complete = (List)autoCopyFields(true);
			complete.formattedList = (VerticalFlow) v.getResult();
			complete.blocks = new ArrayList<ContentBlock>();

			for (Primitive p : complete.formattedList.primitives)
			{
				if (p instanceof ContentBlock)
				{
					complete.blocks.add((ContentBlock)p);
					this.blocks.remove((ContentBlock)p);
				}
				else
				{
					assert(false) : "List contains something other than a ContentBlock";
				}
			}

			complete.height = complete.formattedList.getHeight();
			complete.validated = true;
			return new Validation<List>(complete, false);
		}

		this.height = ((VerticalFlow) v.getResult()).getHeight();
		return new Validation<List>(this);
	}

	@Override
	public void place(Page page)
	{
		formattedList.place(page);
	}

	@Override
	public void render(Graphics2D g, LayoutTemplate layout, int pageNumber)
	{
		// The translation is undone after drawing so that later primitives are not shifted.
		g.translate(x, y);
		for (ContentBlock block : blocks)
			block.render(g, layout, width);

		g.translate(-x, -y);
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
	public void setHeight(int newHeight)
	{
		// Do nothing. Bounds are computed.
	}

	@Override
	public void setWidth(int newWidth)
	{
		// Do nothing. Bounds are computed.
	}

	/**
	 * Copies the blocks in [first, last) and moves each one up by offset; a block at y 120 with an
	 * offset of 120 lands at 0.
	 */
	private void copyBlocks(ArrayList<ContentBlock> dstBlocks, int first, int last, int offset)
	{
		for (int i = first; i < last; ++i)
		{
			ContentBlock temp = blocks.get(i).copy();
			temp.setY(temp.getY() - offset);
			dstBlocks.add(temp);
		}
	}

	@SuppressWarnings("unchecked") // (T)
	@Override
	protected Primitive.SplitResult<List> splitImpl(int maxHeight, LayoutTemplate template, boolean forceSplit)
	{
		int i;

		// Finds the first block whose bottom reaches the limit in list coordinates (maxHeight -
		// getY()). For example, with y 100 and maxHeight 400 the limit is 300, and block bottoms
		// 120, 250, 310 give i = 2.
		for (i = 0; i < blocks.size() && blocks.get(i).getMaxY() < (maxHeight - getY()); ++i)
			;

		// Nothing fits below the given boundary so return the original set.
		//
		if (i == blocks.size())
			return new Primitive.SplitResult<List>(this, null);

		// If the first item won't fit, but we're allowing a grossly split
		// then split after that first item, otherwise just move it to
		// the second set.
		//
		if (i == 0 && forceSplit)
			i = 1;

		@SuppressWarnings("rawtypes") // (List)
		List part1 = (List)this.shallowCopy();
		@SuppressWarnings("rawtypes") // (List)
		List part2 = (List)this.shallowCopy();

		part1.blocks = new ArrayList<ContentBlock>(i);
		part2.blocks = new ArrayList<ContentBlock>(blocks.size() - i);

		// part2's blocks are shifted so that block i starts at 0.
		copyBlocks(part1.blocks, 0, i, 0);
		copyBlocks(part2.blocks, i, blocks.size(), blocks.get(i).getY());

		// When i is 0, no block fits in part1, so part1 becomes null.
		if (part1.blocks.size() == 0)
		{
			part1 = null;
		}
		else
		{
			part1.height = part1.blocks.get(i-1).getMaxY();
			part1.validated = true;
		}

		// part2 moves down by block i's offset: with y 100, height 400 and block y 250, part2 gets
		// y 350 and height 150.
		int yAdjust = blocks.get(i).getY();
		part2.setY(getY() + yAdjust);
		part2.height = this.height - yAdjust;
		part2.validated = true;

		return new Primitive.SplitResult<List>(part1, part2);
	}
}
