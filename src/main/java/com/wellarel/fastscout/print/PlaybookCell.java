/*
 * A full-row report cell for a topic's playbooks. It yields a Playbooks primitive tied to a new
 * PlaybooksTopicLocation under the parent location, which FastScoutPrinter.getTopicLocations
 * replaces with the location's children when it has any.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.topics.Topic;

public class PlaybookCell
   extends TopicCell
{
   public PlaybookCell(String uuid)
   {
      super(uuid);
   }

   public PlaybookCell(Topic topic, String playbook)
   {
      super(topic.getUuid());
   }

   public boolean isFullRow()
   {
      return true;
   }

   public boolean isPlaybook()
   {
      return true;
   }

   public Primitive getPrimitive(FastScoutTemplate template, Document document, Location parentLoc)
   {
      // The location is named after the cell, and the Playbooks primitive is set on it, so topic
      // navigation can reach its pages.
      PlaybooksTopicLocation loc = new PlaybooksTopicLocation(parentLoc, getName());
      Playbooks playbooks = new Playbooks(document.getTopic(getTopic()), loc);
      loc.setPrimitive(playbooks);
      return playbooks;
   }
}
