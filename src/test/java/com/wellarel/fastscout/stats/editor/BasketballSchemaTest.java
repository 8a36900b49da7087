/*
 * The first test walks a new league through the stats editors. It writes the rows a new league
 * starts with, enters one player per team with PlayerTableEditor, schedules a game with
 * SQLTableEditor and types points into home and away BoxScoreEditors. It then reads the league
 * back through StatsManager. The second test checks that StatTeam.ResolvePlayer links a player
 * given only first and last names to the team. The third scans the main sources for
 * resource-bundle lookups and checks that every key exists.
 */
package com.wellarel.fastscout.stats.editor;

import static org.junit.Assert.*;

import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.TeamInfo;
import com.wellarel.fastscout.stats.util.ExecSQL;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BasketballSchemaTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void newLeagueTakesAGameThroughTheEditorsAndStatsManagerListsItBack() throws Exception
	{
		File folder = tmp.getRoot();
		Connection conn = DriverManager.getConnection("jdbc:h2:" + new File(folder, "stats-T").getAbsolutePath(), "sa", "");
		ExecSQL.exec(conn, BasketballEditor.class.getResourceAsStream("basketball.sql"));
		// the rows CreateBasketballLeagueDialog.createBasketballDatabase writes
		Statement st = conn.createStatement();
		st.execute("insert into League (Id,Name,Nick,Sport,MinutesPerGame) values(0,'Test League','T','Basketball',40)");
		st.execute("insert into Season (LeagueId,Name) values(0,'2024-25')");
		st.execute("insert into Team (LeagueId,Name, DisplayName) values(0,'Hawks','Hawks')");
		st.execute("insert into Team (LeagueId,Name, DisplayName) values(0,'Owls','Owls')");
		// Season and Team rows are inserted without an Id, so the generated ids are read back for
		// use below.
		int season = id(st, "select Id from Season"), hawks = id(st, "select Id from Team where Name='Hawks'"), owls = id(st, "select Id from Team where Name='Owls'");

		PlayerTableEditor roster = new PlayerTableEditor(conn, false, false, null);
		// For each team: select it, rebuild the query for that team, then write first and last
		// name into row 0, columns 1 and 2.
		for (String[] p : new String[][] { { "Hawks", "Ann", "Lee" }, { "Owls", "Cy", "Fox" } })
		{
			roster.team.setSelectedItem(p[0]);
			roster.buildQuery();
			roster.tableModel.setValueAt(p[1], 0, 1);
			roster.tableModel.setValueAt(p[2], 0, 2);
		}
		// After the loop the editor shows the Owls, and their row 0, column 0 combines the two
		// names.
		assertEquals("Cy Fox", roster.tableModel.getValueAt(0, 0));

		// Columns 0 to 2 are Start, AwayTeamId and HomeTeamId; the SeasonId column gets the season
		// id as its last constructor argument.
		SQLTableEditor schedule = new SQLTableEditor(conn, "Competition", new SQLTableEditor.Column[] {
			new SQLTableEditor.Column("Start", Types.DATE), new SQLTableEditor.Column("AwayTeamId", Types.INTEGER),
			new SQLTableEditor.Column("HomeTeamId", Types.INTEGER), new SQLTableEditor.Column("SeasonId", null, Types.INTEGER, 0, null, null, season) });
		schedule.buildQuery();
		schedule.tableModel.setValueAt(new java.util.Date(), 0, 0);
		schedule.tableModel.setValueAt(owls, 0, 1);
		schedule.tableModel.setValueAt(hawks, 0, 2);
		// The game is found by its home and away team ids, so the writes into row 0 must have
		// created the Competition row.
		int game = id(st, "select Id from Competition where HomeTeamId=" + hawks + " and AwayTeamId=" + owls);

		// true for the Hawks' home table, false for the Owls' away table; both are set to the same
		// game.
		BoxScoreEditor home = new BoxScoreEditor(conn, true), away = new BoxScoreEditor(conn, false);
		home.setCompetition(game);
		away.setCompetition(game);
		home.tableModel.setValueAt(Boolean.TRUE, 0, 1);
		// The home player gets 21 points in column 12 and minutes in column 17; the away player
		// gets 15 points.
		home.tableModel.setValueAt("21", 0, 12);
		home.tableModel.setValueAt("20:30", 0, 17);
		away.tableModel.setValueAt("15", 0, 12);
		assertEquals("20:30", home.tableModel.getValueAt(0, 17));
		// Row 1 of the home table reads back 21 as a number in the points column.
		assertEquals(21, home.tableModel.getValueAt(1, 12));
		// Hawks 21 against Owls 15 gives the Hawks GamesWon 1 and the Owls GamesLost 1.
		assertEquals(1, id(st, "select GamesWon from CompetitionTeamStats where CompetitionId=" + game + " and TeamId=" + hawks));
		assertEquals(1, id(st, "select GamesLost from CompetitionTeamStats where CompetitionId=" + game + " and TeamId=" + owls));

		// StatsManager finds leagues only through its connection map, which resetConnectionList
		// fills after a licence check; the league is put there directly.
		StatsManager.StatsConnection league = new StatsManager.StatsConnection("T", folder) {};
		Field field = StatsManager.class.getDeclaredField("allConnections");
		field.setAccessible(true);
		Map<String, StatsManager.StatsConnection> connections = (Map<String, StatsManager.StatsConnection>) field.get(null);
		connections.put("T", league);
		try
		{
			assertEquals("Test League", league.getLeagueName());
			assertEquals(40, league.getMinutesPerGame());
			assertFalse(league.isWellaRelLeague());
			List<String> teams = new ArrayList<String>();
			for (TeamInfo team : StatsManager.getTeams("T"))
				teams.add(team.getDisplayName());
			assertEquals(Arrays.asList("Hawks", "Owls"), teams);
			assertEquals(Arrays.asList("2024-25"), StatsManager.getSeasons("T"));
			// The league's player points total 21 + 15 = 36, returned as a string.
			assertEquals("36", StatsManager.queryString("select SUM(STATS.Points) from CompetitionPlayerStats as STATS"
				+ " inner join Team on Team.id=STATS.teamid inner join League on League.id=Team.leagueid where League.Nick=?", "T"));
		}
		finally
		{
			// Removing T from the shared map in finally keeps it out of other tests, even after a
			// failure.
			connections.remove("T");
			StatsManager.close();
			conn.close();
		}
	}

	@Test
	public void aRosterPlayerWithoutPositionOrClassIsStillLinkedToTheTeam() throws Exception
	{
		try (Connection conn = DriverManager.getConnection("jdbc:h2:" + new File(tmp.getRoot(), "stats-R").getAbsolutePath(), "sa", ""))
		{
			ExecSQL.exec(conn, BasketballEditor.class.getResourceAsStream("basketball.sql"));
			Statement st = conn.createStatement();
			st.execute("insert into League (Id,Name,Nick,Sport,MinutesPerGame) values(0,'Test League','T','Basketball',40)");
			// ResolvePlayer links players to the 2011-2012 season
			st.execute("insert into Season (LeagueId,Name) values(0,'2011-2012')");
			st.execute("insert into Team (LeagueId,Name, DisplayName) values(0,'Hawks','Hawks')");
			int hawks = id(st, "select Id from Team where Name='Hawks'");
			StatPlayer p = new StatPlayer();
			// A mutable copy holding the two names only, so the player has no position or class.
			p.setProperties(new HashMap<String, String>(Map.of("FIRST", "Ann", "LAST", "Lee")), "roster");
			new StatTeam(hawks, conn).ResolvePlayer(p, conn);
			// Exactly one PlayerSeason row must tie the new player to the Hawks.
			assertEquals(1, id(st, "select count(*) from PlayerSeason where TeamId=" + hawks));
		}
	}

	@Test
	public void everyBundleKeyTheCodeReadsIsPresent() throws Exception
	{
		// Keys read through FastScoutStrings, PrintStrings, or a class's own resourceBundle field
		// (whose getBundle name is in the same file), including AccountFileUpdateDialog's status
		// phrases.
		Pattern read = Pattern.compile("(FastScoutStrings|PrintStrings|resourceBundle)\\.getString\\(\"([^\"]+)\"|updateStatusMessage\\([^;\"]*\"([^\"]+)\"");
		Pattern bundle = Pattern.compile("getBundle\\(\\s*\"([^\"]+)\"");
		Set<String> bundles = new TreeSet<String>(), missing = new TreeSet<String>();
		// The relative path resolves against the process's working directory, so the test must run
		// from the project root.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java")))
		{
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator)
			{
				String source = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				Matcher b = bundle.matcher(source);
				// Only the first getBundle call in a file counts as that file's own bundle; a file
				// with none gets null.
				String own = b.find() ? b.group(1) : null;
				for (Matcher m = read.matcher(source); m.find();)
				{
					// FastScoutStrings and PrintStrings map to fixed bundle names; every other
					// lookup uses the file's own bundle.
					String name = "FastScoutStrings".equals(m.group(1)) ? "com.wellarel.fastscout.FastScout"
						: "PrintStrings".equals(m.group(1)) ? "com.wellarel.fastscout.print.Print" : own;
					String key = m.group(2) != null ? m.group(2) : m.group(3);
					bundles.add(name);
					try
					{
						// A missing bundle or key throws MissingResourceException, a
						// RuntimeException, and is recorded with the file name, bundle and key.
						ResourceBundle.getBundle(name).getString(key);
					}
					catch (RuntimeException e)
					{
						missing.add(file.getFileName() + ": " + name + " " + key);
					}
				}
			}
		}
		// Exactly these four bundles may be read; a lookup in any other bundle changes this set
		// and fails the test.
		assertEquals(new TreeSet<String>(Arrays.asList("com.wellarel.commons.accountfile.AccountFile", "com.wellarel.commons.ui.Ui",
			"com.wellarel.fastscout.FastScout", "com.wellarel.fastscout.print.Print")), bundles);
		assertEquals(new TreeSet<String>(), missing);
	}

	/**
	 * Fails with the query as its message when the query returns no rows.
	 */
	private static int id(Statement st, String sql) throws Exception
	{
		ResultSet rs = st.executeQuery(sql);
		assertTrue(sql, rs.next());
		return rs.getInt(1);
	}
}
