/*
 * Fills stat placeholders inside HTML span tags with values computed from SQL. updateDataInHtml
 * scans each "<span " tag and reads its sql or extern attribute. It replaces the span body with a
 * value from a stat updater or from Importer. A batch cache lets many spans share one database
 * round trip: initQueryCache, then cacheDataForHTML to register references, then loadCachedData to
 * run the merged queries, then updateDataInHtml reads rows from the held ResultSets, and
 * clearQueryCache closes them. The static maps cachedQueryRefs and cachedQueries hold that shared
 * state, while stored query definitions and a game type override live under the "query" tree of
 * Data.data.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.stats.extern.Importer;

import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Query {
  /**
   * Text written into a sql span when no value could be found.
   */
  public static final String NA = "--";
  public static final String PENDING = "...";

  private static final String OVERRIDES = "overrides";
  private static final String GAME_TYPE = "gameType";
  private static final String GAME_TYPE_ACTIVE = "gameTypeActive";

  /**
   * Matches the per-player filter in stored legacy SQL so it can be cut out and the query returns
   * rows for every player.
   */
  private static Pattern playerMatch = Pattern.compile("\\s*and Player\\.Name\\s*=\\s*'\\$\\{player\\}'", Pattern.CASE_INSENSITIVE);
  /**
   * Matches the per-competition filter, cut out for the same reason as the player filter.
   */
  private static Pattern competitionMatch = Pattern.compile("\\s*and STATS\\.competitionid\\s*=\\s*\\$\\{competition\\}", Pattern.CASE_INSENSITIVE);
  /**
   * Matches any ${...} placeholder still left after substitution; these are removed before the SQL
   * runs.
   */
  private static Pattern otherMatch = Pattern.compile("\\$\\{[^}]+\\}");

  /**
   * Becomes true in loadCachedData and false in clearQueryCache; the assertions use it to reject
   * registrations after the queries have run.
   */
  private static boolean isCacheLive = false;
  /**
   * Set by initQueryCache and reset by clearQueryCache; the code here only tests it against null,
   * as a marker that a caching pass is open.
   */
  private static DataTree cacheForTopic = null;

  /**
   * Maps a span's cacheId to its reference; several references may point at the same CachedQuery.
   */
  static Map<String, CachedQueryRef> cachedQueryRefs = new HashMap();
  /**
   * Maps a merged query key (getQueryId for parametrized queries, getOrigAggregate for legacy
   * ones) to the query run once for all its references.
   */
  static Map<String, CachedQuery> cachedQueries = new HashMap();

  /** The stored query this instance wraps: its "description" and "sql". */
  private final DataTree data;

  public Query(DataTree data) {
    this.data = data;
  }

  /**
   * Stores the query under a fresh random UUID and returns that id.
   */
  public static String addQuery(String description, String sql) {
    return addQuery(UUID.randomUUID().toString(), description, sql);
  }

  /**
   * Puts the description and sql under query/<id> in Data.data and returns the id, which a span
   * can then name in its sql attribute.
   */
  public static String addQuery(String id, String description, String sql) {
    DataTree root = Data.data.putDataTree("query");
    DataTree queryTree = root.putDataTree(id);
    queryTree.put("description", description);
    queryTree.put("sql", sql);
    return id;
  }

  /**
   * Doubles single quotes so the text can sit inside an SQL string literal, e.g. O'Neil becomes
   * O''Neil; null gives an empty string.
   */
  public static String escape(Object obj) {
    if (obj == null) return "";
    return obj.toString().replace("'","''");
  }

  /**
   * With no document parameters the HTML is returned untouched. Otherwise the plain ${...} fields
   * are substituted first, and then each span's content is computed.
   */
  public static String updateDataInHtml(String html, String player, StatsClient docParams) {
    if (docParams == null) {
      return html;
    }
    String season = docParams.getSeason();
    String league = docParams.getLeague();
    String team = docParams.getTeam();
    if ( team == null ) team = "";
    // The opponent field is filled with the same value as team, here and in the updaters that
    // receive it.
    String opponent = team;
    html = html.replace("${season}", season);
    html = html.replace("${league}", league);
    html = html.replace("${team}", team);
    html = html.replace("${opponent}", opponent);
    html = html.replace("${player}", player);

    // Starting at -1 makes the first search begin at index 0; each later search starts one past
    // the current span, after that span has been rewritten.
    int current = -1;
    while( (current = html.indexOf("<span ",current+1)) != -1 ) {
      int next = html.indexOf(">", current);
      // The tag text runs from "<span " through the first ">" after it.
      String tag = html.substring(current, next+1);
      
      // Check for SQL
      int qa = tag.indexOf(" sql=\"");
      int qb;
      String data = null;
      
      if ( qa > 0 && (qb = tag.indexOf("\"", qa+8)) > 0 && qa != qb ) {
        String qname = tag.substring(qa+6, qb);
        StatUpdater updater;
        // A name starting with "$" is a parametrized reference such as $table$mode$column$paramId;
        // any other name is a stored query id, possibly followed by $key=value pairs.
        if (qname.startsWith("$")) {
          updater = new ParameterizedStatUpdater(qname, tag, docParams, player, opponent).invoke();
        } else {
          updater = new LegacyStatUpdater(qname, tag, docParams, player, opponent).invoke();
        }
        
        data = updater.getData();
        // The updater may have rewritten the sql attribute to carry the current game type
        // annotation.
        tag = updater.getTag();
        // A sql span always gets content, NA when nothing was found. An extern span with no data
        // keeps its old body.
        if ( data == null ) data = NA;
      } 
      else {
        
        // Check for extern
        qa = tag.indexOf(" extern=\"");
        // ` extern="` is nine characters long, so the importer key starts at qa+9.
        if ( qa > 0 && (qb = tag.indexOf("\"", qa+10)) > 0 && qa != qb) {
          data = Importer.getData(tag.substring(qa+9, qb));
        }
      }

      if ( data != null ) {
        // Keeps the text before the span, writes the (possibly rewritten) opening tag and the
        // value, then resumes at the next "</span>". This drops the old body, e.g. <span
        // sql="abc">old</span> becomes <span sql="abc">12</span>.
        html = html.substring(0, current) + tag + data + html.substring(html.indexOf("</span>", current + 1));
      }
    }
    
    return html;
  }

  /**
   * Registers every sql span in the HTML with the cache without running any SQL. It must follow
   * initQueryCache and precede loadCachedData; the assertions check this only when assertions are
   * enabled.
   */
  public static void cacheDataForHTML(String html, StatsClient docParams) {
    if (docParams == null) {
      return;
    }
    assert ! isCacheLive: "Shouldn't be trying to cache stuff after we ran the queries";
    assert cacheForTopic != null : "Shouldn't be trying to cache stuff without initializing the cache";
    
    int current = -1;
    while( (current = html.indexOf("<span ",current+1)) != -1 ) {
      int next = html.indexOf(">", current);
      String tag = html.substring(current, next+1);

      // Check for SQL
      int qa = tag.indexOf(" sql=\"");
      int qb;

      if ( qa > 0 && (qb = tag.indexOf("\"", qa+8)) > 0 && qa != qb ) {
        String qname = tag.substring(qa+6, qb);
        // Splitting on both $ and = turns "$Blk$P$goals$p1$gameType=All" into Blk, P, goals, p1,
        // gameType, All.
        StringTokenizer t = new StringTokenizer(qname, "$=", false);
        boolean isLegacy = false;

        String cacheId;
        if (qname.startsWith("$")) {
          // parametrized query - normalize the length just in case
          if (t.countTokens() == 5) {
            cacheId = qname;
          } else {
            cacheId = "";
            for (int i = 1; i < 5 && t.hasMoreTokens(); i++) {
              cacheId += "$" + t.nextToken();
            }
          }
        } else {
          isLegacy = true;
          // For a legacy name the cache id is the stored query id alone; any $key=value suffix is
          // dropped.
          cacheId = t.nextToken();
        }

        // An id that is already registered is skipped, so repeated spans share one reference.
        CachedQueryRef ref = cachedQueryRefs.get(cacheId);
        if (ref == null) {
          if (isLegacy) {
            cacheLegacyStatReference(cacheId, docParams);
          } else {
            // $table$type$statName$pid
            cacheParametrizedStatReference(cacheId, docParams);
          }
        }
      }
    }
  }

  /**
   * References with the same table, mode and paramId share one ParametrizedCachedQuery keyed by
   * getQueryId. Each further stat name only adds a column to it; the constructor adds the first
   * reference's column itself.
   */
  private static void cacheParametrizedStatReference(String cacheId, StatsClient docParams) {
    ParametrizedCachedQueryRef ref = new ParametrizedCachedQueryRef(cacheId);
    ref.query = cachedQueries.get(ref.getQueryId());
    if (ref.query == null) {
      // new query
      ref.query = new ParametrizedCachedQuery(ref);
      cachedQueries.put(ref.getQueryId(), ref.query);
    } else {
      assert ref.query instanceof ParametrizedCachedQuery;
      ParametrizedCachedQuery opq = (ParametrizedCachedQuery) ref.query;
      opq.addColumn(ref);
    }
    cachedQueryRefs.put(cacheId, ref);
  }

  /**
   * Turns a stored query into a reference on a merged query. It fills the document fields, cuts
   * out the player and competition filters while recording them as grouping, strips leftover
   * placeholders and applies overrides. It then parses the SQL and either starts a new merged
   * query or appends this stat's column to the one with the same aggregate key.
   */
  private static void cacheLegacyStatReference(String cacheId, StatsClient docParams) {
    String season = docParams.getSeason();
    String league = docParams.getLeague();
    String team = docParams.getTeam();
    String opponent = docParams.getTeam();
    LegacyCachedQueryRef result = new LegacyCachedQueryRef(cacheId);
    String sql = result.querySpec.getString("sql");
    sql = sql.replace("${season}", escape(season));
    sql = sql.replace("${league}", escape(league));
    sql = sql.replace("${team}", escape(team));
    sql = sql.replace("${opponent}", escape(opponent));
    sql = sql.replace("${myTeam}", escape(Data.getTeam()));
    // ${playerSet} is only filled when a player group exists; otherwise otherMatch removes it
    // below.
    if(docParams.getPlayerGroup() != null) {
      sql = sql.replace("${playerSet}", toSqlIdSet(docParams.getPlayerGroup()));
    }

    // determine the grouping parameters
    boolean byPlayer = false;
    // Without these filters one query returns every player or competition; getValue later picks
    // the right row through recordMap.
    Matcher pmm = playerMatch.matcher(sql);
    if (pmm.find()) {
      sql = pmm.replaceAll("");
      byPlayer = true;
    }
    boolean byCompetition = false;
    Matcher tmm = competitionMatch.matcher(sql);
    if (tmm.find()) {
      sql = tmm.replaceAll("");
      byCompetition = true;
    }

    // strip any remaining placeholders, apply overrides and parse the query
    sql = otherMatch.matcher(sql).replaceAll("");
    sql = applyOverrides(sql);
    result.sql = StatSQL.parse(sql);

    // A query without WHERE is taken to select from a parenthesised subquery, so the text between
    // the first "(" and the last ")" of FROM is parsed instead.
    if (result.sql.getWhere() == null) {
      // it's a query of a query
      String aggregate = result.sql.getFrom();
      result.sql = StatSQL.parse(aggregate.substring(aggregate.indexOf("(") + 1, aggregate.lastIndexOf(")")));
    }

    // now get the column name
    result.statName = result.sql.get(result.sql.size() - 1).id;
    result.query = cachedQueries.get(result.sql.getOrigAggregate());
    if (result.query == null) {
      // no previous query, create a new query entry
      LegacyCachedQuery q = new LegacyCachedQuery(new StatSQL(result.sql), byPlayer, byCompetition);
      if (byPlayer) q.query.add(new StatSQL.Column("Player", "Player.Name"));
      if (byCompetition) q.query.add(new StatSQL.Column("CompId","STATS.CompetitionId"));
      if (byPlayer && byCompetition) q.query.setGroupBy(q.query.getGroupBy() + ", Player.id");
      cachedQueries.put(q.query.getOrigAggregate(), q);
      result.query = q;
    } else {
      // Append the column to the existing query
      assert result.query instanceof LegacyCachedQuery;
      LegacyCachedQuery q = ((LegacyCachedQuery) result.query);

      // Finds a free column name. If "Goals" and "Goals1" already exist, i ends at 2 and this
      // column is renamed "Goals2".
      int i = 0;
      while (q.query.contains( result.statName + (i > 0 ? i : ""))) {
        i++;
      }

      if (i > 0) {
        result.statName += i;
        result.sql.get(result.sql.size()-1).id = result.statName;
      }

      // The parsed columns, including the renamed stat, are appended to the shared query.
      q.query.addAll(result.sql.getColumns());
    }
    cachedQueryRefs.put(cacheId, result);
  }

  /**
   * Opens a caching pass; the assertion rejects a second pass until clearQueryCache resets the
   * state.
   */
  public static void initQueryCache(DataTree topic) {
    assert !isCacheLive && cacheForTopic == null : "Cache is single use only!";
    cacheForTopic = topic;
  }

  /**
   * Marks the cache live and runs each merged query once. A query that fails or returns no rows is
   * removed from cachedQueries, and CachedQueryRef.getValue then returns null for every reference
   * to it.
   */
  public static void loadCachedData(StatsClient params) {
    assert !isCacheLive && cacheForTopic != null;

    isCacheLive = true;
    // An explicit iterator is needed so entries can be removed during the loop.
    Iterator<CachedQuery> it = cachedQueries.values().iterator();
    while (it.hasNext()) {
      if (!it.next().runQuery(params)) {
        it.remove();
      }
    }
  }

  /**
   * Closes every held result set, ignoring close errors, then empties both maps and resets the
   * flags so a new pass can begin.
   */
  public static void clearQueryCache() {
    for (CachedQuery q: cachedQueries.values()) {
      if (q.results != null) {
        try {
          q.results.close();
        } catch (SQLException e) {
          // ignore
        }
      }
    }
    cachedQueries.clear();
    cachedQueryRefs.clear();
    isCacheLive = false;
    cacheForTopic = null;
  }

  public static boolean isCacheInUse() {
    return isCacheLive || cacheForTopic != null;
  }

  /**
   * putDataTree makes sure the "query" root exists before the lookup by id.
   */
  public static DataTree getQueryData(String queryId) {
    return Data.data.putDataTree("query").getDataTree(queryId);
  }

  /**
   * Builds HTML text describing a query name. A parametrized name gives the column header and
   * block title plus the stored parameters' description; a legacy name gives the stored
   * description. Remaining $key=value pairs are appended as coloured lines.
   */
  public static String getQueryDescription(String queryId) {
    StringTokenizer t = new StringTokenizer(queryId, "$=", false);
    String res;
    if (queryId.startsWith("$")) {
      StatsBlock block = StatDefinitions.getBlockMap(Data.getSport()).get(t.nextToken());
      String mode = t.nextToken();
      StatColumns.Column column = block.getColumn(t.nextToken(), mode);
      StoredStatParams params = StoredStatParams.load(t.nextToken());
      String statName = column.getHeader(params.getStatType());
      res = statName + " in " + block.getTitle() + "\n" + params.getDescription();
    } else {
      res = getQueryData(t.nextToken()).getString("description");
    }

    // Escaping runs before the font tags are added, so only the description text is escaped.
    res = res.replace("<","&lt;");
    res = res.replace(">","&gt;");
    res = res.replace("\n","<br>");

    while (t.hasMoreTokens()) {
      String key = t.nextToken();
      String val = t.nextToken();
      // gameType lines are drawn orange; other keys are drawn green.
      String color = (key.equals(GAME_TYPE) ? "#ee5500": "#00aa00");
      // Capitalises the key and spaces out its inner capitals, e.g. "gameType" becomes "Game
      // Type".
      key = key.substring(0,1).toUpperCase() + key.substring(1).replaceAll("([A-Z])", " $1");
      res += "<br><font color=\"" + color + "\">" + key + ": " + val + "</font>";
    }
    return res;
  }

  /**
   * Returns the ids of the newest competitions for the document's league and season, at most
   * maxResults of them. Results can be narrowed to the team (or else the player group's teams) and
   * to one player. League and season are bound as parameters, while team and player are escaped
   * inline. A null params or any failure yields an empty list.
   */
  public static List<String> listCompetitions(StatsClient params, int maxResults, String player) {
    if(params == null) {
      return new ArrayList<String>();
    }

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT Competition.id from Competition\n");
    sql.append(" inner join Season on Competition.seasonid = Season.id\n");
    sql.append(" inner join Team on (Competition.hometeamid = Team.id OR Competition.awayteamid = Team.id)\n");
    sql.append(" inner join League on Team.leagueid = League.id\n");
    if (player != null) {
      sql.append(" inner join CompetitionPlayerStats on CompetitionPlayerStats.competitionid=competition.id and CompetitionPlayerStats.teamid=Team.id\n");
      sql.append(" inner join Player on Player.id = CompetitionPlayerStats.playerid\n");
    }
    sql.append("WHERE League.nick=? and Season.Name=?\n");
    if(params.getTeam() != null) {
      sql.append(" and Team.Name='" + escape(params.getTeam()) + "'\n");
    } else if(params.getPlayerGroup() != null) {
      sql.append(" and Team.id in (select TeamId from PlayerSeason where Id in (").append(toSqlIdSet(params.getPlayerGroup())).append("))\n");
    }

    if (player != null) {
      sql.append(" and Player.Name='").append(escape(player)).append("'\n");
    }

    sql.append("order by Competition.Start DESC limit ").append(maxResults);
    try {
      return StatsManager.queryList(sql.toString(), params.getLeague(), params.getSeason());
    } catch (Exception e) {
      return new ArrayList<String>();
    }
  }

  /**
   * Builds a quoted, escaped, comma separated list and skips nulls, e.g. [a, O'B] gives
   * 'a','O''B'. An empty list gives an empty builder.
   */
  public static StringBuilder toSqlSet(List<String> data) {
    StringBuilder result = new StringBuilder();
    for (String token : data) {
      if (token != null) {
        result.append("'").append(escape(token)).append("',");
      }
    }
    if (result.length() > 0) {
      // Drops the trailing comma left by the loop.
      result.deleteCharAt(result.length()-1);
    }
    return result;
  }

  /**
   * Formats ids through List.toString without the brackets, e.g. [3, 7] becomes "3, 7"; null gives
   * null.
   */
  public static String toSqlIdSet(List<Integer> data) {
    if (data == null) return null;

    // Ids are integers which don't need escaping
    String res = data.toString().replace("[", "");
    res = res.replace("]","");
    return res;
  }

  /**
   * The game type override is the only override checked.
   */
  public static boolean hasOverrides() {
    return  hasGameTypeOverride();
  }

  public static boolean hasGameTypeOverride() {
    return getOverrides().getBoolean(GAME_TYPE_ACTIVE, false);
  }

  /**
   * putDataTree creates query/overrides on first use, so the getters below always have a tree to
   * read.
   */
  private static DataTree getOverrides() {
    return Data.data.putDataTree("query").putDataTree(OVERRIDES);
  }

  /**
   * Defaults to "All" when no game type was stored.
   */
  public static String getGameTypeOverride() {
    return getOverrides().getString(GAME_TYPE, "All");
  }

  public static void setGameTypeOverride(String gameType, boolean active) {
    DataTree overrides = getOverrides();
    overrides.put(GAME_TYPE, gameType);
    overrides.put(GAME_TYPE_ACTIVE, active);
  }

  /**
   * Rewrites each "Competition.id in (select ...)" or "<alias>.competitionid in (select ...)"
   * subquery. Any Competition.Type like clauses inside it are removed and the clause for the
   * override game type is added. SQL without such a subquery, or with no active override, comes
   * back unchanged.
   */
  static String applyOverrides(String sql) {
    if (!hasOverrides()) {
      return sql;
    }

    if (hasGameTypeOverride()) {
      String gotClause = StatsBlock.composeGameTypeClause(getGameTypeOverride());
      // match the main subquery selecting the competition id
      Pattern mainQueryMatch = Pattern.compile("((?:Competition.id)|(?:\\w+\\.competitionid)) in \\((\\s*select(?:[^()]+|(?:\\((?:[^()]+|(?:\\((?:[^()]+|(?:\\((?:[^()]+)\\)))+" +
          "\\)))+\\)))+)\\)", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
      Matcher m = mainQueryMatch.matcher(sql);
      // match any existing (Competition.Type ...) clauses so they can be replaced
      Pattern gtMatch = Pattern.compile("and \\(?(:?\\s*(?:NOT )?\\(Competition.Type like.+?\\))+\\s*\\)?",
              Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
      Matcher g = gtMatch.matcher("");
      StringBuffer sqlBuffer = new StringBuffer();
      while (m.find()) {
        g.reset(m.group(2));
        String modifiedSub = g.replaceAll("");
        // Only lowercase "order by" is found; without it the clause is appended at the end of the
        // subquery.
        int orderByStart = modifiedSub.indexOf("order by");
        if (orderByStart == -1) {
          orderByStart = modifiedSub.length();
        }
        // insert the game type clause before any order by
        modifiedSub = modifiedSub.substring(0, orderByStart) + gotClause +
                modifiedSub.substring(orderByStart);
        // $1 puts the matched column name back in front of the rebuilt subquery.
        m.appendReplacement(sqlBuffer, "$1 in ("+modifiedSub+")\n");
      }
      // Copies the text after the last match, without which the SQL would be cut short.
      m.appendTail(sqlBuffer);
      sql = sqlBuffer.toString();
    }
    return sql;
  }

  /**
   * Replaces the query name in the tag with the name annotated with the current overrides.
   * @param data the tag text
   * @param cacheId the query name used in the tag
   * @return the updated text
   */
  static String updateTag(String data, String cacheId) {
    // strip any context data from the query id
    return data.replace(cacheId, annotateQueryName(cacheId.replaceAll("\\$gameType=[^\\$]*", "")));
  }

  /**
   * Appends the active game type, e.g. "abc" becomes "abc$gameType=Regular". updateTag strips any
   * old suffix first, so repeated renders do not stack suffixes.
   */
  static String annotateQueryName(String queryName) {
    if (hasGameTypeOverride()) {
      queryName += "$" + GAME_TYPE + "=" + getGameTypeOverride();
    }
    return queryName;
  }

  /**
   * Holds one span's inputs and result. invoke computes data and may rewrite tag, returning this
   * so the caller can read getData and getTag.
   */
  private static abstract class StatUpdater {
    protected String player;
    protected StatsClient docParams;
    protected String opponent;
    protected String tag;
    /**
     * Stays null when no value was found; the caller then writes NA.
     */
    protected String data = null;
    protected String qname;

    public StatUpdater(String qname, String tag, StatsClient docParams, String player, String opponent) {
      this.player = player;
      this.docParams = docParams;
      this.opponent = opponent;
      this.tag = tag;
      this.qname = qname;
    }

    public String getPlayer() {
      return player;
    }

    public String getTag() {
      return tag;
    }

    public String getData() {
      return data;
    }

    public abstract StatUpdater invoke();
  }

  private static class ParameterizedStatUpdater extends StatUpdater {
    private StatsClient params;
    private String competition = null;

    public ParameterizedStatUpdater(String qname, String tag, StatsClient docParams, String player, String opponent) {
      super(qname, tag, docParams, player, opponent);
    }

    /**
     * Parses the name with QueryRef and tries the cached row first. If there is no usable cache
     * entry, it builds SQL for the mode through the stats block, applies overrides and queries
     * directly.
     */
    public ParameterizedStatUpdater invoke() {
      QueryRef ref = new QueryRef(qname);
      StatsBlock block = ref.getStatsBlock();
      String mode = ref.getMode();
      StatColumns.Column column = block.getColumn(ref.getColumn(), mode);
      params = StoredStatParams.load(ref.getParamId());
      // discard any parameters
      String cacheId;
      if (!ref.hasParameters()) {
        cacheId = qname;
      } else {
        // With parameters, the cache id is the name cut before the first "$" after the param id,
        // e.g. "$B$P$goals$p1$player=X" becomes "$B$P$goals$p1". The reference's player and
        // competition replace the document's.
        cacheId = qname.substring(0, qname.indexOf("$", qname.indexOf(ref.getParamId())));
        player = ref.getPlayer();
        competition = ref.getCompetition();
      }

      CachedQueryRef cacheRef = Query.cachedQueryRefs.get(cacheId);
      if (cacheRef != null) {
        // A reference whose query holds no result set cannot be read, so it is dropped and the
        // direct query path is taken.
        if (cacheRef.query.results == null) {
          // The cache must have been cleared - remove this reference
          Query.cachedQueryRefs.remove(cacheId);
          cacheRef = null;
        } else {
          try {
            data = cacheRef.getValue(player, competition);
          } catch (SQLException e) {
            // Something went wrong (connection dropped?) - just get the data from the db again
            cacheRef = null;
          }
        }
      }

      if (cacheRef == null) {
        // Resolves the CURRENT placeholders in the stored parameters against the document's
        // season, league and team.
        StatsClient cp = new CombinedStatParams(params, docParams, player);
        String sql = null;
        // 'O' differs from 'T' only by passing true to getTeamStatsSQL. 'C' passes true to
        // getCompetitionStatsSQL when the scout setting is "Scout Against".
        switch (mode.charAt(0)) {
          case 'P':
            sql = block.getPlayerStatsSQL(cp, block.getPlayerColumns(), column, player);
            break;
          case 'T':
            sql = block.getTeamStatsSQL(cp, block.getTeamColumns(), column, false);
            break;
          case 'O':
            sql = block.getTeamStatsSQL(cp, block.getTeamColumns(), column, true);
            break;
          case 'c':
            sql = block.getCompetitionStatsSQL(cp, block.getPlayerColumns(), column, player, competition, false);
            break;
          case 'C':
            sql = block.getCompetitionStatsSQL(cp, block.getTeamColumns(), column, null, competition,
                    cp.getScout().equals("Scout Against"));
            break;
          default:
            // With assertions disabled an unknown mode leaves sql null, so data stays null.
            assert false : "Unexpected query type " + mode;
        }
        if (sql != null) {
          sql = Query.applyOverrides(sql);
          data = StatsManager.queryString(sql);
        }
      }
      // Update the cacheId if update was requested
      tag = Query.updateTag(tag, qname);
      return this;
    }
  }

  private static class LegacyStatUpdater extends StatUpdater {
    private LegacyStatUpdater(String qname, String tag, StatsClient docParams, String player, String opponent) {
      super(qname, tag, docParams, player, opponent);
    }

    /**
     * Reads the cached row when possible, taking player and competition from $key=value pairs in
     * the name. Otherwise it fills the stored SQL itself and queries directly.
     */
    public LegacyStatUpdater invoke() {
      StringTokenizer t = new StringTokenizer(qname, "$=", false);
      String queryId = t.nextToken();
      CachedQueryRef cacheRef = Query.cachedQueryRefs.get(queryId);
      if (cacheRef != null) {
        if (cacheRef.query.results == null) {
          // The cache must have been cleared - remove this reference
          Query.cachedQueryRefs.remove(queryId);
          cacheRef = null;
        } else {
          String competition = null;
          // get player and competition from the cacheId
          while (t.hasMoreTokens()) {
            String key = t.nextToken();
            // A key with no following value gets an empty string.
            String val = t.hasMoreTokens() ? t.nextToken(): "";
            if ("player".equals(key)) {
              player = val;
            } else if ("competition".equals(key)) {
              competition = val;
            }
          }
          try {
            data = cacheRef.getValue(player, competition);
          } catch (SQLException e) {
            // Something went wrong (connection dropped?) - just get the data from the db again
            cacheRef = null;
          }
        }
      }

      // The loop below reads whatever tokens t still holds; when a cached read failed with
      // SQLException, the loop above has already consumed them.
      if (cacheRef == null) {
        // get the data from the database. If anything goes wrong there, just leave data=null

        DataTree query = getQueryData(queryId);
        String sql = query.getString("sql");

        // deal with any extra params present
        while (t.hasMoreTokens()) {
          String name = t.nextToken();
          String val = t.hasMoreTokens() ? t.nextToken(): "";

          // Pairs from the name are substituted first, so a pair such as player=X fills ${player}
          // before the document value can.
          sql = sql.replace("${" + name + "}", escape(val));
        }
        sql = sql.replace("${season}", escape(docParams.getSeason()));
        sql = sql.replace("${league}", escape(docParams.getLeague()));
        sql = sql.replace("${team}", escape(docParams.getTeam()));
        sql = sql.replace("${opponent}", escape(opponent));
        sql = sql.replace("${player}", escape(player));
        // ${competition} is always filled with 0 on this path.
        sql = sql.replace("${competition}", "0");
        sql = sql.replace("${myTeam}", escape(Data.getTeam()));
        if (docParams.getPlayerGroup() != null) {
          sql = sql.replace("${playerSet}", toSqlIdSet(docParams.getPlayerGroup()));
        }
        sql = otherMatch.matcher(sql).replaceAll("");

        sql = Query.applyOverrides(sql);

        data = StatsManager.queryString(sql);
      }
      // Update the cacheId if update was requested
      tag = Query.updateTag(tag, qname);
      return this;
    }
  }

  /**
   * Presents stored stat parameters with the sentinels "CURRENT LEAGUE", "CURRENT SEASON" and
   * "CURRENT TEAM" resolved from the document parameters. Every other value comes from the stored
   * parameters, and the splits are wrapped.
   */
  private static class CombinedStatParams implements StatsClient {
    private StatsClient params;
    private StatsClient docParams;
    private Splits splits;
    private String player;

    /**
     * Used by the batch cache, where no player is known.
     */
    public CombinedStatParams(StatsClient params, StatsClient docParams) {
      this(params, docParams, null);
    }

    private CombinedStatParams(StatsClient params, StatsClient docParams, String player) {
      this.params = params;
      this.docParams = docParams;
      this.player = player;
      splits = new CombinedStatSplits(params.getSplits());
    }

    public String getLeague() {
      return params.getLeague().equals("CURRENT LEAGUE")? docParams.getLeague() : params.getLeague();
    }

    public String getLeagueResolved() {
      return params.getLeagueResolved();
    }

    public String getMode() {
      return params.getMode();
    }

    public String getPhase() {
      return params.getPhase();
    }

    public String getPlayer() {
      // The stored player wins unless it is null or "CURRENT PLAYER", in which case the player
      // passed to the constructor is used.
      return (params.getPlayer() != null && !params.getPlayer().equals("CURRENT PLAYER"))? params.getPlayer() : player;
    }

    public List<Integer> getPlayerGroup() {
      return params.getPlayerGroup();
    }

    public Scope getScope() {
      return params.getScope();
    }

    public String getScout() {
      return params.getScout();
    }

    public String getSeason() {
      return params.getSeason().equals("CURRENT SEASON")? docParams.getSeason() : params.getSeason();
    }

    public String getSortColumn() {
      return params.getSortColumn();
    }

    public Splits getSplits() {
      return splits;
    }

    public StatType getStatType() {
      return params.getStatType();
    }

    public String getTeam() {
      return params.getTeam().equals("CURRENT TEAM") ? docParams.getTeam() : params.getTeam();
    }

    public String getView() {
      return params.getView();
    }

    public boolean isSortDescending() {
      return params.isSortDescending();
    }

    public boolean canDeffer() {
      return false;  // Should never happen
    }

    public boolean isTemplate() {
      return false;  // Should never happen
    }

    public boolean forcePlainHeaderText() {
      return false;
    }

    public void statClicked(StatsBlock block, MouseEvent e) {

    }
  }

  /**
   * Delegates every split to the base splits except the opponent list.
   */
  private static class CombinedStatSplits implements StatsClient.Splits {
    private StatsClient.Splits baseSplits;

    private CombinedStatSplits(StatsClient.Splits baseSplits) {
      this.baseSplits = baseSplits;
    }

    public List<String> getCompetitions() {
      return baseSplits.getCompetitions();
    }

    public String getConference() {
      return baseSplits.getConference();
    }

    public String getConfSize() {
      return baseSplits.getConfSize();
    }

    public Date getDateMax() {
      return baseSplits.getDateMax();
    }

    public Date getDateMin() {
      return baseSplits.getDateMin();
    }

    public String getDivision() {
      return baseSplits.getDivision();
    }

    public int getLast() {
      return baseSplits.getLast();
    }

    public SplitsPanel.Month getMonth() {
      return baseSplits.getMonth();
    }

    public String getOpponent() {
      return baseSplits.getOpponent();
    }

    public List<String> getOpponents() {
      // A list holding only "MY TEAM" is replaced by the current team, e.g. [MY TEAM] becomes
      // [Data.getTeam()].
      List<String> opponents = baseSplits.getOpponents();
      if (opponents.size() == 1 && opponents.get(0).equals("MY TEAM")) {
        return Arrays.asList(Data.getTeam());
      }
      return opponents;
    }

    public StatsClient.PlayerInclude getPlayerInclude() {
      return baseSplits.getPlayerInclude();
    }

    public Integer getPointSpreadMax() {
      return baseSplits.getPointSpreadMax();
    }

    public Integer getPointSpreadMin() {
      return baseSplits.getPointSpreadMin();
    }

    public String getResult() {
      return baseSplits.getResult();
    }

    public String getSite() {
      return baseSplits.getSite();
    }

    public String getWeekday() {
      return baseSplits.getWeekday();
    }

    public boolean isCompetitionsInclude() {
      return baseSplits.isCompetitionsInclude();
    }

    public boolean isCompetitionsIncludeOnly() {
      return baseSplits.isCompetitionsIncludeOnly();
    }

    public boolean isOpponentsInclude() {
      return baseSplits.isOpponentsInclude();
    }
  }

  /**
   * One merged query run once per pass. results stays open so rows can be revisited, and recordMap
   * maps each grouping key to its row number.
   */
  private static abstract class CachedQuery {
    boolean byPlayer;
    boolean byCompetition;
    ResultSet results;
    Map<String, Integer> recordMap;

    private CachedQuery(boolean byPlayer, boolean byCompetition) {
      this.byPlayer = byPlayer;
      this.byCompetition = byCompetition;
    }

    abstract boolean runQuery(StatsClient params);

    /**
     * Keys each row by Player plus CompID, by one of them, or by "" when ungrouped. A later row
     * with the same key overwrites the earlier one. getRow is 1-based, matching what absolute
     * expects.
     */
    protected Map<String, Integer> buildRecordMap(ResultSet rs) throws SQLException {
      Map<String, Integer> map = new HashMap();
      while ( rs.next() ) {
        String key = "";

        if (byPlayer && byCompetition) {
          key = rs.getString("Player") + rs.getString("CompID");
        } else if (byPlayer) {
          key = rs.getString("Player");
        } else if (byCompetition) {
          key = rs.getString("CompID");
        }

        map.put(key, rs.getRow());
      }
      return map;
    }

    /**
     * Returns false when the query gives no result set, throws SQLException, or yields no rows;
     * loadCachedData then drops the query.
     */
    protected boolean runQuery(String sql) {
      try {
        results = StatsManager.query(sql);
        if (results == null) return false;

        recordMap = buildRecordMap(results);
      } catch (SQLException e) {
        return false;
      }
      return recordMap.size() > 0;
    }

    /**
     * Builds the key the same way as buildRecordMap, e.g. player "Smith" and competition "42" give
     * "Smith42". It then moves the cursor to that row and formats the stat column; an unknown key
     * gives null.
     */
    String getValue(CachedQueryRef ref, String player, String comp) throws SQLException {
      if (results != null && recordMap != null) {
        String key = "";
        if (byPlayer && player != null) {
          key += player;
        }
        if (byCompetition && comp != null) {
          key += comp;
        }
        Integer i = recordMap.get(key);
        if (i == null) return null;
        // absolute needs a result set that allows moving to any row.
        results.absolute(i);
        return StatsManager.format(results.getObject(ref.statName));
      }
      return null;
    }
  }

  /**
   * Merges every stat of one table, mode and parameter set into one query. Modes P and c group by
   * player, while c and C group by competition, since the check ignores case.
   */
  private static class ParametrizedCachedQuery extends CachedQuery {
    String table;
    String type;
    String pid;
    Set<String> columns = new HashSet();

    ParametrizedCachedQuery(ParametrizedCachedQueryRef ref) {
      super(ref.type.equals("P") || ref.type.equals("c"), ref.type.equalsIgnoreCase("C"));
      this.table = ref.table;
      this.type = ref.type;
      this.pid = ref.pid;
      addColumn(ref);
      if (byPlayer) columns.add("Player");
      if (byCompetition) columns.add("CompId");
    }

    @Override
    boolean runQuery(StatsClient params) {
      StatsBlock block = StatDefinitions.getBlockMap(Data.getSport()).get(table);
      if (block == null) {
        throw new IllegalStateException("Cannot load Stats Block '" + table + "'");
      }

      // Player modes use the player column set; the others use team columns.
      StatsBlock.ColumnSet set = byPlayer ? block.getPlayerColumns() : block.getTeamColumns();
      // build a ColumnSet that keeps only the columns we need
      String colId = null;
      if (set.idColumn != null) {
        colId = set.idColumn.getSqlLabel();
        columns.add(colId);
      }

      // The array is sized to the wanted labels, so labels with no match in set.columns leave null
      // entries at its end.
      StatColumns.Column[] cols = new StatColumns.Column[columns.size()];
      int i = 0;
      for (StatColumns.Column c: set.columns) {
        if (columns.contains(c.getSqlLabel())) {
          cols[i++] = c;
        }
      }

      set = new StatsBlock.ColumnSet(set.table, cols, colId, set.condition);

      StoredStatParams statParams = StoredStatParams.load(pid);
      // The two-argument form leaves the player null, so a stored "CURRENT PLAYER" resolves to
      // null.
      StatsClient cp = new CombinedStatParams(statParams, params);
      String sql = null;
      switch (type.charAt(0)) {
        case 'P':
          sql = block.getPlayerStatsSQL(cp, set, null, null);
          break;
        case 'T':
          sql = block.getTeamStatsSQL(cp, set, null, false);
          break;
        case 'O':
          sql = block.getTeamStatsSQL(cp, set, null, true);
          break;
        case 'c':
          sql = block.getCompetitionStatsSQL(cp, set, null, null, null, false);
          break;
        case 'C':
          sql = block.getCompetitionStatsSQL(cp, set, null, null, null,
                  cp.getScout().equals("Scout Against"));
          break;
        default:
          assert false : "Unexpected query type " + type;
      }
      sql = Query.applyOverrides(sql);
      return runQuery(sql);
    }

    /**
     * The assertions require the reference to belong to this query. A set keeps a stat named twice
     * from being added twice.
     */
    void addColumn(ParametrizedCachedQueryRef ref) {
      assert table.equals(ref.table);
      assert type.equals(ref.type);
      assert pid.equals(ref.pid);
      columns.add(ref.statName);
    }
  }

  /**
   * Holds the merged SQL built at registration; runQuery ignores its parameters because the text
   * was already filled then.
   */
  private static class LegacyCachedQuery extends CachedQuery {
    StatSQL query;

    private LegacyCachedQuery(StatSQL query, boolean byPlayer, boolean byCompetition) {
      super(byPlayer, byCompetition);
      this.query = query;
    }

    boolean runQuery(StatsClient params) {
      return runQuery(query.getQuery());
    }
  }

  /**
   * One span's link to a merged query, with the column name holding its value.
   */
  private static class CachedQueryRef {
    String id;
    String statName;
    CachedQuery query;

    private CachedQueryRef(String id) {
      this.id = id;
    }

    String getValue(String player, String comp) throws SQLException {
      // A query removed by loadCachedData no longer counts, so its references return null.
      if (Query.cachedQueries.containsValue(query)) {
        return query.getValue(this, player, comp);
      }
      return null;
    }
  }

  private static class LegacyCachedQueryRef extends CachedQueryRef {
    DataTree querySpec;
    StatSQL sql;

    private LegacyCachedQueryRef(String cacheId) {
      super(cacheId);
      // Loads the stored query definition named by the cache id.
      querySpec = Query.getQueryData(cacheId);
    }
  }

  /**
   * Splits the cache id on "$", e.g. "$B$P$goals$p1" gives ["", B, P, goals, p1], so parts[1] to
   * parts[4] are table, mode, stat name and param id.
   */
  private static class ParametrizedCachedQueryRef extends CachedQueryRef {
    String table;
    String type;
    String pid;

    private ParametrizedCachedQueryRef(String cacheId) {
      super(cacheId);
      String[] parts = cacheId.split("\\$");
      table = parts[1];
      type = parts[2];
      statName = parts[3];
      pid = parts[4];
    }

    /**
     * Leaves out the stat name so different stats of one table, mode and parameter set share a
     * query, e.g. "$B$P$p1".
     */
    String getQueryId() {
      return "$" + table + "$" + type + "$" + pid;
    }
  }
}
