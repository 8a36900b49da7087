/*
 * Turns a `RootedTemplate` into pages by repeatedly validating its contents against the current
 * page's content block until the contents report that they are fully validated. A layout run first
 * resets the page list and replaces the template with an include-expanded copy. It then processes
 * data through the resolver and lays out a copy of that template's contents. Page sources can
 * insert ready-made pages, and page breaks choose the style of the next page. PDFs from this
 * printer render text as text.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.Contents;
import com.wellarel.commons.print.template.MissingDataException;
import com.wellarel.commons.print.template.PageBreak;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.RootedTemplate;
import com.wellarel.commons.util.CancelledException;

import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class RootedTemplatePrinter extends Printer {
	private Page page = null;
	private PageFormat pageFormat = null;
	private String pageStyle = null;

	public RootedTemplatePrinter(RootedTemplate template, String title, Resolver resolver) {
		super(template, title, resolver);
	}

	@Override
	public RootedTemplate getTemplate() {
		return (RootedTemplate) super.getTemplate();
	}

	@Override
	public JFrame getAppFrame() {
		return Commons.getAppFrame();
	}

	@Override
	protected boolean useTextForPDF() {
		return true;
	}

	public void layoutPages(PageFormat pageFormat) throws MissingDataException {
		initJob(pageFormat);

		// First it processes all the includes in the master template
		// This template is temporary and will be used in all subsequent
		// uses in the printer
		template = getTemplate().processIncludes();
		getTemplate().processData(resolver);
		layoutPages(getContents());
	}

	protected Contents getContents() {
		// Works on a copy so that validation does not change the template's own contents.
		return (Contents) getTemplate().contents.copy();
	}

	protected void layoutPages(Contents contents) {
		try {
			// On cancellation, layout stops and leaves the list that `initJob` just emptied.
			contents.resolve(getTemplate(), resolver);
		} catch (CancelledException e) {
			e.printStackTrace();
			return;
		}
		PageBreak pb = null;
		pageStyle = contents.pageStyle;
		while (!contents.isValidated()) {
			if (contents.startsWithPageSource()) {
				// Dropping the current page makes the next content block start a fresh page after
				// the inserted ones. Those pages are numbered from `pages.size() + 1`.
				page = null;
				pages.addAll(contents.validatePageSources(pages.size() + 1, pageFormat));
				continue;
			}
			
			ContentBlock cb = nextContentBlock();
			// A page break's offset, resolved to an integer, sets the starting y on the new block.
			// Otherwise content starts at 0.
			contents.setY(pb != null && pb.offset != null ? resolver.resolveInteger(pb.offset).intValue() : 0);
			Primitive.Validation v = contents.validate(cb.getWidth(), cb.getHeight(), true, true);
			placeOnPage((PrimitiveSet) v.getResult());
			if (v.getRootElements() != null) {
				for (Primitive p : (List<Primitive>) v.getRootElements()) {
					page.add(p);
					p.place(page);
				}
			}
			// A break with a null style falls back to the contents' default style, and an empty
			// style clears it.
			pb = v.getPageBreak();
			if (pb != null) {
				pageStyle = pb.pageStyle;
				if (pageStyle == null) {
					pageStyle = contents.pageStyle;
				} else if (pageStyle.equals("")) {
					// a blank page style means no page style
					pageStyle = null;
				}
			}
		}
		// Removes the last page when its first content block holds only a single empty
		// `PrimitiveSet`, so a trailing blank page is not output.
		if (page != null && page.getCb().getPrimitives().size() == 1 && page.getCb().getPrimitives().get(0) instanceof PrimitiveSet && page.getCb().getPrimitives().get(0).getPrimitives().size() == 0 && page.getCbIndex() == 0) {
			pages.remove(page);
		}
	}

	/**
	 * Must run before each layout so that page numbering and the list start from empty.
	 */
	protected void initJob(PageFormat pageFormat) {
		this.pageFormat = pageFormat;
		pages = new ArrayList<Page>();
	}

	private void placeOnPage(PrimitiveSet set) {
		assert set != null;
		page.getCb().add(set);
		set.place(page);
	}

	/**
	 * Moves to the next content block on the current page when `page.nextContentBlock()` returns
	 * true. Otherwise it appends a new page, numbered `pages.size() + 1`, with the current page
	 * style.
	 */
	private ContentBlock nextContentBlock() {
		if (page != null && page.nextContentBlock()) {
		} else {
			pages.add(page = new Page(pages.size() + 1, template, resolver, pageStyle));
		}
		return page.getCb();
	}
}
