/*
 * Carries the required file attribute; resolve hands it, with the including template, to that
 * template's manager and returns whatever LayoutTemplate the manager gives back.
 */
package com.wellarel.commons.print.template.elements;

import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.RootedTemplate;

import org.simpleframework.xml.Attribute;

/**
 * &lt;include file="..."/&gt; at the top of a rooted template: merges another template file into it.
 */
public class IncludeTemplate
{
	@Attribute(required=true)
	public String file;

	/**
	 * @return the included template, found from the folder of the including one
	 */
	public LayoutTemplate resolve(RootedTemplate template)
	{
		return template.getTemplateManager().getLayoutTemplate(file, template);
	}
}
