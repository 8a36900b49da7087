/*
 * Each public getter builds one StatsGroup through group(), assembling its column lists with
 * columns() from single columns and the shared arrays boxScore() and, for teams, teamName(). A
 * ColumnSet pairs a table with its columns, and a block takes a player set and a team set.
 * getBlockMap calls all four getters and indexes the resulting blocks by title.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastscout.stats.StatColumns.Column;
import com.wellarel.fastscout.stats.StatColumns.CountColumn;
import com.wellarel.fastscout.stats.StatColumns.HiddenColumn;
import com.wellarel.fastscout.stats.StatColumns.PairColumn;
import com.wellarel.fastscout.stats.StatColumns.PercentColumn;
import com.wellarel.fastscout.stats.StatColumns.SimpleColumn;
import com.wellarel.fastscout.stats.StatColumns.TimeColumn;
import com.wellarel.fastscout.stats.StatsBlock.ColumnSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stats the stats viewer offers, one group per viewer mode, over the basketball stats
 * database: CompetitionPlayerStats and CompetitionTeamStats hold one row per player or team and
 * game (alias STATS in every query), summed over the games the client's splits select. Column
 * labels are the keys stat references store ("$block$type$label$params"), and block titles are
 * unique over all groups. Each call builds new groups, since blocks keep their own Swing tables.
 */
public class StatDefinitions {
    /**
     * The table names given to the ColumnSets; every STATS expression in boxScore() must name a
     * column that both tables have, since both sets share that array.
     */
    private static final String PLAYERS = "CompetitionPlayerStats", TEAMS = "CompetitionTeamStats";

    /**
     * Both sets have 25 columns, namely name, GP, GS, MIN and the 21 of boxScore(); in the team
     * set the GS and MIN positions are held by label-less constant-text columns, since team rows
     * carry no such stats.
     */
    public static StatsGroup getBoxScoreStats() {
        // Player and team columns are listed in the same order, as box score subsets require.
        return group("Box Score", new StatsBlock.BoxScoreStats("Box Score",
                new ColumnSet(PLAYERS, columns(new Column("Player", "Player", "Player.Name", 150), new CountColumn("GP", "STATS.GamesPlayed"),
                        new CountColumn("GS", "STATS.GamesStarted"), new TimeColumn("MIN", "STATS.SecondsPlayed"), boxScore())),
                new ColumnSet(TEAMS, columns(teamName(), new CountColumn("GP", "STATS.GamesPlayed"),
                        new Column("", "GS", "''"), new Column("", "MIN", "''"), boxScore()))));
    }

    /**
     * One row per game: both sets share the game columns, the player set then adds a hidden player
     * name and minutes, and the team set goes straight on to the box score.
     */
    public static StatsGroup getCompetitionStats() {
        // The first cell of a row holds the competition id, which stat references keep.
        Column[] game = { new HiddenColumn("CompId", "Competition.id"), new Column("Date", "CompDate", "Competition.Start", 80),
                new Column("Opponent", "Opponent", "CONCAT(CASEWHEN(Team.id=Competition.HomeTeamId, 'vs ', '@ '), Opponent.Name)", 150),
                new Column("Result", "Result", "CONCAT(CASEWHEN(MAX(TS.Points)>MAX(OSTAT.Points), 'W ', 'L '), MAX(TS.Points), '-', MAX(OSTAT.Points))", 70) };
        // Opponent prefixes "vs " when the team's id equals the home team id and "@ " otherwise;
        // Result puts W when MAX(TS.Points) exceeds MAX(OSTAT.Points) and L otherwise, followed by
        // both maxima joined by a dash, e.g. 80 and 72 give "W 80-72" and 72 and 80 give "L
        // 72-80".
        return group("Competition Stats", new StatsBlock.CompetitionStats("Games",
                new ColumnSet(PLAYERS, columns(game, new HiddenColumn("Player", "Player.Name"), new TimeColumn("MIN", "STATS.SecondsPlayed"), boxScore())),
                new ColumnSet(TEAMS, columns(game, boxScore()))));
    }

    /**
     * Two team-only blocks, both starting with the team name column: Team with the record and the
     * box score, and Scoring with points by quarter, overtime, fast break and in the paint.
     */
    public static StatsGroup getTeamStats() {
        return group("Team Stats",
                new StatsBlock.TeamStats("Team", new ColumnSet(TEAMS, columns(teamName(), new CountColumn("GP", "STATS.GamesPlayed"),
                        new CountColumn("W", "STATS.GamesWon"), new CountColumn("L", "STATS.GamesLost") {
                            // the fewest losses rank first
                            @Override
                            protected String getSqlRanking(QueryBuilder builder) {
                                // The ranking sums losses over all selected games, the same total
                                // the column shows, rather than comparing single rows.
                                return SimpleColumn.buildRanking(builder, "SUM(STATS.GamesLost)", true);
                            }
                        }, boxScore()))),
                new StatsBlock.TeamStats("Scoring", new ColumnSet(TEAMS, columns(teamName(), new SimpleColumn("Q1", "STATS.PointsQtr1"),
                        new SimpleColumn("Q2", "STATS.PointsQtr2"), new SimpleColumn("Q3", "STATS.PointsQtr3"), new SimpleColumn("Q4", "STATS.PointsQtr4"),
                        new SimpleColumn("OT", "STATS.PointsOvertime"), new SimpleColumn("Fast Break", "FB", "STATS.PointsFastBreak"),
                        new SimpleColumn("In Paint", "PIP", "STATS.PointsInPaint"), new SimpleColumn("PTS", "STATS.Points")))));
    }

    /**
     * Player facts rather than game stats; the query groups by player, so season values are the
     * highest over the player's seasons.
     */
    public static StatsGroup getPlayerStats() {
        // A single set over the Player table with null in place of a team set, so this block has
        // player rows only; its ten columns have fixed widths from 30 to 150.
        return group("Player Info", new StatsBlock.PlayerInfoStats("Info", new ColumnSet("Player", new Column[] {
                new Column("Player", "Player", "Player.Name", 150), new Column("#", "Number", "MAX(PlayerSeason.Number)", 30),
                new Column("Pos", "Position", "MAX(PlayerSeason.Position)", 40), new Column("Class", "Class", "MAX(PlayerSeason.Class)", 50),
                new Column("Ht (in.)", "Height", "Player.Height", 50), new Column("Wt (lb.)", "Weight", "Player.Weight", 50),
                new Column("Birthdate", "Birthdate", "Player.Birthdate", 80), new Column("City", "City", "Player.City", 100),
                new Column("State", "State", "Player.State", 50), new Column("Country", "Country", "Player.Country", 80) }), null));
    }

    /**
     * Every block of the sport's groups by title; empty for a sport without stats.
     */
    public static Map<String, StatsBlock> getBlockMap(Sport sport) {
        // E.g. for Sport.BASKETBALL the map holds five blocks, keyed Box Score, Games, Team,
        // Scoring and Info; because group() gives every group that sport, any other sport gets an
        // empty map.
        Map<String, StatsBlock> map = new HashMap<String, StatsBlock>();
        // Blocks are put in this order, so if two titles matched, the later block would replace
        // the earlier one.
        for (StatsGroup group : new StatsGroup[] { getBoxScoreStats(), getCompetitionStats(), getTeamStats(), getPlayerStats() })
            if (group.getSport() == sport)
                for (StatsBlock block : group.listStatBlocks())
                    map.put(block.getTitle(), block);
        return map;
    }

    private static StatsGroup group(String title, StatsBlock... blocks) {
        // Every group has exactly one tab, titled like the group and holding all of its blocks,
        // and is always for basketball.
        return new StatsGroup(title, Sport.BASKETBALL, new StatsTab[] { new StatsTab(title, blocks) });
    }

    /** The client's team name; team stats queries fill in the '${TEAM}' placeholder. */
    private static Column teamName() {
        // A quoted SQL literal, so every team row shows the same name; the width of 150 matches
        // the player name column.
        return new Column("Team", "TEAM", "'${TEAM}'", 150);
    }

    /**
     * The box score stats, columns both tables have. Turnovers and fouls rank lowest first.
     */
    private static Column[] boxScore() {
        // TOT is computed in SQL as offensive plus defensive rebounds, and the percent columns
        // take the made and attempted expressions directly. Each made-attempted pair names the
        // columns just before it (FGM and FGA, TPM and TPA, FTM and FTA) by label or second
        // argument, so those must stay in this array. Every call returns new column objects, so no
        // two sets share one.
        return new Column[] {
                new SimpleColumn("FGM", "STATS.FieldGoalsMade"), new SimpleColumn("FGA", "STATS.FieldGoalsAttempted"),
                new PairColumn("FGM-A", "FGMA", "FGM", "FGA", 60), new PercentColumn("FG%", "FGP", "STATS.FieldGoalsMade", "STATS.FieldGoalsAttempted"),
                new SimpleColumn("3PM", "TPM", "STATS.ThreePointMade"), new SimpleColumn("3PA", "TPA", "STATS.ThreePointAttempted"),
                new PairColumn("3PM-A", "TPMA", "TPM", "TPA", 60), new PercentColumn("3P%", "TPP", "STATS.ThreePointMade", "STATS.ThreePointAttempted"),
                new SimpleColumn("FTM", "STATS.FreeThrowsMade"), new SimpleColumn("FTA", "STATS.FreeThrowsAttempted"),
                new PairColumn("FTM-A", "FTMA", "FTM", "FTA", 60), new PercentColumn("FT%", "FTP", "STATS.FreeThrowsMade", "STATS.FreeThrowsAttempted"),
                new SimpleColumn("OFF", "STATS.ReboundsOffensive"), new SimpleColumn("DEF", "STATS.ReboundsDefensive"),
                new SimpleColumn("TOT", "(STATS.ReboundsOffensive+STATS.ReboundsDefensive)"), new SimpleColumn("AST", "STATS.Assists"),
                new SimpleColumn("TO", "STATS.Turnovers", true), new SimpleColumn("STL", "STATS.Steals"), new SimpleColumn("BLK", "STATS.Blocks"),
                new SimpleColumn("PF", "STATS.FoulsPersonal", true), new SimpleColumn("PTS", "STATS.Points") };
    }

    /** Columns and column arrays, flattened in order. */
    private static Column[] columns(Object... items) {
        // A Column[] item is spliced in element by element and anything else is cast to Column, so
        // another type throws ClassCastException and a null item is added as null; e.g.
        // (teamName(), boxScore()) gives 22 columns.
        List<Column> list = new ArrayList<Column>();
        for (Object item : items)
            if (item instanceof Column[])
                list.addAll(Arrays.asList((Column[]) item));
            else
                list.add((Column) item);
        return list.toArray(new Column[list.size()]);
    }
}
