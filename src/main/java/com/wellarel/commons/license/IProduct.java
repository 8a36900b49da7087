/*
 * One product entry of a decoded licence, through which callers see only whether it has expired
 * and when.
 */
package com.wellarel.commons.license;

import java.util.Date;

/**
 * A licensed product as LicenseManager.getProductInfo hands it out.
 */
public interface IProduct
{
	boolean hasExpired();

	/**
	 * @return the expiry date moved by the grace period, or null when the product never expires
	 */
	Date getOffsetExpires();
}
