package com.wellarel.commons.dictionary;

/**
 * The sports; stored files and FastDraw projects refer to them by name and by position, so the
 * order is fixed.
 */
public enum Sport {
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
