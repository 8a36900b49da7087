/*
 * Holds one table column's settings read from XML attributes. resolve substitutes text in the
 * title and looks up the named font, and copy duplicates every field, including the resolved font.
 */
package com.wellarel.commons.print.template;

import org.simpleframework.xml.Attribute;

public class Column 
{
	@Attribute(required=true)
	public String value;
	
	@Attribute(required=false)
	public String font;
	private Font columnfont;
		
	@Attribute(required=false)
	public String title;
	
	@Attribute(required=false, name="width")
	public String widthSpec;
	
	@Attribute(required=false)
	public String align;
	
	public void resolve(LayoutTemplate spec, Resolver resolver)
	{
		if (title != null)
			title = resolver.resolveText(title);
		// A font is looked up only when one is named, so getColumnfont returns null until resolve
		// runs, or when no font is given.
		if (font != null)
			columnfont = spec.getFont(font, resolver);
	}
	
	public Column copy()
	{
		Column copy = new Column();
		copy.value = value;
		copy.font = font;
		copy.columnfont = columnfont;
		copy.title = title;
		copy.align = align;
		copy.widthSpec = widthSpec;
		return copy;
	}

	public Font getColumnfont()
	{
		return columnfont;
	}

}
