package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.PageBlock;
import com.wellarel.commons.print.template.Primitive;

/**
 * CompoundBlock is a page block that results from a compound cell
 * within a report row. 
 */
public class CompoundBlock extends PageBlock
{
	@Override
	public void setPage(Page p)
	{
		super.setPage(p);
		// Nested blocks are given the same page.
		for (Primitive element : primitives.primitives) {
			if ( element instanceof PageBlock )
				((PageBlock)element).setPage(p);
		}
	}

	@Override
	public void add(Primitive p)
	{
		// Only page blocks may be added; this is checked only when assertions are enabled.
		assert (p instanceof PageBlock);
		super.add(p);
	}
}
