/*
 * The support levels a licence can carry, each paired with the name shown to users.
 */
package com.wellarel.commons.license.xml;

public enum SupportLevel
{
	NONE("None"), STANDARD("Standard"), PREMIUM("Premium");

	private final String name;

	private SupportLevel(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
