/*
 * Checks every report whose style is "Custom" to see whether its saved customization XML still
 * declares the same color, font and font family ids as the current default custom template, and
 * lists any mismatches in a dialog. It checks the report's global customization and then one per
 * document. run calls performValidations, which fills the failures map. That map groups failing
 * ReportInfo entries under a TemplateInfo for each template name. displayFailures then shows the
 * HTML built by toString. Any exception thrown during the pass goes to UnhandledExceptionHandler
 * instead of propagating.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.print.TemplateManager;
import com.wellarel.commons.print.template.Color;
import com.wellarel.commons.print.template.Font;
import com.wellarel.commons.print.template.Fontfamily;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.documents.DocumentManager;
import com.wellarel.fastscout.print.template.FastScoutTemplate;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.simpleframework.xml.core.Persister;

//-----------------------------------------------------------------------------+
public class CustomizationValidator
   implements Runnable
{
   private DocumentManager docManager;
   /**
    * Keyed by the report's template name, so several custom reports sharing a template are listed
    * under one heading; being a HashMap, the order of headings in the output is not defined.
    */
   private Map<String, TemplateInfo> failures = new HashMap<String, TemplateInfo>();

//--------------------------------------------------------------------------
//

   public CustomizationValidator()
   {
      // Looked up once here; the same manager is iterated for every custom report checked.
      docManager = Commons.getInstance(DocumentManager.class);
   }

   //--------------------------------------------------------------------------
   //

   public void run()
   {
      try
      {
         performValidations();
         // The dialog only appears when at least one report failed; a clean pass is silent.
         if (failures.size() > 0)
         {
            displayFailures();
         }
      }
      catch (Exception e)
      {
         // Covers exceptions from loading default templates or reading customizations, which
         // performValidations lets escape.
         new UnhandledExceptionHandler().uncaughtException(e);
      }
   }

   //--------------------------------------------------------------------------
   //

   private void performValidations()
      throws Exception
   {
      for (Report report : Report.getReports())
      {
         // Only an exact "Custom" style name is validated; all other reports are skipped.
         if ("Custom".equals(report.getStyleName()))
         {
            TemplateManager.Style customStyle = report.getTemplateStyle();
            // Loaded once per report and reused for the global check and every per-document check.
            FastScoutTemplate template = TemplateCustomizationDialog.loadDefaultCustomTemplate(customStyle);
            // The global customization is checked by passing a null document; the result is
            // negated because validateCustomization returns true when the customization is valid.
            ReportInfo rinfo = new ReportInfo(report, !validateCustomization(report, customStyle, template, null));
            // Each document gets its own check against the same report and template, and each
            // failing document is recorded separately.
            for (Document document : docManager)
            {
               if (!validateCustomization(report, customStyle, template, document))
               {
                  rinfo.failedDocs.add(document);
               }
            }
            // A report counts as failed if its global customization or any document customization
            // failed.
            if (rinfo.hasFailed())
            {
               // Get-or-create: the first failing report for a template name creates its
               // TemplateInfo, and later ones append to it.
               TemplateInfo tinfo = failures.get(report.getTemplateName());
               if (tinfo == null)
               {
                  tinfo = new TemplateInfo(customStyle);
                  failures.put(report.getTemplateName(), tinfo);
               }
               tinfo.failedReports.add(rinfo);
            }
         }
      }
   }

   //--------------------------------------------------------------------------
   //

   private boolean validateCustomization(Report report, TemplateManager.Style customStyle, FastScoutTemplate template,
                                         Document document)
   {
      // Returns true when there is nothing to check, or when the saved template's color, font and
      // font family lists each have the same size as the default's and contain every default id.
      // For example, default color ids {a,b} against saved {b,a} passes, saved {a} fails on size,
      // and saved {a,c} fails because b is not found.
      String customizationXML;
      if (document == null)
      {
         customizationXML = report.getCustomization(customStyle, null);
      }
      else
      {
         customizationXML = report.getDocCustomization(customStyle, document);
      }
      // An absent or empty customization means nothing was customized, which counts as valid.
      if (customizationXML == null || customizationXML.length() == 0) return true;

      try
      {
         // Simple XML's Persister rebuilds the saved template from the XML; unreadable XML throws
         // and is caught below as a failure.
         FastScoutTemplate savedCustomizationTemplate = new Persister().read(FastScoutTemplate.class, customizationXML);

         // The size check comes first, so an extra or missing entry fails before the id scan runs.
         if (template.colors.size() != savedCustomizationTemplate.colors.size()) return false;
         for (Color color : template.colors)
         {
            boolean found = false;
            for (Color color2 : savedCustomizationTemplate.colors)
            {
               if (color.id.equals(color2.id))
               {
                  found = true;
                  break;
               }
            }
            if (!found) return false;
         }

         if (template.fonts.size() != savedCustomizationTemplate.fonts.size()) return false;
         for (Font font : template.fonts)
         {
            boolean found = false;
            for (Font font2 : savedCustomizationTemplate.fonts)
            {
               if (font.id.equals(font2.id))
               {
                  found = true;
                  break;
               }
            }
            if (!found) return false;
         }

         if (template.fontfamilies.size() != savedCustomizationTemplate.fontfamilies.size()) return false;
         for (Fontfamily fontfamily : template.fontfamilies)
         {
            boolean found = false;
            for (Fontfamily fontfamily2 : savedCustomizationTemplate.fontfamilies)
            {
               if (fontfamily.id.equals(fontfamily2.id))
               {
                  found = true;
                  break;
               }
            }
            if (!found) return false;
         }

         return true;
      }
      catch (Exception e)
      {
         // Any exception, from parsing or from a null id in the comparisons, marks the
         // customization as failed, so the report gets listed instead of aborting the whole pass.
         return false;
      }
   }

   //--------------------------------------------------------------------------
   //

   private void displayFailures()
   {
      // A read-only pane renders the HTML report text.
      JTextPane text = new JTextPane();
      text.setEditable(false);
      text.setContentType("text/html");
      // toString of this validator builds the HTML from the failures map.
      text.setText(toString());

      JInsetPanel panel = new BorderPanel(10,
         new Component[] {new JScrollPane(text),
         new JLabel(PrintStrings.getString("template.customization.validation.failed"))});
      // A fixed 500 by 600 preferred size keeps the dialog from growing with the report list; the
      // scroll pane takes up the overflow.
      panel.setPreferredSize(new Dimension(500, 600));
      JOptionPane.showMessageDialog(Commons.getAppFrame(), panel, PrintStrings.getString("update.customizations"),
                                    JOptionPane.INFORMATION_MESSAGE);
   }

   //--------------------------------------------------------------------------
   //

   public String toString()
   {
      // Appends the HTML section of each TemplateInfo in the map's iteration order.
      StringBuilder sb = new StringBuilder();
      sb.append("<html>\n<body>\n");
      for (TemplateInfo template : failures.values())
      {
         sb.append(template.toString());
      }
      return sb.toString();
   }

   //--------------------------------------------------------------------------
   //

   private class TemplateInfo
   {
      /**
       * Retained only to name the section heading.
       */
      TemplateManager.Style customStyle;
      List<ReportInfo> failedReports = new ArrayList<ReportInfo>();

      private TemplateInfo(TemplateManager.Style customStyle)
      {
         this.customStyle = customStyle;
      }

      public String toString()
      {
         StringBuilder sb = new StringBuilder();
         // The heading is the name of the parent directory of the style's directory.
         sb.append("<p><b>").append(customStyle.getDir().getParentFile().getName()).append("</b></p>");
         for (ReportInfo info : failedReports)
         {
            sb.append(info.toString());
         }
         sb.append("<p/>");
         return sb.toString();
      }
   }

   private class ReportInfo
   {
      Report report;
      /**
       * True when the report's document-independent customization failed validation.
       */
      boolean globalFailed;
      List<Document> failedDocs = new ArrayList<Document>();

      private ReportInfo(Report report, boolean globalFailed)
      {
         this.report = report;
         this.globalFailed = globalFailed;
      }

      boolean hasFailed()
      {
         return globalFailed || failedDocs.size() > 0;
      }

      public String toString()
      {
         StringBuilder sb = new StringBuilder();
         // Report names are indented 36pt and their failing entries 48pt, so each entry appears
         // nested under its report.
         sb.append("<p style=\"margin-left:36pt;margin-bottom:0;\">").append(report.getName()).append("</p>\n");
         if (globalFailed)
         {
            // The global customization gets its own italic line, separate from the document names.
            sb.append("<p style=\"margin-top:0;margin-left:48pt;margin-bottom:0;\"><i>")
              .append(PrintStrings.getString("global.customization"));
            sb.append("</i></p>\n");
         }
         for (Document doc : failedDocs)
         {
            sb.append("<p style=\"margin-top:0;margin-left:48pt;margin-bottom:0;\">").append(doc.getName())
              .append("</p>\n");
         }
         // The empty paragraph separates one report's block from the next.
         sb.append("<p>&nbsp;</p>\n");
         return sb.toString();
      }
   }

}
