package com.wellarel.commons.print.template;

import com.wellarel.commons.print.TemplateResourceManager;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;

import org.simpleframework.xml.Attribute;

/**
 * Loads the four styles of a family lazily and caches them. Equality and hash use only id.
 */
public class Fontfamily
{
	/**
	* Identifier used to refer to this family. This is not the same as the 
	* font name
	*/
	@Attribute(required=true)
	public String id;
	
	/**
	* Resource name of the regular font. If it cannot be loaded, it is used as a font name.
	* The regular font is the fallback for bold and italic if those are not specified.
	*/
	@Attribute(required=true)
	public String regular;
	
	@Attribute(required=false)
	public String bold;
	@Attribute(required=false)
	public String italic;
	@Attribute(required=false)
	public String bolditalic;
	
	@Attribute(required=false)
	public String name;
	
	private Font regularFont;
	private Font boldFont;
	private Font italicFont;
	private Font boldItalicFont;
		
	public Fontfamily() {}
	
	public Fontfamily(String name, String file)
	{
		id=name;
		this.name=name;
		this.regular=file;
	}
	
	public Font getRegularFont(LayoutTemplate spec)
	{
		// Regular never yields null: it falls back to a system font by that name, then to Dialog
		// at 12 point.
		if (regularFont != null) return regularFont;		
		return regularFont=resolveFont(spec, regular, true);
	}

	public Font getBoldFont(LayoutTemplate spec)
	{
		if (boldFont != null) return boldFont;
		if (bold != null)
			boldFont=resolveFont(spec, bold, false);
		// When bold is not named or fails to load, the regular font is made bold instead.
		if (boldFont==null)
			boldFont=getRegularFont(spec).deriveFont(Font.BOLD);
		return boldFont;
	}
	
	/**
	 * Get italic, defaulting to regular
	 */
	public Font getItalicFont(LayoutTemplate spec)
	{
		if (italicFont != null) return italicFont;
		if (italic != null)
			italicFont=resolveFont(spec, italic, false);
		if (italicFont==null)
			italicFont=getRegularFont(spec).deriveFont(Font.ITALIC);
		return italicFont;
	}
	
	/**
	 * Get bold italic, defaulting to italic
	 */
	public Font getBoldItalicFont(LayoutTemplate spec)
	{
		if (boldItalicFont != null) return boldItalicFont;
		if (bolditalic != null)
			boldItalicFont=resolveFont(spec, bolditalic, false);
		// This falls back to italic made bold, so a loaded italic file is preferred over regular.
		if (boldItalicFont==null)
			boldItalicFont=getItalicFont(spec).deriveFont(Font.BOLD|Font.ITALIC);
		return boldItalicFont;
	}

	private Font resolveFont(LayoutTemplate spec, String criteria, boolean required)
	{
		InputStream inStream = null;
		
		try
		{
			inStream = spec.getResource(criteria, TemplateResourceManager.ResourceType.FONT);
			// Any failure here, including a missing resource, falls through to the fallback below.
			Font font = Font.createFont(Font.TRUETYPE_FONT, inStream);
			if (font != null)
				return font;
		}
		catch (Exception ignored) {
			// error means we just fall back;
		}
		finally
		{
			if (inStream != null)
			{
				try {
					inStream.close();
				} catch (IOException e) {
					// A close failure is reported, but the loaded font is still returned.
					new UnhandledExceptionHandler().uncaughtException(e);
				}
			}
		}
		if (!required)
		{
			return null;
		}
		// now fall back
		try
		{
			// The fallback uses the given text as a font name at 12 point.
			return new Font(criteria, Font.PLAIN, 12);
		}
		catch (Exception ignored)
		{
			return new Font("Dialog", Font.PLAIN, 12); 
		}		
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		Fontfamily that = (Fontfamily) o;
		
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return id != null ? id.hashCode() : 0;
	}
	
	@Override
	public String toString()
	{
		return id;
	}

	/**
	 * Clears the caches so the next getter reloads from the resources.
	 */
	public void invalidate()
	{
		this.regularFont=null;
		this.boldFont=null;
		this.italicFont=null;
		this.boldItalicFont=null;
	}
}
