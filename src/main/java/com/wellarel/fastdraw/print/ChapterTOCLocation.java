/*
 * Made with its page, so the base constructor points that page back to this location.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Page;

/**
 * The cover page of a chapter, with the chapter's table of contents.
 */
public class ChapterTOCLocation extends FDLocation {

	public ChapterTOCLocation(Page page, ChapterLocation chapter) {
		super(page, chapter);
	}
}
