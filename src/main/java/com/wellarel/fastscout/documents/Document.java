/*
 * Wraps one document's DataTree, found by uid under the library root or given directly, and reads
 * and writes its fixed keys (scout, league, team, logo, season) and any string or date key. Topics
 * are child trees named by topic uuid. The creation date comes from the created key, or when that
 * is absent from the earliest top-level item timestamp, which is then written back. Subclasses
 * supply the stats client and the player list, building its SQL with buildPlayerListSQL and their
 * own filter.
 */
package com.wellarel.fastscout.documents;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.DataTreeVisitor;
import com.wellarel.commons.datatree.Item;
import com.wellarel.commons.util.Appender;
import com.wellarel.fastscout.exceptions.MissingDocumentException;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.stats.StatsClient;
import com.wellarel.fastscout.topics.Topic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The base class for all report documents.
 */
public abstract class Document
{
  private String uid;
  private DataTree data;
  
  public Document(String uid)
    throws MissingDocumentException
  {
    this.uid = uid;
    // Looks up the child named uid under the DocumentManager's documents root; when there is none
    // the constructor throws MissingDocumentException rather than leaving data null.
    DataTree myData = Commons.getInstance(DocumentManager.class).getDocumentsRoot().getDataTree(uid);
    data = myData;

    if (data == null)
      throw new MissingDocumentException(uid);
  }

  public Document(DataTree data)
  {
    // The tree's own name serves as uid, so a tree taken from the library root gives the same uid
    // as the string constructor.
    this.uid = data.getName();
    this.data = data;
  }

  public DataTree getData()
  {
    return data;
  }
  
  public String getUid()
  {
    return uid;
  }
  
  /**
   * Gets a data tree containing information for the specified topic.
   * Creates it if necessary.  Won't return null for a valid topic.
   */
  public DataTree getTopic(Topic topic)
  {
    // Use checkTopic or hasTopic to test for a topic without adding one.
    return data.putDataTree(topic.getUuid());
  }

  public DataTree getTopic(String topicUuid)
  {
    return data.putDataTree(topicUuid);
  }
  
  /**
   * Returns null when the document has no tree for that topic uuid.
   */
  public DataTree checkTopic(String topicUuid)
  {
    return data.getDataTree(topicUuid);
  }
  
  public boolean hasTopic(Topic topic)
  {
    return data.getDataTree(topic.getUuid()) != null; //Not the most efficient call.
  }

  public String getName()
  {
    // The display name is stored under scout and reads as Document when unset; league and team
    // read as an empty string, while logo and season use the one-argument getString.
    return data.getString("scout","Document");
  }
  
  public void setName(String name)
  {
    data.put("scout",name);
  }
  
  public String getLeague()
  {
    return data.getString("league","");
  }
  
  public void setLeague(String league)
  {
    data.put("league",league);
  }
  
  public String getTeam()
  {
    return data.getString("team","");
  }
  
  public void setTeam(String team)
  {
    data.put("team",team);
  }

  public String getLogo()
  {
    return data.getString("logo");
  }

  public void setLogo(String logo)
  {
    data.put("logo",logo);
  }

  public String getSeason()
  {
    return data.getString("season");
  }
  
  public void setSeason(String season)
  {
    data.put("season",season);
  }
  
  public String getStringValue(String key) {
    return data.getString(key);
  }
  
  public void setStringValue(String key, String value) {
    data.put(key, value);
  }

  public Date getDateValue(String key)
  {
    return data.getDate(key);
  }

  public void setDateValue(String key, Date value)
  {
    data.put(key, value);
  }

  
  public abstract StatsClient getStatsClient();
  
  public Date getCreationDate()
  {
    Date date = data.getDate(DocumentManager.CREATED);
    if (date == null) {
      //Look for creation date;
      CreationDateFinder finder = new CreationDateFinder();
      // The finder keeps the smallest item timestamp it sees and returns false from visitNode for
      // every child tree.
      finder.walk(data);
      // If no item is visited the minimum stays Long.MAX_VALUE, so the stored date lies far in the
      // future.
      date = new Date(finder.getCreated());
      
      //Then force the creation date into the actual data tree to make it persistent.
      data.put(DocumentManager.CREATED, date);
      ((Item) data.get(DocumentManager.CREATED)).setTimestamp(date.getTime());
    }
    return date;
  }
  
  
  /**
   * Selects each player's Name, or trimmed First plus Last when Name is null, with the league nick
   * as the first placeholder; the appender's filter is written right after it, so its placeholders
   * follow the league parameter.
   */
  protected StringBuilder buildPlayerListSQL(ArrayList<String> positions, boolean includeInactive, Appender teamSeason) {
      StringBuilder sb = new StringBuilder(
          "select IFNULL(Player.Name, TRIM(CONCAT(Player.First, ' ', Player.Last))) " +
          "from Player,PlayerSeason,Team,Season,League\n" +
          "where Player.id=PlayerSeason.playerid\n" +
          " and PlayerSeason.teamid=Team.id and PlayerSeason.seasonid=Season.id \n" +
          " and Team.leagueid=League.id and Season.leagueid=League.id \n" +
          " and League.nick=?\n");
      teamSeason.appendTo(sb);

      if (!includeInactive)
      {
        sb.append(" and PlayerSeason.active=1 \n");
      }

      // A null position list adds no position filter at all.
      if (positions != null)
      {
        sb.append(" and (PlayerSeason.position in (").append(Query.toSqlSet(positions)).append(")");
        // SQL in never matches NULL, so a null entry adds an IS NULL test; for a list of G and
        // null the clause keeps G players and players with no position.
        if (positions.contains(null))
        {
          sb.append(" OR PlayerSeason.position IS NULL");
        }
        sb.append(") \n");
      }

      sb.append("order by lower(Player.Name)");
      return sb;
  }

  /**
   * Gets a list of player names involved in this report.
   */
  public abstract List<String> listPlayers(ArrayList<String> positions, boolean anyYear, boolean includeInactive);

  private static class CreationDateFinder extends DataTreeVisitor
  {
    long created = Long.MAX_VALUE;

    @Override
    protected void visitItem(Item item)
    {
      created = Math.min(created, item.getTimestamp());
    }

    @Override
    protected boolean visitNode(DataTree node)
    {
      return false;
    }

    public long getCreated()
    {
      return created;
    }
  }
}
