/*
 * Scout report document whose players and stats come from the league, team and season stored in
 * its data tree. The player list adds a Team.Name filter, and a Season.Name filter unless any
 * season is wanted, to the shared SQL, then binds league, team and, when filtered, season in that
 * order. The stats client answers league, team and season from the document and gives null or
 * false for every other setting.
 */
package com.wellarel.fastscout.documents;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.util.Appender;
import com.wellarel.fastscout.exceptions.MissingDocumentException;
import com.wellarel.fastscout.stats.StatsBlock;
import com.wellarel.fastscout.stats.StatsClient;
import com.wellarel.fastscout.stats.StatsManager;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class ScoutDocument extends Document
{
  
  public ScoutDocument(DataTree data)
  {
    super(data);
  }
  
  public ScoutDocument(String uid)
    throws MissingDocumentException
  {
    super(uid);
  }
  
  @Override
  public List<String> listPlayers(ArrayList<String> positions, final boolean anySeason, boolean includeInactive)
  {
    // The filter's placeholders come after the league nick, so the parameters run league, team,
    // then season.
    StringBuilder sb = buildPlayerListSQL(positions, includeInactive, new Appender()
    {
      public void appendTo(StringBuilder sb)
      {
        sb.append(" and Team.Name=?");
        // With anySeason the season filter and its parameter are both left out, so the query
        // covers every season of the team.
        if (!anySeason) {
          sb.append(" and Season.Name=?");
        }
        sb.append("\n");
      }
    });

    
    // Any failure returns an empty list, the same result as a team with no matching players.
    try
    {
      return anySeason
        ? StatsManager.queryList(sb.toString(), getLeague(), getTeam())
        : StatsManager.queryList(sb.toString(), getLeague(), getTeam(), getSeason());
    }
    catch (Exception e)
    {
      return new ArrayList<String>();
    }
  }

  @Override
  public StatsClient getStatsClient()
  {
    // A new client on each call; league, team and season are read from the document on every call,
    // so later edits show through.
    return new StatsClient()
    {

      public String getMode()
      {
        return null;
      }

      public StatsClient.StatType getStatType()
      {
        return null;
      }

      public Scope getScope()
      {
        return null;
      }

      public String getView()
      {
        return null;
      }

      public String getSortColumn()
      {
        return null;
      }

      public boolean isSortDescending()
      {
        return false;
      }

      public String getLeague()
      {
        return ScoutDocument.this.getLeague();
      }

      public String getLeagueResolved()
      {
        // Calls this client's getLeague, so it gives the document's league unchanged.
        return getLeague();
      }

      public String getTeam()
      {
        return ScoutDocument.this.getTeam();
      }

      public List<Integer> getPlayerGroup()
      {
        return null;
      }

      public String getSeason()
      {
        return ScoutDocument.this.getSeason();
      }

      public String getPhase()
      {
        return null;
      }

      public boolean isTemplate()
      {
        return false;
      }

      public boolean forcePlainHeaderText()
      {
        return false;
      }

      public Splits getSplits()
      {
        return null;
      }

      public String getPlayer()
      {
        return null;
      }

      public String getScout()
      {
        return null;
      }

      public boolean canDeffer()
      {
        return false;
      }

      // Clicks on stats blocks are ignored for this document.
      public void statClicked(StatsBlock source, MouseEvent evt)
      {
      }
    };
  }
}
