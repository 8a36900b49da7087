package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.Focus;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.text.AlphaNumericDocument;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.stats.StatsManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Dialog box that lets the user create a new basketball league database.
 */

public class CreateBasketballLeagueDialog
	extends JDialog
{
	JTextField fullname = new JTextField ("", 30);
	JTextField shortname = new JTextField (new AlphaNumericDocument(), "", 10);
	JTextField minPergame = new JTextField (new IntegerDocument(), "", 5);
	JButton ok = new JButton ("Ok");
	JButton cancel = new JButton ("Cancel");



/**
 * Create the dialog box.
 */

	public CreateBasketballLeagueDialog (Frame frame)
		throws HeadlessException
	{
		super (frame, "Create New Basketball League Database", true);

		// create the inputs
		JInsetPanel inputPanel = new LeftSidePanel (
			new Object [] {
				"<html>" + Commons.getAppName() + " will let you enter all of your league's teams, players, schedule, and<br>" +
				"box scores. You can then use this data to add statistics to your scouting reports.",
				30,

				"Please enter the full name of your league:",
				fullname,

				15, 
				"Please enter a short name or abbreviation of your league (no spaces):",
				shortname,

				15, 
				"Please enter the minutes per game in this league:",
				minPergame,
			}).setInsets (10);

		ok.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent ae)
			{
				// make sure there is a full name
				if (fullname.getText().trim().length() == 0)
				{
					JOptionPane.showMessageDialog (ApplicationFrame.getInstance(), "<html>Please enter a full name for your league.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
					Focus.request (fullname);
					return;
				}

				// make sure there is a short name
				if (shortname.getText().trim().length() == 0)
				{
					JOptionPane.showMessageDialog (ApplicationFrame.getInstance(), "<html>Please enter a short name for your league.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
					Focus.request (shortname);
					return;
				}

				// make sure there is a minutes per game
				if (((IntegerDocument) minPergame.getDocument()).getValue() < 1)
				{
					JOptionPane.showMessageDialog (ApplicationFrame.getInstance(), "<html>Please enter the minutes per game.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
					Focus.request (minPergame);
					return;
				}

				// create the database
				if (createBasketballDatabase (shortname.getText(), fullname.getText(), null, null, ((IntegerDocument) minPergame.getDocument()).getValue()) == true)
					dispose();
				else
					Focus.request (shortname);
			}
		});

		cancel.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent ae)
			{
				dispose();
			}
		});

		getContentPane().add (inputPanel, BorderLayout.CENTER);
		getContentPane().add (new FlowPanel (FlowLayout.CENTER, 10, 10, new Object [] {ok, cancel}), BorderLayout.SOUTH);
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
		pack();

	// set the location of this frame at the center of the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog. For example, a 1920-pixel screen and a 600-pixel dialog give x =
		// 660.
		setLocation ((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);

		// Shows the dialog as the last step of construction, after packing and centring.
		setVisible (true);
	}



/**
 * Create a new database file and save any seasons and teams the user has entered.
 */

	public static boolean createBasketballDatabase (String newName, String displayName, String[] seasonNames, String[] teamNames, int minPergame)
	{
		// Named from the trimmed short name. For example, "abc" gives stats-abc.h2.db in the stats
		// folder.
		File databaseFile = new File (StatsManager.statsFolder, "stats-" + newName.trim() + ".h2.db");
		Connection conn = null;

		try
		{
		// close all the open stats databases so that we can create a new one
			StatsManager.close();

		// check to see if the new file name exists
			if (databaseFile.exists())
			{
				JOptionPane.showMessageDialog (ApplicationFrame.getInstance(), "<html>A database for league <i>" + newName + "</i> already exists.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
				// Returns before the catch block, so an existing file is never deleted here. The
				// finally block still runs; conn is null at that point, and the failed close is
				// ignored.
				return false;
			}

		// get the name of that file - w/o the extension b/c the H2 database adds it back on
		// create it - this creates the database entirely
			String dbName = databaseFile.getAbsolutePath();
			// Example: /x/stats-abc.h2.db becomes /x/stats-abc, so the file H2 creates matches the
			// name checked above.
			dbName = dbName.substring (0, dbName.length() - ".h2.db".length());
			Class.forName ("org.h2.Driver");
			conn = DriverManager.getConnection ("jdbc:h2:" + dbName, "sa", "");

			BufferedReader reader = new BufferedReader (new InputStreamReader (CreateBasketballLeagueDialog.class.getResourceAsStream ("basketball.sql")));
			StringBuilder builder = new StringBuilder();

			for (;;)
			{
				String x = reader.readLine();
				if (x == null)
					break;
				// Lines starting with # or - are skipped as comments. Kept lines are joined with
				// no separator, so a statement spread over several lines needs its own spacing.
				// Text after the last ';' is never executed.
				if (x.startsWith ("#") || x.startsWith ("-"))
					continue;
				builder.append(x);
				if (x.endsWith (";"))
				{
					String sql = builder.toString();
					// Each statement is executed through its own new Statement object.
					conn.createStatement().execute (sql);
					builder.setLength (0);
				}
			}

			PreparedStatement ps;

			// The league always gets id 0, and the Season and Team inserts below refer to LeagueId
			// 0.
			ps = conn.prepareStatement ("insert into League (Id,Name,Nick,Sport,MinutesPerGame) values(0,?,?,'Basketball',?)");
			ps.setString (1, displayName);
			ps.setString (2, newName);
			ps.setInt (3, minPergame);
			ps.execute();
			ps.close();

			if (seasonNames != null)
			{
				ps = conn.prepareStatement ("insert into Season (LeagueId,Name) values(0,?)");

				for (String seasonName : seasonNames)
				{
				// if it's null or all whitespace (or zero length), don't save it
					if (seasonName == null || seasonName.trim().length() == 0)
						continue;

					ps.setString (1, seasonName.trim());
					ps.execute();
				}

				ps.close();
			}

			if (teamNames != null)
			{
				ps = conn.prepareStatement ("insert into Team (LeagueId,Name, DisplayName) values(0,?, ?)");

				for (String teamName : teamNames)
				{
				// if it's null or all whitespace (or zero length), don't save it
					if (teamName == null || teamName.trim().length() == 0)
						continue;

					ps.setString (1, teamName.trim());
					ps.setString (2, teamName.trim());
					ps.execute();
				}

				ps.close();
			}
		}

		catch (Exception exc)
		{
			new UnhandledExceptionHandler().uncaughtException (exc);
			JOptionPane.showMessageDialog (ApplicationFrame.getInstance(), "An error occurred while creating the database.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
			// Removes only the new database file, so a partly built league does not stay in the
			// stats folder.
			databaseFile.delete();
			return false;
		}

		finally
		{
			try
				{ conn.close(); }
			catch (Exception e)
				{}
		}

	// reset the current set of available leagues
		StatsManager.resetConnectionList();
		return true;		// success
	}

}	// end of class CreateBasketballLeagueDialog
