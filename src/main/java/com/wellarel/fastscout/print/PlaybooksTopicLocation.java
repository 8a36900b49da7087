/*
 * A report Location placed under a parent location and named by the string given at construction,
 * which getName returns unchanged.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;

/**
 * The location of a playbooks topic in a report; the playbooks it prints are its children.
 */
public class PlaybooksTopicLocation extends Location
{
	private final String name;

	public PlaybooksTopicLocation(Location parent, String name)
	{
		super(null, parent);
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
