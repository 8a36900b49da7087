/*
 * Both tests build league T in an H2 file database named stats-T in a temporary folder and
 * register a StatsConnection over that folder in StatsManager's private allConnections map by
 * reflection. The Box Score block then produces the span for the selected points cell. The tests
 * change the stored stats and check that Query rewrites only the number in the span, once directly
 * and once through its query cache. Each test closes StatsManager and its own connection at the
 * end.
 */
package com.wellarel.fastscout.stats;

import static org.junit.Assert.*;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.documents.ScoutDocument;
import com.wellarel.fastscout.stats.editor.BasketballEditor;
import com.wellarel.fastscout.stats.util.ExecSQL;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A stat picked in the stats viewer goes into a topic as a span naming its stored choices; updating
 * the topic runs that query again on the league's current data.
 */
public class StoredStatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anInsertedStatIsRefreshedFromTheLeagueData() throws Exception {
		Connection db = DriverManager.getConnection("jdbc:h2:" + new File(tmp.getRoot(), "stats-T"), "sa", "");
		Statement s = db.createStatement();
		// leesPointsSpan fills this database and returns the span for the selected cell, whose
		// value is the 12 points inserted for game 1.
		String span = leesPointsSpan(db);
		assertTrue(span, span.endsWith(">12</span>"));

		// A second game for the same player and team adds 20 points, so the refreshed value is 12
		// + 20 = 32.
		s.execute("INSERT INTO CompetitionPlayerStats (CompetitionId, TeamId, PlayerId, GamesPlayed, Points) VALUES (2, 1, 1, 1, 20)");
		DataTree scout = new DataTree();
		scout.put("league", "T");
		scout.put("team", "Hawks");
		scout.put("season", "2024");
		// The client comes from a ScoutDocument whose tree names league T, team Hawks and season
		// 2024; only the number between the tags may change.
		assertEquals(span.replace(">12<", ">32<"), Query.updateDataInHtml(span, "", new ScoutDocument(scout).getStatsClient()));
		// The stored query is the text between sql=" and the next "> in the span. Its description
		// starts with the stat and block, then the league, team and season.
		assertTrue(Query.getQueryDescription(span.substring(span.indexOf("sql=\"") + 5, span.indexOf("\">"))).startsWith("PTS in Box Score<br>T Hawks<br>2024"));
		StatsManager.close();
		db.close();
	}

	@Test
	public void aCachedTeamStatShowsTheTeamValue() throws Exception {
		Connection db = DriverManager.getConnection("jdbc:h2:" + new File(tmp.getRoot(), "stats-T"), "sa", "");
		// the Hawks' points from the same choices as Lee's, in a document about Lee
		String teamSpan = leesPointsSpan(db).replace("$P$", "$T$").replace("$player=Lee", "");
		// Points become 40 for game 1 and 80 for game 2, so the team total is 120, where Lee's own
		// value was 12.
		db.createStatement().execute("UPDATE CompetitionTeamStats SET GamesPlayed = 1, Points = 40 * CompetitionId");
		DataTree scout = new DataTree();
		scout.put("league", "T");
		scout.put("team", "Hawks");
		scout.put("season", "2024");
		StatsClient client = new ScoutDocument(scout).getStatsClient();
		// The cache is created, the span's query registered, the registered data loaded, and only
		// then is the span updated. The finally block clears the cache and closes both connections
		// even when an assertion fails.
		Query.initQueryCache(new DataTree());
		try {
			Query.cacheDataForHTML(teamSpan, client);
			Query.loadCachedData(client);
			assertEquals(teamSpan.replace(">12<", ">120<"), Query.updateDataInHtml(teamSpan, "Lee", client));
		}
		finally {
			Query.clearQueryCache();
			StatsManager.close();
			db.close();
		}
	}

	/** Sets up league T and returns the span for Lee's points picked in the stats viewer. */
	@SuppressWarnings("unchecked")
	private String leesPointsSpan(Connection db) throws Exception {
		ExecSQL.exec(db, BasketballEditor.class.getResourceAsStream("basketball.sql"));
		// Game 1 has the Hawks at home and game 2 the Owls. Both games have a Hawks team-stats
		// row, but only game 1 has a player row: 12 points for Lee.
		db.createStatement().execute("INSERT INTO League (Id, Nick) VALUES (0, 'T'); INSERT INTO Season (LeagueId, Name) VALUES (0, '2024');"
				+ " INSERT INTO Team (LeagueId, Name) VALUES (0, 'Hawks'), (0, 'Owls'); INSERT INTO Player (Name) VALUES ('Lee');"
				+ " INSERT INTO Competition (SeasonId, HomeTeamId, AwayTeamId) VALUES (1, 1, 2), (1, 2, 1);"
				+ " INSERT INTO CompetitionTeamStats (CompetitionId, TeamId) VALUES (1, 1), (2, 1);"
				+ " INSERT INTO CompetitionPlayerStats (CompetitionId, TeamId, PlayerId, GamesPlayed, Points) VALUES (1, 1, 1, 1, 12)");
		Field field = StatsManager.class.getDeclaredField("allConnections");
		field.setAccessible(true);
		((Map<String, StatsManager.StatsConnection>) field.get(null)).put("T", new StatsManager.StatsConnection("T", tmp.getRoot()) {});
		Data.data = new DataTree();
		// the stats viewer's choices: Hawks totals in 2024, no splits; other text choices are " - - "
		Map<String, Object> choice = new HashMap<String, Object>();
		choice.put("getLeague", "T");
		choice.put("getTeam", "Hawks");
		choice.put("getSeason", "2024");
		choice.put("getPhase", "All");
		choice.put("getStatType", StatsClient.StatType.TOTAL);
		choice.put("getScope", StatsClient.Scope.LEAGUE);
		choice.put("getSplits", new StoredSplits());
		choice.put("getPlayer", null);
		choice.put("getSortColumn", null);
		StatsClient viewer = (StatsClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { StatsClient.class },
			(p, m, a) -> choice.containsKey(m.getName()) ? choice.get(m.getName()) : m.getReturnType() == String.class ? " - - "
				: m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null);
		// Unlisted boolean and int methods answer false and 0, and other non-String types answer
		// null.
		StatsBlock block = StatDefinitions.getBoxScoreStats().getStatsBlock("Box Score");
		block.getTable();
		block.setup(viewer);
		StatsTable.Row lee = block.getTable().findRow("Lee");
		// The last cell of Lee's row is selected; the description check shows this is PTS, and
		// getSelectedResult turns the selection into the span.
		block.getTable().setSelectedCell(lee.get(lee.size() - 1));
		return block.getSelectedResult();
	}
}
