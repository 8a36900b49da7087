/*
 * Keeps the program's colours in static fields that are not final: assigning one changes what
 * every later read sees, while a Color already passed to a component stays as it was. The values
 * are fixed RGB components, except background, which is Color.white.
 */
package com.wellarel.commons.ui;

import java.awt.Color;

/** The program's shared colors. */
public class Colors
	{
	/** Text and outlines drawn on the editors. */
	public static Color text = new Color(0x33,0x33,0x33);
	/** Outline of an item being edited or resized. */
	public static Color activated = new Color(0xFF,0x99,0x00);
	/** Background of selected items. */
	public static Color selection = new Color(0xB8,0xCF,0xE5);
	/** Background of unselected items. */
	public static Color background = Color.white;
	/** Background of the item under the mouse. */
	public static Color highlight = new Color(0xDC,0xE8,0xF5);
	/** Background of wizard pages and their parts. */
	public static Color light = new Color(0xF2,0xF5,0xFA);
	/** Outlines of items that are neither selected nor active. */
	public static Color medium = new Color(0x99,0x99,0x99);
	/** Dark fills such as page breaks and title bars. */
	public static Color dark = new Color(0x4D,0x4D,0x4D);
	public static Color tooltipbackground = new Color(0xFF,0xFF,0xE1);
	}
