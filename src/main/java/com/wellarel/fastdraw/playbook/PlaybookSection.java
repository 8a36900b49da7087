/*
 * Holds the list of plays it is given, without copying it, so later changes to that list show in
 * the section; the style data becomes a PrintStyle once, at construction.
 */
package com.wellarel.fastdraw.playbook;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.print.PrintStyle;

import java.util.Iterator;
import java.util.List;

/** A run of plays in a chapter; each section starts on a new page when printed. */
public class PlaybookSection implements Iterable<Play> {
	private final List<Play> plays;
	private final PrintStyle style;

	/** style: the section's print style data, or null to print in the chapter's style */
	PlaybookSection(List<Play> plays, DataTree style) {
		this.plays = plays;
		// A PrintStyle is built only when style data was given, which is why getStyle can return
		// null.
		this.style = style == null ? null : new PrintStyle(style);
	}

	public PrintStyle getStyle() {
		return style;
	}

	public List<Play> getPlays() {
		return plays;
	}

	public Play get(int index) {
		return plays.get(index);
	}

	public int size() {
		return plays.size();
	}

	public Iterator<Play> iterator() {
		return plays.iterator();
	}
}
