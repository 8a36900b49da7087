/*
 * Creates one application-wide TemplateManager when the class loads. Its root is the working
 * directory, its name is the configured "Document" value plus " Templates", it loads
 * FastScoutTemplate, and it also finds template classes in two packages. The panel itself adds no
 * behavior.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.print.TemplateManager;
import com.wellarel.fastscout.print.template.FastScoutTemplate;

import javax.swing.JPanel;

//-----------------------------------------------------------------------------+

public class FSTemplateLibrary
   extends JPanel
{
   public static final TemplateManager templateManager;

   static
   {
      // Templates are resolved relative to the process's working directory.
      templateManager = new TemplateManager(System.getProperty("user.dir"),
                                            Commons.getConfigValue("Document") + " Templates", // NOI18N
                                            FastScoutTemplate.class);

      // Lets templates use element classes from both the FastScout and FastDraw template packages.
      templateManager.addTemplateClassPackages("com.wellarel.fastscout.print.template", // NOI18N
                                               "com.wellarel.fastdraw.print.template"); // NOI18N
   }
}
