/*
 * A vertical flow of page contents with an optional page style and a minimum space allowance of
 * one inch. It can hand its leading PageSource children off to produce whole pages.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.PageSource;

import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;

public class Contents extends VerticalFlow
{
	@Attribute(name="pageStyle", required=false)
	public String pageStyle;

	/**
	 * Minimum space allowance: 72 points (one inch)
	 */
	@Override
	protected int minSpaceAllowance()
	{
		return 72;
	}

	public boolean startsWithPageSource()
	{
		// Children already validated in earlier passes are skipped.
		int i=0;
		while (i<primitives.size() && primitives.get(i).validated) i++;
		return i<primitives.size() && primitives.get(i) instanceof PageSource;
	}

	public List<Page> validatePageSources(int initialPageNumber, PageFormat pageFormat)
	{
		List<Page> output = new ArrayList<Page>();
		int i=0;
		while (i<primitives.size() && primitives.get(i).validated) i++;
		
		// A source may yield pages over several calls. Page numbers continue from
		// initialPageNumber plus the pages already produced, and the loop stays on a source until
		// it reports itself validated.
		while (i<primitives.size() && primitives.get(i) instanceof PageSource)
		{
			output.addAll(((PageSource)primitives.get(i)).validatePages(initialPageNumber+output.size(), pageFormat));
			
			// move on once this source has been fully validated
			if (primitives.get(i).validated)
				i++;
		}
		
		// The flow counts as validated only once every child has been validated.
		validated=i==primitives.size();
		
		return output;
	}
}
