/*
 * Opens SetupBasicWizard on a daemon thread, finds it through MainTest's helpers and sets its
 * fields on the event thread, checking Next's enabled state after each step. It then registers
 * league T in an H2 database and in StatsManager, types T again and expects the in-use message.
 */
package com.wellarel.fastscout;

import static org.junit.Assert.*;

import com.wellarel.commons.Commons;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.editor.BasketballEditor;
import com.wellarel.fastscout.stats.util.ExecSQL;
import com.google.inject.Guice;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The first page of the basic setup wizard checks its fields as they are typed. */
public class SetupBasicWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void nextWaitsForEveryFieldAndAShortNameNotInUse() throws Exception {
		Commons.setInjector(Guice.createInjector(new FastScoutModule()));
		// The constructor runs off the test thread, so the test can keep polling for the window.
		Thread main = new Thread(() -> new SetupBasicWizard(null));
		main.setDaemon(true);
		main.start();
		SetupBasicWizard wizard = (SetupBasicWizard) MainTest.waitFor(w -> w instanceof SetupBasicWizard);
		AbstractButton next = MainTest.button(wizard, "Next >");
		assertFalse(next.isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			wizard.team.setText("Eagles");
			wizard.fullname.setText("Test League");
			wizard.minPergame.setText("40");
			// Three fields are filled but not the short name, so Next is still off.
			assertFalse(next.isEnabled());
			wizard.shortname.setText("T");
		});
		// Checked once the event thread has applied all four texts.
		assertTrue(next.isEnabled());

		// A league T in use (StatsManager lists leagues after a licence check, so it is put there directly).
		Connection conn = DriverManager.getConnection("jdbc:h2:" + new File(tmp.getRoot(), "stats-T").getAbsolutePath(), "sa", "");
		ExecSQL.exec(conn, BasketballEditor.class.getResourceAsStream("basketball.sql"));
		conn.createStatement().execute("insert into League (Id,Name,Nick,Sport,MinutesPerGame) values(0,'Test League','T','Basketball',40)");
		// allConnections is a private static map reached by name through reflection; league T goes
		// in under key T.
		Field field = StatsManager.class.getDeclaredField("allConnections");
		field.setAccessible(true);
		((Map<String, StatsManager.StatsConnection>) field.get(null)).put("T", new StatsManager.StatsConnection("T", tmp.getRoot()) {});
		// invokeLater, because the in-use message shown after the change may block the event
		// thread until it is closed.
		SwingUtilities.invokeLater(() -> wizard.shortname.setText("T"));
		Window message = MainTest.waitFor(w -> !MainTest.find(w, JOptionPane.class).isEmpty());
		assertEquals("The league name T is already in use. Please choose a different name.", MainTest.find(message, JOptionPane.class).get(0).getMessage());
		SwingUtilities.invokeAndWait(() -> message.dispose());
		// Read on the event thread, after the message is closed.
		SwingUtilities.invokeAndWait(() -> assertFalse(next.isEnabled()));
		// Closes StatsManager's connections, then the test's own connection, then the window.
		StatsManager.close();
		conn.close();
		wizard.dispose();
	}
}
