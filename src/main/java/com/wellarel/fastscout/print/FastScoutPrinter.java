/*
 * Lays out one report for one document from the template the report supplies for that document.
 * The constructor builds a Resolver over the global Data.data and registers values for the
 * document, the date, both teams and the report name. getContents wraps the report's primitives in
 * a Contents under a new ReportLocation root. getTopicLocations reads that tree, so getContents
 * must run first, because locationRoot is unset until then.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.RootedTemplatePrinter;
import com.wellarel.commons.print.template.Contents;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.Preferences;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.TeamInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;

public class FastScoutPrinter
   extends RootedTemplatePrinter
{
   private Report report;
   private Document document;
   private ReportLocation locationRoot;


//--------------------------------------------------------------------------
//

   public FastScoutPrinter(Document document, Report report)
   {
      // The report picks the template for this document, so per-document customizations apply.
      super(report.getTemplate(document), report.getName(),
            new Resolver(Data.data));

      this.document = document;
      this.report = report;

      // Registers values in the resolver under these names, alongside the global data it was
      // created with.
      resolver.put("document", document.getData()); // NOI18N
      // The date is taken when the printer is built, so every page of one printout shows the same
      // moment.
      resolver.put("date", new Date()); // NOI18N
      resolver.put("document.team", StatsManager.getTeamInfo(Data.getLeague(), document.getTeam())); // NOI18N
      // The user's own team is looked up in the current league alongside the scouted document's
      // team.
      TeamInfo myTeamInfo = StatsManager.getTeamInfo(Data.getLeague(), Data.getTeam());
      resolver.put("myteam.name", myTeamInfo.getDisplayName());
      resolver.put("myteam.info", myTeamInfo);
      resolver.getDataTree("report").put("name", report.getName()); // NOI18N
   }

//--------------------------------------------------------------------------
//

   public Document getDocument()
   {
      return document;
   }

//--------------------------------------------------------------------------
//

   public Report getReport()
   {
      return report;
   }

//--------------------------------------------------------------------------
//

   protected boolean useTextForPDF()
   {
      // Text stays text in PDFs unless the "print.pdfTextAsGraphics" preference is set, which
      // defaults to false.
      return !Preferences.getBoolean("print.pdfTextAsGraphics", false); // NOI18N
   }

//--------------------------------------------------------------------------
//

   public Contents getContents()
   {
      Contents contents = new Contents();
      contents.gap = template.topicgap;
      // Each call builds a new location tree, replacing the one used by earlier getTopicLocations
      // calls.
      locationRoot = new ReportLocation(report);
      locationRoot.setPrimitive(contents);
      report.addContentPrimitives(contents, (FastScoutTemplate)template, document, locationRoot);
      return contents;
   }

   //--------------------------------------------------------------------------
   //

   public JFrame getAppFrame()
   {
      return ApplicationFrame.getInstance();
   }

   //--------------------------------------------------------------------------
   // Playbook topics with children are replaced by their children

   public List<Location> getTopicLocations()
   {
      // A playbooks chapter that has children is replaced by them, while one without children
      // stays itself. For example, [Scout, Playbooks(P1, P2), Notes] becomes [Scout, P1, P2,
      // Notes].
      List<Location> toc = new ArrayList<Location>();
      List<Location> chapters = locationRoot.getChildren();
      for (Location chapter : chapters)
      {
         toc.add(chapter);
         if (chapter instanceof PlaybooksTopicLocation)
         {
            if (chapter.getChildren().size() > 0)
            {
               toc.remove(chapter);
            }
            for (Location playbook : chapter.getChildren())
            {
               toc.add(playbook);
            }
         }
      }
      return toc;
   }
}
