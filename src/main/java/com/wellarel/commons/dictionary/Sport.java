/*
 * Maps each sport to the label shown to users; the description is display only and may change
 * freely, but renaming or reordering constants breaks what has been stored by name or position.
 */
package com.wellarel.commons.dictionary;

/**
 * The sports; stored files and FastDraw projects refer to them by name and by position, so the
 * order is fixed: position 0 is no sport, so BASKETBALL is 1 (ProjectManager's sport map and
 * StatsManager's minutes per game are indexed by position).
 */
public enum Sport {
	NONE("None"),
	BASKETBALL("Basketball"),
	FOOTBALL("Football"),
	HOCKEY("Hockey"),
	FIELDHOCKEY("Field Hockey"),
	SOCCER("Soccer"),
	LACROSSE("Lacrosse"),
	RUGBY("Rugby"),
	TENNIS("Tennis"),
	VOLLEYBALL("Volleyball");

	private final String description;

	Sport(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
