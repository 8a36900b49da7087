/*
 * Builds one contents line as Text primitives: the label and title are placed and measured when
 * the line is made, and the page number is added later, since it is only known after layout.
 * setPageNumber must come before finalizePageNumber; the line's height follows the texts added.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.Text;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;

/**
 * A line of a table of contents: a label such as "1.", the title and, once the layout is done,
 * the page number at the right. It is a block of the page's content block, so it is added with
 * Page.add(ContentBlock) and found among the content block's primitives.
 */
public class TOCLine extends ContentBlock {

	private static final String FONT = "toc";

	/** Room for the label before the title, and for the page number at the right. */
	private static final int LABEL_WIDTH = 30, NUMBER_WIDTH = 40;

	private final PlaybookTemplate template;

	private final Resolver resolver;

	private int pageNumber;

	public TOCLine(PlaybookTemplate template, Resolver resolver, int width, String title, String label) {
		super(0, 0, width, 0);
		this.template = template;
		this.resolver = resolver;
		primitives = new PrimitiveSet();
		// Without a label the title starts at the left edge and takes the label's room. Example:
		// width 400 with label "1." gives the label 0 to 30, the title 30 to 360 and the number
		// 360 to 400.
		int indent = label.isEmpty() ? 0 : LABEL_WIDTH;
		addText(label, 0, indent, "left");
		addText(title, indent, width - indent - NUMBER_WIDTH, "left");
	}

	private void addText(String content, int x, int width, String align) {
		if (content.isEmpty()) {
			return;
		}
		Text text = new Text(content, x, 0, FONT);
		text.align = align;
		try {
			// Each text is validated with x + width, the right edge of its slot.
			text.validate(template, resolver, x + width);
		} catch (CancelledException e) {
			// A cancelled validation leaves the text out and the height unchanged.
			return;
		}
		primitives.add(text);
		primitives.recomputeBounds();
		height = primitives.getHeight();
	}

	/** Sets the page the line refers to; it is shown once {@link #finalizePageNumber()} is called. */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/** Shows the page number set, if any. */
	public void finalizePageNumber() {
		if (pageNumber > 0) {
			addText(Integer.toString(pageNumber), width - NUMBER_WIDTH, NUMBER_WIDTH, "right");
		}
	}
}
