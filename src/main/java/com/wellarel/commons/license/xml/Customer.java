/*
 * Maps the customer element of a licence, where the id is required and the organization defaults
 * to empty.
 */
package com.wellarel.commons.license.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The customer a licence is issued to.
 */
@Root(name = "customer")
public class Customer
{
	@Attribute
	private String id;
	@Attribute(required = false)
	private String organization = "";

	public String getId()
	{
		return id;
	}

	public String getOrganization()
	{
		return organization;
	}
}
