/*
 * Holds one template font as XML attributes read by the Simple XML framework: id, family and size
 * must be present, and the rest default to null, 0 or false. resolveFont looks the family up in a
 * LayoutTemplate and keeps only the latest result, which invalidate later passes on.
 * Renderer.setFont reads these fields itself and looks the family up on its own.
 */
package com.wellarel.commons.print.template;

import org.simpleframework.xml.Attribute;

/**
 * A named text style of a template: a font family (by its id), a size in points, spacing and
 * style flags.
 */
public class Font
{
	@Attribute(required=true)
	public String id;

	/**
	 * The name shown when the template is customized; fonts without one are not offered.
	 */
	@Attribute(required=false)
	public String name;

	@Attribute(required=true)
	public String family;

	@Attribute(required=true)
	public float size;

	/** Line spacing; 0 means the font's own. */
	@Attribute(required=false)
	public float linespacing;

	/** Extra space between words; 0 means none. */
	@Attribute(required=false)
	public float wordspacing;

	/**
	 * Points added per letter; Renderer turns this into tracking as characterspacing / size.
	 */
	@Attribute(required=false)
	public float characterspacing;

	@Attribute(required=false)
	public boolean bold;

	@Attribute(required=false)
	public boolean italic;

	@Attribute(required=false)
	public boolean underline;

	/** Whether a primitive's fontScale applies to text in this font. */
	@Attribute(required=false)
	public boolean scalable;

	/** The family this font was last resolved to. */
	private Fontfamily fontfamily;

	public Font() {}

	public Font(String id, String family, float size)
	{
		this.id = id;
		this.family = family;
		this.size = size;
	}

	/**
	 * Binds the font to its family in the given template.
	 */
	public Font resolveFont(LayoutTemplate template)
	{
		fontfamily = template.getFontFamily(family);
		return this;
	}

	/**
	 * Drops the faces loaded for the family the font was resolved to, so that changes to the
	 * family show the next time the font is drawn.
	 */
	public void invalidate()
	{
		// Before any resolveFont there is nothing to invalidate.
		if (fontfamily != null)
			fontfamily.invalidate();
	}
}
