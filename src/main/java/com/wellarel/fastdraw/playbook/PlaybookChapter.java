/*
 * Turns the chapter's data into sections once, at construction. Each section child lists play
 * UUIDs, which are looked up in the project, and its printStyle subtree, if any, becomes the
 * section's style. The title and the chapter style are still read from the data on each call.
 */
package com.wellarel.fastdraw.playbook;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.print.PrintStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A chapter of a playbook: sections of plays. Plays the project no longer has are left out. */
public class PlaybookChapter implements Iterable<PlaybookSection> {
	protected final DataTree data;
	protected final List<PlaybookSection> sections = new ArrayList<PlaybookSection>();

	PlaybookChapter(Project project, DataTree data) {
		this.data = data;
		for (DataTree section : Project.children(data, "sections")) {
			List<Play> plays = new ArrayList<Play>();
			// A section without a plays array is kept, with no plays.
			for (String uuid : section.getStringArray("plays", new String[0]))
				if (project.getPlayByUUID(uuid) != null)
					plays.add(project.getPlayByUUID(uuid));
			// The plays keep the order of the stored UUIDs.
			sections.add(new PlaybookSection(plays, section.getDataTree("printStyle")));
		}
	}

	public String getTitle() {
		return data.getString("title", "");
	}

	/** The chapter's own print style, or null to print in the playbook's. */
	public PrintStyle getStyle() {
		DataTree style = data.getDataTree("printStyle");
		return style == null ? null : new PrintStyle(style);
	}

	public List<PlaybookSection> getSections() {
		return sections;
	}

	public int size() {
		return sections.size();
	}

	public Iterator<PlaybookSection> iterator() {
		return sections.iterator();
	}
}
