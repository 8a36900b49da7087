/*
 * A report cell that forces a new page. It has a fixed name, uses PAGEBREAK as its uuid, spans the
 * full row, serializes as a marker, contributes no topics, yields a PageBreak primitive and is
 * edited by PageBreakEditor. equals treats any page-break cell, or any Cell with the PAGEBREAK
 * uuid, as equal, so equals-based lookups cannot tell two page breaks apart.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.template.PageBreak;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.topics.Topic;

import java.util.List;

public class PageBreakCell
   extends TopicCell
{
   public static final String PAGEBREAK = "PAGEBREAK";
   public static final String PAGE_BREAK = "Page Break";

   public PageBreakCell()
   {
      super(PAGEBREAK);
   }

   public String getName()
   {
      return PAGE_BREAK;
   }

   public String getUuid()
   {
      return PAGEBREAK;
   }

   public boolean isFullRow()
   {
      return true;
   }

   void serialize(StringBuilder sb)
   {
      // Writes only the marker and separator, "PAGEBREAK::", since a page break carries no
      // settings.
      sb.append(PAGEBREAK).append("::");
   }

   public boolean equals(Object obj)
   {
      return obj != null
         && (obj instanceof PageBreakCell
         || (obj instanceof Cell && ((Cell)obj).getUuid().equals(PAGEBREAK)));
   }

   public Primitive getPrimitive(FastScoutTemplate template, Document document, Location parentLoc)
   {
      return new PageBreak();
   }

   /**
    * Left empty because a page break refers to no topic.
    */
   void accumulateTopics(List<Topic> topics)
   {
   }

   CellEditor createEditor(ReportEditor reportEditor)
   {
      return new PageBreakEditor(this, reportEditor);
   }
}
