/*
 * Carries two texts for one failure: the technical detail as the exception message and a customer
 * message for display. When the server sent them, it also carries the account's support level and
 * the id returned by getSalesForceId.
 */
package com.wellarel.commons.license;

import com.wellarel.commons.license.xml.SupportLevel;

/**
 * A licence could not be read, or the licence server refused a request. The customer message is
 * the text shown to the user; the message is the technical detail.
 */
@SuppressWarnings("serial")
public class LicenseException extends Exception
{
	private final String customerMessage;
	private final SupportLevel supportLevel;
	private final String salesForceId;

	public LicenseException(String message, String customerMessage)
	{
		// The two-text form leaves the support level and the id null.
		this(message, customerMessage, null, null);
	}

	public LicenseException(String message, String customerMessage, SupportLevel supportLevel, String salesForceId)
	{
		super(message);
		this.customerMessage = customerMessage;
		this.supportLevel = supportLevel;
		this.salesForceId = salesForceId;
	}

	public String getCustomerMessage()
	{
		return customerMessage;
	}

	/**
	 * @return the support level of the account the server refused, or null when not known
	 */
	public SupportLevel getSupportLevel()
	{
		return supportLevel;
	}

	/**
	 * Null for failures raised locally; for a server refusal without an id field,
	 * LicenseManager.call passes an empty string.
	 */
	public String getSalesForceId()
	{
		return salesForceId;
	}
}
