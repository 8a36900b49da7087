/*
 * Wraps a front office document around a lazily built PlayerSet that the other members share.
 * listPlayers narrows the player list query to the set's PlayerSeason ids. getPlayerTeam looks up
 * a listed player's team in the document's league. getStatsClient hands stats views the document's
 * season, league and those same ids, and reports no value for everything else. The document tracks
 * no team of its own.
 */
package com.wellarel.frontoffice.documents;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.util.Appender;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.exceptions.MissingDocumentException;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.stats.StatsBlock;
import com.wellarel.fastscout.stats.StatsClient;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.frontoffice.PlayerSet;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Logical collection of players, league, season and positions for your current
 * season
 */
public class ProjectDocument extends Document
{
  /** Collection of players for this document */
  private PlayerSet players;
  
  public ProjectDocument(DataTree data)
  {
    super(data);
  }

  public ProjectDocument(String name) throws MissingDocumentException
  {
    super(name);
  }
  
  @Override
  public String getTeam()
  {
    // No team is stored; setTeam below discards whatever it is given.
    return null;
  }

  @Override
  public void setTeam(String team)
  {
  }

  @Override
  public List<String> listPlayers(ArrayList<String> positions, boolean currentTeam, boolean currentSeason)
  {
    // The appended clause limits results to the PlayerSeason ids in this document's player set, on
    // top of the position and season filters built by buildPlayerListSQL.
    StringBuilder builder = buildPlayerListSQL(positions, currentSeason, new Appender()
    {
      public void appendTo(StringBuilder builder)
      {
        builder.append(" and PlayerSeason.Id in (").append(Query.toSqlIdSet(getPlayerSet().getPlayerPSIds())).append(")\n");
      }
    });
    try
    {
      return StatsManager.queryList(builder.toString(), getLeague());
    }
    catch (Exception e)
    {
      // Any query failure yields an empty list, so callers get a list rather than an exception.
      return new ArrayList<String>();
    }
  }
  
  /**
   * @return Collection of players and metadata around them for this document
   */
  public PlayerSet getPlayerSet()
  {
    // Built on first use and then kept, so every caller shares one PlayerSet bound to this
    // document.
    if (players == null)
    {
      players = new PlayerSet(this);
    }
    return players;
  }
  
  /**
   * Method to find a players team (if known)
   * 
   * @param name
   *          Player name
   * @return String Team name
   */
  public String getPlayerTeam(String name)
  {
    PlayerSet.Player data = getPlayerSet().find(name);
    // A name not found in the set has no PlayerSeason id to query with, so null is returned.
    if (data != null)
    {
      // The PlayerSeason id is concatenated into the SQL, while the league nickname is bound to
      // the single parameter, so the team must belong to this document's league.
      return StatsManager
          .queryString("select Team.Name from Team " + " inner join PlayerSeason on Team.id=PlayerSeason.TeamId"
              + " inner join League on Team.LeagueId=League.Id" + " where PlayerSeason.id=" + data.getPSId()
              + " and League.Nick=?", getLeague());
    }
    return null;
  }

  @Override
  public StatsClient getStatsClient()
  {
    // Only the season, the league and the player group reflect this document; every other getter
    // reports null or false.
    return new StatsClient()
    {
      @Override
      public void statClicked(StatsBlock block, MouseEvent e)
      {
      }
      
      @Override
      public boolean forcePlainHeaderText()
      {
        return false;
      }
      
      @Override
      public String getView()
      {
        return null;
      }
      
      @Override
      public String getTeam()
      {
        return null;
      }
      
      @Override
      public String getSortColumn()
      {
        return null;
      }
      
      @Override
      public Splits getSplits()
      {
        return null;
      }
      
      @Override
      public String getSeason()
      {
        return ProjectDocument.this.getSeason();
      }
      
      @Override
      public String getScout()
      {
        return null;
      }
      
      @Override
      public Scope getScope()
      {
        return null;
      }
      
      @Override
      public boolean isTemplate()
      {
        return false;
      }
      
      @Override
      public StatType getStatType()
      {
        return null;
      }
      
      @Override
      public String getPlayer()
      {
        return null;
      }
      
      @Override
      public String getMode()
      {
        return null;
      }
      
      @Override
      public String getLeague()
      {
        return ProjectDocument.this.getLeague();
      }
      
      @Override
      public String getLeagueResolved()
      {
        // Same value as getLeague above.
        return getLeague();
      }
      
      @Override
      public List<Integer> getPlayerGroup()
      {
        // Stats are restricted to the PlayerSeason ids held in this document's player set.
        return ProjectDocument.this.getPlayerSet().getPlayerPSIds();
      }
      
      @Override
      public boolean isSortDescending()
      {
        return false;
      }
      
      @Override
      public boolean canDeffer()
      {
        return false;
      }
      
      @Override
      public String getPhase()
      {
        return null;
      }
    };
  }
}
