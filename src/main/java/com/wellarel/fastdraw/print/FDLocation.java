/*
 * When a page is given, the base constructor registers the new location as that page's location.
 * getStylable is the style hook, which subclasses override with their playbook element's own style
 * lookup.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;

/**
 * A location in a laid out playbook. Each one links back to the playbook element it shows, whose
 * print style, if it has its own, applies to everything below it.
 */
public abstract class FDLocation extends Location {

	/** Something that may carry its own print style. */
	public interface Stylable {
		/** @return the own style, or null to take the enclosing one */
		PrintStyle getStyle();
	}

	/**
	 * A location made with a page is the one that page starts, so the page leads back to it.
	 */
	protected FDLocation(Page page, Location parent) {
		super(page, parent);
		if (page != null) {
			// Registration happens in the base constructor, before any subclass field is set.
			page.setLocation(this);
		}
	}

	/**
	 * @return the element whose style applies here; by default one without a style of its own
	 */
	public Stylable getStylable() {
		return () -> null;
	}
}
