/*
 * Holds a titled set of stat tabs for one sport and builds the Swing component that shows them.
 * The constructor points every block in every tab back at the group. getPane builds the view once
 * and caches it, and setup hands a client to each tab before revalidating that view.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.dictionary.Sport;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class StatsGroup
{
   StatsTab[] tabs;
   Sport sport;
   JComponent pane;
   String title;

   StatsGroup(String title, Sport sport, StatsTab[] tabs)
   {
      this.title = title;
      this.sport = sport;
      this.tabs = tabs;

      // link the block panels to this group...
      //
      for (StatsTab st : tabs)
         for (StatsBlock block : st.stats)
            block.setGroup(this);
   }

   JComponent getPane()
   {
      // Built once: a single tab's own pane is used directly with a padded line border instead of
      // a one-tab tabbed pane.
      if (pane == null)
      {
         if (tabs.length == 1)
         {
            pane = tabs[0].getPane();
            pane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,10,0,10), BorderFactory.createLineBorder(StatsTable.GROUPCOLOR, 3)));
         }
         else
         {
            JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
            tabbedPane.setBackground(Color.white);
            tabbedPane.setBorder(BorderFactory.createEmptyBorder(0,10,0,10));

            for (StatsTab t : tabs)
               tabbedPane.add(t.getTitle(), t.getPane());

            pane = tabbedPane;
         }
      }

      return pane;
   }

   public Sport getSport()
   {
      return this.sport;
   }

   public ArrayList<StatsBlock> listStatBlocks()
   {
      ArrayList<StatsBlock> list = new ArrayList<StatsBlock>();

      for (StatsTab st : tabs)
         for (StatsBlock block : st.stats)
            list.add(block);

      return list;
   }

   /**
    * Linear search in tab order; the first block with an equal title wins, and null is returned if
    * none matches.
    */
   public StatsBlock getStatsBlock(String title)
   {
      for (StatsTab st : tabs)
         for (StatsBlock block : st.stats)
            if (block.getTitle().equals(title))
               return block;

      return null;
   }

   public void setup(StatsClient client)
   {
      for (StatsTab st : tabs)
         st.setup(client);

      // Calling getPane here also builds the view if nothing has asked for it yet.
      getPane().revalidate();
   }
}
