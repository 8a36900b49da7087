/*
 * The section is built once, in the constructor: every play of the project is filtered against the
 * team, series and season read from the chapter's data, then sorted by play name. That section is
 * appended after any sections the data lists itself, which the base constructor has already built.
 * Plays added to the project later appear only in a newly made chapter.
 */
package com.wellarel.fastdraw.playbook;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.ValueSet;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.util.PlayComparator;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter that gathers the project's plays of a team, series and season (a blank team or series
 * or season 0 takes any), by name, in one section.
 */
public class FastChapter extends PlaybookChapter {
	private final Project project;

	FastChapter(Project project, DataTree data) {
		super(project, data);
		this.project = project;
		List<Play> plays = new ArrayList<Play>();
		for (Play play : project.getPlays())
			if (matches(getTeam(), play.getTeam()) && matches(getSeries(), play.getSeries()) && (getSeason() == 0 || getSeason() == play.getSeason()))
				plays.add(play);
		plays.sort(PlayComparator.getComparator(PlayComparator.PLAY_NAMES));
		// A null style makes the section print in the chapter's style.
		sections.add(new PlaybookSection(plays, null));
	}

	private static boolean matches(ValueSet.Value wanted, ValueSet.Value value) {
		// The values are compared by their texts, not as objects.
		return wanted.getText().isEmpty() || wanted.getText().equals(value.getText());
	}

	public ValueSet.Value getTeam() {
		return project.getTeamSet().get(data.getString("team", ""));
	}

	public ValueSet.Value getSeries() {
		return project.getSeriesSet().get(data.getString("series", ""));
	}

	public int getSeason() {
		return data.getInteger("season", 0);
	}
}
