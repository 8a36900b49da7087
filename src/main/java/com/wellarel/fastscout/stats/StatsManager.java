/*
 * Finds the H2 stats databases stored as stats-<league>.h2.db in a "stats" folder under the
 * working directory and maps each league key to a StatsConnection. Depending on the license, each
 * database goes into either a queryable map or a restricted map. The query helpers choose a
 * database by finding a league key in the SQL text or its parameters, run a prepared statement,
 * and return a string, a list or a table. StatsConnection opens one JDBC connection per thread on
 * demand and records it in a shared list, so close() can shut every connection at once. Downloads
 * fetch a zipped database, unpack it to a temp file and swap it in after closing connections;
 * callers then rebuild the maps, which also clears the cached leagues, teams and seasons.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.commons.util.HTTPUtils;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;

public class StatsManager
{
  /**
   * Resolved against user.dir at class load, so the folder depends on the directory the program
   * was started from. resetConnectionList and every StatsConnection file path build on it.
   */
  public static final File statsFolder = new File(System.getProperty("user.dir"), "stats");

  /**
   * File names are prefix + league key + suffix, e.g. league "NBA" gives "stats-NBA.h2.db";
   * resetConnectionList strips both parts again to recover the key.
   */
  public static final String STATS_PREFIX = "stats-";
  public static final String STATS_SUFFIX = ".h2.db";

  /**
   * Loaded by name in StatsConnection.getConnection; every JDBC URL is STATS_JDBC followed by the
   * absolute database path.
   */
  public static final String STATS_DRIVER = "org.h2.Driver";
  public static final String STATS_JDBC = "jdbc:h2:";

  public static final String STATS_USERNAME = "sa";
  public static final String STATS_PASSWORD = "";

  /**
   * Fallback minutes per game by league key, read only by StatsConnection.getMinutesPerGame when
   * the League table gives no value.
   */
  static final Map<String, Integer> minutesPerGame = new HashMap<String, Integer>();
  static
  {
    minutesPerGame.put("NBA", 48);
    minutesPerGame.put("NBADEV", 48);
    minutesPerGame.put("WNBA", 40);
    minutesPerGame.put("NCAAB", 40);
    minutesPerGame.put("WNCAAB", 40);
  }
  /**
   * Last-resort minutes per game, indexed by the ordinal of Data.getSport(); the array must have
   * an entry for every value of that enum, or the lookup throws.
   */
  static final int defaultMinutesPerGame[] = new int[]
  { 0, 40, 20 };

  /**
   * Every JDBC connection opened by any StatsConnection on any thread. close() closes all of them
   * and empties the list; StatsConnection.close removes only its own entry.
   */
  private static ArrayList<Connection> allH2Connections = new ArrayList<Connection>();
  private static HashMap<String, StatsConnection> allConnections = new HashMap<String, StatsConnection>(); //includes private (non-WellaRelLeague) leagues
  private static HashMap<String, StatsConnection> restrictedConnections = new HashMap<String, StatsConnection>(); //includes WellaRelLeague leagues
  /**
   * Lazy caches where null means "rebuild on next read". leagues is cleared by
   * invalidateAllCaches; preparedBys is cleared by addPreparedBy and replacePreparedBy.
   */
  private static Vector<String> leagues = null;
  private static Vector<String> preparedBys = null;

  /**
   * Fully resets the find all existing stats database and set up all connections and map.
   * This also handles the case where a new stat database has been installed.
   */
  public synchronized static void resetConnectionList()
  {
    // Both maps are emptied first, so a league whose file has been removed disappears. The old
    // StatsConnection objects are dropped; their open connections are still in allH2Connections
    // and are closed by close() at the end.
    allConnections.clear();
    restrictedConnections.clear();
    if (statsFolder.exists())
    {
      for (String file : statsFolder.list())
      {
        if (file.startsWith(STATS_PREFIX) && file.endsWith(STATS_SUFFIX))
        {
          // Example: "stats-NCAAB.h2.db" has 6 characters of prefix and 6 of suffix, so
          // substring(6, length - 6) gives "NCAAB". Files such as "stats-NCAAB.zip" fail the
          // endsWith test above.
          String league = file.substring(STATS_PREFIX.length(), file.length() - STATS_SUFFIX.length());
          //if the license organization is "NBA" then allow or if it isn't allow non-NBA leagues
          if ( (License.getInstance().getOrganization().equals("NBA") || !league.equals("NBA")) &&
               (License.getInstance().getOrganization().equals("NBA") || License.getInstance().getOrganization().equals("NBDL") || !league.equals("NBADEV")))
          {
            // The test above admits league "NBA" only when the license organization is "NBA", and
            // "NBADEV" only when it is "NBA" or "NBDL"; every other league is admitted. Calling
            // isWellaRelLeague on the new object opens a connection on this thread.
            StatsConnection con = new StatsConnection(league);
            // Below ADVANCED, WellaRel leagues go into restrictedConnections. They can then be
            // found through getStatsConnection, for example to download them, but never through
            // getConnection, getLeagues or the query helpers.
            if (!License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED) && con.isWellaRelLeague())
              restrictedConnections.put(league, con);
            else
              allConnections.put(league, con);
          }
        }
      }
    }
    // close() runs after the scan, so it also shuts the connections that isWellaRelLeague just
    // opened for each admitted file. Later calls reopen them on demand because getConnection
    // checks isClosed.
    close();
    // The new StatsConnection objects have no cached data yet, so the real effect here is that the
    // league list is rebuilt on the next getLeagues call.
    invalidateAllCaches();
  }

  /**
   * Returns null both for unknown leagues and for leagues held only in restrictedConnections. A
   * returned connection belongs to the calling thread.
   */
  public synchronized static Connection getConnection(String league)
  {
    StatsConnection con = allConnections.get(league);
    if (con == null)
      return null;
    return con.getConnection();
  }

  /**
   * A null result means no local database was found; the download actions then create a fresh
   * StatsConnection for that league.
   */
  public synchronized static StatsConnection getStatsConnection(String league)
  {
    StatsConnection con = allConnections.get(league);
    if (con == null)
      con = restrictedConnections.get(league);
    return con;
  }

  /**
   * Closes the connections of all threads and ignores any failure. Each thread's StatsConnection
   * keeps its closed object and replaces it on its next getConnection call.
   */
  public synchronized static void close()
  {
    for (Connection con : allH2Connections)
    {
      try
      {
        con.close();
      }
      catch (Exception e)
      {
      }
    }
    allH2Connections.clear();
  }

  /**
   * False for a league in neither map, so compareCompetitionIds and
   * checkServerForMoreRecentGameBeforeContinuing skip the server for it.
   */
  public synchronized static boolean isWellaRelLeague(String league)
  {
    StatsConnection con = getStatsConnection(league);
    return con != null && con.isWellaRelLeague();
  }

  /**
   * Matching ignores case. Either the SQL contains the exact literal NICK='<league>' with no
   * spaces, or a parameter equals the key; e.g. parameter "ncaab" matches league "NCAAB". The
   * helpers in this class pass the league key as a bound parameter, so they rely on the second
   * test.
   */
  private static boolean checkLeagueInSql(String league, String sql, String[] params)
  {
    // does the sql statement have 'NICK='+league' in it if so return true
    if (sql.toUpperCase().indexOf("NICK='" + league.toUpperCase() + "'") > -1)
    {
      return true;
    }
    // do any of the parameters match the league
    for (String param : params)
    {
      if (param != null && param.toUpperCase().equals(league.toUpperCase()))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the first match in HashMap iteration order, which is unspecified. With no match it
   * returns null, and each query helper then returns its empty result.
   */
  private static StatsConnection selectStatsConnection(String sql, String... params)
  {
    for (StatsConnection stats : allConnections.values())
    {
      if (checkLeagueInSql(stats.id, sql, params))
      {
        return stats;
      }
    }
    return null;
  }

  /**
   * True unless the server reports a higher competition id than the newest published local one. A
   * local id of -1 (league not in allConnections) skips the server, but 0 (no published games)
   * still queries it. A failed request or an unexpected reply also gives true.
   */
  public static boolean compareCompetitionIds(String statsDatabase, String teamName)
  {
    boolean foundNewestGame = true;
    if (!isWellaRelLeague(statsDatabase))
      return true;
    int localLatestGameId = getLatestCompetitionId(statsDatabase, teamName);
    //No further checking if no local files exist or if no games have been entered
    if (localLatestGameId >= 0)
    {
      try
      {
        // Both query values are URL-encoded; the request is sent to the license server name with
        // "getLatestCompetition.jsp" appended.
        String urlString = String.format("%sgetLatestCompetition.jsp?league=%s&team=%s", LicenseManager.getInstance().getServerName(), HTTPUtils.urlEncode(statsDatabase),
                                         HTTPUtils.urlEncode(teamName));
        String response = HTTPUtils.fetchContent(urlString);
        response = response.trim();
        SAXReader xmlReader = new SAXReader();
        // The parser rejects any reply that declares a DOCTYPE; that error lands in the catch
        // below and the result stays true.
        xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = xmlReader.read(new StringReader(response));
        // The reply is read by position. Content node 1 of the root must be an element with a
        // numeric compId attribute; any other shape throws and is ignored below.
        DefaultElement latest = (DefaultElement)(doc.getRootElement().content().get(1));
        int latestGameIdFromServer = Integer.parseInt(latest.attribute("compId").getValue());
        // Example: local 1520 and server 1523 gives false; local 1523 and server 1523 gives true.
        foundNewestGame = localLatestGameId >= latestGameIdFromServer;
      }
      catch (Exception e)
      {
        // if the server check fails, treat the local data as up to date
      }

    }
    return foundNewestGame;
  }

  /**
   * Returns false only when the user picks Cancel, or picks Yes and the local data is still behind
   * after the download. Every other path, including a failed server check, returns true.
   */
  public static boolean checkServerForMoreRecentGameBeforeContinuing(String statsDatabase, String teamName)
  {
    boolean bContinueWithProcess = true;
    if (!isWellaRelLeague(statsDatabase))
      return true;
    int localLatestGameId = getLatestCompetitionId(statsDatabase, teamName);
    //No further checking if no local files exist or if no games have been entered
    if (localLatestGameId >= 0)
    {
      try
      {
        String urlString = String.format("%sgetLatestCompetition.jsp?league=%s&team=%s", LicenseManager.getInstance().getServerName(), HTTPUtils.urlEncode(statsDatabase),
                                         HTTPUtils.urlEncode(teamName));
        String response = HTTPUtils.fetchContent(urlString);
        response = response.trim();
        SAXReader xmlReader = new SAXReader();
        xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = xmlReader.read(new StringReader(response));
        DefaultElement latest = (DefaultElement)(doc.getRootElement().content().get(1));
        int latestGameIdFromServer = Integer.parseInt(latest.attribute("compId").getValue());
        String newGameDescription = latest.attribute("gameDesc").getValue();

        // The prompt appears only when the server is strictly ahead; an equal or higher local id
        // continues without asking.
        if (localLatestGameId < latestGameIdFromServer)
        {
          // getTeamInfo falls back to a TeamInfo built from the bare name when the team is not
          // found, so the message still has a display name.
          TeamInfo teamInfo = getTeamInfo(statsDatabase, teamName);
          String message = String.format("<html>" +
                                         "There is a more recently updated game on the server for %s (%s)." +
                                         "<br>Do you want to download the latest %s database before continuing with the update?", teamInfo.getDisplayName(), newGameDescription,
                                         statsDatabase);
          // Closing the dialog returns JOptionPane.CLOSED_OPTION, which matches no case, so
          // bContinueWithProcess stays true.
          switch (JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), message, "Download Stats?", JOptionPane.YES_NO_CANCEL_OPTION))
          {
            case JOptionPane.YES_OPTION:
            {
              // Runs the download and resetConnectionList on the calling thread, so the check
              // below sees the new database.
              downloadStatsActionModal(statsDatabase, String.format("<html>" + "The " + statsDatabase + " database will be downloaded. " +
                                                                    "This may take up to a few  minutes depending on your connection."));
              // compareCompetitionIds also returns true if the second server request fails, which
              // lets the process continue.
              boolean localFilesNowMoreRecentThanServer = compareCompetitionIds(statsDatabase, teamName);
              if (localFilesNowMoreRecentThanServer)
              {
                JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "The stats download has finished.  Press OK to continue with the stats update.");
                bContinueWithProcess = true;
              }
              else
              {
                JOptionPane
                    .showMessageDialog(ApplicationFrame.getInstance(), "<html>" + "The most recent game is still not available on your local machine." +
                                                                       "<br>This can happen occasionally when the server is finalizing its boxscore processing." +
                                                                       "<br>Please try again in 10 minutes.");
                bContinueWithProcess = false;
              }
            }
            break;
            case JOptionPane.NO_OPTION:
            {
              // Continue with update if Yes or No is selected
              bContinueWithProcess = true;
            }
            break;
            case JOptionPane.CANCEL_OPTION:
            {
              bContinueWithProcess = false;
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        // if the server check fails, let the process continue
      }

    }
    return bContinueWithProcess;
  }

  /**
   * The cached Vector is shared by every caller. getList clones it before inserting "< All >" so
   * the cache stays unchanged. Sorting ignores case.
   */
  public static Vector<String> getLeagues()
  {
    if (leagues == null)
    {
      leagues = new Vector<String>();
      for (StatsConnection con : allConnections.values())
      {
        leagues.add(con.id);
      }
      Collections.sort(leagues, new Comparator<String>()
      {
        public int compare(String o1, String o2)
        {
          return o1.compareToIgnoreCase(o2);
        }
      });
    }
    return leagues;
  }

  /**
   * Not cached. Each call runs one isWellaRelLeague query per league, and a league whose query
   * fails is left out because that method then returns true.
   */
  public static Vector<String> getEditableLeagues()
  {
    Vector<String> list = new Vector<String>();
    for (StatsConnection con : allConnections.values())
    {
      if (!con.isWellaRelLeague())
        list.add(con.id);
    }
    Collections.sort(list, new Comparator<String>()
    {
      public int compare(String o1, String o2)
      {
        return o1.compareToIgnoreCase(o2);
      }
    });
    return list;
  }

  /**
   * Builds a list of distinct names from the trimmed preparedBy of each stored document. A
   * document without the key adds "". The result is cached until addPreparedBy or
   * replacePreparedBy clears it.
   */
  public static Vector<String> getPreparedBys()
  {
    if (preparedBys == null)
    {
      preparedBys = new Vector<String>();
      for (Object obj : Data.data.getDataTree("documents"))
      {
        if (obj instanceof DataTree)
        {
          DataTree doc = (DataTree)obj;
          String pb = doc.getString("preparedBy", "").trim();
          if (!preparedBys.contains(pb))
            preparedBys.add(pb);
        }
      }
      Collections.sort(preparedBys, new Comparator<String>()
      {
        public int compare(String o1, String o2)
        {
          return o1.compareToIgnoreCase(o2);
        }
      });
    }
    return preparedBys;
  }

  /**
   * The list is derived from documents, so a new name is kept by storing it on a hidden document
   * under a random UUID key. Clearing the cache makes the next getPreparedBys include it. The
   * duplicate check uses the name untrimmed.
   */
  public static void addPreparedBy(String name)
  {
    if (!getPreparedBys().contains(name))
    {
      DataTree doc = Data.data.putDataTree("documents").putDataTree(UUID.randomUUID().toString());
      doc.put("hide", true);
      doc.put("preparedBy", name);
      preparedBys = null;
    }
  }

  /**
   * Every document whose preparedBy equals oldName exactly (case-sensitive, untrimmed) gets
   * newName. oldName must not be null.
   */
  public static void replacePreparedBy(String oldName, String newName)
  {
    for (Object obj : Data.getDocuments())
    {
      if (obj instanceof DataTree)
      {
        DataTree doc = (DataTree)obj;
        String pb = doc.getString("preparedBy");
        if (oldName.equals(pb))
          doc.put("preparedBy", newName);
      }
    }
    preparedBys = null;
  }

  /**
   * A null league means the current one from Data.getLeague(). Empty and null conferences both
   * appear as "( Other )". Example: the query sorts "( Other )" before "ACC" and "SEC", and the
   * code below moves it to the end, giving ACC, SEC, ( Other ).
   */
  public static Vector<String> getConferences(String league)
  {
    if (league == null)
      league = Data.getLeague();
    if (allConnections.get(league) == null)
      return new Vector<String>();

    List<String> list = queryList("select distinct IFNULL(NULLIF(Conference, ''),'( Other )') Conf from Team where leagueid=(select id from League where nick=?) order by Conf", league);
    if (list.contains("( Other )"))
    {
      list.remove("( Other )");
      list.add("( Other )");
    }

    return new Vector<String>(list);
  }

  /**
   * Returns null when the team has no row or the league is not in allConnections, because
   * selectStatsConnection then finds no database.
   */
  public static String getConference(String league, String team)
  {
    return queryString("select IFNULL(NULLIF(Conference, ''),'( Other )') Conf from Team where leagueid=(select id from League where nick=?) and Team.Name=?", league, team);
  }

  /**
   * Served from the per-league cache in StatsConnection.getTeams; an unknown league gives an empty
   * Vector.
   */
  public static Vector<TeamInfo> getTeams(String league)
  {
    if (league == null)
      league = Data.getLeague();
    StatsConnection con = allConnections.get(league);
    if (con == null)
      return new Vector<TeamInfo>();
    return con.getTeams();
  }

  public static Vector<TeamInfo> getTeams(String league, String conference)
  {
    return getTeams(league, conference, null);
  }

  /**
   * Not cached. Each optional filter adds a clause to the SQL. Parameters bind in order: league,
   * then teamName if given, otherwise conference; the callers in this class pass at most one of
   * the two.
   */
  public static Vector<TeamInfo> getTeams(String league, String conference, String teamName)
  {
    if (league == null)
      league = Data.getLeague();
    if (allConnections.get(league) == null)
      return new Vector<TeamInfo>();

    Vector<TeamInfo> list = new Vector<TeamInfo>();

    // For the conference clause, H2's SET stores the bound value in session variable @conf.
    // CASEWHEN then compares it: "( Other )" selects rows with a null or empty Conference, and any
    // other value selects rows whose Conference equals it.
    String sql = "select Name, DisplayName, Nick, Conference from Team where leagueid=(select id from League where nick=?) " + (conference != null ? " and CASEWHEN( SET(@conf,?)='( Other )', Conference is null OR Conference='', Conference=@conf ) " : "") + (teamName != null ? " and Team.name = ?  " : "") + " order by lower(DisplayName)";

    ArrayList2D<String> table = null;
    if (teamName != null)
      table = queryTable(sql, league, teamName);
    else if (conference != null)
      table = queryTable(sql, league, conference);
    else
      table = queryTable(sql, league);

    for (int i = 0; i < table.getRowCount(); i++)
    {
      // Columns 0 to 3 are Name, DisplayName, Nick and Conference, matching the TeamInfo
      // constructor order, followed by the league key.
      list.add(new TeamInfo(table.get(i, 0), table.get(i, 1), table.get(i, 2), table.get(i, 3), league));
    }
    return list;
  }

  /**
   * Falls back to the raw team name when no row matches.
   */
  public static String getTeamDisplayName(String league, String team)
  {
    Vector<TeamInfo> teams = getTeams(league, null, team);
    if (!teams.isEmpty())
      return teams.firstElement().getDisplayName();
    else
      return team;
  }

  public static TeamInfo getTeamInfo(String league, String team)
  {
    Vector<TeamInfo> teams = getTeams(league, null, team);
    if (!teams.isEmpty())
      return teams.firstElement();
    else
      return new TeamInfo(team, league);
  }

  /**
   * Returns -1 when the league is not in allConnections and 0 when no published game involves the
   * team or the query fails. Otherwise it returns the highest Competition.Id among published games
   * where the team is home or away.
   */
  public static int getLatestCompetitionId(String league, String team)
  {
    int lastId = -1;

    StatsConnection con = allConnections.get(league);
    if (con != null)
    {
      lastId = 0;
      String sql =
        "SELECT Competition.Id, HomeTeam.Name, AwayTeam.Name, Start from Competition " +
        "inner join Team HomeTeam on Competition.HomeTeamId = HomeTeam.Id " +
        "inner join Team AwayTeam on Competition.AwayTeamId = AwayTeam.Id " +
        "where Published = 1 and (HomeTeam.Name = ? or AwayTeam.Name = ?) " +
        "order by ID desc limit 1";
      PreparedStatement s = null;
      try
      {
        s = con.getConnection().prepareStatement(sql);
        s.setString(1, team);
        s.setString(2, team);
        ResultSet rs = s.executeQuery();
        if (rs.next())
        {
          lastId = rs.getInt(1);
        }
        rs.close();
      }
      catch (Exception ignored)
      {
      }
      finally
      {
        try
        {
          // On a failed prepareStatement s is still null; the NullPointerException from close is
          // caught here.
          s.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }

    return lastId;
  }

  /**
   * Returns a table whose column 0 holds the teams. Column 1 holds each team's conference only
   * when the league key contains "NCAA" and there are at least 50 rows. Teams with a null
   * conference get "<Non-" + league + ">", e.g. "<Non-NCAAB>". For NCAA leagues, getNonConf=false
   * drops those teams.
   */
  public static ArrayList2D<TeamInfo> getTeams2(String league, boolean getNonConf)
  {
    if (league == null)
      league = Data.getLeague();

    boolean getConf = league.contains("NCAA");
    if (allConnections.get(league) == null)
      return new ArrayList2D<TeamInfo>();

    String nonConf = "<Non-" + league + ">"; //use for non-conference teams
    ArrayList2D<TeamInfo> list = new ArrayList2D<TeamInfo>();
    //get all the teams but order by conferences if we need the conference which is true for ncaa but not pro
    ArrayList2D<String> table = queryTable
        (
            "select Name, DisplayName, Nick, IFNULL(Conference,'" + nonConf + "') from Team where leagueid=(select id from League where nick=?) " +
            (!getNonConf && getConf ? " and Conference is not null " : "") + " order by " + (getConf ? " 4, 2" : "2")
            , league
        );
    //parse the results into a array 2-D array list of teams and conferences
    list.setRowCount(table.getRowCount());
    list.setColumnCount(2);
    for (int i = 0; i < table.getRowCount(); i++)
    {
      TeamInfo team = new TeamInfo(table.get(i, 0), table.get(i, 1), table.get(i, 2), table.get(i, 3), league);
      // The conference cell is a TeamInfo built from the conference string alone.
      TeamInfo conf = new TeamInfo(team.getConference());
      list.set(i, 0, team);
      list.set(i, 1, conf);
    }
    //with fewer than 50 teams the conference format is not used
    if (list.getRowCount() < 50)
      getConf = false;
    //if we didn't get the conf then remove the conf column
    if (!getConf)
      list.deleteColumnAt(1);
    //now send it back
    return list;
  }
  /**
   * Served from the per-league cache; an unknown league gives an empty Vector.
   */
  public static Vector<String> getSeasons(String league)
  {
    if (league == null)
      league = Data.getLeague();
    StatsConnection con = allConnections.get(league);
    if (con == null)
      return new Vector<String>();
    return con.getSeasons();
  }

  /**
   * Clears only the teams and seasons of that league; the league list and minutesPerGame stay
   * cached.
   */
  public static void invalidateCaches(String league)
  {
    if (league == null)
      league = Data.getLeague();
    StatsConnection con = allConnections.get(league);
    if (con != null)
      con.invalidateCaches();
  }

  /**
   * Also clears the league list, but not preparedBys.
   */
  public static void invalidateAllCaches()
  {
    for (StatsConnection con : allConnections.values())
    {
      con.invalidateCaches();
    }
    leagues = null;
  }

  /**
   * "< All >" is inserted at index 0 of a clone, so the cached vectors are never changed. An
   * unknown name throws UnsupportedOperationException; team lists go through getTeams(name,
   * league, addAll).
   */
  public static Vector<String> getList(String name, String league, boolean addAll)
  {
    Vector<String> vec = null;
    if ("leagues".equals(name))
      vec = getLeagues();
    else if ("preparedBy".equals(name))
      vec = getPreparedBys();
    else if ("conferences".equals(name))
      vec = getConferences(league);
    else if ("seasons".equals(name))
      vec = getSeasons(league);
    else
      throw new UnsupportedOperationException("Unknown list: " + name);
    if (addAll)
    {
      vec = (Vector<String>)vec.clone();
      vec.insertElementAt("< All >", 0);
    }
    return vec;
  }

  /**
   * Only "teams" is handled; any other name returns null when addAll is false. The "all" entry is
   * a TeamInfo with every field empty.
   */
  public static Vector<TeamInfo> getTeams(String name, String league, boolean addAll)
  {
    Vector<TeamInfo> vec = null;
    if ("teams".equals(name))
      vec = getTeams(league);
    if (addAll)
    {
      vec = (Vector<TeamInfo>)vec.clone();
      vec.insertElementAt(new TeamInfo("", "", "", "", ""), 0);
    }
    return vec;
  }

  /**
   * After sorting, the order is leagues, preparedBy, seasons, teams.
   */
  public static Vector<String> getListNames()
  {
    Vector<String> vec = new Vector<String>();
    vec.add("leagues");
    vec.add("preparedBy");
    vec.add("teams");
    vec.add("seasons");
    Collections.sort(vec);
    return vec;
  }

  /**
   * Binds every parameter as a string in the given order and collects column 1 of each row.
   * Returns an empty list when sql is null, no league key matches, or an SQLException occurs; the
   * exception goes to UnhandledExceptionHandler.
   */
  public static List<String> queryList(String sql, String... params)
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    List<String> list = new ArrayList<String>();
    if (sql != null)
    {
      try
      {
        StatsConnection statsCon = selectStatsConnection(sql, params);
        if (statsCon != null)
        {
          ps = statsCon.getConnection().prepareStatement(sql);
          for (int i = 0; i < params.length; i++)
          {
            ps.setString(i + 1, params[i]);
          }
          rs = ps.executeQuery();
          while (rs.next())
          {
            list.add(rs.getString(1));
          }
        }
      }
      catch (SQLException e)
      {
        new UnhandledExceptionHandler().uncaughtException(e);
      }
      finally
      {
        // When no statement was run, rs and ps are still null; the exceptions from closing them
        // are ignored here.
        try
        {
          rs.close();
        }
        catch (Exception ignored)
        {
        }
        try
        {
          ps.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }
    return list;
  }

  /**
   * The table gains columns on the first row until it matches the result's column count. Each
   * value goes through format, so dates become formatted text and SQL NULL becomes null. Zero rows
   * give a table with no rows and no columns.
   */
  public static ArrayList2D<String> queryTable(String sql, String... params)
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList2D<String> table = new ArrayList2D<String>();
    if (sql != null)
    {
      try
      {
        StatsConnection statsCon = selectStatsConnection(sql, params);
        if (statsCon != null)
        {
          ps = statsCon.getConnection().prepareStatement(sql);
          for (int i = 0; i < params.length; i++)
          {
            ps.setString(i + 1, params[i]);
          }
          rs = ps.executeQuery();
          while (rs.next())
          {
            int row = table.getRowCount();
            table.insertRowAt(row);
            while (table.getColumnCount() < rs.getMetaData().getColumnCount())
              table.insertColumnAt(table.getColumnCount());
            for (int i = 0; i < rs.getMetaData().getColumnCount(); i++)
            {
              table.set(row, i, format(rs.getObject(i + 1)));
            }
          }
        }
      }
      catch (SQLException e)
      {
        new UnhandledExceptionHandler().uncaughtException(e);
      }
      finally
      {
        try
        {
          rs.close();
        }
        catch (Exception ignored)
        {
        }
        try
        {
          ps.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }
    return table;
  }

  /**
   * Returns column 1 of the first row, formatted. It returns null when there is no row, no
   * matching league or an SQL error; the finally block still closes rs and ps after the early
   * return.
   */
  public static String queryString(String sql, String... params)
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    if (sql != null)
    {
      try
      {
        StatsConnection statsCon = selectStatsConnection(sql, params);
        if (statsCon != null)
        {
          ps = statsCon.getConnection().prepareStatement(sql);
          for (int i = 0; i < params.length; i++)
          {
            ps.setString(i + 1, params[i]);
          }
          rs = ps.executeQuery();
          while (rs.next())
          {
            return format(rs.getObject(1));
          }
        }
      }
      catch (SQLException e)
      {
        new UnhandledExceptionHandler().uncaughtException(e);
      }
      finally
      {
        try
        {
          rs.close();
        }
        catch (Exception ignored)
        {
        }
        try
        {
          ps.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }
    return null;
  }

  /**
   * The caller owns the returned ResultSet and should release it with close(ResultSet), which also
   * closes the statement. It is scroll-insensitive, so the caller can move backwards. Null means
   * no league matched; SQLExceptions reach the caller.
   */
  public static ResultSet query(String sql, String... params) throws SQLException
  {
    PreparedStatement ps = null;
    if (sql != null)
    {
      StatsConnection statsCon = selectStatsConnection(sql, params);
      if (statsCon != null)
      {
        ps = statsCon.getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < params.length; i++)
        {
          ps.setString(i + 1, params[i]);
        }
        return ps.executeQuery();
      }
    }
    return null;
  }

  /**
   * java.sql.Date and Timestamp extend java.util.Date, so they also get Resolver's date format.
   */
  public static String format(Object res)
  {
    if (res == null)
      return null;
    else if (res instanceof Date)
      return Resolver.getDateformat().format((Date)res);
    else
      return res.toString();
  }

  public static void close(ResultSet rs)
  {
    try
    {
      // The statement is closed first, which under JDBC also closes its result set; the second
      // close covers a ResultSet with no reachable statement. A null rs only causes ignored
      // exceptions.
      rs.getStatement().close();
    }
    catch (Exception ignored)
    {
    }
    try
    {
      rs.close();
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * 50 KiB buffer used both for the network read and for unzipping.
   */
  private static final int BUFFER = 50 * 1024;
  /**
   * Allows one download at a time. downloadStats sets it under the class lock and clears it in its
   * finally block.
   */
  private static boolean downloadInProgress = false;

  public static boolean isDownloadInProgress()
  {
    return downloadInProgress;
  }

  /**
   * If a download is already running it returns at once without downloading. Otherwise it replaces
   * the league's zip, unpacks the database to download.tmp, and swaps that in for statsDBH2 only
   * if the size matches.
   */
  public static void downloadStats(StatsConnection con) throws IOException
  {
    synchronized (StatsManager.class)
    {
      if (downloadInProgress)
        return;
      downloadInProgress = true;
    }
    File tempDownloadH2 = new File(statsFolder, "download.tmp");
    try
    {
      tempDownloadH2.delete();
      con.statsZIP.delete();

      // The remote file has the zip's local name, e.g. ".../FSstats/stats-NBA.zip".
      HttpURLConnection conn = (HttpURLConnection)new URL(com.wellarel.fastscout.Constants.DOWNLOAD_SERVER + "FSstats/" + con.statsZIP.getName()).openConnection();
      long bytesDownloaded = 0;
      long bytesTotal = conn.getContentLength();
      InputStream in = conn.getInputStream();
      OutputStream out = new FileOutputStream(con.statsZIP);
      byte data[] = new byte[BUFFER];
      int count;
      while ((count = in.read(data)) != -1)
      {
        out.write(data, 0, count);
        bytesDownloaded += count;
        // The product is computed in long before dividing. Example: 2,560,000 of 10,240,000 bytes
        // gives 25% complete.
        ApplicationFrame.getInstance().setTitle("Downloading " + con.id + " Database... (" + (100 * bytesDownloaded / bytesTotal) + "% complete)");
      }
      out.flush();
      out.close();
      in.close();

      ZipFile zf = new ZipFile(con.statsZIP);
      // The entry is looked up by the database file name, e.g. "stats-NCAAB.h2.db". If the zip
      // lacks it, ze is null and the method fails before the existing database is touched.
      ZipEntry ze = zf.getEntry(con.statsDBH2.getName());
      long expectedBytes = ze.getSize();
      InputStream is = new BufferedInputStream(zf.getInputStream(ze));
      BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(tempDownloadH2), BUFFER);
      while ((count = is.read(data)) != -1)
      {
        dest.write(data, 0, count);
      }
      dest.flush();
      dest.close();
      is.close();
      // Only an unpacked size equal to the entry's declared size replaces the database. On a
      // mismatch the old file stays and download.tmp is left behind.
      if (tempDownloadH2.length() == expectedBytes)
      {
        // Done under the class lock, which the static synchronized methods such as close and
        // resetConnectionList share. Tracked H2 connections are closed before the old file is
        // deleted and the temp file renamed.
        synchronized (StatsManager.class)
        {
          close();
          con.statsDBH2.delete();
          tempDownloadH2.renameTo(con.statsDBH2);
        }
      }
    }
    finally
    {
      // Runs after success, a size mismatch or an IOException. The one-second sleep blocks the
      // downloading thread before the title bar is restored.
      downloadInProgress = false;
      //pause for a second before restoring the title bar
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException ignored)
      {
      }
      ApplicationFrame.updateTitleBar();
    }
  }

  public static void downloadStatsAction(final String league)
  {
    downloadStatsAction(league, "<html>" + "The " + league + " database will download in the background. (This will take a few  minutes).<br>" +
                                "You may continue working while this happens.<br><br>You will be notified when the download has completed.");
  }

  /**
   * Blocks the calling thread for the whole download. If getStatsConnection finds no league, a new
   * StatsConnection is opened, which lets H2 create the database file; if no connection results,
   * the user sees an error. downloadStats checks the flag again under the lock and returns
   * silently if another download started in the meantime.
   */
  public static void downloadStatsActionModal(final String league, String message)
  {
    if (isDownloadInProgress())
    {
      JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "<html>" + "A stats download is already in progress.<br>Please tray again when it finishes.",
                                    Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
    }
    else
    {
      JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), message, Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
      try
      {
        StatsConnection con = getStatsConnection(league);
        if (con == null)
        {
          con = new StatsConnection(league);
          if (con.getConnection() == null)
          {
            JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Cannot create database for " + league + ".  Please contact Customer Support for assistance.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
        downloadStats(con);
        // Rebuilds both maps so a newly downloaded league shows up and its cached teams and
        // seasons are dropped.
        resetConnectionList();
      }
      catch (IOException e)
      {
        JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "An error occurred while the " + league + " database was downloading.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
      }
      catch (Exception e)
      {
        new UnhandledExceptionHandler().uncaughtException(e);
      }
    }
  }

  /**
   * Same steps as downloadStatsActionModal, but on a new named thread, so this method returns as
   * soon as the notice is closed. The completion or error dialog is shown from that thread.
   */
  public static void downloadStatsAction(final String league, String message)
  {
    Thread thread = null;
    if (isDownloadInProgress())
    {
      JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "<html>" + "A stats download is already in progress.<br>You may continue working while this happens.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
    }
    else
    {
      JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), message, Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
      thread = new Thread("Stats Force Download Thread - " + league)
      {
        @Override
        public void run()
        {
          try
          {
            StatsConnection con = getStatsConnection(league);
            if (con == null)
            {
              con = new StatsConnection(league);
              if (con.getConnection() == null)
              {
                JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Cannot create database for " + league + ".  Please contact Customer Support for assistance.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
                return;
              }
            }
            downloadStats(con);
            resetConnectionList();
            JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "The " + league + " database has finished downloading.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
          }
          catch (IOException e)
          {
            JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "An error occurred while the " + league + " database was downloading.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
          }
          catch (Exception e)
          {
            new UnhandledExceptionHandler().uncaughtException(e);
          }
        }
      };
      thread.start();
    }
  }

  /**
   * Holds the league key, its file paths and per-league caches. The JDBC URL uses statsDB, the
   * path without the suffix. resetConnectionList finds statsDBH2 and downloads replace it;
   * statsZIP is the downloaded archive.
   */
  public static class StatsConnection
  {

    String id;
    File statsDB, statsDBH2, statsZIP;

    StatsConnection(String id)
    {
      this(id, statsFolder);
    }

    /**
     * Creating an instance opens nothing; the first getConnection call does.
     */
    protected StatsConnection(String id, File statsFolder)
    {
      this.id = id;
      //Set up names of all the different file options to prevent confusion
      statsDB = new File(statsFolder, STATS_PREFIX + id);
      statsDBH2 = new File(statsFolder, STATS_PREFIX + id + STATS_SUFFIX);
      statsZIP = new File(statsFolder, STATS_PREFIX + id + ".zip");
    }

    /**
     * Each thread gets its own connection, so threads never share a Connection through this
     * object.
     */
    private ThreadLocal<Connection> conn = new ThreadLocal<Connection>();

    /**
     * Reuses the thread's open connection. On a thread's first call c is null, so isClosed throws;
     * the catch's close attempt fails quietly and a new connection is opened. An SQLException
     * while opening leads to one plain retry.
     */
    public synchronized Connection getConnection()
    {
      Connection c = conn.get();
      try
      {
        if (!c.isClosed())
          return c;
      }
      catch (Exception e)
      {
        try
        {
          c.close();
        }
        catch (Exception ignored)
        {
        }
      }

      try
      {
        // Sets the context class loader to StatsManager's before loading the H2 driver with
        // Class.forName.
        Thread.currentThread().setContextClassLoader(StatsManager.class.getClassLoader());
        Class.forName(STATS_DRIVER);

        // When the installDBUtils system property is set, sqlUtils.installUtils is run on each new
        // connection.
        if (System.getProperty("installDBUtils") != null)
        {
          c = DriverManager.getConnection(STATS_JDBC + statsDB.getAbsolutePath() + ";LOG=2", STATS_USERNAME, STATS_PASSWORD);
          sqlUtils.installUtils(c);
        }
        else
          c
              = DriverManager.getConnection(STATS_JDBC + statsDB.getAbsolutePath() + ";LOG=2", STATS_USERNAME, STATS_PASSWORD);
      }
      catch (SQLException e)
      {
        try {
          c = DriverManager.getConnection(STATS_JDBC + statsDB.getAbsolutePath() + ";LOG=2", STATS_USERNAME, STATS_PASSWORD);
        }catch (Exception e2)
        {
          new UnhandledExceptionHandler().uncaughtException(e2);
        }
      }
      catch (Exception ex)
      {
        new UnhandledExceptionHandler().uncaughtException(ex);
      }
      // close this connection once the calling thread has finished
      final Thread thisThread = Thread.currentThread();
      // For each connection opened, a new thread starts that waits for the calling thread to end
      // and then calls close() from its own thread.
      new Thread()
      {
        @Override
        public void run()
        {
          try
          {
            thisThread.join();
          }
          catch (InterruptedException e1)
          {
          }
          StatsConnection.this.close();
        }
      }.start();
      // Tracking the connection lets StatsManager.close() reach it. versionCheck runs on each
      // newly opened connection, so a database is upgraded the first time any thread opens it.
      allH2Connections.add(c);
      conn.set(c);

      versionCheck(c);
      return c;
    }

    /**
     * Acts only on the calling thread's connection. Resetting the ThreadLocal makes that thread's
     * next getConnection open a new one.
     */
    public synchronized void close()
    {
      try
      {
        Connection c = conn.get();
        allH2Connections.remove(c);
        c.close();
      }
      catch (Exception e)
      {
      }
      conn.set(null);
    }

    /**
     * Reads max(id) from Version. If the table is missing, the query throws and version stays 0,
     * which triggers the upgrade. Versions 1 and above fall to the empty default.
     */
    void versionCheck(Connection con)
    {
      PreparedStatement s = null;
      int version = 0;
      try
      {
        // NOTE: stats db version upgrades here
        String sql = "select max(id) from version";
        s = con.prepareStatement(sql);
        ResultSet rs = s.executeQuery();
        if (rs.next())
          version = rs.getInt(1);
      }
      catch (Exception ignored)
      {
        ignored.getMessage();
      }
      finally
      {
        try
        {
          s.close();
        }
        catch (Exception ignored)
        {
        }
      }
      // Case 0 creates Version, adds Team.DisplayName, copies Name into it and records version 1.
      // Its statements run in order, and the first failure skips the rest silently. Example: if
      // Version already exists but is empty, max(id) is NULL, getInt gives 0, and CREATE TABLE
      // fails, so nothing else runs.
      switch (version)
      {
        case 0:
        {
          // start version stuff...    H2 syntax
          String createVersion = "CREATE TABLE `Version` (`id` INTEGER NOT NULL,`Date` DATETIME ,`Comment` VARCHAR(500), CONSTRAINT `PK_Version_0` PRIMARY KEY (`id`))";
          String createDisplayName = "ALTER TABLE Team add DisplayName VARCHAR(400)";
          String updateDisplayName = "UPDATE Team set DisplayName = Name";
          String insertVersion = "INSERT INTO Version (id, date, comment) values (1, NOW(), 'Create version table, add displayname to team')";
          PreparedStatement s1 = null, s2 = null, s3 = null, s4 = null;
          try
          {
            s1 = con.prepareStatement(createVersion);
            s1.executeUpdate();
            s2 = con.prepareStatement(createDisplayName);
            s2.executeUpdate();
            s3 = con.prepareStatement(updateDisplayName);
            s3.executeUpdate();
            s4 = con.prepareStatement(insertVersion);
            s4.executeUpdate();
          }
          catch (Exception e)
          {
            e.getMessage();
          }
          finally
          {
            try
            {
              s1.close();
            }
            catch (Exception ignored)
            {
            }
            try
            {
              s2.close();
            }
            catch (Exception ignored)
            {
            }
            try
            {
              s3.close();
            }
            catch (Exception ignored)
            {
            }
            try
            {
              s4.close();
            }
            catch (Exception ignored)
            {
            }
          }
        }
        default:
        {
        }
      }
    }

    /**
     * Null until getMinutesPerGame first runs; invalidateCaches does not clear it.
     */
    Integer minutesPerGame;

    Vector<TeamInfo> teams;

    /**
     * Cached until invalidateCaches. A query error is printed and leaves the list built so far,
     * possibly empty, in the cache.
     */
    Vector<TeamInfo> getTeams()
    {
      if (teams == null)
      {
        teams = new Vector<TeamInfo>();
        PreparedStatement s = null;
        try
        {
          s = getConnection().prepareStatement("select Name, DisplayName, Nick, Conference " +
                                               " from Team where leagueid=(select id from League where nick=?) order by lower(DisplayName)");
          s.setString(1, id);
          ResultSet rs = s.executeQuery();
          while (rs.next())
          {
            // now load up the name and the display name as well
            TeamInfo team = new TeamInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), id);
            teams.add(team);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          try
          {
            s.close();
          }
          catch (Exception ignored)
          {
          }
        }
      }
      return teams;
    }

    Vector<String> seasons;

    /**
     * Names sort as text in descending order, e.g. "2023-24" before "2022-23". Like teams, a
     * failed query leaves a partial list cached.
     */
    Vector<String> getSeasons()
    {
      if (seasons == null)
      {
        seasons = new Vector<String>();
        PreparedStatement s = null;
        try
        {
          s = getConnection().prepareStatement("select Name from Season where leagueid=(select id from League where nick=?) order by Name desc");
          s.setString(1, id);
          ResultSet rs = s.executeQuery();
          while (rs.next())
          {
            seasons.add(rs.getString(1));
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          try
          {
            s.close();
          }
          catch (Exception ignored)
          {
          }
        }
      }
      return seasons;
    }

    void invalidateCaches()
    {
      teams = null;
      seasons = null;
    }

    /**
     * If the League row is missing, rs.next() is false and getString throws SQLException, so the
     * league key is returned instead.
     */
    public String getLeagueName()
    {
      PreparedStatement st = null;
      try
      {
        String sql = "SELECT Name FROM League where Nick=?";
        st = getConnection().prepareStatement(sql);
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        rs.next();
        return rs.getString(1);
      }
      catch (SQLException e)
      {
        return id;
      }
      finally
      {
        try
        {
          st.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }

    /**
     * Not cached: each call runs a query, and resetConnectionList and getEditableLeagues call it
     * once per league.
     */
    public boolean isWellaRelLeague()
    {
      PreparedStatement st = null;
      try
      {
        String sql = "SELECT WellaRel FROM League where Nick=?";
        st = getConnection().prepareStatement(sql);
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        rs.next();
        // Only a value of 1 marks a WellaRel league.
        return rs.getInt(1) == 1;
      }
      catch (SQLException e)
      {
        // On a SQL error, including a league row that is missing, the league counts as WellaRel.
        // It is then not editable, and below ADVANCED it goes to restrictedConnections.
        return true;
      }
      finally
      {
        try
        {
          st.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }

    /**
     * Looks up three sources in turn: League.MinutesPerGame, then the league-key map, then the
     * sport default. Checking getObject for null tells SQL NULL apart from 0, which getInt would
     * also return. Example: a NULL column for "WNBA" gives 40. A missing column throws
     * SQLException and falls through to the same fallbacks.
     */
    public int getMinutesPerGame()
    {
      if (minutesPerGame == null)
      {
        PreparedStatement st = null;
        try
        {
          String sql = "SELECT MinutesPerGame FROM League where Nick=?";
          st = getConnection().prepareStatement(sql);
          st.setString(1, id);
          ResultSet rs = st.executeQuery();
          rs.next();
          minutesPerGame = rs.getObject(1) == null ? null : rs.getInt(1);
        }
        catch (SQLException ignored)
        {
        }
        finally
        {
          try
          {
            st.close();
          }
          catch (Exception ignored)
          {
          }
        }

        //if db version does not have this field then guess based on league
        if (minutesPerGame == null)
          minutesPerGame = StatsManager.minutesPerGame.get(id);

        //else guess based on sport
        if (minutesPerGame == null)
          minutesPerGame = StatsManager.defaultMinutesPerGame[Data.getSport().ordinal()];
      }
      // Checked only when assertions are enabled; the sport array always supplies a value unless
      // the ordinal is out of range, which throws earlier.
      assert (minutesPerGame != null);
      return minutesPerGame;
    }
  }

}
