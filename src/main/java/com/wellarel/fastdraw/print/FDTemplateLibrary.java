/*
 * One static TemplateManager is set up when the class loads, rooted in the working directory's
 * Playbook Templates folder and told which package holds the template classes. getTemplate then
 * turns a folder name into a layout template.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.TemplateManager;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;

import java.io.File;

/**
 * The playbook templates, in the "Playbook Templates" folder of the working directory, laid out
 * as Template/Style/template.xml.
 */
public class FDTemplateLibrary {

	private static final TemplateManager templateManager;

	static {
		templateManager = new TemplateManager(System.getProperty("user.dir"), "Playbook Templates", // NOI18N
				PlaybookTemplate.class);
		templateManager.addTemplateClassPackages("com.wellarel.fastdraw.print.template"); // NOI18N
	}

	/**
	 * @param name
	 *            the template folder, as "Template/Style"
	 * @return a fresh copy of the template, or of the default one when there is no such template
	 */
	public static LayoutTemplate getTemplate(String name) {
		File folder = new File(templateManager.getGlobalFolder(), name);
		// A folder counts as a template only when its template file exists, so an unknown name
		// loads the default template's folder.
		if (!new File(folder, TemplateManager.TEMPLATE_FILE).isFile()) {
			folder = new File(templateManager.getGlobalFolder(), PrintStyle.DEFAULT_TEMPLATE);
		}
		return templateManager.getLayoutTemplate(folder);
	}
}
