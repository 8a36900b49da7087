/*
 * Builds SQL for player, team, opponent and per-competition stats under a client's chosen splits,
 * runs it through StatsManager, and fills a StatsTable with the resulting rows. Each concrete
 * block's setup stores the client, resets the table's player, team and opponent rows and column
 * widths, then either builds placeholder rows in template mode or runs queries and formats each
 * result cell. The query builders nest: getPlayerStatsSQL, getTeamStatsSQL and
 * getCompetitionStatsSQL call composeSqlColumns, then a join-and-filter step that embeds
 * composeCompetitionIdsSql, which calls appendSplitsJoinAndFilter. getTable must run before setup
 * or getSelectedResult, because both read the table field directly. A selected cell becomes span
 * markup carrying a $-separated reference.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.Commons;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/** A block of stats in a stats table. */
public abstract class StatsBlock {
  /**
   * Columns and source table for per-player rows. TeamStats passes null here, and getColumn and
   * getStatSql then fall back to teamColumns.
   */
  ColumnSet playerColumns;
  /**
   * Columns for the team and opponent total rows. Its table is also the one joined as TS and OTS
   * when the splits filter needs win/loss or point data.
   */
  ColumnSet teamColumns;

  /**
   * Optional header row, copied onto the table only when getTable first creates it. Changing it
   * later has no effect on a table that already exists.
   */
  StatsTable.Row groupHeader;

  /**
   * Shown by toString and written as the first field of every stat reference that
   * createStatReference builds.
   */
  String title;

  StatsGroup group;

  /**
   * Created lazily by getTable. setup, getSelectedResult, appendQueryTypeCode and getStatSql
   * dereference it without a null check.
   */
  StatsTable table;

  /**
   * Assigned by setup. Until then, clicks on the table are dropped, and the SQL helpers that read
   * this field cannot run.
   */
  StatsClient client;

  StatsBlock(String title, ColumnSet playerColumns, ColumnSet teamColumns) {
    this.title = title;
    this.playerColumns = playerColumns;
    this.teamColumns = teamColumns;
  }

  StatsBlock(String title,
      ColumnSet playerColumns, ColumnSet teamColumns, StatsTable.Row groupHeader) {
    this.title = title;
    this.playerColumns = playerColumns;
    this.teamColumns = teamColumns;
    this.groupHeader = groupHeader;
  }

  /** Returns the stats table for this block. */
  public StatsTable getTable() {
    // The table and its single mouse listener are built once. Later calls return the same
    // instance.
    if (table == null) {
      table = new StatsTable();
      table.groupHeader = groupHeader;
      // Forwards each click to the current client, with this block as the source.
      table.addMouseListener(new MouseAdapter() {
        public @Override void mouseClicked(MouseEvent e) {
          if (client != null) {
            client.statClicked(StatsBlock.this, e);
          }
        }
      });
    }
    return table;
  }

  /** Returns the title of this block. */
  public String getTitle() {
    return title;
  }

  /** Returns the title of this block. */
  public @Override String toString() {
    return title;
  }

  /** Returns the player columns for this block. */
  public ColumnSet getPlayerColumns() {
    return playerColumns;
  }

  /** Returns the team columns for this block. */
  public ColumnSet getTeamColumns() {
    return teamColumns;
  }

  /** Returns the stat group of this block. */
  public StatsGroup getGroup() {
    return group;
  }

  public void setGroup(StatsGroup group) {
    this.group = group;
  }

  /** Returns the selected result. */
  public String getSelectedResult() {
    // Reading the selection also clears it. A second call without a new selection therefore sees
    // no cell and shows the dialog.
    StatsTable.Cell cell = table.getSelectedCell();
    table.clearSelectedCell();
    // Rejects a missing cell, a cell without a column (such as the blank opponent cells made for
    // NoOpponentColumn), or a cell with empty text. In each case a dialog is shown and null is
    // returned.
    if (cell == null || cell.column == null || cell.text == null || cell.text.equals("")) {
      JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
          "Please select a non-empty stat to insert.",
          Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
      return null;
    }
    // wrap the selected stat in a span carrying its query reference
    String sql =
        Query.annotateQueryName(createStatReference(cell));
    // Only < and > in the cell text are escaped before it goes between the span tags. The sql
    // attribute holds the annotated reference.
    return "<span class=\"stat\" sql=\""
        + sql + "\">"
        + cell.text.replace("<", "&lt;").replace(">", "&gt;")
        + "</span>";
  }

  /**
   * Builds a $-separated reference: title, query type code, the column's SQL label, the guid from
   * StoredStatParams.store(client), then any extra key=value parts. For a team-row cell in a block
   * titled Shooting with label FGM this gives $Shooting$T$FGM$<guid>. A player row outside
   * template mode gives $Shooting$P$FGM$<guid>$player=<name>.
   */
  private String createStatReference(StatsTable.Cell cell) {
    StringBuilder sb = new StringBuilder();
    sb.append("$").append(title).append("$");
    // The type code is appended now, but the extra parts belong after the guid.
    // appendQueryTypeCode therefore returns them instead of appending them.
    String extra = appendQueryTypeCode(cell, sb);
    sb.append("$").append(cell.getColumn().getSqlLabel());
    StoredStatParams store = StoredStatParams.store(client);
    sb.append("$").append(store.getGuid());
    if (extra != null) {
      sb.append(extra);
    }
    return sb.toString();
  }

  /**
   * Rows are compared by identity with the table's current team and opponent rows. The team row
   * gives T, the opponent row gives O, and any other row gives P. These are the codes that
   * getColumn accepts. For player rows outside template mode, the first cell's text is returned as
   * $player=... so the reference names the player. CompetitionStats overrides this method with its
   * own codes.
   */
  protected String appendQueryTypeCode(StatsTable.Cell cell, StringBuilder sb) {
    String extra = null;
    if (cell.row == table.teamRow) {
      sb.append("T");
    } else if (cell.row == table.opponentRow) {
      sb.append("O");
    } else {
      sb.append("P");
      if (!client.isTemplate()) {
        extra = "$player=" + cell.row.get(0).text;
      }
    }
    return extra;
  }

  /**
   * Maps a stat name and a query type code back to a column. P uses the player columns when the
   * block has them. T, O, and P on a team-only block use the team columns. Returns null when no
   * column has that SQL label.
   */
  public StatColumns.Column getColumn(String statName, String queryType) {
    assert queryType.equals("P")
        || queryType.equals("T") || queryType.equals("O");
    ColumnSet columnSet = queryType.equals("P") && playerColumns != null
        ? playerColumns : teamColumns;
    return columnSet.getColumn(statName);
  }

  /**
   * Rebuilds the SQL behind a cell. A null cell means the whole block: the player query if there
   * are player columns, otherwise the team query. Team and opponent rows use the team query with
   * opponent set to false or true. Any other row is a player query narrowed to the name in its
   * first cell.
   */
  public String getStatSql(StatsTable.Cell cell) {
    StatColumns.Column column = null;
    String sql;
    if (cell == null) {
      if (playerColumns != null) {
        sql = getPlayerStatsSQL(client, playerColumns, column, null);
      } else {
        sql = getTeamStatsSQL(client, teamColumns, column, false);
      }
    } else if (cell.row == table.teamRow) {
      sql = getTeamStatsSQL(client, teamColumns, cell.column, false);
    } else if (cell.row == table.opponentRow) {
      sql = getTeamStatsSQL(client, teamColumns, cell.column, true);
    } else {
      sql = getPlayerStatsSQL(client,
          playerColumns, cell.column, cell.row.get(0).text);
    }
    return sql;
  }

  /**
   * Implementations store the client and repopulate the table. The table must already exist
   * through getTable.
   */
  public abstract void setup(StatsClient client);

  // /////////////////////////////////////////////////////////////////////////////
  // stats gathering & queries
  // /////////////////////////////////////////////////////////////////////////////

  static String composeGameTypeClause(String gameTypes) {
    String[] parts = gameTypes.split(",");
    String pre = "";
    String sep = "";
    for (String gameType : parts) {
      if ("Pre-Season".equals(gameType)) {
        pre += sep + " (Competition.Type like 'Pre%')";
      } else if ("Regular Season".equals(gameType)) {
        pre += sep + " (Competition.Type like 'Reg%')";
      } else if ("Post Season".equals(gameType)) {
        // Post Season means any type that is neither regular season nor pre-season.
        pre += sep + " NOT (Competition.Type like 'Reg%'" + " or Competition.Type like 'Pre%')";
      }
      sep = " or";
    }
    if (pre.length() > 0) {
      pre = " and (" + pre + ")\n";
    }
    return pre;
  }

  /** Composes the SQL selecting the ids of the competitions matching the client's splits. */
  String composeCompetitionIdsSql(StatsClient client, boolean teamRelevant) {
    // Produces text that callers place inside "in (...)". It is either a bare id set or a select
    // of a single id column.
    StatsClient.Splits splits = client.getSplits();
    List<String> specificIds = splits.getCompetitions();
    // An empty competition list is treated as no list. Include-only with nothing chosen therefore
    // falls back to the splits query.
    if (specificIds != null && specificIds.size() == 0) {
      specificIds = null;
    }
    if (specificIds != null && splits.isCompetitionsIncludeOnly()) {
      return Query.toSqlSet(specificIds).toString();
    } else {
      StringBuilder pre = new StringBuilder();
      // With a last-N limit, the select also returns Competition.start so the rows can be ordered.
      // The whole query is then wrapped in "select id from (...)" to drop that column again. For
      // last 5, the text ends with "order by Competition.start desc limit 5)".
      if (splits.getLast() != 0) {
        pre.append("select id from (");
      }
      pre.append("select distinct Competition.id");
      if (splits.getLast() != 0) {
        pre.append(", Competition.start");
      }
      pre.append(" from Competition\n");
      // Passing null aliases lets the filter add its own Team, TS and OTS joins as far as the
      // active splits require them.
      appendSplitsJoinAndFilter(pre, client, teamRelevant, null, null, null);
      if (specificIds != null) {
        // The OR or AND NOT comes after the whole where clause. Because AND binds tighter than OR,
        // listed ids in include mode pass regardless of the other conditions. In exclude mode they
        // are removed from the matches.
        if (splits.isCompetitionsInclude()) {
          pre.append(" OR Competition.id in (")
              .append(Query.toSqlSet(specificIds)).append(")\n");
        } else {
          pre.append(" AND NOT Competition.id in (")
              .append(Query.toSqlSet(specificIds)).append(")\n");
        }
      }
      if (splits.getLast() != 0) {
        pre.append(" order by Competition.start desc limit ")
            .append(splits.getLast()).append(")\n");
      }
      return pre.toString();
    }
  }

  /**
   * Appends joins and a where clause that restrict Competition rows to the client's splits, so the
   * caller must already have written "from Competition". team, teamStats and oppStats name aliases
   * the caller has already joined. When one is null, this method joins its own Team, TS or OTS,
   * but only if a filter needs it. Team, opponent and result joins and filters are added only when
   * teamRelevant is true.
   */
  void appendSplitsJoinAndFilter(
      StringBuilder pre, StatsClient client, boolean teamRelevant,
      String team, String teamStats, String oppStats) {
    List<?> playerGroup = null;
    StatsClient.Splits splits = client.getSplits();
    pre.append(" inner join Season on Season.id=Competition.seasonid\n")
        .append(" inner join League on Season.leagueid=League.id\n");
    // The " - - " value marks an unset split. The needs cascade: opponent filters need the
    // Opponent join, which needs the team, and team knowledge in turn implies win/loss knowledge.
    // This guarantees the TS alias exists when Team is joined through it.
    if (teamRelevant) {
      playerGroup = client.getPlayerGroup();
      boolean opponentData = splits.getPointSpreadMax() != null
          || splits.getPointSpreadMin() != null;
      boolean oppKnowledgeNeeded = opponentData
          || !" - - ".equals(splits.getConfSize())
          || !" - - ".equals(splits.getDivision())
          || !" - - ".equals(splits.getConference())
          || (splits.getOpponents() != null
          && splits.getOpponents().size() > 0);
      boolean teamKnowledgeNedeed = oppKnowledgeNeeded
          || client.getTeam() != null
          || !" - - ".equals(splits.getSite())
          || playerGroup != null;
      boolean wlKnowledgeNeeded = teamKnowledgeNedeed
          || !" - - ".equals(splits.getResult());
      // Any player-include mode other than CURRENT joins the player stats table as PStat and the
      // player's season row as PS. Team is then reached through PS instead of TS.
      boolean playerKnowledgeNeeded = client.getSplits().getPlayerInclude()
          != StatsClient.PlayerInclude.CURRENT;
      if (playerKnowledgeNeeded) {
        pre.append(" inner join ").append(playerColumns.table)
            .append(" as PStat on PStat.competitionid=Competition.id\n")
            .append(" inner join PlayerSeason as PS on PS.playerid=PStat.playerid")
            .append(" AND PS.seasonid=Season.id\n");
      }
      // TS is the team stats row of each competition. When the caller supplied a team alias, TS is
      // tied to that team's id.
      if (wlKnowledgeNeeded && teamStats == null) {
        pre.append(" inner join ").append(teamColumns.table)
            .append(" as TS on TS.competitionid=Competition.id\n");
        if (team != null) {
          pre.append("        and TS.teamid=").append(team).append(".id\n");
        }
        teamStats = "TS";
      }
      if (teamKnowledgeNedeed && team == null) {
        pre.append(" inner join Team on ").append(playerKnowledgeNeeded ? "PS" : teamStats)
            .append(".teamid=Team.id\n");
        team = "Team";
      }
      if (oppKnowledgeNeeded) {
        // Opponent is the side of the competition the team is not on. CASEWHEN returns the second
        // argument when the condition holds, so a home team gets the away team as its opponent.
        pre.append(" inner join Team as Opponent on Opponent.id = CASEWHEN(")
            .append(team)
            .append(".id=Competition.hometeamid, Competition.awayteamid, Competition.hometeamid)\n");
      }
      // The opponent's stats row is needed only for the point-spread bounds, which compare both
      // sides' points.
      if (opponentData && oppStats == null) {
        pre.append(" inner join ").append(teamColumns.table)
            .append(" as OTS on OTS.competitionid=Competition.id AND OTS.teamid=Opponent.id\n");
        oppStats = "OTS";
      }
    }

    // The league filter is always written first, so every later condition can start with " and".
    pre.append(" where League.Nick='").append(Query.escape(client.getLeague()))
        .append("' \n");
    if (teamRelevant) {
      // A named team takes precedence over a player group. composePlayerGroup writes the literal
      // PLAYER_SET in template mode and the group's ids otherwise.
      if (client.getTeam() != null) {
        pre.append(" and ").append(team)
            .append(".Name='")
            .append(Query.escape(client.getTeam())).append("' \n");
      } else if (playerGroup != null) {
        pre.append(" and ").append(team)
            .append(".id in (select TeamId from PlayerSeason where Id in (")
            .append(composePlayerGroup(client)).append(")");
        if (!" - - ".equals(splits.getResult())
            || !" - - ".equals(splits.getSite())) {
          // restrict to the team of the joined player
          pre.append(" and PlayerId=Player.Id");
        }
        pre.append(")\n");
      }
    }
    if (!" - - ".equals(client.getSeason())) {
      pre.append(" and Season.Name='").append(Query.escape(client.getSeason())).append("' \n");
    }
    pre.append(composeGameTypeClause(client.getPhase()));
    // These conditions rely on the aliases chosen above. A result split forces the TS join, and a
    // site split forces the Team join.
    if (teamRelevant) {
      if ("Win".equals(splits.getResult())) {
        pre.append(" and ").append(teamStats).append(".gameswon=1 \n");
      }
      if ("Loss".equals(splits.getResult())) {
        pre.append(" and ").append(teamStats).append(".gameslost=1 \n");
      }
      if ("Home".equals(splits.getSite())) {
        pre.append(" and Competition.hometeamid=").append(team).append(".id \n");
      }
      if ("Away".equals(splits.getSite())) {
        pre.append(" and Competition.awayteamid=").append(team).append(".id \n");
      }
    }
    // Neutral site needs only Competition, so it applies even when teamRelevant is false.
    if ("Neutral".equals(splits.getSite())) {
      pre.append(" and Competition.Neutral=1 \n");
    }
    // Conference and Non-Conference test a flag on Competition. Any other value names the
    // opponent's conference, and setting it has already forced the Opponent join.
    if ("Conference".equals(splits.getConference())) {
      pre.append(" and Competition.Conference=1 \n");
    } else if ("Non-Conference".equals(splits.getConference())) {
      pre.append(" and Competition.Conference=0 \n");
    } else if (teamRelevant
        && !" - - ".equals(splits.getConference())) {
      pre.append(" and Opponent.Conference='")
          .append(Query.escape(splits.getConference())).append("' \n");
    }
    if (teamRelevant) {
      if (!" - - ".equals(splits.getConfSize())) {
        pre.append(" and Opponent.ConfSize='").append(Query.escape(splits.getConfSize()))
            .append("' \n");
      }
      if (!" - - ".equals(splits.getDivision())) {
        pre.append(" and Opponent.Division='").append(Query.escape(splits.getDivision()))
            .append("' \n");
      }
      // The opponent-name list is either required or excluded, depending on isOpponentsInclude.
      List<String> opponents = splits.getOpponents();
      if (opponents != null && opponents.size() > 0) {
        StringBuilder sb = Query.toSqlSet(opponents);
        pre.append(splits.isOpponentsInclude() ? " and" : "and not")
            .append(" Opponent.Name in (").append(sb).append(")\n");
      }
    }
    if (splits.getMonth() != null) {
      pre.append(" and month(Competition.start)=").append(splits.getMonth().toNumber())
          .append(" \n");
    }
    // Dates are compared as yyyyMMdd strings. These sort the same way as the dates, so both bounds
    // include the whole boundary day whatever the time of day.
    if (splits.getDateMax() != null) {
      pre.append(" and FORMATDATETIME(Competition.start, 'yyyyMMdd') <= '")
          .append(new SimpleDateFormat("yyyyMMdd").format(splits.getDateMax())).append("'\n");
    }
    if (splits.getDateMin() != null) {
      pre.append(" and FORMATDATETIME(Competition.start, 'yyyyMMdd') >= '")
          .append(new SimpleDateFormat("yyyyMMdd").format(splits.getDateMin())).append("'\n");
    }
    // Point-spread bounds test the absolute margin between team and opponent points, using the TS
    // and OTS aliases (or those passed in).
    if (splits.getPointSpreadMax() != null) {
      pre.append(" and ABS(").append(teamStats).append(".points - ").append(oppStats)
          .append(".points) <=")
          .append(splits.getPointSpreadMax()).append("\n");
    }
    if (splits.getPointSpreadMin() != null) {
      pre.append(" and ABS(").append(teamStats).append(".points - ").append(oppStats)
          .append(".points) >=")
          .append(splits.getPointSpreadMin()).append("\n");
    }
  }

  /**
   * Returns a textual description of the given client's
   * current choice of splits.
   */
  public static String composeCompetitionDescription(StatsClient client) {
    // Writes one line per active split. With a non-empty include-only game list, only the count is
    // shown: "1 Selected Game" or "3 Selected Games".
    StringBuilder answer = new StringBuilder();
    StatsClient.Splits splits = client.getSplits();
    int competitionsSize = splits.getCompetitions().size();
    if (competitionsSize > 0 && splits.isCompetitionsIncludeOnly()) {
      answer.append(competitionsSize).append(" Selected Game");
      if (competitionsSize > 1) {
        answer.append("s");
      }
      answer.append("\n");
    } else {
      answer.append(client.getLeague()).append(" ").append(client.getTeam()).append("\n");
      if ("Scout Against".equals(client.getScout())) {
        answer.append("All Opponents").append("\n");
      }
      if (!" - - ".equals(client.getSeason())) {
        answer.append(client.getSeason()).append("\n");
      }
      if (!"All".equals(client.getPhase())) {
        answer.append(client.getPhase()).append("\n");
      }
      if (!StatsClient.PlayerInclude.CURRENT.equals(splits.getPlayerInclude())) {
        answer.append(splits.getPlayerInclude()).append("\n");
      }
      if ("Win".equals(splits.getResult())) {
        answer.append("Games Won").append("\n");
      }
      if ("Loss".equals(splits.getResult())) {
        answer.append("Games Lost").append("\n");
      }
      if ("Home".equals(splits.getSite())) {
        answer.append("Home").append("\n");
      }
      if ("Away".equals(splits.getSite())) {
        answer.append("Away").append("\n");
      }
      if ("Neutral".equals(splits.getSite())) {
        answer.append("Neutral").append("\n");
      }
      if (!" - - ".equals(splits.getOpponent())) {
        answer.append("vs. ").append(splits.getOpponent()).append("\n");
      }
      if (!" - - ".equals(splits.getConfSize())) {
        answer.append("vs. ").append(splits.getConfSize()).append("\n");
      }
      if (!" - - ".equals(splits.getConference())) {
        answer.append(splits.getConference()).append("\n");
      }
      if (!" - - ".equals(splits.getDivision())) {
        answer.append("vs. ").append(splits.getDivision()).append("\n");
      }
      if (splits.getLast() != 0) {
        answer.append("Last ").append(splits.getLast()).append(" games\n");
      }
      if (splits.getMonth() != null) {
        answer.append("In ").append(splits.getMonth().toString()).append("\n");
      }
      if (splits.getPointSpreadMin() != null) {
        answer.append("Decided by At Least ")
            .append(splits.getPointSpreadMin()).append(" Points\n");
      }
      if (splits.getPointSpreadMax() != null) {
        answer.append("Decided by At Most ")
            .append(splits.getPointSpreadMax()).append(" Points\n");
      }
      if (splits.getDateMin() != null) {
        answer.append("Games After ")
            .append(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
                .format(splits.getDateMin())).append("\n");
      }
      if (splits.getDateMax() != null) {
        answer.append("Games Before ")
            .append(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
                .format(splits.getDateMax())).append("\n");
      }
      // Several opponents share one line. For A and B the text is "vs. A  Or B " followed by a
      // newline.
      if (splits.getOpponents().size() > 0) {
        String separator = "vs. ";
        for (String opponent : splits.getOpponents()) {
          answer.append(separator).append(opponent).append(" ");
          separator = " Or ";
        }
        answer.append("\n");
      }
    }
    return answer.toString();
  }

  /**
   * The select list comes from composeSqlColumns and the joins and filters from
   * appendPlayerStatsSQLJoin. The query then returns one row per player, ordered by name or by the
   * client's sort column. That column must exist in columns, and its getSort receives the stat
   * type, the builder and ASC or DESC.
   */
  public String getPlayerStatsSQL(StatsClient client,
      ColumnSet columns, StatColumns.Column specificCol, String player) {
    QueryBuilder builder = new QueryBuilder(client, columns, this);
    composeSqlColumns(builder, specificCol);
    appendPlayerStatsSQLJoin(builder, player);
    builder.append("GROUP BY Player.id ");
    if (client.getSortColumn() == null) {
      builder.append("Order By Player.Name\n");
    } else {
      builder.append("Order By ")
          .append(columns.getColumn(client.getSortColumn())
              .getSort(client.getStatType(), builder, client.isSortDescending() ? "DESC" : "ASC"))
          .append("\n");
    }
    // When a single column is requested and the set has an id column, the inner query selects
    // both. The wrapper then returns only the requested column's label.
    if (specificCol != null && columns.idColumn != null) {
      builder.prepend("select " + specificCol.getSqlLabel() + " from (");
      builder.append(")");
    }
    return builder.getSql();
  }

  /**
   * Writes "select" and one "expr label, " line per column. With a specific column, only the id
   * column (if any) and that column are selected. In deferred ranking mode, non-plain columns
   * whose SQL is not the empty literal are written as the text '...', so their values are not
   * computed by this query.
   */
  QueryBuilder composeSqlColumns(QueryBuilder builder, StatColumns.Column specificCol) {
    boolean deffered = builder.getClient().canDeffer()
        && builder.getClient().getStatType() == StatsClient.StatType.RANKING;
    builder.append("select \n");
    if (specificCol != null) {
      if (builder.getColumns().idColumn != null) {
        builder.append("  ").append(
            builder.getColumns().idColumn.getSql(builder.getClient().getStatType(), builder))
            .append(' ')
            .append(builder.getColumns().idColumn.getSqlLabel()).append(", \n");
      }
      builder.append("  ").append(specificCol.getSql(builder.getClient().getStatType(), builder))
          .append(' ').append(specificCol.getSqlLabel()).append(", \n");
    } else {
      for (int i = 0; i < builder.getColumns().columns.length; i++) {
        StatColumns.Column column = builder.getColumns().columns[i];
        String sql = column.getSql(builder.getClient().getStatType(), builder);
        if (deffered && !column.isPlain() && !sql.equals("''")) {
          builder.append("  '").append("...").append("' ");
        } else {
          builder.append("  ").append(sql).append(' ');
        }
        builder.append(column.getSqlLabel()).append(", \n");
      }
    }
    // Cuts the trailing ", \n" (three characters) from the last column line. It relies on at least
    // one column line having been written.
    builder.setLength(builder.length() - 3);
    return builder;
  }

  void appendPlayerStatsSQLJoin(QueryBuilder builder, String player) {
    // Snapshot of the select list taken before the from clause. If the column SQL mentions Player.
    // or PlayerSeason, those tables must be joined below.
    String sql = builder.toString();
    builder.append("\nfrom ");
    builder.append(builder.getColumns().table).append(" as STATS\n");
    builder.append("  inner join Competition on Competition.id=STATS.competitionid\n")
        .append("  inner join Team on Team.id=STATS.teamid\n")
        .append("  inner join League on League.id=Team.leagueid\n");
    if (!" - - ".equals(builder.getClient().getSeason())) {
      builder.append("  inner join Season on Season.id=Competition.Seasonid\n");
    }
    boolean nonCurrentIncluded =
        builder.getClient().getSplits().getPlayerInclude() != StatsClient.PlayerInclude.CURRENT;
    // Player is joined when a single player is named, when column SQL refers to it, or when
    // non-current players are included, because later filters use Player.id.
    if (player != null || sql.contains("Player.") || nonCurrentIncluded) {
      builder.append("  inner join Player on Player.id=STATS.playerid\n");
    }
    List<?> playerGroup = builder.getClient().getPlayerGroup();
    // PlayerSeason is tied to the same player and team as the stat row, and also to the season
    // when one is chosen.
    if (sql.contains("PlayerSeason") || playerGroup != null) {
      builder.append("  inner join PlayerSeason on PlayerSeason.playerid=STATS.playerid")
          .append(" and PlayerSeason.teamid=STATS.teamid");
      if (!" - - ".equals(builder.getClient().getSeason())) {
        builder.append(" and PlayerSeason.seasonid=Season.id");
      }
      builder.append("\n");
    }

    // WHERE
    builder.append("where League.Nick='")
        .append(Query.escape(builder.getClient().getLeague())).append("'\n");
    // Competitions come from the splits query with teamRelevant true, so result, site and opponent
    // splits apply.
    builder.append("  and Competition.id in (\n")
        .append(composeCompetitionIdsSql(builder.getClient(), true)).append("  )\n");
    if (!" - - ".equals(builder.getClient().getSeason())) {
      builder.append("  and Season.Name='")
          .append(Query.escape(builder.getClient().getSeason()))
          .append("'\n");
    }

    // With a named team, CURRENT keeps rows for that team and NON_CURRENT keeps rows for other
    // teams. Other modes add no team filter here and rely on the player subquery below.
    if (builder.getClient().getTeam() != null) {
      if (!nonCurrentIncluded) {
        builder.append("  and Team.Name='")
            .append(Query.escape(builder.getClient().getTeam()))
            .append("'\n");
      } else if (StatsClient.PlayerInclude.NON_CURRENT
          == builder.getClient().getSplits().getPlayerInclude()) {
        builder.append("  and Team.Name!='")
            .append(Query.escape(builder.getClient().getTeam())).append("'\n");
      }
    } else if (playerGroup != null) {
      // Restricts to the group's players. Depending on the mode, it keeps or excludes rows for the
      // team each player had within the group.
      String ids = composePlayerGroup(builder.getClient());
      builder.append("  and Player.id in (select playerid from PlayerSeason where id in (")
          .append(ids).append("))\n");
      if (!nonCurrentIncluded) {
        // restrict to the team the player had within the group
        builder.append("  and Team.id in (select teamid from PlayerSeason where id in (")
            .append(ids).append(") and playerid=Player.id)\n");
      } else if (StatsClient.PlayerInclude.NON_CURRENT
          == builder.getClient().getSplits().getPlayerInclude()) {
        builder.append("  and not Team.id in (select teamid from PlayerSeason where id in (")
            .append(ids).append(") and playerid=Player.id)\n");
      }
    }
    // A named player narrows by name. Otherwise, non-current modes without a group limit rows to
    // players who ever had a PlayerSeason row on the team and season. Their stat rows may come
    // from any team, subject to the filters above.
    if (player != null) {
      builder.append("  and Player.Name='").append(Query.escape(player)).append("'\n");
    } else if (nonCurrentIncluded && playerGroup == null) {
      builder.append("  and Player.id in (").append(getPlayersOnTeamSubquery(builder)).append(")\n");
    }
    // The column set's own predicate is appended last.
    if (builder.getColumns().condition != null) {
      builder.append("and ").append(builder.getColumns().condition).append("\n");
    }
  }

  /**
   * Selects the ids of players with any PlayerSeason row in the league. It is narrowed to the
   * chosen team and season when those are set.
   */
  private String getPlayersOnTeamSubquery(QueryBuilder builder) {
    StringBuilder sb = new StringBuilder();
    boolean seasonAsSplits = !" - - ".equals(builder.getClient().getSeason());
    boolean teamAsSplit = builder.getClient().getTeam() != null;
    sb.append("select distinct Player.id from Player\n")
        .append("  inner join PlayerSeason on PlayerSeason.playerid=Player.id\n")
        .append("  inner join Team on Team.id=PlayerSeason.teamid\n")
        .append("  inner join League on League.id=Team.leagueid\n")
    ;
    if (seasonAsSplits) {
      sb.append("  inner join Season on Season.id=PlayerSeason.seasonid\n");
    }
    sb.append(" where League.Nick='").append(Query.escape(builder.getClient().getLeague()))
        .append("'\n");
    if (teamAsSplit) {
      sb.append("  and Team.Name='")
          .append(Query.escape(builder.getClient().getTeam())).append("'\n");
    }
    if (seasonAsSplits) {
      sb.append("  and Season.Name='")
          .append(Query.escape(builder.getClient().getSeason())).append("'\n");
    }
    return sb.toString();
  }

  /**
   * Returns one row per competition, or per competition and player when playerRelevant, newest
   * first. Team must be one side of the competition and Opponent is the other. Both sides' team
   * stat rows are joined as TS and OSTAT for the column expressions. A competition id narrows to
   * that single game; otherwise the splits subquery chooses the games.
   */
  public String getCompetitionStatsSQL(StatsClient client,
      ColumnSet columnSet, StatColumns.Column specificColumn,
      String player, String competition, boolean opponent) {
    QueryBuilder builder = new QueryBuilder(client, columnSet, this, opponent);
    composeSqlColumns(builder, specificColumn);
    builder.append("\nfrom ");
    builder.append(columnSet.table).append(" as STATS\n");
    builder.append(" inner join Team on STATS.teamid=Team.id\n")
        .append(" inner join Competition on STATS.competitionid = Competition.id")
        .append(" AND (Team.id = Competition.hometeamid")
        .append(" OR Team.id = Competition.awayteamid)\n")
        .append(" inner join Team as Opponent on Opponent.id")
        .append(" = CASEWHEN(Team.id = Competition.hometeamid, Competition.awayteamid,")
        .append(" Competition.hometeamid)\n")
        .append(" inner join ").append(getTeamColumns().table)
        .append(" as OSTAT on Opponent.id = OSTAT.teamid")
        .append(" AND OSTAT.CompetitionId = Competition.id\n")
        .append(" inner join ").append(getTeamColumns().table)
        .append(" as TS on Team.id = TS.teamid")
        .append(" AND TS.CompetitionId = Competition.id\n")
        .append(" inner join League on Team.leagueid=League.id\n");
    if (!" - - ".equals(client.getSeason())) {
      builder.append(" inner join Season on Competition.Seasonid=Season.id\n");
    }
    // per-player grouping only applies when no single player is requested
    boolean playerRelevant = player == null && columnSet.table.equals("CompetitionPlayerStats")
        && columnSet != playerColumns
        && columnSet.getColumn("Player") != null;
    // Player is joined either to match one named player or to group the rows by player.
    if (player != null || playerRelevant) {
      builder.append(" inner join Player on STATS.playerid=Player.id\n");
    }
    builder.append("where League.Nick='")
        .append(Query.escape(client.getLeague())).append("' \n");
    if (client.getTeam() != null) {
      // For a named team, TOTAL mode adds no team filter. The opponent flag or NON_CURRENT mode
      // selects rows of the other team; otherwise rows of the named team are selected.
      if (client.getSplits().getPlayerInclude()
          != StatsClient.PlayerInclude.TOTAL) {
        builder.append(!opponent
            && client.getSplits().getPlayerInclude()
            != StatsClient.PlayerInclude.NON_CURRENT
            ? " and Team.Name='" : "  and Team.Name!='")
            .append(Query.escape(client.getTeam())).append("'\n");
      }
    } else if (client.getPlayerGroup() != null) {
      // For a player group, the row's team is compared with the team of the client's current
      // player within the group.
      if (!opponent
          && client.getSplits().getPlayerInclude() != StatsClient.PlayerInclude.NON_CURRENT) {
        builder.append("  and Team.id=");
      } else {
        builder.append("  and Team.id!=");
      }
      builder.append(composeTeamIdSQL(builder.getClient())).append("\n");
    }
    if (!" - - ".equals(client.getSeason())) {
      builder.append("  and Season.Name='").append(Query.escape(client.getSeason())).append("'\n");
    }
    if (player != null) {
      builder.append("  and Player.Name='").append(Query.escape(player)).append("'\n");
    }
    // The competition id is appended as-is, without quotes.
    if (competition != null) {
      builder.append("  and STATS.competitionid=").append(competition).append("\n");
    } else {
      builder.append("  and Competition.id in (\n");
      builder.append(composeCompetitionIdsSql(client, true));
      builder.append(")\n");
    }
    if (columnSet.condition != null) {
      builder.append("and ").append(columnSet.condition).append("\n");
    }
    builder.append("GROUP BY Competition.id");
    if (playerRelevant) {
      builder.append(", Player.Name");
    }
    // When grouping by player, the second sort key follows on a new line: "ORDER BY
    // Competition.Start DESC" then ", Player.Name".
    builder.append("\nORDER BY Competition.Start DESC\n");
    if (playerRelevant) {
      builder.append(", Player.Name\n");
    }
    if (specificColumn != null && columnSet.idColumn != null) {
      builder.insert(0, "select " + specificColumn.getSqlLabel() + " from (");
      builder.append(")");
    }
    return builder.getSql();
  }

  /**
   * Scalar subquery for the team id of the client's current player among the group's player-season
   * rows. The asserts require both a player and a group.
   */
  private String composeTeamIdSQL(StatsClient client) {
    assert client.getPlayer() != null;
    assert client.getPlayerGroup() != null;
    StringBuilder sb = new StringBuilder();
    sb.append("(select TeamId from PlayerSeason INNER JOIN Player on Player.Id=PlayerSeason.PlayerId ")
        .append("where PlayerSeason.Id in (")
        .append(composePlayerGroup(client))
        .append(") and Player.Name='")
        .append(Query.escape(client.getPlayer()))
        .append("')");
    return sb.toString();
  }

  /**
   * Template mode writes the literal PLAYER_SET. Otherwise the group's ids are rendered by
   * Query.toSqlIdSet.
   */
  private static String composePlayerGroup(StatsClient client) {
    return client.isTemplate() ? "PLAYER_SET" : Query.toSqlIdSet(client.getPlayerGroup());
  }

  /**
   * Team column SQL may contain ${COMP} and '${TEAM}' markers, which the builder's replaceAll
   * fills before the from clause is added. ${COMP} becomes the competition-id query built with
   * teamRelevant false, so it adds no team joins. '${TEAM}' becomes the team-name expression.
   * appendTeamStatsJoin then adds the from and where clauses.
   */
  public String getTeamStatsSQL(StatsClient client,
      ColumnSet columns, StatColumns.Column specificCol, boolean opponent) {
    QueryBuilder builder = new QueryBuilder(client, columns, this, opponent);
    composeSqlColumns(builder, specificCol);
    builder.replaceAll("${COMP}", composeCompetitionIdsSql(client, false))
        .replaceAll("'${TEAM}'", composeTeamNameExpression(client));
    appendTeamStatsJoin(builder);

    if (specificCol != null && columns.idColumn != null) {
      builder.insert(0, "select " + specificCol.getSqlLabel() + " from (");
      builder.append(")");
    }
    return builder.getSql();
  }

  /**
   * Yields the quoted, escaped team name, a subquery for the group player's team name, or the
   * empty literal '' when neither is set.
   */
  private String composeTeamNameExpression(StatsClient client) {
    String team;
    if (client.getTeam() != null) {
      team = "'" + Query.escape(client.getTeam()) + "'";
    } else if (client.getPlayerGroup() != null) {
      team = "(select Team.Name from Team where Team.Id=" + composeTeamIdSQL(client) + ")";
    } else {
      team = "''";
    }
    return team;
  }

  /**
   * For the opponent query (isAgainst), STATS is another team's row in the same competition, and
   * Team is joined through OTHER. The team filter below still names the client's team, while the
   * selected stats are the opponents'.
   */
  void appendTeamStatsJoin(QueryBuilder builder) {
    builder.append("\nfrom ").append(builder.getColumns().table).append(" as STATS\n");
    if (builder.isAgainst()) {
      builder.append(" INNER JOIN ").append(builder.getColumns().table)
          .append(" as OTHER on STATS.competitionid=OTHER.competitionid")
          .append(" and STATS.teamid!=OTHER.teamid\n")
          .append(" INNER JOIN Team on Team.id=OTHER.teamid");
    } else {
      builder.append(" INNER JOIN Team on STATS.teamid=Team.id\n");
    }
    builder.append(" INNER JOIN League on League.id=Team.leagueid\n");
    builder.append("where STATS.competitionid in (\n");
    builder.append(composeCompetitionIdsSql(builder.getClient(), true));
    builder.append(")\n");
    builder.append(" and League.Nick='").append(Query.escape(builder.getClient().getLeague()))
        .append("'\n");
    if (builder.getClient().getTeam() != null) {
      builder.append("  and Team.Name='")
          .append(Query.escape(builder.getClient().getTeam()))
          .append("'\n");
    } else if (builder.getClient().getPlayerGroup() != null) {
      builder.append("  and Team.id=")
          .append(composeTeamIdSQL(builder.getClient()))
          .append("\n");
    }
    if (builder.getColumns().condition != null) {
      builder.append("and ").append(builder.getColumns().condition).append("\n");
    }
  }

  /**
   * Team totals are shown only for a CURRENT roster view. They are also excluded for
   * percent-of-team stats and team-scope rankings, and require either no player group or the Team
   * Stats mode.
   */
  protected boolean hasTeamRow(StatsClient client) {
    return client.getStatType() != StatsClient.StatType.PERCENT_OF_TEAM
        && !(client.getStatType() == StatsClient.StatType.RANKING
        && client.getScope() == StatsClient.Scope.TEAM)
        && client.getSplits().getPlayerInclude() == StatsClient.PlayerInclude.CURRENT
        && (client.getPlayerGroup() == null || client.getMode().equals("Team Stats"));
  }

  /**
   * Uses the same rule as hasTeamRow. It is kept separate so subclasses can override it on its
   * own.
   */
  protected boolean hasOpponentRow(StatsClient client) {
    return hasTeamRow(client);
  }

  // /////////////////////////////////////////////////////////////////////////////
  // player info stats
  // /////////////////////////////////////////////////////////////////////////////

  static class PlayerInfoStats extends StatsBlock {
    PlayerInfoStats(String title,
        ColumnSet playerColumns, ColumnSet teamColumns) {
      super(title, playerColumns, teamColumns);
    }

    /**
     * Reads from Player and PlayerSeason instead of a stats table, so the competition splits do
     * not apply. Only league, season, team or group, and an optional player narrow the rows, with
     * one row per player ordered by name.
     */
    public @Override String getPlayerStatsSQL(StatsClient client, ColumnSet columnSet,
        StatColumns.Column specificColumn, String player) {
      QueryBuilder builder = new QueryBuilder(client, columnSet, this);
      composeSqlColumns(builder, specificColumn);
      builder.append("\nFROM Player\n")
          .append(" inner join PlayerSeason on PlayerSeason.playerId = Player.id\n")
          .append(" inner join Season on Season.id = PlayerSeason.seasonId\n")
          .append(" inner join Team on Team.id = PlayerSeason.teamId\n")
          .append(" inner join League on League.id = Team.leagueId\n");
      builder.append("where League.Nick='")
          .append(Query.escape(builder.getClient().getLeague())).append("'\n");
      if (!" - - ".equals(builder.getClient().getSeason())) {
        builder.append("  and Season.Name='")
            .append(Query.escape(builder.getClient().getSeason())).append("'\n");
      }
      if (builder.getClient().getTeam() != null) {
        builder.append("  and Team.Name='")
            .append(Query.escape(builder.getClient().getTeam())).append("'\n");
      } else if (builder.getClient().getPlayerGroup() != null) {
        builder.append("  and Team.id in (select TeamId from PlayerSeason where Id in (")
            .append(composePlayerGroup(builder.getClient()))
            .append(") and PlayerId=Player.Id)\n");
      }
      if (player != null) {
        builder.append("  and Player.Name='").append(Query.escape(player)).append("'\n");
      }
      if (builder.getColumns().condition != null) {
        builder.append("and ").append(builder.getColumns().condition).append("\n");
      }
      builder.append("GROUP BY Player.id ORDER BY Player.Name\n");
      if (specificColumn != null && columnSet.idColumn != null) {
        builder.prepend("select " + specificColumn.getSqlLabel() + " from (");
        builder.append(")");
      }
      return builder.getSql();
    }

    /**
     * Column widths come from the player columns. In template mode, only Player View gets a single
     * placeholder row, and no column header is built. Otherwise there is one row per result with
     * alternating even and odd backgrounds, followed by the header row.
     */
    public @Override void setup(StatsClient client) {
      this.client = client;
      boolean alternate = false;
      String view = client.getView();
      table.players.clear();
      table.teamRow = null;
      table.opponentRow = null;
      table.columns = new Integer[playerColumns.columns.length];
      for (int i = 0; i < table.columns.length; i++) {
        table.columns[i] = playerColumns.columns[i].getWidth(client.getStatType());
      }
      if (client.isTemplate()) {
        if ("Player View".equals(view)) {
          StatsTable.Row row = new StatsTable.Row(
              StatsTable.plain, StatsTable.EVENCOLOR,
              Color.black, StatsTable.ODDCOLOR);
          for (StatColumns.Column column : playerColumns.columns) {
            row.add(new StatsTable.Cell(
                column.getHeader(client.getStatType()), column, row));
          }
          row.get(0).text = "CURRENT PLAYER";
          table.players.add(row);
        }
        table.columnHeader = null;
      } else {
        ResultSet rs = null;
        try {
          rs = StatsManager.query(
              getPlayerStatsSQL(client, playerColumns, null, client.getPlayer()));
          // StatsManager.query may return null, in which case no rows are added.
          if (rs != null) {
            while (rs.next()) {
              alternate = !alternate;
              StatsTable.Row row = new StatsTable.Row(StatsTable.plain,
                  alternate ? StatsTable.EVENCOLOR : StatsTable.ODDCOLOR,
                  Color.black, StatsTable.ODDCOLOR);
              for (StatColumns.Column column : playerColumns.columns) {
                row.add(new StatsTable.Cell(
                    StatsManager.format(StatsManager.format(rs.getObject(column.getSqlLabel()))),
                    column, row));
              }
              table.players.add(row);
            }
          }
        } catch (SQLException e) {
          new UnhandledExceptionHandler().uncaughtException(e);
        } finally {
          // The result set is released through StatsManager on both success and failure.
          if (rs != null) {
            StatsManager.close(rs);
          }
          rs = null;
        }
        table.columnHeader = new StatsTable.Row(StatsTable.bold,
            StatsTable.COLUMNCOLOR, Color.black);
        for (StatColumns.Column column : playerColumns.columns) {
          table.columnHeader.add(new StatsTable.Cell(column.getHeader(client.getStatType())));
        }
      }
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  // team stats
  // /////////////////////////////////////////////////////////////////////////////

  static class TeamStats extends StatsBlock {
    /**
     * Team-only block: playerColumns is null, so getColumn and getStatSql use the team columns.
     */
    TeamStats(String title, ColumnSet teamColumns) {
      super(title, null, teamColumns);
    }

    TeamStats(String title, ColumnSet teamColumns, StatsTable.Row groupHeader) {
      super(title, null, teamColumns, groupHeader);
    }

    /**
     * Builds only the header, team and opponent rows; the player row list stays empty.
     */
    public @Override void setup(StatsClient client) {
      this.client = client;
      table.players.clear();
      table.teamRow = null;
      table.opponentRow = null;
      table.columns = new Integer[teamColumns.columns.length];
      for (int i = 0; i < table.columns.length; i++) {
        table.columns[i] = teamColumns.columns[i].getWidth(client.getStatType());
      }
      if (client.isTemplate()) {
        // In template mode, Scout shows a CURRENT TEAM placeholder row. Any other scout mode shows
        // an ALL OPPONENTS row, whose NoOpponentColumn cells are blank and have no column.
        if ("Scout".equals(client.getScout())) {
          table.teamRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.COLUMNCOLOR, Color.black);
          for (StatColumns.Column column : teamColumns.columns) {
            table.teamRow.add(
                new StatsTable.Cell(column.getHeader(client.getStatType()), column, table.teamRow));
          }
          table.teamRow.get(0).text = "CURRENT TEAM";
          table.opponentRow = null;
        } else {
          table.teamRow = null;
          table.opponentRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.OPONENTCOLOR, Color.black);
          for (StatColumns.Column column : teamColumns.columns) {
            table.opponentRow.add(column instanceof StatColumns.NoOpponentColumn
                ? new StatsTable.Cell("", null, table.opponentRow)
                : new StatsTable.Cell(column.getHeader(
                    client.getStatType()), column, table.opponentRow));
          }
          table.opponentRow.get(0).text = "ALL OPPONENTS";
        }
        table.columnHeader = null;
      } else {
        table.columnHeader = new StatsTable.Row(StatsTable.bold,
            StatsTable.COLUMNCOLOR, Color.black);
        for (StatColumns.Column column : teamColumns.columns) {
          table.columnHeader.add(new StatsTable.Cell(column.getHeader(client.getStatType())));
        }
        ResultSet rs = null;
        // The team row is filled from the first result row only. If the query returns no rows, the
        // row stays empty.
        if (hasTeamRow(client)) {
          table.teamRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.COLUMNCOLOR, Color.black);
          try {
            rs = StatsManager
                .query(getTeamStatsSQL(client, teamColumns, null, false));
            if (rs != null && rs.next()) {
              for (StatColumns.Column column : teamColumns.columns) {
                table.teamRow.add(new StatsTable.Cell(
                    StatsManager.format(rs.getObject(column.getSqlLabel())), column,
                    table.teamRow));
              }
            }
          } catch (SQLException e) {
            new UnhandledExceptionHandler().uncaughtException(e);
          } finally {
            if (rs != null) {
              StatsManager.close(rs);
            }
            rs = null;
          }
        }
        // In the opponent row, the TEAM column reads All Opponents. NoOpponentColumn cells are
        // blank with a null column, so getSelectedResult rejects them.
        if (hasOpponentRow(client)) {
          table.opponentRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.OPONENTCOLOR, Color.black);
          try {
            rs = StatsManager.query(getTeamStatsSQL(client, teamColumns, null, true));
            if (rs != null && rs.next()) {
              for (StatColumns.Column column : teamColumns.columns) {
                if ("TEAM".equals(column.getSqlLabel())) {
                  table.opponentRow.add(new StatsTable.Cell(
                      "All Opponents", column, table.opponentRow));
                } else if (column instanceof StatColumns.NoOpponentColumn) {
                  table.opponentRow.add(new StatsTable.Cell("", null, table.opponentRow));
                } else {
                  table.opponentRow.add(new StatsTable.Cell(
                      StatsManager.format(rs.getObject(column.getSqlLabel())), column,
                      table.opponentRow));
                }
              }
            }
          } catch (SQLException e) {
            new UnhandledExceptionHandler().uncaughtException(e);
          } finally {
            if (rs != null) {
              StatsManager.close(rs);
            }
            rs = null;
          }
        }
      }
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  // player stats
  // /////////////////////////////////////////////////////////////////////////////

  /** Box score stats for players, with team and opponent totals. */
  public static class BoxScoreStats extends StatsBlock {

    /** Constructor */
    public BoxScoreStats(StatsBlock block) {
      // Shares the other block's column sets and header row by reference.
      super(block.title, block.playerColumns, block.teamColumns, block.groupHeader);
    }

    /** Constructor */
    BoxScoreStats(String title, ColumnSet playerColumns, ColumnSet teamColumns) {
      super(title, playerColumns, teamColumns);
    }

    /** Constructor */
    BoxScoreStats(String title, ColumnSet playerColumns,
        ColumnSet teamColumns, StatsTable.Row groupHeader) {
      super(title, playerColumns, teamColumns, groupHeader);
    }

    /**
     * Returns a subset of the columns in the stats block. Each entry is either a column label,
     * or a player column directly followed by its team column.
     */
    public static StatsBlock.BoxScoreStats getStatsSubset(StatsBlock block, Object[] columns,
        StatsTable.Row groupHeader) {
      // Player and team column sets stay in step, so index j in one pairs with index j in the
      // other. A Column entry takes two array slots, the player column then the team column. A
      // label entry is looked up in the player columns, and the team column at the same index is
      // taken. Labels not found are skipped. For example {"FGM", p, t} yields player [FGM, p] and
      // team [team FGM, t].
      ArrayList<StatColumns.Column> playerCols = new ArrayList<>();
      ArrayList<StatColumns.Column> teamCols = new ArrayList<>();
      for (int i = 0; i < columns.length; i++) {
        if (columns[i] instanceof StatColumns.Column) {
          playerCols.add((StatColumns.Column) columns[i++]);
          teamCols.add((StatColumns.Column) columns[i]);
        } else {
          for (int j = 0; j < block.playerColumns.columns.length; j++) {
            StatColumns.Column column = block.playerColumns.columns[j];
            if (column.getSqlLabel().equals(columns[i])) {
              // getBaseColumns is called with the source block on PairColumn entries before they
              // are reused; its result is not kept.
              if (column instanceof StatColumns.PairColumn) {
                ((StatColumns.PairColumn) column).getBaseColumns(block);
              }
              playerCols.add(column);
              column = block.teamColumns.columns[j];
              if (column instanceof StatColumns.PairColumn) {
                ((StatColumns.PairColumn) column).getBaseColumns(block);
              }
              teamCols.add(column);
              break;
            }
          }
        }
      }
      // The new sets keep the source tables and conditions but have no id column, so single-column
      // queries on the subset are not wrapped.
      return new StatsBlock.BoxScoreStats(block.getTitle(),
          new ColumnSet(block.playerColumns.table,
              playerCols.toArray(new StatColumns.Column[playerCols.size()]),
              block.playerColumns.condition),
          new ColumnSet(block.teamColumns.table,
              teamCols.toArray(new StatColumns.Column[teamCols.size()]),
              block.teamColumns.condition),
          groupHeader);
    }

    /**
     * Fills the player rows, then the column header, then the team and opponent totals from the
     * team query. In template mode, a single placeholder row is chosen first by view, then by
     * scout mode.
     */
    public @Override void setup(StatsClient client) {
      this.client = client;
      boolean alternate = false;
      String view = client.getView();
      table.players.clear();
      table.teamRow = null;
      table.opponentRow = null;
      table.columns = new Integer[playerColumns.columns.length];
      for (int i = 0; i < table.columns.length; i++) {
        table.columns[i] = playerColumns.columns[i].getWidth(client.getStatType());
      }
      if (client.isTemplate()) {
        if ("Player View".equals(view)) {
          StatsTable.Row row = new StatsTable.Row(StatsTable.plain,
              StatsTable.EVENCOLOR, Color.black, StatsTable.ODDCOLOR);
          for (StatColumns.Column column : playerColumns.columns) {
            row.add(new StatsTable.Cell(column.getHeader(client.getStatType()), column, row));
          }
          row.get(0).text = "CURRENT PLAYER";
          table.players.add(row);
        } else if ("Scout".equals(client.getScout())) {
          table.teamRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.COLUMNCOLOR, Color.black);
          for (StatColumns.Column column : teamColumns.columns) {
            table.teamRow.add(new StatsTable.Cell(
                column.getHeader(client.getStatType()), column, table.teamRow));
          }
          table.teamRow.get(0).text = "CURRENT TEAM";
          table.opponentRow = null;
        } else {
          table.teamRow = null;
          table.opponentRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.OPONENTCOLOR, Color.black);
          for (StatColumns.Column column : teamColumns.columns) {
            table.opponentRow.add(
                column instanceof StatColumns.NoOpponentColumn
                    ? new StatsTable.Cell("", null, table.opponentRow)
                    : new StatsTable.Cell(column.getHeader(client.getStatType()), column,
                    table.opponentRow)
            );
          }
          table.opponentRow.get(0).text = "ALL OPPONENTS";
        }
        table.columnHeader = null;
      } else {
        ResultSet rs = null;
        try {
          rs = StatsManager
              .query(getPlayerStatsSQL(client, playerColumns, null, client.getPlayer()));
          if (rs != null) {
            while (rs.next()) {
              alternate = !alternate;
              StatsTable.Row row = new StatsTable.Row(StatsTable.plain,
                  alternate ? StatsTable.EVENCOLOR : StatsTable.ODDCOLOR,
                  Color.black, StatsTable.ODDCOLOR);
              for (StatColumns.Column column : playerColumns.columns) {
                row.add(new StatsTable.Cell(
                    StatsManager.format(rs.getObject(column.getSqlLabel())), column, row));
              }
              table.players.add(row);
            }
          }
        } catch (SQLException e) {
          new UnhandledExceptionHandler().uncaughtException(e);
        } finally {
          if (rs != null) {
            StatsManager.close(rs);
          }
          rs = null;
        }
        table.columnHeader = new StatsTable.Row(StatsTable.bold, StatsTable.COLUMNCOLOR,
            Color.black);
        for (StatColumns.Column column : playerColumns.columns) {
          // When the client forces plain header text, the header is built with a null stat type.
          table.columnHeader.add(new StatsTable.Cell(
              column.getHeader(client.forcePlainHeaderText() ? null : client.getStatType())));
        }
        // The team and opponent rows are set to null explicitly when the client's options hide
        // them.
        if (hasTeamRow(client)) {
          table.teamRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.COLUMNCOLOR, Color.black);
          try {
            rs = StatsManager
                .query(getTeamStatsSQL(client, teamColumns, null, false));
            if (rs != null && rs.next()) {
              for (StatColumns.Column column : teamColumns.columns) {
                table.teamRow.add(new StatsTable.Cell(
                    StatsManager.format(rs.getObject(column.getSqlLabel())), column,
                    table.teamRow));
              }
            }
          } catch (SQLException e) {
            new UnhandledExceptionHandler().uncaughtException(e);
          } finally {
            if (rs != null) {
              StatsManager.close(rs);
            }
            rs = null;
          }
        } else {
          table.teamRow = null;
        }
        if (hasOpponentRow(client)) {
          table.opponentRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.OPONENTCOLOR, Color.black);
          try {
            rs = StatsManager.query(getTeamStatsSQL(client, teamColumns, null, true));
            if (rs != null && rs.next()) {
              for (StatColumns.Column column : teamColumns.columns) {
                if ("TEAM".equals(column.getSqlLabel())) {
                  table.opponentRow.add(new StatsTable.Cell(
                      "All Opponents", column, table.opponentRow));
                } else if (column instanceof StatColumns.NoOpponentColumn) {
                  table.opponentRow.add(new StatsTable.Cell("", null, table.opponentRow));
                } else {
                  table.opponentRow.add(new StatsTable.Cell(
                      StatsManager.format(rs.getObject(column.getSqlLabel())), column,
                      table.opponentRow));
                }
              }
            }
          } catch (SQLException e) {
            new UnhandledExceptionHandler().uncaughtException(e);
          } finally {
            if (rs != null) {
              StatsManager.close(rs);
            }
          }
        } else {
          table.opponentRow = null;
        }
      }
    }
  }

  // /////////////////////////////////////////////////////////////////////////
  // Competition stats
  // /////////////////////////////////////////////////////////////////////////

  /** Stats listed per competition. */
  public static class CompetitionStats extends StatsBlock {
    /** Constructor */
    CompetitionStats(String title, ColumnSet columnSet) {
      // A single set serves both roles, so player-row and team-row lookups resolve to the same
      // columns.
      super(title, columnSet, columnSet);
    }

    /** Constructor */
    CompetitionStats(String title, ColumnSet playerColumns, ColumnSet teamColumns) {
      super(title, playerColumns, teamColumns);
    }

    /** Constructor */
    CompetitionStats(String title,
        ColumnSet playerColumns, ColumnSet teamColumns, StatsTable.Row groupHeader) {
      super(title, playerColumns, teamColumns, groupHeader);
    }

    /** Constructor */
    public CompetitionStats(StatsBlock block) {
      super(block.title, block.playerColumns, block.teamColumns, block.groupHeader);
    }

    /**
     * Rows here are competitions, and the first cell's text is passed as the competition id so the
     * query returns that game. Player columns are used only when a player is selected and the cell
     * is not on a team or opponent row.
     */
    public @Override String getStatSql(StatsTable.Cell cell) {
      if (cell == null) {
        return getCompetitionStatsSQL(client, playerColumns, null,
            client.getPlayer(), null, false);
      } else {
        ColumnSet columnSet = cell.row != table.teamRow
            && cell.row != table.opponentRow
            && client.getPlayer() != null ? playerColumns : teamColumns;
        return getCompetitionStatsSQL(client, columnSet, cell.column,
            client.getPlayer(), cell.row.get(0).text, false);
      }
    }

    /**
     * Writes c when the block shows one player's games and C for team games, matching the codes
     * getColumn accepts. Outside template mode, the row's competition id and the player name
     * follow the guid.
     */
    protected @Override String appendQueryTypeCode(StatsTable.Cell cell, StringBuilder sb) {
      sb.append(client.getPlayer() != null ? "c" : "C");
      String extra = null;
      if (!client.isTemplate()) {
        extra = "$competition=" + cell.row.get(0).text;
        if (client.getPlayer() != null) {
          extra += "$player=" + client.getPlayer();
        }
      }
      return extra;
    }

    /**
     * The lowercase code selects the player columns and the uppercase code selects the team
     * columns.
     */
    public @Override StatColumns.Column getColumn(String statName, String queryType) {
      assert queryType.equals("C") || queryType.equals("c");
      ColumnSet columnSet = queryType.equals("c")
          ? playerColumns : teamColumns;
      return columnSet.getColumn(statName);
    }

    public @Override void setup(StatsClient client) {
      this.client = client;
      boolean alternate = false;
      String view = client.getView();
      table.players.clear();
      table.teamRow = null;
      table.opponentRow = null;
      // In template mode, player is the empty string rather than null, so columnSet is the player
      // columns. Otherwise a null player selects the team columns.
      String player = client.isTemplate() ? "" : client.getPlayer();
      ColumnSet columnSet = player == null ? teamColumns : playerColumns;
      table.columns = new Integer[columnSet.columns.length];
      for (int i = 0; i < table.columns.length; i++) {
        table.columns[i] = columnSet.columns[i].getWidth(client.getStatType());
      }
      if (client.isTemplate()) {
        if ("Player View".equals(view)) {
          StatsTable.Row row = new StatsTable.Row(StatsTable.plain,
              StatsTable.EVENCOLOR, Color.black, StatsTable.ODDCOLOR);
          for (StatColumns.Column column : playerColumns.columns) {
            row.add(new StatsTable.Cell(column.getHeader(client.getStatType()), column, row));
          }
          row.get(0).text = "CURRENT COMPETITION";
          table.players.add(row);
        } else if ("Scout".equals(client.getScout())) {
          table.teamRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.COLUMNCOLOR, Color.black);
          for (StatColumns.Column column : teamColumns.columns) {
            table.teamRow.add(
                new StatsTable.Cell(column.getHeader(client.getStatType()), column, table.teamRow));
          }
          table.teamRow.get(0).text = "CURRENT COMPETITION";
          table.opponentRow = null;
        } else {
          table.teamRow = null;
          table.opponentRow = new StatsTable.Row(StatsTable.bold,
              StatsTable.OPONENTCOLOR, Color.black);
          for (StatColumns.Column column : teamColumns.columns) {
            table.opponentRow.add(
                column instanceof StatColumns.NoOpponentColumn
                    ? new StatsTable.Cell("", null, table.opponentRow)
                    : new StatsTable.Cell(column.getHeader(client.getStatType()), column,
                        table.opponentRow));
          }
          table.opponentRow.get(0).text = "CURRENT COMPETITION";
        }
        table.columnHeader = null;
      } else {
        ResultSet rs = null;
        try {
          // The query returns one row per competition, newest first, for the player or for the
          // team.
          rs = StatsManager.query(getCompetitionStatsSQL(client, columnSet, null, player,
              null, false));
          if (rs != null) {
            while (rs.next()) {
              alternate = !alternate;
              StatsTable.Row row = new StatsTable.Row(StatsTable.plain,
                  alternate ? StatsTable.EVENCOLOR : StatsTable.ODDCOLOR,
                  Color.black, StatsTable.ODDCOLOR);
              for (StatColumns.Column column : columnSet.columns) {
                row.add(new StatsTable.Cell(
                    StatsManager.format(rs.getObject(column.getSqlLabel())), column, row));
              }
              table.players.add(row);
            }
          }
        } catch (SQLException e) {
          new UnhandledExceptionHandler().uncaughtException(e);
        } finally {
          if (rs != null) {
            StatsManager.close(rs);
          }
          rs = null;
        }
        table.columnHeader = new StatsTable.Row(StatsTable.bold, StatsTable.COLUMNCOLOR,
            Color.black);
        for (StatColumns.Column column : columnSet.columns) {
          table.columnHeader.add(new StatsTable.Cell(column.getHeader(client.getStatType())));
        }
      }
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  // columns sets are combinations of queries and stat columns
  // /////////////////////////////////////////////////////////////////////////////

  /** Describes the set of columns for a query. */
  public static class ColumnSet {
    /**
     * Order matters: cell and width arrays follow it, and getStatsSubset pairs player and team
     * sets by index.
     */
    StatColumns.Column[] columns;
    /**
     * Stats table selected as STATS. For team sets, it is also the table joined as TS and OTS.
     */
    String table;
    /**
     * Optional SQL predicate appended with "and" after the other filters.
     */
    String condition;
    /**
     * When set, single-column queries also select this column and wrap the result to return only
     * the requested one.
     */
    StatColumns.Column idColumn;

    ColumnSet(String table, StatColumns.Column[] columns) {
      this.table = table;
      this.columns = columns;
    }

    ColumnSet(String table, StatColumns.Column[] columns, String condition) {
      this.table = table;
      this.columns = columns;
      this.condition = condition;
    }

    ColumnSet(String table, StatColumns.Column[] columns, String idColumn, String condition) {
      this.table = table;
      this.columns = columns;
      this.condition = condition;
      if (idColumn != null) {
        // The id column is resolved by label against columns, so it must be one of them or it
        // stays null.
        this.idColumn = getColumn(idColumn);
      }
    }

    /** Returns the column with the given column's code, or null if not found. */
    public StatColumns.Column getColumn(StatColumns.Column column) {
      return getColumn(column.getSqlLabel());
    }

    /** Returns the column with the given code, or null if not found. */
    public StatColumns.Column getColumn(String code) {
      // Linear search by SQL label; the first match wins.
      for (StatColumns.Column column : columns) {
        if (column.getSqlLabel().equals(code)) {
          return column;
        }
      }
      return null;
    }

    /** Returns the columns of this set. */
    public StatColumns.Column[] getColumns() {
      return columns;
    }
  }
}
