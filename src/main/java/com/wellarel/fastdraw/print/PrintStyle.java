/*
 * Reads print settings from a data tree, each getter looking up one key and returning its default
 * when the key is absent. A style can come from the project's tree through getDefaultStyle, and a
 * section's first row can carry its own style as a nested tree. getPrintFieldValues builds a
 * separate tree of the play's flex field labels and values for template text.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.fastdraw.FlexField;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.drawing.Play;

/**
 * How a playbook, chapter or section is printed: the template, the grid of frames on a page and
 * the cover and flow options. The settings live in a data tree, which templates also see as
 * ${printing.*}; a setting left out takes its default.
 */
public class PrintStyle {

	/** The template used when a style names none: a folder of FDTemplateLibrary. */
	public static final String DEFAULT_TEMPLATE = "Standard/Default";

	/**
	 * The tree is kept as given: changes made through getStyleData show in every getter.
	 */
	private final DataTree data;

	public PrintStyle(DataTree data) {
		this.data = data;
	}

	/**
	 * @return the project's own style (its "printStyle" tree), or all defaults without one
	 */
	public static PrintStyle getDefaultStyle(Project project) {
		DataTree data = project.getDatatree().getDataTree("printStyle");
		// With no stored tree an empty one is used, so every setting takes its default.
		return new PrintStyle(data == null ? new DataTree() : data);
	}

	public DataTree getStyleData() {
		return data;
	}

	/**
	 * The flex field values of the play in the resolver ("playObject"), for templates as
	 * ${field.N.label} and ${field.N.value}, N counting the visible fields from 1. Without a play
	 * the values are empty.
	 */
	public DataTree getPrintFieldValues(Resolver resolver) {
		DataTree fields = new DataTree();
		Play play = (Play) resolver.getObject("playObject");
		// n counts visible fields only, so a hidden field leaves no gap: with fields A, B and C
		// where B is hidden, A is 1 and C is 2.
		int n = 0;
		// The fields come from the current project, not from the resolver.
		for (FlexField field : Project.getCurrent().flexfields) {
			if (field.isVisible()) {
				n++;
				fields.put(n + ".label", field.getLabel());
				fields.put(n + ".value", (play == null) ? "" : play.getField(field.getSlot()));
			}
		}
		return fields;
	}

	/** @return the rows of frames a page is divided into; 0 for no fixed grid */
	public int getRows() {
		return data.getInteger("rows", 0);
	}

	/** @return the frames across a page, at least 1 */
	public int getColumns() {
		// A columns setting of 0 or less still gives one column; the default is 3.
		return Math.max(1, data.getInteger("columns", 3));
	}

	public boolean hasPlaybookCover() {
		return data.getBoolean("playbookCover", true);
	}

	/** @return whether chapters start on odd pages */
	public boolean hasOddCover() {
		return data.getBoolean("oddCover", false);
	}

	public boolean hasChapterCover() {
		return data.getBoolean("chapterCover", false);
	}

	/** @return whether a chapter cover lists the chapter's plays */
	public boolean hasChapterToc() {
		return data.getBoolean("chapterToc", false);
	}

	/**
	 * @return the style of a section's first row of frames (the "firstRow" tree), or null
	 */
	public PrintStyle getFirstRowStyle() {
		DataTree firstRow = data.getDataTree("firstRow");
		// The first row style reads only the nested tree, so a setting it leaves out takes the
		// default here, not this style's value.
		return (firstRow == null) ? null : new PrintStyle(firstRow);
	}

	/** @return whether a play that does not fit in the rest of a row starts a new row */
	public boolean hasOrphanLineControl() {
		return data.getBoolean("orphanLineControl", false);
	}

	/** @return whether a play is kept from being split over pages where possible */
	public boolean hasOrphanControl() {
		return data.getBoolean("orphanControl", true);
	}

	/** @return whether free frame places are filled with blank frames */
	public boolean hasPrintBlankFrames() {
		return data.getBoolean("printBlankFrames", false);
	}

	/** @return whether each play starts on a new line */
	public boolean isPlayPerLine() {
		return data.getBoolean("playPerLine", false);
	}

	/** @return whether each play starts on a new page */
	public boolean isPlayPerPage() {
		return data.getBoolean("playPerPage", false);
	}

	/** @return the template folder, as "Template/Style" */
	public String getTemplate() {
		return data.getString("template", DEFAULT_TEMPLATE);
	}
}
