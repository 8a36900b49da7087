/*
 * Holds a licensed name with an optional expiry date and a grace offset, and answers whether that
 * date plus the grace has passed.
 */
package com.wellarel.commons.license.xml;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A licensed feature of a product (a level such as BASIC or ADVANCED, or e.g. Support).
 */
@Root(name = "feature")
public class Feature
{
	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Attribute
	private String name;
	/** null when the feature never expires */
	@Attribute(required = false)
	private Date expires;
	/** grace period in days after the expiry date */
	@Attribute(required = false)
	private int offset;

	public String getName()
	{
		return name;
	}

	public Date getOffsetExpires()
	{
		// The offset is added in whole days, so an offset of 3 moves the end three days past the
		// expiry; the long DAY keeps the product from overflowing int.
		return expires == null ? null : new Date(expires.getTime() + offset * DAY);
	}

	public boolean hasExpired()
	{
		// Compared against the current clock at each call, so the answer can change while the
		// program runs.
		return expires != null && new Date().after(getOffsetExpires());
	}
}
