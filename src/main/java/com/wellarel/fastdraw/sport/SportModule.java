/*
 * Gives sport-dependent wording for the current project; getCurrent builds a new module on each
 * call, so it follows the project's sport at that moment.
 */
package com.wellarel.fastdraw.sport;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.Project;

/** What differs between the sports a project can be for. */
public class SportModule {
	private final Sport sport;

	private SportModule(Sport sport) {
		this.sport = sport;
	}

	/** The module of the current project's sport. */
	public static SportModule getCurrent() {
		return new SportModule(Project.getCurrent().getSport());
	}

	/** The name of the play grouping called a series: football plays are grouped by formation. */
	public String getSeriesText() {
		return sport == Sport.FOOTBALL ? "Formation" : "Series";
	}
}
