/*
 * The lookup a layout template uses to open fonts, images and other templates relative to its own
 * folder.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.LayoutTemplate;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the files a layout template refers to: fonts, images and other templates.
 */
public interface TemplateResourceManager {

	/**
	 * Tells an implementation which kind is wanted so it can apply extra lookups, such as the
	 * image fallbacks in TemplateManager.
	 */
	enum ResourceType { IMAGE, FONT }

	/**
	 * @return the resource seen from the template's folder, or null when there is none
	 */
	InputStream getResource(String name, ResourceType type, LayoutTemplate template) throws IOException;

	/**
	 * @return the template in the given file, seen from the folder of the given template
	 */
	LayoutTemplate getLayoutTemplate(String file, LayoutTemplate template);
}
