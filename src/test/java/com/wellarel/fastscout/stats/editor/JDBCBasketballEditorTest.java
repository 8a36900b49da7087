/*
 * Builds a fresh master database through master() and fills it with one league, one season, two
 * teams, a schedule row, a competition and a roster URL. It then starts the editor through main,
 * as a user would, and checks what the league label, schedule page, find box, box-score page and
 * roster management show. The editor is expected to take its database from a
 * BasketballDatabases.txt in the working folder, so the test writes one into a temporary folder
 * and points user.dir there while it runs. The scraper tests reuse master() as well.
 */
package com.wellarel.fastscout.stats.editor;

import static org.junit.Assert.*;

import com.wellarel.fastscout.stats.util.ExecSQL;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the local MariaDB server that .ci/run starts, as user fastscout (password
 * fastscout) owning the database fastscout_test.
 */
public class JDBCBasketballEditorTest {
	public static final String URL = "jdbc:mariadb://localhost/fastscout_test";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A new, empty master database in MariaDB, built from master.sql. */
	public static Connection master() throws Exception {
		// Connects without naming a database so it can drop and recreate fastscout_test. Whatever
		// an earlier run left there is lost, so tests that call master() must not run at the same
		// time.
		Connection server = DriverManager.getConnection("jdbc:mariadb://localhost/", "fastscout", "fastscout");
		server.createStatement().execute("DROP DATABASE IF EXISTS fastscout_test");
		server.createStatement().execute("CREATE DATABASE fastscout_test");
		server.close();
		Connection conn = DriverManager.getConnection(URL, "fastscout", "fastscout");
		// The schema script is read as a resource of JDBCBasketballEditor's package.
		ExecSQL.exec(conn, JDBCBasketballEditor.class.getResourceAsStream("master.sql"));
		return conn;
	}

	@Test
	public void opensTheLeagueListedInBasketballDatabasesTxt() throws Exception {
		Connection conn = master();
		Statement st = conn.createStatement();
		st.execute("SET time_zone='EST'");
		st.execute("insert into League (Id,Name,Nick,MinutesPerGame) values (1,'NCAA Men','NCAAB',40)");
		st.execute("insert into Season (Id,LeagueId,Name) values (1,1,'2011-12')");
		st.execute("insert into Team (Id,LeagueId,Name,DisplayName,Conference) values (1,1,'Hawks','Hawks','East'),(2,1,'Owls','Owls','East')");
		// Team 2 is away and team 1 is at home, so the row reads as Owls at Hawks. The find below
		// expects this row to be the table's first.
		st.execute("insert into Schedule (SeasonId,GameDate,AwayTeamId,HomeTeamId,Status) values (1,'" + LocalDate.now() + "',2,1,0)");
		// The expected box-score entry is built from this Start and its two teams: weekday, month,
		// day, year and time, then away @ home.
		st.execute("insert into Competition (SeasonId,Start,HomeTeamId,AwayTeamId) values (1,'2012-01-05 19:00',1,2)");
		st.execute("insert into TeamURL (TeamId,RosterURL) values (1,'http://127.0.0.1:9/roster')");
		Files.write(new File(tmp.getRoot(), "BasketballDatabases.txt").toPath(),
			Arrays.asList("# nick driver url user password", "NCAAB org.mariadb.jdbc.Driver " + URL + " fastscout fastscout"));
		String userDir = System.getProperty("user.dir");
		// user.dir is JVM-wide, so the finally block must restore it. Otherwise later tests would
		// resolve files against a deleted temporary folder.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		JDBCBasketballEditor editor = null;
		try {
			JDBCBasketballEditor.main(new String[0]);
			// main is expected to have shown its frame by the time it returns. The showing
			// JDBCBasketballEditor among all frames is taken as the one opened here.
			for (Frame f : Frame.getFrames())
				if (f instanceof JDBCBasketballEditor && f.isShowing())
					editor = (JDBCBasketballEditor) f;
			assertEquals("NCAA Men (NCAAB)", editor.leagueLabel.getText());
			assertEquals("Schedule", editor.tabbedPane.getTitleAt(JDBCBasketballEditor.PAGE_SCRAPER));

			editor.tabbedPane.setSelectedIndex(JDBCBasketballEditor.PAGE_SCRAPER);
			assertEquals(1, editor.scraperEditor.tableModel.getValueAt(0, 3));
			// The lower-case "owls" must still select the Owls row, so the search is expected to
			// ignore case.
			editor.findText.setText("owls");
			editor.findButton.doClick();
			assertEquals(0, editor.scraperEditor.table.getSelectedRow());

			editor.tabbedPane.setSelectedIndex(JDBCBasketballEditor.PAGE_BOXSCORE);
			assertEquals("Thu Jan 5 2012 19:00, Owls @ Hawks", editor.boxscoreCompetition.getSelectedItem().toString());
			assertEquals(1, editor.homeEditor.tableModel.getRowCount());

			// Roster Mgt's Scrape Roster starts from the team's roster URL
			assertEquals("http://127.0.0.1:9/roster", editor.rosterDataManagement.getRosterURL(1));
		}
		finally {
			System.setProperty("user.dir", userDir);
			// The editor's own connection, reached through editor.conn, is closed here as well as
			// the window being disposed. conn, opened by master(), is closed last.
			if (editor != null) {
				editor.dispose();
				editor.conn.close();
			}
			conn.close();
		}
	}
}
