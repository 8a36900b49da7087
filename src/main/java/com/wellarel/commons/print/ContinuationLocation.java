/*
 * Because it adds nothing to Location, it matches another continuation only through
 * Location.equals, by class, name and parent chain.
 */
package com.wellarel.commons.print;

/**
 * The part of a location that carries on to a later page. It is a child of the location it
 * continues and goes by its name.
 */
public class ContinuationLocation extends Location {

	public ContinuationLocation(Page page, Location continued) {
		super(page, continued);
	}
}
