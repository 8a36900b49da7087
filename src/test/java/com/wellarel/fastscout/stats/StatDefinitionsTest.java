/*
 * Runs the SQL that StatDefinitions' blocks generate against one small basketball game and
 * compares selected columns. Before each test, an in-memory H2 database is built from the shipped
 * schema and filled with one Tigers–Lions game, with player and team stat rows. It is closed after
 * each test, and H2 discards an in-memory database when its last connection closes, so every test
 * starts fresh. Viewer choices come from the proxy built by client and stub. row turns one result
 * row into a space-separated string, so each assertion compares a single line.
 */
package com.wellarel.fastscout.stats;

import static org.junit.Assert.*;

import com.wellarel.commons.dictionary.Sport;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The defined stat columns queried on one game of a new stats database (the shipped schema): the
 * Tigers beat the Lions 70-65 at home.
 */
public class StatDefinitionsTest {
	/**
	 * Shared by both stat inserts, so the value lists below line up with these columns by
	 * position.
	 */
	private static final String STATS = "GamesPlayed, FieldGoalsMade, FieldGoalsAttempted, ThreePointMade, ThreePointAttempted, FreeThrowsMade,"
			+ " FreeThrowsAttempted, ReboundsOffensive, ReboundsDefensive, Assists, Turnovers, Steals, Blocks, FoulsPersonal, Points";
	private Connection db;

	@Before
	public void createGame() throws Exception {
		db = DriverManager.getConnection("jdbc:h2:mem:stats");
		Statement s = db.createStatement();
		s.execute(new String(getClass().getResourceAsStream("editor/basketball.sql").readAllBytes(), StandardCharsets.UTF_8));
		s.execute("INSERT INTO League (Id, Nick, MinutesPerGame) VALUES (0, 'NCAA', 40); INSERT INTO Season (LeagueId, Name) VALUES (0, '2011');"
				+ " INSERT INTO Team (LeagueId, Name) VALUES (0, 'Tigers'), (0, 'Lions'); INSERT INTO Player (Name) VALUES ('Smith'), ('Jones'), ('Brown');"
				+ " INSERT INTO Competition (SeasonId, Start, HomeTeamId, AwayTeamId, Type) VALUES (1, '2011-01-15', 1, 2, 'Regular')");
		// After CompetitionId, TeamId, PlayerId, GamesStarted and SecondsPlayed, values follow
		// STATS order. The first row gives 1805 seconds, shown as 30:05, field goals 5 of 10
		// (50.0%), threes 1 of 4 (25.0%) and 12 points. The second row's 1 offensive and 1
		// defensive rebound give the TOT of 2 asserted for it.
		s.execute("INSERT INTO CompetitionPlayerStats (CompetitionId, TeamId, PlayerId, GamesStarted, SecondsPlayed, " + STATS + ") VALUES"
				+ " (1, 1, 1, 1, 1805, 1, 5, 10, 1, 4, 1, 2, 2, 3, 4, 2, 1, 0, 3, 12), (1, 1, 2, 0, 600, 1, 2, 3, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1, 1, 4),"
				+ " (1, 2, 3, 1, 2400, 1, 9, 20, 3, 8, 2, 2, 0, 5, 1, 3, 2, 0, 2, 23)");
		// GamesWon and GamesLost come before STATS: the Tigers make 26 of 60 for 70 points, the
		// Lions 24 of 58 for 65.
		s.execute("INSERT INTO CompetitionTeamStats (CompetitionId, TeamId, GamesWon, GamesLost, " + STATS + ") VALUES"
				+ " (1, 1, 1, 0, 1, 26, 60, 6, 18, 12, 16, 10, 24, 15, 12, 6, 4, 18, 70), (1, 2, 0, 1, 1, 24, 58, 7, 20, 10, 14, 9, 22, 13, 14, 5, 2, 17, 65)");
	}

	@After
	public void closeDatabase() throws Exception {
		db.close();
	}

	@Test
	public void boxScoreTotalsPlayersTeamAndOpponents() throws Exception {
		StatsBlock block = StatDefinitions.getBlockMap(Sport.BASKETBALL).get("Box Score");
		StatsClient client = client("Tigers");
		// Only Tigers players come back, because the client's team filters out the Lions' player
		// 3; after two rows, next is false.
		ResultSet players = query(block.getPlayerStatsSQL(client, block.getPlayerColumns(), null, null));
		assertEquals("Jones 2-3 10:00 2", row(players, "Player", "FGMA", "MIN", "TOT"));
		assertEquals("Smith 5-10 30:05 50.0% 25.0% 12", row(players, "Player", "FGMA", "MIN", "FGP", "TPP", "PTS"));
		assertFalse(players.next());

		assertEquals("Tigers 26-60 70", row(query(block.getTeamStatsSQL(client, block.getTeamColumns(), null, false)), "TEAM", "FGMA", "PTS"));
		// With the opponent flag true, the TEAM column still reads Tigers but the numbers are the
		// Lions'.
		assertEquals("Tigers 24-58 65", row(query(block.getTeamStatsSQL(client, block.getTeamColumns(), null, true)), "TEAM", "FGMA", "PTS"));
		// a single stat, as a stat reference asks for it
		assertEquals("12", row(query(block.getPlayerStatsSQL(client, block.getPlayerColumns(), block.getColumn("PTS", "P"), "Smith")), "PTS"));
	}

	@Test
	public void gameLogShowsOpponentAndResult() throws Exception {
		StatsBlock block = StatDefinitions.getCompetitionStats().getStatsBlock("Games");
		ResultSet games = query(block.getCompetitionStatsSQL(client("Lions"), block.getTeamColumns(), null, null, null, false));
		// The Lions played away, so the opponent reads "@ Tigers" and the result puts their own
		// score first.
		assertEquals("1 @ Tigers L 65-70 24-58", row(games, "CompId", "Opponent", "Result", "FGMA"));
		ResultSet smith = query(block.getCompetitionStatsSQL(client("Tigers"), block.getPlayerColumns(), null, "Smith", null, false));
		assertEquals("1 vs Lions W 70-65 12", row(smith, "CompId", "Opponent", "Result", "PTS"));
	}

	private ResultSet query(String sql) throws Exception {
		return db.createStatement().executeQuery(sql);
	}

	/**
	 * Fails when no row is left. Labels are joined with single spaces, and a null value shows as
	 * "null".
	 */
	private static String row(ResultSet rs, String... labels) throws Exception {
		assertTrue(rs.next());
		StringBuilder sb = new StringBuilder();
		for (String label : labels)
			sb.append(sb.length() > 0 ? " " : "").append(rs.getString(label));
		return sb.toString();
	}

	/** A stats viewer's choices: totals for the team's games in the league, no splits. */
	private static StatsClient client(String team) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("getLeague", "NCAA");
		values.put("getTeam", team);
		values.put("getPhase", "All");
		values.put("getStatType", StatsClient.StatType.TOTAL);
		values.put("getScope", StatsClient.Scope.LEAGUE);
		values.put("getPlayerInclude", StatsClient.PlayerInclude.CURRENT);
		values.put("getPlayer", null);
		values.put("getSortColumn", null);
		// The Splits proxy answers from this same map, falling back to the same defaults.
		values.put("getSplits", stub(StatsClient.Splits.class, values));
		return stub(StatsClient.class, values);
	}

	/** Answers from the map by method name; other strings are the " - - " of no choice. */
	private static <T> T stub(Class<T> type, final Map<String, Object> values) {
		// Lookup is by method name alone, so overloads share one answer. A name mapped to null
		// answers null rather than a default. Unlisted int and boolean methods give 0 and false,
		// and other return types give null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> r = method.getReturnType();
			return values.containsKey(method.getName()) ? values.get(method.getName())
					: r == String.class ? " - - " : r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : null;
		}));
	}
}
