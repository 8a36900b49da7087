/*
 * Adds the playbook page sets to the base layout template; addWatermarkToTemplate puts one
 * watermark Text, found again by its id, among the primitives of the set getAllPagesById gives for
 * a null id.
 */
package com.wellarel.fastdraw.print.template;

import com.wellarel.commons.print.template.Font;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Text;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A playbook template: the page sets of the base template, plus the extra primitives of the
 * playbook cover pages, the chapter cover pages and blank pages. A play box is a copy of the
 * allTopics set, whose content block takes the play's frames (FrameElement); play notes use the
 * font "notes" and table of contents lines the font "toc".
 */
@Root
public class PlaybookTemplate extends LayoutTemplate {

	private static final String WATERMARK = "watermark";

	@Element(required = false)
	public PrimitiveSet playbookCoverFirst;

	@Element(required = false)
	public PrimitiveSet playbookCoverOther;

	@Element(required = false)
	public PrimitiveSet chapterCoverFirst;

	@Element(required = false)
	public PrimitiveSet chapterCoverOther;

	@Element(required = false)
	public PrimitiveSet blankPage;

	/**
	 * Puts the text across the middle of every page made from now on, in light grey, in the font
	 * "watermark" or else the first font. Adding it again changes nothing.
	 */
	public void addWatermarkToTemplate(String watermark) {
		PrimitiveSet allPages = getAllPagesById(null);
		for (Object p : allPages.primitives) {
			if (p instanceof Text && WATERMARK.equals(((Text) p).id)) {
				// The existing watermark is kept as it is, even if the new text differs.
				return;
			}
		}
		// The first font is the fallback when no font has the id "watermark".
		String font = fonts.get(0).id;
		for (Font f : fonts) {
			if (WATERMARK.equals(f.id)) {
				font = f.id;
			}
		}
		// x at an eighth of the page width and a width of three quarters leave equal margins: on a
		// 600 wide page the text runs from 75 to 525.
		Text text = new Text(watermark, pagewidth / 8, pageheight / 3, font);
		text.id = WATERMARK;
		text.widthSpec = Integer.toString(pagewidth * 3 / 4);
		text.align = "center";
		text.color = "c0c0c0";
		allPages.add(text);
	}
}
