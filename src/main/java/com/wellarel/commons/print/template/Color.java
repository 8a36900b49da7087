/*
 * Pairs a colour id with its hex value and turns the hex value into an AWT colour.
 */
package com.wellarel.commons.print.template;

import org.simpleframework.xml.Attribute;

/**
 * A named colour of a template, as six hex digits (RRGGBB).
 */
public class Color
{
	@Attribute(required=true)
	public String id;

	/**
	 * The name shown when the template is customized; colours without one are not offered.
	 */
	@Attribute(required=false)
	public String name;

	@Attribute(required=true)
	public String hex;

	/**
	 * A no-argument constructor is needed for reading from XML.
	 */
	public Color() {}

	public Color(String id, String hex)
	{
		this.id = id;
		this.hex = hex;
	}

	public java.awt.Color getColor()
	{
		// "FF8000" becomes 0xFF8000 with full opacity; text that is not hex throws
		// NumberFormatException.
		return new java.awt.Color(Integer.parseInt(hex, 16));
	}
}
