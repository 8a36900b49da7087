/*
 * Maps one XML row entry whose resolve expands the title through the resolver and looks up the
 * named font on the template; copy duplicates every field, including a font already resolved.
 */
package com.wellarel.commons.print.template;

import org.simpleframework.xml.Attribute;

public class Row {
	@Attribute(required=true)
	public String value;
	
	@Attribute(required=false)
	public String font;
	/**
	 * Stays null until resolve runs, and also when no font attribute is given.
	 */
	private Font rowfont;

	@Attribute(required=false)
	public String title;

	@Attribute(required=false)
	public String align;
	
	/**
	 * Resolve.
	 *
	 * @param template the template
	 * @param resolver the resolver
	 */
	public void resolve(LayoutTemplate template, Resolver resolver) {
		// Overwrites title with its resolved text, so a second call resolves that result again.
		if (title != null)
			title = resolver.resolveText(title);	
		if (font != null)
			rowfont = template.getFont(font, resolver);
	}

	/**
	 * Copy.
	 *
	 * @return the row
	 */
	public Row copy() {
		Row n = new Row();
		n.value = value;
		n.font = font;
		n.rowfont = rowfont;
		n.title = title;
		n.align = align;
		return n;
	}
	
	public Font getRowfont() {
		return rowfont;
	}

}
