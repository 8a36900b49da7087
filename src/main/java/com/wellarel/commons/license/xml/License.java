/*
 * Maps the licence XML through the Simple XML annotations. The code, computer id, computer name,
 * email and the customer element are required, and reading fails without them. Secret, sales id,
 * support level and products are optional and keep the defaults set here when absent.
 */
package com.wellarel.commons.license.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A licence as the licence server issues it: the XML that LicenseEncoderDecoder encrypts. It binds
 * an activation code to one computer (its id and name) and lists the licensed products.
 */
@Root(name = "license")
public class License
{
	@Attribute
	private String code;
	@Attribute
	private String computerId;
	@Attribute
	private String computerName;
	@Attribute
	private String email;
	@Attribute(required = false)
	private String secret = "";
	@Attribute(required = false)
	private String salesForceId = "";
	/**
	 * Defaults to NONE when the licence carries no support level.
	 */
	@Attribute(required = false)
	private SupportLevel supportLevel = SupportLevel.NONE;
	@Element
	private Customer customer;
	/**
	 * Inline means product elements sit directly under license with no wrapper element; when there
	 * are none, the list stays empty rather than null.
	 */
	@ElementList(inline = true, required = false)
	private List<Product> products = new ArrayList<Product>();

	public String getCode()
	{
		return code;
	}

	public String getComputerId()
	{
		return computerId;
	}

	public String getComputerName()
	{
		return computerName;
	}

	public String getEmail()
	{
		return email;
	}

	public String getSecret()
	{
		return secret;
	}

	public String getSalesForceId()
	{
		return salesForceId;
	}

	public SupportLevel getSupportLevel()
	{
		return supportLevel;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public List<Product> getProducts()
	{
		// Returns the live list, so changes to it change this licence.
		return products;
	}
}
