/*
 * Drives the basketball stats editor and the create-league dialog as live Swing windows. Each test
 * opens a modal window on a daemon thread and polls Window.getWindows every 100 ms, up to 300
 * times, until the window shows. It then clicks a button on the event thread and joins the opening
 * thread to check that the modal call returned. The editor test first builds an H2 league database
 * named stats-T in the temporary stats folder and registers it with StatsManager.
 */
package com.wellarel.fastscout.stats.editor;

import static org.junit.Assert.*;

import com.wellarel.commons.Commons;
import com.wellarel.fastscout.FastScoutModule;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.util.ExecSQL;
import com.google.inject.Guice;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BasketballEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void editsTheLeagueFileInTheStatsFolderAndCleansItOnOk() throws Exception {
		// StatsManager reads its folder from user.dir once, when it is first used.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		File stats = new File(tmp.getRoot(), "stats");
		// This holds only if StatsManager was first used after user.dir was set above.
		assertEquals(stats, StatsManager.statsFolder);
		Connection conn = DriverManager.getConnection("jdbc:h2:" + new File(stats, "stats-T"), "sa", "");
		// Creates the schema from the basketball.sql resource next to BasketballEditor.
		ExecSQL.exec(conn, BasketballEditor.class.getResourceAsStream("basketball.sql"));
		conn.createStatement().execute("insert into League (Id,Name,Nick,Sport,MinutesPerGame) values(0,'Test League','T','Basketball',40)");
		conn.createStatement().execute("insert into Team (LeagueId,Name,DisplayName) values(0,'Hawks','H')");
		conn.createStatement().execute("insert into Team (LeagueId,Name,DisplayName) values(0,'Ravens','R')");
		conn.createStatement().execute("insert into Season (Id,LeagueId,Name) values(1,0,'2011')");
		// The game names teams 1 and 2 as home and away, the ids the test expects the Hawks and
		// Ravens rows to get.
		conn.createStatement().execute("insert into Competition (SeasonId,Start,HomeTeamId,AwayTeamId) values(1,'2011-11-11 19:00:00',1,2)");
		conn.close();
		// Leagues are listed after a licence check; the league is put in StatsManager's list directly.
		Field field = StatsManager.class.getDeclaredField("allConnections");
		// The connection map is a private static field, so it is opened by reflection and read
		// with a null instance.
		field.setAccessible(true);
		((Map<String, StatsManager.StatsConnection>) field.get(null)).put("T", new StatsManager.StatsConnection("T", stats) {});

		// The modal editor's constructor blocks until the dialog closes, so it runs on its own
		// daemon thread.
		Thread main = new Thread(() -> new BasketballEditor(null, null, BasketballEditor.PAGE_BOXSCORE));
		main.setDaemon(true);
		main.start();
		BasketballEditor editor = null;
		// Waits up to 300 × 100 ms, 30 seconds, for the editor to show. If it never does, editor
		// stays null and the next line fails.
		for (int i = 0; i < 300 && editor == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof BasketballEditor && w.isShowing())
					editor = (BasketballEditor) w;
		assertEquals("Test League (T)", editor.leagueLabel.getText());
		assertEquals("Box Score", editor.tabbedPane.getTitleAt(BasketballEditor.PAGE_BOXSCORE));
		assertEquals("Hawks", editor.boxscoreTeam.getSelectedItem().toString());
		// Opened on the box score page, the selected game is shown.
		assertEquals(1, editor.homeEditor.table.getRowCount());

		BasketballEditor shown = editor;
		// The click runs on the event thread, and invokeAndWait returns after it is handled.
		SwingUtilities.invokeAndWait(() -> shown.ok.doClick());
		main.join(10000);
		assertFalse("the modal dialog returned", main.isAlive());
		conn = DriverManager.getConnection("jdbc:h2:" + new File(stats, "stats-T"), "sa", "");
		ResultSet rs = conn.createStatement().executeQuery("select DisplayName from Team");
		rs.next();
		// The team was inserted with DisplayName H and reads Hawks after OK.
		assertEquals("Hawks", rs.getString(1));
		conn.close();
		editor.dispose();
	}

	@Test
	public void addLeagueReturnsToItsCallerOnlyOnceClosed() throws Exception {
		// Program Settings reloads its league list when the dialog returns.
		Commons.setInjector(Guice.createInjector(new FastScoutModule()));
		// The dialog's constructor blocks until the dialog closes, so it runs off the test thread.
		Thread caller = new Thread(() -> new CreateBasketballLeagueDialog(null));
		caller.setDaemon(true);
		caller.start();
		CreateBasketballLeagueDialog dialog = null;
		for (int i = 0; i < 300 && dialog == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof CreateBasketballLeagueDialog && w.isShowing())
					dialog = (CreateBasketballLeagueDialog) w;
		// The caller thread is still alive while the dialog shows, which proves the constructor
		// has not yet returned.
		assertTrue(caller.isAlive());
		CreateBasketballLeagueDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> shown.cancel.doClick());
		caller.join(10000);
		// After Cancel, the blocked constructor returns within the 10-second join.
		assertFalse(caller.isAlive());
	}
}
