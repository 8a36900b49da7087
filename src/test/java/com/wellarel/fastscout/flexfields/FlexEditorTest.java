/*
 * Builds an H2 stats database for league T with two teams, registers it in StatsManager, then
 * gives a FlexEditor over a team-list field a container that names league T. Setting the stored
 * team name must select that team's display name in the combo, while getValue returns the stored
 * name.
 */
package com.wellarel.fastscout.flexfields;

import static org.junit.Assert.assertEquals;

import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.editor.BasketballEditor;
import com.wellarel.fastscout.stats.util.ExecSQL;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A team flex field of a scout, as Edit and Copy Scout load it: the stored team name is shown
 * again, and Ok stores it back unchanged.
 */
public class FlexEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void teamFieldShowsTheStoredTeam() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:" + tmp.getRoot() + "/stats-T", "sa", "");
		ExecSQL.exec(conn, BasketballEditor.class.getResourceAsStream("basketball.sql"));
		conn.createStatement().execute("insert into League (Id,Name,Nick,Sport,MinutesPerGame) values(0,'Test League','T','Basketball',40)");
		// Lions has a different display name, Lake Lions, so the shown and stored values can be
		// told apart.
		conn.createStatement().execute("insert into Team (LeagueId,Name,DisplayName) values(0,'Hawks','Hawks'),(0,'Lions','Lake Lions')");
		conn.close();
		// Leagues are listed after a licence check; the league is put in StatsManager's list directly.
		Field field = StatsManager.class.getDeclaredField("allConnections");
		field.setAccessible(true);
		((Map<String, StatsManager.StatsConnection>) field.get(null)).put("T", new StatsManager.StatsConnection("T", tmp.getRoot()) {});

		// No conference is given for league T.
		FlexEditor editor = new FlexEditor(new FlexField("Next Opponent", FlexField.TYPE_TEAMLIST, "teams", true), new FlexContainer() {
			public String getLeague() {
				return "T";
			}

			public String getConference() {
				return null;
			}
		});
		editor.setValue("Lions");
		// Shown by DisplayName, stored by Name.
		assertEquals("Lake Lions", ((JComboBox) editor.getEditor()).getSelectedItem().toString());
		assertEquals("Lions", editor.getValue());
		// Closes the StatsManager connections opened for T.
		StatsManager.close();
	}
}
