/*
 * Location of a section on its page under its chapter; its style is read from the section each
 * time it is asked for.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Page;
import com.wellarel.fastdraw.playbook.PlaybookSection;

/**
 * A section of a chapter, starting on a page of its own. Its children are its plays.
 */
public class SectionLocation extends FDLocation {

	private final PlaybookSection section;

	public SectionLocation(PlaybookSection section, Page page, ChapterLocation chapter) {
		super(page, chapter);
		this.section = section;
	}

	@Override
	public Stylable getStylable() {
		return section::getStyle;
	}
}
