/*
 * Has no page of its own, so it starts none, and it hands the chapter's print style to the layout
 * through getStylable. getPlayLocations walks two levels down, keeping only section children and,
 * within those, only play children.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Location;
import com.wellarel.fastdraw.playbook.PlaybookChapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of a laid out playbook. Its children are its cover page and its sections.
 */
public class ChapterLocation extends FDLocation {

	private final PlaybookChapter chapter;

	public ChapterLocation(PlaybookLocation playbook, PlaybookChapter chapter) {
		super(null, playbook);
		this.chapter = chapter;
	}

	public PlaybookChapter getChapter() {
		return chapter;
	}

	/**
	 * @return the locations of the chapter's plays, section after section, in layout order
	 */
	public List<Location> getPlayLocations() {
		List<Location> plays = new ArrayList<Location>();
		for (Location section : getChildren()) {
			if (section instanceof SectionLocation) {
				for (Location play : section.getChildren()) {
					if (play instanceof PlayLocation) {
						plays.add(play);
					}
				}
			}
		}
		return plays;
	}

	@Override
	public Stylable getStylable() {
		// Being a method reference, it reads the style from the chapter each time it is asked.
		return chapter::getStyle;
	}

	@Override
	public String getName() {
		return chapter.getTitle();
	}
}
