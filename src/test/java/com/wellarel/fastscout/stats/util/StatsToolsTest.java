/*
 * Runs the command-line stats tools against H2 databases in a temporary folder. ExecSQL builds a
 * master database from master.sql, Build3DBs splits it into one database per league, and DBCopy
 * copies listed tables from a league database into a master. The first test moves user.dir into
 * the temporary folder because it expects the tools to write under user.dir; it restores user.dir
 * afterwards. Each test ends with SHUTDOWN on every database it opened, so H2 lets go of its
 * files. h2, column and row open the databases and flatten query results into strings.
 */
package com.wellarel.fastscout.stats.util;

import static org.junit.Assert.*;

import com.wellarel.fastscout.stats.editor.BasketballEditor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void execSqlBuildsTheMasterAndBuild3DBsSplitsItIntoLeagues() throws Exception {
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.getRoot().getPath());
		try {
			// The script is passed as a file path, so the resource URL is converted to one.
			// ExecSQL is expected to create stats/stats under user.dir, which h2("stats") then
			// opens.
			ExecSQL.main(new String[] { Paths.get(BasketballEditor.class.getResource("master.sql").toURI()).toString() });
			Connection master = h2("stats");
			Statement st = master.createStatement();
			st.execute("insert into League (Id,Name,Nick) values (1,'East League','E'),(2,'West League','W')");
			// The two seasons start on different days, so each copy shows which season reached
			// which league.
			st.execute("insert into Season (Id,LeagueId,Name,StartDate) values (1,1,'2024-25','2024-11-01'),(2,2,'2024-25','2024-10-15')");
			st.execute("insert into Team (Id,LeagueId,Name) values (10,1,'Hawks'),(11,1,'Owls'),(20,2,'Bears')");
			st.execute("insert into Player (Id,Name) values (100,'Ann Lee'),(200,'Cy Fox')");
			st.execute("insert into PlayerSeason (PlayerId,SeasonId,TeamId) values (100,1,10),(200,2,20)");
			// Competition 2 has team 20 on both sides. Each league should receive only its own
			// competitions and stats.
			st.execute("insert into Competition (Id,SeasonId,HomeTeamId,AwayTeamId) values (1,1,10,11),(2,2,20,20)");
			st.execute("insert into CompetitionPlayerStats (CompetitionId,TeamId,PlayerId,Points) values (1,10,100,12),(2,20,200,30)");

			// Expected to write stats-E and stats-W, one database per league, named after its
			// Nick.
			Build3DBs.main(new String[0]);

			Connection east = h2("stats-E");
			// The master's Season.StartDate arrives as Start. Getting exactly one row also proves
			// the West league and season were left out.
			assertEquals("[East League, 2024-11-01]", row(east, "select League.Name, Start from League, Season"));
			assertEquals("[Hawks, Owls]", column(east, "select Name from Team order by Name"));
			assertEquals("[Ann Lee]", column(east, "select Name from Player"));
			assertEquals("[100]", column(east, "select PlayerId from PlayerSeason"));
			assertEquals("[12]", column(east, "select Points from CompetitionPlayerStats"));
			Connection west = h2("stats-W");
			assertEquals("[Cy Fox]", column(west, "select Name from Player"));
			// SHUTDOWN closes each H2 database so its files can be removed with the temporary
			// folder.
			for (Connection conn : new Connection[] { master, east, west })
				conn.createStatement().execute("SHUTDOWN");
		}
		finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	public void dbCopyCopiesTheListedTablesFromALeagueIntoAMaster() throws Exception {
		// The league database comes from basketball.sql and the master from master.sql. They name
		// the season dates differently: Start/End against StartDate/EndDate.
		Connection league = DriverManager.getConnection("jdbc:h2:" + new File(tmp.getRoot(), "league"), "sa", "");
		ExecSQL.exec(league, BasketballEditor.class.getResourceAsStream("basketball.sql"));
		league.createStatement().execute("insert into League (Id,Name,Nick) values (3,'North','N')");
		league.createStatement().execute("insert into Season (Id,LeagueId,Name,Start,End) values (7,3,'2023-24','2023-11-01','2024-03-31')");
		Connection master = DriverManager.getConnection("jdbc:h2:" + new File(tmp.getRoot(), "master"), "sa", "");
		ExecSQL.exec(master, BasketballEditor.class.getResourceAsStream("master.sql"));
		File config = tmp.newFile("copy.txt");
		// Lines in order: source driver, URL, user and password, then the same four for the
		// target, then the tables to copy. The empty line between table names is part of what
		// DBCopy must accept.
		Files.write(config.toPath(), Arrays.asList("org.h2.Driver", "jdbc:h2:" + new File(tmp.getRoot(), "league"), "sa", "",
			"org.h2.Driver", "jdbc:h2:" + new File(tmp.getRoot(), "master"), "sa", "", "League", "", "Season"));

		DBCopy.main(new String[] { config.getPath() });

		// Traced: league 3 and season 7 arrive with Start and End copied into StartDate and
		// EndDate.
		assertEquals("[3, North, 7, 2023-11-01, 2024-03-31]", row(master, "select League.Id, League.Name, Season.Id, StartDate, EndDate from League, Season"));
		league.createStatement().execute("SHUTDOWN");
		master.createStatement().execute("SHUTDOWN");
	}

	private Connection h2(String name) throws Exception {
		// Opens stats/<name> inside the temporary folder, where the tools are expected to write
		// under the moved user.dir.
		return DriverManager.getConnection("jdbc:h2:" + new File(new File(tmp.getRoot(), "stats"), name), "sa", "");
	}

	private static String column(Connection conn, String sql) throws Exception {
		StringBuilder s = new StringBuilder();
		// Joins the first column of every row, in the order the query returns them.
		for (ResultSet rs = conn.createStatement().executeQuery(sql); rs.next();)
			s.append(s.length() > 0 ? ", " : "").append(rs.getString(1));
		return "[" + s + "]";
	}

	/**
	 * Fails unless the query returns exactly one row, then gives that row's columns as strings.
	 */
	private static String row(Connection conn, String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		assertTrue(rs.next());
		String[] values = new String[rs.getMetaData().getColumnCount()];
		for (int i = 0; i < values.length; i++)
			values[i] = rs.getString(i + 1);
		assertFalse(rs.next());
		return Arrays.toString(values);
	}
}
